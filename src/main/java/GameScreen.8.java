import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SpriteCanvas
  implements GameData
{
  public int screenState = 0;
  public static Image backgroundImage;
  public static Image panelImage;
  public static Image iconImage;
  public static Image overlayImage;
  public int[][] objectData;
  public int entityCount;
  public int levelCount;
  private Sprite[] titleFont;
  private Sprite[] capsFont;
  private Sprite[] sprites;
  private Sprite[] cutsceneSprites;
  public int tickCount = 0;
  public boolean finished = false;
  public short[][][] mapAll;
  public int stageIndex = 0;
  private int cutsceneFrame = 0;
  private Random random;
  public Button level;
  public Button camera;
  public Button bottomLayer;
  public Button dataP;
  public int dragStartX = 0;
  public int dragStartY = 0;
  public int centiseconds = 0;
  public static boolean bossAlerted = false;
  public static boolean debugMode = false;
  public static int bestMinutes = 0;
  public static int bestSeconds = 0;
  public static int lastKey = 0;
  public static boolean debugMode2 = false;
  public static boolean musicOn = true;
  public static int selectedIndex = -1;
  public static boolean fireHeld = false;
  public boolean blocked = false;
  public int escapeCount = 0;
  public int[] arrowsLeft = { 21, 21, 21 };
  public int score = 0;
  public int bannerY = -20;
  public boolean bannerDropping;
  public boolean crashed;
  public int timeLeft = 20;
  public boolean shotFired;
  public int arrowX;
  public int arrowY;
  public int[] animX = new int[20];
  public int[] animY = new int[20];
  public String[] labels = new String[20];
  public static int[] highScores = new int[10];
  public int[] laneA = new int[11];
  public int[] laneB = new int[11];
  public int[] centis = new int[11];
  public int[] laneD = new int[11];
  public byte dirX = 0;
  public byte dirY = 0;
  public static int bonus2 = 0;
  public static int focusIndex = -1;
  public int colA;
  public int colB;
  public int animPhase;
  public int[] colArray;
  public static int bufferA = 0;
  public static int[] bufferB = { -1, -1, -1, -1, -1, -1 };
  public static int bufferC = 0;
  public static int bufferD = -1;
  public static int bufferF = 3;
  public static int bufferH = 0;
  public int[] rowTable;
  public int col;
  public int flagColumn;
  public int sparkleTimer;
  public int exitX;
  public int exitY;
  public byte difficulty2;
  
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
    String scoreText = formatScore(bonus2);
    setFont(capsFont);
    // Stages 10 to 12 use a label 20 pixels wider and set the text at y 119 instead of 151.
    if ((stageIndex == 12) || (stageIndex == 11) || (stageIndex == 10)) {
      drawLabel(graphics, textWidth("SCORE:00.00") + 4 + 20, 116, 255, 13);
      
      drawText(graphics, getString(144) + " : " + scoreText, 60, 119, 17, 0, 2);
    } else {
      drawLabel(graphics, textWidth("SCORE:00.00") + 4, 116, 255, 9);
      
      drawText(graphics, getString(144) + " : " + scoreText, 64, 151, 17, 0, 2);
    }
  }
  
  /**
   * Formats the value by the stage's entry in scoreFormats. Any other format code returns an empty
   * string.
   */
  private String formatScore(int value)
  {
    String scoreText = "";
    if (GameData.scoreFormats[stageIndex][0] == 0)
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
      if (GameData.scoreFormats[stageIndex][0] == 2)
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
      else if (GameData.scoreFormats[stageIndex][0] == 4)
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
  
  private void releaseButtons()
  {
    if (level != null) {
      level = null;
    }
    if (bottomLayer != null) {
      bottomLayer = null;
    }
    if (camera != null) {
      camera = null;
    }
    if (dataP != null) {
      dataP = null;
    }
  }
  
  /**
   * References are dropped before System.gc() so the memory can be reclaimed before the cutscene
   * sprites are loaded. A record in free mode never starts the cutscene.
   */
  private void prepareLevelStart()
  {
    if (sprites != null) {
      sprites = null;
    }
    releaseButtons();
    if (cutsceneSprites != null) {
      cutsceneSprites = null;
    }
    System.gc();
    if ((entityCount != 0) && (!isFreeMode()))
    {
      if ((focusIndex == 0) && (isNewHighScore(highScores[focusIndex])))
      {
        resetEventQueue();
        
        screenState = 37;
        playSound(3);
        super.fadeTimer = 100;
        cutsceneSprites = loadSprites(10241);
        int unused = 0;
        setAnimation(982, 10240, difficulty2 == 1 ? 7 : 6);
      }
      else
      {
        screenState = 19;
      }
    }
    else {
      screenState = 19;
    }
    setCommand(4);
  }
  
  private void leaveState()
  {
    stopSound();
    screenState = 34;
    
    setCommand(4);
    
    repaintScreen();
  }
  
  private void showIntroState()
  {
    screenState = 35;
    setCommand(4);
  }
  
  private void retryLevel()
  {
    if (sprites != null) {
      sprites = null;
    }
    releaseButtons();
    if (cutsceneSprites != null) {
      cutsceneSprites = null;
    }
    // Only a new best for the first high-score slot leads to the record cutscene (state 37).
    // Otherwise the game goes to state 29.
    if ((entityCount != 0) && (focusIndex == 0) && (isNewHighScore(highScores[focusIndex])))
    {
      resetEventQueue();
      
      screenState = 37;
      
      playSound(3);
      super.fadeTimer = 100;
      cutsceneSprites = loadSprites(10241);
      int unused = 0;
      setAnimation(982, 10240, difficulty2 == 1 ? 7 : 6);
    }
    else
    {
      screenState = 29;
    }
    setCommand(4);
  }
  
  /**
   * Releases level resources, then picks the next state. With no entities it goes to state 21. A
   * new record goes to the cutscene (37), and any other result goes to state 20.
   */
  private void handleLevelEnd()
  {
    if (sprites != null) {
      sprites = null;
    }
    releaseButtons();
    releaseStageData();
    if (panelImage != null) {
      panelImage = null;
    }
    if (iconImage != null) {
      iconImage = null;
    }
    if (cutsceneSprites != null) {
      cutsceneSprites = null;
    }
    if (capsFont != null) {
      capsFont = null;
    }
    System.gc();
    stopSound();
    if (entityCount == 0)
    {
      screenState = 21;
    }
    else
    {
      if ((stageIndex != 3) && (stageIndex != 2)) {
        findInsertRow();
      }
      new StringBuffer("pos\tin game proceed rings\t").append(dirX).toString();
      // The cutscene is taken for a new high score on stage 0, 7 or 8 with dirX 0, on stage 2 or 3
      // with objectData[3][9] at 0, or on stage 1 with dirX 0. Stage 1 compares score*10 because
      // its score is kept in tenths.
      if (((((((stageIndex != 0) && (stageIndex != 7) && (stageIndex != 8)) || (!isNewHighScore(score)) || (dirX != 0))) && (((stageIndex != 3) && (stageIndex != 2)) || (!isNewHighScore(score)) || (objectData[3][9] != 0))) && ((stageIndex != 1) || (!isNewHighScore(score * 10)) || (dirX != 0))))
      
      {
        dirX = -1;
        if ((stageIndex == 2) || (stageIndex == 3))
        {
          dirX = ((byte)objectData[3][9]);
          laneA[dirX] = dragStartX;
          laneB[dirX] = dragStartY;
          centis[dirX] = centiseconds;
          
          // Packs the time the same way as score format 0, so 1 min 23 s 45 cs gives 12345.
          laneD[dirX] = (laneA[dirX] * 10000 + laneB[dirX] * 100 + centis[dirX]);
          
          animX[dirX] = col;
          animY[dirX] = flagColumn;
          labels[dirX] = GameData.labelTable[flagColumn][col];
          exitX = dirX;
          laneD[exitX] = (laneA[exitX] * 10000 + laneB[exitX] * 100 + centis[exitX]);
          
          exitY = laneD[exitX];
          dirY = 1;
        }
        screenState = 20;
      }
      else
      {
        resetEventQueue();
        
        screenState = 37;
        playSound(3);
        super.fadeTimer = 100;
        cutsceneSprites = loadSprites(10241);
        int unused = 0;
        setAnimation(982, 10240, difficulty2 == 1 ? 7 : 6);
      }
    }
    setCommand(4);
  }
  
  private void drawHud(Graphics graphics)
  {
    drawLogo(graphics);
    clearScreen(graphics);
    setFont(titleFont);
    drawTextBox(graphics, getString(143), 128, 6, 63, 17, 0, 0);
    setAnimationFrame(982, cutsceneFrame);
    drawAnimation(graphics, cutsceneSprites, 982, 3, -21, 0);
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
      String s = whole + "";
      if (whole < 10) {
        s = "0" + whole;
      }
      String s1 = fraction + "";
      if (fraction < 10) {
        s1 = "0" + fraction;
      }
      if ((stageIndex != 1) && (stageIndex != 0)) {
        drawText(graphics, " " + s + "." + s1, 64, 128, 17, 0, 0);
      } else {
        drawText(graphics, " " + s, 64, 128, 17, 0, 0);
      }
    }
    else if ((stageIndex == 3) || (stageIndex == 2))
    {
      // Stages 2 and 3 hold score as packed minutes*10000 + seconds*100 + hundredths.
      int minutes = score / 10000;
      int seconds = (score - minutes * 10000) / 100;
      int hundredths = score % 100;
      
      String s = minutes + "";
      String s1 = seconds + "";
      String s2 = hundredths + "";
      if (minutes < 10) {
        s = "0" + minutes;
      }
      if (seconds < 10) {
        s1 = "0" + seconds;
      }
      if (hundredths < 10) {
        s2 = "0" + hundredths;
      }
      drawText(graphics, " " + s + " : " + s1 + "." + s2, 64, 128, 17, 0, 0);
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
      short int1 = randomRange(5, 128);
      short int2 = randomRange(0, 255);
      short int3 = randomRange(0, 255);
      short int4 = randomRange(0, 255);
      queueEvent(24, 3, int1, -5, int2, int3, int4);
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
        rowTable[stageIndex] = score;
      } else if (stageIndex == 1) {
        rowTable[stageIndex] = (score * 10);
      } else if ((stageIndex == 2) || (stageIndex == 3)) {
        rowTable[stageIndex] = score;
      }
      screenState = computeNextState();
      loadOrSaveRecords((byte)1);
      
      setCommand(4);
      repaintScreen();
    }
  }
  
  /**
   * Stages 0 to 3, 7 and 8 go to state 20. Stages 4, 5, 6 and 9 go to state 29 and record the
   * focused high score. Any other stage defaults to 20.
   */
  private int computeNextState()
  {
    int st = 20;
    if ((stageIndex == 0) || (stageIndex == 7) || (stageIndex == 8) || (stageIndex == 1) || (stageIndex == 2) || (stageIndex == 3))
    {
      if ((stageIndex == 2) || (stageIndex == 3))
      {
        dirX = ((byte)objectData[3][9]);
        laneA[dirX] = dragStartX;
        laneB[dirX] = dragStartY;
        centis[dirX] = centiseconds;
        
        laneD[dirX] = (laneA[dirX] * 10000 + laneB[dirX] * 100 + centis[dirX]);
        
        animX[dirX] = col;
        animY[dirX] = flagColumn;
        labels[dirX] = GameData.labelTable[flagColumn][col];
        exitX = dirX;
        laneD[exitX] = (laneA[exitX] * 10000 + laneB[exitX] * 100 + centis[exitX]);
        
        exitY = laneD[exitX];
        dirY = 1;
      }
      st = 20;
    }
    else if ((stageIndex == 4) || (stageIndex == 5) || (stageIndex == 6) || (stageIndex == 9))
    {
      st = 29;
      rowTable[stageIndex] = highScores[focusIndex];
    }
    return st;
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
    // Black bars of height colB cover the top and bottom edges. The bottom bar is drawn 100 high
    // so it reaches past the 128-pixel screen.
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, colB);
    graphics.fillRect(0, 128 - colB, 128, 100);
    
    // Phase 0 grows the bars 5 pixels a frame to 25, then holds for 26 frames. Phase 1 waits for
    // confirm. Phase 2 shrinks the bars until colB goes negative, and then phase 3 ends the
    // effect.
    switch (animPhase)
    {
    case 0: 
      if (colB < 25)
      {
        colB += 5;
        return;
      }
      colA++;
      if (colA > 25)
      {
        animPhase = 2;
        colA = 0;
        return;
      }
      break;
    case 1: 
      if (isConfirmPressed())
      {
        clearIcons();
        
        setCommand(0);
        repaintScreen();
        
        animPhase = 2;
        colA = 0;
        return;
      }
      break;
    case 2: 
      colB -= 5;
      if (colB < 0)
      {
        animPhase = 3;
        colA = 0;
      }
      break;
    }
  }
  
  private void drawCutsceneSprites(Graphics graphics)
  {
    graphics.setClip(0, 0, 128, 128);
    drawSprite(graphics, sprites, 26624, 10, 64, -32, 0);
    for (int i = 0; i < colArray.length; i++) {
      // A -1 marks an empty slot. Slot i is drawn at x = 77 + 8*i.
      if (colArray[i] != -1) {
        drawSprite(graphics, sprites, 26624, colArray[i], 77 + i * 8, 94, 0);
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
  
  private void spawnBirds(int type)
  {
    // a new set of three bird types is rolled at the start of each cycle
    if (bufferC == 0) {
      for (int i = 0; i < 3; i++)
      {
        switch (type)
        {
        case 0: 
          // Type 0 alternates between 2 and 3. bufferF keeps its value across cycles, so the
          // alternation continues from one cycle to the next.
          bufferF = bufferF == 2 ? 3 : 2;
          bufferB[i] = bufferF;
          break;
        case 1: 
          int tmpType = randomRange(1, 4);
          // When a type repeats the previous slot, it is bumped to the next value, wrapping from 4
          // back to 1, so adjacent slots always differ.
          if ((i != 0) && (tmpType == bufferB[(i - 1)]))
          {
            if (tmpType == 4) {
              tmpType = 1;
            } else {
              tmpType++;
            }
          }
          bufferB[i] = tmpType;
          break;
        }
        bufferD = 0;
      }
    }
    // The spawn side alternates between x 3 and x 113 on each call.
    int spawnX = bufferA == 0 ? 3 : 113;
    bufferA = (bufferA == 0 ? 1 : 0);
    selectedIndex = bufferB[bufferC];
    if (type == 0)
    {
      // Type 0 spawns stop after 10, and bufferH is not reset here.
      if (bufferH < 10)
      {
        bufferH += 1;
        queueEvent(1, selectedIndex * 2, spawnX, -20, 0, 3, 0);
      }
    }
    else {
      queueEvent(1, selectedIndex * 2, spawnX, -20, 0, 3, 0);
    }
    bufferC += 1;
    if (bufferC >= 3) {
      bufferC = 0;
    }
  }
  
  private void resetLevelState()
  {
    arrowX = 0;
    arrowY = 0;
    // objectData[1][14] counts resets, and each objectData[n][3] is kept equal to the animation
    // set for entity n.
    objectData[1][4] = 1;
    timeLeft = 10;
    objectData[1][14] += 1;
    
    objectData[1][10] = 0;
    bannerY = -20;
    bannerDropping = false;
    
    shotFired = false;
    objectData[1][11] = 0;
    
    objectData[0][3] = 6;
    setAnimation(0, 13312, 6);
    objectData[1][3] = (difficulty2 == 0 ? 0 : 2);
    setAnimation(1, 13312, difficulty2 == 0 ? 0 : 2);
    objectData[2][3] = 5;
    setAnimation(2, 13312, 5);
    // The target position is rolled between the bounds held in objectData[1][5..6] and
    // objectData[1][8..9].
    objectData[2][1] = randomRange(objectData[1][5], objectData[1][6]);
    
    objectData[2][2] = randomRange(objectData[1][8], objectData[1][9]);
    objectData[0][1] = 44;
    objectData[0][2] = 68;
    
    crashed = false;
  }
}
