/*
 * Drives the whole MIDlet through Phone as a player would: menu choices, key presses on the canvas
 * and frames painted on demand. Assertions cover the drawn text, song players and the game's
 * fields. Each test starts a fresh phone with Phone.newGame or toMenu, so no game state carries
 * between tests. Private arrays for shots and sparks are read by reflection. Some checks rely on
 * Thread.sleep, because a held key is repeated by the game's ticker.
 */
package dranodor;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class GameTest {
    @Test
    public void newGameShowsTheLevel1BannerWithItsTuneThenAKeyStartsStage1() throws Exception {
        Phone phone = Phone.toMenu();
        phone.choose("NEW GAME");
        // The banner frame draws "LEVEL 1" five times while song player 1 plays.
        assertEquals("LEVEL 1\nLEVEL 1\nLEVEL 1\nLEVEL 1\nLEVEL 1\n", phone.frame());
        assertEquals(Player.STARTED, SoundManager.songPlayers[1].getState());
        // 49 is the key code of '1'. After it, the canvas is in state 1 and the HUD shows a zero
        // score with six digits.
        phone.press(49);
        assertEquals(1, phone.midlet.canvas.state);
        assertTrue(phone.frame().endsWith("SCORE: \n000000\n"));
        GameScreen game = phone.game();
        assertEquals(0, game.stageIndex);
        assertEquals(0, game.player.score);
        assertEquals(3, game.player.lives);
        assertEquals(100, game.player.energy);
        // Phone.shows compares one pixel of the screen with the same pixel of the background
        // image.
        assertTrue(phone.shows("/images/fondo.png"));
    }

    @Test
    public void aHeldKeyKeepsSteeringThroughTheTickerUntilReleased() throws Exception {
        Phone phone = Phone.newGame();
        Vehicle ship = phone.game().player;
        int x = ship.posX;
        // 54 is key 6. One press sets velX to 40 at once, and while it is held the ticker repeats
        // the steer until 280, checked for up to 2 s (100 × 20 ms).
        phone.midlet.canvas.keyPressed(54);
        assertEquals(40, ship.velX);
        for (int i = 0; i < 100 && ship.velX < 280; i++) {
            Thread.sleep(20);
        }
        assertEquals("repeated up to the limit", 280, ship.velX);
        // After the release and a 100 ms wait, a hand-set velX of 40 survives 200 ms, so the
        // repeating has stopped.
        phone.midlet.canvas.keyReleased(54);
        Thread.sleep(100);
        ship.velX = 40;
        Thread.sleep(200);
        assertEquals(40, ship.velX);
        // One frame at velX 40 leaves posX where it started, while three frames at 280 move the
        // ship right.
        phone.frame();
        assertEquals(x, ship.posX);
        ship.velX = 280;
        phone.frames(3);
        assertTrue(ship.posX > x);
        phone.game().ticker.busy = true; // no repeat between the press and the release
        phone.press(50);
        phone.game().ticker.busy = false;
        // With repeats held off, one press of 2 leaves velY at -19.
        assertEquals(-19, ship.velY);
    }

    @Test
    public void shotsFireOnTheirOwnAnd5FiresATwinShot() throws Exception {
        Phone phone = Phone.newGame();
        GameScreen game = phone.game();
        boolean[] active = (boolean[]) Phone.field(game, "bulletActive");
        int[] x = (int[]) Phone.field(game, "bulletX");
        int[] y = (int[]) Phone.field(game, "bulletY");
        // Within four frames the automatic fire has launched slot 0 and nothing else.
        phone.frames(4);
        assertTrue(active[0]);
        assertFalse(active[1]);
        int flying = y[0];
        phone.frame();
        // A forward shot climbs 11 pixels per frame.
        assertEquals(flying - 11, y[0]);
        phone.frames(2);
        // 53 is key 5. It fills slots 1 and 2 with a twin shot at posX + 13 and posX + 1.
        phone.press(53);
        int ship = game.player.posX;
        assertTrue(active[1] && active[2]);
        assertEquals(ship + 13, x[1]);
        assertEquals(ship + 1, x[2]);
        // A second press in the same fire cycle leaves slot 3 empty.
        phone.press(53);
        assertFalse("one twin shot per auto fire cycle", active[3]);
    }

    @Test
    public void enemiesAndTowersComeHitsSparkAndDamageLowersTheEnergy() throws Exception {
        Phone phone = Phone.newGame();
        GameScreen game = phone.game();
        BattleField field = game.level;
        boolean[] towers = (boolean[]) Phone.field(field, "towerActive");
        // Paints up to 1000 frames, waiting for tower 0 to appear.
        for (int i = 0; i < 1000 && !towers[0]; i++) {
            phone.frame();
        }
        assertTrue("a tower came", towers[0]);
        int e = alive(phone, field);
        Vehicle ship = game.player;
        // an enemy alone in the way of the shots
        for (int other = 0; other < field.enemyCount; other++) {
            field.enemyAlive[other] = other == e;
        }
        towers[0] = false;
        // Low health, so the shots in the next 12 frames can destroy it.
        field.enemyHealth[e] = 3;
        boolean[] sparks = (boolean[]) Phone.field(game, "sparkActive");
        int destroyed = field.destroyedEnemies;
        // Ship and enemy are put back every frame, the enemy 2 to the right and 60 above the ship,
        // with Y in shifted form. The loop ends once the enemy is stunned, which is how a
        // destroyed enemy shows here.
        for (int i = 0; i < 12 && !field.enemyStunned[e]; i++) {
            ship.posY = 104; // the ship too, below the top and heading straight: pushes move it
            ship.velX = 0;
            field.enemyX[e] = ship.posX + 2; // held there: it steers on its own
            field.enemyY[e] = (ship.posY - 60) << 8;
            phone.frame();
        }
        assertTrue("destroyed by a shot", field.enemyStunned[e]);
        assertTrue("counted for the tally", field.destroyedEnemies > destroyed);
        // An all-zero speed array with speed 0 makes firing true for any active spark.
        assertTrue("sparks", firing(sparks, new int[sparks.length], 0));

        // an enemy runs into the ship
        e = alive(phone, field);
        ship.damaged = false; // not still blinking from a hit on the way
        // The enemy is placed right on the ship, so one frame must cost energy and set damaged.
        field.enemyX[e] = ship.posX;
        field.enemyY[e] = ship.posY << 8;
        int energy = ship.energy; // a pick-up that the destroyed enemy left may have raised it
        phone.frame();
        assertTrue(ship.energy < energy);
        assertTrue(ship.damaged);
    }

    @Test
    public void pickUpsGiveEnergyPowerUpsWithTheirTimerAndBonus() throws Exception {
        Phone phone = Phone.newGame();
        GameScreen game = phone.game();
        Vehicle ship = game.player;
        boolean[] bullets = (boolean[]) Phone.field(game, "bulletActive");
        phone.frame();
        // Pickup type 1 dropped on the ship adds 20 energy, 100 to 120.
        game.addPickup(1, ship.posX, ship.posY);
        phone.frame();
        assertEquals(120, ship.energy);
        // From 150 a further 20 would give 170, but energy stops at 160.
        ship.energy = 150;
        game.addPickup(1, ship.posX, ship.posY);
        phone.frame();
        assertEquals("energy tops out", 160, ship.energy);

        // Type 2 turns on side shots with dx 5 and -5. They stay on for 50 frames and go off in
        // the 51st.
        game.addPickup(2, ship.posX, ship.posY);
        phone.frame();
        assertTrue("side shots", ((Boolean) Phone.field(game, "sideShots")).booleanValue());
        int[] sideways = (int[]) Phone.field(game, "bulletDX");
        assertTrue(firing(bullets, sideways, 5) && firing(bullets, sideways, -5));
        for (int i = 0; i < 49; i++) {
            phone.frame();
        }
        assertTrue(((Boolean) Phone.field(game, "sideShots")).booleanValue());
        phone.frame();
        assertFalse("the timer ran out", ((Boolean) Phone.field(game, "sideShots")).booleanValue());

        // Type 0 gives the triple shot: key 5 fires dx ±6 together with a straight shot of dy -11,
        // while powerUpTimer is below 100.
        game.addPickup(0, ship.posX, ship.posY);
        phone.frames(2);
        assertTrue("triple forward shot", ((Boolean) Phone.field(game, "tripleShot")).booleanValue());
        phone.press(53);
        int[] forward = (int[]) Phone.field(game, "bulletDY");
        assertEquals(0, ((Integer) Phone.field(game, "powerUpTimer")).intValue() / 100);
        assertTrue(firing(bullets, sideways, 6) && firing(bullets, sideways, -6) && firing(bullets, forward, -11));
        java.util.Arrays.fill(game.level.enemyAlive, false); // none leaves, and none comes, in this frame
        java.lang.reflect.Field idle = BattleField.class.getDeclaredField("idleTicks");
        idle.setAccessible(true);
        idle.setInt(game.level, 0);
        int score = ship.score;
        // Type 3 adds 50 to the score and counts one bonus.
        game.addPickup(3, ship.posX, ship.posY);
        phone.frame();
        assertEquals(score + 50, ship.score);
        assertEquals(1, ship.bonuses);
    }

    /** Paints frames until an enemy that is not destroyed comes, and gives its index. */
    private static int alive(Phone phone, BattleField field) {
        // Skips stunned enemies, since those count as destroyed; gives up after 1000 frames.
        for (int i = 0; i < 1000; i++) {
            for (int e = 0; e < field.enemyCount; e++) {
                if (field.enemyAlive[e] && !field.enemyStunned[e]) {
                    return e;
                }
            }
            phone.frame();
        }
        throw new AssertionError("no enemy came");
    }

    /** Whether a shot flies with that speed. */
    private static boolean firing(boolean[] active, int[] speeds, int speed) {
        // active and speeds are parallel arrays indexed by shot slot.
        for (int i = 0; i < active.length; i++) {
            if (active[i] && speeds[i] == speed) {
                return true;
            }
        }
        return false;
    }
}

