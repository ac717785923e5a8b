/*
 * Runs the launcher: a navigation bar, a home page with a hero carousel and three horizontal rows,
 * and browse pages for live, movie and series categories. Every async callback from Catalog
 * captures the generation counter and returns early once show, loadHome, category, back or
 * onDestroy has moved it on. Per-section state lives in parallel arrays indexed by section
 * (bookmarks, chosen), and the last loaded categories and popular lists are kept in fields between
 * callbacks. Opening an item goes through the static Playback fields, read by DetailActivity or
 * PlayerActivity.
 */
package com.gallatia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Launcher: the navigation, the home screen (section 0) and browsing by category (sections 1 to
 * 3). Every async result carries the generation it started under and is dropped once it moved on.
 */
public class MainActivity extends Activity {
    /**
     * One label per navigation entry; index 4 opens LibraryActivity and never becomes the section.
     */
    private static final String[] LABELS = {"Ana Sayfa", "Canlı TV", "Filmler", "Diziler", "Listem"};
    /**
     * Indexed by section 0 to 3; the empty entry for home is never passed to browse.
     */
    private static final String[] TYPES = {"", "live", "movie", "series"};
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View[] navigation = new View[5];
    /**
     * Home has no bookmark, which is why capture only runs for sections above 0.
     */
    private final BrowseBookmark[] bookmarks = {null, new BrowseBookmark(), new BrowseBookmark(), new BrowseBookmark()};
    /**
     * The category shown in each browse section; null means the TV category grid, or that nothing
     * was chosen yet.
     */
    private final Catalog.Category[] chosen = new Catalog.Category[4];
    /**
     * Keyed "movie" and "series"; loadHome clears it before refilling it from the caches and the
     * loads.
     */
    private final Map<String, List<Catalog.Item>> popular = new HashMap<>();
    /**
     * An entry holds null when its load had no error, which fill treats as "show items".
     */
    private final Map<String, String> errors = new HashMap<>();
    private Catalog catalog;
    private boolean tv, touching;
    /** The mode and family filter that the screen was built with. */
    private String built = "";
    /**
     * limit starts at 60 and is later taken from the section's bookmark.
     */
    private int section, generation, slide, limit = 60;
    private FrameLayout content;
    private ScrollView scroll;
    private PullRefreshScrollView pull;
    private LinearLayout body, liveRow, movieRow, seriesRow;
    private RecyclerView grid;
    private HeroCarousel hero;
    /**
     * The categories of the browse section loaded last, shared by the TV grid and the category
     * sheet.
     */
    private List<Catalog.Category> categories = Collections.emptyList();
    /** Moves the hero on every 7 s while nothing touches it. */
    private final Runnable advance = new Runnable() {
        @Override public void run() {
            // The modulo wraps the last slide back to the first: with 5 slides, slide 4 moves to
            // 0.
            if (hero != null && hero.size() > 1 && !touching) showSlide((slide + 1) % hero.size(), 1);
            // The runnable posts itself again, so callers remove it before posting to keep a
            // single pending advance.
            handler.postDelayed(this, 7000);
        }
    };
    /**
     * Converts dp to pixels for this screen.
     */
    private int d(float v) { return Ui.dp(this, v); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        catalog = new Catalog(this);
        // Without an active account the screen is never built; LoginActivity takes over and this
        // one finishes.
        if (catalog.active() == null) { signIn(); return; }
        mode();
        build();
    }

