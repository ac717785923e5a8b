/*
 * Bottom-sheet dialog that lists category names with a search filter. Tapping a row dismisses the
 * dialog and hands the matching Category to the callback. The root fills the window, so a tap
 * outside the sheet dismisses it. The sheet height moves between a peek height and an expanded
 * height, both recomputed from the root height whenever that height changes. The handle tracks
 * drags live and snaps to one of the two on release, and a tap on it toggles between them. In tv
 * mode the sheet width is capped, rows are taller and the list takes focus.
 */
package com.gallatia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class CategorySheet extends Dialog {
    private final Activity activity;
    private final List<Catalog.Category> groups;
    /**
     * Compared with category names by string equality to mark the checked row.
     */
    private final String selected;
    private final boolean tv;
    private final Consumer<Catalog.Category> choose;

    /**
     * expanded stays 0 until the first layout, and settle does nothing until then. startY and
     * startHeight belong to the current handle gesture.
     */
    private int expanded, peek, startHeight;
    private float startY;
    private boolean moved;
    private FrameLayout root;
    private LinearLayout sheet;
    private ValueAnimator resize;

    public CategorySheet(Activity activity, List<Catalog.Category> groups, String selected, boolean tv,
                   Consumer<Catalog.Category> choose) {
        super(activity);
        this.activity = activity;
        this.groups = new ArrayList<>(groups);
        this.selected = selected;
        this.tv = tv;
        this.choose = choose;
    }

    /**
     * Converts dp to pixels for this activity.
     */
    private int d(float value) { return Ui.dp(activity, value); }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = new FrameLayout(activity);
        root.setOnClickListener(view -> dismiss());

        sheet = Ui.col(activity);
        sheet.setBackground(Ui.bg(0xFF111B20, 0xFF304047, 1, 18, activity));
        sheet.setOnClickListener(view -> {}); // keep sheet taps from dismissing it
        // In tv mode the width is 720dp or the screen width less 48dp, whichever is smaller. At
        // density 1 on a 600px screen that gives 552px. The 360dp height only holds until the
        // layout listener sets the real height.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                tv ? Math.min(d(720), activity.getResources().getDisplayMetrics().widthPixels - d(48))
                        : ViewGroup.LayoutParams.MATCH_PARENT,
                d(360), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        root.addView(sheet, lp);
        setContentView(root);

        FrameLayout handle = new FrameLayout(activity);
        handle.setContentDescription("Kategorileri genişlet veya daralt");
        Ui.focus(handle, 0, 0);
        View grip = new View(activity);
        grip.setBackground(Ui.bg(0xFF718089, 0, 0, 3, activity));
        handle.addView(grip, new FrameLayout.LayoutParams(d(38), d(4), Gravity.CENTER));
        sheet.addView(handle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, d(30)));
        // Expands when the sheet is more than 24dp short of expanded, otherwise drops to peek.
        handle.setOnClickListener(view -> settle(sheet.getHeight() < expanded - d(24) ? expanded : peek));
        handle.setOnTouchListener((view, event) -> {
            // A new touch stops any running snap animation, so the drag starts from the height
            // shown on screen.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (resize != null) resize.cancel();
                startY = event.getRawY(); startHeight = sheet.getHeight(); moved = false;
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dy = event.getRawY() - startY;
                // A 6dp slop separates a drag from a tap. Until it is passed, the height is left
                // alone.
                if (Math.abs(dy) > d(6)) moved = true;
                // Dragging up makes dy negative, which grows the sheet. For example, startHeight
                // 500 with dy -80 gives 580, clamped to the range from peek to expanded.
                if (moved) setHeight(Math.max(peek, Math.min(expanded, startHeight - Math.round(dy))));
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // Only an up without movement counts as a click. A cancel always snaps.
                if (!moved && event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
                else {
                    float delta = event.getRawY() - startY;
                    // A move of more than 40dp snaps in its direction. A shorter one snaps to the
                    // nearer end, so with peek 400 and expanded 700 any height above 550 expands.
                    settle(Math.abs(delta) > d(40) ? (delta < 0 ? expanded : peek)
                            : (sheet.getHeight() > (peek + expanded) / 2 ? expanded : peek));
                }
                return true;
            }
            return false;
        });

        LinearLayout header = Ui.row(activity);
        header.setPadding(d(18), 0, d(10), d(8));
        LinearLayout title = Ui.col(activity);
        title.addView(Ui.bold(activity, "Kategoriler", 20, Ui.WHITE));
        title.addView(Ui.text(activity, groups.size() + " kategori", 11, Ui.MUTED));
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = Ui.button(activity, "×", 0, this::dismiss);
        close.setMinHeight(0);
        close.setContentDescription("Kategorileri kapat");
        header.addView(close, new LinearLayout.LayoutParams(d(34), d(34)));
        sheet.addView(header);

        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextSize(13);
        search.setTextColor(Ui.WHITE);
        search.setHintTextColor(Ui.MUTED);
        search.setHint("Kategori ara");
        search.setPadding(d(12), 0, d(12), 0);
        search.setBackground(Ui.bg(Ui.SURFACE, 0xFF304047, 1, 8, activity));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, d(40));
        searchParams.setMargins(d(14), 0, d(14), d(10));
        sheet.addView(search, searchParams);

        ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setDivider(new ColorDrawable(0xFF263239));
        list.setDividerHeight(d(1));
        list.setSelector(Ui.bg(0xFF194044, 0, 0, 6, activity));
        List<String> names = new ArrayList<>();
        for (Catalog.Category group : groups) names.add(group.name);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_single_choice, names) {
            @Override public View getView(int position, View convert, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convert, parent);
                row.setTextSize(tv ? 15 : 13); row.setTextColor(Ui.WHITE);
                row.setPadding(d(18), 0, d(14), 0);
                row.setMinHeight(d(tv ? 48 : 44));
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, d(tv ? 48 : 44)));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setItemChecked(names.indexOf(selected), true);
        sheet.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Filtering changes positions, so the row is matched back to a group by name. With
        // duplicate names the first group wins, and the dialog closes before the callback runs.
        list.setOnItemClickListener((parent, view, position, id) -> {
            String name = adapter.getItem(position);
            for (Catalog.Category match : groups) if (match.name.equals(name)) {
                dismiss(); choose.accept(match); break;
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering is asynchronous. Once results arrive the check marks are reapplied to
                // the selected name's new position.
                adapter.getFilter().filter(s, results -> {
                    list.clearChoices();
                    for (int i = 0; i < adapter.getCount(); i++) if (selected.equals(adapter.getItem(i)))
                        list.setItemChecked(i, true);
                });
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Focusing the search box expands the sheet to leave room for the filtered list.
        search.setOnFocusChangeListener((view, focused) -> { if (focused) settle(expanded); });

        root.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, oldBottom) -> {
            // Skips layouts where the height is unchanged, once sizes exist.
            if (b - t == oldBottom - ot && expanded > 0) return;
            // Keeps the expanded state across resizes, for example when the keyboard opens under
            // SOFT_INPUT_ADJUST_RESIZE.
            boolean wasExpanded = expanded > 0 && sheet.getHeight() >= (peek + expanded) / 2;
            // With a root of 800px at density 1, expanded = max(260, 776) = 776 and peek =
            // min(776, max(280, 456)) = 456. In tv mode peek would be 560.
            expanded = Math.max(d(260), root.getHeight() - d(24));
            peek = Math.min(expanded, Math.max(d(280),
                    Math.round(root.getHeight() * (tv ? 0.70f : 0.57f))));
            setHeight(wasExpanded ? expanded : peek);
        });

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.55f);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // The root takes the initial focus, so the search box does not start focused.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        if (tv) list.post(list::requestFocus);
    }

    /**
     * The window is resized after super.show so the full-screen root can catch taps outside the
     * sheet.
     */
    @Override public void show() {
        super.show();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    private void setHeight(int height) {
        ViewGroup.LayoutParams lp = sheet.getLayoutParams();
        lp.height = height;
        sheet.setLayoutParams(lp);
    }

    /**
     * Animates from the current height over 200ms and replaces any snap already running.
     */
    private void settle(int height) {
        if (expanded == 0) return;
        if (resize != null) resize.cancel();
        resize = ValueAnimator.ofInt(sheet.getHeight(), height);
        resize.setDuration(200);
        resize.setInterpolator(new DecelerateInterpolator());
        resize.addUpdateListener(value -> setHeight((Integer) value.getAnimatedValue()));
        resize.start();
    }

    /**
     * Stops an active snap so it no longer resizes the sheet after dismissal.
     */
    @Override public void dismiss() {
        if (resize != null) resize.cancel();
        super.dismiss();
    }
}
