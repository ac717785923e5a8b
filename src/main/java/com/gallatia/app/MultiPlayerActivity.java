/*
 * Shows two or four live streams side by side, each tile backed by its own ExoPlayer, with only
 * one tile heard at a time. Tapping an empty tile or its + button opens a searchable channel
 * dialog over Playback.channels, and from there a category sheet can reload that list through
 * Catalog. A chosen item is resolved by Catalog.resolve and then played in its slot, while
 * selectAudio moves volume, audio focus handling and the highlighted border to one slot. The
 * per-slot arrays are indexed by slot number and stay parallel, and the lifecycle methods pause,
 * resume and release the players.
 */
package com.gallatia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

public final class MultiPlayerActivity extends Activity {
    /**
     * Number of tiles, fixed at 2 or 4 in onCreate; every per-slot array is allocated with this
     * length.
     */
    private int count;
    private boolean tv;
    private ExoPlayer[] players;
    private PlayerView[] videos;
    private Catalog catalog;
    /**
     * Resolved item per slot, null until a stream has been opened there; a null entry makes tile
     * taps open the chooser and makes updateLabel, selectAudio and onResume skip the slot.
     */
    private Catalog.Item[] items;
    private FrameLayout[] tiles;
    private TextView[] labels, addButtons;
    /**
     * Slot whose player has volume 1 and handles audio focus, or -1 before any stream is opened;
     * open uses -1 to give sound to the first stream.
     */
    private int audible = -1;
    private TextView audioStatus;
    /**
     * Per-slot counter raised by each open call so that only the latest resolve callback for a
     * slot is applied.
     */
    private int[] selectionRequests;

