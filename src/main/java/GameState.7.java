import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the level tables read from the map stream and queues, sorts and paints units, spawns,
 * background items and objects per view.
 */
public final class GameState extends ScreenBase implements CommandHandler
{
    public static int currentLayer = 2;

    public static Image spriteSheet;
    public static int activeCount;
    public static Actor[][] actorGrid;

    public Actor actors[];
    public Actor effects[];
    public static int[][] unitStats;
    private short cellData[][];
    public int drawCount = 0;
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
    public static int killCount = 0;
    public static int paused = 0;
    public static boolean caught = false;
    public static boolean finished = false;
    public Animator animators[][];
    public FrameSet frameSets[];
    public static boolean battleEnded;
    
    public int highlightColor = 0;
    public static int frameCounter;
    public int depthKeys[];
    public TileLayer camera;
    public byte saveBuffer[][];
    public static int exitIndex;
    public static boolean exitFound;
    public static int currentView;
    public static int lives;
    public static int bottomHalf;
    public static int offsetY;
    public int frameDelay;
    public byte byteBuffer[];
    public static int mapWidth;
    public static int mapHeight;
    public static int bodyWidth;
    public static int bodyHeight;
    
    private void stepEntity(int p1)
    {
        switch(unitStats[p1][4])
        {
            case 2:
            case 12:
                selectOtherFocus(p1);
                if(p1 == exitIndex)
                {
                    exitFound = true;
                }
                int p2 = 0;
                if(unitStats[p1][3] == -1)
                {
                    p2 = 1;
                }
                // The last argument is the hide flag. paintQueued keeps updating and positioning a
                // hidden entry but does not paint it.
                queueDraw(1 + unitStats[p1][16],unitStats[p1][1],unitStats[p1][2],0,p1, p2);
                break;
            case 13:
                p2 = 0;
                if(animators[1 + unitStats[p1][16]][p1].getTime() >= GameMain.bonusForLevel(unitStats[p1][0]))
                {    
                    unitStats[p1][4] = 14;
                    unitStats[p1][14] = 4;
                    unitStats[p1][15] = 4;
                    // On reaching the time limit the unit moves into state 14. Its position is
                    // shifted by the first collision rect of the current frame before the new
                    // animation is chosen.
                    int p5 = animators[1 + unitStats[p1][16]][p1].getFrame();
                    int p3[] = new int[] {0,0,0,0,0};
                    frameSets[1 + unitStats[p1][16]].getCollisionRect(p5,0,p3,0);
                    int p6 = p3[0];
                    int p7 = p3[1];
                    unitStats[p1][1]+= p6;
                    unitStats[p1][2]+= p7;
                    unitStats[p1][0] = computeRange(p1, 30);
                    animators[1 + unitStats[p1][16]][p1].setAnimation(unitStats[p1][0]);
                    int p8 = animators[1 + unitStats[p1][16]][p1].getFrame();
                    int p9 = frameSets[1 + unitStats[p1][16]].getCollisionRectCount(p8);
                    for(int i = 0; i < p9; i++)
                    {
                        frameSets[1 + unitStats[p1][16]].getCollisionRect(p8,0,p3,i);
                        int x = p3[0];
                        int y = p3[1];
                        // This check uses the position in columns 7 and 8, the same position case
                        // 15 draws at, not columns 1 and 2.
                        int m;
                        // Pixel offsets become tile cells by a shift of 4, applied after the
                        // addition. For example, 37 + 5 = 42 gives cell 2.
                        if((m = terrainClass(unitStats[p1][7]+x >> 4,unitStats[p1][8]+y >> 4)) < 3)
                        {
                            p2 = 1;
                            // Setting i to the count ends the loop at the first point found on
                            // terrain below class 3.
                            i = p9;
                        }
                    }
                }else
                    if(animators[1 + unitStats[p1][16]][p1].getTime() < GameMain.bonusForLevel(unitStats[p1][0])){
                        int p5 = animators[1 + unitStats[p1][16]][p1].getFrame();
                        int p3[] = new int[] {0,0,0,0,0};
                        frameSets[1 + unitStats[p1][16]].getCollisionRect(p5,0,p3,0);
                        int p6 = 0;
                        int p7 = 0;
                        int p8 = animators[1 + unitStats[p1][16]][p1].getFrame();
                        int p9 = frameSets[1 + unitStats[p1][16]].getCollisionRectCount(p8);
                        for(int i = 0; i < p9; i++)
                        {
                            frameSets[1 + unitStats[p1][16]].getCollisionRect(p8,0,p3,i);
                            int x = p3[0];
                            int y = p3[1];
                            int m;
                            if((m = terrainClass(unitStats[p1][7]+x >> 4,unitStats[p1][8]+y >> 4)) < 3)
                            {
                                p2 = 1;
                                i = p9;
                            }
                        }
                   } else
                   if(unitStats[p1][3] == -1)
                   {
                       p2 = 1;
                   } else
                   {
                       p2 = 0;
                   }
                   queueDraw(1 + unitStats[p1][16],unitStats[p1][1],unitStats[p1][2],0,p1, p2);
                   break;
               case 14:
                  p2 = 0;
                int p17 = animators[1 + unitStats[p1][16]][p1].getFrame();
                int p18 = frameSets[1 + unitStats[p1][16]].getCollisionRectCount(p17);
                // hidden as soon as one collision point is not on terrain of class 3
                for(int i = 0; i < p18; i++)
                {
                    int p10[] = new int[] {0,0,0,0,0};
                    frameSets[1 + unitStats[p1][16]].getCollisionRect(p17,0,p10,i);
                    int x = p10[0];
                    int y = p10[1];
                    int m;
                    if((m = terrainClass(unitStats[p1][1]+x >> 4,unitStats[p1][2]+y >> 4)) < 3)
                    {
                        p2 = 1;                        
                        
                        i = p18;
                    }
                }
                queueDraw(1 + unitStats[p1][16],unitStats[p1][1],unitStats[p1][2],0,p1, p2);
                break;
            case 15:
                queueDraw(1 + unitStats[p1][16],unitStats[p1][7],unitStats[p1][8],0,p1, 0);
                break;
            default:
                queueDraw(1 + unitStats[p1][16],unitStats[p1][1],unitStats[p1][2],0,p1, 0);
                break;
        }
    }
    
