/*
 * Shows the detail page for the item handed over in Playback.detailItem and starts playback from
 * it. onCreate builds the view tree with render(), then fills text and episodes from asynchronous
 * Catalog callbacks. Both callbacks return to the UI thread and are dropped once the activity is
 * finishing. render() throws away and rebuilds the whole tree, including on configuration changes.
 * Fields that outlive a rebuild keep scroll and focus across the rebuild and across a trip to
 * PlayerActivity: the episode list, the expanded season keys and the BrowseBookmark. The activity
 * passes its play queue to PlayerActivity through Playback's static fields.
 */
package com.gallatia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* Movie/series detail screen. */
public class DetailActivity extends Activity {

    /**
     * item comes from Playback.detailItem rather than the Intent, so onCreate finishes at once
     * when it is null.
     */
    private Catalog catalog; private Library library; private Catalog.Item item;
    private boolean tv;
    private ImageView backdrop;
    private TextView metadata, description, credits, action;
    private LinearLayout seasons, page;
    private LinearLayout details;
    private ScrollView scroll;
    /**
     * Keys of the seasons shown open. It is kept outside render() so open seasons survive rebuilds
     * and returns from the player.
     */
    private final Set<String> expanded = new HashSet<>();
    /**
     * Generation counter for restorePosition: a pending restore is applied only if no newer
     * restore or key press has bumped this value since.
     */
    private int restoreRequest;
    private final BrowseBookmark bookmark = new BrowseBookmark();
    /**
     * Converts dp to pixels for this activity's display.
     */
    private int d(float v) { return Ui.dp(this, v); }

