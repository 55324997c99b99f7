/*
 * A search screen whose behaviour is chosen by the "mode" intent extra, which defaults to
 * material. onCreate builds the layout in code. Every edit of the query box or location box, every
 * warehouse pick and every onResume calls refresh. refresh rebuilds rows and warnFlags from a
 * DatabaseHelper cursor chosen by mode, then notifies the adapter, which reads both lists by the
 * same index. A tap opens a history or detail dialog, and a long press in material, inventory and
 * warn modes offers edit, delete and jumps to other activities. In inventory mode a row id is a
 * stock record id, mapped to a material id through getMaterialIdByStock before any material
 * action.
 */
package com.gartedor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SearchActivity extends Activity {
    private DatabaseHelper db;
    private EditText etLoc, etNote;
    private ListView lv;
    /**
     * The adapter is built on this same list, so refresh clears and refills it in place rather
     * than replacing it.
     */
    private final List<Ui.Row> rows = new ArrayList<>();
    /**
     * Kept parallel to rows: entry i decides whether row i gets the pale red background. Only the
     * material, warn and inventory branches add entries, so other modes leave it empty.
     */
    private final List<Boolean> warnFlags = new ArrayList<>();
    private android.widget.ArrayAdapter<Ui.Row> adapter;
    /**
     * Picks the title, the hint, the query branch in refresh and which tap and long-press actions
     * apply.
     */
    private String mode = "";
    private String curQuery = "";
    /**
     * 0 means all warehouses, the first spinner entry; otherwise it holds the selected warehouse
     * id passed to the material and inventory queries.
     */
    private long selWhId = 0;
    private Spinner spWh;
    /**
     * Passed to getStockCursor together with locKeyword in inventory mode.
     */
    private String noteKeyword = "";
    /**
     * Filled from the location box on each edit and used by the material and inventory queries.
     */
    private String locKeyword = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = DatabaseHelper.get(this);
        mode = getIntent().getStringExtra("mode");
        // A missing extra falls back to material mode, matching the default title and hint.
        if (mode == null) mode = "material";

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16, 16, 16, 16);

        TextView tv = new TextView(this);
        tv.setText(titleFor(mode)); tv.setTextSize(20);
        root.addView(tv);

        EditText etQ = new EditText(this);
        etQ.setHint(hintFor(mode));
        etQ.setPadding(0, 8, 0, 8);
        root.addView(etQ);

        // 仓库选择器（仅库存查询/按物资查询）
        if ("inventory".equals(mode) || "material".equals(mode)) {
            // Only these two modes create spWh and etNote; they stay null otherwise, and nothing
            // outside this block touches them.
            spWh = new Spinner(this);
            final java.util.List<String> whN = new java.util.ArrayList<>();
            final java.util.List<Long> whIds = new java.util.ArrayList<>();
            // whN and whIds are filled in step, so a spinner position indexes whIds directly;
            // position 0 is the all-warehouses entry with id 0.
            whN.add("全部仓库"); whIds.add(0L);
            Cursor wh = db.getAllWarehouses();
            // Column 0 is the warehouse id and column 1 its name; a null name becomes empty text
            // so the entry still keeps its place in both lists.
            while (wh.moveToNext()) { whIds.add(wh.getLong(0)); whN.add(wh.getString(1) == null ? "" : wh.getString(1)); }
            wh.close();
            android.widget.ArrayAdapter<String> wad = new android.widget.ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, whN);
            wad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spWh.setAdapter(wad);
            spWh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> p, android.view.View v, int pos, long id) {
                    // Each selection stores the warehouse id and reloads the list with that
                    // filter.
                    selWhId = whIds.get(pos); refresh();
                }
                public void onNothingSelected(AdapterView<?> p) {}
            });
            root.addView(spWh);

            // 二级筛选：物资位置（关键字搜索，非精确）
            etNote = new EditText(this); etNote.setHint("位置筛选（二级：物资位置关键字）");
            etNote.setPadding(0, 8, 0, 8);
            etNote.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {}
                public void afterTextChanged(Editable s) {
                    // The keyword is a substring filter, not an exact match, and each keystroke
                    // re-runs the query.
                    locKeyword = s.toString(); refresh();
                }
            });
            root.addView(etNote);
        }

        lv = new ListView(this);
        lv.setScrollbarFadingEnabled(false);
        root.addView(lv);
        setContentView(root);
        Ui.wrapWithToolbar(this, "搜索查询");

        // getView binds both text lines itself, so t2 is filled as well as t1; a null l2 is shown
        // as empty text.
        adapter = new android.widget.ArrayAdapter<Ui.Row>(this, R.layout.row_two, R.id.t1, rows) {
            @Override public android.view.View getView(int i, android.view.View cv, android.view.ViewGroup parent) {
                android.view.View v = cv;
                if (v == null) v = LayoutInflater.from(getContext()).inflate(R.layout.row_two, parent, false);
                // The background is set on every bind, including transparent, because a
                // recycled view keeps the previous row's colour. The size check covers modes that
                // add no warnFlags.
                Ui.Row r = getItem(i);
                ((TextView) v.findViewById(R.id.t1)).setText(r.l1);
                ((TextView) v.findViewById(R.id.t2)).setText(r.l2 == null ? "" : r.l2);
                // 预警亮显：低于预警值淡红
                v.setBackgroundColor(i < warnFlags.size() && warnFlags.get(i) ? Color.parseColor("#FEE2E2") : Color.TRANSPARENT);
                return v;
            }
        };
        lv.setAdapter(adapter);
        // Taps read rows by position, which works because the adapter shows exactly this list.
        lv.setOnItemClickListener((a, v, pos, id) -> onRowClick(rows.get(pos)));
        // Returning true consumes the long press, so no ordinary tap follows it.
        lv.setOnItemLongClickListener((p, v, pos, id) -> { onRowLongPress(rows.get(pos)); return true; });

        etQ.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                curQuery = s.toString(); refresh();
            }
        });
        // Fills the list for the first time; onResume reloads it again whenever the screen comes
        // back into view.
        refresh();
    }

    /**
     * Reloading here shows changes made in the edit, movement or delete flows started from the
     * long-press menu.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    /**
     * Any unrecognised mode gets the material title.
     */
    private String titleFor(String m) {
        if ("recipient".equals(m)) return "领用人搜索查询";
        if ("unit".equals(m)) return "领用单位搜索查询";
        if ("inventory".equals(m)) return "库存搜索查询";
        if ("ledger".equals(m)) return "台账搜索查询";
        if ("warn".equals(m)) return "库存预警物资查询";
        if ("recipient_stats".equals(m)) return "领用统计（按领用人）";
        return "物资搜索查询";
    }
    /**
     * Any unrecognised mode gets the material hint.
     */
    private String hintFor(String m) {
        if ("recipient".equals(m)) return "输入领用人姓名";
        if ("unit".equals(m)) return "输入领用单位";
        if ("inventory".equals(m)) return "输入物资/仓库/规格";
        if ("ledger".equals(m)) return "输入关键词";
        if ("warn".equals(m)) return "预警物资（实时库存≤预警值）";
        if ("recipient_stats".equals(m)) return "按领用人/单位关键字筛选";
        return "输入物资名称/编码/规格";
    }

    /**
     * Rebuilds the whole list each time: it clears both lists, reads one cursor chosen by mode,
     * closes it and notifies the adapter. A mode that matches no branch leaves c null and the list
     * empty.
     */
    private void refresh() {
        rows.clear();
        warnFlags.clear();
        Cursor c = null;
        if ("material".equals(mode)) {
            c = db.getTotalStockByMaterial(curQuery, selWhId, locKeyword);
            while (c.moveToNext()) {
                long mid = c.getLong(0);
                String nm = c.getString(1) == null ? "" : c.getString(1);
                String cd = c.getString(2) == null ? "" : c.getString(2);
                String sp = c.getString(3) == null ? "" : c.getString(3);
                String un = c.getString(4) == null ? "" : c.getString(4);
                double tot = c.getDouble(5);
                double warn = c.getDouble(6);
                // A warning needs a positive threshold and a total at or below it: total 5 with
                // threshold 5 warns, while threshold 0 never warns, so zero acts as no threshold.
                boolean isWarn = warn > 0 && tot <= warn;
                // 预警信息作为独立标识展示
                String warnStr = isWarn ? ("  ⚠库存预警(≤" + warn + (un.isEmpty() ? "" : un) + ")") : "";
                // The text "-" or an empty string means there is no distribution to show, and the
                // warehouse suffix is then dropped.
                String whText = db.getStockDistributionTextAsc(mid);
                String whStr = ("-".equals(whText) || whText.isEmpty()) ? "" : ("  仓库:" + whText);
                // The second line reads 库存 when one warehouse is selected and 总库存 for the
                // all-warehouses total.
                rows.add(new Ui.Row(mid,
                    (cd.isEmpty() ? "" : "[" + cd + "] ") + nm,
                    (sp.isEmpty() ? "" : "规格:" + sp + " ") + (selWhId > 0 ? "库存:" : "总库存:") + tot + (un.isEmpty() ? "" : un) + warnStr + whStr));
                warnFlags.add(isWarn);
            }
        } else if ("warn".equals(mode)) {
            // This query takes no arguments, so the text, warehouse and location filters have no
            // effect here. Its columns differ from the material query: id 0, code 1, name 2, spec
            // 3, unit 4, threshold 9, stock 11.
            c = db.getWarnMaterials();
            while (c.moveToNext()) {
                String cd = c.getString(1) == null ? "" : c.getString(1);
                String nm = c.getString(2) == null ? "" : c.getString(2);
                String sp = c.getString(3) == null ? "" : c.getString(3);
                String un = c.getString(4) == null ? "" : c.getString(4);
                double tot = c.getDouble(11);
                double warn = c.getDouble(9);
                // The shortfall is shown only when positive: stock 3 with threshold 10 gives 7.0,
                // and stock 10 with threshold 10 shows 0.0 because the ternary widens the 0 to
                // double.
                double gap = warn - tot;
                String warnStr = "  ⚠预警(库存" + tot + (un.isEmpty() ? "" : un) + " ≤ 预警值" + warn + (un.isEmpty() ? "" : un) + "，缺口" + (gap > 0 ? gap : 0) + (un.isEmpty() ? "" : un) + ")";
                String whText = db.getStockDistributionText(c.getLong(0));
                String whStr = ("-".equals(whText) || whText.isEmpty()) ? "" : ("  仓库:" + whText);
                rows.add(new Ui.Row(c.getLong(0),
                    (cd.isEmpty() ? "" : "[" + cd + "] ") + nm,
                    (sp.isEmpty() ? "" : "规格:" + sp + " ") + warnStr + whStr));
                // Every row in this mode is a warning row, so each one gets the red background.
                warnFlags.add(true);
            }
        } else if ("inventory".equals(mode)) {
            c = db.getStockCursor(curQuery, selWhId, noteKeyword, locKeyword);
            // Rows are first collected into InvRow objects so they can be sorted in memory; the
            // cursor order is not kept.
            java.util.List<InvRow> list = new java.util.ArrayList<>();
            while (c.moveToNext()) {
                InvRow r = new InvRow();
                r.id = c.getLong(0);
                r.name = c.getString(1) == null ? "" : c.getString(1);
                r.unit = c.getString(4) == null ? "" : c.getString(4);
                r.wh = c.getString(5) == null ? "" : c.getString(5);
                r.qty = c.getDouble(6);
                r.warn = c.getDouble(7);
                r.loc = c.getString(8) == null ? "" : c.getString(8);
                list.add(r);
            }
            // 按 仓库 → 位置 → 品名 自然排序
            Collections.sort(list, (a, b) -> {
                // The sort goes by warehouse, then location, then name, each through
                // Ui.naturalCompare; a later key is used only when the earlier keys compare equal.
                int x = Ui.naturalCompare(a.wh, b.wh);
                if (x != 0) return x;
                x = Ui.naturalCompare(a.loc, b.loc);
                if (x != 0) return x;
                return Ui.naturalCompare(a.name, b.name);
            });
            for (InvRow r : list) {
                // The same warning rule as material mode: a threshold above 0 and a quantity at or
                // below it.
                boolean isWarn = r.warn > 0 && r.qty <= r.warn;
                String locStr = r.loc.isEmpty() ? "" : ("  位置:" + r.loc);
                // 预警信息作为独立标识
                String warnStr = isWarn ? ("  ⚠库存预警(≤" + r.warn + (r.unit.isEmpty() ? "" : r.unit) + ")") : "";
                // The row id is the stock record id from column 0, which the tap, edit, delete and
                // jump actions later convert or delete by.
                rows.add(new Ui.Row(r.id, r.name + " @ " + r.wh,
                    "库存:" + r.qty + (r.unit.isEmpty() ? "" : " " + r.unit) + locStr + warnStr));
                warnFlags.add(isWarn);
            }
        } else if ("recipient".equals(mode)) {
            // Aggregate rows get id -1, which onRowClick uses to open the detail dialog by the
            // name stored in l1.
            c = db.getDistinctRecipients(curQuery);
            while (c.moveToNext()) {
                String rn = c.getString(0);
                int cnt = c.getInt(1);
                double qty = c.getDouble(2);
                rows.add(new Ui.Row(-1, rn, "领用笔数:" + cnt + "  累计数量:" + qty));
            }
        } else if ("unit".equals(mode)) {
            c = db.getDistinctUnits(curQuery);
            while (c.moveToNext()) {
                String rn = c.getString(0);
                int cnt = c.getInt(1);
                double qty = c.getDouble(2);
                rows.add(new Ui.Row(-1, rn, "领用笔数:" + cnt + "  累计数量:" + qty));
            }
        } else if ("ledger".equals(mode)) {
            // Ledger rows keep the ledger id, but onRowClick has no ledger branch, so tapping them
            // does nothing.
            c = db.getLedgerCursor(curQuery, "");
            while (c.moveToNext()) {
                String type = c.getString(1);
                String mn = c.getString(2);
                String un = c.getString(4) == null ? "" : c.getString(4);
                double q = c.getDouble(7);
                long ts = c.getLong(12);
                rows.add(new Ui.Row(c.getLong(0),
                    typeLabel(type) + " " + mn + " " + q + (un.isEmpty() ? "" : un),
                    Ui.fmtTs(ts)));
            }
        } else if ("recipient_stats".equals(mode)) {
            // Filtering happens here in Java, not in SQL: a row is kept when the trimmed query is
            // a case-sensitive substring of the name or the unit. An empty query keeps every row,
            // since any string contains "".
            c = db.getRecipientStats();
            int idx = 0;
            while (c.moveToNext()) {
                String rname = c.getString(0) == null ? "" : c.getString(0);
                String runit = c.getString(1) == null ? "" : c.getString(1);
                // 按领用人/单位关键字筛选
                if (!rname.contains(curQuery.trim()) && !runit.contains(curQuery.trim())) continue;
                // idx counts only the rows kept, so the numbering stays 1, 2, 3… after filtering.
                idx++;
                double rqty = c.getDouble(2);
                int rcnt = c.getInt(3);
                String l1 = idx + ". " + rname + (runit.isEmpty() ? "" : "（" + runit + "）");
                String l2 = "累计领用:" + fmtQty(rqty) + (runit.isEmpty() ? "" : " " + runit)
                        + "  笔数:" + rcnt;
                Ui.Row row = new Ui.Row(-1, l1, l2);
                // tag holds the bare name because l1 carries the number prefix and the unit, and
                // the detail query needs an exact recipient match.
                row.tag = rname;
                rows.add(row);
            }
            // The placeholder has id -1 and no tag, so the tap check on tag != null ignores it.
            if (idx == 0) {
                rows.add(new Ui.Row(-1, "暂无领用记录", "出库/领用单据中尚未登记领用人"));
            }
        }
        // c is null only when no mode branch ran.
        if (c != null) c.close();
        adapter.notifyDataSetChanged();
    }

    /**
     * Dispatch uses the mode plus the sign of the row id: negative ids are aggregate rows keyed by
     * name, positive ids are material or stock rows.
     */
    private void onRowClick(Ui.Row r) {
        if ("recipient".equals(mode) && r.id < 0) {
            showRecipientDetail(r.l1);
        } else if ("unit".equals(mode) && r.id < 0) {
            showUnitDetail(r.l1);
        } else if ("recipient_stats".equals(mode) && r.id < 0 && r.tag != null) {
            showRecipientDetail(r.tag);
        } else if ("material".equals(mode) && r.id > 0) {
            showMaterialReceiveHistory(r.id, r.l1);
        } else if ("warn".equals(mode) && r.id > 0) {
            showMaterialReceiveHistory(r.id, r.l1);
        } else if ("inventory".equals(mode) && r.id > 0) {
            // A stock id that maps to no material, returning 0 or less, makes the tap do nothing.
            long mid = db.getMaterialIdByStock(r.id);
            if (mid > 0) showMaterialReceiveHistory(mid, r.l1);
        }
    }

    /** 长按：对该物资弹出操作菜单（编辑、删除、跳转各功能面板） */
    private void onRowLongPress(Ui.Row r) {
        // Long presses act only in modes whose rows are materials or stock records, and only on
        // rows with a positive id.
        if (!"material".equals(mode) && !"inventory".equals(mode) && !"warn".equals(mode)) return;
        if (r.id <= 0) return;
        final String[] items = {"编辑", "删除", "⬇️ 入库", "⬆️ 出库", "🔄 物资调拨", "♻️ 废旧物资处理", "🔧 工具借还"};
        new android.app.AlertDialog.Builder(this)
            .setTitle("操作 · " + r.l1)
            .setItems(items, (d, w) -> {
                // The case numbers must stay in the same order as the items array.
                switch (w) {
                    case 0: doLongPressEdit(r); break;
                    case 1: doLongPressDelete(r); break;
                    case 2: doPortal("in", r); break;
                    case 3: doPortal("out", r); break;
                    case 4: doPortal("transfer", r); break;
                    case 5: doPortal("scrap", r); break;
                    case 6: doPortal("tool", r); break;
                }
            })
            .setNegativeButton("取消", null).show();
    }

    /** 直接跳转到对应功能面板，并传入该物资 */
    private void doPortal(String op, Ui.Row r) {
        // Inventory rows hold stock ids and are mapped to a material; the other modes already hold
        // the material id.
        long mid = "inventory".equals(mode) ? db.getMaterialIdByStock(r.id) : r.id;
        if (mid <= 0) { toast("未找到对应物资，无法跳转"); return; }
        Intent it;
        // Stock in and stock out share InOutActivity and are told apart by the type extra; each
        // target receives material_id.
        switch (op) {
            case "in": it = new Intent(this, InOutActivity.class); it.putExtra("type", "IN"); break;
            case "out": it = new Intent(this, InOutActivity.class); it.putExtra("type", "OUT"); break;
            case "transfer": it = new Intent(this, TransferActivity.class); break;
            case "scrap": it = new Intent(this, ScrapActivity.class); break;
            case "tool": it = new Intent(this, ToolLoanActivity.class); break;
            default: return;
        }
        it.putExtra("material_id", mid);
        startActivity(it);
    }

    /** 编辑：按行定位到具体物资并打开编辑页 */
    private void doLongPressEdit(Ui.Row r) {
        // Uses the same stock-to-material mapping as doPortal, so editing from an inventory row
        // opens the owning material.
        long mid = "inventory".equals(mode) ? db.getMaterialIdByStock(r.id) : r.id;
        if (mid <= 0) { toast("未找到对应物资，无法编辑"); return; }
        Intent i = new Intent(this, MaterialActivity.class);
        i.putExtra("editId", mid);
        startActivity(i);
    }

    /**
     * 长按删除（按查询类型区分含义）：
     * - 「按物资查询」「库存预警」：整个物资删除（先存回收站并记录审计，需密码）。
     * - 其他（库存搜索查询）：仅清除长按行对应的「仓库库存记录」，同样需输入密码。
     */
    private void doLongPressDelete(Ui.Row r) {
        // The order matters: the material is copied to the trash and the audit entry written
        // before deleteMaterial removes the data.
        if ("material".equals(mode) || "warn".equals(mode)) {
            Ui.confirmDeleteWithPassword(this, "删除物资",
                "将同时删除该物资的全部仓库库存、台账与调整记录（不可恢复，已存回收站）。确定删除？", () -> {
                String op = AuthKit.username(this);
                db.trashMaterial(r.id, op);
                db.logAudit(op, "删除物资", "");
                db.deleteMaterial(r.id);
                refresh(); toast("已删除物资");
            });
        } else {
            Ui.confirmDeleteWithPassword(this, "清除库存记录",
                "将清除【" + r.l1 + "】所在的这条仓库库存记录（数量归零）；\n物资本体、其他仓库库存与台账历史均保留。请输入删除密码确认。", () -> {
                // Here r.id is the stock record id, so only that warehouse's record is cleared.
                db.deleteStockRecord(r.id);
                refresh(); toast("已清除该仓库库存记录");
            });
        }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /** 展示该物资的领取（出库/领用）记录 */
    private void showMaterialReceiveHistory(long materialId, String matName) {
        // Columns used: 1 time, 2 quantity, 3 unit, 4 recipient, 5 recipient unit, 6 handler, 7
        // reason, 8 warehouse.
        Cursor cur = db.getMaterialOutHistory(materialId);
        android.widget.LinearLayout wrap = new android.widget.LinearLayout(this);
        wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
        wrap.setPadding(dp(12), dp(8), dp(12), dp(8));
        int idx = 0;
        // moveToFirst detects the empty case, and the do-while then reads the first row before
        // advancing, so no row is skipped.
        if (!cur.moveToFirst()) {
            TextView tv = new TextView(this);
            tv.setText("该物资暂无领取（出库/领用）记录");
            tv.setTextSize(15); wrap.addView(tv);
        } else {
            do {
                idx++;
                long ts = cur.getLong(1);
                double q = cur.getDouble(2);
                String unit = cur.getString(3) == null ? "" : cur.getString(3);
                String recip = cur.getString(4) == null ? "" : cur.getString(4);
                String runit = cur.getString(5) == null ? "" : cur.getString(5);
                String handler = cur.getString(6) == null ? "" : cur.getString(6);
                String reason = cur.getString(7) == null ? "" : cur.getString(7);
                String wh = cur.getString(8) == null ? "" : cur.getString(8);
                android.widget.LinearLayout item = new android.widget.LinearLayout(this);
                item.setOrientation(android.widget.LinearLayout.VERTICAL);
                item.setPadding(0, dp(6), 0, dp(6));
                // idx starts at 1, so the 2nd, 4th and later even entries get the light
                // background.
                if (idx % 2 == 0) item.setBackgroundColor(Color.parseColor("#F1F5F9")); // 偶数行底色
                addLine(item, "领用人：" + (recip.isEmpty() ? "(未填)" : recip) + (runit.isEmpty() ? "" : "　单位：" + runit));
                // A timestamp of 0 or less is shown as unknown instead of being formatted.
                addLine(item, "日期：" + (ts > 0 ? Ui.fmtTs(ts) : "(未知)"));
                StringBuilder sb = new StringBuilder();
                sb.append("数量：").append(fmtQty(q)).append(unit.isEmpty() ? "" : unit);
                if (!wh.isEmpty()) sb.append("　仓库：").append(wh);
                if (!reason.isEmpty()) sb.append("　事由：").append(reason);
                if (!handler.isEmpty()) sb.append("　经手：").append(handler);
                addLine(item, sb.toString());
                wrap.addView(item);
            } while (cur.moveToNext());
        }
        cur.close();
        // The list sits in a ScrollView so a long history can scroll inside the dialog.
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.setScrollbarFadingEnabled(false); sv.addView(wrap);
        new AlertDialog.Builder(this).setTitle("领取记录 · " + matName)
            .setView(sv).setPositiveButton("关闭", null).show();
    }

    private void addLine(android.widget.LinearLayout p, String text) {
        TextView tv = new TextView(this);
        tv.setText(text); tv.setTextSize(14); tv.setPadding(0, 2, 0, 2); p.addView(tv);
    }

    /**
     * Whole numbers print with no decimals, so 3.0 gives "3"; others get two decimals, so 2.5
     * gives "2.50". Locale.CHINA keeps a dot as the decimal separator.
     */
    private String fmtQty(double q) {
        long l = (long) q;
        return q == l ? String.valueOf(l) : String.format(Locale.CHINA, "%.2f", q);
    }

    /**
     * Converts dp to pixels and truncates: dp(12) on a 2.0 density screen gives 24.
     */
    private int dp(int d) { return (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, d, getResources().getDisplayMetrics()); }

    /**
     * Unknown type codes are shown as they are, and null becomes an empty string.
     */
    private String typeLabel(String t) {
        if ("IN".equals(t)) return "入库";
        if ("OUT".equals(t)) return "出库";
        if ("TRANSFER".equals(t)) return "调拨";
        if ("SCRAP".equals(t)) return "报废";
        if ("STOCKTAKE".equals(t)) return "盘点";
        return t == null ? "" : t;
    }

    /** 展示某领用人的领用详情 */
    private void showRecipientDetail(String recipientName) {
        // The recipient name is bound as a query parameter. The query returns up to 50 rows, but
        // the loop below stops after 30.
        Cursor cur = db.getReadableDatabase().rawQuery(
            "SELECT l.type, l.material_name, l.qty, l.ts, l.unit FROM ledger l WHERE l.recipient=? ORDER BY l.ts DESC, l._id DESC LIMIT 50",
            new String[]{ recipientName });
        StringBuilder sb = new StringBuilder("领用人【" + recipientName + "】近期记录:\n");
        int n = 0;
        while (cur.moveToNext() && n < 30) {
            String u = cur.getString(4) == null ? "" : cur.getString(4);
            sb.append("· ").append(typeLabel(cur.getString(0))).append(" ").append(cur.getString(1))
              .append(" x").append(fmtQty(cur.getDouble(2))).append(u.isEmpty() ? "" : u)
              .append("  ").append(Ui.fmtDate(cur.getLong(3))).append("\n");
            n++;
        }
        cur.close();
        new AlertDialog.Builder(this).setTitle(recipientName).setMessage(sb.toString())
            .setPositiveButton("关闭", null).show();
    }

    /** 展示某领用单位的领用详情 */
    private void showUnitDetail(String unitName) {
        // The same pattern as showRecipientDetail, but matched on recipient_unit; each line starts
        // with the recipient instead of the movement type.
        Cursor cur = db.getReadableDatabase().rawQuery(
            "SELECT l.recipient, l.material_name, l.qty, l.ts, l.unit FROM ledger l WHERE l.recipient_unit=? ORDER BY l.ts DESC, l._id DESC LIMIT 50",
            new String[]{ unitName });
        StringBuilder sb = new StringBuilder("领用单位【" + unitName + "】近期记录:\n");
        int n = 0;
        while (cur.moveToNext() && n < 30) {
            String u = cur.getString(4) == null ? "" : cur.getString(4);
            sb.append("· ").append(cur.getString(0)).append(" ").append(cur.getString(1))
              .append(" x").append(fmtQty(cur.getDouble(2))).append(u.isEmpty() ? "" : u)
              .append("  ").append(Ui.fmtDate(cur.getLong(3))).append("\n");
            n++;
        }
        cur.close();
        new AlertDialog.Builder(this).setTitle(unitName).setMessage(sb.toString())
            .setPositiveButton("关闭", null).show();
    }

    /** 内部行结构（库存查询排序用） */
    private static class InvRow { long id; String name = "", unit = "", wh = "", loc = ""; double qty, warn; }
}
