import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Events 10 and 12 (judged routines: falling direction prompts, a warm-up that earns the routine's
 * time, then three-prompt elements; score out of 1000) and 11 (rings: bursts +3, a round of three
 * notes all hit +8, energy that drains; out of energy the athlete falls).
 */
public class RoutinesRingsTest {
    int taps, states;
    /**
     * Routines: prompts are tapped from zoneTop on; stray taps FIRE whenever no prompt is near,
     * wrong taps FIRE while a prompt is in the zone above zoneTop.
     */
    int zoneTop = 94;
    boolean stray, wrong;

    /** Main menu -> practice (14) -> group 2 (26) -> item 0 (28) -> item; then 11, 30, 12. */
    static void practice(Game game, int item) {
        if (game.state() == 4) {
            game.press(Game.DOWN);
            game.press(Game.FIRE);
            game.press(Game.UP);
            game.press(Game.FIRE);
            game.press(Game.FIRE);
        }
        assertEquals(28, game.state());
        for (int i = 0; i < item; i++)
            game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals(11, game.state());
        game.until(30, 100);
        game.press(Game.FIRE);
        assertEquals(12, game.state());
    }

    /** The direction key in a rings key mask (digits 2/4/6/8 or UP/LEFT/RIGHT/DOWN). */
    static int key(int mask) {
        return (mask & 2) != 0 ? Game.UP : (mask & 4) != 0 ? Game.LEFT : (mask & 32) != 0 ? Game.RIGHT : Game.DOWN;
    }

