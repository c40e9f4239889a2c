/**
 * The player (type 0) or an NPC (types 1..10) on the map. x and y are its top-left corner in
 * pixels; GameScreen runs its states, animations and timers.
 */
public final class Sprite {

    public int x, y;
    public byte type, health, state, animation, delay, stunTimer, crates, imageIndex;
    // 0 left, 1 right
    public byte facing;
    // 0 straight up, 1 left, 2 right
    public byte jumpDirection;

    public final int width() {
        return SpriteData.spriteWidths[type];
    }

    public final int height() {
        return SpriteData.spriteHeights[type];
    }

    public final int speed() {
        return SpriteData.spriteSpeeds[type];
    }

    /**
     * Steps the walking animations 1 to 4.
     */
    public final void animateWalk() {
        animation = (animation >= 1 && animation < 4) ? (byte) (animation + 1) : (byte) 1;
    }

    /**
     * Health a close hit by this sprite takes.
     */
    public final int damage() {
        return 1;
    }

    public final byte maxHealth() {
        if (type == 0) return 10;
        if (type == 10) return 8;
        return isHarmless() ? (byte) 3 : (byte) 2;
    }

    /**
     * Type 2 flies, until a hit brings it down (states 10 to 13).
     */
    public final boolean isFlying() {
        return type == 2 && state < 10;
    }

    /**
     * Harmless NPCs neither throw nor shoot, and carry the crates.
     */
    public final boolean isHarmless() {
        return type == 2 || type == 4 || type == 5 || type == 7 || type == 8;
    }

    /**
     * The boss can be hurt only while a close hit has it stunned.
     */
    public final boolean isInvulnerable() {
        return type == 10 && stunTimer == 0;
    }

    /**
     * 1 for the short stagger, 2 for the long one, which needs back frames 8 and 9.
     */
    public final int hitReaction() {
        return SpriteData.backFrameWidths[type][2] == 0 ? 1 : 2;
    }
}
