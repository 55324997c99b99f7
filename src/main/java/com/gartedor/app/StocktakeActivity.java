/*
 * Runs a stock-count screen that either builds a new count from current stock or shows and edits a
 * count that is already stored. A new count loads stock rows for one warehouse, for all
 * warehouses, or for a chosen set. In the merged modes, rows are combined per material so the user
 * types one total. On save, only rows whose count was edited are written, and in merged modes each
 * total is split across warehouses in proportion to their current stock. An existing count is
 * loaded by its batch id, and each edit is written back as it is typed.
 */
package com.gartedor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 盘点单。支持三种模式：
 * 1. 单仓盘点：盘点一个仓库的所有物资
 * 2. 全仓库盘点：盘点所有仓库的合并物资（每物资总系统库存 vs 总实际数量）
 *                校准时分配到各仓库按比例调整以平衡差异
 * 3. 多仓库盘点：盘点用户选择的多个仓库合并物资
 */
public class StocktakeActivity extends Activity {

    // 盘点模式常量
    private static final int MODE_SINGLE = 0;
    private static final int MODE_ALL = 1;
    private static final int MODE_MULTI = 2;

    private DatabaseHelper db;

    // 顶部区域
    private TextView tvBatchTitle;
    private TextView tvBatchDate;
    private TextView tvBatchSummary;
    private TextView tvBatchStatus;

    // 新建区域
    private View layoutNewControls;
    private Spinner spWh;
    private EditText etOperator;
    private RadioGroup rgTakeMode;
    private TextView tvMultiWh;

    // 列表
    private ListView lv;

    // 底部按钮
    private TextView btnSaveBatch;
    private TextView btnDeleteBatch;

    // 状态
    private long batchId = 0;
    /**
     * editMode is true exactly when the batch_id extra from the launching intent is positive, and
     * most handlers branch on it; 0 means a new count.
     */
    private boolean editMode = false;
    // 当前模式
    private int takeMode = MODE_SINGLE;
    // 仓库选择
    private List<Long> selectedWhIds = new ArrayList<Long>();
    /**
     * allWhIds is index-aligned with the spinner entries filled by Pickers.fillWarehouses, so a
     * spinner position or a dialog checkbox index picks its id directly. selectedWhIds holds one
     * id in single mode and all or the chosen ids otherwise.
     */
    private List<Long> allWhIds = new ArrayList<Long>();

    /**
     * One list row. In merged modes systemQty and actualQty are sums over warehouseIds, and
     * warehouseId is the first warehouse the material was found in; ledgerId is 0 for rows not yet
     * stored.
     */
    private static class TakeItem {
        long ledgerId;
        long materialId;
        String name;
        String spec;
        String unit;
        long warehouseId;
        double systemQty;
        double actualQty;
        boolean existing; // 已入库的项
        /**
         * changed is set only by the row's text watcher, and it decides which rows saveNewBatch
         * writes.
         */
        boolean changed;
        // 多仓库/全仓库模式下，该物资所在的仓库列表（用于计算系统库存和分配差异）
        List<Long> warehouseIds;
        // 已有盘点单的行：台账里记下的备注与经手人，改实盘数时原样保留
        String remark = "", operator = "";

        TakeItem(long l, long m, String n, String s, String u, long w, double sq, double aq, boolean e) {
            ledgerId = l;
            materialId = m;
            name = n;
            spec = s;
            unit = u;
            warehouseId = w;
            systemQty = sq;
            actualQty = aq;
            existing = e;
            changed = false;
        }
    }

