import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas: score-table update, the result, mode menu and settings screens,
 * the name-select screen, the pause, record and help screens.
 */

public final class GameScreen extends SpriteCanvas implements GameData
{
	public int screenState = 0;
	public static Image logoImage;
	public static Image cursorImage;
	public static Image dialogImage;
	public static Image panelImage;
	public static Image iconImage;
	public static int gametype;
	public boolean active;
	public int menuIndex2 = 0;
	public int entityCount;
	private Sprite[] spritesA;
	private Sprite[] sprites;
	private Sprite[] optionSprites;
	private Sprite[] cutsceneSprites;
	public int counter = 0;
	public short[][][] levelData;
	public boolean ready = false;
	public GameObject player;
	public GameObject rival;
	public GameObject opponent;
	public static int originX = 0;
	public static int originY = 0;
	public static int startX = originX;
	public static int startY = 0;
	public static int offsetY = 0;
	public static int rowSpacing = 40;
	public static int centerX = 64;
	public int worldX = 0;
	public int worldY = 0;
	public int worldZ = 0;
	public static boolean muted = false;
	public static int lastKey = 0;
	public static boolean keyHeld = false;
	public int[] keyBuffer = new int[3];
	public static boolean firstLaunch = true;
	public static int selection = -1;
	public static int scrollOffset = 0;
	public static int scrollStep = 2;
	public static int markerX = 0;
	public static int markerY = 0;
	public static boolean soundPaused = false;
	public boolean leftDown = false;
	public boolean rightDown = false;
	public boolean fireDown = false;
	public int tickCount = 0;
	public boolean running;
	public int frameTime;
	public int gridCols = 15;
	public int gridRows = 15;
	public int score = 0;
	public int[] nameIndices;
	public int[] animX = new int[20];
	public int[] animY = new int[20];
	public int exitX;
	public int exitY;
	public int choice;
	public byte musicIndex;
	public byte difficulty2;
	public int option;
	private int letterIndex;
	
	public String[] labels = new String [20];
	
	public int[] laneA = new int[11], laneB = new int[11], centis = new int[11],laneD = new int[11];
	public boolean finished, flagOver, finished2;
	public byte dirX = 0;
	public int [] rowTable ;

	public int waitTicks = 0;
	public int stageIndex = 0;
	public int gameStarted;
	public int col, flagColumn;
	public String enteredName;
	public int goldCount, silverCount, bronzeCount;
	private int phaseTimer = 0;
	
	public int bonusX, bonusY;
	
