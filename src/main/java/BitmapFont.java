/*
 * Renders text from a PNG glyph sheet and breaks text into lines that fit a pixel width. The
 * constructor reads a row count and glyph data from a matching .bin resource. It then lays the
 * glyph widths left to right across the sheet to find each glyph's top-left corner, starting a new
 * row when the next glyph would pass the image edge. drawText and measureWidth both map a
 * character to glyph index code minus 32. drawText draws at penX, penY inside the rectangle set by
 * setClip, and wrapText uses measureWidth to decide where lines break.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Bitmap font with text wrapping
public class BitmapFont extends Component
{
	//offset data
	protected short[] glyphY;
	
	//private instances
	private int rowCount;
	public int imageWidth;
	
	/**
	 * glyphHeight is one sheet row; lineHeight starts equal to it, and maxGlyphWidth ends as the
	 * largest entry of frameWidths.
	 */
	public int glyphHeight, maxGlyphWidth, lineHeight;
	/**
	 * The clip rectangle applied by drawText; the constructor sets it to the whole screen.
	 */
	private int clipX, clipY, clipWidth, clipHeight;
	public boolean lowerCaseAsUpper; //informs if the font is upper case
	
	///////////////////////////////////////////////////
	BitmapFont(String name)
	{
		// If any step throws, the exception is dropped and the font keeps whatever fields were set
		// before it.
		try
		{
			//image loading
			image = Image.createImage(name + ".png");

			//character read	
			InputStream file;
			file = getClass().getResourceAsStream(name + ".bin");
			// The first byte of the .bin stream is the number of glyph rows; readGlyphData
			// consumes what follows, so these reads must stay in this order.
			rowCount = file.read();
			readGlyphData(file);
			file.close();
			
			//clip
			clipX = 0;
			clipY = 0;
			clipWidth = GameCanvas2.screenWidth;
			clipHeight = GameCanvas2.screenHeight;
		
			//now generate offset info
			int dX, dY;
		
			// Rows share the sheet height equally, e.g. a 60-pixel-high sheet with 5 rows gives
			// glyphHeight 12. A row count of 0 throws here and ends in the catch.
			glyphHeight = image.getHeight() / rowCount;
			imageWidth = image.getWidth();
			lowerCaseAsUpper = false;
			dX = 0;
			dY = 0;

			glyphY = new short[glyphCount];

			int c = 0;
			lineHeight = glyphHeight;
			maxGlyphWidth = 0;

			// The do-while handles index 0 before testing, so it expects glyphCount to be at least
			// 1.
			do
			{
				glyphOffsetX[c] = (short)dX;
				glyphY[c] = (short)dY;

				if (maxGlyphWidth < frameWidths[c])
				{
					maxGlyphWidth = frameWidths[c];
				}
				
				dX+= frameWidths[c];
				
				//wrap to the next row
				if (c < glyphCount - 1)
				{
					// The wrap test uses the next glyph's width: with imageWidth 100, dX 90 and a
					// next width of 12, 102 exceeds 100, so the next glyph starts at x 0 one row
					// lower. The last glyph has no successor and skips the test.
					if (dX + frameWidths[c + 1] > imageWidth)
					{
						dX = 0;
						dY += glyphHeight;
					}
				}
			}
			while (++c < glyphCount);
		}
		catch	(Exception e)
		{}//End try
	}//End constructor

	public void setClip(int x, int y, int width, int height)
	{
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	//draw screen text
	void drawText(String s, Graphics g)
	{
		// posX advances by each glyph's full width while penY stays fixed, so the string is drawn
		// on one line with no wrapping.
		int posX = penX;
		int glyphRef;
		int x, y, dX, dY, width, height;
		short glyphWidth;
		
		//now loop
		int c = 0, t = s.length();
			
		for (; c < t; c++)
		{
			//get char
			glyphRef = s.charAt(c) - 32;
			
			//read lower case
			if (lowerCaseAsUpper && glyphRef > 96)
			{
				// With lowerCaseAsUpper set, indices above 96 move back 26, the same mapping
				// measureWidth applies through shiftVal.
				glyphRef -= 26;
			}
					
			if (s.charAt(c) == '@')
			{
				// The '@' glyph's shift and height are written into the shared tables, so the
				// change stays for every later draw of any string.
				shiftY[glyphRef] = 4;
				frameHeights[glyphRef] = 9;
			}
			
			glyphWidth = frameWidths[glyphRef];
			
			//generate shiftings
			dX = posX + shiftX[glyphRef];
			dY = penY + shiftY[glyphRef];
		
			//clip the glyph to the clip rectangle
			if (dX < clipX)
			{
				// Left and top trimming, e.g. clipX 10, dX 6 and width 8 give a window starting at
				// 10 that is 4 wide.
				x = clipX;
				width = glyphWidth - (clipX - dX);
			}
			else
			{
				x = dX;
				width = glyphWidth;
			}
			
			if (dY < clipY)
			{
				y = clipY;
				height = frameHeights[glyphRef] - (clipY - dY);
			}
			else
			{
				y = dY;
				height = frameHeights[glyphRef];
			}
			
			//fit with clip size
			if (x + width > clipX + clipWidth)
			{
				// Right and bottom trimming keep the window inside clipX + clipWidth and clipY +
				// clipHeight.
				width = clipX + clipWidth - x;
			}
			
			if (y + height > clipY + clipHeight)
			{
				height = clipY + clipHeight - y;
			}
			
			g.setClip(x, y, width, height);
					
			// The clip window isolates one glyph, and the whole sheet is drawn offset by that
			// glyph's sheet position so the glyph lands at dX, dY.
			g.drawImage(image, dX - glyphOffsetX[glyphRef], dY - glyphY[glyphRef], Graphics.LEFT | Graphics.TOP);
			
			posX += glyphWidth;
		}
	}

	//measure text length
	int measureWidth(String s)
	{
		// Sums frameWidths from the last character backwards; an empty string gives 0, and a
		// character below code 32 gives a negative index and throws.
		int i = s.length();
		int shiftVal;
		int w = 0, n;
		
		if (lowerCaseAsUpper)
		{
			shiftVal = 26;
		}
		else
		{
			shiftVal = 0;
		}
		
		while (i > 0)
		{
			//read char
			i--;
			n = s.charAt(i) - 32;
			
			if (n > 96)
			{
				n -= shiftVal;
			}
			
			w += frameWidths[n];
		}
		
		return w;
	}

	//create words
	public String[] wrapText(String text, int widthLimit)
	{
		try
		{
			Vector output = new Vector();
			// After trimming, the text never ends in a space, so a trailing word is still pending
			// when the loop ends and is handled after it.
			StringBuffer buffer = new StringBuffer(text.trim());
			StringBuffer word = new StringBuffer();
			StringBuffer line = new StringBuffer();
			int i, t, type, width, lineW = 0;
			char c;
		
			for (i = 0, t = buffer.length(); i < t; i++)
			{
				c = buffer.charAt(i);
				// Characters fall into three classes: 1 is a space (word boundary), 2 is a word
				// character, and 3 is '|' (forced line end). A '~' becomes a space that stays
				// inside the word.
				switch (c)
				{
					//letters
					default:
					type = 2;
					break;
				
					//space halt
					case ' ':
					type = 1;
					break;
	
					//line break
					case '|':
					type = 3;
					break;
				
					//non-breaking space
					case '~':
					c = ' ';
					type = 2;
					break;
				}
				
				//read rows
				switch (type)
				{
					case 1: //check for space
					//read space
					if (line.length() == 0)
					{
						width = measureWidth(word.toString());
					}
					else
					{
						// When the line already holds text, the word is measured with its
						// separating space so lineW includes that space.
						width = measureWidth(new StringBuffer().append(" ").append(word).toString());
					}					        
					
					//check for limit
					if (lineW + width <= widthLimit)
					{
						// Consecutive spaces arrive here with an empty word, so the line gains an
						// extra space.
						if (line.length() == 0)
						{
							line.append(word);
						}
						else
						{
							line.append(' ').append(word);
						}
						
						//clear the word
						word.delete(0, word.length());
					
						lineW += width;
					}
					else
					{
						if (line.length() == 0)
						{
							// A word that does not fit on an empty line becomes a line of its own,
							// even when it is wider than widthLimit.
							output.addElement(word.toString());
							word.delete(0, word.length());
						}
						else
						{
							output.addElement(line.toString()); //word dropping
							line.delete(0, line.length());
							line.append(word);
						
							// The new line's width is the word's own, without the leading space
							// measured for the fit test.
							lineW = measureWidth(word.toString());
							word.delete(0, word.length());
						}
					} //check for fit
					break;
		
					case 2: //read character
					word.append(c);
					break;
			
					case 3:
					// A '|' flushes the pending word and line; with nothing pending it emits an
					// empty string, so "||" gives a blank line.
					if (line.length() == 0)
					{
						if (word.length() > 0)
						{
							output.addElement(word.toString());
							word.delete(0, word.length());
						}
						else
						{
							output.addElement(new String());
						}
						break;
					}
					else if (word.length() > 0)
					{
						//test for another piece
						if (lineW + measureWidth(new StringBuffer().append(" ").append(word).toString()) <= widthLimit)
						{
							// The word joins the current line only if it still fits; otherwise the
							// line and the word are emitted as separate lines.
							output.addElement(new StringBuffer().append(line).append(" ").append(word).toString());
						}
						else
						{
							output.addElement(line.toString());
							output.addElement(word.toString());
						}
						
						word.delete(0, word.length());
					}
					else
					{
						output.addElement(line.toString());
					}
					
					line.delete(0, line.length());
				// Each forced break starts the next line at width 0.
				lineW = 0;
				break;
		}
	}
	
	//the last word
	if (word.length() > 0)
	{
		//read space
		if (line.length() == 0)
		{
			width = measureWidth(word.toString());
		}
		else
		{
			width = measureWidth(new StringBuffer().append(" ").append(word).toString());
		}
	
		//check for limit
		if (lineW + width <= widthLimit)
		{
			if (line.length() == 0)
			{
				output.addElement(word.toString());
			}
			else
			{
				output.addElement(new StringBuffer().append(line).append(" ").append(word).toString());
			}
		}
		else
		{
			if (line.length() == 0)
			{
				output.addElement(word.toString());
			}
			else
			{
				output.addElement(line.toString());
				output.addElement(word.toString());
			}//End if line length
		} //Check for fit
	}
	
	// An empty or all-space text leaves output empty and returns a zero-length array.
	String[] lines = new String[output.size()];
	output.copyInto(lines);
	return lines;
	}
	catch	(Exception e)
	{
		// Any exception, such as a character below code 32 reaching measureWidth, returns a
		// one-line array holding an error marker.
		String[] error = new String[1];
		error[0] = "ERROR!!!";
		
		return error;
	} //end try
	}
}
