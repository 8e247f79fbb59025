import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends GameCanvas implements Tables {

public static int menuState = 2;
public static int currentLayer = 2;
public static Image spriteSheet;
public static int activeCount;
public static int cursor2;
public static Sprite[][] actorGrid;
public Sprite[] actors;
public Sprite[] effects;
public static int[][] unitStats;
public int[][] pathPoints = new int[50][2];
public int[] scores;
public int[] entityTimers;
public byte[][] flags;
private short[][] cellData;
public int boardSize = 225;
public int drawCount = 0;
public static int currentIndex = 0;
public static int[][] backgroundItems;
public static int backgroundCount = 0;
public static int[][] activeEntries;
public static int activeCount2 = 0;
public static int[][] effects2;
public static int effectCount = 0;
public static int[][] effects3;
public static int effectCount2 = 0;
public static int[][] barrierTable;
public static int barrierCount = 0;
public static int[][] objectData;
public static int unitCount = 0;
public static int[] frameOffsets;
public static int frameOffsetCount;
public static int[] frameTypes;
public static int frameTypeCount;
public static byte bonusLevel = 0;
public static int elapsedTime = 0;
public static int killCount = 0;
public static int progressPercent = 0;
public static boolean inDialog;
public static boolean firstFrame = true;
public boolean isDirty = false;
public static int paused = 0;
public int[] history;
public int frameIndex = 0;
public static int animTimer = 0;
public static int hoverIndex = -1;
public static boolean caught = false;
public static boolean gameOver = false;
public static boolean finished = false;
public static int[] keyBuffer = new int[10];
// only entry 9 starts set
public static int[] levelLocks = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0 };
public Sprite2[][] animators;
public PackedSprite[] frameSets;
public PackedSprite hud;
public Cursor cursor;
public GameScreen behaviors;
public static boolean battleEnded = false;
public static boolean enemyWiped = false;
public static boolean confirmShown = false;
public int phaseTicks = 0;
public int highlightColor = 0;
public static int frameCounter = 0;
public int[] depthKeys;
public static int gridCols = 20;
public static int gridRows = 10;
public static int boardHeight = 11;
private Random random;
public Bitmap camera;
public byte[][] saveBuffer;
public static int clipOffsetX = 0;
public static int clipOffsetY = 0;
public static int clipHeight = 0;
public static int clipWidth = 0;
public static int[][] anchorPoints;
public static int accelStep = 0;
public static int decelStep = 0;
public static boolean buttonPressed = false;
public static boolean actionQueued = false;
public int softKeyAction = -1;
public int leftSoftKey = -1;
public int rightSoftKey = -1;
public boolean[] enabledKeys;
public static int killCount2 = 0;
public static int bonusTotal = 0;
public static int minTime = 0;
public boolean pausedFlag = false;
public boolean cursorActive = false;
public Graphics canvasGraphics;
public static int exitIndex = 0;
public static int cameraX = 0;
public static int cameraY = 0;
public static boolean exitFound = false;
public static int currentView = -1;
public static int lives = 0;
public static int stepSize = 1;
public int segmentHeight = 0;
public int nextRouteX;
public int nextRouteY;
public int routeStep;
public int moveDistance;
public int moveDirection;
public static int offsetX = 0;
public static int offsetY = 0;
public static int cursorCol = 0;
public static int cursorRow = 0;
public int pendingValue;
public byte[] byteBuffer;
public static int markerCol;
public static int markerRow;
public static int defaultCol = 8;
public static int defaultRow = 8;

    private static void printLine(String msg) {
        System.out.println(msg);
    }

    public GameState(MIDlet midlet) {
        super(midlet);
    }

/**
 * Event 0 allocates the tables and loads assets. Event 1 stops the cursor and, if play (13) was
 * running, opens menu 41 or 11. Event 4 enters state 14 while remembering the previous state in
 * currentLayer, and restores that state when the display returns to 128; play goes to menu 11
 * instead. super.handleEvent runs for every event.
 */