    private int tileAt2(int p1, int p2)
    {
        if(p1 < mapWidth && p1 >= 0 && p2 < mapHeight && p2 >= 0)
        {
            return (int) saveBuffer[p1][p2];
        } else
        {
            // Off-map cells read as tile 92, which terrainClass puts in class 3, so collision
            // points outside the map never count as being on lower-class terrain.
            return 92;
        }
    }
    
    public final int terrainClass(int p1, int p2)
    {
        byte b1 = 0;
        int p5;
        // Class 0 for values below 31, 1 for 31 to 60, 2 for 61 to 90, 3 for 91 and up. Bytes
        // stored above 127 come back negative and so land in class 0.
        if((p5 = tileAt2(p1,p2)) >= 31)
        {
            if(p5 < 31 || p5 >= 61)
            {
                if(p5 < 61 || p5 >= 91)
                {
                    if(p5 >= 91)
                    {
                        b1 = 3;
                    }
                } else
                {
                    b1 = 2;
                }
            } else
            {
                b1 = 1;
            }
        }
        return b1;
    }
    
    private void paintObjects(Graphics g, int p1, int p2, int p3, int p4)
    {
        for(int i = 0; i < unitCount; i++)
        {
            if(objectData[i][6] != -1)
            {
                if(objectData[i][0] == p3)
                {
                    switch(objectData[i][5])
                    {
                        case 0:
                            int p9 = 0;
                            if(objectData[i][8] >= 1)
                            {
                                p9 = objectData[i][8] - 1;
                            }
                            if(objectData[i][8] == 0)
                            {
                                // Animation time advances only in the pass whose view equals lives
                                // or currentView, and not once finished. Other passes only
                                // reposition and paint.
                                if( p4 == GameState.lives || p4 == GameState.currentView)
                                {
                                    if(!finished)
                                    {
                                        // Animator row 0 holds spawns first, then background
                                        // items, then sheet-0 objects. That is why the index is
                                        // offset by both counts.
                                        animators[p9][activeCount2 + backgroundCount + i].update(highlightColor);
                                    }
                                }
                                animators[p9][activeCount2 + backgroundCount + i].setTransform(0);
                                animators[p9][activeCount2 + backgroundCount + i].setX(objectData[i][1] - p1);
                                animators[p9][activeCount2 + backgroundCount + i].setY(objectData[i][2] - p2);
                                animators[p9][activeCount2 + backgroundCount + i].paint(g);
                            } else if(objectData[i][8] >= 1)
                            {
                                if( p4 == GameState.lives || p4 == GameState.currentView)
                                {
                                    if(!finished)
                                    {
                                        // Objects on another sheet use row sheet - 1, indexed
                                        // directly by object number.
                                        animators[p9][i].update(highlightColor);
                                    }
                                }
                                animators[p9][i].setTransform(0);
                                animators[p9][i].setX(objectData[i][1] - p1);
                                animators[p9][i].setY(objectData[i][2] - p2);
                                animators[p9][i].paint(g);
                            }
                            break;
                        case 1:
                            if(objectData[i][8] == 0)
                            {
                                frameSets[0].drawFrame(g, objectData[i][3], objectData[i][1] - p1,objectData[i][2] - p2,0);
                            } else if(objectData[i][8] >= 1)
                            {
                                frameSets[objectData[i][8] - 1].drawFrame(g,objectData[i][3],objectData[i][1] - p1,objectData[i][2] - p2,0);
                            }
                            break;
                    }
                }
            }
        }
    }
    
