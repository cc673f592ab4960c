/*
 * Runs one timing scene. run builds three parallax layers, three hand prompts, a hero and a
 * comrade sprite, and a row of step markers decoded from patternTable; after that, update and
 * paint drive the scene frame by frame. Each step is opened by beginTurn and resolved through
 * setResult, either by a key in handleAction or by a timeout or missed lane in updateBar.
 * setResult may call advance, which moves patternPos and hands the step to the sprite that plays
 * it, and update reopens a turn 200 ms after any result. resultCode, patternPos and activeIndex
 * are shared by all of these, so run must finish before update, paint or input touch pattern and
 * sprites.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Timing scene that plays a pattern of steps one at a time. 11 and -1 steps need a digit key
 * before the time limit. 14 steps need FIRE while the moving bar is inside one of two lanes.
 * resultCode is -1 while a step is pending, 100 after a success and 666 after a failure.
 */
public class PlayScene extends GameCanvas {
    /**
     * Screen row where the black panel below the layers starts. buildLevels sums the layer heights
     * into it.
     */
    protected int panelTop;       
    protected Actor[] sprites;         
    protected int scrollLimit;      
    /**
     * World x that the camera chases. update scrolls while followX is more than scrollLimit ahead
     * of the near layer.
     */
    protected int followX;    
    /**
     * Index into sprites of the actor the current step belongs to. advance sets 0, the hero, for
     * 14 and -1 steps and 1, the comrade, for 11 steps.
     */
    protected byte activeIndex;     
    protected byte[] pattern;    
    protected int patternPos;    
    /**
     * Milliseconds allowed for a digit step, indexed by difficulty 0 to 2 and measured from
     * turnStartTime.
     */
    private int[] timeLimits = { 2000, 1500, 1000 };   
    private int targetNumber;  
    private int resultCode;     
    private long turnStartTime;   
    private long resultTime;    
    private boolean inLaneA;  
    private boolean inLaneB;      
    /**
     * 1 while the bar is outside both lanes, 2 while it is inside a lane that has not been hit,
     * and 0 once FIRE has hit. Leaving a lane at grade 2 is a miss.
     */
    private int hitGrade; 
    /**
     * beginTurn sets this for digit steps and the first digit press clears it, so one press
     * resolves a step.
     */
    private boolean awaitingInput;                                         
    private long lastMoveTime; 
    /**
     * Pixels per bar move. Its sign gives the direction and flips at the track ends.
     */
    private int barStep = 5; 
    private int laneALeft;    
    private int laneBLeft;   
    private int barX;      
    private int trackWidth;   
    private int trackLeft; 
    private int trackY;   
    private int laneWidth;  
    private int barWidth;                                         
    private Actor handA; 
    private Actor handB;   
    private Actor handC;                 
    /**
     * Counts the paint calls for which the feedback text stays on screen.
     */
    private int messageTimer;    
    private String messageText;                                         
    protected byte scrollFrame; 
    /**
     * One row per difficulty. Byte 0 is the decoded pattern length and must match the expansion;
     * the decoder starts at byte 2. A step code (-1, 11 or 14) is followed by its run length, and
     * -10 n ... -20 repeats the enclosed steps n times. Row 0 gives 10 + 3 + 2 × (3 + 1 + 2) = 25
     * steps.
     */
    private byte[][] patternTable = {
        {25, 2, 14, 10, 11, 3, -10, 2, 14, 3, -1, 1, 14, 2, -20 },
        {43, 10, 14, 3, -10, 4, -1, 1, 14, 3, -20, 11, 3, 14, 3, -10, 6, -1, 1, 14, 2, -20 },
        {59, 20, 14, 1, -10, 10, -1, 1, 14, 2, -20, 11, 3, 14, 2, -10, 10, -1, 1, 14, 1, -20, 14, 3 }                      
    };                                        
    private byte savedFrame; 

