/*
 * A splash canvas whose run() builds the owner's forms, menus, help and about screens, score table
 * and game controller in stages, advancing a nine-step loading gauge. Before each stage it calls
 * await(0) on the owner's latch, which blocks until the latch is signaled, so another thread sets
 * the pace of loading. The constructor loads the intro image that paint draws. When loading ends,
 * the splash shows for two seconds and then the main menu, or an error form if storage or the game
 * failed to load.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Show the Splash screen
 */

public class SplashScreen extends Canvas implements Runnable {

    /**
     * Owner and listener come in as separate arguments, though both have the same type.
     */
    public final Bustin_Blox owner;
    public Image logoImage;
    public Bustin_Blox listener;

    public SplashScreen( Bustin_Blox parent, Bustin_Blox l ) {
        owner = parent;
        logoImage = null;
        listener = l;
        
        // Tries up to three times; if every attempt fails, logoImage stays null.
        for( int retryCount = 0; retryCount < 3; retryCount++ ) {
            if( logoImage == null ) {
                try { logoImage = Image.createImage( "/intro.png" ); } catch(IOException ex) { }
            }
        }
    }

    public final void run() {
        // Commands on this splash canvas go to the same listener as every screen built below.
        this.setCommandListener( listener );
        
        /**Create the loading form...**/
        owner.loadingForm = new Form( null );
        owner.loadingForm.setCommandListener( listener );
        owner.loadingForm.addCommand( owner.emptyCommand );
        owner.loadingForm.addCommand( owner.exitCommand );
        
        /**Load the logo**/
        Image cybikoLogo = null;
        
        // With a timeout of 0, wait blocks until notified, so this returns only once the latch is
        // signaled.
        owner.runLatch.await( 0 );
        
        // Retries with no limit, so the loading form is shown only after this image loads.
        while( cybikoLogo == null ) {
            try { cybikoLogo = Image.createImage( "/Cybiko.png" ); } catch(IOException ex) { }
        }
        
        owner.loadingForm.append( cybikoLogo );
        // Maximum 9 matches the nine setValue steps below, one per stage.
        Gauge progessBar = new Gauge("   Loading...", false, 9, 0);
        owner.loadingForm.append( progessBar );
        
        owner.display.setCurrent( owner.loadingForm );
        owner.state = 100;
        
        owner.runLatch.await(0);
        progessBar.setValue( 1 );
        
        /**Load save name form...**/
        owner.nameForm = new Form( null );
        owner.nameForm.addCommand( owner.cancelCommand );
        owner.nameForm.addCommand( owner.okCommand );
        owner.nameForm.setCommandListener( listener );
        
        /**Initialize screen without title and with only the ok command**/
        owner.infoForm = new Form( null );
        owner.infoForm.addCommand( owner.okCommand );
        owner.infoForm.setCommandListener( listener );  
                  
        /**Load the Help screen...**/
        owner.runLatch.await(0);
        progessBar.setValue( 2 );
        
        owner.helpScreen = new TextListScreen( "Help", 0xFFFFFF, 0xFF0000, 0xFFFF00, 0xFF, false );
        
        /**Set the help screen raw text**/
        owner.helpScreen.wrapText( "Press <4>,<6> or the <Navigation keys> to move your paddle left and right.\nPress <5> or <3> to launch a ball.\nBustin' Blox(TM) is a fast action, single-player game of skill and marksmanship. The goal is to clear the playfield of blocks by smacking a ball around with your paddle. Keep the ball in play because you only have 3. If the ball passes your paddle, it's gone forever. Get the picture? Clear all the blocks...you earn a new level. Clear all 16 levels...YOU WIN! Sounds easy? NO WAY! Game ends if you lose all the balls or pass all the levels." );
        owner.helpScreen.addCommand( owner.okCommand );
        owner.helpScreen.setCommandListener( listener );
        
        owner.runLatch.await(0);
        progessBar.setValue( 3 );
        
        /**Load the menu...**/
        owner.mainMenu = new TextListScreen( "Menu", 0xFFFFFF, 0xFF0000, 0xFF, 0xF0FAFB, true );
        
        owner.mainMenu.wrapText( "New Game\nLoad Game\nHigh Scores\nCredits\nAbout\nExit" );
        owner.mainMenu.addCommand( owner.exitCommand );
        owner.mainMenu.addCommand( owner.selectCommand );
        owner.mainMenu.setCommandListener( listener );
        owner.runLatch.await(0);
        progessBar.setValue( 4 );
        
        /**Load the about screen**/
        owner.aboutScreen = new TextListScreen( "About", 0xFFFFFF, 0xFF0000, 0xFF, 0xF0FAFB, false );
        
        /**Set the About screen raw text**/
        owner.aboutScreen.wrapText( "Bustin' Blox(TM)\nVersion 05.01.05\n\u00a92003 Exclusively licensed to and published by Example Games Inc. Example Games, Example Games Wireless and the respective logos are trademarks and/or registered trademarks of Example Games Inc. All rights reserved.\n\n7-19575-70080-1" );
        owner.aboutScreen.addCommand( owner.okCommand );
        owner.aboutScreen.setCommandListener( listener );
        
        owner.runLatch.await(0);
        progessBar.setValue( 5 );
        
        /**Game saved, load error. save error Message**/
        owner.loadErrorForm = new Form( "  Bustin' Blox(TM)" );
        owner.loadErrorForm.append("LOW MEMORY. Unable to access data.");
        owner.loadErrorForm.addCommand( owner.okCommand );
        owner.loadErrorForm.setCommandListener( listener );
        
        owner.runLatch.await(0);
        progessBar.setValue( 6 );
        
        owner.saveErrorForm = new Form( "  Bustin' Blox(TM)" );
        owner.saveErrorForm.append("\n\n  No game has been\n  saved.");
        owner.saveErrorForm.addCommand( owner.okCommand );
        owner.saveErrorForm.setCommandListener( listener );
        
        owner.savePromptForm = new Form( "  Bustin' Blox(TM)" );
        owner.savePromptForm.append("\n\n\n        GAME SAVED");
        owner.savePromptForm.addCommand( owner.okCommand );
        owner.savePromptForm.setCommandListener( listener );
        
        /**Load the high score table...**/
        owner.runLatch.await(0);
        progessBar.setValue( 7 );
        
        // Opens and reads the score store; its unsaved flag decides below whether loading
        // succeeded.
        owner.highScores = new HighScores();
        
        owner.highScores.addCommand( owner.okCommand );
        owner.highScores.setCommandListener( listener );

        /**Load the game...**/
        owner.runLatch.await(0);
        progessBar.setValue( 8 );
        
        owner.game = new GameController( listener );
        owner.game.addCommand( owner.pauseCommand );
        owner.game.addCommand( owner.helpCommand );
        owner.game.setCommandListener( listener );
        
        // Polls every 100 ms with no timeout until the game screen reports it is initialized.
        while( !owner.game.screen.initialized ) {
          try {
            Thread.sleep( 100 );
          }
          catch( InterruptedException ex ) { }
        }
        
        owner.runLatch.await(0);
        progessBar.setValue( 9 );

        // Flushes any pending repaint of this canvas before it is shown.
        this.serviceRepaints();
        
        /**Show the splash screen, then the main menu**/
        if( !owner.highScores.unsaved && owner.game.screen.loaded ) {
            owner.state = Bustin_Blox.SPLASH_SCREEN;
            owner.display.setCurrent( this );
            this.repaint();
            
            // Fewer than 5 games played gives an introCount of 3. From 5 games on, it is 0.
            owner.introCount = owner.highScores.gamesPlayed < 5 ? 3 : 0;

            try {
                Thread.sleep( 2000 );
            }
            catch( InterruptedException ex ) { }
            
            // Switches to the menu only if state is still SPLASH_SCREEN after the pause, so any
            // change made meanwhile is kept.
            if( owner.state == Bustin_Blox.SPLASH_SCREEN ) {
              owner.state = Bustin_Blox.MAIN_MENU;
              owner.display.setCurrent( owner.mainMenu );
            }
        } else {
          owner.state = 13; // Display load error
          owner.display.setCurrent( owner.loadErrorForm );
        }
    }

    /**
     * Clears to white and draws the intro image at the top-left corner.
     */
    public final void paint( Graphics g ) {
        g.setColor( 0xFF, 0xFF, 0xFF );
        g.fillRect( 0, 0, getWidth(), getHeight() );

        g.drawImage( logoImage, 0, 0, Graphics.TOP | Graphics.LEFT );
    }
}
