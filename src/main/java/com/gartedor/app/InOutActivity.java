/*
 * Builds a form in code for recording one material going into or out of one warehouse. The radio
 * group sets isIn. Picking a material, either through Ui.pickMaterial or from a "material_id"
 * extra, runs applyMat, which stores the material's id, unit and category, refills the warehouse
 * spinner with that material's warehouses and shows the stock there. The default reason and the
 * borrower unit are filled in only while those fields are empty or still hold a default. submit
 * checks the input and, for stock-out, the live stock; doSubmit then writes through db.inbound or
 * db.outbound, logs an audit entry and closes the screen on success.
 */
package com.gartedor.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 出入库点验：选择物资与仓库，登记入库或出库/领用。
 */
public class InOutActivity extends Activity {

    private DatabaseHelper db;
    private boolean isIn = true;
    /**
     * A one-element holder: the date-time picker callback writes index 0 and doSubmit passes it as
     * the operation time.
     */
    private long[] opTs = new long[]{System.currentTimeMillis()};   // 点验操作时间

    // UI 字段
    private android.widget.EditText etMat, etQty, etUnit, etOperator, etReason, etNote;
    private AutoCompleteTextView etRecipient;
    private TextView tvStock, tvMatLoc;   // tvMatLoc：物资所属档案位置
    private Spinner spWh;
    private RadioGroup rg;
    /**
     * Warehouse ids in the same order as the spinner entries; applyMat replaces the list with the
     * selected material's warehouses.
     */
    private List<Long> whIds;

