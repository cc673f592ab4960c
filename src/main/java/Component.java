import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet: one image holding a row of frames, and a frame table read by readGlyphData. The
 * current frame is drawn at the pen position. An asset is the frame table followed by the PNG.
 */
public class Component
{
	public byte id;
	public Image image;
	public int glyphCount;
	public short[] frameWidths;
	public short[] frameHeights;
	public short[] glyphOffsetX;
	public short[] shiftX;
	public short[] shiftY;
	public int width;
	public int height;
	public int frame;
	// true: the frame is centred on the pen instead of hanging below and right of it
	public boolean flag;
	// mirrored drawing is clipped to offsetX, pivot, baseX wide and clipTop high
	public boolean mirrored;
	public int clipTop;
	public int baseX;
	public int offsetX;
	public int pivot;
	public int penX;
	public int penY;

	Component()
	{
	}

	Component(byte id, byte[] data)
	{
		this.id = id;
		if (data == null)
		{
			return;
		}
		try
		{
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			readGlyphData(in);
			// frames stand left to right in one row
			int x = 0;
			for (int i = 0; i < glyphCount; i++)
			{
				glyphOffsetX[i] = (short)x;
				x += frameWidths[i];
			}
			byte[] png = new byte[in.available()];
			in.read(png);
			image = Image.createImage(png, 0, png.length);
			setFrame(0);
		}
		catch (Exception e)
		{
		}
	}

	// frame count, then per frame: widths, heights, shiftX and shiftY, one byte each
	protected void readGlyphData(InputStream in) throws IOException
	{
		glyphCount = in.read();
		frameWidths = new short[glyphCount];
		frameHeights = new short[glyphCount];
		glyphOffsetX = new short[glyphCount];
		shiftX = new short[glyphCount];
		shiftY = new short[glyphCount];
		int i;
		for (i = 0; i < glyphCount; i++)
		{
			frameWidths[i] = (short)in.read();
		}
		for (i = 0; i < glyphCount; i++)
		{
			frameHeights[i] = (short)in.read();
		}
		for (i = 0; i < glyphCount; i++)
		{
			shiftX[i] = (byte)in.read();
		}
		for (i = 0; i < glyphCount; i++)
		{
			shiftY[i] = (byte)in.read();
		}
	}

	public void setFrame(int frame)
	{
		this.frame = frame;
		width = frameWidths[frame];
		height = frameHeights[frame];
	}

	public void setPosition(int x, int y)
	{
		penX = x;
		penY = y;
	}

	public void draw(Graphics g)
	{
		int x = penX + shiftX[frame];
		int y = penY + shiftY[frame];
		if (flag)
		{
			x -= width / 2;
			y -= height / 2;
		}
		g.setClip(x, y, width, height);
		if (mirrored)
		{
			g.clipRect(offsetX, pivot, baseX, clipTop);
		}
		g.drawImage(image, x - glyphOffsetX[frame], y, Graphics.TOP | Graphics.LEFT);
	}
}
