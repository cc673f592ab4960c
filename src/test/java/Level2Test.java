import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Level 2: the tank drives while FIRE is held, towards the heading the spinning indicator showed
 * when FIRE went down, and stops when FIRE is released.
 */
public class Level2Test {
   static BattleScreen scene;

   static Object field(String name) throws Exception {
      Field f = BattleScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(scene);
   }

   /** The indicator's heading: 0 up, 2 left, 4 down, 6 right, odd ones between. */
   static int indicator() throws Exception {
      return ((Byte) field("heading")).byteValue();
   }

   static Actor tank() throws Exception {
      return (Actor) field("playerSprite");
   }

   static void choose(int option) throws Exception {
      Field f = MenuScreen.class.getDeclaredField("selectedIndex");
      f.setAccessible(true);
      while (((Byte) f.get(Emulator.hud())).byteValue() < option) {
         Emulator.press(Canvas.DOWN);
      }
      Emulator.press(Canvas.FIRE);
   }

   static void waitForMode(final int mode, long millis) throws Exception {
      Emulator.waitFor("scene state " + mode, new Emulator.Condition() {
         public boolean holds() {
            return GameCanvas.getState() == mode;
         }
      }, millis);
   }

   /** Waits for the tank's state: 0 at rest, 1 turning, 2 driving, 3 rolling out. */
   static void waitForTank(final int state, long millis) throws Exception {
      Emulator.waitFor("tank state " + state, new Emulator.Condition() {
         public boolean holds() {
            try {
               return tank().counter == state;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      }, millis);
   }

   /** The heading from the tank towards the goal. */
   static int towardGoal() throws Exception {
      Actor goal = (Actor) field("goalSprite");
      int dx = goal.computeX() - GameCanvas2.centerX;
      int dy = goal.computeY() - GameCanvas2.centerY;
      int sx = Math.abs(dx) < 16 ? 0 : dx < 0 ? -1 : 1;
      int sy = Math.abs(dy) < 16 ? 0 : dy < 0 ? -1 : 1;
      int[][] headings = { { 1, 2, 3 }, { 0, 0, 4 }, { 7, 6, 5 } };
      return headings[sx + 1][sy + 1];
   }

   /** Puts FIRE down while the indicator shows the heading; returns with FIRE held and the tank under way. */
   static void holdFireToward(final int heading) throws Exception {
      while (true) {
         waitForMode(2, 5000);
         waitForTank(0, 3000);
         Emulator.waitFor("the indicator at " + heading, new Emulator.Condition() {
            public boolean holds() {
               try {
                  return indicator() == heading;
               } catch (Exception e) {
                  throw new RuntimeException(e);
               }
            }
         }, 3000);
         Emulator.hold(Canvas.FIRE);
         if (indicator() == heading && tank().counter != 0) {
            return;
         }
         Emulator.release(Canvas.FIRE);
      }
   }

   @Test
   public void heldFireDrivesOverAMineToTheGoal() throws Exception {
      Emulator.start();
      Emulator.press(Canvas.FIRE);
      GameCanvas2.levelCleared[2][0] = true;
      choose(2); // Select task
      choose(2); // level 2
      // A fixed seed for the game's own generator: the scene builds the field from /BattleField.bfd
      // as always, and with this seed the straight way to the goal crosses one mine.
      GameCanvas.random = new Random(4);
      Emulator.press(Canvas.FIRE); // easiest difficulty
      Emulator.waitForCanvasState(6);
      Emulator.press(Canvas.FIRE);
      assertEquals(2, GameCanvas2.level);
      scene = (BattleScreen) GameCanvas2.scene;
      while (!scene.started) {
         Emulator.press(Canvas.FIRE); // closes the opening box
      }
      waitForMode(2, 3000);

      // a short drive: held FIRE moves the field, released FIRE stops it
      Level field = scene.player;
      int x0 = field.worldX, y0 = field.worldY;
      int heading = towardGoal();
      assertEquals(5, heading); // down right
      holdFireToward(heading);
      waitForTank(2, 3000); // turned, now driving
      assertEquals(heading, tank().frame);
      Thread.sleep(1000);
      Emulator.release(Canvas.FIRE);
      waitForTank(0, 3000); // stopped
      int x1 = field.worldX, y1 = field.worldY;
      assertTrue("moved right " + (x1 - x0), x1 - x0 > 3);
      assertEquals(x1 - x0, y1 - y0);
      assertTrue(((Integer) field("effectCount")).intValue() > 0); // traces left behind
      Thread.sleep(500);
      assertEquals(x1, field.worldX);
      assertEquals(y1, field.worldY);
      assertEquals(0, scene.misses);

      // drive on: one mine on the way explodes and counts, then the goal is reached
      long end = System.currentTimeMillis() + 45000;
      while (GameCanvas.getState() == 2 && System.currentTimeMillis() < end) {
         holdFireToward(towardGoal());
         while (GameCanvas.getState() == 2 && tank().counter != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
         }
         boolean blast = GameCanvas.getState() == 7; // a mine went off
         if (blast) {
            assertEquals(1, scene.misses);
            assertTrue(((Actor) field("overlaySprite")).visible);
         }
         Emulator.release(Canvas.FIRE);
         if (blast) {
            waitForMode(2, 5000); // the remark closes by itself
         }
      }
      assertEquals(1, scene.misses);
      waitForMode(7, 3000); // the goal's message
      // FIRE closes it and the scene reports the win; the canvas leaves the level a frame later,
      // so the state is watched while FIRE is still down.
      Emulator.canvas.keyPressed(Emulator.canvas.getKeyCode(Canvas.FIRE));
      waitForMode(6, 3000);
      Emulator.release(Canvas.FIRE);
      assertEquals(1, scene.misses);
   }
}
