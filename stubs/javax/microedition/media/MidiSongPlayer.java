/*
 * Stand-in for the phone's MIDI playback at the end of a song: MicroEmulator's MidiAudioPlayer
 * closes itself when a song played once reaches its end, and a closed player cannot stop or
 * start again. The phone's player goes back to PREFETCHED at its start instead (END_OF_MEDIA
 * still goes to the listeners); a close() at any other time still closes.
 */
package javax.microedition.media;

import javax.sound.midi.MetaMessage;

class MidiSongPlayer extends MidiAudioPlayer {
    private boolean ending = false; // true while the end-of-track message is handled

    public void meta(MetaMessage message) {
        // Meta type 47 is the MIDI end-of-track event; finally clears the flag, so later close()
        // calls close.
        ending = message.getType() == 47;
        try {
            super.meta(message);
        } finally {
            ending = false;
        }
    }

    public void close() {
        if (!ending) {
            super.close();
            return;
        }
        try {
            stop();
            setMediaTime(0);
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }
}
