import javax.microedition.lcdui.Image;

public final class GameState extends GameCanvas implements Tables {
    public static int currentLayer = 2;
    public static Image image;
    public static int phase;
    public static int[][] unitStats;
    public int[] scratch;
    private short[][] cellData;
    public static int reservedCount = 0;
    public static int[][] agents;
    public static int agentCount = 0;
    public static int[][] markers;
    public static int markerCount = 0;
    public static int[][] items;
    public static int itemCount = 0;
    public static int[][] zones;
    public static int zoneCount = 0;
    public static int[][] objects;
    public static int objectCount = 0;
    public static int[] indexList;
    public static int indexCount;
    public static int focusSlot = 0;
    public static boolean focusEvent = false;
    public static int[] candidates = new int[10];
    /**
     * Row 0 holds agents, then the reserved slots, then objects, so an object's frame set sits at
     * agentCount+reservedCount+index. Unit frame sets are in row 1+unitStats[unit][16].
     */
    public FrameSet[][] frameSets;
    public Actor[] actors;
    public ObjectLogic logic;
    public static int clipOffsetX;
    public static int clipOffsetY;
    public static int clipHeight;
    public static int clipWidth;
    public static int[][] anchorPoints;
    public static int focusUnit;
    public static int cameraX;
    public static int cameraY;
    public static boolean rungame;
    public static int bodyWidth;
    public static int bodyHeight;
    
