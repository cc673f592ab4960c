/*
 * Checks that the MIDlet starts on the title screen (screen 1) and that FIRE opens the main menu
 * (screen 0) in state 4.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
   @Test
   public void startShowsTheTitleAndFireOpensTheMainMenu() throws Exception {
      Emulator.start();
      assertEquals(1, Emulator.hud().screenId);
      Emulator.press(Canvas.FIRE);
      assertEquals(4, GameCanvas2.state);
      assertEquals(0, Emulator.hud().screenId);
   }
}