public final void handleEvent(int i) {
    if (i == 0) {
        frameDelay = 70;
        GameScreen.menuAsset = Resources.loadAsset(5122);
        menuState = 44;
        currentLayer = 44;
        loadPack(21504);
        this.cursor = new Cursor(this);
        this.behaviors = new GameScreen(this);
        this.hud = Resources.loadPackedSprite(12289, 12288);
        this.random = new Random();
        actorGrid = new Sprite[12][];
        this.frameSets = new PackedSprite[12];
        this.animators = new Sprite2[12][];
        this.cellData = new short[this.boardSize][6];
        anchorPoints = new int[15][2];
        backgroundItems = new int[70][6];
        activeEntries = new int[50][5];
        effects2 = new int[7][5];
        effects3 = new int[25][6];
        barrierTable = new int[12][6];
        objectData = new int[50][9];
        GameScreen.playerNames = new String[] { " ", " ", " ", "???" };
        resetSaveData();
        // Only the presence of these app properties is checked, not their values.
        if (midlet.getAppProperty( "URL_SUPPORT" ) != null && midlet.getAppProperty( "UNITYGAMECATALOGURL" ) != null)
            battleEnded = true;
        if (midlet.getAppProperty( "SUPPORT" ) != null)
            enemyWiped = true;
        Runtime.getRuntime();
        this.enabledKeys = new boolean[19];
    } else if (i == 1) {
        this.cursor.stop();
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
    } else if (i != 2) {
        if (i != 5) {
            if (i != 3) {
                if (i == 4)
                    if (getDisplayState() != 128) {
                        if (menuState != 14) {
                            currentLayer = menuState;
                            this.cursor.stop();
                            menuState = 14;
                        }
                    } else if (getDisplayState() == 128) {
                        if (currentLayer == 13) {
                            clearSoftKeys();
                            menuState = 11;
                            setKeyAction(1);
                        } else {
                            menuState = currentLayer;
                        }
                        GameScreen.selectedIndex = 0;
                    }
                }
        }
    }
    super.handleEvent(i);
}

/**
 * Zeroes per-level progress for 50 levels before a slot is loaded or a new game starts.
 */
public final void resetSaveData() {
    this.flags = new byte[50][3];
    this.scores = new int[50];
    this.entityTimers = new int[50];
    GameScreen.maxRow = 0;
    GameScreen.curDigit = 0;
    GameScreen.curRow = 0;
    GameScreen.introPending = true;
    System.gc();
}

/**
 * Saves a level result only when the new final score beats the stored one, so progress, time and
 * bonus for a level can only rise together with a new best score. Writes the slot record first,
 * then the shared record.
 */
private void recordLevelResult() {
    if (this.scores[currentIndex] >= GameScreen.finalScore)
        return;
    int i = 0;
    if (this.flags[currentIndex][0] < progressPercent)
        this.flags[currentIndex][0] = (byte) progressPercent;
    if (this.entityTimers[currentIndex] < minTime)
        this.entityTimers[currentIndex] = minTime;
    if (this.flags[currentIndex][1] < bonusLevel)
        this.flags[currentIndex][1] = bonusLevel;
    if (this.scores[currentIndex] < GameScreen.finalScore)
        this.scores[currentIndex] = GameScreen.finalScore;
    // pathPoints holds the best score across all slots and the slot that set it. Because the test
    // is <=, a tie also takes over the entry and sets confirmShown.
    if (this.pathPoints[currentIndex][0] <= this.scores[currentIndex]) {
        confirmShown = true;
        this.pathPoints[currentIndex][0] = this.scores[currentIndex];
        this.pathPoints[currentIndex][1] = GameScreen.selectedSlot;
    }
    this.flags[currentIndex][2] = 1;
    // A row is ten consecutive levels. For example, currentIndex 23 is row 2 and checks flags 20
    // to 29.
    int i2 = currentIndex / 10;
    for (int i3 = 0; i3 < 10; i3++)
        if (this.flags[i3 + (i2 * 10)][2] == 1)
            i++;
    // Opens the next row only when exactly 8 levels of the highest open row are cleared, so it
    // fires once, on the eighth clear. maxRow never passes 4.
    if (i == 8 && i2 == GameScreen.maxRow && GameScreen.maxRow < 4) {
        GameScreen.maxRow++;
        this.behaviors.filledCount = true;
    }
    loadOrSaveSlot((byte) 1, GameScreen.selectedSlot);
    loadOrSaveBasic((byte) 1);
}

