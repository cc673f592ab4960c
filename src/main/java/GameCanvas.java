import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Base for game screens. The screen state, message box, sprite sheet registry and start time are static,
 * so constructing any screen resets them for every screen.
 */
public abstract class GameCanvas implements Runnable {
   public static Transition messageBox;
   protected static int hits;
   public static boolean paused;
   public static byte difficulty;
   public boolean visible;
   public static int ticks;
   public static int scoreSlot;
   protected long lastEventTime;
   // frames painted, for blinking
   static long frameCount;
   // width and height the wrapping actors (position modes 1 and 3) repeat over
   static int fieldPixelWidth;
   static int fieldPixelHeight;
   // Time thresholds in seconds, indexed by level, difficulty and rank
   private static int[][][] thresholds = new int[][][]{{{25, 28, 31, 34, 37}, {38, 41, 44, 47, 50}, {46, 49, 52, 55, 58}}, {{55, 58, 61, 64, 67}, {85, 88, 91, 94, 97}, {100, 103, 106, 109, 112}}, {{45, 48, 51, 54, 57}, {45, 48, 51, 54, 57}, {45, 48, 51, 54, 57}}, {{29, 32, 35, 38, 41}, {30, 34, 38, 41, 44}, {38, 41, 44, 47, 50}}, {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}}};
   private static int[] rankScores = new int[]{1000, 3000, 5000, 7000, 10000};
   static byte mode = -1;
   static byte previousState = -1;
   protected byte[] missLimits = new byte[]{6, 4, 2};
   protected static Component[] sheets;
   protected Actor[] actors;
   protected static byte sheetCount;
   protected GameCanvas2 canvas = GameFactory.getCanvas();
   protected int actorCount;
   static Random random = new Random();
   protected Level[] levels;
   protected String text;
   protected int textWidth;
   protected ClockDisplay clock;
   protected boolean started;
   private int score;
   protected boolean finished;
   // landed in the centre: the final bonus of the last level
   protected boolean lastHit;
   protected static long startTime;
   protected static long lastUpdate;
   protected byte misses;
   protected byte pendingState;

   public abstract void paint(Graphics g);

   public abstract void onKey(int value);

   public abstract void handleAction(int action);

   public abstract void update();

   /**
    * Ends the scene: it is no longer shown.
    */
   protected void hide() {
      this.visible = false;
   }

   public void releaseActors() {
      this.actors = null;
      System.gc();
   }

   public void onShow() {
   }

   public void pause() {
      setState((byte)1);
   }

   public void resume() {
      setState(previousState);
   }

   public static byte getState() {
      return mode;
   }

   /**
    * Only the replaced state is kept, so one step can be undone. A second pause stores 1 as
    * previousState, and resume then stays in state 1.
    */
   public static void setState(byte state) {
      previousState = mode;
      mode = state;
   }

   /**
    * The layer is updated even for an actor already in the list, which is matched by equals. The
    * array starts at 15 slots and doubles when full.
    */
   protected void addActor(Actor actor, int layer) {
      if (this.actors == null) {
         this.actors = new Actor[15];
         this.actorCount = 0;
      }

      int index = 0;
      actor.layer = (byte)layer;

      // already registered actors only get their new layer
      while(index < this.actorCount) {
         if (this.actors[index++].equals(actor)) {
            return;
         }
      }

      if (this.actorCount == this.actors.length) {
         Actor[] grown = new Actor[this.actors.length * 2];
         System.arraycopy(this.actors, 0, grown, 0, this.actors.length);
         this.actors = grown;
      }

      this.actors[this.actorCount++] = actor;
   }

   /**
    * Only marks the actor with layer -1. sortActors drops it from the list later. Always returns
    * true.
    */
   protected boolean removeActor(Actor actor) {
      actor.layer = -1;
      return true;
   }

   public static byte findEntry(byte id) {
      return registerEntry(id, null);
   }

   /**
    * Returns the index of the first entry with this id, and data is then ignored. An unknown id is
    * appended, with null data when it comes from findEntry. Capacity starts at 10 and doubles.
    * Indices are bytes, so they turn negative past 127 entries.
    */
   public static byte registerEntry(byte id, byte[] data) {
      if (sheets == null) {
         sheets = new Component[10];
         sheetCount = 0;
      }

      byte index;
      for(index = 0; index < sheetCount; ++index) {
         if (sheets[index].id == id) {
            return index;
         }
      }

      if (sheetCount == sheets.length) {
         Component[] grown = new Component[sheets.length * 2];
         System.arraycopy(sheets, 0, grown, 0, sheets.length);
         sheets = grown;
      }

      sheets[sheetCount] = new Component(id, data);
      index = sheetCount++;
      return index;
   }

   public static Component getEntry(byte index) {
      return sheets[index];
   }

   public void paintActors(Graphics g) {
      if (this.actorCount > 0) {
         this.sortActors();
      }

      // Drawn from the end, so after sortActors the highest layer is painted last and lies on top.
      for(int i = this.actorCount - 1; i >= 0; --i) {
         this.actors[i].draw(g);
      }

      BitmapFont font = GameCanvas2.currentFont;
      String text = "Me\u00a3\u00b1";
      int textWidth = font.measureWidth(text);
      font.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
      // The text sits at the bottom right, 6 pixels from the right edge.
      font.setPosition(GameCanvas2.screenWidth - textWidth - 6, GameCanvas2.screenHeight - font.glyphHeight);
      font.drawText(text, g);
   }

   public void paintLevels(Graphics g) {
      // Backgrounds paint from last to first, so index 0 ends on top.
      int index = this.levels.length;

      while(index > 0) {
         --index;
         this.levels[index].paint(g);
      }

   }

   public void tick(long delta) {
      if (this.started && !paused) {
         // The clock runs only in states 2 and 7, and only while active and not paused.
         if (mode == 2 || mode == 7) {
            this.clock.setTime(this.clock.millis + delta);
         }

      }
   }

   // bubble sort by layer, highest first; removed actors end up last
   protected void sortActors() {
      for(int pass = 0; pass < this.actorCount - 1; ++pass) {
         Actor current = this.actors[0];

         for(int i = 1; i < this.actorCount - pass; ++i) {
            Actor next = this.actors[i];
            // Strict comparison keeps actors of equal layer in their current order.
            if (next.layer > current.layer) {
               this.actors[i] = current;
               this.actors[i - 1] = next;
            } else {
               current = next;
            }
         }
      }

      // Call only with at least one actor, because the last slot is read before the count is
      // checked. Negative layers sort to the end and are trimmed here.
      while(this.actors[this.actorCount - 1].layer < 0) {
         this.actors[this.actorCount - 1] = null;
         if (--this.actorCount == 0) {
            break;
         }
      }

   }

   public long getElapsed() {
      return this.clock.millis;
   }

   public int computeScore() {
      long seconds = this.clock.millis / 1000L;
      int rank;
      // Rank 0 is best. Example: level 0, difficulty 0 has limits 25, 28, 31, 34, 37. At 30
      // seconds the loop stops at rank 2, since 30 is over 28. Past the last limit the rank is -1.
      if (seconds > thresholds[GameCanvas2.level][difficulty][4]) {
         rank = -1;
      } else {
         for(rank = 4; rank > 0 && seconds <= thresholds[GameCanvas2.level][difficulty][rank - 1]; --rank) {
         }
      }

      // Any rank but the top one clears finished, except on level 4.
      if (rank != 0 && GameCanvas2.level != 4) {
         this.finished = false;
      }

      long timeBonus = 0L;
      this.score = 0;
      if (rank >= 0) {
         // Continuing the example: the bonus is 250 × (31 − 30) = 250, and the base score is
         // rankScores[2] = 5000. At rank -1 both stay 0.
         timeBonus = 250L * (thresholds[GameCanvas2.level][difficulty][rank] - seconds);
         this.score = rankScores[4 - rank];
      }

      if (timeBonus > 0L && GameCanvas2.level != 4) {
         GameCanvas2.results[GameCanvas2.timeBonusSlot] = (int)timeBonus;
      } else {
         GameCanvas2.results[GameCanvas2.timeBonusSlot] = 0;
         // Level 4 never gets the time bonus and always scores a flat 10000.
         if (GameCanvas2.level == 4) {
            this.score = 10000;
         }
      }

      // A positive value in the penalty slot is made negative, with 1000 more a miss. For
      // example, 2 with misses 3 becomes −3002.
      if (GameCanvas2.results[GameCanvas2.penaltySlot] <= 0) {
         GameCanvas2.results[GameCanvas2.penaltySlot] = -this.misses * 1000;
      } else {
         GameCanvas2.results[GameCanvas2.penaltySlot] = -GameCanvas2.results[GameCanvas2.penaltySlot] - this.misses * 1000;
      }

      int total = this.score + GameCanvas2.results[GameCanvas2.penaltySlot] + GameCanvas2.results[GameCanvas2.timeBonusSlot];
      if (total < 0) {
         total = 0;
      }

      // The base score slot gets the base score only. The clamped total is returned, not stored.
      GameCanvas2.results[GameCanvas2.baseScoreSlot] = this.score;
      return total;
   }

   public GameCanvas() {
      messageBox = new Transition();
      messageBox.font = GameCanvas2.currentFont;
      messageBox.portrait.visible = false;
      messageBox.movePortrait(0, GameCanvas2.screenHeight - 52 - messageBox.font.glyphHeight - Transition.portraitHeight - 10);
      messageBox.setBounds(0, GameCanvas2.screenHeight - 52 - messageBox.font.glyphHeight - 10, GameCanvas2.screenWidth, 50 - messageBox.font.glyphHeight / 2, false);
      this.clock = new ClockDisplay();
      this.clock.showHms = true;
      this.clock.seconds = 0;
      this.clock.setPosition(GameCanvas2.screenWidth - this.clock.digitSpacing - 5, 5);
      this.started = false;
      lastUpdate = 0L;
      startTime = 0L;
      hits = 0;
      this.visible = false;
      this.misses = 0;
      this.pendingState = 0;
      // previousState is left untouched.
      mode = -1;
   }
}
