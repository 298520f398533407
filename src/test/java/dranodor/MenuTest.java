/*
 * Checks the main menu and its screens through Phone: cycling options, INSTRUCTIONS paging, the
 * CONTROLS list, the saved sound setting, the scrolling ABOUT credits and EXIT. Each test starts a
 * fresh phone at the menu with Phone.toMenu. The shown option is read as the text between "< " and
 * " >" in a painted frame. Keys are key codes, such as 52, 53 and 54 for 4, 5 and 6.
 */
package dranodor;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class MenuTest {
    /**
     * The option order met when stepping right from the start.
     */
    private static final String[] OPTIONS = {"NEW GAME", "INSTRUCTIONS", "CONTROLS", "SOUND ON", "ABOUT", "EXIT"};

    @Test
    public void rightAndLeftCycleTheEnabledOptionsSkippingTheDisabledOnes() throws Exception {
        Phone phone = Phone.toMenu();
        // Alternating 6 and -7 shows both keys step right. After six steps NEW GAME is back, so
        // the list wraps.
        int[] right = {54, -7, 54, -7, 54, -7};
        for (int i = 0; i < OPTIONS.length; i++) {
            assertEquals(OPTIONS[i], phone.option());
            phone.press(right[i]);
        }
        assertEquals("NEW GAME", phone.option());
        // 4 and -6 both step left, meeting the options in reverse order.
        int[] left = {52, -6, 52, -6, 52, -6};
        for (int i = 0; i < OPTIONS.length; i++) {
            phone.press(left[i]);
            assertEquals(OPTIONS[OPTIONS.length - 1 - i], phone.option());
        }
    }

    @Test
    public void instructionsPageOnAndBackAndLeaveAtBothEnds() throws Exception {
        Phone phone = Phone.toMenu();
        phone.choose("INSTRUCTIONS");
        String first = phone.frame();
        // The first page has 12 lines: the story lines, then NEXT and BACK.
        assertTrue(first.startsWith("2054, world has become\n"));
        assertTrue(first.endsWith("NEXT\nBACK\n"));
        assertEquals(12, first.split("\n").length);
        phone.press(54);
        // The second page shows only END and BACK, so the whole story sits on page one.
        assertEquals("the story fills the first page", "END\nBACK\n", phone.frame());
        // Rejoined with spaces, the page's lines must equal string 34 of the StringTable.
        assertEquals("story wrapped at 23 characters, at spaces",
                     new StringTable(null, null).getString(34), wrapped(first));
        // 4 goes back a page and repaints the first page unchanged.
        phone.press(52);
        assertEquals(first, phone.frame());
        phone.press(54);
        phone.frame();
        // 6 on the last page leaves to the menu at INSTRUCTIONS. Entering again with 5 and
        // pressing 4 on the first page leaves as well.
        phone.press(54);
        assertEquals("INSTRUCTIONS", phone.option());
        phone.press(53);
        phone.press(52);
        assertEquals("INSTRUCTIONS", phone.option());
    }

    /**
     * Joins all lines but the last two (NEXT and BACK) with single spaces, checking each line is
     * at most 23 characters.
     */
    private static String wrapped(String page) {
        String[] lines = page.split("\n");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length - 2; i++) {
            assertTrue(lines[i], lines[i].length() <= 23);
            text.append(i == 0 ? "" : " ").append(lines[i]);
        }
        return text.toString();
    }

    @Test
    public void controlsListTheKeysAnd4GoesBack() throws Exception {
        Phone phone = Phone.toMenu();
        phone.choose("CONTROLS");
        assertEquals("FORWARD 2\nLEFT 4\nRIGHT 6\nBACKWARD 8\nFORWARD + LEFT 1\nFORWARD + RIGHT 3\n"
                     + "BACKWARD + LEFT 7\nBACKWARD + RIGHT 9\nSHOOT 5\nBACK\n", phone.frame());
        phone.press(52);
        assertEquals("CONTROLS", phone.option());
    }

    @Test
    public void soundOffIsKeptInRecordTwoAcrossARestartAndSilencesSongsAndEffects() throws Exception {
        Phone phone = Phone.toMenu();
        // 5 on SOUND ON switches it off and stores false in flag 2.
        phone.pressUntil(54, "< SOUND ON >");
        phone.press(53);
        assertEquals("SOUND OFF", phone.option());
        assertFalse(Settings.readFlag(2));
        phone.frames(3);
        assertNotEquals(Player.STARTED, SoundManager.songPlayers[0].getState());
        // Sound effects are silenced too, not just the menu song.
        SoundManager.playTrackOnce((byte) 4);
        assertFalse(SoundManager.isPlaying());

        // restart keeps the records, so after it the flag is still off and the menu song stays
        // stopped.
        phone = Phone.toMenu(Phone.restart());
        assertFalse(Settings.readFlag(2));
        assertNotEquals(Player.STARTED, SoundManager.songPlayers[0].getState());
        // Switching back on starts the menu song straight away.
        phone.pressUntil(54, "< SOUND OFF >");
        phone.press(53);
        assertEquals("SOUND ON", phone.option());
        assertEquals(Player.STARTED, SoundManager.songPlayers[0].getState());
    }

    @Test
    public void aboutScrollsTheCreditsFromTheMIDletNameWithTheAboutTuneAnd4GoesBack() throws Exception {
        Phone phone = Phone.toMenu();
        phone.choose("ABOUT");
        String shown = phone.frame();
        // The credits start with the MIDlet's name, and about tune 2 replaces menu song 0.
        assertTrue(shown.startsWith("Dranodor\n\nAcme Studio\n"));
        assertEquals(Player.STARTED, SoundManager.songPlayers[2].getState());
        assertNotEquals(Player.STARTED, SoundManager.songPlayers[0].getState());
        // After 45 more frames, the first credit line has scrolled off.
        shown = phone.frames(45);
        assertTrue(shown.startsWith("\nAcme Studio\nAdvisory Team\n"));
        // 4 returns to ABOUT in the menu and stops the about tune.
        phone.press(52);
        assertEquals("ABOUT", phone.option());
        assertNotEquals(Player.STARTED, SoundManager.songPlayers[2].getState());
    }

    @Test
    public void exitDestroysTheMIDlet() throws Exception {
        Phone phone = Phone.toMenu();
        phone.choose("EXIT");
        // Once EXIT has destroyed the MIDlet, the bridge has no context left for it.
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }
}
