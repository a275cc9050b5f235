/*
 * Drives the whole MIDlet end to end in MicroEmulator's headless mode with an in-memory record
 * store. Each test restarts the app through start, sends key codes straight to Game.keyPressed and
 * checks fields of Game, MenuScreen and MidiPlayer. The game's own loop keeps running beside the
 * test, so changes to several fields at once hold the game's lock, and results that only the loop
 * produces are awaited with waitFor. A restart with firstStart false keeps the stored records,
 * which is how saving is checked.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Each part of the game as a player uses it: the MIDlet runs in MicroEmulator's Headless mode and gets the phone's key codes.
 */
public class GameTest
{
    /**
     * The emulator's codes for the arrows, the centre key and the two soft keys; digit keys are
     * sent as their character codes, 48 to 57 for '0' to '9'.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    // A broken sprite list loops for ever: fail instead of hanging
    @Rule
    public Timeout timeout = Timeout.seconds( 20 );

    /**
     * Reset by start to the new MIDlet's canvas and menu, so each test sees fresh objects.
     */
    Game game;
    MenuScreen menu;

    @BeforeClass
    public static void startEmulator()
    {
        // Started once per class; with --rms memory the records last as long as the JVM does, so
        // start deletes them for a first start.
        org.microemu.app.Headless.main( new String[] { "--usesystemclassloader", "--rms", "memory", "Main" } );
    }

    // Quits the running MIDlet and starts it again; a first start finds no stored state
    void start( boolean firstStart ) throws Exception
    {
        // The previous run is quit first, so two game loops never share the static fields.
        if( Main.m != null )
            Main.m.quitApp();
        if( firstStart )
        {
            // Both the state and the score stores go, so settings and the score table start from
            // their defaults; deleting a missing store throws, and that is ignored.
            for( String name : new String[] { "state", "score" } )
                try { RecordStore.deleteRecordStore( Game.storePrefix + name ); } catch( Exception e ) { }
            // A phone starts each run in a new VM
            Game.playEnabled = false;
        }
        new Main().startApp();
        // Taken from Main.m after startApp, so they belong to this run.
        game = Main.m.game;
        menu = game.menu;
    }

    // A first start: the sound prompt answered and the info text left
    void toMainMenu( boolean sound ) throws Exception
    {
        start( true );
        // The left soft key answers the sound prompt yes and the right one no; FIRE then leaves
        // the info text, with Practice, item 2, selected.
        keys( sound ? LEFT_SOFT : RIGHT_SOFT, FIRE );
    }

    // Level, I, then the difficulty
    void playLevelOne( int setting ) throws Exception
    {
        toMainMenu( false );
        // UP from Practice lands on Level; FIRE opens the level list, and FIRE again takes level
        // 0, the only one unlocked at a first start.
        keys( UP, FIRE, FIRE );
        // The difficulty list starts on Easy, so setting 2 needs one DOWN.
        for( int i = 1; i < setting; i++ )
            keys( DOWN );
        keys( FIRE );
    }

    void keys( int... codes )
    {
        // Runs on the test thread; keyPressed takes the game's lock itself.
        for( int code : codes )
            game.keyPressed( code );
    }

    // Aims the marker at the first target and fires
    void hit()
    {
        // Held so the loop cannot move the head target between aiming and firing; the marker lands
        // exactly on it, at distance 0.
        synchronized( game )
        {
            game.markerX = game.sprites.head.x;
            game.markerY = game.sprites.head.sortKey;
            game.keyPressed( game.keyCode8 );
        }
    }

    void clearLevel()
    {
        synchronized( game )
        {
            // Each hit removes at least the head, so this ends, and the lock keeps the loop from
            // stepping until every target is gone.
            while( game.sprites.head != null )
                hit();
        }
    }

    int targets()
    {
        // Counts by following next links; a list that loops back on itself is caught by the
        // Timeout rule.
        int n = 0;
        for( SpriteList.Sprite s = game.sprites.head; s != null; s = s.next )
            n++;
        return n;
    }

    boolean musicPlaying()
    {
        // Playing means the player is in MIDP's STARTED state; a null player counts as silence.
        Player player = Main.m.music.currentPlayer;
        return player != null && player.getState() == Player.STARTED;
    }

