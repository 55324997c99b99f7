/*
 * Robolectric tests for the home screen that MainActivity shows after an admin login. The first
 * test seeds one warehouse, one material and ledger rows dated today, three days back, forty days
 * back and a year back. It then checks the totals, today's in and out figures, the status and user
 * lines, and the seven-point chart. The second test checks that the dbstatus file under the app's
 * external files folder is rewritten on every resume. The static helpers build the home screen and
 * follow a button's started Intent to the next page, and tearDown calls
 * DatabaseHelper.resetInstance after each test.
 */
package com.gartedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 首页看板与每次回到前台写的 crash/dbstatus.txt（工作 12、74） */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @After public void tearDown() { DatabaseHelper.resetInstance(); }

    /** 以管理员登录并打开主界面（首页） */
    static ActivityController<MainActivity> home() {
        TestKit.loginAdmin(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** 点按钮，确认它启动的是 cls，再像系统那样用该 Intent 打开页面 */
    static <T extends Activity> T open(Activity from, int buttonId, Class<T> cls) {
        return open(from, from.findViewById(buttonId), cls);
    }

    /**
     * Fails the test if the click started a different activity, then builds the target with the
     * very Intent the button produced, so the new page receives the extras the button put in.
     */
    static <T extends Activity> T open(Activity from, android.view.View button, Class<T> cls) {
        button.performClick();
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(cls, it).setup().get();
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void dashboardShowsTotalsTodayCheckAndChart() {
        DatabaseHelper db = DatabaseHelper.get(RuntimeEnvironment.getApplication());
        db.setSetting("company_name", " 大明公司 ");
        long wh = db.insertWarehouse("一号库", "", "");
        // The warning quantity is 1 and there is no starting stock, so only the ledger calls below
        // move the stock.
        long m = db.insertMaterial("M1", "扳手", "", "把", "", 1, wh, "", "", 0);
        db.inbound(m, wh, 5, "张三", "", "");
        db.outbound(m, wh, 2, "李丁", "87km", "张三", "", "");
        db.scrap(m, wh, 0.5, "张三", "损坏", "");
        // Back-dated by exactly three days, so this row lands three slots before today on the
        // seven-day chart.
        db.inbound(m, wh, 4, "张三", "", "", System.currentTimeMillis() - 3 * 86400000L);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);   // 去年今日与 40 天前：都在 7 天之外，不进图表
        db.inbound(m, wh, 1, "张三", "", "", lastYear.getTimeInMillis());
        db.inbound(m, wh, 1, "张三", "", "", System.currentTimeMillis() - 40 * 86400000L);
        MainActivity a = home().get();
        // 5 − 2 − 0.5 + 4 + 1 + 1 = 8.5: the scrap takes stock away just like the outbound, and
        // back-dated inbounds still count toward the total.
        assertEquals("8.5", text(a, R.id.tvTotalStock));
        assertEquals("1", text(a, R.id.tvMaterialCount));
        // Only the 5 is dated today; the other inbounds are back-dated.
        assertEquals("5", text(a, R.id.tvTodayIn));
        assertEquals("2.5", text(a, R.id.tvTodayOut));     // 出库含报废
        // Six ledger rows in all: three dated today plus three back-dated, with the scrap counted
        // as a ledger row.
        assertEquals("物资 1 种 · 仓库 1 个 · 台账 6 条", text(a, R.id.tvDbStatus));
        // The company_name setting was stored with surrounding spaces and is expected here
        // trimmed, joined to the user part by " · ".
        assertEquals("大明公司 · 张三", text(a, R.id.tvHomeUser));
        // The chart keeps its points in a private field named data, so the test reads that field
        // by reflection.
        List<DatabaseHelper.TrendPoint> pts = ReflectionHelpers.getField(a.findViewById(R.id.chartHome), "data");
        assertEquals(7, pts.size());
        // With seven points running oldest to newest, index 6 is today and index 6 − 3 = 3 is the
        // day of the three-days-ago inbound.
        DatabaseHelper.TrendPoint today = pts.get(6), ago3 = pts.get(3);
        // On this chart the month field holds a day label in MM-dd form.
        assertEquals(new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date()), today.month);
        assertEquals(5, today.inQty, 1e-9);
        assertEquals(2.5, today.outQty, 1e-9);
        assertEquals(4, ago3.inQty, 1e-9);
    }

    @Test public void eachResumeRewritesDbStatus() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = home();
        File f = new File(c.getExternalFilesDir(null), "crash/dbstatus.txt");
        // The file already exists after setup() because setup runs the first resume, while the
        // database is still empty.
        assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("material=0\n"));
        DatabaseHelper db = DatabaseHelper.get(c);
        long wh = db.insertWarehouse("一号库", "", "");
        db.inbound(db.insertMaterial("M1", "扳手", "", "把", "", 1, wh, "", "", 0), wh, 1, "", "", "");
        // Pausing and resuming the same activity, without recreating it, is enough to write the
        // file again with the new counts.
        main.pause().resume();
        String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        assertTrue(s, s.contains("warehouse=1\nmaterial=1\nstock=1\nledger=1\n"));
    }
}
