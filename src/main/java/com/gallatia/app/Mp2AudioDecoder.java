/*
 * Decodes MPEG audio layer II in software inside Media3's SimpleDecoder pipeline. Each input
 * buffer is copied into a byte array and passed to Mp2Pcm, and the returned samples are written as
 * 16-bit little-endian PCM under the input's timestamp. The sample rate and channel count Mp2Pcm
 * reports after each frame replace the constructor values, and the renderer reads them to describe
 * its output format.
 */
package com.gallatia.app;

import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class Mp2AudioDecoder extends SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException> {
    private Mp2Pcm pcm;
    /**
     * volatile because decode writes these on the decoder's thread while the renderer reads them
     * on its own thread.
     */
    volatile int sampleRate, channels;

    Mp2AudioDecoder(int sampleRate, int channels) {
        super(new DecoderInputBuffer[16], new SimpleDecoderOutputBuffer[16]);
        this.sampleRate = sampleRate;
        this.channels = channels;
        pcm = new Mp2Pcm();
        setInitialInputBufferSize(4096);
    }

    @Override public String getName() { return "Zeus-MP2-software"; }

    @Override protected DecoderInputBuffer createInputBuffer() {
        return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
    }

    @Override protected SimpleDecoderOutputBuffer createOutputBuffer() {
        return new SimpleDecoderOutputBuffer(this::releaseOutputBuffer);
    }

    @Override protected DecoderException createUnexpectedDecodeException(Throwable error) {
        return new DecoderException("MP2 decoder error", error);
    }

    @Override protected DecoderException decode(DecoderInputBuffer input, SimpleDecoderOutputBuffer output, boolean reset) {
        try {
            // The first decode after a flush arrives with reset set, and a fresh Mp2Pcm then
            // discards any carried-over decoding state.
            if (reset) pcm = new Mp2Pcm();
            ByteBuffer source = input.data;
            byte[] frame = new byte[source.remaining()];
            source.get(frame);
            short[] samples = pcm.decode(frame);
            sampleRate = pcm.sampleRate;
            channels = pcm.channels;
            // Two bytes per sample. The byte order must be set before asShortBuffer, because the
            // short view takes on the order at that moment.
            ByteBuffer target = output.init(input.timeUs, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            target.asShortBuffer().put(samples);
            return null;
        } catch (Exception e) {
            // A failure is returned rather than thrown, which is how SimpleDecoder expects decode
            // errors to be reported.
            return new DecoderException("MP2 frame could not be decoded", e);
        }
    }
}
