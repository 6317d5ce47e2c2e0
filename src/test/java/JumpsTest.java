import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The long jump (stage 6) and the triple jump (stage 9), played through the menus with the keys
 * their code reads: 4/6 (here left/right) pump the run-up, fire locks the aim (long jump) or
 * takes off, hops and steps on the lit marker (triple jump). Three attempts, the best counts.
 */
public class JumpsTest {
    static final int LONG_JUMP = 2, TRIPLE_JUMP = 5;   // items of the athletics sub-menu (27)

    /** Tournament (main menu item 0, 15, 16, name 13, 11), at the given event of group 3. */
    static Game tournament(int stage) throws Exception {
        Game game = Game.atMainMenu();
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        game.press(Game.LEFT_SOFT);
        assertEquals("loading", 11, game.state());
        // The tournament has reached this event: advanceLevel leaves choice 3 for stages 4..9.
        game.screen.eventGroup = 3;
        game.screen.stageIndex = stage;
        game.until(30, 100);
        game.press(Game.FIRE);
        assertEquals("opponents", 33, game.state());
        game.press(Game.LEFT_SOFT);
        assertEquals("playing", 12, game.state());
        return game;
    }

    static int x(GameScreen s) {
        return GameScreen.viewOffsetX + s.actors[0][1] - GameScreen.cameraScrollX;
    }

    static void tap(Game game, int key) {
        if (key != 0)
            game.screen.keyPressed(key);
        game.ticks(1);
        if (key != 0)
            game.screen.keyReleased(key);
    }

    /**
     * One long-jump attempt. alternate: pumps left, right, left... every tick, else left only
     * (which the run-up counts once). aim: locks the aim in 40..50, or late if it never gets
     * there; without it the jumper runs over the board. Returns when the next attempt starts or
     * the event ends; a foul message is answered with fire.
     */
    static void longJump(Game game, boolean alternate, boolean aim) {
        GameScreen s = game.screen;
        int attempt = GameScreen.retryCount;
        boolean left = true;
        for (int t = 0; t < 3000 && game.state() == 12 && GameScreen.retryCount == attempt; t++) {
            int key = 0;
            if (s.actors[0][6] == 1 && GameScreen.runUpPhase == 0) {
                key = left ? Game.LEFT : Game.RIGHT;
                left = !alternate || !left;
            } else if (s.actors[0][6] == 1 && GameScreen.runUpPhase == 1 && aim
                    && (GameScreen.jumpAngle >= 40 && GameScreen.jumpAngle <= 50 || x(s) > GameScreen.finishLine - 60)) {
                key = Game.FIRE;
            } else if (s.actors[0][6] == 5 && GameScreen.stoppedTicks > 15 && t % 2 == 0) {
                key = Game.FIRE;
            }
            tap(game, key);
        }
    }

    /**
     * One triple-jump attempt, pumping every tick. takeOff: fire just before the board;
     * hops: fire on the lit hop and step markers (event type 18), or not at all.
     */
    static void tripleJump(Game game, boolean takeOff, boolean hops) {
        GameScreen s = game.screen;
        int attempt = GameScreen.retryCount;
        boolean left = true;
        for (int t = 0; t < 3000 && game.state() == 12 && GameScreen.retryCount == attempt; t++) {
            int key = 0;
            if (s.actors[0][6] == 1 && GameScreen.runUpPhase == 0) {
                key = left ? Game.LEFT : Game.RIGHT;
                left = !left;
            } else if (s.actors[0][6] == 1 && takeOff && x(s) > GameScreen.finishLine - 224 - 20) {
                key = Game.FIRE;
            } else if (s.actors[0][6] == 7 && hops && markerLit(s)) {
                key = Game.FIRE;
            } else if (s.actors[0][6] == 5 && GameScreen.stoppedTicks > 15 && t % 2 == 0) {
                key = Game.FIRE;
            }
            tap(game, key);
        }
    }

