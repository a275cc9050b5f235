/*
 * Runs the game's menu screens and its saved high-score table. Menus form a tree of Menu objects
 * linked through parent, and currentMenu names the one on screen. tick drives timed effects, paint
 * draws whichever screen currentMenu names, and handleKey moves selections, switches currentMenu,
 * rebinds the ten game key codes or starts play through the game object. insertScore ranks a new
 * result; confirming a name on the score screen writes the whole table back to a record store,
 * which the constructor reads at start-up. stateTime, cursor and the name-entry fields are shared
 * by these methods and mean different things on different screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Owns every menu and the score table; all menu state is kept in public fields that paint, tick
 * and handleKey read and write.
 */
public final class MenuScreen
{
	/**
	 * Gives access to the game object, the music player and quitting, which supply labels,
	 * settings and the start of play.
	 */
	public Main app;
	public MenuScreen(Main main)
	{
		this.app = main;
		// Field initializers have already run, so these arrays are 1 x 10 x 3 chars and 1 x 10
		// ints; the same three sizes fix the layout of the saved record.
		this.nameTable = new char[this.modeCount][this.rankCount][this.nameLength];
		this.scores = new int[this.modeCount][this.rankCount];
		this.scoreDetails = new int[this.modeCount][this.rankCount];

		this.mainMenu = new Menu();
		// The third argument is the action code that handleKey switches on when the item is
		// chosen: 1 starts play, 2 opens the levels, 9 starts practice, 4 shows scores, 5 options,
		// 6 help and 7 the quit prompt.
		this.playItem = new MenuItem(this, this.app.game.playLabel, 1);
		this.levelItem = new MenuItem(this, this.app.game.levelLabel, 2);
		this.practiceItem = new MenuItem(this, this.app.game.practiceLabel, 9);
		this.scoresItem = new MenuItem(this, this.app.game.scoresLabel, 4);
		this.optionsItem = new MenuItem(this, this.app.game.optionsLabel, 5);
		this.helpItem = new MenuItem(this, this.app.game.helpLabel, 6);
		this.quitItem = new MenuItem(this, this.app.game.quitLabel, 7);
		this.mainMenu.add(this.playItem);
		this.mainMenu.add(this.levelItem);
		this.mainMenu.add(this.practiceItem);
		this.mainMenu.add(this.scoresItem);
		this.mainMenu.add(this.optionsItem);
		this.mainMenu.add(this.helpItem);
		this.mainMenu.add(this.quitItem);

		this.optionsMenu = new Menu();
		// parent is the menu that the back key returns to; mainMenu has none, so back there opens
		// exitMenu instead.
		this.optionsMenu.parent = this.mainMenu;

		this.keyMenu = new Menu();
		this.keyMenu.parent = this.optionsMenu;
		// paint and handleKey reach these ten rows through keyCursor rather than through the
		// menu's item list and selected index.
		this.keyItems = new MenuItem[10];
		this.keyItems[0] = new MenuItem(this, this.app.game.keyLabel0, 0);
		this.keyItems[1] = new MenuItem(this, this.app.game.keyLabel1, 0);
		this.keyItems[2] = new MenuItem(this, this.app.game.keyLabel2, 0);
		this.keyItems[3] = new MenuItem(this, this.app.game.keyLabel3, 0);
		this.keyItems[4] = new MenuItem(this, this.app.game.keyLabel4, 0);
		this.keyItems[5] = new MenuItem(this, this.app.game.keyLabel5, 0);
		this.keyItems[6] = new MenuItem(this, this.app.game.keyLabel6, 0);
		this.keyItems[7] = new MenuItem(this, this.app.game.keyLabel7, 0);
		this.keyItems[8] = new MenuItem(this, this.app.game.keyLabel8, 0);
		this.keyItems[9] = new MenuItem(this, this.app.game.keyLabel9, 0);
		this.keyMenu.add(this.keyItems[0]);
		this.keyMenu.add(this.keyItems[1]);

		this.levelMenu = new Menu();
		this.levelItems = new MenuItem[6];
		// Code 8 makes handleKey store the chosen row index as the selected level; paint shows
		// only the first maxLevel + 1 of these rows.
		this.levelItems[0] = new MenuItem(this, "I", 8);
		this.levelItems[1] = new MenuItem(this, "II", 8);
		this.levelItems[2] = new MenuItem(this, "III", 8);
		this.levelItems[3] = new MenuItem(this, "IV", 8);
		this.levelItems[4] = new MenuItem(this, "V", 8);
		this.levelItems[5] = new MenuItem(this, "VI", 8);
		this.levelMenu.parent = this.mainMenu;
		this.levelMenu.add(this.levelItems[0]);
		this.levelMenu.add(this.levelItems[1]);
		this.levelMenu.add(this.levelItems[2]);
		this.levelMenu.add(this.levelItems[3]);
		this.levelMenu.add(this.levelItems[4]);
		this.levelMenu.add(this.levelItems[5]);

		this.selectMenu = new Menu();
		this.settingItems = new MenuItem[3];
		this.settingItems[0] = new MenuItem(this, this.app.game.settingLabel1, 10);
		this.settingItems[1] = new MenuItem(this, this.app.game.settingLabel2, 10);
		this.settingItems[2] = new MenuItem(this, this.app.game.settingLabel3, 10);

		// Back from the setting menu returns to the level list, not to the main menu.
		this.selectMenu.parent = this.levelMenu;
		this.selectMenu.add(this.settingItems[0]);
		this.selectMenu.add(this.settingItems[1]);
		this.selectMenu.add(this.settingItems[2]);

		this.scoreMenu = new Menu();
		this.scoreMenu.parent = this.mainMenu;

		this.helpMenu = new Menu();
		this.helpMenu.parent = this.mainMenu;

		this.scoreTableMenu = new Menu();
		this.scoreTableMenu.parent = this.mainMenu;
		this.currentMenu = this.mainMenu;
		this.exitMenu = new Menu();
		this.exitMenu.parent = this.mainMenu;
		this.exitItems = new MenuItem[2];
		// handleKey resolves the exit choice by exitMenu's selected index, not by these codes.
		this.exitItems[0] = new MenuItem(this, this.app.game.yesText, 71);
		this.exitItems[1] = new MenuItem(this, this.app.game.noText, 72);
		this.exitMenu.add(this.exitItems[0]);
		this.exitMenu.add(this.exitItems[1]);
		// On any load failure the default table is filled in, so the table always holds values
		// before the first paint.
		loadScores();
		// 1 is a sentinel meaning the sound question is still open: the main menu draws only the
		// yes/no prompt and handleKey answers it, after which stateTime becomes 0.
		this.stateTime = 1L;
	}