    /**
     * Plays to the end of the event, one tick at a time, tapping the key of the first prompt,
     * burst or note in its hit zone. Routines miss the first skip warm-up prompts; rings hit the
     * notes only when notes is set (else no tap is made while a note with that key is in its zone).
     * Game faults in the paint thread are printed to System.err; none may occur.
     */
    void play(Game game, int skip, boolean bursts, boolean notes) {
        GameScreen s = game.screen;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            for (int i = 0; game.state() == 12; i++) {
                assertTrue("event ends", i < 4000);
                states |= 1 << (s.stageIndex == 11 ? s.actors[0][5] + 1 : s.actors[0][6]);
                int tapKey = 0, mask = 0;
                boolean burst = false, near = false, above = false;
                for (int[] e : s.entities) {
                    near |= e[0] == 1 && e[3] >= 70 && e[3] <= 103;
                    above |= e[0] == 1 && e[3] >= 94 && e[3] < zoneTop;
                    if (e[0] == 1 && e[3] >= zoneTop && e[3] <= 103 && e[7] == 0 && GameScreen.warmUpArrowsPassed >= skip)
                        tapKey = new int[] {0, 0, Game.UP, 0, Game.LEFT, 0, Game.RIGHT, 0, Game.DOWN}[e[1]];
                    if ((e[0] == 4 || e[0] == 5 || e[0] == 7 || e[0] == 8) && e[3] >= 99 && e[3] <= 111
                            && e[4] == 0 && tapKey == 0 && (e[0] < 7 ? bursts : notes)) {
                        burst = e[0] < 7;
                        tapKey = key(mask = e[1]);
                    }
                }
                for (int[] e : s.entities)
                    if (!notes && tapKey != 0 && (e[0] == 7 || e[0] == 8) && (e[1] & mask) != 0 && e[3] >= 99 && e[3] <= 112)
                        tapKey = 0;
                if (tapKey == 0 && (stray && !near || wrong && above))
                    tapKey = Game.FIRE;
                if (tapKey != 0) {
                    s.keyPressed(tapKey);
                    s.keyReleased(tapKey);
                    taps += burst ? 1 : 0;
                }
                game.ticks(1);
            }
        } finally {
            System.setErr(old);
        }
        assertFalse(err.toString(), err.toString().contains("at GameScreen."));
    }

    @Test
    public void routinesScoreTheWarmUpAndTheElementsAndNeedTimeEarned() throws Exception {
        Game game = Game.atMainMenu();
        for (int item = 0; item <= 2; item += 2) {
            int warm = item == 0 ? 1 : 11, routine = warm + 1;
            // 50 per warm-up prompt hit; the prompts hit earn the time, 4 elements at 125.
            int[][] plays = {{0, 1000}, {2, 900}, {10, 0}};
            for (int[] p : plays) {
                states = 0;
                practice(game, item);
                play(game, p[0], false, false);
                assertEquals("practice result screen", 19, game.state());
                assertEquals("score", p[1], GameScreen.eventScore);
                assertEquals("score shown", p[1], GameScreen.resultPairs[GameScreen.focusIndex + 1]);
                // No time earned: the routine never starts and the event ends after the warm-up.
                assertEquals("routine played", p[1] > 0, (states & 1 << routine) != 0);
                assertTrue("warm-up played", (states & 1 << warm) != 0);
                game.press(Game.FIRE);
                assertEquals("back to the menu", 28, game.state());
            }
        }
    }

    /** The prompts tapped late in the zone: a stray FIRE before each costs nothing, a wrong key first is a miss. */
    @Test
    public void onlyAKeyInTheZoneIsJudged() throws Exception {
        Game game = Game.atMainMenu();
        zoneTop = 97;
        for (int score : new int[] {1000, 0}) {
            stray = score > 0;
            wrong = !stray;
            practice(game, 0);
            play(game, 0, false, false);
            assertEquals(stray ? "stray presses" : "wrong key in the zone: no time earned", score, GameScreen.eventScore);
            game.press(Game.FIRE);
        }
    }

    @Test
    public void ringsScoreBurstsAndRoundsAndFallWithoutEnergy() throws Exception {
        Game game = Game.atMainMenu();
        GameScreen s = game.screen;
        practice(game, 1);
        play(game, 0, true, true);
        assertEquals("practice result screen", 21, game.state());
        assertTrue("two laps, no fall", s.energy > 0 && (states & 1 << 5) == 0 && s.actors[0][10] == 2);
        int rounds = s.score - 3 * taps;
        assertTrue("rounds of three notes add 8: " + s.score + " " + taps, rounds > 0 && rounds % 8 == 0);
        game.press(Game.FIRE);
        assertEquals("result kept", s.score >> 1, s.rowScores[s.playerRow]);
        assertEquals(28, game.state());

        taps = 0;
        practice(game, 1);
        play(game, 0, true, false);
        assertEquals("bursts only", 3 * taps, s.score);
        game.press(Game.FIRE);

        states = 0;
        practice(game, 1);
        play(game, 0, false, false);
        assertTrue("fell", s.energy == 0 && (states & 1 << 5) != 0);
        assertEquals(0, s.score);
        assertEquals(21, game.state());
    }

    /** A male player meets 10, 11 and 12 last: results go to the tables, never to a record. */
    @Test
    public void tournamentPlaysTheThreeAndEnds() throws Exception {
        Game game = Game.atMainMenu();
        GameScreen s = game.screen;
        String records = java.util.Arrays.toString(s.records);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        game.press(Game.LEFT_SOFT);
        assertEquals(11, game.state());
        s.stageIndex = 10;
        s.eventGroup = 4;
        for (int stage = 10; stage <= 12; stage++) {
            assertEquals(stage, s.stageIndex);
            game.until(30, 100);
            game.press(Game.FIRE);
            assertEquals("opponents", 33, game.state());
            game.press(Game.FIRE);
            assertEquals(12, game.state());
            play(game, 0, true, true);
            assertEquals("table", stage == 11 ? 21 : 19, game.state());
            if (stage != 11)
                assertEquals("in the table", 1000, GameScreen.highScores[GameScreen.focusIndex]);
            game.press(Game.FIRE);
            assertEquals("medal", 18, game.state());
            game.press(Game.FIRE);
        }
        assertEquals("tournament over", 32, game.state());
        assertEquals(records, java.util.Arrays.toString(s.records));
    }
}
