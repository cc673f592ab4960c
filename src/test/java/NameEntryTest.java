/*
 * Opens the name-entry screen (screen 5) over the main menu with a preset total, checks that the
 * right soft key refuses a blank name, then types a name and checks the new top row in memory and
 * in the record store, read back as a UTF string then an int.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NameEntryTest {
   @Test
   public void aHighTotalIsEnteredUnderANameThatIsNotBlank() throws Exception {
      Emulator.start();
      Emulator.press(Canvas.FIRE);
      // the last level's total, as the results screen hands it to the name entry
      GameCanvas2.score = 31500;
      GameCanvas2.clearBits = 5;
      Emulator.hud().setScreen((byte)5);

      // a blank name is not taken
      Emulator.press(-7);
      assertEquals(5, Emulator.hud().screenId);

      // DOWN steps the first field from blank to A, RIGHT moves on, two DOWNs make B, and the
      // right soft key accepts.
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.RIGHT);
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.DOWN);
      Emulator.press(-7);
      assertEquals(4, Emulator.hud().screenId);
      assertEquals("AB  ", GameCanvas2.highNames[0]);
      assertEquals(31500, GameCanvas2.highScores[0]);
      assertEquals(5, GameCanvas2.highFlags[0]);
      DataInputStream stored = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("ArShiE", false).getRecord(1)));
      assertEquals("AB  ", stored.readUTF());
      assertEquals(31500, stored.readInt());
   }
}
