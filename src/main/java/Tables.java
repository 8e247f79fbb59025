/**
 * Constant tables for whatever implements or references this interface. The fields are implicitly
 * public static final and are built once, when the interface is initialized, some inline and some
 * by the static init methods below. kinds, timeLimits and levelIds hold 50 entries each.
 * unitImageIds and itemImageIds hold seven, and colorMix is a symmetric 7 by 7 matrix that pairs
 * with colors. The arrays stay writable, since final fixes only the references.
 */
public interface Tables {    
    /**
     * Entries that initKinds leaves unset stay 0.
     */
    public final byte[] kinds = initKinds();                    
    /**
     * Fourteen values; 109 appears twice, at indices 5 and 7.
     */
    public final int[]  keys  = new int[] { 104, 105, 106, 107, 108, 109, 110, 109, 111, 112, 113, 114, 115, 116 };
    /**
     * Fifty values ranging from 9 to 128.
     */
    public final int[]  timeLimits  = new int[] {
            13, 12, 21, 19, 18, 16, 47, 70, 30, 25, 23, 80, 65, 20,
            35, 31, 23, 34, 56, 32, 51, 29, 9, 32, 75, 49, 39, 38,
            26, 100, 21, 29, 30, 37, 64, 25, 65, 47, 40, 86, 29, 128,
            36, 51, 57, 82, 33, 61, 90, 46 };    
    /**
     * levelIds has 50 entries, matching the length of timeLimits and of kinds.
     */
    public final int[]  levelIds = new int[] {
            26624, 16384, 16385, 16386, 16387, 16388, 23554, 16391, 16389, 16390,
            19456, 17409, 17413, 17416, 17417, 26627, 26628, 26629, 17418, 17408,
            17410, 25600, 23552, 17411, 17412, 20480, 26625, 24576, 24577, 17414,
            20481, 24578, 20482, 24579, 25601, 24580, 17415, 23555, 24581, 18432,
            26626, 18433, 18434, 18435, 23553, 18436, 18437, 25602, 25603, 25604 };
    /**
     * Seven entries, as does itemImageIds below.
     */
    public final int[]   unitImageIds   = new int[] { 7175, 7176, 7173, 7171, 7177, 7172, 7174 }; 
    public final int[]   itemImageIds = new int[] { 8200, 8199, 8197, 8195, 8201, 8196, 8198 };
    /**
     * Five pairs whose values shrink row by row, from 18, 12 down to 8, 6.
     */
    public final byte[][] blobSizes  = initBlobSizes();
    /**
     * Three descending values; slowThresholds has the same shape and shares the last value, 12.
     */
    public final short[] slipThresholds      = new short[] { 82, 40, 12 };
    public final short[] slowThresholds      = new short[] { 59, 39, 12 };
    /**
     * Indexed by whole degrees 0..90.
     */
    public final short[] sineTable = initSineTable(); 
    public final int[]   mirrorOffsets = new int[] { 3, 2, 1, 1 };
    /**
     * Twenty-eight rows with a distinct first column; the second and third columns repeat the same
     * seven pairs, 80, 80 through 20, 20, four times.
     */
    public final int[][] splitTable = new int[][] { 
            { 142, 80, 80 }, { 143, 40, 60 }, { 144, 20, 80 }, { 148, 60, 20 },
            { 149, 40, 40 }, { 153, 20, 40 }, { 154, 20, 20 }, { 156, 80, 80 },
            { 157, 40, 60 }, { 158, 20, 80 }, { 164, 60, 20 }, { 163, 40, 40 },
            { 167, 20, 40 }, { 168, 20, 20 }, { 170, 80, 80 }, { 171, 40, 60 },
            { 172, 20, 80 }, { 176, 60, 20 }, { 177, 40, 40 }, { 180, 20, 40 },
            { 182, 20, 20 }, { 184, 80, 80 }, { 185, 40, 60 }, { 189, 20, 80 },
            { 192, 60, 20 }, { 191, 40, 40 }, { 195, 20, 40 }, { 196, 20, 20 }
    };
    /**
     * For example colorMix[1][2] is 4, and colors[1] | colors[2] equals colors[4], 0xffff00.
     */
    public final int[][] colorMix = initColorMix();   
    /**
     * colors and colorMix both have 7 entries, and colorMix is indexed 0..6.
     */
    public final int[] colors =  {0xdedede, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x08ffff, 0xff00ff }; 
                                
