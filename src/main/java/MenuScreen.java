import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//! Screen / menu engine for the different top-level screens (main menu,
//! game over, progress board, end board, etc).
public class MenuScreen implements Runnable {

	//! Indicates a screen's item is viewed as a plain list of selectable options.
	protected final static byte Mode_list = 0;

	//! Indicates a screen's item is viewed as scrolling text without a back softkey.
	protected final static byte Mode_textNoBack = 1;

	//! Indicates a screen's item is viewed as scrolling text.
	protected final static byte Mode_text = 2;

	//! Indicates a screen's item is viewed as a blinking notice.
	protected final static byte Mode_info = 3;

	//! Indicates a screen with its own layout and key handling (name entry, end text).
	protected final static byte Mode_custom = 8;

	//! Horizontal positioning of text: left.
	protected final static byte Align_left = 0;

	//! Horizontal positioning of text: right.
	protected final static byte Align_right = 1;

	//! Horizontal positioning of text: centered.
	protected final static byte Align_center = 2;

	//// State ////

	//! Indicates the main/normal state. 
	private final static byte State_normal = 0;

	//! Indicates dialog state.
	private final static byte State_dialog = 1;


	//! Current iteration of game loop. Used to timing.
	private int frameCount;

	//! The game engine.
	private GameCanvas2 gameEngine; 

	//// Graphics ////

	//! Sprite used to render the icon strips of the high scores.
	private Actor iconSprite;

	//! The icon strip image of each high score.
	private Image[] icons;

	//! Graphics for drawing into the icon strip images.
	private Graphics[] iconBuffers;

	//! Width of an icon strip.
	private int cellWidth;

	//! Height of an icon strip.
	private int cellHeight;

	//! The lines of options/text of the current screen.
	private String[] optionLabels;

	//! Whether each option can be selected. Null when all lines are plain text.
	private boolean[] optionEnabled;

	//! Title of the current screen.
	private String titleText;

	//! Introductory annotation.
	private String[] hintLines;

	//! Names of the three score tabs.
	private String[] tabNames;

	//! Active menu screen.
	public byte screenId;

	//! The previous active menu screen.
	public byte previousScreenId;

	//! The manner in which the current screen's item is viewed.
	private byte mode;

	//! Indicates the state.
	private byte state;

	//! Horizontal positioning of dialog text.
	private byte dialogAlign;

	//! Horizontal positioning of the option lines.
	private byte textAlign;

	//! Currently highlighted option.
	private byte selectedIndex;

	//! The font used for titles, softkeys and name entry.
	private BitmapFont titleFont;

	//! The font used for the menu options and body text.
	private BitmapFont itemFont;

	//! The font used for the annotation, high scores and dialogs.
	private BitmapFont hintFont;

	//! Strings of 0..39 dots. Used for score justification.
	private static String[] spacers;

	//! Cursor position within the 4-character name.
	private int nameCursor;

	//! Character under the cursor during entry.
	private char nameChar;

	//! The 4-character name entry.
	private String nameText;

	//! The height (pixels) of all option lines.
	private int contentHeight;

	//! Time (ms) of the last handled key press.
	private long lastTickTime;

	//! Time (ms) of the last blink toggle.
	private long lastBlinkTime;

	//! When true the content is painted (blink phase).
	private boolean blinkOn;

	//// Layout ////

	//! The foreground string to use on the left softkey.
	public String leftSoftText = null;

	//! The foreground string to use on the right softkey.
	private String rightSoftText = null;

	//! Indicates the screen is ready for interaction.
	public volatile boolean ready = false;

	//! Pending (dialog) menu response:
	//! -1: none
	//!  1: right option chosen
	//!  2: left option chosen
	public byte pendingAction;

	//! Annotation text on a dialog.
	private String[] dialogLines;

	//! Text on the left option/softkey of a dialog.
	private String dialogLeft;

	//! Text on the right option/softkey of a dialog.
	private String dialogRight;

	//! Focus on the left option/softkey of a dialog; otherwise the right one has focus.
	private boolean dialogLeftFocus;

	//! The margin on the left and right.
	private int marginX;

	//! The top of the content box.
	private int top;

	//! The w/h of the content box.
	private int width, height;
                    
	//! The intra padding.
	private int padding;

	//! Usable inner height of the content box.
	private int scrollRange;


	
	/* /////////////////////////////////////////////////////////////////////////////////////////

		Construction


	 */

	MenuScreen() {

		// Initialization runs on its own thread; <ready> is set when done.
		new Thread(this).start();
	} // MenuScreen()



	
	/* /////////////////////////////////////////////////////////////////////////////////////////

		Initialization

		This thread runs independent of and concurrent with the main screen loop.


	 */


	public void run() {
		try {
			state = State_normal;

			// Borrow the game engine and its fonts.
			gameEngine = GameFactory.getCanvas();

			// General purpose font, for titles and softkeys.
			titleFont = gameEngine.fontMenu;
			// titleFont is the engine's own fontMenu object, so this flag also affects the
			// engine's use of it.
			titleFont.lowerCaseAsUpper = true;

			// General purpose font, for options and body text.
			itemFont = gameEngine.fontCommand;

			// Borrow the small info font. This is for hints and scores.
			hintFont = (GameCanvas2.currentFont);


			//// Build strings of 0..39 dots, used for score justification. ////

			spacers = new String [40];
			// spacers[i] holds i dots; for example, spacers[3] is "...".
			spacers[0] = "";

			for (int i = 1; i < spacers.length; i++)
				spacers[i] = (spacers[i-1]+".");


			//// Create the icon strip graphics of the high scores. ////

			iconSprite = new Actor((byte) 17, false);

			iconSprite.positionMode = 0;

			icons = new Image [5];
			iconBuffers = new Graphics [5];

			// A strip holds 6 frames side by side.
			cellWidth = iconSprite.getFrameWidth() * (1+5);
			// Frames are advanced by the frame's width (see xDelta), and the strip is a single frame
			// high.
			cellHeight = iconSprite.getFrameHeight() * (1);

			for (int i = 0; i < 5; i++) {
				icons[i] = Image.createImage(cellWidth,cellHeight);
				iconBuffers[i] = (icons[i].getGraphics());
				iconBuffers[i].setColor(0x000000);
			}


			//// Names of the score tabs. ////

			tabNames = new String [3];

			for (int i = 0; i < 3; i++)
				tabNames[i] = GameCanvas2.getText(40+i);


			// Default layout of the content box.
			layout();

		} catch (Exception ex) {
			// Initialization failures are ignored.
		}

		// Now safe/ready for input.
		ready = true;
	} // run()



	/*
	 * Sets the top and height of the content box.
	 */
	public void setBounds(int top, int height) {
		this.top = top;
		this.height = height;
	} // setBounds()


