/*
 * Drives the stock screens from MainActivity under Robolectric and checks both the widgets and the
 * database rows they write. Each test seeds DatabaseHelper directly. open clicks a main-screen
 * button and restarts the activity it launched from the captured intent. The test then enters
 * values and reads back toasts, stock through getStockAt, and raw ledger or audit rows through q.
 * Widgets are found by exact hint or visible text, so the tests depend on the layout strings.
 */
package com.gartedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** 出入库、调拨、废旧、工具借还（工作 22–29） */
@RunWith(RobolectricTestRunner.class)
public class StockMoveTest {
    private DatabaseHelper db;
    /**
     * wh and wh2 are the two warehouse ids. mat is the only material; its default warehouse is wh
     * and it starts with no stock.
     */
    private long wh, wh2, mat;

    @Before public void setUp() {
        TestKit.loginAdmin(RuntimeEnvironment.getApplication());
        db = DatabaseHelper.get(RuntimeEnvironment.getApplication());
        wh = db.insertWarehouse("一号库", "A区", "");
        wh2 = db.insertWarehouse("二号库", "B区", "");
        mat = db.insertMaterial("M01", "扳手", "12mm", "把", "作业", 5, wh, "", "A-1", 1);
    }

    /**
     * Drops the shared DatabaseHelper instance so the next test does not reuse this one.
     */
    @After public void tearDown() { DatabaseHelper.resetInstance(); }

