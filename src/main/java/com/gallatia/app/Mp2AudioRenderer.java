/*
 * Plays MPEG layer II audio in Media3 by decoding it with Mp2AudioDecoder. supportsFormatInternal
 * accepts only unencrypted mono or stereo layer II whose 16-bit PCM form the audio sink can play.
 * getOutputFormat describes the PCM from the rate and channel count the decoder last reported.
 */
package com.gallatia.app;

import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;

final class Mp2AudioRenderer extends DecoderAudioRenderer<Mp2AudioDecoder> {
    Mp2AudioRenderer(Handler handler, AudioRendererEventListener listener, AudioSink sink) {
        super(handler, listener, sink);
    }

    @Override public String getName() { return "ZeusMp2AudioRenderer"; }

    @Override protected int supportsFormatInternal(Format format) {
        // The checks run in order, and the first that fails decides the code: wrong MIME type,
        // then any encryption, then more than two channels.
        if (!MimeTypes.AUDIO_MPEG_L2.equals(format.sampleMimeType)) return C.FORMAT_UNSUPPORTED_TYPE;
        if (format.cryptoType != C.CRYPTO_TYPE_NONE) return C.FORMAT_UNSUPPORTED_DRM;
        if (format.channelCount > 2) return C.FORMAT_UNSUPPORTED_SUBTYPE;
        // Builds the PCM format the decoder will emit, so the sink is asked about what will
        // actually be played.
        Format pcm = new Format.Builder()
                .setSampleMimeType(MimeTypes.AUDIO_RAW)
                .setSampleRate(format.sampleRate)
                .setChannelCount(format.channelCount)
                .setPcmEncoding(C.ENCODING_PCM_16BIT)
                .build();
        return sinkSupportsFormat(pcm)
                ? C.FORMAT_HANDLED
                : C.FORMAT_UNSUPPORTED_SUBTYPE;
    }

    @Override protected Mp2AudioDecoder createDecoder(Format format, CryptoConfig crypto) {
        return new Mp2AudioDecoder(format.sampleRate, format.channelCount);
    }

    @Override protected Format getOutputFormat(Mp2AudioDecoder decoder) {
        // Reads the decoder's fields, which frames update and which may therefore differ from the
        // container values passed in at construction.
        return new Format.Builder()
                .setSampleMimeType(MimeTypes.AUDIO_RAW)
                .setSampleRate(decoder.sampleRate)
                .setChannelCount(decoder.channels)
                .setPcmEncoding(C.ENCODING_PCM_16BIT)
                .build();
    }
}
