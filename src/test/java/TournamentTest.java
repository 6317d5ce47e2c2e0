import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The tournament (main menu item 0): country 15, gender 16, name 13, then each event of the
 * order (advanceLevel) through loading 11, intro 30, start list 33, play 12, results and the
 * medal 18, saved between events; a female tournament ends after stage 3 with the medal record
 * 32 and the ceremony 36.
 */
public class TournamentTest {

    /** Main menu item 0 with nothing saved: country (keys), gender (right = female), name. */
    static void newTournament(Game game, boolean female, int... countryKeys) {
        game.press(Game.FIRE);
        assertEquals("country select", 15, game.state());
        for (int key : countryKeys)
            game.press(key);
        game.press(Game.FIRE);
        assertEquals("gender select", 16, game.state());
        if (female)
            game.press(Game.RIGHT);
        game.press(Game.FIRE);
        assertEquals("name entry", 13, game.state());
    }

    /** Clay shooting played: the first k clays in the centre band (1000), the others for 600. */
    static void shootClays(Game game, int k) {
        GameScreen s = game.screen;
        for (int i = 0; i < 1500 && game.state() == 12; i++) {
            if (s.actors[3][6] == 3 && s.actors[3][10] == 0
                    && s.actors[4][2] - s.actors[s.launcherIndex][2] >= (s.actors[3][12] < k ? 21 : 35)) {
                s.keyPressed(Game.FIRE);
                s.keyReleased(Game.FIRE);
            }
            game.ticks(1);
        }
    }

    /** Presses on (fire, '4') through whatever the tournament shows until the given state. */
    static void playTo(Game game, int state) {
        for (int t = 0; t < 20000 && game.state() != state; t++) {
            if (t % 3 == 0)
                game.press(t % 2 == 0 ? Game.FIRE : '4');
            else
                game.ticks(1);
        }
        assertEquals(state, game.state());
    }

    /** Plays on from a medal screen, noting each next event, until one is lastStage. */
    static List<Integer> playOnUntil(Game game, int lastStage) {
        List<Integer> order = new ArrayList<Integer>();
        do {
            playTo(game, 18);
            game.press(Game.FIRE);
            assertEquals("the next event loads", 11, game.state());
            order.add(game.screen.stageIndex);
        } while (game.screen.stageIndex != lastStage);
        return order;
    }

    @Test
    public void aTournamentPlaysItsEventsInOrderAndContinuesAfterARestart() throws Exception {
        Game game = Game.atMainMenu();
        GameScreen s = game.screen;
        newTournament(game, false, Game.LEFT, Game.UP);   // both wrap: column 4, row 5
        assertEquals(4, s.countryColumn);
        assertEquals(5, s.countryRow);
        // fire types the letter under the cursor, down/up move a row of 9, clear deletes
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.press(Game.UP);
        game.press(Game.UP);
        game.press(Game.FIRE);
        assertEquals("ajs", s.enteredName);
        game.press(Game.CLEAR);
        game.press(Game.LEFT_SOFT);
        assertEquals("aj", s.playerName);
        assertEquals(11, game.state());
        assertEquals(0, s.stageIndex);
        game.until(30, 100);
        game.press(Game.FIRE);
        assertEquals("start list", 33, game.state());
        assertTrue(MainMenuTest.textOnScreen(game).startsWith("ajusa"));
        game.press(Game.FIRE);
        shootClays(game, 15);
        game.press(Game.FIRE);          // new record 37 -> results 21 -> medal 18
        game.press(Game.FIRE);
        assertEquals("first place", 0, s.playerRow);
        assertEquals(18, game.state());
        game.press(Game.FIRE);
        assertEquals(1, s.goldCount);
        assertEquals(1, s.stageIndex);
        assertEquals(Arrays.asList(2, 4, 5, 6, 7, 8, 9, 3), playOnUntil(game, 3));
        assertEquals(1, s.eventGroup);

        // Switched off at the loading of stage 3; the main menu then offers continue (22) or a
        // new game (31, where no goes back), and continue resumes at stage 3.
        Game again = game.restart().toMainMenu();
        s = again.screen;
        again.press(Game.FIRE);
        assertEquals(22, again.state());
        again.press(Game.DOWN);
        again.press(Game.FIRE);
        assertEquals(31, again.state());
        again.press(Game.RIGHT_SOFT);
        assertEquals(22, again.state());
        again.press(Game.FIRE);
        assertEquals(11, again.state());
        assertEquals(3, s.stageIndex);
        assertEquals(1, s.goldCount);
        assertEquals("aj", s.playerName);
        assertEquals(4, s.countryColumn);
        assertEquals(5, s.countryRow);
        assertEquals("the men's tournament goes on to group 4", Arrays.asList(10), playOnUntil(again, 10));
        assertEquals(4, s.eventGroup);
    }

    @Test
    public void theMedalFollowsThePlaceInTheResults() throws Exception {
        Game game = Game.atMainMenu();
        GameScreen s = game.screen;
        newTournament(game, false);
        game.press(Game.LEFT_SOFT);
        // Clay again and again (set at the loading screen): 14200 is second in the table
        // (14600, 14200 | 14000, ...), 13800 third, 9000 last.
        int[][] plays = {{13, 1, 0, 1, 0}, {12, 2, 0, 1, 1}, {0, 9, 0, 1, 1}};
        for (int[] play : plays) {
            s.eventGroup = 0;
            s.stageIndex = 0;
            game.until(30, 100);
            game.press(Game.FIRE);
            game.press(Game.FIRE);
            shootClays(game, play[0]);
            assertEquals(21, game.state());
            assertEquals(play[1], s.playerRow);
            game.press(Game.FIRE);
            assertEquals(18, game.state());
            game.press(Game.FIRE);
            assertEquals(11, game.state());
            assertEquals("counts after place " + play[1], Arrays.asList(play[2], play[3], play[4]),
                    Arrays.asList(s.goldCount, s.silverCount, s.bronzeCount));
        }
    }

    @Test
    public void aWomensTournamentEndsAfterStage3WithTheMedalRecordAndTheCeremony() throws Exception {
        Game game = Game.atMainMenu();
        GameScreen s = game.screen;
        newTournament(game, true, Game.RIGHT, Game.DOWN);   // FIN
        game.press(Game.LEFT_SOFT);
        assertEquals("an empty name keeps the last one", "anon", s.playerName);
        s.eventGroup = 1;                   // the tournament has reached its last event
        s.stageIndex = 3;
        s.bronzeCount = 2;
        playTo(game, 18);               // strokes before the start: out (34), no medal
        game.press(Game.FIRE);
        assertEquals("medal record", 32, game.state());
        assertEquals(0, s.gameStarted);
        assertEquals("anonfin002", MainMenuTest.textOnScreen(game));
        game.press(Game.RIGHT_SOFT);
        assertEquals("no way back before the ceremony", 32, game.state());
        game.press(Game.FIRE);
        assertEquals("ceremony", 36, game.state());
        game.ticks(20);
        game.press(Game.FIRE);
        assertEquals(4, game.state());

        Game again = game.restart().toMainMenu();
        assertEquals(0, again.screen.ceremonyPending);
        again.press(Game.FIRE);
        assertEquals("the finished tournament is not offered again", 15, again.state());
    }
}
