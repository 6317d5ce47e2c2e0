import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and runs every screen, chosen by screenState. The static fields are shared by every
 * instance of the class.
 */
public final class GameScreen extends SpriteCanvas implements GameData {
    public int screenState = 0;
    public static Image splashImage;
    public static Image cursorImage;
    public static Image overlayImage;
    public static Image frameImage;
    public static int offsetX;
    public static int offsetY;
    public static int difficulty3;
    public boolean paused;
    public int menuIndex = 0;
    public int[][] actors;
    public int gameType;
    public int height;
    private Sprite[] sprites;
    public int counter = 0;
    public int stageIndex = 0;
    private int animStep = 0;
    public int columnCount = 3;
    public int hitCount = 0;
    public Sprite[][] spriteGrid;
    public boolean levelFinished;
    public GameMidlet midlet;
    public static int currentMode = GameScreen.startMode;
    public static int frameTick = 0;
    public static int frameLimit = 40;
    public int scrollOffset = 0;
    public static boolean introShown = false;
    public static int introStep = 0;
    public static int introTimer = 0;
    public static int introFrame = 0;
    public static boolean introDone = false;
    public static int lastKeyCode = -99;
    public static int keyRepeat = 0;
    public static int pendingKey = -1;
    public static int keyDelay = 0;
    public static int keyDelayLimit = 2;
    public static boolean keyHeld = false;
    public boolean fadeIn = false;
    public boolean fadeOut = false;
    public int timeLeft;
    public int bonusCount = 0;
    public int[] resultMarks = {21, 21, 21};
    public int resultIndex = 0;
    public int targetScore;
    public byte leftHitState = 0;
    public byte rightHitState = 0;
    public int power = 15;
    public int score = 0;
    public int streak = 0;
    public int missStreak = 0;
    public int passedCount = 0;
    public int bannerY = -20;
    public boolean bannerShown;
    public boolean bonusActive;
    public boolean holdActive;
    public int holdTimer = 20;
    public int holdCount = 0;
    public static int targetX = 64;
    public static int targetY = 128;
    public int trackedActor = 0;
    public static int markerX = 93;
    public static int markerY = 114;
    public int balance = 0;
    public int gameStarted;
    public int cameraOffset;
    public int cameraOriginY;
    public static int cameraBase = 0;
    public int bonusX;
    public int bonusY;
    public byte difficulty2;
    public boolean lockFlag;
    public int lockPosition;
    public int lockValue;
    public int[] freeSlots;
    public int[][] events;
    public int allocCount;
    public int releaseCount;
    public static int lastEffect = 0;

    private void paintPauseMenu(Graphics graphics) {
        fillBackground(graphics);
        drawBorder(graphics);
        drawCenteredText(graphics, this.getString(12), 64, 6, 17, 1, 0);
        drawText(graphics, this.getString(14), 123, height, 7 + difficulty3, 17, 0, 0);
        if (isCancelPressed()) {
            menuIndex = 0;
            screenState = 4;
            setCommand(1);
            repaintScreen();
            return;
        }
        if (isUpPressed()) {
            menuIndex--;
            return;
        }
        if (isDownPressed()) {
            menuIndex++;
        }
    }

    private void renderOptionsMenu(Graphics graphics) {
        fillBackground(graphics);
        drawBorder(graphics);
        drawCenteredText(graphics, this.getString(10), 64, 6, 17, 1, 0);
        drawMenu(graphics, 31, 32, 17, menuIndex);
        if (isUpPressed()) {
            menuIndex = previousItem(1);
            repaintScreen();
            return;
        }
        if (isDownPressed()) {
            menuIndex = nextItem(1);
            repaintScreen();
            return;
        }
        // Cancel is checked only when neither action nor confirm is pressed, so a confirm always
        // takes priority.
        if (!isActionPressed() && !isConfirmPressed()) {
            if (isCancelPressed()) {
                menuIndex = 0;
                screenState = 4;
                setCommand(1);
                repaintScreen();
            }
            return;
        }
        switch (menuIndex) {
            case 0:
                paused = !paused;
                break;

            case 1:
                screenState = 23;
                setCommand(3);
                break;
            default:
                break;
        }
        counter = 0;
        repaintScreen();
    }

