/**
 * An item lying on the map: x and y in pixels, and a type 0..16 that applyPickup gives.
 */
public class Pickup {

    public int x, y, type;

    public Pickup(GameScreen screen, int x, int y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }
}
