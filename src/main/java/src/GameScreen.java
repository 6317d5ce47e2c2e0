import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game screen: HUD drawing, race timers and the per-racer state updates.
public final class GameScreen extends SpriteCanvas implements GameData {
	public static Image spriteSheet;
	public static Image cursorImage;
	public static Image arrowImage;
	public static Image iconImage;
	public static Image hudImage;
	/**
	 * Per racer: column 1 is x, 3 is the animation frame, 5 is a frame counter, 6 is the state, 8
	 * is the speed level, and 10 is the lane. Index 3 is drawn red and drives the race timer.
	 */
	public int[][] racers;
	public int entityCount;
	private Sprite[] capsFont;
	public short[][][] mapData;
	public int stageIndex = 0;
	private int animStep = 0;
	public boolean flagX = false;
	public int cellWidth = 10;
	public int cellHeight = 10;
	private Random random;
	public boolean enabled;
	public TileMap tileMap;
	public TileMap overlayMap;
	public static int finishLine = 0;
	public int bestMinutes = 0;
	public int bestSeconds = 0;
	public int centiseconds = 0;
	public static boolean bossAlerted = false;
	public static boolean debugMode = false;
	public static int savedMinutes = 0;
	public static int savedSeconds = 0;
	public static int savedCentiseconds = 0;
	public static boolean debugMode2 = false;
	public static int lastKey2 = -99;
	public static int hitCount = 0;
	public int[] lanes = new int[3];
	public static int flashTimer = 0;
	public static boolean musicOn = true;
	public static int pendingIndex = -1;
	// pairs of (racer column, score); -1 marks an empty slot
	public static int[] lockCodes = { -1, -1, -1, -1, -1, -1, -1, -1 };
	public static int charIndex = 0;
	public static boolean dirty = false;
	public static int dropTimer = 0;
	public static int startFrame = 0;
	public static int chromosomeIndex = 0;
	public static int chromosomeIndexMin = 2;
	public static int selectedIndex = 0;
	public static int bonusTotal = 0;
	public static boolean fireHeld = false;
	public boolean blocked = false;
	public boolean raceLocked = false;
	public int[] arrowsLeft = { 21, 21, 21 };
	public static int aimIndex = 0;
	public static int aimTimer = 0;
	public static int elapsedTicks = 0;
	public static int percent = 40;
	public static int bonus2 = 0;
	public static boolean raceOver = false;
	public static int difficultyBonus = 0;
	public static int bufferPos = 0;
	public static int bufferEnd = 0;
	public static int bufferMin = 0;
	public static int phaseCounter = 0;
	public static int scrollX = 0;
	public static int finalY2 = 0;
	public static int subtractionxValue = 0;
	public byte difficulty;
	public int screenMode;

	private void drawText(Graphics g, String text, int x, int y, int width, int anchor, int style, int spacing) {
		// centered text (HCENTER | TOP) is laid out around the middle of the screen
		if (anchor == 17) {
			super.drawWrappedText(g, text, 64, x, y, width, anchor, style, spacing);
			return;
		}
		super.drawWrappedText(g, text, 10, x, y, width, anchor, style, spacing);
	}

	/*
	 * ! Gets the absolute value of the given number * * @param a The number that we
	 * want to convert to absolute value. * @return The positive number of the given
	 * a. e.g -123, returns 123
	 */
	private static int absValue(int a) {
		if (a < 0)
			return Math.abs(a);
		return a;
	}

	/*
	 * ! Generates a random number between n and maxValue2, both included.
	 * 
	 * @param n         The smallest value.
	 * @param maxValue2 The largest value.
	 */
	private short randomRange(int n, int maxValue2) {

		// nextInt() may be negative, so the remainder lies strictly between -span and span;
		// folding it with absValue gives 0..span-1, and adding n gives n..maxValue2. Example:
		// randomRange(0, 10) has span 11 and returns 0 to 10. A span of 0 (maxValue2 == n - 1)
		// throws ArithmeticException.
		return (short) (absValue(random.nextInt() % (maxValue2 + 1 - n)) + n);
	}

