/*
 * Robolectric tests of the settings screen. One test flips each toggle and picker and checks the
 * value in the "zeus" preferences and the row's new label. It then loads categories through a new
 * Catalog and builds the multi-view player to see that the screen-on setting is followed. The
 * other test checks that clearing the image cache empties the artwork folder that Ui holds.
 */
package com.gallatia.app;

import static com.gallatia.app.TestSupport.click;
import static com.gallatia.app.TestSupport.context;
import static com.gallatia.app.TestSupport.find;
import static com.gallatia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static SharedPreferences prefs() { return context().getSharedPreferences("zeus", Context.MODE_PRIVATE); }

    private static List<String> categories(String type) {
        // The category callback may arrive on another thread, so the names go through an
        // AtomicReference while waitFor runs the main looper until the reference is set.
        AtomicReference<List<String>> names = new AtomicReference<>();
        new Catalog(context()).categories(type, (groups, error) -> {
            List<String> found = new ArrayList<>(); for (Catalog.Category group : groups) found.add(group.name); names.set(found);
        });
        waitFor(type + " categories", () -> names.get() != null);
        return names.get();
    }

    /** Opens the picker on the row and takes its item at the position. */
    private static void choose(View root, String row, int position) {
        click(root, row);
        // Items are picked by position in the dialog's list; position 2 stores 90 for the intro
        // target and 2 for the aspect ratio.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
        // Running the looper lets the choice be stored and the row relabelled before the
        // assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void everyToggleAndPickerIsStoredAndTheScreensFollow() throws Exception {
        TestSupport.signIn(TestSupport.xtream(), "touch");
        View root = Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView();
        // Each entry holds the row's label, its preference key and the state it shows now; the
        // row's text is the label, a comma and that state.
        String[][] toggles = {{"İçerik puanları", "show_ratings", "Açık"}, {"Kaldığım yerden devam et", "resume", "Açık"},
                {"Sonraki bölümü otomatik oynat", "auto_next", "Açık"}, {"Ses ve parlaklık hareketleri", "gestures", "Açık"},
                {"Çift dokunarak sarma", "double_tap", "Açık"}, {"Ekranı açık tut", "screen_on", "Açık"},
                {"Aile filtresi", "adult_filter", "Kapalı"}, {"Görsel veri tasarrufu", "data_saver", "Kapalı"}};
        for (String[] toggle : toggles) {
            boolean on = toggle[2].equals("Açık");
            click(root, toggle[0] + ", " + toggle[2]);
            // The current state is used as the default, so the assertion fails both when nothing
            // was written and when the stored value did not flip.
            assertEquals(toggle[1], !on, prefs().getBoolean(toggle[1], on));
            assertNotNull(find(root, toggle[0] + ", " + (on ? "Kapalı" : "Açık")));
        }
        choose(root, "Jenerik atlama hedefi, 110 sn", 2);
        assertEquals(90, prefs().getInt("intro", 0));
        choose(root, "Varsayılan görüntü oranı, Sığdır", 2);
        assertEquals(2, prefs().getInt("aspect", 0));
        assertNotNull(find(root, "Varsayılan görüntü oranı, 4:3"));

        // The loop has turned the family filter on, so these loads run with it set.
        assertEquals(Arrays.asList("Ulusal", "Spor"), categories("live"));
        assertEquals(Arrays.asList("Aksiyon", "Komedi"), categories("movie"));
        assertEquals(Arrays.asList("Dram", "Bilim Kurgu"), categories("series"));
        MultiPlayerActivity multi = Robolectric.buildActivity(MultiPlayerActivity.class).setup().get();
        // The loop turned "Ekranı açık tut" off, so the multi-view player must not keep the screen
        // on.
        assertEquals(0, multi.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test public void clearingTheImageCacheEmptiesTheArtworkFolder() throws Exception {
        View root = Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView();
        // The first clear runs before the folder exists and must not fail.
        click(root, "Görsel önbelleğini temizle");
        // Ui keeps the folder of the first context for the process, so it is read from there.
        Field disk = Ui.class.getDeclaredField("diskImages"), folder = ImageDiskCache.class.getDeclaredField("directory");
        disk.setAccessible(true); folder.setAccessible(true);
        // The private fields diskImages (static, hence get(null)) and directory are read by
        // reflection, so renaming either breaks this test.
        File artwork = (File) folder.get(disk.get(null));
        artwork.mkdirs();
        new File(artwork, "poster.img").createNewFile();
        click(root, "Görsel önbelleğini temizle");
        // The files may be deleted after the click returns, so the test polls until the folder is
        // empty.
        waitFor("the artwork folder to empty", () -> artwork.list().length == 0);
    }
}