	/**
	 * Advances the timed parts of the menus: the letter cursor and blink clock during name entry,
	 * and the scroll counter on the help screen.
	 */
	public final synchronized void tick()
	{
		if ((this.currentMenu == this.scoreTableMenu) && (this.entryRank != -1))
		{
			// after a pause in typing, move on to the next letter of the name
			if ((this.lastKeyTime > 0L) && (Game.frameTime - this.lastKeyTime > 1000L))
			{
				this.entryCharIndex += 1;
				// Wraps to the first letter, so with nameLength 3 the cursor goes 0, 1, 2, 0.
				if (this.entryCharIndex >= this.nameLength)
				{
					this.entryCharIndex = 0;
				}
				// Clearing lastKeyTime stops further advances until another letter key sets it
				// again.
				this.lastKeyTime = 0L;
				Game.needsRepaint = true;
			}
			// Restarts the blink cycle each second; paint hides the edited letter once more than
			// 500 ms of a cycle have passed.
			if (System.currentTimeMillis() - this.stateTime > 1000L)
			{
				this.stateTime = System.currentTimeMillis();
			}
		}
		else if (this.currentMenu == this.helpMenu)
		{
			// Scroll counter for the help text; paint turns it into a pixel offset of cursor / 3.
			this.cursor += 1;
		}
	}

