/*
 * Each test begins at the main menu that Phone's setup waits for and walks one player path.
 * Commands go to whatever screen is shown, keys reach the game canvas as keyState bits, and await
 * polls until the expected screen or GameScreen state appears. The states read here are 0 for the
 * level panel before launch, 1 for a ball in play, 2 after a lost ball, 3 for game over and -1024
 * for the paused panel. Fields the loop also writes are changed inside between, which first holds
 * the loop on runLatch. Scores and saves are checked by reading the record stores back, through
 * stored or a new HighScores.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * One test a job of ../shared/JOBS.md, driven through the MIDlet's commands and keys.
 */
public class JobsTest extends Phone {
	
	/**
	 * listRecordStores gives null, not an empty array, when no store exists yet, so null counts as
	 * not stored.
	 */
	public boolean stored(String name) throws Exception {
		String[] stores = RecordStore.listRecordStores();
		return (stores != null) && java.util.Arrays.asList(stores).contains(name);
	} //stored
	
	/**
	 * The key code comes from the canvas's own mapping of gameAction, so keyMask turns it back
	 * into the same bit, which stays set in keyState for millis, long enough for several loop
	 * ticks to act on it.
	 */
	public void hold(int gameAction, int millis) {
		int keyCode = midlet.game.getKeyCode(gameAction);
		midlet.game.keyPressed(keyCode);
		pause(millis);
		midlet.game.keyReleased(keyCode);
	} //hold
	
	@Test
	public void startShowsLoadingFormSplashThenMenu() {
		assertTrue(midlet.loadingForm.get(0) instanceof ImageItem);
		assertEquals(9, ((Gauge) midlet.loadingForm.get(1)).getValue());
		// release sets stopped and opens runLatch, so the loop started at launch can end before
		// the loader runs a second time.
		midlet.game.release();
		new Thread(midlet.loader).start();
		// Unlike the direct run calls elsewhere, the loader runs on its own thread here, so the
		// splash can be caught while it is still up.
		await("the splash", () -> shows(midlet.loader) && (midlet.state == Bustin_Blox.SPLASH_SCREEN));
		long shown = System.currentTimeMillis();
		await("the main menu", () -> shows(midlet.mainMenu));
		// The splash must stay up more than 1.5 seconds before the menu replaces it.
		assertTrue(System.currentTimeMillis() - shown > 1500);
		assertArrayEquals(new String[] {"New Game", "Load Game", "High Scores", "Credits", "About", "Exit"}, midlet.mainMenu.lines);
	}
	
	@Test
	public void unreadableScoreStoreShowsLoadErrorThenMenu() throws Exception {
		// Opens the existing score store without creating it and overwrites record 1 with three
		// bytes, so reading the table on the next load fails.
		RecordStore.openRecordStore("BestScores", false).setRecord(1, new byte[3], 0, 3);
		midlet.game.release();
		// Run on the test thread, so the load error is already decided when press starts waiting
		// for its form.
		midlet.loader.run();
		press(midlet.okCommand, midlet.loadErrorForm);
		await("the main menu", () -> shows(midlet.mainMenu) && (midlet.state == Bustin_Blox.MAIN_MENU));
	}
	
	@Test
	public void menuKeysMoveHighlightAndSelectActsOnIt() {
		TextListScreen menu = midlet.mainMenu;
		// UP on the first line leaves the highlight at 0; there is no wrap to the bottom.
		key(menu, Canvas.UP);
		assertEquals(0, menu.selectedLine);
		key(menu, Canvas.DOWN);
		key(menu, Canvas.DOWN);
		key(menu, Canvas.DOWN);
		key(menu, Canvas.UP);
		assertEquals("High Scores", menu.lines[menu.selectedLine]);
		midlet.commandAction(midlet.selectCommand, menu);
		await("the high scores", () -> shows(midlet.highScores));
	}
	
