/*
 * Stand-in for the MMAPI Manager of the phone, which plays AMR: MicroEmulator's own Manager
 * gives no player for "audio/amr". This class stands ahead of the emulator's jar on the JVM
 * class path; it hands "audio/midi" on to the emulator's MidiAudioPlayer (as a MidiSongPlayer,
 * which stops at the end of a song as the phone does) and "audio/amr" to
 * a silent AmrPlayer.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer midi = new MidiSongPlayer();
            midi.open(stream, type);
            player = midi;
        } else if ("audio/amr".equals(type)) {
            player = new AmrPlayer(stream);
        } else {
            throw new MediaException("unsupported content type: " + type);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
