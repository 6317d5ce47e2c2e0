/*
 * Boots a new game and walks its first screens by key: language menu (2), sound prompt (1), title
 * (3) with sound on, then the main menu (4).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughLanguageSoundAndTitleToTheMainMenu() throws Exception {
        Game game = Game.start();
        game.until(2, 200);
        game.press(Game.FIRE);
        assertEquals("sound prompt", 1, game.state());
        game.press(Game.LEFT_SOFT);
        assertEquals("title", 3, game.state());
        assertEquals("sound on", true, game.screen.soundOn);
        game.press(Game.FIRE);
        assertEquals("main menu", 4, game.state());
        // Only a change of cursor is checked, not which item it moves to.
        int cursor = game.screen.menuCursor;
        game.press(Game.DOWN);
        assertNotEquals(cursor, game.screen.menuCursor);
    }
}
