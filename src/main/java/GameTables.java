/**
 * Holds the program's fixed lookup data as interface constants, so any type that implements or
 * names the interface reads the same shared arrays. Most tables are literal arrays; four are built
 * once, when the interface is initialized, by the static init methods below, which run in field
 * order as each field is set. Only the references are final: the arrays stay mutable, so a write
 * through any reference changes the table for every reader. Several tables hold 17 entries, the
 * same count as the rows of itemStats.
 */
public interface GameTables {
    /**
     * Ninety-one entries, indexes 0 to 90; initSineByDegree shows how the values are laid out.
     */
    short[] sineByDegree = initSineByDegree();
    /**
     * Seventeen rows of four ints built by initItemStats; only the first two columns are ever set.
     */
    int[][] itemStats = initItemStats();
    /**
     * Seventeen display strings built by initWorldRecords.
     */
    String[] worldRecords = initWorldRecords();

    /**
     * Twenty-five rows of three ints; the first column mostly rises but not strictly (653 follows
     * 680, 900 follows 950), so code reading it must not assume it is sorted.
     */
    int[][] trackLayoutA = new int[][]{
            new int[]{43, 134, 84},
            new int[]{67, 124, 85},
            new int[]{142, 120, 89},
            new int[]{155, 120, 91},
            new int[]{185, 118, 85},
            new int[]{200, 125, 86},
            new int[]{255, 123, 87},
            new int[]{268, 126, 48},
            new int[]{346, 124, 90},
            new int[]{360, 124, 84},
            new int[]{389, 121, 91},
            new int[]{490, 123, 84},
            new int[]{517, 125, 90},
            new int[]{536, 124, 91},
            new int[]{617, 122, 85},
            new int[]{632, 123, 87},
            new int[]{667, 120, 89},
            new int[]{680, 120, 91},
            new int[]{653, 136, 48},
            new int[]{748, 126, 90},
            new int[]{798, 122, 88},
            new int[]{811, 121, 89},
            new int[]{829, 129, 85},
            new int[]{950, 212, 92},
            new int[]{900, 218, 53},
    };
    /**
     * Twenty-nine rows in the same three-int shape as trackLayoutA; the last six rows carry
     * negative first values from -43 to -200, while the second column stays between 160 and 173.
     */
    int[][] trackLayoutB = new int[][]{
            new int[]{43, 160, 84},
            new int[]{67, 173, 85},
            new int[]{142, 170, 89},
            new int[]{155, 170, 91},
            new int[]{185, 168, 85},
            new int[]{200, 171, 86},
            new int[]{255, 172, 87},
            new int[]{346, 172, 90},
            new int[]{360, 170, 84},
            new int[]{389, 171, 91},
            new int[]{490, 173, 84},
            new int[]{536, 172, 91},
            new int[]{617, 172, 85},
            new int[]{632, 173, 87},
            new int[]{667, 170, 89},
            new int[]{680, 170, 91},
            new int[]{653, 173, 90},
            new int[]{748, 170, 88},
            new int[]{798, 171, 89},
            new int[]{811, 160, 85},
            new int[]{846, 172, 90},
            new int[]{960, 170, 84},
            new int[]{989, 171, 91},
            new int[]{-43, 170, 48},
            new int[]{-67, 172, 90},
            new int[]{-142, 171, 84},
            new int[]{-155, 171, 91},
            new int[]{-185, 173, 84},
            new int[]{-200, 170, 90},
    };
    int[] bonusValues = new int[]{2, 3, 4};
    /**
     * Eight values between 1 and 14, not in ascending order.
     */
    int[] sequenceA = new int[]{1, 10, 3, 12, 4, 8, 13, 14};
    /**
     * Four values in ascending order, from 152 to 235.
     */
    int[] thresholds = new int[]{152, 173, 206, 235};
    /**
     * Built by initPenaltyTimes, mostly zeros.
     */
    int[] penaltyTimes = initPenaltyTimes();
    /**
     * Five counts that sum to 18.
     */
    int[] rowCounts = new int[]{4, 3, 1, 6, 4};
    int[] frameIdsA = new int[]{11265, 13313, 29697, 25601, 28673, 31745, 9217, 9217, 9217, 22529, 22529, 9217, 27649, 16385, 19457, 24577, 5121};
    /**
     * Seventeen entries, each one less than the frameIdsA entry at the same index (11264 against
     * 11265 at index 0).
     */
    int[] frameIdsB = new int[]{11264, 13312, 29696, 25600, 28672, 31744, 9216, 9216, 9216, 22528, 22528, 9216, 27648, 16384, 19456, 24576, 5120};
    int[] frameIdsC = new int[]{11267, 9219, 29699, 9227, 9235, 31748, 9223, 9223, 9223, 9231, 9231, 9223, 9239, 16387, 19459, 24579, 5123};
    /**
     * Seventeen counts, each between 1 and 4.
     */
    int[] frameCounts = new int[]{2, 2, 1, 3, 1, 1, 1, 1, 3, 3, 3, 3, 4, 4, 4, 3, 4};
    /**
     * Seventeen pairs; indexes 6 to 11 all hold {159, 7} and indexes 12 to 16 all hold {182, 5}.
     */
    int[][] colorPairsA = new int[][]{
            new int[]{179, 3},
            new int[]{166, 3},
            new int[]{169, 2},
            new int[]{171, 3},
            new int[]{174, 5},
            new int[]{187, 6},
            new int[]{159, 7},
            new int[]{159, 7},
            new int[]{159, 7},
            new int[]{159, 7},
            new int[]{159, 7},
            new int[]{159, 7},
            new int[]{182, 5},
            new int[]{182, 5},
            new int[]{182, 5},
            new int[]{182, 5},
            new int[]{182, 5},
    };
    /**
     * Seventeen pairs whose second value is always 2; the first values are the odd numbers 195 to
     * 227, each used once, with 225 placed at index 12 ahead of 219, 221 and 223.
     */
    int[][] colorPairsB = new int[][]{
            new int[]{195, 2},
            new int[]{197, 2},
            new int[]{199, 2},
            new int[]{201, 2},
            new int[]{203, 2},
            new int[]{205, 2},
            new int[]{207, 2},
            new int[]{209, 2},
            new int[]{211, 2},
            new int[]{213, 2},
            new int[]{215, 2},
            new int[]{217, 2},
            new int[]{225, 2},
            new int[]{219, 2},
            new int[]{221, 2},
            new int[]{223, 2},
            new int[]{227, 2},
    };
    /**
     * Six rows of five three-letter codes, 30 in all, so a code is found by row and column rather
     * than by a flat index.
     */
    String[][] countryCodes = new String[][]{
            new String[]{"AUS", "BUL", "CAN", "CHN", "CZE"},
            new String[]{"DEK", "FIN", "FRA", "GER", "GBR"},
            new String[]{"GRE", "HUN", "IND", "IRL", "ISR"},
            new String[]{"ITA", "JPN", "LAT", "LTU", "NED"},
            new String[]{"POR", "ROM", "RUS", "SVK", "SLO"},
            new String[]{"RSA", "KOR", "ESP", "SWZ", "USA"},
    };

