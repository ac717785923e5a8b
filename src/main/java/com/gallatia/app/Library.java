/*
 * Keeps library state per scope: watched flags in the "progress" shared preferences, and the
 * favorites and history lists as JSON arrays in Catalog's secure storage. Every key carries the
 * scope taken from the Catalog at construction, so data written under one scope is not read under
 * another. Lists are read and rewritten whole on each change.
 */
package com.gallatia.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Library {
    private final Context context; private final Catalog catalog; private final String scope;
    public Library(Context context) { this.context = context; this.catalog = new Catalog(context); this.scope = catalog.scope(); }
    /**
     * Items without an id are keyed by the hex hash of their URL.
     */
    public String key(Catalog.Item item) { return scope + ":" + item.type + ":" + (item.id.isEmpty() ? Integer.toHexString(item.url.hashCode()) : item.id); }
    public boolean watched(Catalog.Item item) { return context.getSharedPreferences("progress", Context.MODE_PRIVATE).getBoolean("watched:" + key(item), false); }
    public void watched(Catalog.Item item, boolean value) { context.getSharedPreferences("progress", Context.MODE_PRIVATE).edit().putBoolean("watched:" + key(item), value).apply(); }
    public int watchedCount() {
        int count = 0;
        // Only true flags under this scope's prefix count; flags set to false stay stored but are
        // skipped.
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("progress", Context.MODE_PRIVATE).getAll().entrySet())
            if (entry.getKey().startsWith("watched:" + scope + ":") && Boolean.TRUE.equals(entry.getValue())) count++;
        return count;
    }

    public List<Catalog.Item> list(String name) {
        List<Catalog.Item> result = new ArrayList<>();
        try {
            String stored = catalog.readSecure("library:" + scope + ":" + name);
            if (stored.isEmpty()) return result;
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Catalog.Item item = new Catalog.Item(object.optString("title"), object.optString("url"), object.optString("type"));
                item.id = object.optString("id"); item.poster = object.optString("poster"); item.category = object.optString("category");
                item.rating = object.optString("rating"); item.year = object.optString("year"); item.ext = object.optString("ext", "mp4"); result.add(item);
            }
        } catch (Exception ignored) { }
        // A parse failure returns the items read before it; an empty stored value gives an empty
        // list.
        return result;
    }
    /**
     * Failures in building or writing the array are reported only by a toast.
     */
    private void save(String name, List<Catalog.Item> items) {
        try {
            JSONArray array = new JSONArray();
            for (Catalog.Item item : items) array.put(new JSONObject().put("id", item.id).put("title", item.title).put("url", item.url).put("type", item.type).put("poster", item.poster).put("category", item.category).put("rating", item.rating).put("year", item.year).put("ext", item.ext));
            catalog.writeSecure("library:" + scope + ":" + name, array.toString());
        } catch (Exception e) { Ui.toast(context, "Liste kaydedilemedi."); }
    }
    public boolean favorite(Catalog.Item item) { for (Catalog.Item saved : list("favorites")) if (key(saved).equals(key(item))) return true; return false; }
    /**
     * Removes the item if present, otherwise puts it first; returns true when the item is now a
     * favorite.
     */
    public boolean toggle(Catalog.Item item) { List<Catalog.Item> list = list("favorites"); boolean removed = list.removeIf(saved -> key(saved).equals(key(item))); if (!removed) list.add(0, item); save("favorites", list); return !removed; }
    /**
     * Moves the item to the front, dropping any earlier copy, and keeps the 100 most recent
     * entries.
     */
    public void history(Catalog.Item item) { List<Catalog.Item> list = list("history"); list.removeIf(saved -> key(saved).equals(key(item))); list.add(0, item); if (list.size() > 100) list = new ArrayList<>(list.subList(0, 100)); save("history", list); }
    /**
     * Saves an empty JSON array rather than deleting the key.
     */
    public void clearHistory() { save("history", Collections.emptyList()); }
}