	/*
	Lay out the default bounds/positioning of the content box.
	*/
	private void layout() {

		//// [relative/positioning]: The w/h of the content box, offsets, padding, etc. ////

		// Base the size on the margins, with the title bubble on top.
		marginX = 10;
		// The content box starts 5 px below a background strip of bgHeight plus 5 more px.
		top = ((5) + GameCanvas2.bgHeight + (5));

		// The desired w/h of the panel. This is in pixels.
		width = (GameCanvas2.screenWidth-2*marginX);

		// Leave room for the softkeys at the bottom.
		height = (GameCanvas2.screenHeight-top-((titleFont.glyphHeight+10)));

		// The intra padding.
		padding = 4;
	} // layout()


	
	/*
	Begin a confirmation dialog over the current screen.
	The chosen answer is published in <pendingAction>.
	*/
	public void showDialog(byte textId, byte leftTextId, byte rightTextId, byte align, boolean leftFocus) {

		//// Reset the current action. ////

		pendingAction = -1;

		//// Establish the text. Shift it into pixel lines. ////

		dialogLines = itemFont.wrapText( GameCanvas2.getText(textId), GameCanvas2.screenWidth-4*15);

		//// Establish the interactive options. ////
		
		if (leftTextId != -1)
			dialogLeft = GameCanvas2.getText(leftTextId);
		else dialogLeft = null;

		if (rightTextId != -1)
			dialogRight = GameCanvas2.getText(rightTextId);
		else dialogRight = null;

		dialogAlign = align;
		dialogLeftFocus = leftFocus;

		state = State_dialog;
	} // showDialog()


	
	/*
	Dismiss the current dialog, if there is one.
	*/
	public void dismissDialog() {
		// pendingAction is left as is so the caller can still read the answer.
		state = State_normal;
	} // dismissDialog()



	/* ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		Screens


	 */


