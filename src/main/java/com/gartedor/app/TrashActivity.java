/*
 * Lists trash entries from DatabaseHelper, each with restore and permanent-delete buttons, plus a
 * clear-all button when any exist. build clears and recreates the whole view, and it runs after
 * every restore, delete or clear so the count and rows match the database. Permanent deletion and
 * clearing go through Ui.confirmDeleteWithPassword, and the database call, audit entry, rebuild
 * and toast run only in its callback. Restore acts immediately and toasts the message restoreTrash
 * returns.
 */
package com.gartedor.app;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** 回收站：查看被删除的物资/台账，可还原或彻底删除（彻底删除与清空需密码确认）。 */
public class TrashActivity extends Activity {
    private DatabaseHelper db; private LinearLayout body;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); db = DatabaseHelper.get(this);
        ScrollView sv = new ScrollView(this); sv.setScrollbarFadingEnabled(false);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(20, 20, 20, 20);
        sv.addView(body); setContentView(sv);
        Ui.wrapWithToolbar(this, "回收站"); build();
    }

    private void build() {
        body.removeAllViews();
        // This first cursor only supplies the count for the tip and the clear-all button; the rows
        // come from a second query below.
        Cursor c = db.getTrashCursor(); int n = c.getCount(); c.close();
        TextView tip = new TextView(this); tip.setTextSize(13); tip.setTextColor(0xFF888888); tip.setPadding(0,0,0,12);
        tip.setText("删除的物资 / 台账会先存入回收站（共 "+n+" 条）。还原后台账会回到列表中；台账的库存影响请在台账页核对。「彻底删除」后不可恢复。");
        body.addView(tip);

        if (n > 0) {
            Button purgeAll = new Button(this); purgeAll.setText("🔥 清空回收站");
            purgeAll.setOnClickListener(v -> Ui.confirmDeleteWithPassword(this, "清空回收站",
                "将永久删除 "+n+" 条记录，不可恢复。确定继续？", () -> { db.clearTrash(); db.logAudit(AuthKit.username(this), "清空回收站", n+" 条"); build(); toast("回收站已清空"); }));
            body.addView(purgeAll);
        }

        Cursor t = db.getTrashCursor();
        if (t.getCount() == 0) { TextView e = new TextView(this); e.setText("回收站是空的。"); e.setTextColor(0xFF888888); e.setPadding(0,12,0,8); body.addView(e); }
        while (t.moveToNext()) {
            long id = t.getLong(0);
            // Columns used: 0 id, 1 type, 3 name, 5 user name, 6 deletion time. Null columns
            // become "" or 0.
            String type = t.isNull(1)?"":t.getString(1), name = t.isNull(3)?"":t.getString(3),
                   userName = t.isNull(5)?"":t.getString(5); long ts = t.isNull(6)?0:t.getLong(6);
            // Known types get an icon label; any other type value is shown as is.
            String tl = "material".equals(type)?"📦 物资":"ledger".equals(type)?"📋 台账":type;

            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(0,10,0,6);
            TextView info = new TextView(this); info.setTextSize(14);
            info.setText(tl+"　"+name+"\n    删除于 "+Ui.fmtDate(ts)+(userName.isEmpty()?"":" · "+userName)); row.addView(info);
            LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL);
            Button bR = new Button(this); bR.setText("还原");
            // Restore has no confirmation step; the toast shows whatever text restoreTrash
            // returns.
            bR.setOnClickListener(v -> { String r = db.restoreTrash(id); db.logAudit(AuthKit.username(this), "还原回收站条目", name); build(); toast(r); });
            // Zero width with weight 1 on both buttons splits the bar into two equal halves.
            bR.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); bar.addView(bR);
            Button bP = new Button(this); bP.setText("彻底删除");
            bP.setOnClickListener(v -> Ui.confirmDeleteWithPassword(this, "彻底删除", "将永久删除且无法恢复，确定继续？",
                () -> { db.deleteTrash(id); db.logAudit(AuthKit.username(this), "彻底删除条目", name); build(); toast("已永久删除"); }));
            bP.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); bar.addView(bP);
            row.addView(bar); body.addView(row);
        }
        t.close();
    }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
