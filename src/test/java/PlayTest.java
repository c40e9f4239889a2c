/*
 * Plays levels by hand through GameTestBase. Each test resets a level, keeps only the NPCs it
 * needs, and moves the player by key holds or by setting x and y directly. It then steps frames
 * and checks positions, health, states, projectiles, pickups and item counts. Tiles are 9 pixels
 * wide, so column c starts at x = 9c, and setting x to 9c minus half the player's width puts the
 * player's centre on that column's left edge. The player starts each level with health 10 and
 * speed 6.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Jobs 2 walk, 3 jump, 4 ladders, 5 crouch, 6 hit, 7 shoot, 8 NPCs, 10 pickups and 11 crates,
 * on level 3 unless said otherwise: ground at feet 117, a ledge at 99 over columns 12..16, a
 * ladder in column 62 up to the exit platform at 81.
 */
public class PlayTest extends GameTestBase {

    /**
     * The bottom edge, compared with ground and ledge heights such as 117, 99 and 81.
     */
    static int feet(Sprite s) {
        return s.y + s.height();
    }

    /**
     * The Vector comes straight from GameScreen, so adding or removing elements changes the
     * running game.
     */
    static Vector list(String name) throws Exception {
        return (Vector) get(name);
    }

    /**
     * Type 0 is the hit flash, 1 the death puff and 2 a flying shot.
     */
    static boolean hasProjectile(int type) throws Exception {
        for (int i = 0; i < list("projectiles").size(); i++) {
            if (((Projectile) list("projectiles").elementAt(i)).type == type) return true;
        }
        return false;
    }

    @Test
    public void walkingMovesTheCameraAndBackgroundAndStopsAtTheMapEdge() throws Exception {
        level(3);
        Sprite p = sprite(1);
        int x = p.x, layer = Midlet.parallaxOffsets[2];
        // 20 frames right at speed 6 move the player 120 pixels.
        hold(RIGHT, 20);
        assertEquals(x + 120, p.x);
        // The camera keeps the player centred: its left edge is the player's x minus half of
        // viewWidth less the player's width.
        assertEquals(p.x - (Midlet.viewWidth - p.width()) / 2, ((Integer) get("cameraX")).intValue());
        assertTrue(layer != Midlet.parallaxOffsets[2]);
        // 40 frames left cover 240 pixels, twice the way back, and x stops at the map edge 0.
        hold(LEFT, 40);
        assertEquals(0, p.x);
    }

    @Test
    public void jumpsFollowTheirCurveLandOnALedgeAndFallOffIt() throws Exception {
        level(3);
        Sprite p = sprite(1);
        // One frame of UP applies the first jump step to the feet; eight more finish the curve.
        hold(UP, 1);
        assertEquals(117 + SpriteData.jumpSteps[0], feet(p));
        frames(8);
        assertEquals(117, feet(p));
        int x = p.x;
        // KEY_NUM3 is Midlet.keyJumpRight, and the jump moves speed pixels in each of its 9
        // frames.
        hold(Canvas.KEY_NUM3, 1);
        frames(8);
        assertEquals(117, feet(p));
        assertEquals(x + 9 * p.speed(), p.x);
        // Puts the player's centre on x 126, column 14, the middle of the ledge over columns 12 to
        // 16.
        p.x = 14 * 9 - p.width() / 2;
        hold(UP, 1);
        frames(8);
        assertEquals(99, feet(p));
        // 8 frames at 6 pixels each carry the player past the ledge's right end, and 4 frames of
        // falling land the feet on 117.
        hold(RIGHT, 8);
        frames(4);
        assertEquals(117, feet(p));
    }

    @Test
    public void upClimbsALadderAndDownClimbsBackToItsFoot() throws Exception {
        level(3);
        Sprite p = sprite(1);
        // Puts the player's centre on x 558, the ladder's column 62.
        p.x = 62 * 9 - p.width() / 2;
        hold(UP, 1);
        // State 14 is climbing; it returns to 0 at the top and at the foot.
        assertEquals(14, p.state);
        // Nine more frames of UP climb the 36 pixels from 117 to the platform at 81.
        hold(UP, 9);
        assertEquals(81, feet(p));
        assertEquals(0, p.state);
        hold(DOWN, 9);
        assertEquals(117, feet(p));
        assertEquals(0, p.state);
    }

