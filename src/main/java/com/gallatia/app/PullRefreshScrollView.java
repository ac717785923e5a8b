/*
 * A ScrollView that adds pull-to-refresh, drawing its own floating pill indicator over the
 * content. Touches first pass through onInterceptTouchEvent, which records the down point and
 * takes over the gesture once a steep downward drag starts at scroll position 0; onTouchEvent then
 * tracks the drag distance and runs the supplied refresh Runnable if the finger lifts past the
 * arming distance. The refresh Runnable does not start the spinner itself: the owner calls
 * startRefreshing and later finishRefreshing. finishRefreshing posts complete so the spinner shows
 * for at least 600 ms, and complete shows the result for 750 ms before dismiss hides it.
 * dispatchDraw reads the shared flags to choose between the pull hint, the spinner and the result
 * mark.
 */
package com.gallatia.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ScrollView;

public class PullRefreshScrollView extends ScrollView {
    private final Runnable refresh;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * pulling means this view has taken the current gesture, atTop is sampled only at ACTION_DOWN,
     * armed means the drag has passed the arming distance, finished covers the result display
     * between complete and dismiss, and failed is set by finishRefreshing.
     */
    private boolean pulling, atTop, armed, pullEnabled = true, refreshing, finished, failed;
    private float startX, startY, distance;
    private float angle;
    private int indicatorTop;
    private long started;
    private ValueAnimator spinner;
    /**
     * Ends the result phase posted by complete; with refreshing already false, dispatchDraw stops
     * drawing the pill unless a new pull is under way.
     */
    private final Runnable dismiss = () -> {
        finished = false;
        distance = 0;
        invalidate();
    };
    /**
     * Runs once the minimum spinner time is over: it stops the spinner, announces success or
     * failure according to failed, and schedules dismiss 750 ms later.
     */
    private final Runnable complete = () -> {
        refreshing = false;
        finished = true;
        if (spinner != null) spinner.cancel();
        announceForAccessibility(failed ? "Yenilenemedi" : "Yenilendi");
        invalidate();
        postDelayed(dismiss, 750);
    };

    public PullRefreshScrollView(Context context, Runnable refresh) {
        super(context);
        this.refresh = refresh;
    }

    public void setPullEnabled(boolean enabled) { pullEnabled = enabled; }

    public void setIndicatorTop(int top) {
        indicatorTop = top;
        invalidate();
    }

    public boolean isRefreshing() { return refreshing; }

    /**
     * Removes both pending runnables, so a queued complete cannot switch the view into the result
     * phase after the refresh was abandoned; no announcement is made.
     */
    public void cancelRefreshing() {
        removeCallbacks(complete); removeCallbacks(dismiss);
        if (spinner != null) spinner.cancel();
        refreshing = false; finished = false;
        invalidate();
    }

    public void startRefreshing() {
        // Pending callbacks from an earlier refresh are removed so an old dismiss or complete
        // cannot end this new spinner early.
        removeCallbacks(dismiss); removeCallbacks(complete);
        // started is the reference time for the 600 ms minimum in finishRefreshing.
        refreshing = true; finished = false; started = SystemClock.uptimeMillis();
        distance = 0;
        // When animators are disabled system-wide no spinner is created, and the arc is drawn
        // still at whatever angle was last set.
        if (ValueAnimator.areAnimatorsEnabled()) {
            spinner = ValueAnimator.ofFloat(0, 360);
            spinner.setDuration(900);
            spinner.setRepeatCount(ValueAnimator.INFINITE);
            spinner.setInterpolator(new LinearInterpolator());
            spinner.addUpdateListener(v -> { angle = (Float) v.getAnimatedValue(); invalidate(); });
            spinner.start();
        }
        announceForAccessibility("Yenileniyor");
        invalidate();
    }

    public void finishRefreshing(boolean error) {
        // Calls made while not refreshing, for example after cancelRefreshing, are ignored.
        if (!refreshing) return;
        failed = error;
        removeCallbacks(complete);
        // If the result arrives 200 ms after startRefreshing the delay is 400 ms; if it arrives
        // after 900 ms the delay is 0.
        long delay = Math.max(0, 600 - (SystemClock.uptimeMillis() - started));
        postDelayed(complete, delay);
    }

    private void begin(MotionEvent e) {
        startX = e.getX(); startY = e.getY();
        // A pull can only start if the content was at the very top when the finger went down;
        // scrolling up to the top during the same gesture does not count.
        atTop = getScrollY() == 0;
        pulling = false; armed = false; distance = 0;
    }

