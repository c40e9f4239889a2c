/**
 * Overlap tests on pixel boxes given by corner and size.
 */
public final class Collision {

    /**
     * Two boxes overlap only when their x spans and their y spans both overlap, so boxes whose
     * edges just touch do not count.
     */
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return spansOverlap(x1, w1, x2, w2) && spansOverlap(y1, h1, y2, h2);
    }

    /**
     * The right and bottom edges are excluded, so a box 9 wide at x 0 holds x 0 to 8.
     */
    public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * For a at 0 with length 9 and b at 9, 0 < 18 holds but 9 < 9 fails, so the spans do not
     * overlap.
     */
    public static boolean spansOverlap(int a, int aLength, int b, int bLength) {
        return a < b + bLength && b < a + aLength;
    }
}