    private void paintBackground(Graphics g, int p1, int p2, int p3, int p4)
    {
        if(p4 == GameState.lives)
        {
            // The lives view is clipped to the top 128x64 half and bottomHalf to the lower half.
            // The full 128x128 clip is restored at the end.
            g.setClip(0, 0, 128, 64);
        } else if(p4 == GameState.bottomHalf)
        {
             g.setClip(0,64,128,64);
        }
        for(int i = 0; i < backgroundCount; i++)
        {
            if(backgroundItems[i][0] == p3)
            {
                switch(backgroundItems[i][4])
                {
                    case 0:                        
                        if( p4 == GameState.lives || p4 == GameState.currentView)
                        {
                            animators[0][activeCount2 + i].update(highlightColor);
                        }
                        
                        
                        animators[0][activeCount2 + i].setTransform(0);
                        animators[0][activeCount2 + i].setX(backgroundItems[i][1] - p1);
                        animators[0][activeCount2 + i].setY(backgroundItems[i][2] - p2);
                        animators[0][activeCount2 + i].paint(g);
                        break;
                    case 1:
                        frameSets[0].drawFrame(g, backgroundItems[i][3], backgroundItems[i][1] - p1,backgroundItems[i][2] - p2,0);
                        break;
                }
            }
        }
        g.setClip(0,0,128,128);
    }
    
    private void queueSpawns()
    {
        for(int i = 0; i < activeCount2; i++)
        {
            // Spawns always use animator row 0 at their own index, so they must come first in that
            // row.
            queueDraw(0,activeEntries[i][1], activeEntries[i][2], 0,i, 0);
        }
    }
    
    private void queueDraw(int p1, int p2, int p3, int p4, int p5, int p7)
    {
        // There is no capacity check. cellData must have room for every entry queued, and each
        // value is cut to a short.
        cellData[drawCount][0] = (short)p1;
        cellData[drawCount][1] = (short)p2;
        cellData[drawCount][2] = (short)p3;
        cellData[drawCount][3] = (short)p4;
        cellData[drawCount][4] = (short)p5;
        cellData[drawCount][5] = (short)p7;
        drawCount++;
    }
    
