/*
 * Runs a tile-based game on a canvas: it answers lifecycle events, loads and saves progress
 * records, steps a per-tick state machine keyed on menuState, and draws the screen for that state.
 * Level records arrive through readObjectRecord and the tile setters, which fill static tables;
 * the staged loader in runTimedStep turns those tables into draw layers, animators and fifteen
 * unit rows in unitStats. During play, drawGame merges touching units, queues and paints them,
 * then calls updateUnit for input and updateState for motion. There, checkDrop builds anchor
 * points with computeBounds and scanTerrain probes each one against the terrain map through
 * resolveCollision. Much of the state is static and shared with GameScreen, so the order of load
 * steps and per-frame calls matters.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends GameCanvas implements Tables {

/**
 * Current screen code. Both update and paintScreen switch on it: 12 is the staged level load, 13
 * is play, 14 is the screen entered through event 4, and event 0 starts on 44, which paintScreen
 * draws as the fade-in.
 */
public static int menuState = 2;
/**
 * State to return to when the display comes back after event 4. It is written only when state 14
 * is entered from another state, so a second event 4 while already in 14 keeps the first saved
 * value.
 */
public static int resumeState = 2;
public static Image spriteSheet;
/**
 * Width of the last character measured by the wrapping loops. When a word ends, this is the width
 * of its delimiter, and that width is added to a line the word joins.
 */
public static int lastCharWidth;
/**
 * Set to 12 by countWrappedLines and to 11 by drawWrappedText and drawText. paintCatalogPage
 * divides 64 by it for its line count and adds it to its y, so that page depends on whichever text
 * call ran last.
 */
public static int cursor2;
/**
 * Sprite arrays per draw layer row. buildLayers fills rows 1 onward for unit colours and
 * buildItemLayers fills rows 9 onward for item colours; both index the same rows as frameSets and
 * animators.
 */
public static Sprite[][] actorGrid;
public Sprite[] mainGlyphs;
public Sprite[] smallGlyphs;
/**
 * Fifteen unit rows of 18 columns, rebuilt by buildUnits on every load. A row whose size column 10
 * is 0, or whose state column 4 is 3, counts as free for findFreeSlot and is skipped by drawing
 * and updates.
 */
public static int[][] unitStats;
/**
 * Per level, the best score and the save slot that set it. It lives in shared record 4, not in the
 * per-slot record, and resetSaveData leaves it alone.
 */
public int[][] highScores = new int[50][2];
public int[] scores;
public int[] bestTimes;
/**
 * Per level, three bytes: best progress percent, best bonus level, and a cleared marker that
 * recordLevelResult sets to 1 and checkTriggers reads to suppress dialogs on replays.
 */
public byte[][] flags;
/**
 * Sprites queued for this frame, one row each holding layer row, x, y, kind, animator index and
 * hide flag. queueDraw fills it, sortDrawQueue orders it, paintQueued draws it and drawGame
 * empties it by resetting drawCount.
 */
private short[][] drawQueue;
public int drawQueueSize = 225;
public int drawCount = 0;
/**
 * Index of the level being played, 0 to 49, used for every per-level array; levels group in rows
 * of ten, so the selection row is this value divided by 10.
 */
public static int currentIndex = 0;
/**
 * Level tables with their counts, filled by the add methods while a level loads. Row counts are
 * fixed at event 0 (70 background items, 50 exits, 7 unit starts, 25 triggers, 12 route points, 50
 * objects), and the add methods write at the count, so a level must stay within them.
 */
public static int[][] backgroundItems;
public static int backgroundCount = 0;
public static int[][] exits;
public static int exitCount = 0;
public static int[][] unitStarts;
public static int unitStartCount = 0;
public static int[][] triggers;
public static int triggerCount = 0;
public static int[][] routePoints;
public static int routePointCount = 0;
public static int[][] objectData;
public static int objectCount = 0;
/**
 * Object rows recorded by readObjectRecord type 20 in reading order; swapObjects later exchanges
 * object row i with swapRows[i]. resetLayout allocates ten entries before each load.
 */
public static int[] swapRows;
public static int swapRowCount;
/**
 * Item variants read by type 31 records, in reading order; buildItemLayers gives each entry its
 * own layer from row 9 onward. resetLayout allocates five entries.
 */
public static int[] itemColors;
public static int itemColorCount;
/**
 * Bonus value of the current attempt; recordLevelResult keeps the larger of this and the stored
 * flags[level][1].
 */
public static byte bonusLevel = 0;
/**
 * Counts units filled by buildUnits plus blobs split off in updateState case 8; resetAllState
 * clears it at the start of each load.
 */
public static int spawnedCount = 0;
/**
 * Sum of the starting sizes of every unit in the level, added once in buildLayers; computeProgress
 * divides by it, so it must be above zero once units exist.
 */
public static int totalSize = 0;
public static int progressPercent = 0;
/**
 * Set while a unit is in state 15. drawGame then paints units after layer 7, calls drawSequence,
 * and ignores the action key for focus cycling.
 */
public static boolean sequencePlaying;
/**
 * True from resetRoute until key 5 is pressed. While set, the camera walks the route, drawGame
 * shows the blinking prompt, and updateUnit only waits for the start key.
 */
public static boolean waitingToStart = true;
/**
 * When set, drawGame keeps frameSlots and frameSlotCount from the previous frame instead of
 * allocating a fresh array sized GameScreen.slotTotal.
 */
public boolean keepFrameSlots = false;
/**
 * Cleared by resetRound and resetCounter. updateUnit state 1 adjusts animations to the facing only
 * while it is 0.
 */
public static int paused = 0;
public int[] frameSlots;
public int frameSlotCount = 0;
/**
 * Position of the current focus unit within candidates during cycleFocus; it decides which
 * candidate comes next.
 */
public static int focusSlot = 0;
/**
 * Dialog index taken from column 3 of the last trigger area the focus unit entered in mode 1; it
 * indexes dialogShown.
 */
public static int currentDialog = -1;
public static boolean dialogOpen = false;
public static boolean gameOver = false;
/**
 * While set, drawGame skips unit input and state updates, object and queued animators stop
 * advancing, and updateTimer stops counting.
 */
public static boolean updatesFrozen = false;
/**
 * Eligible unit indexes gathered by cycleFocus in ascending slot order; fifteen entries fit every
 * unit slot.
 */
public static int[] candidates = new int[15];
// only entry 9 starts set
public static int[] dialogShown = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0 };
/**
 * Animator per layer row and index. Row 0 holds board sprites in the order exits, background
 * items, objects; unit rows hold one per unit slot; item rows hold one per object index, set only
 * for matching objects.
 */
public Sprite2[][] animators;
/**
 * Frame sets per layer row: row 0 is the board sheet from buildBoardLayer, unit colours start at
 * row 1 and item colours at row 9.
 */
public PackedSprite[] frameSets;
public PackedSprite hud;
public Cursor music;
public GameScreen behaviors;
/**
 * Set at event 0 only when both app properties it checks are present; menuAction then renumbers
 * menu entries from index 5.
 */
public static boolean catalogEnabled = false;
public static boolean supportEnabled = false;
/**
 * Set by recordLevelResult when the new score equals or beats the best recorded for the level;
 * resetAllState clears it on each load.
 */
public static boolean newRecord = false;
/**
 * Tick counter for timed phases: the level load in state 12 runs it to 60 and the state 39 phase
 * to 30, after which it returns to 0.
 */
public int phaseTicks = 0;
/**
 * Milliseconds of the current tick, copied from tickMillis in update and passed to every animator
 * update during painting.
 */
public int frameMillis = 0;
public static int musicTrack = 0;
/**
 * Colour id per unit layer, built by collectIds: slot 0 is 0, then the small ids, then mixed and
 * large ids. A unit whose column 16 holds n draws with frame row 1 + n.
 */
public int[] layerColors;
/**
 * Anchor and x used by drawWrappedText for each line. They are static, so an anchor set for one
 * line can carry into the next.
 */
public static int wrapAnchor = 20;
public static int wrapX = 10;
/**
 * Pixel step between wrapped text lines.
 */
public static int lineHeight = 11;
private Random random;
public Bitmap tileMap;
/**
 * Terrain byte per map cell, indexed [column][row]; terrainClass maps it to a collision class from
 * 0 to 3.
 */
public byte[][] terrainMap;
/**
 * Clip rectangle inside a tile, relative to the tile's screen origin; setClipForType writes it and
 * overlapsClip reads it, so each test uses the last type set.
 */
public static int clipOffsetX = 0;
public static int clipOffsetY = 0;
public static int clipHeight = 0;
public static int clipWidth = 0;
/**
 * Fifteen points around a unit in screen coordinates, filled by computeBounds. Collision code
 * reads them after each call, and every call replaces the previous unit's points.
 */
public static int[][] anchorPoints;
/**
 * Per-step velocity change; resetRound sets both to 1 for each round.
 */
public static int speedStepX = 0;
public static int speedStepY = 0;
/**
 * Set when the focus unit falls off screen (lost) or its state 15 animation ends (won); update
 * then leaves play on the next tick.
 */
public static boolean levelOver = false;
public static boolean levelWon = false;
/**
 * Last action given to setKeyAction and the HUD frames it chose for the two soft keys; -1 hides a
 * key.
 */
public int softKeyAction = -1;
public int leftSoftKey = -1;
public int rightSoftKey = -1;
/**
 * Key states by slot, refreshed every tick from key codes by setKeyFlag; each is...Held method
 * reads one fixed slot.
 */
public boolean[] heldKeys;
/**
 * Play clock: clockMillis gathers frame time, elapsedSeconds counts whole seconds, and timeLeft
 * holds the limit minus elapsed as last drawn.
 */
public static int clockMillis = 0;
public static int elapsedSeconds = 0;
public static int timeLeft = 0;
/**
 * Both are set by updateState state 16 when a unit's start animation ends. The timer counts only
 * with both set, and playerReady also enables trigger checks and moves unit painting below layer
 * 7.
 */
public boolean transformDone = false;
public boolean playerReady = false;
/**
 * Graphics of the current paintScreen call, kept for drawing that happens outside it, such as the
 * timer and the focus marker.
 */
public Graphics canvasGraphics;
/**
 * Unit slot the camera follows and the player steers through focus changes.
 */
public static int focusUnit = 0;
public static int cameraX = 0;
public static int cameraY = 0;
/**
 * When set, paintFollowCamera stops moving the camera, which stays where it last was.
 */
public static boolean focusLost = false;
/**
 * View codes for the paint helpers: topHalf and bottomHalf clip to 64-pixel halves, fullView
 * leaves the 128x128 clip. Animators advance only in the topHalf or fullView pass, so a split
 * paint does not advance them twice.
 */
public static int fullView = -1;
public static int topHalf = 0;
public static int bottomHalf = 1;
/**
 * Route walked by the camera while waiting to start: the current row, its direction, the moving
 * point and the next row's point.
 */
public int routeRow = 0;
public int routeDirection;
public int routeX;
public int routeY;
public int routeNextX;
public int routeNextY;
/**
 * offsetY is passed as the elapsed argument of scaledOffset when sortDrawQueue orders sprites;
 * resetRound sets both offsets to 0.
 */
public static int offsetX = 0;
public static int offsetY = 0;
/**
 * Speed caps for accelerateUnit, set to 8 by resetRound; a unit with flag 12 at 2 uses 1 instead.
 */
public static int speedCapX = 0;
public static int speedCapY = 0;
/**
 * Resource id of the tileset given to initMap; allocateTiles loads it for the tile map.
 */
public int tilesetId;
/**
 * Terrain byte per tile index, filled by readTileByte; setTile copies from it into terrainMap for
 * each placed cell.
 */
public byte[] tileTerrain;
/**
 * Map size in cells, set by allocateTiles; tileAt and terrainByteAt treat cells outside it as
 * off-map.
 */
public static int mapWidth;
public static int mapHeight;
/**
 * Tile size in pixels, set by initMap; used for clip rectangles and camera limits.
 */
public static int tileWidth = 8;
public static int tileHeight = 8;

    private static void printLine(String msg) {
        System.out.println(msg);
    }

    public GameState(MIDlet midlet) {
        super(midlet);
    }

/**
 * Event 0 allocates the tables and loads assets. Event 1 stops the music and, if play (13) was
 * running, opens menu 41 or 11. Event 4 enters state 14 while remembering the previous state in
 * resumeState, and restores that state when the display returns to 128; play goes to menu 11
 * instead. super.handleEvent runs for every event.
 */
public final void handleEvent(int event) {
    if (event == 0) {
        // Milliseconds per frame; updateTimer adds this to clockMillis on each counted frame.
        frameDelay = 70;
        GameScreen.menuAsset = Resources.loadAsset(5122);
        menuState = 44;
        resumeState = 44;
        loadPack(21504);
        this.music = new Cursor(this);
        this.behaviors = new GameScreen(this);
        this.hud = Resources.loadPackedSprite(12289, 12288);
        this.random = new Random();
        // Twelve layer rows: 0 for the board sheet, unit colours from 1, item colours from 9.
        actorGrid = new Sprite[12][];
        this.frameSets = new PackedSprite[12];
        this.animators = new Sprite2[12][];
        this.drawQueue = new short[this.drawQueueSize][6];
        // The row counts fixed here are the limits the add methods and buildUnits work within;
        // unitStarts takes at most 7 units, while unitStats always has 15 slots.
        anchorPoints = new int[15][2];
        backgroundItems = new int[70][6];
        exits = new int[50][5];
        unitStarts = new int[7][5];
        triggers = new int[25][6];
        routePoints = new int[12][6];
        objectData = new int[50][9];
        GameScreen.playerNames = new String[] { " ", " ", " ", "???" };
        // Progress arrays must exist before any slot is loaded, because loadOrSaveSlot reads
        // straight into them.
        resetSaveData();
        // catalogEnabled needs both properties, supportEnabled only its own.
        if (midlet.getAppProperty( "URL_SUPPORT" ) != null && midlet.getAppProperty( "UNITYGAMECATALOGURL" ) != null)
            catalogEnabled = true;
        if (midlet.getAppProperty( "SUPPORT" ) != null)
            supportEnabled = true;
        Runtime.getRuntime();
        // Nineteen slots, matching the highest index 18 that setKeyFlag writes.
        this.heldKeys = new boolean[19];
    } else if (event == 1) {
        // Event 1 stops the music and, if play was running, sends the player to the menu for the
        // current mode with the first entry selected.
        this.music.stop();
        requestRepaint();
        if (menuState == 13) {
            if (GameScreen.gameMode == 1) {
                menuState = 41;
            } else {
                menuState = 11;
            }
            GameScreen.selectedIndex = 0;
            setKeyAction(1);
        }
    } else if (event != 2) {
        if (event != 5) {
            if (event != 3) {
                if (event == 4)
                    if (getDisplayState() != 128) {
                        if (menuState != 14) {
                            resumeState = menuState;
                            this.music.stop();
                            menuState = 14;
                        }
                    } else if (getDisplayState() == 128) {
                        if (resumeState == 13) {
                            clearSoftKeys();
                            menuState = 11;
                            setKeyAction(1);
                        } else {
                            menuState = resumeState;
                        }
                        GameScreen.selectedIndex = 0;
                    }
                }
        }
    }
    super.handleEvent(event);
}

/**
 * Replaces per-slot progress with zeroed arrays and resets the level-selection position and dialog
 * switch. highScores, player names and the dialogShown entries are left as they are.
 */
public final void resetSaveData() {
    this.flags = new byte[50][3];
    this.scores = new int[50];
    this.bestTimes = new int[50];
    GameScreen.maxRow = 0;
    GameScreen.curDigit = 0;
    GameScreen.curRow = 0;
    GameScreen.dialogsEnabled = true;
    System.gc();
}

/**
 * Stores a won level's results in the per-slot arrays and writes both records. It runs only when
 * finalScore beats the stored score for this level; with an equal or lower score nothing is
 * updated, not even progress or time.
 */
private void recordLevelResult() {
    if (this.scores[currentIndex] >= GameScreen.finalScore)
        return;
    int clearedCount = 0;
    // Each field keeps the larger of its stored and new value, so a later weaker run never lowers
    // a record.
    if (this.flags[currentIndex][0] < progressPercent)
        this.flags[currentIndex][0] = (byte) progressPercent;
    if (this.bestTimes[currentIndex] < timeLeft)
        this.bestTimes[currentIndex] = timeLeft;
    if (this.flags[currentIndex][1] < bonusLevel)
        this.flags[currentIndex][1] = bonusLevel;
    if (this.scores[currentIndex] < GameScreen.finalScore)
        this.scores[currentIndex] = GameScreen.finalScore;
    // highScores holds the best score across all slots and the slot that set it. Because the test
    // is <=, a tie also takes over the entry and sets newRecord.
    if (this.highScores[currentIndex][0] <= this.scores[currentIndex]) {
        newRecord = true;
        this.highScores[currentIndex][0] = this.scores[currentIndex];
        this.highScores[currentIndex][1] = GameScreen.selectedSlot;
    }
    this.flags[currentIndex][2] = 1;
    // Counts cleared levels in this level's row of ten: level 23 is row 2 and checks levels 20 to
    // 29.
    int row = currentIndex / 10;
    for (int i3 = 0; i3 < 10; i3++)
        if (this.flags[i3 + (row * 10)][2] == 1)
            clearedCount++;
    // Eight cleared levels in the highest unlocked row open the next row, up to row 4; rowUnlocked
    // tells the screen code to announce it.
    if (clearedCount == 8 && row == GameScreen.maxRow && GameScreen.maxRow < 4) {
        GameScreen.maxRow++;
        this.behaviors.rowUnlocked = true;
    }
    // The slot record is written before the shared record, and both writes happen on every
    // improved result.
    loadOrSaveSlot((byte) 1, GameScreen.selectedSlot);
    loadOrSaveBasic((byte) 1);
}

/**
 * Record 4 holds data shared by all slots: four names, 50 best-score/slot pairs, firstRun and the
 * last selected slot. Read order must match write order. With no record the names fall back to
 * their defaults and highScores stays unchanged.
 */
public final boolean loadOrSaveBasic(byte operation) {
    boolean saved = false;
    if (operation == 0) {
        GameCanvas.readBuffer = loadRecord(4);
        GameCanvas.readPos = 0;
        // Defaults are set before reading, so a missing record leaves these four names.
        GameScreen.playerNames = new String[] { " ", " ", " ", "???" };
        if (GameCanvas.readBuffer != null) {
            for (byte playerNameIdx = 0; playerNameIdx < GameScreen.playerNames.length; playerNameIdx++) {
                if (GameScreen.playerNames[playerNameIdx] == null)
                    GameScreen.playerNames[playerNameIdx] = " ";
                GameScreen.playerNames[playerNameIdx] = readString();
            }
            // Fifty levels by two fields, read in the same row-major order they are written.
            for (int levelIdx = 0; levelIdx < 50; levelIdx++)
                for (int fieldIdx = 0; fieldIdx < 2; fieldIdx++)
                    this.highScores[levelIdx][fieldIdx] = readInt();
            this.behaviors.firstRun = readBoolean();
            GameScreen.selectedSlot = readInt();
        }
    } else if (operation == 1) {
        // The 512-byte buffer must hold four names, 101 ints and one boolean.
        GameCanvas.writeBuffer = new byte[512];
        GameCanvas.writePos = 0;
        for (byte playerNameIdx = 0; playerNameIdx < GameScreen.playerNames.length; playerNameIdx++)
            writeString( GameScreen.playerNames[ playerNameIdx ]);
        for (int levelIdx = 0; levelIdx < 50; levelIdx++)
            for (int fieldIdx = 0; fieldIdx < 2; fieldIdx++)
                writeInt(this.highScores[levelIdx][fieldIdx]);
        writeBoolean(this.behaviors.firstRun);
        writeInt(GameScreen.selectedSlot);
        saved = GameCanvas.saveRecord(4, GameCanvas.writeBuffer);
        // The write buffer is dropped after each save.
        GameCanvas.writeBuffer = null;
    }
    // Only the save path reports the record store result; loading always returns false.
    return saved;
}

/**
 * Read and write must keep the same field order: 150 flag bytes, 50 score/timer int pairs, every
 * dialogShown entry, maxRow, three booleans and volume. Changing dialogShown.length changes the
 * record layout.
 */
public final boolean loadOrSaveSlot(byte operation, int saveslot) {
    boolean saved = false;
    if (operation == 0) {
        GameCanvas.readBuffer = loadRecord(saveslot);
        GameCanvas.readPos = 0;
        // With no stored record every field keeps its current value, which after resetSaveData
        // means zeroes.
        if(GameCanvas.readBuffer != null)
        {
        for (int levelIdx = 0; levelIdx < 50; levelIdx++)
            for (int typeIdx = 0; typeIdx < 3; typeIdx++) {
                this.flags[levelIdx][typeIdx] = readByte();
            }
        for (int levelIdx = 0; levelIdx < 50; levelIdx++) {
            this.scores[levelIdx] = readInt();
            this.bestTimes[levelIdx] = readInt();
        }
        for (int lockIdx = 0; lockIdx < dialogShown.length; lockIdx++)
            dialogShown[lockIdx] = readInt();
        GameScreen.maxRow = readByte();
        GameScreen.dialogsEnabled = readBoolean();
        GameScreen.soundEnabled = readBoolean();
        GameScreen.vibrationEnabled = readBoolean();
        Cursor.volume = readInt();
        }
    } else if (operation == 1) {
        // The 1024-byte buffer must hold 150 flag bytes, 100 ints for scores and times, every
        // dialogShown int and the settings.
        GameCanvas.writeBuffer = new byte[1024];
        GameCanvas.writePos = 0;
        for (int levelIdx = 0; levelIdx < 50; levelIdx++)
            for (int typeIdx = 0; typeIdx < 3; typeIdx++)
                writeByte(this.flags[levelIdx][typeIdx]);
        for (int levelIdx = 0; levelIdx < 50; levelIdx++) {
            writeInt(this.scores[levelIdx]);
            writeInt(this.bestTimes[levelIdx]);
        }
        for (int lockIdx = 0; lockIdx < dialogShown.length; lockIdx++)
            writeInt(dialogShown[lockIdx]);
        writeByte(GameScreen.maxRow);
        writeBoolean(GameScreen.dialogsEnabled);
        writeBoolean(GameScreen.soundEnabled);
        writeBoolean(GameScreen.vibrationEnabled);
        writeInt(Cursor.volume);
        saved = GameCanvas.saveRecord(saveslot, GameCanvas.writeBuffer);
        GameCanvas.writeBuffer = null;
    }
    return saved;
}

/**
 * Copies the down state of key codes 0 to 29 into heldKeys each tick; codes with no slot in
 * setKeyFlag are ignored, so a key released between ticks is cleared here.
 */
private void refreshKeyFlags() {
    for (byte keyCode = 0; keyCode < 30; keyCode += 1) {
        if(isKeyDown(keyCode))
            setKeyFlag(keyCode, 1);
        else
            setKeyFlag(keyCode, 0);
    }
}

/**
 * Maps a key code to its heldKeys slot: codes 16 to 25 go to slots 7 to 16 (code 18 to slot 9,
 * which isKey2Held reads), 27 to 0, 29 to 1, 1 to 2, 6 to 3, 2 to 4, 5 to 5, 8 to 6, 10 to 17 and
 * 3 to 18.
 */
private void setKeyFlag(byte keyCode, int flag) {
    if (keyCode >= 16 && keyCode <= 25) {
        this.heldKeys[keyCode - 9] = flag == 1;
        return;
    }
    if (keyCode == 27) {
        this.heldKeys[0] = flag == 1;
        return;
    }
    if (keyCode == 29) {
        this.heldKeys[1] = flag == 1;
        return;
    }
    if (keyCode == 1) {
        this.heldKeys[2] = flag == 1;
        return;
    }
    if (keyCode == 6) {
        this.heldKeys[3] = flag == 1;
        return;
    }
    if (keyCode == 2) {
        this.heldKeys[4] = flag == 1;
        return;
    }
    if (keyCode == 5) {
        this.heldKeys[5] = flag == 1;
        return;
    }
    if (keyCode == 8) {
        this.heldKeys[6] = flag == 1;
        return;
    }
    if (keyCode == 10) {
        this.heldKeys[17] = flag == 1;
        return;
    }
    if (keyCode == 3)
        this.heldKeys[18] = flag == 1;
}

public final void update() {
    // frameMillis is read by every animator update during the paint that follows.
    this.frameMillis = tickMillis;
    pollKeys();

    // pollKeys runs first so refreshKeyFlags copies this tick's key states.
    refreshKeyFlags();
    switch (menuState) {
    // Level load: runTimedStep performs its stages at ticks 1, 10, 20, 40, 50 and 55, and play
    // starts at tick 60, after the last stage has run.
    case 12:
        clearSoftKeys();
        phaseTicks++;
        runTimedStep(phaseTicks);
        // On entering play the music starts, behaviors.startLevel runs, the selection resets and
        // the right soft key shows action 0.
        if (phaseTicks == 60) {
            menuState = 13;
            music.play(musicTrack);
            behaviors.startLevel();
            phaseTicks = 0;
            GameScreen.selectedIndex = 0;
            setKeyAction(0);
            requestRepaint();
            return;
        }
        break;
    case 13:
        // Leaving play: in mode 1 a win goes to state 22 without recordLevelResult and a loss to
        // 42; in other modes a win is recorded and goes to 22 and a loss goes to 24. The music
        // restarts from position 0 next time.
        if (levelOver) {
            music.stop();
            music.position = 0;
            if ((GameScreen.gameMode == 1)) {
                if (levelWon) {
                    // recordLevelResult is called after finishLevel and reads
                    // GameScreen.finalScore.
                    GameScreen.finishLevel();
                    clearSoftKeys();
                    menuState = 22;
                } else {
                    setKeyAction(1);
                    menuState = 42;
                    GameScreen.selectedIndex = 0;
                    requestRepaint();
                }
                behaviors.endLevel();
            } else {
                if (levelWon) {
                    GameScreen.finishLevel();
                    recordLevelResult();
                    clearSoftKeys();
                    menuState = 22;
                } else {
                    menuState = 24;
                    setKeyAction(1);
                }
                GameScreen.selectedIndex = 0;
                behaviors.endLevel();
                requestRepaint();
            }
        }
        break;
    // State 39 calls resetResources with the tick count for 30 ticks and then opens state 16.
    case 39:
        clearSoftKeys();
        phaseTicks++;
        GameScreen.resetResources(phaseTicks);
        if (phaseTicks == 30) {
            setKeyAction(2);
            menuState = 16;
            phaseTicks = 0;
            GameScreen.selectedIndex = 0;
            requestRepaint();
            return;
        }
        break;
    }
}

// loads the level in stages, one stage per tick value
private void runTimedStep(int step) {
    if (step == 1) {
        // Step 1 clears the previous level's behaviour state and per-level counters.
        this.behaviors.clearState();
        resetAllState();
        System.gc();
    } else if (step == 10) {
        // Step 10 reads the level into the tables and sorts them; collectIds needs those tables,
        // and buildLayers at step 20 needs the layerColors it builds.
        GameScreen.pathData = new int[10][75];
        resetLayout();
        collectIds();
        System.gc();
    } else if (step == 20) {
        // Step 20 reallocates the layer arrays, so the item layers of step 40 must come after it.
        buildLayers();
        System.gc();
    } else if (step == 40) {
        // buildUnits runs after layerColors exists, because indexOfId reads it for column 16.
        buildItemLayers();
        buildUnits();
        System.gc();
        musicTrack = ((currentIndex / 10) + 2);
        musicTrack = 2;
        if (!GameScreen.isTutorial) {
            // Splits the level index into selection row and digit: level 23 gives digit 3 and row
            // 2.
            GameScreen.curDigit = (byte) (currentIndex
                    - ((currentIndex / 10) * 10));
            GameScreen.curRow = (byte) (currentIndex / 10);
        }
        this.music.load(musicTrack);
    } else if (step == 50) {
        System.gc();
        // Step 50 builds the board row, which sizes itself from exitCount, backgroundCount and
        // objectCount set at step 10.
        buildBoardLayer();
    } else if (step == 55) {
        System.gc();
        // Step 55 resets speeds before behaviors.initRound runs.
        resetRound();
        this.behaviors.initRound();
        System.gc();
    }
}

