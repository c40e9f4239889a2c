/**
 * A shot or a short effect on the map. Types 0 (hit flash) and 1 (death puff) stand still and
 * show their frames once; the others fly left (direction 0) or right (1) at their speed.
 */
public final class Projectile {

    // frames each sheet flashN.png holds, side by side
    private static final int FRAMES = 3;

    public int x, y, type, direction, frame;

    /**
     * With fromPoint, x and y are the point it comes from: an effect is centred on it and a shot
     * leaves it in its direction. Without, they are its top-left corner.
     */
    public Projectile(int x, int y, int type, boolean fromPoint, int direction) {
        this.type = type;
        this.direction = direction;
        this.x = x;
        this.y = y;
        if (fromPoint) {
            this.x -= direction == 0 ? width() : (direction == 1 ? 0 : width() / 2);
            this.y -= height() / 2;
        }
    }

    public final int width() {
        return SpriteData.flashWidths[type];
    }

    public final int height() {
        return SpriteData.flashHeights[type];
    }

    /**
     * Steps the frame and moves a shot. Returns false once a shot has left the map or an effect
     * has shown its frames.
     */
    public final boolean update() {
        frame++;
        if (direction == -1) {
            return frame < FRAMES;
        }
        if (frame == FRAMES) {
            frame = 0;
        }
        x += direction == 0 ? -SpriteData.speeds[type] : SpriteData.speeds[type];
        return x + width() > 0 && x < Midlet.mapPixelWidth;
    }
}
