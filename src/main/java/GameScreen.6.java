import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Racer rows are used as [1] position, [3] frame, [4] state (speed in updateRunner), [5] tick
 * counter, [6] speed or stage, [8] arrival flag, [9] placing, [10] past-scroll flag.
 */
public final class GameScreen extends SpriteCanvas implements GameData {
	/** Current screen/state. */
	public int screenState = 0;

	public static Image spriteSheet, cursorImage, arrowImage, iconImage, hudImage;
	public static int entityCount;
	public boolean gate1;
	public int menuIndex = 0;

	/** Per-racer state rows (position, animation, speed, flags). */
	public int[][] racers;
	public int timer;

	private Sprite[] capsFont;
	public short[][][] tileMaps;
	public int currentLevel = 0;
	public int[] levelTimes;
	public int font_width;
	public int font_type = 20;
	public int sprite_Width = 10;
	public Sprite[][] sprite;
	public boolean balanced;
	public boolean finished;
	public boolean dead;
	public boolean cancel;
	public PlayField level;
	public PlayField level2;
	public PlayField level3;
	public int raceTime = 0;
	public int menuIndex2 = 0;
	public byte fly2_frame = 0;
	public int eventFlags;
	public boolean frozen;
	public boolean countdownHidden;
	public byte gate3;
	public int sideToggle = 0;
	public int eventSlot;
	public boolean canCallBack;
	public String[] s_table = {
		"bobo","mike", "chen", "xiao", "eric",
		"jory", "elmo", "kade", "axel", "luke",
		"aldo", "ajax", "akio", "cian", "taji",
		"miki", "jing"
	};
	public String[] t_table = {
		"adah", "lulu", "yera", "lian", "zhin",
		"anja", "mina", "kyla", "ella", "alia",
		"kara", "xena", "leah", "lara", "kaya",
		"hana", "miya"
	};

	public int[]score = new int[16];
	public int[] mapping;
	public int[] x_axis = new int[20];
	public int[] y_axis = new int[20];

	public String[] nameTable = new String[20];
	/**
	 * ranking is static, so every GameScreen shares one table.
	 */
	public static int[] ranking = new int[10];
	public int[] xtable = new int[11];
	public int[] ytable = new int[11];
	public int[] mstable = new int[11];
	public int[] combinedTimes = new int[11];
	public int s_found;
	public int missile;
	public int secondGate;
	public byte difficulty2;
	public int difficulty;
	public int hudMode;

	private void drawProgress(int r, Graphics g) {
		// The bar is centred on x 64: scroll 200 gives ng 20 and nh 44, so the end lines fall at x
		// 54 and x 74.
		int ng = level.scroll / 10;
		int nh = 64 - (ng >> 1) - 10;
		if (currentLevel == 3 && (r == 4 || r == 5))  return;
		if (r == 0) {
			loadSprites(capsFont);
			if (hudMode == 3) {
				drawPanel(g, measureText(getString(127)) + 35, 5, 255, 13);
			} else {
				drawPanel(g, measureText(getString(127)), 5, 255, 13);
			}
		}
		// The progress bar is drawn only once racer 3 has left state -1, and while it is in its
		// level's countdown state (2 on level 2, 3 on level 3) only after its tick counter reaches
		// 60.
		if (racers[3][4] != -1 && ((racers[3][4] == 2 && racers[3][5] >= 60 && currentLevel == 2) || (racers[3][4] == 3 && racers[3][5] >= 60 && currentLevel == 3) || (racers[3][4] != 2 && currentLevel == 2) || (racers[3][4] != 3 && currentLevel == 3))) {
			g.setColor(0xffff00);                      /* yellow */
			g.drawLine(nh + 10, 6, nh + 10, 6 + 12);
			g.drawLine(nh + 10 + ng, 6, nh + 10 + ng, 6 + 12);
			if (r == 3) {
				g.setColor(0xff0000);
				g.drawRect(nh + ((racers[r][1] >> 3) / 10 - 1) + 10, 6 + (2 + r * 2),        1, 1);
			}
			if (r == 3) {
				g.setColor(0xff0000);
			} else {
				g.setColor(0xffff00);       /* yellow */
			}
			// Position >> 3 / 10 uses the same scale as ng; a racer at scroll * 8 lands on the
			// right-hand line (nh + 10 + ng).
			g.fillRect(nh + ((racers[r][1] >> 3) / 10) + 10, 6 + (2 + r * 2),        1, 1);
		}
		// The countdown shows while racer 3 is still in state -1 or in that countdown state,
		// unless countdownHidden is set.
		if ((((racers[3][4] == -1 || racers[3][4] == 2) && currentLevel == 2) || ((racers[3][4] == -1 || racers[3][4] == 3) && currentLevel == 3)) && !countdownHidden) {
			drawCountdown(g);
		}
	}