    void waitFor( BooleanSupplier condition ) throws InterruptedException
    {
        // Polls every 20 ms for up to 5 s, well inside the 20 s Timeout.
        long end = System.currentTimeMillis() + 5000;
        while( !condition.getAsBoolean() )
        {
            assertTrue( "timed out", System.currentTimeMillis() < end );
            Thread.sleep( 20 );
        }
    }

    // Draws the current screen as the phone would
    void paint()
    {
        // The Graphics of a mutable off-screen image lets paint run without a display; these calls
        // check that drawing each screen does not throw.
        game.paint( Image.createImage( Game.screenWidth, Game.screenHeight ).getGraphics() );
    }

    @Test
    public void soundPromptSetsTheSoundAndTheMenuTrackPlays() throws Exception
    {
        start( true );
        // stateTime 1 marks the sound prompt not yet answered.
        assertEquals( 1L, menu.stateTime );
        paint();
        keys( RIGHT_SOFT );
        assertFalse( Main.m.music.soundEnabled );
        // A restart that keeps the stores shows the answer was saved.
        start( false );
        assertFalse( Main.m.music.soundEnabled );

        start( true );
        keys( LEFT_SOFT );
        assertTrue( Main.m.music.soundEnabled );
        waitFor( this::musicPlaying );

        // Slot 2 holds no track, as after a failed load: it plays nothing, and the loop brings the menu's back
        synchronized( game )
        {
            // The lock keeps the loop's own play call out from between these two calls.
            Main.m.music.lastStartTime = 0;
            Main.m.music.play( 2, 1 );
            Main.m.music.play( 2, 1 );
        }
        // A later loop pass starts the menu track again.
        waitFor( this::musicPlaying );
    }

    @Test
    public void infoTextShowsOnTheFirstStartOnly() throws Exception
    {
        start( true );
        keys( LEFT_SOFT );
        assertTrue( game.showInfoText );
        paint();
        // 53 is '5', the default fire key, which here leaves the info text and selects item 2.
        keys( 53 );
        assertFalse( game.showInfoText );
        assertEquals( 2, menu.mainMenu.selected );

        start( false );
        assertFalse( game.showInfoText );
    }

    @Test
    public void mainMenuMovesPastTheHiddenPlayAndOpensQuit() throws Exception
    {
        toMainMenu( false );
        // From Practice, the first UP goes to Level, and the second skips the hidden Play and
        // wraps to Quit at 6.
        keys( UP, UP );
        assertEquals( 6, menu.mainMenu.selected );
        // 56 is '8', the default down key; from Quit it wraps past Play to Level.
        keys( 56 );
        assertEquals( 1, menu.mainMenu.selected );
        paint();
        // Down to Scores at 3, opened with '5'.
        keys( DOWN, DOWN, 53 );
        assertSame( menu.scoreTableMenu, menu.currentMenu );
        keys( FIRE, RIGHT_SOFT );
        assertSame( menu.exitMenu, menu.currentMenu );
    }

    @Test
    public void levelListsTheUnlockedLevelsAndStartsAtTheDifficulty() throws Exception
    {
        toMainMenu( false );
        keys( UP, FIRE );
        assertSame( menu.levelMenu, menu.currentMenu );
        paint();
        // Only level 0 is unlocked, so DOWN stays on it.
        keys( DOWN );
        assertEquals( 0, menu.levelMenu.selected );
        // Picks level 0; two DOWNs then reach Hard.
        keys( FIRE, DOWN, DOWN );
        assertSame( menu.selectMenu, menu.currentMenu );
        paint();
        keys( FIRE );
        assertEquals( 1, game.state.mode );
        assertEquals( 3, game.config.setting );
        // (3 + 0) × 3 targets.
        assertEquals( 9, targets() );
        paint();
    }

    @Test
    public void practiceEndsAtTheMainMenuAndLeavesScoresAndLevelsAlone() throws Exception
    {
        toMainMenu( false );
        keys( FIRE );
        assertTrue( game.practice );
        assertEquals( 0, game.level );
        // (3 + 0) × 1 at the default Easy setting.
        assertEquals( 3, targets() );
        // A score that would rank if practice entered the table.
        game.score = 30000;
        clearLevel();
        waitFor( () -> game.state.mode == 0 );
        assertSame( menu.mainMenu, menu.currentMenu );
        assertEquals( 0, game.maxLevel );
        // The fresh table's top score is left as it was.
        assertEquals( 25000, menu.scores[0][0] );
        assertFalse( Game.playEnabled );
    }

