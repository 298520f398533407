/*
 * Checks Settings on its "Settings" record store: defaults written only once, and which ids serve
 * as flags and which as numbers. It also checks that StringTable rejects an id out of bounds. Each
 * Settings test begins with Phone.start, which clears the records.
 */
package dranodor;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void defaultsAreWrittenOnceAndKeptAfterwards() throws Exception {
        Phone.start();
        // Deletes the store the MIDlet created, so initDefaults runs on an empty one.
        RecordStore.deleteRecordStore("Settings");
        Settings.initDefaults();
        assertTrue(Settings.readFlag(1));
        assertTrue(Settings.readFlag(2));
        assertTrue(Settings.readFlag(4));
        assertArrayEquals(new int[]{0, 9, 0}, Settings.loadNumbers());
        Settings.setFlag(2, false);
        Settings.setFlag(4, false);
        // Calling initDefaults a second time keeps the flags changed since, so defaults are
        // written only once.
        Settings.initDefaults();
        assertFalse(Settings.readFlag(2));
        assertFalse(Settings.readFlag(4));
        assertTrue(Settings.readFlag(1));
    }

    @Test
    public void flagsTakeIds124AndNumbers356AndOtherIdsAreRefused() throws Exception {
        Phone.start();
        // setFlag on ids 3 and 7 changes no number. getFlag(5) answers false even though record 5
        // holds "9".
        Settings.setFlag(3, false);
        Settings.setFlag(7, false);
        assertArrayEquals(new int[]{0, 9, 0}, Settings.loadNumbers());
        assertFalse(Settings.getFlag(5));
        assertEquals("9", new String(Settings.readRecord(5)));
        // readFlag accepts only 1, 2 and 4, and readRecord only 3, 5 and 6. Both reject other ids
        // with the same message.
        for (int id : new int[]{0, 3, 5, 6}) {
            try {
                Settings.readFlag(id);
                fail("flag id " + id);
            } catch (IllegalArgumentException e) {
                assertEquals("Settings.get - invalid id: " + id, e.getMessage());
            }
        }
        for (int id : new int[]{1, 2, 4, 7}) {
            try {
                Settings.readRecord(id);
                fail("number id " + id);
            } catch (IllegalArgumentException e) {
                assertEquals("Settings.get - invalid id: " + id, e.getMessage());
            }
        }
    }

    @Test
    public void theStringTableRefusesAnIdOutOfBounds() {
        // Ids 0 to 50 are valid. The message reports max=51, the count, for both -1 and 51.
        StringTable texts = new StringTable(null, null);
        assertEquals("ABOUT", texts.getString(0));
        assertEquals("END", texts.getString(50));
        for (int id : new int[]{-1, 51}) {
            try {
                texts.getString(id);
                fail("id " + id);
            } catch (IllegalArgumentException e) {
                assertEquals("id=" + id + " is out of bounds. max=51", e.getMessage());
            }
        }
    }
}
