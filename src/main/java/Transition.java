/*
 * Message box actor with a speaking portrait. It wraps text to the box width, draws a rounded box
 * that grows upward as the text is revealed, and adds scroll arrows and a blinking hint. Opening a
 * message saves the current game state, switches to state 7 and sets counter to 4. The next tick
 * then starts the display timer and sizes the visible lines. With counter 0, a duration other than
 * 3000 closes the box once it has elapsed. A duration of exactly 3000 waits instead, and only
 * flags scrolledToEnd. Counter 5, set by close or dismiss, hides the box on the next tick and
 * restores the saved state.
 */
import javax.microedition.lcdui.Graphics;

public class Transition extends Actor {
   public BitmapFont font;
   private BitmapFont hintFont;
   private String[] lines;
   private int firstLine;
   private int lineSpacing;
   private int margin;
   public Actor portrait;
   private boolean closing;
   public long lastScroll;
   private int width;
   private int height;
   public int scrollPos;
   public int textInset;
   public int fillColor;
   public int borderColor;
   int visibleLines;
   int scrollOffset;
   String hint;
   int hintWidth;
   boolean scrolledToEnd;
   private int drawCount;
   public static byte portraitWidth;
   public static byte portraitHeight;
   protected byte pendingState;

   /**
    * The portrait sits at the bottom left, partly off-screen (−93 / 6 gives x −15), and the box is
    * a 43-pixel strip near the bottom.
    */
   public void resume() {
      this.portrait.setPosition(-portraitWidth / 6, GameCanvas2.screenHeight - portraitHeight - 2 - 10);
      this.closing = false;
      this.setBounds(0, GameCanvas2.screenHeight - 45 - 10, GameCanvas2.screenWidth, 43, false);
   }

   public void movePortrait(int x, int y) {
      this.portrait.setPosition(x, y);
   }

   /**
    * With keepLeftMargin, an x below 46 is moved to 46 and the width shrinks by the same amount,
    * so the right edge stays put. For example, x 10 with width 176 becomes x 46 with width 140.
    */
   public void setBounds(int x, int y, int width, int height, boolean keepLeftMargin) {
      this.xPos = (short)x;
      this.yPos = (short)y;
      this.width = width;
      this.height = height;
      if (keepLeftMargin && this.xPos < 46) {
         this.width -= 46 - this.xPos;
         this.xPos = 46;
      }

   }