	private void checkArrival(int r) {
		int f = level.scroll * 8;
		if (((racers[r][1] + 106 >= f) && currentLevel == 3)  || ((racers[r][1] + 58 >= f) && currentLevel == 2)) {
			if (r != 3 && !isAllFinished()) {
				racers[r][8] = 1;
			}
		}
		// gate3 makes this run once per race. The sum counts how many of racers 0 to 2 had already
		// set their arrival flag, 0 to 3, when racer 3 reached the line.
		if (((racers[3][1] + 58 >= f) && currentLevel == 2)  || ((racers[3][1] + 106 >= f) && currentLevel == 3)) {
			if (gate3 == 0) {
				gate3 = 1;
				racers[3][9] = racers[0][8] + racers[1][8] + racers[2][8];
			}
		}
	}

	private void updateRunner(int r) {
		// Speed is adjusted only when the tick counter is a multiple of 10, counting tick 0.
		if (racers[r][5] % 10 == 0) {
			// This return comes before the tick counter advances, so on level 3 racers 4 and 5
			// stop here on every call once their counter is a multiple of 10.
			if (currentLevel == 3 && (r == 4 || r == 5))  return;
			if (racers[r][4] < 3) {
				racers[r][4] = racers[r][4] + 2;
				levelTimes[r] += 5;
			}
			if (racers[r][4] >= 3) {
				short s = 0;
				if (difficulty==2) {
					s = randomRange(0, 1);
				}
				if (s == 0) {
					if (difficulty==2) {
						racers[r][4] = racers[r][4] + 2;
					}
					if (difficulty==2 && racers[r][4] >= 14) {
						racers[r][4] = 14;
					}
					levelTimes[r] += 15;
					if (levelTimes[r] >= 0) {
						levelTimes[r] = 0;
					}
				} else {
					racers[r][4]--;
					levelTimes[r] -= 5;
					if (levelTimes[r] <= -50) {
						levelTimes[r] = -50;
					}
				}
			}
		}
		racers[r][5]++;
		int level_s = level.scroll * 8;
		// A racer moves only while its front edge, position plus 106 on level 3 or 58 on level 2,
		// is less than 320 past the scroll. Otherwise it is given its stop frame.
		if (((racers[r][1] + 106) < (level_s + 320)  && currentLevel == 3)  || ((racers[r][1] + 58) < (level_s + 320)  && currentLevel == 2)) {
			racers[r][1] = racers[r][1] + racers[r][4];
		} else {
			if (currentLevel == 3) {
				racers[r][3] = difficulty2 == 0 ? 0 : 4;
				setSpriteFrame(r, 28672, difficulty2 == 0 ? 0 : 4);
			} else if (currentLevel == 2) {
				racers[r][3] = difficulty2 == 0 ? 0 : 3;
				setSpriteFrame(r, 29696, difficulty2 == 0 ? 0 : 3);
			}
		}
		if (((racers[3][1] + 106) < level_s)  && (((racers[r][1] + 58) > (level_s)  && currentLevel == 2 ) || ((racers[r][1] + 106) > (level_s)  && currentLevel == 3)) &&(r != 3)) {
			racers[r][8] = 1;
		}
		if (racers[r][6] == 0) {
			if (currentLevel == 3) {
				racers[r][3] = difficulty2 == 0 ? 1 : 5;
				setSpriteFrame(r, 28672, racers[r][3]);
			} else if (currentLevel == 2) {
				racers[r][3] = difficulty2 == 0 ? 1 : 4;
				setSpriteFrame(r, 29696, difficulty2 == 0 ? 1 : 4);
			}
			racers[r][6] = 1;
		}
		if (((getSpriteX(r) >= 600)  && currentLevel == 3 ) || (getSpriteX(r) >= 400  && currentLevel == 2)) {
			if (racers[r][6] == 1) {
				if (currentLevel == 3) {
					racers[r][3] = difficulty2 == 0 ? 2 : 6;
					setSpriteFrame(r, 28672, difficulty2 == 0 ? 2 : 6);
				} else if (currentLevel == 2) {
					racers[r][3] = difficulty2 == 0 ? 1 : 4;
					setSpriteFrame(r, 29696, difficulty2 == 0 ? 1 : 4);
				}
				racers[r][6] = 2;
			}
		}
		if (((getSpriteX(r) >= 750)  && currentLevel == 3 ) || (getSpriteX(r) >= 400  && currentLevel == 2)) {
			if (racers[r][6] == 2) {
				if (currentLevel == 3) {
					racers[r][3] = difficulty2 == 0 ? 2 : 6;
					setSpriteFrame(r, 28672, difficulty2 == 0 ? 2 : 6);
				} else if (currentLevel == 2) {
					racers[r][3] = 1;
					setSpriteFrame(r, 29696, difficulty2 == 0 ? 1 : 4);
				}
			}
		}
	}