	/*
	This is the MAIN menu engine. It is reset for each selected screen displayed, thus all the tightly
	coupled operational data necessary for one screen is only accessible to that screen.
	*/
	public void setScreen(byte screen) {

		//// Perform any final updates on the previous screen. ////

		// Commit the settings when leaving the settings screen.
		if (screenId == 9)
			GameCanvas2.persistSlot((byte)1,true);

		// The high score screen is never remembered as previous screen.
		if (screenId != 4)
			previousScreenId = screenId;
					
		//// Reset the current screen. ////

		// No screen is active until one is set up.
		screenId = -1;

		// Default each value back to centered.
		textAlign = Align_center;

		hintLines = null;


		//// Lay out the new screen. ////

		switch (screen) {

		case 0:
			//// The main menu. ////

			// Discard any prior inventory; it is rebuilt below.
			optionLabels = null;
			optionEnabled = null;

			// Recover memory while other screens are unloaded and nulled.
			System.gc();

			titleText = null;

			optionLabels = new String [7];
			optionEnabled = new boolean [7];

			optionLabels[0] = GameCanvas2.getText(26);
			optionEnabled[0] = true;

			optionLabels[1] = GameCanvas2.getText(27);
			optionEnabled[1] = (GameCanvas2.hasSaveData);

			optionLabels[2] = GameCanvas2.getText(28);
			optionEnabled[2] = true;

			optionLabels[3] = GameCanvas2.getText(29);
			optionEnabled[3] = true;

			optionLabels[4] = GameCanvas2.getText(30);
			optionEnabled[4] = true;

			optionLabels[5] = GameCanvas2.getText(31);
			optionEnabled[5] = true;

			optionLabels[6] = GameCanvas2.getText(32);
			optionEnabled[6] = true;

			mode = Mode_list;

			leftSoftText = GameCanvas2.getText(52);

			rightSoftText = GameCanvas2.getText(53);
			break;



		case 1:
			//// A single blinking notice. ////

			// Discard any prior inventory; it is rebuilt below.
			optionLabels = null;
			optionEnabled = null;

			// Recover memory while other screens are unloaded and nulled.
			System.gc();

			titleText = null;

			optionLabels = new String [1];
			optionEnabled = new boolean [1];
			optionLabels[0] = GameCanvas2.getText(25);
			optionEnabled[0] = true;

			mode = Mode_info;

			leftSoftText = null;

			rightSoftText = null;
			break;



		case 2:
			//// Choice of a score tab. ////

			// Discard any prior inventory; it is rebuilt below.
			optionLabels = null;
			optionEnabled = null;

			// Recover memory while other screens are unloaded and nulled.
			System.gc();

			titleText = GameCanvas2.getText(39);

			// optionLabels shares tabNames here, so writing into optionLabels on this screen would
			// change the tab names.
			optionLabels = tabNames;

			if (GameCanvas2.progressLoaded)
				optionEnabled = GameCanvas2.levelCleared[GameCanvas2.level];
			else
				optionEnabled = GameCanvas2.unlockedFlags;

			mode = Mode_list;

			leftSoftText = GameCanvas2.getText(52);

			rightSoftText = GameCanvas2.getText(51);
			break;



		case 3:
			//// The in-game menu. ////

			// Discard any prior inventory; it is rebuilt below.
			optionLabels = null;
			optionEnabled = null;

			// Recover memory while other screens are unloaded and nulled.
			System.gc();

			titleText = null;

			optionLabels = new String [6];
			optionEnabled = new boolean [6];

			optionLabels[0] = GameCanvas2.getText(27);
			optionEnabled[0] = true;

			optionLabels[1] = GameCanvas2.getText(29);
			optionEnabled[1] = true;

			optionLabels[2] = GameCanvas2.getText(31);
			optionEnabled[2] = true;

			optionLabels[3] = GameCanvas2.getText(32);
			optionEnabled[3] = true;

			optionLabels[4] = GameCanvas2.getText(34);
			optionEnabled[4] = true;

			optionLabels[5] = GameCanvas2.getText(33);
			optionEnabled[5] = true;

			mode = Mode_list;

			leftSoftText = GameCanvas2.getText(52);

			rightSoftText = null;
			break;


		case 4: {
			//// High scores of the current tab. ////

			GameCanvas2.persistHighScores(false);

			// Discard any prior inventory; it is rebuilt below.
			optionLabels = null;
			optionEnabled = null;

			// Recover memory while other screens are unloaded and nulled.
			System.gc();

			titleText = GameCanvas2.getText(30) + " " + tabNames[GameCanvas.difficulty];

			optionLabels = new String [ 5];

			//// Per-tally entry. ////

			int spaceWidth = itemFont.measureWidth( " ");

			for (int i = 0; i < 5; i++) {
				//// Pad the name with dots so the scores line up on the right. ////

				String text = (1+i) + ". " + GameCanvas2.highNames[i];
				int score = GameCanvas2.highScores[i];

				int extent = itemFont.measureWidth(text + score);

				// This counts how many dots fill the gap between the name and the score plus icon
				// strip. For example, with width 220, padding 4, cellWidth 60, extent 80 and
				// spaceWidth 4, the result is (220-20-8-60-80)/4 = 13. The count is clamped to
				// 0..39 because spacers holds 40 entries.
				int numSpaces = ((width-20-2*padding-cellWidth-extent)/spaceWidth);

				if (numSpaces >= spacers.length)
					numSpaces = (spacers.length-1);
				else if (numSpaces < 0)
					numSpaces = 0;

				optionLabels[i] = text + spacers[numSpaces];



				//// Render the icon strip of this score: one frame per flag bit. ////

				int graphic = (GameCanvas2.highFlags[i]);

				Graphics g = (iconBuffers[i]);
				g.setClip( 0,0,cellWidth,cellHeight);

				// Clear the strip.
				g.fillRect( 0,0, cellWidth,cellHeight);

				short xPos = 0;

				iconSprite.yPos = (0);
				int xDelta = (iconSprite.getFrameWidth());

				// The low 6 bits choose frame 0 or 1, with bit 0 leftmost. For example, flags
				// 0b000101 draw frames 1,0,1,0,0,0.
				for ( int j = 0; j < 1+5; j++) {
					iconSprite.setFrame((graphic & 0x01));
					iconSprite.xPos = (xPos);
					iconSprite.draw(g);

					graphic >>= 1;
					xPos += (xDelta);

				} // for: each flag
			} // for: each tally
		}

			mode = Mode_text;

			textAlign = Align_left;

			leftSoftText = null;

			rightSoftText = GameCanvas2.getText(51);
			break;



		case 5:
			//// Entry of a 4-character name. ////

			// Discard any prior inventory; it is rebuilt below.
			optionLabels = null;
			optionEnabled = null;

			// Recover memory while other screens are unloaded and nulled.
			System.gc();

			titleText = GameCanvas2.getText(30) + " " + tabNames[GameCanvas.difficulty];

			hintLines = hintFont.wrapText( GameCanvas2.getText(92), width);

			optionLabels = itemFont.wrapText( GameCanvas2.getText(93), width);

			//// Reset. Establish the edit buffer. ////

			// Start with four blank characters.
			nameCursor = 0;

			// The entry starts as four spaces, with the cursor on the first one.
			nameText = new String ();

			for (int i = 0; i < 4; i++)
				nameText = nameText + ' ';

			nameChar = nameText.charAt(nameCursor);

			//// Render the icon strip of the cleared flags. ////

			int graphic = ((GameCanvas2.clearBits));

			Graphics g = (iconBuffers[0]);
			g.setClip( 0,0,cellWidth,cellHeight);

			// Clear the strip.
			g.fillRect( 0,0, cellWidth,cellHeight);

			short xPos = 0;

			iconSprite.yPos = (0);
			int xDelta = (iconSprite.getFrameWidth());

			for (int j = 0; j < 1+5; j++) {
				iconSprite.setFrame((graphic & 0x01));
				iconSprite.xPos = (xPos);
				iconSprite.draw(g);

				graphic >>= 1;
				xPos += (xDelta);
			}

			mode = Mode_custom;

			rightSoftText = GameCanvas2.getText(84);

			leftSoftText = null;
			break;


		case 6:
			titleText = GameCanvas2.getText(56);

			// Strap the text parts together into one string.
			String text = new String();

			text += GameCanvas2.getText(60);
			text += "||";

			if (GameCanvas2.level != 4)
				text += GameCanvas2.getText(57) + "||";

			text += GameCanvas2.getText(58);
			text += "||";

			if (GameCanvas2.results[GameCanvas2.bonusSlot] != 0)
				text += GameCanvas2.getText(59) + "||";

			text += GameCanvas2.getText(61);

			optionLabels = itemFont.wrapText( text, width-(2*padding));
			optionEnabled = null;

			mode = Mode_custom;

			textAlign = Align_left;

			leftSoftText = null;

			rightSoftText = null;
			break;


		case 9:
			//// Settings. ////

			// Discard any prior inventory; it is rebuilt below.
			optionLabels = null;
			optionEnabled = null;

			// Recover memory while other screens are unloaded and nulled.
			System.gc();

			optionLabels = new String [2];
			optionEnabled = new boolean [2];

			titleText = GameCanvas2.getText(29);

			int id = (SoundPlayer.soundEnabled ? 37 : 38);
			optionLabels[0] = GameCanvas2.getText(id);
			optionEnabled[0] = true;

			int vibrationId = (SoundPlayer.vibrationEnabled ? 35 : 36);
			optionLabels[1] = GameCanvas2.getText(vibrationId);
			optionEnabled[1] = true;

			mode = Mode_list;

			leftSoftText = null;

			rightSoftText = GameCanvas2.getText(51);
			break;


		case 12:
			titleText = GameCanvas2.getText(31);

			optionLabels = itemFont.wrapText( GameCanvas2.getText(49), width-(2*padding));
			optionEnabled = null;

			mode = Mode_text;

			leftSoftText = null;

			rightSoftText = GameCanvas2.getText(51);
			break;


		case 11:
			// Discard any prior inventory; it is rebuilt below.
			optionLabels = null;
			optionEnabled = null;

			// Recover memory while other screens are unloaded and nulled.
			System.gc();

			//// Level selection. ////

			titleText = GameCanvas2.getText(28);

			optionLabels = new String [5];
			optionEnabled = new boolean [5];

			// A level can be chosen once any of its difficulties is cleared.
			for (int i = 0; i < 5; i++)
				for (int j = 0; j < 3; j++)
					optionEnabled[i] |= GameCanvas2.levelCleared[i][j];

			optionLabels[0] = GameCanvas2.getText(44);

			optionLabels[1] = GameCanvas2.getText(45);

			optionLabels[2] = GameCanvas2.getText(46);

			optionLabels[3] = GameCanvas2.getText(47);

			optionLabels[4] = GameCanvas2.getText(48);

			mode = Mode_list;

			leftSoftText = GameCanvas2.getText(52);

			rightSoftText = GameCanvas2.getText(51);
			break;


		case 10:
			titleText = GameCanvas2.getText(32);

			optionLabels = itemFont.wrapText( GameCanvas2.getText(50), width-(2*padding));
			optionEnabled = null;

			mode = Mode_text;

			leftSoftText = null;

			rightSoftText = GameCanvas2.getText(51);
			break;


		case 13:

			//// Level briefing. Static content. ////

			switch (GameCanvas2.level) {
			case 0:

				// Main title.
				titleText = GameCanvas2.getText(68);

				// Big notice.
				hintLines = itemFont.wrapText( GameCanvas2.getText(69), width);

				optionLabels = itemFont.wrapText( GameCanvas2.getText(70) + "|", width - 4*padding);
				break;


			case 1:
			case 3:
				// Main title.
				titleText = GameCanvas2.getText(83);

				// Big notice. Includes the level name.
				hintLines = itemFont.wrapText( GameCanvas2.getText(81).concat("|").concat( GameCanvas2.getText(44+GameCanvas2.level)), width);

				int goalTextId = (0);

				switch (GameCanvas2.level) {
				case 1:
					goalTextId = 71;
					break;
				case 3:
					goalTextId = 75;
					break;
				}

				optionLabels = itemFont.wrapText( GameCanvas2.getText(88).concat(":|").concat( GameCanvas2.getText(goalTextId)) + "|  ", width - 4*padding);
				break;


			case 2:
				// Main title.
				titleText = GameCanvas2.getText(72);

				// Big notice.
				hintLines = itemFont.wrapText( GameCanvas2.getText(73), width);

				optionLabels = itemFont.wrapText( GameCanvas2.getText(74), width - 4*padding);
				break;


			case 4:
				// Main title.
				titleText = GameCanvas2.getText(83);

				// Big notice. Includes the level name.
				hintLines = itemFont.wrapText( GameCanvas2.getText(82).concat("|").concat( GameCanvas2.getText(44+GameCanvas2.level)), width);

				optionLabels = itemFont.wrapText( GameCanvas2.getText(88).concat(":|").concat( GameCanvas2.getText(76)) + "|  ", width - 4*padding);
				break;
			}

			// Unselectable.
			optionEnabled = null;

			// In GameCanvas2.state 2 the briefing uses Mode_textNoBack, which has no right softkey and
			// ignores it.
			if (GameCanvas2.state == 2) {
				mode = Mode_textNoBack;

				rightSoftText = null;
			} else {
				mode = Mode_text;

				rightSoftText = GameCanvas2.getText(51);
			}

			leftSoftText = null;
			break;


		case 14:
			titleText = GameCanvas2.getText(31);

			optionLabels = itemFont.wrapText( GameCanvas2.getText(2 + GameCanvas2.level), width-(2*padding)-10);
			optionEnabled = null;

			mode = Mode_text;

			rightSoftText = GameCanvas2.getText(51);

			leftSoftText = null;
			break;


		default:
			// Unknown screen: nothing changes.
			return;
		}

		//// Promote staging. ////

		screenId = screen;

		//// Lay out the content box for the mode. ////

		switch (mode) {
		case Mode_textNoBack:
			if (hintLines == null) {
				top = titleFont.glyphHeight * 2;
				height = GameCanvas2.screenHeight-(5*titleFont.glyphHeight);

			} else {
				// The content box is pushed down by the hint lines. For example, with glyphHeight
				// 10 and 2 hint lines, h is 60, top is 50 and height is screenHeight - 80.
				int h = (titleFont.glyphHeight*2+titleFont.glyphHeight*(hintLines.length+2));

				top = ((titleFont.glyphHeight*2)+(titleFont.glyphHeight*(1+hintLines.length)));

				height = GameCanvas2.screenHeight-(h)-(2*titleFont.glyphHeight);
			}
			break;

		case Mode_text:
			top = titleFont.glyphHeight * 2;
			height = GameCanvas2.screenHeight-(2*titleFont.glyphHeight)-(titleFont.glyphHeight+10);
			break;

		case Mode_custom:
			switch (screenId) {
			case 5:
				top = titleFont.glyphHeight * 2;
				height = GameCanvas2.screenHeight-(top)-(2*titleFont.glyphHeight);
				break;

			case 6:
				// This uses integer math, so a glyphHeight of 11 gives a top of 16.
				top = titleFont.glyphHeight * 3/2;
				height = GameCanvas2.screenHeight-(top)-(titleFont.glyphHeight);
				break;
			}

			break;

		default:
			layout();
			break;

		}


		//// Assure permissible scrolling. ////

		scrollRange = (height-2*padding);

		// Every handled screen sets optionLabels before this point, and it must not be null.
		contentHeight = (itemFont.glyphHeight*optionLabels.length);


		//// Reset necessary state. ////

		selectedIndex = 0;

		// Resetting the blink makes a new screen start visible.
		lastBlinkTime = GameCanvas2.frameTime;
		blinkOn = true;

		// Break out of any previous button hold.
		GameCanvas2.keyDown = (false);

	} // setScreen()


