import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the game canvas on the first start, shows it, and passes pause, resume and
 * destroy on to it as setPhase 1, 2 and 3.
 */
public class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            screen.setPhase(0);
        } else {
            Display.getDisplay(this).setCurrent(screen);
            screen.setPhase(2);
        }
    }

    protected void pauseApp() {
        if (screen != null)
            screen.setPhase(1);
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null)
            screen.setPhase(3);
    }
}
