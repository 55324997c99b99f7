/*
 * Shows the stocktake batches as a list and is the entry point for creating, opening and deleting
 * them. `refresh` reads the grouped stocktake rows and adds each one's warehouse name and
 * difference sum. It then hands the resulting orders to `TakeOrderAdapter`. A tap or the
 * long-press menu opens `StocktakeActivity` with the batch id. The new-order button opens it
 * without one. The list is reloaded on creation, on every resume and after a delete.
 */
package com.gartedor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 盘点 Tab：盘点单列表 */
public class TakeFragment extends Fragment {

    private DatabaseHelper db;
    private ListView listTake;
    private TakeOrderAdapter adapter;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle b) {
        View v = inflater.inflate(R.layout.fragment_take, c, false);
        db = DatabaseHelper.get(requireContext());
        listTake = v.findViewById(R.id.listTake);

        v.findViewById(R.id.btnNewTake).setOnClickListener(x ->
            startActivity(new Intent(requireContext(), StocktakeActivity.class)));

        // The empty view is inserted into the list's own parent so `setEmptyView` can swap it in.
        // The list then hides itself and shows this text whenever the adapter holds no rows.
        emptyView = new TextView(requireContext());
        emptyView.setText("暂无盘点记录\n点击上方按钮新建盘点单");
        emptyView.setTextColor(getResources().getColor(R.color.text_secondary));
        emptyView.setPadding(0, 60, 0, 60);
        emptyView.setGravity(android.view.Gravity.CENTER);
        emptyView.setLineSpacing(0, 1.3f);
        ((android.view.ViewGroup) listTake.getParent()).addView(emptyView);
        listTake.setEmptyView(emptyView);

        // The adapter starts empty; `refresh` below fills it before the view is returned.
        adapter = new TakeOrderAdapter(new ArrayList<>());
        listTake.setAdapter(adapter);
        // Passing `batch_id` opens an existing batch, while the button above starts
        // `StocktakeActivity` without it.
        listTake.setOnItemClickListener((p, view, pos, id) -> {
            TakeOrder order = adapter.getItem(pos);
            Intent it = new Intent(requireContext(), StocktakeActivity.class);
            it.putExtra("batch_id", order.batchId);
            startActivity(it);
        });
        listTake.setOnItemLongClickListener((p, view, pos, id) -> {
            TakeOrder order = adapter.getItem(pos);
            showOrderMenu(order);
            return true;
        });

        refresh();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here shows edits or new batches saved in `StocktakeActivity` once the user
        // comes back.
        refresh();
    }

    /**
     * Columns are read by position: 0 batch id, 1 item count, 2 operator (null becomes ""), 3
     * timestamp, 4 total, 5 warehouse id. Each row costs two more queries, for the warehouse name
     * and the difference sum.
     */
    private void refresh() {
        List<TakeOrder> list = new ArrayList<>();
        Cursor cur = db.getStocktakeGroups();
        while (cur.moveToNext()) {
            long batch = cur.getLong(0);
            int count = cur.getInt(1);
            String op = cur.getString(2) == null ? "" : cur.getString(2);
            long ts = cur.getLong(3);
            double total = cur.getDouble(4);
            long whId = cur.getLong(5);
            String whName = db.getWarehouseName(whId);
            double diffSum = db.getStocktakeGroupDiff(batch);
            // The warehouse name is stored as the order's title.
            TakeOrder order = new TakeOrder(batch, whName, ts, op, count, total, diffSum);
            list.add(order);
        }
        cur.close();
        adapter.setData(list);
    }

    private void showOrderMenu(TakeOrder order) {
        new AlertDialog.Builder(requireContext())
            .setTitle("盘点单操作")
            .setItems(new String[]{"编辑/查看", "删除盘点单"}, (d, w) -> {
                if (w == 0) {
                    Intent it = new Intent(requireContext(), StocktakeActivity.class);
                    it.putExtra("batch_id", order.batchId);
                    startActivity(it);
                } else {
                    // The delete runs only after the password confirmation succeeds. The list is
                    // then reloaded so the removed batch disappears.
                    Ui.confirmDeleteWithPassword(requireContext(), "删除盘点单",
                        "删除后会撤销该盘点单对所有物资的库存校准，确定继续？",
                        () -> { db.deleteStocktakeGroup(order.batchId); refresh(); });
                }
            })
            .show();
    }

    /**
     * Integral values print without decimals and others with one decimal. For example, 3.0 gives
     * "3" and -1.5 gives "-1.5".
     */
    private String format(double v) {
        long l = (long) v;
        return v == l ? String.valueOf(l) : String.format(Locale.CHINA, "%.1f", v);
    }

    /**
     * Holds one list row; `total` is stored but not displayed by the adapter.
     */
    private static class TakeOrder {
        long batchId;
        String title;
        long ts;
        String operator;
        int count;
        double total;
        double diff;
        TakeOrder(long batchId, String title, long ts, String operator, int count, double total, double diff) {
            this.batchId = batchId; this.title = title; this.ts = ts;
            this.operator = operator; this.count = count; this.total = total;
            this.diff = diff;
        }
    }

    private class TakeOrderAdapter extends BaseAdapter {
        private List<TakeOrder> data;
        TakeOrderAdapter(List<TakeOrder> data) { this.data = data; }
        /**
         * Replaces the whole list and notifies the `ListView`, which also toggles the empty view.
         */
        void setData(List<TakeOrder> d) { this.data = d; notifyDataSetChanged(); }
        public int getCount() { return data.size(); }
        public TakeOrder getItem(int i) { return data.get(i); }
        /**
         * Row ids are batch ids.
         */
        public long getItemId(int i) { return data.get(i).batchId; }
        public View getView(int pos, View cv, ViewGroup parent) {
            // A recycled row view is refilled rather than inflated again.
            if (cv == null) cv = LayoutInflater.from(requireContext())
                .inflate(R.layout.row_take_order, parent, false);
            TakeOrder o = getItem(pos);
            ((TextView) cv.findViewById(R.id.tvTakeTitle)).setText(o.title);
            ((TextView) cv.findViewById(R.id.tvTakeStatus)).setText("进行中");
            ((TextView) cv.findViewById(R.id.tvTakeDate)).setText(
                Ui.fmtDate(o.ts) + " · " + (o.operator.isEmpty() ? "系统管理员" : o.operator));
            ((TextView) cv.findViewById(R.id.tvTakeWarehouse)).setText(
                "仓库：" + (o.title.isEmpty() ? "未指定" : o.title));
            ((TextView) cv.findViewById(R.id.tvTakeOp)).setText("共 " + o.count + " 项");
            TextView tvDiff = (TextView) cv.findViewById(R.id.tvTakeDiff);
            tvDiff.setText("差异合计：" + format(o.diff));
            // A diff within 1e-9 of 0 counts as balanced and shows green, so the residue left by
            // summing fractional differences does not flag the batch red.
            tvDiff.setTextColor(Math.abs(o.diff) < 1e-9 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red));
            return cv;
        }
    }
}
