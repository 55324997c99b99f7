/*
 * Builds Excel workbooks in memory with jxl and returns each finished file as a byte array. One
 * export lists every material with its total stock and a warning flag. The daily, weekly and
 * monthly exports each compute a time window and pass it to a shared ledger export, which queries
 * the ledger table and writes one row per record. Small helpers turn null text into empty cells,
 * print whole doubles without a decimal part, format timestamps and set column widths. Database
 * and jxl exceptions propagate to the caller.
 */
package com.gartedor.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Excel 导出工具（jxl）。
 * 含：库存预警、日报、周报、月报。
 */
public final class ExcelKit {
    /**
     * Static helpers only, so no instances are created.
     */
    private ExcelKit() {}

    /** 物资档案与库存预警导出。 */
    public static byte[] exportMaterialStock(DatabaseHelper db) throws Exception {
        // Columns are read from this cursor by position: 1 to 5 are text fields, 7 is the
        // warehouse id, 8 the location, 9 the warning value, 10 the creation time and 11 the total
        // stock. The query's column order must stay in step with these indexes.
        Cursor cur = db.getMaterialsWithStockFull();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        WritableWorkbook wb = Workbook.createWorkbook(bos);

        WritableCellFormat headFmt = new WritableCellFormat();
        headFmt.setBackground(Colour.LIGHT_BLUE);
        headFmt.setAlignment(Alignment.CENTRE);
        headFmt.setBorder(Border.ALL, BorderLineStyle.THIN);
        WritableCellFormat cellFmt = new WritableCellFormat();
        cellFmt.setBorder(Border.ALL, BorderLineStyle.THIN);
        WritableCellFormat warnFmt = new WritableCellFormat();
        warnFmt.setBackground(Colour.ROSE);
        warnFmt.setBorder(Border.ALL, BorderLineStyle.THIN);

        WritableSheet sh = wb.createSheet("物资档案与库存预警", 0);
        String[] heads = {"编码", "名称", "规格", "单位", "分类", "预警值", "实时总库存", "状态",
                "仓库名称", "位置", "创建时间"};
        // Headers go in row 0 and data starts at row 1.
        for (int i = 0; i < heads.length; i++) sh.addCell(new Label(i, 0, heads[i], headFmt));

        int r = 1;
        if (cur.moveToFirst()) {
            do {
                double stock = cur.getDouble(11);
                double safe = cur.getDouble(9);
                // A row warns only when the threshold is positive and stock is at or below it. For
                // example, threshold 10 and stock 10 warns, while threshold 0 and stock 0 shows
                // 正常, so a threshold of 0 turns the warning off.
                boolean warn = safe > 0 && stock <= safe;
                // One format is used for the whole row, so a warning row is shaded across every
                // column.
                WritableCellFormat f = warn ? warnFmt : cellFmt;
                sh.addCell(new Label(0, r, str(cur, 1), f));
                sh.addCell(new Label(1, r, str(cur, 2), f));
                sh.addCell(new Label(2, r, str(cur, 3), f));
                sh.addCell(new Label(3, r, str(cur, 4), f));
                sh.addCell(new Label(4, r, str(cur, 5), f));
                sh.addCell(new Label(5, r, fmt(safe), f));
                sh.addCell(new Label(6, r, fmt(stock), f));
                sh.addCell(new Label(7, r, warn ? "⚠ 预警中" : "正常", f));
                // Each row looks up its warehouse name with a separate database call.
                sh.addCell(new Label(8, r, db.getWarehouseName(cur.getLong(7)), f));
                sh.addCell(new Label(9, r, str(cur, 8), f));
                sh.addCell(new Label(10, r, fmtTs(cur.getLong(10)), f));
                r++;
            } while (cur.moveToNext());
        }
        setWidth(sh, new int[]{14, 20, 16, 8, 12, 10, 12, 12, 14, 24, 18});
        cur.close();
        // The workbook is written and closed before the stream's bytes are taken, so the returned
        // array holds the complete file.
        wb.write();
        wb.close();
        return bos.toByteArray();
    }

    private static String str(Cursor c, int i) { String v = c.getString(i); return v == null ? "" : v; }
    private static String fmt(double v) {
        // The cast drops the fraction, so the values match only for whole numbers. For example,
        // 5.0 gives "5" and 2.5 gives "2.5".
        long l = (long) v;
        return (v == l) ? String.valueOf(l) : String.valueOf(v);
    }
    /**
     * A timestamp of zero or less gives an empty cell.
     */
    private static String fmtTs(long ts) { return ts <= 0 ? "" : Ui.fmtDate(ts); }
    private static void setWidth(WritableSheet sh, int[] widths) {
        for (int i = 0; i < widths.length; i++) sh.setColumnView(i, widths[i]);
    }

