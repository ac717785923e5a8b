/*
 * Lists the active account's favourites or watch history as tappable rows. onCreate fixes the kind
 * once from the intent, and onResume rebuilds the whole page through render each time the screen
 * returns. A tap hands the item to another screen through the shared static fields of Playback:
 * DetailActivity reads Playback.detailItem, and PlayerActivity reads Playback.queue, index and
 * dual.
 */
package com.gallatia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Favourites ("favorites") or watch history ("history") of the active account, newest first. */
public class LibraryActivity extends Activity {
    private String kind;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Any missing or unknown extra falls back to favorites, so render only ever sees these two
        // values.
        kind = "history".equals(getIntent().getStringExtra("kind")) ? "history" : "favorites";
    }

    // Built again on every return, so a favourite removed in Detail or a new history entry shows.
    @Override protected void onResume() { super.onResume(); render(); }

    private void render() {
        boolean history = kind.equals("history");
        LinearLayout page = Ui.screen(this, history ? "İzleme geçmişi" : "Listem");
        Library library = new Library(this);
        List<Catalog.Item> items = library.list(kind);
        // An empty list shows only a hint and returns before the clear button is added, so an
        // empty history has no clear action.
        if (items.isEmpty()) {
            page.addView(Ui.text(this, history ? "Henüz bir şey izlemedin." : "Listende henüz içerik yok. Detay ekranındaki kalp ile ekleyebilirsin.", 14, Ui.MUTED));
            return;
        }
        if (history) {
            // Clearing asks first; confirming clears and calls render again, which then lands in
            // the empty branch above.
            page.addView(Ui.button(this, "Geçmişi temizle", Ui.SURFACE, () -> new AlertDialog.Builder(this)
                    .setTitle("Geçmiş temizlensin mi?").setMessage("İzleme geçmişin bu hesap için silinecek.")
                    .setNegativeButton("Vazgeç", null)
                    .setPositiveButton("Temizle", (dialog, which) -> { library.clearHistory(); render(); }).show()));
            page.addView(Ui.gap(this, 12));
        }
        // Channels and episodes play in a queue of the list's playable items; movies and series
        // open their detail screen.
        List<Catalog.Item> playable = new ArrayList<>();
        // Built before the rows, so every row's click shares one queue that keeps the list's
        // order, newest first.
        for (Catalog.Item item : items) if (item.type.equals("live") || item.type.equals("episode")) playable.add(item);
        for (Catalog.Item item : items) {
            LinearLayout row = Ui.row(this);
            Ui.pad(row, 8, 8);
            Ui.mediaFocus(row);
            ImageView poster = Ui.poster(this, item.type.equals("live"));
            Ui.rounded(poster, 8);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Ui.image(poster, item.poster);
            // The poster is 64 dp wide; -2 is WRAP_CONTENT for its height.
            row.addView(poster, new LinearLayout.LayoutParams(Ui.dp(this, 64), -2));
            LinearLayout texts = Ui.col(this);
            texts.setPadding(Ui.dp(this, 12), 0, 0, 0);
            texts.addView(Ui.bold(this, item.title, 15, Ui.WHITE));
            texts.addView(Ui.text(this, item.category, 12, Ui.MUTED));
            // A width of 0 with weight 1 gives the texts all the width the poster leaves.
            row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
            row.setContentDescription(item.title);
            row.setOnClickListener(v -> open(item, playable));
            page.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    private void open(Catalog.Item item, List<Catalog.Item> playable) {
        // The item comes from the same list that filled playable, so live channels and episodes
        // are found here and take the queue path.
        if (!playable.contains(item)) {
            Playback.detailItem = item;
            startActivity(new Intent(this, DetailActivity.class));
            return;
        }
        // The queue gets its own copy; indexOf is never -1 here because contains just found the
        // item.
        Playback.queue = new ArrayList<>(playable);
        Playback.index = playable.indexOf(item);
        Playback.dual = false;
        startActivity(new Intent(this, PlayerActivity.class));
    }
}