	private void drawCountdown(Graphics g) {
		// The three messages show for ticks 20 to 29, 40 to 49 and 60 to 69; nothing is drawn in
		// the gaps.
		if (racers[3][5] >= 20 && racers[3][5] < 30) {
			drawText(g, getString(127), 64, 10, 17, 1, 2);
		} else if (racers[3][5] >= 40 && racers[3][5] < 50) {
			drawText(g, getString(128), 64, 10, 17, 1, 2);
		} else if (racers[3][5] >= 60 && racers[3][5] < 70) {
			drawText(g, getString(130), 64, 10, 17, 1, 2);
		}
	}

	private void updateFirstRacer(Graphics g, int r) {
		drawTimer(g);
		// Returning right after endRace stops any further movement or drawing for this racer in
		// the same frame.
		if (raceTime >= 35) {
			endRace();
			screenState = 38;
			setCommand(4);
			canCallBack = true;
			return;
		}
		if (racers[r][4] == -1) {
			if (!frozen) {
				drawArrowCounter(g, 56, 132);
			}
			racers[r][5]++;
		}
		if (!frozen) {
			if (racers[r][4] != -1) {
				racers[r][6] = getDistanceLevel();
				levelTimes[r] = getScrollOffset();
			}
			// secondGate follows the racer's front edge by its speed and is clamped to 0..4992. At
			// position 100 it advances while secondGate is below 65.
			if ((racers[r][1] + 64 + 29) > (secondGate + 128)) {
				secondGate += racers[r][6];
				secondGate = clamp(secondGate, 0, 4992);
			}
			// Flag [8] keeps this start transition to one frame; state 0 clears it so it can fire
			// again.
			if (racers[r][6] == 1 && racers[r][8] == 0) {
				racers[r][4] = 1;
				racers[r][3] = difficulty2 == 0 ? 1 : 4;
				setSpriteFrame(r, 29696, difficulty2 == 0 ? 1 : 4);
				racers[r][8] = 1;
			}
			int level_s = level.scroll * 8;
			if ((racers[r][1] + 58) < (level_s + 320)) {
				racers[r][1] = racers[r][1] + racers[r][6];
			} else {
				racers[r][3] = difficulty2 == 0 ? 0 : 3;
				setSpriteFrame(r, 29696, difficulty2 == 0 ? 0 : 3);
			}
			if ((racers[r][1]  + 58) > (level_s)) {
				racers[r][10] = 1;
			}
			// This runs only while the tick counter is 0 and the racer is still behind the scroll
			// edge. Setting the counter to 1 afterwards queues at most one event per run; the
			// slots alternate between x 11 and x 210.
			if ((racers[r][5] == 0) && ((racers[r][1]     + 58) < level_s)) {
				// alternate the event between the left and right slot
				if (sideToggle == 0) {
					sideToggle = 1;
				} else {
					sideToggle = 0;
				}
				if (sideToggle == 0) {
					eventSlot = 4;
					// Addition binds tighter than shift, so this is 1 << (16 + eventSlot); slot 4
					// sets bit 20 and slot 6 sets bit 22, before OR-ing in flagBit of the same
					// index.
					eventFlags = 1 << 16 + eventSlot | flagBit(16 + eventSlot);
				} else {
					eventSlot = 6;
					eventFlags = 1 << 16 + eventSlot | flagBit(16 + eventSlot);
				}
				if (eventSlot == 4) {
					queueEvent(15, eventFlags,11, 288, 0,0, eventSlot);
				} else if (eventSlot == 6) {
					queueEvent(15, eventFlags,210, 288, 0,0, eventSlot);
				}
				racers[r][5] = 1;
			}
		}
		switch (racers[r][4]) {
		case 0:
			racers[r][8] = 0;
			break;
		case 1: {
			if (racers[r][6] < 1) {
				racers[r][4] = 0;
				racers[r][3] = difficulty2 == 0 ? 0 : 3;
				setSpriteFrame(r, 29696, difficulty2 == 0 ? 0 : 3);
			}
			// This check comes after the stop check, so past x 400 the racer is put back into
			// state 1 even at zero speed.
			int sx = getSpriteX(r);
			if (sx >= 400) {
				racers[r][4] = 1;
				racers[r][3] = difficulty2 == 0 ? 1 : 4;
				setSpriteFrame(r, 29696, difficulty2 == 0 ? 1 : 4);
			}
			break;
		}
		}
	}

