/**
 * Constant lookup tables of sprite and frame sizes, speeds and motion steps, held as static arrays
 * whose entries line up by index within each documented group.
 */
public final class SpriteData {

    /**
     * Holds 82 widths, indexed by position.
     */
    public static final int[] widths = {
        6, 5, 5, 5, 7, 6, 8, 5, 6, 6, 6, 7, 8, 7, 7, 8, 5, 5, 6, 7, 6, 7, 7, 6, 8, 9, 5, 8, 7,
        6, 9, 5, 5, 4, 5, 5, 6, 5, 5, 6, 5, 5, 2, 5, 4, 2, 2, 2, 4, 4, 4, 6, 5, 5, 6, 6, 5, 7, 7,
        4, 6, 6, 5, 8, 7, 7, 5, 8, 6, 6, 6, 6, 6, 10, 7, 6, 7, 5, 7, 7, 7, 7
    };

    /**
     * Adding the nine steps in order gives -10-8-6-4+0+4+6+8+10 = 0, so a full pass ends at its
     * starting height.
     */
    public static final int[] jumpSteps = {
        -10, -8, -6, -4, 0, 4, 6, 8, 10
    };
    /**
     * flashWidths, flashHeights and speeds are parallel, with 10 entries each, and are indexed
     * together.
     */
    public static final int[] flashWidths = {
        30, 58, 11, 13, 14, 11, 13, 30, 56, 30
    };
    public static final int[] flashHeights = {
        30, 48, 6, 13, 5, 11, 14, 30, 68, 30
    };
    /**
     * Unlike the tables around it, this array is not final, so both the array and its entries can
     * be changed at run time.
     */
    public static int[] speeds = {
        0, 0, 9, 11, 11, 6, 9, 0, 0, 11
    };
    /**
     * These tables through extraFrameHeights and backFrameX are parallel, with 11 entries each.
     * Edit them together.
     */
    public static final int[] spriteWidths = {
        31, 20, 50, 29, 20, 19, 16, 30, 12, 13, 50
    };
    public static final int[] spriteHeights = {
        31, 31, 50, 28, 26, 30, 31, 29, 30, 32, 45
    };
    public static final int[] spriteSpeeds = {
        6, 0, 6, 3, 3, 3, 3, 4, 3, 4, 3
    };
    public static final int[] backFrameHeights = {
        31, 31, 50, 28, 33, 31, 31, 42, 29, 32, 40
    };

    /**
     * Holds 11 rows of 4 widths, one row per entry of the parallel tables above. Zero entries
     * occur in most rows.
     */
    public static final int[][] backFrameWidths = {
        {33, 32, 0, 0}, {21, 21, 26, 27}, {0, 45, 46, 48}, {31, 28, 0, 0}, {0, 30, 32, 41},
        {26, 0, 0, 0}, {21, 19, 21, 21}, {0, 42, 39, 44}, {0, 13, 19, 19}, {22, 19, 25, 27}, {64, 49, 0, 0}
    };

    /**
     * Holds six {dx, dy} pairs. Their sums are 33 and -2, so the whole arc ends 33 pixels across
     * and 2 pixels above where it began.
     */
    public static final int[][] crateArc = {
        {5, -10}, {7, -5}, {8, -1}, {7, 2}, {5, 5}, {1, 7}
    };

    public static final int[] extraFrameWidths = {41, 32, 0, 28, 50, 49, 21, 0, 0, 51, 49};
    public static final int[] extraFrameHeights = {49, 32, 0, 28, 29, 55, 31, 0, 0, 56, 51};

    /**
     * The only nonzero entry, row 10 slot 1, is 64, which equals backFrameWidths[10][0].
     */
    public static final int[][] backFrameX = {
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 64, 0, 0}
    };

    /**
     * specialWidths, specialX and the crate tables are parallel, with 9 entries each.
     */
    public static final int[] specialWidths = {26, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] specialX = {0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * The first five entries have 4 frames and an 11x13 size, and the last four have 0 frames and
     * a 14x14 size.
     */
    public static final byte[] crateFrameCounts = {4, 4, 4, 4, 4, 0, 0, 0, 0};
    public static final byte[] crateWidths = {11, 11, 11, 11, 11, 14, 14, 14, 14};
    public static final byte[] crateHeights = {13, 13, 13, 13, 13, 14, 14, 14, 14};
}
