import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SpriteCanvas implements GameData {

	public static Image screenImage;
	public static Image arrowImage;
	public static Image iconImage;
	public static Image hudImage;
	public static int baseX;
	public static int baseY;
	public int[][] racers;
	public int frameWidth;
	public int frameHeight;
	private Sprite spritesA[];
	private Sprite capsFont[];
	private Sprite sprites[];
	public boolean running = false;
	public short[][][] mapData;
	/** Index of the current stage */
	public int stageIndex = 0;
	public boolean paused = false;
	public int[] levelTimes;
	public int totalArrows = 3;
	public int levelCount = 0;
	public Sprite spriteGrid[][];
	public boolean gameOver;
	public Button camera;
	public Button bottomLayer;
	public int scrollX = 0;
	public static int lastKey = 0;
	public static int flashTimer = 0;
	public static boolean musicOn = true;
	public static int selectedIndex = -1;
	public static boolean firePressed = false;
	public boolean pulseLife = false;
	public int dirY = 1;
	public boolean fadeIn;
	public int posY;
	public int arrowsLeft[] = {21, 21, 21};
	public int bonusCount = 0;
	public int score = 0;
	public int blinkTimer = 0;
	public static int elapsedTicks = 0;
	public boolean arrowInFlight;
	public boolean archerReady;
	public boolean crashed;
	public int timeLeft = 20;
	public int fallCount = 0;
	public int bonusTicks = 0;
	public boolean bonusActive;
	public byte dirX = 0;
	public static int countdown = 40;
	public static boolean buttonPressed = false;
	public static int bufferPos = 0;
	public static int bufferEnd = 0;
	public static int bufferMin = 0;
	public int cameraOffset;
	public static int sceneStep = 0;
	public byte difficulty2;

	/** Draws the overlay of the current stage for one entity and handles its end-of-stage prompts. */
	private void paintSceneState(int entityIndex, Graphics g) {

		if (stageIndex == 11) {
			if (racers[entityIndex][5] != -1 && racers[entityIndex][10] == 2
					&& (dirY == 1 || dirY == 4 || dirY == 7 || dirY == 10 || dirY == 13) && racers[entityIndex][5] == 1) {

				// While fading in, the black band at the top grows by 2 pixels per frame. Once it
				// is past 20 pixels, racers[entityIndex][4] is cleared.
				if (fadeIn) {
					g.setColor(0x000000);
					g.fillRect(0, 0, 128, posY);
					if (posY <= 20) {
						posY += 2;
					} else {
						racers[entityIndex][4] = 0;
					}
				} else {
					g.setColor(0x000000);
					g.fillRect(0, 0, 128, posY);
					// Because the test happens before subtracting, posY can reach -2 for one frame
					// before being clamped back to 0.
					if (posY >= 0) {
						posY -= 2;
					} else {
						posY = 0;
					}
				}
			}
			// The timer runs only once something sets it above 0. At 3, 6 and 9 it refills the
			// slots from right to left, and at 9 it stops itself.
			if (blinkTimer > 0) {
				blinkTimer++;
				if (blinkTimer == 3) {
					arrowsLeft[2] = 21;
				} else if (blinkTimer == 6) {
					arrowsLeft[2] = 21;
					arrowsLeft[1] = 21;
				} else if (blinkTimer == 9) {
					arrowsLeft[2] = 21;
					arrowsLeft[1] = 21;
					arrowsLeft[0] = 21;

					blinkTimer = 0;
				}
			}
			// Slots are drawn 8 pixels apart from x=78, and only the first totalArrows of them.
			for (int k = 0; k < totalArrows; k++) {
				drawSprite(g, sprites, 26 << 10, arrowsLeft[k], 78 + (8 * k), 94, 0);
			}
			return;
		}

		if (stageIndex == 0 || stageIndex == 7 || stageIndex == 8 || stageIndex == 1) {

			if (stageIndex != 7 && stageIndex != 8) {

				if (stageIndex == 1) {
					int scoreDigit1 = score / 10;
					int scoreDigit2 = score % 10;
					new StringBuffer().append(scoreDigit1).toString();
					if (scoreDigit1 < 10) {
						new StringBuffer("0").append(scoreDigit1).toString();
					}
					new StringBuffer().append(scoreDigit2).toString();
					if (scoreDigit2 < 10) {
						new StringBuffer("0").append(scoreDigit2).toString();
					}
					if (!crashed) {
						g.setColor(0x000000);
						g.fillRect(56, 79, 70, 13);

						drawText(g, (new StringBuffer(String.valueOf(getString(144)))).append(":")
							.append(scoreDigit1).toString(), 58, 81, 20, 1, 2);
						g.setColor(0xffffff);
						g.drawRect(55, 78, 71, 14);
					}
					if (crashed) {
						// racers[1][4] acts as a 35-frame delay. The end prompt and its confirm
						// key both wait for it.
						if (racers[1][4] >= 35) {
							if (timeLeft <= 0) {
								loadSprites(spritesA);
								measureText(getString(125));
								measureText(getString(125));
								measureText(getString(125));
								measureText(getString(125));
								drawPanel(g, measureText(getString(125)) + 30, 100);

								drawText(g, new StringBuffer().append(getString(125)).toString(), 64, 54, 17, 1, 0);
							} else {
								loadSprites(spritesA);
								measureText(getString(137));
								measureText(getString(137));
								measureText(getString(137));
								measureText(getString(137));
								drawPanel(g, measureText(getString(137)) + 10, 100);

								drawText(g, new StringBuffer().append(getString(137)).toString(), 64, 54, 17, 1, 0);
							}
							setCommand(12);
						} else {
							racers[1][4]++;
						}

						if ((isConfirmPressed() || isActionPressed()) && racers[1][4] >= 35) {
							// Fewer than 6 in racers[1][14] finishes the level; otherwise the game
							// ends.
							if (racers[1][14] < 6) {
								finishLevel();
								setCommand(0);
							} else {
								gameOver = true;
							}
							repaintScreen();
							return;
						}
					}
				} else if (stageIndex == 0) {
					int scoreDigit1 = score / 100;
					int scoreDigit2 = score % 100;
					new StringBuffer().append(scoreDigit1).toString();
					if (scoreDigit1 < 10) {
						new StringBuffer("0").append(scoreDigit1).toString();
					}
					new StringBuffer().append(scoreDigit2).toString();
					if (scoreDigit2 < 10) {
						new StringBuffer("0").append(scoreDigit2).toString();
					}

					g.setColor(0x000000);
					g.fillRect(62, 3, 64, 9);

					if (stageIndex == 0) {
						drawText(g, (new StringBuffer(String.valueOf(getString(144))))
							.append(":").append(scoreDigit1).toString(), 63, 3, 20, 1, 2);
					} else {
						drawText(g, (new StringBuffer(String.valueOf(getString(144))))
							.append(":").append(scoreDigit1).toString(), 63, 5, 20, 1, 2);
					}
					g.setColor(0xff0000);
					g.drawRect(61, 2, 65, 10);
					return;
				}
			} else {
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 16);

				// The retry prompt waits until the entity's counter reaches the delay for its
				// stage value in racers[entityIndex][3].
				if (racers[entityIndex][5] == 1 && getCounter(entityIndex) >= getStageDelay(racers[entityIndex][3]) && crashed
						&& timeLeft > 0) {

					loadSprites(spritesA);
					measureText(getString(124));
					measureText(getString(124));
					measureText(getString(124));
					measureText(getString(124));
					drawPanel(g, measureText(getString(124)), 150);

					drawText(g, new StringBuffer().append(getString(124)).toString(), 64, 54, 17, 1, 0);

					setCommand(12);

					if (isConfirmPressed() || isActionPressed()) {
						// bufferEnd counts retries. Below 3 in racers[0][8], the first two presses
						// restart the level and the third resets the count and moves to the next
						// round. At 3 or more it is game over unless two retries have already been
						// used.
						if (racers[0][8] < 3) {
							bufferEnd++;
							if (bufferEnd <= 2) {
								resetEventQueue();
								resetLevelState();
								setCommand(0);
							} else {
								bufferEnd = 0;
								dirX = -1;
								nextRound();
							}
						} else if (racers[0][8] >= 3 && bufferEnd < 2) {
							gameOver = true;
							// For example, racers[0][13] = 7 gives a score of 140.
							score = racers[0][13] * 10 * 2;
							new StringBuffer("RINGS_SCORE FOWL\t\t").append(score).toString();
						} else if (racers[0][8] >= 3 && bufferEnd >= 2) {
							bufferEnd = 0;
							dirX = -1;
							nextRound();
						}
						repaintScreen();
					}
				}

				if (!archerReady) {
					drawScoreHud(g);
				} else {

					// The value is shown with one decimal: stage 7 scales racers[0][11] by 2,
					// other stages by 6. For example 13 on stage 7 gives 26, which shows as
					// "2.60".
					int whole = (stageIndex == 7 ? racers[0][11] * 2 : racers[0][11] * 6) / 10;
					int tenth = (stageIndex == 7 ? racers[0][11] * 2 : racers[0][11] * 6) % 10;

					if (racers[0][5] > 3 && racers[0][4] != -1 && racers[0][4] != -2) {
						loadSprites(capsFont);
					}

					// The timed result is shown only after the stage's counter reaches 1000.
					if (stageIndex == 7 && getCounter(988) >= 1000 || stageIndex == 8 && getCounter(986) >= 1000) {

						String displayText;
						// The text is right-aligned to the 128-pixel width using this measured
						// width, with 4 pixels added back.
						int width = measureText((new StringBuffer(String.valueOf(getString(144))))
							.append(" : ").append(whole).append(".").append(tenth).append("0").toString());

						displayText = ((new StringBuffer(String.valueOf(getString(144))))
							.append(":").append(whole)).append(".").append(tenth)
							.append("0").toString();
						drawText(g, displayText, 128 - width + 4, 5, 20, 1, 2);
					}
				}
				if (crashed && timeLeft <= 0) {
					loadSprites(spritesA);

					if (stageIndex != 7 && stageIndex != 8) {
						measureText(getString(125));
						measureText(getString(125));
						measureText(getString(125));
						measureText(getString(125));
						drawPanel(g, measureText(getString(125)) + 6, 150);
					} else {
						measureText(getString(125));
						measureText(getString(125));
						measureText(getString(125));
						measureText(getString(125));
						drawPanel(g, measureText(getString(125)) + 30, 150);
					}

					drawText(g, new StringBuffer().append(getString(125)).toString(), 64, 54, 17, 1, 0);

					setCommand(12);
					if (isConfirmPressed() || isActionPressed()) {
						if (racers[0][8] < 3) {
							bufferEnd++;
							if (bufferEnd <= 2) {
								resetEventQueue();
								resetLevelState();
								setCommand(0);
							} else {
								bufferEnd = 0;
								dirX = -1;
								nextRound();
							}
						} else if (racers[0][8] >= 3 && bufferEnd < 2) {
							gameOver = true;
							score = racers[0][13] * 10 * 2;
							new StringBuffer("RINGS_SCORE FOWL\t\t").append(score).toString();
						} else if (racers[0][8] >= 3 && bufferEnd >= 2) {
							bufferEnd = 0;
							dirX = -1;
							nextRound();
						}
						repaintScreen();
						return;
					}
				}
			}
		} else {

			if (stageIndex == 10 || stageIndex == 12) {

				drawLeaderboard(g);
				if (stageIndex == 12 && racers[0][6] != 15) {
					drawSkyline(g);
				}

				// Stage 12 draws the countdown and stops here unless racers[0][6] is 10, 14 or 15.
				if (stageIndex == 12 && racers[0][6] != 15 && racers[0][6] != 10 && racers[0][6] != 14) {
					drawCountdown(g, countdown);
					return;
				}
			} else if (stageIndex == 6 || stageIndex == 9) {

				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 16);

				if (pulseLife) {
					// Reloading needs bufferPos above 15 and allows at most two reloads, counted
					// in bufferEnd.
					if ((isConfirmPressed() || isActionPressed()) && bufferPos > 15 && bufferEnd < 2) {
						pulseLife = false;
						bufferEnd++;
						bufferMin = 0;
						new StringBuffer("Reload all the resource ").append(bufferEnd).toString();
						restartLevel();
						sceneStep = 0;
						loadStage(4110, camera.index);
						resetTimers();
						clearIcons();
						setCommand(0);
						return;
					}
				} else if (buttonPressed && bufferEnd < 2 && flashTimer > 30) {
					flashTimer = 0;
					pulseLife = false;
					bufferEnd++;
					bufferMin = 0;
					new StringBuffer("Reload all the resource ").append(bufferEnd).toString();
					restartLevel();
					sceneStep = 0;
					loadStage(4110, camera.index);
					resetTimers();
					clearIcons();
					setCommand(0);
					return;
				}
			} else if (stageIndex == 5 || stageIndex == 4) {
				if (bufferPos > 15) {
					drawResultScreen(g);
					return;
				}
			} else if (stageIndex == 3 || stageIndex == 2) {
				if (entityIndex == 3) {
					drawSprite(g, sprites, 26 << 10, 29, 64, 122, 0);
					g.setColor(0x66b730);
					g.drawLine(39, 123, 39 + bonusTicks, 123);
					g.drawLine(39, 124, 39 + bonusTicks, 124);

					// The failure prompt appears after 1200 counter ticks on stage 2 and 900 on
					// stage 3.
					if (arrowInFlight && (getCounter(entityIndex) >= 1200 && stageIndex == 2 || getCounter(entityIndex) >= 900 && stageIndex == 3)) {

						loadSprites(spritesA);
						measureText(getString(123));
						measureText(getString(123));
						measureText(getString(123));
						measureText(getString(123));
						drawPanel(g, measureText(getString(123)) + 20, 200);

						drawText(g, new StringBuffer().append(getString(123)).toString(), 64, 54, 17, 1, 0);
						setCommand(12);
						if (isConfirmPressed() || isActionPressed()) {
							bonusActive = false;
							arrowInFlight = false;
							bufferEnd++;
							// These stages allow only one restart before the next round.
							if (bufferEnd <= 1) {
								restartLevel();
								setCommand(0);
							} else {
								bufferEnd = 0;
								dirX = -1;
								nextRound();
							}
							repaintScreen();
						}
					}
					// After more than 70 ticks with no arrow in flight, racer 3's animation
					// restarts. difficulty2 picks set 0 or the harder set (3 on stage 2, 4 on
					// stage 3).
					if (racers[3][5] > 70 && !arrowInFlight) {
						racers[3][5] = 0;
						if (stageIndex == 2) {
							racers[3][4] = 0;
							racers[3][3] = difficulty2 == 0 ? 0 : 3;
							setSpriteAnim(3, 29 << 10, difficulty2 == 0 ? 0 : 3);
						} else {

							racers[3][4] = 0;
							racers[3][3] = difficulty2 == 0 ? 0 : 4;
							setSpriteAnim(3, 28 << 10, difficulty2 == 0 ? 0 : 4);
						}
					}
				}
				if (stageIndex == 3 && entityIndex != 4 && entityIndex != 5) {
					// The x position is shifted by cameraOffset so the sprite scrolls with the
					// view.
					drawSprite(g, spriteGrid[1], 28 << 10, 18 + entityIndex, racers[entityIndex][1] + 106 - cameraOffset - 8, racers[entityIndex][2] - 14, 0);
				}
			}
		}
	}

	private static void drawPanel(Graphics g, int textWidth, int color) {
		g.setColor(0);
		// The two triangles share the diagonal and together fill a rectangle centred on x=64, from
		// y=53 to 68, that is textWidth+10 wide; for textWidth 40 it spans x 39 to 89.
		fillTriangle(g, 64 - (textWidth >> 1) - 5, 53, 64 - (textWidth >> 1) - 5, 68, 64 + (textWidth >> 1) + 5, 68, color);
		fillTriangle(g, 64 - (textWidth >> 1) - 5, 53, 64 + (textWidth >> 1) + 5, 53, 64 + (textWidth >> 1) + 5, 68, color);
		g.setColor(0xffffff);
		// The white outline starts one pixel left of and above the filled area so that it frames
		// it.
		g.drawRect(64 - (textWidth >> 1) - 6, 52, textWidth + 5 + 5, 15);
	}

	private void drawMessage(Graphics g, String name, int color) {
		loadSprites(spritesA);

		measureText(name);
		if (stageIndex == 9) {
			// This translation must be undone at the end of the branch, or every later draw in the
			// frame is shifted by (-5, -20).
			g.translate(-5, -20);
			drawPanel(g, measureText(name), color);
			drawText(g, new StringBuffer().append(name).toString(), 64, 54, 17, 1, 0);
			g.translate(5, 20);
			return;
		}
		drawPanel(g, measureText(name) + 20, color);
		drawText(g, new StringBuffer().append(name).toString(), 64, 54, 17, 1, 0);
	}

	private void drawResultScreen(Graphics g) {
		drawMessage(g, getString(123), 150);

		setCommand(12);

		elapsedTicks++;
		if (isConfirmPressed() || isActionPressed()) {
			pulseLife = false;
			elapsedTicks = 0;
			bufferPos = 0;
			// Below two retries the level restarts. Otherwise the count is cleared and the next
			// round begins. This screen does not add to bufferEnd itself.
			if (bufferEnd < 2) {
				restartLevel();
				clearIcons();
				setCommand(0);
				return;
			}
			bufferEnd = 0;
			nextRound();
		}
	}

	/**
	 * Picks a frame for players 0 to 2 on stages 7 and 8. A non-zero difficulty2 uses the second
	 * set. Any other player or stage gets 0.
	 */
	private int getFrameIndex(int playerIndex) {
		int frame = 0;
		switch (playerIndex) {
			case 0:
				if (stageIndex == 7) {
					frame = difficulty2 == 0 ? 0 : 9;
				} else if (stageIndex == 8) {
					frame = difficulty2 == 0 ? 16 : 25;
				}
				break;
			case 1:
				if (stageIndex == 7) {
					frame = difficulty2 == 0 ? 1 : 10;
				} else if (stageIndex == 8) {
					frame = difficulty2 == 0 ? 17 : 26;
				}
				break;
			case 2:
				if (stageIndex == 7) {
					switch (racers[0][10]) {
						case 14:
							frame = difficulty2 == 0 ? 3 : 12;
							break;

						case 12:
						case 13:
							frame = difficulty2 == 0 ? 2 : 11;
							break;

						case 15:
						case 16:
							frame = difficulty2 == 0 ? 4 : 14;
							break;

						default:
							// Values of racers[0][10] outside 0–17 with no matching case leave the
							// frame at 0.
							if (racers[0][10] >= 0 && racers[0][10] <= 5 || racers[0][10] == 17) {
								frame = difficulty2 == 0 ? 5 : 15;
							} else if (racers[0][10] >= 6 && racers[0][10] <= 11) {
								frame = difficulty2 == 0 ? 6 : 13;
							}
							break;
					}
				} else if (stageIndex == 8) {
					switch (racers[0][10]) {
						case 14:
							frame = difficulty2 == 0 ? 20 : 29;
							break;

						case 12:
						case 13:
							frame = difficulty2 == 0 ? 19 : 28;
							break;

						case 15:
						case 16:
							frame = difficulty2 == 0 ? 21 : 30;
							break;

						default:
							if (racers[0][10] >= 0 && racers[0][10] <= 5 || racers[0][10] == 17) {
								frame = difficulty2 == 0 ? 22 : 31;
							} else if (racers[0][10] >= 6 && racers[0][10] <= 11) {
								frame = difficulty2 == 0 ? 18 : 27;
							}
							break;
					}
				}
				break;
			default:
				break;
		}
		return frame;
	}

	private void drawScoreHud(Graphics g) {
		String displayText;

		loadSprites(capsFont);
		int width = measureText((new StringBuffer(String.valueOf(getString(129)))).append(" : ").append(timeLeft)
			.toString());

		displayText = ((new StringBuffer(String.valueOf(getString(129))))
			.append(":").append(timeLeft)).toString();
		drawText(g, displayText, 128 - width, 5, 20, 0, 2);
		if (racers[0][4] != -1 && racers[0][4] != -2 && racers[0][9] == 0) {
			// fallCount is checked before it is incremented, so the first counted frame already
			// takes a second off. After that, one is taken every 15 frames, and timeLeft stops at
			// 0.
			if (fallCount % 15 == 0 && timeLeft > 0) {
				timeLeft--;
			}
			fallCount++;
		}
	}

	private void drawCounters(Graphics g) {
		if (stageIndex == 0) {
			String displayText;

			g.drawImage(iconImage, 3, 114, 20);
			g.drawImage(iconImage, 3, 101, 20);
			g.drawImage(arrowImage, 6, 114, 20);
			g.drawImage(hudImage, 6, 101, 20);

			// racers[3][5] is tested before the increment below, so its first tick also
			// decrements. After that the timer drops once every 30 ticks while racers[3][6] is
			// positive.
			if (racers[3][5] % 30 == 0 && racers[3][6] > 0 && timeLeft >= 0) {
				timeLeft--;
			}
			displayText = "" + timeLeft;
			// Values below 10 get a leading zero, so 7 shows as "07".
			if (timeLeft < 10) {
				displayText = "0" + timeLeft;
			}
			String branch2Text = "" + racers[3][12];
			if (racers[3][12] < 10) {
				branch2Text = "0" + racers[3][12];
			}

			racers[3][5]++;

			drawText(g, new StringBuffer().append(displayText).toString(), 25, 100, 20, 1, 2);

			drawText(g, (new StringBuffer(String.valueOf(branch2Text))).append("/15").toString(), 19, 114, 20, 1, 2);
			return;
		}
		if (stageIndex == 1) {
			String displayText;

			if (!crashed) {
				g.drawImage(iconImage, 71, 93, 20);
				g.drawImage(hudImage, 75, 94, 20);
				displayText = "" + timeLeft;
				if (timeLeft < 10) {
					displayText = "0" + timeLeft;
				}

				drawText(g, new StringBuffer().append(displayText).toString(), 95, 93, 20, 1, 2);
			}

			// On stage 1 the timer drops once every 20 ticks of racers[1][15], only while racer 1
			// has fields 10 and 4 at zero, and never below 0.
			if (racers[1][15] % 20 == 0 && racers[1][10] == 0 && racers[1][4] == 0 && timeLeft > 0) {
				timeLeft--;
			}
			racers[1][15]++;
		}
	}
}
