/*
 * Runs a reaction round in which the scene picks a target choice, shows its text and cursor frame,
 * and waits for the matching digit key 1 to 6 before a time limit. run builds three scrolling
 * Level bands stacked down the screen, places five button actors and the clock, and enters state
 * 8. update drives the round per mode, and handleAction turns key presses into outcomes.
 * pendingAction links them: -1 means a choice awaits a key, 100 a hit and 666 a miss. Hits and
 * misses end the round at per-difficulty targets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScene extends GameCanvas
{
	Actor[] buttons;
	int safeLine;
	protected int floorY;

	///////////////////
	//initialization//
	/////////////////
	protected void buildLevels()
	{
		Level lv1, lv2, lv3;

		//floor position
		floorY = 0;

		//generate levels
		levels = new Level[3];

		//generate main level
		lv1 = new Level((byte)2);

		// The top band uses 32x32 tiles; the lower bands are placed relative to its viewRows.
		lv1.tileWidth = 32;
		lv1.tileHeight = 32;
		lv1.tileCountX = 4;
		lv1.tileCountY = 2;
		lv1.viewCols = GameCanvas2.screenWidth;
		lv1.viewRows = 64;
		lv1.originX = 0;
		lv1.originY = 0;
		lv1.mapCols = 4;
		lv1.mapRows = 2;
		lv1.reset(false, true);
		lv1.loadMap(0);
		// Array order runs bottom to top: levels[0] is the lowest band, which run, paint and
		// update use as their reference.
		levels[2] = lv1;

		//generate left level
		lv2 = new Level((byte)3);

		lv2.tileWidth = 16;
		lv2.tileHeight = 16;
		lv2.tileCountX = 7;
		lv2.tileCountY = 6;
		lv2.viewCols = GameCanvas2.screenWidth;
		lv2.viewRows = 48;
		lv2.originX = 0;

		// floorY stacks the level extents: 64-8 = 56 becomes lv2.originY, then +48 = 104, then -16 =
		// 88 becomes lv3.originY, and the final +96 gives 184.
		floorY = levels[2].viewRows - 8;
		lv2.originY = floorY;

		lv2.mapCols = 15;
		lv2.mapRows = 3;
		lv2.reset(false, true);
		lv2.loadMap(1);
		levels[1] = lv2;

		//second
		lv2.setOrigin(240, 0);

		//generate right level
		lv3 = new Level((byte)4);

		lv3.tileWidth = 16;
		lv3.tileHeight = 16;
		lv3.tileCountX = 5;
		lv3.tileCountY = 4;
		lv3.viewCols = GameCanvas2.screenWidth;
		lv3.viewRows = 96;
		lv3.originX = 0;

		floorY+= levels[1].viewRows;
		
		int mapIndex;
		
		// mapIndex picks both the floor adjustment below and lv3's map. With 1 the floor rises by 16.
		mapIndex = 1;
		switch (mapIndex)
		{
			case 0:
			floorY+= -1 - 3;
			break;
			
			default:
			floorY += -1 - 15;
			break;
		}
		
		lv3.originY = floorY;

		lv3.mapCols = 16;
		lv3.mapRows = 6;
		lv3.reset(false, true);
		lv3.loadMap(mapIndex);
		lv3.setOrigin(176, 0);

		levels[0] = lv3;

		//final floor offset
		floorY += levels[0].viewRows;
	}

	//cursor
	Actor cursor;
	
	/////////////////
	//Game//
	public void run()
	{
		//release the scene's actors
		releaseActors();

		//set state of scene
		setState((byte)0);

		//build the levels
		buildLevels();

		//go
		text = GameCanvas2.getText(90);
		// textWidth is measured with the command font, which paint uses to right-align the prompt
		// before the round starts.
		textWidth = canvas.fontCommand.measureWidth(text);
		streak = 0;
		streakLevel = 0;

		//create cursor
		cursor = new Actor((byte)32, true);
		cursor.positionMode = 0;
		// The cursor sits 15 above the lowest band and stays hidden until chooseNext shows it.
		cursor.setPosition(GameCanvas2.centerX, levels[0].originY - 15);
		cursor.visible = false;
		cursor.setFrame(0);
		addActor(cursor, 50);

		//allocate buttons here
		actionCount = 0;
		messageTimer = 0;
		message = "";
		
		int buttonSpacing = 35;
		
		buttons = new Actor[5];
		int i, x;
		// This centres five buttons 35 apart, a span of 140. On a 240-wide screen they sit at 50,
		// 85, 120, 155 and 190, plus levels[0].worldX.
		x = levels[0].worldX + (GameCanvas2.screenWidth - (buttons.length - 1) * buttonSpacing) / 2;
		
		for (i = 0; i < buttons.length; i++)
		{
			buttons[i] = new Actor((byte)10, true);
			buttons[i].setPosition(x + buttonSpacing * i, buttons[i].getFrameHeight() / 2);
			buttons[i].positionMode = 2;
			addActor(buttons[i], 10);
		}
		
		// This is the middle button's starting distance from levels[0].worldX. update scrolls
		// whenever the button moves past it.
		safeLine = buttons[2].xPos - levels[0].worldX;

		//reset the clock
		clock.setTime(0);
		addActor(clock, 50);

		//finally
		System.gc();
		paused = false;
		// handleAction and tryAdvance act on a waiting choice only while pendingAction is -1.
		pendingAction = -1;
		GameCanvas2.keyDown = false;
		setState((byte)8);
	}

	/////////////
	//Controls//
	public void handleAction(int gameAction)
	{
		// The digit keys come from canvas.keyCode, not gameAction. KEY_NUM1..KEY_NUM6 are consecutive, so
		// subtracting KEY_NUM1 gives choices 0 to 5.
		switch (canvas.keyCode)
		{
			//attempt move
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			// A digit counts only after the round has started and while a choice waits; a match
			// with choice scores 100, anything else 666.
			if (started && pendingAction == -1)
			{
				if (choice == canvas.keyCode - Canvas.KEY_NUM1)
				{
					applyOutcome(100, false);
				}
				else
				{
					applyOutcome(666, false);
				}
				
				// refreshSprites runs after applyOutcome because it reads the new pendingAction.
				refreshSprites();
				
				// tryAdvance waits 200 ms of clock time past this outcome before choosing again.
				lastStepTime = clock.millis;
				GameCanvas2.keyDown = false;
			}
			
			break;
		}
		
		switch (gameAction)
		{
			case Canvas.UP:
			switch (mode)
			{
				case 7:
				messageBox.scrollUp();
				break;
			}
			break;
			
			case Canvas.DOWN:
			switch (mode)
			{
				case 7:
				messageBox.scrollDown();
				break;
			}
			break;
			
			case Canvas.FIRE:
			switch (mode)
			{
				case 7:
				if (messageBox.timeB == 3000 && messageBox.close((byte)-1))
				{
					if (!started)
					{
						messageBox.resume();
						messageBox.movePortrait(-Transition.portraitWidth / 4, GameCanvas2.screenHeight - Transition.portraitHeight - 13 - 10);
						text = GameCanvas2.getText(77);
						textWidth = GameCanvas2.fontMenu.measureWidth(text);

						// With pendingAction 100 and lastStepTime 200, tryAdvance picks the first
						// choice once the clock passes 400 ms.
						lastStepTime = 200;
						choice = 0;
						pendingAction = 100;
						started = true;
					}

					GameCanvas2.keyDown = false;
				}
				break;
			}
			break;
		}
	}

	//apply the result of a move: 100 = right key, 666 = wrong key or too slow
	private void applyOutcome(int result, boolean timedOut)
	{
		switch (result)
		{
			case 100:
			// A hit ends the round in state 3 once hits reaches roundTargets for the difficulty
			// (20, 30 or 40).
			if (++hits >= roundTargets[difficulty])
			{
				canvas.sounds.requestTrack(6);
				setState((byte)3);
				paused = true;
				lastEventTime = GameCanvas2.frameTime;
			}
			else
			{
				canvas.sounds.requestTrack(2);
			}
			
			messageBox.showMessage(GameCanvas2.getText(84), 10, false);
			cursor.visible = false;
			// chooseNext sets frame (choice + 1) * 2, so a hit shows the next, odd frame.
			cursor.setFrame(cursor.frame + 1);
			messageTimer = 15;
			message = GameCanvas2.getText(94);
			break;
			
			case 666:
			// A miss that reaches missLimits for the difficulty ends the round and skips the
			// message, but still sets pendingAction after the switch.
			if (++misses >= missLimits[difficulty])
			{
				canvas.sounds.requestTrack(5);
				setState((byte)3);
				paused = true;
				lastEventTime = GameCanvas2.frameTime;
				break;
			}
			
			// Math.abs of nextInt() % 16 gives 0 to 15, so text entries 7 to 22 are picked at
			// random.
			messageBox.showMessage(GameCanvas2.getText(7 + Math.abs(random.nextInt() % 16)), 2500, true);
			canvas.sounds.vibrate(100);
			canvas.sounds.requestTrack(1);
			messageTimer = 15;
			
			if (timedOut)
			{
				message = GameCanvas2.getText(95);
			}
			else
			{
				message = GameCanvas2.getText(96);
			}
			break;
			
			default:
			// Any other result returns without changing pendingAction.
			return;
		}
		
		pendingAction = result;
	}

	//events
	public void onKey(int gameAction)
	{
	}

	//////////////////
	//Display stuff//
	public void paint(Graphics g)
	{
		int x, y, w;

		//increase frame count
		frameCount++;

		// Paint order runs from the bands to the black floor below floorY, then the upper halves
		// of two ellipses under the middle button, then the actors, then the lower halves. The
		// actors therefore sit between the two halves of each ellipse.
		paintLevels(g);

		g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, floorY, GameCanvas2.screenWidth, GameCanvas2.screenHeight - floorY);
		g.setColor(0xFFCE0A);
		// The ellipses are centred on the middle button and 25 below it, drawn as two nested
		// outlines of 37x10 and 36x9.
		g.drawArc(buttons[2].computeX() - 37 / 2, buttons[2].computeY() + 25, 37, 10, 0, 180);
		g.drawArc(buttons[2].computeX() - 36 / 2, buttons[2].computeY() + 25, 36, 9, 0, 180);

		paintActors(g);
		
		g.setColor(0xFFCE0A);
		g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
		g.drawArc(buttons[2].computeX() - 37 / 2, buttons[2].computeY() + 25, 37, 10, 180, 180);
		g.drawArc(buttons[2].computeX() - 36 / 2, buttons[2].computeY() + 25, 36, 9, 180, 180);
		
		//draw items
		messageBox.draw(g);

		// The start prompt blinks: it is drawn on even frame counts only, while the portrait is
		// visible and the round has not started.
		if (!started && (frameCount & 0x01) == 0 && messageBox.portrait.visible == true)
		{
			//prompting
			canvas.fontCommand.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
			
			//starting x.y.
			x = GameCanvas2.screenWidth - textWidth - 5;
			y = GameCanvas2.screenHeight - canvas.fontCommand.glyphHeight - 5 - 10;
			canvas.fontCommand.setPosition(x, y);
			canvas.fontCommand.drawText(text, g);
		}
		
		if (started)
		{
			//prompting
			y = levels[0].originY - 20;
			
			
			g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
			GameCanvas2.fontMenu.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
						
			//paint choicable option...
			if (pendingAction == -1)
			{
				GameCanvas2.fontMenu.setPosition((GameCanvas2.screenWidth - textWidth) / 2, y - GameCanvas2.fontMenu.glyphHeight - 10);
				GameCanvas2.fontMenu.drawText(text, g);
			}
			
			if (messageTimer > 0)
			{
				w = GameCanvas2.fontMenu.measureWidth(message);
				// messageTimer counts painted frames; outcomes set it to 15, so their message
				// shows for 15 paints.
				messageTimer--;
				
				GameCanvas2.fontMenu.setPosition((GameCanvas2.screenWidth - w) / 2, 35 + 8);
				GameCanvas2.fontMenu.drawText(message, g);
			}
		}
	}

	///////////////////////
	//Logic//
	private int choice, pendingAction;
	/**
	 * streak counts picks made while choice is 4; streakLevel counts the forced picks that follow.
	 */
	private byte streak, streakLevel;
	/**
	 * lastActionTime is when the current choice appeared and lastStepTime when the last outcome
	 * happened, both in clock millis.
	 */
	private long lastActionTime, lastStepTime;
	private int actionCount, messageTimer;
	private String message;

	/**
	 * Indexed by difficulty: the time allowed per choice in ms, then the hits needed to win.
	 */
	private int[] timeLimits =
	{
		2000, 1500, 1000
	};
	
	private int[] roundTargets =
	{
		20, 30, 40
	};
	
	//transition table
	private byte[][] transitions =
	{
		{1, 4},
		{0, 2, 4},
		{1, 4},
		{4},
		{0},
		{4}
	};

	public void update()
	{
		// A mode of -1 skips the per-mode logic, but the scrolling below still runs.
		if (mode != -1)
		{
			//movement policy
			switch (mode)
			{
				case 2:
				tryAdvance();
				break;
	
				case 3:
				// State 3 waits one second after the last outcome, then shows the win or loss
				// message; finished is true only when there were no misses.
				if (GameCanvas2.frameTime - lastEventTime > 1000)
				{
					finished = misses == 0;
	
					//error detection
					if (hits == roundTargets[difficulty])
					{
						setState((byte)6);
						messageBox.showMessage(GameCanvas2.getText(79), 3000, false);
					}
					else if (misses == missLimits[difficulty])
					{
						setState((byte)5);
						messageBox.showMessage(GameCanvas2.getText(80), 3000, true);
					}
				}
				break;
	
				case 7:
				messageBox.tick();
				tryAdvance();
				break;
	
				// Mode 9 switches to state 2, shows the intro message and requests track 0.
				case 9:
				setState((byte)2);
				messageBox.showMessage(GameCanvas2.getText(2), 3000, false);
				canvas.sounds.requestTrack(0);
				break;
			}
		}

		//scroll the world
		if (buttons[2].xPos - levels[0].worldX > safeLine)
		{
			// When the middle button passes safeLine, level i scrolls i + 1 times, so levels[2]
			// moves three steps for each step of levels[0].
			int i, step;
			
			for (i = 0; i < levels.length; i++)
			{
				for (step = 0; step <= i; step++)
				{
					levels[i].scrollRight();		
				}
			}
		}
	}

	private void tryAdvance()
	{
		long now = clock.millis;

		if (pendingAction == -1)
		{
			// The first choice times out after 3000 ms, and later ones after
			// timeLimits[difficulty], e.g. 1500 ms at difficulty 1.
			if ((now - lastActionTime > timeLimits[difficulty]) && actionCount > 1
			|| (now - lastActionTime > 3000) && actionCount <= 1)
			{
				lastStepTime = now;
				applyOutcome(666, true);
				refreshSprites();
			}
		}
		else
		{
			// After a hit, or any outcome while in mode 2, the next choice comes 200 ms after
			// lastStepTime; otherwise a miss leaves pendingAction at 666.
			if ((pendingAction == 100 || mode == 2) && (now - lastStepTime > 200))
			{
				messageTimer = 0;
				chooseNext();
				actionCount++;
				lastActionTime = now;
			}
		}
	}

	//choice maker
	private void chooseNext()
	{
		//show idle
		buttons[2].setFrame(choice);
		
		// The next choice is taken at random from the current choice's row in transitions, e.g.
		// from 1 it is 0, 2 or 4.
		int i = Math.abs(random.nextInt() % transitions[choice].length);
		byte nextChoice = transitions[choice][i];
		
		//loop detection
		if (choice == 4)
		{
			// While choice is 4 and streak is past 3, every pick is forced: streakLevel 0 gives 3,
			// odd levels give 5 and even levels give 3. Once streakLevel passes 5, both counters
			// reset to 0.
			streak++;
	
			if (streak > 3)
			{
				if (streakLevel > 5)
				{
					streak = 0;
					streakLevel = 0;
				}
				else
				{
					if (streakLevel == 0)
					{
						nextChoice = 3; 
					}
					else
					{
						switch (choice)
						{
							default:
							break;
							
							case 3:
							case 5:
							nextChoice = 4;
							break;
			
							case 4:
							if ((streakLevel & 0x01) == 0)
							{
								nextChoice = 3;
							}
							else
							{
								nextChoice = 5;
							}
							break;
						}
					}
					
					streakLevel++;
				}
			}
		}
		
		//set
		choice = nextChoice;
		pendingAction = -1;
		
		// Cursor frames are even, e.g. 2 for choice 0.
		cursor.setFrame((choice + 1) * 2);
		cursor.visible = true;
		// The choice selects text entry 62 + choice, from 62 to 67.
		messageBox.openWithText(GameCanvas2.getText(62 + nextChoice), 3000, false);
	}

	//special action
	private void refreshSprites()
	{
		int i;
		int shiftX = 0;
		
		//success
		if ((choice == 3 || choice == 5) && pendingAction != 666)
		{
			// For choices 3 and 5, unless the outcome is a miss, all buttons shift 6 right, which
			// pushes the middle one past safeLine so update scrolls the bands.
			shiftX = 6;
		}
		
		for (i = 0; i < buttons.length; i++)
		{
			// On a miss only the middle button shows frame 6; the others show the choice frame
			// without shifting.
			if (i == 2 && pendingAction == 666)
			{
				buttons[i].setFrame(6);
			}
			else
			{
				buttons[i].setFrame(choice);
				
				//special
				buttons[i].xPos += shiftX;
			}
		}
	}
}
