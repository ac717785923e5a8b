/*
 * Looks up artwork and cast for movie and series catalog items through a remote metadata service
 * and writes the results onto the item. load builds a request string, merges identical in-flight
 * requests, and runs fetch on a two-thread pool. fetch serves a cached JSON file keyed by the
 * request's SHA-256 when it is fresh enough; otherwise it calls the server, falling back to any
 * stale copy on failure. Callbacks run on the main thread, where apply copies the fields into the
 * item and done always runs.
 */
package com.gallatia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class TitleMetadata {
    /**
     * Seven days: the age limit for cache entries that carry a positive id, and the age at which
     * pruning may delete a file.
     */
    private static final long CACHE_MS = 7L * 24 * 60 * 60 * 1000;
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    /**
     * Request string mapped to every callback waiting on it; this lock also guards
     * unavailableUntil.
     */
    private static final Map<String, List<Consumer<JSONObject>>> pending = new HashMap<>();
    /**
     * Wall-clock time before which fetch skips the network and returns only cached data.
     */
    private static long unavailableUntil;

    static void load(Context context, Catalog.Item item, Runnable done) {
        // Other item types finish at once with no lookup.
        if (!item.type.equals("movie") && !item.type.equals("series")) {
            done.run();
            return;
        }
        String query = MetadataTitle.query(item);
        // Without a positive id or a search query there is nothing to ask for, so done runs
        // immediately.
        if (item.tmdbId <= 0 && query.isEmpty()) {
            done.run();
            return;
        }
        String type = item.type.equals("series") ? "tv" : "movie";
        String year = MetadataTitle.releaseYear(item);
        // A known id sends only the id, as in "v=4&type=movie&id=42". Otherwise the id is 0, and
        // the encoded query and year are added.
        String request = "v=4&type=" + type + "&id=" + Math.max(0, item.tmdbId)
                + (item.tmdbId > 0 ? "" : "&query=" + encode(query) + "&year=" + year);
        Context app = context.getApplicationContext();
        // done runs whether or not a result came back; apply is skipped on null.
        Consumer<JSONObject> callback = result -> {
            if (result != null) apply(item, result);
            done.run();
        };
        // Identical requests in flight share one fetch.
        synchronized (pending) {
            List<Consumer<JSONObject>> waiting = pending.get(request);
            if (waiting != null) { waiting.add(callback); return; }
            waiting = new ArrayList<>();
            waiting.add(callback);
            pending.put(request, waiting);
        }
        IO.execute(() -> {
            JSONObject result = null;
            // Any exception escaping fetch, such as a JSON parse error, leaves the result null for
            // every waiter.
            try { result = fetch(app, request); } catch (Exception ignored) { }
            JSONObject output = result;
            List<Consumer<JSONObject>> callbacks;
            // The entry is removed under the lock before delivery, so a later identical request
            // starts a new fetch instead of joining a finished one.
            synchronized (pending) { callbacks = pending.remove(request); }
            if (callbacks == null) return;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (Consumer<JSONObject> next : callbacks) next.accept(output);
            });
        });
    }

    private static String encode(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception ignored) { return ""; }
    }

    private static JSONObject fetch(Context context, String request) throws Exception {
        // The hex SHA-256 of the request string names the cache file, so identical requests share
        // one file.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(request.getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder();
        for (byte b : digest) key.append(String.format(Locale.ROOT, "%02x", b & 255));
        File directory = new File(context.getCacheDir(), "title-metadata-v4");
        directory.mkdirs();
        File cached = new File(directory, key + ".json");
        JSONObject fallback = null;
        // Files of 64KB or more are ignored; a file that fails to parse also leaves fallback null.
        if (cached.isFile() && cached.length() < 65536) {
            try { fallback = new JSONObject(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8)); }
            catch (Exception ignored) { }
        }
        long now = System.currentTimeMillis();
        // A cached hit with a positive id stays fresh for seven days, while a cached miss is
        // retried after six hours.
        long cacheTtl = fallback != null && fallback.optLong("id") > 0
                ? CACHE_MS : 6L * 60 * 60 * 1000;
        if (fallback != null && now - cached.lastModified() < cacheTtl) return fallback;
        synchronized (pending) { if (now < unavailableUntil) return fallback; }
        HttpURLConnection connection = (HttpURLConnection)
                new URL("https://metadata.example/metadata.php?" + request).openConnection();
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(10000);
        // Redirects are not followed; a redirect status is not 200, so the stale copy is returned.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) {
                // Back off for a while when the server reports metadata as unconfigured.
                if (connection.getResponseCode() == 503) {
                    try (InputStream error = connection.getErrorStream()) {
                        byte[] bytes = new byte[512];
                        int length = error != null ? error.read(bytes) : -1;
                        if (length > 0 && new String(bytes, 0, length, StandardCharsets.UTF_8)
                                .contains("metadata_not_configured")) {
                            synchronized (pending) { unavailableUntil = now + 15L * 60 * 1000; }
                        }
                    }
                }
                return fallback;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    // Bodies over 64KB abort with an IOException, which returns the stale copy.
                    if (body.size() + length > 65536) throw new IOException("size");
                    body.write(buffer, 0, length);
                }
            }
            JSONObject object = new JSONObject(body.toString("UTF-8"));
            // Responses without the expected source tag are neither cached nor used.
            if (!"TMDB".equals(object.optString("source"))) return fallback;
            // With more than 500 files, those older than CACHE_MS are deleted and this response is
            // returned without being written. With 500 or fewer, it is written.
            File[] entries = directory.listFiles();
            if (entries != null && entries.length > 500)
                for (File old : entries) if (now - old.lastModified() > CACHE_MS) old.delete();
            if (entries == null || entries.length <= 500)
                try (FileOutputStream output = new FileOutputStream(cached)) { output.write(body.toByteArray()); }
            return object;
        } catch (IOException e) {
            // An unreachable server or a timed-out request keeps the stale cache entry.
            return fallback;
        } finally {
            connection.disconnect();
        }
    }

    static void apply(Catalog.Item item, JSONObject data) {
        // Results without a positive id leave the item untouched.
        if (data.optLong("id") <= 0) return;
        item.tmdbId = data.optLong("id");
        String logo = data.optString("logo");
        // Each image URL is taken only if it starts with the expected image host prefix; otherwise
        // the item keeps its old value.
        if (logo.startsWith("https://image.tmdb.org/")) item.titleLogo = logo;
        String backdrop = data.optString("backdrop"), poster = data.optString("poster");
        if (backdrop.startsWith("https://image.tmdb.org/")) item.backdrop = backdrop;
        if (poster.startsWith("https://image.tmdb.org/")) item.poster = poster;
        JSONArray cast = data.optJSONArray("cast");
        if (cast == null || cast.length() == 0) return;
        List<Catalog.Person> people = new ArrayList<>();
        // At most the first 16 cast entries are read, and entries without a name are skipped.
        // Photos from other hosts become an empty string.
        for (int i = 0; i < Math.min(16, cast.length()); i++) {
            JSONObject value = cast.optJSONObject(i);
            if (value == null || value.optString("name").isEmpty()) continue;
            String photo = value.optString("photo");
            people.add(new Catalog.Person(value.optString("name"),
                    photo.startsWith("https://image.tmdb.org/") ? photo : "",
                    value.optString("character")));
        }
        // An empty result keeps the item's existing people list.
        if (!people.isEmpty()) item.people = people;
    }
}
