import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the race screen. Static fields keep their values across instances and have to be
 * reset explicitly between rounds.
 */
public final class GameScreen extends SpriteCanvas implements GameData
{
    public static Image spriteSheet;
    public int[][] racers;
    private Sprite[] sprites;
    public int stageIndex = 0;
    private int animStep = 0;
    public boolean flagW = false, flagX = false, finished3 = false;
    public int numLanes = 3, bonusCount = 0, fontSize = 20;
    public Button level, camera, bottomLayer;
    public static int startValue = 40;
    public int[] lanes = new int[3];
    public static int moveCount = 0;
    public static int flashCount = 0;
    public static int selectedIndex = -1;
    public static int cursorCol = 0;
    public static boolean dirty = false;
    public static int dropTimer = 0;
    public static int fireDelay = 0;
    public static int fireCount = 0;
    public static boolean fireHeld = false;
    public boolean ambushReady = false;
    public boolean blocked = false;
    public int stage = 1;
    public int particleIndex = 0;
    public int comboCount = 0;
    public int counter = 0;
    public byte accelMode = 0;
    public byte hitRight = 0;
    public int energy = 15;
    public int score = 0;
    public boolean flashVisible = false;
    public int blinkTimer = 0;
    public int keyFire = 0;
    public int fireBonus = 0;
    public int delay = 0;
    public int bonusTicks = 0;
    public static int bonus = 0;
    public static int gauge = 40;
    public static int bonus2 = 0;
    public static int hitScore = 0;
    public static int bounceA = 0;
    public static int bounceB = 0;
    public static boolean grabbed = false;
    public static int passCount = 0;
    public static int tick = 0;
    public static boolean alert = false;
    public int[] colArray;
    public int colD;
    public static int leftIndex = -1;
    public static int rightIndex = -1;
    public static int inputState = -1;
    public static int[] bufferB = {-1, -1, -1, -1, -1, -1};
    public static int bufferD = -1;
    public static int bufferE = 0;
    public static int bufferG = 0;
    public int ammo;
    public int[][] entities;
    public static int bestScore = 0;
    public static boolean lockDone = false;
    private byte musicVolume;
    private byte effectVolume;
    private int fieldX;
    private int effectIndex;
    private int anchor;

    /**
     * The offset rises by 5 for every 4 ticks. The exception is 25 to 32, which stays at -20 for 8
     * ticks. For example, 10 gives -40 and 28 gives -20. Negative ticks give -50, and anything
     * above 44 gives 0. The ranges do not overlap, so only one assignment applies.
     */
    private int getScrollOffset()
    {
        int offset = 0;

        if ( bonusTicks <= 4 )          offset = -50;
        if ( bonusTicks > 4 &&  bonusTicks <= 8 )       offset = -45;
        if ( bonusTicks > 8 &&  bonusTicks <= 12 )      offset = -40;
        if ( bonusTicks > 12 &&  bonusTicks <= 16 )     offset = -35;
        if ( bonusTicks > 16 &&  bonusTicks <= 20 )     offset = -30;
        if ( bonusTicks > 20 &&  bonusTicks <= 24 )     offset = -25;
        if ( bonusTicks > 24 &&  bonusTicks <= 32 )     offset = -20;
        if ( bonusTicks > 32 &&  bonusTicks <= 36 )     offset = -15;
        if ( bonusTicks > 36 &&  bonusTicks <= 40 )     offset = -10;
        if ( bonusTicks > 40 &&  bonusTicks <= 44 )     offset = -5;
        if ( bonusTicks > 44 &&  bonusTicks <= 48 )     offset = 0;
        if ( bonusTicks > 48 )          offset = 0;

        return offset;
    }

