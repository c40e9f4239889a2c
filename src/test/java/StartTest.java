/*
 * Checks startup, saved progress, music and HUD drawing by driving the midlet and game screen from
 * the shared test base, reaching private fields and methods through reflection. The start test
 * reads values the base records on its first loop. The save test writes progress, clears it in
 * memory, reloads it, then saves a zero score back so later runs start clean.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Jobs 1 start, 15 saved progress, 16 music and 17 HUD and messages.
 */
public class StartTest extends GameTestBase {

    /**
     * Expected pixel colours of the HUD item icons and of the message box background.
     */
    static final int ITEMS = 0x00dcdc, MESSAGE = 0x14145a;

    @Test
    public void startShowsTheStartLevelAndPauseAppStopsTheLoop() throws Exception {
        assertTrue(firstLoopRan);
        assertEquals(GameScreen.startLevel, firstLevel);
        assertEquals(30, firstDialog);
        assertEquals("Level 4", firstMessage);
        // startApp must create the game thread and pauseApp must clear it.
        midlet.startApp();
        assertNotNull(get("gameThread"));
        midlet.pauseApp();
        assertNull(get("gameThread"));
    }

    @Test
    public void levelsReachedAndHighScoresAreReadBackAtTheNextStart() throws Exception {
        level(6);
        Midlet.highScores[4] = 7;
        Midlet.save();
        Midlet.levelsUnlocked[6] = false;
        Midlet.highScores[4] = 0;
        // load is private, so it is reached by reflection to read back what save stored.
        Method load = Midlet.class.getDeclaredMethod("load", new Class[0]);
        load.setAccessible(true);
        load.invoke(null, new Object[0]);
        assertTrue(Midlet.levelsUnlocked[6]);
        assertEquals(7, Midlet.highScores[4]);
        Midlet.highScores[4] = 0;
        Midlet.save();
    }

    /**
     * Reads the sound player's private Player so tests can check its state; it is null once the
     * game stops.
     */
    static Player music() throws Exception {
        Field f = SoundPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(screen.soundPlayer);
    }

    @Test
    public void musicPlaysOnEachLevelAndStops() throws Exception {
        level(3);
        Player first = music();
        assertEquals(Player.STARTED, first.getState());
        level(4);
        // Loading the next level must close the previous Player and start a new one.
        assertEquals(Player.CLOSED, first.getState());
        assertEquals(Player.STARTED, music().getState());
        screen.stopGame();
        assertNull(music());
    }

    @Test
    public void hudShowsHealthAndTheMessageBoxGrowsForLongTexts() throws Exception {
        level(3);
        sprite(1).health = 3;
        set("messageTimer", Byte.valueOf((byte) 0));
        set("messageText", "Short");
        Image img = paint();
        // With health 3 the icon at slot 2 (x 2 * 9 + 4) is drawn in the item colour but slot 3 is
        // not.
        assertEquals(ITEMS, rgb(img, 2 * 9 + 4, 4));
        assertFalse(ITEMS == rgb(img, 3 * 9 + 4, 4));
        assertEquals(MESSAGE, rgb(img, Midlet.messageX + 1, Midlet.messageY + 1));
        // A short text fills only one line, so 20 pixels down is outside the box; the longer text
        // makes the box grow to cover it.
        assertFalse(MESSAGE == rgb(img, Midlet.messageX + 1, Midlet.messageY + 20));
        set("messageText", "A text of two lines");
        assertEquals(MESSAGE, rgb(paint(), Midlet.messageX + 1, Midlet.messageY + 20));
    }
}