	/**
	 * Advances and draws the race timer while the player is still on the track.
	 * 
	 * @param g The instance of Graphics
	 */
	private void drawTimer(Graphics g) {
		int limit = tileMap.columns * 8;
		// The timer only runs for the racer at index 3, while it is more than 106 (stage 3) or 58
		// (stage 2) units before the map end, and while its column 4 is not -1. In other stages it
		// never advances here.
		if ((racers[3][1] + 106 < limit && stageIndex == 3 || racers[3][1] + 58 < limit && stageIndex == 2)
				&& racers[3][4] != -1) {
			// The value steps 0, 6, ... 96 and then wraps, so a second passes every 17 frames. The
			// post-increment compares the old value: seconds run 0..59, and 59 rolls over into a
			// new minute.
			centiseconds = centiseconds + 6;
			if (centiseconds >= 99) {
				centiseconds = 0;
				if (bestSeconds++ >= 59) {
					bestSeconds = 0;
					bestMinutes++;
				}
			}
		}
		String seconds = bestSeconds + "";
		String centisecond = centiseconds + "";
		if (centiseconds < 10) {
			centisecond = "0" + centiseconds;
		}
		if (bestSeconds < 10) {
			seconds = "0" + bestSeconds;
		}

		super.setFont(capsFont);
		drawTextBox(g, formatCaps("00:00.00 "), 21, 255, 11);
		// Minutes get a fixed leading "0", so ten minutes or more shows three digits.
		drawTextLine(g, "0" + bestMinutes + ":" + seconds + "." + centisecond, 64, 25, 17, 0, 2);
	}

	private void drawStopwatch(Graphics g, int mode) {
		// The stopwatch advances whenever bossAlerted is set, even when mode hides it.
		if (bossAlerted) {
			centiseconds = centiseconds + 6;
			if (centiseconds >= 99) {
				centiseconds = 0;
				if (bestSeconds++ >= 59) {
					bestSeconds = 0;
					bestMinutes++;
				}
			}
		}

		if (mode == 1 && !debugMode) {
			String seconds = bestSeconds + "";
			String centisecond = centiseconds + "";
			if (centiseconds < 10) {
				centisecond = "0" + centiseconds;
			}
			if (bestSeconds < 10) {
				seconds = "0" + bestSeconds;
			}
			drawTextBox(g, formatCaps("00:00.00 "), 21, 255, 11);
			drawTextLine(g, "0" + bestMinutes + ":" + seconds + "." + centisecond, 64, 25, 17, 0, 2);
		}
		// debugMode shows the saved time instead of the running one.
		if (debugMode) {
			String seconds = savedSeconds + "";
			String centisecond = savedCentiseconds + "";
			if (savedCentiseconds < 10) {
				centisecond = "0" + savedCentiseconds;
			}
			if (savedSeconds < 10) {
				seconds = "0" + savedSeconds;
			}
			drawTextBox(g, formatCaps("00:00.00 "), 21, 255, 11);
			drawTextLine(g, "0" + savedMinutes + ":" + seconds + "." + centisecond, 64, 25, 17, 0, 2);
		}
	}

	/*
	 * ! Draws the header bar: either the current message text or the frame of the
	 * progress track.
	 * 
	 * @param g The instance of the Graphics object.
	 */
	private void drawHeader(Graphics g) {
		super.setFont(capsFont);
		// In screen mode 3 the digits "35" are appended to the box text.
		if (screenMode == 3) {
			drawTextBox(g, formatCaps(getText(127)) + 35, 5, 255, 13);
		} else {
			drawTextBox(g, formatCaps(getText(127)), 5, 255, 13);
		}
		if (!debugMode2) {
			// -99 means no message; any other value is a text id drawn in the header.
			if (lastKey2 != -99) {
				drawTextLine(g, getText(lastKey2) + "", 64, 10, 17, 1, 2);
				return;
			}
		} else {
			g.setColor(0xFFFF00);
			g.drawLine(32, 6, 32, 18);
			g.drawLine(96, 6, 96, 18);
		}
	}

