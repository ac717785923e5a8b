/*
 * Shows a full-width hero banner that either promotes the library or presents one catalog item at
 * a time, with a row of dot buttons for jumping between items. Callers load items with setSlides
 * and then call show to switch slides. show builds a fresh panel, slides it in against the
 * previous one and preloads the posters of neighbouring items. finishAnimation settles any running
 * slide before each rebuild, so the panels container holds at most two panels at once.
 */
package com.gallatia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class HeroCarousel extends FrameLayout {
    private static final long TRANSITION_MS = 340;

    private final boolean wide;
    private final Consumer<Catalog.Item> detail;
    private final Set<String> preloaded = new HashSet<>();
    private final FrameLayout panels;
    private final LinearLayout dots;
    private List<Catalog.Item> items = Collections.emptyList();
    private FrameLayout outgoing, current;
    private ValueAnimator transition;
    /**
     * Index of the item on screen. -1 means nothing has been shown since the last setSlides, so
     * the next show counts as first and does not animate.
     */
    private int position = -1;
    private int menuFocusTarget = View.NO_ID;

    HeroCarousel(Context context, boolean wide, Consumer<Catalog.Item> openDetail, Runnable library) {
        super(context);
        this.wide = wide;
        detail = openDetail;
        panels = new FrameLayout(context);
        panels.setClipChildren(true);
        addView(panels, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View edge = new View(context);
        edge.setBackgroundColor(Ui.BG);
        addView(edge, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, d(1),
                Gravity.BOTTOM));
        dots = Ui.row(context);
        dots.setGravity(Gravity.CENTER);
        // On wide layouts the dots span 500dp from the left, matching the content column width in
        // panel; otherwise they span the full width.
        LayoutParams params = new LayoutParams(wide ? d(500) : ViewGroup.LayoutParams.MATCH_PARENT,
                d(22), Gravity.BOTTOM | Gravity.LEFT);
        params.bottomMargin = d(18);
        addView(dots, params);
        current = panel(null, library);
        panels.addView(current, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void setMenuFocusTarget(int id) {
        menuFocusTarget = id;
        // Panels built later pick up the target in panel itself; this pass updates the panel
        // already on screen.
        if (current != null) setMenuTarget(current);
    }

    /**
     * Walks the view tree depth first and points left-key focus of every clickable, focusable view
     * at menuFocusTarget.
     */
    private void setMenuTarget(View view) {
        if (view.isClickable() && view.isFocusable()) view.setNextFocusLeftId(menuFocusTarget);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                setMenuTarget(group.getChildAt(index));
        }
    }

    private int d(float value) { return Ui.dp(getContext(), value); }
    int size() { return items.size(); }

    void setSlides(List<Catalog.Item> source, IntConsumer select) {
        finishAnimation();
        panels.removeAllViews();
        current = null;
        items = new ArrayList<>(source);
        // Resetting to -1 lets show(0) run afterwards; without it, an index equal to the old
        // position would be ignored.
        position = -1;
        preloaded.clear();
        dots.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            TextView dot = Ui.text(getContext(), "•", 22, Ui.MUTED);
            dot.setGravity(Gravity.CENTER);
            Ui.focus(dot, 0, 0);
            dot.setContentDescription("Vitrin " + (i + 1));
            dot.setOnClickListener(v -> select.accept(index));
            dots.addView(dot, new LinearLayout.LayoutParams(d(23), d(24)));
        }
    }

    void showLibrary(Runnable library) {
        finishAnimation();
        panels.removeAllViews();
        current = panel(null, library);
        panels.addView(current, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void show(int index, int direction, boolean animate) {
        // Out-of-range indexes and the index already shown are ignored, so show does nothing on an
        // empty list.
        if (index < 0 || index >= items.size() || index == position) return;
        finishAnimation();
        FrameLayout previous = current;
        // Focus is read before the new panel is added, so keyboard or remote focus moves into the
        // new panel instead of being lost when the old one is removed.
        boolean focus = previous != null && previous.hasFocus();
        current = panel(items.get(index), null);
        panels.addView(current, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (focus) current.requestFocus();
        boolean first = position < 0;
        position = index;
        for (int i = 0; i < dots.getChildCount(); i++) {
            ((TextView) dots.getChildAt(i)).setTextColor(i == index ? Ui.RED : 0xFF596065);
        }
        // The slide runs only when a different item was shown before, the caller asked for it,
        // system animations are on and the view has been laid out. Otherwise the old panel is
        // dropped at once.
        if (previous != null && !first && animate && ValueAnimator.areAnimatorsEnabled()
                && getWidth() > 0) {
            outgoing = previous;
            // A forward or zero direction brings the new panel in from the right. With a 1080px
            // width, travel is 1080; at progress 0.5 the new panel sits at 540 and the outgoing
            // one at -540.
            float travel = (direction >= 0 ? 1 : -1) * (float) getWidth();
            current.setTranslationX(travel);
            // The outgoing panel stays visible during the slide but is hidden from accessibility
            // and cannot take focus.
            outgoing.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            outgoing.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            ValueAnimator next = ValueAnimator.ofFloat(0f, 1f);
            transition = next;
            next.setDuration(TRANSITION_MS);
            next.setInterpolator(new PathInterpolator(.2f, 0f, 0f, 1f));
            next.addUpdateListener(value -> {
                float progress = (float) value.getAnimatedValue();
                current.setTranslationX((1f - progress) * travel);
                if (outgoing != null) outgoing.setTranslationX(-travel * progress);
            });
            next.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    // cancel also ends an animator. finishAnimation clears transition before
                    // cancelling, so this check stops a cancelled or stale animator from tearing
                    // down the state of a newer one.
                    if (transition == next) finishAnimation();
                }
            });
            next.start();
        } else if (previous != null) {
            panels.removeView(previous);
        }
        // Preloads the next item, wrapping past the end: with 5 items and index 4, that is 0, and
        // the previous one is 3. With two items, previous and next coincide, so the second call
        // runs only for three or more items.
        preload((index + 1) % items.size());
        if (items.size() > 2) preload((index + items.size() - 1) % items.size());
    }

    private void preload(int adjacent) {
        String poster = items.get(adjacent).poster;
        // Set.add returns false for a poster already preloaded in this slide list, so each poster
        // is requested at most once; empty posters are skipped.
        if (!poster.isEmpty() && preloaded.add(poster)) Ui.preloadHero(getContext(), poster);
    }

    void finishAnimation() {
        ValueAnimator animation = transition;
        transition = null;
        if (animation != null) {
            // Removing the update listeners stops further frames from moving panels after they are
            // settled below.
            animation.removeAllUpdateListeners();
            animation.cancel();
        }
        if (current != null) current.setTranslationX(0);
        if (outgoing != null) {
            panels.removeView(outgoing);
            outgoing = null;
        }
    }

    /**
     * Builds one layered panel: the poster image, a top-to-bottom darkening scrim that ends in the
     * page background colour, and a bottom-aligned text column. A null item gives the library
     * panel, whose button runs library; otherwise the button opens the item's detail.
     */
    private FrameLayout panel(Catalog.Item item, Runnable library) {
        FrameLayout panel = new FrameLayout(getContext());
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(Ui.SURFACE);
        image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        panel.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (item != null) Ui.heroImage(image, item.poster);
        View scrim = new View(getContext());
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xC0090D10, 0x05090D10, 0x40090D10, Ui.BG }));
        panel.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout content = Ui.col(getContext());
        content.setGravity(wide ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL);
        content.setPadding(d(wide ? 32 : 24), d(18), d(wide ? 32 : 24), d(50));
        // The regex drops a trailing parenthesised four-digit number, so "Name (1234)" is shown as
        // "Name".
        TextView title = Ui.bold(getContext(), item == null ? "İzleyeceklerini keşfet"
                : item.title.replaceFirst("\\s*\\(\\d{4}\\)\\s*$", ""),
                wide ? 34 : 25, Ui.WHITE);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(wide ? Gravity.LEFT : Gravity.CENTER);
        content.addView(title);
        content.addView(Ui.gap(getContext(), 8));
        // Uses genre, falling back to category when genre is empty, and appends the rating only
        // when one is present.
        TextView meta = Ui.text(getContext(), item == null ? "Film ve dizi kütüphaneni aç"
                : (item.genre.isEmpty() ? item.category : item.genre) + (item.rating.isEmpty()
                ? "" : "  •  ★ " + item.rating), 13, Ui.MUTED);
        meta.setGravity(wide ? Gravity.LEFT : Gravity.CENTER);
        meta.setMaxLines(1);
        content.addView(meta);
        content.addView(Ui.gap(getContext(), 16));
        TextView button = Ui.button(getContext(), item == null ? "Kütüphaneyi aç" : "▶  İncele",
                Ui.PURPLE, item == null ? library : () -> detail.accept(item));
        if (item != null) button.setContentDescription("İçerik detayını aç");
        button.setNextFocusLeftId(menuFocusTarget);
        content.addView(button, new LinearLayout.LayoutParams(d(144), d(40)));
        panel.addView(content, new LayoutParams(wide ? d(500) : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
        return panel;
    }

    @Override protected void onDetachedFromWindow() {
        // Stops any running slide so the animator does not keep updating views of a detached
        // carousel.
        finishAnimation();
        super.onDetachedFromWindow();
    }
}