    private List<Catalog.Item> episodes = new ArrayList<>();
    /**
     * Set by play() so that onResume knows to refocus the played episode and restore the scroll
     * position.
     */
    private boolean returningFromPlayer;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        item = Playback.detailItem;
        if (item == null) { finish(); return; }
        catalog = new Catalog(this); library = new Library(this);
        tv = getSharedPreferences("zeus", MODE_PRIVATE).getString("mode", "touch").equals("tv");
        if (tv) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        render();
        // The callback ignores its arguments and just rereads item through updateInfo(), so the
        // text shown is whatever item holds when the call completes.
        catalog.info(item, (full, err) -> runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            updateInfo();
        }));
        if (item.type.equals("series")) {
            catalog.episodes(item, (eps, err) -> runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                episodes = new ArrayList<>(eps); renderSeasons(err);
                // The button was built disabled with a loading label, and only becomes playable
                // here when at least one episode exists.
                action.setText(episodes.isEmpty() ? "Bölüm bulunamadı" : "▶  İlk bölümü izle");
                action.setEnabled(!episodes.isEmpty());
            }));
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        // The bookmark has to be captured before render() replaces scroll and page, because it
        // reads the old views.
        bookmark.capture(scroll, page, null, null, 60);
        super.onConfigurationChanged(newConfig);
        render();
        // render() makes an empty seasons container, so the episode list is redrawn only if
        // episodes already loaded; otherwise the pending callback fills it.
        if (!episodes.isEmpty()) renderSeasons(null);
        restorePosition();
    }

    private void render() {
        // TV mode always counts as wide; on touch devices wide means a screen width over 600dp,
        // which widens padding, poster and title size.
        boolean wide = tv || getResources().getConfiguration().screenWidthDp > 600;
        // page
        scroll = new ScrollView(this); scroll.setBackgroundColor(Ui.BG);
        scroll.setVerticalScrollBarEnabled(false);
        page = Ui.col(this); scroll.addView(page); setContentView(scroll);

        // hero with backdrop
        FrameLayout hero = new FrameLayout(this);
        backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(backdrop, new FrameLayout.LayoutParams(-1,-1));
        View shade = new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x90090D10, 0x95090D10, Ui.BG}));
        hero.addView(shade, new FrameLayout.LayoutParams(-1,-1));
        LinearLayout heroCopy = Ui.col(this);
        heroCopy.setPadding(d(wide ? 32 : 20), d(86), d(wide ? 32 : 20), d(12));

        // poster + meta
        LinearLayout info = Ui.row(this); info.setGravity(Gravity.TOP);
        ImageView poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The poster is drawn at a 2:3 ratio, for example 142 by 213 dp when wide.
        Ui.rounded(poster, 12); Ui.image(poster, item.poster);
        info.addView(poster, new LinearLayout.LayoutParams(d(wide?142:112), d(wide?213:168)));
        LinearLayout labels = Ui.col(this); labels.setPadding(d(wide?24:16), 0, 0, 0);
        labels.addView(Ui.text(this, item.type.equals("series") ? "DİZİ" : "FİLM", 10, Ui.TEAL));
        labels.addView(Ui.gap(this, 8));
        TextView title = Ui.bold(this, item.title, wide ? 30 : 22, Ui.WHITE); labels.addView(title);
        labels.addView(Ui.gap(this, 12));
        SharedPreferences prefs = getSharedPreferences("zeus", MODE_PRIVATE);
        // The rating chip shows only when the show_ratings preference, which defaults to true, is
        // on and the item has a rating.
        if (prefs.getBoolean("show_ratings", true) && !item.rating.isEmpty()) {
            TextView rating = Ui.bold(this, "★  " + item.rating, 13, 0xFF111111);
            Ui.pad(rating, 10, 6); rating.setBackground(Ui.bg(0xFFFFD25A, 0,0,6,this));
            labels.addView(rating, new LinearLayout.LayoutParams(-2,-2));
            labels.addView(Ui.gap(this, 12));
        }
        metadata = Ui.text(this, "", 13, 0xFFC0C5CA); metadata.setLineSpacing(d(4), 1);
        labels.addView(metadata); info.addView(labels, new LinearLayout.LayoutParams(0, -2, 1)); heroCopy.addView(info);
        heroCopy.addView(Ui.gap(this, 26));

        // A series plays its first loaded episode with all episodes as the queue; a movie plays
        // alone as a one-item queue. The series branch does nothing while the list is empty.
        action = Ui.button(this, item.type.equals("series") ? "Bölümler yükleniyor…" : "▶  İzle", Ui.PURPLE, () -> {
            if (item.type.equals("series")) { if (!episodes.isEmpty()) play(episodes.get(0), episodes); }
            else play(item, Collections.singletonList(item));
        });
        // Running again after a rotation, this keeps the label and enabled state matching episodes
        // that have already loaded.
        if (item.type.equals("series")) { action.setEnabled(!episodes.isEmpty()); if (!episodes.isEmpty()) action.setText("▶  İlk bölümü izle"); }
        // The tag lets BrowseBookmark find this button again after a rebuild.
        BrowseBookmark.tag(action, "play");
        LinearLayout actions = Ui.row(this);
        actions.addView(action, new LinearLayout.LayoutParams(0, d(42), 1));
        TextView favorite = Ui.button(this, "heart", Ui.SURFACE, () -> {});
        favorite.setTextColor(library.favorite(item) ? Ui.TEAL : Ui.WHITE);
        favorite.setContentDescription("Favorilere ekle veya çıkar");
        // library.toggle returns the new favorite state, which sets the heart color directly.
        favorite.setOnClickListener(v -> { boolean fav = library.toggle(item); favorite.setTextColor(fav ? Ui.TEAL : Ui.WHITE); });
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(d(42), d(42)); fp.leftMargin = d(8);
        actions.addView(favorite, fp); heroCopy.addView(actions);
        hero.addView(heroCopy, new FrameLayout.LayoutParams(-1,-2));
        TextView back = Ui.button(this, "‹", 0x852B3034, this::finish); back.setContentDescription("Geri");
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(d(38), d(38), Gravity.TOP | Gravity.LEFT);
        bp.setMargins(d(wide?32:18), d(16), 0, 0); hero.addView(back, bp);
        page.addView(hero, new LinearLayout.LayoutParams(-1, -2));

        details = Ui.col(this); Ui.pad(details, wide?32:20, 16); page.addView(details);
        description = Ui.text(this, "", 15, 0xFFBCC3C9); description.setLineSpacing(d(5), 1);
        details.addView(description);
        credits = Ui.text(this, "", 13, Ui.MUTED); credits.setLineSpacing(d(5), 1);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = d(18);
        details.addView(credits, cp); seasons = Ui.col(this); details.addView(seasons); details.addView(Ui.gap(this, 30));
        // Called here so a rebuilt tree shows the text already fetched and not empty fields.
        updateInfo();
        if (!tv) Ui.transparentStatus(this, scroll, heroCopy, back);
        // In TV mode the play button takes the initial focus so remote navigation starts there.
        if (tv) action.requestFocus();
    }

    private void updateInfo() {
        // Falls back to the poster when the item has no backdrop.
        Ui.heroImage(backdrop, item.backdrop.isEmpty() ? item.poster : item.backdrop);
        List<String> meta = new ArrayList<>();
        if (!item.year.isEmpty()) meta.add(item.year);
        if (!item.duration.isEmpty()) meta.add(item.duration);
        // The third part is always present, using genre or else category. Year "2020", empty
        // duration and genre "Drama" give "2020  •  Drama".
        meta.add(item.genre.isEmpty() ? item.category : item.genre);
        metadata.setText(TextUtils.join("  •  ", meta));
        description.setText(item.plot); description.setVisibility(item.plot.isEmpty() ? View.GONE : View.VISIBLE);
        List<String> people = new ArrayList<>();
        if (!item.director.isEmpty()) people.add("Yönetmen: " + item.director);
        if (!item.cast.isEmpty()) people.add("Oyuncular: " + item.cast);
        // Director and cast go on separate lines, and the block is hidden when neither is known.
        credits.setText(TextUtils.join("\n", people)); credits.setVisibility(people.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void renderSeasons(String err) {
        seasons.removeAllViews(); seasons.addView(Ui.gap(this, 26));
        seasons.addView(Ui.bold(this, "Bölümler", 23, Ui.WHITE)); seasons.addView(Ui.gap(this, 16));
        // A load error takes priority over the empty message, and in both cases no season groups
        // are drawn.
        if (err != null || episodes.isEmpty()) { seasons.addView(Ui.text(this, err == null ? "Bölüm bulunamadı." : err, 14, Ui.MUTED)); return; }
        Map<String, List<Catalog.Item>> groups = new LinkedHashMap<>();
        // LinkedHashMap keeps seasons in the order their first episode appears in the list,
        // grouped by each episode's category.
        for (Catalog.Item e : episodes) groups.computeIfAbsent(e.category, k -> new ArrayList<>()).add(e);
        // With nothing expanded yet, the first season opens by default. Later calls keep whatever
        // the user opened or closed.
        if (expanded.isEmpty() && !groups.isEmpty()) expanded.add(groups.keySet().iterator().next());
        for (Map.Entry<String, List<Catalog.Item>> g : groups.entrySet()) {
            LinearLayout rows = Ui.col(this); rows.setVisibility(expanded.contains(g.getKey()) ? View.VISIBLE : View.GONE);
            // The toggle only flips visibility of this season's rows, without rebuilding the list.
            TextView season = Ui.button(this, g.getKey() + "   ·   " + g.getValue().size() + " bölüm   ⌄", Ui.SURFACE, () -> {
                if (expanded.contains(g.getKey())) expanded.remove(g.getKey()); else expanded.add(g.getKey());
                rows.setVisibility(expanded.contains(g.getKey()) ? View.VISIBLE : View.GONE);
            }); BrowseBookmark.tag(season, "season:" + g.getKey());
            seasons.addView(season, new LinearLayout.LayoutParams(-1, d(44)));
            for (Catalog.Item ep : g.getValue()) {
                // Row tags built from ItemIdentity.key let the bookmark refocus the same episode
                // after seasons are redrawn.
                LinearLayout row = Ui.row(this); Ui.pad(row, 10, 10); Ui.focus(row, Ui.BG, 0); BrowseBookmark.tag(row, "item:" + ItemIdentity.key(ep));
                row.addView(Ui.text(this, "▶   " + ep.title, 13, Ui.WHITE), new LinearLayout.LayoutParams(0,-2,1));
                if (library.watched(ep)) {
                    row.addView(Ui.icon(this, "eye", Ui.TEAL), new LinearLayout.LayoutParams(d(16), d(16)));
                    row.addView(Ui.text(this, "  İzlendi", 10, Ui.TEAL));
                }
                row.setContentDescription(ep.title + (library.watched(ep) ? " — İzlendi" : ""));
                // The position is captured with this row as the anchor before leaving, so
                // returning can restore it. The whole episode list becomes the queue.
                row.setOnClickListener(v -> { bookmark.capture(scroll, page, row, null, 60); play(ep, episodes); }); rows.addView(row,new LinearLayout.LayoutParams(-1,-2));
                // Long press flips the watched flag and redraws all seasons to update the marks,
                // then restores the position captured just before.
                row.setOnLongClickListener(v -> { bookmark.capture(scroll, page, row, null, 60); library.watched(ep, !library.watched(ep)); renderSeasons(null); restorePosition(); return true; });
            }
            seasons.addView(rows); seasons.addView(Ui.gap(this, 10));
        }
    }

    /**
     * After the player returns, the episode it was on when closed is focused and its season
     * expanded, provided that episode belongs to this series and Playback.index is within the
     * queue. The seasons are redrawn on every resume once episodes exist, so watched marks stay
     * current. The library and seasons null checks cover a resume after onCreate finished early.
     */
    @Override protected void onResume() { super.onResume(); if (library != null && seasons != null && !episodes.isEmpty()) { if (returningFromPlayer && !Playback.queue.isEmpty() && Playback.index >= 0 && Playback.index < Playback.queue.size()) { Catalog.Item playing = Playback.queue.get(Playback.index); if (ItemIdentity.indexOf(episodes, playing) >= 0) { bookmark.focusKey = "item:" + ItemIdentity.key(playing); expanded.add(playing.category); } } renderSeasons(null); } if (returningFromPlayer) { returningFromPlayer = false; restorePosition(); } }
    /**
     * Each call takes a new request number. The bookmark's check then accepts the restore only
     * while that number is still the latest and the activity is alive.
     */
    private void restorePosition() { int request = ++restoreRequest; bookmark.restore(scroll, page, tv, () -> request == restoreRequest && !isFinishing() && !isDestroyed()); }
    @Override protected void onPause() { bookmark.capture(scroll, page, null, null, 60); super.onPause(); }
    /**
     * Any key press bumps the counter, cancelling a pending restore so it cannot move focus away
     * from where the user is navigating.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) { if (event.getAction() == KeyEvent.ACTION_DOWN) restoreRequest++; return super.dispatchKeyEvent(event); }

    private void play(Catalog.Item selected, List<Catalog.Item> queue) {
        // Episodes are skipped here because their row handlers already captured with the row as
        // anchor. Others capture with the play button as anchor.
        if (!selected.type.equals("episode")) bookmark.capture(scroll, page, action, null, 60);
        returningFromPlayer = true;
        // The queue is copied so later changes to episodes don't affect the player. If selected is
        // not found, indexOf gives -1, which becomes index 0.
        Playback.queue = new ArrayList<>(queue); Playback.index = Math.max(0, Playback.queue.indexOf(selected)); Playback.dual = false;
        startActivity(new Intent(this, PlayerActivity.class));
    }
}