    private void paintHowToPlay(Graphics graphics) {
        fillBackground(graphics);
        drawLogo(graphics);
        drawText(graphics, this.getString(85), 108, 3, 44, 17, 0, 0);
        if (isConfirmPressed()) {
            screenState = 32;
            resetLevelState2();
            loadHighScores((byte) 1);
            this.setCommand(6);
            repaintScreen();
            return;
        }
        if (isCancelPressed()) {
            screenState = 6;
            menuIndex = 0;
            this.setCommand(2);
            repaintScreen();
        }
    }

    private void drawLogo(Graphics graphics) {
        if (cursorImage == null) {
            cursorImage = this.loadImage(20481);
            // The splash delay is set only when the logo image is first loaded here.
            super.splashDelay = 100;
        }
        // Centres the image horizontally on the 128-pixel screen. Anchor 20 is TOP|LEFT.
        graphics.drawImage(cursorImage, 64 - (cursorImage.getWidth() >> 1), -10, 20);
    }

    private static void fillBackground(Graphics graphics) {
        graphics.setColor(4889796);
        // Leaves the top 16 pixels unpainted.
        graphics.fillRect(0, 16, 128, 112);
    }

    private void drawFrontLayer(Graphics graphics, int x, int y) {
        // Stages 0 and 1 never restart animation 997, so it stops after one run.
        if (!lockFlag && stageIndex != 1 && stageIndex != 0) {
            this.startAnimation(997, 6144, 1);
        }
        lockFlag = this.updateAnimation(997, animStep);
        this.drawAnimation(graphics, spriteGrid[0], 997, x, y, 0);
    }

    private void drawScrollingLayer(Graphics graphics, int x, int y) {
        // On stages 4, 5, 6 and 9, the layer follows the shared cameraBase.
        if (stageIndex == 4 || stageIndex == 5 || stageIndex == 6 || stageIndex == 9) {
            cameraOffset = cameraBase;
        }
        // The animation is restarted only after updateAnimation last returned false.
        if (!lockFlag) {
            this.startAnimation(998, 6144, 0);
        }
        lockFlag = this.updateAnimation(998, animStep);
        // Two copies of the layer are drawn at x and lockPosition. When either falls more than 256
        // pixels left of the camera, it is moved to the other copy's position plus 128.
        if (x - cameraOffset + 256 < 0) {
            x = lockPosition + 256 - 128;
        }
        if (lockPosition - cameraOffset + 256 < 0) {
            lockPosition = x + 256 - 128;
        }
        this.drawAnimation(graphics, spriteGrid[0], 998, x - cameraOffset, y - cameraOriginY, 0);
        this.drawAnimation(graphics, spriteGrid[0], 998, lockPosition - cameraOffset, y - cameraOriginY, 0);
    }

    private void paintLevelSelector(Graphics g) {
        if (cursorImage == null) {
            // Loading here first means drawLogo sees the image already present, so the splash
            // delay is not set.
            cursorImage = this.loadImage(20481);
        }
        fillBackground(g);
        drawLogo(g);
        drawMenu(g, 6, 13, 17, menuIndex);
        if (isUpPressed()) {
            menuIndex = previousItem(7);
            repaintScreen();
            return;
        }
        if (isDownPressed()) {
            menuIndex = nextItem(7);
            repaintScreen();
            return;
        }
        if (!isActionPressed() && !isConfirmPressed()) {
            return;
        }
        switch (menuIndex) {
            case 0:
                // The first item starts a new game only while gameStarted is 0. Either way,
                // gameType becomes 1.
                if (gameStarted == 0) {
                    screenState = 15;
                    bonusX = 0;
                    bonusY = 0;
                    resetLevelState2();
                    this.setCommand(9);
                } else {
                    screenState = 22;
                    menuIndex = 0;
                    this.setCommand(2);
                }
                gameType = 1;
                break;

            case 1:
                screenState = 14;
                gameType = 0;
                difficulty2 = 0;
                menuIndex = 0;
                this.setCommand(2);
                break;

            case 2:
                loadHighScores((byte) 0);
                screenState = 32;
                this.setCommand(6);
                break;

            case 3:
                menuIndex = 0;
                screenState = 5;
                this.setCommand(6);
                break;

            case 4:
                menuIndex = 0;
                screenState = 6;
                this.setCommand(2);
                break;

            case 5:
                menuIndex = 0;
                screenState = 8;
                this.setCommand(6);
                break;

            case 6:
                menuIndex = 0;
                screenState = 7;
                this.setCommand(6);
                break;

            case 7:
                screenState = 9;
                this.setCommand(3);
                break;
            default:
                break;
        }
        counter = 0;
        repaintScreen();
    }

