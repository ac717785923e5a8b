package com.gallatia.app;

/** Frames per second rendered over the last seconds of playback, from the decoder's counter. */
final class FrameRateMeter {
    private static final long WINDOW_MS = 2000;
    private int anchorFrames = -1, nextFrames, lastFrames;
    private long anchorMs, nextMs;

    void reset() { anchorFrames = -1; }

    /**
     * NaN without a counter (-1), while not playing and until enough time has passed. A counter
     * that goes back belongs to a new decoder and starts the measurement over. The measurement
     * starts from a mark that moves on every two seconds, so it follows the recent rate.
     */
    float sample(int renderedFrames, long nowMs, boolean playing) {
        if (renderedFrames < 0 || !playing) { reset(); return Float.NaN; }
        if (anchorFrames < 0 || renderedFrames < lastFrames) {
            anchorFrames = nextFrames = renderedFrames; anchorMs = nextMs = nowMs;
        }
        lastFrames = renderedFrames;
        if (nowMs - nextMs >= WINDOW_MS) {
            anchorFrames = nextFrames; anchorMs = nextMs; nextFrames = renderedFrames; nextMs = nowMs;
        }
        long elapsed = nowMs - anchorMs;
        return elapsed < WINDOW_MS ? Float.NaN : (renderedFrames - anchorFrames) * 1000f / elapsed;
    }
}