	private void updateSecondRacer(Graphics g, int r) {
		drawTimer(g);
		int level_s = level.scroll * 8;
		if (raceTime >= 35) {
			endRace();
			screenState = 38;
			setCommand(4);
			canCallBack = true;
			return;
		}
		if (racers[r][4] == -1) {
			if (!frozen) {
				drawArrowCounter(g, 65, 119);
			}
			// While the racer waits in state -1, racers 4 and 5 are held 35 units behind the
			// scroll edge.
			racers[4][1] = level_s - 35;
			racers[5][1] = level_s - 35;
			racers[r][5]++;
		}
		if (!frozen) {
			if (racers[r][4] != -1) {
				racers[r][6] = getDistanceLevel();
				levelTimes[r] = getScrollOffset();
			}
			if ((racers[r][1] + 64 + 53) > (secondGate + 128)) {
				secondGate += racers[r][6];
				secondGate = clamp(secondGate, 0, 4992);
			}
			if (racers[r][6] == 1 && racers[r][8] == 0) {
				racers[r][4] = 1;
				racers[r][3] = difficulty2 == 0 ? 1 : 5;
				setSpriteFrame(r, 28672, difficulty2 == 0 ? 1 : 5);
				racers[r][8] = 1;
			}
			if ((racers[r][1] + 106) < (level_s + 320)) {
				racers[r][1] = racers[r][1] + racers[r][6];
			} else {
				racers[r][3] = difficulty2 == 0 ? 0 : 4;
				setSpriteFrame(r, 28672, difficulty2 == 0 ? 0 : 4);
			}
			if ((racers[r][1] + 106) > level_s) {
				racers[r][10] = 1;
			}
			if ((racers[r][5] == 0) && ((racers[r][1] + 106) < level_s)) {
				// alternate the event between the left and right slot
				if (sideToggle == 0) {
					sideToggle = 1;
				} else {
					sideToggle = 0;
				}
				if (sideToggle == 0) {
					eventSlot = 4;
					eventFlags = 1 << 16 + eventSlot | flagBit(16 + eventSlot);
				} else {
					eventSlot = 6;
					eventFlags = 1 << 16 + eventSlot | flagBit(16 + eventSlot);
				}
				if (eventSlot == 4) {
					queueEvent(15, eventFlags,11, 288, 0,0, eventSlot);
				}  else if (eventSlot == 6) {
					queueEvent(15, eventFlags,210, 288, 0,0, eventSlot);
				}
				racers[r][5] = 1;
			}
		}
		switch (racers[r][4]) {
		case 0:
			racers[r][8] = 0;
			break;
		case 1:
			if (racers[r][6] < 1 &&  getSpriteState(r) == 4) {
				racers[r][4] = 0;
				racers[r][3] = difficulty2 == 0 ? 0 : 4;
				setSpriteFrame(r, 28672, difficulty2 == 0 ? 0 : 4);
			}
			if (getSpriteX(r) >= 600) {
				racers[r][4] = 2;
				racers[r][3] = difficulty2 == 0 ? 2 : 6;
				setSpriteFrame(r, 28672, difficulty2 == 0 ? 2 : 6);
			}
			break;
		case 2:
			if (getSpriteX(r) >= 750) {
				if (racers[r][6] > 1) {
					racers[r][4] = 2;
					racers[r][3] = difficulty2 == 0 ? 2 : 6;
					setSpriteFrame(r, 28672, difficulty2 == 0 ? 2 : 6);
				} else {
					racers[r][4] = 1;
					racers[r][3] = difficulty2 == 0 ? 1 : 5;
					setSpriteFrame(r, 28672, difficulty2 == 0 ? 1 : 5);
				}
			}
			break;
		}
	}

