/*
 * Builds a single offline HTML inventory report from the local database and saves it where the
 * user can open or share it. The screen only shows an intro and one button; the click runs export,
 * which calls buildHtml and then stores the UTF-8 bytes. buildHtml must call loadMonthly first,
 * because the shared labels, ins and outs arrays it fills are read later by barChart and by the
 * yearly totals. Charts are SVG or styled div strings built by barChart, pieChart and hBars, while
 * detail tables come from their own fresh queries. Every cursor is closed by the method that reads
 * it, and database text goes through esc before it is inserted into markup.
 */
package com.gartedor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 可视化报表：导出单文件 HTML（内嵌 SVG 图表，手机浏览器直接可看，可打印 / 另存 PDF）。
 * 内容：近 12 月出入库趋势（柱状图）、库存构成（分类饼图）、仓库库存分布、呆滞物资 Top10、报废率 Top10，
 *      并附分类 / 仓库 / 呆滞 / 报废汇总明细表。纯离线，不依赖任何 JS 库。
 */
public class VizActivity extends Activity {

    /**
     * Palette shared by the pie slices and the horizontal bars, picked as i % 12, so the 13th
     * series reuses the first color.
     */
    private static final String[] COLORS = {"#3B82F6", "#22C55E", "#F59E0B", "#EF4444", "#8B5CF6", "#06B6D4", "#EC4899", "#84CC16", "#F97316", "#14B8A6", "#6366F1", "#A855F7"};

    /**
     * Set in onCreate; every query helper below dereferences it, so none of them may run before
     * onCreate.
     */
    private DatabaseHelper db;
    /** 12 个柱的月份标签 + 入库 / 出库数量（近12个月） */
    private final String[] labels = new String[12];
    /**
     * Index 0 holds the oldest month and index 11 the current month; loadMonthly overwrites all 12
     * slots on every export, so a second export never keeps stale values.
     */
    private final double[] ins = new double[12], outs = new double[12];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is fetched before any view is built, so the export button can never fire with
        // db still null.
        db = DatabaseHelper.get(this);
        // 用 ScrollView 包一层，滚动条常显
        ScrollView sv = new ScrollView(this);
        // Keeps the scrollbar visible instead of letting it fade after scrolling stops.
        sv.setScrollbarFadingEnabled(false);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(20, 20, 20, 20);
        sv.addView(ll);
        setContentView(sv);
        Ui.wrapWithToolbar(this, "可视化报表");

        TextView intro = new TextView(this);
        intro.setTextSize(15);
        intro.setPadding(0, 4, 0, 16);
        intro.setText("导出单文件 HTML 报表，内嵌 SVG 图表：近 12 个月出入库趋势（柱状图）、库存构成（分类饼图）、仓库库存分布、呆滞物资 Top10、报废率 Top10，并附分类 / 仓库 / 呆滞 / 报废汇总明细表。\n文件保存在手机下载目录，可用浏览器打开、直接打印或另存为 PDF。");
        ll.addView(intro);

