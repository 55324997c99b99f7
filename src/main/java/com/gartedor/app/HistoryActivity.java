/*
 * Shows the field-change history as a list built entirely in code. Each record becomes a two-line
 * row, and a text message appears when there are no records.
 */
package com.gartedor.app;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 调整历史 —— 列表显示台账字段变更记录。
 */
public class HistoryActivity extends Activity {

    private DatabaseHelper db;
    private ListView lv;
    /**
     * The same list instance is shared with the adapter, so refresh clears and refills it in place
     * instead of replacing it.
     */
    private final List<Ui.Row> rows = new ArrayList<>();
    private Ui.RowAdapter adapter;
    private TextView emptyView;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        db = DatabaseHelper.get(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16, 16, 16, 16);

        TextView title = new TextView(this);
        title.setText("调整历史记录（台账变更追溯）");
        title.setTextSize(20);
        root.addView(title);

        lv = new ListView(this);
        lv.setScrollbarFadingEnabled(false);
        root.addView(lv);

        emptyView = new TextView(this);
        emptyView.setText("暂无调整记录");
        emptyView.setPadding(0, 20, 0, 0);
        emptyView.setVisibility(View.GONE);
        root.addView(emptyView);

        setContentView(root);
        Ui.wrapWithToolbar(this, "调整历史");
        adapter = new Ui.RowAdapter(this, rows);
        lv.setAdapter(adapter);
        // The list is loaded only here, so it is not reloaded when the user returns to this
        // screen.
        refresh();
    }

    private void refresh() {
        rows.clear();
        Cursor c = db.getAdjustmentsCursor();
        while (c.moveToNext()) {
            // Columns are read by position: 2 is the field, 3 and 4 are the old and new values, 5
            // is the operator, 6 is the time, and 0 is the row id.
            String field = c.getString(2);
            // A null old value, new value or operator prints as empty. field is not checked, so a
            // null field appears as "null" in the text.
            String oldV = c.getString(3) == null ? "" : c.getString(3);
            String newV = c.getString(4) == null ? "" : c.getString(4);
            String operator = c.getString(5) == null ? "" : c.getString(5);
            long time = c.getLong(6);
            String l1 = "字段[" + field + "]  " + oldV + " → " + newV;
            String l2 = "经手人:" + operator + "  " + Ui.fmtTs(time);
            rows.add(new Ui.Row(c.getLong(0), l1, l2));
        }
        c.close();
        // The adapter must be told about the change after the shared list is refilled, or the
        // ListView keeps showing the old rows.
        adapter.notifyDataSetChanged();
        // The empty message sits below the list and is shown only when no rows were loaded.
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
