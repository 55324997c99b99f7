/*
 * Shows the materials and warehouses tab with a two-segment switch, and lets the user edit two
 * saved settings. onCreateView caches the views, fills the settings fields, wires the buttons and
 * opens the material segment. It does not fill the lists; onResume calls refresh, which rebuilds
 * both lists from the database each time the fragment comes back from an edit screen. Delete
 * dialogs, scan lookups and the sample reset all go through the same DatabaseHelper instance and
 * end by calling refresh or opening an editor. The sample reset swaps the whole data set for a
 * JSON object built in code.
 */
package com.gartedor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 物资档案 Tab 内容。
 *
 * <p>提供 Segment 切换的子区域：
 *   - 物资档案：完整材料主数据，支持库存预警（红色高亮）
 *   - 仓库档案：完整仓库列表
 * 以及本地保存的公司名与默认操作人设置。
 */
public class MaterialFragment extends Fragment {

    /**
     * Assigned in onCreateView; every list, setting and delete path reads it, so none of them may
     * run before the view is created.
     */
    private DatabaseHelper db;

    private TextView tvMaterialTitle;
    private TextView tvWarehouseTitle;

    // Segment 控件
    private TextView btnTabMaterial;
    private TextView btnTabWarehouse;

    private LinearLayout sectionMaterial;
    private LinearLayout sectionWarehouse;

    private LinearLayout listMaterial;
    private LinearLayout listWarehouse;

    private EditText etCompany;
    private EditText etOperator;

    /**
     * Records which segment switchTab last showed: true for materials, false for warehouses.
     */
    private boolean showMaterialTab = true;

