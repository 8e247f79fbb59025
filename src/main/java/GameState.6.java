import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Class: GameState
// Superclass: GameCanvas
// Interfaces: Tables
public final class GameState extends GameCanvas implements Tables {
    // Fields
    public static int menuState = 2;
    public static int currentLayer = 2;
    public static Image spriteSheet;
    public static int activeCount;
    public static int cursor2;
    public static Glyph[][] actorGrid;
    public Glyph[] actors;
    public Glyph[] effects;
    /**
     * Per-unit rows: 1 and 2 hold the point paintFollowCamera centres on, 3 the direction (0 and 1
     * push x negative and positive, 2 and 3 push y), 5 and 6 the x and y speed, and 12 a mode in
     * which 2 caps speed at 1.
     */
    public static int[][] unitStats;
    public int[][] pathPoints = new int[50][2];
    public int[] entityTimers;
    public int drawCount = 0;
    public static int currentIndex = 0;
    public static int[][] backgroundItems;
    public static int backgroundCount = 0;
    /**
     * Route rows hold {column 0, column 1, direction}. Only barrierCount rows are used, and they
     * loop.
     */
    public static int[][] barrierTable;
    public static int barrierCount = 0;
    public static int elapsedTime = 0;
    public static boolean firstFrame = true;
    public static boolean caught = false;
    public static boolean gameOver = false;
    public static boolean finished = false;
    public PackedSprite hud;
    public Cursor cursor;
    public GameScreen behaviors;
    public static boolean battleEnded;
    public static boolean enemyWiped;
    public static boolean confirmShown;
    public int phaseTicks = 0;
    public int highlightColor = 0;
    public static int boardWidth;
    public static int boardHeight;
    public static int lineHeight;
    public Bitmap camera;
    public static int[][] anchorPoints;
    public static int accelStep;
    public static int decelStep;
    public int softKeyAction = -1;
    public int leftSoftKey = -1;
    public int rightSoftKey = -1;
    public boolean[] enabledKeys;
    /**
     * Rises by 70 per counted frame; each 1000 becomes one second in bonusTotal.
     */
    public static int killCount2;
    public static int bonusTotal;
    public static int minTime;
    public boolean pausedFlag = false;
    public boolean cursorActive = false;
    public Graphics canvasGraphics;
    public static int exitIndex;
    /**
     * Top-left of the 128x128 view in world pixels, always kept within the map by clampCamera.
     */
    public static int cameraX;
    public static int cameraY;
    public static boolean exitFound;
    public static int lives;
    public int hitCount = 0;
    public int rectX;
    public int rectY;
    public int rectW;
    public int nextRouteX;
    public int nextRouteY;
    public static int mapWidth;
    public static int mapHeight;
    public static int bodyWidth;
    public static int bodyHeight;
    
