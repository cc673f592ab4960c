/*
 * MIDlet entry point that owns the single game canvas. The constructor builds the canvas, and the
 * first startApp runs it on its own thread and puts it on the display. pauseApp reports the pause
 * and forwards a back key to the canvas. shutdown stops the canvas loop and destroys the MIDlet.
 * showAlarm shows a message in an alert that stays until dismissed.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameFactory extends MIDlet {
   private static GameCanvas2 canvas = null;
   public static GameFactory instance;

   public GameFactory() {
      canvas = new GameCanvas2();
   }

   public void startApp() {
      // startApp is called again when the MIDlet resumes after a pause, so the instance check
      // keeps a second canvas thread from starting.
      if (instance == null) {
         instance = this;
         (new Thread(canvas)).start();
         Display.getDisplay(this).setCurrent(canvas);
      }

   }

   public void pauseApp() {
      this.notifyPaused();
      if (canvas != null) {
         canvas.simulateBackKey();
      }

   }

   public void destroyApp(boolean unconditional) {
   }

   public static void shutdown() {
      // The canvas loop flag is cleared before the MIDlet reports itself destroyed.
      GameCanvas2.running = false;
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   public static GameCanvas2 getCanvas() {
      return canvas;
   }

   public static void showAlarm(String message, Exception error) {
      Alert alert = new Alert("ALARM", message, null, AlertType.INFO);
      // The alert stays until dismissed.
      alert.setTimeout(Alert.FOREVER);
      if (error != null) {
         error.printStackTrace();
      }

      System.out.println(new StringBuffer().append("ALARM ").append(message).toString());
      Display.getDisplay(instance).setCurrent(alert);
   }
}
