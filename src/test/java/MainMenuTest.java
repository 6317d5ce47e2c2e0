/*
 * Tests the main menu by key input through Game: each test reaches the menu, moves the cursor with
 * choose, selects items and checks the state the game lands in. Some tests put their own text into
 * the canvas's string table with setString and then read a page back through textOnScreen, which
 * renders one frame into a Graphics that only records glyph regions. The tournament tests save
 * progress in one run and check it after Game.restart builds a second canvas on the same MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's items (state 4, strings 6..13) and the pages they open, by key input. */
public class MainMenuTest {
    /**
     * Item numbers as choose compares them with menuCursor; practice is item 1 and is chosen by
     * number where it is used.
     */
    static final int PLAY = 0, RECORD = 2, HELP = 3, OPTIONS = 4, ABOUT = 5, RULES = 6, EXIT = 7;

    @Test
    public void textPagesScrollWithUpAndDownAndBackReturnsToTheMenu() throws Exception {
        // item, page state, body string; 20 forced lines and a window of 8 leave 11 lines to scroll.
        int[][] pages = {{HELP, 5, 15}, {RULES, 7, 14}, {ABOUT, 8, 16}};
        for (int[] page : pages) {
            // Each page starts from a new game, so its string and cursor start afresh.
            Game game = Game.atMainMenu();
            setString(game, page[2], "l0^l1^l2^l3^l4^l5^l6^l7^l8^l9^l10^l11^l12^l13^l14^l15^l16^l17^l18^l19");
            choose(game, page[0]);
            assertEquals(page[1], game.state());
            // Twenty downs is more than the page can scroll, so the cursor has to stop at its last
            // window instead of going on.
            for (int i = 0; i < 20; i++)
                game.press(Game.DOWN);
            game.ticks(1);
            assertEquals("page " + page[1] + " scrolled to its last window", 11, game.screen.menuCursor);
            game.press(Game.UP);
            game.ticks(1);
            assertTrue("page " + page[1] + " scrolls back up", game.screen.menuCursor < 11);
            // Right soft is back on each of these pages and returns to the main menu (4).
            game.press(Game.RIGHT_SOFT);
            assertEquals(4, game.state());
        }
    }

    @Test
    public void aForcedBreakAtTheEndOrBeforeAWordTooWideForALineKeepsThePageDrawn() throws Exception {
        // A word taken to be wider than one line of the body font, so it cannot follow the line
        // before the break.
        String wide = "wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww";
        Game game = Game.atMainMenu();
        // A break as the very last character must still leave the line before it drawn.
        setString(game, 15, "l0^");
        choose(game, HELP);
        // Only the start is checked, since what follows the first line is not under test here.
        assertTrue(textOnScreen(game).startsWith("l0"));
        game.press(Game.RIGHT_SOFT);
        setString(game, 15, "l0^" + wide);
        choose(game, HELP);
        // The glyphs read back carry no line breaks, so both lines show joined.
        assertEquals("l0" + wide, textOnScreen(game));
    }

    @Test
    public void aboutPageShowsTheMidletVersionWhereItsTextHasHash() throws Exception {
        Game game = Game.atMainMenu();
        // The version comes from the JAD file the emulator was started with in Game.start.
        String version = game.midlet.getAppProperty("MIDlet-Version");
        assertEquals("MIDlet-Version of the running game (src/main/jad/GameMidlet.jad)", "1.0.0", version);
        // A '#' in the about text is replaced by the version, so "v#" must draw as "v1.0.0".
        setString(game, 16, "v#");
        choose(game, ABOUT);
        assertEquals(8, game.state());
        assertEquals("v" + version, textOnScreen(game));
    }

    @Test
    public void soundItemTurnsSoundOffAndOnAndEventMusicFollowsIt() throws Exception {
        Game game = Game.atMainMenu();
        assertTrue("title music played with sound on", game.screen.soundEnabled);
        choose(game, OPTIONS);
        assertEquals(6, game.state());
        game.press(Game.FIRE);
        assertFalse("sound off", game.screen.soundOn);
        // Fire turned sound off and left soft turns it on; the fire that follows turns it off
        // again before options is left.
        game.press(Game.LEFT_SOFT);
        assertTrue("sound on", game.screen.soundOn);
        game.press(Game.FIRE);
        game.press(Game.RIGHT_SOFT);
        assertEquals(4, game.state());
        // Practice, group 0, event 0: its intro (30), then the event starts its music.
        choose(game, 1);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        game.until(30, 100);
        game.press(Game.FIRE);
        assertEquals(12, game.state());
        // Sound was left off in options, so the event does not start its music.
        assertFalse("the event's music is off", game.screen.soundEnabled);
    }