/**
 * Sets the per-round movement rules: each input step changes a velocity by 1, accelerateUnit caps
 * speed at 8 per axis, and offsets and paused return to 0.
 */
private static void resetRound() {
    paused = 0;
    speedCapX = 8;
    speedCapY = 8;
    speedStepX = 1;
    speedStepY = 1;
    offsetY = 0;
    offsetX = 0;
}

/**
 * Fills 15 unit slots. Slots beyond unitStartCount get [10] = 0, which computeProgress treats as
 * absent. [17] keeps the starting value of [10], and [16] is the unit's layer index from its id.
 * spawnedCount counts the units filled.
 */
private void buildUnits() {
    unitStats = new int[15][18];
    for (int unitIdx = 0; unitIdx < 15; unitIdx++)
        if (unitIdx < unitStartCount) {
            // Start animation 135, the same one updateUnit sets when key 5 starts the level.
            unitStats[unitIdx][0] = 135;
            unitStats[unitIdx][1] = unitStarts[unitIdx][0];
            unitStats[unitIdx][2] = unitStarts[unitIdx][1];
            // Direction -1 means no direction; column 9 keeps the last real direction and starts
            // equal to it.
            unitStats[unitIdx][3] = -1;
            unitStats[unitIdx][9] = unitStats[unitIdx][3];
            unitStats[unitIdx][5] = 0;
            unitStats[unitIdx][4] = 0;
            unitStats[unitIdx][6] = 0;
            unitStats[unitIdx][14] = 0;
            unitStats[unitIdx][15] = 0;
            unitStats[unitIdx][10] = unitStarts[unitIdx][3];
            unitStats[unitIdx][12] = 0;
            unitStats[unitIdx][16] = indexOfId(unitStarts[unitIdx][2]);
            unitStats[unitIdx][17] = unitStats[unitIdx][10];
            spawnedCount++;
        } else
            unitStats[unitIdx][10] = 0;
}

/**
 * Zeroes per-level counters and flags at step 1 of the load, before the tables are read again;
 * totalSize must be 0 here because buildLayers only adds to it.
 */
private void resetAllState() {
    GameScreen.minX = 0;
    GameScreen.minY = 0;
    GameScreen.maxX = 0;
    GameScreen.maxY = 0;
    GameScreen.pendingData = null;
    totalSize = 0;
    GameScreen.pathCount = 0;
    GameScreen.ballCount = 0;
    GameScreen.finalScore = 0;
    GameScreen.scrollX = 0;
    GameScreen.scrollStep = 0;
    focusUnit = 0;
    spawnedCount = 0;
    progressPercent = 0;
    bonusLevel = 0;
    clockMillis = 0;
    elapsedSeconds = 0;
    timeLeft = 0;
    updatesFrozen = false;
    newRecord = false;
    keepFrameSlots = false;
    focusLost = false;
    dialogOpen = false;
    transformDone = false;
    playerReady = false;
    gameOver = false;
    levelOver = false;
    sequencePlaying = false;
}

/**
 * Returns the last matching slot. An id that is absent also yields 0, the same as layerColors[0].
 */
public final int indexOfId(int id) {
    int foundIdx = 0;
    for (int idx = 0; idx < layerColors.length; idx++)
        if (layerColors[idx] == id)
            foundIdx = idx;

    return foundIdx;
}

/**
 * Gives the layer for two merged layers: both colour ids are mixed through colorMix and the result
 * is looked up in layerColors again. A mix that is not in layerColors gives layer 0.
 */
private int mergedLayer(int keyA, int keyB) {
    int a = layerColors[keyA];
    int b = layerColors[keyB];
    return indexOfId(colorMix[a][b]);
}

/**
 * Builds layerColors. Distinct ids 1 to 3 from units and objects go to smallIds, in order of first
 * appearance. Larger ids go to largeIds. Each ordered pair of distinct small ids adds colorMix[a][b]
 * to combinedIds, and large ids not already there follow. Ids of 0 or less are skipped. smallIds fits 7
 * entries, largeIds and combinedIds 3 each.
 */
private void collectIds() {
    int[] smallIds = new int[7];
    int[] largeIds = new int[3];
    int largeCount = 0;
    int smallCount = 0;
    int nextId = 0;
    int[] combinedIds = new int[3];
    // Unit ids 1 to 3 go to the small list, larger ones to the large list, each at most once; ids
    // of 0 or less are skipped.
    for (int unitsIdx = 0; unitsIdx < unitStartCount; unitsIdx++) {
        boolean idFound = false;
        for (int checkIdx = 0; checkIdx < smallCount; checkIdx++)
            if (smallIds[checkIdx] == unitStarts[unitsIdx][2])
                idFound = true;

        if (!idFound && unitStarts[unitsIdx][2] < 4
                && unitStarts[unitsIdx][2] > 0) {
            smallIds[smallCount] = unitStarts[unitsIdx][2];
            smallCount++;
        } else if (!idFound && unitStarts[unitsIdx][2] > 0) {
            for (int checkIdx = 0; checkIdx < largeCount; checkIdx++)
                if (largeIds[checkIdx] == unitStarts[unitsIdx][2])
                    idFound = true;

            if (!idFound) {
                largeIds[largeCount] = unitStarts[unitsIdx][2];
                largeCount++;
            }
        }
    }
    // Object colours come from column 4 and are sorted into the same two lists, so an id shared by
    // a unit and an object appears once.
    for (int objIdx = 0; objIdx < objectCount; objIdx++) {
        boolean foundObjectId = false;
        for (int checkIdx = 0; checkIdx < smallCount; checkIdx++)
            if (smallIds[checkIdx] == objectData[objIdx][4])
                foundObjectId = true;

        if (!foundObjectId && objectData[objIdx][4] < 4
                && objectData[objIdx][4] > 0) {
            smallIds[smallCount] = objectData[objIdx][4];
            smallCount++;
        } else if (!foundObjectId && objectData[objIdx][4] > 0) {
            for (int checkIdx = 0; checkIdx < largeCount; checkIdx++)
                if (largeIds[checkIdx] == objectData[objIdx][4])
                    foundObjectId = true;

            if (!foundObjectId) {
                largeIds[largeCount] = objectData[objIdx][4];
                largeCount++;
            }
        }
    }
    // Both orders of each pair are tried, so colorMix[a][b] and colorMix[b][a] can each add an id;
    // a value already in combinedIds is not added again.
    for (int outerIdx = 0; outerIdx < smallCount; outerIdx++)
        for (int innerIdx = 0; innerIdx < smallCount; innerIdx++)
            if (outerIdx != innerIdx) {
                boolean queueHasValue = false;
                for (int queueIdx = 0; queueIdx < nextId; queueIdx++)
                    if (combinedIds[queueIdx] == colorMix[smallIds[outerIdx]][smallIds[innerIdx]])
                        queueHasValue = true;

                if (!queueHasValue) {
                    combinedIds[nextId] = colorMix[smallIds[outerIdx]][smallIds[innerIdx]];
                    nextId++;
                }
            }

    // Large ids already produced by a mix are not added twice.
    for (int fillIdx = 0; fillIdx < largeCount; fillIdx++) {
        boolean outIdFound = false;
        for (int outIdx = 0; outIdx < nextId; outIdx++)
            if (combinedIds[outIdx] == largeIds[fillIdx])
                outIdFound = true;

        if (!outIdFound) {
            combinedIds[nextId] = largeIds[fillIdx];
            nextId++;
        }
    }
    // Slot 0 stays 0, slots 1 to smallCount hold the small ids, and the combined ids follow. For
    // example, small ids {1,2} with two distinct colorMix values give a length of 5.
    this.layerColors = new int[smallCount + nextId + 1];
    for (int outIdx = 1; outIdx <= smallCount; outIdx++)
        this.layerColors[outIdx] = smallIds[outIdx - 1];

    for (int outIdx = 0; outIdx < nextId; outIdx++)
        this.layerColors[(outIdx + smallCount) + 1] = combinedIds[outIdx];
}

/**
 * Clears paused; initMap calls it when a map is set up.
 */
private static void resetCounter() {
    paused = 0;
}

/**
 * Requires totalSize above zero. It counts the starting value ([17]) of every live unit whose
 * state [4] is not 2, 3, 13 or 14. For example, 7 of 9 gives 77, since integer division truncates.
 */
public static void computeProgress() {
    int liveTotal = 0;
    for (int unitIdx = 0; unitIdx < 15; unitIdx++)
        if (unitStats[unitIdx][10] > 0
                && (unitStats[unitIdx][4] != 13)
                && (unitStats[unitIdx][4] != 14)
                && (unitStats[unitIdx][4] != 2)
                && (unitStats[unitIdx][4] != 3)) {
            liveTotal += unitStats[unitIdx][17];
        }
    progressPercent = ((liveTotal * 100) / totalSize);
}

private void buildLayers() {
    // New unit animators start on animation 136 while waiting to start, else 135.
    int actorFrame = 0;
    if (waitingToStart)
        actorFrame = 136;
    else
        actorFrame = 135;
    actorGrid = new Sprite[12][];
    this.frameSets = new PackedSprite[12];
    this.animators = new Sprite2[12][];
    // Layer 1+n draws depth key n, so layerColors can have at most 11 entries to fit the 12 layers.
    for (int stageIdx = 0; stageIdx < this.layerColors.length; stageIdx++) {
        // Layer n loads the sprite range for the image of layer colour n, so layer 0 uses the
        // image for colour id 0.
        actorGrid[1 + stageIdx] = Resources.loadSprites(
                7169,
                Resources.lookupRange(unitImageIds[this.layerColors[stageIdx]]));
        this.frameSets[1 + stageIdx] = Resources.loadFrameSet(7168);
        this.frameSets[1 + stageIdx].parts =  actorGrid[1 + stageIdx];
        // Fifteen animators per layer, one per unit slot, so any unit can move to any layer after
        // a merge or split.
        this.animators[1 + stageIdx] = new Sprite2[15];
        for (int actorIdx = 0; actorIdx < 15; actorIdx++) {
            this.animators[1 + stageIdx][actorIdx] = new Sprite2();
            this.animators[1 + stageIdx][actorIdx].frameSet = this.frameSets[1 + stageIdx];
            this.animators[1 + stageIdx][actorIdx].setAnimation(actorFrame);
        }
        // Resources.release follows each layer's load, before the next layer is read.
        Resources.release();
    }
    // totalSize is the sum of every unit's starting value. resetAllState zeroed it at step 1, so
    // it must be added here only once per load.
    for (int unitsIdx = 0; unitsIdx < unitStartCount; unitsIdx++)
        totalSize += unitStarts[unitsIdx][3];
}

private void buildItemLayers() {
    // Item layers start at 9, so itemColorCount must stay at 3 or less to fit the 12 layers.
    for (int frameIdx = 0; frameIdx < itemColorCount; frameIdx++) {
        actorGrid[9 + frameIdx] = Resources.loadSprites(
                8193,
                Resources.lookupRange(itemImageIds[itemColors[frameIdx]]));
        this.frameSets[9 + frameIdx] = Resources.loadFrameSet(8192);
        this.frameSets[9 + frameIdx].parts =  actorGrid[9 + frameIdx];
        // Indexed by object index, so only entries of matching animated objects are set and the
        // rest stay null.
        this.animators[9 + frameIdx] = new Sprite2[objectCount];
        for (int itemIdx = 0; itemIdx < objectCount; itemIdx++)
            if (objectData[itemIdx][8] == 1
                    && itemColors[frameIdx] == objectData[itemIdx][4]) {
                // Marks the object with its sheet: paintObjects reads row [8] - 1, so item layer 0
                // writes 10 and draws from row 9.
                objectData[itemIdx][8] = 10 + frameIdx;
                // Only animated objects (column 5 at 0) get an animator; static ones paint a fixed
                // frame from the frame set.
                if (objectData[itemIdx][5] == 0) {
                    this.animators[9 + frameIdx][itemIdx] = new Sprite2();
                    this.animators[9 + frameIdx][itemIdx].frameSet = this.frameSets[9 + frameIdx];
                    this.animators[9 + frameIdx][itemIdx].setAnimation(objectData[itemIdx][3]);
                }
            }
        Resources.release();
    }
}

private void buildBoardLayer() {
    this.frameSets[0] = Resources.loadPackedSprite(27649, 27648);
    // Row 0 layout: exits at 0 to exitCount - 1, background items next, then objects. Painting and
    // object updates offset their indexes by these same counts.
    this.animators[0] = new Sprite2[exitCount + backgroundCount + objectCount];
    for (int activeIdx = 0; activeIdx < exitCount; activeIdx++) {
        this.animators[0][activeIdx] = new Sprite2();
        this.animators[0][activeIdx].frameSet = this.frameSets[0];
        this.animators[0][activeIdx].setAnimation(exits[activeIdx][3]);
    }
    for (int backgroundIdx = exitCount; backgroundIdx < exitCount
            + backgroundCount; backgroundIdx++)
        if (backgroundItems[backgroundIdx - exitCount][4] == 0) {
            this.animators[0][backgroundIdx] = new Sprite2();
            this.animators[0][backgroundIdx].frameSet = this.frameSets[0];
            this.animators[0][backgroundIdx].setAnimation(backgroundItems[backgroundIdx - exitCount][3]);
        }
    for (int objectIdx = exitCount + backgroundCount; objectIdx < exitCount
            + backgroundCount + objectCount; objectIdx++)
        if (objectData[objectIdx - (exitCount + backgroundCount)][5] == 0) {
            this.animators[0][objectIdx] = new Sprite2();
            this.animators[0][objectIdx].frameSet = this.frameSets[0];
            this.animators[0][objectIdx].setAnimation(objectData[objectIdx
                                                      - (exitCount + backgroundCount)][3]);

        }
    // The target sprite shares the board sheet and starts on frame 0 of animation 144.
    this.behaviors.targetSprite = new Sprite2();
    this.behaviors.targetSprite.frameSet = this.frameSets[0];
    this.behaviors.targetSprite.setAnimation(144);
    this.behaviors.targetSprite.setFrame(0);
    Resources.release();
}

private void resetLayout() {
    // Counts return to 0 so the add methods fill from row 0 while loadLevel reads the level.
    exitCount = 0;
    backgroundCount = 0;
    unitStartCount = 0;
    triggerCount = 0;
    routePointCount = 0;
    objectCount = 0;
    itemColorCount = 0;
    itemColors = new int[5];
    swapRows = new int[10];
    swapRowCount = 0;
    GameScreen.levelData = new int[2][5];
    GameScreen.levelIndex = 0;
    loadLevel(levelIds[currentIndex]);
    // swapObjects must run before collectIds and buildItemLayers read objectData, and the sorts
    // must run before resetRoute and buildUnits read rows by position.
    swapObjects();
    sortRouteTable();
    sortUnitTable();
    sortTriggerTable();
    resetRoute();
}

/**
 * Swaps objectData row i with row swapRows[i] in turn, so later swaps see the result of
 * earlier ones. For example, swapRows {3} exchanges rows 0 and 3.
 */
