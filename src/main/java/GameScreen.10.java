import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each render call dispatches on screenState. The handler for that state both draws the frame and
 * reads the keys that move to another state. The drawing assumes a 128 by 128 screen.
 */
public final class GameScreen extends BaseCanvas implements GameConstants {
    public int screenState = 0;
    public static Image spriteSheet;
    public static Image backgroundImage;
    public static Image cursorImage;
    public static Image dialogImage;
    public static Image arrowImage;
    public static Image iconImage;
    public static Image hudImage;
    public static int frameTick;
    public static int textHeight;
    public boolean soundOn;
    public int menuIndex = 0;
    public int[][] gridData;
    public int gameMode;
    public int gameSubMode;
    private Sprite[] normalFont;
    private Sprite[] highlightFont;
    private Sprite[] titleFont;
    private Sprite[] jumpSprites;
    private Sprite[] extraSprites;
    private Sprite[] softkeyIcons;
    public int loadCounter = 0;
    public short[][][] mapData;
    public int elapsedTicks = 0;
    public int whichGame = 0;
    public static boolean resumeFromPause = false;
    public boolean drawPending = false;
    public boolean keyHeld = false;
    public boolean eventOver = false;
    public int[] scoreTable;
    public int scoreCount;
    public int attemptLimit = 3;
    public int attemptIndex = 0;
    /**
     * The array is sized from attemptLimit when the object is built, so changing attemptLimit
     * later does not resize it.
     */
    public int[] attemptScores = new int[attemptLimit];
    public int gridSpacing = 20;
    public int cellWidth = 10;
    public int cellHeight = 10;
    public Sprite[][] playerSprites;
    public boolean running;
    public boolean paused;
    public boolean finished;
    public Athlete playerAthlete;
    public Athlete rivalAthlete;
    public Athlete secondRival;
    public Athlete thirdRival;
    public static int originX = 0;
    public static int originY = 0;
    /**
     * currentX starts at originX when the class loads, and later changes to originX do not follow.
     */
    public static int currentX = originX;
    public static int currentY = 0;
    public static int targetY = 0;
    public static int camAutoYPan = 40;
    public int scrollX = 0;
    public int scrollY = 0;
    public int scrollStep = 0;
    public static boolean recordBroken = false;
    public static boolean newBest = false;
    public static int bonusPoints = 0;
    public static int bonusTimer = 0;
    public static int bonusFrame = 0;
    public static boolean debugMode = false;
    public static int lastKey = -99;
    public static int hitCount = 0;
    public int[] lanes = new int[3];
    public static boolean musicOn = true;
    public static int selectedIndex = -1;
    public static int[] slotIndexes = {-1, -1, -1, -1, -1, -1, -1, -1};
    public static int opponentIndex = 0;
    public static int opponentFrame = 0;
    public static boolean opponentReady = false;
    public static int animFrame = 0;
    public static int animTimer = 0;
    public static int animDelay = 0;
    public static int animStep = 2;
    public static int countdownTimer = 0;
    public static int countdownValue = 0;
    public static boolean countdownActive = false;
    public boolean vibrationOn = false;
    public boolean fadeActive = false;
    public int whichCount = 1;
    public boolean eventStarted;
    public boolean mixedCaseInGame;
    public boolean showResults;
    public byte transitionStep = 0;
    public int softkeyState;
    public int leftIcon;
    public int rightIcon;
    public int[] records;
    public int gameStarted;
    public String playerName;
    public int flagRow;
    public int flagColumn;
    private int letterIndex;
    public String enteredName;
    public int goldCount;
    public int silverCount;
    public int bronzeCount;
    public boolean showMedalTally;
    public int currentLevel;
    public int eventIndex;
    public int roundIndex;
    public byte characterSelected;

