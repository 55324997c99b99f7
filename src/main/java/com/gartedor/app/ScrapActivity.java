/*
 * Records a scrap or disposal stock-out for one material at one warehouse through a form built in
 * code. The material comes from a search picker or a `material_id` extra, and picking it refills
 * the warehouse spinner and updates the stock line. The selection state (`selMatId`, `selWhId`,
 * `whIds`) is shared by the listeners, `refreshStock` and `submit`. `submit` checks the quantity
 * against stock at the chosen warehouse, then `doSubmit` calls `db.scrap`, writes an audit entry
 * and closes the screen.
 */
package com.gartedor.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 废旧处理：报废/处置出库 —— 先选物资，再择仓库 */
public class ScrapActivity extends Activity {

    private DatabaseHelper db;
    private EditText etMat, etOperator, etQty, etReason, etNote;
    private Spinner spWh;
    /**
     * Operation time in milliseconds. The date-time picker callback overwrites element 0, and
     * `doSubmit` passes it to `scrap`.
     */
    private long[] opTs = {System.currentTimeMillis()};
    private java.util.List<Long> whIds;
    /**
     * A value of -1 means nothing is selected yet. `refreshStock` checks for negative ids and then
     * shows the placeholder text instead of querying stock.
     */
    private long selMatId=-1; private String selMatUnit=""; private long selWhId=-1;
    private TextView tvStock; private TextView tvMatLoc;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = DatabaseHelper.get(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(20, 20, 20, 20);

        TextView title = new TextView(this);
        title.setText("废旧处理（报废/处置出库）");
        title.setTextSize(20);
        root.addView(title);

        root.addView(label("物资*（点击搜索选择）"));
        etMat = new EditText(this); etMat.setFocusable(false);
        etMat.setHint("点击此处搜索并选择物资");
        // Each choice from the picker goes through `applyMat`, so the picker path and the
        // intent-extra path update the same state.
        etMat.setOnClickListener(v -> Ui.pickMaterial(this, true, false, (id,name,unit)->applyMat(id,name,unit)));
        root.addView(etMat);
        tvMatLoc=new TextView(this); tvMatLoc.setText("档案位置：-"); tvMatLoc.setTextSize(13);
        tvMatLoc.setPadding(0,4,0,4); root.addView(tvMatLoc);
        spWh=new Spinner(this);
        root.addView(label("仓库"));
        root.addView(spWh);

        tvStock = new TextView(this);
        tvStock.setText("当前库存：—（请先选择物资和仓库）");
        tvStock.setTextSize(15);
        tvStock.setPadding(0, 8, 0, 4);
        root.addView(tvStock);

        etQty = new EditText(this);
        etQty.setHint("数量*");
        etQty.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        root.addView(label("数量*")); root.addView(etQty);

        etOperator = new EditText(this); etOperator.setHint("经手人");
        etOperator.setText(AuthKit.defaultOperator(this));
        root.addView(label("经手人")); root.addView(etOperator);

        etReason = new EditText(this); etReason.setHint("处置原因（如报废/变卖）");
        root.addView(label("处置原因")); root.addView(etReason);

        etNote = new EditText(this); etNote.setHint("备注");
        root.addView(label("备注")); root.addView(etNote);

        // Resets the time to the moment the form is built, so by default a record is stamped with
        // when the screen opened.
        opTs[0] = System.currentTimeMillis();
        EditText etTime = new EditText(this); etTime.setFocusable(false); etTime.setHint("操作时间");
        etTime.setText(Ui.fmtTime(opTs[0]));
        etTime.setOnClickListener(v -> Ui.pickDateTime(this, opTs[0], t -> { opTs[0] = t; etTime.setText(Ui.fmtTime(t)); }));
        root.addView(label("操作时间（点此修改）")); root.addView(etTime);

        Button btn = new Button(this);
        btn.setText("提交废旧处理");
        btn.setOnClickListener(v -> submit());
        root.addView(btn);
        Ui.scrollWrap(this, root);
        Ui.wrapWithToolbar(this, "废旧处理");

        // Starts with the full warehouse list and selects its first entry. `applyMat` later
        // replaces `whIds` with the warehouses for the chosen material.
        whIds = Pickers.fillWarehouses(this, spWh);
        if (!whIds.isEmpty()) { selWhId=whIds.get(0); }
        if (whIds.isEmpty()) toast("请先在「新增仓库」中建立仓库");
        spWh.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> p, android.view.View v, int pos, long id) {
                // The bounds check ignores positions the current `whIds` does not cover, because
                // the spinner and the list are refilled together but can briefly differ.
                if (pos < whIds.size()) { selWhId = whIds.get(pos); refreshStock(); }
            }
            public void onNothingSelected(android.widget.AdapterView<?> p) {}
        });

        // Only a positive material_id pre-selects a material. Cursor columns 1, 2 and 4 are read
        // as code, name and unit, with null taken as "". The label becomes "[code] name", or just
        // the name when there is no code.
        long initMat = getIntent()!=null ? getIntent().getLongExtra("material_id",-1):-1;
        if (initMat>0) { Cursor m=db.getMaterial(initMat);
            if(m.moveToFirst()){ String code=m.isNull(1)?"":m.getString(1), name=m.isNull(2)?"":m.getString(2), unit=m.isNull(4)?"":m.getString(4);
                applyMat(initMat, (code.isEmpty()?"":"["+code+"] ")+name, unit);} m.close();}
        // Runs even when no material was preselected, so the stock line shows the "select first"
        // text.
        refreshStock();
    }

    /**
     * Stores the selection, shows the material's filed location ("-" when empty), then refills the
     * spinner and selects its first warehouse. Finally it refreshes the stock line, so it reflects
     * the new material and warehouse pair.
     */
    private void applyMat(long id,String label,String unit){
        selMatId=id; selMatUnit=unit; etMat.setText(label);
        String mloc=db.getMaterialLocation(id);
        if(tvMatLoc!=null) tvMatLoc.setText("档案位置："+(mloc.isEmpty()?"-":mloc));
        // 按所选物资重新填充仓库列表
        whIds=Pickers.fillWarehousesForMaterial(this,spWh,id);
        if(!whIds.isEmpty()){ spWh.setSelection(0); selWhId=whIds.get(0);}
        refreshStock();
    }

    private void refreshStock() {
        // Returns early when the stock view has not been built yet.
        if (tvStock == null) return;
        if (selMatId < 0 || selWhId < 0) {
            tvStock.setText("当前库存：—（请先选择物资和仓库）");
            tvStock.setTextColor(0xFF666666);
            return;
        }
        // Shows the stock at the selected material and warehouse in red, with the unit appended
        // only when it is non-empty.
        double stk = db.getStockAt(selMatId, selWhId);
        String unit = db.getMaterialUnit(selMatId);
        tvStock.setText("当前库存：" + formatQty(stk) + (unit.isEmpty() ? "" : unit));
        tvStock.setTextColor(0xFFC62828);
    }

    /**
     * Validates in order: material chosen, warehouses exist, quantity parses, quantity is
     * positive, quantity does not exceed stock. The first failure shows a toast and stops.
     */
    private void submit() {
        if (selMatId < 0) { toast("请先搜索并选择物资"); return; }
        if (whIds.isEmpty()) { toast("请先建立仓库"); return; }
        long mid = selMatId;
        // The warehouse is read from the spinner position, not from `selWhId`. An out-of-range
        // position falls back to the first entry.
        int wpos = spWh.getSelectedItemPosition();
        if (wpos < 0 || wpos >= whIds.size()) wpos = 0;
        long wid = whIds.get(wpos);
        double qty;
        // Empty or non-numeric text throws here and is reported as an invalid quantity.
        try { qty = Double.parseDouble(etQty.getText().toString().trim()); }
        catch (Exception e) { toast("数量无效"); return; }
        if (qty <= 0) { toast("数量必须大于0"); return; }
        double stk = db.getStockAt(mid, wid);
        // The 1e-9 slack lets a quantity equal to the stock pass despite floating-point error.
        // With stock 2.5, a quantity of 2.5 passes and 2.6 is rejected.
        if (qty > stk + 1e-9) {
            String unit = db.getMaterialUnit(mid);
            toast("库存不足：当前 " + formatQty(stk) + (unit.isEmpty() ? "" : unit)
                    + "，本次废旧处理 " + formatQty(qty) + (unit.isEmpty() ? "" : unit) + " 超出库存");
            return;
        }
        doSubmit(mid, wid, qty);
    }

    private void doSubmit(long mid, long wid, double qty) {
        // A false result from `scrap` shows a combined "insufficient stock or failed" toast. Only
        // success writes the audit line, which records the formatted quantity, and finishes the
        // activity.
        boolean ok = db.scrap(mid, wid, qty,
                etOperator.getText().toString().trim(),
                etReason.getText().toString().trim(),
                etNote.getText().toString().trim(), opTs[0]);
        if (ok) {
            db.logAudit(AuthKit.username(this), "报废处理", formatQty(qty));
            toast("废旧处理完成");
            refreshStock();
            finish();
        }
        else toast("库存不足或处理失败");
    }

    /**
     * Passes activity results on to `Ui.handleScanResult`.
     */
    @Override protected void onActivityResult(int req,int res,Intent data){super.onActivityResult(req,res,data);Ui.handleScanResult(req,res,data);} 
    private TextView label(String t){ TextView tv=new TextView(this); tv.setText(t);
        tv.setPadding(0,10,0,2); return tv; }
    private void toast(String s){ Toast.makeText(this,s,Toast.LENGTH_SHORT).show(); }

    /**
     * Whole values print without decimals. Others are rounded to three decimals with trailing
     * zeros and a bare dot stripped. For example, 3.0 gives "3", 2.5 gives "2.500" then "2.5", and
     * 1.23456 gives "1.235".
     */
    private static String formatQty(double v) {
        if (Math.abs(v - Math.round(v)) < 1e-9) {
            return String.valueOf(Math.round(v));
        }
        return String.format("%.3f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
