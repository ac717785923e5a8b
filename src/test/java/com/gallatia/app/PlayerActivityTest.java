/*
 * Exercises PlayerActivity against the test server's streams. play signs in with a mode, sets the
 * static Playback queue and index, and builds the activity, keeping its controller for close.
 * Tests read playback state through the Media3 Player of the first PlayerView in the view tree.
 * They drive panels by tapping list rows through choose.
 */
package com.gallatia.app;

import static com.gallatia.app.TestSupport.click;
import static com.gallatia.app.TestSupport.context;
import static com.gallatia.app.TestSupport.find;
import static com.gallatia.app.TestSupport.texts;
import static com.gallatia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Tall enough for the settings panel to show all its rows; the app's classes instrumented, so that
// the sleep timer's System.currentTimeMillis follows the clock the test moves on.
@Config(qualifiers = "h1200dp", instrumentedPackages = "com.gallatia.app")
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The player under test; a test that opens a second player replaces it, and close shuts down
     * whichever is held last.
     */
    private ActivityController<PlayerActivity> controller;

    /**
     * Skipped when a test never built a player.
     */
    @After public void close() { if (controller != null) controller.pause().stop().destroy(); }

    private View root() { return controller.get().getWindow().getDecorView(); }

    /**
     * Depth-first search for the first PlayerView; null when the tree has none.
     */
    private static PlayerView video(View view) {
        if (view instanceof PlayerView) return (PlayerView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            PlayerView found = video(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private Player player() { return video(root()).getPlayer(); }

    /** Taps the row of a panel's list that shows the text. */
    private void choose(String text) {
        // A missing row fails the test with every visible text listed.
        View row = find(root(), text);
        if (row == null) fail("No row \"" + text + "\" in " + texts(root()));
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        // The climb stops at the row whose parent is the ListView, so the click goes to that row's
        // own list position before the main looper is idled.
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Catalog.Item item(String title, String kind, String id, String category) throws Exception {
        // The address takes the form server/kind/demo/secret/id, ending in .ts for live and .mp4
        // otherwise; series items are passed the kind episode.
        Catalog.Item item = new Catalog.Item(title, TestSupport.server().url() + "/" + kind + "/demo/secret/" + id
                + (kind.equals("live") ? ".ts" : ".mp4"), kind.equals("series") ? "episode" : kind);
        item.id = id; item.category = category;
        return item;
    }

    private PlayerActivity play(String mode, Catalog.Item... queue) throws Exception {
        TestSupport.signIn(TestSupport.xtream(), mode);
        // Playback is static, so each call resets the queue, index, dual flag and channel list
        // before the activity reads them.
        Playback.queue = new ArrayList<>(Arrays.asList(queue)); Playback.index = 0; Playback.dual = false;
        Playback.channels = new ArrayList<>();
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        return controller.get();
    }

    @Test public void aMovieSavesItsPositionAndAsksToResume() throws Exception {
        Catalog.Item movie = item("Kara Şövalye", "movie", "1001", "Aksiyon");
        // Left at one minute last time.
        context().getSharedPreferences("progress", Context.MODE_PRIVATE).edit().putLong(Integer.toHexString(movie.url.hashCode()), 60000).commit();
        // The stored progress key is the hex of the URL's hashCode, and 60000 ms is shown in the
        // prompt as 01:00.
        play("touch", movie);
        AlertDialog resume = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("İzlemeye Devam Et", shadowOf(resume).getTitle().toString());
        assertTrue(shadowOf(resume).getMessage().toString().contains("(01:00)"));
        // With the negative button taken, playback runs to STATE_ENDED, where the position is
        // saved again.
        resume.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the end of the movie", () -> player().getPlaybackState() == Player.STATE_ENDED);
        controller.pause().stop().destroy();
        // Saved at its end, it starts over without asking.
        play("touch", movie);
        // The latest dialog is still the first one, so the second start opened no resume prompt.
        assertEquals(resume, ShadowDialog.getLatestDialog());
        waitFor("playback", () -> player().getPlaybackState() == Player.STATE_ENDED);
    }

    @Test public void anEpisodesEndMarksItWatchedAndPlaysTheNext() throws Exception {
        Catalog.Item first = item("Gümüş Işıklar S1 B1", "series", "20011", "Sezon 1"), second = item("Gümüş Işıklar S1 B2", "series", "20012", "Sezon 1");
        // When the first episode ends, the index moves to 1 and the second title shows. The
        // library marks the first episode watched, then the second once it ends.
        play("touch", first, second);
        Library library = new Library(context());
        waitFor("the second episode", () -> texts(root()).contains("Gümüş Işıklar S1 B2"));
        assertEquals(1, Playback.index);
        assertTrue(library.watched(first));
        waitFor("the second episode's end", () -> library.watched(second));
    }

    @Test public void channelsStepAndListByCategory() throws Exception {
        play("touch", item("TRT 1 HD", "live", "101", "Ulusal"), item("Show TV", "live", "102", "Ulusal"));
        // Next and previous step through the queue of two; the channel list then picks within the
        // same queue.
        click(root(), "Sonraki kanal");
        assertTrue(texts(root()).contains("Show TV"));
        click(root(), "Önceki kanal");
        assertTrue(texts(root()).contains("TRT 1 HD"));
        click(root(), "Kanallar");
        choose("Show TV");
        assertEquals("Show TV", Playback.queue.get(Playback.index).title);
        click(root(), "Kanallar");
        // Going back to categories and picking Spor replaces the queue with that category's two
        // channels, with the index on the chosen one.
        click(root(), "Kategorilere dön");
        waitFor("the categories", () -> find(root(), "Spor") != null);
        choose("Spor");
        waitFor("the sports channels", () -> find(root(), "Spor Kanalı 2") != null);
        choose("Spor Kanalı 2");
        assertTrue(texts(root()).contains("Spor Kanalı 2"));
        assertEquals(2, Playback.queue.size());
        assertEquals("Spor Kanalı 2", Playback.queue.get(Playback.index).title);
    }

    @Test public void settingsSetSpeedAspectAndSleepAndTheScreenLocks() throws Exception {
        play("touch", item("Kara Şövalye", "movie", "1001", "Aksiyon"));
        click(root(), "Oynatıcı ayarları");
        // Each settings row's label carries its current value; choosing the row opens its options
        // and the next choose picks one.
        choose("Hız 1.0x");
        choose("1.5x");
        assertEquals(1.5f, player().getPlaybackParameters().speed, 0.001f);
        choose("Görüntü Oranı Sığdır / Doldur / 4:3 / 16:9");
        choose("Doldur");
        // Doldur maps to RESIZE_MODE_ZOOM.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, video(root()).getResizeMode());
        choose("Uyku Kapalı");
        choose("15 dakika");
        // Fifteen minutes and one second takes both the looper and the instrumented wall clock
        // past the 15-minute timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(1));
        assertEquals("Uyku zamanlayıcısı yayını durdurdu.", ShadowToast.getTextOfLatestToast());
        assertFalse(player().getPlayWhenReady());
        // Locking hides the controls, and a long press on the unlock hint brings the settings
        // button back.
        choose("Kilitle Dokunma kilidi");
        assertNull(find(root(), "Oynatıcı ayarları"));
        find(root(), "Kilidi açmak için basılı tut").performLongClick();
        assertTrue(find(root(), "Oynatıcı ayarları") != null);
    }

    @Test public void aSecondPlayerFinishesTheFirstAndStatisticsShowTheFrameRate() throws Exception {
        play("tv", item("TRT 1 HD", "live", "101", "Ulusal"), item("Show TV", "live", "102", "Ulusal"));
        // Building a second player makes the first one finish. The first is torn down by hand
        // because controller now holds the second.
        ActivityController<PlayerActivity> first = controller;
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        PlayerActivity second = controller.get();
        List<String> shown = new ArrayList<>();
        // On a TV remote, left shows the statistics; it is pressed while the next channel plays.
        player().addListener(new Player.Listener() {
            // Acts only the first time playback starts; later changes return early once texts have
            // been collected.
            @Override public void onIsPlayingChanged(boolean playing) {
                if (!playing || !shown.isEmpty()) return;
                second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                shown.addAll(texts(root()));
            }
        });
        // Up on the remote moves to the next channel, whose start of playback triggers the
        // listener.
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        waitFor("playback", () -> !shown.isEmpty());
        // The joined texts must hold an FPS line with either the measuring text or a number; (?s)
        // lets .* span lines.
        assertTrue(String.join("\n", shown), String.join("\n", shown).matches("(?s).*\nFPS: (Ölçülüyor|[0-9.]+)\n.*"));
    }
}
