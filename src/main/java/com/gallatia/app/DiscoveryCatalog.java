package com.gallatia.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Popular movies and series for the home screen, ranked by rating and kept per account. */
final class DiscoveryCatalog {
    /** Younger snapshots are shown without asking the provider again. */
    private static final long FRESH_MS = 6 * 60L * 60L * 1000L;

    static final class Snapshot {
        final List<Catalog.Item> items; final String source; final long time; final boolean family;

        Snapshot(List<Catalog.Item> items, String source, long time, boolean family) {
            this.items = items; this.source = source; this.time = time; this.family = family;
        }

        boolean fresh() { return usable(FRESH_MS); }

        /** A time in the future (the clock was set back) counts as unusable. */
        boolean usable(long maxAgeMs) {
            long age = System.currentTimeMillis() - time;
            return age >= 0 && age <= maxAgeMs;
        }
    }

    /**
     * Kept encrypted like the library, since Xtream stream URLs carry the password. The name
     * follows the account identity (kind, server, user, MAC) and the filter state, so each
     * keeps its own copy.
     */
    private static String name(Catalog.Account a, String type, boolean family) {
        return "discovery:" + a.kind + "|" + a.server + "|" + a.user + "|" + a.mac + "|" + type + "|" + family;
    }

    static Snapshot cached(Context context, Catalog catalog, Catalog.Account account, String type) {
        boolean family = catalog.familyFilter();
        try {
            String stored = catalog.readSecure(name(account, type, family));
            if (stored.isEmpty()) return null;
            JSONObject o = new JSONObject(stored);
            JSONArray array = o.getJSONArray("items");
            List<Catalog.Item> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject j = array.getJSONObject(i);
                Catalog.Item x = new Catalog.Item(j.optString("title"), j.optString("url"), j.optString("type"));
                x.id = j.optString("id"); x.poster = j.optString("poster"); x.category = j.optString("category");
                x.rating = j.optString("rating"); x.plot = j.optString("plot"); x.backdrop = j.optString("backdrop");
                x.genre = j.optString("genre"); x.cast = j.optString("cast"); x.director = j.optString("director");
                x.year = j.optString("year"); x.originalTitle = j.optString("originalTitle");
                x.ext = j.optString("ext", "mp4"); x.tmdbId = j.optLong("tmdbId");
                items.add(x);
            }
            return new Snapshot(items, o.getString("source"), o.getLong("time"), family);
        } catch (Exception e) { return null; }
    }

    private static double rating(Catalog.Item item) {
        try { return Double.parseDouble(item.rating); } catch (NumberFormatException e) { return Double.NEGATIVE_INFINITY; }
    }

    static List<Catalog.Item> load(Context context, Catalog catalog, Catalog.Account account, String type,
            List<Catalog.Category> categories, BooleanSupplier current, boolean forced) throws Exception {
        boolean family = catalog.familyFilter();
        // Items carry the category name (Xtream names them from the loaded categories, M3U by
        // group), while the source records the ids.
        Set<String> visible = new HashSet<>();
        StringBuilder source = new StringBuilder();
        for (Catalog.Category c : categories) { visible.add(c.name); source.append(c.id).append(','); }
        // Two home loads may overlap; the later one takes what the first stored.
        Snapshot stored = forced ? null : cached(context, catalog, account, type);
        if (stored != null && stored.fresh() && stored.source.equals(source.toString())) return stored.items;
        // The Stalker call throws the portal's own message for movies and series.
        List<Catalog.Item> all = catalog.fetchFlat(account, type);
        List<Catalog.Item> ranked = new ArrayList<>();
        for (Catalog.Item item : all) if (visible.contains(item.category)) ranked.add(item);
        // The sort is stable, so equal and missing ratings keep the provider's order.
        ranked.sort(Comparator.comparingDouble(DiscoveryCatalog::rating).reversed());
        List<Catalog.Item> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Catalog.Item item : ranked) if (items.size() < 60 && seen.add(ItemIdentity.key(item))) items.add(item);
        if (!current.getAsBoolean()) return items;
        JSONArray array = new JSONArray();
        for (Catalog.Item x : items) array.put(new JSONObject().put("id", x.id).put("title", x.title)
                .put("url", x.url).put("type", x.type).put("poster", x.poster).put("category", x.category)
                .put("rating", x.rating).put("plot", x.plot).put("backdrop", x.backdrop).put("genre", x.genre)
                .put("cast", x.cast).put("director", x.director).put("year", x.year)
                .put("originalTitle", x.originalTitle).put("ext", x.ext).put("tmdbId", x.tmdbId));
        catalog.writeSecure(name(account, type, family), new JSONObject().put("source", source.toString())
                .put("time", System.currentTimeMillis()).put("items", array).toString());
        return items;
    }
}
