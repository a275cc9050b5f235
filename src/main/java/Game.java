/*
 * Runs a target-shooting game on a full-screen canvas. init loads fonts, images and the menu,
 * restores settings and any game in progress from record 1 of the "gamestate" store, then starts a
 * thread that ticks the menu or steps play about every 50 ms and repaints. The loop's body and
 * keyPressed both hold the canvas's lock, so keys never land inside a tick or a step. Targets live
 * in a SpriteList sorted by y and are moved by one shared SpriteUpdater. saveState writes the same
 * fields in the same order that init reads them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: runs the loop, draws the menu or the play field, and hands the keys on.
 */
public final class Game extends Canvas implements Runnable
{
    /**
     * Set once in the constructor from the full-screen size; the loop, the updater's edge test and
     * the marker clamp all read them.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Static and filled by init before the menu is made.
     */
    public static BitmapFont font;
    public static BitmapFont largeFont;
    // 0: the name entry draws its letters with largeFont
    public static int fontMode = 0;
    // The time of the current frame
    public static long frameTime;
    // Set by the menu; the loop repaints every frame anyway, as the help text and the name entry move by themselves
    public static boolean needsRepaint;
    // A game is in progress
    public static boolean playEnabled;
    /**
     * Prefixed to the record store names, giving "gamestate" for the saved state; the tests delete
     * stores by the same prefix.
     */
    public static String storePrefix = "game";

    // The punctuation that has glyphs, in the font's order after the digits
    private static final String specialChars = ".:?-*#";

    // Sprite types, each also the index of its image
    public static final int TARGET = 0;
    /**
     * The marker is drawn from images[MARKER] but never added to the sprite list; its position
     * lives in markerX and markerY.
     */
    public static final int MARKER = 1;

    public static final class State
    {
        // 0 menu, 1 play
        public int mode;
        public int subMode;
    }

    public static final class Config
    {
        // The difficulty, 1-3
        public int setting = 1;
    }

    public Main app;
    public MenuScreen menu;
    public State state = new State();
    public Config config = new Config();
    /**
     * Targets, kept in sortKey (y) order by spawnAndSort; a level is over when head is null.
     */
    public SpriteList sprites = new SpriteList();
    /**
     * One updater shared by every target; each target's speed lives in its own data.value0.
     */
    public SpriteUpdater updater = new SpriteUpdater();
    /**
     * Indexed by sprite type, so TARGET's image must sit at 0 and MARKER's at 1.
     */
    public Image[] images;
    /**
     * Checked under the lock at the top of each loop pass; false makes run return.
     */
    public boolean running;

    /**
     * While true, paint shows loadingText instead of the menu or play; startLevel clears it.
     */
    public boolean loading;
    public boolean showInfoText;
    /**
     * Highest unlocked level index, 0 at first; raised by step when a level is cleared outside
     * practice, and saved with the state.
     */
    public int maxLevel;
    /**
     * The level startSelectedLevel begins at.
     */
    public int selectedLevel;

    // The game in progress
    public int level;
    public int score;
    public boolean practice;
    /**
     * Milliseconds left, 60000 at each level's start, lowered by each pass's real elapsed time.
     */
    public int timeLeft;
    /**
     * Marker centre in screen pixels, kept within 0..screenWidth-1 and 0..screenHeight-1 by
     * keyPressed.
     */
    public int markerX;
    public int markerY;

    // Play keys: up, down, left, right, up-left, up-right, down-left, down-right, fire, pause
    public int keyCode0 = KEY_NUM2;
    /**
     * All ten are saved and restored in this order by saveState and init; keyName shows a code of
     * 0 as '-'.
     */
    public int keyCode1 = KEY_NUM8;
    public int keyCode2 = KEY_NUM4;
    public int keyCode3 = KEY_NUM6;
    public int keyCode4 = KEY_NUM1;
    public int keyCode5 = KEY_NUM3;
    public int keyCode6 = KEY_NUM7;
    public int keyCode7 = KEY_NUM9;
    public int keyCode8 = KEY_NUM5;
    public int keyCode9 = KEY_NUM0;

