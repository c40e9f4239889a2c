/*
 * Checks the game's core rules through the shared test base: key translation, rectangle and point
 * overlap, how long effects and shots live, background layer sizing, switching between levels, and
 * that each of levels 0 to 7 has somewhere the player can finish. Each test loads a level through
 * the base, then advances frames or paints, and reads game state by name with get and call.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The rules the jobs rest on: keys, overlaps, projectiles, background layers and every level's
 * exit zone.
 */
public class RulesTest extends GameTestBase {

    @Test
    public void keysTranslateAndLeaveTheJumpKeysAlone() {
        // codes and actions are parallel arrays, so entry i of codes must translate to entry i of
        // actions; the last two number keys must translate to 0.
        int[] codes = {-1, -2, -3, -4, -5, UP, DOWN, LEFT, RIGHT, FIRE, SPECIAL, -6, -7, Canvas.KEY_NUM1, Canvas.KEY_NUM3};
        int[] actions = {KeyMapper.UP, KeyMapper.DOWN, KeyMapper.LEFT, KeyMapper.RIGHT, KeyMapper.FIRE,
            KeyMapper.UP, KeyMapper.DOWN, KeyMapper.LEFT, KeyMapper.RIGHT, KeyMapper.FIRE,
            KeyMapper.SPECIAL, KeyMapper.PAUSE, KeyMapper.PAUSE, 0, 0};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("key " + codes[i], actions[i], KeyMapper.translate(codes[i], screen));
        }
    }

    @Test
    public void boxesThatOnlyTouchDoNotOverlap() {
        // A box spanning x 0 to 10 and one starting at x 10 share only an edge, so they do not
        // intersect; shifting the second box to 9,9 gives one pixel of overlap on each axis.
        assertFalse(Collision.rectsIntersect(0, 0, 10, 10, 10, 0, 10, 10));
        assertTrue(Collision.rectsIntersect(0, 0, 10, 10, 9, 9, 10, 10));
        // A point at 9 lies inside a 10-wide box but a point at 10 does not, so the right edge is
        // exclusive.
        assertTrue(Collision.pointInRect(0, 9, 0, 0, 10, 10));
        assertFalse(Collision.pointInRect(10, 0, 0, 0, 10, 10));
    }

    @Test
    public void effectsEndAfterTheirFramesAndShotsWhenTheyLeaveTheMap() throws Exception {
        level(3);
        Projectile flash = new Projectile(100, 100, 0, true, -1);
        // The flash is centred on the given x by subtracting half the width of the first flash
        // frame.
        assertEquals(100 - SpriteData.flashWidths[0] / 2, flash.x);
        assertTrue(flash.update() && flash.update());
        assertFalse(flash.update());
        Projectile shot = new Projectile(20, 100, 3, true, 0);
        // The shot's right edge sits at the given x, so it starts left of that point.
        assertEquals(20, shot.x + shot.width());
        assertTrue(shot.update());
        assertFalse(shot.update());
        // a shot that hits the player at the map's edge as it leaves goes, and only it
        Sprite p = sprite(1);
        p.x = 0;
        Vector projectiles = (Vector) get("projectiles");
        projectiles.addElement(flash = new Projectile(100, 100, 0, true, -1));
        // The shot starts at x -5 on the player's row, so it hits the player standing at the map's
        // left edge as it leaves the map.
        projectiles.addElement(new Projectile(-5, p.y + 4, 2, false, 0));
        frames(1);
        assertEquals(9, p.health);
        // The flash keeps its place at the front, so removing the shot did not disturb the other
        // entries.
        assertSame(flash, projectiles.elementAt(0));
        assertEquals(2, projectiles.size());
    }

    @Test
    public void backgroundLayersAreMeasuredByLayerOnLevelsWithOtherImages() throws Exception {
        level(1);
        assertEquals(120, Midlet.layerHeights[1]);
        // Painting with layer 1 scrolled by 40 must complete without throwing.
        Midlet.parallaxOffsets[1] = 40;
        paint();
    }

    @Test
    public void aLevelWithFewerSpritesThanTheLastHadTypesLoadsCleanly() throws Exception {
        level(3);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard output is captured while level 7 loads and is restored in finally, so a failing
        // load does not leave later tests writing into the buffer.
        System.setOut(new PrintStream(log));
        try {
            level(7);
        } finally {
            System.setOut(out);
        }
        assertFalse(log.toString().contains("gluck"));
    }

    @Test
    public void everyLevelHasAnExitZoneToStandInWithItsCrates() throws Exception {
        for (int lvl = 0; lvl < 8; lvl++) {
            level(lvl);
            Sprite p = sprite(1);
            p.crates = (byte) required();
            boolean found = false;
            // Each row is scanned with the player's feet on that row's top, at y = row * 9 -
            // height, with the tile under the player's centre taken as (x + width / 2) / 9. For
            // example, at row 5 the feet are at y 45. The scan stops at the first spot that is
            // solid and completes the level for player 1.
            for (int row = 1; row < map().height && !found; row++) {
                for (p.x = 0; p.x < Midlet.mapPixelWidth - p.width() && !found; p.x++) {
                    p.y = row * 9 - p.height();
                    found = map().isSolid((p.x + p.width() / 2) / 9, row)
                        && ((Boolean) call("isLevelComplete", new Class[] {int.class}, new Object[] {Integer.valueOf(1)})).booleanValue();
                }
            }
            assertTrue("level " + lvl, found);
        }
    }
}