    @Test
    public void playMovesFiresAndClearingALevelUnlocksAndStartsTheNext() throws Exception
    {
        playLevelOne( 2 );
        int x = game.markerX;
        int y = game.markerY;
        // '2' up, '6' right, '1' up-left: x nets 0 and y nets −16.
        keys( 50, 54, 49 );
        assertEquals( x, game.markerX );
        assertEquals( y - 16, game.markerY );
        // '9' down-right, '4' left, '8' down undo those moves.
        keys( 57, 52, 56 );
        assertEquals( x, game.markerX );
        assertEquals( y, game.markerY );

        int count = targets();
        hit();
        assertTrue( targets() < count );
        // Normal scores 500 × 2 = 1000 per target removed.
        assertEquals( ( count - targets() ) * 1000, game.score );

        clearLevel();
        // Level 0 on Normal had 6 targets worth 6000; level 1 brings (3 + 1) × 2 = 8.
        waitFor( () -> game.level == 1 );
        assertEquals( 1, game.maxLevel );
        assertEquals( 6 * 1000, game.score );
        assertEquals( 8, targets() );

        // Clearing the last level ends the game
        synchronized( game )
        {
            // Level 5 is the last, so clearing it ends the game instead of starting a sixth.
            game.level = 5;
            clearLevel();
        }
        waitFor( () -> game.state.mode == 0 );
        assertFalse( Game.playEnabled );

        start( false );
        // maxLevel 1 comes back from the saved state; clearing level 5 did not raise it.
        assertEquals( 1, game.maxLevel );
    }

    @Test
    public void pauseReturnsToTheMenuAndPlayContinuesTheGameAfterARestart() throws Exception
    {
        playLevelOne( 2 );
        hit();
        int score = game.score;
        // 48 is '0', the pause key.
        keys( 48 );
        assertEquals( 0, game.state.mode );
        assertTrue( Game.playEnabled );
        assertSame( menu.mainMenu, menu.currentMenu );
        assertEquals( 0, menu.mainMenu.selected );
        paint();

        start( false );
        keys( LEFT_SOFT );
        assertEquals( 0, menu.mainMenu.selected );
        // Play, at 0 because the restored game is in progress, resumes it.
        keys( FIRE );
        assertEquals( 1, game.state.mode );
        // The level, score and setting were restored, and startGame keeps them.
        assertEquals( 0, game.level );
        assertEquals( score, game.score );
        assertEquals( 2, game.config.setting );
    }

    @Test
    public void theClocksEndShowsTheScoresAndARankingScoreTakesAName() throws Exception
    {
        playLevelOne( 1 );
        // The loop's next step sees the clock at 0 and ends the game; a score of 0 does not rank.
        game.timeLeft = 0;
        waitFor( () -> game.state.mode == 0 );
        assertSame( menu.scoreTableMenu, menu.currentMenu );
        assertEquals( -1, menu.entryRank );

        playLevelOne( 1 );
        synchronized( game )
        {
            // Both values are set under the lock, so the step sees them together.
            game.score = 22000;
            game.timeLeft = 0;
        }
        waitFor( () -> game.state.mode == 0 );
        // 22000 ranks as row 1 of the fresh table.
        assertEquals( 1, menu.entryRank );
        paint();
        // Name entry keys; FIRE ends the entry, and entryRank goes back to -1.
        keys( 50, 50, RIGHT, 57, FIRE );
        assertEquals( -1, menu.entryRank );

        start( false );
        assertEquals( 22000, menu.scores[0][1] );
        // nameTable is private, so reflection reads the saved name.
        Field names = MenuScreen.class.getDeclaredField( "nameTable" );
        names.setAccessible( true );
        assertEquals( "BWA", new String( ( (char[][][]) names.get( menu ) )[0][1] ) );
    }

    @Test
    public void scoresScrollWithinTheTableOfTen() throws Exception
    {
        toMainMenu( false );
        keys( DOWN, FIRE );
        assertSame( menu.scoreTableMenu, menu.currentMenu );
        // Six DOWNs stop scrolling at 5 in a table of ten.
        keys( DOWN, DOWN, DOWN, DOWN, DOWN, DOWN );
        assertEquals( 5, menu.scrollTop );
        paint();
        keys( UP, UP, UP, UP, UP, UP );
        assertEquals( 0, menu.scrollTop );
    }

