import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends SpriteCanvas implements GameData {
	
	// game states
	private static final byte SPLASH_SCREEN = 0;
	private static final byte ARCHERY = 3;
	private static final byte START_ADVENTURE = 10;
	private static final byte RESUME_GAME = 11;
	private static final byte START_UP = 12;
	
	private SoundManager soundManager;
	
	public int screenState = SPLASH_SCREEN;
	public static Image spriteSheet;
	public static Image backgroundImage;
	public static Image cursorImage; 
	public static Image dialogImage;
	public static Image arrowImage;
	public static Image iconImage; 
	public static Image hudImage;  
	public static int frameTick;
	public static int arrowOffsetY;
	public static int difficulty3; 
	public boolean paused;
	public int menuIndex2 = 0;
 
	public int[][] racers;
	public int entityCount;
	public int baseY;
	
	private Sprite[] spritesA;
	private Sprite[] highlightFont;
	private Sprite[] capsFont;
	private Sprite[] sprites; 
	private Sprite[] optionSprites;
	private Sprite[] cutsceneSprites;
	private Sprite[] iconSprites;
	
	public int counter = 0;
	
	public boolean paused2 = false;
	
	public short[][][] mapData;
			
	public int elapsedTicks2 = 0;
 
	public int stageIndex = 0;
		private int animStep = 0;
		public static boolean exitRequested = false;

	 public boolean flagW = false;
	 public boolean flagX = false;

	 public boolean finished3 = false;
	 
	 
	 public int[] levelTimes;
	
	public int bonusFrame;

	
	public int columnCount = 3;
	public int bonusCount = 0;
	/**
	 * The size is fixed from columnCount when the object is built, so raising columnCount later
	 * would overrun this array, arrowsLeft and the loop in randomizeRows.
	 */
	public int[] rankValues = new int[columnCount];
 
	public int fontSize = 20; 
	
    public int cellWidth = 10;
    public int cellHeight = 10;
	
	private Random random;
	
	public Sprite[][] spriteGrid;
	 
	public boolean finished;
	public boolean flagOver;
	 
	public boolean finished2;
	public boolean gameOver;
	
	public Button level; 
	public Button camera;
 	public Button bottomLayer;  
	public Button dataP; 
	
	public static int defaultQ = 0;
	 
	public static int  extraCount = 0;
	public static int  hiddenCount = defaultQ;
	public static int lastTick = 0;
	
	public static int finishLine = 0;
	public static int divider = 40;
	public static int panelHeight = 64;
	
	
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
	 
	public boolean backHeld = false;
	 
	
	public int escapeCount = 0;
	
	
	
	public int stage = 1; 
		
	public boolean fadeIn;
	public int fadeHeight;
	public int dropLimit = 15; 
	public int dropLimitB = 15; 


	public int particleIndex = 0;	
	
	public int[] arrowsLeft = { 21, 21, 21, };
	 
	public int comboCount = 0;
	
	 
	
	public int bonusPoints;

	 
	
	
	public int bonus = 0;
	 
	
	public byte accelMode = 0;
	
	public byte hitRight = 0;
	
	public int energy = 15;
 	 	
	public int sliceDelay = 700;
	public int score = 0;
	public int animFrame;
	 

	public int burstCount; 
	 
	public boolean menuShown = false; 
	public boolean scrollDone = false;
		
	public int blinkTimer = 0;
	
	public int fireCount = 0;
	public int fireBonus = 0;	
	
	public boolean clearedFlag; 
	
	
	public int flashTicks;
	

	public int bowState; 
	
	public int flashMin; 
	public static int aimIndex = 0;
	public static int bestTime = 0;
	
	public int delay = 0;
	public int arrowCounter = 0;
	public int arrowDirection = 0;

	public static int elapsedTicks = 0;
	 
	public boolean arrowInFlight;
 
	
	public int bannerY = -20;
	public boolean bannerDropping;

	public boolean archerReady;
	public boolean crashed; 
	
	public int timeLeft = 20;
	public int fallCount = 0;
  
	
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
	
 	public boolean bonusActive;
 	
 	public byte bonusType;
	
 	public int bonusPoints2 = 0;
 	
 	public int bonusLeft;
	public boolean bonusDone;
	
	
	public String[] maleNames = { "bobo", "mike", "chen", "xiao", "eric", "jory", "elmo", "kade", "axel", "luke", "aldo", "ajax", "akio", "cian", "taji", "miki", "jing", };
	public String[] femaleNames = { "adah", "lulu", "yera", "lian", "zhin", "anja", "mina", "kyla", "ella", "alia", "kara", "xena", "leah", "lara", "kaya", "hana", "miya", };

	public int[] columnCounts = new int[16];
	public int[] nameIndices; 
	public int[] animX = new int[20];
	public int[] animY = new int[20];
	public String[] labels = new String[20];

	static final int TOTAL_ROWS = 10;
	
	public static int[] highScores = new int[TOTAL_ROWS];
	public int[] laneA = new int[TOTAL_ROWS+1];
	public int[] laneB = new int[TOTAL_ROWS+1]; 
	public int[] centis = new int[TOTAL_ROWS+1]; 
	public int[] laneD = new int[TOTAL_ROWS+1]; 
	
	 
	
	public byte dirX = 0;
	public byte dirY = 0; 
	
	public static int nextLevel = 0; 
	
	
	public static int currentAnim = 0;
	public static int[] animSequence = { 3, 2, 4, };
													
	public static int hitCount2 = 0;
	public static int maxHits = 0;
	
	public static int frameTicks = 0;
	public static int countdown = 40;
	public static int bonus2 = 0;
	public static int comboCount2 = 0;	
	public static int bonusTimer = 0;	
	
	public static int bounceA = 0;
	public static int bounceB = 0;
	
	public static boolean grabbed = false;
	
	public static String lastText = ""; 
	public static int clearCount = 0;
	public static int textLen = 0;
	public static boolean buttonPressed = false;
	
	public static boolean isPausing = false;
	public static int menuIndex = 0;

	public static int difficultyBonus = 0;
	
	public static boolean alert = false;
	
	public static boolean cancelFlag = false;
 

    public int[] keyMap = { -1, -1, -1, -1, -1, -1, -1, -1, };
	public int[] buttonStates = { -1, -1, -1, -1, -1, -1, -1, -1, };
 
	public int[] idList = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, };
	public static int focusIndex = -1;

	public static int scoreStep = 50; 
	
	 
	public int colA = 0;
	public int colB = 0;
	
	public int animPhase = 0; 

	public int[] colArray = { -1, -1, -1, };
	public int colD = 0;

	public int colE = 0;
	
	public boolean colFlag = false;	
 
	public static int leftIndex = -1;
	public static int rightIndex = -1;
	
	public static int inputState = -1;
	
	public static int bufferA = 0;
		
	public static int[] bufferB = { -1, -1, -1, -1, -1, -1, };
		
	public static int bufferC = 0;
	public static int bufferD = -1;
	public static int bufferE = 0;
	public static int bufferF = 3;
 	 	
	public static int bufferG = 0;
	public static int bufferH = 0;
	public static boolean bufferFlag = false;
	
	
	public static int bufferSize = 4;
	public static int bufferPos = 0;
	public static int bufferEnd = 0;
	
	public static int bufferMax = 5;
	public static int bufferMin = 0;

 	public static int bonusCount2 = 0;
	public int currentCommand = -1;
 	
	public int leftIcon = -1;
	public int rightIcon = -1;
	
 
	
	public int[] rowTable = { 0x39D0, 0x16A8, 0x904, 0x910, 0x49C, 0x71C, 0x38A, 0x8FC, 0x1AC2, 0x721, };
	
	 
	public int gameStarted = 0;
	
	public String playerName = "anon";
	
	public int col = 0;
	public int flagColumn = 0;
	
	private int letterIndex = 0;
	
	public String enteredName2 = "";
	
	public int cameraOffset = 30 << 3; 
	public int cameraOriginY = 0;
	
	public static int viewOffsetX = 0;
	public static int viewOffsetY = 0;
	
	public static int cameraBase = 0;
	public static int scrollBaseY = 0;
	
	public int scrollCounter = 0;
	
	public byte cameraDir;
	
	public int goldCount;
	public int silverCount;
	public int bronzeCount;	
	
	public boolean pieceFlag;
	
	public byte pieceType;
 	
	public int dotPhase;
	
	// column indices of a scrollBounds entry
	public final static int OFFSET_X = 0;
	public final static int OFFSET_Y = 1;
	public final static int OFFSET_ATTACK_X = 2;
	public final static int OFFSET_ATTACK_Y = 3;
	public final static int ROCKS_X = 4;
	public final static int ROCKS_Y = 5;
	
	public static int[][] scrollBounds;
	
	public static int sceneStep = 0;
	
	public static boolean blocked2 = false;
	
	public static final int LANDSCAPE_LAYER= 16;
 
	public static int scrollSlack = 44;
	public static boolean scrollEnd = false;
	
	public static int extraOffset = 0;
	
	public int exitX;
	public int exitY;
	
	public int choice;
	
	public int bonusX;
	public int bonusY;

	public byte difficulty2;

	public int optionIndex;

	public int ammo;	
	
	public static int lockA = 0;
	public static int accel = 0;
 
	public boolean lockFlag;
	
	public int lockPosition = 256;
	public int lockValue;
	public int[] lockList; 
	public int[][] entities;	
	public int lockCount = 0;
	public int lockIndex = 0;
	
	public static int bestScore = 0;
 
	
	public static boolean lockDone = false;

	private byte musicVolume;
	private byte effectVolume;
	private int fieldX;
	
	private int effectIndex;
	private int anchor;

	public GameScreen(MIDlet midlet) {
		super(midlet); 
		baseY = 8;
	}
 
	/**
	 * State transition method.
	 * Phase 0 loads the resources at startup; phase 1 stops the sound and leaves play.
	 *
	 * @param phase the phase of the start-up/shut-down cycle.
	 */
	public final void setPhase(int phase) {
 		if (phase == 0) {
			frameDelay = 40; 
			spriteSheet = loadImage(0x0403);	   			
			openResource(0x5400);
			
			random = new Random();
			initEventQueue();
			
			soundManager = new SoundManager(this, 5);
			soundManager.loadSound(0, 7172, 1, 0);
 			soundManager.loadSound(1, 7169, -1, 0);
			soundManager.loadSound(2, 7168, -1, 0);

 			soundManager.loadSound(3, 7171, 1, 0);
			soundManager.loadSound(4, 7170, 1, 0);
			loadOrSaveRecords((byte) 0);
			// Slot 0 holds the background set and slot 1 holds the tile set for the current stage.
			spriteGrid = new Sprite[2][];
 			iconSprites = loadSpriteSet(0x3000);
 			
			cutsceneSprites = loadSpriteSet(0x2801);
			loadSpriteImage(0x2800);
			setImageCached(0x2800, true);
			sprites = loadSpriteSet(0x6801);
			loadSpriteImage(0x6800);
			setImageCached(0x6800, true);
 
			// There are two rows with six columns each, indexed by the OFFSET_ and ROCKS_
			// constants.
			scrollBounds = new int[2][6];
			sceneStep = 0;
 		} else if (phase == 1) {
			paused2 = true;
			if (screenState == START_UP) {
				screenState = START_ADVENTURE;
				stopSound();
				menuIndex2 = 0;
 				setCommand(1);
 			} else if (screenState == RESUME_GAME) {				
 			} else if (screenState == ARCHERY) {
				stopSound();
				soundManager.prefetch(0);
			}
		}
		
		// This runs after the phase-specific work, for every phase value.
		super.setPhase(phase);
	}

	private void playEffect(int whichEffect) {
		frameDelay = 10;
		
  
    	switch(whichEffect) {
    		// The slot, id and flag pairs must match those loaded in setPhase. An unknown index
    		// loads nothing but still sets frameDelay to 10.
    		case 0:  
    			soundManager.loadSound(0, 7172, 1, 0);
    			return; 
    		
    		case 1:
    			soundManager.loadSound(1, 7169, -1, 0);
    			return; 
    		
    		case 2:  
    			soundManager.loadSound(2, 7168, -1, 0);
    			return; 
    			
    		case 3:  
    			soundManager.loadSound(3, 7171, 1, 0);
    			return; 
    			
    		case 4:  
    			soundManager.loadSound(4, 7170, 1, 0);
    			 
			break; 

    		default: 
    		
    	} 
    }
	
	private void playSound(int whichSound ) {
		new StringBuffer( "whichSound " ).append( whichSound ).toString();
		
 		// paused2 is set by setPhase(1), so this stop, prefetch and reload happens once after that
 		// call and the flag is then cleared.
 		if ( paused2 ) {
			stopAndPlay( whichSound );
			frameDelay = 10;
		} else { 
			stopSound();
		}
			
		if ( paused2 ) { 
			playEffect( whichSound );
			frameDelay = 10;
			paused2 = false;
		}
		
 		// Sound is enabled only while paused is true. stopSound and stopAndPlay likewise act only
 		// then.
 		soundManager.setEnabled(paused);
		soundManager.play(whichSound);
	}
	
	private void stopAndPlay(int whichSound) {
		if ( paused ) { 			
			if ( soundManager != null ) {
				soundManager.stop();
				soundManager.prefetch(whichSound);
				
			}
			
		}
 		
	}	

	
	private void stopSound() { 		
		if ( paused ) {
 			 
			soundManager.stop();
		}
				
 		
	}
 
	private void resetGame( ) {
		bufferH = 0;
		bonusDone = false;	
		lockDone = false;
		bestMinutes = 0;
		bestSeconds = 0;

		lastKey = 0;
		debugMode = false;
		
		cameraDir = 0;
		
		musicOn = true;
 
		cursorCol = 0;	
		bonusType = 0;	
 		blocked2 = false;
		
		debugMode2 = false;
 		lastKey2 = -99;
		
		hitCount = 0;
 
  		bossAlerted = false;
 
		bufferPos = 0;
		
		bufferMax = 5;
		bufferMin = 0;
		
		bonusCount2 = 0;
		viewOffsetX = 0;
		viewOffsetY = 0;
		gameOver = false;
		
		gameOver = false;
		finished2 = false;
		flagOver = false;
		finished = false;
		 
		moveCount = 0;
		dirty = false;
 
		focusIndex = -1;
		cursorRow = 0;
		
		bufferSize = 4;
		escapeCount = 0;
		resetRowState();
		animPhase = 0;
		colB = 0;
		buttonPressed = false;
		countdown = 40;
		colA = 0;
		clearCount = 0;
		textLen = 0;
		difficultyBonus = 0;
		
		menuIndex = 0; 
		isPausing = false;
		
		alert = false;
		cancelFlag = false;
 
		resetEventQueue();
		
		initEventQueue();
		
		bufferG = 0;		
		frameTicks = 0;
		bonus2 = 0;
		comboCount2 = 0;	
		bonusTimer = 20;	
		
		colD = 0;
		colE = 0;		
		bounceA = 0;
		bounceB = 0;
	 
		for ( int j = 0; j < colArray.length; j++ ) {
			colArray[ j ] = -1;
			colD = 0;
		}
		
		for ( int j = 0; j < 3; j++ ) {
			bufferB[ j ] = -1;
		}
		
		fireCount = 0;
		fireBonus = 0;	
		flashCount = 0;
 		
		bonusFrame = 4;
		 
		// levelTimes is allocated only on stages 2 and 3, and other stages keep whatever array was
		// there. loadSprites later writes the same four slots in reverse order.
		if ( stageIndex == 3 || stageIndex == 2  ) {
			levelTimes = new int [ bonusFrame ] ;
 			levelTimes[ 0 ] = -50;		
 			levelTimes[ 1 ] = -50;		
			levelTimes[ 2 ] = -40;		
			levelTimes[ 3 ] = -40;		
 
 		}
		
 		bonusTicks = 0;
 		
		// dirX starts at -1 whenever any entity exists.
		if ( entityCount == 0 ) dirX = 0; else dirX = -1;

		dirY = 0;
		
		// The name lists are rebuilt so each game starts from the full set.
		maleNames = new String[] { "bobo", "mike", "chen", "xiao", "eric", "jory", "elmo", "kade", "axel", "luke", "aldo", "ajax", "akio", "cian", "taji", "miki", "jing", };
		femaleNames = new String[] { "adah", "lulu", "yera", "lian", "zhin", "anja", "mina", "kyla", "ella", "alia", "kara", "xena", "leah", "lara", "kaya", "hana", "miya", };
		
		menuShown = false;
		scrollDone = false;
		
		scrollEnd = false;
		scoreStep = 50;
		dragStartX = 0;
		dragStartY = 0;
		centiseconds = 0;
		grabbed = false;
		bounceB = 0;

		arrowCounter = 0;
		
		arrowDirection = 0;
	 
		lockPosition = 256;
		lockFlag = false;
 
		bonusActive = false;
 		arrowInFlight = false;
 		jumpFlag = false;
		ballX = 93;
		ballY = 114;
 
 		archerReady = false;
		
		centerX = 64;
		centerY = 128;
 		crashed = false;
 		
		timeLeft = 20;
		fallCount = 0;
 
		arrowX = 0;
		arrowY = 0;
 		
		bannerY = - 20;
		bannerDropping = false;
	 
		shotFired = false;
 	}

 	
	
	private void resetLevelState2() {
 		
 		goldCount = 0;
		silverCount = 0;
		bronzeCount = 0;
 
		bonusX = 0;
		bonusY = 0;
		
		col = 0;
		flagColumn = 0;
		stageIndex = 3;
		choice = 0;
		gameStarted = 0;
		playerName = "anon";
		pieceFlag = false; 
		rowTable = new int [] { 0x39D0, 0x16A8, 0x904, 0x910, 0x49C, 0x71C, 0x38A, 0x8FC, 0x1AC2, 0x721, };
	}

	//// initialize game variables for each level
 	private void resetRowState() {
		// arrowsLeft has 3 entries, so columnCount must stay at 3 or below for the loop at the
		// end.
		energy = 15;
		fadeHeight = 0;
		fadeIn = false;
		hitRight = 0;
		accelMode = 0;
		stage = 1;
		particleIndex = 0;
		 bonusCount = 0;
		delay = 0;
		 comboCount = 0;
		clearedFlag  = false;
		sliceDelay = 500;
		
		animFrame = 0;
		burstCount = 0;
		score = 0;
		for ( int j = 0; j < columnCount; j++ )  
			arrowsLeft[ j ] = 21; 
	}

	

	private void loadLevelSize() {
		// LEVEL_SIZES holds two entries per stage, at stageIndex * 2 and stageIndex * 2 + 1, each
		// scaled by 8. An entry of 30 gives 240, the same as the field default.
		cameraOffset = LEVEL_SIZES[ stageIndex << 1 ] << 3;
		cameraOriginY = LEVEL_SIZES[ ( stageIndex << 1 ) + 1 ] << 3;
new StringBuffer( String.valueOf( cameraOffset ) ).append( "\t\t" ).append( cameraOriginY ).toString();

		viewOffsetX = LEVEL_SIZES[ stageIndex << 1 ] << 3;
		viewOffsetY = LEVEL_SIZES[ ( stageIndex << 1 ) + 1 ] << 3;

		resetBonus();

	 
	}
	
	
	private void resetBonus() {
		switch ( stageIndex ) {
 			case 4:
			case 5:
 	 	 	case 6:
			case 9: 
				cameraBase = 0;	scrollBaseY = 0;  
			break;
			
			default: break;
		}
	}
	
	private void addSpriteData(int id, int startingRow ) {
		int x = 0;
		int y = 0;
		int speedX = 0;
		int speedY = 0;
		int offset = 0;
		int playSFX = 0;
		
		switch( stageIndex ) {
			case 4: case 5: 
				if ( id == 0x100F ) {
					x = startingRow;
					y = 16;
					speedX = LANDSCAPE_LAYER << 1;
					speedY = 15;
  				}

 			break;
 			case 6:
				if ( id == 0x100E ) {
					x = startingRow;
					y = 16;
					speedX = 90;
					speedY = 8;
  				}				
 
			break;
 			case 9: 
				if ( id == 0x100E ) {
					x = startingRow;
					y = 16;
					speedX = 90;
					speedY = 8;
  				}
 			break;
			
			default: break;
 		}
		
		// Each call fills one row of scrollBounds at sceneStep and advances it. With two rows, a
		// third call without resetting sceneStep throws ArrayIndexOutOfBoundsException. An id that
		// does not match the stage still writes a row of zeros.
		scrollBounds[ sceneStep ][ OFFSET_X ] = x;
		scrollBounds[ sceneStep ][ OFFSET_Y ] = y;
		
		scrollBounds[ sceneStep ][ OFFSET_ATTACK_X ] = offset;
		// Despite the column names, OFFSET_ATTACK_Y holds speedX and ROCKS_X holds speedY. On
		// stages 4 and 5 that means 16 << 1 = 32 and 15.
		scrollBounds[ sceneStep ][ OFFSET_ATTACK_Y ] = speedX;
		scrollBounds[ sceneStep ][ ROCKS_X ] = speedY;
		scrollBounds[ sceneStep ][ ROCKS_Y ] = playSFX;
		
	 	sceneStep++;
	}
	
	
	private void setEventState( int state ) {
		// Ids other than these three leave effectIndex unchanged.
		switch ( state ) {
			case 0x100D:
				effectIndex = 19;
				return;
 				
			case 0x100E:
				effectIndex = 20;
				break;
			case 0x100F:
				effectIndex = 20;
 				return; 				
			default: break;
		}
	}
	
	private void notifyEvent( int newPhase ) {
		setEventState( newPhase );
		loadResourceBlock( newPhase ); 
	}
	
	private void showResult() {
 
		resetDisplay();
		
		switch ( stageIndex ) {
			case 4: case 5: 
				sceneStep = 0;
				notifyEvent( 0x100F );			
				 
				addSpriteData( 0x100F, camera.x );	
 		 		resetTimers();
			break;
			
			case 6:
				sceneStep = 0;
				notifyEvent( 0x100E );			
				 
				addSpriteData( 0x100E, camera.x );		
 				resetTimers();
 			break;
			
 			case 9:
				sceneStep = 0;
				notifyEvent( 0x100E );			
				 
				addSpriteData( 0x100E, camera.x );		
 				resetTimers();
 			break;
			
 			case 3:
 			
			loadResourceBlock( 0x100B );
			new StringBuffer( "total rows " ).append( level.y ).append( "\t\t" ).append( level.x ).toString();
  			break;
			
			case 2:
				loadResourceBlock( 0x1009 );
				new StringBuffer( "total rows " ).append( level.y ).append( "\t\t" ).append( level.x ).toString();
  			break;

			case 12:	case 10:	case 11:
				loadResourceBlock( 0x100A );
  			break;
			
			case 7: case 8:
				loadResourceBlock( 0x100C );
  			break;
			
 			default: 
 				loadResourceBlock( 0x1007 );

		}
	}
  
	
	/**
	 * racers is a working int copy of one map, and mapData itself is never changed. This lets
	 * restartLevel get a fresh copy from the maps already loaded.
	 */
	private void buildMapCopy() { 
		// The reference is dropped before the new allocation so the old copy can be collected
		// first.
		racers = null;
		System.gc();
		
		int index = 0;
		
		// map the selected world to its index in the loaded map data
		switch ( choice ) {
			// Later worlds subtract the level counts of the worlds before them. If
			// WORLD_LEVEL_COUNTS[0] were 5, choice 1 with stageIndex 6 would give index 2. The
			// index must fall inside mapData.
			case 0: index = stageIndex; break;
			case 1: index = stageIndex - ( WORLD_LEVEL_COUNTS[ 0 ] - 1 ); break; 
			case 2: index = stageIndex - ( WORLD_LEVEL_COUNTS[ 0 ] - 1 ) - WORLD_LEVEL_COUNTS[ 1 ]; break;
			case 3: index = stageIndex - ( WORLD_LEVEL_COUNTS[ 0 ] - 1 ) - WORLD_LEVEL_COUNTS[ 1 ]; break;
			case 4: index = stageIndex - ( WORLD_LEVEL_COUNTS[ 0 ] - 1 ) - WORLD_LEVEL_COUNTS[ 1 ] - WORLD_LEVEL_COUNTS[ 3 ]; break;			
			default: break;
		} 
		
		// Every copied row has 16 columns whatever its element count in the resource, so the
		// columns read later, such as 3, 5, 6, 8 and 9, are always in bounds.
		racers = new int[ mapData[ index ].length ][ 16 ];	

		for ( int i = 0; i < mapData[ index ].length; i++ ) {
			for ( int j = 0; j < mapData[ index ][ i ].length; j++ ) {
				racers[ i ][ j ] = mapData[ index ][ i ][ j ];
			}
		}		
	}	

	
	private void loadMapData(int choice) {
  
		// difficulty2 == 1 reads from the 0x3800 block and every other value reads from 0x3C00,
		// offset by choice in both cases.
		if ( difficulty2 == 1 ) {
			resourceData = null;
			resourceData = readResource( 0x3800 + choice );
		}  else  {
			resourceData = null;
			resourceData = readResource( 0x3C00 + choice );
		}
		
		// Parsing starts from the front of the freshly read resource.
		readPosition = 0;
		
		// Resource layout: a short map count, then for each map a short row count, then for each
		// row a short element count followed by that many shorts. Rows are fixed at 16 entries, so
		// an element count above 16 throws ArrayIndexOutOfBoundsException. Entries past the count
		// stay 0.
		short maps = readShort();		 
		mapData = new short[ maps ][ ][ ];
		
		for ( short mapCnt = 0; mapCnt < maps; mapCnt++ ) {
			// get number of rows in the current map
			short rows = readShort();
			// each map consists of 16 columns
			mapData[ mapCnt ] = new short[ rows ][ 16 ];
			
  
			for ( int rowCnt = 0; rowCnt < rows; rowCnt++ ) {
 				short elements = readShort();
				
 				for ( int h = 0; h < elements; h++ ) mapData[ mapCnt ][ rowCnt ] [ h ] = readShort();
			} // rowCnt
			 
		} // mapCnt		
	
		// Only the parsed mapData is kept after this. restartLevel rebuilds from it without
		// reading the resource again.
		resourceData = null;
	}
	
	
	private void resetTimers() {
		countdown = 0;
		hiddenCount = 0;
		flashTimer = 0;
		ambushReady = false;
		blocked = false;
		backHeld = false;
		int lapLength = 0;
		
		switch( stageIndex ) {
			case 4: lapLength = 175; break;
			case 5: lapLength = 250; break;
			case 6: lapLength = 161; break;
			case 9: lapLength = 152; break;
			default: break;
		}
		
		lastTick = 0;
		// On stage 5 this is 250 * musicVolume. Stages other than 4, 5, 6 and 9 get 0.
		finishLine = lapLength * musicVolume;
		divider = 40;
		
		bufferFlag = false;
	}
 
	private void loadTiles() {
		spriteGrid[1] = null;
		spriteGrid[1] = loadSpriteSet( TILE_SET_IDS[ stageIndex ] );		
	}
	
	private void loadBackground() {
		spriteGrid[0] = null;
		spriteGrid[0] = loadSpriteSet( 0x1801 );
		loadSpriteImage( 0x1800 );
	}
	
	private void loadPalette() {
		loadSpriteImage( PALETTE_IDS[ stageIndex ] );   
	}	
	
	
	private void setRowColors() {
 
		// Rows are visited from last to first, each taking its palette entry from column 3.
		for ( int row = racers.length - 1; row >= 0; row-- ) { 
			setPaletteIndex( row, PALETTE_IDS[ stageIndex ], racers[ row ][ 3 ] ); 

		}
	}
	
	
	
	private static int clamp( int value, int start, int end ) {
		// This assumes start <= end. Otherwise a value below start still returns start.
		if ( value < start ) {
			return start;
		}
		if ( value > end ) {
			return end;
		}
		return value;
	}

	
	
	public final void updateFrame() {		
		animStep = frameCount;

		beginFrame();
		
		switch ( screenState ) {

			case RESUME_GAME:
				if ( cutsceneSprites != null ) {
					cutsceneSprites = null;
					System.gc();
				}
				
				if ( capsFont != null ) {
					capsFont = null;
					System.gc();
				}
				
				// The background set is released here, and startLevel refills it through
				// loadBackground.
				if ( spriteGrid[ 0 ] != null ) {
					spriteGrid[ 0 ] = null;
					System.gc();
				}
				
				
				// The level is loaded once, on the fifth tick in this state. At tick 30 the state
				// moves on and the frame returns at once.
				elapsedTicks2++;
							
				if ( elapsedTicks2 == 5 )
				{  					
					if ( !exitRequested ) {
						startLevel();
					} else {
						// The flag is cleared before the restart so the next resume starts the
						// level fresh.
						exitRequested = false;
						restartLevel();
						bufferEnd = 0;
						clearSlots();
					}
				}
				
				if ( elapsedTicks2 == 30 ) {
					screenState = 30;  
					setCommand( 4 );
					repaintScreen(); 
					return;
				}
				
			break;
		
			case START_UP:
				updatePhase();
 			break;

 			default:
		}
		
 
	}

	private void startLevel() {  
		// Order matters here. resetGame allocates levelTimes for stages 2 and 3 before loadSprites
		// writes into it. loadMapData must run before buildMapCopy. racers must exist before
		// setRowColors, and before loadSprites reads row 1 on stage 1.
		loadBackground();
		
		bufferEnd = 0;
		clearSlots();
 		ammo = 2;
 		resetGame();
		showResult();		
	 	loadMapData( choice );		
		buildMapCopy(); 
		generateScores();
		buildScoreTable();
		loadLevelSize();
		loadTiles();
		loadPalette();
 		setRowColors();
 		loadSprites();
 
		resetEventQueue();
	}
	
	
	private void restartLevel() { 
		// This path skips notifyEvent and loadResourceBlock, so it relies on the resources from
		// the last showResult. sceneStep goes to 0 before each addSpriteData call, and camera must
		// be non-null.
		switch ( stageIndex ) {
			case 4: case 5: 
				sceneStep = 0;
				
				addSpriteData( 0x100F, camera.x );	
	 	 			resetTimers();
			break;
			
			case 6:
				sceneStep = 0;
				
				addSpriteData( 0x100E, camera.x );		
	   			resetTimers();
	 		break;
			
	 		case 9:
				sceneStep = 0;
			
				addSpriteData( 0x100E, camera.x );		
	 			resetTimers();
	 		break;
			
	  		
			default: 				 
			}
	 
		// Unlike startLevel, there is no loadMapData, loadTiles or loadPalette here. The existing
		// mapData and stage assets are reused.
		resetGame();
		buildMapCopy();
		setRowColors();
		loadLevelSize();
 		loadSprites();
 		resetEventQueue();
	}
	
 
	private void loadSprites() {
 		if ( stageIndex == 4 || stageIndex == 6 || stageIndex == 9 
			|| stageIndex == 5  ||  stageIndex == 11 ||  stageIndex == 10 ||  stageIndex == 12
			||  stageIndex == 3 ||  stageIndex == 2  ||  stageIndex == 7 || stageIndex == 8		 
		) {
			sprites = loadSpriteSet( 0x6801 );
			
 			
 			if ( stageIndex == 3 || stageIndex == 2  ) {
  
	  			// These overwrite the values set in resetGame, so the array must already be
	  			// allocated for this stage.
	  			levelTimes[ 0 ] = -40;		
	  			levelTimes[ 1 ] = -40;		
				levelTimes[ 2 ] = -50;		
				levelTimes[ 3 ] = -50;		
				
	 		}
			 
			if ( stageIndex == 7 || stageIndex == 8  ) {
 
				setPaletteIndex( 990, 0x5800, 8 );
				
				 if ( stageIndex == 7 ) {
					 setPaletteIndex( 988, 0x5800, 7 );
				 }  else  if ( stageIndex == 8  ) {
					 setPaletteIndex( 986, 0x5800, 23 ); 
				 }
				
 			}  			
 		}
		
		
		if ( stageIndex == 11 ) {
			randomizeRows();
		}else if ( stageIndex == 1 ) {
			// Row 2 gets a position drawn from the bounds in row 1, columns 5-6 and 8-9, so the
			// map needs at least three rows.
			racers[ 2 ][ 1 ] = randomRange( racers[ 1 ][ 5 ], racers[ 1 ][ 6 ] ); // x
			racers[ 2 ][ 2 ] = randomRange( racers[ 1 ][ 8 ], racers[ 1 ][ 9 ] ); // y

			iconImage = loadImage( 0x0409 );
			timeLeft = 10;
			
			new StringBuffer( "cursorX\t" ).append( racers[ 2 ][ 1 ] ).append( "\t\t"  )
				.append( "cursorY\t\t" ).append( racers[ 2 ][ 2 ] ).toString();
			 
			hudImage = loadImage( 0x0401 );
			arrowImage = loadImage( 0x0402 );			
		}  else if ( stageIndex == 0 ) {
			timeLeft = 40;
			arrowImage = loadImage( 0x0402 );
			iconImage = loadImage( 0x0409 );

			hudImage = loadImage( 0x0401 );
		}

		capsFont = loadSpriteSet( 0x0800 ); 
	}
 
	
	// picks an even value per column, avoiding two low or two high values in a row
	private void randomizeRows() {
		// rand is always twice a randomRange result, so it is even. Column 0 has no predecessor to
		// compare with.
		for ( int i = 0; i < columnCount; i++ ) {
			int rand = randomRange( 1, 4 ) * 2;
			
			if ( i != 0 ) {
				if ( rand <= 4 && rankValues[ i - 1 ] <= 4 ) {
					rand = randomRange( 3, 4 ) * 2; 
				}
				else if ( rand > 4 && rankValues[ i - 1 ] > 4 ) {
					rand = randomRange( 1, 2 ) * 2;
				}
			}
			
			rankValues[ i ] = rand;
			
			fireCount = 0;
			fireBonus = 0;	
		} 
	}
	
	/** 
	 * Picks 'count - start' values from the range start, start+1, ..., start+count-1.
	 * @return Array of 'count - start' values from range, all unique (no duplicates).
	 */
	private int[] pickUniqueRandoms( int start, int count ) {
		boolean unique;
		int v;
		
		// The result holds count - start entries, so start 2 and count 5 give 3. Equal arguments
		// give an empty array and the loop never runs. start greater than count makes a negative
		// length, which throws NegativeArraySizeException.
		int[] values = new int[ count - start];
		
		for ( int i = 0; i < values.length; i++ ) 
			values[ i ] = -1; // default value
		
		int i = 0;
		
		while ( i < values.length ) {
			unique = true;			 
			// The draw spans start to start + count - 1, and a value already held in
			// values[0..i-1] is drawn again. The loop ends only once values.length distinct values
			// are found. With start 2 and count 5, three distinct values are taken from 2..6.
			v = start + Math.abs( random.nextInt() ) % count;
			
			for ( int j = 0; j < i; j++ ) {
				if ( values[ j ] == v ) {
					unique = false;
					break;
				}
			}
			
			if ( unique ) 
				values[ i++ ] = v;  
		}
		
		return values;
	}
	

 }
