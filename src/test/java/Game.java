import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test driver: starts GameMidlet in MicroEmulator's headless emulator, takes over the game's
 * clock (the game thread stops, each tick runs with a fixed step) and presses keys as the
 * emulator sends them.
 */
final class Game {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;
    static final int STEP_MS = 60;

    final MIDlet midlet;
    final GameScreen screen;

    private Game(MIDlet midlet, GameScreen screen) {
        this.midlet = midlet;
        this.screen = screen;
        screen.stopLoop();
    }

    /** Starts GameMidlet as the emulator does and returns its running game. */
    static Game start() throws InterruptedException {
        Headless.main(new String[] {"--appclassloader", "system", "GameMidlet", "--propertiesjad", "src/main/jad/GameMidlet.jad"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && Display.getDisplay(m).getCurrent() instanceof GameScreen)
                return new Game(m, (GameScreen) Display.getDisplay(m).getCurrent());
            Thread.sleep(20);
        }
        throw new AssertionError("GameMidlet did not show its GameScreen");
    }

    /** Starts the game and goes through the language menu, the sound prompt (yes) and the title. */
    static Game atMainMenu() throws InterruptedException {
        return start().toMainMenu();
    }

    /** From the start of a run: the language menu, the sound prompt (yes) and the title. */
    Game toMainMenu() {
        until(2, 200);
        press(FIRE);
        press(LEFT_SOFT);
        press(FIRE);
        if (state() != 4)
            throw new AssertionError("state " + state() + ", expected the main menu");
        return this;
    }

    /**
     * Practice from the main menu: group 0 (24), then for each number that many downs and select
     * (3 opens the athletics sub-menu 27); then the event's loading, intro and play.
     */
    static Game practice(int... downs) throws InterruptedException {
        Game game = atMainMenu();
        game.press(DOWN);
        game.press(FIRE);
        game.press(FIRE);
        for (int n : downs) {
            for (int i = 0; i < n; i++)
                game.press(DOWN);
            game.press(FIRE);
        }
        if (game.state() != 11)
            throw new AssertionError("state " + game.state() + ", expected loading");
        game.until(30, 40);
        game.press(FIRE);
        if (game.state() != 12)
            throw new AssertionError("state " + game.state() + ", expected the event");
        return game;
    }

    /** A second run of the game on the same phone: a new canvas that loads what the first saved. */
    Game restart() {
        GameScreen again = new GameScreen(midlet);
        again.setPhase(0);
        return new Game(midlet, again);
    }

    int state() {
        return screen.screenState;
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++)
            screen.tick(STEP_MS);
    }

    /** Runs ticks until the game is in the given state; fails after limit ticks. */
    void until(int state, int limit) {
        for (int i = 0; i < limit && state() != state; i++)
            screen.tick(STEP_MS);
        if (state() != state)
            throw new AssertionError("state " + state() + ", expected " + state);
    }

    /** Presses and releases a key; the game sees it on the next tick. */
    void press(int keyCode) {
        screen.keyPressed(keyCode);
        screen.tick(STEP_MS);
        screen.keyReleased(keyCode);
        screen.tick(STEP_MS);
    }
}
