/*
 * Decides whether playback runs in audio compatibility mode and builds player settings for it. An
 * explicit "audio_compatibility" preference always wins. When that preference is absent, the mode
 * is on for television devices, or when the "mode" preference is "tv" (read with "touch" as its
 * default). When the mode is on, `selector` limits audio to two channels and prefers AAC, MPEG and
 * raw PCM tracks. It also disables tunneling and audio offload. `attributes` describes movie
 * content played as media.
 */
package com.gallatia.app;

import android.content.Context;
import android.content.res.Configuration;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

final class AudioCompatibility {
    static boolean enabled(Context context) {
        boolean tv = ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION);
        return context.getSharedPreferences("zeus", Context.MODE_PRIVATE)
                .getBoolean("audio_compatibility", tv || "tv".equals(
                        context.getSharedPreferences("zeus", Context.MODE_PRIVATE)
                                .getString("mode", "touch")));
    }

    static DefaultTrackSelector selector(Context context) {
        DefaultTrackSelector selector = new DefaultTrackSelector(context);
        if (enabled(context)) {
            selector.setParameters(selector.buildUponParameters()
                    .setMaxAudioChannelCount(2)
                    .setExceedAudioConstraintsIfNecessary(true)
                    .setPreferredAudioMimeTypes(
                            MimeTypes.AUDIO_AAC, MimeTypes.AUDIO_MPEG, MimeTypes.AUDIO_RAW)
                    .setTunnelingEnabled(false)
                    .setAudioOffloadPreferences(new TrackSelectionParameters.AudioOffloadPreferences.Builder()
                            .setAudioOffloadMode(
                                    TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
                            .build()));
        }
        return selector;
    }

    static AudioAttributes attributes() {
        return new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
    }
}
