import javax.microedition.lcdui.Canvas;

/**
 * Turns the phone's key codes into the game's actions.
 */
public final class KeyMapper {

    public static final int RIGHT = 1;
    public static final int LEFT = 2;
    public static final int UP = 3;
    public static final int DOWN = 4;
    public static final int FIRE = 5;
    public static final int SPECIAL = 6;
    public static final int PAUSE = 7;

    /**
     * The arrows and 2, 4, 6, 8 walk, jump and crouch, the fire key and 5 hit, 0 shoots and the
     * soft keys pause. Any other key, 1 and 3 among them, gives 0.
     */
    public static int translate(int keyCode, Canvas canvas) {
        switch (keyCode) {
            case Canvas.KEY_NUM2: return UP;
            case Canvas.KEY_NUM4: return LEFT;
            case Canvas.KEY_NUM5: return FIRE;
            case Canvas.KEY_NUM6: return RIGHT;
            case Canvas.KEY_NUM8: return DOWN;
            case Canvas.KEY_NUM0: return SPECIAL;
            case -6:
            case -7: return PAUSE;
        }
        try {
            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP: return UP;
                case Canvas.DOWN: return DOWN;
                case Canvas.LEFT: return LEFT;
                case Canvas.RIGHT: return RIGHT;
                case Canvas.FIRE: return FIRE;
            }
        } catch (Exception e) {}
        return 0;
    }
}
