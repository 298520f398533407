/*
 * Checks single game rules against one GameScreen that every test in the class shares. The game is
 * created once by Phone.newGame, so stage 1 is already running. Tests set public fields or call
 * methods directly. They reach private members of BattleField and GameScreen by reflection,
 * through Phone.field or getDeclaredMethod. Results are compared with tables of expected values.
 * Because state carries over between tests, some tests put back what they changed, such as
 * stageIndex 0 and towerActive[0] false.
 */
package dranodor;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameRulesTest {
    /**
     * The one game every test uses; whatever a test leaves in it is seen by the tests that run
     * after it.
     */
    private static GameScreen game;

    @BeforeClass
    public static void newGame() throws Exception {
        // BeforeClass runs once, so the MIDlet is started once for the whole class rather than
        // once per test.
        game = Phone.newGame().game();
    }

    @Test
    public void quantizeAngleTurnsAMoveIntoSevenShotAngles() {
        // Rows are {dx, dy, expected angle}, and every expected value is one of -90, -45, -15, 0,
        // 15, 45, 90. Pairs of rows pin the boundaries: with dy -8, dx 105 still gives -15 but 106
        // gives -45; with dy -16, dx 385 gives -45 but 386 gives -90. A dy of 0 gives ±90 by the
        // sign of dx, opposite to it. A dx of 0 gives 0 whether dy is negative or positive.
        short[][] cases = {
            {0, -10, 0}, {10, -16, -15}, {-10, -16, 15}, {105, -8, -15}, {106, -8, -45},
            {20, -1, -45}, {-20, -1, 45}, {385, -16, -45}, {386, -16, -90}, {-30, -1, 90},
            {30, -1, -90}, {5, 0, -90}, {-5, 0, 90}, {0, 10, 0}
        };
        for (int i = 0; i < cases.length; i++) {
            // The message names the (dx, dy) pair that failed.
            assertEquals("(" + cases[i][0] + ", " + cases[i][1] + ")", cases[i][2], game.quantizeAngle(cases[i][0], cases[i][1]));
        }
    }

    @Test
    public void aimAngleTurnsADirectionIntoACompassAngle() {
        // Rows are {dx, dy, expected degrees}, all multiples of 15. Straight up (dy negative) is 0
        // and straight down is 180, with a leftward dx rising toward 90 and a rightward one toward
        // 270. A small offset rounds to the nearest step: (-1, -5) gives 15, and (1, -5) gives
        // 345.
        short[][] cases = {
            {0, -5, 0}, {0, 5, 180}, {-1, -5, 15}, {-1, 5, 165}, {1, -5, 345}, {1, 5, 195},
            {-20, -1, 45}, {-20, 1, 135}, {20, -1, 315}, {20, 1, 225}, {-30, -1, 90}, {30, 1, 270},
            {-5, 0, 90}, {5, 0, 270}
        };
        for (int i = 0; i < cases.length; i++) {
            assertEquals("(" + cases[i][0] + ", " + cases[i][1] + ")", cases[i][2], game.aimAngle(cases[i][0], cases[i][1]));
        }
    }

    @Test
    public void steeringStopsAtItsLimitsAndSlowsTheScroll() {
        // steer takes a keypad digit, and the velocities below show 6 pushes right, 4 left, 2 up
        // and 8 down.
        Vehicle ship = game.player;
        ship.velX = 0;
        ship.velY = 0;
        // Steering sideways brings a scroll speed of 18 down to 16, and further steering leaves it
        // at 16.
        game.scrollSpeed = 18;
        // Ten presses are more than enough, so the assert checks that velX stops at its cap of 280
        // rather than growing.
        for (int i = 0; i < 10; i++) {
            ship.steer(6);
        }
        assertEquals(280, ship.velX);
        assertEquals(16, game.scrollSpeed);
        // Twenty presses of 4 carry velX from +280 through zero to the same cap on the negative
        // side.
        for (int i = 0; i < 20; i++) {
            ship.steer(4);
        }
        assertEquals(-280, ship.velX);
        assertEquals(16, game.scrollSpeed);
        // Upward steering stops at -266, not -280, so the limit is not the same in every
        // direction.
        for (int i = 0; i < 20; i++) {
            ship.steer(2);
        }
        assertEquals(-266, ship.velY);
        // velY is reset so the downward run starts from rest; downward velocity caps at 280.
        ship.velY = 0;
        for (int i = 0; i < 20; i++) {
            ship.steer(8);
        }
        assertEquals(280, ship.velY);
    }

    @Test
    public void frictionSlowsTheShipToAStopUnlessBraking() {
        Vehicle ship = game.player;
        ship.posX = 80;
        ship.posY = 80;
        // Worked cases: with no flags, (100, 100) becomes (81, 60), so the two axes slow
        // differently. Slippery turns (100, -100) into (71, -81). Speeds of ±10 stop outright.
        // Braking keeps 100 unless forceMove is also set, and then it slows to 81 as plain
        // friction does.
        int[][] cases = { // velX, velY, braking, slippery, forceMove -> velX, velY
            {100, 100, 0, 0, 0, 81, 60}, {100, -100, 0, 1, 0, 71, -81}, {100, 0, 1, 0, 0, 100, 0},
            {100, 0, 1, 0, 1, 81, 0}, {10, 0, 0, 0, 0, 0, 0}, {-10, 0, 0, 0, 0, 0, 0}, {-100, 0, 0, 0, 0, -81, 0}
        };
        for (int i = 0; i < cases.length; i++) {
            ship.velX = cases[i][0];
            ship.velY = cases[i][1];
            ship.braking = cases[i][2] == 1;
            ship.slippery = cases[i][3] == 1;
            ship.forceMove = cases[i][4] == 1;
            ship.update();
            assertEquals("case " + i, cases[i][5], ship.velX);
            assertEquals("case " + i, cases[i][6], ship.velY);
        }
        // A braking ship with velX 120 keeps its speed, yet posX advances by exactly 2 in one
        // update.
        ship.velX = 120;
        ship.braking = true;
        int x = ship.posX;
        ship.update();
        assertEquals(x + 2, ship.posX);
    }

    @Test
    public void aStageHasItsEnemySlotsAndHalfAsManyTowers() {
        // Rows are {stageIndex, enemyCount, towerCount} after reset. Towers are half the enemies
        // rounded down: 3 gives 1, 5 gives 2 and 6 gives 3.
        int[][] sizes = {{0, 3, 1}, {1, 2, 1}, {10, 5, 2}, {17, 4, 2}, {18, 6, 3}};
        for (int i = 0; i < sizes.length; i++) {
            game.stageIndex = sizes[i][0];
            game.level.reset();
            assertEquals("stage " + sizes[i][0], sizes[i][1], game.level.enemyCount);
            assertEquals("stage " + sizes[i][0], sizes[i][2], game.level.towerCount);
        }
        // Puts stage 0 back for the tests that run afterwards on the shared game.
        game.stageIndex = 0;
        game.level.reset();
    }

    @Test
    public void spawnWeightsPickTheEnemyTypeAndIncreaseDifficultyRaisesTheFirstUnderTheMean() throws Exception {
        BattleField field = game.level;
        // Rolls fall into bands from the starting weights 40, 25, 15, 15, 5: 0-39 give type 0,
        // 40-64 type 1, 65-79 type 2, 80-94 type 3 and 95-99 type 4. Each pair of rolls tests both
        // ends of a band.
        int[] rolls = {0, 39, 40, 64, 65, 79, 80, 94, 95, 99};
        int[] types = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
        for (int i = 0; i < rolls.length; i++) {
            assertEquals("roll " + rolls[i], types[i], spawn(field, rolls[i]));
        }
        // The static array is fetched once and changed in place by increaseDifficulty, so the
        // later asserts see the new weights through this same reference.
        byte[] weights = (byte[]) Phone.field(BattleField.class, "spawnWeights");
        // The mean of 100 over five weights is 20, so the first weight below it, 15 at index 2,
        // gains 5.
        field.increaseDifficulty();
        assertArrayEquals(new byte[]{40, 25, 20, 15, 5}, weights);
        // Of the next two steps, the first again raises index 2 (20, below the mean of 21) to 25.
        // The second raises index 3 (15, below 22) to 20.
        field.increaseDifficulty();
        field.increaseDifficulty();
        assertArrayEquals(new byte[]{40, 25, 25, 20, 5}, weights);
        // difficulty equals the weights' total, 40+25+25+20+5 = 115, and rolls now range up to
        // 114.
        assertEquals(115, ((Short) Phone.field(field, "difficulty")).shortValue());
        // With the new bands, type 2 covers 65-89 and type 4 the last five rolls, 110-114.
        assertEquals(2, spawn(field, 89));
        assertEquals(4, spawn(field, 114));
        // Three more steps push the total to 130; a roll of 129, past 127, must still land in the
        // last band.
        for (int i = 0; i < 3; i++) {
            field.increaseDifficulty();
        }
        assertEquals("a roll past 127", 4, spawn(field, 129));
    }

    /** Spawns enemy 0 with a roll of the dice, and gives its type. */
    private static int spawn(BattleField field, final int roll) throws Exception {
        // Swaps the field's private random source for one whose nextInt always returns the roll
        // doubled. The bands asserted above show that spawnEnemy turns this back into the roll
        // itself.
        java.lang.reflect.Field rng = BattleField.class.getDeclaredField("rng");
        rng.setAccessible(true);
        rng.set(field, new Random() {
            public int nextInt() {
                return roll << 1;
            }
        });
        Method spawnEnemy = BattleField.class.getDeclaredMethod("spawnEnemy", new Class[]{int.class});
        spawnEnemy.setAccessible(true);
        // The slot index is boxed for reflection; the enemy is spawned into slot 0, and that
        // slot's type is returned.
        spawnEnemy.invoke(field, new Object[]{new Integer(0)});
        return field.enemyTypes[0];
    }

    @Test
    public void anEnemyIsBlockedByATowerInItsWayNotByTheEnemyWithTheTowersIndex() throws Exception {
        BattleField field = game.level;
        // The seven arguments are passed as the lookAhead table gives them. Enemy 1 and tower 0
        // are the only ones placed, so the answer depends on them alone.
        Method isBlocked = BattleField.class.getDeclaredMethod("isBlocked",
            new Class[]{int.class, int.class, int.class, int.class, int.class, boolean.class, boolean.class});
        isBlocked.setAccessible(true);
        Object[] lookAhead = {new Integer(1), new Integer(0), new Integer(0), new Integer(-30), new Integer(0), Boolean.FALSE, Boolean.FALSE};
        boolean[] towers = (boolean[]) Phone.field(field, "towerActive");
        // With every enemy dead and braking off, only the tower can block.
        java.util.Arrays.fill(field.enemyAlive, false);
        game.player.braking = false;
        towers[0] = true;
        field.towerType[0] = 7;
        field.enemyX[1] = 50;
        // Enemy Y is kept shifted left by 8, whereas enemy X and the tower's coordinates are plain
        // pixels.
        field.enemyY[1] = 100 << 8;
        field.enemyX[0] = 140;
        field.enemyY[0] = 20 << 8;
        field.towerX[0] = 50;
        field.towerY[0] = 80;
        // Tower 0 at (50, 80) stands 20 above enemy 1 at (50, 100), inside the -30 look-ahead, so
        // it blocks.
        assertEquals(Boolean.TRUE, isBlocked.invoke(field, lookAhead));
        // Enemy 0 now stands where the tower was, and the tower moves away. isBlocked must not
        // treat enemy 0 as tower 0, so nothing blocks.
        field.enemyX[0] = 50;
        field.enemyY[0] = 80 << 8;
        field.towerX[0] = 140;
        assertEquals(Boolean.FALSE, isBlocked.invoke(field, lookAhead));
        // Turns the tower off again, for the tests that share this game.
        towers[0] = false;
    }

    @Test
    public void aShotHitsAnEnemyOrATowerAndReturnsItsIndex() throws Exception {
        BattleField field = game.level;
        // These private arrays are the live bullet state, so writing into them moves bullet 0 for
        // checkHit.
        int[] x = (int[]) Phone.field(game, "bulletX");
        int[] y = (int[]) Phone.field(game, "bulletY");
        field.enemyX[1] = 50;
        field.enemyY[1] = 50 << 8;
        field.enemyHeight[1] = 16;
        field.enemyHealth[1] = 10;
        field.towerType[0] = 7;
        field.towerIdle[0] = false;
        field.towerX[0] = 120;
        field.towerY[0] = 100;
        field.towerLives[0] = 3;
        x[0] = 52;
        y[0] = 45;
        // The point (52, 45) lies on enemy 1, so checkHit gives index 1 even with the tower
        // active. The hit takes 3 health, 10 to 7.
        assertEquals("the enemy, with a tower standing", 1, game.checkHit(0));
        assertEquals(7, field.enemyHealth[1]);
        x[0] = 126;
        y[0] = 90;
        // The point (126, 90) hits tower 0, which returns its index 0 and loses two lives, 3 to 1.
        assertEquals(0, game.checkHit(0));
        assertEquals(1, field.towerLives[0]);
        x[0] = 160;
        y[0] = 150;
        // A point on neither enemy nor tower gives -1.
        assertEquals(-1, game.checkHit(0));
    }

    @Test
    public void aSpriteSheetDrawsEachFrameFromItsCellRowByRow() {
        // A 64 by 48 sheet holds six 16 by 8 cells, three per row from (8, 16). Cell n is filled
        // with 0x102030 times (n + 1).
        Image sheet = Image.createImage(64, 48);
        Graphics g = sheet.getGraphics();
        for (int cell = 0; cell < 6; cell++) {
            g.setColor(0x102030 * (cell + 1));
            g.fillRect(8 + 16 * (cell % 3), 16 + 8 * (cell / 3), 16, 8);
        }
        // The arguments match the painted layout: 6 frames, origin (8, 16), 3 per row, 16 by 8
        // each.
        SpriteSheet sprites = new SpriteSheet(sheet, 6, 8, 16, 3, 16, 8, "", null);
        Image screen = Image.createImage(40, 40);
        int[] pixel = new int[1];
        // Unflipped, frames 0 and 2 draw cells 0 and 2. Frame 4 with 3 still draws cell 4, but
        // frame 3 with -2 also draws cell 4, so a negative last argument changes which cell is
        // used.
        int[][] draws = {{0, 0, 0}, {2, 0, 2}, {4, 3, 4}, {3, -2, 4}}; // frame, flip -> cell
        for (int i = 0; i < draws.length; i++) {
            sprites.draw(screen.getGraphics(), draws[i][0], 10, 20, draws[i][1]);
            // Drawn at (10, 20), (25, 27) is the frame's bottom-right pixel. (26, 27) lies one
            // past its right edge and must stay white, the colour of a new mutable image, so
            // drawing is clipped to the frame.
            screen.getRGB(pixel, 0, 1, 25, 27, 1, 1);
            assertEquals("frame " + draws[i][0], 0x102030 * (draws[i][2] + 1), pixel[0] & 0xFFFFFF);
            screen.getRGB(pixel, 0, 1, 26, 27, 1, 1);
            assertEquals("clipped to the frame", 0xFFFFFF, pixel[0] & 0xFFFFFF);
        }
    }
}
