/*
 * Runs one play session on a full-screen canvas where every paint call both advances and draws a
 * frame: it scrolls the background, lets the level and ship update, counts the stage clock, fires
 * the ship's shots, then draws pick-ups, shots, effects and the HUD. Key presses go from
 * keyPressed to handleKey, and a Ticker feeds held keys back through onEvent. Ship shots, sparks,
 * hit marks and pick-ups live in fixed parallel arrays whose slots are found by first-free scans
 * and are allocated only in resetGame, not in the constructor. Game over and stage clear are
 * raised by flags set in paint and drawHud and left through key 0 in handleKey.
 */
package dranodor;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Passes itself to its Ticker, which calls back into onEvent with the held key.
 */
public class GameScreen extends FullCanvas implements Callback {

    /**
     * Fonts
     */
    private static final Font fontHud;

    /**
     * Set true only by handleKey, when key 0 leaves a cleared stage other than index 17.
     */
    public boolean levelChanged = false;

    private final madMidlet midlet;
    public final SoundManager sound;

    private final StringTable texts;
    private final int screenWidth;
    private final int screenHeight;
    /**
     * The same Vehicle is handed to BattleField, so the level and this screen read and move one
     * shared ship.
     */
    Vehicle player;
    BattleField level;
    /**
     * Every sheet below is cut from the one image loaded in the constructor; turretSprite,
     * tankSprite, mineSprite and missileSprite also serve as the ship's shot art, picked by angle
     * in drawBullets.
     */
    public SpriteSheet sparkSprite;
    public SpriteSheet hitSprite;
    public SpriteSheet pickupSprite;
    public SpriteSheet bulletSprite;
    public SpriteSheet turretSprite;
    public SpriteSheet tankSprite;
    public SpriteSheet mineSprite;
    public SpriteSheet missileSprite;
    public SpriteSheet shipSprite;
    public SpriteSheet shadowSprite;
    public SpriteSheet coinSprite;
    public int spareCount = 0;
    public int maxX = 160;
    /**
     * Frames the current power-up has run; paint fires power-up shots only while it is below
     * powerUpLimit.
     */
    private int powerUpTimer;
    private int powerUpLimit;
    /**
     * Slot of the collected power-up pick-up that stays on screen as an icon, or -1. It is freed
     * when another power-up is taken or when the running one expires.
     */
    private int heldPickup;
    /**
     * Recomputed by drawPickups each frame; true while any pick-up slot is active, including a
     * held power-up icon, and paint declares no stage win until it is false.
     */
    private boolean pickupsActive;
    /**
     * Flipped once per paint; drives the pick-up blink frame, the side shot direction, the
     * power-up bar flash and the continue prompt.
     */
    public boolean blinkPhase;
    public boolean paused;
    /**
     * Set by drawHud every frame the ship is dead; key 0 then returns to the menu instead of
     * advancing the stage.
     */
    public boolean finished;
    public boolean gameEnded; // Flag para ganar todos los niveles
    /**
     * Set once frameCount passes 1499; from then on no pick-ups spawn and paint checks for the
     * stage win.
     */
    public boolean timeUp;
    public boolean levelWon;
    /**
     * Set when all three tally counters have caught up; together with gameOverShown it lets key 0
     * advance the stage.
     */
    private boolean tallyDone;
    /**
     * Auto fire cycle (0->3). A shot fires each time the counter wraps at 3.
     */
    int tickCounter;
    /**
     * Cleared after a twin shot and set again in paint on the frame tickCounter reaches 3; auto
     * fire also needs it, so a twin shot delays the next auto shot.
     */
    private boolean canFire;
    public boolean fireLocked;
    public boolean invincible;
    /**
     * Random source.
     */
    Random random;
    /**
     * Frames between health pick-up spawns, per stage.
     */
    private int[] healthPeriods;

    /**
     * Slot count for the spark and hit mark effects.
     */
    private int maxEffects;
    /**
     * Max simultaneous shots (self fired). Length of shot spawn arrays.
     */
    private int maxBullets;
    /**
     * scrollOffset is kept in -415..0 by the wrap in updateScroll and halved when drawn;
     * scrollTotal only grows and is never wrapped.
     */
    public int scrollOffset;
    public int scrollTotal;
    /**
     * Number of pick-up slots.
     */
    private int pickupCount;
    /**
     * Pick-up X.
     */
    private int[] pickupX;
    /**
     * Pick-up Y.
     */
    private int[] pickupY;
    private int[] pickupBaseX;
    private int[] pickupGoalX;
    private int[] pickupTimer;
    /**
     * Point a collected pick-up eases toward in drawPickups; falling pick-ups ignore it.
     */
    private int[] pickupTargetX;
    private int[] pickupTargetY;
    /**
     * Type codes as handled by checkPickup: 0 triple shot, 1 health, 2 side shots, 3 score bonus.
     * drawPickups uses type * 2 plus the blink frame as the sprite frame, so type 3 blinks between
     * frames 6 and 7.
     */
    private int[] pickupType;
    /**
     * spawn slot alive flag. Set false when off screen.
     */
    private boolean[] pickupActive;
    /**
     * Spawn fall state flag. Cleared when collected or off screen.
     */
    private boolean[] pickupFalling;
    private Image background;
    private int[] bulletX;
    private int[] bulletY;
    private int[] bulletDX;
    private int[] bulletDY;
    /**
     * Handed to allocPickups by resetGame as the slot count; drawPickups loops up to this value,
     * while addPickup and checkPickup loop over the array length.
     */
    int pickupLimit = 5;
    /**
     * Quantized shot angle, as returned by quantizeAngle.
     */
    private int[] bulletAngle;
    /**
     * Shot slot in use. Cleared on hit or when off screen.
     */
    private boolean[] bulletActive;
    /**
     * Indexes healthPeriods and, modulo 3, picks one of three backgrounds; handleKey and drawHud
     * treat index 17 as the final stage.
     */
    public int stageIndex;
    /**
     * Vertical offset of the stage clear banner; drawHud moves it down 3 pixels per frame until it
     * reaches 80 and only then shows the tally.
     */
    private int messageY;
    /**
     * Spark X.
     */
    private int[] sparkX;
    /**
     * Hit mark X.
     */
    private int[] hitX;
    /**
     * Spark Y.
     */
    private int[] sparkY;
    /**
     * Hit mark Y.
     */
    private int[] hitY;
    /**
     * Spark index frame to render.
     */
    private int[] sparkFrame;
    /**
     * hitmark index frame to render.
     */
    private int[] hitFrame;
    /**
     * Spark kind: 0, 1 or other. Selects the start frame and the lifetime.
     */
    private int[] sparkKind;
    /**
     * Spark slot alive flag.
     */
    private boolean[] sparkActive;
    /**Hit mark slot alive flag.
     */
    private boolean[] hitActive;
    private boolean soundOn;
    private boolean scoreReset;
    private boolean settingsChanged;
    /**
     * Side shot power-up active.
     */
    private boolean sideShots;
    /**
     * Triple forward shot power-up active. Disables the normal shots.
     */
    private boolean tripleShot;
    /**
     * Set once a key has emitted its spark; cleared on key release.
     */
    private boolean fireHeld;
    /**
     * Frames counted while midlet.menu.gameReset is set; at 51 the flag is cleared and the count
     * restarts.
     */
    public int hintTimer;
    /**
     * While true, drawHud copies the score into finalScore on death.
     */
    public boolean scoreVisible;
    public int finalScore;
    /**
     * Forces drawBackground to reload the stage image; key 0 sets it so the next stage shows its
     * own background.
     */
    private boolean backgroundDirty;
    /**
     * Set by drawHud on death and during stage clear; key 0 only leaves a cleared stage while it
     * is set, and clears it before doing so.
     */
    private boolean gameOverShown;
    /**
     * Guards the end of stage bonus so drawHud adds it once; resetGame arms it again for the next
     * stage.
     */
    private boolean scoreDirty;
    /**
     * Rises by 1 per frame up to 30; fireShot subtracts it from the ship's vertical speed so aim
     * is taken against the scrolling ground.
     */
    public int scrollSpeed;
    /**
     * Key repeat ticker.
     */
    public Ticker ticker;
    /**
     * Frames played in the current stage; the stage times out after 1500.
     */
    public int frameCount;

