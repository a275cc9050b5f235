/*
 * Loads images by trying each known extension in turn and draws random integers from a shared,
 * time-seeded generator.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Utils {

    private static String[] extensions = {".png"};
    public static Random random = new Random(System.currentTimeMillis());

    public static Image loadImage(String imgname)
    {
	Image img = null;

	for (int i=0; i<extensions.length; i++)
	{
	    try
	    {
		img = Image.createImage(imgname + extensions[i]);
		// Setting `i` to the length ends the loop after the first success. A failure prints its
		// stack trace and tries the next extension, and null is returned if every one fails.
		i = extensions.length;
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }
	}

	return img;
    }

    public static int randomInt( int min, int max )
    {
        if( min == max )
        {
            return min;
        }
        
        // The result lies in [min, max): `randomInt(2,5)` returns 2 plus a remainder of 0 to 2, so
        // 2 to 4.
        return min + Math.abs( random.nextInt() ) % ( max - min );
    }
}
