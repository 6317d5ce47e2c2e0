import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SpriteCanvas implements GameData {
   public static Image backdropImage;
   public static Image bannerImage;
   public static Image panelImage;
   public static Image iconImage;
   public static Image overlayImage;
   public static int tick;
   public static int arrowOffsetY;
   public static int randomSeed2;
   public boolean paused;
   public int menuIndex2 = 0;
   public int[][] racers;
   public int entityCount;
   private Sprite[] capsFont;
   private Sprite[] hudSprites;
   public int stageIndex = 0;
   private int animStep = 0;
   public int[] levelTimes;
   public int bonusFrame;
   public int columnCount = 3;
   public int bonusCount = 0;
   public int[] rankValues = new int[this.columnCount];
   public int fontSize = 20;
   public int cellWidth = 10;
   public Sprite[][] spriteGrid;
   public boolean finished;
   public boolean gameOver;
   public Button level;
   public int dragStartX = 0;
   public int dragStartY = 0;
   public int centiseconds = 0;
   public static boolean debugMode = false;
   public int[] arrowsLeft = new int[]{21, 21, 21};
   public int score = 0;
   public int bowState;
   public boolean arrowInFlight;
   public int bannerY = -20;
   public boolean bannerDropping;
   public boolean archerReady;
   public boolean crashed;
   public int timeLeft = 20;
   public boolean jumpFlag;
   public static int centerX = 64;
   public static int centerY = 128;
   public int fieldTicks;
   public long shotDistance;
   public boolean shotFired;
   public int arrowX;
   public int arrowY;
   public int activeArcher = 0;
   public static int ballX = 93;
   public static int ballY = 114;
   public int bonusTicks = 0;
   public int bonusPoints2 = 0;
   public int bonusLeft;
   public static boolean buttonPressed = false;
   public int animPhase;
   public int cameraOffset;
   public int cameraOriginY;
   public static int viewOffsetX = 0;
   public static int viewOffsetY = 0;
   public static int cameraBase = 0;
   public static int scrollBaseY = 0;
   public static int extraOffset = 0;
   public byte difficulty2;

   private void drawRound(Graphics graphics, int slot) {
      if (!this.archerReady) {
         super.drawSprite(graphics, this.spriteGrid[1], 22528, 93, 0, 0, 0);
         super.drawSprite(graphics, this.hudSprites, 26624, 29, 64, 121, 0);
         graphics.setColor(6731568);
         // The bar grows one pixel per bonus tick and is two pixels tall.
         graphics.drawLine(39, 122, 39 + this.bonusTicks, 122);
         graphics.setColor(6731568);
         graphics.drawLine(39, 123, 39 + this.bonusTicks, 123);
         super.drawSprite(graphics, this.spriteGrid[1], 22528, 27, 93, 114, 0);
      }

      // State -1 counts about 26 frames before the round banner (state -2) appears.
      if (this.racers[slot][4] == -1) {
         if (this.racers[slot][5] <= 25) {
            int[] racer = this.racers[slot];
            ++racer[5];
         } else {
            this.racers[slot][4] = -2;
         }
      }

      if (this.racers[slot][4] == -2 && this.racers[slot][5] != 0) {
         super.useFont(this.capsFont);
         this.drawPanel(graphics, super.widthOf(super.stringOf(134)), this.bannerY + 5 + 8 + 8, 150, 13);
         // The text index is 1-based: racers[slot][8] of 1 picks string 131.
         this.drawText(graphics, super.stringOf(131 + (this.racers[slot][8] - 1)), 64, this.bannerY + 20 + 6, 17, 1, 2);
         if (this.bannerY <= 0 && !this.bannerDropping) {
            // The banner moves 2 pixels per frame. Starting at -20 it stays even, settles at 2,
            // and the drop lands exactly on -20.
            ++this.bannerY;
            ++this.bannerY;
         } else if (this.bannerY >= -20 && this.bannerDropping) {
            --this.bannerY;
            --this.bannerY;
            if (this.bannerY <= -20) {
               this.bannerDropping = false;
               this.racers[slot][4] = 0;
               this.racers[slot][5] = 0;
            }
         }

         // The banner stays on screen until the counter passes 35, and then the drop starts.
         if (this.bannerY > 0 && !this.bannerDropping) {
            if (this.racers[slot][5] <= 35) {
               int[] racer = this.racers[slot];
               ++racer[5];
            } else {
               this.bannerDropping = true;
            }
         }
      }

      if (this.racers[slot][4] != -1 && this.racers[slot][4] != -2) {
         // The ball animation restarts at its start position after 1080 elapsed, but only while
         // racers[0][9] is 0.
         if (super.elapsedOf(990) >= 1080 && this.racers[0][9] == 0) {
            super.setAnimation(990, 22528, 8);
            ballX = 93;
            ballY = 114;
         }

         if (this.racers[slot][9] == 0) {
            super.advanceAnimation(990, this.animStep);
         }

         if (this.racers[slot][9] == 0) {
            ballX += super.scrollDx;
            ballY += super.scrollDy;
         }

         super.drawSprite(graphics, this.spriteGrid[1], 990, ballX, ballY, 0);
      }

      // This runs once per round. It fires only when the banner has just reset the counter to 0,
      // and it sets the counter to 1 at the end.
      if (this.racers[slot][4] != -1 && this.racers[slot][4] != -2 && this.racers[slot][5] == 0 && this.racers[slot][9] == 0) {
         // Rounds alternate between side 4 at x 11 and side 6 at x 210.
         if (this.bonusPoints2 == 0) {
            this.bonusPoints2 = 1;
         } else {
            this.bonusPoints2 = 0;
         }

         if (this.bonusPoints2 == 0) {
            this.bonusLeft = 4;
            // Shift binds looser than addition, so this is 1 << 20 for side 4 or 1 << 22 for side
            // 6, combined with the matching flag bit.
            this.bowState = 1 << 16 + this.bonusLeft | flagBit(16 + this.bonusLeft);
         } else {
            this.bonusLeft = 6;
            this.bowState = 1 << 16 + this.bonusLeft | flagBit(16 + this.bonusLeft);
         }

         if (this.bonusLeft == 4) {
            queueEvent(15, this.bowState, 11, 288, 0, 0, this.bonusLeft);
         } else if (this.bonusLeft == 6) {
            queueEvent(15, this.bowState, 210, 288, 0, 0, this.bonusLeft);
         }

         this.racers[slot][5] = 1;
      }

      switch(this.racers[slot][4]) {
         case 0:
            // The bar must reach 10 ticks before the round starts.
            if (this.bonusTicks >= 10) {
               this.racers[slot][3] = this.getFrameIndex(1);
               super.setAnimation(slot, 22528, this.getFrameIndex(1));
               this.racers[slot][4] = 1;
            }
            break;
         case 1:
            // After the stage delay, the entity moves to state 2 only once field 9 is 1. Otherwise
            // the frame-1 animation restarts and waits again.
            if (super.elapsedOf(slot) >= this.getStageDelay(this.getFrameIndex(1))) {
               if (this.racers[slot][9] == 1) {
                  // Both outcomes enter state 2, but a field-10 value outside 12 to 16 also sets
                  // crashed, which blocks the release in state 2.
                  if (this.racers[slot][10] >= 12 && this.racers[slot][10] <= 16) {
                     this.racers[slot][4] = 2;
                     this.racers[slot][3] = this.getFrameIndex(2);
                     super.setAnimation(slot, 22528, this.getFrameIndex(2));
                  } else {
                     this.racers[slot][4] = 2;
                     this.racers[slot][3] = this.getFrameIndex(2);
                     super.setAnimation(slot, 22528, this.getFrameIndex(2));
                     this.crashed = true;
                  }
               } else {
                  this.racers[slot][4] = 1;
                  this.racers[slot][3] = this.getFrameIndex(1);
                  super.setAnimation(slot, 22528, this.getFrameIndex(1));
               }
            }
            break;
         case 2:
            if (this.racers[slot][5] == 1 && super.elapsedOf(slot) >= this.getStageDelay(this.racers[slot][3]) && !this.crashed) {
               this.archerReady = true;
               this.racers[slot][12] = this.angleForLevel();
               this.racers[slot][5] = 2;
               // The larger result is kept in racers[0][13], and stage 8 counts racers[0][11]
               // three times over.
               if (this.stageIndex == 7 && this.racers[0][11] >= this.racers[0][13] || this.stageIndex == 8 && this.racers[0][11] * 3 >= this.racers[0][13]) {
                  if (this.stageIndex == 7) {
                     this.racers[0][13] = this.racers[0][11];
                  } else {
                     this.racers[0][13] = this.racers[0][11] * 3;
                  }
               }
            }

            if (this.archerReady) {
               this.drawBackground(graphics);
            }

            // The entity moves 4 pixels per frame along the angle until centerY drops below 128
            // minus the height plus 30. It then queues the landing event once, and state 3 ends
            // the flight. centerX and centerY are static and are not reset here.
            if (this.racers[slot][5] == 2 && centerY >= 128 - this.racers[slot][11]) {
               int frame;
               if (centerY >= 128 - this.racers[slot][11] + 30) {
                  centerX += getCosComponent(4, this.racers[slot][12]);
                  centerY += getSinComponent(4, this.racers[slot][12]);
                  frame = 0;
                  if (this.stageIndex == 7) {
                     frame = 19;
                  }
                  if (this.stageIndex != 8) {
                     super.drawSprite(graphics, this.spriteGrid[1], 22528, frame, centerX, centerY, 0);
                  } else {
                     if (!this.jumpFlag) {
                        super.setAnimation(985, 22528, 24);
                     }

                     this.jumpFlag = super.advanceAnimation(985, this.animStep);
                     super.drawSprite(graphics, this.spriteGrid[1], 985, centerX, centerY, 0);
                  }
               } else {
                  queueEvent(17, 0, centerX, centerY, 0, 0, 0);
                  this.racers[slot][5] = 3;
               }
            }
      }

   }

   // Integer square root, built bit by bit from the highest bit down.
   private static long isqrt(long value) {
      long root = 0L;

      // Starting at bit 17 caps the root at 262143, so every value of 2^36 or more returns 262143.
      for(int bit = 131072; bit != 0; bit >>= 1) {
         long candidate = root | (long)bit;
         if (candidate * candidate <= value) {
            root = candidate;
         }
      }

      return root;
   }

   private int angleForLevel() {
      int angle = 0;
      // Field 10 of slot 0, from 11 to 17, maps to a launch angle. Any other value gives 0.
      if (this.racers[0][10] == 15) {
         angle = 85;
      } else if (this.racers[0][10] == 16) {
         angle = 75;
      } else if (this.racers[0][10] == 17) {
         angle = 70;
      } else if (this.racers[0][10] == 14) {
         angle = 90;
      } else if (this.racers[0][10] == 13) {
         angle = 100;
      } else if (this.racers[0][10] == 12) {
         angle = 110;
      } else if (this.racers[0][10] == 11) {
         angle = 120;
      }

      (new StringBuffer("angle \t")).append(angle).append("\t\t").append(this.racers[0][10]).toString();
      return angle;
   }

   private static int angleBetween(int x1, int y1, int x2, int y2) {
      int angle = 0;
      long xDiff = Math.abs(x1 - x2);
      long yDiff = Math.abs(y2 - y1);
      // With both points equal the hypotenuse is 0, so every step matches and the first quadrant
      // branch leaves the angle at 180.
      long hypotenuse = isqrt(xDiff * xDiff + yDiff * yDiff);
      (new StringBuffer("X_DIFF\t")).append(xDiff).append("\tY_DIFF\t").append(yDiff).append("\tHyp\t").append(hypotenuse).toString();

      for(int step = 0; step <= 90; ++step) {
         long rise = Math.abs(y1 - y2);
         // The table entry is used as a ratio in ten-thousandths: a hypotenuse of 2560 and an
         // entry of 5000 expect a rise of 1280.
         long expected = hypotenuse * GameData.angleTable[90 - step] / 10000L;
         // Any step whose expected rise is within 512 of the actual rise is accepted. The loop
         // never breaks, so the last matching step wins, and angle stays 0 if none matches.
         if (rise <= expected + 512L && rise >= expected - 512L) {
            if (x1 - x2 >= 0 && y1 - y2 >= 0) {
               angle = 90 + step;
            } else if (x1 - x2 < 0 && y1 - y2 > 0) {
               angle = 90 - step;
            } else if (x1 - x2 >= 0 && y1 - y2 <= 0) {
               angle = 270 - step;
            } else if (x1 - x2 <= 0 && y1 - y2 < 0) {
               angle = 270 + step;
            }
         }
      }

      (new StringBuffer("angle\t")).append(angle).toString();
      return angle;
   }

   private static long distanceScaled(int x1, int y1, int x2, int y2) {
      long xDiff = Math.abs(x1 - x2);
      long yDiff = Math.abs(y2 - y1);
      // The inputs carry 8 fraction bits, and the shift brings the length back to whole pixels.
      // Deltas of 768 and 1024 give a root of 1280 and a distance of 5.
      return isqrt(xDiff * xDiff + yDiff * yDiff) >> 8;
   }

   private static int ringForDistance(long distance) {
      int ring;
      // The bands are 0-3, 4-7, 8-11, 12-15 and 16-21. Anything farther, or negative, gives -1,
      // which callers treat as a miss.
      if (distance <= 3L && distance >= 0L) {
         ring = 0;
      } else if (distance > 3L && distance <= 7L) {
         ring = 1;
      } else if (distance > 7L && distance <= 11L) {
         ring = 2;
      } else if (distance > 11L && distance <= 15L) {
         ring = 3;
      } else if (distance > 15L && distance <= 21L) {
         ring = 4;
      } else {
         ring = -1;
      }

      (new StringBuffer("ring \t")).append(ring).toString();
      return ring;
   }

   private void updateArchery(Graphics graphics, int slot) {
      // Field 4 counts frames until the shot, and the banner shows from 20 on. Once the banner has
      // dropped, the field is reset to 0 and shotFired stops the counting.
      if (this.racers[slot][4] >= 20) {
         super.useFont(this.capsFont);
         this.drawPanel(graphics, super.widthOf(super.stringOf(134)), this.bannerY + 5, 150, 13);
         this.drawText(graphics, super.stringOf(131 + (this.racers[slot][14] - 1)), 64, this.bannerY + 10, 17, 1, 2);
         if (this.bannerY < 0 && !this.bannerDropping) {
            ++this.bannerY;
            ++this.bannerY;
         } else if (this.bannerY >= -20 && this.bannerDropping) {
            --this.bannerY;
            --this.bannerY;
            if (this.bannerY <= -20) {
               this.bannerDropping = false;
               this.racers[slot][4] = 0;
               this.shotFired = true;
            }
         }

         if (this.bannerY >= 0 && !this.bannerDropping) {
            // The banner is held while the counter rises past 50.
            if (this.racers[slot][4] <= 50) {
               int[] racer = this.racers[slot];
               ++racer[4];
            } else {
               this.bannerDropping = true;
            }
         }
      }

      if (!this.shotFired) {
         int[] racer = this.racers[slot];
         ++racer[4];
      }
      if (this.shotFired && this.timeLeft <= 0) {
         this.crashed = true;
         this.bannerDropping = true;
      }

      if (this.racers[slot][10] == 1) {
         // Aiming fires only for difficulty 0 or 1. Any other value never aims.
         if (this.difficulty2 == 0 && super.elapsedOf(slot) >= 600 || this.difficulty2 == 1 && super.elapsedOf(slot) >= 600) {
            // Both points are shifted left by 8, so angleBetween matches in 1/256-pixel steps and
            // its tolerance of 512 equals two pixels.
            this.fieldTicks = angleBetween(this.racers[0][1] + 20 << 8, this.racers[0][2] - 34 << 8, this.racers[2][1] << 8, this.racers[2][2] << 8);
            this.shotDistance = distanceScaled(this.racers[0][1] + 20 << 8, this.racers[0][2] - 34 << 8, this.racers[2][1] << 8, this.racers[2][2] << 8);
            this.racers[slot][12] = ringForDistance(this.shotDistance);
            this.racers[slot][11] = 1;
            this.racers[0][3] = 7;
            super.setAnimation(0, 13312, 7);
            // This must come after the angle and distance above, which read the archer's old x.
            // The arrow placement below then starts from this new x of 64.
            this.racers[0][1] = 64;
            if (this.racers[slot][12] != -1) {
               this.arrowX = this.racers[0][1] + getCosComponent(radiusForRing(this.racers[slot][12]), this.fieldTicks);
               this.arrowY = this.racers[0][2] - 15 + getSinComponent(radiusForRing(this.racers[slot][12]), this.fieldTicks);
            }

            (new StringBuffer("archeryAngle\t")).append(this.fieldTicks).append("\t").append(this.shotDistance).append("\t\t").append(this.racers[slot][12]).append("\t").append(this.arrowX).append("\t\t").append(this.arrowY).toString();
         }

         if (this.racers[slot][11] == 1) {
            if (this.racers[slot][12] != -1 && !this.crashed) {
               this.racers[3][3] = 4;
               super.setAnimation(3, 13312, 4);
               this.racers[3][1] = this.arrowX;
               this.racers[3][2] = this.arrowY;
            } else {
               this.crashed = true;
            }
         }
      }

   }

   /**
    * Rings 0 to 4 give radii 8, 18, 28, 38 and 48. Any other ring falls through to -3, so the
    * caller checks for -1 before calling.
    */
   private static int radiusForRing(int ring) {
      int radius = 0;
      if (ring == 0) {
         radius = 11;
      } else if (ring == 1) {
         radius = 21;
      } else if (ring == 2) {
         radius = 31;
      } else if (ring == 3) {
         radius = 41;
      } else if (ring == 4) {
         radius = 51;
      }

      (new StringBuffer("radius ")).append(radius - 3).toString();
      return radius - 3;
   }

   private void drawBackground(Graphics graphics) {
      graphics.setColor(166, 216, 61);
      graphics.fillRect(0, 0, 128, 128);

      for(int row = 0; row <= 4; ++row) {
         // Rows land at y 35, 60, 85, 110 and 135, 25 pixels apart.
         super.drawSprite(graphics, this.spriteGrid[1], 22528, 92, 0, 35 * (row + 1) - row * 10, 0);
      }

      graphics.setColor(9616923);
      fillRegion(graphics, 0, 70, 19, 128, 0, 128);
      fillRegion(graphics, 128, 70, 109, 128, 128, 128);
   }

   private void updateBonusSequence(int slot) {
      // Phase field 6 steps through the sequence: 0 waits 20 frames, 1 picks an archer, 2
      // launches, 3 queues the event, 4 swaps frames, and 5 loops back to 1.
      if (this.racers[slot][5] >= 20 && this.racers[slot][6] == 0) {
         this.racers[slot][6] = 1;
         this.racers[slot][5] = 0;
      } else {
         int[] racer = this.racers[slot];
         ++racer[5];
      }

      if (this.racers[slot][6] == 1) {
         // The chosen value indexes racers directly and is compared with 0, 1 and 2 below, where
         // slot 3 gets a frame to match it.
         this.racers[slot][8] = randomRange(0, 2);
         this.activeArcher = this.racers[slot][8];
         this.racers[this.activeArcher][3] = 1;
         super.setAnimation(this.activeArcher, 11264, 1);
         this.racers[slot][6] = 2;
         if (this.activeArcher == 0) {
            this.racers[3][3] = 7;
            super.setAnimation(3, 11264, 7);
         } else if (this.activeArcher == 1) {
            this.racers[3][3] = 3;
            super.setAnimation(3, 11264, 3);
         } else if (this.activeArcher == 2) {
            this.racers[3][3] = 9;
            super.setAnimation(3, 11264, 9);
         }
      }

      if (super.elapsedOf(this.activeArcher) >= 150 && this.racers[slot][6] == 2) {
         this.racers[slot][9] = 0;
         super.setAnimation(4, 11264, 5);
         // The projectile in slot 4 starts at the chosen archer's position.
         this.racers[4][1] = this.racers[this.activeArcher][1];
         this.racers[4][2] = this.racers[this.activeArcher][2];
         this.racers[slot][6] = 3;
      }

      if (super.elapsedOf(slot) >= 600 && this.racers[slot][6] == 3) {
         if (this.activeArcher == 0) {
            this.racers[3][3] = 7;
            super.setAnimation(3, 11264, 7);
         } else if (this.activeArcher == 1) {
            this.racers[3][3] = 3;
            super.setAnimation(3, 11264, 3);
         } else if (this.activeArcher == 2) {
            this.racers[3][3] = 9;
            super.setAnimation(3, 11264, 9);
         }

         super.setAnimation(984, 11264, 6);
         // The event is placed 63 pixels above the projectile.
         queueEvent(19, 0, this.racers[4][1], this.racers[4][2] - 63, 0, 0, 0);
         this.racers[slot][6] = 4;
      }

      if (this.racers[slot][6] == 4 && super.elapsedOf(984) >= 1000) {
         this.racers[this.activeArcher][3] = 2;
         super.setAnimation(this.activeArcher, 11264, 2);
         this.racers[slot][6] = 5;
      }

      if (this.racers[this.activeArcher][3] == 2) {
         // This is true while the archer animation's elapsed value is in 80 to 119, which can span
         // several frames.
         if (super.elapsedOf(this.activeArcher) / 40 == 2) {
            resetEventQueue();
         }

         if (this.racers[3][12] == 15) {
            this.gameOver = true;
         }
      }

      if (this.timeLeft <= 0) {
         this.gameOver = true;
      }

      if (super.elapsedOf(this.activeArcher) >= 150 && this.racers[slot][6] == 5) {
         resetEventQueue();
         this.racers[slot][6] = 1;
         this.racers[3][10] = 0;
         this.racers[slot][9] = 1;
      }

   }

   private void updateEntities(Graphics graphics) {
      this.drawSceneBase(graphics);
      // Only slots with racers[slot][7] above 0 run a stage update, but the drawing after the
      // switch also runs for slots that fail this test.
      for (int slot = 0; slot < this.racers.length; slot++) {
         if (this.racers[slot][7] > 0) {
            switch (this.stageIndex) {
               case 0:
                  this.updateBonusSequence(slot);
                  break;
               case 1:
                  if (this.racers[1][11] == 1) {
                     continue;
                  }
                  this.updateArchery(graphics, slot);
                  break;
               case 2:
                  this.updateStage2(graphics, slot);
                  break;
               case 3:
                  this.updateStage3(graphics, slot);
                  break;
               case 4:
                  if (!buttonPressed) {
                     this.updateStage4(graphics, slot);
                     break;
                  }
                  this.exitStage();
                  continue;
               case 5:
                  if (!buttonPressed) {
                     this.updateStage5(graphics, slot);
                     break;
                  }
                  // Setting slot to the array length ends the loop after this continue, so
                  // exitStage runs once in stage 5.
                  slot = this.racers.length;
                  this.exitStage();
                  continue;
               case 6:
                  this.updateStage6(graphics, slot);
                  break;
               case 7:
               case 8:
                  this.drawRound(graphics, slot);
                  break;
               case 9:
                  this.updateStage9(graphics, slot);
                  break;
               case 10:
                  if (!buttonPressed) {
                     this.updateStage10(graphics, slot);
                     if (this.racers[slot][6] != 6 && (this.racers[slot][6] != 5 || this.animPhase != 1)) {
                        break;
                     }
                     this.drawStageResult(graphics);
                     continue;
                  }
                  this.quitStage();
                  continue;
               case 11:
                  this.updateStage11(graphics, slot);
                  break;
               case 12:
                  if (!buttonPressed) {
                     this.updateStage12(graphics, slot);
                     if (this.racers[slot][6] != 16 && (this.racers[slot][6] != 15 || this.animPhase != 1)) {
                        break;
                     }
                     this.drawStageResult(graphics);
                     continue;
                  }
                  this.quitStage();
                  continue;
               default:
                  break;
            }
         }
         if (this.stageIndex != 4 && this.stageIndex != 5) {
            if (this.stageIndex != 6 && this.stageIndex != 9) {
               if (this.stageIndex == 7 || this.stageIndex == 8) {
                  // Stages 7 and 8 freeze animation once time runs out. Slot 0 is drawn only until
                  // archerReady, after which drawBackground covers the screen.
                  if (this.timeLeft > 0) {
                     super.advanceAnimation(slot, this.animStep);
                  }
                  if (!this.archerReady && slot == 0) {
                     super.drawSprite(graphics, this.spriteGrid[1], slot, this.racers[slot][1], this.racers[slot][2], 0);
                  }
                  this.paintSceneState(slot, graphics);
                  continue;
               }
               if (this.stageIndex == 4) {
                  continue;
               }
               if (this.stageIndex != 3 && this.stageIndex != 2) {
                  if (this.stageIndex == 1) {
                     if (slot == 2) {
                        if (this.racers[1][10] == 0 && this.racers[1][4] == 0) {
                           super.advanceAnimation(2, this.animStep);
                        }
                        this.racers[2][1] += super.scrollDx;
                        this.racers[2][2] += super.scrollDy;
                        if (this.racers[1][11] == 0) {
                           super.drawSprite(graphics, this.spriteGrid[1], slot, this.racers[slot][1], this.racers[slot][2], 0);
                        }
                     } else {
                        super.advanceAnimation(slot, this.animStep);
                        if (this.racers[1][11] == 0 && slot == 3 || this.racers[1][11] == 1 && slot == 3 && this.crashed) {
                           continue;
                        }
                        super.drawSprite(graphics, this.spriteGrid[1], slot, this.racers[slot][1], this.racers[slot][2], 0);
                     }
                  }
               } else if (this.stageIndex == 3) {
                  super.advanceAnimation(slot, 1);
                  // In stage 3, slot 3 scrolls only on frame 3 at difficulty 0, and on frame 7
                  // otherwise.
                  if (this.racers[3][3] == (this.difficulty2 == 0 ? 3 : 7)) {
                     this.racers[3][1] += super.scrollDx;
                  }
               } else {
                  if (this.stageIndex == 2) {
                     super.advanceAnimation(slot, 10);
                  } else {
                     super.advanceAnimation(slot, this.animStep + this.levelTimes[slot]);
                  }
                  if (this.racers[3][3] == (this.difficulty2 == 0 ? 2 : 5)) {
                     this.racers[3][1] += super.scrollDx;
                     this.racers[3][2] += super.scrollDy;
                  }
               }
               if (this.stageIndex == 10 || this.stageIndex == 12 || this.stageIndex == 11) {
                  super.advanceAnimation(slot, this.animStep);
                  super.drawSprite(graphics, this.spriteGrid[1], slot, this.racers[slot][1], this.racers[slot][2], 0);
               }
               if (this.stageIndex == 0) {
                  if (slot == 4) {
                     if (this.racers[3][9] == 1) {
                        continue;
                     }
                     if (this.racers[3][10] == 0) {
                        super.advanceAnimation(slot, this.animStep);
                     }
                     this.racers[4][1] += super.scrollDx;
                     this.racers[4][2] += super.scrollDy;
                     if (this.racers[3][10] == 0) {
                        super.drawSprite(graphics, this.spriteGrid[1], slot, this.racers[slot][1], this.racers[slot][2], 0);
                     }
                  } else {
                     super.advanceAnimation(slot, this.animStep);
                     super.drawSprite(graphics, this.spriteGrid[1], slot, this.racers[slot][1], this.racers[slot][2], 0);
                  }
               }
               if (this.stageIndex == 3 || this.stageIndex == 2) {
                  if ((this.racers[3][4] != -1 && this.racers[3][4] != -2 && this.stageIndex == 3 || this.racers[3][4] != -1 && this.racers[3][4] != -2 && this.stageIndex == 2)
                        && slot != 3 && (this.racers[3][4] != -1 && this.stageIndex == 3 || this.racers[3][4] != -1 && this.stageIndex == 2) && !this.arrowInFlight) {
                     this.advanceEntity(slot);
                  }
                  super.drawSprite(graphics, this.spriteGrid[1], slot, this.racers[slot][1] - this.cameraOffset, this.racers[slot][2] - this.cameraOriginY, 0);
                  int leftEdge = this.level.column * 8;
                  if (this.racers[slot][1] < leftEdge) {
                     this.handleLeftEdge(slot);
                  }
                  if (this.isAllFinished()) {
                     // The finished scene is held for 51 more frames before the game ends.
                     if (this.racers[3][5] <= 50) {
                        this.racers[3][5]++;
                     } else {
                        // This packs three counters into decimal fields: 2, 5 and 7 give 20507. It
                        // holds only while the second and third stay below 100.
                        this.score = this.dragStartX * 10000 + this.dragStartY * 100 + this.centiseconds;
                        this.gameOver = true;
                     }
                  }
                  this.drawProgress(slot, graphics);
               }
            } else {
               this.racers[slot][1] += extraOffset;
               super.drawSprite(graphics, this.spriteGrid[1], slot, viewOffsetX + this.racers[slot][1] - cameraBase, viewOffsetY + this.racers[slot][2] - scrollBaseY, 0);
               if (this.racers[slot][0] != -1) {
                  continue;
               }
            }
         } else {
            if (this.racers[slot][4] == 1) {
               this.racers[slot][1] += extraOffset;
               super.drawSprite(graphics, this.spriteGrid[1], slot, viewOffsetX + this.racers[slot][1] - cameraBase, viewOffsetY + this.racers[slot][2] - scrollBaseY, 0);
            }
            if (this.racers[slot][0] != -1) {
               continue;
            }
         }
         this.paintSceneState(slot, graphics);
      }
      // extraOffset is added to slot x values in stages 4, 5, 6 and 9 during this pass, then
      // cleared so each shift applies to one frame only.
      extraOffset = 0;
   }

   private boolean isAllFinished() {
      boolean allFinished = false;
      if (this.racers[3][10] == 1 && this.racers[0][8] == 1 && this.racers[1][8] == 1 && this.racers[2][8] == 1) {
         allFinished = true;
      }

      return allFinished;
   }

   private void drawPanel(Graphics graphics, int width, int y, int fillColor, int height) {
      super.useFont(this.capsFont);
      graphics.setColor(0);
      // Two triangles fill a box centred on x 64 with 8 pixels of padding on each side. A width of
      // 40 starts the fill at x 36.
      fillRegion(graphics, 64 - (width >> 1) - 8, y + 1, 64 - (width >> 1) - 8, y + 1 + height, 64 + (width >> 1) + 8, y + 1 + height, fillColor);
      fillRegion(graphics, 64 - (width >> 1) - 8, y + 1, 64 + (width >> 1) + 8, y + 1, 64 + (width >> 1) + 8, y + 1 + height, fillColor);
      graphics.setColor(16777215);
      // The white outline sits one pixel outside the fill on the left and top.
      graphics.drawRect(64 - (width >> 1) - 9, y, width + 16, height + 1);
   }
}
