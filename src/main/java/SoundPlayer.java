import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

//======================== SOUND

public final class SoundPlayer implements PlayerListener {

    public static boolean vibrationEnabled;
    public static boolean soundEnabled;
    
    // priority per track; a request only replaces a pending track of lower or equal priority
    private static final byte[] trackPriorities = new byte[] {
    	5,
    	3,
    	3,
    	3,
    	8,
    	8,
    	8,
    	4,
    	6,
    };

    private static int pendingTrack;
    private static int volumeLevel;
    private static boolean paused;
    
    private static boolean playing = false;
    private static int currentTrack;
    private static int currentPriority = 0;
    
    static final void startPending() {
    	// pendingTrack -1 means nothing is waiting.
    	if (pendingTrack >= 0) { // pending play
    		if (playing) { // stop the current track
	    		try {
	    			players[currentTrack].stop();
	    			currentTrack = -1;
	    			currentPriority = -1;
	    			playing = false;
	    		}
	    		catch (Exception e) {
	    			// the old track could not be stopped; it is let go so the new one can start
	    			playing = false;
	    		} 
    		}
    		
    		try {
				if (soundEnabled) {
					
				// wait while a track is still marked as playing
				while (playing && currentPriority >= 0) {
				
				}
				
				players[pendingTrack].start();
				playing = true;
				currentTrack = pendingTrack;
				currentPriority = trackPriorities[pendingTrack];
				
				// Cleared only after a successful start; if start throws, the request stays
				// pending.
				pendingTrack = -1;
				}
				
		}
		catch (Exception e) {
		    }
    		} //END - (pendingTrack >= 0)
    	}

    public static final void stopCurrent() { 
		if (playing) // if something is playing
    		try {
    			players[currentTrack].stop();
    			currentTrack = -1;
    			currentPriority = -1;
    			playing = false;
    		}
    		catch (Exception e) { 
    		}
    }

    public static final void requestTrack(int id) {
    	if (soundEnabled) { // enable switch
    	// The priority is claimed at request time, so lower-priority requests are refused until a
    	// stop or end of media resets it to -1.
    	if (trackPriorities[id] >= currentPriority) {
    		
    		currentPriority = trackPriorities[id];
    		pendingTrack = id;
    		
        } //END - (trackPriorities[id] >= currentPriority)
    	}
    } //END - requestTrack

    public static final void vibrate(int ms) {
    	if (vibrationEnabled == false) { // vibration off
    	}
    	else { // vibration on
    		Display.getDisplay(GameFactory.instance).vibrate(ms);
    	}
    }

    public static final void releaseAll() {
    	
    }
    

    // ===================================================================================
    // NON-STATIC functionality

    public void playerUpdate(Player player, String event, Object eventData){
    	// When the current track ends, the state is reset so that a request of any priority is
    	// accepted.
    	if (event == PlayerListener.END_OF_MEDIA &&
    		currentTrack >= 0 && player == players[currentTrack]) {
    		
    		currentTrack = -1;
    		currentPriority = -1;
    		playing = false;
    	}
    }

    public static Player[] players; // MIDI tunes and WAV effects
  


    /**
     * Closes and releases the player at index 4 to conserve memory
     */
    public void releaseMenuPlayer() {
        if (players[4] != null) {
            players[4].close();
            players[4] = null;
            System.gc();
        }
    }


    /**
     * Creates a player for each of the nine sound resources
     */
    public SoundPlayer() {
        players = new Player[9];
        InputStream is = null;
        int i = 0;
        // One failing resource ends the loop, and the players after it stay null.
        try {
            for (i = 0; i < players.length; ++i) {
                // Tracks 1 and 8 are WAV effects; the rest are MIDI files named "/<id>.mid".
                if (i != 1 && i != 8) {
                    is = this.getClass().getResourceAsStream(
                            "/" + i + ".mid");
                    players[i] = Manager.createPlayer(is, "audio/midi");
                } else {
                    is = this.getClass().getResourceAsStream(
                            "/" + i + ".wav");
                    players[i] = Manager.createPlayer(is, "audio/x-wav");
                }
                is = null;
                players[i].addPlayerListener(this);
            }
            is = null;
            System.gc();
        } catch (Exception ex) {
        }

        releaseAll();
    }
}
