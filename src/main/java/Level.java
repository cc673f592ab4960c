/*
 * Draws a scrolling tile map that wraps in both directions, using a tile-sheet image. The
 * constructor picks the image by index from a static name table, and the loaded PNG is cached once
 * per index for all levels. The public size fields must be set before reset, which builds the map
 * buffer and tile offset tables from them. loadMap then fills the buffer from a .map resource.
 * setOrigin and the scroll methods move the view, and paint draws drawCols by drawRows tiles, each
 * clipped to its cell.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level {
   private static String[] imageNames;
   public static final byte imageCount = 8;
   private static Image[] cachedImages;
   private Image image;
   private byte[] mapData;
   private int[] xOffsets;
   private int[] yOffsets;
   private int mapX;
   private int mapY;
   private int subX;
   private int subY;
   public int worldX;
   public int worldY;
   public int tileWidth;
   public int tileHeight;
   public int mapCols;
   public int mapRows;
   public int viewCols;
   public int viewRows;
   public int tileCountX;
   public int tileCountY;
   public int originX;
   public int originY;
   public int drawCols;
   public int drawRows;
   public int wrapWidth;
   public int wrapHeight;
   public int totalBytes;
   String name;

   Level(byte index) {
      this.name = imageNames[index];
      // A failed load leaves the slot null, so loading is tried again the next time a level with
      // this index is built.
      if (cachedImages[index] == null) {
         try {
            cachedImages[index] = Image.createImage(this.name.concat(".png"));
         } catch (Exception ignored) {
         }
      }

      this.image = cachedImages[index];
   }

   public void loadMap(int mapIndex) {
      try {
         InputStream in = this.getClass().getResourceAsStream(this.name.concat(".map"));
         // skip to the offset table entry, then to the map data it points at
         in.skip(mapIndex << 1);
         int low = in.read();
         int high = in.read() << 8;
         in.skip(low + high);
         // mapData must already be sized by reset. A missing map keeps the old contents.
         new DataInputStream(in).readFully(this.mapData);
         in.close();
      } catch (Exception ignored) {
      }

   }

   public void reset(boolean extraRows, boolean extraCols) {
      // viewCols and viewRows are in pixels. The two extra tiles cover part-visible tiles at both
      // edges when the view is scrolled; for example, 176 / 16 + 2 = 13 columns.
      this.drawCols = this.viewCols / this.tileWidth + (extraCols ? 2 : 0);
      this.drawRows = this.viewRows / this.tileHeight + (extraRows ? 2 : 0);
      this.wrapWidth = this.mapCols * this.tileWidth;
      this.wrapHeight = this.mapRows * this.tileHeight;
      this.tileCountY = this.tileCountX * this.tileWidth;
      this.mapY = 0;
      this.mapX = 0;
      this.subY = 0;
      this.subX = 0;
      this.worldY = 0;
      this.worldX = 0;
      // One byte per map cell, row-major.
      this.totalBytes = this.mapCols * this.mapRows;
      this.mapData = null;
      this.xOffsets = null;
      this.yOffsets = null;
      System.gc();
      this.mapData = new byte[this.totalBytes];
      this.xOffsets = new int[this.tileCountX];
      this.yOffsets = new int[this.tileCountY];

      // image offsets that bring a tile of the sheet to the draw position
      int i;
      // Drawing the whole sheet shifted by these offsets puts sheet column i at the draw position;
      // for example, column 3 with 16-pixel tiles gives −48.
      for(i = 0; i < this.tileCountX; ++i) {
         this.xOffsets[i] = -i * this.tileWidth;
      }

      for(i = 0; i < this.tileCountY; ++i) {
         this.yOffsets[i] = -i * this.tileHeight;
      }

   }

   /**
    * worldX and worldY keep the unwrapped position, and the wrapped one is split into a cell and a
    * pixel offset inside it. For example, with wrapWidth 320 and 16-pixel tiles, x = −5 becomes
    * 315, so mapX is 19 and subX is 11.
    */
   public void setOrigin(int x, int y) {
      this.worldX = x;
      this.worldY = y;
      x %= this.wrapWidth;
      if (x < 0) {
         x += this.wrapWidth;
      }

      y %= this.wrapHeight;
      if (y < 0) {
         y += this.wrapHeight;
      }

      this.mapX = x / this.tileWidth;
      this.subX = x % this.tileWidth;
      this.mapY = y / this.tileHeight;
      this.subY = y % this.tileHeight;
   }

   public void paint(Graphics g) {
      int cell = this.mapX + this.mapY * this.mapCols;
      int drawY = -this.subY + this.originY;

      for(int row = 0; row < this.drawRows; ++row) {
         // rowEnd is the first cell of the next map row, so a column past the right edge wraps
         // back to the start of the same row.
         int rowEnd = (cell / this.mapCols + 1) * this.mapCols;
         int rowStart = cell;
         int drawX = -this.subX + this.originX;

         for(int col = 0; col < this.drawCols; ++col) {
            // Masking reads the byte unsigned, so tiles 0 to 255 are possible. tileCountX is the
            // number of tiles in a sheet row: the remainder picks the sheet column and the
            // quotient picks the sheet row.
            int tile = this.mapData[cell] & 255;
            g.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
            int offsetX = this.xOffsets[tile % this.tileCountX];
            int offsetY = this.yOffsets[tile / this.tileCountX];
            g.drawImage(this.image, drawX + offsetX, drawY + offsetY, Graphics.TOP | Graphics.LEFT);
            // wrap horizontally within the map row
            if (++cell == rowEnd) {
               cell -= this.mapCols;
            }

            drawX += this.tileWidth;
         }

         // The next row is found from the row's own first cell, not from the wrapped column, and
         // it wraps from the bottom row to row 0.
         cell = rowStart + this.mapCols;
         if (cell >= this.totalBytes) {
            cell -= this.totalBytes;
         }

         drawY += this.tileHeight;
      }

   }

   /**
    * Moves up one pixel without going through setOrigin: only subY, mapY and worldY change, and
    * mapY wraps to the last row.
    */
   public void scrollBack() {
      --this.subY;
      if (this.subY < 0) {
         this.subY = this.tileHeight - 1;
         --this.mapY;
         if (this.mapY < 0) {
            this.mapY = this.mapRows - 1;
         }
      }

      --this.worldY;
   }

   /**
    * Each of these moves one pixel by calling setOrigin, which redoes the wrap.
    */
   public void scrollDown() {
      this.setOrigin(this.worldX, this.worldY + 1);
   }

   public void scrollLeft() {
      this.setOrigin(this.worldX - 1, this.worldY);
   }

   public void scrollRight() {
      this.setOrigin(this.worldX + 1, this.worldY);
   }

   static {
      imageNames = new String[]{"/bg_diveground", "/bg_tank", "/bg_mountain", "/bg_field", "/bg_bags", "/bg_divesky", "/bg_firebags", "/bg_grass"};
      cachedImages = new Image[imageNames.length];
   }
}
