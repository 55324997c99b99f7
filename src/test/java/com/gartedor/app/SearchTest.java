/*
 * Search tests on the business tab. MainActivity opens SearchActivity from a row, and each test
 * types into its query box and reads the adapter's Ui.Row items as "title | subtitle" strings.
 * setUp seeds two materials in one warehouse with two inbounds and two outbounds, so the wrench
 * ends at 5 and the hammer at 4. Tapping a row opens a detail dialog whose text is checked. A long
 * press opens an action menu whose items start other screens or delete the material.
 */
package com.gartedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** 业务 Tab 的查询：按物资、库存、预警、领用人/单位、台账关键字、领用统计与长按操作（工作 53–59） */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;
    private MainActivity main;
    private SearchActivity s;
    private long wh, wrench;

    @Before public void setUp() {
        TestKit.loginAdmin(app);
        db = DatabaseHelper.get(app);
        wh = db.insertWarehouse("一号库", "A区", "");
        wrench = db.insertMaterial("M01", "扳手", "12mm", "把", "工具", 5, wh, "", "A-1", 5);
        long hammer = db.insertMaterial("M02", "锤子", "", "把", "工具", 8, wh, "", "A-2", 1);
        db.inbound(wrench, wh, 10, "admin", "采购", "");
        db.inbound(hammer, wh, 4, "admin", "采购", "");
        db.outbound(wrench, wh, 3, "张三", "木工", "admin", "维修", "");
        // After 10 in and 3 + 2 out, the wrench holds 5, equal to its warning limit, so it appears
        // in the warning list with a 0.0 shortfall.
        db.outbound(wrench, wh, 2, "李四", "电工", "admin", "布线", "");
    }

    @After public void tearDown() { DatabaseHelper.resetInstance(); }

    /** 业务 Tab 点查询行，打开 SearchActivity */
    private void open(int row) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabBiz).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(row).performClick();
        // Builds SearchActivity from the intent the row click started, and each row leads to a
        // query box with its own hint.
        s = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private ListView list() { return TestKit.first(s.getWindow().getDecorView(), ListView.class); }

    /** 在查询框输入 q，返回各行「标题 | 副标题」 */
    private List<String> type(String hint, String q) {
        TestKit.<EditText>findByHint(s, hint).setText(q);
        List<String> out = new ArrayList<>();
        // The adapter is read straight after setText, so this relies on the list being filtered
        // synchronously.
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            Ui.Row r = (Ui.Row) list().getAdapter().getItem(i);
            out.add(r.l1 + " | " + r.l2);
        }
        return out;
    }

    private String tapRow(int pos) {
        list().performItemClick(null, pos, 0);
        AlertDialog d = TestKit.dialog();
        TextView m = d.findViewById(android.R.id.message);
        // Uses the dialog's standard message when it has text. Otherwise it returns the first
        // custom TextView starting with 领用人：.
        return m != null && m.length() > 0 ? m.getText().toString() : ((TextView) TestKit.find(d.getWindow().getDecorView(),
                v -> v instanceof TextView && String.valueOf(((TextView) v).getText()).startsWith("领用人："))).getText().toString();
    }

    @Test public void stockByMaterialWithIssueHistory() {
        open(R.id.rowSearchMaterial);
        List<String> rows = type("输入物资名称/编码/规格", "扳手");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).startsWith("[M01] 扳手 | 规格:12mm 总库存:5.0把  ⚠库存预警(≤5.0把)  仓库:一号库"));
        // The first recipient line found belongs to the second outbound, to 李四 of 电工.
        assertEquals("领用人：李四　单位：电工", tapRow(0));
    }

    @Test public void stockRecords() {
        open(R.id.rowSearchInventory);
        // Both stock records sit in 一号库, so filtering by the warehouse name matches both.
        assertEquals(2, type("输入物资/仓库/规格", "一号库").size());
        assertEquals(List.of("锤子 @ 一号库 | 库存:4.0 把  位置:A-2"), type("输入物资/仓库/规格", "锤"));
    }

    @Test public void warningList() {
        open(R.id.rowWarn);
        assertEquals(List.of("[M01] 扳手 | 规格:12mm   ⚠预警(库存5.0把 ≤ 预警值5.0把，缺口0.0把)  仓库:一号库:5 把"),
                type("预警物资（实时库存≤预警值）", ""));
    }

    @Test public void recipientAndUnitLookup() {
        open(R.id.rowSearchRecipient);
        assertEquals(List.of("张三 | 领用笔数:1  累计数量:3.0"), type("输入领用人姓名", "张"));
        assertTrue(tapRow(0).contains("· 出库 扳手 x3把"));
        open(R.id.rowSearchUnit);
        assertEquals(List.of("电工 | 领用笔数:1  累计数量:2.0"), type("输入领用单位", "电"));
        assertTrue(tapRow(0).contains("· 李四 扳手 x2把"));
    }

    @Test public void ledgerKeywordSearch() {
        open(R.id.rowSearchLedger);
        List<String> rows = type("输入关键词", "维修");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).startsWith("出库 扳手 3.0把 | "));
        // An empty keyword lists all four ledger entries: two inbounds and two outbounds.
        assertEquals(4, type("输入关键词", "").size());
    }

    @Test public void recipientStatsFilterByTypedText() {
        open(R.id.rowRecipientStats);
        // Rows are ranked by total issued, so 张三 with 3 comes before 李四 with 2.
        assertEquals(List.of("1. 张三（木工） | 累计领用:3 木工  笔数:1", "2. 李四（电工） | 累计领用:2 电工  笔数:1"),
                type("按领用人/单位关键字筛选", ""));
        // Filtering by 电工 keeps only 李四, who is renumbered as 1.
        assertEquals(List.of("1. 李四（电工） | 累计领用:2 电工  笔数:1"), type("按领用人/单位关键字筛选", "电工"));
        assertTrue(tapRow(0).contains("· 出库 扳手 x2把"));
    }

    @Test public void longPressEditDeleteAndJumps() {
        open(R.id.rowSearchMaterial);
        type("输入物资名称/编码/规格", "扳手");
        // Menu items 2 to 6 open these screens in order, and each must receive the wrench id and
        // show its code M01.
        Class<?>[] targets = {InOutActivity.class, InOutActivity.class, TransferActivity.class, ScrapActivity.class, ToolLoanActivity.class};
        for (int i = 0; i < targets.length; i++) {
            longPress(2 + i);
            Intent it = shadowOf(s).getNextStartedActivity();
            assertEquals(targets[i].getName(), it.getComponent().getClassName());
            assertEquals(wrench, it.getLongExtra("material_id", -1));
            android.app.Activity t = Robolectric.buildActivity(targets[i].asSubclass(android.app.Activity.class), it).setup().get();
            assertNotNull(TestKit.find(t.getWindow().getDecorView(), v -> v instanceof TextView && String.valueOf(((TextView) v).getText()).contains("M01")));
        }
        // Item 0 opens the edit screen with the wrench id as editId.
        longPress(0);
        assertEquals(wrench, shadowOf(s).getNextStartedActivity().getLongExtra("editId", -1));
        longPress(1);
        TestKit.typePassword("520");
        // Item 1 deletes the material after the password prompt: the list empties and one material
        // remains in the database.
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(1, db.getMaterialCount());
    }

    private void longPress(int item) {
        // Calls the long-click listener directly for position 0, the only wrench row, and then
        // picks the given menu item.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        shadowOf(TestKit.dialog()).clickOnItem(item);
    }
}
