import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Events 0 (clay shooting) and 1 (archery), played with keys through practice and the tournament.
 * Clay: each clay flies through alignmentScore's bands below its launcher; a shot is worth 0..10 x
 * 100, 15 shots or the 40 s timer end it. Archery: the cursor is moved onto the target (centre
 * 64,34 before the shot), the ring by distance is worth 100/80/60/40/20, a miss or the 10 s arrow
 * timer scores nothing, 6 arrows end it.
 */
public class ShootingArcheryTest {
    private static final int CENTRE_X = 64, CENTRE_Y = 34;

    /** A tap: pressed and released before one tick, so the game sees it exactly once. */
    private static void tap(Game game, int key) {
        game.screen.keyPressed(key);
        game.screen.keyReleased(key);
        game.ticks(1);
    }

    /** Main menu -> practice (14) -> group 0 (24) -> item -> loading (11) -> intro (30) -> play. */
    private static void practice(Game game, int item) {
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        group0(game, item);
    }

    /** Practice menu (14) -> group 0 (24) -> item -> loading (11) -> intro (30) -> play. */
    private static void group0(Game game, int item) {
        assertEquals(14, game.state());
        assertEquals(0, game.screen.menuCursor);
        game.press(Game.FIRE);
        assertEquals(24, game.state());
        for (int i = 0; i < item; i++)
            game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals(11, game.state());
        assertEquals(item, game.screen.stageIndex);
        game.until(30, 100);
        game.press(Game.FIRE);
        assertEquals(12, game.state());
    }

    /**
     * Plays clay shooting to its end: each clay is shot on the first tick it is at least drop px
     * below its launcher, or never when drop is negative.
     */
    private static void shootClays(Game game, int drop) {
        GameScreen s = game.screen;
        for (int i = 0; i < 1500 && game.state() == 12; i++) {
            int fallen = s.actors[4][2] - s.actors[s.launcherIndex][2];
            if (drop >= 0 && s.actors[3][6] == 3 && s.actors[3][10] == 0 && fallen >= drop)
                tap(game, Game.FIRE);
            else
                game.ticks(1);
        }
    }

    /**
     * Plays archery to its end, aiming each arrow (by its number 1..6) at a distance from the
     * centre; returns how many miss / time-up prompts had to be confirmed.
     */
    private static int shootArrows(Game game, int[] aimX, int[] wantedRing) {
        GameScreen s = game.screen;
        int prompts = 0;
        for (int i = 0; i < 3000 && game.state() == 12; i++) {
            int arrow = s.actors[1][14] - 1;
            int dx = s.actors[2][1] - (CENTRE_X + aimX[arrow]), dy = s.actors[2][2] - CENTRE_Y;
            int distance = (int) Math.sqrt((s.actors[2][1] - CENTRE_X) * (s.actors[2][1] - CENTRE_X) + dy * dy);
            int ring = distance <= 3 ? 0 : distance <= 15 ? distance / 4 : distance <= 21 ? 4 : -1;
            if (s.attemptFailed && s.actors[1][4] >= 35) {
                tap(game, Game.FIRE);
                prompts++;
            }
            else if (!s.aimingEnabled || s.actors[1][10] != 0 || s.attemptFailed)
                game.ticks(1);
            else if (Math.abs(dx) > 2)
                tap(game, dx > 0 ? Game.LEFT : Game.RIGHT);
            else if (Math.abs(dy) > 2)
                tap(game, dy > 0 ? '2' : '8');
            else if (ring == wantedRing[arrow])
                tap(game, '5');
            else
                game.ticks(1);   // the cursor sways; wait for the ring
        }
        return prompts;
    }

    @Test
    public void tournamentPlaysClayThenArcheryAndKeepsTheNewRecords() throws Exception {
        Game game = Game.atMainMenu();
        game.press(Game.FIRE);          // new tournament: country 15, gender 16, name 13
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        game.press(Game.LEFT_SOFT);
        game.until(30, 100);
        assertEquals(0, game.screen.stageIndex);
        assertEquals(14800, game.screen.records[0]);
        game.press(Game.FIRE);          // intro -> start list 33 -> play
        game.press(Game.FIRE);
        assertEquals(12, game.state());

        // Every clay shot 30 px below its launcher, the centre band: 15 x 10 x 100.
        shootClays(game, 21);
        assertEquals(15, game.screen.actors[3][12]);
        assertEquals(15000, game.screen.score);
        assertEquals("beats 14800: the celebration", 37, game.state());
        game.press(Game.FIRE);
        assertEquals(15000, game.screen.records[0]);
        assertEquals("results table, the player on top", 21, game.state());
        assertEquals(0, game.screen.playerRow);
        assertEquals(15000, game.screen.rowScores[0]);
        game.press(Game.FIRE);          // medal 18 -> next event
        assertEquals(18, game.state());
        game.press(Game.FIRE);
        assertEquals(11, game.state());
        assertEquals(1, game.screen.stageIndex);
        game.until(30, 100);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertEquals(12, game.state());

        // Six arrows in the centre ring: 6 x 100, kept in tenths as 6000 against 5800.
        assertEquals(0, shootArrows(game, new int[6], new int[6]));
        assertEquals(600, game.screen.score);
        assertEquals(37, game.state());
        game.press(Game.FIRE);
        assertEquals(6000, game.screen.records[1]);
        assertEquals(21, game.state());

        Game again = game.restart();
        assertEquals("saved", 15000, again.screen.records[0]);
        assertEquals(6000, again.screen.records[1]);
    }

    @Test
    public void practiceClayScoresByWhereTheClayIsShotAndEndsWhenTimeRunsOut() throws Exception {
        Game game = Game.atMainMenu();
        practice(game, 0);
        // Shot 35 px below the launcher, past the centre: band 6 of alignmentScore, 15 x 600.
        shootClays(game, 35);
        assertEquals(15, game.screen.actors[3][12]);
        assertEquals(9000, game.screen.score);
        assertEquals("practice results", 21, game.state());
        assertEquals("practice keeps no record", 14800, game.screen.records[0]);
        game.ticks(1);
        assertEquals("the result in the table's scale, as the tournament keeps it", 9000, game.screen.rowScores[0]);
        game.press(Game.FIRE);
        assertEquals(14, game.state());

        // No shot at all: the 40 s timer ends the event with nothing scored.
        group0(game, 0);
        shootClays(game, -1);
        assertTrue(game.screen.timeLeft <= 0);
        assertEquals(0, game.screen.actors[3][12]);
        assertEquals(0, game.screen.score);
        assertEquals(21, game.state());
    }

    @Test
    public void practiceArcheryScoresByRingAndAMissScoresNothing() throws Exception {
        Game game = Game.atMainMenu();
        practice(game, 1);
        // Arrow 1 aimed 30 px right of the centre misses (the miss prompt, then confirm); arrows
        // 2..6 in ring 1 (4..7 px) are worth 80 each.
        assertEquals(1, shootArrows(game, new int[] {30, 5, 5, 5, 5, 5}, new int[] {-1, 1, 1, 1, 1, 1}));
        assertEquals(6, game.screen.actors[1][14]);
        assertEquals(400, game.screen.score);
        assertEquals(21, game.state());
        assertEquals(5800, game.screen.records[1]);
        game.press(Game.FIRE);
        assertEquals(14, game.state());
    }
}