    static {
        // Built once for the class; drawHud selects it before drawing any text.
        fontHud = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public GameScreen(madMidlet midlet, StringTable texts, SoundManager sound) {

        this.levelChanged = false;
        // Timer and limit start equal, so paint sees no running power-up until one is collected.
        this.powerUpTimer = 100;
        this.powerUpLimit = 100;
        this.heldPickup = -1;
        this.pickupsActive = false;
        this.blinkPhase = true;
        this.paused = false;
        this.finished = false;
        this.gameEnded = false;
        this.timeUp = false;
        this.levelWon = false;
        this.ticker = new Ticker(this);
        this.tallyDone = false;
        this.tickCounter = 0;
        this.canFire = true;
        this.fireLocked = false;
        this.random = new Random();
        // Nineteen periods indexed by stageIndex; they shrink from 700 to 175 frames, so health
        // pick-ups come more often on later stages.
        this.healthPeriods = new int[]{700, 700, 700, 600, 600, 600, 450, 450, 450, 350, 350, 350, 300, 300, 300, 200, 200, 175, 175};
        this.maxEffects = 15;
        this.maxBullets = 30;
        this.scrollOffset = 0;
        this.scrollTotal = 0;

        this.pickupCount = 0;
        this.messageY = 0;
        this.soundOn = false;
        this.scoreReset = false;
        this.settingsChanged = false;
        this.sideShots = false;
        this.tripleShot = false;
        this.scoreVisible = true;
        this.finalScore = 0;
        this.backgroundDirty = true;
        this.gameOverShown = false;
        this.scoreDirty = true;
        this.scrollSpeed = 0;
        this.frameCount = 0;

        this.midlet = midlet;
        this.texts = texts;
        this.sound = sound;
        // Captured once and used only to place HUD text; the play area itself is drawn with fixed
        // 176 by 208 coordinates.
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();

        midlet.logo = null;

        Image spriteSheet = null;
        // If the image can't be loaded, spriteSheet stays null and every SpriteSheet below is
        // built with a null image.
        try {
            spriteSheet = Image.createImage("/images/sprites-16x16.png");
        } catch (Exception e) {
        }

        // Effects
        this.sparkSprite = new SpriteSheet(spriteSheet, 15, 0, 16, 5, 16, 16, "", null);
        this.hitSprite = new SpriteSheet(spriteSheet, 3, 80, 32, 3, 8, 8, "", null);
        this.pickupSprite = new SpriteSheet(spriteSheet, 8,48,80, 5, 16, 16, "0", null);
        // Shot sprites
        this.bulletSprite = new SpriteSheet(spriteSheet, 2,0,96, 1, 4, 4, "", null);
        this.turretSprite = new SpriteSheet(spriteSheet, 2,4,96, 2, 3, 13, "", null);
        this.tankSprite = new SpriteSheet(spriteSheet, 2,10,96, 2, 7, 13, "", null);
        this.mineSprite = new SpriteSheet(spriteSheet, 2, 24,96, 2, 10, 10, "", null);
        this.missileSprite = new SpriteSheet(spriteSheet, 2,0,109, 1, 13, 3, "", null);
        this.shipSprite = new SpriteSheet(spriteSheet, 3,0,0, 3, 16, 16, "", null);
        SpriteSheet playerelements = new SpriteSheet(spriteSheet, 2,80,0, 2, 19, 18, "", null);
        this.player = new Vehicle(this, shipSprite, playerelements);

        SpriteSheet enemySprites = new SpriteSheet(spriteSheet, 11,0,64, 8, 16, 16, "", null);
        SpriteSheet turretSprites = new SpriteSheet(spriteSheet, 8,16,114, 4, 16, 16, "", null);
        this.level = new BattleField(enemySprites, this.bulletSprite, this.turretSprite, this.tankSprite, this.mineSprite, this.missileSprite, this.player, turretSprites, this);

        this.shadowSprite = new SpriteSheet(spriteSheet, 1,80,112, 1, 18, 35, "", null);
        this.coinSprite = new SpriteSheet(spriteSheet, 3, 80,48, 3, 16, 16, "", null);


        this.frameCount = 0;
        this.scrollSpeed = 0;
        // The ticker starts here with a 50 ms delay, so key repeat runs from construction on,
        // before any game is reset.
        this.ticker.setDelay(50L);
        this.ticker.start();
    }

    /**
     * Allocates shot slots.
     *
     * @param maximaBullets slot count.
     */
    private void allocBullets(int maximaBullets) {
        // Each call replaces the arrays and so drops any shots in flight; slots start inactive and
        // parked at -25, off the top left of the screen.
        this.bulletX = new int[maximaBullets];
        this.bulletY = new int[maximaBullets];
        this.bulletDY = new int[maximaBullets];
        this.bulletDX = new int[maximaBullets];
        this.bulletActive = new boolean[maximaBullets];
        this.bulletAngle = new int[maximaBullets];
        for (int slot = 0; slot < maximaBullets; slot++) {
            this.bulletX[slot] = -25;
            this.bulletY[slot] = -25;
            this.bulletDY[slot] = 0;
            this.bulletDX[slot] = 0;
            this.bulletActive[slot] = false;
        }
    }
    

    /** Spawns a shot from the ship at the first free slot. Direction derived from shot mode.
     * @param mode shot mode.
     * @param speedX initial horizontal speed.
     * @param offsetX horizontal offset from the ship.
     */
    private void fireShot(int mode, int speedX, int offsetX) {

        // First free slot wins; when all maxBullets slots (30) are active the shot is dropped
        // without notice.
        for (int slot = 0; slot < this.maxBullets; slot++) {
            // it has to have an idle slot
            if (this.bulletActive[slot]) {
                continue;
            }
            this.player.needsRedraw = true;
            // Shots start at the ship position plus 7 on each axis, shifted sideways by offsetX;
            // twin shots use offsets of 6 and -6.
            this.bulletX[slot] = this.player.posX + 7 + offsetX;
            this.bulletY[slot] = this.player.posY + 7;
            this.bulletDX[slot] = speedX;
            // Mode 0 aims from the ship's motion, 1 goes straight up keeping speedX, 2 falls at 7
            // per frame, 3 moves only sideways at speedX, and 4 goes straight up with no sideways
            // speed.
            switch (mode) {
                default:
                    break;
                case 0:
                    // Derive direction from the ship's movement.
                    this.bulletAngle[slot] = quantizeAngle((short) this.player.velX, (short) (this.player.velY - this.scrollSpeed));
                    // Example: velX 0 and velY - scrollSpeed of -10 gives quantity 0, angle 0, so
                    // the shot flies straight up at 11. With velX 20 and the same -10, quantity is
                    // 320 / 10 = 32, angle -15, so DY -11 and DX 3. With both zero, quantity is
                    // 32767 and the angle -90, a shot straight to the right.
                    switch (this.bulletAngle[slot]) {
                        default:
                            break;
                        case -90:
                            this.bulletDY[slot] = 0;
                            this.bulletDX[slot] = 11;
                            break;
                        case -45:
                            this.bulletDY[slot] = -8;
                            this.bulletDX[slot] = 8;
                            break;
                        case -15:
                            this.bulletDY[slot] = -11;
                            this.bulletDX[slot] = 3;
                            break;
                        case 0:
                            this.bulletDY[slot] = -11;
                            this.bulletDX[slot] = 0;
                            break;
                        case 15:
                            this.bulletDY[slot] = -11;
                            this.bulletDX[slot] = -3;
                            break;
                        case 45:
                            this.bulletDY[slot] = -8;
                            this.bulletDX[slot] = -8;
                            break;
                        case 90:
                            this.bulletDY[slot] = 0;
                            this.bulletDX[slot] = -11;
                            break;
                    }
                    break;
                case 1:
                    this.bulletDY[slot] = -11;
                    this.bulletAngle[slot] = 0;
                    break;
                case 2:
                    this.bulletDY[slot] = 7;
                    this.bulletAngle[slot] = 0;
                    break;
                case 3:
                    this.bulletDY[slot] = 0;
                    this.bulletAngle[slot] = 0;
                    break;
                case 4:
                    this.bulletDX[slot] = 0;
                    this.bulletDY[slot] = -11;
                    this.bulletAngle[slot] = 0;
                    break;
            }
            // Marked active only after all fields are set, and the return ends the scan, so each
            // call fills at most one slot.
            this.bulletActive[slot] = true;
            return;
        }
    }


    /**
     * Allocates the spark and hit mark slots. Resets all to inactive and off
     * screen.
     *
     * @param maximaEffects The effect slot count.
     */
    private void allocEffects(int maximaEffects) {
        // Sparks and hit marks share the slot index and count but are freed independently; each
        // call replaces the arrays and drops effects in flight.
        this.sparkX = new int[maximaEffects];
        this.hitX = new int[maximaEffects];
        this.sparkY = new int[maximaEffects];
        this.hitY = new int[maximaEffects];
        this.sparkFrame = new int[maximaEffects];
        this.hitFrame = new int[maximaEffects];
        this.sparkKind = new int[maximaEffects];
        this.sparkActive = new boolean[maximaEffects];
        this.hitActive = new boolean[maximaEffects];
        for (int slot = 0; slot < maximaEffects; slot++) {
            this.sparkX[slot] = -15;
            this.hitX[slot] = -15;
            this.hitY[slot] = -15;
            this.sparkY[slot] = -15;
            this.sparkFrame[slot] = 0;
            this.hitFrame[slot] = 0;
            this.sparkKind[slot] = -1;
            this.sparkActive[slot] = false;
            this.hitActive[slot] = false;
        }
    }

    /**
     * Marks a bullet hit at (hx, hy) for the explosion fade.
     *
     * @param hx hit X.
     * @param hy hit Y.
     */
    public void addHitMark(int hx, int hy) {
        // First free hit mark slot; when all are busy the mark is dropped.
        for (int slot = 0; slot < this.maxEffects; slot++) {
            if (this.hitActive[slot]) {
                continue;
            }
            this.hitX[slot] = hx;
            this.hitY[slot] = hy;
            // Starts at -1 because drawEffects advances the frame before drawing, so frames 0, 1
            // and 2 are shown and the slot frees on reaching 3.
            this.hitFrame[slot] = -1;
            this.hitActive[slot] = true;
            return;
        }
    }

    /**
     * Spawns sparks at (sx, sy). Start frame and lifetime chosen by kind.
     *
     * @param sx sparks X.
     * @param sy sparks Y.
     * @param kind sparks kind.
     * @param colorIdx offset added to the start frame.
     */
    public void addSpark(int sx, int sy, int kind, int colorIdx) {
        int firstFrame;
        // Kind selects a five-frame band of the spark strip: 0 starts at frame 0, 1 at 5, any
        // other kind at 10. drawEffects ends them at 5, 10 and 15 respectively.
        switch (kind) {
            default:
                firstFrame = 10;
                break;
            case 0:
                firstFrame = 0;
                break;
            case 1:
                firstFrame = 5;
                break;
        }
        // When every spark slot is busy the new spark is dropped.
        for (int slot = 0; slot < this.maxEffects; slot++) {
            if (this.sparkActive[slot]) {
                continue;
            }
            this.sparkX[slot] = sx;
            this.sparkY[slot] = sy ;
            // colorIdx shifts the start inside the band and so shortens the life: kind 0 with
            // colorIdx 4 draws frame 4 once and ends, while colorIdx 0 plays frames 0 to 4.
            this.sparkFrame[slot] = firstFrame + colorIdx;
            this.sparkKind[slot] = kind;
            this.sparkActive[slot] = true;
            return;
        }
    }

    /**
     * Allocates the pick-up slots for a stage and places each in a random
     * column above the screen.
     *
     * @param maximaPickups The slot count.
     * @param types Per-slot pick-up type.
     * @param spawnY Per-slot vertical offset, updated in place.
     */
    private void allocPickups(int maximaPickups, int[] types, int[] spawnY) {
        int lastColumn = -1;
        this.pickupCount = maximaPickups;
        this.pickupX = new int[maximaPickups];
        this.pickupY = new int[maximaPickups];
        this.pickupBaseX = new int[maximaPickups];
        this.pickupGoalX = new int[maximaPickups];
        this.pickupTimer = new int[maximaPickups];
        this.pickupTargetX = new int[maximaPickups];
        this.pickupTargetY = new int[maximaPickups];
        this.pickupType = new int[maximaPickups];
        this.pickupActive = new boolean[maximaPickups];
        this.pickupFalling = new boolean[maximaPickups];
        // Each random draw is shifted unsigned to be non-negative before the modulo, so column is
        // 1 to 6, offsetX 0 to 5 and offsetY 1 to 4.
        for (int slot = 0; slot < maximaPickups; slot++) {
            // Random sixth of the screen.
            int column = 1 + (this.random.nextInt() >>> 1) % 6;
            // Avoid two consecutive slots in the same column and row.
            if (slot > 0 && column == lastColumn && spawnY[slot] == spawnY[slot - 1]) {
                // Halving moves the slot to another column, for example 5 to 2 or 1 to 0.
                column >>= 1;
            }
            // Spawn position inside the column.
            int offsetX = (this.random.nextInt() >>> 1) % 6;
            int offsetY = 1 + (this.random.nextInt() >>> 1) % 4;
            // X runs from column * 16 - 3 to column * 16 + 2; Y is -31 to -28, just above the
            // screen.
            this.pickupX[slot] = column * 16 + offsetX - 3;
            this.pickupY[slot] = -32 + offsetY;
            // spawnY is changed in the caller's array, and the new value also seeds pickupBaseX
            // and pickupTimer.
            spawnY[slot] += offsetY;
            this.pickupBaseX[slot] = spawnY[slot];
            this.pickupGoalX[slot] = this.pickupX[slot];
            this.pickupTimer[slot] = spawnY[slot];
            this.pickupTargetX[slot] = 0;
            this.pickupTargetY[slot] = 0;
            this.pickupType[slot] = types[slot];
            // All slots start inactive; addPickup overwrites the position when it activates one,
            // so these starting positions hold only until then.
            this.pickupActive[slot] = false;
            this.pickupFalling[slot] = false;
            lastColumn = column;
        }
    }

    /**
     * Spawns a type 1 pick-up every healthPeriods[stage] frames, otherwise a
     * type 0 pick-up every 510 frames.
     */
    private void spawnPickups() {
        // stageIndex has to stay below the table length of 19.
        int healthPeriod = this.healthPeriods[this.stageIndex];
        // The health check comes first, so a frame that is a multiple of both periods spawns only
        // health. Stage 0 example: health at frames 700 and 1400, type 0 at 510 and 1020.
        if (this.frameCount % healthPeriod == 0) {
            // X is 0 to 159 and Y -15, just above the play area; the pick-up then falls 1 pixel
            // per frame.
            addPickup(1, (this.random.nextInt() >>> 1) % 160, -15);
        } else if (this.frameCount % 510 == 0) {
            addPickup(0, (this.random.nextInt() >>> 1) % 160, -15);
        }
    }

    /**
     * Activates the first idle pick-up slot at (x, y) with the given type.
     *
     * @param type pick-up type.
     * @param x The spawn X.
     * @param y The spawn Y.
     */
    public void addPickup(int type, int x, int y) {
        // Scans the whole array; when every slot is active the pick-up is dropped.
        for (int slot = 0; slot < this.pickupActive.length; slot++) {
            // it has to have an idle slot
            if (this.pickupActive[slot]) {
                continue;
            }
            this.pickupX[slot] = x;
            this.pickupY[slot] = y;
            // The target only matters once the pick-up is collected, when the collect methods give
            // it a new one.
            this.pickupTargetX[slot] = this.pickupX[slot];
            this.pickupTargetY[slot] = this.pickupY[slot];
            this.pickupType[slot] = type;
            this.pickupActive[slot] = true;
            this.pickupFalling[slot] = true;
            return;
        }
    }
    
    /**
     * Loads the background for the current stage, or unloads it.
     *
     * @param bandIdx 0 to unload, anything else to load.
     */
    public void loadBackground(int bandIdx) {
        try {
            // Any failed load leaves background null. Unloading with 0 lasts until the next frame,
            // because drawBackground reloads whenever the image is null.
            switch (bandIdx) {
                default:
                    if (stageIndex % 3 == 0) {
                        this.background = Image.createImage("/images/fondo.png");
                    } else if (stageIndex % 3 == 1) {
                        this.background = Image.createImage("/images/fondo2.png");
                    } else {
                        this.background = Image.createImage("/images/fondo3.png");
                    }
                    break;
                case 0:
                    // Band 0: no background art shown.
                    this.background = null;
            }
        } catch (Exception e) {
            this.background = null;
        }
    }

    /**
     * New game: reset ship, level, spawn objects and per-stage state.
     */
    public void resetGame() {
        // Runs for a new game through nextLevel and between stages through key 0; the score itself
        // carries over.
        int[] pickupTypes = new int[this.pickupLimit];
        int[] spawnY = new int[this.pickupLimit];
        // recenter the ship
        this.player.spawn(getWidth()/2, getHeight()/2);
        this.level.reset();
        // Zero spawn location arrays handed to allocPickups.
        for (int slot = 0; slot < this.pickupLimit; slot++) {
            spawnY[slot] = 0;
            pickupTypes[slot] = 0;
        }
        this.messageY = 0;
        // The three alloc calls replace every slot array, so all pick-ups, sparks, hit marks and
        // shots of the previous stage vanish.
        allocPickups(this.pickupLimit, pickupTypes, spawnY);
        allocEffects(this.maxEffects);
        allocBullets(this.maxBullets);
        // displayed score jumps to the real score
        this.player.shownScore = this.player.score;
        // Re-arms the one-time end of stage bonus in drawHud.
        this.scoreDirty = true;
        this.tallyDone = false;
        this.sideShots = false;
        this.tripleShot = false;
        this.frameCount = 0;
        this.scrollSpeed = 0;
        this.pickupsActive = false;
    }

    /**
     * Starts a new game: restores lives, clears score and game state and
     * resets the stage.
     *
     * @param stage unused.
     */
    public void nextLevel(int stage) {
        this.frameCount = 0;
        this.finished = false;
        this.gameEnded = false;
        this.ticker.pendingId = 0;
        this.player.lives = 3;
        this.powerUpTimer = 100;
        this.player.score = 0;
        this.player.shownScore = this.player.score;
        // Clearing dead and falling lets keyPressed route every key to handleKey again.
        this.player.dead = false;
        this.player.falling = false;
        this.levelWon = false;
        stage++;

        resetGame();
        this.timeUp = false;
        this.paused = false;
        this.level.ready = true;
    }


    /**
     * Input dispatcher. Soft keys pause. While paused, any other key resumes.
     * Otherwise routes to handleKey then queues key-repeat.
     *
     * @param key J2ME keycode.
     */
    public void keyPressed(int key) {
        if (key == -6 || key == -7) {
            pauseGame();
            return;
        }

        // While paused, any key other than a soft key only resumes; the key itself is not acted
        // on.
        if (this.paused) {
            this.paused = false;
            this.level.ready = true;
            this.player.active = true;
            this.midlet.level.sound.playTrackOnce((byte) 9);
            return;
        }
        // While the ship falls or is dead, only key 0 passes, and only when dead or the stage is
        // won; no key repeat is queued on this path.
        if (this.player.falling || this.player.dead) {
            // Falling and dead block all input except continue.
            if ((key == 48) && (this.player.dead || this.levelWon)) {
                handleKey(key);
            }
        } else {
            handleKey(key);
            // Queues the key so the ticker repeats it through onEvent until keyReleased clears it.
            this.ticker.setPending(key);
        }
    }

    /**
     * Key repeat: the ticker hands the held key on every 50 ms.
     *
     * @param key J2ME keycode.
     */
    public void onEvent(int key) {
        handleKey(key);
    }

    /**
     * Cancels the input repeat and resets the steering flags.
     *
     * @param key J2ME keycode.
     */
    protected void keyReleased(int key) {
        // Stops the repeat for this key and clears fireHeld, so the next 8 or 7 press can spawn
        // its spark again.
        this.ticker.clearPending(key);
        this.fireHeld = false;
        this.player.braking = false;
        this.player.slippery = false;
        this.player.forceMove = false;
    }

    /**
     * Applies a key press: steering on the keypad and arrows, twin shot on
     * 5/FIRE and continue on 0.
     *
     * @param key J2ME keycode.
     */
    public void handleKey(int key) {
        // Both the keypad code and the game action are checked, so digit keys and navigation keys
        // steer alike.
        if (key == 52 || LEFT == getGameAction(key)) {
            // 4 / LEFT
            this.player.steer(4);
            this.player.braking = false;
            this.player.slippery = false;
        } else if (key == 54 || RIGHT == getGameAction(key)) {
            // 6 / RIGHT
            this.player.steer(6);
            this.player.braking = false;
            this.player.slippery = false;
        } else if (key == 50 || UP == getGameAction(key)) {
            // 2 / UP
            this.player.steer(2);
            this.player.movingLeft = false;
            this.player.braking = false;
            this.player.slippery = true;
        } else if (key == 56 || DOWN == getGameAction(key)) {
            // 8 / DOWN
            this.player.steer(8);
            // fireHeld keeps the 50 ms repeat from spawning a spark and sound on every tick while
            // 8 or DOWN is held; neither plays after the stage is won.
            if (!this.fireHeld && !this.levelWon) {
                this.midlet.level.sound.playTrackOnce((byte) 3);
                addSpark(this.player.posX, this.player.posY, 1, 0);
                this.fireHeld = true;
            }
            this.player.braking = true;
            this.player.movingLeft = false;
            this.player.slippery = false;
        } else if (key == 57) {
            // 9: down and right.
            this.player.steer(8);
            // Diagonals call steer once per axis.
            this.player.steer(6);
            this.player.movingLeft = false;
            this.player.braking = true;
            this.player.slippery = false;
        } else if (key == 55) {
            // 7: down and left.
            this.player.steer(8);
            this.player.steer(4);
            if (!this.fireHeld) {
                addSpark(this.player.posX, this.player.posY, 0, 0);
                this.fireHeld = true;
            }
            this.player.movingLeft = false;
            this.player.braking = true;
            this.player.slippery = false;
        } else if (key == 51) {
            // 3: up and right.
            this.player.steer(6);
            this.player.steer(2);
            this.player.movingLeft = false;
            this.player.braking = false;
            this.player.slippery = false;
        } else if (key == 49) {
            // 1: up and left.
            this.player.steer(2);
            this.player.steer(4);
            this.player.movingLeft = false;
            this.player.braking = false;
            this.player.slippery = false;
        } else if (key == 53 || FIRE == getGameAction(key)) {
            // 5 / FIRE: twin shot, one per press.
            if (this.canFire && !this.tripleShot) {
                if (!this.levelWon) {
                    this.sound.playTrackOnce((byte) 6);
                }
                // Two mode 4 shots straight up at 11 per frame, 6 pixels either side of the ship's
                // centre line; none while the triple shot runs.
                fireShot(4, 0, 6);
                fireShot(4, 0, -6);
                // Blocks a second twin shot until paint restores canFire, and clearing the pending
                // key stops the ticker from repeating 5.
                this.canFire = false;
                this.ticker.clearPending(53);
            }
        } else if (key == 48) {
            // 0: continue after game over or stage clear.
            this.sound.stopAll();
            this.ticker.clearPending(48);
            // Marks the background for reload so the next frame picks the new stage's image.
            this.backgroundDirty = true;
            System.gc();
            // After game over the menu is shown with finished true and nothing else is reset here.
            if (this.finished) {
                loadBackground(0);
                this.midlet.showMenu(this.finished, false);
            } else if (this.gameOverShown) {
                this.gameOverShown = false;
                // levelWon alone is enough, so 0 can leave the stage before the tally has finished
                // counting.
                if (this.tallyDone || this.levelWon) {
                    loadBackground(0);
                    // Index 17 is the last stage; clearing it sets gameEnded instead of
                    // levelChanged.
                    if(stageIndex == 17) {
                        gameEnded = true; // Indica que todos los niveles se completaron
                    } else {
                        levelChanged = true;
                        midlet.menu.fromTitle = stageIndex + 1;
                    }
                    // The menu is shown before stageIndex is bumped; resetGame then rebuilds the
                    // slots, and level.ready stays false here, with keyPressed's resume and
                    // nextLevel being the shown places that set it true.
                    this.midlet.showMenu(this.finished, true);
                    this.stageIndex++;
                    resetGame();
                    this.level.ready = false;
                    this.timeUp = false;
                    this.levelWon = false;
                }
            }
        }
    }

    /**
     * Hit test for a shot against enemies and towers.
     *
     * @param bulletSlot The shot slot.
     * @return The index of the hit enemy or tower, or -1 on miss.
     */
    public int checkHit(int bulletSlot) {
        int result;
        result = -1;
        // Enemies are tested first, then towers; the first hit returns that object's index, and
        // the return value alone doesn't say which array it indexes.
        for (int slot = 0; slot < this.level.enemyCount; slot++) {
            if (this.level.enemyStunned[slot]) {
                // dying not connectable.
                continue;
            }
            result = slot;
            // The shot box spans x+1..x+3 and y+2..y+10; enemyY is shifted right by 8 before
            // comparing, while shot coordinates are used as they are.
            if (this.bulletX[bulletSlot] + 1 <= this.level.enemyX[slot] + this.level.enemyHeight[slot] && this.level.enemyX[slot] <= this.bulletX[bulletSlot] + 3 && this.bulletY[bulletSlot] + 2 <= (this.level.enemyY[slot] >> 8) + 16 && (this.level.enemyY[slot] >> 8) <= this.bulletY[bulletSlot] + 10) {
                // Hit: enemy loses 3 health.
                this.level.enemyHealth[slot] -= 3;
                return result;
            }
            result = -1;
        }
        for (int slot = 0; slot < this.level.towerCount; slot++) {
            // Only tower types 7 and 8 can be hit; other types and idle towers are skipped.
            if (this.level.towerType[slot] == 7) {
                if (this.level.towerIdle[slot]) {
                    continue;
                }
                result = slot;
                // Type 7 loses 2 lives per hit, so a tower with 5 lives goes idle on the third hit
                // (5, 3, 1, -1).
                if (this.bulletX[bulletSlot] + 1 <= this.level.towerX[slot] + 15 && this.level.towerX[slot] + 4 <= this.bulletX[bulletSlot] + 3 && this.bulletY[bulletSlot] + 2 <= this.level.towerY[slot] + 2 && this.level.towerY[slot] - 12 <= this.bulletY[bulletSlot] + 10) {
                    // Type 7 tower: loses 2 lives, explodes when destroyed.
                    this.level.towerLives[slot] -= 2;
                    if (this.level.towerLives[slot] < 1) {
                        this.level.towerIdle[slot] = true;
                        explode(this.level.towerX[slot], this.level.towerY[slot] - 8);
                        this.level.dropPickup(this.level.towerX[slot], this.level.towerY[slot] - 8, true);
                    }
                    return result;
                }
                result = -1;
                continue;
            }
            if (this.level.towerType[slot] != 8 || this.level.towerIdle[slot]) {
                continue;
            }
            // Type 8 tower: test each segment.
            for (int seg = 0; seg < this.level.towerHeight[slot] + 1; seg++) {
                if (this.level.towerSegments[slot][seg] <= 0) {
                    continue;
                }
                result = slot;
                int segX = this.level.towerX[slot];
                // Segments 0 through towerHeight are tested, each 32 pixels above the last: with
                // towerY 100, segment 2 sits at segY 100 - 64 - 8 = 28. Segments at 0 or below are
                // already destroyed and skipped.
                int segY = this.level.towerY[slot] - (seg << 5) - 8;
                if (this.bulletX[bulletSlot] + 1 <= segX + 12 && segX + 4 <= this.bulletX[bulletSlot] + 3 && this.bulletY[bulletSlot] + 2 <= segY + 17 && segY + 2 <= this.bulletY[bulletSlot] + 10) {
                    // Segment loses one point and explodes when destroyed.
                    this.level.towerSegments[slot][seg]--;
                    if (this.level.towerSegments[slot][seg] < 1) {
                        explode(segX, segY);
                        this.level.dropPickup(segX, segY, false);
                    }
                    return result;
                }
                result = -1;
            }
        }
        return result;
    }

    /**
     * Collects the first falling pick-up that overlaps the ship.
     */
    private void checkPickup() {
        // Each call collects at most one pick-up, but drawPickups calls it once per active slot,
        // so several can be collected in one frame.
        for (int slot = 0; slot < this.pickupActive.length; slot++) {
            if (!this.pickupFalling[slot]) {
                continue;
            }
            int pickupMode = this.pickupType[slot];
            // Both boxes are 16 by 16 with a one-pixel margin; a gap on either axis means no
            // overlap.
            if (this.pickupX[slot] + 1 > this.player.posX + 16 || this.player.posX + 1 > this.pickupX[slot] + 16 || this.pickupY[slot] + 1 > this.player.posY + 16 || this.player.posY + 1 > this.pickupY[slot] + 16) {
                continue;
            }
            if (pickupMode == 1) {
                collectHealth(slot);
                return;
            }
            if (pickupMode == 0) {
                startTripleShot(slot);
                return;
            }
            if (pickupMode == 2) {
                startSideShots(slot);
                return;
            }
            if (pickupMode == 3) {
                collectScore(slot);
                return;
            }
            // Any other type stops the scan without collecting.
            return;
        }
    }

    /**
     * Collects a health pick-up (+20 energy) and pulls it toward the energy bar.
     *
     * @param slot The pick-up slot idx.
     */
    private void collectHealth(int slot) {
        this.sound.playTrackOnce((byte) 5);
        // The slot stays active so it is drawn while it eases toward the energy bar; it is freed
        // once its Y passes 168 (for example 166, 167, 168, 169).
        this.pickupFalling[slot] = false;
        this.pickupActive[slot] = true;
        this.pickupTargetX[slot] = 16;
        this.pickupTargetY[slot] = 180;
        // Energy is capped at 160: 150 plus 20 gives 160.
        this.player.energy += 20;
        if (this.player.energy > 160) {
            this.player.energy = 160;
        }
    }

    /**
     * Collects a side shot power-up for 50 frames. Releases any previously held
     * power-up.
     *
     * @param slot The pick-up slot idx.
     */
    private void startSideShots(int slot) {
        this.sound.playTrackOnce((byte) 5);
        this.pickupFalling[slot] = false;
        this.pickupActive[slot] = true;
        // Target (160, 14) is on screen and Y settles exactly at 14, so this icon never leaves by
        // itself; it stays active until heldPickup releases it, and until then the stage can't be
        // won.
        this.pickupTargetX[slot] = 160;
        this.pickupTargetY[slot] = 14;
        this.sideShots = true;
        this.tripleShot = false;
        this.powerUpTimer = 0;
        // Runs 50 frames at two shots per frame.
        this.powerUpLimit = 50;
        // Only one power-up runs at a time; the icon of the previous one is freed.
        if (this.heldPickup != -1) {
            this.pickupActive[this.heldPickup] = false;
        }
        this.heldPickup = slot;
    }

    /**
     * Collects a bonus pick-up: +50 score and one more bonus.
     *
     * @param slot The pick-up slot idx.
     */
    private void collectScore(int slot) {
        this.sound.playTrackOnce((byte) 5);
        this.pickupFalling[slot] = false;
        this.pickupActive[slot] = true;
        this.pickupTargetX[slot] = 160;
        // The target is above the screen, so drawPickups frees the slot once Y drops below -16.
        this.pickupTargetY[slot] = -80;
        this.player.score += 50;
        this.player.bonuses = this.player.bonuses + 1;
    }

    /**
     * Collects a triple forward shot power-up for 100 frames. Releases any
     * previously held power-up.
     *
     * @param slot The pick-up slot idx.
     */
    private void startTripleShot(int slot) {
        this.sound.playTrackOnce((byte) 5);
        this.pickupFalling[slot] = false;
        this.pickupActive[slot] = true;
        this.pickupTargetX[slot] = 160;
        this.pickupTargetY[slot] = 14;
        this.tripleShot = true;
        this.sideShots = false;
        this.powerUpTimer = 0;
        // Runs 100 frames at three shots per frame.
        this.powerUpLimit = 100;
        if (this.heldPickup != -1) {
            this.pickupActive[this.heldPickup] = false;
        }
        this.heldPickup = slot;
    }

    /**
     * Pauses the game if it is running and shows the menu.
     */
    void pauseGame() {
        // Repeated calls don't reset state again, but the menu is shown every time.
        if (!this.paused) {
            this.paused = true;
            this.level.ready = false;
            this.player.active = false;
            // The ticker stays busy while paused; drawHud clears busy again on the first frame
            // drawn alive and unpaused.
            this.ticker.busy = true;
            this.scoreReset = false;
            this.soundOn = false;
            // Frees the background image; drawBackground reloads it on the next frame.
            this.loadBackground(0);

        }
        this.midlet.showMenu(this.finished, false);
    }

    /** Per-frame update and render. */
    public void paint(Graphics gfx) {
        // Sets the repaint delay to 75 ms on every frame.
        this.midlet.canvas.repainter.delayMs = 75;
        gfx.setColor(0);
        // Play area and HUD use fixed 176 by 208 coordinates, whatever the real screen size.
        gfx.fillRect(0, 0, 176, 208);
        try {
            // Trail sparks while braking.
            if (this.player.braking && !this.player.forceMove && !this.levelWon) {
                // One braking spark per frame, scattered -2..1 pixels sideways and 8..15 below the
                // ship.
                this.addSpark(this.player.posX + ((this.random.nextInt() >>> 1) & 3) - 2, this.player.posY + ((this.random.nextInt() >>> 1) & 7) + 8, 1, 0);
            }
            drawBackground(gfx);
            if (!this.paused) {
                // Scroll, level and ship only move while not paused.
                updateScroll();
                this.level.update();
                this.player.update();
            }
            // Stage timer advance and timeout. Skipped on death.
            if (!this.player.dead) {
                // Runs whenever the ship is alive, including while paused.
                this.frameCount++;
                if (this.frameCount > 1499) {
                    this.timeUp = true;
                } else {
                    spawnPickups();
                }
            }
            // Level win condition. win waits for all spawns dead.
            if (this.timeUp && !this.level.anyVisible && !this.level.shotsVisible && !this.pickupsActive) {
                // The win needs time up, no visible enemies, no visible enemy shots and no active
                // pick-ups; any enemy still alive cancels it and stops the sound, and the check
                // repeats next frame.
                this.levelWon = true;
                for (int slot = 0; slot < this.level.enemyCount; slot++) {
                    if (!this.level.enemyAlive[slot]) {
                        continue;
                    }
                    this.levelWon = false;
                    this.sound.stopAll();
                    break;
                }
            }
            if (!this.paused && !this.levelWon && !this.player.dead) {
                // Auto fire cycle: ship shots.
                if (this.tickCounter == 3) {
                    // Counter goes 0, 1, 2, 3; on the frame it reaches 3 canFire is restored
                    // below, and the next frame fires, so an aimed shot leaves every fourth frame.
                    this.tickCounter = 0;
                    if (this.canFire && !this.tripleShot) {
                        fireShot(0, 0, 0);
                    }
                } else {
                    this.tickCounter++;
                }
                // Runs each frame player.falling is set, adding an explosion and a kind 1 spark at
                // the ship.
                if (this.player.falling) {
                    this.player.startFall();
                    explode(this.player.posX, this.player.posY);
                    addSpark(this.player.posX, this.player.posY, 1, 1);
                }
            }
            // Also restores canFire while paused, won or dead, once the counter rests at 3.
            if (!this.canFire && this.tickCounter == 3) {
                this.canFire = true;
            }
            if (!this.player.dead) {
                this.level.paint(gfx);
            }

            this.player.renderShadow(gfx);
            if (!this.player.dead) {
                this.level.paintShadows(gfx);
            }
            drawPickups(gfx);
            drawBullets(gfx);
            this.player.renderShip(gfx);
            if (!this.paused) {
                drawEffects(gfx);
            }
            this.blinkPhase = !this.blinkPhase;
            // Power-up shots fire every frame it runs: the triple shot takes three slots per
            // frame, side shots two, alternating a falling pair and a sideways pair by blinkPhase.
            if (this.powerUpTimer < this.powerUpLimit && !this.player.dead) {
                this.powerUpTimer++;
                if (!this.tripleShot) {
                    // side shots
                    if (this.sideShots) {
                        if (this.blinkPhase) {
                            fireShot(2, 5, 6);
                            fireShot(2, -5, -6);
                        } else {
                            fireShot(3, 5, 6);
                            fireShot(3, -5, -6);
                        }
                    }
                } else {
                    // triple forward shot
                    fireShot(1, 0, 0);
                    fireShot(1, 6, 6);
                    fireShot(1, -6, -6);
                }
                if (this.blinkPhase) {
                    // Bar height is the frames left: with limit 100 and timer 40 it spans 60
                    // pixels down from Y 30, drawn only every other frame.
                    int barY = this.powerUpLimit - this.powerUpTimer;
                    DirectUtils.getDirectGraphics(gfx).fillPolygon(new int[]{168, 170, 170, 168}, 0, new int[]{30, 30, 30 + barY, 30 + barY}, 0, 4, -1862336512);
                }
            } else {
                // Power-up expired: release the held pick-up.
                this.tripleShot = false;
                // This branch runs every frame no power-up is running, and also on death; it
                // releases the held icon slot.
                this.sideShots = false;
                if (this.heldPickup != -1) {
                    this.pickupActive[this.heldPickup] = false;
                    this.pickupFalling[this.heldPickup] = false;
                    this.heldPickup = -1;
                }
            }
            gfx.setColor(0);
            // Clears the bottom 40 pixels for the HUD panel before the ship icon is drawn there.
            gfx.fillRect(0, 168, 176, 40);
            this.shipSprite.draw(gfx, 1, 15, 185, 0);
            if (this.midlet.menu.gameReset) {
                // Plays track 9 during the first five hint frames if nothing is playing; after
                // frame 17 it trails sparks behind the ship until the hint ends at 51.
                if (!this.sound.isPlaying() && !this.paused && this.hintTimer < 5) {
                    this.midlet.level.sound.playTrackOnce((byte) 9);
                }
                if (!this.paused) {
                    this.hintTimer++;
                }
                if (this.hintTimer > 17) {
                    addSpark(this.player.posX + ((this.random.nextInt() >>> 1) & 3) - 2, this.player.posY + ((this.random.nextInt() >>> 1) & 7) + 8, 1, 0);

                }
                if (this.hintTimer == 51) {
                    this.midlet.menu.gameReset = false;
                    this.hintTimer = 0;
                }
            }
            drawHud(gfx);
        } catch (Exception e) {
            // Any exception skips the rest of the frame and is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Advances the background scroll, accelerating up to speed 30.
     */
    private void updateScroll() {
        // From 0 the speed grows 1, 2, 3 and so on per frame and holds at 30.
        if (this.scrollSpeed < 30) {
            this.scrollSpeed++;
        }
        this.scrollOffset += this.scrollSpeed;
        this.scrollTotal += this.scrollSpeed;
        // Wraps by 416, twice the 208-pixel image step: offset 1 becomes -415, so the offset stays
        // in -415..0.
        if (this.scrollOffset > 0) {
            this.scrollOffset -= 416;
        }
    }

    /**
     * Draws the stage background twice, one screen apart, at the scroll offset.
     * Reloads the image when missing or marked dirty.
     */
    private void drawBackground(Graphics gfx) {
        try {
            if (this.background == null || this.backgroundDirty) {
                if (stageIndex % 3 == 0) {
                        this.background = Image.createImage("/images/fondo.png");
                    } else if (stageIndex % 3 == 1) {
                        this.background = Image.createImage("/images/fondo2.png");
                    } else {
                        this.background = Image.createImage("/images/fondo3.png");
                    }
                this.backgroundDirty = false;
            }
            // Anchor 20 is TOP | LEFT. Halving puts the first copy at -207..0 and the second 208
            // lower; with offset -100 they sit at -50 and 158, covering the screen.
            gfx.drawImage(this.background, 0, this.scrollOffset >> 1, 20);
            gfx.drawImage(this.background, 0, (this.scrollOffset >> 1) + 208, 20);
        } catch (Exception e) {
            // Missing image: no background.
        }
    }

    /**
     * Moves and draws the pick-ups. Falling ones drop one pixel per frame,
     * collected ones ease toward their target. Frees slots that leave the screen.
     */
    private void drawPickups(Graphics gfx) {
        // Cleared before the loop and set by any active slot, so it reflects this frame only.
        this.pickupsActive = false;
        for (int slot = 0; slot < this.pickupLimit; slot++) {
            if (!this.pickupActive[slot]) {
                continue;
            }
            this.pickupsActive = true;
            // Blink frame offset.
            int blinkFrame = 0;
            if (!this.paused) {
                // Each active slot triggers a full collision scan over all pick-ups, not just this
                // one.
                checkPickup();
                if (this.pickupFalling[slot]) {
                    this.pickupY[slot]++;
                } else {
                    // Collected pick-ups ease in: X moves a quarter and Y an eighth of the
                    // remaining distance, so from X 80 toward 160 the first step is 20. Toward a
                    // larger target the step becomes 0 once the gap is under 4 on X or 8 on Y;
                    // toward a smaller one the arithmetic shift rounds down and reaches it
                    // exactly.
                    int stepX = this.pickupTargetX[slot] - this.pickupX[slot];
                    stepX >>= 2;
                    this.pickupX[slot] += stepX;
                    int stepY = this.pickupTargetY[slot] - this.pickupY[slot];
                    stepY >>= 3;
                    this.pickupY[slot] += stepY;
                }
                if (this.blinkPhase) {
                    blinkFrame = 1;
                }
            }
            // After the ship dies pick-ups are hidden but still moved.
            if (!this.player.dead) {
                this.pickupSprite.draw(gfx, (this.pickupType[slot] << 1) + blinkFrame, this.pickupX[slot], this.pickupY[slot], 0);
            }
            // Off screen check.
            if (this.pickupY[slot] > 168 || this.pickupY[slot] < -16) {
                // Frees slots below 168, the top of the HUD panel, or above -16; new pick-ups
                // start at -15 and so are kept.
                this.pickupActive[slot] = false;
                this.pickupFalling[slot] = false;
                this.pickupTimer[slot] = 10000;
            }
        }
    }

    /**
     * Moves and draws the ship's shots, tests them for hits and removes those
     * that hit or leave the screen.
     */
    private void drawBullets(Graphics gfx) {
        for (int slot = 0; slot < this.maxBullets; slot++) {
            if (!this.bulletActive[slot]) {
                continue;
            }
            if (!this.paused) {
                // Shots move before they are drawn and tested, so the hit test uses the new
                // position.
                this.bulletX[slot] += this.bulletDX[slot];
                this.bulletY[slot] += this.bulletDY[slot];
            }
            // Sprite by angle.
            switch (this.bulletAngle[slot]) {
                default:
                    break;
                // Mirror pairs share a sheet: -45 and -15 use frame 0 and their positive twins
                // frame 1, while for the missile sheet -90 uses frame 1 and 90 frame 0.
                case -90:
                    this.missileSprite.draw(gfx, 1, this.bulletX[slot], this.bulletY[slot], 0);
                    break;
                case -45:
                    this.mineSprite.draw(gfx, 0, this.bulletX[slot], this.bulletY[slot], 0);
                    break;
                case -15:
                    this.tankSprite.draw(gfx, 0, this.bulletX[slot], this.bulletY[slot], 0);
                    break;
                case 0:
                    this.turretSprite.draw(gfx, 1, this.bulletX[slot], this.bulletY[slot], 0);
                    break;
                case 15:
                    this.tankSprite.draw(gfx, 1, this.bulletX[slot], this.bulletY[slot], 0);
                    break;
                case 45:
                    this.mineSprite.draw(gfx, 1, this.bulletX[slot], this.bulletY[slot], 0);
                    break;
                case 90:
                    this.missileSprite.draw(gfx, 0, this.bulletX[slot], this.bulletY[slot], 0);
                    break;
            }
            // A hit frees the slot at once with a kind 0 spark at the shot; otherwise the shot
            // lives until it leaves -4..168 vertically or -1..176 horizontally.
            if (checkHit(slot) != -1) {
                addSpark(this.bulletX[slot], this.bulletY[slot], 0, 0);
                this.bulletActive[slot] = false;
            } else if (this.bulletY[slot] < -4 || this.bulletY[slot] > 168 || this.bulletX[slot] < -1 || this.bulletX[slot] > 176) {
                // Offscreen despawn.
                this.bulletActive[slot] = false;
            }
        }
    }

    /**
     * Quantizes a direction to -90, -45, -15, 0, 15, 45 or 90 degrees.
     */
    public short quantizeAngle(short deltaX, short deltaY) {
        // quantity is 16 times abs(deltaX) divided by abs(deltaY), or 32767 when deltaY is 0. The
        // sign of deltaY doesn't change the result, and positive deltaX gives negative angles.
        short quantity = (deltaY < 0) ? ((short) ((Math.abs(deltaX) << 4) / -deltaY)) : ((deltaY > 0) ? ((short) ((Math.abs(deltaX) << 4) / deltaY)) : 32767);
        short cutMod = 0;
        if (quantity <= 0) {
            cutMod = 0;
        } else if (quantity <= 210) {
            cutMod = (deltaX < 0) ? ((short) 15) : ((short) ( - 15));
        } else if (quantity <= 385) {
            cutMod = (deltaX < 0) ? ((short) 45) : ((short) (-45));
        } else {
            cutMod = (deltaX < 0) ? ((short) 90) : ((short) (-90));
        }
        return cutMod;
    }

    /**
     * Quantizes a direction to a compass angle in degrees.
     */
    public short aimAngle(short deltaXY, short contextXY) {
        // Same ratio as quantizeAngle, of deltaXY to abs(contextXY). Negative contextXY maps to 0,
        // 15, 45, 345 or 315, otherwise to 180, 165, 135, 195 or 225, with the sign of deltaXY
        // picking the side; contextXY 0 gives 90 or 270. Example: deltaXY -5, contextXY -10 gives
        // 8, so 15.
        short intensity = (contextXY != 0) ? ((short) ((Math.abs(deltaXY) << 4) / Math.abs(contextXY))) : 32767;
        short angleXY = 0;
        if (intensity <= 0) {
            angleXY = (contextXY < 0) ? ((short) 0) : ((short) 180);
        } else if (intensity <= 210) {
            if (deltaXY < 0) {
                angleXY = (contextXY < 0) ? ((short) 15) : ((short) 165);
            } else {
                angleXY = (contextXY < 0) ? ((short) 345) : ((short) 195);
            }
        } else if (intensity <= 385) {
            if (deltaXY < 0) {
                angleXY = (contextXY < 0) ? ((short) 45) : ((short) 135);
            } else {
                angleXY = (contextXY < 0) ? ((short) 315) : ((short) 225);
            }
        } else {
            angleXY = (short) ((deltaXY < 0) ? 90 : 270);
        }
        return angleXY;
    }

    /**
     * Animates and draws the sparks and hit marks. Sparks end after a lifetime
     * chosen by kind; hit marks after three frames.
     */
    private void drawEffects(Graphics gfx) {
        for (int slot = 0; slot < this.maxEffects; slot++) {
            if (this.sparkActive[slot]) {
                // Jitter.
                this.sparkY[slot] += (this.random.nextInt() >>> 1) & 3;
                // Jitter applies even while paused; only the frame advance and the 5-pixel fall
                // stop. Each frame adds 0..3 to Y and -1..2 to X.
                this.sparkX[slot] += ((this.random.nextInt() >>> 1) & 3) - 1;
                if (this.sparkFrame[slot] > -1) {
                    this.sparkSprite.draw(gfx, this.sparkFrame[slot], this.sparkX[slot], this.sparkY[slot], 0);
                }
                if (!this.paused) {
                    this.sparkFrame[slot]++;
                    this.sparkY[slot] += 5;
                }
                // Lifetime by kind.
                switch (this.sparkKind[slot]) {
                    // Lifetime is rechecked every frame, also while paused, so a paused spark
                    // stays alive on its current frame.
                    default:
                        this.sparkActive[slot] = this.sparkFrame[slot] < 15;
                        break;
                    case 0:
                        this.sparkActive[slot] = this.sparkFrame[slot] < 5;
                        break;
                    case 1:
                        this.sparkActive[slot] = this.sparkFrame[slot] < 10;
                        break;
                }
                
            }
            // Hit marks advance and draw only while not paused.
            if (this.hitActive[slot] && !this.paused) {
                // Hit marks drift down 2 pixels per frame and are neither moved nor drawn while
                // paused.
                this.hitY[slot] += 2;
                this.hitFrame[slot]++;
                if (this.hitFrame[slot] > 2) {
                    this.hitActive[slot] = false;
                } else {
                    this.hitSprite.draw(gfx, this.hitFrame[slot], this.hitX[slot] - 2, this.hitY[slot], 0);
                }
            }
        }
    }

    /**
     * Explosion: plays a sound and spawns five sparks around (baseX, baseY).
     */
    public void explode(int baseX, int baseY) {
        // Five kind 0 sparks with colorIdx 0 to 4 start on frames 0 to 4 and all end at 5, so they
        // last five, four, three, two and one frames, giving a staggered burst.
        this.sound.playTrack((byte) 10, 1);
        addSpark(baseX, baseY, 0, 0);
        addSpark(baseX + 8, baseY - 4, 0, 1);
        addSpark(baseX - 5, baseY + 3, 0, 2);
        addSpark(baseX - 3, baseY - 10, 0, 3);
        addSpark(baseX + 6, baseY + 6, 0, 4);
    }

    /**
     * Draws the pause text, game over, the stage clear banner and tally, the
     * energy bar and the score.
     */
    private void drawHud(Graphics gfx) {
        DirectGraphics d3d = DirectUtils.getDirectGraphics(gfx);
        gfx.setFont(fontHud);
        if (this.paused) {
            // Pause text with shadow.
            gfx.setColor(0);
            // Anchor 33 is HCENTER | BOTTOM; the dark copy one pixel up and left acts as a shadow.
            gfx.drawString(this.texts.getString(12), (this.screenWidth >> 1) - 1, (this.screenHeight - 18) - 1, 33);
            gfx.setColor(0xffffff);
            gfx.drawString(this.texts.getString(12), this.screenWidth >> 1, this.screenHeight - 18, 33);
        } else {
            gfx.setColor(0xffffff);
            if (this.player.dead) {
                // needsRefresh is a one-shot: the game over track starts once and the flag is
                // cleared.
                if (this.midlet.menu.needsRefresh) {
                    this.midlet.level.sound.startTrack((byte) 2,0);
                    System.out.println("sonando el about d mostrar Game over");

                    this.midlet.menu.needsRefresh = false;
                }
                gfx.setColor(0);
                gfx.drawString("GAME OVER", (this.screenWidth >> 1) - 1, (this.screenHeight >> 1) - 1, 33);
                gfx.drawString(this.texts.getString(45), (this.screenWidth >> 1) - 1, ((this.screenHeight >> 1) - 1) + 15, 33);
                gfx.setColor(0xff0000);
                gfx.drawString("GAME OVER", this.screenWidth >> 1, this.screenHeight >> 1, 33);
                gfx.drawString(this.texts.getString(45), this.screenWidth >> 1, (this.screenHeight >> 1) + 15, 33);
                // These run every frame the ship is dead, keeping finished and gameOverShown set
                // for key 0.
                this.gameOverShown = true;
                this.level.ready = false;
                this.finished = true;
                if (this.scoreVisible) {
                    this.finalScore = this.player.score;
                }
            } else {
                // Re-enables the ticker that pauseGame and the stage clear mark busy.
                this.ticker.busy = false;
            }
            if (this.levelWon) {
                // Stage cleared: banner, ship flies off, then the score tally.
                gfx.setColor(0);
                if (!this.sound.isPlaying()) {
                    this.sound.playTrackOnce((byte) 0);
                }
                // True only when clearing the last stage, index 17.
                this.midlet.menu.pendingAction = this.stageIndex + 1 == 18;
                gfx.drawString(this.texts.getString(18), (this.screenWidth >> 1) - 1, ((this.screenHeight >> 1) - 1) + this.messageY, 33);
                gfx.drawString(this.texts.getString(18), (this.screenWidth >> 1) + 1, ((this.screenHeight >> 1) + 1) + this.messageY, 33);
                gfx.setColor(0xffffff);
                gfx.drawString(this.texts.getString(18), this.screenWidth >> 1, (this.screenHeight >> 1) + this.messageY, 33);
                // Keeps key repeat off during the stage clear.
                this.ticker.busy = true;
                this.ticker.pendingId = 0;
                gfx.setColor(0);
                gfx.fillRect(0, 168, 176, 40);
                this.shipSprite.draw(gfx, 1, 15, 185, 0);
                // updateScroll still adds 1 each frame, so the net change is -1 per frame until
                // the speed settles between 7 and 9.
                if (this.scrollSpeed > 8) {
                    this.scrollSpeed -= 2;
                }
                // The ship climbs 4 pixels per frame until it is above -75.
                if (this.player.posY > -75) {
                    this.player.posY -= 4;
                }
                this.gameOverShown = true;
                if (this.messageY < 80) {
                    this.messageY += 3;
                } else {
                    //displays score menu
                    gfx.setColor(0);
                    gfx.drawString(this.texts.getString(29), (this.screenWidth >> 1) - 1, ((this.screenHeight >> 1) - 1) - 60, 33);
                    gfx.drawString(this.texts.getString(29), (this.screenWidth >> 1) + 1, ((this.screenHeight >> 1) + 1) - 60, 33);
                    gfx.drawString(this.texts.getString(30), (this.screenWidth >> 1) - 1, ((this.screenHeight >> 1) - 1) - 20, 33);
                    gfx.drawString(this.texts.getString(30), (this.screenWidth >> 1) + 1, ((this.screenHeight >> 1) + 1) - 20, 33);
                    gfx.drawString(this.texts.getString(31), (this.screenWidth >> 1) - 1, ((this.screenHeight >> 1) - 1) + 20, 33);
                    gfx.drawString(this.texts.getString(31), (this.screenWidth >> 1) + 1, ((this.screenHeight >> 1) + 1) + 20, 33);

                    gfx.setColor(0xffffff);
                    gfx.drawString(this.texts.getString(29), this.screenWidth >> 1, (this.screenHeight >> 1) - 60, 33);
                    gfx.drawString(this.texts.getString(30), this.screenWidth >> 1, (this.screenHeight >> 1) - 20, 33);
                    gfx.drawString(this.texts.getString(31), this.screenWidth >> 1, (this.screenHeight >> 1) + 20, 33);
                    //follows score tally
                    if (this.scoreDirty) {
                        // Runs once per stage. Integer math left to right: 30 of 40 destroyed
                        // gives 600 / 40 = 15, times energy 100 = 1500, times 2 bonuses = 3000;
                        // with no bonuses the bonus is 0.
                        this.player.score += (this.level.destroyedEnemies * 20) / this.level.spawnCounter * this.player.energy * this.player.bonuses;
                        this.level.increaseDifficulty();
                        this.scoreDirty = false;
                    }
                    // One counter steps per frame, in order: the percent up to the kill rate,
                    // capped at 99, then energy, then bonuses; when all match, tallyDone is set.
                    // 30 of 40 counts the percent to 75.
                    if (this.level.percentTally < 99 && this.level.percentTally < (100 * this.level.destroyedEnemies) / this.level.spawnCounter) {
                        this.level.percentTally++;
                    } else if (this.player.energyTally < this.player.energy) {
                        this.player.energyTally++;
                    } else if (this.player.bonusTally < this.player.bonuses) {
                        this.player.bonusTally++;
                    } else {
                        this.tallyDone = true;
                    }
                    // drawSubstring keeps the last digits of the five-character strings: two for
                    // the percent and bonuses, three for energy.
                    gfx.drawSubstring(formatScore(2), 3, 2, 82, (this.screenHeight >> 1) - 55, 0);
                    gfx.drawChar('%', 100, (this.screenHeight >> 1) - 55, 0);
                    gfx.drawSubstring(formatScore(3), 2, 3, 82, (this.screenHeight >> 1) - 15, 0);
                    gfx.drawChar('x', 70, (this.screenHeight >> 1) - 15, 0);
                    gfx.drawSubstring(formatScore(4), 3, 2, 82, (this.screenHeight >> 1) + 25, 0);
                    gfx.drawChar('x', 70, (this.screenHeight >> 1) + 25, 0);
                    
                    if (this.blinkPhase) {
                        gfx.setColor(0);
                        gfx.drawString(this.texts.getString(45), (this.screenWidth >> 1) - 1, (this.screenHeight - 1) - 23, 33);
                        gfx.drawString(this.texts.getString(45), (this.screenWidth >> 1) + 1, (this.screenHeight + 1) - 23, 33);

                        gfx.setColor(0xffffff);
                        gfx.drawString(this.texts.getString(45), this.screenWidth >> 1, this.screenHeight - 23, 33);
                    }
                }
            } else if (this.player.energy > 0) {
                // Energy bar, shading from red to green.
                int fuelRatio = (255 * this.player.energy) / 160;
                // Bar width is energy / 2, at most 80 pixels, and the colour runs from red to
                // green: energy 160 gives ratio 255, pure green, while 80 gives 127, red 128 and
                // green 127. At 0 energy nothing is drawn.
                d3d.fillPolygon(new int[]{35, 35 + (this.player.energy >> 1), 35 + (this.player.energy >> 1), 35}, 0, new int[]{190, 190, 200, 200}, 0, 4, 0xf0000000 | ((255 - fuelRatio) << 16) | (fuelRatio << 8));
            }
        }
        // Count the displayed score up toward the real one.
        if (this.player.shownScore < this.player.score) {
            // One point per frame, so a large bonus counts up visibly.
            this.player.shownScore++;
        }
        d3d.setARGBColor(0xffffffff);
        gfx.drawString("SCORE: ", 105, 190, 20);
        // Anchor 24 is TOP | RIGHT, so the digits end at 174.
        gfx.drawString(formatScore(1), 174, 190, 24);
    }

    /**
     * Formats a value with leading zeros.
     *
     * @param mode 1 = score (6 digits), 2 = percentage, 3 = energy tally,
     * 4 = bonus tally (5 digits).
     */
    private String formatScore(int mode) {
        // The value is appended after five zeros and the last 5 + digits characters kept: score
        // 1234 gives "000001234", cut to "001234". Longer values lose their leading digits, and an
        // unknown mode returns "00000".
        byte digits = 0;
        StringBuffer sb = new StringBuffer("00000");
        switch (mode) {
            default:
                break;
            case 1:
                // Once finished, the frozen finalScore is shown instead of the counting
                // shownScore.
                if (this.finished) {
                    sb.append(this.finalScore);
                } else {
                    sb.append(this.player.shownScore);
                }
                digits = 1;
                break;
            case 2:
                sb.append(this.level.percentTally);
                break;
            case 3:
                sb.append(this.player.energyTally);
                break;
            case 4:
                sb.append(this.player.bonusTally);
                break;
        }
        return sb.toString().substring(sb.length() - (5 + digits));
    }
}