    /**
     * i5 picks the style: 0 is the body font and 2 is the title font. With any other value the
     * current font stays set. For body text, i4 picks the normal font when 0 and the highlight
     * font otherwise. Fonts load lazily on first use.
     */
    private void drawLabel(Graphics graphics, String s, int i1, int i2, int i3, int i4, int i5) {
        // During games 6 and 9 in gameplay, every label is forced to the title style.
        if (screenState == 12 && (whichGame == 6 || whichGame == 9)) {
            i5 = 2;
        }
        // Outside the listed screens, highlighting is turned off and the highlight font is
        // released. It is reloaded the next time a listed screen asks for it.
        if (screenState != 13 && screenState != 6 && screenState != 27 && screenState != 28 && screenState != 26
                && screenState != 25 && screenState != 24 && screenState != 14
                && screenState != 12 && screenState != 10 && screenState != 22 && screenState != 4 && screenState != 5
                && screenState != 8 && screenState != 7 && screenState != 3
                && screenState != 2) {
            i4 = 0;
            if (highlightFont != null) {
                highlightFont = null;
            }
        }
        if (screenState == 11) {
            i4 = 0;
            if (highlightFont != null) {
                highlightFont = null;
            }
        }
        if (i5 == 2 && titleFont == null) {
            titleFont = loadFont(2048);
            super.loadDelay = 100;
        }
        if (i5 == 0 && i4 == 0 && normalFont == null) {
            normalFont = loadFont(2050);
            super.loadDelay = 100;
        } else if (i5 == 0 && i4 != 0 && highlightFont == null) {
            highlightFont = loadFont(2049);
            super.loadDelay = 100;
        }
        if (i5 == 0) {
            if (i4 == 0) {
                setFont(normalFont);
            } else {
                setFont(highlightFont);
            }
        } else if (i5 == 2) {
            setFont(titleFont);
        }
        // The body font height is reduced by 6, so body lines sit closer together. Callers read
        // textHeight after a call to space the next lines. It therefore always reflects the most
        // recent label drawn.
        textHeight = i5 == 0 ? getFontHeight() - 6 : getFontHeight();
        new StringBuffer("str ").append(s).toString();
        // Title text is always drawn in upper case. In gameplay without mixedCaseInGame the string
        // is drawn as given. Everywhere else it is drawn in lower case.
        if (i5 == 2) {
            drawText(graphics, s.toUpperCase(), i1, i2, i3);
            return;
        }
        if (screenState == 12 && !mixedCaseInGame) {
            drawText(graphics, s, i1, i2, i3);
            return;
        }
        drawText(graphics, s.toLowerCase(), i1, i2, i3);
    }

    // Picks the left and right softkey icons for the given softkey layout
    private void setSoftkeys(int i1) {
        // Both sides are cleared first. A layout number not listed below therefore leaves no
        // icons, unless softkeyState is negative.
        if (softkeyState > -1) {
            clearSoftkeys();
        }
        if (i1 == 0) {
            leftIcon = -1;
            rightIcon = 3;
        } else if (i1 == 1) {
            leftIcon = 0;
            rightIcon = -1;
        } else if (i1 == 2) {
            leftIcon = 0;
            rightIcon = 1;
        } else if (i1 == 3) {
            leftIcon = 0;
            rightIcon = 2;
        } else if (i1 == 4) {
            leftIcon = 0;
            rightIcon = -1;
        } else if (i1 == 7) {
            leftIcon = 0;
            rightIcon = 1;
        } else if (i1 == 5) {
            leftIcon = 0;
            rightIcon = 1;
        } else if (i1 == 6) {
            leftIcon = -1;
            rightIcon = 1;
        } else if (i1 == 8) {
            leftIcon = -1;
            rightIcon = 2;
        } else if (i1 == 9) {
            leftIcon = 0;
            rightIcon = 1;
        } else if (i1 == 10) {
            leftIcon = 0;
            rightIcon = 2;
        } else if (i1 == 11) {
            leftIcon = 0;
            rightIcon = -1;
        } else if (i1 == 12) {
            leftIcon = 0;
            rightIcon = 3;
        } else if (i1 == 13) {
            leftIcon = 4;
            rightIcon = -1;
        }
        // The cast keeps softkeyState in byte range. It stays at -1 or above for all the listed
        // layouts.
        softkeyState = (byte) i1;
    }

    private void clearSoftkeys() {
        leftIcon = -1;
        rightIcon = -1;
    }

    private void clearKeys() {
        resetKeys();
    }

