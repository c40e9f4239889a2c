/*
 * Runs a side-scrolling platform game on an MIDP canvas. startGame starts a thread whose run loop
 * calls updateGame and then repaint once per Midlet.frameDelay, and paint draws the map, sprites,
 * pickups, dropped crates, projectiles, HUD, message, exit bar and dialog. The key handlers only
 * set pressed flags. Each frame chooseAction turns those flags, or the NPC logic, into an action
 * code, and moveSprite applies tile collision, map bounds, pickup and crate collection and the
 * camera. The sprites array is 1-based with slot 1 as the player. loadLevel rebuilds the map,
 * sprites, lists and sheets and locks input until unlockInput is called.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core gameplay class handling all game state: map, sprites, projectiles,
 * pickups, effects, player input, and rendering.
 */
public final class GameScreen extends BaseScreen implements Runnable {

    /**
     * Set by hideNotify only when sound is enabled, so showNotify resumes only music that it
     * paused itself.
     */
    public boolean musicSuspended;
    public SoundPlayer soundPlayer;
    /**
     * While the player stands in the exit zone, exitHoldProgress grows by 4 per frame. It is also
     * the pixel width of the bar that paint draws.
     */
    private boolean exitHoldActive = false;
    private byte exitHoldProgress = 0;
    private boolean stopped = false;
    private byte npcTypeCount = 0;
    /**
     * Set to 10 when a pickup is taken. While it is non-zero, drawHud switches the score icon on
     * odd bobOffset values.
     */
    private byte scoreFlashTimer = 0;
    public static byte startLevel = 3;
    /**
     * Points gathered in the current level from pickups and surplus crates. advanceLevel moves
     * them into midlet.score, and the HUD and gameOver show the sum of both.
     */
    public static int bonusScore = 0;
    /**
     * restartLevel takes one away. When the player's death timer expires with more than one life
     * left, dialog 13 is shown; otherwise gameOver runs.
     */
    private int lives = 3;
    /**
     * Set to 15 when the player's health reaches zero. It counts down one per frame before the
     * death dialog or game over.
     */
    private int deathTimer = 0;
    /**
     * Score per pickup type, indexed by the type that applyPickup receives and added only when the
     * pickup is applied. For example, type 3 adds 4 points.
     */
    private final byte[] pickupScores = {1, 2, 3, 4, 5, 6, 7, 8, 3, 4, 5, 7, 2, 6, 1, 4, 5};
    // range of crates an enemy carries, per level
    private final int[][] crateRange = {
        {2, 5},
        {1, 3},
        {2, 3},
        {2, 3},
        {1, 5},
        {2, 3},
        {1, 3},
        {2, 4}
    };
    // crates needed to finish each level
    private final int[] requiredCrates = {1, 1, 1, 1, 1, 1, 1, 1};
    public Midlet midlet;
    /**
     * The run loop keeps going only while this field still refers to its own thread. stopGame
     * clears it, and startGame replaces it.
     */
    private volatile Thread gameThread = null;
    /**
     * stopGame stores the current time minus elapsedTime, and startGame sets elapsedTime to the
     * current time minus that stored value.
     */
    private long pausedAt;
    private long elapsedTime;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean upPressed;
    private boolean downPressed;
    private boolean firePressed;
    private boolean specialPressed;
    /**
     * Static per-run item counts. Index 1 is the stock thrown with SPECIAL. Indices 6 to 9 are
     * frame timers counted down in updateGame: 8 makes the player immune in damageSprite, 9 raises
     * projectile type 3 damage to 5, and 7 goes with player speed 8.
     */
    public static int[] itemCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Set when fire or special starts a throw and cleared only on key release, so holding the key
     * throws once.
     */
    private boolean useHeld;
    /**
     * While true, updateGame returns at once. It is set by pause, death, level load and
     * hideNotify, and cleared by unlockInput and showNotify.
     */
    private boolean inputLocked;
    /**
     * paint calls initScreen(true) on its first call only.
     */
    private boolean initialized;
    /**
     * chooseAction sets 0 for FIRE and 1 for SPECIAL. Slot 0 (and 5) means a close-range hit
     * through throwItem; other slots spend an item on spawnShot. drawSpriteFrame also reads it to
     * pick the throwing frame.
     */
    private byte selectedItem;
    /**
     * Top-left corner of the view in map pixels. Every draw call subtracts it and adds
     * Midlet.viewX/viewY.
     */
    private int cameraX;
    private int cameraY;
    private GameMap map;
    /**
     * Number of sprites including the player. The sprites array has spriteCount + 1 slots, and
     * slot 0 is never filled.
     */
    private byte spriteCount;
    private Sprite[] sprites;
    /**
     * Indexed by a sprite's imageIndex slot, not by its type, so each distinct type in a level
     * loads its sheets once.
     */
    private Image[] npcImages;
    private Image[] npcImagesBack;
    private Image[] npcImagesExtra;
    private Image interfaceImage;
    private Image[] flashImages;
    private Image messageImage;
    private Image itemsImage;
    private Image specialImage;
    private Image crouchImage;
    private Image changeImage;
    private Image crateIcon;
    private Image scoreIcon;
    private Image scoreIconHighlighted;
    private long tickTime;
    /**
     * -1 means no message. showMessage sets it to 0, and updateGame hides the message again after
     * 30 frames.
     */
    private byte messageTimer;
    private String messageText;
    private boolean blinking;
    /**
     * Projectiles and landed crates move only on frames where this counter passes
     * Midlet.projectileDelay.
     */
    private byte projectileTimer;
    private Vector projectiles;
    private Vector pickups;
    /**
     * Swings between 0 and 8. Pickups and carried-crate icons are drawn shifted by it, and the HUD
     * uses its parity to flash the score icon.
     */
    private byte bobOffset;
    private byte bobDirection = -1;
    /**
     * Counts 0 to 10 frames after the player is damaged. drawSprite skips the player on odd
     * counts.
     */
    private byte blinkFrames;
    private Dialog dialog;
    private Image[] crateImages;
    private Vector effects;

    public GameScreen(Midlet midlet, byte startLevel) {
        // Shared images load inside one try. If one createImage call fails, the images after it
        // stay null and only "!!" is printed.
        this.midlet = midlet;
        soundPlayer = new SoundPlayer();
        try {
            interfaceImage = Image.createImage("/images/interface.png");
            messageImage = Image.createImage("/images/message.png");
            itemsImage = Image.createImage("/images/items.png");
            specialImage = Image.createImage("/images/special.png");
            crouchImage = Image.createImage("/images/crouch.png");
            changeImage = Image.createImage("/images/change.png");
            crateIcon = Image.createImage("/images/crate_ico.png");
            scoreIcon = Image.createImage("/images/score_ico.png");
            scoreIconHighlighted = Image.createImage("/images/score_ico_hi.png");
            // Nine crate sheets indexed by Effect type. damageSprite produces types from random(0,
            // 8) and the fixed values 5 to 8.
            crateImages = new Image[9];
            for (int j = 0; j < crateImages.length; j++) {
                crateImages[j] = Image.createImage("/images/crate" + j + ".png");
            }
            // Indexed by projectile type. drawProjectiles maps type 9 onto image 0.
            flashImages = new Image[7];
            for (int j = 0; j < flashImages.length; j++) {
                flashImages[j] = Image.createImage("/images/flash" + j + ".png");
            }
        } catch (Exception e) {
            System.out.println("!!");
        }
        // The lists and the dialog must exist before resetGame, because loadLevel empties the
        // lists and calls dialog.show(30).
        projectiles = new Vector();
        pickups = new Vector();
        effects = new Vector();
        dialog = new Dialog(this, Midlet.itemsFont);
        this.resetGame(startLevel);
    }

    /**
     * Starts the game loop thread.
     */
    public final synchronized void startGame() {
        stopped = false;
        // A fresh thread is made on each start. Any earlier thread leaves its loop because
        // gameThread no longer equals it.
        gameThread = new Thread(this);
        gameThread.start();
        elapsedTime = System.currentTimeMillis() - pausedAt;
    }

    /**
     * Pauses the game loop and sound.
     */
    public final synchronized void stopGame() {
        stopped = true;
        // Stores the played time so that startGame can rebuild elapsedTime from it.
        pausedAt = System.currentTimeMillis() - elapsedTime;
        gameThread = null;
        try { soundPlayer.stop(); } catch (Exception e) {}
    }

