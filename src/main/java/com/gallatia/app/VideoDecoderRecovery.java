/*
 * Serves as the player's codec selector and, after a video decoding failure, bans the failing
 * decoder through a retry policy so that later decoder queries skip it. getDecoderInfos filters
 * the default decoder list only for video MIME types, retry inspects a playback error and decides
 * whether a ban is worthwhile, and reset clears the policy's state.
 */
package com.gallatia.app;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

final class VideoDecoderRecovery implements MediaCodecSelector {
    private final DecoderRetryPolicy policy = new DecoderRetryPolicy();

    @Override public List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> allowed = new ArrayList<>();
        // Non-video MIME types bypass the policy, so audio and other decoders are never filtered
        // out here.
        for (MediaCodecInfo info : MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder))
            if (!MimeTypes.isVideo(mimeType) || policy.allows(info.name)) allowed.add(info);
        return allowed;
    }
    void reset() { policy.reset(); }
    // Excludes the failed video decoder only when another decoder supports the same format.
    boolean retry(PlaybackException error) {
        // Any error other than a decoding failure is not retried here.
        if (error.errorCode != PlaybackException.ERROR_CODE_DECODING_FAILED
                || !(error instanceof ExoPlaybackException exoError)) return false;
        Format format = exoError.rendererFormat;
        if (format == null || !MimeTypes.isVideo(format.sampleMimeType)) return false;
        MediaCodecDecoderException decoderError = null;
        // The decoder exception can be wrapped several levels deep, so the whole cause chain is
        // walked and the first match wins.
        for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause())
            if (cause instanceof MediaCodecDecoderException candidate) { decoderError = candidate; break; }
        // Without the failing decoder's description there is nothing to name for exclusion.
        if (decoderError == null || decoderError.codecInfo == null) return false;
        MediaCodecInfo failed = decoderError.codecInfo;
        // Fallbacks are looked up with the failed decoder's own secure and tunneling flags so they
        // meet the same playback requirements; if that lookup throws, nothing is excluded and
        // false is returned.
        try {
            for (MediaCodecInfo fallback : MediaCodecSelector.DEFAULT.getDecoderInfos(format.sampleMimeType, failed.secure, failed.tunneling))
                if (!fallback.name.equals(failed.name) && fallback.isFormatSupported(format))
                    return policy.exclude(failed.name, true);
        } catch (MediaCodecUtil.DecoderQueryException ignored) { return false; }
        return false;
    }
}