    private int dp(float v) { return Ui.dp(this, v); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); Playback.claim(this);
        // Any screens extra other than 4, including a missing one, falls back to two tiles.
        catalog = new Catalog(this); count = getIntent().getIntExtra("screens", 2) == 4 ? 4 : 2;
        // The tv flag, read from the stored mode, changes the channel list height and moves
        // initial focus for remote control.
        tv = getSharedPreferences("zeus", MODE_PRIVATE).getString("mode", "touch").equals("tv");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Keep-screen-on defaults to enabled when the preference has never been saved.
        if (getSharedPreferences("zeus", MODE_PRIVATE).getBoolean("screen_on", true)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        players = new ExoPlayer[count]; videos = new PlayerView[count]; items = new Catalog.Item[count]; tiles = new FrameLayout[count];
        labels = new TextView[count]; addButtons = new TextView[count]; selectionRequests = new int[count];
        LinearLayout page = Ui.col(this); page.setBackgroundColor(Color.BLACK); setContentView(page); fullscreen();

        LinearLayout bar = Ui.row(this); bar.setPadding(dp(10), dp(4), dp(10), dp(4));
        TextView back = Ui.button(this, "‹", Ui.SURFACE, this::finish); back.setContentDescription("Geri"); back.setMinHeight(0); bar.addView(back, new LinearLayout.LayoutParams(dp(34), dp(34)));
        TextView title = Ui.bold(this, count == 4 ? "Dört Ekran" : "İki Ekran", 15, Ui.WHITE); title.setPadding(dp(12), 0, 0, 0); bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        audioStatus = Ui.text(this, "Ses için bir ekran seç", 11, Ui.MUTED); bar.addView(audioStatus); page.addView(bar, new LinearLayout.LayoutParams(-1, dp(42)));
        // From API 28 the top bar is widened by the cutout's safe left and right insets so its
        // controls stay clear of a notch; the insets are returned unchanged so children still
        // receive them.
        page.setOnApplyWindowInsetsListener((v, inset) -> { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { DisplayCutout c = inset.getDisplayCutout(); bar.setPadding(dp(10) + (c == null ? 0 : c.getSafeInsetLeft()), dp(4), dp(10) + (c == null ? 0 : c.getSafeInsetRight()), dp(4)); } return inset; });

        LinearLayout grid = Ui.col(this); page.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        // slot keeps counting across rows: with four screens row 0 holds slots 0 and 1 and row 1
        // holds slots 2 and 3, while two screens use a single row.
        for (int row = 0, slot = 0; row < (count == 4 ? 2 : 1); row++) {
            LinearLayout r = Ui.row(this); grid.addView(r, new LinearLayout.LayoutParams(-1, 0, 1));
            for (int col = 0; col < 2; col++, slot++) {
                // Each slot gets its own player with buffer durations of 5000 ms minimum, 15000 ms
                // maximum, 1000 ms before starting and 2000 ms after a rebuffer; audio focus
                // handling is off here and is switched on for one player only in selectAudio.
                ExoPlayer p = new ExoPlayer.Builder(this).setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(5000, 15000, 1000, 2000).build())
                        .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, new DefaultHttpDataSource.Factory().setUserAgent("GallaTia/0.1 (Android)").setAllowCrossProtocolRedirects(true))))
                        .setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), false).build();
                // s is a per-iteration copy for the lambdas below, since slot itself changes;
                // every player starts muted.
                int s = slot; players[slot] = p; p.setVolume(0); FrameLayout tile = new FrameLayout(this); tiles[slot] = tile; Ui.focus(tile, 0xFF091014, 0xFF334149);
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -1, 1); tp.setMargins(dp(3), dp(3), dp(3), dp(3)); r.addView(tile, tp);
                tile.setPadding(dp(2), dp(2), dp(2), dp(2));
                // The controller is disabled and the video view is not focusable, so key focus and
                // clicks land on the tile.
                PlayerView v = new PlayerView(this); videos[slot] = v; v.setPlayer(p); v.setUseController(false); v.setFocusable(false);
                tile.addView(v, new FrameLayout.LayoutParams(-1, -1));
                TextView label = Ui.bold(this, "Ekran " + (slot + 1), 11, Ui.WHITE); labels[slot] = label; label.setPadding(dp(10), dp(6), dp(10), dp(6)); label.setBackgroundColor(0xB0090D10); label.setMaxLines(1); label.setEllipsize(TextUtils.TruncateAt.END); tile.addView(label, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
                // Centered button shown on an empty tile; open changes its text while resolving
                // and hides it once playback starts.
                TextView start = Ui.button(this, "＋  Yayın ekle", 0xDD173B3F, () -> chooseChannel(s)); addButtons[slot] = start; start.setTextSize(12); start.setMinHeight(0); tile.addView(start, new FrameLayout.LayoutParams(-2, dp(36), Gravity.CENTER));
                // Small corner button that stays visible, so the stream of a playing tile can
                // still be replaced.
                TextView replace = Ui.button(this, "＋", 0xB019242A, () -> chooseChannel(s)); replace.setMinHeight(0); replace.setContentDescription("Ekran " + (slot + 1) + " yayınını değiştir"); FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.TOP | Gravity.RIGHT); rp.setMargins(0, dp(5), dp(5), 0); tile.addView(replace, rp);
                // A tap on an empty tile opens the chooser and a tap on a playing tile moves sound
                // to it; a long press always opens the chooser.
                tile.setContentDescription("Ekran " + (slot + 1) + " — yayın ekle"); tile.setOnClickListener(view -> { if (items[s] == null) chooseChannel(s); else selectAudio(s); }); tile.setOnLongClickListener(view -> { chooseChannel(s); return true; });
                // Refreshing the label on state changes and errors lets the buffering suffix and
                // the failure text follow the player.
                p.addListener(new Player.Listener() { @Override public void onPlaybackStateChanged(int playbackState) { updateLabel(s); } @Override public void onPlayerError(PlaybackException e) { updateLabel(s); } });
            }
        }
        // On TV the first tile takes focus, so the remote can move between tiles right away.
        TextView help = Ui.text(this, "Bir ekrana dokun veya OK ile sesini seç  ·  + ile yayın değiştir", 10, Ui.MUTED); help.setGravity(Gravity.CENTER); page.addView(help, new LinearLayout.LayoutParams(-1, dp(24))); if (tv) tiles[0].requestFocus();
    }

    /**
     * Builds a dialog with a category button, a search field and a list of every title in
     * Playback.channels; picking a title opens it in the given slot.
     */
    private void chooseChannel(int slot) {
        if (Playback.channels.isEmpty()) { Ui.toast(this, "Kanal listesi bulunamadı."); return; }
        LinearLayout content = Ui.col(this); Ui.pad(content, 14, 10); EditText search = new EditText(this); search.setTextColor(Ui.WHITE); search.setHintTextColor(Ui.MUTED); search.setTextSize(13); search.setSingleLine(true); search.setHint("Kanal ara"); content.addView(search);
        // names is built in the same order as Playback.channels, and typing in the search box
        // narrows the adapter through its built-in filter.
        ListView list = new ListView(this); List<String> names = new ArrayList<>(); for (Catalog.Item item : Playback.channels) names.add(item.title); ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names); list.setAdapter(adapter); content.addView(list, new LinearLayout.LayoutParams(-1, dp(tv ? 250 : 210)));
        AlertDialog dialog = Ui.dialog(this, "Ekran " + (slot + 1) + " için yayın seç", content);
        // Inserted at index 0 so the category button sits above the search field; it closes this
        // dialog before showing categories for the same slot.
        TextView category = Ui.button(this, "‹  Kategoriler", 0xFF173B3F, () -> { dialog.dismiss(); chooseCategory(slot); }); category.setMinHeight(0); category.setTextSize(12); content.addView(category, 0, new LinearLayout.LayoutParams(-1, dp(34)));
        // After filtering, position no longer matches an index in Playback.channels, so the item
        // is found by its title; with duplicate titles the first match is opened, and the dialog
        // closes even if none matches.
        list.setOnItemClickListener((parent, view, position, id) -> { String selected = adapter.getItem(position); for (Catalog.Item item : Playback.channels) if (item.title.equals(selected)) { open(slot, item); break; } dialog.dismiss(); });
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) {} public void afterTextChanged(Editable s) {} public void onTextChanged(CharSequence seq, int start, int before, int count) { adapter.getFilter().filter(seq); } });
        // BACK goes back to the category list instead of closing the player.
        dialog.setOnKeyListener((d, keyCode, event) -> { if (keyCode == android.view.KeyEvent.KEYCODE_BACK) { if (event.getAction() == android.view.KeyEvent.ACTION_UP) { dialog.dismiss(); chooseCategory(slot); } return true; } return false; });
        // Keeps the soft keyboard hidden when the dialog appears, so it does not cover the list.
        dialog.show(); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); if (tv) list.requestFocus();
    }

    /**
     * Loads live categories, lets the user pick one in a CategorySheet, replaces Playback.channels
     * with its channels and reopens the channel chooser for the same slot. Callbacks hop to the UI
     * thread and do nothing once the activity is finishing or destroyed, and an empty category or
     * a load error only shows a toast.
     */
    private void chooseCategory(int slot) {
        catalog.categories("live", (groups, error) -> runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; if (error != null) { Ui.toast(this, error); return; }
            new CategorySheet(this, groups, "", tv, group -> catalog.loadCategory("live", group, (channels, loadError) -> runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; if (loadError == null && !channels.isEmpty()) { Playback.channels = new ArrayList<>(channels); chooseChannel(slot); } else Ui.toast(this, loadError == null ? "Kanal bulunamadı" : loadError); }))).show(); }));
    }

    private void open(int slot, Catalog.Item item) {
        // Example: picking channel A and then B quickly gives requests 1 and 2; if A's resolve
        // returns last, 1 no longer equals the counter 2 and that result is dropped, so B stays.
        int request = ++selectionRequests[slot]; addButtons[slot].setText("Açılıyor…");
        catalog.resolve(item, (resolved, error) -> runOnUiThread(() -> {
            if (isFinishing() || isDestroyed() || request != selectionRequests[slot]) return;
            // On failure the button text is restored and the slot keeps whatever it held before.
            if (error != null) { addButtons[slot].setText("＋  Yayın ekle"); Ui.toast(this, error); return; }
            // The resolved item is stored before playback starts, so tile taps switch to audio
            // selection from now on.
            items[slot] = resolved; addButtons[slot].setVisibility(View.GONE); players[slot].setMediaItem(MediaItem.fromUri(resolved.url)); players[slot].prepare(); players[slot].play();
            // The first opened stream becomes audible; later ones leave sound on the current slot,
            // while selectAudio still mutes every other player and refreshes every label.
            tiles[slot].setContentDescription("Ekran " + (slot + 1) + " — " + item.title + " — sesini seç"); selectAudio(audible < 0 ? slot : audible);
        }));
    }

    private void selectAudio(int slot) {
        // Does nothing for a slot without a stream, so sound never moves to an empty tile.
        if (items[slot] == null) return; audible = slot;
        AudioAttributes attr = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        // Every player is first muted with audio focus handling off, then only the chosen one gets
        // it on, so at most one player reacts to focus changes.
        for (ExoPlayer player : players) { player.setAudioAttributes(attr, false); player.setVolume(0); }
        players[slot].setAudioAttributes(attr, true);
        // Sets volume 1 on the chosen slot and 0 on the rest, gives its tile a teal border and the
        // others the plain one, and rewrites every label so the audio prefixes follow.
        for (int i = 0; i < count; i++) { players[i].setVolume(i == slot ? 1 : 0); Ui.focus(tiles[i], 0xFF091014, i == slot ? Ui.TEAL : 0xFF334149); updateLabel(i); }
        audioStatus.setText("Ses: Ekran " + (slot + 1));
    }

    /**
     * A player error overrides the title text until a new stream is chosen; otherwise the label
     * shows the audio prefix, the title and, only while buffering, an opening suffix. Empty slots
     * keep their default name.
     */
    private void updateLabel(int slot) { if (items[slot] == null) return; if (players[slot].getPlayerError() != null) { labels[slot].setText("Yayın açılamadı — + ile yeniden seç"); return; } labels[slot].setText((slot == audible ? "Ses  •  " : "Sessiz  •  ") + items[slot].title + (players[slot].getPlaybackState() == Player.STATE_BUFFERING ? "  ·  Açılıyor…" : "")); }

    private void fullscreen() {
        // On API 28 and up the window may draw into the cutout, using the ALWAYS mode from API 30
        // and the short-edges mode before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { WindowManager.LayoutParams a = getWindow().getAttributes(); a.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES; getWindow().setAttributes(a); }
        // Legacy flags hide the status and navigation bars with sticky immersive behavior; from
        // API 30 the insets controller below also hides them and lets a swipe reveal them briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { getWindow().setDecorFitsSystemWindows(false); WindowInsetsController controller = getWindow().getInsetsController(); if (controller != null) { controller.hide(WindowInsets.Type.systemBars()); controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); } }
    }
    /**
     * Reapplied whenever the window regains focus, for example after a dialog closes.
     */
    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) fullscreen(); }
    /**
     * Every player pauses, including those of empty slots.
     */
    @Override protected void onPause() { super.onPause(); if (players != null) for (ExoPlayer player : players) if (player != null) player.pause(); }
    /**
     * Only slots with a resolved item resume, so empty players are never told to play.
     */
    @Override protected void onResume() { super.onResume(); if (players != null) for (int i = 0; i < count; i++) if (players[i] != null && items[i] != null) players[i].play(); }
    /**
     * Each view is detached from its player before that player is released, and all of this
     * happens before super.onDestroy.
     */
    @Override protected void onDestroy() { if (players != null) for (int i = 0; i < count; i++) { if (videos[i] != null) videos[i].setPlayer(null); if (players[i] != null) players[i].release(); } super.onDestroy(); }
}