    // Builds the three scrolling background layers and computes the panel top.
    protected void buildLevels() {
        panelTop = 0;
        levels = new Level[3];
        Level far = new Level((byte)2);
        far.tileWidth = 32;
        far.tileHeight = 32;
        far.tileCountX = 4;
        far.tileCountY = 2;
        far.viewCols = GameCanvas2.screenWidth;
        far.viewRows = 64;
        far.originX = 0;
        far.originY = 0;
        far.mapCols = 4;
        far.mapRows = 2;
        far.reset(false, true);
        far.loadMap(0);
        levels[2] = far;

        Level middle = new Level((byte)3);
        middle.tileWidth = 16;
        middle.tileHeight = 16;
        middle.tileCountX = 7;
        middle.tileCountY = 6;
        middle.viewCols = GameCanvas2.screenWidth;
        middle.viewRows = 48;
        middle.originX = 0;
        // panelTop now holds 64 - 8 = 56, so the middle layer overlaps the far layer by 8 rows.
        panelTop = levels[2].viewRows - 8;
        middle.originY = panelTop;
        middle.mapCols = 15;
        middle.mapRows = 3;
        middle.reset(false, true);
        middle.loadMap(0);
        levels[1] = middle;
        middle.setOrigin(240, 0);

        Level near = new Level((byte)4);
        near.tileWidth = 16;
        near.tileHeight = 16;
        near.tileCountX = 5;
        near.tileCountY = 4;
        near.viewCols = GameCanvas2.screenWidth;
        near.viewRows = 96;
        near.originX = 0;
        panelTop += levels[1].viewRows;
        int variant = 0;
        // variant is 0 here, so the near layer starts 5 rows above the middle layer's bottom and
        // loads map 0.
        if (variant == 0) {
            panelTop -= 5;
        } else {
            panelTop -= 16;
        }
        near.originY = panelTop;
        near.mapCols = 16;
        near.mapRows = 6;
        near.reset(false, true);
        near.loadMap(variant);
        near.setOrigin(176, 0);
        levels[0] = near;
        // With the sizes above, panelTop ends at 56 + 48 - 5 + 96 = 195.
        panelTop += levels[0].viewRows;
    }

