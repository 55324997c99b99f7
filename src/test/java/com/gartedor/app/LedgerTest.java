/*
 * Robolectric tests for the ledger tab of MainActivity and the pages and dialogs it opens. setUp
 * logs in as admin and seeds one warehouse, one material, an inbound of 10 and an outbound of 3.
 * That leaves a stock of 7 and two ledger rows, the outbound being the newest. Helpers open the
 * tab, click while draining the main looper, read the first download written through MediaStore,
 * open the edit form for the newest row, and answer a system file picker followed by a password
 * prompt. The tests cover filtering, edit rights, deletion to the trash, the three exports,
 * backup, restore, JSON import, adjustment history and the monthly trend.
 */
package com.gartedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** 台账查询：浏览筛选、编辑、删除、导出、备份还原、导入、调整历史、月度趋势（工作 34–44） */
@RunWith(RobolectricTestRunner.class)
public class LedgerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;
    private MainActivity main;
    /**
     * Ids of the warehouse and material seeded in setUp, used again by the stock checks in several
     * tests.
     */
    private long wh, mat;

    @Before public void setUp() {
        TestKit.loginAdmin(app);
        db = DatabaseHelper.get(app);
        wh = db.insertWarehouse("一号库", "A区", "");
        mat = db.insertMaterial("M01", "扳手", "12mm", "把", "工具", 5, wh, "", "A-1", 1);
        db.inbound(mat, wh, 10, "admin", "采购", "");
        db.outbound(mat, wh, 3, "张三", "木工", "admin", "维修", "");
    }

    @After public void tearDown() { DatabaseHelper.resetInstance(); }

    /** 登录后进入「台账查询」 */
    private ListView openLedger() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabLedger).performClick();
        // Runs work the tab click posted to the main looper before the list is returned to the
        // caller.
        ShadowLooper.idleMainLooper();
        return main.findViewById(R.id.listLedger);
    }

    private void click(int id) { main.findViewById(id).performClick(); ShadowLooper.idleMainLooper(); }

    /** 本次测试第一个写进公共 Download 的文件内容 */
    private byte[] saved() throws IOException {
        // Read back through the content resolver, so the test sees what was written via
        // MediaStore, not a path on disk.
        try (InputStream in = main.getContentResolver().openInputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"))) {
            return in.readAllBytes();
        }
    }

    /** 台账里点最新一条 → 编辑：打开 LedgerActivity 的意图 */
    private Intent editNewest() {
        // Position 0 is the newest row, the outbound of 3, and item 0 of the row menu opens the
        // edit page.
        openLedger().performItemClick(null, 0, 0);
        shadowOf((AlertDialog) TestKit.dialog()).clickOnItem(0);
        return shadowOf(main).getNextStartedActivity();
    }

    private String dialogText() {
        return ((TextView) TestKit.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** 用系统文件选择器回传测试写好的文件 */
    private void pick(int btn, File f) {
        click(btn);
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, it.getAction());
        // Hands the file back as if the user picked it, then idles the looper so the confirmation
        // dialog is showing before its text is read.
        shadowOf(main).receiveResult(it, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        ShadowLooper.idleMainLooper();
        // "520" is the password about to be typed.
        assertFalse(dialogText().contains("520"));   // 确认框不把密码写出来
        TestKit.typePassword("520");
    }

    @Test public void browseTabsAndSearch() {
        ListView lv = openLedger();
        // Two rows at first, the inbound and the outbound; the In tab keeps one. On the Out tab
        // the search finds the outbound by its recipient and nothing for an unknown name.
        assertEquals(2, lv.getAdapter().getCount());
        click(R.id.tabIn);
        assertEquals(1, lv.getAdapter().getCount());
        click(R.id.tabOut);
        ((EditText) main.findViewById(R.id.etSearch)).setText("张三");
        assertEquals(1, lv.getAdapter().getCount());
        ((EditText) main.findViewById(R.id.etSearch)).setText("李四");
        assertEquals(0, lv.getAdapter().getCount());
        // The empty-state view is shown once the filter leaves no rows.
        assertTrue(main.findViewById(R.id.tvEmpty).isShown());
    }

    @Test public void editRowTimeOnlyWhenAllowed() throws Exception {
        // A user holding only the ledger right can still change the quantity but cannot open the
        // time picker.
        TestKit.loginUser(app, "clerk", "ledger");
        Intent it = editNewest();
        LedgerActivity a = Robolectric.buildActivity(LedgerActivity.class, it).setup().get();
        AlertDialog form = TestKit.dialog();
        timeField(form).performClick();
        assertSame(form, ShadowDialog.getLatestDialog());   // 员工无改时间权限：不弹选择器
        TestKit.<EditText>first(form.getWindow().getDecorView(), EditText.class).setText("5");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The outbound is edited from 3 to 5, so stock becomes 10 − 5 = 5 and the page finishes
        // after saving.
        assertEquals(5, db.getStockAt(mat, wh), 1e-9);
        assertTrue(a.isFinishing());

        TestKit.loginAdmin(app);
        // The same Intent is reopened as admin, and the time field now opens a DatePickerDialog.
        Robolectric.buildActivity(LedgerActivity.class, it).setup();
        timeField(TestKit.dialog()).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    private static android.view.View timeField(AlertDialog d) {
        // The time field is found by its hint, matched as a string, among the form's EditText
        // views.
        return TestKit.find(d.getWindow().getDecorView(), v -> v instanceof EditText && "操作时间".equals(String.valueOf(((EditText) v).getHint())));
    }

    @Test public void deleteRowRollsBackToTrash() {
        ListView lv = openLedger();
        lv.performItemClick(null, 0, 0);   // 最新一条：出库 3
        // Item 1 of the row menu is delete. With password "123" the list still has 2 rows; with
        // "520" it drops to 1.
        shadowOf((AlertDialog) TestKit.dialog()).clickOnItem(1);
        TestKit.typePassword("123");
        assertEquals(2, lv.getAdapter().getCount());
        lv.performItemClick(null, 0, 0);
        shadowOf((AlertDialog) TestKit.dialog()).clickOnItem(1);
        TestKit.typePassword("520");
        assertEquals(1, lv.getAdapter().getCount());
        // Removing the outbound of 3 puts the stock back to its inbound level of 10.
        assertEquals(10, db.getStockAt(mat, wh), 1e-9);
        Cursor t = db.getTrashCursor();
        assertTrue(t.moveToFirst());
        // The trash row records the source table name in column 1 and a text in column 4 that
        // includes the deleted row's recipient.
        assertEquals("ledger", t.getString(1));
        assertTrue(t.getString(4).contains("张三"));
        t.close();
    }

    @Test public void exportCsvToDownloadFolder() throws Exception {
        openLedger();
        click(R.id.btnExportCsv);
        String csv = new String(saved(), "UTF-8");
        assertTrue(csv.startsWith("类型,物资,规格"));
        // The 7 that follows the quantity 3 matches the 10 − 3 in stock after the outbound.
        assertTrue(csv.contains("出库,扳手,12mm,把,一号库,A-1,3,7,admin,张三,木工"));
        assertTrue(dialogText().contains("Download/" + UpdateManager.APK_DIR + "/ledger_"));
    }

    @Test public void exportExcelFallsBackToAppFolder() throws Exception {
        openLedger();
        // 公共目录写不进时（MediaStore 不给地址），存到应用自己的 Download 目录
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        click(R.id.btnExportExcel);
        // The fallback writes exactly one file into the app's own external Download folder, and
        // the dialog reports its full path.
        File[] fs = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, fs.length);
        String html = new String(Files.readAllBytes(fs[0].toPath()), "UTF-8");
        // The Excel export is written as an HTML table.
        assertTrue(html.contains("<td>入库</td><td>扳手</td>"));
        assertTrue(dialogText().contains(fs[0].getAbsolutePath()));
    }

    @Test public void exportMaterialArchiveReadableByJxl() throws Exception {
        openLedger();
        click(R.id.btnExportMaterial);
        // The material export is parsed as a binary .xls workbook with jxl.
        jxl.Workbook wb = jxl.Workbook.getWorkbook(new ByteArrayInputStream(saved()));
        jxl.Sheet s = wb.getSheet(0);
        assertTrue(s.findCell("扳手") != null);
        assertTrue(dialogText().contains("Download/" + UpdateManager.APK_DIR + "/物资档案"));
    }

    @Test public void backupWritesDatabaseFile() throws Exception {
        openLedger();
        click(R.id.btnBackup);
        // ISO-8859-1 maps each byte to one character, so the SQLite file header can be compared as
        // text.
        assertTrue(new String(saved(), "ISO-8859-1").startsWith("SQLite format 3"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Download/" + UpdateManager.APK_DIR));
    }

    @Test public void restoreFromPickedBackup() throws Exception {
        String path = db.databasePath();
        // The helper is reset before the database file is copied; the warehouse inserted
        // afterwards makes the live data (2 warehouses) differ from the backup (1).
        DatabaseHelper.resetInstance();
        File bak = new File(app.getCacheDir(), "bak.db");
        Files.copy(new File(path).toPath(), bak.toPath());
        DatabaseHelper.get(app).insertWarehouse("二号库", "", "");
        File junk = new File(app.getCacheDir(), "junk.db");
        Files.write(junk.toPath(), "这不是数据库文件".getBytes("UTF-8"));
        openLedger();
        pick(R.id.btnRestore, junk);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("还原失败"));
        // A file that is not a database is refused and the live data is left as it was.
        assertEquals(2, DatabaseHelper.get(app).countWarehouse());   // 当前数据原样保留
        pick(R.id.btnRestore, bak);
        assertEquals("还原成功，重启应用生效", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DatabaseHelper.get(app).countWarehouse());
        // The backup brings back the single warehouse and setUp's stock of 10 − 3 = 7.
        assertEquals(7, DatabaseHelper.get(app).getStockAt(mat, wh), 1e-9);
    }

    @Test public void importJsonReplacesAll() throws Exception {
        File f = new File(app.getCacheDir(), "data.json");
        // One array per table. Ids 9 and 8 let getStockAt(8, 9) match only the imported stock row,
        // and the empty ledger array leaves the list empty after import.
        Files.write(f.toPath(), ("{\"warehouse\":[{\"_id\":9,\"name\":\"九号库\"}],"
                + "\"material\":[{\"_id\":8,\"name\":\"锤子\",\"warn_qty\":0}],"
                + "\"stock\":[{\"_id\":1,\"material_id\":8,\"warehouse_id\":9,\"qty\":4}],"
                + "\"ledger\":[],\"adjust\":[]}").getBytes("UTF-8"));
        ListView lv = openLedger();
        pick(R.id.btnImport, f);
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lv.getAdapter().getCount());
        // A material count of 1 shows the seeded material is gone and only the imported one
        // remains.
        assertEquals(1, db.getMaterialCount());
        assertEquals(4, db.getStockAt(8, 9), 1e-9);
    }

    @Test public void adjustmentHistoryListsEdits() {
        // On the newest row, the outbound of 3, the first EditText is the quantity and the
        // AutoCompleteTextView is the recipient.
        Robolectric.buildActivity(LedgerActivity.class, editNewest()).setup();   // 最新一条：出库 3 给张三
        AlertDialog form = TestKit.dialog();
        TestKit.<EditText>first(form.getWindow().getDecorView(), EditText.class).setText("2");
        TestKit.first(form.getWindow().getDecorView(), AutoCompleteTextView.class).setText("李四");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("已保存修改", ShadowToast.getTextOfLatestToast());
        click(R.id.btnHistory);
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Each changed field gets its own history line in the form field name, old value → new
        // value, with the quantity shown as a double.
        assertTrue(TestKit.findByText(h, "字段[数量]  3.0 → 2.0") != null);
        assertTrue(TestKit.findByText(h, "字段[领用人]  张三 → 李四") != null);
        TextView who = h.findViewById(R.id.t2);   // 经手人是编辑者本人
        assertTrue(who.getText().toString().startsWith("经手人:admin  "));
    }

    @Test public void monthlyTrendFromHome() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added before zero-padding to two digits.
        String now = String.format("%02d", cal.get(Calendar.MONTH) + 1);
        cal.add(Calendar.MONTH, -1);   // 补录到上个月的入库，排在本月之后插入
        // Inserted after this month's rows but dated a month earlier, so the label order below
        // reflects dates and not insertion order.
        db.inbound(mat, wh, 4, "admin", "补录", "", cal.getTimeInMillis());
        String before = String.format("%02d", cal.get(Calendar.MONTH) + 1);
        click(R.id.btnTrendFull);
        TrendActivity t = Robolectric.buildActivity(TrendActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Cumulative inbound 10 + 4 = 14 against the outbound of 3.
        assertTrue(TestKit.findByText(t, "累计入库: 14    累计出库/废旧: 3") != null);
        assertFalse(TestKit.findByText(t, "（暂无出入库记录，请先在点验/调拨/废旧中登记）") != null);
        ChartView cv = TestKit.first(t.getWindow().getDecorView(), ChartView.class);
        List<String> texts = new ArrayList<>();
        // A Canvas subclass collects the strings passed to drawText instead of drawing them, so
        // the chart's labels can be read in drawing order.
        cv.draw(new Canvas(Bitmap.createBitmap(cv.getWidth(), cv.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String s, float x, float y, Paint p) { texts.add(s); }
        });
        // 月份标签最后画出：上个月在前，本月在后
        assertEquals(Arrays.asList(before, now), texts.subList(texts.size() - 2, texts.size()));
    }
}
