import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas implements GameData {
	
	// game states
	private static final byte STATE_STARTUP_LOADING = 0;
	private static final byte STATE_TITLE = 3;
	private static final byte STATE_PAUSE_MENU = 10;
	private static final byte STATE_EVENT_LOADING = 11;
	private static final byte STATE_EVENT_PLAY = 12;
	
	private SoundPlayer soundManager;
	
	public int screenState = STATE_STARTUP_LOADING;
	public static Image startupImage;
	public static Image backgroundImage;
	public static Image titleLogoImage; 
	public static Image flagSheetImage;
	public static Image arrowImage;
	public static Image iconFrameImage; 
	public static Image timerIconImage;  
	public static int wrapCharWidth;
	public static int wrapFontHeight;
	public static int textHeight; 
	public boolean soundOn;
	public int menuCursor = 0;
 
	public int[][] actors;
	public int tournamentMode;
	public int pageLineCount;
	
	private SpriteFrame[] spritesA;
	private SpriteFrame[] highlightFont;
	private SpriteFrame[] capsFont;
	private SpriteFrame[] sprites; 
	private SpriteFrame[] genderSprites;
	private SpriteFrame[] cutsceneSprites;
	private SpriteFrame[] softkeyIcons;
	
	public int counter = 0;
	
	public boolean soundReloadPending = false;
	
	public short[][][] mapData;
			
	public int loadingTicks = 0;
 
	public int stageIndex = 0;
		private int animStep = 0;
		public static boolean restartRequested = false;

	 public boolean leftReactionPlaying = false;
	 public boolean rightHitPlaying = false;

	 public boolean rightMissPlaying = false;
	 
	 
	 public int[] boatAnimOffsets;
	
	public int boatCount;

	
	public int notesPerRound = 3;
	public int notesHit = 0;
	/**
	 * The size is fixed from notesPerRound when the object is built, so raising notesPerRound later
	 * would overrun this array, noteMarks and the loop in randomizeNoteKeys.
	 */
	public int[] noteKeys = new int[notesPerRound];
 
	public int wrapAnchor = 20; 
	
    public int wrapX = 10;
    public int wrapLineSpacing = 10;
	
	private Random random;
	
	public SpriteFrame[][] stageSpriteSets;
	 
	public boolean goldWon;
	public boolean silverWon;
	 
	public boolean bronzeWon;
	public boolean gameOver;
	
	public TileScroller level; 
	public TileScroller scrollLayer;
 	public TileScroller bottomLayer;  
	public TileScroller dataP; 
	
	public static int defaultQ = 0;
	 
	public static int  extraCount = 0;
	public static int  secondScrollOffset = defaultQ;
	public static int wrappedPixels = 0;
	
	public static int finishLine = 0;
	public static int startLine = 40;
	public static int lineTopY = 64;
	
	
	public int clockMinutes = 0;
	public int clockSeconds = 0;
	public int centiseconds = 0;
	
	public static boolean raceStarted = false;
	
	public static boolean playerFinished = false;
	public static int finishMinutes = 0;
	public static int finishSeconds = 0;

	public static int finishCentiseconds = 0;
	public static boolean progressTrackShown = false;

	public static int headerTextId = -99;
	

	public static int runTicks = 0;
 
	public int[] lanes = new int[3];
	public static int choiceResult = 0;
	public static int choicePanelState = 0;
	public static int flashTimer = 0;

	
	public static boolean musicOn = true;
	public static int selectedIndex = -1;
	
	public static int[] resultPairs = {-1, -1, -1, -1, -1, -1, -1, -1};
 
	public static int nextResultSlot = 0;
	public static int racersDone = 0;
 	public static boolean startKeyPressed = false;
	public static int litMarkerIndex = 0;
	 
	public static int racerAnim = 0;

	public static int blinkTimer2 = 0;
	
	public static int difficulty = 2;
 
	
	public static int keyFire = 0;
	
	public static int landingDistance = 0;

	 
	public static boolean markerLightPending = false;
	 
	
	
	public boolean jumpTriggered = false;
	 
 
	
	public boolean blocked = false;
	 
	public boolean hurdleKnocked = false;
	 
	
	public int hurdlesMoved = 0;
	
	
	
	public int elementAnim = 1; 
		
	public boolean fadeIn;
	public int fadeHeight;
	public int leftTargetFrame = 15; 
	public int rightTargetFrame = 15; 


	public int notesLaunched = 0;	
	
	public int[] noteMarks = { 21, 21, 21, };
	 
	public int noteMarkIndex = 0;
	
	 
	
	public int leftNoteKey;

	 
	
	
	public int rightNoteKey = 0;
	 
	
	public byte leftTargetResult = 0;
	
	public byte rightTargetResult = 0;
	
	public int energy = 15;
 	 	
	public int burstInterval = 700;
	public int score = 0;
	public int animFrame;
	 

	public int burstCount; 
	 
	public boolean hitAnimPlaying = false; 
	public boolean missAnimPlaying = false;
		
	public int markResetTimer = 0;
	
	public int streak = 0;
	public int missStreak = 0;	
	
	public boolean clearedFlag; 
	
	
	public int noteDigit;
	

	public int promptKeyMask; 
	
	public int rightPromptKeyMask; 
	public static int jumpAngle = 0;
	public static int targetAngle = 0;
	
	public int bonusNotesPassed = 0;
	public int arrowBobOffset = 0;
	public int arrowDirection = 0;

	public static int elapsedTicks = 0;
	 
	public boolean falseStarted;
 
	
	public int bannerY = -20;
	public boolean bannerLeaving;

	public boolean throwReleased;
	public boolean attemptFailed; 
	
	public int timeLeft = 20;
	public int clockTicks = 0;
  
	
	public boolean flightAnimPlaying;
	
	public static int projectileX = 64;
	public static int projectileY = 128;
	
	public int shotAngle;
	public long shotDistance;
	public boolean aimingEnabled;
 	
	 
	public int arrowX;
	public int arrowY;
 	
	public int launcherIndex = 0;
	
	public static int ballX = 93;
	public static int ballY = 114; 
	
	 
	public int powerMeter = 0;  
	
 	public boolean bonusActive;
 	
 	public byte arrivalCounted;
	
 	public int promptSide = 0;
 	
 	public int promptDigit;
	
	
	public String[] maleNames = { "bobo", "mike", "chen", "xiao", "eric", "jory", "elmo", "kade", "axel", "luke", "aldo", "ajax", "akio", "cian", "taji", "miki", "jing", };
	public String[] femaleNames = { "adah", "lulu", "yera", "lian", "zhin", "anja", "mina", "kyla", "ella", "alia", "kara", "xena", "leah", "lara", "kaya", "hana", "miya", };

	public int[] rowScores = new int[16];
	public int[] nameIndices; 
	public int[] rowFlagCols = new int[20];
	public int[] rowFlagRows = new int[20];
	public String[] rowCountries = new String[20];

	static final int TOTAL_ROWS = 10;
	
	public static int[] highScores = new int[TOTAL_ROWS];
	public int[] rowMinutes = new int[TOTAL_ROWS+1];
	public int[] rowSeconds = new int[TOTAL_ROWS+1]; 
	public int[] centis = new int[TOTAL_ROWS+1]; 
	public int[] rowTimes = new int[TOTAL_ROWS+1]; 
	
	 
	
	public byte playerRow = 0;
	public byte highlightPlayerRow = 0; 
	
	public static int nextLevel = 0; 
	
	
	public static int currentAnim = 0;
	public static int[] animSequence = { 3, 2, 4, };
													
	public static int moveIndex = 0;
	public static int furthestMove = 0;
	
	public static int frameTicks = 0;
	public static int gauge = 40;
	public static int eventScore = 0;
	public static int comboCount2 = 0;	
	public static int extraSpawnDelay = 0;	
	
	public static int bounceA = 0;
	public static int bounceB = 0;
	
	public static boolean grabbed = false;
	
	public static String lastText = ""; 
	public static int failedMoves = 0;
	public static int textLen = 0;
	public static boolean playFinished = false;
	
	public static boolean spawnWindowOpen = false;
	public static int promptsPassed = 0;

	public static int promptHits = 0;
	
	public static boolean alert = false;
	
	public static boolean cancelFlag = false;
 

    public int[] slotScores = { -1, -1, -1, -1, -1, -1, -1, -1, };
	public int[] slotIds = { -1, -1, -1, -1, -1, -1, -1, -1, };
 
	public int[] idList = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, };
	public static int focusIndex = -1;

	public static int scoreStep = 50; 
	
	 
	public int barHoldTicks = 0;
	public int barHeight = 0;
	
	public int transitionPhase = 0; 

	public int[] hitMarks = { -1, -1, -1, };
	public int hitMarkIndex = 0;

	public int hitMarkClearTicks = 0;
	
	public boolean clearingHitMarks = false;	
 
	public static int leftTargetSlot = -1;
	public static int rightTargetSlot = -1;
	
	public static int sequenceResult = -1;
	
	public static int spawnSide = 0;
		
	public static int[] arrowTypes = { -1, -1, -1, -1, -1, -1, };
		
	public static int arrowCycleIndex = 0;
	public static int indicatorIndex = -1;
	public static int judgedArrowCount = 0;
	public static int warmUpArrowType = 3;
 	 	
	public static int warmUpArrowsPassed = 0;
	public static int warmUpArrowsSpawned = 0;
	public static boolean finishReached = false;
	
	
	public static int expectedKey = 4;
	public static int stoppedTicks = 0;
	public static int retryCount = 0;
	
	public static int aimStep = 5;
	public static int runUpPhase = 0;

 	public static int markerSetsQueued = 0;
	public int currentCommand = -1;
 	
	public int leftIcon = -1;
	public int rightIcon = -1;
	
 
	
	public int[] records = { 0x39D0, 0x16A8, 0x904, 0x910, 0x49C, 0x71C, 0x38A, 0x8FC, 0x1AC2, 0x721, };
	
	 
	public int gameStarted = 0;
	
	public String playerName = "anon";
	
	public int countryColumn = 0;
	public int countryRow = 0;
	
	private int letterIndex = 0;
	
	public String enteredName2 = "";
	
	public int cameraOffset = 30 << 3; 
	public int cameraOriginY = 0;
	
	public static int viewOffsetX = 0;
	public static int viewOffsetY = 0;
	
	public static int cameraScrollX = 0;
	public static int cameraScrollY = 0;
	
	public int scrollCounter = 0;
	
	public byte ceremonyTicks;
	
	public int goldCount;
	public int silverCount;
	public int bronzeCount;	
	
	public boolean showMedalTally;
	
	public byte ceremonyPending;
 	
	public int dotPhase;
	
	// column indices of a scrollBounds entry
	public final static int MAP_COLUMNS = 0;
	public final static int LOOP_LENGTH = 1;
	public final static int LOOP_START = 2;
	public final static int END_COLUMN = 3;
	public final static int MAX_WRAPS = 4;
	public final static int WRAP_COUNT = 5;
	
	public static int[][] scrollBounds;
	
	public static int scrollBoundsRow = 0;
	
	public static boolean blocked2 = false;
	
	public static final int LANDSCAPE_LAYER= 16;
 
	public static int scrollSlack = 44;
	public static boolean scrollEnd = false;
	
	public static int wrapShift = 0;
	
	public int playerTableRow;
	public int playerTime;
	
	public int eventGroup;
	
	public int countryCursorColumn;
	public int countryCursorRow;

	public byte playerGender;

	public int optionIndex;

	public int ammo;	
	
	public static int lockA = 0;
	public static int accel = 0;
 
	public boolean layerAnimDone;
	
	public int layerCopyX = 256;
	public int chosenLanguage;
	public int[] lockList; 
	public int[][] entities;	
	public int lockCount = 0;
	public int lockIndex = 0;
	
	public static int feedbackTextId = 0;
 
	
	public static boolean earlyPress = false;

	private byte layerTileWidth;
	private byte layerTileHeight;
	private int layerColumns;
	
	private int layerRows;
	private int tileSetId;

	public GameScreen(MIDlet midlet) {
		super(midlet); 
		pageLineCount = 8;
	}
 
	/**
	 * State transition method.
	 * Phase 0 loads the resources at startup; phase 1 stops the sound and leaves play.
	 *
	 * @param phase the phase of the start-up/shut-down cycle.
	 */
	public final void setPhase(int phase) {
 		if (phase == 0) {
			loadDelay = 40; 
			startupImage = loadImage(0x0403);	   			
			loadLanguage(0x5400);
			
			random = new Random();
			initEventQueue();
			
			soundManager = new SoundPlayer(this, 5);
			soundManager.load(0, 7172, 1, 0);
 			soundManager.load(1, 7169, -1, 0);
			soundManager.load(2, 7168, -1, 0);

 			soundManager.load(3, 7171, 1, 0);
			soundManager.load(4, 7170, 1, 0);
			loadOrSaveRecords((byte) 0);
			// Slot 0 holds the background set and slot 1 holds the tile set for the current stage.
			stageSpriteSets = new SpriteFrame[2][];
 			softkeyIcons = loadSpriteSet(0x3000);
 			
			cutsceneSprites = loadSpriteSet(0x2801);
			loadSpriteImage(0x2800);
			setImageCached(0x2800, true);
			sprites = loadSpriteSet(0x6801);
			loadSpriteImage(0x6800);
			setImageCached(0x6800, true);
 
			// There are two rows with six columns each, indexed by the column constants MAP_COLUMNS to
			// WRAP_COUNT.
			scrollBounds = new int[2][6];
			scrollBoundsRow = 0;
 		} else if (phase == 1) {
			soundReloadPending = true;
			if (screenState == STATE_EVENT_PLAY) {
				screenState = STATE_PAUSE_MENU;
				stopSound();
				menuCursor = 0;
 				setSoftkeys(1);
 			} else if (screenState == STATE_EVENT_LOADING) {				
 			} else if (screenState == STATE_TITLE) {
				stopSound();
				soundManager.releasePlayer(0);
			}
		}
		
		// This runs after the phase-specific work, for every phase value.
		super.setPhase(phase);
	}

	private void reloadSound(int whichEffect) {
		loadDelay = 10;
		
  
    	switch(whichEffect) {
    		// The slot, id and flag pairs must match those loaded in setPhase. An unknown index
    		// loads nothing but still sets loadDelay to 10.
    		case 0:  
    			soundManager.load(0, 7172, 1, 0);
    			return; 
    		
    		case 1:
    			soundManager.load(1, 7169, -1, 0);
    			return; 
    		
    		case 2:  
    			soundManager.load(2, 7168, -1, 0);
    			return; 
    			
    		case 3:  
    			soundManager.load(3, 7171, 1, 0);
    			return; 
    			
    		case 4:  
    			soundManager.load(4, 7170, 1, 0);
    			 
			break; 

    		default: 
    		
    	} 
    }
	
	private void playSound(int whichSound ) {
		new StringBuffer( "whichSound " ).append( whichSound ).toString();
		
 		// soundReloadPending is set by setPhase(1), so this stop, releasePlayer and reload happens once after that
 		// call and the flag is then cleared.
 		if ( soundReloadPending ) {
			stopAndRelease( whichSound );
			loadDelay = 10;
		} else { 
			stopSound();
		}
			
		if ( soundReloadPending ) { 
			reloadSound( whichSound );
			loadDelay = 10;
			soundReloadPending = false;
		}
		
 		// Sound is enabled only while soundOn is true. stopSound and stopAndRelease likewise act only
 		// then.
 		soundManager.setEnabled(soundOn);
		soundManager.play(whichSound);
	}
	
	private void stopAndRelease(int whichSound) {
		if ( soundOn ) { 			
			if ( soundManager != null ) {
				soundManager.stop();
				soundManager.releasePlayer(whichSound);
				
			}
			
		}
 		
	}	

	
	private void stopSound() { 		
		if ( soundOn ) {
 			 
			soundManager.stop();
		}
				
 		
	}
 
	private void resetStageState( ) {
		warmUpArrowsSpawned = 0;
		raceTimedOut = false;	
		earlyPress = false;
		finishMinutes = 0;
		finishSeconds = 0;

		finishCentiseconds = 0;
		playerFinished = false;
		
		ceremonyTicks = 0;
		
		musicOn = true;
 
		racersDone = 0;	
		arrivalCounted = 0;	
 		blocked2 = false;
		
		progressTrackShown = false;
 		headerTextId = -99;
		
		runTicks = 0;
 
  		raceStarted = false;
 
		stoppedTicks = 0;
		
		aimStep = 5;
		runUpPhase = 0;
		
		markerSetsQueued = 0;
		viewOffsetX = 0;
		viewOffsetY = 0;
		gameOver = false;
		
		gameOver = false;
		bronzeWon = false;
		silverWon = false;
		goldWon = false;
		 
		choiceResult = 0;
		startKeyPressed = false;
 
		focusIndex = -1;
		nextResultSlot = 0;
		
		expectedKey = 4;
		hurdlesMoved = 0;
		resetRowState();
		transitionPhase = 0;
		barHeight = 0;
		playFinished = false;
		gauge = 40;
		barHoldTicks = 0;
		failedMoves = 0;
		textLen = 0;
		promptHits = 0;
		
		promptsPassed = 0; 
		spawnWindowOpen = false;
		
		alert = false;
		cancelFlag = false;
 
		resetEventQueue();
		
		initEventQueue();
		
		warmUpArrowsPassed = 0;		
		frameTicks = 0;
		eventScore = 0;
		comboCount2 = 0;	
		extraSpawnDelay = 20;	
		
		hitMarkIndex = 0;
		hitMarkClearTicks = 0;		
		bounceA = 0;
		bounceB = 0;
	 
		for ( int j = 0; j < hitMarks.length; j++ ) {
			hitMarks[ j ] = -1;
			hitMarkIndex = 0;
		}
		
		for ( int j = 0; j < 3; j++ ) {
			arrowTypes[ j ] = -1;
		}
		
		streak = 0;
		missStreak = 0;	
		choicePanelState = 0;
 		
		boatCount = 4;
		 
		// boatAnimOffsets is allocated only on stages 2 and 3, and other stages keep whatever array was
		// there. loadSprites later writes the same four slots in reverse order.
		if ( stageIndex == 3 || stageIndex == 2  ) {
			boatAnimOffsets = new int [ boatCount ] ;
 			boatAnimOffsets[ 0 ] = -50;		
 			boatAnimOffsets[ 1 ] = -50;		
			boatAnimOffsets[ 2 ] = -40;		
			boatAnimOffsets[ 3 ] = -40;		
 
 		}
		
 		powerMeter = 0;
 		
		// playerRow starts at -1 whenever any entity exists.
		if ( tournamentMode == 0 ) playerRow = 0; else playerRow = -1;

		highlightPlayerRow = 0;
		
		// The name lists are rebuilt so each game starts from the full set.
		maleNames = new String[] { "bobo", "mike", "chen", "xiao", "eric", "jory", "elmo", "kade", "axel", "luke", "aldo", "ajax", "akio", "cian", "taji", "miki", "jing", };
		femaleNames = new String[] { "adah", "lulu", "yera", "lian", "zhin", "anja", "mina", "kyla", "ella", "alia", "kara", "xena", "leah", "lara", "kaya", "hana", "miya", };
		
		hitAnimPlaying = false;
		missAnimPlaying = false;
		
		scrollEnd = false;
		scoreStep = 50;
		clockMinutes = 0;
		clockSeconds = 0;
		centiseconds = 0;
		grabbed = false;
		bounceB = 0;

		arrowBobOffset = 0;
		
		arrowDirection = 0;
	 
		layerCopyX = 256;
		layerAnimDone = false;
 
		bonusActive = false;
 		falseStarted = false;
 		flightAnimPlaying = false;
		ballX = 93;
		ballY = 114;
 
 		throwReleased = false;
		
		projectileX = 64;
		projectileY = 128;
 		attemptFailed = false;
 		
		timeLeft = 20;
		clockTicks = 0;
 
		arrowX = 0;
		arrowY = 0;
 		
		bannerY = - 20;
		bannerLeaving = false;
	 
		aimingEnabled = false;
 	}

 	
	
	private void resetSavedProgress() {
 		
 		goldCount = 0;
		silverCount = 0;
		bronzeCount = 0;
 
		countryCursorColumn = 0;
		countryCursorRow = 0;
		
		countryColumn = 0;
		countryRow = 0;
		stageIndex = 3;
		eventGroup = 0;
		gameStarted = 0;
		playerName = "anon";
		showMedalTally = false; 
		records = new int [] { 0x39D0, 0x16A8, 0x904, 0x910, 0x49C, 0x71C, 0x38A, 0x8FC, 0x1AC2, 0x721, };
	}

	//// initialize game variables for each level
 	private void resetRowState() {
		// noteMarks has 3 entries, so notesPerRound must stay at 3 or below for the loop at the
		// end.
		energy = 15;
		fadeHeight = 0;
		fadeIn = false;
		rightTargetResult = 0;
		leftTargetResult = 0;
		elementAnim = 1;
		notesLaunched = 0;
		 notesHit = 0;
		bonusNotesPassed = 0;
		 noteMarkIndex = 0;
		clearedFlag  = false;
		burstInterval = 500;
		
		animFrame = 0;
		burstCount = 0;
		score = 0;
		for ( int j = 0; j < notesPerRound; j++ )  
			noteMarks[ j ] = 21; 
	}

	

	private void initViewOffsets() {
		// stageViewStartTiles holds two entries per stage, at stageIndex * 2 and stageIndex * 2 + 1, each
		// scaled by 8. An entry of 30 gives 240, the same as the field default.
		cameraOffset = stageViewStartTiles[ stageIndex << 1 ] << 3;
		cameraOriginY = stageViewStartTiles[ ( stageIndex << 1 ) + 1 ] << 3;
new StringBuffer( String.valueOf( cameraOffset ) ).append( "\t\t" ).append( cameraOriginY ).toString();

		viewOffsetX = stageViewStartTiles[ stageIndex << 1 ] << 3;
		viewOffsetY = stageViewStartTiles[ ( stageIndex << 1 ) + 1 ] << 3;

		resetScrollCamera();

	 
	}
	
	
	private void resetScrollCamera() {
		switch ( stageIndex ) {
 			case 4:
			case 5:
 	 	 	case 6:
			case 9: 
				cameraScrollX = 0;	cameraScrollY = 0;  
			break;
			
			default: break;
		}
	}
	
	private void addScrollBounds(int id, int mapColumns ) {
		int columns = 0;
		int loopLength = 0;
		int endColumn = 0;
		int maxWraps = 0;
		int loopStart = 0;
		int wrapCount = 0;
		
		switch( stageIndex ) {
			case 4: case 5: 
				if ( id == 0x100F ) {
					columns = mapColumns;
					loopLength = 16;
					endColumn = LANDSCAPE_LAYER << 1;
					maxWraps = 15;
  				}

 			break;
 			case 6:
				if ( id == 0x100E ) {
					columns = mapColumns;
					loopLength = 16;
					endColumn = 90;
					maxWraps = 8;
  				}				
 
			break;
 			case 9: 
				if ( id == 0x100E ) {
					columns = mapColumns;
					loopLength = 16;
					endColumn = 90;
					maxWraps = 8;
  				}
 			break;
			
			default: break;
 		}
		
		// Each call fills one row of scrollBounds at scrollBoundsRow and advances it. With two rows, a
		// third call without resetting scrollBoundsRow throws ArrayIndexOutOfBoundsException. An id that
		// does not match the stage still writes a row of zeros.
		scrollBounds[ scrollBoundsRow ][ MAP_COLUMNS ] = columns;
		scrollBounds[ scrollBoundsRow ][ LOOP_LENGTH ] = loopLength;
		
		scrollBounds[ scrollBoundsRow ][ LOOP_START ] = loopStart;
		// On
		// stages 4 and 5, END_COLUMN is 16 << 1 = 32 and MAX_WRAPS is 15.
		scrollBounds[ scrollBoundsRow ][ END_COLUMN ] = endColumn;
		scrollBounds[ scrollBoundsRow ][ MAX_WRAPS ] = maxWraps;
		scrollBounds[ scrollBoundsRow ][ WRAP_COUNT ] = wrapCount;
		
	 	scrollBoundsRow++;
	}
	
	
	private void selectLayerForMap( int state ) {
		// Ids other than these three leave layerRows unchanged.
		switch ( state ) {
			case 0x100D:
				layerRows = 19;
				return;
 				
			case 0x100E:
				layerRows = 20;
				break;
			case 0x100F:
				layerRows = 20;
 				return; 				
			default: break;
		}
	}
	
	private void loadLayerMap( int newPhase ) {
		selectLayerForMap( newPhase );
		loadResourceBlock( newPhase ); 
	}
	
	private void loadStageMaps() {
 
		clearUnpinnedCaches();
		
		switch ( stageIndex ) {
			case 4: case 5: 
				scrollBoundsRow = 0;
				loadLayerMap( 0x100F );			
				 
				addScrollBounds( 0x100F, scrollLayer.columns );	
 		 		resetTimers();
			break;
			
			case 6:
				scrollBoundsRow = 0;
				loadLayerMap( 0x100E );			
				 
				addScrollBounds( 0x100E, scrollLayer.columns );		
 				resetTimers();
 			break;
			
 			case 9:
				scrollBoundsRow = 0;
				loadLayerMap( 0x100E );			
				 
				addScrollBounds( 0x100E, scrollLayer.columns );		
 				resetTimers();
 			break;
			
 			case 3:
 			
			loadResourceBlock( 0x100B );
			new StringBuffer( "total rows " ).append( level.rows ).append( "\t\t" ).append( level.columns ).toString();
  			break;
			
			case 2:
				loadResourceBlock( 0x1009 );
				new StringBuffer( "total rows " ).append( level.rows ).append( "\t\t" ).append( level.columns ).toString();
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
	 * actors is a working int copy of one map, and mapData itself is never changed. This lets
	 * restartLevel get a fresh copy from the maps already loaded.
	 */
	private void buildMapCopy() { 
		// The reference is dropped before the new allocation so the old copy can be collected
		// first.
		actors = null;
		System.gc();
		
		int index = 0;
		
		// map the selected event group and stage to its index in the loaded map data
		switch ( eventGroup ) {
			// Later groups subtract the stage counts of the groups before them. If
			// stageCounts[0] were 5, eventGroup 1 with stageIndex 6 would give index 2. The
			// index must fall inside mapData.
			case 0: index = stageIndex; break;
			case 1: index = stageIndex - ( stageCounts[ 0 ] - 1 ); break; 
			case 2: index = stageIndex - ( stageCounts[ 0 ] - 1 ) - stageCounts[ 1 ]; break;
			case 3: index = stageIndex - ( stageCounts[ 0 ] - 1 ) - stageCounts[ 1 ]; break;
			case 4: index = stageIndex - ( stageCounts[ 0 ] - 1 ) - stageCounts[ 1 ] - stageCounts[ 3 ]; break;			
			default: break;
		} 
		
		// Every copied row has 16 columns whatever its element count in the resource, so the
		// columns read later, such as 3, 5, 6, 8 and 9, are always in bounds.
		actors = new int[ mapData[ index ].length ][ 16 ];	

		for ( int i = 0; i < mapData[ index ].length; i++ ) {
			for ( int j = 0; j < mapData[ index ][ i ].length; j++ ) {
				actors[ i ][ j ] = mapData[ index ][ i ][ j ];
			}
		}		
	}	

	
	private void loadMapData(int choice) {
  
		// playerGender == 1 reads from the 0x3800 block and every other value reads from 0x3C00,
		// offset by eventGroup in both cases.
		if ( playerGender == 1 ) {
			readBuffer = null;
			readBuffer = readResource( 0x3800 + choice );
		}  else  {
			readBuffer = null;
			readBuffer = readResource( 0x3C00 + choice );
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
		readBuffer = null;
	}
	
	
	private void resetTimers() {
		gauge = 0;
		secondScrollOffset = 0;
		flashTimer = 0;
		jumpTriggered = false;
		blocked = false;
		hurdleKnocked = false;
		int lapLength = 0;
		
		switch( stageIndex ) {
			case 4: lapLength = 175; break;
			case 5: lapLength = 250; break;
			case 6: lapLength = 161; break;
			case 9: lapLength = 152; break;
			default: break;
		}
		
		wrappedPixels = 0;
		// On stage 5 this is 250 * layerTileWidth. Stages other than 4, 5, 6 and 9 get 0.
		finishLine = lapLength * layerTileWidth;
		startLine = 40;
		
		finishReached = false;
	}
 
	private void loadStageSpriteSet() {
		stageSpriteSets[1] = null;
		stageSpriteSets[1] = loadSpriteSet( stageSpriteSetIds[ stageIndex ] );		
	}
	
	private void loadBackground() {
		stageSpriteSets[0] = null;
		stageSpriteSets[0] = loadSpriteSet( 0x1801 );
		loadSpriteImage( 0x1800 );
	}
	
	private void loadStageSpriteImage() {
		loadSpriteImage( stageBankIds[ stageIndex ] );   
	}	
	
	
	private void startRowAnimations() {
 
		// Rows are visited from last to first, each starting the animation in its column 3.
		for ( int row = actors.length - 1; row >= 0; row-- ) { 
			setAnimation( row, stageBankIds[ stageIndex ], actors[ row ][ 3 ] ); 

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
		animStep = deltaMillis;

		beginFrame();
		
		switch ( screenState ) {

			case STATE_EVENT_LOADING:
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
				if ( stageSpriteSets[ 0 ] != null ) {
					stageSpriteSets[ 0 ] = null;
					System.gc();
				}
				
				
				// The level is loaded once, on the fifth tick in this state. At tick 30 the state
				// moves on and the frame returns at once.
				loadingTicks++;
							
				if ( loadingTicks == 5 )
				{  					
					if ( !restartRequested ) {
						startLevel();
					} else {
						// The flag is cleared before the restart so the next resume starts the
						// level fresh.
						restartRequested = false;
						restartLevel();
						retryCount = 0;
						clearSlots();
					}
				}
				
				if ( loadingTicks == 30 ) {
					screenState = 30;  
					setSoftkeys( 4 );
					consumeKeys(); 
					return;
				}
				
			break;
		
			case STATE_EVENT_PLAY:
				updateGameplayInput();
 			break;

 			default:
		}
		
 
	}

	private void startLevel() {  
		// Order matters here. resetStageState allocates boatAnimOffsets for stages 2 and 3 before loadSprites
		// writes into it. loadMapData must run before buildMapCopy. actors must exist before
		// startRowAnimations, and before loadSprites reads row 1 on stage 1.
		loadBackground();
		
		retryCount = 0;
		clearSlots();
 		ammo = 2;
 		resetStageState();
		loadStageMaps();		
	 	loadMapData( eventGroup );		
		buildMapCopy(); 
		generateScores();
		buildScoreTable();
		initViewOffsets();
		loadStageSpriteSet();
		loadStageSpriteImage();
 		startRowAnimations();
 		loadSprites();
 
		resetEventQueue();
	}
	
	
	private void restartLevel() { 
		// This path skips loadLayerMap and loadResourceBlock, so it relies on the resources from
		// the last loadStageMaps. scrollBoundsRow goes to 0 before each addScrollBounds call, and scrollLayer must
		// be non-null.
		switch ( stageIndex ) {
			case 4: case 5: 
				scrollBoundsRow = 0;
				
				addScrollBounds( 0x100F, scrollLayer.columns );	
	 	 			resetTimers();
			break;
			
			case 6:
				scrollBoundsRow = 0;
				
				addScrollBounds( 0x100E, scrollLayer.columns );		
	   			resetTimers();
	 		break;
			
	 		case 9:
				scrollBoundsRow = 0;
			
				addScrollBounds( 0x100E, scrollLayer.columns );		
	 			resetTimers();
	 		break;
			
	  		
			default: 				 
			}
	 
		// Unlike startLevel, there is no loadMapData, loadStageSpriteSet or loadStageSpriteImage here. The existing
		// mapData and stage assets are reused.
		resetStageState();
		buildMapCopy();
		startRowAnimations();
		initViewOffsets();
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
  
	  			// These overwrite the values set in resetStageState, so the array must already be
	  			// allocated for this stage.
	  			boatAnimOffsets[ 0 ] = -40;		
	  			boatAnimOffsets[ 1 ] = -40;		
				boatAnimOffsets[ 2 ] = -50;		
				boatAnimOffsets[ 3 ] = -50;		
				
	 		}
			 
			if ( stageIndex == 7 || stageIndex == 8  ) {
 
				setAnimation( 990, 0x5800, 8 );
				
				 if ( stageIndex == 7 ) {
					 setAnimation( 988, 0x5800, 7 );
				 }  else  if ( stageIndex == 8  ) {
					 setAnimation( 986, 0x5800, 23 ); 
				 }
				
 			}  			
 		}
		
		
		if ( stageIndex == 11 ) {
			randomizeNoteKeys();
		}else if ( stageIndex == 1 ) {
			// Row 2 gets a position drawn from the bounds in row 1, columns 5-6 and 8-9, so the
			// map needs at least three rows.
			actors[ 2 ][ 1 ] = randomRange( actors[ 1 ][ 5 ], actors[ 1 ][ 6 ] ); // x
			actors[ 2 ][ 2 ] = randomRange( actors[ 1 ][ 8 ], actors[ 1 ][ 9 ] ); // y

			iconFrameImage = loadImage( 0x0409 );
			timeLeft = 10;
			
			new StringBuffer( "cursorX\t" ).append( actors[ 2 ][ 1 ] ).append( "\t\t"  )
				.append( "cursorY\t\t" ).append( actors[ 2 ][ 2 ] ).toString();
			 
			timerIconImage = loadImage( 0x0401 );
			arrowImage = loadImage( 0x0402 );			
		}  else if ( stageIndex == 0 ) {
			timeLeft = 40;
			arrowImage = loadImage( 0x0402 );
			iconFrameImage = loadImage( 0x0409 );

			timerIconImage = loadImage( 0x0401 );
		}

		capsFont = loadSpriteSet( 0x0800 ); 
	}
 
	
	// picks an even value per column, avoiding two low or two high values in a row
	private void randomizeNoteKeys() {
		// rand is always twice a randomRange result, so it is even. Column 0 has no predecessor to
		// compare with.
		for ( int i = 0; i < notesPerRound; i++ ) {
			int rand = randomRange( 1, 4 ) * 2;
			
			if ( i != 0 ) {
				if ( rand <= 4 && noteKeys[ i - 1 ] <= 4 ) {
					rand = randomRange( 3, 4 ) * 2; 
				}
				else if ( rand > 4 && noteKeys[ i - 1 ] > 4 ) {
					rand = randomRange( 1, 2 ) * 2;
				}
			}
			
			noteKeys[ i ] = rand;
			
			streak = 0;
			missStreak = 0;	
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
    public int pendingScore;
    /**
     * Runs one tick for one racer row: it draws the minimap dot, then advances the row's phase in
     * column 6, using column 5 as its tick timer.
     */
    private void updateHurdlesRow(Graphics graphics, int unit) {
        int phase = actors[unit][6];
        if (unit > 7 && progressTrackShown) {
            // Screen x is always viewOffsetX + column 1 - cameraScrollX. The minimap adds (2000 -
            // finishLine) so that positions are measured against the finish line.
            int displayDx = viewOffsetX + actors[unit][1] - cameraScrollX + (2000 - finishLine);
            if (wrapShift != 0) {
                displayDx += wrapShift;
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
        // Once stoppedTicks reaches 15, only the minimap is still drawn. Phase logic stops for every
        // unit.
        if (stoppedTicks >= 15) {
            return;
        }
        if (phase == -10) {
            int dx = viewOffsetX + actors[unit][1] - cameraScrollX;
            // A row in phase -10 that falls more than 15 pixels off the left edge jumps 350 ahead.
            // hurdlesMoved is shared by all units, so after 32 jumps in total no row is moved
            // again.
            if (dx >= -15 || hurdlesMoved > 31) {
                return;
            }
            ++hurdlesMoved;
            actors[unit][1] += 175 + 175;
            return;
        }
        if (phase == 15) {
            int dx = viewOffsetX + actors[unit][1] - cameraScrollX;
            // Phase 15 changes to -10 the first time the row leaves the screen on the left, under
            // the same shared 32-jump cap.
            if (dx < -15 && hurdlesMoved <= 31) {
                actors[unit][6] = -10;
                actors[unit][3] = 3;
                this.setAnimation(unit, 9216, actors[unit][3]);
                actors[unit][1] += 175 + 175;
                ++hurdlesMoved;
            }
            return;
        }
        switch (phase) {
            case 10: {
                musicOn = true;
                if (unit == 11) {
                    drawBobbingArrow(graphics, 56, 270);
                }
                ++actors[unit][5];
                if (actors[unit][5] > 20) {
                    headerTextId = 127;
                }
                // After 20 ticks headerTextId becomes 127. After more than 40 ticks the row moves to
                // phase 11, and its timer and gauge are reset.
                if (actors[unit][5] <= 40) {
                    break;
                }
                headerTextId = 128;
                runTicks = 0;
                racerAnim = playerGender == 0 ? 2 : 13;
                actors[unit][3] = racerAnim;
                this.setAnimation(unit, 9216, actors[unit][3]);
                actors[unit][6] = 11;
                actors[unit][5] = 0;
                gauge = 0;
                break;
            }
            case 11: {
                if (unit == 11) {
                    drawBobbingArrow(graphics, 56, 270);
                }
                ++actors[unit][5];
                // Units other than 11 move on after 25 ticks, but only while blocked is false.
                // Unit 11 moves on at once when startKeyPressed is set, and otherwise after 25 ticks.
                if (actors[unit][5] > 25 && unit != 11 && !blocked) {
                    raceStarted = true;
                    headerTextId = 130;
                    runTicks = 0;
                    racerAnim = playerGender == 0 ? 0 : 11;
                    actors[unit][1] += 20;
                    actors[unit][3] = racerAnim;
                    this.setAnimation(unit, 9216, actors[unit][3]);
                    // The random restart of the timer keeps rows from changing speed on the same
                    // tick.
                    actors[unit][5] = randomRange(0, 50);
                    actors[unit][6] = 12;
                    hurdleKnocked = false;
                    break;
                }
                if (unit == 11 && startKeyPressed || unit == 11 && !startKeyPressed && actors[unit][5] > 25) {
                    racerAnim = playerGender == 0 ? 0 : 11;
                    actors[unit][1] += 20;
                    actors[unit][3] = racerAnim;
                    this.setAnimation(unit, 9216, actors[unit][3]);
                    actors[unit][5] = randomRange(0, 50);
                    actors[unit][6] = 12;
                    break;
                }
                break;
            }
            case 12: {
                ++runTicks;
                // After more than 25 ticks in this phase, progressTrackShown is turned on, and that is
                // what makes the minimap appear.
                if (runTicks > 25 && !progressTrackShown) {
                    progressTrackShown = true;
                    runTicks = 0;
                }
                drawFixedBar(graphics, gauge);
                if (actors[unit][0] == -1 && jumpTriggered) {
                    jumpTriggered = false;
                    actors[unit][2] = 129;
                    actors[unit][3] = playerGender == 0 ? 7 : 16;
                    this.setAnimation(unit, 9216, actors[unit][3]);
                    actors[unit][6] = 13;
                } else if (actors[unit][0] != -1) {
                    int selfX = viewOffsetX + actors[unit][1] - cameraScrollX;
                    // (11 - unit) << 1 selects the two rows that belong to this unit. Unit 8 uses
                    // rows 6 and 7, unit 9 uses 4 and 5, unit 10 uses 2 and 3, and unit 11 uses 0
                    // and 1.
                    int leadX = viewOffsetX + actors[11 - unit << 1][1] - cameraScrollX;
                    int trailX = viewOffsetX + actors[(11 - unit << 1) + 1][1] - cameraScrollX;
                    // A row whose column 0 is not -1 changes to phase 13 when it is less than 35
                    // pixels behind either of its two rows.
                    if (selfX > leadX - 35 && selfX < leadX || selfX > trailX - 35 && selfX < trailX) {
                        this.resetLaneY(unit);
                        actors[unit][3] = playerGender == 0 ? 7 : 16;
                        this.setAnimation(unit, 9216, actors[unit][3]);
                        actors[unit][6] = 13;
                    }
                }
                ++actors[unit][5];
                // Every 30 or more ticks the speed level rises by one, up to a cap of 6. Past the
                // cap it is set to 5 or 7 instead, but only when unit 11 is to the left of this
                // row. For unit 11 itself that comparison is never true.
                if (actors[unit][0] != -1 && actors[unit][5] > 30) {
                    actors[unit][5] = randomRange(0, 30);
                    ++actors[unit][8];
                    if (actors[unit][8] > 6) {
                        actors[unit][8] = 6;
                        if (viewOffsetX + actors[11][1] - cameraScrollX < viewOffsetX + actors[unit][1] - cameraScrollX) {
                            actors[unit][8] = !hurdleKnocked ? 5 : 7;
                        }
                    }
                    this.setSpeedLevel(actors[unit][8], unit);
                } else if (actors[unit][0] == -1) {
                    // Rows whose column 0 is -1 get their level from gauge in these bands: 0–9
                    // gives 3, 10–29 gives 4, 30–49 gives 5, 50–79 gives 6, and 80–100 gives 7. Any
                    // other value keeps the previous level.
                    if (gauge >= 0 && gauge < 10) {
                        actors[unit][8] = 3;
                    } else if (gauge >= 10 && gauge < 30) {
                        actors[unit][8] = 4;
                    } else if (gauge >= 30 && gauge < 50) {
                        actors[unit][8] = 5;
                    } else if (gauge >= 50 && gauge < 80) {
                        actors[unit][8] = 6;
                    } else if (gauge >= 80 && gauge <= 100) {
                        actors[unit][8] = 7;
                    }
                    this.setSpeedLevel(actors[unit][8], unit);
                }
                if (actors[unit][0] == -1) {
                    // Only this check adds wrapShift. The phase 13 check below does not.
                    int selfX = viewOffsetX + actors[unit][1] - cameraScrollX + wrapShift;
                    int leadX = viewOffsetX + actors[11 - unit << 1][1] - cameraScrollX;
                    int trailX = viewOffsetX + actors[(11 - unit << 1) + 1][1] - cameraScrollX;
                    // selfX + 2 < leadX + 12 means selfX lies in [leadX, leadX + 10). A hit counts
                    // only while the other row is in phase -10. The hit puts that row in phase 15
                    // and drops this row to level 3.
                    if (selfX >= leadX && selfX + 2 < leadX + 12 && actors[11 - unit << 1][6] == -10) {
                        hurdleKnocked = true;
                        actors[(11 - unit << 1)][6] = 15;
                        actors[(11 - unit << 1)][3] = 4;
                        this.setAnimation((11 - unit << 1), 9216, actors[(11 - unit << 1)][3]);
                        // In this branch every gauge above 10 becomes 10.
                        if (gauge > 30) {
                            gauge = 10;
                        } else if (gauge > 20) {
                            gauge = 10;
                        } else if (gauge > 10) {
                            gauge = 10;
                        }
                        actors[unit][8] = 3;
                        this.setSpeedLevel(actors[unit][8], unit);
                    } else if (selfX >= trailX && selfX + 2 < trailX + 12 && actors[(11 - unit << 1) + 1][6] == -10) {
                        hurdleKnocked = true;
                        actors[((11 - unit << 1) + 1)][6] = 15;
                        actors[((11 - unit << 1) + 1)][3] = 4;
                        this.setAnimation((11 - unit << 1) + 1, 9216, actors[(((11 - unit << 1) + 1))][3]);
                        // In this branch gauge 21 or more becomes 10, while 11 to 20 becomes
                        // 0.
                        if (gauge > 30) {
                            gauge = 10;
                        } else if (gauge > 20) {
                            gauge = 10;
                        } else if (gauge > 10) {
                            gauge = 0;
                        }
                        actors[unit][8] = 3;
                        this.setSpeedLevel(actors[unit][8], unit);
                    }
                }
                break;
            }
            case 13: {
                if (actors[unit][0] == -1) {
                    drawFixedBar(graphics, gauge);
                    // The row returns to phase 12 once its animation time (elapsedOf) plus animStep passes the
                    // duration of its current animation.
                    if (this.elapsedOf(unit) + animStep > getRunnerAnimDuration(actors[unit][3])) {
                        actors[unit][3] = playerGender == 0 ? 0 : 11;
                        this.setAnimation(unit, 9216, actors[unit][3]);
                        actors[unit][6] = 12;
                    }
                } else if (actors[unit][0] != -1 && this.elapsedOf(unit) + animStep > getRunnerAnimDuration(actors[unit][3])) {
                    actors[unit][3] = playerGender == 0 ? 0 : 11;
                    this.setAnimation(unit, 9216, actors[unit][3]);
                    actors[unit][6] = 12;
                }
                if (actors[unit][0] == -1) {
                    int selfX = viewOffsetX + actors[unit][1] - cameraScrollX;
                    int leadX = viewOffsetX + actors[11 - unit << 1][1] - cameraScrollX;
                    int trailX = viewOffsetX + actors[(11 - unit << 1) + 1][1] - cameraScrollX;
                    if (selfX >= leadX && selfX + 2 < leadX + 12 && actors[11 - unit << 1][6] == -10) {
                        // While the animation step is 2 to 4 no hit is taken. The break leaves the
                        // whole phase, so the trail row is not checked on this tick.
                        if (this.getAnimationStep(unit) >= 2 && this.getAnimationStep(unit) <= 4) {
                            break;
                        }
                        hurdleKnocked = true;
                        actors[(11 - unit << 1)][6] = 15;
                        actors[(11 - unit << 1)][3] = 4;
                        this.setAnimation((11 - unit << 1), 9216, actors[(11 - unit << 1)][3]);
                        if (gauge > 30) {
                            gauge = 10;
                        } else if (gauge > 20) {
                            gauge = 10;
                        } else if (gauge > 10) {
                            gauge = 0;
                        }
                        actors[unit][8] = 3;
                        this.setSpeedLevel(actors[unit][8], unit);
                    } else if (selfX >= trailX && selfX + 2 < trailX + 12 && actors[(11 - unit << 1) + 1][6] == -10 && (this.getAnimationStep(unit) < 2 || this.getAnimationStep(unit) > 4)) {
                        hurdleKnocked = true;
                        actors[((11 - unit << 1) + 1)][6] = 15;
                        actors[((11 - unit << 1) + 1)][3] = 4;
                        this.setAnimation((11 - unit << 1) + 1, 9216, actors[(((11 - unit << 1) + 1))][3]);
                        if (gauge > 30) {
                            gauge = 10;
                        } else if (gauge > 20) {
                            gauge = 10;
                        } else if (gauge > 10) {
                            gauge = 0;
                        }
                        actors[unit][8] = 3;
                        this.setSpeedLevel(actors[unit][8], unit);
                    }
                }
                break;
            }
            case 14: {
                drawFixedBar(graphics, gauge);
                // The row moves on to phase 16 at the same time, so each row that passes x 128
                // adds to racersDone only once.
                if (viewOffsetX + actors[unit][1] - cameraScrollX > 128) {
                    ++racersDone;
                    actors[unit][6] = 16;
                }
                break;
            }
            case 16: {
                drawFixedBar(graphics, gauge);
                // The race ends when the fourth row has passed. The results are ranked before the
                // slots are reset.
                if (racersDone == 4) {
                    playFinished = true;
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
    private void resetLaneY(int unit) {
        switch (unit) {
            case 8: {
                actors[unit][2] = 84;
                break;
            }
            case 9: {
                actors[unit][2] = 99;
                break;
            }
            case 10: {
                actors[unit][2] = 115;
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
                actors[unit][9] = -30;
                break;
            }
            case 4: {
                actors[unit][9] = 0;
                break;
            }
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 10: {
                actors[unit][9] = 30;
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
                // that slots 17 and 26 depend on playerGender.
                case 16: 
                case 25: {
                    delay = 400;
                    break;
                }
                case 17: 
                case 26: {
                    delay = playerGender == 0 ? 750 : 700;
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
     * length * sinTable[90] / 10000.
     */
    private static int getCosComponent(int length, int angle) {
        if (angle >= 360) {
            angle -= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return length * sinTable[90 - angle] / 10000;
        }
        if (angle > 90 && angle <= 180) {
            return -length * sinTable[angle - 90] / 10000;
        }
        if (angle > 180 && angle <= 270) {
            return -length * sinTable[270 - angle] / 10000;
        }
        if (angle > 270 && angle <= 360) {
            return length * sinTable[angle - 270] / 10000;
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
            return -length * sinTable[angle] / 10000;
        }
        if (angle > 90 && angle <= 180) {
            return -length * sinTable[180 - angle] / 10000;
        }
        if (angle > 180 && angle <= 270) {
            return length * sinTable[angle - 180] / 10000;
        }
        if (angle > 270 && angle <= 360) {
            return length * sinTable[360 - angle] / 10000;
        }
        return 0;
    }
    /**
     * Returns a one-bit mask for each listed type. For example, 21 gives 1 << 8 = 256. Unlisted
     * types give 0.
     */
    private static int flagBit(int type) {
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
  public static boolean introVisible = true;
  public static int introScroll = 0;

  /**
   * Advances and draws one racer row per call; actors[dy][5] is its phase (-1, 0 to 4), and each
   * case below moves it to the next.
   */
  private void updateRings(Graphics g, int dy) {
    if (actors[dy][5] != -1) {
      // Starting at 1 and stepping by 3 up to 13, elementAnim takes only these values through this
      // method.
      if (actors[dy][10] == 2 && (elementAnim == 1 || elementAnim == 4 || elementAnim == 7 || elementAnim == 10 || elementAnim == 13)) {
        if (actors[dy][5] == 1) {
          if (fadeIn == true) {
            g.setColor(0);
            g.fillRect(0, 128 - fadeHeight, 128, fadeHeight);
            // The fade band grows 2 px per call until it passes 20 px, the height that phase 1
            // waits for before bursts begin.
            if (fadeHeight <= 20) {
              fadeHeight += 2;
            } else {
              actors[dy][4] = 0;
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
      // Phase -1 waits 26 calls, then enters phase 0 and counts one more lap in actors[dy][10].
      if (actors[dy][4] <= 25) {
        actors[dy][4]++;
      } else {
        actors[dy][5] = 0;
        actors[dy][4] = 0;
        actors[dy][10]++;
        leftTargetResult = 0;
        rightTargetResult = 0;
      }
    }
    if (ammo == 1 || ammo == 2) {
      drawSprite(g, sprites, 26624, 10, 64, -32, 0);
    }
    // Energy bar from x=35, one pixel per point: red at 15 or less (the starting value), green
    // above.
    if (actors[dy][5] != 3 && actors[dy][5] != 4 && actors[dy][5] != -1) {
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
    if (leftTargetResult == 0 || rightTargetResult == 0) {
      if (ammo == 1 || ammo == 2) {
        drawSprite(g, sprites, 26624, leftTargetFrame, 3, 102, 0);
        drawSprite(g, sprites, 26624, rightTargetFrame, 113, 102, 0);
      }
    }
    if (leftTargetResult == 1 || rightTargetResult == 1 || leftTargetResult == 2 || rightTargetResult == 2) {
      if (ammo == 1 || ammo == 2) {
        if (leftTargetResult == 1) {
          // setAnimation is called only while the flag is false, and both sides share one flag.
          if (!hitAnimPlaying) {
            setAnimation(dy + 3, 26624, 10);
          }
          hitAnimPlaying = advanceAnimation(dy + 3, animStep);
          drawSprite(g, sprites, dy + 3, 3, 102, 0);
        }
        if (rightTargetResult == 1) {
          if (!hitAnimPlaying) {
            setAnimation(dy + 3, 26624, 10);
          }
          hitAnimPlaying = advanceAnimation(dy + 3, animStep);
          drawSprite(g, sprites, dy + 3, 113, 102, 0);
        }
        if (leftTargetResult == 2) {
          if (!missAnimPlaying) {
            setAnimation(dy + 4, 26624, 11);
          }
          missAnimPlaying = advanceAnimation(dy + 4, animStep);
          drawSprite(g, sprites, dy + 4, 3, 102, 0);
        }
        if (rightTargetResult == 2) {
          if (!missAnimPlaying) {
            setAnimation(dy + 4, 26624, 11);
          }
          missAnimPlaying = advanceAnimation(dy + 4, animStep);
          drawSprite(g, sprites, dy + 4, 113, 102, 0);
        }
      }
    }
    switch (actors[dy][5]) {
      case 0:
        // Index 9 grows by 40 per call, so a rank value is taken every 10 calls (at 0, 400, 800),
        // and at most three because notesLaunched stops at 2.
        if (actors[dy][9] % 400 == 0) {
          if (notesLaunched <= 2) {
            noteDigit = noteKeys[notesLaunched];
            if (ammo == 2) {
              if (noteDigit <= 4) {
                leftNoteKey = noteDigit;
                // leftNoteKey equals noteDigit here, so with noteDigit 3 bit 19 is set, along
                // with flagBit(19).
                promptKeyMask = 1 << (16 + leftNoteKey) | flagBit(16 + noteDigit);
              } else {
                rightNoteKey = noteDigit;
                rightPromptKeyMask = 1 << (16 + rightNoteKey) | flagBit(16 + noteDigit);
              }
            }
            notesLaunched++;
            if (ammo == 2) {
              if (noteDigit <= 4) {
                queueEvent(7, promptKeyMask, 3, 0, 0, 0, leftNoteKey);
              } else {
                queueEvent(8, rightPromptKeyMask, 113, 0, 0, 0, rightNoteKey);
              }
            }
          }
        }
        actors[dy][9] += 40;
        if (leftTargetResult != 0) {
          // A nonzero leftTargetResult or rightTargetResult lasts five calls: the counter climbs 0 to 4, and the
          // next call clears both.
          if (actors[dy][6] <= 3) {
            actors[dy][6]++;
          } else {
            leftTargetResult = 0;
            actors[dy][6] = 0;
          }
        }
        if (rightTargetResult != 0) {
          if (actors[dy][8] <= 3) {
            actors[dy][8]++;
          } else {
            rightTargetResult = 0;
            actors[dy][8] = 0;
          }
        }
        if (elapsedOf(0) >= getStageDelay(elementAnim)) {
          actors[dy][3] = elementAnim + 1;
          setAnimation(dy, 19456, elementAnim + 1);
          actors[dy][5] = 1;
          burstInterval = 500;
          burstCount = 0;
          animFrame = 0;
          actors[dy][9] = 0;
          if (elementAnim == 1 || elementAnim == 4 || elementAnim == 7
               || elementAnim == 10 || elementAnim == 13) {
            if (actors[dy][5] == 1) {
              fadeIn = true;
              // This resets actors[0], not actors[dy].
              actors[0][4] = 0;
              actors[dy][8] = 0;
              leftTargetResult = 0;
              actors[dy][6] = 0;
              rightTargetResult = 0;
            }
          }
        }
        if (ammo == 1 || ammo == 2) {
          for (int j = 0; j < notesPerRound; j++) {
            drawSprite(g, sprites, 26624, noteKeys[j],
                 18 * j + 51 - 12, 103, 0);
          }
        }
      break;
      case 1:
        if (leftTargetResult != 0) {
          if (actors[dy][6] <= 3) {
            actors[dy][6]++;
          } else {
            leftTargetResult = 0;
            actors[dy][6] = 0;
          }
        }
        if (rightTargetResult != 0) {
          if (actors[dy][8] <= 3) {
            actors[dy][8]++;
          } else {
            rightTargetResult = 0;
            actors[dy][8] = 0;
          }
        }
        if (actors[dy][10] == 1) {
          if (getAnimationStep(0) > 0) {
            actors[dy][3] = elementAnim + 2;
            setAnimation(dy, 19456, elementAnim + 2);
            actors[dy][5] = 2;
          }
        } else {
          if (fadeHeight >= 20) {
            if (elementAnim == 1 || elementAnim == 4
                 || elementAnim == 7 || elementAnim == 10 || elementAnim == 13) {
              // Index 9 moves in steps of 50 and wraps past burstInterval, so a multiple of 240 is
              // only hit at 0; energy drops once per cycle.
              if (actors[dy][9] % 240 == 0) {
                energy--;
              }
              // With burstInterval 500 the cycle is 0, 50, ..., 550, then back to 0; a burst fires at
              // 550.
              if (actors[dy][9] < burstInterval + 1) {
                actors[dy][9] += 50;
              } else {
                actors[dy][9] = 0;
              }
              // Running out of energy ends the phase at once, skipping the eight-burst exit below.
              if (energy <= 0) {
                actors[dy][9] = 0;
                actors[dy][3] = elementAnim + 2;
                setAnimation(dy, 19456, elementAnim + 2);
                actors[dy][5] = 2;
                fadeHeight = 0;
                fadeIn = false;
                return;
              }
              if (actors[dy][9] > burstInterval) {
                if (burstCount < 8) {
                  if (fadeHeight >= 20) {
                    // With ammo 2, noteDigit alternates between 4 and 6, so bursts alternate
                    // between the left (x=3) and right (x=113) sides.
                    if (ammo == 2) {
                      if (noteDigit == 4) {
                        noteDigit = 6;
                        rightNoteKey = noteDigit;
                      } else {
                        noteDigit = 4;
                        leftNoteKey = noteDigit;
                      }
                    }
                    if (noteDigit == 4 || noteDigit == 1) {
                      promptKeyMask = 1 << (16 + leftNoteKey)
                           | flagBit(16 + noteDigit);
                      queueEvent(4, promptKeyMask, 3, 0, 0, 0, leftNoteKey);
                      // Each burst shortens the cycle by 50; after eight, burstInterval has gone from
                      // 500 to 100.
                      burstInterval -= 50;
                      burstCount++;
                    } else if (noteDigit == 6 || noteDigit == 3) {
                      rightPromptKeyMask = 1 << (16 + rightNoteKey) | flagBit(16 + noteDigit);
                      queueEvent(5, rightPromptKeyMask, 113, 0, 0, 0, rightNoteKey);
                      burstInterval -= 50;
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
            actors[dy][3] = elementAnim + 2;
            setAnimation(dy, 19456, elementAnim + 2);
            actors[dy][5] = 2;
            actors[dy][9] = 0;
            return;
          }
        }
      break;
      case 2:
        if (elapsedOf(0) >= getStageDelay(elementAnim + 2)) {
          if (energy <= 0) {
            actors[0][4] = 0;
            actors[0][5] = 4;
            setAnimation(dy + 2, 19456, 19);
            setAnimation(0, 19456, 18);
            actors[0][3] = 18;
            return;
          }
          // Past elementAnim 13, a third lap (actors[dy][10] at 2 or more) ends in phase 3; otherwise
          // the laps restart at elementAnim 1.
          if (elementAnim < 13) {
            elementAnim += 3;
          } else if (elementAnim >= 13) {
            if (actors[dy][10] >= 2) {
              actors[dy][4] = 0;
              actors[dy][5] = 3;
              setAnimation(dy, 19456, 16);
              actors[dy][3] = 16;
              return;
            }
            actors[dy][10]++;
            elementAnim = 1;
            actors[dy][4] = 0;
            setAnimation(0, 19456, 0);
            actors[dy][3] = 0;
            actors[dy][4] = 0;
            actors[dy][8] = 0;
            leftTargetResult = 0;
            actors[dy][6] = 0;
            rightTargetResult = 0;
            actors[dy][5] = 0;
            actors[dy][9] = 0;
            bonusNotesPassed = 0;
            noteMarkIndex = 0;
            notesLaunched = 0;
            randomizeNoteKeys();
            markResetTimer = 1;
          }
          // Both the next-stage and the restart paths end here, back in phase 0 with fresh rows.
          actors[dy][3] = 0;
          setAnimation(dy, 19456, 0);
          actors[dy][5] = 0;
          actors[dy][4] = 0;
          actors[dy][8] = 0;
          leftTargetResult = 0;
          actors[dy][6] = 0;
          rightTargetResult = 0;
          actors[dy][9] = 0;
          notesLaunched = 0;
          bonusNotesPassed = 0;
          noteMarkIndex = 0;
          randomizeNoteKeys();
          markResetTimer = 1;
        }
      break;
      case 3:
        if (!clearedFlag) {
          if (getAnimationStep(0) > 6) {
            // Animation 17 is started only on the call where the counter is exactly 7.
            if (getAnimationStep(0) == 7) {
              setAnimation(dy + 3, 19456, 17);
            }
            advanceAnimation(dy + 3, animStep);
            drawSprite(g, stageSpriteSets[1], dy + 3,
                 actors[dy][1], actors[dy][2], 0);
          }
        }
        // Phase 3 runs 66 more calls before setting gameOver.
        if (actors[0][4] <= 65) {
          actors[0][4]++;
        } else {
          gameOver = true;
        }
      break;
      case 4:
        advanceAnimation(dy + 2, animStep);
        drawSprite(g, stageSpriteSets[1], dy + 2,
             actors[dy][1], actors[dy][2], 0);
        if (elapsedOf(0) >= getStageDelay(18)) {
          // clearedFlag stops phase 3 from drawing its sprite again.
          clearedFlag = true;
          actors[0][5] = 3;
          actors[0][4] = 0;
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
      drawSprite(g, stageSpriteSets[0], 6144, frame, x - 14 - k * 48, 73, 0);
    }
  }

  private void drawIntroSprites(Graphics g) {
    drawSprite(g, stageSpriteSets[1], 9216, 93, 10 - introScroll, 88, 0);
    drawSprite(g, stageSpriteSets[1], 9216, 93, 10 - introScroll, 103, 0);
    drawSprite(g, stageSpriteSets[1], 9216, 93, 10 - introScroll, 119, 0);
    drawSprite(g, stageSpriteSets[1], 9216, 93, 10 - introScroll, 133, 0);
  }

  private void drawScene(Graphics g) {
    if (stageIndex == 6) {
      drawStopwatch(g, 0);
      g.setColor(0xF7EBC3);
      g.fillRect(finishLine, lineTopY, 8, 70);
      drawTrackRow(g, finishLine);
      if (landingDistance != 0) {
        drawSprite(g, stageSpriteSets[1], 9216, 48, finishLine + landingDistance, 101, 0);
      }
      if (runUpPhase == 1 || runUpPhase == 2) {
        drawSprite(g, stageSpriteSets[0], 6144, 7, 5, 58, 0);
        // The end point is offset from (5,125) and then raised 15, so it lies relative to the
        // line's start at (5,110).
        int endX = 5 + getCosComponent(35, jumpAngle);
        int endY = 125 + getSinComponent(35, jumpAngle);
        g.setColor(0xFFFF00);
        g.drawLine(5, 110, endX, endY - 15);
      }
      drawSpriteAt(g, 27, 64, 149);
      drawScrollingLayer(g, 0, 32);
    } else if (stageIndex == 1 || stageIndex == 0) {
      drawCounters(g);
    }
    if (stageIndex == 9) {
      drawStopwatch(g, 0);
      g.setColor(0xF7EBC3);
      // In this stage the finish strip sits 224 px left of finishLine.
      g.fillRect(finishLine - 224, lineTopY, 8, 70);
      drawTrackRow(g, finishLine - 224);
      if (landingDistance > 96) {
        drawSprite(g, stageSpriteSets[1], 9216, 48, finishLine + landingDistance, 101, 0);
      }
      drawSpriteAt(g, 28, 64, 110);
      drawScrollingLayer(g, 0, 32);
      return;
    }
    if (stageIndex != 4 && stageIndex != 5) {
      if (stageIndex == 2) {
        g.setColor(0xF5EBC3);
        g.drawLine(51 - cameraOffset, 50, 51 - cameraOffset, 144);
        // Eight pixels per track unit: a length of 40 puts the end at 320.
        int trackEnd = level.columns * 8;
        drawSprite(g, stageSpriteSets[0], 6144, 8, trackEnd - 35 - cameraOffset - 90, 72, 0);
        drawSprite(g, stageSpriteSets[0], 6144, 9, trackEnd - 35 - cameraOffset - 90, 72, 0);
        drawScrollingLayer(g, 0, 32);
        return;
      }
      if (stageIndex == 3) {
        int trackEnd = level.columns * 8;
        drawSprite(g, stageSpriteSets[1], 28672, 23, 109 - cameraOffset, 41, 0);
        drawSprite(g, stageSpriteSets[1], 28672, 23, trackEnd - 35 - cameraOffset, 41, 0);
        return;
      }
      if (stageIndex == 11) {
        drawFrontLayer(g, -100, 61);
        drawFrontLayer(g, 96, 61);
      }
      return;
    }
    drawBackdrop(g);
    drawSprite(g, stageSpriteSets[0], 6144, 9, finishLine, lineTopY + 8, 0);
    g.setClip(finishLine - 17, lineTopY - 8, 47, 71);
    drawSprite(g, stageSpriteSets[0], 6144, 8, finishLine, lineTopY, 0);
    // Restores the full 128x128 screen clip so later drawing is not cut to the strip.
    g.setClip(0, 0, 128, 128);
    g.setColor(0xF7EBC3);
    g.fillRect(startLine, lineTopY, 1, 78);
    drawScrollingLayer(g, 0, 32);
    // The intro sprites are drawn until they have scrolled off the left edge
    if (10 - introScroll > -32 && introVisible) {
      drawIntroSprites(g);
    } else {
      introVisible = false;
    }
    drawStopwatch(g, 1);
    drawHeader(g);
    drawSpriteAt(g, 27, 64, 123);
  }

  /** Bobs the arrow back and forth by one pixel per call, then draws it. */
  private void drawBobbingArrow(Graphics g, int x, int y) {
    // Both blocks can run in one call, so when the counter drops to -1 it is raised back to 0
    // before drawing; the drawn offset stays within 0..5.
    if (arrowBobOffset >= 0 && arrowDirection == 1) {
      arrowBobOffset--;
      if (arrowBobOffset < 0) {
        arrowDirection = 0;
      }
    }
    if (arrowBobOffset <= 4 && arrowDirection == 0) {
      arrowBobOffset++;
      if (arrowBobOffset > 4) {
        arrowDirection = 1;
      }
    }
    new StringBuffer("arrowCounter ").append(arrowBobOffset).toString();
    drawSprite(g, stageSpriteSets[0], 6144, 0, x + arrowBobOffset, y, 0);
  }

	public static Image screenImage;
	public static int baseX;
	public int frameWidth;
	public int frameHeight;
	public boolean running = false;
	public int levelCount = 0;
	public int scrollX = 0;
	public static boolean firePressed = false;

	/** Draws the overlay of the current stage for one entity and handles its end-of-stage prompts. */
	private void drawStageOverlay(int entityIndex, Graphics g) {

		if (stageIndex == 11) {
			if (actors[entityIndex][5] != -1 && actors[entityIndex][10] == 2
					&& (elementAnim == 1 || elementAnim == 4 || elementAnim == 7 || elementAnim == 10 || elementAnim == 13) && actors[entityIndex][5] == 1) {

				// While fading in, the black band at the top grows by 2 pixels per frame. Once it
				// is past 20 pixels, actors[entityIndex][4] is cleared.
				if (fadeIn) {
					g.setColor(0x000000);
					g.fillRect(0, 0, 128, fadeHeight);
					if (fadeHeight <= 20) {
						fadeHeight += 2;
					} else {
						actors[entityIndex][4] = 0;
					}
				} else {
					g.setColor(0x000000);
					g.fillRect(0, 0, 128, fadeHeight);
					// Because the test happens before subtracting, fadeHeight can reach -2 for one frame
					// before being clamped back to 0.
					if (fadeHeight >= 0) {
						fadeHeight -= 2;
					} else {
						fadeHeight = 0;
					}
				}
			}
			// The timer runs only once something sets it above 0. At 3, 6 and 9 it refills the
			// slots from right to left, and at 9 it stops itself.
			if (markResetTimer > 0) {
				markResetTimer++;
				if (markResetTimer == 3) {
					noteMarks[2] = 21;
				} else if (markResetTimer == 6) {
					noteMarks[2] = 21;
					noteMarks[1] = 21;
				} else if (markResetTimer == 9) {
					noteMarks[2] = 21;
					noteMarks[1] = 21;
					noteMarks[0] = 21;

					markResetTimer = 0;
				}
			}
			// Slots are drawn 8 pixels apart from x=78, and only the first notesPerRound of them.
			for (int k = 0; k < notesPerRound; k++) {
				drawSprite(g, sprites, 26 << 10, noteMarks[k], 78 + (8 * k), 94, 0);
			}
			return;
		}

		if (stageIndex == 0 || stageIndex == 7 || stageIndex == 8 || stageIndex == 1) {

			if (stageIndex != 7 && stageIndex != 8) {

				if (stageIndex == 1) {
					int whole = score / 10;
					int fraction = score % 10;
					new StringBuffer().append(whole).toString();
					if (whole < 10) {
						new StringBuffer("0").append(whole).toString();
					}
					new StringBuffer().append(fraction).toString();
					if (fraction < 10) {
						new StringBuffer("0").append(fraction).toString();
					}
					if (!attemptFailed) {
						g.setColor(0x000000);
						g.fillRect(56, 79, 70, 13);

						drawText(g, (new StringBuffer(String.valueOf(getString(144)))).append(":")
							.append(whole).toString(), 58, 81, 20, 1, 2);
						g.setColor(0xffffff);
						g.drawRect(55, 78, 71, 14);
					}
					if (attemptFailed) {
						// actors[1][4] acts as a 35-frame delay. The end prompt and its confirm
						// key both wait for it.
						if (actors[1][4] >= 35) {
							if (timeLeft <= 0) {
								setFont(spritesA);
								measureText(getString(125));
								measureText(getString(125));
								measureText(getString(125));
								measureText(getString(125));
								drawPanel(g, measureText(getString(125)) + 30, 100);

								drawText(g, new StringBuffer().append(getString(125)).toString(), 64, 54, 17, 1, 0);
							} else {
								setFont(spritesA);
								measureText(getString(137));
								measureText(getString(137));
								measureText(getString(137));
								measureText(getString(137));
								drawPanel(g, measureText(getString(137)) + 10, 100);

								drawText(g, new StringBuffer().append(getString(137)).toString(), 64, 54, 17, 1, 0);
							}
							setSoftkeys(12);
						} else {
							actors[1][4]++;
						}

						if ((isConfirmPressed() || isActionPressed()) && actors[1][4] >= 35) {
							// Fewer than 6 in actors[1][14] finishes the level; otherwise the game
							// ends.
							if (actors[1][14] < 6) {
								resetLevelState();
								setSoftkeys(0);
							} else {
								gameOver = true;
							}
							consumeKeys();
							return;
						}
					}
				} else if (stageIndex == 0) {
					int whole = score / 100;
					int fraction = score % 100;
					new StringBuffer().append(whole).toString();
					if (whole < 10) {
						new StringBuffer("0").append(whole).toString();
					}
					new StringBuffer().append(fraction).toString();
					if (fraction < 10) {
						new StringBuffer("0").append(fraction).toString();
					}

					g.setColor(0x000000);
					g.fillRect(62, 3, 64, 9);

					if (stageIndex == 0) {
						drawText(g, (new StringBuffer(String.valueOf(getString(144))))
							.append(":").append(whole).toString(), 63, 3, 20, 1, 2);
					} else {
						drawText(g, (new StringBuffer(String.valueOf(getString(144))))
							.append(":").append(whole).toString(), 63, 5, 20, 1, 2);
					}
					g.setColor(0xff0000);
					g.drawRect(61, 2, 65, 10);
					return;
				}
			} else {
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 16);

				// The retry prompt waits until the entity's counter reaches the delay for its
				// stage value in actors[entityIndex][3].
				if (actors[entityIndex][5] == 1 && elapsedOf(entityIndex) >= getStageDelay(actors[entityIndex][3]) && attemptFailed
						&& timeLeft > 0) {

					setFont(spritesA);
					measureText(getString(124));
					measureText(getString(124));
					measureText(getString(124));
					measureText(getString(124));
					drawPanel(g, measureText(getString(124)), 150);

					drawText(g, new StringBuffer().append(getString(124)).toString(), 64, 54, 17, 1, 0);

					setSoftkeys(12);

					if (isConfirmPressed() || isActionPressed()) {
						// retryCount counts retries. Below 3 in actors[0][8], the first two presses
						// restart the level and the third resets the count and moves to the next
						// round. At 3 or more it is game over unless two retries have already been
						// used.
						if (actors[0][8] < 3) {
							retryCount++;
							if (retryCount <= 2) {
								resetEventQueue();
								resetRound();
								setSoftkeys(0);
							} else {
								retryCount = 0;
								playerRow = -1;
								showFailureScreen();
							}
						} else if (actors[0][8] >= 3 && retryCount < 2) {
							gameOver = true;
							// For example, actors[0][13] = 7 gives a score of 140.
							score = actors[0][13] * 10 * 2;
							new StringBuffer("RINGS_SCORE FOWL\t\t").append(score).toString();
						} else if (actors[0][8] >= 3 && retryCount >= 2) {
							retryCount = 0;
							playerRow = -1;
							showFailureScreen();
						}
						consumeKeys();
					}
				}

				if (!throwReleased) {
					drawTimeLeft(g);
				} else {

					// The value is shown with one decimal: stage 7 scales actors[0][11] by 2,
					// other stages by 6. For example 13 on stage 7 gives 26, which shows as
					// "2.60".
					int whole = (stageIndex == 7 ? actors[0][11] * 2 : actors[0][11] * 6) / 10;
					int tenth = (stageIndex == 7 ? actors[0][11] * 2 : actors[0][11] * 6) % 10;

					if (actors[0][5] > 3 && actors[0][4] != -1 && actors[0][4] != -2) {
						setFont(capsFont);
					}

					// The timed result is shown only after the stage's counter reaches 1000.
					if (stageIndex == 7 && elapsedOf(988) >= 1000 || stageIndex == 8 && elapsedOf(986) >= 1000) {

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
				if (attemptFailed && timeLeft <= 0) {
					setFont(spritesA);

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

					setSoftkeys(12);
					if (isConfirmPressed() || isActionPressed()) {
						if (actors[0][8] < 3) {
							retryCount++;
							if (retryCount <= 2) {
								resetEventQueue();
								resetRound();
								setSoftkeys(0);
							} else {
								retryCount = 0;
								playerRow = -1;
								showFailureScreen();
							}
						} else if (actors[0][8] >= 3 && retryCount < 2) {
							gameOver = true;
							score = actors[0][13] * 10 * 2;
							new StringBuffer("RINGS_SCORE FOWL\t\t").append(score).toString();
						} else if (actors[0][8] >= 3 && retryCount >= 2) {
							retryCount = 0;
							playerRow = -1;
							showFailureScreen();
						}
						consumeKeys();
						return;
					}
				}
			}
		} else {

			if (stageIndex == 10 || stageIndex == 12) {

				drawHitMarks(g);
				if (stageIndex == 12 && actors[0][6] != 15) {
					drawSkyline(g);
				}

				// Stage 12 draws the gauge and stops here unless actors[0][6] is 10, 14 or 15.
				if (stageIndex == 12 && actors[0][6] != 15 && actors[0][6] != 10 && actors[0][6] != 14) {
					drawGauge(g, gauge);
					return;
				}
			} else if (stageIndex == 6 || stageIndex == 9) {

				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 16);

				if (blocked) {
					// Reloading needs stoppedTicks above 15 and allows at most two reloads, counted
					// in retryCount.
					if ((isConfirmPressed() || isActionPressed()) && stoppedTicks > 15 && retryCount < 2) {
						blocked = false;
						retryCount++;
						runUpPhase = 0;
						new StringBuffer("Reload all the resource ").append(retryCount).toString();
						restartLevel();
						scrollBoundsRow = 0;
						addScrollBounds(4110, scrollLayer.columns);
						resetTimers();
						clearIcons();
						setSoftkeys(0);
						return;
					}
				} else if (playFinished && retryCount < 2 && flashTimer > 30) {
					flashTimer = 0;
					blocked = false;
					retryCount++;
					runUpPhase = 0;
					new StringBuffer("Reload all the resource ").append(retryCount).toString();
					restartLevel();
					scrollBoundsRow = 0;
					addScrollBounds(4110, scrollLayer.columns);
					resetTimers();
					clearIcons();
					setSoftkeys(0);
					return;
				}
			} else if (stageIndex == 5 || stageIndex == 4) {
				if (stoppedTicks > 15) {
					drawFalseStartPrompt(g);
					return;
				}
			} else if (stageIndex == 3 || stageIndex == 2) {
				if (entityIndex == 3) {
					drawSprite(g, sprites, 26 << 10, 29, 64, 122, 0);
					g.setColor(0x66b730);
					g.drawLine(39, 123, 39 + powerMeter, 123);
					g.drawLine(39, 124, 39 + powerMeter, 124);

					// The failure prompt appears after 1200 counter ticks on stage 2 and 900 on
					// stage 3.
					if (falseStarted && (elapsedOf(entityIndex) >= 1200 && stageIndex == 2 || elapsedOf(entityIndex) >= 900 && stageIndex == 3)) {

						setFont(spritesA);
						measureText(getString(123));
						measureText(getString(123));
						measureText(getString(123));
						measureText(getString(123));
						drawPanel(g, measureText(getString(123)) + 20, 200);

						drawText(g, new StringBuffer().append(getString(123)).toString(), 64, 54, 17, 1, 0);
						setSoftkeys(12);
						if (isConfirmPressed() || isActionPressed()) {
							bonusActive = false;
							falseStarted = false;
							retryCount++;
							// These stages allow only one restart before the next round.
							if (retryCount <= 1) {
								restartLevel();
								setSoftkeys(0);
							} else {
								retryCount = 0;
								playerRow = -1;
								showFailureScreen();
							}
							consumeKeys();
						}
					}
					// After more than 70 ticks with no arrow in flight, racer 3's animation
					// restarts. playerGender picks set 0 or the harder set (3 on stage 2, 4 on
					// stage 3).
					if (actors[3][5] > 70 && !falseStarted) {
						actors[3][5] = 0;
						if (stageIndex == 2) {
							actors[3][4] = 0;
							actors[3][3] = playerGender == 0 ? 0 : 3;
							setAnimation(3, 29 << 10, playerGender == 0 ? 0 : 3);
						} else {

							actors[3][4] = 0;
							actors[3][3] = playerGender == 0 ? 0 : 4;
							setAnimation(3, 28 << 10, playerGender == 0 ? 0 : 4);
						}
					}
				}
				if (stageIndex == 3 && entityIndex != 4 && entityIndex != 5) {
					// The x position is shifted by cameraOffset so the sprite scrolls with the
					// view.
					drawSprite(g, stageSpriteSets[1], 28 << 10, 18 + entityIndex, actors[entityIndex][1] + 106 - cameraOffset - 8, actors[entityIndex][2] - 14, 0);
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
		setFont(spritesA);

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

	private void drawFalseStartPrompt(Graphics g) {
		drawMessage(g, getString(123), 150);

		setSoftkeys(12);

		elapsedTicks++;
		if (isConfirmPressed() || isActionPressed()) {
			blocked = false;
			elapsedTicks = 0;
			stoppedTicks = 0;
			// Below two retries the level restarts. Otherwise the count is cleared and the next
			// round begins. This screen does not add to retryCount itself.
			if (retryCount < 2) {
				restartLevel();
				clearIcons();
				setSoftkeys(0);
				return;
			}
			retryCount = 0;
			showFailureScreen();
		}
	}

	/**
	 * Picks a frame for players 0 to 2 on stages 7 and 8. A non-zero playerGender uses the second
	 * set. Any other player or stage gets 0.
	 */
	private int getFrameIndex(int playerIndex) {
		int frame = 0;
		switch (playerIndex) {
			case 0:
				if (stageIndex == 7) {
					frame = playerGender == 0 ? 0 : 9;
				} else if (stageIndex == 8) {
					frame = playerGender == 0 ? 16 : 25;
				}
				break;
			case 1:
				if (stageIndex == 7) {
					frame = playerGender == 0 ? 1 : 10;
				} else if (stageIndex == 8) {
					frame = playerGender == 0 ? 17 : 26;
				}
				break;
			case 2:
				if (stageIndex == 7) {
					switch (actors[0][10]) {
						case 14:
							frame = playerGender == 0 ? 3 : 12;
							break;

						case 12:
						case 13:
							frame = playerGender == 0 ? 2 : 11;
							break;

						case 15:
						case 16:
							frame = playerGender == 0 ? 4 : 14;
							break;

						default:
							// Values of actors[0][10] outside 0–17 with no matching case leave the
							// frame at 0.
							if (actors[0][10] >= 0 && actors[0][10] <= 5 || actors[0][10] == 17) {
								frame = playerGender == 0 ? 5 : 15;
							} else if (actors[0][10] >= 6 && actors[0][10] <= 11) {
								frame = playerGender == 0 ? 6 : 13;
							}
							break;
					}
				} else if (stageIndex == 8) {
					switch (actors[0][10]) {
						case 14:
							frame = playerGender == 0 ? 20 : 29;
							break;

						case 12:
						case 13:
							frame = playerGender == 0 ? 19 : 28;
							break;

						case 15:
						case 16:
							frame = playerGender == 0 ? 21 : 30;
							break;

						default:
							if (actors[0][10] >= 0 && actors[0][10] <= 5 || actors[0][10] == 17) {
								frame = playerGender == 0 ? 22 : 31;
							} else if (actors[0][10] >= 6 && actors[0][10] <= 11) {
								frame = playerGender == 0 ? 18 : 27;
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

	private void drawTimeLeft(Graphics g) {
		String displayText;

		setFont(capsFont);
		int width = measureText((new StringBuffer(String.valueOf(getString(129)))).append(" : ").append(timeLeft)
			.toString());

		displayText = ((new StringBuffer(String.valueOf(getString(129))))
			.append(":").append(timeLeft)).toString();
		drawText(g, displayText, 128 - width, 5, 20, 0, 2);
		if (actors[0][4] != -1 && actors[0][4] != -2 && actors[0][9] == 0) {
			// clockTicks is checked before it is incremented, so the first counted frame already
			// takes a second off. After that, one is taken every 15 frames, and timeLeft stops at
			// 0.
			if (clockTicks % 15 == 0 && timeLeft > 0) {
				timeLeft--;
			}
			clockTicks++;
		}
	}

	private void drawCounters(Graphics g) {
		if (stageIndex == 0) {
			String displayText;

			g.drawImage(iconFrameImage, 3, 114, 20);
			g.drawImage(iconFrameImage, 3, 101, 20);
			g.drawImage(arrowImage, 6, 114, 20);
			g.drawImage(timerIconImage, 6, 101, 20);

			// actors[3][5] is tested before the increment below, so its first tick also
			// decrements. After that the timer drops once every 30 ticks while actors[3][6] is
			// positive.
			if (actors[3][5] % 30 == 0 && actors[3][6] > 0 && timeLeft > 0) {
				timeLeft--;
			}
			displayText = "" + timeLeft;
			// Values below 10 get a leading zero, so 7 shows as "07".
			if (timeLeft < 10) {
				displayText = "0" + timeLeft;
			}
			String shotsText = "" + actors[3][12];
			if (actors[3][12] < 10) {
				shotsText = "0" + actors[3][12];
			}

			actors[3][5]++;

			drawText(g, new StringBuffer().append(displayText).toString(), 25, 100, 20, 1, 2);

			drawText(g, (new StringBuffer(String.valueOf(shotsText))).append("/15").toString(), 19, 114, 20, 1, 2);
			return;
		}
		if (stageIndex == 1) {
			String displayText;

			if (!attemptFailed) {
				g.drawImage(iconFrameImage, 71, 93, 20);
				g.drawImage(timerIconImage, 75, 94, 20);
				displayText = "" + timeLeft;
				if (timeLeft < 10) {
					displayText = "0" + timeLeft;
				}

				drawText(g, new StringBuffer().append(displayText).toString(), 95, 93, 20, 1, 2);
			}

			// On stage 1 the timer drops once every 20 ticks of actors[1][15], only while racer 1
			// has fields 10 and 4 at zero, and never below 0.
			if (actors[1][15] % 20 == 0 && actors[1][10] == 0 && actors[1][4] == 0 && timeLeft > 0) {
				timeLeft--;
			}
			actors[1][15]++;
		}
	}
   public static Image backdropImage;
   public static Image bannerImage;
   public static Image panelImage;
   public static Image overlayImage;
   public static int randomSeed2;

   private void updateThrow(Graphics graphics, int slot) {
      if (!this.throwReleased) {
         super.drawSprite(graphics, this.stageSpriteSets[1], 22528, 93, 0, 0, 0);
         super.drawSprite(graphics, this.sprites, 26624, 29, 64, 121, 0);
         graphics.setColor(6731568);
         // The bar grows one pixel per bonus tick and is two pixels tall.
         graphics.drawLine(39, 122, 39 + this.powerMeter, 122);
         graphics.setColor(6731568);
         graphics.drawLine(39, 123, 39 + this.powerMeter, 123);
         super.drawSprite(graphics, this.stageSpriteSets[1], 22528, 27, 93, 114, 0);
      }

      // State -1 counts about 26 frames before the round banner (state -2) appears.
      if (this.actors[slot][4] == -1) {
         if (this.actors[slot][5] <= 25) {
            ++this.actors[slot][5];
         } else {
            this.actors[slot][4] = -2;
         }
      }

      if (this.actors[slot][4] == -2 && this.actors[slot][5] != 0) {
         super.setFont(this.capsFont);
         this.drawPanel(graphics, super.measureText(super.getString(134)), this.bannerY + 5 + 8 + 8, 150, 13);
         // The text index is 1-based: actors[slot][8] of 1 picks string 131.
         this.drawText(graphics, super.getString(131 + (this.actors[slot][8] - 1)), 64, this.bannerY + 20 + 6, 17, 1, 2);
         if (this.bannerY <= 0 && !this.bannerLeaving) {
            // The banner moves 2 pixels per frame. Starting at -20 it stays even, settles at 2,
            // and the drop lands exactly on -20.
            ++this.bannerY;
            ++this.bannerY;
         } else if (this.bannerY >= -20 && this.bannerLeaving) {
            --this.bannerY;
            --this.bannerY;
            if (this.bannerY <= -20) {
               this.bannerLeaving = false;
               this.actors[slot][4] = 0;
               this.actors[slot][5] = 0;
            }
         }

         // The banner stays on screen until the counter passes 35, and then the drop starts.
         if (this.bannerY > 0 && !this.bannerLeaving) {
            if (this.actors[slot][5] <= 35) {
               ++this.actors[slot][5];
            } else {
               this.bannerLeaving = true;
            }
         }
      }

      if (this.actors[slot][4] != -1 && this.actors[slot][4] != -2) {
         // The ball animation restarts at its start position after 1080 elapsed, but only while
         // actors[0][9] is 0.
         if (super.elapsedOf(990) >= 1080 && this.actors[0][9] == 0) {
            super.setAnimation(990, 22528, 8);
            ballX = 93;
            ballY = 114;
         }

         if (this.actors[slot][9] == 0) {
            super.advanceAnimation(990, this.animStep);
         }

         if (this.actors[slot][9] == 0) {
            ballX += super.animDx;
            ballY += super.animDy;
         }

         super.drawSprite(graphics, this.stageSpriteSets[1], 990, ballX, ballY, 0);
      }

      // This runs once per round. It fires only when the banner has just reset the counter to 0,
      // and it sets the counter to 1 at the end.
      if (this.actors[slot][4] != -1 && this.actors[slot][4] != -2 && this.actors[slot][5] == 0 && this.actors[slot][9] == 0) {
         // Rounds alternate between side 4 at x 11 and side 6 at x 210.
         if (this.promptSide == 0) {
            this.promptSide = 1;
         } else {
            this.promptSide = 0;
         }

         if (this.promptSide == 0) {
            this.promptDigit = 4;
            // Shift binds looser than addition, so this is 1 << 20 for side 4 or 1 << 22 for side
            // 6, combined with the matching flag bit.
            this.promptKeyMask = 1 << 16 + this.promptDigit | flagBit(16 + this.promptDigit);
         } else {
            this.promptDigit = 6;
            this.promptKeyMask = 1 << 16 + this.promptDigit | flagBit(16 + this.promptDigit);
         }

         if (this.promptDigit == 4) {
            queueEvent(15, this.promptKeyMask, 11, 288, 0, 0, this.promptDigit);
         } else if (this.promptDigit == 6) {
            queueEvent(15, this.promptKeyMask, 210, 288, 0, 0, this.promptDigit);
         }

         this.actors[slot][5] = 1;
      }

      switch(this.actors[slot][4]) {
         case 0:
            // The bar must reach 10 ticks before the round starts.
            if (this.powerMeter >= 10) {
               this.actors[slot][3] = this.getFrameIndex(1);
               super.setAnimation(slot, 22528, this.getFrameIndex(1));
               this.actors[slot][4] = 1;
            }
            break;
         case 1:
            // After the stage delay, the entity moves to state 2 only once field 9 is 1. Otherwise
            // the frame-1 animation restarts and waits again.
            if (super.elapsedOf(slot) >= this.getStageDelay(this.getFrameIndex(1))) {
               if (this.actors[slot][9] == 1) {
                  // Both outcomes enter state 2, but a field-10 value outside 12 to 16 also sets
                  // attemptFailed, which blocks the release in state 2.
                  if (this.actors[slot][10] >= 12 && this.actors[slot][10] <= 16) {
                     this.actors[slot][4] = 2;
                     this.actors[slot][3] = this.getFrameIndex(2);
                     super.setAnimation(slot, 22528, this.getFrameIndex(2));
                  } else {
                     this.actors[slot][4] = 2;
                     this.actors[slot][3] = this.getFrameIndex(2);
                     super.setAnimation(slot, 22528, this.getFrameIndex(2));
                     this.attemptFailed = true;
                  }
               } else {
                  this.actors[slot][4] = 1;
                  this.actors[slot][3] = this.getFrameIndex(1);
                  super.setAnimation(slot, 22528, this.getFrameIndex(1));
               }
            }
            break;
         case 2:
            if (this.actors[slot][5] == 1 && super.elapsedOf(slot) >= this.getStageDelay(this.actors[slot][3]) && !this.attemptFailed) {
               this.throwReleased = true;
               this.actors[slot][12] = this.launchAngleForFrame();
               this.actors[slot][5] = 2;
               // The larger result is kept in actors[0][13], and stage 8 counts actors[0][11]
               // three times over.
               if (this.stageIndex == 7 && this.actors[0][11] >= this.actors[0][13] || this.stageIndex == 8 && this.actors[0][11] * 3 >= this.actors[0][13]) {
                  if (this.stageIndex == 7) {
                     this.actors[0][13] = this.actors[0][11];
                  } else {
                     this.actors[0][13] = this.actors[0][11] * 3;
                  }
               }
            }

            if (this.throwReleased) {
               this.drawBackground(graphics);
            }

            // The entity moves 4 pixels per frame along the angle until projectileY drops below 128
            // minus the height plus 30. It then queues the landing event once, and state 3 ends
            // the flight. projectileX and projectileY are static and are not reset here.
            if (this.actors[slot][5] == 2 && projectileY >= 128 - this.actors[slot][11]) {
               int frame;
               if (projectileY >= 128 - this.actors[slot][11] + 30) {
                  projectileX += getCosComponent(4, this.actors[slot][12]);
                  projectileY += getSinComponent(4, this.actors[slot][12]);
                  frame = 0;
                  if (this.stageIndex == 7) {
                     frame = 19;
                  }
                  if (this.stageIndex != 8) {
                     super.drawSprite(graphics, this.stageSpriteSets[1], 22528, frame, projectileX, projectileY, 0);
                  } else {
                     if (!this.flightAnimPlaying) {
                        super.setAnimation(985, 22528, 24);
                     }

                     this.flightAnimPlaying = super.advanceAnimation(985, this.animStep);
                     super.drawSprite(graphics, this.stageSpriteSets[1], 985, projectileX, projectileY, 0);
                  }
               } else {
                  queueEvent(17, 0, projectileX, projectileY, 0, 0, 0);
                  this.actors[slot][5] = 3;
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

   private int launchAngleForFrame() {
      int angle = 0;
      // Field 10 of slot 0, from 11 to 17, maps to a launch angle. Any other value gives 0.
      if (this.actors[0][10] == 15) {
         angle = 85;
      } else if (this.actors[0][10] == 16) {
         angle = 75;
      } else if (this.actors[0][10] == 17) {
         angle = 70;
      } else if (this.actors[0][10] == 14) {
         angle = 90;
      } else if (this.actors[0][10] == 13) {
         angle = 100;
      } else if (this.actors[0][10] == 12) {
         angle = 110;
      } else if (this.actors[0][10] == 11) {
         angle = 120;
      }

      (new StringBuffer("angle \t")).append(angle).append("\t\t").append(this.actors[0][10]).toString();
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
         long expected = hypotenuse * GameData.sinTable[90 - step] / 10000L;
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
      // dropped, the field is reset to 0 and aimingEnabled stops the counting.
      if (this.actors[slot][4] >= 20) {
         super.setFont(this.capsFont);
         this.drawPanel(graphics, super.measureText(super.getString(134)), this.bannerY + 5, 150, 13);
         this.drawText(graphics, super.getString(131 + (this.actors[slot][14] - 1)), 64, this.bannerY + 10, 17, 1, 2);
         if (this.bannerY < 0 && !this.bannerLeaving) {
            ++this.bannerY;
            ++this.bannerY;
         } else if (this.bannerY >= -20 && this.bannerLeaving) {
            --this.bannerY;
            --this.bannerY;
            if (this.bannerY <= -20) {
               this.bannerLeaving = false;
               this.actors[slot][4] = 0;
               this.aimingEnabled = true;
            }
         }

         if (this.bannerY >= 0 && !this.bannerLeaving) {
            // The banner is held while the counter rises past 50.
            if (this.actors[slot][4] <= 50) {
               ++this.actors[slot][4];
            } else {
               this.bannerLeaving = true;
            }
         }
      }

      if (!this.aimingEnabled) {
         ++this.actors[slot][4];
      }
      if (this.aimingEnabled && this.timeLeft <= 0) {
         this.attemptFailed = true;
         this.bannerLeaving = true;
      }

      if (this.actors[slot][10] == 1) {
         // Aiming fires only for playerGender 0 or 1. Any other value never aims.
         if (this.playerGender == 0 && super.elapsedOf(slot) >= 600 || this.playerGender == 1 && super.elapsedOf(slot) >= 600) {
            // Both points are shifted left by 8, so angleBetween matches in 1/256-pixel steps and
            // its tolerance of 512 equals two pixels.
            this.shotAngle = angleBetween(this.actors[0][1] + 20 << 8, this.actors[0][2] - 34 << 8, this.actors[2][1] << 8, this.actors[2][2] << 8);
            this.shotDistance = distanceScaled(this.actors[0][1] + 20 << 8, this.actors[0][2] - 34 << 8, this.actors[2][1] << 8, this.actors[2][2] << 8);
            this.actors[slot][12] = ringForDistance(this.shotDistance);
            this.actors[slot][11] = 1;
            this.actors[0][3] = 7;
            super.setAnimation(0, 13312, 7);
            // This must come after the angle and distance above, which read the archer's old x.
            // The arrow placement below then starts from this new x of 64.
            this.actors[0][1] = 64;
            if (this.actors[slot][12] != -1) {
               this.arrowX = this.actors[0][1] + getCosComponent(radiusForRing(this.actors[slot][12]), this.shotAngle);
               this.arrowY = this.actors[0][2] - 15 + getSinComponent(radiusForRing(this.actors[slot][12]), this.shotAngle);
            }

            (new StringBuffer("archeryAngle\t")).append(this.shotAngle).append("\t").append(this.shotDistance).append("\t\t").append(this.actors[slot][12]).append("\t").append(this.arrowX).append("\t\t").append(this.arrowY).toString();
         }

         if (this.actors[slot][11] == 1) {
            if (this.actors[slot][12] != -1 && !this.attemptFailed) {
               this.actors[3][3] = 4;
               super.setAnimation(3, 13312, 4);
               this.actors[3][1] = this.arrowX;
               this.actors[3][2] = this.arrowY;
            } else {
               this.attemptFailed = true;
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
         super.drawSprite(graphics, this.stageSpriteSets[1], 22528, 92, 0, 35 * (row + 1) - row * 10, 0);
      }

      graphics.setColor(9616923);
      fillOpaqueTriangle(graphics, 0, 70, 19, 128, 0, 128);
      fillOpaqueTriangle(graphics, 128, 70, 109, 128, 128, 128);
   }

   private void updateClayShooting(int slot) {
      // Phase field 6 steps through the sequence: 0 waits 20 frames, 1 picks an archer, 2
      // launches, 3 queues the event, 4 swaps frames, and 5 loops back to 1.
      if (this.actors[slot][5] >= 20 && this.actors[slot][6] == 0) {
         this.actors[slot][6] = 1;
         this.actors[slot][5] = 0;
      } else {
         ++this.actors[slot][5];
      }

      if (this.actors[slot][6] == 1) {
         // The chosen value indexes actors directly and is compared with 0, 1 and 2 below, where
         // slot 3 gets a frame to match it.
         this.actors[slot][8] = randomRange(0, 2);
         this.launcherIndex = this.actors[slot][8];
         this.actors[this.launcherIndex][3] = 1;
         super.setAnimation(this.launcherIndex, 11264, 1);
         this.actors[slot][6] = 2;
         if (this.launcherIndex == 0) {
            this.actors[3][3] = 7;
            super.setAnimation(3, 11264, 7);
         } else if (this.launcherIndex == 1) {
            this.actors[3][3] = 3;
            super.setAnimation(3, 11264, 3);
         } else if (this.launcherIndex == 2) {
            this.actors[3][3] = 9;
            super.setAnimation(3, 11264, 9);
         }
      }

      if (super.elapsedOf(this.launcherIndex) >= 150 && this.actors[slot][6] == 2) {
         this.actors[slot][9] = 0;
         super.setAnimation(4, 11264, 5);
         // The projectile in slot 4 starts at the chosen archer's position.
         this.actors[4][1] = this.actors[this.launcherIndex][1];
         this.actors[4][2] = this.actors[this.launcherIndex][2];
         this.actors[slot][6] = 3;
      }

      if (super.elapsedOf(slot) >= 600 && this.actors[slot][6] == 3) {
         if (this.launcherIndex == 0) {
            this.actors[3][3] = 7;
            super.setAnimation(3, 11264, 7);
         } else if (this.launcherIndex == 1) {
            this.actors[3][3] = 3;
            super.setAnimation(3, 11264, 3);
         } else if (this.launcherIndex == 2) {
            this.actors[3][3] = 9;
            super.setAnimation(3, 11264, 9);
         }

         super.setAnimation(984, 11264, 6);
         // The event is placed 63 pixels above the projectile.
         queueEvent(19, 0, this.actors[4][1], this.actors[4][2] - 63, 0, 0, 0);
         this.actors[slot][6] = 4;
      }

      if (this.actors[slot][6] == 4 && super.elapsedOf(984) >= 1000) {
         this.actors[this.launcherIndex][3] = 2;
         super.setAnimation(this.launcherIndex, 11264, 2);
         this.actors[slot][6] = 5;
      }

      if (this.actors[this.launcherIndex][3] == 2) {
         // This is true while the archer animation's elapsed value is in 80 to 119, which can span
         // several frames.
         if (super.elapsedOf(this.launcherIndex) / 40 == 2) {
            resetEventQueue();
         }

         if (this.actors[3][12] == 15) {
            this.gameOver = true;
         }
      }

      if (this.timeLeft <= 0) {
         this.gameOver = true;
      }

      if (super.elapsedOf(this.launcherIndex) >= 150 && this.actors[slot][6] == 5) {
         resetEventQueue();
         this.actors[slot][6] = 1;
         this.actors[3][10] = 0;
         this.actors[slot][9] = 1;
      }

   }

   private void updateRacers(Graphics graphics) {
      this.drawSceneBase(graphics);
      // Only slots with actors[slot][7] above 0 run a stage update, but the drawing after the
      // switch also runs for slots that fail this test.
      for (int slot = 0; slot < this.actors.length; slot++) {
         if (this.actors[slot][7] > 0) {
            switch (this.stageIndex) {
               case 0:
                  this.updateClayShooting(slot);
                  break;
               case 1:
                  if (this.actors[1][11] == 1) {
                     continue;
                  }
                  this.updateArchery(graphics, slot);
                  break;
               case 2:
                  this.updateShortBoatRace(graphics, slot);
                  break;
               case 3:
                  this.updateLongBoatRace(graphics, slot);
                  break;
               case 4:
                  if (!playFinished) {
                     this.updateSprintRow(graphics, slot);
                     break;
                  }
                  this.finishRaceOrJump();
                  continue;
               case 5:
                  if (!playFinished) {
                     this.updateHurdlesRow(graphics, slot);
                     break;
                  }
                  // Setting slot to the array length ends the loop after this continue, so
                  // finishRaceOrJump runs once in stage 5.
                  slot = this.actors.length;
                  this.finishRaceOrJump();
                  continue;
               case 6:
                  this.updateLongJump(graphics, slot);
                  break;
               case 7:
               case 8:
                  this.updateThrow(graphics, slot);
                  break;
               case 9:
                  this.updateTripleJump(graphics, slot);
                  break;
               case 10:
                  if (!playFinished) {
                     this.updateFirstRoutine(graphics, slot);
                     if (this.actors[slot][6] != 6 && (this.actors[slot][6] != 5 || this.transitionPhase != 1)) {
                        break;
                     }
                     this.drawScoreLine(graphics);
                     continue;
                  }
                  this.finishRoutine();
                  continue;
               case 11:
                  this.updateRings(graphics, slot);
                  break;
               case 12:
                  if (!playFinished) {
                     this.updateSecondRoutine(graphics, slot);
                     if (this.actors[slot][6] != 16 && (this.actors[slot][6] != 15 || this.transitionPhase != 1)) {
                        break;
                     }
                     this.drawScoreLine(graphics);
                     continue;
                  }
                  this.finishRoutine();
                  continue;
               default:
                  break;
            }
         }
         if (this.stageIndex != 4 && this.stageIndex != 5) {
            if (this.stageIndex != 6 && this.stageIndex != 9) {
               if (this.stageIndex == 7 || this.stageIndex == 8) {
                  // Stages 7 and 8 freeze animation once time runs out. Slot 0 is drawn only until
                  // throwReleased, after which drawBackground covers the screen.
                  if (this.timeLeft > 0) {
                     super.advanceAnimation(slot, this.animStep);
                  }
                  if (!this.throwReleased && slot == 0) {
                     super.drawSprite(graphics, this.stageSpriteSets[1], slot, this.actors[slot][1], this.actors[slot][2], 0);
                  }
                  this.drawStageOverlay(slot, graphics);
                  continue;
               }
               if (this.stageIndex == 4) {
                  continue;
               }
               if (this.stageIndex != 3 && this.stageIndex != 2) {
                  if (this.stageIndex == 1) {
                     if (slot == 2) {
                        if (this.actors[1][10] == 0 && this.actors[1][4] == 0) {
                           super.advanceAnimation(2, this.animStep);
                        }
                        this.actors[2][1] += super.animDx;
                        this.actors[2][2] += super.animDy;
                        if (this.actors[1][11] == 0) {
                           super.drawSprite(graphics, this.stageSpriteSets[1], slot, this.actors[slot][1], this.actors[slot][2], 0);
                        }
                     } else {
                        super.advanceAnimation(slot, this.animStep);
                        if (this.actors[1][11] == 0 && slot == 3 || this.actors[1][11] == 1 && slot == 3 && this.attemptFailed) {
                           continue;
                        }
                        super.drawSprite(graphics, this.stageSpriteSets[1], slot, this.actors[slot][1], this.actors[slot][2], 0);
                     }
                  }
               } else if (this.stageIndex == 3) {
                  super.advanceAnimation(slot, 1);
                  // In stage 3, slot 3 moves only while it plays animation 3 with playerGender 0, and animation 7
                  // otherwise.
                  if (slot == 3 && this.actors[3][3] == (this.playerGender == 0 ? 3 : 7)) {
                     this.actors[3][1] += super.animDx;
                  }
               } else {
                  if (this.stageIndex == 2) {
                     super.advanceAnimation(slot, 10);
                  } else {
                     super.advanceAnimation(slot, this.animStep + this.boatAnimOffsets[slot]);
                  }
                  if (slot == 3 && this.actors[3][3] == (this.playerGender == 0 ? 2 : 5)) {
                     this.actors[3][1] += super.animDx;
                     this.actors[3][2] += super.animDy;
                  }
               }
               if (this.stageIndex == 10 || this.stageIndex == 12 || this.stageIndex == 11) {
                  super.advanceAnimation(slot, this.animStep);
                  super.drawSprite(graphics, this.stageSpriteSets[1], slot, this.actors[slot][1], this.actors[slot][2], 0);
               }
               if (this.stageIndex == 0) {
                  if (slot == 4) {
                     if (this.actors[3][9] == 1) {
                        continue;
                     }
                     if (this.actors[3][10] == 0) {
                        super.advanceAnimation(slot, this.animStep);
                     }
                     this.actors[4][1] += super.animDx;
                     this.actors[4][2] += super.animDy;
                     if (this.actors[3][10] == 0) {
                        super.drawSprite(graphics, this.stageSpriteSets[1], slot, this.actors[slot][1], this.actors[slot][2], 0);
                     }
                  } else {
                     super.advanceAnimation(slot, this.animStep);
                     super.drawSprite(graphics, this.stageSpriteSets[1], slot, this.actors[slot][1], this.actors[slot][2], 0);
                  }
               }
               if (this.stageIndex == 3 || this.stageIndex == 2) {
                  if ((this.actors[3][4] != -1 && this.actors[3][4] != -2 && this.stageIndex == 3 || this.actors[3][4] != -1 && this.actors[3][4] != -2 && this.stageIndex == 2)
                        && slot != 3 && (this.actors[3][4] != -1 && this.stageIndex == 3 || this.actors[3][4] != -1 && this.stageIndex == 2) && !this.falseStarted) {
                     this.updateRivalBoat(slot);
                  }
                  super.drawSprite(graphics, this.stageSpriteSets[1], slot, this.actors[slot][1] - this.cameraOffset, this.actors[slot][2] - this.cameraOriginY, 0);
                  if (this.actors[slot][1] < this.level.columns * 8) {
                     this.checkArrival(slot);
                  }
                  if (this.isAllFinished()) {
                     // The finished scene is held for 51 more frames before the game ends.
                     if (this.actors[3][5] <= 50) {
                        this.actors[3][5]++;
                     } else {
                        // This packs three counters into decimal fields: 2, 5 and 7 give 20507. It
                        // holds only while the second and third stay below 100.
                        this.score = this.clockMinutes * 10000 + this.clockSeconds * 100 + this.centiseconds;
                        this.gameOver = true;
                     }
                  }
                  this.drawProgress(slot, graphics);
               }
            } else {
               this.actors[slot][1] += wrapShift;
               super.drawSprite(graphics, this.stageSpriteSets[1], slot, viewOffsetX + this.actors[slot][1] - cameraScrollX, viewOffsetY + this.actors[slot][2] - cameraScrollY, 0);
               if (this.actors[slot][0] != -1) {
                  continue;
               }
            }
         } else {
            if (this.actors[slot][4] == 1) {
               this.actors[slot][1] += wrapShift;
               super.drawSprite(graphics, this.stageSpriteSets[1], slot, viewOffsetX + this.actors[slot][1] - cameraScrollX, viewOffsetY + this.actors[slot][2] - cameraScrollY, 0);
            }
            if (this.actors[slot][0] != -1) {
               continue;
            }
         }
         this.drawStageOverlay(slot, graphics);
      }
      // wrapShift is added to slot x values in stages 4, 5, 6 and 9 during this pass, then
      // cleared so each shift applies to one frame only.
      wrapShift = 0;
   }

   private boolean isAllFinished() {
      boolean allFinished = false;
      if (this.actors[3][10] == 1 && this.actors[0][8] == 1 && this.actors[1][8] == 1 && this.actors[2][8] == 1) {
         allFinished = true;
      }

      return allFinished;
   }

   private void drawPanel(Graphics graphics, int width, int y, int fillColor, int height) {
      super.setFont(this.capsFont);
      graphics.setColor(0);
      // Two triangles fill a box centred on x 64 with 8 pixels of padding on each side. A width of
      // 40 starts the fill at x 36.
      fillTriangle(graphics, 64 - (width >> 1) - 8, y + 1, 64 - (width >> 1) - 8, y + 1 + height, 64 + (width >> 1) + 8, y + 1 + height, fillColor);
      fillTriangle(graphics, 64 - (width >> 1) - 8, y + 1, 64 + (width >> 1) + 8, y + 1, 64 + (width >> 1) + 8, y + 1 + height, fillColor);
      graphics.setColor(16777215);
      // The white outline sits one pixel outside the fill on the left and top.
      graphics.drawRect(64 - (width >> 1) - 9, y, width + 16, height + 1);
   }
	public boolean gate1;
	public int timer;
	public short[][][] tileMaps;
	public int font_width;
	public int font_type = 20;
	public int sprite_Width = 10;
	public boolean balanced;
	public boolean dead;
	public boolean cancel;
	public byte fly2_frame = 0;
	public boolean countdownHidden;
	public boolean raceTimedOut;
	public int screenMode;

	private void drawProgress(int r, Graphics g) {
		// The bar is centred on x 64: a map of 200 columns gives barLength 20 and nh 44, so the end lines fall at x
		// 54 and x 74.
		int barLength = level.columns / 10;
		int nh = 64 - (barLength >> 1) - 10;
		if (stageIndex == 3 && (r == 4 || r == 5))  return;
		if (r == 0) {
			setFont(capsFont);
			if (screenMode == 3) {
				drawPanel(g, measureText(getString(127)) + 35, 5, 255, 13);
			} else {
				drawPanel(g, measureText(getString(127)), 5, 255, 13);
			}
		}
		// The progress bar is drawn only once racer 3 has left state -1, and while it is in its
		// stage's countdown state (2 on stage 2, 3 on stage 3) only after its tick counter reaches
		// 60.
		if (actors[3][4] != -1 && ((actors[3][4] == 2 && actors[3][5] >= 60 && stageIndex == 2) || (actors[3][4] == 3 && actors[3][5] >= 60 && stageIndex == 3) || (actors[3][4] != 2 && stageIndex == 2) || (actors[3][4] != 3 && stageIndex == 3))) {
			g.setColor(0xffff00);                      /* yellow */
			g.drawLine(nh + 10, 6, nh + 10, 6 + 12);
			g.drawLine(nh + 10 + barLength, 6, nh + 10 + barLength, 6 + 12);
			if (r == 3) {
				g.setColor(0xff0000);
				g.drawRect(nh + ((actors[r][1] >> 3) / 10 - 1) + 10, 6 + (2 + r * 2),        1, 1);
			}
			if (r == 3) {
				g.setColor(0xff0000);
			} else {
				g.setColor(0xffff00);       /* yellow */
			}
			// Position >> 3 / 10 uses the same scale as barLength; a racer at level.columns * 8 (the track end) lands on the
			// right-hand line (nh + 10 + barLength).
			g.fillRect(nh + ((actors[r][1] >> 3) / 10) + 10, 6 + (2 + r * 2),        1, 1);
		}
		// The countdown shows while racer 3 is still in state -1 or in that countdown state,
		// unless countdownHidden is set.
		if ((((actors[3][4] == -1 || actors[3][4] == 2) && stageIndex == 2) || ((actors[3][4] == -1 || actors[3][4] == 3) && stageIndex == 3)) && !countdownHidden) {
			drawCountdown(g);
		}
	}

	private void checkArrival(int r) {
		int trackEnd = level.columns * 8;
		if (((actors[r][1] + 106 >= trackEnd) && stageIndex == 3)  || ((actors[r][1] + 58 >= trackEnd) && stageIndex == 2)) {
			if (r != 3 && !isAllFinished()) {
				actors[r][8] = 1;
			}
		}
		// arrivalCounted makes this run once per race. The sum counts how many of actors 0 to 2 had already
		// set their arrival flag, 0 to 3, when racer 3 reached the line.
		if (((actors[3][1] + 58 >= trackEnd) && stageIndex == 2)  || ((actors[3][1] + 106 >= trackEnd) && stageIndex == 3)) {
			if (arrivalCounted == 0) {
				arrivalCounted = 1;
				actors[3][9] = actors[0][8] + actors[1][8] + actors[2][8];
			}
		}
	}

	private void updateRivalBoat(int r) {
		// Speed is adjusted only when the tick counter is a multiple of 10, counting tick 0.
		if (actors[r][5] % 10 == 0) {
			// This return comes before the tick counter advances, so on stage 3 actors 4 and 5
			// stop here on every call once their counter is a multiple of 10.
			if (stageIndex == 3 && (r == 4 || r == 5))  return;
			if (actors[r][4] < 3) {
				actors[r][4] = actors[r][4] + 2;
				boatAnimOffsets[r] += 5;
			}
			if (actors[r][4] >= 3) {
				short s = 0;
				if (difficulty==2) {
					s = randomRange(0, 1);
				}
				if (s == 0) {
					if (difficulty==2) {
						actors[r][4] = actors[r][4] + 2;
					}
					if (difficulty==2 && actors[r][4] >= 14) {
						actors[r][4] = 14;
					}
					boatAnimOffsets[r] += 15;
					if (boatAnimOffsets[r] >= 0) {
						boatAnimOffsets[r] = 0;
					}
				} else {
					actors[r][4]--;
					boatAnimOffsets[r] -= 5;
					if (boatAnimOffsets[r] <= -50) {
						boatAnimOffsets[r] = -50;
					}
				}
			}
		}
		actors[r][5]++;
		int level_s = level.columns * 8;
		// A racer moves only while its front edge, position plus 106 on stage 3 or 58 on stage 2,
		// is less than 320 past the track end. Otherwise it is given its stop animation.
		if (((actors[r][1] + 106) < (level_s + 320)  && stageIndex == 3)  || ((actors[r][1] + 58) < (level_s + 320)  && stageIndex == 2)) {
			actors[r][1] = actors[r][1] + actors[r][4];
		} else {
			if (stageIndex == 3) {
				actors[r][3] = playerGender == 0 ? 0 : 4;
				setAnimation(r, 28672, playerGender == 0 ? 0 : 4);
			} else if (stageIndex == 2) {
				actors[r][3] = playerGender == 0 ? 0 : 3;
				setAnimation(r, 29696, playerGender == 0 ? 0 : 3);
			}
		}
		if (((actors[3][1] + 106) < level_s)  && (((actors[r][1] + 58) > (level_s)  && stageIndex == 2 ) || ((actors[r][1] + 106) > (level_s)  && stageIndex == 3)) &&(r != 3)) {
			actors[r][8] = 1;
		}
		if (actors[r][6] == 0) {
			if (stageIndex == 3) {
				actors[r][3] = playerGender == 0 ? 1 : 5;
				setAnimation(r, 28672, actors[r][3]);
			} else if (stageIndex == 2) {
				actors[r][3] = playerGender == 0 ? 1 : 4;
				setAnimation(r, 29696, playerGender == 0 ? 1 : 4);
			}
			actors[r][6] = 1;
		}
		if (((elapsedOf(r) >= 600)  && stageIndex == 3 ) || (elapsedOf(r) >= 400  && stageIndex == 2)) {
			if (actors[r][6] == 1) {
				if (stageIndex == 3) {
					actors[r][3] = playerGender == 0 ? 2 : 6;
					setAnimation(r, 28672, playerGender == 0 ? 2 : 6);
				} else if (stageIndex == 2) {
					actors[r][3] = playerGender == 0 ? 1 : 4;
					setAnimation(r, 29696, playerGender == 0 ? 1 : 4);
				}
				actors[r][6] = 2;
			}
		}
		if (((elapsedOf(r) >= 750)  && stageIndex == 3 ) || (elapsedOf(r) >= 400  && stageIndex == 2)) {
			if (actors[r][6] == 2) {
				if (stageIndex == 3) {
					actors[r][3] = playerGender == 0 ? 2 : 6;
					setAnimation(r, 28672, playerGender == 0 ? 2 : 6);
				} else if (stageIndex == 2) {
					actors[r][3] = 1;
					setAnimation(r, 29696, playerGender == 0 ? 1 : 4);
				}
			}
		}
	}

	private void drawCountdown(Graphics g) {
		// The three messages show for ticks 20 to 29, 40 to 49 and 60 to 69; nothing is drawn in
		// the gaps.
		if (actors[3][5] >= 20 && actors[3][5] < 30) {
			drawText(g, getString(127), 64, 10, 17, 1, 2);
		} else if (actors[3][5] >= 40 && actors[3][5] < 50) {
			drawText(g, getString(128), 64, 10, 17, 1, 2);
		} else if (actors[3][5] >= 60 && actors[3][5] < 70) {
			drawText(g, getString(130), 64, 10, 17, 1, 2);
		}
	}

	private void updateShortBoatRace(Graphics g, int r) {
		drawTimer(g);
		// Returning right after endRace stops any further movement or drawing for this racer in
		// the same frame.
		if (clockSeconds >= 35) {
			endRace();
			screenState = 38;
			setSoftkeys(4);
			raceTimedOut = true;
			return;
		}
		if (actors[r][4] == -1) {
			if (!falseStarted) {
				drawBobbingArrow(g, 56, 132);
			}
			actors[r][5]++;
		}
		if (!falseStarted) {
			if (actors[r][4] != -1) {
				actors[r][6] = getBoatSpeed();
				boatAnimOffsets[r] = getStrokeAnimOffset();
			}
			// cameraOffset follows the racer's front edge by its speed and is clamped to 0..4992. At
			// position 100 it advances while cameraOffset is below 65.
			if ((actors[r][1] + 64 + 29) > (cameraOffset + 128)) {
				cameraOffset += actors[r][6];
				cameraOffset = clamp(cameraOffset, 0, 4992);
			}
			// Flag [8] keeps this start transition to one frame; state 0 clears it so it can fire
			// again.
			if (actors[r][6] == 1 && actors[r][8] == 0) {
				actors[r][4] = 1;
				actors[r][3] = playerGender == 0 ? 1 : 4;
				setAnimation(r, 29696, playerGender == 0 ? 1 : 4);
				actors[r][8] = 1;
			}
			int level_s = level.columns * 8;
			if ((actors[r][1] + 58) < (level_s + 320)) {
				actors[r][1] = actors[r][1] + actors[r][6];
			} else {
				actors[r][3] = playerGender == 0 ? 0 : 3;
				setAnimation(r, 29696, playerGender == 0 ? 0 : 3);
			}
			if ((actors[r][1]  + 58) > (level_s)) {
				actors[r][10] = 1;
			}
			// This runs only while the tick counter is 0 and the racer is still before the track
			// end. Setting the counter to 1 afterwards queues at most one event per run; the
			// slots alternate between x 11 and x 210.
			if ((actors[r][5] == 0) && ((actors[r][1]     + 58) < level_s)) {
				// alternate the event between the left and right slot
				if (promptSide == 0) {
					promptSide = 1;
				} else {
					promptSide = 0;
				}
				if (promptSide == 0) {
					promptDigit = 4;
					// Addition binds tighter than shift, so this is 1 << (16 + promptDigit); digit 4
					// sets bit 20 and digit 6 sets bit 22, before OR-ing in flagBit of the same
					// index.
					promptKeyMask = 1 << 16 + promptDigit | flagBit(16 + promptDigit);
				} else {
					promptDigit = 6;
					promptKeyMask = 1 << 16 + promptDigit | flagBit(16 + promptDigit);
				}
				if (promptDigit == 4) {
					queueEvent(15, promptKeyMask,11, 288, 0,0, promptDigit);
				} else if (promptDigit == 6) {
					queueEvent(15, promptKeyMask,210, 288, 0,0, promptDigit);
				}
				actors[r][5] = 1;
			}
		}
		switch (actors[r][4]) {
		case 0:
			actors[r][8] = 0;
			break;
		case 1: {
			if (actors[r][6] < 1) {
				actors[r][4] = 0;
				actors[r][3] = playerGender == 0 ? 0 : 3;
				setAnimation(r, 29696, playerGender == 0 ? 0 : 3);
			}
			// Each time its animation has run 400 ms (elapsedOf), the state-1 animation restarts. The stop
			// just above resets the elapsed time, so a stopped racer is not put back into state 1 here.
			if (elapsedOf(r) >= 400) {
				actors[r][4] = 1;
				actors[r][3] = playerGender == 0 ? 1 : 4;
				setAnimation(r, 29696, playerGender == 0 ? 1 : 4);
			}
			break;
		}
		}
	}

	private void updateLongBoatRace(Graphics g, int r) {
		drawTimer(g);
		int level_s = level.columns * 8;
		if (clockSeconds >= 35) {
			endRace();
			screenState = 38;
			setSoftkeys(4);
			raceTimedOut = true;
			return;
		}
		if (actors[r][4] == -1) {
			if (!falseStarted) {
				drawBobbingArrow(g, 65, 119);
			}
			// While the racer waits in state -1, actors 4 and 5 are held 35 units before the
			// track end.
			actors[4][1] = level_s - 35;
			actors[5][1] = level_s - 35;
			actors[r][5]++;
		}
		if (!falseStarted) {
			if (actors[r][4] != -1) {
				actors[r][6] = getBoatSpeed();
				boatAnimOffsets[r] = getStrokeAnimOffset();
			}
			if ((actors[r][1] + 64 + 53) > (cameraOffset + 128)) {
				cameraOffset += actors[r][6];
				cameraOffset = clamp(cameraOffset, 0, 4992);
			}
			if (actors[r][6] == 1 && actors[r][8] == 0) {
				actors[r][4] = 1;
				actors[r][3] = playerGender == 0 ? 1 : 5;
				setAnimation(r, 28672, playerGender == 0 ? 1 : 5);
				actors[r][8] = 1;
			}
			if ((actors[r][1] + 106) < (level_s + 320)) {
				actors[r][1] = actors[r][1] + actors[r][6];
			} else {
				actors[r][3] = playerGender == 0 ? 0 : 4;
				setAnimation(r, 28672, playerGender == 0 ? 0 : 4);
			}
			if ((actors[r][1] + 106) > level_s) {
				actors[r][10] = 1;
			}
			if ((actors[r][5] == 0) && ((actors[r][1] + 106) < level_s)) {
				// alternate the event between the left and right slot
				if (promptSide == 0) {
					promptSide = 1;
				} else {
					promptSide = 0;
				}
				if (promptSide == 0) {
					promptDigit = 4;
					promptKeyMask = 1 << 16 + promptDigit | flagBit(16 + promptDigit);
				} else {
					promptDigit = 6;
					promptKeyMask = 1 << 16 + promptDigit | flagBit(16 + promptDigit);
				}
				if (promptDigit == 4) {
					queueEvent(15, promptKeyMask,11, 288, 0,0, promptDigit);
				}  else if (promptDigit == 6) {
					queueEvent(15, promptKeyMask,210, 288, 0,0, promptDigit);
				}
				actors[r][5] = 1;
			}
		}
		switch (actors[r][4]) {
		case 0:
			actors[r][8] = 0;
			break;
		case 1:
			if (actors[r][6] < 1 &&  getAnimationStep(r) == 4) {
				actors[r][4] = 0;
				actors[r][3] = playerGender == 0 ? 0 : 4;
				setAnimation(r, 28672, playerGender == 0 ? 0 : 4);
			}
			if (elapsedOf(r) >= 600) {
				actors[r][4] = 2;
				actors[r][3] = playerGender == 0 ? 2 : 6;
				setAnimation(r, 28672, playerGender == 0 ? 2 : 6);
			}
			break;
		case 2:
			if (elapsedOf(r) >= 750) {
				if (actors[r][6] > 1) {
					actors[r][4] = 2;
					actors[r][3] = playerGender == 0 ? 2 : 6;
					setAnimation(r, 28672, playerGender == 0 ? 2 : 6);
				} else {
					actors[r][4] = 1;
					actors[r][3] = playerGender == 0 ? 1 : 5;
					setAnimation(r, 28672, playerGender == 0 ? 1 : 5);
				}
			}
			break;
		}
	}

	private void buildScoreTable() {
		if (playerGender == 0) {
			nameIndices = pickUniqueRandoms(0, maleNames.length);
		} else {
			nameIndices = pickUniqueRandoms(0, femaleNames.length);
		}
		int scoreDrop = 0;
		if (stageIndex == 3 || stageIndex == 2) {
			buildTimeTable();
		} else if (stageIndex == 0 || stageIndex == 1 || stageIndex == 7 || stageIndex == 8 || stageIndex == 11) {
			rowScores[0] = eventParameters[stageIndex][1];
			for (int i = 1; i < TOTAL_ROWS; ++i) {
				rowFlagCols[i] = randomRange(0, 4);
				rowFlagRows[i] = randomRange(0, 5);
				rowCountries[i] = countryCodes[rowFlagRows[i]][rowFlagCols[i]];
				if (stageIndex == 7 || stageIndex == 8) {
					scoreDrop = randomRange(25 + i * 15, 30 + i * 15);
				} else if (stageIndex == 1) {
					scoreDrop = randomRange(0 + i * 2, 1 + i * 2) * 2 * 100;
				} else if (stageIndex == 0) {
					scoreDrop = randomRange(0 + i * 2, 1 + i * 2) * 2 * 100;
				} else {
					scoreDrop = randomRange(5 + i * 5, 10 + i * 5);
				}
				// scoreDrop grows with i, so scores fall down the table. On stages 7 and 8, row 1
				// subtracts between 40 and 45.
				rowScores[i] = eventParameters[stageIndex][1] - scoreDrop;
				// Rule type 3 splits at 100 (1234 gives 12 and 34); other types split at 10.
				int score_m = eventParameters[stageIndex][0] == 3 ? (rowScores[i] / 100) : (rowScores[i] / 10);
				int score_s = eventParameters[stageIndex][0] == 3 ? (rowScores[i] % 100) : (rowScores[i] % 10);
				// For the split at 10, a first part of 10 always shows 0 as its second part.
				if (score_m == 10 && !(eventParameters[stageIndex][0] == 3)) {
					score_s = 0;
				}
				if (playerGender == 0) {
					String s="\t\t"+ maleNames[nameIndices[i]] + "\t" + rowCountries[i] + "\t\t" + score_m + ":" + score_s + "\t" + eventParameters[stageIndex][1] + "\t" + rowScores[i] + "\t" + i;
				} else {
					String s="\t\t"+ femaleNames[nameIndices[i]] + "\t" + rowCountries[i] + "\t\t" + score_m + ":" + score_s + "\t" + eventParameters[stageIndex][1] + "\t" + rowScores[i] + "\t" + i;
				}
			}
		}
	}

	private void randomizeCountries() {
		for (int s = 0; s < rowCountries.length; s++) {
			rowFlagCols[s] = randomRange(0, 4);
			rowFlagRows[s] = randomRange(0, 5);
			rowCountries[s] = countryCodes[rowFlagRows[s]][rowFlagCols[s]];
		}
	}

	/** Fills the ranking table with random steps away from the stage's target value. */
	private void generateScores() {
		if (playerGender == 0) {
			nameIndices = pickUniqueRandoms(0, maleNames.length);
		} else {
			nameIndices = pickUniqueRandoms(0, femaleNames.length);
		}
		randomizeCountries();
		int start = eventParameters[stageIndex][1], s, end = start;
		highScores[0] = start;
		// Type 0 ranks upward from the target in steps of up to 50, types 2 and 4 downward. Other
		// types leave earlier entries in highScores[1..] as they were.
		if (eventParameters[stageIndex][0] == 0) {
			for (int i =1; i < highScores.length;++i) {
				s = 0;
				s = randomRange(0, 50);
				highScores[i] = end + s;
				// A zero step is drawn again only once, so equal neighbours can still occur.
				if (highScores[i] == end) {
					s = randomRange(0, 50);
					highScores[i] = end + s;
				}
				end = highScores[i];
			}
		} else if (eventParameters[stageIndex][0] == 2) {
			for (int i =1; i < highScores.length;++i) {
				s = 0;
				s = randomRange(0, 50);
				highScores[i] = end - s;
				if (highScores[i] == end) {
					s = randomRange(0, 50);
					highScores[i] = end - s;
				}
				end = highScores[i];
			}
		} else if (eventParameters[stageIndex][0] == 4) {
			for (int i =1; i < highScores.length;++i) {
				s = 0;
				s = randomRange(0, 50);
				highScores[i] = end - s;
				if (highScores[i] == end) {
					s = randomRange(0, 50);
					highScores[i] = end - s;
				}
				end = highScores[i];
			}
		}
	}

	private void buildTimeTable() {
		if (playerGender == 0) {
			nameIndices = pickUniqueRandoms(0, maleNames.length);
		} else {
			nameIndices = pickUniqueRandoms(0, femaleNames.length);
		}
		int end = TOTAL_ROWS;
		rowFlagCols[0] = countryColumn;
		rowFlagRows[0] = countryRow;
		// rowFlagRows[0] and rowFlagCols[0] index countryCodes like the random rows (columns 0..4, rows 0..5) and
		// must stay within its bounds.
		rowCountries[0] = countryCodes[rowFlagRows[0]][rowFlagCols[0]];
		rowScores[0] = eventParameters[stageIndex][1];
		// Splits the score into x:yy.mm: 12345 gives 1, 23 and 45, and rowTimes rebuilds
		// 12345.
		rowMinutes[0] = rowScores[0] / 10000;
		rowSeconds[0] = (rowScores[0] - rowMinutes[0] * 10000) / 100;
		centis[0] = rowScores[0] % 100;
		rowTimes[0] = rowMinutes[0] * 10000 + rowSeconds[0] * 100 + centis[0];
		String line = "\t\t" + (playerGender == 0 ? maleNames[nameIndices[0]] :  femaleNames[nameIndices[0]]) + "\t" + nameIndices[0] + "\t" + rowCountries[0] + "\t\t" + rowMinutes[0] + ":" + rowSeconds[0] + "." + centis[0] + "  " + rowTimes[0];
		for (int i = 1; i < end; i++) {
			rowFlagCols[i] = randomRange(0, 4);
			rowFlagRows[i] = randomRange(0, 5);
			rowCountries[i] = countryCodes[rowFlagRows[i]][rowFlagCols[i]];
			// Each row adds about 190 + 10*i to the target, so later rows are slower: row 1 draws
			// from 200 to 210.
			rowScores[i] = eventParameters[stageIndex][1] + randomRange(190 + 10 * i, 200 + 10 * i);
			rowMinutes[i] = rowScores[i]/10000;
			rowSeconds[i] = rowScores[i] / 100;
			centis[i] = rowScores[i] % 100;
			rowTimes[i] = rowMinutes[i] * 10000 + rowSeconds[i] * 100 + centis[i];
			// For rows after the first, rowSeconds is the whole score / 100. Any value of 60 or more
			// is replaced at random, so rowTimes is rebuilt after this.
			if (rowSeconds[i] >= 60) {
				rowSeconds[i] = randomRange(0, 59);
			}
			String s = rowSeconds[i] + "";
			if (rowSeconds[i] < 10) {
				s = "0" + rowSeconds[i];
			}
			rowTimes[i] = rowMinutes[i] * 10000 + rowSeconds[i] * 100 + centis[i];
			String l;
			 if (playerGender == 0) {
				  l="\t\t"+maleNames[nameIndices[i]] + "\t" + nameIndices[i] + "\t" + rowCountries[i]+ "\t\t" + rowMinutes[i] + ":" + s + "." + centis[i] + "  " + rowTimes[i];
			 } else {
				 l="\t\t"+femaleNames[nameIndices[i]] + "\t" + nameIndices[i] + "\t" + rowCountries[i] + "\t\t" + rowMinutes[i] + ":" + s + "." + centis[i] + "  " + rowTimes[i];
			 }
		}
	}

	private void releaseResources() {
		if (stageSpriteSets[1] != null) {
			stageSpriteSets[1] = null;
		}
		clearUnpinnedCaches();
	}

    /**
     * Per-frame state machine for one racer. State 0 is the intro, 1 spawns arrows before play, 2
     * takes input, 3 plays the chosen animation, 4 shows results, 5 is the cutscene, 6 draws only
     * the backdrop and 7 shows text 150 with lastText. Animations come from bank 16384.
     * updateSecondRoutine is the same machine on bank 24576 with states 10 to 18.
     */
    private void updateFirstRoutine(Graphics graphics, int index) {
        // actors[index][6] holds the current state, actors[index][5] its counter
        int state = actors[index][6];
        drawGround(graphics);
        switch (state) {
            case 0: {
                drawBackdrop(graphics);
                // The layout is built only on the first frame. The state lasts 21 frames because
                // the counter must exceed 20.
                if (actors[index][5] == 0) {
                    queueRoutineTargets();
                }
                actors[index][5]++;
                if (actors[index][5] > 20) {
                    actors[index][5] = 0;
                    actors[index][6] = 1;
                    moveIndex = 0;
                    furthestMove = 0;
                    // gauge is derived as nextLevel + 40, so -40 here starts it at 0.
                    nextLevel = -40;
                    currentAnim = 1;
                    setAnimation(index, 16384, 1);
                    selectedIndex = 4;
                    lockA = selectedIndex == 4 ? 10 : 200;
                    warmUpArrowType = 3;
                    spawnSide = 0;
                    extraSpawnDelay = 20;
                    arrowCycleIndex = 0;
                    return;
                }
                break;
            }
            case 1: {
                // The new state takes effect only on the next call. The rest of this frame still
                // runs as state 1, and a later assignment in it wins.
                if (grabbed && bounceB < 3) {
                    actors[index][6] = 7;
                }
                drawBackdrop(graphics);
                gauge = nextLevel + 40;
                drawGauge(graphics, gauge);
                actors[index][5]++;
                // With ammo, an arrow spawns every 16 frames. Without ammo, the gap is 16 +
                // extraSpawnDelay frames, and extraSpawnDelay drops by 5 per spawn. Starting from 20, the
                // gaps are 36, 31, 26 and 21 frames, then 16.
                if (actors[index][5] > 15 && ammo > 0) {
                    spawnArrow(0);
                    actors[index][5] = 0;
                } else if (actors[index][5] > 15 + extraSpawnDelay) {
                    if (extraSpawnDelay > 0) {
                        extraSpawnDelay -= 5;
                    }
                    // In the no-ammo branch, no arrow spawns once warmUpArrowsPassed reaches 8, but the timer
                    // still resets.
                    if (warmUpArrowsPassed < 8) {
                        spawnArrow(0);
                    }
                    actors[index][5] = 0;
                }
                // Reaching 10 on warmUpArrowsPassed ends this state. With time left, the cutscene plays
                // first. Otherwise the counter is set to 50, so state 4 shows results on its very
                // next frame.
                if (warmUpArrowsPassed >= 10) {
                    gauge = 40 + nextLevel;
                    if (gauge > 0) {
                        nextLevel = 0;
                        sequenceResult = -1;
                        selectedIndex = -100;
                        actors[index][6] = 5;
                        actors[index][5] = 0;
                        lockA = 0;
                        return;
                    }
                    actors[index][5] = 50;
                    actors[index][6] = 4;
                    return;
                }
                break;
            }
            case 2: {
                if (grabbed && bounceB < 3) {
                    actors[index][6] = 7;
                }
                // Clears hitMarks one entry every 6 frames, from hitMarkIndex down to index 0. clearingHitMarks
                // drops after index 0 is cleared, and hitMarkIndex never goes below 0.
                if (clearingHitMarks) {
                    hitMarkClearTicks++;
                    if (hitMarkClearTicks > 5 && hitMarkIndex >= 0) {
                        hitMarks[hitMarkIndex] = -1;
                        if (hitMarkIndex == 0) {
                            clearingHitMarks = false;
                        }
                        if (hitMarkIndex > 0) {
                            hitMarkIndex--;
                        }
                        hitMarkClearTicks = 0;
                    }
                }
                drawBackdrop(graphics);
                frameTicks++;
                // gauge drops by one every 41 frames, since frameTicks resets only after
                // passing 40.
                if (frameTicks > 40) {
                    frameTicks = 0;
                    gauge--;
                }
                drawGauge(graphics, gauge);
                // selectedIndex -100 opens a 31-frame window (counter 0 to 30). With ammo, it
                // spawns arrows at counter 0, 15 and 30; without ammo, only at 0.
                if (selectedIndex == -100 && !alert) {
                    streak = 0;
                    missStreak = 0;
                    spawnWindowOpen = true;
                    actors[index][5] = 0;
                    promptsPassed = 0;
                    promptHits = 0;
                }
                if (spawnWindowOpen && promptsPassed == 0) {
                    if (actors[index][5] % 15 == 0 && ammo > 0) {
                        spawnArrow(1);
                        judgedArrowCount = 0;
                    } else if (actors[index][5] % 50 == 0) {
                        spawnArrow(1);
                        judgedArrowCount = 0;
                    }
                    actors[index][5]++;
                    if (actors[index][5] > 30) {
                        actors[index][5] = 0;
                        spawnWindowOpen = false;
                    }
                }
                // On a completed action, the next animation comes from animSequence indexed by
                // moveIndex (3, 2, 4). Past its end, the run finishes with 6 if anything was
                // cleared and with 5 otherwise.
                if (sequenceResult == 0 && elapsedOf(index) + animStep >= getFirstRoutineAnimDuration(currentAnim)) {
                    if (moveIndex < animSequence.length) {
                        currentAnim = animSequence[moveIndex];
                    } else if (failedMoves > 0) {
                        currentAnim = 6;
                    } else {
                        currentAnim = 5;
                    }
                    if (streak == 3) {
                        queueEvent(12, 0, 59, 222, 0, 0, 0);
                        feedbackTextId = pickFeedbackText(1, 2, 1, 0);
                        streak = 0;
                    }
                    // Each step where furthestMove still equals moveIndex adds 125 to eventScore, so eight
                    // such steps reach the 1000 cap.
                    if (eventScore < 1000) {
                        if (furthestMove == moveIndex) {
                            eventScore += 125;
                        }
                        if (eventScore >= 1000) {
                            eventScore = 1000;
                        }
                    }
                    comboCount2 = 0;
                    sequenceResult = -1;
                    setAnimation(index, 16384, currentAnim);
                    actors[index][6] = 3;
                    clearingHitMarks = true;
                }
                // sequenceResult 1 restarts the sequence from its first step and counts a clear.
                if (sequenceResult == 1) {
                    if (furthestMove == moveIndex) {
                        furthestMove++;
                    }
                    clearingHitMarks = true;
                    hitMarkClearTicks = 0;
                    sequenceResult = -1;
                    moveIndex = 0;
                    failedMoves++;
                }
                if (gauge <= 0) {
                    actors[index][6] = 3;
                    return;
                }
                break;
            }
            case 3: {
                drawBackdrop(graphics);
                frameTicks++;
                if (frameTicks > 40) {
                    frameTicks = 0;
                    gauge--;
                }
                drawGauge(graphics, gauge);
                lockA += accel;
                // Once the animation ends, animations 5 and 6 end the run. Otherwise, time left
                // returns to state 2 on animation 1, and no time left plays animation 6 and moves
                // to results.
                if (elapsedOf(index) + animStep >= getFirstRoutineAnimDuration(currentAnim)) {
                    if (furthestMove == moveIndex) {
                        furthestMove++;
                    }
                    moveIndex++;
                    actors[index][5] = 0;
                    selectedIndex = -100;
                    if (gauge <= 0) {
                        setAnimation(index, 16384, 6);
                        actors[index][6] = 4;
                    }
                    if (currentAnim == 5 || currentAnim == 6) {
                        actors[index][6] = 4;
                        return;
                    }
                    if (gauge > 0) {
                        actors[index][6] = 2;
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
                actors[index][5]++;
                // Results wait 51 frames. With tournamentMode 0, the player's score goes straight
                // into the first resultPairs pair with code 0 instead of the high-score table.
                if (actors[index][5] > 50) {
                    computeRanks();
                    if (tournamentMode == 0) {
                        focusIndex = 0;
                        playerRow = (byte) focusIndex;
                        resultPairs[focusIndex] = 0;
                        resultPairs[focusIndex + 1] = eventScore;
                    } else {
                        insertFinalScore(eventScore);
                    }
                    playFinished = true;
                    stopSound();
                    resetEventQueue();
                }
                break;
            }
            case 5: {
                drawTransition(graphics);
                // transitionPhase 3 ends the cutscene and resumes input in state 2. Setting
                // selectedIndex to -100 opens a new arrow window there.
                if (transitionPhase == 3) {
                    actors[index][5] = 0;
                    actors[index][6] = 2;
                    selectedIndex = -100;
                    arrowCycleIndex = 0;
                    indicatorIndex = -1;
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
                drawGauge(graphics, nextLevel + 40);
                drawText(graphics, new StringBuffer().append(getString(150)).append(" ").append(lastText).toString(), 64, 240, 17, 1, 0);
                return;
            }
        }
    }

    /**
     * Marks all four pairs empty, so initSlots refills them.
     */
    private static void clearSlots() {
        for (int slot = 0; slot < resultPairs.length; slot++) {
            resultPairs[slot] = -1;
        }
    }

    /**
     * Fills each empty (-1) resultPairs pair with code 3, 4, 5 or 6 (slot / 2 + 3). Its score is the
     * previous pair's score plus randomRange(0, 50), and a tie with the previous score gets a
     * second random amount. Pairs already filled are kept and set the base for the next one.
     */
    private void initSlots() {
        int lastScore = 0;
        for (int slot = 0; slot < resultPairs.length; slot += 2) {
            if (resultPairs[slot] == -1) {
                resultPairs[slot] = (slot >> 1) + 3;
                resultPairs[slot + 1] = lastScore + randomRange(0, 50);
                if (lastScore == resultPairs[slot + 1]) {
                    resultPairs[slot + 1] += randomRange(0, 50);
                }
                lastScore = resultPairs[slot + 1];
            } else {
                lastScore = resultPairs[slot + 1];
            }
        }
        insertScore();
    }

    /**
     * Medals 0 to 2 each set their own flag and play animation 995, 994 or 993. The variant is 0
     * to 2, or 3 to 5 when playerGender is nonzero. Setting one flag leaves the others as they are,
     * and any other value clears all three.
     */
    private void showMedal(int medal) {
        switch (medal) {
            case 0: {
                goldWon = true;
                setAnimation(995, 0x2800, playerGender == 0 ? 0 : 3);
                return;
            }
            case 1: {
                silverWon = true;
                setAnimation(994, 0x2800, playerGender == 0 ? 1 : 4);
                return;
            }
            case 2: {
                bronzeWon = true;
                setAnimation(993, 0x2800, playerGender == 0 ? 2 : 5);
                return;
            }
            default: {
                bronzeWon = false;
                silverWon = false;
                goldWon = false;
                return;
            }
        }
    }

    /**
     * Merges the four (code, score) pairs of resultPairs into highScores, where a lower score ranks
     * higher. Each score goes in at the first rank whose entry it is below, and every later entry
     * moves down one, so the entry at rank 9 drops off. The pair whose code matches the stage's
     * player code also moves the name table through shiftNameEntries and sets focusIndex to its
     * rank. That code is 3 on stage 4, 11 on stage 5 and 0 otherwise.
     */
    private void insertScore() {
        int found = 0;
        int carried = 0;
        for (int slot = 0; slot < resultPairs.length; slot += 2) {
            for (int rank = 0; rank < highScores.length; rank++) {
                if (resultPairs[slot + 1] < highScores[rank] && found == 0) {
                    carried = resultPairs[slot + 1];
                    found = 1;
                    int medalType = 0;
                    if (stageIndex == 4) {
                        medalType = 3;
                    } else if (stageIndex == 5) {
                        medalType = 11;
                    }
                    if (resultPairs[slot] == medalType) {
                        new StringBuffer("HEre is the root ").append(slot).append(" :: ").append(rank).toString();
                        focusIndex = rank;
                        playerRow = (byte) focusIndex;
                        if (cutsceneSprites == null) {
                            cutsceneSprites = loadSpriteSet(10241);
                        }
                        new StringBuffer("Medal for the player is ").append(goldWon).append(silverWon).append(bronzeWon).append("\t\t").append(focusIndex).append("\t\t").append(playerRow).toString();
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
        // With tournamentMode 0, focusIndex holds the slot index of the player's pair (0, 2, 4 or 6),
        // not a rank.
        if (tournamentMode == 0) {
            for (int slot = 0; slot < resultPairs.length; slot += 2) {
                int medalType = 0;
                if (stageIndex == 4) {
                    medalType = 3;
                } else if (stageIndex == 5) {
                    medalType = 11;
                }
                if (resultPairs[slot] == medalType) {
                    focusIndex = slot;
                    playerRow = (byte) focusIndex;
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
            for (int slot = 0; slot < resultPairs.length; slot += 2) {
                if (resultPairs[slot] == medalType) {
                    highScores[9] = resultPairs[slot + 1];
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
        for (int rank = 0; rank < highScores.length; rank++) {
            if (score >= highScores[rank] && placed == 0) {
                carried = score;
                placed = 1;
                new StringBuffer("HEre is the root  :: ").append(rank).toString();
                focusIndex = rank;
                playerRow = (byte) focusIndex;
                if (cutsceneSprites == null) {
                    cutsceneSprites = loadSpriteSet(10241);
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
     * Inserts the player's name, flag position (countryColumn, countryRow) and its label at row, and shifts
     * the following rows down by one. The value in the last row visited is dropped. playerGender 0
     * uses maleNames and any other value uses femaleNames. Names are reached through nameIndices,
     * so the name arrays themselves are rewritten. Only rows 0 to 15 are visited, since the bound
     * is maleNames.length - 1, so a larger row changes nothing.
     */
    private void shiftNameEntries(int row) {
        String carriedName = "";
        String carriedLabel = "";
        int cx = 0;
        int cy = 0;
        int found = 0;
        for (int i = 0; i < maleNames.length - 1; i++) {
            if (i == row && found == 0) {
                found = 1;
                if (playerGender == 0) {
                    carriedName = maleNames[nameIndices[i]];
                } else {
                    carriedName = femaleNames[nameIndices[i]];
                }
                carriedLabel = rowCountries[i];
                cx = rowFlagCols[i];
                cy = rowFlagRows[i];
                if (playerGender == 0) {
                    maleNames[nameIndices[i]] = playerName;
                } else {
                    femaleNames[nameIndices[i]] = playerName;
                }
                rowFlagCols[i] = countryColumn;
                rowFlagRows[i] = countryRow;
                // countryCodes is indexed by countryRow first, then countryColumn.
                rowCountries[i] = GameData.countryCodes[countryRow][countryColumn];
            } else if (found != 0) {
                String tmpName;
                if (playerGender == 0) {
                    tmpName = maleNames[nameIndices[i]];
                    maleNames[nameIndices[i]] = carriedName;
                } else {
                    tmpName = femaleNames[nameIndices[i]];
                    femaleNames[nameIndices[i]] = carriedName;
                }
                carriedName = tmpName;
                String tmpLabel = rowCountries[i];
                rowCountries[i] = carriedLabel;
                carriedLabel = tmpLabel;
                int tmpX = rowFlagCols[i];
                int tmpY = rowFlagRows[i];
                rowFlagCols[i] = cx;
                rowFlagRows[i] = cy;
                cx = tmpX;
                cy = tmpY;
            }
        }
    }

    /**
     * Places the player among four result slots by eventScore: 900 and up is slot 0, 700 to 899 is
     * slot 1, 600 to 699 is slot 2 and below 600 is slot 3. Each slot scores (br - slot) *
     * scoreStep + eventScore, capped at 1000. Slots above the player therefore score higher and slots
     * below score lower.
     */
    private void computeRanks() {
        idList = shuffleArray(idList);
        int br = 0;
        if (eventScore >= 600 && eventScore < 700) {
            br = 2;
        } else if (eventScore >= 700 && eventScore < 900) {
            br = 1;
        } else if (eventScore >= 900) {
            br = 0;
        } else if (eventScore < 600) {
            br = 3;
        }
        for (int slot = 0; slot < 4; slot++) {
            if (slot == br) {
                new StringBuffer("playerIndex : ").append(br).toString();
                // -99 marks the player's slot. Each pass writes slot and slot + 1, so the next
                // pass overwrites slot + 1, and slotIds[4] keeps the value from the last
                // pass.
                slotIds[slot] = -99;
                slotIds[slot + 1] = -99;
                rowFlagCols[slot] = 0;
                rowFlagRows[slot] = 0;
                rowCountries[slot] = GameData.countryCodes[rowFlagRows[slot]][rowFlagCols[slot]];
            } else {
                slotIds[slot] = idList[slot + 3];
                slotIds[slot + 1] = idList[slot + 3];
                rowFlagCols[slot] = randomRange(0, 4);
                rowFlagRows[slot] = randomRange(0, 5);
                rowCountries[slot] = GameData.countryCodes[rowFlagRows[slot]][rowFlagCols[slot]];
            }
            // Example: eventScore 750, br 1 and scoreStep 50 give slot 0 a score of 800 and slot 1 a
            // score of 750. scoreStep is static and grows by a random amount for every slot, so
            // the gaps widen from round to round.
            int score = (br - slot) * scoreStep;
            scoreStep += randomRange(0, 20);
            // When the player is last, every other slot is lifted by 600 - eventScore. With eventScore 400
            // and scoreStep 50, slot 0 gets 3*50 + 200 + 400 = 750.
            if (br == 3 && br != slot) {
                score += 600 - eventScore;
            }
            slotScores[slot] = score + eventScore;
            if (slotScores[slot] > 1000) {
                slotScores[slot] = 1000;
            }
        }
    }

    private void updateSecondRoutine(Graphics graphics, int index) {
        // actors[index][6] holds the current state, actors[index][5] its counter
        switch (actors[index][6]) {
            // Same as state 0, but play starts on animation 8 in bank 24576.
            case 10: {
                drawBackdrop(graphics);
                if (actors[index][5] == 0) {
                    queueRoutineTargets();
                }
                actors[index][5]++;
                if (actors[index][5] > 20) {
                    actors[index][5] = 0;
                    actors[index][6] = 11;
                    moveIndex = 0;
                    furthestMove = 0;
                    nextLevel = -40;
                    currentAnim = 8;
                    setAnimation(index, 24576, currentAnim);
                    selectedIndex = 4;
                    lockA = selectedIndex == 4 ? 10 : 200;
                    warmUpArrowType = 3;
                    spawnSide = 0;
                    extraSpawnDelay = 20;
                    arrowCycleIndex = 0;
                    return;
                }
                break;
            }
            case 11: {
                if (grabbed && bounceB < 3) {
                    actors[index][6] = 18;
                }
                drawBackdrop(graphics);
                gauge = nextLevel + 40;
                drawGauge(graphics, gauge);
                actors[index][5]++;
                if (actors[index][5] > 15 && ammo > 0) {
                    spawnArrow(0);
                    actors[index][5] = 0;
                } else if (actors[index][5] > 15 + extraSpawnDelay) {
                    if (extraSpawnDelay > 0) {
                        extraSpawnDelay -= 5;
                    }
                    if (warmUpArrowsPassed < 8) {
                        spawnArrow(0);
                    }
                    actors[index][5] = 0;
                }
                // Animation 8 is replaced by 10 once it has run its length.
                if (currentAnim == 8 && elapsedOf(index) + animStep >= getSecondRoutineAnimDuration(currentAnim)) {
                    currentAnim = 10;
                    setAnimation(index, 24576, currentAnim);
                }
                // With time left, this goes to state 17, which lets the current animation finish
                // before the cutscene.
                if (warmUpArrowsPassed >= 10) {
                    gauge = 40 + nextLevel;
                    if (gauge > 0) {
                        nextLevel = 0;
                        selectedIndex = -100;
                        actors[index][6] = 17;
                        actors[index][5] = 0;
                        return;
                    }
                    actors[index][6] = 14;
                    actors[index][5] = 50;
                    return;
                }
                break;
            }
            case 12: {
                if (grabbed && bounceB < 3) {
                    actors[index][6] = 18;
                }
                if (clearingHitMarks) {
                    hitMarkClearTicks++;
                    if (hitMarkClearTicks > 5 && hitMarkIndex >= 0) {
                        hitMarks[hitMarkIndex] = -1;
                        if (hitMarkIndex == 0) {
                            clearingHitMarks = false;
                        }
                        if (hitMarkIndex > 0) {
                            hitMarkIndex--;
                        }
                        hitMarkClearTicks = 0;
                    }
                }
                drawBackdrop(graphics);
                frameTicks++;
                if (frameTicks > 40) {
                    frameTicks = 0;
                    gauge--;
                }
                drawGauge(graphics, gauge);
                // A clear with exactly three hits plays animation 9. cancelFlag returns to
                // animation 1 when that animation ends.
                if (sequenceResult == 1 && moveIndex == 3) {
                    cancelFlag = true;
                    new StringBuffer("actionHandle :").append(moveIndex).toString();
                    currentAnim = 9;
                    setAnimation(index, 24576, currentAnim);
                }
                if (cancelFlag && elapsedOf(index) + animStep >= getSecondRoutineAnimDuration(currentAnim)) {
                    cancelFlag = false;
                    currentAnim = 1;
                    setAnimation(index, 24576, currentAnim);
                }
                if (selectedIndex == -100 && !alert) {
                    streak = 0;
                    missStreak = 0;
                    spawnWindowOpen = true;
                    actors[index][5] = 0;
                    promptsPassed = 0;
                    promptHits = 0;
                }
                if (spawnWindowOpen && promptsPassed == 0) {
                    if (actors[index][5] % 15 == 0 && ammo > 0) {
                        spawnArrow(1);
                        judgedArrowCount = 0;
                    } else if (actors[index][5] % 50 == 0) {
                        spawnArrow(1);
                        judgedArrowCount = 0;
                    }
                    actors[index][5]++;
                    if (actors[index][5] > 30) {
                        actors[index][5] = 0;
                        spawnWindowOpen = false;
                    }
                }
                if (sequenceResult == 0 && elapsedOf(index) + animStep >= getSecondRoutineAnimDuration(currentAnim)) {
                    if (moveIndex < GameData.secondRoutineAnims.length) {
                        currentAnim = GameData.secondRoutineAnims[moveIndex];
                    } else if (failedMoves > 0) {
                        currentAnim = 6;
                    } else {
                        currentAnim = 5;
                    }
                    if (streak == 3) {
                        queueEvent(12, 0, 59, 222, 0, 0, 0);
                        feedbackTextId = pickFeedbackText(1, 2, 1, 0);
                        streak = 0;
                    }
                    if (eventScore < 1000) {
                        if (furthestMove == moveIndex) {
                            eventScore += 125;
                        }
                        if (eventScore >= 1000) {
                            eventScore = 1000;
                        }
                    }
                    comboCount2 = 0;
                    sequenceResult = -1;
                    setAnimation(index, 24576, currentAnim);
                    actors[index][6] = 13;
                    clearingHitMarks = true;
                }
                if (sequenceResult == 1) {
                    // In this mode, furthestMove grows on a clear only while eventScore is positive.
                    if (eventScore > 0) {
                        if (furthestMove == moveIndex) {
                            furthestMove++;
                        }
                        if (eventScore < 0) {
                            eventScore = 0;
                        }
                    }
                    clearingHitMarks = true;
                    hitMarkClearTicks = 0;
                    sequenceResult = -1;
                    moveIndex = 0;
                    failedMoves++;
                }
                if (gauge <= 0) {
                    actors[index][6] = 13;
                    return;
                }
                break;
            }
            case 13: {
                drawBackdrop(graphics);
                frameTicks++;
                if (frameTicks > 40) {
                    frameTicks = 0;
                    gauge--;
                }
                drawGauge(graphics, gauge);
                lockA += accel;
                if (elapsedOf(index) + animStep >= getSecondRoutineAnimDuration(currentAnim)) {
                    if (furthestMove == moveIndex) {
                        furthestMove++;
                    }
                    moveIndex++;
                    actors[index][5] = 0;
                    selectedIndex = -100;
                    if (gauge <= 0) {
                        new StringBuffer("actionHandle :: ").append(moveIndex).toString();
                        // Out of time, animation 12 plays for three hits or fewer and 6 plays
                        // otherwise.
                        if (moveIndex <= 3) {
                            setAnimation(index, 24576, 12);
                        } else {
                            setAnimation(index, 24576, 6);
                        }
                        actors[index][6] = 14;
                    }
                    if (currentAnim == 5 || currentAnim == 6) {
                        actors[index][6] = 14;
                        return;
                    }
                    if (gauge > 0) {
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
                        actors[index][6] = 12;
                        setAnimation(index, 24576, currentAnim);
                        lockA = -20;
                        accel = 0;
                        return;
                    }
                }
                break;
            }
            case 14: {
                actors[index][5]++;
                if (actors[index][5] > 50) {
                    computeRanks();
                    if (tournamentMode == 0) {
                        focusIndex = 0;
                        playerRow = (byte) focusIndex;
                        resultPairs[focusIndex] = 0;
                        resultPairs[focusIndex + 1] = eventScore;
                    } else {
                        insertFinalScore(eventScore);
                    }
                    playFinished = true;
                    stopSound();
                    resetEventQueue();
                }
                break;
            }
            case 15: {
                drawTransition(graphics);
                if (transitionPhase == 3) {
                    actors[index][5] = 0;
                    actors[index][6] = 12;
                    selectedIndex = -100;
                    arrowCycleIndex = 0;
                    indicatorIndex = -1;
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
                actors[index][5]++;
                if (elapsedOf(index) + animStep >= getSecondRoutineAnimDuration(currentAnim)) {
                    sequenceResult = -1;
                    nextLevel = 0;
                    selectedIndex = -100;
                    currentAnim = 1;
                    setAnimation(index, 24576, currentAnim);
                    actors[index][6] = 15;
                    actors[index][5] = 0;
                    lockA = 0;
                    return;
                }
                break;
            }
            case 18: {
                drawBackdrop(graphics);
                drawGauge(graphics, gauge);
                drawText(graphics, new StringBuffer().append(getString(150)).append(" ").append(lastText).toString(), 64, 240, 17, 1, 0);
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
  public int tickCount = 0;
  public short[][][] mapAll;
  private int cutsceneFrame = 0;
  public int sparkleTimer;
  
  /**
   * Clamps to 0..40, so the bar never passes 40 percent; a zero percent draws nothing. At 40 the
   * width is 58*40/100 = 23 and the line spans 23*25/10 = 57 pixels, ending at x 92.
   */
  private static void drawGauge(Graphics graphics, int percent)
  {
    if (percent > 40) {
      percent = 40;
    } else if (percent < 0) {
      percent = 0;
    }
    if (percent == 0) {
      return;
    }
    int width = 58 * percent / 100;
    // Two one-pixel lines in two shades make a two-tone bar.
    graphics.setColor(102, 183, 48);
    graphics.drawLine(35, 100, 35 + width * 25 / 10, 100);
    graphics.setColor(161, 224, 99);
    graphics.drawLine(35, 101, 35 + width * 25 / 10, 101);
  }
  
  private void drawScoreLine(Graphics graphics)
  {
    String scoreText = formatScore(eventScore);
    setFont(capsFont);
    // Stages 10 to 12 use a label 20 pixels wider and set the text at y 119 instead of 151.
    if ((stageIndex == 12) || (stageIndex == 11) || (stageIndex == 10)) {
      drawPanel(graphics, measureText("SCORE:00.00") + 4 + 20, 116, 255, 13);
      
      drawText(graphics, getString(144) + " : " + scoreText, 60, 119, 17, 0, 2);
    } else {
      drawPanel(graphics, measureText("SCORE:00.00") + 4, 116, 255, 9);
      
      drawText(graphics, getString(144) + " : " + scoreText, 64, 151, 17, 0, 2);
    }
  }
  
  /**
   * Formats the value by the stage's format code, eventParameters[stageIndex][0]. Any other format code returns an empty
   * string.
   */
  private String formatScore(int value)
  {
    String scoreText = "";
    if (GameData.eventParameters[stageIndex][0] == 0)
    {
      int index;
      if ((index = value / 10000) < 10) {
        scoreText = scoreText + "0" + index;
      } else {
        scoreText = scoreText + index;
      }
      scoreText = scoreText + ":";
      if ((index = value % 10000 / 100) < 10) {
        scoreText = scoreText + "0" + index;
      } else {
        scoreText = scoreText + index;
      }
      scoreText = scoreText + ".";
      if ((index = value % 100) < 10) {
        scoreText = scoreText + "0" + index;
      } else {
        scoreText = scoreText + index;
      }
    }
    else
    {
      int length;
      if (GameData.eventParameters[stageIndex][0] == 2)
      {
        // Format 2 clamps to 0..1000 and treats the last two digits as hundredths: 5 gives
        // "00.05", 123 gives "01.23", 1000 gives "10.00".
        if (value < 0) {
          value = 0;
        } else if (value > 1000) {
          value = 1000;
        }
        scoreText = value + "";
        switch (length = scoreText.length())
        {
        case 1: 
          scoreText = "00.0" + scoreText;
          break;
        case 2: 
          scoreText = "00." + scoreText;
          break;
        case 3: 
          scoreText = "0" + scoreText.charAt(0) + "." + scoreText.substring(1, length);
          
          break;
        case 4: 
          scoreText = scoreText.substring(0, 2) + "." + scoreText.substring(2, length);
        }
      }
      else if (GameData.eventParameters[stageIndex][0] == 4)
      {
        // Format 4 splits off the last two digits with no padding on the whole part, so 705 gives
        // "7.05".
        scoreText = scoreText + value / 100 + ".";
        int ratioText;
        if ((ratioText = value - value / 100 * 100) < 10) {
          scoreText = scoreText + "0" + ratioText;
        } else {
          scoreText = scoreText + ratioText;
        }
      }
    }
    return scoreText + "";
  }
  
  private void releaseTileLayers()
  {
    if (level != null) {
      level = null;
    }
    if (bottomLayer != null) {
      bottomLayer = null;
    }
    if (scrollLayer != null) {
      scrollLayer = null;
    }
    if (dataP != null) {
      dataP = null;
    }
  }
  
  /**
   * References are dropped before System.gc() so the memory can be reclaimed before the cutscene
   * sprites are loaded. A record on stages 10 to 12 never starts the cutscene.
   */
  private void finishRoutine()
  {
    if (sprites != null) {
      sprites = null;
    }
    releaseTileLayers();
    if (cutsceneSprites != null) {
      cutsceneSprites = null;
    }
    System.gc();
    if ((tournamentMode != 0) && (!isGymnasticsStage()))
    {
      if ((focusIndex == 0) && (isNewHighScore(highScores[focusIndex])))
      {
        resetEventQueue();
        
        screenState = 37;
        playSound(3);
        super.loadDelay = 100;
        cutsceneSprites = loadSpriteSet(10241);
        setAnimation(982, 10240, playerGender == 1 ? 7 : 6);
      }
      else
      {
        screenState = 19;
      }
    }
    else {
      screenState = 19;
    }
    setSoftkeys(4);
  }
  
  private void showFailureScreen()
  {
    stopSound();
    screenState = 34;
    
    setSoftkeys(4);
    
    consumeKeys();
  }
  
  private void showJumpResult()
  {
    screenState = 35;
    setSoftkeys(4);
  }
  
  private void finishRaceOrJump()
  {
    if (sprites != null) {
      sprites = null;
    }
    releaseTileLayers();
    if (cutsceneSprites != null) {
      cutsceneSprites = null;
    }
    // Only a new best for the first high-score slot leads to the record cutscene (state 37).
    // Otherwise the game goes to state 29.
    if ((tournamentMode != 0) && (focusIndex == 0) && (isNewHighScore(highScores[focusIndex])))
    {
      resetEventQueue();
      
      screenState = 37;
      
      playSound(3);
      super.loadDelay = 100;
      cutsceneSprites = loadSpriteSet(10241);
      setAnimation(982, 10240, playerGender == 1 ? 7 : 6);
    }
    else
    {
      screenState = 29;
    }
    setSoftkeys(4);
  }
  
  /**
   * Releases level resources, then picks the next state. In practice (tournamentMode 0) it goes to state 21. A
   * new record goes to the cutscene (37), and any other result goes to state 20.
   */
  private void handleLevelEnd()
  {
    if (sprites != null) {
      sprites = null;
    }
    releaseTileLayers();
    releaseResources();
    if (panelImage != null) {
      panelImage = null;
    }
    if (iconFrameImage != null) {
      iconFrameImage = null;
    }
    if (cutsceneSprites != null) {
      cutsceneSprites = null;
    }
    if (capsFont != null) {
      capsFont = null;
    }
    System.gc();
    stopSound();
    if (tournamentMode == 0)
    {
      screenState = 21;
    }
    else
    {
      if ((stageIndex != 3) && (stageIndex != 2)) {
        findInsertRow();
      }
      new StringBuffer("pos\tin game proceed rings\t").append(playerRow).toString();
      // The cutscene is taken for a new high score on stage 0, 7 or 8 with playerRow 0, on stage 2 or 3
      // with actors[3][9] at 0, or on stage 1 with playerRow 0. Stage 1 compares score*10 because
      // its score is kept in tenths.
      if (((((((stageIndex != 0) && (stageIndex != 7) && (stageIndex != 8)) || (!isNewHighScore(score)) || (playerRow != 0))) && (((stageIndex != 3) && (stageIndex != 2)) || (!isNewHighScore(score)) || (actors[3][9] != 0))) && ((stageIndex != 1) || (!isNewHighScore(score * 10)) || (playerRow != 0))))
      
      {
        playerRow = -1;
        if ((stageIndex == 2) || (stageIndex == 3))
        {
          playerRow = ((byte)actors[3][9]);
          rowMinutes[playerRow] = clockMinutes;
          rowSeconds[playerRow] = clockSeconds;
          centis[playerRow] = centiseconds;
          
          // Packs the time the same way as score format 0, so 1 min 23 s 45 cs gives 12345.
          rowTimes[playerRow] = (rowMinutes[playerRow] * 10000 + rowSeconds[playerRow] * 100 + centis[playerRow]);
          
          rowFlagCols[playerRow] = countryColumn;
          rowFlagRows[playerRow] = countryRow;
          rowCountries[playerRow] = GameData.countryCodes[countryRow][countryColumn];
          playerTableRow = playerRow;
          rowTimes[playerTableRow] = (rowMinutes[playerTableRow] * 10000 + rowSeconds[playerTableRow] * 100 + centis[playerTableRow]);
          
          playerTime = rowTimes[playerTableRow];
          highlightPlayerRow = 1;
        }
        screenState = 20;
      }
      else
      {
        resetEventQueue();
        
        screenState = 37;
        playSound(3);
        super.loadDelay = 100;
        cutsceneSprites = loadSpriteSet(10241);
        setAnimation(982, 10240, playerGender == 1 ? 7 : 6);
      }
    }
    setSoftkeys(4);
  }
  
  private void drawRecordCelebration(Graphics graphics)
  {
    drawLogo(graphics);
    clearScreen(graphics);
    setFont(capsFont);
    drawTextBlock(graphics, getString(143), 128, 6, 63, 17, 0, 0);
    setFrame(982, cutsceneFrame);
    drawSprite(graphics, cutsceneSprites, 982, 3, -21, 0);
    if ((stageIndex == 7) || (stageIndex == 8) || (stageIndex == 1) || (stageIndex == 0))
    {
      int whole;
      int fraction;
      // Stage 1 keeps score in tenths and the other stages here keep it in hundredths. Stages 0
      // and 1 show only the whole part.
      if (stageIndex != 1)
      {
        whole = score / 100;
        fraction = score % 100;
      }
      else
      {
        whole = score / 10;
        fraction = score % 10;
      }
      String wholeText = whole + "";
      if (whole < 10) {
        wholeText = "0" + whole;
      }
      String fractionText = fraction + "";
      if (fraction < 10) {
        fractionText = "0" + fraction;
      }
      if ((stageIndex != 1) && (stageIndex != 0)) {
        drawText(graphics, " " + wholeText + "." + fractionText, 64, 128, 17, 0, 0);
      } else {
        drawText(graphics, " " + wholeText, 64, 128, 17, 0, 0);
      }
    }
    else if ((stageIndex == 3) || (stageIndex == 2))
    {
      // Stages 2 and 3 hold score as packed minutes*10000 + seconds*100 + hundredths.
      int minutes = score / 10000;
      int seconds = (score - minutes * 10000) / 100;
      int hundredths = score % 100;
      
      String minutesText = minutes + "";
      String secondsText = seconds + "";
      String hundredthsText = hundredths + "";
      if (minutes < 10) {
        minutesText = "0" + minutes;
      }
      if (seconds < 10) {
        secondsText = "0" + seconds;
      }
      if (hundredths < 10) {
        hundredthsText = "0" + hundredths;
      }
      drawText(graphics, " " + minutesText + " : " + secondsText + "." + hundredthsText, 64, 128, 17, 0, 0);
    }
    else if ((stageIndex == 4) || (stageIndex == 5))
    {
      drawText(graphics, formatScore(highScores[focusIndex]), 64, 128, 17, 0, 0);
    }
    else if ((stageIndex == 6) || (stageIndex == 9))
    {
      drawText(graphics, formatScore(highScores[focusIndex]), 64, 128, 17, 0, 0);
    }
    else
    {
      int whole = score * 10 / 10;
      int tenths = score * 10 % 10;
      drawText(graphics, " " + whole + "." + tenths + "0", 64, 128, 17, 0, 0);
    }
    // A random sparkle event is queued every third frame. The timer runs 1..60 and then wraps to
    // 1.
    if (sparkleTimer % 3 == 0)
    {
      short sparkleX = randomRange(5, 128);
      short red = randomRange(0, 255);
      short green = randomRange(0, 255);
      short blue = randomRange(0, 255);
      queueEvent(24, 3, sparkleX, -5, red, green, blue);
    }
    sparkleTimer += 1;
    if (sparkleTimer >= 61) {
      sparkleTimer = 1;
    }
    if ((isConfirmPressed()) || (isActionPressed()))
    {
      stopSound();
      if ((stageIndex == 0) || (stageIndex == 7) || (stageIndex == 8)) {
        // Stage 1 is stored times ten so that all these stages share the hundredths scale.
        records[stageIndex] = score;
      } else if (stageIndex == 1) {
        records[stageIndex] = (score * 10);
      } else if ((stageIndex == 2) || (stageIndex == 3)) {
        records[stageIndex] = score;
      }
      screenState = computeNextState();
      loadOrSaveRecords((byte)1);
      
      setSoftkeys(4);
      consumeKeys();
    }
  }
  
  /**
   * Stages 0 to 3, 7 and 8 go to state 20. Stages 4, 5, 6 and 9 go to state 29 and record the
   * focused high score. Any other stage defaults to 20.
   */
  private int computeNextState()
  {
    int nextState = 20;
    if ((stageIndex == 0) || (stageIndex == 7) || (stageIndex == 8) || (stageIndex == 1) || (stageIndex == 2) || (stageIndex == 3))
    {
      if ((stageIndex == 2) || (stageIndex == 3))
      {
        playerRow = ((byte)actors[3][9]);
        rowMinutes[playerRow] = clockMinutes;
        rowSeconds[playerRow] = clockSeconds;
        centis[playerRow] = centiseconds;
        
        rowTimes[playerRow] = (rowMinutes[playerRow] * 10000 + rowSeconds[playerRow] * 100 + centis[playerRow]);
        
        rowFlagCols[playerRow] = countryColumn;
        rowFlagRows[playerRow] = countryRow;
        rowCountries[playerRow] = GameData.countryCodes[countryRow][countryColumn];
        playerTableRow = playerRow;
        rowTimes[playerTableRow] = (rowMinutes[playerTableRow] * 10000 + rowSeconds[playerTableRow] * 100 + centis[playerTableRow]);
        
        playerTime = rowTimes[playerTableRow];
        highlightPlayerRow = 1;
      }
      nextState = 20;
    }
    else if ((stageIndex == 4) || (stageIndex == 5) || (stageIndex == 6) || (stageIndex == 9))
    {
      nextState = 29;
      records[stageIndex] = highScores[focusIndex];
    }
    return nextState;
  }
  
  /**
   * Swaps each element 1..length/2-1 with one of its neighbours at 2i-1 or 2i+1, chosen by a
   * random bit. Index 0 never moves, and arrays shorter than four come back unchanged. The array
   * is changed in place and also returned.
   */
  private int[] shuffleArray(int[] values)
  {
    for (int i = 1; i < values.length >> 1; i++)
    {
      int tmp = random.nextInt();
      tmp = random.nextInt();
      if ((tmp = random.nextInt() & 0x1) == 0)
      {
        tmp = values[i];
        values[i] = values[(2 * i + 1)];
        values[(2 * i + 1)] = tmp;
      }
      else
      {
        tmp = values[i];
        values[i] = values[(2 * i - 1)];
        values[(2 * i - 1)] = tmp;
      }
    }
    return values;
  }
  
  private void drawTransition(Graphics graphics)
  {
    // Black bars of height barHeight cover the top and bottom edges. The bottom bar is drawn 100 high
    // so it reaches past the 128-pixel screen.
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, barHeight);
    graphics.fillRect(0, 128 - barHeight, 128, 100);
    
    // Phase 0 grows the bars 5 pixels a frame to 25, then holds for 26 frames. Phase 1 waits for
    // confirm. Phase 2 shrinks the bars until barHeight goes negative, and then phase 3 ends the
    // effect.
    switch (transitionPhase)
    {
    case 0: 
      if (barHeight < 25)
      {
        barHeight += 5;
        return;
      }
      barHoldTicks++;
      if (barHoldTicks > 25)
      {
        transitionPhase = 2;
        barHoldTicks = 0;
        return;
      }
      break;
    case 1: 
      if (isConfirmPressed())
      {
        clearIcons();
        
        setSoftkeys(0);
        consumeKeys();
        
        transitionPhase = 2;
        barHoldTicks = 0;
        return;
      }
      break;
    case 2: 
      barHeight -= 5;
      if (barHeight < 0)
      {
        transitionPhase = 3;
        barHoldTicks = 0;
      }
      break;
    }
  }
  
  private void drawHitMarks(Graphics graphics)
  {
    graphics.setClip(0, 0, 128, 128);
    drawSprite(graphics, sprites, 26624, 10, 64, -32, 0);
    for (int i = 0; i < hitMarks.length; i++) {
      // A -1 marks an empty slot. Slot i is drawn at x = 77 + 8*i.
      if (hitMarks[i] != -1) {
        drawSprite(graphics, sprites, 26624, hitMarks[i], 77 + i * 8, 94, 0);
      }
    }
    graphics.setClip(0, 0, 128, 128);
  }
  
  private void drawSpriteAt(Graphics graphics, int spriteId, int x, int y)
  {
    // Stage 6 lifts sprites by 34 pixels and other stages by 8, while stage 9 draws them
    // unshifted.
    if (stageIndex == 6) {
      drawSprite(graphics, sprites, 26624, spriteId, x, y - 34, 0);
    } else if (stageIndex == 9) {
      drawSprite(graphics, sprites, 26624, spriteId, x, y, 0);
    } else {
      drawSprite(graphics, sprites, 26624, spriteId, x, y - 8, 0);
    }
  }
  
  private void spawnArrow(int type)
  {
    // a new set of three bird types is rolled at the start of each cycle
    if (arrowCycleIndex == 0) {
      for (int i = 0; i < 3; i++)
      {
        switch (type)
        {
        case 0: 
          // Type 0 alternates between 2 and 3. warmUpArrowType keeps its value across cycles, so the
          // alternation continues from one cycle to the next.
          warmUpArrowType = warmUpArrowType == 2 ? 3 : 2;
          arrowTypes[i] = warmUpArrowType;
          break;
        case 1: 
          int tmpType = randomRange(1, 4);
          // When a type repeats the previous slot, it is bumped to the next value, wrapping from 4
          // back to 1, so adjacent slots always differ.
          if ((i != 0) && (tmpType == arrowTypes[(i - 1)]))
          {
            if (tmpType == 4) {
              tmpType = 1;
            } else {
              tmpType++;
            }
          }
          arrowTypes[i] = tmpType;
          break;
        }
        indicatorIndex = 0;
      }
    }
    // The spawn side alternates between x 3 and x 113 on each call.
    int spawnX = spawnSide == 0 ? 3 : 113;
    spawnSide = (spawnSide == 0 ? 1 : 0);
    selectedIndex = arrowTypes[arrowCycleIndex];
    if (type == 0)
    {
      // Type 0 spawns stop after 10, and warmUpArrowsSpawned is not reset here.
      if (warmUpArrowsSpawned < 10)
      {
        warmUpArrowsSpawned += 1;
        queueEvent(1, selectedIndex * 2, spawnX, -20, 0, 3, 0);
      }
    }
    else {
      queueEvent(1, selectedIndex * 2, spawnX, -20, 0, 3, 0);
    }
    arrowCycleIndex += 1;
    if (arrowCycleIndex >= 3) {
      arrowCycleIndex = 0;
    }
  }
  
  private void resetLevelState()
  {
    arrowX = 0;
    arrowY = 0;
    // actors[1][14] counts resets, and each actors[n][3] is kept equal to the animation
    // set for entity n.
    actors[1][4] = 1;
    timeLeft = 10;
    actors[1][14] += 1;
    
    actors[1][10] = 0;
    bannerY = -20;
    bannerLeaving = false;
    
    aimingEnabled = false;
    actors[1][11] = 0;
    
    actors[0][3] = 6;
    setAnimation(0, 13312, 6);
    actors[1][3] = (playerGender == 0 ? 0 : 2);
    setAnimation(1, 13312, playerGender == 0 ? 0 : 2);
    actors[2][3] = 5;
    setAnimation(2, 13312, 5);
    // The target position is rolled between the bounds held in actors[1][5..6] and
    // actors[1][8..9].
    actors[2][1] = randomRange(actors[1][5], actors[1][6]);
    
    actors[2][2] = randomRange(actors[1][8], actors[1][9]);
    actors[0][1] = 44;
    actors[0][2] = 68;
    
    attemptFailed = false;
  }

	private void updateGameplayInput()
	{

		switch(stageIndex)
		{
			case 0:

				// The shot is taken only once: a target animation of 4, 8 or 10 blocks a repeat
				// press.
				if(actors[3][6]==3&&actors[3][3]!=4&&actors[3][3]!=8&&actors[3][3]!=10&&(isKey5Pressed()||isActionPressed()))
				{
					if(launcherIndex==0)
					{
						actors[3][3] = 8;
						setAnimation(3, 11264, 8);
					}
					else if(launcherIndex==1)
					{
						actors[3][3] = 4;
						setAnimation(3, 11264, 4);
					}
					else if(launcherIndex==2)
					{
						actors[3][3] = 10;
						setAnimation(3, 11264, 10);
					}
					
					actors[3][10]=1;
					actors[3][11]=alignmentScore();
					// The computed lane index is worth 100 points per step.
					score += actors[3][11]*100;
					actors[3][12]++;
					
					consumeKeys();
				}
				if(gameOver)
				{
					handleLevelEnd();
				}
			
			break;
			case 1:
				
				if(aimingEnabled && timeLeft>0)
				{
					if(actors[1][10]!=1)
					{
						if(isLeftPressed()||isKey4Pressed())
						{
							// Each press moves 5 units; a value already beyond its bound is reset
							// to the bound.
							if(actors[2][1]>= actors[1][5])
							{
								actors[2][1]-=5;
							}
							else
								actors[2][1]= actors[1][5];
						}
						else if(isRightPressed()||isKey6Pressed())
						{
							if(actors[2][1]<= actors[1][6])
							{
								actors[2][1]+=5;
							}
							else
								actors[2][1]= actors[1][6];
						}
						else if(isUpPressed()||isKey2Pressed())
						{
							if(actors[2][2]>= actors[1][8])
							{
								actors[2][2] += -5;
							}
							else
							{
								actors[2][2]= actors[1][8];
							}
						}
						else if(isDownPressed()||isKey8Pressed())
						{
							if(actors[2][2]<= actors[1][9])
								actors[2][2]+=5;
							else
								actors[2][2]= actors[1][9];
						}
					}
					if((isActionPressed()||isKey5Pressed())&&actors[1][3]==((playerGender==0)?0:2))
					{
						actors[1][10]=1;
						setAnimation(1, 13312, ((playerGender==0)?1:3));
						actors[1][3]=((playerGender==0)?1:3);
						
						consumeKeys();
					}
					// Of the slots, only slot 3's animation time (400 ms or more, elapsedOf(3)) decides when scoring starts.
					if(elapsedOf(3)>=400&&actors[1][11] ==1 && !attemptFailed)
					{
						if(actors[1][4]==1)
						{
							if(actors[1][12] !=-1)
							{
								// Awarded once, on the first frame after slot 3 reaches 400 ms; e.g. column 12 at 0
								// gives 100 points, at 3 gives 40, and -1 gives none.
								actors[1][13] = 2*(5-actors[1][12])*10;
								score += actors[1][13];
							}
							if(actors[1][12]==0)
							{
								queueEvent(12, 0, 59, 260, 0, 0, 0);
								feedbackTextId = pickFeedbackText(1, 2, 1, 0);
							}
						}
						actors[1][4] ++;
						// After 35 frames the level advances, or the game ends once column 14
						// reaches 6.
						if(actors[1][4] >35 )
						{
							if(actors[1][14]<6)
							{
								resetLevelState();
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
					handleLevelEnd();
				}
				
			break;
			case 2:
				if(actors[3][4]==-1&&((playerGender==0&&actors[3][3]!=2)||(playerGender==1&&actors[3][3]!=5)))
				{
					if(isKey4Pressed()||isKey6Pressed()||isLeftPressed()||isRightPressed())
					{
						// Shots are accepted only while actors[3][5] is below 60.
						if(actors[3][5]<60)
						{
							falseStarted=true;
							actors[3][3]=(playerGender==0?2:5);
							setAnimation(3, 29696, (playerGender==0?2:5));
							consumeKeys();
						}
					}
				}
				if(gameOver)
				{
					handleLevelEnd();
				}
			break;
			case 3:
				if(actors[3][4]==-1&&((playerGender==0&&actors[3][3]!=3)||(playerGender==1&&actors[3][3]!=7)))
				{
					if(isKey4Pressed()||isKey6Pressed()||isLeftPressed()||isRightPressed())
					{
						if(actors[3][5]<60)
						{
							falseStarted=true;
							actors[3][3]=(playerGender==0?3:7);
							setAnimation(3, 28672, (playerGender==0?3:7));
							consumeKeys();
						}
					}
				}
				if(gameOver)
				{
					handleLevelEnd();
				}
			break;
			case 4:
				if(!finishReached)
				{
					updateSprintRace();
				}
				else
				{
					// While finishReached is set the lane update is skipped and actors[3][5] counts
					// up until it passes 0.
					actors[3][5]++;
					if(actors[3][5]>0)
					{
						finishReached = false;
					}
				}
			break;
			case 5:
				if(!finishReached)
				{
					updateHurdlesRace();
				}
				else
				{
					actors[3][5]++;
					if(actors[3][5]>0)
					{
						finishReached = false;
					}
				}
			break;
			case 6:
				updateLongJumpRunUp();
			break;
			case 7:
			case 8:
				if(isKey2Pressed()||isUpPressed())
				{
					if(timeLeft>0&&actors[0][9]!=1&&actors[0][4]!=-1&&actors[0][4]!=-2)
					{
						resetEventQueue();
						
						actors[0][10]=getAnimationStep(990);
						setFrame(990, actors[0][10]);
						new StringBuffer("\tframe111 ").append(getAnimationStep(990)).toString();
						
						actors[0][5]=1;
						actors[0][4]=1;
						actors[0][3]= getFrameIndex(1);
						setAnimation(0, 22528, getFrameIndex(1));
						// Marking column 9 lets the shot fire once per round.
						actors[0][9]=1;
						if(powerMeter <=10)
						{
							actors[0][11] = 25-randomRange(0,5);
						}
						else if(powerMeter <=15 && powerMeter >10)
						{
							actors[0][11] = 15 - randomRange(0,5);
						}
						else
						{
							// Integer arithmetic; e.g. powerMeter 20 and an angle of 80 give 48 -
							// 10 = 38.
							actors[0][11] = (2*powerMeter*120)/100 -Math.abs(90-launchAngleForFrame());
						}
						new StringBuffer("distance\t").append(actors[0][11]).toString();
					}
					consumeKeys();
				}
				// If time runs out with no shot taken, the round counts as failed (attemptFailed).
				if(timeLeft<=0&& !isKey2Pressed()&&!isUpPressed()&&actors[0][9]==0)
				{
					attemptFailed = true;
					actors[0][9] =1;
				}
				if(gameOver)
				{
					handleLevelEnd();
				}
			break;
			case 9:
				updateApproach();
			break;
			case 10:
				updateFirstRoutineInput();
			break;
			case 11:
				if(gameOver)
				{
					handleLevelEnd();
				}
			break;
			case 12:
				updateSecondRoutineInput();
			break;
			default:
			break;
		}
	}

	private void updateSprintRace()
	{
		if(actors[3][6]==2)
		{
			// expectedKey flips between 4 and 6, so only alternating left-type and right-type
			// presses raise gauge, which is capped at 100.
			if((expectedKey==4)&&(isKey4Pressed()||isLeftPressed()))
			{
				if(gauge<60)
				{
					gauge+=2;
				}
				else if(gauge>=60||gauge<=100)
				{
					gauge++;
				}
				if(gauge>100)
				{
					gauge=100;
				}
				frameTicks=0;
				expectedKey=6;
				consumeKeys();
			}
			else if((expectedKey==6)&&(isKey6Pressed()||isRightPressed()))
			{
				if(gauge<50)
				{
					gauge+=2;
				}
				else if(gauge>=50||gauge<=100)
				{
					gauge++;
				}
				if(gauge>100)
				{
					gauge=100;
				}
				frameTicks=0;
				expectedKey=4;
				consumeKeys();
			}
			else
			{
				// With no alternating press, gauge drops by 2 every second frame, never below
				// 0.
				frameTicks++;
				if (frameTicks > 1) 
				{
					gauge -= 2;
					if (gauge < 0) 
					{
						gauge = 0;
					}
					frameTicks = 0;
				}
				if(!isCancelPressed()&&!isConfirmPressed()&&!isActionPressed())
				{
					consumeKeys();
				}
			}
		}
		else if(actors[3][6]==1)
		{
			if(((expectedKey==4)&&(isKey4Pressed()||isLeftPressed()))
				|| ((expectedKey==6)&&(isKey6Pressed()||isRightPressed())))
			{
				startKeyPressed=true;
				if(!raceStarted)
				{
					retryCount++;
					blocked = true;
					raceStarted = false;
					stoppedTicks =0;
				}
				else
				{
					retryCount = 0;
				}
			}
		}
		else
		{
			// In other states gauge drops by 1 every third frame.
			frameTicks ++;
			if (frameTicks > 2) 
			{
				gauge--;
				if (gauge < 0) 
				{
					gauge= 0;
				}
				frameTicks= 0;
			}
		}
		if(blocked)
		{
			stoppedTicks++; 
		}
		// Once blocked, stoppedTicks counts frames and all movement stops after 15 of them.
		if(stoppedTicks <15)
		{
			for (int i = 0; i < actors.length; i++) 
			{
				advanceAnimation(i, animStep + actors[i][9]);
				// Racers in states 2 and 3 move at their own speed (column 8); all others move
				// with the scroll.
				if (actors[i][6] == 2|| actors[i][6] == 3) 
				{
					actors[i][1] += actors[i][8];
				} 
				else 
				{
					actors[i][1] += animDx;
				}
				actors[i][2] += animDy;
				// The racer marked -1 drives the camera until its screen position reaches
				// finishLine.
				if (actors[i][0] == -1) 
				{
					if (viewOffsetX+actors[i][1] - cameraScrollX < finishLine) 
					{
						advanceScroll(actors[i][1]);
					} 
					else if (!finishReached) 
					{
						finishReached = true;
						if(actors[i][6] == 2)
						{
							// resultPairs holds pairs of racer index and packed time, so its 8 slots
							// fit four finishes.
							resultPairs[nextResultSlot]=i;
							// time packed as minutes*10000 + seconds*100 + centiseconds
							int finishTime=(clockMinutes*10000+clockSeconds*100+centiseconds);
							
							finishMinutes = clockMinutes;
							finishSeconds = clockSeconds;
							finishCentiseconds = centiseconds;
							
							new StringBuffer("pauseMins ").append(finishMinutes).append(" pauseSecs ").append(finishSeconds)
									.append(" pauseMsecs ").append(finishCentiseconds).toString();
							playerFinished=true;
							new StringBuffer("Here for root  ::").append(finishTime).toString();
							resultPairs[(nextResultSlot+1)]=(finishTime);
							nextResultSlot +=2;
							// Moving the racer to state 3 records each finish once.
							actors[i][6]= 3;
						}
					}
				} 
				else if (viewOffsetX+actors[i][1] - cameraScrollX > finishLine && actors[i][6] == 2)
				{
					resultPairs[nextResultSlot]=i;
					// Same packing as above; e.g. 1 minute 23 seconds 45 centiseconds gives 12345.
					int finishTime=(clockMinutes*10000+clockSeconds*100+centiseconds);
					new StringBuffer("Here Not for root  ::").append(finishTime).toString();
					resultPairs[(nextResultSlot+1)]=(finishTime);
					nextResultSlot +=2;
					actors[i][6]= 3;
				}
			}
		}
	}

	private void updateHurdlesRace()
	{
		if(!((actors[11][6]==12)||(actors[11][6]==13)))
		{
			if((actors[11][6]== 11))
			{
				if((isKey5Pressed()||isActionPressed()))
				{
					startKeyPressed=true;
					if(!raceStarted)
					{
						retryCount++;
						blocked = true;
						raceStarted = false;
						stoppedTicks =0;
					}
					else
					{
						retryCount = 0;
					}
				}
			}
			else 
			{
				frameTicks ++;
				if (frameTicks > 2) 
				{
					gauge--;
					if (gauge < 0) 
					{
						gauge = 0;
					}
					frameTicks = 0;
				}
			}
		}
		else if(!isKey5Pressed()&&!isActionPressed())
		{
			if((isKey2Pressed()||isUpPressed())&&(actors[11][6]==12))
			{
				consumeKeys();
				jumpTriggered =true;
			}
			if((actors[11][6]== 12))
			{
				frameTicks ++;
				if (frameTicks > 2) 
				{
					gauge--;
					if (gauge < 0) 
					{
						gauge = 0;
					}
					frameTicks = 0;
				}
			}
			if(!isCancelPressed()&&!isConfirmPressed()&&!isActionPressed())
			{
				consumeKeys();
			}
		}
		else
		{
			if(gauge<50)
			{
				gauge+=3;
			}
			else if(gauge<=100&&gauge>=75)
			{
				if(gauge>=75||gauge<=100)
				{
					gauge++;
				}
			}
			else
			{
				gauge +=2;
			}
			
			if(gauge>100)
			{
				gauge=100;
			}
			frameTicks=0;
			if(!blocked&&isKey5Pressed())
			{
				consumeKeys();
			}
		}
		if(blocked)
		{
			stoppedTicks++; 
		}
		if(stoppedTicks <15)
		{
			for (int i = 0; i < actors.length; i++) 
			{
				advanceAnimation(i, animStep + actors[i][9]);
				if (actors[i][6] == 12|| actors[i][6] == 14 || actors[i][6] ==13) 
				{
					actors[i][1] += actors[i][8];
				} 
				else 
				{
					actors[i][1] += animDx;
				}
				actors[i][2] += animDy;
				if (actors[i][0] == -1) 
				{
					if (viewOffsetX+actors[i][1] - cameraScrollX < finishLine) 
					{
						advanceScroll(actors[i][1]);
					} 
					else if (!finishReached) 
					{
						int finishTime=(clockMinutes*10000+clockSeconds*100+centiseconds);
						
						finishReached = true;
						if(actors[i][6] == 12)
						{
							resultPairs[nextResultSlot]=i;
							resultPairs[(nextResultSlot+1)]=(finishTime);
							nextResultSlot +=2;
							// State 12 moves to 14 so each finish is recorded once.
							actors[i][6]= 14;
							finishMinutes = clockMinutes;
							finishSeconds = clockSeconds;
							finishCentiseconds = centiseconds;
							
							new StringBuffer("pauseMins ").append(finishMinutes).append(" pauseSecs ").append(finishSeconds)
									.append(" pauseMsecs ").append(finishCentiseconds).toString();
							playerFinished=true;
						}
					}
				} 
				else if (viewOffsetX+actors[i][1] - cameraScrollX > finishLine && actors[i][6] == 12)
				{
					resultPairs[nextResultSlot]=i;
					int finishTime=(clockMinutes*10000+clockSeconds*100+centiseconds);
					
					resultPairs[(nextResultSlot+1)]=(finishTime);
					nextResultSlot +=2;
					actors[i][6]= 14;
				}
			}
		}
	}

	private void updateFirstRoutineInput()
	{
		// States 1 and 2 end input here; only state 6 reacts to confirm.
		switch(actors[0][6])
		{
			case 1:
				return;
			case 2:
				return;
			// Confirm leaves state 6, then icons are cleared and softkey layout 0 is set.
			case 6:
				if(isConfirmPressed())
				{
					textLen++;
					actors[0][6]=(textLen==0?1:2);
					textLen++;
					if(textLen>1)
					{
						textLen=0;
					}
					clearIcons();
					setSoftkeys(0);
				}
				break;
			default:
				break;
		}
	}

	private void updateLongJumpRunUp()
	{
		if (actors[0][6] == 1) 
		{
			if(runUpPhase == 0)
			{
				if((expectedKey==4)&&(isKey4Pressed()||isLeftPressed()))
				{
					if(gauge<50)
					{
						gauge+=3;
					}
					else if(gauge<=100&&gauge>=75)
					{
						if(gauge>=75||gauge<=100)
						{
							gauge++;
						}
					}
					else
					{
						gauge +=2;
					}
					
					if(gauge>100)
					{
						gauge=100;
					}
					frameTicks=0;
					expectedKey=6;
					consumeKeys();
				}
				else if((expectedKey==6)&&(isKey6Pressed()||isRightPressed()))
				{
					if(gauge<50)
					{
						gauge+=3;
					}
					else if(gauge<=100&&gauge>=75)
					{
						if(gauge>=75||gauge<=100)
						{
							gauge++;
						}
					}
					else
					{
						gauge +=2;
					}
					if(gauge>100)
					{
						gauge=100;
					}
					frameTicks=0;
					expectedKey=4;
					consumeKeys();
				}
				else
				{
					frameTicks ++;
					
					if (frameTicks > 1) 
					{
						gauge--;
						if (gauge < 0) 
						{
							gauge = 0;
						}
						frameTicks = 0;
					}
					if(!isCancelPressed()&&!isUpPressed()&&!isKey2Pressed())
					{
						consumeKeys();
					}
				}
			}
			else if(runUpPhase== 1)
			{
				// pick a new aim target once the current one is reached
				if(targetAngle ==jumpAngle)
				{
					// The new target is rounded down to a multiple of 5 within 5..70, e.g. 37
					// becomes 35, so stepping jumpAngle by 5 lands on it exactly.
					targetAngle = randomRange(5, 70);
					targetAngle -=targetAngle%5;
					if(targetAngle <=5)
					{
						targetAngle = 5;
					}
					else if(targetAngle>=70)
					{
						targetAngle = 70;
					}
					// Steps toward the target; 0 when already there.
					aimStep=targetAngle >jumpAngle ? 5 : -5 ;
					if(targetAngle ==jumpAngle)
					{
						aimStep=0;
					}
				}
				jumpAngle+= aimStep;
				if(isKey5Pressed()||isActionPressed())
				{
					// Locks the aim; later phases never return to 1 because of the runUpPhase!=2
					// check below.
					runUpPhase=2;
					aimStep = 5;
				}
			}
			
			// Within 24 pixels of finishLine a locked aim sets jumpTriggered; within 16 the camera
			// stops and the racer moves to state 5.
			if((viewOffsetX+actors[0][1] - cameraScrollX) > (finishLine-24) && runUpPhase == 2)
			{
				jumpTriggered = true;
			}
			if((viewOffsetX+actors[0][1] - cameraScrollX) > (finishLine-16))
			{
				blocked = true;
				actors[0][6]= 5;
			}
		}
		// Within 216 pixels of finishLine input switches from pumping to aiming.
		if(runUpPhase!=2&&(viewOffsetX+actors[0][1] - cameraScrollX) > (finishLine-216))
		{
			runUpPhase = 1;
		}
		if(stoppedTicks <15)
		{
			for (int i = 0; i < actors.length; i++) 
			{
				advanceAnimation(i, animStep + actors[i][9]);
				if ((actors[i][6] == 1|| actors[i][6] == 2)) 
				{
					actors[i][1] += actors[i][8];
				} 
				else 
				{
					actors[i][1] += animDx;
				}
				actors[i][2] += animDy;
				// The camera follows only while neither blocked flag is set.
				if (actors[i][0] == -1&&(!blocked2)&& (!blocked))
				{
					advanceScroll(actors[i][1]);
				}
			}
		}
	}

	private void updateApproach()
	{
		if ((actors[0][6] == 1))
		{
			if(runUpPhase == 0)
			{
				if((expectedKey==4)&&(isKey4Pressed()||isLeftPressed()))
				{
					if(gauge<50)
					{
						gauge+=3;
					}
					else if(gauge<=100&&gauge>=75)
					{
						if(gauge>=75||gauge<=100)
						{
							gauge++;
						}
					}
					else
					{
						gauge +=2;
					}
					
					if(gauge>100)
					{
						gauge=100;
					}
					frameTicks=0;
					expectedKey=6;
					consumeKeys();
				}
				else if((expectedKey==6)&&(isKey6Pressed()||isRightPressed()))
				{
					if(gauge<50)
					{
						gauge+=3;
					}
					else if(gauge<=100&&gauge>=75)
					{
						if(gauge>=75||gauge<=100)
						{
							gauge++;
						}
					}
					else
					{
						gauge +=2;
					}
					
					if(gauge>100)
					{
						gauge=100;
					}
					frameTicks=0;
					expectedKey=4;
					consumeKeys();
				}
				else
				{
					frameTicks ++;
					
					if (frameTicks > 1) 
					{
						gauge--;
						if (gauge < 0) 
						{
							gauge = 0;
						}
						frameTicks = 0;
					}
					if(!isCancelPressed()&&!isUpPressed()&&!isKey2Pressed())
					{
						consumeKeys();
					}
				}
			}
			
			// Reaching 224 pixels short of finishLine without jumpTriggered stops the camera.
			if((viewOffsetX+actors[0][1] - cameraScrollX) > (finishLine-224) && !jumpTriggered)
			{
				blocked = true;
				actors[0][6]= 5;
			}
		}
		if((viewOffsetX+actors[0][1] - cameraScrollX) > (finishLine-344))
		{
			// Only the first frame within 344 pixels queues the three events, at x 39, 57 and 75;
			// setting runUpPhase to 1 blocks a repeat.
			if(runUpPhase == 0)
			{
				markerSetsQueued++;
				for (int i = 0; i < 3; i++) {
					queueEvent(18, i==0?5:15, 39+i*18, 114, 0,0,0);
				}
			}
			
			runUpPhase = 1;
		}

		if(stoppedTicks <15)
		{
			for (int i = 0; i < actors.length; i++) 
			{
				advanceAnimation(i, animStep + actors[i][9]);
				if ((actors[i][6] == 1|| actors[i][6] == 2
						|| actors[i][6] == 7)) 
				{
					actors[i][1] += actors[i][8];
				} 
				else 
				{
					actors[i][1] += animDx;
				}
				actors[i][2] += animDy;
				if (actors[i][0] == -1&&(!blocked2)&& (!blocked))
				{
					advanceScroll(actors[i][1]);
				}
			}
		}
	}

	private void updateSecondRoutineInput()
	{
		switch(actors[0][6])
		{
			case 11:
				return;
			case 12:
				return;
			// Mirrors updateFirstRoutineInput with states 11, 12 and 16.
			case 16:
				if(isConfirmPressed())
				{
					textLen++;
					actors[0][6]=(textLen==0?11:12);
					textLen++;
					if(textLen>1)
					{
						textLen=0;
					}
					clearIcons();
					setSoftkeys(0);
				}
				break;
			default:
				break;
		}
	}

	private void drawWrappedText(Graphics pen,String msg, int x, int w
			                       ,int lineCount, int y, int color, int bold, int align)
	{
		wrapCharWidth = 0;
		wrapFontHeight= align==0?((getFontHeight()-6)):getFontHeight();
		textHeight =(wrapFontHeight-2);
		int lineIndex= -1;
		
		char chars[] = msg.toCharArray();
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
			wrapCharWidth = charWidth(chars[i]);
			if(chars[i] !=' ' && chars[i] !='^')
			{
				lineSum+=wrapCharWidth;
			}
			if(i==(strLength-1)||(chars[i] ==' '||chars[i] =='^'))
			{
				// A word opens a new line when the line plus the word plus an 8-pixel margin would
				// exceed w; otherwise the separator's width is added first.
				if(lineIndex ==-1||(lineWidth[lineIndex]+lineSum+8) > w)
				{
					lineIndex++; 
				}
				else
				{
					lineWidth[lineIndex] +=wrapCharWidth;
				}
				lineWidth[lineIndex] +=lineSum;
				// The separator itself is excluded from the line; at the last character the end is
				// strLength so the final character is kept.
				lineOffset[lineIndex +1]= (i== (strLength-1)? (i+1) : i);
				lineSum = 0;
				if(chars[i] =='^')
				{
					chars[i] =' ';
					// Filling the line forces the next word onto its own line even if it would
					// fit.
					lineWidth[lineIndex] = w;
				}
			}
		}
		
		StringBuffer strp = new StringBuffer(0);
		if(menuCursor <0)
			menuCursor =0;
		// Clamps the scroll position to 0 .. lineIndex-lineCount; text that fits is never
		// scrolled.
		if(lineIndex >=lineCount)
		{
			if(menuCursor >=lineIndex-lineCount)
			{ 
				menuCursor= (lineIndex-lineCount);
			}
		}
		else
		{
			menuCursor=0;
		}
		wrapAnchor = 20;
		wrapX = x;
		// Draws lineCount+1 rows; rows past the last line are skipped, so short text leaves them
		// empty.
		for(int j=menuCursor; j <=(menuCursor+ lineCount);j++)
		{
			if(color == -1)
			{
				bold =1;
				wrapAnchor = 20;
			}
			if(color == 17)
			{
				wrapAnchor = 17;
			}
			if(color ==20)
			{
				wrapAnchor = 20;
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
					wrapAnchor = 17;
				}
				else
				{
					bold =0;
				}
				if(color == 17)
				{
					wrapAnchor = 17;
				}
				if(color ==20)
				{
					wrapAnchor = 20;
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
			
			// Rows are wrapLineSpacing apart with a 10-pixel top offset; e.g. row 2 with wrapLineSpacing 10
			// lands at y+30.
			drawText( pen,strp.toString(),  wrapX,y+(j-menuCursor)*wrapLineSpacing+10, wrapAnchor,bold,align);
		}
		if(lineIndex  > lineCount)
		{
			pen .setClip(0, 0, 128, 128);
			// 16777215 is 0xFFFFFF, white.
			pen.setColor(16777215);
			
			// Arrow 3 is shown while lines remain below the window, arrow 2 while the window has
			// scrolled past the first line.
			if(menuCursor < (lineIndex-lineCount))
			{
				drawArrow(pen,3,51, 118);
			}
			if(  menuCursor > 0)
			{
				drawArrow(pen,2 ,64, 118);
			}
		}
	}
    public int gameSubMode;
    private SpriteFrame[] normalFont;
    public int loadCounter = 0;
    public boolean drawPending = false;
    public boolean keyHeld = false;
    public boolean eventOver = false;
    public int[] scoreTable;
    public int scoreCount;
    public int attemptIndex = 0;
    public int gridSpacing = 20;
    public static int originY = 0;
    public static int currentY = 0;
    public int scrollY = 0;
    public int scrollStep = 0;
    public static boolean recordBroken = false;
    public static boolean newBest = false;
    public static int[] slotIndexes = {-1, -1, -1, -1, -1, -1, -1, -1};
    public static int opponentIndex = 0;
    public static int opponentFrame = 0;
    public static boolean opponentReady = false;
    public static int animTimer = 0;
    public static int animDelay = 0;
    public static int countdownTimer = 0;
    public static int countdownValue = 0;
    public static boolean countdownActive = false;
    public boolean vibrationOn = false;
    public boolean fadeActive = false;
    public int whichCount = 1;
    public boolean eventStarted;
    public boolean mixedCaseInGame;
    public int softkeyState;
    public String enteredName;
    public int eventIndex;
    public int roundIndex;

    /**
     * style picks the style: 0 is the body font and 2 is the title font. With any other value the
     * current font stays set. For body text, highlight picks the normal font when 0 and the highlight
     * font otherwise. Fonts load lazily on first use.
     */
    private void drawText(Graphics graphics, String s, int x, int y, int anchor, int highlight, int style) {
        // During games 6 and 9 in gameplay, every label is forced to the title style.
        if (screenState == STATE_EVENT_PLAY && (stageIndex == 6 || stageIndex == 9)) {
            style = 2;
        }
        // Outside the listed screens, highlighting is turned off and the highlight font is
        // released. It is reloaded the next time a listed screen asks for it.
        if (screenState != 13 && screenState != 6 && screenState != 27 && screenState != 28 && screenState != 26
                && screenState != 25 && screenState != 24 && screenState != 14
                && screenState != STATE_EVENT_PLAY && screenState != STATE_PAUSE_MENU && screenState != 22 && screenState != 4 && screenState != 5
                && screenState != 8 && screenState != 7 && screenState != STATE_TITLE
                && screenState != 2) {
            highlight = 0;
            if (highlightFont != null) {
                highlightFont = null;
            }
        }
        if (screenState == STATE_EVENT_LOADING) {
            highlight = 0;
            if (highlightFont != null) {
                highlightFont = null;
            }
        }
        if (style == 2 && capsFont == null) {
            capsFont = loadSpriteSet(2048);
            super.loadDelay = 100;
        }
        if (style == 0 && highlight == 0 && normalFont == null) {
            normalFont = loadSpriteSet(2050);
            super.loadDelay = 100;
        } else if (style == 0 && highlight != 0 && highlightFont == null) {
            highlightFont = loadSpriteSet(2049);
            super.loadDelay = 100;
        }
        if (style == 0) {
            if (highlight == 0) {
                setFont(normalFont);
            } else {
                setFont(highlightFont);
            }
        } else if (style == 2) {
            setFont(capsFont);
        }
        // The body font height is reduced by 6, so body lines sit closer together. Callers read
        // textHeight after a call to space the next lines. It therefore always reflects the most
        // recent label drawn.
        textHeight = style == 0 ? getFontHeight() - 6 : getFontHeight();
        new StringBuffer("str ").append(s).toString();
        // Title text is always drawn in upper case. In gameplay without mixedCaseInGame the string
        // is drawn as given. Everywhere else it is drawn in lower case.
        if (style == 2) {
            drawText(graphics, s.toUpperCase(), x, y, anchor);
            return;
        }
        if (screenState == STATE_EVENT_PLAY && !mixedCaseInGame) {
            drawText(graphics, s, x, y, anchor);
            return;
        }
        drawText(graphics, s.toLowerCase(), x, y, anchor);
    }

    // Picks the left and right softkey icons for the given softkey layout
    private void setSoftkeys(int layout) {
        // Both sides are cleared first. A layout number not listed below therefore leaves no
        // icons, unless softkeyState is negative.
        if (softkeyState > -1) {
            clearIcons();
        }
        if (layout == 0) {
            leftIcon = -1;
            rightIcon = 3;
        } else if (layout == 1) {
            leftIcon = 0;
            rightIcon = -1;
        } else if (layout == 2) {
            leftIcon = 0;
            rightIcon = 1;
        } else if (layout == 3) {
            leftIcon = 0;
            rightIcon = 2;
        } else if (layout == 4) {
            leftIcon = 0;
            rightIcon = -1;
        } else if (layout == 7) {
            leftIcon = 0;
            rightIcon = 1;
        } else if (layout == 5) {
            leftIcon = 0;
            rightIcon = 1;
        } else if (layout == 6) {
            leftIcon = -1;
            rightIcon = 1;
        } else if (layout == 8) {
            leftIcon = -1;
            rightIcon = 2;
        } else if (layout == 9) {
            leftIcon = 0;
            rightIcon = 1;
        } else if (layout == 10) {
            leftIcon = 0;
            rightIcon = 2;
        } else if (layout == 11) {
            leftIcon = 0;
            rightIcon = -1;
        } else if (layout == 12) {
            leftIcon = 0;
            rightIcon = 3;
        } else if (layout == 13) {
            leftIcon = 4;
            rightIcon = -1;
        }
        // The cast keeps softkeyState in byte range. It stays at -1 or above for all the listed
        // layouts.
        softkeyState = (byte) layout;
    }

    private void clearIcons() {
        leftIcon = -1;
        rightIcon = -1;
    }

    private void consumeKeys() {
        resetKeys();
    }

    private boolean isClearPressed() {
        return isKeyPressed((byte) 10);
    }

    private boolean isKey2Pressed() {
        return isKeyPressed((byte) 18);
    }

    private boolean isKey4Pressed() {
        return isKeyPressed((byte) 20);
    }

    private boolean isKey5Pressed() {
        return isKeyPressed((byte) 21);
    }

    private boolean isKey6Pressed() {
        return isKeyPressed((byte) 22);
    }

    private boolean isKey8Pressed() {
        return isKeyPressed((byte) 24);
    }

    private boolean isUpPressed() {
        return isKeyPressed((byte) UP);
    }

    private boolean isDownPressed() {
        return isKeyPressed((byte) DOWN);
    }

    private boolean isLeftPressed() {
        return isKeyPressed((byte) LEFT);
    }

    private boolean isRightPressed() {
        return isKeyPressed((byte) RIGHT);
    }

    private boolean isConfirmPressed() {
        return isKeyPressed((byte) 27);
    }

    private boolean isCancelPressed() {
        return isKeyPressed((byte) 29);
    }

    private boolean isActionPressed() {
        return isKeyPressed((byte) FIRE);
    }

    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        // The fill width equals loadCounter, so the 88-pixel bar fills in 88 frames. The fonts
        // load once the counter passes 30, which spreads the loading over frames.
        if (loadCounter < 88) {
            if (startupImage != null) {
                // Anchor 17 is horizontal centre plus top, centring the logo on x 64.
                graphics.drawImage(startupImage, 64, 64 - (startupImage.getHeight() >> 1), 17);
            }
            graphics.setColor(255, 255, 255);
            graphics.drawRect(20, 108, 88, 8);
            graphics.setColor(255, 0, 0);
            graphics.fillRect(21, 109, loadCounter, 7);
        }
        if (loadCounter > 30 && normalFont == null) {
            normalFont = loadSpriteSet(2050);
            highlightFont = loadSpriteSet(2049);
        }
        loadCounter++;
        // After 89 frames the logo is released and the language menu (state 2) starts.
        if (loadCounter > 88) {
            startupImage = null;
            System.gc();
            screenState = 2;
            setSoftkeys(1);
            loadCounter = 0;
        }
    }

    private void drawSoundPrompt(Graphics graphics) {
        graphics.setColor(8, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        if (startupImage == null) {
            startupImage = loadImage(1032);
        }
        graphics.drawImage(startupImage, 64, 53, 17);
        // Either choice releases the prompt image and moves to the splash screen. Only the left
        // softkey enables sound and starts music track 0.
        if (isConfirmPressed()) {
            startupImage = null;
            System.gc();
            soundOn = true;
            screenState = STATE_TITLE;
            playSound(0);
            super.loadDelay = 100;
            setSoftkeys(11);
            // Keys are cleared after each transition, so the same press does not act again on the
            // next screen.
            consumeKeys();
            return;
        }
        if (isCancelPressed()) {
            soundOn = false;
            startupImage = null;
            System.gc();
            screenState = STATE_TITLE;
            setSoftkeys(11);
            consumeKeys();
        }
    }

    private void drawSplash(Graphics graphics) {
        if (backgroundImage == null) {
            backgroundImage = loadImage(20480);
            titleLogoImage = loadImage(20481);
        }
        graphics.drawImage(backgroundImage, 0, 26, 20);
        graphics.drawImage(titleLogoImage, 0, 0, 20);
        // Only the background is released here. titleLogoImage stays loaded until the event intro
        // screen (state 30) frees it.
        if (isConfirmPressed() || isActionPressed()) {
            stopSound();
            backgroundImage = null;
            System.gc();
            screenState = 4;
            setSoftkeys(11);
            consumeKeys();
        }
    }

    // Games 2 to 5 are timed (lower is better), the others are scored (higher is better)
    private boolean isNewHighScore(int newScore) {
        // Equal scores never count as a record. stageIndex indexes records, so records must have
        // more entries than the highest game number.
        new StringBuffer(" :: ").append(records[stageIndex]).append("score\t").append(newScore).toString();
        boolean newRecord = false;
        if (stageIndex != 2 && stageIndex != 3) {
            if (stageIndex != 4 && stageIndex != 5) {
                if (stageIndex != 6 && stageIndex != 9) {
                    if (newScore > records[stageIndex]) {
                        newRecord = true;
                    }
                } else if (newScore > records[stageIndex]) {
                    newRecord = true;
                }
            } else if (newScore < records[stageIndex]) {
                newRecord = true;
            }
        } else if (newScore < records[stageIndex]) {
            newRecord = true;
        }
        new StringBuffer("flag\t").append(newRecord).toString();
        return newRecord;
    }

    // Mode 0 loads the saved progress, mode 1 stores it
    private void loadOrSaveRecords(byte mode) {
        // The read order here must match the write order below field for field. That order is
        // every records entry, then the name string, eight ints, one byte and one boolean.
        // Reordering either side corrupts every field after the change.
        if (mode == 0) {
            BaseCanvas.readBuffer = BaseCanvas.loadRecord(0);
            BaseCanvas.readPosition = 0;
            if (BaseCanvas.readBuffer != null) {
                for (int i = 0; i < records.length; i++) {
                    records[i] = BaseCanvas.readInt();
                    new StringBuffer("mRecords[mr] ").append(records[i]).toString();
                }
                playerName = BaseCanvas.readString();
                gameStarted = BaseCanvas.readInt();
                eventGroup = BaseCanvas.readInt();
                stageIndex = BaseCanvas.readInt();
                goldCount = BaseCanvas.readInt();
                silverCount = BaseCanvas.readInt();
                bronzeCount = BaseCanvas.readInt();
                countryColumn = BaseCanvas.readInt();
                countryRow = BaseCanvas.readInt();
                ceremonyPending = BaseCanvas.readByte();
                showMedalTally = BaseCanvas.readBoolean();
                new StringBuffer("LEVEL ").append(eventGroup).toString();
                new StringBuffer("whichGame ").append(stageIndex).toString();
                new StringBuffer("gameStarted ").append(gameStarted).toString();
                new StringBuffer("defaultflagRow ").append(countryColumn).toString();
                new StringBuffer("defaultflagColumn ").append(countryRow).toString();
                new StringBuffer("defaultName ").append(playerName).toString();
                new StringBuffer("NO_OF_GOLD ").append(goldCount).toString();
                new StringBuffer("NO_OF_SILVER ").append(silverCount).toString();
                new StringBuffer("NO_OF_BRONZE ").append(bronzeCount).toString();
                new StringBuffer("characterSelected ").append(ceremonyPending).toString();
                new StringBuffer("showMedalTally ").append(showMedalTally).toString();
            } else {
                // These defaults apply when no record 0 is stored. Later assignments win, so
                // stageIndex and eventGroup end at 0.
                playerName = "anon";
                gameStarted = 0;
                eventGroup = 0;
                stageIndex = 3;
                goldCount = 0;
                silverCount = 0;
                bronzeCount = 0;
                countryColumn = 0;
                countryRow = 0;
                stageIndex = 0;
                eventGroup = 0;
                ceremonyPending = 0;
                showMedalTally = false;
                new StringBuffer("LEVEL ").append(eventGroup).toString();
                new StringBuffer("whichGame ").append(stageIndex).toString();
                new StringBuffer("gameStarted ").append(gameStarted).toString();
                new StringBuffer("defaultflagRow ").append(countryColumn).toString();
                new StringBuffer("defaultflagColumn ").append(countryRow).toString();
                new StringBuffer("defaultName ").append(playerName).toString();
                new StringBuffer("NO_OF_GOLD ").append(goldCount).toString();
                new StringBuffer("NO_OF_SILVER ").append(silverCount).toString();
                new StringBuffer("NO_OF_BRONZE ").append(bronzeCount).toString();
                new StringBuffer("characterSelected ").append(ceremonyPending).toString();
                new StringBuffer("showMedalTally ").append(showMedalTally).toString();
            }
            // Dropping the buffer lets its memory be reclaimed once loading is done.
            BaseCanvas.readBuffer = null;
            return;
        }
        if (mode == 1) {
            // The whole save has to fit in this fixed 512-byte buffer, including one int per
            // records entry and the name.
            BaseCanvas.writeBuffer = new byte[512];
            BaseCanvas.writePosition = 0;
            for (int i = 0; i < records.length; i++) {
                BaseCanvas.writeInt(records[i]);
                new StringBuffer("mRecords[mr] ").append(records[i]).toString();
            }
            BaseCanvas.writeString(playerName);
            BaseCanvas.writeInt(gameStarted);
            BaseCanvas.writeInt(eventGroup);
            BaseCanvas.writeInt(stageIndex);
            BaseCanvas.writeInt(goldCount);
            BaseCanvas.writeInt(silverCount);
            BaseCanvas.writeInt(bronzeCount);
            BaseCanvas.writeInt(countryColumn);
            BaseCanvas.writeInt(countryRow);
            BaseCanvas.writeByte(ceremonyPending);
            BaseCanvas.writeBoolean(showMedalTally);
            new StringBuffer("LEVEL ").append(eventGroup).toString();
            new StringBuffer("whichGame ").append(stageIndex).toString();
            new StringBuffer("gameStarted ").append(gameStarted).toString();
            new StringBuffer("defaultflagRow ").append(countryColumn).toString();
            new StringBuffer("defaultflagColumn ").append(countryRow).toString();
            new StringBuffer("defaultName ").append(playerName).toString();
            new StringBuffer("NO_OF_GOLD ").append(goldCount).toString();
            new StringBuffer("NO_OF_SILVER ").append(silverCount).toString();
            new StringBuffer("NO_OF_BRONZE ").append(bronzeCount).toString();
            new StringBuffer("characterSelected ").append(ceremonyPending).toString();
            new StringBuffer("showMedalTally ").append(showMedalTally).toString();
            BaseCanvas.saveRecord(0, BaseCanvas.writeBuffer);
            BaseCanvas.writeBuffer = null;
            return;
        }
    }

    /**
     * At the first letter this returns lastLetter, wrapping to the last letter.
     */
    private final int previousLetter(int lastLetter) {
        if (letterIndex > 0) {
            return letterIndex - 1;
        }
        return lastLetter;
    }

    /**
     * Past lastLetter this wraps back to 0.
     */
    private final int nextLetter(int lastLetter) {
        if (letterIndex < lastLetter) {
            return letterIndex + 1;
        }
        return 0;
    }

    /**
     * At the top this returns lastIndex, the last item index, wrapping the menu around.
     */
    private int prevIndex(int lastIndex) {
        if (menuCursor > 0) {
            return menuCursor - 1;
        }
        return lastIndex;
    }

    /**
     * Past the last item lastIndex this wraps back to the first item.
     */
    private int nextIndex(int lastIndex) {
        if (menuCursor < lastIndex) {
            return menuCursor + 1;
        }
        return 0;
    }

    private void drawNameEntry(Graphics graphics) {
        clearScreen(graphics);
        clearHeader(graphics);
        drawText(graphics, getString(83), 64, 7, 17, 1, 0);
        new StringBuffer("drawString o2").append(getString(83)).toString();
        drawText(graphics, getString(139), 64, 31, 17, 0, 0);
        new StringBuffer("drawString o2").append(getString(139)).toString();
        int letterX = 46;
        int letterY = 37;
        // Letter grid of nine columns
        for (int letter = 0; letter < 26; letter++) {
            if (letter % 9 == 0) {
                letterY += textHeight + 5;
                letterX = 16;
            } else {
                letterX += 12;
            }
            drawText(graphics, new StringBuffer().append((char) (letter + 97)).toString(), letterX, letterY, 20,
                    letterIndex == letter ? 0 : 1, 0);
            new StringBuffer("drawString o1").append((char) (letter + 97)).toString();
        }
        if (this.enteredName.length() >= 4) {
            drawText(graphics, this.enteredName, 44, 85, 20, 0, 0);
            new StringBuffer("drawString o2").append(this.enteredName).toString();
        } else {
            drawText(graphics,
                    new StringBuffer(String.valueOf(this.enteredName))
                    .append((System.currentTimeMillis() >> 2) % 2L == 0L ? "|" : "").toString(), 44, 85, 20, 0, 0);
            new StringBuffer("drawString o3").append(this.enteredName)
                    .append((System.currentTimeMillis() >> 2) % 2L == 0L ? "|" : "").toString();
        }
        if (this.enteredName.length() > 0) {
            drawTextBlock(graphics, getString(138), 114, 2, 100 + textHeight - 20, 17, 0, 0);
        }
        // Letter navigation and typing stop once the name holds four letters. Clear still works,
        // so a letter can be removed.
        if (isLeftPressed() && this.enteredName.length() < 4) {
            letterIndex = previousLetter(25);
            consumeKeys();
        }
        if (isRightPressed() && this.enteredName.length() < 4) {
            letterIndex = nextLetter(25);
            consumeKeys();
        }
        if (isDownPressed() && this.enteredName.length() < 4) {
            // Moving down wraps past the last row by subtracting 27. For example 20 + 9 = 29,
            // minus 27 gives 2.
            letterIndex += 9;
            if (letterIndex > 25) {
                letterIndex -= 27;
            }
            consumeKeys();
        }
        if (isUpPressed() && this.enteredName.length() < 4) {
            // Moving up wraps above the first row by adding 27. For example 3 - 9 = -6, plus 27
            // gives 21.
            letterIndex -= 9;
            if (letterIndex < 0) {
                letterIndex += 27;
            }
            consumeKeys();
        }
        if (isActionPressed() && this.enteredName.length() < 4) {
            this.enteredName = new StringBuffer(String.valueOf(this.enteredName)).append((char) (letterIndex + 97)).toString();
            consumeKeys();
        }
        if (isClearPressed() && this.enteredName.length() > 0) {
            this.enteredName = this.enteredName.substring(0, this.enteredName.length() - 1);
            consumeKeys();
        }
        // Stepping up or down by 9 can leave the cursor outside 0..25, and the clamp pulls it
        // back. For example 17 + 9 = 26, minus 27 gives -1, which clamps to 0. Going up from 8
        // gives -1 + 27 = 26, which clamps to 25.
        letterIndex = clamp(letterIndex, 0, 25);
        if (isConfirmPressed()) {
            // Confirming an empty name keeps the previous player name.
            if (this.enteredName.length() == 0) {
                this.enteredName = playerName;
            }
            menuCursor = 0;
            // The name and the started flags are set before the save, so the stored record already
            // holds them.
            playerName = this.enteredName;
            setSoftkeys(4);
            gameStarted = 1;
            showMedalTally = true;
            loadOrSaveRecords((byte) 1);
            screenState = STATE_EVENT_LOADING;
            eventIndex = 0;
            roundIndex = 0;
            clearIcons();
            consumeKeys();
            this.enteredName = "";
            consumeKeys();
            return;
        }
        if (isCancelPressed()) {
            screenState = 16;
            menuCursor = 0;
            setSoftkeys(9);
            consumeKeys();
        }
    }

    private void drawMenu(Graphics graphics, int firstStringId, int lastStringId, int anchor, int selectedRow) {
        int rowTop;
        if (screenState == 6) {
            rowTop = 52;
        } else {
            rowTop = 22;
        }
        for (int stringId = firstStringId; stringId <= lastStringId; stringId++) {
            String s = getString(stringId);
            // Ids 31 and 53 get the sound state appended: string 29 when off and string 30 when
            // on.
            if (stringId == 31 || stringId == 53) {
                s = new StringBuffer(String.valueOf(s)).append(" ").append(getString(29 + (soundOn ? 1 : 0))).toString();
            }
            // On these screens rowTop grows by 10 on every pass, not once. Row k therefore sits an
            // extra 10*(k+1) pixels down. With a start of 22 and textHeight 10, row 0 is at 32 and
            // row 1 at 55.
            if (screenState == 14 || screenState == 26 || screenState == 24 || screenState == 25) {
                rowTop += 10;
            }
            // selectedRow is the highlighted row counted from 0, relative to firstStringId, not a string id.
            drawText(graphics, s, 64, rowTop + (stringId - firstStringId) * (textHeight + 3), anchor, selectedRow == stringId - firstStringId ? 1 : 0, 0);
        }
    }

    private void drawPauseMenu(Graphics graphics) {
        // Games 6 and 9 release the background set (stageSpriteSets[0]) while paused. Resuming, or entering
        // screen 12 with it still null, loads it again.
        if ((stageIndex == 9 || stageIndex == 6) && sprites != null) {
            stageSpriteSets[0] = null;
            System.gc();
            System.out.println("draw pause starting whichGame == TRIPLE_JUMP||whichGame == LONG_JUMP ");
        }
        clearScreen(graphics);
        drawLogo(graphics);
        // Strings 51 to 54 give four entries, so the menu index wraps within 0..3.
        drawMenu(graphics, 51, 54, 17, menuCursor);
        if (isUpPressed()) {
            menuCursor = prevIndex(3);
            consumeKeys();
        } else if (isDownPressed()) {
            menuCursor = nextIndex(3);
            consumeKeys();
        }
        if (isActionPressed() || isConfirmPressed()) {
            switch (menuCursor) {
                case 0:
                    if (stageIndex == 9 || stageIndex == 6) {
                        loadBackground();
                        System.out.println("draw pause END whichGame == TRIPLE_JUMP||whichGame == LONG_JUMP ");
                    }
                    screenState = STATE_EVENT_PLAY;
                    playSound(GameData.stageMusic[stageIndex]);
                    super.loadDelay = 100;
                    setSoftkeys(0);
                    menuCursor = 0;
                    break;
                case 1:
                    if (tournamentMode == 1) {
                        // In mode 1, restarting the event reloads the saved progress, so
                        // anything changed since the last save is discarded.
                        loadOrSaveRecords((byte) 0);
                    }
                    screenState = STATE_EVENT_LOADING;
                    clearIcons();
                    restartRequested = true;
                    break;
                case 2:
                    // Only the flag changes. The label of item 53 shows the new state on the next
                    // frame.
                    soundOn = !soundOn;
                    break;
                case 3:
                    screenState = 17;
                    menuCursor = 0;
                    setSoftkeys(3);
                    break;
                default:
                    break;
            }
            consumeKeys();
        }
    }

    private void drawQuitConfirm(Graphics graphics) {
        clearScreen(graphics);
        drawLogo(graphics);
        drawTextBlock(graphics, getString(33), 108, 3, 44, 17, 0, 0);
        if (isConfirmPressed()) {
            if (tournamentMode == 1) {
                // Progress is saved in mode 1 before the event resources are released and the main
                // menu is rebuilt.
                loadOrSaveRecords((byte) 1);
            }
            screenState = 4;
            menuCursor = 0;
            loadCounter = 0;
            releaseStageResources();
            if (flagSheetImage != null) {
                flagSheetImage = null;
            }
            if (capsFont != null) {
                capsFont = null;
            }
            if (arrowImage != null) {
                arrowImage = null;
            }
            if (iconFrameImage != null) {
                iconFrameImage = null;
            }
            if (sprites != null) {
                sprites = null;
            }
            if (cutsceneSprites != null) {
                cutsceneSprites = null;
            }
            loadMenuResources();
            setSoftkeys(1);
            consumeKeys();
            return;
        }
        if (isCancelPressed()) {
            screenState = STATE_PAUSE_MENU;
            menuCursor = 0;
            setSoftkeys(1);
            consumeKeys();
        }
    }

    public final void render(Graphics graphics) {
        System.out.println(new StringBuffer("SCREEN  ").append(screenState).toString());
        switch (screenState) {
            case STATE_STARTUP_LOADING:
                drawLoading(graphics);
                break;
            case 1:
                drawSoundPrompt(graphics);
                break;
            case 2:
                drawLanguageMenu(graphics);
                break;
            case STATE_TITLE:
                drawSplash(graphics);
                break;
            case 4:
                drawMainMenu(graphics);
                break;
            case 5:
                drawHelpPage(graphics);
                break;
            case 6:
                renderOptionsMenu(graphics);
                break;
            case 7:
                drawRulesPage(graphics);
                break;
            case 8:
                drawAboutPage(graphics);
                break;
            case 9:
                drawExitConfirm(graphics);
                break;
            case STATE_PAUSE_MENU:
                drawPauseMenu(graphics);
                break;
            case STATE_EVENT_LOADING:
                // The event loading screen releases the per-event sprites and the title font before
                // drawing.
                if (cutsceneSprites != null) {
                    cutsceneSprites = null;
                    System.gc();
                }
                if (capsFont != null) {
                    capsFont = null;
                    System.gc();
                }
                drawStageLoading(graphics);
                break;
            case STATE_EVENT_PLAY:
                // stageSpriteSets must already be allocated, since its first entry is tested before
                // gameplay runs. The update runs before drawing, so the frame shows the state
                // after this tick.
                if (stageSpriteSets[0] == null) {
                    loadBackground();
                }
                updateScroll();
                drawGameplay(graphics);
                break;
            case 13:
                drawNameEntry(graphics);
                break;
            case 14:
                drawPracticeMenu(graphics);
                break;
            case 15:
                drawCountrySelect(graphics);
                break;
            case 16:
                drawGenderSelect(graphics);
                break;
            case 17:
                drawQuitConfirm(graphics);
                break;
            case 18:
                drawTally(graphics);
                break;
            case 19:
                drawRankingTable(graphics);
                break;
            case 20:
                updateScoreTable();
                break;
            case 21:
                paintScoreTable(graphics);
                break;
            case 22:
                drawTournamentMenu(graphics);
                break;
            case 23:
                drawResetConfirm(graphics);
                break;
            case 24:
                drawFirstPracticeGroup(graphics);
                break;
            case 25:
                drawSecondPracticeGroup(graphics);
                break;
            case 26:
                drawThirdPracticeGroup(graphics);
                break;
            case 27:
                drawAthleticsMenu(graphics);
                break;
            case 28:
                drawGymnasticsMenu(graphics);
                break;
            case 29:
                drawRankingTable(graphics);
                break;
            case 30:
                // The event intro screen releases more images than usual before drawing, including
                // titleLogoImage, which the splash screen leaves loaded.
                if (cutsceneSprites != null) {
                    cutsceneSprites = null;
                    System.gc();
                }
                if (titleLogoImage != null) {
                    titleLogoImage = null;
                    System.gc();
                }
                if (capsFont != null) {
                    capsFont = null;
                    System.gc();
                }
                drawStageIntro(graphics);
                break;
            case 31:
                drawNewTournamentConfirm(graphics);
                break;
            case 32:
                drawMedalRecord(graphics);
                break;
            case 33:
                drawStartList(graphics);
                break;
            case 34:
                drawFailureScreen(graphics);
                break;
            case 35:
                drawJumpResult(graphics);
                break;
            case 36:
                drawCeremony(graphics);
                updateEntities(graphics);
                break;
            case 37:
                drawRecordCelebration(graphics);
                updateEntities(graphics);
                break;
            case 38:
                drawTimeUp(graphics);
                break;
            default:
                break;
        }
        // Softkey icons are drawn last so they sit over every screen, in the bottom corners at x 2
        // and 116. An icon index of -1 means that side is empty.
        if (leftIcon != -1) {
            softkeyIcons[leftIcon].drawFrame(graphics, 2, 126, 0);
        }
        if (rightIcon != -1) {
            softkeyIcons[rightIcon].drawFrame(graphics, 116, 126, 0);
        }
    }

    private void drawTimeUp(Graphics graphics) {
        clearScreen(graphics);
        drawLogo(graphics);
        setFont(normalFont);
        // The line argument uses integer division. With textHeight 10 it is 4, and any textHeight
        // above 49 gives 0.
        drawTextBlock(graphics, getString(146), 108, 49 / textHeight, 54, 17, 0, 0);
        if (isConfirmPressed() || isActionPressed()) {
            releaseStageResources();
            stopSound();
            playerRow = -1;
            // A timed-out practice race (raceTimedOut) goes back to the practice menu; otherwise
            // state 20 builds the results table on the next frame.
            if (raceTimedOut && tournamentMode == 0) {
                screenState = 14;
                setSoftkeys(2);
            } else {
                screenState = 20;
                setSoftkeys(4);
            }
            consumeKeys();
        }
    }
    public static Image titleImage;
    public static Image frameImage;
    public static int textBaseline;
    public short[][][] trackData;
    public int[] playerData;
    public int playerCount;
    public int maxPower = 20;
    public int powerStep = 10;
    public int angleStep = 10;
    public int stepCounter = 0;
    public static int timerTicks = 0;
    public static int selectedRecord = -1;
    public static int languageIndex = 0;
    public static int volumeLevel = 2;
    public static boolean demoMode = false;
    public boolean keyLocked = false;
    public boolean keyReleased = false;
    public int keyCode = 0;
    public int keyRepeat = 1;
    public int ceremonySparkleTimer;
 
    private void drawCeremony(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 35);
        g.fillRect(0, 84, 128, 128);
        g.setColor(9225777);
        g.fillRect(0, 25, 128, 65);
        if (this.ceremonySparkleTimer % 15 == 0) {
            randomRange(2, 10);
            randomRange(4, 8);
        }
        // ceremonySparkleTimer cycles through 1..60. Its multiples of 3 and 15 pace the particle events and the
        // randomRange calls.
        this.ceremonySparkleTimer++;
        if (this.ceremonySparkleTimer >= 61) {
            this.ceremonySparkleTimer = 1;
        }
        drawSprite(g, this.cutsceneSprites, 10240, 15, 0, -10, 0);
        advanceAnimation(982, this.animStep);
        advanceAnimation(998, this.animStep);
        advanceAnimation(979, this.animStep);
        drawSprite(g, this.stageSpriteSets[0], 998, 0, 7, 0);
        // Text 145 is shown only when no medals have been won. Otherwise the medal sprite and text
        // 149 are shown.
        if (this.goldCount + this.silverCount + this.bronzeCount == 0) {
            if (this.ceremonyTicks <= 75) {
                drawSprite(g, this.cutsceneSprites, 979, 0, -10, 0);
            }
            setFont(this.spritesA);
            drawTextBlock(g, getString(145), 128, 4, 80, 17, 0, 0);
        } else {
            drawSprite(g, this.cutsceneSprites, 982, 0, -10, 0);
            setFont(this.spritesA);
            drawTextBlock(g, getString(149), 64, 2, 87, 17, 0, 0);
        }
        // ceremonyTicks is a byte. Capping it at 100 stops it from climbing past 127 and wrapping
        // negative, which would bring back the sprite gated by the <= 75 check.
        this.ceremonyTicks = (byte) (this.ceremonyTicks + 1);
        if (this.ceremonyTicks >= 100) {
            this.ceremonyTicks = (byte) 100;
        }
        if (this.ceremonySparkleTimer % 3 == 0) {
            // A new event is queued every third frame at a random x across the screen, just above
            // the top.
            queueEvent(24, 3, randomRange(5, 128), -5, randomRange(0, 255), randomRange(0, 255), randomRange(0, 255));
        }
        if (isConfirmPressed() || isActionPressed()) {
            this.screenState = 4;
            stopSound();
            // References are dropped before System.gc() so the images can be collected before the
            // menu loads its own resources.
            if (flagSheetImage != null) flagSheetImage = null;
            if (this.cutsceneSprites != null) this.cutsceneSprites = null;
            loadOrSaveRecords((byte) 1);
            releaseResources();
            System.gc();
            resetEventQueue();
            setSoftkeys(1);
            consumeKeys();
        }
    }
 
    private void drawMedalRecord(Graphics g) {
        clearScreen(g);
        clearHeader(g);
        drawText(g, getString(100), 64, 6, 17, 1, 0);
        if (this.cutsceneSprites == null) this.cutsceneSprites = loadSpriteSet(10241);
        if (flagSheetImage == null) flagSheetImage = loadImage(3072);
        drawSprite(g, this.cutsceneSprites, 10240, 12, 30, 81, 0);
        drawSprite(g, this.cutsceneSprites, 10240, 13, 57, 81, 0);
        drawSprite(g, this.cutsceneSprites, 10240, 14, 84, 81, 0);
        if (this.showMedalTally) {
            drawText(g, new StringBuffer().append(this.playerName).toString(), 14, 49, 20, 0, 0);
            g.setClip(77, 51, 13, 8);
            // flagSheetImage is a grid of 13x8 flags with an 18-pixel column pitch (5 + 13) and a
            // 14-pixel row pitch (6 + 8). Shifting the image under a 13x8 clip shows a single
            // flag. For example, countryColumn 2 gives x = 77 - 36 = 41.
            int flagImageX = 77 - ((this.countryColumn * 5) + (13 * this.countryColumn));
            int flagImageY = 61 - ((this.countryRow * 6) + (8 * this.countryRow));
            // The extra -10 puts row 0 at y 51, the clip top, since 61 - 10 = 51.
            g.drawImage(flagSheetImage, flagImageX, flagImageY - 10, 20);
            // Restore the full 128x128 clip, or every later draw would be confined to the flag
            // cell.
            g.setClip(0, 0, 128, 128);
            drawText(g, GameData.countryCodes[this.countryRow][this.countryColumn], 95, 49, 20, 0, 0);
            drawText(g, new StringBuffer().append(this.goldCount).toString(), 33, 98, 20, 0, 0);
            drawText(g, new StringBuffer().append(this.silverCount).toString(), 60, 98, 20, 0, 0);
            drawText(g, new StringBuffer().append(this.bronzeCount).toString(), 87, 98, 20, 0, 0);
        }
        drawText(g, getString(126), 12, 37, 20, 1, 0);
        drawText(g, getString(122), 67, 37, 20, 1, 0);
        if ((isConfirmPressed() || isActionPressed()) && this.ceremonyPending == 1) {
            startCeremony();
            consumeKeys();
        }
        if (isCancelPressed() && this.ceremonyPending == 0) {
            this.screenState = 4;
            setSoftkeys(1);
            if (flagSheetImage != null) flagSheetImage = null;
            System.gc();
            this.menuCursor = 0;
            consumeKeys();
        }
    }
 
    private void drawFirstPracticeGroup(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawMenu(g, 57, 60, 17, this.menuCursor);
        if (isConfirmPressed() || isActionPressed()) {
            // Item 3 leaves for state 27. Items 0-2 are used directly as the stage index.
            if (this.menuCursor == 3) {
                this.menuCursor = 0;
                this.screenState = 27;
                this.eventGroup = 3;
                setSoftkeys(9);
            } else {
                this.screenState = STATE_EVENT_LOADING;
                this.stageIndex = this.menuCursor;
                new StringBuffer("whichGame ").append(this.stageIndex).toString();
                clearIcons();
            }
            consumeKeys();
        } else if (isCancelPressed()) {
            this.screenState = 14;
            this.menuCursor = 0;
            setSoftkeys(2);
            consumeKeys();
        } else if (isUpPressed()) {
            this.menuCursor = prevIndex(3);
            consumeKeys();
        } else if (isDownPressed()) {
            this.menuCursor = nextIndex(3);
            consumeKeys();
        }
    }
 
    private void drawAthleticsMenu(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawText(g, getString(47), 64, -38, 17, 1, 0);
        drawMenu(g, 66, 71, 17, this.menuCursor);
        if (isUpPressed()) {
            this.menuCursor = prevIndex(5);
            consumeKeys();
        } else if (isDownPressed()) {
            this.menuCursor = nextIndex(5);
            consumeKeys();
        }
        if (isCancelPressed()) {
            this.screenState = 24;
            this.eventGroup = 0;
            this.menuCursor = 3;
            setSoftkeys(2);
            consumeKeys();
        } else if (isConfirmPressed() || isActionPressed()) {
            this.screenState = STATE_EVENT_LOADING;
            clearIcons();
            // Menu entries map onto a stage range offset by stageCounts[0] - 1 + stageCounts[1]. For
            // example, with stageCounts[0]=2 and stageCounts[1]=3, item 0 maps to stage 4.
            this.stageIndex = (this.menuCursor + (GameData.stageCounts[0] - 1)) + GameData.stageCounts[1];
            consumeKeys();
        }
    }
 
    private void drawGymnasticsMenu(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawText(g, getString(48), 64, -38, 17, 1, 0);
        drawMenu(g, 63, 65, 17, this.menuCursor);
        if (isUpPressed()) {
            this.menuCursor = prevIndex(2);
            consumeKeys();
        } else if (isDownPressed()) {
            this.menuCursor = nextIndex(2);
            consumeKeys();
        } else if (isCancelPressed()) {
            this.screenState = 26;
            this.eventGroup = 2;
            this.menuCursor = 0;
            setSoftkeys(2);
            consumeKeys();
        } else if (isConfirmPressed() || isActionPressed()) {
            this.screenState = STATE_EVENT_LOADING;
            // Same as the athletics menu (drawAthleticsMenu), offset further by stageCounts[3].
            this.stageIndex = (this.menuCursor + (GameData.stageCounts[0] - 1)) + GameData.stageCounts[1] + GameData.stageCounts[3];
            new StringBuffer("whichGame ").append(this.stageIndex).toString();
            clearIcons();
            consumeKeys();
        }
    }
 
    private void drawSecondPracticeGroup(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawText(g, getString(45), 64, -38, 17, 1, 0);
        drawMenu(g, 61, 61, 17, this.menuCursor);
        if (isConfirmPressed() || isActionPressed()) {
            this.screenState = STATE_EVENT_LOADING;
            clearIcons();
            // Item n maps to stage stageCounts[0] - 1 + n.
            this.stageIndex = (this.menuCursor + GameData.stageCounts[0]) - 1;
            new StringBuffer("whichGame ").append(this.stageIndex).toString();
            consumeKeys();
        } else if (isCancelPressed()) {
            this.screenState = 14;
            this.menuCursor = 0;
            setSoftkeys(2);
            consumeKeys();
        }
    }
 
    private void drawThirdPracticeGroup(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawText(g, getString(46), 64, -38, 17, 1, 0);
        drawMenu(g, 62, 62, 17, this.menuCursor);
        if (isConfirmPressed() || isActionPressed()) {
            // Item 0 opens a separate screen (state 28, eventGroup 4). The remaining items map onto
            // stages after stageCounts[0] + stageCounts[2] - 1.
            if (this.menuCursor == 0) {
                this.menuCursor = 0;
                this.screenState = 28;
                this.eventGroup = 4;
                setSoftkeys(9);
            } else {
                this.screenState = STATE_EVENT_LOADING;
                clearIcons();
                this.stageIndex = ((this.menuCursor + GameData.stageCounts[0]) + GameData.stageCounts[2]) - 1;
                new StringBuffer("whichGame ").append(this.stageIndex).toString();
            }
            consumeKeys();
        } else if (isCancelPressed()) {
            this.screenState = 14;
            this.menuCursor = 0;
            setSoftkeys(2);
            consumeKeys();
        }
    }
 
    private void drawTournamentMenu(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawMenu(g, 81, 82, 17, this.menuCursor);
        if (isUpPressed()) {
            this.menuCursor = prevIndex(1);
            consumeKeys();
        } else if (isDownPressed()) {
            this.menuCursor = nextIndex(1);
            consumeKeys();
        }
        if (isConfirmPressed() || isActionPressed()) {
            switch (this.menuCursor) {
                case 0:
                    // Records are loaded before entering the stage.
                    loadOrSaveRecords((byte) 0);
                    this.screenState = STATE_EVENT_LOADING;
                    clearIcons();
                    break;
                case 1:
                    this.screenState = 31;
                    setSoftkeys(3);
                    break;
            }
            consumeKeys();
        } else if (isCancelPressed()) {
            this.screenState = 4;
            this.menuCursor = 0;
            setSoftkeys(1);
            consumeKeys();
        }
    }
 
    private void drawNewTournamentConfirm(Graphics g) {
        g.setColor(4889796);
        g.fillRect(0, 20, 128, 112);
        // textHeight is a divisor here and must not be 0, or an ArithmeticException is thrown.
        drawTextBlock(g, getString(99), 108, 49 / textHeight, 32 + textHeight, 17, 0, 0);
        if (isConfirmPressed()) {
            this.screenState = 15;
            resetSavedProgress();
            setSoftkeys(9);
            loadOrSaveRecords((byte) 1);
            consumeKeys();
        }
        if (isCancelPressed()) {
            this.screenState = 22;
            setSoftkeys(2);
            this.menuCursor = 0;
            consumeKeys();
        }
    }

    private boolean isTimedStage() {
        boolean trackMode = false;
        if (this.stageIndex == 2 || this.stageIndex == 3 || this.stageIndex == 4 || this.stageIndex == 5) {
            trackMode = true;
        }
        return trackMode;
    }

    private boolean isGymnasticsStage() {
        boolean freeMode = false;
        if (this.stageIndex == 10 || this.stageIndex == 11 || this.stageIndex == 12) {
            freeMode = true;
        }
        return freeMode;
    }

    private void drawHud(Graphics g) {
        if (this.stageIndex == 11) {
            // The score is halved, then shown as units and tenths with a fixed trailing 0, capped
            // at "10.00". For example, a score of 47 becomes 23, shown as "2.30".
            int i = (this.score >> 1) / 10;
            int tenths = (this.score >> 1) % 10;
            if (i >= 10) {
                i = 10;
                tenths = 0;
            }
            setFont(this.capsFont);
            drawPanel(g, measureText("SCORE:0.00 ") + 20, 144, 255, 13);
            drawText(g, new StringBuffer().append(getString(144)).append(" : ").append(i).append(".").append(tenths).append("0").toString(), 64, 147, 17, 1, 2);
        } else if (this.stageIndex == 1) {
            if (!this.attemptFailed) {
                g.drawImage(iconFrameImage, 71, 106, 20);
                g.drawImage(arrowImage, 75, 107, 20);
                drawText(g, new StringBuffer().append(this.actors[1][14]).append("/").append(6).toString(), 93, 106, 20, 1, 2);
            }
        } else if (this.stageIndex == 7 || this.stageIndex == 8) {
            drawText(g, new StringBuffer().append(getString(141)).append(":").append(this.actors[0][8]).append("/3").toString(), 3, 5, 20, 1, 2);
        } else if (this.stageIndex == 6 || this.stageIndex == 9) {
            // retryCount is zero-based, so 1 is added for display.
            drawText(g, new StringBuffer().append(getString(141)).append(" : ").append(retryCount + 1).append("/").append(3).toString(), 64, 5, 17, 1, 2);
        }
    }
 
    private void drawStageLoading(Graphics g) {
        clearScreen(g);
        setFont(this.spritesA);
        if (this.cutsceneSprites == null) this.cutsceneSprites = loadSpriteSet(10241);
        // The medal counts are zero-padded to two digits, so 7 shows as "07".
        if (this.tournamentMode != 0) {
            String goldText = new StringBuffer().append(this.goldCount).toString();
            if (this.goldCount < 10) {
                goldText = new StringBuffer().append("0").append(this.goldCount).toString();
            }
            String silverText = new StringBuffer().append(this.silverCount).toString();
            if (this.silverCount < 10) {
                silverText = new StringBuffer().append("0").append(this.silverCount).toString();
            }
            String bronzeText = new StringBuffer().append(this.bronzeCount).toString();
            if (this.bronzeCount < 10) {
                bronzeText = new StringBuffer().append("0").append(this.bronzeCount).toString();
            }
            drawSprite(g, this.cutsceneSprites, 10240, 12, 30, 60, 0);
            drawSprite(g, this.cutsceneSprites, 10240, 13, 57, 60, 0);
            drawSprite(g, this.cutsceneSprites, 10240, 14, 84, 60, 0);
            drawText(g, new StringBuffer().append(goldText).toString(), 28, 87, 20, 0, 0);
            drawText(g, new StringBuffer().append(silverText).toString(), 55, 87, 20, 0, 0);
            drawText(g, new StringBuffer().append(bronzeText).toString(), 82, 87, 20, 0, 0);
        }
        // cutsceneSprites is dropped after each draw, so the load at the top of this method runs
        // again on every call.
        if (this.cutsceneSprites != null) this.cutsceneSprites = null;
        if (this.capsFont != null) this.capsFont = null;
        clearTopBar(g);
        drawText(g, getString(56), 64, 104, 17, 0, 0);
        // dotPhase runs 0..3, the number of characters taken from the dot string.
        drawText(g, "  ...".substring(0, this.dotPhase), 92, 104, 20, 0, 0);
        if (this.dotPhase <= 2) {
            this.dotPhase++;
        } else {
            this.dotPhase = 0;
        }
    }

    private void updateScroll() {
        // Only stages 4, 5, 6 and 9 use the scrolling camera. drawBackdrop uses the same set.
        if (this.stageIndex == 4 || this.stageIndex == 5 || this.stageIndex == 6 || this.stageIndex == 9) {
            cameraScrollX = clampScroll(cameraScrollX, 0);
        }
    }
 
    // Bounds are in 8-pixel tiles; past the loop point the offset wraps back while repeats remain.
    private int clampScroll(int offset, int row) {
        int[] bounds = scrollBounds[row];
        // Past the loop point (bounds[LOOP_LENGTH] + bounds[LOOP_START]) the offset jumps back to
        // tile bounds[LOOP_START], keeping its overshoot. bounds[WRAP_COUNT] counts the wraps up to
        // bounds[MAX_WRAPS], and it is stored in scrollBounds itself, so the count persists between
        // calls. For example, with bounds[LOOP_LENGTH]=10 and bounds[LOOP_START]=4 the loop point is
        // 112 px, and an offset of 120 becomes 120 - 112 + 32 = 40.
        if (offset > ((bounds[LOOP_START] + bounds[LOOP_LENGTH]) << 3) && bounds[WRAP_COUNT] < bounds[MAX_WRAPS]) {
            offset = (offset - ((bounds[LOOP_START] + bounds[LOOP_LENGTH]) << 3)) + (bounds[LOOP_START] << 3);
            bounds[WRAP_COUNT] = bounds[WRAP_COUNT] + 1;
            // Only row 0 moves the shared counters. Each wrap shifts wrapShift back one screen
            // width (128) and adds 128 to wrappedPixels.
            if (row == 0) {
                wrapShift = -128;
                wrappedPixels += 128;
            }
        } else if (offset > bounds[END_COLUMN] << 3) {
            offset = bounds[END_COLUMN] << 3;
            scrollEnd = true;
        }
        // This cap runs after the wrap and end checks, so it always applies. It keeps the
        // 128-pixel-wide view inside the map. For example, bounds[MAP_COLUMNS]=50 tiles gives a
        // maximum offset of 400 - 128 = 272.
        if (offset > (bounds[MAP_COLUMNS] << 3) - 128) {
            offset = (bounds[MAP_COLUMNS] << 3) - 128;
        }
        // cameraOffset is set from every row, including row 1 when called from advanceScroll.
        this.cameraOffset = offset;
        return offset;
    }
 
    private void advanceScroll(int i) {
        // The camera moves only by the amount the target is more than scrollSlack pixels ahead.
        // For example, cameraScrollX 100 and i 160 gives an excess of 16, so cameraScrollX becomes 116.
        if (i - cameraScrollX > scrollSlack) {
            int excess = (i - cameraScrollX) - scrollSlack;
            cameraScrollX += excess;
            // startLine and finishLine shift by the same amount so they keep their place relative to
            // the scrolled view.
            startLine -= excess;
            finishLine -= excess;
            if (!scrollEnd) {
                // secondScrollOffset advances 2 px per scroll step until clampScroll on row 1 reports the
                // end.
                secondScrollOffset += 2;
                secondScrollOffset = clampScroll(secondScrollOffset, 1);
            }
        }
    }
 
    private void drawBackdrop(Graphics g) {
        if (this.stageIndex == 4 || this.stageIndex == 5 || this.stageIndex == 6 || this.stageIndex == 9) {
            this.scrollLayer.setOffset(cameraScrollX, cameraScrollY);
            this.scrollLayer.paint(g);
            return;
        }
        this.level.setOffset(this.cameraOffset, this.cameraOriginY);
        this.level.paint(g);
    }
 
    private void drawStartList(Graphics g) {
        if (flagSheetImage == null) flagSheetImage = loadImage(3072);
        clearScreen(g);
        drawBackdrop(g);
        drawText(g, getString(104), 64, 6, 17, 1, 0);
        getFontHeight();
        g.setClip(98, 18, 13, 8);
        // Same flag grid as the options screen, here with the clip cell at (98, 18).
        int flagImageX = 98 - ((this.countryColumn * 5) + (13 * this.countryColumn));
        int flagImageY = 18 - ((this.countryRow * 6) + (8 * this.countryRow));
        g.drawImage(flagSheetImage, flagImageX, flagImageY, 20);
        g.setClip(0, 0, 128, 128);
        drawText(g, this.playerName, 22, 15, 20, 0, 0);
        drawText(g, GameData.countryCodes[this.countryRow][this.countryColumn], 57, 15, 20, 0, 0);
        int lineHeight = getFontHeight() - 4;
        // Nine rows (0..8), so nameIndices, rowFlagCols, rowFlagRows, rowCountries and rowScores need at least
        // nine entries.
        for (int row = 0; row <= 8; row++) {
            String name;
            if (this.playerGender == 0) {
                name = this.maleNames[this.nameIndices[row]];
            } else {
                name = this.femaleNames[this.nameIndices[row]];
            }
            String label = this.rowCountries[row];
            int flagY = 26 + ((row - 0) * (lineHeight + 2)) + 3;
            g.setClip(98, flagY, 13, 8);
            g.drawImage(flagSheetImage, 98 - ((this.rowFlagCols[row] * 5) + (13 * this.rowFlagCols[row])), flagY - ((this.rowFlagRows[row] * 6) + (8 * this.rowFlagRows[row])), 20);
            g.setClip(0, 0, 128, 128);
            drawText(g, name, 22, 26 + ((row - 0) * (lineHeight + 2)), 20, 0, 0);
            drawText(g, label, 57, 26 + ((row - 0) * (lineHeight + 2)), 20, 0, 0);
            if (GameData.eventParameters[this.stageIndex][0] == 1) {
                new StringBuffer().append(this.rowScores[row] / 10).toString();
                if (this.rowScores[row] / 10 < 10) {
                    new StringBuffer().append("0").append(this.rowScores[row] / 10).toString();
                }
                new StringBuffer().append(this.rowScores[row] % 10).toString();
                if (this.stageIndex != 7 && this.stageIndex != 8) {
                    if (this.rowScores[row] % 10 < 10) {
                        new StringBuffer().append("0").append(this.rowScores[row] % 10).toString();
                    }
                }
            } else if (GameData.eventParameters[this.stageIndex][0] == 3) {
                // Format 3 reads the value as hundredths with two digits on each side. For
                // example, 1234 gives "12.34" and 305 gives "03.05".
                String wholeText = new StringBuffer().append(this.rowScores[row] / 100).toString();
                if (this.rowScores[row] / 100 < 10) {
                    wholeText = new StringBuffer().append("0").append(this.rowScores[row] / 100).toString();
                }
                String fractionText = new StringBuffer().append(this.rowScores[row] % 100).toString();
                if (this.rowScores[row] % 100 < 10) {
                    fractionText = new StringBuffer().append("0").append(this.rowScores[row] % 10).toString();
                }
                // Stages 0 and 1 show only the whole part, and stage 1 draws it further right.
                if (this.stageIndex != 1 && this.stageIndex != 0) {
                    drawText(g, new StringBuffer().append(wholeText).append(".").append(fractionText).toString(), 175, 26 + ((row - 0) * (lineHeight + 2)), 20, 0, 0);
                } else {
                    drawText(g, wholeText, this.stageIndex == 1 ? 180 : 175, 26 + ((row - 0) * (lineHeight + 2)), 20, 0, 0);
                }
            } else {
                drawText(g, formatScore(highScores[row]), 150, 26 + ((row - 0) * (lineHeight + 2)), 20, 0, 0);
            }
        }
        if (isConfirmPressed() || isActionPressed()) {
            // The flag image is released before the stage starts. The stage music is chosen per
            // stageIndex.
            flagSheetImage = null;
            System.gc();
            this.screenState = STATE_EVENT_PLAY;
            playSound(GameData.stageMusic[this.stageIndex]);
            this.loadDelay = 100;
            this.loadingTicks = 0;
            setSoftkeys(0);
            consumeKeys();
        }
    }
 
    private void drawJumpResult(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawText(g, new StringBuffer().append(getString(119)).append(" : ").append(formatScore(eventScore)).toString(), 64, 64, 17, 0, 0);
        // The screen reacts only when tournamentMode is 0. The eventGroup picks the menu to return to.
        if ((isConfirmPressed() || isActionPressed()) && this.tournamentMode == 0) {
            if (this.eventGroup == 0 || this.eventGroup == 1 || this.eventGroup == 2) {
                this.screenState = 14;
                setSoftkeys(2);
            } else if (this.eventGroup == 3) {
                this.screenState = 27;
                setSoftkeys(9);
            } else if (this.eventGroup == 4) {
                this.screenState = 28;
                setSoftkeys(9);
            }
            if (this.sprites != null) this.sprites = null;
            releaseTileLayers();
            releaseResources();
            if (this.cutsceneSprites != null) this.cutsceneSprites = null;
            System.gc();
            consumeKeys();
        }
    }
 
    private void drawFailureScreen(Graphics g) {
        clearScreen(g);
        clearTopBar(g);
        drawText(g, new StringBuffer().append(getString(120)).toString(), 64, 64, 17, 0, 0);
        if (isConfirmPressed() || isActionPressed()) {
            stopSound();
            // In a tournament (tournamentMode not 0), confirming shows the medal screen instead. Sound 3 plays if any
            // medal flag is set.
            if (this.tournamentMode == 0) {
                if (this.eventGroup == 0 || this.eventGroup == 1 || this.eventGroup == 2) {
                    this.screenState = 14;
                    setSoftkeys(2);
                } else if (this.eventGroup == 3) {
                    this.screenState = 27;
                    setSoftkeys(9);
                } else if (this.eventGroup == 4) {
                    this.screenState = 28;
                    setSoftkeys(9);
                }
                releaseTileLayers();
                releaseResources();
                consumeKeys();
                return;
            }
            showMedalScreen();
            if (this.goldWon || this.silverWon || this.bronzeWon) {
                playSound(3);
                this.loadDelay = 100;
            }
            releaseTileLayers();
            releaseResources();
            consumeKeys();
        }
    }
 
    private void drawRankingTable(Graphics g) {
        if (this.tournamentMode == 1 && flagSheetImage == null) {
            flagSheetImage = loadImage(3072);
        }
        clearScreen(g);
        clearTopBar(g);
        if (this.tournamentMode != 0) {
            // Ten rows (0..9), matching the ten entries of highScores.
            for (int row = 0; row <= 9; row++) {
                String name;
                if (this.playerGender == 0) {
                    name = this.maleNames[this.nameIndices[row]];
                } else {
                    name = this.femaleNames[this.nameIndices[row]];
                }
                // Blink the highlighted row; with no focus the last row is highlighted.
                if (row == focusIndex || focusIndex == -1 && row == 9) {
                    g.setColor(255, 0, 0);
                    // The highlight bar toggles every 4 frames. animFrame wraps at 50 so the
                    // counter stays small.
                    if (((this.animFrame >> 2) % 2) == 0) {
                        g.fillRect(0, 30 + ((row - 0) * (textHeight + 4)) + 2 - 12, 128, 9);
                    }
                    this.animFrame++;
                    if (this.animFrame >= 50) {
                        this.animFrame = 0;
                    }
                }
                int scoreIndent = 0;
                if (GameData.eventParameters[this.stageIndex][0] == 4 || GameData.eventParameters[this.stageIndex][0] == 2) {
                    scoreIndent = 20;
                }
                int rowY = 32 + ((row - 0) * (textHeight + 4));
                g.setClip(56, rowY - 12, 13, 8);
                // Same flag grid, cell at x 56: the image x is 56 - 18*rowFlagCols[row] and the image y is (rowY
                // - 12) - 14*rowFlagRows[row].
                g.drawImage(flagSheetImage, (41 - ((this.rowFlagCols[row] * 5) + (13 * this.rowFlagCols[row]))) + 15, (rowY - ((this.rowFlagRows[row] * 6) + (8 * this.rowFlagRows[row]))) - 12, 20);
                g.setClip(0, 0, 128, 128);
                drawText(g, name, 21, (30 + ((row - 0) * (textHeight + 4))) - 12, 20, 0, 0);
                drawText(g, formatScore(highScores[row]), (60 + scoreIndent) + 15, (30 + ((row - 0) * (textHeight + 4))) - 12, 20, 0, 0);
            }
            if (!isConfirmPressed() && !isActionPressed()) {
                return;
            }
            new StringBuffer("here for better screen :****").append(this.goldWon).append(this.silverWon).append(this.bronzeWon).toString();
            releaseResources();
            showMedalScreen();
            if (this.goldWon || this.silverWon || this.bronzeWon) {
                playSound(3);
                this.loadDelay = 100;
            }
        } else {
            // eventGroup 4 labels the value with text 119, every other group with text 121.
            if (this.eventGroup != 4) {
                drawText(g, new StringBuffer().append(getString(121)).append(" : ").toString(), 64, 54, 17, 0, 0);
                // focusIndex -1 maps to resultPairs[0]. With eight entries, focusIndex must stay
                // within -1..6.
                drawText(g, new StringBuffer().append(formatScore(resultPairs[focusIndex + 1])).toString(), 64, 64, 17, 0, 0);
            } else {
                drawText(g, new StringBuffer().append(getString(119)).append(" : ").append(formatScore(resultPairs[focusIndex + 1])).toString(), 64, 64, 17, 0, 0);
            }
            if (!isConfirmPressed() && !isActionPressed()) {
                return;
            }
            // The eventGroup picks the screen to return to: 0-2 go to state 14, 3 to state 27, 4 to
            // state 28.
            if (this.eventGroup == 0 || this.eventGroup == 1 || this.eventGroup == 2) {
                this.screenState = 14;
                setSoftkeys(2);
            } else if (this.eventGroup == 3) {
                this.screenState = 27;
                this.eventGroup = 3;
                setSoftkeys(9);
            } else if (this.eventGroup == 4) {
                this.screenState = 28;
                this.eventGroup = 4;
                setSoftkeys(9);
            } else if (this.eventGroup == 1) {
                this.screenState = 25;
                this.eventGroup = 1;
                setSoftkeys(9);
            }
            releaseResources();
        }
        System.gc();
        consumeKeys();
    }
	public static Image logoImage;
	public boolean active;
	public short[][][] levelData;
	public boolean ready = false;
	public int worldX = 0;
	public int worldY = 0;
	public int worldZ = 0;
	public static boolean muted = false;
	public int[] keyBuffer = new int[3];
	public static boolean firstLaunch = true;
	public static int selection = -1;
	public static int scrollOffset = 0;
	public static int markerX = 0;
	public static int markerY = 0;
	public static boolean soundPaused = false;
	public boolean leftDown = false;
	public boolean rightDown = false;
	public boolean fireDown = false;
	public int frameTime;
	public int gridCols = 15;
	public int gridRows = 15;
	public int genderChoice;
	private int medalFrame = 0;
	
	private void updateScoreTable()
	{
		if(stageIndex == 3 || stageIndex == 2)
		{
			// insertScoreRow runs first, and the branch below is chosen by playerRow as it stands after
			// that call.
			if (playerRow == -1) insertScoreRow();
			
			String s;
			
			// Times in rowTimes, rowScores and playerTime are packed as minutes*10000 + seconds*100
			// + hundredths, so 12345 is 1 min, 23 s, 45 hundredths.
			s="pos kya hai "+playerRow+" \t"+playerTime+"\t"+rowTimes[playerTableRow];
			if(playerRow!= -1)
			{
				// rows above the new entry get slightly better times
				for(int i=playerRow-1; i>=0; i--)
				{
					// Each row above the new entry is 43 hundredths faster per row of distance.
					// With playerRow 3 and playerTime 10500, row 1 gets 10500 - 2*43 = 10414.
					rowTimes[i] = playerTime- ((playerRow-i)*43);
					rowMinutes[i]  = rowTimes[i]/10000;// minutes
					rowSeconds[i]  = ( rowTimes[i]-(rowMinutes[i]*10000) )/100 ;// seconds
					centis[i] = rowTimes[i] %100 ;// hundredths
					if(playerGender ==0)
					{
						s		= "up score\t"+rowTimes[i]+"\t"+maleNames[nameIndices[i]]+"\t"+rowCountries[i]+"\t"+rowTimes[playerTableRow]+" \t\t"+i;
					}
					else
					{
						s		= "up score\t"+rowTimes[i]+"\t"+femaleNames[nameIndices[i]]+"\t"+rowCountries[i]+"\t"+rowTimes[playerTableRow]+"\t\t"+i;
					}
				}
				// This shifts rows 0..playerRow-1 up by one, reading i+1 before it is overwritten, so
				// row 0's name, label and grid cell are dropped and slot playerRow is left for the new
				// entry.
				for(int i = 0 ; i< playerRow ; i++)
				{
					nameIndices[i]  = nameIndices[i+1];
					rowCountries[i]  = rowCountries[i+1];
					rowFlagCols[i] = rowFlagCols[i+1];
					rowFlagRows[i] = rowFlagRows[i+1];
				}
				// Row playerRow takes playerTime exactly. Each lower row adds a random 10+10i..19+10i, so
				// row 5 is 60 to 69 hundredths slower, and the gap grows down the table.
				for(int i = playerRow ; i<=9; i++)
				{
				if(i==playerRow)
					{
						rowTimes[i] =  playerTime;
						rowMinutes[i]  = rowTimes[i]/10000;// minutes
						rowSeconds[i]  = ( rowTimes[i]-(rowMinutes[playerRow]*10000) )/100 ;// seconds
						centis[i] = rowTimes[i] %100 ;// hundredths
						s	=	"NAME\t\t"+maleNames[nameIndices[i]]+"\t"+rowCountries[i]+" \t\t"+i+"\t"+playerTime+"\t"+rowTimes[i]+"\t"+rowMinutes[i]+"\t"+rowSeconds[i]+"\t"+centis[i];
					}
					else
					{
						rowTimes[i] = playerTime+randomRange((10+(i*10)), (i*10)+19);
						rowMinutes[i]  = rowTimes[i]/10000;// minutes
						rowSeconds[i]  = ( rowTimes[i]-(rowMinutes[i]*10000) )/100 ;// seconds
						centis[i] = rowTimes[i] %100 ;// hundredths
					}
				}
			}
			else
			{
				// Rows 1..10 need at least 11 entries in rowMinutes, rowSeconds, centis, rowTimes, rowCountries,
				// rowFlagCols, rowFlagRows, nameIndices and rowScores.
				for (int i=1; i<=10; i++)
				{
					rowCountries[i] = countryCodes[ rowFlagRows[i] ][ rowFlagCols[i] ];
					// Each row's time is the stage base time plus a random spread that starts 10
					// higher on every row.
					rowScores[i]= eventParameters[stageIndex][1] + randomRange( ( 190+(i*10)),((i*10)+200) );
					rowMinutes[i] = rowScores[i]/10000;// minutes
					// This value still includes minutes*100, so any value of 60 or more is
					// replaced below by a random 0..59 before rowTimes[i] is packed again at the end of the loop.
					rowSeconds[i] = rowScores[i]/100 ;
					centis[i] = rowScores[i]%100 ;// hundredths
					rowTimes[i] = (rowMinutes[i]*10000)+(rowSeconds[i]*100)+centis[i];
					if(rowSeconds[i] >= 60)
					{
						rowSeconds[i] = randomRange(0,59)	;
					}
					s = ""+rowSeconds[i];
					if(rowSeconds[i]<10)
					{
						s = "0"+rowSeconds[i];
					}
					rowTimes[i] = (rowMinutes[i]*10000)+(rowSeconds[i]*100)+centis[i];
				}
			}
		}
		else // stages other than 2 and 3
		{
			insertIntoTable();
			String s	= "pppppppppppppoooooooooooooooooooosssssssssssssssssss\t\t\t"+playerRow+"\t\t"+score;
		}
		// Both branches end on the same state and command, whether or not a row was inserted.
		screenState = 21;
		setSoftkeys(4);
	}
	
	private void drawBadge(Graphics g)
	{
		// The order is goldWon, then silverWon, then bronzeWon. Only the first true flag shows,
		// and drawTally counts in the same order so the tally matches the badge.
		if(goldWon)
		{
			drawText(g,getString(72), 64, 24,17,0,0);
			setFrame(995, medalFrame);
			drawSprite(g, cutsceneSprites, 995,   0, 5, 0);
		}
		else if(silverWon)
		{
			drawText(g,getString(73), 64, 24,17,0,0);
			setFrame(994, medalFrame);
			drawSprite(g, cutsceneSprites, 994,   0, 5, 0);
		}
		else if(bronzeWon)
		{
			drawText(g,getString(74), 64, 24,17,0,0);
			setFrame(993, medalFrame);
			drawSprite(g, cutsceneSprites, 993,   0, 5, 0);
		}
		else
		{
			// The divide means textHeight must not be zero when no flag is set.
			drawTextBlock(g,getString(75), 108, 49/textHeight,44,17,0,0);
		}

	}

	private void drawTally(Graphics g) {
		clearScreen(g);
		drawLogo(g);
		//draw result
		drawBadge(g);

		if(isActionPressed() || isConfirmPressed())
		{
			if(goldWon)
			{
				// Counts are added only on the frame the key is read, once per result screen.
				goldCount++;
			}
			else if(silverWon)
			{
				silverCount++;
			}
			else if(bronzeWon)
			{
				bronzeCount++;
			}
			stopSound();
			advanceStage();
			consumeKeys();
		}
	}
	
	private void advanceStage()
	{
		clearIcons();
		screenState = STATE_EVENT_LOADING;
		advanceLevel();
	}
	
	private void advanceLevel()
	{
		String trace = "\tLEVEL "+eventGroup +"\twhichGame "+stageIndex+" ######################################";
		// stageIndex is one running index across all groups. A group starts at the sum of the
		// earlier stageCounts (less the -1 terms), so the last branch of each group jumps to the
		// next group's first index.
		if (eventGroup == 0)
		{
			// Group 0 leaves one stage early (count - 2) and moves on to group 3.
			if(stageIndex < stageCounts[0]-1-1)
			{
				stageIndex++;
			}
			else
			{
				eventGroup = 3;
				stageIndex = stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1);
			}
		}
		else if(eventGroup == 3)
		{
			if(stageIndex < (stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1)+stageCounts[3]-1))
			{
				stageIndex++;
			}
			else
			{
				eventGroup = 1;
				stageIndex = stageCounts[0]-1;
			}
		}
		else if(eventGroup == 1)
		{
			if(stageIndex < (stageCounts[0]-1+stageCounts[1]-1))
			{
				stageIndex++;
			}
			else if (playerGender == 0)
			{
				stageIndex = stageCounts[0]-1+stageCounts[1];
				if(stageIndex == stageCounts[0]-1+stageCounts[1])
				{
					eventGroup = 4;
					stageIndex = stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1)+stageCounts[3];
				}
				else
				{
					eventGroup = 2;
				}
			}
			else
			{
				ceremonyPending = 1;
				gameStarted = 0;
				screenState  = 32;
				setSoftkeys(4);
			}
		}
		else if(eventGroup == 2)
		{
			if(stageIndex < (stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1)-1))
			{
				stageIndex++;
				trace = "i m in indoor "+stageIndex+"\t"+(stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1)-1);	
			}
			else
			{
				eventGroup = 4;
				stageIndex = stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1)+stageCounts[3];
			}			
		}
		else if(eventGroup == 4)
		{
			// Group 4 continues only on playerGender 0. Otherwise the run ends at state 32.
			if(playerGender == 0 && (stageIndex < stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1)+stageCounts[3]+stageCounts[4]-1))
			{
				stageIndex++;
				trace = "i m in Gymnastics "+stageIndex+"\t"+(stageCounts[0]-1+stageCounts[1]+(stageCounts[2]-1)+stageCounts[3]+stageCounts[4]-1);	
			}
			else
			{
				ceremonyPending = 1;
				gameStarted = 0;
				screenState  = 32;
				setSoftkeys(4);
			}
		}
		// Records are saved after every advance, including the one that ends the run.
		loadOrSaveRecords((byte)1);
	}
	private void startCeremony()
	{
		cutsceneSprites = loadSpriteSet(1024*10+1);
		int athleteAnim;
		// playerGender 1 prepares animation 982 with 7 instead of 6.
		if(playerGender ==1)
		athleteAnim = 7;
		else
		athleteAnim = 6;
			
		loadBackground();
		setAnimation(982, 1024*10, athleteAnim );
		setAnimation(998, 1024*6, 2 );
		setAnimation(979, 1024*10, 8 );
		screenState = 36;
		ceremonyPending  	= 0;
		playSound(4);
		super.loadDelay = 100 ;
		
		// Sprites and flagSheetImage are released before the gc call so their memory can be
		// reclaimed before the ceremony (state 36) runs; softkey layout 13 is set last.
		if(sprites != null)
			sprites = null;			
		if(flagSheetImage != null)
			flagSheetImage = null;
		System.gc();
		setSoftkeys(13);
	}
	private void drawPracticeMenu(Graphics g) {
		clearScreen(g);
		drawLogo(g);
		drawText(g,getString(84), 64, -59+21,17,1,0);	
		drawMenu(g,61-17,63-17, 17,menuCursor);
		

		if(isUpPressed()) {
			menuCursor = prevIndex(2);
			consumeKeys();
		} else if(isDownPressed()) {
			menuCursor = nextIndex(2);
			consumeKeys();
		} else if (isConfirmPressed() || isActionPressed()) {
			switch(menuCursor)
			{
				case 0:
					// menuCursor is reset before each screen change so the next screen opens on
					// its first entry.
					menuCursor = 0;
					eventGroup= 0 ;
					screenState = 24;
					setSoftkeys(9);
					break;

				case 1:
					menuCursor = 0;
					eventGroup = 1;	
					new StringBuffer("LEVEL "+eventGroup);
					screenState = 25;
					setSoftkeys(9);
					break;

				case 2:
					menuCursor = 0;
					eventGroup= 2 ;
					screenState = 26;
					setSoftkeys(9);
					break;
			
			}
			counter =  0;
			consumeKeys();
		} else if(isCancelPressed()) {
			menuCursor = 0;
			screenState = 4;
			setSoftkeys(1);
			consumeKeys();
		}
	}

	private void drawCountrySelect(Graphics g) {
		int bx, by;
		if (flagSheetImage == null) flagSheetImage = loadImage(1024*3);

		clearScreen(g);
		clearHeader(g);
		drawText(g,getString(102), 64, 6,17,1,0);
		drawText(g,countryCodes[countryCursorRow][countryCursorColumn], 64, 26,17,1,0);

		drawArrow(g,4,64,107);
		//Lay out the country select table
		bx= 19+2;
		by= 37+2;
		g.drawImage(flagSheetImage, bx, by, Graphics.LEFT|Graphics.TOP);
		g.setColor(0x427A);
		
		// Cells are 18 px wide (5+13) and 14 px high (6+8). countryCursorColumn 2 and countryCursorRow 1 put the box at
		// 19+36+1 = 56, 37+14+1 = 52.
		bx = 19 + countryCursorColumn*5 + 13*countryCursorColumn + 1;
		by = 37 + countryCursorRow*6 + 8*countryCursorRow + 1;
		//blinking highlight around the selected cell
		if( ((System.currentTimeMillis()>>2)%2) ==0)
		g.drawRect(bx, by, 14, 9);
		// The cursor wraps over 6 rows (0..5) and 5 columns (0..4). These bounds must match
		// countryCodes' size.
		if(isUpPressed()) {
			if(countryCursorRow <= 0)
			{
				countryCursorRow = 5;
			}
			else
			{
				countryCursorRow = countryCursorRow-1;
			}
			consumeKeys();
			
		} else if(isDownPressed()) {
			if(countryCursorRow >= 5)
			{
				countryCursorRow = 0;
			}
			else
			{
				countryCursorRow = countryCursorRow+1;
			}
			consumeKeys();			
		}
		else if(isLeftPressed()) {
			if(countryCursorColumn <= 0)
			{
				countryCursorColumn = 5-1;
			}
			else
			{
				countryCursorColumn = countryCursorColumn-1;
			}
			consumeKeys();
			
		} else if(isRightPressed()) {
			if(countryCursorColumn >= 5-1)
			{
				countryCursorColumn = 0;
			}
			else
			{
				countryCursorColumn = countryCursorColumn+1;
			}
			consumeKeys();			
		}
		else if (isActionPressed()||isConfirmPressed()) {
			countryColumn = countryCursorColumn;
			countryRow = countryCursorRow;
			// flagSheetImage is dropped on leaving; the check at the top of this method reloads it on
			// the next entry.
			if(flagSheetImage != null)
			{
				flagSheetImage = null;
				System.gc();
			}
			screenState = 16;
			menuCursor = 0;
			setSoftkeys(9);
			consumeKeys();
			
		} 
		if(isCancelPressed()) {
			if(flagSheetImage != null)
			{
				flagSheetImage = null;
				System.gc();
			}
			menuCursor = 0;
			screenState = 4;
			setSoftkeys(1);
			consumeKeys();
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
	
	private void drawGenderSelect(Graphics targetG) {
		clearScreen(targetG);

		if(genderSprites == null) {
			genderSprites = loadSpriteSet(1024*18+1);
			loadSpriteImage(1024*18);
		}

		clearHeader(targetG);
		drawTextBlock(targetG,getString(103), 64+50 , 2,-8,17,1,0);
		drawArrow(targetG,0,64-50,97);
		drawArrow(targetG,1,64+50,97);
		drawText(targetG,getString(genderChoice == 0? 49:50), 64, 31,17,1,0);
		
		drawSprite(targetG, genderSprites, 1024*18,0,30,72,0);
		drawSprite(targetG, genderSprites, 1024*18,1,70,72,0);
		if(genderChoice == 0){
				drawSprite(targetG, genderSprites, 1024*18,2,28,70,0);
		}
		else{
				drawSprite(targetG, genderSprites, 1024*18,3,68,70,0);
		}
		//left
		if(isLeftPressed()){
			// genderChoice and menuCursor move together and wrap within 0..1.
			if(genderChoice>0){
				menuCursor--;
				genderChoice--;
			}
			else{
				menuCursor = 1;
				genderChoice =1;
			}
			consumeKeys();
			return;
		}//right
		else if(isRightPressed()){
			if(genderChoice <1){
				menuCursor++;
				genderChoice++;
			}
			else{
				menuCursor = 0;
				genderChoice =0;
			}
			consumeKeys();
			return;
		}
		else if(isActionPressed()||isConfirmPressed())
		{
	    	if(genderSprites != null)
	    	{
		    	genderSprites = null;
		    	System.gc();
		    }
			screenState = 13;
			letterIndex = 0 ;
			enteredName = "";
			
			// Option 0 gives playerGender 0, and anything else gives 1. The eventGroup and stage start
			// from zero for a new run.
			playerGender =  ( (byte)(genderChoice==0?0:1) );
			setSoftkeys(5);
			eventGroup = 0;
			stageIndex = 0;
			menuCursor = 0;
			consumeKeys();
		}

		else if(isCancelPressed())
		{
	    	if(genderSprites != null)
	    	{
		    	genderSprites = null;
		    	System.gc();
		    }
			screenState = 15;
			countryCursorColumn = 0;
			countryCursorRow = 0;
			setSoftkeys(9);
			consumeKeys();
		}
	}
	private void drawGameplay(Graphics g) {
		// Scene resources are released on every call. The null checks only keep the gc call to the
		// first frame after the cutscene sprites were held.
		if (spritesA != null) spritesA = null;
		if (titleLogoImage != null) titleLogoImage = null;
		if(cutsceneSprites != null)
		{
		 	cutsceneSprites = null; System.gc();
		}
		if(isCancelPressed())
		{
			g.setColor(0, 0, 0);
			// This clears a 160x130 area, wider than the 128 used by the headers.
			g.fillRect(0, 0, 160, 130);
			screenState = STATE_PAUSE_MENU;
			setSoftkeys(1);
			stopSound();
			menuCursor = 0;
			consumeKeys();
		}
		else
		{
			updateRacers(g);
			updateEntities(g);
			drawHud(g);
		}
	}
private void drawExitConfirm(Graphics g) {
		clearScreen(g);
		drawLogo(g);
		drawTextBlock(g,getString(43), 64+44, 3,64,17,0,0);
	if (isConfirmPressed())
	{
		performAction(3); consumeKeys(); return;
	}
	
	if(isCancelPressed()) {
		screenState = 4;	
		menuCursor = 0;
		setSoftkeys(1);
		consumeKeys();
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

	private void drawHelpPage(Graphics g)
	{
		clearScreen(g);
		pageLineCount = 8;
		clearHeader(g);
		drawText(g,getString(9), 64, 6,17,1,0);
		drawTextBlock(g,getString(15), 128-5, pageLineCount,7+textHeight,17,0,0);
		if(isCancelPressed()) {
			screenState = 4;
			menuCursor = 0;
			setSoftkeys(1);
			consumeKeys();
			return;
		}
		if(isUpPressed()) {
			menuCursor--;
		} else if(isDownPressed()) {
			menuCursor++;
		}
	}

	private void drawStageIntro(Graphics g)
	{
		clearScreen(g);
		clearHeader(g);
		measureText(getString(69+36+stageIndex));
		drawText(g,getString(69+36+stageIndex), 64, 6,17,1,0);
		drawTextBlock(g,getString(50+36+stageIndex), 128, 7,20,17,0,0);
		drawText(g,worldRecords[stageIndex]+"", 64, 100,17,0,0);
		if(!isGymnasticsStage())
		{
			String mri,cri,so; int mins,secs,hund;

			// Stages 2 and 3 show mm:ss.hh. Packed 12345 reads "mr : 01:23.45".
			if (stageIndex==2 || stageIndex==3)	{
				mins= records[stageIndex]/10000; //minutes
				secs=(records[stageIndex]-(mins*10000))/100; //seconds
				hund=records[stageIndex]%100; //hundredths
				mri = mins+""; cri=secs+""; so=hund+"";
				if(mins<10) mri = "0"+mins; if(secs<10) cri = "0"+secs; if(hund<10) so = "0"+hund;
				drawText(g,"mr : "+mri+":"+cri+"."+so, 64, 112,17,0,0);
			}
			else if (stageIndex==4 || stageIndex==5)	{
				mri = "mr : "+formatScore(records[stageIndex]);
				measureText(mri); drawText(g,mri, 64, 112,17,0,0);
			}
			else	{
				// Other stages store whole units *100 + hundredths. Stages 0 and 1 show only the
				// whole part, and nothing is shown on timed stages (isTimedStage).
				mri = (records[stageIndex]/100)+""; cri = (records[stageIndex]%100)+"";
				if((records[stageIndex]/100)<10){mri = "0"+(records[stageIndex]/100);}
				if((records[stageIndex]%100)<10){cri = "0"+(records[stageIndex]%100);}
				if(!isTimedStage()){
					if(stageIndex == 1 || stageIndex == 0){measureText("mr : "+mri);}else{measureText("mr : "+mri+"."+cri);}}
				if(!isTimedStage()){
					if(stageIndex == 1 || stageIndex == 0){drawText(g,"mr : "+mri, 64, 112,17,0,0);}else{drawText(g,"mr : "+mri+"."+cri, 64, 112,17,0,0);}}
			}
		}
		if(isActionPressed() || isConfirmPressed())
		{
			// In a tournament (tournamentMode 1) the screen moves to state 33 without starting the stage music.
			if(tournamentMode == 1)
			{
				screenState = 33;
			}
			else
			{
			flagSheetImage = null;
			System.gc();
			screenState = STATE_EVENT_PLAY;
			// Music is chosen per stage and started at full volume, and loadingTicks restarts before
			// the stage runs.
			playSound(GameData.stageMusic[stageIndex]);
			super.loadDelay = 100 ;
			loadingTicks = 0;
			setSoftkeys(0);
			}
		menuCursor = 0;
		consumeKeys();
		}
		else if(isUpPressed()) {
			menuCursor--;
			consumeKeys();
		} else if(isDownPressed()) {
			menuCursor++;
			consumeKeys();
		}
	}
	
	private void drawAboutPage(Graphics g) {
		clearScreen(g);
		clearHeader(g);	
		drawText(g,getString(11), 64, 6,17,1,0);
		drawTextBlock(g,getString(16), 128-5, pageLineCount,7+textHeight,17,0,0);

		if(isCancelPressed()) {
			screenState = 4;
			menuCursor = 0;
			setSoftkeys(1);
			consumeKeys();
			return;
		} 

		if(isUpPressed()) {
			menuCursor--;
		} else if(isDownPressed()) {
			menuCursor++;
		}				
	}
    public static Image splashImage;
    public static int offsetX;
    public static int offsetY;
    public static int currentMode = defaultQ;
    public static int frameLimit = 40;
    public static boolean introShown = false;
    public static int introStep = 0;
    public static int introTimer = 0;
    public static int introFrame = 0;
    public static boolean introDone = false;
    public static int lastKeyCode = -99;
    public static int pendingKey = -1;
    public static int keyDelay = 0;
    public static int keyDelayLimit = 2;
    public boolean fadeOut = false;
    public int targetScore;
    public int[] freeSlots;
    public int allocCount;
    public int releaseCount;

    private void drawRulesPage(Graphics graphics) {
        clearScreen(graphics);
        clearHeader(graphics);
        drawText(graphics, this.getString(12), 64, 6, 17, 1, 0);
        drawTextBlock(graphics, this.getString(14), 123, pageLineCount, 7 + textHeight, 17, 0, 0);
        if (isCancelPressed()) {
            menuCursor = 0;
            screenState = 4;
            setSoftkeys(1);
            consumeKeys();
            return;
        }
        if (isUpPressed()) {
            menuCursor--;
            return;
        }
        if (isDownPressed()) {
            menuCursor++;
        }
    }

    private void renderOptionsMenu(Graphics graphics) {
        clearScreen(graphics);
        clearHeader(graphics);
        drawText(graphics, this.getString(10), 64, 6, 17, 1, 0);
        drawMenu(graphics, 31, 32, 17, menuCursor);
        if (isUpPressed()) {
            menuCursor = prevIndex(1);
            consumeKeys();
            return;
        }
        if (isDownPressed()) {
            menuCursor = nextIndex(1);
            consumeKeys();
            return;
        }
        // Cancel is checked only when neither action nor confirm is pressed, so a confirm always
        // takes priority.
        if (!isActionPressed() && !isConfirmPressed()) {
            if (isCancelPressed()) {
                menuCursor = 0;
                screenState = 4;
                setSoftkeys(1);
                consumeKeys();
            }
            return;
        }
        switch (menuCursor) {
            case 0:
                soundOn = !soundOn;
                break;

            case 1:
                screenState = 23;
                setSoftkeys(3);
                break;
            default:
                break;
        }
        counter = 0;
        consumeKeys();
    }

    private void drawResetConfirm(Graphics graphics) {
        clearScreen(graphics);
        drawLogo(graphics);
        drawTextBlock(graphics, this.getString(85), 108, 3, 44, 17, 0, 0);
        if (isConfirmPressed()) {
            screenState = 32;
            resetSavedProgress();
            loadOrSaveRecords((byte) 1);
            this.setSoftkeys(6);
            consumeKeys();
            return;
        }
        if (isCancelPressed()) {
            screenState = 6;
            menuCursor = 0;
            this.setSoftkeys(2);
            consumeKeys();
        }
    }

    private void drawLogo(Graphics graphics) {
        if (titleLogoImage == null) {
            titleLogoImage = this.loadImage(20481);
            // The splash delay is set only when the logo image is first loaded here.
            super.loadDelay = 100;
        }
        // Centres the image horizontally on the 128-pixel screen. Anchor 20 is TOP|LEFT.
        graphics.drawImage(titleLogoImage, 64 - (titleLogoImage.getWidth() >> 1), -10, 20);
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setColor(4889796);
        // Leaves the top 16 pixels unpainted.
        graphics.fillRect(0, 16, 128, 112);
    }

    private void drawFrontLayer(Graphics graphics, int x, int y) {
        // Stages 0 and 1 never restart animation 997, so it stops after one run.
        if (!layerAnimDone && stageIndex != 1 && stageIndex != 0) {
            this.setAnimation(997, 6144, 1);
        }
        layerAnimDone = this.advanceAnimation(997, animStep);
        this.drawSprite(graphics, stageSpriteSets[0], 997, x, y, 0);
    }

    private void drawScrollingLayer(Graphics graphics, int x, int y) {
        // On stages 4, 5, 6 and 9, the layer follows the shared cameraScrollX.
        if (stageIndex == 4 || stageIndex == 5 || stageIndex == 6 || stageIndex == 9) {
            cameraOffset = cameraScrollX;
        }
        // The animation is restarted only after advanceAnimation last returned false.
        if (!layerAnimDone) {
            this.setAnimation(998, 6144, 0);
        }
        layerAnimDone = this.advanceAnimation(998, animStep);
        // Two copies of the layer are drawn at x and layerCopyX. When either falls more than 256
        // pixels left of the camera, it is moved to the other copy's position plus 128.
        if (x - cameraOffset + 256 < 0) {
            x = layerCopyX + 256 - 128;
        }
        if (layerCopyX - cameraOffset + 256 < 0) {
            layerCopyX = x + 256 - 128;
        }
        this.drawSprite(graphics, stageSpriteSets[0], 998, x - cameraOffset, y - cameraOriginY, 0);
        this.drawSprite(graphics, stageSpriteSets[0], 998, layerCopyX - cameraOffset, y - cameraOriginY, 0);
    }

    private void drawMainMenu(Graphics g) {
        if (titleLogoImage == null) {
            // Loading here first means drawLogo sees the image already present, so the splash
            // delay is not set.
            titleLogoImage = this.loadImage(20481);
        }
        clearScreen(g);
        drawLogo(g);
        drawMenu(g, 6, 13, 17, menuCursor);
        if (isUpPressed()) {
            menuCursor = prevIndex(7);
            consumeKeys();
            return;
        }
        if (isDownPressed()) {
            menuCursor = nextIndex(7);
            consumeKeys();
            return;
        }
        if (!isActionPressed() && !isConfirmPressed()) {
            return;
        }
        switch (menuCursor) {
            case 0:
                // The first item starts a new game only while gameStarted is 0. Either way,
                // tournamentMode becomes 1.
                if (gameStarted == 0) {
                    screenState = 15;
                    countryCursorColumn = 0;
                    countryCursorRow = 0;
                    resetSavedProgress();
                    this.setSoftkeys(9);
                } else {
                    screenState = 22;
                    menuCursor = 0;
                    this.setSoftkeys(2);
                }
                tournamentMode = 1;
                break;

            case 1:
                screenState = 14;
                tournamentMode = 0;
                playerGender = 0;
                menuCursor = 0;
                this.setSoftkeys(2);
                break;

            case 2:
                loadOrSaveRecords((byte) 0);
                screenState = 32;
                this.setSoftkeys(6);
                break;

            case 3:
                menuCursor = 0;
                screenState = 5;
                this.setSoftkeys(6);
                break;

            case 4:
                menuCursor = 0;
                screenState = 6;
                this.setSoftkeys(2);
                break;

            case 5:
                menuCursor = 0;
                screenState = 8;
                this.setSoftkeys(6);
                break;

            case 6:
                menuCursor = 0;
                screenState = 7;
                this.setSoftkeys(6);
                break;

            case 7:
                screenState = 9;
                this.setSoftkeys(3);
                break;
            default:
                break;
        }
        counter = 0;
        consumeKeys();
    }

    private void drawLanguageMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        drawMenu(graphics, 37, 42, 17, menuCursor);

        if (isUpPressed()) {
            menuCursor = prevIndex(5);
            consumeKeys();
        } else if (isDownPressed()) {
            menuCursor = nextIndex(5);
            consumeKeys();
        } else if (isConfirmPressed() || isActionPressed()) {
            switch (menuCursor) {
                case 0:
                    this.loadLanguage(21504);
                    break;

                case 1:
                    this.loadLanguage(21506);
                    break;

                case 2:
                    this.loadLanguage(21509);
                    break;

                case 3:
                    this.loadLanguage(21507);
                    break;

                case 4:
                    this.loadLanguage(21505);
                    break;

                case 5:
                    this.loadLanguage(21508);
                    break;
                default:
                    break;
            }
            screenState = 1;
            // The chosen index is saved before menuCursor is reset for the next screen.
            chosenLanguage = menuCursor;
            menuCursor = 0;
            setSoftkeys(3);
            consumeKeys();
        }
    }

    // Event slots are handed out from a ring of free indices.
    private void initEventQueue() {
        // Each event holds type, key mask, x, y, handled flag, in-zone flag, frame and one spare
        // field, in that order.
        entities = new int[512][8];
        freeSlots = new int[512];
        allocCount = 0;
        releaseCount = 0;
        for (int slot = 0; slot < 512; slot++) {
            freeSlots[slot] = slot;
        }
    }

    /**
     * Stores an event in the next free slot. When 512 events are already outstanding (allocations
     * minus releases), the call does nothing, so the event is lost with no error. Field 7 is
     * always cleared here.
     */
    private void queueEvent(int type, int keyMask, int x, int y, int handled, int inZone, int frame) {
        if (allocCount < releaseCount + 512) {
            // Slots come out of freeSlots in the same order releaseEvent puts them back, so a
            // freed slot is reused only after the ones freed before it.
            int slot = freeSlots[allocCount++ % 511];
            int[] event = entities[slot];
            event[0] = type;
            event[1] = keyMask;
            event[2] = x;
            event[3] = y;
            event[4] = handled;
            event[5] = inZone;
            event[6] = frame;
            event[7] = 0;
        }
    }

    /**
     * A type of 0 marks the slot as empty for updateEvent, which has no case for 0. The index is
     * then put back in the ring for reuse.
     */
    private void releaseEvent(int slot) {
        entities[slot][0] = 0;
        freeSlots[releaseCount++ % 511] = slot;
    }

    /**
     * Empties the queue without allocating. Every type is zeroed and the ring goes back to 0..511,
     * so events still held by callers stop being processed.
     */
    private void resetEventQueue() {
        allocCount = 0;
        releaseCount = 0;
        for (int slot = 0; slot < 512; slot++) {
            freeSlots[slot] = slot;
            entities[slot][0] = 0;
        }
    }

    // Picks one of two random effects, depending on whether it follows a hit or a miss.
    private int pickFeedbackText(int min, int max, int hit, int miss) {
        // For values other than 1 and 2, or when neither hit nor miss is 1, the raw random value
        // is returned unchanged.
        short effect = randomRange(min, max);
        if (hit == 1) {
            if (effect == 1) {
                effect = 147;
            } else if (effect == 2) {
                effect = 80;
            }
        } else if (miss == 1) {
            if (effect == 1) {
                effect = 148;
            } else if (effect == 2) {
                effect = 77;
            }
        }
        return effect;
    }

    private void resetRound() {
        // Advances the round number, then restores the same starting values the fields are
        // declared with.
        actors[0][8]++;
        ballX = 93;
        ballY = 114;
        throwReleased = false;
        projectileX = 64;
        projectileY = 128;
        actors[0][4] = -1;
        actors[0][3] = getFrameIndex(0);
        this.setAnimation(0, 22528, getFrameIndex(0));
        this.setAnimation(990, 22528, 8);
        actors[0][5] = 0;
        powerMeter = 0;
        actors[0][9] = 0;
        bannerLeaving = false;
        bannerY = -20;
        attemptFailed = false;
        if (stageIndex == 7) {
            // Stages 7 and 8 restart the animations that event type 17 waits on.
            this.setAnimation(988, 22528, 7);
        } else if (stageIndex == 8) {
            this.setAnimation(986, 22528, 23);
        }
        timeLeft = 20;
        clockTicks = 0;
    }

    /**
     * Scores how far actor 4's x, shifted left by 63, sits from the tracked actor's x. With rel =
     * (actors[4][2] - 63) - actors[launcherIndex][2], the bands are checked in order and the first
     * match wins, so their edges overlap on purpose: 2 for (-21,-19] or [-55,-53), 4 for (-25,-21]
     * or [-53,-49), 6 for (-29,-25] or [-49,-45), 8 for (-33,-29] or [-45,-42), and 10 for
     * [-42,-32]. Because the 8 band is tested first, rel -32 gives 8, so 10 is really earned only
     * on [-42,-33]. Anything else scores 0. For example, actors[4][2] = 100 and a tracked x of 80
     * give rel -43, which scores 8.
     */
    private int alignmentScore() {
        int points = 0;
        if (actors[4][2] - 63 > actors[launcherIndex][2] - 21 && actors[4][2] - 63 <= actors[launcherIndex][2] - 19
                || actors[4][2] - 63 >= actors[launcherIndex][2] - 55 && actors[4][2] - 63 < actors[launcherIndex][2] - 53) {
            points = 2;
        } else if (actors[4][2] - 63 > actors[launcherIndex][2] - 25 && actors[4][2] - 63 <= actors[launcherIndex][2] - 21
                || actors[4][2] - 63 >= actors[launcherIndex][2] - 53 && actors[4][2] - 63 < actors[launcherIndex][2] - 49) {
            points = 4;
        } else if (actors[4][2] - 63 > actors[launcherIndex][2] - 29 && actors[4][2] - 63 <= actors[launcherIndex][2] - 25
                || actors[4][2] - 63 >= actors[launcherIndex][2] - 49 && actors[4][2] - 63 < actors[launcherIndex][2] - 45) {
            points = 6;
        } else if (actors[4][2] - 63 > actors[launcherIndex][2] - 33 && actors[4][2] - 63 <= actors[launcherIndex][2] - 29
                || actors[4][2] - 63 >= actors[launcherIndex][2] - 45 && actors[4][2] - 63 < actors[launcherIndex][2] - 42) {
            points = 8;
        } else if (actors[4][2] - 63 >= actors[launcherIndex][2] - 42 && actors[4][2] - 63 <= actors[launcherIndex][2] - 32) {
            points = 10;
        }
        return points;
    }

    /**
     * Runs one frame of a queued event. Falling notes (4, 5, 7, 8) move down 3 pixels per call.
     * They are drawn only while y <= 103 and released once y passes 128.
     */
    private void updateEvent(Graphics graphics, int slot, int[] event) {
        switch (event[0]) {
            case 4:
                // Once y is past 128 the note is released and actors[0][4] is cleared.
                if (event[3] <= 128) {
                    if (event[3] <= 103) {
                        this.drawSprite(graphics, sprites, 26624, event[6], event[2], event[3], 0);
                    }
                    event[3] += 3;
                    // A note becomes hittable only when it overlaps the 13x13 target box and its
                    // bottom edge reaches y 115. The flag is set once and never cleared.
                    if (BaseCanvas.intersects(3, 102, 13, 13, event[2], event[3], 13, 13) && event[5] != 1 && event[3] + 13 >= 115) {
                        event[5] = 1;
                    }
                    // A press while the note still overlaps the higher box at y 89 is ignored.
                    // Returning here means an early press is neither a hit nor a miss.
                    if ((this.getKeyState() & event[1]) != 0 && BaseCanvas.intersects(3, 89, 13, 13, event[2], event[3], 13, 13)) {
                        consumeKeys();
                        return;
                    }
                    // Counts as a hit only while time remains. Every 8th consecutive hit queues a
                    // type-12 event below the screen (y 222) and restarts the streak.
                    if ((this.getKeyState() & event[1]) != 0 && event[5] == 1 && event[4] == 0 && timeLeft > 0) {
                        event[4] = 1;
                        streak++;
                        if (streak == 8) {
                            queueEvent(12, 0, 59, 222, 0, 0, 0);
                            streak = 0;
                            feedbackTextId = pickFeedbackText(1, 2, 1, 0);
                        }
                        missStreak = 0;
                        leftTargetResult = 1;
                        energy += 2;
                        score += 3;
                        // Power grows by 2 per hit and is capped at 63.
                        if (energy >= 63) {
                            energy = 63;
                        }
                        consumeKeys();
                        return;
                    }
                    // Any other key held while the note is in the zone counts as a miss. Three
                    // misses in a row queue a type-13 event.
                    if (this.getKeyState() != 0 && (this.getKeyState() & event[1]) == 0 && event[5] == 1 && event[4] == 0 && timeLeft > 0) {
                        leftTargetResult = 2;
                        event[4] = 1;
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            feedbackTextId = pickFeedbackText(1, 2, 0, 1);
                        }
                        streak = 0;
                        consumeKeys();
                        return;
                    }
                    // With no key held, the note is a miss once it has fallen past y 115 inside
                    // the zone.
                    if (this.getKeyState() == 0 && event[5] == 1 && event[3] > 115 && event[4] == 0) {
                        event[4] = 1;
                        leftTargetResult = 2;
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            feedbackTextId = pickFeedbackText(1, 2, 0, 1);
                        }
                        streak = 0;
                        consumeKeys();
                        return;
                    }
                    break;
                }
                releaseEvent(slot);
                actors[0][4] = 0;
                return;
            case 5:
                if (event[3] <= 128) {
                    if (event[3] <= 103) {
                        this.drawSprite(graphics, sprites, 26624, event[6], event[2], event[3], 0);
                    }
                    event[3] += 3;
                    if (BaseCanvas.intersects(113, 102, 13, 13, event[2], event[3], 13, 13) && event[5] != 1 && event[3] + 13 >= 115) {
                        event[5] = 1;
                    }
                    if ((this.getKeyState() & event[1]) != 0 && BaseCanvas.intersects(113, 89, 13, 13, event[2], event[3], 13, 13)) {
                        consumeKeys();
                        return;
                    }
                    if ((this.getKeyState() & event[1]) != 0 && event[5] == 1 && event[4] == 0 && timeLeft > 0) {
                        event[4] = 1;
                        streak++;
                        if (streak == 8) {
                            queueEvent(12, 0, 59, 222, 0, 0, 0);
                            streak = 0;
                            feedbackTextId = pickFeedbackText(1, 2, 1, 0);
                        }
                        missStreak = 0;
                        rightTargetResult = 1;
                        energy += 2;
                        score += 3;
                        if (energy >= 63) {
                            energy = 63;
                        }
                        consumeKeys();
                        return;
                    }
                    if (this.getKeyState() != 0 && (this.getKeyState() & event[1]) == 0 && event[5] == 1 && event[4] == 0 && timeLeft > 0) {
                        rightTargetResult = 2;
                        event[4] = 1;
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            feedbackTextId = pickFeedbackText(1, 2, 0, 1);
                        }
                        streak = 0;
                        consumeKeys();
                        return;
                    }
                    if (this.getKeyState() == 0 && event[5] == 1 && event[4] == 0 && event[3] > 115) {
                        event[4] = 1;
                        rightTargetResult = 2;
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            feedbackTextId = pickFeedbackText(1, 2, 0, 1);
                        }
                        streak = 0;
                        consumeKeys();
                        return;
                    }
                    break;
                }
                releaseEvent(slot);
                actors[0][4] = 0;
                return;
            case 7:
                if (event[3] <= 128) {
                    if (event[3] <= 103) {
                        this.drawSprite(graphics, sprites, 26624, event[6], event[2], event[3] - 5, 0);
                    }
                    event[3] += 3;
                    if (BaseCanvas.intersects(3, 102, 13, 13, event[2], event[3], 13, 13) && event[5] != 1 && event[3] + 13 >= 115) {
                        event[5] = 1;
                        // actors[0][9] counts notes currently in the zone. A hit takes one back
                        // off.
                        actors[0][9]++;
                    }
                    if ((this.getKeyState() & event[1]) != 0 && BaseCanvas.intersects(3, 89, 13, 13, event[2], event[3], 13, 13)) {
                        consumeKeys();
                        return;
                    }
                    // Unlike lanes 4 and 5, this lane is judged even when time has run out, and
                    // the streak threshold is 3.
                    if ((this.getKeyState() & event[1]) != 0 && event[5] == 1 && event[4] == 0) {
                        actors[0][9]--;
                        event[4] = 1;
                        notesHit++;
                        streak++;
                        missStreak = 0;
                        if (streak == 3) {
                            queueEvent(12, 0, 59, 222, 0, 0, 0);
                            streak = 0;
                            feedbackTextId = pickFeedbackText(1, 2, 1, 0);
                        }
                        leftTargetResult = 1;
                        // noteMarks holds three entries: 11 for a hit, 12 for a note that passed
                        // unplayed.
                        noteMarks[noteMarkIndex] = 11;
                        noteMarkIndex++;
                        consumeKeys();
                        return;
                    }
                    if (this.getKeyState() != 0 && (this.getKeyState() & event[1]) == 0 && event[5] == 1 && event[4] == 0) {
                        leftTargetResult = 2;
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            feedbackTextId = pickFeedbackText(1, 2, 0, 1);
                        }
                        streak = 0;
                        consumeKeys();
                        return;
                    }
                    if (this.getKeyState() == 0 && event[5] == 1 && event[4] == 0 && event[3] > 115) {
                        event[4] = 1;
                        noteMarks[noteMarkIndex] = 12;
                        noteMarkIndex++;
                        leftTargetResult = 2;
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            feedbackTextId = pickFeedbackText(1, 2, 0, 1);
                        }
                        streak = 0;
                        consumeKeys();
                        return;
                    }
                    break;
                }
                releaseEvent(slot);
                bonusNotesPassed++;
                // The third released note ends the round. Setting the count to 4 keeps advanceRound
                // from running again for later notes.
                if (bonusNotesPassed == 3) {
                    bonusNotesPassed = 4;
                    advanceRound();
                }
                actors[0][4] = 0;
                return;
            case 8:
                if (event[3] <= 128) {
                    if (event[3] <= 103) {
                        this.drawSprite(graphics, sprites, 26624, event[6], event[2], event[3] - 5, 0);
                    }
                    event[3] += 3;
                    if (BaseCanvas.intersects(113, 102, 13, 13, event[2], event[3], 13, 13) && event[5] != 1 && event[3] + 13 >= 115) {
                        event[5] = 1;
                        actors[0][9]++;
                    }
                    if ((this.getKeyState() & event[1]) != 0 && BaseCanvas.intersects(113, 89, 13, 13, event[2], event[3], 13, 13)) {
                        consumeKeys();
                        return;
                    }
                    if ((this.getKeyState() & event[1]) != 0 && event[5] == 1 && event[4] == 0) {
                        consumeKeys();
                        actors[0][9]--;
                        event[4] = 1;
                        notesHit++;
                        streak++;
                        missStreak = 0;
                        if (streak == 3) {
                            queueEvent(12, 0, 59, 222, 0, 0, 0);
                            streak = 0;
                            feedbackTextId = pickFeedbackText(1, 2, 1, 0);
                        }
                        rightTargetResult = 1;
                        noteMarks[noteMarkIndex] = 11;
                        noteMarkIndex++;
                        return;
                    }
                    if (this.getKeyState() != 0 && (this.getKeyState() & event[1]) == 0 && event[5] == 1 && event[4] == 0) {
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            feedbackTextId = pickFeedbackText(1, 2, 0, 1);
                        }
                        streak = 0;
                        rightTargetResult = 2;
                        consumeKeys();
                        return;
                    }
                    if (this.getKeyState() == 0 && event[5] == 1 && event[4] == 0 && event[3] > 115) {
                        event[4] = 1;
                        noteMarks[noteMarkIndex] = 12;
                        noteMarkIndex++;
                        rightTargetResult = 2;
                        missStreak++;
                        if (missStreak == 3) {
                            queueEvent(13, 0, 59, 222, 0, 0, 0);
                            missStreak = 0;
                            feedbackTextId = pickFeedbackText(1, 2, 0, 1);
                        }
                        streak = 0;
                        consumeKeys();
                        return;
                    }
                    break;
                }
                releaseEvent(slot);
                bonusNotesPassed++;
                if (bonusNotesPassed == 3) {
                    bonusNotesPassed = 4;
                    advanceRound();
                }
                actors[0][4] = 0;
                return;
            // Adjusts balance in the range 0..50. On stages 2 and 3, balance changes only while
            // actors[3][10] is not 1. Stages 7 and 8 keep their idle counter in actors[0][6];
            // other stages use actors[3][11].
            case 15:
                if ((this.getKeyState() & event[1]) != 0 && event[4] == 0) {
                    if (stageIndex != 3 && stageIndex != 2) {
                        powerMeter++;
                        if (powerMeter >= 50) {
                            powerMeter = 50;
                        }
                    } else if (actors[3][10] != 1) {
                        powerMeter++;
                        if (powerMeter >= 50) {
                            powerMeter = 50;
                        }
                    }
                    if (stageIndex != 7 && stageIndex != 8) {
                        actors[3][5] = 0;
                    } else {
                        actors[0][5] = 0;
                    }
                    event[4] = 1;
                    releaseEvent(slot);
                    if (stageIndex != 7 && stageIndex != 8) {
                        actors[3][11] = 0;
                    } else {
                        actors[0][6] = 0;
                    }
                    consumeKeys();
                } else if ((this.getKeyState() & event[1]) == 0 && this.getKeyState() != 0 && event[4] != 1 && event[5] == 0) {
                    if (stageIndex != 3 && stageIndex != 2) {
                        powerMeter--;
                        if (powerMeter <= 0) {
                            powerMeter = 0;
                        }
                    } else if (actors[3][10] != 1) {
                        powerMeter--;
                        if (powerMeter <= 0) {
                            powerMeter = 0;
                        }
                    }
                    if (stageIndex != 7 && stageIndex != 8) {
                        actors[3][11] = 0;
                    } else {
                        actors[0][6] = 0;
                    }
                    consumeKeys();
                } else if (this.getKeyState() == 0 && event[4] != 1 && event[5] == 0
                        && ((stageIndex == 2 || stageIndex == 3) && actors[3][11] > 2 || (stageIndex == 7 || stageIndex == 8) && actors[0][6] > 2)) {
                    if (stageIndex != 7 && stageIndex != 8 || (stageIndex == 7 || stageIndex == 8) && !attemptFailed) {
                        if (stageIndex != 3 && stageIndex != 2) {
                            powerMeter--;
                            if (powerMeter <= 0) {
                                powerMeter = 0;
                            }
                        } else if (actors[3][10] != 1) {
                            powerMeter--;
                            if (powerMeter <= 0) {
                                powerMeter = 0;
                            }
                        }
                    }
                    if (stageIndex != 7 && stageIndex != 8) {
                        actors[3][11] = 0;
                    } else {
                        actors[0][6] = 0;
                    }
                    consumeKeys();
                }
                // The idle counter rises on every call. After a correct press it goes from 0 to 1
                // here, even though the slot was just released.
                if (stageIndex != 7 && stageIndex != 8) {
                    actors[3][11]++;
                    break;
                }
                actors[0][6]++;
                return;
            case 17:
                {
                    int animationId = 0;
                    if (stageIndex == 7) {
                        animationId = 988;
                    } else if (stageIndex == 8) {
                        animationId = 986;
                    }
                    this.advanceAnimation(animationId, animStep);
                    this.drawSprite(graphics, stageSpriteSets[1], animationId, event[2], event[3], 0);
                    // The effect starts drifting in direction actors[0][12] at speed 3 once it is
                    // low enough. The threshold rises as actors[0][11] grows.
                    if (event[3] >= 128 - actors[0][11] + 20) {
                        event[2] += getCosComponent(3, actors[0][12]);
                        event[3] += getSinComponent(3, actors[0][12]);
                    }
                    // After the animation reaches 1000, 25 more calls pass before the round ends.
                    if (stageIndex == 7 && this.elapsedOf(988) >= 1000 || stageIndex == 8 && this.elapsedOf(986) >= 1000) {
                        actors[0][5]++;
                        if (actors[0][5] >= 25) {
                            // actors[0][8] is the round number, incremented by resetRound. Rounds
                            // below 3 restart with an emptied queue.
                            if (actors[0][8] < 3) {
                                releaseEvent(slot);
                                resetEventQueue();
                                resetRound();
                                return;
                            }
                            gameOver = true;
                            // Final score is actors[0][13] times 20. For example, 7 gives 140.
                            score = actors[0][13] * 10 * 2;
                            new StringBuffer("RINGS_SCORE\tafter finishing effect\t").append(score).toString();
                            return;
                        }
                    }
                    break;
                }
            case 19:
                {
                    // This event is never released here and is redrawn every call.
                    this.advanceAnimation(984, animStep);
                    this.drawSprite(graphics, stageSpriteSets[1], 984, event[2], event[3], 0);
                    return;
                }
            case 24:
                // The particle is released only when both x and y are at least 138, past the
                // 128-pixel screen.
                if (event[3] >= 138 && event[2] >= 138) {
                    releaseEvent(slot);
                    return;
                }
                // When the particle sits in slot 510, the whole queue is reallocated, dropping
                // every pending event including this one.
                if (slot == 510) {
                    initEventQueue();
                }
                // Each call picks a new random colour; the components are stored in fields 4 to 6.
                event[4] = randomRange(0, 255);
                event[5] = randomRange(0, 255);
                event[6] = randomRange(0, 255);
                graphics.setColor(event[4], event[5], event[6]);
                event[3] += 3;
                event[2] += randomRange(-2, 2);
                return;
            default:
                break;
        }
    }
    public static int startValue = 40;
    public static int fireDelay = 0;
    public boolean choiceAnimRunning = false;
    public static int hitScore = 0;

    /**
     * The offset rises by 5 for every 4 ticks. The exception is 25 to 32, which stays at -20 for 8
     * ticks. For example, 10 gives -40 and 28 gives -20. Negative ticks give -50, and anything
     * above 44 gives 0. The ranges do not overlap, so only one assignment applies.
     */
    private int getStrokeAnimOffset()
    {
        int offset = 0;

        if ( powerMeter <= 4 )          offset = -50;
        if ( powerMeter > 4 &&  powerMeter <= 8 )       offset = -45;
        if ( powerMeter > 8 &&  powerMeter <= 12 )      offset = -40;
        if ( powerMeter > 12 &&  powerMeter <= 16 )     offset = -35;
        if ( powerMeter > 16 &&  powerMeter <= 20 )     offset = -30;
        if ( powerMeter > 20 &&  powerMeter <= 24 )     offset = -25;
        if ( powerMeter > 24 &&  powerMeter <= 32 )     offset = -20;
        if ( powerMeter > 32 &&  powerMeter <= 36 )     offset = -15;
        if ( powerMeter > 36 &&  powerMeter <= 40 )     offset = -10;
        if ( powerMeter > 40 &&  powerMeter <= 44 )     offset = -5;
        if ( powerMeter > 44 &&  powerMeter <= 48 )     offset = 0;
        if ( powerMeter > 48 )          offset = 0;

        return offset;
    }

    /**
     * The level is one more than powerMeter / 4, rounded up from the top of each range. For
     * example, 4 gives 1, 10 gives 3 and 48 gives 12. Values at or below 4 give 1 and values above
     * 48 give 13.
     */
    private int getBoatSpeed()
    {
        int level = 0;

        if ( powerMeter <= 4 )          level = 1;
        else if ( powerMeter > 4 &&  powerMeter <= 8 )      level = 2;
        else if ( powerMeter > 8 &&  powerMeter <= 12 )     level = 3;
        else if ( powerMeter > 12 &&  powerMeter <= 16 )    level = 4;
        else if ( powerMeter > 16 &&  powerMeter <= 20 )    level = 5;
        else if ( powerMeter > 20 &&  powerMeter <= 24 )    level = 6;
        else if ( powerMeter > 24 &&  powerMeter <= 28 )    level = 7;
        else if ( powerMeter > 28 &&  powerMeter <= 32 )    level = 8;
        else if ( powerMeter > 32 &&  powerMeter <= 36 )    level = 9;
        else if ( powerMeter > 36 &&  powerMeter <= 40 )    level = 10;
        else if ( powerMeter > 40 &&  powerMeter <= 44 )    level = 11;
        else if ( powerMeter > 44 &&  powerMeter <= 48 )    level = 12;
        else if ( powerMeter > 48 )         level = 13;

        return level;
    }

    // -------------------------------------------------------------------------
    // entity type 18: frame changes driven by the action keys
    // -------------------------------------------------------------------------
    private void updateJumpMarker( Graphics g, int[] e )
    {
        // e[6] counts frames since the entity returned to frame 5.
        e[ 6 ]++;

        if ( blocked && e[ 1 ] == 5 && e[ 2 ] == 39 )
            e[ 1 ] = 14;

        if ( ( isKey5Pressed() || isActionPressed() ) && actors[ 0 ][ 6 ] == 1 )
        {
            if ( e[ 1 ] == 5 && !blocked )
            {
                jumpTriggered = true;
                promptHits++;
                e[ 1 ] = 13;
                consumeKeys();
            }
        }

        else if ( actors[ 0 ][ 6 ] == 7 )
        {
            // The entity is reset to idle only when its x lines up with the drop slot. For
            // example, litMarkerIndex 2 gives 39 + 36 = 75.
            if ( markerLightPending && e[ 1 ] == 15 && e[ 2 ] == 39 + litMarkerIndex * 18 )
            {
                e[ 1 ] = 5; e[ 6 ] = 0; markerLightPending = false;
            }
            if ( ( isKey5Pressed() || isActionPressed() ) && e[ 1 ] == 15 )
            { e[ 1 ] = 14; consumeKeys(); }
        }

        // An idle entity away from x 39 gives up after 6 frames and switches to frame 14.
        if ( e[ 1 ] == 5 )
        {
            if ( ( isKey5Pressed() || isActionPressed() ) && actors[ 0 ][ 6 ] == 7 )
            {
                if ( 39 + litMarkerIndex * 18 == e[ 2 ] )
                {
                    promptHits++;
                    e[ 1 ] = 13;
                    consumeKeys();
                }
            }
            else if ( e[ 6 ] > 5 && 39 != e[ 2 ] )
                e[ 1 ] = 14;
        }

        drawSprite( g, sprites, 0x6800, e[ 1 ], e[ 2 ], e[ 3 ], 0 );
    }

    // -------------------------------------------------------------------------
    // updateEntities
    // -------------------------------------------------------------------------
    private void updateEntities( Graphics g )
    {
        // The entity pool always has 512 slots, and e[0] 0 marks a free one. The layout used here
        // is e[0] type, e[1] frame, e[2] x, e[3] y, e[5] fall speed, e[6] frame counter and e[7]
        // judged flag.
        for ( int i = 0; i < 512; ++i )
        {
            int[] e = entities[ i ];
            if ( e[ 0 ] == 0 ) continue;

            switch ( e[ 0 ] )
            {
                // ------------------------------------------------------------------
                // entity type 1 - falling entity: hit detection against the pressed
                // key, scoring, and despawn once it passes y=103.
                // ------------------------------------------------------------------
                case 1:
                {
                    int currentRace = 0;
                    int raceStart = 0, raceFail = 0, raceFinish = 0, raceDone = 0, raceEnd = 0;

                    switch (stageIndex) {
                        case 10: {
                            currentRace = actors[0][6];
                            raceStart = 5; raceFail = 4; raceFinish = 1; raceDone = 2; raceEnd = 6;
                            break;
                        }
                        case 12: {
                            currentRace = actors[0][6];
                            raceStart = 15; raceFail = 14; raceFinish = 11; raceDone = 12; raceEnd = 16;
                            break;
                        }
                    }

                    // stageIndex picks the race-state numbers used below, and only 10 and 12 set
                    // them. For any other stageIndex all of them stay 0, so currentRace equals
                    // raceStart and the entity is released on its first update without being
                    // drawn.
                    if ( currentRace != raceStart && currentRace != raceFail )
                    {
                        // draw the falling entity
                        g.setClip( 0, 0, 128, 128 );
                        drawSprite( g, sprites, 0x6800, e[ 1 ], e[ 2 ], e[ 3 ], 0 );
                        g.setClip( 0, 0, 128, 128 );

                        // left side
                        int enemyIdx;
                        if ( e[ 2 ] == 3 )
                        {
                            enemyIdx = leftTargetSlot;
                        }

                        // right side
                        else
                        {
                            enemyIdx = rightTargetSlot;
                        }
                        // leftTargetSlot and rightTargetSlot are -1 until a type 3 or type 2 entity has run.
                        // Type 1 entities depend on those slots already being recorded.
                        int[] enemy = entities[ enemyIdx ];
                        if ( enemy[ 1 ] == 15 )
                        {
                            if ( !earlyPress )
                            {
                                // The strip just above the hit zone (y 93, 5 high, at x 3 or 113)
                                // is checked against the lower 5 rows of the entity first. While
                                // the entity overlaps it, any key sets earlyPress instead of being
                                // judged, so an early press becomes a miss once the entity passes
                                // y 103. earlyPress is static, so one early press locks out every
                                // falling entity until it is cleared.
                                if ( !BaseCanvas.intersects( e[ 2 ], e[ 3 ]+ 8, 13, 5, 3, 93, 13, 5 ) && !BaseCanvas.intersects( e[ 2 ], e[ 3 ]+ 8, 13, 5, 113, 93, 13, 5 ) )
                                {
                                    if ( BaseCanvas.intersects( e[ 2 ], e[ 3 ], 13, 12, 3, 103, 13, 10 ) || BaseCanvas.intersects( e[ 2 ], e[ 3 ], 13, 12, 113, 103, 13, 10 ) )
                                    {
                                        int key = getKeyState();
                                        // A hit needs the entity's frame in e[1] to match the
                                        // direction of the key. Each direction accepts either of
                                        // two key codes, and ammo must be exactly 2.
                                        if ( ( key == 4 ||key == 1048576 ) && e[ 1 ] == 4 && ammo == 2
                                        || ( key == 32 ||key == 4194304 ) && e[ 1 ] == 6 && ammo == 2
                                        || ( key == 2 ||key == 262144 ) && e[ 1 ] == 2 && ammo == 2
                                        || ( key == 64 ||key == 16777216 ) && e[ 1 ] == 8 && ammo == 2 )
                                        {
                                            // A grabbed entity that is hit switches the race
                                            // state. bounceA 0 moves it to raceFinish and bounceA
                                            // 1 to raceDone, and currentRace follows so the
                                            // scoring below uses the new state.
                                            if ( grabbed )
                                            {
                                                grabbed = false;
                                                bounceB++;
                                                if ( bounceA == 0 )
                                                {
                                                    actors[ 0 ][ 6 ] = raceFinish; currentRace = raceFinish;
                                                }
                                                else if ( bounceA == 1 )
                                                { actors[ 0 ][ 6 ] = raceDone; currentRace = raceDone; }
                                            }
                                            promptHits++;
                                            if ( currentRace == raceFinish )
                                            {
                                                if ( eventScore < 1000 )
                                                {
                                                    eventScore += 50;
                                                    // eventScore rises by 50 per hit and is held at 1000.
                                                    // nextLevel climbs by 5 only while it is negative.
                                                    if ( eventScore >= 1000 ) eventScore = 1000;
                                                }
                                                if ( nextLevel < 0 ) nextLevel += 5;
                                                sequenceResult = 0;
                                            }
                                            else if ( currentRace == raceDone )
                                            {
                                                streak++; missStreak = 0; hitScore += 50;
                                                // hitMarks records up to three results, 11 for a hit
                                                // and 12 for a miss. hitMarkIndex stops at 2, so a fourth
                                                // result overwrites the third slot.
                                                judgedArrowCount++; hitMarks[ hitMarkIndex ] = 11;
                                                if ( hitMarkIndex < 2 ) hitMarkIndex++;
                                            }
                                            // Setting e[7] to 1 marks the entity as judged. On
                                            // passing y 103, an entity without this mark counts as
                                            // a miss in the raceDone state.
                                            e[ 7 ] = 1;
                                            enemy[ 1 ] = 13;
                                            if ( !isConfirmPressed() && !isCancelPressed() ) consumeKeys();
                                        }
                                        else if ( super.anyKeyPressed )
                                        {
                                            // wrong key inside the hit zone
                                            if ( currentRace == raceFinish )
                                            {
                                                // The penalty takes 2 from nextLevel and keeps it from
                                                // going below -40. For example, nextLevel -39 becomes
                                                // -40.
                                                if ( nextLevel - 2 >= -40 )
                                                { nextLevel -= 2; }
                                                else if ( nextLevel - 2 < -40 )
                                                { nextLevel = -40; }
                                                enemy[ 1 ] = 14;
                                                hitMarks[ hitMarkIndex ] = 12;
                                                if ( hitMarkIndex < 2 ) hitMarkIndex++;
                                                sequenceResult = 1;
                                            }
                                            else
                                            {
                                                streak = 0; missStreak++;
                                                if ( !grabbed )
                                                {
                                                    enemy[ 1 ] = 14;
                                                    judgedArrowCount++; hitMarks[ hitMarkIndex ] = 12;
                                                    if ( hitMarkIndex < 2 ) hitMarkIndex++;
                                                    e[ 7 ] = 1;
                                                }
                                            }
                                            if ( !isConfirmPressed() && !isCancelPressed() ) consumeKeys();
                                        }
                                    }
                                }
                                else if ( getKeyState() != 0 )
                                {
                                    // Any key pressed while the entity overlaps the early strip
                                    // counts as an early press.
                                    earlyPress = true;
                                }
                            }
                        }

                        // passed the hit zone
                        if ( e[ 3 ] > 103 )
                        {
                            // promptsPassed grows for every entity that crosses y 103, whether it was
                            // hit or not.
                            promptsPassed++;
                            if ( earlyPress )
                            {
                                earlyPress = false;
                                if ( currentRace == raceFinish )
                                {
                                    if ( nextLevel - 2 >= -40 )
                                    { nextLevel -= 2; }
                                    else if ( nextLevel - 2 < -40 )
                                    { nextLevel = -40; }
                                    enemy[ 1 ] = 14;
                                    hitMarks[ hitMarkIndex ] = 12;
                                    if ( hitMarkIndex < 2 ) hitMarkIndex++;
                                    sequenceResult = 1;
                                }
                                else
                                {
                                    streak = 0; missStreak++;
                                    if ( !grabbed )
                                    {
                                        enemy[ 1 ] = 14;
                                        judgedArrowCount++; hitMarks[ hitMarkIndex ] = 12;
                                        if ( hitMarkIndex < 2 ) hitMarkIndex++;
                                        e[ 7 ] = 1;
                                    }
                                }
                                if ( !isConfirmPressed() && !isCancelPressed() ) consumeKeys();
                            }

                            if ( currentRace == raceFinish )
                            {
                                warmUpArrowsPassed++;
                                if ( sequenceResult == -1 && nextLevel - 2 >= -40 )
                                { nextLevel -= 2; }
                                else if ( sequenceResult == -1 && nextLevel - 2 < -40 )
                                {
                                    nextLevel = -40;
                                }
                                int sideIndex;
                                if ( e[ 2 ] == 3 ) sideIndex = leftTargetSlot;
                                else sideIndex = rightTargetSlot;
                                if ( sequenceResult == -1 && entities[ sideIndex ][ 1 ] == 15 )
                                    entities[ sideIndex ][ 1 ] = 14;
                                sequenceResult = -1;
                            }
                            else if ( currentRace == raceDone )
                            {
                                // Entities left unjudged, with e[7] not set, are penalised here as
                                // they leave the zone.
                                if ( e[ 7 ] != 1 )
                                {
                                    streak = 0; missStreak++;
                                    int sideIndex;
                                    if ( e[ 2 ] == 3 ) sideIndex = leftTargetSlot;
                                    else sideIndex = rightTargetSlot;
                                    entities[ sideIndex ][ 1 ] = 14;
                                    hitMarks[ hitMarkIndex ] = 12;
                                    if ( hitMarkIndex < 2 ) hitMarkIndex++;
                                    judgedArrowCount++;
                                    actors[ 0 ][ 5 ] = 0;
                                }

                                // After three entities have passed, three hits (promptHits 3) give
                                // sequenceResult 0. Otherwise gauge loses 2 per miss; for example,
                                // promptHits 1 means gauge -= 4.
                                if ( promptHits == 3 && promptsPassed == 3 )
                                { actors[ 0 ][ 5 ] = 0; sequenceResult = 0; }
                                else if ( promptHits != 3 && promptsPassed == 3 )
                                {
                                    actors[ 0 ][ 5 ] = 0; sequenceResult = 1;
                                    gauge -= 2 * ( promptsPassed - promptHits );
                                    if ( promptsPassed == 3 && e[ 7 ] != 1 ) alert = true;
                                    if ( missStreak == 3 ) alert = true;
                                    selectedIndex = -100;
                                }

                                // missStreak counts misses since the last hit, because a hit resets
                                // it to 0. At three in a row the counters are cleared, an event is
                                // queued and feedbackTextId is replaced, and types 12 and 13 display
                                // that value.
                                if ( missStreak == 3 )
                                {
                                    missStreak = 0;
                                    queueEvent( 12, 0, 64, 100, 0, 0, 0 );
                                    streak = 0;
                                    feedbackTextId = pickFeedbackText( 1, 2, 0, 1 );
                                }
                            }
                            releaseEvent( i );
                        }

                        // move down
                        if ( currentRace != raceEnd && !grabbed )
                            e[ 3 ] += e[ 5 ];
                    }
                    else
                    {
                        releaseEvent( i );
                    }
                    break;
                }

                // ------------------------------------------------------------------
                // entity type 2 - right-side sprite
                // ------------------------------------------------------------------
                case 2:
                {
                    int currentRace = 0;
                    int raceWait = 0, raceAngry = 0;

                    switch (stageIndex) {
                        case 10: {
                            currentRace = actors[0][6];
                            raceWait = 5; raceAngry = 4;
                            break;
                        }
                        case 12: {
                            currentRace = actors[0][6];
                            raceWait = 15; raceAngry = 14;
                            break;
                        }
                    }
                    // In the wait or angry race states the side sprite is forced back to idle
                    // frame 15 and not drawn. For stageIndex other than 10 or 12 this is always
                    // true, since every value is 0.
                    if ( currentRace == raceWait || currentRace == raceAngry )
                    {
                        e[ 1 ] = 15;
                        continue;
                    }

                    // The first type 2 entity found is remembered as the right-hand target for
                    // falling entities.
                    if ( rightTargetSlot == -1 ) rightTargetSlot = i;

                    if ( e[ 1 ] == 15 )
                    {
                        drawSprite( g, sprites, 0x6800, e[ 1 ], e[ 2 ], e[ 3 ], 0 );
                        rightHitPlaying = false; rightMissPlaying = false;
                    }
                    else if ( e[ 1 ] == 13 )
                    {
                        if ( !rightHitPlaying ) setAnimation( 100, 0x6800, 10 );
                        rightHitPlaying = advanceAnimation( 100, animStep );
                        drawSprite( g, sprites, 100, e[ 2 ], e[ 3 ], 0 );
                    }
                    else
                    {
                        if ( !rightMissPlaying ) setAnimation( 101, 0x6800, 11 );
                        rightMissPlaying = advanceAnimation( 101, animStep );
                        drawSprite( g, sprites, 101, e[ 2 ], e[ 3 ], 0 );
                    }

                    // After a hit (frame 13) or a miss (any other frame), the sprite returns to
                    // idle frame 15 on the 11th frame and clears alert.
                    if ( e[ 1 ] != 15 )
                    {
                        e[ 6 ]++;
                        if ( e[ 6 ] > 10 ) { e[ 6 ] = 0; e[ 1 ] = 15; alert = false; }
                    }
                    break;
                }

                // ------------------------------------------------------------------
                // entity type 3 - left-side sprite
                // ------------------------------------------------------------------
                case 3:
                {
                    int currentRace = 0;
                    int raceWait = 0, raceAngry = 0;

                    switch (stageIndex) {
                        case 10: {
                            currentRace = actors[0][6];
                            raceWait = 5; raceAngry = 4;
                            break;
                        }
                        case 12: {
                            currentRace = actors[0][6];
                            raceWait = 15; raceAngry = 14;
                            break;
                        }
                    }

                    if (  currentRace == raceWait || currentRace == raceAngry )
                    {
                        e[ 1 ] = 15;
                        continue;
                    }

                    // The first type 3 entity found is remembered as the left-hand target for
                    // falling entities.
                    if ( leftTargetSlot == -1 ) leftTargetSlot = i;

                    if ( e[ 1 ] == 15 )
                    {
                        drawSprite( g, sprites, 0x6800, e[ 1 ], e[ 2 ], e[ 3 ], 0 );
                        leftReactionPlaying = false;
                    }
                    else if ( e[ 1 ] == 13 )
                    {
                        if ( !leftReactionPlaying ) setAnimation( 102, 0x6800, 10 );
                        leftReactionPlaying = advanceAnimation( 102, animStep );
                        drawSprite( g, sprites, 102, e[ 2 ], e[ 3 ], 0 );
                    }
                    else
                    {
                        // leftReactionPlaying is shared by both animations of this sprite, and going idle
                        // re-arms it.
                        if ( !leftReactionPlaying ) setAnimation( 103, 0x6800, 11 );
                        leftReactionPlaying = advanceAnimation( 103, animStep );
                        drawSprite( g, sprites, 103, e[ 2 ], e[ 3 ], 0 );
                    }

                    if ( e[ 1 ] != 15 )
                    {
                        e[ 6 ]++;
                        if ( e[ 6 ] > 10 ) { alert = false; e[ 6 ] = 0; e[ 1 ] = 15; }
                    }
                    break;
                }

                // ------------------------------------------------------------------
                // entity type 23 - single animation, released when it ends
                // ------------------------------------------------------------------
                case 23:
                {
                    // The entity is released on the first frame where advanceAnimation returns
                    // false. The y position is fixed.
                    boolean done = advanceAnimation( 100, animStep );
                    drawSprite( g, sprites, 100, e[ 2 ], 0x11C, 0 );
                    if ( done ) break;
                    releaseEvent( i );
                    break;
                }

                // ------------------------------------------------------------------
                // entity type 6 - indicator frame taken from arrowTypes
                // ------------------------------------------------------------------
                case 6:
                {
                    int currentRace = 0;
                    int arrowHide = 0, arrowShow = 0;

                    switch (stageIndex) {
                        case 10: {
                            currentRace = actors[0][6];
                            arrowHide = 2; arrowShow = 7;
                            break;
                        }
                        case 12: {
                            currentRace = actors[0][6];
                            arrowHide = 12; arrowShow = 18;
                            break;
                        }
                    }
                    // While the arrow is hidden and indicatorIndex is not -1, each frame takes the next
                    // arrowTypes entry. Only arrowTypes[0] to arrowTypes[2] are read, and indicatorIndex then goes
                    // back to -1. The frame is double the stored value; for example, 3 gives frame
                    // 6.
                    if ( currentRace == arrowHide || currentRace == arrowShow )
                    {
                        if ( currentRace == arrowHide && indicatorIndex != -1 )
                        {
                            e[ 1 ] = arrowTypes[ indicatorIndex ] * 2;
                            if ( ++indicatorIndex > 2 ) indicatorIndex = -1;
                        }
                        drawSprite( g, sprites, 0x6800, e[ 1 ], e[ 2 ], e[ 3 ], 0 );
                    }
                    else
                    {
                        e[ 1 ] = 15;
                    }
                    break;
                }

                // ------------------------------------------------------------------
                // entity types handled by the shared sprite updater
                // ------------------------------------------------------------------
                case 4:
                case 5:
                case 7:
                case 8:
                case 15:
                case 17:
                case 19:
                case 21:
                case 24:
                    updateEvent( g, i, e );
                    break;


                // ------------------------------------------------------------------
                // entity type 9 - left/right choice panel
                // ------------------------------------------------------------------
                case 9:
                {
                    // choicePanelState 1 means a choice is pending. If no key is pressed, after 16
                    // frames the panel counts the choice as wrong and plays animation 31.
                    if ( choicePanelState == 1 )
                    {
                        e[ 6 ]++;
                        drawSprite( g, sprites, 0x6800, e[ 1 ], e[ 2 ], e[ 3 ], 0 );
                        if ( e[ 6 ] > 15 )
                        {
                            // e[1] 4 is the left panel (choicePanelState 3, x 10) and anything else is
                            // the right one (choicePanelState 4, x 209).
                            choicePanelState = ( e[ 1 ] == 4 ) ? 3 : 4;
                            setAnimation( 31, 0x6800, 11 );
                            e[ 6 ] = 31;
                        }
                    }
                    else if ( choicePanelState == 3 || choicePanelState == 4 )
                    {
                        // From here e[6] holds the animation id instead of a frame count. That is
                        // why the timeout sets it to 31 and the key handling below sets it to 30
                        // or 31.
                        if ( e[ 6 ] == 30 )
                        {
                            choiceAnimRunning = advanceAnimation( 30, animStep );
                            int gemX = ( choicePanelState == 3 ) ? 10 : 209;
                            drawSprite( g, sprites, 30, gemX, 0x11E, 0 );
                            if ( !choiceAnimRunning ) { choiceResult = 1; releaseEvent( i ); }
                        }
                        else if ( e[ 6 ] == 31 )
                        {
                            choiceAnimRunning = advanceAnimation( 31, animStep );
                            int gemX = ( choicePanelState == 3 ) ? 10 : 209;
                            drawSprite( g, sprites, 31, gemX, 0x11E, 0 );
                            if ( !choiceAnimRunning ) { choiceResult = -1; releaseEvent( i ); }
                        }
                    }

                    // Input is only taken while choiceResult is 0. Finishing animation 30 sets
                    // choiceResult to 1 and animation 31 sets it to -1, so only one choice is ever
                    // accepted.
                    if ( choiceResult == 0 )
                    {
                        // The matching key for the panel plays the success animation 30, and any
                        // other key plays the failure animation 31.
                        if ( choicePanelState == 1
                        && ( e[ 1 ] == 4 && ( isLeftPressed() || isKey4Pressed() )
                          || e[ 1 ] == 6 && ( isRightPressed() || isKey6Pressed() ) ) )
                        {
                            setAnimation( 30, 0x6800, 10 );
                            choicePanelState = ( e[ 1 ] == 4 ) ? 3 : 4;
                            consumeKeys();
                            e[ 6 ] = 30;
                        }
                        else if ( super.anyKeyPressed && choicePanelState == 1 )
                        {
                            choicePanelState = ( e[ 1 ] == 4 ) ? 3 : 4;
                            setAnimation( 31, 0x6800, 11 );
                            consumeKeys();
                            e[ 6 ] = 31;
                        }
                    }
                    break;
                }

                // ------------------------------------------------------------------
                // entity type 12 - text shown for 20 frames
                // ------------------------------------------------------------------
                case 12:
                    // e[6] is counted up before the check, so the text stays up while the count
                    // after the increment is below 20. The entity is then released.
                    e[ 6 ]++;
                    if ( e[ 6 ] < 20 )
                        drawMessage( g, getString( feedbackTextId ), 150 );
                    else
                        releaseEvent( i );
                    break;

                // ------------------------------------------------------------------
                // entity type 13 - text shown for 20 frames
                // ------------------------------------------------------------------
                case 13:
                {
                    e[ 6 ]++;
                    if ( e[ 6 ] < 20 )
                        drawMessage( g, getString( feedbackTextId ), 150 );
                    else
                        releaseEvent( i );
                    break;
                }

                // ------------------------------------------------------------------
                // entity type 18 - see updateJumpMarker
                // ------------------------------------------------------------------
                case 18:
                    updateJumpMarker( g, e );
                    break;

            }
        }
    }

    // -------------------------------------------------------------------------
    // advanceRound - runs once notesLaunched reaches 3: either stays on the
    // current stage or moves on to the next one and resets the round state.
    // -------------------------------------------------------------------------
    private void advanceRound()
    {
        // The round is only resolved once three particles have been counted.
        if ( notesLaunched == 3 )
        {
            bonusNotesPassed = 0;
            noteMarkIndex = 0;

            // When every lane has been cleared the stage is replayed. energy gains 4 up to 63 and
            // score gains 8.
            if ( notesHit == notesPerRound )
            {
                // ---- stay on the current stage ----------------------------------
                energy += 4;
                score += 8;
                ( new StringBuffer( "RINGS_SCORE\t\t" ) ).append( score ).toString();
                if ( energy >= 63 ) energy = 63;
                actors[ 0 ][ 3 ] = elementAnim;
                setAnimation( 0, 0x4C00, elementAnim );
            }

            else
            {
                // ---- move on ----------------------------------------------------
                energy -= 3;
                // energy never ends this path below 0.
                if ( score <= 0 ) score = 0;
                if ( energy <= 0 ) energy = 0;
                actors[ 0 ][ 4 ] = 1;

                // stage runs 1, 4, 7, 10 and 13. Past 13 the cycle counter in actors[0][10]
                // advances and stage restarts at 1.
                if ( elementAnim < 13 )
                {
                    elementAnim += 3;
                }

                else
                {
                    // On the third cycle the final stage starts, and the early return skips the
                    // reset below.
                    if ( actors[ 0 ][ 10 ] == 2 )
                    {
                        // final stage
                        actors[ 0 ][ 4 ] = 0;
                        actors[ 0 ][ 5 ] = 4;
                        setAnimation( 2, 0x4C00, 19 );
                        setAnimation( 0, 0x4C00, 18 );
                        actors[ 0 ][ 3 ] = 18;
                        return;
                    }

                    if ( notesLaunched > 2 && actors[ 0 ][ 4 ] == 0 )
                    {
                        actors[ 0 ][ 9 ] = 0;
                        actors[ 0 ][ 4 ] = 2;
                        notesLaunched = 0;
                    }
                    actors[ 0 ][ 5 ] = 0;
                    actors[ 0 ][ 10 ]++;
                    elementAnim = 1;
                    actors[ 0 ][ 4 ] = 1;
                }

                // ---- reset track / UI to stage zero for the new round -------------
                actors[ 0 ][ 3 ] = 0;
                // Every move-on path that does not return clears the track and round state to
                // stage zero and reshuffles the rows.
                setAnimation( 0, 0x4C00, 0 );
                actors[ 0 ][ 5 ] = 0;
                actors[ 0 ][ 4 ] = 0;
                actors[ 0 ][ 8 ] = 0;
                leftTargetResult = 0;
                actors[ 0 ][ 6 ] = 0;
                rightTargetResult = 0;
                actors[ 0 ][ 9 ] = 0;
                notesLaunched = 0;
                notesHit = 0;
                bonusNotesPassed = 0;

                randomizeNoteKeys();
                markResetTimer = 1;
            }
        }
    }

    /**
     * Both ints are narrowed to byte, so values outside -128 to 127 wrap. Both are passed on to
     * every TileScroller.setup call in buildLayer.
     */
    public final void setTileSheet(int menuId, int currentStage, int numPlayer) {
        tileSetId = menuId;
        layerTileWidth = (byte) currentStage;
        layerTileHeight = (byte) numPlayer;
    }

    // -------------------------------------------------------------------------
    // Layer build
    // -------------------------------------------------------------------------

    public final void buildLayer( int off, int length )
    {
        // Stages 4, 5, 6 and 9 build one of two layers chosen by layerRows, 19 for bottomLayer
        // and 20 for scrollLayer. The layer height is layerRows * 8, so 19 gives 152 and 20 gives
        // 160. Any other layerRows builds nothing.
        if ( stageIndex == 4 || stageIndex == 5 || stageIndex == 6 || stageIndex == 9 )
        {
            switch (layerRows)
            {
                case 19:
                {
                    layerColumns = 0 + off;
                    TileScroller layer = TileScroller.create(128, layerRows * 8);
                    layer.setup(off + 0, layerRows, getTileSet(tileSetId), layerTileWidth, layerTileHeight);
                    bottomLayer = layer;
                    break;
                }
                case 20:
                {
                    layerColumns = off;
                    TileScroller layer = TileScroller.create(128, layerRows * 8);
                    layer.setup(layerColumns, layerRows, getTileSet(tileSetId), layerTileWidth, layerTileHeight);
                    scrollLayer = layer;
                    break;
                }
                default:
                  break;
            }
            if ( scrollLayer == null )
                return;
        }
        else if (stageIndex == 3 || stageIndex == 2) {
            level = TileScroller.create(128, 128);
            // Stages 2 and 3 scale the offset by 10; for example, off 3 becomes 30.
            level.setup(off * 10, length, getTileSet(tileSetId), layerTileWidth, layerTileHeight);
        } else {
            level = TileScroller.create(128, 128);
            level.setup(off, length, getTileSet(tileSetId), layerTileWidth, layerTileHeight);
        }
    }

    public final void setLayerTile( int x, int y, int tile )
    {
        // Tiles must go to the same layer buildLayer created, so this needs the same stageIndex
        // and layerRows, and buildLayer must have run first. In the layered stages, any other
        // layerRows drops the write.
        if ( stageIndex == 4 || stageIndex == 5 || stageIndex == 6 || stageIndex == 9 )
        {
            switch (layerRows)
            {
                case 19:
                    bottomLayer.setTile(x, y, tile);
                    break;
                case 20:
                    scrollLayer.setTile(x, y, tile);
                    break;
                default:
                break;
            }
            return;
        }
        level.setTile( x, y, tile );
    }
	public boolean enabled;
	public static int bannerStepTick = 0;
	public static int bannerSlideSpeed = 2;
	public static int bannerHoldTicks = 0;

	private void drawTextBlock(Graphics g, String text, int x, int y, int width, int anchor, int style, int spacing) {
		// centered text (HCENTER | TOP) is laid out around the middle of the screen
		if (anchor == 17) {
			drawWrappedText(g, text, 64, x, y, width, anchor, style, spacing);
			return;
		}
		drawWrappedText(g, text, 10, x, y, width, anchor, style, spacing);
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
	 * ! Generates a random number between minValue and maxValue, both included.
	 * 
	 * @param minValue The smallest value.
	 * @param maxValue The largest value.
	 */
	private short randomRange(int minValue, int maxValue) {

		// nextInt() may be negative, so the remainder lies strictly between -span and span;
		// folding it with absValue gives 0..span-1, and adding minValue gives minValue..maxValue. Example:
		// randomRange(0, 10) has span 11 and returns 0 to 10. A span of 0 (maxValue == minValue - 1)
		// throws ArithmeticException.
		return (short) (absValue(random.nextInt() % (maxValue + 1 - minValue)) + minValue);
	}

	/**
	 * Advances and draws the race timer while the player is still on the track.
	 * 
	 * @param g The instance of Graphics
	 */
	private void drawTimer(Graphics g) {
		int limit = level.columns * 8;
		// The timer only runs for the racer at index 3, while it is more than 106 (stage 3) or 58
		// (stage 2) units before the map end, and while its column 4 is not -1. In other stages it
		// never advances here.
		if ((actors[3][1] + 106 < limit && stageIndex == 3 || actors[3][1] + 58 < limit && stageIndex == 2)
				&& actors[3][4] != -1) {
			// The value steps 0, 6, ... 96 and then wraps, so a second passes every 17 frames. The
			// post-increment compares the old value: seconds run 0..59, and 59 rolls over into a
			// new minute.
			centiseconds = centiseconds + 6;
			if (centiseconds >= 99) {
				centiseconds = 0;
				if (clockSeconds++ >= 59) {
					clockSeconds = 0;
					clockMinutes++;
				}
			}
		}
		String seconds = clockSeconds + "";
		String centisecond = centiseconds + "";
		if (centiseconds < 10) {
			centisecond = "0" + centiseconds;
		}
		if (clockSeconds < 10) {
			seconds = "0" + clockSeconds;
		}

		super.setFont(capsFont);
		drawPanel(g, measureText("00:00.00 "), 21, 255, 11);
		// Minutes get a fixed leading "0", so ten minutes or more shows three digits.
		drawText(g, "0" + clockMinutes + ":" + seconds + "." + centisecond, 64, 25, 17, 0, 2);
	}

	private void drawStopwatch(Graphics g, int mode) {
		// The stopwatch advances whenever raceStarted is set, even when mode hides it.
		if (raceStarted) {
			centiseconds = centiseconds + 6;
			if (centiseconds >= 99) {
				centiseconds = 0;
				if (clockSeconds++ >= 59) {
					clockSeconds = 0;
					clockMinutes++;
				}
			}
		}

		if (mode == 1 && !playerFinished) {
			String seconds = clockSeconds + "";
			String centisecond = centiseconds + "";
			if (centiseconds < 10) {
				centisecond = "0" + centiseconds;
			}
			if (clockSeconds < 10) {
				seconds = "0" + clockSeconds;
			}
			drawPanel(g, measureText("00:00.00 "), 21, 255, 11);
			drawText(g, "0" + clockMinutes + ":" + seconds + "." + centisecond, 64, 25, 17, 0, 2);
		}
		// playerFinished shows the saved time instead of the running one.
		if (playerFinished) {
			String seconds = finishSeconds + "";
			String centisecond = finishCentiseconds + "";
			if (finishCentiseconds < 10) {
				centisecond = "0" + finishCentiseconds;
			}
			if (finishSeconds < 10) {
				seconds = "0" + finishSeconds;
			}
			drawPanel(g, measureText("00:00.00 "), 21, 255, 11);
			drawText(g, "0" + finishMinutes + ":" + seconds + "." + centisecond, 64, 25, 17, 0, 2);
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
			drawPanel(g, measureText(getString(127)) + 35, 5, 255, 13);
		} else {
			drawPanel(g, measureText(getString(127)), 5, 255, 13);
		}
		if (!progressTrackShown) {
			// -99 means no message; any other value is a text id drawn in the header.
			if (headerTextId != -99) {
				drawText(g, getString(headerTextId) + "", 64, 10, 17, 1, 2);
				return;
			}
		} else {
			g.setColor(0xFFFF00);
			g.drawLine(32, 6, 32, 18);
			g.drawLine(96, 6, 96, 18);
		}
	}

	private void updateSprintRow(Graphics g, int index) {
		int nextState = actors[index][6];

		if (progressTrackShown) {
			// position of this racer on the progress track in the header
			int someVax = viewOffsetX + actors[index][1] - cameraScrollX + (1400 - finishLine);

			if (wrapShift != 0) {
				someVax = someVax + wrapShift;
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
		// Once stoppedTicks reaches 15, racer state updates stop; drawStageOverlay then shows the
		// false-start prompt (drawFalseStartPrompt) instead.
		if (stoppedTicks >= 15) {
			return;
		}
		switch (nextState) {
		case -1:
			drawFixedBar(g, gauge);
			if (racersDone == 4) {
				gauge = 0;
				playFinished = true;
				stopSound();
				rankResults();
				initSlots();
			}
			break;

		case 0:
			racersDone = 0;
			musicOn = true;
			if (index == 3) {
				drawBobbingArrow(g, 56, 270);
			}
			actors[index][5]++;
			if (actors[index][5] > 20) {
				headerTextId = 127;
			}
			if (actors[index][5] > 40) {
				headerTextId = 128;
				runTicks = 0;
				racerAnim = playerGender == 0 ? 2 : 13;
				actors[index][3] = racerAnim;
				setAnimation(index, 9216, actors[index][3]);
				actors[index][6] = 1;
				actors[index][5] = 0;
				gauge = 0;
				lanes = pickUniqueRandoms(0, 4);
				return;
			}
			break;
		case 1:
			if (index == 3) {
				drawBobbingArrow(g, 56, 270);
			}
			actors[index][5]++;
			if (actors[index][5] > 25 && index != 3 && !blocked) {
				raceStarted = true;
				headerTextId = 130;
				runTicks = 0;
				racerAnim = playerGender == 0 ? 0 : 11;
				actors[index][1] = actors[index][1] + 20;
				actors[index][3] = racerAnim;
				setAnimation(index, 9216, actors[index][3]);
				// AI actors start with their counter at 45, so their first speed step comes on the
				// next frame in state 2.
				actors[index][5] = (index == 3) ? 0 : 45;
				actors[index][6] = 2;
				actors[index][10] = lanes[index];
				new StringBuffer(String.valueOf(index)).append(" :: ").append(actors[index][10]).toString();
				return;
			}
			if ((index == 3 && startKeyPressed) || (index == 3 && !startKeyPressed && actors[index][5] > 25)) {
				racerAnim = playerGender == 0 ? 0 : 11;
				actors[index][1] = actors[index][1] + 20;
				actors[index][3] = racerAnim;
				setAnimation(index, 9216, actors[index][3]);
				actors[index][5] = 0;
				actors[index][6] = 2;
				return;
			}
			break;
		case 2:
			runTicks++;
			if (runTicks > 25) {
				progressTrackShown = true;
				headerTextId = 127;
			}
			drawFixedBar(g, gauge);
			if (actors[index][0] != -1) {
				actors[index][5]++;
				if (actors[index][5] > 30) {
					// AI actors step up every 20 to 30 frames. Their lane (column 10) caps the
					// level: lane 0 at 6, lane 1 at 7, lanes 2 and 3 at 8. Other lane values have
					// no cap.
					actors[index][5] = randomRange(0, 10);
					actors[index][8]++;
					if (actors[index][10] == 0 && actors[index][8] >= 6) {
						actors[index][8] = 6;
					} else if (actors[index][10] == 1 && actors[index][8] >= 7) {
						actors[index][8] = 7;
					} else if (actors[index][10] == 2 && actors[index][8] >= 8) {
						actors[index][8] = 8;
					} else if (actors[index][10] == 3 && actors[index][8] >= 8) {
						actors[index][8] = 8;
					}
					setSpeedLevel(actors[index][8], index);
					return;
				}
				break;
			}
			// Example: percent 60 gives level 6; 98 or more jumps to 9.
			actors[index][8] = 3 + gauge / 20;
			if (gauge >= 98) {
				actors[index][8] = 9;
			}
			setSpeedLevel(actors[3][8], 3);
			return;
		case 3:
			drawFixedBar(g, gauge);
			// The racer is done once it has scrolled past x 128. All four done (racersDone 4) ends
			// the race.
			if (viewOffsetX + actors[index][1] - cameraScrollX > 128) {
				actors[index][6] = -1;
				racersDone++;
				new StringBuffer("playerPassed :: ").append(racersDone).toString();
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
		for (int i = 0; i < resultPairs.length; i++) {
			if (i % 2 == 0 && resultPairs[i] == focusColumn) {
				resultIndex = i;
				targetValue = resultPairs[i + 1];
				break;
			}
		}

		for (int i = 0; i < resultPairs.length; i++) {
			if (i % 2 != 0) {
				new StringBuffer(String.valueOf(i)).append(" :::: ").append(resultPairs[i]).toString();
				// Finds the first other pair with the same score. That pair takes focusColumn, the
				// focus pair's column becomes the other pair's start index, and its score rises by
				// one. Only the first match is handled. With no focusColumn pair, slot 0 and a
				// target of 0 are used.
				if (resultPairs[i] == targetValue && resultPairs[i - 1] != focusColumn) {
					resultPairs[i - 1] = focusColumn;
					resultPairs[resultIndex] = i - 1;
					resultPairs[resultIndex + 1] = targetValue + 1;
					return;
				}
			}
		}
	}

	private boolean drawSlidingBanner(Graphics g, int point, String theScore) {
		super.setFont(capsFont);

		if (stageIndex == 6 || stageIndex == 9) {
			drawPanel(g, measureText(getString(134)), point + flashTimer + 9 + 16, 150, 13);
		} else {
			drawPanel(g, measureText(getString(134)), point + flashTimer + 9, 150, 13);
		}

		if (stageIndex == 6 || stageIndex == 9) {
			// Stages 6 and 9 draw the banner 16 pixels lower.
			drawText(g, theScore + "", 64, point + 14 + flashTimer + 16, 17, 1, 2);
		} else {
			drawText(g, theScore + "", 64, point + 14 + flashTimer, 17, 1, 2);
		}

		// slide the banner in, hold it, then slide it back out
		bannerStepTick++;
		if (bannerStepTick > 0) {
			bannerStepTick = 0;
			flashTimer = flashTimer + bannerSlideSpeed;
			if (flashTimer >= 20) {
				bannerSlideSpeed = 0;
				bannerHoldTicks++;
				if (bannerHoldTicks > 15) {
					bannerSlideSpeed = -2;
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

	private void updateLongJump(Graphics g, int index) {
		int currentState = actors[index][6];

		switch (currentState) {
		case 0:
			landingDistance = 0;
			gauge = 0;
			jumpTriggered = false;
			actors[index][5]++;
			if (actors[index][5] > 20) {
				targetAngle = 0;
				jumpAngle = 0;
				actors[index][6] = 6;
				actors[index][5] = 0;
				flashTimer = 0;
				bannerSlideSpeed = 2;
				bannerHoldTicks = 0;
				return;
			}
			break;

		case 1:
			drawFixedBar(g, gauge);
			// A percent above 100 matches no band and leaves the level unchanged. A negative
			// percent falls into the lowest band.
			if (gauge < 20) {
				actors[index][8] = 3;
			} else if (gauge >= 20 && gauge < 40) {
				actors[index][8] = 4;
			} else if (gauge >= 40 && gauge < 60) {
				actors[index][8] = 5;
			} else if (gauge >= 60 && gauge < 85) {
				actors[index][8] = 6;
			} else if (gauge >= 85 && gauge <= 100) {
				actors[index][8] = 8;
			}

			setSpeedLevel(actors[index][8], index);
			if (jumpTriggered) {
				actors[index][3] = pickAnimFrame();
				setAnimation(index, 9216, actors[index][3]);
				actors[index][6] = 2;
				actors[index][5] = 0;
				actors[index][9] = 30;
				// Example: percent 70 gives level 11, and an jumpAngle of 40..50 raises it to 12.
				// That band matches the middle frame in pickAnimFrame.
				actors[index][8] = 4 + (gauge / 10);
				if (jumpAngle >= 40 && jumpAngle <= 50) {
					actors[index][8]++;
					return;
				}
			}
			break;
		case 2:
			drawFixedBar(g, gauge);

			if (getAnimationStep(index) == 11) {
				actors[index][8] = 0;
				actors[index][5] = 0;
			} else if (getAnimationStep(index) == 9) {
				int px = viewOffsetX + actors[0][1] - cameraScrollX;
				new StringBuffer("temp ::: ").append(px).append(" :: ").append(finishLine).append(" x pos :: ")
						.append(actors[index][1]).toString();
				new StringBuffer(" distance traveled ").append(px - finishLine).toString();
				// 0 means unset, so a distance of exactly 0 is overwritten by a later frame.
				if (landingDistance == 0) {
					landingDistance = px - finishLine;
				}
				// Example: 60 units past finishLine scores 60 * 100 / 30 = 200. The position is
				// always taken from actors[0].
				int score = ((px - finishLine) * 100) / 30;

				// A score is stored only into an empty (-1) slot, so the first frame in state 9
				// wins. retryCount must stay within 0..3 for the 8-entry array.
				if (resultPairs[retryCount * 2] == -1) {
					resultPairs[retryCount * 2] = 0;
					resultPairs[retryCount * 2 + 1] = score;
				}
			}

			if (elapsedOf(index) + animStep > getRunnerAnimDuration(actors[index][3])) {
				actors[index][5]++;
				if (actors[index][5] > 10) {
					playFinished = true;
					finishJumpAttempt(g, 1);
					return;
				}
			}
			break;
		case 5:
			drawFixedBar(g, gauge);
			stoppedTicks++;
			if (stoppedTicks > 15) {
				clearIcons();
				finishJumpAttempt(g, 0);
			}
			break;
		case 6:
			if (!drawSlidingBanner(g, -20, getString(131 + retryCount) + "")) {
				flashTimer = 0;
				actors[index][1] = actors[index][1] + 10;
				actors[index][3] = playerGender == 0 ? 0 : 11;
				setAnimation(index, 9216, actors[index][3]);
				actors[index][6] = 1;
				actors[index][5] = 0;
				stoppedTicks = 0;
				runUpPhase = 0;
				return;
			}
			break;
		default:
			break;
		}
	}

	private void updateTripleJump(Graphics g, int index) {
		int currentState = actors[index][6];

		switch (currentState) {
		case 0:
			landingDistance = 0;
			gauge = 0;
			jumpTriggered = false;
			actors[index][5]++;

			if (actors[index][5] > 20) {
				targetAngle = 0;
				jumpAngle = 0;
				actors[index][6] = 6;
				actors[index][5] = 0;
				markerSetsQueued = 0;
				litMarkerIndex = 0;
				flashTimer = 0;
				bannerSlideSpeed = 2;
				bannerHoldTicks = 0;
				return;
			}
			break;
		case 1:
			drawBar(g, gauge, 35, 111);

			if (gauge < 20) {
				actors[index][8] = 3;
			} else if (gauge >= 20 && gauge < 40) {
				actors[index][8] = 4;
			} else if (gauge >= 40 && gauge < 60) {
				actors[index][8] = 5;
			} else if (gauge >= 60 && gauge < 85) {
				actors[index][8] = 6;
			} else if (gauge >= 85 && gauge <= 100) {
				actors[index][8] = 8;
			}

			setSpeedLevel(actors[index][8], index);
			if (jumpTriggered) {
				actors[index][3] = playerGender == 0 ? 10 : 19;
				setAnimation(index, 9216, actors[index][3]);
				actors[index][6] = 7;
				actors[index][9] = 30;
				if (gauge < 50) {
					actors[index][8] = 6;
					return;
				}
				if (gauge > 80) {
					actors[index][8] = 8;
					return;
				}
				actors[index][8] = 7;
				return;
			}
			break;
		case 2:
			drawBar(g, gauge, 35, 111);

			if (getAnimationStep(index) == 11) {
				actors[index][8] = 0;
				actors[index][5] = 0;
			} else if (getAnimationStep(index) == 9) {
				int xGoal;
				int distance = (xGoal = viewOffsetX + actors[0][1] - cameraScrollX) - finishLine;
				if (landingDistance == 0) {
					landingDistance = distance;
				}
				new StringBuffer(" distance traveled ").append(xGoal - (finishLine - 224)).toString();
				// This score is measured from 224 units before finishLine, unlike updateLongJump.
				// Example: xGoal == finishLine gives 224 * 100 / 30 = 746. landingDistance still uses
				// the distance without the offset.
				int score = ((xGoal - (finishLine - 224)) * 100) / 30;
				new StringBuffer(" Actual ::  ").append(score).toString();

				if (resultPairs[retryCount * 2] == -1) {
					resultPairs[retryCount * 2] = 0;
					resultPairs[retryCount * 2 + 1] = score;
				}
			}

			if (elapsedOf(index) + animStep > getRunnerAnimDuration(actors[index][3])) {
				actors[index][8] = 0;
				actors[index][5]++;
				if (actors[index][5] > 10) {
					playFinished = true;
					finishJumpAttempt(g, 1);
					return;
				}
			}
			break;
		case 5:
			drawBar(g, gauge, 35, 111);
			stoppedTicks++;
			if (stoppedTicks > 15) {
				clearIcons();
				finishJumpAttempt(g, 0);
			}
			break;
		case 6:
			if (!drawSlidingBanner(g, -20, getString(131 + retryCount) + "")) {
				flashTimer = 0;
				actors[index][1] = actors[index][1] + 13;
				actors[index][3] = playerGender == 0 ? 0 : 11;
				setAnimation(index, 9216, actors[index][3]);
				actors[index][6] = 1;
				actors[index][5] = 0;
				stoppedTicks = 0;
				runUpPhase = 0;
				return;
			}
			break;
		case 7:
			drawBar(g, gauge, 35, 111);
			// The litMarkerIndex order makes markerLightPending fire once at state 3 and then once at state 9,
			// never twice for the same state.
			if (getAnimationStep(index) == 3 && litMarkerIndex == 0) {
				markerLightPending = true;
				litMarkerIndex = 1;
			} else if (getAnimationStep(index) == 9 && litMarkerIndex == 1) {
				markerLightPending = true;
				litMarkerIndex = 2;
			}

			if (elapsedOf(index) + animStep > getRunnerAnimDuration(actors[index][3])) {
				actors[index][6] = 2;
				actors[index][3] = playerGender == 0 ? 8 : 17;
				setAnimation(index, 9216, actors[index][3]);
				actors[index][5] = 0;
				actors[index][9] = 0;

				// landing costs part of the speed, less with more promptHits
				int lossPerLevel = (gauge * 30) / 100;
				// Landing keeps less of the launch power with fewer promptHits. Example:
				// gauge 80 gives lossPerLevel 24, so gauge becomes 8 at promptHits 0, 32 at promptHits 1, 56 at
				// promptHits 2, and stays 80 at promptHits 3.
				gauge = gauge - (lossPerLevel * (3 - promptHits));
				// The speed level is gauge / 6, clamped to 4..14. Example: 56 / 6 gives 9.
				actors[index][8] = gauge / 6;
				if (actors[index][8] < 4) {
					actors[index][8] = 4;
				}
				if (actors[index][8] > 14) {
					actors[index][8] = 14;
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	private int pickAnimFrame() {
		if (jumpAngle >= 0 && jumpAngle < 40) {
			if (playerGender == 0) {
				return 5;
			}
			return 14;
		}
		// jumpAngle bands: below 40, 40..50 and above 50. A negative jumpAngle gets the same frame
		// as the lowest band.
		if (jumpAngle >= 40 && jumpAngle <= 50) {
			if (playerGender == 0) {
				return 8;
			}
			return 17;
		}
		if (jumpAngle > 50) {
			if (playerGender == 0) {
				return 9;
			}
			return 18;
		}
		if (playerGender == 0) {
			return 5;
		}
		return 14;
	}

	private void finishJumpAttempt(Graphics g, int levels) {

		if (levels == 0) {
			drawMessage(g, getString(124), 150);
			setSoftkeys(12);
		} else {
			flashTimer++;
			super.setFont(capsFont);

			drawPanel(g, measureText(getString(144) + " : " + formatScore(resultPairs[retryCount * 2 + 1])), 19, 255,
					13);
			if (stageIndex != 6 && stageIndex != 9) {
				drawText(g, getString(144) + " : " + formatScore(resultPairs[retryCount * 2 + 1]), 64, 26, 17, 0,
						2);
			} else {
				drawText(g, getString(144) + " : " + formatScore(resultPairs[retryCount * 2 + 1]), 64, 22, 17, 0,
						2);
			}
		}

		elapsedTicks++;
		// A key press ends the screen, or 30 frames pass; flashTimer only counts while a score is
		// shown.
		if (isConfirmPressed() || isActionPressed() || flashTimer > 30) {
			// Only after the third attempt (retryCount 2) is the best score taken and the round
			// closed. Otherwise this returns without changing state.
			if (retryCount >= 2) {
				consumeKeys();
				elapsedTicks = 0;
				stoppedTicks = 0;
				flashTimer = 0;
				blocked = false;
				stopSound();
				retryCount = 0;

				// best score among the filled slots
				eventScore = resultPairs[1];
				for (int i = 0; i < resultPairs.length; i = i + 2) {
					if (resultPairs[i] != -1 && resultPairs[i + 1] > eventScore) {
						eventScore = resultPairs[i + 1];
					}
				}

				consumeKeys();
				resetEventQueue();
				if (eventScore < 0) {
					eventScore = 0;
					showFailureScreen();
					return;
				}
				if (tournamentMode == 0) {
					showJumpResult();
					return;
				}
				insertFinalScore(eventScore);
				finishRaceOrJump();
				return;
			}
		}
	}

	private static void clearScreen2(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 0);
	}
    public int highestMode = 10;
    public static int spareR;

    /**
     * Has two modes. When tournamentMode is nonzero it draws the ten-row result table; otherwise it
     * shows only this run's result. In both modes, confirm or action moves to the next screen.
     */
    private void paintScoreTable(Graphics graphics) {
        clearScreen(graphics);
        drawLogo(graphics);
        int limit = 0;
        if (tournamentMode != 0) {
            setFont(spritesA);
            // Rows are spaced ds + 2 pixels apart.
            int ds = getFontHeight() - 4;
            int hw = 0;
            if (flagSheetImage == null) {
                flagSheetImage = loadImage(3072);
            }
            for (int i = 0; i < TOTAL_ROWS; ++i) {

                // Highlights the player's row while highlightPlayerRow is 1. animFrame cycles from 1 to 50, so
                // (animFrame >> 2) % 3 shows the bar for two of every three 4-frame steps. Frames
                // 4 to 7 give 1 and draw it; frames 12 to 15 give 0 and hide it.
                if (i == playerRow && highlightPlayerRow == 1) {

                    graphics.setColor(16711680);
                    if ((animFrame >> 2) % 3 != 0)
                        if (stageIndex == 2)
                            graphics.fillRect(0, 30 + ((i - limit) * (ds + 2)) - 10, 128, 9);
                            else
                        graphics.fillRect(0, (30 + ((i - limit) * (ds + 2))) + 2 - 5 - 8, 128, 9);
                    // Copies the current flag selection into the player's row on every frame, so
                    // the flag drawn below follows the selection.
                    rowFlagCols[playerRow] = countryColumn;
                    rowFlagRows[playerRow] = countryRow;
                    rowCountries[playerRow] = GameData.countryCodes[countryRow][countryColumn];
                }
                if (GameData.eventParameters[stageIndex][0] == 0) {
                    if (i == playerRow) {
                        drawText(graphics, playerName, 25, 30 + ((i - limit) * (ds + 2)) - 12, 0, 0, 0);
                    }
                    else if (playerGender == 0)
                        drawText(graphics, maleNames[nameIndices[i]], 25, 30 + ((i - limit) * (ds + 2)) - 12, 0, 0, 0);
                    else
                        drawText(graphics, femaleNames[nameIndices[i]], 25, 30 + ((i - limit) * (ds + 2)) - 12, 0, 0, 0);
                } else if (i == playerRow)
                    drawText(graphics, playerName, 25, 25 + (i * (ds + 2)) - 8, 0, 0, 0);
                else if (playerGender == 0)
                    drawText(graphics, maleNames[nameIndices[i]], 25, 25 + ((i - limit) * (ds + 2)) - 8, 0, 0, 0);
                else
                    drawText(graphics, femaleNames[nameIndices[i]], 25, 25 + ((i - limit) * (ds + 2)) - 8, 0, 0, 0);

                int y = (30 + (((i - limit) * (ds + 2)) + (3 + hw)) - 5);
                if (GameData.eventParameters[stageIndex][0] == 0) {
                    graphics.setClip(68, (y + 5) - 12 - 2, 13, 8);
                    // The clip leaves a 13x8 window. The image is offset by 18 pixels per column
                    // (5 + 13) and 14 per row (6 + 8), which picks one cell of a grid. For
                    // example, rowFlagCols 2 shifts the image 36 pixels left.
                    graphics.drawImage(flagSheetImage, 68 - ((5 * rowFlagCols[i]) + 13 * rowFlagCols[i]), y - ((6 * rowFlagRows[i]) + 8 * rowFlagRows[i]) + 5 - 12 - 2, 20);
                } else {
                    graphics.setClip(70, y - 8, 13, 8);
                    graphics.drawImage(flagSheetImage, 70 - ((5 * rowFlagCols[i]) + 13 * rowFlagCols[i]), y - ((6 * rowFlagRows[i]) + 8 * rowFlagRows[i]) - 8, 20);
                }
                // Restores the full 128x128 clip so that the text drawn afterwards is not cut to
                // the flag window.
                graphics.setClip(0, 0, 128, 128);


                if (stageIndex == 3 || stageIndex == 2) {
                    String secondsText = new StringBuffer().append(rowSeconds[i]).toString();
                    if (rowSeconds[i] < 10)
                        secondsText = new StringBuffer("0").append(rowSeconds[i]).toString();
                    String centisText = new StringBuffer().append(centis[i]).toString();
                    if (centis[i] < 10)
                        centisText = new StringBuffer("0").append(centis[i]).toString();
                    String minutesText = new StringBuffer().append(rowMinutes[i]).toString();
                    if (rowMinutes[i] == 0)
                        minutesText = new StringBuffer("0").append(rowMinutes[i]).toString();
                    // Time format minutes:seconds.centis. The first field is padded only when it
                    // is exactly 0, so 1, 5, 7 shows "1:05.07" and 0, 5, 7 shows "00:05.07".
                    drawText(graphics, new StringBuffer().append(minutesText).append(":").append(secondsText).append(".").append(centisText).toString(), 84, (30 + (((i - limit) * (ds + 2)) - 12)), 0, 0, 0);
                } else {
                    if (GameData.eventParameters[stageIndex][0] == 3) {
                        // Splits by 100, so 1234 shows "12.34". Stages 0 and 1 show only the whole
                        // part.
                        int whole = rowScores[i] / 100;
                        int fraction = rowScores[i] % 100;
                        String fractionText = new StringBuffer().append(fraction).toString();
                        if (fraction < 10) {
                            fractionText = new StringBuffer("0").append(fraction).toString();
                        }
                        String wholeText = new StringBuffer().append(whole).toString();
                        if (whole < 10) {
                            wholeText = new StringBuffer("0").append(whole).toString();
                        }
                        if (stageIndex == 1 || stageIndex == 0)
                            drawText(graphics, new StringBuffer().append(wholeText).toString(), 104, 25 + ((i - limit) * (ds + 2)) - 8, 0, 0, 0);
                        else
                            drawText(graphics, new StringBuffer().append(wholeText).append(".").append(fractionText).toString(), 87, 25 + ((i - limit) * (ds + 2)) - 8, 0, 0, 0);

                    } else {
                        int whole = rowScores[i] / 10;
                        int tenths = rowScores[i] % 10;
                        // Without this, 10 would split into 1 and 0. tenths is always below 10, so a
                        // trailing "0" is always appended: 37 shows "03.70" and 10 shows "10.00".
                        if (rowScores[i] == 10) {
                            whole = 10;
                            tenths = 0;
                        }
                        String tenthsText = new StringBuffer().append(tenths).toString();
                        if (tenths < 10) {
                            tenthsText = new StringBuffer(String.valueOf(tenths)).append("0").toString();
                        }
                        String wholeText = new StringBuffer().append(whole).toString();
                        if (whole < 10) {
                            wholeText = new StringBuffer("0").append(whole).toString();
                        }
                        drawText(graphics, new StringBuffer().append(wholeText).append(".").append(tenthsText).toString(), 87, (30 + (((i - limit) * (ds + 2)) + (2 + hw)) - 15), 0, 0, 0);
                    }
                }

            }
            // Wraps animFrame from 50 back to 1, which keeps the blink period fixed.
            if (++animFrame >= 51) {
                animFrame = 1;
            }
            // Leaving the table shows the medal screen (state 18). flagSheetImage is released and collected
            // here, so the next table paint loads it again.
            if (isConfirmPressed() || isActionPressed()) {
                stopSound();
                showMedalScreen();
                // The sound and the 100-tick wait happen only when one of the medal flags is set.
                if (goldWon || silverWon || bronzeWon) {
                    playSound(3);
                    super.loadDelay = 100;
                }
                if (flagSheetImage != null) {
                    flagSheetImage = null;
                    System.gc();
                }
                consumeKeys();
            }
            return;

        }
        if (stageIndex == 3 || stageIndex == 2) {
            new StringBuffer("RINGS_SCORE for rowing\t").append(score).toString();
            String secondsText = new StringBuffer().append(clockSeconds).toString();
            if (clockSeconds < 10)
                secondsText = new StringBuffer("0").append(clockSeconds).toString();
            String centisText = new StringBuffer().append(centiseconds).toString();
            if (centiseconds < 10)
                centisText = new StringBuffer("0").append(centiseconds).toString();
            String minutesText = new StringBuffer().append(clockMinutes).toString();
            if (clockMinutes == 0)
                minutesText = new StringBuffer("0").append(clockMinutes).toString();
            drawText(graphics, new StringBuffer(String.valueOf(getString(121))).append(" : ").toString(), 64, 54, 17, 0, 0);
            drawText(graphics, new StringBuffer(" ").append(minutesText).append(" : ").append(secondsText).append(".").append(centisText).toString(), 64, 64, 17, 0, 0);
        } else if (stageIndex != 11) {
            // Stores the result in the player's row in the table's scale: as is on stages 7, 8
            // and 0, in tenths on the others.
            rowScores[playerRow] = stageIndex == 7 || stageIndex == 8 || stageIndex == 0 ? score : score * 10;
            if (stageIndex != 7 && stageIndex != 8 && stageIndex != 1 && stageIndex != 0) {
                // score * 10 / 10 is score and the remainder is always 0, so a score of 7 shows
                // "7.00".
                int whole = score * 10 / 10;
                int tenths = (score * 10) % 10;
                drawText(graphics, new StringBuffer(String.valueOf(getString(119))).append(" : ").append(whole).append(".").append(tenths).append("0").toString(), 64, 64, 17, 0, 0);
            } else {
                int whole = 0;
                int fraction;
                // Stage 1 splits by 10 and stages 0, 7 and 8 split by 100, so 1234 shows "12.34".
                // Stages 0 and 1 draw only the whole part.
                if (stageIndex != 1) {
                    whole = score / 100;
                    fraction = score % 100;
                } else {
                    whole = score / 10;
                    fraction = score % 10;
                }
                String wholeText = new StringBuffer().append(whole).toString();
                if (whole < 10)
                    wholeText = new StringBuffer("0").append(whole).toString();
                String fractionText = new StringBuffer().append(fraction).toString();
                if (fraction < 10)
                    fractionText = new StringBuffer("0").append(fraction).toString();
                if (stageIndex != 1 && stageIndex != 0)
                    drawText(graphics, new StringBuffer(String.valueOf(getString(119))).append(" : ").append(wholeText).append(".").append(fractionText).toString(), 64, 64, 17, 0, 0);
                else
                    drawTextBlock(graphics, new StringBuffer(String.valueOf(getString(119))).append(" : ").append(wholeText).toString(), 64, 2, 64, 17, 0, 0);
            }
        } else {
            // Stage 11 halves the score, so 37 gives 18, which shows "1.80". A whole part of 10
            // forces the decimal to 0, so 202 shows "10.00".
            rowScores[playerRow] = score >> 1;
            int whole = (score >> 1) / 10;
            int tenths = (score >> 1) % 10;
            if (whole == 10)
                tenths = 0;
            drawText(graphics, new StringBuffer(String.valueOf(getString(119))).append(" : ").append(whole).append(".").append(tenths).append("0").toString(), 64, 64, 17, 0, 0);
        }
        if (isConfirmPressed() || isActionPressed()) {
            // eventGroups 0, 1 and 2 go to state 14, eventGroup 3 goes to state 27, and eventGroup 4 goes to
            // state 28.
            if (eventGroup == 0 || eventGroup == 1 || eventGroup == 2) {
                screenState = 14;
                setSoftkeys(2);
            } else if (eventGroup == 3) {
                screenState = 27;
                eventGroup = 3;
                setSoftkeys(9);
            } else if (eventGroup == 4) {
                screenState = 28;
                eventGroup = 4;
                setSoftkeys(9);
            } else if (eventGroup == 1) {
                screenState = 25;
                eventGroup = 1;
                setSoftkeys(9);
            }
            consumeKeys();
        }

    }


    /**
     * Loads the cutscene sprites once. It then shows the medal for row playerRow and switches to state
     * 18 before the records call.
     */
    private void showMedalScreen() {
        if (cutsceneSprites == null) {
            cutsceneSprites = loadSpriteSet(10241);
        }
        showMedal(playerRow);
        screenState = 18;
        setSoftkeys(4);
        loadOrSaveRecords((byte) 1);
        consumeKeys();
    }

    /**
     * Sets playerRow to the first row that the score beats. Stage 1 compares score * 10 because that
     * stage stores scores scaled by ten. If no row is beaten, playerRow keeps its previous value.
     */
    private void findInsertRow() {
        for (byte b = 0; b < TOTAL_ROWS; ++b) {
            new StringBuffer("scores \t").append(rowTimes[b]).append("\t").append(score).toString();
            if ((stageIndex == 1 && score * 10 > rowScores[b]) || (stageIndex != 1 && score > rowScores[b])) {
                playerRow = b;
                new StringBuffer("pos in checkPos\t").append(playerRow).toString();
                return;
            }
        }
    }

    /**
     * Inserts a time into the ten-row table in ascending order. The row goes before the first row
     * whose packed time is at least score, so smaller times rank higher. Rows from b down move one
     * place lower and row 9 falls off.
     */
    private void insertScoreRow() {
        new StringBuffer("posssssssssssssssssssssss\t").append(playerRow).toString();
        if (playerRow != -1) {
            for (byte b = 0; b < TOTAL_ROWS; ++b) {
                if (rowTimes[b] >= score) {
                    // shift the lower rows down by one to make room
                    for (int j = 9; j > b; --j) {
                        rowMinutes[j] = rowMinutes[j - 1];
                        rowSeconds[j] = rowSeconds[j - 1];
                        centis[j] = centis[j - 1];
                        rowTimes[j] = rowTimes[j - 1];
                        nameIndices[j] = nameIndices[j - 1];
                        if (playerGender == 0)
                            new StringBuffer("\tsss\t").append(maleNames[nameIndices[j]]).append("\t").append(nameIndices[j]).append("\t\t").append(j).append("\t\t").append(score).toString();
                        else
                            new StringBuffer("\tsss\t").append(femaleNames[nameIndices[j]]).append("\t").append(nameIndices[j]).append("\t\t").append(j).append("\t\t").append(score).toString();
                        rowCountries[j] = rowCountries[j - 1];
                        rowFlagCols[j] = rowFlagCols[j - 1];
                        rowFlagRows[j] = rowFlagRows[j - 1];
                    }
                    playerRow = b;
                    // highlightPlayerRow 1 makes paintScoreTable highlight row playerRow.
                    highlightPlayerRow = 1;
                    rowMinutes[playerRow] = clockMinutes;
                    rowSeconds[playerRow] = clockSeconds;
                    centis[playerRow] = centiseconds;
                    // Packs the time into one comparable number. For example, 1:05.07 gives
                    // 1*10000 + 5*100 + 7 = 10507.
                    rowTimes[playerRow] = rowMinutes[playerRow] * 10000 + rowSeconds[playerRow] * 100 + centis[playerRow];
                    return;
                }
            }
        }
    }

    /**
     * Inserts into the ten-row table in descending order. The new entry replaces the first row
     * whose stored value is at most the scaled score, and the rows below shift down. The scaling
     * must match what paintScoreTable stores: stage 11 uses score >> 1, stages 7, 8 and 0 use
     * score as is, and all others use score * 10.
     */
    private void insertIntoTable() {
        for (byte b = 0; b < TOTAL_ROWS; ++b) {
            new StringBuffer("i\t").append(b).append("\t").append(rowScores[b]).append("\t").append(score).toString();
            if ((rowScores[b] <= score >> 1 && stageIndex == 11) || (rowScores[b] <= score && (stageIndex == 7 || stageIndex == 8)) || (rowScores[b] <= score && stageIndex == 0) || (rowScores[b] <= score * 10 && stageIndex != 11 && stageIndex != 7 && stageIndex != 8 && stageIndex != 0)) {
                for (byte shiftRow = 9; shiftRow > b; --shiftRow) {
                    rowScores[shiftRow] = rowScores[shiftRow - 1];
                    nameIndices[shiftRow] = nameIndices[shiftRow - 1];
                    rowCountries[shiftRow] = rowCountries[shiftRow - 1];
                    rowFlagCols[shiftRow] = rowFlagCols[shiftRow - 1];
                    rowFlagRows[shiftRow] = rowFlagRows[shiftRow - 1];
                }
                new StringBuffer("RINGS_SCORE insert 1111\t\t").append(score).toString();
                playerRow = b;
                highlightPlayerRow = 1;
                if (stageIndex == 11) {
                    rowScores[playerRow] = score >> 1;
                    break;
                }
                if (stageIndex == 7 || stageIndex == 8) {
                    rowScores[playerRow] = score;
                    new StringBuffer("RINGS_SCORE insert ").append(score).toString();
                    break;
                }
                if (stageIndex == 0) {
                    rowScores[playerRow] = score;
                    break;
                }
                rowScores[playerRow] = score * 10;
                break;
            } else if (playerRow == -1) {
                playerRow = 9;
                if (playerGender == 0) {
                    maleNames[nameIndices[playerRow]] = playerName;
                } else {
                    femaleNames[nameIndices[playerRow]] = playerName;
                }
                if (stageIndex == 11) {
                    rowScores[playerRow] = score >> 1;
                } else if (stageIndex == 7 || stageIndex == 8) {
                    rowScores[playerRow] = score;
                    new StringBuffer("RINGS_SCORE insert ").append(score).toString();
                } else if (stageIndex == 0) {
                    rowScores[playerRow] = score;
                } else {
                    rowScores[playerRow] = score * 10;
                }
                rowFlagCols[playerRow] = countryColumn;
                rowFlagRows[playerRow] = countryRow;
            }
        }
    }

    /**
     * Returns 0 for any stage not listed. Cases 11, 14 and 16 to 19 repeat the values of cases 0,
     * 5 and 7 to 10.
     */
    private static int getRunnerAnimDuration(int anim) {
        int duration = 0;
        switch (anim) {
            case 0:
                duration = 900;
                break;
            case 5:
                duration = 2400;
                break;
            case 7:
                duration = 1550;
                break;
            case 8:
                duration = 3200;
                break;
            case 9:
                duration = 3450;
                break;
            case 10:
                duration = 3000;
                break;
            case 11:
                duration = 900;
                break;
            case 14:
                duration = 2400;
                break;
            case 16:
                duration = 1550;
                break;
            case 17:
                duration = 3200;
                break;
            case 18:
                duration = 3450;
                break;
            case 19:
                duration = 3000;
                break;
        }
        return duration;
    }

    /**
     * Returns 0 for any value outside 0 to 5.
     */
    private static int getFirstRoutineAnimDuration(int anim) {
        int duration = 0;
        switch (anim) {
            case 0:
                duration = 100;
                break;
            case 1:
                duration = 1200;
                break;
            case 2:
                duration = 2100;
                break;
            case 3:
                duration = 2400;
                break;
            case 4:
                duration = 1800;
                break;
            case 5:
                duration = 1700;
                break;
        }
        return duration;
    }

    /**
     * Returns 0 for 6, 7 and any value not listed.
     */
    private static int getSecondRoutineAnimDuration(int anim) {
        int duration = 0;
        switch (anim) {
            case 0:
                duration = 1900;
                break;
            case 1:
                duration = 1000;
                break;
            case 2:
                duration = 2400;
                break;
            case 3:
                duration = 6650;
                break;
            case 4:
                duration = 4750;
                break;
            case 5:
                duration = 3300;
                break;
            case 8:
                duration = 1350;
                break;
            case 9:
                duration = 2600;
                break;
        }
        return duration;
    }

    /**
     * Queues five events on row y 103. The last three are 18 pixels apart.
     */
    private void queueRoutineTargets() {
        queueEvent(3, 15, 3, 103, 0, 0, 0);
        queueEvent(2, 15, 113, 103, 0, 0, 0);
        queueEvent(6, 15, 39, 103, 0, 0, 0);
        queueEvent(6, 15, 57, 103, 0, 0, 0);
        queueEvent(6, 15, 75, 103, 0, 0, 0);
    }

    static {
        selectedIndex = -1;
        markerLightPending = false;
    }

	// Paints the stage before its actors: the tile layer, then the stage's own scenery.
	private void drawSceneBase(Graphics g) {
		drawBackdrop(g);
		drawScene(g);
	}

	// Nothing runs at the start of a tick beyond what updateFrame does per state.
	private void beginFrame() {
	}

	// A rowing race that ran out of time: its music and queued stroke prompts end here.
	private void endRace() {
		stopSound();
		resetEventQueue();
	}

	// Leaving an event by quit or time-up releases its sprites and tile layers.
	private void releaseStageResources() {
		sprites = null;
		releaseTileLayers();
		releaseResources();
		System.gc();
	}

	// The main menu's logo, dropped during the event.
	private void loadMenuResources() {
		if (titleLogoImage == null) {
			titleLogoImage = loadImage(20481);
		}
	}

	// Stage 10's ground and stage 12's skyline have no art of their own in this build.
	private void drawGround(Graphics g) {
	}

	private void drawSkyline(Graphics g) {
	}
}
