/*
 * Runs the MIDlet lifecycle and routes the commands from the menus, forms and game canvas. state
 * holds a screen id below BASE_STATE or a lifecycle phase from BASE_STATE up, and the lifecycle
 * methods branch on that range. commandAction is a chain in which early blocks may rewrite the
 * command (cancel or a menu pick into new game, exit or OK) and later blocks act on the new value,
 * so block order matters. pendingAction carries a new game or exit across the game-over and
 * high-score screens, and static accessors let other classes wire in screens.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Bustin_Blox extends MIDlet implements CommandListener {
	
	public final static int SPLASH_SCREEN = 1;
	public final static int HELP_SCREEN = 2;
	public final static int MAIN_MENU = 3;
	public final static int ABOUT_SCREEN = 4;
	public final static int HIGH_SCORES = 5;
	public final static int NAME_ENTRY = 11;
	public final static int INFO_SCREEN = 12;
	public final static int SAVE_ERROR_SCREEN = 13;
	public final static int LOAD_ERROR_SCREEN = 15;
	public final static int SAVE_PROMPT_SCREEN = 33;
	private final static int NO_ACTION = 0;
	private final static int NEW_GAME = 1;
	private final static int EXIT_GAME = 2;
	private final static int GAME_INIT = 100;
	private final static int RELEASED = 101;
	private final static int TERMINATED = 102;
	/**
	 * Values at or above this are lifecycle phases; every screen id sits below it.
	 */
	private final static int BASE_STATE = GAME_INIT;
	
	public int state;
	public int pendingAction = NO_ACTION;
	public int introCount;
	
	public Display display;
	public SplashScreen loader;
	public GameController game;
	public HighScores highScores;
	public Latch runLatch = new Latch(this);
	public Form loadingForm;
	public TextListScreen helpScreen, mainMenu, aboutScreen;
	public Form nameForm, infoForm, saveErrorForm, loadErrorForm, savePromptForm;
		
	public Command pauseCommand = new Command("PAUSE", Command.SCREEN, 1);
	public Command helpCommand = new Command("HELP", Command.SCREEN, 2);
	public Command selectCommand = new Command("SELECT", Command.SCREEN, 1);
	public Command backCommand = new Command("BACK", Command.SCREEN, 2);
	public Command okCommand = new Command("OK", Command.SCREEN, 1);
	public Command emptyCommand = new Command("", Command.SCREEN, 1);
	public Command newGameCommand = new Command("NEW GAME", Command.SCREEN, 1);
	public Command exitCommand = new Command("EXIT", Command.SCREEN, 2);
	public Command noCommand = new Command("NO", Command.SCREEN, 2);
	public Command yesCommand = new Command("YES", Command.SCREEN, 1);
	public Command cancelCommand = new Command("CANCEL", Command.SCREEN, 2);
    /**
     * Cleared when the save error comes from a save attempt, so OK on the error screen resumes the
     * game instead of exiting; the OK handler sets it back to true.
     */
    public boolean exitOnBack = true;

	
	public Bustin_Blox() {
		display = Display.getDisplay(this);
		
		loader = new SplashScreen(this, this);
		// TERMINATED marks the first startApp, which starts the loader thread.
		state = TERMINATED;
	}
	
	public final void startApp() throws MIDletStateChangeException {
		if (state >= BASE_STATE) {
			if (state == GAME_INIT) {
				display.setCurrent(loadingForm);
			} //if
			// Each lifecycle phase signals the latch, but only TERMINATED also starts the loader,
			// after moving to RELEASED so a later startApp starts no second thread.
			runLatch.setSignaled(true);
			if (state == TERMINATED) {
				state = RELEASED;
				Thread thread = new Thread(loader);
				thread.start();
			} //if
		}
		else {
			// A screen-range value that is not listed falls to default and resumes the game; the
			// listed ones redisplay the screen that was showing.
			switch (state) {
				default: game.resume(); break;
				case SPLASH_SCREEN: display.setCurrent(loader); break;
				case HELP_SCREEN: display.setCurrent(helpScreen); break;
				case MAIN_MENU: display.setCurrent(mainMenu); break;
				case ABOUT_SCREEN: display.setCurrent(aboutScreen); break;
				case HIGH_SCORES: display.setCurrent(highScores); break;
				case NAME_ENTRY: display.setCurrent(nameForm); break;
				case INFO_SCREEN: display.setCurrent(infoForm); break;
				case SAVE_ERROR_SCREEN: display.setCurrent(saveErrorForm); break;
				case LOAD_ERROR_SCREEN: display.setCurrent(loadErrorForm); break;
				case SAVE_PROMPT_SCREEN: display.setCurrent(savePromptForm); break;
			}
		}
	} //startApp
	
	public final void pauseApp() {
		// In a screen state the game exists and is paused; in a lifecycle phase only the run
		// latch is cleared.
		if (state < BASE_STATE) {
			game.pause();
		}
		else {
			runLatch.setSignaled(false);
		} //if
	} //pauseApp
	
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (state < BASE_STATE) {
			if (game != null) {
				game.release();
			}
			else {
				runLatch.setSignaled(true);
			} //if
		} //if
		
		if (highScores != null) {
			highScores.stopAnimation();
		}
	} //destroyApp
	
	public final void restoreStartMenu() {
		// A lineCount above 6 means the 8-entry in-game menu is showing; it is put back to the
		// 6-entry start menu with EXIT in place of BACK.
		if (mainMenu.lineCount > 6) {
			mainMenu.wrapText("New Game\nLoad Game\nHigh Scores\nCredits\nAbout\nExit");
			mainMenu.removeCommand(backCommand);
			mainMenu.addCommand(exitCommand);
		} //if		
	} //restoreStartMenu
		
	
	public final void commandAction(Command command, Displayable screen) {
		// OK on the load error or info form goes straight back to the menu, before any rewriting
		// below.
		if ((command == okCommand) && ((screen == loadErrorForm) || (screen == infoForm))) {
			state = MAIN_MENU;
			display.setCurrent(mainMenu);
			return;
		} //if
		
		// Cancel zeroes the score before it is rewritten to the pending new game or exit, so the
		// rank checks below see a score of 0; with nothing pending it returns to the menu.
		if (command == cancelCommand) {
			game.screen.score = 0;
			if (pendingAction == NEW_GAME) {
				command = newGameCommand;
				pendingAction = NO_ACTION;		
			} //if
			else if (pendingAction == EXIT_GAME) {
				command = exitCommand;
				pendingAction = NO_ACTION;		
			} //if
			else {
				state = MAIN_MENU;
				pendingAction = NO_ACTION;
				display.setCurrent(mainMenu);
				return;
			} //if
		} //if
		else if ((command == okCommand) && (highScores != null) && (screen == highScores)) {
			// OK on the high scores turns a pending action into its command; with nothing pending
			// it stays OK and the about/high-scores block below returns to the menu. For example,
			// exit with a ranking score sets EXIT_GAME, and OK here later rewrites it to exit,
			// which skips the rank check because the screen is highScores.
			if (pendingAction == NEW_GAME) {
				command = newGameCommand;
				pendingAction = NO_ACTION;		
			} //if
			else if (pendingAction == EXIT_GAME) {
				command = exitCommand;
				pendingAction = NO_ACTION;		
			} //if
			highScores.stopAnimation();
		} //if
		else if ((command == okCommand) && (state == SPLASH_SCREEN)) {
			state = MAIN_MENU;
			display.setCurrent(mainMenu);
			return;
		} //if
		
		if (command == selectCommand) {
			// The first letter of the chosen line picks the action, so the 6- and 8-entry menus
			// share these cases, and 'C' covers both Continue and Credits.
			switch (mainMenu.lines[mainMenu.selectedLine].charAt(0)) {
			
				case 'N':
					command = newGameCommand;
				break;
				
				case 'H':
					highScores.stopAnimation();
					highScores.highlightIndex = -1;
					highScores.removeCommand(exitCommand);
					highScores.removeCommand(newGameCommand);
					highScores.addCommand(okCommand);
					display.setCurrent(highScores);
					state = HIGH_SCORES;
				return;
				
				case 'A':
					aboutScreen.scrollTop = 0;
					display.setCurrent(aboutScreen);
					state = ABOUT_SCREEN;
				return;

				case 'E':
					// Exit from the in-game menu asks about saving when game.screen.state is below
					// 3; the prompt form is reused, so its first item is replaced and its commands
					// become YES and NO.
					if ((mainMenu.lineCount > 6) && (game.screen.state < 3)) {
						savePromptForm.delete(0);
						savePromptForm.append("\n\n  Do you want \n  to save\n  the game?");
						savePromptForm.removeCommand(okCommand);
						savePromptForm.addCommand(yesCommand);
						savePromptForm.addCommand(noCommand);
						state = SAVE_PROMPT_SCREEN;
						display.setCurrent(savePromptForm);
						return;
					}
					else {
						command = exitCommand;
					} //if
				break;
				
				case 'C':
					if (mainMenu.selectedLine > 1) {
						game.screen.creditsScroll = 1;
						game.removeCommand(pauseCommand);
						game.removeCommand(helpCommand);
						game.addCommand(okCommand);
					} //if
					else if (game.screen.state == -1024) {
						// For Continue, a game-screen state of -1024 is put back to pausedState
						// before resuming.
						game.screen.state = game.screen.pausedState;
					} //if
					command = okCommand;
				break;

				case 'S':
					// With game.screen.state above 2 nothing is saved and the menu stays.
					if (game.screen.state > 2) {
						// Do nothing
						command = null;
					} //if
					else if (game.screen.saveGame()) {
						state = SAVE_PROMPT_SCREEN;
						display.setCurrent(savePromptForm);
					}
					else {
						// A failed save clears exitOnBack, so OK on the error screen resumes the
						// game.
						exitOnBack = false;
						state = SAVE_ERROR_SCREEN;
						display.setCurrent(saveErrorForm);
					} //if
				return;

				case 'L':
					if (game.screen.loadGame()) {
						// An introCount of 0 also keeps the intro off for a later NEW GAME, since
						// --introCount then goes negative.
						introCount = 0;
						game.screen.showIntro = false;
						// OK then reaches the OK/BACK block below and resumes the loaded game.
						command = okCommand;
					}
					else {
						state = LOAD_ERROR_SCREEN;
						display.setCurrent(loadErrorForm);
						return;
					} //if
				break;
			} //switch
		} //if
		
		if (command == yesCommand) {
			// YES saves and, on success, reuses the prompt form as a GAME SAVED notice whose only
			// new command is EXIT.
			if (game.screen.saveGame()) {
				savePromptForm.delete(0);
				savePromptForm.append("\n\n\n        GAME SAVED");
				savePromptForm.removeCommand(yesCommand);
				savePromptForm.removeCommand(noCommand);
				savePromptForm.addCommand(exitCommand);
			}
			else {
				exitOnBack = false;
				state = SAVE_ERROR_SCREEN;
				display.setCurrent(saveErrorForm);
			} //if
			return;
		} //if		
		else if (command == noCommand) {
			// NO exits without saving by becoming EXIT.
			command = exitCommand;
		} //if
		
		// OK on the game canvas only matters during credits: it leaves them for the menu, clears
		// the latch and restores PAUSE and HELP; otherwise it is ignored.
		if ((command == okCommand) && (game == screen)) {
			if (game.screen.creditsScroll != 0) {
				state = MAIN_MENU;
				runLatch.setSignaled(false);
				game.screen.creditsScroll = 0;
				display.setCurrent(mainMenu);
				game.removeCommand(okCommand);
				game.addCommand(pauseCommand);
				game.addCommand(helpCommand);
			} //if
			return;
		} //if
		else if ((command == okCommand) && ((screen == aboutScreen) || (screen == highScores))) {
			highScores.stopAnimation();
			state = MAIN_MENU;
			display.setCurrent(mainMenu);
			return;
		} //if
		else if ((command == okCommand) && (screen == saveErrorForm)) {
			// OK on the save error exits when the error came from the exit path's score save;
			// after a failed game save (exitOnBack false) it stays OK and resumes the game below,
			// and exitOnBack is reset either way.
			if (exitOnBack) {
				command = exitCommand;
			} //if
			exitOnBack = true; 
		} //if
		
		if (command == newGameCommand) {
			// The game restarts at once from the high scores or when the score does not rank;
			// otherwise NEW_GAME is remembered and the game-over sequence runs first, and OK on
			// the high scores later comes back here with screen == highScores.
			if ((screen == highScores) || (highScores.findRank(game.screen.score) < 0)) {
				highScores.stopAnimation();
				// The intro shows only while introCount stays above zero after the decrement.
				game.screen.showIntro = (--introCount > 0);
				game.reset();
				game.resume();
			}
			else {
				pendingAction = NEW_GAME;
				highScores.stopAnimation();
				game.screen.showGameOver();
			} //if
			return;
		} //if
		else if ((command == okCommand) || (command == backCommand)) {
			if (screen == nameForm) {
				// A name that is blank once newlines become spaces and the ends are trimmed is
				// ignored and the form stays; the untrimmed string is what gets stored.
				if (game.screen.nameField.getString().replace('\n', ' ').trim().length() != 0) {
					highScores.insertScore(game.screen.nameField.getString(), game.screen.score);
					game.reset();
					state = HIGH_SCORES;
					display.setCurrent(highScores);
					if (highScores.blinkState > 16) {
						highScores.startAnimation();
					} //if 
				} //if				
			}
			else {
				// OK or BACK anywhere else resumes the game, which is how BACK on the in-game menu
				// and the Continue, Credits and Load picks return to play.
				game.resume();
			} //if
			return;
		} //if
		
		// Help and pause are ignored once game.screen.endTimer reaches 40; pauseApp runs before
		// state changes, so it branches on the state the command arrived in.
		if ((command == helpCommand) && (game.screen.endTimer < 40)) {
			pauseApp();
			display.setCurrent(helpScreen);
			state = HELP_SCREEN;
			return;
		} //if
		
		if ((command == pauseCommand) && (game.screen.endTimer < 40)) {
			pauseApp();
			mainMenu.selectedLine = 0;
			mainMenu.scrollTop = 0;
			// The 8-entry menu is built only when the 6-entry one is showing; restoreStartMenu
			// switches back.
			if (mainMenu.lineCount < 7) {
				mainMenu.wrapText("Continue\nNew Game\nSave Game\nLoad Game\nHigh Scores\nCredits\nAbout\nExit");
				mainMenu.removeCommand(exitCommand);
				mainMenu.addCommand(backCommand);
			} //if
			display.setCurrent(mainMenu);
			state = MAIN_MENU;
			return;
		} //if
		
		if (command == exitCommand) {
			// In a screen state, exiting with a score that ranks, and not from the high scores,
			// first runs the game-over sequence with EXIT_GAME pending.
			if ((state < BASE_STATE) && (screen != highScores) && (highScores.findRank(game.screen.score) >= 0)) {
				pendingAction = EXIT_GAME;
				highScores.stopAnimation();
				game.screen.showGameOver();
			}
			else {
				// Scores are saved from every screen state but SAVE_ERROR_SCREEN, so a second EXIT
				// from the save error screen quits without retrying.
				if ((state < BASE_STATE) && (state != SAVE_ERROR_SCREEN) && highScores.unsaved) {
					highScores.saveScores();
					// If unsaved is still set after saveScores, the error screen is shown, and
					// when exitOnBack is set its OK comes back here as EXIT.
					if (highScores.unsaved) {
						display.setCurrent(saveErrorForm);
						state = SAVE_ERROR_SCREEN;
						return;
					} //if
				} //if			
				if (state < BASE_STATE) {
					game.release();
				} //if
				if (highScores != null) {
					highScores.finishGame();
				} //if
				notifyDestroyed();
			} //if
			return;
		} //if
	} //commandAction
	
	/**
	 * These static accessors let other classes wire screens and commands into a given instance;
	 * each setter returns its argument so the call can be used inline.
	 */
	public static Form setLoadingForm(Bustin_Blox midlet, Form form) {
		midlet.loadingForm = form;
		return form; 
	} //setLoadingForm
	
	public static Form getLoadingForm(Bustin_Blox midlet) {
		return midlet.loadingForm;
	} //getLoadingForm
	
	public static Command getEmptyCommand(Bustin_Blox midlet) {
		return midlet.emptyCommand;
	} //getEmptyCommand
	
	public static Command getExitCommand(Bustin_Blox midlet) {
		return midlet.exitCommand;
	} //getExitCommand

	public static TextListScreen setHelpScreen(Bustin_Blox midlet, TextListScreen screen) {
		midlet.helpScreen = screen;
		return screen; 
	} //setHelpScreen
	
	public static TextListScreen getHelpScreen(Bustin_Blox midlet) {
		return midlet.helpScreen;
	} //getHelpScreen

	public static TextListScreen setMainMenu(Bustin_Blox midlet, TextListScreen menu) {
		midlet.mainMenu = menu;
		return menu; 
	} //setMainMenu

	public static TextListScreen getMainMenu(Bustin_Blox midlet) {
		return midlet.mainMenu;
	} //getMainMenu

	public static Command getSelectCommand(Bustin_Blox midlet) {
		return midlet.selectCommand;
	} //getSelectCommand	

	public static TextListScreen setAboutScreen(Bustin_Blox midlet, TextListScreen screen) {
		midlet.aboutScreen = screen;
		return screen; 
	} //setAboutScreen

	public static TextListScreen getAboutScreen(Bustin_Blox midlet) {
		return midlet.aboutScreen;
	} //getAboutScreen

	public static Form setSaveErrorForm(Bustin_Blox midlet, Form form) {
		midlet.saveErrorForm = form;
		return form; 
	} //setSaveErrorForm
	
	public static Form getSaveErrorForm(Bustin_Blox midlet) {
		return midlet.saveErrorForm;
	} //getSaveErrorForm

	public static Form setLoadErrorForm(Bustin_Blox midlet, Form form) {
		midlet.loadErrorForm = form;
		return form; 
	} //setLoadErrorForm
	
	public static Form getLoadErrorForm(Bustin_Blox midlet) {
		return midlet.loadErrorForm;
	} //getLoadErrorForm

	public static Form setSavePromptForm(Bustin_Blox midlet, Form form) {
		midlet.savePromptForm = form;
		return form; 
	} //setSavePromptForm
	
	public static Form getSavePromptForm(Bustin_Blox midlet) {
		return midlet.savePromptForm;
	} //getSavePromptForm

	public static Command getPauseCommand(Bustin_Blox midlet) {
		return midlet.pauseCommand;
	} //getPauseCommand
		
	public static Command getHelpCommand(Bustin_Blox midlet) {
		return midlet.helpCommand;
	} //getHelpCommand
	
}