    static byte[] initKinds() {
        // Indices 10, 22, 29, 32, 35, 43 and 46 are never assigned and stay 0; the largest value
        // is 7, at index 49.
        byte[] kinds = new byte[50];
        kinds[0] = 1;
        kinds[1] = 1;
        kinds[2] = 2;
        kinds[3] = 1;
        kinds[4] = 2;
        kinds[5] = 1;
        kinds[6] = 1;
        kinds[7] = 2;
        kinds[8] = 2;
        kinds[9] = 1;
        kinds[11] = 1;
        kinds[12] = 1;
        kinds[13] = 1;
        kinds[14] = 2;
        kinds[15] = 1;
        kinds[16] = 2;
        kinds[17] = 2;
        kinds[18] = 2;
        kinds[19] = 1;
        kinds[20] = 2;
        kinds[21] = 1;
        kinds[23] = 2;
        kinds[24] = 1;
        kinds[25] = 2;
        kinds[26] = 3;
        kinds[27] = 2;
        kinds[28] = 2;
        kinds[30] = 2;
        kinds[31] = 1;
        kinds[33] = 2;
        kinds[34] = 3;
        kinds[36] = 2;
        kinds[37] = 2;
        kinds[38] = 1;
        kinds[39] = 2;
        kinds[40] = 1;
        kinds[41] = 2;
        kinds[42] = 1;
        kinds[44] = 1;
        kinds[45] = 4;
        kinds[47] = 3;
        kinds[48] = 2;
        kinds[49] = 7;
        return kinds;
    }
    static byte[][] initBlobSizes() {
        return new byte[][] {{18, 12},{16, 11},{13, 9},{10, 7},{8, 6} }; 
    }
    // sin(0..90 degrees) scaled by 10000
    static short[] initSineTable() {
        // Sized 91 so that 0 and 90 degrees both fit; index 0 stays 0, and sines[30] is 5000, half
        // of sines[90].
        short[] sines = new short[90 + 1];
        sines[1] = 175;
        sines[2] = 349;
        sines[3] = 523;
        sines[4] = 698;
        sines[5] = 872;
        sines[6] = 1045;
        sines[7] = 1219;
        sines[8] = 1392;
        sines[9] = 1564;
        sines[10] = 1736;
        sines[11] = 1908;
        sines[12] = 2079;
        sines[13] = 2250;
        sines[14] = 2419;
        sines[15] = 2588;
        sines[16] = 2756;
        sines[17] = 2924;
        sines[18] = 3090;
        sines[19] = 3256;
        sines[20] = 3420;
        sines[21] = 3584;
        sines[22] = 3746;
        sines[23] = 3907;
        sines[24] = 4067;
        sines[25] = 4226;
        sines[26] = 4384;
        sines[27] = 4540;
        sines[28] = 4695;
        sines[29] = 4848;
        sines[30] = 5000;
        sines[31] = 5150;
        sines[32] = 5299;
        sines[33] = 5446;
        sines[34] = 5592;
        sines[35] = 5736;
        sines[36] = 5878;
        sines[37] = 6018;
        sines[38] = 6157;
        sines[39] = 6293;
        sines[40] = 6428;
        sines[41] = 6561;
        sines[42] = 6691;
        sines[43] = 6820;
        sines[44] = 6947;
        sines[45] = 7071;
        sines[46] = 7193;
        sines[47] = 7314;
        sines[48] = 7431;
        sines[49] = 7547;
        sines[50] = 7660;
        sines[51] = 7771;
        sines[52] = 7880;
        sines[53] = 7986;
        sines[54] = 8090;
        sines[55] = 8192;
        sines[56] = 8290;
        sines[57] = 8387;
        sines[58] = 8480;
        sines[59] = 8572;
        sines[60] = 8660;
        sines[61] = 8746;
        sines[62] = 8829;
        sines[63] = 8910;
        sines[64] = 8988;
        sines[65] = 9063;
        sines[66] = 9135;
        sines[67] = 9205;
        sines[68] = 9272;
        sines[69] = 9336;
        sines[70] = 9397;
        sines[71] = 9455;
        sines[72] = 9511;
        sines[73] = 9563;
        sines[74] = 9613;
        sines[75] = 9659;
        sines[76] = 9703;
        sines[77] = 9744;
        sines[78] = 9781;
        sines[79] = 9816;
        sines[80] = 9848;
        sines[81] = 9877;
        sines[82] = 9903;
        sines[83] = 9925;
        sines[84] = 9945;
        sines[85] = 9962;
        sines[86] = 9976;
        sines[87] = 9986;
        sines[88] = 9994;
        sines[89] = 9998;
        sines[90] = 10000;
        return sines;
    }
    static int[][] initColorMix() {
        // Row 0 stays all zeros. The matrix is symmetric, each diagonal entry i holds i, and cells
        // never set, such as [1][5] or [4][5], hold 0.
        int[][] typeMatrix = new int[7][];
        typeMatrix[0] = new int[7];
        typeMatrix[1] = new int[7];
        typeMatrix[1][1] = 1;
        typeMatrix[1][2] = 4;
        typeMatrix[1][3] = 6;
        typeMatrix[1][4] = 4;
        typeMatrix[1][6] = 6;
        typeMatrix[2] = new int[7];
        typeMatrix[2][1] = 4;
        typeMatrix[2][2] = 2;
        typeMatrix[2][3] = 5;
        typeMatrix[2][4] = 4;
        typeMatrix[2][5] = 5;
        typeMatrix[3] = new int[7];
        typeMatrix[3][1] = 6;
        typeMatrix[3][2] = 5;
        typeMatrix[3][3] = 3;
        typeMatrix[3][5] = 5;
        typeMatrix[3][6] = 6;
        typeMatrix[4] = new int[7];
        typeMatrix[4][1] = 4;
        typeMatrix[4][2] = 4;
        typeMatrix[4][4] = 4;
        typeMatrix[5] = new int[7];
        typeMatrix[5][2] = 5;
        typeMatrix[5][3] = 5;
        typeMatrix[5][5] = 5;
        typeMatrix[6] = new int[7];
        typeMatrix[6][1] = 6;
        typeMatrix[6][3] = 6;
        typeMatrix[6][6] = 6;
        return typeMatrix;
    }
}