	//// Delta ////

	/*
	Render the next frame. Called synchronously with the canvas.
	*/
	public void paint(Graphics g) {
		++frameCount;

		switch (state) {
			case State_normal:
				if (screenId != -1) {
					// The blink toggles only in Mode_info, at most once every 500 ms.
					if ((mode == Mode_info) && (GameCanvas2.frameTime - lastBlinkTime > 500)) {
						// Advance the blink.
						lastBlinkTime = (GameCanvas2.frameTime);
						blinkOn = (!blinkOn);
					}


					if ((screenId == 13) || (screenId == 6)) {
						////  Darken the background with horizontal stripes. ////

						g.setColor(0x000000);

						int stripeHeight = 1;

						// drawRect with height 2 outlines rows y and y+2, and the step is 4, so
						// every other row is darkened. For example, rows 0, 2, 4 and 6 are
						// darkened. The x range from -1 to screenWidth puts the vertical edges off
						// screen.
						for (int y = 0; y < GameCanvas2.screenHeight; y += stripeHeight*4)
							for (int i = 0; i < stripeHeight; i++)
								g.drawRect( -1,  y+i,  GameCanvas2.screenWidth+1,  stripeHeight*2);

					}


					if (blinkOn == false) {
						// Blink phase: nothing is painted.
					} else {
						// Top of the first line.
						int y = top + (padding*2);

						boolean scrolled = (false);

						// Screen 6 neither centers nor scrolls, so its lines start at
						// top+2*padding.
						if (screenId != 6) {
							if (scrollRange > contentHeight) {
								// Everything fits: center the lines vertically.
								y += ((scrollRange-itemFont.glyphHeight-contentHeight)/2);
							} else {
								// Scrolling is needed. Shift the lines with the selection.
								scrolled = (true);

								// When the lines overflow, the selected line's top lands at
								// selectedIndex*(scrollRange-glyphHeight)/length below the
								// first-line position, so the view slides down as the selection
								// moves. For example, with scrollRange 100, glyphHeight 10, 20
								// lines and selection 5, the offset is 450/20 - 50 = -28; at
								// selection 19 it is 85 - 190 = -105, which puts the last line 85
								// px down, still inside the box.
								y += (selectedIndex*(scrollRange-itemFont.glyphHeight)/optionLabels.length)-(selectedIndex*itemFont.glyphHeight);
							}
						}


						titleFont.setClip( 0,0,GameCanvas2.screenWidth,GameCanvas2.screenHeight);

						if (leftSoftText != null) {
							titleFont.penX = 5;
							titleFont.penY = GameCanvas2.screenHeight-titleFont.glyphHeight-2;
							titleFont.drawText( leftSoftText, g);
						}

						if ((rightSoftText != null) && (state != State_dialog)) {
							// Right justified.
							titleFont.penX = GameCanvas2.screenWidth-titleFont.measureWidth(rightSoftText)-5;
							titleFont.penY = GameCanvas2.screenHeight-titleFont.glyphHeight-2;
							titleFont.drawText( rightSoftText, g);
						}


						//// The text box. ////

						if ((mode != Mode_info) && (screenId != 13)) {
							g.setClip(  marginX, top, width, height);

							g.setColor(0xffce0a);
							g.fillRoundRect( marginX, top, width, height, 5,5);
							g.setColor(0x000000);
							g.fillRoundRect( marginX+padding,top+padding, width-2*(padding),height-2*(padding), 5,5);
							// The outline is drawn 1 px smaller because drawRoundRect covers
							// width+1 by height+1.
							g.drawRoundRect( marginX, top, width-1,height-1, 5,5);
						}


						//// The inset title box. ////

						if (titleText != null) {
							int extent = titleFont.measureWidth(titleText);

							titleFont.penX = marginX + ((width-extent)/2);

							// And if there is a hint, bring it up by its lines.
							if ((hintLines != null) && (mode != Mode_custom))
								titleFont.penY = top-titleFont.glyphHeight-padding/2 - itemFont.glyphHeight*(1+hintLines.length);
							else
								titleFont.penY = top-titleFont.glyphHeight-padding/2;


							if (screenId != 13) {
								//// Broaden the title box around the string. ////

								g.setClip( titleFont.penX - padding*2,titleFont.penY - padding, extent + padding*4,titleFont.glyphHeight + padding*2);
								g.setColor(0xffce0a);

								g.fillRoundRect( titleFont.penX - padding*2,titleFont.penY - padding, extent + padding*4,titleFont.glyphHeight + padding*2, 5,5);
								g.setColor(0x000000);
								g.fillRoundRect( titleFont.penX - padding,titleFont.penY - padding/2, extent + padding*2,titleFont.glyphHeight + padding*1, 5,5);
								g.drawRoundRect( titleFont.penX - padding*2,titleFont.penY - padding, extent + padding*4-1,titleFont.glyphHeight + padding*2-1, 5,5);
							}


							titleFont.setClip( titleFont.penX - padding, titleFont.penY - padding/2, extent + padding*2,titleFont.glyphHeight + padding);

							titleFont.drawText( titleText, g);

							//// Render the annotation below the title. ////

							if (hintLines != null) {
								hintFont.setClip( 0,0,GameCanvas2.screenWidth,GameCanvas2.screenHeight);
								hintFont.penY = titleFont.penY + (titleFont.glyphHeight*3/2);

								for (int i = 0; i < hintLines.length; i++) {
									int lineWidth = hintFont.measureWidth(hintLines[i]);

									hintFont.penX = marginX + ((width-lineWidth)/2);

									hintFont.setClip( hintFont.penX - padding, hintFont.penY - padding/2, lineWidth + padding*2,hintFont.glyphHeight + padding);

									hintFont.drawText( hintLines[i], g);
									hintFont.penY += hintFont.glyphHeight;
								} // for: each line

								// No scroll bar with an annotation.
								scrolled = (false);
							}

						} // Paint the title and optional annotation, if there is a title.


						//// Outside the inset. ////
						int padLeft = 0;

						if (scrolled == true) {
							// With a scrollbar, the text is indented by padding. The bar itself
							// starts left of the box at marginX-5-padding, which is 1 px with
							// marginX 10 and padding 4.
							padLeft = padding;

							//// Vertical scrollbar. ////

							int scrollY = top + ((top-y)*scrollRange/contentHeight) + 3*padding/2;
							// The thumb length is the visible share of the box minus the padding.
							// With scrollRange 100 and contentHeight 200 this gives 100*100/200 -
							// 8 = 42 px when padding is 4.
							int scrollHeight = (scrollRange*scrollRange/contentHeight)-(2*padding);

							int scrollX = marginX-5-padding;
							g.setClip(  scrollX,top,  5+3*padding+1,height+1);
							g.setColor(0xffce0a);

							g.fillRect( scrollX,top,  5+3*padding,height);
							g.setColor(0x000000);
							g.drawRect( scrollX,top,  5+3*padding,height);
							g.fillRect( scrollX+padding,top+padding, 5+1*padding,height-2*(padding));

							g.setColor(0xffce0a);
							g.fillRect(  scrollX+3*padding/2,  scrollY+padding,  5,scrollHeight-1);


						} // Paint the vertical scrolling bar.


						//// The beginning of the text list. ////

						itemFont.setClip(  marginX+padding+padLeft,top+padding, width-(2*padding)-padLeft,height-(2*padding));

						// The first line visible in the box.
						int firstIndex = ((top+padding-y)/itemFont.glyphHeight);

						if (firstIndex < 0)
							firstIndex = 0;

						// The last line that can be displayed in the box.
						int lastIndex = firstIndex + (((height-2*(padding))/itemFont.glyphHeight) + 1);

						if (lastIndex >= optionLabels.length)
							lastIndex = optionLabels.length - 1;


						if (screenId == 13) {
							//// Frame lines and scroll arrows. ////

							g.setClip( 0,0,1000,1000);

							int scrollX = marginX+padding+padLeft;
							int scrollY = top+padding-2;

							int scrollWidth = width-(2*padding)-padLeft;
							int scrollHeight = height-(2*padding);

							// Frame the viewing pane.
							g.setColor( 0xffce0a);
							g.drawLine( scrollX,scrollY-1,scrollX+scrollWidth,scrollY-1);
							g.drawLine( scrollX, scrollY+scrollHeight+2, scrollX+scrollWidth,scrollY+scrollHeight+2);

							if (firstIndex > 0)
								scrolled = (true);

							// The arrows are drawn only on even frames, so they flicker.
							if ((frameCount & 0x00000001) == 0) {
								int numUp = firstIndex;
								int numHidden = ((optionLabels.length-(lastIndex-firstIndex+1)));

								if (numHidden > 0) {
									int scrollLen = 10;

									int arrowX = (scrollX+(scrollWidth-scrollLen)/2);
									scrollY -= 3;

									//// Upwards movement allowance. Brightness shows the share of hidden lines. ////

									if (numUp > 0) {
										// The arrow's brightness is the share of hidden lines that
										// lie above. For example, with 3 of 6 hidden lines above,
										// the color is (127,103,5); numHidden > 0 is guaranteed by
										// the enclosing check.
										g.setColor((0xff*numUp/(numHidden)),(0xce*numUp/(numHidden)),(0x0a*numUp/(numHidden)));

										arrowX -= 1;
										// The second pass is shifted by one pixel to thicken the
										// arrow, and the shift is undone afterwards.
										scrollY -= 1;

										g.drawLine( arrowX,scrollY, arrowX+scrollLen,scrollY);
										g.drawLine( arrowX,scrollY, arrowX+scrollLen/2,scrollY-4);
										g.drawLine( arrowX+scrollLen/2,scrollY-4, arrowX+scrollLen,scrollY);

										arrowX += 1;
										scrollY += 1;


										g.drawLine( arrowX,scrollY, arrowX+scrollLen,scrollY);
										g.drawLine( arrowX,scrollY, arrowX+scrollLen/2,scrollY-4);
										g.drawLine( arrowX+scrollLen/2,scrollY-4, arrowX+scrollLen,scrollY);

									}

									//// Downwards movement allowance. ////

									scrollY = (scrollY+(scrollHeight+2+5));
									int numDown = optionLabels.length-(lastIndex+1);

									if (numDown > 0) {
										g.setColor((0xff*numDown/(numHidden)),(0xce*numDown/(numHidden)),(0x0a*numDown/(numHidden)));

										g.drawLine( arrowX,scrollY, arrowX+scrollLen,scrollY);
										g.drawLine( arrowX,scrollY, arrowX+scrollLen/2,scrollY+4);
										g.drawLine( arrowX+scrollLen/2,scrollY+4, arrowX+scrollLen,scrollY);

										arrowX += 1;
										scrollY += 1;

										g.drawLine( arrowX,scrollY, arrowX+scrollLen,scrollY);
										g.drawLine( arrowX,scrollY, arrowX+scrollLen/2,scrollY+4);
										g.drawLine( arrowX+scrollLen/2,scrollY+4, arrowX+scrollLen,scrollY);
									}

								} // <down arrow>.
							} // Paint the directional arrows. Periodically hide them.
						}


						y += (firstIndex*itemFont.glyphHeight);

						// A scrolled briefing is lifted 5 px so it clears the up arrow.
						if (screenId == 13)
							if (scrolled == true)
								y -= (5);


						hintFont.setClip( marginX+padding+padLeft, top+padding, width - 2*padding-padLeft, height - 2*padding);


						// Render each row.
						for (int i = firstIndex; i <= lastIndex; i++) {
							int lineWidth = itemFont.measureWidth(optionLabels[i]);

							int x;

							switch (textAlign) {

							case Align_left:
								x = 5+marginX + (padLeft) + (padding);
								break;

							case Align_right:
								x = marginX+width-(5)- (padding) - lineWidth;
								break;

							default:
								x = padLeft+(GameCanvas2.screenWidth-lineWidth)/2;
								break;

							}

							itemFont.penX = (x);
							itemFont.penY = y;
							itemFont.drawText( optionLabels[i], g);

							// These mode checks leave only Mode_list with a highlight.
							if ((i == selectedIndex) && (mode != Mode_text) && (mode != Mode_info) && (mode != Mode_textNoBack) && (mode != Mode_custom)) {
								g.setClip( marginX+(padding), top+(padding), width-2*(padding),height-2*(padding));

								// Outline the highlight/selection box around the item.
								g.setColor(0xffce0a);

								g.drawRoundRect( x-2, y, lineWidth+3,itemFont.glyphHeight, 3,3);

								// And again. Pseudo-embossed.
								x -= 1;
								y -= 1;
								g.drawRoundRect( x-2, y, lineWidth+3,itemFont.glyphHeight+1, 3,3);
							}


							if (screenId == 4) {
								//// Paint the icon strip and the score. ////

								g.setClip( marginX+(padding), top+(padding), width-2*(padding),height-2*(padding));

								// The strip's right edge aligns
								// with the box's inner right edge.
								g.drawImage(icons[i], marginX+width-(5)-(padding),y+3, Graphics.RIGHT | Graphics.TOP);

								int score = GameCanvas2.highScores[i];

								// The score is right-aligned just left of the icon strip.
								hintFont.penX = marginX+width-(8)-padding - hintFont.measureWidth("" + score)-(icons[i].getWidth());
								hintFont.penY = (y);
								hintFont.drawText( "" + score, g);
							}


							if ((optionEnabled != null) && (optionEnabled[i] == false)) {
								//  Stripe over a disabled option.
								g.setClip( marginX+(padding), top+(padding), width-2*(padding),height-2*(padding));

								g.setColor( 0x000000);

								int stripeHeight = 1;
								// This uses the same every-other-row stripe as the background,
								// starting 3 px below the row top.
								for (int j = y+3; j < y+itemFont.glyphHeight; j += stripeHeight*4)
									for (int k = 0; k < stripeHeight; k++)
										g.drawRect( x-1, j+k, lineWidth+1, stripeHeight*2);

							}

							y += (itemFont.glyphHeight);

						} // Paint from top to bottom.

						if (screenId == 4) {
							//// Names of the neighbouring tabs, with blinking arrows. ////

							int previousTab = -1;
							int nextTab = -1;

							switch (GameCanvas.difficulty) {
							case 0: nextTab = 1; break;
							case 1: previousTab = 0; nextTab = 2; break;
							case 2: previousTab = 1; break;
							}

							String annotation = "";


							// The tab names sit one and a half item lines above the box bottom.
							int tabY = (height + top - 3*itemFont.glyphHeight/2);
							int arrowShift;

							if (previousTab != -1) {
								// Bit 1 of frameCount toggles every two frames. When the arrow is
								// hidden, the name is shifted by the arrow's width so it does not
								// jump.
								if ((frameCount & 0x0002) == 0) {
									annotation = ("<");
									arrowShift = 0;
								} else {
									arrowShift = itemFont.measureWidth("<");
								}


								String title = annotation + tabNames[previousTab];


								itemFont.setPosition( marginX+(padding)+arrowShift, tabY);

								itemFont.drawText( title, g);
							}


							if (nextTab != -1) {
								String title = tabNames[nextTab];

								if ((frameCount & 0x0002) == 0) {
									title += (">");
									arrowShift = 0;

								} else {
									// The negative offset keeps the name in place while the ">" is
									// absent.
									arrowShift = -itemFont.measureWidth(">");
								}

								itemFont.setPosition( marginX+(width)-(padding) - itemFont.measureWidth(title) + arrowShift, tabY);

								itemFont.drawText( title, g);
							}
						}



						switch (screenId) {
							case 5:
								//// Paint the 4 character fields. ////
								titleFont.setClip( marginX+(padding)+padLeft,top+(padding), width-2*(padding)-padLeft,height-2*(padding));

								int xDelta = titleFont.maxGlyphWidth+2;

								// The fields sit two lines below where the last option line was
								// drawn, read from the font's pen.
								y = (itemFont.penY + titleFont.lineHeight*2);
								// This centers the four fields in the box. For example, a
								// maxGlyphWidth of 8 gives xDelta 10, so the fields span 40 px.
								int x = marginX+(padding) + (width-xDelta*4)/2;

								g.setColor(0xffce0a);

								for (int i = 0; i < 4; i++) {
									// Paint the character.
									if (i < nameText.length()) {
										titleFont.setPosition( x,y);

										titleFont.drawText( "" + nameText.charAt(i), g);
									}


									//// The cursor is only visible on the current character. ////

									g.setClip( 0,0,1000,1000);

									if (i != nameCursor) {
										// Underline for the other characters.
										g.fillRect( x-1, y+titleFont.lineHeight+2, titleFont.maxGlyphWidth+1, 2);

									} else {
										if ((frameCount & 0x00000001) == 0) {
											// Up arrow for the current character, on the first half of the pulse.
											g.drawLine( x-1, y-3, x-1+titleFont.maxGlyphWidth+1, y-3);
											g.drawLine( x-1, y-3, x+titleFont.maxGlyphWidth/2, y-(3+titleFont.lineHeight/4));
											g.drawLine( x+(titleFont.maxGlyphWidth/2), y-(3+titleFont.lineHeight/4), x-1+titleFont.maxGlyphWidth+1, y-3);
										} else {
											// Down arrow for the current character, on the second half of the pulse.
											g.drawLine( x-1,y+titleFont.lineHeight+3, x-1+titleFont.maxGlyphWidth+1,y+titleFont.lineHeight+3);
											g.drawLine( x-1,y+titleFont.lineHeight+3, x+titleFont.maxGlyphWidth/2,y+titleFont.lineHeight+3+(titleFont.lineHeight/4));
											g.drawLine( x+(titleFont.maxGlyphWidth/2),y+titleFont.lineHeight+3+(titleFont.lineHeight/4), x-1+titleFont.maxGlyphWidth+1,y+titleFont.lineHeight+3);
										}
									}

									x += (xDelta);
								} // character
								break;
						}
					} // Paint the box for a normal text screen.

				}


				break;



			case State_dialog: {
				//// Paint the confirmation box. ////

				int boxWidth = GameCanvas2.screenWidth-4*15;
				// The height holds one row per text line plus one for the options, plus half a
				// glyph of spacing.
				int boxHeight = (hintFont.glyphHeight*(dialogLines.length+1)+(hintFont.glyphHeight/2));
				int boxX = ((GameCanvas2.screenWidth-boxWidth)/2);
				int boxY = ((GameCanvas2.screenHeight-boxHeight)/2);
				int y = boxY;

				hintFont.setClip(  boxX,y,boxWidth,boxHeight);

				g.setClip( 0,0, GameCanvas2.screenWidth,GameCanvas2.screenHeight);

				g.setColor( 0xffffff);
				g.fillRoundRect( boxX-2*(padding),y-(padding), boxWidth+4*(padding),boxHeight+2*(padding), 5,5);
				g.setColor( 0x000000);
				g.fillRoundRect( boxX-(padding),y-padding/2, boxWidth+2*(padding),boxHeight+1*(padding), 5,5);
				g.drawRoundRect( boxX-2*(padding),y-(padding), boxWidth+4*(padding)-1,boxHeight+2*(padding)-1, 5,5);

				for (int i = 0; i < dialogLines.length; i++) {
					int lineWidth = hintFont.measureWidth(dialogLines[i]);
					int x;

					switch (dialogAlign) {
					case Align_left: x = boxX+padding; break;
					case Align_right: x = boxX+(boxWidth) - (padding) - lineWidth; break;
					default: x = boxX+((boxWidth-lineWidth)/2); break;
					}

					hintFont.penX = x;
					hintFont.penY = y;
					hintFont.drawText( dialogLines[i], g);

					y += (hintFont.glyphHeight);

				} // for: each line to render

				y = (y+(hintFont.glyphHeight/2));

				// Separator line above the options.
				g.setClip(  boxX-padding,boxY, boxWidth+2*padding,boxHeight);
				g.setColor( 0xffffff);
				g.fillRect(  boxX-padding,y+1, boxWidth+2*padding,padding/2);

				if (dialogLeft != null) {
					hintFont.penX = boxX+5;
					hintFont.penY = y+2;

					if (dialogLeftFocus == true) {
						// Highlight the focused option.
						int optionWidth = hintFont.measureWidth(dialogLeft);

						g.setClip(  hintFont.penX-3,hintFont.penY+1, optionWidth+3*2+1,12);
						g.setColor( 0xffffff);
						g.fillRect(  hintFont.penX-3,hintFont.penY+1, optionWidth+3*2,11);
					}


					hintFont.drawText( dialogLeft, g);
				}


				if (dialogRight != null) {
					hintFont.penX = boxX+(boxWidth)-5-hintFont.measureWidth(dialogRight);
					hintFont.penY = y+2;

					if (dialogLeftFocus == false) {
						// Highlight the focused option.
						int optionWidth = hintFont.measureWidth(dialogRight);

						g.setClip(  hintFont.penX-3,hintFont.penY+1, optionWidth+3*2+1,12);
						g.setColor( 0xffffff);
						g.fillRect(  hintFont.penX-3,hintFont.penY+1, optionWidth+3*2,11);
					}


					hintFont.drawText( dialogRight, g);
				}



				if (leftSoftText != null) {
					titleFont.penX = 5;
					titleFont.penY = GameCanvas2.screenHeight-titleFont.glyphHeight-2;
					titleFont.setClip( 0,0,GameCanvas2.screenWidth,GameCanvas2.screenHeight);
					titleFont.drawText( leftSoftText, g);
				}

				// While a dialog is shown, only the dialog and the left softkey are painted.
				return;
			}
		}

	} // paint()