	/**
	 * Draws the screen named by currentMenu; each branch places its own title and rows and the two
	 * soft-key labels on the bottom strip.
	 */
	public final void paint(Graphics g)
	{
		int size = this.currentMenu.items.size();

		// Blanks the 12-pixel strip at the bottom of the screen where the soft-key labels go.
		g.setColor(0);
		g.fillRect(0, Game.screenHeight - 11, Game.screenWidth, 12);
		if (this.currentMenu == this.mainMenu)
		{
			int y = this.baseY;
			// Until the sound question is answered, only the prompt and the yes/no labels are
			// drawn.
			if (this.stateTime == 1L)
			{
				y += 20;
				Game.font.drawString(g, this.app.game.soundPromptText, 0, this.baseX + 45, y, Graphics.HCENTER | Graphics.TOP);
				int softKeyY = Game.screenHeight - 11;
				Game.font.drawString(g, this.app.game.yesText, 0, 2, softKeyY, Graphics.LEFT | Graphics.TOP);
				Game.font.drawString(g, this.app.game.noText, 0, Game.screenWidth - 2, softKeyY, Graphics.RIGHT | Graphics.TOP);
				return;
			}
			if (this.app.game.showInfoText)
			{
				y -= 15;
				int lineStep = Game.font.lineHeight + 1;
				int start = 0;
				// lines of the text are separated by '^'
				for (int line = 0; line < 9; line++)
				{
					int end;
					// Only pieces longer than one character are drawn; a shorter piece still takes
					// its row, leaving a blank line.
					if ((end = this.app.game.infoText.indexOf("^", start)) - start > 1)
					{
						String str = this.app.game.infoText.substring(start, end);
						Game.font.drawString(g, str, 0, this.baseX + 46, y, Graphics.HCENTER | Graphics.TOP);
					}
					start = end + 1;
					y += lineStep;
				}
				int softKeyY = Game.screenHeight - 11;
				Game.font.drawString(g, this.app.game.selectText, 0, 2, softKeyY, Graphics.LEFT | Graphics.TOP);
				Game.font.drawString(g, this.app.game.selectText, 0, Game.screenWidth - 2, softKeyY, Graphics.RIGHT | Graphics.TOP);
				return;
			}
			int first = 0;
			// With play disabled, item 0 is skipped and gets no row, so the remaining items move
			// up one line.
			if (!Game.playEnabled)
				first = 1;
			int x = this.baseX + 45;
			for (int i = first; i < size; i++)
			{
				MenuItem item = (MenuItem)this.currentMenu.items.elementAt(i);
				// The third drawString argument is 1 for the selected row and 0 for the others.
				int line = i == this.currentMenu.selected ? 1 : 0;
				Game.font.drawString(g, item.label, line, x, y, Graphics.HCENTER | Graphics.TOP);
				y += Game.font.lineHeight + 1;
			}
			int softKeyY = Game.screenHeight - 11;
			Game.font.drawString(g, this.app.game.selectText, 0, 2, softKeyY, Graphics.LEFT | Graphics.TOP);
			Game.font.drawString(g, this.app.game.quitLabel, 0, Game.screenWidth - 2, softKeyY, Graphics.RIGHT | Graphics.TOP);
		}
		else if (this.currentMenu == this.levelMenu)
		{
			int y = this.baseY;
			Game.font.drawString(g, this.app.game.levelTitle, 0, this.baseX + 45, y - 10, Graphics.HCENTER | Graphics.TOP);
			int x = this.baseX + 25;
			y += 16;
			// Levels above maxLevel are not drawn; handleKey keeps the selection within the same
			// range.
			for (int i = 0; i < this.app.game.maxLevel + 1; i++)
			{
				int line = i == this.currentMenu.selected ? 1 : 0;
				String label = this.app.game.levelPrefix + this.levelItems[i].label;
				Game.font.drawString(g, label, line, x, y, Graphics.LEFT | Graphics.TOP);
				y += Game.font.lineHeight + 1;
			}
			int softKeyY = Game.screenHeight - 11;
			Game.font.drawString(g, this.app.game.selectText, 0, 2, softKeyY, Graphics.LEFT | Graphics.TOP);
			Game.font.drawString(g, this.app.game.backText, 0, Game.screenWidth - 2, softKeyY, Graphics.RIGHT | Graphics.TOP);
		}
		else if (this.currentMenu == this.selectMenu)
		{
			int y = this.baseY;
			int x = this.baseX + 45;
			Game.font.drawString(g, this.app.game.settingTitle, 0, x, y - 10, Graphics.HCENTER | Graphics.TOP);
			// With play disabled the three rows sit lower on the screen and the three notes below
			// them are left out.
			if (Game.playEnabled)
			{
				y += 8;
			}
			else
			{
				y += 30;
			}
			for (int i = 0; i < this.settingItems.length; i++)
			{
				int line = i == this.currentMenu.selected ? 1 : 0;
				Game.font.drawString(g, this.settingItems[i].label, line, x, y, Graphics.HCENTER | Graphics.TOP);
				y += Game.font.lineHeight + 1;
			}
			if (Game.playEnabled)
			{
				y += 7;
				Game.font.drawString(g, this.app.game.settingNote1, 1, x + 2, y + 3, Graphics.HCENTER | Graphics.TOP);
				Game.font.drawString(g, this.app.game.settingNote2, 1, x + 2, y + 13, Graphics.HCENTER | Graphics.TOP);
				Game.font.drawString(g, this.app.game.settingNote3, 1, x + 2, y + 23, Graphics.HCENTER | Graphics.TOP);
			}
			int softKeyY = Game.screenHeight - 11;
			Game.font.drawString(g, this.app.game.selectText, 0, 2, softKeyY, Graphics.LEFT | Graphics.TOP);
			Game.font.drawString(g, this.app.game.backText, 0, Game.screenWidth - 2, softKeyY, Graphics.RIGHT | Graphics.TOP);
		}
		else if (this.currentMenu == this.optionsMenu)
		{
			int softKeyY = Game.screenHeight - 11;
			Game.font.drawString(g, this.app.game.changeText, 0, 2, softKeyY, Graphics.LEFT | Graphics.TOP);
			Game.font.drawString(g, this.app.game.backText, 0, Game.screenWidth - 2, softKeyY, Graphics.RIGHT | Graphics.TOP);
			int y = this.baseY;
			int x = this.baseX + 45;
			String soundText = this.app.game.soundLabel + (this.app.music.soundEnabled ? this.app.game.yesText : this.app.game.noText);
			Game.font.drawString(g, this.app.game.optionsLabel, 0, x, y - 10, Graphics.HCENTER | Graphics.TOP);
			y += 30;
			// cursor 0 highlights the sound line and 1 the keys line; handleKey keeps cursor in
			// that range on this screen.
			if (this.cursor != 0)
			{
				Game.font.drawString(g, soundText, 0, x, y, Graphics.HCENTER | Graphics.TOP);
				Game.font.drawString(g, this.app.game.keysLabel, 1, x, y + 15, Graphics.HCENTER | Graphics.TOP);
			}
			else
			{
				Game.font.drawString(g, soundText, 1, x, y, Graphics.HCENTER | Graphics.TOP);
				Game.font.drawString(g, this.app.game.keysLabel, 0, x, y + 15, Graphics.HCENTER | Graphics.TOP);
			}
		}
		else if (this.currentMenu == this.keyMenu)
		{
			int y = this.baseY;
			Game.font.drawString(g, this.app.game.keysLabel, 0, this.baseX + 45, y - 7, Graphics.HCENTER | Graphics.TOP);
			y += 13;
			// show a window of five rows around the cursor
			int first = 0;
			// Example with ten rows: keyCursor 0 or 1 shows rows 0 to 4, 4 shows rows 2 to 6 with
			// the cursor in the middle, and 7 to 9 show rows 5 to 9.
			if (this.keyCursor >= 7)
			{
				first = this.keyItems.length - 5;
			}
			else if (this.keyCursor >= 2)
			{
				first = this.keyCursor - 2;
			}
			int code = 0;
			for (int row = first; row < first + 5; row++)
			{
				int line = 0;
				if (row == this.keyCursor)
				{
					line = 1;
				}
				Game.font.drawString(g, this.keyItems[row].label, line, this.columnX[0] - 12, y, Graphics.LEFT | Graphics.TOP);
				// Each binding is its own field, so the row number picks the field by hand;
				// handleKey writes the fields with the same row-to-field mapping.
				switch (row)
				{
				case 0:
					code = this.app.game.keyCode0;
					break;
				case 1:
					code = this.app.game.keyCode1;
					break;
				case 2:
					code = this.app.game.keyCode2;
					break;
				case 3:
					code = this.app.game.keyCode3;
					break;
				case 4:
					code = this.app.game.keyCode4;
					break;
				case 5:
					code = this.app.game.keyCode5;
					break;
				case 6:
					code = this.app.game.keyCode6;
					break;
				case 7:
					code = this.app.game.keyCode7;
					break;
				case 8:
					code = this.app.game.keyCode8;
					break;
				case 9:
					code = this.app.game.keyCode9;
				}

				line = 0;
				// The key name on the cursor row is highlighted only while that row waits for a
				// new key.
				if ((row == this.keyCursor) && (this.pendingSlot != -1))
				{
					line = 1;
				}
				Game.font.drawString(g, "" + Game.keyName(code), line, this.columnX[1] + 9, y, Graphics.RIGHT | Graphics.TOP);
				y += Game.font.lineHeight + 4;
			}
			int softKeyY = Game.screenHeight - 11;
			Game.font.drawString(g, this.app.game.changeText, 0, 2, softKeyY, Graphics.LEFT | Graphics.TOP);
			Game.font.drawString(g, this.app.game.backText, 0, Game.screenWidth - 2, softKeyY, Graphics.RIGHT | Graphics.TOP);
		}
		else if (this.currentMenu == this.scoreTableMenu)
		{
			int y = this.baseY;
			Game.font.drawString(g, this.app.game.scoresLabel, 0, this.baseX + 45, y - 7, Graphics.HCENTER | Graphics.TOP);
			if (this.entryRank != -1)
			{
				// Name-entry view: the letters are drawn 20 px apart, then the row being entered
				// is previewed with its rank and score; entryName must hold nameLength characters
				// here.
				int x = this.baseX + 20;
				int nameY = this.baseY + 30;
				int elapsed = (int)(System.currentTimeMillis() - this.stateTime);
				// the letter being edited blinks
				for (int i = 0; i < this.nameLength; i++)
				{
					// A letter is skipped only when it is the one being edited and the blink clock
					// kept by tick is past 500 ms.
					if ((i != this.entryCharIndex) || (elapsed <= 500))
						if (Game.fontMode == 0)
							Game.largeFont.drawString(g, "" + this.entryName.charAt(i), 0, x, nameY, Graphics.LEFT | Graphics.TOP);
						else
							Game.font.drawString(g, "" + this.entryName.charAt(i), 0, x, nameY, Graphics.LEFT | Graphics.TOP);
					x += 20;
				}
				int rowY = this.baseY + 75;
				Game.font.drawString(g, this.entryRank + 1 + ".", 0, this.columnX[0], rowY, Graphics.RIGHT | Graphics.TOP);
				Game.font.drawString(g, this.entryName.toString(), 0, this.columnX[0] + 1, rowY, Graphics.LEFT | Graphics.TOP);
				// Only mode 0 of the score table is ever shown.
				Game.font.drawString(g, "" + this.scores[0][this.entryRank], 0, this.columnX[1], rowY, Graphics.RIGHT | Graphics.TOP);
				int softKeyY = Game.screenHeight - 11;
				Game.font.drawString(g, this.app.game.selectText, 0, 2, softKeyY, Graphics.LEFT | Graphics.TOP);
				Game.font.drawString(g, this.app.game.selectText, 0, Game.screenWidth - 2, softKeyY, Graphics.RIGHT | Graphics.TOP);
			}
			else
			{
				y += 13;
				// Shows five ranks starting at scrollTop; handleKey keeps scrollTop between 0 and
				// 5, so the last possible row is rank 9.
				for (int rank = this.scrollTop; rank < this.scrollTop + 5; rank++)
				{
					if (this.entryRank != rank)
					{
						Game.font.drawString(g, rank + 1 + ".", 0, this.columnX[0], y, Graphics.RIGHT | Graphics.TOP);
						String name = getName(0, rank);
						Game.font.drawString(g, name, 0, this.columnX[0] + 1, y, Graphics.LEFT | Graphics.TOP);
					}
					Game.font.drawString(g, "" + this.scores[0][rank], 0, this.columnX[1], y, Graphics.RIGHT | Graphics.TOP);
					y += Game.font.lineHeight + 4;
				}
				int softKeyY = Game.screenHeight - 11;
				Game.font.drawString(g, this.app.game.backText, 0, 2, softKeyY, Graphics.LEFT | Graphics.TOP);
				Game.font.drawString(g, this.app.game.backText, 0, Game.screenWidth - 2, softKeyY, Graphics.RIGHT | Graphics.TOP);
			}
		}
		else if (this.currentMenu == this.helpMenu)
		{
			int softKeyY = Game.screenHeight - 11;
			Game.font.drawString(g, this.app.game.backText, 0, 2, softKeyY, Graphics.LEFT | Graphics.TOP);
			Game.font.drawString(g, this.app.game.backText, 0, Game.screenWidth - 2, softKeyY, Graphics.RIGHT | Graphics.TOP);
			int lineStep = Game.font.lineHeight + 1;
			// The clip keeps scrolled lines inside a window six lines tall below baseY.
			g.setClip(0, this.baseY, Game.screenWidth, 6 * lineStep);

			// the text scrolls by one pixel every three ticks; skip the lines already scrolled past
			int start = 0;
			// Example with lineStep 10 and cursor 75: 25 pixels have scrolled, so 2 lines are
			// skipped and drawing starts 5 pixels above baseY.
			for (int skip = this.cursor / 3 / lineStep; skip > 0; skip--)
			{
				start = this.app.game.helpText.indexOf("^", start) + 1;
			}
			int y = this.baseY - this.cursor / 3 % lineStep;
			// Seven rows are drawn for a six-row window so the bottom stays filled while the top
			// row is partly scrolled off.
			for (int n = 0; n < 7; n++)
			{
				int end;
				if ((end = this.app.game.helpText.indexOf("^", start)) - start > 1)
				{
					String text = this.app.game.helpText.substring(start, end);
					Game.font.drawString(g, text, 0, this.baseX + 46, y, Graphics.HCENTER | Graphics.TOP);
				}
				start = end + 1;
				y += lineStep;
			}
		}
		else if (this.currentMenu == this.exitMenu)
		{
			int y = this.baseY;
			Game.font.drawString(g, this.app.game.quitLabel, 0, this.baseX + 45, y - 7, Graphics.HCENTER | Graphics.TOP);
			y += 33;
			int x = this.baseX + 46;
			for (int i = 0; i < 2; i++)
			{
				MenuItem item = (MenuItem)this.currentMenu.items.elementAt(i);
				int line = i == this.currentMenu.selected ? 1 : 0;
				Game.font.drawString(g, item.label, line, x, y, Graphics.HCENTER | Graphics.TOP);
				y += Game.font.lineHeight + 1;
			}
			int softKeyY = Game.screenHeight - 11;
			Game.font.drawString(g, this.app.game.selectText, 0, 2, softKeyY, Graphics.LEFT | Graphics.TOP);
			Game.font.drawString(g, this.app.game.backText, 0, Game.screenWidth - 2, softKeyY, Graphics.RIGHT | Graphics.TOP);
		}
	}

