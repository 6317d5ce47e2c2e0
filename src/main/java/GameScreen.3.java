import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen: menu and levels.
 */
public final class GameScreen extends SpriteCanvas implements GameData {

  public static Image spriteSheet, cursorImage, arrowImage, iconImage, hudImage;
  public boolean gameOver;
  public static int frameTick, arrowOffsetY;
  private Sprite[] sprites;
  public int stageIndex = 0;
  private int animStep = 0;
  public int stage = 1;
  public int columnCount = 3;
  public boolean clearedFlag;
  public int[] levelTimes;
  public int arrowCounter = 0;
  public int arrowDirection = 0;
  public int cameraOffset;
  public int delay = 0;
  public Sprite[][] spriteGrid;
  public int blinkTimer = 0;
  public int rankValues[] = new int[columnCount];
  public static int finishLine = 0;
  public static int divider = 40;
  public static int panelHeight = 64;
  public int bufferMin = 0;
  public static boolean introVisible = true;
  public static int playerOffsetX = 0;
  public static int aimIndex = 0;
  public static int aimState = 0;
  public static int introScroll = 0;
  public int fontSize = 20;
  public boolean fadeIn = false;
  public int fadeHeight;
  public int dropLimit = 15;
  public int dropLimitB = 15;
  public int particleIndex = 0;
  public int bonusPoints, flashMin;
  public int bowState;
  public int bonus = 0;
  public byte accelMode = 0, hitRight = 0;
  public int energy = 15;
  public int sliceDelay = 700;
  public int animFrame;
  public int burstCount;
  public int level;
  public boolean menuShown = false, scrollDone = false;
  public int flashTicks;
  public Track track;
  public int ammo;
  public int[][] racers;

