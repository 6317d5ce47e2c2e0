import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * Practice (main menu item 1): the group menus 14, 24-28 choose an event, which loads (11), shows
 * its intro (30), is played (12), ends on a practice results screen and returns to its group's menu.
 */
public class PracticeTest {
    private static final int FIRE = Game.FIRE, UP = Game.UP, DOWN = Game.DOWN, LEFT = Game.LEFT,
            RIGHT = Game.RIGHT;

    @Test
    public void eventsChosenInEachGroupAreLoadedPlayedAndReturnToTheGroupMenu() throws Exception {
        Game game = Game.atMainMenu();
        openPractice(game);

        choose(game, 24, 0, 1);
        playAndReturn(game, 1, 14, FIRE, LEFT, RIGHT);
        choose(game, 25, 1, 0);
        playAndReturn(game, 3, 14, UP);
        choose(game, 24, 0, 3);
        choose(game, 27, 3, 1);
        playAndReturn(game, 5, 27, FIRE);
        // The event comes back to its sub-menu, which chooses the next one directly.
        choose(game, 27, 3, 2);
        playAndReturn(game, 6, 27, FIRE, LEFT, RIGHT, UP);
        // Leaving the sub-menu puts the group back to 0, so the group's own events return to 14.
        game.press(Game.RIGHT_SOFT);
        assertEquals(24, game.state());
        choose(game, 24, 0, 2);
        playAndReturn(game, 2, 14, FIRE, LEFT, RIGHT, UP);
        choose(game, 26, 2, 0);
        choose(game, 28, 4, 0);
        playAndReturn(game, 10, 28, LEFT);
    }

    @Test
    public void theGroupMenusReachTheThirteenEventsOnceEachAndNoneBeyond() throws Exception {
        Game game = Game.atMainMenu();
        // Key paths from the practice menu 14. Past its last item a menu wraps to the first (DOWN)
        // and UP from the first item goes to the last, so the item counts show at both ends.
        int[][] paths = {
            {FIRE, DOWN, DOWN, DOWN, DOWN, FIRE},                        // 24 item 0 (wrapped)
            {FIRE, DOWN, FIRE},                                          // 24 item 1
            {FIRE, DOWN, DOWN, FIRE},                                    // 24 item 2
            {DOWN, FIRE, FIRE},                                          // 25
            {FIRE, UP, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE},  // 24 item 3 (UP), 27 item 0 (wrapped)
            {FIRE, UP, FIRE, DOWN, FIRE},
            {FIRE, UP, FIRE, DOWN, DOWN, FIRE},
            {FIRE, UP, FIRE, DOWN, DOWN, DOWN, FIRE},
            {FIRE, UP, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE},
            {FIRE, UP, FIRE, UP, FIRE},                                  // 27 item 5 (UP)
            {UP, FIRE, FIRE, DOWN, DOWN, DOWN, FIRE},                    // 14 item 2 (UP), 26, 28 item 0 (wrapped)
            {UP, FIRE, FIRE, DOWN, FIRE},
            {UP, FIRE, FIRE, UP, FIRE},                                  // 28 item 2 (UP)
        };
        int[] stages = new int[paths.length];
        for (int i = 0; i < paths.length; i++) {
            openPractice(game);
            for (int key : paths[i])
                game.press(key);
            assertEquals("loading after path " + i, 11, game.state());
            stages[i] = game.screen.stageIndex;
            game.until(30, 40);
            game.press(FIRE);
            assertEquals(12, game.state());
            assertEquals(stages[i], game.screen.stageIndex);
            // Out through the pause menu's last item (quit) and its confirm, to the main menu.
            game.press(Game.RIGHT_SOFT);
            game.press(UP);
            game.press(FIRE);
            game.press(Game.LEFT_SOFT);
            assertEquals(4, game.state());
        }
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12]", Arrays.toString(stages));
    }

    /** From the main menu to the practice group menu, 14. */
    private static void openPractice(Game game) {
        game.press(DOWN);
        game.press(FIRE);
        assertEquals(14, game.state());
    }

    /**
     * Opens the menu (state) from 14 if needed, checks the group it set, then moves the cursor to
     * the item and selects it.
     */
    private static void choose(Game game, int menu, int group, int item) {
        if (game.state() == 14) {
            for (int i = 0; i < 3 && game.screen.menuCursor != menu - 24; i++)
                game.press(DOWN);
            game.press(FIRE);
        }
        assertEquals(menu, game.state());
        assertEquals("group", group, game.screen.eventGroup);
        for (int i = 0; i < 6 && game.screen.menuCursor != item; i++)
            game.press(DOWN);
        game.press(FIRE);
    }

    /**
     * The chosen event loads and shows its intro; it is played with the keys in turn until it
     * ends on a practice results screen, which goes back to the given menu.
     */
    private static void playAndReturn(Game game, int stage, int menu, int... keys) {
        assertEquals("loading", 11, game.state());
        assertEquals("stageIndex", stage, game.screen.stageIndex);
        game.until(30, 40);
        game.press(FIRE);
        assertEquals("event " + stage, 12, game.state());
        for (int i = 0; game.state() == 12; i++) {
            if (i == 1500)
                fail("event " + stage + " did not end");
            game.press(keys[i % keys.length]);
        }
        // A key still down when the event ends may confirm its first results screen at once.
        String seen = "";
        for (int i = 0; i < 3 && Arrays.asList(19, 20, 21, 29, 34, 35, 38).contains(game.state()); i++) {
            seen += " " + game.state();
            game.press(FIRE);
        }
        assertEquals("menu after event " + stage + ", through" + seen, menu, game.state());
        assertEquals("stageIndex", stage, game.screen.stageIndex);
    }
}
