/*
 * Most tests build a GameScreen with board, or TextListScreen and Ball objects, and call their
 * rules directly to check the numbers the jobs in JobsTest depend on; the rest drive the started
 * MIDlet as JobsTest does. The score table checks start from the default table of a fresh store,
 * with a top score of 100 and 80, 60 and 40 below it. PieceLoader loads GameScreen and LevelLoader
 * a second time as separate classes, so their resource reads go through a stream that returns
 * short reads. Board coordinates follow aimAt: a cell is 120 wide and 64 high, so x 400, y 64 lies
 * in row 1, column 3.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules and branches the jobs rest on: score table, text lists, board, ball and commands.
 */
public class RulesTest extends Phone {
	
	/** A board of its own, with no loop running on it. */
	public GameScreen board(int level) {
		// No thread is started for this board, so tests can call loadLevel, hitBrick and
		// updateGame one step at a time.
		GameScreen board = new GameScreen(midlet);
		board.loadLevel(level);
		return board;
	} //board
	
	/**
	 * Loads GameScreen and LevelLoader anew, with resource streams that give at most 7 bytes a
	 * read, as a jar's may.
	 */
	public static class PieceLoader extends ClassLoader {
		
		public PieceLoader() {
			// The test's own loader is the parent, so every class but the two below is the very
			// class the test uses, Bustin_Blox included, and the reloaded GameScreen can take the
			// running midlet.
			super(RulesTest.class.getClassLoader());
		} //PieceLoader
		
		@Override
		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Other classes, and either of the two once defined here, go to the parent; defining a
			// class twice in one loader would throw.
			if ((!name.equals("GameScreen") && !name.equals("LevelLoader")) || (findLoadedClass(name) != null)) {
				return super.loadClass(name, resolve);
			} //if
			try {
				// Reads the parent's compiled class file, which Paths.get handles only as a plain
				// file, and defines it in this loader, so the classes it uses are looked up
				// through this loader.
				byte[] code = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
				return defineClass(name, code, 0, code.length);
			} //try
			catch (Exception e) {
				throw new ClassNotFoundException(name, e);
			} //catch
		} //loadClass
		
