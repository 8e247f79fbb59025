import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet once per JVM on MicroEmulator's headless device (system class
 * loader, the manifest as its properties) and drives the running GameState with key codes.
 */
public final class Emulator {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static GameState game;

    /**
     * Synchronized so only one caller launches the emulator in this JVM.
     */
    public static synchronized GameState start() throws InterruptedException {
        if (game == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
                    "src/main/resources/META-INF/MANIFEST.MF", "GameMidlet" });
            // Polls for up to about 4 s (200 x 20 ms). If no canvas appears, game stays null, and
            // the next call launches again.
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
        // Digit keys report their character codes, so digit 2 becomes '2'.
        press('0' + digit);
    }

    /** Waits up to 15 s for the game to show the state; fails the test otherwise. */
    public static void expect(int state) throws InterruptedException {
        if (!waitFor(() -> GameState.menuState == state, 15000))
            throw new AssertionError("expected state " + state + ", state is " + GameState.menuState);
    }

    /**
     * Waits for the state and lets its screen paint a few frames (a key already down when a
     * screen opens does not count there), then presses the keys in turn.
     */
    public static void pressIn(int state, int... keyCodes) throws InterruptedException {
        expect(state);
        Thread.sleep(300);
        for (int k : keyCodes)
            press(k);
    }

    /**
     * From the first screen, like a new player: skips the intro, answers "no" to sound, types the
     * name on the digit keys (distinct digits, one letter each) and starts: ends on the main menu.
     */
    public static GameState toMainMenu(int... nameDigits) throws InterruptedException {
        GameState g = start();
        pressIn(45, SELECT);
        pressIn(7, DOWN, SELECT);
        pressIn(40, SELECT);
        pressIn(37, SELECT);
        // Only waits for the name screen; the digits are typed one press each.
        pressIn(30);
        for (int d : nameDigits)
            pressDigit(d);
        press(SELECT);
        pressIn(4, SELECT);
        expect(2);
        return g;
    }

    /** From the main menu: play, normal or practice mode, start; ends on the level select (16). */
    public static void toLevelSelect(boolean practice) throws InterruptedException {
        pressIn(2, SELECT);
        expect(36);
        // DOWN toggles the mode, so it is pressed only when the current mode (gameMode 1 =
        // practice) is not the one wanted.
        if ((GameScreen.gameMode == 1) != practice)
            pressIn(36, DOWN);
        pressIn(36, SELECT);
        pressIn(35, SELECT);
        expect(16);
    }

    /**
     * Waits for play (13), then sets GameState.levelWon (won or not) and levelOver itself,
     * even while the route tour still runs; the game's next tick ends the level on these flags.
     */
    public static void endLevel(boolean won) throws InterruptedException {
        expect(13);
        // levelWon is written before levelOver, so a tick that sees levelOver finds the result
        // already set.
        GameState.levelWon = won;
        GameState.levelOver = true;
    }

    /**
     * Shared by every test in the JVM: only the first playLevel creates the player and turns hints
     * off.
     */
    private static boolean playing;

    /**
     * Plays the level (first row) from the level select up to the running clock; returns its
     * first blob's GameState.unitStats row. The first call starts like a new player, turns the
     * hints off (no tutorial dialog stops play) and opens the normal-mode level select; later calls
     * first leave the level played before.
     */
    public static int[] playLevel(int level) throws InterruptedException {
        if (!playing) {
            toMainMenu(2, 3);
            hintsOff();
            toLevelSelect(false);
            playing = true;
        } else {
            leaveLevel();
        }
        play(level);
        // Returns the row array itself, not a copy.
        return GameState.unitStats[0];
    }

    /** From the main menu: options, hints (the last item) off, back. */
    private static void hintsOff() throws InterruptedException {
        pressIn(2, DOWN, SELECT);
        // UP from the first item reaches the last one, hints.
        pressIn(23, UP, SELECT);
        if (GameScreen.dialogsEnabled)
            throw new AssertionError("hints still on");
        pressIn(23, SOFT_RIGHT);
        expect(2);
    }

    /**
     * From the level select: moves the cursor to the level (first row), selects it, waits through
     * loading and starts with '5'; returns when the blobs are ready and the clock runs.
     */
    private static void play(int level) throws InterruptedException {
        pressIn(16);
        // At most 10 moves of 400 ms each; the cursor must then be on the level.
        for (int i = 0; i < 10 && GameScreen.curDigit != level; i++)
            press(GameScreen.curDigit < level ? RIGHT : LEFT);
        if (GameScreen.curDigit != level)
            throw new AssertionError("level select cursor on " + GameScreen.curDigit + ", not " + level);
        press(SELECT);
        pressIn(13, '5');
        if (!waitFor(() -> game.playerReady && game.transformDone, 15000))
            throw new AssertionError("play did not start");
    }

    /** Back to the level select from play (13, quitting through the pause menu), a lost (24) or a won level (22). */
    private static void leaveLevel() throws InterruptedException {
        // From play, quitting goes through the pause menu's confirmations before the level select
        // returns.
        if (GameState.menuState == 13) {
            pressIn(13, SOFT_RIGHT);
            pressIn(11, SELECT);
            pressIn(43, UP, SELECT);
            pressIn(10, DOWN, SELECT);
        } else if (GameState.menuState == 24) {
            pressIn(24, DOWN, SELECT);
            pressIn(19, SELECT);
        } else if (GameState.menuState == 22) {
            pressIn(22, SOFT_RIGHT);
        }
        expect(16);
    }

    /** Holds the key down until the condition holds (up to ms), then releases it; returns whether it held. */
    public static boolean holdUntil(int keyCode, Condition c, long ms) throws InterruptedException {
        // The key is pressed outside the try; the finally releases it even when waiting is
        // interrupted.
        game.keyPressed(keyCode);
        try {
            return waitFor(c, ms);
        } finally {
            game.keyReleased(keyCode);
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits up to ms milliseconds for the condition; returns whether it came true. */
    public static boolean waitFor(Condition c, long ms) throws InterruptedException {
        // The condition is checked at least once, even when ms is 0.
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        return true;
    }
}
