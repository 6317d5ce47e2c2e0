import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Events 4 (sprint) and 5 (hurdles), played with the keys their code reads: the sprint runs on
 * alternating left / right presses, the hurdles on fire (pace) and up (jump). A race time is
 * packed as minutes * 10000 + seconds * 100 + hundredths.
 */
public class SprintHurdlesTest {
    static final int SPRINT = 0, HURDLES = 1;   // items of the athletics sub-menu (state 27)

    @Test
    public void sprintTimeFollowsTheTapping() throws Exception {
        Game game = Game.atMainMenu();
        int fast = practice(game, SPRINT, 0);
        int slow = practice(game, SPRINT, 1);
        int oneKey = practice(game, SPRINT, 2);
        assertTrue("alternating every frame " + fast + " beats every second frame " + slow, fast < slow);
        assertTrue("which beats pressing one key every frame " + oneKey, slow < oneKey);
    }

    @Test
    public void hurdlesTimeFollowsTheJumps() throws Exception {
        Game game = Game.atMainMenu();
        int clean = practice(game, HURDLES, 1);
        assertEquals("hurdles knocked when jumping each", 0, knocked);
        int knocking = practice(game, HURDLES, 0);
        assertEquals("every hurdle of the lane knocked without jumping", 10, knocked);
        assertTrue("clean " + clean + " beats knocking " + knocking, clean < knocking);
        int full = practice(game, HURDLES, 2);
        int held99 = practice(game, HURDLES, 3);
        assertTrue("full power " + full + " no slower than 99 " + held99, full <= held99);
    }

    @Test
    public void aTournamentKeepsOnlyABetterTimeAsRecord() throws Exception {
        Game game = Game.atMainMenu();
        GameScreen s = game.screen;
        game.press(Game.FIRE);        // new tournament: country, gender, name
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        game.press(Game.LEFT_SOFT);
        assertEquals(11, game.state());
        // The tournament reaches the sprint after its first three events, played elsewhere.
        s.stageIndex = 4;
        s.eventGroup = 3;
        startTournamentEvent(game);
        int sprint = run(game, 0);
        assertEquals("new record celebrated", 37, game.state());
        game.press(Game.FIRE);
        assertEquals(29, game.state());
        assertEquals("sprint record kept", sprint, s.records[4]);
        game.press(Game.FIRE);        // table, then the medal, then the next event
        game.press(Game.FIRE);
        assertEquals(11, game.state());
        assertEquals(5, s.stageIndex);
        startTournamentEvent(game);
        int hurdles = run(game, 1);
        assertEquals(37, game.state());
        game.press(Game.FIRE);
        assertEquals("hurdles record kept", hurdles, s.records[5]);

        // The phone is switched off on the results; the saved tournament continues with the
        // same event, and the same play only equals its record.
        Game again = game.restart();
        again.until(2, 200);
        again.press(Game.FIRE);
        again.press(Game.LEFT_SOFT);
        again.press(Game.FIRE);
        again.press(Game.FIRE);       // main menu: continue the tournament
        again.press(Game.FIRE);
        assertEquals(11, again.state());
        assertEquals(5, again.screen.stageIndex);
        assertEquals("saved sprint record", sprint, again.screen.records[4]);
        startTournamentEvent(again);
        assertEquals(hurdles, run(again, 1));
        assertEquals("an equal time is no record", 29, again.state());
        assertEquals(hurdles, again.screen.records[5]);
    }

    @Test
    public void falseStartsRestartTheRaceThenDisqualify() throws Exception {
        Game game = Game.atMainMenu();
        GameScreen s = game.screen;
        toEvent(game, SPRINT);
        for (int start = 1; start <= 2; start++) {
            falseStart(game, Game.LEFT);
            assertEquals("the others never start", 1, s.actors[0][6]);
            assertEquals("the clock stays at zero", 0, s.centiseconds + s.clockSeconds);
            game.press(Game.FIRE);
            if (start == 1) {
                assertEquals("restarted", 12, game.state());
                assertEquals(0, s.actors[3][6]);
            }
        }
        assertEquals("disqualified", 34, game.state());
        game.press(Game.FIRE);
        assertEquals(27, game.state());

        toEvent(game, HURDLES);
        falseStart(game, Game.FIRE);
        assertEquals(11, s.actors[8][6]);
        assertEquals(0, s.centiseconds + s.clockSeconds);
        game.press(Game.FIRE);
        assertEquals("restarted", 12, game.state());
        assertEquals(10, s.actors[11][6]);
    }

