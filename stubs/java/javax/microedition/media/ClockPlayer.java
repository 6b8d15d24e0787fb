/*
 * Stand-in for a player of the phone's media engine (see Manager): reads the duration from the
 * media (WAV through javax.sound.sampled, MIDI through javax.sound.midi, MP3 frames through
 * JLayer), keeps the MMAPI states and the media time on the system clock, sends the player events
 * from its own thread and offers a volume control. It makes no sound.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

final class ClockPlayer implements Player, VolumeControl {

    /** One thread for all players: events reach the listeners in order and never inside a call. */
    private static final Timer events = new Timer("media events", true);

    private final byte[] media;
    private final String type;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    /** Media time (microseconds) at the last start or seek, and the clock time of that start. */
    private long baseTime;
    private long startedAt;
    private TimerTask endTask;
    private int level = 100;
    private boolean muted;

    ClockPlayer(byte[] media, String type) {
        this.media = media;
        this.type = type;
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            duration = readDuration();
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (baseTime >= duration) {
            baseTime = 0;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        scheduleEnd();
        post(PlayerListener.STARTED, new Long(baseTime));
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            baseTime = getMediaTime();
            state = PREFETCHED;
            cancelEnd();
            post(PlayerListener.STOPPED, new Long(baseTime));
        }
    }

    public synchronized void deallocate() {
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            cancelEnd();
            state = CLOSED;
            post(PlayerListener.CLOSED, null);
        }
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("unrealized");
        }
        baseTime = Math.max(0, Math.min(now, duration));
        if (state == STARTED) {
            startedAt = System.currentTimeMillis();
            scheduleEnd();
        }
        return baseTime;
    }

    public synchronized long getMediaTime() {
        if (state == STARTED) {
            return Math.min(duration, baseTime + (System.currentTimeMillis() - startedAt) * 1000);
        }
        return state == UNREALIZED ? TIME_UNKNOWN : baseTime;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    /** The player never asks for loops; a media plays once. */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[]{this};
    }

    public Control getControl(String name) {
        return "VolumeControl".equals(name) || "javax.microedition.media.control.VolumeControl".equals(name) ? this : null;
    }

    public void setMute(boolean mute) {
        muted = mute;
        post(PlayerListener.VOLUME_CHANGED, this);
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int newLevel) {
        level = Math.max(0, Math.min(100, newLevel));
        post(PlayerListener.VOLUME_CHANGED, this);
        return level;
    }

    public int getLevel() {
        return level;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    private void scheduleEnd() {
        cancelEnd();
        endTask = new TimerTask() {
            public void run() {
                reachEnd(this);
            }
        };
        events.schedule(endTask, Math.max(0, (duration - baseTime) / 1000));
    }

    private void cancelEnd() {
        if (endTask != null) {
            endTask.cancel();
            endTask = null;
        }
    }

    private synchronized void reachEnd(TimerTask task) {
        if (task == endTask && state == STARTED) {
            endTask = null;
            baseTime = duration;
            state = PREFETCHED;
            post(PlayerListener.END_OF_MEDIA, new Long(duration));
        }
    }

    private void post(final String event, final Object data) {
        final Object[] targets = new Object[listeners.size()];
        listeners.copyInto(targets);
        events.schedule(new TimerTask() {
            public void run() {
                for (int i = 0; i < targets.length; i++) {
                    try {
                        ((PlayerListener) targets[i]).playerUpdate(ClockPlayer.this, event, data);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 0);
    }

    /** The duration in microseconds; media it cannot read throws. */
    private long readDuration() throws MediaException {
        try {
            if (type != null && type.indexOf("wav") >= 0) {
                AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(media));
                AudioFormat format = in.getFormat();
                return (long) (in.getFrameLength() * 1000000.0 / format.getFrameRate());
            }
            if (type != null && type.indexOf("mid") >= 0) {
                return MidiSystem.getSequence(new ByteArrayInputStream(media)).getMicrosecondLength();
            }
            // Any type without "wav" or "mid" in it, null included, is parsed as MP3 frames. Other
            // formats therefore fail realize with a MediaException here, where a phone's player
            // would play the formats it supports.
            Bitstream frames = new Bitstream(new ByteArrayInputStream(media));
            double millis = 0;
            Header header;
            while ((header = frames.readFrame()) != null) {
                millis += header.ms_per_frame();
                frames.closeFrame();
            }
            if (millis > 0) {
                return (long) (millis * 1000);
            }
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
        throw new MediaException("no audio frames in " + type);
    }
}