    private void paintLevelLoader(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        drawMenu(graphics, 37, 42, 17, menuIndex);

        if (isUpPressed()) {
            menuIndex = previousItem(5);
            repaintScreen();
        } else if (isDownPressed()) {
            menuIndex = nextItem(5);
            repaintScreen();
        } else if (isConfirmPressed() || isActionPressed()) {
            switch (menuIndex) {
                case 0:
                    this.loadLanguage(21504);
                    break;

                case 1:
                    this.loadLanguage(21506);
                    break;

                case 2:
                    this.loadLanguage(21509);
                    break;

                case 3:
                    this.loadLanguage(21507);
                    break;

                case 4:
                    this.loadLanguage(21505);
                    break;

                case 5:
                    this.loadLanguage(21508);
                    break;
                default:
                    break;
            }
            screenState = 1;
            // The chosen index is saved before menuIndex is reset for the next screen.
            lockValue = menuIndex;
            menuIndex = 0;
            setCommand(3);
            repaintScreen();
        }
    }

    // Event slots are handed out from a ring of free indices.
    private void initEventQueue() {
        // Each event holds type, key mask, x, y, handled flag, in-zone flag, frame and one spare
        // field, in that order.
        events = new int[512][8];
        freeSlots = new int[512];
        allocCount = 0;
        releaseCount = 0;
        for (int slot = 0; slot < 512; slot++) {
            freeSlots[slot] = slot;
        }
    }

    /**
     * Stores an event in the next free slot. When 512 events are already outstanding (allocations
     * minus releases), the call does nothing, so the event is lost with no error. Field 7 is
     * always cleared here.
     */
    private void queueEvent(int type, int keyMask, int x, int y, int handled, int inZone, int frame) {
        if (allocCount < releaseCount + 512) {
            // Slots come out of freeSlots in the same order releaseEvent puts them back, so a
            // freed slot is reused only after the ones freed before it.
            int slot = freeSlots[allocCount++ % 511];
            int[] event = events[slot];
            event[0] = type;
            event[1] = keyMask;
            event[2] = x;
            event[3] = y;
            event[4] = handled;
            event[5] = inZone;
            event[6] = frame;
            event[7] = 0;
        }
    }

    /**
     * A type of 0 marks the slot as empty for updateEvent, which has no case for 0. The index is
     * then put back in the ring for reuse.
     */
    private void releaseEvent(int slot) {
        events[slot][0] = 0;
        freeSlots[releaseCount++ % 511] = slot;
    }

    /**
     * Empties the queue without allocating. Every type is zeroed and the ring goes back to 0..511,
     * so events still held by callers stop being processed.
     */
    private void clearEvents() {
        allocCount = 0;
        releaseCount = 0;
        for (int slot = 0; slot < 512; slot++) {
            freeSlots[slot] = slot;
            events[slot][0] = 0;
        }
    }

    // Picks one of two random effects, depending on whether it follows a hit or a miss.
    private int pickEffect(int min, int max, int hit, int miss) {
        int spare = 0;
        // For values other than 1 and 2, or when neither hit nor miss is 1, the raw random value
        // is returned unchanged.
        short effect = randomRange(min, max);
        if (hit == 1) {
            if (effect == 1) {
                effect = 147;
            } else if (effect == 2) {
                effect = 80;
            }
        } else if (miss == 1) {
            if (effect == 1) {
                effect = 148;
            } else if (effect == 2) {
                effect = 77;
            }
        }
        return effect;
    }

    private void resetRound() {
        // Advances the round number, then restores the same starting values the fields are
        // declared with.
        actors[0][8]++;
        markerX = 93;
        markerY = 114;
        bonusActive = false;
        targetX = 64;
        targetY = 128;
        actors[0][4] = -1;
        actors[0][3] = frameFor(0);
        this.startAnimation(0, 22528, frameFor(0));
        this.startAnimation(990, 22528, 8);
        actors[0][5] = 0;
        balance = 0;
        actors[0][9] = 0;
        bannerShown = false;
        bannerY = -20;
        holdActive = false;
        if (stageIndex == 7) {
            // Stages 7 and 8 restart the animations that event type 17 waits on.
            this.startAnimation(988, 22528, 7);
        } else if (stageIndex == 8) {
            this.startAnimation(986, 22528, 23);
        }
        holdTimer = 20;
        holdCount = 0;
    }

