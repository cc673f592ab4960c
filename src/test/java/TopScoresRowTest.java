import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TopScoresRowTest {
   private static int number(String name) throws Exception {
      return ((Integer)Emulator.hudField(name)).intValue();
   }

   @Test
   public void aFourCharacterNameDotsAndASixDigitScoreStandApart() throws Exception {
      Emulator.start();
      Emulator.press(Canvas.FIRE);
      GameCanvas2.score = 531500;
      Emulator.hud().setScreen((byte)5);
      // "ABCD": DOWN steps each field from the blank to A, B, C and D
      for (int letter = 1; letter <= 4; letter++) {
         for (int i = 0; i < letter; i++) {
            Emulator.press(Canvas.DOWN);
         }
         Emulator.press(Canvas.RIGHT);
      }
      Emulator.press(-7);
      assertEquals(4, Emulator.hud().screenId);
      assertEquals("ABCD", GameCanvas2.highNames[0]);

      // the row as MenuScreen paints it: the label with its dots from the left, the score
      // right-aligned just left of the icon strip at the box's inner right edge
      String label = ((String[])Emulator.hudField("optionLabels"))[0];
      assertTrue(label, label.startsWith("1. ABCD.."));
      int labelEnd = 5 + number("marginX") + number("padding") + ((BitmapFont)Emulator.hudField("itemFont")).measureWidth(label);
      int stripWidth = ((javax.microedition.lcdui.Image[])Emulator.hudField("icons"))[0].getWidth();
      int boxRight = number("marginX") + number("width") - number("padding");
      int scoreX = boxRight - 8 - ((BitmapFont)Emulator.hudField("hintFont")).measureWidth("531500") - stripWidth;
      assertTrue(labelEnd + " < " + scoreX, labelEnd < scoreX);
   }
}