    private void paintQueued(Graphics g, int p1, int p2, int p3)
    {
        if(p3 == GameState.lives)
        {
            g.setClip(0, 0, 128, 64);
        } else if(p3 == GameState.bottomHalf)
        {
             g.setClip(0,64,128,64);
        }
        for(int i = 0; i < drawCount; i++)
        {
            if(cellData[i][3] == 0)
            {
                if(p3 == GameState.lives || p3 == GameState.currentView)
                {
                    // Updates stop while caught or finished, but the entry is still positioned and
                    // drawn.
                    if(!caught && !finished)
                    {
                        animators[cellData[i][0]][cellData[i][4]].update(highlightColor);
                    }
                }
                
                animators[cellData[i][0]][cellData[i][4]].setTransform(0);
                animators[cellData[i][0]][cellData[i][4]].setX(cellData[i][1]- p1);
                animators[cellData[i][0]][cellData[i][4]].setY(cellData[i][2]- p2);
                if(cellData[i][5] == 0)
                {
                    animators[cellData[i][0]][cellData[i][4]].paint(g);
                }
            } else if(cellData[i][3] == 1)
            {
                if(cellData[i][5] == 0)
                {
                    frameSets[cellData[i][0]].drawFrame(g, cellData[i][4],cellData[i][1],cellData[i][2],0);
                }
            }
        }
        g.setClip(0,0,128,128);
    }
    
    // selection sort of the draw queue by the scaled offset of each entry's position
    private void sortDrawQueue()
    {
        short p2[] = new short[6];
        for(int i = 0; i < drawCount-1; i++)
        {
            int x = i;
            for(int j = i+1; j < drawCount; j++)
            {
                // The entry with the smaller scaled offset moves earlier and is painted first, so
                // it ends up behind later ones. Selection sort does not keep the order of equal
                // keys.
                if(scaledOffset(cellData[j][1],cellData[j][2], GameState.offsetY) < scaledOffset(cellData[x][1],cellData[x][2], GameState.offsetY))
                {
                     x = j;
                }
            }
            // All six columns are swapped together so each entry stays whole.
            for(int i2 = 0; i2 <= 5; i2++)
            {
                p2[i2] = cellData[i][i2];
                cellData[i][i2] = cellData[x][i2];
                cellData[x][i2] = p2[i2];
            }
        }
    }
    
    private void paintLayer(Graphics g)
    {
        renderFrame(g);
    }
    
    public static int scaledValue(int p1)
    {
        int i = 0;
        // After a battle ends, index 5 maps to 8 and indices from 6 up map to one less, so 7 gives
        // 6. Otherwise p1 is returned unchanged.
        if(battleEnded && GameMain.selectedIndex == 5)
        {
            i = 8;
        } else if(battleEnded && GameMain.selectedIndex > 4)
        {
             i = GameMain.selectedIndex - 1;
        } else
        {
             i = p1;
        }
        return i;
    }
    
    public final void onCommand(int p1)
    {
        switch(p1)
        {
            case 0:
                // Only command 0 is handled. All others are ignored.
                sendCommand(21504);
                break;
            default:
            break;
        } //END OF SWITCH
    }
    
    private static void addMarker(int p0, int p1, int p2, int p3)
    {
        // Like the other add methods, this writes at the current count without a bound. The table
        // must already be large enough.
        barrierTable[barrierCount][0] = p0;
        barrierTable[barrierCount][1] = p1;
        barrierTable[barrierCount][2] = p2;
        barrierTable[barrierCount][3] = p3;
        barrierCount++;
    }
    
    private static void addPortal(int p0, int p1, int p2, int p3, int p4, int p5)
    {
        effects3[effectCount2][0] = p0;
        effects3[effectCount2][1] = p1;
        effects3[effectCount2][2] = p2;
        effects3[effectCount2][3] = p3;
        effects3[effectCount2][4] = p4;
        effects3[effectCount2][5] = p5;
        effectCount2++;
    }
    
    private static void addSpawn(int p0, int p1, int p2, int p3, int p4)
    {
        activeEntries[activeCount2][0] = p0;
        activeEntries[activeCount2][1] = p1;
        activeEntries[activeCount2][2] = p2;
        activeEntries[activeCount2][3] = p3;
        activeEntries[activeCount2][4] = p4;
        activeCount2++;
    }
    