    /**
     * Scores how far actor 4's x, shifted left by 63, sits from the tracked actor's x. With rel =
     * (actors[4][2] - 63) - actors[trackedActor][2], the bands are checked in order and the first
     * match wins, so their edges overlap on purpose: 2 for (-21,-19] or [-55,-53), 4 for (-25,-21]
     * or [-53,-49), 6 for (-29,-25] or [-49,-45), 8 for (-33,-29] or [-45,-42), and 10 for
     * [-42,-32]. Because the 8 band is tested first, rel -32 gives 8, so 10 is really earned only
     * on [-42,-33]. Anything else scores 0. For example, actors[4][2] = 100 and a tracked x of 80
     * give rel -43, which scores 8.
     */
    private int alignmentScore() {
        int points = 0;
        if (actors[4][2] - 63 > actors[trackedActor][2] - 21 && actors[4][2] - 63 <= actors[trackedActor][2] - 19
                || actors[4][2] - 63 >= actors[trackedActor][2] - 55 && actors[4][2] - 63 < actors[trackedActor][2] - 53) {
            points = 2;
        } else if (actors[4][2] - 63 > actors[trackedActor][2] - 25 && actors[4][2] - 63 <= actors[trackedActor][2] - 21
                || actors[4][2] - 63 >= actors[trackedActor][2] - 53 && actors[4][2] - 63 < actors[trackedActor][2] - 49) {
            points = 4;
        } else if (actors[4][2] - 63 > actors[trackedActor][2] - 29 && actors[4][2] - 63 <= actors[trackedActor][2] - 25
                || actors[4][2] - 63 >= actors[trackedActor][2] - 49 && actors[4][2] - 63 < actors[trackedActor][2] - 45) {
            points = 6;
        } else if (actors[4][2] - 63 > actors[trackedActor][2] - 33 && actors[4][2] - 63 <= actors[trackedActor][2] - 29
                || actors[4][2] - 63 >= actors[trackedActor][2] - 45 && actors[4][2] - 63 < actors[trackedActor][2] - 42) {
            points = 8;
        } else if (actors[4][2] - 63 >= actors[trackedActor][2] - 42 && actors[4][2] - 63 <= actors[trackedActor][2] - 32) {
            points = 10;
        }
        return points;
    }