    @Test
    public void optionsSoundTogglesTheMenuTrack() throws Exception
    {
        toMainMenu( true );
        waitFor( this::musicPlaying );
        // Two DOWNs from Practice reach Options at 4.
        keys( DOWN, DOWN, FIRE );
        assertSame( menu.optionsMenu, menu.currentMenu );
        paint();
        // The first option toggles sound; turning it off drops the player.
        keys( FIRE );
        assertFalse( Main.m.music.soundEnabled );
        assertNull( Main.m.music.currentPlayer );
        // Turning it on again lets the loop restart the menu track.
        keys( FIRE );
        waitFor( this::musicPlaying );
    }

    @Test
    public void aReboundKeyStandsOnOneRowIsKeptAndMovesTheMarker() throws Exception
    {
        toMainMenu( false );
        // Options, then DOWN and FIRE open the key list.
        keys( DOWN, DOWN, FIRE, DOWN, FIRE );
        assertSame( menu.keyMenu, menu.currentMenu );
        // Rebinds Up to '8'; Down, which held '8', is left unbound as 0.
        keys( FIRE, 56 );
        assertEquals( 56, game.keyCode0 );
        assertEquals( '-', Game.keyName( game.keyCode1 ) );
        paint();

        start( false );
        keys( RIGHT_SOFT, FIRE, FIRE, FIRE );
        assertEquals( 1, game.state.mode );
        int y = game.markerY;
        // '8' now moves the marker up by 8 px.
        keys( 56 );
        assertEquals( y - 8, game.markerY );
    }

    @Test
    public void helpScrollsByItself() throws Exception
    {
        toMainMenu( false );
        keys( DOWN, DOWN, DOWN, FIRE );
        assertSame( menu.helpMenu, menu.currentMenu );
        // menu.cursor grows from the loop's ticks alone, with no key pressed.
        waitFor( () -> menu.cursor > 30 );
        paint();
    }

    @Test
    public void quitNoGoesBackAndYesStopsTheMusicAndEndsTheMidlet() throws Exception
    {
        toMainMenu( true );
        waitFor( this::musicPlaying );
        // The right soft key opens the quit question; DOWN, FIRE answers No.
        keys( RIGHT_SOFT, DOWN, FIRE );
        assertSame( menu.mainMenu, menu.currentMenu );
        MidiPlayer music = Main.m.music;
        // UP, FIRE answers Yes, and Main.m is cleared.
        keys( RIGHT_SOFT, UP, FIRE );
        assertNull( Main.m );
        // the loop has stopped too, so nothing starts the music again
        Thread.sleep( 1100 );
        // The player is still null after 1.1 s, more than 20 loop passes of 50 ms.
        assertNull( music.currentPlayer );
    }

    @Test
    public void spritesStaySortedByKeyAndLeaveFromAnyPlace()
    {
        SpriteList list = new SpriteList();
        SpriteList.Sprite b = list.spawnAndSort( 5, 0, 0, 0, 0, null );
        SpriteList.Sprite d = list.spawnAndSort( 9, 0, 0, 0, 0, null );
        // Keys 5, 9, 5, 7: an equal key goes ahead of the one already there, so the later a comes
        // before b.
        SpriteList.Sprite a = list.spawnAndSort( 5, 0, 0, 0, 0, null );
        SpriteList.Sprite c = list.spawnAndSort( 7, 0, 0, 0, 0, null );
        assertOrder( list, a, b, c, d );
        // Removal from the middle, then from the head, then from the tail.
        list.removeAndRelease( c );
        assertOrder( list, a, b, d );
        list.removeAndRelease( a );
        assertOrder( list, b, d );
        list.removeAndRelease( d );
        assertOrder( list, b );
        // Removing the tail moves tail back to b.
        assertSame( b, list.tail );
    }

    void assertOrder( SpriteList list, SpriteList.Sprite... sprites )
    {
        SpriteList.Sprite s = list.head;
        for( SpriteList.Sprite expected : sprites )
        {
            assertSame( expected, s );
            s = s.next;
        }
        // The list ends right after the last expected sprite.
        assertNull( s );
    }
}