    static short[] initSineByDegree()
    {
        // Index 0 keeps the Java default of 0, and the entries rise to 10000 at index 90, matching
        // the sine of the index in degrees times 10000, rounded (index 30 holds 5000, index 45
        // holds 7071); the array has only 91 slots, so any other angle must first be mapped into 0
        // to 90.
        short[] values = new short[91];
        values[1] = 175;
        values[2] = 349;
        values[3] = 523;
        values[4] = 698;
        values[5] = 872;
        values[6] = 1045;
        values[7] = 1219;
        values[8] = 1392;
        values[9] = 1564;
        values[10] = 1736;
        values[11] = 1908;
        values[12] = 2079;
        values[13] = 2250;
        values[14] = 2419;
        values[15] = 2588;
        values[16] = 2756;
        values[17] = 2924;
        values[18] = 3090;
        values[19] = 3256;
        values[20] = 3420;
        values[21] = 3584;
        values[22] = 3746;
        values[23] = 3907;
        values[24] = 4067;
        values[25] = 4226;
        values[26] = 4384;
        values[27] = 4540;
        values[28] = 4695;
        values[29] = 4848;
        values[30] = 5000;
        values[31] = 5150;
        values[32] = 5299;
        values[33] = 5446;
        values[34] = 5592;
        values[35] = 5736;
        values[36] = 5878;
        values[37] = 6018;
        values[38] = 6157;
        values[39] = 6293;
        values[40] = 6428;
        values[41] = 6561;
        values[42] = 6691;
        values[43] = 6820;
        values[44] = 6947;
        values[45] = 7071;
        values[46] = 7193;
        values[47] = 7314;
        values[48] = 7431;
        values[49] = 7547;
        values[50] = 7660;
        values[51] = 7771;
        values[52] = 7880;
        values[53] = 7986;
        values[54] = 8090;
        values[55] = 8192;
        values[56] = 8290;
        values[57] = 8387;
        values[58] = 8480;
        values[59] = 8572;
        values[60] = 8660;
        values[61] = 8746;
        values[62] = 8829;
        values[63] = 8910;
        values[64] = 8988;
        values[65] = 9063;
        values[66] = 9135;
        values[67] = 9205;
        values[68] = 9272;
        values[69] = 9336;
        values[70] = 9397;
        values[71] = 9455;
        values[72] = 9511;
        values[73] = 9563;
        values[74] = 9613;
        values[75] = 9659;
        values[76] = 9703;
        values[77] = 9744;
        values[78] = 9781;
        values[79] = 9816;
        values[80] = 9848;
        values[81] = 9877;
        values[82] = 9903;
        values[83] = 9925;
        values[84] = 9945;
        values[85] = 9962;
        values[86] = 9976;
        values[87] = 9986;
        values[88] = 9994;
        values[89] = 9998;
        values[90] = 10000;
        return values;
    }

