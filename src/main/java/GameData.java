/**
 * Interface fields are implicitly public, static and final. final fixes only the array reference,
 * so any class can still change the contents. sinTable has one entry per degree, e.g. index 30
 * gives 5000.
 */
public interface GameData {

    // sin(0..90 degrees) scaled by 10000
    static final short[] sinTable = new short[]{
        0, 175, 349, 523, 698, 872, 1045, 1219, 1392,
        1564, 1736, 1908, 2079, 2250, 2419, 2588,
        2756, 2924, 3090, 3256, 3420, 3584, 3746,
        3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000,
        5150, 5299, 5446, 5592, 5736, 5878, 6018,
        6157, 6293, 6428, 6561, 6691, 6820, 6947,
        7071, 7193, 7314, 7431, 7547, 7660, 7771,
        7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572,
        8660, 8746, 8829, 8910, 8988, 9063, 9135,
        9205, 9272, 9336, 9397, 9455, 9511, 9563,
        9613, 9659, 9703, 9744, 9781, 9816, 9848,
        9877, 9903, 9925, 9945, 9962, 9976, 9986,
        9994, 9998, 10000
    };

    /**
     * Thirteen rows of four, one per stageIndex 0 to 12; the last two columns are zero in every row.
     */
    static final int[][] eventParameters = new int[][]{
        {3, 14600, 0, 0}, {3, 5600, 0, 0}, {0, 2341, 0, 0}, {0, 2341, 0, 0}, {0, 1552, 0, 0},
        {0, 2332, 0, 0}, {4, 695, 0, 0}, {3, 2341, 0, 0}, {3, 6850, 0, 0}, {4, 1407, 0, 0},
        {2, 1000, 0, 0}, {1, 100, 0, 0}, {2, 1000, 0, 0}
    };

    /**
     * Thirteen entries, like eventParameters; the last three are empty.
     */
    static final String[] worldRecords = new String[]{
        "WR 150", "WR 60", "WR 00:19.96", "WR 00:19.88", "WR 00:09.95", "WR 00:16.54", "WR 10.56",
        "WR 26.09", "WR 87.24", "WR 19.93", "", "", ""
    };

    // {x, y, type}
    static final int[][] scenePoints = new int[][]{
        {43, 134, 37}, {67, 124, 38}, {142, 120, 42}, {155, 120, 44},
        {185, 118, 38}, {200, 125, 39}, {255, 123, 40}, {268, 126, 10},
        {346, 124, 43}, {360, 124, 37}, {389, 121, 44}, {490, 123, 37},
        {517, 125, 43}, {536, 124, 44}, {617, 122, 38}, {632, 123, 40},
        {667, 120, 42}, {680, 120, 44}, {653, 136, 10}, {748, 126, 43},
        {798, 122, 41}, {811, 121, 42}, {829, 129, 38}, {950, 212, 45},
        {900, 218, 15}
    };

    /**
     * Always {2, 3, 4}.
     */
    static final int[] secondRoutineAnims = createSecondRoutineAnims();

    static final int[] eventOrder = new int[]{1, 10, 3, 12, 4, 8, 13, 14};
    static final int[] rowPositions = new int[]{72, 98, 126, 155};

    /**
     * 26 entries, two per stageIndex; 150 appears only at indices 20, 22 and 24 (stages 10 to 12).
     */
    static final int[] stageViewStartTiles = new int[]{
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 150, 0, 150, 0, 150, 0
    };

    /**
     * Group sizes as the menus and advanceLevel read them. Groups 0 and 2 each count one sub-menu
     * entry that is not a stage, so the counts sum to 15 for the 13 stages.
     */
    static final int[] stageCounts = new int[]{4, 1, 1, 6, 3};
    /**
     * Each value is one more than the stageBankIds entry at the same index, e.g. 11265 and 11264.
     * Every stageBankIds value is a multiple of 1024, so each pair differs only in bit 0.
     */
    static final int[] stageSpriteSetIds = new int[]{
        11265, 13313, 29697, 28673, 9217, 9217, 9217, 22529, 22529, 9217, 16385, 19457, 24577
    };
    static final int[] stageBankIds = new int[]{
        11264, 13312, 29696, 28672, 9216, 9216, 9216, 22528, 22528, 9216, 16384, 19456, 24576
    };

    /**
     * One SoundPlayer slot per stageIndex, played when the stage starts. Slots 1 and 2 loop; 0, 3
     * and 4 play once.
     */
    static final int[] stageMusic = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    static final int[] eventGroups = new int[]{2, 2, 1, 3, 1, 1, 1, 1, 3, 3, 3, 3, 4, 4, 4, 3, 4};

    /**
     * Six rows of five, 30 codes in all.
     */
    static final String[][] countryCodes = new String[][]{
        {"AUS", "BUL", "CAN", "CHN", "CZE"}, {"DEK", "FIN", "FRA", "GER", "GBR"}, {"GRE", "HUN", "IND", "IRL", "ISR"},
        {"ITA", "JPN", "LAT", "LTU", "NED"}, {"POR", "ROM", "RUS", "SVK", "SLO"}, {"RSA", "KOR", "ESP", "SWZ", "USA"}
    };

    static int[] createSecondRoutineAnims() {
        return new int[]{2, 3, 4};
    }
}
