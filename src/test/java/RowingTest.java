import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/**
 * Stages 2 and 3, rowing with the short (58) and the long (106) boat. Row 3 is the player; a
 * stroke is the key of the side where the prompt shows (promptDigit 4 = left/'4', 6 = right/'6').
 */
public class RowingTest {

    /** Practice menu 14 -> group 0 (24) item 2, or group 1 (25) item 0; then 11, 30, 12. */
    private static void choosePractice(Game game, int stage) {
        assertEquals("practice menu", 14, game.state());
        assertEquals("first item", 0, game.screen.menuCursor);
        if (stage == 2) {
            game.press(Game.FIRE);
            assertEquals(24, game.state());
            game.press(Game.DOWN);
            game.press(Game.DOWN);
        } else {
            game.press(Game.DOWN);
            game.press(Game.FIRE);
            assertEquals(25, game.state());
        }
        game.press(Game.FIRE);
        assertEquals("loading", 11, game.state());
        assertEquals(stage, game.screen.stageIndex);
        game.until(30, 100);
        game.press(Game.FIRE);
        assertEquals("playing", 12, game.state());
    }

    /**
     * Rows until the game leaves state 12 once the start is given: a stroke on the prompt's side
     * every tick (fast) or, sloppy, every third tick with every third stroke on the wrong side.
     * Returns the ticks the boat was under way before its front crossed the line.
     */
    private static int row(Game game, boolean sloppy) {
        GameScreen s = game.screen;
        int underWay = 0;
        int strokes = 0;
        for (int t = 0; t < 3000 && s.screenState == 12; t++) {
            boolean started = s.actors[3][4] != -1;
            boolean wrong = sloppy && strokes % 3 == 2;
            int key = (s.promptDigit == 4) != wrong ? Game.LEFT : Game.RIGHT;
            // A prompt is up while actors[3][5] is 1; a stroke on it sets 0 and the next prompt
            // comes on the next tick, on the other side.
            if (started && s.actors[3][5] != 0 && (!sloppy || t % 3 == 0)) {
                s.keyPressed(key);
                strokes++;
            }
            if (started && s.actors[3][10] == 0)
                underWay++;
            game.ticks(1);
            s.keyReleased(key);
        }
        return underWay;
    }

    /** The packed result minutes * 10000 + seconds * 100 + hundredths of a finished race. */
    private static int finish(Game game, int stage, boolean sloppy) {
        GameScreen s = game.screen;
        int line = s.level.columns * 8;
        int underWay = row(game, sloppy);
        assertEquals("practice result screen", 21, game.state());
        int boat = stage == 3 ? 106 : 58;
        assertTrue("the boat crossed the line", s.actors[3][1] + boat >= line);
        // The clock runs 6 hundredths a tick while the boat is under way and wraps at 99 into a
        // second: 17 ticks a second.
        assertEquals("seconds", underWay / 17, s.clockSeconds);
        assertEquals("hundredths", underWay % 17 * 6, s.centiseconds);
        assertEquals("the result is the race time", s.clockMinutes * 10000 + s.clockSeconds * 100 + s.centiseconds, s.score);
        return s.score;
    }

    private static void raceTwiceInPractice(int stage) throws Exception {
        Game game = Game.atMainMenu();
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        choosePractice(game, stage);
        int fast = finish(game, stage, false);
        assertEquals("full stroke power", 50, game.screen.powerMeter);
        game.press(Game.FIRE);
        assertEquals("back to the practice menu", 14, game.state());
        choosePractice(game, stage);
        int slow = finish(game, stage, true);
        assertTrue("sloppy strokes (" + slow + ") are slower than strokes on every prompt (" + fast + ")", slow > fast);
    }

    @Test
    public void shortBoatTimeFollowsTheStrokes() throws Exception {
        raceTwiceInPractice(2);
    }

    @Test
    public void longBoatTimeFollowsTheStrokes() throws Exception {
        raceTwiceInPractice(3);
    }

