/*
 * Runs one maze round. run() loads a per-frame collision model for the player and a packed maze
 * file, then scatters hazards, obstacles and one goal over a wrapping field, recording each in a
 * half-cell grid. On each tick, update() gathers the grid cells around the view, tests them
 * against the player in checkCollisions, advances the tank's state machine in steerTank and ages
 * effects in updateFrame. The tank state lives in playerSprite.counter: 0 idle with a spinning
 * direction indicator, 1 turning toward the chosen direction, 2 moving, 3 a short coast after a
 * long move. Movement scrolls the level, while the player stays at the screen center. Hazard hits
 * count misses, and either reaching the miss limit or getting near the goal puts the game in mode
 * 3, which update() resolves one second later.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Uses clock, text, textWidth, started, misses, missLimits, lastEventTime, levels and canvas
 * unqualified, so they are inherited. The one-letter-named types are used only as the code below
 * shows.
 */
public class BattleScreen extends GameCanvas {
	/**
	 * The player never moves on screen, so checkCollisions measures every distance from this fixed
	 * screen-center point.
	 */
	private int playerX = GameCanvas2.centerX;
	private int playerY = GameCanvas2.centerY;
	private int rightBound = GameCanvas2.screenWidth;
	private int bottomBound = GameCanvas2.screenHeight;
	private Actor playerSprite;
	private long lastShakeTime;
	/**
	 * The first bytes are indexed by playerSprite.frame and give the offset of that frame's list.
	 * Each list is a rectangle count followed by bx, by, bw, bh per rectangle, measured from 16
	 * pixels up and left of the player center. Values are signed bytes, so offsets above 127 would
	 * read as negative.
	 */
	private byte[] collisionData; // per frame: offset table, then rectangle lists
	private boolean playerOnTop;
	private Actor[] effects; // trace effects
	private int effectCount; // number of active effects
	private int markerX, markerY; // last marker position
	private int lastMarkerState;
	private Actor[] fieldObjects;
	private short fieldObjectCount;
	/**
	 * Indexed by half-cell coordinates (xPos / 16 with 32-pixel tiles). A later object on the same
	 * cell overwrites the earlier index.
	 */
	private short[][] cellGrid; // occupancy grid, index into fieldObjects or -1
	private short[] visibleCells; // indexes into fieldObjects near the view
	private short visibleCellCount;
	private int cellSize;
	private long lastActivityTime; // last activity, used for the idle reminder
	Level player;
	/**
	 * Rows are indexed by difficulty and columns are the far, middle and near thresholds on
	 * Manhattan distance used for hazards in checkCollisions.
	 */
	private short[][] sightDistances = { { 100, 70, 50 },
			{ 80, 60, 40 }, { 70, 50, 30 } }; // visibility distances per difficulty
	private Actor overlaySprite;
	private Actor flashSprite;
	Actor targetSprite;
	private Actor[] indicators; // direction indicators around the player
	private Component chosenIndicatorImage;
	private Component otherIndicatorImage;
	/**
	 * Index of the chosen indicator, in the layout of indicatorX/Y. Adding spinStep of -1 moves
	 * clockwise.
	 */
	private byte heading = 0; // spinning direction index
	private int spinStep = -1;
	private long lastReverseTime;
	private long lastHeadingTime;
	/**
	 * Index 0 is above the center, and rising indexes go counterclockwise: 2 is left, 4 below and
	 * 6 right. zoneOf and tryMove use the same numbering.
	 */
	static final short indicatorX[] = { 0, -21, -31, -21, 0, 21, 31, 21, };
	static final short indicatorY[] = { -33, -24, -2, 20, 29, 20, -2, -24, };
	private Actor goalSprite;
	private Actor radarSprite;

	private final int lefX = 40 + 1;
	private final int lefY = lefX;
	private final int depth = 3;
	/**
	 * Indexed like zoneOf's result and reset to all true at the start of every checkCollisions
	 * pass, so a block lasts only until the next pass.
	 */
	private boolean[] freeDirections = new boolean[8]; // directions not blocked by obstacles

	/**
	 * Builds the single level with 32-pixel tiles, a view the size of the screen and an 8 by 8
	 * map, then loads map 0. wrapWidth and wrapHeight are read from it afterwards in run().
	 */
	protected void initPlayer() {
		levels = new Level[1];
		player = new Level((byte) 1);
		player.tileWidth = 32;
		player.tileHeight = player.tileWidth;
		player.tileCountX = 7;
		player.tileCountY = 2;
		player.viewCols = GameCanvas2.screenWidth;
		player.viewRows = GameCanvas2.screenHeight;
		player.originX = 0;
		player.originY = 0;
		player.mapCols = 8;
		player.mapRows = player.mapCols;
		player.reset(true, true);
		player.loadMap(0);
		levels[0] = player;
	}

