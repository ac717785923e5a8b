/*
 * Measures playback time between samples, counting an interval only when the previous sample
 * reported playing.
 */
package com.gallatia.app;

final class WatchClock {
    private long last = -1;
    private boolean playing;
    long sample(long now, boolean isPlaying) {
        long elapsed = last < 0 || !playing ? 0 : Math.max(0, now - last);
        last = now;
        playing = isPlaying;
        return elapsed;
    }
}
