package com.gallatia.app;

import static com.gallatia.app.TestSupport.click;
import static com.gallatia.app.TestSupport.context;
import static com.gallatia.app.TestSupport.texts;
import static com.gallatia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private SearchActivity screen;

    private View root() { return screen.getWindow().getDecorView(); }

    private void search(String query, String awaited) {
        ((EditText) root().findFocus()).setText(query);
        click(root(), "Ara");
        // Waiting for the awaited text alone could pass on results from an earlier search, so the
        // loading text must also be gone.
        waitFor(awaited, () -> texts(root()).contains(awaited) && !texts(root()).contains("İçerikler aranıyor…"));
    }

    private String next() {
        // getNextStartedActivity removes the intent it returns, so each call checks a new start;
        // when nothing was started it gives null and the next line throws.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    @Test public void findsAChannelAMovieAndASeriesTypedWithoutTurkishLettersAndOpensThem() throws Exception {
        TestSupport.signIn(TestSupport.xtream(), "touch");
        screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The query drops the accents and dotless ı and types only part of the second word, and it
        // still has to find the series.
        search("gumus isik", "Gümüş Işıklar");
        click(root(), "Gümüş Işıklar");
        assertEquals(DetailActivity.class.getName(), next());
        assertEquals("series", Playback.detailItem.type);
        search("kara sov", "Kara Şövalye");
        click(root(), "Kara Şövalye");
        assertEquals(DetailActivity.class.getName(), next());
        search("trt", "TRT 1 HD");
        click(root(), "TRT 1 HD");
        // The channel does not open the player during the click, so the test polls until an
        // activity has been started.
        waitFor("the player", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(PlayerActivity.class.getName(), next());
        assertEquals("TRT 1 HD", Playback.queue.get(Playback.index).title);
        assertTrue(Playback.queue.get(Playback.index).url.endsWith("/live/demo/secret/101.ts"));
    }

    @Test public void aPortalChannelTappedWhileTheSearchRunsAgainStillPlays() throws Exception {
        TestSupport.signIn(new Catalog.Account("Kutu", "STALKER", TestSupport.server().url() + "/c/", "", "", ProviderStandIn.MAC), "touch");
        screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search("trt", "TRT 1 HD");
        // The pool is held so the portal's link comes back only after the search has run again,
        // as it does when another catalog arrives.
        CountDownLatch held = new CountDownLatch(4), release = new CountDownLatch(1);
        // Four blocking tasks occupy Catalog.IO, so the portal's link request cannot run until
        // they are released.
        for (int i = 0; i < 4; i++) Catalog.IO.execute(() -> { held.countDown(); try { release.await(); } catch (InterruptedException ignored) { } });
        try {
            // All four tasks must be running before the tap; otherwise the link could come back
            // before the search runs again.
            assertTrue(held.await(5, TimeUnit.SECONDS));
            click(root(), "TRT 1 HD");
            click(root(), "Ara");
        } finally { release.countDown(); }
        waitFor("the player", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(PlayerActivity.class.getName(), next());
        assertEquals("TRT 1 HD", Playback.queue.get(Playback.index).title);
    }

    @Test public void familyFilterHidesAdultItems() throws Exception {
        TestSupport.signIn(TestSupport.xtream(), "touch");
        // The filter is stored before the screen is built, so the screen is created with it on.
        context().getSharedPreferences("zeus", Context.MODE_PRIVATE).edit().putBoolean("adult_filter", true).commit();
        screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The section headings carry result counts, for example one movie and no live channel for
        // this query.
        search("gece", "Filmler · 1");
        assertTrue(texts(root()).contains("Canlı TV · 0"));
        search("yasak", "Filmler · 0");
        search("gizli oda", "Diziler · 0");
    }
}