	public void run() {
		// Sets the state to -1 and drops references held from an earlier round, so run() can start
		// a fresh round.
		releaseActors();

		GameCanvas.setState((byte) 0);
		// Puts the idle timer 2 seconds ahead, so the reminder in updateFrame needs 8.5 seconds of
		// no activity the first time.
		lastActivityTime = GameCanvas2.frameTime + 2000;
		// hint to player
		text = GameCanvas2.getText(90);
		BitmapFont font = canvas.fontCommand;
		textWidth = font.measureWidth(text);

		initPlayer();

		playerSprite = new Actor((byte) 0, true);
		playerSprite.setPosition(GameCanvas2.centerX, GameCanvas2.centerY);
		playerSprite.setFrame(0);
		playerSprite.timeA = 0;
		playerSprite.positionMode = 0;
		markerX = playerSprite.xPos + 100;
		markerY = playerSprite.yPos + 100;

		// Frame 0 was just set, so this starts as 0, a heading state. A first turn (state 4)
		// therefore drops a trace in addMarker.
		lastMarkerState = playerSprite.frame % 4;

		try { // load collision model of the player
			// After a 3-byte header, the next four bytes form a little-endian size. For example,
			// bytes 16, 1, 0, 0 give 16 + 256 = 272 bytes of model data.
			InputStream in = this.getClass().getResourceAsStream("/tankCol.bin");
			in.skip(3);
			collisionData = new byte[(in.read() & 255) + ((in.read() & 255) << 8)
					+ ((in.read() & 255) << 16) + ((in.read() & 255) << 24)];
			new DataInputStream(in).readFully(collisionData);
			in.close();
		} catch (Exception e) {
		}

		// Chosen and other indicator images, swapped onto the indicator actors by setIndicators.
		chosenIndicatorImage = GameCanvas.getEntry(GameCanvas.findEntry((byte) 1));
		otherIndicatorImage = GameCanvas.getEntry(GameCanvas.findEntry((byte) 2));

		// direction indicators around the player
		indicators = new Actor[8];
		for (int i = 0; i < indicators.length; i++) {
			indicators[i] = new Actor((byte) 2, true);
			indicators[i].positionMode = 0;
			indicators[i].setFrame(i);
			indicators[i].setPosition(indicatorX[i] + GameCanvas2.centerX, indicatorY[i] + GameCanvas2.centerY);
			addActor(indicators[i], 15);
		}
		// Hides all eight indicators until tank mode 2 shows them.
		setIndicators(false, false);

		clock.setTime(0);
		addActor(clock, 50);

		// The field is twice the level's wrap size in each axis. The grid, the radar scale and the
		// visible-cell wrapping all use these values.
		GameCanvas.fieldPixelWidth = player.wrapWidth * 2;
		GameCanvas.fieldPixelHeight = player.wrapHeight * 2;

		// load maze
		byte[][] tilesMain = null;
		byte[][] tilesStart = null;
		int len = 0, sw = 0;
		try {
			InputStream in = this.getClass().getResourceAsStream("/BattleField.bfd");
			// The file starts with sw, then holds one section for each of the three difficulties:
			// a count byte, that many packed sets, a start-count byte and that many start sets.
			// Each set holds (2*sw-1)*sw tiles at 2 bits each, rounded up to whole bytes. For
			// example, sw = 5 gives 45 tiles, which rounds up to 12 bytes.
			sw = in.read();
			for (int k = 0; k < 3; k++) {
				int count = in.read();
				// Recomputed as a tile count on each pass, because the skip branch overwrites len
				// with a byte count.
				len = (sw * 2 - 1) * sw;
				if (k != GameCanvas.difficulty) {
					// skip both tile sets of this level, 4 tiles per byte
					len = len % 4 != 0 ? len / 4 + 1 : len / 4;
					in.skip(count * len);
					int startCount = in.read();
					len = (sw * 2 - 1) * sw;
					len = len % 4 != 0 ? len / 4 + 1 : len / 4;
					in.skip(startCount * len);
					continue;
				}
				for (int i = 0; i < 2; i++) {
					byte[][] set;
					int n;
					if (i == 0) {
						set = tilesMain = new byte[count][];
						n = count;
					} else {
						n = in.read();
						set = tilesStart = new byte[n][];
					}
					// col starts at 0 for every set, so each set begins on a fresh byte, matching
					// the rounding to whole bytes used when skipping.
					int inb = 0;
					for (; n > 0; n--) {
						// Sets are filled from the last index down. The file order is reversed,
						// which does not matter because a set is picked at random.
						set[n - 1] = new byte[len];
						int col = 0;
						for (int j = 0; j < len; j++) {
							if (col == 0) {
								inb = in.read();
								col = 8;
							}
							// 2 bits per tile, high bits first
							set[n - 1][j] = (byte) (3 & (inb >> (col -= 2)));
						}
					}
				}
				// Stops after the section for the current difficulty. Later sections are never
				// read.
				break;
			}
			in.close();
		} catch (Exception e) {
		}
		// place objects and fill the occupancy grid
		fieldObjects = new Actor[60];
		fieldObjectCount = 0;
		// Grid cells are half a tile, so with 32-pixel tiles one grid step is 16 pixels.
		cellSize = player.tileHeight;
		cellGrid = new short[(GameCanvas.fieldPixelWidth / cellSize) * 2 + 1][(GameCanvas.fieldPixelHeight / cellSize) * 2
				+ 1];
		for (int gx = 0; gx < cellGrid.length; gx++)
			for (int gy = 0; gy < cellGrid[gx].length; gy++)
				cellGrid[gx][gy] = -1;
		visibleCells = new short[30];
		visibleCellCount = 0;
		// Blocks are step pixels apart vertically and 2*step apart horizontally, and odd rows are
		// shifted by step (see the end of the outer loop). With sw = 4, step is 96: row 0 starts
		// blocks at x 0, 192 and so on, and row 1 at 96, 288 and so on.
		int step = (sw - 1) * cellSize;
		int blockX = 0;
		int row = 0;
		int goalCellX = -1;
		int goalCellY = -1;
		for (int blockY = 0; blockY < GameCanvas.fieldPixelHeight; blockY += step) {
			// blockX is not reset here; it carries the row offset set after the previous row.
			for (; blockX < GameCanvas.fieldPixelWidth; blockX += 2 * step) {
				byte[][] tiles;
				// Only the block at the field origin uses the start sets. Every other block picks
				// from the main sets.
				if (blockX == 0 && blockY == 0)
					tiles = tilesStart;
				else
					tiles = tilesMain;
				// Math.abs of the remainder gives an index from 0 to tiles.length - 1.
				int pick = Math.abs(GameCanvas.random.nextInt() % tiles.length);
				for (int k = 0; k < len; k++) {
					int type;
					int extent;
					// Tile code 1 places sprite 3 (a hazard), code 2 places sprite 6 (an obstacle)
					// and code 3 places sprite 7 (the goal). Code 0 places nothing.
					switch (tiles[pick][k]) {
					case 1:
						type = 3;
						extent = 7;
						break;
					case 2:
						type = 6;
						extent = 10;
						break;
					case 3: // goal
						type = 7;
						extent = 10;
						break;
					default:
						continue;
					}
					// Tiles run in rows of 2*sw-1. Rows are 2 cells apart, and odd columns sit one
					// cell lower. With sw = 4, k = 10 gives tx 3 and ty 1, so px = blockX+96 and
					// py = blockY+64+32.
					int tx = k % (sw * 2 - 1);
					int ty = k / (sw * 2 - 1);
					if (ty == sw - 1 && tx % 2 != 0)
						continue; // odd columns have one row less
					int px = blockX + tx * cellSize;
					int py = blockY + ty * cellSize * 2 + (tx % 2) * cellSize;
					// Positions exactly on the field edge are kept; only those beyond it are
					// dropped.
					if (px > GameCanvas.fieldPixelWidth || py > GameCanvas.fieldPixelHeight)
						continue;
					Actor a = new Actor((byte) type, true);
					a.setPosition(px, py);
					// Half-cell grid coordinates. For example, a position of (96, 64) maps to cell
					// (6, 4).
					int newX = (a.xPos / (cellSize / 2));
					int newY = (a.yPos / (cellSize / 2));
					// goalCellX/Y are set only by the goal, so any later object that lands on the
					// goal's grid cell is skipped.
					if (newX == goalCellX && newY == goalCellY)
						continue;
					// The count before its increment below is the index this actor receives in
					// fieldObjects.
					cellGrid[newX][newY] = fieldObjectCount;
					// Of the three placed types, only the goal enters this branch. Hazards and
					// obstacles start at frame 0.
					if (type != 6 && type != 3) {
						if (type == 7) {
							goalCellX = newX;
							goalCellY = newY;
							goalSprite = a;
							// start the player on the goal, then move the goal away
							player.setOrigin(a.xPos - GameCanvas2.centerX,
									a.yPos - GameCanvas2.centerY);
							if (Math.abs(GameCanvas.random.nextInt() % 9) > 5)
								a.yPos += GameCanvas.fieldPixelHeight;
							else
								a.yPos -= GameCanvas.fieldPixelHeight;
							if (Math.abs(GameCanvas.random.nextInt() % 9) > 5)
								a.xPos += GameCanvas.fieldPixelWidth;
							else
								a.xPos -= GameCanvas.fieldPixelWidth;
							a.positionMode = 2;
						}
					} else {
						a.setFrame(0);
					}
					// Grows by doubling when full, so any number of objects fits.
					if (fieldObjectCount == fieldObjects.length) {
						Actor[] tmp = new Actor[fieldObjects.length * 2];
						System.arraycopy(fieldObjects, 0, tmp, 0, fieldObjects.length);
						fieldObjects = tmp;
					}
					fieldObjects[fieldObjectCount++] = a;
				}
			}
			// Alternates the shift: even rows start at 0 and odd rows start at step.
			row++;
			blockX = (row % 2) * step;
		}

		// Drops the tile sets so the collection just after can reclaim them.
		tilesMain = tilesStart = null;

		System.gc();
		// setup effects
		overlaySprite = new Actor((byte) 4, true);
		overlaySprite.visible = false;
		addActor(overlaySprite, 15);
		flashSprite = new Actor((byte) 15, true);
		flashSprite.visible = false;
		addActor(flashSprite, 14);
		// setup radar
		radarSprite = new Actor((byte) 16, false);
		radarSprite.positionMode = 0;
		radarSprite.setPosition(5, 5);
		addActor(radarSprite, 50);

		GameCanvas.findEntry((byte) 8);
		effects = new Actor[20];
		effectCount = 0;
		// One collision pass before the first frame, so that visibleCells, freeDirections and
		// playerOnTop hold values before update() runs.
		resetFreeDirections();
		onShow();
		collectVisibleCells();
		checkCollisions();

		GameCanvas.setState((byte) 8);
		GameCanvas.paused = false;
		GameCanvas2.keyDown = false;
	}

