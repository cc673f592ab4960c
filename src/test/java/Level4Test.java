import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Task 5, the parachute jump, played through the keys. Both jumps run in one MIDlet: the lost one
 * from Select task, the won one as the last task of a saved game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level4Test {
   private static GameScreen scene;

   @Test
   public void lostJumpNeverOpensAndPassesTheGround() throws Exception {
      start();
      assertEquals(1, player().counter);
      int y = player().yPos;
      Thread.sleep(1000);
      assertTrue("the jumper falls", player().yPos > y + 10);
      // with the wind held at -1 the jumper drifts left, a pixel every second frame
      Field wind = GameScreen.class.getDeclaredField("tiltAngle");
      wind.setAccessible(true);
      int x = player().xPos;
      for (int i = 0; i < 50; i++) {
         wind.setByte(scene, (byte) -1);
         Thread.sleep(20);
      }
      assertTrue("the jumper drifts with the wind", player().xPos < x);
      waitForPlayer("the crash below the ground", 4, 70000);
      assertTrue(!player().visible);
      waitForResultBox();
      assertEquals(5, GameCanvas.messageBox.pendingState);
      Emulator.press(Canvas.FIRE);
      waitForMainMenu();
      assertEquals(5, GameCanvas.getState());
   }

   @Test
   public void wonJumpEndsTheGameWithTheResultsAndANameEntry() throws Exception {
      // a saved game whose next task is the last one
      GameCanvas2.level = 4;
      GameCanvas.difficulty = 0;
      GameCanvas2.score = 40000;
      GameCanvas2.persistSlot((byte)2, true);
      // Settings and back builds the main menu again, now with Continue enabled.
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.FIRE);
      Emulator.press(-7);
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.FIRE);
      play();
      assertEquals(0, GameCanvas.difficulty);
      Actor target = (Actor) field("target");
      int targetX = target.xPos + target.image.frameWidths[0] / 2;
      int held = 0;
      // Steer so that the drift under the canopy (half a pixel per pixel of fall at tilt 1)
      // ends on the target's centre, and open once the wind has eased to one notch.
      while (player().counter != 6) {
         Actor p = player();
         assertTrue("no crash before opening", p.counter <= 2);
         assertOnScreen(p);
         int tilt = ((Byte) field("tiltAngle")).byteValue();
         int deltaY = scene.levels[0].wrapHeight - p.yPos;
         int aim = targetX - Integer.signum(tilt) * (Math.min(deltaY, 590) - 25) / 2;
         int want = p.xPos > aim + 2 ? Canvas.LEFT : p.xPos < aim - 2 ? Canvas.RIGHT : 0;
         if (want != held) {
            if (held != 0) {
               Emulator.canvas.keyReleased(Emulator.canvas.getKeyCode(held));
            }
            if (want != 0) {
               Emulator.canvas.keyPressed(Emulator.canvas.getKeyCode(want));
            }
            held = want;
         }
         if (p.counter == 2 && GameCanvas.getState() == 2 && (want == 0 && Math.abs(tilt) <= 1 || deltaY < 420)) {
            Emulator.press(Canvas.FIRE);
            held = 0;
         }
         Thread.sleep(20);
      }
      Actor canopy = (Actor) field("canopy");
      assertTrue(canopy.visible);
      waitForPlayer("the open canopy", 5, 5000);
      int y = player().yPos;
      Thread.sleep(1500);
      int slow = player().yPos - y;
      Emulator.press(-6);
      y = player().yPos;
      Thread.sleep(1500);
      assertTrue("the left soft key speeds the descent", player().yPos - y > 3 * slow);
      // the wind, eased to one notch by now, shows as the arrow beside the tilt gauge
      int tilt = ((Byte) field("tiltAngle")).byteValue();
      Actor arrow = (Actor) field("windArrow");
      assertEquals(tilt != 0, arrow.visible);
      assertEquals(tilt < 0 ? 2 : tilt > 0 ? 6 : 0, arrow.visible ? arrow.frame : 0);
      while (player().counter == 5) {
         assertOnScreen(player());
         Thread.sleep(50);
      }
      waitForPlayer("the landing on the target", 9, 10000);
      waitForResultBox();
      assertEquals(6, GameCanvas.messageBox.pendingState);
      // dead centre: the middle fifth of the target
      int w = target.image.frameWidths[0];
      int x = player().xPos;
      assertEquals(x > target.xPos + 2 * w / 5 && x < target.xPos + 3 * w / 5, scene.lastHit);
      assertEquals(scene.lastHit, scene.finished);
      Emulator.press(Canvas.FIRE);
      // the results, then FIRE once the tally is done: the total beats the fifth high score
      Emulator.waitForCanvasState(9);
      assertEquals(6, Emulator.hud().screenId);
      assertEquals(scene.lastHit ? 20000 : 0, GameCanvas2.results[GameCanvas2.bonusSlot]);
      Emulator.hold(Canvas.FIRE);
      Emulator.waitForCanvasState(4);
      Emulator.release(Canvas.FIRE);
      assertEquals(5, Emulator.hud().screenId);
      Emulator.press(Canvas.DOWN);
      Emulator.press(-7);
      // the table of the difficulty with the new row
      assertEquals(4, GameCanvas2.state);
      assertEquals(4, Emulator.hud().screenId);
      assertEquals("A   ", GameCanvas2.highNames[0]);
      assertEquals(GameCanvas2.score, GameCanvas2.highScores[0]);
      assertTrue(GameCanvas2.score > 40000);
   }

   /** From the main menu through Select task to task 5, easiest, up to the closed opening box. */
   private static void start() throws Exception {
      if (Emulator.canvas == null) {
         Emulator.start();
         Emulator.press(Canvas.FIRE);
      }
      GameCanvas2.levelCleared[4][0] = true;
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.FIRE);
      assertEquals(11, Emulator.hud().screenId);
      // levels 2 and 3 are still locked, so two steps down from level 0 reach level 4
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.FIRE);
      assertEquals(2, Emulator.hud().screenId);
      Emulator.press(Canvas.FIRE);
      play();
   }

   /** From the briefing up to the closed opening box. */
   private static void play() throws Exception {
      Emulator.waitForCanvasState(6);
      // a short tap: a press still held on the next frame would close the opening box too
      Emulator.canvas.keyPressed(Emulator.canvas.getKeyCode(Canvas.FIRE));
      Emulator.waitForCanvasState(3);
      Emulator.canvas.keyReleased(Emulator.canvas.getKeyCode(Canvas.FIRE));
      Emulator.waitFor("the opening box", new Emulator.Condition() {
         public boolean holds() {
            return GameCanvas.getState() == 7;
         }
      }, 5000);
      scene = (GameScreen) GameCanvas2.scene;
      assertEquals(4, GameCanvas2.level);
      assertTrue(!scene.started);
      assertTrue(!player().visible);
      Emulator.press(Canvas.FIRE);
      assertTrue(scene.started);
      assertEquals(2, GameCanvas.getState());
      assertTrue(player().visible);
   }

   /** The round is over (state 3), then a second later the result box opens over the result. */
   private static void waitForResultBox() throws Exception {
      Emulator.waitFor("the round's end", new Emulator.Condition() {
         public boolean holds() {
            return GameCanvas.getState() == 3;
         }
      }, 10000);
      Emulator.waitFor("the result box", new Emulator.Condition() {
         public boolean holds() {
            return GameCanvas.getState() == 7;
         }
      }, 5000);
   }

   private static void waitForMainMenu() throws Exception {
      Emulator.waitForCanvasState(4);
      assertEquals(0, Emulator.hud().screenId);
   }

   private static Object field(String name) throws Exception {
      Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(scene);
   }

   private static Actor player() throws Exception {
      return (Actor) field("player");
   }

   /** The view follows the jumper. */
   private static void assertOnScreen(Actor p) {
      assertTrue("jumper on screen at " + p.computeY(), p.computeY() > 0 && p.computeY() < GameCanvas2.screenHeight);
   }

   private static void waitForPlayer(String what, final int counter, long millis) throws Exception {
      Emulator.waitFor(what, new Emulator.Condition() {
         public boolean holds() {
            try {
               return player().counter == counter;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      }, millis);
   }
}
