/*
 * Saves progress through persistSlot, wipes the same fields, then picks Continue in the main menu
 * and checks that the level, difficulty, score and play time come back as saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContinueTest {
   @Test
   public void continueStartsTheSavedLevelWithTheSavedScore() throws Exception {
      Emulator.start();
      // progress as a won level 2 on the middle difficulty leaves it
      GameCanvas2.level = 3;
      GameCanvas.difficulty = 1;
      GameCanvas2.score = 1234;
      GameCanvas2.playTime = 56000L;
      GameCanvas2.persistSlot((byte)2, true);
      // Zeroed so the later asserts pass only if Continue restores the saved values.
      GameCanvas2.level = 0;
      GameCanvas.difficulty = 0;
      GameCanvas2.score = 0;
      GameCanvas2.playTime = 0L;

      // The first FIRE leaves the title for the main menu, screen 0.
      Emulator.press(Canvas.FIRE);
      assertEquals(0, Emulator.hud().screenId);
      // One DOWN moves the selection from the first row to Continue.
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.FIRE);
      Emulator.waitForCanvasState(6);
      assertTrue(GameCanvas2.scene instanceof GameScreen2);
      assertEquals(3, GameCanvas2.level);
      assertEquals(1, GameCanvas.difficulty);
      assertEquals(1234, GameCanvas2.score);
      assertEquals(56000L, GameCanvas2.playTime);
   }
}