    private boolean shouldPull(MotionEvent e) {
        // No pull while disabled, while a refresh is already running, when the gesture began below
        // the top, or before the finger has moved down more than the Ui.dp(16f) threshold.
        if (!pullEnabled || refreshing || !atTop || e.getY() - startY <= Ui.dp(getContext(), 16f)) return false;
        // The drag must be steep: 40 px down with 20 px sideways passes (40 > 28), while 40 px
        // down with 30 px sideways fails (40 < 42).
        return e.getY() - startY > Math.abs(e.getX() - startX) * 1.4f;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) begin(e);
        // Returning true takes the gesture from the children, so later events of this gesture
        // arrive in onTouchEvent with pulling already set.
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE && shouldPull(e)) {
            pulling = true;
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // The same check runs here for gestures that reach this view directly instead of passing
        // through interception.
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE && shouldPull(e)) pulling = true;
        if (!pulling) return super.onTouchEvent(e);
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            removeCallbacks(dismiss);
            finished = false;
            // Distance is measured from the down point, not from where the pull was first
            // recognised, and never goes below 0.
            distance = Math.max(0, e.getY() - startY);
            boolean now = distance >= Ui.dp(getContext(), 80f);
            // Haptic feedback fires only when the distance crosses the threshold upwards; dropping
            // back below clears armed, so crossing again vibrates again.
            if (now && !armed) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            armed = now;
            // The content follows the finger at one fifth of the drag, so 100 px of drag moves it
            // 20 px, up to the Ui.dp(26f) cap.
            setTranslationY(Math.min(distance * 0.2f, Ui.dp(getContext(), 26f)));
            invalidate();
            return true;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            animate().translationY(0).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
            // Only a lift while armed runs the refresh; ACTION_CANCEL still springs the content
            // back but never refreshes.
            boolean run = e.getActionMasked() == MotionEvent.ACTION_UP && armed;
            pulling = false; distance = 0; invalidate();
            if (run) refresh.run();
            return true;
        }
        // Any other action during a pull, such as a second pointer, is consumed so the scroll view
        // does not react to it.
        return true;
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The pill is drawn only while pulling, refreshing or showing a result.
        if (!pulling && !refreshing && !finished) return;
        // The label priority is refreshing, then result, then armed, then the pull hint.
        String label = refreshing ? "Yenileniyor…" : finished ? (failed ? "Yenilenemedi" : "Yenilendi") : armed ? "Bırak ve yenile" : "Yenilemek için çek";
        float d = getResources().getDisplayMetrics().density;
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        // The width is the text plus 64 dp of room for the icon and padding, capped so that at
        // least 24 dp of the view's width is left over.
        float w = Math.min(getWidth() - 24 * d, paint.measureText(label) + 64 * d), h = 36 * d;
        float x = (getWidth() - w) / 2f, y = indicatorTop + 8 * d;
        canvas.save();
        // Shifting by the scroll offset keeps the pill fixed at indicatorTop in the visible area
        // instead of moving with the scrolled content.
        canvas.translate(getScrollX(), getScrollY());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xF21A262B);
        canvas.drawRoundRect(x, y, x + w, y + h, h / 2, h / 2, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(d);
        paint.setColor(0x663F686A);
        canvas.drawRoundRect(x, y, x + w, y + h, h / 2, h / 2, paint);
        float spoke = 7 * d, cx = x + 20 * d, cy = y + h / 2f;
        paint.setColor(finished && failed ? 0xFFFF8C92 : Ui.TEAL);
        paint.setStrokeWidth(1.8f * d);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (finished) {
            if (failed) {
                canvas.drawLine(cx - 4 * d, cy - 4 * d, cx + 4 * d, cy + 4 * d, paint);
                canvas.drawLine(cx + 4 * d, cy - 4 * d, cx - 4 * d, cy + 4 * d, paint);
            } else {
                Path check = new Path();
                check.moveTo(cx - 5 * d, cy);
                check.lineTo(cx - d, cy + 4 * d);
                check.lineTo(cx + 6 * d, cy - 4 * d);
                canvas.drawPath(check, paint);
            }
        } else if (refreshing) {
            // A 240-degree arc whose start follows the animated angle; the -90 makes an angle of 0
            // start at the top.
            canvas.drawArc(cx - spoke, cy - spoke, cx + spoke, cy + spoke, angle - 90, 240, false, paint);
        } else {
            canvas.save();
            // The arrow turns from 0 to 180 degrees as the drag reaches 80 dp, so it points
            // sideways at 40 dp.
            canvas.rotate(Math.min(1, distance / (80 * d)) * 180, cx, cy);
            canvas.drawLine(cx, cy - 6 * d, cx, cy + 6 * d, paint);
            canvas.drawLine(cx - 4 * d, cy + 2 * d, cx, cy + 6 * d, paint);
            canvas.drawLine(cx + 4 * d, cy + 2 * d, cx, cy + 6 * d, paint);
            canvas.restore();
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Ui.WHITE);
        // Subtracting half of ascent plus descent from cy places the text baseline so the glyphs
        // are centred vertically on the icon.
        canvas.drawText(label, x + 38 * d, cy - (paint.ascent() + paint.descent()) / 2f, paint);
        canvas.restore();
    }

    /**
     * Pending runnables and animations are stopped so that none of them touch this view after it
     * leaves the window.
     */
    @Override protected void onDetachedFromWindow() {
        if (spinner != null) spinner.cancel();
        removeCallbacks(complete);
        removeCallbacks(dismiss);
        animate().cancel();
        super.onDetachedFromWindow();
    }
}
