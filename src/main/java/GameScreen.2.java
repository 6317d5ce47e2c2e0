import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SpriteCanvas implements GameData {

    public static Image spriteSheet;
    public static Image arrowImage;
    public static Image iconImage;
    public static Image hudImage;
    public static int frameTick;
    public static int arrowOffsetY;
    public int[][] racers;
    public int entityCount;
    public int stageIndex = 0;
    private int animStep = 0;
    public boolean finished3 = false;
    public int[] levelTimes;
    public int pendingScore;
    public int cellWidth = 10;
    public int cellHeight = 10;
    public static int finishLine = 0;
    public static boolean bossAlerted = false;
    public static boolean debugMode2 = false;
    public static int lastKey2 = -99;
    public static int hitCount = 0;
    public static boolean musicOn = true;
    public static int cursorCol = 0;
    public static boolean dirty = false;
    public static int animFrame2 = 0;
    public boolean ambushReady = false;
    public boolean blocked = false;
    public boolean backHeld = false;
    public int escapeCount = 0;
    public static int countdown = 40;
    public static boolean buttonPressed = false;
    public static int bufferPos = 0;
    public static int viewOffsetX = 0;
    public static int cameraBase = 0;
    public static int extraOffset = 0;
    public byte difficulty2;
    /**
     * Runs one tick for one racer row: it draws the minimap dot, then advances the row's phase in
     * column 6, using column 5 as its tick timer.
     */
    private void updateUnit(Graphics graphics, int unit) {
        int phase = racers[unit][6];
        if (unit > 7 && debugMode2) {
            // Screen x is always viewOffsetX + column 1 - cameraBase. The minimap adds (2000 -
            // finishLine) so that positions are measured against the finish line.
            int displayDx = viewOffsetX + racers[unit][1] - cameraBase + (2000 - finishLine);
            if (extraOffset != 0) {
                displayDx += extraOffset;
            }
            // Scales 2000 units to 64 pixels. For example, displayDx 1000 gives mapX 32 and a dot
            // at x 64. Dots at x 100 or beyond are not drawn.
            int mapX = (displayDx * 64) / 2000;
            if (32 + mapX < 100) {
                int centerX = 32 + mapX;
                // Rows sit 3 pixels apart, so unit 8 is at y 7 and unit 11 at y 16. Unit 11 is
                // drawn red and the others yellow.
                int centerY = 7 + (unit - 8) * 3;
                if (unit != 11) {
                    graphics.setColor(0x00FFFF00);
                    graphics.fillRect(centerX, centerY, 2, 2);
                } else {
                    graphics.setColor(0x00FF0000);
                    graphics.fillRect(centerX, centerY, 2, 2);
                }
            }
        }
        // Once bufferPos reaches 15, only the minimap is still drawn. Phase logic stops for every
        // unit.
        if (bufferPos >= 15) {
            return;
        }
        if (phase == -10) {
            int dx = viewOffsetX + racers[unit][1] - cameraBase;
            // A row in phase -10 that falls more than 15 pixels off the left edge jumps 350 ahead.
            // escapeCount is shared by all units, so after 32 jumps in total no row is moved
            // again.
            if (dx >= -15 || escapeCount > 31) {
                return;
            }
            ++escapeCount;
            racers[unit][1] += 175 + 175;
            return;
        }
        if (phase == 15) {
            int dx2 = viewOffsetX + racers[unit][1] - cameraBase;
            // Phase 15 changes to -10 the first time the row leaves the screen on the left, under
            // the same shared 32-jump cap.
            if (dx2 < -15 && escapeCount <= 31) {
                racers[unit][6] = -10;
                racers[unit][3] = 3;
                this.setSpriteFrame(unit, 9216, racers[unit][3]);
                racers[unit][1] += 175 + 175;
                ++escapeCount;
            }
            return;
        }
        switch (phase) {
            case 10: {
                musicOn = true;
                if (unit == 11) {
                    drawArrowCounter(graphics, 56, 270);
                }
                ++racers[unit][5];
                if (racers[unit][5] > 20) {
                    lastKey2 = 127;
                }
                // After 20 ticks lastKey2 becomes 127. After more than 40 ticks the row moves to
                // phase 11, and its timer and countdown are reset.
                if (racers[unit][5] <= 40) {
                    break;
                }
                lastKey2 = 128;
                hitCount = 0;
                animFrame2 = difficulty2 == 0 ? 2 : 13;
                racers[unit][3] = animFrame2;
                this.setSpriteFrame(unit, 9216, racers[unit][3]);
                racers[unit][6] = 11;
                racers[unit][5] = 0;
                countdown = 0;
                break;
            }
            case 11: {
                if (unit == 11) {
                    drawArrowCounter(graphics, 56, 270);
                }
                ++racers[unit][5];
                // Units other than 11 move on after 25 ticks, but only while blocked is false.
                // Unit 11 moves on at once when dirty is set, and otherwise after 25 ticks.
                if (racers[unit][5] > 25 && unit != 11 && !blocked) {
                    bossAlerted = true;
                    lastKey2 = 130;
                    hitCount = 0;
                    animFrame2 = difficulty2 == 0 ? 0 : 11;
                    racers[unit][1] += 20;
                    racers[unit][3] = animFrame2;
                    this.setSpriteFrame(unit, 9216, racers[unit][3]);
                    // The random restart of the timer keeps rows from changing speed on the same
                    // tick.
                    racers[unit][5] = randomRange(0, 50);
                    racers[unit][6] = 12;
                    backHeld = false;
                    break;
                }
                if (unit == 11 && dirty || unit == 11 && !dirty && racers[unit][5] > 25) {
                    animFrame2 = difficulty2 == 0 ? 0 : 11;
                    racers[unit][1] += 20;
                    racers[unit][3] = animFrame2;
                    this.setSpriteFrame(unit, 9216, racers[unit][3]);
                    racers[unit][5] = randomRange(0, 50);
                    racers[unit][6] = 12;
                    break;
                }
                break;
            }
            case 12: {
                ++hitCount;
                // After more than 25 ticks in this phase, debugMode2 is turned on, and that is
                // what makes the minimap appear.
                if (hitCount > 25 && !debugMode2) {
                    debugMode2 = true;
                    hitCount = 0;
                }
                drawFixedBar(graphics, countdown);
                if (racers[unit][0] == -1 && ambushReady) {
                    ambushReady = false;
                    racers[unit][2] = 129;
                    racers[unit][3] = difficulty2 == 0 ? 7 : 16;
                    this.setSpriteFrame(unit, 9216, racers[unit][3]);
                    racers[unit][6] = 13;
                } else if (racers[unit][0] != -1) {
                    int selfX = viewOffsetX + racers[unit][1] - cameraBase;
                    // (11 - unit) << 1 selects the two rows that belong to this unit. Unit 8 uses
                    // rows 6 and 7, unit 9 uses 4 and 5, unit 10 uses 2 and 3, and unit 11 uses 0
                    // and 1.
                    int leadX = viewOffsetX + racers[11 - unit << 1][1] - cameraBase;
                    int trailX = viewOffsetX + racers[(11 - unit << 1) + 1][1] - cameraBase;
                    // A row whose column 0 is not -1 changes to phase 13 when it is less than 35
                    // pixels behind either of its two rows.
                    if (selfX > leadX - 35 && selfX < leadX || selfX > trailX - 35 && selfX < trailX) {
                        this.setFrameSprite(unit);
                        racers[unit][3] = difficulty2 == 0 ? 7 : 16;
                        this.setSpriteFrame(unit, 9216, racers[unit][3]);
                        racers[unit][6] = 13;
                    }
                }
                ++racers[unit][5];
                // Every 30 or more ticks the speed level rises by one, up to a cap of 6. Past the
                // cap it is set to 5 or 7 instead, but only when unit 11 is to the left of this
                // row. For unit 11 itself that comparison is never true.
                if (racers[unit][0] != -1 && racers[unit][5] > 30) {
                    racers[unit][5] = randomRange(0, 30);
                    ++racers[unit][8];
                    if (racers[unit][8] > 6) {
                        racers[unit][8] = 6;
                        if (viewOffsetX + racers[11][1] - cameraBase < viewOffsetX + racers[unit][1] - cameraBase) {
                            racers[unit][8] = !backHeld ? 5 : 7;
                        }
                    }
                    this.setSpeedLevel(racers[unit][8], unit);
                } else if (racers[unit][0] == -1) {
                    // Rows whose column 0 is -1 get their level from countdown in these bands: 0–9
                    // gives 3, 10–29 gives 4, 30–49 gives 5, 50–79 gives 6, and 80–99 gives 7. Any
                    // other value keeps the previous level.
                    if (countdown >= 0 && countdown < 10) {
                        racers[unit][8] = 3;
                    } else if (countdown >= 10 && countdown < 30) {
                        racers[unit][8] = 4;
                    } else if (countdown >= 30 && countdown < 50) {
                        racers[unit][8] = 5;
                    } else if (countdown >= 50 && countdown < 80) {
                        racers[unit][8] = 6;
                    } else if (countdown >= 80 && countdown < 100) {
                        racers[unit][8] = 7;
                    }
                    this.setSpeedLevel(racers[unit][8], unit);
                }
                if (racers[unit][0] == -1) {
                    // Only this check adds extraOffset. The phase 13 check below does not.
                    int selfX = viewOffsetX + racers[unit][1] - cameraBase + extraOffset;
                    int leadX = viewOffsetX + racers[11 - unit << 1][1] - cameraBase;
                    int trailX = viewOffsetX + racers[(11 - unit << 1) + 1][1] - cameraBase;
                    // selfX + 2 < leadX + 12 means selfX lies in [leadX, leadX + 10). A hit counts
                    // only while the other row is in phase -10. The hit puts that row in phase 15
                    // and drops this row to level 3.
                    if (selfX >= leadX && selfX + 2 < leadX + 12 && racers[11 - unit << 1][6] == -10) {
                        backHeld = true;
                        racers[(11 - unit << 1)][6] = 15;
                        racers[(11 - unit << 1)][3] = 4;
                        this.setSpriteFrame((11 - unit << 1), 9216, racers[(11 - unit << 1)][3]);
                        // In this branch every countdown above 10 becomes 10.
                        if (countdown > 30) {
                            countdown = 10;
                        } else if (countdown > 20) {
                            countdown = 10;
                        } else if (countdown > 10) {
                            countdown = 10;
                        }
                        racers[unit][8] = 3;
                        this.setSpeedLevel(racers[unit][8], unit);
                    } else if (selfX >= trailX && selfX + 2 < trailX + 12 && racers[(11 - unit << 1) + 1][6] == -10) {
                        backHeld = true;
                        racers[((11 - unit << 1) + 1)][6] = 15;
                        racers[((11 - unit << 1) + 1)][3] = 4;
                        this.setSpriteFrame((11 - unit << 1) + 1, 9216, racers[(((11 - unit << 1) + 1))][3]);
                        // In this branch countdown 21 or more becomes 10, while 11 to 20 becomes
                        // 0.
                        if (countdown > 30) {
                            countdown = 10;
                        } else if (countdown > 20) {
                            countdown = 10;
                        } else if (countdown > 10) {
                            countdown = 0;
                        }
                        racers[unit][8] = 3;
                        this.setSpeedLevel(racers[unit][8], unit);
                    }
                }
                break;
            }
            case 13: {
                if (racers[unit][0] == -1) {
                    drawFixedBar(graphics, countdown);
                    // The row returns to phase 12 once its sprite y plus animStep passes the limit
                    // for its current frame.
                    if (this.getSpriteY(unit) + animStep > getScoreLimit(racers[unit][3])) {
                        racers[unit][3] = difficulty2 == 0 ? 0 : 11;
                        this.setSpriteFrame(unit, 9216, racers[unit][3]);
                        racers[unit][6] = 12;
                    }
                } else if (racers[unit][0] != -1 && this.getSpriteY(unit) + animStep > getScoreLimit(racers[unit][3])) {
                    racers[unit][3] = difficulty2 == 0 ? 0 : 11;
                    this.setSpriteFrame(unit, 9216, racers[unit][3]);
                    racers[unit][6] = 12;
                }
                if (racers[unit][0] == -1) {
                    int selfX = viewOffsetX + racers[unit][1] - cameraBase;
                    int leadX = viewOffsetX + racers[11 - unit << 1][1] - cameraBase;
                    int trailX = viewOffsetX + racers[(11 - unit << 1) + 1][1] - cameraBase;
                    if (selfX >= leadX && selfX + 2 < leadX + 12 && racers[11 - unit << 1][6] == -10) {
                        // While the sprite state is 2 to 4 no hit is taken. The break leaves the
                        // whole phase, so the trail row is not checked on this tick.
                        if (this.getSpriteState(unit) >= 2 && this.getSpriteState(unit) <= 4) {
                            break;
                        }
                        backHeld = true;
                        racers[(11 - unit << 1)][6] = 15;
                        racers[(11 - unit << 1)][3] = 4;
                        this.setSpriteFrame((11 - unit << 1), 9216, racers[(11 - unit << 1)][3]);
                        if (countdown > 30) {
                            countdown = 10;
                        } else if (countdown > 20) {
                            countdown = 10;
                        } else if (countdown > 10) {
                            countdown = 0;
                        }
                        racers[unit][8] = 3;
                        this.setSpeedLevel(racers[unit][8], unit);
                    } else if (selfX >= trailX && selfX + 2 < trailX + 12 && racers[(11 - unit << 1) + 1][6] == -10 && (this.getSpriteState(unit) < 2 || this.getSpriteState(unit) > 4)) {
                        backHeld = true;
                        racers[((11 - unit << 1) + 1)][6] = 15;
                        racers[((11 - unit << 1) + 1)][3] = 4;
                        this.setSpriteFrame((11 - unit << 1) + 1, 9216, racers[(((11 - unit << 1) + 1))][3]);
                        if (countdown > 30) {
                            countdown = 10;
                        } else if (countdown > 20) {
                            countdown = 10;
                        } else if (countdown > 10) {
                            countdown = 0;
                        }
                        racers[unit][8] = 3;
                        this.setSpeedLevel(racers[unit][8], unit);
                    }
                }
                break;
            }
            case 14: {
                drawFixedBar(graphics, countdown);
                // The row moves on to phase 16 at the same time, so each row that passes x 128
                // adds to cursorCol only once.
                if (viewOffsetX + racers[unit][1] - cameraBase > 128) {
                    ++cursorCol;
                    racers[unit][6] = 16;
                }
                break;
            }
            case 16: {
                drawFixedBar(graphics, countdown);
                // The race ends when the fourth row has passed. The results are ranked before the
                // slots are reset.
                if (cursorCol == 4) {
                    buttonPressed = true;
                    rankResults();
                    initSlots();
                    stopSound();
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    /**
     * Only units 8 to 10 get a value in column 2. Any other unit is left unchanged.
     */
    private void setFrameSprite(int unit) {
        switch (unit) {
            case 8: {
                racers[unit][2] = 84;
                break;
            }
            case 9: {
                racers[unit][2] = 99;
                break;
            }
            case 10: {
                racers[unit][2] = 115;
                break;
            }
            default: {
                return;
            }
        }
    }
    /**
     * Maps a speed level to the speed change in column 9. Level 3 gives -30, 4 gives 0, and 5 to
     * 10 give 30. Any other level leaves column 9 as it was.
     */
    private void setSpeedLevel(int level, int unit) {
        switch (level) {
            case 3: {
                racers[unit][9] = -30;
                break;
            }
            case 4: {
                racers[unit][9] = 0;
                break;
            }
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 10: {
                racers[unit][9] = 30;
                break;
            }
            default: {
                return;
            }
        }
    }
    /**
     * Returns 0 for any stage other than 7, 8 and 11, and for any slot not listed.
     */
    private int getStageDelay(int slot) {
        int delay = 0;
        if (stageIndex == 11) {
            delay = 0;
            switch (slot) {
                case 1: {
                    delay = 800;
                    break;
                }
                case 2: {
                    delay = 300;
                    break;
                }
                case 3: {
                    delay = 1000;
                    break;
                }
                case 4: {
                    delay = 1600;
                    break;
                }
                case 5: {
                    delay = 250;
                    break;
                }
                case 6: {
                    delay = 1000;
                    break;
                }
                case 7: {
                    delay = 1600;
                    break;
                }
                case 8: {
                    delay = 300;
                    break;
                }
                case 9: {
                    delay = 1250;
                    break;
                }
                case 10: {
                    delay = 1800;
                    break;
                }
                case 11: {
                    delay = 300;
                    break;
                }
                case 12: {
                    delay = 1750;
                    break;
                }
                case 13: {
                    delay = 1200;
                    break;
                }
                case 14: {
                    delay = 300;
                    break;
                }
                case 15: {
                    delay = 750;
                    break;
                }
                case 16: {
                    delay = 1850;
                    break;
                }
                case 18: {
                    delay = 750;
                    break;
                }
            }
        } else if (stageIndex == 7) {
            delay = 0;
            switch (slot) {
                case 0: 
                case 9: {
                    delay = 400;
                    break;
                }
                case 1: 
                case 10: {
                    delay = 700;
                    break;
                }
                case 2: 
                case 11: {
                    delay = 400;
                    break;
                }
                case 3: 
                case 12: {
                    delay = 400;
                    break;
                }
                case 4: 
                case 14: {
                    delay = 400;
                    break;
                }
                case 5: 
                case 15: {
                    delay = 400;
                    break;
                }
                case 6: 
                case 13: {
                    delay = 400;
                    break;
                }
            }
        } else if (stageIndex == 8) {
            delay = 0;
            switch (slot) {
                // Stage 8 uses the same values as stage 7 with the slots shifted by 16, except
                // that slots 17 and 26 depend on difficulty2.
                case 16: 
                case 25: {
                    delay = 400;
                    break;
                }
                case 17: 
                case 26: {
                    delay = difficulty2 == 0 ? 750 : 700;
                    break;
                }
                case 18: 
                case 27: {
                    delay = 400;
                    break;
                }
                case 19: 
                case 28: {
                    delay = 400;
                    break;
                }
                case 20: 
                case 29: {
                    delay = 400;
                    break;
                }
                case 21: 
                case 30: {
                    delay = 400;
                    break;
                }
                case 22: 
                case 31: {
                    delay = 400;
                    break;
                }
            }
        }
        return delay;
    }
    /**
     * The angle is in degrees and is wrapped only once, so inputs from -360 to 719 are handled.
     * The table values are divided by 10000 and indexed from 0 to 90. For example, angle 0 returns
     * length * SINE_TABLE[90] / 10000.
     */
    private static int getCosComponent(int length, int angle) {
        if (angle >= 360) {
            angle -= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return length * SINE_TABLE[90 - angle] / 10000;
        }
        if (angle > 90 && angle <= 180) {
            return -length * SINE_TABLE[angle - 90] / 10000;
        }
        if (angle > 180 && angle <= 270) {
            return -length * SINE_TABLE[270 - angle] / 10000;
        }
        if (angle > 270 && angle <= 360) {
            return length * SINE_TABLE[angle - 270] / 10000;
        }
        return 0;
    }
    /**
     * Angles from 0 to 180 give negative results, which matches screen y growing downward. The
     * table is indexed the same way as in getCosComponent.
     */
    private static int getSinComponent(int length, int angle) {
        if (angle >= 360) {
            angle -= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return -length * SINE_TABLE[angle] / 10000;
        }
        if (angle > 90 && angle <= 180) {
            return -length * SINE_TABLE[180 - angle] / 10000;
        }
        if (angle > 180 && angle <= 270) {
            return length * SINE_TABLE[angle - 180] / 10000;
        }
        if (angle > 270 && angle <= 360) {
            return length * SINE_TABLE[360 - angle] / 10000;
        }
        return 0;
    }
    /**
     * Returns a one-bit mask for each listed type. For example, 21 gives 1 << 8 = 256. Unlisted
     * types give 0.
     */
    private static int flagFor(int type) {
        int shift = 0;
        switch (type) {
            case 18: {
                shift = 1;
                break;
            }
            case 20: {
                shift = 2;
                break;
            }
            case 21: {
                shift = 8;
                break;
            }
            case 22: {
                shift = 5;
                break;
            }
            case 24: {
                shift = 6;
                break;
            }
            default: {
                return 0;
            }
        }
        return 1 << shift;
    }
}