        Button export = new Button(this);
        export.setText("📈 导出可视化报表（HTML 图表）");
        // The whole report, including every query, is built synchronously inside this click
        // handler on the main thread, before the dialog appears.
        export.setOnClickListener(v -> export());
        ll.addView(export);
    }

    /** 生成 HTML（含 SVG 图表）并保存到下载目录 */
    private void export() {
        try {
            // UTF-8 bytes match the charset declared in the page head, so the Chinese text renders
            // correctly in a browser.
            byte[] data = buildHtml().getBytes("UTF-8");
            // The name carries only the day, so two exports on the same day produce the same file
            // name.
            String name = "智仓可视化报表_" + new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()) + ".html";
            // Three outcomes follow: a string starting with content: is parsed as a URI, any other
            // non-null string is treated as a file path, and null falls back to the app's own
            // downloads folder.
            String uri = Ui.saveToDownloads(this, name, "text/html", data);
            if (uri != null && uri.startsWith("content:")) {
                showOpenDialog(name, Uri.parse(uri), "内部存储/Download/大明智仓管家/" + name);
            } else if (uri != null) {
                showOpenDialog(name, fileUri(new File(uri)), uri);
            } else {
                // Any I/O error while writing this fallback file is thrown into the outer catch
                // and shown as a toast.
                File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File f = new File(dir, name);
                try (FileOutputStream fo = new FileOutputStream(f)) { fo.write(data); }
                showOpenDialog(name, fileUri(f), f.getAbsolutePath());
            }
        } catch (Exception e) {
            // Some exceptions carry a null message, so toString is used there to still show the
            // exception class.
            toast("导出失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }

    private Uri fileUri(File f) {
        try { return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f); }
        catch (Exception e) { return Uri.fromFile(f); }
    }

    /**
     * The same Uri serves both the open and share buttons; the neutral button just closes the
     * dialog.
     */
    private void showOpenDialog(String name, final Uri uri, String path) {
        new AlertDialog.Builder(this).setTitle("导出成功")
                .setMessage("文件已保存：\n" + path + "\n\n可直接用浏览器打开，或分享给微信 / 电脑。")
                .setPositiveButton("打开", (d, w) -> {
                    try {
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        // The read grant lets the receiving app read a content URI that it does
                        // not otherwise have access to.
                        it.setDataAndType(uri, "text/html"); it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(it);
                    } catch (Exception e) { toast("手机上没有能打开网页文件的应用，可用「分享」发给微信后再打开"); }
                })
                .setNegativeButton("分享", (d, w) -> {
                    try {
                        // The file goes out as an EXTRA_STREAM attachment, not as inline text.
                        Intent it = new Intent(Intent.ACTION_SEND); it.setType("text/html");
                        it.putExtra(Intent.EXTRA_STREAM, uri); it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(it, "分享可视化报表"));
                    } catch (Exception e) { toast("分享失败：" + e.getMessage()); }
                })
                .setNeutralButton("知道了", null).show();
    }

    /** 读取近 12 个月的出入库数量，填 labels / ins / outs */
    private void loadMonthly() {
        // Uses the default time zone, so month boundaries follow the phone's local calendar.
        Calendar now = Calendar.getInstance();
        // 把当前月归零到月初
        now.set(Calendar.DAY_OF_MONTH, 1);
        // After this, now is midnight on the first day of the current month, the anchor for every
        // window below.
        now.set(Calendar.HOUR_OF_DAY, 0); now.set(Calendar.MINUTE, 0); now.set(Calendar.SECOND, 0); now.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 12; i++) {
            Calendar begin = (Calendar) now.clone();
            // Worked example: in March, i=0 moves back 11 months to April of last year and i=11
            // stays on March; the end is one month later and exclusive.
            begin.add(Calendar.MONTH, -(11 - i));
            Calendar end = (Calendar) begin.clone();
            end.add(Calendar.MONTH, 1);
            // Calendar.MONTH is zero-based, hence the +1, so March gives 3月; the span is exactly
            // 12 months, so no month number repeats.
            labels[i] = (begin.get(Calendar.MONTH) + 1) + "月";
            // Timestamps are compared as epoch milliseconds, and COALESCE turns a month with no
            // rows into 0 instead of NULL.
            ins[i]  = scalarQueryBetween("SELECT COALESCE(SUM(qty),0) FROM ledger WHERE type='IN' AND ts>=? AND ts<?", begin.getTimeInMillis(), end.getTimeInMillis());
            // OUT and SCRAP rows are summed together, which is why the chart legend calls this
            // series 出库/废旧.
            outs[i] = scalarQueryBetween("SELECT COALESCE(SUM(qty),0) FROM ledger WHERE type IN ('OUT','SCRAP') AND ts>=? AND ts<?", begin.getTimeInMillis(), end.getTimeInMillis());
        }
    }

    /** 无参数单值查询 */
    private double scalarQuery(String sql) {
        Cursor c = db.getReadableDatabase().rawQuery(sql, null);
        // An empty result gives 0; the cursor is closed before returning, so callers own nothing.
        double v = c.moveToFirst() ? c.getDouble(0) : 0;
        c.close();
        return v;
    }

    /** 带时间区间的单值查询 */
    private double scalarQueryBetween(String sql, long from, long to) {
        // Both bounds are bound as parameters in order, so the SQL must contain exactly two
        // placeholders.
        Cursor c = db.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(from), String.valueOf(to)});
        double v = c.moveToFirst() ? c.getDouble(0) : 0;
        c.close();
        return v;
    }

    /** 整型计数查询 */
    private int countOf(String sql) {
        Cursor c = db.getReadableDatabase().rawQuery(sql, null);
        // Same pattern as scalarQuery, but it reads an integer column, which suits COUNT(*).
        int v = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return v;
    }

    /** 分类汇总（category, 库存量）按库存降序，空分类归"未分类" */
    private Cursor catSummary() {
        // NULLIF turns empty strings into NULL and COALESCE then groups NULL and empty categories
        // together as 未分类. HAVING q > 0 drops categories whose stock total is zero or negative.
        // The caller must close the returned cursor.
        return db.getReadableDatabase().rawQuery("SELECT COALESCE(NULLIF(m.category,''),'未分类') AS c, COALESCE(SUM(s.qty),0) AS q FROM material m LEFT JOIN stock s ON s.material_id=m._id GROUP BY c HAVING q > 0 ORDER BY q DESC", null);
    }

    /** 仓库汇总（warehouse.name, 库存量），按库存降序 */
    private Cursor whSummary() {
        // Grouping by w._id keeps two warehouses with the same name as separate rows; warehouses
        // without positive stock are dropped.
        return db.getReadableDatabase().rawQuery("SELECT w.name, COALESCE(SUM(s.qty),0) AS q FROM warehouse w LEFT JOIN stock s ON s.warehouse_id=w._id GROUP BY w._id HAVING q > 0 ORDER BY q DESC", null);
    }

    /* ---------------- SVG 图表生成 ---------------- */

    /** 12 个月入库（绿）/ 出库（红）柱状图，等比缩放 */
    private String barChart() {
        // Starting at 1 avoids division by zero when every month is zero; in that case all bars
        // get height 0.
        double max = 1;
        for (int i = 0; i < 12; i++) max = Math.max(max, Math.max(ins[i], outs[i]));
        // Geometry: the plot area is 760-56-16=688 wide, so slotW is about 57.33, and
        // 280-14-42=224 tall.
        int n = 12, w = 760, h = 280;
        int left = 56, right = 16, top = 14, bottom = 42;
        double slotW = (double) (w - left - right) / n;
        StringBuilder s = new StringBuilder("<svg viewBox=\"0 0 ").append(w).append(" ").append(h).append("\" style=\"width:100%;height:auto;display:block\">");
        // 网格线
        for (int i = 0; i <= 4; i++) {
            // Worked example: i=0 gives y=238 (baseline) and i=4 gives y=14 (top); with max=1000
            // the axis labels read 0, 250, 500, 750, 1000.
            double y = h - bottom - (double) (h - top - bottom) * i / 4;
            s.append("<line x1=\"").append(left).append("\" y1=\"").append(fmt(y)).append("\" x2=\"").append(w - right).append("\" y2=\"").append(fmt(y)).append("\" stroke=\"#E5E7EB\"/>");
            s.append("<text x=\"").append(left - 6).append("\" y=\"").append(fmt(y + 4)).append("\" text-anchor=\"end\" font-size=\"11\" fill=\"#9CA3AF\">").append(Math.round(i * max / 4.0)).append("</text>");
        }
        for (int i = 0; i < 12; i++) {
            // x is the slot center, for example 56+28.67=84.67 for i=0; the green bar spans x-13
            // to x-1 and the red bar x+1 to x+13, leaving a 2-unit gap.
            double x = left + i * slotW + slotW / 2;
            double bw = 12;
            double plotH = h - top - bottom;
            // Heights scale linearly, so ins=500 with max=1000 gives 112 of the 224 plot units.
            double hIn = plotH * (ins[i] / max), hOut = plotH * (outs[i] / max);
            s.append("<rect x=\"").append(fmt(x - bw - 1)).append("\" y=\"").append(fmt(h - bottom - hIn)).append("\" width=\"").append(fmt(bw)).append("\" height=\"").append(fmt(hIn)).append("\" fill=\"#22C55E\" rx=\"1.5\"/>");
            s.append("<rect x=\"").append(fmt(x + 1)).append("\" y=\"").append(fmt(h - bottom - hOut)).append("\" width=\"").append(fmt(bw)).append("\" height=\"").append(fmt(hOut)).append("\" fill=\"#EF4444\" rx=\"1.5\"/>");
            // Month labels sit 28 units below the baseline, at y=266, which stays inside the
            // 42-unit bottom margin.
            s.append("<text x=\"").append(fmt(x)).append("\" y=\"").append(h - bottom + 28).append("\" text-anchor=\"middle\" font-size=\"11\" fill=\"#6B7280\">").append(labels[i]).append("</text>");
        }
        return s.append("</svg>").toString();
    }

    /** 饼图（按分类），data 传 Cursor 直接转图表 + 右侧图例，方便复用 */
    private String pieChart(Cursor c) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Double> vals = new ArrayList<>();
        double total = 0;
        // All rows are read and the cursor is closed here, so callers hand over ownership and must
        // not use it afterwards.
        while (c.moveToNext()) { names.add(c.getString(0)); vals.add(c.getDouble(1)); total += c.getDouble(1); }
        c.close();
        // With catSummary's HAVING clause, this placeholder appears only when no category has
        // positive stock.
        if (total <= 0) return "<p style=\"color:#9CA3AF;font-size:13px\">暂无数据。</p>";
        int size = 210, half = size / 2;
        StringBuilder svg = new StringBuilder("<svg viewBox=\"0 0 ").append(size).append(" ").append(size).append("\" style=\"width:").append(size).append("px;height:").append(size).append("px;flex:0 0 auto\">");
        StringBuilder legend = new StringBuilder("<div style=\"display:flex;flex-direction:column;gap:6px;font-size:12px;color:#374151;min-width:150px;flex:1\">");
        // Slices start at 12 o'clock (-π/2) and, with sweep flag 1 and SVG's downward y axis, go
        // clockwise.
        double a0 = -Math.PI / 2;
        for (int i = 0; i < names.size(); i++) {
            double frac = vals.get(i) / total;
            String col = COLORS[i % COLORS.length];
            double a1 = a0 + 2 * Math.PI * frac;
            // A slice of almost 100% is drawn as a circle, because an arc whose start and end
            // points coincide renders nothing.
            if (frac >= 0.9999) {
                svg.append("<circle cx=\"").append(half).append("\" cy=\"").append(half).append("\" r=\"").append(half - 8).append("\" fill=\"").append(col).append("\"/>");
            } else if (frac > 0) {
                double r = half - 8;
                double x0 = half + r * Math.cos(a0), y0 = half + r * Math.sin(a0);
                double x1 = half + r * Math.cos(a1), y1 = half + r * Math.sin(a1);
                // The large-arc flag is needed for any slice above half; for example frac 0.75
                // spans 270°.
                int large = frac > 0.5 ? 1 : 0;
                svg.append("<path d=\"M ").append(half).append(" ").append(half)
                   .append(" L ").append(fmt(x0)).append(" ").append(fmt(y0))
                   .append(" A ").append(half - 8).append(" ").append(half - 8).append(" 0 ").append(large).append(" 1 ").append(fmt(x1)).append(" ").append(fmt(y1))
                   .append(" Z\" fill=\"").append(col).append("\" stroke=\"#fff\" stroke-width=\"1.5\"/>");
            }
            // Every row gets a legend entry, with its share printed to one decimal place, such as
            // 12.5%.
            legend.append("<div style=\"display:flex;align-items:center;gap:6px\"><i style=\"width:10px;height:10px;border-radius:2px;background:").append(col).append(";display:inline-block\"></i><span style=\"flex:1\">").append(esc(names.get(i))).append("</span><b>").append(String.format(Locale.CHINA, "%.1f%%", frac * 100)).append("</b></div>");
            // The next slice starts where this one ended, so the slices tile the full circle.
            a0 = a1;
        }
        svg.append("</svg>");
        legend.append("</div>");
        return "<div style=\"display:flex;gap:18px;align-items:center;flex-wrap:wrap\">" + svg + legend + "</div>";
    }

    /** 水平条状图：每行标签 + 数值文字 + 进度条，条色按序取 COLORS */
    private String hBars(ArrayList<String> labels, ArrayList<Double> vals, ArrayList<String> texts) {
        // labels, vals and texts are parallel lists read by the same index, so they must have the
        // same length.
        if (labels.isEmpty()) return "<p style=\"color:#9CA3AF;font-size:13px\">暂无数据。</p>";
        double max = 0;
        for (double v : vals) max = Math.max(max, v);
        // When every value is zero or negative, max becomes 1 so the division below stays finite.
        if (max <= 0) max = 1;
        StringBuilder ro = new StringBuilder("<div style=\"display:flex;flex-direction:column;gap:9px\">");
        for (int i = 0; i < labels.size(); i++) {
            // A floor of 2% keeps tiny values visible; for example v=4 with max=400 computes 1%
            // but draws 2%.
            double pct = Math.max(2, vals.get(i) / max * 100);
            ro.append("<div><div style=\"display:flex;font-size:12px;color:#374151;margin-bottom:3px\"><span style=\"flex:1\">").append(esc(labels.get(i))).append("</span><b style=\"margin-left:8px\">").append(esc(texts.get(i))).append("</b></div>")
              .append("<div style=\"background:#F3F4F6;border-radius:4px;height:8px;overflow:hidden\"><div style=\"width:").append(fmt(pct)).append("%;height:100%;background:").append(COLORS[i % COLORS.length]).append(";border-radius:4px\"></div></div></div>");
        }
        return ro.append("</div>").toString();
    }

    /* ---------------- HTML 拼装 ---------------- */

    /** 生成完整 HTML 文档（含图表 + 明细表） */
    private String buildHtml() {
        // Must run first: barChart and the sums below read the arrays it fills.
        loadMonthly();
        double sumIn = 0, sumOut = 0;
        for (int i = 0; i < 12; i++) { sumIn += ins[i]; sumOut += outs[i]; }

        // KPI
        int materialCount = countOf("SELECT COUNT(*) FROM material");
        // The KPI figures come from independent queries, so each reflects the database at the
        // moment it runs.
        int whCount       = countOf("SELECT COUNT(*) FROM warehouse");
        double stockQty   = scalarQuery("SELECT COALESCE(SUM(qty),0) FROM stock");
        // A NULL price counts as 0, and the inner JOIN skips stock rows that have no matching
        // material.
        double stockAmount= scalarQuery("SELECT COALESCE(SUM(s.qty * COALESCE(m.price,0)),0) FROM stock s JOIN material m ON m._id=s.material_id");
        // A NULL warn_qty defaults to 1, so a material counts when its total stock is above 0 and
        // at or below the threshold; warn_qty 0 or less excludes it. Example: threshold NULL with
        // stock 1 counts, stock 0 does not.
        int warnCount     = countOf("SELECT COUNT(*) FROM material m WHERE COALESCE(m.warn_qty,1) > 0 AND COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=m._id),0) > 0 AND COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=m._id),0) <= COALESCE(m.warn_qty,1)");

        // 呆滞 Top 10
        Cursor stale = db.getStaleMaterials(90);
        // staleN counts every stale row, and the loop below adds every row to staleAmount, but
        // only the first 10 rows in cursor order reach the chart.
        int staleN = stale.getCount();
        ArrayList<String> staleLabels = new ArrayList<>();
        ArrayList<Double> staleVals = new ArrayList<>();
        ArrayList<String> staleTexts = new ArrayList<>();
        double staleAmount = 0;
        while (stale.moveToNext()) {
            // Column 7 is used as the quantity, 4 as the unit price, 1 as the name and 3 as the
            // unit.
            double q = stale.getDouble(7), p = stale.getDouble(4);
            staleAmount += p * q;
            if (staleLabels.size() < 10) {
                staleLabels.add(stale.getString(1));
                staleVals.add(q);
                staleTexts.add(qty(q) + (stale.getString(3) == null ? "" : stale.getString(3)));
            }
        }
        stale.close();

        // 报废 Top 10
        Cursor scrap = db.getScrapStats();
        // Columns are read as 0 name, 1 unit, 2 inbound quantity and 3 scrapped quantity; scrTotal
        // covers all rows, the chart only the first 10.
        ArrayList<String> scLabels = new ArrayList<>();
        ArrayList<Double> scVals = new ArrayList<>();
        ArrayList<String> scTexts = new ArrayList<>();
        double scrTotal = 0;
        while (scrap.moveToNext()) {
            double s = scrap.getDouble(3);
            scrTotal += s;
            if (scLabels.size() < 10) {
                double inQty = scrap.getDouble(2);
                String unit = scrap.getString(1) == null ? "" : scrap.getString(1);
                scLabels.add(scrap.getString(0));
                scVals.add(s);
                // The rate is shown only when inbound quantity is positive; for example 5 scrapped
                // out of 200 gives 报废率 2.5%.
                scTexts.add(qty(s) + unit + (inQty > 0 ? " · 报废率 " + String.format(Locale.CHINA, "%.1f%%", s / inQty * 100) : ""));
            }
        }
        scrap.close();

        // The body is assembled first and wrapped in the head and styles afterwards. whTable
        // receives stockQty, so its shares use the KPI total instead of running the query again.
        StringBuilder h = new StringBuilder();
        h.append("<div class=\"wrap\">")
         .append("<h1>大明智仓管家 · 数据可视化报表</h1>")
         .append("<p class=\"sub\">生成时间：").append(Ui.fmtDate(System.currentTimeMillis())).append("　")
         .append("趋势区间：近 12 个月　呆滞口径：90 天</p>");

        // 总览
        h.append("<div class=\"card\"><h2>总览</h2><div class=\"kpis\">")
         .append(kpi(String.valueOf(materialCount), "物资种类", null))
         .append(kpi(String.valueOf(whCount), "仓库数", null))
         .append(kpi(qty(stockQty), "库存总量", null))
         .append(kpi("¥" + Ui.money(stockAmount), "库存金额", null))
         .append(kpi(String.valueOf(warnCount), "库存预警", "#EF4444"))
         .append(kpi(String.valueOf(staleN), "呆滞物资", "#F59E0B"))
         .append("</div></div>");

        // 出入库趋势
        h.append("<div class=\"card\"><h2>近 12 个月出入库趋势</h2>")
         .append(barChart())
         .append("<div class=\"legend\"><span><i class=\"dot\" style=\"background:#22C55E\"></i>入库</span><span><i class=\"dot\" style=\"background:#EF4444\"></i>出库/废旧</span></div>")
         .append("<p class=\"sub\" style=\"margin:10px 0 0\">累计入库 ").append(qty(sumIn)).append("　累计出库/废旧 ").append(qty(sumOut)).append("　净变化 ").append(qty(sumIn - sumOut)).append("</p></div>");

        // 分类饼图
        h.append("<div class=\"card\"><h2>库存构成（按分类，前 10）</h2>")
         .append(pieChart(catSummary()))
         .append("</div>");

        // 仓库分布
        h.append("<div class=\"card\"><h2>仓库库存分布</h2>")
         .append(whBars())
         .append("</div>");

        // 呆滞 Top 10
        h.append("<div class=\"card\"><h2>呆滞物资 Top 10（90 天无出入库，占用 ¥").append(Ui.money(staleAmount)).append("）</h2>")
         .append(hBars(staleLabels, staleVals, staleTexts))
         .append("</div>");

        // 报废率 Top 10
        h.append("<div class=\"card\"><h2>报废率 Top 10（累计报废 ").append(qty(scrTotal)).append("）</h2>")
         .append(hBars(scLabels, scVals, scTexts))
         .append("</div>");

        // 分类汇总明细
        h.append("<div class=\"card\"><h2>分类库存汇总</h2>")
         .append(catTable())
         .append("</div>");

        // 仓库汇总明细
        h.append("<div class=\"card\"><h2>仓库库存汇总</h2>")
         .append(whTable(stockQty))
         .append("</div>");

        // 呆滞明细
        h.append("<div class=\"card\"><h2>呆滞物资明细（前 50）</h2>")
         .append(staleTable())
         .append("</div>");

        // 报废明细
        h.append("<div class=\"card\"><h2>报废统计明细（前 50）</h2>")
         .append(scrapTable())
         .append("</div>");

        // 页脚
        h.append("<p class=\"sub\" style=\"text-align:center\">大明智仓管家 · 数据可视化报表 · 可直接打印或另存为 PDF</p>")
         .append("</div>");

        StringBuilder html = new StringBuilder();
        // Only the inline style block is used, with no scripts or external resources, so the file
        // renders offline; the @media print rule swaps shadows for borders when printing.
        html.append("<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
            .append("<title>大明智仓管家 · 数据可视化报表</title>")
            .append("<style>")
            .append("body{margin:0;padding:24px;background:#F3F4F6;font-family:-apple-system,'PingFang SC','Microsoft YaHei',sans-serif;color:#111827}")
            .append(".wrap{max-width:900px;margin:0 auto}h1{font-size:22px;margin:0 0 4px}.sub{color:#6B7280;font-size:13px;margin:0 0 18px}")
            .append(".card{background:#fff;border-radius:12px;padding:16px 18px;margin-bottom:14px;box-shadow:0 1px 3px rgba(0,0,0,.06)}")
            .append("h2{font-size:15px;margin:0 0 12px}.kpis{display:flex;flex-wrap:wrap;gap:10px}")
            .append(".kpi{flex:1 1 120px;background:#F9FAFB;border-radius:10px;padding:10px 12px}.kpi b{display:block;font-size:19px}.kpi span{font-size:12px;color:#6B7280}")
            .append("table{width:100%;border-collapse:collapse;font-size:12.5px}th,td{padding:7px 8px;text-align:left;border-bottom:1px solid #F3F4F6}")
            .append("th{background:#F9FAFB;color:#6B7280;font-weight:600}td.n{text-align:right}")
            .append(".legend{display:flex;gap:16px;font-size:12px;color:#6B7280;margin-top:8px}.dot{display:inline-block;width:10px;height:10px;border-radius:2px;margin-right:5px}")
            .append("@media print{body{background:#fff}.card{box-shadow:none;border:1px solid #E5E7EB}}")
            .append("</style></head><body>").append(h).append("</body></html>");
        return html.toString();
    }

    /**
     * A null color keeps the default text color; the value and the label are both escaped.
     */
    private String kpi(String v, String label, String color) {
        StringBuilder k = new StringBuilder().append("<div class=\"kpi\"><b");
        k.append(color == null ? "" : " style=\"color:" + color + "\"");
        k.append(">").append(esc(v)).append("</b><span>").append(esc(label)).append("</span></div>");
        return k.toString();
    }

    /** 仓库库存量水平条状表 */
    private String whBars() {
        // At most 12 warehouses are kept, in descending stock order; a NULL name is shown as —.
        Cursor c = whSummary();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> texts = new ArrayList<>();
        ArrayList<Double> vals = new ArrayList<>();
        while (c.moveToNext() && labels.size() < 12) {
            labels.add(c.getString(0) == null ? "—" : c.getString(0));
            vals.add(c.getDouble(1)); texts.add(qty(c.getDouble(1)));
        }
        c.close();
        return hBars(labels, vals, texts);
    }

    /** 分类汇总明细表 */
    private String catTable() {
        // catSummary supplies the rows, and their shares are divided by the sum over all stock
        // rows, not by the sum of the listed rows.
        Cursor c = catSummary();
        double total = scalarQuery("SELECT COALESCE(SUM(qty),0) FROM stock");
        StringBuilder t = new StringBuilder("<table><thead><tr><th>分类</th><th class=\"n\">库存量</th><th class=\"n\">占比</th></tr></thead><tbody>");
        boolean any = false;
        while (c.moveToNext()) {
            any = true; double q = c.getDouble(1);
            t.append("<tr><td>").append(esc(c.getString(0))).append("</td><td class=\"n\">").append(qty(q)).append("</td><td class=\"n\">")
             .append(total > 0 ? String.format(Locale.CHINA, "%.1f%%", q / total * 100) : "0.0%").append("</td></tr>");
        }
        c.close();
        // The any flag catches an empty result, so the table still shows one placeholder row.
        if (!any) t.append("<tr><td colspan=\"3\" style=\"color:#9CA3AF\">暂无数据</td></tr>");
        t.append("</tbody></table>");
        return t.toString();
    }

    /** 仓库汇总明细表 */
    private String whTable(double total) {
        // total comes from the caller; when it is 0 every row shows 0.0%.
        Cursor c = whSummary();
        StringBuilder t = new StringBuilder("<table><thead><tr><th>仓库</th><th class=\"n\">库存量</th><th class=\"n\">占比</th></tr></thead><tbody>");
        boolean any = false;
        while (c.moveToNext()) {
            any = true; double q = c.getDouble(1);
            t.append("<tr><td>").append(esc(c.getString(0) == null ? "—" : c.getString(0))).append("</td><td class=\"n\">").append(qty(q)).append("</td><td class=\"n\">")
             .append(total > 0 ? String.format(Locale.CHINA, "%.1f%%", q / total * 100) : "0.0%").append("</td></tr>");
        }
        c.close();
        if (!any) t.append("<tr><td colspan=\"3\" style=\"color:#9CA3AF\">暂无数据</td></tr>");
        t.append("</tbody></table>");
        return t.toString();
    }

    /** 呆滞明细表 */
    private String staleTable() {
        // Queries again with the same 90-day window and lists up to 50 rows; column 6 goes under
        // the warehouse header.
        Cursor c = db.getStaleMaterials(90);
        long now = System.currentTimeMillis();
        StringBuilder t = new StringBuilder("<table><thead><tr><th>物资</th><th>仓库</th><th class=\"n\">当前库存</th><th class=\"n\">占用金额</th><th>最后动销</th><th class=\"n\">积压天数</th></tr></thead><tbody>");
        int rows = 0;
        while (c.moveToNext() && rows < 50) {
            rows++;
            double q = c.getDouble(7), price = c.getDouble(4);
            // A timestamp of 0 or less is treated as never moved: the row shows 从未动销 and — for
            // idle days.
            long last = c.getLong(8);
            String unit = c.getString(3) == null ? "" : c.getString(3);
            // Integer division truncates, so 100.5 days of idleness shows 100.
            String idleDays = last > 0 ? String.valueOf((now - last) / 86400000L) : "—";
            t.append("<tr><td>").append(esc(c.getString(1))).append("</td>")
             .append("<td>").append(esc(c.getString(6))).append("</td>")
             .append("<td class=\"n\">").append(qty(q)).append(esc(unit)).append("</td>")
             .append("<td class=\"n\">¥").append(Ui.money(q * price)).append("</td>")
             .append("<td>").append(last > 0 ? Ui.fmtDate(last) : "从未动销").append("</td>")
             .append("<td class=\"n\">").append(idleDays).append("</td></tr>");
        }
        c.close();
        if (rows == 0) t.append("<tr><td colspan=\"6\" style=\"color:#9CA3AF\">暂无数据</td></tr>");
        t.append("</tbody></table>");
        return t.toString();
    }

    /** 报废统计明细表 */
    private String scrapTable() {
        // Lists up to 50 scrap rows; a NULL name shows —, and a NULL unit becomes empty text.
        Cursor c = db.getScrapStats();
        StringBuilder t = new StringBuilder("<table><thead><tr><th>物资</th><th class=\"n\">累计入库</th><th class=\"n\">累计报废</th><th class=\"n\">报废率</th></tr></thead><tbody>");
        int rows = 0;
        while (c.moveToNext() && rows < 50) {
            rows++;
            double inQty = c.getDouble(2), sc = c.getDouble(3);
            String unit = c.getString(1) == null ? "" : c.getString(1);
            t.append("<tr><td>").append(esc(c.getString(0) == null ? "—" : c.getString(0))).append("</td>")
             .append("<td class=\"n\">").append(qty(inQty)).append(esc(unit)).append("</td>")
             .append("<td class=\"n\">").append(qty(sc)).append(esc(unit)).append("</td>")
             .append("<td class=\"n\">").append(inQty > 0 ? String.format(Locale.CHINA, "%.1f%%", sc / inQty * 100) : "—").append("</td></tr>");
        }
        c.close();
        if (rows == 0) t.append("<tr><td colspan=\"4\" style=\"color:#9CA3AF\">暂无数据</td></tr>");
        t.append("</tbody></table>");
        return t.toString();
    }

    /* ---------------- 工具 ---------------- */

    private String fmt(double v) { return String.format(Locale.CHINA, "%.1f", v); }

    /** HTML 转义 */
    private String esc(String s) {
        if (s == null) return "";
        // & is replaced first so the entities added by the later replacements are not escaped
        // twice; single quotes stay as they are, since all attributes here use double quotes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** 数量：整数不带小数，否则 2 位 */
    private String qty(double q) {
        // Whole numbers print without decimals, so 12.0 gives "12", while 12.345 gives "12.35";
        // infinity and NaN also take the format path, which avoids casting them to long.
        if (Double.isInfinite(q) || q != Math.floor(q)) return String.format(Locale.CHINA, "%.2f", q);
        return String.valueOf((long) q);
    }

    /**
     * Short toast used for every failure message on this screen.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