    public void run() {
        // buildLevels must come before the geometry below, which reads levels[0].originY and
        // worldX.
        releaseActors();
        GameCanvas.setState((byte)0);
        buildLevels();
        text = GameCanvas2.getText(90);
        textWidth = canvas.fontCommand.measureWidth(text);
        inLaneA = false;
        inLaneB = false;
        hitGrade = 1;
        GameCanvas2.idleTicks = 20;
        awaitingInput = false;
        messageTimer = 0;
        messageText = "";
        // Worked example on a 240-pixel screen: the track is 80 wide starting at x 80. Difficulty
        // 0 gives laneWidth 20 and gaps of (80 - 40) / 3 = 13, putting lane A at 93 and lane B at
        // 126, with 14 pixels left after lane B.
        trackWidth = GameCanvas2.screenWidth / 3;
        trackLeft = (GameCanvas2.screenWidth - trackWidth) / 2;
        trackY = levels[0].originY - 10;
        switch (GameCanvas.difficulty) {
            case 0: laneWidth = 3 * trackWidth / 12; 
            break;
            case 1: laneWidth = 3 * trackWidth / 12; 
            break;
            case 2: laneWidth = 2 * trackWidth / 12; 
            break;
        }
        barWidth = 2;
        laneALeft = (trackLeft + (trackWidth - 2 * laneWidth) / 3);
        laneBLeft = (laneALeft + laneWidth + (trackWidth - 2 * laneWidth) / 3);
        barX = trackLeft;

        // All three hands start hidden. beginTurn shows handC for digit steps and handA for bar
        // steps.
        handA = new Actor((byte)30, true);
        handA.positionMode = 0;
        handA.setPosition(GameCanvas2.centerX, trackY - 20);
        handA.visible = false;
        handA.setFrame(0);
        addActor(handA, 50);

        handB = new Actor((byte)31, true);
        handB.positionMode = 0;
        handB.setPosition(GameCanvas2.centerX, trackY - 30);
        handB.visible = false;
        handB.setFrame(0);
        addActor(handB, 50);

        handC = new Actor((byte)32, true);
        handC.positionMode = 0;
        handC.setPosition(GameCanvas2.centerX, levels[0].originY - 20);
        handC.visible = false;
        handC.setFrame(0);
        addActor(handC, 50);

        int heroY = -2;
        // In position mode 2 the screen x is xPos minus the near layer's scroll beyond originX, so
        // the hero appears 13 pixels left of centre.
        followX = GameCanvas2.centerX + levels[0].worldX - 13;
        sprites = new Actor[2];
        Actor hero = new Actor((byte)13, false);
        hero.positionMode = 2;
        hero.setPosition(followX, heroY);
        hero.setFrame(1);
        sprites[0] = hero;
        addActor(hero, 10);
        activeIndex = 0;
        Actor comrade = new Actor((byte)12, false);
        comrade.positionMode = 2;
        comrade.setPosition(followX, heroY + 35);
        comrade.visible = false;
        sprites[1] = comrade;
        addActor(comrade, 10);

        // This is the starting gap between followX and the near layer's scroll. update restores it
        // by scrolling once followX moves further ahead.
        scrollLimit = followX - levels[0].worldX;

        byte[] packed = patternTable[GameCanvas.difficulty];
        pattern = new byte[packed[0]];
        int stepSize = 20;
        int markerX = followX + 9;
        byte slot = 0, loopEnd = 0, loopLeft = 0;

        // The first pass expands the packed row into pattern and pushes markerX right by the width
        // every run will take. The second pass can then place markers leftwards from the end.
        for (byte src = 2; src < packed.length; ++src) {
            switch (packed[src]) {
                case -10: 
                    // src is moved onto the count, so loopEnd points at it and the for loop's next
                    // ++src lands on the first step of the body.
                    loopLeft = packed[++src];loopEnd = src;
                    break;
                case -20:
                    // Decrementing before the test runs the body exactly loopLeft times: a count
                    // of 2 jumps back once, then falls through. Only one loop is tracked at a
                    // time.
                    if (--loopLeft > 0) src = loopEnd;
                    break;
                case -1: case 11: case 14:
                    byte runLength = packed[src + 1];
                    for (int j = 0; j < runLength; j++)
                        pattern[slot++] = packed[src];
                        // This runs once per run, not once per copy, because only the assignment
                        // above is inside the loop. markerX moves by runLength × stepSize, so a run of 3
                        // moves it by 60.
                        if (packed[src] == 11) {
                            markerX += runLength * stepSize;
                        } else {
                            markerX += (runLength * stepSize);
                            // A run that directly follows an 11 step gets two extra steps of
                            // spacing.
                            if (slot - runLength - 1 >= 0 && pattern[slot - runLength - 1] == 11)
                                markerX += (2 * stepSize);
                        }
                    // Skips the run-length byte that was just used.
                    src++;
                    break;
            }
        }

        int lineY = 10;
        int tickLayer = 0;
        // The second pass walks the steps backwards, moving markerX left and dropping one marker
        // per 11 or 14 step. -1 steps take up space but get no marker.
        for (int i = pattern.length; i-- > 0;) {
            switch (pattern[i]) {
                case -1:
                    markerX -= stepSize;
                    break;

                case 11: case 14:
                    // The step code doubles as the image id, so 11 and 14 markers use images 11
                    // and 14.
                    Actor tick = new Actor(pattern[i], false);
                    tick.positionMode = 2;
                    int tickY;
                    if (pattern[i] == 14) {
                        tickY = lineY + 30;
                        // Where an 11 and a 14 meet, the gap is two steps instead of one.
                        if (i + 1 < pattern.length && pattern[i + 1] == 11) {
                            markerX -= (stepSize * 2);
                        } else {
                            markerX -= stepSize;
                        }
                        tickLayer = 8;
                    } else {
                        tickY = lineY;
                        if (i + 1 < pattern.length && pattern[i + 1] == 14) {
                            markerX -= (stepSize * 2);
                        } else {
                            markerX -= stepSize;
                        }
                        tickLayer = 12;
                    }
                    tick.setPosition(markerX, tickY);
                    addActor(tick, tickLayer);
                    break;
            }
        }

        patternPos = 0;
        clock.setTime(0L);
        addActor(clock, 50);

        onShow();
        GameCanvas.setState((byte)8);
        GameCanvas.paused = false;
        GameCanvas2.keyDown = false;
    }