	private void updateScoreTable()
	{
		if(stageIndex == 3 || stageIndex == 2)
		{
			// insertScoreRow runs first, and the branch below is chosen by dirX as it stands after
			// that call.
			if (dirX == -1) insertScoreRow();
			
			String s;
			
			// Times in laneD, columnCounts and rowTable are packed as minutes*10000 + seconds*100
			// + hundredths, so 12345 is 1 min, 23 s, 45 hundredths.
			s="pos kya hai "+dirX+" \t"+exitY+"\t"+laneD[exitX];
			if(dirX!= -1)
			{
				// rows above the new entry get slightly better times
				for(int i=dirX-1; i>=0; i--)
				{
					// Each row above the new entry is 43 hundredths faster per row of distance.
					// With dirX 3 and exitY 10500, row 1 gets 10500 - 2*43 = 10414.
					laneD[i] = exitY- ((dirX-i)*43);
					laneA[i]  = laneD[i]/10000;// minutes
					laneB[i]  = ( laneD[i]-(laneA[i]*10000) )/100 ;// seconds
					centis[i] = laneD[i] %100 ;// hundredths
					if(difficulty2 ==0)
					{
						s		= "up score\t"+laneD[i]+"\t"+maleNames[nameIndices[i]]+"\t"+labels[i]+"\t"+laneD[exitX]+" \t\t"+i;
					}
					else
					{
						s		= "up score\t"+laneD[i]+"\t"+femaleNames[nameIndices[i]]+"\t"+labels[i]+"\t"+laneD[exitX]+"\t\t"+i;
					}
				}
				// This shifts rows 0..dirX-1 up by one, reading i+1 before it is overwritten, so
				// row 0's name, label and grid cell are dropped and slot dirX is left for the new
				// entry.
				for(int i = 0 ; i< dirX ; i++)
				{
					nameIndices[i]  = nameIndices[i+1];
					labels[i]  = labels[i+1];
					animX[i] = animX[i+1];
					animY[i] = animY[i+1];
				}
				// Row dirX takes exitY exactly. Each lower row adds a random 10+10i..19+10i, so
				// row 5 is 60 to 69 hundredths slower, and the gap grows down the table.
				for(int i = dirX ; i<=9; i++)
				{
				if(i==dirX)
					{
						laneD[i] =  exitY;
						laneA[i]  = laneD[i]/10000;// minutes
						laneB[i]  = ( laneD[i]-(laneA[dirX]*10000) )/100 ;// seconds
						centis[i] = laneD[i] %100 ;// hundredths
						s	=	"NAME\t\t"+maleNames[nameIndices[i]]+"\t"+labels[i]+" \t\t"+i+"\t"+exitY+"\t"+laneD[i]+"\t"+laneA[i]+"\t"+laneB[i]+"\t"+centis[i];
					}
					else
					{
						laneD[i] = exitY+randomRange((10+(i*10)), (i*10)+19);
						laneA[i]  = laneD[i]/10000;// minutes
						laneB[i]  = ( laneD[i]-(laneA[i]*10000) )/100 ;// seconds
						centis[i] = laneD[i] %100 ;// hundredths
					}
				}
			}
			else
			{
				// Rows 1..10 need at least 11 entries in laneA, laneB, centis, laneD, labels,
				// animX, animY, nameIndices and columnCounts.
				for (int i=1; i<=10; i++)
				{
					labels[i] = nameGrid[ animY[i] ][ animX[i] ];
					// Each row's time is the stage base time plus a random spread that starts 10
					// higher on every row.
					columnCounts[i]= stageTimes[stageIndex][1] + randomRange( ( 190+(i*10)),((i*10)+200) );
					laneA[i] = columnCounts[i]/10000;// minutes
					// This value still includes minutes*100, so any value of 60 or more is
					// replaced below by a random 0..59 before line 162 repacks the time.
					laneB[i] = columnCounts[i]/100 ;
					centis[i] = columnCounts[i]%100 ;// hundredths
					laneD[i] = (laneA[i]*10000)+(laneB[i]*100)+centis[i];
					if(laneB[i] >= 60)
					{
						laneB[i] = randomRange(0,59)	;
					}
					s = ""+laneB[i];
					if(laneB[i]<10)
					{
						s = "0"+laneB[i];
					}
					laneD[i] = (laneA[i]*10000)+(laneB[i]*100)+centis[i];
				}
			}
		}
		else // not in free mode
		{
			resetRow();
			String s	= "pppppppppppppoooooooooooooooooooosssssssssssssssssss\t\t\t"+dirX+"\t\t"+score;
		}
		// Both branches end on the same state and command, whether or not a row was inserted.
		screenState = 21;
		setCommand(4);
	}
	
	private void drawBadge(Graphics g)
	{
		// The order is finished, then flagOver, then finished2. Only the first true flag shows,
		// and drawTally counts in the same order so the tally matches the badge.
		if(finished)
		{
			drawText(g,getString(72), 64, 24,17,0,0);
			setFrame(995, phaseTimer);
			drawAnimation(g, cutsceneSprites, 995,   0, 5, 0);
		}
		else if(flagOver)
		{
			drawText(g,getString(73), 64, 24,17,0,0);
			setFrame(994, phaseTimer);
			drawAnimation(g, cutsceneSprites, 994,   0, 5, 0);
		}
		else if(finished2)
		{
			drawText(g,getString(74), 64, 24,17,0,0);
			setFrame(993, phaseTimer);
			drawAnimation(g, cutsceneSprites, 993,   0, 5, 0);
		}
		else
		{
			// The divide means gametype must not be zero when no flag is set.
			drawWrappedText(g,getString(75), 108, 49/gametype,44,17,0,0);
		}

	}

