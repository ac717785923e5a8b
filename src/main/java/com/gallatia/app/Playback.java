package com.gallatia.app;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** What the screens hand to each other: the item to show in detail and the list to play. */
public final class Playback {
    public static Catalog.Item detailItem;
    public static List<Catalog.Item> queue = new ArrayList<>(), channels = new ArrayList<>();
    public static int index;
    public static boolean dual;
    private static WeakReference<Activity> playerScreen = new WeakReference<>(null);

    private Playback() {}

    /** Makes the calling player screen the only one: one still alive from before is finished. */
    public static void claim(Activity activity) {
        Activity previous = playerScreen.get();
        if (previous != null && previous != activity && !previous.isFinishing()) previous.finish();
        playerScreen = new WeakReference<>(activity);
    }
}