	public void handleAction(int key) {
		lastActivityTime = GameCanvas2.frameTime; // reset idle timer
		switch (key) {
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
			// In mode 2, FIRE from idle records the turn start time in timeB and enters state 1.
			case 2:
				// In mode 2, FIRE starts turning (state 1) only from the idle state.
				if (playerSprite.counter == 0) {
					playerSprite.timeB = clock.millis;
					playerSprite.counter = 1;
					break;
				}
				// In any other tank state, FIRE only clears keyDown.
				GameCanvas2.keyDown = false;
				break;
			case 7:
				// close(-1) runs only when timeB is 3000, and it runs even if the round has
				// already started. The first success clears the hint, resumes the box with the
				// portrait moved, and sets started, which enables the radar and the idle timer.
				if ((GameCanvas.messageBox.timeB == 3000) &&
						GameCanvas.messageBox.close((byte) -1) && started == false) {
					text = null;
					textWidth = 0;
					GameCanvas.messageBox.resume();
					GameCanvas.messageBox.movePortrait(-Transition.portraitWidth / 4,
							GameCanvas2.screenHeight - Transition.portraitHeight + 1 - 10);
					started = true;
				}
				break;
			}
			break;
		}
	}

	/**
	 * FIRE in mode 2 goes to stopTank(false). Turning returns to idle, and a move longer than 1000
	 * ms becomes a coast.
	 */
	public void onKey(int key) {
		lastActivityTime = GameCanvas2.frameTime; // reset idle timer
		if (GameCanvas.mode == 2) {
			switch (key) {
			case Canvas.FIRE:
				stopTank(false);
				break;
			}
		}
	}

	public void paint(Graphics g) {
		long clock;
		GameCanvas.frameCount++;
		// One clock value for the whole frame; this local shadows the clock field.
		clock = this.clock.millis; // one clock value for the whole frame
		paintLevels(g);

		// trace effects
		for (int i = effectCount; i > 0;) {
			effects[--i].draw(g);
		}

		// After 1000 ms of moving, every 350 ms the sprite is jittered by nextInt() % 2, which is
		// -1, 0 or 1 per axis.
		if (playerSprite.counter == 2 &&
				(clock - playerSprite.timeB > 1000) && (clock - lastShakeTime > 350)) {
			lastShakeTime = clock; // shake
			playerSprite.xPos += (GameCanvas.random.nextInt() % 2);
			playerSprite.yPos += (GameCanvas.random.nextInt() % 2);
		}

		// playerOnTop was set by checkCollisions. When it is false, the field objects drawn next
		// cover the player.
		if (playerOnTop == false) {
			playerSprite.draw(g);
		}

		Actor a;
		// render occupied cells within viewport
		for (int i = visibleCellCount; i > 0;) {
			a = fieldObjects[visibleCells[--i]];
			a.draw(g);
		}

		if (playerOnTop == true) { // render on top
			playerSprite.draw(g);
		}

		// Restores the center after drawing, so a jitter shows for one frame only.
		playerSprite.xPos = GameCanvas2.centerX;
		playerSprite.yPos = GameCanvas2.centerY;

		// bar at the bottom of the screen
		g.setColor(0);
		// Resets the clip, since the drawing above may have narrowed it.
		g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
		g.fillRect(0, (GameCanvas2.screenHeight - 10),
				GameCanvas2.screenWidth, 10);

		paintActors(g);
		// radar
		if (GameCanvas.paused == false) {
			if (started) {
				// Clips to a 34-pixel square inset 3 pixels inside the radar sprite.
				g.setClip(radarSprite.xPos + 3, radarSprite.yPos + 3,
						33 + 1, 33 + 1);
				// pulsing center
				int x = radarSprite.xPos + 20;
				int y = radarSprite.yPos + 20;
				// The center dot's radius cycles through 0 to 3 pixels over four frames.
				int z = (int) (GameCanvas.frameCount % 4);
				g.setColor(0x15dcee);
				g.fillArc(x - z, y - z, z * 2, z * 2, 0, 360);

				// goal position mapped onto the radar
				x = 17 + (goalSprite.computeX() * 41) / (GameCanvas.fieldPixelWidth);
				if (x < 3)
					x = 3;
				else if (x > 35)
					x = 35;
				x += radarSprite.xPos;
				y = 17 + (goalSprite.computeY() * 41) / (GameCanvas.fieldPixelHeight);
				if (y < 3)
					y = 3;
				else if (y > 35)
					y = 35;
				y += radarSprite.yPos;
				// The ring radius cycles 0 to 14. Radii 5 to 7 keep full color, 8 to 11 halve it
				// (255 becomes 127) and 12 to 14 divide it by 3.
				z = (int) (GameCanvas.frameCount % 15);
				int color = 0xfffc00;
				int red = (color & 0xff0000) >> 16;
				int green = (color & 0x00ff00) >> 8;
				int blue = color & 0x0000ff;
				if (z > 4) {
					red /= ((z / 4));
					green /= ((z / 4));
					blue /= ((z / 4));
				}
				g.setColor(red, green, blue);
				g.drawArc(x - z, y - z, z * 2, z * 2, 0, 360);
				// A second ring one pixel larger thickens the outline.
				z++;
				g.drawArc(x - z, y - z, z * 2, z * 2, 0, 360);
				g.drawRect(x - 1, y - 1, 1, 1);
			}
		}

		GameCanvas.messageBox.draw(g);
		// While the round has not started, the hint blinks on even frames only when the portrait
		// is visible.
		if ((started == false) &&
				(GameCanvas.frameCount & 1) == 0 && GameCanvas.messageBox.portrait.visible) {
			BitmapFont f = canvas.fontCommand;
			f.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
			f.setPosition(GameCanvas2.screenWidth - textWidth - 5, GameCanvas2.screenHeight
					- f.glyphHeight - 5 - 10); // bottom right aligned
			f.drawText(text, g);
		}

	}

	private void updateFrame() {
		// While time is frozen, animations follow frame time instead of clock.millis.
		long clock = (GameCanvas.paused ? GameCanvas2.frameTime : this.clock.millis);
		Actor a;
		int i, x, y, count;

		// A tank outside idle or a visible message box counts as activity, so the reminder only
		// follows 6.5 seconds of true idleness.
		if (playerSprite.counter != 0 || GameCanvas.messageBox.visible)
			lastActivityTime = GameCanvas2.frameTime;

		// idle reminder
		if (GameCanvas2.frameTime - lastActivityTime > (6 * 1000) + 500) {
			lastActivityTime = GameCanvas2.frameTime;
			GameCanvas.messageBox.showMessage(
					GameCanvas2.getText(23), 2000, true);
			SoundPlayer snd = canvas.sounds;
			snd.requestTrack(1);
			snd.startPending();
		}

		if (overlaySprite.visible) {
			x = overlaySprite.computeX();
			y = overlaySprite.computeY();
			// Hidden once it is more than 40 pixels off screen. Otherwise it advances a frame
			// every 100 ms and hides after frame 5.
			if (x < -40 || x > rightBound + 40 || y < -40 || y > bottomBound + 40) {
				overlaySprite.visible = false;
			} else if (clock - overlaySprite.timeA > 100) {
				overlaySprite.timeA = clock;
				if (overlaySprite.frame == 5)
					overlaySprite.visible = false;
				else
					overlaySprite.setFrame(overlaySprite.frame + 1);
			}
		}

		if (flashSprite.visible && (clock - flashSprite.timeA) > 100) {
			flashSprite.timeA = clock;
			// After the initial frame 0, the flash loops through frames 1 to 3.
			if (flashSprite.frame == 3)
				flashSprite.setFrame(1);
			else
				flashSprite.setFrame(flashSprite.frame + 1);
		}

		// cull effects that left the screen
		x = y = count = 0;
		for (i = 0; i < effectCount; i++) {
			a = effects[i];
			x = a.computeX();
			y = a.computeY();
			if (x < -40 || x > rightBound + 40 || y < -40 || y > bottomBound + 40) {
				count++;
				continue;
			}
			effects[i - count] = a;
		}
		effectCount -= count;
	}

	public void update() {
		// Mode -1 is set while actors are being released or rebuilt, and no update runs then.
		if (GameCanvas.mode == -1)
			return;

		long clock = this.clock.millis;

		// Until started is set, the idle timer is pushed 2 s ahead every tick, so the reminder
		// cannot fire before then.
		if (started == false)
			lastActivityTime = GameCanvas2.frameTime + 2000;

		// The order matters: checkCollisions walks the cells collected here, and steerTank's
		// tryMove reads the freeDirections that checkCollisions just set.
		collectVisibleCells();
		checkCollisions(); // also determines playerOnTop
		steerTank();

		updateFrame();

		switch (GameCanvas.mode) {
		case 2:
			// The other indicators show while idle or coasting; the chosen one also shows while
			// turning. All are hidden while moving.
			setIndicators((playerSprite.counter == 0 || playerSprite.counter == 3),
					(playerSprite.counter == 0 || playerSprite.counter == 3 ||
							playerSprite.counter == 1));
			break;
		case 3:
			// Waits 1000 ms after the event. With misses below the limit (a goal reached), state 6
			// and text 79 follow; otherwise state 5 and text 80. finished needs zero misses.
			if (GameCanvas2.frameTime - lastEventTime > 1000) {
				finished = (misses == 0);
				if (misses < missLimits[GameCanvas.difficulty]) {
					GameCanvas.setState((byte) 6);
					GameCanvas.messageBox.showMessage(
							GameCanvas2.getText(79), 3000, false);
				} else {
					GameCanvas.setState((byte) 5);
					GameCanvas.messageBox.showMessage(
							GameCanvas2.getText(80), 3000, true);
				}
			}
			break;
		case 7:
			setIndicators(false, false);
			GameCanvas.messageBox.tick();
			break;
		case 9:
			{
				// Switches to play mode 2 and starts sound track 0.
				GameCanvas.setState((byte) 2);
				setIndicators(false, false);
				GameCanvas.messageBox.showMessage(
						GameCanvas2.getText(4), 3000, false);
				SoundPlayer snd = canvas.sounds;
				snd.requestTrack(0);
			}
			break;
		}
	}

	private void steerTank() {
		long clock = (GameCanvas.paused ? GameCanvas2.frameTime : this.clock.millis);
		// This local is the tank's current facing. this.heading is the indicator's chosen
		// direction.
		byte heading = playerSprite.frame;

		switch (playerSprite.counter) { // state machine
		case 3:
			// During a coast, the tank keeps stepping for the first 500 ms, stands still until
			// 1000 ms, then goes idle.
			if (clock - playerSprite.timeB < 500) {
				if (tryMove(heading) == false) {
					stopTank(true);
				}
			} else if (clock - playerSprite.timeB > 1000) {
				stopTank(false);
			}
			// Trace frames 0 to 3 are shared by opposite headings; for example, 1 and 5 both use
			// frame 1.
			addMarker(heading % 4);
			// falls through, the indicator keeps spinning
		case 0:
			if (GameCanvas.mode == 2) {
				if (clock - lastHeadingTime > 100) {
					// One step per 100 ms, so a full turn of eight indicators takes about 800 ms.
					// spinStep flips every 5000 ms below.
					this.heading += spinStep; // spin
					if (this.heading > 7)
						this.heading = 0;
					else if (this.heading < 0)
						this.heading = 7;
					lastHeadingTime = clock;
				}
				if (clock - lastReverseTime > 5000) {
					spinStep = -spinStep; // reverse direction
					lastReverseTime = clock;
				}
			}
			break;
		case 1:
			// Turns one step per 80 ms. On arrival, timeA is set 100 ms ahead, so the first move
			// waits about 110 ms because of the 10 ms test in state 2.
			if (clock - playerSprite.timeB > 80) { // turn towards the chosen heading
				playerSprite.timeB = clock;
				if (heading == this.heading) {
					playerSprite.counter = 2;
					playerSprite.timeA = clock + 100;
					playerSprite.timeB = clock;
					break;
				} else {
					// State 4 marks a trace for the turn itself.
					addMarker(4);
					// Each case picks the shorter rotation toward the target and wraps between 7
					// and 0. For a target of 0 from 5, the facing goes 6, 7, then 0.
					switch (this.heading) {
					case 0:
						if (heading == 7)
							heading = 0;
						else if (heading > 3)
							heading++;
						else
							heading--;
						break;
					case 1:
						if (heading == 7)
							heading = 0;
						else if (heading > 4 || heading == 0)
							heading++;
						else
							heading--;
						break;
					case 2:
						if (heading < 2)
							heading++;
						else if (heading == 7)
							heading = 0;
						else
							heading--;
						break;
					case 3:
						if (heading < 3)
							heading++;
						else
							heading--;
						break;
					case 4:
						if (heading > 4)
							heading--;
						else if (heading < 4)
							heading++;
						break;
					case 5:
						if (heading == 0)
							heading = 7;
						else if (heading < 5)
							heading++;
						else
							heading--;
						break;
					case 6:
						if (heading == 0)
							heading = 7;
						else if (heading >= 3 && heading != 7)
							heading++;
						else
							heading--;
						break;
					case 7:
						if (heading == 0)
							heading = 7;
						else if (heading >= 4)
							heading++;
						else
							heading--;
						break;
					default:
						break;
					}
					playerSprite.setFrame(heading);
				}
			}
			break;
		case 2:
			// Steps when more than 10 ms have passed. After 1000 ms of moving, each step calls
			// tryMove up to two more times, so the tank covers up to three moves per step.
			if (clock - playerSprite.timeA > 10) { // moving
				playerSprite.timeA = clock;
				if (tryMove(heading) == false) {
					stopTank(true);
				}
				if (clock - playerSprite.timeB > 1000) {
					if (tryMove(heading) == false) {
						stopTank(true);
					} else if (tryMove(heading) == false) {
						stopTank(true);
					}
				}
			}
			addMarker(heading % 4);
			break;
		default:
			break;
		}
	}

	private boolean tryMove(byte heading) {
		boolean freePath = true;
		// A heading needs itself and both neighbors free. The branches below wrap the neighbors,
		// so heading 0 checks 7, 0 and 1.
		if (heading > 0 && heading < 7) {
			if (freeDirections[heading] == false ||
					freeDirections[heading - 1] == false ||
					freeDirections[heading + 1] == false)
				freePath = false;
		} else if (heading == 0) {
			if (freeDirections[7] == false ||
					freeDirections[heading] == false ||
					freeDirections[heading + 1] == false)
				freePath = false;
		} else {
			if (freeDirections[0] == false ||
					freeDirections[heading] == false ||
					freeDirections[heading - 1] == false)
				freePath = false;
		}
		// Diagonal headings make two moves. Moving happens here, so every successful tryMove call
		// in steerTank moves the player once more.
		if (freePath) {
			// Headings 0, 1 and 7 scroll back, and 3, 4 and 5 scroll down. Then 1, 2 and 3 scroll
			// left, and 5, 6 and 7 scroll right, so heading 1 calls scrollBack and scrollLeft.
			if (heading == 0 || heading == 1 || heading == 7)
				player.scrollBack();
			else if (heading == 4 || heading == 3 || heading == 5)
				player.scrollDown();
			if (heading == 2 || heading == 1 || heading == 3)
				player.scrollLeft();
			else if (heading == 6 || heading == 5 || heading == 7)
				player.scrollRight();
		} else {
			// When blocked, hides the indicators and shows one of texts 7 to 22.
			setIndicators(false, false);
			GameCanvas.messageBox.showMessage(
					GameCanvas2.getText(7 + Math.abs(GameCanvas.random.nextInt() % 16)), 2500, true);
		}
		return freePath;
	}

	private void setIndicators(boolean othersVisible, boolean chosenVisible) {
		indicators[heading].image = chosenIndicatorImage;
		indicators[heading].visible = chosenVisible;
		int i = 0;
		byte b = heading;
		// Seven steps from heading with wrapping reach each of the other indexes once, so every
		// indicator is set on each call.
		while (i++ < 7) {
			b = (byte) (b + spinStep);
			if (b == 8)
				b = 0;
			else if (b < 0)
				b = 7;
			indicators[b].image = otherIndicatorImage;
			indicators[b].visible = othersVisible;
		}
	}

	private void checkCollisions() {
		Actor other;
		int x, y;
		int i, offset, rect, bx, by, bw, bh;
		byte rectCount;
		resetFreeDirections();
		long clock = this.clock.millis;
		playerOnTop = true;
		// playerOnTop starts true, so the player is drawn after the cells. One overlapping
		// obstacle sets it false, and the player is then drawn first and covered.
		for (i = visibleCellCount; i > 0;) {
			other = fieldObjects[visibleCells[--i]];
			x = other.computeX();
			y = other.computeY();
			// Manhattan distance from the screen center. For hazards, it picks the visibility tier
			// below.
			int dist = (Math.abs(playerX - x) + Math.abs(playerY - y));

			// The default case comes first, so any sprite type other than 3, 6 or 7 is skipped.
			switch (other.spriteId) {
			default:
				continue;
			case 3:
				x -= 1;
				// At difficulty 0, a hazard is hidden beyond 100, uses frame 2 from 71 to 100 and
				// frame 1 from 51 to 70. Only at 50 or less does it use frame 0 and get tested
				// against the player.
				if (dist > sightDistances[GameCanvas.difficulty][0]) {
					other.visible = false;
					continue; // out of sight
				}
				other.visible = true;
				if (dist > sightDistances[GameCanvas.difficulty][1]) {
					other.setFrame(2);
					continue;
				}
				if (dist > sightDistances[GameCanvas.difficulty][2]) {
					other.setFrame(1);
					continue;
				}
				other.setFrame(0);
				// check overlap with the player's rectangles
				offset = collisionData[playerSprite.frame];
				for (rect = 0, rectCount = collisionData[offset++]; rect < rectCount; rect++) {
					bx = collisionData[offset++];
					by = collisionData[offset++];
					bw = collisionData[offset++];
					bh = collisionData[offset++];
					// The hazard's box is 10 by 8 pixels around its point and is tested against
					// each rectangle of the player's current frame.
					if ((x + 5 > (playerX + bx - 16)) &&
							(x - 5 < (playerX + bx + bw - 16)) &&
							(y + 4 > (playerY + by - 16)) &&
							(y - 4 < (playerY + by + bh - 16))) {
						other.visible = false;
						// A counter of -1 keeps collectVisibleCells from listing this hazard
						// again.
						other.counter = -1; // consumed
						if (GameCanvas.mode == 2) {
							stopTank(false);
							this.setIndicators(false, false);
							// Only the hit that makes the misses exactly equal to the limit ends
							// the round.
							if (++misses == missLimits[GameCanvas.difficulty]) {
								SoundPlayer snd = canvas.sounds;
								snd.requestTrack(5);
								GameCanvas.setState((byte) 3);
								GameCanvas.paused = true;
								lastEventTime = GameCanvas2.frameTime;
								// The flash goes 22 pixels above the world position of the screen
								// center.
								flashSprite.setPosition(player.worldX + GameCanvas2.centerX, player.worldY + GameCanvas2.centerY - 22);
								flashSprite.visible = true;
								flashSprite.timeA = GameCanvas2.frameTime;
								flashSprite.setFrame(0);
							} else {
								overlaySprite.setPosition(other.xPos, other.yPos);
								overlaySprite.timeA = clock;
								overlaySprite.setFrame(0);
								overlaySprite.visible = true;
								SoundPlayer snd = canvas.sounds;
								snd.requestTrack(7);
								GameCanvas.messageBox.showMessage(
										GameCanvas2.getText(7 + Math.abs(GameCanvas.random.nextInt() % 16)), 2500, true);
								snd.vibrate(100);
							}
						}
					}
				}
				continue;
			case 6:
				// Only obstacles within 40 are tested. The first test uses a 24 by 28 box centered
				// 7 pixels above the obstacle against an 18 by 14 box at the player.
				if (dist < 40) {
					y -= 7;
					if ((x + 12 > (playerX - 9)) &&
							(x - 12 < (playerX + 9)) &&
							(y + 14 > (playerY - 7)) &&
							(y - 14 < (playerY + 7))) {
						// player is drawn behind this obstacle
						playerOnTop = false;
					}
					// The net shift is 10 pixels down. A 30 by 10 box there is tested against the
					// player's rectangles, and each hit blocks the obstacle's direction for
					// tryMove.
					y += 7;
					y += 10;
					// check overlap with the player's rectangles
					offset = collisionData[playerSprite.frame];
					for (rect = 0, rectCount = collisionData[offset++]; rect < rectCount; rect++) {
						bx = collisionData[offset++];
						by = collisionData[offset++];
						bw = collisionData[offset++];
						bh = collisionData[offset++];
						if ((x + 15 > (playerX + bx - 16)) &&
								(x - 15 < (playerX + bx + bw - 16)) &&
								(y + 5 > (playerY + by - 16)) &&
								(y - 5 < (playerY + by + bh - 16))) {
							// zoneOf measures from targetSprite, so it must point at the player
							// first.
							targetSprite = playerSprite;
							byte zone = zoneOf(x, y);
							freeDirections[zone] = false; // block this direction
						}
					}
				}
				continue;
			case 7:
				// The goal blinks between frames 0 and 1 every 200 ms.
				if (clock - other.timeA > 200) { // blink
					other.timeA = clock;
					if (other.frame == 1)
						other.setFrame(0);
					else
						other.setFrame(1);
				}

				// In mode 2, coming within 60 ends the round. Pausing makes updateFrame and
				// steerTank run on frameTime.
				if (dist < 60 && GameCanvas.mode == 2) {
					SoundPlayer snd = canvas.sounds;
					snd.requestTrack(6);
					stopTank(false);
					GameCanvas.paused = true;
					GameCanvas.setState((byte) 3);
					lastEventTime = GameCanvas2.frameTime;
					setIndicators(false, false);
				}
				continue;
			}
		}
	}

	/**
	 * Returns indicator indexes as laid out in indicatorX/Y. targetSprite must be set before the
	 * call. A point inside the 8x6 box maps to 0.
	 */
	private byte zoneOf(int x, int y) {
		int minY = targetSprite.yPos - (6 / 2);
		int maxY = targetSprite.yPos + (6 / 2);
		int minX = targetSprite.xPos - (8 / 2);
		int maxX = targetSprite.xPos + (8 / 2);
		// A point 10 pixels right of and 10 below the target passes y > maxY and x > maxX, so it
		// returns 5.
		if (y > maxY) { // lower
			if (x < minX)
				return 3; // lower left
			else if (x > maxX)
				return 5; // lower right
			else
				return 4; // lower middle
		} else if (y < minY) { // upper
			if (x < minX)
				return 1; // upper left
			else if (x > maxX)
				return 7; // upper right
			else
				return 0; // upper middle
		} else { // middle
			if (x < minX)
				return 2; // middle left
			else if (x > maxX)
				return 6; // middle right
			else
				return 0; // center
		}
	}

	private void resetFreeDirections() {
		for (int i = 0; i < 8; i++)
			freeDirections[i] = true;
	}

	/**
	 * force true forces a return to idle, even after a long move.
	 */
	private void stopTank(boolean force) {
		// A move longer than 1000 ms that is not forced becomes a coast (state 3) timed from now.
		// Any other turning, moving or coasting state returns to idle, and idle does nothing.
		long clock = this.clock.millis;
		switch (playerSprite.counter) {
		default:
			break;
		case 2:
			if (clock - playerSprite.timeB > 1000 && !force) {
				playerSprite.counter = 3;
				playerSprite.timeB = clock;
				setIndicators(true, true);
				break;
			}
			// otherwise falls through
		case 1:
		case 3:
			playerSprite.counter = 0;
			// Resetting lastHeadingTime makes the spin wait a full 100 ms before its next step.
			lastHeadingTime = clock;
			setIndicators(true, true);
			GameCanvas2.keyDown = false;
			break;
		}
	}

	private void addMarker(int state) { // leaves a trace behind the player
		// Traces are kept in world coordinates, so they stay in place while the level scrolls.
		int x = player.worldX + playerSprite.xPos;
		int y = player.worldY + playerSprite.yPos;
		// drop the oldest trace when full
		if (effectCount == effects.length) {
			System.arraycopy(effects, 1, effects, 0, --effectCount);
		}
		// A new trace is added when a turn begins, or after moving more than 14 pixels on either
		// axis from the last heading trace. Turn traces leave markerX/Y unchanged.
		if ((state == 4 && lastMarkerState != 4)
				||
				Math.abs(markerX - x) > 7 * 2 ||
				Math.abs(markerY - y) > 7 * 2) {
			Actor a = new Actor((byte) 8, true);
			a.setPosition(x, y);
			a.setFrame(state);
			a.positionMode = 2;
			a.timeA = this.clock.millis;
			effects[effectCount++] = a;
			if (state != 4) {
				markerX = x;
				markerY = y;
			}
		}
		lastMarkerState = state;
	}

	private void collectVisibleCells() {
		// Grid size in half-cells for one field. The world position is wrapped into the field,
		// with a fix for negatives. With a field 512 wide, worldX = -20 becomes 492, which is
		// column 30.
		int cols = (GameCanvas.fieldPixelWidth / (cellSize / 2));
		int rows = (GameCanvas.fieldPixelHeight / (cellSize / 2));
		int x1 = player.worldX % GameCanvas.fieldPixelWidth;
		if (x1 < 0)
			x1 += GameCanvas.fieldPixelWidth;
		x1 /= (cellSize / 2);
		int y1 = player.worldY % GameCanvas.fieldPixelHeight;
		if (y1 < 0)
			y1 += GameCanvas.fieldPixelHeight;
		y1 /= (cellSize / 2);
		// The window covers the screen plus 32 pixels plus one cell. With a 176-pixel screen, that
		// is 208 / 16 + 1 = 14 columns.
		int w = (rightBound + 32) / (cellSize / 2) + 1;
		int h = (bottomBound + 32) / (cellSize / 2) + 1;
		int x, y;
		short cell;
		visibleCellCount = 0;
		while (h > 0) {
			int dx = w;
			h--;
			// Using the modulo wraps the window around the field edges, so the field repeats.
			y = (y1 + h) % rows;
			while (dx > 0) {
				dx--;
				x = (x1 + dx) % cols;
				cell = cellGrid[x][y];
				// Consumed hazards (counter -1) drop out here, so they are neither drawn nor
				// tested again.
				if (cell >= 0 && fieldObjects[cell].counter == 0) { // occupied and not consumed
					visibleCells[visibleCellCount++] = cell;
				}
			}
		}
	}

	public void releaseActors() {
		// Mode -1 stops update() before any reference is cleared.
		GameCanvas.setState((byte) -1);
		targetSprite = null;
		overlaySprite = null;
		playerSprite = null;
		if (indicators != null) {
			for (int i = 0; i < indicators.length; i++) {
				// The indicators are removed from the actor list here before their references are
				// dropped.
				removeActor(indicators[i]);
				indicators[i] = null;
			}
			indicators = null;
		}
		goalSprite = null;
		radarSprite = null;
		otherIndicatorImage = null;
		chosenIndicatorImage = null;
		super.releaseActors();
	}

	public void hide() {
		// Sets mode -1 so no update runs while the screen is hidden.
		GameCanvas.setState((byte) -1);
		super.hide();
	}

}