    // 选中的物资信息（实时校验 + 物资绑定仓库用）
    private long selMatId = -1;
    private String selMatUnit = "";
    private String selMatCat = "";   // 物资类别（生活/作业等）→ 用于出库默认事由「生活自用/工作自用」
    private long selWhId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = DatabaseHelper.get(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(20, 20, 20, 20);

        TextView tvTitle = new TextView(this);
        tvTitle.setText("出入库点验");
        tvTitle.setTextSize(20);
        root.addView(tvTitle);

        // 入库 / 出库 单选
        rg = new RadioGroup(this);
        rg.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton rbIn = new RadioButton(this);
        rbIn.setId(View.generateViewId());
        rbIn.setText("入库");
        RadioButton rbOut = new RadioButton(this);
        rbOut.setId(View.generateViewId());
        rbOut.setText("出库/领用");
        rg.addView(rbIn);
        rg.addView(rbOut);
        // setChecked below fires this listener before etReason and tvStock exist, so the helpers
        // it calls guard against null and do nothing on that first call.
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            isIn = (checkedId == rbIn.getId());
            refreshStock();
            // 入库 → 默认事由「入库记录」；出库 → 若事由仍是「入库记录」则清空（交给默认事由自动填）
            if (etReason != null) {
                // Switching to stock-in fills an empty reason with "入库记录". Switching to stock-out
                // clears that exact text so applyDefaultReason can put a category default in its
                // place.
                if (isIn && etReason.getText().toString().trim().isEmpty()) etReason.setText("入库记录");
                if (!isIn && "入库记录".equals(etReason.getText().toString().trim())) etReason.setText("");
            }
            applyDefaultReason();
            applyDefaultUnit();
        });
        // 默认按入口带入的方向选中（出库入口 → 出/领用，否则入库）
        String dirExtra = getIntent() != null ? getIntent().getStringExtra("type") : null;
        // Only the exact extra "OUT" preselects stock-out; a missing or other value selects
        // stock-in.
        if ("OUT".equals(dirExtra)) rbOut.setChecked(true); else rbIn.setChecked(true);
        root.addView(rg);

        // 物资：点击进入带搜索的选择窗口
        root.addView(label("物资*（点击搜索选择）"));
        etMat = new android.widget.EditText(this);
        // Not focusable, so the field cannot be typed into and only opens the search picker on
        // click.
        etMat.setFocusable(false);
        etMat.setHint("点击此处搜索并选择物资");
        etMat.setOnClickListener(v -> Ui.pickMaterial(this, !isIn, false,
                (id, disp, unit) -> applyMat(id, disp, unit)));
        root.addView(etMat);

        // 物资所属档案位置（选物资后显示）
        tvMatLoc = new TextView(this);
        tvMatLoc.setText("档案位置：-");
        tvMatLoc.setTextSize(13);
        tvMatLoc.setPadding(0, 4, 0, 4);
        root.addView(tvMatLoc);

        spWh = new Spinner(this);
        root.addView(label("仓库*"));
        root.addView(spWh);

        // 只显示，不修改：这是当前操作物资在当前操作仓库的库存
        tvStock = new TextView(this);
        tvStock.setText("当前库存：—");
        tvStock.setTextSize(15);
        tvStock.setPadding(0, 8, 0, 4);
        root.addView(tvStock);

        etQty = edit("数量", true);
        root.addView(label("数量*"));
        root.addView(etQty);

        // 领用人：带下拉提示（从历次出库里自动收集）
        etRecipient = new AutoCompleteTextView(this);
        etRecipient.setHint("领用人");
        root.addView(label("领用人"));
        root.addView(etRecipient);
        List<String> recList = new ArrayList<>();
        // Suggestions are loaded once at creation; null and empty names are skipped and the list
        // is not reloaded while the screen is open.
        Cursor rc = db.getDistinctRecipients("");
        while (rc.moveToNext()) { String r = rc.getString(0); if (r != null && !r.isEmpty()) recList.add(r); }
        rc.close();
        ArrayAdapter<String> recAd = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, recList);
        etRecipient.setAdapter(recAd);
        etRecipient.setThreshold(1);
        // 领用人选定 → 自动带出其领用单位（有记忆的话）
        etRecipient.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Runs on every edit of the name, but applyDefaultUnit fills the unit only while it is
            // empty. The first name that the lookup resolves fixes the unit, and later edits to
            // the name leave it unchanged.
            public void afterTextChanged(Editable s) { applyDefaultUnit(); }
        });
        // 领用单位：可自填；但留空时用「之前该领用人领用过的单位」自动兜底
        etUnit = edit("领用单位", false);
        root.addView(label("领用单位"));
        root.addView(etUnit);

        // 经手人：默认=当前登录用户（可改）
        etOperator = edit("经手人", false);
        root.addView(label("经手人"));
        root.addView(etOperator);
        etOperator.setText(AuthKit.defaultOperator(this));

        // 事由：入库默认输入「入库记录」；出库默认按物资类别兜底
        etReason = edit("事由", false);
        root.addView(label("事由"));
        root.addView(etReason);
        // isIn already reflects the preselection. For stock-out the reason stays empty until a
        // material is picked or the direction is toggled.
        if (isIn) etReason.setText("入库记录");

        etNote = edit("备注", false);
        root.addView(label("备注"));
        root.addView(etNote);

        // 操作时间（默认此刻），可点选改
        opTs[0] = System.currentTimeMillis();
        final android.widget.EditText etOpTime = new android.widget.EditText(this);
        etOpTime.setFocusable(false);
        etOpTime.setHint("操作时间");
        etOpTime.setText(Ui.fmtTime(opTs[0]));
        etOpTime.setOnClickListener(v -> Ui.pickDateTime(this, opTs[0], ts -> {
            opTs[0] = ts; etOpTime.setText(Ui.fmtTime(ts));
        }));
        root.addView(label("操作时间（点此修改）"));
        root.addView(etOpTime);

        Button btnSubmit = new Button(this);
        btnSubmit.setText("提交点验");
        btnSubmit.setOnClickListener(v -> submit());
        root.addView(btnSubmit);

        // 内容区放进可滚动区（顶部固定标题工具栏）
        Ui.scrollWrap(this, root);
        Ui.wrapWithToolbar(this, "出入库点验");

        // 仓库 spinner：onCreate 填一次，onItemSelected 触发 refreshStock
        whIds = Pickers.fillWarehouses(this, spWh);
        // 注册 onItemSelected —— 用户切换仓库时刷新库存
        spWh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // The position check keeps a stale position from reading past a list that applyMat
                // has just replaced.
                if (pos < whIds.size()) { selWhId = whIds.get(pos); refreshStock(); }
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        // The first warehouse is treated as selected until the user changes the spinner.
        if (!whIds.isEmpty()) selWhId = whIds.get(0);

        if (whIds.isEmpty()) toast("请先在「新增仓库」中建立仓库");

        // 支持从物资清单预选物资
        long preId = getIntent() != null ? getIntent().getLongExtra("material_id", -1) : -1;
        // Only ids above 0 preselect. The display becomes "[code] name" when the code is
        // non-empty: "A" and "B" give "[A] B".
        if (preId > 0) {
            // Columns are read by position (1 code, 2 name, 4 unit), so this depends on the column
            // order of getMaterial's query; null columns become "".
            Cursor pc = db.getMaterial(preId);
            if (pc.moveToFirst()) {
                String code = pc.isNull(1) ? "" : pc.getString(1);
                String name = pc.isNull(2) ? "" : pc.getString(2);
                String u = pc.isNull(4) ? "" : pc.getString(4);
                applyMat(preId, (!code.isEmpty() ? "[" + code + "] " : "") + name, u);
            }
            pc.close();
        }
    }

    /** 选定物资后回填：刷档案位置 → 事由联动 → 按该物资的仓库重填（升序）→ 刷新库存 */
    private void applyMat(long mid, String disp, String unit) {
        selMatId = mid;
        selMatUnit = unit;
        etMat.setText(disp);
        // Category is read from column 5 and the archive location from column 8 of the same
        // material query.
        Cursor mc = db.getMaterial(mid);
        String loc = "", cat = "";
        if (mc.moveToFirst()) {
            cat = mc.isNull(5) ? "" : mc.getString(5);
            loc = mc.isNull(8) ? "" : mc.getString(8);
        }
        mc.close();
        selMatCat = cat;
        if (tvMatLoc != null) tvMatLoc.setText("档案位置：" + (loc.isEmpty() ? "-" : loc));
        applyDefaultReason();   // 类别已知 → 尝试填默认事由（用户没手填时生效）
        // The previous spinner position is kept when it is within the new list, otherwise 0. That
        // position now indexes the new list, so it can point to a different warehouse.
        whIds = Pickers.fillWarehousesForMaterialAsc(this, spWh, mid);
        if (!whIds.isEmpty()) {
            int p0 = spWh.getSelectedItemPosition();
            if (p0 < 0 || p0 >= whIds.size()) p0 = 0;
            selWhId = whIds.get(p0);
        }
        refreshStock();
    }

    /** 出库默认事由兜底：生活类 → "生活自用"，其余 → "工作自用"。仅当事由仍是默认值时自动填。 */
    private void applyDefaultReason() {
        if (isIn || etReason == null) return;
        String cur = etReason.getText().toString().trim();
        // 事由仍是空或仍是「生活自用/工作自用」类默认（说明用户没手填真实事由）→ 按物资类别重填
        if (cur.isEmpty() || "生活自用".equals(cur) || "工作自用".equals(cur)) {
            // A category containing "生活" gives "生活自用", anything else gives "工作自用". A reason of
            // "工作自用" changes to "生活自用" when a living-category material is picked, while a reason
            // the user typed is never replaced.
            etReason.setText(selMatCat.contains("生活") ? "生活自用" : "工作自用");
        }
    }

    /** 按领用人自动带出其领用单位。仅单位为空时生效，不覆盖手填。 */
    private void applyDefaultUnit() {
        if (isIn || etRecipient == null || etUnit == null) return;
        if (!etUnit.getText().toString().trim().isEmpty()) return;   // 手填过就不动
        // A null lookup result leaves the unit empty.
        String unit = Ui.lookupBorrowerUnit(this, etRecipient.getText().toString());
        if (unit != null) etUnit.setText(unit);
    }

    /** 刷新当前物资 × 当前仓库 的库存显示。依赖缺一就显示「—」。 */
    private void refreshStock() {
        if (tvStock == null) return;
        // Without both a material and a warehouse there is no stock pair to look up, so a prompt
        // is shown instead.
        if (selMatId < 0 || selWhId < 0) {
            tvStock.setText("当前库存：—（请先选择物资和仓库）");
            tvStock.setTextColor(0xFF666666);
            return;
        }
        double s = db.getStockAt(selMatId, selWhId);
        String qtyStr = formatQty(s);
        tvStock.setText("当前库存：" + qtyStr + (selMatUnit.isEmpty() ? "" : " " + selMatUnit));
        // Green for stock-in and red for stock-out, so the direction can be seen next to the
        // figure.
        tvStock.setTextColor(isIn ? 0xFF2E7D32 : 0xFFC62828);
    }

    /** 提交点验：校验物资、仓库、数量，出库时校验库存 */
    private void submit() {
        if (selMatId < 0) { toast("请先选择物资"); return; }
        if (whIds.isEmpty()) { toast("先建立仓库"); return; }
        // The warehouse is taken from the spinner's current position rather than selWhId, falling
        // back to the first entry when the position is out of range.
        int wp = spWh.getSelectedItemPosition();
        if (wp < 0 || wp >= whIds.size()) wp = 0;
        long whId = whIds.get(wp);
        selWhId = whId;

        double q;
        try {
            // Empty or non-numeric text throws and is reported as an invalid quantity.
            q = Double.parseDouble(etQty.getText().toString().trim());
        } catch (Exception e) {
            toast("数量无效");
            return;
        }
        if (q <= 0) { toast("数量必须大于0"); return; }

        if (!isIn) {
            // 出库：实时库存闸口
            double cur = db.getStockAt(selMatId, whId);
            // The 1e-9 tolerance keeps floating-point error from blocking a withdrawal of exactly
            // the stock on hand. With stock 5, a quantity of 5 passes and 5.1 is rejected.
            if (q > cur + 1e-9) {
                toast("库存不足：当前 " + formatQty(cur)
                        + (selMatUnit.isEmpty() ? "" : " " + selMatUnit)
                        + "，本次出库 " + formatQty(q)
                        + (selMatUnit.isEmpty() ? "" : " " + selMatUnit) + " 超出库存");
                return;
            }
        }

        doSubmit(whId, q);
    }

    private void doSubmit(long whId, double q) {
        boolean ok;
        String operator = etOperator.getText().toString().trim();
        String reason = etReason.getText().toString().trim();
        String note = etNote.getText().toString().trim();
        if (isIn) {
            ok = db.inbound(selMatId, whId, q, operator, reason, note, opTs[0]);
            // An audit entry is written only on success; stock-in logs the reason and stock-out
            // logs the recipient.
            if (ok) db.logAudit(AuthKit.username(this), "入库登记", reason);
            if (!ok) toast("入库失败");
        } else {
            ok = db.outbound(selMatId, whId, q,
                    etRecipient.getText().toString().trim(),
                    etUnit.getText().toString().trim(),
                    operator, reason, note, opTs[0]);
            if (ok) db.logAudit(AuthKit.username(this), "出库登记", etRecipient.getText().toString().trim());
            if (!ok) toast("出库失败");
        }
        // On failure the activity stays open with the form intact so the user can correct it and
        // submit again.
        if (ok) {
            toast("已提交");
            refreshStock();   // 成功才刷新一下，给用户即时反馈
            // 提交成功 → 关掉本页
            finish();
        }
        // 失败保留填好的表单，让用户修改后再次点提交
    }

    private static String formatQty(double v) {
        // Near-whole values print as integers. Other values get three decimals with trailing zeros
        // and any dangling point removed, so 2.5 becomes "2.500" and then "2.5".
        if (Math.abs(v - Math.round(v)) < 1e-9) return String.valueOf(Math.round(v));
        return String.format("%.3f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /** 扫码识别结果交给 Ui 处理 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scan results are passed to Ui together with the request and result codes.
        Ui.handleScanResult(requestCode, resultCode, data);
    }

    private TextView label(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setPadding(0, 10, 0, 2);
        return tv;
    }

    /**
     * With number set, the keyboard is numeric and accepts a decimal point.
     */
    private android.widget.EditText edit(String hint, boolean number) {
        android.widget.EditText editText = new android.widget.EditText(this);
        editText.setHint(hint);
        if (number) editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return editText;
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
