import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One MIDlet per JVM: the loss ends on the main menu, where the win test starts.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level0Test {
   /** Holds the key until the game has taken it (a busy machine can miss a short press). */
   private static void pressUntil(int key, Emulator.Condition taken) throws Exception {
      Emulator.hold(key);
      Emulator.waitFor("the key to be taken", taken, 10000);
      Emulator.release(key);
   }

   /** New game on the given difficulty row, through the briefing and the opening message box. */
   private static GameScene startLevel0(int row) throws Exception {
      if (Emulator.canvas == null) {
         Emulator.start();
         Emulator.press(Canvas.FIRE);
      }
      assertEquals(4, GameCanvas2.state);
      assertEquals(0, Emulator.hud().screenId);
      Emulator.press(Canvas.FIRE);
      assertEquals(2, Emulator.hud().screenId);
      for (int i = 0; i < row; i++) {
         Emulator.press(Canvas.DOWN);
      }
      Emulator.press(Canvas.FIRE);
      Emulator.waitForCanvasState(6);
      assertEquals(13, Emulator.hud().screenId);
      assertTrue(GameCanvas2.scene instanceof GameScene);
      assertEquals(8, GameCanvas.getState());
      // a short tap: a FIRE still held a frame after the scene opens would close its first box too
      int fire = Emulator.canvas.getKeyCode(Canvas.FIRE);
      Emulator.canvas.keyPressed(fire);
      Emulator.waitForCanvasState(3);
      Emulator.canvas.keyReleased(fire);
      Emulator.waitFor("the opening message", new Emulator.Condition() {
         public boolean holds() {
            return GameCanvas2.state == 3 && GameCanvas.getState() == 7;
         }
      }, 5000);
      assertEquals(row, GameCanvas.difficulty);
      final GameScene scene = (GameScene)GameCanvas2.scene;
      assertEquals(expected(2), text(scene));
      // the clock stands still while the opening box waits
      Thread.sleep(500);
      assertEquals(0, scene.clock.millis);
      assertEquals(7, GameCanvas.getState());
      pressUntil(Canvas.FIRE, new Emulator.Condition() {
         public boolean holds() {
            return scene.started;
         }
      });
      return scene;
   }

   /** The text in the message box, without spaces and line breaks. */
   private static String text(GameScene scene) throws Exception {
      Field lines = Transition.class.getDeclaredField("lines");
      lines.setAccessible(true);
      StringBuilder all = new StringBuilder();
      for (String line : (String[])lines.get(GameCanvas.messageBox)) {
         all.append(line);
      }
      return all.toString().replaceAll(" ", "");
   }

   private static String expected(int id) {
      return GameCanvas2.getText(id).replaceAll("[ |~]", "");
   }

   private static int field(GameScene scene, String name) throws Exception {
      Field field = GameScene.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.getInt(scene);
   }

   /** Waits for the next prompt and returns its index. */
   private static int nextPrompt(final GameScene scene) throws Exception {
      Emulator.waitFor("a prompt", new Emulator.Condition() {
         public boolean holds() {
            try {
               return GameCanvas.getState() == 7 && field(scene, "pendingAction") == -1;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      }, 10000);
      int choice = field(scene, "choice");
      assertEquals(expected(62 + choice), text(scene));
      assertEquals((choice + 1) * 2, scene.cursor.frame);
      return choice;
   }

   /** Waits until the message box waits with the given text. */
   private static void waitForMessage(final GameScene scene, final int id) throws Exception {
      Emulator.waitFor("text " + id, new Emulator.Condition() {
         public boolean holds() {
            try {
               return GameCanvas.getState() == 7 && text(scene).equals(expected(id));
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      }, 10000);
   }

   private static void pressUntilCanvasState(final int state) throws Exception {
      pressUntil(Canvas.FIRE, new Emulator.Condition() {
         public boolean holds() {
            return GameCanvas2.state == state;
         }
      });
   }

   @Test
   public void rightKeysWinTheRound() throws Exception {
      final GameScene scene = startLevel0(0);
      for (int turn = 0; turn < 20; turn++) {
         int choice = nextPrompt(scene);
         final int hits = turn + 1;
         pressUntil(Canvas.KEY_NUM1 + choice, new Emulator.Condition() {
            public boolean holds() {
               return GameCanvas.hits == hits;
            }
         });
      }
      assertEquals(0, scene.misses);
      waitForMessage(scene, 79);
      long played = scene.clock.millis;
      assertTrue(played > 0);
      Thread.sleep(500);
      assertEquals(played, scene.clock.millis);
      pressUntilCanvasState(9);
      assertEquals(6, GameCanvas.getState());
      assertEquals(6, Emulator.hud().screenId);
      assertEquals(20, GameCanvas.hits);

      // The progress is saved with the next level, and FIRE after the tally starts that level.
      assertTrue(GameCanvas2.hasSaveData);
      DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("ArSload", false).getRecord(1)));
      assertTrue(saved.readBoolean());
      saved.readLong();
      saved.readByte();
      assertEquals(GameCanvas2.score, saved.readInt());
      assertEquals(1, saved.readByte());
      assertTrue(GameCanvas2.levelCleared[1][0]);
      pressUntil(Canvas.FIRE, new Emulator.Condition() {
         public boolean holds() {
            return GameCanvas2.scene instanceof PlayScene;
         }
      });
      assertEquals(1, GameCanvas2.level);
   }

   @Test
   public void missesLoseTheRound() throws Exception {
      final GameScene scene = startLevel0(1);
      // no key within the time limit: a miss
      nextPrompt(scene);
      Emulator.waitFor("the time limit", new Emulator.Condition() {
         public boolean holds() {
            return scene.misses == 1;
         }
      }, 10000);
      for (int miss = 1; miss < 4; miss++) {
         int choice = nextPrompt(scene);
         final int misses = miss + 1;
         pressUntil(Canvas.KEY_NUM1 + (choice + 1) % 6, new Emulator.Condition() {
            public boolean holds() {
               return scene.misses == misses;
            }
         });
      }
      assertEquals(0, GameCanvas.hits);
      waitForMessage(scene, 80);
      pressUntilCanvasState(4);
      assertEquals(5, GameCanvas.getState());
      assertEquals(0, Emulator.hud().screenId);
      assertEquals(4, scene.misses);
      // the retry penalty waits in the results for the next try
      assertEquals(2500, GameCanvas2.results[GameCanvas2.penaltySlot]);
   }
}
