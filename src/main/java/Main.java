/*
 * Acts as the MIDlet entry point. The constructor stores itself as the singleton, creates the
 * `Game` canvas and a `MidiPlayer`, then initializes the game. `startApp` shows the canvas.
 * `quitApp` stops music, frees resources, saves through `destroyApp` and then ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {

    // Used for singleton
    public static Main m;
    // The main game canvas
    public Game game;

    public MidiPlayer music;

 
    public Main()
    {
		m = this;
        

        // Create the game canvas
        game = new Game( this );

        // Gives 17 track slots, indexed 0 to 16 by `loadTrack` and `play`.
        music = new MidiPlayer( 17 );
        
        // Initialize the game
        game.init();

    }


    public void startApp() throws MIDletStateChangeException
    {
		Display.getDisplay( this ).setCurrent( game );

    }

    public void pauseApp()
    {
    }

    public void destroyApp( boolean unconditional ) 
    {
        // Mode and subMode are zeroed before saving, so the saved state holds 0 for both.
        game.state.mode = 0;
        game.state.subMode = 0;
		m.game.saveState();
		
    }

    public void quitApp() throws MIDletStateChangeException
    {
        music.stop();
		
        m.game.releaseResources();

        System.gc();
		
		// This goes through `m`, so it must come before `m` is set to null.
		m.destroyApp( false );
        m.notifyDestroyed();
		
		m = null;
    }
    
}