    /**
     * items is the one list the adapter renders and the watchers edit in place; every reload
     * clears and refills it.
     */
    private final List<TakeItem> items = new ArrayList<TakeItem>();
    /**
     * Taken once when the activity is created. The header shows it, and every ledger row of a new
     * count is written with it, so all rows of one count share one time.
     */
    private long[] opTs = new long[]{System.currentTimeMillis()};
    private TakeItemAdapter adapter;
    /**
     * Last keyboard state seen by the layout listener, so the setting area is refreshed only when
     * that state flips.
     */
    private boolean keyboardShown = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_stocktake);
        db = DatabaseHelper.get(this);
        Ui.wrapWithToolbar(this, "库存盘点");

        batchId = getIntent().getLongExtra("batch_id", 0);
        editMode = batchId > 0;

        // 绑定视图
        tvBatchTitle = (TextView) findViewById(R.id.tvBatchTitle);
        tvBatchDate = (TextView) findViewById(R.id.tvBatchDate);
        tvBatchSummary = (TextView) findViewById(R.id.tvBatchSummary);
        tvBatchStatus = (TextView) findViewById(R.id.tvBatchStatus);
        layoutNewControls = findViewById(R.id.layoutNewControls);
        spWh = (Spinner) findViewById(R.id.spWh);
        etOperator = (EditText) findViewById(R.id.etOperator);
        rgTakeMode = (RadioGroup) findViewById(R.id.rgTakeMode);
        tvMultiWh = (TextView) findViewById(R.id.tvMultiWh);
        lv = (ListView) findViewById(R.id.listItems);
        btnSaveBatch = (TextView) findViewById(R.id.btnSaveBatch);
        btnDeleteBatch = (TextView) findViewById(R.id.btnDeleteBatch);

        // In edit mode the setup controls are hidden and the save button just closes the screen,
        // because edits are already written row by row by the text watcher; only edit mode offers
        // delete.
        if (editMode) {
            layoutNewControls.setVisibility(View.GONE);
            rgTakeMode.setVisibility(View.GONE);
            tvMultiWh.setVisibility(View.GONE);
            loadExistingBatch();
            btnSaveBatch.setText("完成");
            btnSaveBatch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { finish(); }
            });
            btnDeleteBatch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { deleteBatch(); }
            });
        } else {
            setupNewBatch();
            btnSaveBatch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { saveNewBatch(); }
            });
            btnDeleteBatch.setVisibility(View.GONE);
        }

        // Installed in both modes, but refreshSettingArea returns at once in edit mode.
        installKeyboardWatcher();
    }

    /** 全局布局监听检测键盘弹出/收起（仅新建模式使用） */
    private void installKeyboardWatcher() {
        final View content = getWindow().getDecorView();
        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        content.getWindowVisibleDisplayFrame(r);
                        int screenH = content.getRootView().getHeight();
                        // The keyboard height is estimated as root height minus the visible frame
                        // height; anything over 120 dp counts as shown, e.g. over 240 px at
                        // density 2.0.
                        int kb = screenH - r.height();
                        boolean shown = kb > (int) (120 * getResources().getDisplayMetrics().density);
                        // Layout passes fire often, so work is done only on a change of state.
                        if (shown == keyboardShown) return;
                        keyboardShown = shown;
                        refreshSettingArea();
                    }
                });
    }

    /**
     * With the keyboard hidden, the setup area is always visible. With it shown, the area is
     * hidden only while the focused view is a count field, so editing the operator keeps it
     * visible.
     */
    private void refreshSettingArea() {
        if (editMode || layoutNewControls == null) return;
        if (!keyboardShown) {
            layoutNewControls.setVisibility(View.VISIBLE);
            return;
        }
        View focused = getCurrentFocus();
        boolean focusActual = focused instanceof EditText && focused.getId() == R.id.etActualQty;
        layoutNewControls.setVisibility(focusActual ? View.GONE : View.VISIBLE);
    }

    // ========== 新建盘点 ==========
    private void setupNewBatch() {
        tvBatchTitle.setText("新建盘点单");
        tvBatchStatus.setText("进行中");
        tvBatchDate.setText(Ui.fmtTime(opTs[0]));
        etOperator.setText(AuthKit.defaultOperator(this));

        // 初始化仓库列表
        allWhIds = Pickers.fillWarehouses(this, spWh);
        // With no warehouses the screen closes at once, which lets the rest of the code index
        // allWhIds without an empty check.
        if (allWhIds.isEmpty()) {
            toast("请先创建仓库");
            finish();
            return;
        }
        // 默认选中下拉当前的仓库
        selectedWhIds = new ArrayList<Long>();
        // The spinner's current position, falling back to 0, gives the initial single warehouse.
        selectedWhIds.add(allWhIds.get(safeWhPos()));

        // 默认模式：单仓
        takeMode = MODE_SINGLE;
        // This check happens before the mode listener is attached below, so it does not trigger a
        // load itself; updateModeUi and the final loadWarehouseItems do that.
        rgTakeMode.check(R.id.rbSingle);
        updateModeUi();

        // 仓库选择监听（单仓模式下）
        spWh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner changes are ignored outside single mode, where the spinner is hidden.
                // Each change reloads the list and so drops counts typed so far.
                if (takeMode == MODE_SINGLE) {
                    selectedWhIds.clear();
                    selectedWhIds.add(allWhIds.get(position));
                    String whName = db.getWarehouseName(selectedWhIds.get(0));
                    tvBatchTitle.setText((whName.isEmpty() ? "未指定仓库" : whName) + " 盘点");
                    loadWarehouseItems();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // 盘点模式切换监听
        rgTakeMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbSingle) {
                    takeMode = MODE_SINGLE;
                    selectedWhIds.clear();
                    selectedWhIds.add(allWhIds.get(safeWhPos()));
                } else if (checkedId == R.id.rbAll) {
                    takeMode = MODE_ALL;
                    // A copy is taken so that later clear calls on selectedWhIds do not empty
                    // allWhIds as well.
                    selectedWhIds = new ArrayList<Long>(allWhIds);
                } else if (checkedId == R.id.rbMulti) {
                    takeMode = MODE_MULTI;
                    showMultiWarehousePicker();
                    return; // 多仓库时由回调重新 loadWarehouseItems
                }
                updateModeUi();
                // The single-mode title uses the warehouse name; an empty name becomes the
                // unspecified-warehouse label below.
                String title = takeMode == MODE_SINGLE
                        ? db.getWarehouseName(selectedWhIds.get(0))
                        : (takeMode == MODE_ALL ? "全仓库" : "多仓库");
                tvBatchTitle.setText((title.isEmpty() ? "未指定仓库" : title) + " 盘点");
                loadWarehouseItems();
            }
        });

        loadWarehouseItems();
    }

    /**
     * Returns a position usable as an index into allWhIds: -1 (no selection) or any out-of-range
     * value becomes 0.
     */
    private int safeWhPos() {
        int pos = spWh == null ? -1 : spWh.getSelectedItemPosition();
        if (pos < 0 || pos >= allWhIds.size()) pos = 0;
        return pos;
    }

    /** 根据盘点模式调整 UI 显示 */
    private void updateModeUi() {
        if (takeMode == MODE_SINGLE) {
            spWh.setVisibility(View.VISIBLE);
            tvMultiWh.setVisibility(View.GONE);
            tvBatchSummary.setText("单仓盘点：选择仓库并录入实盘数");
        } else {
            spWh.setVisibility(View.GONE);
            if (takeMode == MODE_ALL) {
                tvMultiWh.setVisibility(View.GONE);
                tvBatchSummary.setText("全仓库盘点：所有仓库合并盘点，录入各物资实盘总数");
            } else {
                tvMultiWh.setVisibility(View.VISIBLE);
                refreshMultiWhText();
                tvBatchSummary.setText("多仓库盘点：勾选仓库合并盘点，录入各物资实盘总数");
            }
        }
    }

    /** 弹出多选仓库对话框 */
    private void showMultiWarehousePicker() {
        // Nothing to choose from, so the screen goes back to single mode.
        if (allWhIds.isEmpty()) {
            takeMode = MODE_SINGLE;
            rgTakeMode.check(R.id.rbSingle);
            return;
        }
        // checked mirrors the dialog's checkboxes by allWhIds index, starts from the current
        // selection, and is turned into selectedWhIds only when OK is pressed.
        final boolean[] checked = new boolean[allWhIds.size()];
        // 预先勾选当前已选的仓库
        Set<Long> preSelect = new HashSet<Long>(selectedWhIds);
        for (int i = 0; i < allWhIds.size(); i++) {
            checked[i] = preSelect.contains(allWhIds.get(i));
        }
        String[] names = new String[allWhIds.size()];
        for (int i = 0; i < allWhIds.size(); i++) {
            names[i] = db.getWarehouseName(allWhIds.get(i));
        }
        new AlertDialog.Builder(this)
                .setTitle("选择盘点仓库（可多选）")
                // 返回键不关掉对话框：只能确定或取消，不会停在没有确认仓库的多仓模式
                .setCancelable(false)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // selectedWhIds is rebuilt in allWhIds order, not in the order boxes were
                        // ticked.
                        selectedWhIds.clear();
                        for (int i = 0; i < allWhIds.size(); i++) {
                            if (checked[i]) selectedWhIds.add(allWhIds.get(i));
                        }
                        // An empty choice is handled like cancel: back to single mode on the
                        // spinner's warehouse.
                        if (selectedWhIds.isEmpty()) {
                            toast("至少选择一个仓库，已退回单仓模式");
                            takeMode = MODE_SINGLE;
                            selectedWhIds.add(allWhIds.get(safeWhPos()));
                            rgTakeMode.check(R.id.rbSingle);
                            updateModeUi();
                            tvBatchTitle.setText(db.getWarehouseName(selectedWhIds.get(0)) + " 盘点");
                            loadWarehouseItems();
                            return;
                        }
                        updateModeUi();
                        tvBatchTitle.setText("多仓库 盘点");
                        loadWarehouseItems();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 取消即退回单仓，不留在没有确认仓库的多仓模式
                        takeMode = MODE_SINGLE;
                        selectedWhIds.clear();
                        selectedWhIds.add(allWhIds.get(safeWhPos()));
                        rgTakeMode.check(R.id.rbSingle);
                        updateModeUi();
                        tvBatchTitle.setText(db.getWarehouseName(selectedWhIds.get(0)) + " 盘点");
                        loadWarehouseItems();
                    }
                })
                .show();
    }

    private void refreshMultiWhText() {
        StringBuilder sb = new StringBuilder("已选仓库：");
        for (int i = 0; i < selectedWhIds.size(); i++) {
            if (i > 0) sb.append("、");
            sb.append(db.getWarehouseName(selectedWhIds.get(i)));
        }
        tvMultiWh.setText(sb.toString());
    }

    /** 按当前盘点模式加载物资
     * - 单仓：该仓库所有有库存的物资
     * - 全仓库：所有仓库所有物资合并（按物资聚合，同一物资多仓库有库存合并为一行）
     * - 多仓库：选择的多个仓库所有物资合并（同上）
     */
    private void loadWarehouseItems() {
        // Clearing first means counts typed so far are dropped whenever the mode, warehouse or
        // selection changes.
        items.clear();
        if (selectedWhIds.isEmpty()) {
            refreshList();
            return;
        }

        if (takeMode == MODE_SINGLE) {
            // 单仓：直接加载该仓库的物资
            long whId = selectedWhIds.get(0);
            Cursor cur = db.getStockByWarehouse(whId);
            Set<Long> existingMat = new HashSet<Long>();
            while (cur.moveToNext()) {
                // These column positions must match getStockByWarehouse: 1 name, 2 code, 3 spec, 4
                // unit, 5 quantity, 6 material id.
                long materialId = cur.getLong(6);
                String name = cur.getString(1);
                String code = cur.getString(2) == null ? "" : cur.getString(2);
                String spec = cur.getString(3) == null ? "" : cur.getString(3);
                String unit = cur.getString(4) == null ? "" : cur.getString(4);
                double qty = cur.getDouble(5);
                // The subtitle is "code · spec". Either part is left out when empty, and the
                // separator appears only when both are present.
                StringBuilder sb = new StringBuilder();
                if (!code.isEmpty()) sb.append(code);
                if (!spec.isEmpty()) {
                    if (sb.length() > 0) sb.append(" · ");
                    sb.append(spec);
                }
                // actualQty starts equal to systemQty, so an untouched row shows a diff of +0 and
                // is not marked changed.
                TakeItem ti = new TakeItem(0, materialId, name, sb.toString(), unit, whId, qty, qty, false);
                items.add(ti);
                existingMat.add(materialId);
            }
            cur.close();

        } else {
            // 全仓库 或 多仓库：合并所有仓库所有物资
            // 按物资ID聚合，同一物资的所有仓库库存求和作为系统总库存
            // 同时记录该物资所在的仓库列表，用于校准时差异分配
            Map<Long, TakeItem> aggregated = new LinkedHashMap<Long, TakeItem>();
            Set<Long> existingMat = new HashSet<Long>();

            for (Long whId : selectedWhIds) {
                Cursor cur = db.getStockByWarehouse(whId);
                while (cur.moveToNext()) {
                    long materialId = cur.getLong(6);
                    String name = cur.getString(1);
                    String code = cur.getString(2) == null ? "" : cur.getString(2);
                    String spec = cur.getString(3) == null ? "" : cur.getString(3);
                    String unit = cur.getString(4) == null ? "" : cur.getString(4);
                    double qty = cur.getDouble(5);

                    StringBuilder sb = new StringBuilder();
                    if (!code.isEmpty()) sb.append(code);
                    if (!spec.isEmpty()) {
                        if (sb.length() > 0) sb.append(" · ");
                        sb.append(spec);
                    }

                    // A material met again adds its quantity to both totals, while name, subtitle,
                    // unit and warehouseId stay from its first row. Example: 4 in warehouse A and
                    // 6 in B give systemQty 10, actualQty 10 and warehouseIds [A, B].
                    TakeItem existing = aggregated.get(materialId);
                    if (existing == null) {
                        TakeItem ti = new TakeItem(0, materialId, name, sb.toString(), unit,
                                whId, qty, qty, false);
                        ti.warehouseIds = new ArrayList<Long>();
                        ti.warehouseIds.add(whId);
                        aggregated.put(materialId, ti);
                    } else {
                        existing.systemQty += qty;
                        existing.actualQty += qty;
                        // Each warehouse is listed once per material, even if its cursor returns
                        // the material twice.
                        if (!existing.warehouseIds.contains(whId)) {
                            existing.warehouseIds.add(whId);
                        }
                    }
                    existingMat.add(materialId);
                }
                cur.close();
            }
            items.addAll(aggregated.values());
        }

        // 过滤掉系统数量为0的项
        for (int i = items.size() - 1; i >= 0; i--) {
            // Rows with system quantity at or below the 1e-9 tolerance are dropped; in merged
            // modes this tests the summed total. Walking backwards keeps the remaining indices
            // valid while removing.
            if (items.get(i).systemQty <= 1e-9) items.remove(i);
        }

        refreshList();
    }

    private void saveNewBatch() {
        if (selectedWhIds.isEmpty()) {
            toast("请先选择仓库");
            return;
        }
        final String operator = etOperator.getText().toString().trim();
        // A blank operator field falls back to the default operator.
        final String opName = operator.isEmpty() ? AuthKit.defaultOperator(this) : operator;

        final List<TakeItem> changedItems = new ArrayList<TakeItem>();
        for (TakeItem ti : items) {
            if (ti.changed) changedItems.add(ti);
        }

        // With nothing edited, no batch id is taken and no ledger row is written; the screen just
        // closes.
        if (changedItems.isEmpty()) {
            toast("未修改任何实盘数，未生成盘点记录");
            finish();
            return;
        }
        for (TakeItem ti : changedItems) {
            // Every changed row is checked before anything is written, so one negative count
            // blocks the whole save. The -1e-9 tolerance lets tiny negative rounding values
            // through.
            if (ti.actualQty < -1e-9) {
                toast("实盘数不能为负：" + ti.name);
                return;
            }
        }

        // Fetched only after validation passes; every row written below shares this id.
        long batchId = db.nextStocktakeBatchId();

        if (takeMode == MODE_SINGLE) {
            // 单仓：直接按实际录入数校准
            for (TakeItem ti : changedItems) {
                // Single mode passes the typed count straight to db.stocktake for the row's
                // warehouse.
                db.stocktake(batchId, ti.warehouseId, ti.materialId,
                        ti.actualQty, opName, "", opTs[0]);
            }
        } else {
            // 全仓库/多仓库：将实际总数按比例分配到各仓库
            // 用户录入实盘总数后，系统按各仓库系统库存占比自动分配数量
            for (TakeItem ti : changedItems) {
                // 查该物资在各仓库的真实库存
                List<double[]> stockDetails = db.getStockDetailByMaterials(ti.materialId, ti.warehouseIds);
                // stockDetails is read fresh from the database. Each entry is used with index 0 as
                // a warehouse id and index 1 as that warehouse's current quantity, and totalSys
                // sums the latter.
                double totalSys = 0;
                for (double[] d : stockDetails) totalSys += d[1];

                // With no per-warehouse rows, the whole total goes to the row's first warehouse.
                if (stockDetails.isEmpty()) {
                    // 没有各仓库库存明细，直接记到该项的仓库
                    db.stocktake(batchId, ti.warehouseId, ti.materialId,
                            ti.actualQty, opName, "", opTs[0]);
                } else if (totalSys <= 1e-9) {
                    // 总系统库存为0，平均分配
                    double each = ti.actualQty / stockDetails.size();
                    // Equal split when total stock is zero. Example: actual 5 over 2 warehouses
                    // gives 2.5, then 5 - 2.5 = 2.5 for the last, so the written parts sum to
                    // actualQty.
                    double allocated = 0;
                    for (int i = 0; i < stockDetails.size(); i++) {
                        double alloc = (i == stockDetails.size() - 1) ? ti.actualQty - allocated : each;
                        allocated += alloc;
                        db.stocktake(batchId, (long) stockDetails.get(i)[0], ti.materialId,
                                alloc, opName, "", opTs[0]);
                    }
                } else {
                    // 按系统库存比例分配
                    double allocated = 0;
                    // Each warehouse but the last gets actualQty * its stock / totalSys, and the
                    // last gets the remainder. Example: actual 10 with stocks 1, 1, 1 gives
                    // 3.333…, 3.333…, then 10 - 6.666… = 3.333…, summing to 10; actual 50 with
                    // stocks 20 and 30 gives 20 and 30.
                    for (int i = 0; i < stockDetails.size(); i++) {
                        double alloc;
                        if (i == stockDetails.size() - 1) {
                            alloc = ti.actualQty - allocated;  // 最后一个吃掉舍入误差
                        } else {
                            double sysQty = stockDetails.get(i)[1];
                            alloc = ti.actualQty * sysQty / totalSys;
                        }
                        allocated += alloc;
                        db.stocktake(batchId, (long) stockDetails.get(i)[0], ti.materialId,
                                alloc, opName, "", opTs[0]);
                    }
                }
            }
        }

        // One audit entry per saved count, recording how many materials were changed.
        db.logAudit(AuthKit.username(this), "盘点保存",
                changedItems.size() + " 项");
        toast("盘点单已保存（" + changedItems.size() + " 项）");
        finish();
    }

    // ========== 查看已有盘点批次 ==========
    private void loadExistingBatch() {
        // Column order expected: 0 ledger id, 1 material id, 2 name, 3 code, 4 spec, 5 unit, 6
        // warehouse, 7 actual, 8 operator, 9 time, 10 remark, 11 system quantity.
        Cursor cur = db.getStocktakeGroupItems(batchId);

        // The title uses the warehouse returned for the batch, while each row keeps its own
        // warehouse id from the cursor.
        long whId = db.getStocktakeGroupWhFrom(batchId);
        String opDefault = "";
        int idx = 0;
        // earliestTs ends up as the first nonzero timestamp in cursor order and opDefault as the
        // first nonempty operator; both feed the header line.
        long earliestTs = 0;
        while (cur.moveToNext()) {
            long lid = cur.getLong(0);
            long mid = cur.getLong(1);
            String name = cur.getString(2);
            String code = cur.getString(3) == null ? "" : cur.getString(3);
            String spec = cur.getString(4) == null ? "" : cur.getString(4);
            String unit = cur.getString(5) == null ? "" : cur.getString(5);
            long wh = cur.getLong(6);
            double actualQty = cur.getDouble(7);
            String op = cur.getString(8) == null ? "" : cur.getString(8);
            long ts = cur.getLong(9);
            String remark = cur.getString(10) == null ? "" : cur.getString(10);
            double sysQty = cur.getDouble(11);

            StringBuilder sb = new StringBuilder();
            if (!code.isEmpty()) sb.append(code);
            if (!spec.isEmpty()) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(spec);
            }
            // Stored rows are marked existing so their watcher writes edits back. Remark and
            // operator are kept so the update can pass them on unchanged.
            TakeItem ti = new TakeItem(lid, mid, name, sb.toString(), unit, wh, sysQty, actualQty, true);
            ti.remark = remark;
            ti.operator = op;
            items.add(ti);
            if (opDefault.isEmpty()) opDefault = op;
            if (earliestTs == 0) earliestTs = ts;
            idx++;
        }
        cur.close();

        String whName = db.getWarehouseName(whId);
        tvBatchTitle.setText((whName.isEmpty() ? "未指定仓库" : whName) + " 盘点");
        tvBatchStatus.setText("进行中");
        // Falls back to the current time and the default operator when the rows supply none.
        tvBatchDate.setText((earliestTs > 0 ? Ui.fmtTime(earliestTs) : Ui.fmtTime(System.currentTimeMillis()))
                + " · " + (opDefault.isEmpty() ? AuthKit.defaultOperator(this) : opDefault));

        // The total difference is read from the database rather than summed from items.
        double totalDiff = db.getStocktakeGroupDiff(batchId);
        tvBatchSummary.setText("共 " + idx + " 项 · 差异合计 " + formatQty(totalDiff));

        refreshList();
    }

    /**
     * Deletion and closing run only inside the confirm callback of Ui.confirmDeleteWithPassword;
     * dismissing the prompt leaves the batch in place.
     */
    private void deleteBatch() {
        Ui.confirmDeleteWithPassword(this, "删除盘点单",
                "删除后会撤销该盘点单对所有物资的库存校准，确定继续？",
                () -> {
                    db.deleteStocktakeGroup(batchId);
                    finish();
                });
    }

    /**
     * The adapter is created on first use; later calls only notify it, since it reads items
     * directly.
     */
    private void refreshList() {
        if (adapter == null) {
            adapter = new TakeItemAdapter();
            lv.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /** 实时保存已有项的实盘数修改 */
    private void saveItemRealtime(TakeItem ti) {
        String operator = etOperator.getText().toString().trim();
        // Operator precedence: the typed operator first, then the row's stored operator, then the
        // default operator.
        String opName = operator.isEmpty() ? (ti.operator.isEmpty() ? AuthKit.defaultOperator(this) : ti.operator) : operator;
        // Only rows with a stored ledger id are updated; afterwards the summary is reloaded from
        // the database.
        if (ti.ledgerId > 0) {
            db.updateStocktakeItem(ti.ledgerId, ti.actualQty, ti.remark, opName);
            refreshBatchSummary();
        }
    }

    private void refreshBatchSummary() {
        // A new count has no stored batch to total, so the summary text is left as set by
        // updateModeUi.
        if (!editMode) return;
        double diff = db.getStocktakeGroupDiff(batchId);
        tvBatchSummary.setText("共 " + items.size() + " 项 · 差异合计 " + formatQty(diff));
    }

    private String formatQty(double q) {
        // Whole numbers print without decimals, and others print with one decimal in the CHINA
        // locale: 3.0 gives "3", 2.34 gives "2.3", -1.0 gives "-1".
        if (q == (long) q) return String.valueOf((long) q);
        return String.format(Locale.CHINA, "%.1f", q);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Caches a row's views so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView tvName;
        TextView tvCode;
        TextView tvSystem;
        EditText etActual;
        TextView tvDiff;
    }

    private class TakeItemAdapter extends BaseAdapter {
        public int getCount() { return items.size(); }
        public TakeItem getItem(int pos) { return items.get(pos); }
        /**
         * The id is the position, so ids do not stay with a material across reloads.
         */
        public long getItemId(int pos) { return pos; }

        public View getView(int pos, View convert, ViewGroup parent) {
            ViewHolder h;
            if (convert == null) {
                convert = LayoutInflater.from(StocktakeActivity.this)
                        .inflate(R.layout.row_take_item, parent, false);
                h = new ViewHolder();
                h.tvName = (TextView) convert.findViewById(R.id.tvMaterialName);
                h.tvCode = (TextView) convert.findViewById(R.id.tvMaterialCode);
                h.tvSystem = (TextView) convert.findViewById(R.id.tvSystemQty);
                h.etActual = (EditText) convert.findViewById(R.id.etActualQty);
                h.tvDiff = (TextView) convert.findViewById(R.id.tvDiff);
                convert.setTag(h);
            } else {
                h = (ViewHolder) convert.getTag();
            }

            final TakeItem ti = getItem(pos);
            h.tvName.setText(ti.name);
            // 列表副标题显示规格/类型，或者全仓/多仓模式下显示涉及的仓库
            if (takeMode != MODE_SINGLE && ti.warehouseIds != null && !ti.warehouseIds.isEmpty()) {
                // Warehouse names are joined with 、 in the order the material was first found in
                // each.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < ti.warehouseIds.size(); i++) {
                    if (i > 0) sb.append("、");
                    sb.append(db.getWarehouseName(ti.warehouseIds.get(i)));
                }
                h.tvCode.setText(sb.toString());
            } else {
                // spec holds the combined code and spec string built at load time, so this shows
                // code, spec, both, or "-" when both were empty.
                h.tvCode.setText(ti.spec.isEmpty() ? "-" : ti.spec);
            }
            // The unit is appended to the name in full-width brackets; the plain name set above
            // stays when there is no unit.
            if (ti.unit != null && !ti.unit.isEmpty()) h.tvName.setText(ti.name + "（" + ti.unit + "）");
            final String unitText = ti.unit == null ? "" : ti.unit;
            h.tvSystem.setText(formatQty(ti.systemQty) + (unitText.isEmpty() ? "" : unitText));

            // 复用的行上先移除旧监听，避免 setText 改写上一个物资
            TextWatcher qtyWatcher = (TextWatcher) h.etActual.getTag(R.id.etActualQty);
            if (qtyWatcher != null) h.etActual.removeTextChangedListener(qtyWatcher);

            // This must run after the old watcher is removed and before the new one is added
            // below. Otherwise just drawing a row would set changed on its item and, in edit mode,
            // write it back to the database.
            h.etActual.setText(formatQty(ti.actualQty));

            // Nonnegative diffs get an explicit "+", and negatives already carry "-" from
            // formatQty. Zero shows "+0" in the neutral colour, and any nonzero diff is red.
            double diff = ti.actualQty - ti.systemQty;
            h.tvDiff.setText((diff >= 0 ? "+" : "") + formatQty(diff) + (unitText.isEmpty() ? "" : unitText));
            h.tvDiff.setTextColor(getResources().getColor(
                    diff == 0 ? R.color.text_secondary : R.color.red));

            final ViewHolder fh = h;
            // 点击实盘数输入框时展开设置区（仅新建模式）
            h.etActual.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // The refresh is repeated 150 ms after focus because the layout listener
                        // reacts only when the keyboard state flips. Without it, moving focus
                        // between fields while the keyboard stays up would not hide or show the
                        // setting area.
                        v.postDelayed(new Runnable() {
                            public void run() { refreshSettingArea(); }
                        }, 150);
                    }
                }
            });

            TextWatcher newWatcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    double val = 0;
                    // Text that does not parse, including an empty field, counts as 0 and still
                    // marks the row changed, so clearing a field records a count of 0.
                    try { val = Double.parseDouble(s.toString().trim()); } catch (Exception e) {}
                    ti.actualQty = val;
                    ti.changed = true;
                    double d = ti.actualQty - ti.systemQty;
                    fh.tvDiff.setText((d >= 0 ? "+" : "") + formatQty(d)
                            + (unitText.isEmpty() ? "" : unitText));
                    fh.tvDiff.setTextColor(getResources().getColor(
                            d == 0 ? R.color.text_secondary : R.color.red));
                    // 已有项实时保存
                    if (editMode && ti.existing) {
                        saveItemRealtime(ti);
                    }
                }
            };
            h.etActual.addTextChangedListener(newWatcher);
            // The watcher is stored under the field's own id as the tag key, so the next getView
            // on this recycled row can find and remove it.
            h.etActual.setTag(R.id.etActualQty, newWatcher);

            return convert;
        }
    }
}
