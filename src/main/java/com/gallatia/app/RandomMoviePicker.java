/*
 * Picks a random movie from a catalog while avoiding titles suggested recently. pick loads the
 * movie categories, shuffles them so the category used last time does not come first, and hands
 * over to nextCategory, which loads one category at a time. Inside a category, unseen movies are
 * sampled uniformly, and recently seen ones are kept as a fallback. After three load errors or
 * once every category has been tried, the fallback or an error is passed to the callback. deliver
 * persists the recent list and the chosen category as hashes, in preferences scoped to the
 * catalog. pick does not reset index or failures, so a second call continues where the first
 * stopped.
 */
package com.gallatia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

final class RandomMoviePicker {
    private final Catalog catalog;
    private final SharedPreferences history;
    private final Random random = new Random();
    /**
     * Hashed ids, oldest first, newest last, with at most 40 entries kept by deliver.
     */
    private final List<String> recent = new ArrayList<>();
    private List<Catalog.Category> categories;
    private Catalog.Result<Catalog.Item> callback;
    private Catalog.Item fallback;
    private String fallbackCategory;
    /**
     * Volatile so a cancel from another thread is seen by the callbacks, and each step checks it
     * so nothing is delivered after cancel.
     */
    private volatile boolean cancelled;
    /**
     * fallbackAge starts at MAX_VALUE so the first recent movie found always becomes the fallback;
     * a lower position means an older suggestion.
     */
    private int index, failures, fallbackAge = Integer.MAX_VALUE;
    private String lastError;

    RandomMoviePicker(Context context, Catalog catalog) {
        this.catalog = catalog;
        history = context.getSharedPreferences("suggestions_" + catalog.scope(), Context.MODE_PRIVATE);
        try {
            JSONArray saved = new JSONArray(history.getString("recent", "[]"));
            for (int i = 0; i < saved.length(); i++) recent.add(saved.getString(i));
        } catch (Exception ignored) { recent.clear(); }
    }

    void cancel() { cancelled = true; }

    void pick(Catalog.Result<Catalog.Item> result) {
        callback = result;
        catalog.categories("movie", (loaded, error) -> {
            if (cancelled) return;
            if (error != null || loaded.isEmpty()) {
                callback.accept(null, error != null ? error : "Film bulunamadı");
                return;
            }
            categories = new ArrayList<>(loaded);
            Collections.shuffle(categories, random);
            String last = history.getString("category", "");
            // If the shuffled first category is the one delivered last time, it is swapped with a
            // random later one; with 5 categories nextInt(4) + 1 picks index 1 to 4.
            if (categories.size() > 1 && key(categories.get(0).id).equals(last)) {
                Collections.swap(categories, 0, 1 + random.nextInt(categories.size() - 1));
            }
            nextCategory();
        });
    }

    private void nextCategory() {
        if (cancelled) return;
        // Three failed loads or running out of categories ends the search.
        if (index >= categories.size() || failures >= 3) {
            if (fallback != null) deliver(fallback, fallbackCategory);
            else callback.accept(null, lastError != null ? lastError : "Film bulunamadı");
            return;
        }
        Catalog.Category category = categories.get(index++);
        catalog.loadCategory("movie", category, (items, error) -> {
            if (cancelled) return;
            if (error != null) {
                failures++;
                lastError = error;
                // A failed category is skipped and the next one is tried on Catalog.IO.
                Catalog.IO.execute(this::nextCategory);
                return;
            }
            Catalog.Item chosen = null;
            int candidates = 0;
            for (Catalog.Item item : items) {
                if (!"movie".equals(item.type)) continue;
                int position = recent.indexOf(key(item.id));
                if (position < 0) {
                    // Reservoir sampling: the k-th unseen movie replaces the choice with chance
                    // 1/k, so with 3 candidates each ends up chosen with chance 1/3.
                    if (random.nextInt(++candidates) == 0) chosen = item;
                } else if (position < fallbackAge) {
                    fallbackAge = position;
                    fallback = item;
                    fallbackCategory = category.id;
                }
            }
            if (chosen != null) deliver(chosen, category.id);
            else Catalog.IO.execute(this::nextCategory);
        });
    }

    private void deliver(Catalog.Item item, String category) {
        if (cancelled) return;
        String id = key(item.id);
        // Removing before adding moves a repeated id to the newest end instead of storing it
        // twice.
        recent.remove(id);
        recent.add(id);
        while (recent.size() > 40) recent.remove(0);
        history.edit().putString("recent", new JSONArray(recent).toString())
            .putString("category", key(category)).apply();
        callback.accept(item, null);
    }

    /**
     * The id is stored as a Base64 SHA-256 digest, so the preferences hold no raw ids, and the
     * same id always maps to the same key.
     */
    private static String key(String value) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }
}
