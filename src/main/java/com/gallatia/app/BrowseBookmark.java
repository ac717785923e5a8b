/*
 * Remembers where a scrolling browse screen was, keyed by a string tagged on a view, so the same
 * spot can be restored after the content is rebuilt. capture starts from the preferred view, or
 * else the focused view, and climbs to the nearest tagged ancestor. If none is found, it searches
 * for the previously stored key. It then records the anchor's offset inside the scroll view, the
 * raw scroll position and the grid layout manager's saved state. restore does nothing until
 * capture has run; once layout is done it scrolls so the keyed view sits at the same offset again.
 */
package com.gallatia.app;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

final class BrowseBookmark {
    Parcelable gridState;

    String focusKey = "";
    /**
     * Offset of the anchor from the scroll view's top on screen.
     */
    int anchorTop;
    /**
     * Top of the grid tile holding the anchor, measured below the grid's top padding.
     */
    int gridTop;
    int scrollY;
    boolean captured;
    int limit = 60;

    static void tag(View view, String key) { view.setTag(R.id.browse_key, key); }

    void capture(ScrollView scroll, View container, View preferred, RecyclerView grid, int visibleLimit) {
        if (scroll == null || container == null) return;
        captured = true;
        scrollY = scroll.getScrollY();
        limit = visibleLimit;
        View anchor = preferred != null && preferred.isAttachedToWindow() ? preferred : container.findFocus();
        while (anchor != null && !(anchor.getTag(R.id.browse_key) instanceof String)) {
            ViewParent parent = anchor.getParent();
            anchor = parent instanceof View ? (View) parent : null;
        }
        // Falls back to the key from the previous capture, so an earlier anchor is kept if it is
        // still in the tree.
        if (anchor == null) anchor = find(container);
        if (anchor != null && anchor.getTag(R.id.browse_key) instanceof String) {
            focusKey = (String) anchor.getTag(R.id.browse_key);
            int[] here = new int[2], there = new int[2];
            anchor.getLocationOnScreen(here);
            scroll.getLocationOnScreen(there);
            // For example, an anchor at screen y 540 inside a scroll view at y 140 gives anchorTop
            // 400.
            anchorTop = here[1] - there[1];
            if (grid != null) {
                View tile = grid.findContainingItemView(anchor);
                if (tile != null) gridTop = tile.getTop() - grid.getPaddingTop();
            }
        }
        if (grid != null && grid.getLayoutManager() != null)
            gridState = grid.getLayoutManager().onSaveInstanceState();
    }

    View find(View root) { return find(root, focusKey); }

    private static View find(View root, String key) {
        // An empty key never matches, so find returns null until a key has been captured.
        if (!key.isEmpty() && key.equals(root.getTag(R.id.browse_key))) return root;
        if (root instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) root;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View found = find(parent.getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    void restore(ScrollView scroll, View container, boolean moveFocus, BooleanSupplier valid) {
        if (!captured) return;
        Runnable apply = () -> {
            // The caller's check lets a restore that is no longer wanted stop before it scrolls.
            if (!valid.getAsBoolean() || !scroll.isAttachedToWindow()) return;
            View anchor = find(container);
            if (anchor != null && anchor.isShown()) {
                if (moveFocus) anchor.requestFocus();
                int[] here = new int[2], there = new int[2];
                anchor.getLocationOnScreen(here);
                scroll.getLocationOnScreen(there);
                // If the anchor is now at 700 with the scroll view at 140, then 700 - 140 - 400 =
                // 160 and the view scrolls 160 further down, never above 0.
                int adjustment = here[1] - there[1] - anchorTop;
                scroll.scrollTo(0, Math.max(0, scroll.getScrollY() + adjustment));
            } else scroll.scrollTo(0, scrollY);
        };
        // A finished layout only needs a post. Otherwise the listener waits for the next layout
        // pass and removes itself, so it fires once.
        if (container.isLaidOut() && !container.isLayoutRequested()) container.post(apply);
        else container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // Calling removeOnGlobalLayoutListener on a dead observer throws, hence the
                // isAlive check.
                if (container.getViewTreeObserver().isAlive())
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                apply.run();
            }
        });
    }
}
