/*
 * Frame view that shows a landscape backdrop over a portrait poster fallback, with gradient fades
 * blending the artwork into the background. `bind` reloads an image only when its address changes.
 * The landscape view accepts only clearly wide bitmaps, and accepting one hides the poster.
 * `onLayout` places every child itself: all artwork is aligned to the right edge, filling a wide
 * or a narrow arrangement.
 */
package com.gallatia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Landscape backdrop layered over an optional portrait poster fallback. */
final class CinematicArtwork extends FrameLayout {
    private final ImageView fallback;
    private final ImageView landscape;
    /** Bottom fade used in the narrow layout. */
    private final View bottomFade;
    /** Left-edge fade used in the wide layout. */
    private final View sideFade;
    private final boolean wide;
    /**
     * When false, the poster view stays GONE and posters are never loaded.
     */
    private final boolean portraitFallback;
    /**
     * Last bound addresses, compared to skip redundant loads. Because they start empty, a first
     * item with an empty backdrop loads nothing.
     */
    private String lastPoster = "";
    private String lastBackdrop = "";

    CinematicArtwork(Context context, boolean wide) {
        this(context, wide, true);
    }

    CinematicArtwork(Context context, boolean wide, boolean portraitFallback) {
        super(context);
        this.wide = wide;
        this.portraitFallback = portraitFallback;
        setBackgroundColor(Ui.BG);
        fallback = new ImageView(context);
        fallback.setScaleType(ImageView.ScaleType.FIT_CENTER);
        fallback.setVisibility(portraitFallback ? VISIBLE : GONE);
        addView(fallback, new LayoutParams(-1, -1));
        landscape = new ImageView(context) {
            // For example, 1280x720 passes (720 × 1.3 = 936), while 1000x800 and null are ignored.
            // This leaves the view hidden and the poster visible.
            @Override public void setImageBitmap(Bitmap bitmap) {
                // Accept only clearly landscape bitmaps; a valid one hides the portrait fallback.
                if (bitmap != null && bitmap.getWidth() >= bitmap.getHeight() * 1.3f) {
                    super.setImageBitmap(bitmap);
                    setVisibility(VISIBLE);
                    fallback.setVisibility(GONE);
                }
            }
        };
        landscape.setScaleType(ImageView.ScaleType.CENTER_CROP);
        landscape.setBackgroundColor(0);
        addView(landscape, new LayoutParams(-1, -1));
        bottomFade = new View(context);
        bottomFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, Ui.BG}));
        bottomFade.setVisibility(wide ? GONE : VISIBLE);
        // The 1-pixel size is only initial; onLayout sets the real bounds of every child.
        addView(bottomFade, new LayoutParams(-1, 1));
        sideFade = new View(context);
        sideFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Ui.BG, 0x00090D10}));
        sideFade.setVisibility(wide ? VISIBLE : GONE);
        addView(sideFade, new LayoutParams(1, -1));
        // The artwork and all its children are hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    void bind(Catalog.Item item) {
        if (portraitFallback && !lastPoster.equals(item.poster)) {
            lastPoster = item.poster;
            Ui.heroImage(fallback, item.poster);
        }
        // An unchanged backdrop returns early, so an image that was already accepted stays
        // visible.
        if (lastBackdrop.equals(item.backdrop)) return;
        lastBackdrop = item.backdrop;
        // Clears the old backdrop and re-shows the poster until a landscape bitmap for the new
        // address is accepted.
        landscape.setImageDrawable(null);
        landscape.setVisibility(INVISIBLE);
        fallback.setVisibility(portraitFallback ? VISIBLE : GONE);
        Ui.heroImage(landscape, item.backdrop);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        // Example, wide at 1000x500: the poster spans x 580–1000 at full height; the backdrop
        // spans x 220–1000; the side fade spans x 220–500.
        int fallbackWidth = wide ? (int) (width * 0.42f) : width;
        int fallbackHeight = wide ? height : (int) (height * 0.80f);
        fallback.layout(width - fallbackWidth, 0, width, fallbackHeight);
        int artworkWidth = wide ? (int) (width * 0.78f) : width;
        // In narrow layout, the backdrop keeps a 16:9 height capped by the view. For example,
        // 400x600 gives a height of 225, and the bottom fade covers y 139–225.
        int artworkHeight = wide ? height : Math.min(height, (int) (width * 9f / 16f));
        landscape.layout(width - artworkWidth, 0, width, artworkHeight);
        int sideWidth = (int) (artworkWidth * 0.36f);
        bottomFade.layout(0, (int) (artworkHeight * 0.62f), width, artworkHeight);
        sideFade.layout(width - artworkWidth, 0, width - artworkWidth + sideWidth, artworkHeight);
    }
}
