/*
 * Builds a material transfer form in code and moves a quantity of one material from a source
 * warehouse to a destination warehouse. Only materials with a positive total stock are offered.
 * Changing the search text, the material or the source warehouse re-reads stock from
 * DatabaseHelper and refreshes the location, per-warehouse stock and current-stock labels. Picking
 * a material also moves the source spinner to the warehouse holding the most of it. Submit checks
 * the inputs, then doSubmit calls transfer and, on success, points the material record at the
 * destination warehouse, optionally updates its location, writes an audit entry and closes the
 * screen.
 */
package com.gartedor.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** 物资调拨：从调出仓库划转至调入仓库，并同步物资档案仓库（联动）。 */
public class TransferActivity extends Activity {
    private DatabaseHelper db;
    private EditText etSearch, etToLoc, etQty, etOperator, etNote;
    private Spinner spMat, spFrom, spTo;
    private TextView tvStock, tvMatLoc, tvAllStock;
    /**
     * A one-element array so the date-time picker lambda can replace the timestamp, and doSubmit
     * sends opTs[0] as the operation time.
     */
    private long[] opTs = {System.currentTimeMillis()};
    private List<Long> matIds, whIds, allMatIds; private List<String> allMatNames;
    /**
     * -1 means nothing is selected; refreshStock and refreshAllStock test for values below zero
     * before querying.
     */
    private long selMatId=-1, selFromId=-1;
    /**
     * Holds the quantity text last auto-filled by refreshStock, so that it only overwrites etQty
     * when the field is empty or still shows that value.
     */
    private String lastPrefillQty="";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); db = DatabaseHelper.get(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(20,20,20,20);
        TextView title=new TextView(this); title.setText("物资调拨"); title.setTextSize(20); root.addView(title);
        etSearch=new EditText(this); etSearch.setHint("搜索物资（名称/编码/规格）"); etSearch.setPadding(0,8,0,8);
        root.addView(etSearch);

        spMat=new Spinner(this); spFrom=new Spinner(this); spTo=new Spinner(this);
        root.addView(label("物资")); root.addView(spMat);
        tvMatLoc=new TextView(this); tvMatLoc.setText("档案位置：-"); tvMatLoc.setTextSize(13); tvMatLoc.setPadding(0,4,0,4);
        root.addView(tvMatLoc);
        root.addView(label("调出仓库")); root.addView(spFrom);
        root.addView(label("调入仓库")); root.addView(spTo);
        etToLoc=new EditText(this); etToLoc.setHint("调入仓库内的具体位置（如 A-3）"); root.addView(label("调入仓库位置")); root.addView(etToLoc);
        tvStock=new TextView(this); tvStock.setText("当前库存：—（请先选择物资和调出仓库）"); tvStock.setTextSize(15); tvStock.setPadding(0,8,0,4);
        root.addView(tvStock);
        tvAllStock=new TextView(this); tvAllStock.setText("各仓库库存：-"); tvAllStock.setTextSize(13); tvAllStock.setPadding(0,4,0,8);
        root.addView(tvAllStock);

        etQty=new EditText(this); etQty.setHint("数量*"); etQty.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        root.addView(label("数量*")); root.addView(etQty);
        etOperator=new EditText(this); etOperator.setHint("经手人"); etOperator.setText(AuthKit.defaultOperator(this)); root.addView(label("经手人")); root.addView(etOperator);
        etNote=new EditText(this); etNote.setHint("备注"); root.addView(label("备注")); root.addView(etNote);

        opTs[0]=System.currentTimeMillis();
        EditText etOpTime=new EditText(this); etOpTime.setFocusable(false); etOpTime.setHint("操作时间"); etOpTime.setText(Ui.fmtTime(opTs[0]));
        etOpTime.setOnClickListener(v -> Ui.pickDateTime(this, opTs[0], ts -> { opTs[0] = ts; etOpTime.setText(Ui.fmtTime(ts)); }));
        root.addView(label("操作时间（点此修改）")); root.addView(etOpTime);

        Button submit=new Button(this); submit.setText("提交调拨"); submit.setOnClickListener(v -> submit()); root.addView(submit);

        Ui.scrollWrap(this, root);
        Ui.wrapWithToolbar(this, "物资调拨");
        // 只加载有库存的物资
        allMatIds=new ArrayList<>(); allMatNames=new ArrayList<>();
        Cursor mc=db.getAllMaterials(null);
        while(mc.moveToNext()){long mid=mc.getLong(0);
            // The 1e-9 threshold treats tiny floating-point remainders as zero, so a material
            // whose total stock is 1e-12 is left out of the list.
            if(db.getTotalStockOfMaterial(mid)<=1e-9) continue; // 无库存跳过
            allMatIds.add(mid);
            String code=mc.getString(1)==null?"":mc.getString(1), name=mc.getString(2);
            // The display text is "code name", or just the name when the code is null or empty.
            // The search filter matches against this text only.
            allMatNames.add((code.isEmpty()?"":code+" ")+name);
        }mc.close();
        // whIds is the list returned for spFrom, and the list returned for spTo is dropped; submit
        // indexes whIds with both spinner positions, so both spinners are expected to list
        // warehouses in the same order.
        matIds=new ArrayList<>(); whIds=Pickers.fillWarehouses(this, spFrom); Pickers.fillWarehouses(this, spTo);
        // The first warehouse is the default source, so refreshStock can show a figure before the
        // spinner listener has run.
        if (!whIds.isEmpty()) selFromId=whIds.get(0); else toast("请先在「新增仓库」中建立仓库");

        // applyFilter must run first because it sets selMatId to the first listed material, which
        // autoSelectFromWh needs.
        applyFilter(""); // 应用初始过滤
        autoSelectFromWh();
        spMat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View s, int i, long id){
                // The index check guards against positions beyond the current filtered list; the
                // order is location label, then best source warehouse, then the stock text for
                // that source.
                if(i<matIds.size()){selMatId=matIds.get(i);refreshLoc();autoSelectFromWh();refreshStock();}}
            @Override public void onNothingSelected(AdapterView<?> p){}});
        spFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View s, int i, long id){
                if(i<whIds.size()){selFromId=whIds.get(i);refreshStock();}}
            @Override public void onNothingSelected(AdapterView<?> p){}});

        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int start,int count,int after){}
            public void onTextChanged(CharSequence s,int start,int before,int count){}
            public void afterTextChanged(Editable s){applyFilter(s.toString());}});

        // 按传入的物资 ID 预选物资
        long preMat = getIntent()!=null ? getIntent().getLongExtra("material_id", -1) : -1;
        // Only materials present in matIds can be preselected, so a material with no stock gets a
        // toast instead; setSelection hands the update to the spMat listener.
        if (preMat>0) {
            int idx=-1;
            for(int i=0;i<matIds.size();i++) if(matIds.get(i)==preMat){idx=i;break;}
            if(idx>=0) spMat.setSelection(idx); else toast("该物资当前无库存，无法预选调拨物资");
        }
        refreshStock();
    }

    /**
     * Case-insensitive substring match on the trimmed search text against the display names, so
     * "a-1" matches "A-10 Bolt". Empty text keeps every material. It rebuilds the spinner adapter,
     * resets selMatId to the first match or -1, and refreshes the labels.
     */
    private void applyFilter(String f) {
        matIds.clear(); List<String> filtered=new ArrayList<>();
        String lf=f.trim().toLowerCase();
        for(int i=0;i<allMatIds.size();i++){
            String nm=allMatNames.get(i);
            if(lf.isEmpty()||nm.toLowerCase().contains(lf)){matIds.add(allMatIds.get(i));filtered.add(nm);}
        }
        ArrayAdapter<String> ad=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,filtered);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spMat.setAdapter(ad);
        selMatId = matIds.isEmpty()?-1:matIds.get(0);
        refreshLoc(); refreshStock();
    }

    private void refreshLoc() {
        if(tvMatLoc==null) return;
        String loc = selMatId>0 ? db.getMaterialLocation(selMatId) : "";
        tvMatLoc.setText("档案位置："+(loc.isEmpty()?"-":loc));
        refreshAllStock();
    }

    /**
     * Lists each warehouse holding more than 1e-9 of the material and adds the quantities
     * together. For example, 2.5 in one warehouse and 3 in another give two lines and a total of
     * 5.5.
     */
    private void refreshAllStock() {
        if(tvAllStock==null) return;
        if(selMatId<0){tvAllStock.setText("各仓库库存：-");return;}
        String u=db.getMaterialUnit(selMatId);
        StringBuilder sb=new StringBuilder("各仓库库存：\n");
        double total=0;
        for(int i=0;i<whIds.size();i++){
            double q=db.getStockAt(selMatId, whIds.get(i));
            if(q>1e-9){total+=q;sb.append("· ").append(db.getWarehouseName(whIds.get(i))).append("：").append(formatQty(q)).append(u.isEmpty()?"":u).append("\n");}
        }
        sb.append("合计：").append(formatQty(total)).append(u.isEmpty()?"":u);
        tvAllStock.setText(sb.toString().trim());
    }

    private void refreshStock() {
        if(tvStock==null) return;
        if(selMatId<0||selFromId<0){
            tvStock.setText("当前库存：—（请先选择物资和调出仓库）");tvStock.setTextColor(0xFF666666);return;
        }
        double q=db.getStockAt(selMatId,selFromId);
        String u=db.getMaterialUnit(selMatId);
        tvStock.setText("当前库存："+formatQty(q)+(u.isEmpty()?"":u));
        tvStock.setTextColor(0xFFC62828);
        // 自动填入当前库存
        String qStr = formatQty(q);
        String cur = etQty.getText().toString().trim();
        // Prefill rule: with 12 in stock the field becomes "12". If the user changes it to "5",
        // switching to a warehouse holding 8 keeps "5". If the field still reads "12", it is
        // replaced by "8".
        if(cur.isEmpty()||cur.equals(lastPrefillQty)){etQty.setText(qStr);lastPrefillQty=qStr;}
    }

    /**
     * Picks the warehouse with the largest stock above 1e-9. Because the comparison is strict,
     * ties keep the earliest warehouse in the list. If no warehouse qualifies, spFrom and
     * selFromId stay unchanged.
     */
    private void autoSelectFromWh() {
        if(selMatId<0||whIds.isEmpty()) return;
        long bestId=-1;double bestQty=-1;
        for(int i=0;i<whIds.size();i++){double q=db.getStockAt(selMatId,whIds.get(i));if(q>1e-9&&q>bestQty){bestQty=q;bestId=whIds.get(i);}}
        if(bestId>0){for(int i=0;i<whIds.size();i++){if(whIds.get(i)==bestId){spFrom.setSelection(i);selFromId=bestId;break;}}}
    }

    private void submit() {
        if (matIds.isEmpty() || whIds.isEmpty()) { toast("先建立物资与仓库"); return; }
        // A spinner position outside the current list falls back to index 0 rather than aborting.
        int mIdx = spMat.getSelectedItemPosition(); if (mIdx<0||mIdx>=matIds.size()) mIdx=0;
        int fIdx = spFrom.getSelectedItemPosition(); if (fIdx<0||fIdx>=whIds.size()) fIdx=0;
        int tIdx = spTo.getSelectedItemPosition(); if (tIdx<0||tIdx>=whIds.size()) tIdx=0;
        long mat = matIds.get(mIdx), from = whIds.get(fIdx), to = whIds.get(tIdx);
        if (from == to) { toast("调出与调入仓库不能相同"); return; }
        // Any parse failure, including empty text, ends here with an "invalid quantity" toast.
        double qty; try { qty = Double.parseDouble(etQty.getText().toString().trim()); } catch (Exception e) { toast("数量无效"); return; }
        if (qty <= 0) { toast("数量必须大于0"); return; }
        double available = db.getStockAt(mat, from);
        // The 1e-9 tolerance absorbs rounding, so a quantity of 3 against 2.9999999999 in stock
        // passes this check.
        if (qty > available + 1e-9) { String u=db.getMaterialUnit(mat); toast("库存不足：调出仓库当前 "+formatQty(available)+(u.isEmpty()?"":u)+"，本次调拨 "+formatQty(qty)+(u.isEmpty()?"":u)+" 超出库存"); return; }
        doSubmit(mat, from, to, qty);
    }

    private void doSubmit(long mat, long from, long to, double qty) {
        // If transfer returns false, none of the follow-up updates below run and only the failure
        // toast is shown.
        if (db.transfer(mat, from, to, qty, etOperator.getText().toString().trim(), etNote.getText().toString().trim(), opTs[0])) {
            db.setMaterialWarehouse(mat, to); // 联动：档案仓库=调入仓库
            String locStr = etToLoc.getText().toString().trim();
            // An empty location field leaves the material's stored location as it was.
            if (!locStr.isEmpty()) db.setMaterialLocation(mat, locStr);
            db.logAudit(AuthKit.username(this), "仓库调拨", "数量 " + formatQty(qty));
            toast("调拨完成，物资档案仓库/位置已同步"); refreshStock(); finish();
        } else toast("调出仓库库存不足或失败");
    }

    private TextView label(String s) { TextView t = new TextView(this); t.setText(s); t.setPadding(0, 10, 0, 2); return t; }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Values within 1e-9 of a whole number print without decimals, so 3.0000000001 gives "3".
     * Other values are formatted to three decimals, then trailing zeros and a bare dot are
     * stripped: 2.5 gives "2.500", then "2.5", and 1.0004 gives "1.000", then "1".
     */
    private static String formatQty(double v) {
        if (Math.abs(v - Math.round(v)) < 1e-9) return String.valueOf(Math.round(v));
        return String.format("%.3f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