    @Test
    public void downCrouchesUntilLetGoAndShotsThenHitOnlyTheCrouchBox() throws Exception {
        level(3);
        Sprite p = sprite(1);
        // DOWN is held, not tapped; crouch state 15 lasts while it is down.
        screen.keyPressed(DOWN);
        frames(1);
        assertEquals(15, p.state);
        // A type 2 shot at head height, y + 4, is above the crouch box, so health stays 10.
        list("projectiles").addElement(new Projectile(p.x, p.y + 4, 2, false, 1));
        frames(2);
        assertEquals(10, p.health);
        // The same shot 6 pixels above the feet lands inside the crouch box and takes one point.
        list("projectiles").addElement(new Projectile(p.x, p.y + p.height() - 6, 2, false, 1));
        frames(1);
        assertEquals(9, p.health);
        screen.keyReleased(DOWN);
        // After DOWN is let go, 12 frames are enough for the state to return to 0.
        frames(12);
        assertEquals(0, p.state);
    }

    @Test
    public void fireHitsAnNpcInReachWithAFlashAndKillsItWithAPuff() throws Exception {
        level(3, new int[] {2});
        Sprite p = sprite(1), n = sprite(2);
        // 25 pixels left of the NPC and facing right puts the player within reach of the close
        // hit.
        p.x = n.x - 25;
        p.facing = 1;
        hold(FIRE, 1);
        // The hit takes one point, sets state 11 and adds a flash of type 0.
        assertEquals(2, n.health);
        assertEquals(11, n.state);
        assertTrue(hasProjectile(0));
        // With health 1 and a fresh state, the next hit sets state 12 with a type 1 puff, and
        // health reaches 0 within the next 3 frames.
        n.health = 1;
        n.state = 0;
        n.animation = 0;
        p.x = n.x - 25;
        hold(FIRE, 1);
        assertEquals(12, n.state);
        assertTrue(hasProjectile(1));
        frames(3);
        assertEquals(0, n.health);
    }

    @Test
    public void specialFiresAShotThatFliesToAnNpcAndItem9MakesItStronger() throws Exception {
        level(3, new int[] {2});
        Sprite p = sprite(1), n = sprite(2);
        // Each special shot spends one of itemCounts[1], so 2 becomes 1.
        GameScreen.itemCounts[1] = 2;
        n.delay = 100;
        p.x = n.x - 80;
        p.facing = 1;
        hold(SPECIAL, 1);
        assertEquals(1, GameScreen.itemCounts[1]);
        frames(10);
        // A plain shot takes one point off the NPC.
        assertEquals(2, n.health);
        n.animation = 0;
        n.delay = 100;
        // With itemCounts[9] at 80, the amount pickup 4 gives, the same shot takes the NPC from 2
        // straight to 0.
        GameScreen.itemCounts[9] = 80;
        hold(SPECIAL, 1);
        frames(10);
        assertEquals(0, n.health);
    }

    @Test
    public void walkersTurnAtLedgesAndHarmfulNpcsThrowAtATouchingPlayerAndShootAtANearOne() throws Exception {
        // Keeps NPC 4, the shooter, and NPC 5, a walker on the platform at 81.
        level(3, new int[] {4, 5});
        Sprite walker = sprite(5), shooter = sprite(4), p = sprite(1);
        boolean left = false, right = false;
        // Over 300 frames the walker must keep its feet at 81 and face both ways, so it turns at
        // the ledges instead of walking off.
        for (int k = 0; k < 300; k++) {
            frames(1);
            assertEquals(81, feet(walker));
            left |= walker.facing == 0;
            right |= walker.facing == 1;
        }
        assertTrue(left && right);
        // At 20 pixels, within 100 frames a throw takes one point and leaves a flash.
        p.x = shooter.x - 20;
        for (int k = 0; k < 100 && p.health == 10; k++) frames(1);
        assertEquals(9, p.health);
        assertTrue(hasProjectile(0));
        // At 80 pixels the shooter must fire a type 2 shot within 600 frames.
        p.x = shooter.x - 80;
        for (int k = 0; k < 600 && !hasProjectile(2); k++) frames(1);
        assertTrue(hasProjectile(2));
    }

    @Test
    public void type3JumpsAtANearPlayer() throws Exception {
        level(1, new int[] {3});
        Sprite jumper = sprite(3);
        // The player is put back 70 pixels to the left before every frame until the jumper leaves
        // state 0; states 1 to 8 are its jump.
        for (int k = 0; k < 600 && jumper.state == 0; k++) {
            sprite(1).x = jumper.x - 70;
            frames(1);
        }
        assertTrue(jumper.state >= 1 && jumper.state <= 8);
    }

    @Test
    public void flyersComeBackOnAnotherRowAndFallWhenHit() throws Exception {
        level(4, new int[] {4});
        Sprite flyer = sprite(4);
        int y = flyer.y;
        // While on screen the flyer keeps its row.
        frames(5);
        assertEquals(y, flyer.y);
        flyer.y = 40;
        // Pushed past the left edge while facing left, it turns round and comes back on row 31, 40
        // or 49, one tile above, level with or below its row.
        flyer.x = -flyer.width() - 10;
        flyer.facing = 0;
        frames(1);
        assertEquals(1, flyer.facing);
        assertTrue(flyer.y == 31 || flyer.y == 40 || flyer.y == 49);
        // One hit brings it down; 20 frames later its feet rest one tile above the map's bottom,
        // at height * 9 - 9.
        damage(4, 1);
        frames(20);
        assertEquals(map().height * 9 - 9, feet(flyer));
    }

