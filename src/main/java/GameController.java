import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas. It owns the GameScreen, runs its loop on a thread of its own, draws it and
 * turns keys into the keyState bits the loop reads: 1 left, 2 right, 8 launch, 16 credits back,
 * 32 credits forward.
 */
public class GameController extends Canvas {
	
	public Bustin_Blox midlet;
	public GameScreen screen;
	
	public GameController(Bustin_Blox midlet) {
		this.midlet = midlet;
		screen = new GameScreen(midlet);
		screen.view = this;
		new Thread(screen).start();
	} //GameController
	
	public final void paint(Graphics g) {
		screen.paint(g);
	} //paint
	
	public final int keyMask(int keyCode) {
		int gameAction = 0;
		
		if ((keyCode == KEY_NUM5) || (keyCode == KEY_NUM3)) {
			return 8;
		} //if
		try {
			gameAction = getGameAction(keyCode);
		} //try
		catch (IllegalArgumentException e) {
		} //catch
		if ((keyCode == KEY_NUM4) || (gameAction == LEFT)) {
			return 1;
		} //if
		if ((keyCode == KEY_NUM6) || (gameAction == RIGHT)) {
			return 2;
		} //if
		switch (gameAction) {
			case FIRE: return 8;
			case UP: return 16;
			case DOWN: return 32;
		} //switch
		return 0;
	} //keyMask
	
	public final void keyPressed(int keyCode) {
		screen.keyState |= keyMask(keyCode);
	} //keyPressed
	
	public final void keyReleased(int keyCode) {
		screen.keyState &= ~keyMask(keyCode);
	} //keyReleased
	
	/**
	 * Called through pauseApp for PAUSE, HELP and the phone's own pause. A game in play keeps its
	 * state in pausedState and shows the paused panel (-1024); an ended game keeps its end state.
	 */
	public final void pause() {
		if ((screen.state > -1024) && (screen.state < 3)) {
			screen.pausedState = screen.state;
			screen.state = -1024;
		} //if
		midlet.runLatch.setSignaled(false);
	} //pause
	
	public final void resume() {
		midlet.state = 0;
		midlet.display.setCurrent(this);
		midlet.runLatch.setSignaled(true);
	} //resume
	
	public final void reset() {
		screen.newGame();
	} //reset
	
	public final void release() {
		screen.stopped = true;
		midlet.runLatch.setSignaled(true);
	} //release
	
	/**
	 * Holds the loop while the name or result form is up, so showGameOver runs once.
	 */
	public final void onGameOver() {
		midlet.runLatch.setSignaled(false);
	} //onGameOver
	
}