    public String playLabel = "Play";
    public String levelLabel = "Level";
    public String practiceLabel = "Practice";
    public String scoresLabel = "Scores";
    public String optionsLabel = "Options";
    public String helpLabel = "Help";
    public String quitLabel = "Quit";
    public String keyLabel0 = "Up";
    public String keyLabel1 = "Down";
    public String keyLabel2 = "Left";
    public String keyLabel3 = "Right";
    public String keyLabel4 = "Up left";
    public String keyLabel5 = "Up right";
    public String keyLabel6 = "Down left";
    public String keyLabel7 = "Down right";
    public String keyLabel8 = "Fire";
    public String keyLabel9 = "Pause";
    public String settingLabel1 = "Easy";
    public String settingLabel2 = "Normal";
    public String settingLabel3 = "Hard";
    public String settingTitle = "Difficulty";
    public String settingNote1 = "A new game";
    public String settingNote2 = "ends the one";
    public String settingNote3 = "in progress";
    public String levelTitle = "Level";
    public String levelPrefix = "Level ";
    public String yesText = "Yes";
    public String noText = "No";
    public String selectText = "Select";
    public String backText = "Back";
    public String changeText = "Change";
    public String soundLabel = "Sound: ";
    public String keysLabel = "Keys";
    public String soundPromptText = "Sound?";
    public String loadingText = "Loading...";
    public String infoText = "Hit the^targets with^the marker^before the^clock runs^out. Clear a^level to^unlock the^next one.^";
    public String helpText = "Move the^marker with^2 4 6 8 and^1 3 7 9.^Fire with 5^at targets^near it.^Pause with 0.^Keys change^in Options.^^";