   public void draw(Graphics g) {
      ++this.drawCount;
      // The portrait's own y is saved here and restored after drawing.
      short portraitY = this.portrait.yPos;
      // The portrait is moved onto the box only for this draw. It is put back at portraitY afterwards.
      if (this.closing) {
         // The top of the box is yPos + height − scrollOffset, so as scrollOffset grows the box
         // rises and the portrait rides on its top edge.
         this.portrait.setPosition(this.portrait.xPos, this.yPos + (this.height - this.scrollOffset) - portraitHeight - 10 + 2);
         this.portrait.setFrame(2);
      } else {
         if (!GameCanvas2.scene.started) {
            this.portrait.setPosition(this.portrait.xPos, this.yPos + (this.height - this.scrollOffset) - portraitHeight - 10 + 2);
         }

         this.portrait.setFrame(0);
      }

      this.portrait.draw(g);
      long now = GameCanvas2.frameTime;
      // occasional flicker frame shortly after scrolling
      if (!this.closing && now - this.lastScroll < 1000L && now - this.portrait.timeA > 100L && GameCanvas.random.nextInt() % 2 > 0) {
         this.portrait.timeA = now;
         this.portrait.setFrame(1);
         this.portrait.draw(g);
      }

      this.portrait.setPosition(this.portrait.xPos, portraitY);
      if (this.visible) {
         int boxY = this.yPos + (this.height - this.scrollOffset);
         // The box runs from 10 pixels above boxY down to 12 pixels above the bottom of the
         // screen.
         int boxHeight = GameCanvas2.screenHeight - (boxY - 10) - 2 - 10;
         g.setClip(this.xPos, boxY - 10, this.width + 1, boxHeight);
         g.setColor(this.fillColor);
         g.fillRoundRect(this.xPos, boxY - 10, this.width - 1, boxHeight, 15, 10);
         g.setColor(this.borderColor);
         g.drawRoundRect(this.xPos, boxY - 10, this.width - 1, boxHeight, 15, 10);

         this.font.setPosition(this.xPos + this.textInset / 2, boxY - 5);
         // The text clip is scrollOffset pixels high, so lines appear only as the box opens.
         this.font.setClip(this.xPos, boxY - 5, this.width, this.scrollOffset);
         for(int i = 0; i < this.visibleLines; ++i) {
            String line = this.lines[this.firstLine + i];
            // Each line is centred in the box width.
            this.font.penX = this.xPos + (this.width - this.font.measureWidth(line)) / 2;
            this.font.drawText(line, g);
            this.font.penY += this.font.glyphHeight;
         }

         // Bit 2 of the draw count turns over every 4 draws, so the hint blinks 4 draws on and 4
         // draws off.
         if (this.scrolledToEnd && (this.drawCount & 4) == 0) {
            this.hintFont.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            this.hintFont.setPosition((GameCanvas2.screenWidth - this.hintWidth) / 2, GameCanvas2.centerY - 10);
            this.hintFont.drawText(this.hint, g);
         }

         // Arrows are drawn only once the box has settled (counter 0): a top half-disc if lines
         // lie above, a bottom one if lines lie below.
         if (this.counter == 0) {
            int hiddenLines = this.lines.length - this.visibleLines;
            // scroll arrows
            if (this.firstLine > 0) {
               g.setClip(0, 0, 1000, 1000);
               g.setColor(this.borderColor);
               g.fillArc(this.xPos + this.width / 2, boxY - 10 + 1, 10, 10, 0, 180);
            }

            if (this.visibleLines < this.lines.length - this.firstLine) {
               g.setClip(0, 0, 1000, 1000);
               g.setColor(this.borderColor);
               g.fillArc(this.xPos + this.width / 2, boxY + this.scrollOffset - 10, 10, 10, 180, 180);
            }

         }
      }
   }

   /**
    * Stops at the first line. lastScroll, which drives the portrait flicker, changes only when the
    * view really moves.
    */
   public void scrollUp() {
      if (this.counter == 0) {
         --this.firstLine;
         if (this.firstLine < 0) {
            this.firstLine = 0;
         } else {
            this.lastScroll = GameCanvas2.frameTime;
         }
      }

   }

   /**
    * The view is clamped so the last page stays full. With 5 lines and 3 visible, presses move
    * firstLine from 0 to 1 to 2. A third press is clamped back to 2, and in waiting mode while
    * paused it sets scrolledToEnd.
    */
   public void scrollDown() {
      if (this.counter == 0) {
         ++this.firstLine;
         if (this.firstLine > this.lines.length - this.visibleLines) {
            this.firstLine = this.lines.length - this.visibleLines;
            if (this.timeB == 3000L && GameCanvas.paused) {
               this.scrolledToEnd = true;
            }
         } else {
            this.lastScroll = GameCanvas2.frameTime;
         }

      }
   }

   public void tick() {
      long now = GameCanvas2.frameTime;
      // Runs the counter states each time it is called, including once from showMessage.
      switch(this.counter) {
      case 0:
         // Timed mode closes after timeB ms measured from timeA. Waiting mode flags the end once
         // every line is shown, 500 ms have passed and the game is paused.
         if (this.timeB != 3000L) {
            if (now - this.timeA > this.timeB) {
               this.close((byte)-1);
            }
         } else if (this.visibleLines + this.firstLine >= this.lines.length && now - this.timeA > 500L && GameCanvas.paused) {
            this.scrolledToEnd = true;
         }
         break;
      default:
         break;
      case 4:
         // Marks the start of the display time and sizes the visible lines for the new text.
         this.timeA = now;
         this.counter = 0;
         this.clampScroll();
         break;
      case 5:
         this.counter = 0;
         this.scrollPos = 0;
         this.visible = false;
         // setState also records state 7 as the previous state.
         GameCanvas.setState(this.pendingState);
         this.closing = false;
         this.clampScroll();
      }

   }

