/*
 * Supplies the player with a video renderer that reports the encoded size of every queued input
 * sample to a shared VideoBitrateMeter. When extension renderers are off, it adds its own
 * MediaCodecVideoRenderer subclass in place of the parent's default video renderer. That subclass
 * passes the byte count and timestamp of each sample to the meter. It clears the meter on seeks,
 * input format changes and disabling, so a bitrate reading never mixes samples from before and
 * after such a break.
 */
package com.gallatia.app;

import android.content.Context;
import android.os.Handler;

import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;

/** Builds video renderers that feed the sizes of queued encoded samples to the meter. */
final class StatisticsRenderersFactory extends DefaultRenderersFactory {
    private final VideoBitrateMeter meter;

    StatisticsRenderersFactory(Context context, VideoBitrateMeter meter) {
        super(context);
        this.meter = meter;
    }

    @Override protected void buildVideoRenderers(
        Context context,
        int extensionMode,
        MediaCodecSelector selector,
        boolean fallback,
        Handler handler,
        VideoRendererEventListener listener,
        long allowedJoiningMs,
        ArrayList<Renderer> output) {
        // With extensions enabled, the parent builds its normal renderer list and no measurement
        // takes place.
        if (extensionMode != EXTENSION_RENDERER_MODE_OFF) {
            super.buildVideoRenderers(context, extensionMode, selector, fallback, handler, listener, allowedJoiningMs, output);
            return;
        }
        // Adds exactly one video renderer, configured with the parent's codec adapter factory and
        // the selector, fallback, handler, listener and joining time passed in.
        output.add(new MeasuringVideoRenderer(new MediaCodecVideoRenderer.Builder(context)
            .setCodecAdapterFactory(getCodecAdapterFactory())
            .setMediaCodecSelector(selector)
            .setAllowedJoiningTimeMs(allowedJoiningMs)
            .setEnableDecoderFallback(fallback)
            .setEventHandler(handler)
            .setEventListener(listener)
            .setMaxDroppedFramesToNotify(MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY), meter));
    }

    private static final class MeasuringVideoRenderer extends MediaCodecVideoRenderer {
        private final VideoBitrateMeter meter;

        MeasuringVideoRenderer(MediaCodecVideoRenderer.Builder builder, VideoBitrateMeter meter) {
            super(builder);
            this.meter = meter;
        }

        @Override protected void onQueueInputBuffer(DecoderInputBuffer buffer) throws ExoPlaybackException {
            // Size and timestamp are read before the buffer is handed to super, so the values
            // recorded are the ones queued. Null data counts as 0 bytes, which the meter ignores.
            int bytes = buffer.data == null ? 0 : buffer.data.remaining();
            long timestamp = buffer.timeUs;
            super.onQueueInputBuffer(buffer);
            // End-of-stream buffers carry no media. The sample is recorded only after super
            // returns, so a throw from super records nothing.
            if (!buffer.isEndOfStream()) meter.addSample(bytes, timestamp);
        }

        @Override protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
            super.onPositionReset(positionUs, joining);
            // A seek breaks timestamp continuity, so samples from before it would distort the
            // window.
            meter.reset();
        }

        @Override protected DecoderReuseEvaluation onInputFormatChanged(FormatHolder holder) throws ExoPlaybackException {
            DecoderReuseEvaluation result = super.onInputFormatChanged(holder);
            // A new input format can change the bitrate, so the window starts over after the
            // format change is handled.
            meter.reset();
            return result;
        }

        @Override protected void onDisabled() {
            // The finally block clears the meter even if super.onDisabled throws.
            try { super.onDisabled(); } finally { meter.reset(); }
        }
    }
}
