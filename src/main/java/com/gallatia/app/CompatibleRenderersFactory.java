/*
 * Player renderers factory that puts Mp2AudioRenderer and FfmpegAudioRenderer ahead of the default
 * audio renderers and enables decoder fallback. In compatibility mode it builds its own audio
 * sink. That sink uses fixed default capabilities, turns float output off, and mixes PCM from 1 to
 * 8 input channels down to stereo, using StereoMix coefficients.
 */
package com.gallatia.app;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import java.util.ArrayList;

/** Adds MP2 and FFmpeg audio renderers and, in compatibility mode, a stereo PCM downmix. */
class CompatibleRenderersFactory extends DefaultRenderersFactory {
    /**
     * Read once in the constructor, so a later change to the preference affects only factories
     * created afterwards.
     */
    private final boolean compatibility;

    CompatibleRenderersFactory(Context context) {
        super(context);
        compatibility = AudioCompatibility.enabled(context);
        // Lets codec selection try other decoders when the first one fails to initialize.
        setEnableDecoderFallback(true);
    }

    @Override protected void buildAudioRenderers(Context context, int rendererMode,
            MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback,
            AudioSink audioSink, Handler eventHandler, AudioRendererEventListener eventListener,
            ArrayList<Renderer> out) {
        // Extension renderers come before the default ones.
        out.add(new Mp2AudioRenderer(eventHandler, eventListener, audioSink));
        // All added renderers write to the same audioSink that the default renderers use.
        out.add(new FfmpegAudioRenderer(eventHandler, eventListener, audioSink));
        super.buildAudioRenderers(context, rendererMode, mediaCodecSelector,
                enableDecoderFallback, audioSink, eventHandler, eventListener, out);
    }

    @Override protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
            boolean enableParallelAudioProcessors) {
        if (!compatibility) {
            return super.buildAudioSink(context, enableFloatOutput,
                    enableParallelAudioProcessors);
        }
        // Fixed default capabilities are used here instead of the ones the device reports.
        return new DefaultAudioSink.Builder()
                .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                .setEnableFloatOutput(false)
                .setAudioProcessors(pcmProcessors())
                .build();
    }

    /**
     * Protected so a subclass can replace the PCM processor chain used by the compatibility sink.
     */
    protected AudioProcessor[] pcmProcessors() {
        ChannelMixingAudioProcessor mixer = new ChannelMixingAudioProcessor();
        // Registers one matrix for each input channel count from 1 to 8, each producing 2 output
        // channels.
        for (int inputChannels = 1; inputChannels <= 8; inputChannels++) {
            mixer.putChannelMixingMatrix(new ChannelMixingMatrix(
                    inputChannels, 2, StereoMix.coefficients(inputChannels)));
        }
        return new AudioProcessor[]{mixer};
    }
}