    /**
     * Main game loop: updates game state and triggers repaints.
     */
    public final void run() {
        Thread thisThread = Thread.currentThread();
        long cycleStart, cycleTime;
        try {
            // Ends when stopGame nulls gameThread or startGame installs a new thread. Any
            // exception also ends the loop silently.
            while (thisThread == gameThread) {
                cycleStart = System.currentTimeMillis();
                // Nothing is updated while the canvas is hidden, so the game freezes rather than
                // running in the background.
                if (isShown()) {
                    updateGame();
                    requestRepaint();
                }
                cycleTime = System.currentTimeMillis() - cycleStart;
                // Sleeps out the rest of the frame. For example, with frameDelay 50 and an update
                // that took 20 ms, it waits 30 ms. wait needs the monitor, hence the synchronized
                // block.
                if (cycleTime < Midlet.frameDelay) {
                    synchronized (this) {
                        this.wait(Midlet.frameDelay - cycleTime);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Main update logic for one game frame.
     * Handles physics, AI, collisions, players, projectiles, effects, levels.
     */
    private void updateGame() {

        // Returning before tickTime and every timer freezes the whole frame during loading,
        // dialogs and pause.
        if (midlet.loading || inputLocked) {
            return;
        }
        int i;
        tickTime += Midlet.frameDelay;
        if (scoreFlashTimer > 0) {
            scoreFlashTimer--;
        }
        if (messageTimer > -1) {
            messageTimer++;
            if (messageTimer == 30) {
                messageTimer = -1;
            }
        }
        // Bounces the offset: above 8 it jumps to 6 and runs down, below 0 it jumps to 1 and runs
        // up. The value therefore stays within 0 to 8.
        bobOffset += bobDirection;
        if (bobOffset > 8) {
            bobOffset = 6; bobDirection = -1;
        } else if (bobOffset < 0) {
            bobOffset = 1; bobDirection = 1;
        }
        // update blinking
        if (blinking) {
            blinkFrames++;
            if (blinkFrames > 10) {
                blinkFrames = 0;
                blinking = false;
            }
        }
        byte j;
        // snow
        for (j = 0; j < Midlet.snowCount; j++) {
            // Each flake drifts by random(1, 7) - 4 sideways and random(0, 2) downward. Flakes
            // that leave the view rectangle reappear at the opposite edge.
            map.snowX[j] += midlet.random(1, 7) - 4;
            map.snowY[j] += midlet.random(0, 2);
            if (map.snowX[j] > Midlet.viewWidth) {
                map.snowX[j] = Midlet.viewX;
            }
            if (map.snowX[j] < Midlet.viewX) {
                map.snowX[j] = Midlet.viewWidth;
            }
            if (map.snowY[j] > Midlet.viewHeight) {
                map.snowY[j] = Midlet.viewY;
            }
            if (map.snowY[j] < Midlet.viewY) {
                map.snowY[j] = Midlet.viewHeight;
            }
        }

        // standing at the exit fills the bar, then the next level starts
        if (this.isLevelComplete(1)) {
            if (exitHoldActive) {
                // The first frame in the zone only arms the bar. After that, 112 / 4 = 28 more
                // frames are needed before advanceLevel runs.
                exitHoldProgress += 4;
                if (exitHoldProgress >= 112) advanceLevel();
            } else {
                exitHoldActive = true;
                exitHoldProgress = 0;
            }
        } else {
            exitHoldActive = false;
            exitHoldProgress = 0;
        }
        try {
            // With projectileDelay 1, this block runs every second frame, so projectiles and
            // landed crates move at a slower rate than sprites.
            projectileTimer++;
            if (projectileTimer > Midlet.projectileDelay) {
                projectileTimer = 0;

                // projectiles
                for (j = 0; j < projectiles.size(); j++) {

                    // Projectiles of types 0, 1, 7 and 8 take the empty branch, so only the other
                    // types go through the sprite test. The test covers every live sprite from
                    // slot 1, the player included, except those showing animations 8 to 10.
                    Projectile p = (Projectile) projectiles.elementAt(j);
                    //sprite-projectile coll.
                    if (p.type == 0 || p.type == 1 || p.type == 7 || p.type == 8) {} else

                    for (i = 1; i <= spriteCount; i++) {
                        if (sprites[i].health > 0 && !(sprites[i].animation >= 8 && sprites[i].animation <= 10)) {
                            if (sprites[i].state != 15) {
                                // Standing sprites are hit through their own box. A crouching
                                // sprite (state 15) uses the lower half of the crouch image,
                                // aligned to the sprite's right edge.
                                if (Collision.rectsIntersect(sprites[i].x, sprites[i].y, sprites[i].width(), sprites[i].height(), p.x, p.y, p.width(), p.height())) {
                                    handleProjectileHit(i, p);
                                    if (p.type != 1) {
                                        // Stepping j back keeps the next projectile from being
                                        // skipped. The break stops further hits by a projectile
                                        // that is already gone.
                                        projectiles.removeElementAt(j); j--;
                                        break;
                                    }
                                }
                            } else {
                                //Check collision between crouch and sprite
                                if (Collision.rectsIntersect(sprites[i].x - crouchImage.getWidth() + sprites[i].width(), sprites[i].y + sprites[i].height() - crouchImage.getHeight()/2, crouchImage.getWidth(), crouchImage.getHeight()/2, p.x, p.y, p.width(), p.height())) {
                                    handleProjectileHit(i, p);
                                    if (p.type != 1) {
                                        projectiles.removeElementAt(j); j--;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // A projectile that a hit has removed already is not removed again.
                    if (!p.update() && projectiles.contains(p)) {
                        // update reports false when the projectile has finished, and it is then
                        // dropped from the list.
                        projectiles.removeElementAt(j); j--;
                    }
                }

                // Landed crates animate only on projectile ticks. Airborne crates, handled below,
                // move on every frame.
                for (j = 0; j < effects.size(); j++) {
                    Effect e = (Effect) effects.elementAt(j);
                    if (e.landed) e.update();
                }

            }
        } catch(Exception e) {
            // An exception here ends this frame's projectile pass early, and play goes on.
            System.out.println("Err in flashes");
        }
        for (j = 0; j < effects.size(); j++) {
            Effect e = (Effect) effects.elementAt(j);
            if (!e.landed) e.update();
        }
        if (deathTimer > 0) {
            // When the 15-frame timer runs out, input is locked and a dialog or gameOver takes
            // over; unlockInput must run before play resumes.
            deathTimer--;
            if (deathTimer == 0) {
                System.out.println("AntiSanta Died");
                inputLocked = true;
                if (lives > 1) {
                    dialog.show(13);
                } else {
                    gameOver();
                }
            }
        }

        // timed items run out
        for (j = 6; j <= 9; j++) {
            // Each timed item loses one per frame. For example, the 80 frames from pickup type 3
            // last 80 updates.
            if (itemCounts[j] > 0) {
                itemCounts[j]--;
                // Item 7 ending restores speed 6. Pickup type 3 sets it to 8 for as long as
                // item 7 lasts.
                if (j == 7 && itemCounts[j] == 0) {
                    SpriteData.spriteSpeeds[0] = 6;
                }
            }
        }

        for (j = 1; j <= spriteCount; j++) {

            // A health of 0 marks a removed sprite. A dying sprite keeps health 1 and state 12
            // until this loop clears it.
            if (sprites[j].health == 0) {
                continue;
            }
            if (sprites[j].stunTimer > 0) {
                sprites[j].stunTimer--;
            }
            // delay holds a sprite's state for that many frames. When it reaches 0, non-flying
            // sprites advance their reaction state.
            if (sprites[j].delay > 0) {
                sprites[j].delay--;
            } else if (!sprites[j].isFlying()) {
                // The hurt sequence from damageSprite runs as state 11, counting animation 8 up to
                // 10, then waits 25 frames as state 10. State 10 then counts 9, 8 and 7 back down
                // to idle animation 0 and state 0.
                if (sprites[j].state == 10) {
                    sprites[j].animation--;
                    sprites[j].delay = 1;
                    if (sprites[j].animation == 7) {
                        sprites[j].animation = 0;
                        sprites[j].state = 0;
                    }
                } else if (sprites[j].state == 11) {
                    sprites[j].animation++;
                    sprites[j].delay = 2;
                    if (sprites[j].animation == 10) {
                        sprites[j].delay = 25;
                        sprites[j].state = 10;
                    }
                } else if (sprites[j].state == 12) {
                    // State 12 is reached only after the 2-frame delay that damageSprite sets on
                    // death. Setting health 0 here removes the sprite from updates and drawing.
                    sprites[j].health = 0;
                    continue;
                } else if (sprites[j].state == 13) {
                    sprites[j].animation = 0;
                    sprites[j].state = 0;
                } else if (sprites[j].state == 14) {
                    // climbing keeps its state
                } else if (sprites[j].state == 15 && !downPressed) {
                    sprites[j].state = 0;
                }
            }


            // -1 means no new action this frame, for example while delayed or crouching, so only
            // the jump or gravity goes on.
            byte action = this.chooseAction(j);
            if (action == -1) {
                // States 1 to 8 are jump steps, and jumpSteps[state] is that step's vertical move.
                // A blocked downward step ends the jump on the ground.
                if (sprites[j].state >= 1 && sprites[j].state <= 8) {
                    // continue the jump
                    if (!this.moveSprite(j, this.directionOffset(j, sprites[j].jumpDirection), SpriteData.jumpSteps[sprites[j].state])
                            && SpriteData.jumpSteps[sprites[j].state] > 0) {
                        sprites[j].delay = 0;
                        sprites[j].state = 0;
                    } else {
                        sprites[j].state++;
                    }
                } else {
                    // Flying sprites fall only once they are dying. While falling they show
                    // animation 9, and they switch to 10 when stopped.
                    if (!sprites[j].isFlying() || sprites[j].health < 1) {
                        if (this.moveSprite(j, 0, 8)) {
                            if (sprites[j].isFlying()) {
                                sprites[j].animation = 9; //start falling
                            }
                        } else if (sprites[j].isFlying()) {
                            sprites[j].animation = 10; //finish anim.
                        }
                    }
                }
            } else {
                // Set to 1 when gravity moved the sprite this frame. Walking and jumping check it
                // so that a falling sprite can't start a new move.
                int fall = 0;
                byte prevdir = sprites[j].facing;
                // Leaving the ladder state needs an action other than idle, up, the two jump keys
                // or down.
                if (sprites[j].state == 14 && action != 0 && action != 5 && action != 3 && action != 4 && action != 10) {
                    sprites[j].state = 0;
                }
                // facing 0 is left and 1 is right, matching directionOffset where direction 1 is
                // negative.
                if (action == 1 || action == 3) {
                    sprites[j].facing = 0;
                } else if (action == 2 || action == 4) {
                    sprites[j].facing = 1;
                }
                // tile under the player's feet, used for ladders
                int collX = 0; int collY = 0;
                if (j == 1) {
                    // The probe is 3 px above the feet. For example, with y 27 and height 18, (27
                    // + 18 - 3) / 9 gives row 4.
                    collY = (sprites[j].y + SpriteData.spriteHeights[sprites[j].type] - 4 + 1)/9;
                    collX = (sprites[j].x + SpriteData.spriteWidths[sprites[j].type]/2)/9;
                }

                if (sprites[j].state >= 1 && sprites[j].state <= 8) {
                    // Pressing up while in the air over a ladder tile grabs the ladder instead of
                    // continuing the jump.
                    if (action == 5 && map.isLadder(collX, collY)) {
                        this.snapSpriteToTile(j, collX, collY);
                        //start climbing
                    } else {
                        // in the air
                        int offset = this.directionOffset(j, sprites[j].jumpDirection);
                        // Steering adds speed only against the current jump direction. For
                        // example, a jump to the right (direction 2) with left held gives speed -
                        // speed = 0, so the sprite rises straight up, and a straight jump with
                        // left held drifts left by one speed.
                        if (action == 1 || action == 3) {
                            if (sprites[j].jumpDirection != 1) {
                                offset -= sprites[j].speed();
                            }
                        } else if (action == 2 || action == 4) {
                            if (sprites[j].jumpDirection != 2) {
                                offset += sprites[j].speed();
                            }
                        }
                        if (SpriteData.jumpSteps[sprites[j].state] > 0) {
                            sprites[j].animation = 6;
                        }
                        // A blocked downward step sets state 9. The check below turns that into 0,
                        // which is the landing.
                        if (!this.moveSprite(j, offset, SpriteData.jumpSteps[sprites[j].state])
                                && SpriteData.jumpSteps[sprites[j].state] > 0) {
                            sprites[j].animation = 0;
                            sprites[j].state = 9;
                        } else {
                            sprites[j].state++;
                        }
                        if (sprites[j].state > 8) {
                            sprites[j].state = 0; //land
                        }
                    }
                } else {
                    //Walking and halting
                    if (!(sprites[j].isFlying() || sprites[j].state == 14)) {
                        // Gravity is tried first on every grounded frame, so walking off a ledge
                        // starts a fall with animation 6.
                        if (this.moveSprite(j, 0, 8)) {
                            sprites[j].animation = 6;
                            fall = 1;
                        } else if (action == 0) {
                            sprites[j].animation = 0;
                        }
                    }
                    if (action == 1 || action == 2) {
                        if (fall == 0) {
                            sprites[j].animateWalk();
                        }
                        // A falling NPC keeps its old facing and does not move sideways. The
                        // player keeps moving sideways while falling.
                        if (fall != 0 && j != 1) {
                            sprites[j].facing = prevdir;
                        } else {
                            this.moveSprite(j, action == 1 ? -sprites[j].speed() : sprites[j].speed(), 0);
                        }
                    } else if (action == 3 || action == 4 || action == 5) {
                        // Up on a ladder tile climbs 4 px per frame after re-centring on the
                        // ladder.
                        if (map.isLadder(collX, collY) && action == 5) {
                            // climb up
                            this.snapSpriteToTile(j, collX, collY);
                            this.moveSprite(j, 0, -4);
                        } else {
                            // A jump starts only from the ground, never from a ladder while up is
                            // pressed. The first step uses jumpSteps[0], and state 1 carries it on
                            // in later frames.
                            if (fall == 0 && (sprites[j].state != 14 || action != 5)) {
                                sprites[j].animation = 5;
                                sprites[j].state = 1;
                                if (action == 3) {
                                    sprites[j].jumpDirection = 1;
                                } else if (action == 4) {
                                    sprites[j].jumpDirection = 2;
                                } else {
                                    sprites[j].jumpDirection = 0;
                                }
                                this.moveSprite(j, this.directionOffset(j, sprites[j].jumpDirection), SpriteData.jumpSteps[0]);
                            } else if (sprites[j].state == 14){
                                sprites[j].animation = 0;
                                sprites[j].state = 0;
                                // Pressing up with no ladder left steps off the top with the feet
                                // on the tile edge. For example, collY 4 and height 18 give y = 45
                                // - 18 = 27.
                                sprites[j].y = (collY + 1) * 9 - sprites[j].height();
                            }
                        }
                    } else if (action == 10 && fall == 0) {
                        // climb down or crouch
                        collX = (sprites[j].x + SpriteData.spriteWidths[sprites[j].type]/2)/9;
                        // Two probes below the feet, 3 px and 4 px down. For example, feet at 41
                        // give rows 44 / 9 = 4 and 45 / 9 = 5. A ladder in both rows climbs down,
                        // a ladder in only the first steps off it, and a solid tile below starts
                        // crouching (state 15).
                        collY = (sprites[j].y + SpriteData.spriteHeights[sprites[j].type] + 4 - 1)/9;
                        int collY2 = (sprites[j].y + SpriteData.spriteHeights[sprites[j].type] + 4)/9;
                        if (map.isLadder(collX, collY)) {
                            if (map.isLadder(collX, collY2)) {
                                this.snapSpriteToTile(j, collX, collY);
                                this.moveSprite(j, 0, 4);
                            } else {
                                sprites[j].animation = 0; //stand
                                this.moveSprite(j, 0, 4);
                                sprites[j].state = 0;
                            }
                        } else if (map.isSolid(collX, collY2)) {
                            sprites[j].state = 15;
                        }
                    }
                }
                //Throw (Fire, item)
                if (action == 6) {
                    // The player spends one item and fires it when the selected slot is neither 0
                    // nor 5. Otherwise the player hits every NPC within reach through throwItem.
                    if (j == 1) {
                        if (selectedItem != 0 && selectedItem != 5) {
                            itemCounts[selectedItem]--;
                            this.spawnShot(j, selectedItem);
                        } else {
                            for (i = 2; i <= spriteCount; i++) {
                                if (this.collidesWithSprite(j, i)) {
                                    if (selectedItem == 5) {
                                        itemCounts[selectedItem]--;
                                        sprites[j].delay = 5;
                                    }
                                    this.throwItem(j, i);
                                }
                            }
                        }
                    } else if (!sprites[j].isHarmless()) {
                        // A harmful NPC holds its throwing frame for 5 frames. Types 5, 6 and 1
                        // fire shots 7, 6 and 3; other types hit the player at close range.
                        sprites[j].animation = 7;
                        sprites[j].delay = 5;
                        if (sprites[j].type == 5) {
                            this.spawnShot(j, 7);
                        } else if (sprites[j].type == 6) {
                            this.spawnShot(j, 6);
                        } else if (sprites[j].type == 1) {
                            this.spawnShot(j, 3);
                        } else {
                            this.throwItem(j, 1);
                        }
                    }
                } else if (action == 7) {
                    //shoot
                    sprites[j].facing = sprites[j].x < sprites[1].x ? (byte) 1 : (byte) 0;
                    if (sprites[j].type == 9) {
                        sprites[j].animation = 7;
                        this.spawnShot(j, 7);
                    } else if (sprites[j].type == 1) {
                        sprites[j].animation = 7;
                        this.spawnShot(j, 3);
                    } else if (sprites[j].type == 4) {
                        sprites[j].animation = 11;
                        this.spawnShot(j, 3);
                    } else if (sprites[j].type == 5) {
                        sprites[j].animation = 7;
                        this.spawnShot(j, 7);
                    } else if (sprites[j].type == 6) {
                        sprites[j].animation = 7;
                        this.spawnShot(j, 6);
                    } else if (sprites[j].type == 10) {
                        sprites[j].animation = 11;
                        this.spawnShot(j, 8);
                    } else if (sprites[j].type == 3 && fall == 0) {
                        sprites[j].animation = 5;
                        sprites[j].state = 1;
                        sprites[j].jumpDirection = (byte) (sprites[j].facing + 1);
                        this.moveSprite(j, this.directionOffset(j, sprites[j].jumpDirection), SpriteData.jumpSteps[0]);
                    } else {
                        sprites[j].animation = 0;
                    }
                }
                // holding the action key keeps the player's throwing frame
                if (useHeld && j == 1) {
                    sprites[j].animation = 7;
                }
            }
        }
    }

    /**
     * Puts a sprite onto the ladder at the given tile.
     */
    private void snapSpriteToTile(int spriteIndex, int col, int row) {
        // Alternating animations 7 and 8 on each call gives the climbing motion.
        sprites[spriteIndex].animation = sprites[spriteIndex].animation == 7 ? (byte) 8 : (byte) 7;
        sprites[spriteIndex].state = 14;
        // A ladder two tiles wide centres the sprite on their shared edge. A single ladder centres
        // it near the tile middle. For example, col 10 and width 10 give 90 - 5 + 4 = 89.
        if (map.isLadder(col-1, row)) {
            sprites[spriteIndex].x = col * 9 - SpriteData.spriteWidths[sprites[spriteIndex].type]/2;
        } else if (map.isLadder(col+1, row)) {
            sprites[spriteIndex].x = (col+1) * 9 - SpriteData.spriteWidths[sprites[spriteIndex].type]/2;
        } else {
            sprites[spriteIndex].x = col * 9 - SpriteData.spriteWidths[sprites[spriteIndex].type]/2 + 4;
        }
    }

    /**
     * Repaints the game screen.
     */
    public final void requestRepaint() {
        repaint();
    }

    public final void paint(Graphics g) {

        // After stopGame nothing is drawn, and the last frame stays on screen.
        if (stopped) return;
        if (!initialized) {
            this.initScreen(true);
            initialized = true;
        }

        if (midlet.loading) {
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(255, 255, 255);
            g.drawString("Loading...", 10, 10, 0);
            return;
        }

        // Drawing order sets layering: map, sprites, pickups, crates, then projectiles on top,
        // then the HUD.
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        map.draw(g, cameraX, cameraY);
        this.drawSprites(g);
        //draw Pickups
        this.drawPickups(g);
        //draw crates
        this.drawEffects(g);
        this.drawProjectiles(g);
        // Sets the clip to the whole screen so the HUD is not limited by any earlier clip.
        g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);

        this.drawHud(g);
        if (messageTimer > -1) {
            this.drawMessage(g);
        }

        if (exitHoldActive) {
            // The bar brightens as it fills; at progress 100, each colour channel gains 10. It is
            // centred under the 113-px frame image.
            g.setColor(25 + exitHoldProgress/10, 50 + exitHoldProgress/10, 50 + exitHoldProgress/10);
            g.fillRect((Midlet.screenWidth - 113)/2, Midlet.screenHeight - 21, exitHoldProgress, 16);
            g.drawImage(changeImage, (Midlet.screenWidth - 113)/2, Midlet.screenHeight - 21, 0);
        }

        if (dialog.state > 0) {
            // Dialog states 13 and 14 are painted with false, all others with true.
            if (dialog.state > 12 && dialog.state < 15) {
                dialog.paint(g, false);
            } else {
                dialog.paint(g, true);
            }
        }

    }

    /**
     * Handles key press events for navigation and actions.
     * @param keyCode The code of the pressed key.
     */
    public final void keyPressed(int keyCode) {
        int action = KeyMapper.translate(keyCode, this);
        // An open dialog takes every key, so game flags can't change underneath it.
        if (dialog.state > 0) {
            dialog.keyPressed(action, keyCode);
            requestRepaint();
            return;
        }
        if (midlet.loading) {
            return;
        }

        // Each key sets the flag that chooseAction reads: UP jumps or climbs, DOWN crouches or
        // climbs down, FIRE throws and SPECIAL uses item 1.
        if (action == KeyMapper.RIGHT) {
            rightPressed = true;
        } else if (action == KeyMapper.LEFT) {
            leftPressed = true;
        } else if (action == KeyMapper.UP) {
            upPressed = true;
        } else if (action == KeyMapper.DOWN) {
            downPressed = true;
        } else if (action == KeyMapper.FIRE) {
            firePressed = true;
        } else if (action == KeyMapper.SPECIAL) {
            specialPressed = true;
        } else if (action == KeyMapper.PAUSE) {
            //Pause game
            inputLocked = true;
            // Pausing locks updates and opens dialog 1. The pause ends only when something calls
            // unlockInput.
            this.showMessage(midlet.texts[16]);
            dialog.show(1);
            this.requestRepaint();
        } else if (keyCode == Midlet.keyJumpLeft) {
            upPressed = true;
            leftPressed = true;
        } else if (keyCode == Midlet.keyJumpRight) {
            upPressed = true;
            rightPressed = true;
        }

    }

    /**
     * Handles key release events.
     * @param keyCode The code of the released key.
     */
    public final void keyReleased(int keyCode) {
        if (midlet.loading) {
            return;
        }

        // Each branch translates the key again. Releasing FIRE or SPECIAL also clears useHeld, so
        // the next press can throw again.
        if (KeyMapper.translate(keyCode, this) == KeyMapper.RIGHT) {
            rightPressed = false;
        } else if (KeyMapper.translate(keyCode, this) == KeyMapper.LEFT) {
            leftPressed = false;
        } else if (KeyMapper.translate(keyCode, this) == KeyMapper.UP) {
            upPressed = false;
        } else if (KeyMapper.translate(keyCode, this) == KeyMapper.DOWN) {
            downPressed = false;
        } else if (KeyMapper.translate(keyCode, this) == KeyMapper.FIRE) {
            firePressed = false;
            useHeld = false;
        } else if (KeyMapper.translate(keyCode, this) == KeyMapper.SPECIAL) {
            specialPressed = false;
            useHeld = false;
        } else if (keyCode == Midlet.keyJumpLeft) {
            upPressed = false;
            leftPressed = false;
        } else if (keyCode == Midlet.keyJumpRight) {
            upPressed = false;
            rightPressed = false;
        }

    }

    /**
     * Advances to the next level.
     * Handles game over logic.
     */
    private void advanceLevel() {
        // The exit test runs again here. midlet.loading makes paint show the loading screen while
        // the next level is built.
        if (this.isLevelComplete(1)) {
            midlet.loading = true;
            this.requestRepaint();
            // Each crate above the requirement gives 4 bonus points. For example, 5 crates with 3
            // required give 8.
            if (sprites[1].crates > requiredCrates[map.level]) {
                bonusScore += (sprites[1].crates - requiredCrates[map.level]) * 4;
            }
            midlet.score += bonusScore;
            bonusScore = 0;
            // Level 7 is the last one. Reaching its exit shows text 51 and goes to gameOver
            // instead of loading a level.
            if (map.level != 7) {
                this.loadLevel(++map.level);
            } else if (map.level == 1) {

            } else {
                inputLocked = true;
                this.showMessage(midlet.texts[51]);
                this.gameOver();
            }
            midlet.loading = false;
        }
    }

    /**
     * Draws all active projectiles.
     * @param g Graphics context.
     */
    private void drawProjectiles(Graphics g) {
        Projectile p;
        // the game thread removes from projectiles while this paints
        synchronized (projectiles) {
            for (int i = 0; i < projectiles.size(); i++) {
                p = (Projectile) projectiles.elementAt(i);
                if (Collision.rectsIntersect(p.x, p.y, p.width(), p.height(),
                        cameraX, cameraY, Midlet.viewWidth, Midlet.viewHeight)) {
                    // The source frame is p.frame times the width. Transform 2 is the MIDP mirror,
                    // used for projectiles whose direction is not 0.
                    g.drawRegion(flashImages[p.type == 9 ? 0 : p.type], p.frame * p.width(), 0, p.width(), p.height(), p.direction == 0 ? 0 : 2, p.x - cameraX + Midlet.viewX, p.y - cameraY + Midlet.viewY, 0);
                }
            }
        }
    }

    /**
     * Draws all collectible pickups.
     * @param g Graphics context.
     */
    private void drawPickups(Graphics g) {
        Pickup p;
        // the game thread removes from pickups while this paints
        synchronized (pickups) {
            for (int i = 0; i < pickups.size(); i++) {
                p = (Pickup) pickups.elementAt(i);
                if (Collision.rectsIntersect(p.x, p.y, Midlet.iconSize, Midlet.iconSize,
                        cameraX, cameraY, Midlet.viewWidth, Midlet.viewHeight)) {
                    // Pickups bob between 4 px above and 4 px below their position, using
                    // bobOffset - 4.
                    g.drawRegion(itemsImage, p.type * Midlet.iconSize, 0, Midlet.iconSize, Midlet.iconSize, 0, p.x - cameraX + Midlet.viewX, p.y - cameraY + Midlet.viewY + bobOffset - 4, 0);
                }
            }
        }
    }

    /**
     * Draws all active effects (crates, etc.).
     * @param g Graphics context.
     */
    private void drawEffects(Graphics g) {
        Effect p;
        // the game thread removes from effects while this paints
        synchronized (effects) {
            for (int i = 0; i < effects.size(); i++) {
                p = (Effect) effects.elementAt(i);
                if (Collision.rectsIntersect(p.x, p.y, SpriteData.crateWidths[p.type], SpriteData.crateHeights[p.type],
                        cameraX, cameraY, Midlet.viewWidth, Midlet.viewHeight)) {
                    // Each crate type has its own frame size from SpriteData, and the frame picks
                    // the column.
                    g.drawRegion(crateImages[p.type], p.frame * SpriteData.crateWidths[p.type], 0, SpriteData.crateWidths[p.type], SpriteData.crateHeights[p.type], 0, p.x - cameraX + Midlet.viewX, p.y - cameraY + Midlet.viewY, 0);
                }
            }
        }
    }

    /**
     * Draws the heads-up display (lives, items, score, etc.).
     * @param g Graphics context.
     */
    private void drawHud(Graphics g) {
        // health
        for (int i = 0; i < sprites[1].health; i++) {
            // One heart icon, cell 0 of the items strip, per point of player health.
            g.drawRegion(itemsImage, 0, 0, Midlet.iconSize, Midlet.iconSize, 0, i * Midlet.iconSize + Midlet.viewX, Midlet.viewY + 2, 0);
        }
        // special item count
        g.drawRegion(itemsImage, Midlet.iconSize * 2, 0, Midlet.iconSize, Midlet.iconSize, 0, Midlet.viewX, Midlet.viewY + Midlet.iconSize, 0);
        Midlet.font.drawText(g, "" + itemCounts[1], Midlet.viewX + Midlet.iconSize, Midlet.viewY + Midlet.iconSize + 2, 100, 0, true);
        int offset = 0;
        int k = 0;
        // Only active timed items get an icon, packed 15 px apart. Slots 6, 7, 8 and 9 use item
        // cells 5, 3, 1 and 4.
        for (int j = 6; j <= 9; j++) {
            if (itemCounts[j] <= 0) continue;
            k = 0;
            if (j == 6) {
                k = 5;
            } else if (j == 7) {
                k = 3;
            } else if (j == 8) {
                k = 1;
            } else if (j == 9) {
                k = 4;
            }
            g.drawRegion(itemsImage, k * Midlet.iconSize, 0, Midlet.iconSize, Midlet.iconSize, 0, offset + Midlet.viewX, Midlet.viewY + Midlet.iconSize*2+1, 0);
            offset += 15;
        }
        // score
        g.drawImage(scoreFlashTimer != 0 && bobOffset%2 != 0 ? scoreIconHighlighted : scoreIcon, Midlet.screenWidth - Midlet.viewX - 9 - 1, Midlet.viewY + 1, 0);
        Midlet.font.drawText(g, "" + (midlet.score + bonusScore) + "",
                        Midlet.screenWidth - Midlet.viewX - 9 - 2, Midlet.viewY + 2 , 100, 2, true);
        g.drawImage(crateIcon, Midlet.screenWidth - Midlet.viewX - 9 - 1, Midlet.viewY + 1 + Midlet.iconSize, 0);
        // crates collected (needed)
        Midlet.font.drawText(g, "" + sprites[1].crates + "(" + requiredCrates[map.level] + ")",
                Midlet.screenWidth - Midlet.viewX - 9 - 2, Midlet.viewY + 2 + Midlet.iconSize, 100, 2, true);
        g.drawRegion(interfaceImage, 0, 0, 9, 9, 0, Midlet.screenWidth - Midlet.viewX - 9 - 2, Midlet.screenHeight - Midlet.viewY - 9 - 2, 0);
    }

    /**
     * Draws all game sprites (excluding dead ones).
     * @param g Graphics context.
     */
    private void drawSprites(Graphics g) {
        // Drawn from the last slot down so the player, in slot 1, ends up on top.
        for (int i = spriteCount; i > 0; i--) {
            if (sprites[i].health > 0) {
                this.drawSprite(g, i);
            }
        }
    }
    private void drawSprite(Graphics g, int i) {
        // the hurt player blinks
        if (i == 1 && blinking) {
            if (blinkFrames % 2 != 0) {
                return;
            }
        }
        if (!Collision.rectsIntersect(sprites[i].x, sprites[i].y, sprites[i].width(), sprites[i].height(), cameraX, cameraY, Midlet.viewWidth, Midlet.viewHeight)) {
            return;
        }
        this.drawSpriteFrame(g, i, sprites[i].x - cameraX + Midlet.viewX, sprites[i].y - cameraY + Midlet.viewY);
        // crate carried by an enemy
        if (sprites[i].crates > 0 &&  i != 1) {
            g.drawImage(crateIcon, sprites[i].x - cameraX + Midlet.viewX + sprites[i].width()/2, sprites[i].y - cameraY + Midlet.viewY - 14 + bobOffset, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    private void drawSpriteFrame(Graphics g, int i, int x, int y) {
        // Animation 0 maps to frame column 3, and any other animation n maps to column n - 1. Type
        // 1 shows column 0 for every frame below 4.
        int action = 3;
        if (this.sprites[i].animation != 0) action = this.sprites[i].animation - 1;
        if (this.sprites[i].type == 1 && action < 4) {
            action = 0;
        }
        // NPC frames 4 and 5 are drawn from the extra sheet at columns 0 and 1 for type 3. Other
        // NPC types use frame 0 instead.
        if (i != 1 && (action == 4 || action == 5)) {
            if (this.sprites[i].type == 3) {
                this.drawNpcFrame(g, i, x, y, action + 6);
                return;
            }
            action = 0;
        } else {
            if (i != 1 && action == 10) {
                this.drawNpcFrame(g, i, x, y, action);
                return;
            }
        }
        // Frames 6 and above, off the ladder, come from the back sheet with per-type widths, and
        // so does crouching. For example, animation 7 gives frame 6, which is column 0 there.
        // These frames are aligned to the feet, and left-facing ones to the right edge.
        if ((action >= 6 && this.sprites[i].state != 14) || this.sprites[i].state == 15) {
            // The player's throwing frame with an item selected, and the player's crouch, are
            // drawn by drawItemSprite instead.
            if ((action == 6 && i == 1 && selectedItem != 0)
                    || i == 1 && this.sprites[i].state == 15) {
                this.drawItemSprite(g, i, x, y);
                return;
            }
            y += this.sprites[i].height() - SpriteData.backFrameHeights[this.sprites[i].type];
            if (this.sprites[i].facing != 1) {
                g.drawRegion(npcImagesBack[this.sprites[i].imageIndex], SpriteData.backFrameX[this.sprites[i].type][action - 6], 0,
                    SpriteData.backFrameWidths[this.sprites[i].type][action - 6], SpriteData.backFrameHeights[this.sprites[i].type], 0, x - SpriteData.backFrameWidths[this.sprites[i].type][action - 6] + this.sprites[i].width(), y, 0);
            } else {
                g.drawRegion(npcImagesBack[this.sprites[i].imageIndex], SpriteData.backFrameX[this.sprites[i].type][action - 6], 0,
                    SpriteData.backFrameWidths[this.sprites[i].type][action - 6], SpriteData.backFrameHeights[this.sprites[i].type], 2, x, y, 0);
            }
        } else {
            g.drawRegion(npcImages[this.sprites[i].imageIndex], action * this.sprites[i].width(), 0,
                this.sprites[i].width(), this.sprites[i].height(), this.sprites[i].facing == 1 ? 2 : 0, x, y, 0);
        }

    }
    private void drawNpcFrame(Graphics g, int i, int x, int y, int action) {
        // Extra-sheet frames are aligned to the sprite's feet. Frame 10 is column 0 and frame 11
        // is column 1.
        y += this.sprites[i].height() - SpriteData.extraFrameHeights[this.sprites[i].type];
        // Right-facing frames are mirrored at x. Left-facing ones are shifted so their right edge
        // matches the sprite's.
        if (this.sprites[i].facing == 1) {
            g.drawRegion(npcImagesExtra[this.sprites[i].imageIndex],
                (action - 10) * SpriteData.extraFrameWidths[this.sprites[i].type], 0,
                SpriteData.extraFrameWidths[this.sprites[i].type], SpriteData.extraFrameHeights[this.sprites[i].type], 2, x, y, 0);
        } else {
            g.drawRegion(npcImagesExtra[this.sprites[i].imageIndex],
                (action - 10) * SpriteData.extraFrameWidths[this.sprites[i].type], 0,
                SpriteData.extraFrameWidths[this.sprites[i].type], SpriteData.extraFrameHeights[this.sprites[i].type], 0, x - SpriteData.extraFrameWidths[this.sprites[i].type] + this.sprites[i].width(), y, 0);
        }
    }
    private void drawItemSprite(Graphics g, int i, int x, int y) {
        // The throwing pose comes from the special-image column chosen by Midlet.specialFrames for
        // the selected item. Crouching draws the crouch image aligned to the sprite's right and
        // bottom edges.
        if (this.sprites[i].state != 15) {
            if (this.sprites[i].facing == 1) {
                g.drawRegion(specialImage, SpriteData.specialX[Midlet.specialFrames[selectedItem]], 0, SpriteData.specialWidths[Midlet.specialFrames[selectedItem]],
                    this.sprites[i].height(), 2, x, y, 0);
            } else {
                g.drawRegion(specialImage, SpriteData.specialX[Midlet.specialFrames[selectedItem]], 0, SpriteData.specialWidths[Midlet.specialFrames[selectedItem]],
                    this.sprites[i].height(), 0, x - SpriteData.specialWidths[Midlet.specialFrames[selectedItem]] + this.sprites[i].width(), y, 0);
            }
        } else {
            if (this.sprites[i].facing == 1) {
                g.drawRegion(crouchImage, 0, 0, crouchImage.getWidth(),
                    crouchImage.getHeight(), 2, x - crouchImage.getWidth() + this.sprites[i].width(), y + this.sprites[i].height() - crouchImage.getHeight(), 0);
            } else {
                g.drawRegion(crouchImage, 0, 0, crouchImage.getWidth(),
                    crouchImage.getHeight(), 0, x - crouchImage.getWidth() + this.sprites[i].width(), y + this.sprites[i].height() - crouchImage.getHeight(), 0);
            }
        }

    }

    /**
     * Displays a timed on-screen message.
     * @param g Graphics context.
     */
    private void drawMessage(Graphics g) {
        // Texts of 15 characters or more get a taller box: part of the same image is drawn again
        // 10 px lower, and the text starts 2 px higher.
        if (this.messageText.length() < 15) {
            g.drawImage(messageImage, Midlet.messageX, Midlet.messageY, 0);
            Midlet.font.drawText(g, messageText, Midlet.screenWidth / 2, Midlet.messageY + 4, 90, 1, false);
        } else {
            g.drawImage(messageImage, Midlet.messageX, Midlet.messageY, 0);
            g.drawRegion(messageImage, 0, 3, 90, 13, 0, Midlet.messageX, Midlet.messageY + 16 - 6, 0);
            Midlet.font.drawText(g, messageText, Midlet.screenWidth / 2, Midlet.messageY + 2, 90, 1, false);
        }
    }

    /**
     * Chooses an action for a sprite (player or NPC) based on current state.
     * @param spriteIndex Index of the sprite (1 = player).
     * @return Movement or action code, -1 for none.
     */
    private byte chooseAction(int spriteIndex) {
        // No new action while dead, delayed, crouching, or in any state above 9 other than the
        // ladder state 14. The caller then only continues the jump or applies gravity.
        if (sprites[spriteIndex].health < 1 || sprites[spriteIndex].delay > 0 || !(sprites[spriteIndex].state <= 9 || sprites[spriteIndex].state == 14) || sprites[spriteIndex].state ==  15) {
            return -1;
        }
        if (spriteIndex == 1) {
            // Player priority: the jump diagonals, left, right, up, down, fire, then special.
            // Special also needs itemCounts[1] > 0.
            if (leftPressed && upPressed) return 3;
            if (rightPressed && upPressed) return 4;
            if (leftPressed) return 1;
            if (rightPressed) return 2;
            if (upPressed) return 5;
            if (downPressed) return 10;
            if (firePressed && !useHeld) {
                selectedItem = 0;
                useHeld = true;
                return 6;
            }
            if (specialPressed && !useHeld && itemCounts[1] > 0) {
                selectedItem = 1;
                useHeld = true;
                return 6;
            }
            return 0;
        }
        //npc
        if (sprites[spriteIndex].isFlying()) {
            // off the map: come back on another row
            if (sprites[spriteIndex].x < -sprites[spriteIndex].width() - 9) {
                sprites[spriteIndex].y += 9 * (midlet.random(0, 2) - 1);
                return 2;
            }
            if (sprites[spriteIndex].x > Midlet.mapPixelWidth + 9) {
                sprites[spriteIndex].y += 9 * (midlet.random(0, 2) - 1);
                return 1;
            }
            // Fliers keep going in the direction they face, through action facing + 1.
            return (byte) (sprites[spriteIndex].facing + 1);
        }
        //throw shot
        if(!sprites[spriteIndex].isHarmless()) {
            // In reach of the player: type 10 throws with a 1-in-random(1, 7) chance, other types
            // with 1-in-random(1, 3). Otherwise the sprite waits with -1.
            if (collidesWithSprite(spriteIndex, 1)) {
                if ((midlet.random(1, 3) == 1
                        && sprites[spriteIndex].type != 10) ||
                        (midlet.random(1, 7) == 1
                        && sprites[spriteIndex].type == 10)) {
                    return 6; // throw
                }
                return -1;
            } else if (this.isNearSprite(spriteIndex, 1) && midlet.random(1, 30) == 1) {
                return 7; //shoot
            } else if (sprites[1].health > 0 && sprites[1].delay == 0 && (sprites[spriteIndex].y + sprites[spriteIndex].height() == sprites[1].y + sprites[1].height())) {
                // On the player's feet line, an NPC walks toward the player until their horizontal
                // spans overlap. It then faces the other way, so it steps back out.
                sprites[spriteIndex].facing = Collision.spansOverlap(sprites[spriteIndex].x, sprites[spriteIndex].width(), sprites[1].x, sprites[1].width()) ? (sprites[spriteIndex].x <= sprites[1].x ? (byte) 0 : (byte) 1) :  (sprites[spriteIndex].x > sprites[1].x ? (byte) 0 : (byte) 1);
            }
        }
        return (byte) (sprites[spriteIndex].facing + 1);
    }

    /**
     * Moves a sprite by given horizontal and vertical offsets.
     * Handles collisions and pickups.
     * @param spriteIndex Index of the sprite to move.
     * @param xOffset Horizontal movement.
     * @param yOffset Vertical movement.
     * @return True if the sprite moved.
     */
    private boolean moveSprite(int spriteIndex, int xOffset, int yOffset) {
        // Live fliers ignore tiles and map bounds here, which lets them leave the map for
        // chooseAction to turn around.
        if (sprites[spriteIndex].isFlying() && sprites[spriteIndex].health > 0) {
            sprites[spriteIndex].x += xOffset;
            sprites[spriteIndex].y += yOffset;
            return true;
        }
        //collisions
        int col = (sprites[spriteIndex].x + sprites[spriteIndex].width()/2)/9;
        int row = (sprites[spriteIndex].y + sprites[spriteIndex].height()) /9;
        //if land
        if (yOffset > 0) {
            if (sprites[spriteIndex].state != 14) {
                int rest = (sprites[spriteIndex].y + sprites[spriteIndex].height())%9;
                // A feet line exactly on a tile edge (rest == 0) stands on the tile at row. Otherwise the
                // fall is cut to 9 - rest, so with the feet at 40 (rest = 4) and a solid tile below,
                // the sprite drops 5 px onto it.
                if (rest == 0 && map.isSolid(col, row)) {
                    yOffset = 0;
                } else if (rest > 0 && map.isSolid(col, row+1)) {
                    yOffset = 9 - rest;
                }
                // When landing cancels the vertical move, the horizontal part is dropped too, so a
                // combined air move stops on contact.
                if (xOffset != 0 && yOffset == 0) xOffset = 0;
            }
        } else if (yOffset < 0) {

        } else if (xOffset > 0 && spriteIndex != 1) {
            if (!map.isSolid(col+1, row)) {
                if (sprites[spriteIndex].state == 0) sprites[spriteIndex].facing = 0;
                xOffset = 0;
            }
        } else if (xOffset < 0 && spriteIndex != 1) {
            if (!map.isSolid(col-1, row)) {
                if (sprites[spriteIndex].state == 0) sprites[spriteIndex].facing = 1;
                xOffset = 0;
            }
        }
        sprites[spriteIndex].x += xOffset;
        sprites[spriteIndex].y += yOffset;
        //border
        if (sprites[spriteIndex].x < 0) {
            xOffset = 0;
            sprites[spriteIndex].x = 0;
            if (spriteIndex != 1) sprites[spriteIndex].facing = 1;
        } else if (sprites[spriteIndex].x > Midlet.mapPixelWidth - sprites[spriteIndex].width()) {
            xOffset = 0;
            if (spriteIndex != 1) sprites[spriteIndex].facing = 0;
            sprites[spriteIndex].x = Midlet.mapPixelWidth - sprites[spriteIndex].width();
        }
        if (sprites[spriteIndex].y < 0) {
            sprites[spriteIndex].y = 0;
        } else if (sprites[spriteIndex].y > Midlet.mapPixelHeight - sprites[spriteIndex].height()) {
            sprites[spriteIndex].y = Midlet.mapPixelHeight - sprites[spriteIndex].height();
        }
        //collect stuff
        if (spriteIndex == 1) {
            Pickup p;
            for (int j  = 0; j < pickups.size(); j++) {
                p = (Pickup) pickups.elementAt(j);
                if (Collision.rectsIntersect(p.x, p.y, Midlet.iconSize, Midlet.iconSize,
                        sprites[spriteIndex].x, sprites[spriteIndex].y, sprites[spriteIndex].width(), sprites[spriteIndex].height())) {
                    // A pickup that applyPickup refuses, such as health at full, stays on the map.
                    if (this.applyPickup(spriteIndex, p.type)) {
                        this.showMessage(midlet.texts[23 + p.type]);
                        scoreFlashTimer = 10;
                        pickups.removeElementAt(j); j--;
                    }
                }
            }
            // The camera follows only the player, and the move's xOffset drives the parallax.
            this.centerCamera(spriteIndex, xOffset);
        }
        // collect crates
        if (sprites[spriteIndex].delay <= 0 && sprites[spriteIndex].type != 1) {
            Effect c;
            for (int j  = 0; j < effects.size(); j++) {
                c = (Effect) effects.elementAt(j);
                if (c.collectable) {
                    if (Collision.rectsIntersect(c.x, c.y, SpriteData.crateWidths[c.type], SpriteData.crateHeights[c.type],
                            sprites[spriteIndex].x, sprites[spriteIndex].y, sprites[spriteIndex].width(), sprites[spriteIndex].height())) {

                        if (spriteIndex == 1) this.showMessage(midlet.texts[41 + c.type]);

                        effects.removeElementAt(j);
                        sprites[spriteIndex].crates++;
                        j--;
                    }
                }
            }
        }
        return xOffset != 0 || yOffset != 0;
    }

    /**
     * Centers camera on a specified sprite.
     * @param spriteIndex Index of the sprite to center on.
     * @param xOffset Horizontal offset to apply (for scrolling).
     */
    private void centerCamera(int spriteIndex, int xOffset) {
        // Centres the sprite horizontally. For example, viewWidth 176, width 16 and x 200 give 200
        // - 80 = 120.
        this.cameraX = sprites[spriteIndex].x - (Midlet.viewWidth - sprites[spriteIndex].width())/2;
        if (this.cameraX <= 0) {
            this.cameraX = 0;
        } else if (this.cameraX > Midlet.mapPixelWidth - Midlet.viewWidth) {
            this.cameraX = Midlet.mapPixelWidth - Midlet.viewWidth;
        } else {
            //parallax
            if (spriteIndex == 1 && xOffset != 0) {
                int j;
                for (int i = 0; i < 4; i++) {
                    j = xOffset < 0 ? -Midlet.parallaxSpeeds[i] : Midlet.parallaxSpeeds[i];
                    Midlet.parallaxOffsets[i] -= j;
                    if (i == 3 && spriteIndex == 1) {
                        for (int k = 0; k < Midlet.snowCount; k++) map.snowX[k] -= j;
                    }
                    if (Midlet.parallaxOffsets[i] < 0) {
                        Midlet.parallaxOffsets[i] = Midlet.parallaxOffsets[i] + Midlet.viewWidth;
                    } else if (Midlet.parallaxOffsets[i] > Midlet.viewWidth) {
                        Midlet.parallaxOffsets[i] = Midlet.parallaxOffsets[i] - Midlet.viewWidth;
                    }
                }
            }
        }
        this.cameraY = sprites[spriteIndex].y - (Midlet.viewHeight - sprites[spriteIndex].height())/2;
        // Clamping to 0 applies only when the map is at least as tall as the view. A shorter map
        // can end up at the negative mapPixelHeight - viewHeight through the second clamp.
        if (this.cameraY <= 0 && Midlet.mapPixelHeight >= Midlet.viewHeight) {
            this.cameraY = 0;
        } else if (this.cameraY > Midlet.mapPixelHeight - Midlet.viewHeight) {
            this.cameraY = Midlet.mapPixelHeight - Midlet.viewHeight;
        }
    }

    /**
     * Returns horizontal offset based on direction.
     * @param spriteIndex Index of the sprite.
     * @param direction Direction flag (0=none, 1=left, 2=right).
     * @return The horizontal offset.
     */
    private int directionOffset(int spriteIndex, byte direction) {
        // Used for jumps as well as steering. Its magnitude follows the sprite's current speed, so
        // it changes while item 7 changes the player's speed.
        if (direction == 0) return 0;
        if (direction == 1) return -sprites[spriteIndex].speed();
        return sprites[spriteIndex].speed();
    }

    /**
     * Checks if two sprites collide.
     * Handles alive status, animation state, bounding box.
     * @param spriteA Index of the first sprite.
     * @param spriteB Index of the second sprite.
     * @return True if the sprites collide.
     */
    private boolean collidesWithSprite(int spriteA, int spriteB) {
        // Targets that are dead or showing animations 8 to 10 off the ladder can't be hit.
        if (sprites[spriteB].health < 1 || (sprites[spriteB].animation > 7 && sprites[spriteB].animation < 11 && sprites[spriteB].state != 14)) {
            return false;
        } else
        return Collision.pointInRect(sprites[spriteA].facing == 0 ? sprites[spriteA].x : sprites[spriteA].x + SpriteData.backFrameWidths[sprites[spriteA].type][0], sprites[spriteA].y + sprites[spriteA].height() - SpriteData.spriteHeights[sprites[spriteA].type]/2, sprites[spriteB].x, sprites[spriteB].y, sprites[spriteB].width(), sprites[spriteB].height());
    }

    /**
     * Checks if one sprite is near another (within distance range).
     * Used for NPC AI.
     * @param spriteA Index of the first sprite.
     * @param spriteB Index of the second sprite.
     * @return True if within interaction distance.
     */
    private boolean isNearSprite(int spriteA, int spriteB) {
        if (this.sprites[spriteB].health < 1 || (this.sprites[spriteB].animation > 7 && this.sprites[spriteB].animation < 11 && this.sprites[spriteB].state != 14)) {
            return false;
        }
        int j;
        // The horizontal gap between the two boxes must be at most 100 px, and their vertical
        // spans must overlap. For example, A at 300 and B at 150 with width 20 leave a gap of 130,
        // which is too far.
        if (this.sprites[spriteA].x > this.sprites[spriteB].x) {
            j = this.sprites[spriteA].x - this.sprites[spriteB].x - this.sprites[spriteB].width();
        } else {
            j = this.sprites[spriteB].x - this.sprites[spriteA].x - this.sprites[spriteA].width();
        }
        if (j > 100) return false;
        return Collision.spansOverlap(sprites[spriteA].y, sprites[spriteA].height(), sprites[spriteB].y, sprites[spriteB].height());
    }

    /**
     * Hits a target sprite at close range and adds a flash.
     * @param throwerIndex Index of the attacking sprite.
     * @param targetIndex Index of the sprite that is hit.
     */
    private void throwItem(int throwerIndex, int targetIndex) {
        // The last argument is true when the thrower stands left of the target. It sets which way
        // a dropped crate flies.
        this.damageSprite(targetIndex, sprites[throwerIndex].damage(), sprites[throwerIndex].x < sprites[targetIndex].x);
        if(sprites[targetIndex].type == 10) {
            // A hit on type 10 sets its stunTimer to 20.
            sprites[targetIndex].stunTimer = 20;
        }
        int x = sprites[throwerIndex].facing == 0 ? sprites[throwerIndex].x : sprites[throwerIndex].x + SpriteData.backFrameWidths[sprites[throwerIndex].type][0];
        //throw flash
        projectiles.addElement(new Projectile(x, sprites[throwerIndex].y + sprites[throwerIndex].height() - SpriteData.spriteHeights[sprites[throwerIndex].type]/2, 0, true, -1));
    }

    /**
     * Spawns a projectile shot from a sprite.
     * @param shooterIndex Index of the sprite shooting.
     * @param shotType Type of the shot/projectile.
     */
    private void spawnShot(int shooterIndex, int shotType) {
        // Shots start 4 px ahead of the sprite. To the right the player uses its own width and
        // NPCs their extra-frame width.
        int offset = sprites[shooterIndex].facing == 0 ? sprites[shooterIndex].x - 4 :
            (shooterIndex == 1 ? sprites[shooterIndex].x + sprites[shooterIndex].width() + 4 :
                                sprites[shooterIndex].x + SpriteData.extraFrameWidths[sprites[shooterIndex].type] + 4);
        // Shot types map to projectile types: 1 gives 3, 6 gives 4 plus a flash, 3 gives 2, 7
        // gives 5, 8 gives 6. Any other shot type adds nothing but still sets the delay.
        if (shotType == 1) {
            projectiles.addElement(new Projectile(offset, sprites[shooterIndex].y + sprites[shooterIndex].height()/2, 3, true, sprites[shooterIndex].facing));
        } else if (shotType == 6) {
            projectiles.addElement(new Projectile(offset, sprites[shooterIndex].y + sprites[shooterIndex].height()/2, 4, true, sprites[shooterIndex].facing));
            projectiles.addElement(new Projectile(offset, sprites[shooterIndex].y + sprites[shooterIndex].height()/2, 0, true, -1));//flash
        } else if (shotType == 3) {
            projectiles.addElement(new Projectile(offset, sprites[shooterIndex].y + sprites[shooterIndex].height()/2, 2, true, sprites[shooterIndex].facing));
        } else if (shotType == 7) {
            projectiles.addElement(new Projectile(offset, sprites[shooterIndex].y + sprites[shooterIndex].height()/2, 5, true, sprites[shooterIndex].facing));
        } else if (shotType == 8) {
            projectiles.addElement(new Projectile(offset, sprites[shooterIndex].y + sprites[shooterIndex].height()/2, 6, true, sprites[shooterIndex].facing));
        }
        // The 5-frame delay keeps chooseAction from firing again right away.
        sprites[shooterIndex].delay = 5;
    }

    /**
     * Handles the effect when a sprite is hit by a projectile.
     * Applies damage and visual effects.
     * @param hitSpriteIndex Index of the sprite that was hit.
     * @param projectile The projectile that hit the sprite.
     */
    private void handleProjectileHit(int hitSpriteIndex, Projectile projectile) {
        byte damage = 0;
        // Damage by projectile type: type 2 does 1; type 3 does 1, or 5 while item 9 runs; types
        // 4, 5 and 6 do 2. Other types do 0 but still trigger the hit reaction.
        if (projectile.type == 2 || (itemCounts[9] == 0 && projectile.type == 3)) {
            damage = 1;
        } else
        if (projectile.type == 4 || projectile.type == 6) {
            damage = 2;
        } else if (projectile.type == 5) {
            damage = 2;
        } else
        if (projectile.type == 3 && itemCounts[9] > 0) {
            damage = 5;
        }
        this.damageSprite(hitSpriteIndex, damage, projectile.x < sprites[hitSpriteIndex].x);
        // Type 1 holds the target for 20 frames and adds no flash.
        if (projectile.type == 1) {
            sprites[hitSpriteIndex].delay = 20;
            return;
        }
        // The hit flash is centred above the impact point. For projectiles with a direction other
        // than 0, it moves right by half the flash width.
        int x = projectile.direction == 0 ? 0 : SpriteData.flashWidths[0];
        projectiles.addElement(new Projectile(projectile.x + x/2, projectile.y - SpriteData.flashHeights[0]/2, 0, false, -1));
        if (projectile.type == 5) {
            // knock the target back
            sprites[hitSpriteIndex].x = projectile.direction == 0 ? sprites[hitSpriteIndex].x - 9 : sprites[hitSpriteIndex].x + 9;
        }
    }

    /**
     * Handles when the application is hidden.
     * Pauses music if necessary.
     */
    public final void hideNotify() {
        if (Midlet.soundEnabled) {
            // Pausing the music sets musicSuspended, so showNotify resumes only what it paused
            // here.
            soundPlayer.pause();
            musicSuspended = true;
        }
        inputLocked = true;
    }

    /**
     * Resumes the game when the app is shown again.
     * Restores music if needed.
     */
    public final void showNotify() {
        if (musicSuspended && Midlet.soundEnabled) {
            soundPlayer.resume();
        }
        musicSuspended = false;
        requestRepaint();
        // Input unlocks on return unless a dialog is still open. Clearing the key flags drops any
        // releases missed while the canvas was hidden.
        inputLocked = false;
        try {
            if (dialog.state > 0) {
                inputLocked = true;
            }
        } catch (Exception e) {}
        this.resetInput();
    }

    /**
     * Shows a timed on-screen message.
     * @param text The message text to display.
     */
    private void showMessage(String text) {
        // Restarting at 0 gives each new text the full 30 frames.
        messageTimer = 0;
        messageText = text;
    }

    /**
     * Lets play go on after a dialog is closed.
     */
    public final void unlockInput() {
        inputLocked = false;
    }

    /**
     * Resets input keys state.
     */
    private void resetInput() {
        rightPressed = false;
        leftPressed = false;
        upPressed = false;
        downPressed = false;
        firePressed = false;
    }

    /**
     * Ends the current game.
     * Opens the high score entry if the player made it to the top 5.
     */
    private void gameOver () {
        int i = 0;
        // Walks up from the lowest of the five high scores while this score beats them. With
        // scores 50, 40, 30, 20, 10 and a score of 35, the loop stops at index 1, and ++i gives
        // rank 2. A score of 5 stops at index 4, ++i gives 5, and the retry dialog opens. A score
        // of 60 runs out at -1 and gives rank 0.
        for (i = 4; i > -1; i--) {
            if ((midlet.score + bonusScore) > Midlet.highScores[i]) {
                continue;
            }
            break;
        }
        if (++i < 5) {
            System.out.println("Score: " + (midlet.score + bonusScore));
            dialog.rank = i;
            dialog.newScore = (midlet.score + bonusScore);
            dialog.show(16);
        } else {
            dialog.show(19); //retry
        }
    }

    /**
     * Resets the game to initial state for a given level.
     * @param startLvl The level to start the game on.
     */
    public final void resetGame(byte startLvl) {
        // Clears score and items, restores 3 lives and loads the level. loadLevel then zeroes all
        // item counts again.
        itemCounts[0] = 1;
        for (int j = 1; j < 10; j++) {
            itemCounts[j] = 0;
        }
        selectedItem = 0;
        bonusScore = 0;
        midlet.score = 0;
        this.lives = 3;
        this.loadLevel(startLvl);
    }

    /**
     * Starts the current level again with one life less.
     */
    public final void restartLevel() {
        // Reloading rebuilds everything in the level, crates and items included. Only the lives
        // count and score carry over.
        lives--;
        this.loadLevel(map.level);
    }

    /**
     * Loads a game level from resources.
     * Handles map parsing, sprites, pickups, etc.
     * @param lvl The level number to load.
     */
    private void loadLevel(int lvl) {
        try {
            // Every list is emptied and the old map released before the new level file is read.
            soundPlayer.stop();
        } catch (Exception e) {};
        scoreFlashTimer = 0;
        exitHoldActive = false;
        while(projectiles.size() > 0) {
            projectiles.removeElementAt(0);
        }
        while(pickups.size() > 0) {
            pickups.removeElementAt(0);
        }
        while(effects.size() > 0) {
            effects.removeElementAt(0);
        }
        try {
            map.release();
        } catch (Exception e) {}
        int i, j;
        // File layout, one byte per value: map size, the player's tile position, the tiles row by
        // row, ladder records, NPC records and pickup records. Each record holds x, y and a
        // 1-based type.
        DataReader l_data = new DataReader("/maps/level" + lvl + ".dog");
        byte playerX, playerY, pickupCount, itemX, itemY;
        int itemT;
        try {
            // If a read throws, the catch below only prints, and the level keeps whatever was read
            // by then.
            map = new GameMap(l_data.readByte(), l_data.readByte(), lvl);
            //playerCoords
            playerX = l_data.readByte();
            playerY = l_data.readByte();
            //Map
            for (i = 0; i < map.height; i++) {
                for (j = 0; j < map.width; j++) {
                    map.tiles[j][i] = l_data.readByte();
                }
            }
            //Interactive (ladders)
            map.ladderCount = l_data.readByte();
            map.initLadders();
            for (i = 0; i < map.ladderCount; i++) {
                itemX = l_data.readByte();
                itemY = l_data.readByte();
                itemT = l_data.readByte() - 1;
                map.addLadder(i, itemT, itemX, itemY);
            }
            spriteCount = l_data.readByte();
            spriteCount += 1; //extra for player
            sprites = new Sprite[spriteCount + 1];
            // Zeroed before spawning because spawnSprite adds each harmless NPC's minimum crate
            // count. For example, three such NPCs with minimum 2 require 6 crates.
            this.requiredCrates[lvl] = 0;
            //Sprites
            for (i = 2; i <= spriteCount; i++) {
                System.out.println("npc" + i + ":..");
                itemX = l_data.readByte();
                itemY = l_data.readByte();
                itemT = l_data.readByte() - 1;
                System.out.println("" + itemT + "," + itemX + "," + itemY);
                // NPCs fill slots 2 and up in file order. The player goes into slot 1 afterwards
                // as type 0.
                this.spawnSprite(i, itemT, itemX, itemY);
                System.out.println("done");
            }
            //1 - player
            this.spawnSprite(1, 0, playerX, playerY);
            //Item pickups
            pickupCount = l_data.readByte();
            for (i = 0; i < pickupCount; i++) {
                itemX = l_data.readByte();
                itemY = l_data.readByte();
                itemT = l_data.readByte() - 1;
                this.addPickup(itemX, itemY, itemT);
            }
        } catch (Exception e) {
            System.out.println("gluck0 !!");
        }

        byte typeCount = 0;
        // map each sprite type to an image slot
        int[] slotTypes = new int[this.spriteCount];
        // Gives each distinct type one image slot in order of first appearance. For example, types
        // 0, 3, 3 and 5 get slots 0, 1, 1 and 2, which makes typeCount 3.
        for (i = 1; i <= spriteCount; i++) {
            itemX = 0;
            for (j = 0; j < typeCount; j++) {
                if (sprites[i].type == slotTypes[j]) {
                    sprites[i].imageIndex = (byte) j;
                    itemX = 1;
                    break;
                }
            }
            if (itemX == 0) {
                sprites[i].imageIndex = typeCount;
                slotTypes[typeCount++] = sprites[i].type;
            }
        }

        for (i = 0; i < Midlet.snowCount; i++) {
            map.snowX[i] = midlet.random(Midlet.viewX, Midlet.viewWidth);
            map.snowY[i] = midlet.random(Midlet.viewY, Midlet.viewHeight);
        }

        //zero itemCounts
        for (i = 0; i <= 9; i++) {
            // Items don't carry between levels. Speed 6 is restored along with them, because item
            // 7 is cleared here.
            itemCounts[i] = 0;
        }
        // item 7 ends with the level, and with it its speed
        SpriteData.spriteSpeeds[0] = 6;
        // release the previous sprite sheets
        try {
            // Clears the previous level's sheets before the new arrays are made.
            if (this.npcTypeCount > 0) {
                for (i = 0; i < this.npcTypeCount; i++) {
                    this.npcImages[i] = null;
                    this.npcImagesBack[i] = null;
                    this.npcImagesExtra[i] = null;
                }
            }
        } catch (Exception e) {
            System.out.println("gluck!!");
        }

        try {
            this.npcImages = new Image[typeCount];
            this.npcImagesBack = new Image[typeCount];
            this.npcImagesExtra = new Image[typeCount];
            for (i = 0; i < typeCount; i++) {
                // Sheets are named by type: the front sheet, "_2" for the back sheet and "_3" for
                // the extra sheet.
                this.npcImages[i] = Image.createImage("/images/npc" + slotTypes[i] + ".png");
                this.npcImagesBack[i] = Image.createImage("/images/npc" + slotTypes[i] + "_2.png");
                // Only types 3, 4 and 10 have a third, extra sheet. drawNpcFrame must not be
                // reached for other types.
                if (slotTypes[i] == 3 || slotTypes[i] == 4 || slotTypes[i] == 10) {
                    this.npcImagesExtra[i] = Image.createImage("/images/npc" + slotTypes[i] + "_3.png");
                }
            }
        } catch (Exception e) {
            System.out.println("gluck!!");
        }

        this.npcTypeCount = typeCount;

        if (Midlet.soundEnabled) {
            soundPlayer.play(); //play gameplay sound
        }

        // Marks the level as unlocked in Midlet and saves that.
        Midlet.levelsUnlocked[lvl] = true;
        Midlet.save();

        // The level opens locked behind dialog 30. Centring with xOffset 0 places the camera
        // without moving the parallax layers.
        inputLocked = true;
        dialog.show(30);
        this.centerCamera(1, 0);
        this.showMessage(midlet.texts[1 + lvl]);
        this.resetInput();
    }

    /**
     * Spawns a sprite (enemy or NPC) at a given position.
     * @param spriteIndex Index for the new sprite.
     * @param spriteType Type of the sprite.
     * @param x Horizontal position.
     * @param y Vertical position.
     */
    private void spawnSprite(int spriteIndex, int spriteType, int x, int y) {
        // Health starts at the type's maximum. Harmless NPCs carry crates and raise the level's
        // crate requirement by the range minimum.
        sprites[spriteIndex] = new Sprite();
        sprites[spriteIndex].type = (byte) spriteType;
        sprites[spriteIndex].health = sprites[spriteIndex].maxHealth();
        if (spriteIndex != 1 && sprites[spriteIndex].isHarmless()) {
            sprites[spriteIndex].crates = (byte) midlet.random(crateRange[this.map.level][0], crateRange[this.map.level][1]);
            this.requiredCrates[this.map.level] += crateRange[this.map.level][0];
        }
        // Tile positions become pixels with the feet on the tile's top edge. For example, y 10 and
        // height 18 give a pixel y of 72.
        sprites[spriteIndex].x = x * 9;
        sprites[spriteIndex].y = y * 9 - sprites[spriteIndex].height();
    }

    /**
     * Adds a pickup object at a given map position.
     * @param x Horizontal tile index.
     * @param y Vertical tile index.
     * @param itemType Type of pickup to add.
     */
    private void addPickup(int x, int y, int itemType) {
        // Tile coordinates become pixels, 9 px per tile.
        pickups.addElement(new Pickup(this, x*9, y*9, itemType));
    }

    /**
     * Applies a pickup's effect to a sprite.
     * @param spriteIndex Index of the sprite picking it up.
     * @param pickupIndex Type of the pickup.
     * @return True if the pickup was successfully applied.
     */
    private boolean applyPickup(int spriteIndex, int pickupIndex) {

        boolean applied = false;
        // Pickup types: 0 health (only below maximum), 1 item 8 for 100 frames, 2 one item 1, 3
        // item 7 with speed 8, 4 item 9 plus at least one item 1, 5 item 6, 6 an extra life.
        // Other types just score.
        if (pickupIndex == 0) {
            if (sprites[spriteIndex].health < sprites[spriteIndex].maxHealth()) {
                // Health at full refuses the pickup.
                sprites[spriteIndex].health++;
                applied = true;
            }
        } else if (pickupIndex == 1) {
                itemCounts[8] = 100;
                applied = true;
        } else if (pickupIndex == 2) {
                applied = addToCounter(1, 1);
        } else if (pickupIndex == 3) {
                itemCounts[7] = 80;
                SpriteData.spriteSpeeds[0] = 8;
                applied = true;
        } else if (pickupIndex == 4) {
                itemCounts[9] = 80;
                // Tops the special stock up to one if it was empty.
                if (itemCounts[1] == 0) {
                    itemCounts[1]++;
                }
                applied = true;
        } else if (pickupIndex == 5) {
                itemCounts[6] = 80;
                applied = true;
        } else if (pickupIndex == 6) {
                lives++;
                applied = true;
        } else {
                applied = true;
        }
        // Score is added only for applied pickups, so a refused health pickup gives nothing and
        // stays on the map.
        if (applied) {
            bonusScore += pickupScores[pickupIndex];
        }
        return applied;
    }

    /**
     * Increments an item's count.
     * @param itemIndex Index of the item.
     * @param amount Amount to add.
     * @return True on success.
     */
    private static boolean addToCounter(int itemIndex, int amount) {
        // Never refuses, so the count has no upper limit.
        itemCounts[itemIndex] += amount;
        return true;
    }

    /**
     * Checks whether the player has completed the current level.
     * @param spriteIndex Index of the sprite (player).
     * @return True if level is complete.
     */
    private boolean isLevelComplete(int spriteIndex) {
        // The player must be alive, not delayed, and carrying at least the required crates before
        // the exit rectangle is tested.
        if (sprites[spriteIndex].health < 1 || sprites[spriteIndex].delay > 0) {
            return false;
        }
        if (sprites[spriteIndex].crates < requiredCrates[map.level]) {
            return false;
        }
        // Each level's exit is a pixel rectangle tested against the player's centre x and feet y.
        // For example, level 0 needs centre x above 315 (past column 35) and feet above 90 (row
        // 10).
        if (this.map.level == 0) {
            if (sprites[spriteIndex].x + sprites[spriteIndex].width()/2 > 315 && sprites[spriteIndex].y + sprites[spriteIndex].height() < 90) {
                return true;
            }
        } else if (this.map.level == 1) {
            if (sprites[spriteIndex].x + sprites[spriteIndex].width()/2 > 405 && sprites[spriteIndex].y + sprites[spriteIndex].height() < 63) {
                return true;
            }
        } else if (this.map.level == 2) {
            if (sprites[spriteIndex].x + sprites[spriteIndex].width()/2 > 324 && sprites[spriteIndex].y + sprites[spriteIndex].height() < 63) {
                return true;
            }
        } else if (this.map.level == 3) {
            if (sprites[spriteIndex].x + sprites[spriteIndex].width()/2 > 585 && sprites[spriteIndex].y + sprites[spriteIndex].height() < 117 && sprites[spriteIndex].y + sprites[spriteIndex].height() > 72) {
                return true;
            }
        } else if (this.map.level == 4) {
            if (sprites[spriteIndex].x + sprites[spriteIndex].width()/2 > 180 && sprites[spriteIndex].x + sprites[spriteIndex].width()/2 < 207 && sprites[spriteIndex].y + sprites[spriteIndex].height() < 81) {
                return true;
            }
        } else if (this.map.level == 5) {
            if (sprites[spriteIndex].x + sprites[spriteIndex].width()/2 > 144 && sprites[spriteIndex].x + sprites[spriteIndex].width()/2 < 180 && sprites[spriteIndex].y + sprites[spriteIndex].height() < 72) {
                return true;
            }
        } else if (this.map.level == 6) {
            if (sprites[spriteIndex].x + sprites[spriteIndex].width()/2 > 351 && sprites[spriteIndex].x + sprites[spriteIndex].width()/2 < 378 && sprites[spriteIndex].y + sprites[spriteIndex].height() < 81) {
                return true;
            }
        } else if (this.map.level == 7) {
            if (sprites[spriteIndex].x + sprites[spriteIndex].width()/2 > 117 && sprites[spriteIndex].x + sprites[spriteIndex].width()/2 < 315 && sprites[spriteIndex].y + sprites[spriteIndex].height() < 225) {
                // the last level ends when the boss is dead
                for (int i = 1; i <= spriteCount; i++) {
                    if (sprites[i].type == 10) {
                        if (sprites[i].health > 0) {
                            return false;
                        }
                        return true;
                    }
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Applies damage to a sprite.
     * @param targetIndex Index of the sprite to damage.
     * @param damageAmount Amount of damage to apply.
     * @param isFromLeft True if the attack comes from the left.
     */
    private void damageSprite(int targetIndex, int damageAmount, boolean isFromLeft) {
        if (targetIndex == 1) {
            // While item 8 runs, the player takes no hit at all, not even the blink or the
            // reaction.
            if (itemCounts[8] > 0) {
                return;
            }
            blinking = true;
        }
        // Invulnerable sprites lose no health. An invulnerable type 10 ignores the hit entirely.
        if (!sprites[targetIndex].isInvulnerable()) {
            sprites[targetIndex].health -= damageAmount;
        } else {
            if (sprites[targetIndex].type == 10) return;
        }
        // A reaction of 1 holds the sprite for 10 frames as state 13. Otherwise it runs the state
        // 11/10 sequence in updateGame.
        if (sprites[targetIndex].hitReaction() == 1) {
            sprites[targetIndex].animation = sprites[targetIndex].isHarmless() ? (byte) 7 : (byte) 8;
            sprites[targetIndex].state = 13;
            sprites[targetIndex].delay = 10;
        } else {
            sprites[targetIndex].animation = 8;
            sprites[targetIndex].state = 11;
            sprites[targetIndex].delay = 1;
        }
        if (sprites[targetIndex].health <= 0) {
            // A killed sprite keeps health 1 so that updateGame can play state 12 after 2 frames
            // and then set health 0. The player also starts the 15-frame death timer.
            sprites[targetIndex].health = 1;
            sprites[targetIndex].delay = 2;
            sprites[targetIndex].state = 12; //start dying
            if (targetIndex == 1) deathTimer = 15;
            projectiles.addElement(new Projectile(sprites[targetIndex].x + sprites[targetIndex].width()/2, sprites[targetIndex].y + sprites[targetIndex].height() - SpriteData.spriteHeights[sprites[targetIndex].type]/2, 1, true, -1));
        }
        // drop a carried crate
        if (sprites[targetIndex].crates > 0) {
            // Each hit drops one carried crate. Draws above 4 are replaced with a fixed crate type
            // for NPC types 4, 5, 7 and 8, and redrawn for other types.
            sprites[targetIndex].crates--;
            int type = 0;
            if (targetIndex != 1) {
                type = midlet.random(0, 8);
                if (type > 4) {
                    if (sprites[targetIndex].type == 4) type = 6;
                    else if (sprites[targetIndex].type == 5) type = 5;
                    else if (sprites[targetIndex].type == 7) type = 8;
                    else if (sprites[targetIndex].type == 8) type = 7;
                    else {
                        type = midlet.random(0, 8);
                    }
                }
            } else {
                type = midlet.random(0, 8);
            }
            // The crate starts at the sprite's horizontal centre, halfway down its type height,
            // and flies away from the attacker.
            effects.addElement(new Effect(sprites[targetIndex].x + SpriteData.spriteWidths[sprites[targetIndex].type]/2 - SpriteData.crateWidths[0]/2, sprites[targetIndex].y + SpriteData.spriteHeights[sprites[targetIndex].type]/2, type, isFromLeft));
        }
    }

    /**
     * Draws an item icon at a given position.
     * @param g Graphics context.
     * @param x Horizontal position.
     * @param y Vertical position.
     * @param itemType Type of the item.
     */
    private void drawItemIcon(Graphics g, int x, int y, int itemType) {
        // Draws cell itemType of the items strip at screen position (x, y).
        g.drawRegion(itemsImage, itemType * Midlet.iconSize, 0, Midlet.iconSize, Midlet.iconSize, 0, x, y, 0);
    }

    /**
     * Releases game images and resources.
     */
    public final void releaseImages() {
        try {
            // Only the shared images are dropped here. The per-level sprite sheets are not.
            interfaceImage = null;
            messageImage = null;
            itemsImage = null;
            specialImage = null;
            crouchImage = null;
            changeImage = null;
            crateIcon = null;
            scoreIcon = null;
            scoreIconHighlighted = null;
            for (int j = 0; j < crateImages.length; j++) {
                crateImages[j] = null;
            }
            for (int j = 0; j < flashImages.length; j++) {
                flashImages[j] = null;
            }
        } catch (Exception e) {System.out.println("Error in destroy images");}
        try {
            System.gc();
        } catch (Exception e) {}
    }

    /**
     * A crate dropped by a hit sprite: it flies along an arc, then falls
     * until it lands and can be collected.
     */
    private final class Effect extends Pickup {
        /**
         * Shares position and type with Pickup. frame is the animation column, collectable becomes
         * true after the arc, and landed freezes movement.
         */
        public byte frame;
        public boolean collectable;
        public boolean landed;
        private byte step;
        private boolean forward;

        Effect(int x, int y, int type, boolean forward) {
            super(GameScreen.this, x, y, type);
            this.collectable = false;
            this.landed = false;
            this.frame = 0;
            this.step = 0;
            this.forward = forward;
        }

        public final void update() {
            if (!landed) {
                // Column under the crate's centre, and the row 7 px below its bottom, which the
                // landing test checks.
                int col = (x + SpriteData.crateWidths[type] / 2) / 9;
                int row = (this.y + SpriteData.crateHeights[type] + 7) / 9;
                int rest = (this.y + SpriteData.crateHeights[type]) % 9;
                // no arc at the map edges
                if (col == 0 || col == map.width - 1) {
                    step = 6;
                }
                // Six arc steps from crateArc, mirrored when the crate flies backward. After that
                // the crate falls 7 px per update.
                if (step <= 5) {
                    x = forward ? x + SpriteData.crateArc[step][0] : x - SpriteData.crateArc[step][0];
                    this.y += SpriteData.crateArc[step][1];
                    step++;
                } else {
                    collectable = true;
                    if (map.isSolid(col, row)) {
                        // On landing, the bottom edge moves to the next tile line when rest is
                        // over 4, else by 7, then by 1 more. For example, a bottom at 42 (rest 6)
                        // moves 3 and then 1, ending at 46.
                        this.y += rest > 4 ? 9 - rest : 7;
                        landed = true;
                        this.y += 1;
                    } else {
                        this.y += 7;
                    }
                }
            }
            frame++;
            // Loops the animation over the type's frame count from SpriteData.
            if (frame > SpriteData.crateFrameCounts[type] - 1) {
                frame = 0;
            }
        }
    }
}
