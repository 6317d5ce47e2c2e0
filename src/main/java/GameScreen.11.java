import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SpriteCanvas implements GameData {
    public int screenState = 0;
    public static Image backgroundImage;
    public static Image titleImage;
    public static Image dialogImage;
    public static Image arrowImage;
    public static Image iconImage;
    public static Image frameImage;
    public static int textBaseline;
    public static int difficulty3;
    public int menuIndex2 = 0;
    public int[][] racers;
    public int entityCount;
    private SpriteSheet[] spritesA;
    private SpriteSheet[] capsFont;
    private SpriteSheet[] sprites;
    private SpriteSheet[] cutsceneSprites;
    public int roundIndex = 0;
    public short[][][] trackData;
    public int elapsedTicks2 = 0;
    public int stageIndex = 0;
    private int animStep = 0;
    public int[] playerData;
    public int playerCount;
    public int attemptCount = 3;
    public int attemptIndex = 0;
    /**
     * The array size is fixed at construction. attemptCount is declared first, so its initial 3 is
     * used, and later changes to attemptCount do not resize this array.
     */
    public int[] attemptResults = new int[attemptCount];
    public int maxPower = 20;
    public int powerStep = 10;
    public int angleStep = 10;
    public SpriteSheet[][] spriteGrid;
    public boolean finished;
    public boolean flagOver;
    public boolean finished2;
    public boolean gameOver;
    public TileMap level;
    public TileMap camera;
    public TileMap backdrop;
    public static int hiddenCount = ((GameScreen) null).hiddenStart;
    public static int lastTick = 0;
    public static int finishLine = 0;
    public static int divider = 40;
    public static int halfWidth = 64;
    public int stepCounter = 0;
    public static int timerTicks = 0;
    public static boolean paused = false;
    public static boolean soundOn = true;
    public static int selectedRecord = -1;
    /**
     * Indexed as focusIndex + 1, so focusIndex -1 selects the first slot.
     */
    public static int[] lockCodes = {-1, -1, -1, -1, -1, -1, -1, -1};
    public static int languageIndex = 0;
    public static int volumeLevel = 2;
    public static boolean demoMode = false;
    public boolean keyLocked = false;
    public boolean keyHeld = false;
    public boolean keyReleased = false;
    public int keyCode = 0;
    public int keyRepeat = 1;
    public int frameDelay = 15;
    public int[] bestTimes = {21, 21, 21};
    public int score = 0;
    public int animFrame;
    public boolean crashed;
    public String[] maleNames = {"bobo", "mike", "chen", "xiao", "eric", "jory", "elmo", "kade", "axel", "luke", "aldo",
            "ajax", "akio", "cian", "taji", "miki", "jing"};
    public String[] femaleNames = {"adah", "lulu", "yera", "lian", "zhin", "anja", "mina", "kyla", "ella", "alia", "kara",
            "xena", "leah", "lara", "kaya", "hana", "miya"};
    public int[] columnCounts = new int[16];
    public int[] nameIndices;
    public int[] animX = new int[20];
    public int[] animY = new int[20];
    public String[] labels = new String[20];
    public static int[] highScores = new int[10];
    public static int bonus2 = 0;
    public static int focusIndex = -1;
    public static int bufferEnd = 0;
    public String playerName;
    public int col;
    public int flagColumn;
    public int cameraOffset;
    public int cameraOriginY;
    public static int cameraBase = 0;
    public static int scrollBaseY = 0;
    public int cameraX;
    public byte cameraDir;
    public int goldCount;
    public int silverCount;
    public int bronzeCount;
    public boolean pieceFlag;
    public byte pieceType;
    public int dotPhase;
    public static int[][] scrollBounds;
    public static int scrollSlack = 44;
    public static boolean scrollEnd = false;
    public static int extraOffset = 0;
    public int choice;
    public byte difficulty2;
 
    private void drawIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 35);
        g.fillRect(0, 84, 128, 128);
        g.setColor(9225777);
        g.fillRect(0, 25, 128, 65);
        if (this.cameraX % 15 == 0) {
            randomRange(2, 10);
            randomRange(4, 8);
        }
        // cameraX cycles through 1..60. Its multiples of 3 and 15 pace the particle events and the
        // randomRange calls.
        this.cameraX++;
        if (this.cameraX >= 61) {
            this.cameraX = 1;
        }
        drawSpriteFrame(g, this.cutsceneSprites, 10240, 15, 0, -10, 0);
        advanceAnimation(982, this.animStep);
        advanceAnimation(998, this.animStep);
        advanceAnimation(979, this.animStep);
        drawAnimation(g, this.spriteGrid[0], 998, 0, 7, 0);
        // Text 145 is shown only when no medals have been won. Otherwise the medal sprite and text
        // 149 are shown.
        if (this.goldCount + this.silverCount + this.bronzeCount == 0) {
            if (this.cameraDir <= 75) {
                drawAnimation(g, this.cutsceneSprites, 979, 0, -10, 0);
            }
            selectFont(this.spritesA);
            drawTextBlock(g, getText(145), 128, 4, 80, 17, 0, 0);
        } else {
            drawAnimation(g, this.cutsceneSprites, 982, 0, -10, 0);
            selectFont(this.spritesA);
            drawTextBlock(g, getText(149), 64, 2, 87, 17, 0, 0);
        }
        // cameraDir is a byte. Capping it at 100 stops it from climbing past 127 and wrapping
        // negative, which would bring back the sprite gated by the <= 75 check.
        this.cameraDir = (byte) (this.cameraDir + 1);
        if (this.cameraDir >= 100) {
            this.cameraDir = (byte) 100;
        }
        if (this.cameraX % 3 == 0) {
            // A new event is queued every third frame at a random x across the screen, just above
            // the top.
            queueEvent(24, 3, randomRange(5, 128), -5, randomRange(0, 255), randomRange(0, 255), randomRange(0, 255));
        }
        if (isConfirmPressed() || isActionPressed()) {
            this.screenState = 4;
            stopSound();
            // References are dropped before System.gc() so the images can be collected before the
            // menu loads its own resources.
            if (dialogImage != null) dialogImage = null;
            if (this.cutsceneSprites != null) this.cutsceneSprites = null;
            loadOrSaveRecords((byte) 1);
            releaseResources();
            System.gc();
            resetEventQueue();
            setCommand(1);
            repaintScreen();
        }
    }
 
    private void drawOptions(Graphics g) {
        clearScreen(g);
        clearHeader(g);
        drawString(g, getText(100), 64, 6, 17, 1, 0);
        if (this.cutsceneSprites == null) this.cutsceneSprites = loadSprites(10241);
        if (dialogImage == null) dialogImage = loadImage(3072);
        drawSpriteFrame(g, this.cutsceneSprites, 10240, 12, 30, 81, 0);
        drawSpriteFrame(g, this.cutsceneSprites, 10240, 13, 57, 81, 0);
        drawSpriteFrame(g, this.cutsceneSprites, 10240, 14, 84, 81, 0);
        if (this.pieceFlag) {
            drawString(g, new StringBuffer().append(this.playerName).toString(), 14, 49, 20, 0, 0);
            g.setClip(77, 51, 13, 8);
            // dialogImage is a grid of 13x8 flags with an 18-pixel column pitch (5 + 13) and a
            // 14-pixel row pitch (6 + 8). Shifting the image under a 13x8 clip shows a single
            // flag. For example, col 2 gives x = 77 - 36 = 41.
            int i2 = 77 - ((this.col * 5) + (13 * this.col));
            int i3 = 61 - ((this.flagColumn * 6) + (8 * this.flagColumn));
            // The extra -10 puts row 0 at y 51, the clip top, since 61 - 10 = 51.
            g.drawImage(dialogImage, i2, i3 - 10, 20);
            // Restore the full 128x128 clip, or every later draw would be confined to the flag
            // cell.
            g.setClip(0, 0, 128, 128);
            drawString(g, GameData.countryNames[this.flagColumn][this.col], 95, 49, 20, 0, 0);
            drawString(g, new StringBuffer().append(this.goldCount).toString(), 33, 98, 20, 0, 0);
            drawString(g, new StringBuffer().append(this.silverCount).toString(), 60, 98, 20, 0, 0);
            drawString(g, new StringBuffer().append(this.bronzeCount).toString(), 87, 98, 20, 0, 0);
        }
        drawString(g, getText(126), 12, 37, 20, 1, 0);
        drawString(g, getText(122), 67, 37, 20, 1, 0);
        if ((isConfirmPressed() || isActionPressed()) && this.pieceType == 1) {
            initGameScene();
            repaintScreen();
        }
        if (isCancelPressed() && this.pieceType == 0) {
            this.screenState = 4;
            setCommand(1);
            if (dialogImage != null) dialogImage = null;
            System.gc();
            this.menuIndex2 = 0;
            repaintScreen();
        }
    }
 
    private void drawMode(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawMenu(g, 57, 60, 17, this.menuIndex2);
        if (isConfirmPressed() || isActionPressed()) {
            // Item 3 leaves for state 27. Items 0-2 are used directly as the stage index.
            if (this.menuIndex2 == 3) {
                this.menuIndex2 = 0;
                this.screenState = 27;
                this.choice = 3;
                setCommand(9);
            } else {
                this.screenState = 11;
                this.stageIndex = this.menuIndex2;
                new StringBuffer("whichGame ").append(this.stageIndex).toString();
                clearIcons();
            }
            repaintScreen();
        } else if (isCancelPressed()) {
            this.screenState = 14;
            this.menuIndex2 = 0;
            setCommand(2);
            repaintScreen();
        } else if (isUpPressed()) {
            this.menuIndex2 = prevIndex(3);
            repaintScreen();
        } else if (isDownPressed()) {
            this.menuIndex2 = nextIndex(3);
            repaintScreen();
        }
    }
 
    private void drawLevelSelect(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawString(g, getText(47), 64, -38, 17, 1, 0);
        drawMenu(g, 66, 71, 17, this.menuIndex2);
        if (isUpPressed()) {
            this.menuIndex2 = prevIndex(5);
            repaintScreen();
        } else if (isDownPressed()) {
            this.menuIndex2 = nextIndex(5);
            repaintScreen();
        }
        if (isCancelPressed()) {
            this.screenState = 24;
            this.choice = 0;
            this.menuIndex2 = 3;
            setCommand(2);
            repaintScreen();
        } else if (isConfirmPressed() || isActionPressed()) {
            this.screenState = 11;
            clearIcons();
            // Menu entries map onto a stage range offset by gameCounts[0] - 1 + gameCounts[1]. For
            // example, with gameCounts[0]=2 and gameCounts[1]=3, item 0 maps to stage 4.
            this.stageIndex = (this.menuIndex2 + (GameData.gameCounts[0] - 1)) + GameData.gameCounts[1];
            repaintScreen();
        }
    }
 
    private void drawStageSelect(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawString(g, getText(48), 64, -38, 17, 1, 0);
        drawMenu(g, 63, 65, 17, this.menuIndex2);
        if (isUpPressed()) {
            this.menuIndex2 = prevIndex(2);
            repaintScreen();
        } else if (isDownPressed()) {
            this.menuIndex2 = nextIndex(2);
            repaintScreen();
        } else if (isCancelPressed()) {
            this.screenState = 26;
            this.choice = 2;
            this.menuIndex2 = 0;
            setCommand(2);
            repaintScreen();
        } else if (isConfirmPressed() || isActionPressed()) {
            this.screenState = 11;
            // Same as the level list, offset further by gameCounts[3].
            this.stageIndex = (this.menuIndex2 + (GameData.gameCounts[0] - 1)) + GameData.gameCounts[1] + GameData.gameCounts[3];
            new StringBuffer("whichGame ").append(this.stageIndex).toString();
            clearIcons();
            repaintScreen();
        }
    }
 
    private void drawSelectMenu(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawString(g, getText(45), 64, -38, 17, 1, 0);
        drawMenu(g, 61, 61, 17, this.menuIndex2);
        if (isConfirmPressed() || isActionPressed()) {
            this.screenState = 11;
            clearIcons();
            // Item n maps to stage gameCounts[0] - 1 + n.
            this.stageIndex = (this.menuIndex2 + GameData.gameCounts[0]) - 1;
            new StringBuffer("whichGame ").append(this.stageIndex).toString();
            repaintScreen();
        } else if (isCancelPressed()) {
            this.screenState = 14;
            this.menuIndex2 = 0;
            setCommand(2);
            repaintScreen();
        }
    }
 
    private void drawBonusMenu(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawString(g, getText(46), 64, -38, 17, 1, 0);
        drawMenu(g, 62, 62, 17, this.menuIndex2);
        if (isConfirmPressed() || isActionPressed()) {
            // Item 0 opens a separate screen (state 28, choice 4). The remaining items map onto
            // stages after gameCounts[0] + gameCounts[2] - 1.
            if (this.menuIndex2 == 0) {
                this.menuIndex2 = 0;
                this.screenState = 28;
                this.choice = 4;
                setCommand(9);
            } else {
                this.screenState = 11;
                clearIcons();
                this.stageIndex = ((this.menuIndex2 + GameData.gameCounts[0]) + GameData.gameCounts[2]) - 1;
                new StringBuffer("whichGame ").append(this.stageIndex).toString();
            }
            repaintScreen();
        } else if (isCancelPressed()) {
            this.screenState = 14;
            this.menuIndex2 = 0;
            setCommand(2);
            repaintScreen();
        }
    }
 
    private void drawTrainingMenu(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawMenu(g, 81, 82, 17, this.menuIndex2);
        if (isUpPressed()) {
            this.menuIndex2 = prevIndex(1);
            repaintScreen();
        } else if (isDownPressed()) {
            this.menuIndex2 = nextIndex(1);
            repaintScreen();
        }
        if (isConfirmPressed() || isActionPressed()) {
            switch (this.menuIndex2) {
                case 0:
                    // Records are loaded before entering the stage.
                    loadOrSaveRecords((byte) 0);
                    this.screenState = 11;
                    clearIcons();
                    break;
                case 1:
                    this.screenState = 31;
                    setCommand(3);
                    break;
            }
            repaintScreen();
        } else if (isCancelPressed()) {
            this.screenState = 4;
            this.menuIndex2 = 0;
            setCommand(1);
            repaintScreen();
        }
    }
 
    private void drawHelp(Graphics g) {
        g.setColor(4889796);
        g.fillRect(0, 20, 128, 112);
        // difficulty3 is a divisor here and must not be 0, or an ArithmeticException is thrown.
        drawTextBlock(g, getText(99), 108, 49 / difficulty3, 32 + difficulty3, 17, 0, 0);
        if (isConfirmPressed()) {
            this.screenState = 15;
            resetLevelState2();
            setCommand(9);
            loadOrSaveRecords((byte) 1);
            repaintScreen();
        }
        if (isCancelPressed()) {
            this.screenState = 22;
            setCommand(2);
            this.menuIndex2 = 0;
            repaintScreen();
        }
    }

    private boolean isTrackMode() {
        boolean z = false;
        if (this.stageIndex == 2 || this.stageIndex == 3 || this.stageIndex == 4 || this.stageIndex == 5) {
            z = true;
        }
        return z;
    }

    private boolean isFreeMode() {
        boolean z = false;
        if (this.stageIndex == 10 || this.stageIndex == 11 || this.stageIndex == 12) {
            z = true;
        }
        return z;
    }

    private void drawHud(Graphics g) {
        if (this.stageIndex == 11) {
            // The score is halved, then shown as units and tenths with a fixed trailing 0, capped
            // at "10.00". For example, a score of 47 becomes 23, shown as "2.30".
            int i = (this.score >> 1) / 10;
            int i2 = (this.score >> 1) % 10;
            if (i >= 10) {
                i = 10;
                i2 = 0;
            }
            selectFont(this.capsFont);
            drawMessage(g, textWidth("SCORE:0.00 ") + 20, 144, 255, 13);
            drawString(g, new StringBuffer().append(getText(144)).append(" : ").append(i).append(".").append(i2).append("0").toString(), 64, 147, 17, 1, 2);
        } else if (this.stageIndex == 1) {
            if (!this.crashed) {
                g.drawImage(iconImage, 71, 106, 20);
                g.drawImage(arrowImage, 75, 107, 20);
                drawString(g, new StringBuffer().append(this.racers[1][14]).append("/").append(6).toString(), 93, 106, 20, 1, 2);
            }
        } else if (this.stageIndex == 7 || this.stageIndex == 8) {
            drawString(g, new StringBuffer().append(getText(141)).append(":").append(this.racers[0][8]).append("/3").toString(), 3, 5, 20, 1, 2);
        } else if (this.stageIndex == 6 || this.stageIndex == 9) {
            // bufferEnd is zero-based, so 1 is added for display.
            drawString(g, new StringBuffer().append(getText(141)).append(" : ").append(bufferEnd + 1).append("/").append(3).toString(), 64, 5, 17, 1, 2);
        }
    }
 
    private void drawSummary(Graphics g) {
        clearScreen(g);
        selectFont(this.spritesA);
        if (this.cutsceneSprites == null) this.cutsceneSprites = loadSprites(10241);
        // The medal counts are zero-padded to two digits, so 7 shows as "07".
        if (this.entityCount != 0) {
            String str = new StringBuffer().append(this.goldCount).toString();
            if (this.goldCount < 10) {
                str = new StringBuffer().append("0").append(this.goldCount).toString();
            }
            String str2 = new StringBuffer().append(this.silverCount).toString();
            if (this.silverCount < 10) {
                str2 = new StringBuffer().append("0").append(this.silverCount).toString();
            }
            String str3 = new StringBuffer().append(this.bronzeCount).toString();
            if (this.bronzeCount < 10) {
                str3 = new StringBuffer().append("0").append(this.bronzeCount).toString();
            }
            drawSpriteFrame(g, this.cutsceneSprites, 10240, 12, 30, 60, 0);
            drawSpriteFrame(g, this.cutsceneSprites, 10240, 13, 57, 60, 0);
            drawSpriteFrame(g, this.cutsceneSprites, 10240, 14, 84, 60, 0);
            drawString(g, new StringBuffer().append(str).toString(), 28, 87, 20, 0, 0);
            drawString(g, new StringBuffer().append(str2).toString(), 55, 87, 20, 0, 0);
            drawString(g, new StringBuffer().append(str3).toString(), 82, 87, 20, 0, 0);
        }
        // cutsceneSprites is dropped after each draw, so the load at the top of this method runs
        // again on every call.
        if (this.cutsceneSprites != null) this.cutsceneSprites = null;
        if (this.capsFont != null) this.capsFont = null;
        clearTopBar(g);
        drawString(g, getText(56), 64, 104, 17, 0, 0);
        // dotPhase runs 0..3, the number of characters taken from the dot string.
        drawString(g, "  ...".substring(0, this.dotPhase), 92, 104, 20, 0, 0);
        if (this.dotPhase <= 2) {
            this.dotPhase++;
        } else {
            this.dotPhase = 0;
        }
    }

    private void updateScroll() {
        // Only stages 4, 5, 6 and 9 use the scrolling camera. drawStage uses the same set.
        if (this.stageIndex == 4 || this.stageIndex == 5 || this.stageIndex == 6 || this.stageIndex == 9) {
            cameraBase = clampScroll(cameraBase, 0);
        }
    }
 
    // Bounds are in 8-pixel tiles; past the loop point the offset wraps back while repeats remain.
    private int clampScroll(int offset, int i2) {
        int[] iArr = scrollBounds[i2];
        // Past the loop point (iArr[1] + iArr[2]) the offset jumps back to tile iArr[2], keeping
        // its overshoot. iArr[5] counts the wraps up to iArr[4], and it is stored in scrollBounds
        // itself, so the count persists between calls. For example, with iArr[1]=10 and iArr[2]=4
        // the loop point is 112 px, and an offset of 120 becomes 120 - 112 + 32 = 40.
        if (offset > ((iArr[2] + iArr[1]) << 3) && iArr[5] < iArr[4]) {
            offset = (offset - ((iArr[2] + iArr[1]) << 3)) + (iArr[2] << 3);
            iArr[5] = iArr[5] + 1;
            // Only row 0 moves the shared counters. Each wrap shifts extraOffset back one screen
            // width (128) and adds 128 to lastTick.
            if (i2 == 0) {
                extraOffset = -128;
                lastTick += 128;
            }
        } else if (offset > iArr[3] << 3) {
            offset = iArr[3] << 3;
            scrollEnd = true;
        }
        // This cap runs after the wrap and end checks, so it always applies. It keeps the
        // 128-pixel-wide view inside the map. For example, iArr[0]=50 tiles gives a maximum offset
        // of 400 - 128 = 272.
        if (offset > (iArr[0] << 3) - 128) {
            offset = (iArr[0] << 3) - 128;
        }
        // cameraOffset is set from every row, including row 1 when called from advanceScroll.
        this.cameraOffset = offset;
        return offset;
    }
 
    private void advanceScroll(int i) {
        // The camera moves only by the amount the target is more than scrollSlack pixels ahead.
        // For example, cameraBase 100 and i 160 gives an excess of 16, so cameraBase becomes 116.
        if (i - cameraBase > scrollSlack) {
            int i2 = (i - cameraBase) - scrollSlack;
            cameraBase += i2;
            // divider and finishLine shift by the same amount so they keep their place relative to
            // the scrolled view.
            divider -= i2;
            finishLine -= i2;
            if (!scrollEnd) {
                // hiddenCount advances 2 px per scroll step until clampScroll on row 1 reports the
                // end.
                hiddenCount += 2;
                hiddenCount = clampScroll(hiddenCount, 1);
            }
        }
    }
 
    private void drawStage(Graphics g) {
        if (this.stageIndex == 4 || this.stageIndex == 5 || this.stageIndex == 6 || this.stageIndex == 9) {
            this.camera.setViewport(cameraBase, scrollBaseY);
            this.camera.paint(g);
            return;
        }
        this.level.setViewport(this.cameraOffset, this.cameraOriginY);
        this.level.paint(g);
    }
 
    private void drawResults(Graphics g) {
        if (dialogImage == null) dialogImage = loadImage(3072);
        clearScreen(g);
        drawBackdrop(g);
        drawString(g, getText(104), 64, 6, 17, 1, 0);
        fontHeight();
        g.setClip(98, 18, 13, 8);
        // Same flag grid as the options screen, here with the clip cell at (98, 18).
        int i2_r = 98 - ((this.col * 5) + (13 * this.col));
        int i3 = 18 - ((this.flagColumn * 6) + (8 * this.flagColumn));
        g.drawImage(dialogImage, i2_r, i3, 20);
        g.setClip(0, 0, 128, 128);
        drawString(g, this.playerName, 22, 15, 20, 0, 0);
        drawString(g, GameData.countryNames[this.flagColumn][this.col], 57, 15, 20, 0, 0);
        int f2 = fontHeight() - 4;
        // Nine rows (0..8), so nameIndices, animX, animY, labels and columnCounts need at least
        // nine entries.
        for (int i4 = 0; i4 <= 8; i4++) {
            String name;
            if (this.difficulty2 == 0) {
                name = this.maleNames[this.nameIndices[i4]];
            } else {
                name = this.femaleNames[this.nameIndices[i4]];
            }
            String str = this.labels[i4];
            int i7 = 26 + ((i4 - 0) * (f2 + 2)) + 3;
            g.setClip(98, i7, 13, 8);
            g.drawImage(dialogImage, 98 - ((this.animX[i4] * 5) + (13 * this.animX[i4])), i7 - ((this.animY[i4] * 6) + (8 * this.animY[i4])), 20);
            g.setClip(0, 0, 128, 128);
            drawString(g, name, 22, 26 + ((i4 - 0) * (f2 + 2)), 20, 0, 0);
            drawString(g, str, 57, 26 + ((i4 - 0) * (f2 + 2)), 20, 0, 0);
            if (GameData.scoreFormats[this.stageIndex][0] == 1) {
                new StringBuffer().append(this.columnCounts[i4] / 10).toString();
                if (this.columnCounts[i4] / 10 < 10) {
                    new StringBuffer().append("0").append(this.columnCounts[i4] / 10).toString();
                }
                new StringBuffer().append(this.columnCounts[i4] % 10).toString();
                if (this.stageIndex != 7 && this.stageIndex != 8) {
                    if (this.columnCounts[i4] % 10 < 10) {
                        new StringBuffer().append("0").append(this.columnCounts[i4] % 10).toString();
                    }
                }
            } else if (GameData.scoreFormats[this.stageIndex][0] == 3) {
                // Format 3 reads the value as hundredths with two digits on each side. For
                // example, 1234 gives "12.34" and 305 gives "03.05".
                String str4 = new StringBuffer().append(this.columnCounts[i4] / 100).toString();
                if (this.columnCounts[i4] / 100 < 10) {
                    str4 = new StringBuffer().append("0").append(this.columnCounts[i4] / 100).toString();
                }
                String str5 = new StringBuffer().append(this.columnCounts[i4] % 100).toString();
                if (this.columnCounts[i4] % 100 < 10) {
                    str5 = new StringBuffer().append("0").append(this.columnCounts[i4] % 10).toString();
                }
                // Stages 0 and 1 show only the whole part, and stage 1 draws it further right.
                if (this.stageIndex != 1 && this.stageIndex != 0) {
                    drawString(g, new StringBuffer().append(str4).append(".").append(str5).toString(), 175, 26 + ((i4 - 0) * (f2 + 2)), 20, 0, 0);
                } else {
                    drawString(g, str4, this.stageIndex == 1 ? 180 : 175, 26 + ((i4 - 0) * (f2 + 2)), 20, 0, 0);
                }
            } else {
                drawString(g, formatScore(highScores[i4]), 150, 26 + ((i4 - 0) * (f2 + 2)), 20, 0, 0);
            }
        }
        if (isConfirmPressed() || isActionPressed()) {
            // The flag image is released before the stage starts. The stage music is chosen per
            // stageIndex.
            dialogImage = null;
            System.gc();
            this.screenState = 12;
            playSound(GameData.stageMusic[this.stageIndex]);
            this.soundVolume = 100;
            this.elapsedTicks2 = 0;
            setCommand(0);
            repaintScreen();
        }
    }
 
    private void drawScores(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawString(g, new StringBuffer().append(getText(119)).append(" : ").append(formatScore(bonus2)).toString(), 64, 64, 17, 0, 0);
        // The screen reacts only when entityCount is 0. The choice picks the menu to return to.
        if ((isConfirmPressed() || isActionPressed()) && this.entityCount == 0) {
            if (this.choice == 0 || this.choice == 1 || this.choice == 2) {
                this.screenState = 14;
                setCommand(2);
            } else if (this.choice == 3) {
                this.screenState = 27;
                setCommand(9);
            } else if (this.choice == 4) {
                this.screenState = 28;
                setCommand(9);
            }
            if (this.sprites != null) this.sprites = null;
            resetCounters();
            releaseResources();
            if (this.cutsceneSprites != null) this.cutsceneSprites = null;
            System.gc();
            repaintScreen();
        }
    }
 
    private void drawConfirm(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawString(g, new StringBuffer().append(getText(120)).toString(), 64, 64, 17, 0, 0);
        if (isConfirmPressed() || isActionPressed()) {
            stopSound();
            // With entities present, confirming starts name entry instead. Sound 3 plays if any
            // finish flag is set.
            if (this.entityCount == 0) {
                if (this.choice == 0 || this.choice == 1 || this.choice == 2) {
                    this.screenState = 14;
                    setCommand(2);
                } else if (this.choice == 3) {
                    this.screenState = 27;
                    setCommand(9);
                } else if (this.choice == 4) {
                    this.screenState = 28;
                    setCommand(9);
                }
                resetCounters();
                releaseResources();
                repaintScreen();
                return;
            }
            beginNameEntry();
            if (this.finished || this.flagOver || this.finished2) {
                playSound(3);
                this.soundVolume = 100;
            }
            resetCounters();
            releaseResources();
            repaintScreen();
        }
    }
 
    private void drawMenuList(Graphics g) {
        if (this.entityCount == 1 && dialogImage == null) {
            dialogImage = loadImage(3072);
        }
        clearScreen(g);
        clearTopBar(g);
        if (this.entityCount != 0) {
            // Ten rows (0..9), matching the ten entries of highScores.
            for (int i4 = 0; i4 <= 9; i4++) {
                String name;
                if (this.difficulty2 == 0) {
                    name = this.maleNames[this.nameIndices[i4]];
                } else {
                    name = this.femaleNames[this.nameIndices[i4]];
                }
                // Blink the highlighted row; with no focus the last row is highlighted.
                if (i4 == focusIndex || focusIndex == -1 && i4 == 9) {
                    g.setColor(255, 0, 0);
                    // The highlight bar toggles every 4 frames. animFrame wraps at 50 so the
                    // counter stays small.
                    if (((this.animFrame >> 2) % 2) == 0) {
                        g.fillRect(0, 30 + ((i4 - 0) * (difficulty3 + 4)) + 2 - 12, 128, 9);
                    }
                    this.animFrame++;
                    if (this.animFrame >= 50) {
                        this.animFrame = 0;
                    }
                }
                int f3 = 0;
                if (GameData.scoreFormats[this.stageIndex][0] == 4 || GameData.scoreFormats[this.stageIndex][0] == 2) {
                    f3 = 20;
                }
                int i5 = 32 + ((i4 - 0) * (difficulty3 + 4));
                g.setClip(56, i5 - 12, 13, 8);
                // Same flag grid, cell at x 56: the image x is 56 - 18*col and the image y is (i5
                // - 12) - 14*row.
                g.drawImage(dialogImage, (41 - ((this.animX[i4] * 5) + (13 * this.animX[i4]))) + 15, (i5 - ((this.animY[i4] * 6) + (8 * this.animY[i4]))) - 12, 20);
                g.setClip(0, 0, 128, 128);
                drawString(g, name, 21, (30 + ((i4 - 0) * (difficulty3 + 4))) - 12, 20, 0, 0);
                drawString(g, formatScore(highScores[i4]), (60 + f3) + 15, (30 + ((i4 - 0) * (difficulty3 + 4))) - 12, 20, 0, 0);
            }
            if (!isConfirmPressed() && !isActionPressed()) {
                return;
            }
            new StringBuffer("here for better screen :****").append(this.finished).append(this.flagOver).append(this.finished2).toString();
            releaseResources();
            beginNameEntry();
            if (this.finished || this.flagOver || this.finished2) {
                playSound(3);
                this.soundVolume = 100;
            }
        } else {
            // Choice 4 labels the value with text 119, every other choice with text 121.
            int i = this.choice == 4 ? 119 : 121;
            if (i == 121) {
                drawString(g, new StringBuffer().append(getText(121)).append(" : ").toString(), 64, 54, 17, 0, 0);
                // focusIndex -1 maps to lockCodes[0]. With eight entries, focusIndex must stay
                // within -1..6.
                drawString(g, new StringBuffer().append(formatScore(lockCodes[focusIndex + 1])).toString(), 64, 64, 17, 0, 0);
            } else {
                drawString(g, new StringBuffer().append(getText(119)).append(" : ").append(formatScore(lockCodes[focusIndex + 1])).toString(), 64, 64, 17, 0, 0);
            }
            if (!isConfirmPressed() && !isActionPressed()) {
                return;
            }
            // The choice picks the screen to return to: 0-2 go to state 14, 3 to state 27, 4 to
            // state 28.
            if (this.choice == 0 || this.choice == 1 || this.choice == 2) {
                this.screenState = 14;
                setCommand(2);
            } else if (this.choice == 3) {
                this.screenState = 27;
                this.choice = 3;
                setCommand(9);
            } else if (this.choice == 4) {
                this.screenState = 28;
                this.choice = 4;
                setCommand(9);
            } else if (this.choice == 1) {
                this.screenState = 25;
                this.choice = 1;
                setCommand(9);
            }
            releaseResources();
        }
        System.gc();
        repaintScreen();
    }
}