/**
 * Record 4 holds data shared by all slots: four names, 50 best-score/slot pairs, firstRun and the
 * last selected slot. Read order must match write order. With no record the names fall back to
 * their defaults and pathPoints stays unchanged.
 */
public final boolean loadOrSaveBasic(byte operation) {
    boolean goodvalue = false;
    if (operation == 0) {
        GameCanvas.readBuffer = loadRecord(4);
        GameCanvas.readPos = 0;
        GameScreen.playerNames = new String[] { " ", " ", " ", "???" };
        if (GameCanvas.readBuffer != null) {
            for (byte playerNameIdx = 0; playerNameIdx < GameScreen.playerNames.length; playerNameIdx++) {
                if (GameScreen.playerNames[playerNameIdx] == null)
                    GameScreen.playerNames[playerNameIdx] = " ";
                GameScreen.playerNames[playerNameIdx] = readString();
            }
            for (int pathIdx = 0; pathIdx < 50; pathIdx++)
                for (int pointIdx = 0; pointIdx < 2; pointIdx++)
                    this.pathPoints[pathIdx][pointIdx] = readInt();
            this.behaviors.firstRun = readBoolean();
            GameScreen.selectedSlot = readInt();
        }
    } else if (operation == 1) {
        GameCanvas.writeBuffer = new byte[512];
        GameCanvas.writePos = 0;
        for (byte playerNameIdx = 0; playerNameIdx < GameScreen.playerNames.length; playerNameIdx++)
            writeString( GameScreen.playerNames[ playerNameIdx ]);
        for (int pathIdx = 0; pathIdx < 50; pathIdx++)
            for (int pointIdx = 0; pointIdx < 2; pointIdx++)
                writeInt(this.pathPoints[pathIdx][pointIdx]);
        writeBoolean(this.behaviors.firstRun);
        writeInt(GameScreen.selectedSlot);
        goodvalue = GameCanvas.saveRecord(4, GameCanvas.writeBuffer);
        GameCanvas.writeBuffer = null;
    }
    return goodvalue;
}

/**
 * Read and write must keep the same field order: 150 flag bytes, 50 score/timer int pairs, every
 * levelLocks entry, maxRow, three booleans and volume. Changing levelLocks.length changes the
 * record layout.
 */
public final boolean loadOrSaveSlot(byte operation, int saveslot) {
    boolean goodvalue = false;
    if (operation == 0) {
        GameCanvas.readBuffer = loadRecord(saveslot);
        GameCanvas.readPos = 0;
        // With no stored record the arrays keep their current contents.
        if(GameCanvas.readBuffer != null)
        {
        for (int levelIdx = 0; levelIdx < 50; levelIdx++)
            for (int typeIdx = 0; typeIdx < 3; typeIdx++) {
                this.flags[levelIdx][typeIdx] = readByte();
            }
        for (int levelIdx = 0; levelIdx < 50; levelIdx++) {
            this.scores[levelIdx] = readInt();
            this.entityTimers[levelIdx] = readInt();
        }
        for (int lockIdx = 0; lockIdx < levelLocks.length; lockIdx++)
            levelLocks[lockIdx] = readInt();
        GameScreen.maxRow = readByte();
        GameScreen.introPending = readBoolean();
        GameScreen.soundEnabled = readBoolean();
        GameScreen.vibrationEnabled = readBoolean();
        Cursor.volume = readInt();
        }
    } else if (operation == 1) {
        GameCanvas.writeBuffer = new byte[1024];
        GameCanvas.writePos = 0;
        for (int levelIdx = 0; levelIdx < 50; levelIdx++)
            for (int typeIdx = 0; typeIdx < 3; typeIdx++)
                writeByte(this.flags[levelIdx][typeIdx]);
        for (int levelIdx = 0; levelIdx < 50; levelIdx++) {
            writeInt(this.scores[levelIdx]);
            writeInt(this.entityTimers[levelIdx]);
        }
        for (int lockIdx = 0; lockIdx < levelLocks.length; lockIdx++)
            writeInt(levelLocks[lockIdx]);
        writeByte(GameScreen.maxRow);
        writeBoolean(GameScreen.introPending);
        writeBoolean(GameScreen.soundEnabled);
        writeBoolean(GameScreen.vibrationEnabled);
        writeInt(Cursor.volume);
        goodvalue = GameCanvas.saveRecord(saveslot, GameCanvas.writeBuffer);
        GameCanvas.writeBuffer = null;
    }
    return goodvalue;
}