    static int[][] initItemStats()
    {
        // Each row is a fresh four-int array, so no two rows share storage; columns 2 and 3 are
        // never assigned and stay 0, and rows 2 and 4 to 7 also leave column 0 at 0.
        int[][] rows = new int[17][];
        int[] row = new int[4];
        row[0] = 3;
        row[1] = 14600;
        rows[0] = row;
        row = new int[4];
        row[0] = 3;
        row[1] = 5600;
        rows[1] = row;
        row = new int[4];
        row[1] = 2341;
        rows[2] = row;
        row = new int[4];
        row[0] = 1;
        row[1] = 90;
        rows[3] = row;
        row = new int[4];
        row[1] = 2341;
        rows[4] = row;
        row = new int[4];
        row[1] = 2120;
        rows[5] = row;
        row = new int[4];
        row[1] = 1552;
        rows[6] = row;
        row = new int[4];
        row[1] = 2332;
        rows[7] = row;
        row = new int[4];
        row[0] = 4;
        row[1] = 695;
        rows[8] = row;
        row = new int[4];
        row[0] = 3;
        row[1] = 2341;
        rows[9] = row;
        row = new int[4];
        row[0] = 3;
        row[1] = 6850;
        rows[10] = row;
        row = new int[4];
        row[0] = 4;
        row[1] = 1857;
        rows[11] = row;
        row = new int[4];
        row[0] = 2;
        row[1] = 1000;
        rows[12] = row;
        row = new int[4];
        row[0] = 2;
        row[1] = 1000;
        rows[13] = row;
        row = new int[4];
        row[0] = 1;
        row[1] = 100;
        rows[14] = row;
        row = new int[4];
        row[0] = 2;
        row[1] = 1000;
        rows[15] = row;
        row = new int[4];
        row[0] = 2;
        row[1] = 1000;
        rows[16] = row;
        return rows;
    }

    static String[] initWorldRecords()
    {
        // This table is built but never used.
        int[][] stats = new int[16][];
        int[] record = new int[4];
        record[0] = 3;
        record[1] = 13000;
        stats[0] = record;
        record = new int[4];
        record[0] = 3;
        record[1] = 5000;
        stats[1] = record;
        record = new int[4];
        record[0] = 1;
        record[1] = 90;
        stats[2] = record;
        record = new int[4];
        record[1] = 9999;
        stats[3] = record;
        record = new int[4];
        record[1] = 5084;
        stats[4] = record;
        record = new int[4];
        record[1] = 1484;
        stats[5] = record;
        stats[6] = new int[4];
        stats[7] = new int[4];
        record = new int[4];
        record[0] = 3;
        record[1] = 2341;
        stats[8] = record;
        record = new int[4];
        record[0] = 3;
        record[1] = 6600;
        stats[9] = record;
        stats[10] = new int[4];
        stats[11] = new int[4];
        stats[12] = new int[4];
        record = new int[4];
        record[0] = 1;
        record[1] = 100;
        stats[13] = record;
        stats[14] = new int[4];
        record = new int[4];
        record[0] = 2;
        record[1] = 1000;
        stats[15] = record;

        // Seventeen strings, one slot more than the 16-row stats table above; entries 3 and 12 to
        // 16 are set to an empty string rather than left null, and the rest hold either a plain
        // number or a minutes:seconds.hundredths time after a prefix.
        String[] records = new String[17];
        records[0] = "WR 150";
        records[1] = "WR 60";
        records[2] = "WR 00:19.96";
        records[3] = "";
        records[4] = "WR 00:19.88";
        records[5] = "WR 00:14.10";
        records[6] = "WR 00:09.95";
        records[7] = "WR 00:16.54";
        records[8] = "WR 10.56";
        records[9] = "WR 26.09";
        records[10] = "WR 71.00";
        records[11] = "WR 19.93";
        records[12] = "";
        records[13] = "";
        records[14] = "";
        records[15] = "";
        records[16] = "";
        return records;
    }

    static int[] initPenaltyTimes()
    {
        // Thirty-four slots, all 0 except the four even indexes 26, 28, 30 and 32, which get 150;
        // any other index in range reads as 0 rather than failing.
        int[] times = new int[34];
        times[26] = 150;
        times[28] = 150;
        times[30] = 150;
        times[32] = 150;
        return times;
    }

}