    public void handleAction(int action) {
        switch (canvas.keyCode) {
            case Canvas.KEY_NUM1: case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3: case Canvas.KEY_NUM4: 
            case Canvas.KEY_NUM5: case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7: case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
            // Digit keys 1..9 (codes 49..57) are checked by canvas.keyCode before action. During a non-14
            // step with no result yet they are consumed here. A press is correct when keyCode - 49
            // equals targetNumber, so targetNumber 3 needs code 52. A press while no answer is
            // awaited is swallowed.
            if (pattern[patternPos] != 14 && resultCode == -1) {
                if (awaitingInput) {
                    if (targetNumber == canvas.keyCode - Canvas.KEY_NUM1) {
                        setResult(100, false);
                    } else {
                        setResult(666, false);
                    }
                    awaitingInput = false;       
                } 
                GameCanvas2.keyDown = false;
                return;
            }
        }
        switch (action) {
            case Canvas.UP:
            switch (GameCanvas.mode) {
                case 7: GameCanvas.messageBox.scrollUp(); 
                break;
            }
            break;

            case Canvas.DOWN:
            switch (GameCanvas.mode) {
                case 7: GameCanvas.messageBox.scrollDown(); 
                break;
            }
            break;

            case Canvas.FIRE:
            switch (GameCanvas.mode) {
                case 7:
                // Starting needs the messageBox's timeB to be exactly 3000.
                if (GameCanvas.messageBox.timeB == 3000L && 
                    GameCanvas.messageBox.close((byte)-1)) {
                    // The first close starts play: beginTurn opens step 0 and the prompt switches
                    // to text 77. Later closes set the active sprite's frame to its timeA.
                    if (!started) {
                        beginTurn();
                        GameCanvas.messageBox.resume();
                        text = GameCanvas2.getText(77);
                        textWidth = GameCanvas2.fontMenu.measureWidth(text);
                        started = true;
                    } else {
                        if (!GameCanvas.paused) {
                            sprites[activeIndex].setFrame((int)sprites[activeIndex].timeA);
                        }
                    }                                                                 
                    GameCanvas2.keyDown = false;
                }
                break;

                // Mode 2 goes on to the FIRE check below. Every other mode except 7 ignores FIRE.
                case 2: break;
                default: return;
            }
            // FIRE counts only on a pending bar step. A press while idleTicks is still positive is
            // cleared without a result.
            if (GameCanvas2.keyDown && 
                resultCode == -1 && 
                pattern[patternPos] == 14) {
                if (GameCanvas2.idleTicks <= 0) {
                    if (!inLaneA && !inLaneB) {
                        setResult(666, false);
                    } else {
                        // hitGrade 0 marks the lane as hit, so leaving it afterwards is not a
                        // miss.
                        hitGrade = 0;
                        setResult(100, false);
                    }                                                                       
                }
                   GameCanvas2.keyDown = false;
            }
            break;
        }
    }