    /**
     * The level is one more than bonusTicks / 4, rounded up from the top of each range. For
     * example, 4 gives 1, 10 gives 3 and 48 gives 12. Values at or below 4 give 1 and values above
     * 48 give 13.
     */
    private int getDistanceLevel()
    {
        int level = 0;

        if ( bonusTicks <= 4 )          level = 1;
        else if ( bonusTicks > 4 &&  bonusTicks <= 8 )      level = 2;
        else if ( bonusTicks > 8 &&  bonusTicks <= 12 )     level = 3;
        else if ( bonusTicks > 12 &&  bonusTicks <= 16 )    level = 4;
        else if ( bonusTicks > 16 &&  bonusTicks <= 20 )    level = 5;
        else if ( bonusTicks > 20 &&  bonusTicks <= 24 )    level = 6;
        else if ( bonusTicks > 24 &&  bonusTicks <= 28 )    level = 7;
        else if ( bonusTicks > 28 &&  bonusTicks <= 32 )    level = 8;
        else if ( bonusTicks > 32 &&  bonusTicks <= 36 )    level = 9;
        else if ( bonusTicks > 36 &&  bonusTicks <= 40 )    level = 10;
        else if ( bonusTicks > 40 &&  bonusTicks <= 44 )    level = 11;
        else if ( bonusTicks > 44 &&  bonusTicks <= 48 )    level = 12;
        else if ( bonusTicks > 48 )         level = 13;

        return level;
    }

