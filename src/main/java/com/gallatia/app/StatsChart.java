/*
 * Draws either a donut chart of three content counts with a legend, or seven daily bars for the
 * past week, onto a fixed-size canvas. The constructor builds a spoken description for
 * accessibility from the same values. onDraw then either draws the donut directly or hands off to
 * drawWeek, and both paths share one Paint that each draw step reconfigures before use.
 */
package com.gallatia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.time.LocalDate;

/**
 * Draws one of two charts from values. In weekly mode it holds seven values, oldest first, with index 6
 * for today. Otherwise it holds the film, series and live counts, in that order.
 */
final class StatsChart extends View {
    /**
     * ARGB colors for the three donut segments; LIVE is also the color of every non-empty weekly
     * bar.
     */
    static final int FILM = 0xff58e5e8, SERIES = 0xffad22ef, LIVE = 0xfff5d747;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Must hold exactly 7 entries in weekly mode, because drawWeek reads indexes 0..6, and 3
     * otherwise, because onDraw reads 0..2 and the constructor indexes a three-name array.
     */
    private final long[] values;
    private final boolean weekly;

    StatsChart(Context c, long[] values, boolean weekly) {
        super(c);
        this.values = values;
        this.weekly = weekly;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        StringBuilder description = new StringBuilder(weekly ? "Son 7 gün: " : "İçerik dağılımı: ");
        String[] names = {"Film", "Dizi", "Canlı TV"};
        // In weekly mode, index i is the date 6 - i days before today, so i = 6 is today and i = 0
        // is six days ago; each value is spoken through WatchStats.duration. Otherwise the value
        // is spoken as a plain count.
        for (int i = 0; i < values.length; i++)
            description.append(weekly ? LocalDate.now().minusDays(6 - i).toString() : names[i]).append(" ")
                    .append(weekly ? WatchStats.duration(values[i]) : values[i] + " içerik").append(". ");
        setContentDescription(description.toString());
    }

    private float dp(float v) { return Ui.dp(getContext(), v); }
    private void text(Canvas c, String s, float x, float y, float sp, int color, boolean bold, Paint.Align align) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTextSize(dp(sp));
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT); paint.setTextAlign(align);
        c.drawText(s, x, y, paint);
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (weekly) {
            drawWeek(c);
            return;
        }
        // The sum sets each segment's share; a zero total is checked below so nothing divides by
        // it.
        long total = 0; for (long x : values) total += x;
        // The donut sits at a quarter of the width, with its radius capped at 78dp so it stays
        // small on wide views.
        float cx = getWidth() * .25f, cy = getHeight() / 2f, r = Math.min(getWidth() * .205f, dp(78));
        // Full grey ring drawn first, so an all-zero chart still shows a track under the missing
        // arcs.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(14)); paint.setColor(0xff252728);
        c.drawCircle(cx, cy, r, paint);
        int[] colors = {FILM, SERIES, LIVE}; String[] names = {"Film", "Dizi", "Canlı TV"};
        float startAngle = -90;
        for (int i = 0; i < 3; i++) {
            // Arcs start at -90 degrees, which is twelve o'clock, and follow one another. For
            // counts {1, 1, 2}, the sweeps are 90, 90 and 180.
            float sweep = total == 0 ? 0 : 360f * values[i] / total;
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(14)); paint.setColor(colors[i]);
            if (sweep > 0) c.drawArc(cx - r, cy - r, cx + r, cy + r, startAngle, sweep, false, paint);
            startAngle += sweep;
            // Legend rows sit 58dp apart, centred on the donut's middle, starting at 55% of the
            // width.
            float y = cy - dp(58) + i * dp(58), x = getWidth() * .55f;
            paint.setStyle(Paint.Style.FILL); c.drawCircle(x, y - dp(4), dp(4), paint);
            text(c, names[i], x + dp(13), y, 13, Ui.WHITE, true, Paint.Align.LEFT);
            // Integer division rounds down. For {1, 1, 1} each row shows 33%, so the shown
            // percentages can sum to less than 100.
            text(c, values[i] + " adet (%" + (total == 0 ? 0 : values[i] * 100 / total) + ")", x + dp(13), y + dp(19), 11, Ui.MUTED, false, Paint.Align.LEFT);
        }
        text(c, String.valueOf(total), cx, cy, 28, Ui.WHITE, true, Paint.Align.CENTER);
        text(c, "İçerik", cx, cy + dp(22), 12, Ui.MUTED, false, Paint.Align.CENTER);
    }

    private void drawWeek(Canvas c) {
        // Starting at 1 keeps the division below safe when all seven days are zero.
        long max = 1; for (long x : values) max = Math.max(max, x);
        float slot = getWidth() / 7f, bottom = getHeight() - dp(25), height = bottom - dp(22);
        String[] names = {"Pzt", "Sal", "Çar", "Per", "Cum", "Cmt", "Paz"};
        for (int i = 0; i < 7; i++) {
            float x = i * slot + dp(3), w = slot - dp(7);
            // Bar height is proportional to the busiest day. Zero days get a flat 2dp grey stub,
            // and non-zero days get at least 3dp so tiny values stay visible.
            float h = values[i] == 0 ? dp(2) : Math.max(dp(3), height * values[i] / max);
            paint.setStyle(Paint.Style.FILL); paint.setColor(values[i] == 0 ? 0xff292b2c : LIVE);
            c.drawRoundRect(x, bottom - h, x + w, bottom, dp(3), dp(3), paint);
            // Bar label in whole minutes
            if (values[i] > 0) text(c, String.valueOf(Math.max(1, values[i] / 60000)), x + w / 2, bottom - h - dp(5), 9, Ui.MUTED, false, Paint.Align.CENTER);
            // getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday, so subtracting 1
            // indexes the Monday-first names array.
            int day = LocalDate.now().minusDays(6 - i).getDayOfWeek().getValue() - 1;
            text(c, names[day], x + w / 2, bottom + dp(19), 10, Ui.MUTED, false, Paint.Align.CENTER);
        }
    }
}
