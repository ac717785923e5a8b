/*
 * Stacks a full-size content view under a 176dp navigation menu pinned to the left, and slides the
 * menu in or out as focus moves between them. A global focus listener expands the menu when focus
 * enters it and collapses it when a clickable view inside content gains focus, remembering that
 * view for restoreContentFocus. Collapsing moves the menu by translationX to minus its width,
 * hides it and blocks focus to its children. The listener is added on attach and removed on
 * detach, where any running slide is jumped to its end.
 */
package com.gallatia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/** Slides the navigation menu in while it has focus and out when clickable content takes focus. */
final class TvNavigationLayout extends FrameLayout {
    private final View content, navigation;
    private final int menuWidth;
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener;
    /**
     * Starts true because the menu begins at translationX 0, which is fully shown.
     */
    private boolean expanded = true;
    private ValueAnimator animation;
    /**
     * A weak reference, so the remembered view is not kept alive after content drops it.
     */
    private WeakReference<View> lastContent = new WeakReference<View>(null);

    TvNavigationLayout(Context context, View content, View navigation) {
        super(context);
        this.content = content;
        this.navigation = navigation;
        // Focus moving to a non-clickable view inside content leaves the menu and the remembered
        // view unchanged.
        focusListener = (oldFocus, newFocus) -> {
            if (inNavigation(newFocus)) setExpanded(true, true);
            else if (inside(newFocus, content) && newFocus.isClickable()) {
                lastContent = new WeakReference<View>(newFocus);
                setExpanded(false, true);
            }
        };
        menuWidth = Ui.dp(context, 176);
        addView(content, new LayoutParams(-1, -1));
        LayoutParams menu = new LayoutParams(menuWidth, -1, Gravity.LEFT);
        addView(navigation, menu);
        navigation.setBackgroundColor(Ui.BG);
        // Elevation draws the menu and its shadow above the content it overlaps.
        navigation.setElevation(Ui.dp(context, 16));
        navigation.setContentDescription("Gezinme menüsü");
    }

    boolean inNavigation(View view) { return inside(view, navigation); }
    /**
     * Walks up the parent chain; a view counts as inside itself, and a null view returns false.
     */
    private static boolean inside(View view, View parent) {
        for (View current = view; current != null; ) {
            if (current == parent) return true;
            ViewParent next = current.getParent();
            current = next instanceof View ? (View) next : null;
        }
        return false;
    }
    /**
     * Expanding first switches the menu to FOCUS_AFTER_DESCENDANTS; while collapsed, focus
     * requests to its children would be blocked.
     */
    void open(View preferredFocus) {
        setExpanded(true, true);
        if (preferredFocus != null) preferredFocus.requestFocus();
    }
    /**
     * Returns false without moving focus if the remembered view is gone, detached, hidden,
     * disabled or no longer under content, so the caller can pick another target.
     */
    boolean restoreContentFocus() {
        View view = lastContent.get();
        return view != null
            && view.isAttachedToWindow()
            && view.isShown()
            && view.isEnabled()
            && inside(view, content)
            && view.requestFocus();
    }

    private void setExpanded(boolean open, boolean animated) {
        // Skips when already in the requested state, unless a non-animated call arrives during a
        // running slide; that case continues in order to jump straight to the end, which is how
        // finishTransition works.
        if (expanded == open && (animation == null || animated)) return;
        expanded = open;
        // The field is cleared before cancel, so the end callback fired by cancelling sees a
        // different animation and leaves the state alone.
        ValueAnimator old = animation;
        animation = null;
        if (old != null) old.cancel();
        // Blocking descendants while collapsed keeps focus search out of the off-screen menu.
        if (navigation instanceof ViewGroup) {
            ((ViewGroup) navigation).setDescendantFocusability(open ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        float target = open ? 0f : -menuWidth;
        // The menu is made visible before any slide, so sliding in from the hidden state is seen.
        navigation.setVisibility(View.VISIBLE);
        // Jumps to the target when animation is not wanted, the layout has not been laid out yet,
        // or animators are disabled system-wide.
        if (!animated || !isLaidOut() || !ValueAnimator.areAnimatorsEnabled()) {
            navigation.setTranslationX(target);
            navigation.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        // Starts from the current translation, so reversing mid-slide continues from where the
        // menu is instead of snapping.
        animation = ValueAnimator.ofFloat(navigation.getTranslationX(), target);
        animation.setDuration(220);
        animation.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
        animation.addUpdateListener(v -> navigation.setTranslationX((float) v.getAnimatedValue()));
        animation.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator finished) {
                // A cancelled or replaced animation must not touch the current state.
                if (animation != finished) return;
                animation = null;
                navigation.setTranslationX(target);
                navigation.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
            }
        });
        animation.start();
    }
    /**
     * Completes a running slide at once by repeating the current state without animation.
     */
    void finishTransition() { if (animation != null) setExpanded(expanded, false); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
    }
    @Override protected void onDetachedFromWindow() {
        // ViewTreeObserver throws once it is no longer alive, so removal is guarded; the slide is
        // then finished so the menu is not left part-way.
        if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
        finishTransition();
        super.onDetachedFromWindow();
    }
}