    @Override
    public android.view.View onCreateView(LayoutInflater inflater,
                                           ViewGroup container,
                                           Bundle s) {
        android.view.View v = inflater.inflate(R.layout.fragment_material, container, false);
        db = DatabaseHelper.get(requireContext());

        tvMaterialTitle = v.findViewById(R.id.tvMaterialArchiveTitle);
        tvWarehouseTitle = v.findViewById(R.id.tvWarehouseArchiveTitle);

        btnTabMaterial = v.findViewById(R.id.btnTabMaterial);
        btnTabWarehouse = v.findViewById(R.id.btnTabWarehouse);

        sectionMaterial = v.findViewById(R.id.sectionMaterial);
        sectionWarehouse = v.findViewById(R.id.sectionWarehouse);

        listMaterial = v.findViewById(R.id.listMaterial);
        listWarehouse = v.findViewById(R.id.listWarehouse);

        etCompany = v.findViewById(R.id.etCompanyName);
        etOperator = v.findViewById(R.id.etDefaultOperator);

        // 填充已保存的设置
        etCompany.setText(db.getSetting("company_name", ""));
        // A key that was never saved fills the field with an empty string.
        etOperator.setText(db.getSetting("default_operator", ""));

        // 扫码定位按钮 —— 注入到物资档案区头部
        Button btnScanLocate = new Button(requireContext());
        btnScanLocate.setText("📷 扫码 / 编码速查（定位物资）");
        btnScanLocate.setOnClickListener(vv -> Ui.scan(requireActivity(), this::scanLocate));
        // Index 0 puts the scan button above whatever the layout already places in the material
        // section.
        sectionMaterial.addView(btnScanLocate, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Segment 点击
        btnTabMaterial.setOnClickListener(vv -> switchTab(true));
        btnTabWarehouse.setOnClickListener(vv -> switchTab(false));
        // Starts on the material segment so one section is visible and the two segment buttons get
        // matching styles before the first resume.
        switchTab(true);

        // 添加物资 / 仓库
        v.findViewById(R.id.btnAddMaterial).setOnClickListener(vv ->
                startActivity(new Intent(requireContext(), MaterialActivity.class)));
        v.findViewById(R.id.btnAddWarehouse).setOnClickListener(vv ->
                startActivity(new Intent(requireContext(), WarehouseActivity.class)));

        // 保存设置
        v.findViewById(R.id.btnSaveSettings).setOnClickListener(vv -> saveSettings());

        // 重置示例
        v.findViewById(R.id.btnResetSample).setOnClickListener(vv ->
                confirmResetSample());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here, rather than in onCreateView, means that returning from MaterialActivity
        // or WarehouseActivity shows the saved changes.
        refresh();
    }

    /** 扫码定位物资：查找匹配的物资并可直接跳转编辑。 */
    private void scanLocate(String code) {
        // Blank or null scan results are ignored, and no lookup or toast follows.
        if (code == null || code.trim().isEmpty()) return;
        code = code.trim();
        // The trimmed code goes to getAllMaterials as a filter. The loop reads columns 0 to 3 as
        // id, code, name and spec.
        android.database.Cursor c = db.getAllMaterials(code);
        java.util.List<Long> ids = new java.util.ArrayList<>();
        java.util.List<String> names = new java.util.ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
            String matCode = c.getString(1) == null ? "" : c.getString(1);
            String n = c.getString(2) == null ? "" : c.getString(2);
            String sp = c.getString(3) == null ? "" : c.getString(3);
            // Builds the label from the parts that are not empty. Code "A1", name "Bolt" and spec
            // "M6" give "[A1] Bolt · M6", while an empty code and spec give just "Bolt".
            names.add((matCode.isEmpty() ? "" : "[" + matCode + "] ") + n + (sp.isEmpty() ? "" : " · " + sp));
        }
        c.close();
        if (ids.isEmpty()) { toast("没有匹配「" + code + "」的物资"); return; }
        new AlertDialog.Builder(requireContext())
                .setTitle("扫码结果（" + ids.size() + " 项）")
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    android.content.Intent it = new android.content.Intent(requireContext(), MaterialActivity.class);
                    it.putExtra("editId", ids.get(which));
                    startActivity(it);
                }).show();
    }

    private void refresh() {
        refreshMaterials();
        refreshWarehouses();
    }

    /**
     * Exactly one section is visible at a time. The active segment gets the primary background
     * with white text, and the other gets the outline style with primary-coloured text.
     */
    private void switchTab(boolean materialTab) {
        showMaterialTab = materialTab;
        sectionMaterial.setVisibility(materialTab ? View.VISIBLE : View.GONE);
        sectionWarehouse.setVisibility(materialTab ? View.GONE : View.VISIBLE);

        btnTabMaterial.setBackgroundResource(materialTab ? R.drawable.bg_btn_primary : R.drawable.bg_btn_outline);
        btnTabMaterial.setTextColor(getResources().getColor(materialTab ? R.color.white : R.color.primary));

        btnTabWarehouse.setBackgroundResource(materialTab ? R.drawable.bg_btn_outline : R.drawable.bg_btn_primary);
        btnTabWarehouse.setTextColor(getResources().getColor(materialTab ? R.color.primary : R.color.white));
    }

    private void refreshMaterials() {
        LayoutInflater inf = LayoutInflater.from(requireContext());
        // The warehouse id-to-name map is loaded once per rebuild, so each row can look up its
        // default warehouse without another query.
        Map<Long, String> whNameMap = db.getAllWarehouseNameMap();

        // An empty filter string is passed. The row count goes into the title before
        // removeAllViews, and the old rows are cleared so repeated refreshes don't stack
        // duplicates.
        Cursor c = db.getMaterialsWithStock("");
        tvMaterialTitle.setText("物资档案（" + c.getCount() + "）");
        listMaterial.removeAllViews();

        while (c.moveToNext()) {
            long id = c.getLong(0);
            String code = c.getString(1) == null ? "" : c.getString(1);
            String name = c.getString(2);
            String spec = c.getString(3) == null ? "" : c.getString(3);
            String unit = c.getString(4) == null ? "" : c.getString(4);
            // col 6 = price, col 7 = default_warehouse_id, col 8 = 位置, col 9 = 总库存, col 10 = 预警阈值
            double price = c.getDouble(6);
            long defaultWhId = c.isNull(7) ? 0 : c.getLong(7);
            double stockQty = c.getDouble(9);
            double minStock = c.getDouble(10);
            // An id of 0, which stands for a null column, or an id missing from the map both show
            // as "-" further down.
            String defaultWhDisplay = defaultWhId > 0 && whNameMap.get(defaultWhId) != null ? whNameMap.get(defaultWhId) : "";
            String location = c.isNull(8) ? "" : c.getString(8);

            // A threshold of 0 or less turns the warning off. Otherwise stock equal to the
            // threshold already warns: stock 5 with threshold 5 is highlighted.
            boolean warn = minStock > 0 && stockQty <= minStock;

            View row = inf.inflate(R.layout.row_material, listMaterial, false);
            TextView tvName = row.findViewById(R.id.tvName);
            TextView tvPrice = row.findViewById(R.id.tvPrice);
            TextView tvUnit = row.findViewById(R.id.tvUnit);
            TextView tvSpec = row.findViewById(R.id.tvSpec);
            TextView tvDefaultWh = row.findViewById(R.id.tvDefaultWh);
            TextView tvLoc = row.findViewById(R.id.tvLoc);
            TextView tvWarn = row.findViewById(R.id.tvWarn);

            tvName.setText(name);
            tvPrice.setText("¥" + Ui.money(price));
            tvUnit.setText(unit.isEmpty() ? "-" : unit);

            StringBuilder specStr = new StringBuilder();
            // Joins code and spec with " · " and skips whichever is empty. If both are empty the
            // field shows "-".
            if (!code.isEmpty()) specStr.append(code);
            if (!spec.isEmpty()) {
                if (specStr.length() > 0) specStr.append(" · ");
                specStr.append(spec);
            }
            tvSpec.setText(specStr.length() > 0 ? specStr.toString() : "-");

            // 默认仓 · 总库存
            tvDefaultWh.setText("默认仓：" + (defaultWhDisplay.isEmpty() ? "-" : defaultWhDisplay)
                    + " · 总库存：" + formatQty(stockQty) + (unit.isEmpty() ? "" : unit));

            // 位置
            tvLoc.setText("位置：" + (location.isEmpty() ? "-" : location));

            // Both branches set colour, visibility and background, so every row gets the state
            // that matches its own stock.
            if (warn) {
                tvName.setTextColor(getResources().getColor(R.color.red));
                tvWarn.setVisibility(View.VISIBLE);
                tvWarn.setText("⚠ 库存预警（≤" + formatQty(minStock) + (unit.isEmpty() ? "" : unit) + "）");
                row.setBackgroundResource(R.drawable.bg_red_light_btn);
            } else {
                tvName.setTextColor(getResources().getColor(R.color.text_primary));
                tvWarn.setVisibility(View.GONE);
                row.setBackgroundResource(R.drawable.bg_card);
            }

            // `id` is captured per row, so each button edits or deletes its own material.
            row.findViewById(R.id.btnEdit).setOnClickListener(vv -> {
                Intent it = new Intent(requireContext(), MaterialActivity.class);
                it.putExtra("editId", id);
                startActivity(it);
            });
            row.findViewById(R.id.btnDelete).setOnClickListener(vv -> {
                Ui.confirmDeleteWithPassword(requireContext(), "删除物资",
                        "将同时删除该物资的库存记录与台账记录（不可恢复）。确定删除？", () -> {
                    // Runs in order: trash the material, write the audit entry, delete it, then
                    // rebuild both lists. The lists are rebuilt only after the deletion.
                    db.trashMaterial(id, AuthKit.username(requireContext())); // 先放入回收站
                    db.logAudit(AuthKit.username(requireContext()), "删除物资", "");
                    db.deleteMaterial(id);
                    refresh();
                });
            });
            listMaterial.addView(row);
        }
        c.close();
    }

    private String formatQty(double qty) {
        // Whole numbers drop the decimals: 100.0 shows as "100", while 12.5 shows as "12.50" with
        // two fixed places.
        if (qty == (long) qty) return String.valueOf((long) qty);
        return String.format(Locale.CHINA, "%.2f", qty);
    }

    private void refreshWarehouses() {
        LayoutInflater inf = LayoutInflater.from(requireContext());
        // Uses the same pattern as the material list: the count goes into the title, the old rows
        // are removed, and each row captures its own id for edit and delete.
        Cursor c = db.getAllWarehouses();
        tvWarehouseTitle.setText("仓库档案（" + c.getCount() + "）");
        listWarehouse.removeAllViews();

        while (c.moveToNext()) {
            long id = c.getLong(0);
            String name = c.getString(1);
            String location = c.getString(2) == null ? "" : c.getString(2);

            View row = inf.inflate(R.layout.row_warehouse, listWarehouse, false);
            TextView tvName = row.findViewById(R.id.tvName);
            TextView tvLocation = row.findViewById(R.id.tvLocation);

            tvName.setText(name);
            tvLocation.setText(location.isEmpty() ? "-" : location);

            row.findViewById(R.id.btnEdit).setOnClickListener(vv -> {
                Intent it = new Intent(requireContext(), WarehouseActivity.class);
                it.putExtra("editId", id);
                startActivity(it);
            });
            row.findViewById(R.id.btnDelete).setOnClickListener(vv ->
                    Ui.confirmDeleteWithPassword(requireContext(), "删除仓库",
                            "将同时删除该仓库的库存记录，台账历史保留。确定删除？", () -> {
                db.deleteWarehouse(id);
                // Calls refresh rather than refreshWarehouses, because material rows show
                // default-warehouse names and stock totals that the deletion may change.
                refresh();
            }));
            listWarehouse.addView(row);
        }
        c.close();
    }

    private void saveSettings() {
        // Both values are trimmed before saving, so whitespace alone is saved as an empty setting.
        db.setSetting("company_name", etCompany.getText().toString().trim());
        db.setSetting("default_operator", etOperator.getText().toString().trim());
        toast("设置已保存");
    }

    /** 重置示例数据：用 JSON 导入的总替换模式还原三仓/5 物资。 */
    private void confirmResetSample() {
        // The reset runs only after the password confirmation succeeds.
        Ui.confirmDeleteWithPassword(requireContext(), "重置示例",
                "这将清空当前所有数据并恢复为示例数据，需验证密码。",
                () -> resetSample());
    }

    private void resetSample() {
        try {
            // If the import throws, the catch below only shows the message. The settings fields
            // and stored settings are changed only after the import succeeds.
            db.importReplace(buildSampleJson());
            etCompany.setText("示例公司");
            etOperator.setText("张三");
            db.setSetting("company_name", "示例公司");
            db.setSetting("default_operator", "张三");
            refresh();
            toast("已重置为示例数据");
        } catch (Exception e) {
            toast("重置失败：" + e.getMessage());
        }
    }

    /** 构建示例数据 JSON，供导入接口使用。 */
    private JSONObject buildSampleJson() throws Exception {
        // Besides the header keys, the object carries five arrays: warehouse, material, stock,
        // ledger and adjust. Ledger and adjust are empty, so the sample starts with no history.
        JSONObject root = new JSONObject();
        root.put("app", "大明智仓管家");
        root.put("version", 2);
        root.put("exportedAt", System.currentTimeMillis());

        JSONArray wh = new JSONArray();
        // Warehouse ids 1 to 3 are set explicitly so that the default_warehouse_id and
        // warehouse_id values below can refer to them.
        wh.put(whObj(1, "A", "A区-原料", System.currentTimeMillis()));
        wh.put(whObj(2, "B", "B区", System.currentTimeMillis()));
        wh.put(whObj(3, "C", "C区", System.currentTimeMillis()));
        root.put("warehouse", wh);

        JSONArray mat = new JSONArray();
        // 木棍：默认仓 A区-原料
        mat.put(matObj(1, "MG-837", "木棍837", "837mm", "个/件", "", 0, 1, ""));
        mat.put(matObj(2, "MG-1195", "木棍1195", "1195mm", "个/件", "", 0, 1, ""));
        // 水杯/香皂：默认仓 B区
        mat.put(matObj(3, "SH/sb", "sy水杯", "", "个/件", "", 0, 2, ""));
        mat.put(matObj(4, "SH/sfj", "sfj香皂", "", "盒/件", "", 0, 2, ""));
        // 焊条（消耗品）：默认仓 A区-原料
        mat.put(matObj(5, "GZ/ht", "焊条3.2", "3.2", "盒/件", "消耗品", 0, 1, ""));
        root.put("material", mat);

        JSONArray stock = new JSONArray();
        // Each stock entry goes to the warehouse chosen in stockObj, which is the same as the
        // material's default warehouse in matObj.
        stock.put(stockObj(1, 100));  // 木棍837：A区-原料，100
        stock.put(stockObj(2, 200));  // 木棍1195：A区-原料，200
        stock.put(stockObj(3, 50));   // sy水杯：B区，50
        stock.put(stockObj(4, 80));   // sfj香皂：B区，80
        stock.put(stockObj(5, 30));   // 焊条3.2：A区-原料，30
        root.put("stock", stock);

        root.put("ledger", new JSONArray());
        root.put("adjust", new JSONArray());
        return root;
    }

    private JSONObject whObj(long id, String name, String loc, long created) throws Exception {
        JSONObject o = new JSONObject();
        // The creation timestamp is passed in by the caller, while matObj reads the clock itself.
        o.put("_id", id); o.put("name", name); o.put("location", loc); o.put("note", ""); o.put("created", created);
        return o;
    }

    private JSONObject matObj(long id, String code, String name, String spec, String unit, String cat, double price, long defaultWhId, String note) throws Exception {
        JSONObject o = new JSONObject();
        o.put("_id", id); o.put("code", code); o.put("name", name); o.put("spec", spec);
        o.put("unit", unit); o.put("category", cat); o.put("price", price);
        o.put("default_warehouse_id", defaultWhId); o.put("note", note); o.put("created", System.currentTimeMillis());
        return o;
    }

    private JSONObject stockObj(long matId, double qty) throws Exception {
        JSONObject o = new JSONObject();
        // The stock row reuses the material id as its own _id. Material ids 1–2 go to warehouse 1,
        // ids 3–4 to warehouse 2, and anything higher to warehouse 1. For example, id 3 fails the
        // first test (3 <= 2) and passes the second (3 <= 4), giving warehouse 2.
        o.put("_id", matId); o.put("material_id", matId); o.put("warehouse_id", matId <= 2 ? 1 : (matId <= 4 ? 2 : 1)); o.put("qty", qty);
        return o;
    }

    private void toast(String s) {
        // Uses requireContext, so it is only valid while the fragment is attached. Every caller
        // runs from a click or dialog callback.
        Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show();
    }
}
