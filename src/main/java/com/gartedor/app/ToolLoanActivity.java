/*
 * Records tool loans and returns on three tabs: a lend form, a list of open loans and a list of
 * all loans. Loans do not reduce stock. The lend form keeps the chosen material in selMatId and
 * selMatUnit, set through applyMat, and the lend time in lendTs. doLend checks the form and calls
 * db.toolLend, then reloads both lists and switches to the open tab. Each list reads rows from
 * getToolLoanCursor into a LoanAdapter, which copies every row into a LoanItem and closes the
 * cursor. Each row opens either the return dialog, which calls db.toolReturn, or a read-only
 * detail dialog.
 */
package com.gartedor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 工具借还：工具外借后应归还，故**不占用库存**。
 * - 剩余可借 ＝ 当前总库存 − 未归还合计（负数按 0 计）。
 * - 借出登记成功后切换到「未归还」标签。
 */
public class ToolLoanActivity extends Activity {

    /**
     * Obtained in onCreate before anything else runs. All reads and writes in this screen go
     * through it.
     */
    private DatabaseHelper db;

    // 三 tab
    private TextView tabLend, tabOpen, tabAll;
    private View pageLend, pageOpen, pageAll;

    // 借出表单
    private EditText etMat, etQty, etTime, etBorrower, etUnit, etOperator, etNote;
    private TextView tvMatInfo;
    /**
     * -1 means no material is chosen. doLend refuses to submit while it is negative and sets it
     * back to -1 after each successful lend.
     */
    private long selMatId = -1;
    private String selMatUnit = "";
    /**
     * A one-element array so the date-picker lambda can replace the value. It holds the lend time
     * in epoch milliseconds and goes back to the current time after each lend.
     */
    private final long[] lendTs = {System.currentTimeMillis()};

    // 未决 / 全部
    private EditText etSearchOpen, etSearchAll;
    private ListView listOpen, listAll;
    private TextView tvEmptyOpen, tvEmptyAll;
    private LoanAdapter openAdapter, allAdapter;
    /**
     * The trimmed search text for each list, passed unchanged to getToolLoanCursor on every
     * reload.
     */
    private String qOpen = "", qAll = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = DatabaseHelper.get(this);
        setContentView(R.layout.activity_tool_loan);
        Ui.wrapWithToolbar(this, "工具借还");

        tabLend = findViewById(R.id.tabLend); tabOpen = findViewById(R.id.tabOpen); tabAll = findViewById(R.id.tabAll);
        pageLend = findViewById(R.id.pageLend); pageOpen = findViewById(R.id.pageOpen); pageAll = findViewById(R.id.pageAll);
        // Tab indices 0, 1 and 2 are the lend, open and all pages. showTab uses the same numbers.
        tabLend.setOnClickListener(v -> showTab(0));
        tabOpen.setOnClickListener(v -> showTab(1));
        tabAll.setOnClickListener(v -> showTab(2));

        // Must run before the preselection below, because applyMat writes into etMat and
        // tvMatInfo, which are looked up here.
        bindLendForm();
        // 传入 material_id 时预选该物资
        Intent it = getIntent();
        // The extra defaults to -1, so only a positive id passed by the caller preselects a
        // material.
        long passedId = it == null ? -1 : getIntent().getLongExtra("material_id", -1L);
        if (passedId > 0) {
            Cursor c = db.getMaterial(passedId);
            if (c.moveToFirst()) {
                // Columns 1, 2 and 4 are read as code, name and unit, with null becoming "". The
                // label is "[code] name", or just the name when the code is empty.
                String code = c.isNull(1) ? "" : c.getString(1), name = c.isNull(2) ? "" : c.getString(2), u = c.isNull(4) ? "" : c.getString(4);
                applyMat(passedId, (code.isEmpty() ? "" : "[" + code + "] ") + name, u);
            }
            // Closed whether or not a row was found.
            c.close();
        }

