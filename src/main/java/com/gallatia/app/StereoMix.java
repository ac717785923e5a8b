/*
 * Builds a downmix matrix that folds 1 to 8 input channels into stereo, then scales it so neither
 * output can sum past unity gain.
 */
package com.gallatia.app;

final class StereoMix {
    /**
     * Entry [i*2] is input channel i's weight into the left output, and [i*2+1] its weight into
     * the right; counts outside 1..8 throw.
     */
    static float[] coefficients(int channels) {
        if (channels < 1 || channels > 8) throw new IllegalArgumentException("channel count");
        float[] matrix = new float[channels * 2];
        // Mono feeds both outputs at full weight and skips normalization.
        if (channels == 1) return new float[] { 1, 1 };
        matrix[0] = 1;
        matrix[3] = 1;
        if (channels == 3 || channels >= 5) {
            matrix[4] = 0.7071f;
            matrix[5] = 0.7071f;
        }
        if (channels >= 6) {
            matrix[6] = 0.5f;
            matrix[7] = 0.5f;
        }
        if (channels == 4) {
            // Rear channels fold into the matching front side.
            matrix[4] = 0.7071f;
            matrix[7] = 0.7071f;
        }
        if (channels == 5) {
            matrix[6] = 0.7071f;
            matrix[9] = 0.7071f;
        }
        if (channels == 6) {
            matrix[8] = 0.7071f;
            matrix[11] = 0.7071f;
        }
        if (channels == 7) {
            matrix[8] = 0.5f;
            matrix[9] = 0.5f;
            matrix[10] = 0.7071f;
            matrix[13] = 0.7071f;
        }
        if (channels == 8) {
            matrix[8] = 0.7071f;
            matrix[11] = 0.7071f;
            matrix[12] = 0.7071f;
            matrix[15] = 0.7071f;
        }
        // Sums each output column and divides every weight by the larger sum if it exceeds 1. For
        // 6 channels, left = 1 + 0.7071 + 0.5 + 0.7071 = 2.9142, so the front weight becomes about
        // 0.343.
        float left = 0, right = 0;
        for (int i = 0; i < channels; i++) {
            left += matrix[i * 2];
            right += matrix[i * 2 + 1];
        }
        // Normalize so neither output channel can exceed unity gain.
        float scale = Math.max(1, Math.max(left, right));
        for (int i = 0; i < matrix.length; i++) matrix[i] /= scale;
        return matrix;
    }
}