    private static void addBackgroundItem(int p0, int p1, int p2, int p3, int p4)
    {
        backgroundItems[backgroundCount][0] = p0; //layer it is drawn on
        backgroundItems[backgroundCount][1] = p1;
        backgroundItems[backgroundCount][2] = p2;
        backgroundItems[backgroundCount][3] = p3;
        backgroundItems[backgroundCount][4] = p4; //0 = animator, 1 = frame
        backgroundCount++;
    }
    
    private static void addObject(int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, int p9)
    {
        objectData[unitCount][0] = p1; //layer it is drawn on
        objectData[unitCount][1] = p2;
        objectData[unitCount][2] = p3;
        objectData[unitCount][3] = p4; //frame id
        objectData[unitCount][4] = p5;
        objectData[unitCount][5] = p6; //0 = animator, 1 = frame
        objectData[unitCount][6] = p7; //-1 = not drawn
        objectData[unitCount][7] = p8;
        objectData[unitCount][8] = p9; //0 = default sheet, otherwise sheet index + 1
        unitCount++;
    }
    
    private static void addTrigger(int p0, int p1, int p2, int p3, int p4)
    {
        effects2[effectCount][0] = p0;
        effects2[effectCount][1] = p1;
        effects2[effectCount][2] = p2;
        effects2[effectCount][3] = p3;
        effects2[effectCount][4] = p4;
        effectCount++;
    }
    
    public final void initMap (int p1, int p2, int p3, int p4, int p5) {
      this.frameDelay = p2;
      GameState.resetCounter();
      // The buffer is allocated only when p5 is 0, otherwise the previous one is reused. Its size
      // p1 + 1 makes indices 0 to p1 valid.
      if (p5 == 0) {
        byteBuffer = new byte[p1+1];
      }
      bodyWidth = p3;
      bodyHeight = p4;
    }
    
    public final void readTileByte (int p1, int p2) {
      if (p1 == 0) {
        // Only the p1 == 0 case consumes 8 bits. Other values read nothing from the stream.
        byteBuffer[p2] = (byte)readBits(8);
      }
    }
    
    public final void allocateTiles (int p2, int p3) {
      mapWidth = p2;
      mapHeight = p3;
      camera = TileLayer.create(128, 128);
      camera.init(128, 128, Resources.load(this.frameDelay), bodyWidth, bodyHeight);
      // saveBuffer is indexed [x][y]: p2 columns, each p3 cells tall.
      saveBuffer = new byte[p2][];
      for (int p1 = 0; p1 < p2; p1++) {
        saveBuffer[p1] = new byte[p3];
      }
    }
    
    public final void setTile (int p2, int p3, int p4) {
      camera.setCell(p2, p3, p4);
      // The camera gets the tile index, while saveBuffer gets that tile's byte from byteBuffer. So
      // p4 must be below byteBuffer's length.
      saveBuffer[p2][p3] = byteBuffer[p4];
    }
    
