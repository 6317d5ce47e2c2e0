import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SpriteCanvas implements GameData
{
	
	public int screenState = 0;
	public static Image spriteSheet;
	public static Image iconImage;
	public static int frameTick;
	public static int arrowOffsetY;
	public static int difficulty3;
	public int menuIndex2 = 0;
	public int[][] racers;
	public int stageIndex = 0;
	private int animStep = 0;
	public int columnCount = 3;
	public int fontSize = 20;
	public int cellWidth = 10;
	public int cellHeight = 10;
	public Sprite[][] spriteGrid;
	public boolean gameOver;
	public Button bottomLayer;
	public static int finishLine = 0;
	public int dragStartX = 0;
	public int dragStartY = 0;
	public int centiseconds = 0;
	public static boolean bossAlerted = false;
	public static boolean debugMode = false;
	public static int bestMinutes = 0;
	public static int bestSeconds = 0;
	public static int lastKey = 0;

	public static boolean debugMode2 = false;
	public static int lastKey2 = -99;

	public static int hitCount = 0;
	public int[] lanes = new int[3];
	public static int moveCount = 0;
	public static int flashCount = 0;
	public static int flashTimer = 0;
	public static boolean musicOn = true;

	public static int selectedIndex = -1;
	public static int[] lockCodes = {-1, -1, -1, -1, -1, -1, -1, -1};
	public static int cursorRow = 0;
	public static int cursorCol = 0;
	public static boolean dirty = false;

	public static int dropTimer = 0;
	public static int animFrame2 = 0;
	public static int blinkTimer2 = 0;
	public static int difficulty = 2;
	public static int keyFire = 0;
	public static int bonusTotal = 0;
	public static boolean fireHeld = false;

	public boolean ambushReady = false;
	public boolean blocked = false;
	public int[] arrowsLeft = {21, 21, 21};
	public int bonusPoints;

	public int score = 0;
	public static int aimIndex = 0;
	public static int bestTime = 0;
	public boolean arrowInFlight;
	public boolean crashed;
	public int timeLeft = 20;
	public boolean shotFired;
	public int activeArcher = 0;
	public int bonusTicks = 0;
	public static int frameTicks = 0;
	public static int countdown = 40;
	public static int textLen = 0;
	public int[] buttonStates = {-1, -1, -1, -1, -1, -1, -1, -1};
	public static boolean bufferFlag = false;
	public static int bufferSize = 4;
	public static int bufferPos = 0;
	public static int bufferEnd = 0;
	public static int bufferMax = 5;
	public static int bufferMin = 0;
	public static int bonusCount2 = 0;
	public static int viewOffsetX = 0;
	public static int cameraBase = 0;
	public static boolean blocked2 = false;
	public byte difficulty2;
	public static int bestScore = 0;

	private void updatePhase()
	{

		switch(stageIndex)
		{
			case 0:

				// The shot is taken only once: a target animation of 4, 8 or 10 blocks a repeat
				// press.
				if(racers[3][6]==3&&racers[3][3]!=4&&racers[3][3]!=8&&racers[3][3]!=10&&(isOkPressed()||isActionPressed()))
				{
					if(activeArcher==0)
					{
						racers[3][3] = 8;
						setAnimation(3, 11264, 8);
					}
					else if(activeArcher==1)
					{
						racers[3][3] = 4;
						setAnimation(3, 11264, 4);
					}
					else if(activeArcher==2)
					{
						racers[3][3] = 10;
						setAnimation(3, 11264, 10);
					}
					
					racers[3][10]=1;
					racers[3][11]=computeLaneIndex();
					// The computed lane index is worth 100 points per step.
					score += racers[3][11]*100;
					racers[3][12]++;
					
					repaintScreen();
				}
				if(gameOver)
				{
					finishRound();
				}
			
			break;
			case 1:
				
				if(shotFired && timeLeft>0)
				{
					if(racers[1][10]!=1)
					{
						if(isLeftPressed()||isStartPressed())
						{
							// Each press moves 5 units; a value already beyond its bound is reset
							// to the bound.
							if(racers[2][1]>= racers[1][5])
							{
								racers[2][1]-=5;
							}
							else
								racers[2][1]= racers[1][5];
						}
						else if(isRightPressed()||isMenuPressed())
						{
							if(racers[2][1]<= racers[1][6])
							{
								racers[2][1]+=5;
							}
							else
								racers[2][1]= racers[1][6];
						}
						else if(isUpPressed()||isSelectPressed())
						{
							if(racers[2][2]>= racers[1][8])
							{
								racers[2][2] += -5;
							}
							else
							{
								racers[2][2]= racers[1][8];
							}
						}
						else if(isDownPressed()||isHelpPressed())
						{
							if(racers[2][2]<= racers[1][9])
								racers[2][2]+=5;
							else
								racers[2][2]= racers[1][9];
						}
					}
					if((isActionPressed()||isOkPressed())&&racers[1][3]==((difficulty2==0)?0:2))
					{
						racers[1][10]=1;
						setAnimation(1, 13312, ((difficulty2==0)?1:3));
						racers[1][3]=((difficulty2==0)?1:3);
						
						repaintScreen();
					}
					// Only sprite 3's screen x decides when scoring starts.
					if(getSpriteX(3)>=400&&racers[1][11] ==1 && !crashed)
					{
						if(racers[1][4]==1)
						{
							if(racers[1][12] !=-1)
							{
								// Awarded once, on the first frame past x 400; e.g. column 12 at 0
								// gives 100 points, at 3 gives 40, and -1 gives none.
								racers[1][13] = 2*(5-racers[1][12])*10;
								score += racers[1][13];
							}
							if(racers[1][12]==0)
							{
								queueEvent(12, 0, 59, 260, 0, 0, 0);
								bestScore = resolveSprite(1, 2, 1, 0);
							}
						}
						racers[1][4] ++;
						// After 35 frames the level advances, or the game ends once column 14
						// reaches 6.
						if(racers[1][4] >35 )
						{
							if(racers[1][14]<6)
							{
								advanceLevel();
							}
							else
							{
								gameOver =true;
							}
						}
					}
				}
				if(gameOver)
				{
					finishRound();
				}
				
			break;
			case 2:
				if(racers[3][4]==-1&&((difficulty2==0&&racers[3][3]!=2)||(difficulty2==1&&racers[3][3]!=5)))
				{
					if(isStartPressed()||isMenuPressed()||isLeftPressed()||isRightPressed())
					{
						// Shots are accepted only while racers[3][5] is below 60.
						if(racers[3][5]<60)
						{
							arrowInFlight=true;
							racers[3][3]=(difficulty2==0?2:5);
							setAnimation(3, 29696, (difficulty2==0?2:5));
							repaintScreen();
						}
					}
				}
				if(gameOver)
				{
					finishRound();
				}
			break;
			case 3:
				if(racers[3][4]==-1&&((difficulty2==0&&racers[3][3]!=3)||(difficulty2==1&&racers[3][3]!=7)))
				{
					if(isStartPressed()||isMenuPressed()||isLeftPressed()||isRightPressed())
					{
						if(racers[3][5]<60)
						{
							arrowInFlight=true;
							racers[3][3]=(difficulty2==0?3:7);
							setAnimation(3, 28672, (difficulty2==0?3:7));
							repaintScreen();
						}
					}
				}
				if(gameOver)
				{
					finishRound();
				}
			break;
			case 4:
				if(!bufferFlag)
				{
					updateLaneOne();
				}
				else
				{
					// While bufferFlag is set the lane update is skipped and racers[3][5] counts
					// up until it passes 0.
					racers[3][5]++;
					if(racers[3][5]>0)
					{
						bufferFlag = false;
					}
				}
			break;
			case 5:
				if(!bufferFlag)
				{
					updateLaneTwo();
				}
				else
				{
					racers[3][5]++;
					if(racers[3][5]>0)
					{
						bufferFlag = false;
					}
				}
			break;
			case 6:
				updateCountdown();
			break;
			case 7:
			case 8:
				if(isSelectPressed()||isUpPressed())
				{
					if(timeLeft>0&&racers[0][9]!=1&&racers[0][4]!=-1&&racers[0][4]!=-2)
					{
						resetEventQueue();
						
						racers[0][10]=getFrame(990);
						setFrame(990, racers[0][10]);
						new StringBuffer("\tframe111 ").append(getFrame(990)).toString();
						
						racers[0][5]=1;
						racers[0][4]=1;
						racers[0][3]= getFrameIndex(1);
						setAnimation(0, 22528, getFrameIndex(1));
						// Marking column 9 lets the shot fire once per round.
						racers[0][9]=1;
						if(bonusTicks <=10)
						{
							racers[0][11] = 25-randomRange(0,5);
						}
						else if(bonusTicks <=15 && bonusTicks >10)
						{
							racers[0][11] = 15 - randomRange(0,5);
						}
						else
						{
							// Integer arithmetic; e.g. bonusTicks 20 and an angle of 80 give 48 -
							// 10 = 38.
							racers[0][11] = (2*bonusTicks*120)/100 -Math.abs(90-angleForLevel());
						}
						new StringBuffer("distance\t").append(racers[0][11]).toString();
					}
					repaintScreen();
				}
				// If time runs out with no shot taken, the round counts as crashed.
				if(timeLeft<=0&& !isSelectPressed()&&!isUpPressed()&&racers[0][9]==0)
				{
					crashed = true;
					racers[0][9] =1;
				}
				if(gameOver)
				{
					finishRound();
				}
			break;
			case 9:
				updateApproach();
			break;
			case 10:
				updateResults();
			break;
			case 11:
				if(gameOver)
				{
					finishRound();
				}
			break;
			case 12:
				updateEnding();
			break;
			default:
			break;
		}
	}

	private void updateLaneOne()
	{
		if(racers[3][6]==2)
		{
			// bufferSize flips between 4 and 6, so only alternating left-type and right-type
			// presses raise countdown, which is capped at 100.
			if((bufferSize==4)&&(isStartPressed()||isLeftPressed()))
			{
				if(countdown<60)
				{
					countdown+=2;
				}
				else if(countdown>=60||countdown<=100)
				{
					countdown++;
				}
				if(countdown>100)
				{
					countdown=100;
				}
				frameTicks=0;
				bufferSize=6;
				repaintScreen();
			}
			else if((bufferSize==6)&&(isMenuPressed()||isRightPressed()))
			{
				if(countdown<50)
				{
					countdown+=2;
				}
				else if(countdown>=50||countdown<=100)
				{
					countdown++;
				}
				if(countdown>100)
				{
					countdown=100;
				}
				frameTicks=0;
				bufferSize=4;
				repaintScreen();
			}
			else
			{
				// With no alternating press, countdown drops by 2 every second frame, never below
				// 0.
				frameTicks++;
				if (frameTicks > 1) 
				{
					countdown -= 2;
					if (countdown < 0) 
					{
						countdown = 0;
					}
					frameTicks = 0;
				}
				if(!isCancelPressed()&&!isConfirmPressed()&&!isActionPressed())
				{
					repaintScreen();
				}
			}
		}
		else if(racers[3][6]==1)
		{
			if(((bufferSize==4)&&(isStartPressed()||isLeftPressed()))
				|| ((bufferSize==6)&&(isMenuPressed()||isRightPressed())))
			{
				dirty=true;
				if(!bossAlerted)
				{
					bufferEnd++;
					blocked = true;
					bossAlerted = false;
					bufferPos =0;
				}
				else
				{
					bufferEnd = 0;
				}
			}
		}
		else
		{
			// In other states countdown drops by 1 every third frame.
			frameTicks ++;
			if (frameTicks > 2) 
			{
				countdown--;
				if (countdown < 0) 
				{
					countdown= 0;
				}
				frameTicks= 0;
			}
		}
		if(blocked)
		{
			bufferPos++; 
		}
		// Once blocked, bufferPos counts frames and all movement stops after 15 of them.
		if(bufferPos <15)
		{
			for (int i = 0; i < racers.length; i++) 
			{
				int frameIndex = animStep + racers[i][9];
				setSpriteFrame(i, frameIndex);
				// Racers in states 2 and 3 move at their own speed (column 8); all others move
				// with the scroll.
				if (racers[i][6] == 2|| racers[i][6] == 3) 
				{
					racers[i][1] += racers[i][8];
				} 
				else 
				{
					racers[i][1] += scrollDeltaX;
				}
				racers[i][2] += scrollDeltaY;
				// The racer marked -1 drives the camera until its screen position reaches
				// finishLine.
				if (racers[i][0] == -1) 
				{
					if (viewOffsetX+racers[i][1] - cameraBase < finishLine) 
					{
						advanceScroll(racers[i][1]);
					} 
					else if (!bufferFlag) 
					{
						bufferFlag = true;
						if(racers[i][6] == 2)
						{
							// lockCodes holds pairs of racer index and packed time, so its 8 slots
							// fit four finishes.
							lockCodes[cursorRow]=i;
							// time packed as minutes*10000 + seconds*100 + centiseconds
							int abc=(dragStartX*10000+dragStartY*100+centiseconds);
							
							bestMinutes = dragStartX;
							bestSeconds = dragStartY;
							lastKey = centiseconds;
							
							new StringBuffer("pauseMins ").append(bestMinutes).append(" pauseSecs ").append(bestSeconds)
									.append(" pauseMsecs ").append(lastKey).toString();
							debugMode=true;
							new StringBuffer("Here for root  ::").append(abc).toString();
							lockCodes[(cursorRow+1)]=(abc);
							cursorRow +=2;
							// Moving the racer to state 3 records each finish once.
							racers[i][6]= 3;
						}
					}
				} 
				else if (viewOffsetX+racers[i][1] - cameraBase > finishLine && racers[i][6] == 2)
				{
					lockCodes[cursorRow]=i;
					// Same packing as above; e.g. 1 minute 23 seconds 45 centiseconds gives 12345.
					int abc=(dragStartX*10000+dragStartY*100+centiseconds);
					new StringBuffer("Here Not for root  ::").append(abc).toString();
					lockCodes[(cursorRow+1)]=(abc);
					cursorRow +=2;
					racers[i][6]= 3;
				}
			}
		}
	}

	private void updateLaneTwo()
	{
		if(!((racers[11][6]==12)||(racers[11][6]==13)))
		{
			if((racers[11][6]== 11))
			{
				if((isOkPressed()||isActionPressed()))
				{
					dirty=true;
					if(!bossAlerted)
					{
						bufferEnd++;
						blocked = true;
						bossAlerted = false;
						bufferPos =0;
					}
					else
					{
						bufferEnd = 0;
					}
				}
			}
			else 
			{
				frameTicks ++;
				if (frameTicks > 2) 
				{
					countdown--;
					if (countdown < 0) 
					{
						countdown = 0;
					}
					frameTicks = 0;
				}
			}
		}
		else if(!isOkPressed()&&!isActionPressed())
		{
			if((isSelectPressed()||isUpPressed())&&(racers[11][6]==12))
			{
				repaintScreen();
				ambushReady =true;
			}
			if((racers[11][6]== 12))
			{
				frameTicks ++;
				if (frameTicks > 2) 
				{
					countdown--;
					if (countdown < 0) 
					{
						countdown = 0;
					}
					frameTicks = 0;
				}
			}
			if(!isCancelPressed()&&!isConfirmPressed()&&!isActionPressed())
			{
				repaintScreen();
			}
		}
		else
		{
			if(countdown<50)
			{
				countdown+=3;
			}
			else if(countdown<50&&countdown>=75)
			{
				if(countdown>=75||countdown<=100)
				{
					countdown++;
				}
			}
			else
			{
				countdown +=2;
			}
			
			if(countdown>100)
			{
				countdown=100;
			}
			frameTicks=0;
			if(!blocked&&isOkPressed())
			{
				repaintScreen();
			}
		}
		if(blocked)
		{
			bufferPos++; 
		}
		if(bufferPos <15)
		{
			for (int i = 0; i < racers.length; i++) 
			{
				int frameIndex = animStep + racers[i][9];
				setSpriteFrame(i, frameIndex);
				if (racers[i][6] == 12|| racers[i][6] == 14 || racers[i][6] ==13) 
				{
					racers[i][1] += racers[i][8];
				} 
				else 
				{
					racers[i][1] += scrollDeltaX;
				}
				racers[i][2] += scrollDeltaY;
				if (racers[i][0] == -1) 
				{
					if (viewOffsetX+racers[i][1] - cameraBase < finishLine) 
					{
						advanceScroll(racers[i][1]);
					} 
					else if (!bufferFlag) 
					{
						int abc=(dragStartX*10000+dragStartY*100+centiseconds);
						
						bufferFlag = true;
						if(racers[i][6] == 12)
						{
							lockCodes[cursorRow]=i;
							lockCodes[(cursorRow+1)]=(abc);
							cursorRow +=2;
							// State 12 moves to 14 so each finish is recorded once.
							racers[i][6]= 14;
							bestMinutes = dragStartX;
							bestSeconds = dragStartY;
							lastKey = centiseconds;
							
							new StringBuffer("pauseMins ").append(bestMinutes).append(" pauseSecs ").append(bestSeconds)
									.append(" pauseMsecs ").append(lastKey).toString();
							debugMode=true;
						}
					}
				} 
				else if (viewOffsetX+racers[i][1] - cameraBase > finishLine && racers[i][6] == 12)
				{
					lockCodes[cursorRow]=i;
					int abc=(dragStartX*10000+dragStartY*100+centiseconds);
					
					lockCodes[(cursorRow+1)]=(abc);
					cursorRow +=2;
					racers[i][6]= 14;
				}
			}
		}
	}

	private void updateResults()
	{
		// States 1 and 2 end input here; only state 6 reacts to confirm.
		switch(racers[0][6])
		{
			case 1:
				return;
			case 2:
				return;
			// Confirm leaves state 6, then icons are cleared and command 0 is set.
			case 6:
				if(isConfirmPressed())
				{
					textLen++;
					racers[0][6]=(textLen==0?1:2);
					textLen++;
					if(textLen>1)
					{
						textLen=0;
					}
					clearIcons();
					setCommand(0);
				}
				break;
			default:
				break;
		}
	}

	private void updateCountdown()
	{
		if (racers[0][6] == 1) 
		{
			if(bufferMin == 0)
			{
				if((bufferSize==4)&&(isStartPressed()||isLeftPressed()))
				{
					if(countdown<50)
					{
						countdown+=3;
					}
					else if(countdown<50&&countdown>=75)
					{
						if(countdown>=75||countdown<=100)
						{
							countdown++;
						}
					}
					else
					{
						countdown +=2;
					}
					
					if(countdown>100)
					{
						countdown=100;
					}
					frameTicks=0;
					bufferSize=6;
					repaintScreen();
				}
				else if((bufferSize==6)&&(isMenuPressed()||isRightPressed()))
				{
					if(countdown<50)
					{
						countdown+=3;
					}
					else if(countdown<50&&countdown>=75)
					{
						if(countdown>=75||countdown<=100)
						{
							countdown++;
						}
					}
					else
					{
						countdown +=2;
					}
					if(countdown>100)
					{
						countdown=100;
					}
					frameTicks=0;
					bufferSize=4;
					repaintScreen();
				}
				else
				{
					frameTicks ++;
					
					if (frameTicks > 1) 
					{
						countdown--;
						if (countdown < 0) 
						{
							countdown = 0;
						}
						frameTicks = 0;
					}
					if(!isCancelPressed()&&!isUpPressed()&&!isSelectPressed())
					{
						repaintScreen();
					}
				}
			}
			else if(bufferMin== 1)
			{
				// pick a new aim target once the current one is reached
				if(bestTime ==aimIndex)
				{
					// The new target is rounded down to a multiple of 5 within 5..70, e.g. 37
					// becomes 35, so stepping aimIndex by 5 lands on it exactly.
					bestTime = randomRange(5, 70);
					bestTime -=bestTime%5;
					if(bestTime <=5)
					{
						bestTime = 5;
					}
					else if(bestTime>=70)
					{
						bestTime = 70;
					}
					// Steps toward the target; 0 when already there.
					bufferMax=bestTime >aimIndex ? 5 : -5 ;
					if(bestTime ==aimIndex)
					{
						bufferMax=0;
					}
				}
				aimIndex+= bufferMax;
				if(isOkPressed()||isActionPressed())
				{
					// Locks the aim; later phases never return to 1 because of the bufferMin!=2
					// check below.
					bufferMin=2;
					bufferMax = 5;
				}
			}
			
			// Within 24 pixels of finishLine a locked aim sets ambushReady; within 16 the camera
			// stops and the racer moves to state 5.
			if((viewOffsetX+racers[0][1] - cameraBase) > (finishLine-24) && bufferMin == 2)
			{
				ambushReady = true;
			}
			if((viewOffsetX+racers[0][1] - cameraBase) > (finishLine-16))
			{
				blocked = true;
				racers[0][6]= 5;
			}
		}
		// Within 216 pixels of finishLine input switches from pumping to aiming.
		if(bufferMin!=2&&(viewOffsetX+racers[0][1] - cameraBase) > (finishLine-216))
		{
			bufferMin = 1;
		}
		if(bufferPos <15)
		{
			for (int i = 0; i < racers.length; i++) 
			{
				int frameIndex = animStep + racers[i][9];
				setSpriteFrame(i, frameIndex);
				if ((racers[i][6] == 1|| racers[i][6] == 2)) 
				{
					racers[i][1] += racers[i][8];
				} 
				else 
				{
					racers[i][1] += scrollDeltaX;
				}
				racers[i][2] += scrollDeltaY;
				// The camera follows only while neither blocked flag is set.
				if (racers[i][0] == -1&&(!blocked2)&& (!blocked))
				{
					advanceScroll(racers[i][1]);
				}
			}
		}
	}

	private void updateApproach()
	{
		if ((racers[0][6] == 1))
		{
			if(bufferMin == 0)
			{
				if((bufferSize==4)&&(isStartPressed()||isLeftPressed()))
				{
					if(countdown<50)
					{
						countdown+=3;
					}
					else if(countdown<50&&countdown>=75)
					{
						if(countdown>=75||countdown<=100)
						{
							countdown++;
						}
					}
					else
					{
						countdown +=2;
					}
					
					if(countdown>100)
					{
						countdown=100;
					}
					frameTicks=0;
					bufferSize=6;
					repaintScreen();
				}
				else if((bufferSize==6)&&(isMenuPressed()||isRightPressed()))
				{
					if(countdown<50)
					{
						countdown+=3;
					}
					else if(countdown<50&&countdown>=75)
					{
						if(countdown>=75||countdown<=100)
						{
							countdown++;
						}
					}
					else
					{
						countdown +=2;
					}
					
					if(countdown>100)
					{
						countdown=100;
					}
					frameTicks=0;
					bufferSize=4;
					repaintScreen();
				}
				else
				{
					frameTicks ++;
					
					if (frameTicks > 1) 
					{
						countdown--;
						if (countdown < 0) 
						{
							countdown = 0;
						}
						frameTicks = 0;
					}
					if(!isCancelPressed()&&!isUpPressed()&&!isSelectPressed())
					{
						repaintScreen();
					}
				}
			}
			
			// Reaching 224 pixels short of finishLine without ambushReady stops the camera.
			if((viewOffsetX+racers[0][1] - cameraBase) > (finishLine-224) && !ambushReady)
			{
				blocked = true;
				racers[0][6]= 5;
			}
		}
		if((viewOffsetX+racers[0][1] - cameraBase) > (finishLine-344))
		{
			// Only the first frame within 344 pixels queues the three events, at x 39, 57 and 75;
			// setting bufferMin to 1 blocks a repeat.
			if(bufferMin == 0)
			{
				bonusCount2++;
				for (int i = 0; i < 3; i++) {
					queueEvent(18, i==0?5:15, 39+i*18, 114, 0,0,0);
				}
			}
			
			bufferMin = 1;
		}

		if(bufferPos <15)
		{
			for (int i = 0; i < racers.length; i++) 
			{
				int frameIndex = animStep + racers[i][9];
				setSpriteFrame(i, frameIndex);
				if ((racers[i][6] == 1|| racers[i][6] == 2
						|| racers[i][6] == 7)) 
				{
					racers[i][1] += racers[i][8];
				} 
				else 
				{
					racers[i][1] += scrollDeltaX;
				}
				racers[i][2] += scrollDeltaY;
				if (racers[i][0] == -1&&(!blocked2)&& (!blocked))
				{
					advanceScroll(racers[i][1]);
				}
			}
		}
	}

	private void updateEnding()
	{
		switch(racers[0][6])
		{
			case 11:
				return;
			case 12:
				return;
			// Mirrors updateResults with states 11, 12 and 16.
			case 16:
				if(isConfirmPressed())
				{
					textLen++;
					racers[0][6]=(textLen==0?11:12);
					textLen++;
					if(textLen>1)
					{
						textLen=0;
					}
					clearIcons();
					setCommand(0);
				}
				break;
			default:
				break;
		}
	}

	private void drawWrappedText(Graphics pen,String msg, int x, int w
			                       ,int lineCount, int y, int color, int bold, int align)
	{
		frameTick = 0;
		arrowOffsetY= align==0?((((SpriteCanvas)this).getFontHeight()-6)):((SpriteCanvas)this).getFontHeight();
		difficulty3 =(arrowOffsetY-2);
		int lineIndex= -1;
		
		char p2[] = msg.toCharArray();
		int strLength = msg.length();
		// Sized from an estimate of about 7 pixels per character plus 50 spare slots; e.g. 40
		// characters at w=100 gives 40*7/100+50 = 52 slots.
		int[] lineOffset=new int[((( strLength*7)/w)+50)];
		int[] lineWidth=new int[ lineOffset.length-1];
		// lineOffset[j] holds the separator index before line j, so -1 makes the first substring
		// start at 0.
		lineOffset[0] = -1;
		int lineSum= 0;
		// split the text into lines at spaces; '^' forces a line break
		for(int i= 0; i< strLength; i++)	
		{
			frameTick = ((SpriteCanvas)this).charWidth(p2[i]);
			if(p2[i] !=' ' && p2[i] !='^')
			{
				lineSum+=frameTick;
			}
			if(i==(strLength-1)||(p2[i] ==' '||p2[i] =='^'))
			{
				// A word opens a new line when the line plus the word plus an 8-pixel margin would
				// exceed w; otherwise the separator's width is added first.
				if(lineIndex ==-1||(lineWidth[lineIndex]+lineSum+8) > w)
				{
					lineIndex++; 
				}
				else
				{
					lineWidth[lineIndex] +=frameTick;
				}
				lineWidth[lineIndex] +=lineSum;
				// The separator itself is excluded from the line; at the last character the end is
				// strLength so the final character is kept.
				lineOffset[lineIndex +1]= (i== (strLength-1)? (i+1) : i);
				lineSum = 0;
				if(p2[i] =='^')
				{
					p2[i] =' ';
					// Advancing lineIndex forces the next word onto its own line even if it would
					// fit.
					lineIndex++;
				}
			}
		}
		
		StringBuffer strp = new StringBuffer(0);
		if(menuIndex2 <0)
			menuIndex2 =0;
		// Clamps the scroll position to 0 .. lineIndex-lineCount; text that fits is never
		// scrolled.
		if(lineIndex >=lineCount)
		{
			if(menuIndex2 >=lineIndex-lineCount)
			{ 
				menuIndex2= (lineIndex-lineCount);
			}
		}
		else
		{
			menuIndex2=0;
		}
		fontSize = 20;
		cellWidth = x;
		// Draws lineCount+1 rows; rows past the last line are skipped, so short text leaves them
		// empty.
		for(int j=menuIndex2; j <=(menuIndex2+ lineCount);j++)
		{
			if(color == -1)
			{
				bold =1;
				fontSize = 20;
			}
			if(color == 17)
			{
				fontSize = 17;
			}
			if(color ==20)
			{
				fontSize = 20;
			}
			if(j >= (lineIndex+1)||j<=-1)
				continue;
			strp.setLength(0);
			strp.insert(0, msg.substring( lineOffset[j]+1, lineOffset[(j+1)]));
			
			if(strp.length() > 0 )
			{
				// a leading '~' marks a highlighted line
				if(strp.charAt(0)=='~')
				{
					strp=strp.deleteCharAt(0);
					bold =1;
					fontSize = 17;
				}
				else
				{
					bold =0;
				}
				if(color == 17)
				{
					fontSize = 17;
				}
				if(color ==20)
				{
					fontSize = 20;
				}
				int index;
				if((( screenState==8))&&(( index=strp.toString ().indexOf((int)'#')) > -1))
				{
					strp =strp.deleteCharAt(index);
					// The '#' is removed and the MIDlet-Version property appended to the end of
					// the line, not at the '#' position.
					strp.append(( midlet.getAppProperty("MIDlet-Version")) );
				}
			}
			
			// Rows are cellHeight apart with a 10-pixel top offset; e.g. row 2 with cellHeight 10
			// lands at y+30.
			drawText( pen,strp.toString(),  cellWidth,y+(j-menuIndex2)*cellHeight+10, fontSize,bold,align);
		}
		if(lineIndex  > lineCount)
		{
			pen .setClip(0, 0, 128, 128);
			// 16777215 is 0xFFFFFF, white.
			pen.setColor(16777215);
			
			// Arrow 3 is shown while lines remain below the window, arrow 2 while the window has
			// scrolled past the first line.
			if(menuIndex2 < (lineIndex-lineCount))
			{
				drawArrow(pen,3,51, 118);
			}
			if(  menuIndex2 > 0)
			{
				drawArrow(pen,2 ,64, 118);
			}
		}
	}
}
