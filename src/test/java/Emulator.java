import javax.microedition.lcdui.Canvas;

/**
 * Starts the MIDlet headless in MicroEmulator, in this JVM, and sends keys to its canvas as the
 * phone would.
 */
class Emulator {
   static GameCanvas2 canvas;

   static GameCanvas2 start() throws Exception {
      Thread thread = new Thread(new Runnable() {
         public void run() {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameFactory"});
         }
      });
      thread.setDaemon(true);
      thread.start();
      waitFor("the main menu", new Condition() {
         public boolean holds() {
            return GameFactory.getCanvas() != null && GameCanvas2.state == 4;
         }
      }, 60000);
      canvas = GameFactory.getCanvas();
      return canvas;
   }

   static MenuScreen hud() throws Exception {
      java.lang.reflect.Field field = GameCanvas2.class.getDeclaredField("hud");
      field.setAccessible(true);
      return (MenuScreen)field.get(canvas);
   }

   /** A private field of the menu screen. */
   static Object hudField(String name) throws Exception {
      java.lang.reflect.Field field = MenuScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(hud());
   }

   interface Condition {
      boolean holds();
   }

   static void waitFor(String what, Condition condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(20);
      }
   }

   static void waitForCanvasState(final int state) throws Exception {
      waitFor("canvas state " + state, new Condition() {
         public boolean holds() {
            return GameCanvas2.state == state;
         }
      }, 30000);
   }

   /** Presses and releases a game action (Canvas.FIRE, UP, ...) or a raw key code (digits, -6, -7). */
   static void press(int key) throws Exception {
      // Held for about one frame of the canvas loop (150 ms), so the key acts once.
      canvas.keyPressed(code(key));
      Thread.sleep(170);
      release(key);
   }

   static void hold(int key) throws Exception {
      canvas.keyPressed(code(key));
      Thread.sleep(250);
   }

   static void release(int key) throws Exception {
      canvas.keyReleased(code(key));
      Thread.sleep(250);
   }

   private static int code(int key) {
      if (key < 0 || key >= Canvas.KEY_NUM0) {
         return key;
      }
      return canvas.getKeyCode(key);
   }
}