  /**
   * Advances and draws one racer row per call; racers[dy][5] is its phase (-1, 0 to 4), and each
   * case below moves it to the next.
   */
  private void drawAndUpdateStage(Graphics g, int dy) {
    if (racers[dy][5] != -1) {
      // Starting at 1 and stepping by 3 up to 13, stage takes only these values through this
      // method.
      if (racers[dy][10] == 2 && (stage == 1 || stage == 4 || stage == 7 || stage == 10 || stage == 13)) {
        if (racers[dy][5] == 1) {
          if (fadeIn == true) {
            g.setColor(0);
            g.fillRect(0, 128 - fadeHeight, 128, fadeHeight);
            // The fade band grows 2 px per call until it passes 20 px, the height that phase 1
            // waits for before bursts begin.
            if (fadeHeight <= 20) {
              fadeHeight += 2;
            } else {
              racers[dy][4] = 0;
            }
          } else {
            g.setColor(0);
            g.fillRect(0, 128 - fadeHeight, 128, fadeHeight);
            if (fadeHeight >= 0) {
              fadeHeight -= 2;
            } else {
              fadeHeight = 0;
            }
          }
        }
      }
    } else {
      // Phase -1 waits 26 calls, then enters phase 0 and counts one more lap in racers[dy][10].
      if (racers[dy][4] <= 25) {
        racers[dy][4]++;
      } else {
        racers[dy][5] = 0;
        racers[dy][4] = 0;
        racers[dy][10]++;
        accelMode = 0;
        hitRight = 0;
      }
    }
    if (ammo == 1 || ammo == 2) {
      drawSprite(g, sprites, 26624, 10, 64, -32, 0);
    }
    // Energy bar from x=35, one pixel per point: red at 15 or less (the starting value), green
    // above.
    if (racers[dy][5] != 3 && racers[dy][5] != 4 && racers[dy][5] != -1) {
      if (energy <= 15) {
        g.setColor(0xB63F2F);
        g.drawLine(35, 100, 35 + energy, 100);
        g.drawLine(35, 101, 35 + energy, 101);
      } else if (energy > 15) {
        g.setColor(0x66B730);
        g.drawLine(35, 100, 35 + energy, 100);
        g.drawLine(35, 101, 35 + energy, 101);
      }
    }
    if (accelMode == 0 || hitRight == 0) {
      if (ammo == 1 || ammo == 2) {
        drawSprite(g, sprites, 26624, dropLimit, 3, 102, 0);
        drawSprite(g, sprites, 26624, dropLimitB, 113, 102, 0);
      }
    }
    if (accelMode == 1 || hitRight == 1 || accelMode == 2 || hitRight == 2) {
      if (ammo == 1 || ammo == 2) {
        if (accelMode == 1) {
          // setAnim is called only while the flag is false, and both sides share one flag.
          if (!menuShown) {
            setAnim(dy + 3, 26624, 10);
          }
          menuShown = isAnimDone(dy + 3, animStep);
          drawSprite(g, sprites, dy + 3, 3, 102, 0);
        }
        if (hitRight == 1) {
          if (!menuShown) {
            setAnim(dy + 3, 26624, 10);
          }
          menuShown = isAnimDone(dy + 3, animStep);
          drawSprite(g, sprites, dy + 3, 113, 102, 0);
        }
        if (accelMode == 2) {
          if (!scrollDone) {
            setAnim(dy + 4, 26624, 11);
          }
          scrollDone = isAnimDone(dy + 4, animStep);
          drawSprite(g, sprites, dy + 4, 3, 102, 0);
        }
        if (hitRight == 2) {
          if (!scrollDone) {
            setAnim(dy + 4, 26624, 11);
          }
          scrollDone = isAnimDone(dy + 4, animStep);
          drawSprite(g, sprites, dy + 4, 113, 102, 0);
        }
      }
    }
    switch (racers[dy][5]) {
      case 0:
        // Index 9 grows by 40 per call, so a rank value is taken every 10 calls (at 0, 400, 800),
        // and at most three because particleIndex stops at 2.
        if (racers[dy][9] % 400 == 0) {
          if (particleIndex <= 2) {
            flashTicks = rankValues[particleIndex];
            if (ammo == 2) {
              if (flashTicks <= 4) {
                bonusPoints = flashTicks;
                // bonusPoints equals flashTicks here, so with flashTicks 3 bit 19 is set, along
                // with flagBit(19).
                bowState = 1 << (16 + bonusPoints) | flagBit(16 + flashTicks);
              } else {
                bonus = flashTicks;
                flashMin = 1 << (16 + bonus) | flagBit(16 + flashTicks);
              }
            }
            particleIndex++;
            if (ammo == 2) {
              if (flashTicks <= 4) {
                spawnEffect(7, bowState, 3, 0, 0, 0, bonusPoints);
              } else {
                spawnEffect(8, flashMin, 113, 0, 0, 0, bonus);
              }
            }
          }
        }
        racers[dy][9] += 40;
        if (accelMode != 0) {
          // A nonzero accelMode or hitRight lasts five calls: the counter climbs 0 to 4, and the
          // next call clears both.
          if (racers[dy][6] <= 3) {
            racers[dy][6]++;
          } else {
            accelMode = 0;
            racers[dy][6] = 0;
          }
        }
        if (hitRight != 0) {
          if (racers[dy][8] <= 3) {
            racers[dy][8]++;
          } else {
            hitRight = 0;
            racers[dy][8] = 0;
          }
        }
        if (getStat(0) >= getStageDelay(stage)) {
          racers[dy][3] = stage + 1;
          setAnim(dy, 19456, stage + 1);
          racers[dy][5] = 1;
          sliceDelay = 500;
          burstCount = 0;
          animFrame = 0;
          racers[dy][9] = 0;
          if (stage == 1 || stage == 4 || stage == 7
               || stage == 10 || stage == 13) {
            if (racers[dy][5] == 1) {
              fadeIn = true;
              // This resets racers[0], not racers[dy].
              racers[0][4] = 0;
              racers[dy][8] = 0;
              accelMode = 0;
              racers[dy][6] = 0;
              hitRight = 0;
            }
          }
        }
        if (ammo == 1 || ammo == 2) {
          for (int j = 0; j < columnCount; j++) {
            drawSprite(g, sprites, 26624, rankValues[j],
                 18 * j + 51 - 12, 103, 0);
          }
        }
      break;
      case 1:
        if (accelMode != 0) {
          if (racers[dy][6] <= 3) {
            racers[dy][6]++;
          } else {
            accelMode = 0;
            racers[dy][6] = 0;
          }
        }
        if (hitRight != 0) {
          if (racers[dy][8] <= 3) {
            racers[dy][8]++;
          } else {
            hitRight = 0;
            racers[dy][8] = 0;
          }
        }
        if (racers[dy][10] == 1) {
          if (getCounter(0) > 0) {
            racers[dy][3] = stage + 2;
            setAnim(dy, 19456, stage + 2);
            racers[dy][5] = 2;
          }
        } else {
          if (fadeHeight >= 20) {
            if (stage == 1 || stage == 4
                 || stage == 7 || stage == 10 || stage == 13) {
              // Index 9 moves in steps of 50 and wraps past sliceDelay, so a multiple of 240 is
              // only hit at 0; energy drops once per cycle.
              if (racers[dy][9] % 240 == 0) {
                energy--;
              }
              // With sliceDelay 500 the cycle is 0, 50, ..., 550, then back to 0; a burst fires at
              // 550.
              if (racers[dy][9] < sliceDelay + 1) {
                racers[dy][9] += 50;
              } else {
                racers[dy][9] = 0;
              }
              // Running out of energy ends the phase at once, skipping the eight-burst exit below.
              if (energy <= 0) {
                racers[dy][9] = 0;
                racers[dy][3] = stage + 2;
                setAnim(dy, 19456, stage + 2);
                racers[dy][5] = 2;
                fadeHeight = 0;
                fadeIn = false;
                return;
              }
              if (racers[dy][9] > sliceDelay) {
                if (burstCount < 8) {
                  if (fadeHeight >= 20) {
                    // With ammo 2, flashTicks alternates between 4 and 6, so bursts alternate
                    // between the left (x=3) and right (x=113) sides.
                    if (ammo == 2) {
                      if (flashTicks == 4) {
                        flashTicks = 6;
                        bonus = flashTicks;
                      } else {
                        flashTicks = 4;
                        bonusPoints = flashTicks;
                      }
                    }
                    if (flashTicks == 4 || flashTicks == 1) {
                      bowState = 1 << (16 + bonusPoints)
                           | flagBit(16 + flashTicks);
                      spawnEffect(4, bowState, 3, 0, 0, 0, bonusPoints);
                      // Each burst shortens the cycle by 50; after eight, sliceDelay has gone from
                      // 500 to 100.
                      sliceDelay -= 50;
                      burstCount++;
                    } else if (flashTicks == 6 || flashTicks == 3) {
                      flashMin = 1 << (16 + bonus) | flagBit(16 + flashTicks);
                      spawnEffect(5, flashMin, 113, 0, 0, 0, bonus);
                      sliceDelay -= 50;
                      burstCount++;
                    }
                  }
                }
              }
            }
          }
        }
        if (burstCount >= 8) {
          // Sixty calls at 5 per call reach 300; the fade then shrinks, and the row moves to phase
          // 2 once it reaches 0.
          animFrame += 5;
          if (animFrame >= 300) {
            fadeIn = false;
          }
          if (fadeHeight <= 0) {
            racers[dy][3] = stage + 2;
            setAnim(dy, 19456, stage + 2);
            racers[dy][5] = 2;
            racers[dy][9] = 0;
            return;
          }
        }
      break;
      case 2:
        if (getStat(0) >= getStageDelay(stage + 2)) {
          if (energy <= 0) {
            racers[0][4] = 0;
            racers[0][5] = 4;
            setAnim(dy + 2, 19456, 19);
            setAnim(0, 19456, 18);
            racers[0][3] = 18;
            return;
          }
          // Past stage 13, a third lap (racers[dy][10] at 2 or more) ends in phase 3; otherwise
          // the laps restart at stage 1.
          if (stage < 13) {
            stage += 3;
          } else if (stage >= 13) {
            if (racers[dy][10] >= 2) {
              racers[dy][4] = 0;
              racers[dy][5] = 3;
              setAnim(dy, 19456, 16);
              racers[dy][3] = 16;
              return;
            }
            racers[dy][10]++;
            stage = 1;
            racers[dy][4] = 0;
            setAnim(0, 19456, 0);
            racers[dy][3] = 0;
            racers[dy][4] = 0;
            racers[dy][8] = 0;
            accelMode = 0;
            racers[dy][6] = 0;
            hitRight = 0;
            racers[dy][5] = 0;
            racers[dy][9] = 0;
            delay = 0;
            bufferMin = 0;
            particleIndex = 0;
            randomizeRows();
            blinkTimer = 1;
          }
          // Both the next-stage and the restart paths end here, back in phase 0 with fresh rows.
          racers[dy][3] = 0;
          setAnim(dy, 19456, 0);
          racers[dy][5] = 0;
          racers[dy][4] = 0;
          racers[dy][8] = 0;
          accelMode = 0;
          racers[dy][6] = 0;
          hitRight = 0;
          racers[dy][9] = 0;
          particleIndex = 0;
          delay = 0;
          bufferMin = 0;
          randomizeRows();
          blinkTimer = 1;
        }
      break;
      case 3:
        if (!clearedFlag) {
          if (getCounter(0) > 6) {
            // Animation 17 is started only on the call where the counter is exactly 7.
            if (getCounter(0) == 7) {
              setAnim(dy + 3, 19456, 17);
            }
            isAnimDone(dy + 3, animStep);
            drawSprite(g, spriteGrid[1], dy + 3,
                 racers[dy][1], racers[dy][2], 0);
          }
        }
        // Phase 3 runs 66 more calls before setting gameOver.
        if (racers[0][4] <= 65) {
          racers[0][4]++;
        } else {
          gameOver = true;
        }
      break;
      case 4:
        isAnimDone(dy + 2, animStep);
        drawSprite(g, spriteGrid[1], dy + 2,
             racers[dy][1], racers[dy][2], 0);
        if (getStat(0) >= getStageDelay(18)) {
          // clearedFlag stops phase 3 from drawing its sprite again.
          clearedFlag = true;
          racers[0][5] = 3;
          racers[0][4] = 0;
        }
      break;
      default:
      break;
    }
  }

