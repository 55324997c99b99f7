package com.gartedor.app;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** 出入库、调拨、废旧、工具借还（工作 22–29） */
@RunWith(RobolectricTestRunner.class)
public class StockMoveTest {

    @After public void tearDown() { DatabaseHelper.resetInstance(); }

    @Test public void inboundRaisesStock() {
        DatabaseHelper db = DatabaseHelper.get(org.robolectric.RuntimeEnvironment.getApplication());
        long wh = db.insertWarehouse("一号库", "A区", "");
        long mat = db.insertMaterial("M01", "扳手", "12mm", "把", "作业", 5, wh, "A-1", "", 1);
        Intent it = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), InOutActivity.class).putExtra("type", "IN");
        InOutActivity a = Robolectric.buildActivity(InOutActivity.class, it).setup().get();
        EditText etMat = TestKit.findByHint(a, "点击此处搜索并选择物资");
        etMat.performClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = TestKit.first(dlg.getWindow().getDecorView(), ListView.class);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        TestKit.<EditText>findByHint(a, "数量").setText("3");
        TestKit.<Button>findByText(a, "提交点验").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3.0, db.getStockAt(mat, wh), 1e-9);
    }
}