        // 未决
        etSearchOpen = findViewById(R.id.etSearchOpen); etSearchAll = findViewById(R.id.etSearchAll);
        listOpen = findViewById(R.id.listOpen); listAll = findViewById(R.id.listAll);
        tvEmptyOpen = findViewById(R.id.tvEmptyOpen); tvEmptyAll = findViewById(R.id.tvEmptyAll);
        openAdapter = new LoanAdapter(true); allAdapter = new LoanAdapter(false);
        listOpen.setAdapter(openAdapter); listAll.setAdapter(allAdapter);
        // Every edit stores the new trimmed text and requeries that list at once.
        etSearchOpen.addTextChangedListener(new SimpleWatcher(q -> { qOpen = q; loadOpen(); }));
        etSearchAll.addTextChangedListener(new SimpleWatcher(q -> { qAll = q; loadAll(); }));

        // Page 0 does not load any list, so both lists are loaded explicitly right after.
        showTab(0);
        loadOpen();
        loadAll();
    }

    /**
     * onResume also runs right after onCreate, so the lists are requeried on first start and on
     * every return from another screen.
     */
    @Override
    protected void onResume() { super.onResume(); loadOpen(); loadAll(); }   // 返回时刷新

    // ------------------------------------------------------------------ 标签切换 ----------------
    private void showTab(int page) {
        // Exactly one page is visible, and the tab styles below follow the same index.
        pageLend.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
        pageOpen.setVisibility(page == 1 ? View.VISIBLE : View.GONE);
        pageAll.setVisibility(page == 2 ? View.VISIBLE : View.GONE);
        styleTab(tabLend, page == 0); styleTab(tabOpen, page == 1); styleTab(tabAll, page == 2);
        // Switching to a list tab requeries it, so it shows the database as it is now.
        if (page == 1) loadOpen();
        if (page == 2) loadAll();
    }
    private void styleTab(TextView t, boolean on) {
        t.setTextColor(getResources().getColor(on ? R.color.primary : R.color.text_secondary));
        // The active tab gets the drawable background and the others get a transparent one.
        t.setBackgroundResource(on ? R.drawable.bg_tab_item : android.R.color.transparent);
        t.setSelected(on);
    }

    // ------------------------------------------------------------------ 借出登记 ----------------
    private void bindLendForm() {
        etMat = findViewById(R.id.etMat); tvMatInfo = findViewById(R.id.tvMatInfo);
        etQty = findViewById(R.id.etQty); etTime = findViewById(R.id.etTime);
        etBorrower = findViewById(R.id.etBorrower); etUnit = findViewById(R.id.etUnit);
        etOperator = findViewById(R.id.etOperator); etNote = findViewById(R.id.etNote);
        // Not focusable, so tapping opens the material picker instead of a keyboard. The picker's
        // result goes to applyMat.
        etMat.setFocusable(false);
        etMat.setOnClickListener(v -> Ui.pickMaterial(this, false, true, (id, text, unit) -> applyMat(id, text, unit)));

        etTime.setFocusable(false);
        lendTs[0] = System.currentTimeMillis();
        etTime.setText(Ui.fmtTime(lendTs[0]));
        // The picker starts at the current lendTs and writes the chosen time back to it and to the
        // field.
        etTime.setOnClickListener(v -> Ui.pickDateTime(this, lendTs[0], t -> {
            lendTs[0] = t;
            etTime.setText(Ui.fmtTime(t));
        }));

        etOperator.setText(com.gartedor.app.AuthKit.defaultOperator(this));

        etBorrower.addTextChangedListener(new SimpleWatcher(name -> {   // 借用单位联想（单位为空时按借用人补全）
            // Only fills the unit when a borrower name is present and the unit field is blank, so
            // a unit the user typed is never overwritten. If the lookup returns null, the field is
            // left alone.
            if (name.isEmpty() || !etUnit.getText().toString().trim().isEmpty()) return;
            String u = Ui.lookupBorrowerUnit(this, name);
            if (u != null) etUnit.setText(u);
        }));

        ((Button) findViewById(R.id.btnLend)).setOnClickListener(v -> doLend());
    }

    private void applyMat(long matId, String labelText, String unit) {
        selMatId = matId; selMatUnit = unit;
        etMat.setText(labelText);
        String loc = db.getMaterialLocation(matId);
        long whId = db.getMaterialDefaultWarehouseId(matId);
        String wh = whId > 0 ? db.getWarehouseName(whId) : "";
        // A null or empty warehouse name shows as "-".
        tvMatInfo.setText("仓库：" + (wh == null || wh.isEmpty() ? "-" : wh)
                + "　档案位置：" + (loc.isEmpty() ? "-" : loc)
                + "　当前总库存：" + fmtQty(db.getTotalStockOfMaterial(matId)) + unit
                + "　剩余可借：" + fmtQty(db.getToolAvailQty(matId)) + unit);
    }

    /**
     * Checks run in this order: material chosen, quantity parses, quantity is above 0, borrower is
     * not empty. Unit, operator and note may be empty. For example, "abc" fails at parsing and "0"
     * fails the positive check.
     */
    private void doLend() {
        if (selMatId < 0) { toast("请先搜索并选择物资"); return; }
        double qty;
        try { qty = Double.parseDouble(etQty.getText().toString().trim()); } catch (Exception e) { toast("借出数量无效"); return; }
        if (qty <= 0) { toast("借出数量必须大于0"); return; }
        String borrower = etBorrower.getText().toString().trim();
        if (borrower.isEmpty()) { toast("请填写借用人"); return; }
        String bUnit = etUnit.getText().toString().trim();
        String operator = etOperator.getText().toString().trim();
        String note = etNote.getText().toString().trim();
        // A non-positive id is treated as a failure. The form keeps its contents so the user can
        // retry.
        long id = db.toolLend(selMatId, qty, borrower, bUnit, operator, note, lendTs[0]);
        if (id <= 0) { toast("借出登记失败"); return; }
        db.logAudit(AuthKit.username(this), "工具借出", borrower + " " + fmtQty(qty));
        toast("借出登记完成（不占用库存）");
        // Clears the form for the next entry but keeps the operator text. Clearing etBorrower
        // fires its watcher with "", which returns early.
        selMatId = -1; selMatUnit = "";
        etMat.setText(""); tvMatInfo.setText("仓库：-　档案位置：-"); etQty.setText(""); etBorrower.setText(""); etUnit.setText(""); etNote.setText("");
        lendTs[0] = System.currentTimeMillis(); etTime.setText(Ui.fmtTime(lendTs[0]));
        loadOpen(); loadAll();
        showTab(1);   // 切到「未归还」标签
    }

    // ------------------------------------------------------------------ 列表 --------------------
    private void loadOpen() {
        // The open list passes TOOL_TAB_OPEN and the full list passes 0 (all batches). The
        // empty-state view and the list are toggled so exactly one of them is visible.
        openAdapter.setCursor(db.getToolLoanCursor(qOpen, DatabaseHelper.TOOL_TAB_OPEN));
        boolean empty = openAdapter.getCount() == 0;
        tvEmptyOpen.setVisibility(empty ? View.VISIBLE : View.GONE);
        listOpen.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
    private void loadAll() {
        allAdapter.setCursor(db.getToolLoanCursor(qAll, 0));
        boolean empty = allAdapter.getCount() == 0;
        tvEmptyAll.setVisibility(empty ? View.VISIBLE : View.GONE);
        listAll.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    // ================================================================ 归还弹窗 =================
    private void openReturnDialog(LoanItem it) {
        // Computed from the row's values as they were at load time. The 1e-9 tolerance absorbs
        // floating-point error, so 3 lent and 2.9999999999 returned counts as fully returned.
        double outstanding = it.lendQty - it.retQty;
        if (outstanding <= 1e-9) { toast("该笔已全部归还"); return; }
        // A one-element array so the picker lambda can change the return time. It defaults to the
        // moment the dialog opened.
        final long[] ts = {System.currentTimeMillis()};

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), dp(8), dp(16), dp(0));

        TextView head = new TextView(this);
        head.setText(it.materialName + "\n仓库：" + (it.whName.isEmpty() ? "-" : it.whName)
                + "　借用人：" + (it.borrower.isEmpty() ? "-" : it.borrower)
                + "　未还：" + fmtQty(outstanding) + it.unit);
        head.setTextSize(14); head.setTextColor(0xFF6B7280);
        col.addView(head);

        col.addView(fieldLabel("归还数量（最多 " + fmtQty(outstanding) + it.unit + "）"));
        EditText etQty = new EditText(this);
        // The decimal keypad does not guarantee a valid number, so the submit handler still parses
        // inside try/catch.
        etQty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etQty.setText(fmtQty(outstanding));   // 默认一次归完
        col.addView(etQty);

        col.addView(fieldLabel("归还时间（点此修改）"));
        EditText etTime = new EditText(this);
        etTime.setFocusable(false);
        etTime.setText(Ui.fmtTime(ts[0]));
        etTime.setOnClickListener(v -> Ui.pickDateTime(this, ts[0], t -> {
            ts[0] = t;
            etTime.setText(Ui.fmtTime(t));
        }));
        col.addView(etTime);

        col.addView(fieldLabel("经手人"));
        EditText etOp = new EditText(this); etOp.setText(AuthKit.defaultOperator(this)); col.addView(etOp);
        col.addView(fieldLabel("备注"));
        EditText etNote = new EditText(this); etNote.setHint("如工具完好 / 有损坏"); col.addView(etNote);

        // Wrapping the form in a ScrollView keeps every field reachable on short screens.
        ScrollView sv = new ScrollView(this);
        sv.setScrollbarFadingEnabled(false);
        sv.addView(col);

        new android.app.AlertDialog.Builder(this)
                .setTitle("工具归还")
                .setView(sv)
                .setPositiveButton("提交归还", (d, w) -> {
                    // The positive button closes the dialog on every path, so invalid input shows
                    // a toast and the user has to reopen the dialog.
                    double qty;
                    try { qty = Double.parseDouble(etQty.getText().toString().trim()); } catch (Exception e) { toast("归还数量无效"); return; }
                    if (qty <= 0) { toast("归还数量必须大于0"); return; }
                    // 按库中当前已还数量重新计算未还余量再校验
                    double cur = it.lendQty - db.getToolReturnedQty(it.batchId);
                    // With 5 lent and 2 returned in the database, cur is 3. An input of
                    // 3.0000000001 passes within the tolerance, and 3.01 is rejected.
                    if (qty > cur + 1e-9) { toast("归还数量超过未还数量（未还 " + fmtQty(cur) + "）"); return; }
                    String operator = etOp.getText().toString().trim();
                    String note = etNote.getText().toString().trim();
                    // On a false result, nothing is audited and the lists are not reloaded.
                    if (!db.toolReturn(it.batchId, qty, operator, note, ts[0])) { toast("归还登记失败"); return; }
                    db.logAudit(AuthKit.username(this), "工具归还", fmtQty(qty));
                    toast("归还登记完成（不占用库存）");
                    // Reloading updates the status badge, the quantities and whether the return
                    // button shows.
                    loadOpen(); loadAll();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ================================================================ 借还明细 =================
    private void showDetail(LoanItem it) {
        // Columns 1, 2, 5, 6 and 7 are read as type, quantity, operator, timestamp and note. Rows
        // are printed in the order the cursor returns them.
        Cursor c = db.getToolLoanDetail(it.batchId);
        StringBuilder sb = new StringBuilder();
        sb.append(it.materialName).append("\n仓库：").append(it.whName.isEmpty() ? "-" : it.whName)
                .append("　借还单 #").append(it.batchId).append("\n");
        while (c.moveToNext()) {
            String typ = c.getString(1);
            double q = c.getDouble(2);
            String op = c.getString(5) == null ? "" : c.getString(5);
            long ts = c.getLong(6);
            String note = c.getString(7) == null ? "" : c.getString(7);
            // Every type other than "TOOL_OUT" is printed as a return.
            boolean out = "TOOL_OUT".equals(typ);
            sb.append("\n").append(out ? "借出" : "归还").append("  ").append(fmtQty(q)).append(it.unit)
                    .append("  ").append(Ui.fmtTime(ts))
                    .append(op.isEmpty() ? "" : "  经手:" + op)
                    .append(note.isEmpty() ? "" : "  " + note);
        }
        c.close();
        // Negative outstanding amounts are shown as 0 in the totals below.
        double outstanding = it.lendQty - it.retQty;
        sb.append("\n\n合计：借出 ").append(fmtQty(it.lendQty)).append(it.unit)
                .append("，已还 ").append(fmtQty(it.retQty)).append(it.unit)
                .append("，未还 ").append(fmtQty(Math.max(0, outstanding))).append(it.unit)
                .append("\n该工具剩余可借 ").append(fmtQty(db.getToolAvailQty(it.materialId))).append(it.unit)
                .append("（＝ 当前总库存 − 未归还合计，负数按 0 计）")
                .append("\n（工具借还不占用库存）");
        new android.app.AlertDialog.Builder(this)
                .setTitle("借还明细").setMessage(sb.toString())
                .setPositiveButton("知道了", null).show();
    }

    // ================================================================ Adapter ==================
    private class LoanAdapter extends BaseAdapter {
        private final List<LoanItem> items = new ArrayList<>();
        private final boolean onlyOpen;
        LoanAdapter(boolean onlyOpen) { this.onlyOpen = onlyOpen; }

        /**
         * Rebuilds the list from the cursor and closes it. A null cursor leaves the list empty.
         * Each row makes one extra getToolAvailQty query.
         */
        void setCursor(Cursor cursor) {
            items.clear();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    LoanItem i = new LoanItem();
                    i.batchId = cursor.getLong(0);
                    i.materialId = cursor.getLong(1);
                    i.materialName = cursor.getString(2) == null ? "" : cursor.getString(2);
                    i.spec = cursor.getString(3) == null ? "" : cursor.getString(3);
                    i.unit = cursor.getString(4) == null ? "" : cursor.getString(4);
                    i.lendQty = cursor.getDouble(5);
                    i.borrower = cursor.getString(6) == null ? "" : cursor.getString(6);
                    i.borrowerUnit = cursor.getString(7) == null ? "" : cursor.getString(7);
                    i.lendTs = cursor.getLong(8);
                    i.lendNote = cursor.getString(9) == null ? "" : cursor.getString(9);
                    i.retQty = cursor.getDouble(10);
                    i.retTs = cursor.getLong(11);
                    i.whName = cursor.getString(13) == null ? "" : cursor.getString(13);
                    // Cached at load time, so it can be out of date until the list is next
                    // reloaded.
                    i.availQty = db.getToolAvailQty(i.materialId);
                    items.add(i);
                }
                cursor.close();
            }
            // Runs in the null case too, so a cleared list is redrawn as empty.
            notifyDataSetChanged();
        }

        @Override public int getCount() { return items.size(); }
        @Override public LoanItem getItem(int p) { return items.get(p); }
        /**
         * The batch id serves as the row id.
         */
        @Override public long getItemId(int p) { return items.get(p).batchId; }

        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            // Recycles the row view. Every field, including the return button's visibility, is
            // rewritten below, so a reused row never shows values from its previous item.
            if (convert == null) convert = getLayoutInflater().inflate(R.layout.row_tool_loan, parent, false);
            LoanItem it = items.get(pos);
            double outstanding = it.lendQty - it.retQty;
            // Uses the same 1e-9 tolerance as the return dialog, so both agree on whether a loan
            // is open.
            boolean open = outstanding > 1e-9;

            // 名称（型号）
            ((TextView) convert.findViewById(R.id.tvTitle)).setText(
                    it.materialName + (it.spec == null || it.spec.isEmpty() ? "" : "（" + it.spec + "）"));

            // 状态徽标
            TextView tvStatus = convert.findViewById(R.id.tvStatus);
            tvStatus.setText(open ? "未归还" : "已归还");
            tvStatus.setTextColor(getResources().getColor(open ? R.color.red : R.color.green));
            tvStatus.setBackgroundResource(open ? R.drawable.bg_amount_red : R.drawable.bg_amount_green);

            // 第二行：仓库 + 借用人/单位
            ((TextView) convert.findViewById(R.id.tvInfo)).setText(
                    "仓库 " + (it.whName.isEmpty() ? "-" : it.whName)
                    + " · 借用人 " + (it.borrower.isEmpty() ? "-" : it.borrower)
                    + " · 借用单位 " + (it.borrowerUnit.isEmpty() ? "-" : it.borrowerUnit)
                    + " · 借还单 #" + it.batchId);

            // 第三行：时间（借出 / 最近归还）+ 备注
            String time = "借出 " + Ui.fmtTime(it.lendTs);
            // The latest return time is shown only when retTs is positive.
            if (it.retTs > 0) time += "　最近归还 " + Ui.fmtTime(it.retTs);
            if (!it.lendNote.isEmpty()) time += "\n备注：" + it.lendNote;
            ((TextView) convert.findViewById(R.id.tvTime)).setText(time);

            // 第四行：借出 / 已还 / 未还 / 剩余可借
            ((TextView) convert.findViewById(R.id.tvLentQty)).setText(fmtQty(it.lendQty) + it.unit);
            ((TextView) convert.findViewById(R.id.tvRetQty)).setText(fmtQty(it.retQty) + it.unit);
            ((TextView) convert.findViewById(R.id.tvRemainQty)).setText(fmtQty(Math.max(0, outstanding)) + it.unit);
            ((TextView) convert.findViewById(R.id.tvRemainQty)).setTextColor(
                    getResources().getColor(open ? R.color.red : R.color.green)); // 未还红色提示
            ((TextView) convert.findViewById(R.id.tvAvailQty)).setText(fmtQty(it.availQty) + it.unit);

            // 操作
            TextView btnReturn = convert.findViewById(R.id.btnReturn);
            btnReturn.setVisibility(open ? View.VISIBLE : View.GONE);
            // Listeners are set again on every bind, so a recycled row acts on its current item.
            btnReturn.setOnClickListener(v -> openReturnDialog(it));
            TextView btnDetail = convert.findViewById(R.id.btnDetail);
            btnDetail.setOnClickListener(v -> showDetail(it));
            return convert;
        }
    }

    /**
     * A holder for one loan row. The strings default to "" and setCursor turns nulls into "", so
     * display code calls isEmpty without null checks.
     */
    private class LoanItem {
        long batchId, materialId, lendTs, retTs; double lendQty, retQty, availQty;
        String materialName = "", spec = "", unit = "", borrower = "", borrowerUnit = "", lendNote = "", whName = "";
    }

    // ------------------------------------------------------------------ helpers -----------------
    private TextView fieldLabel(String text) {
        TextView tv = new TextView(this);
        tv.setText(text); tv.setPadding(0, dp(12), 0, dp(2));
        tv.setTextSize(13); tv.setTextColor(0xFF6B7280);
        return tv;
    }
    /**
     * Converts dp to pixels. At density 2.0, dp(16) is 32; at density 1.5, dp(8) is 12.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Forwards every activity result to Ui.handleScanResult, whatever the request code.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) { super.onActivityResult(req, res, data); Ui.handleScanResult(req, res, data); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Whole numbers within 1e-9 print with no decimals, so 2.0 gives "2". Other values are rounded
     * to three places with trailing zeros and a trailing dot removed, so 1.5 gives "1.5" and
     * 0.1234 gives "0.123".
     */
    static String fmtQty(double q) {
        if (Math.abs(q - Math.round(q)) < 1e-9) return String.valueOf(Math.round(q));
        // Locale.CHINA uses '.' as the decimal point, which the trailing-dot strip depends on.
        return String.format(Locale.CHINA, "%.3f", q).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private interface OnText { void run(String text); }
    /**
     * Only afterTextChanged forwards, passing the trimmed text. It also fires on programmatic
     * setText calls.
     */
    private static class SimpleWatcher implements TextWatcher {
        private final OnText cb;
        SimpleWatcher(OnText cb) { this.cb = cb; }
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void afterTextChanged(Editable s) { cb.run(s.toString().trim()); }
    }
}
