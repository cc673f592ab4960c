import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
   @Test
   public void menuScreensRecordsAndQuit() throws Exception {
      Emulator.start();
      // as a game ended on a harder difficulty leaves it: the third difficulty was just unlocked
      java.lang.reflect.Field notice = GameCanvas2.class.getDeclaredField("noticeShown");
      notice.setAccessible(true);
      notice.setBoolean(Emulator.canvas, true);
      Emulator.press(Canvas.FIRE);
      // the notice opens once over the main menu, FIRE closes it
      Emulator.waitForCanvasState(8);
      assertEquals(0, Emulator.hud().screenId);
      Emulator.press(Canvas.FIRE);
      assertEquals(4, GameCanvas2.state);
      assertFalse(notice.getBoolean(Emulator.canvas));

      // Settings: Continue is disabled on a first run, so two steps down reach option 3.
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.FIRE);
      assertEquals(9, Emulator.hud().screenId);
      assertTrue(SoundPlayer.soundEnabled);
      Emulator.press(Canvas.FIRE);
      assertFalse(SoundPlayer.soundEnabled);
      // the vibration option below it can be chosen and switched on too
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.FIRE);
      assertTrue(SoundPlayer.vibrationEnabled);
      byte[] options = RecordStore.openRecordStore("ArSopt", false).getRecord(1);
      assertEquals(0, options[0]);
      assertEquals(1, options[1]);
      // read back as the next start does
      SoundPlayer.soundEnabled = true;
      GameCanvas2.persistSlot((byte)1, false);
      assertFalse(SoundPlayer.soundEnabled);
      Emulator.press(-7);
      assertEquals(0, Emulator.hud().screenId);

      // High scores: an empty store shows the empty name, right switches the difficulty tab.
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.FIRE);
      assertEquals(4, Emulator.hud().screenId);
      assertEquals(GameCanvas2.getText(87), GameCanvas2.highNames[0]);
      assertEquals(0, GameCanvas2.highScores[0]);
      Emulator.press(Canvas.RIGHT);
      assertEquals(1, GameCanvas.difficulty);
      Emulator.press(-7);
      assertEquals(0, Emulator.hud().screenId);

      // Help: the text wrapped in the box, down scrolls it.
      for (int i = 0; i < 4; i++) {
         Emulator.press(Canvas.DOWN);
      }
      Emulator.press(Canvas.FIRE);
      assertEquals(12, Emulator.hud().screenId);
      Emulator.press(Canvas.DOWN);
      assertEquals(1, ((Byte)Emulator.hudField("selectedIndex")).byteValue());
      Emulator.press(-7);
      assertEquals(0, Emulator.hud().screenId);

      // Level select: levels 0 and 1 are open on a first run, FIRE picks the difficulty.
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.FIRE);
      assertEquals(11, Emulator.hud().screenId);
      assertTrue(java.util.Arrays.equals(new boolean[]{true, true, false, false, false}, (boolean[])Emulator.hudField("optionEnabled")));
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.FIRE);
      assertEquals(2, Emulator.hud().screenId);
      assertEquals(1, GameCanvas2.level);
      Emulator.press(-7);
      assertEquals(11, Emulator.hud().screenId);
      Emulator.press(-7);
      assertEquals(0, Emulator.hud().screenId);

      // Quit: the right soft key asks, the left answer ends the program.
      Emulator.press(-7);
      Emulator.press(Canvas.LEFT);
      Emulator.press(Canvas.FIRE);
      Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
         public boolean holds() {
            return GameFactory.instance == null;
         }
      }, 10000);
      assertFalse(GameCanvas2.running);
      assertNull(GameFactory.instance);
   }
}