   private void clampScroll() {
      // visibleLines is limited to the lines left from firstLine, and scrollOffset then shrinks to
      // fit them exactly. For example, a 43-pixel scrollPos with 12-pixel glyphs gives 3 lines; if
      // only 2 lines are left, scrollOffset becomes 24.
      this.visibleLines = this.scrollPos / this.font.glyphHeight;
      if (this.visibleLines > this.lines.length - this.firstLine) {
         this.visibleLines = this.lines.length - this.firstLine;
         this.scrollOffset = this.visibleLines * this.font.glyphHeight;
      } else {
         this.scrollOffset = this.scrollPos;
      }

   }

   /**
    * visibleLines stays 0 until the next tick runs counter state 4. The state 7 check keeps a
    * message opened over another one from overwriting the state saved before the first.
    */
   public void openWithText(String text, int duration, boolean closing) {
      this.closing = closing;
      this.lastScroll = GameCanvas2.frameTime;
      this.font = GameFactory.getCanvas().fontCommand;
      this.lines = this.font.wrapText(text, this.width - this.textInset);
      this.firstLine = 0;
      this.scrollPos = this.height;
      this.visibleLines = 0;
      this.counter = 4;
      this.visible = true;
      this.scrolledToEnd = false;
      this.timeB = duration;
      if (GameCanvas.getState() != 7) {
         this.pendingState = GameCanvas.getState();
      }

      GameCanvas.setState((byte)7);
   }

   public void showMessage(String text, int duration, boolean closing) {
      this.portrait.visible = true;
      this.closing = closing;
      this.lastScroll = GameCanvas2.frameTime;
      this.font = GameCanvas2.currentFont;
      this.lines = this.font.wrapText(text, this.width - this.textInset);
      this.firstLine = 0;
      this.scrollPos = this.height;
      this.clampScroll();
      this.visibleLines = 0;
      this.counter = 4;
      this.visible = true;
      this.scrolledToEnd = false;
      this.timeB = duration;
      // Runs counter state 4 at once, so the visible lines are sized before the first draw.
      this.tick();
      if (GameCanvas.getState() != 7) {
         this.pendingState = GameCanvas.getState();
      }

      GameCanvas.setState((byte)7);
   }

   /**
    * −1 keeps the state already saved. The switch happens on the next tick.
    */
   public boolean close(byte nextState) {
      if (nextState != -1) {
         this.pendingState = nextState;
      }

      this.counter = 5;
      return true;
   }

   /**
    * Has the same effect as close.
    */
   public boolean dismiss(byte nextState) {
      if (nextState != -1) {
         this.pendingState = nextState;
      }

      this.counter = 5;
      return true;
   }

   Transition() {
      this.lineSpacing = 10;
      this.margin = 2;
      this.spriteId = 100;
      this.counter = 4;
      this.visible = false;
      this.positionMode = 0;
      this.textInset = 10;
      // light grey
      this.fillColor = 0xEEEEEE;
      this.borderColor = 0;
      // Waiting mode by default: the box does not close by itself.
      this.timeB = 3000L;
      this.firstLine = 0;
      this.portrait = new Actor((byte)9, false);
      this.portrait.positionMode = 0;
      this.resume();
      this.hintFont = GameCanvas2.fontMenu;
      this.hint = GameCanvas2.getText(78);
      this.hintWidth = this.hintFont.measureWidth(this.hint);
      this.scrolledToEnd = false;
   }

   static {
      // Portrait size in pixels, used to place it beside and on top of the box.
      portraitWidth = 93;
      portraitHeight = 94;
   }
}
