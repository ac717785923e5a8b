/*
 * Searches live, movie and series catalogs for one query. Typing is debounced through a
 * main-thread handler. runSearch queues the types not yet loaded, and loadNext fetches them one at
 * a time. Each finished fetch calls filter, which matches a copy of the loaded indexes on
 * Catalog.IO and posts the lists back to render. All shared maps, sets and flags are read and
 * written on the main thread. The generation counter, and a query comparison for live items,
 * discard work that has gone stale.
 */
package com.gallatia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchActivity extends Activity {
    /**
     * TYPES and LABELS are parallel, so LABELS[i] heads TYPES[i]. This order also fixes the fetch
     * order and the section order.
     */
    private static final String[] TYPES = {"live", "movie", "series"};
    private static final String[] LABELS = {"Canlı TV", "Filmler", "Diziler"};
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, SearchIndex> catalogs = new HashMap<>();
    /**
     * runSearch adds a type to loading only when it is in neither catalogs nor errors, and a
     * finished fetch moves it out of loading into exactly one of them.
     */
    private final Map<String, String> errors = new HashMap<>();
    private final Set<String> loading = new HashSet<>();
    /**
     * Cards shown per section. Cleared on every search, so the default of 20 applies, and raised
     * by 20 per "show more".
     */
    private final Map<String, Integer> limits = new HashMap<>();
    private final Runnable search = this::runSearch;
    private EditText input;
    private LinearLayout results;
    private Catalog catalog;
    /**
     * True while a catalog request is in flight, which keeps loadNext to one request at a time.
     */
    private boolean fetching;
    /**
     * Every filter result carries the generation it started under and is dropped if the value has
     * moved on. Typing, an emptied query, each filter and destruction all bump it.
     */
    private int generation;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        catalog = new Catalog(this);
        LinearLayout screen = Ui.screen(this, "Tüm içeriklerde ara");
        LinearLayout topBar = (LinearLayout) screen.getChildAt(0);
        // Relies on Ui.screen's layout: the first child is the top bar, and that bar's second
        // child is the title.
        TextView topTitle = (TextView) topBar.getChildAt(1); topTitle.setTextSize(17f);

        LinearLayout entry = Ui.row(this);
        input = new EditText(this);
        input.setSingleLine(true);
        input.setTextSize(14f);
        input.setTextColor(Ui.WHITE);
        input.setHintTextColor(Ui.MUTED);
        input.setHint("Canlı TV, film veya dizi ara");
        input.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
        input.setBackground(Ui.bg(Ui.SURFACE, 0xFF35434A, 1, 8, this));
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        entry.addView(input, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        TextView searchButton = Ui.button(this, "Ara", Ui.SURFACE, this::submit);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(Ui.dp(this, 60), Ui.dp(this, 48));
        buttonParams.leftMargin = Ui.dp(this, 8);
        entry.addView(searchButton, buttonParams);
        screen.addView(entry);

        results = Ui.col(this);
        screen.addView(results);
        emptyPrompt();

        // Debounce typing; bumping the generation discards results of older searches.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                generation++; handler.removeCallbacks(search); handler.postDelayed(search, 350);
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        input.setOnEditorActionListener((field, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) { submit(); return true; }
            return false;
        });
        input.requestFocus();
        // Restoring the text fires onTextChanged, which schedules a search for the restored query.
        if (state != null) input.setText(state.getString("query", ""));
    }

    private void submit() {
        // Cancels the pending debounced run so the same query does not search twice.
        handler.removeCallbacks(search);
        runSearch();
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }
    private void emptyPrompt() {
        results.removeAllViews();
        TextView help = Ui.text(this, "Aktif hesabındaki tüm kategorilerde ara.", 12, Ui.MUTED);
        Ui.pad(help, 0, 14);
        results.addView(help);
    }

    private void runSearch() {
        String query = SearchMatch.normalize(input.getText().toString());
        // Bumping generation here stops a filter that is already running from drawing results over
        // the prompt.
        if (query.isEmpty()) { generation++; emptyPrompt(); return; }
        limits.clear();
        for (String type : TYPES) {
            // Loaded and failed types are not queued again. A failed type stays failed until its
            // retry button removes the error.
            if (!catalogs.containsKey(type) && !errors.containsKey(type)) loading.add(type);
        }
        loadNext();
        // Renders at once with what is already loaded, so queued sections show as loading.
        filter();
    }

    // Catalogs are fetched one type at a time.
    private void loadNext() {
        // A skipped call loses nothing: the in-flight request's completion calls loadNext again.
        if (fetching || isFinishing() || isDestroyed()
                || SearchMatch.normalize(input.getText().toString()).isEmpty()) return;
        String selected = null;
        // Takes the first queued type in TYPES order.
        for (String type : TYPES) if (loading.contains(type)) { selected = type; break; }
        if (selected == null) return;
        String type = selected;
        fetching = true;
        catalog.loadSearchCatalog(type, (items, error) -> {
            SearchIndex indexed = new SearchIndex(items);
            runOnUiThread(() -> {
                // A closing activity drops the result, and fetching stays true, so nothing further
                // is fetched.
                if (isFinishing() || isDestroyed()) return;
                fetching = false;
                loading.remove(type);
                if (error != null) errors.put(type, error);
                else catalogs.put(type, indexed);
                filter();
                // Each arrival re-filters so the new section appears, then chains to the next
                // queued type.
                loadNext();
            });
        });
    }

    private void filter() {
        // If two catalogs arrive close together, the first filter's result is dropped because the
        // second filter already took a newer generation.
        final int token = ++generation;
        final String query = SearchMatch.normalize(input.getText().toString());
        if (query.isEmpty()) { emptyPrompt(); return; }
        // The background task works on this copy, so later puts to catalogs cannot affect it; the
        // indexes themselves are only read.
        final java.util.Map<String, SearchIndex> available = new HashMap<>(catalogs);
        Catalog.IO.execute(() -> {
            Map<String, List<Catalog.Item>> filtered = new HashMap<>();
            for (String type : TYPES) {
                // Types not yet loaded get empty lists, so render always finds a list for each
                // type.
                filtered.put(type, available.containsKey(type) ? available.get(type).find(query)
                        : Collections.emptyList());
            }
            runOnUiThread(() -> {
                if (token != generation || isFinishing() || isDestroyed()) return;
                render(filtered);
            });
        });
    }
    private void render(java.util.Map<String, List<Catalog.Item>> filtered) {
        results.removeAllViews();
        for (int group = 0; group < TYPES.length; group++) {
            String type = TYPES[group];
            List<Catalog.Item> items = filtered.get(type);
            // The heading counts every match, not just the cards shown.
            TextView title = Ui.bold(this, LABELS[group] + " · " + items.size(), 14, Ui.WHITE);
            Ui.pad(title, 0, 16); results.addView(title);
            // Each section shows exactly one state, checked in this order: loading, error, no
            // results, cards.
            if (loading.contains(type)) { results.addView(Ui.text(this, "İçerikler aranıyor…", 12, Ui.MUTED)); continue; }
            if (errors.containsKey(type)) {
                results.addView(Ui.text(this, errors.get(type), 12, Ui.MUTED));
                // Removing the error lets runSearch queue this type again.
                results.addView(Ui.button(this, "Yeniden dene", Ui.SURFACE, () -> { errors.remove(type); runSearch(); }));
                continue;
            }
            if (items.isEmpty()) { results.addView(Ui.text(this, "Sonuç bulunamadı.", 12, Ui.MUTED)); continue; }

            // With 45 matches the section shows 20 cards, then 40, then all 45; the button appears
            // only while the limit is below the count.
            int limit = Math.min(limits.getOrDefault(type, 20), items.size());
            for (int i = 0; i < limit; i++) {
                Catalog.Item item = items.get(i);
                LinearLayout card = Ui.row(this);
                Ui.pad(card, 8, 6); Ui.focus(card, Ui.SURFACE, 0);
                card.setMinimumHeight(Ui.dp(this, 56));
                card.setContentDescription(item.title);
                ImageView artwork = new ImageView(this);
                artwork.setScaleType("live".equals(type) ? ImageView.ScaleType.FIT_CENTER
                        : ImageView.ScaleType.CENTER_CROP);
                Ui.image(artwork, item.poster);
                card.addView(artwork, new LinearLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 44)));
                LinearLayout copy = Ui.col(this);
                copy.setPadding(Ui.dp(this, 10), 0, 0, 0);
                TextView name = Ui.bold(this, item.title, 13, Ui.WHITE);
                name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
                copy.addView(name);
                TextView category = Ui.text(this, item.category, 10, Ui.MUTED); category.setSingleLine(true);
                copy.addView(category);
                card.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // The whole section list is passed so a live item can be played with its
                // neighbours queued.
                card.setOnClickListener(v -> open(item, items));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = Ui.dp(this, 6);
                results.addView(card, params);
            }
            if (limit < items.size()) {
                results.addView(Ui.button(this, "Daha fazla göster", Ui.SURFACE, () -> {
                    // Re-renders from the same lists without searching again; limit is this
                    // render's value.
                    limits.put(type, limit + 20); render(filtered);
                }));
            }
        }
    }

    private void open(Catalog.Item selected, List<Catalog.Item> source) {
        // Non-live items go straight to the detail screen; live items must be resolved first.
        if (!"live".equals(selected.type)) { Playback.detailItem = selected; startActivity(new Intent(this, DetailActivity.class)); return; }
        // Live items are resolved asynchronously. The result is discarded if the user typed or left
        // in the meantime; a catalog arriving meanwhile does not discard it.
        String query = input.getText().toString();
        catalog.resolve(selected, (resolved, error) -> runOnUiThread(() -> {
            if (!query.equals(input.getText().toString()) || isFinishing() || isDestroyed()) return;
            if (error != null) { Ui.toast(this, error); return; }
            Playback.queue = new ArrayList<>(source);
            // The queue copies the section with the selected item swapped for its resolved form.
            // If indexOf cannot find it, only the resolved item is queued.
            int index = Playback.queue.indexOf(selected);
            if (index >= 0) Playback.queue.set(index, resolved);
            else { Playback.queue.clear(); Playback.queue.add(resolved); index = 0; }
            Playback.index = index; Playback.dual = false;
            startActivity(new Intent(this, PlayerActivity.class));
        }));
    }

    @Override public void onSaveInstanceState(Bundle out) {
        // The saved query is restored in onCreate, which triggers a debounced search.
        out.putString("query", input.getText().toString());
        super.onSaveInstanceState(out);
    }

    @Override protected void onDestroy() {
        generation++;
        // Clears every pending handler callback, including a scheduled debounced search; the
        // generation bump above drops any filter result still in flight.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
