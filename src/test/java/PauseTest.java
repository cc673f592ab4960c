import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest {
   @Test
   public void pauseMenuContinuesTheLevelAndQuitsToTheTitle() throws Exception {
      Emulator.start();
      Emulator.press(Canvas.FIRE);
      // New game on the easiest difficulty, then FIRE on the press line
      Emulator.press(Canvas.FIRE);
      Emulator.press(Canvas.FIRE);
      Emulator.waitForCanvasState(6);
      // a short tap, so FIRE is not still down when the scene opens its first box
      int fire = Emulator.canvas.getKeyCode(Canvas.FIRE);
      Emulator.canvas.keyPressed(fire);
      Emulator.waitForCanvasState(3);
      Emulator.canvas.keyReleased(fire);
      final GameScene scene = (GameScene)GameCanvas2.scene;
      Emulator.waitFor("play", new Emulator.Condition() {
         public boolean holds() {
            return GameCanvas.getState() == 7 && scene.clock.millis == 0;
         }
      }, 5000);
      Emulator.press(Canvas.FIRE);
      Emulator.waitFor("the clock", new Emulator.Condition() {
         public boolean holds() {
            return scene.clock.millis > 0;
         }
      }, 5000);

      // The right soft key pauses: the in-game menu shows and the clock stands still.
      Emulator.press(-7);
      assertEquals(4, GameCanvas2.state);
      assertEquals(3, Emulator.hud().screenId);
      assertEquals(1, GameCanvas.getState());
      final long paused = scene.clock.millis;
      Thread.sleep(500);
      assertEquals(paused, scene.clock.millis);

      // Continue goes on playing where the level stood.
      Emulator.press(Canvas.FIRE);
      assertTrue(GameCanvas2.running);
      assertEquals(3, GameCanvas2.state);
      Emulator.waitFor("the clock to run again", new Emulator.Condition() {
         public boolean holds() {
            return scene.clock.millis > paused;
         }
      }, 5000);

      // Quit to title asks (text 54); the left answer ends the scene and shows the main menu.
      Emulator.press(-7);
      for (int i = 0; i < 4; i++) {
         Emulator.press(Canvas.DOWN);
      }
      Emulator.press(Canvas.LEFT);
      Emulator.press(Canvas.FIRE);
      Emulator.press(Canvas.LEFT);
      Emulator.press(Canvas.FIRE);
      Emulator.waitForCanvasState(4);
      assertEquals(0, Emulator.hud().screenId);
      assertEquals(-1, GameCanvas.getState());
      assertTrue(GameCanvas2.running);
   }
}