    /**
     * Called from update in modes 2 and 7. It checks the digit-step time limit, and on bar steps
     * it moves the bar, tracks lane entry and animates the hero.
     */
    private void updateBar() {
        long time = clock.millis;
        // idleTicks counts down once play has started. While it is positive, the bar holds still
        // and FIRE is ignored.
        if (GameCanvas2.idleTicks > 0 && started) {
            --GameCanvas2.idleTicks;
        }
        int timeLimit;
        switch (pattern[patternPos]) {
            case 11: case -1:
            if (resultCode == -1) {
                timeLimit = timeLimits[GameCanvas.difficulty];
                // Difficulty 1, for example, allows 1500 ms before the step fails as a timeout.
                if (time - turnStartTime > timeLimit) {
                    setResult(666, true);
                }
            }
            break;

            case 14:
            // The bar moves at most once per 10 ms of clock time and stops after a failure.
            if (time - lastMoveTime > 10L && resultCode != 666) {
                lastMoveTime = time;
                // Reversing before the move that would leave the track keeps barX between
                // trackLeft and the right end minus barWidth.
                if (barX + barStep < trackLeft || 
                        barX + barWidth + barStep > trackLeft + trackWidth) 
                    barStep = -(barStep);
                if (GameCanvas2.idleTicks <= 0) {
                    barX += barStep;
                }
                // Each lane is widened by one step on the side the bar is moving away from, so the
                // bar still counts as inside for up to one move after passing it. Moving right by
                // 5 with lane A at 93 and width 20, barX 116 is inside (116 < 118) and barX 121 is
                // not.
                if (barX + barWidth - ((barStep < 0) ? barStep : 0) > laneALeft && 
                        barX < laneALeft + laneWidth + ((barStep > 0) ? barStep : 0)) {
                    if (hitGrade != 0) hitGrade = 2;
                    inLaneA = true;
                } else if (barX + barWidth - ((barStep < 0) ? barStep : 0) > laneBLeft && 
                    barX < laneBLeft + laneWidth + ((barStep > 0) ? barStep : 0)) {
                    if (hitGrade != 0) hitGrade = 2;
                    inLaneB = true;
                } else {
                    inLaneA = false;
                    inLaneB = false; 
                    // Leaving a lane that was entered but not hit fails the step as a timeout.
                    if (hitGrade == 2) setResult(666, true);
                    hitGrade = 1;
                }                                     
            } 
            Actor spr = sprites[activeIndex];
            // A hero left on frame 0 steps to frame 1 after 200 ms of frame time.
            if (spr.frame == 0 && GameCanvas2.frameTime - spr.timeB > 200L) {
                spr.timeB = GameCanvas2.frameTime;
                spr.setFrame(spr.frame + 1);
            }
            break;
        }
    }

    /**
     * Opens the step at patternPos: a digit step shows handC with a new target, and a bar step
     * shows handA. Either way, resultCode returns to -1 and the time limit restarts.
     */
    private void beginTurn() {
        switch (pattern[patternPos]) {
            case 11: case -1:
            handA.visible = false;
            handB.visible = false;
            handC.visible = true;
            // targetNumber is 1..8 and also picks handC's frame, so target 3 shows frame 8.
            targetNumber = Math.abs(GameCanvas.random.nextInt()) % 8 + 1;
            handC.setFrame((targetNumber + 1) * 2);
            awaitingInput = true;
            break;

            case 14:
            handA.visible = true;
            handC.visible = false;
            break;
        }
        resultCode = -1;
        turnStartTime = clock.millis;
    }