	private void buildScoreTable() {
		if (difficulty2 == 0) {
			mapping = pickUniqueRandoms(0, s_table.length);
		} else {
			mapping = pickUniqueRandoms(0, t_table.length);
		}
		int z = 0, x = 0, y = 0;
		if (currentLevel == 3 || currentLevel == 2) {
			buildResultLine();
		} else if (currentLevel == 0 || currentLevel == 1 || currentLevel == 7 || currentLevel == 8 || currentLevel == 11) {
			score[0] = stageRules[currentLevel][1];
			for (int i = 1; i < 10; ++i) {
				x_axis[i] = randomRange(0, 4);
				y_axis[i] = randomRange(0, 5);
				nameTable[i] = teamNames[y_axis[i]][x_axis[i]];
				if (currentLevel == 7 || currentLevel == 8) {
					z = randomRange(25 + i * 15, 30 + i * 15);
				} else if (currentLevel == 1) {
					z = randomRange(0 + i * 2, 1 + i * 2) * 2 * 100;
				} else if (currentLevel == 0) {
					z = randomRange(0 + i * 2, 1 + i * 2) * 2 * 100;
				} else {
					z = randomRange(5 + i * 5, 10 + i * 5);
				}
				// z grows with i, so scores fall down the table. On levels 7 and 8, row 1
				// subtracts between 40 and 45.
				score[i] = stageRules[currentLevel][1] - z;
				// Rule type 3 splits at 100 (1234 gives 12 and 34); other types split at 10.
				int score_m = stageRules[currentLevel][0] == 3 ? (score[i] / 100) : (score[i] / 10);
				int score_s = stageRules[currentLevel][0] == 3 ? (score[i] % 100) : (score[i] % 10);
				// For the split at 10, a first part of 10 always shows 0 as its second part.
				if (score_m == 10 && !(stageRules[currentLevel][0] == 3)) {
					score_s = 0;
				}
				if (difficulty2 == 0) {
					String s="\t\t"+ s_table[mapping[i]] + "\t" + nameTable[i] + "\t\t" + score_m + ":" + score_s + "\t" + stageRules[currentLevel][1] + "\t" + score[i] + "\t" + i;
				} else {
					String s="\t\t"+ t_table[mapping[i]] + "\t" + nameTable[i] + "\t\t" + score_m + ":" + score_s + "\t" + stageRules[currentLevel][1] + "\t" + score[i] + "\t" + i;
				}
			}
		}
	}

	private void randomizeNames() {
		for (int s = 0; s < nameTable.length; s++) {
			x_axis[s] = randomRange(0, 4);
			y_axis[s] = randomRange(0, 5);
			nameTable[s] = teamNames[y_axis[s]][x_axis[s]];
		}
	}

