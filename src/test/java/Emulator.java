import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet once per JVM on MicroEmulator's headless device (system class
 * loader, the manifest as its properties) and drives the running GameState with key codes.
 */
public final class Emulator {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static GameState game;

    public static synchronized GameState start() throws InterruptedException {
        if (game == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
                    "src/main/resources/META-INF/MANIFEST.MF", "GameMidlet" });
            for (int i = 0; i < 200 && GameCanvas.instance == null; i++)
                Thread.sleep(20);
            game = (GameState) GameCanvas.instance;
        }
        return game;
    }

    /** Presses and releases a key, leaving a few ticks for the game to see it. */
    public static void press(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        Thread.sleep(200);
        game.keyReleased(keyCode);
        Thread.sleep(200);
    }

    public static void pressDigit(int digit) throws InterruptedException {
        press('0' + digit);
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits up to ms milliseconds for the condition; returns whether it came true. */
    public static boolean waitFor(Condition c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        return true;
    }
}