    /**
     * Stores the result and its time, then handles success or failure for the active sprite.
     * update opens the next turn 200 ms later.
     */
    private void setResult(int code, boolean timedOut) {
         resultCode = code;
         resultTime = clock.millis;
         Actor mover = sprites[activeIndex];
         
         switch (code) {
             case 100:
             messageTimer = 15;
             messageText = GameCanvas2.getText(94);
             switch (activeIndex) {
                case 0:  
                // A hero success on a -1 step resets the bar and moves the hero 20 pixels on.
                if (pattern[patternPos] == -1) {
                    barX = trackLeft;
                    hitGrade = 1;
                    GameCanvas2.idleTicks = 10;
                    mover.xPos += 20;
                }
                // The hero's frame counts successes. It advances at frame 2 when the next step is
                // -1 or this is the last step, and past frame 2 otherwise; any other success
                // reopens the same step.
                ++mover.frame;
                if (mover.frame == 2 && 
                    patternPos < pattern.length - 1 &&
                    pattern[patternPos + 1] == -1) {
                    handA.visible = false;
                    handB.visible = false;
                    mover.timeB = GameCanvas2.frameTime;
                    advance();
                } else if (mover.frame == 2 && 
                           patternPos == pattern.length - 1) {
                    advance();
                } else if (mover.frame > 2) {
                    mover.timeB = GameCanvas2.frameTime;
                    advance();
                } else beginTurn();                                         
                if (pattern[patternPos] != 14) {
                    handA.visible = false;
                    handB.visible = false;
                }
                // frame was changed directly, so setFrame is needed to bring drawFrame up to date.
                mover.setFrame(mover.frame);
                break;

                case 1:  
                // The comrade alternates frames 0 and 1, moves 6 pixels per success and advances
                // after its third success.
                if (++mover.frame > 1) mover.frame = 0; 
                mover.xPos += 6;
                if (++mover.counter == 3) {
                    advance();
                    // If advance handed control back to the hero, the bar starts again from the
                    // left with a 10-tick hold.
                    if (activeIndex == 0) {
                        barX = trackLeft;
                        hitGrade = 1;
                        GameCanvas2.idleTicks = 10;                      
                    }
                }
                mover.setFrame(mover.frame);
                handC.visible = false;
                handC.setFrame(handC.frame + 1);
                messageTimer = 15;
                messageText = GameCanvas2.getText(94);
                break;
             }
             canvas.sounds.requestTrack(2);
             canvas.sounds.startPending();
             GameCanvas.messageBox.showMessage(GameCanvas2.getText(84), 0, false);
             // followX takes the active sprite's x after any advance, and that is what makes
             // update scroll.
             followX = sprites[activeIndex].xPos;
             break;

            case 666:
            savedFrame = mover.frame;   
            // The failure frame is 2 for the comrade and 3 for the hero. patternPos is not
            // changed, so the same step is retried.
            if (activeIndex == 1) mover.setFrame(2);    
            else mover.setFrame(3);                               
            // Failures count towards missLimits for the difficulty; reaching it ends the run in
            // state 3.
            ++misses;
            if (misses == missLimits[GameCanvas.difficulty]) {
                canvas.sounds.requestTrack(5);
                GameCanvas.setState((byte)3);
                GameCanvas.paused = true;
                lastEventTime = GameCanvas2.frameTime;
            } else {
                // The message text id is 7 plus a random 0..15.
                GameCanvas.messageBox.showMessage(GameCanvas2.getText(7 + Math.abs(GameCanvas.random.nextInt() % 16)), 2500, true);
                canvas.sounds.vibrate(100);
                canvas.sounds.requestTrack(1);
                canvas.sounds.startPending(); 
                messageTimer = 15;
                // 95 follows a timeout or a missed lane, and 96 follows a wrong digit or a FIRE
                // outside the lanes.
                if (timedOut) messageText = GameCanvas2.getText(95);
                else messageText = GameCanvas2.getText(96);
            }
            break;
         }                  
    }

    public void onKey(int action) {} 

