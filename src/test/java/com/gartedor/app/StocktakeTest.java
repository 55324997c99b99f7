/*
 * Exercises the stocktake batch list on the main screen's take tab and StocktakeActivity for new
 * and saved batches. setUp spreads wrench stock over three warehouses as 8, 2 and 5, and puts 4
 * hammers in the first one only, so every mode has known differences. open reaches
 * StocktakeActivity through the main screen and restarts it from the captured intent. count types
 * an actual quantity into a row and returns the difference shown. Results are checked through
 * getStockAt and raw ledger and adjust rows.
 */
package com.gartedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** 库存盘点：盘点单列表、新建（单仓/全仓库/多仓库）、打开编辑、删除（工作 30–33） */
@RunWith(RobolectricTestRunner.class)
public class StocktakeTest {
    private DatabaseHelper db;
    private long w1, w2, w3, wrench, hammer;
    /**
     * Set by takeTab; open reads the intent this main screen started.
     */
    private MainActivity main;

    @Before public void setUp() {
        TestKit.loginAdmin(RuntimeEnvironment.getApplication());
        db = DatabaseHelper.get(RuntimeEnvironment.getApplication());
        w1 = db.insertWarehouse("1号库", "", "");
        w2 = db.insertWarehouse("2号库", "", "");
        w3 = db.insertWarehouse("3号库", "", "");
        wrench = db.insertMaterial("M01", "扳手", "", "把", "作业", 5, w1, "", "", 1);
        hammer = db.insertMaterial("M02", "锤子", "", "把", "作业", 5, w1, "", "", 1);
        db.inbound(wrench, w1, 8, "x", "", "");
        db.inbound(wrench, w2, 2, "x", "", "");
        db.inbound(wrench, w3, 5, "x", "", "");
        db.inbound(hammer, w1, 4, "x", "", "");
    }

    @After public void tearDown() { DatabaseHelper.resetInstance(); }

