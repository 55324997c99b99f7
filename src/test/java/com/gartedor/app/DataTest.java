package com.gartedor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jxl.Sheet;
import jxl.Workbook;

/** 数据管理：JSON、Excel、日周月报、报废 CSV、库存分析、可视化报表、回收站、操作日志（工作 60–67） */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private static final long DAY = 86400000L;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;
    private long wh, mat;

    @Before public void setUp() {
        db = DatabaseHelper.get(ctx);
        wh = db.insertWarehouse("一号库", "A区", "");
        mat = db.insertMaterial("M1", "扳手", "12mm", "把", "工具", 2, wh, "A-1", "", 10);
    }

    @After public void tearDown() { DatabaseHelper.resetInstance(); }

    /** 登录 → 首页「数据管理」 */
    private DataActivity data() { return HomeTest.open(HomeTest.home().get(), R.id.btnDataManage, DataActivity.class); }

    /** 数据管理页上的按钮打开的页面 */
    private <T extends Activity> T page(String button, Class<T> cls) {
        DataActivity d = data();
        return HomeTest.open(d, TestKit.findByText(d, button), cls);
    }

    private static void click(Activity a, String text) {
        TestKit.findByText(a, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** 最近导出到公共 Download 目录的该名文件（MediaStore 地址），没有则为 null */
    private Uri exported(String prefix) {
        try (Cursor c = ctx.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?", new String[]{prefix + "%"}, "_id DESC")) {
            return c.moveToFirst() ? ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)) : null;
        }
    }

    private byte[] bytes(String prefix) throws Exception {
        Uri u = exported(prefix);
        assertNotNull(prefix, u);
        try (InputStream in = ctx.getContentResolver().openInputStream(u)) { return in.readAllBytes(); }
    }

    private String read(String prefix) throws Exception { return new String(bytes(prefix), "UTF-8"); }

    private Workbook book(String prefix) throws Exception { return Workbook.getWorkbook(new ByteArrayInputStream(bytes(prefix))); }

    @Test public void jsonExportImportsBack() throws Exception {
        db.inbound(mat, wh, 3, "张三", "", "");
        DataActivity a = data();
        click(a, "导出数据 (JSON，可导入iOS)");
        JSONObject o = new JSONObject(read("warehouse_export_"));
        assertEquals("扳手", o.getJSONArray("material").getJSONObject(0).getString("name"));
        assertEquals(1, o.getJSONArray("ledger").length());
        db.deleteMaterial(mat);
        click(a, "导入数据 (JSON，覆盖)");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(exported("warehouse_export_")));
        TestKit.typePassword("520");
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
        assertEquals(3, db.getStockAt(mat, wh), 1e-9);
        assertEquals(1, db.countLedger());
    }

    @Test public void restoreFromNonDatabaseKeepsData() throws Exception {
        File junk = new File(ctx.getCacheDir(), "junk.db");
        Files.write(junk.toPath(), "这不是数据库文件".getBytes("UTF-8"));
        DataActivity a = data();
        click(a, "还原数据库 (从备份)");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
        assertFalse(shadowOf(TestKit.dialog()).getMessage().toString().contains("520"));
        TestKit.typePassword("520");
        assertEquals("还原失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DatabaseHelper.get(ctx).getMaterialCount());
    }

    @Test public void excelHasArchiveAndWarningSheets() throws Exception {
        db.inbound(mat, wh, 10, "张三", "", "");             // 库存 = 预警值 → 预警
        db.insertMaterial("M2", "螺丝", "", "个", "", 0, 0, "", "", 0);  // 预警值 0 → 不预警
        click(data(), "导出表格 (Excel · 含库存预警)");
        Workbook wb = book("warehouse_stock_");
        assertArrayEquals(new String[]{"物资档案", "实时库存与预警"}, wb.getSheetNames());
        Sheet s1 = wb.getSheet(0), s2 = wb.getSheet(1);
        assertEquals(3, s1.getRows());
        assertEquals("扳手", s1.getCell(1, 1).getContents());
        assertEquals("一号库", s1.getCell(6, 1).getContents());
        assertEquals("10", s1.getCell(10, 1).getContents());
        assertEquals(11, s1.getColumns());
        assertEquals("⚠ 库存预警", s2.getCell(11, 1).getContents());
        assertEquals("螺丝", s2.getCell(1, 2).getContents());
        assertEquals("-", s2.getCell(6, 2).getContents());
        assertEquals("正常", s2.getCell(11, 2).getContents());
    }

    @Test public void dailyWeeklyMonthlyReports() throws Exception {
        long now = System.currentTimeMillis();
        db.inbound(mat, wh, 5, "张三", "", "");
        db.inbound(mat, wh, 4, "张三", "", "", now - 3 * DAY);
        db.inbound(mat, wh, 1, "张三", "", "", now - 40 * DAY);
        DataActivity a = data();
        click(a, "生成日报（台账 Excel）");
        click(a, "生成周报（台账 Excel）");
        click(a, "生成月报（台账 Excel）");
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Sheet day = book("日报_").getSheet(0);
        assertEquals("日报 " + d.format(new Date(now)), day.getName());
        assertEquals(2, day.getRows());
        assertArrayEquals(new String[]{"入库", "扳手", "12mm", "把", "一号库", "5把"},
                new String[]{day.getCell(0, 1).getContents(), day.getCell(1, 1).getContents(), day.getCell(2, 1).getContents(),
                        day.getCell(3, 1).getContents(), day.getCell(4, 1).getContents(), day.getCell(5, 1).getContents()});
        Sheet week = book("周报_").getSheet(0);
        assertEquals("周报 " + d.format(new Date(now - 6 * DAY)) + "~" + d.format(new Date(now)), week.getName());
        assertEquals(3, week.getRows());
        Sheet month = book("月报_").getSheet(0);
        assertEquals("月报 " + new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(new Date(now)), month.getName());
        Calendar c = Calendar.getInstance();
        int m = c.get(Calendar.MONTH);
        c.setTimeInMillis(now - 3 * DAY);
        assertEquals(c.get(Calendar.MONTH) == m ? 3 : 2, month.getRows());
    }

    @Test public void scrapCsvAndItsEmptyCase() throws Exception {
        db.inbound(mat, wh, 5, "张三", "", "");
        DataActivity a = data();
        click(a, "导出报废数据 (CSV)");
        assertEquals("暂无可导出的报废记录", ShadowToast.getTextOfLatestToast());
        assertNull(exported("报废数据_"));
        db.scrap(mat, wh, 2, "李丁", "损坏, 锈蚀", "");
        click(a, "导出报废数据 (CSV)");
        assertEquals("已导出 1 条报废数据 CSV", ShadowToast.getTextOfLatestToast());
        String[] lines = read("报废数据_").split("\r\n");
        assertEquals("\uFEFF物资,规格,单位,仓库,位置,报废数量,当前库存,经手人,处置原因,时间,备注", lines[0]);
        assertTrue(lines[1], lines[1].startsWith("扳手,12mm,把,一号库,A-1,2.0,3.0,李丁,\"损坏, 锈蚀\","));
        assertEquals(2, lines.length);
    }

    @Test public void analysisStaleAndScrapRatesWithCsv() throws Exception {
        long old = System.currentTimeMillis() - 100 * DAY;
        db.inbound(mat, wh, 200, "张三", "", "", old);
        db.scrap(mat, wh, 5, "张三", "损坏", "", old);
        long m2 = db.insertMaterial("M2", "螺丝", "", "个", "", 1, wh, "", "", 0);
        db.inbound(m2, wh, 7, "张三", "", "");          // 近期动过，不算呆滞
        AnalysisActivity an = page("📊 库存分析（呆滞物资 / 报废率）", AnalysisActivity.class);
        assertNotNull(TestKit.findByText(an, "物资种类 2　库存预警 0　呆滞物资 1\n呆滞占用金额约 ¥390.00　累计报废 5"));
        assertNotNull(TestKit.findByText(an, "• 扳手　累计入库 200把　报废 5把　报废率 2.5%"));
        click(an, "⬇️ 导出呆滞物资 CSV");
        assertTrue(read("呆滞物资_90天_").contains("\r\n扳手,12mm,把,一号库,A-1,195,2,390," + Ui.fmtDate(old) + ",100\r\n"));
        click(an, "⬇️ 导出报废率 CSV");
        assertEquals("\ufeff物资,单位,累计入库,累计报废,报废率\r\n扳手,把,200,5,2.5%\r\n", read("报废统计_"));
        click(an, "180天");
        assertNotNull(TestKit.findByText(an, "该区间内没有呆滞物资。"));
    }

    @Test public void vizReportOpenAndShareCarryItsUri() throws Exception {
        db.inbound(mat, wh, 6, "张三", "", "");
        VizActivity v = page("导出可视化报表 (HTML 图表)", VizActivity.class);
        click(v, "📈 导出可视化报表（HTML 图表）");
        String name = "智仓可视化报表_" + new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()) + ".html";
        String html = read(name);
        assertTrue(html.contains("<svg") && html.contains("一号库") && html.contains("工具"));
        TestKit.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();      // 打开
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(exported(name), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        click(v, "📈 导出可视化报表（HTML 图表）");
        TestKit.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();      // 分享
        ShadowLooper.idleMainLooper();
        Intent send = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(exported(name), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test public void trashRestorePurgeAndEmptyBehind520() {
        db.inbound(mat, wh, 4, "张三", "", "");
        long m2 = db.insertMaterial("M2", "螺丝", "", "个", "", 0, wh, "", "", 0);
        long m3 = db.insertMaterial("M3", "锤子", "", "把", "", 0, wh, "", "", 0);
        for (long id : new long[]{m3, m2, mat}) { db.trashMaterial(id, "admin"); db.deleteMaterial(id); }
        TrashActivity t = page("回收站", TrashActivity.class);
        click(t, "还原");                                   // 最新删除的「扳手」在最前
        assertEquals("已还原物资（含库存与台账）", ShadowToast.getTextOfLatestToast());
        assertEquals(4, db.getStockAt(mat, wh), 1e-9);
        assertEquals(1, db.countLedger());
        click(t, "彻底删除");
        TestKit.typePassword("000");
        assertEquals(2, count(db.getTrashCursor()));
        click(t, "彻底删除");
        TestKit.typePassword("520");
        assertEquals(1, count(db.getTrashCursor()));
        click(t, "🔥 清空回收站");
        TestKit.typePassword("520");
        assertEquals(0, count(db.getTrashCursor()));
        assertNotNull(TestKit.findByText(t, "回收站是空的。"));
        assertEquals(1, db.getMaterialCount());
    }

    private static int count(android.database.Cursor c) { int n = c.getCount(); c.close(); return n; }

    @Test public void auditSearchAndCsvExport() throws Exception {
        db.logAudit("张三", "删除物资", "扳手");
        db.logAudit("李丁", "入库", "螺丝 3个");
        AuditActivity au = page("操作日志", AuditActivity.class);
        assertNotNull(TestKit.findByText(au, "• 入库　螺丝 3个\n    李丁 · " + Ui.fmtDate(System.currentTimeMillis())));
        TestKit.<EditText>findByHint(au, "搜索操作 / 对象 / 用户").setText("张三");
        click(au, "🔍 搜索");
        assertNotNull(TestKit.findByText(au, "• 删除物资　扳手\n    张三 · " + Ui.fmtDate(System.currentTimeMillis())));
        assertNull(TestKit.findByText(au, "• 入库　螺丝 3个\n    李丁 · " + Ui.fmtDate(System.currentTimeMillis())));
        click(au, "⬇️ 导出操作日志 CSV");
        assertEquals("已导出 1 条操作日志", ShadowToast.getTextOfLatestToast());
        assertEquals("\ufeff时间,操作人,操作,对象/详情\r\n" + Ui.fmtDate(System.currentTimeMillis()) + ",张三,删除物资,扳手\r\n", read("操作日志_"));
        assertFalse(read("操作日志_").contains("李丁"));
    }
}