    /** 日报导出：当天出入库记录。*/
    public static byte[] exportDailyReport(DatabaseHelper db) throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Today's local midnight starts the window, and the end is 24 hours later. The query
        // excludes the end value.
        long dayStart = cal.getTimeInMillis();
        long dayEnd = dayStart + 24 * 60 * 60 * 1000L;
        return exportLedgerReport(db, dayStart, dayEnd, "日报 " + Ui.fmtDate(dayStart));
    }

    /** 周报导出：最近 7 天出入库记录。*/
    public static byte[] exportWeeklyReport(DatabaseHelper db) throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Midnight today minus six days gives seven calendar days including today, for example
        // from the previous Thursday when run on a Wednesday.
        cal.add(Calendar.DAY_OF_MONTH, -6);
        long from = cal.getTimeInMillis();
        long now = System.currentTimeMillis();
        // The end sits one second past now, so records stamped just now still pass the exclusive
        // ts < ? bound.
        long to = now + 1000;
        return exportLedgerReport(db, from, to, "周报 " + Ui.fmtDate(from) + "~" + Ui.fmtDate(now));
    }

    /** 月报导出：本月出入库记录。*/
    public static byte[] exportMonthlyReport(DatabaseHelper db) throws Exception {
        Calendar cal = Calendar.getInstance();
        // The window runs from the 1st of this month at midnight up to one second past now.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long from = cal.getTimeInMillis();
        long to = System.currentTimeMillis() + 1000;
        return exportLedgerReport(db, from, to, "月报 " +
                new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(new Date(from)));
    }

    /** 按时间范围导出出入库明细。*/
    private static byte[] exportLedgerReport(DatabaseHelper db, long from, long to, String title) throws Exception {
        SQLiteDatabase sdb = db.getReadableDatabase();
        // The range is half-open, from inclusive to exclusive, with the newest records first and
        // ties on ts ordered by id descending.
        Cursor c = sdb.rawQuery(
                "SELECT _id, type, material_name, spec, unit, wh_from, wh_to, qty, recipient, recipient_unit, operator, reason, ts, note " +
                "FROM ledger WHERE ts >= ? AND ts < ? ORDER BY ts DESC, _id DESC",
                new String[]{String.valueOf(from), String.valueOf(to)});

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        WritableWorkbook wb = Workbook.createWorkbook(bos);

        WritableCellFormat headFmt = new WritableCellFormat();
        headFmt.setBackground(Colour.LIGHT_BLUE);
        headFmt.setAlignment(Alignment.CENTRE);
        headFmt.setBorder(Border.ALL, BorderLineStyle.THIN);
        WritableCellFormat cellFmt = new WritableCellFormat();
        cellFmt.setBorder(Border.ALL, BorderLineStyle.THIN);

        WritableSheet sh = wb.createSheet(title, 0);
        String[] heads = {"类型", "物资", "规格", "单位", "仓库", "数量", "领用人", "领用单位", "经手人", "事由", "时间", "备注"};
        for (int i = 0; i < heads.length; i++) sh.addCell(new Label(i, 0, heads[i], headFmt));

        int r = 1;
        // moveToNext starts from before the first row, so every record is visited. An empty result
        // leaves only the header row.
        while (c.moveToNext()) {
            String type = c.getString(1);
            String unit = str(c, 4);
            sh.addCell(new Label(0, r, typeLabel(type), cellFmt));
            sh.addCell(new Label(1, r, str(c, 2), cellFmt));
            sh.addCell(new Label(2, r, str(c, 3), cellFmt));
            sh.addCell(new Label(3, r, unit, cellFmt));
            sh.addCell(new Label(4, r, warehouseCell(db, type, c.getLong(5), c.getLong(6)), cellFmt));
            // The unit is appended to the quantity, for example 3.0 with unit 箱 gives "3箱", and an
            // empty unit gives just "3".
            sh.addCell(new Label(5, r, fmt(c.getDouble(7)) + (unit.isEmpty() ? "" : unit), cellFmt));
            sh.addCell(new Label(6, r, str(c, 8), cellFmt));
            sh.addCell(new Label(7, r, str(c, 9), cellFmt));
            sh.addCell(new Label(8, r, str(c, 10), cellFmt));
            sh.addCell(new Label(9, r, str(c, 11), cellFmt));
            // A null timestamp leaves the cell empty.
            sh.addCell(new Label(10, r, c.isNull(12) ? "" : Ui.fmtTs(c.getLong(12)), cellFmt));
            sh.addCell(new Label(11, r, str(c, 13), cellFmt));
            r++;
        }
        setWidth(sh, new int[]{10, 18, 14, 8, 18, 12, 12, 12, 12, 14, 18, 20});
        c.close();
        wb.write();
        wb.close();
        return bos.toByteArray();
    }

    /**
     * Known type codes map to Chinese labels. Any other code is shown as it is, and null becomes
     * an empty string.
     */
    private static String typeLabel(String type) {
        if ("IN".equals(type)) return "入库";
        if ("OUT".equals(type)) return "出库";
        if ("TRANSFER".equals(type)) return "调拨";
        if ("SCRAP".equals(type)) return "报废";
        if ("STOCKTAKE".equals(type)) return "盘点";
        return type == null ? "" : type;
    }

    /**
     * TRANSFER shows both warehouses, IN shows the destination, and every other type shows the
     * source warehouse.
     */
    private static String warehouseCell(DatabaseHelper db, String type, long wfrom, long wto) {
        if ("TRANSFER".equals(type)) return db.getWarehouseName(wfrom) + " → " + db.getWarehouseName(wto);
        if ("IN".equals(type)) return db.getWarehouseName(wto);
        return db.getWarehouseName(wfrom);
    }
}
