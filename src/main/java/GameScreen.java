/*
 * Runs one round of a game in which a player falls down a two-layer scrolling field, opens a
 * canopy and lands on a target or crashes, with enemies and obstacles rising past. run() builds
 * the layers, the HUD actors, the randomly placed enemies and obstacles and the player. update()
 * then steps play each tick, and paint() draws the layers, the actors and a hand-drawn HUD.
 * Progress is a state number kept in player.counter. updateGame advances it from free fall through
 * canopy opening to landing or crash, and handleAction and updateEnemies read it to decide on
 * steering, speed-up and hit messages. Vertical scrolling goes through scrollLayers at the rate
 * held in moveStep, and updateCamera maps the player's depth, drift from the target and tilt onto
 * the bars and the gauge. run() must come before update or paint, because both dereference the
 * actors it creates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends GameCanvas {

    /**
     * Net count of vertical scroll steps. scrollLayers moves levels[1] only when the count before
     * a step is a multiple of 3. It can go negative, and Java's % gives 0 for −3, −6 and so on, so
     * the one-in-three rhythm holds in both directions.
     */
    private short verticalStepCount;
    /**
     * Same one-in-three counter as verticalStepCount, for the horizontal scrollLeft and
     * scrollRight calls.
     */
    private short horizontalStepCount;
    /**
     * Scales fall and drift in states 1, 2, 5 and 6. run sets it to 1, and key action −6 in state
     * 5 raises it to 5, which also stops paint from drawing the hint.
     */
    private int speedMultiplier;

    private static final byte bonusLimit = 3;
    private static final byte maxJumps = 3;
    private static final byte penaltyValue = 7;
    static private final byte hitPoints = 3;
    static private final byte lives = 3;
    static private final short timeLimit = 500;
    /**
     * The per-difficulty tables are indexed by GameCanvas.difficulty, so it must be 0, 1 or 2.
     * Counts are drawn from min to max inclusive, for example 5 to 8 enemies on difficulty 0.
     */
    static private final byte enemyMinCount[] = {5, 8, 10};
    static private final byte enemyMaxCount[] = {8, 10, 13};
    static private final byte obstacleMinCount[] = {5, 10, 15};
    static private final byte obstacleMaxCount[] = {9, 14, 19};
    /**
     * Largest tilt magnitude per difficulty. The same value, plus one, gives panStep, and
     * updateCamera divides by it to scale tilt onto the gauge.
     */
    static private final byte tiltLimit[] = {2, 4, 7};
    /**
     * Percent of the track, counted from the top, before the red zone begins. dangerThreshold
     * keeps the remaining 30, 45 or 45 percent.
     */
    static private final byte redZoneStartPercent[] = {70, 55, 55};
    private byte panStep; // horizontal step of the player on the left/right keys
    private byte moveStep; // rows scrolled down per update
    /**
     * Distance from the top of the field to the ground in level-0 units, which is
     * levels[0].originY plus wrapHeight. It is measured in the same terms as deltaY in updateGame.
     */
    private int trackLength;
    /**
     * Remaining distance below which state 1 becomes 2. Below it the wind also stops growing and
     * eases back toward zero.
     */
    private int warnThreshold;
    /**
     * Remaining distance below which a player still in state 2 enters state 3, the unbraked dive.
     */
    private int dangerThreshold;
    /**
     * Screen rows on the altitude bar where the 10-px band begins. paint fills one colour above
     * it, the band between the two rows, and another colour below barBottomY.
     */
    private int barTopY;
    private int barBottomY;
    private Actor windArrow;
    private static final int maxTilt = 10;
    private Actor target;
    private Actor crashSprite;
    private Actor offsetBar;
    private Actor altitudeBar;
    private Actor offsetPointer;
    private Actor altitudePointer;
    private Actor tiltGauge;
    /**
     * Drift applied over every two ticks, kept within ±tiltLimit. updateGame splits it across even
     * and odd ticks, and updateCamera shows it on the gauge.
     */
    private byte tiltAngle;
    /**
     * Marker width currently drawn. updateCamera moves it one pixel per call toward the width that
     * tiltAngle maps to.
     */
    private byte displayedTilt;
    /**
     * Marker rectangle set by updateCamera. paint clips the gauge image to it and then outlines
     * it.
     */
    private short markerX;
    private short markerY;
    private short markerWidth;
    private short markerHeight;
    private Actor enemies[];
    private Actor obstacles[];
    private Actor player;
    /**
     * Image index looked up once in run and given to the player when the canopy finishes opening.
     */
    private byte underCanopySheet;
    private Actor canopy;
    /**
     * Horizontal canopy offset for each canopy frame 0 to 5 in state 7. It is negated when
     * canopy.useRelative is set.
     */
    static private byte collapseOffsetX[] ={0, 0, -18, -40, -50, -55};
    /**
     * Pixels the canopy sits above the player. It starts at 15 on FIRE, grows by 3 up to 36 and
     * then becomes 37, and shrinks by 2 per tick in state 7.
     */
    private int canopyOffsetY;
    /**
     * Unscaled fall per tick. It is 3 at start, 1 after the canopy opens, +1 on entering state 3
     * and +1 each later tick above ground, and 0 after a crash.
     */
    private int fallSpeed;

    /**
     * Builds levels[1], a 6 by 16 map of 32-px tiles, and then levels[0], an 8 by 7 map that
     * starts below it and is centred horizontally.
     */
    protected void initLayers() {
        levels = new Level[2];

        Level l1 = new Level((byte) 5);
        levels[1] = l1;

        l1.tileWidth = 32;
        l1.tileHeight = 32;
        l1.tileCountX = 6;
        l1.tileCountY = 6;
        l1.originX = 0;
        l1.originY = 0;
        l1.mapCols = 6;
        l1.mapRows = 16;
        l1.viewCols = GameCanvas2.screenWidth;
        l1.viewRows = l1.tileHeight * l1.mapRows;
        l1.reset(false, true);
        l1.loadMap(0);

        Level l0 = new Level((byte) 0);
        levels[0] = l0;

        l0.tileWidth = 32;
        l0.tileHeight = 32;
        l0.tileCountX = 7;
        l0.tileCountY = 2;
        l0.viewCols = GameCanvas2.screenWidth;
        l0.viewRows = 224;
        l0.originX = 0;
        // levels[1] must be built first, because this reads its height. That height is 32 × 16 =
        // 512, so originY starts at 1024.
        l0.originY = levels[1].viewRows * 2;
        l0.mapCols = 8;
        l0.mapRows = 7;

        l0.reset(false, true);
        l0.loadMap(0);
        // Centres the 8 × 32 = 256-px map on screen. On a 240-px screen, for example, the origin x
        // is (256 − 240) / 2 = 8.
        l0.setOrigin((l0.mapCols * l0.tileWidth - GameCanvas2.screenWidth) / 2, 0);

        // Zeroing the counters makes the first scroll in each axis also move levels[1].
        verticalStepCount = 0;
        horizontalStepCount = 0;
    }

    /**
     * Draws the layers and actors, then the HUD on top in a fixed order: the altitude bar's three
     * colour bands, the bar and pointer images over them, the tilt marker, the message box, the
     * blinking prompt, the bottom strip, and in state 5 without speed-up a hint.
     */
    @Override
    public void paint(Graphics g) {
        ++GameCanvas.frameCount;
        paintLevels(g);
        paintActors(g);
        // draw the boxes for the background of the bar
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        g.setColor(0x78c0f8);
        // Band from the bar's top edge down to barTopY. Widths use frame 1's width because
        // altitudeBar shows frame 1.
        g.fillRect(altitudeBar.xPos, altitudeBar.yPos, altitudeBar.image.frameWidths[1], barTopY - altitudeBar.yPos);
        g.setColor(0xfffc00);
        // The 10-px band, which ends exactly at barBottomY because run sets barTopY to barBottomY
        // − 10.
        g.fillRect(altitudeBar.xPos, barTopY, altitudeBar.image.frameWidths[1], 10);
        g.setColor(0xc90000);
        // Band from barBottomY to the bar's bottom edge. With the run example of bar top 20, frame
        // height 103 and barBottomY 93, it is 20 + 103 − 93 = 30 px tall.
        g.fillRect(altitudeBar.xPos, barBottomY, altitudeBar.image.frameWidths[1], altitudeBar.getFrameHeight() + altitudeBar.yPos - barBottomY);
        altitudeBar.draw(g);
        altitudePointer.draw(g);
        offsetBar.draw(g);
        offsetPointer.draw(g);
        // Draw the slider and position indicator
        g.setColor(0);
        // Clipping to the marker rectangle lets only the slice of gauge image under the marker
        // show, so the marker appears as a filled strip from the centre.
        g.setClip(markerX, markerY, markerWidth + 1, markerHeight + 1);
        g.drawImage(tiltGauge.image.image, tiltGauge.xPos + 2, tiltGauge.yPos, Graphics.TOP | Graphics.LEFT);
        g.drawRect(markerX, markerY, markerWidth, markerHeight);

        // Draw the messages
        GameCanvas.messageBox.draw(g);

        // The prompt blinks by drawing on even frames only, and only before play starts. The first
        // FIRE that starts play also clears text.
        if (!started && ((GameCanvas.frameCount & 1L) == 0) && GameCanvas.messageBox.portrait.visible) {
            final BitmapFont f = canvas.fontCommand;
            f.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            f.setPosition(GameCanvas2.screenWidth - textWidth - 5, GameCanvas2.screenHeight - f.glyphHeight - 5 - 10);
            f.drawText(text, g);
        }
        g.setColor(0);
        // The clip must be widened again because the marker drawing narrowed it. Without this the
        // bottom strip and its label would be clipped away.
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        g.fillRect(0, GameCanvas2.screenHeight - 10, GameCanvas2.screenWidth, 10);
        final BitmapFont f = GameCanvas2.currentFont;
        int tw = f.measureWidth("Me\u00a3\u00b1");
        f.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        f.setPosition(GameCanvas2.screenWidth - tw - 6, GameCanvas2.screenHeight - f.glyphHeight);
        f.drawText("Me\u00a3\u00b1", g);
        // The hint appears only in state 5, until key action −6 sets speedMultiplier to 5.
        if (player.counter == 5 && speedMultiplier != 5) {
            final BitmapFont hintFont = canvas.fontCommand;
            hintFont.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            hintFont.setPosition(6, GameCanvas2.screenHeight - hintFont.glyphHeight);
            hintFont.drawText("C\u00a0opee", g);
        }
    }

    /**
     * Sets up a round, and the order matters. Bar and pointer positions depend on altitudeBar's
     * size, trackLength on the layers from initLayers, and the enemy and obstacle bands on
     * trackLength and warnThreshold. The bars and pointers are not passed to addActor but are
     * drawn by paint. The clock, icons, target and play actors go through addActor.
     */
    public void run() {
        releaseActors();
        GameCanvas.setState((byte) 0);
        text = GameCanvas2.getText(90);
        textWidth = canvas.fontCommand.measureWidth(text);
        initLayers();

        clock.setTime(0L);
        // The clock is indented by six digit widths plus 2, and offsetBar starts 25 px to the
        // right of it.
        int leftX = 6 * clock.digitSpacing + 2;
        clock.setPosition(leftX, 10);
        addActor(clock, 50);

        altitudeBar = new Actor((byte) 20, false);
        altitudeBar.setPosition(GameCanvas2.screenWidth - altitudeBar.getFrameWidth() / 2 - 6, 20);
        altitudeBar.setFrame(1);
        altitudeBar.positionMode = 0;

        offsetBar = new Actor((byte) 20, false);
        offsetBar.setPosition(leftX + 25, 10);
        offsetBar.setFrame(0);
        offsetBar.positionMode = 0;

        altitudePointer = new Actor((byte) 24, false);
        // Centres the pointer horizontally on the bar. Its y is set later by updateCamera.
        altitudePointer.setPosition(altitudeBar.xPos + (altitudeBar.image.frameWidths[1] - altitudePointer.getFrameWidth()) / 2, 0);
        altitudePointer.setFrame(0);
        altitudePointer.positionMode = 0;

        offsetPointer = new Actor((byte) 24, false);
        // Centres the pointer vertically on the offset bar. Its x is set later by updateCamera.
        offsetPointer.setPosition(0, offsetBar.yPos + (offsetBar.image.frameHeights[0] - offsetPointer.getFrameHeight()) / 2);
        offsetPointer.setFrame(1);
        offsetPointer.positionMode = 0;

        // Bar pixels used to scale track distances onto the bar.
        int barHeight = altitudeBar.getFrameHeight() - 3;
        trackLength = levels[0].originY + levels[0].wrapHeight;
        // With trackLength 1000 on difficulty 0, this gives 1000 × 30 / 100 = 300.
        dangerThreshold = trackLength * (100 - redZoneStartPercent[GameCanvas.difficulty]) / 100;
        // This adds 10 bar pixels in track units, which matches the 10-px yellow band drawn above
        // barBottomY. With barHeight 100 that is 300 + 100 = 400.
        warnThreshold = dangerThreshold + trackLength * 10 / barHeight;
        // position the bar sections
        barBottomY = altitudeBar.yPos + altitudeBar.getFrameHeight() - barHeight * dangerThreshold / trackLength;
        barTopY = barBottomY - 10;

        tiltGauge = new Actor((byte) 23, false);
        tiltGauge.positionMode = 0;
        tiltGauge.setPosition(GameCanvas2.centerX - tiltGauge.getFrameWidth() / 2, clock.yPos + clock.getFrameHeight() + 10);

        // Java's % keeps the sign of nextInt, so the starting tilt lies in −(limit − 1) to limit −
        // 1, for example −1 to 1 on difficulty 0.
        tiltAngle = (byte) (GameCanvas.random.nextInt() % tiltLimit[GameCanvas.difficulty]);
        displayedTilt = 0;
        // The marker's y and height are fixed here. Its x and width follow displayedTilt in
        // updateCamera.
        markerY = tiltGauge.yPos;
        markerHeight = (short) (tiltGauge.getFrameHeight() - 2);
        windArrow = new Actor((byte) 1, false);
        windArrow.positionMode = 0;
        // Centres the arrow vertically on the gauge. Its frame, x and visibility are set in
        // updateCamera.
        windArrow.setPosition(0, tiltGauge.yPos + (tiltGauge.getFrameHeight() - windArrow.getFrameHeight()) / 2);

        addActor(windArrow, 50);
        Actor offsetIcon = new Actor((byte) 39, false);
        offsetIcon.positionMode = 0;
        offsetIcon.setPosition(offsetBar.xPos + (offsetBar.getFrameWidth() - offsetIcon.getFrameWidth()) / 2,
                offsetPointer.yPos + offsetPointer.image.frameHeights[offsetPointer.frame]);
        addActor(offsetIcon, 50);

        Actor gaugeIcon = new Actor((byte) 40, false);
        gaugeIcon.positionMode = 0;
        gaugeIcon.setPosition(tiltGauge.xPos + (tiltGauge.getFrameWidth() - gaugeIcon.getFrameWidth()) / 2,
                tiltGauge.yPos + tiltGauge.image.frameHeights[tiltGauge.frame]);
        addActor(gaugeIcon, 50);

        Actor altitudeIcon = new Actor((byte) 41, false);
        altitudeIcon.positionMode = 0;
        altitudeIcon.setPosition(altitudePointer.xPos + altitudePointer.image.frameWidths[altitudePointer.frame],
                altitudeBar.yPos + (altitudeBar.getFrameHeight() - altitudeIcon.getFrameHeight()) / 2);
        addActor(altitudeIcon, 50);
        target = new Actor((byte) 26, false);
        target.positionMode = 2;
        // Places the target centred horizontally at the bottom of the field, where landings are
        // judged.
        target.setPosition((levels[0].wrapWidth - target.getFrameWidth()) / 2,
                levels[0].wrapHeight - target.getFrameHeight());
        addActor(target, 6);
        crashSprite = new Actor((byte) 27, false);
        crashSprite.positionMode = 2;
        // Places the crash sprite on the ground row, hidden. Its x is set when a crash happens.
        crashSprite.setPosition(0, levels[0].wrapHeight - crashSprite.getFrameHeight());

        crashSprite.visible = false;
        addActor(crashSprite, 7);
        GameCanvas.fieldPixelWidth = levels[0].wrapWidth;
        GameCanvas.fieldPixelHeight = levels[0].wrapHeight;
        // Count is min + |rand % (max − min + 1)|, so difficulty 0 gives 5 to 8 enemies. step
        // below needs fieldPixelWidth of at least twice this count.
        enemies = new Actor[enemyMinCount[GameCanvas.difficulty] + Math.abs(GameCanvas.random.nextInt() % (enemyMaxCount[GameCanvas.difficulty] - enemyMinCount[GameCanvas.difficulty] + 1))];
        // The division must not give zero, since % step would throw ArithmeticException.
        // fieldPixelWidth therefore needs at least twice the enemy count.
        int step = GameCanvas.fieldPixelWidth / enemies.length / 2;
        // Enemies start no higher than −originY + centerY, the same offset form that puts the
        // player at −originY + 60.
        int minY = -levels[0].originY + GameCanvas2.centerY;
        // Integer division happens before × 10, and bandHeight must be nonzero for the % below. With
        // 1000 and 400 it gives 2000.
        int bandHeight = (trackLength - warnThreshold) / 3 * 10;

        // Create enemies
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Actor((byte) 18, true);
            enemies[i].positionMode = 3;
            // Each enemy i lands within step − 1 of its slot start 2 × i × step. With width 256
            // and 8 enemies, step is 16, so enemy 3 goes to 96 ± 15.
            enemies[i].setPosition(GameCanvas.random.nextInt() % step + (i * step * 2),
                    Math.abs(GameCanvas.random.nextInt() % bandHeight) + minY);
            addActor(enemies[i], 8);
        }

        // Create obstacles
        obstacles = new Actor[obstacleMinCount[GameCanvas.difficulty] + Math.abs(GameCanvas.random.nextInt() % (obstacleMaxCount[GameCanvas.difficulty] - obstacleMinCount[GameCanvas.difficulty] + 1))];
        // The obstacle band starts right where the enemy band ends.
        minY += bandHeight;
        // Each obstacle gets its own slot too, sized for the obstacle count.
        step = GameCanvas.fieldPixelWidth / obstacles.length / 2;
        for (int i = 0; i < obstacles.length; i++) {
            obstacles[i] = new Actor((byte) 19, true);
            obstacles[i].positionMode = 3;
            obstacles[i].setPosition(GameCanvas.random.nextInt() % step + (i * step * 2),
                    Math.abs(GameCanvas.random.nextInt() % bandHeight) + minY);
            // Random start frame 0 to 4, random drift direction, and a random 0 to 49 ms animation
            // phase. counter 1 marks the obstacle as not yet hit.
            obstacles[i].setFrame(Math.abs(GameCanvas.random.nextInt() % 5));
            obstacles[i].useRelative = GameCanvas.random.nextInt() > 0;
            obstacles[i].timeA = Math.abs(GameCanvas.random.nextInt() % 50);
            obstacles[i].counter = 1;
            addActor(obstacles[i], 8);
        }

        player = new Actor((byte) 21, true);
        // The player starts centred at 60 px below the top, so deltaY starts at trackLength − 60.
        player.setPosition(levels[0].wrapWidth / 2, -levels[0].originY + 60);
        player.positionMode = 2;
        player.visible = false;
        // State 1 is free fall. timeB of −1000 makes the 500-ms hit-recovery test pass at once.
        player.counter = 1;
        player.timeB = -1000L;
        addActor(player, 10);
        underCanopySheet = GameCanvas.findEntry((byte) 25);
        canopy = new Actor((byte) 22, true);
        canopy.positionMode = 2;
        canopy.visible = false;
        addActor(canopy, 9);
        // Sideways step per key press, for example 3 px on difficulty 0.
        panStep = (byte) (tiltLimit[GameCanvas.difficulty] + 1);
        // Starting fall speed and scroll step are both 3, so the view keeps pace once the player
        // reaches mid-screen.
        moveStep = (byte) (fallSpeed = 3);
        // Places the HUD pointers and marker before the first frame.
        updateCamera();
        onShow();
        System.gc();
        GameCanvas.setState((byte) 8);
        GameCanvas.paused = false;
        speedMultiplier = 1;
        GameCanvas2.keyDown = false;

    }

    // Scrolls both layers; the second layer moves once every three steps.
    private void scrollLayers(byte direction) {
        // Direction codes: 0, 1 and 7 raise layer 0's originY, and 3, 4 and 5 lower it. 1, 2 and 3
        // call scrollLeft, and 5, 6 and 7 call scrollRight. So 1, 3, 5 and 7 combine both axes.
        switch (direction) {
            case 0:
            case 1:
            case 7:
                // Raising is allowed only while levels[1].originY is below 0. Since it starts at
                // 0, this branch changes nothing until a downward step has lowered it.
                if ((levels[1].originY < 0)) {
                    levels[0].originY++;
                    // Post-increment tests the count before the step, so steps 0, 3, 6 and so on
                    // move levels[1].
                    if (verticalStepCount++ % 3 == 0) {
                        levels[1].originY++;
                    }
                }
                break;
            case 4:
            case 3:
            case 5:
                // Lowering stops once levels[0]'s bottom edge reaches the screen's bottom. With
                // viewRows 224 and a 320-px screen, it stops at originY 96.
                if ((levels[0].originY + levels[0].viewRows) > GameCanvas2.screenHeight) {
                    levels[0].originY--;
                    if (verticalStepCount-- % 3 == 0) {
                        levels[1].originY--;
                    }
                }
                break;
            default:
                break;
        }
        switch (direction) {
            case 2:
            case 1:
            case 3:
                levels[0].scrollLeft();
                // Same one-in-three rule as the vertical branches, using horizontalStepCount.
                if (horizontalStepCount++ % 3 == 0) {
                    levels[1].scrollLeft();
                }
                break;
            case 6:
            case 5:
            case 7:
                levels[0].scrollRight();
                if (horizontalStepCount-- % 3 == 0) {
                    levels[1].scrollRight();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps key actions onto play. Key −6 speeds up state 5, LEFT and RIGHT steer in states 1 and 2
     * and set the facing that hit knock-back uses, UP and DOWN scroll the message box in mode 7,
     * and FIRE opens the canopy in mode 2 or dismisses the message in mode 7.
     */
    @Override
    public void handleAction(int keyAction) {
        switch (keyAction) {
            case -6:
                // The speed-up applies only in state 5; the hint in paint shows until it is taken.
                if (player.counter == 5) {
                    speedMultiplier = 5;
                }
                break;
            case Canvas.UP:
                switch (GameCanvas.mode) {
                    case 7:
                        GameCanvas.messageBox.scrollUp();
                        break;
                    default:
                        break;
                }
                break;
            case Canvas.LEFT:
                // Steering is ignored for 500 ms after a hit, because updateEnemies stamps
                // player.timeB with the clock.
                if (clock.millis - player.timeB > 500) {
                    if (player.counter == 1 || player.counter == 2) {
                        player.xPos -= panStep;
                    }
                    // Facing is recorded even in states where x does not change. After a hit the
                    // player is pushed right if it is set and left if not.
                    player.useRelative = true;
                    player.setFrame(player.frame);
                }
                break;
            case Canvas.RIGHT:
                if (clock.millis - player.timeB > 500) {
                    if (player.counter == 1 || player.counter == 2) {
                        player.xPos += panStep;
                    }
                    player.useRelative = false;
                    player.setFrame(player.frame);
                }
                break;
            case Canvas.DOWN:
                switch (GameCanvas.mode) {
                    case 7:
                        GameCanvas.messageBox.scrollDown();
                        break;
                    default:
                        break;
                }
                break;
            case Canvas.FIRE:
                switch (GameCanvas.mode) {
                    case 2:
                        // The canopy can open only from state 2.
                        if (player.counter == 2) {
                            // State 6 starts the canopy opening 15 px above the player. updateGame
                            // grows that offset and then switches to state 5.
                            player.counter = 6;
                            canopyOffsetY = 15;
                            canopy.setPosition(player.xPos, player.yPos - canopyOffsetY);
                            canopy.visible = true;
                            // A positive tilt sets useRelative, which makes the state-7 collapse
                            // shift the canopy right. Zero or negative tilt shifts it left.
                            if (tiltAngle <= 0) {
                                canopy.useRelative = false;
                            } else {
                                canopy.useRelative = true;
                            }
                            // Slows the fall to 1 per tick, which gives state 5's rate together
                            // with speedMultiplier.
                            fallSpeed = 1;
                            SoundPlayer sp = canvas.sounds;
                            sp.requestTrack(2);
                        }
                        break;
                    case 7:
                        // FIRE closes the message only when its timeB is 3000 and close succeeds.
                        // The first such close starts play.
                        if (GameCanvas.messageBox.timeB == 3000 && GameCanvas.messageBox.close((byte) -1)) {
                            if (!started) {
                                // First dismissal: the player is shown, the blinking prompt is
                                // cleared, the portrait moves to the bottom left with a quarter of
                                // its width past the left edge, and updateGame is enabled.
                                player.visible = true;
                                text = null;
                                textWidth = 0;
                                GameCanvas.messageBox.resume();
                                GameCanvas.messageBox.movePortrait(-Transition.portraitWidth / 4, GameCanvas2.screenHeight - Transition.portraitHeight + 1 - 10);
                                started = true;
                            }
                            GameCanvas2.keyDown = false;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Signals are not acted on by this screen.
     */
    @Override
    public void onKey(int signal) {
    }

    /**
     * Advances one tick by mode. Mode 2 runs play, mode 7 ticks the message box and also runs
     * play, mode 9 switches to mode 2 with a 3-second message and track 0, and mode 3 waits for a
     * result.
     */
    @Override
    public void update() {
        ++GameCanvas.ticks;
        switch (GameCanvas.mode) {
            case 2:
                updateGame();
                break;
            case 3:
                // Mode 3 is entered paused after a crash or landing. One second later, state 9
                // (landed on the target) goes to mode 6 with finished equal to lastHit, and any
                // other state goes to mode 5 with finished false.
                if (GameCanvas2.frameTime - lastEventTime > 1000) {
                    if (player.counter == 9) {
                        if (lastHit) {
                            finished = true;
                        } else {
                            finished = false;
                        }
                        GameCanvas.setState((byte) 6);
                        GameCanvas.messageBox.showMessage(GameCanvas2.getText(79), 3000, false);
                        break;
                    }
                    finished = false;
                    GameCanvas.setState((byte) 5);
                    GameCanvas.messageBox.showMessage(GameCanvas2.getText(80), 3000, true);
                    break;
                }
                break;
            case 7:
                GameCanvas.messageBox.tick();
                updateGame();
                break;
            case 9:
                GameCanvas.setState((byte) 2);
                GameCanvas.messageBox.showMessage(GameCanvas2.getText(6), 3000, false);
                SoundPlayer sp = canvas.sounds;
                sp.requestTrack(0);
                break;
            default:
                break;
        }
    }

    /**
     * One play step, taken only once play has started and while not paused. It applies state
     * transitions, moves the player and canopy, scrolls to follow, animates, refreshes the HUD and
     * wind every other tick, then moves enemies and obstacles.
     */
    private void updateGame() {
        final long now = GameCanvas2.frameTime;
        if (!started) {
            return;
        }
        // Splits tiltAngle across two ticks so drift averages out. For 5 that is 2 then 3, and for
        // −3 it is −1 then −2, since Java division truncates toward zero.
        int tilt = 0;
        if ((GameCanvas.ticks & 1L) == 0) {
            tilt = tiltAngle / 2;
        } else {
            tilt = tiltAngle - tiltAngle / 2;
        }
        int deltaY = 0;
        // The pause test comes before any state changes, so a paused tick changes nothing.
        if (GameCanvas.paused) {
            return;
        }
        // Remaining distance to the ground in level units. It drops as player.yPos grows.
        deltaY = levels[0].wrapHeight - player.yPos;
        // These transitions run before the movement switch below, so a new state already moves
        // this tick. 1 becomes 2 under warnThreshold, 2 becomes 3 under dangerThreshold, and 3
        // becomes 4 once below the ground. Elsewhere, FIRE turns 2 into 6, the opening turns 6 into
        // 5, deltaY of 35 or less sends 1, 2, 5 and 6 to 7, and state 7 ends in 9 or 10.
        switch (player.counter) {
            case 1:
                if (deltaY < warnThreshold) {
                    player.counter = 2;
                }
                break;
            case 2:
                if (deltaY < dangerThreshold) {
                    ++fallSpeed;
                    player.counter = 3;
                }
                break;
            case 3:
                if (deltaY < 0) {
                    player.counter = 4;
                    fallSpeed = 0;
                    crashSprite.setPosition(player.xPos + crashSprite.getFrameWidth() / 2, crashSprite.yPos);
                    crashSprite.visible = true;
                    player.visible = false;
                    GameCanvas.messageBox.close((byte) -1);
                } else {
                    fallSpeed++;
                }
                break;
            default:
                break;

        }
        switch (player.counter) {
            case 7:
                // During landing the canopy settles toward the player by 2 px per tick while the
                // player itself stops moving.
                canopyOffsetY -= 2;
                break;
            case 3:
                // In the unbraked dive, scrolling drops to 1 while fallSpeed keeps growing, so the
                // player moves down the screen toward the ground.
                moveStep = 1;
                player.yPos += fallSpeed;
                player.xPos += tilt;
                break;
            case 6:
            case 5:
            case 1:
            case 2:
                player.yPos += fallSpeed * speedMultiplier;
                player.xPos += tilt * speedMultiplier;
                // The view holds still until the player reaches mid-screen, then scrolls by the
                // player's own fall, keeping it at mid-screen. For example, fallSpeed 1 with
                // multiplier 5 scrolls 5 per tick.
                if ((player.yPos + levels[0].originY) < GameCanvas2.centerY) {
                    moveStep = 0;
                } else {
                    moveStep = (byte) (fallSpeed * speedMultiplier);
                }
                // Within 35 units of the ground, the player switches to frame 1 and the landing
                // state 7.
                if (deltaY <= 35) {
                    player.setFrame(1);
                    player.counter = 7;
                }
                break;
            case 4:
                // After a crash, the view scrolls 8 per tick until levels[0]'s bottom reaches the
                // screen's bottom, and only then reports the result.
                moveStep = 0;
                if ((levels[0].originY + levels[0].viewRows) > GameCanvas2.screenHeight) {
                    moveStep = 8;
                    break;
                }
                SoundPlayer sp = canvas.sounds;
                sp.requestTrack(5);
                // Pausing here makes later updateGame calls return at once, while update's mode 3
                // waits one second from lastEventTime.
                GameCanvas.setState((byte) 3);
                GameCanvas.paused = true;
                lastEventTime = GameCanvas2.frameTime;
                return;
            default:
                break;
        }

        // Each step is a direction-4 scroll, which lowers levels[0].originY unless its bottom has
        // reached the screen.
        for (int i = 0; i < moveStep; i++) {
            scrollLayers((byte) 4);
        }
        int playerX = player.computeX();
        // States 9 and 10 take at most one horizontal step per call toward x = 4/3 × centerX,
        // since delta is measured from centerX / 3 and compared with centerX.
        if (player.counter >= 8) {
            int delta = playerX - GameCanvas2.centerX / 3;
            if (delta > GameCanvas2.centerX) {
                scrollLayers((byte) 6);
            } else if (delta < GameCanvas2.centerX) {
                scrollLayers((byte) 2);
            }
        } else {
            if (playerX > GameCanvas2.centerX) {
                // The player has moved to the right
                final int delta = playerX - GameCanvas2.centerX;
                // Closes half the gap per tick, rounded up. A gap of 7 gives 3 + 1 = 4 steps and a
                // gap of 1 gives 1.
                final int stepCount = (delta / 2) + (delta & 1);
                for (int i = 0; i < stepCount; i++) {
                    scrollLayers((byte) 6);
                }
            } else if (playerX < GameCanvas2.centerX) {
                final int delta = -(playerX - GameCanvas2.centerX);
                final int stepCount = (delta / 2) + (delta & 1);
                for (int i = 0; i < stepCount; i++) {
                    scrollLayers((byte) 2);
                }
            }
        }

        switch (player.counter) {
            case 1:
            case 6:
            case 2:
            case 3:
                // Every 200 ms the fall frames cycle 0, 1, 2. Within 500 ms of a hit, frame 3 is
                // held instead.
                if (now - player.timeA > 200) {
                    player.timeA = now;
                    if (clock.millis - player.timeB > 500) {
                        if (player.frame >= 2) {
                            player.setFrame(0);
                        } else {
                            player.setFrame(player.frame + 1);
                        }
                    } else {
                        player.setFrame(3);
                    }
                }
                if (player.counter == 6) {
                    // The canopy offset grows 3 px per tick until it reaches 36, then the state
                    // becomes 5.
                    if (canopyOffsetY < 36) {
                        canopyOffsetY += 3;
                    } else {
                        // Reached after 7 ticks (15 + 7 × 3 = 36). The player then takes the
                        // canopy image at frame 2, and the canopy shows frame 1 one pixel higher.
                        player.counter = 5;
                        player.setImage(underCanopySheet);
                        player.setFrame(2);
                        ++canopyOffsetY;
                        canopy.setFrame(1);
                    }
                }
                // The canopy follows the player in states 1, 2, 3 and 6 too. It stays hidden until
                // FIRE makes it visible in state 6.
                canopy.setPosition(player.xPos, player.yPos - canopyOffsetY);
                break;
            case 5:
                canopy.setPosition((player.xPos), (player.yPos - canopyOffsetY));
                break;
            case 7:
                // The canopy frame advances every 250 ms. On passing 5 it is clamped back to 5, the
                // game pauses and the landing is judged.
                if ((now - canopy.timeA) > 250) {
                    canopy.timeA = now;
                    canopy.setFrame(canopy.frame + 1);
                    if (canopy.frame > 5) {
                        canopy.setFrame(5);
                        GameCanvas.paused = true;
                        GameCanvas.setState((byte) 3);
                        lastEventTime = GameCanvas2.frameTime;
                        // Landing counts inside target's horizontal span. The middle fifth
                        // sets lastHit: with width 50, 0..50 from its left edge lands and 20..30
                        // is the centre.
                        if (player.computeX() < target.computeX() + target.getFrameWidth() && player.computeX() > target.computeX()) {
                            SoundPlayer sp = canvas.sounds;
                            sp.requestTrack(6);
                            lastHit = false;
                            player.setFrame(0);
                            // State 9 marks a landing on the target. update's mode 3 then reports
                            // it with finished set from lastHit.
                            player.counter = 9;
                            if (player.computeX() < target.computeX() + (3 * target.getFrameWidth() / 5) && player.computeX() > target.computeX() + (2 * target.getFrameWidth() / 5)) {
                                lastHit = true;
                            }
                        } else {

                            SoundPlayer sp = canvas.sounds;
                            sp.requestTrack(5);
                            // State 10 marks a landing beside the target, which update's mode 3
                            // reports with finished false.
                            player.counter = 10;
                        }
                    }
                }
                // The collapse offset grows with canopy.frame: frame 3 puts the canopy 40 px left
                // of the player, or 40 px right when useRelative is set.
                int direction;
                if (canopy.useRelative) {
                    // canopy.frame stays in 0..5 here, which matches collapseOffsetX's length. The sign
                    // comes from useRelative, set on FIRE from tiltAngle's sign.
                    direction = -collapseOffsetX[canopy.frame];
                } else {
                    direction = collapseOffsetX[canopy.frame];
                }
                canopy.setPosition(player.xPos + direction, (player.yPos) - canopyOffsetY);
                break;
            default:
                break;

        }
        // HUD and wind run on even ticks only, halving their cost and rate.
        if (GameCanvas.ticks % 2 == 0) {
            updateCamera();
            // tiltGauge.timeB serves as the wind timer, so the wind changes at most once a second.
            if ((now - tiltGauge.timeB) > 1000) {
                tiltGauge.timeB = now;
                if (deltaY > warnThreshold) {
                    // Above warnThreshold the wind adds 0 or 1 each second. A step that takes
                    // |tiltAngle| past the difficulty's limit is undone.
                    int value = GameCanvas.random.nextInt() & 0x1;
                    tiltAngle += value;
                    if (Math.abs(tiltAngle) > tiltLimit[GameCanvas.difficulty]) {
                        tiltAngle -= value;
                    }
                } else if (tiltAngle < -1) {
                    tiltAngle++;
                } else if (tiltAngle > 1) {
                    tiltAngle--;
                }
            }
        }
        // Enemies and obstacles get the same per-tick tilt share as the player, so they drift
        // together.
        updateEnemies(tilt);
    }

    /**
     * Moves every visible enemy and every obstacle, checks each against the player's hitbox, and
     * applies knock-back, recovery timing and sound per hit. A hit before the canopy state shows
     * one message per tick, however many hits occurred.
     */
    private void updateEnemies(int tilt) {
        final long now = this.clock.millis;
        boolean hit = false;
        // Things rise 7 per tick while the player is in state 1 or 2, and 1 otherwise.
        int riseSpeed = 7;
        if (player.counter != 1 && player.counter != 2) {
            riseSpeed = 1;
        }
        int hitTop;
        int hitBottom;
        int hitLeft;
        int hitRight;
        // The hitbox covers the top two thirds of the player and is inset by 10 on each side. With
        // the player at x 100, width 30, and an enemy of width 20, an enemy x strictly between 90
        // and 120 hits.
        hitTop = player.computeY();
        hitBottom = hitTop + 2 * player.getFrameHeight() / 3;
        hitLeft = player.computeX() - enemies[0].getFrameWidth() + 10;
        hitRight = player.computeX() + player.getFrameWidth() - 10;
        // This is true only for states below 5. Off-screen removal happens only
        // from state 5 on, and hit messages only below it.
        boolean beforeCanopy = player.counter < 5;
        for (int i = 0; i < enemies.length; i++) {
            Actor enemy = enemies[i];
            if (!enemy.visible) {
                continue;
            }
            int x = enemy.computeX();
            int y = enemy.computeY();
            // Remove the enemy when it leaves the screen
            if (!beforeCanopy && ((x < -40) || (x > GameCanvas2.screenWidth) || (y > GameCanvas2.screenHeight) || (y < -enemy.getFrameHeight()))) {
                enemy.visible = false;
            }
            if (!enemy.visible) {
                continue;
            }
            // Check if the player is hit
            if (y < hitBottom && y > hitTop && (x > hitLeft) && (x < hitRight)) {
                // Stamping timeB starts the 500-ms recovery. The player is thrown 20 away from its
                // facing and the enemy 10 the other way.
                player.timeB = this.clock.millis;
                if (player.useRelative) {
                    player.xPos += 20;
                    enemy.xPos -= 10;
                } else {
                    player.xPos -= 20;
                    enemy.xPos += 10;
                }
                hit = true;
                player.setFrame(3);
                SoundPlayer sp = canvas.sounds;
                sp.requestTrack(1);
            }
            // Each tick the enemy rises by riseSpeed plus the current scroll step, for example 7 +
            // 3 = 10 during early free fall.
            enemy.xPos += tilt;
            enemy.yPos -= riseSpeed + moveStep;
        }
        hitTop = player.computeY();
        hitBottom = hitTop + 2 * player.getFrameHeight() / 3;
        // Obstacles use a 3-px side inset, a larger box than the one for enemies. Reading
        // obstacles[0] needs at least one obstacle, which the counts of 5 or more give.
        hitLeft = player.computeX() - obstacles[0].getFrameWidth() + 3;
        hitRight = player.computeX() + player.getFrameWidth() - 3;
        for (int i = 0; i < obstacles.length; i++) {
            Actor obstacle = obstacles[i];
            int x = obstacle.computeX();
            int y = obstacle.computeY();
            // Remove the object when it leaves the screen
            if (!beforeCanopy && ((x < -40) || (x > GameCanvas2.screenWidth) || (y > GameCanvas2.screenHeight) || (y < -obstacle.getFrameHeight()))) {
                obstacle.visible = false;
            }
            if (!obstacle.visible) {
                continue;
            }
            // Update the obstacle animation
            if (now - obstacle.timeA > 50) {
                obstacle.timeA = now;
                if (obstacle.frame == 4) {
                    obstacle.setFrame(0);
                } else if (obstacle.frame < 5) {
                    obstacle.setFrame(obstacle.frame + 1);
                } else if (this.clock.millis - obstacle.timeB > 100) {
                    obstacle.setFrame(6);
                }
            }
            // Check if the player is hit, with a slightly reduced hitbox
            if (y < hitBottom && y > hitTop && x > hitLeft && x < hitRight) {
                player.timeB = this.clock.millis;
                if (player.useRelative) {
                    player.xPos += 10;
                    obstacle.xPos -= 5;
                    obstacle.useRelative = true;
                } else {
                    player.xPos -= 10;
                    obstacle.xPos += 5;
                    obstacle.useRelative = false;
                }
                hit = true;
                // counter 0 marks the obstacle as hit. From then on it sinks instead of rising and
                // turns to match the knock-back direction.
                obstacle.counter = 0;
                obstacle.setFrame(5);
                obstacle.timeB = this.clock.millis;
                player.setFrame(3);
                SoundPlayer sp = canvas.sounds;
                sp.requestTrack(1);
            }
            // Update diagonal motion
            if (obstacle.useRelative) {
                obstacle.xPos -= 3;
            } else {
                obstacle.xPos += 3;
            }
            obstacle.xPos += tilt;
            // A hit obstacle moves down by the scroll step, plus 4 more once it has left frame 5.
            if (obstacle.counter == 0) {
                if (obstacle.frame == 5) {
                    obstacle.yPos += moveStep;
                } else {
                    obstacle.yPos += moveStep + 4;
                }
            } else {
                obstacle.yPos -= riseSpeed + moveStep;
            }
        }
        // show a message when the player is hit
        if (hit && beforeCanopy && GameCanvas.mode != 7) {
            // Picks one of the 16 texts 7 to 22, shown for 1250 ms, with a short vibration.
            int index = 7 + Math.abs(GameCanvas.random.nextInt() % 16);
            GameCanvas.messageBox.showMessage(GameCanvas2.getText(index), 1250, true);
            SoundPlayer sp = canvas.sounds;
            sp.vibrate(100);
        }
    }

    /**
     * Refreshes the HUD from the player's state: the altitude pointer from depth, the offset
     * pointer from the distance to the target, and the tilt marker and wind arrow from tiltAngle.
     * updateGame calls it every other tick, and run calls it once before the first frame.
     */
    private void updateCamera() {
        // This maps progress down the track onto the bar. At yPos == wrapHeight, pointerY is the bar's
        // bottom plus 3, so the label stops just short of it.
        int pointerY = altitudeBar.yPos + altitudeBar.getFrameHeight() * (trackLength + (player.yPos - levels[0].wrapHeight)) / trackLength;
        pointerY += 3;
        // The pointer stops moving within 2 px of the bar's bottom and keeps its last position.
        // Its y is raised by half of altitudeBar's frame-0 height.
        if (pointerY < altitudeBar.yPos + altitudeBar.getFrameHeight() - 2) {
            altitudePointer.setPosition(altitudePointer.xPos, -altitudeBar.image.frameHeights[0] / 2 + pointerY);
        }
        // Horizontal distance from the player to the target's centre, positive when the player is
        // to the right.
        int delta = player.xPos - (target.xPos + target.getFrameWidth() / 2);
        // This keeps target within 500 of the player by dragging it along.
        if (delta > 500) {
            delta = 500;
            target.xPos = (short) (-delta - target.getFrameWidth() / 2 + player.xPos);
        } else if (delta < -500) {
            delta = -500;
            target.xPos = (short) (-delta - target.getFrameWidth() / 2 + player.xPos);
        }
        short pointerWidth = offsetPointer.image.frameWidths[1];
        int halfRange = (offsetBar.getFrameWidth() - pointerWidth) / 2;
        // Maps ±500 onto the bar's free width. With a 60-px bar and a 10-px pointer, halfRange is
        // 25, and delta 250 gives 12, placing the pointer 37 px into the bar.
        int pointerOffset = halfRange * delta / 500;
        offsetPointer.setPosition(offsetBar.xPos + halfRange + pointerOffset, offsetPointer.yPos);
        // Full tilt reaches half of the gauge width minus 4. With width 44, limit 4 and tilt 3,
        // this is 3 × 40 / 2 / 4 = 15.
        int gaugeTilt = tiltAngle * (tiltGauge.getFrameWidth() - 4) / 2 / tiltLimit[GameCanvas.difficulty];
        // The drawn tilt moves at most one pixel per call, easing toward gaugeTilt.
        if (displayedTilt < gaugeTilt) {
            ++displayedTilt;
        } else if (displayedTilt > gaugeTilt) {
            --displayedTilt;
        }
        // A negative tilt grows the marker leftward from the gauge centre and a positive one
        // rightward. At zero a 1-px line is drawn at the centre.
        markerWidth = (short) Math.abs(displayedTilt);
        if (displayedTilt < 0) {
            markerX = (short) (tiltGauge.xPos + tiltGauge.getFrameWidth() / 2 - markerWidth);
        } else if (displayedTilt > 0) {
            markerX = (short) (tiltGauge.xPos + tiltGauge.getFrameWidth() / 2);
        } else {
            markerX = (short) (tiltGauge.xPos + tiltGauge.getFrameWidth() / 2);
            markerWidth = 1;
        }
        // The arrow uses frame 2 beside the left end for negative tilt and frame 6 beside the
        // right end for positive tilt. It is hidden at zero.
        windArrow.visible = true;
        if (tiltAngle < 0) {
            windArrow.setFrame(2);
            windArrow.setPosition(markerX - windArrow.getFrameWidth() - 2, windArrow.yPos);
        } else if (tiltAngle > 0) {
            windArrow.setFrame(6);
            windArrow.setPosition(markerX + markerWidth + 2, windArrow.yPos);
        } else {
            windArrow.visible = false;
        }
    }

}