	/*
	*/
	public void onKey(int keyCode) {
		switch (state) {

		case State_normal:
			// Allow the next key press immediately.
			lastTickTime = 0;


			switch (mode) {
			case Mode_info:
				switch (keyCode) {

				// Only pressing fire leaves the notice, returning to previousScreenId.
				case Canvas.FIRE:
					setScreen( previousScreenId);
					break;


				} // Process the key in this menu.
				break;

			} // Dependent upon current mode.
			break;
		} // on current state.

	} // onKey()

	/*
	* Handles a key press for the current screen or dialog.
	*/
	public void handleAction(int keyCode) {
		// Working copy of the current selection.
		byte selectedValue = selectedIndex;


		switch (state) {

		case State_normal:
			// Only process one key action per 200 ms.
			if (GameCanvas2.frameTime - lastTickTime > 200) {
				lastTickTime = GameCanvas2.frameTime;


				switch (mode) {

				case Mode_list:
					switch (keyCode) {

					case -7: // right softkey
						switch (screenId) {
						case 0:
							GameCanvas2.state = 5;
							break;

						case 2:
						case 9:
							setScreen( previousScreenId);
							break;

						case 11:
							setScreen( (byte) 0);
							break;
						}
						break;

					case Canvas.UP:
						if (selectedValue != 0) {
							// Go up to the previous enabled option.
							while ((selectedValue > 0) && ((optionEnabled[--selectedValue]) == false));

						} else {
							// Jump back to the bottom.
							for (selectedValue = (byte)(optionEnabled.length-1);
								((selectedValue > 0) && (optionEnabled[selectedValue] == false)); --selectedValue);
						}

						// Only assign an enabled option.
						if (((selectedValue == 0) && (optionEnabled[selectedValue] == true)) || (selectedValue != 0))
							selectedIndex = selectedValue;

						break;

					case Canvas.DOWN:
						// Wrap to the top when no enabled option follows.
						if ((selectedValue != optionEnabled.length-1) && ((selectedValue != optionEnabled.length-2) || optionEnabled[selectedValue+1] == true)
							&& ((selectedValue != optionEnabled.length-3) || (optionEnabled[selectedValue+1] == true) || (optionEnabled[selectedValue+2] == true))
							&& ((selectedValue != optionEnabled.length-4) || (optionEnabled[selectedValue+1] == true) || (optionEnabled[selectedValue+2] == true) || (optionEnabled[selectedValue+3] == true)))
							// Go down to the next enabled option.
							while (selectedValue < optionEnabled.length-1 && optionEnabled[++selectedValue] == false);
						else
							// Return back to the top.
							for (selectedValue = 0; selectedValue < optionEnabled.length-1 && (optionEnabled[selectedValue] == false); ++selectedValue);

						// Only assign an enabled option.
						if (((selectedValue == optionEnabled.length-1) && (optionEnabled[selectedValue] == true)) || (selectedValue != optionEnabled.length-1))
							selectedIndex = selectedValue;

						break;


					case -6: // left softkey
					case Canvas.FIRE:
						// In list mode, optionEnabled must be non-null and as long as
						// optionLabels.
						if (optionEnabled[selectedIndex]) {
							switch (screenId) {

							case 0:
								activateSelected();
								break;


							case 2: {
								//// Start the game on the chosen tab. ////

								GameCanvas2.results = (new int [5]);
								GameCanvas.difficulty = selectedIndex;

								gameEngine.runScene();

								break;
								}


							case 3:
								activateSecondary();
								break;


							case 9:

								// selectedValue still equals selectedIndex here, because the fire
								// branch does not move it.
								switch (selectedValue) {

								case 0: {
									SoundPlayer.soundEnabled = (!SoundPlayer.soundEnabled);
									int id = (SoundPlayer.soundEnabled ? 37 : 38);

									if (SoundPlayer.soundEnabled)
										gameEngine.sounds.requestTrack( 0);

									else
										gameEngine.sounds.stopCurrent( );

									optionLabels[0] = GameCanvas2.getText(id);

									GameCanvas2.persistSlot((byte)1,true);
									break;
									}


								case 1: {
									SoundPlayer.vibrationEnabled = (!SoundPlayer.vibrationEnabled);
									int id = (SoundPlayer.vibrationEnabled ? 35 : 36);

									if (SoundPlayer.vibrationEnabled)
										gameEngine.sounds.vibrate(1000);

									optionLabels[1] = GameCanvas2.getText(id);

									GameCanvas2.persistSlot((byte)1,true);
									break;
									}

								} // for: each setting
								break;


							case 11:
								// The chosen row becomes the level before screen 2 reads
								// levelCleared[level].
								GameCanvas2.level = selectedIndex;

								setScreen( (byte) 2);
								break;
							} // Select the current screen.
						}

						break;

					} // Dependent upon key.
					break;


				case Mode_textNoBack:
				case Mode_text: {	
					switch (keyCode) {

					case -7: // right softkey
						// Mode_textNoBack offers no way back with the right softkey.
						if (mode != Mode_textNoBack) {
							switch (screenId) {
							case 4:
							case 10:
							case 12:
							case 13:
							case 14:
								setScreen( previousScreenId);
								break;
							}
						}
						break;


					case Canvas.UP:
						if (selectedIndex > 0) {
							--selectedIndex;
						}
						break;


					case Canvas.LEFT:
						switch (screenId) {
						case 4:
							// difficulty is kept within 0..2, matching the three tabNames.
							if (GameCanvas.difficulty > 0) {
								--GameCanvas.difficulty;

								GameCanvas2.persistSlot((byte)3,false);

								// Refresh the screen.
								setScreen( (byte) 4);
							}


							break;
						}
						break;

					case Canvas.RIGHT:
						switch (screenId) {
						case 4:
							if (GameCanvas.difficulty < 2) {
								++GameCanvas.difficulty;

								GameCanvas2.persistSlot((byte)3,false);

								// Refresh the screen.
								setScreen( (byte) 4);
							}


							break;
						}
						break;


					case Canvas.DOWN:
						// In text modes selectedIndex only drives scrolling, and it is capped at
						// the last line.
						if (selectedIndex < optionLabels.length-1)
							++selectedIndex;

						break;


					case Canvas.FIRE:
						// Fire acts only in Mode_textNoBack while GameCanvas2.state is 6.
						if ((mode == Mode_textNoBack) && (GameCanvas2.state == 6)) {
							GameCanvas2.state = 7;
						}
						break;


					} // Dependent upon key.
				break;
				} // Normal text.


				case Mode_custom:

					switch (screenId) {

					case 5:

						switch (keyCode) {

						case Canvas.UP:

							// Up walks the ring A..Z, '.', 0..9, space backwards, and the down
							// branch must stay its mirror image. The entry starts as spaces, so
							// nameChar never leaves this ring.
							if (nameChar == 'A')
								nameChar = ' ';
							else if (nameChar == ' ')
								nameChar = '9';
							else if (nameChar == '0')
								nameChar = '.';
							else if (nameChar == '.')
								nameChar = 'Z';
							else --nameChar;


							// nameText must stay exactly 4 characters, because every branch takes
							// substrings up to index 4.
							if (nameCursor == 0)
								nameText = nameChar + nameText.substring(1,4);
							else if (nameCursor == 3)
								nameText = nameText.substring(0,3) + nameChar;

							else nameText = nameText.substring(0,nameCursor) + nameChar + nameText.substring(nameCursor+1,4);

							break;


						case Canvas.LEFT:
							// Move the cursor, wrapping around.
							if (nameCursor == 0)
								nameCursor = 3;

							else --nameCursor;

							nameChar = nameText.charAt(nameCursor);
							break;


						case Canvas.RIGHT:
							// Move the cursor, wrapping around.
							if (nameCursor == 3)
								nameCursor = 0;
							else ++nameCursor;

							nameChar = nameText.charAt(nameCursor);

							break;


						case Canvas.DOWN:
							if (nameChar == 'Z')
								nameChar = '.';
							else if (nameChar == '.')
								nameChar = '0';
							else if (nameChar == '9')
								nameChar = ' ';
							else if (nameChar == ' ')
								nameChar = 'A';
							else ++nameChar;


							if (nameCursor == 0)
								nameText = nameChar + nameText.substring(1,4);
							else if (nameCursor == 3)
								nameText = nameText.substring(0,3) + nameChar;

							else nameText = nameText.substring(0,nameCursor) + nameChar + nameText.substring(nameCursor+1,4);

							break;


						// Submit the entered name, unless it is blank.
						case -7: // right softkey
							// A name of only spaces is not submitted.
							if (nameText.trim().length() != 0)
								gameEngine.insertHighScore( nameText);

							break;
						} // Dependent upon current key press.

						break;
					} // screen
					break;


				} // Dependent upon menu mode.

			} // for: each 'tick'.
			break;



		case State_dialog:
			//// State the nature of the current dialog selection. ////
			switch (keyCode) {

			case Canvas.LEFT:
				// Focus moves only to an option that exists.
				if (dialogLeft != null)
					dialogLeftFocus = ((true));
				break;

			case Canvas.RIGHT:
				if (dialogRight != null)
					dialogLeftFocus = ((false));
				break;

			case -6: // left softkey
			case Canvas.FIRE:
				// Publish the chosen answer.
				if (dialogLeftFocus == (false) && (dialogRight != null))
					pendingAction = 1;

				if ((dialogLeftFocus == true) && (dialogLeft != null))
					pendingAction = 2;

				break;


			}
			break;

		} // on the state.

	} // handleAction()




