import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends GameCanvas implements Tables {
    public static int difficulty = 2;
    public static Image sheetImage;
    public static int score;
    public static TileLayer[][] tileLayers;
    public TileLayer[] foreground;
    public TileLayer[] background;
    /**
     * Rows 0 to 14 are walked by every unit loop, so at least 15 rows are needed.
     */
    public static int[][] unitStats;
    public int[][] arcInfo = new int[50][2];
    public byte[][] jadTags;
    public int drawCount = 0;
    public static int levelIndex = 0;
    public static int[][] startPoints;
    public static int startPointCount = 0;
    public static int[][] platforms;
    public static int platformCount = 0;
    public static int[][] switches;
    public static int switchCount = 0;
    public static int[][] triggers;
    public static int triggerCount = 0;
    public static int[][] gates;
    public static int gateCount = 0;
    public static int totalUnits;
    public static int spawnedCount = 0;
    public static int savedCount = 0;
    public static boolean sequencePlaying;
    public static boolean waitingToStart = true;
    public boolean keepSlots = false;
    public int[] slots;
    public int slotCount = 0;
    public static int currentDialog = -1;
    public static boolean dialogOpen = false;
    public static boolean finishing = false;
    public static boolean updatesFrozen = false;
    public static int[] counters = new int[10];
    public static int[] dialogShown;
    public Animator[][] members;
    public FrameSet[] frameSets;
    public FrameSet effectFrames;
    public Scene hud;
    public int sequenceId = 0;
    public static int menuIndex;
    public int[] itemIds;
    public static int targetX;
    public static int targetY;
    private Random random;
    public TileMap tileMap;
    public static int[][] boundPoints;
    public static int pushSpeedX;
    public static int pushSpeedY;
    public static boolean levelOver;
    public static boolean levelWon;
    public boolean transformDone = false;
    public boolean playerReady = false;
    public Graphics screenGraphics;
    public static int playerUnit;
    public static int cameraX;
    public static int cameraY;
    public static boolean playerShattered;
    public static int frameTick;
    public static int mapWidth;
    public static int mapHeight;

    // Reorders the switch table by the index stored in column 4.
    private static void sortSwitches() {
        // Column 4 must hold each value 0..switchCount-1 exactly once. A repeat overwrites a row
        // and leaves another row all zero, and a value outside that range throws. Rows go through
        // a copy because sorting in place would overwrite rows not yet read.
        int[][] sorted = new int[switchCount][5];
        for (int index = 0; index < switchCount; index++) {
            sorted[switches[index][4]][0] = switches[index][0];
            sorted[switches[index][4]][1] = switches[index][1];
            sorted[switches[index][4]][2] = switches[index][2];
            sorted[switches[index][4]][3] = switches[index][3];
            sorted[switches[index][4]][4] = switches[index][4];
        }
        for (int index = 0; index < switchCount; index++) {
            switches[index][0] = sorted[index][0];
            switches[index][1] = sorted[index][1];
            switches[index][2] = sorted[index][2];
            switches[index][3] = sorted[index][3];
            switches[index][4] = sorted[index][4];
        }
    }

    // Reorders the gate table by the index stored in column 3.
    private static void sortGates() {
        // Column 3 must hold each value 0..gateCount-1 exactly once, for the same reasons as the
        // switch sort.
        int[][] sorted = new int[gateCount][4];
        for (int index = 0; index < gateCount; index++) {
            sorted[gates[index][3]][0] = gates[index][0];
            sorted[gates[index][3]][1] = gates[index][1];
            sorted[gates[index][3]][2] = gates[index][2];
            sorted[gates[index][3]][3] = gates[index][3];
        }
        for (int index = 0; index < gateCount; index++) {
            gates[index][0] = sorted[index][0];
            gates[index][1] = sorted[index][1];
            gates[index][2] = sorted[index][2];
            gates[index][3] = sorted[index][3];
        }
    }

    // Reorders the trigger table so that each pair sits at (column 4) * 2 + (column 5).
    private static void sortTriggers() {
        int[][] sorted = new int[triggerCount][6];
        for (int index = 0; index < triggerCount; index++) {
            // The slot is (column 4) * 2 + (column 5), so column 4 must run 0..triggerCount/2-1
            // and column 5 must be 0 or 1; any other value indexes outside the array or leaves a
            // row of zeros.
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

    public final void drawString(Graphics graphics, String text, int x, int y, int width, int anchor, int style, int color) {
        if (anchor == 17) {
            drawText(graphics, text, 64, x, y, width, anchor, style, color);
            return;
        }
        drawText(graphics, text, 10, x, y, width, anchor, style, color);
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

    public final short randomRange(int min, int max) {
        // nextInt() % span can be negative, so abs() keeps the offset in 0..span-1. For example,
        // min 3 and max 7 give span 5 and results 3..7. max must be at least min.
        return (short) (abs(random.nextInt() % (max + 1 - min)) + min);
    }

    public final int tileAt(int column, int row) {
        // Cells outside the map read as tile 0.
        if (column < mapWidth && column >= 0 && row < mapHeight && row >= 0) {
            return tileMap.getTile(column, row);
        }
        return 0;
    }

    private void drawMarkers(Graphics graphics) {
        // Cleared each frame, so markers draw only while something sets the flag again.
        Scene.markersVisible = false;
        for (int marker = 0; marker < Scene.markerCount; marker++) {
            int count = Scene.markers[marker][4];
            if (Scene.markers[marker][3] == 2) {
                for (int step = 0; step < count; step++) {
                    int drawX = Scene.markers[marker][0] - cameraX;
                    // Type 2 stacks frames upward and anything else stacks them downward, 10
                    // pixels apart. For example, count 3 gives y offsets -30, -20, -10 or +10,
                    // +20, +30.
                    int drawY = Scene.markers[marker][1] - cameraY - 10 - (count - 1 - step) * 10;
                    int frame = Scene.markers[marker][2];
                    frameSets[0].drawFrame(graphics, frame, drawX, drawY, 0);
                }
            } else {
                for (int step = 0; step < count; step++) {
                    int drawX = Scene.markers[marker][0] - cameraX;
                    int drawY = Scene.markers[marker][1] - cameraY + 10 + step * 10;
                    int frame = Scene.markers[marker][2];
                    frameSets[0].drawFrame(graphics, frame, drawX, drawY, 0);
                }
            }
        }
    }

    private void drawGame(Graphics graphics) {
        // The goal is only taken during play, not during the start prompt, a sequence or a dialog.
        if (isGoalReached() && !waitingToStart && !sequencePlaying && !dialogOpen) {
            finishLevel();
            resetInput();
        }
        if (waitingToStart) {
            drawIntroView(graphics);
        } else {
            drawPlayView(graphics);
        }
        mergeUnits();
        for (int unit = 0; unit < 15; unit++) {
            if (unitStats[unit][10] != 0 && unitStats[unit][4] != 3) {
                advanceUnit(unit);
            }
        }
        hud.update();
        updateScroll();
        updateItems();
        drawMapLayer(graphics, cameraX, cameraY, 6, frameTick);
        drawObjectLayer(graphics, cameraX, cameraY, 6, frameTick);
        if (Scene.markersVisible) {
            drawMarkers(graphics);
        }
        // A ready player is drawn between layers 6 and 7. Before that, or during a sequence, the
        // player is drawn after layer 7, on top.
        if (playerReady && !sequencePlaying) {
            drawPlayerLayer(graphics, cameraX, cameraY, frameTick);
        }
        if (sequencePlaying) {
            hud.drawSequence(sequenceId, graphics);
        }
        drawMapLayer(graphics, cameraX, cameraY, 7, frameTick);
        drawObjectLayer(graphics, cameraX, cameraY, 7, frameTick);
        if (!playerReady || sequencePlaying) {
            drawPlayerLayer(graphics, cameraX, cameraY, frameTick);
        }
        drawCount = 0;
        if (waitingToStart) {
            // Blinking prompt while waiting to start
            if (hud.blinkTimer++ > 20) {
                hud.blinkTimer = 0;
            } else if (hud.blinkTimer < 15) {
                drawCaption(graphics, getText(96), 64, 83, 17, 1);
            }
        }
        hud.draw(graphics);
        // Slots are rebuilt every frame unless keepSlots is set.
        if (!keepSlots) {
            slots = new int[Scene.slotTotal];
            slotCount = 0;
        }
        // While a dialog is open, contact checks and state updates are skipped, so units hold
        // still.
        if (dialogOpen) {
            hud.drawDialog(graphics);
            return;
        }
        // Markers are cleared before the contact pass of each frame.
        if (!updatesFrozen) {
            Scene.markerCount = 0;
            for (int unit = 0; unit < 15; unit++) {
                if (unitStats[unit][10] != 0 && unitStats[unit][4] != 3) {
                    checkUnitContacts(unit);
                    updateState(unit);
                }
            }
        }
    }

    // Joins any two touching blobs into the larger one.
    private void mergeUnits() {
        for (int unit = 0; unit < 15; unit++) {
            // Only live blobs (size above 0) outside states 2, 3, 13, 14 and 15 can merge.
            if (unitStats[unit][10] > 0 && unitStats[unit][4] != 13 && unitStats[unit][4] != 14 && unitStats[unit][4] != 2 && unitStats[unit][4] != 3 && unitStats[unit][4] != 15) {
                for (int other = 0; other < 15; other++) {
                    // The unit's size is checked again because an earlier pass of this inner loop
                    // may already have absorbed it.
                    if (unit != other && unitStats[unit][10] > 0 && unitStats[other][10] > 0 && unitStats[other][4] != 13 && unitStats[other][4] != 14 && unitStats[other][4] != 2
                            && unitStats[other][4] != 3 && unitStats[other][4] != 15) {
                        // On equal sizes, other becomes the larger and unit the smaller, so the
                        // two always differ.
                        int larger = unitStats[other][10] >= unitStats[unit][10] ? other : unit;
                        int smaller = unitStats[other][10] < unitStats[unit][10] ? other : unit;
                        int largeWidth = getBlobSize(unitStats[larger][10], 0);
                        int largeHeight = getBlobSize(unitStats[larger][10], 1);
                        computeBounds(unitStats[larger][1] - cameraX, unitStats[larger][2] - cameraY - (largeHeight + 2), largeWidth, largeHeight);
                        int largeX = boundPoints[3][0];
                        int largeY = boundPoints[6][1];
                        // The smaller blob's box is padded by 2 on each side, so blobs merge
                        // slightly before they touch.
                        int smallWidth = getBlobSize(unitStats[smaller][10], 0) + 2;
                        int smallHeight = getBlobSize(unitStats[smaller][10], 1) + 2;
                        computeBounds(unitStats[smaller][1] - cameraX, unitStats[smaller][2] - cameraY - (smallHeight + 2), smallWidth, smallHeight);
                        int smallX = boundPoints[3][0];
                        int smallY = boundPoints[6][1];
                        if (distance(largeX, smallX) < largeWidth + smallWidth && distance(largeY, smallY) < largeHeight + smallHeight) {
                            // The larger blob's bounds are rebuilt with the smaller box's size, so
                            // the sector reflects where the small blob sits around it.
                            computeBounds(unitStats[larger][1] - cameraX, unitStats[larger][2] - cameraY - (smallHeight + 2), smallWidth, smallHeight);
                            int sector = getSector(smallX, smallY);
                            unitStats[larger][0] = mergedAnimRef(unitStats[larger][10], unitStats[smaller][10], sector);
                            // Sizes add and are then clamped to 40, while column 17 adds without a
                            // cap. The absorbed unit becomes state 3 with size 0.
                            unitStats[larger][10] = unitStats[larger][10] + unitStats[smaller][10];
                            unitStats[larger][17] = unitStats[larger][17] + unitStats[smaller][17];
                            unitStats[smaller][10] = 0;
                            unitStats[smaller][4] = 3;
                            unitStats[smaller][17] = 0;
                            if (unitStats[larger][10] > 40) {
                                unitStats[larger][10] = 40;
                            }
                            // Control follows the merged blob when the player was either part.
                            if (playerUnit == larger || playerUnit == smaller) {
                                playerUnit = larger;
                            }
                            unitStats[larger][16] = mergeLayer(unitStats[larger][16], unitStats[smaller][16]);
                            members[1 + unitStats[larger][16]][larger].setAnimation(unitStats[larger][0]);
                        }
                    }
                }
            }
        }
    }

    private static int getStrategicIndex(int val, int lower, int upper) {
        if (val < lower) {
            return 0;
        }
        if (val > upper) {
            return 2;
        }
        return 1;
    }

    private static int evaluateBox(int index) {
        return index;
    }

    // Picks the merge animation from both sizes and the side on which the blobs met.
    private static int mergedAnimRef(int first, int second, int sector) {
        // Sectors 0 to 3 swap the two sizes, so the lookup reads the same pair from either side.
        if (sector <= 3) {
            int swap = second;
            second = first;
            first = swap;
        }
        // Each size is stepped down in units of 20. For example, first 20 and second 40 give (5 -
        // 1) * 5 + (5 - 2) = 23. Sizes stay at or below 40 because merges clamp them there.
        int ref = (5 - first / 20) * 5 + (5 - second / 20);
        // Sectors 3 and 5 add 198, 1 and 7 add 223, 2 and 6 add 248, 0 and 8 add 273. The centre
        // sector 4 adds nothing.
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

    private int getSector(int x, int y) {
        // Column band (0 to 2) plus row band times 3 gives a sector from 0 to 8 on a 3 by 3 grid,
        // with 4 as the centre.
        return getStrategicIndex(x, boundPoints[4][0], boundPoints[2][0]) + getStrategicIndex(y, boundPoints[5][1], boundPoints[7][1]) * 3;
    }

    public static int applyRate(int rate, int value, int elapsed) {
        // Integer division truncates. For example, rate 50, value 200 and elapsed 400 give 200 -
        // 20 = 180.
        return value - rate * elapsed / 1000;
    }

    private static int compute_curBall(int ref) {
        return 0;
    }

    // Columns: 0 animation, 1/2 position, 3 direction, 4 state, 5/6 velocity,
    // 7/8 previous position, 10 size, 16 layer, 17 value.
    private void initUnit(int unit, int state, int size, int direction, int velocityX, int velocityY, int x, int y, int layer, int value) {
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
        // The previous position starts equal to the position, so the first move has no
        // carried-over offset.
        unitStats[unit][7] = x;
        unitStats[unit][8] = y;
        members[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
    }

    private void setDirectionAnim(int unit) {
        int direction;
        // Directions 0, 1, 3 and 2 pick offsets 10, 15, 20 and 25. Any other direction, such as
        // -1, keeps the current animation.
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

    public static void resetDialogs() {
        for (int index = 0; index < dialogShown.length; index++) {
            dialogShown[index] = 0;
        }
        // Dialog 9 is always marked shown, so a trigger never opens it. dialogShown needs at least
        // 10 entries.
        dialogShown[9] = 1;
    }

    // Triggers come in pairs: the first entry is the area, the second the dialog position.
    public final void checkTriggers(int unit, int mode) {
        // Relies on the trigger sort: entry 2n is the area and 2n+1 the dialog position. With an
        // odd triggerCount the last entry is never read. Column 4 set to -1 marks a spent pair.
        for (int pair = 0; pair < triggerCount >> 1; pair++) {
            int area = pair << 1;
            int target = area + 1;
            if (triggers[area][4] != -1) {
                // The area is a 60 by 60 box centred on the trigger point, tested against the
                // unit's previous position (columns 7 and 8).
                boolean inside = isInside(triggers[area][0] - 30, triggers[area][1] - 30, 60, 60, unitStats[unit][7], unitStats[unit][8]);
                if (mode == 1) {
                    if (inside && Scene.inputMode != 1) {
                        currentDialog = triggers[area][3];
                        if (dialogShown[currentDialog] == 0 && jadTags[levelIndex][2] != 1 && Scene.dialogsEnabled) {
                            // Ends the loop, so at most one dialog opens per call.
                            pair = triggerCount >> 1;
                            dialogOpen = true;
                            hud.dialogX = triggers[target][0];
                            hud.dialogY = triggers[target][1];
                            resetInput();
                            Scene.dialogLine = 0;
                        }
                    }
                } else if (inside && Scene.inputMode != 1) {
                    triggers[area][4] = -1;
                    triggers[target][4] = -1;
                }
            }
        }
    }

    private static int proportion(int value, int total, int part) {
        // For example, value 30, total 40 and part 20 give 15. total must not be zero.
        return value * part / total;
    }

    private static int ratio(int divisor, int factor, int value) {
        return value * factor / divisor;
    }

    // Splits an amount between two shares; any remainder is handed out so nothing is lost.
    private int splitSizes(int total, int amount, int first, int second) {
        // The inner ratio turns each share into a whole percentage of total, which must not be
        // zero. For example, total 30, amount 20 and shares 10 and 20 give 33% and 66%, so 6 and
        // 13. The missing 1 goes to the larger share, giving 6 and 14.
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
        return packSplit(firstShare, secondShare);
    }

    private void updateState(int unit) {
        switch (unitStats[unit][4]) {
            case 0:
            case 1:
            case 9:
            case 18:
                if (!checkDrop(unit)) {
                    // A blocked move snaps back to the previous position.
                    if (!tryMove(unit)) {
                        unitStats[unit][1] = unitStats[unit][7];
                        unitStats[unit][2] = unitStats[unit][8];
                    }
                    if (playerReady && unit == playerUnit) {
                        checkTriggers(unit, 1);
                    }
                    if (!waitingToStart && unit == playerUnit) {
                        hud.drawUnitInfo(unit, screenGraphics);
                        return;
                    }
                    break;
                }
                // A drop puts the unit into the falling state with speed 0 and gravity 2, at its
                // previous position.
                unitStats[unit][4] = 13;
                unitStats[unit][14] = 0;
                unitStats[unit][15] = 2;
                unitStats[unit][1] = unitStats[unit][7];
                unitStats[unit][2] = unitStats[unit][8];
                onUnitDrop();
                setDirectionAnim(unit);
                if (unitStats[unit][9] == -1) {
                    unitStats[unit][3] = -1;
                }
                members[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
                return;
            case 2:
            case 12:
                {
                    // Speed grows by column 15 each frame. A player more than 128 pixels below
                    // cameraY loses the level, while any other unit is removed.
                    unitStats[unit][2] += unitStats[unit][14];
                    unitStats[unit][14] += unitStats[unit][15];
                    if (unit == playerUnit && unitStats[unit][2] - cameraY > 128) {
                        levelOver = true;
                        levelWon = false;
                    } else if (unitStats[unit][2] - cameraY > 128) {
                        unitStats[unit][4] = 3;
                        unitStats[unit][10] = 0;
                    }
                    int frame = members[1 + unitStats[unit][16]][unit].getFrame();
                    int boxCount = frameSets[1 + unitStats[unit][16]].getBoxCount(frame);
                    int supported = 0;
                    int required = boxCount;
                    for (int box = 0; box < boxCount; box++) {
                        int[] rect = new int[5];
                        frameSets[1 + unitStats[unit][16]].getBox(frame, 0, rect, box);
                        int offsetX = rect[0];
                        int offsetY = rect[1];
                        // Offsets are added before the shift, giving 16-pixel tile coordinates.
                        int tile = evaluateBox(tileAt(unitStats[unit][1] + offsetX >> 4, unitStats[unit][2] + offsetY >> 4));
                        // Once column 9 is -1, only tile 13 counts as support. Otherwise tiles 5
                        // to 13 support, and any other tile switches column 9 to -1.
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
                    // Direction 2 only when every box is supported, otherwise -1.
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
            case 8:
                if (members[1 + unitStats[unit][16]][unit].getTicks() >= Scene.animLength(unitStats[unit][0])) {
                    // A blob above 20 sheds a new size-20 blob at its first box offset. A blob of
                    // 20 or less shatters whole into state 14.
                    if (unitStats[unit][10] > 20) {
                        // Split off a new blob of size 20
                        int spawned = findFreeUnit();
                        printLine("New mercury created ");
                        unitStats[spawned][10] = 20;
                        unitStats[spawned][4] = 13;
                        unitStats[spawned][0] = 4;
                        int frame = members[1 + unitStats[unit][16]][unit].getFrame();
                        int[] rect = new int[5];
                        frameSets[1 + unitStats[unit][16]].getBox(frame, 0, rect, 0);
                        int offsetX = rect[0];
                        int offsetY = rect[1];
                        unitStats[spawned][1] = unitStats[unit][1] + offsetX;
                        unitStats[spawned][2] = unitStats[unit][2] + offsetY;
                        unitStats[spawned][16] = unitStats[unit][16];
                        unitStats[spawned][7] = unitStats[spawned][1];
                        unitStats[spawned][8] = unitStats[spawned][2];
                        unitStats[spawned][3] = unitStats[unit][3];
                        unitStats[spawned][9] = unitStats[unit][9];
                        unitStats[spawned][14] = 4;
                        unitStats[spawned][15] = 2;
                        unitStats[spawned][8] = unitStats[spawned][2];
                        printLine("Spr to load ::" + unitStats[spawned][0]);
                        members[1 + unitStats[spawned][16]][spawned].setAnimation(unitStats[spawned][0]);
                        spawnedCount++;
                        // Column 17 loses the share that matches 20 of the current size. For
                        // example, value 30 at size 40 loses 15.
                        unitStats[unit][17] -= proportion(unitStats[unit][17], unitStats[unit][10], 20);
                        unitStats[unit][10] -= 20;
                        unitStats[unit][4] = 0;
                        unitStats[unit][0] = getAnimRef(unit, 0);
                        members[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
                        // With column 12 at 1, the parent is pushed against its facing: directions
                        // 0 and 1 give -x and +x, directions 2 and 3 give -y and +y.
                        if (unitStats[unit][12] == 1) {
                            if (unitStats[unit][3] == 0) {
                                unitStats[unit][5] = -pushSpeedX;
                            } else if (unitStats[unit][3] == 2) {
                                unitStats[unit][6] = -pushSpeedY;
                            } else if (unitStats[unit][3] == 3) {
                                unitStats[unit][6] = pushSpeedY;
                            } else if (unitStats[unit][3] == 1) {
                                unitStats[unit][5] = pushSpeedX;
                            }
                        }
                    } else {
                        detachUnit(unit);
                        if (unit == playerUnit) {
                            playerShattered = true;
                        }
                        unitStats[unit][10] = 20;
                        unitStats[unit][4] = 14;
                        unitStats[unit][14] = 4;
                        unitStats[unit][15] = 2;
                        setDirectionAnim(unit);
                        members[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
                    }
                } else {
                    // While the animation runs, the unit does not move.
                    unitStats[unit][5] = 0;
                    unitStats[unit][6] = 0;
                }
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
                // moveByVelocity works on columns 7 and 8, and the result is copied back to the
                // position.
                unitStats[unit][7] = unitStats[unit][1];
                unitStats[unit][8] = unitStats[unit][2];
                moveByVelocity(unit);
                unitStats[unit][1] = unitStats[unit][7];
                unitStats[unit][2] = unitStats[unit][8];
                return;
            case 13:
                {
                    int frame = members[1 + unitStats[unit][16]][unit].getFrame();
                    int limit = compute_curBall(unitStats[unit][0]);
                    short step;
                    if ((step = members[1 + unitStats[unit][16]][unit].frameStep) + 1 < limit) {
                        frame++;
                        int boxCount = frameSets[1 + unitStats[unit][16]].getBoxCount(frame);
                        for (int box = 0; box < boxCount; box++) {
                            int[] rect = new int[5];
                            frameSets[1 + unitStats[unit][16]].getBox(frame, 0, rect, box);
                            int offsetX = rect[0];
                            int offsetY = rect[1];
                            if (getTileClass(unitStats[unit][7] + offsetX >> 4, unitStats[unit][8] + offsetY >> 4) < 3) {
                                unitStats[unit][3] = -1;
                                box = boxCount;
                            }
                        }
                        return;
                    }
                    break;
                }
            case 14:
                unitStats[unit][2] += unitStats[unit][14];
                unitStats[unit][14] += unitStats[unit][15];
                if (unit == playerUnit && unitStats[unit][2] - cameraY > 128) {
                    levelOver = true;
                    levelWon = false;
                    return;
                }
                // A non-player that falls off screen is removed, but its size is left as it was.
                if (unit != playerUnit && unitStats[unit][2] - cameraY > 128) {
                    unitStats[unit][4] = 3;
                    return;
                }
                break;
            case 15:
                // Kept true on every frame of this state, and only the player's finished animation
                // ends the level as won.
                sequencePlaying = true;
                finishing = true;
                if (unit == playerUnit && members[1 + unitStats[unit][16]][unit].getTicks() >= Scene.animLength(unitStats[unit][0])) {
                    levelOver = true;
                    sequencePlaying = false;
                    levelWon = true;
                    finishing = false;
                    return;
                }
                break;
            case 16:
                if (members[1 + unitStats[unit][16]][unit].getTicks() >= Scene.animLength(unitStats[unit][0])) {
                    // The finished transform makes the player ready and idle.
                    transformDone = true;
                    unitStats[unit][0] = getAnimRef(unit, 0);
                    members[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
                    unitStats[unit][4] = 0;
                    playerReady = true;
                    return;
                }
                break;
            case 17:
                // The unit stays in state 17, so each time animation 135 runs out it is set again.
                if (members[1 + unitStats[unit][16]][unit].getTicks() >= Scene.animLength(unitStats[unit][0])) {
                    unitStats[unit][0] = 135;
                    members[1 + unitStats[unit][16]][unit].setAnimation(unitStats[unit][0]);
                    unitStats[unit][4] = 17;
                }
                break;
            default:
                break;
        }
    }
}