		@Override
		public InputStream getResourceAsStream(String name) {
			return new FilterInputStream(getParent().getResourceAsStream(name)) {
				@Override
				public int read(byte[] buffer, int offset, int length) throws IOException {
					// Each bulk read gives at most 7 bytes, so code that expects one read to fill
					// its buffer gets short data; the single-byte read is left as it is.
					return super.read(buffer, offset, Math.min(length, 7));
				} //read
			};
		} //getResourceAsStream
		
	} //PieceLoader
	
	@Test
	public void resourcesGivenInPiecesLoadWhole() throws Exception {
		// Reflection is needed throughout: this GameScreen is a different class from the one the
		// test is compiled against, so a cast would throw ClassCastException.
		Object board = Class.forName("GameScreen", true, new PieceLoader()).getConstructor(Bustin_Blox.class).newInstance(midlet);
		assertTrue(board.getClass().getField("loaded").getBoolean(board));
		Object levels = board.getClass().getField("levels").get(board);
		// The level data read in pieces must match, byte for byte, what the running game read
		// through the normal loader.
		assertArrayEquals(game.levels.cellData, (byte[]) levels.getClass().getField("cellData").get(levels));
		assertArrayEquals(game.levels.extraData, (byte[]) levels.getClass().getField("extraData").get(levels));
	}
	
	@Test
	public void findRankIsStrictAndInsertShiftsTheRestDown() {
		HighScores table = midlet.highScores;
		// Rank is strict: 101 goes above the top 100, 100 itself goes below it, and 20 does not
		// enter.
		assertEquals(0, table.findRank(101));
		assertEquals(1, table.findRank(100));
		assertEquals(-1, table.findRank(20));
		assertEquals(-1, table.insertScore("Ann", 20));
		assertEquals(-1, table.highlightIndex);
		// 70 lands at rank 2; 60 and 40 shift down to ranks 3 and 4 with their names, and the old
		// last entry drops out.
		assertEquals(2, table.insertScore("Ann", 70));
		assertArrayEquals(new int[] {100, 80, 70, 60, 40}, table.scores);
		assertEquals("Ann   ", String.valueOf(table.names[2]));
		assertEquals("Oscar ", String.valueOf(table.names[3]));
		assertEquals("Wendy ", String.valueOf(table.names[4]));
	}
	
	@Test
	public void namesAreCutToSixAndNullNameKeepsTheLastName() {
		HighScores table = midlet.highScores;
		assertEquals("Player", table.getPlayerName());
		table.insertScore("Alexander", 90);
		// "Alexander" is cut to six characters and becomes the remembered player name.
		assertEquals("Alexan", table.getPlayerName());
		table.insertScore(null, 85);
		// A null name is stored as "Player" at rank 2, behind 100 and 90, and the remembered name
		// stays "Alexan".
		assertEquals("Player", String.valueOf(table.names[2]));
		assertEquals("Alexan", table.getPlayerName());
	}
	
	@Test
	public void wrapTextBreaksBetweenWordsAndKeepsEmptyLines() {
		TextListScreen list = new TextListScreen("T", 0, 0, 0, 0, false);
		// The blank line between two newlines is kept as an empty line; an empty text gives no
		// lines at all.
		list.wrapText("one\n\ntwo");
		assertArrayEquals(new String[] {"one", "", "two"}, list.lines);
		list.wrapText("");
		assertEquals(0, list.lineCount);
		String text = "";
		for (int i = 0; i < 40; i++) {
			text += "word" + i + " ";
		} //for
		list.wrapText(text.trim());
		assertTrue(list.lineCount > 1);
		String joined = "";
		for (int i = 0; i < list.lineCount; i++) {
			// Each line, trimmed, must fit in the width less 8, and joining the lines without
			// spaces must give back every character of the text.
			assertTrue(list.bodyFont.stringWidth(list.lines[i].trim()) <= list.width - 8);
			joined += list.lines[i];
		} //for
		assertEquals(text.trim().replace(" ", ""), joined.replace(" ", ""));
	}
	
	@Test
	public void keysMoveSelectionWithScrollAndStopPlainTextAtTheEnd() {
		TextListScreen menu = new TextListScreen("T", 0, 0, 0, 0, true);
		String text = "0";
		// visibleLines + 2 lines, so the list runs two lines past one screen.
		for (int i = 1; i < menu.visibleLines + 2; i++) {
			text += "\n" + i;
		} //for
		menu.wrapText(text);
		for (int i = 0; i < menu.visibleLines; i++) {
			key(menu, Canvas.DOWN);
		} //for
		// After visibleLines DOWNs the highlight is on the first line below the window, so the
		// window scrolls by one.
		assertEquals(menu.visibleLines, menu.selectedLine);
		assertEquals(1, menu.scrollTop);
		for (int i = 0; i < menu.visibleLines; i++) {
			key(menu, Canvas.UP);
		} //for
		assertEquals(0, menu.selectedLine);
		assertEquals(0, menu.scrollTop);
		TextListScreen plain = new TextListScreen("T", 0, 0, 0, 0, false);
		plain.wrapText(text);
		for (int i = 0; i < menu.visibleLines; i++) {
			key(plain, Canvas.DOWN);
		} //for
		// A list without selection scrolls instead and stops once its last line is at the bottom,
		// at lineCount − visibleLines, here 2.
		assertEquals(plain.lineCount - plain.visibleLines, plain.scrollTop);
	}
	
	@Test
	public void hitBrickScoresStandingBricksOnlyAndTheLastOneLoadsTheNextLevel() {
		GameScreen board = board(1);
		// 1 is a plain hit worth 10; the cell is then counting down, so a second hit gives 0 and
		// no points.
		assertEquals(1, board.hitBrick(400, 64));
		assertEquals(GameScreen.RETURN_SECONDS, board.bricks[1][3]);
		assertEquals(0, board.hitBrick(400, 64));
		// y 5 × 64 is row 5 and x −1 lies left of the board; both give 0.
		assertEquals(0, board.hitBrick(400, 5 * 64));
		assertEquals(0, board.hitBrick(-1, 64));
		assertEquals(10, board.score);
		clearAllBut(board, 0, 0);
		// 2 comes back when the hit clears the board and loads the next level.
		assertEquals(2, board.hitBrick(0, 0));
		assertEquals(2, board.level);
	}
	
	@Test
	public void levelBonusesDropForALostBallOrAReturnedBrick() {
		GameScreen board = board(3);
		board.score = 0;
		// With noBallLost at 0 the 500 bonus is lost, leaving 10 for the brick, 300 for level 3
		// and 1000.
		board.noBallLost = 0;
		clearAllBut(board, 0, 0);
		board.hitBrick(0, 0);
		assertEquals(10 + 300 + 1000, board.score);
		board.score = 0;
		// The first clear moved the board to level 4, so this time the level bonus is 400, the 500
		// is back and the 1000 is lost with noBrickExpired at 0.
		board.noBrickExpired = 0;
		clearAllBut(board, 0, 0);
		board.hitBrick(0, 0);
		assertEquals(10 + 400 + 500, board.score);
	}
	
	@Test
	public void decayBricksCountsDownOncePerSecondAndReturnsBricks() {
		GameScreen board = board(1);
		board.bricks[0][0] = 1;
		board.bricks[0][1] = 2;
		// lastSecond 0 makes a second appear to have passed since the last count.
		board.lastSecond = 0;
		// Each counting cell drops by one; the count of 1 reaches 0 and stands again, which is the
		// 1 returned, and noBrickExpired goes to 0, costing the 1000 bonus.
		assertEquals(1, board.decayBricks());
		assertEquals(0, board.bricks[0][0]);
		assertEquals(1, board.bricks[0][1]);
		assertEquals(GameScreen.GAP, board.bricks[9][0]);
		assertEquals(0, board.noBrickExpired);
		// Called again within the same second, nothing counts down and 0 comes back.
		assertEquals(0, board.decayBricks());
		assertEquals(1, board.bricks[0][1]);
	}
	
	@Test
	public void bounceSpriteReversesAtTheNearerEdge() {
		GameScreen board = board(1);
		Ball ball = new Ball(0, 0, 0, 6, 6, 8, -8);
		// 100, 10 flips velY and returns true; 10, 100 flips velX and returns false.
		assertTrue(board.bounceSprite(ball, 100, 10, false, false));
		assertEquals(8, ball.velY);
		assertFalse(board.bounceSprite(ball, 10, 100, false, false));
		assertEquals(-8, ball.velX);
		// On a tie of 40 and 40 the flags decide: false, true flips both and returns true, while
		// true, true flips only velX and returns false.
		assertTrue(board.bounceSprite(ball, 40, 40, false, true));
		assertEquals(8, ball.velX);
		assertEquals(-8, ball.velY);
		assertFalse(board.bounceSprite(ball, 40, 40, true, true));
		assertEquals(-8, ball.velX);
		assertEquals(-8, ball.velY);
	}
	
	@Test
	public void paddleSendsTheBallUpAngledByWhereItLands() {
		GameScreen board = board(1);
		Ball paddle = board.sprites[GameScreen.PADDLE_INDEX];
		Ball ball = board.sprites[GameScreen.BALL_INDEX];
		board.state = 1;
		// The ball sits 24 left of the paddle's posX and 48 above it; whatever its speed before,
		// it leaves at −maxSpeed, angled to the side it landed on.
		ball.posX = paddle.posX - 24;
		ball.posY = paddle.posY - 48;
		board.updateGame();
		assertEquals(-board.maxSpeed, ball.velY);
		assertTrue(ball.velX < 0);
		ball.posX = paddle.posX + 240;
		ball.posY = paddle.posY - 48;
		ball.velY = board.maxSpeed;
		board.updateGame();
		assertEquals(-board.maxSpeed, ball.velY);
		assertTrue(ball.velX > 0);
	}
	
	@Test
	public void clearingLevel16Wins() {
		GameScreen board = board(16);
		board.state = 1;
		clearAllBut(board, 0, 0);
		board.hitBrick(0, 0);
		// Clearing the last board moves level past 16 to 17, and the next update turns that into
		// state 4.
		assertEquals(17, board.level);
		board.updateGame();
		assertEquals(4, board.state);
	}
	
	@Test
	public void moveKeepsTheBallInsideThePlayfield() {
		Ball ball = new Ball(0, 8, 0, 6, 6, -8, -8);
		// frames counts down by one a move and stays at 0 once there.
		ball.frames = 1;
		ball.move();
		assertEquals(8, ball.posX);
		assertEquals(0, ball.posY);
		assertEquals(0, ball.frames);
		ball.posX = 950;
		ball.velX = 8;
		ball.move();
		// 950 plus 8 passes the right edge and is pulled back to (120 − 6) << 3 = 912.
		assertEquals((120 - 6) << 3, ball.posX);
		assertEquals(0, ball.frames);
	}
	
	@Test
	public void blankNameIsIgnoredAndTheFormStays() {
		toNameForm();
		// A name of only spaces is refused: the form stays and the top score remains the default
		// 100.
		game.nameField.setString("  ");
		midlet.commandAction(midlet.okCommand, midlet.nameForm);
		pause(200);
		assertTrue(shows(midlet.nameForm));
		assertEquals(100, midlet.highScores.scores[0]);
	}
	
	@Test
	public void cancelDropsTheScoreAndShowsTheMenu() {
		toNameForm();
		// Cancel drops the ranking score: the game's score is 0 afterwards and the table is
		// unchanged.
		press(midlet.cancelCommand, midlet.nameForm);
		await("the main menu", () -> shows(midlet.mainMenu));
		assertEquals(0, game.score);
		assertEquals(100, midlet.highScores.scores[0]);
	}
	
	@Test
	public void okOnSaveErrorResumesAfterAFailedSaveAndExitsOtherwise() {
		play();
		// With exitOnBack false, OK on the save error returns to the game and sets exitOnBack to
		// true, so a second OK quits.
		midlet.exitOnBack = false;
		midlet.display.setCurrent(midlet.saveErrorForm);
		press(midlet.okCommand, midlet.saveErrorForm);
		await("the game", () -> shows(midlet.game));
		assertTrue(midlet.exitOnBack);
		assertFalse(game.stopped);
		midlet.display.setCurrent(midlet.saveErrorForm);
		press(midlet.okCommand, midlet.saveErrorForm);
		assertTrue(game.stopped);
	}
	
	@Test
	public void exitFromTheSavePromptReportsAFailedScoreSave() throws Exception {
		play();
		press(midlet.pauseCommand, midlet.game);
		select("Exit");
		// Closing the score store makes the scores save fail; No on the prompt then shows the save
		// error instead of quitting, and OK on it quits.
		midlet.highScores.recordStore.closeRecordStore();
		midlet.highScores.saveScores();
		press(midlet.noCommand, midlet.savePromptForm);
		await("the save error", () -> shows(midlet.saveErrorForm));
		assertFalse(game.stopped);
		press(midlet.okCommand, midlet.saveErrorForm);
		assertTrue(game.stopped);
	}
	
}
