import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Events 7 and 8, the two throws, played with keys: LEFT/RIGHT (or 4/6) pump the power bar, one
 * press per prompt on the side the prompt shows; UP (or 2) releases when the angle indicator shows
 * the wanted frame. Three attempts; the longest valid one is the result.
 */
public class ThrowsTest {

    /** A press and release between two ticks: the game sees it in exactly one tick. */
    static void tap(Game game, int key) {
        game.screen.keyPressed(key);
        game.screen.keyReleased(key);
        game.ticks(1);
    }

    /** Launch angle of an indicator frame (the code's table for frames 12..16). */
    static int angle(int frame) {
        return new int[] {110, 100, 90, 85, 75}[frame - 12];
    }

    /**
     * Waits for the round banner, then pumps (a tap on the prompted side, then a tick for the next
     * prompt) at least minTaps times and on until the indicator shows the frame, and releases
     * there. Returns the power the rules give for that play: one per press, at most 50.
     */
    static int throwAt(Game game, int minTaps, int frame) {
        for (int i = 0; i < 200 && game.screen.actors[0][4] != 0; i++)
            game.ticks(1);
        assertEquals("round started", 0, game.screen.actors[0][4]);
        int taps = 0;
        for (int i = 0; i < 600 && !(taps >= minTaps && game.screen.getAnimationStep(990) == frame); i++) {
            if (i % 2 == 0) {
                tap(game, game.screen.promptDigit == 4 ? Game.LEFT : Game.RIGHT);
                taps++;
            } else {
                game.ticks(1);
            }
        }
        game.press(Game.UP);
        assertEquals("released on frame", frame, game.screen.actors[0][10]);
        return Math.min(taps, 50);
    }

    /** Runs until the attempt number changes or the game leaves state 12. */
    static void land(Game game) {
        int attempt = game.screen.actors[0][8];
        for (int i = 0; i < 400 && game.state() == 12 && game.screen.actors[0][8] == attempt; i++)
            game.ticks(1);
    }

    /** Distance units of a throw with more than 15 power: 2.4 per power, less the angle's miss of 90. */
    static int distance(int power, int frame) {
        return 2 * power * 120 / 100 - Math.abs(90 - angle(frame));
    }

    static void playThreeAndCheck(Game game, int scale, int[][] plays) {
        int best = 0;
        for (int a = 0; a < 3; a++) {
            assertEquals("attempt", a + 1, game.screen.actors[0][8]);
            int power = throwAt(game, plays[a][0], plays[a][1]);
            assertTrue("power above the weak-throw bands", power > 15);
            int d = distance(power, plays[a][1]);
            assertEquals("distance of attempt " + (a + 1), d, game.screen.actors[0][11]);
            best = Math.max(best, d);
            land(game);
        }
        // 7 keeps the distance, 8 three times it; the score is that times 20 (hundredths of a metre).
        assertEquals("result screen", 21, game.state());
        assertEquals("result", best * scale * 20, game.screen.score);
        game.press(Game.FIRE);
        assertEquals("back to the athletics menu", 27, game.state());
    }

    @Test
    public void throwAResultIsTheLongestOfThreeThrows() throws Exception {
        Game game = Game.practice(3, 3);
        assertEquals(7, game.screen.stageIndex);
        playThreeAndCheck(game, 1, new int[][] {{30, 14}, {40, 16}, {20, 12}});
    }

    @Test
    public void throwBResultIsThreeTimesTheLongestThrow() throws Exception {
        Game game = Game.practice(3, 4);
        assertEquals(8, game.screen.stageIndex);
        playThreeAndCheck(game, 3, new int[][] {{20, 13}, {35, 15}, {25, 14}});
    }

    /**
     * A foul (release outside frames 12..16) and a time-out each cost their attempt and leave no
     * distance; a third failure ends the event on the failure screen, which returns to the menu.
     */
    @Test
    public void foulsAndTimeOutCostTheAttemptAndThreeEndTheEvent() throws Exception {
        Game game = Game.practice(3, 3);
        throwAt(game, 20, 11);
        game.ticks(40);
        assertTrue("foul", game.screen.attemptFailed);
        assertFalse("nothing flies", game.screen.throwReleased);
        game.press(Game.FIRE);
        assertEquals("second attempt", 2, game.screen.actors[0][8]);
        assertEquals("no distance kept", 0, game.screen.actors[0][13]);

        game.ticks(400);
        assertEquals("time ran out", 0, game.screen.timeLeft);
        assertTrue("time-out", game.screen.attemptFailed);
        assertEquals("still playing", 12, game.state());
        game.press(Game.FIRE);
        assertEquals("third attempt", 3, game.screen.actors[0][8]);

        throwAt(game, 20, 17);
        game.ticks(40);
        game.press(Game.FIRE);
        assertEquals("failure screen", 34, game.state());
        game.press(Game.FIRE);
        assertEquals("back to the athletics menu", 27, game.state());
    }

    /**
     * In the tournament a throw that beats the personal record (and the table) is celebrated
     * (37) and kept; the tournament then chooses throw B, where a short throw is no record.
     */
    @Test
    public void tournamentRecordThrowIsCelebratedKeptAndFollowedByThrowB() throws Exception {
        Game game = Game.atMainMenu();
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        // The second athlete (playerGender 1): her frames and maps are the other half of the bank.
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        game.press(Game.LEFT_SOFT);
        assertEquals("loading the first event", 11, game.state());
        // Events 0..6 come first; the tournament is placed at event 7 of group 3 before it loads.
        game.screen.stageIndex = 7;
        game.screen.eventGroup = 3;
        game.until(30, 100);
        game.press(Game.FIRE);
        assertEquals("opponents", 33, game.state());
        game.press(Game.FIRE);
        assertEquals(12, game.state());
        assertEquals(1, game.screen.playerGender);
        int record = game.screen.records[7];

        int power = throwAt(game, 50, 14);
        assertEquals("full power", 50, power);
        land(game);
        throwAt(game, 20, 14);
        land(game);
        throwAt(game, 20, 14);
        land(game);
        assertEquals("celebration", 37, game.state());
        assertTrue(game.screen.score > record);
        assertEquals(distance(50, 14) * 20, game.screen.score);
        game.press(Game.FIRE);
        assertEquals("new personal record", distance(50, 14) * 20, game.screen.records[7]);
        assertEquals("table", 21, game.state());
        game.press(Game.FIRE);
        assertEquals("medal", 18, game.state());
        game.press(Game.FIRE);
        assertEquals("next event", 11, game.state());
        assertEquals("throw B follows", 8, game.screen.stageIndex);

        game.until(30, 100);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertEquals(12, game.state());
        int recordB = game.screen.records[8];
        for (int a = 0; a < 3; a++) {
            throwAt(game, 20, 14);
            land(game);
        }
        assertEquals("no record: results table", 21, game.state());
        assertEquals("record B unchanged", recordB, game.screen.records[8]);

        Game again = game.restart();
        assertEquals("kept", distance(50, 14) * 20, again.screen.records[7]);
    }
}
