import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
   // starts and stops per track, seen by players that stand in for the audio device this machine lacks
   private final int[] starts = new int[9];
   private final int[] stops = new int[9];
   private boolean stopFails;

   private Player player(final int track) {
      return (Player)Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class}, new InvocationHandler() {
         public Object invoke(Object proxy, Method method, Object[] args) throws MediaException {
            if (method.getName().equals("start")) {
               starts[track]++;
            } else if (method.getName().equals("stop")) {
               stops[track]++;
               if (stopFails) {
                  throw new MediaException("cannot stop");
               }
            }
            if (method.getReturnType() == long.class) {
               return Long.valueOf(0);
            }
            if (method.getReturnType() == int.class) {
               return Integer.valueOf(0);
            }
            return null;
         }
      });
   }

   @Test
   public void tracksStartByPriorityAndFollowTheMusicSetting() throws Exception {
      Emulator.start();
      for (int i = 0; i < 9; i++) {
         SoundPlayer.players[i] = player(i);
      }
      // The menu music (track 4) asked for at the title starts on the next frame.
      Emulator.waitFor("the menu music", new Emulator.Condition() {
         public boolean holds() {
            return starts[4] == 1;
         }
      }, 5000);

      // A request below the playing track's priority is refused.
      SoundPlayer.requestTrack(2);
      Thread.sleep(400);
      assertEquals(0, starts[2]);

      Emulator.press(Canvas.FIRE);
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.DOWN);
      Emulator.press(Canvas.FIRE);
      assertEquals(9, Emulator.hud().screenId);
      // Music off stops the track at once, and nothing starts while it is off.
      Emulator.press(Canvas.FIRE);
      assertFalse(SoundPlayer.soundEnabled);
      assertEquals(1, stops[4]);
      SoundPlayer.requestTrack(6);
      Thread.sleep(400);
      assertEquals(0, starts[6]);
      // Music on starts track 0.
      Emulator.press(Canvas.FIRE);
      assertTrue(SoundPlayer.soundEnabled);
      assertEquals(1, starts[0]);

      // A level start stops the current track and starts track 0 once play begins.
      Emulator.press(-7);
      Emulator.press(Canvas.FIRE);
      Emulator.press(Canvas.FIRE);
      Emulator.waitForCanvasState(6);
      assertEquals(1, stops[0]);
      Emulator.press(Canvas.FIRE);
      Emulator.waitFor("the level's track", new Emulator.Condition() {
         public boolean holds() {
            return starts[0] == 2;
         }
      }, 5000);

      // A track that cannot be stopped is let go, and the next one still starts.
      stopFails = true;
      SoundPlayer.requestTrack(6);
      Emulator.waitFor("the next track after a failed stop", new Emulator.Condition() {
         public boolean holds() {
            return starts[6] == 1;
         }
      }, 5000);
   }
}
