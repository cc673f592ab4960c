import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScreen2 extends GameCanvas {

	/**
	 * Per-difficulty tables, indexed by GameCanvas.difficulty, so each needs exactly three
	 * entries.
	 */
	int[] stageDelays = new int[] { 2000, 1500, 1000 };
	byte[] maxActive = new byte[] { 1, 3, 5 };
	byte[] hitsToWin = new byte[] { 15, 20, 25 };
	int[] popDurations = new int[] { 2000, 900, 500 };

	protected int panelTop; // y position below the board levels
	private Actor cursor, cursorBlink; // cursor actor, blink marker

	private byte activeCount; // number of moles currently active
	private Actor moles[]; // mole actors
	private Actor hitMarkers[];
	private boolean moleUp[]; // track if moles are currently poking out

	// mole start positions, label positions, and animation frames

	static final int[] holeX = { 7, 65, 176, 14, 85, 144, 32, 63, 135 };
	/**
	 * Nine holes; index i is the hole for keypad digit i + 1, and all the per-hole arrays must
	 * keep this order.
	 */
	static final int[] holeY = { 37, 32, 40, 82, 53, 112, 107, 104, 115 };
	static final int[] labelX = { 8, 67, 160, 15, 104, 145, 34, 63, 118 };
	static final int[] labelY = { 3, 15, 40, 65, 54, 79, 75, 87, 118 };

	/**
	 * The first frame is the mole that can be hit; the others are swapped in after one pop
	 * duration, and hitting one of them counts as a miss.
	 */
	static final int[][] moleFrames = { { 3, 1 }, { 4, 2 }, { 4, 2 },
			{ 4, 2 }, { 4, 2 }, { 3, 1, 0 }, { 3, 1, 0 }, { 4, 2 }, { 4, 2 } };
	static final byte[] popDirections = { 4, 4, 6, 4, 2, 4, 4, 4, 6 }; // pop-up direction: 2 = right, 4 = up, 6 = left

	byte[] moleOffset; // in or out offset for moles
	byte[] moleSpeed; // in or out speed for moles

	private int messageTimer;
	private String message;
	private static final byte speedStep = 3; // in/out speed for moles in pixels/frame

	public void onKey(int action) {

	}

	/**
	 * Builds the three board levels top to bottom and leaves panelTop just below the last one.
	 * With these sizes panelTop goes 64 - 32 = 32, then 32 + 128 - 16 = 144, then 144 + 64 = 208.
	 */
	protected void initBoard() {
		panelTop = 0;

		levels = new Level[3];

		Level level = new Level((byte) 2);
		level.tileWidth = 32;
		level.tileHeight = 32;
		level.tileCountX = 4;
		level.tileCountY = 2;
		level.viewCols = GameCanvas2.screenWidth;
		level.viewRows = 64;
		level.originX = 0;
		level.originY = 0;
		level.mapCols = 4;
		level.mapRows = 2;
		level.reset(false, true);
		level.loadMap(0);
		levels[2] = level;

		level = new Level((byte) 7);
		level.tileWidth = 16;
		level.tileHeight = 16;
		level.tileCountX = 5;
		level.tileCountY = 10;
		level.mapCols = 11;
		level.mapRows = 8;
		level.viewCols = GameCanvas2.screenWidth;
		level.viewRows = level.mapRows * level.tileHeight;
		level.originX = 0;
		// panelTop has to be set before originY reads it.
		panelTop = levels[2].viewRows - 32;
		level.originY = panelTop;
		level.reset(false, true);
		level.loadMap(0);
		levels[1] = level;

		level = new Level((byte) 6);
		level.tileWidth = 16;
		level.tileHeight = 16;
		level.tileCountX = 8;
		level.tileCountY = 5;
		level.mapCols = 11;
		level.mapRows = 4;
		level.viewCols = GameCanvas2.screenWidth;
		level.viewRows = level.tileHeight * level.mapRows;
		level.originX = 0;
		panelTop += levels[1].viewRows;
		panelTop -= 16; // overlap the previous level
		level.originY = panelTop;
		level.reset(false, true);
		level.loadMap(0);
		level.setOrigin(176, 0);
		levels[0] = level;
		panelTop += levels[0].viewRows;
	}

	public void paint(Graphics g) {
		// Counted once per paint; the hint below blinks on even counts.
		GameCanvas.frameCount++;

		paintLevels(g);

		// Blacks out only the area below the board.
		g.setClip(0, panelTop, GameCanvas2.screenWidth, GameCanvas2.screenHeight
				- panelTop);

		g.setColor(0x0);
		g.fillRect(0, panelTop, GameCanvas2.screenWidth, GameCanvas2.screenHeight
				- panelTop);

		g.setColor(0x0);
		// The clip is reset to the full screen before the 10-pixel bottom strip; otherwise later
		// text would stay clipped to the panel.
		g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
		g.fillRect(0, GameCanvas2.screenHeight - 10, GameCanvas2.screenWidth,
				10);

		// draw actors
		paintActors(g);

		// setup font
		final BitmapFont font = canvas.fontCommand;
		font.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);

		// mole numbers
		for (int i = 0; i < moleUp.length; ++i)
			if (moleUp[i]) {
				font.setPosition(labelX[i], labelY[i]);
				// Labels are 1-based to match the keypad digit, and they show only while the mole
				// can be hit.
				font.drawText(((i + 1) + ""), g);
			}

		// message string
		if (messageTimer > 0) {
			// The message is centred horizontally at y 63, and messageTimer counts paints, so a
			// value of 15 shows it for 15 frames.
			final int messageWidth = font.measureWidth(message);
			messageTimer--;
			font.setPosition((GameCanvas2.screenWidth - messageWidth) / 2, 63);
			font.drawText(message, g);
		}

		// draw popup, if necessary
		GameCanvas.messageBox.draw(g);

		// draw hint, if necessary
		if (!started) {
			if ((GameCanvas.frameCount & 0x01) == 0 && GameCanvas.messageBox.portrait.visible) {
				font.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
				// 5 pixels in from the right edge and 5 pixels above the 10-pixel bottom strip.
				font.setPosition(GameCanvas2.screenWidth - textWidth - 5,
						GameCanvas2.screenHeight - font.glyphHeight - 5 - 10); // bottom-right
																	// corner
				font.drawText(text, g);
			}
		}
	}

	public void run() {
		releaseActors();
		GameCanvas.setState((byte) 0);

		text = GameCanvas2.getText(90);
		textWidth = canvas.fontCommand.measureWidth(text);

		// build the game board
		initBoard();

		messageTimer = 0;
		message = "";

		// rocks
		Actor actor = new Actor((byte) 28, false);
		actor.positionMode = 0;
		actor.setPosition(130, 100);
		addActor(actor, 12);

		actor = new Actor((byte) 28, false);
		actor.positionMode = 0;
		actor.setPosition(-40, 90);
		addActor(actor, 12);

		// cursor
		cursor = new Actor((byte) 33, true);
		cursor.positionMode = 0;
		cursor.setFrame(0);
		// With the clock starting near zero, this puts the last press more than the 300 ms blink
		// window in the past, so the blinker starts hidden.
		cursor.timeB = -300L;
		cursor.setPosition(GameCanvas2.centerX, levels[0].originY + 24);
		addActor(cursor, 10);

		// cursor blinker
		cursorBlink = new Actor((byte) 34, true);
		cursorBlink.positionMode = 0;
		cursorBlink.setFrame(0);
		cursorBlink.visible = false;
		// Places the blinker above the cursor, with the centres half of each frame height apart.
		cursorBlink.setPosition(cursor.xPos, cursor.yPos
				- cursor.getFrameHeight() / 2 - cursorBlink.getFrameHeight() / 2);
		addActor(cursorBlink, 14);

		// moles
		activeCount = 0;
		moleOffset = new byte[9];
		moleSpeed = new byte[9];
		moles = new Actor[9];
		hitMarkers = new Actor[9];
		moleUp = new boolean[9];
		for (int i = 0; i < moles.length; ++i) {
			// counter is the mole state: -1 idle, 0 rising, 1 up, 2 just hit, 3 going down.
			moles[i] = new Actor((byte) 29, false);
			moles[i].positionMode = 0;
			moles[i].setPosition(holeX[i], holeY[i]);
			moles[i].setFrame(moleFrames[i][0]);
			moles[i].mirrored = true;
			moleSpeed[i] = speedStep;
			moles[i].counter = -1; // idle state
			moleOffset[i] = 0;
			addActor(moles[i], 10);
			
			moleUp[i] = false;
			
			// hit marker
			hitMarkers[i] = new Actor((byte)35, true);
			hitMarkers[i].positionMode = 0;
			hitMarkers[i].visible = false;
			switch (popDirections[i]) {
			case 2: // swing right
				// The hit marker sits where the mole ends up when fully out, measured from its
				// first frame.
				hitMarkers[i].setPosition(holeX[i]+(moles[i].image.frameWidths[moles[i].frame]*3/2), holeY[i]+moles[i].image.frameHeights[moles[i].frame]/2);
				break;
			case 4: // swing up
				hitMarkers[i].setPosition(holeX[i]+(moles[i].image.frameWidths[moles[i].frame]/2), holeY[i]-moles[i].image.frameHeights[moles[i].frame]/2);
				break;
			case 6: // swing left
				hitMarkers[i].setPosition(holeX[i]-(moles[i].image.frameWidths[moles[i].frame]/2), holeY[i]+moles[i].image.frameHeights[moles[i].frame]/2);
				break;
			}
			addActor(hitMarkers[i], 11);
		}

		// clock
		GameCanvas.frameCount = 0;
		GameCanvas.startTime = 0;
		clock.setTime(0);
		addActor(clock, 50);

		onShow();

		// reset game state
		misses = 0;
		hits = 0;

		GameCanvas.setState((byte) 8);
		GameCanvas.paused = false;
		GameCanvas2.keyDown = false;
	}

	public void handleAction(int action) {
		// The digit keys are read from canvas.keyCode, not from action; action only drives the
		// navigation switch below.
		switch (canvas.keyCode) {
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM5:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM7:
		case Canvas.KEY_NUM8:
		case Canvas.KEY_NUM9:

			// ignore keys while input is locked
			if (GameCanvas.paused) break;
			
			final long now = GameCanvas2.frameTime;

			// KEY_NUM1 to KEY_NUM9 are consecutive key codes, so this gives a hole index of 0 to
			// 8.
			final int moleIndex = canvas.keyCode - Canvas.KEY_NUM1;
			Actor mole = moles[moleIndex];
			// Only a mole in the up state scores a hit or a miss; other presses just move the
			// cursor.
			if (mole.counter == 1) { // up
				// check frame
				if (mole.frame == moleFrames[moleIndex][0]) { // mole frame
					// Reaching the target locks input and goes to state 3; update then shows the
					// result one second later.
					if (++hits >= hitsToWin[GameCanvas.difficulty]) {
						canvas.sounds.requestTrack(6);
						GameCanvas.paused = true;
						GameCanvas.setState((byte) 3); // win
						lastEventTime = GameCanvas2.frameTime;
					} else {
						messageTimer = 15;
						message = GameCanvas2.getText(94);
						GameCanvas.messageBox.showMessage(GameCanvas2.getText(84),
								10, false);
						canvas.sounds.requestTrack(2);
						canvas.sounds.startPending();
					}
				} else {
					// increase miss counter
					GameCanvas.messageBox
							.showMessage(GameCanvas2
									.getText(7 + (Math.abs(GameCanvas.random
											.nextInt() % 17))), 2500, true);
					// abs(nextInt() % 17) is 0 to 16, so the popup text id is 7 to 23.
					messageTimer = 15;
					message = GameCanvas2.getText(98);
					canvas.sounds.vibrate(100);
					canvas.sounds.requestTrack(1);
					canvas.sounds.startPending();

					// Input is locked as soon as the limit is reached, so misses cannot pass it
					// and == is enough.
					if (++misses == missLimits[GameCanvas.difficulty]) {
						canvas.sounds.requestTrack(5); // end game
						GameCanvas.setState((byte) 3); // lose
						GameCanvas.paused = true;
						lastEventTime = GameCanvas2.frameTime;
					}
				}

				// down
				mole.counter = 2;
				mole.timeB = now; // the 300 ms pause counts from the hit
				moleUp[moleIndex] = false;
				activeCount--;
				hitMarkers[moleIndex].setFrame(0);
				hitMarkers[moleIndex].visible = true;
				hitMarkers[moleIndex].timeA = now;
			}
			// move cursor to indicate pressed key (+ blinking effect)
			switch (moleIndex % 3) {
			case 0: // left column
				cursor.setFrame(1);
				cursorBlink.setFrame(1);
				cursorBlink.setPosition(cursor.xPos
						- cursor.getFrameWidth() / 2 - 3, cursor.yPos
						- cursor.getFrameHeight() / 2
						- cursorBlink.getFrameHeight() / 2 + 2);
				break;

			case 1:
				cursor.setFrame(0);
				cursorBlink.setFrame(0);
				cursorBlink.setPosition(cursor.xPos, cursor.yPos
						- cursor.getFrameHeight() / 2
						- cursorBlink.getFrameHeight() / 2);
				break;

			case 2: // right column
				cursor.setFrame(2);
				cursorBlink.setFrame(2);
				cursorBlink.setPosition(cursor.xPos
						+ cursor.getFrameWidth() / 2 + 3, cursor.yPos
						- cursor.getFrameHeight() / 2
						- cursorBlink.getFrameHeight() / 2 + 2);
				break;
			}
			// Restarts the 300 ms blink window in updateMoles.
			cursor.timeB = now; // start blink delay
		}

		switch (action) {
		case Canvas.UP:
			switch (GameCanvas.mode) {
			case 7:
				GameCanvas.messageBox.scrollUp();
				break;
			}
			break;
		case Canvas.DOWN:
			switch (GameCanvas.mode) {
			case 7:
				GameCanvas.messageBox.scrollDown();
				break;
			}
			break;
		case Canvas.FIRE:
			switch (GameCanvas.mode) {
			case 7: // start game (close popup)
				// Only a popup shown with a 3000 ms timer can be closed with FIRE.
				if (GameCanvas.messageBox.timeB == 3000L
						&& GameCanvas.messageBox.close((byte) -1)) {
					if (!started) {
						text = null; // clear hint text
						textWidth = 0;
						GameCanvas.messageBox.resume();
						// -portraitWidth / 4 truncates toward zero, giving -23.
						GameCanvas.messageBox.movePortrait(
								-Transition.portraitWidth / 4, GameCanvas2.screenHeight
										- Transition.portraitHeight + 1 - 10); // move into position
						started = true;
					}

					GameCanvas2.keyDown = false;

				}
				break;
			}
			break;

		}
	}

	public void update() {

		if (GameCanvas.mode != -1) {
			switch (GameCanvas.mode) {
			case 3:
				// The win or lose popup appears only after a full second in state 3.
				if (GameCanvas2.frameTime - lastEventTime > 1000) { // 1 sec. delay
					finished = misses == 0;
					if (hits >= hitsToWin[GameCanvas.difficulty]) {
						GameCanvas.setState((byte) 6);
						GameCanvas.messageBox.showMessage(GameCanvas2.getText(79), 3000,
								false);
					} else {
						GameCanvas.setState((byte) 5); // end game message
						GameCanvas.messageBox.showMessage(GameCanvas2.getText(80), 3000,
								true);
					}
				}
				break;
			case 7:
				GameCanvas.messageBox.tick(); // advance the box
				break;
			case 9:
				GameCanvas.setState((byte) 2);
				GameCanvas.messageBox.showMessage(GameCanvas2.getText(5), 3000, false);
				canvas.sounds.requestTrack(0);
				break;

			
			}

			// Runs every tick outside mode -1, but returns at once until the game has started.
			updateMoles();
		}

	}

	private void updateMoles() {
		if (!started) {
			return;
		}

		final long now = GameCanvas2.frameTime;

		// update cursor blinker
		if (now - cursor.timeB < 300 && !GameCanvas.paused) // blink for 0.3 sec
																	// after a key press
			cursorBlink.visible = !cursorBlink.visible;
		else
			cursorBlink.visible = false;

		// random mole appears
		if (activeCount < maxActive[GameCanvas.difficulty] && !GameCanvas.paused) {
			// One random hole is tried per tick; if that hole is busy, no mole appears this tick.
			final byte hole = (byte) (Math.abs(GameCanvas.random.nextInt() % 9));
			if (moles[hole].counter == -1) { // if not being used
				++activeCount;
				moles[hole].setFrame(moleFrames[hole][0]);
				moleSpeed[hole] = speedStep;
				moles[hole].counter = 0; // move into position state (in)
			}
		}

		byte offset;
		for (int i = 0; i < moles.length; ++i) {
			Actor mole = moles[i];
			switch (mole.counter) {
			// Rising and going down share this code: a positive moleSpeed moves outward, and after
			// it is reversed at the top the mole retreats.
			case 0: // in
			case 3:
				// move mole from start position
				switch (popDirections[i]) {
				case 2: // swing right
					// check number moved
					offset = (byte) (moleOffset[i] + moleSpeed[i]);
					// With step 3 and a frame width of 20, the offsets run 3, 6 … 18, then 21 is
					// clamped to 20 and the mole is up. Going below 0 restores the positive speed
					// and makes the mole idle again.
					if (offset > mole.image.frameWidths[mole.frame]) {
						moleSpeed[i] = (byte) -moleSpeed[i]; // reverse
						offset = (byte) mole.image.frameWidths[mole.frame];
						mole.counter = 1; // up
						mole.timeB = now; // up timer
						moleUp[i] = true;
					} else if (offset < 0) {
						moleSpeed[i] = (byte) -moleSpeed[i]; // reverse
						offset = 0;
						mole.counter = -1; // back to idle
					}

					moleOffset[i] = offset;
					mole.setPosition(holeX[i] + offset, mole.yPos);
					mole.offsetX = mole.xPos + mole.image.frameWidths[mole.frame]- offset; // right edge
					mole.pivot = mole.yPos; // top edge pivot
					mole.baseX = offset; // clip width
					mole.clipTop = mole.image.frameHeights[mole.frame]; // clip height
					break;

				case 4: // swing up
					// check number moved
					offset = (byte) (moleOffset[i] + moleSpeed[i]);
					if (offset > mole.image.frameHeights[mole.frame]) {
						moleSpeed[i] = (byte) -moleSpeed[i]; // reverse
						offset = (byte) mole.image.frameHeights[mole.frame];
						mole.counter = 1; // up
						mole.timeB = now; // up timer
						moleUp[i] = true;
					} else if (offset < 0) {
						moleSpeed[i] = (byte) -moleSpeed[i]; // reverse
						offset = 0;
						mole.counter = -1; // back to idle
					}

					moleOffset[i] = offset;
					mole.offsetX = mole.xPos;
					mole.pivot = holeY[i] - offset; // top edge as pivot
					mole.clipTop = offset; // clip height
					mole.baseX = mole.image.frameWidths[mole.frame]; // clip
																	// width
					mole.setPosition(mole.xPos, holeY[i] - offset);
					break;

				case 6: // swing left
					// check number moved
					offset = (byte) (moleOffset[i] + moleSpeed[i]);
					if (offset > mole.image.frameWidths[mole.frame]) {
						moleSpeed[i] = (byte) -moleSpeed[i]; // reverse
						offset = (byte) mole.image.frameWidths[mole.frame];
						mole.counter = 1; // up
						mole.timeB = now; // up timer
						moleUp[i] = true;
					} else if (offset < 0) {
						moleSpeed[i] = (byte) -moleSpeed[i]; // reverse
						offset = 0;
						mole.counter = -1; // back to idle
					}

					moleOffset[i] = offset;
					mole.setPosition(holeX[i] - offset, mole.yPos);
					mole.offsetX = holeX[i] - offset; // left edge
					mole.pivot = mole.yPos; // top edge pivot
					mole.baseX = offset; // clip width
					mole.clipTop = mole.image.frameHeights[mole.frame]; // clip
																		// height
					break;
				}
				break;

			case 1: // up -timer
				// The mole stays up for two pop durations. After the first one it may swap to a
				// decoy frame once, with an even chance. The mole's draw layer marks that check:
				// 100 once done (which also brings the mole to the front), 11 clears it as it goes down.
				if (now - mole.timeB > popDurations[GameCanvas.difficulty] * 2) { // wait for timer (double the pop duration)
					mole.layer = 11;
					mole.counter = 3; // go down state
					activeCount--; // free up a slot
					moleUp[i] = false;
				} else if (mole.layer < 100 // not yet checked for swapping
						&& now - mole.timeB > popDurations[GameCanvas.difficulty]) { // wait for timer,
																	// schedules frame
					mole.layer = 100;
					if (mole.frame == moleFrames[i][0] // mole frame
							&& GameCanvas.random.nextInt() >= 0) {
						// For two-frame holes this always picks frame index 1; for three-frame
						// holes it picks 1 or 2.
						mole.setFrame(moleFrames[i][1
								+ Math.abs(GameCanvas.random.nextInt() % (moleFrames[i].length - 1))]);

						// A decoy hides the number label.
						moleUp[i] = false;
					}
				}
				break;

			case 2: // down
				// timeB was set at the hit, so these 300 ms are counted from the hit.
				if (now - mole.timeB > 300) { // wait for timer
					mole.counter = 3; // return to the going-down state
					moleUp[i] = false;
				}
				break;
			}
			
			//hide hit marker
			Actor marker = hitMarkers[i];
			// The marker shows frame 0, switches to frame 1 after 100 ms, and is hidden 100 ms
			// later.
			if (marker.visible && now - marker.timeA > 100) {
				marker.timeA = now;
				if (marker.frame > 0) { // hide
					marker.visible=false;
				}
				else { // swap
					marker.setFrame(1);
				}
			}
		}
	}
}
