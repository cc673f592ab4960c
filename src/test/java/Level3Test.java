import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class Level3Test {
   static GameScreen2 scene;

   /** From the main menu: Select task, level 3, the given difficulty row, through to the first mole. */
   static void startRound(int difficulty) throws Exception {
      Emulator.press(Canvas.DOWN); // Continue is disabled on a first run
      Emulator.press(Canvas.FIRE);
      assertEquals(11, Emulator.hud().screenId);
      Emulator.press(Canvas.DOWN); // level 1
      Emulator.press(Canvas.DOWN); // level 2 is locked, so level 3
      Emulator.press(Canvas.FIRE);
      assertEquals(3, GameCanvas2.level);
      assertEquals(2, Emulator.hud().screenId);
      for (int i = 0; i < difficulty; i++) Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.FIRE);
      Emulator.waitForCanvasState(6);
      // A short tap: a FIRE still held when the opening box appears would close it at once.
      tap(Canvas.FIRE, "the scene", new Emulator.Condition() {
         public boolean holds() { return GameCanvas2.state != 6; }
      });
      scene = (GameScreen2) GameCanvas2.scene;
      Emulator.waitFor("the opening box", new Emulator.Condition() {
         public boolean holds() { return GameCanvas.getState() == 7; }
      }, 5000);
      assertEquals(difficulty, GameCanvas.difficulty);
      assertFalse(scene.started);
      tap(Canvas.FIRE, "play", new Emulator.Condition() {
         public boolean holds() { return scene.started; }
      });
      Emulator.waitFor("the box closing", new Emulator.Condition() {
         public boolean holds() { return GameCanvas.getState() == 2; }
      }, 1000);
   }

   /** Holds a key until the scene has taken it (a held key reaches the scene once a frame). */
   static void tap(int key, String what, Emulator.Condition taken) throws Exception {
      int code = key >= Canvas.KEY_NUM0 ? key : Emulator.canvas.getKeyCode(key);
      Emulator.canvas.keyPressed(code);
      try {
         Emulator.waitFor(what, taken, 5000);
      } finally {
         Emulator.canvas.keyReleased(code);
      }
   }

   static Emulator.Condition counted(final int hits, final int misses) {
      return new Emulator.Condition() {
         public boolean holds() { return GameCanvas.hits != hits || scene.misses != misses; }
      };
   }

   static Object field(String name) throws Exception {
      Field f = GameScreen2.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(scene);
   }

   /** Waits for a mole that is up on its first frame (hittable) or on a decoy frame; returns its hole. */
   static int waitForMole(final boolean decoy) throws Exception {
      final Actor[] moles = (Actor[]) field("moles");
      final int[] found = { -1 };
      Emulator.waitFor(decoy ? "a decoy" : "a mole", new Emulator.Condition() {
         public boolean holds() {
            for (int i = 0; i < 9; i++) {
               if (moles[i].counter == 1 && (moles[i].frame == GameScreen2.moleFrames[i][0]) != decoy) {
                  found[0] = i;
                  return true;
               }
            }
            return false;
         }
      }, 30000);
      return found[0];
   }

   @Test
   public void digitKeysHitMolesAndMissDecoysUntilTheRoundIsWonOrLost() throws Exception {
      Emulator.start();
      // Saved progress: level 3 reached on every difficulty.
      for (int i = 0; i < 3; i++) GameCanvas2.levelCleared[3][i] = true;
      Emulator.press(Canvas.FIRE);

      // Hardest: two misses on decoys lose the round.
      startRound(2);
      Actor cursor = (Actor) field("cursor");
      for (int miss = 1; miss <= 2; miss++) {
         int hole = waitForMole(true);
         assertFalse(((boolean[]) field("moleUp"))[hole]); // a decoy shows no digit
         tap(Canvas.KEY_NUM1 + hole, "a miss", counted(0, miss - 1));
         assertEquals(miss, scene.misses);
         assertEquals(0, GameCanvas.hits);
         assertEquals(hole % 3 == 0 ? 1 : hole % 3 == 1 ? 0 : 2, cursor.frame);
      }
      assertTrue(GameCanvas.paused);
      Emulator.waitFor("the lost box", new Emulator.Condition() {
         public boolean holds() { return GameCanvas.getState() == 7 && GameCanvas.messageBox.timeB == 3000; }
      }, 5000);
      tap(Canvas.FIRE, "the box closing", new Emulator.Condition() {
         public boolean holds() { return GameCanvas.getState() == 5; }
      });
      Emulator.waitForCanvasState(4);
      assertEquals(0, Emulator.hud().screenId);

      // Easiest: fifteen hits win the round.
      startRound(0);
      for (int hit = 1; hit <= 15; hit++) {
         int hole = waitForMole(false);
         assertTrue(((boolean[]) field("moleUp"))[hole]); // labelled with its digit
         tap(Canvas.KEY_NUM1 + hole, "a hit", counted(hit - 1, 0));
         assertEquals(hit, GameCanvas.hits);
         assertEquals(0, scene.misses);
         assertFalse(((boolean[]) field("moleUp"))[hole]); // knocked down, its digit gone
      }
      Emulator.waitFor("the won box", new Emulator.Condition() {
         public boolean holds() { return GameCanvas.getState() == 7 && GameCanvas.messageBox.timeB == 3000; }
      }, 5000);
      tap(Canvas.FIRE, "the box closing", new Emulator.Condition() {
         public boolean holds() { return GameCanvas.getState() == 6; }
      });
      assertTrue(scene.finished); // a round without a miss
      // A task picked from Select task returns to the main menu.
      Emulator.waitForCanvasState(4);
      assertEquals(0, Emulator.hud().screenId);
   }
}
