/*
 * Drives the home screen under Robolectric once TestSupport has stored a signed-in account and a
 * mode, then reads results back from the view tree, from stored preferences and from the static
 * Playback state. Background loads are awaited with waitFor. Home rows are read through row, which
 * relies on each heading's next sibling wrapping a row of tiles whose content descriptions are the
 * titles. Screens the home starts are checked through the shadow's next started intent. Where a
 * test needs another screen to act, such as settings or the mode choice, it builds that activity
 * itself.
 */
package com.gallatia.app;

import static com.gallatia.app.TestSupport.click;
import static com.gallatia.app.TestSupport.context;
import static com.gallatia.app.TestSupport.find;
import static com.gallatia.app.TestSupport.texts;
import static com.gallatia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Titles the test server offers as popular; the home rows may show any subset in any order, so
     * the checks use containment.
     */
    private static final List<String> POPULAR = Arrays.asList("Kara Şövalye", "Hızlı Takip", "Güldür Beni",
            "Sessiz Gece", "Yasak Film", "Gümüş Işıklar", "Yıldız Yolu", "Gizli Oda");

    @Test public void homeShowsHeroAndRowsAPullReloadsThemAndSignOutLeaves() throws Exception {
        TestSupport.signIn(TestSupport.xtream(), "touch");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = controller.get().findViewById(android.R.id.content);
        HeroCarousel hero = first(root, HeroCarousel.class);
        // Two live channels and two hero slides, with six popular titles split between the movie
        // and series rows in any proportion.
        waitFor("home rows", () -> row(root, "Canlı TV").size() == 2 && hero.size() == 2
                && row(root, "Popüler filmler").size() + row(root, "Popüler diziler").size() == 6);
        assertEquals(Arrays.asList("TRT 1 HD", "Show TV"), row(root, "Canlı TV"));
        List<String> rows = new ArrayList<>(row(root, "Popüler filmler"));
        rows.addAll(row(root, "Popüler diziler"));
        assertTrue(rows.toString(), POPULAR.containsAll(rows));

        // The pull forces new loads: the popular lists are fetched and stored again.
        Map<String, ?> stored = new HashMap<>(context().getSharedPreferences("vault", Context.MODE_PRIVATE).getAll());
        // The vault preferences were copied into a new map just before this, so the comparison
        // after the pull sees the values from before it.
        PullRefreshScrollView pull = first(root, PullRefreshScrollView.class);
        // Each pair is a touch action and its y position, with x fixed at 20: press at 20, drag to
        // 60 and then 200, release at 200. The 180 px drag must be enough to start a refresh, as
        // the next assertion requires.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}}) {
            long now = SystemClock.uptimeMillis();
            // The arguments are down time, event time, action, x, y and meta state; each event is
            // stamped with the current uptime.
            pull.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 20, step[1], 0));
        }
        assertTrue(pull.isRefreshing());
        // Each check moves the main looper on by 100 ms so the refresh's delayed work can run.
        // Refreshing must end before the stored preferences are compared.
        waitFor("refresh", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !pull.isRefreshing();
        });
        // Inequality shows that at least one stored value was rewritten by the forced reload.
        assertNotEquals(stored, context().getSharedPreferences("vault", Context.MODE_PRIVATE).getAll());
        assertEquals(Arrays.asList("TRT 1 HD", "Show TV"), row(root, "Canlı TV"));

        // Settings turns the family filter on: on return the open home hides the adult titles.
        controller.pause();
        // The home was paused first, as when another screen covers it, so the later resume is what
        // must pick up the changed filter.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The row's label carries its current state, so this clicks the family filter while it
        // reads off.
        click(settings.getWindow().getDecorView(), "Aile filtresi, Kapalı");
        controller.resume();
        waitFor("filtered home", () -> first(root, HeroCarousel.class).size() == 2
                && !row(root, "Popüler filmler").isEmpty() && !row(root, "Popüler diziler").isEmpty());
        List<String> shown = new ArrayList<>(texts(root));
        shown.addAll(row(root, "Popüler filmler"));
        shown.addAll(row(root, "Popüler diziler"));
        // These two titles must not appear anywhere in the view texts or in either popular row
        // once the filter is on.
        assertFalse(shown.toString(), shown.contains("Yasak Film") || shown.contains("Gizli Oda"));

        // Settings changes the mode while an account is added: on return the home has the TV
        // layout, with its reload button.
        controller.pause();
        // Settings starts the mode choice for a result. The test builds that activity from the
        // captured intent and taps the TV option itself.
        click(settings.getWindow().getDecorView(), "Kullanım modu, Telefon / Tablet");
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        click(Robolectric.buildActivity(ModeActivity.class, pick).setup().get().getWindow().getDecorView(), "Android TV / Box");
        // While the home is paused, a second account, an M3U list, is stored with the tv mode.
        TestSupport.signIn(new Catalog.Account("Liste", "M3U URL", TestSupport.server().url()
                + "/get.php?username=demo&password=secret&type=m3u_plus", "", "", ""), "tv");
        controller.resume();
        // The reload button only has to exist; its presence is taken as the sign of the TV layout.
        assertNotNull(find(root, "Yenile"));

        // Signing out through a fresh Catalog changes only the stored data, so the open home
        // notices it on its next resume.
        new Catalog(context()).signOut();
        controller.pause().resume();
        assertSignIn(controller.get());
    }

    @Test public void headerSwitchesAccountAndReloadsTheHome() throws Exception {
        TestSupport.signIn(TestSupport.xtream(), "tv");
        TestSupport.signIn(new Catalog.Account("Liste", "M3U URL", TestSupport.server().url()
                + "/get.php?username=demo&password=secret&type=m3u_plus", "", "", ""), "tv");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.findViewById(android.R.id.content);
        waitFor("M3U home", () -> row(root, "Canlı TV").size() == 2);
        // The M3U account shows no series tiles.
        assertEquals(0, row(root, "Popüler diziler").size());

        click(root, "Hesaplar");
        // The account switcher is a PopupWindow, taken as the latest one the application shadow
        // recorded.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(texts(popup.getContentView()).contains("Xtream hesabı"));
        click(popup.getContentView(), "Demo, bu hesaba geç");
        assertEquals("Demo", new Catalog(context()).active().name);
        // The content root is looked up again rather than reusing root, so the wait also holds if
        // the switch replaced the content view.
        View home = activity.findViewById(android.R.id.content);
        waitFor("Xtream home", () -> row(home, "Canlı TV").size() == 2 && !row(home, "Popüler diziler").isEmpty());
    }

    @Test public void tvGridOpensACategoryAndAChannelPlaysWithItsCategory() throws Exception {
        TestSupport.signIn(TestSupport.xtream(), "tv");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.findViewById(android.R.id.content);
        click(root, "Canlı TV");
        waitFor("categories", () -> texts(root).containsAll(Arrays.asList("Ulusal", "Spor", "XXX Yetişkin")));
        click(root, "Spor");
        waitFor("channels", () -> find(root, "Spor Kanalı 2") != null);
        click(root, "Spor Kanalı 2");
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; the same call both
        // checks for the started player and captures it.
        waitFor("player", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PlayerActivity.class.getName(), next[0].getComponent().getClassName());
        // Playback is static: the queue holds only the tapped channel's category in order,
        // channels matches it, and index 1 points at the second channel.
        assertEquals(Arrays.asList("Spor Kanalı 1", "Spor Kanalı 2"), titles(Playback.queue));
        assertEquals(titles(Playback.queue), titles(Playback.channels));
        assertEquals(1, Playback.index);
        assertFalse(Playback.dual);

        // Back from a channel list returns to the categories rather than leaving the screen.
        activity.onBackPressed();
        waitFor("categories again", () -> find(root, "Ulusal") != null && find(root, "Spor Kanalı 2") == null);
    }

    @Test public void touchSheetChangesCategoryHidesAdultWithFamilyFilterAndMovieOpensDetail() throws Exception {
        TestSupport.signIn(TestSupport.xtream(), "touch");
        // The family filter is written straight to the zeus preferences before the activity
        // starts, and committed so the activity reads it.
        context().getSharedPreferences("zeus", Context.MODE_PRIVATE).edit().putBoolean("adult_filter", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.findViewById(android.R.id.content);
        click(root, "Filmler");
        waitFor("first category", () -> find(root, "Kara Şövalye") != null);

        click(root, "Aksiyon");
        // Tapping the current category's name opens a dialog whose ListView adapter items are the
        // category names as strings.
        ListView list = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        assertEquals(Arrays.asList("Aksiyon", "Komedi"), names);
        // Position 1 with id 1 chooses the second category, so the first category's titles must
        // go.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        waitFor("second category", () -> find(root, "Güldür Beni") != null && find(root, "Kara Şövalye") == null);

        click(root, "Güldür Beni");
        // A movie opens the detail screen and hands the chosen item over in Playback.detailItem.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Güldür Beni", Playback.detailItem.title);
    }

    /**
     * A plain Activity hosts a bare ImageView, so only Ui.image is exercised.
     */
    @Test public void aReusedImageViewDropsTheArtworkOfItsPreviousItem() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView poster = new ImageView(host);
        host.setContentView(poster);
        Ui.image(poster, TestSupport.server().url() + "/images/101.png");
        waitFor("the poster", () -> poster.getDrawable() != null);
        // An empty address must clear the drawable with no wait, so a reused view does not keep
        // the previous item's poster.
        Ui.image(poster, "");
        assertNull(poster.getDrawable());
    }

    /**
     * After sign-out the home starts LoginActivity with setup set true and finishes itself.
     */
    private static void assertSignIn(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("setup", false));
        assertTrue(activity.isFinishing());
    }

    /** The titles of the tiles in the home row under that heading. */
    private static List<String> row(View root, String heading) {
        // The heading is searched only inside the first ScrollView.
        View title = find(first(root, ScrollView.class), heading);
        ViewGroup page = (ViewGroup) title.getParent();
        // The row is the first child of the view right after the heading in the same parent; tiles
        // without a content description are skipped.
        ViewGroup row = (ViewGroup) ((ViewGroup) page.getChildAt(page.indexOfChild(title) + 1)).getChildAt(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i).getContentDescription() != null) out.add(row.getChildAt(i).getContentDescription().toString());
        return out;
    }

    private static List<String> titles(List<Catalog.Item> items) {
        List<String> out = new ArrayList<>();
        for (Catalog.Item item : items) out.add(item.title);
        return out;
    }

    /**
     * Depth-first: the view itself is tested before its children, the first match in child order
     * wins, and null means no match.
     */
    private static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