	/**
	 * Branches are tried in priority order: name entry, the sound question, dismissing the info
	 * text, the back key, waiting for a key to bind, up and down navigation, and finally
	 * activation of the current row.
	 */
	public final void handleKey(int key)
	{
		int letterGroup;
		if ((this.currentMenu == this.scoreTableMenu) && (this.entryRank != -1))
		{
			letterGroup = -1;
			// keys 2 to 9 cycle through the letters printed on them
			switch (key)
			{
			// Cases fall through, so letterGroup counts one step per case from the entry point
			// down: key 2 gives 0 (ABC), key 7 gives 5 (PQRS) and key 9 gives 7 (WXYZ).
			case Canvas.KEY_NUM9:
				letterGroup++;
			case Canvas.KEY_NUM8:
				letterGroup++;
			case Canvas.KEY_NUM7:
				letterGroup++;
			case Canvas.KEY_NUM6:
				letterGroup++;
			case Canvas.KEY_NUM5:
				letterGroup++;
			case Canvas.KEY_NUM4:
				letterGroup++;
			case Canvas.KEY_NUM3:
				letterGroup++;
			case Canvas.KEY_NUM2:
				letterGroup++;
				// A different key restarts its letter list, while the same key steps on, so three
				// quick presses of 2 leave C at the current position.
				if (letterGroup != this.lastKey)
				{
					this.keyRepeatIndex = 0;
					this.lastKey = letterGroup;
				}
				char c = this.keyLetters[letterGroup].charAt(this.keyRepeatIndex);
				this.entryName.setCharAt(this.entryCharIndex, c);
				this.keyRepeatIndex += 1;
				if (this.keyRepeatIndex >= this.keyLetters[letterGroup].length())
				{
					this.keyRepeatIndex = 0;
				}
				// Starts the pause timer that tick uses to move on to the next letter.
				this.lastKeyTime = System.currentTimeMillis();
				break;
			default:
				// Code 3 moves the letter cursor one place back and code 4 one place forward, kept
				// within 0 to nameLength - 1, and both cancel any pending pause advance.
				if (Math.abs(key) == 3)
				{
					this.lastKeyTime = 0L;
					this.keyRepeatIndex = 0;
					if (this.entryCharIndex > 0)
					{
						this.entryCharIndex -= 1;
					}
				}
				else if (Math.abs(key) == 4)
				{
					this.lastKeyTime = 0L;
					this.keyRepeatIndex = 0;
					if (this.entryCharIndex < this.nameLength - 1)
					{
						this.entryCharIndex += 1;
					}
				}
				else if ((Math.abs(key) == 5) || (Math.abs(key) == 7))
				{
					// Codes 5 and 7 confirm the name: it is copied into the table at entryRank,
					// entry ends, the main menu cursor goes to row 1 and the whole table is saved.
					this.keyRepeatIndex = 0;
					setName(0, this.entryRank, this.entryName.toString());
					this.entryRank = -1;
					this.entryCharIndex = 0;
					this.mainMenu.selected = 1;
					saveScores();
				}
			}

			Game.needsRepaint = true;
		}
		else if (this.stateTime == 1L)
		{
			// Code 6 turns sound on and plays a sound, code 7 turns it off; any other key leaves
			// the question open.
			if (Math.abs(key) == 6)
			{
				this.app.music.soundEnabled = true;
				this.stateTime = 0L;
				this.app.game.playSound(3);
			}
			else if (Math.abs(key) == 7)
			{
				this.app.music.soundEnabled = false;
				this.stateTime = 0L;
			}
		}
		else if (this.app.game.showInfoText)
		{
			// Any key dismisses the info text and puts the main menu cursor on row 2.
			this.app.game.showInfoText = false;
			this.mainMenu.selected = 2;
		}
		else if ((Math.abs(key) == 7) && (this.pendingSlot == -1))
		{
			// Back is refused while a key slot waits, so a pending binding must be completed
			// before leaving the key menu.
			if (this.currentMenu.parent != null)
			{
				this.currentMenu = this.currentMenu.parent;
				Game.needsRepaint = true;
			}
			else
			{
				this.currentMenu = this.exitMenu;
				Game.needsRepaint = true;
			}
		}
		else if (this.pendingSlot != -1)
		{
			// Only keypad digits, star and pound can be bound; any other key, back included, is
			// ignored and the slot keeps waiting.
			if (((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9)) || (key == Canvas.KEY_STAR) || (key == Canvas.KEY_POUND))
			{
				// a key can be bound to only one slot
				if (this.app.game.keyCode0 == key)
					this.app.game.keyCode0 = 0;
				else if (this.app.game.keyCode1 == key)
					this.app.game.keyCode1 = 0;
				else if (this.app.game.keyCode2 == key)
					this.app.game.keyCode2 = 0;
				else if (this.app.game.keyCode3 == key)
					this.app.game.keyCode3 = 0;
				else if (this.app.game.keyCode4 == key)
					this.app.game.keyCode4 = 0;
				else if (this.app.game.keyCode5 == key)
					this.app.game.keyCode5 = 0;
				else if (this.app.game.keyCode6 == key)
					this.app.game.keyCode6 = 0;
				else if (this.app.game.keyCode7 == key)
					this.app.game.keyCode7 = 0;
				else if (this.app.game.keyCode8 == key)
					this.app.game.keyCode8 = 0;
				else if (this.app.game.keyCode9 == key)
					this.app.game.keyCode9 = 0;
				// Example: binding keypad 5 to slot 3 while slot 0 holds it sets slot 0 to 0 and
				// slot 3 to keypad 5.
				switch (this.pendingSlot)
				{
				case 0:
					this.app.game.keyCode0 = key;
					break;
				case 1:
					this.app.game.keyCode1 = key;
					break;
				case 2:
					this.app.game.keyCode2 = key;
					break;
				case 3:
					this.app.game.keyCode3 = key;
					break;
				case 4:
					this.app.game.keyCode4 = key;
					break;
				case 5:
					this.app.game.keyCode5 = key;
					break;
				case 6:
					this.app.game.keyCode6 = key;
					break;
				case 7:
					this.app.game.keyCode7 = key;
					break;
				case 8:
					this.app.game.keyCode8 = key;
					break;
				case 9:
					this.app.game.keyCode9 = key;
				}

				this.pendingSlot = -1;
			}
		}
		else if ((key != Canvas.KEY_NUM5) && (Math.abs(key) != 6) && (Math.abs(key) != 5))
		{
			if ((key == Canvas.KEY_NUM8) || (Math.abs(key) == 2))
			{
				if (this.currentMenu == this.scoreTableMenu)
				{
					this.scrollTop += 1;
					// Five rows of ten ranks are visible, so the top row stops at rank 5.
					if (this.scrollTop > 5)
						this.scrollTop = 5;
				}
				else if (this.currentMenu == this.keyMenu)
				{
					this.keyCursor += 1;
					if (this.keyCursor >= 10)
						this.keyCursor = 0;
				}
				else if (this.currentMenu == this.optionsMenu)
				{
					this.cursor += 1;
					if (this.cursor > 1)
						this.cursor = 0;
				}
				else
				{
					this.currentMenu.move(1);
					// move wraps over all six level rows, so a step past maxLevel is sent back to
					// level 0; with maxLevel 2, down from 2 goes to 3 and then to 0.
					if ((this.currentMenu == this.levelMenu) && (this.levelMenu.selected > this.app.game.maxLevel))
					{
						this.levelMenu.selected = 0;
					}
				}
				// If play is hidden and the step landed on it, the cursor steps once more in the
				// same direction; the upward branch repeats this check.
				if ((this.currentMenu == this.mainMenu) && (this.mainMenu.selected == 0) && (!Game.playEnabled))
				{
					this.mainMenu.move(1);
				}
			}
			else if ((key == Canvas.KEY_NUM2) || (Math.abs(key) == 1))
			{
				if (this.currentMenu == this.scoreTableMenu)
				{
					this.scrollTop -= 1;
					if (this.scrollTop < 0)
						this.scrollTop = 0;
				}
				else if (this.currentMenu == this.keyMenu)
				{
					this.keyCursor -= 1;
					if (this.keyCursor < 0)
						this.keyCursor = 9;
				}
				else if (this.currentMenu == this.optionsMenu)
				{
					this.cursor -= 1;
					if (this.cursor < 0)
						this.cursor = 1;
				}
				else
				{
					this.currentMenu.move(-1);
					// Up from row 0 wraps to row 5; if that is past maxLevel it is pulled back to
					// maxLevel, so with maxLevel 2 it lands on 2.
					if ((this.currentMenu == this.levelMenu) && (this.levelMenu.selected > this.app.game.maxLevel))
					{
						this.levelMenu.selected = this.app.game.maxLevel;
					}
				}
				if ((this.currentMenu == this.mainMenu) && (this.mainMenu.selected == 0) && (!Game.playEnabled))
				{
					this.mainMenu.move(-1);
				}
			}
		}
		else if (this.currentMenu == this.keyMenu)
		{
			if (this.pendingSlot == -1)
			{
				// Starts waiting for a key to bind to the row under keyCursor.
				this.pendingSlot = this.keyCursor;
			}
		}
		else if (this.currentMenu == this.optionsMenu)
		{
			if (this.cursor == 0)
			{
				// Turning sound on also starts music track 0; turning it off stops the player.
				this.app.music.soundEnabled = (!this.app.music.soundEnabled);
				if (this.app.music.soundEnabled)
					this.app.music.play(0, 1);
				else
					this.app.music.stop();
			}
			else
			{
				this.currentMenu = this.keyMenu;
			}
		}
		else if (this.currentMenu == this.exitMenu)
		{
			// Row 0 quits through the app; any other row returns to the main menu.
			if (this.exitMenu.selected == 0) {
				try {
					this.app.quitApp();
				} catch (MIDletStateChangeException e) {
					e.printStackTrace();
				}
			} else {
				this.currentMenu = this.currentMenu.parent;
			}
		}
		else if ((this.currentMenu == this.scoreTableMenu) || (this.currentMenu == this.helpMenu))
		{
			this.currentMenu = this.currentMenu.parent;
			Game.needsRepaint = true;
		}
		else if (this.currentMenu.items.size() != 0)
		{
			// Activation is chosen by the item's action code given in the constructor.
			MenuItem item = (MenuItem)this.currentMenu.items.elementAt(this.currentMenu.selected);
			switch (item.value)
			{
			case 1:
				// serviceRepaints forces the loading screen to be drawn before startGame runs, so
				// it stays visible while play is set up.
				this.app.game.loading = true;
				Game.needsRepaint = true;
				this.app.game.repaint();
				this.app.game.serviceRepaints();
				this.app.game.startGame();
				break;
			case 2:
				this.currentMenu = this.levelMenu;
				break;
			case 9:
				this.app.game.loading = true;
				Game.needsRepaint = true;
				this.app.game.repaint();
				this.app.game.serviceRepaints();
				this.app.game.startPractice();
				break;
			case 4:
				this.currentMenu = this.scoreTableMenu;
				break;
			case 5:
				this.keyCursor = 0;
				this.currentMenu = this.optionsMenu;
				break;
			case 6:
				this.cursor = 0;
				this.currentMenu = this.helpMenu;
				break;
			case 7:
				this.currentMenu = this.exitMenu;
				break;
			case 51:
				this.keyCursor = 0;
				this.currentMenu = this.keyMenu;
				break;
			case 8:
				// The level menu's row index becomes the level number.
				this.app.game.selectedLevel = this.currentMenu.selected;
				this.currentMenu = this.selectMenu;
				break;
			case 10:
				this.app.game.loading = true;
				Game.needsRepaint = true;
				this.app.game.repaint();
				this.app.game.serviceRepaints();
				// setting becomes 1, 2 or 3 for the three setting rows.
				this.app.game.config.setting = (1 + this.currentMenu.selected);
				this.app.game.startSelectedLevel();
			}
		}
	}

