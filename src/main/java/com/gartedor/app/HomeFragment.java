/*
 * Builds the home screen: it inflates the layout, binds the summary text views and the trend
 * chart, and wires shortcut buttons that start other activities or switch the host's tab. It hides
 * the shortcuts whose AuthKit permission key the user lacks, then fills the totals, the status
 * line and a 7-day chart from DatabaseHelper. refresh runs at the end of onCreateView and again on
 * every onResume, so returning from a stock screen shows current numbers. If the database helper
 * could not be obtained, db stays null and refresh leaves the views as the layout defines them.
 */
package com.gartedor.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 首页 Fragment */
public class HomeFragment extends Fragment {

    private TextView tvTotalStock, tvMaterialCount, tvTodayIn, tvTodayOut, tvDbStatus, tvHomeUser;
    private ChartView chartHome;
    private DatabaseHelper db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle s) {
        View root;
        try {
            root = inflater.inflate(R.layout.fragment_home, parent, false);
        } catch (Exception e) {
            // An inflate failure is rethrown unchecked with a message prefix, keeping the original
            // exception as the cause.
            throw new RuntimeException("HomeFragment inflate 失败: " + e.getMessage(), e);
        }
        // A failure here is only logged; db then stays null and refresh returns at once on every
        // call.
        try { db = DatabaseHelper.get(requireContext()); }
        catch (Exception e) { Log.e("HomeFragment", "db init failed", e); }

        tvTotalStock = root.findViewById(R.id.tvTotalStock);
        tvMaterialCount = root.findViewById(R.id.tvMaterialCount);
        tvTodayIn = root.findViewById(R.id.tvTodayIn);
        tvTodayOut = root.findViewById(R.id.tvTodayOut);
        tvDbStatus = root.findViewById(R.id.tvDbStatus);
        chartHome = root.findViewById(R.id.chartHome);

        // 快捷操作（直接跳转，不弹窗）
        tvHomeUser = root.findViewById(R.id.tvHomeUser);
        // start puts "IN" or "OUT" into the "type" extra, which InOutActivity reads to preselect
        // the stock-in or stock-out direction.
        root.findViewById(R.id.btnIn).setOnClickListener(v -> start(InOutActivity.class, "IN"));
        root.findViewById(R.id.btnOut).setOnClickListener(v -> start(InOutActivity.class, "OUT"));
        root.findViewById(R.id.btnTransfer).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), TransferActivity.class)));
        root.findViewById(R.id.btnScrap).setOnClickListener(v -> startActivity(new Intent(requireContext(), ScrapActivity.class)));
        root.findViewById(R.id.btnStocktake).setOnClickListener(v -> startActivity(new Intent(requireContext(), StocktakeActivity.class)));
        root.findViewById(R.id.btnLedger).setOnClickListener(v -> {
            // Switches to tab 3 only when hosted by MainActivity; under any other host the click
            // does nothing.
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).switchTab(3);
        });
        root.findViewById(R.id.btnTrendFull).setOnClickListener(v -> startActivity(new Intent(requireContext(), TrendActivity.class)));
        root.findViewById(R.id.btnCloudBackup).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), BackupSettingsActivity.class)));
        root.findViewById(R.id.btnPrivacyLock).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), LockSetupActivity.class)));
        root.findViewById(R.id.btnCheckUpdate).setOnClickListener(v -> UpdateManager.checkNow(getActivity()));
        // 数据管理 + 借用单位
        root.findViewById(R.id.btnDataManage).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), DataActivity.class)));
        root.findViewById(R.id.btnBorrowerUnit).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), BorrowerActivity.class)));
        // 备忘录
        root.findViewById(R.id.btnMemo).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), MemoActivity.class)));

        // Permissions are applied only here, not in onResume, so a change in permissions shows
        // once the view is recreated.
        applyPerms(root);
        refresh();
        return root;
    }

    /** 首页快捷操作按权限显隐 */
    private void applyPerms(View root) {
        // Key mapping: "biz" covers in, out, transfer and scrap; "take" covers stocktake; "ledger"
        // covers the ledger and full trend; "data" covers data management, borrower units and
        // cloud backup. Privacy lock, update check and memo are not gated.
        boolean biz = AuthKit.has(requireContext(), "biz");
        boolean take = AuthKit.has(requireContext(), "take");
        boolean ledger = AuthKit.has(requireContext(), "ledger");
        boolean data = AuthKit.has(requireContext(), "data");
        setVis(root, R.id.btnIn, biz);
        setVis(root, R.id.btnOut, biz);
        setVis(root, R.id.btnTransfer, biz);
        setVis(root, R.id.btnScrap, biz);
        setVis(root, R.id.btnStocktake, take);
        setVis(root, R.id.btnLedger, ledger);
        setVis(root, R.id.btnTrendFull, ledger);
        setVis(root, R.id.btnDataManage, data);
        setVis(root, R.id.btnBorrowerUnit, data);
        setVis(root, R.id.btnCloudBackup, data);
    }
    /**
     * A missing view id is skipped. GONE, unlike INVISIBLE, frees the button's space in the
     * layout.
     */
    private void setVis(View root, int id, boolean vis) {
        View v = root.findViewById(id); if (v != null) v.setVisibility(vis ? View.VISIBLE : View.GONE);
    }

    @Override public void onResume() { super.onResume(); refresh(); }

    private void refresh() {
        if (db == null) return;
        try {
        // 欢迎行：单位名 · 登录人
        if (tvHomeUser != null) {
            String corp = db.getSetting("company_name", "");
            // A null or blank company name falls back to "系统管理员", so the line reads e.g. "系统管理员 ·
            // <owner>".
            if (corp == null || corp.trim().isEmpty()) corp = "系统管理员";
            tvHomeUser.setText(corp.trim() + " · " + AuthKit.ownerName(requireContext()));
        }
        tvTotalStock.setText(format(db.getTotalStockQty()));
        tvMaterialCount.setText(String.valueOf(db.getMaterialCount()));
        tvTodayIn.setText(format(db.getTodayInQty()));
        tvTodayOut.setText(format(db.getTodayOutQty()));
        // The inner try means a failure in the status counts only replaces that line with a
        // fallback text, and the chart still updates.
        try {
            int wh = db.countWarehouse();
            int mats = db.getMaterialCount();
            int led = db.countLedger();
            tvDbStatus.setText(String.format(Locale.CHINA,
                    "物资 %d 种 · 仓库 %d 个 · 台账 %d 条", mats, wh, led));
        } catch (Exception e) {
            tvDbStatus.setText("数据自检读取异常");
        }

        // 7 天趋势画图
        List<DatabaseHelper.DayPoint> dp = db.getDailyTrend(7);
        // The chart takes TrendPoint, so each DayPoint is copied across with its day label placed
        // in the month field.
        List<DatabaseHelper.TrendPoint> tp = new ArrayList<>();
        for (DatabaseHelper.DayPoint d : dp) {
            DatabaseHelper.TrendPoint t = new DatabaseHelper.TrendPoint();
            t.month = d.day; t.inQty = d.inQty; t.outQty = d.outQty;
            tp.add(t);
        }
        chartHome.setData(tp);
        } catch (Exception e) {
            // Any other failure stops the update where it happened, leaving views set earlier in
            // the pass already updated, and shows the message in a long toast.
            Log.e("HomeFragment", "refresh failed", e);
            Toast.makeText(requireContext(), "首页数据加载异常：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void start(Class<?> cls, String typeExtra) {
        Intent i = new Intent(requireContext(), cls);
        i.putExtra("type", typeExtra);
        startActivity(i);
    }

    /**
     * Whole values print without decimals and others with one decimal: 12.0 gives "12", 2.5 gives
     * "2.5".
     */
    private String format(double v) {
        long l = (long) v;
        if (v == l) return String.valueOf(l);
        return String.format(Locale.CHINA, "%.1f", v);
    }
}
