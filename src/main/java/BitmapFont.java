/*
 * Draws text from one image holding rows of glyphs side by side. `load` splits the image into
 * `lineCount` equal rows and turns the per-glyph widths into x offsets. `charIndex` maps a
 * character to a glyph column, and `drawString` copies each glyph's region onto the Graphics while
 * moving a pen x. `charWidths` must be filled before `load` runs, because the offsets are sized
 * and summed from it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    public Image image;
    public int lineHeight;
    public int spaceWidth;
    public byte[] charWidths;
    public short[] charOffsets;
    public boolean secondSet;

    public final void load( String name, int lineCount, int textSpace, boolean set )
    {
        secondSet = set;
        
	spaceWidth = textSpace;
	image = Utils.loadImage(name);
	// Each row is one full glyph set, so an image 40 pixels high with `lineCount` 4 gives rows 10
	// pixels tall.
	lineHeight = image.getHeight() / lineCount;

	charOffsets = new short[charWidths.length];

	// Offsets are running sums of widths: widths {5,3,4} give offsets {0,5,8}.
	int offset = 0;
	for (int i=0; i < charWidths.length; i++)
	{
	    charOffsets[i] = (short) offset;
	    offset += charWidths[i];
	}
    }

    // Returns the glyph index of a character, or 254 when it has no glyph and is drawn as a space
    private int charIndex(int chr)
    {
	if (chr >= 'a' && chr <= 'z')
	{
			chr -= 'a';
	}
	else if (chr >= 'A' && chr <= 'Z')
	{
	    chr -= 'A';
	    
	    if( secondSet )
	    	chr += 26;
	}
	else if (chr >= '0' && chr <= '9')
	{
	    chr -= '0';
	    chr += 26;
	    
	    if( secondSet )
	    	chr += 26;
	}
	else
	{

		chr = Game.specialCharIndex(chr);
		
		if( chr != 254 )
		{
	    	chr += 36;
	    	
	    	if( secondSet )
	    		chr += 26;
		}
	    

	}

	return chr;
    }

    private int textWidth(String text)
    {
	int length = text.length();

	int width = 0;
	for (int i=0; i<length; i++)
	{
		int charIndex = charIndex(text.charAt(i));
	    width += (charIndex != 254 ? charWidths[charIndex] : spaceWidth);
	    
	    // Rows 11 pixels tall add one pixel after every character, the same advance `drawString`
	    // uses.
	    if( lineHeight == 11 )
	    	width++;
	}

	return width;
    }



    public final int drawString(Graphics g, String text, int line, int x, int y, int anchor)
    {
        if( text == null )
        	return x;
        
	int length = text.length();

	int step = 1;
	// Centering moves the start left by half the measured width. Right alignment instead walks the
	// text backwards, with x as its right edge.
	if ((anchor & Graphics.HCENTER) != 0)
	    x -= textWidth(text) / 2;
	else if ((anchor & Graphics.RIGHT) != 0)
	    step = -1;

	int sy = line * lineHeight;
	for (int i=0; i<length; i++)
	{
	    int chr = text.charAt((step == -1 ? length - i - 1 : i));
	    chr = charIndex(chr);
	    
	    

	    if (chr != 254)
	    {
	    	
			// Going leftwards, x moves before drawing, so the glyph ends at the previous x.
			if (step == -1)
			    x -= charWidths[chr];
			
			g.drawRegion(image, charOffsets[chr], sy, charWidths[chr], lineHeight, 0, x, y, Graphics.LEFT | Graphics.TOP);
	
			if (step == 1)
			    x += charWidths[chr];
			    
	    }
	    else
	    	x += (step == 1 ? spaceWidth : -spaceWidth);
	    
	    if( lineHeight == 11 )
    		x += (step == 1 ? 1 : -1);
	}

	// For left-to-right text this is the next x to draw at; for right-aligned text it is the left
	// edge.
	return x;
    }



    
}
