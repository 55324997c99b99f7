/*
 * Lists warehouses from DatabaseHelper in a ListView and lets the user add, edit or delete them
 * through dialogs. refresh rebuilds the shared rows list from getAllWarehouses and notifies the
 * adapter, and each save or delete calls it afterwards. Tapping a row offers edit or a
 * password-confirmed delete. An editId intent extra opens that warehouse's form at once and closes
 * the screen once it is saved.
 */
package com.gartedor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class WarehouseActivity extends Activity {
	private DatabaseHelper db;
	/**
	 * -1 means the screen was opened normally. A non-negative value comes from the intent and
	 * makes saving that warehouse finish the activity.
	 */
	private long editId = -1;
	private ListView lv; private Ui.RowAdapter adapter; private final List<Ui.Row> rows = new ArrayList<>();

	@Override protected void onCreate(Bundle b) {
		super.onCreate(b);
		db = DatabaseHelper.get(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(16,16,16,16);
		TextView title = new TextView(this); title.setText("仓库管理（新增仓库）"); title.setTextSize(20); title.setPadding(0,0,0,12);
		layout.addView(title);
		Button add = new Button(this); add.setText("+ 新增仓库");
		add.setOnClickListener(v -> showForm(-1, null, null, null));
		layout.addView(add);
		lv = new ListView(this); lv.setScrollbarFadingEnabled(false);
		layout.addView(lv);
		setContentView(layout);
		Ui.wrapWithToolbar(this, "仓库管理");
		adapter = new Ui.RowAdapter(this, rows);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener((p,vv,i,id) -> showManage(rows.get(i).id));
		refresh();

		// 若携带 editId，则直接弹出该仓库的编辑表单
		editId = getIntent().getLongExtra("editId", -1);
		// If the id matches no warehouse, findWh returns three empty strings, so the form opens
		// blank but saving still calls updateWarehouse with that id.
		if (editId >= 0) { String[] s = findWh(editId); showForm(editId, s[0], s[1], s[2]); }
	}
	/**
	 * Columns are read by index: 0 id, 1 name, 2 location, 4 stock total. A null or empty location
	 * drops the location part of the subtitle.
	 */
	private void refresh() { rows.clear(); Cursor c = db.getAllWarehouses(); while (c.moveToNext()) { long id=c.getLong(0); String name=c.getString(1); String loc = c.getString(2); if (loc==null) loc=""; String sub = (loc.isEmpty()?"":("位置:"+loc+"  "))+"库存合计:"+c.getDouble(4); rows.add(new Ui.Row(id,name,sub)); } c.close(); adapter.notifyDataSetChanged(); }
	private void showManage(long id){ new AlertDialog.Builder(this).setTitle("操作").setItems(new String[]{"编辑","删除"},(d,w)->{ if(w==0){ String[] s=findWh(id); showForm(id,s[0],s[1],s[2]); } else confirmDelete(id); }).show(); }
	/**
	 * Scans every warehouse row for the id, and null location or note columns become empty
	 * strings.
	 */
	private String[] findWh(long id){ String[] r={"","",""}; Cursor c=db.getAllWarehouses(); while(c.moveToNext()) if(c.getLong(0)==id){ r[0]=c.getString(1); r[1]=c.getString(2)==null?"":c.getString(2); r[2]=c.getString(3)==null?"":c.getString(3); break; } c.close(); return r; }
	private void confirmDelete(long id){ Ui.confirmDeleteWithPassword(this,"删除仓库","将同时删除该仓库的库存记录，台账历史保留。确定删除？",()->{ db.deleteWarehouse(id); refresh(); }); }

	private void showForm(long id, String name, String location, String note) {
		// An empty name shows a toast and skips the save. A negative id inserts, otherwise the row
		// with that id is updated.
		Ui.formDialog(this, id<0?"新增仓库":"编辑仓库",
			new String[]{"仓库名称*","位置","备注"},
			new String[]{name, location, note},
			v -> { if (v[0].isEmpty()) { toast("名称不能为空"); return; } if (id<0) db.insertWarehouse(v[0],v[1],v[2]); else db.updateWarehouse(id,v[0],v[1],v[2]); refresh(); if (editId >= 0 && id==editId) finish(); });
	}
	private void toast(String s){ android.widget.Toast.makeText(this,s,Toast.LENGTH_SHORT).show(); }
}
