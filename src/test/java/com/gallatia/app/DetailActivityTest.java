/*
 * Tests the detail screen for a movie and for a series against the test server. open signs in,
 * places the item in Playback.detailItem and starts DetailActivity. Each test waits for the
 * asynchronously loaded information, then exercises favourites, watched marks and play.
 * assertPlayer checks the player start and the shared Playback queue.
 */
package com.gallatia.app;

import static com.gallatia.app.TestSupport.click;
import static com.gallatia.app.TestSupport.find;
import static com.gallatia.app.TestSupport.texts;
import static com.gallatia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    /**
     * The detail screen built by the last open call.
     */
    private DetailActivity screen;

    private View root() { return screen.getWindow().getDecorView(); }

    /** Opens the detail screen as the browse and search screens do. */
    private void open(String title, String type, String id, String category) throws Exception {
        // Signs in an Xtream account on the test server, from which the screen loads the item's
        // information.
        TestSupport.signIn(TestSupport.xtream(), "touch");
        // Catalog gives movies their stream URL and series none.
        String url = type.equals("movie") ? TestSupport.server().url() + "/movie/demo/secret/" + id + ".mp4" : "";
        Catalog.Item item = new Catalog.Item(title, url, type);
        item.id = id; item.category = category;
        // DetailActivity takes its item from Playback.detailItem, not from an intent.
        Playback.detailItem = item;
        screen = Robolectric.buildActivity(DetailActivity.class).setup().get();
    }

    /**
     * Checks that PlayerActivity was started with a queue of the given size, that the item at
     * Playback.index has the given title, and that dual is off.
     */
    private void assertPlayer(String title, int size) {
        assertEquals(PlayerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(size, Playback.queue.size());
        assertEquals(title, Playback.queue.get(Playback.index).title);
        assertFalse(Playback.dual);
    }

    @Test public void movieShowsItsInformationTogglesFavouriteAndPlays() throws Exception {
        open("Kara Şövalye", "movie", "1001", "Aksiyon");
        // The information arrives from the server asynchronously, so the test waits for it.
        waitFor("the movie's information", () -> texts(root()).contains("Yönetmen: Can Er\nOyuncular: Deniz Aksoy, Ece Tan"));
        assertTrue(texts(root()).contains("2021-05-14  •  01:45:00  •  Aksiyon"));
        assertTrue(texts(root()).contains("Kara Şövalye: Aksiyon türünde deneme içeriği."));
        Library library = new Library(screen);
        // Toggling twice adds the movie to favorites and then removes it again.
        click(root(), "Favorilere ekle veya çıkar");
        assertEquals("Kara Şövalye", library.list("favorites").get(0).title);
        click(root(), "Favorilere ekle veya çıkar");
        assertTrue(library.list("favorites").isEmpty());
        click(root(), "▶  İzle");
        // A movie plays on its own, in a queue of one.
        assertPlayer("Kara Şövalye", 1);
    }

    @Test public void seriesListsEpisodesBySeasonMarksWatchedAndPlays() throws Exception {
        open("Gümüş Işıklar", "series", "2001", "Dram");
        // Season 1's episodes are listed on opening; season 2's appear only after its header is
        // clicked.
        waitFor("the seasons", () -> texts(root()).contains("Sezon 2   ·   1 bölüm   ⌄"));
        assertTrue(texts(root()).contains("Sezon 1   ·   2 bölüm   ⌄"));
        assertTrue(texts(root()).contains("▶   Gümüş Işıklar S1 B2"));
        assertFalse(texts(root()).contains("▶   Gümüş Işıklar S2 B1"));
        click(root(), "Sezon 2   ·   1 bölüm   ⌄");
        // A long click marks the episode watched, and its label gains "— İzlendi".
        find(root(), "Gümüş Işıklar S2 B1").performLongClick();
        assertTrue(texts(root()).contains("Gümüş Işıklar S2 B1 — İzlendi"));
        click(root(), "Gümüş Işıklar S1 B2");
        // The queue holds all three episodes of both seasons (2 + 1), positioned at the clicked
        // one.
        assertPlayer("Gümüş Işıklar S1 B2", 3);
        // The first-episode button uses the same three-item queue, starting at S1 B1.
        click(root(), "▶  İlk bölümü izle");
        assertPlayer("Gümüş Işıklar S1 B1", 3);
    }
}