    private void mode() {
        // Only the stored value "tv" selects TV mode; anything else, including no value, is touch
        // mode.
        tv = "tv".equals(getSharedPreferences("zeus", MODE_PRIVATE).getString("mode", ""));
        setRequestedOrientation(tv ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private String settings() {
        // Mode and filter joined, e.g. "tv" + true gives "tvtrue"; build stores it and onResume
        // compares against it.
        return getSharedPreferences("zeus", MODE_PRIVATE).getString("mode", "") + catalog.familyFilter();
    }

    private void signIn() {
        startActivity(new Intent(this, LoginActivity.class).putExtra("setup", true));
        finish();
    }

    @Override protected void onResume() {
        super.onResume();
        // Nothing to refresh once finish() has been called, as after signIn.
        if (isFinishing()) return;
        // Accounts changed elsewhere (Accounts, pairing): a new Catalog and a rebuilt screen.
        boolean accountsChanged = !catalog.accountsUnchanged();
        if (accountsChanged) catalog = new Catalog(this);
        if (catalog.active() == null) { signIn(); return; }
        // A mode or family filter changed in Settings: the current section again, in that mode.
        if (accountsChanged || !built.equals(settings())) { mode(); build(); }
        // Removing first keeps one advance chain however often the screen resumes.
        handler.removeCallbacks(advance); handler.postDelayed(advance, 7000);
    }

    @Override protected void onPause() {
        // Saves the browse position before leaving, so it can be restored on return.
        capture();
        handler.removeCallbacks(advance);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Moving the generation makes every callback still in flight return without touching the
        // views.
        generation++;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** A bottom bar on touch, a left column on TV, around the current section. */
    private void build() {
        // Recorded first so onResume can tell whether Settings changed the mode or filter since
        // this build.
        built = settings();
        LinearLayout root = tv ? Ui.row(this) : Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        content = new FrameLayout(this);
        LinearLayout bar = tv ? Ui.col(this) : Ui.row(this);
        if (tv) Ui.pad(bar, 10, 24);
        for (int i = 0; i < navigation.length; i++) {
            int index = i;
            navigation[i] = Ui.navigation(this, i, LABELS[i], i == section, tv, () -> navigate(index));
            // A generated id lets the hero and the TV category grid name this entry as a focus
            // target.
            navigation[i].setId(View.generateViewId());
            bar.addView(navigation[i], tv ? new LinearLayout.LayoutParams(-1, d(52)) : new LinearLayout.LayoutParams(0, d(58), 1));
        }
        // TV puts a 180 dp column at the left of the content; touch puts a wrap-height bar under
        // it.
        if (tv) { root.addView(bar, new LinearLayout.LayoutParams(d(180), -1)); root.addView(content, new LinearLayout.LayoutParams(0, -1, 1)); }
        else { root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1)); root.addView(bar, new LinearLayout.LayoutParams(-1, -2)); }
        setContentView(root);
        Ui.transparentStatus(this, root, root);
        // The section survives rebuilds, so a mode or account change shows the same section again.
        show(section);
    }

    private void navigate(int index) {
        // Keeping index 4 out of show keeps section within 0 to 3, the range of TYPES and
        // bookmarks.
        if (index == 4) library(); else show(index);
    }

    private void show(int index) {
        // Captured while section and scroll still point at the old page, before the views are
        // dropped.
        capture();
        // Drops every pending callback of the old page, such as a category load still running.
        generation++;
        // The old entry is unselected before section changes, because both calls index navigation
        // by section.
        Ui.selectNavigation(navigation[section], false, tv);
        section = index;
        Ui.selectNavigation(navigation[section], true, tv);
        content.removeAllViews();
        // scroll and body are not cleared here; home and browse assign them again.
        hero = null; pull = null; grid = null;
        if (section == 0) home(); else browse(TYPES[section]);
    }

    /** Remembers where the user was in a browse section. */
    private void capture() {
        if (section > 0 && scroll != null) bookmarks[section].capture(scroll, body, null, grid, limit);
    }

    private void home() {
        LinearLayout page = Ui.col(this);
        LinearLayout header = Ui.row(this);
        Ui.pad(header, 14, 8);
        header.addView(Ui.bold(this, "ZEUS STREAM", 17, Ui.WHITE), new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(Ui.button(this, "⌕", 0, () -> startActivity(new Intent(this, SearchActivity.class))));
        View account = Ui.icon(this, "account", Ui.WHITE);
        Ui.focus(account, 0, 0);
        account.setContentDescription("Hesaplar");
        // Picking another account selects it and rebuilds the whole screen for that account.
        account.setOnClickListener(v -> AccountSwitcher.show(this, v, catalog.accounts,
                catalog.accounts.indexOf(catalog.active()), i -> { catalog.select(i); build(); },
                () -> startActivity(new Intent(this, AccountsActivity.class))));
        header.addView(account, new LinearLayout.LayoutParams(d(40), d(40)));
        if (tv) {
            TextView refresh = Ui.button(this, "↻", 0, this::refresh);
            refresh.setContentDescription("Yenile");
            header.addView(refresh);
        }
        header.addView(Ui.button(this, "⚙", 0, () -> startActivity(new Intent(this, SettingsActivity.class))));
        hero = new HeroCarousel(this, tv, item -> open(item, null), this::library);
        HeroSwipeLayout swipe = new HeroSwipeLayout(this, new HeroSwipeLayout.Listener() {
            @Override public boolean canSwipe() { return hero.size() > 1; }
            // Each touch restarts the 7 s wait, so the carousel never advances right after a
            // swipe.
            @Override public void onTouching(boolean now) {
                touching = now;
                handler.removeCallbacks(advance); handler.postDelayed(advance, 7000);
            }
            // Adding the size keeps the index non-negative: at slide 0 of 5, a swipe of -1 gives
            // (0 - 1 + 5) % 5 = 4.
            @Override public void onSwipe(int direction) { showSlide((slide + direction + hero.size()) % hero.size(), direction); }
        });
        swipe.addView(hero, new FrameLayout.LayoutParams(-1, -1));
        swipe.addView(header, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        swipe.excludeHeader(header);
        if (tv) hero.setMenuFocusTarget(navigation[0].getId());
        page.addView(swipe, new LinearLayout.LayoutParams(-1, d(tv ? 360 : 440)));
        liveRow = row(page, "Canlı TV");
        movieRow = row(page, "Popüler filmler");
        seriesRow = row(page, "Popüler diziler");
        page.addView(Ui.gap(this, 24));
        // Touch gets a pull-to-refresh scroll view that calls refresh; TV has the header button
        // instead and leaves pull null.
        scroll = tv ? new ScrollView(this) : (pull = new PullRefreshScrollView(this, this::refresh));
        if (pull != null) pull.setIndicatorTop(d(56));
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(page);
        content.addView(scroll);
        loadHome();
    }

    private void refresh() {
        if (pull != null) pull.startRefreshing();
        // The catalog is invalidated before the reload, so the loads go back to the provider
        // instead of reusing what it holds.
        catalog.invalidate();
        loadHome();
    }

    private void library() { startActivity(new Intent(this, LibraryActivity.class).putExtra("kind", "favorites")); }

    private LinearLayout row(LinearLayout page, String title) {
        TextView heading = Ui.bold(this, title, 16, Ui.WHITE);
        heading.setPadding(d(16), d(18), d(16), d(8));
        page.addView(heading);
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.TOP);
        row.setPadding(d(12), 0, d(12), 0);
        row.addView(Ui.text(this, "Yükleniyor…", 12, Ui.MUTED));
        strip.addView(row);
        page.addView(strip);
        return row;
    }

    /** Cached rows at once, then the loads; the pull indicator ends when all three have ended. */
    private void loadHome() {
        // A new token drops the callbacks of any earlier home load, e.g. a refresh started while
        // loads are running.
        int token = ++generation;
        // Three loads (live, movie, series) must end before the pull indicator stops; arrays let
        // the lambdas change the counts.
        int[] pending = {3};
        boolean[] failed = {false};
        popular.clear(); errors.clear();
        List<Catalog.Item> live = catalog.peekHomeLive();
        if (live != null) fill(liveRow, live, null, true, false);
        for (String type : new String[] {"movie", "series"}) {
            List<Catalog.Item> cached = catalog.peekPopular(type);
            if (cached != null) popular.put(type, cached);
        }
        // Rendering only with cached data avoids replacing the hero with the library prompt before
        // any load has answered.
        if (!popular.isEmpty()) renderPopular();
        catalog.homeLive((items, error) -> runOnUiThread(() -> {
            if (token != generation || isFinishing() || isDestroyed()) return;
            fill(liveRow, items, error, true, false);
            loaded(pending, failed, error);
        }));
        for (String type : new String[] {"movie", "series"}) {
            // A popular load may answer more than once; each answer re-renders, and only the one
            // marked complete counts as ended.
            catalog.homePopular(type, (items, error, complete) -> runOnUiThread(() -> {
                if (token != generation || isFinishing() || isDestroyed()) return;
                popular.put(type, items); errors.put(type, error);
                renderPopular();
                if (complete) loaded(pending, failed, error);
            }));
        }
    }

    private void loaded(int[] pending, boolean[] failed, String error) {
        // Any failure sticks: if live fails and both popular loads succeed, the indicator still
        // ends with failed set to true.
        failed[0] |= error != null;
        if (--pending[0] == 0 && pull != null) pull.finishRefreshing(failed[0]);
    }

    /** Slides from both popular lists; each row leaves out the items already on a slide. */
    private void renderPopular() {
        List<Catalog.Item> movies = popular.getOrDefault("movie", Collections.emptyList());
        List<Catalog.Item> series = popular.getOrDefault("series", Collections.emptyList());
        List<Catalog.Item> all = new ArrayList<>(movies);
        all.addAll(series);
        // One day value is used for both the slides and the rows, so the rows leave out exactly
        // the items on the slides.
        long day = DailyDiscovery.day();
        List<Catalog.Item> slides = DailyDiscovery.hero(all, day);
        if (slides.isEmpty()) hero.showLibrary(this::library);
        else {
            // A tapped indicator slides forward when it is at or after the current slide and
            // backward otherwise.
            hero.setSlides(slides, i -> showSlide(i, i >= slide ? 1 : -1));
            // Each render starts over at the first slide, since the popular lists may have just
            // changed.
            slide = 0;
            hero.show(0, 1, false);
        }
        fill(movieRow, DailyDiscovery.row(movies, slides, day), errors.get("movie"), false, true);
        fill(seriesRow, DailyDiscovery.row(series, slides, day), errors.get("series"), false, true);
    }

    private void showSlide(int index, int direction) {
        slide = index;
        hero.show(index, direction, true);
    }

    private void fill(LinearLayout row, List<Catalog.Item> items, String error, boolean wide, boolean rank) {
        row.removeAllViews();
        if (error != null) { row.addView(Ui.text(this, error, 12, Ui.MUTED)); return; }
        for (int i = 0; i < items.size(); i++) {
            // Rank badges go before the first ten tiles; the tenth (i = 9) gets 68 dp instead of
            // 44 for its two digits.
            if (rank && i < 10) row.addView(Ui.rank(this, i + 1), new LinearLayout.LayoutParams(d(i < 9 ? 44 : 68), d(150)));
            // Wide tiles (live channels) are 150 dp, poster tiles 104 dp.
            row.addView(tile(items.get(i), items, wide), new LinearLayout.LayoutParams(d(wide ? 150 : 104), -2));
        }
    }

    private View tile(Catalog.Item item, List<Catalog.Item> items, boolean wide) {
        LinearLayout tile = Ui.col(this);
        Ui.pad(tile, 4, 4);
        Ui.mediaFocus(tile);
        ImageView poster = Ui.poster(this, wide);
        // Wide tiles show the whole image; narrow posters are cropped to fill their frame.
        poster.setScaleType(wide ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        Ui.image(poster, item.poster);
        tile.addView(poster, new LinearLayout.LayoutParams(-1, -2));
        TextView title = Ui.text(this, item.title, 11, Ui.WHITE);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, d(5), 0, 0);
        tile.addView(title);
        tile.setContentDescription(item.title);
        BrowseBookmark.tag(tile, "item:" + ItemIdentity.key(item));
        // The full list is passed, so a channel's queue also holds items beyond the shown limit.
        tile.setOnClickListener(v -> open(item, items));
        return tile;
    }

    /** A channel plays with its list as the queue; a movie or series opens its detail. */
    private void open(Catalog.Item item, List<Catalog.Item> items) {
        if (!"live".equals(item.type)) { Playback.detailItem = item; startActivity(new Intent(this, DetailActivity.class)); return; }
        // The token is read without moving it, so any later navigation drops this resolve.
        int token = generation;
        catalog.resolve(item, (resolved, error) -> runOnUiThread(() -> {
            if (token != generation || isFinishing() || isDestroyed()) return;
            if (error != null) { Ui.toast(this, error); return; }
            int index = items.indexOf(item);
            Playback.queue = new ArrayList<>(items);
            // Only the tapped channel is replaced with its resolved form; the rest of the queue
            // keeps the listed items.
            Playback.queue.set(index, resolved);
            // Playback.channels gets its own copy of the queue.
            Playback.channels = new ArrayList<>(Playback.queue);
            Playback.index = index; Playback.dual = false;
            startActivity(new Intent(this, PlayerActivity.class));
        }));
    }

    private void browse(String type) {
        // Uses the generation that show has just raised.
        int token = generation;
        LinearLayout page = Ui.col(this);
        Ui.pad(page, 16, 14);
        page.addView(Ui.bold(this, LABELS[section], 23, Ui.WHITE));
        page.addView(Ui.gap(this, 12));
        body = Ui.col(this);
        body.addView(Ui.text(this, "Kategoriler yükleniyor…", 12, Ui.MUTED));
        page.addView(body);
        scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(page);
        content.addView(scroll);
        catalog.categories(type, (loaded, error) -> runOnUiThread(() -> {
            if (token != generation || isFinishing() || isDestroyed()) return;
            // An error and an empty list both show the retry view; retry runs the whole section
            // again.
            if (error != null || loaded.isEmpty()) { problem(error, () -> show(section)); return; }
            categories = loaded;
            // The category chosen before, matched by id, else the first on touch and the grid on TV.
            Catalog.Category pick = tv ? null : loaded.get(0);
            // Every category is checked, so a remembered id wins over the default pick.
            for (Catalog.Category category : loaded)
                if (chosen[section] != null && category.id.equals(chosen[section].id)) pick = category;
            if (pick == null) categoryGrid(type, null); else category(type, pick);
        }));
    }

    private void problem(String error, Runnable retry) {
        body.removeAllViews();
        body.addView(Ui.text(this, error == null ? "Bu kategoride içerik bulunamadı." : error, 13, Ui.MUTED));
        body.addView(Ui.gap(this, 10));
        body.addView(Ui.button(this, "Yeniden dene", Ui.SURFACE, retry));
    }

    /** TV: three columns of categories; back from a category focuses it here again. */
    private void categoryGrid(String type, Catalog.Category from) {
        // null here is what onBackPressed reads as "already on the grid".
        chosen[section] = null;
        body.removeAllViews();
        grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setNestedScrollingEnabled(false);
        TvCategoryAdapter adapter = new TvCategoryAdapter(this, categories, "live".equals(type),
                navigation[section].getId(), category -> { bookmarks[section] = new BrowseBookmark(); category(type, category); });
        grid.setAdapter(adapter);
        body.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        if (from != null) {
            int position = adapter.positionOf("category:" + from.id);
            // Posted so the grid has laid out its tiles before the one at position is looked up.
            grid.post(() -> {
                View tile = grid == null ? null : grid.getLayoutManager().findViewByPosition(position);
                if (tile != null) tile.requestFocus();
            });
        } else restore();
    }

    private void restore() {
        int token = generation;
        BrowseBookmark bookmark = bookmarks[section];
        if (grid != null && bookmark.gridState != null) grid.getLayoutManager().onRestoreInstanceState(bookmark.gridState);
        // The supplier lets the bookmark give up if the page has moved on before it finishes.
        bookmark.restore(scroll, body, tv, () -> token == generation);
    }

    private void category(String type, Catalog.Category category) {
        // Raised so an earlier category's load returns without filling this page.
        int token = ++generation;
        chosen[section] = category;
        grid = null;
        body.removeAllViews();
        if (tv) body.addView(Ui.bold(this, category.name, 16, Ui.TEAL));
        else body.addView(Ui.button(this, category.name, Ui.SURFACE, () -> new CategorySheet(this, categories, category.name, false,
                next -> { bookmarks[section] = new BrowseBookmark(); category(type, next); }).show()));
        body.addView(Ui.gap(this, 12));
        LinearLayout holder = Ui.col(this);
        holder.addView(Ui.text(this, "Yükleniyor…", 12, Ui.MUTED));
        body.addView(holder);
        catalog.loadCategory(type, category, (items, error) -> runOnUiThread(() -> {
            if (token != generation || isFinishing() || isDestroyed()) return;
            if (error != null || items.isEmpty()) { problem(error, () -> category(type, category)); return; }
            // The bookmark's limit brings back earlier "Daha fazla göster" presses, so the
            // restored position can be reached.
            limit = bookmarks[section].limit;
            tiles(holder, items, "live".equals(type));
            restore();
        }));
    }

    /** A grid of the first `limit` items; each "Daha fazla göster" adds 60. */
    private void tiles(LinearLayout holder, List<Catalog.Item> items, boolean wide) {
        holder.removeAllViews();
        // Live tiles take 4 columns on TV and 2 on touch; posters take 6 and 3.
        int columns = wide ? (tv ? 4 : 2) : (tv ? 6 : 3);
        LinearLayout line = null;
        for (int i = 0; i < Math.min(limit, items.size()); i++) {
            // i starts at 0, so a line always exists before the first tile is added.
            if (i % columns == 0) {
                line = Ui.row(this);
                line.setGravity(Gravity.TOP);
                // The weight sum keeps a short last line's tiles the same width as a full line's.
                line.setWeightSum(columns);
                holder.addView(line);
            }
            line.addView(tile(items.get(i), items, wide), new LinearLayout.LayoutParams(0, -2, 1));
        }
        // Each press rebuilds the holder from scratch with 60 more items: 60 then 120, until all
        // fit.
        if (limit < items.size()) holder.addView(Ui.button(this, "Daha fazla göster", Ui.SURFACE, () -> {
            limit += 60;
            tiles(holder, items, wide);
        }));
    }

    @Override public void onBackPressed() {
        // On TV, back inside a category drops its pending load and returns to the grid with that
        // category focused.
        if (tv && section > 0 && chosen[section] != null) { generation++; categoryGrid(TYPES[section], chosen[section]); return; }
        super.onBackPressed();
    }
}
