import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SpriteCanvas implements GameData {
    public int screenState = 0;
    public static Image spriteSheet;
    public static Image dialogImage;
    public static Image hudImage;
    public static int frameTick;
    public int[][] racers;
    public int entityCount;
    private Sprite[] spritesA;
    private Sprite[] cutsceneSprites;
    public short[][][] mapData;
    public int stageIndex = 0;
    public int highestMode = 10;
    public Sprite[][] spriteGrid;
    public boolean finished;
    public boolean flagOver;
    public boolean finished2;
    public Button bottomLayer;
    public Button dataP;
    public static int defaultQ;
    public static int spareR;
    /**
     * defaultQ has no initializer, so difficulty starts at 0. Later changes to defaultQ do not
     * carry over to it.
     */
    public static int difficulty = defaultQ;
    public int dragStartX;
    public int dragStartY;
    public int centiseconds;
    public static int lastKey;
    public static boolean debugMode2;
    public static int selectedIndex;
    public static boolean fireHeld;
    public boolean blocked;
    public int score;
    public int animFrame;
    /**
     * nameIndices picks the name for each row. The male pool is used when difficulty2 is 0,
     * otherwise the female pool. insertIntoTable can overwrite an entry with playerName.
     */
    public String[] maleNames = {"bobo", "mike", "chen", "xiao", "eric", "jory", "elmo", "kade", "axel", "luke", "aldo",
            "ajax", "akio", "cian", "taji", "miki", "jing"};
    public String[] femaleNames = {"adah", "lulu", "yera", "lian", "zhin", "anja", "mina", "kyla", "ella", "alia", "kara",
            "xena", "leah", "lara", "kaya", "hana", "miya"};
    /**
     * Only the first ten entries hold table rows.
     */
    public int[] columnCounts = new int[16];
    public int[] nameIndices;
    public int[] animX = new int[20];
    public int[] animY = new int[20];
    public String[] labels = new String[20];
    /**
     * Eleven slots, of which the table uses indices 0 to 9.
     */
    public int[] laneA = new int[11];
    public int[] laneB = new int[11];
    public int[] centis = new int[11];
    public int[] laneD = new int[11];
    public byte dirX = 0;
    public byte dirY = 0;
    public String playerName;
    public int col;
    public int flagColumn;
    public int choice;
    public byte difficulty2;

    /**
     * Has two modes. When entityCount is nonzero it draws the ten-row result table; otherwise it
     * shows only this run's result. In both modes, confirm or action moves to the next screen.
     */
    private void paintScoreTable(Graphics graphics) {
        clearScreen(graphics);
        drawLogo(graphics);
        int limit = 0;
        int limit2 = 0;
        if (entityCount != 0) {
            ((SpriteCanvas) this).setSprites(spritesA);
            // Rows are spaced ds + 2 pixels apart.
            int ds = ((SpriteCanvas) this).getLineHeight() - 4;
            int mod = 0;
            int hw = 0;
            if (dialogImage == null) {
                dialogImage = ((SpriteCanvas) this).loadImage(3072);
            }
            for (int i = 0; i < 10; ++i) {

                // Highlights the player's row while dirY is 1. animFrame cycles from 1 to 50, so
                // (animFrame >> 2) % 3 shows the bar for two of every three 4-frame steps. Frames
                // 4 to 7 give 1 and draw it; frames 12 to 15 give 0 and hide it.
                if (i == dirX && dirY == 1) {

                    graphics.setColor(16711680);
                    if ((animFrame >> 2) % 3 != 0)
                        if (stageIndex == 2)
                            graphics.fillRect(0, 30 + ((i - limit) * (ds + 2)) - 10, 128, 9);
                            else
                        graphics.fillRect(0, (30 + ((i - limit) * (ds + 2))) + 2 - 5 - 8, 128, 9);
                    // Copies the current flag selection into the player's row on every frame, so
                    // the flag drawn below follows the selection.
                    animX[dirX] = col;
                    animY[dirX] = flagColumn;
                    labels[dirX] = GameData.flagCodes[flagColumn][col];
                }
                if (GameData.stageInfo[stageIndex][0] == 0) {
                    if (i == dirX) {
                        drawText(graphics, playerName, 25, 30 + ((i - limit) * (ds + 2)) - 12, 0, 0, 0);
                    }
                    else if (difficulty2 == 0)
                        drawText(graphics, maleNames[nameIndices[i]], 25, 30 + ((i - limit) * (ds + 2)) - 12, 0, 0, 0);
                    else
                        drawText(graphics, femaleNames[nameIndices[i]], 25, 30 + ((i - limit) * (ds + 2)) - 12, 0, 0, 0);
                } else if (i == dirX)
                    drawText(graphics, playerName, 25, 25 + (i * (ds + 2)) - 8, 0, 0, 0);
                else if (difficulty2 == 0)
                    drawText(graphics, maleNames[nameIndices[i]], 25, 25 + ((i - limit) * (ds + 2)) - 8, 0, 0, 0);
                else
                    drawText(graphics, femaleNames[nameIndices[i]], 25, 25 + ((i - limit) * (ds + 2)) - 8, 0, 0, 0);

                int y = (30 + (((i - limit) * (ds + 2)) + (3 + hw)) - 5);
                if (GameData.stageInfo[stageIndex][0] == 0) {
                    graphics.setClip(68, (y + 5) - 12 - 2, 13, 8);
                    // The clip leaves a 13x8 window. The image is offset by 18 pixels per column
                    // (5 + 13) and 14 per row (6 + 8), which picks one cell of a grid. For
                    // example, animX 2 shifts the image 36 pixels left.
                    graphics.drawImage(dialogImage, 68 - ((5 * animX[i]) + 13 * animX[i]), y - ((6 * animY[i]) + 8 * animY[i]) + 5 - 12 - 2, 20);
                } else {
                    graphics.setClip(70, y - 8, 13, 8);
                    graphics.drawImage(dialogImage, 70 - ((5 * animX[i]) + 13 * animX[i]), y - ((6 * animY[i]) + 8 * animY[i]) - 8, 20);
                }
                // Restores the full 128x128 clip so that the text drawn afterwards is not cut to
                // the flag window.
                graphics.setClip(0, 0, 128, 128);


                if (stageIndex == 3 || stageIndex == 2) {
                    String text3 = new StringBuffer().append(laneB[i]).toString();
                    if (laneB[i] < 10)
                        text3 = new StringBuffer("0").append(laneB[i]).toString();
                    String text4 = new StringBuffer().append(centis[i]).toString();
                    if (centis[i] < 10)
                        text4 = new StringBuffer("0").append(centis[i]).toString();
                    String text2 = new StringBuffer().append(laneA[i]).toString();
                    if (laneA[i] == 0)
                        text2 = new StringBuffer("0").append(laneA[i]).toString();
                    // Time format minutes:seconds.centis. The first field is padded only when it
                    // is exactly 0, so 1, 5, 7 shows "1:05.07" and 0, 5, 7 shows "00:05.07".
                    drawText(graphics, new StringBuffer().append(text2).append(":").append(text3).append(".").append(text4).toString(), 84, (30 + (((i - limit) * (ds + 2)) - 12)), 0, 0, 0);
                } else {
                    if (GameData.stageInfo[stageIndex][0] == 3) {
                        // Splits by 100, so 1234 shows "12.34". Stages 0 and 1 show only the whole
                        // part.
                        int n2 = columnCounts[i] / 100;
                        int n3 = columnCounts[i] % 100;
                        String text3 = new StringBuffer().append(n3).toString();
                        if (n3 < 10) {
                            text3 = new StringBuffer("0").append(n3).toString();
                        }
                        String text4 = new StringBuffer().append(n2).toString();
                        if (n2 < 10) {
                            text4 = new StringBuffer("0").append(n2).toString();
                        }
                        if (stageIndex == 1 || stageIndex == 0)
                            drawText(graphics, new StringBuffer().append(text4).toString(), 104, 25 + ((i - limit) * (ds + 2)) - 8, 0, 0, 0);
                        else
                            drawText(graphics, new StringBuffer().append(text4).append(".").append(text3).toString(), 87, 25 + ((i - limit) * (ds + 2)) - 8, 0, 0, 0);

                    } else {
                        int n2 = columnCounts[i] / 10;
                        int n3 = columnCounts[i] % 10;
                        // Without this, 10 would split into 1 and 0. n3 is always below 10, so a
                        // trailing "0" is always appended: 37 shows "03.70" and 10 shows "10.00".
                        if (columnCounts[i] == 10) {
                            n2 = 10;
                            n3 = 0;
                        }
                        String text3 = new StringBuffer().append(n3).toString();
                        if (n3 < 10) {
                            text3 = new StringBuffer(String.valueOf(n3)).append("0").toString();
                        }
                        String text4 = new StringBuffer().append(n2).toString();
                        if (n2 < 10) {
                            text4 = new StringBuffer("0").append(n2).toString();
                        }
                        drawText(graphics, new StringBuffer().append(text4).append(".").append(text3).toString(), 87, (30 + (((i - limit) * (ds + 2)) + (2 + hw)) - 15), 0, 0, 0);
                    }
                }

            }
            // Wraps animFrame from 50 back to 1, which keeps the blink period fixed.
            if (++animFrame >= 51) {
                animFrame = 1;
            }
            // Leaving the table starts name entry. The dialog image is released and collected
            // here, so the next table paint loads it again.
            if (isConfirmPressed() || isActionPressed()) {
                stopSound();
                beginNameEntry();
                // The sound and the 100-tick wait happen only when one of the finish flags is set.
                if (finished || flagOver || finished2) {
                    playSound(3);
                    super.waitTicks = 100;
                }
                if (dialogImage != null) {
                    dialogImage = null;
                    System.gc();
                }
                repaintScreen();
            }
            return;

        }
        if (stageIndex == 3 || stageIndex == 2) {
            new StringBuffer("RINGS_SCORE for rowing\t").append(score).toString();
            String text4 = new StringBuffer().append(dragStartY).toString();
            if (dragStartY < 10)
                text4 = new StringBuffer("0").append(dragStartY).toString();
            String text2 = new StringBuffer().append(centiseconds).toString();
            if (centiseconds < 10)
                text2 = new StringBuffer("0").append(centiseconds).toString();
            String text5 = new StringBuffer().append(dragStartX).toString();
            if (dragStartX == 0)
                text5 = new StringBuffer("0").append(dragStartX).toString();
            drawText(graphics, new StringBuffer(String.valueOf(((SpriteCanvas) this).getString(121))).append(" : ").toString(), 64, 54, 17, 0, 0);
            drawText(graphics, new StringBuffer(" ").append(text5).append(" : ").append(text4).append(".").append(text2).toString(), 64, 64, 17, 0, 0);
        } else if (stageIndex != 11) {
            // Stores the result in the player's row using the table's tenths scale.
            columnCounts[dirX] = score * 10;
            if (stageIndex != 7 && stageIndex != 8 && stageIndex != 1 && stageIndex != 0) {
                // score * 10 / 10 is score and the remainder is always 0, so a score of 7 shows
                // "7.00".
                int n3 = score * 10 / 10;
                int n2 = (score * 10) % 10;
                drawText(graphics, new StringBuffer(String.valueOf(((SpriteCanvas) this).getString(119))).append(" : ").append(n3).append(".").append(n2).append("0").toString(), 64, 64, 17, 0, 0);
            } else {
                int n = 0;
                int n2;
                // Stage 1 splits by 10 and stages 0, 7 and 8 split by 100, so 1234 shows "12.34".
                // Stages 0 and 1 draw only the whole part.
                if (stageIndex != 1) {
                    n = score / 100;
                    n2 = score % 100;
                } else {
                    n = score / 10;
                    n2 = score % 10;
                }
                String text4 = new StringBuffer().append(n).toString();
                if (n < 10)
                    text4 = new StringBuffer("0").append(n).toString();
                String text2 = new StringBuffer().append(n2).toString();
                if (n2 < 10)
                    text2 = new StringBuffer("0").append(n2).toString();
                if (stageIndex != 1 && stageIndex != 0)
                    drawText(graphics, new StringBuffer(String.valueOf(((SpriteCanvas) this).getString(119))).append(" : ").append(text4).append(".").append(text2).toString(), 64, 64, 17, 0, 0);
                else
                    drawTextLine(graphics, new StringBuffer(String.valueOf(((SpriteCanvas) this).getString(119))).append(" : ").append(text4).toString(), 64, 2, 64, 17, 0, 0);
            }
        } else {
            // Stage 11 halves the score, so 37 gives 18, which shows "1.80". A whole part of 10
            // forces the decimal to 0, so 202 shows "10.00".
            columnCounts[dirX] = score >> 1;
            int n = (score >> 1) / 10;
            int n2 = (score >> 1) % 10;
            if (n == 10)
                n2 = 0;
            drawText(graphics, new StringBuffer(String.valueOf(((SpriteCanvas) this).getString(119))).append(" : ").append(n).append(".").append(n2).append("0").toString(), 64, 64, 17, 0, 0);
        }
        if (isConfirmPressed() || isActionPressed()) {
            // Choices 0, 1 and 2 go to state 14, choice 3 goes to state 27, and choice 4 goes to
            // state 28.
            if (choice == 0 || choice == 1 || choice == 2) {
                screenState = 14;
                setCommand(2);
            } else if (choice == 3) {
                screenState = 27;
                choice = 3;
                setCommand(9);
            } else if (choice == 4) {
                screenState = 28;
                choice = 4;
                setCommand(9);
            } else if (choice == 1) {
                screenState = 25;
                choice = 1;
                setCommand(9);
            }
            repaintScreen();
        }

    }


    /**
     * Loads the cutscene sprites once. It then shows the medal for row dirX and switches to state
     * 18 before the records call.
     */
    private void beginNameEntry() {
        if (cutsceneSprites == null) {
            cutsceneSprites = ((SpriteCanvas) this).loadSprites(10241);
        }
        showMedal(dirX);
        screenState = 18;
        setCommand(4);
        loadOrSaveRecords((byte) 1);
        repaintScreen();
    }

    /**
     * Sets dirX to the first row that the score beats. Stage 1 compares score * 10 because that
     * stage stores scores scaled by ten. If no row is beaten, dirX keeps its previous value.
     */
    private void findInsertRow() {
        for (byte b = 0; b < 10; ++b) {
            new StringBuffer("scores \t").append(laneD[b]).append("\t").append(score).toString();
            if ((stageIndex == 1 && score * 10 > columnCounts[b]) || (stageIndex != 1 && score > columnCounts[b])) {
                dirX = b;
                new StringBuffer("pos in checkPos\t").append(dirX).toString();
                return;
            }
        }
    }

    /**
     * Inserts a time into the ten-row table in ascending order. The row goes before the first row
     * whose packed time is at least score, so smaller times rank higher. Rows from b down move one
     * place lower and row 9 falls off.
     */
    private void insertScoreRow() {
        new StringBuffer("posssssssssssssssssssssss\t").append(dirX).toString();
        if (dirX != -1) {
            for (byte b = 0; b < 10; ++b) {
                if (laneD[b] >= score) {
                    // shift the lower rows down by one to make room
                    for (int j = 9; j > b; --j) {
                        laneA[j] = laneA[j - 1];
                        laneB[j] = laneB[j - 1];
                        centis[j] = centis[j - 1];
                        nameIndices[j] = nameIndices[j - 1];
                        if (difficulty2 == 0)
                            new StringBuffer("\tsss\t").append(maleNames[nameIndices[j]]).append("\t").append(nameIndices[j]).append("\t\t").append(j).append("\t\t").append(score).toString();
                        else
                            new StringBuffer("\tsss\t").append(femaleNames[nameIndices[j]]).append("\t").append(nameIndices[j]).append("\t\t").append(j).append("\t\t").append(score).toString();
                        labels[j] = labels[j - 1];
                        animX[j] = animX[j - 1];
                        animY[j] = animY[j - 1];
                    }
                    dirX = b;
                    // dirY 1 makes paintScoreTable highlight row dirX.
                    dirY = 1;
                    laneA[dirX] = dragStartX;
                    laneB[dirX] = dragStartY;
                    centis[dirX] = centiseconds;
                    // Packs the time into one comparable number. For example, 1:05.07 gives
                    // 1*10000 + 5*100 + 7 = 10507.
                    laneD[dirX] = laneA[dirX] * 10000 + laneB[dirX] * 100 + centis[dirX];
                    return;
                }
            }
        }
    }

    /**
     * Inserts into the ten-row table in descending order. The new entry replaces the first row
     * whose stored value is at most the scaled score, and the rows below shift down. The scaling
     * must match what paintScoreTable stores: stage 11 uses score >> 1, stages 7, 8 and 0 use
     * score as is, and all others use score * 10.
     */
    private void insertIntoTable() {
        for (byte b = 0; b < 10; ++b) {
            new StringBuffer("i\t").append(b).append("\t").append(columnCounts[b]).append("\t").append(score).toString();
            if ((columnCounts[b] <= score >> 1 && stageIndex == 11) || (columnCounts[b] <= score && (stageIndex == 7 || stageIndex == 8)) || (columnCounts[b] <= score && stageIndex == 0) || (columnCounts[b] <= score * 10 && stageIndex != 11 && stageIndex != 7 && stageIndex != 8 && stageIndex != 0)) {
                for (byte b2 = 9; b2 > b; --b2) {
                    columnCounts[b2] = columnCounts[b2 - 1];
                    nameIndices[b2] = nameIndices[b2 - 1];
                    labels[b2] = labels[b2 - 1];
                    animX[b2] = animX[b2 - 1];
                    animY[b2] = animY[b2 - 1];
                }
                new StringBuffer("RINGS_SCORE insert 1111\t\t").append(score).toString();
                dirX = b;
                dirY = 1;
                if (stageIndex == 11) {
                    columnCounts[dirX] = score >> 1;
                    break;
                }
                if (stageIndex == 7 || stageIndex == 8) {
                    columnCounts[dirX] = score;
                    new StringBuffer("RINGS_SCORE insert ").append(score).toString();
                    break;
                }
                if (stageIndex == 0) {
                    columnCounts[dirX] = score;
                    break;
                }
                columnCounts[dirX] = score * 10;
                break;
            } else if (dirX == -1) {
                dirX = 9;
                if (difficulty2 == 0) {
                    maleNames[nameIndices[dirX]] = playerName;
                } else {
                    femaleNames[nameIndices[dirX]] = playerName;
                }
                if (stageIndex == 11) {
                    columnCounts[dirX] = score >> 1;
                } else if (stageIndex == 7 || stageIndex == 8) {
                    columnCounts[dirX] = score;
                    new StringBuffer("RINGS_SCORE insert ").append(score).toString();
                } else if (stageIndex == 0) {
                    columnCounts[dirX] = score;
                } else {
                    columnCounts[dirX] = score * 10;
                }
                animX[dirX] = col;
                animY[dirX] = flagColumn;
            }
        }
    }

    /**
     * Returns 0 for any stage not listed. Cases 11, 14 and 16 to 19 repeat the values of cases 0,
     * 5 and 7 to 10.
     */
    private static int getScoreLimit(int n) {
        int n2 = 0;
        switch (n) {
            case 0:
                n2 = 900;
                break;
            case 5:
                n2 = 2400;
                break;
            case 7:
                n2 = 1550;
                break;
            case 8:
                n2 = 3200;
                break;
            case 9:
                n2 = 3450;
                break;
            case 10:
                n2 = 3000;
                break;
            case 11:
                n2 = 900;
                break;
            case 14:
                n2 = 2400;
                break;
            case 16:
                n2 = 1550;
                break;
            case 17:
                n2 = 3200;
                break;
            case 18:
                n2 = 3450;
                break;
            case 19:
                n2 = 3000;
                break;
        }
        return n2;
    }

    /**
     * Returns 0 for any value outside 0 to 5.
     */
    private static int getTimeLimit(int n) {
        int n2 = 0;
        switch (n) {
            case 0:
                n2 = 100;
                break;
            case 1:
                n2 = 1200;
                break;
            case 2:
                n2 = 2100;
                break;
            case 3:
                n2 = 2400;
                break;
            case 4:
                n2 = 1800;
                break;
            case 5:
                n2 = 1700;
                break;
        }
        return n2;
    }

    /**
     * Returns 0 for 6, 7 and any value not listed.
     */
    private static int getBonusValue(int n) {
        int n2 = 0;
        switch (n) {
            case 0:
                n2 = 1900;
                break;
            case 1:
                n2 = 1000;
                break;
            case 2:
                n2 = 2400;
                break;
            case 3:
                n2 = 6650;
                break;
            case 4:
                n2 = 4750;
                break;
            case 5:
                n2 = 3300;
                break;
            case 8:
                n2 = 1350;
                break;
            case 9:
                n2 = 2600;
                break;
        }
        return n2;
    }

    /**
     * Queues five events on row y 103. The last three are 18 pixels apart.
     */
    private void drawLayout() {
        queueEvent(3, 15, 3, 103, 0, 0, 0);
        queueEvent(2, 15, 113, 103, 0, 0, 0);
        queueEvent(6, 15, 39, 103, 0, 0, 0);
        queueEvent(6, 15, 57, 103, 0, 0, 0);
        queueEvent(6, 15, 75, 103, 0, 0, 0);
    }

    static {
        selectedIndex = -1;
        fireHeld = false;
    }
}
