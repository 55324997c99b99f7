/*
 * Draws a paired bar chart of in and out quantities per trend point. setData stores the list and
 * schedules a redraw. onDraw first scales every bar against the largest quantity, rounded up to a
 * whole number. It then draws five gridlines with value labels and the two axes. Last, each point
 * gets a green bar and a red bar placed in an equal-width slot above a shortened month label.
 */
package com.gartedor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class ChartView extends View {
    private List<DatabaseHelper.TrendPoint> data;
    private final Paint axisPaint = new Paint();
    private final Paint barIn = new Paint();
    private final Paint barOut = new Paint();
    private final Paint textP = new Paint();
    private final Paint gridP = new Paint();

    public ChartView(Context c) { super(c); init(); }
    public ChartView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        axisPaint.setColor(Color.DKGRAY);
        axisPaint.setStrokeWidth(2f);
        barIn.setColor(0xFF2E7D32);
        barIn.setStyle(Paint.Style.FILL);
        barOut.setColor(0xFFC62828);
        barOut.setStyle(Paint.Style.FILL);
        textP.setColor(Color.DKGRAY);
        textP.setTextSize(24f);
        gridP.setColor(0xFFE0E0E0);
        gridP.setStrokeWidth(1f);
    }

    /**
     * The list is kept by reference and read again on every draw; invalidate() makes onDraw run
     * with the new data.
     */
    public void setData(List<DatabaseHelper.TrendPoint> d) { data = d; invalidate(); }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        int w = getWidth(), h = getHeight();
        // With null or empty data, a placeholder message is drawn near the centre and no axes are
        // drawn.
        if (data == null || data.isEmpty()) {
            c.drawText("暂无数据", Math.max(10, w / 2f - 40), h / 2f, textP);
            return;
        }
        // The 60 px left margin holds the value labels and the 60 px bottom margin holds the month
        // labels.
        int left = 60, top = 30, right = w - 20, bottom = h - 60;
        // If the plot area is 10 px or less in either direction, nothing is drawn.
        if (right - left <= 10 || bottom - top <= 10) return;

        // Starting at 1 keeps maxV positive, so the height divisions below never divide by zero
        // when all quantities are zero. After ceil, a largest value of 7.3 becomes 8.
        double maxV = 1;
        for (DatabaseHelper.TrendPoint p : data) maxV = Math.max(maxV, Math.max(p.inQty, p.outQty));
        maxV = Math.ceil(maxV);

        // 横向网格 + 刻度
        int steps = 4;
        for (int i = 0; i <= steps; i++) {
            // The integer arithmetic truncates: a plot height of 203 with i=1 gives 203/4 = 50.
            float y = top + (bottom - top) * i / steps;
            c.drawLine(left, y, right, y, gridP);
            // Labels run from maxV at the top (i=0) down to 0 at the bottom. With maxV 8 they read
            // 8, 6, 4, 2, 0.
            double v = maxV * (steps - i) / steps;
            c.drawText(format(v), 8, y + 8, textP);
        }
        // 坐标轴
        c.drawLine(left, top, left, bottom, axisPaint);
        c.drawLine(left, bottom, right, bottom, axisPaint);

        int n = data.size();
        // Example: width 400 gives a plot 320 px wide. With 4 points the slot is 80 and barW is
        // min(26.67, 36) = 26.67.
        float slot = (right - left) / (float) n;
        float barW = Math.min(slot / 3f, 36f);
        for (int i = 0; i < n; i++) {
            DatabaseHelper.TrendPoint p = data.get(i);
            // cx is the slot centre. The in bar ends 2 px left of it and the out bar starts 2 px
            // right of it.
            float cx = left + slot * i + slot / 2f;
            float hIn = (float) (p.inQty * (bottom - top) / maxV);
            float hOut = (float) (p.outQty * (bottom - top) / maxV);
            c.drawRect(cx - barW - 2, bottom - hIn, cx - 2, bottom, barIn);
            c.drawRect(cx + 2, bottom - hOut, cx + 2 + barW, bottom, barOut);
            // Labels longer than five characters lose their first five, so a "yyyy-MM" value shows
            // only "MM".
            String lbl = p.month.length() > 5 ? p.month.substring(5) : p.month;
            c.drawText(lbl, cx - 14, h - 32, textP);
        }
    }

    private String format(double v) {
        // Whole values print with no decimals (8.0 → "8"); all others print with one decimal.
        if (v == (long) v) return String.valueOf((long) v);
        return String.format("%.1f", v);
    }
}
