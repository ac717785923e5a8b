/*
 * Tests LibraryActivity for its "history" and "favorites" kinds. It fills Library directly and
 * then checks order, play, clearing and opening detail. item builds entries whose URLs sit on the
 * reserved .invalid domain.
 */
package com.gallatia.app;

import static com.gallatia.app.TestSupport.click;
import static com.gallatia.app.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    private static Catalog.Item item(String title, String type, String category) {
        // The title's hashCode gives each title its own id and URL, the same on every run.
        Catalog.Item item = new Catalog.Item(title, "http://provider.invalid/" + title.hashCode() + ".mp4", type);
        item.id = String.valueOf(title.hashCode()); item.category = category;
        return item;
    }

    private static LibraryActivity open(String kind) {
        // The "kind" extra chooses which list the screen shows.
        return Robolectric.buildActivity(LibraryActivity.class, new Intent().putExtra("kind", kind)).setup().get();
    }

    @Test public void historyListsNewestFirstPlaysAndClears() throws Exception {
        TestSupport.signIn(new Catalog.Account("Liste", "M3U URL", "http://provider.invalid/list.m3u", "", "", ""), "touch");
        Library library = new Library(TestSupport.context());
        library.history(item("TRT 1 HD", "live", "Ulusal"));
        library.history(item("Kara Şövalye", "movie", "Aksiyon"));
        library.history(item("Gümüş Işıklar S1 B1", "episode", "Sezon 1"));
        LibraryActivity screen = open("history");
        View root = screen.getWindow().getDecorView();
        List<String> shown = texts(root);
        // Newest first: the episode, added last, is shown above the movie, which is shown above
        // the channel.
        assertTrue(shown.indexOf("Gümüş Işıklar S1 B1") < shown.indexOf("Kara Şövalye"));
        assertTrue(shown.indexOf("Kara Şövalye") < shown.indexOf("TRT 1 HD"));
        click(root, "TRT 1 HD");
        assertEquals(PlayerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The started queue holds two items, positioned at the clicked channel.
        assertEquals(2, Playback.queue.size());
        assertEquals("TRT 1 HD", Playback.queue.get(Playback.index).title);
        click(root, "Geçmişi temizle");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(library.list("history").isEmpty());
        // The screen is redrawn with the empty-history message.
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Henüz bir şey izlemedin."));
    }

    @Test public void favoritesOpenTheirDetail() throws Exception {
        TestSupport.signIn(new Catalog.Account("Liste", "M3U URL", "http://provider.invalid/list.m3u", "", "", ""), "touch");
        // A single toggle adds the movie to favorites.
        new Library(TestSupport.context()).toggle(item("Kara Şövalye", "movie", "Aksiyon"));
        LibraryActivity screen = open("favorites");
        click(screen.getWindow().getDecorView(), "Kara Şövalye");
        assertEquals(DetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // A favorite opens DetailActivity through Playback.detailItem, not the player.
        assertEquals("Kara Şövalye", Playback.detailItem.title);
    }
}