/**
 * Key flags must be refreshed after pollKeys so they reflect this tick.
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
 * Codes 16 to 25 map to slots 7 to 16; the other listed codes fill slots 0 to 6, 17 and 18.
 * Unlisted codes are ignored.
 */
private void setKeyFlag(byte keyCode, int flag) {
    if (keyCode >= 16 && keyCode <= 25) {
        this.enabledKeys[keyCode - 9] = flag == 1;
        return;
    }
    if (keyCode == 27) {
        this.enabledKeys[0] = flag == 1;
        return;
    }
    if (keyCode == 29) {
        this.enabledKeys[1] = flag == 1;
        return;
    }
    if (keyCode == 1) {
        this.enabledKeys[2] = flag == 1;
        return;
    }
    if (keyCode == 6) {
        this.enabledKeys[3] = flag == 1;
        return;
    }
    if (keyCode == 2) {
        this.enabledKeys[4] = flag == 1;
        return;
    }
    if (keyCode == 5) {
        this.enabledKeys[5] = flag == 1;
        return;
    }
    if (keyCode == 8) {
        this.enabledKeys[6] = flag == 1;
        return;
    }
    if (keyCode == 10) {
        this.enabledKeys[17] = flag == 1;
        return;
    }
    if (keyCode == 3)
        this.enabledKeys[18] = flag == 1;
}

