/*
 * Tests Catalog.homePopular. It checks ranking with the adult filter on, removal of duplicates, a
 * stored copy that survives a restart only for the same filter, and a stale stored copy shown
 * first and then replaced. home records each callback as "complete [titles] error" until a
 * complete one arrives. trimStored rewrites the stored copy in secure storage to make it
 * recognisable and to age it.
 */
package com.gallatia.app;

import static com.gallatia.app.TestSupport.context;
import static com.gallatia.app.TestSupport.server;
import static com.gallatia.app.TestSupport.signIn;
import static com.gallatia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryCatalogTest {
    /**
     * The order expected with the adult filter on; without the filter, "Yasak Film" heads the
     * list.
     */
    private static final String RANKED = "[Kara Şövalye, Güldür Beni, Hızlı Takip, Sessiz Gece]";

    @Test
    public void popularMoviesAreRankedWithoutAdultOrDuplicates() throws Exception {
        Catalog catalog = signIn(TestSupport.xtream(), "touch");
        filter(true);
        // A single complete callback means nothing stored was shown first.
        assertEquals(List.of("true " + RANKED), home(catalog, "movie"));
        // After home, peekPopular answers from memory with the same ranking.
        assertEquals("Kara Şövalye", catalog.peekPopular("movie").get(0).title);

        File file = new File(context().getFilesDir(), "playlist.m3u");
        String url = server().url();
        // Film A appears twice, under two groups with the same URL, yet the result holds it once.
        Files.write(file.toPath(), ("#EXTM3U\n#EXTINF:-1 group-title=\"Aksiyon\",Film A\n" + url + "/a.mp4\n"
                + "#EXTINF:-1 group-title=\"Komedi\",Film A\n" + url + "/a.mp4\n"
                + "#EXTINF:-1 group-title=\"Komedi\",Film B\n" + url + "/b.mp4\n").getBytes(StandardCharsets.UTF_8));
        catalog = signIn(new Catalog.Account("Liste", "M3U DOSYA", file.toURI().toString(), "", "", ""), "touch");
        assertEquals(List.of("true [Film A, Film B]"), home(catalog, "movie"));
    }

    @Test
    public void storedCopyReturnsAfterRestartForTheSameFilterOnly() throws Exception {
        // A private provider on port 0, meaning any free port, so stopping it leaves the shared
        // server running.
        ProviderStandIn own = ProviderStandIn.start(0);
        Catalog catalog = signIn(new Catalog.Account("Demo", "XTREAM", own.url(),
                ProviderStandIn.USER, ProviderStandIn.PASSWORD, ""), "touch");
        filter(true);
        home(catalog, "movie");
        // With the provider gone, only the stored copy can answer.
        own.stop();
        // A new Catalog holds nothing in memory, so the answer can only come from the stored copy.
        Catalog restarted = new Catalog(context());
        assertEquals(List.of("true " + RANKED), home(restarted, "movie"));
        // With the filter off, the storage key ends in a different filter value, so no copy
        // matches. The result is then complete, empty and carries the error text.
        filter(false);
        assertEquals(List.of("true [] Öneriler yüklenemedi. Yenile düğmesiyle tekrar deneyebilirsin."),
                home(restarted, "movie"));
    }

    @Test
    public void staleOrRefreshedCopyIsShownThenReplaced() throws Exception {
        Catalog.Account account = TestSupport.xtream();
        Catalog catalog = signIn(account, "touch");
        String all = "[Yasak Film, Kara Şövalye, Güldür Beni, Hızlı Takip, Sessiz Gece]";
        assertEquals(List.of("true " + all), home(catalog, "movie"));

        // A copy aged 7 hours is shown first, with complete false, and is then replaced by the
        // fresh list.
        trimStored(catalog, account, 7 * 60 * 60 * 1000L);
        catalog = new Catalog(context());
        assertEquals(List.of("false [Yasak Film]", "true " + all), home(catalog, "movie"));

        // Even at age 0, invalidate empties the in-memory copy, so peekPopular is null. The stored
        // copy is shown first and then refreshed.
        trimStored(catalog, account, 0);
        catalog.invalidate();
        assertNull(catalog.peekPopular("movie"));
        assertEquals(List.of("false [Yasak Film]", "true " + all), home(catalog, "movie"));
    }

    private static void filter(boolean on) {
        // commit writes synchronously, so the next homePopular reads the new filter value.
        context().getSharedPreferences("zeus", Context.MODE_PRIVATE).edit().putBoolean("adult_filter", on).commit();
    }

    /** Every callback of one homePopular call, as "complete [titles] error", up to the complete one. */
    private static List<String> home(Catalog catalog, String type) {
        // Callbacks may arrive on another thread while waitFor reads the list.
        List<String> calls = new CopyOnWriteArrayList<>();
        catalog.homePopular(type, (items, error, complete) -> {
            List<String> titles = new ArrayList<>();
            for (Catalog.Item item : items) titles.add(item.title);
            calls.add(complete + " " + titles + (error == null ? "" : " " + error));
        });
        // Waits until the latest entry starts with "true", the complete one.
        waitFor("home " + type, () -> !calls.isEmpty() && calls.get(calls.size() - 1).startsWith("true"));
        return calls;
    }

    /** Keeps only the first stored movie and dates the stored copy back by the given age. */
    private static void trimStored(Catalog catalog, Catalog.Account a, long age) throws Exception {
        // Rebuilds the storage key the catalog uses for the unfiltered movie list. Keeping only
        // the first item makes the stored copy, [Yasak Film], differ from the fresh result.
        String name = "discovery:" + a.kind + "|" + a.server + "|" + a.user + "|" + a.mac + "|movie|false";
        JSONObject stored = new JSONObject(catalog.readSecure(name));
        stored.put("items", new JSONArray().put(stored.getJSONArray("items").get(0)))
                .put("time", System.currentTimeMillis() - age);
        catalog.writeSecure(name, stored.toString());
    }
}
