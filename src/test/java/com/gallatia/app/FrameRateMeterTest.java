/*
 * Tests FrameRateMeter.sample(frames, time in ms, playing). It returns NaN until a rate can be
 * measured and otherwise gives frames per second over the recent samples. For example, 50 frames
 * over 2000 ms gives 25.
 */
package com.gallatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameRateMeterTest {
    @Test public void measuresTheRecentRateOnceEnoughTimeHasPassed() {
        FrameRateMeter meter = new FrameRateMeter();
        assertTrue(Float.isNaN(meter.sample(0, 0, true)));
        assertTrue(Float.isNaN(meter.sample(25, 1000, true)));
        // (50 − 0) frames in 2 s gives 25 fps.
        assertEquals(25f, meter.sample(50, 2000, true), 0.01f);
        // The rate changes to 50 fps: the figure follows the last seconds, not the whole run.
        meter.sample(150, 4000, true);
        // (250 − 150) frames in (6000 − 4000) ms gives 50 fps.
        assertEquals(50f, meter.sample(250, 6000, true), 0.01f);
    }

    @Test public void noCounterPauseAndANewDecoderStartOver() {
        FrameRateMeter meter = new FrameRateMeter();
        // A counter of −1 gives NaN.
        assertTrue(Float.isNaN(meter.sample(-1, 0, true)));
        meter.sample(0, 0, true);
        assertTrue(Float.isNaN(meter.sample(60, 2000, false)));
        assertTrue(Float.isNaN(meter.sample(60, 3000, true)));
        // After the pause the count restarts at 3000 ms: (120 − 60) frames in 2 s gives 30.
        assertEquals(30f, meter.sample(120, 5000, true), 0.01f);
        // The counter goes back: a new decoder.
        assertTrue(Float.isNaN(meter.sample(10, 5500, true)));
        // Counting restarts from 10 at 5500 ms: (60 − 10) frames in 2 s gives 25.
        assertEquals(25f, meter.sample(60, 7500, true), 0.01f);
    }
}