public final void update() {
    this.highlightColor = activeColor;
    pollKeys();

    refreshKeyFlags();
    // State 12 loads a level over 60 ticks, and state 39 resets resources over 30 ticks, before
    // moving on.
    switch (menuState) {
    case 12:
        clearSoftKeys();
        phaseTicks++;
        runTimedStep(phaseTicks);
        if (phaseTicks == 60) {
            menuState = 13;
            cursor.play(frameCounter);
            behaviors.startLevel();
            phaseTicks = 0;
            GameScreen.selectedIndex = 0;
            setKeyAction(0);
            requestRepaint();
            return;
        }
        break;
    case 13:
        if (buttonPressed) {
            cursor.stop();
            cursor.position = 0;
            // In game mode 1 the result is never recorded to the save data.
            if ((GameScreen.gameMode == 1)) {
                if (actionQueued) {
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
                if (actionQueued) {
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
        this.behaviors.clearState();
        resetAllState();
        System.gc();
    } else if (step == 10) {
        GameScreen.pathData = new int[10][75];
        resetLayout();
        collectIds();
        System.gc();
    } else if (step == 20) {
        buildLayers();
        System.gc();
    } else if (step == 40) {
        buildItemLayers();
        buildUnits();
        System.gc();
        frameCounter = ((currentIndex / 10) + 2);
        frameCounter = 2;
        if (!GameScreen.isTutorial) {
            // Same as currentIndex % 10; for example, 23 gives digit 3 and row 2.
            GameScreen.curDigit = (byte) (currentIndex
                    - ((currentIndex / 10) * 10));
            GameScreen.curRow = (byte) (currentIndex / 10);
        }
        this.cursor.load(frameCounter);
    } else if (step == 50) {
        System.gc();
        buildBoardLayer();
    } else if (step == 55) {
        System.gc();
        resetRound();
        this.behaviors.initRound();
        System.gc();
    }
}

private static void resetRound() {
    paused = 0;
    cursorCol = 8;
    cursorRow = 8;
    accelStep = 1;
    decelStep = 1;
    offsetY = 0;
    offsetX = 0;
}

/**
 * Fills 15 unit slots. Slots beyond effectCount get [10] = 0, which computeProgress treats as
 * absent. [17] keeps the starting value of [10], and [16] is the unit's layer index from its id.
 * elapsedTime counts the units filled.
 */
private void buildUnits() {
    unitStats = new int[15][18];
    for (int unitIdx = 0; unitIdx < 15; unitIdx++)
        if (unitIdx < effectCount) {
            unitStats[unitIdx][0] = 135;
            unitStats[unitIdx][1] = effects2[unitIdx][0];
            unitStats[unitIdx][2] = effects2[unitIdx][1];
            unitStats[unitIdx][3] = -1;
            unitStats[unitIdx][9] = unitStats[unitIdx][3];
            unitStats[unitIdx][5] = 0;
            unitStats[unitIdx][4] = 0;
            unitStats[unitIdx][6] = 0;
            unitStats[unitIdx][14] = 0;
            unitStats[unitIdx][15] = 0;
            unitStats[unitIdx][10] = effects2[unitIdx][3];
            unitStats[unitIdx][12] = 0;
            unitStats[unitIdx][16] = indexOfId(effects2[unitIdx][2]);
            unitStats[unitIdx][17] = unitStats[unitIdx][10];
            elapsedTime++;
        } else
            unitStats[unitIdx][10] = 0;
}

private void resetAllState() {
    GameScreen.minX = 0;
    GameScreen.minY = 0;
    GameScreen.maxX = 0;
    GameScreen.maxY = 0;
    GameScreen.pendingData = null;
    killCount = 0;
    GameScreen.pathCount = 0;
    GameScreen.ballCount = 0;
    GameScreen.finalScore = 0;
    GameScreen.scrollX = 0;
    GameScreen.scrollStep = 0;
    exitIndex = 0;
    elapsedTime = 0;
    progressPercent = 0;
    bonusLevel = 0;
    killCount2 = 0;
    bonusTotal = 0;
    minTime = 0;
    finished = false;
    confirmShown = false;
    isDirty = false;
    exitFound = false;
    caught = false;
    pausedFlag = false;
    cursorActive = false;
    gameOver = false;
    buttonPressed = false;
    inDialog = false;
}

/**
 * Returns the last matching slot. An id that is absent also yields 0, the same as depthKeys[0].
 */
public final int indexOfId(int id) {
    int foundIdx = 0;
    for (int idx = 0; idx < depthKeys.length; idx++)
        if (depthKeys[idx] == id)
            foundIdx = idx;

    return foundIdx;
}

private int pairIndex(int keyA, int keyB) {
    int a = depthKeys[keyA];
    int b = depthKeys[keyB];
    return indexOfId(matrix[a][b]);
}

/**
 * Builds depthKeys. Distinct ids 1 to 3 from units and objects go to aMatrix, in order of first
 * appearance. Larger ids go to bMatrix. Each ordered pair of distinct small ids adds matrix[a][b]
 * to cMatrix, and large ids not already there follow. Ids of 0 or less are skipped. aMatrix fits 7
 * entries, bMatrix and cMatrix 3 each.
 */
private void collectIds() {
    int[] aMatrix = new int[7];
    int[] bMatrix = new int[3];
    int idxList2 = 0;
    int idxList = 0;
    int nextId = 0;
    int[] cMatrix = new int[3];
    for (int unitsIdx = 0; unitsIdx < effectCount; unitsIdx++) {
        boolean idFound = false;
        for (int checkIdx = 0; checkIdx < idxList; checkIdx++)
            if (aMatrix[checkIdx] == effects2[unitsIdx][2])
                idFound = true;

        if (!idFound && effects2[unitsIdx][2] < 4
                && effects2[unitsIdx][2] > 0) {
            aMatrix[idxList] = effects2[unitsIdx][2];
            idxList++;
        } else if (!idFound && effects2[unitsIdx][2] > 0) {
            for (int checkIdx = 0; checkIdx < idxList2; checkIdx++)
                if (bMatrix[checkIdx] == effects2[unitsIdx][2])
                    idFound = true;

            if (!idFound) {
                bMatrix[idxList2] = effects2[unitsIdx][2];
                idxList2++;
            }
        }
    }
    for (int objIdx = 0; objIdx < unitCount; objIdx++) {
        boolean foundObjectId = false;
        for (int checkIdx = 0; checkIdx < idxList; checkIdx++)
            if (aMatrix[checkIdx] == objectData[objIdx][4])
                foundObjectId = true;

        if (!foundObjectId && objectData[objIdx][4] < 4
                && objectData[objIdx][4] > 0) {
            aMatrix[idxList] = objectData[objIdx][4];
            idxList++;
        } else if (!foundObjectId && objectData[objIdx][4] > 0) {
            for (int checkIdx = 0; checkIdx < idxList2; checkIdx++)
                if (bMatrix[checkIdx] == objectData[objIdx][4])
                    foundObjectId = true;

            if (!foundObjectId) {
                bMatrix[idxList2] = objectData[objIdx][4];
                idxList2++;
            }
        }
    }
    for (int outerIdx = 0; outerIdx < idxList; outerIdx++)
        for (int innerIdx = 0; innerIdx < idxList; innerIdx++)
            if (outerIdx != innerIdx) {
                boolean queueHasValue = false;
                for (int queueIdx = 0; queueIdx < nextId; queueIdx++)
                    if (cMatrix[queueIdx] == matrix[aMatrix[outerIdx]][aMatrix[innerIdx]])
                        queueHasValue = true;

                if (!queueHasValue) {
                    cMatrix[nextId] = matrix[aMatrix[outerIdx]][aMatrix[innerIdx]];
                    nextId++;
                }
            }

    for (int fillIdx = 0; fillIdx < idxList2; fillIdx++) {
        boolean outIdFound = false;
        for (int outIdx = 0; outIdx < nextId; outIdx++)
            if (cMatrix[outIdx] == bMatrix[fillIdx])
                outIdFound = true;

        if (!outIdFound) {
            cMatrix[nextId] = bMatrix[fillIdx];
            nextId++;
        }
    }
    // Slot 0 stays 0, slots 1 to idxList hold the small ids, and the combined ids follow. For
    // example, small ids {1,2} with two distinct matrix values give a length of 5.
    this.depthKeys = new int[idxList + nextId + 1];
    for (int outIdx = 1; outIdx <= idxList; outIdx++)
        this.depthKeys[outIdx] = aMatrix[outIdx - 1];

    for (int outIdx = 0; outIdx < nextId; outIdx++)
        this.depthKeys[(outIdx + idxList) + 1] = cMatrix[outIdx];
}

private static void resetCounter() {
    paused = 0;
}

/**
 * Requires killCount above zero. It counts the starting value ([17]) of every live unit whose
 * state [4] is not 2, 3, 13 or 14. For example, 7 of 9 gives 77, since integer division truncates.
 */
public static void computeProgress() {
    int killed = 0;
    for (int unitIdx = 0; unitIdx < 15; unitIdx++)
        if (unitStats[unitIdx][10] > 0
                && (unitStats[unitIdx][4] != 13)
                && (unitStats[unitIdx][4] != 14)
                && (unitStats[unitIdx][4] != 2)
                && (unitStats[unitIdx][4] != 3)) {
            killed += unitStats[unitIdx][17];
        }
    progressPercent = ((killed * 100) / killCount);
}

private void buildLayers() {
    int actorFrame = 0;
    if (firstFrame)
        actorFrame = 136;
    else
        actorFrame = 135;
    actorGrid = new Sprite[12][];
    this.frameSets = new PackedSprite[12];
    this.animators = new Sprite2[12][];
    // Layer 1+n draws depth key n, so depthKeys can have at most 11 entries to fit the 12 layers.
    for (int stageIdx = 0; stageIdx < this.depthKeys.length; stageIdx++) {
        actorGrid[1 + stageIdx] = Resources.loadSprites(
                7169,
                Resources.lookupRange(sizes[this.depthKeys[stageIdx]]));
        this.frameSets[1 + stageIdx] = Resources.loadFrameSet(7168);
        this.frameSets[1 + stageIdx].parts =  actorGrid[1 + stageIdx];
        this.animators[1 + stageIdx] = new Sprite2[15];
        for (int actorIdx = 0; actorIdx < 15; actorIdx++) {
            this.animators[1 + stageIdx][actorIdx] = new Sprite2();
            this.animators[1 + stageIdx][actorIdx].frameSet = this.frameSets[1 + stageIdx];
            this.animators[1 + stageIdx][actorIdx].setAnimation(actorFrame);
        }
        Resources.release();
    }
    // killCount is the sum of every unit's starting value. resetAllState zeroed it at step 1, so
    // it must be added here only once per load.
    for (int unitsIdx = 0; unitsIdx < effectCount; unitsIdx++)
        killCount += effects2[unitsIdx][3];
}

private void buildItemLayers() {
    // Item layers start at 9, so frameTypeCount must stay at 3 or less to fit the 12 layers.
    for (int frameIdx = 0; frameIdx < frameTypeCount; frameIdx++) {
        actorGrid[9 + frameIdx] = Resources.loadSprites(
                8193,
                Resources.lookupRange(offsets[frameTypes[frameIdx]]));
        this.frameSets[9 + frameIdx] = Resources.loadFrameSet(8192);
        this.frameSets[9 + frameIdx].parts =  actorGrid[9 + frameIdx];
        // Indexed by object number; entries for objects of other types stay null.
        this.animators[9 + frameIdx] = new Sprite2[unitCount];
        for (int itemIdx = 0; itemIdx < unitCount; itemIdx++)
            if (objectData[itemIdx][8] == 1
                    && frameTypes[frameIdx] == objectData[itemIdx][4]) {
                // Rewriting [8] away from 1 means each object is claimed by the first matching
                // frame type only.
                objectData[itemIdx][8] = 10 + frameIdx;
                if (objectData[itemIdx][3] == 0) {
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
    // Layer 0 holds active entries, then background items, then objects, in that order; each loop
    // subtracts the earlier counts to reach its source row. Backgrounds with [4] nonzero and
    // objects with [5] nonzero get no animator.
    this.animators[0] = new Sprite2[activeCount2 + backgroundCount + unitCount];
    for (int activeIdx = 0; activeIdx < activeCount2; activeIdx++) {
        this.animators[0][activeIdx] = new Sprite2();
        this.animators[0][activeIdx].frameSet = this.frameSets[0];
        this.animators[0][activeIdx].setAnimation(activeEntries[activeIdx][3]);
    }
    for (int backgroundIdx = activeCount2; backgroundIdx < activeCount2
            + backgroundCount; backgroundIdx++)
        if (backgroundItems[backgroundIdx - activeCount2][4] == 0) {
            this.animators[0][backgroundIdx] = new Sprite2();
            this.animators[0][backgroundIdx].frameSet = this.frameSets[0];
            this.animators[0][backgroundIdx].setAnimation(backgroundItems[backgroundIdx - activeCount2][3]);
        }
    for (int objectIdx = activeCount2 + backgroundCount; objectIdx < activeCount2
            + backgroundCount + unitCount; objectIdx++)
        if (objectData[objectIdx - (activeCount2 + backgroundCount)][5] == 0) {
            this.animators[0][objectIdx] = new Sprite2();
            this.animators[0][objectIdx].frameSet = this.frameSets[0];
            this.animators[0][objectIdx].setAnimation(objectData[objectIdx
                                                      - (activeCount2 + backgroundCount)][3]);

        }
    this.behaviors.targetSprite = new Sprite2();
    this.behaviors.targetSprite.frameSet = this.frameSets[0];
    this.behaviors.targetSprite.setAnimation(144);
    this.behaviors.targetSprite.setFrame(0);
    Resources.release();
}

/**
 * All counts are zeroed and the tables reallocated before loadLevel runs. The swap and sorts that
 * follow must come after loading.
 */
private void resetLayout() {
    activeCount2 = 0;
    backgroundCount = 0;
    effectCount = 0;
    effectCount2 = 0;
    barrierCount = 0;
    unitCount = 0;
    frameTypeCount = 0;
    frameTypes = new int[5];
    frameOffsets = new int[10];
    frameOffsetCount = 0;
    GameScreen.levelData = new int[2][5];
    GameScreen.levelIndex = 0;
    loadLevel(codes[currentIndex]);
    swapUnits();
    sortGateTable();
    sortEntryTable();
    sortSlotTable();
    resetRoute();
}

/**
 * Swaps objectData row i with row frameOffsets[i] in turn, so later swaps see the result of
 * earlier ones. For example, frameOffsets {3} exchanges rows 0 and 3.
 */
private static void swapUnits() {
    for (int swapIdx = 0; swapIdx < frameOffsetCount; swapIdx++) {
        int[] temp = new int[9];
        for (int fieldIdx = 0; fieldIdx < 9; fieldIdx++)
            temp[fieldIdx] = objectData[swapIdx][fieldIdx];

        for (int fieldIdx = 0; fieldIdx < 9; fieldIdx++)
            objectData[swapIdx][fieldIdx] = objectData[frameOffsets[swapIdx]][fieldIdx];

        for (int fieldIdx = 0; fieldIdx < 9; fieldIdx++)
            objectData[frameOffsets[swapIdx]][fieldIdx] = temp[fieldIdx];

    }
}
}