	private void drawTally(Graphics g) {
		clearScreen(g);
		drawLogo(g);
		//draw result
		drawBadge(g);

		if(isActionPressed() || isConfirmPressed())
		{
			if(finished)
			{
				// Counts are added only on the frame the key is read, once per result screen.
				goldCount++;
			}
			else if(flagOver)
			{
				silverCount++;
			}
			else if(finished2)
			{
				bronzeCount++;
			}
			stopSound();
			advanceStage();
			repaintScreen();
		}
	}
	
	private void advanceStage()
	{
		clearIcons();
		screenState = 11;
		advanceLevel();
	}
	
	private void advanceLevel()
	{
		String trace = "\tLEVEL "+choice +"\twhichGame "+stageIndex+" ######################################";
		// stageIndex is one running index across all groups. A group starts at the sum of the
		// earlier stageCounts (less the -1 terms), so the last branch of each group jumps to the
		// next group's first index.
		if (choice == 0)
		{
			// Group 0 leaves one stage early (count - 2) and moves on to group 3.
			if(stageIndex < stageCounts[0]-1-1)
			{
				stageIndex++;
			}
			else
			{
				choice = 3;
				stageIndex = stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1);
			}
		}
		else if(choice == 3)
		{
			if(stageIndex < (stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1)+stageCounts[3]-1))
			{
				stageIndex++;
			}
			else
			{
				choice = 1;
				stageIndex = stageCounts[0]-1;
			}
		}
		else if(choice == 1)
		{
			if(stageIndex < (stageCounts[0]-1+stageCounts[1]-1))
			{
				stageIndex++;
			}
			else if (difficulty2 == 0)
			{
				stageIndex = stageCounts[0]-1+stageCounts[1];
				if(stageIndex == stageCounts[0]-1+stageCounts[1])
				{
					choice = 4;
					stageIndex = stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1)+stageCounts[3];
				}
				else
				{
					choice = 2;
				}
			}
			else
			{
				musicIndex = 1;
				gameStarted = 0;
				screenState  = 32;
				setCommand(4);
			}
		}
		else if(choice == 2)
		{
			if(stageIndex < (stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1)-1))
			{
				stageIndex++;
				trace = "i m in indoor "+stageIndex+"\t"+(stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1)-1);	
			}
			else
			{
				choice = 4;
				stageIndex = stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1)+stageCounts[3];
			}			
		}
		else if(choice == 4)
		{
			// Group 4 continues only on difficulty2 0. Otherwise the run ends at state 32.
			if(difficulty2 == 0 && (stageIndex < stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1)+stageCounts[3]+stageCounts[4]-1))
			{
				stageIndex++;
				trace = "i m in Gymnastics "+stageIndex+"\t"+(stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1)+stageCounts[3]+stageCounts[4]-1);	
			}
			else
			{
				musicIndex = 1;
				gameStarted = 0;
				screenState  = 32;
				setCommand(4);
			}
		}
		// Records are saved after every advance, including the one that ends the run.
		loadOrSaveRecords((byte)1);
	}
	private void initGameScene()
	{
		cutsceneSprites = loadSprites(1024*10+1);
		int visLevel2;
		// Difficulty 1 prepares animation 982 with 7 instead of 6.
		if(difficulty2 ==1)
		visLevel2 = 7;
		else
		visLevel2 = 6;
			
		loadBackground();
		prepareAnimation(982, 1024*10, visLevel2 );
		prepareAnimation(998, 1024*6, 2 );
		prepareAnimation(979, 1024*10, 8 );
		screenState = 36;
		musicIndex  	= 0;
		playSound(4);
		super.volume = 100 ;
		
		// Sprites and the dialog image are released before the gc call so their memory can be
		// reclaimed before command 13 loads the game.
		if(sprites != null)
			sprites = null;			
		if(dialogImage != null)
			dialogImage = null;
		System.gc();
		setCommand(13);
	}
	private void drawModeMenu(Graphics g) {
		clearScreen(g);
		drawLogo(g);
		drawText(g,getString(84), 64, -59+21,17,1,0);	
		drawOptionRange(g,61-17,63-17, 17,menuIndex2);
		

		if(isUpPressed()) {
			menuIndex2 = prevIndex(2);
			repaintScreen();
		} else if(isDownPressed()) {
			menuIndex2 = nextIndex(2);
			repaintScreen();
		} else if (isConfirmPressed() || isActionPressed()) {
			switch(menuIndex2)
			{
				case 0:
					// menuIndex2 is reset before each screen change so the next screen opens on
					// its first entry.
					menuIndex2 = 0;
					choice= 0 ;
					screenState = 24;
					setCommand(9);
					break;

				case 1:
					menuIndex2 = 0;
					choice = 1;	
					new StringBuffer("LEVEL "+choice);
					screenState = 25;
					setCommand(9);
					break;

				case 2:
					menuIndex2 = 0;
					choice= 2 ;
					screenState = 26;
					setCommand(9);
					break;
			
			}
			counter =  0;
			repaintScreen();
		} else if(isCancelPressed()) {
			menuIndex2 = 0;
			screenState = 4;
			setCommand(1);
			repaintScreen();
		}
	}

	private void drawLevelSelect2(Graphics g) {
		int bx, by;
		if (dialogImage == null) dialogImage = loadImage(1024*3);

		clearScreen(g);
		clearHeader(g);
		drawText(g,getString(102), 64, 6,17,1,0);
		drawText(g,nameGrid[bonusY][bonusX], 64, 26,17,1,0);

		drawArrow(g,4,64,107);
		//Lay the name select table
		bx= 19+2;
		by= 37+2;
		g.drawImage(dialogImage, bx, by, Graphics.LEFT|Graphics.TOP);
		g.setColor(0x427A);
		
		// Cells are 18 px wide (5+13) and 14 px high (6+8). bonusX 2 and bonusY 1 put the box at
		// 19+36+1 = 56, 37+14+1 = 52.
		bx = 19 + bonusX*5 + 13*bonusX + 1;
		by = 37 + bonusY*6 + 8*bonusY + 1;
		//blinking highlight around the selected cell
		if( ((System.currentTimeMillis()>>2)%2) ==0)
		g.drawRect(bx, by, 14, 9);
		// The cursor wraps over 6 rows (0..5) and 5 columns (0..4). These bounds must match
		// nameGrid's size.
		if(isUpPressed()) {
			if(bonusY <= 0)
			{
				bonusY = 5;
			}
			else
			{
				bonusY = bonusY-1;
			}
			repaintScreen();
			
		} else if(isDownPressed()) {
			if(bonusY >= 5)
			{
				bonusY = 0;
			}
			else
			{
				bonusY = bonusY+1;
			}
			repaintScreen();			
		}
		else if(isLeftPressed()) {
			if(bonusX <= 0)
			{
				bonusX = 5-1;
			}
			else
			{
				bonusX = bonusX-1;
			}
			repaintScreen();
			
		} else if(isRightPressed()) {
			if(bonusX >= 5-1)
			{
				bonusX = 0;
			}
			else
			{
				bonusX = bonusX+1;
			}
			repaintScreen();			
		}
		else if (isActionPressed()||isConfirmPressed()) {
			col = bonusX;
			flagColumn = bonusY;
			// dialogImage is dropped on leaving; the check at the top of this method reloads it on
			// the next entry.
			if(dialogImage != null)
			{
				dialogImage = null;
				System.gc();
			}
			screenState = 16;
			menuIndex2 = 0;
			setCommand(9);
			repaintScreen();
			
		} 
		if(isCancelPressed()) {
			if(dialogImage != null)
			{
				dialogImage = null;
				System.gc();
			}
			menuIndex2 = 0;
			screenState = 4;
			setCommand(1);
			repaintScreen();
		}
	}

	//Draws a small arrow (0 left, 1 right, 2 up, 3 down) or the enter mark (4)
	private static void drawArrow(Graphics g, int arrId, int xpos, int ypos) {
		if(arrId == 2) { //Up
			g.setColor(0);
			g.drawLine(xpos,   ypos+4, xpos+9,ypos+4);
			g.drawLine(xpos+1, ypos+3, xpos+8,ypos+3);
			g.drawLine(xpos+2, ypos+2, xpos+7,ypos+2);
			g.drawLine(xpos+3, ypos+1, xpos+6,ypos+1);
			g.drawLine(xpos+4, ypos,   xpos+5,ypos);
		} else if(arrId == 3) { //Down
			g.setColor(0);
			g.drawLine(xpos,   ypos, xpos+9,ypos);
			g.drawLine(xpos+1, ypos+1, xpos+8,ypos+1);
			g.drawLine(xpos+2, ypos+2, xpos+7,ypos+2);
			g.drawLine(xpos+3, ypos+3, xpos+6,ypos+3);
			g.drawLine(xpos+4, ypos+4, xpos+5,ypos+4);
		}
		else if(arrId == 0) { //Left
			g.setColor(0);
			g.drawLine(xpos,   ypos, xpos,ypos+9);
			g.drawLine(xpos-1, ypos+1, xpos-1,ypos+8);
			g.drawLine(xpos-2, ypos+2, xpos-2,ypos+7);
			g.drawLine(xpos-3, ypos+3, xpos-3,ypos+6);
			g.drawLine(xpos-4, ypos+4, xpos-4,ypos+5);
		} else if(arrId == 1) { //Right
			g.setColor(0);
			g.drawLine(xpos,   ypos, xpos,ypos+9);
			g.drawLine(xpos+1, ypos+1, xpos+1,ypos+8);
			g.drawLine(xpos+2, ypos+2, xpos+2,ypos+7);
			g.drawLine(xpos+3, ypos+3, xpos+3,ypos+6);
			g.drawLine(xpos+4, ypos+4, xpos+4,ypos+5);
		}
		else if(arrId == 4) { //for enter 
			g.setColor(0);

			g.drawLine(xpos+13-6, ypos+11+3, xpos+13-6, ypos+11+6);
			g.drawLine(xpos+14-6, ypos+11+4, xpos+14-6, ypos+11+5);
	
			g.drawLine((xpos-6+6), ypos+11+3, (xpos-6+6), ypos+11+6);
			g.drawLine((xpos-7+6), ypos+11+4, (xpos-7+6), ypos+11+5);
			g.drawLine(xpos+2, ypos+17-4, xpos+2+3, ypos+17-4);
			g.drawLine(xpos+3, ypos+17-5, xpos+3+1, ypos+17-5);
			
			g.drawLine(xpos+2, ypos+5+13, xpos+2+3, ypos+5+13);
			g.drawLine(xpos+3, ypos+5+14, xpos+3+1, ypos+5+14);
		}
	}
	public String[] maleNames = 
	{
		"bobo","mike","chen","xiao","eric","jory","elmo","kade","axel",
		"luke","aldo","ajax","akio","cian","taji","miki","jing"
	};

	public String[] femaleNames = 
	{
		"adah","lulu","yera","lian","zhin","anja","mina","kyla","ella",	
		"alia","kara","xena","leah","lara","kaya","hana","miya"
	};
	
	public int [] columnCounts = new int [16];
	
	private void drawSettings(Graphics targetG) {
		clearScreen(targetG);

		if(optionSprites == null) {
			optionSprites = loadSprites(1024*18+1);
			loadFrames(1024*18);
		}

		clearHeader(targetG);
		drawWrappedText(targetG,getString(103), 64+50 , 2,-8,17,1,0);
		drawArrow(targetG,0,64-50,97);
		drawArrow(targetG,1,64+50,97);
		drawText(targetG,getString(option == 0? 49:50), 64, 31,17,1,0);
		
		drawSprite(targetG, optionSprites, 1024*18,0,30,72,0);
		drawSprite(targetG, optionSprites, 1024*18,1,70,72,0);
		if(option == 0){
				drawSprite(targetG, optionSprites, 1024*18,2,28,70,0);
		}
		else{
				drawSprite(targetG, optionSprites, 1024*18,3,68,70,0);
		}
		//left
		if(isLeftPressed()){
			// option and menuIndex2 move together and wrap within 0..1.
			if(option>0){
				menuIndex2--;
				option--;
			}
			else{
				menuIndex2 = 1;
				option =1;
			}
			repaintScreen();
			return;
		}//right
		else if(isRightPressed()){
			if(option <1){
				menuIndex2++;
				option++;
			}
			else{
				menuIndex2 = 0;
				option =0;
			}
			repaintScreen();
			return;
		}
		else if(isActionPressed()||isConfirmPressed())
		{
	    	if(optionSprites != null)
	    	{
		    	optionSprites = null;
		    	System.gc();
		    }
			screenState = 13;
			letterIndex = 0 ;
			enteredName = "";
			
			// Option 0 gives difficulty2 0, and anything else gives 1. The choice and stage start
			// from zero for a new run.
			difficulty2 =  ( (byte)(option==0?0:1) );
			setCommand(5);
			choice = 0;
			stageIndex = 0;
			menuIndex2 = 0;
			repaintScreen();
		}

		else if(isCancelPressed())
		{
	    	if(optionSprites != null)
	    	{
		    	optionSprites = null;
		    	System.gc();
		    }
			screenState = 15;
			bonusX = 0;
			bonusY = 0;
			setCommand(9);
			repaintScreen();
		}
	}
	private void drawExit(Graphics g) {
		// Scene resources are released on every call. The null checks only keep the gc call to the
		// first frame after the cutscene sprites were held.
		if (spritesA != null) spritesA = null;
		if (cursorImage != null) cursorImage = null;
		if(cutsceneSprites != null)
		{
		 	cutsceneSprites = null; System.gc();
		}
		if(isCancelPressed())
		{
			g.setColor(0, 0, 0);
			// This clears a 160x130 area, wider than the 128 used by the headers.
			g.fillRect(0, 0, 160, 130);
			screenState = 10;
			setCommand(1);
			stopSound();
			menuIndex2 = 0;
			repaintScreen();
		}
		else
		{
			drawFrame(g);
			updateEntities(g);
			drawHud(g);
		}
	}
