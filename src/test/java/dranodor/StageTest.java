/*
 * Plays whole stages through a Phone harness that feeds key codes, steps frames and returns the
 * text each frame draws, one drawn string per line. Each test starts a fresh game and checks the
 * canvas state (0 while a menu or banner is up, 1 while a stage plays), the highlighted menu
 * option and the GameScreen fields of the player ship. The tests cover pausing, the end-of-stage
 * tally and the move to stage 2, game over, and the ending after stage 18 with its music.
 */
package dranodor;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class StageTest {
    @Test
    public void aSoftKeyPausesToTheMenuWithContinueThenPausedThenAKeyPlaysOn() throws Exception {
        Phone phone = Phone.newGame();
        GameScreen game = phone.game();
        phone.frames(10);
        phone.press(-6);
        assertEquals(0, phone.midlet.canvas.state);
        assertEquals("CONTINUE", phone.option());
        phone.press(53);
        assertEquals(1, phone.midlet.canvas.state);
        // The ship's height is kept so the paused frames can be shown not to move it.
        int y = game.player.posY;
        assertTrue(phone.frames(3).startsWith("PAUSED\nPAUSED\n"));
        assertEquals(y, game.player.posY);
        phone.press(49);
        assertFalse(game.paused);
        // Once play resumes, no frame draws the PAUSED text.
        assertEquals(-1, phone.frame().indexOf("PAUSED"));
        // A second soft key code, -7, also opens the menu on CONTINUE.
        phone.press(-7);
        assertEquals("CONTINUE", phone.option());
    }

    @Test
    public void aClearedStageTalliesThen0ShowsLevel2AndAKeyPlaysStage2() throws Exception {
        Phone phone = Phone.newGame();
        GameScreen game = phone.game();
        // Invincible so no enemy can end the run before clearStage finishes.
        game.invincible = true;
        game.addPickup(3, game.player.posX, game.player.posY);
        phone.clearStage();
        assertTrue(game.frameCount >= 1500);
        // The score is read before the tally so the bonus added while counting can be checked
        // exactly.
        int score = game.player.score;
        String tally = phone.pressUntil(0, "Press 0 To Continue");
        assertTrue(tally, tally.startsWith("LEVEL COMPLETED\nLEVEL COMPLETED\nLEVEL COMPLETED\nDESTROYED ENEMIES\n"));
        // Integer percent: 30 destroyed of 40 spawned gives 3000 / 40 = 75.
        int destroyed = 100 * game.level.destroyedEnemies / game.level.spawnCounter;
        // the tally shows the last two digits of the percent and the bonus, three of the energy
        String counted = phone.pressUntil(0, "\n" + two(Math.min(99, destroyed)) + "\n%\n" + String.valueOf(1000 + game.player.energy).substring(1) + "\nx\n01\nx\n");
        assertTrue("the ship flew off", game.player.posY <= -75);
        // The bonus is worked out left to right in integers: with 30 of 40 and energy 50, 600 / 40
        // = 15, times 50 is 750 points.
        assertEquals(score + game.level.destroyedEnemies * 20 / game.level.spawnCounter * game.player.energy, game.player.score);
        // Song 0 is ended first, then the 0 key (code 48) leads to the LEVEL 2 banner.
        phone.songEnds(0);
        phone.press(48);
        assertEquals("LEVEL 2\nLEVEL 2\nLEVEL 2\nLEVEL 2\nLEVEL 2\n", phone.frame());
        phone.press(49);
        assertEquals(1, phone.midlet.canvas.state);
        assertEquals(1, game.stageIndex);
        phone.frame();
        assertTrue(phone.shows("/images/fondo2.png"));
        // After one frame of stage 2 the frame count is 0 or 1, so it restarted with the stage.
        assertEquals(0, game.frameCount / 2);
        assertFalse(game.levelWon);
    }

    @Test
    public void whenTheEnergyRunsOutTheShipFallsThenGameOverAnd0TheBannerAndAKeyTheMenu() throws Exception {
        Phone phone = Phone.newGame();
        GameScreen game = phone.game();
        Vehicle ship = game.player;
        phone.frames(30);
        // Energy below zero makes the next frame start the fall.
        ship.energy = -1;
        int y = ship.posY;
        phone.frame();
        assertTrue(ship.falling);
        assertTrue(ship.posY > y);
        String over = phone.pressUntil(0, "GAME OVER\nPress 0 To Continue\n");
        assertTrue(ship.dead);
        assertEquals(2, ship.lives);
        phone.press(48);
        assertEquals(0, phone.midlet.canvas.state);
        assertTrue(phone.frame().startsWith("GAME OVER\nGAME OVER\nGAME OVER\n"));
        phone.press(49);
        assertEquals("NEW GAME", phone.option());
        // After a game over, the option after NEW GAME is EXIT, since there is no game to
        // continue.
        phone.press(52);
        assertEquals("no CONTINUE", "EXIT", phone.option());
    }

    @Test
    public void clearingStage18ScrollsMissionCompletedWithTheAboutTuneAnd5ReturnsToTheMenu() throws Exception {
        Phone phone = Phone.toMenu();
        phone.choose("NEW GAME");
        GameScreen game = phone.game();
        // Setting index 17 before the first frame makes the banner read LEVEL 18.
        game.stageIndex = 17;
        assertTrue(phone.frame().startsWith("LEVEL 18\n"));
        phone.press(49);
        game.invincible = true;
        phone.clearStage();
        phone.pressUntil(0, "Press 0 To Continue");
        phone.songEnds(0);
        phone.press(48);
        assertTrue(game.gameEnded);
        String text = phone.frames(30);
        assertTrue(text, text.startsWith("You've completed your\n"));
        String last = text;
        // Steps at most 600 frames until one draws nothing; last keeps the final nonempty frame,
        // which must be the closing line as it leaves the top.
        for (int i = 0; i < 600 && !(text = phone.frame()).equals(""); i++) {
            last = text;
        }
        assertEquals("the whole text scrolls off the top", "luck...\nluck...\n", last);
        // Waits up to 100 frames, 30 ms apart (about 3 s), for song 2 to start.
        for (int i = 0; i < 100 && SoundManager.songPlayers[2].getState() != Player.STARTED; i++) {
            phone.frame();
            Thread.sleep(30); // the stage's last effect ends first
        }
        assertEquals(Player.STARTED, SoundManager.songPlayers[2].getState());
        phone.press(53);
        assertEquals("NEW GAME", phone.option());
        phone.choose("NEW GAME");
        assertTrue(phone.frame().startsWith("LEVEL 1\n"));
        phone.press(49);
        phone.press(-6);
        phone.frame();
        assertEquals("the stage-clear song, played to its end, plays again", Player.STARTED, SoundManager.songPlayers[0].getState());
    }

    /**
     * Last two digits with a leading zero: 7 gives 107 and then "07"; 123 gives 123 % 100 = 23,
     * 123, then "23".
     */
    private static String two(int n) {
        return String.valueOf(100 + n % 100).substring(1);
    }
}