	@Test
	public void newGameShowsInstructionsThenLevelOneAndKeysPlay() {
		select("New Game");
		// Without play()'s zeroed introCount, New Game first shows the instructions, with state
		// below 0, and only then Level 1.
		await("the instructions", () -> shows(midlet.game) && game.showIntro && (game.state < 0));
		await("Level 1", () -> game.state == 0);
		Ball paddle = game.sprites[GameScreen.PADDLE_INDEX];
		int x = paddle.posX;
		hold(Canvas.RIGHT, 200);
		assertTrue(paddle.posX > x);
		int right = paddle.posX;
		// KEY_NUM4 maps straight to the left bit, and KEY_NUM3 below to the launch bit, without
		// going through getGameAction.
		midlet.game.keyPressed(Canvas.KEY_NUM4);
		await("the paddle going left", () -> paddle.posX < right);
		midlet.game.keyReleased(Canvas.KEY_NUM4);
		midlet.game.keyPressed(Canvas.KEY_NUM3);
		await("the ball in play", () -> game.state == 1);
	}
	
	@Test
	public void brickHitScoresAndClearedLevelPaysBonusesThenNextLevel() {
		play();
		launch();
		// aimAt(3, 1) puts the ball at x 3 × 120 + 40 = 400, y (1 + 3) × 64 = 256, moving up into
		// the brick at row 1, column 3.
		between(() -> aimAt(3, 1));
		await("a brick hit", () -> game.score == 10);
		// A hit brick is not removed but set to RETURN_SECONDS, the seconds before it stands
		// again.
		assertEquals(GameScreen.RETURN_SECONDS, game.bricks[1][3]);
		between(() -> {
			// Clearing all but the brick at row 0, column 0 and aiming at it makes the next hit
			// the last of the level.
			clearAllBut(game, 0, 0);
			aimAt(0, 0);
		});
		await("level 2", () -> game.level == 2);
		// Two bricks at 10 each, 100 for clearing level 1, 500 for no ball lost and 1000 for no
		// brick returned, as the bonus checks in RulesTest separate them.
		assertEquals(10 + 10 + 100 + 500 + 1000, game.score);
		// A standing brick at 0, 0 again shows that the level 2 board replaced the cleared one.
		await("the level 2 board", () -> (game.state == 0) && (game.bricks[0][0] == 0));
	}
	
	@Test
	public void lostBallsCountDownToGameOver() {
		play();
		launch();
		// The first lost ball leaves 2 and waits in state 2 for the next launch.
		loseBall();
		await("Ball: 2", () -> (game.state == 2) && (game.balls == 2));
		launch();
		// With balls at 1 the next lost ball is the last.
		game.balls = 1;
		loseBall();
		await("GAME OVER", () -> game.state == 3);
		await("the result form", () -> shows(midlet.infoForm));
	}
	
	@Test
	public void rankingScoreEntersNameIntoTable() throws Exception {
		toNameForm();
		// The name field starts with the remembered player name, "Player" on a fresh table.
		assertEquals("Player", game.nameField.getString());
		game.nameField.setString("Zed");
		press(midlet.okCommand, midlet.nameForm);
		await("the table", () -> shows(midlet.highScores));
		// 500 beats the default top score of 100, so the new entry is at rank 0 and highlighted.
		assertEquals(0, midlet.highScores.highlightIndex);
		assertEquals(1, midlet.highScores.blinkState & 0x0F);
		pause(500);
		// Bit 0x10 of blinkState is the champion banner for a new top score, still on after half a
		// second.
		assertTrue("the champion banner is still up", (midlet.highScores.blinkState & 0x10) != 0);
		assertEquals(500, new HighScores().scores[0]);
		// Names are stored padded with spaces to six characters.
		assertEquals("Zed   ", String.valueOf(new HighScores().names[0]));
	}
	
	@Test
	public void scoreThatDoesNotRankShowsTryAgainThenMenu() {
		play();
		launch();
		game.balls = 1;
		loseBall();
		// A score of 0 ranks nowhere, so the result form has a single item and no name form comes
		// up.
		await("the result form", () -> shows(midlet.infoForm) && (midlet.infoForm.size() == 1));
		press(midlet.okCommand, midlet.infoForm);
		await("the main menu", () -> shows(midlet.mainMenu));
	}
	