    private boolean isClearPressed() {
        return isKeyPressed((byte) 10);
    }

    private boolean isStarPressed() {
        return isKeyPressed((byte) 18);
    }

    private boolean isPoundPressed() {
        return isKeyPressed((byte) 20);
    }

    private boolean isSendPressed() {
        return isKeyPressed((byte) 21);
    }

    private boolean isEndPressed() {
        return isKeyPressed((byte) 22);
    }

    private boolean isSelectPressed() {
        return isKeyPressed((byte) 24);
    }

    private boolean isUpPressed() {
        return isKeyPressed((byte) 1);
    }

    private boolean isDownPressed() {
        return isKeyPressed((byte) 6);
    }

    private boolean isLeftPressed() {
        return isKeyPressed((byte) 2);
    }

    private boolean isRightPressed() {
        return isKeyPressed((byte) 5);
    }

    private boolean isLeftSoftkeyPressed() {
        return isKeyPressed((byte) 27);
    }

    private boolean isRightSoftkeyPressed() {
        return isKeyPressed((byte) 29);
    }

    private boolean isFirePressed() {
        return isKeyPressed((byte) 8);
    }

    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        // The fill width equals loadCounter, so the 88-pixel bar fills in 88 frames. The fonts
        // load once the counter passes 30, which spreads the loading over frames.
        if (loadCounter < 88) {
            if (spriteSheet != null) {
                // Anchor 17 is horizontal centre plus top, centring the logo on x 64.
                graphics.drawImage(spriteSheet, 64, 64 - (spriteSheet.getHeight() >> 1), 17);
            }
            graphics.setColor(255, 255, 255);
            graphics.drawRect(20, 108, 88, 8);
            graphics.setColor(255, 0, 0);
            graphics.fillRect(21, 109, loadCounter, 7);
        }
        if (loadCounter > 30 && normalFont == null) {
            normalFont = loadFont(2050);
            highlightFont = loadFont(2049);
        }
        loadCounter++;
        // After 89 frames the logo is released and the intro screen starts.
        if (loadCounter > 88) {
            spriteSheet = null;
            System.gc();
            screenState = 2;
            setSoftkeys(1);
            loadCounter = 0;
        }
    }

    private void drawSoundPrompt(Graphics graphics) {
        graphics.setColor(8, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        if (spriteSheet == null) {
            spriteSheet = loadImage(1032);
        }
        graphics.drawImage(spriteSheet, 64, 53, 17);
        // Either choice releases the prompt image and moves to the splash screen. Only the left
        // softkey enables sound and starts music track 0.
        if (isLeftSoftkeyPressed()) {
            spriteSheet = null;
            System.gc();
            soundOn = true;
            screenState = 3;
            playMusic(0);
            super.loadDelay = 100;
            setSoftkeys(11);
            // Keys are cleared after each transition, so the same press does not act again on the
            // next screen.
            clearKeys();
            return;
        }
        if (isRightSoftkeyPressed()) {
            soundOn = false;
            spriteSheet = null;
            System.gc();
            screenState = 3;
            setSoftkeys(11);
            clearKeys();
        }
    }

    private void drawSplash(Graphics graphics) {
        if (backgroundImage == null) {
            backgroundImage = loadImage(20480);
            cursorImage = loadImage(20481);
        }
        graphics.drawImage(backgroundImage, 0, 26, 20);
        graphics.drawImage(cursorImage, 0, 0, 20);
        // Only the background is released here. cursorImage stays loaded until the ending screen
        // frees it.
        if (isLeftSoftkeyPressed() || isFirePressed()) {
            stopMusic();
            backgroundImage = null;
            System.gc();
            screenState = 4;
            setSoftkeys(11);
            clearKeys();
        }
    }

    // Games 2 to 5 are timed (lower is better), the others are scored (higher is better)
    private boolean isNewRecord(int i1) {
        // Equal scores never count as a record. whichGame indexes records, so records must have
        // more entries than the highest game number.
        new StringBuffer(" :: ").append(records[whichGame]).append("score\t").append(i1).toString();
        boolean z = false;
        if (whichGame != 2 && whichGame != 3) {
            if (whichGame != 4 && whichGame != 5) {
                if (whichGame != 6 && whichGame != 9) {
                    if (i1 > records[whichGame]) {
                        z = true;
                    }
                } else if (i1 > records[whichGame]) {
                    z = true;
                }
            } else if (i1 < records[whichGame]) {
                z = true;
            }
        } else if (i1 < records[whichGame]) {
            z = true;
        }
        new StringBuffer("flag\t").append(z).toString();
        return z;
    }

    // Mode 0 loads the saved progress, mode 1 stores it
    private void handleRecords(byte b1) {
        // The read order here must match the write order below field for field. That order is
        // every records entry, then the name string, eight ints, one byte and one boolean.
        // Reordering either side corrupts every field after the change.
        if (b1 == 0) {
            BaseCanvas.readBuffer = BaseCanvas.loadRecord(0);
            BaseCanvas.readPosition = 0;
            if (BaseCanvas.readBuffer != null) {
                for (int i1 = 0; i1 < records.length; i1++) {
                    records[i1] = BaseCanvas.readInt();
                    new StringBuffer("mRecords[mr] ").append(records[i1]).toString();
                }
                playerName = BaseCanvas.readString();
                gameStarted = BaseCanvas.readInt();
                currentLevel = BaseCanvas.readInt();
                whichGame = BaseCanvas.readInt();
                goldCount = BaseCanvas.readInt();
                silverCount = BaseCanvas.readInt();
                bronzeCount = BaseCanvas.readInt();
                flagRow = BaseCanvas.readInt();
                flagColumn = BaseCanvas.readInt();
                characterSelected = BaseCanvas.readByte();
                showMedalTally = BaseCanvas.readBoolean();
                new StringBuffer("LEVEL ").append(currentLevel).toString();
                new StringBuffer("whichGame ").append(whichGame).toString();
                new StringBuffer("gameStarted ").append(gameStarted).toString();
                new StringBuffer("defaultflagRow ").append(flagRow).toString();
                new StringBuffer("defaultflagColumn ").append(flagColumn).toString();
                new StringBuffer("defaultName ").append(playerName).toString();
                new StringBuffer("NO_OF_GOLD ").append(goldCount).toString();
                new StringBuffer("NO_OF_SILVER ").append(silverCount).toString();
                new StringBuffer("NO_OF_BRONZE ").append(bronzeCount).toString();
                new StringBuffer("characterSelected ").append(characterSelected).toString();
                new StringBuffer("showMedalTally ").append(showMedalTally).toString();
            } else {
                // These defaults apply when no record 0 is stored. Later assignments win, so
                // whichGame and currentLevel end at 0.
                playerName = "anon";
                gameStarted = 0;
                currentLevel = 0;
                whichGame = 3;
                goldCount = 0;
                silverCount = 0;
                bronzeCount = 0;
                flagRow = 0;
                flagColumn = 0;
                whichGame = 0;
                currentLevel = 0;
                characterSelected = 0;
                showMedalTally = false;
                new StringBuffer("LEVEL ").append(currentLevel).toString();
                new StringBuffer("whichGame ").append(whichGame).toString();
                new StringBuffer("gameStarted ").append(gameStarted).toString();
                new StringBuffer("defaultflagRow ").append(flagRow).toString();
                new StringBuffer("defaultflagColumn ").append(flagColumn).toString();
                new StringBuffer("defaultName ").append(playerName).toString();
                new StringBuffer("NO_OF_GOLD ").append(goldCount).toString();
                new StringBuffer("NO_OF_SILVER ").append(silverCount).toString();
                new StringBuffer("NO_OF_BRONZE ").append(bronzeCount).toString();
                new StringBuffer("characterSelected ").append(characterSelected).toString();
                new StringBuffer("showMedalTally ").append(showMedalTally).toString();
            }
            // Dropping the buffer lets its memory be reclaimed once loading is done.
            BaseCanvas.readBuffer = null;
            return;
        }
        if (b1 == 1) {
            // The whole save has to fit in this fixed 512-byte buffer, including one int per
            // records entry and the name.
            BaseCanvas.writeBuffer = new byte[512];
            BaseCanvas.writePosition = 0;
            for (int i1 = 0; i1 < records.length; i1++) {
                BaseCanvas.writeInt(records[i1]);
                new StringBuffer("mRecords[mr] ").append(records[i1]).toString();
            }
            BaseCanvas.writeString(playerName);
            BaseCanvas.writeInt(gameStarted);
            BaseCanvas.writeInt(currentLevel);
            BaseCanvas.writeInt(whichGame);
            BaseCanvas.writeInt(goldCount);
            BaseCanvas.writeInt(silverCount);
            BaseCanvas.writeInt(bronzeCount);
            BaseCanvas.writeInt(flagRow);
            BaseCanvas.writeInt(flagColumn);
            BaseCanvas.writeByte(characterSelected);
            BaseCanvas.writeBoolean(showMedalTally);
            new StringBuffer("LEVEL ").append(currentLevel).toString();
            new StringBuffer("whichGame ").append(whichGame).toString();
            new StringBuffer("gameStarted ").append(gameStarted).toString();
            new StringBuffer("defaultflagRow ").append(flagRow).toString();
            new StringBuffer("defaultflagColumn ").append(flagColumn).toString();
            new StringBuffer("defaultName ").append(playerName).toString();
            new StringBuffer("NO_OF_GOLD ").append(goldCount).toString();
            new StringBuffer("NO_OF_SILVER ").append(silverCount).toString();
            new StringBuffer("NO_OF_BRONZE ").append(bronzeCount).toString();
            new StringBuffer("characterSelected ").append(characterSelected).toString();
            new StringBuffer("showMedalTally ").append(showMedalTally).toString();
            BaseCanvas.saveRecord(0, BaseCanvas.writeBuffer);
            BaseCanvas.writeBuffer = null;
            return;
        }
    }

    /**
     * At the first letter this returns i1, wrapping to the last letter.
     */
    private final int previousLetter(int i1) {
        if (letterIndex > 0) {
            return letterIndex - 1;
        }
        return i1;
    }

    /**
     * Past i1 this wraps back to 0.
     */
    private final int nextLetter(int i1) {
        if (letterIndex < i1) {
            return letterIndex + 1;
        }
        return 0;
    }

    /**
     * Bounds are inclusive, and i2 must not exceed i3. Otherwise every value returns i2 or i3 in
     * an order-dependent way.
     */
    private static int clamp(int i1, int i2, int i3) {
        if (i1 < i2) {
            return i2;
        }
        if (i1 > i3) {
            return i3;
        }
        return i1;
    }

    /**
     * At the top this returns i1, the last item index, wrapping the menu around.
     */
    private int previousMenuItem(int i1) {
        if (menuIndex > 0) {
            return menuIndex - 1;
        }
        return i1;
    }

    /**
     * Past the last item i1 this wraps back to the first item.
     */
    private int nextMenuItem(int i1) {
        if (menuIndex < i1) {
            return menuIndex + 1;
        }
        return 0;
    }

    private void drawNameEntry(Graphics graphics) {
        drawBackground(graphics);
        drawTitleBar(graphics);
        drawLabel(graphics, getString(83), 64, 7, 17, 1, 0);
        new StringBuffer("drawString o2").append(getString(83)).toString();
        drawLabel(graphics, getString(139), 64, 31, 17, 0, 0);
        new StringBuffer("drawString o2").append(getString(139)).toString();
        int i1 = 46;
        int i2 = 37;
        // Letter grid of nine columns
        for (int i3 = 0; i3 < 26; i3++) {
            if (i3 % 9 == 0) {
                i2 += textHeight + 5;
                i1 = 16;
            } else {
                i1 += 12;
            }
            drawLabel(graphics, new StringBuffer().append((char) (i3 + 97)).toString(), i1, i2, 20,
                    letterIndex == i3 ? 0 : 1, 0);
            new StringBuffer("drawString o1").append((char) (i3 + 97)).toString();
        }
        if (this.enteredName.length() >= 4) {
            drawLabel(graphics, this.enteredName, 44, 85, 20, 0, 0);
            new StringBuffer("drawString o2").append(this.enteredName).toString();
        } else {
            drawLabel(graphics,
                    new StringBuffer(String.valueOf(this.enteredName))
                    .append((System.currentTimeMillis() >> 2) % 2L == 0L ? "|" : "").toString(), 44, 85, 20, 0, 0);
            new StringBuffer("drawString o3").append(this.enteredName)
                    .append((System.currentTimeMillis() >> 2) % 2L == 0L ? "|" : "").toString();
        }
        if (this.enteredName.length() > 0) {
            drawWrappedText(graphics, getString(138), 114, 2, 100 + textHeight - 20, 17, 0, 0);
        }
        // Letter navigation and typing stop once the name holds four letters. Clear still works,
        // so a letter can be removed.
        if (isLeftPressed() && this.enteredName.length() < 4) {
            letterIndex = previousLetter(25);
            clearKeys();
        }
        if (isRightPressed() && this.enteredName.length() < 4) {
            letterIndex = nextLetter(25);
            clearKeys();
        }
        if (isDownPressed() && this.enteredName.length() < 4) {
            // Moving down wraps past the last row by subtracting 27. For example 20 + 9 = 29,
            // minus 27 gives 2.
            letterIndex += 9;
            if (letterIndex > 25) {
                letterIndex -= 27;
            }
            clearKeys();
        }
        if (isUpPressed() && this.enteredName.length() < 4) {
            // Moving up wraps above the first row by adding 27. For example 3 - 9 = -6, plus 27
            // gives 21.
            letterIndex -= 9;
            if (letterIndex < 0) {
                letterIndex += 27;
            }
            clearKeys();
        }
        if (isFirePressed() && this.enteredName.length() < 4) {
            String enteredName = this.enteredName;
            this.enteredName = new StringBuffer(String.valueOf(enteredName)).append((char) (letterIndex + 97)).toString();
            clearKeys();
        }
        if (isClearPressed() && this.enteredName.length() > 0) {
            this.enteredName = this.enteredName.substring(0, this.enteredName.length() - 1);
            clearKeys();
        }
        // Stepping up or down by 9 can leave the cursor outside 0..25, and the clamp pulls it
        // back. For example 17 + 9 = 26, minus 27 gives -1, which clamps to 0. Going up from 8
        // gives -1 + 27 = 26, which clamps to 25.
        letterIndex = clamp(letterIndex, 0, 25);
        if (isLeftSoftkeyPressed()) {
            // Confirming an empty name keeps the previous player name.
            if (this.enteredName.length() == 0) {
                this.enteredName = playerName;
            }
            menuIndex = 0;
            // The name and the started flags are set before the save, so the stored record already
            // holds them.
            playerName = this.enteredName;
            setSoftkeys(4);
            gameStarted = 1;
            showMedalTally = true;
            handleRecords((byte) 1);
            screenState = 11;
            eventIndex = 0;
            roundIndex = 0;
            clearSoftkeys();
            clearKeys();
            this.enteredName = "";
            clearKeys();
            return;
        }
        if (isRightSoftkeyPressed()) {
            screenState = 16;
            menuIndex = 0;
            setSoftkeys(9);
            clearKeys();
        }
    }

    private void drawMenuItems(Graphics graphics, int i1, int i2, int i3, int i4) {
        int i5 = 0;
        int i6;
        if (screenState == 6) {
            i6 = 52;
        } else {
            i6 = 22;
        }
        for (int i7 = i1; i7 <= i2; i7++) {
            String s = getString(i7);
            // Ids 31 and 53 get the sound state appended: string 29 when off and string 30 when
            // on.
            if (i7 == 31 || i7 == 53) {
                s = new StringBuffer(String.valueOf(s)).append(" ").append(getString(29 + (soundOn ? 1 : 0))).toString();
            }
            // On these screens i6 grows by 10 on every pass, not once. Row k therefore sits an
            // extra 10*(k+1) pixels down. With a start of 22 and textHeight 10, row 0 is at 32 and
            // row 1 at 55.
            if (screenState == 14 || screenState == 26 || screenState == 24 || screenState == 25) {
                i6 += 10;
            }
            // i4 is the highlighted row counted from 0, relative to i1, not a string id.
            drawLabel(graphics, s, 64, i6 + (i7 - i1) * (textHeight + 3), i3, i4 == i7 - i1 ? 1 : 0, 0);
        }
    }

    private void drawPauseMenu(Graphics graphics) {
        // Games 6 and 9 release the first player sprite set while paused. Resuming, or entering
        // screen 12 with it still null, loads it again.
        if ((whichGame == 9 || whichGame == 6) && jumpSprites != null) {
            playerSprites[0] = null;
            System.gc();
            System.out.println("draw pause starting whichGame == TRIPLE_JUMP||whichGame == LONG_JUMP ");
        }
        drawBackground(graphics);
        drawPanel(graphics);
        // Strings 51 to 54 give four entries, so the menu index wraps within 0..3.
        drawMenuItems(graphics, 51, 54, 17, menuIndex);
        if (isUpPressed()) {
            menuIndex = previousMenuItem(3);
            clearKeys();
        } else if (isDownPressed()) {
            menuIndex = nextMenuItem(3);
            clearKeys();
        }
        if (isFirePressed() || isLeftSoftkeyPressed()) {
            switch (menuIndex) {
                case 0:
                    if (whichGame == 9 || whichGame == 6) {
                        loadPlayerSprites();
                        System.out.println("draw pause END whichGame == TRIPLE_JUMP||whichGame == LONG_JUMP ");
                    }
                    screenState = 12;
                    playMusic(GameConstants.gameMusic[whichGame]);
                    super.loadDelay = 100;
                    setSoftkeys(0);
                    menuIndex = 0;
                    break;
                case 1:
                    if (gameMode == 1) {
                        // In mode 1, leaving to event select reloads the saved progress, so
                        // anything changed since the last save is discarded.
                        handleRecords((byte) 0);
                    }
                    screenState = 11;
                    clearSoftkeys();
                    resumeFromPause = true;
                    break;
                case 2:
                    // Only the flag changes. The label of item 53 shows the new state on the next
                    // frame.
                    soundOn = !soundOn;
                    break;
                case 3:
                    screenState = 17;
                    menuIndex = 0;
                    setSoftkeys(3);
                    break;
                default:
                    break;
            }
            clearKeys();
        }
    }

    private void drawQuitConfirm(Graphics graphics) {
        drawBackground(graphics);
        drawPanel(graphics);
        drawWrappedText(graphics, getString(33), 108, 3, 44, 17, 0, 0);
        if (isLeftSoftkeyPressed()) {
            if (gameMode == 1) {
                // Progress is saved in mode 1 before the event resources are released and the main
                // menu is rebuilt.
                handleRecords((byte) 1);
            }
            screenState = 4;
            menuIndex = 0;
            loadCounter = 0;
            resetGameState();
            if (dialogImage != null) {
                dialogImage = null;
            }
            if (titleFont != null) {
                titleFont = null;
            }
            if (arrowImage != null) {
                arrowImage = null;
            }
            if (iconImage != null) {
                iconImage = null;
            }
            if (jumpSprites != null) {
                jumpSprites = null;
            }
            if (extraSprites != null) {
                extraSprites = null;
            }
            loadMenuResources();
            setSoftkeys(1);
            clearKeys();
            return;
        }
        if (isRightSoftkeyPressed()) {
            screenState = 10;
            menuIndex = 0;
            setSoftkeys(1);
            clearKeys();
        }
    }

    public final void render(Graphics graphics) {
        System.out.println(new StringBuffer("SCREEN  ").append(screenState).toString());
        switch (screenState) {
            case 0:
                drawLoading(graphics);
                break;
            case 1:
                drawSoundPrompt(graphics);
                break;
            case 2:
                drawIntro(graphics);
                break;
            case 3:
                drawSplash(graphics);
                break;
            case 4:
                drawMainMenu(graphics);
                break;
            case 5:
                drawOptionsMenu(graphics);
                break;
            case 6:
                drawHelpMenu(graphics);
                break;
            case 7:
                drawHelpPage(graphics);
                break;
            case 8:
                drawAboutScreen(graphics);
                break;
            case 9:
                drawHighScores(graphics);
                break;
            case 10:
                drawPauseMenu(graphics);
                break;
            case 11:
                // Entering event select releases the per-event sprites and the title font before
                // drawing.
                if (extraSprites != null) {
                    extraSprites = null;
                    System.gc();
                }
                if (titleFont != null) {
                    titleFont = null;
                    System.gc();
                }
                drawEventSelect(graphics);
                break;
            case 12:
                // playerSprites must already be allocated, since its first entry is tested before
                // gameplay runs. The update runs before drawing, so the frame shows the state
                // after this tick.
                if (playerSprites[0] == null) {
                    loadPlayerSprites();
                }
                updateGameplay();
                drawGameplay(graphics);
                drawHud(graphics);
                break;
            case 13:
                drawNameEntry(graphics);
                break;
            case 14:
                drawResults(graphics);
                break;
            case 15:
                drawMedalScreen(graphics);
                break;
            case 16:
                drawNameMenu(graphics);
                break;
            case 17:
                drawQuitConfirm(graphics);
                break;
            case 18:
                drawRecordScreen(graphics);
                break;
            case 19:
                drawMessageScreen(graphics);
                break;
            case 20:
                returnFromEvent();
                break;
            case 21:
                drawCharacterSelect(graphics);
                break;
            case 22:
                drawInstructions(graphics);
                break;
            case 23:
                drawResetConfirm(graphics);
                break;
            case 24:
                drawTournamentMenu(graphics);
                break;
            case 25:
                drawTournamentTable(graphics);
                break;
            case 26:
                drawTournamentSummary(graphics);
                break;
            case 27:
                drawMedalTally(graphics);
                break;
            case 28:
                drawTrophyScreen(graphics);
                break;
            case 29:
                drawMessageScreen(graphics);
                break;
            case 30:
                // The ending screen releases more images than usual before drawing, including
                // cursorImage, which the splash screen leaves loaded.
                if (extraSprites != null) {
                    extraSprites = null;
                    System.gc();
                }
                if (cursorImage != null) {
                    cursorImage = null;
                    System.gc();
                }
                if (titleFont != null) {
                    titleFont = null;
                    System.gc();
                }
                drawEnding(graphics);
                break;
            case 31:
                drawCredits(graphics);
                break;
            case 32:
                drawPlayerProfile(graphics);
                break;
            case 33:
                drawFlagSelect(graphics);
                break;
            case 34:
                drawCountrySelect(graphics);
                break;
            case 35:
                drawEventIntro(graphics);
                break;
            case 36:
                drawCelebration(graphics);
                drawOverlay(graphics);
                break;
            case 37:
                drawPodium(graphics);
                drawOverlay(graphics);
                break;
            case 38:
                drawEventComplete(graphics);
                break;
            default:
                break;
        }
        // Softkey icons are drawn last so they sit over every screen, in the bottom corners at x 2
        // and 116. An icon index of -1 means that side is empty.
        if (leftIcon != -1) {
            softkeyIcons[leftIcon].draw(graphics, 2, 126, 0);
        }
        if (rightIcon != -1) {
            softkeyIcons[rightIcon].draw(graphics, 116, 126, 0);
        }
    }

    private void drawEventComplete(Graphics graphics) {
        drawBackground(graphics);
        drawPanel(graphics);
        setFont(normalFont);
        // The line argument uses integer division. With textHeight 10 it is 4, and any textHeight
        // above 49 gives 0.
        drawWrappedText(graphics, getString(146), 108, 49 / textHeight, 54, 17, 0, 0);
        if (isLeftSoftkeyPressed() || isFirePressed()) {
            resetGameState();
            stopMusic();
            transitionStep = -1;
            // Results are shown only in mode 0 with showResults set. Otherwise state 20 returns
            // from the event on the next frame.
            if (showResults && gameMode == 0) {
                screenState = 14;
                setSoftkeys(2);
            } else {
                screenState = 20;
            }
            setSoftkeys(4);
            clearKeys();
        }
    }
}