	private void drawRacer(Graphics g, int index) {
		int nextState = racers[index][6];

		if (debugMode2) {
			// position of this racer on the progress track in the header
			int someVax = scrollX + racers[index][1] - finalY2 + (1400 - finishLine);

			if (subtractionxValue != 0) {
				someVax = someVax + subtractionxValue;
			}
			int convert = (someVax * 64) / 1400;
			if ((32 + convert) < 100) {
				if (index != 3) {
					g.setColor(0xFFFF00);
					g.fillRect(32 + convert, 7 + (index * 3), 2, 2);
				} else {
					g.setColor(0xFF0000);
					g.fillRect(32 + convert, 7 + (index * 3), 2, 2);
				}
			}
		}
		// Once bufferPos reaches 15, racer state updates stop; updateRunning and updateFinish
		// finish the race after that.
		if (bufferPos >= 15) {
			return;
		}
		switch (nextState) {
		case -1:
			drawFixedBar(g, percent);
			if (charIndex == 4) {
				percent = 0;
				raceOver = true;
				stopSound();
				rankResults();
				initSlots();
			}
			break;

		case 0:
			charIndex = 0;
			musicOn = true;
			if (index == 3) {
				drawRauditTimer(g, 56, 270);
			}
			racers[index][5]++;
			if (racers[index][5] > 20) {
				lastKey2 = 127;
			}
			if (racers[index][5] > 40) {
				lastKey2 = 128;
				hitCount = 0;
				startFrame = difficulty == 0 ? 2 : 13;
				racers[index][3] = startFrame;
				setFrame(index, 9216, racers[index][3]);
				racers[index][6] = 1;
				racers[index][5] = 0;
				percent = 0;
				lanes = pickUniqueRandoms(0, 4);
				return;
			}
			break;
		case 1:
			if (index == 3) {
				drawRauditTimer(g, 56, 270);
			}
			racers[index][5]++;
			if (racers[index][5] > 25 && index != 3 && !raceLocked) {
				bossAlerted = true;
				lastKey2 = 130;
				hitCount = 0;
				startFrame = difficulty == 0 ? 0 : 11;
				racers[index][1] = racers[index][1] + 20;
				racers[index][3] = startFrame;
				setFrame(index, 9216, racers[index][3]);
				// AI racers start with their counter at 45, so their first speed step comes on the
				// next frame in state 2.
				racers[index][5] = (index == 3) ? 0 : 45;
				racers[index][6] = 2;
				racers[index][10] = lanes[index];
				new StringBuffer(String.valueOf(index)).append(" :: ").append(racers[index][10]).toString();
				return;
			}
			if ((index == 3 && dirty) || (index == 3 && !dirty && racers[index][5] > 25)) {
				startFrame = difficulty == 0 ? 0 : 11;
				racers[index][1] = racers[index][1] + 20;
				racers[index][3] = startFrame;
				setFrame(index, 9216, racers[index][3]);
				racers[index][5] = 0;
				racers[index][6] = 2;
				return;
			}
			break;
		case 2:
			hitCount++;
			if (hitCount > 25) {
				debugMode2 = true;
				lastKey2 = 127;
			}
			drawFixedBar(g, percent);
			if (racers[index][0] != -1) {
				racers[index][5]++;
				if (racers[index][5] > 30) {
					// AI racers step up every 20 to 30 frames. Their lane (column 10) caps the
					// level: lane 0 at 6, lane 1 at 7, lanes 2 and 3 at 8. Other lane values have
					// no cap.
					racers[index][5] = randomRange(0, 10);
					racers[index][8]++;
					if (racers[index][10] == 0 && racers[index][8] >= 6) {
						racers[index][8] = 6;
					} else if (racers[index][10] == 1 && racers[index][8] >= 7) {
						racers[index][8] = 7;
					} else if (racers[index][10] == 2 && racers[index][8] >= 8) {
						racers[index][8] = 8;
					} else if (racers[index][10] == 3 && racers[index][8] >= 8) {
						racers[index][8] = 8;
					}
					setSpeedLevel(racers[index][8], index);
					return;
				}
				break;
			}
			// Example: percent 60 gives level 6; 98 or more jumps to 9.
			racers[index][8] = 3 + percent / 20;
			if (percent >= 98) {
				racers[index][8] = 9;
			}
			setSpeedLevel(racers[3][8], 3);
			return;
		case 3:
			drawFixedBar(g, percent);
			// The racer is done once it has scrolled past x 128. All four done (charIndex 4) ends
			// the race.
			if (scrollX + racers[index][1] - finalY2 > 128) {
				racers[index][6] = -1;
				charIndex++;
				new StringBuffer("playerPassed :: ").append(charIndex).toString();
				return;
			}
			break;
		default:
			break;
		}
	}