	@Test
	public void highScoresAndGamesPlayedAreKeptAcrossRuns() {
		select("High Scores");
		press(midlet.okCommand, midlet.highScores);
		await("the main menu", () -> shows(midlet.mainMenu));
		// Written straight into the table and saved, then read back by a second load.
		midlet.highScores.gamesPlayed = 5;
		midlet.highScores.saveScores();
		midlet.game.release();
		midlet.loader.run();
		assertEquals(5, midlet.highScores.gamesPlayed);
		game = midlet.game.screen;
		select("New Game");
		// With five games on record New Game skips the instructions and goes straight to Level 1.
		await("Level 1 with no instructions", () -> shows(midlet.game) && (game.state == 0) && !game.showIntro);
	}
	
	@Test
	public void pauseOpensMenuContinueResumesBackShowsPanel() {
		play();
		launch();
		press(midlet.pauseCommand, midlet.game);
		await("the in-game menu", () -> shows(midlet.mainMenu));
		// The in-game menu has 8 lines, two more than the start menu, among them Continue, Save
		// Game and Load Game.
		assertEquals(8, midlet.mainMenu.lineCount);
		assertEquals(-1024, game.state);
		// Continue puts back the state pause kept in pausedState, here 1, the ball in play.
		select("Continue");
		await("play", () -> shows(midlet.game) && (game.state == 1));
		press(midlet.pauseCommand, midlet.game);
		// Back leaves the menu for the game canvas but keeps the paused panel, unlike Continue.
		press(midlet.backCommand, midlet.mainMenu);
		await("the paused panel", () -> shows(midlet.game));
		assertEquals(-1024, game.state);
	}
	
	@Test
	public void helpShowsTextAndOkReturnsToPausedGame() {
		play();
		launch();
		press(midlet.helpCommand, midlet.game);
		// On the help text DOWN scrolls the view by one line rather than moving a highlight.
		key(midlet.helpScreen, Canvas.DOWN);
		assertEquals(1, midlet.helpScreen.scrollTop);
		press(midlet.okCommand, midlet.helpScreen);
		await("the paused game", () -> shows(midlet.game));
		// Help pauses the game as the pause command does, so OK returns to the paused panel.
		assertEquals(-1024, game.state);
	}
	
	@Test
	public void saveGameThenLoadGameRestoresIt() throws Exception {
		play();
		launch();
		between(() -> aimAt(3, 1));
		await("a brick hit", () -> game.score == 10);
		press(midlet.pauseCommand, midlet.game);
		select("Save Game");
		await("GAME SAVED", () -> shows(midlet.savePromptForm));
		press(midlet.okCommand, midlet.savePromptForm);
		await("the game", () -> shows(midlet.game));
		// Spoils score, the hit brick and balls between ticks, so only a load can bring the saved
		// values back.
		between(() -> {
			game.score = 0;
			game.bricks[1][3] = 0;
			game.balls = 1;
		});
		press(midlet.pauseCommand, midlet.game);
		select("Load Game");
		await("the game", () -> shows(midlet.game));
		// The saved game had 3 balls, 10 points, the brick's countdown, the gap at row 9, column 0
		// and a top speed of 8.
		assertEquals(10, game.score);
		assertEquals(3, game.balls);
		assertEquals(GameScreen.RETURN_SECONDS, game.bricks[1][3]);
		assertEquals(GameScreen.GAP, game.bricks[9][0]);
		assertEquals(8, game.maxSpeed);
		// A loaded game can be launched again.
		launch();
	}
	
	@Test
	public void saveGameDoesNothingOnceGameIsOver() throws Exception {
		play();
		launch();
		game.balls = 1;
		loseBall();
		await("GAME OVER", () -> game.state == 3);
		press(midlet.pauseCommand, midlet.game);
		select("Save Game");
		// Save Game after game over leaves the menu up at once and writes no "Save" store.
		assertTrue(shows(midlet.mainMenu));
		assertFalse(stored("Save"));
	}
	
	@Test
	public void loadGameWithNoSaveShowsLoadErrorThenMenu() {
		select("Load Game");
		// Fresh stores hold no saved game.
		await("the load error", () -> shows(midlet.loadErrorForm));
		press(midlet.okCommand, midlet.loadErrorForm);
		await("the main menu", () -> shows(midlet.mainMenu));
	}
	