    @Test
    public void theBossIsHurtOnlyWhileStunned() throws Exception {
        level(7, new int[] {3});
        Sprite boss = sprite(3);
        Class[] ints = {int.class, int.class};
        Object[] hit = {Integer.valueOf(1), Integer.valueOf(3)};
        // throwItem with 1 and 3, a hit between the player and the boss: the first leaves health
        // at 8 and sets stunTimer to 20, the second, while stunned, takes 8 to 7, and with
        // stunTimer back at 0 even damage 2 does nothing.
        call("throwItem", ints, hit);
        assertEquals(8, boss.health);
        assertEquals(20, boss.stunTimer);
        call("throwItem", ints, hit);
        assertEquals(7, boss.health);
        boss.stunTimer = 0;
        damage(3, 2);
        assertEquals(7, boss.health);
    }

    @Test
    public void eachPickupDoesWhatApplyPickupSaysWithItsMessageAndScore() throws Exception {
        // Entry t is the bonusScore gain expected from pickup type t.
        int[] scores = {1, 2, 3, 4, 5, 6, 7, 8, 3, 4, 5, 7, 2, 6, 1, 4, 5};
        for (int t = 0; t <= 16; t++) {
            level(3);
            Sprite p = sprite(1);
            // Health 4 leaves room for the one point of healing that type 0 gives.
            p.health = 4;
            int lives = ((Integer) get("lives")).intValue(), bonus = GameScreen.bonusScore;
            list("pickups").removeAllElements();
            // Put 9 pixels right of and below the player's corner, so one frame of walking right
            // overlaps it.
            list("pickups").addElement(new Pickup(screen, p.x + 9, p.y + 9, t));
            hold(RIGHT, 1);
            assertTrue(list("pickups").isEmpty());
            assertEquals(midlet.texts[23 + t], get("messageText"));
            assertEquals(bonus + scores[t], GameScreen.bonusScore);
            assertEquals(t == 0 ? 5 : 4, p.health);
            // Each type may change only its own counter: 1 sets itemCounts[8] to 100, 2 and 4 give
            // one special shot, 3 raises speed from 6 to 8, 4 sets itemCounts[9] to 80, 5 sets
            // itemCounts[6] to 80 and 6 adds a life.
            assertEquals(t == 1 ? 100 : 0, GameScreen.itemCounts[8]);
            assertEquals(t == 2 || t == 4 ? 1 : 0, GameScreen.itemCounts[1]);
            assertEquals(t == 3 ? 8 : 6, p.speed());
            assertEquals(t == 4 ? 80 : 0, GameScreen.itemCounts[9]);
            assertEquals(t == 5 ? 80 : 0, GameScreen.itemCounts[6]);
            assertEquals(t == 6 ? lives + 1 : lives, ((Integer) get("lives")).intValue());
            if (t == 3) {
                // With itemCounts[7] at 1, one frame brings the speed back to 6.
                GameScreen.itemCounts[7] = 1;
                frames(1);
                assertEquals(6, p.speed());
            }
        }
        // At full health 10, a type 0 pickup is left lying and the list keeps its one entry.
        sprite(1).health = 10;
        list("pickups").addElement(new Pickup(screen, sprite(1).x + 9, sprite(1).y + 9, 0));
        hold(RIGHT, 1);
        assertEquals(1, list("pickups").size());
    }

    @Test
    public void aHitDropsACrateThatFliesLandsAndIsCollected() throws Exception {
        level(3, new int[] {2});
        Sprite p = sprite(1), n = sprite(2);
        p.x = n.x - 25;
        p.facing = 1;
        int carried = n.crates;
        list("pickups").removeAllElements();
        // The hit makes the NPC drop one of its crates, which goes into effects, not pickups.
        hold(FIRE, 1);
        assertEquals(carried - 1, n.crates);
        // Health 0 takes the NPC out of the rest of the test.
        n.health = 0;
        Pickup crate = (Pickup) list("effects").elementAt(0);
        int x = crate.x;
        frames(20);
        assertTrue(crate.x > x);
        assertEquals(117 + 1, crate.y + SpriteData.crateHeights[crate.type]);
        p.x = crate.x - 40;
        // 8 frames walking right from 40 pixels away reach the crate: crates becomes 1, effects
        // empties and the message is texts[41 + type].
        hold(RIGHT, 8);
        assertEquals(1, p.crates);
        assertTrue(list("effects").isEmpty());
        assertEquals(midlet.texts[41 + crate.type], get("messageText"));
    }
}
