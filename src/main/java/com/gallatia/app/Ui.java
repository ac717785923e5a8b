/*
 * Shared Android view toolkit for a dark-themed app that runs on phones and TVs: it builds
 * screens, text, buttons and navigation items from plain LinearLayouts, and gives each focusable
 * view a focus style. Whether TV styling applies comes from a "mode" value in the "zeus"
 * preferences, with the device UI mode as the fallback; col, row and focus all read it.
 * GlyphButton draws vector icons chosen by its text, and button, icon and navigation use it.
 * Images go through one path, loadImage: a memory LruCache, then an on-disk cache, then HTTP.
 * Requests for the same key share one fetch through pendingImages.
 */
package com.gallatia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Ui {
    /**
     * Hero artwork has its own two-thread pool, so large hero downloads never queue behind the six
     * poster workers and poster loads do not wait on heroes.
     */
    private static final ExecutorService IMAGE_IO = Executors.newFixedThreadPool(6), HERO_IO = Executors.newFixedThreadPool(2);
    /**
     * Created lazily by imageDisk() and then shared by every load and by clearImages; read and
     * written only through that synchronized method.
     */
    private static ImageDiskCache diskImages;
    public static final int BG = Color.rgb(9,13,16), SURFACE = Color.rgb(23,29,33), MUTED = Color.rgb(145,157,165), TEAL = Color.rgb(0,223,211), RED = Color.rgb(244,40,64), PURPLE = Color.rgb(119,87,255), WHITE = Color.rgb(245,247,248);
    /**
     * The budget is in kilobytes, because sizeOf returns the byte count divided by 1024, so 24576
     * means about 24 MB. A 500x750 ARGB_8888 poster costs 1,500,000 bytes, which counts as 1464
     * units.
     */
    private static final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(24576) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount() / 1024; }
    };
    /**
     * Maps a cache key to every view that asked for it while its fetch is running. Weak references
     * let a destroyed view be collected before the fetch ends. Every access holds the map's own
     * lock.
     */
    private static final Map<String, List<WeakReference<ImageView>>> pendingImages = new HashMap<>();

    /**
     * Builds a full-screen page: a ScrollView holds a vertical root, which holds a header row with
     * a back button and the title. It installs the page as the activity's content and returns the
     * root, so the caller appends its own views below the header.
     */
    public static LinearLayout screen(Activity activity, String title) {
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.setBackgroundColor(BG);
        LinearLayout root = col(activity); pad(root, 18, 14); scroll.addView(root);
        LinearLayout header = row(activity); TextView back = button(activity, "‹", 0, activity::finish);
        // button() sets a 40dp minimum height; it is reset here so the back button fits the 34dp
        // square given below.
        back.setMinHeight(0);
        back.setContentDescription("Geri");
        header.addView(back, new LinearLayout.LayoutParams(dp(activity,34), dp(activity,34)));
        TextView heading = bold(activity, title, 23, WHITE);
        heading.setPadding(dp(activity,10),0,0,0); header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(header); root.addView(gap(activity, 20));
        activity.setContentView(scroll);
        // The scroll view receives the bottom system inset and the inner root receives the top
        // inset, so content starts below the status bar.
        transparentStatus(activity, scroll, root);
        return root;
    }

    /**
     * The memory cache is cleared at once on the calling thread. The disk cache is cleared on the
     * image pool, so the file work stays off the caller's thread.
     */
    public static void clearImages(Context context) {
        images.evictAll();
        ImageDiskCache disk = imageDisk(context);
        IMAGE_IO.execute(disk::clear);
    }

    public static void transparentStatus(Activity activity, View root, View insetTarget) {
        transparentStatus(activity, root, insetTarget, null);
    }

    /**
     * Draws content behind a transparent status bar, then pads views by the window insets.
     * floatingTop, when given, is shifted down by the top inset instead of padded.
     */
    public static void transparentStatus(Activity activity, View root, View insetTarget, View floatingTop) {
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // The starting paddings are captured once, and every inset pass adds to these saved
        // values. Inset listeners can run many times, and reading the current padding would stack
        // the inset again on each pass.
        final int left = insetTarget.getPaddingLeft(), top = insetTarget.getPaddingTop(),
                right = insetTarget.getPaddingRight(), bottom = insetTarget.getPaddingBottom();
        final int rootLeft = root.getPaddingLeft(), rootTop = root.getPaddingTop(),
                rootRight = root.getPaddingRight(), rootBottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int systemTop = insets.getSystemWindowInsetTop();
            if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null)
                // Use the larger of the system inset and the cutout safe inset.
                systemTop = Math.max(systemTop, insets.getDisplayCutout().getSafeInsetTop());
            // Below API 35 no bottom inset is read and the bottom padding stays at its saved
            // value.
            int systemBottom = Build.VERSION.SDK_INT >= 35
                    ? insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).bottom : 0;
            // When insetTarget is the root, that one view takes both the top and bottom insets.
            // Otherwise insetTarget takes the top and root takes the bottom below.
            insetTarget.setPadding(left, top + systemTop, right, bottom + (insetTarget == root ? systemBottom : 0));
            if (insetTarget != root)
                root.setPadding(rootLeft, rootTop, rootRight, rootBottom + systemBottom);
            if (floatingTop != null) floatingTop.setTranslationY(systemTop);
            return insets;
        });
        // Asks for an inset pass at once, so the listener runs even if the window already
        // dispatched its insets.
        root.requestApplyInsets();
    }

    public static void rounded(View view, int radius) {
        // Clipping to the outline makes child content, such as an image, follow the rounded
        // corners of the background.
        view.setBackground(bg(SURFACE,0,0,radius,view.getContext())); view.setClipToOutline(true);
    }

    /**
     * The text is only a key that picks the glyph GlyphButton draws. The view is hidden from
     * accessibility, so the enclosing control must carry the description.
     */
    public static View icon(Context context, String value, int color) {
        GlyphButton icon = new GlyphButton(context);
        icon.setText(value); icon.setTextColor(color);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    /**
     * Has an effect only on GlyphButton instances; other TextViews are ignored. The view is
     * invalidated so the new size draws on the next frame.
     */
    public static void iconSize(TextView view, int dp) {
        if (view instanceof GlyphButton) { ((GlyphButton)view).iconDp = dp; view.invalidate(); }
    }

    /**
     * Draws the number twice at the same spot: first as a grey outline stroke, then filled with
     * the background colour. This leaves outlined digits. One-digit numbers use 72dp text and
     * longer ones use 58dp.
     */
    public static View rank(Context context, int number) {
        return new View(context) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
                paint.setTextSize(dp(context, number < 10 ? 72 : 58));
                paint.setStrokeWidth(dp(context, 1.3f)); paint.setStyle(Paint.Style.STROKE); paint.setColor(0xffb4bec5);
                String text = String.valueOf(number);
                c.drawText(text, dp(context, 2), getHeight() - dp(context, 3), paint);
                paint.setStyle(Paint.Style.FILL); paint.setColor(BG);
                c.drawText(text, dp(context, 2), getHeight() - dp(context, 3), paint);
            }
        };
    }

    /**
     * The child order is fixed and selectNavigation depends on it. On phones the children are dot,
     * icon, label, stacked vertically. On TV the row holds only icon and label, with no dot.
     */
    public static View navigation(Context context, int index, String label, boolean selected, boolean tv, Runnable open) {
        LinearLayout item = tv ? row(context) : col(context); item.setGravity(Gravity.CENTER);
        int color = selected ? RED : MUTED;
        GlyphButton icon = new GlyphButton(context);
        // The index selects one of the nav0 to nav4 glyphs in GlyphButton; any other index draws
        // nothing.
        icon.setText("nav" + index);
        icon.setTextColor(color); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (!tv) {
            View dot = new View(context); dot.setBackground(bg(selected ? RED : Color.TRANSPARENT, 0, 0, 5, context));
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dp(context,4),dp(context,4));
            dotLp.bottomMargin = dp(context,4); item.addView(dot, dotLp);
        }
        iconSize(icon, tv ? 24 : 21);
        item.addView(icon, new LinearLayout.LayoutParams(dp(context, tv ? 24 : 21), dp(context, tv ? 24 : 21)));
        TextView title = text(context, label, tv ? 14 : 9, color); title.setSingleLine(true); title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2,-2);
        if (tv) lp.leftMargin = dp(context,12); else lp.topMargin = dp(context,3); item.addView(title, lp);
        // The label becomes the item's content description because the icon is hidden from
        // accessibility.
        focus(item, BG, 0); item.setContentDescription(label); item.setOnClickListener(v -> open.run());
        return item;
    }

    /**
     * Measures height from width only and ignores the parent's height spec. Wide images use 0.62
     * and tall posters use 1.5, so a 200px-wide view is 124px or 300px tall.
     */
    public static ImageView poster(Context context, boolean wide) {
        return new ImageView(context) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = Math.round(width * (wide ? 0.62f : 1.5f));
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
    }

    /**
     * Needs a view built by navigation() with the same tv flag. The icon index is 1 on phones
     * because the dot sits at 0, and 0 on TV. The label is at the next index. A mismatched flag
     * would cast the wrong child.
     */
    public static void selectNavigation(View view, boolean selected, boolean tv) {
        LinearLayout item = (LinearLayout)view; int iconIndex = tv ? 0 : 1; int color = selected ? RED : MUTED;
        ((TextView)item.getChildAt(iconIndex)).setTextColor(color); ((TextView)item.getChildAt(iconIndex+1)).setTextColor(color);
        if (!tv) item.getChildAt(0).setBackground(bg(selected ? RED : Color.TRANSPARENT,0,0,5,view.getContext()));
    }

    /**
     * Rounds density times value. At density 2.625, 34dp gives 89.25, which becomes 89px.
     */
    public static int dp(Context context, float value) {
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    /**
     * strokeDp goes through dp(). Zero means no stroke, and colour 0 is fully transparent.
     */
    public static GradientDrawable bg(int color, int strokeColor, int strokeDp, float radius, Context context) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(context, radius));
        if (strokeDp > 0) d.setStroke(dp(context,strokeDp), strokeColor); return d;
    }

    public static TextView text(Context context, String value, int sp, int color) {
        TextView text = new TextView(context); text.setText(value);
        text.setTextSize(sp); text.setTextColor(color);
        text.setFontFeatureSettings("kern");
        return text;
    }

    public static TextView bold(Context context, String value, int sp, int color) {
        TextView text = text(context,value,sp,color);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return text;
    }

    /**
     * On TV, children and padding are not clipped, so a focused child that scales up can draw past
     * the bounds of its container.
     */
    public static LinearLayout col(Context context) { LinearLayout l=new LinearLayout(context); l.setOrientation(LinearLayout.VERTICAL); if (tvFocus(context)) { l.setClipChildren(false); l.setClipToPadding(false); } return l; }
    public static LinearLayout row(Context context) { LinearLayout l=new LinearLayout(context); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); if (tvFocus(context)) { l.setClipChildren(false); l.setClipToPadding(false); } return l; }
    public static void pad(View view, int h, int v) { view.setPadding(dp(view.getContext(),h),dp(view.getContext(),v),dp(view.getContext(),h),dp(view.getContext(),v)); }

    public static void focus(View view, int fill, int stroke) { focus(view, fill, stroke, false); }
    public static void mediaFocus(View view) { focus(view, BG, 0, true); }
    /**
     * Makes the view focusable for keys but not in touch mode, so a tap runs the click without
     * first taking focus. The background stroke is 1dp only when a stroke colour is given.
     */
    private static void focus(View view, int fill, int stroke, boolean mediaFrame) {
        view.setFocusable(true); view.setFocusableInTouchMode(false);
        view.setBackground(bg(fill,stroke,stroke==0?0:1,9,view.getContext()));
        if (tvFocus(view.getContext())) {
            view.setDefaultFocusHighlightEnabled(false);
            view.setOnFocusChangeListener((target, hasFocus) -> {
                // Cancels any running focus animation so a quick focus change starts from the
                // current state and does not fight an old animation.
                target.animate().cancel();
                int focusedSurface = mediaFrame ? 0xff162329 : focusedSurface(fill);
                target.setBackground(bg(hasFocus ? focusedSurface : fill,
                        hasFocus ? 0 : stroke, hasFocus ? 0 : (stroke == 0 ? 0 : 1),
                        9, target.getContext()));
                // The growth aims for about 12dp over the view's longer side, capped at 5%. At
                // density 2, 12dp is 24px: a 600px view scales to 1.04 and a 200px view would
                // reach 1.12 but is capped at 1.05. Math.max(1, ...) avoids dividing by zero
                // before layout.
                float scale = hasFocus ? Math.min(1.05f, 1f + (float) dp(target.getContext(), 12f) / Math.max(1, Math.max(target.getWidth(), target.getHeight()))) : 1f;
                float elevation = hasFocus ? dp(target.getContext(), 8) : 0f;
                // With animations turned off in system settings, or before the view is laid out,
                // the scale and elevation are set directly.
                if (ValueAnimator.areAnimatorsEnabled() && target.isLaidOut()) {
                    target.animate().scaleX(scale).scaleY(scale).translationZ(elevation)
                            .setDuration(140).setInterpolator(new DecelerateInterpolator()).start();
                } else {
                    target.setScaleX(scale); target.setScaleY(scale); target.setTranslationZ(elevation);
                }
            });
        } else {
            view.setOnFocusChangeListener((target, hasFocus) -> {
                // The phone and touch style keeps the scale at 1 and shows focus as a dark teal
                // fill with a 3dp teal stroke plus 5dp of elevation. Unfocused, it returns to the
                // original fill and stroke.
                target.setBackground(bg(hasFocus ? Color.rgb(24,65,67) : fill,hasFocus ? TEAL : stroke,hasFocus?3:stroke==0?0:1,9,target.getContext()));
                target.setElevation(hasFocus ? dp(target.getContext(),5) : 0);
            });
        }
    }

    private static boolean tvFocus(Context context) {
        // A stored "tv" forces TV styling. An empty value falls back to the device's television UI
        // mode. Any other stored value turns TV styling off.
        String mode = context.getSharedPreferences("zeus", Context.MODE_PRIVATE).getString("mode", "");
        return mode.equals("tv") || (mode.isEmpty() && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    private static int focusedSurface(int fill) {
        float[] hsv = new float[3]; Color.colorToHSV(fill, hsv);
        // Translucent, greyish or dark fills all get one fixed focus colour. BG, for example, has
        // a brightness near 0.06, below 0.45, so it takes this branch.
        if (Color.alpha(fill) < 200 || hsv[1] <= .35f || hsv[2] <= .45f) return 0xff31545b;
        // Blend saturated, bright fills 18% towards white.
        return Color.rgb(Math.round(Color.red(fill) * .82f + 255 * .18f),
                Math.round(Color.green(fill) * .82f + 255 * .18f),
                Math.round(Color.blue(fill) * .82f + 255 * .18f));
    }

    public static TextView button(Context context, String value, int fill, Runnable click) {
        // Known symbols are drawn as vector glyphs instead of font text.
        boolean iconOnly = isGlyph(value);
        // Glyph buttons get tight 6dp padding and text buttons get 14 by 9dp. The content
        // description is the raw value, so a glyph button is announced by its symbol string.
        TextView b = iconOnly ? new GlyphButton(context) : bold(context, value, 14, WHITE);
        b.setText(value); b.setTextColor(WHITE); pad(b, iconOnly ? 6 : 14, iconOnly ? 6 : 9); b.setGravity(Gravity.CENTER); focus(b, fill, 0);
        b.setOnClickListener(v -> click.run()); b.setContentDescription(value); b.setMinHeight(dp(context,40)); return b;
    }

    private static boolean isGlyph(String value) {
        // Only these values turn a button into a glyph. The grid, nav, lock and other names that
        // GlyphButton can draw are reached through icon() or navigation(), not through button().
        return value.equals("⌕") || value.equals("↻") || value.equals("heart") || value.equals("⚙") || value.equals("‹")
                || value.equals("▣") || value.equals("☷") || value.equals("Ⅱ") || value.equals("▶")
                || value.equals("▶|") || value.equals("|◀") || value.equals("⇄") || value.equals("＋");
    }

    /**
     * Never calls the TextView onDraw, so the text is never rendered as letters. It is only a key
     * that selects one of the hard-coded drawings. An unknown key draws nothing.
     */
    private static final class GlyphButton extends TextView {
        final android.graphics.Paint ink = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        /**
         * Icon size in dp before clamping to the view's bounds. It defaults to 24 and is changed
         * through iconSize().
         */
        float iconDp = 24f;
        GlyphButton(Context context) { super(context); }
        @Override protected void onDraw(Canvas c) {
            c.save();
            // Each glyph is drawn in a 24-unit box, scaled to the smaller of iconDp and the view's
            // width and height, then centred. Example: iconDp 21 at density 2 gives 42px; in an
            // 80x80 view the scale is 1.75 and the offset is 19px on each axis.
            float size = Math.min(dp(getContext(), iconDp), Math.min(getWidth(), getHeight()));
            float scale = size / 24f;
            c.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
            c.scale(scale, scale);
            ink.setColor(getCurrentTextColor());
            // Style is reset to STROKE on every draw, because the filled glyphs switch the shared
            // paint to FILL. The 2-unit stroke width scales with the canvas.
            ink.setStrokeWidth(2f); ink.setStyle(android.graphics.Paint.Style.STROKE);
            ink.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            String s = getText().toString();
            if (s.equals("↻")) {
                c.drawArc(3, 3, 21, 21, 40, 290, false, ink);
                c.drawLine(20, 3, 20, 10, ink); c.drawLine(14, 10, 20, 10, ink);
            } else if (s.equals("grid2") || s.equals("grid4")) {
                c.drawRoundRect(2, 3, 22, 21, 1, 1, ink); c.drawLine(12, 3, 12, 21, ink);
                if (s.equals("grid4")) c.drawLine(2, 12, 22, 12, ink);
            } else if (s.equals("history")) {
                c.drawCircle(12, 12, 9, ink); c.drawLine(12, 6, 12, 12, ink); c.drawLine(12, 12, 17, 15, ink);
            } else if (s.equals("lock")) {
                c.drawRoundRect(5, 10, 19, 22, 2, 2, ink); c.drawArc(8, 1, 16, 17, 180, 180, false, ink);
                c.drawLine(8, 5, 8, 10, ink); c.drawLine(16, 5, 16, 10, ink); c.drawPoint(12, 15, ink);
            } else if (s.equals("eye")) {
                android.graphics.Path p = new android.graphics.Path(); p.moveTo(2, 12);
                p.cubicTo(7, 3, 17, 3, 22, 12); p.cubicTo(17, 21, 7, 21, 2, 12);
                c.drawPath(p, ink); c.drawCircle(12, 12, 3, ink);
            } else if (s.equals("phone")) {
                c.drawRoundRect(6, 1, 18, 23, 2, 2, ink); c.drawLine(10, 4, 14, 4, ink); c.drawPoint(12, 20, ink);
            } else if (s.equals("folder")) {
                android.graphics.Path p = new android.graphics.Path(); p.moveTo(2, 6); p.lineTo(9, 6);
                p.lineTo(11, 9); p.lineTo(22, 9); p.lineTo(22, 21); p.lineTo(2, 21); p.close();
                ink.setStyle(android.graphics.Paint.Style.FILL); c.drawPath(p, ink);
            } else if (s.equals("account")) {
                c.drawCircle(12, 7, 4, ink); c.drawArc(3, 13, 21, 29, 180, 180, false, ink);
            } else if (s.equals("info")) {
                c.drawCircle(12, 12, 10, ink); c.drawLine(12, 11, 12, 18, ink); c.drawPoint(12, 6, ink);
            } else if (s.equals("link")) {
                // The nested save and restore limits the rotation to the two rounded links, so the
                // outer restore still undoes only the centring transform.
                c.save(); c.rotate(-40f, 12f, 12f);
                c.drawRoundRect(3, 7, 14, 17, 4, 4, ink); c.drawRoundRect(10, 7, 21, 17, 4, 4, ink);
                c.restore();
            } else if (s.equals("heart")) {
                android.graphics.Path p = new android.graphics.Path(); p.moveTo(12, 21);
                p.cubicTo(-7, 9, 5, -4, 12, 6); p.cubicTo(19, -4, 31, 9, 12, 21); c.drawPath(p, ink);
            } else if (s.equals("nav0")) {
                android.graphics.Path p = new android.graphics.Path(); p.moveTo(2,11); p.lineTo(12,2); p.lineTo(22,11);
                p.moveTo(5,10); p.lineTo(5,22); p.lineTo(10,22); p.lineTo(10,15); p.lineTo(14,15); p.lineTo(14,22); p.lineTo(19,22); p.lineTo(19,10);
                c.drawPath(p, ink);
            } else if (s.equals("nav1")||s.equals("nav3")) {
                c.drawRoundRect(2,5,22,19,1,1,ink);
                if (s.equals("nav1")) { c.drawLine(8,1,12,5,ink); c.drawLine(16,1,12,5,ink); android.graphics.Path p=new android.graphics.Path(); p.moveTo(10,9); p.lineTo(16,12); p.lineTo(10,16); p.close(); c.drawPath(p, ink); }
                else { c.drawLine(9,22,15,22,ink); c.drawLine(12,19,12,22,ink); }
            } else if (s.equals("nav2")) {
                c.drawRoundRect(2,7,22,22,1,1,ink); c.drawLine(2,7,21,2,ink); c.drawLine(5,6,3,3,ink); c.drawLine(12,5,10,2,ink); c.drawLine(19,3,17,0,ink);
            } else if (s.equals("nav4")) {
                // Draws a 3x3 grid of 4-unit squares on an 8-unit pitch, from 2 to 22.
                for (int y=0; y<3; y++) for (int x=0; x<3; x++) c.drawRoundRect(2+x*8,2+y*8,6+x*8,6+y*8,.5f,.5f,ink);
            } else if (s.equals("⌕")) { c.drawCircle(10,10,6,ink); c.drawLine(15,15,21,21,ink); }
            else if (s.equals("⚙")) {
                c.drawCircle(12,12,7,ink); c.drawCircle(12,12,2,ink);
                // Eight spokes at 45-degree steps, running from radius 8 to 11, just outside the
                // radius-7 ring.
                for (int i=0; i<8; i++) { double a = Math.PI*i/4; c.drawLine(12+(float)Math.cos(a)*8,12+(float)Math.sin(a)*8,12+(float)Math.cos(a)*11,12+(float)Math.sin(a)*11,ink); }
            }
            else if (s.equals("‹")) { c.drawLine(15,4,7,12,ink); c.drawLine(7,12,15,20,ink); }
            else if (s.equals("▣")) { c.drawRoundRect(2,4,22,20,2,2,ink); ink.setStyle(android.graphics.Paint.Style.FILL); c.drawRect(13,12,20,18,ink); }
            else if (s.equals("☷")) { for (int i=0; i<3; i++) { c.drawLine(8,6+i*6,22,6+i*6,ink); c.drawPoint(3,6+i*6,ink); } }
            else if (s.equals("Ⅱ")) { ink.setStyle(android.graphics.Paint.Style.FILL); c.drawRect(6,4,10,20,ink); c.drawRect(14,4,18,20,ink); }
            else if (s.equals("▶")||s.equals("▶|")||s.equals("|◀")) {
                boolean previous=s.equals("|◀");
                // One triangle serves all three keys. For "|◀" the x values are mirrored, so the
                // point faces left. The bar is then drawn on the side of the tip.
                android.graphics.Path p=new android.graphics.Path(); p.moveTo(previous?18:6,4); p.lineTo(previous?6:18,12); p.lineTo(previous?18:6,20); p.close();
                ink.setStyle(android.graphics.Paint.Style.FILL); c.drawPath(p, ink);
                if (!s.equals("▶")) c.drawRect(previous?2:20,4,previous?5:23,20,ink);
            }
            else if (s.equals("＋")) { c.drawLine(12,3,12,21,ink); c.drawLine(3,12,21,12,ink); }
            else if (s.equals("⇄")) { c.drawLine(3,7,21,7,ink); c.drawLine(17,3,21,7,ink); c.drawLine(21,7,17,11,ink); c.drawLine(21,17,3,17,ink); c.drawLine(7,13,3,17,ink); c.drawLine(3,17,7,21,ink); }
            // Matches the save at the top of onDraw and undoes the translate and scale.
            c.restore();
        }
    }

    /**
     * The gap is 1px wide and its height is converted from dp.
     */
    public static View gap(Context context,int dp) { View v=new View(context); v.setLayoutParams(new LinearLayout.LayoutParams(1,dp(context,dp))); return v; }
    public static void toast(Context context,String message) { Toast.makeText(context,message,Toast.LENGTH_LONG).show(); }

    /**
     * Synchronized so concurrent first calls from the UI thread and the image workers make only
     * one cache, stored in an "artwork" folder under the app cache directory.
     */
    private static synchronized ImageDiskCache imageDisk(Context context) {
        if (diskImages == null)
            diskImages = new ImageDiskCache(new File(context.getCacheDir(), "artwork"));
        return diskImages;
    }

    public static void image(ImageView imageView, String url) { loadImage(imageView, url, false); }

    /**
     * Same poster path as image(); kept as a separate entry point.
     */
    public static void titleImage(ImageView imageView, String url) { loadImage(imageView, url, false); }

    public static void heroImage(ImageView imageView, String url) { loadImage(imageView, url, true); }

    public static void preloadHero(Context context, String url) {
        // Loads into a throwaway view so the memory and disk caches are warmed.
        loadImage(new ImageView(context.getApplicationContext()), url, true);
    }

    /**
     * Sets up the view on the calling thread, then fetches on a pool thread. The path is memory
     * cache, then disk cache, then network, and the result is posted back to the view only if its
     * tag still equals this key.
     */
    private static void loadImage(ImageView imageView, String rawUrl, boolean hero) {
        boolean dataSaver = imageView.getContext().getSharedPreferences("zeus", Context.MODE_PRIVATE)
                .getBoolean("data_saver", false);
        // Rewrites the size segment of matching URLs. Heroes use w1280, or w780 under data saver;
        // posters use w500, or w342. For example, ".../t/p/original/a.jpg" as a poster without
        // data saver becomes ".../t/p/w500/a.jpg". Any other URL is used as given.
        String url = rawUrl != null && rawUrl.contains("image.tmdb.org/t/p/")
                ? rawUrl.replaceFirst("/t/p/(w[0-9]+|original)/",
                        hero ? (dataSaver ? "/t/p/w780/" : "/t/p/w1280/")
                             : (dataSaver ? "/t/p/w342/" : "/t/p/w500/"))
                : rawUrl;
        // The key carries the hero/poster suffix because the two kinds decode at different sample
        // sizes from the same URL. The tag is set before any early return, so a load still running
        // for this view's previous key fails the tag check and cannot overwrite it. A new key also
        // clears the previous key's image, so a reused view never shows another item's artwork.
        String key = url + (hero ? "#hero" : "#poster");
        if (!key.equals(imageView.getTag())) imageView.setImageDrawable(null);
        imageView.setTag(key);
        // A placeholder fill is set only when the view has no background, so a focus or rounded
        // background set by the caller is kept.
        if (imageView.getBackground() == null) imageView.setBackgroundColor(SURFACE);
        // Null and non-http URLs stop here, leaving the view cleared with its placeholder and its
        // tag set.
        if (url == null || !url.startsWith("http")) return;
        Bitmap cached = images.get(key); if (cached != null) { imageView.setImageBitmap(cached); return; }
        synchronized (pendingImages) {
            List<WeakReference<ImageView>> waiting = pendingImages.get(key);
            // A fetch for this key is already running, so this view only joins its wait list and
            // is served when that fetch ends.
            if (waiting != null) { waiting.add(new WeakReference<>(imageView)); return; }
            List<WeakReference<ImageView>> created = new ArrayList<>();
            created.add(new WeakReference<>(imageView));
            pendingImages.put(key, created);
        }
        Context appContext = imageView.getContext().getApplicationContext();
        (hero ? HERO_IO : IMAGE_IO).execute(() -> {
            Bitmap bitmap = null; HttpURLConnection connection = null;
            try {
                ImageDiskCache disk = imageDisk(appContext);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Posters decode at half width and height, a quarter of the pixels; heroes decode
                // at full size.
                options.inSampleSize = hero ? 1 : 2;
                // The disk cache is keyed by the URL without the hero or poster suffix, so both
                // kinds share the same encoded bytes and only the decode differs.
                byte[] encoded = disk.get(url);
                if (encoded != null) {
                    bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
                    // Bytes that will not decode are removed from disk, and the network fetch
                    // below replaces them.
                    if (bitmap == null) disk.remove(url);
                }
                if (bitmap == null) {
                    // Follow up to five redirects manually.
                    String current = url;
                    for (int hop = 0; hop < 5; hop++) {
                        connection = (HttpURLConnection) new URL(current).openConnection();
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(10000);
                        int code = connection.getResponseCode();
                        if (code < 300 || code > 399) break;
                        String next = connection.getHeaderField("Location");
                        if (next == null) break;
                        // A relative Location is resolved against the current URL, and the
                        // previous connection is closed before the next hop.
                        current = new URL(new URL(current), next).toString();
                        connection.disconnect();
                    }
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try (InputStream in = connection.getInputStream();
                            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192]; int read;
                        while ((read = in.read(buffer)) != -1) {
                            // Downloads over 16 MiB are abandoned with an IOException. The catch
                            // below swallows it, so no image is set.
                            if (output.size() + read > 16 * 1024 * 1024) throw new IOException("image size");
                            output.write(buffer, 0, read);
                        }
                        encoded = output.toByteArray();
                    }
                    bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
                    // Only bytes that decoded are written to disk, so an error page or broken body
                    // is never cached.
                    if (bitmap != null) disk.put(url, encoded);
                }
                if (bitmap != null) images.put(key, bitmap);
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
                List<WeakReference<ImageView>> waiting;
                // The key is removed from the pending map even when the load failed, so a later
                // request starts a new fetch.
                synchronized (pendingImages) { waiting = pendingImages.remove(key); }
                Bitmap result = bitmap;
                if (waiting != null && result != null) {
                    for (WeakReference<ImageView> reference : waiting) {
                        ImageView target = reference.get();
                        // The tag check runs on the view's thread. A view rebound to another key
                        // in the meantime is skipped, even though it is still on the list.
                        if (target != null) target.post(() -> { if (key.equals(target.getTag())) target.setImageBitmap(result); });
                    }
                }
            }
        });
    }

    /**
     * The negative button has a null listener, so it only dismisses the dialog.
     */
    public static AlertDialog dialog(Activity activity, String title, View body) {
        AlertDialog d=new AlertDialog.Builder(activity).setTitle(title).setView(body).setNegativeButton("Kapat",null).create();
        // Dark rounded background with a thin border.
        d.setOnShowListener(x -> { if (d.getWindow()!=null) d.getWindow().setBackgroundDrawable(bg(SURFACE,Color.rgb(54,66,72),1,22,activity)); });
        return d;
    }
}
