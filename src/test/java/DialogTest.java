/*
 * Drives GameScreen's dialogs frame by frame: losing health and lives, leaving a level, the game's
 * end with the high score table, and pause. Dialog states are checked by number: 30 level start, 1
 * pause, 13 life lost, 16 new high score and 19 retry. The high score table goes through the
 * record store that Midlet.save and load share. Each test therefore clears it and saves again
 * afterwards, so a stored table never reaches the next test.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 9 hurt and lives, 12 level exit, 13 game over and 14 pause.
 */
public class DialogTest extends GameTestBase {

    @After
    public void clearHighScores() {
        Midlet.highScores = new int[5];
        Midlet.save();
    }

    /**
     * Health 1 and one point of damage bring the player to 0. The 20 frames let the death play out
     * before the dialog is checked.
     */
    static void killPlayer() throws Exception {
        sprite(1).health = 1;
        damage(1, 1);
        frames(20);
    }

    @Test
    public void aHitPlayerBlinksAndAtNoHealthLosesALifeAndStartsTheLevelAgain() throws Exception {
        level(3);
        // One point off the full 10 leaves 9 and starts the blinking.
        damage(1, 1);
        assertEquals(Boolean.TRUE, get("blinking"));
        assertEquals(9, sprite(1).health);
        killPlayer();
        assertEquals(13, dialog().state);
        // Any key closes dialog 13 and starts level 3 again with one life fewer, 3 down to 2, and
        // health back at 10.
        key(FIRE);
        assertEquals(Integer.valueOf(2), get("lives"));
        assertEquals(30, dialog().state);
        assertEquals(3, map().level);
        assertEquals(10, sprite(1).health);
    }

    @Test
    public void withItsCratesTheExitZoneFillsTheBarThenTheNextLevelLoadsWithTheBonus() throws Exception {
        level(3);
        Sprite p = sprite(1);
        // With feet at 81 at x 600, the player stands on the exit platform.
        p.x = 600;
        p.y = 81 - p.height();
        // One crate short, 40 frames on the zone must not end the level.
        p.crates = (byte) (required() - 1);
        frames(40);
        assertEquals(3, map().level);
        p.crates = (byte) (required() + 2);
        // The expected score is taken before the hold starts. The level change must then add the
        // bonus held so far plus 8 more.
        int score = midlet.score + GameScreen.bonusScore;
        frames(1);
        assertEquals(Boolean.TRUE, get("exitHoldActive"));
        // The 29 frames after the crates are raised are enough for the hold to finish and load
        // level 4 with its start dialog.
        frames(28);
        assertEquals(4, map().level);
        assertEquals(30, dialog().state);
        assertEquals(score + 8, midlet.score);
    }

    @Test
    public void beatingTheBossEndsTheGameWithTheLastMessage() throws Exception {
        // With every slot at 100, the final score does not place, so the game goes to retry 19
        // without showing dialog 16.
        Midlet.highScores = new int[] {100, 100, 100, 100, 100};
        // Only NPC 3, the boss on level 7, is kept, and its health is then set to 0.
        level(7, new int[] {3});
        Sprite p = sprite(1);
        p.x = 150;
        p.crates = (byte) required();
        sprite(3).health = 0;
        frames(30);
        assertEquals(midlet.texts[51], get("messageText"));
        assertEquals(19, dialog().state);
    }

    @Test
    public void aTop5ScoreIsStoredThenRetryStartsANewGame() throws Exception {
        // 85 ranks third here, so it goes in at index 2, shifting 80 and 70 down one place and
        // pushing 60 off the end.
        Midlet.highScores = new int[] {100, 90, 80, 70, 60};
        level(3);
        set("lives", Integer.valueOf(1));
        midlet.score = 85;
        killPlayer();
        assertEquals(16, dialog().state);
        // FIRE on dialog 16 stores and saves the score, then shows retry.
        key(FIRE);
        assertEquals(19, dialog().state);
        // Clearing the table and calling the private load through reflection shows that the new
        // table was read back from the record store.
        Midlet.highScores = new int[5];
        Method load = Midlet.class.getDeclaredMethod("load", new Class[0]);
        load.setAccessible(true);
        load.invoke(null, new Object[0]);
        assertArrayEquals(new int[] {100, 90, 85, 80, 70}, Midlet.highScores);
        // FIRE on retry starts a new game: the start level, three lives and a score of 0.
        key(FIRE);
        assertEquals(GameScreen.startLevel, map().level);
        assertEquals(Integer.valueOf(3), get("lives"));
        assertEquals(0, midlet.score);
        assertEquals(30, dialog().state);
    }

    @Test
    public void aLowScoreGoesToRetryWhereOtherKeysDoNothing() throws Exception {
        Midlet.highScores = new int[] {100, 100, 100, 100, 100};
        level(3);
        set("lives", Integer.valueOf(1));
        killPlayer();
        assertEquals(19, dialog().state);
        // On retry only FIRE and PAUSE act, so LEFT leaves state 19 as it was.
        key(LEFT);
        assertEquals(19, dialog().state);
    }

    @Test
    public void pauseFreezesPlayUntilAKeyAndHidingKeepsInputLockedUnderADialog() throws Exception {
        level(3);
        // Key code -6 is a soft key, which maps to PAUSE and opens dialog 1.
        key(PAUSE);
        assertEquals(1, dialog().state);
        assertEquals(midlet.texts[16], get("messageText"));
        Object time = get("tickTime");
        // While paused, tickTime stays fixed for five frames; it moves again once a key closes the
        // dialog.
        frames(5);
        assertEquals(time, get("tickTime"));
        key(FIRE);
        frames(1);
        assertFalse(time.equals(get("tickTime")));
        // With no dialog up, showNotify unlocks the input that hideNotify locked. After PAUSE
        // opens dialog 1, the input stays locked.
        screen.hideNotify();
        assertEquals(Boolean.TRUE, get("inputLocked"));
        screen.showNotify();
        assertEquals(Boolean.FALSE, get("inputLocked"));
        key(PAUSE);
        screen.hideNotify();
        screen.showNotify();
        assertEquals(Boolean.TRUE, get("inputLocked"));
    }
}