	/**
	 * Reads record 1 of the score store in mode-then-rank order, each entry being nameLength chars
	 * of 2 bytes followed by the score and detail ints: 14 bytes per entry, 140 for 1 x 10. Any
	 * exception, including a missing store or a short record, falls back to the defaults.
	 */
	private void loadScores()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(Game.storePrefix + "score", false);
			byte[] data = rs.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
			for (int i = 0; i < this.modeCount; i++)
			{
				for (int j = 0; j < this.rankCount; j++)
				{
					for (int s = 0; s < this.nameLength; s++)
						this.nameTable[i][j][s] = dis.readChar();
					this.scores[i][j] = dis.readInt();
					this.scoreDetails[i][j] = dis.readInt();
				}
			}
			dis.close();
			rs.closeRecordStore();
		}
		catch (Exception loadError)
		{
			loadError.printStackTrace();
			// no saved table yet: fill in the default scores
			for (int i = 0; i < this.modeCount; i++)
			{
				for (int j = 0; j < this.rankCount; j++)
				{
					setName(i, j, "IHG");
					// Defaults fall from 25000 by 5000 for ranks 0 to 3, then from 9000 by 1000,
					// ending at 4000 for rank 9.
					if (j >= 4)
						this.scores[i][j] = (9000 - 1000 * (j - 4));
					else
						this.scores[i][j] = (25000 - 5000 * j);
					this.scoreDetails[i][j] = 0;
				}
			}
		}
	}

	/**
	 * Writes the table in the layout loadScores reads. The store is created if needed, closed,
	 * deleted and created again, so it starts empty and its single record gets ID 1, the ID
	 * loadScores asks for. Errors are only printed; the table in memory stays as it was.
	 */
	private void saveScores()
	{
		try {
			RecordStore rs = RecordStore.openRecordStore(Game.storePrefix + "score", true);
			rs.closeRecordStore();
			String name = Game.storePrefix + "score";
			RecordStore.deleteRecordStore(name);
			rs = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			for (int i = 0; i < this.modeCount; i++)
			{
				for (int j = 0; j < this.rankCount; j++)
				{
					for (int s = 0; s < this.nameLength; s++)
						dos.writeChar(this.nameTable[i][j][s]);
					dos.writeInt(this.scores[i][j]);
					dos.writeInt(this.scoreDetails[i][j]);
				}
			}
			dos.flush();
			byte[] data = baos.toByteArray();
			rs.addRecord(data, 0, data.length);
			baos.close();
			dos.close();
			rs.closeRecordStore();
		}
		catch (Exception saveError){
			saveError.printStackTrace();
		}
	}

	/**
	 * Finds the first rank whose score is strictly lower, shifts that rank and those below it down
	 * one, dropping the last, and writes the new score with the name AAA. Equal scores go below
	 * existing ones. Returns the rank, or -1 when no rank is beaten. Example: 22000 in the default
	 * table goes to rank 1, old ranks 1 to 8 move to 2 to 9 and old rank 9 is lost.
	 */
	public final int insertScore(int mode, int score, int detail)
	{
		for (int rank = 0; rank < this.rankCount; rank++)
		{
			if (score <= this.scores[mode][rank])
				continue;
			if (rank < this.rankCount - 1)
				for (int slot = this.rankCount - 1; slot > rank; slot--)
				{
					setName(mode, slot, getName(mode, slot - 1));
					this.scores[mode][slot] = this.scores[mode][(slot - 1)];
					this.scoreDetails[mode][slot] = this.scoreDetails[mode][(slot - 1)];
				}
			setName(mode, rank, "AAA");
			this.scores[mode][rank] = score;
			this.scoreDetails[mode][rank] = detail;
			return rank;
		}

		return -1;
	}

	/**
	 * Copies the first nameLength characters; a shorter name throws
	 * StringIndexOutOfBoundsException and extra characters are ignored.
	 */
	private void setName(int index, int rank, String name) {
		for (int s = 0; s < this.nameLength; s++)
			this.nameTable[index][rank][s] = name.charAt(s);
	}

	/**
	 * Builds a string of exactly nameLength characters from the table row.
	 */
	private String getName(int index, int rank) {
		StringBuffer buf = new StringBuffer(5);
		for (int i = 0; i < this.nameLength; i++)
			buf.append(this.nameTable[index][rank][i]);
		return buf.toString();
	}

	public Menu mainMenu;
	public Menu levelMenu;
	public Menu optionsMenu;
	public Menu selectMenu;
	public Menu scoreMenu;
	public Menu keyMenu;
	public Menu helpMenu;
	public Menu scoreTableMenu;
	public Menu currentMenu;
	public Menu exitMenu;
	public MenuItem playItem;
	public MenuItem levelItem;
	public MenuItem practiceItem;
	public MenuItem scoresItem;
	public MenuItem optionsItem;
	public MenuItem helpItem;
	public MenuItem quitItem;
	/**
	 * While 1, the sound question is open; during name entry, the start time in ms of the current
	 * blink cycle.
	 */
	public long stateTime;
	/**
	 * Row 0 or 1 on the options screen; tick count for scrolling on the help screen.
	 */
	public int cursor;
	public MenuItem[] levelItems;
	public MenuItem[] settingItems;
	public MenuItem[] keyItems;
	public MenuItem[] exitItems;
	/**
	 * Key slot 0 to 9 waiting for a new key, or -1 when none is waiting.
	 */
	public int pendingSlot = -1;
	/**
	 * Time of the last letter key during name entry; 0 means no pause advance is pending.
	 */
	public long lastKeyTime;
	/**
	 * letterGroup of the last letter key, used to tell a repeated press from a new key.
	 */
	public int lastKey = -1;
	public int keyRepeatIndex;
	public static String defaultName = "AAA";
	/**
	 * Indexed by letterGroup from handleKey, 0 for keypad 2 up to 7 for keypad 9.
	 */
	public String[] keyLetters = { "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "\u00fe" };

	/**
	 * Rank whose name is being entered, or -1 when the score table is only being viewed.
	 */
	public int entryRank = -1;
	public int entryCharIndex = 0;
	public StringBuffer entryName = new StringBuffer(3);
	public int keyCursor;
	public int scrollTop;
	public int modeCount = 1;
	public int rankCount = 10;
	public int nameLength = 3;
	private char[][][] nameTable;
	public int[][] scores;
	public int[][] scoreDetails;
	/**
	 * Column anchors shared by the score and key screens: ranks end at the first, names start one
	 * pixel after it, and scores end at the second.
	 */
	public int[] columnX = { 100, 168 };
	/**
	 * Origin of the menu layout; most screens centre their text at baseX + 45.
	 */
	public int baseX = 85;
	public int baseY = 115;

	/**
	 * An ordered list of items with a wrapping selection index and the parent menu that back
	 * returns to.
	 */
	public final class Menu
	{
		public Menu parent = null;

		public Vector items = new Vector();
		public int selected = 0;

		public final void add(MenuItem i)
		{
			this.items.addElement(i);
		}

		/**
		 * Only steps of 1 and -1 change the selection, wrapping from the last item to the first
		 * and back.
		 */
		public final void move(int d)
		{
			if (d == 1)
			{
				this.selected += 1;
				if (this.selected == this.items.size())
					this.selected = 0;
			}
			else if (d == -1)
			{
				this.selected -= 1;
				if (this.selected < 0)
					this.selected = (this.items.size() - 1);
			}
		}
	}
}
