/*
 * Exercises the multi-screen menu and the two players it leads to. start signs in, picks a layout
 * and the Ulusal category on the menu, and returns the intent the menu starts. The tests then
 * build that player themselves and choose channels through dialogs and lists. Playback.dual is
 * static and set by the dual layout, so it is reset after each test.
 */
package com.gallatia.app;

import static com.gallatia.app.TestSupport.click;
import static com.gallatia.app.TestSupport.texts;
import static com.gallatia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MultiScreenActivityTest {
    /** Players opened by later tests are single again. */
    @After public void singlePlayer() { Playback.dual = false; }

    /** Clicks the row showing the text in the first list under the view that has one. */
    private static boolean pick(View view, String text) {
        // Each adapter row is built fresh with getView and checked for the text. The click uses
        // that row, its position and an id equal to the position, and the main looper is then
        // idled so the click's posted work runs.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (texts(row).contains(text)) { list.performItemClick(row, i, i); shadowOf(Looper.getMainLooper()).idle(); return true; }
            }
        }
        // Lists nested deeper are found by recursion, and the search stops at the first successful
        // click.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (pick(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Waits for the open dialog to list the text and picks it there. */
    private static void pickInDialog(String text) {
        // The wait needs both a showing dialog and a successful pick, so it also covers the dialog
        // opening and its list filling in.
        waitFor(text + " in a dialog", () -> ShadowDialog.getLatestDialog().isShowing() && pick(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
    }

    /** Chooses the layout and the Ulusal category on the multi-screen menu; gives the screen it starts. */
    private static Intent start(String layout) throws Exception {
        TestSupport.signIn(TestSupport.xtream(), "touch");
        MultiScreenActivity menu = Robolectric.buildActivity(MultiScreenActivity.class).setup().get();
        click(menu.getWindow().getDecorView(), layout);
        pickInDialog("Ulusal");
        // peek leaves the intent in place so the following get can return and consume it.
        waitFor("the player", () -> shadowOf(menu).peekNextStartedActivity() != null);
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test public void twoAndFourScreensTakeAStreamPerTileAndTheTappedTileIsHeard() throws Exception {
        // Both layouts follow the same flow; tiles are numbered 1 to screens, so the last tile is
        // 2 or 4.
        for (int screens : new int[]{2, 4}) {
            Intent next = start(screens == 2 ? "İki Ekran" : "Dört Ekran");
            assertEquals(screens, next.getIntExtra("screens", 0));
            MultiPlayerActivity multi = Robolectric.buildActivity(MultiPlayerActivity.class, next).setup().get();
            View root = multi.getWindow().getDecorView();
            click(root, "Ekran 1 — yayın ekle");
            pickInDialog("TRT 1 HD");
            click(root, "Ekran " + screens + " — yayın ekle");
            // This dialog opens on a channel list, so the test first goes back to the categories
            // and then picks Spor and its channel.
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "‹  Kategoriler");
            pickInDialog("Spor");
            pickInDialog("Spor Kanalı 2");
            // Once its stream is set, the tile's label gains the channel name and the option to
            // choose its sound.
            waitFor("both streams", () -> TestSupport.find(root, "Ekran " + screens + " — Spor Kanalı 2 — sesini seç") != null);
            // Sound stays on the first tile until another tile is tapped; after the tap the first
            // tile's stream is shown as muted.
            assertTrue(texts(root).contains("Ses: Ekran 1"));
            click(root, "Ekran " + screens + " — Spor Kanalı 2 — sesini seç");
            assertTrue(texts(root).contains("Ses: Ekran " + screens));
            assertTrue(texts(root).stream().anyMatch(t -> t.startsWith("Sessiz  •  TRT 1 HD")));
        }
    }

    @Test public void dualPlayerTakesTheBigStreamThenTheSmallOneAndSwaps() throws Exception {
        // The premium dual layout starts PlayerActivity rather than the multi player, and it sets
        // Playback.dual.
        Intent next = start("İkili Premium");
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Playback.dual);
        View root = Robolectric.buildActivity(PlayerActivity.class, next).setup().get().getWindow().getDecorView();
        assertTrue(texts(root).contains("Büyük yayın"));
        // The first list chooses the big stream, after which the small stream's list appears;
        // swapping then moves TRT 1 HD to the big screen.
        assertTrue(pick(root, "Show TV"));
        waitFor("the small stream's list", () -> texts(root).contains("Küçük yayın"));
        assertTrue(pick(root, "TRT 1 HD"));
        click(root, "Ekranları değiştir");
        assertTrue(texts(root).contains("Büyük yayın: TRT 1 HD"));
    }
}