private static void swapObjects() {
    for (int swapIdx = 0; swapIdx < swapRowCount; swapIdx++) {
        int[] temp = new int[9];
        for (int fieldIdx = 0; fieldIdx < 9; fieldIdx++)
            temp[fieldIdx] = objectData[swapIdx][fieldIdx];

        for (int fieldIdx = 0; fieldIdx < 9; fieldIdx++)
            objectData[swapIdx][fieldIdx] = objectData[swapRows[swapIdx]][fieldIdx];

        for (int fieldIdx = 0; fieldIdx < 9; fieldIdx++)
            objectData[swapRows[swapIdx]][fieldIdx] = temp[fieldIdx];

    }
}


    // Reorders the switch table by the index stored in column 4.
    private static void sortUnitTable() {
        // Column 4 must hold each value 0..unitStartCount-1 exactly once. A repeat overwrites a row
        // and leaves another row all zero, and a value outside that range throws. Rows go through
        // a copy because sorting in place would overwrite rows not yet read.
        int[][] sorted = new int[unitStartCount][5];
        for (int index = 0; index < unitStartCount; index++) {
            sorted[unitStarts[index][4]][0] = unitStarts[index][0];
            sorted[unitStarts[index][4]][1] = unitStarts[index][1];
            sorted[unitStarts[index][4]][2] = unitStarts[index][2];
            sorted[unitStarts[index][4]][3] = unitStarts[index][3];
            sorted[unitStarts[index][4]][4] = unitStarts[index][4];
        }
        for (int index = 0; index < unitStartCount; index++) {
            unitStarts[index][0] = sorted[index][0];
            unitStarts[index][1] = sorted[index][1];
            unitStarts[index][2] = sorted[index][2];
            unitStarts[index][3] = sorted[index][3];
            unitStarts[index][4] = sorted[index][4];
        }
    }


    // Reorders the gate table by the index stored in column 3.
    private static void sortRouteTable() {
        // Column 3 must hold each value 0..routePointCount-1 exactly once, for the same reasons as the
        // switch sort.
        int[][] sorted = new int[routePointCount][4];
        // Only the four columns written by addRoutePoint move; columns 4 and 5 of each row stay as
        // they were.
        for (int index = 0; index < routePointCount; index++) {
            sorted[routePoints[index][3]][0] = routePoints[index][0];
            sorted[routePoints[index][3]][1] = routePoints[index][1];
            sorted[routePoints[index][3]][2] = routePoints[index][2];
            sorted[routePoints[index][3]][3] = routePoints[index][3];
        }
        for (int index = 0; index < routePointCount; index++) {
            routePoints[index][0] = sorted[index][0];
            routePoints[index][1] = sorted[index][1];
            routePoints[index][2] = sorted[index][2];
            routePoints[index][3] = sorted[index][3];
        }
    }


    // Reorders the trigger table so that each pair sits at (column 4) * 2 + (column 5).
    private static void sortTriggerTable() {
        // Column 4 holds the pair number and column 5 the role, 0 for the area and 1 for the
        // dialog position, so pair 3 role 1 lands in row 7. Every row 0 to triggerCount - 1 must
        // be hit once, as in the other sorts; checkTriggers then reads each area at 2 * pair and
        // its target right after.
        int[][] sorted = new int[triggerCount][6];
        for (int index = 0; index < triggerCount; index++) {
            int slot = triggers[index][4] * 2 + triggers[index][5];
            sorted[slot][0] = triggers[index][0];
            sorted[slot][1] = triggers[index][1];
            sorted[slot][2] = triggers[index][2];
            sorted[slot][3] = triggers[index][3];
            sorted[slot][4] = triggers[index][4];
            sorted[slot][5] = triggers[index][5];
        }
        for (int index = 0; index < triggerCount; index++) {
            triggers[index][0] = sorted[index][0];
            triggers[index][1] = sorted[index][1];
            triggers[index][2] = sorted[index][2];
            triggers[index][3] = sorted[index][3];
            triggers[index][4] = sorted[index][4];
            triggers[index][5] = sorted[index][5];
        }
    }


    /**
     * Picks the x for drawWrappedText: 64 with the centred anchor 17, otherwise 10 for
     * left-aligned text.
     */
    public final void drawTextBlock(Graphics graphics, String text, int width, int maxLines, int y, int anchor, int font, int reserved) {
        if (anchor == 17) {
            drawWrappedText(graphics, text, 64, width, maxLines, y, anchor, font, reserved);
            return;
        }
        drawWrappedText(graphics, text, 10, width, maxLines, y, anchor, font, reserved);
    }


    private static int abs(int value) {
        if (value < 0) {
            return Math.abs(value);
        }
        return value;
    }


    private static int absValue(int value) {
        if (value < 0) {
            return value * -1;
        }
        return value;
    }


    /**
     * Returns a value from min to max inclusive. nextInt may be negative and % keeps its sign, so
     * abs folds it: min 2 and max 5 give a remainder in -3 to 3, then 0 to 3, then 2 to 5.
     */
    public final short randomRange(int min, int max) {
        return (short) (abs(random.nextInt() % (max + 1 - min)) + min);
    }


    /**
     * Reads the tile index at a map cell; cells outside the map give 0.
     */
    public final int tileAt(int column, int row) {
        if (column < mapWidth && column >= 0 && row < mapHeight && row >= 0) {
            return tileMap.getTile(column, row);
        }
        return 0;
    }


    private void drawMarkers(Graphics graphics) {
        // The flag is cleared here, so drawGame draws markers again only once markersVisible is
        // set anew.
        GameScreen.markersVisible = false;
        for (int marker = 0; marker < GameScreen.markerCount; marker++) {
            int count = GameScreen.markers[marker][4];
            // Type 2 stacks count frames upward, the lowest 10 pixels above the point: count 3
            // gives offsets -30, -20 and -10. Other types stack downward starting 10 below the
            // point.
            if (GameScreen.markers[marker][3] == 2) {
                for (int step = 0; step < count; step++) {
                    int drawX = GameScreen.markers[marker][0] - cameraX;
                    int drawY = GameScreen.markers[marker][1] - cameraY - 10 - (count - 1 - step) * 10;
                    int frame = GameScreen.markers[marker][2];
                    frameSets[0].paint(graphics, frame, drawX, drawY, 0);
                }
            } else {
                for (int step = 0; step < count; step++) {
                    int drawX = GameScreen.markers[marker][0] - cameraX;
                    int drawY = GameScreen.markers[marker][1] - cameraY + 10 + step * 10;
                    int frame = GameScreen.markers[marker][2];
                    frameSets[0].paint(graphics, frame, drawX, drawY, 0);
                }
            }
        }
    }


    private void drawGame(Graphics graphics) {
        // The action key moves focus only in free play, not while waiting, during a sequence or
        // with a dialog open; resetInput is called after each change.
        if (isActionHeld() && !waitingToStart && !sequencePlaying && !dialogOpen) {
            cycleFocus();
            resetInput();
        }
        if (waitingToStart) {
            paintRoute(graphics);
        } else {
            paintFollowCamera(graphics);
        }
        // Merging runs before queuing, so a unit absorbed this frame is not queued or drawn.
        mergeUnits();
        // Every unit with a size and a state other than 3 is queued by stepEntity, which also
        // hides it where needed.
        for (int unit = 0; unit < 15; unit++) {
            if (unitStats[unit][10] != 0 && unitStats[unit][4] != 3) {
                stepEntity(unit);
            }
        }
        behaviors.update();
        queueSpawns();
        // Spawns and units share one queue, sorted together before painting.
        sortDrawQueue();
        // Layer 6 paints below the units in normal play and layer 7 above them; objects follow
        // background items on each layer.
        paintBackground(graphics, cameraX, cameraY, 6, fullView);
        paintObjects(graphics, cameraX, cameraY, 6, fullView);
        if (GameScreen.markersVisible) {
            drawMarkers(graphics);
        }
        if (playerReady && !sequencePlaying) {
            paintQueued(graphics, cameraX, cameraY, fullView);
        }
        if (sequencePlaying) {
            behaviors.drawSequence(frameMillis, graphics);
        }
        paintBackground(graphics, cameraX, cameraY, 7, fullView);
        paintObjects(graphics, cameraX, cameraY, 7, fullView);
        // Before playerReady, or during a sequence, units paint after layer 7, on top of
        // everything.
        if (!playerReady || sequencePlaying) {
            paintQueued(graphics, cameraX, cameraY, fullView);
        }
        // The queue is emptied after painting, so the next frame starts again from row 0.
        drawCount = 0;
        // The prompt test post-increments, comparing the old value: old values 0 to 13 show the
        // prompt, 14 to 20 hide it, and 21 resets to 0, a cycle of 22 frames with 14 visible.
        if (waitingToStart) {
            // Blinking prompt while waiting to start
            if (behaviors.blinkTimer++ > 20) {
                behaviors.blinkTimer = 0;
            } else if (behaviors.blinkTimer < 15) {
                drawText(graphics, getString(GameScreen.S_PRESS_5), 64, 83, 17, 1);
            }
        }
        behaviors.draw(graphics);
        // Slots are rebuilt every frame unless keepFrameSlots is set.
        if (!keepFrameSlots) {
            frameSlots = new int[GameScreen.slotTotal];
            frameSlotCount = 0;
        }
        // An open dialog returns before the unit updates, so units hold still while it shows.
        if (dialogOpen) {
            behaviors.drawDialog(graphics);
            return;
        }
        if (!updatesFrozen) {
            // Markers are counted again from 0 by this frame's unit updates.
            GameScreen.markerCount = 0;
            for (int unit = 0; unit < 15; unit++) {
                if (unitStats[unit][10] != 0 && unitStats[unit][4] != 3) {
                    // updateUnit applies input first, then updateState moves the unit and resolves
                    // collisions.
                    updateUnit(unit);
                    updateState(unit);
                }
            }
        }
    }


    // Joins any two touching blobs into the larger one.
    private void mergeUnits() {
        for (int unit = 0; unit < 15; unit++) {
            // Units in states 2, 3, 13, 14 or 15 never merge.
            if (unitStats[unit][10] > 0 && unitStats[unit][4] != 13 && unitStats[unit][4] != 14 && unitStats[unit][4] != 2 && unitStats[unit][4] != 3 && unitStats[unit][4] != 15) {
                for (int other = 0; other < 15; other++) {
                    // Column 10 of unit is tested again because an earlier pass of this loop may
                    // already have absorbed it into another unit.
                    if (unit != other && unitStats[unit][10] > 0 && unitStats[other][10] > 0 && unitStats[other][4] != 13 && unitStats[other][4] != 14 && unitStats[other][4] != 2
                            && unitStats[other][4] != 3 && unitStats[other][4] != 15) {
                        // On equal sizes the other unit counts as the larger one.
                        int larger = unitStats[other][10] >= unitStats[unit][10] ? other : unit;
                        int smaller = unitStats[other][10] < unitStats[unit][10] ? other : unit;
                        int largeWidth = getBlobSize(unitStats[larger][10], 0);
                        int largeHeight = getBlobSize(unitStats[larger][10], 1);
                        // anchorPoints[3][0] and [6][1] are the box centre x and y. computeBounds
                        // overwrites the points, so each centre is copied before the next call;
                        // the smaller box gets 2 pixels of margin on each radius.
                        computeBounds(unitStats[larger][1] - cameraX, unitStats[larger][2] - cameraY - (largeHeight + 2), largeWidth, largeHeight);
                        int largeX = anchorPoints[3][0];
                        int largeY = anchorPoints[6][1];
                        int smallWidth = getBlobSize(unitStats[smaller][10], 0) + 2;
                        int smallHeight = getBlobSize(unitStats[smaller][10], 1) + 2;
                        computeBounds(unitStats[smaller][1] - cameraX, unitStats[smaller][2] - cameraY - (smallHeight + 2), smallWidth, smallHeight);
                        int smallX = anchorPoints[3][0];
                        int smallY = anchorPoints[6][1];
                        // Touching means the centres are closer on each axis than the summed
                        // radii.
                        if (absDifference(largeX, smallX) < largeWidth + smallWidth && absDifference(largeY, smallY) < largeHeight + smallHeight) {
                            // The smaller box is laid around the larger centre so getSector can
                            // tell on which side of it the smaller centre lies, 0 to 8 row by row.
                            computeBounds(unitStats[larger][1] - cameraX, unitStats[larger][2] - cameraY - (smallHeight + 2), smallWidth, smallHeight);
                            int sector = getSector(smallX, smallY);
                            unitStats[larger][0] = mergedAnimRef(unitStats[larger][10], unitStats[smaller][10], sector);
                            // Sizes add and cap at 40 while values in column 17 add without a cap;
                            // the smaller slot is freed as state 3 with size 0.
                            unitStats[larger][10] = unitStats[larger][10] + unitStats[smaller][10];
                            unitStats[larger][17] = unitStats[larger][17] + unitStats[smaller][17];
                            unitStats[smaller][10] = 0;
                            unitStats[smaller][4] = 3;
                            unitStats[smaller][17] = 0;
                            if (unitStats[larger][10] > 40) {
                                unitStats[larger][10] = 40;
                            }
                            if (focusUnit == larger || focusUnit == smaller) {
                                focusUnit = larger;
                            }
                            // The mixed colour picks the new layer, and the larger unit's animator
                            // in that layer takes the merge animation.
                            unitStats[larger][16] = mergedLayer(unitStats[larger][16], unitStats[smaller][16]);
                            animators[1 + unitStats[larger][16]][larger].setAnimation(unitStats[larger][0]);
                        }
                    }
                }
            }
        }
    }


    /**
     * Classes val as 0 below lower, 2 above upper and 1 otherwise; both bounds count as inside.
     */
    private static int bandIndex(int val, int lower, int upper) {
        if (val < lower) {
            return 0;
        }
        if (val > upper) {
            return 2;
        }
        return 1;
    }


    private static int identity(int index) {
        return index;
    }


    // Picks the merge animation from both sizes and the side on which the blobs met.
    private static int mergedAnimRef(int first, int second, int sector) {
        // Sectors 0 to 3 lie above or left of centre; there the two sizes swap so that first names
        // the blob on the upper or left side.
        if (sector <= 3) {
            int swap = second;
            second = first;
            first = swap;
        }
        // Each size picks one of five steps: first 40 and second 20 give (5 - 2) * 5 + (5 - 1) =
        // 19, which sector 5 lifts by 198 to 217. Sector 4 adds nothing.
        int ref = (5 - first / 20) * 5 + (5 - second / 20);
        if (sector != 5 && sector != 3) {
            if (sector != 1 && sector != 7) {
                if (sector != 0 && sector != 8) {
                    if (sector == 2 || sector == 6) {
                        ref += 248;
                    }
                } else {
                    ref += 273;
                }
            } else {
                ref += 223;
            }
        } else {
            ref += 198;
        }
        return ref;
    }


    /**
     * Bands x between anchors 4 and 2 and y between anchors 5 and 7 of the last computeBounds,
     * giving 0 to 8 with 4 in the middle and x changing fastest.
     */
    private int getSector(int x, int y) {
        return bandIndex(x, anchorPoints[4][0], anchorPoints[2][0]) + bandIndex(y, anchorPoints[5][1], anchorPoints[7][1]) * 3;
    }


    /**
     * Returns value less rate * elapsed / 1000: rate 100, value 50 and elapsed 20 give 48; with
     * elapsed 0 the value comes back unchanged.
     */
    public static int scaledOffset(int rate, int value, int elapsed) {
        return value - rate * elapsed / 1000;
    }


    private static int animStepCount(int ref) {
        return 0;
    }


    // Columns: 0 animation, 1/2 position, 3 direction, 4 state, 5/6 velocity,
    // 7/8 previous position, 10 size, 16 layer, 17 value.
    private void initUnit(int unit, int state, int size, int direction, int velocityX, int velocityY, int x, int y, int layer, int value) {
        // Size must be stored before getAnimRef reads it, and the layer before the animator in row
        // 1 + layer is chosen.
        unitStats[unit][4] = state;
        unitStats[unit][10] = size;
        unitStats[unit][0] = getAnimRef(unit, 0);
        unitStats[unit][3] = direction;
        unitStats[unit][5] = velocityX;
        unitStats[unit][6] = velocityY;
        unitStats[unit][16] = layer;
        unitStats[unit][17] = value;
        unitStats[unit][1] = x;
        unitStats[unit][2] = y;
        // The previous position starts equal to the new one, so the first move begins from here.
        unitStats[unit][7] = x;
        unitStats[unit][8] = y;
        animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
    }


    /**
     * Sets the animation for the current direction: 0 uses base 10, 1 base 15, 3 base 20 and 2
     * base 25. Direction -1 leaves column 0 as it was, and the caller must set the animator.
     */
    private void setDirectionAnim(int unit) {
        int direction;
        if ((direction = unitStats[unit][3]) == 1) {
            unitStats[unit][0] = getAnimRef(unit, 15);
            return;
        }
        if (direction == 3) {
            unitStats[unit][0] = getAnimRef(unit, 20);
            return;
        }
        if (direction == 2) {
            unitStats[unit][0] = getAnimRef(unit, 25);
            return;
        }
        if (direction == 0) {
            unitStats[unit][0] = getAnimRef(unit, 10);
        }
    }


    /**
     * Restores the starting pattern of dialogShown: every entry clear except entry 9.
     */
    public static void resetDialogs() {
        for (int index = 0; index < dialogShown.length; index++) {
            dialogShown[index] = 0;
        }
        dialogShown[9] = 1;
    }


    // Triggers come in pairs: the first entry is the area, the second the dialog position.
    public final void checkTriggers(int unit, int mode) {
        // A trailing unpaired row is never read, since the pair count rounds down.
        for (int pair = 0; pair < triggerCount >> 1; pair++) {
            int area = pair << 1;
            int target = area + 1;
            // Column 4 becomes -1 once a pair is used up outside mode 1, and from then on the pair
            // is skipped.
            if (triggers[area][4] != -1) {
                // The area is 60 by 60, centred on the trigger point, and is tested against the
                // unit's moved position in columns 7 and 8.
                boolean inside = inRect(triggers[area][0] - 30, triggers[area][1] - 30, 60, 60, unitStats[unit][7], unitStats[unit][8]);
                if (mode == 1) {
                    if (inside && GameScreen.gameMode != 1) {
                        currentDialog = triggers[area][3];
                        // A dialog opens only if not yet shown, the level was never cleared and
                        // dialogs are on; the pair index is then set past the end so the loop
                        // stops after the first one.
                        if (dialogShown[currentDialog] == 0 && flags[currentIndex][2] != 1 && GameScreen.dialogsEnabled) {
                            pair = triggerCount >> 1;
                            dialogOpen = true;
                            behaviors.dialogX = triggers[target][0];
                            behaviors.dialogY = triggers[target][1];
                            resetInput();
                            GameScreen.selectedIndex = 0;
                        }
                    }
                } else if (inside && GameScreen.gameMode != 1) {
                    // Outside mode 1 the pair is disabled without showing a dialog.
                    triggers[area][4] = -1;
                    triggers[target][4] = -1;
                }
            }
        }
    }


    /**
     * Returns value * part / total, truncated: proportion(90, 60, 20) is 30.
     */
    private static int proportion(int value, int total, int part) {
        return value * part / total;
    }


    /**
     * Returns value * factor / divisor, truncated; the arguments come in a different order from
     * proportion.
     */
    private static int ratio(int divisor, int factor, int value) {
        return value * factor / divisor;
    }


    // Splits an amount between two shares; any remainder is handed out so nothing is lost.
    private int splitSizes(int total, int amount, int first, int second) {
        // Each share is first its percent of total, then that percent of amount: total 60, amount
        // 100 and sizes 40 and 20 give 66 and 33. The remainder 1 is odd, so the larger share
        // takes it, giving 67 and 33 with the first share in the low word.
        int firstShare = ratio(100, ratio(total, first, 100), amount);
        int secondShare = ratio(100, ratio(total, second, 100), amount);
        if (firstShare + secondShare < amount) {
            int rest = amount - (firstShare + secondShare);
            if (rest % 2 == 0) {
                firstShare += rest >> 1;
                secondShare += rest >> 1;
            } else if (firstShare > secondShare) {
                firstShare += (rest >> 1) + 1;
                secondShare += rest >> 1;
            } else {
                secondShare += (rest >> 1) + 1;
                firstShare += rest >> 1;
            }
        }
        return pack(firstShare, secondShare);
    }


    private void updateState(int unit) {
        switch (unitStats[unit][4]) {
            // Normal states: checkDrop moves the unit into columns 7 and 8 and reports a hard
            // impact.
            case 0:
            case 1:
            case 9:
            case 18:
                if (!checkDrop(unit)) {
                    // updateObjects returns false, so the moved position is copied into columns 1
                    // and 2 after every call.
                    if (!updateObjects(unit)) {
                        unitStats[unit][1] = unitStats[unit][7];
                        unitStats[unit][2] = unitStats[unit][8];
                    }
                    if (playerReady && unit == focusUnit) {
                        // Trigger areas are checked only for the focus unit, and only once the
                        // player is ready.
                        checkTriggers(unit, 1);
                    }
                    if (!waitingToStart && unit == focusUnit) {
                        behaviors.drawFocusMarker(unit, canvasGraphics);
                        return;
                    }
                    break;
                }
                // A hard impact makes the unit fall in state 13 with fall speed 0 and gravity 2;
                // it returns to its last position, and objects whose owners are now out of play
                // revert.
                unitStats[unit][4] = 13;
                unitStats[unit][14] = 0;
                unitStats[unit][15] = 2;
                unitStats[unit][1] = unitStats[unit][7];
                unitStats[unit][2] = unitStats[unit][8];
                revertObjectStates();
                setDirectionAnim(unit);
                if (unitStats[unit][9] == -1) {
                    unitStats[unit][3] = -1;
                }
                animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
                return;
            // Falling: y grows by column 14, which grows by column 15 each tick. A unit more than
            // 128 pixels below the camera ends the level if it has focus and is removed otherwise.
            case 2:
            case 12:
                {
                    unitStats[unit][2] += unitStats[unit][14];
                    unitStats[unit][14] += unitStats[unit][15];
                    if (unit == focusUnit && unitStats[unit][2] - cameraY > 128) {
                        levelOver = true;
                        levelWon = false;
                    } else if (unitStats[unit][2] - cameraY > 128) {
                        unitStats[unit][4] = 3;
                        unitStats[unit][10] = 0;
                    }
                    int frame = animators[1 + unitStats[unit][16]][unit].getFrameIndex();
                    int boxCount = frameSets[1 + unitStats[unit][16]].getBoxCount(frame);
                    int supported = 0;
                    int required = boxCount;
                    // Each box of the current frame is checked in 16-pixel cells; direction
                    // becomes 2 when every box is supported and -1 otherwise.
                    for (int box = 0; box < boxCount; box++) {
                        int[] rect = new int[5];
                        frameSets[1 + unitStats[unit][16]].getBox(frame, 0, rect, box);
                        int dx = rect[0];
                        int dy = rect[1];
                        int tile = identity(tileAt(unitStats[unit][1] + dx >> 4, unitStats[unit][2] + dy >> 4));
                        // With column 9 at -1 only tiles equal to 13 support. Otherwise a tile of
                        // 4 or less or above 13 sets column 9 to -1, and any other tile supports.
                        if (unitStats[unit][9] == -1) {
                            if (tile == 13) {
                                supported++;
                            }
                        } else if (tile != 13 && (tile <= 4 || tile >= 13)) {
                            unitStats[unit][9] = -1;
                        } else {
                            supported++;
                        }
                    }
                    if (unitStats[unit][9] == -1) {
                        if (supported == required) {
                            unitStats[unit][3] = 2;
                            return;
                        }
                        unitStats[unit][3] = -1;
                        return;
                    }
                    if (supported != required) {
                        unitStats[unit][3] = -1;
                        return;
                    }
                    unitStats[unit][3] = 2;
                    return;
                }
            // Stuck to a wall: once the animation ends, a unit over size 20 splits off a blob of
            // size 20, while a unit of 20 or less falls away and gives up focus.
            case 8:
                if (animators[1 + unitStats[unit][16]][unit].getTime() >= GameScreen.animLength(unitStats[unit][0])) {
                    if (unitStats[unit][10] > 20) {
                        // Split off a new blob of size 20
                        int spawned = findFreeSlot();
                        printLine("New mercury created ");
                        // findFreeSlot returns 0 when no slot is free, so the new blob is written
                        // into slot 0 in that case.
                        unitStats[spawned][10] = 20;
                        unitStats[spawned][4] = 13;
                        unitStats[spawned][0] = 4;
                        int frame = animators[1 + unitStats[unit][16]][unit].getFrameIndex();
                        int[] rect = new int[5];
                        frameSets[1 + unitStats[unit][16]].getBox(frame, 0, rect, 0);
                        int dx = rect[0];
                        int dy = rect[1];
                        unitStats[spawned][1] = unitStats[unit][1] + dx;
                        unitStats[spawned][2] = unitStats[unit][2] + dy;
                        unitStats[spawned][16] = unitStats[unit][16];
                        unitStats[spawned][7] = unitStats[spawned][1];
                        unitStats[spawned][8] = unitStats[spawned][2];
                        unitStats[spawned][3] = unitStats[unit][3];
                        unitStats[spawned][9] = unitStats[unit][9];
                        // The split blob starts falling with speed 4 and gravity 2 from the
                        // position of box 0 of the current frame.
                        unitStats[spawned][14] = 4;
                        unitStats[spawned][15] = 2;
                        unitStats[spawned][8] = unitStats[spawned][2];
                        printLine("Spr to load ::" + unitStats[spawned][0]);
                        animators[1 + unitStats[spawned][16]][spawned].setAnimation(unitStats[spawned][0]);
                        spawnedCount++;
                        // The value drops by the split share: value 90 at size 60 loses 90 * 20 /
                        // 60 = 30, leaving value 60 at size 40.
                        unitStats[unit][17] -= proportion(unitStats[unit][17], unitStats[unit][10], 20);
                        unitStats[unit][10] -= 20;
                        unitStats[unit][4] = 0;
                        unitStats[unit][0] = getAnimRef(unit, 0);
                        animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
                        // With flag 12 at 1 the remaining unit gets one velocity step in its
                        // facing direction: 0 left, 1 right, 2 up, 3 down.
                        if (unitStats[unit][12] == 1) {
                            if (unitStats[unit][3] == 0) {
                                unitStats[unit][5] = -speedStepX;
                            } else if (unitStats[unit][3] == 2) {
                                unitStats[unit][6] = -speedStepY;
                            } else if (unitStats[unit][3] == 3) {
                                unitStats[unit][6] = speedStepY;
                            } else if (unitStats[unit][3] == 1) {
                                unitStats[unit][5] = speedStepX;
                            }
                        }
                    } else {
                        selectOtherFocus(unit);
                        if (unit == focusUnit) {
                            focusLost = true;
                        }
                        unitStats[unit][10] = 20;
                        unitStats[unit][4] = 14;
                        unitStats[unit][14] = 4;
                        unitStats[unit][15] = 2;
                        setDirectionAnim(unit);
                        animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
                    }
                } else {
                    // While the wall animation runs the unit stands still.
                    unitStats[unit][5] = 0;
                    unitStats[unit][6] = 0;
                }
                // Without flag 12, velocity decays one unit per tick toward 0 on each axis.
                if (unitStats[unit][12] != 1) {
                    // Slow the velocity down by one step towards zero
                    if (unitStats[unit][6] != 0) {
                        if (unitStats[unit][6] < 0) {
                            unitStats[unit][6]++;
                        } else {
                            unitStats[unit][6]--;
                        }
                    }
                    if (unitStats[unit][5] != 0) {
                        if (unitStats[unit][5] < 0) {
                            unitStats[unit][5]++;
                        } else {
                            unitStats[unit][5]--;
                        }
                    }
                }
                // moveUnit works on columns 7 and 8, and the result is copied back to the
                // position.
                unitStats[unit][7] = unitStats[unit][1];
                unitStats[unit][8] = unitStats[unit][2];
                moveUnit(unit);
                unitStats[unit][1] = unitStats[unit][7];
                unitStats[unit][2] = unitStats[unit][8];
                return;
            // Looks at the next frame: a box over terrain of class below 3 clears the direction.
            case 13:
                {
                    int frame = animators[1 + unitStats[unit][16]][unit].getFrameIndex();
                    int limit = animStepCount(unitStats[unit][0]);
                    short step;
                    if ((step = animators[1 + unitStats[unit][16]][unit].frameStep) + 1 < limit) {
                        frame++;
                        int boxCount = frameSets[1 + unitStats[unit][16]].getBoxCount(frame);
                        for (int box = 0; box < boxCount; box++) {
                            int[] rect = new int[5];
                            frameSets[1 + unitStats[unit][16]].getBox(frame, 0, rect, box);
                            int dx = rect[0];
                            int dy = rect[1];
                            if (terrainClass(unitStats[unit][7] + dx >> 4, unitStats[unit][8] + dy >> 4) < 3) {
                                unitStats[unit][3] = -1;
                                box = boxCount;
                            }
                        }
                        return;
                    }
                    break;
                }
            // Falling away: same gravity as case 2, but a non-focus unit becomes state 3 while
            // keeping its size, and the focus unit loses the level.
            case 14:
                unitStats[unit][2] += unitStats[unit][14];
                unitStats[unit][14] += unitStats[unit][15];
                if (unit == focusUnit && unitStats[unit][2] - cameraY > 128) {
                    levelOver = true;
                    levelWon = false;
                    return;
                }
                if (unit != focusUnit && unitStats[unit][2] - cameraY > 128) {
                    unitStats[unit][4] = 3;
                    return;
                }
                break;
            case 15:
                // Plays the ending sequence; when the focus unit's animation ends the level is won
                // and the sequence flags clear.
                sequencePlaying = true;
                gameOver = true;
                if (unit == focusUnit && animators[1 + unitStats[unit][16]][unit].getTime() >= GameScreen.animLength(unitStats[unit][0])) {
                    levelOver = true;
                    sequencePlaying = false;
                    levelWon = true;
                    gameOver = false;
                    return;
                }
                break;
            case 16:
                if (animators[1 + unitStats[unit][16]][unit].getTime() >= GameScreen.animLength(unitStats[unit][0])) {
                    // End of the start animation: the unit becomes idle in state 0 and play
                    // begins.
                    transformDone = true;
                    unitStats[unit][0] = getAnimRef(unit, 0);
                    animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
                    unitStats[unit][4] = 0;
                    playerReady = true;
                    return;
                }
                break;
            case 17:
                if (animators[1 + unitStats[unit][16]][unit].getTime() >= GameScreen.animLength(unitStats[unit][0])) {
                    // Restarts animation 135 each time it ends and stays in state 17.
                    unitStats[unit][0] = 135;
                    animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
                    unitStats[unit][4] = 17;
                }
                break;
            default:
                break;
        }
    }

    
    // objects in states 24..30 fall back by 7 once the unit they refer to is in one of the listed states
    public final void revertObjectStates()
    {
        for (int obj=0;obj<GameState.objectCount;obj++)
            if (GameState.objectData[obj][5]==0)
                switch(GameState.objectData[obj][3])
            {
                case 17: case 18: case 19: case 20: case 21: case 22:
                case 23: case 24: case 25: case 26: case 27: case 28:
                case 29: case 30:
                    if (GameState.objectData[obj][3] >= 24)
                    {
                        // Column 7 names the owning unit, so any object reaching this test with
                        // frame 24 or more needs a valid unit index there.
                        final int owner = GameState.objectData[obj][7];
                        if (unitStats[owner][4] == 13 || unitStats[owner][4] == 14 || unitStats[owner][4] == 2 ||
                                unitStats[owner][4] == 3 || unitStats[owner][4] == 15 || unitStats[owner][4] == 12)
                        {
                            GameState.objectData[obj][3] -= 7;
                            // Object i's animator sits after the exits and background items in row
                            // 0.
                            this.animators[0][GameState.exitCount+GameState.backgroundCount+obj].setAnimation(GameState.objectData[obj][3]);
                        }
                    }
                    break;
            }   
    }

 
    // moves the focus to the next unit that is still eligible
    private static void cycleFocus()
    {
        int count=0;
        focusSlot=0;
        // Eligible units have a size above 0 and a state other than 2, 3, 12, 13 or 14.
        for (int unit = 0; unit < 15; unit++)
            if (unitStats[unit][4] != 2&&unitStats[unit][4] != 12 && unitStats[unit][4] != 14&&unitStats[unit][4] != 3
                    && unitStats[unit][4] != 13 && unitStats[unit][10] > 0)
            {
                System.gc();
                candidates[count++]=unit;
                if (unit==GameState.focusUnit)
                    focusSlot=count-1;
            }
        // From the last candidate focus wraps to the first: candidates 2, 5 and 7 with focus 7
        // give 2, and with focus 5 give 7. A focus that is not a candidate leaves focusSlot at 0,
        // so the second candidate is chosen when there are two or more.
        if (focusSlot+1>=count)
        {
            if (count!=0)
                GameState.focusUnit=candidates[0];
        }
        else GameState.focusUnit=candidates[++focusSlot];
    }

    
    
    
    /**
     * Moves focus to the highest-numbered eligible unit other than excluded, with the same
     * eligibility rule as cycleFocus; with none eligible the focus stays as it was.
     */
    private static void selectOtherFocus(int excluded)
    {
        for (int unit = 0; unit < 15; unit++)
            if (unitStats[unit][4] != 2&&unitStats[unit][4] != 12 && unitStats[unit][4] != 14&&unitStats[unit][4] != 3
                    && unitStats[unit][4] != 13 && unitStats[unit][10] > 0)
                if (unit!=excluded)
                    GameState.focusUnit=unit;

         
    }


    
    /**
     * Runs each exit and object behaviour against this unit. Exits of type 9 are active when
     * column 3 is 1. Animated objects pick a behaviour by frame range; static ones on a sheet
     * linger, and static ones on sheet 0 with frames 1 to 14 are treated as remains.
     */
    private boolean updateObjects(final int unit)
    {
        final boolean b=false;
        
        for (int idx=0;idx<GameState.exitCount;idx++)
            switch (GameState.exits[idx][0])
            {
                case 9:
                    if (GameState.exits[idx][3]==1)
                        this.behaviors.updateActive(GameState.exits[idx],idx,unit);
                    else this.behaviors.updateInactive(GameState.exits[idx],idx,unit);
                    break;
                default: break;
            }
        
        for (int idx=0;idx<GameState.objectCount;idx++)
            if (GameState.objectData[idx][5]==0)
            {
                switch (GameState.objectData[idx][3])
                {
                    
                    case 17: case 18: case 19: case 20: case 21: case 22:
                    case 23: case 24: case 25: case 26: case 27: case 28:
                    case 29: case 30:
                         this.behaviors.updateFloater(GameState.objectData[idx],idx,unit);
                         break;
                    case 59: case 60: case 61: case 62: case 63: case 64:
                    case 65: case 73: case 74: case 75: case 76: case 77: 
                    case 78: case 79:
                        this.behaviors.updateSpinner(GameState.objectData[idx],idx,unit);
                        break;
                    case 8: this.behaviors.updateDrifter(GameState.objectData[idx],idx,
                            unit);  break;
                    // Setting column 6 to -1 also hides the object, since paintObjects skips such
                    // rows.
                    case 9:
                        // reset once its animation has run through
                        if (this.animators[0][GameState.exitCount+GameState.backgroundCount+idx].getTime()>=
                                    GameScreen.animLength(9))
                            GameState.objectData[idx][6]=GameState.objectData[idx][3]=-1;
                        break;
                    case 31: case 32: case 33: case 34: case 35: case 36:
                    case 37:
                        this.behaviors.updateBurster(GameState.objectData[idx],idx,unit);
                        break;
                    case 130: case 131: case 132: case 133: case 134: case 135: case 136:
                        this.behaviors.updateBurster(GameState.objectData[idx],idx,unit);
                        break;
                    default: break;
                }
                // states 24..30 fall back by 7 once their animation has run through
                if ((GameState.objectData[idx][3]>=24)&&(GameState.objectData[idx][3]<31))
                    if (this.animators[0][GameState.exitCount+GameState.backgroundCount+idx].getTime()
                            >=GameScreen.animLength(25))
                    {
                        GameState.objectData[idx][3]-=7;
                        this.animators[0][GameState.exitCount+GameState.backgroundCount+idx].setAnimation(GameState.objectData[idx][3]);
                    }
            }
            else
                if (GameState.objectData[idx][8]>=1)
                    this.behaviors.updateLingering(GameState.objectData[idx],unit);
                else
                if (GameState.objectData[idx][8]==0 &&
                        GameState.objectData[idx][3]>=1&&
                        GameState.objectData[idx][3]<=14)
                    this.behaviors.updateRemains(GameState.objectData[idx],unit);
        // The result is the constant false.
        return b;
    }

    
    
    /**
     * Results run from base + 5 for sizes under 20 down to base + 3 for 40 and above.
     */
    public static int getAnimRef(final int unit,final int base)
    {
        int size= GameState.unitStats[unit][10];
        if (size>40)
            size=40;
        // Level is capped at 40, so at most 2 is subtracted. Base 50 at size 30 gives 5+50-1=54.
        return 5+base-size/20;      
    }

    
    /**
     * Adds velocity (columns 5 and 6) to the work position (columns 7 and 8); columns 1 and 2
     * change only when a caller copies back.
     */
    private static void moveUnit(final int unit)
    {
        final int dx = GameState.unitStats[unit][5];
        final int dy = GameState.unitStats[unit][6];
        GameState.unitStats[unit][7]+=dx;
        GameState.unitStats[unit][8]+=dy;
    }

    
    /**
     * Returns the x radius (column 0) or y radius (column 1) that computeBounds uses: sizes under
     * 20 read row 5, 20 to 39 row 4, and 40 and above row 3.
     */
    private static int getBlobSize(final int size,final int column)
    {
        int offset=0;
        // levels above 40 use the row of size 40
        if (size>40)
            offset=blobSizes[3][column];
        else offset=blobSizes[5-size/20][column];
        return offset;
    }


    // moves the unit from its base position, lays out the cells around it and scans the terrain;
    // returns true when the scan reports 99
    private boolean checkDrop(final int unit)
    {
        // The work position starts from the committed one on each call.
        GameState.unitStats[unit][7]=GameState.unitStats[unit][1];
        GameState.unitStats[unit][8]=GameState.unitStats[unit][2];
        
        moveUnit(unit);
        
        final int sizeX=getBlobSize(unitStats[unit][10],0);
        final int sizeY=getBlobSize(unitStats[unit][10],1);
        
        // The box centre sits sizeY + 2 above the unit's y, so the bottom anchor 9 lands 2 pixels
        // above that y.
        this.computeBounds(unitStats[unit][7]-GameState.cameraX,unitStats[unit][8]-GameState.cameraY-(sizeY+2),sizeX,sizeY);
        
        // A 99 from the focus unit stops the camera following and sets gameOver.
        if (this.scanTerrain(unit)==99)
        {
            //if you are the focus
            if (unit==GameState.focusUnit)
            {
                GameState.focusLost=true;
                GameState.gameOver=true;
            }
            return true;
        }
        return false;
    }

    
    
    // counts how many of the anchor points 7, 9 and 10 lie on tiles below the second threshold
    private int countSurfaceHits()
    {
        int noOfHits=0;
        
        byte anchor;
        for (int n = 0;n<3;n++)
        {
        switch (n)
        {
            default:
            case 0: anchor=7; break;
            case 1: anchor=9; break;
            case 2: anchor=10; break;
        }
        
        final int px = GameState.anchorPoints[anchor][0];
        final int py = GameState.anchorPoints[anchor][1];
        final int tile=this.tileAt(px+
                GameState.cameraX >>4,py+GameState.cameraY>>4);
        
        // slowThresholds[1] is the lower bound scanTerrain uses for the band that sets flag 12 to
        // 2.
        if (tile<slowThresholds[1])
            noOfHits++;
        }
        return noOfHits;
    }

    
    // returns 99 when the unit made full contact on one side, otherwise 0
    private byte scanTerrain(final int unit)
    {
        // Anchors 0 to 13 are probed; each screen point becomes a 16-pixel cell after the camera
        // is added back.
        final int anchorCount=14;
        
        byte clsn=0;
        byte hits[]=new byte[anchorCount];
        byte noOfHits=0;
        byte anchor;

        
        for (int n = 0; n < anchorCount; n++)
        {
            if (n<anchorCount)
                      anchor=(byte)n;
            else anchor=(byte)(n-anchorCount);
        final int px = GameState.anchorPoints[anchor][0];
        final int py = GameState.anchorPoints[anchor][1];
        
        final int tx = px+GameState.cameraX >>4;
        final int ty = py+GameState.cameraY >>4;
        
        final int tile=this.tileAt(tx,ty);
        
        // Flag [12] only moves between 0, 1 and 2 when the tile band changes. It resets through
        // anchor 9 once all three anchors 7, 9 and 10 lie below slowThresholds[1].
        if ((anchor==9||anchor==7||anchor==10)&&(tile>=slipThresholds[1])
               &&(unitStats[unit][12]==0||unitStats[unit][12]==2))
            unitStats[unit][12]=1;
        else if ((anchor==9||anchor==7||anchor==10)&&((tile>=slowThresholds[1])&&(tile<slipThresholds[1]))
                &&(unitStats[unit][12]==0||unitStats[unit][12]==1))
            unitStats[unit][12]=2;
        else if ((anchor==9)&&(unitStats[unit][12]==1
                ||unitStats[unit][12]==2))
        {
            if (countSurfaceHits()==3)
            {
                unitStats[unit][13]=0;
                unitStats[unit][12]=0;
            }
        }
        
        // Class 1 does nothing. Class 2 asks resolveCollision and keeps anchors 0, 1, 5, 6, 7, 10
        // and 11 from its 100-based code; class 3 records the anchor itself. Anchors 12 and 13
        // never record a hit.
        final int clsType=this.terrainClass(tx,ty);

        if (clsType!=1)
        if (clsType==2)
        {
                if (anchor<12)
                {
                final int hit=this.resolveCollision(unit,tx,
                        ty,px,py,anchor);
                if (hit==101||hit==105||hit==107||hit==110
                        ||hit==106||hit==100||hit==111)
                {
                hits[noOfHits]=(byte)(hit-100);
                noOfHits++;
                }
                }
            }
        else if (clsType==3)
            if (anchor<12)
            {
            hits[noOfHits] = anchor;
            noOfHits++;
            }
        }
        
        // Falling units in states 2, 13 and 14 take no contact.
        if (noOfHits!=0&&unitStats[unit][4]!=13
            &&unitStats[unit][4]!=14&&unitStats[unit][4]!=2)
        {
        for (int n = 0; n < noOfHits; n++)
        {
        // A side counts when it and both neighbours were hit; 9, 3, 6 and 0 are bottom, top, left
        // and right. Slow contact, under 3 into the wall, sticks the unit in state 8; faster
        // contact on the same full side returns 99 and moves focus away.
        if ((hits[n]==9&&countNeighborMatches(hits,noOfHits,9)&&unitStats[unit][6]<3)
        ||(hits[n]==3&&countNeighborMatches(hits,noOfHits,3)&&unitStats[unit][6]>-3)
        ||(hits[n]==6&&countNeighborMatches(hits,noOfHits,6)&&unitStats[unit][5]>-3)
        ||(hits[n]==0&&countNeighborMatches(hits,noOfHits,0)&&unitStats[unit][5]<3))
        {
            unitStats[unit][4]=8;
            if (hits[n]==9)
            {
                unitStats[unit][3]=3;
                unitStats[unit][0]=GameState.getAnimRef(unit,50);
            }
            else if (hits[n]==0)
            {
                unitStats[unit][3]=1;
                // Sides 0 and 6 choose the other animation when isPathClear reports that the two
                // cells below that anchor are not both class 3.
                if (!this.isPathClear(0))
                    unitStats[unit][0]=GameState.getAnimRef(unit,40);
                else unitStats[unit][0]=GameState.getAnimRef(unit,318);
            }
            else if (hits[n]==3)
            {
                unitStats[unit][3]=2;
                unitStats[unit][0]=GameState.getAnimRef(unit,45);
            }
            else if (hits[n]==6)
            {
                unitStats[unit][3]=0;
                if (!this.isPathClear(6))
                    unitStats[unit][0]=GameState.getAnimRef(unit,35);
                else unitStats[unit][0]=GameState.getAnimRef(unit,323);
            }
                    this.animators[1+GameState.unitStats[unit][16]][unit].setAnimation(
                            GameState.unitStats[unit][0]);
        }
        else
        if (((hits[n]==9)||(hits[n]==3)||(hits[n]==6)
        ||(hits[n]==0)))
        {
                if (hits[n]==9&&countNeighborMatches(hits,noOfHits,9))
                {
                    unitStats[unit][3]=3;
                    clsn=99;
                    selectOtherFocus(unit);
                }
                else
                if (hits[n]==3&&countNeighborMatches(hits,noOfHits,3))
                {
                    unitStats[unit][3]=2;
                    clsn=99;
                    selectOtherFocus(unit);
                }
                else
                if (hits[n]==6&&countNeighborMatches(hits,noOfHits,6))
                {
                    unitStats[unit][3]=0;
                    clsn=99;
                    selectOtherFocus(unit);
                }
                else
                if (hits[n]==0&&countNeighborMatches(hits,noOfHits,0))
                {
                    unitStats[unit][3]=1;
                    clsn=99;
                    selectOtherFocus(unit);
                }
            }
        }
        }
        
        return clsn;
        
    }

    
    
    // true when the side and both of its neighbours (wrapping 0 to 11) were hit
    private static boolean countNeighborMatches(final byte[] hit,byte noOfHits,final int side)
    {
        // Hits 11, 0 and 1 match side 0. Each anchor appears at most once per scan, so three
        // matches means all three anchors were hit.
        byte validHits=0;
        final int next=side+1;
        int prev=side-1;
        if (prev==-1)
            prev=11;
        
        for (int n = 0; n < noOfHits; n++)
            if (hit[n]==side||hit[n]==next||
                    hit[n]==prev)
                validHits++;
        if (validHits==3)
            return true;
        return false;
    }


    
    // false when the two cells below the anchor are both of terrain class 3
    private boolean isPathClear(final int anchor)
    {
            final int x=GameState.anchorPoints[anchor][0];
            final int y=GameState.anchorPoints[anchor][1];
            final int tx=x+GameState.cameraX>>4;
            final int ty=y+GameState.cameraY>>4;
            
            final int tCls1=this.terrainClass(tx,ty+1);
            final int tCls2=this.terrainClass(tx,ty+2);
            if (tCls1==3&&tCls2==3)
                return false;
            return true;
    }

    
    
    /**
     * Quadrants follow the direction codes used elsewhere: 0 left, 1 right, 2 up, 3 down.
     */
    private int quadrantOf(final int vx,final int vy)
    {
        int quadrant=0;
        int absX=absValue(vx),absY=absValue(vy);
        // The first else binds to the inner if. When |vx|>=|vy|, with ties counted as horizontal,
        // the result is 0 for vx<0, else 1. Otherwise it is 2 for vy<0, else 3.
        if (absX>=absY)
            if (vx<0)
                    quadrant=0;
        else quadrant=1;
        else if (vy<0)
                quadrant=2;
        else quadrant=3;
        
        return quadrant;
    }

    
    
    // subtracts 5, 10, 15, ... until the rest is used up; packs the rest and the step count
    private int encodeTriangular(int n)
    {
        // n 20 leaves 15 after step 1 and 5 after step 2, which is at most 11, so it returns rest
        // 5 and 2 steps. n 12 goes below 0 at step 2 and returns 0 and 2; a negative n returns 0
        // and 1.
        boolean done=false;
        int decrement,steps=0;
        while (!done)
        {
            steps++;
            decrement=(steps*5);
            if ((n-=decrement)<0)
            {
                done=true;
                n=0;
            }
            else if (n==0)
                done=true;
            else if (n<=decrement+1)
                    done=true;
        }
        
        return pack(n,steps);
    }

    
    // high goes into the upper 16 bits, low into the lower 16 bits
    private static int pack(final int low,final int high)
    {
        return (high<<16)|low;
    }

    
    /**
     * Lower 16 bits as a non-negative int.
     */
    private static int lowWord(final int a)
    {
        return a&0xffff;
    }

    
    /**
     * Upper 16 bits, shifted without sign.
     */
    private static int highWord(final int a)
    {
        return (a>>>16)&0xffff;
    }

    
    
    /**
     * With tileHeight 16, type 62 covers y 0 to 6 of the tile, 63 the lower half from y 8, and the
     * listed types the whole tile. Any other type keeps the previous clip.
     */
    private static void setClipForType(final int type)
    {
        switch (type)
        {
            case 62:
                GameState.clipOffsetX=0;
                GameState.clipOffsetY=0;
                GameState.clipWidth= tileWidth;
                GameState.clipHeight= (tileHeight>>1)-2;
                break;
            case 63:
                GameState.clipOffsetX=0;
                GameState.clipOffsetY= tileHeight>>1;
                GameState.clipWidth= tileWidth;
                GameState.clipHeight= tileHeight>>1;
                break;
            case 61: case 64: case 65: case 66: case 67: case 68: case 69:
            case 70: case 71: case 72: case 73: case 74: case 75:
                GameState.clipOffsetX=0;
                GameState.clipOffsetY=0;
                GameState.clipWidth= tileWidth;
                GameState.clipHeight= tileHeight;
                break;

        }
    }

    /**
     * Cells go back to screen pixels with a shift of 4 minus the camera before the clip test.
     */
    private boolean overlapsClip(int cellX,int cellY,final int px,final int py)
    {
        //restore mapping to pixel resolution
        cellX<<=4;
        cellY<<=4;
        
        cellX-=GameState.cameraX;
        cellY-=GameState.cameraY;
        
        return inRect(cellX+GameState.clipOffsetX, cellY+GameState.clipOffsetY,
                GameState.clipWidth,
                GameState.clipHeight,px,py);
    }

    
    
    /**
     * Moves the work position by the triangular rest and sets speed plus boost along a direction
     * (0 left, 1 right, 2 up, 3 down): distance 20 gives a 5-pixel move and speed 2 + 1 = 3.
     * Distance 0 sets speed 3 with no move.
     */
    private void adjustVelocity(final int unit,final int distance,final int direction,int boost)
    {
        int packed;
        int step=0,speed=0;
        
        if (distance!=0)
        {
        packed=encodeTriangular(distance);
        step=lowWord(packed);

        speed=highWord(packed);
        }
        else if (distance==0)
        {
            speed=2;
            boost=1;
        }
        
        switch (direction)
        {
            case 0:
                GameState.unitStats[unit][7]-=step;
                GameState.unitStats[unit][5]=-(speed+boost);
                break;
            case 1:
                GameState.unitStats[unit][7]+=step;
                GameState.unitStats[unit][5]=speed+boost;
                break;
            case 2:
                GameState.unitStats[unit][8]-=step;
                GameState.unitStats[unit][6]=-(speed+boost);
                break;
            case 3:
                GameState.unitStats[unit][8]+=step;
                GameState.unitStats[unit][6]=speed+boost;
                break;
        }

    }


	/**
	 * Resolves the unit touching tile (tx, ty) at its anchor point anchor, with (px,
	 * py) as the probed screen point. It may change unitStats[unit] columns 0, 5, 6, 7, 8 and
	 * 12, the unit's animator, the current clip type and the sprite slots. It returns 100 + anchor
	 * when the tile above or below has terrain class 3 (anchor 6 gives 106). It returns
	 * voidContactCode's value where that is delegated, and 0 otherwise.
	 */
	private int resolveCollision(int unit, int tx, int ty, int px, int py, int anchor) {
		int contactCode = 0;
		// Screen origin of the tile. Tiles are 16 pixels, so tx 5 with cameraX 40 gives 5*16-40 =
		// 40. tileScreenY keeps the original ty even where ty is bumped later.
		int tileScreenX = (tx<<4) - cameraX, tileScreenY = (ty<<4) - cameraY;

		// Off-map cells read 92.
		int block = terrainByteAt(tx, ty);
		// some tiles collide as a plain block when hit from these directions
		if (block != 63 && (block != 62 || anchor != 1 && anchor != 5 && anchor != 0 && anchor != 6) && (block != 67 || anchor != 11))
			setClipForType(block);
		else
			setClipForType(61);

		// Tile 63 tests with the full 61 clip, as do 62 from anchors 0, 1, 5 and 6 and 67 from
		// anchor 11; other types use their own clip. Nothing happens unless the probed point lies
		// inside that clip.
		if (overlapsClip(tx, ty, px, py)) {
			// The dominant axis of the velocity decides which reaction applies.
			int quadrant = quadrantOf(unitStats[unit][5], unitStats[unit][6]);

			// Anchor 0 is the unit's right point, so these cases handle tiles to its right.
			if (anchor == 0) {
				if (block == 69 || block == 67 || block == 63) {
					contactCode = 100 + anchor;
					if (quadrant == 1) {
						if (block == 63) {
							// Only units above size 40 are stopped by a side hit on 63. At
							// exactly 40, only the quadrant 3 check below applies.
							if (unitStats[unit][10] > 40) {
								unitStats[unit][5] = 0;
								unitStats[unit][7] -= px - (tileScreenX - (1 + tileWidth >> 1));
							}
						} else {
							// Moving right into 69 or 67 lifts the unit by the distance from its
							// bottom anchor to the tile middle and pushes it back left of the
							// tile.
							int y = anchorPoints[9][1];
							int y3 = tileScreenY + (tileWidth>>1) - 1;
							adjustVelocity(unit, absValue(y - y3), 2, 1);
							unitStats[unit][5] = 0;
							unitStats[unit][7] -= px - (tileScreenX - 1);
						}
					} else if (quadrant == 3) {
						if (block == 63) {
							if (unitStats[unit][10] >= 40) {
								setClipForType(63);
								if (overlapsClip(tx, ty, px, py)) {
									adjustVelocity(unit, px - (tileScreenX - 1), 0, 1);
									unitStats[unit][6] = 0;
								}
							}
						} else if (overlapsClip(tx, ty, px, py)) {
							adjustVelocity(unit, px - (tileScreenX - 1), 0, 1);
							if (block != 69)
								unitStats[unit][6] = 0;
						}
					}
				} else if (block == 66 || block == 68) {
					// Moving right or down into 66 or 68 stops the unit left of the tile and
					// pushes it down below the tile middle; moving up slides it left.
					if (quadrant == 1 || quadrant == 3) {
						unitStats[unit][5] = 0;
						unitStats[unit][7] -= px - (tileScreenX - 1);
						int y2 = anchorPoints[3][1];
						adjustVelocity(unit, absValue(tileScreenY + (tileWidth>>1) + 1 - y2), 3, 1);
					} else if (quadrant == 2) {
						adjustVelocity(unit, px - (tileScreenX - 1), 0, 1);
					}
				} else if (block == 62) {
					if (terrainClass(tx, ty + 1) == 3)
						contactCode = 100 + anchor;
				} else if (block == 73 || block == 74) {
					// A unit not already playing one of the split animations listed below starts
					// one picked by rangeBand; once that animation has run, the unit splits into
					// two with initUnit.
					if (quadrant == 1) {
						int y2 = anchorPoints[3][1];
						int lastRow = block == 74 ? tileHeight + tileScreenY + 1 : tileScreenY + 1;
						int heightTotal = getBlobSize(unitStats[unit][10], 1);
						// Contact height as a share of twice the unit height, in percent.
						// lastRow-y2 of 12 with heightTotal 10 gives 1200/20 = 60. getBlobSize
						// must not return 0 here, or the integer division throws
						// ArithmeticException.
						int percentage = (lastRow - y2) * 100 / (heightTotal << 1);
						if (block == 74)
							setClipForType(63);
						else
							setClipForType(62);
						if (overlapsClip(tx, ty, px, py)) {
							// current animation is not one of this set
							if (unitStats[unit][0] != 183 && unitStats[unit][0] != 182 && unitStats[unit][0] != 180 && unitStats[unit][0] != 181
									&& unitStats[unit][0] != 170 && unitStats[unit][0] != 173 && unitStats[unit][0] != 175 && unitStats[unit][0] != 174
									&& unitStats[unit][0] != 171 && unitStats[unit][0] != 172 && unitStats[unit][0] != 176 && unitStats[unit][0] != 177
									&& unitStats[unit][0] != 178 && unitStats[unit][0] != 179) {
								int mirrored = 0;
								// Readings under 50 are mirrored and flagged with mirrored, so
								// rangeBand only sees the upper half. For example, 30 becomes 70
								// with mirrored 1.
								if (percentage < 50) {
									mirrored = 1;
									percentage = 100 - percentage;
								}
								int tableRow;
								if ((tableRow = rangeBand(unitStats[unit][10], percentage)) != -1) {
									// A mirrored hit adds a per-size offset from mirrorOffsets: size 40
									// reads mirrorOffsets[3] and size 20 reads mirrorOffsets[4]. The row offset
									// added next selects the tile family. Offsets are 0 for 70/71,
									// 7 for 72, 14 for 73/74 and 21 for 75.
									int offset = mirrored == 0 ? 0 : mirrorOffsets[5 - unitStats[unit][10] / 20];
									tableRow += 14;
									// With mirrored 1, column 0 of the row is shifted by the mirrorOffsets
									// entry. Otherwise it is used as is.
									unitStats[unit][0] = mirrored == 0 ? splitTable[tableRow][0] : splitTable[tableRow][0] + offset;
									animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
									unitStats[unit][5] = 0;
									unitStats[unit][6] = 0;
								} else {
									adjustVelocity(unit, anchorPoints[9][1] - (tileScreenY + (tileHeight >> 1) - 1), 2, 1);
								}
							} else if (animators[1 + unitStats[unit][16]][unit].getTime() >= GameScreen.animLength(unitStats[unit][0])
									&& rangeBand(unitStats[unit][10], percentage < 50 ? 100 - percentage : percentage) != -1) {
								int mirrored = 0;
								if (percentage < 50) {
									mirrored = 1;
									percentage = 100 - percentage;
								}
								int tableRow = rangeBand(unitStats[unit][10], percentage);
								// A mirrored hit swaps which table column feeds firstSize and which
								// feeds secondSize.
								int firstSize = splitTable[tableRow][mirrored == 0 ? 2 : 1];
								int secondSize = splitTable[tableRow][mirrored == 0 ? 1 : 2];
								int packed = splitSizes(unitStats[unit][10], unitStats[unit][17], firstSize, secondSize);
								int x = lowWord(packed);
								int y = highWord(packed);
								// The smaller of firstSize/secondSize goes to a free slot, and only if
								// findFreeSlot returns below 15. The larger is always written back
								// to the unit, so unit is reinitialised even when no second sprite is
								// made.
								int n = findFreeSlot();
								int animationIndex = animators[1 + unitStats[unit][16]][unit].getFrameIndex();
								int[] attachPoints = new int[5];
								// Attach point 1 positions the spawned piece. Attach point 0, read
								// at the second getBox call, positions the unit.
								frameSets[1 + unitStats[unit][16]].getBox(animationIndex, 0, attachPoints, 1);
								int attachX = attachPoints[0], attachY = attachPoints[1];
								int uposX = unitStats[unit][7], uposY = unitStats[unit][8];
								int pieceSize = firstSize <= secondSize ? firstSize : secondSize;
								// When firstSize equals secondSize, both pieces take pieceSize firstSize and
								// position x.
								int pieceValue = pieceSize == firstSize ? x : y;
								if (n < 15)
									initUnit(n, 1, pieceSize, 1, 4, 0, uposX + attachX, uposY + attachY, unitStats[unit][16], pieceValue);
								n = unit;
								frameSets[1 + unitStats[unit][16]].getBox(animationIndex, 0, attachPoints, 0);
								attachX = attachPoints[0];
								attachY = attachPoints[1];
								pieceSize = firstSize > secondSize ? firstSize : secondSize;
								pieceValue = pieceSize == firstSize ? x : y;
								initUnit(n, 1, pieceSize, 1, 4, 0, uposX + attachX, uposY + attachY, unitStats[n][16], pieceValue);
							}
							unitStats[unit][5] = 0;
							// Shifts column 7 by the gap between px and the pixel just left of
							// the tile. Result 52 with tileScreenX 48 moves it by -5, so px would sit
							// at 47.
							unitStats[unit][7] -= px - (tileScreenX - 1);
						} else if (block == 74) {
							adjustVelocity(unit, anchorPoints[9][1] - (tileScreenY + (tileHeight >> 1) - 1), 2, 1);
							unitStats[unit][5] = 0;
							unitStats[unit][7] += tileScreenX - px;
						} else if (block == 73) {
							adjustVelocity(unit, absValue(anchorPoints[3][1] - (tileScreenY + 6)), 3, 1);
							unitStats[unit][5] = 0;
							unitStats[unit][7] += tileScreenX - px;
						}
					} else if (quadrant == 3) {
						setClipForType(61);
						if (overlapsClip(tx, ty, px, py)) {
							adjustVelocity(unit, px - (tileScreenX - 1), 0, 1);
						}
					} else if (quadrant == 2 && overlapsClip(tx, ty, px, py)) {
						adjustVelocity(unit, px - (tileScreenX - 1), 0, 1);
					}
				} else if (block == 72) {
					// A unit moving right or down whose top is at or above tile y + 6 is pushed
					// down by that gap and put back left of the tile.
					setClipForType(61);
					if (overlapsClip(tx, ty, px, py) && (quadrant == 1 || quadrant == 3)) {
						int y2 = anchorPoints[3][1];
						int tval = absValue(y2 - (tileScreenY + 6));
						if (y2 <= tileScreenY + 6) {
							adjustVelocity(unit, tval, 3, 1);
							unitStats[unit][5] = 0;
							unitStats[unit][7] -= px - (tileScreenX - 1);
						}
					}
				} else if (block == 61) {
					// A plain wall: the animation follows blockedAnchorSum, 3 meaning only the top
					// anchor is blocked, and the unit is put back left of the tile.
					int neighbors;
					if ((neighbors = blockedAnchorSum()) == 0) {
						if (unitStats[unit][0] != getAnimRef(unit, 70)) {
							unitStats[unit][0] = getAnimRef(unit, 70);
							animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
						}
					} else if (neighbors != 0 && unitStats[unit][0] != getAnimRef(unit, neighbors == 3 ? 80 : 75)) {
						unitStats[unit][0] = getAnimRef(unit, neighbors == 3 ? 80 : 75);
						animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
					}
					// When flag 12 is 1, the unit keeps moving at -speedStepX instead of stopping.
					if (unitStats[unit][12] == 1) {
						unitStats[unit][5] = -speedStepX;
					} else {
						unitStats[unit][5] = 0;
					}
					unitStats[unit][7] -= px - (tileScreenX - 1);
				} else if (block == 75) {
					// Type 75 tests against a lower-half clip when the bottom anchor's cell is
					// also 75, otherwise against the full row below.
					if (quadrant == 1 || quadrant == 2) {
						int below = terrainClass((anchorPoints[6][0] + cameraX) >> 4, (anchorPoints[6][1] + cameraY) >> 4);
						if (terrainByteAt((anchorPoints[0][0] + cameraX) >> 4, (anchorPoints[9][1] + cameraY) >> 4) == 75) {
							setClipForType(63);
						} else {
							setClipForType(61);
							// Where the anchor-0 tile is not 75, the overlap test checks the row
							// below with a 61 clip. tileScreenY still refers to the original row.
							ty++;
						}
						if (below == 0 && overlapsClip(tx, ty, anchorPoints[0][0], anchorPoints[9][1])) {
							int y = anchorPoints[9][1];
							int y3 = tileScreenY + (tileWidth>>1) - 1;
							adjustVelocity(unit, absValue(y - y3), 2, 1);
							unitStats[unit][5] = 0;
							unitStats[unit][7] -= px - (tileScreenX - 1);
						}
					}
				}
			} else if (anchor == 6) {
				// Anchor 6 is the left point; these cases mirror anchor 0 with the tile's right
				// edge as the stop.
				if (block == 65) {
					if (quadrant == 0 || quadrant == 2) {
						int y = anchorPoints[9][1];
						adjustVelocity(unit, absValue(y - (tileScreenY + (tileWidth>>1) - 1)), 2, 1);
						unitStats[unit][5] = 0;
						// Same correction from the other side: px ends at tileScreenX + tileWidth.
						unitStats[unit][7] -= px - (tileScreenX + tileWidth);
					} else if ((quadrant == 1 || quadrant == 3)
							&& terrainClass((anchorPoints[5][0] + cameraX) >> 4, (anchorPoints[5][1] + cameraY) >> 4) == 0) {
						adjustVelocity(unit, tileScreenX + tileWidth + 2 - px, 1, 1);
						unitStats[unit][6] = 0;
						unitStats[unit][8] -= py - (tileScreenY - 1);
					}
				} else if (block == 69 || block == 75) {
					if (quadrant == 0 || quadrant == 2) {
						int below = terrainClass((anchorPoints[0][0] + cameraX) >> 4, (anchorPoints[0][1] + cameraY) >> 4);
						if (terrainByteAt((anchorPoints[6][0] + cameraX) >> 4, (anchorPoints[9][1] + cameraY) >> 4) == 75) {
							setClipForType(63);
						} else {
							setClipForType(61);
							ty++;
						}
						if (below == 0 && overlapsClip(tx, ty, anchorPoints[6][0], anchorPoints[9][1])) {
							int y = anchorPoints[9][1];
							adjustVelocity(unit, absValue(y - (tileScreenY + (tileWidth>>1) - 1)), 2, 1);
							unitStats[unit][5] = 0;
							unitStats[unit][7] -= px - (tileScreenX + tileWidth);
						}
					}
				} else if (block == 64 || block == 68) {
					if (quadrant == 0 || quadrant == 3) {
						if (terrainClass(tx, ty + 1) == 3)
							contactCode = 100 + anchor;
						int y2 = anchorPoints[3][1];
						adjustVelocity(unit, absValue(tileScreenY + (tileWidth>>1) + 1 - y2), 3, 1);
						unitStats[unit][5] = 0;
						unitStats[unit][7] -= px - (tileScreenX + tileWidth);
					} else if ((quadrant == 2 || quadrant == 1)
							&& terrainClass((anchorPoints[5][0] + cameraX) >> 4, (anchorPoints[5][1] + cameraY) >> 4) == 0) {
						adjustVelocity(unit, tileScreenX + tileWidth + 2 - px, 1, 1);
						unitStats[unit][6] = 0;
						unitStats[unit][8] -= py - (tileScreenY + tileHeight);
					}
				} else if (block == 70 || block == 71) {
					if (quadrant == 0 || quadrant == 2) {
						int y2 = anchorPoints[3][1];
						int lastRow = block == 71 ? tileHeight + tileScreenY + 1 : tileScreenY + 1;
						int heightTotal = getBlobSize(unitStats[unit][10], 1);
						int percentage = (lastRow - y2) * 100 / (heightTotal << 1);
						if (block == 71)
							setClipForType(63);
						else
							setClipForType(62);
						if (overlapsClip(tx, ty, px, py)) {
							// current animation is not one of this set
							if (unitStats[unit][0] != 155 && unitStats[unit][0] != 154 && unitStats[unit][0] != 153 && unitStats[unit][0] != 152
									&& unitStats[unit][0] != 142 && unitStats[unit][0] != 145 && unitStats[unit][0] != 147 && unitStats[unit][0] != 146
									&& unitStats[unit][0] != 143 && unitStats[unit][0] != 144 && unitStats[unit][0] != 148 && unitStats[unit][0] != 149
									&& unitStats[unit][0] != 150 && unitStats[unit][0] != 151) {
								int mirrored = 0;
								if (percentage < 50) {
									mirrored = 1;
									percentage = 100 - percentage;
								}
								int tableRow;
								if ((tableRow = rangeBand(unitStats[unit][10], percentage)) != -1) {
									int offset = mirrored == 0 ? 0 : mirrorOffsets[5 - unitStats[unit][10] / 20];
									unitStats[unit][0] = mirrored == 0 ? splitTable[tableRow][0] : splitTable[tableRow][0] + offset;
									animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
									unitStats[unit][5] = 0;
									unitStats[unit][6] = 0;
								} else {
									adjustVelocity(unit, anchorPoints[9][1] - (tileScreenY + (tileHeight >> 1) - 1), 2, 1);
								}
							} else if (animators[1 + unitStats[unit][16]][unit].getTime() >= GameScreen.animLength(unitStats[unit][0])
									&& rangeBand(unitStats[unit][10], percentage < 50 ? 100 - percentage : percentage) != -1) {
								int mirrored = 0;
								if (percentage < 50) {
									mirrored = 1;
									percentage = 100 - percentage;
								}
								int tableRow = rangeBand(unitStats[unit][10], percentage);
								int firstSize = splitTable[tableRow][mirrored == 0 ? 2 : 1];
								int secondSize = splitTable[tableRow][mirrored == 0 ? 1 : 2];
								int packed = splitSizes(unitStats[unit][10], unitStats[unit][17], firstSize, secondSize);
								int x = lowWord(packed);
								int y = highWord(packed);
								int n = findFreeSlot();
								int animationIndex = animators[1 + unitStats[unit][16]][unit].getFrameIndex();
								int[] attachPoints = new int[5];
								frameSets[1 + unitStats[unit][16]].getBox(animationIndex, 0, attachPoints, 1);
								int attachX = attachPoints[0], attachY = attachPoints[1];
								int uposX = unitStats[unit][7], uposY = unitStats[unit][8];
								int pieceSize = firstSize <= secondSize ? firstSize : secondSize;
								int pieceValue = pieceSize == firstSize ? x : y;
								if (n < 15)
									initUnit(n, 1, pieceSize, 0, -4, 0, uposX + attachX, uposY + attachY, unitStats[unit][16], pieceValue);
								n = unit;
								frameSets[1 + unitStats[unit][16]].getBox(animationIndex, 0, attachPoints, 0);
								attachX = attachPoints[0];
								attachY = attachPoints[1];
								pieceSize = firstSize > secondSize ? firstSize : secondSize;
								pieceValue = pieceSize == firstSize ? x : y;
								initUnit(n, 1, pieceSize, 0, -4, 0, uposX + attachX, uposY + attachY, unitStats[n][16], pieceValue);
							}
							unitStats[unit][5] = 0;
							unitStats[unit][7] -= px - (tileScreenX + tileWidth);
						} else if (block == 71) {
							adjustVelocity(unit, anchorPoints[9][1] - (tileScreenY + (tileHeight >> 1) - 1), 2, 1);
							unitStats[unit][5] = 0;
							unitStats[unit][7] += tileScreenX + tileWidth - px;
						} else if (block == 70) {
							adjustVelocity(unit, absValue(anchorPoints[3][1] - (tileScreenY + 7)), 3, 1);
							unitStats[unit][5] = 0;
							unitStats[unit][7] += tileScreenX + tileWidth - px;
						}
					} else if (quadrant == 3) {
						setClipForType(61);
						if (overlapsClip(tx, ty, px, py)) {
							adjustVelocity(unit, tileWidth - (px - ((tx << 4) - cameraX)), 1, 1);
						}
					} else if (quadrant == 2) {
						setClipForType(61);
						if (overlapsClip(tx, ty, px, py)) {
							adjustVelocity(unit, tileWidth - (px - ((tx << 4) - cameraX)), 1, 1);
						}
					}
				} else if (block == 72) {
					setClipForType(61);
					if (overlapsClip(tx, ty, px, py) && (quadrant == 0 || quadrant == 3)) {
						int width = getBlobSize(unitStats[unit][10], 0);
						int height = getBlobSize(unitStats[unit][10], 1);
						computeBounds(unitStats[unit][7] - cameraX, unitStats[unit][8] - cameraY - (height + 2), width, height);
						int y2 = anchorPoints[3][1];
						int tval = absValue(y2 - (tileScreenY + 6));
						if (y2 <= tileScreenY + 6) {
							adjustVelocity(unit, tval, 3, 1);
							unitStats[unit][5] = 0;
							unitStats[unit][7] -= px - (tileScreenX + tileWidth);
						}
					}
				} else if (block == 63) {
					if (terrainClass(tx, ty - 1) == 3)
						contactCode = 100 + anchor;
					if (quadrant == 0) {
						if (unitStats[unit][10] > 40) {
							unitStats[unit][5] = 0;
							// Moves column 7 so px ends half a body width plus one past the
							// tile's right edge. This only applies above size 40.
							unitStats[unit][7] += tileScreenX + tileWidth + (tileWidth >> 1) + 1 - px;
						}
					} else if (quadrant == 3 && block == 63 && unitStats[unit][10] >= 40) {
						setClipForType(63);
						if (overlapsClip(tx, ty, px, py)) {
							adjustVelocity(unit, tileScreenX + tileWidth - px, 1, 1);
							unitStats[unit][6] = 0;
							unitStats[unit][8] -= py - tileScreenY;
						}
					}
				} else if (block == 62) {
					if (terrainClass(tx, ty + 1) == 3)
						contactCode = 100 + anchor;
				} else if (block == 61) {
					int neighbors;
					if ((neighbors = blockedAnchorSum()) == 0) {
						if (unitStats[unit][0] != getAnimRef(unit, 55)) {
							unitStats[unit][0] = getAnimRef(unit, 55);
							animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
						}
					} else if (neighbors != 0 && unitStats[unit][0] != getAnimRef(unit, neighbors == 3 ? 65 : 60)) {
						unitStats[unit][0] = getAnimRef(unit, neighbors == 3 ? 65 : 60);
						animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
					}
					if (unitStats[unit][12] == 1) {
						unitStats[unit][5] = speedStepX;
					} else {
						unitStats[unit][5] = 0;
					}
					unitStats[unit][7] -= px - (tileScreenX + tileWidth);
				}
			} else if (anchor == 3) {
				// Anchor 3 is the top point, so these cases stop upward motion under a tile.
				if (block == 64 || block == 66 || block == 70 || block == 73) {
					slideUnit(tx, ty, px, unit, block, tileScreenX, tileScreenY, anchor);
				} else if (block == 68) {
					// Under 68 the unit is held below the top strip, keeping +speedStepY when flag
					// 12 is 1 and stopping otherwise.
					setClipForType(62);
					if (overlapsClip(tx, ty, px, py)) {
						if (unitStats[unit][0] != getAnimRef(unit, 85)) {
							unitStats[unit][0] = getAnimRef(unit, 85);
							animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
						}
						if (unitStats[unit][12] == 1) {
							unitStats[unit][6] = speedStepY;
						} else {
							unitStats[unit][6] = 0;
						}
						unitStats[unit][8] -= py - (tileScreenY + clipHeight + 1);
					}
				} else if (block == 72) {
					setClipForType(62);
					if (overlapsClip(tx, ty, px, py) && (quadrant == 2 || quadrant == 0 || quadrant == 1)) {
						int anchorX = anchorPoints[0][0];
						int centerX = tileScreenX + (tileWidth >> 1);
						int widthTotal = getBlobSize(unitStats[unit][10], 0);
						int percentage = absValue(centerX - anchorX) * 100 / (widthTotal << 1);
						// current animation is not one of this set
						if (unitStats[unit][0] != 169 && unitStats[unit][0] != 168 && unitStats[unit][0] != 167 && unitStats[unit][0] != 166
								&& unitStats[unit][0] != 156 && unitStats[unit][0] != 159 && unitStats[unit][0] != 161 && unitStats[unit][0] != 160
								&& unitStats[unit][0] != 157 && unitStats[unit][0] != 158 && unitStats[unit][0] != 164 && unitStats[unit][0] != 163
								&& unitStats[unit][0] != 162 && unitStats[unit][0] != 165) {
							int mirrored = 0;
							if (percentage < 50) {
								mirrored = 1;
								percentage = 100 - percentage;
							}
							int tableRow;
							if ((tableRow = rangeBand(unitStats[unit][10], percentage)) != -1) {
								// The size is capped at 40 so the mirrorOffsets index is at least 3.
								int size;
								if ((size = unitStats[unit][10]) > 40) {
									size = 40;
								}
								int offset = mirrored == 0 ? 0 : mirrorOffsets[5 - size / 20];
								tableRow += 7;
								unitStats[unit][0] = mirrored == 0 ? splitTable[tableRow][0] : splitTable[tableRow][0] + offset;
								animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
								unitStats[unit][5] = 0;
								unitStats[unit][6] = 0;
								unitStats[unit][8] -= py - (tileScreenY + clipHeight + 1);
							} else if (tableRow == -1) {
								// Outside every band the unit rolls off toward the side its top
								// anchor is on.
								if (anchorPoints[3][0] > tileScreenX + (tileWidth >> 1)) {
									printLine("Move right side");
									slideUnit(tx, ty, px, unit, block, tileScreenX, tileScreenY, 8);
								} else {
									printLine("Move Left side");
									slideUnit(tx, ty, px, unit, block, tileScreenX, tileScreenY, 10);
								}
							}
						} else if (animators[1 + unitStats[unit][16]][unit].getTime() >= GameScreen.animLength(unitStats[unit][0])
								&& rangeBand(unitStats[unit][10], percentage < 50 ? 100 - percentage : percentage) != -1) {
							int mirrored = 0;
							if (percentage < 50) {
								mirrored = 1;
								percentage = 100 - percentage;
							}
							int tableRow = rangeBand(unitStats[unit][10], percentage);
							int firstSize = splitTable[tableRow][mirrored == 0 ? 2 : 1];
							int secondSize = splitTable[tableRow][mirrored == 0 ? 1 : 2];
							int packed = splitSizes(unitStats[unit][10], unitStats[unit][17], firstSize, secondSize);
							int x = lowWord(packed);
							int y = highWord(packed);
							int n = findFreeSlot();
							int animationIndex = animators[1 + unitStats[unit][16]][unit].getFrameIndex();
							int[] attachPoints = new int[5];
							frameSets[1 + unitStats[unit][16]].getBox(animationIndex, 0, attachPoints, 1);
							int attachX = attachPoints[0], attachY = attachPoints[1];
							int uposX = unitStats[unit][7], uposY = unitStats[unit][8];
							int pieceSize = firstSize <= secondSize ? firstSize : secondSize;
							int pieceValue = pieceSize == firstSize ? x : y;
							if (n < 15)
								initUnit(n, 1, pieceSize, 2, 0, 4, uposX + attachX, uposY + attachY, unitStats[unit][16], pieceValue);
							n = unit;
							frameSets[1 + unitStats[unit][16]].getBox(animationIndex, 0, attachPoints, 0);
							attachX = attachPoints[0];
							attachY = attachPoints[1];
							pieceSize = firstSize > secondSize ? firstSize : secondSize;
							pieceValue = pieceSize == firstSize ? x : y;
							initUnit(n, 1, pieceSize, 2, 0, -4, uposX + attachX, uposY + attachY, unitStats[n][16], pieceValue);
							unitStats[unit][6] = 0;
							unitStats[unit][8] -= py - (tileScreenY + clipHeight + 1);
						} else {
							unitStats[unit][6] = 0;
							unitStats[unit][8] -= py - (tileScreenY + clipHeight + 1);
						}
					}
				} else if (block == 61) {
					unitStats[unit][6] = 0;
					// A 61 hit from anchor 3 puts column 8 below the tile, plus half the body
					// height minus 2.
					unitStats[unit][8] += tileScreenY + clipHeight + 1 - py + ((tileHeight >> 1) - 2);
				} else if (block == 63 || block == 67 || block == 65 || block == 74 || block == 71) {
					if (quadrant == 2) {
						unitStats[unit][6] = 0;
						unitStats[unit][8] += tileScreenY + tileHeight + (tileHeight >> 1) + 1 - py;
					}
				} else if (block == 62) {
					if (unitStats[unit][0] != getAnimRef(unit, 85)) {
						unitStats[unit][0] = getAnimRef(unit, 85);
						animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
					}
					if (unitStats[unit][12] == 1) {
						unitStats[unit][6] = speedStepY;
					} else {
						unitStats[unit][6] = 0;
					}
					unitStats[unit][8] -= py - (tileScreenY + clipHeight + 1);
				}
			} else {
				// For anchor 7, this returns unless all of these hold: the quadrant is 1 or 3, the
				// tile is 65, 67, 75, 71 or 69, and the anchor-8 tile is none of those. Only then
				// does it slide at the end.
				if (anchor == 7) {
					if (terrainClass(tx, ty - 1) == 3)
						contactCode = 100 + anchor;
					int topRight;
					if (quadrant != 3 && quadrant != 1
							|| block != 65 && block != 67 && block != 75 && block != 71 && block != 69
							|| (topRight = terrainByteAt((anchorPoints[8][0] + cameraX) >> 4, (anchorPoints[8][1] + cameraY) >> 4)) == 65
							|| topRight == 67 || topRight == 75 || topRight == 71 || topRight == 69) {
						return contactCode;
					}
				} else {
					// Every anchor 9 path returns before the final slide. Types 65/67/74/71 slide
					// here, then check the tile above.
					if (anchor == 9) {
						if (block != 65 && block != 67 && block != 74 && block != 71) {
							if (block == 69) {
								setClipForType(63);
								if (overlapsClip(tx, ty, px, py)) {
									if (unitStats[unit][0] != getAnimRef(unit, 90)) {
										unitStats[unit][0] = getAnimRef(unit, 90);
										animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
									}
									// Flag 12 is set from the tile above before the velocity
									// choice. The same call then uses -speedStepY.
									if (tileAt(tx, ty - 1) >= slipThresholds[1])
										unitStats[unit][12] = 1;
									if (unitStats[unit][12] == 1) {
										unitStats[unit][6] = -speedStepY;
									} else {
										unitStats[unit][6] = 0;
									}
									unitStats[unit][8] -= py - (tileScreenY + clipHeight - 1);
									return contactCode;
								}
								if (tileAt(tx, ty - 1) >= slipThresholds[1])
									unitStats[unit][12] = 1;
								return contactCode;
							}
							if (block == 61) {
								unitStats[unit][6] = 0;
								unitStats[unit][8] -= py - (tileScreenY - (tileHeight + 1));
								return contactCode;
							}
							if (block == 75) {
								setClipForType(63);
								if (overlapsClip(tx, ty, px, py) && (quadrant == 3 || quadrant == 0 || quadrant == 1)) {
									int anchorX = anchorPoints[0][0];
									int centerX = tileScreenX + (tileWidth >> 1);
									int widthTotal = getBlobSize(unitStats[unit][10], 0);
									int percentage = absValue(centerX - anchorX) * 100 / (widthTotal << 1);
									// current animation is not one of this set
									if (unitStats[unit][0] != 197 && unitStats[unit][0] != 196 && unitStats[unit][0] != 195 && unitStats[unit][0] != 194
											&& unitStats[unit][0] != 184 && unitStats[unit][0] != 187 && unitStats[unit][0] != 186 && unitStats[unit][0] != 188
											&& unitStats[unit][0] != 185 && unitStats[unit][0] != 189 && unitStats[unit][0] != 192 && unitStats[unit][0] != 191
											&& unitStats[unit][0] != 190 && unitStats[unit][0] != 193) {
										int mirrored = 0;
										if (percentage < 50) {
											mirrored = 1;
											percentage = 100 - percentage;
										}
										int tableRow;
										if ((tableRow = rangeBand(unitStats[unit][10], percentage)) != -1) {
											int size;
											if ((size = unitStats[unit][10]) > 40) {
												size = 40;
											}
											int offset = mirrored == 0 ? 0 : mirrorOffsets[5 - size / 20];
											tableRow += 21;
											unitStats[unit][0] = mirrored == 0 ? splitTable[tableRow][0] : splitTable[tableRow][0] + offset;
											animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
											unitStats[unit][5] = 0;
											unitStats[unit][6] = 0;
											unitStats[unit][8] -= py - (tileScreenY + clipHeight - 1);
											return contactCode;
										}
										if (tableRow == -1) {
											printLine(tileScreenX + " :: Rolling :: " + anchorPoints[9][0]);
											// Same side choice as the anchor 3 case, using anchor
											// 9.
											if (anchorPoints[9][0] > tileScreenX + (tileWidth >> 1)) {
												printLine("Move right side");
												slideUnit(tx, ty, px, unit, block, tileScreenX, tileScreenY, 8);
												return contactCode;
											}
											printLine("Move Left side");
											slideUnit(tx, ty, px, unit, block, tileScreenX, tileScreenY, 10);
										}
										return contactCode;
									}
									if (animators[1 + unitStats[unit][16]][unit].getTime() >= GameScreen.animLength(unitStats[unit][0])
											&& rangeBand(unitStats[unit][10], percentage < 50 ? 100 - percentage : percentage) != -1) {
										int mirrored = 0;
										if (percentage < 50) {
											mirrored = 1;
											percentage = 100 - percentage;
										}
										int tableRow = rangeBand(unitStats[unit][10], percentage);
										printLine(" here index ::" + tableRow);
										int firstSize = splitTable[tableRow][mirrored == 0 ? 2 : 1];
										int secondSize = splitTable[tableRow][mirrored == 0 ? 1 : 2];
										int packed = splitSizes(unitStats[unit][10], unitStats[unit][17], firstSize, secondSize);
										int x = lowWord(packed);
										int y = highWord(packed);
										int n = findFreeSlot();
										int animationIndex = animators[1 + unitStats[unit][16]][unit].getFrameIndex();
										int[] attachPoints = new int[5];
										frameSets[1 + unitStats[unit][16]].getBox(animationIndex, 0, attachPoints, 1);
										int attachX = attachPoints[0], attachY = attachPoints[1];
										int uposX = unitStats[unit][7], uposY = unitStats[unit][8];
										int pieceSize = firstSize <= secondSize ? firstSize : secondSize;
										int pieceValue = pieceSize == firstSize ? x : y;
										if (n < 15)
											initUnit(n, 1, pieceSize, 3, 0, -4, uposX + attachX, uposY + attachY, unitStats[unit][16], pieceValue);
										n = unit;
										frameSets[1 + unitStats[unit][16]].getBox(animationIndex, 0, attachPoints, 0);
										attachX = attachPoints[0];
										attachY = attachPoints[1];
										pieceSize = firstSize > secondSize ? firstSize : secondSize;
										pieceValue = pieceSize == firstSize ? x : y;
										initUnit(n, 1, pieceSize, 3, 0, -4, uposX + attachX, uposY + attachY, unitStats[n][16], pieceValue);
										unitStats[unit][6] = 0;
										unitStats[unit][8] -= py - (tileScreenY + clipHeight - 1);
										return contactCode;
									}
									unitStats[unit][6] = 0;
									unitStats[unit][8] -= py - (tileScreenY + clipHeight - 1);
								}
								return contactCode;
							}
							if (block == 63) {
								setClipForType(63);
								if (overlapsClip(tx, ty, px, py)) {
									if (unitStats[unit][0] != getAnimRef(unit, 90)) {
										unitStats[unit][0] = getAnimRef(unit, 90);
										animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
									}
									if (tileAt(tx, ty - 1) >= slipThresholds[1])
										unitStats[unit][12] = 1;
									if (unitStats[unit][12] == 1) {
										unitStats[unit][6] = -speedStepY;
									} else {
										unitStats[unit][6] = 0;
									}
									unitStats[unit][8] -= py - (tileScreenY + (tileHeight >> 1) - 1);
									return contactCode;
								}
								if (tileAt(tx, ty - 1) >= slipThresholds[1])
									unitStats[unit][12] = 1;
								return contactCode;
							}
							if (block != 66 && block != 62 && block != 64 || quadrant != 3) {
								return contactCode;
							}
							if (unitStats[unit][0] != getAnimRef(unit, 90)) {
								unitStats[unit][0] = getAnimRef(unit, 90);
								animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
							}
							unitStats[unit][6] = 0;
							unitStats[unit][8] -= py - (tileScreenY - (tileHeight + 1));
							return contactCode;
						}
						// After sliding, a qualifying tile above makes the unit rise at -speedStepY
						// and sets flag 12, even without an overlap.
						slideUnit(tx, ty, px, unit, block, tileScreenX, tileScreenY, anchor);
						if (tileAt(tx, ty - 1) >= slipThresholds[1]) {
							setClipForType(63);
							if (overlapsClip(tx, ty, px, py)) {
								unitStats[unit][6] = -speedStepY;
								unitStats[unit][8] -= py - (tileScreenY + (tileHeight >> 1) - 1);
							}
							unitStats[unit][12] = 1;
						}
						return contactCode;
					}
					if (anchor != 4 && anchor != 2) {
						// Anchor 1, the upper right point, only reports a void below on 62 or 68;
						// on 66, 72, 73 and 68 it pushes down as anchor 0 does with type 72,
						// unless the anchor 2 cell is one of those types.
						if (anchor == 1) {
							if (block == 62 || block == 68) {
								return voidContactCode(tx, ty + 1, anchor);
							}
							if (block != 66 && block != 72 && block != 73 && block != 68) {
								return contactCode;
							}
							if (quadrant != 2 && quadrant != 0) {
								if (quadrant != 1 && quadrant != 3) {
									return contactCode;
								}
								int y2 = anchorPoints[3][1];
								int tval = absValue(y2 - (tileScreenY + 6));
								if (y2 <= tileScreenY + 6) {
									adjustVelocity(unit, tval, 3, 1);
									unitStats[unit][5] = 0;
									unitStats[unit][7] -= px - (tileScreenX - 1);
								}
								return contactCode;
							}
							int front;
							if ((front = terrainByteAt((anchorPoints[2][0] + cameraX) >> 4, (anchorPoints[2][1] + cameraY) >> 4)) == 66
									|| front == 72 || front == 73 || front == 68) {
								return contactCode;
							}
						} else if (anchor == 5) {
							// Anchor 5, the upper left point, mirrors anchor 1 with anchor 4 and
							// the tile's right edge.
							if (block == 62) {
								return voidContactCode(tx, ty + 1, anchor);
							}
							if (block != 64 && block != 72 && block != 70 && block != 68) {
								return contactCode;
							}
							if (quadrant != 2 && quadrant != 1) {
								if (quadrant != 0 && quadrant != 3) {
									return contactCode;
								}
								int width = getBlobSize(unitStats[unit][10], 0);
								int height = getBlobSize(unitStats[unit][10], 1);
								computeBounds(unitStats[unit][7] - cameraX, unitStats[unit][8] - cameraY - (height + 2), width, height);
								int y2 = anchorPoints[3][1];
								int tval = absValue(y2 - (tileScreenY + 6));
								if (y2 <= tileScreenY + 6) {
									adjustVelocity(unit, tval, 3, 1);
									unitStats[unit][5] = 0;
									unitStats[unit][7] -= px - (tileScreenX + tileWidth);
								}
								// After the upward check, the bonus is taken from the row below
								// rather than from contactCode.
								return voidContactCode(tx, ty + 1, anchor);
							}
							int front;
							if ((front = terrainByteAt((anchorPoints[4][0] + cameraX) >> 4, (anchorPoints[4][1] + cameraY) >> 4)) == 64
									|| front == 72 || front == 70 || front == 68) {
								return contactCode;
							}
						} else {
							// Code 8 pairs anchors 6 and 9, and code 10 pairs anchors 9 and 0. The
							// two x values must span the whole tile (start < tileScreenX and end >= tileScreenX
							// + tileWidth) to count as a full landing.
							if (anchor == 8 || anchor == 10) {
								if (terrainClass(tx, ty - 1) == 3)
									contactCode = 100 + anchor;
								int startX = anchorPoints[6][0];
								int endX = anchorPoints[9][0];
								if (anchor == 10) {
									startX = anchorPoints[9][0];
									endX = anchorPoints[0][0];
								}
								if (block == 75) {
									setClipForType(63);
									if (startX < tileScreenX && endX >= tileScreenX + tileWidth) {
										if (overlapsClip(tx, ty, px, py) && quadrant == 3) {
											int anchorX = anchorPoints[0][0];
											int centerX = tileScreenX + (tileWidth >> 1);
											int widthTotal = getBlobSize(unitStats[unit][10], 0);
											int percentage = absValue(centerX - anchorX) * 100 / (widthTotal << 1);
											// current animation is not one of this set
											if (unitStats[unit][0] != 197 && unitStats[unit][0] != 196 && unitStats[unit][0] != 195 && unitStats[unit][0] != 194
													&& unitStats[unit][0] != 184 && unitStats[unit][0] != 187 && unitStats[unit][0] != 186
													&& unitStats[unit][0] != 188 && unitStats[unit][0] != 185 && unitStats[unit][0] != 189
													&& unitStats[unit][0] != 192 && unitStats[unit][0] != 191 && unitStats[unit][0] != 190
													&& unitStats[unit][0] != 193) {
												int mirrored = 0;
												if (percentage < 50) {
													mirrored = 1;
													percentage = 100 - percentage;
												}
												int tableRow = rangeBand(unitStats[unit][10], percentage);
												printLine(" index ::" + tableRow);
												if (tableRow != -1) {
													int offset = mirrored == 0 ? 0 : mirrorOffsets[5 - unitStats[unit][10] / 20];
													tableRow += 21;
													unitStats[unit][0] = mirrored == 0 ? splitTable[tableRow][0] : splitTable[tableRow][0] + offset;
													animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
													unitStats[unit][5] = 0;
													unitStats[unit][6] = 0;
												}
											} else if (animators[1 + unitStats[unit][16]][unit].getTime() >= GameScreen.animLength(unitStats[unit][0])
													&& rangeBand(unitStats[unit][10], percentage < 50 ? 100 - percentage : percentage) != -1) {
												int mirrored = 0;
												if (percentage < 50) {
													mirrored = 1;
													percentage = 100 - percentage;
												}
												int tableRow = rangeBand(unitStats[unit][10], percentage);
												int firstSize = splitTable[tableRow][mirrored == 0 ? 2 : 1];
												int secondSize = splitTable[tableRow][mirrored == 0 ? 1 : 2];
												int packed = splitSizes(unitStats[unit][10], unitStats[unit][17], firstSize, secondSize);
												int x = lowWord(packed);
												int y = highWord(packed);
												int n = findFreeSlot();
												int animationIndex = animators[1 + unitStats[unit][16]][unit].getFrameIndex();
												int[] attachPoints = new int[5];
												frameSets[1 + unitStats[unit][16]].getBox(animationIndex, 0, attachPoints, 1);
												int attachX = attachPoints[0], attachY = attachPoints[1];
												int uposX = unitStats[unit][7], uposY = unitStats[unit][8];
												int pieceSize = firstSize <= secondSize ? firstSize : secondSize;
												int pieceValue = pieceSize == firstSize ? x : y;
												if (n < 15)
													initUnit(n, 1, pieceSize, 2, 0, -4, uposX + attachX, uposY + attachY, unitStats[unit][16], pieceValue);
												n = unit;
												frameSets[1 + unitStats[unit][16]].getBox(animationIndex, 0, attachPoints, 0);
												attachX = attachPoints[0];
												attachY = attachPoints[1];
												pieceSize = firstSize > secondSize ? firstSize : secondSize;
												pieceValue = pieceSize == firstSize ? x : y;
												initUnit(n, 1, pieceSize, 2, 0, -4, uposX + attachX, uposY + attachY, unitStats[n][16], pieceValue);
											}
											unitStats[unit][6] = 0;
											unitStats[unit][8] -= py - (tileScreenY + clipHeight - 1);
										}
										return contactCode;
									}
									if (terrainByteAt((anchorPoints[9][0] + cameraX) >> 4, (anchorPoints[9][1] + cameraY) >> 4) != 75
											&& (quadrant == 3 || quadrant == 0 || quadrant == 1)) {
										slideUnit(tx, ty, px, unit, block, tileScreenX, tileScreenY, anchor);
									}
									return contactCode;
								}
								if (block == 69) {
									if (terrainByteAt((anchorPoints[9][0] + cameraX) >> 4, (anchorPoints[9][1] + cameraY) >> 4) != 69
											&& (quadrant == 3 || quadrant == 0 || quadrant == 1)) {
										slideUnit(tx, ty, px, unit, block, tileScreenX, tileScreenY, anchor);
									}
									return contactCode;
								}
								// Full landings on 61 snap column 8 to tileHeight+1 above the tile
								// top.
								if (block == 61 && startX < tileScreenX && endX >= tileScreenX + tileWidth) {
									unitStats[unit][6] = 0;
									unitStats[unit][8] -= py - (tileScreenY - (tileHeight + 1));
									return contactCode;
								}
								if (block != 65 && block != 67 && block != 74 && block != 71) {
									if (block == 63 && tileAt(tx, ty - 1) >= slipThresholds[1])
										unitStats[unit][12] = 1;
									return contactCode;
								}
								int edge;
								if ((edge = terrainByteAt((anchorPoints[9][0] + cameraX) >> 4, (anchorPoints[9][1] + cameraY) >> 4)) != 65
										&& edge != 67 && edge != 74 && edge != 71 && (quadrant == 3 || quadrant == 0 || quadrant == 1)) {
									slideUnit(tx, ty, px, unit, block, tileScreenX, tileScreenY, anchor);
								}
								return contactCode;
							}
							// Anchor 11 slides only on 65, 67, 75, 74 or 69 when anchor 10's cell
							// is none of these and the unit moves left or down.
							if (anchor != 11) {
								return contactCode;
							}
							if (terrainClass(tx, ty - 1) == 3)
								contactCode = 100 + anchor;
							int corner;
							if (block != 65 && block != 67 && block != 75 && block != 74 && block != 69
									|| (corner = terrainByteAt((anchorPoints[10][0] + cameraX) >> 4, (anchorPoints[10][1] + cameraY) >> 4)) == 65
									|| corner == 67 || corner == 75 || corner == 74 || corner == 69
									|| quadrant != 3 && quadrant != 0) {
								return contactCode;
							}
						}
					} else {
						// Anchors 4 and 2 use the span from anchor 6 or 3 to anchor 3 or 0, tested
						// against the tile width as anchors 8 and 10 are.
						int startX = anchorPoints[6][0];
						int endX = anchorPoints[3][0];
						if (anchor == 2) {
							startX = anchorPoints[3][0];
							endX = anchorPoints[0][0];
						}
						if (block == 72) {
							setClipForType(62);
							if (startX < tileScreenX && endX >= tileScreenX + tileWidth) {
								if (overlapsClip(tx, ty, px, py) && quadrant == 2) {
									int anchorX = anchorPoints[0][0];
									int centerX = tileScreenX + (tileWidth >> 1);
									int widthTotal = getBlobSize(unitStats[unit][10], 0);
									int percentage = absValue(centerX - anchorX) * 100 / (widthTotal << 1);
									// current animation is not one of this set
									if (unitStats[unit][0] != 169 && unitStats[unit][0] != 168 && unitStats[unit][0] != 167 && unitStats[unit][0] != 166
											&& unitStats[unit][0] != 156 && unitStats[unit][0] != 159 && unitStats[unit][0] != 161 && unitStats[unit][0] != 160
											&& unitStats[unit][0] != 157 && unitStats[unit][0] != 158 && unitStats[unit][0] != 164 && unitStats[unit][0] != 163
											&& unitStats[unit][0] != 162 && unitStats[unit][0] != 165) {
										int mirrored = 0;
										if (percentage < 50) {
											mirrored = 1;
											percentage = 100 - percentage;
										}
										int tableRow;
										if ((tableRow = rangeBand(unitStats[unit][10], percentage)) != -1) {
											int offset = mirrored == 0 ? 0 : mirrorOffsets[5 - unitStats[unit][10] / 20];
											tableRow += 7;
											unitStats[unit][0] = mirrored == 0 ? splitTable[tableRow][0] : splitTable[tableRow][0] + offset;
											animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
											unitStats[unit][5] = 0;
											unitStats[unit][6] = 0;
										}
									} else if (animators[1 + unitStats[unit][16]][unit].getTime() >= GameScreen.animLength(unitStats[unit][0])
											&& rangeBand(unitStats[unit][10], percentage < 50 ? 100 - percentage : percentage) != -1) {
										int mirrored = 0;
										if (percentage < 50) {
											mirrored = 1;
											percentage = 100 - percentage;
										}
										int tableRow = rangeBand(unitStats[unit][10], percentage);
										int firstSize = splitTable[tableRow][mirrored == 0 ? 2 : 1];
										int secondSize = splitTable[tableRow][mirrored == 0 ? 1 : 2];
										int packed = splitSizes(unitStats[unit][10], unitStats[unit][17], firstSize, secondSize);
										int x = lowWord(packed);
										int y = highWord(packed);
										int n = findFreeSlot();
										int animationIndex = animators[1 + unitStats[unit][16]][unit].getFrameIndex();
										int[] attachPoints = new int[5];
										frameSets[1 + unitStats[unit][16]].getBox(animationIndex, 0, attachPoints, 1);
										int attachX = attachPoints[0], attachY = attachPoints[1];
										int uposX = unitStats[unit][7], uposY = unitStats[unit][8];
										int pieceSize = firstSize <= secondSize ? firstSize : secondSize;
										int pieceValue = pieceSize == firstSize ? x : y;
										if (n < 15)
											initUnit(n, 1, pieceSize, 2, 0, 4, uposX + attachX, uposY + attachY, unitStats[unit][16], pieceValue);
										n = unit;
										frameSets[1 + unitStats[unit][16]].getBox(animationIndex, 0, attachPoints, 0);
										attachX = attachPoints[0];
										attachY = attachPoints[1];
										pieceSize = firstSize > secondSize ? firstSize : secondSize;
										pieceValue = pieceSize == firstSize ? x : y;
										initUnit(n, 1, pieceSize, 2, 0, -4, uposX + attachX, uposY + attachY, unitStats[n][16], pieceValue);
									}
									unitStats[unit][6] = 0;
									unitStats[unit][8] -= py - (tileScreenY + clipHeight + 1);
								}
								return contactCode;
							}
							if (terrainByteAt((anchorPoints[3][0] + cameraX) >> 4, (anchorPoints[3][1] + cameraY) >> 4) != 72
									&& (quadrant == 2 || quadrant == 0 || quadrant == 1)) {
								slideUnit(tx, ty, px, unit, block, tileScreenX, tileScreenY, anchor);
							}
							return contactCode;
						}
						// A 68 spanning the full width stops the unit under its top strip with
						// animation base 85.
						if (block == 68) {
							if (startX < tileScreenX && endX >= tileScreenX + tileWidth) {
								setClipForType(62);
								if (overlapsClip(tx, ty, px, py)) {
									if (unitStats[unit][0] != getAnimRef(unit, 85)) {
										unitStats[unit][0] = getAnimRef(unit, 85);
										animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
									}
									unitStats[unit][6] = 0;
									unitStats[unit][8] -= py - (tileScreenY + clipHeight + 1);
								}
								return contactCode;
							}
							if (terrainByteAt((anchorPoints[3][0] + cameraX) >> 4, (anchorPoints[3][1] + cameraY) >> 4) == 68) {
								return contactCode;
							}
						} else {
							// A full-width 61 puts a rising unit below the tile and a falling one
							// on top of it.
							if (block == 61 && startX < tileScreenX && endX >= tileScreenX + tileWidth) {
								if (quadrant == 2) {
									unitStats[unit][6] = 0;
									unitStats[unit][8] += tileScreenY + clipHeight + 1 - py + (tileHeight >> 1);
									return contactCode;
								}
								if (quadrant == 3) {
									unitStats[unit][6] = 0;
									unitStats[unit][8] -= py - (tileScreenY - (tileHeight + 1));
								}
								return contactCode;
							}
							int edge;
							if (block != 64 && block != 66 && block != 70 && block != 73
									|| (edge = terrainByteAt((anchorPoints[3][0] + cameraX) >> 4, (anchorPoints[3][1] + cameraY) >> 4)) == 64
									|| edge == 66 || edge == 70 || edge == 73) {
								return contactCode;
							}
						}
					}
				}
				// Only reached for anchor 1, 2, 4, 5, 7 and 11. Every other code returns earlier.
				slideUnit(tx, ty, px, unit, block, tileScreenX, tileScreenY, anchor);
			}
		}
		return contactCode;
	}

    
    /**
     * Slides the unit off a slope. Types 64, 66, 72, 70, 73 and 68 test the top anchor against the
     * top-strip clip; 65, 67, 75, 74, 71 and 69 test the bottom anchor against the lower-half
     * clip. After the vertical push, 64, 65, 70 and 71 push right to the tile's right edge, and
     * 66, 67, 73 and 74 push left by the distance from its left edge.
     */
    private void slideUnit(int tx, int ty, int px, int unit, int tileType, int tileScreenX, int tileScreenY, int anchor) {
      int refY = 1;
      int topBottomMove = 1;
      if (tileType != 64 && tileType != 66 && tileType != 72 && tileType != 70 && tileType != 73 && tileType != 68) {
        if (tileType == 65 || tileType == 67 || tileType == 75 || tileType == 74 || tileType == 71 || tileType == 69) {
          topBottomMove = -1;
          this.setClipForType(63);
          refY = anchorPoints[9][1];
        }
      } else {
        this.setClipForType(62);
        refY = anchorPoints[3][1];
      }
      if (this.overlapsClip(tx, ty, px, refY)) {
        unitStats[unit][6] = 0;
        // The offset is reused as the push-back distance: reference y minus (tileScreenY + clipHeight +
        // offset). With reference 60, tileScreenY 4, clipHeight 10 and offset 1, column 8 drops by 45.
        topBottomMove = refY - (tileScreenY + clipHeight + topBottomMove);
        unitStats[unit][8] -= topBottomMove;
        // The anchor code turns directions 68, 69, 72 and 75 into 64 or 66. For anchor values
        // outside both lists they stay as they are, and the velocity step below does not run for
        // them.
        if (tileType == 75 || tileType == 72 || tileType == 69 || tileType == 68) {
          if (anchor != 8 && anchor != 7 && anchor != 4 && anchor != 5) {
            if (anchor == 10 || anchor == 11 || anchor == 2 || anchor == 1) {
              tileType = 66;
            }
          } else {
            tileType = 64;
          }
        }
        if (tileType != 64 && tileType != 65 && tileType != 70 && tileType != 71) {
          if (tileType == 66 || tileType == 67 || tileType == 73 || tileType == 74) {
            this.adjustVelocity(unit, px - tileScreenX, 0, 1);
          }
        } else {
          this.adjustVelocity(unit, tileScreenX + tileWidth - px, 1, 1);
        }
      }
    }


    /**
     * Returns 100 + base when the cell has terrain class 3, else 0.
     */
    private int voidContactCode(int tx, int ty, int base) {
      return this.terrainClass(tx, ty) != 3 ? 0 : 100 + base;
    }

    
    /**
     * Returns the first slot with size 0 or state 3; when none qualifies it returns 0.
     */
    private static int findFreeSlot() {
        for (int i = 0; i < 15; ++i) {
            if (unitStats[i][10] == 0) {
                return i;
            }
            if (unitStats[i][4] == 3) {
                return i;
            }
        }
        System.gc();
        return 0;
    }


    /**
     * Sizes above 40 are treated as 40. Returns -1 when the percent falls outside every band
     * for that size.
     */
    private static int rangeBand(int size, int percent) {
      int candidate = -1;
      if (size > 40) {
         size = 40;
      }

      // Size 40 takes percents 50 to 79 as row 6: 65 gives 6 and 45 gives -1. Size 20 matches no
      // case and gives -1.
      switch(size) {
      case 40:
         if (percent >= 50 && percent <= 79) {
            candidate = 6;
         }
         break;
      case 60:
         if (percent >= 50 && percent <= 79) {
            candidate = 5;
         }
         break;
      case 80:
         if (percent >= 60 && percent <= 80) {
            candidate = 4;
         } else if (percent >= 50 && percent <= 59) {
            candidate = 3;
         }
         break;
      case 100:
         if (percent >= 70 && percent <= 80) {
            candidate = 2;
         } else if (percent >= 50 && percent <= 69) {
            candidate = 1;
         }
         break;
      }
      return candidate;
   }

    
    /**
     * Both edges are inside: x 10 and rw 4 accept px 10 to 14.
     */
    public static boolean inRect(int x, int y, int rw, int rh, int px, int py) {
        return px >= x && px <= x + rw
            && py >= y && py <= y + rh;
    }


    // Fills anchorPoints[0..11] with points on an ellipse at 30-degree steps,
    // plus three extra anchors below the centre.
    private void computeBounds(int cx, int cy, int rx, int ry) {
        int[][] corners = new int[2][2];

        for (int k = 0; k < 2; ++k) {
           corners[k][0] = cx + cosScaled(rx, 30 + 30 * k);
           corners[k][1] = cy + sinScaled(ry, 30 + 30 * k);
        }

        // Anchor n sits at n * 30 degrees counterclockwise from the right, with screen y growing
        // downward: 0 right, 3 top, 6 left, 9 bottom.
        anchorPoints[0][0] = cx + rx;
        anchorPoints[0][1] = cy;
        anchorPoints[3][0] = cx;
        anchorPoints[3][1] = cy - ry;
        anchorPoints[6][0] = cx - rx;
        anchorPoints[6][1] = cy;
        anchorPoints[9][0] = cx;
        anchorPoints[9][1] = cy + ry;
        // The 30 and 60 degree offsets are mirrored to fill the other three quadrants.
        int dx = corners[0][0] - cx;
        int dy = cy - corners[0][1];
        anchorPoints[1][0] = corners[0][0];
        anchorPoints[1][1] = corners[0][1];
        anchorPoints[5][0] = cx - dx;
        anchorPoints[5][1] = cy - dy;
        anchorPoints[7][0] = cx - dx;
        anchorPoints[7][1] = cy + dy;
        anchorPoints[11][0] = cx + dx;
        anchorPoints[11][1] = cy + dy;
        dx = corners[1][0] - cx;
        dy = cy - corners[1][1];
        anchorPoints[2][0] = corners[1][0];
        anchorPoints[2][1] = corners[1][1];
        anchorPoints[4][0] = cx - dx;
        anchorPoints[4][1] = cy - dy;
        anchorPoints[8][0] = cx - dx;
        anchorPoints[8][1] = cy + dy;
        anchorPoints[10][0] = cx + dx;
        anchorPoints[10][1] = cy + dy;

        // Anchors 12 and 13 sit where 8 and 10 would on an ellipse 3 pixels larger, and anchor 14
        // is 5 pixels below the bottom.
        for (int k = 0; k < 2; ++k) {
           corners[k][0] = cx + cosScaled(rx + 3, 30 + 30 * k);
           corners[k][1] = cy + sinScaled(ry + 3, 30 + 30 * k);
        }

        dx = corners[1][0] - cx;
        dy = cy - corners[1][1];
        anchorPoints[12][0] = cx - dx;
        anchorPoints[12][1] = cy + dy;
        anchorPoints[13][0] = cx + dx;
        anchorPoints[13][1] = cy + dy;
        anchorPoints[14][0] = anchorPoints[9][0];
        anchorPoints[14][1] = anchorPoints[9][1] + 5;
     }


     /**
      * Folds the angle into a 0..90 index of Tables.sineTable and sets the sign per quadrant. The
      * angle must be 0..360; above 360 the result is 0. The division by 10000 truncates toward
      * zero.
      */
     private static int cosScaled(int radius, int angle) {
      if (angle <= 90) {
         return radius * Tables.sineTable[90 - angle] / 10000;
      } else if (angle > 90 && angle <= 180) {
         return -radius * Tables.sineTable[angle - 90] / 10000;
      } else if (angle > 180 && angle <= 270) {
         return -radius * Tables.sineTable[270 - angle] / 10000;
      } else {
         return angle > 270 && angle <= 360 ? radius * Tables.sineTable[angle - 270] / 10000 : 0;
      }
   }


   /**
    * Returns a negative value for angles 0 to 180, so points above the centre get a smaller screen
    * y; above 360 it returns 0.
    */
   private static int sinScaled(int radius, int angle) {
      if (angle <= 90) {
         return -radius * Tables.sineTable[angle] / 10000;
      } else if (angle > 90 && angle <= 180) {
         return -radius * Tables.sineTable[180 - angle] / 10000;
      } else if (angle > 180 && angle <= 270) {
         return radius * Tables.sineTable[angle - 180] / 10000;
      } else {
         return angle > 270 && angle <= 360 ? radius * Tables.sineTable[360 - angle] / 10000 : 0;
      }
   }


   // Direction codes: 2 left (key 4), 4 down (key 8), 6 up (key 2), 8 right (key 6).
   private boolean isDirectionHeld(int direction) {
      boolean isHeld = false;
      switch(direction) {
      case 2:
         if (this.isLeftArrowHeld() || this.isKey4Held()) {
            isHeld = true;
         }
         break;
      case 4:
         if (this.isDownArrowHeld() || this.isKey8Held()) {
            isHeld = true;
         }
         break;
      case 6:
         if (this.isUpArrowHeld() || this.isKey2Held()) {
            isHeld = true;
         }
         break;
      case 8:
         if (this.isRightArrowHeld() || this.isKey6Held()) {
            isHeld = true;
         }
      }
      return isHeld;
   }


   private void updateUnit(int i) {
      // Until key 5, input only waits; the first call that sees it puts every live unit into the
      // start animation in state 16, whichever unit i is.
      if (waitingToStart) {
         if (this.isKey5Held()) {
        	 waitingToStart = false;
         	 for(int j = 0; j < 15; ++j) {
                 if (unitStats[j][10] != 0 && unitStats[j][4] != 3) {
                	 unitStats[j][4] = 16;
                	 unitStats[j][0] = 135;
                	 animators[1 + unitStats[j][16]][j].setAnimation(unitStats[j][0]);
                 }
         	 }
             System.gc();
             return;
         }
      } else {
      switch(unitStats[i][4]) {
         case 0: {
            int newAction = -1;
            // Left, right, up and down are tested in that order, so left wins when several are held.
            // Left and right change the horizontal step (column 5) by speedStepX; up and down change
            // the vertical step (column 6) by speedStepY.
            if (this.isDirectionHeld(2)) {
               unitStats[i][3] = 0;
               unitStats[i][4] = 1;
               if (unitStats[i][0] == this.getAnimRef(i, 0)) {
                  newAction = 5;
               }

               unitStats[i][5] += -speedStepX;
            } else if (this.isDirectionHeld(8)) {
               unitStats[i][3] = 1;
               unitStats[i][4] = 1;
               if (unitStats[i][0] == this.getAnimRef(i, 0)) {
                  newAction = 5;
               }

               unitStats[i][5] += speedStepX;
            } else if (this.isDirectionHeld(6)) {
               unitStats[i][3] = 2;
               unitStats[i][4] = 1;
               if (unitStats[i][0] == this.getAnimRef(i, 0)) {
                  newAction = 5;
               }

               unitStats[i][6] += -speedStepY;
            } else if (this.isDirectionHeld(4)) {
               unitStats[i][3] = 3;
               unitStats[i][4] = 1;
               if (unitStats[i][0] == this.getAnimRef(i, 0)) {
                  newAction = 5;
               }

               unitStats[i][6] += speedStepY;
            } else {
               // In mode 1 (column 12) the steps decay on every 10th tick of column 13; other
               // modes decay on every 5th tick. The vertical step moves 1 toward zero and the
               // horizontal step moves speedStepX toward zero.
               if (unitStats[i][12] == 1) {
                  if (unitStats[i][13] % 10 == 0) {
                     if (unitStats[i][9] != -1 && unitStats[i][5] == 0 && unitStats[i][6] == 0) {
                        unitStats[i][3] = unitStats[i][9];
                        this.accelerateUnit(i, speedCapX, speedCapY);
                     }

                     byte speedX = (byte)unitStats[i][5];
                     byte speedY = (byte)unitStats[i][6];
                     if (speedY != 0) {
                        speedY = speedY < 0 ? (byte)(speedY + 1) : (byte)(speedY - 1);
                     }

                     if (speedX != 0) {
                        if (speedX < 0) {
                           speedX = (byte)Math.min(speedX + speedStepX, 0);
                        } else if (speedX > 0) {
                           speedX = (byte)Math.max(speedX - speedStepX, 0);
                        }
                     }

                     unitStats[i][6] = speedY;
                     unitStats[i][5] = speedX;

                     unitStats[i][13]++;
                  } else {
                     unitStats[i][13]++;
                     if (unitStats[i][9] != -1 && unitStats[i][5] == 0 && unitStats[i][6] == 0) {
                        unitStats[i][3] = unitStats[i][9];
                        this.accelerateUnit(i, speedCapX, speedCapY);
                     }
                  }
               } else if (unitStats[i][13] % 5 == 0) {
                  if (unitStats[i][12] == 2) {
                     this.accelerateUnit(i, speedCapX, speedCapY);
                  }

                  if (unitStats[i][6] != 0) {
                     if (unitStats[i][6] < 0) {
                        unitStats[i][6] += 1;
                     } else {
                        unitStats[i][6] += -1;
                     }
                  }

                  if (unitStats[i][5] != 0) {
                     if (unitStats[i][5] < 0) {
                        unitStats[i][5] = Math.min(unitStats[i][5] + speedStepX, 0);
                     } else if (unitStats[i][5] > 0) {
                        unitStats[i][5] = Math.max(unitStats[i][5] - speedStepX, 0);
                     }
                  }

                  unitStats[i][13]++;
               } else {
                  unitStats[i][13]++;
               }

               // At rest the animation is chosen from the current range: walk base 5 returns to
               // idle, 55 to 94 goes to its matching settle animation, and the slope ranges map to
               // 95, 125, 110 or 130.
               if (unitStats[i][5] == 0 && unitStats[i][6] == 0) {
                  if (unitStats[i][0] == this.getAnimRef(i, 5)) {
                     newAction = 0;
                  } else if (unitStats[i][0] >= 55 && unitStats[i][0] <= 94) {
                     // Size 40 and animation 60 give 60 + 40 - 3 = 97, which getAnimRef then turns
                     // into 100.
                     newAction = unitStats[i][0] + 40 - (100 - unitStats[i][10]) / 20;
                  } else if (unitStats[i][0] >= 95 && unitStats[i][0] <= 134) {
                     if (this.animators[1 + unitStats[i][16]][i].getTime() >= GameScreen.animLength(unitStats[i][0])) {
                        newAction = 0;
                     }
                  } else if (unitStats[i][0] >= 142 && unitStats[i][0] <= 155) {
                     newAction = 95;
                  } else if (unitStats[i][0] >= 156 && unitStats[i][0] <= 169) {
                     newAction = 125;
                  } else if (unitStats[i][0] >= 170 && unitStats[i][0] <= 183) {
                     newAction = 110;
                  } else if (unitStats[i][0] >= 184 && unitStats[i][0] <= 197) {
                     newAction = 130;
                  }

                  // Coming to rest clears the direction.
                  unitStats[i][3] = -1;
               } else if (unitStats[i][0] >= 55 && unitStats[i][0] <= 94) {
                  newAction = unitStats[i][0] + 40 - (100 - unitStats[i][10]) / 20;
               } else if (unitStats[i][0] >= 95 && unitStats[i][0] <= 134) {
                  if (this.animators[1 + unitStats[i][16]][i].getTime() >= GameScreen.animLength(unitStats[i][0])) {
                     newAction = 5;
                  }
               } else if (unitStats[i][0] >= 142 && unitStats[i][0] <= 155) {
                  newAction = 95;
               } else if (unitStats[i][0] >= 156 && unitStats[i][0] <= 169) {
                  newAction = 125;
               } else if (unitStats[i][0] >= 170 && unitStats[i][0] <= 183) {
                  newAction = 110;
               } else if (unitStats[i][0] >= 184 && unitStats[i][0] <= 197) {
                  newAction = 130;
               }
            }

            // A real direction is remembered in column 9 and column 11 is cleared.
            switch(unitStats[i][3]) {
               case 0:
                  unitStats[i][9] = unitStats[i][3];
                  unitStats[i][11] = 0;
                  break;
               case 1:
                  unitStats[i][9] = unitStats[i][3];
                  unitStats[i][11] = 0;
                  break;
               case 2:
                  unitStats[i][9] = unitStats[i][3];
                  unitStats[i][11] = 0;
                  break;
               case 3:
                  unitStats[i][9] = unitStats[i][3];
                  unitStats[i][11] = 0;
            }

            // Animation 273 returns to idle once it has run.
            if (unitStats[i][0] == this.getAnimRef(i, 273) && this.animators[1 + unitStats[i][16]][i].getTime() > GameScreen.animLength(273)) {
               newAction = 0;
            }

            // -1 keeps the current animation. Any other action is mapped through getAnimRef
            // before the animator is switched.
            if (newAction != -1) {
               unitStats[i][0] = this.getAnimRef(i, newAction);
               this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
            }
            break;
         }
         case 1: {
            // Column 9 keeps the last real direction.
            if (unitStats[i][3] != -1) {
               unitStats[i][9] = unitStats[i][3];
            }

            int facing = unitStats[i][3];
            if (this.isDirectionHeld(2)) {
               facing = 0;
            } else if (this.isDirectionHeld(8)) {
               facing = 1;
            } else if (this.isDirectionHeld(6)) {
               facing = 2;
            } else if (this.isDirectionHeld(4)) {
               facing = 3;
            } else {
               // With no key the unit drops to state 0 but keeps its facing, so accelerateUnit
               // below still pushes it once.
               unitStats[i][4] = 0;
            }

            if (facing != unitStats[i][3]) {
               unitStats[i][3] = facing;
               switch(facing) {
                  case 0:
                     unitStats[i][4] = 1;
                     unitStats[i][0] = this.getAnimRef(i, 5);
                     unitStats[i][5] += -speedStepX;
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                     unitStats[i][11] = 0;
                     break;
                  case 1:
                     if (unitStats[i][0] == this.getAnimRef(i, 55)) {
                        unitStats[i][0] = this.getAnimRef(i, 55);
                     } else if (unitStats[i][0] == this.getAnimRef(i, 5)) {
                        unitStats[i][0] = this.getAnimRef(i, 5);
                     }

                     unitStats[i][5] += speedStepX;
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                     unitStats[i][11] = 0;
                     break;
                  case 2:
                     unitStats[i][4] = 1;
                     if (unitStats[i][0] == this.getAnimRef(i, 5)) {
                        unitStats[i][0] = this.getAnimRef(i, 5);
                     }

                     unitStats[i][6] += -speedStepY;
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                     unitStats[i][11] = 0;
                     break;
                  case 3:
                     if (unitStats[i][0] == this.getAnimRef(i, 5)) {
                        unitStats[i][0] = this.getAnimRef(i, 5);
                     }

                     unitStats[i][4] = 1;
                     unitStats[i][0] = this.getAnimRef(i, 5);
                     unitStats[i][6] += speedStepY;
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                     unitStats[i][11] = 0;
               }
            } else {
               this.accelerateUnit(i, speedCapX, speedCapY);
            }

            // A directional animation in 55 to 94 that no longer matches the facing switches to
            // its counterpart 40 higher, and finished one-shot animations return to walking.
            if (paused == 0) {
               if (unitStats[i][0] >= 55 && unitStats[i][0] <= 94) {
                  int animFacing = -1;
                  if (unitStats[i][0] >= 55 && unitStats[i][0] <= 69) {
                     animFacing = 0;
                  } else if (unitStats[i][0] >= 70 && unitStats[i][0] <= 84) {
                     animFacing = 1;
                  } else if (unitStats[i][0] > 84 && unitStats[i][0] <= 89) {
                     animFacing = 2;
                  } else if (unitStats[i][0] > 89) {
                     animFacing = 3;
                  }

                  if (unitStats[i][3] != animFacing) {
                     unitStats[i][0] += 40;
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                  }
               } else if (unitStats[i][0] >= 95 && unitStats[i][0] <= 134) {
                  if (this.animators[1 + unitStats[i][16]][i].getTime() >= GameScreen.animLength(unitStats[i][0])) {
                     unitStats[i][0] = this.getAnimRef(i, 5);
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                  }
               } else if (unitStats[i][0] >= this.getAnimRef(i, 142) && unitStats[i][0] <= this.getAnimRef(i, 155)) {
                  if (unitStats[i][3] != 0 || unitStats[i][5] < -2 && unitStats[i][3] == 0) {
                     unitStats[i][0] = this.getAnimRef(i, 95);
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                  }
               } else if (unitStats[i][0] >= 198 && unitStats[i][0] <= 297) {
                  // The 198 to 297 animations end once animator time reaches 300 rather than their
                  // own length.
                  if (this.animators[1 + unitStats[i][16]][i].getTime() >= 300) {
                     unitStats[i][0] = this.getAnimRef(i, 5);
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                  }
               } else if (unitStats[i][0] >= this.getAnimRef(i, 156) && unitStats[i][0] <= this.getAnimRef(i, 169)) {
                  if (unitStats[i][3] != 2) {
                     unitStats[i][0] = this.getAnimRef(i, 125);
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                  }
               } else if (unitStats[i][0] >= this.getAnimRef(i, 184) && unitStats[i][0] <= this.getAnimRef(i, 197)) {
                  if (unitStats[i][3] != 3) {
                     unitStats[i][0] = this.getAnimRef(i, 130);
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                  }
               } else if (unitStats[i][0] >= this.getAnimRef(i, 170) && unitStats[i][0] <= this.getAnimRef(i, 183)) {
                  if (unitStats[i][3] != 1 || unitStats[i][5] > 2 && unitStats[i][3] == 1) {
                     unitStats[i][0] = this.getAnimRef(i, 110);
                     this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
                  }
               } else if ((unitStats[i][0] == this.getAnimRef(i, 303) || unitStats[i][0] == this.getAnimRef(i, 313)) && this.animators[1 + unitStats[i][16]][i].getTime() >= GameScreen.animLength(unitStats[i][0])) {
                  unitStats[i][0] = this.getAnimRef(i, 5);
                  this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
               }
            }
            break;
         }
         case 2:
            return;
         case 4:
            return;
         case 5:
            return;
         // State 8 is left by a key along the wall's axis: unitSide 0 or 1 allows left and right,
         // 2 or 3 up and down.
         case 8: {
            int side = unitSide(unitStats[i][0]);
            if (this.isDirectionHeld(2) && (side == 1 || side == 0)) {
               unitStats[i][3] = 0;
               unitStats[i][4] = 1;
               unitStats[i][0] = this.getAnimRef(i, 5);
               unitStats[i][5] += -speedStepX;
               this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
            } else if (this.isDirectionHeld(8) && (side == 1 || side == 0)) {
               unitStats[i][3] = 1;
               unitStats[i][4] = 1;
               unitStats[i][0] = this.getAnimRef(i, 5);
               unitStats[i][5] += speedStepX;
               this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
            } else if (this.isDirectionHeld(6) && (side == 2 || side == 3)) {
               unitStats[i][3] = 2;
               unitStats[i][4] = 1;
               unitStats[i][0] = this.getAnimRef(i, 5);
               unitStats[i][6] += -speedStepY;
               this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
            } else if (this.isDirectionHeld(4) && (side == 2 || side == 3)) {
               unitStats[i][3] = 3;
               unitStats[i][4] = 1;
               unitStats[i][0] = this.getAnimRef(i, 5);
               unitStats[i][6] += speedStepY;
               this.animators[1 + unitStats[i][16]][i].setAnimation(unitStats[i][0]);
            }
            break;
         }
         case 9:
            return;
         case 10:
            return;
         // State 18 steers but cannot reverse directly: left is refused while facing right, and so
         // on.
         case 18:
            if (this.isDirectionHeld(2) && unitStats[i][3] != 1) {
               unitStats[i][3] = 0;
               unitStats[i][5] += -speedStepX;
            } else if (this.isDirectionHeld(8) && unitStats[i][3] != 0) {
               unitStats[i][3] = 1;
               unitStats[i][5] += speedStepX;
            } else if (this.isDirectionHeld(6) && unitStats[i][3] != 3) {
               unitStats[i][3] = 2;
               unitStats[i][6] += -speedStepY;
            } else if (this.isDirectionHeld(4) && unitStats[i][3] != 2) {
               unitStats[i][3] = 3;
               unitStats[i][6] += speedStepY;
            }
            break;
         default:
            break;
         }

      }
   }


   /**
    * Returns (value - 35) / 5: animation 38 gives 0 and 52 gives 3.
    */
   private static int unitSide(int value) {
      return (value - 35) / 5;
   }

    
    // Methods
    // Accelerates a unit along its direction (index 3) and lets the speed on the other axis settle back to zero.
    private static void accelerateUnit(final int unit, int maxSpeedX, int maxSpeedY) {
        // Flag 12 at 2 caps both axes at 1.
        if (unitStats[unit][12] == 2) {
            maxSpeedX = 1;
            maxSpeedY = 1;
        }
        else if (unitStats[unit][12] == 1) {
        }
        switch (unitStats[unit][3]) {
            case 0: {
                // Speed grows by speedStepX until it reaches the cap. A step that lands past the
                // cap is cut back only on the next call; with cap 4 and step 3 the speed goes 0,
                // -3, -6, then -4.
                if (unitStats[unit][5] > -maxSpeedX) {
                    unitStats[unit][5] += -GameState.speedStepX;
                }
                else if (unitStats[unit][5] < -maxSpeedX) {
                    unitStats[unit][5] = -maxSpeedX;
                }
                // The cross axis moves 1 toward 0 per call.
                if (unitStats[unit][6] != 0) {
                    final int[] stats = unitStats[unit];
                    int speedY;
                    if (unitStats[unit][6] < 0) {
                        speedY = ++stats[6];
                    }
                    else {
                        speedY = --stats[6];
                    }
                    stats[6] = speedY;
                    return;
                }
                break;

            }
            case 1: {
                if (unitStats[unit][5] < maxSpeedX) {
                    unitStats[unit][5] += GameState.speedStepX;
                }
                else if (unitStats[unit][5] > maxSpeedX) {
                    unitStats[unit][5] = maxSpeedX;
                }
                if (unitStats[unit][6] != 0) {
                    final int[] stats = unitStats[unit];
                    int speedY;
                    if (unitStats[unit][6] < 0) {
                        speedY = ++stats[6];
                    }
                    else {
                        speedY = --stats[6];
                    }
                    stats[6] = speedY;
                    return;
                }
                break;
            }
            case 2: {
                // Vertical moves step y by speedStepY, while x settles toward zero by speedStepX per
                // call.
                if (unitStats[unit][6] > -maxSpeedY) {
                    unitStats[unit][6] += -GameState.speedStepY;
                }
                else if (unitStats[unit][6] < -maxSpeedY) {
                    unitStats[unit][6] = -maxSpeedY;
                }
                if (unitStats[unit][5] < 0) {
                    unitStats[unit][5] = Math.min(unitStats[unit][5] + GameState.speedStepX, 0);
                    return;
                }
                if (unitStats[unit][5] > 0) {
                    unitStats[unit][5] = Math.max(unitStats[unit][5] - GameState.speedStepX, 0);
                    return;
                }
                break;
            }
            case 3: {
                if (unitStats[unit][6] < maxSpeedY) {
                    unitStats[unit][6] += GameState.speedStepY;
                }
                else if (unitStats[unit][6] > maxSpeedY) {
                    unitStats[unit][6] = maxSpeedY;
                }
                if (unitStats[unit][5] < 0) {
                    unitStats[unit][5] = Math.min(unitStats[unit][5] + GameState.speedStepX, 0);
                    return;
                }
                if (unitStats[unit][5] > 0) {
                    unitStats[unit][5] = Math.max(unitStats[unit][5] - GameState.speedStepX, 0);
                    break;
                }
                break;
            }
            // Direction -1 changes nothing.
            default: {
                break;
            }
        }
    }

    
    /**
     * Runs the same word-wrap pass as drawWrappedText and returns the line count, so callers can
     * size a text block before drawing it.
     */
    public final int countWrappedLines(final String text, final int width) {
        this.resetFont();
        GameState.cursor2 = 12;
        int lastLine = -1;
        final char[] chars = text.toCharArray();
        int length;
        // Sized at length * 7 / width + 50 entries: 100 characters in width 70 give 60.
        final int[] breaks = new int[(length = text.length()) * 7 / width + 50];
        final int[] lineWidths = new int[breaks.length - 1];
        breaks[0] = -1;
        int lineWidth = 0;
        for (int pos = 0; pos < length; ++pos) {
            GameState.lastCharWidth = this.charWidth(chars[pos]);
            if (chars[pos] != ' ' && chars[pos] != '^') {
                lineWidth += GameState.lastCharWidth;
            }
            // a word ends at a space, a '^' (forced line break) or the end of the text
            if (pos == length - 1 || chars[pos] == ' ' || chars[pos] == '^') {
                // A word joins the current line when the line plus the word plus 8 fits: a line of
                // 60 and a word of 30 fit width 100 as 98. Joining also adds the delimiter's
                // width.
                if (lastLine != -1 && lineWidths[lastLine] + lineWidth + 8 <= width) {
                    lineWidths[lastLine] += GameState.lastCharWidth;
                }
                else {
                    ++lastLine;
                }
                lineWidths[lastLine] += lineWidth;
                // Each line's end is stored one past its last character at the end of the text,
                // and at the delimiter otherwise.
                breaks[lastLine + 1] = ((pos == length - 1) ? (pos + 1) : pos);
                lineWidth = 0;
                // A '^' forces the next word onto a new line.
                if (chars[pos] == '^') {
                    chars[pos] = ' ';
                    ++lastLine;
                }
            }
        }
        return lastLine + 1;
    }

    
    private void drawWrappedText(final Graphics graphics, final String text, final int x, final int width, final int maxLines, final int y, final int anchor, int font, final int reserved) {
        this.resetFont();
        GameState.cursor2 = 11;
        int lastLine = -1;
        final char[] chars = text.toCharArray();
        int length;
        final int[] breaks = new int[(length = text.length()) * 7 / width + 50];
        final int[] lineWidths = new int[breaks.length - 1];
        breaks[0] = -1;
        int lineWidth = 0;
        for (int pos = 0; pos < length; ++pos) {
            GameState.lastCharWidth = this.charWidth(chars[pos]);
            if (chars[pos] != ' ' && chars[pos] != '^') {
                lineWidth += GameState.lastCharWidth;
            }
            if (pos == length - 1 || chars[pos] == ' ' || chars[pos] == '^') {
                if (lastLine != -1 && lineWidths[lastLine] + lineWidth + 8 <= width) {
                    lineWidths[lastLine] += GameState.lastCharWidth;
                }
                else {
                    ++lastLine;
                }
                lineWidths[lastLine] += lineWidth;
                breaks[lastLine + 1] = ((pos == length - 1) ? (pos + 1) : pos);
                lineWidth = 0;
                if (chars[pos] == '^') {
                    chars[pos] = ' ';
                    ++lastLine;
                }
            }
        }
        final StringBuffer sb = new StringBuffer(0);
        // keep the scroll position within the available lines
        if (GameScreen.selectedIndex < 0) {
            GameScreen.selectedIndex = 0;
        }
        if (lastLine >= maxLines) {
            if (GameScreen.selectedIndex >= lastLine - maxLines) {
                GameScreen.selectedIndex = lastLine - maxLines;
            }
        }
        else {
            GameScreen.selectedIndex = 0;
        }
        // wrapAnchor carries the drawText anchor (20 is Graphics.TOP | Graphics.LEFT, 17 is
        // Graphics.TOP | Graphics.HCENTER) and wrapX the x coordinate. Both are static, so
        // an anchor set by a '~' line carries over to later lines unless anchor is -1, 17 or 20.
        GameState.wrapAnchor = 20;
        GameState.wrapX = x;
        for (int line = GameScreen.selectedIndex; line <= GameScreen.selectedIndex + maxLines; ++line) {
            if (anchor == -1) {
                font = 1;
                GameState.wrapAnchor = 20;
            }
            if (anchor == 17) {
                GameState.wrapAnchor = 17;
            }
            if (anchor == 20) {
                GameState.wrapAnchor = 20;
            }
            if (line < lastLine + 1 && line > -1) {
                sb.setLength(0);
                // The substring starts one past the stored break, skipping the delimiter that
                // ended the previous line.
                sb.insert(0, text.substring(breaks[line] + 1, breaks[line + 1]));
                if (sb.length() > 0) {
                    if (GameState.menuState == 8 || GameState.menuState == 9 || GameState.menuState == 5) {
                        // a leading '~' draws the line centred in font 1
                        if (sb.charAt(0) == '~') {
                            sb.deleteCharAt(0);
                            font = 1;
                            GameState.wrapAnchor = 17;
                        }
                        else {
                            font = 0;
                        }
                    }
                    if (anchor == 17) {
                        GameState.wrapAnchor = 17;
                    }
                    if (anchor == 20) {
                        GameState.wrapAnchor = 20;
                    }
                    // '#' is replaced by the application version
                    int index;
                    if (GameState.menuState == 9 && (index = sb.toString().indexOf('#')) > -1) {
                        sb.deleteCharAt(index);
                        sb.append(super.midlet.getAppProperty("MIDlet-Version"));
                    }
                }
                // Each row sits lineHeight lower than the one before, starting 10 below y.
                this.drawText(graphics, sb.toString(), GameState.wrapX, y + (line - GameScreen.selectedIndex) * GameState.lineHeight + 10, GameState.wrapAnchor, font);
            }
        }
        // Arrow 3 shows when more lines lie below and arrow 2 when lines lie above. Both sit at x
        // 64, drawn 6 pixels higher while dialogOpen in state 13.
        if (lastLine > maxLines) {
            if (GameScreen.selectedIndex < lastLine - maxLines) {
                int arrowY = 119;
                if (GameState.dialogOpen && GameState.menuState == 13) {
                    arrowY = 113;
                }
                this.behaviors.drawArrow(graphics, 3, 64, arrowY);
            }
            if (GameScreen.selectedIndex > 0) {
                int arrowY = 119;
                if (GameState.dialogOpen && GameState.menuState == 13) {
                    arrowY = 113;
                }
                this.behaviors.drawArrow(graphics, 2, 64, arrowY);
            }
        }
    }

    
    public final void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int font) {
        if (font == 0 || font == 1 || font == 2) {
            // Each glyph set is allocated once and then kept. Fonts 0, 1, 2 and every other value
            // except 5 share the set from loadGlyphs(10240); font 5 uses the set from
            // loadGlyphs(1024).
            if (this.mainGlyphs == null) {
                this.mainGlyphs = Resources.loadGlyphs(10240);
                Resources.release();
            }
            this.setGlyphs(this.mainGlyphs);
        }
        else if (font == 5) {
            if (this.smallGlyphs == null) {
                this.smallGlyphs = Resources.loadGlyphs(1024);
                Resources.release();
            }
            this.setGlyphs(this.smallGlyphs);
        }
        else {
            if (this.mainGlyphs == null) {
                this.mainGlyphs = Resources.loadGlyphs(10240);
                Resources.release();
            }
            this.setGlyphs(this.mainGlyphs);
        }
        GameState.cursor2 = 11;
        this.drawString(graphics, text, x, y, anchor);
    }

    
    /**
     * Chooses HUD frames for the two soft keys: 1 and 5 show only the left key (frame 1), 2 shows
     * 1 and 6, 3 shows 1 and 0, 4 shows only 6 on the right, 8 only 0, and 0 only 7. Other codes
     * change nothing beyond clearing the keys when an action was set before.
     */
    public final void setKeyAction(final int action) {
        if (this.softKeyAction > -1) {
            this.clearSoftKeys();
        }
        switch (action) {
            case 1: {
                this.leftSoftKey = 1;
                this.rightSoftKey = -1;
                break;
            }
            case 3: {
                this.leftSoftKey = 1;
                this.rightSoftKey = 0;
                break;
            }
            case 2: {
                this.leftSoftKey = 1;
                this.rightSoftKey = 6;
                break;
            }
            case 4: {
                this.leftSoftKey = -1;
                this.rightSoftKey = 6;
                break;
            }
            case 8: {
                this.leftSoftKey = -1;
                this.rightSoftKey = 0;
                break;
            }
            case 5: {
                this.leftSoftKey = 1;
                this.rightSoftKey = -1;
                break;
            }
            case 0: {
                this.leftSoftKey = -1;
                this.rightSoftKey = 7;
                break;
            }
            default: {
                break;
            }
        }
        // softKeyAction stays -1 until the first call, so the first call does not clear.
        this.softKeyAction = (byte)action;
    }

    
    public final void clearSoftKeys() {
        this.leftSoftKey = -1;
        this.rightSoftKey = -1;
    }

    
    public final void requestRepaint() {
        this.repaintNow();
    }

    
    public final boolean isExtraKeyHeld() {
        return this.heldKeys[17];
    }

    
    private boolean isKey2Held() {
        return this.heldKeys[9];
    }

    
    private boolean isKey4Held() {
        return this.heldKeys[11];
    }

    
    private boolean isKey6Held() {
        return this.heldKeys[13];
    }

    
    private boolean isKey5Held() {
        return this.heldKeys[12];
    }

    
    private boolean isKey8Held() {
        return this.heldKeys[15];
    }

    
    /**
     * Arrow up counts only while key 2 is not held; isDirectionHeld tests both, so either still
     * moves up.
     */
    public final boolean isUpArrowHeld() {
        return !this.isKey2Held() && this.heldKeys[2];
    }

    
    public final boolean isDownArrowHeld() {
        return !this.isKey8Held() && this.heldKeys[3];
    }

    
    public final boolean isLeftArrowHeld() {
        return this.heldKeys[4];
    }

    
    public final boolean isRightArrowHeld() {
        return this.heldKeys[5];
    }

    
    public final boolean isLeftSoftHeld() {
        return this.heldKeys[0];
    }

    
    public final boolean isBackHeld() {
        return this.heldKeys[1];
    }

    
    /**
     * Action counts only while key 5 is not held.
     */
    public final boolean isActionHeld() {
        return !this.isKey5Held() && this.heldKeys[6];
    }

    
    // Draws a number of seconds as mm:ss.
    private void drawTime(final int seconds) {
        // 125 seconds draw as 02:05 and 600 as 10:00.
        if (seconds / 60 < 10 && seconds % 60 < 10) {
            this.drawText(this.canvasGraphics, new StringBuffer().append("0").append(seconds / 60).append(":0").append(seconds % 60).toString(), 23, 116, 17, 5);
        }
        else if (seconds / 60 < 10 && seconds % 60 >= 10) {
            this.drawText(this.canvasGraphics, new StringBuffer().append("0").append(seconds / 60).append(":").append(seconds % 60).toString(), 23, 116, 17, 5);
        }
        else {
            this.drawText(this.canvasGraphics, new StringBuffer().append(String.valueOf(seconds / 60)).append(seconds % 60 < 10 ? ":0" : ":").append(seconds % 60).toString(), 23, 116, 17, 5);
        }
    }

    
    /**
     * Draws the countdown at x 23, y 116 and advances the clock in play. The timeLeft stored here
     * is what recordLevelResult keeps as the level's best time.
     */
    public final void updateTimer() {
        // With playerReady clear, the full limit is drawn. With it set but transformDone clear,
        // "00:00" is drawn. Only with both set does the clock count. In the first two cases,
        // waitingToStart suppresses drawing.
        if (!this.playerReady) {
            if (!GameState.waitingToStart) {
                this.drawTime(Tables.timeLimits[GameState.currentIndex]);
                return;
            }
        }
        else {
            if (!this.transformDone) {
                if (!GameState.waitingToStart) {
                    this.drawText(this.canvasGraphics, "00:00", 23, 116, 17, 5);
                }
                return;
            }
            // accumulate 70 per frame; every 1000 counts as one more second
            if (!GameState.dialogOpen && !GameState.updatesFrozen && !GameState.gameOver && GameState.elapsedSeconds <= Tables.timeLimits[GameState.currentIndex]) {
                // At 70 per frame a second takes 15 frames: after 15 frames the counter reaches
                // 1050, one second is added and 50 carries over. Counting stops while dialogOpen,
                // updatesFrozen or game over, and once elapsedSeconds passes the level's limit.
                GameState.clockMillis += frameDelay;
                if (GameState.clockMillis >= 1000) {
                    ++GameState.elapsedSeconds;
                    GameState.clockMillis -= 1000;
                }
            }
            // Draws the time left, timeLimits[currentIndex] minus the counted seconds, and keeps it in
            // timeLeft.
            this.drawTime(GameState.timeLeft = Tables.timeLimits[GameState.currentIndex] - GameState.elapsedSeconds);
        }
    }

    
    public final void paintScreen(final Graphics graphics) {
        try {
            // Kept so the timer and focus marker can draw during this paint.
            this.canvasGraphics = graphics;
            switch (GameState.menuState) {
                case 45: {
                    this.behaviors.drawLogo(graphics);
                    break;
                }
                case 1: {
                    this.behaviors.drawSplashFade(graphics);
                    break;
                }
                case 0: {
                    this.behaviors.drawFadeOut(graphics);
                    break;
                }
                case 44: {
                    this.behaviors.drawFadeIn(graphics);
                    break;
                }
                // State 14 fills the screen black and centres string 35 in up to 3 lines.
                case 14: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.canvasWidth(), GameCanvas.canvasHeight());
                    this.drawWrappedText(graphics, this.getString(35), GameCanvas.canvasWidth() >> 1, GameCanvas.canvasWidth(), 3, GameCanvas.canvasHeight() / 2 - 20, 17, 0, 0);
                    break;
                }
                case 3: {
                    this.behaviors.drawBigSplash(graphics);
                    break;
                }
                case 28: {
                    this.paintCatalogPage(graphics);
                    break;
                }
                case 34: {
                    this.behaviors.drawPlayersMenu(graphics);
                    break;
                }
                case 40: {
                    this.behaviors.drawTitleMenu(graphics);
                    break;
                }
                case 2: {
                    this.behaviors.drawMainMenu(graphics);
                    break;
                }
                case 39: {
                    this.behaviors.drawHelpScreen(graphics);
                    break;
                }
                case 4: {
                    this.behaviors.drawStartSelect(graphics);
                    break;
                }
                case 41: {
                    this.behaviors.drawRecordMenu(graphics);
                    break;
                }
                case 42: {
                    this.behaviors.drawPracticeLostMenu(graphics);
                    break;
                }
                case 35: {
                    this.behaviors.drawModeInfo(graphics);
                    break;
                }
                case 36: {
                    this.behaviors.drawModeMenu(graphics);
                    break;
                }
                case 23: {
                    this.behaviors.drawOptionsMenu(graphics);
                    break;
                }
                case 24: {
                    this.behaviors.drawLostMenu(graphics);
                    break;
                }
                case 7: {
                    this.behaviors.drawSoundToggle(graphics);
                    break;
                }
                case 16: {
                    this.behaviors.drawLevelSelect(graphics);
                    break;
                }
                case 13: {
                    // Play paints the game, then a held back key leaves to the menu for the mode
                    // and rewinds the music.
                    paintLayer(graphics);
                    if (this.isBackHeld()) {
                        if (GameScreen.gameMode == 1) {
                            menuState = 41;
                        }
                        else {
                            menuState = 11;
                        }
                        this.setKeyAction(1);
                        this.music.position = 0;
                        this.music.reset();
                        GameScreen.selectedIndex = 0;
                        this.requestRepaint();
                        return;
                    }
                    break;
                }
                case 19: {
                    this.behaviors.drawGameOverMenu(graphics);
                    break;
                }
                case 11: {
                    this.behaviors.drawTutorialMenu(graphics);
                    break;
                }
                case 12: {
                    this.behaviors.drawLevelInfo(graphics);
                    break;
                }
                case 43: {
                    this.behaviors.drawPauseMenu(graphics);
                    break;
                }
                case 33: {
                    this.behaviors.drawConfirmReset(graphics);
                    break;
                }
                case 10: {
                    this.behaviors.drawQuitMenu(graphics);
                    break;
                }
                case 32: {
                    this.behaviors.drawAboutMenu(graphics);
                    break;
                }
                case 9: {
                    this.behaviors.drawAboutText(graphics);
                    break;
                }
                case 8: {
                    this.behaviors.drawExitMenu(graphics);
                    break;
                }
                case 38: {
                    this.behaviors.drawEmptyMenu(graphics);
                    break;
                }
                case 37: {
                    this.behaviors.drawNameEntry(graphics);
                    break;
                }
                case 30: {
                    this.behaviors.drawNameInput(graphics);
                    break;
                }
                case 31: {
                    this.behaviors.drawHighScores(graphics);
                    break;
                }
                case 6: {
                    this.behaviors.drawVolumeMenu(graphics);
                    break;
                }
                case 22: {
                    this.behaviors.drawWonMenu(graphics);
                    break;
                }
                case 29: {
                    this.behaviors.drawTimeMenu(graphics);
                    break;
                }
                case 5: {
                    this.behaviors.drawCreditsMenu(graphics);
                    break;
                }
                default: {
                    break;
                }
            }
            // During a dialog in play, HUD frame 1 paints at the left soft key spot.
            if (GameState.dialogOpen && GameState.menuState == 13) {
                this.hud.paint(graphics, 1, 2, 126, 0);
            }
            // Soft key frames paint at x 2 and 126, y 126, except while loading (12) or in state
            // 14.
            if (this.leftSoftKey != -1 && GameState.menuState != 12 && GameState.menuState != 14) {
                this.hud.paint(graphics, this.leftSoftKey, 2, 126, 0);
            }
            if (this.rightSoftKey != -1 && GameState.menuState != 12 && GameState.menuState != 14) {
                this.hud.paint(graphics, this.rightSoftKey, 126, 126, 0);
            }
        }
        catch (Exception ex) {
            // Any exception while painting is printed and the frame ends there.
            printLine(new StringBuffer().append("Exception while paint ").append(ex.toString()).toString());
        }
    }

    
    private void paintCatalogPage(final Graphics graphics) {
        GameScreen.drawBackground(graphics);
        // The line count is 64 / cursor2, set by the last text call: cursor2 11 gives 5 lines
        // starting at y 30.
        this.drawTextBlock(graphics, this.getString(126), 108, 64 / GameState.cursor2, 19 + GameState.cursor2, 17, 0, 0);
        if (this.isLeftSoftHeld()) {
            // The left soft key opens the catalog URL from the app properties and returns to state
            // 4.
            this.platformRequest(super.midlet.getAppProperty("UNITYGAMECATALOGURL"));
            GameState.menuState = 4;
            GameScreen.selectedIndex = 0;
            this.setKeyAction(2);
            this.requestRepaint();
            return;
        }
        if (this.isBackHeld()) {
            GameState.menuState = 4;
            GameScreen.selectedIndex = 0;
            this.setKeyAction(2);
            this.requestRepaint();
        }
    }

    
    // Moves the camera so that the target point sits in the middle of the 128x128 view.
    private void centerCameraOn(final int targetX, final int targetY, final int viewX, final int viewY, final int speed) {
        // Every branch ends at target minus 64, so targetX 200 gives 136 before clampCamera keeps
        // it inside the map.
        int newX = viewX;
        int newY = viewY;
        if (targetX - viewX > 64) {
            newX += targetX - viewX - 64;
        }
        if (targetX - viewX < 64) {
            newX -= 64 - (targetX - viewX);
        }
        if (targetY - viewY > 64) {
            newY -= 64 - (targetY - viewY);
        }
        if (targetY - viewY < 64) {
            newY -= 64 - (targetY - viewY);
        }
        clampCamera(newX, newY);
    }

    
    public final void resetRoute() {
        GameState.waitingToStart = true;
        this.routeRow = 0;
        // routePoints needs at least two rows. routeX follows column 0 and routeY column 1 of a
        // row, routeDirection takes column 2 (the direction paintRoute moves in), and routeNextX/routeNextY
        // take the next row's point.
        this.routeX = GameState.routePoints[this.routeRow][0];
        this.routeY = GameState.routePoints[this.routeRow][1];
        this.routeDirection = GameState.routePoints[this.routeRow][2];
        this.routeNextX = GameState.routePoints[this.routeRow + 1][0];
        this.routeNextY = GameState.routePoints[this.routeRow + 1][1];
    }

    
    private void advanceRouteSegment() {
        // The rows form a loop: after the last row (routePointCount - 1) the route returns to row 0,
        // and from the last row the next point is row 0's. The current position is kept as it is
        // and not moved onto the row's point.
        if (this.routeRow == GameState.routePointCount - 1) {
            this.routeRow = 0;
        }
        else {
            ++this.routeRow;
        }
        this.routeDirection = GameState.routePoints[this.routeRow][2];
        if (this.routeRow == GameState.routePointCount - 1) {
            this.routeNextX = GameState.routePoints[0][0];
            this.routeNextY = GameState.routePoints[0][1];
        }
        else {
            this.routeNextX = GameState.routePoints[this.routeRow + 1][0];
            this.routeNextY = GameState.routePoints[this.routeRow + 1][1];
        }
    }

    
    private void paintRoute(final Graphics graphics) {
        this.centerCameraOn(this.routeX, this.routeY, GameState.cameraX, GameState.cameraY, GameState.topHalf);
        this.tileMap.setOffset(GameState.cameraX, GameState.cameraY);
        this.tileMap.paint(graphics);
        // move along the current segment: 0 left, 1 right, 2 up, 3 down
        switch (this.routeDirection) {
            case 0: {
                // The test runs before the move, so on reaching the next point one more 5-pixel
                // step goes the old way: routeX 100 with next 100 advances and still moves to 95.
                if (this.routeX <= this.routeNextX) {
                    this.advanceRouteSegment();
                }
                this.routeX -= 5;
                break;
            }
            case 1: {
                if (this.routeX >= this.routeNextX) {
                    this.advanceRouteSegment();
                }
                this.routeX += 5;
                break;
            }
            case 2: {
                if (this.routeY <= this.routeNextY) {
                    this.advanceRouteSegment();
                }
                this.routeY -= 5;
                break;
            }
            case 3: {
                if (this.routeY >= this.routeNextY) {
                    this.advanceRouteSegment();
                }
                this.routeY += 5;
                break;
            }
            default: {
                break;
            }
        }
    }

    
    private void paintFollowCamera(final Graphics graphics) {
        // The camera follows the focus unit (columns 1 and 2 of its unitStats row) until focusLost
        // is set, and then stays where it last was.
        if (!GameState.focusLost) {
            this.centerCameraOn(GameState.unitStats[GameState.focusUnit][1], GameState.unitStats[GameState.focusUnit][2], GameState.cameraX, GameState.cameraY, GameState.topHalf);
        }
        this.tileMap.setOffset(GameState.cameraX, GameState.cameraY);
        this.tileMap.paint(graphics);
    }

    
    private static void clampCamera(final int x, final int y) {
        // The limits are the map size in pixels minus the 128-pixel view: tileWidth 16 and
        // mapWidth 20 give 320 - 128 = 192. A map smaller than the view pins the camera at 0.
        GameState.cameraX = Math.max(0, Math.min(x, GameState.tileWidth * GameState.mapWidth - 128));
        GameState.cameraY = Math.max(0, Math.min(y, GameState.tileHeight * GameState.mapHeight - 128));
    }

    
    private static int absDifference(final int first, final int second) {
        int difference = 0;
        if ((difference = first - second) < 0) {
            difference *= -1;
        }
        return difference;
    }

    
    /**
     * Adds the numbers of the top (3) and bottom (9) anchors whose cells are class 2, giving 0, 3,
     * 9 or 12; resolveCollision treats 3 apart from the other non-zero sums.
     */
    private int blockedAnchorSum() {
        int sum = 0;
        final int[] anchors = { 3, 9 };
        for (int i = 0; i < 2; ++i) {
            if (this.terrainClass(GameState.anchorPoints[anchors[i]][0] + GameState.cameraX >> 4, GameState.anchorPoints[anchors[i]][1] + GameState.cameraY >> 4) == 2) {
                sum += anchors[i];
            }
        }
        return sum;
    }

    
    /**
     * Queues one unit for drawing and decides whether it is hidden; a unit in state 13 also moves
     * on to state 14 here when its animation ends.
     */
    private void stepEntity(int unit)
    {
        switch(unitStats[unit][4])
        {
            case 2:
            case 12:
                // A unit in state 2 or 12 gives up focus and is hidden while its direction is -1.
                selectOtherFocus(unit);
                if(unit == focusUnit)
                {
                    focusLost = true;
                }
                int hide = 0;
                if(unitStats[unit][3] == -1)
                {
                    hide = 1;
                }
                queueDraw(1 + unitStats[unit][16],unitStats[unit][1],unitStats[unit][2],0,unit, hide);
                break;
            case 13:
                hide = 0;
                if(animators[1 + unitStats[unit][16]][unit].getTime() >= GameScreen.animLength(unitStats[unit][0]))
                {    
                    // The finished fall-start moves the unit by box 0 of its last frame and
                    // switches to fall speed 4, gravity 4 and animation base 30.
                    unitStats[unit][4] = 14;
                    unitStats[unit][14] = 4;
                    unitStats[unit][15] = 4;
                    int frame = animators[1 + unitStats[unit][16]][unit].getFrameIndex();
                    int rect[] = new int[] {0,0,0,0,0};
                    frameSets[1 + unitStats[unit][16]].getBox(frame,0,rect,0);
                    int dx = rect[0];
                    int dy = rect[1];
                    unitStats[unit][1]+= dx;
                    unitStats[unit][2]+= dy;
                    unitStats[unit][0] = getAnimRef(unit, 30);
                    animators[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
                    int checkedFrame = animators[1 + unitStats[unit][16]][unit].getFrameIndex();
                    int pointCount = frameSets[1 + unitStats[unit][16]].getBoxCount(checkedFrame);
                    for(int i = 0; i < pointCount; i++)
                    {
                        frameSets[1 + unitStats[unit][16]].getBox(checkedFrame,0,rect,i);
                        int x = rect[0];
                        int y = rect[1];
                        // This check uses the position in columns 7 and 8, the same position case
                        // 15 draws at, not columns 1 and 2.
                        // Pixel offsets become tile cells by a shift of 4, applied after the
                        // addition. For example, 37 + 5 = 42 gives cell 2.
                        if(terrainClass(unitStats[unit][7]+x >> 4,unitStats[unit][8]+y >> 4) < 3)
                        {
                            hide = 1;
                            i = pointCount;
                        }
                    }
                }else
                    if(animators[1 + unitStats[unit][16]][unit].getTime() < GameScreen.animLength(unitStats[unit][0])){
                        int frame = animators[1 + unitStats[unit][16]][unit].getFrameIndex();
                        int rect[] = new int[] {0,0,0,0,0};
                        frameSets[1 + unitStats[unit][16]].getBox(frame,0,rect,0);
                        int checkedFrame = animators[1 + unitStats[unit][16]][unit].getFrameIndex();
                        int pointCount = frameSets[1 + unitStats[unit][16]].getBoxCount(checkedFrame);
                        for(int i = 0; i < pointCount; i++)
                        {
                            frameSets[1 + unitStats[unit][16]].getBox(checkedFrame,0,rect,i);
                            int x = rect[0];
                            int y = rect[1];
                            if(terrainClass(unitStats[unit][7]+x >> 4,unitStats[unit][8]+y >> 4) < 3)
                            {
                                hide = 1;
                                i = pointCount;
                            }
                        }
                   } else
                   if(unitStats[unit][3] == -1)
                   {
                       hide = 1;
                   } else
                   {
                       hide = 0;
                   }
                   queueDraw(1 + unitStats[unit][16],unitStats[unit][1],unitStats[unit][2],0,unit, hide);
                   break;
               case 14:
                  hide = 0;
                int checkedFrame = animators[1 + unitStats[unit][16]][unit].getFrameIndex();
                int pointCount = frameSets[1 + unitStats[unit][16]].getBoxCount(checkedFrame);
                // hidden as soon as one collision point is not on terrain of class 3
                for(int i = 0; i < pointCount; i++)
                {
                    int rect[] = new int[] {0,0,0,0,0};
                    frameSets[1 + unitStats[unit][16]].getBox(checkedFrame,0,rect,i);
                    int x = rect[0];
                    int y = rect[1];
                    if(terrainClass(unitStats[unit][1]+x >> 4,unitStats[unit][2]+y >> 4) < 3)
                    {
                        hide = 1;                        
                        
                        i = pointCount;
                    }
                }
                queueDraw(1 + unitStats[unit][16],unitStats[unit][1],unitStats[unit][2],0,unit, hide);
                break;
            case 15:
                // State 15 draws at the work position in columns 7 and 8.
                queueDraw(1 + unitStats[unit][16],unitStats[unit][7],unitStats[unit][8],0,unit, 0);
                break;
            default:
                queueDraw(1 + unitStats[unit][16],unitStats[unit][1],unitStats[unit][2],0,unit, 0);
                break;
        }
    }

    
    /**
     * Returns the stored terrain byte, or 92 outside the map, which terrainClass reads as class 3.
     */
    private int terrainByteAt(int column, int row)
    {
        if(column < mapWidth && column >= 0 && row < mapHeight && row >= 0)
        {
            return terrainMap[column][row];
        } else
        {
            return 92;
        }
    }

    
    /**
     * Bytes below 31 are class 0, 31 to 60 class 1, 61 to 90 class 2, and 91 and above class 3.
     * Class 2 goes through resolveCollision and class 3 counts as solid in scanTerrain.
     */
    public final int terrainClass(int column, int row)
    {
        byte tileClass = 0;
        int tile;
        if((tile = terrainByteAt(column,row)) >= 31)
        {
            if(tile < 31 || tile >= 61)
            {
                if(tile < 61 || tile >= 91)
                {
                    if(tile >= 91)
                    {
                        tileClass = 3;
                    }
                } else
                {
                    tileClass = 2;
                }
            } else
            {
                tileClass = 1;
            }
        }
        return tileClass;
    }

    
    private void paintObjects(Graphics g, int camX, int camY, int layer, int view)
    {
        // Objects with column 6 at -1 are hidden.
        for(int i = 0; i < objectCount; i++)
        {
            if(objectData[i][6] != -1)
            {
                if(objectData[i][0] == layer)
                {
                    // Column 5 at 0 paints through an animator; 1 paints the fixed frame in column
                    // 3 from frame set 0, or from row [8] - 1 for sheet objects.
                    switch(objectData[i][5])
                    {
                        case 0:
                            int row = 0;
                            if(objectData[i][8] >= 1)
                            {
                                row = objectData[i][8] - 1;
                            }
                            if(objectData[i][8] == 0)
                            {
                                // Animation time advances only in the pass whose view equals topHalf
                                // or fullView, and not once updatesFrozen. Other passes only
                                // reposition and paint.
                                if( view == GameState.topHalf || view == GameState.fullView)
                                {
                                    if(!updatesFrozen)
                                    {
                                        // Sprite2 row 0 holds spawns first, then background
                                        // items, then sheet-0 objects. That is why the index is
                                        // offset by both counts.
                                        animators[row][exitCount + backgroundCount + i].update(frameMillis);
                                    }
                                }
                                animators[row][exitCount + backgroundCount + i].setTransform(0);
                                animators[row][exitCount + backgroundCount + i].setX(objectData[i][1] - camX);
                                animators[row][exitCount + backgroundCount + i].setY(objectData[i][2] - camY);
                                animators[row][exitCount + backgroundCount + i].paint(g);
                            } else if(objectData[i][8] >= 1)
                            {
                                if( view == GameState.topHalf || view == GameState.fullView)
                                {
                                    if(!updatesFrozen)
                                    {
                                        // Item animators are indexed by object index, as
                                        // buildItemLayers built them.
                                        animators[row][i].update(frameMillis);
                                    }
                                }
                                animators[row][i].setTransform(0);
                                animators[row][i].setX(objectData[i][1] - camX);
                                animators[row][i].setY(objectData[i][2] - camY);
                                animators[row][i].paint(g);
                            }
                            break;
                        case 1:
                            if(objectData[i][8] == 0)
                            {
                                frameSets[0].paint(g, objectData[i][3], objectData[i][1] - camX,objectData[i][2] - camY,0);
                            } else if(objectData[i][8] >= 1)
                            {
                                frameSets[objectData[i][8] - 1].paint(g,objectData[i][3],objectData[i][1] - camX,objectData[i][2] - camY,0);
                            }
                            break;
                    }
                }
            }
        }
    }

    
    private void paintBackground(Graphics g, int camX, int camY, int layer, int view)
    {
        if(view == GameState.topHalf)
        {
            // The topHalf view is clipped to the top 128x64 half and bottomHalf to the lower half.
            // The full 128x128 clip is restored at the end.
            g.setClip(0, 0, 128, 64);
        } else if(view == GameState.bottomHalf)
        {
             g.setClip(0,64,128,64);
        }
        for(int i = 0; i < backgroundCount; i++)
        {
            // Only items of the requested layer paint; column 4 at 0 uses the board animator that
            // follows the exits.
            if(backgroundItems[i][0] == layer)
            {
                switch(backgroundItems[i][4])
                {
                    case 0:                        
                        if( view == GameState.topHalf || view == GameState.fullView)
                        {
                            animators[0][exitCount + i].update(frameMillis);
                        }
                        
                        
                        animators[0][exitCount + i].setTransform(0);
                        animators[0][exitCount + i].setX(backgroundItems[i][1] - camX);
                        animators[0][exitCount + i].setY(backgroundItems[i][2] - camY);
                        animators[0][exitCount + i].paint(g);
                        break;
                    case 1:
                        frameSets[0].paint(g, backgroundItems[i][3], backgroundItems[i][1] - camX,backgroundItems[i][2] - camY,0);
                        break;
                }
            }
        }
        g.setClip(0,0,128,128);
    }

    
    private void queueSpawns()
    {
        // Exits are queued into row 0 at their own index, where buildBoardLayer put their
        // animators.
        for(int i = 0; i < exitCount; i++)
        {
            queueDraw(0,exits[i][1], exits[i][2], 0,i, 0);
        }
    }

    
    private void queueDraw(int row, int x, int y, int kind, int index, int hide)
    {
        // There is no capacity check. drawQueue must have room for every entry queued, and each
        // value is cut to a short.
        drawQueue[drawCount][0] = (short)row;
        drawQueue[drawCount][1] = (short)x;
        drawQueue[drawCount][2] = (short)y;
        drawQueue[drawCount][3] = (short)kind;
        drawQueue[drawCount][4] = (short)index;
        drawQueue[drawCount][5] = (short)hide;
        drawCount++;
    }

    
    private void paintQueued(Graphics g, int camX, int camY, int view)
    {
        if(view == GameState.topHalf)
        {
            g.setClip(0, 0, 128, 64);
        } else if(view == GameState.bottomHalf)
        {
             g.setClip(0,64,128,64);
        }
        for(int i = 0; i < drawCount; i++)
        {
            // Kind 0 uses the animator at [row][index], and the hide flag only skips its paint
            // call; kind 1 paints frame [4] of frameSets[row].
            if(drawQueue[i][3] == 0)
            {
                if(view == GameState.topHalf || view == GameState.fullView)
                {
                    // Updates stop while dialogOpen or updatesFrozen, but the entry is still positioned and
                    // drawn.
                    if(!dialogOpen && !updatesFrozen)
                    {
                        animators[drawQueue[i][0]][drawQueue[i][4]].update(frameMillis);
                    }
                }
                
                animators[drawQueue[i][0]][drawQueue[i][4]].setTransform(0);
                animators[drawQueue[i][0]][drawQueue[i][4]].setX(drawQueue[i][1]- camX);
                animators[drawQueue[i][0]][drawQueue[i][4]].setY(drawQueue[i][2]- camY);
                if(drawQueue[i][5] == 0)
                {
                    animators[drawQueue[i][0]][drawQueue[i][4]].paint(g);
                }
            } else if(drawQueue[i][3] == 1)
            {
                if(drawQueue[i][5] == 0)
                {
                    frameSets[drawQueue[i][0]].paint(g, drawQueue[i][4],drawQueue[i][1],drawQueue[i][2],0);
                }
            }
        }
        g.setClip(0,0,128,128);
    }

    
    // selection sort of the draw queue by the scaled offset of each entry's position
    private void sortDrawQueue()
    {
        short temp[] = new short[6];
        // With offsetY 0 the key is the y value, so entries with smaller y are drawn first and
        // appear behind.
        for(int i = 0; i < drawCount-1; i++)
        {
            int smallest = i;
            for(int j = i+1; j < drawCount; j++)
            {
                if(scaledOffset(drawQueue[j][1],drawQueue[j][2], GameState.offsetY) < scaledOffset(drawQueue[smallest][1],drawQueue[smallest][2], GameState.offsetY))
                {
                     smallest = j;
                }
            }
            // The swap runs even when smallest equals i.
            for(int i2 = 0; i2 <= 5; i2++)
            {
                temp[i2] = drawQueue[i][i2];
                drawQueue[i][i2] = drawQueue[smallest][i2];
                drawQueue[smallest][i2] = temp[i2];
            }
        }
    }

    
    private void paintLayer(Graphics g)
    {
        drawGame(g);
    }

    
    public static int menuAction(int index)
    {
        // Only catalogEnabled changes the mapping, and it tests selectedIndex rather than index.
        int action = 0;
        // After a battle ends, index 5 maps to 8 and indices from 6 up map to one less, so 7 gives
        // 6. Otherwise index is returned unchanged.
        if(catalogEnabled && GameScreen.selectedIndex == 5)
        {
            action = 8;
        } else if(catalogEnabled && GameScreen.selectedIndex > 4)
        {
             action = GameScreen.selectedIndex - 1;
        } else
        {
             action = index;
        }
        return action;
    }

    
    public final void onCommand(int command)
    {
        switch(command)
        {
            // Command 0 reloads the same pack as event 0.
            case 0:
                loadPack(21504);
                break;
            default:
            break;
        } //END OF SWITCH
    }

    
    private static void addRoutePoint(int x, int y, int direction, int order)
    {
        // Column 2 is the direction paintRoute moves in and column 3 the order sortRouteTable
        // places the row by.
        routePoints[routePointCount][0] = x;
        routePoints[routePointCount][1] = y;
        routePoints[routePointCount][2] = direction;
        routePoints[routePointCount][3] = order;
        routePointCount++;
    }

    
    private static void addDialogTrigger(int x, int y, int p2, int dialog, int pair, int role)
    {
        // Column 3 is the dialog checkTriggers opens, column 4 the pair and column 5 the role;
        // sortTriggerTable places rows by the last two, and checkTriggers later sets column 4 to
        // -1.
        triggers[triggerCount][0] = x;
        triggers[triggerCount][1] = y;
        triggers[triggerCount][2] = p2;
        triggers[triggerCount][3] = dialog;
        triggers[triggerCount][4] = pair;
        triggers[triggerCount][5] = role;
        triggerCount++;
    }

    
    private static void addSpawn(int type, int x, int y, int p3, int p4)
    {
        // Column 0 is the type updateObjects checks for 9, and column 3 the animation, where 1
        // marks an active exit.
        exits[exitCount][0] = type;
        exits[exitCount][1] = x;
        exits[exitCount][2] = y;
        exits[exitCount][3] = p3;
        exits[exitCount][4] = p4;
        exitCount++;
    }

    
    private static void addBackgroundItem(int layer, int x, int y, int frame, int p4)
    {
        backgroundItems[backgroundCount][0] = layer; //layer it is drawn on
        backgroundItems[backgroundCount][1] = x;
        backgroundItems[backgroundCount][2] = y;
        backgroundItems[backgroundCount][3] = frame;
        backgroundItems[backgroundCount][4] = p4; //0 = animator, 1 = frame
        backgroundCount++;
    }

    
    private static void addObject(int layer, int x, int y, int frame, int p5, int p6, int p7, int owner, int sheet)
    {
        // Column 4 is the colour or variant that collectIds and buildItemLayers match, and column
        // 7 the owning unit read by revertObjectStates.
        objectData[objectCount][0] = layer; //layer it is drawn on
        objectData[objectCount][1] = x;
        objectData[objectCount][2] = y;
        objectData[objectCount][3] = frame; //frame id
        objectData[objectCount][4] = p5;
        objectData[objectCount][5] = p6; //0 = animator, 1 = frame
        objectData[objectCount][6] = p7; //-1 = not drawn
        objectData[objectCount][7] = owner;
        objectData[objectCount][8] = sheet; //0 = default sheet, otherwise sheet index + 1
        objectCount++;
    }

    
    private static void addUnit(int x, int y, int id, int size, int order)
    {
        // Column 4 is the order sortUnitTable places the row by; at most 7 units fit.
        unitStarts[unitStartCount][0] = x;
        unitStarts[unitStartCount][1] = y;
        unitStarts[unitStartCount][2] = id;
        unitStarts[unitStartCount][3] = size;
        unitStarts[unitStartCount][4] = order;
        unitStartCount++;
    }

    
    public final void initMap (int maxTile, int tilesetId, int tileW, int tileH, int keep) {
      this.tilesetId = tilesetId;
      GameState.resetCounter();
      // The buffer is allocated only when keep is 0, otherwise the previous one is reused. Its size
      // maxTile + 1 makes indices 0 to maxTile valid.
      if (keep == 0) {
        tileTerrain = new byte[maxTile+1];
      }
      tileWidth = tileW;
      tileHeight = tileH;
    }

    
    public final void readTileByte (int kind, int tile) {
      if (kind == 0) {
        // Only the kind == 0 case consumes 8 bits. Other values read nothing from the stream.
        tileTerrain[tile] = (byte)readBits(8);
      }
    }

    
    public final void allocateTiles (int w, int h) {
      mapWidth = w;
      mapHeight = h;
      // The tile map is a 128x128 view drawn with the tileset at tileWidth by tileHeight;
      // paintRoute and paintFollowCamera scroll it with setOffset.
      tileMap = Bitmap.create(128, 128);
      tileMap.init(128, 128, Resources.load(this.tilesetId), tileWidth, tileHeight);
      // terrainMap is indexed [x][y]: w columns, each h cells tall.
      terrainMap = new byte[w][];
      for (int x = 0; x < w; x++) {
        terrainMap[x] = new byte[h];
      }
    }

    
    public final void setTile (int x, int y, int tile) {
      tileMap.setCell(x, y, tile);
      // The tileMap gets the tile index, while terrainMap gets that tile's byte from tileTerrain. So
      // tile must be below tileTerrain's length.
      terrainMap[x][y] = tileTerrain[tile];
    }

    
    // reads the fields of one placed object of the given type from the level data
    public final void readObjectRecord (int type, int x, int y) {
      // Each type reads its bit fields in a fixed order that must match the level data; an
      // unlisted type reads nothing and adds nothing.
      switch (type)
      {
        case 9: 
          // Type 9 reads no fields and adds an animated object with frame 8 on layer 7.
          addObject(7, x, y, 8, 0, 0, 0, -1, 0);
          break;
        case 10: 
        {
          // Type 10 reads a 3-bit variant, skips one field, then reads the value for column 6 and
          // a layer flag where 0 picks layer 7 and anything else 6. It is static, frame variant +
          // 15.
          int p5 = readBits(3);
          readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
      
          int layer = (p7 == 0) ? 7 : 6;
          addObject(layer, x, y, p5 + 15, p5, 1, p6, -1, 0);
          break;
        }
        case 12:
          // Type 12 reads the direction before the order.
          addRoutePoint(x, y, readBits(16), readBits(16));
          break;
        case 20: 
          {
          int p5 = readBits(7);
          printLine("frameIndex ::"+p5);
          readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
          int layer = (p7 == 0) ? 7 : 6;
          int p9 = readBits(16);
          // This records objectCount before addObject runs, which is the index the object about to
          // be added will get.
          GameState.swapRows[GameState.swapRowCount] = objectCount;
          GameState.swapRowCount++;
          addObject(layer, x, y, p5 + 262, 0, 1,p6,p9,0);
        break;
        }
        case 21: 
        {
          int p10 = readBits(16);
          // Size is 100 minus 20 per step: 0 gives 100 and 3 gives 40.
          int size = 100 - 20 * readBits(16);
          int order = readBits(16);
          addUnit(x, y, p10, size, order);
          break;
        }
        case 23:
        {
          // Type 23 is an animated object whose frame runs from 17 to 24 with its 3-bit variant.
          int p5 = readBits(3);
          readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
          int layer = (p7 == 0) ? 7 : 6;
          addObject(layer,x,y,p5 + 17, p5, 0, p6, -1, 0);
          break;
        }
        case 30: 
        {
          int p5 = readBits(3);
          readBits(16);
          // Type 30 sits on sheet 1 with its variant in column 4, which buildItemLayers matches
          // against the item colours.
          addObject(7, x, y, 0, p5, 0, 0, -1, 1);
          break;
        }
        case 31: 
        {
          // Each object of this type also adds to GameScreen.ballCount, and its variant is appended
          // to itemColors.
          GameScreen.ballCount++;
          int p5 = readBits(4);
          // Variants above 6 fold down by 7: 9 becomes 2.
          if (p5 > 6) {
            p5 -= 7;
          }
          readBits(16);
          int p6 = readBits(16);
          int p7 = (p6 == 0) ? 7 : 6;
          addObject(p7,x, y, 1, p5, 1, 0, -1, 1);
          itemColors[itemColorCount] = p5;
          itemColorCount++;
          break;
        }
        case 32: {
          readBits(0);
          int p5 = readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
          int layer = (p7 == 0) ? 7 : 6;
          addObject(layer,x,y,87, p5, 0, p6, readBits(16), 0);
        break;
        }
        case 34:
        {
          int p5 = readBits(4);
          // Type 34 draws frame variant + 1 from the unfolded variant but stores the folded one as
          // its colour.
          int p15 = p5;
          if (p15 > 6) {
            p15 -= 7;
          }
          readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
          int layer = (p7 == 0) ? 7 : 6;
          addObject(layer,x, y,p5+ 1, p15, 1, p6,-1, 0);
          break;
         }
       case 35: 
        {
          int p5 = readBits(3);
          int p10 = readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
          int layer = (p7 == 0) ? 7 : 6;
          addObject(layer,x,y,p5 + 130, p10, 0, p6, readBits(16), 0);
          break;
         }
        case 36: 
         {
          // Type 36 adds a spawn of type 9 whose animation is 1 to 4 from a 2-bit field.
          int p5 = readBits(2);
          readBits(16);
          addSpawn(9, x, y, p5 + 1, 0);
          break;
         }
        case 37: 
         {
          int p5 = readBits(3);
          int p15 = p5;
          if (p15 > 6) {
            p15 -= 7;
          }
          readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
          int layer = (p7 == 0) ? 7 : 6;
          addObject(layer,x,y, p5+31, p15, 0, p6, readBits(16), 0);
          break;
         }
        case 38: 
          {
          int p5 = readBits(4);
          int p15 = p5;
          // Type 38 spreads the variant: 0 to 6 give frames 59 to 65 and 7 to 15 give 73 to 81,
          // while the colour folds down by 7.
          if (p5 > 6) {
            p5 += 7;
          }
          if (p15 > 6) {
             p15 -= 7;
          }
          readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
          int layer = (p7 == 0) ? 7 : 6;
          addObject(layer,x,y,p5+59,p15, 0, p6, readBits(16), 0);
          break;
         }
        case 39: 
         {
          int p5 = readBits(6);
          int p6 = readBits(16);
          int p7 = (p6 == 0) ? 7 : 6;
          // Type 39 is a static background frame from 82 onward, on layer 7 when its field is 0.
          addBackgroundItem(p7,x,y, p5+82, 1);
          break;
         }
        case 40: 
         {
          // Type 40 skips one bit, then reads the value for column 2, the dialog, the pair and the
          // role.
          readBits(1);
          int p10 = readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
          addDialogTrigger(x,y,p10,p6, p7, readBits(16));
          break;
          }
        case 41: 
         {
          // Type 41 reads its fields and adds nothing in either branch.
          readBits(3);
          int p6 = readBits(16);
          if (p6 == 0) {
            return;
          }
          break;
          }
      }
    }
}