    /** Plays one practice race from the main menu or state 27; returns the time shown in 29. */
    static int practice(Game game, int item, int style) {
        toEvent(game, item);
        int time = run(game, style);
        assertEquals(29, game.state());
        int shown = GameScreen.resultPairs[GameScreen.focusIndex + 1];
        assertEquals("the player's pair", item == SPRINT ? 3 : 11, GameScreen.resultPairs[GameScreen.focusIndex]);
        assertEquals(time, shown);
        game.press(Game.FIRE);
        assertEquals(27, game.state());
        return time;
    }

    /** Practice: main menu -> 14 -> group 0 (24) -> item 3 (27) -> the event -> 11 -> 30 -> 12. */
    static void toEvent(Game game, int item) {
        if (game.state() == 4) {
            game.press(Game.DOWN);
            game.press(Game.FIRE);
            game.press(Game.FIRE);
            for (int i = 0; i < 3; i++)
                game.press(Game.DOWN);
            game.press(Game.FIRE);
        }
        assertEquals(27, game.state());
        while (game.screen.menuCursor != item)
            game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals(11, game.state());
        assertEquals(4 + item, game.screen.stageIndex);
        game.until(30, 100);
        game.press(Game.FIRE);
        assertEquals(12, game.state());
    }

    /** Loading (11), intro (30), start list (33), race (12). */
    static void startTournamentEvent(Game game) {
        game.until(30, 100);
        game.press(Game.FIRE);
        assertEquals(33, game.state());
        game.press(Game.FIRE);
        assertEquals(12, game.state());
    }

    static int knocked;

    /**
     * Waits for "go" and races to the end. Sprint (stage 4): style 0 taps left / right every
     * frame, 1 every second frame, 2 taps left only, every frame. Hurdles: style 1 jumps in front of each hurdle of the lane
     * (rows 0 and 1), 0 never jumps; fire is tapped on every other frame; styles 2 and 3 jump as 1,
     * keep the power under 80 until the first jump (so it passes 80 in the air) and then tap fire,
     * 3 not while the power is at its cap of 100. Returns the player's finish time.
     */
    static int run(Game game, int style) {
        GameScreen s = game.screen;
        for (int i = 0; i < 200 && s.headerTextId != 130; i++)
            game.ticks(1);
        knocked = 0;
        boolean jumped = false;
        for (int frame = 0; frame < 3000 && game.state() == 12; frame++) {
            int key;
            if (s.stageIndex == 4) {
                key = frame % 2 == 0 || style == 2 ? Game.LEFT : Game.RIGHT;
                tap(game, key);
                game.ticks(style % 2);
                continue;
            }
            jumped |= s.actors[11][6] == 13;
            int power = GameScreen.gauge;
            key = style >= 2 && !jumped && power >= 78 || style == 3 && power == 100 ? 0 : Game.FIRE;
            for (int r = 0; r < 2; r++) {
                int ahead = s.actors[r][1] - s.actors[11][1];
                if (style >= 1 && s.actors[11][6] == 12 && s.actors[r][6] == -10 && ahead > 0 && ahead <= 64)
                    key = Game.UP;
            }
            int first = s.actors[0][6], second = s.actors[1][6];
            if (key == 0)
                game.ticks(1);
            else
                tap(game, key);
            if (first == -10 && s.actors[0][6] == 15 || second == -10 && s.actors[1][6] == 15)
                knocked++;
        }
        assertFalse("race over", game.state() == 12);
        return GameScreen.finishMinutes * 10000 + GameScreen.finishSeconds * 100 + GameScreen.finishCentiseconds;
    }

    /** Waits for "set" and presses key before "go"; the race stands still 16 frames later. */
    static void falseStart(Game game, int key) {
        for (int i = 0; i < 100 && game.screen.headerTextId != 128; i++)
            game.ticks(1);
        tap(game, key);
        game.ticks(30);
        assertEquals(12, game.state());
    }

    /** A key held for exactly one frame. */
    static void tap(Game game, int key) {
        game.screen.keyPressed(key);
        game.screen.keyReleased(key);
        game.ticks(1);
    }
}