    public void paint(Graphics g) {
        GameCanvas.frameCount++;
        paintLevels(g);
        // Everything below panelTop is cleared to black before the actors draw over it.
        g.setClip(0, panelTop, GameCanvas2.screenWidth, GameCanvas2.screenHeight - panelTop);
        g.setColor(0);
        g.fillRect(0, panelTop, GameCanvas2.screenWidth, GameCanvas2.screenHeight - panelTop);
        paintActors(g);
        if (started && !GameCanvas.paused) {
            BitmapFont font = GameCanvas2.fontMenu;
            
            if (messageTimer > 0) {
                int messageWidth = font.measureWidth(messageText);
                --messageTimer;
                // Feedback text is centred at row 43 and stays for as long as messageTimer lasts.
                font.setPosition((GameCanvas2.screenWidth - messageWidth) / 2, 43);
                font.drawText(messageText, g);               
            }
            int ypos; 
            switch (pattern[patternPos]) {
                case 11: case -1:
                ypos = levels[0].originY - 30;
                font.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                // The digit prompt shows only while the step is unresolved.
                if (resultCode == -1) {
                    font.setPosition((GameCanvas2.screenWidth - textWidth) / 2, ypos - font.glyphHeight - 5);
                    font.drawText(text, g);
                }
                break;

                case 14:
                g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                g.setColor(0);
                // The track line and its two end caps are filled black and outlined in yellow.
                g.fillRect(trackLeft, trackY, trackWidth, 1);
                g.fillRect(trackLeft - 4, trackY - 2, 4, 5);
                g.fillRect(trackLeft + trackWidth, trackY - 2, 4, 5);
                g.setColor(0xFFCE0A);
                g.drawRect(trackLeft, trackY - 1, trackWidth, 2);
                g.drawRect(trackLeft - 4, trackY - 2, 4, 5);
                g.drawRect(trackLeft + trackWidth, trackY - 2, 4, 5);
                g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                // handA flips between frames 0 and 1 on each paint while the bar is inside a lane,
                // and rests on frame 0 outside.
                if (inLaneA || inLaneB) {
                    if (!GameCanvas.paused) {
                        if (handA.frame == 1) {
                            handA.setFrame(0);
                        } else handA.setFrame(1);                                                    
                    }
                } else handA.setFrame(0);

                // A lane is drawn green with a white border while the bar is in it, and red with a
                // black border otherwise.
                if (inLaneA) g.setColor(0x1AA503);
                else g.setColor(0xC90000);
                g.fillRect(laneALeft, trackY - 5, laneWidth, 10);

                if (inLaneB) g.setColor(0x1AA503);
                else g.setColor(0xC90000);

                g.fillRect(laneBLeft, trackY - 5, laneWidth, 10);
                if (inLaneA) g.setColor(0xFFFFFF);
                else g.setColor(0);
                g.drawRect(laneALeft, trackY - 5, laneWidth, 10);

                if (inLaneB) g.setColor(0xFFFFFF);
                else g.setColor(0);
                g.drawRect(laneBLeft, trackY - 5, laneWidth, 10);
                g.setColor(0x1AA503);
                g.fillRect(barX, trackY - 10, barWidth, 20);

                g.setColor(0xFFFFFF);
                g.drawRect(barX, trackY - 10, barWidth, 20);
                break; 
            }
        } else {
            handC.visible = false;
            handA.visible = false;
            handB.visible = false;
        }
        GameCanvas.messageBox.draw(g);
        // Before play starts, the prompt blinks: it is drawn only on even frameCount values, and
        // only while the portrait is visible.
        if (!started && 
            (GameCanvas.frameCount & 1L) == 0L) {
            if (GameCanvas.messageBox.portrait.visible) {
                BitmapFont font = canvas.fontCommand;
                font.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                font.setPosition(GameCanvas2.screenWidth - textWidth - 5, GameCanvas2.screenHeight - font.glyphHeight - 5 - 10);
                font.drawText(text, g);
            }                                  
        }
    }