    // Methods
    // Accelerates a unit along its direction (index 3) and lets the speed on the other axis settle back to zero.
    private static void updateSprite(final int unit, int maxSpeedX, int maxSpeedY) {
        // Mode 2 in column 12 caps both speeds at 1, whatever the caller passed.
        if (unitStats[unit][12] == 2) {
            maxSpeedX = 1;
            maxSpeedY = 1;
        }
        else if (unitStats[unit][12] == 1) {
        }
        switch (unitStats[unit][3]) {
            case 0: {
                // Speed grows by accelStep until it reaches the cap. A step that lands past the
                // cap is cut back only on the next call; with cap 4 and step 3 the speed goes 0,
                // -3, -6, then -4.
                if (unitStats[unit][5] > -maxSpeedX) {
                    unitStats[unit][5] += -GameState.accelStep;
                }
                else if (unitStats[unit][5] < -maxSpeedX) {
                    unitStats[unit][5] = -maxSpeedX;
                }
                // The cross-axis speed settles toward zero by 1 per call, and the call ends there.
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
                    unitStats[unit][5] += GameState.accelStep;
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
                // Vertical moves step y by decelStep, while x settles toward zero by accelStep per
                // call.
                if (unitStats[unit][6] > -maxSpeedY) {
                    unitStats[unit][6] += -GameState.decelStep;
                }
                else if (unitStats[unit][6] < -maxSpeedY) {
                    unitStats[unit][6] = -maxSpeedY;
                }
                if (unitStats[unit][5] < 0) {
                    unitStats[unit][5] += GameState.accelStep;
                    return;
                }
                if (unitStats[unit][5] > 0) {
                    unitStats[unit][5] -= GameState.accelStep;
                    return;
                }
                break;
            }
            case 3: {
                if (unitStats[unit][6] < maxSpeedY) {
                    unitStats[unit][6] += GameState.decelStep;
                }
                else if (unitStats[unit][6] > maxSpeedY) {
                    unitStats[unit][6] = maxSpeedY;
                }
                if (unitStats[unit][5] < 0) {
                    unitStats[unit][5] += GameState.accelStep;
                    return;
                }
                if (unitStats[unit][5] > 0) {
                    unitStats[unit][5] -= GameState.accelStep;
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Counts the lines text wraps into at width pixels, by the same rules drawWrappedText uses.
     */
    public final int countWrappedLines(final String text, final int width) {
        this.resetFont();
        GameState.cursor2 = 12;
        int lastLine = -1;
        final char[] chars = text.toCharArray();
        int length;
        // This sizes the break table as length * 7 / width plus 50 spare slots, so 200 characters
        // at width 100 give 64. width must be non-zero or this divides by zero.
        final int[] breaks = new int[(length = text.length()) * 7 / width + 50];
        final int[] lineWidths = new int[breaks.length - 1];
        // breaks[k + 1] holds the end index of line k and breaks[k] + 1 its start, so -1 makes
        // line 0 start at index 0. The delimiter at each break is never part of a drawn line.
        breaks[0] = -1;
        int lineWidth = 0;
        for (int pos = 0; pos < length; ++pos) {
            GameState.activeCount = this.charWidth(chars[pos]);
            if (chars[pos] != ' ' && chars[pos] != '^') {
                lineWidth += GameState.activeCount;
            }
            // a word ends at a space, a '^' (forced line break) or the end of the text
            if (pos == length - 1 || chars[pos] == ' ' || chars[pos] == '^') {
                // A word joins the current line only if the line, the word and an 8-pixel margin
                // still fit, and the width of the delimiter ending the word is charged to the
                // line. A word wider than width gets a line of its own and is never split.
                if (lastLine != -1 && lineWidths[lastLine] + lineWidth + 8 <= width) {
                    lineWidths[lastLine] += GameState.activeCount;
                }
                else {
                    ++lastLine;
                }
                lineWidths[lastLine] += lineWidth;
                breaks[lastLine + 1] = ((pos == length - 1) ? (pos + 1) : pos);
                lineWidth = 0;
                // After a '^' the line count is bumped, so the next word starts a fresh line.
                // chars is a private copy, so the caller's string is untouched.
                if (chars[pos] == '^') {
                    chars[pos] = ' ';
                    ++lastLine;
                }
            }
        }
        // Empty text returns 0.
        return lastLine + 1;
    }
    
    /**
     * Draws the wrapped lines starting from GameScreen.selectedIndex. x is the x coordinate, y the
     * top, and an anchor of -1, 17 or 20 picks the alignment.
     */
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
            GameState.activeCount = this.charWidth(chars[pos]);
            if (chars[pos] != ' ' && chars[pos] != '^') {
                lineWidth += GameState.activeCount;
            }
            if (pos == length - 1 || chars[pos] == ' ' || chars[pos] == '^') {
                if (lastLine != -1 && lineWidths[lastLine] + lineWidth + 8 <= width) {
                    lineWidths[lastLine] += GameState.activeCount;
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
        // selectedIndex is the first visible line and is held at no more than lastLine - maxLines.
        // With 10 lines (lastLine 9) and maxLines 3 it stops at 6, and the loop below draws lines
        // 6 to 9, which is maxLines + 1 rows.
        if (lastLine >= maxLines) {
            if (GameScreen.selectedIndex >= lastLine - maxLines) {
                GameScreen.selectedIndex = lastLine - maxLines;
            }
        }
        else {
            GameScreen.selectedIndex = 0;
        }
        // boardWidth carries the drawText anchor (20 is Graphics.TOP | Graphics.LEFT, 17 is
        // Graphics.TOP | Graphics.HCENTER) and boardHeight the x coordinate. Both are static, so
        // an anchor set by a '~' line carries over to later lines unless anchor is -1, 17 or 20.
        GameState.boardWidth = 20;
        GameState.boardHeight = x;
        for (int line = GameScreen.selectedIndex; line <= GameScreen.selectedIndex + maxLines; ++line) {
            if (anchor == -1) {
                font = 1;
                GameState.boardWidth = 20;
            }
            if (anchor == 17) {
                GameState.boardWidth = 17;
            }
            if (anchor == 20) {
                GameState.boardWidth = 20;
            }
            if (line < lastLine + 1 && line > -1) {
                sb.setLength(0);
                sb.insert(0, text.substring(breaks[line] + 1, breaks[line + 1]));
                if (sb.length() > 0) {
                    if (GameState.menuState == 8 || GameState.menuState == 9 || GameState.menuState == 5) {
                        // a leading '~' draws the line centred in font 1
                        if (sb.charAt(0) == '~') {
                            sb.deleteCharAt(0);
                            font = 1;
                            GameState.boardWidth = 17;
                        }
                        else {
                            font = 0;
                        }
                    }
                    // An explicit anchor of 17 or 20 overrides the centring a '~' line asked for.
                    if (anchor == 17) {
                        GameState.boardWidth = 17;
                    }
                    if (anchor == 20) {
                        GameState.boardWidth = 20;
                    }
                    // '#' is replaced by the application version
                    int index;
                    if (GameState.menuState == 9 && (index = sb.toString().indexOf('#')) > -1) {
                        sb.deleteCharAt(index);
                        // The version text goes at the end of the line, not where the '#' stood.
                        sb.append(super.midlet.getAppProperty("MIDlet-Version"));
                    }
                }
                // Rows are lineHeight apart, starting 10 pixels below y.
                this.drawText(graphics, sb.toString(), GameState.boardHeight, y + (line - GameScreen.selectedIndex) * GameState.lineHeight + 10, GameState.boardWidth, font);
            }
        }
        // Arrow 3 shows when more lines lie below and arrow 2 when lines lie above. Both sit at x
        // 64, drawn 6 pixels higher while caught in state 13.
        if (lastLine > maxLines) {
            if (GameScreen.selectedIndex < lastLine - maxLines) {
                int arrowY = 119;
                if (GameState.caught && GameState.menuState == 13) {
                    arrowY = 113;
                }
                this.behaviors.drawArrow(graphics, 3, 64, arrowY);
            }
            if (GameScreen.selectedIndex > 0) {
                int arrowY = 119;
                if (GameState.caught && GameState.menuState == 13) {
                    arrowY = 113;
                }
                this.behaviors.drawArrow(graphics, 2, 64, arrowY);
            }
        }
    }
    
    public final void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int font) {
        if (font == 0 || font == 1 || font == 2) {
            // Each glyph set is allocated once and then kept. Fonts 0, 1, 2 and every other value
            // except 5 share the set from allocate(10240); font 5 uses the set from
            // allocate(1024).
            if (this.actors == null) {
                this.actors = Resources.allocate(10240);
                Resources.release();
            }
            this.setGlyphs(this.actors);
        }
        else if (font == 5) {
            if (this.effects == null) {
                this.effects = Resources.allocate(1024);
                Resources.release();
            }
            this.setGlyphs(this.effects);
        }
        else {
            if (this.actors == null) {
                this.actors = Resources.allocate(10240);
                Resources.release();
            }
            this.setGlyphs(this.actors);
        }
        GameState.cursor2 = 11;
        this.drawString(graphics, text, x, y, anchor);
    }
    
    public final void setKeyAction(final int action) {
        // Any earlier action is cleared first, so once an action has been set, an action not
        // listed below leaves both soft keys at -1.
        if (this.softKeyAction > -1) {
            this.clearSoftKeys();
        }
        switch (action) {
            case 1: {
                // leftSoftKey and rightSoftKey are hud frame numbers that paintScreen paints at
                // the bottom-left and bottom-right corners; -1 draws nothing.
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
        // The value is stored through a byte cast; the actions handled above are all in 0 to 8.
        this.softKeyAction = (byte)action;
    }
    
    public final void clearSoftKeys() {
        this.leftSoftKey = -1;
        this.rightSoftKey = -1;
    }
    
    public final void repaintCanvas() {
        this.repaintNow();
    }
    
    public final boolean isExtraKeyHeld() {
        return this.enabledKeys[17];
    }
    
    private boolean isMenuKeyHeld() {
        return this.enabledKeys[9];
    }
    
    private boolean isSoftKeyHeld() {
        return this.enabledKeys[11];
    }
    
    private boolean isOkKeyHeld() {
        return this.enabledKeys[13];
    }
    
    private boolean isClearKeyHeld() {
        return this.enabledKeys[12];
    }
    
    private boolean isSelectKeyHeld() {
        return this.enabledKeys[15];
    }
    
    /**
     * Left reads as not held while key 9 is down. Right behaves the same way with key 15, and
     * action with key 12.
     */
    public final boolean isLeftHeld() {
        return !this.isMenuKeyHeld() && this.enabledKeys[2];
    }
    
    public final boolean isRightHeld() {
        return !this.isSelectKeyHeld() && this.enabledKeys[3];
    }
    
    public final boolean isUpHeld() {
        return this.enabledKeys[4];
    }
    
    public final boolean isDownHeld() {
        return this.enabledKeys[5];
    }
    
    public final boolean isFireHeld() {
        return this.enabledKeys[0];
    }
    
    public final boolean isBackHeld() {
        return this.enabledKeys[1];
    }
    
    public final boolean isActionHeld() {
        return !this.isClearKeyHeld() && this.enabledKeys[6];
    }
    
    // Draws a number of seconds as mm:ss.
    private void drawTime(final int seconds) {
        // Minutes and seconds under 10 get a leading zero, so 65 gives "01:05" and 75 gives
        // "01:15". The time is drawn in font 5, centred at (23, 116).
        if (seconds / 60 < 10 && seconds % 60 < 10) {
            this.drawText(this.canvasGraphics, new StringBuffer().append("0").append(seconds / 60).append(":0").append(seconds % 60).toString(), 23, 116, 17, 5);
        }
        else if (seconds / 60 < 10 && seconds % 60 >= 10) {
            this.drawText(this.canvasGraphics, new StringBuffer().append("0").append(seconds / 60).append(":").append(seconds % 60).toString(), 23, 116, 17, 5);
        }
        else {
            this.drawText(this.canvasGraphics, new StringBuffer().append(String.valueOf(seconds / 60)).append(":").append(seconds % 60).toString(), 23, 116, 17, 5);
        }
    }
    
    public final void updateTimer() {
        // With cursorActive clear, the full limit is drawn. With it set but pausedFlag clear,
        // "00:00" is drawn. Only with both set does the clock count. In the first two cases,
        // firstFrame suppresses drawing.
        if (!this.cursorActive) {
            if (!GameState.firstFrame) {
                this.drawTime(Tables.values[GameState.currentIndex]);
                return;
            }
        }
        else {
            if (!this.pausedFlag) {
                if (!GameState.firstFrame) {
                    this.drawText(this.canvasGraphics, "00:00", 23, 116, 17, 5);
                }
                return;
            }
            // accumulate 70 per frame; every 1000 counts as one more second
            if (!GameState.caught && !GameState.finished && !GameState.gameOver && GameState.bonusTotal <= Tables.values[GameState.currentIndex]) {
                // At 70 per frame a second takes 15 frames: after 15 frames the counter reaches
                // 1050, one second is added and 50 carries over. Counting stops while caught,
                // finished or game over, and once bonusTotal passes the level's limit.
                GameState.killCount2 += 70;
                if (GameState.killCount2 >= 1000) {
                    ++GameState.bonusTotal;
                    GameState.killCount2 -= 1000;
                }
            }
            // Draws the time left, values[currentIndex] minus the counted seconds, and keeps it in
            // minTime.
            this.drawTime(GameState.minTime = Tables.values[GameState.currentIndex] - GameState.bonusTotal);
        }
    }
    
    public final void paintScreen(final Graphics graphics) {
        try {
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
                    this.paintIntro(graphics);
                    break;
                }
                case 34: {
                    this.behaviors.drawStartMenu(graphics);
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
                    this.behaviors.drawInfoScreen(graphics);
                    break;
                }
                case 35: {
                    this.behaviors.drawDifficultyMenu(graphics);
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
                    this.behaviors.drawSoundMenu(graphics);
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
                    paintLayer(graphics);
                    // Back leaves the layer view for state 41 in game mode 1 and state 11
                    // otherwise. Returning here skips this frame's overlays.
                    if (this.isBackHeld()) {
                        if (GameScreen.gameMode == 1) {
                            menuState = 41;
                        }
                        else {
                            menuState = 11;
                        }
                        this.setKeyAction(1);
                        this.cursor.position = 0;
                        this.cursor.reset();
                        GameScreen.selectedIndex = 0;
                        this.repaintCanvas();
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
                    this.behaviors.drawSettingsMenu(graphics);
                    break;
                }
                case 22: {
                    this.behaviors.drawConfirmMenu(graphics);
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
            // These overlays are drawn after every screen; the soft keys stay hidden in states 12
            // and 14.
            if (GameState.caught && GameState.menuState == 13) {
                this.hud.paint(graphics, 1, 2, 126, 0);
            }
            if (this.leftSoftKey != -1 && GameState.menuState != 12 && GameState.menuState != 14) {
                this.hud.paint(graphics, this.leftSoftKey, 2, 126, 0);
            }
            if (this.rightSoftKey != -1 && GameState.menuState != 12 && GameState.menuState != 14) {
                this.hud.paint(graphics, this.rightSoftKey, 126, 126, 0);
            }
        }
        catch (Exception ex) {
            // Any exception ends this frame's drawing, overlays included, with one log line, and
            // does not propagate out of paint.
            printLine(new StringBuffer().append("Exception while paint ").append(ex.toString()).toString());
        }
    }
    
    private void paintIntro(final Graphics graphics) {
        GameScreen.drawBackground(graphics);
        // 64 / cursor2 needs cursor2 to be non-zero. With 11 or 12, the values the text routines
        // here leave, it comes to 5, and 19 + cursor2 comes to 30 or 31.
        this.drawTextBlock(graphics, this.getString(126), 108, 64 / GameState.cursor2, 19 + GameState.cursor2, 17, 0, 0);
        // Fire opens the address in an application property before moving on. Both fire and back
        // go to state 4 with soft-key action 2.
        if (this.isFireHeld()) {
            this.platformRequest(super.midlet.getAppProperty("UNITYGAMECATALOGURL"));
            GameState.menuState = 4;
            GameScreen.selectedIndex = 0;
            this.setKeyAction(2);
            this.repaintCanvas();
            return;
        }
        if (this.isBackHeld()) {
            GameState.menuState = 4;
            GameScreen.selectedIndex = 0;
            this.setKeyAction(2);
            this.repaintCanvas();
        }
    }
    
    // Moves the camera so that the target point sits in the middle of the 128x128 view.
    private void centerCameraOn(final int targetX, final int targetY, final int viewX, final int viewY, final int speed) {
        int newX = viewX;
        int newY = viewY;
        // Every branch here works out to newX = targetX - 64 and newY = targetY - 64, so the
        // target always ends up 64 pixels in from the view's top-left before clamping. For
        // example, a target at (200, 40) gives (136, -24), and the clamp then lifts y to 0.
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
        GameState.firstFrame = true;
        this.hitCount = 0;
        // barrierTable needs at least two rows. rectY follows column 0 and rectW column 1 of a
        // row, rectX takes column 2 (the direction paintRoute moves in), and nextRouteX/nextRouteY
        // take the next row's point.
        this.rectY = GameState.barrierTable[this.hitCount][0];
        this.rectW = GameState.barrierTable[this.hitCount][1];
        this.rectX = GameState.barrierTable[this.hitCount][2];
        this.nextRouteX = GameState.barrierTable[this.hitCount + 1][0];
        this.nextRouteY = GameState.barrierTable[this.hitCount + 1][1];
    }
    
    private void advanceRouteSegment() {
        // The rows form a loop: after the last row (barrierCount - 1) the route returns to row 0,
        // and from the last row the next point is row 0's. The current position is kept as it is
        // and not moved onto the row's point.
        if (this.hitCount == GameState.barrierCount - 1) {
            this.hitCount = 0;
        }
        else {
            ++this.hitCount;
        }
        this.rectX = GameState.barrierTable[this.hitCount][2];
        if (this.hitCount == GameState.barrierCount - 1) {
            this.nextRouteX = GameState.barrierTable[0][0];
            this.nextRouteY = GameState.barrierTable[0][1];
        }
        else {
            this.nextRouteX = GameState.barrierTable[this.hitCount + 1][0];
            this.nextRouteY = GameState.barrierTable[this.hitCount + 1][1];
        }
    }
    
    private void paintRoute(final Graphics graphics) {
        // The camera centres on the route point each frame, before the step below.
        this.centerCameraOn(this.rectY, this.rectW, GameState.cameraX, GameState.cameraY, GameState.lives);
        this.camera.setOffset(GameState.cameraX, GameState.cameraY);
        this.camera.paint(graphics);
        // move along the current segment: 0 left, 1 right, 2 up, 3 down
        switch (this.rectX) {
            case 0: {
                if (this.rectY <= this.nextRouteX) {
                    this.advanceRouteSegment();
                }
                this.rectY -= 5;
                break;
            }
            case 1: {
                if (this.rectY >= this.nextRouteX) {
                    this.advanceRouteSegment();
                }
                this.rectY += 5;
                break;
            }
            case 2: {
                if (this.rectW <= this.nextRouteY) {
                    this.advanceRouteSegment();
                }
                this.rectW -= 5;
                break;
            }
            case 3: {
                if (this.rectW >= this.nextRouteY) {
                    this.advanceRouteSegment();
                }
                this.rectW += 5;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private void paintFollowCamera(final Graphics graphics) {
        // The camera follows the exit unit (columns 1 and 2 of its unitStats row) until exitFound
        // is set, and then stays where it last was.
        if (!GameState.exitFound) {
            this.centerCameraOn(GameState.unitStats[GameState.exitIndex][1], GameState.unitStats[GameState.exitIndex][2], GameState.cameraX, GameState.cameraY, GameState.lives);
        }
        this.camera.setOffset(GameState.cameraX, GameState.cameraY);
        this.camera.paint(graphics);
    }
    
    private static void clampCamera(final int x, final int y) {
        // The limits are the map size in pixels minus the 128-pixel view: bodyWidth 16 and
        // mapWidth 20 give 320 - 128 = 192. A map smaller than the view pins the camera at 0.
        GameState.cameraX = Math.max(0, Math.min(x, GameState.bodyWidth * GameState.mapWidth - 128));
        GameState.cameraY = Math.max(0, Math.min(y, GameState.bodyHeight * GameState.mapHeight - 128));
    }
    
    private static int absDifference(final int first, final int second) {
        int difference = 0;
        if ((difference = first - second) < 0) {
            difference *= -1;
        }
        return difference;
    }
    
    private int countBlockedNeighbors() {
        int sum = 0;
        // Adding 3 and 9 keeps the result unambiguous: 0 means neither anchor is on class 2
        // terrain, 3 means the first, 9 the second and 12 both.
        final int[] anchors = { 3, 9 };
        for (int i = 0; i < 2; ++i) {
            // The shift applies after the addition, so (anchor + camera) >> 4 turns a screen
            // anchor into a world tile on a 16-pixel grid.
            if (this.terrainClass(GameState.anchorPoints[anchors[i]][0] + GameState.cameraX >> 4, GameState.anchorPoints[anchors[i]][1] + GameState.cameraY >> 4) == 2) {
                sum += anchors[i];
            }
        }
        return sum;
    }
}
