/*
 * Drives the whole game from one canvas and its thread. run loads sounds, levels, packed assets
 * and texts while showing a loading percentage, then plays the intro message boxes and title
 * animation. It then runs gameLoop until running is false, and saves progress and options before
 * shutdown. One static byte, state, selects what paintFrame draws and where key events and
 * handleInput send input. runScene builds the scene for the current level on its own thread and
 * waits for state 7 before play state 3, where gameLoop tallies results in state 9 and advances
 * levels. Options, progress and high scores are stored in RecordStores through persistSlot.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas2 extends FullCanvas implements Runnable 
{

	/**
	 * gameLoop calls scene.tick only while this is zero or below; returnToTitle resets it to 0.
	 */
	public static int idleTicks;
	/**
	 * Set by keyPressed and simulateBackKey and cleared by keyReleased, by showDialog and by
	 * soft-key handling. Each loop calls handleInput on every pass while it is true, so a held
	 * ordinary key repeats its action.
	 */
	static boolean keyDown;
	/**
	 * Last pressed action read by handleInput; soft keys -6 and -7 are kept as their raw key
	 * codes.
	 */
	protected int gameAction;
	public int keyCode;
	
	static short screenHeight;
	static short screenWidth;
	static short centerX;
	static short centerY;
	public static boolean running;
	private Image backBuffer = null;
	private Graphics backGraphics = null;
	private MenuScreen hud = null;
	public static GameCanvas scene = null;
	public static boolean progressLoaded;
	/**
	 * State -1 draws nothing and is set while switching screens. 0 is loading and title, 1 the
	 * intro message, 2 scene loading with a bar, 3 play, 4 menu, 5 the quit dialog, 8 a modal
	 * dialog and 9 the results tally. runScene leaves its loop when the state reaches 7.
	 */
	static byte state;
	/**
	 * Start time of the current frame; gameLoop pads every frame to at least 150 ms measured from
	 * it.
	 */
	public static long frameTime;
	/**
	 * Index 0 to 4 that picks the scene in runScene and the row of levelCleared; it is stored with
	 * progress.
	 */
	public static byte level;
	private static String loadingText;
	/**
	 * Stored with progress; index 2 is set the first time the last level is cleared on a
	 * difficulty above 0.
	 */
	public static boolean[] unlockedFlags = new boolean[3];
	
	/**
	 * Indexed [level][difficulty]; clearing a level marks the next level's row for every
	 * difficulty up to the one played.
	 */
	public static boolean[][] levelCleared = new boolean[5][3];
	
	public static long playTime;
 
	/**
	 * Bit n is set when level n is finished, so 31 means levels 0 to 4 are all finished and then
	 * bit 32 is added.
	 */
	public static byte clearBits; 
	
	public static int score;
 
	public static boolean hasSaveData;
	private boolean noticeShown;
	/**
	 * High score table of five entries, highest score first; it is loaded and saved per difficulty
	 * by persistHighScores.
	 */
	public static String[] highNames = new String[5];
	public static int[] highScores = new int[5];
	public static byte[] highFlags = new byte[5];

	/**
	 * Size of the title tile image, set by prepareBackground; the width keeps 144 if that image
	 * never loads.
	 */
	public static int bgHeight;
	public static int bgWidth = 144;
	public GameCanvas2()
	{
		try
		{
			initScreen();
		}
		catch (Exception e) 
		{
		}
	}
	
	

	/**
	 * state is -1 here so paint draws nothing until run switches to the logo.
	 */
	private void initScreen()
	{
		idleTicks = 0;
		level = 2;
		running =true;
		
		keyDown = false;
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
		centerX = (short)(screenWidth >> 1);
		centerY = (short)(screenHeight >> 1);
		state = -1;
	}
	
	protected void paint(Graphics graphics)
	{
		paintFrame(graphics);
	}

	protected void keyPressed( int keyCode) {
		keyDown = true;
		this.keyCode = keyCode;
		gameAction = getGameAction(this.keyCode);
		// The local copy is taken before the field's soft-key substitution, so the same mapping is
		// repeated below for it.
		int gameAction = this.gameAction;
		
		// soft keys have no game action, so the raw key code stands in for it
		if (this.gameAction == 0)
		{
			switch (keyCode)
			{
				case -6:
				case -7:
					this.gameAction = keyCode;
					break;
			}
		}
		if (gameAction == 0)
		{
			switch (keyCode)
			{
				case -6:
				case -7:
					gameAction = keyCode;
					break;
			}
		}
		// In play, non-soft keys go to scene.onKey on press except on level 2. keyReleased does
		// the reverse, so only level 2's scene gets its keys on release.
		switch (state) 
		{
			case 0:
				break;
			case 3:
					if (gameAction == -6 || gameAction == -7 || level == 2)
					{
						break;
					}
					else
					{
						scene.onKey(gameAction);
					}
				break;
			case 4: 
				hud.onKey(gameAction);
				break;
			case 1:
				break;
			case 2:
				break;
			default:
				break;
		}
	}

	protected void keyReleased( int keyCode) {
		// Only a local value is used here; the gameAction field keeps the pressed key for
		// handleInput.
		int gameAction = getGameAction(keyCode);
		if (gameAction == 0)
		{
			switch (keyCode)
			{
				case -6:
				case -7:
					gameAction = keyCode;
					break;
			}
		}
		switch (state) {
		case 0:
			break;
		case 3:
				if (gameAction == -6 || gameAction == -7 || level != 2)
				{
					break;
				}
				else
				{
					scene.onKey(gameAction);
				}
			break;
		case 4:
			break;
		case 1:
			break;
		case 2:
			break;
		default:
			break;
		}
		keyDown = false;
	}
	
	private void handleInput() {
		switch (state) {
		case 0:
			break;
		case 1:
			scene.setState((byte) -1);
			break;
		case 2:
			hud.handleAction(gameAction);
			break;
		case 3:
			// The right soft key pauses play and opens menu screen 3 in state 4.
			if (gameAction == -7) 
			{
				pauseScene();

				hud.setScreen((byte)3);
				state = 4;
			} else {
				scene.handleAction(gameAction);
			}
			break;
		case 4:
			hud.handleAction(gameAction);
			break;
		case 5:
			break;
		case 6:
			hud.handleAction(gameAction);
			
			break;
		case 7:
			break;
		case 8:
			hud.handleAction(gameAction);
			break;
		case 9:
			// FIRE is accepted only after the tally has finished and canContinue is set.
			if (gameAction == FIRE && canContinue) 
			{
				if (level < 4)
				{
					level++;
					runScene();
				}
				else
				{
					// After the last level the score goes to screen 5 when it at least ties the
					// lowest table entry (highScores[4]). For example, 1200 against a lowest entry
					// of 1200 qualifies; otherwise the menu opens on screen 0.
					if (score >= highScores[4])
					{
						hud.setScreen((byte)5);
					}
					else
					{
						hud.setScreen((byte)0);
					}
					setState((byte)4);
					scene.hide();
					scene.releaseActors();
					System.gc();
					
				}
			}
			break;
		}
		// Soft keys clear the flag so each press acts once, while other keys keep acting on every
		// pass until released.
		if (gameAction == -6 || gameAction == -7) {
			keyDown = false;
		}
	}

	public void run() {

		state = -1;
		frameTime = System.currentTimeMillis();
		loadingText = null;
		int progressCounter = 0;
		// The total matches the loading steps: 9 sound players, 8 levels, 42 assets and 101 texts
		// add up to 160, so the shown figure reaches 100%.
		int progressTotal = 160;
		// This blank screen-sized image becomes the back buffer for the title once the logo is no
		// longer shown.
		Image titleImage = Image.createImage(screenWidth, screenHeight);
		try {
			// The logo is the back buffer painted in state 0 during loading.
			backBuffer = Image.createImage("/p_Logo.png");
			state = 0;
			
			repaint();
			serviceRepaints();
			
			repaint();
			serviceRepaints();
			

			fontMenu = new BitmapFont("/font_MENU");
			fontCommand = new BitmapFont("/font_COMMAND");

			currentFont = fontCommand;
			
			loadingText = "Loading...0%";
			
			repaint();
			serviceRepaints();
			
			sounds = new SoundPlayer();
			try {
				for (int i = 0; i < 9; i++) {
					SoundPlayer.players[i].realize();
					SoundPlayer.players[i].prefetch();
					progressCounter++;
					loadingText = ("Loading..."
							+ (progressCounter * 100) / progressTotal + "%");
					repaint();
					serviceRepaints();
				}
			}
			catch (Exception ex) {
			}
			try {
				DataInputStream assetFile = new DataInputStream(this.getClass().getResourceAsStream("/png.bin"));
				
				for (byte i = 0; i < 8; i++) {
					// All eight levels are built inside the same try as the asset file, so a
					// failure skips the asset entries too.
					new Level(i);
					progressCounter++;
					loadingText = ("Loading..."
							+ (progressCounter * 100) / progressTotal + "%");
					
					repaint();
					serviceRepaints();
				}
				
				// offset table of little-endian 16-bit values, followed by the asset data
				byte[] offsets = new byte[(assetFile.read() + 1) * 2];
				assetFile.readFully(offsets);
				for (byte i = 0; i < 42; i++) {
			
					// Entries are little-endian pairs. Each asset spans from its entry minus 3 to
					// the next entry minus 1, so entries 100 and 140 give bytes 97 to 139, a
					// length of 42. Assets are read back to back, so the file order must match the
					// table order.
					int startOffset = ((offsets[(i * 2)] & 0xFF) + ((offsets[(i * 2 + 1)] & 0xFF) << 8)) - 3;
					int endOffset = ((offsets[(i * 2 + 2)] & 0xFF) + ((offsets[(i * 2 + 3)] & 0xFF) << 8)) - 1;
					byte[] assetData = new byte[endOffset - startOffset];
					assetFile.readFully(assetData);
					GameCanvas.registerEntry(i, assetData);
					progressCounter++;
					loadingText = ("Loading..."	+ (progressCounter * 100) / progressTotal + "%");
					repaint();
					serviceRepaints();
					
				}
				
				assetFile.close();
				
			} catch (Exception ex) {
			}
			
			try
			{
				scene = new GameScene();
			}
			catch
			(Exception e)
			{
			}
			
			texts = new String[101];
			try {
				DataInputStream dataInputStream = new DataInputStream(this
						.getClass().getResourceAsStream("/text.utf"));
				// A header of readShort() times two bytes is read and skipped before the UTF
				// strings start.
				byte[] buffer = new byte[dataInputStream.readShort() << 1];
				dataInputStream.readFully(buffer);
				
				for (int i = 0; i < texts.length; i++) {
					// Each string is read with its two-byte length prefix; a short file throws and
					// leaves the remaining texts null.
					texts[i] = DataInputStream.readUTF(dataInputStream);
					progressCounter++;
					loadingText = ("Loading..."	+ (progressCounter * 100) / progressTotal + "%");
					repaint();
					serviceRepaints();
				}
				dataInputStream.close();
			} catch (Exception e) {
			}
			
			statusBar = new Actor((byte)36, false);
			statusBar.positionMode = 0;
			// The status bar sits 15 pixels in from the right edge, with its bottom on the
			// screen's bottom.
			statusBar.setPosition(((screenWidth - statusBar.getFrameWidth()) - 15), (screenHeight - statusBar.getFrameHeight()));
			// These calls load options, progress and the high score table for the stored
			// difficulty, in that order.
			persistSlot((byte) (1), false);
			persistSlot((byte) (2), false);
			persistSlot((byte) (3), false);
			
		} 
		catch (Exception e) 
		{
		}
		
		// Centres the portrait horizontally with its bottom 35 pixels above the screen's bottom
		// edge.
		scene.messageBox.movePortrait((centerX - Transition.portraitWidth / 2),(screenHeight - Transition.portraitHeight - 25 - 10 ));
		scene.messageBox.setBounds(5,(screenHeight - 50 - 10), (screenWidth - 5 - 5), 48,false);	
		
		state = 1;
		frameTime = System.currentTimeMillis();
		scene.messageBox.showMessage(getText(0),2000,false);
		sounds.requestTrack(0);
		sounds.startPending();
		// Spins on this thread, ticking and painting the box, until its counter reaches 5.
		while(scene.messageBox.counter != 5)
		{
			frameTime = System.currentTimeMillis();
			scene.messageBox.tick();
			repaint();
			serviceRepaints();
		}
		scene.messageBox.movePortrait((centerX - Transition.portraitWidth / 2),(screenHeight - Transition.portraitHeight - 25+20 - 10));
		scene.messageBox.openWithText(getText(1),2000,true);
		
		scene.messageBox.tick();
		sounds.vibrate(2000);
		sounds.startPending();		
		repaint();
		serviceRepaints();
		
		Graphics tiledBackground = null;
		try
		{
			backBuffer = titleImage;
	 		backGraphics = backBuffer.getGraphics();
			// The returned Graphics draws into the title image itself, so the holes stamped below
			// stay in the back buffer.
			tiledBackground = prepareBackground();
		}
		catch (Exception e)
		{
		}
		
		
			
		while(scene.messageBox.counter != 5)
		{
			frameTime = System.currentTimeMillis();
			scene.messageBox.tick();
			repaint();
			serviceRepaints();
		}
		frameTime = System.currentTimeMillis();
		Image hole;
		try
		{
			hole = Image.createImage("/p_TitulHole.png");
			setState((byte)0);

			int holesLeft = 10;
			frameTime = System.currentTimeMillis();
			int holeHeight = hole.getHeight() * 2;
			int holeWidth = hole.getWidth() * 2;
			
			sounds.requestTrack(8);
			sounds.startPending();
			
			// stamp the hole image at random spots of the title background
			while (holesLeft > 0) 
			{
				// One hole is stamped every 80 ms, so the ten holes take at least 800 ms.
				if(System.currentTimeMillis() - frameTime > 80)
				{
				frameTime = System.currentTimeMillis();
				holesLeft--;
				sounds.vibrate(100);
				// nextInt may be negative, so the remainder spreads the holes on both sides of the
				// centre. With bgWidth 144 and a doubled hole width of 20, the x offset lies
				// between -61 and 61.
				tiledBackground.drawImage(hole,  (centerX + (scene.random.nextInt() % ((bgWidth - holeWidth) / 2))), (5 + (bgHeight / 2) + (scene.random.nextInt() % ((bgHeight - holeHeight) / 2))),  Graphics.HCENTER | Graphics.VCENTER);
				repaint();
				serviceRepaints();
				}
			}
			hole = null;
			System.gc();
		} catch (Exception e) {
			
		}
		this.sounds.requestTrack(4);
		this.sounds.startPending();
		hud = new MenuScreen();
		
		// Busy-waits until the menu reports it is ready.
		while(!hud.ready)
		{
			
		}
		titleText = getText(78);
		subtitleText = getText(89);
		state = -1;
		
		hud.setScreen((byte)1);
		hud.previousScreenId = 0;
		state = 4;
		
		try {
			gameLoop();
		} catch (Exception e) {
			
		}
		
		try {
			// Once gameLoop returns, progress and then options are written before shutdown.
			persistSlot((byte) 2, true);
			persistSlot((byte) 1, true);
			Thread.sleep(500L);
		} catch (Exception ex) {
		}		
		// Waits until the canvas is shown again before shutting down.
		while (!isShown()) {

		}
		
		GameFactory.shutdown();
		
	}
	
	public void insertHighScore(String name)
	{
		state = -1;
		int entryIndex = 0;
		// Reloads the table for the current difficulty so the entry lands in the right store.
		persistSlot((byte)3,false);
		// Ties go above older equal entries. With scores 900, 700, 500, 300, 100 and a score of
		// 500, the index is 2 and 100 drops off. The loop needs score >= highScores[4] to stop at
		// index 4 or below.
		while (highScores[entryIndex] > score)
		{
			entryIndex++;
		}
		for (int j = 4; j > entryIndex; j--)
		{
			highNames[j] = highNames[j - 1];
			highScores[j] = highScores[j - 1];
			highFlags[j] = highFlags[j - 1];
		}
		highNames[entryIndex] = name;
		highScores[entryIndex] = score;
		highFlags[entryIndex] = clearBits;
		persistSlot((byte)3, true);
		hud.setScreen((byte)4);
		hud.previousScreenId = 0;
		state = 4;
	}
	
	public void runScene()
	{
		sounds.stopCurrent();
		sounds.releaseMenuPlayer();
		state = -1;
		if (backBuffer != null)
		{
			// The loading bar of state 2 is drawn only when a back buffer exists; otherwise
			// nothing is painted while loading.
			state = 2;
		}
		hud.setScreen((byte)13);
		if (scene != null)
		{
			scene.hide();
			scene.releaseActors();
		}
		switch(level)
		{
			case 0:
				// A fresh run from level 0 resets time, clear bits and score unless a saved game
				// was loaded.
				if (!progressLoaded)
				{
					playTime = 0L;
					clearBits = 0;
					score = 0;
				}
				scene = new GameScene();
				break;
			case 1:
				scene = new PlayScene();
				break;
			case 2:
				scene = new BattleScreen();
				break;
			case 3:
				scene = new GameScreen2();
				break;
			case 4:
				scene = new GameScreen(); 
				break;
		}
		// The scene loads on its own thread while this loop paints and polls it.
		new Thread(scene).start();
		// Keeps painting and taking input on this thread until the state reaches 7. In state 2 the
		// state moves to 6 once the scene reports mode 8.
		while (state != 7)
		{
			frameTime = System.currentTimeMillis();
			if(state==2)
			{
				if(scene.mode==8)
				{
					
					state = 6;
					keyDown = false;
				}
			}
			if (keyDown)
			{
				handleInput();
			}
			repaint();
			serviceRepaints();
			
		}
	
		// Clears the key flag so the FIRE that left the press line does not also close the
		// scene's first box.
		keyDown = false;
		setState((byte)3);
		System.gc();
	}
	
	public void pauseScene()
	{
		// The state is -1 before pausing so paint and input skip the scene meanwhile.
		state = -1;
		scene.pause();
		
	}
	
	/**
	 * Frees the menu content, resumes the paused scene and returns to play state 3.
	 */
	public void openMenu()
	{
		state = -1;
		if (hud != null)
		{
			hud.clearContent();
		}
		
		System.gc();
		scene.resume();
		state = 3;
		
		
	}
	
	public void returnToTitle() 
	{
		// The scene is stopped and its actors released before the menu opens on screen 0 in state
		// 4.
		state = -1;
		if (scene != null) 
		{
			scene.setState((byte)-1);
			scene.hide();
			scene.releaseActors();
		}
		idleTicks = 0;
		hud.setScreen((byte)0);
		state = 4;
	}

	/**
	 * Returns "???" until run has created the text table.
	 */
	public static String getText(int index) {
		if (texts != null) {
			return texts[index];
		} else {
			return "???";
		}
	}

	/**
	 * Fills the buffer green and draws black outlines 2 pixels high every 4 rows. Each outline
	 * covers rows y and y+2, so every even row ends up black, with the side edges just off screen.
	 * The title tile is drawn centred 5 pixels from the top, and its size is recorded.
	 */
	Graphics prepareBackground() 
	{
		try
		{
		
		backGraphics.setColor(0x456311);
		backGraphics.fillRect(0, 0, screenWidth, screenHeight);
	
		backGraphics.setColor(0);
		int barLength = 1;
		int rowY = 0;
		while (rowY < screenHeight)
		{
			int innerY = 0;
			while (innerY < barLength) {
				backGraphics.drawRect(-1, (rowY + innerY), (screenWidth + 1),
						(barLength * 2));
				innerY++;
			}
			rowY += (barLength * 4);
		}
		
		Image tileImage = Image.createImage("/p_TitulBg.png");
		
		bgHeight = tileImage.getHeight();
		bgWidth = tileImage.getWidth();
		backGraphics.drawImage(tileImage, centerX, 5, Graphics.HCENTER | Graphics.TOP);

		}
		catch (Exception e) {
		}
		System.gc();
		return backGraphics;

	}
	
	public static BitmapFont fontMenu;
	public static BitmapFont currentFont;
	public BitmapFont fontCommand;
	public SoundPlayer sounds;
	private void paintFrame( Graphics g) {
		// animTime grows by 3 per paint, so its lowest bit flips on each frame and bit 4 changes
		// every few frames; the blinking labels below use these bits.
		animTime += 3L;
		switch (state) 
		{
			case 0:
				int textW;
				g.setColor(0xFFFFFF);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(backBuffer, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
					if(loadingText != null)
					{
						textW = currentFont.measureWidth(loadingText);
						currentFont.setPosition((screenWidth-textW)/2,(3*centerY)/2);
						currentFont.drawText(loadingText,g);
					}
					break;
			case 1:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				scene.messageBox.draw(g);
				break;
			case 3:
				scene.paint(g);
				break;
			case 4:
				g.drawImage(backBuffer, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				hud.paint(g);
				break;
			case 9:
				g.drawImage(backBuffer, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				
				hud.paint(g);
				currentFont.setClip(0,0,screenWidth,screenHeight);
				int lineY = fontMenu.glyphHeight*3/2 + currentFont.glyphHeight*3/2;
				for(int i = 0; i< shownResults.length; i++)
				{
					// the bonus line is skipped when no bonus was earned
					if (i == GameCanvas2.bonusSlot && results[bonusSlot] == 0)
					{
						i++;
					}
					currentFont.setPosition(screenWidth/4, lineY);
					switch (i)
					{
						case 0:
							currentFont.drawText("" + shownResults[1], g);
							break;
						case 1:
							if (level != 4)
							{
								currentFont.drawText("" + shownResults[3], g);
							}
							else
							{
								// On the last level no time line is drawn; moving lineY back
								// cancels the advance at the end of the loop, so the next line
								// takes its place.
								lineY -= currentFont.glyphHeight*2;
							}
							break;
						case 2:
							if (results[bonusSlot] == 0)
							{
								currentFont.drawText("" + shownResults[2], g);
							}
							else
							{
								currentFont.drawText("" + shownResults[0], g);
							}
							break;
						case 3:
							if (results[bonusSlot] == 0)
							{
								currentFont.drawText("" + shownResults[0], g);
							}
							else
							{
								currentFont.drawText("" + shownResults[2], g);
							}
							break;
						case 4:
							currentFont.drawText("" + shownResults[4], g);
							break;
					}
					lineY+= currentFont.glyphHeight*2;
				}	
				
				// Success needs a base score of at least 5000 and a penalty above -2000. A success
				// shows text 97, or 99 and 100 when the scene was finished; otherwise text 98 is
				// shown.
				if(results[baseScoreSlot] >= 5000 && results[penaltySlot] > -2000)
				{
					if (!scene.finished)
					{
						currentFont.setPosition(screenWidth/4 - 10, 155);
						currentFont.drawText(getText(97), g);
					}
					else
					{
						currentFont.setPosition(screenWidth/4 - 15, 145);
						currentFont.drawText(getText(99), g);
						currentFont.setPosition(screenWidth/4 - 15, 155);
						currentFont.drawText(getText(100), g);
					}
				}
				else
				{
					currentFont.setPosition(screenWidth/4 - 10, 155);
					currentFont.drawText(getText(98), g);
				}
				
				if(results[baseScoreSlot] >= 5000 && results[penaltySlot] > -2000)
				{
					statusBar.setFrame(0);
				}
				
				statusBar.draw(g);
				if (popup != null)
				{
					popup.draw(g);
				}
				
				if (canContinue)
				{
					if((animTime & 1L) == 0)
					{
						fontMenu.setClip(0,0,screenWidth,screenHeight);
						fontMenu.setPosition((screenWidth - continueWidth)/2,(screenHeight - fontMenu.glyphHeight));
						fontMenu.drawText(continueLabel,g);	
					}
				}
				
				break;
			case 8:
				g.drawImage(backBuffer, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				
				// The dialog temporarily shows text 52 as the left soft label, and the menu's own
				// label is restored after painting.
				String savedLabel = hud.leftSoftText;
				hud.leftSoftText = getText(52);
				hud.paint(g);
				hud.leftSoftText = savedLabel;
				break;
			case 2:
			case 6:
			case 7:
				g.setClip(0, 0, screenWidth, screenHeight);
				
				g.setColor(0x456311);
				g.fillRect(0, 0, screenWidth, screenHeight);
				hud.paint(g);
				if (state == 2)
				{
					// progress bar with moving stripes
					int length = 5;
					int spacing = 2;
					int w = centerX;
					// The bar is half the screen wide and centred; with centerX 64 it spans x 32
					// to 95. Stripes 5 wide repeat every 10 pixels, and shifting them by animTime
					// % 10 makes them move.
					int x = centerX - w / 2;
					int y = (screenHeight - fontMenu.glyphHeight*3/2);
					int h = 10;
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					g.fillRect(x, y , w - 1, h - 1);
					g.setColor(0xFFCE0A);
					g.drawRect(x,y, w - 1, h - 1);
					int offset = (int)(animTime % (length <<1));
					g.setClip(x + spacing, spacing + y, w- (spacing << 1), h - (spacing << 1));
					for( int px = x + w + (spacing << 1) + offset; px > x; px -= (length <<1))
					{	
						g.fillRect(px, spacing + y, length, h - (spacing << 1));
					}
					
					fontCommand.setClip(0,0,screenWidth,screenHeight);
					fontCommand.setPosition(x,(screenHeight - fontMenu.glyphHeight*5/2));
					fontCommand.drawText(subtitleText,g);
				}
				else
				{
					if((animTime & 4) == 0)
					{
						fontMenu.setClip(0,0,screenWidth,screenHeight);
						fontMenu.setPosition((screenWidth - fontMenu.measureWidth(titleText))/2,(screenHeight - fontMenu.glyphHeight*2));
						fontMenu.drawText(titleText,g);	
					}
				}
				break;
			default:
				break;
		}
	}
	/**
	 * lastCenterX records the centre before the change.
	 */
	public void setState(byte state) {
		lastCenterX = centerX;
		transitioning = true;
		this.state = state;
		transitioning = false;
		System.gc();
	}
	protected int lastCenterX;
	protected boolean transitioning;
	private static String titleText;
	private static String subtitleText;
	/**
	 * Slot indices into results (targets) and shownResults (values being counted up): penalty 0,
	 * base 1, bonus 2, time 3 and total 4.
	 */
	public static byte timeBonusSlot = 3;
	public static byte penaltySlot = 0;
	public static byte bonusSlot = 2;
	public static byte baseScoreSlot = 1;
	public static byte totalSlot = 4;
	public static int[] shownResults = new int[5];
	public static int[] results = new int[5];
	private static String[] texts = null;
	private Actor statusBar;
	private boolean levelDone;
	
	private boolean canContinue;
	private Actor popup;
	private byte popupStep;
	/**
	 * Eight offsets from the status bar's position that the popup visits, one per frame, after a
	 * failed tally.
	 */
	private byte[] popupPathX = new byte[]{88,78,73,54,42,46,59,88};
	private byte[] popupPathY = new byte[]{64,46,38,33,26,34,47,64};
	long animTime;
	private String continueLabel;
	private int continueWidth;
	
	private void gameLoop() throws Exception
	{
		while ( running)
		{
			
			frameTime = System.currentTimeMillis();
			
			if(keyDown)
			{
					handleInput();
					sounds.startPending();
			}
			switch(state)
			{
				
				case 3:
						switch(scene.getState())
						{	
							case 5:
								if(!progressLoaded)
								{
									// When a scene ends in state 5, the value kept in the penalty
									// slot is set to 2500, or raised by 2500 if it is already
									// positive. The score is clamped at zero and progress is saved
									// before the menu returns.
									if (results[penaltySlot] <= 0)
									{
										results[penaltySlot] = 2500;
									}
									else
									{
										results[penaltySlot] += 2500;
									}
									if (score < 0)
									{		
										score = 0;
									}
									persistSlot((byte) 2, true);
									
								}
								
								hud.setScreen((byte)0);
								setState((byte)4);
								scene.hide();
								scene.releaseActors();
								System.gc();
								break;
							case 6:
								if(!progressLoaded)
								{
									// The result arrays are reset, keeping only the penalty slot's
									// carried value.
									shownResults = new int[5];
									int nextScore = results[penaltySlot] ;
									results = new int[5];
									results[penaltySlot] = nextScore;
									
									score += scene.computeScore();
									
									playTime += scene.getElapsed();
									
									// Sets bit level of clearBits only when the scene reports it
									// was finished.
									clearBits |=  (((scene.finished)?1:0) << level);
									
									if(results[baseScoreSlot] >= 5000 && results[penaltySlot] > -2000)
									{
										if(!scene.finished)
										{
											popup = null;
										}
										else
										{
											popup = new Actor((byte)38, true);
											popup.positionMode = 0;
											popup.setPosition((statusBar.xPos+ (statusBar.getFrameWidth()*3)/4), (fontMenu.glyphHeight*4));
											popup.visible=false;
										}
									}
									else
									{
										popupStep = 0;
										popup = new Actor((byte)37, false);
										popup.positionMode = 0;
										popup.setPosition((statusBar.xPos+popupPathX[popupStep]), (statusBar.yPos + popupPathY[popupStep]));
									}
									
									if (level < 4)
									{
										if (level == 0)
										{
											for (int i = 0; i <= scene.difficulty; i++)
											{
												levelCleared[0][i] = true;
											}
										}
										// The next level's rows are marked and progress is saved
										// with level raised by one, so a reload resumes there;
										// level is then restored for the results screen. For
										// example, level 1 on difficulty 1 marks
										// levelCleared[2][0] and [2][1] and saves level 2.
										level += 1;
										for (int i = 0; i <= scene.difficulty; i++)
										{
											levelCleared[level][i] = true;
										}
										hasSaveData = true;
										persistSlot((byte) 2, true);
										level--;
									}
									else 
									{
										// clearBits already holds this level's bit, so 31 here
										// means all five levels are finished.
										if (clearBits == 31) {
											clearBits |= 32;
										}
										if (scene.lastHit) {
											score += 20000;
											results[bonusSlot] = 20000;
											results[baseScoreSlot] += 20000;
										} 
										else {
											results[bonusSlot] = 0;
										}
										for (int i = 0; i <= scene.difficulty; i++)
										{
											levelCleared[4][i] = true;
										}
										
										if (scene.difficulty > 0)
										{
											if (!unlockedFlags[2]) {
												noticeShown = true;
												unlockedFlags[2] = true;
											} else {
												noticeShown = false;
											}
										}
										
										hasSaveData = false;
										// Loads the table for the current difficulty and then
										// writes it back.
										persistSlot((byte) 3, false);
										persistSlot((byte) 3, true);
									}
									
									results[totalSlot] = score;
									hud.setScreen((byte)6);
									levelDone = false;
									canContinue = false;
									setState((byte) 9);
								}
								else
								{
									hud.setScreen((byte)0);
									setState((byte) 4);
									scene.hide();
									scene.releaseActors();
									System.gc();
								}
								break;
							case 8:
								// Scene state 8 is answered by moving the scene on to state 9.
								scene.setState((byte)9);
						}
					scene.update();
					break;
				case 2:
					break;
				case 8:
					break;
				case 4:
					if (hud.screenId == 0 || hud.screenId == 4)
					{
						if (noticeShown)
						{
							showDialog((byte)91, (byte)-1,(byte)84, MenuScreen.Align_center, false);
							noticeShown = false;
						}
					}					
					break;
				case 5:
					// A result of 2 from the quit dialog ends gameLoop; any other answer returns
					// to the menu.
					if (showDialog((byte)55, (byte)85, (byte)86, MenuScreen.Align_left,false) == 2)
					{
						running = false;
						break;
					}
					state = 4;
					break;
				case 9:
					for (int i = 0; i < shownResults.length; i++) 
					{
						if (Math.abs(results[i])> Math.abs(shownResults[i])) 
						{
							shownResults[i] = stepToward(shownResults[i],results[i]);
						}
					}
					// The tally is finished once the level total is reached. The popup then walks
					// through the 8 popup offsets, one per frame, before canContinue is set.
					if (shownResults[totalSlot] == results[totalSlot])
					{
						levelDone = true;
						if(results[penaltySlot] == 0)
						{
							if(!canContinue)
							{
								canContinue = true;
								continueLabel = getText(78);
								continueWidth = fontMenu.measureWidth(continueLabel);
								if (popup != null)
								{
									popup.visible = true;
									popup.timeB = System.currentTimeMillis();
								}
							}
						}
						else
						{
							if(popupStep < popupPathX.length)
							{
								if (popup != null)
								{
									popup.setPosition((statusBar.xPos+popupPathX[popupStep]), (statusBar.yPos + popupPathY[popupStep]));
								}
								// Steps 4 to 6 show the second status bar frame.
								if(popupStep >= 4 && popupStep <= 6)
								{
									statusBar.setFrame(1);
								}
								else
								{
									statusBar.setFrame(0);
								}
								popupStep++;
							}
							else
							{
								if(!canContinue)
								{
									canContinue = true;
									continueLabel = getText(78);
									continueWidth = fontMenu.measureWidth(continueLabel);
									if (popup != null)
									{
										popup.timeB = System.currentTimeMillis();
									}
								}
							}
						}
					}
					break;
			}
			sounds.startPending();
			repaint();
			serviceRepaints();
	
			// Frames are padded to 150 ms. A longer frame still sleeps 1 ms so other threads get
			// to run.
			long elapsed = System.currentTimeMillis() - frameTime;
			if(elapsed < 150)
			{
				Thread.sleep(150 - elapsed);
			}
			else
			{
				Thread.sleep(1);
			} 
			if (state == 3)
			{
				if (idleTicks <= 0)
				{
					// The scene gets the time that has passed since this frame started.
					scene.tick(System.currentTimeMillis() - frameTime);
				}
			}
		}
	}
	
	// moves the shown value one digit step toward the target, keeping the target's sign
	private int stepToward(int shown, int target)
	{
		// Works on magnitudes from the lowest digit up. At the first digit where the target is
		// larger, it raises that digit by one and drops every higher digit of the shown value.
		// Counting from 0 toward 350 gives 10, 20, 30, 40, 50, 150, 250 and 350; once the values
		// are equal, every target digit is copied and the target is returned.
		int targetDigits = Math.abs(target);
		int shownDigits = Math.abs(shown);
		int result;
		
		result = 0;
		int place = 1;
		while (targetDigits > 0)
		{
			if((targetDigits % 10)>(shownDigits % 10))
			{
				result += ((shownDigits % 10)+1)*place;
				break;
			}
			else
			{
				result += (targetDigits % 10)*place;
				targetDigits /=10;
				shownDigits /=10;
				place *= 10;
			}
		}
		if (target < 0)
		{
			result *= -1;
		}
		return result;
	}
	

	/**
	 * Blocks the calling thread, polling input in state 8, until the menu sets pendingAction. It
	 * then restores the previous state and returns that action.
	 */
	public byte showDialog(byte textId, byte leftTextId, byte rightTextId, byte align, boolean leftFocus) {
		byte oldState = state;
		state = 8;
		hud.showDialog(textId, leftTextId, rightTextId, align, leftFocus);
		keyDown = false;
		while (hud.pendingAction == -1) {
			repaint();
			serviceRepaints();
			if (keyDown)
				handleInput();
		}
		keyDown = false;
		state = oldState;
		hud.dismissDialog();
		return hud.pendingAction;
	}
	
	/**
	 * Slot 1 is options, 2 progress and 3 high scores; other values do nothing.
	 */
	public static void persistSlot(byte slot, boolean save) 
	{
		switch (slot)
		{
		
		case 2:
			persistProgress(
					save);
			break;
		case 1:
			persistOptions(
					save);
			break;
		case 3:
			persistHighScores(
					save);
			break;
		}
	}
	
	private static void persistOptions(boolean save) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("ArSopt", true);
			int recordCount = rs.getNumRecords();
			// When no record exists on load, the defaults are sound on and vibration off; record 1
			// holds one byte for each.
			if (recordCount == 0 && !save) 
			{
				SoundPlayer.soundEnabled = true;
				SoundPlayer.vibrationEnabled = false;
			}
			byte[] mainBytes = new byte[2];
			if (save) 
			{
				mainBytes[0] = (byte) ((SoundPlayer.soundEnabled) ? 1 : 0);
				mainBytes[1] = (byte) ((SoundPlayer.vibrationEnabled) ? 1 : 0);
				if (recordCount == 0) {
					rs.addRecord(mainBytes, 0, mainBytes.length);
				} else {
					rs.setRecord(1, mainBytes, 0, mainBytes.length);
				}
			} 
			else if (recordCount != 0) 
			{
				byte[] recordData = rs.getRecord(1);
				SoundPlayer.soundEnabled = (recordData[0] == 1);
				SoundPlayer.vibrationEnabled = (recordData[1] == 1);
			}
		} catch (Exception e) {

		}
		finally {
			// closed on every path, the early returns and errors included
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private static void persistProgress(boolean save) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("ArSload", true);
			int recordCount = rs.getNumRecords();
			// When no save exists on load, the first two unlock flags and the first difficulty of
			// levels 0 and 1 are set. Nothing is read afterwards.
			if (recordCount == 0 && !save) {
				hasSaveData = false;
				unlockedFlags[0] = true;
				unlockedFlags[1] = true;
				unlockedFlags[2] = false;
				
				for (int i = 0; i < 5; i++)
				{		
					if (i < 2)
					{
						levelCleared[i][0] = true;	
					}
					else
					{
						levelCleared[i][0] = false;
					}
					
					levelCleared[i][1] = false;
					levelCleared[i][2] = false;
				}
			} 
			
			if (save) 
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
		
				// The record is 34 bytes: a boolean, a long, a byte, an int, two bytes, 3 unlock
				// booleans and 15 level booleans. The read below must keep this same order.
				dos.writeBoolean(hasSaveData);
				dos.writeLong(playTime);
				dos.writeByte(clearBits);
				dos.writeInt(score);
				dos.writeByte(level);
			
				dos.writeByte(GameCanvas.difficulty);
					for (int i = 0; i < unlockedFlags.length; i++) {
						dos.writeBoolean(unlockedFlags[i]);
					}
				
				
				
				for (int i = 0; i < 5; i++)
				{		
					for (int j = 0; j < 3; j++)
					{
						dos.writeBoolean(levelCleared[i][j]);
					}
				}
				byte record[] = baos.toByteArray();

				if (recordCount == 0)
				{
					rs.addRecord(record, 0, record.length);
				}
				else 
				{
					rs.setRecord(1, record, 0, record.length);
				}
				// The in-memory flag becomes true after any successful save, whatever value was
				// written.
				hasSaveData = true;
				return;
			}
			if (recordCount != 0)
			{
				byte[] recordData = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
				DataInputStream dis = new DataInputStream(bais);
		

				hasSaveData = dis.readBoolean();
				playTime = dis.readLong();
				clearBits = dis.readByte();
				score = dis.readInt();
				level = dis.readByte();
				
				GameCanvas.difficulty = dis.readByte();
					for (int i = 0; i < unlockedFlags.length; i++) {
						unlockedFlags[i] = dis.readBoolean();
					}
				
				
				for (int i = 0; i < 5; i++)
				{		
					for (int j = 0; j < 3; j++)
					{
						levelCleared[i][j] = dis.readBoolean();
					}
				}
				return;
			}
		} catch (Exception e) {
			// Any read or write failure clears the save flag.
			hasSaveData = false;
		}
		finally {
			// closed on every path, the early returns and errors included
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static void persistHighScores(boolean save)
	{
		try {
			String storeName= "ArShiE";
			// Difficulties 1 and 2 have their own stores; any other value uses the first name.
			switch(GameCanvas.difficulty)
			{
				case 1:
					storeName = "ArShiM";
					break;
				case 2:
					storeName = "ArShiH";
					break;
			}
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			int recordCount = rs.getNumRecords();
			if (save) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				for (int i = 0; i < 5; i++) {
					
					// Each entry is a UTF name, an int score and a byte of clear bits, five
					// entries in table order.
					dos.writeUTF(highNames[i]);
					dos.writeInt(highScores[i]);
					dos.writeByte(highFlags[i]);
				}
				byte record[] = baos.toByteArray();

				if (recordCount == 0) {
					rs.addRecord(record, 0, record.length);
				} else {
					rs.setRecord(1, record, 0, record.length);
				}
			} else if (recordCount == 0) {
				// When no record exists, every entry gets text 87 as its name and zero score and
				// flags.
				String emptyName = getText(87);
				for (int i = 0; i < 5; i++) {
					highNames[i] = emptyName;
					highScores[i] = 0;
					highFlags[i] = 0;
				}
			} 
			else
			{
				byte[] saveData = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(saveData);
				DataInputStream dis = new DataInputStream(bais);
				for (int i = 0; i < 5; i++) {
					highNames[i] = dis.readUTF();
					highScores[i] = dis.readInt();
					highFlags[i] = dis.readByte();
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {

			hasSaveData = false;
		}
	}
	
	/**
	 * When the canvas is hidden during play, a right soft key press is faked, so the next loop
	 * pass pauses the scene and opens the menu.
	 */
	public void hideNotify()
	{
		simulateBackKey();
	}
	
	public void simulateBackKey()
	{
		if (state == 3)
		{
			keyDown = true;
			gameAction = -7;
		}
	}
}
