/*
 * Builds a vertical screen from the monthly trend points returned by DatabaseHelper: a title, a
 * colour legend, a fixed-height ChartView and a totals line summed over every point. The chart
 * receives data only when the list is non-empty. Otherwise a hint line is appended instead and
 * both totals read 0. The layout is set as the content view before Ui.wrapWithToolbar is called.
 */
package com.gartedor.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 出入库趋势：按月展示入库与出库/废旧数量。
 */
public class TrendActivity extends Activity {
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		List<DatabaseHelper.TrendPoint> data = DatabaseHelper.get(this).getMonthlyTrend();
		// Totals are summed before any view is built, so the summary line covers every returned
		// month.
		double totIn = 0, totOut = 0;
		for (DatabaseHelper.TrendPoint tp : data) { totIn += tp.inQty; totOut += tp.outQty; }

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(16, 16, 16, 16);

		TextView tvTitle = new TextView(this);
		tvTitle.setText("出入库趋势图（按月）");
		tvTitle.setTextSize(20);
		layout.addView(tvTitle);

		TextView tvLegend = new TextView(this);
		tvLegend.setText("■ 入库(绿)    ■ 出库/废旧(红)");
		tvLegend.setTextColor(0xFF444444);
		tvLegend.setTextSize(13);
		tvLegend.setPadding(0, 8, 0, 8);
		layout.addView(tvLegend);

		ChartView cv = new ChartView(this);
		cv.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 420));
		layout.addView(cv);

		TextView tvSum = new TextView(this);
		tvSum.setText("累计入库: " + format(totIn) + "    累计出库/废旧: " + format(totOut));
		tvSum.setTextSize(14);
		tvSum.setPadding(0, 12, 0, 0);
		layout.addView(tvSum);

		if (data.isEmpty()) {
			TextView tvEmpty = new TextView(this);
			tvEmpty.setText("（暂无出入库记录，请先在点验/调拨/废旧中登记）");
			tvEmpty.setTextColor(0xFF888888);
			tvEmpty.setPadding(0, 16, 0, 0);
			layout.addView(tvEmpty);
		} else {
			cv.setData(data);
		}

		setContentView(layout);
		Ui.wrapWithToolbar(this, "出入库趋势");
	}

	/** 数量友好展示：整数不带小数点 */
	private String format(double d) {
		// The truncating cast detects whole numbers. For 3.0, l is 3, the values are equal and "3"
		// is printed. For 2.5, l is 2, the check fails and "2.50" is printed.
		long l = (long) d;
		return d == l ? String.valueOf(l) : String.format("%.2f", d);
	}
}