    /** 登录后的主界面：tab 为 1 时先切到「业务」，点 id 按钮，启动它点出的页面 */
    private <T extends Activity> T open(int tab, int id, Class<T> cls) {
        // Tab 0 keeps the default tab. The idle lets the tab switch settle before the button is
        // clicked. The class check fails fast if a different screen was launched.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (tab == 1) m.findViewById(R.id.tabBiz).performClick();
        ShadowLooper.idleMainLooper();
        m.findViewById(id).performClick();
        Intent it = shadowOf(m).getNextStartedActivity();
        assertEquals(cls.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(cls, it).setup().get();
    }

    /** 点物资框，返回选择窗口的列表 */
    private static ListView picker(Activity a, String hint) {
        // Clicking the field opens the picker dialog. The list is the first ListView found
        // depth-first in the newest dialog.
        TestKit.<EditText>findByHint(a, hint).performClick();
        return TestKit.first(TestKit.dialog().getWindow().getDecorView(), ListView.class);
    }

    /**
     * getChildAt(0) is the first laid-out row, so the list must already show at least one item.
     */
    private static void pick(Activity a, String hint) {
        ListView lv = picker(a, hint);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
    }

    /** 标签后面紧跟的控件 */
    @SuppressWarnings("unchecked")
    private static <T extends View> T after(Activity a, String label) {
        // Takes the sibling right after the label in the same parent, so the layout must place the
        // control directly behind its label.
        View l = TestKit.findByText(a, label);
        ViewGroup p = (ViewGroup) l.getParent();
        return (T) p.getChildAt(p.indexOfChild(l) + 1);
    }

    /**
     * If the click raises no toast, this returns whatever toast was shown last.
     */
    private static String click(Activity a, String text) {
        TestKit.findByText(a, text).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Three separate receipts make the stored stock the floating-point sum just below 5 rather
     * than an exact 5.
     */
    private void fill5() { for (double d : new double[]{4.8, 0.1, 0.1}) db.inbound(mat, wh, d, "x", "", ""); }

    /**
     * Returns the first column of the first row as text. DatabaseUtils.stringForQuery throws
     * SQLiteDoneException when no row matches.
     */
    private String q(String sql) { return DatabaseUtils.stringForQuery(db.getReadableDatabase(), sql, null); }

    /**
     * The operator field is prefilled from the default_operator setting. Zero and a non-numeric
     * quantity are each refused with their own toast. Only the valid 3 is posted; qty is stored as
     * a real, hence 3.0 in the concatenated row.
     */
    @Test public void inboundRaisesStock() {
        db.setSetting("default_operator", "老王");
        InOutActivity a = open(0, R.id.btnIn, InOutActivity.class);
        assertEquals("老王", TestKit.<EditText>findByHint(a, "经手人").getText().toString());
        pick(a, "点击此处搜索并选择物资");
        EditText qty = TestKit.findByHint(a, "数量");
        qty.setText("0");
        assertEquals("数量必须大于0", click(a, "提交点验"));
        qty.setText("abc");
        assertEquals("数量无效", click(a, "提交点验"));
        qty.setText("3");
        click(a, "提交点验");
        assertEquals(3.0, db.getStockAt(mat, wh), 1e-9);
        assertEquals("IN 3.0 老王", q("SELECT type||' '||qty||' '||operator FROM ledger"));
        assertEquals("入库登记", q("SELECT action FROM audit WHERE action='入库登记'"));
        assertTrue(a.isFinishing());
    }

    /**
     * M02 has no stock, so the picker shows only the stocked material. After the seeded outbound
     * of 1, the stock is about 3.9999999999999991, shown as 4. The earlier recipient is the only
     * suggestion. An outbound of 2 leaves about 1.999999999999999, which is within the 1e-9
     * tolerance.
     */
    @Test public void outboundOffersStockedFillsUnitRefusesOverStock() {
        db.insertMaterial("M02", "锤子", "", "把", "作业", 5, wh, "", "", 1);
        fill5();   // 4.8 + 0.1 + 0.1 存成 4.999999999999999，显示应为 5
        db.outbound(mat, wh, 1, "张三", "", "x", "", "");
        InOutActivity a = open(0, R.id.btnOut, InOutActivity.class);
        ListView lv = picker(a, "点击此处搜索并选择物资");
        assertEquals(1, lv.getAdapter().getCount());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertTrue(TestKit.findByText(a, "当前库存：4 把") != null);
        AutoCompleteTextView rec = TestKit.findByHint(a, "领用人");
        assertEquals(1, rec.getAdapter().getCount());
        assertEquals("张三", rec.getAdapter().getItem(0));
        rec.setText("张三");
        assertEquals("木工", TestKit.<EditText>findByHint(a, "领用单位").getText().toString());
        EditText qty = TestKit.findByHint(a, "数量");
        qty.setText("9");
        assertTrue(click(a, "提交点验").startsWith("库存不足"));
        qty.setText("2");
        click(a, "提交点验");
        assertEquals(2.0, db.getStockAt(mat, wh), 1e-9);
        // Descending _id order makes the first row the one just posted, not the seeded OUT row.
        assertEquals("张三 木工", q("SELECT recipient||' '||recipient_unit FROM ledger WHERE type='OUT' ORDER BY _id DESC"));
    }

    /**
     * The quantity field defaults to the whole stock. Both spinners start on the same warehouse,
     * which is refused. Position 1 selects the second warehouse. A transfer of 2 leaves about 3
     * and 2, and the material's default warehouse and location follow it.
     */
    @Test public void transferMovesStockAndMaterialFollows() {
        fill5();   // 4.8 + 0.1 + 0.1 存成 4.999999999999999，显示应为 5
        TransferActivity a = open(1, R.id.rowTransfer, TransferActivity.class);
        Spinner to = after(a, "调入仓库");
        EditText qty = TestKit.findByHint(a, "数量*");
        assertEquals("5", qty.getText().toString());
        assertEquals("调出与调入仓库不能相同", click(a, "提交调拨"));
        to.setSelection(1);
        qty.setText("9");
        assertTrue(click(a, "提交调拨").startsWith("库存不足"));
        qty.setText("2");
        TestKit.<EditText>findByHint(a, "调入仓库内的具体位置（如 A-3）").setText("B-2");
        click(a, "提交调拨");
        assertEquals(3.0, db.getStockAt(mat, wh), 1e-9);
        assertEquals(2.0, db.getStockAt(mat, wh2), 1e-9);
        assertEquals(wh2, db.getMaterialDefaultWarehouseId(mat));
        assertEquals("B-2", db.getMaterialLocation(mat));
    }

    /**
     * This stock label has no space before the unit, unlike the outbound one. A quantity of 6 is
     * refused against 5 in stock, and 2 leaves about 3.
     */
    @Test public void scrapLowersStock() {
        fill5();   // 4.8 + 0.1 + 0.1 存成 4.999999999999999，显示应为 5
        ScrapActivity a = open(0, R.id.btnScrap, ScrapActivity.class);
        pick(a, "点击此处搜索并选择物资");
        assertTrue(TestKit.findByText(a, "当前库存：5把") != null);
        EditText qty = TestKit.findByHint(a, "数量*");
        qty.setText("6");
        assertTrue(click(a, "提交废旧处理").startsWith("库存不足"));
        qty.setText("2");
        click(a, "提交废旧处理");
        assertEquals(3.0, db.getStockAt(mat, wh), 1e-9);
        assertEquals("2.0", q("SELECT qty FROM ledger WHERE type='SCRAP'"));
    }

    /**
     * Tests that call toolLend do so before this, so their loans exist before the 5 are received.
     */
    private ToolLoanActivity tools() {
        db.inbound(mat, wh, 5, "x", "", "");
        return open(1, R.id.rowToolLoan, ToolLoanActivity.class);
    }

    /**
     * Lending moves the page to open loans and leaves warehouse stock at 5, while the lendable
     * quantity drops to 5 - 2 = 3.
     */
    @Test public void lendToolNeedsBorrower() {
        ToolLoanActivity a = tools();
        pick(a, "点此选择工具 / 物资");
        a.<EditText>findViewById(R.id.etQty).setText("2");
        a.findViewById(R.id.btnLend).performClick();
        assertEquals("请填写借用人", ShadowToast.getTextOfLatestToast());
        a.<EditText>findViewById(R.id.etBorrower).setText("张三");
        assertEquals("木工", a.<EditText>findViewById(R.id.etUnit).getText().toString());
        a.findViewById(R.id.btnLend).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pageOpen).getVisibility());
        assertEquals(1, a.<ListView>findViewById(R.id.listOpen).getCount());
        assertEquals(5.0, db.getStockAt(mat, wh), 1e-9);
        assertEquals(3.0, db.getToolAvailQty(mat), 1e-9);
    }