    /**
     * Only reads the screen size; fonts, images and the menu wait for init, which must run before
     * the loop or paint.
     */
    public Game( Main main )
    {
        app = main;

        // Full screen, so MidiPlayer reads the whole screen's size before init
        setFullScreenMode( true );
        // Read after switching to full screen, so the size covers the whole display.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public void init()
    {
        font = new BitmapFont();
        largeFont = new BitmapFont();
        // One width per glyph: 36, plus one for each of the six specialChars, 42 in all; each
        // starts at 6 or 12 before load.
        font.charWidths = new byte[36 + specialChars.length()];
        largeFont.charWidths = new byte[font.charWidths.length];
        for( int i = 0; i < font.charWidths.length; i++ )
        {
            font.charWidths[i] = 6;
            largeFont.charWidths[i] = 12;
        }
        font.load( "/font", 2, 4, false );
        largeFont.load( "/largefont", 1, 8, false );

        // paint indexes this array by sprite type, so the order must match TARGET and MARKER.
        images = new Image[] { Utils.loadImage( "/target" ), Utils.loadImage( "/marker" ) };

        // The menu reads app.game, so it is made here and not in the constructor
        menu = new MenuScreen( app );

        try
        {
            // Opened without creating it, so a first start throws here and lands in the catch, and
            // the fields below keep their defaults.
            RecordStore rs = RecordStore.openRecordStore( storePrefix + "state", false );
            // Record 1 holds the whole state; the read order must match saveState's write order
            // field for field.
            byte[] data = rs.getRecord( 1 );
            DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
            // If reading fails partway, the fields read so far keep their new values and the info
            // text still shows.
            app.music.soundEnabled = dis.readBoolean();
            keyCode0 = dis.readInt();
            keyCode1 = dis.readInt();
            keyCode2 = dis.readInt();
            keyCode3 = dis.readInt();
            keyCode4 = dis.readInt();
            keyCode5 = dis.readInt();
            keyCode6 = dis.readInt();
            keyCode7 = dis.readInt();
            keyCode8 = dis.readInt();
            keyCode9 = dis.readInt();
            maxLevel = dis.readInt();
            playEnabled = dis.readBoolean();
            level = dis.readInt();
            score = dis.readInt();
            config.setting = dis.readInt();
            practice = dis.readBoolean();
            // A restored mode of 1 goes straight into play on the first loop pass.
            state.mode = dis.readInt();
            state.subMode = dis.readInt();
            dis.close();
            rs.closeRecordStore();
        }
        catch( Exception e )
        {
            // No stored state: this is the first start
            showInfoText = true;
        }

        // Play shows only while a game is in progress
        menu.mainMenu.selected = playEnabled ? 0 : 1;

        // Slot 0 is the menu's track and slot 1 the play's; run picks between them by state.mode.
        app.music.loadTrack( 0, "menu" );
        app.music.loadTrack( 1, "play" );

        // Set before the thread starts, so its first check of running passes.
        running = true;
        new Thread( this ).start();
    }

    public void run()
    {
        while( true )
        {
            // Elapsed time comes from the previous pass's frameTime, so a slow pass gives step a
            // larger value and the clock follows real time.
            long lastTime = frameTime;
            frameTime = System.currentTimeMillis();

            synchronized( this )
            {
                // Quitting stops the music and the loop under this lock, so nothing starts it again
                if( !running )
                {
                    return;
                }

                // Mode 0 ticks the menu; any other mode steps play with the real ms since the last
                // pass, e.g. 53 for a pass that overslept by 3.
                if( state.mode == 0 )
                {
                    menu.tick();
                }
                else
                {
                    step( (int) ( frameTime - lastTime ) );
                }

                // Once the sound prompt is answered, MidiPlayer keeps the menu's or the play's track running
                if( menu.stateTime != 1L )
                {
                    app.music.play( state.mode == 0 ? 0 : 1, 1 );
                }
            }

            // Outside the lock: repaint only queues a paint, which runs later on the UI thread.
            repaint();

            try
            {
                // A fixed 50 ms pause, so passes run at most about 20 per second.
                Thread.sleep( 50 );
            }
            catch( InterruptedException e )
            {
            }
        }
    }

    // One frame of play
    private void step( int elapsed )
    {
        // Each target moves by its own speed before the clock and the end checks.
        for( SpriteList.Sprite sprite = sprites.head; sprite != null; sprite = sprite.next )
        {
            sprite.updater.update( sprite );
        }

        timeLeft -= elapsed;

        // An empty list means every target was hit.
        if( sprites.head == null )
        {
            // A cleared level unlocks the next one, outside practice
            if( !practice && level < 5 && maxLevel <= level )
            {
                maxLevel = level + 1;
            }

            // Level 5 is the last one, and practice plays its one level; otherwise the next level
            // starts at once with a full clock.
            if( practice || level == 5 )
            {
                endGame();
            }
            else
            {
                level++;
                startLevel();
            }
        }
        else if( timeLeft <= 0 )
        {
            // The clock ran out with targets left: the game ends, and the score as it stands goes
            // to the table.
            endGame();
        }
    }

    /**
     * Keeps level, score, practice and setting as they are, so Play resumes a paused or restored
     * game at the start of its level, with new targets and a full clock.
     */
    public void startGame()
    {
        startLevel();
    }

    public void startPractice()
    {
        level = 0;
        score = 0;
        practice = true;
        startLevel();
    }

    /**
     * Starts a scored game at the chosen level with a zero score.
     */
    public void startSelectedLevel()
    {
        level = selectedLevel;
        score = 0;
        practice = false;
        startLevel();
    }

    private void startLevel()
    {
        // Builds the level from scratch, so old targets go first.
        sprites.clear();

        // Target count is (3 + level) × difficulty: level 0 on Hard gives 9, and level 1 on Normal
        // gives 8.
        for( int i = ( 3 + level ) * config.setting; i > 0; i-- )
        {
            int y = Utils.randomInt( 20, screenHeight - 40 );
            // y is passed as the sort key, so the list stays ordered top to bottom.
            SpriteList.Sprite target = sprites.spawnAndSort( y, Utils.randomInt( 8, screenWidth - 8 ), TARGET, TARGET, 0, updater );

            // Its own speed, to either side
            target.data.value0 = Utils.randomInt( 1, 4 ) * ( Utils.randomInt( 0, 2 ) == 0 ? -1 : 1 );
        }

        // The marker starts centred, 16 px above the bottom edge.
        markerX = screenWidth / 2;
        markerY = screenHeight - 16;
        timeLeft = 60000;
        // Marks a game in progress so the menu shows Play, and switches the loop to stepping play.
        playEnabled = true;
        loading = false;
        state.mode = 1;
    }

    private void endGame()
    {
        // Leaves play for the main menu with Play hidden; a scored game then opens the score table
        // instead.
        showMainMenu( false );

        if( practice )
        {
            return;
        }

        menu.currentMenu = menu.scoreTableMenu;
        // insertScore gets table 0, the score and level + 1, and returns the new row, or -1 when
        // the score does not rank.
        menu.entryRank = menu.insertScore( 0, score, level + 1 );

        if( menu.entryRank != -1 )
        {
            // A ranking score starts name entry from MenuScreen.defaultName at its first
            // character.
            menu.entryName = new StringBuffer( MenuScreen.defaultName );
            menu.entryCharIndex = 0;
            // Scrolls so the new row shows, but never past row 5.
            menu.scrollTop = Math.min( menu.entryRank, 5 );
        }
    }

    // Back to the main menu, with Play on top while the game goes on, else Level
    private void showMainMenu( boolean inProgress )
    {
        // Also the pause path (inProgress true), which keeps the game so that Play can resume it.
        state.mode = 0;
        playEnabled = inProgress;
        menu.mainMenu.selected = inProgress ? 0 : 1;
        menu.currentMenu = menu.mainMenu;
    }

    /**
     * Menu mode hands the key on whole. Play mode matches the key against the ten bindings in
     * order, so a code bound to two rows acts as the first of them.
     */
    protected synchronized void keyPressed( int keyCode )
    {
        if( state.mode == 0 )
        {
            menu.handleKey( keyCode );
            return;
        }

        int dx = 0;
        int dy = 0;

        // Each step moves 8 px; the diagonals move 8 px on both axes.
        if( keyCode == keyCode0 )
            dy = -8;
        else if( keyCode == keyCode1 )
            dy = 8;
        else if( keyCode == keyCode2 )
            dx = -8;
        else if( keyCode == keyCode3 )
            dx = 8;
        else if( keyCode == keyCode4 )
        {
            dx = -8;
            dy = -8;
        }
        else if( keyCode == keyCode5 )
        {
            dx = 8;
            dy = -8;
        }
        else if( keyCode == keyCode6 )
        {
            dx = -8;
            dy = 8;
        }
        else if( keyCode == keyCode7 )
        {
            dx = 8;
            dy = 8;
        }
        else if( keyCode == keyCode8 )
        {
            // Fire: every target within 12 px of the marker is hit
            for( SpriteList.Sprite sprite = sprites.head; sprite != null; )
            {
                // Taken before any removal, so removing the current sprite does not stop the walk.
                SpriteList.Sprite next = sprite.next;
                int distX = sprite.x - markerX;
                int distY = sprite.sortKey - markerY;

                // Squared distance against 12² = 144 avoids a square root: a target 7 px right and
                // 9 px down gives 49 + 81 = 130 and is hit.
                if( distX * distX + distY * distY <= 144 )
                {
                    sprites.removeAndRelease( sprite );
                    // Each hit scores 500 per difficulty step, 1000 on Normal.
                    score += 500 * config.setting;
                }
                sprite = next;
            }
        }
        else if( keyCode == keyCode9 )
        {
            // Pause returns to the menu with the game kept; the clamp below still runs, with dx
            // and dy 0.
            showMainMenu( true );
        }

        // Clamps to the screen: at markerX 3, a left step gives -5, and the marker stays at 0.
        markerX = Math.max( 0, Math.min( screenWidth - 1, markerX + dx ) );
        markerY = Math.max( 0, Math.min( screenHeight - 1, markerY + dy ) );
    }

    protected void paint( Graphics g )
    {
        // Runs on the UI thread without the lock.
        needsRepaint = false;
        // The full-screen clip and fill wipe the previous frame before anything draws.
        g.setClip( 0, 0, screenWidth, screenHeight );
        g.setColor( 0x203060 );
        g.fillRect( 0, 0, screenWidth, screenHeight );

        if( loading )
        {
            font.drawString( g, loadingText, 0, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP );
        }
        else if( state.mode == 0 )
        {
            menu.paint( g );
        }
        else
        {
            // In list order, so the lower targets are drawn over the higher ones
            for( SpriteList.Sprite sprite = sprites.head; sprite != null; sprite = sprite.next )
            {
                // sortKey is the sprite's y; the draw offsets shift the image from it.
                g.drawImage( images[sprite.type], sprite.x + sprite.offsetX, sprite.sortKey + sprite.offsetY, Graphics.HCENTER | Graphics.VCENTER );
            }
            g.drawImage( images[MARKER], markerX, markerY, Graphics.HCENTER | Graphics.VCENTER );

            // Status line: the score, the level's label from the menu's level items, and whole
            // seconds left, e.g. a timeLeft of 41999 shows 41.
            font.drawString( g, score + "  " + menu.levelItems[level].label + "  " + timeLeft / 1000, 0, 2, 2, Graphics.LEFT | Graphics.TOP );
        }
    }

    /**
     * Writes the whole state as one record, in init's read order; any failure is printed and that
     * save is lost.
     */
    public void saveState()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore( storePrefix + "state", true );
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( baos );
            dos.writeBoolean( app.music.soundEnabled );
            dos.writeInt( keyCode0 );
            dos.writeInt( keyCode1 );
            dos.writeInt( keyCode2 );
            dos.writeInt( keyCode3 );
            dos.writeInt( keyCode4 );
            dos.writeInt( keyCode5 );
            dos.writeInt( keyCode6 );
            dos.writeInt( keyCode7 );
            dos.writeInt( keyCode8 );
            dos.writeInt( keyCode9 );
            dos.writeInt( maxLevel );
            dos.writeBoolean( playEnabled );
            dos.writeInt( level );
            dos.writeInt( score );
            dos.writeInt( config.setting );
            dos.writeBoolean( practice );
            dos.writeInt( state.mode );
            dos.writeInt( state.subMode );
            dos.flush();
            byte[] data = baos.toByteArray();

            // An empty store gets the record as its first, id 1 under RMS numbering, which
            // setRecord and init then use.
            if( rs.getNumRecords() == 0 )
            {
                rs.addRecord( data, 0, data.length );
            }
            else
            {
                rs.setRecord( 1, data, 0, data.length );
            }
            dos.close();
            rs.closeRecordStore();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    public void releaseResources()
    {
        // The loop sees this at its next lock-protected check and returns.
        running = false;
        images = null;
        sprites.clear();
    }

    public void playSound( int id )
    {
        app.music.play( id, 1 );
    }

    // The character of a bound key, '-' for an unbound row
    public static char keyName( int code )
    {
        // An unbound row holds 0 and shows as '-'; any other code is cast to a char, so key code
        // 56 shows as '8'.
        return code == 0 ? '-' : (char) code;
    }

    // A punctuation character's place among the font's glyphs after the digits; 254 draws it as a space
    public static int specialCharIndex( int chr )
    {
        // indexOf gives 0 to 5 for ". : ? - * #" in that order, e.g. 2 for '?'.
        int index = specialChars.indexOf( chr );
        return index == -1 ? 254 : index;
    }

    // Sets the sprite's draw offset and records its image and status in its data
    public static void setupSprite( int offsetX, int offsetY, int anim, int type, int status, SpriteList.Sprite sprite )
    {
        // The offsets are stored as shorts; anim goes to data.kind and status to data.kind2 as
        // bytes, so values outside a byte's range wrap.
        sprite.offsetX = (short) offsetX;
        sprite.offsetY = (short) offsetY;
        sprite.data.kind = (byte) anim;
        sprite.data.kind2 = (byte) status;
    }
}