    // -------------------------------------------------------------------------
    // entity type 18: frame changes driven by the action keys
    // -------------------------------------------------------------------------
    private void drawEntityState( Graphics g, int[] e )
    {
        // e[6] counts frames since the entity returned to frame 5.
        e[ 6 ]++;

        if ( blocked && e[ 1 ] == 5 && e[ 2 ] == 39 )
            e[ 1 ] = 14;

        if ( ( isOkPressed() || isActionPressed() ) && racers[ 0 ][ 6 ] == 1 )
        {
            if ( e[ 1 ] == 5 && !blocked )
            {
                ambushReady = true;
                tick++;
                e[ 1 ] = 13;
                repaintScreen();
            }
        }

        else if ( racers[ 0 ][ 6 ] == 7 )
        {
            // The entity is reset to idle only when its x lines up with the drop slot. For
            // example, dropTimer 2 gives 39 + 36 = 75.
            if ( fireHeld && e[ 1 ] == 15 && e[ 2 ] == 39 + dropTimer * 18 )
            {
                e[ 1 ] = 5; e[ 6 ] = 0; fireHeld = false;
            }
            if ( ( isOkPressed() || isActionPressed() ) && e[ 1 ] == 15 )
            { e[ 1 ] = 14; repaintScreen(); }
        }

        // An idle entity away from x 39 gives up after 6 frames and switches to frame 14.
        if ( e[ 1 ] == 5 )
        {
            if ( ( isOkPressed() || isActionPressed() ) && racers[ 0 ][ 6 ] == 7 )
            {
                if ( 39 + dropTimer * 18 == e[ 2 ] )
                {
                    tick++;
                    e[ 1 ] = 13;
                    repaintScreen();
                }
            }
            else if ( e[ 6 ] > 5 && 39 != e[ 2 ] )
                e[ 1 ] = 14;
        }

        drawFrame( g, sprites, 0x6800, e[ 1 ], e[ 2 ], e[ 3 ], 0 );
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
                            currentRace = racers[0][6];
                            raceStart = 5; raceFail = 4; raceFinish = 1; raceDone = 2; raceEnd = 6;
                            break;
                        }
                        case 12: {
                            currentRace = racers[0][6];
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
                        drawFrame( g, sprites, 0x6800, e[ 1 ], e[ 2 ], e[ 3 ], 0 );
                        g.setClip( 0, 0, 128, 128 );

                        // left side
                        int enemyIdx;
                        if ( e[ 2 ] == 3 )
                        {
                            enemyIdx = leftIndex;
                        }

                        // right side
                        else
                        {
                            enemyIdx = rightIndex;
                        }
                        // leftIndex and rightIndex are -1 until a type 3 or type 2 entity has run.
                        // Type 1 entities depend on those slots already being recorded.
                        int[] enemy = entities[ enemyIdx ];
                        if ( enemy[ 1 ] == 15 )
                        {
                            if ( !lockDone )
                            {
                                // The strip just above the hit zone (y 93, 5 high, at x 3 or 113)
                                // is checked against the lower 5 rows of the entity first. While
                                // the entity overlaps it, any key sets lockDone instead of being
                                // judged, so an early press becomes a miss once the entity passes
                                // y 103. lockDone is static, so one early press locks out every
                                // falling entity until it is cleared.
                                if ( !SpriteCanvas.intersects( e[ 2 ], e[ 3 ]+ 8, 13, 5, 3, 93, 13, 5 ) && !SpriteCanvas.intersects( e[ 2 ], e[ 3 ]+ 8, 13, 5, 113, 93, 13, 5 ) )
                                {
                                    if ( SpriteCanvas.intersects( e[ 2 ], e[ 3 ], 13, 12, 3, 103, 13, 10 ) || SpriteCanvas.intersects( e[ 2 ], e[ 3 ], 13, 12, 113, 103, 13, 10 ) )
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
                                                    racers[ 0 ][ 6 ] = raceFinish; currentRace = raceFinish;
                                                }
                                                else if ( bounceA == 1 )
                                                { racers[ 0 ][ 6 ] = raceDone; currentRace = raceDone; }
                                            }
                                            tick++;
                                            if ( currentRace == raceFinish )
                                            {
                                                if ( bonus2 < 1000 )
                                                {
                                                    bonus2 += 50;
                                                    // bonus2 rises by 50 per hit and is held at 1000.
                                                    // bonus climbs by 5 only while it is negative.
                                                    if ( bonus2 >= 1000 ) bonus2 = 1000;
                                                }
                                                if ( bonus < 0 ) bonus += 5;
                                                inputState = 0;
                                            }
                                            else if ( currentRace == raceDone )
                                            {
                                                keyFire++; fireBonus = 0; hitScore += 50;
                                                // colArray records up to three results, 11 for a hit
                                                // and 12 for a miss. colD stops at 2, so a fourth
                                                // result overwrites the third slot.
                                                bufferE++; colArray[ colD ] = 11;
                                                if ( colD < 2 ) colD++;
                                            }
                                            // Setting e[7] to 1 marks the entity as judged. On
                                            // passing y 103, an entity without this mark counts as
                                            // a miss in the raceDone state.
                                            e[ 7 ] = 1;
                                            enemy[ 1 ] = 13;
                                            if ( !isConfirmPressed() && !isCancelPressed() ) repaintScreen();
                                        }
                                        else if ( super.anyKeyPressed )
                                        {
                                            // wrong key inside the hit zone
                                            if ( currentRace == raceFinish )
                                            {
                                                // The penalty takes 2 from bonus and keeps it from
                                                // going below -40. For example, bonus -39 becomes
                                                // -40.
                                                if ( bonus - 2 > -40 )
                                                { bonus -= 2; }
                                                else if ( bonus - 2 < -40 )
                                                { bonus = -40; }
                                                enemy[ 1 ] = 14;
                                                colArray[ colD ] = 12;
                                                if ( colD < 2 ) colD++;
                                                inputState = 1;
                                            }
                                            else
                                            {
                                                keyFire = 0; fireBonus++;
                                                if ( !grabbed )
                                                {
                                                    enemy[ 1 ] = 14;
                                                    bufferE++; colArray[ colD ] = 12;
                                                    if ( colD < 2 ) colD++;
                                                    e[ 7 ] = 1;
                                                }
                                            }
                                            if ( !isConfirmPressed() && !isCancelPressed() ) repaintScreen();
                                        }
                                    }
                                }
                                else if ( getKeyState() != 0 )
                                {
                                    // Any key pressed while the entity overlaps the early strip
                                    // counts as an early press.
                                    lockDone = true;
                                }
                            }
                        }

                        // passed the hit zone
                        if ( e[ 3 ] > 103 )
                        {
                            // passCount grows for every entity that crosses y 103, whether it was
                            // hit or not.
                            passCount++;
                            if ( lockDone )
                            {
                                lockDone = false;
                                if ( currentRace == raceFinish )
                                {
                                    if ( bonus - 2 > -40 )
                                    { bonus -= 2; }
                                    else if ( bonus - 2 < -40 )
                                    { bonus = -40; }
                                    enemy[ 1 ] = 14;
                                    colArray[ colD ] = 12;
                                    if ( colD < 2 ) colD++;
                                    inputState = 1;
                                }
                                else
                                {
                                    keyFire = 0; fireBonus++;
                                    if ( !grabbed )
                                    {
                                        enemy[ 1 ] = 14;
                                        bufferE++; colArray[ colD ] = 12;
                                        if ( colD < 2 ) colD++;
                                        e[ 7 ] = 1;
                                    }
                                }
                                if ( !isConfirmPressed() && !isCancelPressed() ) repaintScreen();
                            }

                            if ( currentRace == raceFinish )
                            {
                                bufferG++;
                                if ( inputState == -1 && bonus - 2 > -40 )
                                { bonus -= 2; }
                                else if ( inputState == -1 && bonus - 2 < -40 )
                                {
                                    bonus = -40;
                                }
                                int idx2;
                                if ( e[ 2 ] == 3 ) idx2 = leftIndex;
                                else idx2 = rightIndex;
                                if ( inputState == -1 && entities[ idx2 ][ 1 ] == 15 )
                                    entities[ idx2 ][ 1 ] = 14;
                                inputState = -1;
                            }
                            else if ( currentRace == raceDone )
                            {
                                // Entities left unjudged, with e[7] not set, are penalised here as
                                // they leave the zone.
                                if ( e[ 7 ] != 1 )
                                {
                                    keyFire = 0; fireBonus++;
                                    int idx2;
                                    if ( e[ 2 ] == 3 ) idx2 = leftIndex;
                                    else idx2 = rightIndex;
                                    entities[ idx2 ][ 1 ] = 14;
                                    colArray[ colD ] = 12;
                                    if ( colD < 2 ) colD++;
                                    bufferE++;
                                    racers[ 0 ][ 5 ] = 0;
                                }

                                // After three entities have passed, three hits (tick 3) give
                                // inputState 0. Otherwise gauge loses 2 per miss; for example,
                                // tick 1 means gauge -= 4.
                                if ( tick == 3 && passCount == 3 )
                                { racers[ 0 ][ 5 ] = 0; inputState = 0; }
                                else if ( tick != 3 && passCount == 3 )
                                {
                                    racers[ 0 ][ 5 ] = 0; inputState = 1;
                                    gauge -= 2 * ( passCount - tick );
                                    if ( passCount == 3 && e[ 7 ] != 1 ) alert = true;
                                    if ( fireBonus == 3 ) alert = true;
                                    selectedIndex = -100;
                                }

                                // fireBonus counts misses since the last hit, because a hit resets
                                // it to 0. At three in a row the counters are cleared, an event is
                                // queued and bestScore is replaced, and types 12 and 13 display
                                // that value.
                                if ( fireBonus == 3 )
                                {
                                    fireBonus = 0;
                                    queueEvent( 12, 0, 64, 100, 0, 0, 0 );
                                    keyFire = 0;
                                    bestScore = resolveSprite( 1, 2, 0, 1 );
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
                            currentRace = racers[0][6];
                            raceWait = 5; raceAngry = 4;
                            break;
                        }
                        case 12: {
                            currentRace = racers[0][6];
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
                    if ( rightIndex == -1 ) rightIndex = i;

                    if ( e[ 1 ] == 15 )
                    {
                        drawFrame( g, sprites, 0x6800, e[ 1 ], e[ 2 ], e[ 3 ], 0 );
                        flagX = false; finished3 = false;
                    }
                    else if ( e[ 1 ] == 13 )
                    {
                        if ( !flagX ) startAnimation( 100, 0x6800, 10 );
                        flagX = updateAnimation( 100, animStep );
                        drawAnimation( g, sprites, 100, e[ 2 ], e[ 3 ], 0 );
                    }
                    else
                    {
                        if ( !finished3 ) startAnimation( 101, 0x6800, 11 );
                        finished3 = updateAnimation( 101, animStep );
                        drawAnimation( g, sprites, 101, e[ 2 ], e[ 3 ], 0 );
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
                            currentRace = racers[0][6];
                            raceWait = 5; raceAngry = 4;
                            break;
                        }
                        case 12: {
                            currentRace = racers[0][6];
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
                    if ( leftIndex == -1 ) leftIndex = i;

                    if ( e[ 1 ] == 15 )
                    {
                        drawFrame( g, sprites, 0x6800, e[ 1 ], e[ 2 ], e[ 3 ], 0 );
                        flagW = false;
                    }
                    else if ( e[ 1 ] == 13 )
                    {
                        if ( !flagW ) startAnimation( 102, 0x6800, 10 );
                        flagW = updateAnimation( 102, animStep );
                        drawAnimation( g, sprites, 102, e[ 2 ], e[ 3 ], 0 );
                    }
                    else
                    {
                        // flagW is shared by both animations of this sprite, and going idle
                        // re-arms it.
                        if ( !flagW ) startAnimation( 103, 0x6800, 11 );
                        flagW = updateAnimation( 103, animStep );
                        drawAnimation( g, sprites, 103, e[ 2 ], e[ 3 ], 0 );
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
                    // The entity is released on the first frame where updateAnimation returns
                    // false. The y position is fixed.
                    boolean done = updateAnimation( 100, animStep );
                    drawAnimation( g, sprites, 100, e[ 2 ], 0x11C, 0 );
                    if ( done ) break;
                    releaseEvent( i );
                    break;
                }

                // ------------------------------------------------------------------
                // entity type 6 - indicator frame taken from bufferB
                // ------------------------------------------------------------------
                case 6:
                {
                    int currentRace = 0;
                    int arrowHide = 0, arrowShow = 0;

                    switch (stageIndex) {
                        case 10: {
                            currentRace = racers[0][6];
                            arrowHide = 2; arrowShow = 7;
                            break;
                        }
                        case 12: {
                            currentRace = racers[0][6];
                            arrowHide = 12; arrowShow = 18;
                            break;
                        }
                    }
                    // While the arrow is hidden and bufferD is not -1, each frame takes the next
                    // bufferB entry. Only bufferB[0] to bufferB[2] are read, and bufferD then goes
                    // back to -1. The frame is double the stored value; for example, 3 gives frame
                    // 6.
                    if ( currentRace == arrowHide || currentRace == arrowShow )
                    {
                        if ( currentRace == arrowHide && bufferD != -1 )
                        {
                            e[ 1 ] = bufferB[ bufferD ] * 2;
                            if ( ++bufferD > 2 ) bufferD = -1;
                        }
                        drawFrame( g, sprites, 0x6800, e[ 1 ], e[ 2 ], e[ 3 ], 0 );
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
                    updateSprite( g, i, e );
                    break;


                // ------------------------------------------------------------------
                // entity type 9 - left/right choice panel
                // ------------------------------------------------------------------
                case 9:
                {
                    // flashCount 1 means a choice is pending. If no key is pressed, after 16
                    // frames the panel counts the choice as wrong and plays animation 31.
                    if ( flashCount == 1 )
                    {
                        e[ 6 ]++;
                        drawFrame( g, sprites, 0x6800, e[ 1 ], e[ 2 ], e[ 3 ], 0 );
                        if ( e[ 6 ] > 15 )
                        {
                            // e[1] 4 is the left panel (flashCount 3, x 10) and anything else is
                            // the right one (flashCount 4, x 209).
                            flashCount = ( e[ 1 ] == 4 ) ? 3 : 4;
                            startAnimation( 31, 0x6800, 11 );
                            e[ 6 ] = 31;
                        }
                    }
                    else if ( flashCount == 3 || flashCount == 4 )
                    {
                        // From here e[6] holds the animation id instead of a frame count. That is
                        // why the timeout sets it to 31 and the key handling below sets it to 30
                        // or 31.
                        if ( e[ 6 ] == 30 )
                        {
                            flashVisible = updateAnimation( 30, animStep );
                            int gemX = ( flashCount == 3 ) ? 10 : 209;
                            drawAnimation( g, sprites, 30, gemX, 0x11E, 0 );
                            if ( !flashVisible ) { moveCount = 1; releaseEvent( i ); }
                        }
                        else if ( e[ 6 ] == 31 )
                        {
                            flashVisible = updateAnimation( 31, animStep );
                            int gemX = ( flashCount == 3 ) ? 10 : 209;
                            drawAnimation( g, sprites, 31, gemX, 0x11E, 0 );
                            if ( !flashVisible ) { moveCount = -1; releaseEvent( i ); }
                        }
                    }

                    // Input is only taken while moveCount is 0. Finishing animation 30 sets
                    // moveCount to 1 and animation 31 sets it to -1, so only one choice is ever
                    // accepted.
                    if ( moveCount == 0 )
                    {
                        // The matching key for the panel plays the success animation 30, and any
                        // other key plays the failure animation 31.
                        if ( flashCount == 1
                        && ( e[ 1 ] == 4 && ( isLeftPressed() || isStartPressed() )
                          || e[ 1 ] == 6 && ( isRightPressed() || isMenuPressed() ) ) )
                        {
                            startAnimation( 30, 0x6800, 10 );
                            flashCount = ( e[ 1 ] == 4 ) ? 3 : 4;
                            repaintScreen();
                            e[ 6 ] = 30;
                        }
                        else if ( super.anyKeyPressed && flashCount == 1 )
                        {
                            flashCount = ( e[ 1 ] == 4 ) ? 3 : 4;
                            startAnimation( 31, 0x6800, 11 );
                            repaintScreen();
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
                        drawArrowCounter( g, getText( bestScore ), 150 );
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
                        drawArrowCounter( g, getText( bestScore ), 150 );
                    else
                        releaseEvent( i );
                    break;
                }

                // ------------------------------------------------------------------
                // entity type 18 - see drawEntityState
                // ------------------------------------------------------------------
                case 18:
                    drawEntityState( g, e );
                    break;

            }
        }
    }

    // -------------------------------------------------------------------------
    // advanceRound - runs once particleIndex reaches 3: either stays on the
    // current stage or moves on to the next one and resets the round state.
    // -------------------------------------------------------------------------
    private void advanceRound()
    {
        // The round is only resolved once three particles have been counted.
        if ( particleIndex == 3 )
        {
            delay = 0;
            comboCount = 0;

            // When every lane has been cleared the stage is replayed. energy gains 4 up to 63 and
            // score gains 8.
            if ( bonusCount == numLanes )
            {
                // ---- stay on the current stage ----------------------------------
                energy += 4;
                score += 8;
                ( new StringBuffer( "RINGS_SCORE\t\t" ) ).append( score ).toString();
                if ( energy >= 63 ) energy = 63;
                racers[ 0 ][ 3 ] = stage;
                startAnimation( 0, 0x4C00, stage );
            }

            else
            {
                // ---- move on ----------------------------------------------------
                energy -= 3;
                // energy never ends this path below 0.
                if ( score <= 0 ) score = 0;
                if ( energy <= 0 ) energy = 0;
                racers[ 0 ][ 4 ] = 1;

                // stage runs 1, 4, 7, 10 and 13. Past 13 the cycle counter in racers[0][10]
                // advances and stage restarts at 1.
                if ( stage < 13 )
                {
                    stage += 3;
                }

                else
                {
                    // On the third cycle the final stage starts, and the early return skips the
                    // reset below.
                    if ( racers[ 0 ][ 10 ] == 2 )
                    {
                        // final stage
                        racers[ 0 ][ 4 ] = 0;
                        racers[ 0 ][ 5 ] = 4;
                        startAnimation( 2, 0x4C00, 19 );
                        startAnimation( 0, 0x4C00, 18 );
                        racers[ 0 ][ 3 ] = 18;
                        return;
                    }

                    if ( particleIndex > 2 && racers[ 0 ][ 4 ] == 0 )
                    {
                        racers[ 0 ][ 9 ] = 0;
                        racers[ 0 ][ 4 ] = 2;
                        particleIndex = 0;
                    }
                    racers[ 0 ][ 5 ] = 0;
                    racers[ 0 ][ 10 ]++;
                    stage = 1;
                    racers[ 0 ][ 4 ] = 1;
                }

                // ---- reset track / UI to stage zero for the new round -------------
                racers[ 0 ][ 3 ] = 0;
                // Every move-on path that does not return clears the track and round state to
                // stage zero and reshuffles the rows.
                startAnimation( 0, 0x4C00, 0 );
                racers[ 0 ][ 5 ] = 0;
                racers[ 0 ][ 4 ] = 0;
                racers[ 0 ][ 8 ] = 0;
                accelMode = 0;
                racers[ 0 ][ 6 ] = 0;
                hitRight = 0;
                racers[ 0 ][ 9 ] = 0;
                particleIndex = 0;
                bonusCount = 0;
                delay = 0;

                randomizeRows();
                blinkTimer = 1;
            }
        }
    }

    /**
     * Both ints are narrowed to byte, so values outside -128 to 127 wrap. Both are passed on to
     * every Button.init call.
     */
    public final void setAnchor(int menuId, int currentStage, int numPlayer) {
        anchor = menuId;
        musicVolume = (byte) currentStage;
        effectVolume = (byte) numPlayer;
    }

    // -------------------------------------------------------------------------
    // Layer build
    // -------------------------------------------------------------------------

    public final void buildLayer( int off, int length )
    {
        // Stages 4, 5, 6 and 9 build one of two layers chosen by effectIndex, 19 for bottomLayer
        // and 20 for camera. The layer height is effectIndex * 8, so 19 gives 152 and 20 gives
        // 160. Any other effectIndex builds nothing.
        if ( stageIndex == 4 || stageIndex == 5 || stageIndex == 6 || stageIndex == 9 )
        {
            switch (effectIndex)
            {
                case 19:
                {
                    fieldX = 0 + off;
                    Button layer = Button.create(128, effectIndex * 8);
                    layer.init(off + 0, effectIndex, getTileSet(anchor), musicVolume, effectVolume);
                    bottomLayer = layer;
                    break;
                }
                case 20:
                {
                    fieldX = off;
                    Button layer = Button.create(128, effectIndex * 8);
                    layer.init(fieldX, effectIndex, getTileSet(anchor), musicVolume, effectVolume);
                    camera = layer;
                    break;
                }
                default:
                  break;
            }
            if ( camera == null )
                return;
        }
        else if (stageIndex == 3 || stageIndex == 2) {
            level = Button.create(128, 128);
            int i = 0;
            // Stages 2 and 3 scale the offset by 10; for example, off 3 becomes 30.
            level.init(off * 10, length, getTileSet(anchor), musicVolume, effectVolume);
        } else {
            level = Button.create(128, 128);
            level.init(off, length, getTileSet(anchor), musicVolume, effectVolume);
        }
    }

    public final void setLayerTile( int x, int y, int tile )
    {
        // Tiles must go to the same layer buildLayer created, so this needs the same stageIndex
        // and effectIndex, and buildLayer must have run first. In the layered stages, any other
        // effectIndex drops the write.
        if ( stageIndex == 4 || stageIndex == 5 || stageIndex == 6 || stageIndex == 9 )
        {
            switch (effectIndex)
            {
                case 19:
                    bottomLayer.setTile(x, y, tile);
                    break;
                case 20:
                    camera.setTile(x, y, tile);
                    break;
                default:
                break;
            }
            return;
        }
        level.setTile( x, y, tile );
    }

}
