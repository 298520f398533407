package dranodor;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingThenCopyrightThen5ShowsTheSplashWithTheThemeThenAKeyTheMenu() throws Exception {
        Phone phone = Phone.start();
        assertTrue(phone.shownFirst instanceof LoadingCanvas);
        // A fresh buffer so only the loading canvas's own paint is compared.
        phone.text = new StringBuffer();
        ((LoadingCanvas) phone.shownFirst).paint(phone);
        assertEquals("DRANODOR\nLOADING...\n", phone.text.toString());

        assertEquals("", phone.frame());
        assertTrue(phone.shows("/images/copyright.png"));
        assertEquals(Player.REALIZED, SoundManager.songPlayers[0].getState());
        phone.press(49);
        phone.frame();
        assertTrue("other keys leave the copyright screen", phone.shows("/images/copyright.png"));

        phone.press(53);
        assertEquals("", phone.frame());
        assertTrue(phone.shows("/images/splash.png"));
        assertEquals(Player.STARTED, SoundManager.songPlayers[0].getState());

        phone.press(49);
        assertTrue(phone.frame().indexOf("< NEW GAME >") >= 0);
        assertEquals(0, phone.midlet.canvas.state);
        assertEquals("the Series 60 screen", 208, phone.midlet.canvas.getHeight());
    }

    @Test
    public void theSongsAndEffectsLoadAndAnEffectPlaysToItsEnd() throws Exception {
        Phone phone = Phone.toMenu();
        // effectPlayers is private, so it is read by reflection.
        Player[] effects = (Player[]) Phone.field(SoundManager.class, "effectPlayers");
        assertEquals(3, SoundManager.songPlayers.length);
        assertEquals(4, effects.length);
        for (int i = 0; i < 3; i++) {
            assertEquals("audio/midi", SoundManager.songPlayers[i].getContentType());
        }
        for (int i = 0; i < 4; i++) {
            assertEquals(Player.PREFETCHED, effects[i].getState());
        }
        SoundManager.stopAll();
        assertFalse(SoundManager.isPlaying());
        Player song = SoundManager.songPlayers[0];
        // stopAll must tolerate a null entry; the player is put back so the checks that follow
        // still see it.
        SoundManager.songPlayers[0] = null; // a song that failed to load: muted
        SoundManager.stopAll();
        SoundManager.songPlayers[0] = song;

        SoundManager.playTrackOnce((byte) 4); // explosion, 500 ms
        assertEquals(Player.STARTED, effects[1].getState());
        assertTrue(SoundManager.isPlaying());
        // Polls for up to 150 × 20 ms = 3 s while the effect plays.
        for (int i = 0; i < 150 && effects[1].getState() == Player.STARTED; i++) {
            Thread.sleep(20);
        }
        // After its end the effect returns to PREFETCHED, ready to start again, and nothing counts
        // as playing.
        assertEquals(Player.PREFETCHED, effects[1].getState());
        assertFalse(SoundManager.isPlaying());
    }
}
