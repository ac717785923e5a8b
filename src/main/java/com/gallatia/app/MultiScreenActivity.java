/*
 * Lists three multi-screen layouts and, after one is chosen, walks the user through a live
 * category pick before launching playback. Each layout maps to a screen count of 2, 4 or 0, and
 * the chosen category's channels are copied into Playback's shared channel and queue lists with
 * index reset to 0. A count of 0 sets Playback.dual and opens PlayerActivity; otherwise
 * MultiPlayerActivity receives the count as its screens extra.
 */
package com.gallatia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class MultiScreenActivity extends Activity {
    private Catalog catalog; private boolean tv;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); catalog = new Catalog(this); tv = getSharedPreferences("zeus", MODE_PRIVATE).getString("mode", "touch").equals("tv"); if (tv) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // modes runs parallel to titles, notes and icons; 0 selects the dual layout in
        // PlayerActivity rather than a tile count.
        LinearLayout page = Ui.screen(this, "Çoklu ekran"); String[] titles = {"İki Ekran", "Dört Ekran", "İkili Premium"}, notes = {"Yan yana iki yayın", "Dört yayın, ızgara düzeni", "Büyük yayın ve küçük pencere"}, icons = {"grid2", "grid4", "▣"}; int[] modes = {2, 4, 0};
        for (int i = 0; i < titles.length; i++) {
            int screens = modes[i]; LinearLayout card = Ui.row(this); Ui.pad(card, 14, 16); Ui.focus(card, Ui.SURFACE, 0);
            card.addView(Ui.icon(this, icons[i], Ui.TEAL), new LinearLayout.LayoutParams(Ui.dp(this, 30), Ui.dp(this, 30))); LinearLayout text = Ui.col(this); text.setPadding(Ui.dp(this, 14), 0, 0, 0); text.addView(Ui.bold(this, titles[i], 16, Ui.WHITE)); text.addView(Ui.text(this, notes[i], 12, Ui.MUTED)); card.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); card.addView(Ui.text(this, "›", 22, Ui.MUTED)); card.setContentDescription(titles[i]); card.setOnClickListener(v -> chooseCategory(screens)); page.addView(card); page.addView(Ui.gap(this, 10)); if (tv && i == 0) card.requestFocus();
        }
    }

    private void chooseCategory(int screens) {
        // A one-element array lets the lambda record that the loading dialog was cancelled; the
        // categories callback then only dismisses it and stops.
        final boolean[] canceled = {false}; TextView loadingText = Ui.text(this, "Kategoriler yükleniyor…", 13, Ui.MUTED); Ui.pad(loadingText, 20, 18); AlertDialog loading = new AlertDialog.Builder(this).setView(loadingText).create(); loading.setOnCancelListener(dialog -> canceled[0] = true); loading.show();
        // An error or an empty group list offers a retry that restarts the whole flow with the
        // same screen count.
        catalog.categories("live", (groups, error) -> runOnUiThread(() -> { loading.dismiss(); if (isFinishing() || isDestroyed() || canceled[0]) return; if (error != null || groups.isEmpty()) { new AlertDialog.Builder(this).setTitle("Kategoriler alınamadı").setMessage(error == null ? "Canlı yayın kategorisi bulunamadı." : error).setNegativeButton("Kapat", null).setPositiveButton("Yeniden dene", (d, w) -> chooseCategory(screens)).show(); return; }
            // Each Playback list gets its own copy of the loaded channels, so changing one list
            // leaves the other untouched.
            new CategorySheet(this, groups, "", tv, group -> catalog.loadCategory("live", group, (items, loadError) -> runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; if (loadError == null && !items.isEmpty()) { Playback.channels = new ArrayList<>(items); Playback.queue = new ArrayList<>(items); Playback.index = 0; Playback.dual = screens == 0; if (screens == 0) startActivity(new Intent(this, PlayerActivity.class)); else startActivity(new Intent(this, MultiPlayerActivity.class).putExtra("screens", screens)); } else Ui.toast(this, loadError == null ? "Bu kategoride yayın bulunamadı." : loadError); }))).show(); }));
    }
}