    public void update() {
        switch (GameCanvas.mode) {
            case -1: break;
            default:
            long time = clock.millis;
            switch (GameCanvas.mode) {
                // Mode 2 is play. After a result, the next turn opens 200 ms later on whatever
                // step patternPos now holds.
                case 2:
                updateBar();
                if (resultCode != -1 && 
                    time - resultTime > 200L) {
                    messageTimer = 0;
                    beginTurn();
                }
                break;

                case 3:
                // One second after the run ends: fewer failures than missLimits gives state 6, and
                // reaching it gives state 5.
                if (GameCanvas2.frameTime - lastEventTime > 1000L) {
                    // finished is true only for a run with no failures.
                    finished = (misses == 0);
                    if (misses < missLimits[GameCanvas.difficulty]) {
                        GameCanvas.setState((byte)6);
                        GameCanvas.messageBox.showMessage(GameCanvas2.getText(79), 3000, false);
                    } else {
                        GameCanvas.setState((byte)5);
                        GameCanvas.messageBox.showMessage(GameCanvas2.getText(80), 3000, true);
                    }
                }
                break;

                case 7:
                updateBar();
                GameCanvas.messageBox.tick(); 
                break;

                // Mode 9 switches to play, shows the start message and requests track 0.
                case 9:
                GameCanvas.setState((byte)2);
                GameCanvas.messageBox.showMessage(GameCanvas2.getText(3), 3000, false);
                canvas.sounds.requestTrack(0);                                
                break;
            }
        }
        // Mode 1 keeps the bar parked at the left with a 10-tick hold.
        if (GameCanvas.mode == 1) {
            barX = trackLeft;
            hitGrade = 1;
            GameCanvas2.idleTicks = 10;
        }
        // Scrolls (gap - scrollLimit) / 4 steps per update, so a gap 20 over the limit gives 5
        // steps and a gap under 4 over gives none. Using scrollFrame, levels[0] scrolls on every
        // step, levels[1] on every second and levels[2] on every third.
        int gap = followX - levels[0].worldX;
        if (gap > scrollLimit) {
            for (int k = 0; k < (gap - scrollLimit) / 4; ++k) {
                for (int i = 0; i < levels.length; ++i) {
                    if (scrollFrame % (i + 1) == 0) levels[i].scrollRight();
                }
                ++scrollFrame;
            }
        }
    }

    /**
     * Moves patternPos on and gives the step to the sprite that plays it, placing that sprite
     * relative to the one just shown. On the last step, it ends the run in state 3 instead.
     */
    protected void advance() {
        if (patternPos == pattern.length - 1) {
            canvas.sounds.requestTrack(6);
            GameCanvas.setState((byte)3);
            sprites[activeIndex].frame = 3;
            GameCanvas.paused = true;
            lastEventTime = GameCanvas2.frameTime;
        } else {
            sprites[activeIndex].visible = false;
            short spot = sprites[activeIndex].xPos;
            if (activeIndex == 1) {
                // From the comrade, all following -1 steps are skipped, and each one adds 20 to
                // the spot.
                while (pattern[++patternPos] == -1) 
                    spot += (20);
            } else ++patternPos;
            switch (pattern[patternPos]) {
                // A -1 step puts the hero on frame 2 and returns early.
                case -1:
                switch (activeIndex) {
                    case 0:
                    default:
                    activeIndex = 0;
                    sprites[activeIndex].setFrame(2);
                    break;
                }
                sprites[activeIndex].visible = true;
                sprites[activeIndex].counter = 0;
                sprites[activeIndex].xPos = spot;
                return;

                case 11:
                switch (activeIndex) {
                    case 1:
                    break;

                    case 0:
                    // Switching from hero to comrade shifts the spot 28 pixels. Comrade to comrade
                    // keeps it.
                    spot += 28;
                    break;
                }
                activeIndex = 1;
                sprites[activeIndex].setFrame(0);
                break;

                case 14:
                switch (activeIndex) {
                    case 1:
                    // Comrade to hero shifts the spot 38 pixels and hides the digit hand. Hero to
                    // hero shifts it 20 pixels and opens the bar turn at once.
                    spot += 38;
                    handC.visible = false;
                    break;

                    case 0:
                    spot += (20);
                    beginTurn();        
                    break;
                }
                activeIndex = 0;
                sprites[activeIndex].setFrame(0);
                break;                
            }
            sprites[activeIndex].visible = true;
            sprites[activeIndex].counter = 0;
            sprites[activeIndex].xPos = spot;
        }
    }
}
