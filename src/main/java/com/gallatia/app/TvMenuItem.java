/*
 * Builds a focusable horizontal menu row with an accent marker bar, a caller-supplied icon view
 * and a single-line label, whose colors paintState recomputes whenever focus changes or setActive
 * is called. Focus takes precedence over the active flag, so a focused row shows the light style
 * with dark text even while active. A separate static helper builds a header row with an image and
 * two stacked text lines.
 */
package com.gallatia.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class TvMenuItem extends LinearLayout {
    private final TextView icon;
    private final TextView label;
    /**
     * Thin vertical bar at the row's leading edge; it is colored only when the row is focused or
     * active, otherwise its fill is zero.
     */
    private final View marker;
    private boolean active;

    TvMenuItem(Context context, TextView icon, String text, boolean active, Runnable action) {
        super(context);
        this.icon = icon;
        this.active = active;
        setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
        setPadding(Ui.dp(context, 10), 0, Ui.dp(context, 10), 0);
        // The platform focus highlight is turned off because paintState draws the focused look
        // itself.
        setFocusable(true); setDefaultFocusHighlightEnabled(false);
        marker = new View(context);
        addView(marker, new LayoutParams(Ui.dp(context, 3), Ui.dp(context, 16)));
        LayoutParams iconParams = new LayoutParams(Ui.dp(context, 20), Ui.dp(context, 20));
        iconParams.leftMargin = Ui.dp(context, 10); addView(icon, iconParams);
        label = Ui.bold(context, text, 13, Ui.WHITE); label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the label all remaining space, so long text is cut with
        // an ellipsis instead of widening the row.
        LayoutParams labelParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        labelParams.leftMargin = Ui.dp(context, 10); addView(label, labelParams);
        setContentDescription(text); setOnClickListener(v -> action.run());
        // Repainting on every focus change keeps colors in step with D-pad navigation without
        // callers having to refresh the row.
        setOnFocusChangeListener((v, hasFocus) -> paintState());
        // Initial paint so the row shows its starting active state before any focus event arrives.
        paintState();
    }

    /**
     * Besides updating the flag read by paintState, this also sets the view's selected state.
     */
    void setActive(boolean value) { active = value; setSelected(value); paintState(); }

    private void paintState() {
        boolean focused = isFocused();
        Context context = getContext();
        int fill = focused ? 0xFFE9F1F3 : active ? 0xFF203139 : 0x10171D;
        int stroke = focused ? 0 : active ? 0xFF38505A : 0;
        // The 1-pixel border appears only in the active, unfocused state; focused and idle rows
        // have none.
        setBackground(Ui.bg(fill, stroke, active && !focused ? 1 : 0, 10f, context));
        icon.setTextColor(focused ? Ui.BG : active ? Ui.TEAL : 0xFF9EADB7);
        label.setTextColor(focused ? Ui.BG : active ? Ui.WHITE : 0xFFBBC5CC);
        marker.setBackground(Ui.bg(focused ? Ui.BG : active ? Ui.TEAL : 0, 0, 0, 2f, context));
    }

    static View brand(Context context) {
        LinearLayout row = Ui.row(context); row.setGravity(Gravity.CENTER_VERTICAL); Ui.pad(row, 4, 4);
        ImageView mark = new ImageView(context); mark.setImageResource(R.drawable.zeus_launcher_art);
        mark.setScaleType(ImageView.ScaleType.CENTER_CROP); Ui.rounded(mark, 9); row.addView(mark, new LayoutParams(Ui.dp(context, 34), Ui.dp(context, 34)));
        LinearLayout text = Ui.col(context); text.setPadding(Ui.dp(context, 10), 0, 0, 0);
        text.addView(Ui.bold(context, "ZEUS", 15, Ui.WHITE));
        TextView sub = Ui.text(context, "STREAM", 9, Ui.MUTED); sub.setLetterSpacing(.12f); text.addView(sub);
        row.addView(text); row.setContentDescription("Zeus Stream"); return row;
    }
}
