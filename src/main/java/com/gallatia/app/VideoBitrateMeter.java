package com.gallatia.app;

import java.util.NavigableMap;
import java.util.TreeMap;

/** Thread-safe sliding-window bitrate meter fed from queued encoded video samples. */
public final class VideoBitrateMeter {
    private static final long WINDOW_US = 5_000_000L;
    /**
     * Caps memory even when many samples fall inside the 5 s window.
     */
    private static final int MAX_SAMPLES = 1_600;
    private final NavigableMap<Long, Long> samples = new TreeMap<>();
    private long bytes;
    private long latestUs = Long.MIN_VALUE;

    public synchronized void reset() {
        samples.clear();
        bytes = 0L;
        latestUs = Long.MIN_VALUE;
    }

    public synchronized void addSample(int sampleBytes, long presentationTimeUs) {
        if (sampleBytes <= 0 || presentationTimeUs < 0) return;
        // A sample older than 5 s before the newest one is dropped.
        if (latestUs != Long.MIN_VALUE && presentationTimeUs < latestUs - WINDOW_US) return;
        latestUs = Math.max(latestUs, presentationTimeUs);
        // Samples sharing a timestamp are merged into one entry.
        samples.put(presentationTimeUs, samples.getOrDefault(presentationTimeUs, 0L) + sampleBytes);
        bytes += sampleBytes;
        // Evicts from the oldest end until the window and the cap both hold, keeping bytes equal
        // to the sum of stored values.
        while (!samples.isEmpty() && (samples.firstKey() < latestUs - WINDOW_US || samples.size() > MAX_SAMPLES)) {
            bytes -= samples.pollFirstEntry().getValue();
        }
    }

    /** Returns NaN until at least two samples span one second of media time. */
    public synchronized double bitsPerSecond() {
        if (samples.size() < 2) return Double.NaN;
        // Example: 10,000 B at 0 s, 1 s and 2 s give (30,000 − 10,000) × 8 / 2 s = 80,000 bit/s.
        long durationUs = latestUs - samples.firstKey();
        if (durationUs < 1_000_000L) return Double.NaN;
        // The first sample only marks the start of the interval, so its bytes are left out.
        return (bytes - samples.firstEntry().getValue()) * 8_000_000.0 / durationUs;
    }
}