    /** 未归还列表第一行里的按钮 */
    private static void rowButton(Activity a, int list, int btn) {
        // Idling lets the list lay out rows so getChildAt(0) is not null.
        ListView lv = a.findViewById(list);
        ShadowLooper.idleMainLooper();
        lv.getChildAt(0).findViewById(btn).performClick();
    }

    private static void submitDialog(String qty) {
        AlertDialog d = TestKit.dialog();
        TestKit.<EditText>first(d.getWindow().getDecorView(), EditText.class).setText(qty);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * With 3 lent, returning 5 is refused. Returning 1 leaves 2 outstanding, so the row stays;
     * returning 2 empties the list. Each return needs a fresh dialog from the row button. TOOL_IN
     * rows sum to 1 + 2 = 3.
     */
    @Test public void returnToolRefusesMoreThanOutstanding() {
        db.toolLend(mat, 3, "李丁", "87km", "x", "", System.currentTimeMillis());
        ToolLoanActivity a = tools();
        a.findViewById(R.id.tabOpen).performClick();
        rowButton(a, R.id.listOpen, R.id.btnReturn);
        submitDialog("5");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("归还数量超过未还数量"));
        rowButton(a, R.id.listOpen, R.id.btnReturn);
        submitDialog("1");
        assertEquals(1, a.<ListView>findViewById(R.id.listOpen).getCount());
        rowButton(a, R.id.listOpen, R.id.btnReturn);
        submitDialog("2");
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvEmptyOpen).getVisibility());
        assertEquals(3.0, Double.parseDouble(q("SELECT SUM(qty) FROM ledger WHERE type='TOOL_IN'")), 1e-9);
    }

    /**
     * Searching by the first borrower's name narrows the two loans to one. Its detail shows 3 lent
     * and 3 outstanding, and the remainder lendable is 5 - 3 - 1 = 1.
     */
    @Test public void browseLoansAndDetail() {
        db.toolLend(mat, 3, "李丁", "87km", "x", "", System.currentTimeMillis());
        db.toolLend(mat, 1, "张三", "木工", "x", "", System.currentTimeMillis());
        ToolLoanActivity a = tools();
        a.findViewById(R.id.tabAll).performClick();
        assertEquals(2, a.<ListView>findViewById(R.id.listAll).getCount());
        a.<EditText>findViewById(R.id.etSearchAll).setText("李丁");
        assertEquals(1, a.<ListView>findViewById(R.id.listAll).getCount());
        rowButton(a, R.id.listAll, R.id.btnDetail);
        String msg = shadowOf(TestKit.dialog()).getMessage().toString();
        assertTrue(msg, msg.contains("借出  3把") && msg.contains("未还 3把") && msg.contains("剩余可借 1把"));
    }

    /**
     * Returning code M02 from the scan intent selects that material by code. The time field chains
     * a date dialog into a time dialog, each needing an idle. DatePickerDialog months are
     * zero-based, so month 4 shows as 05. The ledger ts formats back to the same text, so the
     * chosen time is what gets stored.
     */
    @Test public void pickerScansCodeAndTimeIsSet() {
        db.insertMaterial("M02", "锤子", "", "把", "作业", 5, wh, "", "", 1);
        InOutActivity a = open(0, R.id.btnIn, InOutActivity.class);
        picker(a, "点击此处搜索并选择物资");
        TestKit.findByText(TestKit.dialog().getWindow().getDecorView(), "扫码").performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "M02"));
        assertEquals("[M02] 锤子", TestKit.<EditText>findByHint(a, "点击此处搜索并选择物资").getText().toString());
        EditText time = TestKit.findByHint(a, "操作时间");
        time.performClick();
        DatePickerDialog dd = (DatePickerDialog) TestKit.dialog();
        dd.updateDate(2024, 4, 6);
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog td = (TimePickerDialog) TestKit.dialog();
        td.updateTime(8, 30);
        td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2024-05-06 08:30", time.getText().toString());
        TestKit.<EditText>findByHint(a, "数量").setText("1");
        click(a, "提交点验");
        assertEquals("2024-05-06 08:30", Ui.fmtTime(Long.parseLong(q("SELECT ts FROM ledger"))));
    }
}
