/*
 * Draws a number as a row of digit frames from one sprite, laid out right to left starting at
 * xPos. setTime stores the value in millis and precomputes either an hours, minutes, seconds and
 * centiseconds split when showHms is set, or the digit count of the value. draw reads only those
 * precomputed fields, so showHms must be set before setTime. In plain mode the digits drawn are
 * those of millis / 10.
 */
import javax.microedition.lcdui.Graphics;

//Draws a number or a time value as digit sprites
public class ClockDisplay extends Actor
{
	private int digitCount;
	/**
	 * The horizontal step between digits; separators step only half of it.
	 */
	public int digitSpacing = 12;
	
	//flags
	public boolean showHms;
	
	public long millis;
	private long minutes, centis, hours;
	long seconds;
	
	//constructor
    ClockDisplay()
    {
		super((byte)5, false);
		millis = 0;
		showHms = false;
    }
    
    //accessors
    public void setTime(long s)
    {
    	millis = s;
    	
    	if(showHms)
		{
    		//split into fields
			hours = s / 3600000;
			// Splitting 3723456 ms gives hours 1, minutes 2, seconds 3 and centis 45.
			s -= hours * 3600000;
			minutes = s / 60000;
			s -= minutes * 60000;
			seconds = s / 1000;
			s -= seconds * 1000;
			centis = s / 10;
		}
		else
		{
			digitCount = 0;
			
			// The do-while counts at least one digit, so 0 gives digitCount 1. For 1234,
			// digitCount is 4 and draw prints the digits of 123 right to left as 3, 2, 1, 0.
			do
			{
				s /= 10;
				digitCount++;
			}
			while (s > 0);
        }
    }
    
    //graphic routines
    public void draw(Graphics g)
    {
    	byte n;
    	int x = xPos, i;
    	short y = yPos;
    	
    	// Copies this actor's flag onto the shared image before any frame is drawn.
    	image.flag = flag;

        if (!showHms)
        {
        	i = digitCount;
        	long s = millis / 10;
        	
        	// Draws digitCount digits, lowest first, moving left each time; positions past the
        	// last digit of s show 0.
        	do
        	{
	            n = (byte)(s % 10);
	
		        image.setFrame(n);
		    	image.setPosition(x, y);
		        image.draw(g);
		            
		        //next position
	            x -= digitSpacing;
	            s /= 10;
	        }
	        while (--i > 0);
            
        }
        else
        {
        	//centiseconds!
			n = (byte)(centis % 10);
			// Frames 0 to 9 are digits; frames 11 and 10 are the separators drawn between fields.
			image.setFrame(n);
            image.setPosition(x, y);
            image.draw(g);
            
            x -= digitSpacing;
            // Tens digits use division without a modulo, so each field must stay below 100 to map
            // to a digit frame.
            n = (byte)(centis / 10);
			image.setFrame(n);
            image.setPosition(x, y);
            image.draw(g);
            
            //print : symbol
            x -= digitSpacing / 2;
            image.setFrame(11);
            image.setPosition(x, y);
            image.draw(g);
            
            //seconds
            x -= digitSpacing;
            n = (byte)(seconds % 10);
			image.setFrame(n);
            image.setPosition(x, y);
            image.draw(g);
            
            x -= digitSpacing;
            n = (byte)(seconds / 10);
			image.setFrame(n);
            image.setPosition(x, y);
            image.draw(g);
            
            //print double dot in another
            x -= digitSpacing / 2;
            image.setFrame(10);
            image.setPosition(x, y);
            image.draw(g);
            
            //minutes
            x -= digitSpacing;
            n = (byte)(minutes % 10);
			image.setFrame(n);
            image.setPosition(x, y);
            image.draw(g);
            
            x -= digitSpacing;
            n = (byte)(minutes / 10);
			image.setFrame(n);
            image.setPosition(x, y);
            image.draw(g);
            
            // Hours and the separator before them are drawn only when hours is non-zero.
            x -= digitSpacing / 2;
            
            //hours
            if (hours != 0)
            {
            	//print the dots in between
            	image.setFrame(10);
            	image.setPosition(x, y);
            	image.draw(g);
            	
            	//move
            	x -= digitSpacing;
            	
            	//print hours
            	n = (byte)(hours % 10);
            	image.setFrame(n);
            	image.setPosition(x, y);
            	image.draw(g);
      
            	x -= digitSpacing;
            	n = (byte)(hours / 10);
				image.setFrame(n);
            	image.setPosition(x, y);
            	image.draw(g);
            }
        }
    }
}