	private void rankResults() {
		int focusColumn = 0;
		if (stageIndex == 4) {
			focusColumn = 3;
		} else if (stageIndex == 5) {
			focusColumn = 11;
		}
		int resultIndex = 0;
		int targetValue = 0;
		for (int i = 0; i < lockCodes.length; i++) {
			if (i % 2 == 0 && lockCodes[i] == focusColumn) {
				resultIndex = i;
				targetValue = lockCodes[i + 1];
				break;
			}
		}

		for (int i = 0; i < lockCodes.length; i++) {
			if (i % 2 != 0) {
				new StringBuffer(String.valueOf(i)).append(" :::: ").append(lockCodes[i]).toString();
				// Finds the first other pair with the same score. That pair takes focusColumn, the
				// focus pair's column becomes the other pair's start index, and its score rises by
				// one. Only the first match is handled. With no focusColumn pair, slot 0 and a
				// target of 0 are used.
				if (lockCodes[i] == targetValue && lockCodes[i - 1] != focusColumn) {
					lockCodes[i - 1] = focusColumn;
					lockCodes[resultIndex] = i - 1;
					lockCodes[resultIndex + 1] = targetValue + 1;
					return;
				}
			}
		}
	}

	private boolean drawMessage(Graphics g, int point, String theScore) {
		super.setFont(capsFont);

		if (stageIndex == 6 || stageIndex == 9) {
			drawTextBox(g, formatCaps(getText(134)), point + flashTimer + 9 + 16, 150, 13);
		} else {
			drawTextBox(g, formatCaps(getText(134)), point + flashTimer + 9, 150, 13);
		}

		if (stageIndex == 6 || stageIndex == 9) {
			// Stages 6 and 9 draw the banner 16 pixels lower.
			drawTextLine(g, theScore + "", 64, point + 14 + flashTimer + 16, 17, 1, 2);
		} else {
			drawTextLine(g, theScore + "", 64, point + 14 + flashTimer, 17, 1, 2);
		}

		// slide the banner in, hold it, then slide it back out
		chromosomeIndex++;
		if (chromosomeIndex > 0) {
			chromosomeIndex = 0;
			flashTimer = flashTimer + chromosomeIndexMin;
			if (flashTimer >= 20) {
				chromosomeIndexMin = 0;
				selectedIndex++;
				if (selectedIndex > 15) {
					chromosomeIndexMin = -2;
				}
			}
		}
		// Resets the clip to the full 128x128 screen after the banner.
		g.setClip(0, 0, 128, 128);
		if (flashTimer >= 0) {
			return true;
		}
		return false;
	}

	private void updateRunning(Graphics g, int index) {
		int currentState = racers[index][6];

		switch (currentState) {
		case 0:
			bonusTotal = 0;
			percent = 0;
			blocked = false;
			racers[index][5]++;
			if (racers[index][5] > 20) {
				aimTimer = 0;
				aimIndex = 0;
				racers[index][6] = 6;
				racers[index][5] = 0;
				flashTimer = 0;
				chromosomeIndexMin = 2;
				selectedIndex = 0;
				return;
			}
			break;

		case 1:
			drawFixedBar(g, percent);
			// A percent above 100 matches no band and leaves the level unchanged. A negative
			// percent falls into the lowest band.
			if (percent < 20) {
				racers[index][8] = 3;
			} else if (percent >= 20 && percent < 40) {
				racers[index][8] = 4;
			} else if (percent >= 40 && percent < 60) {
				racers[index][8] = 5;
			} else if (percent >= 60 && percent < 85) {
				racers[index][8] = 6;
			} else if (percent >= 85 && percent <= 100) {
				racers[index][8] = 8;
			}

			setSpeedLevel(racers[index][8], index);
			if (blocked) {
				racers[index][3] = pickAnimFrame();
				setFrame(index, 9216, racers[index][3]);
				racers[index][6] = 2;
				racers[index][5] = 0;
				racers[index][9] = 30;
				// Example: percent 70 gives level 11, and an aimIndex of 40..50 raises it to 12.
				// That band matches the middle frame in pickAnimFrame.
				racers[index][8] = 4 + (percent / 10);
				if (aimIndex >= 40 && aimIndex <= 50) {
					racers[index][8]++;
					return;
				}
			}
			break;
		case 2:
			drawFixedBar(g, percent);

			if (getState(index) == 11) {
				racers[index][8] = 0;
				racers[index][5] = 0;
			} else if (getState(index) == 9) {
				int px = scrollX + racers[0][1] - finalY2;
				new StringBuffer("temp ::: ").append(px).append(" :: ").append(finishLine).append(" x pos :: ")
						.append(racers[index][1]).toString();
				new StringBuffer(" distance traveled ").append(px - finishLine).toString();
				int finalbuff = px - finishLine;
				// 0 means unset, so a distance of exactly 0 is overwritten by a later frame.
				if (bonusTotal == 0) {
					bonusTotal = finalbuff;
				}
				// Example: 60 units past finishLine scores 60 * 100 / 30 = 200. The position is
				// always taken from racers[0].
				int score = ((px - finishLine) * 100) / 30;

				// A score is stored only into an empty (-1) slot, so the first frame in state 9
				// wins. bufferEnd must stay within 0..3 for the 8-entry array.
				if (lockCodes[bufferEnd * 2] == -1) {
					lockCodes[bufferEnd * 2] = 0;
					lockCodes[bufferEnd * 2 + 1] = score;
				}
			}

			if (getProgress(index) + animStep > getFrameLimit(racers[index][3])) {
				racers[index][5]++;
				if (racers[index][5] > 10) {
					raceOver = true;
					finishRace(g, 1);
					return;
				}
			}
			break;
		case 5:
			drawFixedBar(g, percent);
			bufferPos++;
			if (bufferPos > 15) {
				clearIcons();
				finishRace(g, 0);
			}
			break;
		case 6:
			if (!drawMessage(g, -20, getText(131 + bufferEnd) + "")) {
				flashTimer = 0;
				racers[index][1] = racers[index][1] + 10;
				racers[index][3] = difficulty == 0 ? 0 : 11;
				setFrame(index, 9216, racers[index][3]);
				racers[index][6] = 1;
				racers[index][5] = 0;
				bufferPos = 0;
				bufferMin = 0;
				return;
			}
			break;
		default:
			break;
		}
	}