private void drawPause(Graphics g) {
		clearScreen(g);
		drawLogo(g);
		drawWrappedText(g,getString(43), 64+44, 3,64,17,0,0);
	if (isActionPressed())
	{
		performAction(3); repaintScreen(); return;
	}
	
	if(isCancelPressed()) {
		screenState = 4;	
		menuIndex2 = 0;
		setCommand(1);
		repaintScreen();
	}
}

	private static void clearTopBar(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 15);
	}

	private static void clearHeader(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 25);
	}
	public int baseY;

	private void drawProfile(Graphics g)
	{
		clearScreen(g);
		baseY = 8;
		clearHeader(g);
		drawText(g,getString(9), 64, 6,17,1,0);
		drawWrappedText(g,getString(15), 128-5, baseY,7+gametype,17,0,0);
		if(isCancelPressed()) {
			screenState = 4;
			menuIndex2 = 0;
			setCommand(1);
			repaintScreen();
			return;
		}
		if(isUpPressed()) {
			menuIndex2--;
		} else if(isDownPressed()) {
			menuIndex2++;
		}
	}

	private void drawRecord(Graphics g)
	{
		clearScreen(g);
		clearHeader(g);
		prepareText(getString(69+36+stageIndex));
		drawText(g,getString(69+36+stageIndex), 64, 6,17,1,0);
		drawWrappedText(g,getString(50+36+stageIndex), 128, 7,20,17,0,0);
		drawText(g,stageTargets[stageIndex]+"", 64, 100,17,0,0);
		if(!isFreeMode())
		{
			String mri,cri,so; int mins,secs,hund;

			// Stages 2 and 3 show mm:ss.hh. Packed 12345 reads "mr : 01:23.45".
			if (stageIndex==2 || stageIndex==3)	{
				mins= rowTable[stageIndex]/10000; //minutes
				secs=(rowTable[stageIndex]-(mins*10000))/100; //seconds
				hund=rowTable[stageIndex]%100; //hundredths
				mri = mins+""; cri=secs+""; so=hund+"";
				if(mins<10) mri = "0"+mins; if(secs<10) cri = "0"+secs; if(hund<10) so = "0"+hund;
				drawText(g,"mr : "+mri+":"+cri+"."+so, 64, 112,17,0,0);
			}
			else if (stageIndex==4 || stageIndex==5)	{
				mri = "mr : "+formatTime(rowTable[stageIndex]);
				prepareText(mri); drawText(g,mri, 64, 112,17,0,0);
			}
			else	{
				// Other stages store whole units *100 + hundredths. Stages 0 and 1 show only the
				// whole part, and nothing is shown in track mode.
				mri = (rowTable[stageIndex]/100)+""; cri = (rowTable[stageIndex]%100)+"";
				if((rowTable[stageIndex]/100)<10){mri = "0"+(rowTable[stageIndex]/100);}
				if((rowTable[stageIndex]%100)<10){cri = "0"+(rowTable[stageIndex]%100);}
				if(!isTrackMode()){
					if(stageIndex == 1 || stageIndex == 0){prepareText("mr : "+mri);}else{prepareText("mr : "+mri+"."+cri);}}
				if(!isTrackMode()){
					if(stageIndex == 1 || stageIndex == 0){drawText(g,"mr : "+mri, 64, 112,17,0,0);}else{drawText(g,"mr : "+mri+"."+cri, 64, 112,17,0,0);}}
			}
		}
		if(isActionPressed() || isConfirmPressed())
		{
			// With one entity the screen moves to state 33 without starting the stage music.
			if(entityCount == 1)
			{
				screenState = 33;
			}
			else
			{
			dialogImage = null;
			System.gc();
			screenState = 12;
			// Music is chosen per stage and started at full volume, and waitTicks restarts before
			// the stage runs.
			playSound(GameData.stageMusic[stageIndex]);
			super.volume = 100 ;
			waitTicks = 0;
			setCommand(0);
			}
		menuIndex2 = 0;
		repaintScreen();
		}
		else if(isUpPressed()) {
			menuIndex2--;
			repaintScreen();
		} else if(isDownPressed()) {
			menuIndex2++;
			repaintScreen();
		}
	}
	
	private void drawHelp2(Graphics g) {
		clearScreen(g);
		clearHeader(g);	
		drawText(g,getString(11), 64, 6,17,1,0);
		drawWrappedText(g,getString(16), 128-5, baseY,7+gametype,17,0,0);

		if(isCancelPressed()) {
			screenState = 4;
			menuIndex2 = 0;
			setCommand(1);
			repaintScreen();
			return;
		} 

		if(isUpPressed()) {
			menuIndex2--;
		} else if(isDownPressed()) {
			menuIndex2++;
		}				
	}
}
