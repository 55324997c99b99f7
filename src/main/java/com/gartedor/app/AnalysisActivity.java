/*
 * Builds a read-only inventory analysis screen with a summary line, a row of buttons for the
 * stale-day threshold, a list of materials with no movement within that many days, and
 * per-material scrap rates. build() queries DatabaseHelper and rebuilds every view from scratch,
 * so each day button just changes the shared days field and calls build() again. The two export
 * methods re-run the same queries with the current days value. Each writes a UTF-8 CSV with a
 * byte-order mark, first through Ui.saveToDownloads and otherwise into the app's external files
 * directory.
 */
package com.gartedor.app;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 积压预警与报废率统计。
 * 只读分析：基于流水与库存，给出长期不动物资及其占用金额、各物资报废率，支持导出 CSV。
 */
public class AnalysisActivity extends Activity {

    /** 呆滞天数可选项 */
    private static final int[] DAYS = {30, 60, 90, 180, 365};

    /**
     * Set in onCreate and used by every query; body holds all generated views, and days is the
     * stale threshold that starts at 90 and is changed only by the day buttons, then read by both
     * build() and exportStale().
     */
    private DatabaseHelper db;
    private LinearLayout body;
    private int days = 90;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = DatabaseHelper.get(this);
        ScrollView sv = new ScrollView(this);
        sv.setScrollbarFadingEnabled(false);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(20, 20, 20, 20);
        sv.addView(body);
        setContentView(sv);
        Ui.wrapWithToolbar(this, "库存分析");
        build();
    }

    private void build() {
        // Clearing first keeps repeated calls from the day buttons from stacking a second copy of
        // every section.
        body.removeAllViews();

        int matTotal = countOf("SELECT COUNT(*) FROM material");
        // A material counts as low stock only when its threshold is positive and its summed stock
        // is above zero and at or below the threshold; a null warn_qty counts as 1, so total stock
        // 1 with no threshold is counted, while zero stock never is.
        int lowCount = countOf("SELECT COUNT(*) FROM material m WHERE "
                + "COALESCE(m.warn_qty,1) > 0 "
                + "AND COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=m._id),0) > 0 "
                + "AND COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=m._id),0) <= COALESCE(m.warn_qty,1)");

        // This cursor is read once only for its row count and the tied-up amount (quantity in
        // column 7 times unit price in column 4, e.g. 12 × 3.5 = 42), then closed; the list below
        // queries again.
        Cursor stale = db.getStaleMaterials(days);
        int staleN = stale.getCount();
        double staleCapital = 0;
        while (stale.moveToNext()) staleCapital += stale.getDouble(7) * stale.getDouble(4);
        stale.close();

        // Column 3 of the scrap statistics is the scrapped quantity, summed here for the overall
        // total in the summary.
        Cursor scrap = db.getScrapStats();
        double scrapTotal = 0;
        while (scrap.moveToNext()) scrapTotal += scrap.getDouble(3);
        scrap.close();

        TextView sum = new TextView(this);
        sum.setTextSize(15);
        sum.setPadding(0, 4, 0, 12);
        sum.setText("物资种类 " + matTotal + "　库存预警 " + lowCount
                + "　呆滞物资 " + staleN + "\n呆滞占用金额约 ¥" + Ui.money(staleCapital)
                + "　累计报废 " + qty(scrapTotal));
        body.addView(sum);

        // --- 呆滞天数切换 ---
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Each button takes an equal share of the row through weight 1, and the one matching the
        // current days gets a check mark; dd is a final copy so each lambda keeps its own value.
        for (int d : DAYS) {
            final int dd = d; Button b = new Button(this);
            b.setText((d == days ? "✅ " : "") + d + "天"); b.setTextSize(13);
            b.setOnClickListener(v -> { days = dd; build(); });
            b.setLayoutParams(new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(b);
        }
        body.addView(row);

        // --- 呆滞物资 ---
        TextView h1 = new TextView(this);
        h1.setText("🐌 呆滞物资（" + days + " 天无出入库）");
        h1.setTextSize(17); h1.setPadding(0, 16, 0, 6);
        body.addView(h1);
        if (staleN == 0) {
            TextView e = new TextView(this);
            e.setText("该区间内没有呆滞物资。");
            e.setTextColor(Color.GRAY);
            e.setPadding(0, 4, 0, 8);
            body.addView(e);
        } else {
            Cursor s2 = db.getStaleMaterials(days);
            int shown = 0;
            // At most 50 rows are drawn; the full list is only reachable through the CSV export.
            while (s2.moveToNext() && shown < 50) {
                String name = s2.getString(1);
                String whn = s2.getString(6), loc = s2.getString(5);
                double qty = s2.getDouble(7), price = s2.getDouble(4);
                long last = s2.getLong(8);
                // A timestamp of 0 or less means no movement was ever recorded; otherwise the age
                // is milliseconds divided by 86,400,000 and truncated, so 36 hours ago shows as 1
                // day.
                String lastTxt = last > 0 ? Ui.fmtDate(last) + "（" + ((System.currentTimeMillis() - last) / 86400000) + " 天前）" : "从未动销";
                TextView t = new TextView(this);
                t.setTextSize(14);
                t.setPadding(0, 6, 0, 6);
                // Warehouse is left out when null and location when null or empty; the tied-up
                // amount appears only when the unit price is positive.
                t.setText("• " + name + "　" + qty(qty) + " " + s2.getString(3)
                        + "\n    " + (whn == null ? "" : whn) + (loc != null && loc.length() > 0 ? " / " + loc : "")
                        + "　最后动销 " + lastTxt
                        + (price > 0 ? "　占用 ¥" + Ui.money(qty * price) : ""));
                body.addView(t);
                shown++;
            }
            // The note takes the total from the cursor rather than from shown, so it reports the
            // full row count beyond the 50 drawn.
            if (s2.getCount() > 50) {
                TextView more = new TextView(this);
                more.setText("（仅显示前 50 条，完整清单请导出 CSV，共 " + s2.getCount() + " 条）");
                more.setTextColor(Color.GRAY); more.setTextSize(12);
                more.setPadding(0, 4, 0, 4);
                body.addView(more);
            }
            s2.close();
            Button expStale = new Button(this);
            expStale.setText("⬇️ 导出呆滞物资 CSV");
            expStale.setOnClickListener(v -> exportStale());
            body.addView(expStale);
        }

        // --- 报废率统计 ---
        TextView h2 = new TextView(this);
        h2.setText("♻️ 报废率统计");
        h2.setTextSize(17); h2.setPadding(0, 20, 0, 6);
        body.addView(h2);
        Cursor sc = db.getScrapStats();
        // This branch closes the cursor itself, because the later close sits only in the else
        // branch.
        if (sc.getCount() == 0) {
            sc.close();
            TextView e = new TextView(this);
            e.setText("暂无报废记录。");
            e.setTextColor(Color.GRAY); e.setPadding(0, 4, 0, 8);
            body.addView(e);
        } else {
            int n = 0;
            while (sc.moveToNext() && n < 50) {
                String name = sc.getString(0), unit = sc.getString(1);
                double inQ = sc.getDouble(2), scr = sc.getDouble(3);
                // The rate is scrapped over total inbound as a percentage with one decimal, e.g. 3
                // of 40 gives 7.5%; with zero inbound a dash is shown instead of dividing by zero.
                String rate = inQ > 0 ? String.format(Locale.CHINA, "%.1f%%", scr / inQ * 100) : "—";
                TextView t = new TextView(this);
                t.setTextSize(14); t.setPadding(0, 6, 0, 6);
                t.setText("• " + name + "　累计入库 " + qty(inQ) + unit + "　报废 " + qty(scr) + unit + "　报废率 " + rate);
                body.addView(t);
                n++;
            }
            sc.close();
            Button expScrap = new Button(this);
            expScrap.setText("⬇️ 导出报废率 CSV");
            expScrap.setOnClickListener(v -> exportScrap());
            body.addView(expScrap);
        }
    }

    private void exportStale() {
        try {
            Cursor c = db.getStaleMaterials(days);
            StringBuilder sb = new StringBuilder();
            // The leading byte-order mark lets spreadsheet programs detect UTF-8 for the Chinese
            // headers; rows end with CRLF.
            sb.append('\ufeff');
            sb.append("物资,规格,单位,仓库,位置,当前库存,单价,占用金额,最后动销,积压天数\r\n");
            int n = 0;
            while (c.moveToNext()) {
                long last = c.getLong(8);
                // Columns follow the header order; the last one, days since the last movement,
                // stays blank for items that never moved.
                sb.append(csvLine(new String[]{
                        c.getString(1), c.getString(2), c.getString(3), c.getString(6), c.getString(5),
                        qty(c.getDouble(7)), qty(c.getDouble(4)), qty(c.getDouble(7) * c.getDouble(4)),
                        last > 0 ? Ui.fmtDate(last) : "从未动销",
                        last > 0 ? String.valueOf((System.currentTimeMillis() - last) / 86400000) : ""})).append("\r\n");
                n++;
            }
            c.close();
            // When the query yields no rows, the built header is discarded and nothing is written.
            if (n == 0) { toast("该区间没有呆滞物资"); return; }
            save("呆滞物资_" + days + "天_" + ts() + ".csv", sb.toString());
            toast("已导出 " + n + " 条呆滞物资");
        } catch (Exception e) { toast("导出失败：" + e.getMessage()); }
    }

    private void exportScrap() {
        try {
            Cursor c = db.getScrapStats();
            StringBuilder sb = new StringBuilder();
            sb.append('\ufeff');
            sb.append("物资,单位,累计入库,累计报废,报废率\r\n");
            int n = 0;
            while (c.moveToNext()) {
                double inQ = c.getDouble(2), scr = c.getDouble(3);
                sb.append(csvLine(new String[]{
                        c.getString(0), c.getString(1), qty(inQ), qty(scr),
                        inQ > 0 ? String.format(Locale.CHINA, "%.1f%%", scr / inQ * 100) : ""})).append("\r\n");
                n++;
            }
            c.close();
            if (n == 0) { toast("暂无报废记录"); return; }
            save("报废统计_" + ts() + ".csv", sb.toString());
            toast("已导出 " + n + " 条报废统计");
        } catch (Exception e) { toast("导出失败：" + e.getMessage()); }
    }

    private void save(String name, String content) throws Exception {
        byte[] data = content.getBytes("UTF-8");
        // A null result from Ui.saveToDownloads triggers the fallback into the app-specific
        // Downloads directory, with the full path in a toast; a failure there propagates to the
        // caller's catch, which shows the error toast.
        if (Ui.saveToDownloads(this, name, "text/csv", data) == null) {
            File f = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
            try (FileOutputStream os = new FileOutputStream(f)) { os.write(data); }
            toast("已存私有目录：" + f.getAbsolutePath());
        } else {
            toast("已导出：" + name);
        }
    }

    private int countOf(String sql) {
        Cursor c = db.getReadableDatabase().rawQuery(sql, null);
        // Returns 0 when the query yields no row.
        int n = c.moveToFirst() ? c.getInt(0) : 0; c.close(); return n;
    }

    private String qty(double v) {
        // Whole numbers print without a decimal point (5.0 gives "5"), and anything else gets two
        // decimals (2.5 gives "2.50"); infinities and NaN fail this test and go to the formatter.
        if (v == Math.floor(v) && !Double.isInfinite(v)) return String.valueOf((long) v);
        return String.format(Locale.CHINA, "%.2f", v);
    }

    private String csvLine(String[] cols) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) sb.append(',');
            String v = cols[i]; if (v == null) v = "";
            // A field is quoted only if it holds a comma, quote, CR or LF, and embedded quotes are
            // doubled, so 10,5 becomes "10,5" and 3"x becomes "3""x"; null becomes an empty field.
            if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0)
                v = "\"" + v.replace("\"", "\"\"") + "\"";
            sb.append(v);
        }
        return sb.toString();
    }

    private String ts() {
        // Produces a second-resolution stamp with only digits and an underscore, so it is usable
        // in file names and sorts by time.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
