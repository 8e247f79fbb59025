import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The screens (menus, text pages, results), the play HUD and dialogs, the object logic and the
 * menu/progress statics. Instance: GameState.behaviors. Each drawX(Graphics) draws its screen and
 * handles its keys (GameState.update runs only states 12, 13 and 39).
 *
 * state - screen - leads to
 *  44 - drawFadeIn (first; loads record 4 and the last slot) - 45 (select: 7)
 *  45 - drawLogo (team name) - 1 (select: 7)
 *   1 - drawSplashFade (team name fades out) - 3 (select: 7)
 *   3 - drawBigSplash (game title) - 0 (select: 7)
 *   0 - drawFadeOut (title fades out) - 7
 *   7 - drawSoundToggle (sound yes/no, sets soundEnabled) - 40
 *  40 - drawTitleMenu (title, "Press 5 to start") - 37 on the first run or with no player, else 34; back: 8
 *  34 - drawPlayersMenu (three player slots, delete player) - used slot: 4; empty slot: 37; delete: 33; back: 40
 *  37 - drawNameEntry (new player, how to type) - 30; back: 34
 *  30 - drawNameInput (typing the name) - 4 (slot created and saved); back on an empty name: 37
 *  33 - drawConfirmReset (delete a player?) - 34
 *   4 - drawStartSelect (player hub; 28 returns here) - start: 2; change player: 34; back: 34
 *   2 - drawMainMenu - play: 36; options: 23; high scores: 31/38; times: 29/38; help and about: 32;
 *       more games (when catalogEnabled): 28; credits: 5; exit: 8; back: 4
 *  28 - paintCatalogPage (catalog page, GameState) - 4
 *  36 - drawModeMenu (normal = mode 0 / practice = mode 1) - 35; back: 2
 *  35 - drawModeInfo (the chosen mode's rules, start) - 39; back: 36
 *  39 - drawHelpScreen (controls while resetResources runs 30 ticks) - 16 (GameState.update)
 *  16 - drawLevelSelect (rows up to maxRow; progress, score, time) - 12; back: 2
 *  12 - drawLevelInfo (level loading, 60 ticks) - 13 (GameState.update)
 *  13 - play (GameState) - won: 22; lost: 24 (mode 0) / 42 (mode 1); back or hidden: 11 (mode 0) / 41 (mode 1)
 *  14 - interrupted screen (GameState, string 35) - the saved state (13 -> 11)
 *  11 - drawTutorialMenu (pause in mode 0: the goal of the game) - select: 43; back: 13
 *  41 - drawRecordMenu (pause in mode 1: level records) - select: 43; back: 13
 *  43 - drawPauseMenu (resume, restart, quit) - 13 / 12 / 10; back: 13
 *  10 - drawQuitMenu (quit the level?) - yes: 16; no or back: 43
 *  22 - drawWonMenu (won: time left, blob kept, bonus, score, new record, new row) - next level: 12 (or 16); back: 16
 *  24 - drawLostMenu (lost, mode 0) - retry: 12; quit or back: 19
 *  42 - drawPracticeLostMenu (lost, mode 1) - retry: 12; quit or back: 19
 *  19 - drawGameOverMenu (game over summary) - 16
 *  23 - drawOptionsMenu (sound, vibration, volume, hints; saved with the slot) - volume: 6; back: 2
 *   6 - drawVolumeMenu (volume 0..100) - 23
 *  31 - drawHighScores (highScores with the names of the slots) - 2
 *  29 - drawTimeMenu (bestTimes of the cleared levels) - 2
 *  38 - drawEmptyMenu (a list with nothing yet) - 2
 *  32 - drawAboutMenu (help, about) - 9; back: 2
 *   9 - drawAboutText (help or about page; '#' = MIDlet-Version) - 32
 *   5 - drawCreditsMenu (credits page) - 2
 *   8 - drawExitMenu (exit page) - select: the MIDlet ends (Sprite.run); back: the screen it came from
 */
public final class GameScreen {

    // ---- string table ids (res/21504, line n = getString(n)) ----
    public static final int S_TITLE = 0;
    public static final int S_TEAM = 1;
    public static final int S_PRESENTS = 2;
    public static final int S_SOUND_Q = 3;
    public static final int S_YES = 4;
    public static final int S_NO = 5;
    public static final int S_PLAYERS = 6;
    public static final int S_EMPTY_SLOT = 7;
    public static final int S_DELETE_PLAYER = 8;
    public static final int S_DELETE_WHICH = 9;
    public static final int S_CANCEL = 10;
    public static final int S_DELETE_Q = 11;
    public static final int S_NEW_PLAYER = 12;
    public static final int S_NAME_HELP = 13;
    public static final int S_YOUR_NAME = 14;
    public static final int S_HELLO = 15;
    public static final int S_START = 16;
    public static final int S_CHANGE_PLAYER = 17;
    public static final int S_MAIN = 18;
    public static final int S_PLAY = 19;
    public static final int S_OPTIONS = 20;
    public static final int S_HIGH_SCORES = 21;
    public static final int S_TIMES = 22;
    public static final int S_HELP_ABOUT = 23;
    public static final int S_CREDITS = 24;
    public static final int S_EXIT = 25;
    public static final int S_MORE_GAMES = 26;
    public static final int S_MODE = 27;
    public static final int S_NORMAL = 28;
    public static final int S_PRACTICE = 29;
    public static final int S_NORMAL_TEXT = 30;
    public static final int S_PRACTICE_TEXT = 31;
    public static final int S_HOW_TO = 32;
    public static final int S_HELP_SHORT = 33;
    public static final int S_PLEASE_WAIT = 34;
    // Line 35 (fixed) is the interrupted screen (14), drawn by GameState.
    public static final int S_ROW = 36;
    public static final int S_LEVEL = 37;
    public static final int S_KEPT = 38;
    public static final int S_SCORE = 39;
    public static final int S_TIME_LEFT = 40;
    public static final int S_NOT_PLAYED = 41;
    public static final int S_LOADING = 42;
    public static final int S_VOLUME_TITLE = 77;
    public static final int S_TIME_LIMIT = 43;
    public static final int S_SOUND = 44;
    public static final int S_VIBRATION = 45;
    public static final int S_VOLUME = 46;
    public static final int S_HINTS = 47;
    public static final int S_ON = 48;
    public static final int S_OFF = 49;
    public static final int S_NOTHING = 50;
    public static final int S_HELP = 51;
    public static final int S_ABOUT = 52;
    public static final int S_HELP_TEXT = 53;
    public static final int S_ABOUT_TEXT = 54;
    public static final int S_CREDITS_TEXT = 55;
    public static final int S_EXIT_TEXT = 56;
    public static final int S_PAUSED = 57;
    public static final int S_RESUME = 58;
    public static final int S_RESTART = 59;
    public static final int S_QUIT = 60;
    public static final int S_QUIT_Q = 61;
    public static final int S_GOAL_TEXT = 62;
    public static final int S_RECORD = 63;
    public static final int S_YOUR_BEST = 64;
    public static final int S_WON = 65;
    public static final int S_BONUS = 66;
    public static final int S_NEW_RECORD = 67;
    public static final int S_NEW_ROW = 68;
    public static final int S_NEXT = 69;
    public static final int S_LOST = 71;
    public static final int S_RETRY = 72;
    public static final int S_PRACTICE_OVER = 73;
    public static final int S_NOT_SAVED = 74;
    public static final int S_GAME_OVER = 75;
    public static final int S_CLEARED = 76;
    public static final int S_TRY_AGAIN = 78;
    /** Fixed: the start prompt of play (and of the title screen). */
    public static final int S_PRESS_5 = 96;
    // Tutorial dialog n (n < 14) is line DIALOG_BASE + n: DIALOG_BASE (100) is declared with the
    // play members below; lines 100..113.
    // Line 126 (fixed) is the catalog page (28), drawn by GameState.paintCatalogPage.

    // ---- key bits of one paint ----
    private static final int K_UP = 1;
    private static final int K_DOWN = 2;
    private static final int K_LEFT = 4;
    private static final int K_RIGHT = 8;
    private static final int K_SELECT = 16;
    private static final int K_BACK = 32;
    private static final int K_FIVE = 64;
    private static final int K_CLEAR = 128;
    private static final int K_DIGIT0 = 256;

    private static final int MENU_SELECT = 1;
    private static final int MENU_BACK = 2;

    private static final int COLOR_TITLE = 0xFFE080;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_MARK = 0xFFFF00;
    private static final int COLOR_DIM = 0x9090B0;
    private static final int COLOR_BAR = 0x4040A0;

    /** Multi-tap letters of the digit keys 0..9. */
    private static final String[] TAP_KEYS = { " 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
    private static final int NAME_LENGTH = 8;
    private static final int TAP_TICKS = 12;

    public static Image menuAsset;
    public static String[] playerNames = new String[4];
    public static int gameMode;
    public static int selectedIndex;
    public static byte maxRow;
    public static byte curDigit;
    public static byte curRow;
    public static boolean dialogsEnabled;
    public static int finalScore;
    public static int selectedSlot;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean isTutorial;
    public static int ballCount;
    public static int[][] pathData;
    public static int[][] levelData;
    public static int levelIndex;
    public static int minX;
    public static int minY;
    public static int maxX;
    public static int maxY;
    public static int pathCount;
    public static int scrollX;
    public static int scrollStep;
    public static Object pendingData;

    public GameState game;
    public boolean firstRun;
    public boolean rowUnlocked;

    /** State of the previous paint of a screen here, its key bits, and paints since entering it. */
    private int lastState = -1;
    private int prevKeys;
    private int ticks;
    /** Record 4 (and the last slot) read by state 44. */
    private boolean basicLoaded;
    /** A slot's data is in memory (options changed are saved to it). */
    private boolean slotLoaded;
    /** State 34 picks a slot to delete. */
    private boolean deleting;
    /** Slot being created (37, 30) or deleted (33). */
    private int pendingSlot;
    /** Page shown by 9: S_HELP_TEXT or S_ABOUT_TEXT. */
    private int pageText = S_HELP_TEXT;
    /** Where back leads from 8 and 38. */
    private int backState = 2;
    private final StringBuffer nameBuffer = new StringBuffer();
    private int lastTapDigit = -1;
    private int lastTapTick;
    private int tapIndex;
    private final String[] items = new String[9];

    public GameScreen(GameState game) {
        this.game = game;
        this.firstRun = true;
    }

    public static void drawBackground(Graphics g) {
        if (menuAsset != null) {
            g.drawImage(menuAsset, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x202040);
            g.fillRect(0, 0, 128, 128);
        }
    }

    /** Kind 3: more lines below (down triangle, right of x); kind 2: more above (up triangle, left of x). */
    public void drawArrow(Graphics g, int kind, int x, int y) {
        g.setColor(COLOR_TEXT);
        if (kind == 3) {
            g.fillTriangle(x + 2, y, x + 10, y, x + 6, y + 5);
        } else if (kind == 2) {
            g.fillTriangle(x - 10, y + 5, x - 2, y + 5, x - 6, y);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Key bits held now, in the menu key mapping. */
    private int readKeys() {
        boolean[] k = game.heldKeys;
        if (k == null) {
            return 0;
        }
        int m = 0;
        // These heldKeys entries are extra inputs for up, down, left and right besides the arrow
        // checks.
        if (game.isUpArrowHeld() || k[9]) {
            m |= K_UP;
        }
        if (game.isDownArrowHeld() || k[15]) {
            m |= K_DOWN;
        }
        if (game.isLeftArrowHeld() || k[11]) {
            m |= K_LEFT;
        }
        if (game.isRightArrowHeld() || k[13]) {
            m |= K_RIGHT;
        }
        if (game.isLeftSoftHeld() || game.isActionHeld()) {
            m |= K_SELECT;
        }
        if (game.isBackHeld()) {
            m |= K_BACK;
        }
        // Entry 12 is also digit 5 (7 + 5), so a press of 5 sets both K_FIVE and K_DIGIT0 << 5.
        if (k[12]) {
            m |= K_FIVE;
        }
        if (k[18]) {
            m |= K_CLEAR;
        }
        for (int d = 0; d < 10; d++) {
            if (k[7 + d]) {
                // Digits take bits 256..131072. For example, digit 3 gives 2048.
                m |= K_DIGIT0 << d;
            }
        }
        return m;
    }

    /**
     * Called first by every screen: counts the paints of the state and returns the keys pressed
     * since the previous paint. Keys already down when a state is entered do not count.
     */
    private int begin() {
        int now = readKeys();
        int state = GameState.menuState;
        if (state != lastState) {
            lastState = state;
            ticks = 0;
            // prevKeys takes the keys held now, so a key held across the state change does not
            // count as pressed.
            prevKeys = now;
            setSoftKeys(state);
        } else {
            ticks++;
        }
        // Only rising edges count. With UP held before and UP | SELECT now, this gives SELECT.
        int pressed = now & ~prevKeys;
        prevKeys = now;
        return pressed;
    }

    /** Soft-key labels of each screen (GameState.setKeyAction). */
    private void setSoftKeys(int state) {
        switch (state) {
            // These states show no soft-key labels.
            case 44: case 45: case 1: case 3: case 0: case 12: case 39:
                game.clearSoftKeys();
                break;
            case 7: case 11: case 41: case 19:
                game.setKeyAction(1);
                break;
            case 40:
                game.setKeyAction(3);
                break;
            case 31: case 29: case 38: case 9: case 5:
                game.setKeyAction(4);
                break;
            default:
                game.setKeyAction(2);
                break;
        }
    }

    /** Drops every key state, so nothing pressed now acts on the next screen. */
    private void clearKeys() {
        // readKeys reads heldKeys directly, so those entries are cleared as well as the engine
        // state.
        game.resetInput();
        boolean[] k = game.heldKeys;
        if (k != null) {
            for (int i = 0; i < k.length; i++) {
                k[i] = false;
            }
        }
    }

    private void go(int state) {
        GameState.menuState = state;
        // Every new state starts with the cursor at 0. A caller wanting another item sets it after
        // go, as states 9 and 10 do.
        selectedIndex = 0;
        clearKeys();
        game.requestRepaint();
    }

    /** Up/down move selectedIndex over count items (wrapping); returns MENU_SELECT, MENU_BACK or 0. */
    private int menuKeys(int pressed, int count) {
        if (count > 0 && (pressed & K_UP) != 0) {
            // Adding count keeps the value non-negative, so up from item 0 wraps to count - 1.
            selectedIndex = (selectedIndex + count - 1) % count;
            // After a move the key must be pressed again before it acts again.
            game.resetInput();
        }
        if (count > 0 && (pressed & K_DOWN) != 0) {
            selectedIndex = (selectedIndex + 1) % count;
            game.resetInput();
        }
        if ((pressed & K_SELECT) != 0) {
            game.resetInput();
            return MENU_SELECT;
        }
        if ((pressed & K_BACK) != 0) {
            game.resetInput();
            return MENU_BACK;
        }
        return 0;
    }

    private String str(int id) {
        return game.getString(id);
    }

    private void text(Graphics g, String s, int x, int y, int anchor, int color) {
        game.textColor = color;
        game.drawText(g, s, x, y, anchor, 0);
        game.textColor = COLOR_TEXT;
    }

    private void title(Graphics g, String s) {
        text(g, s, 64, 3, Graphics.TOP | Graphics.HCENTER, COLOR_TITLE);
    }

    /** Menu items from y0, 13 pixels apart, at most 7 visible; the selected one marked. */
    private void drawItems(Graphics g, int count, int y0) {
        // The number of rows that fit above y 116. y0 20 gives 7; y0 52 gives 4.
        int visible = (116 - y0) / 13;
        if (selectedIndex >= count) {
            selectedIndex = count - 1;
        }
        // With count 0 the first clamp gives -1, and this one sets it back to 0.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        int first = 0;
        // The window scrolls so that the selected item is the last row shown.
        if (selectedIndex >= visible) {
            first = selectedIndex - visible + 1;
        }
        for (int i = first; i < count && i < first + visible; i++) {
            int y = y0 + (i - first) * 13;
            if (i == selectedIndex) {
                g.setColor(COLOR_BAR);
                g.fillRect(8, y - 1, 112, 13);
                text(g, items[i], 64, y, Graphics.TOP | Graphics.HCENTER, COLOR_MARK);
            } else {
                text(g, items[i], 64, y, Graphics.TOP | Graphics.HCENTER, COLOR_TEXT);
            }
        }
        if (first > 0) {
            drawArrow(g, 2, 64, 118);
        }
        if (first + visible < count) {
            drawArrow(g, 3, 64, 118);
        }
    }

    private void drawMenu(Graphics g, String head, int count, int y0) {
        drawBackground(g);
        title(g, head);
        drawItems(g, count, y0);
    }

    /** A wrapped paragraph (GameState.drawTextBlock, centred); the menu cursor is kept. */
    private void paragraph(Graphics g, String s, int y, int maxLines) {
        int keep = selectedIndex;
        selectedIndex = 0;
        game.drawTextBlock(g, s, 116, maxLines, y, Graphics.TOP | Graphics.HCENTER, 0, 0);
        selectedIndex = keep;
    }

    /** A scrolling text page ('~' lines, '^' breaks); up/down scroll. Returns MENU_BACK/SELECT or 0. */
    private int textPage(Graphics g, int pressed, String s) {
        if ((pressed & K_UP) != 0 && selectedIndex > 0) {
            selectedIndex--;
            game.resetInput();
        }
        if ((pressed & K_DOWN) != 0) {
            selectedIndex++;
            game.resetInput();
        }
        drawBackground(g);
        game.drawTextBlock(g, s, 116, 8, 0, Graphics.TOP | Graphics.HCENTER, 0, 0);
        if ((pressed & K_SELECT) != 0) {
            game.resetInput();
            return MENU_SELECT;
        }
        if ((pressed & K_BACK) != 0) {
            game.resetInput();
            return MENU_BACK;
        }
        return 0;
    }

    private static boolean hasName(int slot) {
        // A name of only spaces counts as empty. Deleting a slot stores " " for exactly this
        // reason.
        return slot >= 0 && slot < 3 && playerNames != null && playerNames[slot] != null
                && playerNames[slot].trim().length() > 0;
    }

    /** Name of a slot for lists; a slot without a name (deleted) reads as playerNames[3] ("???"). */
    private static String slotName(int slot) {
        if (hasName(slot)) {
            return playerNames[slot];
        }
        // Gives "" when playerNames[3] is unset.
        return playerNames != null && playerNames[3] != null ? playerNames[3] : "";
    }

    private String onOff(boolean b) {
        return str(b ? S_ON : S_OFF);
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private static String clock(int seconds) {
        // Negative seconds show as 0:00. For example, 125 shows as 2:05.
        if (seconds < 0) {
            seconds = 0;
        }
        return (seconds / 60) + ":" + twoDigits(seconds % 60);
    }

    private void saveSlot() {
        // Options change only memory until a named slot is loaded.
        if (slotLoaded && hasName(selectedSlot)) {
            game.loadOrSaveSlot((byte) 1, selectedSlot);
        }
    }

    private int clearedCount() {
        int n = 0;
        if (game.flags != null) {
            for (int i = 0; i < 50; i++) {
                // A 1 in column 2 of flags marks a level as cleared. There are 50 levels.
                if (game.flags[i][2] == 1) {
                    n++;
                }
            }
        }
        return n;
    }

    private void fill(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }

    /** Colour between a (step 0) and b (step steps). */
    private static int blend(int a, int b, int step, int steps) {
        // Steps past the end hold the final colour. steps must be above 0.
        if (step > steps) {
            step = steps;
        }
        int c = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int ca = (a >> shift) & 0xFF;
            int cb = (b >> shift) & 0xFF;
            // Each channel is interpolated on its own, and the top byte is dropped. From 0x00 to
            // 0xFF, step 5 of 10 gives 0x7F.
            c |= (ca + (cb - ca) * step / steps) << shift;
        }
        return c;
    }

    /** The blob of the splash screens. */
    private void drawBlob(Graphics g, int cx, int cy, int color) {
        g.setColor(color);
        g.fillArc(cx - 22, cy - 14, 44, 30, 0, 180);
        g.fillRect(cx - 22, cy, 44, 6);
        g.fillArc(cx - 22, cy - 2, 44, 16, 180, 180);
        g.setColor(0xFFFFFF);
        g.fillArc(cx - 12, cy - 8, 8, 8, 0, 360);
        g.fillArc(cx + 4, cy - 8, 8, 8, 0, 360);
        g.setColor(0x000000);
        g.fillArc(cx - 9, cy - 6, 4, 4, 0, 360);
        g.fillArc(cx + 7, cy - 6, 4, 4, 0, 360);
    }

    // ------------------------------------------------------------------ intro

    /** True when select skips the intro; goes to the sound prompt. */
    private boolean skipIntro(int pressed) {
        if ((pressed & (K_SELECT | K_FIVE)) != 0) {
            go(7);
            return true;
        }
        return false;
    }

    private void drawTeam(Graphics g, int color) {
        text(g, str(S_TEAM), 64, 50, Graphics.TOP | Graphics.HCENTER, color);
        text(g, str(S_PRESENTS), 64, 66, Graphics.TOP | Graphics.HCENTER, color);
    }

    /** State 44: the first screen. Reads record 4 (and the last slot) once, then fades the team name in. */
    public void drawFadeIn(Graphics g) {
        // Record 4 and the last slot are read only on the first paint of this GameScreen, even if
        // state 44 is entered again.
        if (!basicLoaded) {
            basicLoaded = true;
            game.loadOrSaveBasic((byte) 0);
            if (hasName(selectedSlot)) {
                game.loadOrSaveSlot((byte) 0, selectedSlot);
                slotLoaded = true;
            }
        }
        int pressed = begin();
        fill(g, 0);
        // ticks counts paints of this state, so the fade takes 10 paints.
        drawTeam(g, blend(0x000000, COLOR_TEXT, ticks, 10));
        if (skipIntro(pressed)) {
            return;
        }
        if (ticks >= 10) {
            go(45);
        }
    }

    /** State 45: the team name. */
    public void drawLogo(Graphics g) {
        int pressed = begin();
        fill(g, 0);
        drawTeam(g, COLOR_TEXT);
        if (skipIntro(pressed)) {
            return;
        }
        if (ticks >= 20) {
            go(1);
        }
    }

    /** State 1: the team name fades out. */
    public void drawSplashFade(Graphics g) {
        int pressed = begin();
        fill(g, 0);
        drawTeam(g, blend(COLOR_TEXT, 0x000000, ticks, 10));
        if (skipIntro(pressed)) {
            return;
        }
        if (ticks >= 10) {
            go(3);
        }
    }

    /** State 3: the game title with the blob. */
    public void drawBigSplash(Graphics g) {
        int pressed = begin();
        drawBackground(g);
        drawBlob(g, 64, 52, 0x40C040);
        text(g, str(S_TITLE), 64, 82, Graphics.TOP | Graphics.HCENTER, COLOR_TITLE);
        if (skipIntro(pressed)) {
            return;
        }
        if (ticks >= 30) {
            go(0);
        }
    }

    /** State 0: the title fades to black. */
    public void drawFadeOut(Graphics g) {
        int pressed = begin();
        fill(g, blend(0x202040, 0x000000, ticks, 10));
        drawBlob(g, 64, 52, blend(0x40C040, 0x000000, ticks, 10));
        text(g, str(S_TITLE), 64, 82, Graphics.TOP | Graphics.HCENTER, blend(COLOR_TITLE, 0x000000, ticks, 10));
        if (skipIntro(pressed)) {
            return;
        }
        if (ticks >= 10) {
            go(7);
        }
    }

    /** State 7: play with sound? Sets soundEnabled (saved to the slot already loaded). */
    public void drawSoundToggle(Graphics g) {
        int pressed = begin();
        if (ticks == 0) {
            // This runs only on the first paint, which preselects No only when a loaded slot has
            // sound off.
            selectedIndex = soundEnabled || !slotLoaded ? 0 : 1;
        }
        items[0] = str(S_YES);
        items[1] = str(S_NO);
        drawBackground(g);
        paragraph(g, str(S_SOUND_Q), 10, 2);
        drawItems(g, 2, 52);
        int r = menuKeys(pressed, 2);
        if (r == MENU_SELECT) {
            soundEnabled = selectedIndex == 0;
            if (!soundEnabled) {
                // stop keeps the position, so turning sound on again resumes the track.
                game.music.stop();
            }
            saveSlot();
            go(40);
        } else if (r == MENU_BACK) {
            go(40);
        }
    }

    // ------------------------------------------------------------------ players

    /** State 40: the title screen. */
    public void drawTitleMenu(Graphics g) {
        int pressed = begin();
        drawBackground(g);
        drawBlob(g, 64, 44, 0x40C040);
        text(g, str(S_TITLE), 64, 70, Graphics.TOP | Graphics.HCENTER, COLOR_TITLE);
        if ((ticks % 20) < 14) {
            text(g, str(S_PRESS_5), 64, 92, Graphics.TOP | Graphics.HCENTER, COLOR_TEXT);
        }
        if ((pressed & (K_SELECT | K_FIVE)) != 0) {
            // A new player is created on the first run or when no slot is named.
            if (firstRun || (!hasName(0) && !hasName(1) && !hasName(2))) {
                pendingSlot = 0;
                // pendingSlot becomes the first unnamed slot of 0 and 1, otherwise 2.
                while (pendingSlot < 2 && hasName(pendingSlot)) {
                    pendingSlot++;
                }
                go(37);
            } else {
                deleting = false;
                go(34);
            }
        } else if ((pressed & K_BACK) != 0) {
            backState = 40;
            go(8);
        }
    }

    /** State 34: the three player slots and "delete player". */
    public void drawPlayersMenu(Graphics g) {
        int pressed = begin();
        for (int s = 0; s < 3; s++) {
            items[s] = hasName(s) ? playerNames[s] : str(S_EMPTY_SLOT);
        }
        items[3] = str(deleting ? S_CANCEL : S_DELETE_PLAYER);
        drawMenu(g, str(deleting ? S_DELETE_WHICH : S_PLAYERS), 4, 22);
        int r = menuKeys(pressed, 4);
        if (r == MENU_SELECT) {
            int s = selectedIndex;
            if (s == 3) {
                // Item 3 toggles delete mode; its label then reads Cancel.
                deleting = !deleting;
            } else if (deleting) {
                if (hasName(s)) {
                    pendingSlot = s;
                    go(33);
                }
            } else if (hasName(s)) {
                selectedSlot = s;
                // Save data and dialogs are cleared before the slot is loaded, so nothing from the
                // previous player remains. Record 4 is then saved with the new selection.
                game.resetSaveData();
                GameState.resetDialogs();
                game.loadOrSaveSlot((byte) 0, s);
                slotLoaded = true;
                game.loadOrSaveBasic((byte) 1);
                go(4);
            } else {
                pendingSlot = s;
                go(37);
            }
        } else if (r == MENU_BACK) {
            if (deleting) {
                deleting = false;
            } else {
                go(40);
            }
        }
    }

    /** State 37: a new player; how to type the name. */
    public void drawNameEntry(Graphics g) {
        int pressed = begin();
        drawBackground(g);
        title(g, str(S_NEW_PLAYER));
        paragraph(g, str(S_NAME_HELP), 8, 7);
        if ((pressed & (K_SELECT | K_FIVE)) != 0) {
            nameBuffer.setLength(0);
            lastTapDigit = -1;
            go(30);
        } else if ((pressed & K_BACK) != 0) {
            deleting = false;
            go(34);
        }
    }

    /** State 30: typing the name (multi-tap on 2..9, 0 space); select creates the slot. */
    public void drawNameInput(Graphics g) {
        int pressed = begin();
        for (int d = 0; d < 10; d++) {
            if ((pressed & (K_DIGIT0 << d)) != 0) {
                String keys = TAP_KEYS[d];
                int len = nameBuffer.length();
                // Repeating the same digit within TAP_TICKS paints cycles the last letter. 2
                // pressed four times quickly gives A, B, C, 2, and a fifth press wraps to A.
                if (d == lastTapDigit && ticks - lastTapTick <= TAP_TICKS && len > 0) {
                    tapIndex = (tapIndex + 1) % keys.length();
                    nameBuffer.setCharAt(len - 1, keys.charAt(tapIndex));
                } else if (len < NAME_LENGTH) {
                    tapIndex = 0;
                    nameBuffer.append(keys.charAt(0));
                }
                lastTapDigit = d;
                lastTapTick = ticks;
                game.resetInput();
                // Only one digit is handled per paint.
                break;
            }
        }
        // Clear or back removes the last letter. Back with an empty name leaves the screen
        // instead.
        if ((pressed & (K_CLEAR | K_BACK)) != 0) {
            game.resetInput();
            lastTapDigit = -1;
            if (nameBuffer.length() > 0) {
                nameBuffer.setLength(nameBuffer.length() - 1);
            } else if ((pressed & K_BACK) != 0) {
                go(37);
                return;
            }
        }
        String name = nameBuffer.toString();
        drawBackground(g);
        title(g, str(S_YOUR_NAME));
        g.setColor(COLOR_BAR);
        g.fillRect(14, 40, 100, 16);
        // The cursor shows 6 of every 10 paints and disappears when the name is full.
        String shown = ((ticks % 10) < 6 && name.length() < NAME_LENGTH) ? name + "_" : name;
        text(g, shown, 18, 41, Graphics.TOP | Graphics.LEFT, COLOR_MARK);
        if ((pressed & K_SELECT) != 0) {
            game.resetInput();
            // The name is trimmed, so a name of only spaces creates nothing.
            name = name.trim();
            if (name.length() > 0) {
                int s = pendingSlot;
                playerNames[s] = name;
                selectedSlot = s;
                game.resetSaveData();
                GameState.resetDialogs();
                slotLoaded = true;
                // The slot is saved before record 4, so record 4 never points to a slot that was
                // not written.
                game.loadOrSaveSlot((byte) 1, s);
                firstRun = false;
                game.loadOrSaveBasic((byte) 1);
                go(4);
            }
        }
    }

    /** State 33: delete the player of pendingSlot? */
    public void drawConfirmReset(Graphics g) {
        int pressed = begin();
        items[0] = str(S_NO);
        items[1] = str(S_YES);
        drawBackground(g);
        title(g, str(S_DELETE_Q));
        text(g, slotName(pendingSlot), 64, 24, Graphics.TOP | Graphics.HCENTER, COLOR_MARK);
        drawItems(g, 2, 52);
        int r = menuKeys(pressed, 2);
        if (r == MENU_SELECT && selectedIndex == 1) {
            // A single space, which hasName reads as no name.
            playerNames[pendingSlot] = " ";
            if (pendingSlot == selectedSlot) {
                slotLoaded = false;
            }
            // The best scores that this player set go with the name.
            for (int i = 0; i < game.highScores.length; i++) {
                // highScores rows are {score, slot}. A zeroed row drops out because the lists
                // count only scores above 0.
                if (game.highScores[i][1] == pendingSlot) {
                    game.highScores[i][0] = 0;
                    game.highScores[i][1] = 0;
                }
            }
            game.loadOrSaveBasic((byte) 1);
            deleting = false;
            go(34);
        } else if (r != 0) {
            deleting = false;
            go(34);
        }
    }

    /** State 4: the player hub (paintCatalogPage returns here). */
    public void drawStartSelect(Graphics g) {
        int pressed = begin();
        items[0] = str(S_START);
        items[1] = str(S_CHANGE_PLAYER);
        drawBackground(g);
        title(g, str(S_HELLO));
        text(g, slotName(selectedSlot), 64, 18, Graphics.TOP | Graphics.HCENTER, COLOR_MARK);
        drawItems(g, 2, 48);
        int r = menuKeys(pressed, 2);
        if (r == MENU_SELECT) {
            // Start works only with a named, loaded slot; anything else goes back to the player
            // list.
            if (selectedIndex == 0 && hasName(selectedSlot) && slotLoaded) {
                go(2);
            } else {
                deleting = false;
                go(34);
            }
        } else if (r == MENU_BACK) {
            deleting = false;
            go(34);
        }
    }

    // ------------------------------------------------------------------ main menu

    /**
     * State 2. Item index -> action GameState.menuAction(index): 0 play, 1 options, 2 high
     * scores, 3 times, 4 help and about, 5 credits, 6 exit; with catalogEnabled index 5 is the
     * catalog (action 8) and the later ones shift down one.
     */
    public void drawMainMenu(Graphics g) {
        int pressed = begin();
        int count = 0;
        items[count++] = str(S_PLAY);
        items[count++] = str(S_OPTIONS);
        items[count++] = str(S_HIGH_SCORES);
        items[count++] = str(S_TIMES);
        items[count++] = str(S_HELP_ABOUT);
        if (GameState.catalogEnabled) {
            items[count++] = str(S_MORE_GAMES);
        }
        items[count++] = str(S_CREDITS);
        items[count++] = str(S_EXIT);
        drawMenu(g, str(S_MAIN), count, 20);
        int r = menuKeys(pressed, count);
        if (r == MENU_SELECT) {
            // menuAction turns the visible index into an action, which accounts for the shift
            // caused by the catalog item.
            switch (GameState.menuAction(selectedIndex)) {
                case 0:
                    go(36);
                    break;
                case 1:
                    go(23);
                    break;
                case 2:
                    backState = 2;
                    // A list with no entries goes to state 38, which returns to backState.
                    go(highScoreCount() > 0 ? 31 : 38);
                    break;
                case 3:
                    backState = 2;
                    go(clearedCount() > 0 ? 29 : 38);
                    break;
                case 4:
                    go(32);
                    break;
                case 5:
                    go(5);
                    break;
                case 6:
                    backState = 2;
                    go(8);
                    break;
                case 8:
                    go(28);
                    // Set here because state 28 is not painted through begin, which is what
                    // normally sets the soft keys.
                    game.setKeyAction(2);
                    break;
                default:
                    break;
            }
        } else if (r == MENU_BACK) {
            go(4);
        }
    }

    // ------------------------------------------------------------------ mode and levels

    /** State 36: normal (mode 0, saved) or practice (mode 1, never saved). */
    public void drawModeMenu(Graphics g) {
        int pressed = begin();
        if (ticks == 0) {
            selectedIndex = gameMode == 1 ? 1 : 0;
        }
        items[0] = str(S_NORMAL);
        items[1] = str(S_PRACTICE);
        drawMenu(g, str(S_MODE), 2, 22);
        paragraph(g, str(selectedIndex == 0 ? S_NORMAL_TEXT : S_PRACTICE_TEXT), 40, 4);
        int r = menuKeys(pressed, 2);
        if (r == MENU_SELECT) {
            gameMode = selectedIndex;
            go(35);
        } else if (r == MENU_BACK) {
            go(2);
        }
    }

    /** State 35: the chosen mode, its rules and the player's progress; select starts. */
    public void drawModeInfo(Graphics g) {
        int pressed = begin();
        drawBackground(g);
        title(g, str(gameMode == 1 ? S_PRACTICE : S_NORMAL));
        paragraph(g, str(gameMode == 1 ? S_PRACTICE_TEXT : S_NORMAL_TEXT), 8, 4);
        text(g, str(S_CLEARED) + " " + clearedCount() + "/50", 64, 76, Graphics.TOP | Graphics.HCENTER, COLOR_TEXT);
        items[0] = str(S_START);
        drawItems(g, 1, 96);
        int r = menuKeys(pressed, 1);
        if (r == MENU_SELECT) {
            // phaseTicks starts at 0 so the 30-tick bar fills from empty.
            game.phaseTicks = 0;
            go(39);
        } else if (r == MENU_BACK) {
            go(36);
        }
    }

    /** State 39: the controls while resetResources runs; GameState.update leads to 16. */
    public void drawHelpScreen(Graphics g) {
        begin();
        drawBackground(g);
        title(g, str(S_HOW_TO));
        paragraph(g, str(S_HELP_SHORT), 8, 6);
        drawBar(g, S_PLEASE_WAIT, game.phaseTicks, 30);
    }

    private void drawBar(Graphics g, int label, int done, int total) {
        text(g, str(label), 64, 94, Graphics.TOP | Graphics.HCENTER, COLOR_DIM);
        g.setColor(COLOR_DIM);
        g.drawRect(14, 108, 100, 6);
        if (done > total) {
            done = total;
        }
        g.setColor(COLOR_MARK);
        // The fill is 99 * done / total; 15 of 30 gives 49 pixels. total must be above 0.
        g.fillRect(15, 109, 99 * done / total, 5);
    }

    /** State 16: rows of ten levels up to maxRow; up/down row, left/right level, select loads. */
    public void drawLevelSelect(Graphics g) {
        int pressed = begin();
        // The row is clamped because maxRow can be lower for the slot now loaded.
        if (curRow > maxRow) {
            curRow = maxRow;
        }
        if (curRow < 0) {
            curRow = 0;
        }
        if (curDigit < 0 || curDigit > 9) {
            curDigit = 0;
        }
        if ((pressed & K_UP) != 0) {
            // Up on row 0 wraps to maxRow, and down on maxRow wraps to 0.
            curRow = (byte) (curRow > 0 ? curRow - 1 : maxRow);
            game.resetInput();
        }
        if ((pressed & K_DOWN) != 0) {
            curRow = (byte) (curRow < maxRow ? curRow + 1 : 0);
            game.resetInput();
        }
        if ((pressed & K_LEFT) != 0) {
            // Adding 9 modulo 10 steps left without going negative: 0 becomes 9.
            curDigit = (byte) ((curDigit + 9) % 10);
            game.resetInput();
        }
        if ((pressed & K_RIGHT) != 0) {
            curDigit = (byte) ((curDigit + 1) % 10);
            game.resetInput();
        }
        // Row 2, digit 4 is level index 24, shown as Level 25. flags and scores must cover every
        // index up to maxRow * 10 + 9.
        int level = curRow * 10 + curDigit;
        drawBackground(g);
        title(g, str(S_ROW) + " " + (curRow + 1) + " / " + (maxRow + 1));
        for (int d = 0; d < 10; d++) {
            int x = 5 + d * 12;
            int i = curRow * 10 + d;
            g.setColor(game.flags != null && game.flags[i][2] == 1 ? 0x40C040 : 0x606080);
            g.fillRect(x, 22, 10, 10);
            if (d == curDigit) {
                g.setColor(COLOR_MARK);
                g.drawRect(x - 2, 20, 13, 13);
            }
        }
        text(g, str(S_LEVEL) + " " + (level + 1), 64, 40, Graphics.TOP | Graphics.HCENTER, COLOR_MARK);
        if (game.flags != null && game.flags[level][2] == 1) {
            text(g, str(S_KEPT) + " " + game.flags[level][0] + "%", 10, 56, Graphics.TOP | Graphics.LEFT, COLOR_TEXT);
            text(g, str(S_SCORE) + " " + game.scores[level], 10, 70, Graphics.TOP | Graphics.LEFT, COLOR_TEXT);
            text(g, str(S_TIME_LEFT) + " " + clock(game.bestTimes[level]), 10, 84, Graphics.TOP | Graphics.LEFT, COLOR_TEXT);
        } else {
            text(g, str(S_NOT_PLAYED), 64, 62, Graphics.TOP | Graphics.HCENTER, COLOR_DIM);
        }
        text(g, str(S_TIME_LIMIT) + " " + clock(Tables.timeLimits[level]), 10, 98, Graphics.TOP | Graphics.LEFT, COLOR_DIM);
        if ((pressed & K_SELECT) != 0) {
            // Any level in an open row can be started, cleared or not.
            GameState.currentIndex = level;
            isTutorial = false;
            game.phaseTicks = 0;
            go(12);
        } else if ((pressed & K_BACK) != 0) {
            go(2);
        }
    }

    /** State 12: the level being loaded (GameState.update leads to 13 after 60 ticks). */
    public void drawLevelInfo(Graphics g) {
        begin();
        int level = GameState.currentIndex;
        drawBackground(g);
        title(g, str(S_LEVEL) + " " + (level + 1));
        text(g, str(gameMode == 1 ? S_PRACTICE : S_NORMAL), 64, 22, Graphics.TOP | Graphics.HCENTER, COLOR_DIM);
        text(g, str(S_TIME_LIMIT) + " " + clock(Tables.timeLimits[level]), 64, 42, Graphics.TOP | Graphics.HCENTER, COLOR_TEXT);
        if (game.scores != null && game.scores[level] > 0) {
            text(g, str(S_YOUR_BEST) + " " + game.scores[level], 64, 58, Graphics.TOP | Graphics.HCENTER, COLOR_TEXT);
        }
        drawBar(g, S_LOADING, game.phaseTicks, 60);
    }

    // ------------------------------------------------------------------ options

    /** State 23: sound, vibration, volume, hints; every change saved with the slot. */
    public void drawOptionsMenu(Graphics g) {
        int pressed = begin();
        items[0] = str(S_SOUND) + " " + onOff(soundEnabled);
        items[1] = str(S_VIBRATION) + " " + onOff(vibrationEnabled);
        items[2] = str(S_VOLUME) + " " + Cursor.volume;
        items[3] = str(S_HINTS) + " " + onOff(dialogsEnabled);
        drawMenu(g, str(S_OPTIONS), 4, 24);
        int r = menuKeys(pressed, 4);
        if (r == MENU_SELECT) {
            switch (selectedIndex) {
                case 0:
                    soundEnabled = !soundEnabled;
                    if (!soundEnabled) {
                        game.music.stop();
                    }
                    break;
                case 1:
                    vibrationEnabled = !vibrationEnabled;
                    // vibrate acts only when vibration is enabled, so only switching it on gives a
                    // test buzz.
                    vibrate(200);
                    break;
                case 2:
                    go(6);
                    return;
                default:
                    dialogsEnabled = !dialogsEnabled;
                    break;
            }
            // Every toggle is saved straight away.
            saveSlot();
        } else if (r == MENU_BACK) {
            go(2);
        }
    }

    /** State 6: the music volume 0..100 in steps of 10; select or back saves and returns to 23. */
    public void drawVolumeMenu(Graphics g) {
        int pressed = begin();
        if ((pressed & (K_UP | K_RIGHT)) != 0 && Cursor.volume < 100) {
            // Steps of 10 are capped, so 95 becomes 100.
            Cursor.volume = Math.min(100, Cursor.volume + 10);
            game.resetInput();
        }
        if ((pressed & (K_DOWN | K_LEFT)) != 0 && Cursor.volume > 0) {
            Cursor.volume = Math.max(0, Cursor.volume - 10);
            game.resetInput();
        }
        drawBackground(g);
        title(g, str(S_VOLUME_TITLE));
        g.setColor(COLOR_DIM);
        g.drawRect(14, 50, 100, 10);
        g.setColor(COLOR_MARK);
        // The fill is 99 * volume / 100 pixels: 80 gives 79.
        g.fillRect(15, 51, 99 * Cursor.volume / 100, 9);
        text(g, String.valueOf(Cursor.volume), 64, 66, Graphics.TOP | Graphics.HCENTER, COLOR_TEXT);
        if ((pressed & (K_SELECT | K_BACK)) != 0) {
            saveSlot();
            go(23);
        }
    }

    // ------------------------------------------------------------------ lists

    private int highScoreCount() {
        int n = 0;
        for (int i = 0; i < 50; i++) {
            if (game.highScores[i][0] > 0) {
                n++;
            }
        }
        return n;
    }

    /** Scrolls a list of count rows, 7 visible, selectedIndex = first row; back or select leaves. */
    private int listKeys(int pressed, int count) {
        if ((pressed & K_UP) != 0 && selectedIndex > 0) {
            selectedIndex--;
            game.resetInput();
        }
        // The last window shows rows count - 7 to count - 1. Lists of 7 rows or fewer never
        // scroll.
        if ((pressed & K_DOWN) != 0 && selectedIndex < count - 7) {
            selectedIndex++;
            game.resetInput();
        }
        // Pulls the window back if the list has become shorter.
        if (selectedIndex > Math.max(0, count - 7)) {
            selectedIndex = Math.max(0, count - 7);
        }
        if ((pressed & (K_BACK | K_SELECT)) != 0) {
            game.resetInput();
            return MENU_BACK;
        }
        return 0;
    }

    /** State 31: best scores of all slots (highScores) with the names of the slots that set them. */
    public void drawHighScores(Graphics g) {
        int pressed = begin();
        int count = highScoreCount();
        int r = listKeys(pressed, count);
        drawBackground(g);
        title(g, str(S_HIGH_SCORES));
        int row = 0;
        for (int i = 0; i < 50; i++) {
            if (game.highScores[i][0] > 0) {
                // row counts only entries above 0, matching highScoreCount. The number shown is
                // the level, i + 1.
                if (row >= selectedIndex && row < selectedIndex + 7) {
                    int y = 20 + (row - selectedIndex) * 13;
                    text(g, String.valueOf(i + 1), 4, y, Graphics.TOP | Graphics.LEFT, COLOR_DIM);
                    text(g, String.valueOf(game.highScores[i][0]), 66, y, Graphics.TOP | Graphics.RIGHT, COLOR_TEXT);
                    text(g, slotName(game.highScores[i][1]), 72, y, Graphics.TOP | Graphics.LEFT, COLOR_MARK);
                }
                row++;
            }
        }
        if (r == MENU_BACK) {
            go(backState);
        }
    }

    /** State 29: the best time left of each cleared level of this slot (bestTimes). */
    public void drawTimeMenu(Graphics g) {
        int pressed = begin();
        int count = clearedCount();
        int r = listKeys(pressed, count);
        drawBackground(g);
        title(g, str(S_TIMES));
        int row = 0;
        for (int i = 0; i < 50 && game.flags != null; i++) {
            if (game.flags[i][2] == 1) {
                if (row >= selectedIndex && row < selectedIndex + 7) {
                    int y = 20 + (row - selectedIndex) * 13;
                    text(g, str(S_LEVEL) + " " + (i + 1), 10, y, Graphics.TOP | Graphics.LEFT, COLOR_TEXT);
                    text(g, clock(game.bestTimes[i]), 118, y, Graphics.TOP | Graphics.RIGHT, COLOR_MARK);
                }
                row++;
            }
        }
        if (r == MENU_BACK) {
            go(backState);
        }
    }

    /** State 38: a list with nothing in it yet. */
    public void drawEmptyMenu(Graphics g) {
        int pressed = begin();
        drawBackground(g);
        paragraph(g, str(S_NOTHING), 30, 4);
        if ((pressed & (K_BACK | K_SELECT)) != 0) {
            go(backState);
        }
    }

    // ------------------------------------------------------------------ text pages

    /** State 32: help or about. */
    public void drawAboutMenu(Graphics g) {
        int pressed = begin();
        items[0] = str(S_HELP);
        items[1] = str(S_ABOUT);
        drawMenu(g, str(S_HELP_ABOUT), 2, 30);
        int r = menuKeys(pressed, 2);
        if (r == MENU_SELECT) {
            pageText = selectedIndex == 0 ? S_HELP_TEXT : S_ABOUT_TEXT;
            go(9);
        } else if (r == MENU_BACK) {
            go(2);
        }
    }

    /** State 9: the help or about page ('#' is the MIDlet-Version). */
    public void drawAboutText(Graphics g) {
        int pressed = begin();
        if (textPage(g, pressed, str(pageText)) != 0) {
            go(32);
            // Set after go, which zeroes the cursor, so the cursor returns to the page just read.
            selectedIndex = pageText == S_HELP_TEXT ? 0 : 1;
        }
    }

    /** State 5: the credits page. */
    public void drawCreditsMenu(Graphics g) {
        int pressed = begin();
        if (textPage(g, pressed, str(S_CREDITS_TEXT)) != 0) {
            go(2);
        }
    }

    /** State 8: the exit page; select ends the MIDlet, back returns. */
    public void drawExitMenu(Graphics g) {
        int pressed = begin();
        int r = textPage(g, pressed, str(S_EXIT_TEXT));
        if (r == MENU_SELECT) {
            // Event 3 ends the tick loop. callSerially then runs Sprite on the UI thread once the
            // current events are done.
            game.raiseEvent(3);
            Display.getDisplay(game.midlet).callSerially(new Sprite());
        } else if (r == MENU_BACK) {
            go(backState);
        }
    }

    // ------------------------------------------------------------------ pause

    private void resume() {
        go(13);
        game.setKeyAction(0);
        // play resumes from the position that stop saved.
        game.music.play(GameState.musicTrack);
    }

    private void restart() {
        // reset zeroes the position so the restarted level plays its music from the beginning.
        game.music.reset();
        endLevel();
        game.phaseTicks = 0;
        go(12);
    }

    /** State 11: paused in mode 0, with the goal of the game; select opens 43, back resumes. */
    public void drawTutorialMenu(Graphics g) {
        int pressed = begin();
        drawBackground(g);
        title(g, str(S_PAUSED));
        paragraph(g, str(S_GOAL_TEXT), 8, 5);
        text(g, str(S_HINTS) + " " + onOff(dialogsEnabled), 64, 86, Graphics.TOP | Graphics.HCENTER, COLOR_DIM);
        pauseKeys(pressed);
    }

    /** State 41: paused in mode 1, with the records of the level; select opens 43, back resumes. */
    public void drawRecordMenu(Graphics g) {
        int pressed = begin();
        int level = GameState.currentIndex;
        drawBackground(g);
        title(g, str(S_PAUSED));
        text(g, str(S_PRACTICE) + " - " + str(S_LEVEL) + " " + (level + 1), 64, 20, Graphics.TOP | Graphics.HCENTER, COLOR_DIM);
        if (game.highScores[level][0] > 0) {
            text(g, str(S_RECORD) + " " + game.highScores[level][0], 64, 40, Graphics.TOP | Graphics.HCENTER, COLOR_TEXT);
            text(g, slotName(game.highScores[level][1]), 64, 53, Graphics.TOP | Graphics.HCENTER, COLOR_MARK);
        } else {
            text(g, str(S_NOT_PLAYED), 64, 40, Graphics.TOP | Graphics.HCENTER, COLOR_TEXT);
        }
        text(g, str(S_YOUR_BEST) + " " + game.scores[level], 64, 72, Graphics.TOP | Graphics.HCENTER, COLOR_TEXT);
        pauseKeys(pressed);
    }

    private void pauseKeys(int pressed) {
        if ((pressed & K_SELECT) != 0) {
            go(43);
        } else if ((pressed & K_BACK) != 0) {
            resume();
        }
    }

    /** State 43: resume, restart, quit. */
    public void drawPauseMenu(Graphics g) {
        int pressed = begin();
        items[0] = str(S_RESUME);
        items[1] = str(S_RESTART);
        items[2] = str(S_QUIT);
        drawMenu(g, str(S_PAUSED), 3, 30);
        int r = menuKeys(pressed, 3);
        if (r == MENU_SELECT) {
            if (selectedIndex == 0) {
                resume();
            } else if (selectedIndex == 1) {
                restart();
            } else {
                go(10);
            }
        } else if (r == MENU_BACK) {
            resume();
        }
    }

    /** State 10: quit the level? Yes leads to the level select. */
    public void drawQuitMenu(Graphics g) {
        int pressed = begin();
        items[0] = str(S_NO);
        items[1] = str(S_YES);
        drawMenu(g, str(S_QUIT_Q), 2, 40);
        int r = menuKeys(pressed, 2);
        if (r == MENU_SELECT && selectedIndex == 1) {
            game.music.reset();
            endLevel();
            go(16);
        } else if (r != 0) {
            go(43);
            // Set after go so the cursor stays on Quit.
            selectedIndex = 2;
        }
    }

    // ------------------------------------------------------------------ results

    private void leaveResult() {
        // Clears the result flags so the next won screen shows only its own.
        GameState.newRecord = false;
        rowUnlocked = false;
    }

    /** State 22: the level is won. Select plays the next open level, back goes to the level select. */
    public void drawWonMenu(Graphics g) {
        int pressed = begin();
        drawBackground(g);
        title(g, str(S_WON));
        int y = 18;
        text(g, str(S_TIME_LEFT) + " " + clock(GameState.timeLeft), 10, y, Graphics.TOP | Graphics.LEFT, COLOR_TEXT);
        y += 13;
        text(g, str(S_KEPT) + " " + GameState.progressPercent + "%", 10, y, Graphics.TOP | Graphics.LEFT, COLOR_TEXT);
        y += 13;
        text(g, str(S_BONUS) + " " + GameState.bonusLevel, 10, y, Graphics.TOP | Graphics.LEFT, COLOR_TEXT);
        y += 13;
        text(g, str(S_SCORE) + " " + finalScore, 10, y, Graphics.TOP | Graphics.LEFT, COLOR_MARK);
        y += 15;
        if (gameMode == 1) {
            text(g, str(S_NOT_SAVED), 64, y, Graphics.TOP | Graphics.HCENTER, COLOR_DIM);
            y += 13;
        } else {
            if (GameState.newRecord) {
                text(g, str(S_NEW_RECORD), 64, y, Graphics.TOP | Graphics.HCENTER, COLOR_TITLE);
                y += 13;
            }
            if (rowUnlocked) {
                text(g, str(S_NEW_ROW), 64, y, Graphics.TOP | Graphics.HCENTER, COLOR_TITLE);
                y += 13;
            }
        }
        text(g, str(S_NEXT), 64, 102, Graphics.TOP | Graphics.HCENTER, COLOR_DIM);
        if ((pressed & K_SELECT) != 0) {
            leaveResult();
            int next = GameState.currentIndex + 1;
            // The next level is taken only if it exists and its row is open. For index 19 the next
            // is 20, in row 2, which needs maxRow of at least 2.
            if (next < 50 && next / 10 <= maxRow) {
                GameState.currentIndex = next;
                curRow = (byte) (next / 10);
                curDigit = (byte) (next % 10);
                game.phaseTicks = 0;
                go(12);
            } else {
                go(16);
            }
        } else if ((pressed & K_BACK) != 0) {
            leaveResult();
            go(16);
        }
    }

    private void lostMenu(Graphics g, int pressed, int head, int line) {
        // Vibrates once, on entering the screen.
        if (ticks == 0) {
            vibrate(300);
        }
        items[0] = str(S_RETRY);
        items[1] = str(S_QUIT);
        drawMenu(g, str(head), 2, 58);
        text(g, str(S_LEVEL) + " " + (GameState.currentIndex + 1), 64, 20, Graphics.TOP | Graphics.HCENTER, COLOR_DIM);
        text(g, str(line), 64, 34, Graphics.TOP | Graphics.HCENTER, COLOR_TEXT);
        int r = menuKeys(pressed, 2);
        // Retry keeps currentIndex and reloads the same level.
        if (r == MENU_SELECT && selectedIndex == 0) {
            game.phaseTicks = 0;
            go(12);
        } else if (r != 0) {
            go(19);
        }
    }

    /** State 24: the level is lost (mode 0): retry or quit. */
    public void drawLostMenu(Graphics g) {
        int pressed = begin();
        lostMenu(g, pressed, S_LOST, S_TRY_AGAIN);
    }

    /** State 42: the level is lost (mode 1): retry or quit. */
    public void drawPracticeLostMenu(Graphics g) {
        int pressed = begin();
        lostMenu(g, pressed, S_PRACTICE_OVER, S_NOT_SAVED);
    }

    /** State 19: game over; leads to the level select. */
    public void drawGameOverMenu(Graphics g) {
        int pressed = begin();
        drawBackground(g);
        drawBlob(g, 64, 40, 0x406040);
        title(g, str(S_GAME_OVER));
        text(g, str(S_LEVEL) + " " + (GameState.currentIndex + 1), 64, 66, Graphics.TOP | Graphics.HCENTER, COLOR_TEXT);
        text(g, str(S_CLEARED) + " " + clearedCount() + "/50", 64, 82, Graphics.TOP | Graphics.HCENTER, COLOR_TEXT);
        if ((pressed & (K_SELECT | K_BACK)) != 0) {
            go(16);
        }
    }

    // ---- play members ----
    // Markers drawn by GameState.drawMarkers: rows {x, y, board frame, type (2 stacks upward),
    // count} in world coordinates. markerCount is zeroed before each contact pass, markersVisible
    // after each drawing.
    public static int[][] markers = new int[16][5];
    public static int markerCount;
    public static boolean markersVisible;
    // Length of GameState.history, rebuilt each frame unless keepFrameSlots.
    public static int slotTotal = 10;

    // Dialog n is string DIALOG_BASE + n (n < 14).
    private static final int DIALOG_BASE = 100;
    // Dialog box: rows shown are DIALOG_LINES + 1 (drawWrappedText draws maxLines + 1 rows).
    private static final int DIALOG_LINES = 3;
    /**
     * (3 + 1) * 11 + 12 = 56 pixels.
     */
    private static final int DIALOG_HEIGHT = (DIALOG_LINES + 1) * 11 + 12;
    // A unit within this many pixels of an object (both axes) touches it.
    private static final int TOUCH = 12;
    // Board frame of the marker stack over an inactive exit (one per pickup left, at most 5).
    private static final int MARKER_FRAME = 1;
    private static final int VIBRATE_MS = 200;

    // Animation lengths in ms of the unit frame set (built by initRound).
    private static int[] animLengths;

    public Sprite2 targetSprite;
    public int blinkTimer;
    public int dialogX;
    public int dialogY;

    // Previous state of each unit slot (-1 = not live), to spot a blob starting to fall.
    private int[] lastStates = new int[15];
    // Dialog keys as seen at the previous update, so a key acts once per press.
    private boolean upWasDown, downWasDown, selectWasDown;
    // Time (ms) the win sequence has run.
    private int sequenceTime;

    /**
     * Length in milliseconds of unit animation anim: the sum of its entry durations. 1 for an
     * unknown animation or before initRound.
     */
    public static int animLength(int anim) {
        // Never 0, so a division or modulo by the result cannot throw.
        if (animLengths == null || anim < 0 || anim >= animLengths.length)
            return 1;
        return animLengths[anim];
    }

    private static int[] buildLengths(PackedSprite set) {
        if (set == null || set.animations == null || set.durations == null)
            return null;
        int[] lengths = new int[set.animations.length];
        for (int a = 0; a < lengths.length; a++) {
            // The first entry index sits in the top 16 bits and the entry count in the low 10
            // bits. 0x00050003 gives entries 5..7.
            int first = set.animations[a] >>> 16;
            int n = set.animations[a] & 0x3ff;
            int sum = 0;
            for (int e = first; e < first + n && e < set.durations.length; e++)
                sum += Math.max(1, set.durations[e] & 0xff);
            lengths[a] = sum > 0 ? sum : 1;
        }
        return lengths;
    }

    /**
     * Score of a won level: progressPercent * 100 plus the seconds left. bonusLevel 0..3: one each
     * for keeping at least half of the blob, for keeping all of it, and for collecting every
     * pickup.
     */
    public static void finishLevel() {
        GameState.computeProgress();
        int progress = GameState.progressPercent;
        // 80% kept with 45 s left scores 8045. Negative time left adds nothing.
        finalScore = progress * 100 + Math.max(0, GameState.timeLeft);
        int bonus = 0;
        // Keeping everything and taking every pickup gives bonus 3.
        if (progress >= 50)
            bonus++;
        if (progress >= 100)
            bonus++;
        if (ballCount == 0)
            bonus++;
        GameState.bonusLevel = (byte) bonus;
    }

    public static void resetResources(int tick) {
        // Only tick 1 releases data; the other ticks of state 39 do nothing here.
        if (tick == 1) {
            pathData = null;
            levelData = null;
            pendingData = null;
            System.gc();
        }
    }

    /** Load step 1: forget the previous level. */
    public void clearState() {
        blinkTimer = 0;
        markerCount = 0;
        markersVisible = false;
        dialogX = 0;
        dialogY = 0;
        sequenceTime = 0;
        // -1 marks every slot as not live, so nothing vibrates on the first frame.
        for (int i = 0; i < lastStates.length; i++)
            lastStates[i] = -1;
    }

    /** Load step 55: animation lengths from the unit frame set; unit states as loaded. */
    public void initRound() {
        if (game.frameSets != null && game.frameSets[1] != null)
            animLengths = buildLengths(game.frameSets[1]);
        for (int i = 0; i < lastStates.length; i++)
            lastStates[i] = liveState(i);
    }

    /** State 12 -> 13. */
    public void startLevel() {
        blinkTimer = 0;
        markerCount = 0;
        markersVisible = false;
        selectedIndex = 0;
        sequenceTime = 0;
        // true means keys held when play starts must be released before they can act on a dialog.
        upWasDown = downWasDown = selectWasDown = true;
    }

    /** End of state 13 (the next state is already set). */
    public void endLevel() {
        GameState.dialogOpen = false;
        // vibrate(0) runs even with vibration off, which ends any vibration still going.
        vibrate(0);
    }

    /**
     * Every play frame: an open dialog scrolls (up/down) and closes (select); a blob that starts
     * to fall or shatters vibrates; the level is lost when the time runs out.
     */
    public void update() {
        boolean up = game.isUpArrowHeld() || game.heldKeys[9];
        boolean down = game.isDownArrowHeld() || game.heldKeys[15];
        boolean select = game.isLeftSoftHeld() || game.isActionHeld();
        if (GameState.dialogOpen) {
            // Each key acts only on the update where it goes down, and only one of up, down and
            // select is handled per update.
            if (up && !upWasDown) {
                selectedIndex--;
                game.resetInput();
            } else if (down && !downWasDown) {
                selectedIndex++;
                game.resetInput();
            } else if (select && !selectWasDown) {
                GameState.dialogOpen = false;
                int id = GameState.currentDialog;
                // An id outside dialogShown closes the dialog without marking anything.
                if (id >= 0 && id < GameState.dialogShown.length)
                    GameState.dialogShown[id] = 1;
                game.checkTriggers(GameState.focusUnit, 0);
                game.resetInput();
                boolean all = true;
                for (int i = 0; i < GameState.dialogShown.length; i++)
                    if (GameState.dialogShown[i] == 0)
                        all = false;
                // Once every dialog has been seen, hints switch off by themselves.
                if (all)
                    dialogsEnabled = false;
            }
        }
        upWasDown = up;
        downWasDown = down;
        selectWasDown = select;
        for (int i = 0; i < lastStates.length; i++) {
            int state = liveState(i);
            int last = lastStates[i];
            // A unit entering state 13 or 14 from any other live state except 3 vibrates. A unit
            // that has just become live (last -1) never does.
            if ((state == 13 || state == 14) && last >= 0 && last != 13 && last != 14 && last != 3)
                vibrate(VIBRATE_MS);
            lastStates[i] = state;
        }
        // Time runs out only once play has really started. Running out loses the level unless
        // gameOver is already set.
        if (game.playerReady && game.transformDone && !GameState.gameOver
                && GameState.elapsedSeconds >= Tables.timeLimits[GameState.currentIndex]) {
            GameState.levelOver = true;
            GameState.levelWon = false;
        }
    }

    private static int liveState(int unit) {
        // Column 10 at 0 means the unit is not live.
        if (GameState.unitStats == null || GameState.unitStats[unit][10] == 0)
            return -1;
        return GameState.unitStats[unit][4];
    }

    private void vibrate(int ms) {
        // ms 0 always goes through, so vibration can be stopped even when it is turned off.
        if (ms == 0 || vibrationEnabled) {
            try {
                javax.microedition.lcdui.Display.getDisplay(game.midlet).vibrate(ms);
            } catch (Exception e) {
            }
        }
    }

    /** HUD: time left (bottom left, by updateTimer) and the share of the blob kept (bottom centre). */
    public void draw(Graphics g) {
        game.updateTimer();
        if (!GameState.waitingToStart && GameState.totalSize > 0) {
            GameState.computeProgress();
            game.drawText(g, GameState.progressPercent + "%", 64, 116, Graphics.TOP | Graphics.HCENTER, 5);
        }
    }

    /** The open tutorial dialog: a box near its anchor, kept on screen, with a line to it. */
    public void drawDialog(Graphics g) {
        int id = GameState.currentDialog;
        if (id < 0)
            return;
        int px = dialogX - GameState.cameraX;
        int py = dialogY - GameState.cameraY;
        // The box sits 8 px above the anchor, moves below if that would pass y 2, and is finally
        // kept above y 116. With py 40 the top would be -24, so the box goes to 48.
        int top = py - DIALOG_HEIGHT - 8;
        if (top < 2)
            top = py + 8;
        if (top > 116 - DIALOG_HEIGHT)
            top = 116 - DIALOG_HEIGHT;
        if (top < 2)
            top = 2;
        g.setColor(0xFFFFFF);
        // The line is drawn only for an anchor on screen and outside the box's height, with its
        // box end kept within x 8..120.
        if (px >= 0 && px < 128 && py >= 0 && py < 128 && (py < top || py > top + DIALOG_HEIGHT))
            g.drawLine(Math.max(8, Math.min(px, 120)), py < top ? top : top + DIALOG_HEIGHT, px, py);
        g.setColor(0x102060);
        g.fillRect(4, top, 120, DIALOG_HEIGHT);
        g.setColor(0xFFFFFF);
        g.drawRect(4, top, 119, DIALOG_HEIGHT - 1);
        game.drawTextBlock(g, game.getString(DIALOG_BASE + id), 110, DIALOG_LINES, top - 6, Graphics.TOP | Graphics.LEFT, 0, 0);
    }

    /** Win sequence (under layer 7 and the units): a ring widening round the finishing unit. */
    public void drawSequence(int dt, Graphics g) {
        sequenceTime += dt;
        int[] u = GameState.unitStats[GameState.focusUnit];
        // The radius grows from 6 to 25 by one every 20 ms, then starts again every 400 ms.
        int r = 6 + (sequenceTime / 20) % 20;
        g.setColor(0xFFFFFF);
        // drawArc takes the top-left corner of the bounding box, hence - r. The ring is centred 8
        // px above (u[7], u[8]) on screen.
        g.drawArc(u[7] - GameState.cameraX - r, u[8] - GameState.cameraY - 8 - r, 2 * r, 2 * r, 0, 360);
    }

    /** Focus marker (board animation 144) over the focused unit. */
    public void drawFocusMarker(int unit, Graphics g) {
        if (targetSprite == null || g == null)
            return;
        targetSprite.update(game.frameMillis);
        targetSprite.setX(GameState.unitStats[unit][1] - GameState.cameraX);
        targetSprite.setY(GameState.unitStats[unit][2] - GameState.cameraY);
        targetSprite.paint(g);
    }

    // ---- object logic, called per live unit (states 0/1/9/18) every frame ----

    private static boolean touches(int[] row, int unit) {
        int[] u = GameState.unitStats[unit];
        // Contact is a square of side 2 * TOUCH + 1. A gap of 12 touches; a gap of 13 does not.
        return Math.abs(u[1] - row[1]) <= TOUCH && Math.abs(u[2] - row[2]) <= TOUCH;
    }

    // Restarts the animator of object row idx on its state [3].
    private void animateObject(int[] o, int idx) {
        Sprite2 s;
        // Rows with [8] 0 use layer 0 after the exits and backgrounds. The others use layer [8] -
        // 1 at idx.
        if (o[8] == 0)
            s = game.animators[0][GameState.exitCount + GameState.backgroundCount + idx];
        else
            s = game.animators[o[8] - 1][idx];
        if (s != null)
            s.setAnimation(o[3]);
    }

    /** The exit: the focused unit, idle or moving, on it plays its finish (state 15) and wins. */
    public void updateActive(int[] e, int idx, int unit) {
        int[] u = GameState.unitStats[unit];
        // Only the focused unit, in state 0 or 1 and before game over, can finish.
        if (unit == GameState.focusUnit && !GameState.gameOver && (u[4] == 0 || u[4] == 1)
                && touches(e, unit)) {
            u[4] = 15;
            u[5] = u[6] = 0;
            u[0] = GameState.getAnimRef(unit, 0);
            // The animator row is picked by u[16] and offset by 1 past layer 0.
            game.animators[1 + u[16]][unit].setAnimation(u[0]);
        }
    }

    /**
     * A closed exit opens (becomes [3] = 1) once every pickup is taken; until then it shows a
     * stack of markers, one per pickup left (at most 5).
     */
    public void updateInactive(int[] e, int idx, int unit) {
        if (ballCount <= 0) {
            e[3] = 1;
            game.animators[0][idx].setAnimation(1);
        } else if (unit == GameState.focusUnit && markerCount < markers.length) {
            int[] m = markers[markerCount++];
            m[0] = e[1];
            // The stack sits 8 px above the exit.
            m[1] = e[2] - 8;
            m[2] = MARKER_FRAME;
            m[3] = 2;
            m[4] = Math.min(ballCount, 5);
            markersVisible = true;
        }
    }

    /** A plate (17..23) pressed by a unit plays its pressed animation (24..30), owned by the unit. */
    public void updateFloater(int[] o, int idx, int unit) {
        // Only unpressed plates react, so a plate is pressed once. 20 becomes 27.
        if (o[3] <= 23 && touches(o, unit)) {
            o[3] += 7;
            o[7] = unit;
            animateObject(o, idx);
        }
    }

    /** A switch (59..65) touched by a unit turns on for good (73..79). */
    public void updateSpinner(int[] o, int idx, int unit) {
        // States above 65 are on, so a switch cannot be turned on twice. 60 becomes 74.
        if (o[3] <= 65 && touches(o, unit)) {
            o[3] += 14;
            animateObject(o, idx);
        }
    }

    /** A drifter touched by a unit plays animation 9 once; GameState then hides it. */
    public void updateDrifter(int[] o, int idx, int unit) {
        if (touches(o, unit)) {
            o[3] = 9;
            animateObject(o, idx);
        }
    }

    /** A bubble (31..37, 130..136) touched by a unit bursts: it is hidden. */
    public void updateBurster(int[] o, int idx, int unit) {
        // A hidden bubble cannot burst again.
        if (o[6] != -1 && touches(o, unit))
            o[6] = -1;
    }

    /** A pickup touched by a unit is taken. */
    public void updateLingering(int[] o, int unit) {
        // The hide marker makes each pickup count only once.
        if (o[6] != -1 && touches(o, unit)) {
            o[6] = -1;
            ballCount--;
        }
    }

    /** Remains are scenery. */
    public void updateRemains(int[] o, int unit) {
    }
    // ---- end play members ----
}