	/*
	Acts on the selected option of the main menu.
	*/
	private void activateSelected() {

		switch (selectedIndex) {

		case 0:
			//// New game: choose the tab first. ////

			GameCanvas2.progressLoaded = false;
			GameCanvas2.level = 0;

			setScreen( (byte) 2);
			break;


		case 1:
			//// Continue the saved game. ////

			GameCanvas2.persistSlot((byte)2,false);

			GameCanvas2.progressLoaded = false;
			gameEngine.runScene();
			break;


		case 2:
			// progressLoaded true makes screen 2 take its enabled flags from levelCleared[level].
			GameCanvas2.progressLoaded = true;
			setScreen( (byte) 11);
			break;


		case 3:
			setScreen( (byte) 9);
			break;


		case 4:
			setScreen( (byte) 4);
			break;


		case 5:
			setScreen( (byte) 12);
			break;


		case 6:
			setScreen( (byte) 10);
			break;


		} // Dependent upon the activated option.

	} // activateSelected()


	/*
	Acts on the selected option of the in-game menu.
	*/
	private void activateSecondary() {

		switch (selectedIndex) {

		case 0:
			gameEngine.openMenu( );
			break;


		case 1:
			setScreen( (byte) 9);
			break;


		case 2:
			setScreen( (byte) 14);
			break;


		case 3:
			setScreen( (byte) 10);
			break;


		// Confirm, then return to the title.
		case 4:
			int result = gameEngine.showDialog(  (byte) 54,(byte) 85,(byte) 86,
				Align_left, false);

			if (result == 2)
				gameEngine.returnToTitle( );

			break;


		// Confirm, then exit the whole thing.
		case 5:
			result = gameEngine.showDialog(  (byte) 55,(byte) 85,(byte) 86,
				Align_left, false);

			if (result == 2)
				GameCanvas2.running = false;

			break;

		}

	} // activateSecondary()




	/* ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		Cleanup


	 */


	public void clearContent() {
		optionLabels = (null);
		optionEnabled = (null);

		titleText = (null);
		leftSoftText = (null);
		rightSoftText = (null);

		// Recover memory while other screens are unloaded and nulled.
		System.gc();


	} // clearContent()




} // MenuScreen