    static boolean markerLit(GameScreen s) {
        for (int[] e : s.entities)
            if (e[0] == 18 && e[1] == 5 && e[2] == 39 + GameScreen.litMarkerIndex * 18)
                return true;
        return false;
    }

    @Test
    public void longJumpScoresTheRunUpPowerAndKeepsTheBestOfThreeAttempts() throws Exception {
        Game game = Game.practice(3, LONG_JUMP);
        assertEquals(6, game.screen.stageIndex);
        longJump(game, true, true);
        int pumped = GameScreen.resultPairs[1];
        assertEquals("second attempt", 1, GameScreen.retryCount);
        longJump(game, false, true);
        int unpumped = GameScreen.resultPairs[3];
        assertTrue("alternating 4/6 jumps further: " + pumped + " > " + unpumped, pumped > unpumped && unpumped > 0);
        longJump(game, true, true);
        assertEquals("result screen", 35, game.state());
        assertEquals("best of three", Math.max(pumped, GameScreen.resultPairs[5]), GameScreen.eventScore);
        game.press(Game.FIRE);
        assertEquals("back to the sub-menu", 27, game.state());
    }

    @Test
    public void longJumpWithoutALockedAimFoulsAtTheBoardAndThreeFoulsEndInFailure() throws Exception {
        Game game = Game.practice(3, LONG_JUMP);
        for (int attempt = 0; attempt < 3; attempt++) {
            longJump(game, true, false);
            assertEquals("no distance for a foul", -1, GameScreen.resultPairs[2 * attempt]);
        }
        assertEquals("failure screen", 34, game.state());
        game.press(Game.FIRE);
        assertEquals(27, game.state());
    }

    @Test
    public void tripleJumpCountsTheHopAndStepHitsAndFoulsWithoutATakeOff() throws Exception {
        Game game = Game.practice(3, TRIPLE_JUMP);
        assertEquals(9, game.screen.stageIndex);
        tripleJump(game, true, true);
        int hit = GameScreen.resultPairs[1];
        tripleJump(game, true, false);
        int missed = GameScreen.resultPairs[3];
        assertTrue("hop and step on the markers: " + hit + " > " + missed, hit > missed && missed > 0);
        tripleJump(game, false, false);
        assertEquals("no distance for a foul", -1, GameScreen.resultPairs[4]);
        assertEquals("result screen", 35, game.state());
        assertEquals("best of three", hit, GameScreen.eventScore);
    }

    @Test
    public void tournamentComparesWithThePersonalRecordAndKeepsANewOne() throws Exception {
        Game game = tournament(6);
        int record = game.screen.records[6];
        for (int attempt = 0; attempt < 3; attempt++)
            longJump(game, true, true);
        assertTrue(GameScreen.eventScore + " beats " + record, GameScreen.eventScore > record);
        assertEquals("celebration", 37, game.state());
        game.press(Game.FIRE);
        assertEquals("results table", 29, game.state());
        assertEquals("new personal record", GameScreen.eventScore, game.screen.records[6]);
        int longJumpRecord = GameScreen.eventScore;

        game.press(Game.FIRE);
        assertEquals("medal", 18, game.state());
        game.press(Game.FIRE);
        assertEquals(11, game.state());
        // The tournament goes on with stage 7; the throws (7, 8) are skipped here.
        game.screen.stageIndex = 9;
        game.until(30, 100);
        game.press(Game.FIRE);
        game.press(Game.LEFT_SOFT);
        assertEquals(12, game.state());
        record = game.screen.records[9];
        for (int attempt = 0; attempt < 3; attempt++)
            tripleJump(game, true, false);
        assertTrue(GameScreen.eventScore + " short of " + record, GameScreen.eventScore > 0 && GameScreen.eventScore < record);
        assertEquals("results table, no celebration", 29, game.state());
        assertEquals(GameScreen.eventScore, GameScreen.highScores[GameScreen.focusIndex]);
        assertEquals("record kept", record, game.screen.records[9]);

        Game again = game.restart();
        assertEquals("saved", longJumpRecord, again.screen.records[6]);
    }
}
