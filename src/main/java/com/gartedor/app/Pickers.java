/*
 * Fills Android Spinners with warehouse or material rows from DatabaseHelper cursors. Each method
 * builds a label list and an id list in the same order, so spinner position i maps to the returned
 * ids.get(i). Each method reads its cursor to the end, closes it, sets a simple ArrayAdapter on
 * the spinner, then returns the ids. The material-aware variants add a stock note to the label
 * when the quantity is above 1e-9. The ascending variant also preselects the first stocked row.
 */
package com.gartedor.app;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/** Spinner 填充工具（仓库/物料） */
public class Pickers {

    /**
     * Column 0 is the id and column 1 the label; callers look up the chosen row as
     * ids.get(sp.getSelectedItemPosition()).
     */
    public static List<Long> fillWarehouses(Context ctx, Spinner sp) {
        DatabaseHelper db = DatabaseHelper.get(ctx);
        List<String> names = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        Cursor c = db.getAllWarehouses();
        while (c.moveToNext()) { ids.add(c.getLong(0)); names.add(c.getString(1)); }
        c.close();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        return ids;
    }

    /** 领用用：仓库名后括号标注当前库存与单位 */
    public static List<Long> fillWarehousesForMaterial(Context ctx, Spinner sp, long materialId) {
        DatabaseHelper db = DatabaseHelper.get(ctx);
        // With materialId 0 or below, no unit lookup is made and the stock note shows the number
        // alone.
        String unit = (materialId > 0) ? db.getMaterialUnit(materialId) : "";
        List<String> names = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        Cursor c = db.getWarehousesStockFirst(materialId);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
            // A null name becomes "", so the label never reads "null（库存:…）".
            String nm = c.getString(1) == null ? "" : c.getString(1);
            double qty = c.getDouble(2);
            // The 1e-9 threshold treats zero or tiny floating residue as no stock, so that row
            // shows its bare name.
            if (qty > 1e-9) {
                // Whole quantities drop the decimal: 5.0 shows as "5", while 2.5 stays "2.5".
                String qs = (qty == (long) qty) ? String.valueOf((long) qty) : String.valueOf(qty);
                nm += "（库存:" + qs + (unit.isEmpty() ? "" : unit) + "）";
            }
            names.add(nm);
        }
        c.close();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        return ids;
    }

    /** 领用默认：仓库升序，自动选首个有库存仓库 */
    public static List<Long> fillWarehousesForMaterialAsc(Context ctx, Spinner sp, long materialId) {
        DatabaseHelper db = DatabaseHelper.get(ctx);
        String unit = (materialId > 0) ? db.getMaterialUnit(materialId) : "";
        List<String> names = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        // Holds the index of the first stocked row; -1 means none was found, and the spinner keeps
        // its default first position.
        int fallback = -1;
        Cursor c = db.getWarehousesAscForMaterial(materialId);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
            String nm = c.getString(1) == null ? "" : c.getString(1);
            double qty = c.getDouble(2);
            if (qty > 1e-9) {
                String qs = (qty == (long) qty) ? String.valueOf((long) qty) : String.valueOf(qty);
                nm += "（库存:" + qs + (unit.isEmpty() ? "" : unit) + "）";
                // The id was already added for this row, so ids.size() - 1 is this row's spinner
                // position.
                if (fallback < 0) fallback = ids.size() - 1;
            }
            names.add(nm);
        }
        c.close();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        // Selection is set only after the adapter is attached, because the spinner needs items to
        // select from.
        if (fallback >= 0) sp.setSelection(fallback);
        return ids;
    }

    public static List<Long> fillMaterials(Context ctx, Spinner sp) {
        DatabaseHelper db = DatabaseHelper.get(ctx);
        List<String> items = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        Cursor c = db.getAllMaterials(null);
        while (c.moveToNext()) {
            // Columns are 0 id, 1 code and 2 name; a null code becomes "".
            String code = c.getString(1) == null ? "" : c.getString(1);
            String name = c.getString(2);
            ids.add(c.getLong(0));
            // An empty code shows the name alone, with no leading space.
            items.add((code.isEmpty() ? "" : code + " ") + name);
        }
        c.close();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        return ids;
    }
}