	private void updateFinish(Graphics g, int index) {
		int currentState = racers[index][6];

		switch (currentState) {
		case 0:
			bonusTotal = 0;
			percent = 0;
			blocked = false;
			racers[index][5]++;

			if (racers[index][5] > 20) {
				aimTimer = 0;
				aimIndex = 0;
				racers[index][6] = 6;
				racers[index][5] = 0;
				phaseCounter = 0;
				dropTimer = 0;
				flashTimer = 0;
				chromosomeIndexMin = 2;
				selectedIndex = 0;
				return;
			}
			break;
		case 1:
			drawBar(g, percent, 35, 111);

			if (percent < 20) {
				racers[index][8] = 3;
			} else if (percent >= 20 && percent < 40) {
				racers[index][8] = 4;
			} else if (percent >= 40 && percent < 60) {
				racers[index][8] = 5;
			} else if (percent >= 60 && percent < 85) {
				racers[index][8] = 6;
			} else if (percent >= 85 && percent <= 100) {
				racers[index][8] = 8;
			}

			setSpeedLevel(racers[index][8], index);
			if (blocked) {
				racers[index][3] = difficulty == 0 ? 10 : 19;
				setFrame(index, 9216, racers[index][3]);
				racers[index][6] = 7;
				racers[index][9] = 30;
				if (percent < 50) {
					racers[index][8] = 6;
					return;
				}
				if (percent > 80) {
					racers[index][8] = 8;
					return;
				}
				racers[index][8] = 7;
				return;
			}
			break;
		case 2:
			drawBar(g, percent, 35, 111);

			if (getState(index) == 11) {
				racers[index][8] = 0;
				racers[index][5] = 0;
			} else if (getState(index) == 9) {
				int xGoal;
				int distance = (xGoal = scrollX + racers[0][1] - finalY2) - finishLine;
				if (bonusTotal == 0) {
					bonusTotal = distance;
				}
				new StringBuffer(" distance traveled ").append(xGoal - (finishLine - 224)).toString();
				// This score is measured from 224 units before finishLine, unlike updateRunning.
				// Example: xGoal == finishLine gives 224 * 100 / 30 = 746. bonusTotal still uses
				// the distance without the offset.
				int score = ((xGoal - (finishLine - 224)) * 100) / 30;
				new StringBuffer(" Actual ::  ").append(score).toString();

				if (lockCodes[bufferEnd * 2] == -1) {
					lockCodes[bufferEnd * 2] = 0;
					lockCodes[bufferEnd * 2 + 1] = score;
				}
			}

			if (getProgress(index) + animStep > getFrameLimit(racers[index][3])) {
				racers[index][8] = 0;
				racers[index][5]++;
				if (racers[index][5] > 10) {
					raceOver = true;
					finishRace(g, 1);
					return;
				}
			}
			break;
		case 5:
			drawBar(g, percent, 35, 111);
			bufferPos++;
			if (bufferPos > 15) {
				clearIcons();
				finishRace(g, 0);
			}
			break;
		case 6:
			if (!drawMessage(g, -20, getText(131 + bufferEnd) + "")) {
				flashTimer = 0;
				racers[index][1] = racers[index][1] + 13;
				racers[index][3] = difficulty == 0 ? 0 : 11;
				setFrame(index, 9216, racers[index][3]);
				racers[index][6] = 1;
				racers[index][5] = 0;
				bufferPos = 0;
				bufferMin = 0;
				return;
			}
			break;
		case 7:
			drawBar(g, percent, 35, 111);
			// The dropTimer order makes fireHeld fire once at state 3 and then once at state 9,
			// never twice for the same state.
			if (getState(index) == 3 && dropTimer == 0) {
				fireHeld = true;
				dropTimer = 1;
			} else if (getState(index) == 9 && dropTimer == 1) {
				fireHeld = true;
				dropTimer = 2;
			}

			if (getProgress(index) + animStep > getFrameLimit(racers[index][3])) {
				racers[index][6] = 2;
				racers[index][3] = difficulty == 0 ? 8 : 17;
				setFrame(index, 9216, racers[index][3]);
				racers[index][5] = 0;
				racers[index][9] = 0;

				// landing costs part of the speed, less with a higher bonus
				int dice2 = (percent * 30) / 100;
				// Landing keeps less of the launch power at a lower difficultyBonus. Example:
				// percent 80 gives dice2 24, so percent becomes 8 at bonus 0, 32 at bonus 1, 56 at
				// bonus 2, and stays 80 at bonus 3.
				percent = percent - (dice2 * (3 - difficultyBonus));
				// The speed level is percent / 6, clamped to 4..14. Example: 56 / 6 gives 9.
				racers[index][8] = percent / 6;
				if (racers[index][8] < 4) {
					racers[index][8] = 4;
				}
				if (racers[index][8] > 14) {
					racers[index][8] = 14;
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	private int pickAnimFrame() {
		if (aimIndex >= 0 && aimIndex < 40) {
			if (difficulty == 0) {
				return 5;
			}
			return 14;
		}
		// aimIndex bands: below 40, 40..50 and above 50. A negative aimIndex gets the same frame
		// as the lowest band.
		if (aimIndex >= 40 && aimIndex <= 50) {
			if (difficulty == 0) {
				return 8;
			}
			return 17;
		}
		if (aimIndex > 50) {
			if (difficulty == 0) {
				return 9;
			}
			return 18;
		}
		if (difficulty == 0) {
			return 5;
		}
		return 14;
	}

	private void finishRace(Graphics g, int levels) {

		if (levels == 0) {
			drawCenteredMessage(g, getText(124), 150);
			setCommand(12);
		} else {
			flashTimer++;
			super.setFont(capsFont);

			drawTextBox(g, formatCaps(getText(144) + " : " + formatTime(lockCodes[bufferEnd * 2 + 1])), 19, 255,
					13);
			if (stageIndex != 6 && stageIndex != 9) {
				drawTextLine(g, getText(144) + " : " + formatTime(lockCodes[bufferEnd * 2 + 1]), 64, 26, 17, 0,
						2);
			} else {
				drawTextLine(g, getText(144) + " : " + formatTime(lockCodes[bufferEnd * 2 + 1]), 64, 22, 17, 0,
						2);
			}
		}

		elapsedTicks++;
		// A key press ends the screen, or 30 frames pass; flashTimer only counts while a score is
		// shown.
		if (isConfirmPressed() || isActionPressed() || flashTimer > 30) {
			// Only after the third attempt (bufferEnd 2) is the best score taken and the round
			// closed. Otherwise this returns without changing state.
			if (bufferEnd >= 2) {
				repaintScreen();
				elapsedTicks = 0;
				bufferPos = 0;
				flashTimer = 0;
				raceLocked = false;
				stopSound();
				bufferEnd = 0;

				// best score among the filled slots
				bonus2 = lockCodes[1];
				for (int i = 0; i < lockCodes.length; i = i + 2) {
					if (lockCodes[i] != -1 && lockCodes[i + 1] > bonus2) {
						bonus2 = lockCodes[i + 1];
					}
				}

				repaintScreen();
				resetEventQueue();
				if (bonus2 < 0) {
					bonus2 = 0;
					showFailure();
					return;
				}
				if (entityCount == 0) {
					startNewGame();
					return;
				}
				insertFinalScore(bonus2);
				resetRound();
				return;
			}
		}
	}

	private static void clearScreen2(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 0);
	}

}