	/** Fills the ranking table with random steps away from the stage's target value. */
	private void generateScores() {
		if (difficulty2 == 0) {
			mapping = pickUniqueRandoms(0, s_table.length);
		} else {
			mapping = pickUniqueRandoms(0, t_table.length);
		}
		randomizeNames();
		int start = stageRules[currentLevel][1], s, end = start;
		ranking[0] = start;
		// Type 0 ranks upward from the target in steps of up to 50, types 2 and 4 downward. Other
		// types leave earlier entries in ranking[1..] as they were.
		if (stageRules[currentLevel][0] == 0) {
			for (int i =1; i < ranking.length;++i) {
				s = 0;
				s = randomRange(0, 50);
				ranking[i] = end + s;
				// A zero step is drawn again only once, so equal neighbours can still occur.
				if (ranking[i] == end) {
					s = randomRange(0, 50);
					ranking[i] = end + s;
				}
				end = ranking[i];
			}
		} else if (stageRules[currentLevel][0] == 2) {
			for (int i =1; i < ranking.length;++i) {
				s = 0;
				s = randomRange(0, 50);
				ranking[i] = end - s;
				if (ranking[i] == end) {
					s = randomRange(0, 50);
					ranking[i] = end - s;
				}
				end = ranking[i];
			}
		} else if (stageRules[currentLevel][0] == 4) {
			for (int i =1; i < ranking.length;++i) {
				s = 0;
				s = randomRange(0, 50);
				ranking[i] = end - s;
				if (ranking[i] == end) {
					s = randomRange(0, 50);
					ranking[i] = end - s;
				}
				end = ranking[i];
			}
		}
	}

	private void buildResultLine() {
		if (difficulty2 == 0) {
			mapping = pickUniqueRandoms(0, s_table.length);
		} else {
			mapping = pickUniqueRandoms(0, t_table.length);
		}
		int end = 10;
		x_axis[0] = s_found;
		y_axis[0] = missile;
		// s_found and missile index teamNames like the random rows (columns 0..4, rows 0..5) and
		// must stay within its bounds.
		nameTable[0] = teamNames[y_axis[0]][x_axis[0]];
		score[0] = stageRules[currentLevel][1];
		// Splits the score into x:yy.mm: 12345 gives 1, 23 and 45, and combinedTimes rebuilds
		// 12345.
		xtable[0] = score[0] / 10000;
		ytable[0] = (score[0] - xtable[0] * 10000) / 100;
		mstable[0] = score[0] % 100;
		combinedTimes[0] = xtable[0] * 10000 + ytable[0] * 100 + mstable[0];
		String line = "\t\t" + (difficulty2 == 0 ? s_table[mapping[0]] :  t_table[mapping[0]]) + "\t" + mapping[0] + "\t" + nameTable[0] + "\t\t" + xtable[0] + ":" + ytable[0] + "." + mstable[0] + "  " + combinedTimes[0];
		for (int i = 1; i < end; i++) {
			x_axis[i] = randomRange(0, 4);
			y_axis[i] = randomRange(0, 5);
			nameTable[i] = teamNames[y_axis[i]][x_axis[i]];
			// Each row adds about 190 + 10*i to the target, so later rows are slower: row 1 draws
			// from 200 to 210.
			score[i] = stageRules[currentLevel][1] + randomRange(190 + 10 * i, 200 + 10 * i);
			xtable[i] = score[i]/10000;
			ytable[i] = score[i] / 100;
			mstable[i] = score[i] % 100;
			combinedTimes[i] = xtable[i] * 10000 + ytable[i] * 100 + mstable[i];
			// For rows after the first, ytable is the whole score / 100. Any value of 60 or more
			// is replaced at random, so combinedTimes is rebuilt after this.
			if (ytable[i] >= 60) {
				ytable[i] = randomRange(0, 59);
			}
			String s = ytable[i] + "";
			if (ytable[i] < 10) {
				s = "0" + ytable[i];
			}
			combinedTimes[i] = xtable[i] * 10000 + ytable[i] * 100 + mstable[i];
			String l;
			 if (difficulty2 == 0) {
				  l="\t\t"+s_table[mapping[i]] + "\t" + mapping[i] + "\t" + nameTable[i]+ "\t\t" + xtable[i] + ":" + s + "." + mstable[i] + "  " + combinedTimes[i];
			 } else {
				 l="\t\t"+t_table[mapping[i]] + "\t" + mapping[i] + "\t" + nameTable[i] + "\t\t" + xtable[i] + ":" + s + "." + mstable[i] + "  " + combinedTimes[i];
			 }
		}
	}

	private void releaseResources() {
		if (sprite[1] != null) {
			sprite[1] = null;
		}
		clearSprites();
	}

}