    /**
     * Runs one frame of a queued event. Falling notes (4, 5, 7, 8) move down 3 pixels per call.
     * They are drawn only while y <= 103 and released once y passes 128.
     */
    private void updateEvent(Graphics graphics, int slot, int[] event) {
        switch (event[0]) {
            case 4:
                // Once y is past 128 the note is released and actors[0][4] is cleared.
                if (event[3] <= 128) {
                    if (event[3] <= 103) {
                        this.drawFrame(graphics, sprites, 26624, event[6], event[2], event[3], 0);
                    }
                    event[3] += 3;
                    // A note becomes hittable only when it overlaps the 13x13 target box and its
                    // bottom edge reaches y 115. The flag is set once and never cleared.
                    if (SpriteCanvas.intersects(3, 102, 13, 13, event[2], event[3], 13, 13) && event[5] != 1 && event[3] + 13 >= 115) {
                        event[5] = 1;
                    }
                    // A press while the note still overlaps the higher box at y 89 is ignored.
                    // Returning here means an early press is neither a hit nor a miss.
                    if ((this.getKeyState() & event[1]) != 0 && SpriteCanvas.intersects(3, 89, 13, 13, event[2], event[3], 13, 13)) {
                        repaintScreen();
                        return;
                    }
                    // Counts as a hit only while time remains. Every 8th consecutive hit queues a
                    // type-12 event below the screen (y 222) and restarts the streak.
                    if ((this.getKeyState() & event[1]) != 0 && event[5] == 1 && event[4] == 0 && timeLeft > 0) {
                        event[4] = 1;
                        streak++;
                        if (streak == 8) {
                            queueEvent(12, 0, 59, 222, 0, 0, 0);
                            streak = 0;
                            lastEffect = pickEffect(1, 2, 1, 0);
                        }
                        missStreak = 0;
                        leftHitState = 1;
                        power += 2;
                        score += 3;
                        // Power grows by 2 per hit and is capped at 63.
                        if (power >= 63) {
                            power = 63;
                        }
                        repaintScreen();
                        return;
                    }
                    // Any other key held while the note is in the zone counts as a miss. Three
                    // misses in a row queue a type-13 event.
                    if (this.getKeyState() != 0 && (this.getKeyState() & event[1]) == 0 && event[5] == 1 && event[4] == 0 && timeLeft > 0) {
                        leftHitState = 2;
                        event[4] = 1;
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            lastEffect = pickEffect(1, 2, 0, 1);
                        }
                        streak = 0;
                        repaintScreen();
                        return;
                    }
                    // With no key held, the note is a miss once it has fallen past y 115 inside
                    // the zone.
                    if (this.getKeyState() == 0 && event[5] == 1 && event[3] > 115 && event[4] == 0) {
                        event[4] = 1;
                        leftHitState = 2;
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            lastEffect = pickEffect(1, 2, 0, 1);
                        }
                        streak = 0;
                        repaintScreen();
                        return;
                    }
                    break;
                }
                releaseEvent(slot);
                actors[0][4] = 0;
                return;
            case 5:
                if (event[3] <= 128) {
                    if (event[3] <= 103) {
                        this.drawFrame(graphics, sprites, 26624, event[6], event[2], event[3], 0);
                    }
                    event[3] += 3;
                    if (SpriteCanvas.intersects(113, 102, 13, 13, event[2], event[3], 13, 13) && event[5] != 1 && event[3] + 13 >= 115) {
                        event[5] = 1;
                    }
                    if ((this.getKeyState() & event[1]) != 0 && SpriteCanvas.intersects(113, 89, 13, 13, event[2], event[3], 13, 13)) {
                        repaintScreen();
                        return;
                    }
                    if ((this.getKeyState() & event[1]) != 0 && event[5] == 1 && event[4] == 0 && timeLeft > 0) {
                        event[4] = 1;
                        streak++;
                        if (streak == 8) {
                            queueEvent(12, 0, 59, 222, 0, 0, 0);
                            streak = 0;
                            lastEffect = pickEffect(1, 2, 1, 0);
                        }
                        missStreak = 0;
                        rightHitState = 1;
                        power += 2;
                        score += 3;
                        if (power >= 63) {
                            power = 63;
                        }
                        repaintScreen();
                        return;
                    }
                    if (this.getKeyState() != 0 && (this.getKeyState() & event[1]) == 0 && event[5] == 1 && event[4] == 0 && timeLeft > 0) {
                        rightHitState = 2;
                        event[4] = 1;
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            lastEffect = pickEffect(1, 2, 0, 1);
                        }
                        streak = 0;
                        repaintScreen();
                        return;
                    }
                    if (this.getKeyState() == 0 && event[5] == 1 && event[4] == 0 && event[3] > 115) {
                        event[4] = 1;
                        rightHitState = 2;
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            lastEffect = pickEffect(1, 2, 0, 1);
                        }
                        streak = 0;
                        repaintScreen();
                        return;
                    }
                    break;
                }
                releaseEvent(slot);
                actors[0][4] = 0;
                return;
            case 7:
                if (event[3] <= 128) {
                    if (event[3] <= 103) {
                        this.drawFrame(graphics, sprites, 26624, event[6], event[2], event[3] - 5, 0);
                    }
                    event[3] += 3;
                    if (SpriteCanvas.intersects(3, 102, 13, 13, event[2], event[3], 13, 13) && event[5] != 1 && event[3] + 13 >= 115) {
                        event[5] = 1;
                        // actors[0][9] counts notes currently in the zone. A hit takes one back
                        // off.
                        actors[0][9]++;
                    }
                    if ((this.getKeyState() & event[1]) != 0 && SpriteCanvas.intersects(3, 89, 13, 13, event[2], event[3], 13, 13)) {
                        repaintScreen();
                        return;
                    }
                    // Unlike lanes 4 and 5, this lane is judged even when time has run out, and
                    // the streak threshold is 3.
                    if ((this.getKeyState() & event[1]) != 0 && event[5] == 1 && event[4] == 0) {
                        actors[0][9]--;
                        event[4] = 1;
                        hitCount++;
                        streak++;
                        missStreak = 0;
                        if (streak == 3) {
                            queueEvent(12, 0, 59, 222, 0, 0, 0);
                            streak = 0;
                            lastEffect = pickEffect(1, 2, 1, 0);
                        }
                        leftHitState = 1;
                        // resultMarks holds three entries: 11 for a hit, 12 for a note that passed
                        // unplayed.
                        resultMarks[resultIndex] = 11;
                        resultIndex++;
                        repaintScreen();
                        return;
                    }
                    if (this.getKeyState() != 0 && (this.getKeyState() & event[1]) == 0 && event[5] == 1 && event[4] == 0) {
                        leftHitState = 2;
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            lastEffect = pickEffect(1, 2, 0, 1);
                        }
                        streak = 0;
                        repaintScreen();
                        return;
                    }
                    if (this.getKeyState() == 0 && event[5] == 1 && event[4] == 0 && event[3] > 115) {
                        event[4] = 1;
                        resultMarks[resultIndex] = 12;
                        resultIndex++;
                        leftHitState = 2;
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            lastEffect = pickEffect(1, 2, 0, 1);
                        }
                        streak = 0;
                        repaintScreen();
                        return;
                    }
                    break;
                }
                releaseEvent(slot);
                passedCount++;
                // The third released note ends the round. Setting the count to 4 keeps finishRound
                // from running again for later notes.
                if (passedCount == 3) {
                    passedCount = 4;
                    finishRound();
                }
                actors[0][4] = 0;
                return;
            case 8:
                if (event[3] <= 128) {
                    if (event[3] <= 103) {
                        this.drawFrame(graphics, sprites, 26624, event[6], event[2], event[3] - 5, 0);
                    }
                    event[3] += 3;
                    if (SpriteCanvas.intersects(113, 102, 13, 13, event[2], event[3], 13, 13) && event[5] != 1 && event[3] + 13 >= 115) {
                        event[5] = 1;
                        actors[0][9]++;
                    }
                    if ((this.getKeyState() & event[1]) != 0 && SpriteCanvas.intersects(113, 89, 13, 13, event[2], event[3], 13, 13)) {
                        repaintScreen();
                        return;
                    }
                    if ((this.getKeyState() & event[1]) != 0 && event[5] == 1 && event[4] == 0) {
                        repaintScreen();
                        actors[0][9]--;
                        event[4] = 1;
                        hitCount++;
                        streak++;
                        missStreak = 0;
                        if (streak == 3) {
                            queueEvent(12, 0, 59, 222, 0, 0, 0);
                            streak = 0;
                            lastEffect = pickEffect(1, 2, 1, 0);
                        }
                        rightHitState = 1;
                        resultMarks[resultIndex] = 11;
                        resultIndex++;
                        return;
                    }
                    if (this.getKeyState() != 0 && (this.getKeyState() & event[1]) == 0 && event[5] == 1 && event[4] == 0) {
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            lastEffect = pickEffect(1, 2, 0, 1);
                        }
                        streak = 0;
                        rightHitState = 2;
                        repaintScreen();
                        return;
                    }
                    if (this.getKeyState() == 0 && event[5] == 1 && event[4] == 0 && event[3] > 115) {
                        event[4] = 1;
                        resultMarks[resultIndex] = 12;
                        resultIndex++;
                        rightHitState = 2;
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            lastEffect = pickEffect(1, 2, 0, 1);
                        }
                        streak = 0;
                        repaintScreen();
                        return;
                    }
                    break;
                }
                releaseEvent(slot);
                passedCount++;
                if (passedCount == 3) {
                    passedCount = 4;
                    finishRound();
                }
                actors[0][4] = 0;
                return;
            // Adjusts balance in the range 0..50. On stages 2 and 3, balance changes only while
            // actors[3][10] is not 1. Stages 7 and 8 keep their idle counter in actors[0][6];
            // other stages use actors[3][11].
            case 15:
                if ((this.getKeyState() & event[1]) != 0 && event[4] == 0) {
                    if (stageIndex != 3 && stageIndex != 2) {
                        balance++;
                        if (balance >= 50) {
                            balance = 50;
                        }
                    } else if (actors[3][10] != 1) {
                        balance++;
                        if (balance >= 50) {
                            balance = 50;
                        }
                    }
                    if (stageIndex != 7 && stageIndex != 8) {
                        actors[3][5] = 0;
                    } else {
                        actors[0][5] = 0;
                    }
                    event[4] = 1;
                    releaseEvent(slot);
                    if (stageIndex != 7 && stageIndex != 8) {
                        actors[3][11] = 0;
                    } else {
                        actors[0][6] = 0;
                    }
                    repaintScreen();
                } else if ((this.getKeyState() & event[1]) == 0 && this.getKeyState() != 0 && event[4] != 1 && event[5] == 0) {
                    if (stageIndex != 3 && stageIndex != 2) {
                        balance--;
                        if (balance <= 0) {
                            balance = 0;
                        }
                    } else if (actors[3][10] != 1) {
                        balance--;
                        if (balance <= 0) {
                            balance = 0;
                        }
                    }
                    if (stageIndex != 7 && stageIndex != 8) {
                        actors[3][11] = 0;
                    } else {
                        actors[0][6] = 0;
                    }
                    repaintScreen();
                } else if (this.getKeyState() == 0 && event[4] != 1 && event[5] == 0
                        && ((stageIndex == 2 || stageIndex == 3) && actors[3][11] > 2 || (stageIndex == 7 || stageIndex == 8) && actors[0][6] > 2)) {
                    if (stageIndex != 7 && stageIndex != 8 || (stageIndex == 7 || stageIndex == 8) && !holdActive) {
                        if (stageIndex != 3 && stageIndex != 2) {
                            balance--;
                            if (balance <= 0) {
                                balance = 0;
                            }
                        } else if (actors[3][10] != 1) {
                            balance--;
                            if (balance <= 0) {
                                balance = 0;
                            }
                        }
                    }
                    if (stageIndex != 7 && stageIndex != 8) {
                        actors[3][11] = 0;
                    } else {
                        actors[0][6] = 0;
                    }
                    repaintScreen();
                }
                // The idle counter rises on every call. After a correct press it goes from 0 to 1
                // here, even though the slot was just released.
                if (stageIndex != 7 && stageIndex != 8) {
                    actors[3][11]++;
                    break;
                }
                actors[0][6]++;
                return;
            case 17:
                {
                    int animationId = 0;
                    if (stageIndex == 7) {
                        animationId = 988;
                    } else if (stageIndex == 8) {
                        animationId = 986;
                    }
                    this.updateAnimation(animationId, animStep);
                    this.drawAnimation(graphics, spriteGrid[1], animationId, event[2], event[3], 0);
                    // The effect starts drifting in direction actors[0][12] at speed 3 once it is
                    // low enough. The threshold rises as actors[0][11] grows.
                    if (event[3] >= 128 - actors[0][11] + 20) {
                        event[2] += deltaX(3, actors[0][12]);
                        event[3] += deltaY(3, actors[0][12]);
                    }
                    // After the animation reaches 1000, 25 more calls pass before the round ends.
                    if (stageIndex == 7 && this.getAnimationProgress(988) >= 1000 || stageIndex == 8 && this.getAnimationProgress(986) >= 1000) {
                        actors[0][5]++;
                        if (actors[0][5] >= 25) {
                            // actors[0][8] is the round number, incremented by resetRound. Rounds
                            // below 3 restart with an emptied queue.
                            if (actors[0][8] < 3) {
                                releaseEvent(slot);
                                clearEvents();
                                resetRound();
                                return;
                            }
                            levelFinished = true;
                            // Final score is actors[0][13] times 20. For example, 7 gives 140.
                            score = actors[0][13] * 10 * 2;
                            new StringBuffer("RINGS_SCORE\tafter finishing effect\t").append(score).toString();
                            return;
                        }
                    }
                    break;
                }
            case 19:
                {
                    // This event is never released here and is redrawn every call.
                    this.updateAnimation(984, animStep);
                    this.drawAnimation(graphics, spriteGrid[1], 984, event[2], event[3], 0);
                    return;
                }
            case 24:
                // The particle is released only when both x and y are at least 138, past the
                // 128-pixel screen.
                if (event[3] >= 138 && event[2] >= 138) {
                    releaseEvent(slot);
                    return;
                }
                // When the particle sits in slot 510, the whole queue is reallocated, dropping
                // every pending event including this one.
                if (slot == 510) {
                    initEventQueue();
                }
                // Each call picks a new random colour; the components are stored in fields 4 to 6.
                event[4] = randomRange(0, 255);
                event[5] = randomRange(0, 255);
                event[6] = randomRange(0, 255);
                graphics.setColor(event[4], event[5], event[6]);
                event[3] += 3;
                event[2] += randomRange(-2, 2);
                return;
            default:
                break;
        }
    }
}
