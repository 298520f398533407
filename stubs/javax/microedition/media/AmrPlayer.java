/*
 * Stand-in for the phone's AMR playback, which MicroEmulator lacks: a silent player.
 * It reads the "#!AMR\n" header and the frames (20 ms each) for the duration, and runs
 * the Player states; at the end of its media it is back to PREFETCHED.
 */
package javax.microedition.media;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Only keeps time: each start or seek puts one task for the rest of the media on the shared daemon
 * timer, and endOfMedia ignores any task since cancelled or replaced.
 */
class AmrPlayer implements Player {
    /** Speech bytes after the frame header, by frame type (AMR-NB). */
    private static final int[] FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    private static final Timer clock = new Timer(true);

    private final long duration; // microseconds
    private int state = UNREALIZED;
    private long mediaTime = 0;  // microseconds, as of startedAt while STARTED
    private long startedAt;
    private int loopCount = 1;
    private int loopsLeft;
    private TimerTask end;

    AmrPlayer(InputStream stream) throws IOException, MediaException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[6];
        in.readFully(header);
        if (!"#!AMR\n".equals(new String(header, "ISO-8859-1"))) {
            throw new MediaException("not an AMR file");
        }
        int frames = 0;
        for (int b = in.read(); b != -1; b = in.read()) {
            in.skipBytes(FRAME_BYTES[(b >> 3) & 15]);
            frames++;
        }
        in.close();
        duration = frames * 20000L;
    }

    public synchronized void realize() {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (mediaTime >= duration) {
            mediaTime = 0;
        }
        loopsLeft = loopCount;
        state = STARTED;
        play();
    }

    private void play() {
        startedAt = System.currentTimeMillis();
        end = new TimerTask() {
            public void run() {
                endOfMedia(this);
            }
        };
        clock.schedule(end, (duration - mediaTime) / 1000);
    }

    private synchronized void endOfMedia(TimerTask task) {
        if (task != end) {
            return;
        }
        mediaTime = duration;
        if (loopsLeft == -1 || --loopsLeft > 0) {
            mediaTime = 0;
            play();
        } else {
            end = null;
            state = PREFETCHED;
        }
    }

    public synchronized void stop() {
        checkOpen();
        if (state == STARTED) {
            mediaTime = getMediaTime();
            end.cancel();
            end = null;
            state = PREFETCHED;
        }
    }

    public synchronized void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (end != null) {
            end.cancel();
            end = null;
        }
        state = CLOSED;
    }

    public synchronized long setMediaTime(long now) {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("unrealized");
        }
        boolean playing = state == STARTED;
        if (playing) {
            end.cancel();
        }
        mediaTime = Math.max(0, Math.min(now, duration));
        if (playing) {
            play();
        }
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        if (state != STARTED) {
            return mediaTime;
        }
        return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000);
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Gives its type in any state, where MMAPI throws IllegalStateException when UNREALIZED or
     * CLOSED.
     */
    public String getContentType() {
        return "audio/amr";
    }

    /**
     * Takes a new count even when CLOSED, where MMAPI throws IllegalStateException.
     */
    public synchronized void setLoopCount(int count) {
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        if (state == STARTED) {
            throw new IllegalStateException("started");
        }
        loopCount = count;
    }

    /**
     * Listeners are dropped, so no STARTED or END_OF_MEDIA events reach them, unlike MMAPI.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control getControl(String type) {
        return null;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }
}
