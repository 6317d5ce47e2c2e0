import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SpriteCanvas implements GameData {

    public static Image spriteSheet;
    public static Image iconImage;
    public static Image hudImage;
    public int menuIndex2 = 0;
    public int[][] racers;
    public int entityCount;
    public int baseY;
    private Sprite[] cutsceneSprites;
    public int counter = 0;
    public boolean paused2 = false;
    public int stageIndex = 0;
    private int animStep = 0;
    public Sprite[][] spriteGrid;
    public boolean finished;
    public boolean flagOver;
    public boolean finished2;
    public boolean gameOver;
    public Button camera;
    public static int hiddenCount = GameScreen.baseCount;
    public static int lastTick = 0;
    public static int finishLine = 0;
    public static int divider = 40;
    public static int panelHeight = 64;
    public static int selectedIndex = -1;
    /**
     * Four (code, score) pairs. A -1 in a code slot marks that pair as empty.
     */
    public static int[] lockCodes = {-1, -1, -1, -1, -1, -1, -1, -1};
    public int[] arrowsLeft = {21, 21, 21};
    public int fireCount = 0;
    public int fireBonus = 0;
    public String maleNames[] = {
        "bobo", "mike", "chen", "xiao", "eric", "jory", "elmo", "kade", "axel", "luke", "aldo", "ajax", "akio", "cian", "taji", "miki", "jing"
    };
    public String femaleNames[] = {
        "adah", "lulu", "yera", "lian", "zhin", "anja", "mina", "kyla", "ella", "alia", "kara", "xena", "leah", "lara", "kaya", "hana", "miya"
    };
    public int[] nameIndices;
    public int[] animX = new int[20];
    public int[] animY = new int[20];
    public String[] labels = new String[20];
    /**
     * Ten ranks. insertScore treats a lower score as better, while insertFinalScore treats a
     * higher one as better.
     */
    public static int[] highScores = new int[10];
    public byte dirX = 0;
    public static int nextLevel = 0;
    public static int currentAnim = 0;
    public static int[] animSequence = {3, 2, 4};
    public static int hitCount2 = 0;
    public static int maxHits = 0;
    public static int frameTicks = 0;
    public static int countdown = 40;
    public static int bonus2 = 0;
    public static int comboCount2 = 0;
    public static int bonusTimer = 0;
    public static int bounceB = 0;
    public static boolean grabbed = false;
    public static String lastText = "";
    public static int clearCount = 0;
    public static boolean buttonPressed = false;
    public static boolean isPausing = false;
    public static int menuIndex = 0;
    public static int difficultyBonus = 0;
    public static boolean alert = false;
    public static boolean cancelFlag = false;
    public int[] keyMap = {-1, -1, -1, -1, -1, -1, -1, -1};
    public int[] buttonStates = {-1, -1, -1, -1, -1, -1, -1, -1};
    public int[] idList;
    public static int focusIndex = -1;
    public static int scoreStep = 50;
    public int animPhase;
    public int[] colArray;
    public int colD;
    public int colE;
    public boolean colFlag;
    public static int inputState = -1;
    public static int bufferA = 0;
    public static int bufferC = 0;
    public static int bufferD = -1;
    public static int bufferE = 0;
    public static int bufferF = 3;
    public static int bufferG = 0;
    public String playerName;
    public int col;
    public int flagColumn;
    public byte difficulty2;
    public int ammo;
    public static int lockA = 0;
    public static int accel = 0;
    public static int bestScore = 0;

    /**
     * Per-frame state machine for one racer. State 0 is the intro, 1 spawns arrows before play, 2
     * takes input, 3 plays the chosen animation, 4 shows results, 5 is the cutscene, 6 draws only
     * the backdrop and 7 shows text 150 with lastText. Animations come from bank 16384.
     * runBonusRowState is the same machine on bank 24576 with states 10 to 18.
     */
    private void runRowState(Graphics graphics, int index) {
        // racers[index][6] holds the current state, racers[index][5] its counter
        int state = racers[index][6];
        drawGround(graphics);
        switch (state) {
            case 0: {
                drawBackdrop(graphics);
                // The layout is built only on the first frame. The state lasts 21 frames because
                // the counter must exceed 20.
                if (racers[index][5] == 0) {
                    drawLayout();
                }
                racers[index][5]++;
                if (racers[index][5] > 20) {
                    racers[index][5] = 0;
                    racers[index][6] = 1;
                    hitCount2 = 0;
                    maxHits = 0;
                    // countdown is derived as nextLevel + 40, so -40 here starts it at 0.
                    nextLevel = -40;
                    currentAnim = 1;
                    setAnimation(index, 16384, 1);
                    selectedIndex = 4;
                    lockA = selectedIndex == 4 ? 10 : 200;
                    bufferF = 3;
                    bufferA = 0;
                    bonusTimer = 20;
                    bufferC = 0;
                    return;
                }
                break;
            }
            case 1: {
                // The new state takes effect only on the next call. The rest of this frame still
                // runs as state 1, and a later assignment in it wins.
                if (grabbed && bounceB < 3) {
                    racers[index][6] = 7;
                }
                drawBackdrop(graphics);
                countdown = nextLevel + 40;
                drawCountdown(graphics, countdown);
                racers[index][5]++;
                // With ammo, an arrow spawns every 16 frames. Without ammo, the gap is 16 +
                // bonusTimer frames, and bonusTimer drops by 5 per spawn. Starting from 20, the
                // gaps are 36, 31, 26 and 21 frames, then 16.
                if (racers[index][5] > 15 && ammo > 0) {
                    spawnArrow(0);
                    racers[index][5] = 0;
                } else if (racers[index][5] > 15 + bonusTimer) {
                    if (bonusTimer > 0) {
                        bonusTimer -= 5;
                    }
                    // In the no-ammo branch, no arrow spawns once bufferG reaches 8, but the timer
                    // still resets.
                    if (bufferG < 8) {
                        spawnArrow(0);
                    }
                    racers[index][5] = 0;
                }
                // Reaching 10 on bufferG ends this state. With time left, the cutscene plays
                // first. Otherwise the counter is set to 50, so state 4 shows results on its very
                // next frame.
                if (bufferG >= 10) {
                    countdown = 40 + nextLevel;
                    if (countdown > 0) {
                        nextLevel = 0;
                        inputState = -1;
                        selectedIndex = -100;
                        racers[index][6] = 5;
                        racers[index][5] = 0;
                        lockA = 0;
                        return;
                    }
                    racers[index][5] = 50;
                    racers[index][6] = 4;
                    return;
                }
                break;
            }
            case 2: {
                if (grabbed && bounceB < 3) {
                    racers[index][6] = 7;
                }
                // Clears colArray one entry every 6 frames, from colD down to index 0. colFlag
                // drops after index 0 is cleared, and colD never goes below 0.
                if (colFlag) {
                    colE++;
                    if (colE > 5 && colD >= 0) {
                        colArray[colD] = -1;
                        if (colD == 0) {
                            colFlag = false;
                        }
                        if (colD > 0) {
                            colD--;
                        }
                        colE = 0;
                    }
                }
                drawBackdrop(graphics);
                frameTicks++;
                // countdown drops by one every 41 frames, since frameTicks resets only after
                // passing 40.
                if (frameTicks > 40) {
                    frameTicks = 0;
                    countdown--;
                }
                drawCountdown(graphics, countdown);
                // selectedIndex -100 opens a 31-frame window (counter 0 to 30). With ammo, it
                // spawns arrows at counter 0, 15 and 30; without ammo, only at 0.
                if (selectedIndex == -100 && !alert) {
                    fireCount = 0;
                    fireBonus = 0;
                    isPausing = true;
                    racers[index][5] = 0;
                    menuIndex = 0;
                    difficultyBonus = 0;
                }
                if (isPausing && menuIndex == 0) {
                    if (racers[index][5] % 15 == 0 && ammo > 0) {
                        spawnArrow(1);
                        bufferE = 0;
                    } else if (racers[index][5] % 50 == 0) {
                        spawnArrow(1);
                        bufferE = 0;
                    }
                    racers[index][5]++;
                    if (racers[index][5] > 30) {
                        racers[index][5] = 0;
                        isPausing = false;
                    }
                }
                // On a completed action, the next animation comes from animSequence indexed by
                // hitCount2 (3, 2, 4). Past its end, the run finishes with 6 if anything was
                // cleared and with 5 otherwise.
                if (inputState == 0 && getAnimFrame(index) + animStep >= getTimeLimit(currentAnim)) {
                    if (hitCount2 < animSequence.length) {
                        currentAnim = animSequence[hitCount2];
                    } else if (clearCount > 0) {
                        currentAnim = 6;
                    } else {
                        currentAnim = 5;
                    }
                    if (fireCount == 3) {
                        queueEvent(12, 0, 59, 222, 0, 0, 0);
                        bestScore = resolveSprite(1, 2, 1, 0);
                        fireCount = 0;
                    }
                    // Each step where maxHits still equals hitCount2 adds 125 to bonus2, so eight
                    // such steps reach the 1000 cap.
                    if (bonus2 < 1000) {
                        if (maxHits == hitCount2) {
                            bonus2 += 125;
                        }
                        if (bonus2 >= 1000) {
                            bonus2 = 1000;
                        }
                    }
                    comboCount2 = 0;
                    inputState = -1;
                    setAnimation(index, 16384, currentAnim);
                    racers[index][6] = 3;
                    colFlag = true;
                }
                // inputState 1 restarts the sequence from its first step and counts a clear.
                if (inputState == 1) {
                    if (maxHits == hitCount2) {
                        maxHits++;
                    }
                    colFlag = true;
                    colE = 0;
                    inputState = -1;
                    hitCount2 = 0;
                    clearCount++;
                }
                if (countdown <= 0) {
                    racers[index][6] = 3;
                    return;
                }
                break;
            }
            case 3: {
                drawBackdrop(graphics);
                frameTicks++;
                if (frameTicks > 40) {
                    frameTicks = 0;
                    countdown--;
                }
                drawCountdown(graphics, countdown);
                lockA += accel;
                // Once the animation ends, animations 5 and 6 end the run. Otherwise, time left
                // returns to state 2 on animation 1, and no time left plays animation 6 and moves
                // to results.
                if (getAnimFrame(index) + animStep >= getTimeLimit(currentAnim)) {
                    if (maxHits == hitCount2) {
                        maxHits++;
                    }
                    hitCount2++;
                    racers[index][5] = 0;
                    selectedIndex = -100;
                    if (countdown <= 0) {
                        setAnimation(index, 16384, 6);
                        racers[index][6] = 4;
                    }
                    if (currentAnim == 5 || currentAnim == 6) {
                        racers[index][6] = 4;
                        return;
                    }
                    if (countdown > 0) {
                        racers[index][6] = 2;
                        setAnimation(index, 16384, 1);
                        currentAnim = 1;
                        lockA = -20;
                        accel = 0;
                        return;
                    }
                }
                break;
            }
            case 4: {
                racers[index][5]++;
                // Results wait 51 frames. With entityCount 0, the player's score goes straight
                // into the first lockCodes pair with code 0 instead of the high-score table.
                if (racers[index][5] > 50) {
                    computeRanks();
                    if (entityCount == 0) {
                        focusIndex = 0;
                        dirX = (byte) focusIndex;
                        lockCodes[focusIndex] = 0;
                        lockCodes[focusIndex + 1] = bonus2;
                    } else {
                        insertFinalScore(bonus2);
                    }
                    buttonPressed = true;
                    stopSound();
                    resetEventQueue();
                }
                break;
            }
            case 5: {
                drawCutscene(graphics);
                // animPhase 3 ends the cutscene and resumes input in state 2. Setting
                // selectedIndex to -100 opens a new arrow window there.
                if (animPhase == 3) {
                    racers[index][5] = 0;
                    racers[index][6] = 2;
                    selectedIndex = -100;
                    bufferC = 0;
                    bufferD = -1;
                    return;
                }
                break;
            }
            case 6: {
                drawBackdrop(graphics);
                return;
            }
            case 7: {
                drawBackdrop(graphics);
                drawCountdown(graphics, nextLevel + 40);
                drawText(graphics, new StringBuffer().append(getText(150)).append(" ").append(lastText).toString(), 64, 240, 17, 1, 0);
                return;
            }
        }
    }

    /**
     * Marks all four pairs empty, so initSlots refills them.
     */
    private static void clearSlots() {
        for (int slot = 0; slot < lockCodes.length; slot++) {
            lockCodes[slot] = -1;
        }
    }

    /**
     * Fills each empty (-1) lockCodes pair with code 3, 4, 5 or 6 (slot / 2 + 3). Its score is the
     * previous pair's score plus randomRange(0, 50), and a tie with the previous score gets a
     * second random amount. Pairs already filled are kept and set the base for the next one.
     */
    private void initSlots() {
        int lastScore = 0;
        for (int slot = 0; slot < lockCodes.length; slot += 2) {
            if (lockCodes[slot] == -1) {
                lockCodes[slot] = (slot >> 1) + 3;
                lockCodes[slot + 1] = lastScore + randomRange(0, 50);
                if (lastScore == lockCodes[slot + 1]) {
                    lockCodes[slot + 1] += randomRange(0, 50);
                }
                lastScore = lockCodes[slot + 1];
            } else {
                lastScore = lockCodes[slot + 1];
            }
        }
        insertScore();
    }

    /**
     * Medals 0 to 2 each set their own flag and play animation 995, 994 or 993. The variant is 0
     * to 2, or 3 to 5 when difficulty2 is nonzero. Setting one flag leaves the others as they are,
     * and any other value clears all three.
     */
    private void showMedal(int medal) {
        switch (medal) {
            case 0: {
                finished = true;
                setAnimation(995, 0x2800, difficulty2 == 0 ? 0 : 3);
                return;
            }
            case 1: {
                flagOver = true;
                setAnimation(994, 0x2800, difficulty2 == 0 ? 1 : 4);
                return;
            }
            case 2: {
                finished2 = true;
                setAnimation(993, 0x2800, difficulty2 == 0 ? 2 : 5);
                return;
            }
            default: {
                finished2 = false;
                flagOver = false;
                finished = false;
                return;
            }
        }
    }

    /**
     * Merges the four (code, score) pairs of lockCodes into highScores, where a lower score ranks
     * higher. Each score goes in at the first rank whose entry it is below, and every later entry
     * moves down one, so the entry at rank 9 drops off. The pair whose code matches the stage's
     * player code also moves the name table through shiftNameEntries and sets focusIndex to its
     * rank. That code is 3 on stage 4, 11 on stage 5 and 0 otherwise.
     */
    private void insertScore() {
        int found = 0;
        int carried = 0;
        int spare = 0;
        for (int slot = 0; slot < lockCodes.length; slot += 2) {
            for (int rank = 0; rank < highScores.length; rank++) {
                if (lockCodes[slot + 1] < highScores[rank] && found == 0) {
                    carried = lockCodes[slot + 1];
                    found = 1;
                    int medalType = 0;
                    if (stageIndex == 4) {
                        medalType = 3;
                    } else if (stageIndex == 5) {
                        medalType = 11;
                    }
                    if (lockCodes[slot] == medalType) {
                        new StringBuffer("HEre is the root ").append(slot).append(" :: ").append(rank).toString();
                        focusIndex = rank;
                        dirX = (byte) focusIndex;
                        if (cutsceneSprites == null) {
                            cutsceneSprites = loadSprites(10241);
                        }
                        new StringBuffer("Medal for the player is ").append(finished).append(flagOver).append(finished2).append("\t\t").append(focusIndex).append("\t\t").append(dirX).toString();
                        shiftNameEntries(rank);
                    }
                }
                // Once found is set, every remaining rank swaps with carried, which pushes entries
                // down. found resets for each pair, so each pair is inserted on its own.
                if (found != 0) {
                    int tmp = highScores[rank];
                    highScores[rank] = carried;
                    carried = tmp;
                }
            }
            found = 0;
        }
        // With entityCount 0, focusIndex holds the slot index of the player's pair (0, 2, 4 or 6),
        // not a rank.
        if (entityCount == 0) {
            for (int slot = 0; slot < lockCodes.length; slot += 2) {
                int medalType = 0;
                if (stageIndex == 4) {
                    medalType = 3;
                } else if (stageIndex == 5) {
                    medalType = 11;
                }
                if (lockCodes[slot] == medalType) {
                    focusIndex = slot;
                    dirX = (byte) focusIndex;
                }
            }
            return;
        } else if (focusIndex == -1) {
            focusIndex = 9;
            shiftNameEntries(9);
            int medalType = 0;
            if (stageIndex == 4) {
                medalType = 3;
            } else if (stageIndex == 5) {
                medalType = 11;
            }
            for (int slot = 0; slot < lockCodes.length; slot += 2) {
                if (lockCodes[slot] == medalType) {
                    highScores[9] = lockCodes[slot + 1];
                }
            }
        }
    }

    /**
     * Inserts the player's score into highScores, where a higher score ranks higher. A score equal
     * to an existing entry goes above it, and negative scores count as 0.
     */
    private void insertFinalScore(int score) {
        if (score < 0) {
            score = 0;
        }
        int placed = 0;
        int carried = 0;
        int unused2 = 0;
        for (int rank = 0; rank < highScores.length; rank++) {
            if (score >= highScores[rank] && placed == 0) {
                carried = score;
                placed = 1;
                new StringBuffer("HEre is the root  :: ").append(rank).toString();
                focusIndex = rank;
                dirX = (byte) focusIndex;
                if (cutsceneSprites == null) {
                    cutsceneSprites = loadSprites(10241);
                }
                shiftNameEntries(rank);
            }
            if (placed != 0) {
                int tmp = highScores[rank];
                highScores[rank] = carried;
                carried = tmp;
            }
        }
        // The fallback to rank 9 happens only while focusIndex is still -1, so it must be reset
        // before this call or a stale rank is kept.
        if (focusIndex == -1) {
            focusIndex = 9;
            shiftNameEntries(9);
            highScores[9] = score;
        }
        for (int rank = 0; rank < highScores.length; rank++) {
            new StringBuffer(String.valueOf(rank)).append("Final score on the screen :").append(highScores[rank]).toString();
        }
    }

    /**
     * Inserts the player's name, flag position (col, flagColumn) and its label at row, and shifts
     * the following rows down by one. The value in the last row visited is dropped. difficulty2 0
     * uses maleNames and any other value uses femaleNames. Names are reached through nameIndices,
     * so the name arrays themselves are rewritten. Only rows 0 to 15 are visited, since the bound
     * is maleNames.length - 1, so a larger row changes nothing.
     */
    private void shiftNameEntries(int row) {
        String name2 = "";
        String spare = "";
        int cx = 0;
        int cy = 0;
        int found = 0;
        for (int i = 0; i < maleNames.length - 1; i++) {
            if (i == row && found == 0) {
                found = 1;
                if (difficulty2 == 0) {
                    name2 = maleNames[nameIndices[i]];
                } else {
                    name2 = femaleNames[nameIndices[i]];
                }
                spare = labels[i];
                cx = animX[i];
                cy = animY[i];
                if (difficulty2 == 0) {
                    maleNames[nameIndices[i]] = playerName;
                } else {
                    femaleNames[nameIndices[i]] = playerName;
                }
                animX[i] = col;
                animY[i] = flagColumn;
                // LABELS is indexed by flagColumn first, then col.
                labels[i] = GameData.LABELS[flagColumn][col];
            } else if (found != 0) {
                String tmpName;
                if (difficulty2 == 0) {
                    tmpName = maleNames[nameIndices[i]];
                    maleNames[nameIndices[i]] = name2;
                } else {
                    tmpName = femaleNames[nameIndices[i]];
                    femaleNames[nameIndices[i]] = name2;
                }
                name2 = tmpName;
                String tmpLabel = labels[i];
                labels[i] = spare;
                spare = tmpLabel;
                int tmpX = animX[i];
                int tmpY = animY[i];
                animX[i] = cx;
                animY[i] = cy;
                cx = tmpX;
                cy = tmpY;
            }
        }
    }

    /**
     * Places the player among four result slots by bonus2: 900 and up is slot 0, 700 to 899 is
     * slot 1, 600 to 699 is slot 2 and below 600 is slot 3. Each slot scores (br - slot) *
     * scoreStep + bonus2, capped at 1000. Slots above the player therefore score higher and slots
     * below score lower.
     */
    private void computeRanks() {
        idList = refreshIds(idList);
        int br = 0;
        if (bonus2 >= 600 && bonus2 < 700) {
            br = 2;
        } else if (bonus2 >= 700 && bonus2 < 900) {
            br = 1;
        } else if (bonus2 >= 900) {
            br = 0;
        } else if (bonus2 < 600) {
            br = 3;
        }
        for (int slot = 0; slot < 4; slot++) {
            if (slot == br) {
                new StringBuffer("playerIndex : ").append(br).toString();
                // -99 marks the player's slot. Each pass writes slot and slot + 1, so the next
                // pass overwrites slot + 1, and buttonStates[4] keeps the value from the last
                // pass.
                buttonStates[slot] = -99;
                buttonStates[slot + 1] = -99;
                animX[slot] = 0;
                animY[slot] = 0;
                labels[slot] = GameData.LABELS[animY[slot]][animX[slot]];
            } else {
                buttonStates[slot] = idList[slot + 3];
                buttonStates[slot + 1] = idList[slot + 3];
                animX[slot] = randomRange(0, 4);
                animY[slot] = randomRange(0, 5);
                labels[slot] = GameData.LABELS[animY[slot]][animX[slot]];
            }
            // Example: bonus2 750, br 1 and scoreStep 50 give slot 0 a score of 800 and slot 1 a
            // score of 750. scoreStep is static and grows by a random amount for every slot, so
            // the gaps widen from round to round.
            int score = (br - slot) * scoreStep;
            scoreStep += randomRange(0, 20);
            // When the player is last, every other slot is lifted by 600 - bonus2. With bonus2 400
            // and scoreStep 50, slot 0 gets 3*50 + 200 + 400 = 750.
            if (br == 3 && br != slot) {
                score += 600 - bonus2;
            }
            keyMap[slot] = score + bonus2;
            if (keyMap[slot] > 1000) {
                keyMap[slot] = 1000;
            }
        }
    }

    private void runBonusRowState(Graphics graphics, int index) {
        // racers[index][6] holds the current state, racers[index][5] its counter
        switch (racers[index][6]) {
            // Same as state 0, but play starts on animation 8 in bank 24576.
            case 10: {
                drawBackdrop(graphics);
                if (racers[index][5] == 0) {
                    drawLayout();
                }
                racers[index][5]++;
                if (racers[index][5] > 20) {
                    racers[index][5] = 0;
                    racers[index][6] = 11;
                    hitCount2 = 0;
                    maxHits = 0;
                    nextLevel = -40;
                    currentAnim = 8;
                    setAnimation(index, 24576, currentAnim);
                    selectedIndex = 4;
                    lockA = selectedIndex == 4 ? 10 : 200;
                    bufferF = 3;
                    bufferA = 0;
                    bufferC = 0;
                    return;
                }
                break;
            }
            case 11: {
                if (grabbed && bounceB < 3) {
                    racers[index][6] = 18;
                }
                drawBackdrop(graphics);
                countdown = nextLevel + 40;
                drawCountdown(graphics, countdown);
                racers[index][5]++;
                if (racers[index][5] > 15 && ammo > 0) {
                    spawnArrow(0);
                    racers[index][5] = 0;
                } else if (racers[index][5] > 15 + bonusTimer) {
                    if (bonusTimer > 0) {
                        bonusTimer -= 5;
                    }
                    if (bufferG < 8) {
                        spawnArrow(0);
                    }
                    racers[index][5] = 0;
                }
                // Animation 8 is replaced by 10 once it has run its length.
                if (currentAnim == 8 && getAnimFrame(index) + animStep >= getBonusValue(currentAnim)) {
                    currentAnim = 10;
                    setAnimation(index, 24576, currentAnim);
                }
                // With time left, this goes to state 17, which lets the current animation finish
                // before the cutscene.
                if (bufferG >= 10) {
                    countdown = 40 + nextLevel;
                    if (countdown > 0) {
                        nextLevel = 0;
                        selectedIndex = -100;
                        racers[index][6] = 17;
                        racers[index][5] = 0;
                        return;
                    }
                    racers[index][6] = 14;
                    racers[index][5] = 50;
                    return;
                }
                break;
            }
            case 12: {
                if (grabbed && bounceB < 3) {
                    racers[index][6] = 18;
                }
                if (colFlag) {
                    colE++;
                    if (colE > 5 && colD >= 0) {
                        colArray[colD] = -1;
                        if (colD == 0) {
                            colFlag = false;
                        }
                        if (colD > 0) {
                            colD--;
                        }
                        colE = 0;
                    }
                }
                drawBackdrop(graphics);
                frameTicks++;
                if (frameTicks > 40) {
                    frameTicks = 0;
                    countdown--;
                }
                drawCountdown(graphics, countdown);
                // A clear with exactly three hits plays animation 9. cancelFlag returns to
                // animation 1 when that animation ends.
                if (inputState == 1 && hitCount2 == 3) {
                    cancelFlag = true;
                    new StringBuffer("actionHandle :").append(hitCount2).toString();
                    currentAnim = 9;
                    setAnimation(index, 24576, currentAnim);
                }
                if (cancelFlag && getAnimFrame(index) + animStep >= getBonusValue(currentAnim)) {
                    cancelFlag = false;
                    currentAnim = 1;
                    setAnimation(index, 24576, currentAnim);
                }
                if (selectedIndex == -100 && !alert) {
                    fireCount = 0;
                    fireBonus = 0;
                    isPausing = true;
                    racers[index][5] = 0;
                    menuIndex = 0;
                    difficultyBonus = 0;
                }
                if (isPausing && menuIndex == 0) {
                    if (racers[index][5] % 15 == 0 && ammo > 0) {
                        spawnArrow(1);
                        bufferE = 0;
                    } else if (racers[index][5] % 50 == 0) {
                        spawnArrow(1);
                        bufferE = 0;
                    }
                    racers[index][5]++;
                    if (racers[index][5] > 30) {
                        racers[index][5] = 0;
                        isPausing = false;
                    }
                }
                if (inputState == 0 && getAnimFrame(index) + animStep >= getBonusValue(currentAnim)) {
                    if (hitCount2 < GameData.BONUS_ANIM_SEQUENCE.length) {
                        currentAnim = GameData.BONUS_ANIM_SEQUENCE[hitCount2];
                    } else if (clearCount > 0) {
                        currentAnim = 6;
                    } else {
                        currentAnim = 5;
                    }
                    if (fireCount == 3) {
                        queueEvent(12, 0, 59, 222, 0, 0, 0);
                        bestScore = resolveSprite(1, 2, 1, 0);
                        fireCount = 0;
                    }
                    if (bonus2 < 1000) {
                        if (maxHits == hitCount2) {
                            bonus2 += 125;
                        }
                        if (bonus2 >= 1000) {
                            bonus2 = 1000;
                        }
                    }
                    comboCount2 = 0;
                    inputState = -1;
                    setAnimation(index, 24576, currentAnim);
                    racers[index][6] = 13;
                    colFlag = true;
                }
                if (inputState == 1) {
                    // In this mode, maxHits grows on a clear only while bonus2 is positive.
                    if (bonus2 > 0) {
                        if (maxHits == hitCount2) {
                            maxHits++;
                        }
                        if (bonus2 < 0) {
                            bonus2 = 0;
                        }
                    }
                    colFlag = true;
                    colE = 0;
                    inputState = -1;
                    hitCount2 = 0;
                    clearCount++;
                }
                if (countdown <= 0) {
                    racers[index][6] = 13;
                    return;
                }
                break;
            }
            case 13: {
                drawBackdrop(graphics);
                frameTicks++;
                if (frameTicks > 40) {
                    frameTicks = 0;
                    countdown--;
                }
                drawCountdown(graphics, countdown);
                lockA += accel;
                if (getAnimFrame(index) + animStep >= getBonusValue(currentAnim)) {
                    if (maxHits == hitCount2) {
                        maxHits++;
                    }
                    hitCount2++;
                    racers[index][5] = 0;
                    selectedIndex = -100;
                    if (countdown <= 0) {
                        new StringBuffer("actionHandle :: ").append(hitCount2).toString();
                        // Out of time, animation 12 plays for three hits or fewer and 6 plays
                        // otherwise.
                        if (hitCount2 <= 3) {
                            setAnimation(index, 24576, 12);
                        } else {
                            setAnimation(index, 24576, 6);
                        }
                        racers[index][6] = 14;
                    }
                    if (currentAnim == 5 || currentAnim == 6) {
                        racers[index][6] = 14;
                        return;
                    }
                    if (countdown > 0) {
                        new StringBuffer("Perform action :").append(currentAnim).toString();
                        // After the action, animations 2 and 3 fall back to 1, and 4 falls back to
                        // 11.
                        if (currentAnim == 2) {
                            currentAnim = 1;
                        } else if (currentAnim == 3) {
                            currentAnim = 1;
                        } else if (currentAnim == 4) {
                            currentAnim = 11;
                        }
                        racers[index][6] = 12;
                        setAnimation(index, 24576, currentAnim);
                        lockA = -20;
                        accel = 0;
                        return;
                    }
                }
                break;
            }
            case 14: {
                racers[index][5]++;
                if (racers[index][5] > 50) {
                    computeRanks();
                    if (entityCount == 0) {
                        focusIndex = 0;
                        dirX = (byte) focusIndex;
                        lockCodes[focusIndex] = 0;
                        lockCodes[focusIndex + 1] = bonus2;
                    } else {
                        insertFinalScore(bonus2);
                    }
                    buttonPressed = true;
                    stopSound();
                    resetEventQueue();
                }
                break;
            }
            case 15: {
                drawCutscene(graphics);
                if (animPhase == 3) {
                    racers[index][5] = 0;
                    racers[index][6] = 12;
                    selectedIndex = -100;
                    bufferC = 0;
                    bufferD = -1;
                    return;
                }
                break;
            }
            case 16: {
                drawBackdrop(graphics);
                return;
            }
            // Waits for the current animation to end, then starts the cutscene in state 15.
            case 17: {
                racers[index][5]++;
                if (getAnimFrame(index) + animStep >= getBonusValue(currentAnim)) {
                    inputState = -1;
                    nextLevel = 0;
                    selectedIndex = -100;
                    currentAnim = 1;
                    setAnimation(index, 24576, currentAnim);
                    racers[index][6] = 15;
                    racers[index][5] = 0;
                    lockA = 0;
                    return;
                }
                break;
            }
            case 18: {
                drawBackdrop(graphics);
                drawCountdown(graphics, countdown);
                drawText(graphics, new StringBuffer().append(getText(150)).append(" ").append(lastText).toString(), 64, 240, 17, 1, 0);
                return;
            }
        }
    }

    /**
     * Draws a two-pixel bar, dark then light green, up to 58 pixels long at value 100. Values
     * above 100 are clamped, and 0 or below draws nothing. Example: value 50 gives 29 pixels.
     */
    private static void drawBar(Graphics graphics, int value, int x, int y) {
        if (value > 100) {
            value = 100;
        } else if (value <= 0) {
            return;
        }
        int width = 58 * value / 100;
        graphics.setColor(102, 183, 48);
        graphics.drawLine(x, y, x + width, y);
        graphics.setColor(161, 224, 99);
        graphics.drawLine(x, y + 1, x + width, y + 1);
    }

    /**
     * Same bar at the fixed position (35, 116). value is clamped to 0..100, so 0 still draws the
     * first pixel of each line.
     */
    private static void drawFixedBar(Graphics graphics, int value) {
        if (value > 100) {
            value = 100;
        } else if (value < 0) {
            value = 0;
        }
        int width = 58 * value / 100;
        graphics.setColor(102, 183, 48);
        graphics.drawLine(35, 116, 35 + width, 116);
        graphics.setColor(161, 224, 99);
        graphics.drawLine(35, 117, 35 + width, 117);
    }
}
