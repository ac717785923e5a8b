/*
 * Adapts a list of categories into fixed-height tiles for a TV grid, each with a folder icon, a
 * one-line name and a count line. Binding fills the text, tags the tile with the key "category:"
 * plus the id, and sends clicks to the Select callback. positionOf searches for that same key to
 * find the tile's position again. Tiles in the leftmost column of a three-wide grid send Left
 * focus to the menu view, and recycled tiles are returned to neutral scale and elevation.
 */
package com.gallatia.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** Category tiles for the TV browse grid. */
final class TvCategoryAdapter extends RecyclerView.Adapter<TvCategoryAdapter.Tile> {
    /**
     * Callback invoked with the bound category when a tile is clicked.
     */
    interface Select { void open(Catalog.Category category); }
    private final Context context;
    private final List<Catalog.Category> categories;
    /**
     * Switches the count wording between channels (live) and general content.
     */
    private final boolean live;
    /**
     * View id of the menu that receives focus on Left from the leftmost column.
     */
    private final int menuId;
    private final Select select;

    TvCategoryAdapter(Context context, List<Catalog.Category> categories, boolean live, int menuId, Select select) {
        this.context = context;
        this.categories = categories;
        this.live = live;
        this.menuId = menuId;
        this.select = select;
    }

    /**
     * The name and count views are kept in the holder, so binding updates them without searching
     * the view tree.
     */
    @Override public Tile onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout tile = Ui.row(context);
        tile.setPadding(Ui.dp(context, 12), Ui.dp(context, 10), Ui.dp(context, 10), Ui.dp(context, 10));
        Ui.focus(tile, 0xFF141719, 0xFF2B3034);
        tile.addView(Ui.icon(context, "folder", Ui.TEAL), new LinearLayout.LayoutParams(Ui.dp(context, 22), Ui.dp(context, 22)));
        LinearLayout labels = Ui.col(context);
        labels.setPadding(Ui.dp(context, 10), 0, 0, 0);
        TextView name = Ui.bold(context, "", 13, Ui.WHITE);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        TextView count = Ui.text(context, "", 10, Ui.MUTED);
        labels.addView(name);
        labels.addView(count);
        tile.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        // Tiles fill the column width at 60dp high, with 3dp side margins and an 8dp bottom gap
        // between rows.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, Ui.dp(context, 60));
        params.setMargins(Ui.dp(context, 3), 0, Ui.dp(context, 3), Ui.dp(context, 8));
        tile.setLayoutParams(params);
        return new Tile(tile, name, count);
    }

    @Override public void onBindViewHolder(Tile holder, int position) {
        Catalog.Category category = categories.get(position);
        holder.title.setText(category.name);
        // A negative count means the count is unknown, and an "open" prompt is shown instead; for
        // example, count 12 with live set shows "12 kanal".
        holder.subtitle.setText(category.count < 0 ? (live ? "Kanalları aç" : "İçerikleri aç") : category.count + (live ? " kanal" : " içerik"));
        holder.itemView.setContentDescription(category.name);
        // This key format must match the one built in positionOf, or restoring a position will
        // fail to find the tile.
        BrowseBookmark.tag(holder.itemView, "category:" + category.id);
        // Positions 0, 3, 6… are the leftmost column when three tiles share a row, and Left from
        // them goes to the menu. View.NO_ID leaves the default focus search for the other tiles.
        holder.itemView.setNextFocusLeftId(position % 3 == 0 ? menuId : View.NO_ID);
        holder.itemView.setOnClickListener(v -> select.open(category));
    }

    @Override public int getItemCount() { return categories.size(); }
    /**
     * Linear scan over the categories that returns the first matching position, or -1 if none
     * matches; a null key throws NullPointerException.
     */
    int positionOf(String key) {
        for (int i = 0; i < categories.size(); i++) if (key.equals("category:" + categories.get(i).id)) return i;
        return -1;
    }
    /**
     * A recycled tile may still be mid-animation or scaled up from focus, so the animation is
     * cancelled and scale and translationZ are reset before the holder is reused.
     */
    @Override public void onViewRecycled(Tile holder) {
        holder.itemView.clearFocus();
        holder.itemView.animate().cancel();
        holder.itemView.setScaleX(1f);
        holder.itemView.setScaleY(1f);
        holder.itemView.setTranslationZ(0f);
        super.onViewRecycled(holder);
    }

    static final class Tile extends RecyclerView.ViewHolder {
        final TextView title, subtitle;
        Tile(View v, TextView title, TextView subtitle) { super(v); this.title = title; this.subtitle = subtitle; }
    }
}
