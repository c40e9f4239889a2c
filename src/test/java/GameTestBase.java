/*
 * Starts Midlet once per JVM in MicroEmulator's headless emulator, the same way a phone would. It
 * then waits for the GameScreen to become current and for its loop thread to appear, and records
 * what the first start showed. Before every test it stops that loop and joins the thread, so tests
 * step updateGame themselves on their own thread. The helpers reach GameScreen's private fields
 * and methods by name through reflection, so renaming any of them breaks the tests only when they
 * run. Keys are sent as raw key codes through the screen's keyPressed and keyReleased.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Midlet once in MicroEmulator's headless emulator, as the phone would, and lets the
 * tests step GameScreen's frames themselves and read its private state.
 */
public abstract class GameTestBase {

    /**
     * KeyMapper maps these number keys and -6 itself, without asking getGameAction.
     */
    static final int RIGHT = Canvas.KEY_NUM6, LEFT = Canvas.KEY_NUM4, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8;
    static final int FIRE = Canvas.KEY_NUM5, SPECIAL = Canvas.KEY_NUM0, PAUSE = -6;

    static Midlet midlet;
    static GameScreen screen;
    // what the game showed when it had just started
    static boolean firstLoopRan;
    static int firstLevel, firstDialog;
    static Object firstMessage;

    @Before
    public void startGame() throws Exception {
        // midlet is static, so only the first test in a JVM starts the emulator; later tests reuse
        // the same Midlet and screen.
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
            // Polls every 50 ms, for as long as it takes, until the MIDlet exists and its
            // GameScreen is current.
            while (midlet == null || !(Display.getDisplay(midlet).getCurrent() instanceof GameScreen)) {
                Thread.sleep(50);
                midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
            }
            screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
            // startApp starts the loop just after it shows the screen
            for (int i = 0; i < 100 && get("gameThread") == null; i++) {
                Thread.sleep(50);
            }
            // What the first start showed is recorded here, before any test changes the state.
            firstLoopRan = get("gameThread") != null;
            firstLevel = map().level;
            firstDialog = dialog().state;
            firstMessage = get("messageText");
        }
        // The thread is read before stopGame and joined after it, so it has finished before the
        // test steps any frames.
        Thread loop = (Thread) get("gameThread");
        screen.stopGame();
        if (loop != null) {
            loop.join();
        }
    }

    /**
     * Primitive fields come back boxed, such as lives as an Integer and spriteCount as a Byte.
     */
    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(screen, value);
    }

    /**
     * types must match the declared parameters exactly, int.class and not Integer.class, or
     * getDeclaredMethod throws NoSuchMethodException.
     */
    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(screen, args);
    }

    /** damageSprite(target, amount, fromLeft) */
    static void damage(int target, int amount) throws Exception {
        // Damage from these helpers always comes with fromLeft set to true.
        call("damageSprite", new Class[] {int.class, int.class, boolean.class},
                new Object[] {Integer.valueOf(target), Integer.valueOf(amount), Boolean.TRUE});
    }

    /**
     * Each frame is one direct updateGame call on the test thread; n of 0 runs nothing.
     */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            call("updateGame", new Class[0], new Object[0]);
        }
    }

    /**
     * The tests treat index 1 as the player and indices 2 up to spriteCount as NPCs.
     */
    static Sprite sprite(int i) throws Exception {
        return ((Sprite[]) get("sprites"))[i];
    }

    static GameMap map() throws Exception {
        return (GameMap) get("map");
    }

    static Dialog dialog() throws Exception {
        return (Dialog) get("dialog");
    }

    static int required() throws Exception {
        // requiredCrates is indexed by the current map's level number.
        return ((int[]) get("requiredCrates"))[map().level];
    }

    /** A new game on the level, its start dialog closed, the NPCs taken out but those kept. */
    static void level(int lvl, int[] keep) throws Exception {
        screen.resetGame((byte) lvl);
        // resetGame opens start dialog 30, and this key closes it.
        key(FIRE);
        byte count = ((Byte) get("spriteCount")).byteValue();
        // NPCs not kept are only set to health 0, not removed, so kept ones keep their indices;
        // for example, keep {3} leaves sprite 3 alive.
        for (int i = 2; i <= count; i++) {
            boolean kept = false;
            for (int k = 0; k < keep.length; k++) {
                kept |= keep[k] == i;
            }
            if (!kept) {
                sprite(i).health = 0;
            }
        }
    }

    static void level(int lvl) throws Exception {
        level(lvl, new int[0]);
    }

    static void key(int keyCode) {
        // Press and release happen with no frame in between.
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
    }

    /** Holds the key for n frames. */
    static void hold(int keyCode, int n) throws Exception {
        // Unlike key, the key stays down while the n frames run.
        screen.keyPressed(keyCode);
        frames(n);
        screen.keyReleased(keyCode);
    }

    /** Paints the game as the phone would and returns the picture. */
    static Image paint() throws Exception {
        Image img = Image.createImage(Midlet.screenWidth, Midlet.screenHeight);
        set("stopped", Boolean.FALSE);
        screen.paint(img.getGraphics());
        set("stopped", Boolean.TRUE);
        return img;
    }

    static int rgb(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so the result compares directly with colours such as
        // 0x202060.
        return px[0] & 0xffffff;
    }
}
