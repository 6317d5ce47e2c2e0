/*
 * Tests the in-event pause menu (state 10) in rowing and the long jump: opening it by right soft
 * or by pausing the MIDlet, continuing, restarting, toggling sound and quitting, and a race that
 * runs out of time. The race clock and the boat's position are read from the canvas to show that
 * pausing freezes them and restarting resets them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class PauseTest {
    /** Practice, group 0, item 2: the rowing event (stage 2), loaded and started. */
    private static Game inRowing() throws InterruptedException {
        return Game.practice(2);
    }

    /** The race clock in hundredths of a second. */
    private static int clock(Game game) {
        // For example 12 seconds and 34 hundredths give 1234.
        return game.screen.clockSeconds * 100 + game.screen.centiseconds;
    }

    @Test
    public void pausesContinuesRestartsTogglesSoundAndQuitsAnEvent() throws Exception {
        Game game = inRowing();
        game.ticks(120);
        assertTrue("the race clock runs", clock(game) > 0);

        game.press(Game.RIGHT_SOFT);
        assertEquals("pause menu", 10, game.state());
        int clock = clock(game), position = game.screen.actors[3][1];
        game.ticks(20);
        assertEquals("clock stopped", clock, clock(game));
        game.press(Game.FIRE);
        assertEquals("continue", 12, game.state());
        // The press's own ticks may move the clock on, but by less than 20 hundredths.
        assertTrue("clock kept", clock(game) >= clock && clock(game) < clock + 20);
        assertTrue("boat kept", game.screen.actors[3][1] >= position);

        game.press(Game.RIGHT_SOFT);
        // Pause menu item 1 is restart, which loads the same event again (11).
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals("restart loads", 11, game.state());
        game.until(30, 40);
        assertFalse("restart flag used up", GameScreen.restartRequested);
        game.press(Game.FIRE);
        assertEquals("restarted event", 12, game.state());
        assertEquals("same event", 2, game.screen.stageIndex);
        assertEquals("clock afresh", 0, game.screen.clockSeconds);
        assertEquals("boat at the start again", -1, game.screen.actors[3][4]);

        game.press(Game.RIGHT_SOFT);
        // Item 2 toggles sound; a second fire toggles it back and the menu stays open.
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals("sound off", false, game.screen.soundOn);
        game.press(Game.FIRE);
        assertEquals("sound on", true, game.screen.soundOn);
        assertEquals("still paused", 10, game.state());

        // Item 3 is quit, which asks to confirm in state 17.
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals("quit asks", 17, game.state());
        game.press(Game.RIGHT_SOFT);
        assertEquals("no: back to the pause menu", 10, game.state());
        // After "no" three downs are needed to reach quit again, so the cursor is back on the
        // first item.
        for (int i = 0; i < 3; i++)
            game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.press(Game.LEFT_SOFT);
        assertEquals("yes: main menu", 4, game.state());

        // Quitting leaves practice usable: down and fire open its menu (14).
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals("practice again after quitting", 14, game.state());
    }

    /** In a jump event (group 0, item 3, item 2: stage 6) the pause menu also frees stageSpriteSets[0]. */
    @Test
    public void hidingTheGameDuringAnEventOpensThePauseMenu() throws Exception {
        Game game = Game.practice(3, 2);
        assertEquals("long jump", 6, game.screen.stageIndex);
        game.ticks(100);
        // Pausing through the emulator stands for the game being hidden; GameMidlet passes it on
        // as setPhase(1).
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        assertEquals("hidden: pause menu", 10, game.state());
        game.ticks(20);
        assertEquals("stays paused", 10, game.state());
        assertEquals("jump event's background freed while paused", null, game.screen.stageSpriteSets[0]);
        game.press(Game.FIRE);
        assertEquals("continue", 12, game.state());
        assertTrue("background back", game.screen.stageSpriteSets[0] != null);
    }

    /** The rowing race is left alone until its clock passes 35 seconds. */
    @Test
    public void aRaceWhoseTimeRunsOutShowsTimeUpAndGoesBackToPractice() throws Exception {
        Game game = inRowing();
        // No key is pressed: up to 800 ticks of 60 ms, 48 s of game time, to reach time up (38).
        game.until(38, 800);
        assertEquals("time up at 35 s", 35, game.screen.clockSeconds);
        // Left soft leaves time up for the practice menu.
        game.press(Game.LEFT_SOFT);
        assertEquals("practice menu", 14, game.state());
        assertEquals("no place in the results", -1, game.screen.playerRow);
    }
}
