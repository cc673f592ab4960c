/*
 * Wraps one image entry, fetched from GameCanvas by id, with a position, a frame index and
 * visibility, and draws the actor through that entry. draw writes the frame, flag, mirroring
 * values and a screen position into the entry just before drawing it, and the entry keeps those
 * values after the call. The screen position comes from computeX and computeY. positionMode
 * decides how xPos and yPos map to the screen against the near scroll layer, levels[0].
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
    public boolean mirrored;
    public int baseX;
    public int clipTop;
    public int offsetX;
    public int pivot;
    public boolean useRelative;
    public short spriteId;
    protected byte layer;
    public short xPos;
    public short yPos;
    public byte frame;
    /**
     * This is the index that is actually drawn. It equals frame unless useRelative makes setFrame
     * count from the end.
     */
    private byte drawFrame;
    public byte counter;
    public boolean visible;
    public byte positionMode;                
    long timeA;
    long timeB;
    protected Component image;    
    public boolean flag;
    
    /**
     * Leaves image null and visible false, so setImage must supply an image before the actor is
     * made visible.
     */
    public Actor() {
        this.spriteId = -1;
        this.layer = -1;
    }

    public Actor(byte imageId, boolean flag) {
        this.spriteId = (short)-1;
        this.layer = -1;
        this.spriteId = imageId;
        this.image = GameCanvas.getEntry(GameCanvas.findEntry(imageId));        
        this.flag = flag;
        this.useRelative = false;
        // This is called while useRelative is still false, so drawFrame starts at 0 whatever the
        // image's glyphCount is.
        this.setFrame(0);
        this.layer = 0;
        this.counter = 0;
        this.visible = true;
        this.positionMode = 1;
        this.mirrored = false;
    }

    public void draw(Graphics g) {
        if (visible) {
            image.setFrame(drawFrame);
            image.flag = flag;
            image.setPosition(computeX(), computeY());
            image.mirrored = mirrored;
            // The clip and pivot values are copied only for mirrored actors. Otherwise the entry
            // keeps whatever values it last held.
            if (mirrored) {
                image.clipTop = clipTop;
                image.baseX = baseX;
                image.offsetX = offsetX;
                image.pivot = pivot;
            }
            image.draw(g);
        }
    }

    /**
     * Mode 0 is the raw position; modes 1 and 3 wrap by fieldPixelWidth against the near layer's scroll;
     * mode 2 follows the scroll offset from minX. Any other mode gives 0.
     */
    public int computeX() {
        switch (positionMode) {
            default: return 0;
            case 0: return xPos;
            case 1: case 3:
                int scroll = GameCanvas2.scene.levels[0].worldX % GameCanvas.fieldPixelWidth;
                // Java's % keeps the sign, so a negative scroll is shifted into 0..fieldPixelWidth - 1.
                if (scroll < 0) {
                    scroll += GameCanvas.fieldPixelWidth;
                }
                int pos = (xPos - scroll) % GameCanvas.fieldPixelWidth;               
                // Positions down to -40 stay on the left so partly visible sprites are not
                // wrapped. With fieldPixelWidth 256 and scroll 44, xPos 20 gives -24 and xPos 0 gives 212.
                if (pos < -40) {
                    pos += GameCanvas.fieldPixelWidth;
                }
                return pos;
            case 2:
                return xPos - (GameCanvas2.scene.levels[0].worldX - GameCanvas2.scene.levels[0].originX);
            }
    }

    /**
     * Same as computeX on the vertical axis, except that mode 3 follows the scroll here instead of
     * wrapping. Mode 3 therefore wraps horizontally only.
     */
    public int computeY() {                
        switch (positionMode) {
            default: return 0;
            case 0: return yPos;
            case 1: 
                int scroll = GameCanvas2.scene.levels[0].worldY % GameCanvas.fieldPixelHeight;
                if (scroll < 0) {
                    scroll += GameCanvas.fieldPixelHeight;
                }
                int pos = (yPos - scroll) % GameCanvas.fieldPixelHeight;               
                if (pos < -40) {
                    pos += GameCanvas.fieldPixelHeight;
                }
                return pos;
            case 2: case 3:                           
                return yPos - (GameCanvas2.scene.levels[0].worldY - GameCanvas2.scene.levels[0].originY);                
            }
    }

    public void setPosition(int x, int y) {
        this.xPos = (short)x;
        this.yPos = (short)y;
    } 

    public void setFrame(int frameNum) {
        this.frame = (byte)frameNum;
        // With useRelative, frames count from the end: glyphCount 6 and frame 1 give drawFrame 4.
        if (useRelative) {
            this.drawFrame = (byte)(image.glyphCount - this.frame - 1);
        } else this.drawFrame = this.frame;
    } 

    public void setImage(byte id) {
        // The id goes to getEntry directly, without the findEntry mapping the constructor applies.
        image = GameCanvas.getEntry(id);
    }    
                                   
    /**
     * Both sizes are read at drawFrame, so a reversed actor reports the size of the frame it
     * actually draws.
     */
    public int getFrameHeight() { return image.frameHeights[drawFrame]; }    
    public int getFrameWidth() { return image.frameWidths[drawFrame]; }
}
