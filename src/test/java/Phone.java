import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts Bustin_Blox in MicroEmulator with no window and in-memory record stores, as the phone
 * does, and waits for its main menu. Commands and keys go to the MIDlet and its screens.
 */
public abstract class Phone {
	
	public Bustin_Blox midlet;
	public GameScreen game;
	
	public interface Condition {
		boolean holds();
	}
	
	@Before
	public void start() {
		Headless.main(new String[] {"--appclassloader", "system", "Bustin_Blox"});
		midlet = (Bustin_Blox) MIDletBridge.getCurrentMIDlet();
		await("the main menu", () -> shows(midlet.mainMenu) && (midlet.state == Bustin_Blox.MAIN_MENU));
		game = midlet.game.screen;
	} //start
	
	/** The phone destroys a MIDlet that has not quit by itself. */
	@After
	public void stop() throws Exception {
		if (!midlet.game.screen.stopped) {
			midlet.destroyApp(true);
		} //if
	} //stop
	
	public static void await(String what, Condition condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what);
			} //if
			pause(10);
		} //while
	} //await
	
	public static void pause(int millis) {
		try {
			Thread.sleep(millis);
		} //try
		catch (InterruptedException e) {
		} //catch
	} //pause
	
	public boolean shows(Displayable screen) {
		return midlet.display.getCurrent() == screen;
	} //shows
	
	/** The soft key for command, once screen is up. */
	public void press(Command command, Displayable screen) {
		await("screen " + screen, () -> shows(screen));
		midlet.commandAction(command, screen);
	} //press
	
	public void key(TextListScreen list, int gameAction) {
		list.keyPressed(list.getKeyCode(gameAction));
	} //key
	
	/** Moves the menu's highlight with UP and DOWN to entry, then SELECT. */
	public void select(String entry) {
		TextListScreen menu = midlet.mainMenu;
		await("the menu", () -> shows(menu));
		while (menu.selectedLine > 0) {
			key(menu, Canvas.UP);
		} //while
		for (int i = 0; (i < menu.lineCount) && !menu.lines[menu.selectedLine].equals(entry); i++) {
			key(menu, Canvas.DOWN);
		} //for
		midlet.commandAction(midlet.selectCommand, menu);
	} //select
	
	/** New Game as a player past five games: no instructions panel, "Level 1" up. */
	public void play() {
		midlet.introCount = 0;
		select("New Game");
		await("Level 1", () -> shows(midlet.game) && (game.state == 0) && (game.level == 1) && !game.inputLocked);
	} //play
	
	/** Launches the ball with <5>. */
	public void launch() {
		midlet.game.keyPressed(Canvas.KEY_NUM5);
		await("the ball in play", () -> game.state == 1);
		midlet.game.keyReleased(Canvas.KEY_NUM5);
	} //launch
	
	/** Runs change while the game loop is held between two ticks. */
	public void between(Runnable change) {
		midlet.runLatch.setSignaled(false);
		pause(100);
		change.run();
		midlet.runLatch.setSignaled(true);
	} //between
	
	/** Sends the ball down past the paddle. */
	public void loseBall() {
		between(() -> {
			game.sprites[GameScreen.BALL_INDEX].posY = 1900;
			game.sprites[GameScreen.BALL_INDEX].velY = 8;
		});
	} //loseBall
	
	/** Ends a game of 500 points, the top score, at the name form. */
	public void toNameForm() {
		play();
		launch();
		between(() -> {
			game.score = 500;
			game.balls = 1;
		});
		loseBall();
		await("the name form", () -> shows(midlet.nameForm));
	} //toNameForm
	
	/** Leaves one standing brick on board, at row, column. */
	public static void clearAllBut(GameScreen board, int row, int column) {
		for (int[] cells : board.bricks) {
			java.util.Arrays.fill(cells, GameScreen.GAP);
		} //for
		board.bricks[row][column] = 0;
	} //clearAllBut
	
	/** Sends the ball up from below into the brick cell at column, row. */
	public void aimAt(int column, int row) {
		Ball ball = game.sprites[GameScreen.BALL_INDEX];
		ball.posX = column * 120 + 40;
		ball.posY = (row + 3) * 64;
		ball.velX = 0;
		ball.velY = -8;
	} //aimAt
	
}