    /**
     * A stroke before "go" (actors[3][5] < 60) is a false start: everything stops and, once the
     * false-start animation has run (elapsed 1200 on stage 2 at 10 a tick, 900 on stage 3 at 1 a
     * tick), a prompt takes the confirm key. Returns when the prompt has been confirmed.
     */
    private static void falseStart(Game game, int wait) {
        GameScreen s = game.screen;
        game.ticks(30);
        assertEquals("before the start", -1, s.actors[3][4]);
        int computer = s.actors[0][1];
        game.press(Game.LEFT);
        assertTrue("false start", s.falseStarted);
        game.ticks(wait - 20);
        game.press(Game.FIRE);
        assertTrue("no prompt yet, the confirm key is not read", s.falseStarted);
        assertEquals("the computer boats wait", computer, s.actors[0][1]);
        assertEquals("the clock does not run", 0, s.clockSeconds * 100 + s.centiseconds);
        assertEquals("still before the start", -1, s.actors[3][4]);
        game.ticks(20);
        game.press(Game.FIRE);
    }

    @Test
    public void aFalseStartRestartsTheRaceAndASecondOneEndsIt() throws Exception {
        Game game = Game.atMainMenu();
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        choosePractice(game, 2);
        GameScreen s = game.screen;
        falseStart(game, 120);
        assertEquals(12, game.state());
        assertFalse("restarted", s.falseStarted);
        assertEquals("back on the start line", -7, s.actors[3][1]);
        assertEquals("countdown again", -1, s.actors[3][4]);
        falseStart(game, 120);
        assertEquals("out of the event", 34, game.state());
    }

    @Test
    public void aFalseStartWithTheLongBoatRestartsTheRace() throws Exception {
        Game game = Game.atMainMenu();
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        choosePractice(game, 3);
        GameScreen s = game.screen;
        falseStart(game, 900);
        assertEquals(12, game.state());
        assertFalse("restarted", s.falseStarted);
        assertEquals("back on the start line", 0, s.actors[3][1]);
        assertEquals("countdown again", -1, s.actors[3][4]);
    }

    /** Presses on through whatever the tournament shows until the given stage is being played. */
    private static void playOnTo(Game game, int stage) {
        GameScreen s = game.screen;
        for (int t = 0; t < 40000 && !(s.screenState == 12 && s.stageIndex == stage); t++) {
            if (s.screenState == 13)
                game.press(Game.LEFT_SOFT);
            else if (t % 3 == 0)
                game.press(t % 2 == 0 ? Game.FIRE : '4');
            else
                game.ticks(1);
        }
        assertEquals(stage, s.stageIndex);
        assertEquals(12, game.state());
    }

    /**
     * Tournament: stage 2 comes third (0, 1, 2); a win under the personal record (2308 = 23.08)
     * is celebrated (37) and kept, also for the next run. Stage 3 comes after stages 4..9; a time
     * over its record leaves the record alone and puts the player in the table at the place the
     * race gave.
     */
    @Test
    public void inTheTournamentAWinUnderTheRecordIsKeptAndASlowerTimeIsNot() throws Exception {
        Game game = Game.atMainMenu();
        GameScreen s = game.screen;
        game.press(Game.FIRE);
        playOnTo(game, 2);
        int record3 = s.records[3];
        // The computer boats' speeds are random; a fixed seed makes this race one the player wins.
        Field random = GameScreen.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(s, new Random(12));
        row(game, false);
        int won = s.score;
        assertEquals("first", 0, s.actors[3][9]);
        assertTrue(won < 2308);
        assertEquals("celebration", 37, game.state());
        game.press(Game.FIRE);
        assertEquals("kept", won, s.records[2]);
        assertEquals("table", 21, game.state());
        assertEquals("the player's row", 0, s.playerRow);
        assertEquals(won, s.rowTimes[0]);

        playOnTo(game, 3);
        assertEquals("the long boat comes after stage 9", 1, s.eventGroup);
        row(game, true);
        int slow = s.score;
        assertTrue("slower than the record", slow > record3);
        assertEquals("table", 21, game.state());
        assertEquals("the player's row is the place", s.actors[3][9], s.playerRow);
        assertEquals(slow, s.rowTimes[s.playerRow]);
        assertEquals("record unchanged", record3, s.records[3]);

        Game again = game.restart();
        assertEquals("the record is saved", won, again.screen.records[2]);
    }
}