    // reads the fields of one placed object of the given type from the level data
    public final void readObjectRecord (int p1, int p3, int p4) {
      // Types not listed here consume no further bits.
      switch (p1)
      {
        case 9: 
          // Objects of type 9 read no extra bits.
          addObject(7, p3, p4, 8, 0, 0, 0, -1, 0);
          break;
        case 10: 
        {
          int p5 = readBits(3);
          readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
      
          // A zero flag puts the object on layer 7, any other value on layer 6.
          int p8 = (p7 == 0) ? 7 : 6;
          addObject(p8, p3, p4, p5 + 15, p5, 1, p6, -1, 0);
          break;
        }
        case 12:
          // Java evaluates arguments left to right, so the first 16-bit read fills column 2 and
          // the second fills column 3.
          addMarker(p3, p4, readBits(16), readBits(16));
          break;
        case 20: 
          {
          int p5 = readBits(7);
          printLine("frameIndex ::"+p5);
          // Values read and thrown away must still be read, or every later field in the stream
          // would be misaligned.
          readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
          int p8 = (p7 == 0) ? 7 : 6;
          int p9 = readBits(16);
          // This records unitCount before addObject runs, which is the index the object about to
          // be added will get.
          GameState.frameOffsets[GameState.frameOffsetCount] = unitCount;
          GameState.frameOffsetCount++;
          addObject(p8, p3, p4, p5 + 262, 0, 1,p6,p9,0);
        break;
        }
        case 21: 
        {
          int p10 = readBits(16);
          // The stored value is 100 minus 20 per unit read. A read of 2 gives 60.
          int p11 = 100 - 20 * readBits(16);
          int p12 = readBits(16);
          addTrigger(p3, p4, p10, p11, p12);
          break;
        }
        case 23:
        {
          int p5 = readBits(3);
          readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
          int p8 = (p7 == 0) ? 7 : 6;
          addObject(p8,p3,p4,p5 + 17, p5, 0, p6, -1, 0);
          break;
        }
        case 30: 
        {
          int p5 = readBits(3);
          readBits(16);
          addObject(7, p3, p4, 0, p5, 0, 0, -1, 1);
          break;
        }
        case 31: 
        {
          // Each object of this type also adds to GameMain.ballCount, and its variant is appended
          // to frameTypes.
          GameMain.ballCount++;
          int p5 = readBits(4);
          // A 4-bit value above 6 is folded down by 7. For example, 9 gives 2, but 14 and 15 still
          // give 7 and 8.
          if (p5 > 6) {
            p5 -= 7;
          }
          readBits(16);
          int p6 = readBits(16);
          int p7 = (p6 == 0) ? 7 : 6;
          addObject(p7,p3, p4, 1, p5, 1, 0, -1, 1);
          frameTypes[frameTypeCount] = p5;
          frameTypeCount++;
          break;
        }
        case 32: {
          readBits(0);
          int p5 = readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
          int p8 = (p7 == 0) ? 7 : 6;
          addObject(p8,p3,p4,87, p5, 0, p6, readBits(16), 0);
        break;
        }
        case 34:
        {
          int p5 = readBits(4);
          int p15 = p5;
          if (p15 > 6) {
            p15 -= 7;
          }
          readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
          int p8 = (p7 == 0) ? 7 : 6;
          addObject(p8,p3, p4,p5+ 1, p15, 1, p6,-1, 0);
          break;
         }
       case 35: 
        {
          int p5 = readBits(3);
          int p10 = readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
          int p8 = (p7 == 0) ? 7 : 6;
          addObject(p8,p3,p4,p5 + 130, p10, 0, p6, readBits(16), 0);
          break;
         }
        case 36: 
         {
          int p5 = readBits(2);
          readBits(16);
          addSpawn(9, p3, p4, p5 + 1, 0);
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
          int p8 = (p7 == 0) ? 7 : 6;
          addObject(p8,p3,p4, p5+31, p15, 0, p6, readBits(16), 0);
          break;
         }
        case 38: 
          {
          int p5 = readBits(4);
          int p15 = p5;
          // The frame id moves up by 7 while the stored variant moves down by 7. A read of 9 gives
          // frame 9 + 7 + 59 = 75 and variant 2.
          if (p5 > 6) {
            p5 += 7;
          }
          if (p15 > 6) {
             p15 -= 7;
          }
          readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
          int p8 = (p7 == 0) ? 7 : 6;
          addObject(p8,p3,p4,p5+59,p15, 0, p6, readBits(16), 0);
          break;
         }
        case 39: 
         {
          int p5 = readBits(6);
          int p6 = readBits(16);
          int p7 = (p6 == 0) ? 7 : 6;
          addBackgroundItem(p7,p3,p4, p5+82, 1);
          break;
         }
        case 40: 
         {
          readBits(1);
          int p10 = readBits(16);
          int p6 = readBits(16);
          int p7 = readBits(16);
          addPortal(p3,p4,p10,p6, p7, readBits(16));
          break;
          }
        case 41: 
         {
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