    /** 主界面切到「盘点」Tab，返回盘点单列表 */
    private ListView takeTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabTake).performClick();
        ShadowLooper.idleMainLooper();
        return main.findViewById(R.id.listTake);
    }

    /** 点新建（row<0）或列表第 row 行，启动盘点单页面 */
    private StocktakeActivity open(int row) {
        ListView lt = takeTab();
        if (row < 0) main.findViewById(R.id.btnNewTake).performClick();
        else lt.performItemClick(lt.getChildAt(row), row, lt.getItemIdAtPosition(row));
        Intent it = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(StocktakeActivity.class, it).setup().get();
    }

    /** 在名称以 name 开头的行里录入实盘数，返回该行差异 */
    private static String count(StocktakeActivity a, String name, String qty) {
        // Idling lets the list lay out rows. Only rows that are currently child views are
        // searched. The difference is read right after setText, so the row must update it as the
        // text changes.
        ShadowLooper.idleMainLooper();
        ListView lv = a.findViewById(R.id.listItems);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View r = lv.getChildAt(i);
            if (((TextView) r.findViewById(R.id.tvMaterialName)).getText().toString().startsWith(name)) {
                ((EditText) r.findViewById(R.id.etActualQty)).setText(qty);
                return ((TextView) r.findViewById(R.id.tvDiff)).getText().toString();
            }
        }
        throw new AssertionError("没有 " + name);
    }

    private static String text(StocktakeActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private String q(String sql) { return DatabaseUtils.stringForQuery(db.getReadableDatabase(), sql, null); }

    /**
     * Seeds one saved batch in the first warehouse: wrench counted 6 against a stock of 8 with a
     * note, and hammer counted 4, equal to its stock.
     */
    private long seedBatch() {
        long b = db.nextStocktakeBatchId();
        db.stocktake(b, w1, wrench, 6, "老王", "复盘", System.currentTimeMillis());
        db.stocktake(b, w1, hammer, 4, "老王", "", System.currentTimeMillis());
        return b;
    }

    @Test public void batchListShowsBatches() {
        seedBatch();
        ListView lt = takeTab();
        assertEquals(1, lt.getCount());
        View r = lt.getChildAt(0);
        assertEquals("仓库：1号库", ((TextView) r.findViewById(R.id.tvTakeWarehouse)).getText().toString());
        assertEquals("共 2 项", ((TextView) r.findViewById(R.id.tvTakeOp)).getText().toString());
        assertTrue(((TextView) r.findViewById(R.id.tvTakeDate)).getText().toString().endsWith("老王"));
    }

    /**
     * A new batch starts in single mode on the first warehouse: 8 in stock counted as 6 shows -2.
     * Saving writes exactly one STOCKTAKE row of 6 and an adjust row from 8.0 to 6.0; the hammer
     * stays at 4.
     */
    @Test public void singleModePostsCountsAndDifferences() {
        StocktakeActivity a = open(-1);
        assertEquals("-2把", count(a, "扳手", "6"));
        a.findViewById(R.id.btnSaveBatch).performClick();
        assertTrue(a.isFinishing());
        assertEquals(6.0, db.getStockAt(wrench, w1), 1e-9);
        assertEquals(4.0, db.getStockAt(hammer, w1), 1e-9);
        assertEquals("1 6.0", q("SELECT COUNT(*)||' '||MAX(qty) FROM ledger WHERE type='STOCKTAKE'"));
        assertEquals("8.0→6.0", q("SELECT old_val||'→'||new_val FROM adjust WHERE field='盘点差异'"));
    }

    /**
     * All-warehouse mode sums the stock to 8 + 2 + 5 = 15, so a count of 30 shows +15. The count
     * is shared by stock: 30 × 8/15 = 16, 30 × 2/15 = 4 and 30 × 5/15 = 10.
     */
    @Test public void allModeSharesCountByStock() {
        StocktakeActivity a = open(-1);
        a.findViewById(R.id.rbAll).performClick();
        assertEquals("+15把", count(a, "扳手", "30"));
        a.findViewById(R.id.btnSaveBatch).performClick();
        assertEquals(16.0, db.getStockAt(wrench, w1), 1e-9);
        assertEquals(4.0, db.getStockAt(wrench, w2), 1e-9);
        assertEquals(10.0, db.getStockAt(wrench, w3), 1e-9);
    }

    /**
     * Cancelling the warehouse choice falls back to single mode. On the second try, the first
     * warehouse is pre-checked and position 1 adds the second. Their stock is 8 + 2 = 10, so 20
     * shows +10 and is shared as 16 and 4, while the third warehouse keeps 5.
     */
    @Test public void multiModeCountsChosenWarehouses() {
        StocktakeActivity a = open(-1);
        a.findViewById(R.id.rbMulti).performClick();
        TestKit.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // 取消：退回单仓
        ShadowLooper.idleMainLooper();
        assertTrue(a.<RadioButton>findViewById(R.id.rbSingle).isChecked());
        a.findViewById(R.id.rbMulti).performClick();
        AlertDialog d = TestKit.dialog();
        ShadowLooper.idleMainLooper();
        ListView choices = d.getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);   // 1号库已勾选，再勾 2号库
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvMultiWh).getVisibility());
        assertEquals("已选仓库：1号库、2号库", text(a, R.id.tvMultiWh));
        assertEquals(View.GONE, a.findViewById(R.id.spWh).getVisibility());
        assertTrue(text(a, R.id.tvBatchSummary).startsWith("多仓库盘点"));
        assertEquals("+10把", count(a, "扳手", "20"));
        a.findViewById(R.id.btnSaveBatch).performClick();
        assertEquals(16.0, db.getStockAt(wrench, w1), 1e-9);
        assertEquals(4.0, db.getStockAt(wrench, w2), 1e-9);
        assertEquals(5.0, db.getStockAt(wrench, w3), 1e-9);
    }

    /**
     * A reopened batch hides the mode choice. An edited count is applied before the button is
     * pressed: the stock becomes 7, the adjust row starts from the original 8, and the ledger row
     * keeps the seeded note and operator.
     */
    @Test public void savedBatchReopensAndEdits() {
        seedBatch();
        StocktakeActivity a = open(0);
        assertEquals("完成", text(a, R.id.btnSaveBatch));
        assertEquals(View.GONE, a.findViewById(R.id.rgTakeMode).getVisibility());
        count(a, "扳手", "7");
        assertEquals(7.0, db.getStockAt(wrench, w1), 1e-9);
        assertEquals("8.0→7.0", q("SELECT old_val||'→'||new_val FROM adjust WHERE field='盘点差异'"));
        assertEquals("复盘 老王", q("SELECT note||' '||operator FROM ledger WHERE material_id=" + wrench + " AND type='STOCKTAKE'"));
        assertEquals("共 2 项 · 差异合计 0", text(a, R.id.tvBatchSummary));
        a.findViewById(R.id.btnSaveBatch).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * A wrong password only shows a toast and keeps the batch. The expected one deletes the batch,
     * returns the wrench stock to its pre-take 8 and finishes the screen.
     */
    @Test public void deleteBatchNeeds520() {
        seedBatch();
        StocktakeActivity a = open(0);
        a.findViewById(R.id.btnDeleteBatch).performClick();
        TestKit.typePassword("111");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getStocktakeGroups().getCount());
        a.findViewById(R.id.btnDeleteBatch).performClick();
        TestKit.typePassword("520");
        assertEquals(0, db.getStocktakeGroups().getCount());
        assertEquals(8.0, db.getStockAt(wrench, w1), 1e-9);
        assertTrue(a.isFinishing());
    }
}
