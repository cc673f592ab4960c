import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level 1 (PlayScene) played through keys: bar steps need FIRE inside a lane, digit steps the
 * matching digit key. A round chosen through Select task ends back in the main menu, where the
 * next test starts.
 */
public class Level1Test {
   static PlayScene scene;

   @BeforeClass
   public static void startEmulator() throws Exception {
      Emulator.start();
      Emulator.press(Canvas.FIRE);
   }

   static Object field(Object owner, Class<?> type, String name) throws Exception {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
   }

   static Object get(String name) throws Exception {
      return field(scene, PlayScene.class, name);
   }

   static void select(int row) throws Exception {
      while (((Byte) field(Emulator.hud(), MenuScreen.class, "selectedIndex")) != row) {
         Emulator.press(Canvas.DOWN);
      }
      Emulator.press(Canvas.FIRE);
   }

   static void waitFor(String what, Emulator.Condition condition, long millis) throws Exception {
      Emulator.waitFor(what, condition, millis);
   }

   /** Main menu -> Select task -> level 1 -> easiest; closes the opening box with FIRE. */
   static void openLevel() throws Exception {
      assertEquals(0, Emulator.hud().screenId);
      select(2);
      assertEquals(11, Emulator.hud().screenId);
      select(1);
      assertEquals(2, Emulator.hud().screenId);
      assertEquals(1, GameCanvas2.level);
      select(0);
      assertEquals(0, GameCanvas.difficulty);
      waitFor("the level to load", new Emulator.Condition() {
         public boolean holds() {
            return GameCanvas2.state == 6;
         }
      }, 30000);
      // FIRE is let go as soon as play begins, so it does not also close the opening box.
      int fire = Emulator.canvas.getKeyCode(Canvas.FIRE);
      Emulator.canvas.keyPressed(fire);
      waitFor("play", new Emulator.Condition() {
         public boolean holds() {
            return GameCanvas2.state == 3;
         }
      }, 10000);
      Emulator.canvas.keyReleased(fire);
      scene = (PlayScene) GameCanvas2.scene;
      waitFor("the opening box", new Emulator.Condition() {
         public boolean holds() {
            return GameCanvas.mode == 7;
         }
      }, 5000);
      Thread.sleep(500);
      assertEquals(7, GameCanvas.mode);
      assertFalse(scene.started);
      assertEquals(25, scene.pattern.length);
      Emulator.press(Canvas.FIRE);
      assertTrue(scene.started);
      assertEquals(2, GameCanvas.mode);
      assertEquals(0, scene.patternPos);
      assertEquals(0, scene.misses);
   }

   /** A short press, let go as soon as the scene has taken the key (it clears keyDown then). */
   static void tap(int key) throws Exception {
      int code = key >= Canvas.KEY_NUM0 ? key : Emulator.canvas.getKeyCode(key);
      Emulator.canvas.keyPressed(code);
      waitFor("the key to be taken", new Emulator.Condition() {
         public boolean holds() {
            return !GameCanvas2.keyDown;
         }
      }, 2000);
      Emulator.canvas.keyReleased(code);
   }

   /** Gives the pending step its answer when one is due: FIRE in a lane, or the right digit. */
   static void answer() throws Exception {
      if (GameCanvas.mode != 2 || ((Integer) get("resultCode")) != -1) {
         Thread.sleep(10);
      } else if (scene.pattern[scene.patternPos] == 14) {
         if (((Boolean) get("inLaneA")) || ((Boolean) get("inLaneB"))) {
            tap(Canvas.FIRE);
         } else {
            Thread.sleep(10);
         }
      } else if ((Boolean) get("awaitingInput")) {
         // The rule in handleAction: key code 49 + targetNumber.
         tap(Canvas.KEY_NUM1 + ((Integer) get("targetNumber")));
      } else {
         Thread.sleep(10);
      }
   }

   /**
    * FIRE closes the last box; the scene ends in the given state and, the level having been
    * chosen through Select task, the canvas returns to the main menu.
    */
   static void backToTheMenu(int state) throws Exception {
      Emulator.press(Canvas.FIRE);
      waitFor("the main menu", new Emulator.Condition() {
         public boolean holds() {
            return GameCanvas2.state == 4;
         }
      }, 5000);
      assertEquals(state, GameCanvas.mode);
      assertEquals(0, Emulator.hud().screenId);
   }

   @Test(timeout = 120000)
   public void crossedLanesCountFailuresUpToTheLoss() throws Exception {
      openLevel();
      waitFor("a failure", new Emulator.Condition() {
         public boolean holds() {
            return scene.misses == 1;
         }
      }, 10000);
      // The first step is a bar; its lane crossed without FIRE is a failure with text 95.
      assertEquals(GameCanvas2.getText(95), get("messageText"));
      assertEquals(0, scene.patternPos);
      assertEquals(7, GameCanvas.mode);
      waitFor("the loss", new Emulator.Condition() {
         public boolean holds() {
            return GameCanvas.mode == 7 && GameCanvas.messageBox.pendingState == 5;
         }
      }, 50000);
      assertEquals(6, scene.misses);
      assertEquals(0, scene.patternPos);
      backToTheMenu(5);
   }

   @Test(timeout = 120000)
   public void rightKeysAdvanceTheStepsAndWinDespiteAWrongKey() throws Exception {
      openLevel();
      int scroll = scene.levels[0].worldX;
      int pos = 0;
      while (scene.patternPos < 10) {
         answer();
         assertTrue(scene.patternPos >= pos);
         pos = scene.patternPos;
      }
      // Step 10 is the first digit step; the comrade takes over.
      assertEquals(11, scene.pattern[10]);
      assertEquals(1, scene.activeIndex);
      assertEquals(0, scene.misses);
      assertTrue(scene.levels[0].worldX > scroll);
      waitFor("a digit to answer", new Emulator.Condition() {
         public boolean holds() {
            try {
               return GameCanvas.mode == 2 && (Boolean) get("awaitingInput");
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      }, 5000);
      Actor comrade = scene.sprites[1];
      short x = comrade.xPos;
      // Key 1 (code 49) is never right: targetNumber is 1..8.
      tap(Canvas.KEY_NUM1);
      assertEquals(1, scene.misses);
      assertEquals(GameCanvas2.getText(96), get("messageText"));
      assertEquals(10, scene.patternPos);
      assertEquals(x, comrade.xPos);
      while (scene.patternPos == 10 && scene.misses == 1) {
         answer();
      }
      assertEquals(1, scene.misses);
      assertEquals(11, scene.patternPos);
      assertEquals(GameCanvas2.getText(94), get("messageText"));
      assertTrue(comrade.xPos > x);
      while (GameCanvas.mode != 3 && scene.misses == 1) {
         answer();
      }
      assertEquals(1, scene.misses);
      assertEquals(24, scene.patternPos);
      waitFor("the win", new Emulator.Condition() {
         public boolean holds() {
            return GameCanvas.mode == 7 && GameCanvas.messageBox.pendingState == 6;
         }
      }, 5000);
      assertFalse(scene.finished);
      backToTheMenu(6);
   }
}
