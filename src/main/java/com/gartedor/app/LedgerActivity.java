/*
 * Builds an Android screen in code that lists ledger records, filtered by a search text and a type
 * spinner, and lets the user edit or delete them. refresh queries DatabaseHelper with the current
 * query and type and rebuilds the row list that the adapter shares. Tapping a row opens manage,
 * which offers edit or a password-confirmed delete. edit fills a dialog form from one record and
 * saves it through editLedger. When launched with a "ledger_id" extra, the screen opens that
 * record's editor at once and closes after a successful save, a cancel or a back press.
 */
package com.gartedor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class LedgerActivity extends Activity {
    private DatabaseHelper db;
    /**
     * The adapter holds this same list, so refresh clears and refills it in place and then
     * notifies; replacing the list object would detach it from the adapter.
     */
    private final List<Ui.Row> rows = new ArrayList<Ui.Row>();
    private Ui.RowAdapter adapter;
    private ListView lv;
    /**
     * Current filters passed to getLedgerCursor on every refresh; curType starts empty, the key
     * paired with the first spinner label.
     */
    private String curQuery = "", curType = "";
    /**
     * True only when the intent carries "ledger_id"; it decides whether saving or cancelling the
     * editor finishes the activity.
     */
    private boolean editOnly;
    private long editId = -1;

    // key -> 显示
    private static final String[] TYPES = {"", "IN", "OUT", "TRANSFER", "SCRAP", "STOCKTAKE", "TOOL_OUT"};
    /**
     * Index-aligned with TYPES, because the spinner position is used directly as a TYPES index, so
     * both arrays must keep the same order and length; the tool label maps to the TOOL_OUT key.
     */
    private static final String[] TYPE_LABELS = {"全部", "入库", "出库/领用", "调拨", "报废", "盘点", "工具借还"};

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        editOnly = getIntent().hasExtra("ledger_id");
        // hasExtra alone sets editOnly, but the direct edit below also requires an id above zero.
        editId = getIntent().getLongExtra("ledger_id", -1);
        db = DatabaseHelper.get(this);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(16,16,16,16);
        TextView title = new TextView(this); title.setText("台账管理（可编辑/搜索）"); title.setTextSize(20); root.addView(title);

        EditText search = new EditText(this); search.setHint("搜索物资/领用人/单位/事由/经手人/工具借还"); search.setPadding(0,8,0,8); root.addView(search);

        Spinner typeSp = new Spinner(this); ArrayAdapter<String> taa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, TYPE_LABELS); taa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); typeSp.setAdapter(taa); root.addView(typeSp);

        lv = new ListView(this); lv.setScrollbarFadingEnabled(false); root.addView(lv);
        setContentView(root); Ui.wrapWithToolbar(this, "台账编辑");

        adapter = new Ui.RowAdapter(this, rows); lv.setAdapter(adapter);
        // The click position indexes rows directly, which works because the adapter shows that
        // same list in order.
        lv.setOnItemClickListener((p,v,pos,id)-> manage(rows.get(pos).id));

        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){}
            // Every edit to the search text runs a full new query.
            public void afterTextChanged(Editable s){curQuery = s.toString(); refresh();}});
        typeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> p,View v,int pos,long id){ curType = TYPES[pos]; refresh(); } public void onNothingSelected(AdapterView<?> p){} });

        refresh();
        // The list is loaded first, so it is already filled when the direct editor dialog closes.
        if (editOnly && editId > 0) edit(editId);
    }

    private void refresh() {
        // Column indexes follow the getLedgerCursor layout, which differs from getLedger's
        // (quantity is 7 here but 8 in edit); changing either query means updating these reads.
        rows.clear(); Cursor c = db.getLedgerCursor(curQuery, curType);
        while (c.moveToNext()) {
            long id = c.getLong(0); String t = c.getString(1); String item = c.getString(2); double q = c.getDouble(7);
            String unit = c.getString(4) == null ? "" : c.getString(4);
            long fw = c.getLong(5), tw = c.getLong(6);
            String usedBy = c.getString(8) == null ? "" : c.getString(8);
            long ts = c.getLong(12);
            String note = c.getString(13) == null ? "" : c.getString(13);
            String wh = whText(fw, tw, t);
            // Example: type "OUT", item "螺丝", quantity 5 and unit "个" give "【出库】 螺丝  5.0个", since
            // the double always prints a decimal.
            String title = typeLabel(t) + " " + item + "  " + q + unit;
            // The person segment is left out when empty; tool records label the person as
            // borrower, others as recipient.
            String usedSeg = usedBy.isEmpty() ? "" : (DatabaseHelper.isToolType(t) ? "  借用:" : "  领用:") + usedBy;
            rows.add(new Ui.Row(id, title, wh + usedSeg + "  " + Ui.fmtTs(ts) + (note.isEmpty() ? "" : "  " + note)));
        }
        c.close(); adapter.notifyDataSetChanged();
    }

    /**
     * Picks the warehouse to show by type: tool types show none, TRANSFER shows source →
     * destination, IN shows the destination, STOCKTAKE and every other type show the source. Each
     * result ends in two spaces to separate it from the next segment.
     */
    private String whText(long fw, long tw, String t) {
        if (DatabaseHelper.isToolType(t)) return "不占库存  ";
        if ("TRANSFER".equals(t)) return db.getWarehouseName(fw) + " → " + db.getWarehouseName(tw) + "  ";
        else if ("IN".equals(t)) return "入:" + db.getWarehouseName(tw) + "  ";
        else if ("STOCKTAKE".equals(t)) return "仓:" + db.getWarehouseName(fw) + "  ";
        else return "出:" + db.getWarehouseName(fw) + "  ";
    }

    /**
     * TOOL_IN gets a label even though the spinner has no TOOL_IN key; any unknown type shows 【?】.
     */
    private String typeLabel(String t) {
        if ("IN".equals(t)) return "【入库】";
        if ("OUT".equals(t)) return "【出库】";
        if ("TRANSFER".equals(t)) return "【调拨】";
        if ("SCRAP".equals(t)) return "【报废】";
        if ("STOCKTAKE".equals(t)) return "【盘点】";
        if ("TOOL_OUT".equals(t)) return "【工具借出】";
        if ("TOOL_IN".equals(t)) return "【工具归还】";
        return "【?】";
    }

    private void manage(final long id) {
        // Only the type is read here, to choose the delete warning; a missing record falls back to
        // an empty type.
        Cursor mc = db.getLedger(id); String t = mc.moveToFirst() ? mc.getString(1) : ""; mc.close();
        final boolean tool = DatabaseHelper.isToolType(t);
        final String delMsg = tool ? "工具借还不占用库存，删除只影响台账记录。确定删除？" : "将回滚该笔库存变动，调整历史保留。确定删除？";
        new AlertDialog.Builder(this).setTitle("台账操作").setItems(new String[]{"编辑","删除"}, (d,w)->{
            // trashLedger is called while the record still exists, before deleteLedger removes it,
            // so the recycle bin can restore it; the list is refreshed only after the delete.
            if (w==0) edit(id); else Ui.confirmDeleteWithPassword(this, "删除台账", delMsg, ()->{ db.trashLedger(id, AuthKit.username(this)); db.logAudit(AuthKit.username(this), "删除台账", ""); db.deleteLedger(id); refresh(); toast(tool ? "已删除（可在回收站还原）" : "已删除并回滚（可在回收站还原）"); });
        }).show();
    }

    private void edit(final long id) {
        // A missing record returns silently; in direct-edit mode the activity then stays open on
        // the list.
        Cursor c = db.getLedger(id); if (!c.moveToFirst()) { c.close(); return; }
        // Column indexes follow the getLedger layout, not getLedgerCursor's.
        String t = c.getString(1); long materialId = c.getLong(2); double qty = c.getDouble(8);
        String usedBy = c.getString(9) == null ? "" : c.getString(9);
        String unit = c.getString(10) == null ? "" : c.getString(10);
        String reason = c.getString(12) == null ? "" : c.getString(12);
        String remark = c.getString(14) == null ? "" : c.getString(14);
        long from = c.getLong(6), to = c.getLong(7);
        long created = c.getLong(13);
        c.close();
        // Stocktake records hide quantity and unit, and save sends the original quantity back
        // unchanged.
        final boolean isStock = "STOCKTAKE".equals(t);
        final boolean tool = DatabaseHelper.isToolType(t);

        ScrollView sv = new ScrollView(this); sv.setScrollbarFadingEnabled(false);
        LinearLayout lay = new LinearLayout(this); lay.setOrientation(LinearLayout.VERTICAL); lay.setPadding(40,20,40,0); sv.addView(lay);

        if (tool) { TextView tm = new TextView(this); tm.setText("工具借还不占用库存，此处的修改只影响台账记录。"); tm.setTextSize(13); tm.setTextColor(0xFF6B7280); lay.addView(tm); }

        // 全字段可编辑（盘点不改数量）
        final EditText qtyEt = new EditText(this); if (!isStock) { qtyEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); lay.addView(fieldLabel(tool ? ("TOOL_IN".equals(t) ? "本次归还数量" : "借出数量") : "数量")); lay.addView(qtyEt); }
        lay.addView(fieldLabel(tool ? "借用人" : "领用人"));
        final AutoCompleteTextView rec = new AutoCompleteTextView(this);
        lay.addView(rec);
        // Suggestions come from all distinct recipients, skipping null and empty names; threshold
        // 1 shows them after one typed character.
        List<String> rs = new ArrayList<String>(); Cursor rc = db.getDistinctRecipients(""); while (rc.moveToNext()) { String name = rc.getString(0); if (name!=null&&!name.isEmpty()) rs.add(name); } rc.close();
        rec.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, rs)); rec.setThreshold(1);
        // The unit field is created even when hidden, so save still reads its prefilled value
        // unchanged.
        final EditText unitEt = new EditText(this); if (!isStock) { lay.addView(fieldLabel(tool ? "借用单位" : "领用单位")); lay.addView(unitEt); }
        final EditText evtEt = new EditText(this); lay.addView(fieldLabel("事由"));  lay.addView(evtEt);
        final EditText remEt = new EditText(this); lay.addView(fieldLabel("备注"));  lay.addView(remEt);
        // 操作时间：无修改权限时只读
        final boolean canTime = AuthKit.canEditLedgerTime(this);
        // Not focusable, so no keyboard opens; the time changes only through the picker when
        // allowed.
        final EditText timeEt = new EditText(this); timeEt.setFocusable(false); timeEt.setHint("操作时间");
        lay.addView(fieldLabel("操作时间" + (canTime ? "（点此修改）" : "（只读·需管理员授权）")));  lay.addView(timeEt);

        qtyEt.setText(String.valueOf(qty)); rec.setText(usedBy); unitEt.setText(unit); evtEt.setText(reason); remEt.setText(remark);
        // A one-element array lets the picker callback update the value; a stored time of zero or
        // less falls back to now, so saving writes the current time.
        final long[] createdAt = new long[]{ created > 0 ? created : System.currentTimeMillis() };
        timeEt.setText(Ui.fmtTime(createdAt[0]));
        if (canTime) {
            timeEt.setOnClickListener(v -> Ui.pickDateTime(this, createdAt[0], ms -> { createdAt[0] = ms; timeEt.setText(Ui.fmtTime(ms)); }));
        } else {
            timeEt.setOnClickListener(null);   // 只读：无法打开选择器
        }

        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("编辑台账").setView(sv)
            .setPositiveButton("保存", (d,w)->{
                String newRecipient = rec.getText().toString().trim(), newUnit = unitEt.getText().toString().trim(),
                       newReason = evtEt.getText().toString().trim(), newRemark = remEt.getText().toString().trim();
                // Starts at the stored quantity so stocktake saves keep it.
                double nq = qty;
                if (!isStock) {
                    // Unparseable input aborts the save, but the dialog still closes and the edits
                    // are lost.
                    try { nq = Double.parseDouble(qtyEt.getText().toString().trim()); } catch (Exception e) { toast("数量无效"); return; }
                    if (nq<=0) { toast("数量必须大于0"); return; }
                }
                // The from and to warehouses are passed back unchanged; this form cannot edit
                // them.
                boolean ok = db.editLedger(id, nq, newRecipient, newUnit, newReason, newRemark, from, to, AuthKit.username(this), createdAt[0]);
                // A false result means the database refused the change, worded per the message for
                // tool or stock records.
                if (ok) { toast("已保存修改"); refresh(); if (editOnly) finish(); } else toast(tool ? "保存失败：数量与借还记录冲突（借出量不能小于已归还量，单次归还不能超过未还量）" : "保存失败：库存不足");
            })
            .setNegativeButton("取消", (d,w)->{ if (editOnly) finish(); }).show();
        // Dismissing by back press or an outside tap also closes a screen opened only to edit.
        if (editOnly) dlg.setOnCancelListener(d->finish());
    }

    private TextView fieldLabel(String s) { TextView t = new TextView(this); t.setText(s); t.setPadding(0,12,0,2); return t; }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
