/*
 * Shows a title as bold text and swaps in a logo image once a usable bitmap arrives. bind passes a
 * URL to Ui.titleImage. The logo's overridden setImageBitmap checks and tints the bitmap, then
 * sets ready. reveal runs the text-to-logo cross-fade once per view, only while it is attached to
 * a window, and is posted either from the bitmap setter or from onAttachedToWindow. The height is
 * forced to a fixed minimum, and the logo gets its own capped box.
 */
package com.gallatia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class TitleLogo extends FrameLayout {
    private final boolean wide, centered;
    /**
     * ready means an accepted bitmap is in the logo; shown means reveal has already run, so the
     * fade happens at most once.
     */
    private boolean ready, shown;
    private String address = "";
    private ValueAnimator fade;
    private final TextView text;
    private final ImageView logo;

    TitleLogo(Context c, String title, int fontSize, boolean wideMode, boolean centeredMode) {
        super(c);
        wide = wideMode;
        centered = centeredMode;
        String clean = MetadataTitle.clean(title);
        // Falls back to the raw title when cleaning leaves nothing, so the text and description
        // are never blank because of cleaning.
        if (clean.isEmpty()) clean = title;
        setContentDescription(clean);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        text = Ui.bold(c, clean, fontSize, Ui.WHITE);
        text.setMaxLines(2);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER_VERTICAL | (centered ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT));
        text.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(text, new LayoutParams(-1, -1));

        // Bitmaps under 4px on a side, or with no sampled pixel of alpha 100 or more, are dropped,
        // and the text stays visible.
        logo = new ImageView(c) {
            @Override public void setImageBitmap(Bitmap bitmap) {
                if (bitmap == null || bitmap.getWidth() < 4 || bitmap.getHeight() < 4) return;
                // Sample average brightness of opaque pixels; dark logos get tinted white.
                long luminance = 0, opaque = 0;
                // Samples roughly a 32-step grid along the shorter side. For a 640x160 bitmap,
                // step = 5, so every fifth pixel in each direction is read.
                int step = Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 32);
                for (int y = 0; y < bitmap.getHeight(); y += step)
                    for (int x = 0; x < bitmap.getWidth(); x += step) {
                        int color = bitmap.getPixel(x, y);
                        if (Color.alpha(color) < 100) continue;
                        // Integer approximation of luma, with weights of 3/10 red, 6/10 green and
                        // 1/10 blue, giving 0..255 per pixel.
                        luminance += (Color.red(color) * 3 + Color.green(color) * 6 + Color.blue(color)) / 10;
                        opaque++;
                    }
                if (opaque == 0) return;
                super.setImageBitmap(bitmap);
                setImageAlpha(255);
                // An average under 70 means a dark logo, which SRC_IN repaints solid white over
                // its own alpha shape; brighter logos have any earlier tint cleared.
                if (luminance / opaque < 70) setColorFilter(Ui.WHITE, PorterDuff.Mode.SRC_IN);
                else clearColorFilter();
                ready = true;
                // When the view is detached, reveal is deferred until onAttachedToWindow sees
                // ready set.
                if (isAttachedToWindow()) post(TitleLogo.this::reveal);
            }
        };
        logo.setScaleType(centered ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_START);
        logo.setBackgroundColor(Color.TRANSPARENT);
        logo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        logo.setVisibility(INVISIBLE);
        LayoutParams logoLayout = new LayoutParams(-1, -1);
        logoLayout.gravity = centered ? Gravity.CENTER : Gravity.LEFT | Gravity.CENTER_VERTICAL;
        addView(logo, logoLayout);
        // At least 48dp, or 64dp in wide mode, and never less than 2.4 times the text size, which
        // leaves room for two ellipsized lines.
        setMinimumHeight(Math.max(Ui.dp(c, wide ? 64 : 48), (int) Math.ceil(text.getTextSize() * 2.4f)));
    }

    void bind(String url) {
        // Repeating the current URL does nothing, so rebinding the same item does not reload the
        // image.
        if (url == null || url.isEmpty() || url.equals(address)) return;
        address = url;
        Ui.titleImage(logo, url);
    }

    private void reveal() {
        // Guards against a post arriving after detach or a second post after the fade has already
        // started.
        if (!ready || shown || !isAttachedToWindow()) return;
        shown = true;
        logo.setVisibility(VISIBLE);
        // With system animations turned off, the logo replaces the text at once.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            logo.setAlpha(1);
            text.setAlpha(0);
            text.setVisibility(INVISIBLE);
            return;
        }
        logo.setAlpha(0);
        text.setAlpha(1);
        fade = ValueAnimator.ofFloat(0, 1);
        fade.setDuration(320);
        fade.setInterpolator(new DecelerateInterpolator());
        fade.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            logo.setAlpha(value);
            text.setAlpha(1 - value);
        });
        // The end listener also runs after cancel, so a cancelled fade still leaves the logo fully
        // visible and the text hidden.
        fade.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                logo.setAlpha(1);
                text.setAlpha(0);
                text.setVisibility(INVISIBLE);
                fade = null;
            }
        });
        fade.start();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ready && !shown) post(this::reveal);
    }

    @Override protected void onDetachedFromWindow() {
        // Cancelling stops the update listener from touching the views after detach.
        if (fade != null) fade.cancel();
        if (shown) {
            logo.setAlpha(1);
            text.setAlpha(0);
            text.setVisibility(INVISIBLE);
        }
        super.onDetachedFromWindow();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Height is always exactly the minimum height, whatever the parent allows.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(getMinimumHeight(), MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left, height = bottom - top;
        // The logo box is capped at 220x34dp, or 280x42dp in wide mode, and centred vertically;
        // horizontally it is centred or left-aligned depending on centered.
        int logoWidth = Math.min(width, Ui.dp(getContext(), wide ? 280 : 220));
        int logoHeight = Math.min(height, Ui.dp(getContext(), wide ? 42 : 34));
        int x = centered ? (width - logoWidth) / 2 : 0;
        int y = (height - logoHeight) / 2;
        logo.layout(x, y, x + logoWidth, y + logoHeight);
    }
}