  private void drawTrackRow(Graphics g, int x) {
    // Ten tiles, 48 px apart, run leftwards from x-14; the first six use frame 11, the rest frame
    // 10.
    for (int k = 0; k < 10; k++) {
      int frame = k <= 5 ? 11 : 10;
      drawSprite(g, spriteGrid[0], 6144, frame, x - 14 - k * 48, 73, 0);
    }
  }

  private void drawIntroSprites(Graphics g) {
    drawSprite(g, spriteGrid[1], 9216, 93, 10 - introScroll, 88, 0);
    drawSprite(g, spriteGrid[1], 9216, 93, 10 - introScroll, 103, 0);
    drawSprite(g, spriteGrid[1], 9216, 93, 10 - introScroll, 119, 0);
    drawSprite(g, spriteGrid[1], 9216, 93, 10 - introScroll, 133, 0);
  }

  private void drawScene(Graphics g) {
    if (stageIndex == 6) {
      drawLayer(g, 0);
      g.setColor(0xF7EBC3);
      g.fillRect(finishLine, panelHeight, 8, 70);
      drawTrackRow(g, finishLine);
      if (playerOffsetX != 0) {
        drawSprite(g, spriteGrid[1], 9216, 48, finishLine + playerOffsetX, 101, 0);
      }
      if (aimState == 1 || aimState == 2) {
        drawSprite(g, spriteGrid[0], 6144, 7, 5, 58, 0);
        // The end point is offset from (5,125) and then raised 15, so it lies relative to the
        // line's start at (5,110).
        int endX = 5 + polarX(35, aimIndex);
        int endY = 125 + polarY(35, aimIndex);
        g.setColor(0xFFFF00);
        g.drawLine(5, 110, endX, endY - 15);
      }
      drawMessage(g, 27, 64, 149);
      drawOverlay(g, 0, 32);
    } else if (stageIndex == 1 || stageIndex == 0) {
      drawTitle(g);
    }
    if (stageIndex == 9) {
      drawLayer(g, 0);
      g.setColor(0xF7EBC3);
      // In this stage the finish strip sits 224 px left of finishLine.
      g.fillRect(finishLine - 224, panelHeight, 8, 70);
      drawTrackRow(g, finishLine - 224);
      if (playerOffsetX > 96) {
        drawSprite(g, spriteGrid[1], 9216, 48, finishLine + playerOffsetX, 101, 0);
      }
      drawMessage(g, 28, 64, 110);
      drawOverlay(g, 0, 32);
      return;
    }
    if (stageIndex != 4 && stageIndex != 5) {
      if (stageIndex == 2) {
        g.setColor(0xF5EBC3);
        g.drawLine(51 - cameraOffset, 50, 51 - cameraOffset, 144);
        // Eight pixels per track unit: a length of 40 puts the end at 320.
        int trackEnd = track.length * 8;
        drawSprite(g, spriteGrid[0], 6144, 8, trackEnd - 35 - cameraOffset - 90, 72, 0);
        drawSprite(g, spriteGrid[0], 6144, 9, trackEnd - 35 - cameraOffset - 90, 72, 0);
        drawOverlay(g, 0, 32);
        return;
      }
      if (stageIndex == 3) {
        int trackEnd = track.length * 8;
        drawSprite(g, spriteGrid[1], 28672, 23, 109 - cameraOffset, 41, 0);
        drawSprite(g, spriteGrid[1], 28672, 23, trackEnd - 35 - cameraOffset, 41, 0);
        return;
      }
      if (stageIndex == 11) {
        drawDecoration(g, -100, 61);
        drawDecoration(g, 96, 61);
      }
      return;
    }
    drawBackdrop(g);
    drawSprite(g, spriteGrid[0], 6144, 9, finishLine, panelHeight + 8, 0);
    g.setClip(finishLine - 17, panelHeight - 8, 47, 71);
    drawSprite(g, spriteGrid[0], 6144, 8, finishLine, panelHeight, 0);
    // Restores the full 128x128 screen clip so later drawing is not cut to the strip.
    g.setClip(0, 0, 128, 128);
    g.setColor(0xF7EBC3);
    g.fillRect(divider, panelHeight, 1, 78);
    drawOverlay(g, 0, 32);
    // The intro sprites are drawn until they have scrolled off the left edge
    if (10 - introScroll > -32 && introVisible) {
      drawIntroSprites(g);
    } else {
      introVisible = false;
    }
    drawLayer(g, 1);
    drawForeground(g);
    drawMessage(g, 27, 64, 123);
  }

  /** Bobs the arrow back and forth by one pixel per call, then draws it. */
  private void drawBouncingArrow(Graphics g, int x, int y) {
    // Both blocks can run in one call, so when the counter drops to -1 it is raised back to 0
    // before drawing; the drawn offset stays within 0..5.
    if (arrowCounter >= 0 && arrowDirection == 1) {
      arrowCounter--;
      if (arrowCounter < 0) {
        arrowDirection = 0;
      }
    }
    if (arrowCounter <= 4 && arrowDirection == 0) {
      arrowCounter++;
      if (arrowCounter > 4) {
        arrowDirection = 1;
      }
    }
    new StringBuffer("arrowCounter ").append(arrowCounter).toString();
    drawSprite(g, spriteGrid[0], 6144, 0, x + arrowCounter, y, 0);
  }
}