    // objects in states 24..30 fall back by 7 once the unit they refer to is in one of the listed states
    public final void revertObjectStates()
    {
        for (int obj=0;obj<GameState.objectCount;obj++)
            if (GameState.objects[obj][5]==0)
                switch(GameState.objects[obj][3])
            {
                case 17: case 18: case 19: case 20: case 21: case 22:
                case 23: case 24: case 25: case 26: case 27: case 28:
                case 29: case 30:
                    if (GameState.objects[obj][3] >= 24)
                    {
                        final int owner = GameState.objects[obj][7];
                        // Only owners in states 13, 14, 2, 3, 15 or 12 cause the fallback.
                        if (unitStats[owner][4] == 13 || unitStats[owner][4] == 14 || unitStats[owner][4] == 2 ||
                                unitStats[owner][4] == 3 || unitStats[owner][4] == 15 || unitStats[owner][4] == 12)
                        {
                            GameState.objects[obj][3] -= 7;
                            this.frameSets[0][GameState.agentCount+GameState.reservedCount+obj].setSequence(GameState.objects[obj][3]);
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
        for (int unit = 0; unit < 15; unit++)
            if (unitStats[unit][4] != 2&&unitStats[unit][4] != 12 && unitStats[unit][4] != 14&&unitStats[unit][4] != 3
                    && unitStats[unit][4] != 13 && unitStats[unit][10] > 0)
            {
                System.gc();
                candidates[count++]=unit;
                if (unit==GameState.focusUnit)
                    focusSlot=count-1;
            }
        // Wraps to the first candidate when the current focus is the last one. If the focus is not
        // a candidate, slot 0 is kept and focus moves to the second candidate. With no candidates
        // the focus stays.
        if (focusSlot+1>=count)
        {
            if (count!=0)
                GameState.focusUnit=candidates[0];
        }
        else GameState.focusUnit=candidates[++focusSlot];
    }
    
    
    
    private static void advanceFocus(int excluded)
    {
        // Keeps overwriting, so focus ends on the highest-numbered eligible unit other than the
        // excluded one. If there is none, focus is unchanged.
        for (int unit = 0; unit < 15; unit++)
            if (unitStats[unit][4] != 2&&unitStats[unit][4] != 12 && unitStats[unit][4] != 14&&unitStats[unit][4] != 3
                    && unitStats[unit][4] != 13 && unitStats[unit][10] > 0)
                if (unit!=excluded)
                    GameState.focusUnit=unit;

         
    }

    
    private boolean recomputePositions(final int step)
    {
        // Never set, so this method always returns false.
        final boolean b=false;
        
        for (int idx=0;idx<GameState.agentCount;idx++)
            switch (GameState.agents[idx][0])
            {
                case 9:
                    if (GameState.agents[idx][3]==1)
                        this.logic.updateActive(GameState.agents[idx],idx,step);
                    else this.logic.updateInactive(GameState.agents[idx],idx,step);
                    break;
                default: break;
            }
        
        // Objects with [5] zero run the state switch; the rest go by [8]: 1 or more lingers, and 0
        // with state 1..14 leaves remains.
        for (int idx=0;idx<GameState.objectCount;idx++)
            if (GameState.objects[idx][5]==0)
            {
                switch (GameState.objects[idx][3])
                {
                    
                    case 17: case 18: case 19: case 20: case 21: case 22:
                    case 23: case 24: case 25: case 26: case 27: case 28:
                    case 29: case 30:
                         this.logic.updateFloater(GameState.objects[idx],idx,step);
                         break;
                    case 59: case 60: case 61: case 62: case 63: case 64:
                    case 65: case 73: case 74: case 75: case 76: case 77: 
                    case 78: case 79:
                        this.logic.updateSpinner(GameState.objects[idx],idx,step);
                        break;
                    case 8: this.logic.updateDrifter(GameState.objects[idx],idx,
                            step);  break;
                    case 9:
                        // reset once its animation has run through
                        if (this.frameSets[0][GameState.agentCount+GameState.reservedCount+idx].getFrame()>=
                                    ObjectLogic.sequenceLength(9))
                            GameState.objects[idx][6]=GameState.objects[idx][3]=-1;
                        break;
                    case 31: case 32: case 33: case 34: case 35: case 36:
                    case 37:
                        this.logic.updateBurster(GameState.objects[idx],idx,step);
                        break;
                    case 130: case 131: case 132: case 133: case 134: case 135: case 136:
                        this.logic.updateBurster(GameState.objects[idx],idx,step);
                        break;
                    default: break;
                }
                // states 24..30 fall back by 7 once their animation has run through
                if ((GameState.objects[idx][3]>=24)&&(GameState.objects[idx][3]<31))
                    if (this.frameSets[0][GameState.agentCount+GameState.reservedCount+idx].getFrame()
                            >=ObjectLogic.sequenceLength(25))
                    {
                        GameState.objects[idx][3]-=7;
                        this.frameSets[0][GameState.agentCount+GameState.reservedCount+idx].setSequence(GameState.objects[idx][3]);
                    }
            }
            else
                if (GameState.objects[idx][8]>=1)
                    this.logic.updateLingering(GameState.objects[idx],step);
                else
                if (GameState.objects[idx][8]==0 &&
                        GameState.objects[idx][3]>=1&&
                        GameState.objects[idx][3]<=14)
                    this.logic.updateRemains(GameState.objects[idx],step);
        return b;
    }
    
    
    public static int computeRange(final int unit,final int base)
    {
        int level= GameState.unitStats[unit][10];
        if (level>40)
            level=40;
        // Level is capped at 40, so at most 2 is subtracted. Base 50 at level 30 gives 5+50-1=54.
        return 5+base-level/20;      
    }
    
    private static void moveUnit(final int unit)
    {
        final int dx = GameState.unitStats[unit][5];
        final int dy = GameState.unitStats[unit][6];
        GameState.unitStats[unit][7]+=dx;
        GameState.unitStats[unit][8]+=dy;
    }
    
    private static int lookupOffset(final int level,final int column)
    {
        int offset=0;
        // levels above 40 use the row of level 40
        if (level>40)
            offset=pairs[3][column];
        else offset=pairs[5-level/20][column];
        return offset;
    }

    // moves the unit from its base position, lays out the cells around it and scans the terrain;
    // returns true when the scan reports 99
    private boolean updateUnit2(final int unit)
    {
        // Position is rebuilt from the base each call before velocity is added, so repeated calls
        // do not accumulate movement.
        GameState.unitStats[unit][7]=GameState.unitStats[unit][1];
        GameState.unitStats[unit][8]=GameState.unitStats[unit][2];
        
        moveUnit(unit);
        
        byte clsn=0;
        
        final int sizeX=lookupOffset(unitStats[unit][10],0);
        final int sizeY=lookupOffset(unitStats[unit][10],1);
        
        this.layoutCells(unitStats[unit][7]-GameState.cameraX,unitStats[unit][8]-GameState.cameraY-(sizeY+2),sizeX,sizeY);
        
        if ((clsn=this.scanTerrain(unit))==99)
        {
            //if you are the focus
            if (unit==GameState.focusUnit)
            {
                GameState.rungame=true;
                GameState.focusEvent=true;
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
        // Addition binds tighter than the shift, so the world pixel (p+camera) is divided into
        // 16-pixel tiles.
        final int tile=this.tileAt(px+
                GameState.cameraX >>4,py+GameState.cameraY>>4);
        
        if (tile<ys[1])
            noOfHits++;
        }
        return noOfHits;
    }
    
    // returns 99 when the unit made full contact on one side, otherwise 0
    private byte scanTerrain(final int unit)
    {
        final int kassh=14;
        
        byte clsn=0;
        // One slot per anchor, so 14 hits at most.
        byte hits[]=new byte[kassh];
        byte noOfHits=0;
        byte anchor;

        
        for (int n = 0; n < kassh; n++)
        {
            if (n<kassh)
                      anchor=(byte)n;
            else anchor=(byte)(n-kassh);
        final int px = GameState.anchorPoints[anchor][0];
        final int py = GameState.anchorPoints[anchor][1];
        
        final int tx = px+GameState.cameraX >>4;
        final int ty = py+GameState.cameraY >>4;
        
        final int tile=this.tileAt(tx,ty);
        
        // Flag [12] only moves between 0, 1 and 2 when the tile band changes. It resets through
        // anchor 9 once all three anchors 7, 9 and 10 lie below ys[1].
        if ((anchor==9||anchor==7||anchor==10)&&(tile>=xs[1])
               &&(unitStats[unit][12]==0||unitStats[unit][12]==2))
            unitStats[unit][12]=1;
        else if ((anchor==9||anchor==7||anchor==10)&&((tile>=ys[1])&&(tile<xs[1]))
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
        
        final int clsType=this.terrainClass(tx,ty);

        if (clsType!=1)
        if (clsType==2)
        {
                if (anchor<12)
                {
                final int hit=this.resolveCollision(unit,tx,
                        ty,px,py,anchor);
                // resolveCollision codes 100, 101, 105, 106, 107, 110 and 111 are stored as side
                // numbers 0, 1, 5, 6, 7, 10 and 11 by subtracting 100; any other code is dropped.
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
        
        // Units in states 13, 14 or 2 record hits but never react to them.
        if (noOfHits!=0&&unitStats[unit][4]!=13
            &&unitStats[unit][4]!=14&&unitStats[unit][4]!=2)
        {
        for (int n = 0; n < noOfHits; n++)
        {
        // A side counts only when it and both neighbours were hit, and the velocity toward it is
        // below 3. Sides 9 and 3 test the vertical speed [6], sides 6 and 0 the horizontal speed
        // [5]. The unit then goes to state 8 with a direction in [3] and a range in [0].
        if ((hits[n]==9&&countNeighborMatches(hits,noOfHits,9)&&unitStats[unit][6]<3)
        ||(hits[n]==3&&countNeighborMatches(hits,noOfHits,3)&&unitStats[unit][6]>-3)
        ||(hits[n]==6&&countNeighborMatches(hits,noOfHits,6)&&unitStats[unit][5]>-3)
        ||(hits[n]==0&&countNeighborMatches(hits,noOfHits,0)&&unitStats[unit][5]<3))
        {
            unitStats[unit][4]=8;
            if (hits[n]==9)
            {
                unitStats[unit][3]=3;
                unitStats[unit][0]=GameState.computeRange(unit,50);
            }
            else if (hits[n]==0)
            {
                unitStats[unit][3]=1;
                // A blocked path below anchor 0 uses base 40, otherwise 318. Side 6 uses 35 and
                // 323 the same way.
                if (!this.isPathClear(0))
                    unitStats[unit][0]=GameState.computeRange(unit,40);
                else unitStats[unit][0]=GameState.computeRange(unit,318);
            }
            else if (hits[n]==3)
            {
                unitStats[unit][3]=2;
                unitStats[unit][0]=GameState.computeRange(unit,45);
            }
            else if (hits[n]==6)
            {
                unitStats[unit][3]=0;
                if (!this.isPathClear(6))
                    unitStats[unit][0]=GameState.computeRange(unit,35);
                else unitStats[unit][0]=GameState.computeRange(unit,323);
            }
                    this.frameSets[1+GameState.unitStats[unit][16]][unit].setSequence(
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
                    advanceFocus(unit);
                }
                else
                if (hits[n]==3&&countNeighborMatches(hits,noOfHits,3))
                {
                    unitStats[unit][3]=2;
                    clsn=99;
                    advanceFocus(unit);
                }
                else
                if (hits[n]==6&&countNeighborMatches(hits,noOfHits,6))
                {
                    unitStats[unit][3]=0;
                    clsn=99;
                    advanceFocus(unit);
                }
                else
                if (hits[n]==0&&countNeighborMatches(hits,noOfHits,0))
                {
                    unitStats[unit][3]=1;
                    clsn=99;
                    advanceFocus(unit);
                }
            }
        }
        }
        
        return clsn;
        
    }
    
    
    // true when the side and both of its neighbours (wrapping 0 to 11) were hit
    private static boolean countNeighborMatches(final byte[] hit,byte noOfHits,final int side)
    {
        // Counts entries equal to side-1, side or side+1, with side 0 wrapping to 11. It needs
        // exactly three, so a repeated entry adds to the count. Only sides 0, 3, 6 and 9 are
        // passed, so side+1 never has to wrap.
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
            final int x2=x+GameState.cameraX>>4;
            final int y2=y+GameState.cameraY>>4;
            
            final int tCls1=this.terrainClass(x2,y2+1);
            final int tCls2=this.terrainClass(x2,y2+2);
            // Only the two tile rows directly below the anchor are checked; one non-3 cell is
            // enough to count as clear.
            if (tCls1==3&&tCls2==3)
                return false;
            return true;
    }
    
    
    private int quadrantOf(final int dy,final int dx)
    {
        int quadrant=0;
        int y=magnitude(dy),x=magnitude(dx);
        // The first else binds to the inner if. When |dy|>=|dx|, with ties counted as vertical,
        // the result is 0 for dy<0, else 1. Otherwise it is 2 for dx<0, else 3.
        if (y>=x)
            if (dy<0)
                    quadrant=0;
        else quadrant=1;
        else if (dx<0)
                quadrant=2;
        else quadrant=3;
        
        return quadrant;
    }
    
    
    // subtracts 5, 10, 15, ... until the rest is used up; packs the rest and the step count
    private int encodeTriangular(int n)
    {
        // Subtracts 5, 10, 15, ... in turn. For 20: 20-5=15, then 15-10=5, and 5<=11 stops, giving
        // rest 5 after 2 steps. For 12: 12-5=7, then 7-10<0, so the rest is zeroed and the steps
        // are 2. Zero or negative input gives rest 0 after 1 step.
        boolean done=false;
        int MN,M=0;
        while (!done)
        {
            M++;
            MN=(M*5);
            if ((n-=MN)<0)
            {
                done=true;
                n=0;
            }
            else if (n==0)
                done=true;
            else if (n<=MN+1)
                    done=true;
        }
        
        return pack(n,M);
    }
    
    // high goes into the upper 16 bits, low into the lower 16 bits
    private static int pack(final int low,final int high)
    {
        int a=0;
        // Low must lie in 0..65535 or it spills into the high half; the rest from encodeTriangular
        // is never negative.
        a=(high<<16)|low;
        return a;
    }
    
    private static int lowWord(final int a)
    {
        int b=0;
        b=(a)&0xffff;
        return b;
    }
    
    private static int highWord(final int a)
    {
        int b=0;
        b=((a)>>>16)&0xffff;
        return b;
    }
    
    
    /**
     * Types not listed leave the previous clip values in place.
     */
    private static void setClipForType(final int type)
    {
        switch (type)
        {
            case 62:
                GameState.clipOffsetX=0;
                GameState.clipOffsetY=0;
                GameState.clipWidth= bodyWidth;
                GameState.clipHeight= (bodyHeight>>1)-2;
                break;
            case 63:
                GameState.clipOffsetX=0;
                GameState.clipOffsetY= bodyHeight>>1;
                GameState.clipWidth= bodyWidth;
                GameState.clipHeight= bodyHeight>>1;
                break;
            case 61: case 64: case 65: case 66: case 67: case 68: case 69:
            case 70: case 71: case 72: case 73: case 74: case 75:
                GameState.clipOffsetX=0;
                GameState.clipOffsetY=0;
                GameState.clipWidth= bodyWidth;
                GameState.clipHeight= bodyHeight;
                break;

        }
    }
    private boolean overlapsClip(int cellX,int cellY,final int px,final int py)
    {
        //restore mapping to pixel resolution
        cellX<<=4;
        cellY<<=4;
        
        // Converts world pixels to screen pixels before the clip offset is applied.
        cellX-=GameState.cameraX;
        cellY-=GameState.cameraY;
        
        return inRect(cellX+GameState.clipOffsetX, cellY+GameState.clipOffsetY,
                GameState.clipWidth,
                GameState.clipHeight,px,py);
    }
    
    
    private void adjustVelocity(final int unit,final int distance,final int direction,int boost)
    {
        int packed;
        int step=0,speed=0;
        
        // Distance 0 gives no positional step and a speed of 3 from 2 plus a forced boost of 1.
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
        
        // Directions 0 and 1 shift x [7] and set the x velocity [5]; 2 and 3 do the same for y [8]
        // and [6]. Other values change nothing.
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
    
        
}