	@Test
	public void creditsScrollAndReturnToMenu() {
		select("Credits");
		// The credits scroll on the game canvas by themselves; UP, bit 16, scrolls them back.
		await("the credits", () -> shows(midlet.game) && (game.creditsScroll > 40));
		hold(Canvas.UP, 200);
		assertTrue(game.creditsScroll < 40);
		press(midlet.okCommand, midlet.game);
		await("the main menu", () -> shows(midlet.mainMenu));
		select("Credits");
		// DOWN, bit 32, is pressed and never released, so the credits run forward to their end,
		// which returns to the menu and resets creditsScroll to 0.
		midlet.game.keyPressed(midlet.game.getKeyCode(Canvas.DOWN));
		await("the end of the credits", () -> shows(midlet.mainMenu) && (game.creditsScroll == 0));
	}
	
	@Test
	public void aboutShowsTextAndOkShowsMenu() {
		select("About");
		await("the about text", () -> shows(midlet.aboutScreen));
		press(midlet.okCommand, midlet.aboutScreen);
		await("the main menu", () -> shows(midlet.mainMenu));
	}
	
	@Test
	public void exitFromStartMenuSavesGamesPlayedAndQuits() {
		select("Exit");
		// Exit from the start menu quits at once, with no save prompt.
		assertTrue(game.stopped);
		// A new HighScores reads the stores, so this checks the games-played count Exit wrote.
		assertEquals(1, new HighScores().gamesPlayed);
	}
	
	@Test
	public void exitFromGameSavesOnYesThenQuits() throws Exception {
		play();
		press(midlet.pauseCommand, midlet.game);
		select("Exit");
		// Yes writes the "Save" store but leaves the prompt up; only its Exit command then quits.
		press(midlet.yesCommand, midlet.savePromptForm);
		assertTrue(stored("Save"));
		assertFalse(game.stopped);
		press(midlet.exitCommand, midlet.savePromptForm);
		assertTrue(game.stopped);
	}
	
	@Test
	public void rankingScoreAsksNameBeforeExit() {
		play();
		game.score = 500;
		press(midlet.pauseCommand, midlet.game);
		select("Exit");
		// No skips saving the game, but a score of 500 ranks, so the name form and table come
		// before the quit.
		press(midlet.noCommand, midlet.savePromptForm);
		press(midlet.okCommand, midlet.nameForm);
		press(midlet.okCommand, midlet.highScores);
		assertTrue(game.stopped);
		assertEquals(500, new HighScores().scores[0]);
	}
	
	@Test
	public void rankingScoreAsksNameBeforeNewGame() {
		play();
		game.score = 500;
		press(midlet.pauseCommand, midlet.game);
		// New Game from the in-game menu also settles the old game's ranking first.
		select("New Game");
		press(midlet.okCommand, midlet.nameForm);
		press(midlet.okCommand, midlet.highScores);
		await("a new game", () -> shows(midlet.game) && (game.score == 0) && (game.state == 0));
	}
	
	@Test
	public void hostPauseStopsGameAndStartShowsPausedPanel() throws Exception {
		play();
		launch();
		Ball paddle = game.sprites[GameScreen.PADDLE_INDEX];
		// pauseApp moves the game to the paused panel and closes runLatch, so the loop stops
		// ticking and held keys no longer move the paddle.
		midlet.pauseApp();
		assertEquals(-1024, game.state);
		int x = paddle.posX;
		hold(Canvas.RIGHT, 200);
		assertEquals(x, paddle.posX);
		// After startApp the canvas is up with the panel still shown, and the paddle moves again,
		// so the loop runs once more.
		midlet.startApp();
		await("the paused panel", () -> shows(midlet.game) && (game.state == -1024));
		hold(Canvas.RIGHT, 200);
		assertTrue(paddle.posX > x);
		// destroyApp ends the loop, so keys have no effect afterwards.
		midlet.destroyApp(true);
		x = paddle.posX;
		hold(Canvas.LEFT, 200);
		assertEquals(x, paddle.posX);
	}
	
}