    @Test
    public void savedTournamentIsReadBackAtTheNextStartAndShownInTheMedalRecord() throws Exception {
        Game game = Game.atMainMenu();
        beginTournament(game);
        Game again = game.restart().toMainMenu();
        assertEquals(1, again.screen.gameStarted);
        // The record set by hand in beginTournament was saved with the name and is read back by
        // the new canvas.
        assertEquals(1234, again.screen.records[0]);
        choose(again, RECORD);
        assertEquals(32, again.state());
        // Only glyphs are read: the name "ab", the flag code, then the gold, silver and bronze
        // counts 2, 0 and 0.
        assertEquals("name, flag code, gold, silver, bronze", "abfin200", textOnScreen(again));
        again.press(Game.RIGHT_SOFT);
        choose(again, PLAY);
        // With a tournament begun, play opens state 22 instead of the flag choice (15).
        assertEquals("a begun tournament is continued", 22, again.state());
    }

    @Test
    public void resetAsksThenClearsTheSavedProgressAndRecords() throws Exception {
        Game game = Game.atMainMenu();
        beginTournament(game);
        game = game.restart().toMainMenu();
        choose(game, OPTIONS);
        // Options item 1 is reset, which asks first in state 23.
        choose(game, 1);
        assertEquals(23, game.state());
        game.press(Game.RIGHT_SOFT);
        assertEquals("no returns to options", 6, game.state());
        choose(game, 1);
        // Left soft answers yes; the medal record page (32) then shows nothing.
        game.press(Game.LEFT_SOFT);
        assertEquals(32, game.state());
        assertEquals("the medal record is empty", "", textOnScreen(game));
        Game again = game.restart().toMainMenu();
        assertEquals(0, again.screen.gameStarted);
        // The reset record of event 0 is 0x39D0, not zero, and the name goes back to anon.
        assertEquals(0x39D0, again.screen.records[0]);
        assertEquals("anon", again.screen.playerName);
        assertEquals(0, again.screen.goldCount);
    }

    @Test
    public void exitNoReturnsToTheMenuAndYesEndsTheMidlet() throws Exception {
        Game game = Game.atMainMenu();
        choose(game, EXIT);
        assertEquals(9, game.state());
        // Right soft answers no.
        game.press(Game.RIGHT_SOFT);
        assertEquals(4, game.state());
        choose(game, EXIT);
        // The MIDlet ends on this tick; the emulator then shows its launcher, so no more ticks.
        game.screen.keyPressed(Game.LEFT_SOFT);
        game.screen.tick(Game.STEP_MS);
        // Once the game has ended the emulator's current MIDlet is no longer this one.
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** Moves the menu cursor to item and selects it. */
    static void choose(Game game, int item) {
        // item must be one the current menu has, or this loop does not end.
        while (game.screen.menuCursor != item)
            game.press(Game.DOWN);
        game.press(Game.FIRE);
    }

    /**
     * A new tournament: flag column 1, row 1 (FIN), player "ab". An event's record and a gold
     * medal are set by hand before the name is confirmed, which saves them with the rest.
     */
    static void beginTournament(Game game) {
        choose(game, PLAY);
        assertEquals(15, game.state());
        // Right and down move the flag cursor to column 1, row 1; the two fires choose it and open
        // name entry (13).
        game.press(Game.RIGHT);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertEquals(13, game.state());
        // These presses enter the name that later reads back as "ab".
        game.press(Game.FIRE);
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        game.screen.records[0] = 1234;
        game.screen.goldCount = 2;
        // Left soft confirms the name and saves, then the game loads (11).
        game.press(Game.LEFT_SOFT);
        assertEquals(11, game.state());
    }

    /** Puts text in the running game's string table; the shipped tables hold empty strings. */
    static void setString(Game game, int id, String text) throws Exception {
        // strings is declared in BaseCanvas, which GameScreen extends, so the field is looked up
        // there and opened by reflection.
        Field field = BaseCanvas.class.getDeclaredField("strings");
        field.setAccessible(true);
        String[] table = (String[]) field.get(game.screen);
        // The table grows to id + 1 only when needed; a copy is written back so the old array is
        // left as it was.
        String[] copy = new String[Math.max(table.length, id + 1)];
        System.arraycopy(table, 0, copy, 0, table.length);
        copy[id] = text;
        field.set(game.screen, copy);
    }

    /** The text one frame draws in the body fonts, read back from the glyphs it draws. */
    static String textOnScreen(Game game) {
        // The loop below treats frame n of this set as character n + 32, so frame 33 stands for
        // 'A'.
        final SpriteFrame[] font = game.screen.loadSpriteSet(0x0802);
        final StringBuilder text = new StringBuilder();
        game.screen.render(new Graphics() {
            // The base class prints an error for each call; these screens make only these.
            public void setColor(int rgb) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawImage(Image img, int x, int y, int anchor) {}
            public void setClip(int x, int y, int w, int h) {}

            // Each drawn region is matched to font frames by source position and size, and a match
            // appends that frame's character; frame 0, a space, is never checked, so spaces leave
            // no trace.
            public void drawRegion(Image src, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
                for (int n = 1; n < font.length; n++) {
                    if (font[n].sourceX == sx && font[n].sourceY == sy && font[n].width == w && font[n].height == h)
                        text.append((char) (n + 32));
                }
            }
        });
        return text.toString();
    }
}
