import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the phone starts. Holds the screen and play settings that GameMap and GameScreen
 * read, the game's texts, the score and the saved progress.
 */
public final class Midlet extends MIDlet {

    // The screen and the play view inside it, measured by BaseScreen. The view starts at 0,0.
    public static int screenWidth, screenHeight;
    public static int viewX, viewY, viewWidth, viewHeight;
    // top-left corner of the 90-pixel message box
    public static int messageX, messageY;
    public static int iconSize = 9;
    // milliseconds a frame
    public static int frameDelay = 70;
    // projectiles move every projectileDelay + 1 frames
    public static int projectileDelay = 0;
    public static int snowCount = 20;
    // size of the current map in pixels, set by GameMap
    public static int mapPixelWidth, mapPixelHeight;
    // Pixels each background layer scrolls for a step of the camera, and how far each has
    // scrolled. Layer 0 stands still; the last entry moves the snow.
    public static int[] parallaxSpeeds = {0, 1, 2, 3};
    public static int[] parallaxOffsets = {0, 0, 0, 0};
    // the images /images/layerN.png of each level's three background layers
    public static int[][] levelLayers = {
        {0, 1, 2},
        {0, 3, 4},
        {0, 1, 2},
        {0, 3, 4},
        {0, 1, 2},
        {0, 3, 4},
        {0, 1, 2},
        {0, 3, 4}
    };
    public static int[] layerHeights = {0, 0, 0};
    public static int[] layerOffsetY = {0, 0, 0};
    // Tile n is drawn from tileSrcX[n - 1], tileSrcY[n - 1] in sprites.png: six tiles a row.
    public static int[] tileSrcX = {
        0, 9, 18, 27, 36, 45, 0, 9, 18, 27, 36, 45, 0, 9, 18, 27, 36, 45,
        0, 9, 18, 27, 36, 45, 0, 9, 18, 27, 36, 45, 0, 9, 18, 27, 36, 45
    };
    public static int[] tileSrcY = {
        0, 0, 0, 0, 0, 0, 9, 9, 9, 9, 9, 9, 18, 18, 18, 18, 18, 18,
        27, 27, 27, 27, 27, 27, 36, 36, 36, 36, 36, 36, 45, 45, 45, 45, 45, 45
    };
    // the entry of SpriteData.specialX and specialWidths that each item 0..9 is used with
    public static int[] specialFrames = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int keyJumpLeft = Canvas.KEY_NUM1;
    public static int keyJumpRight = Canvas.KEY_NUM3;
    public static boolean soundEnabled = true;
    // levels reached and the five best scores, highest first, kept in the record store
    public static boolean[] levelsUnlocked = new boolean[8];
    public static int[] highScores = new int[5];
    public static GameFont font;
    public static GameFont itemsFont;

    public String[] texts;
    public int score;
    public boolean loading;
    private GameScreen screen;
    private Random rand = new Random();

    public void startApp() {
        if (screen == null) {
            load();
            texts = readTexts("/texts.txt");
            font = new GameFont(0xffffff);
            itemsFont = new GameFont(0xffff00);
            screen = new GameScreen(this, GameScreen.startLevel);
        }
        Display.getDisplay(this).setCurrent(screen);
        screen.startGame();
    }

    public void pauseApp() {
        screen.stopGame();
    }

    public void destroyApp(boolean unconditional) {
        save();
    }

    /**
     * Returns a random number from min to max, both included.
     */
    public final int random(int min, int max) {
        return min + rand.nextInt(max - min + 1);
    }

    /**
     * Writes the levels reached and the high scores to the record store.
     */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < levelsUnlocked.length; i++) {
                out.writeBoolean(levelsUnlocked[i]);
            }
            for (int i = 0; i < highScores.length; i++) {
                out.writeInt(highScores[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save err");
        }
    }

    /**
     * Reads back what save wrote, if anything.
     */
    private static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < levelsUnlocked.length; i++) {
                    levelsUnlocked[i] = in.readBoolean();
                }
                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("load err");
        }
    }

    /**
     * Reads a UTF-8 text resource: line n is text n.
     */
    private String[] readTexts(String path) {
        Vector lines = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(new String(line.toByteArray(), "UTF-8"));
                    line.reset();
                } else {
                    line.write(c);
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("texts err");
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
