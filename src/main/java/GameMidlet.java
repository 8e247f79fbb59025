import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** MIDlet start class: creates the game once and forwards the life cycle as events. */
public final class GameMidlet extends MIDlet {

    private GameState game;

    protected void startApp() {
        // startApp runs again after every pauseApp. The game is built once, and later calls only
        // resume it through event 2.
        if (game == null) {
            game = new GameState(this);
            game.start();
        } else {
            game.raiseEvent(2);
        }
        // The canvas is set current on every start so it is shown again after a pause.
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
        game.raiseEvent(1);
    }

    protected void destroyApp(boolean unconditional) {
        // Event 3 only ends the tick loop.
        game.raiseEvent(3);
    }
}
