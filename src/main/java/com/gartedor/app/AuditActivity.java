/*
 * Shows the audit log as a scrollable list built entirely in code, with a keyword search and a CSV
 * export. build() clears the body and rebuilds every view. The search button stores its trimmed
 * text in kw and calls build() again. export() reads the same kw, so the file holds the same
 * filtered rows as the screen. Both read cursors from db.getAuditCursor, where columns 1 to 4 hold
 * the time, user, action and detail.
 */
package com.gartedor.app;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 操作日志（审计日志）。
 * 展示谁（操作人）在什么时候对什么对象做了什么操作，支持搜索与导出 CSV。
 * 纯动态构建，无 xml 布局。
 */
public class AuditActivity extends Activity {

    private DatabaseHelper db;
    private LinearLayout body;
    /**
     * Current search keyword, shared by build() and export(); it outlives each rebuild because the
     * views holding it are thrown away.
     */
    private String kw = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // db must be set before build(), which queries it immediately.
        db = DatabaseHelper.get(this);

        ScrollView sv = new ScrollView(this);
        sv.setScrollbarFadingEnabled(false);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(20, 20, 20, 20);
        sv.addView(body);
        setContentView(sv);
        Ui.wrapWithToolbar(this, "操作日志");

        build();
    }

    private void build() {
        // Without this, every search would append a second copy of the whole screen below the
        // first.
        body.removeAllViews();

        // 顶部说明
        Cursor cAll = db.getAuditCursor("");
        // The header total comes from its own query with an empty keyword, not from kw, and that
        // cursor is closed right away.
        int total = cAll.getCount();
        cAll.close();
        TextView tip = new TextView(this);
        tip.setTextSize(13);
        tip.setTextColor(Color.GRAY);
        tip.setPadding(0, 0, 0, 10);
        tip.setText("共 " + total + " 条日志（最多保留最近 2000 条）。记录操作人、时间与对象。");
        body.addView(tip);

        // 搜索
        final EditText ed = new EditText(this);
        ed.setHint("搜索操作 / 对象 / 用户");
        // The EditText is recreated on every rebuild, so the last keyword is put back into it.
        ed.setText(kw);
        ed.setTextSize(14);
        ed.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(ed);
        Button btnSearch = new Button(this);
        btnSearch.setText("🔍 搜索");
        btnSearch.setOnClickListener(v -> {
            kw = ed.getText().toString().trim();
            build();
        });
        body.addView(btnSearch);

        // 导出
        Button btnOut = new Button(this);
        btnOut.setText("⬇️ 导出操作日志 CSV");
        btnOut.setOnClickListener(v -> export());
        body.addView(btnOut);

        Cursor c = db.getAuditCursor(kw);
        if (c.getCount() == 0) {
            TextView empty = new TextView(this);
            empty.setText("没有符合条件的日志。");
            empty.setTextColor(Color.GRAY);
            empty.setPadding(0, 12, 0, 8);
            body.addView(empty);
        }
        int shown = 0;
        // At most 300 rows become views; any further rows stay in the cursor and are closed
        // unread.
        while (c.moveToNext() && shown < 300) {
            // Null columns become 0 or an empty string, so the concatenation below never prints
            // the word null.
            long t = c.isNull(1) ? 0 : c.getLong(1);
            String who = c.isNull(2) ? "" : c.getString(2);
            String act = c.isNull(3) ? "" : c.getString(3);
            String det = c.isNull(4) ? "" : c.getString(4);
            TextView row = new TextView(this);
            row.setTextSize(14);
            row.setPadding(0, 6, 0, 6);
            row.setText("• " + act + (det.isEmpty() ? "" : "　" + det)
                    + "\n    " + (who.isEmpty() ? "—" : who) + " · " + Ui.fmtDate(t));
            body.addView(row);
            shown++;
        }
        c.close();
        // shown only reaches 300 when the loop stopped at the cap.
        if (shown == 300) {
            TextView more = new TextView(this);
            more.setText("（仅显示前 300 条，完整日志请导出 CSV）");
            more.setTextColor(Color.GRAY);
            more.setTextSize(12);
            body.addView(more);
        }
    }

    /** 导出操作日志 CSV（优先保存到 Download，失败时存私有目录） */
    private void export() {
        // Any failure while querying, encoding or writing ends in a toast that shows the exception
        // message.
        try {
            Cursor c = db.getAuditCursor(kw);
            if (c.getCount() == 0) {
                c.close();
                toast("暂无操作日志");
                return;
            }
            StringBuilder sb = new StringBuilder();
            // A UTF-8 byte order mark at the start lets spreadsheet programs detect the encoding
            // of the Chinese headers.
            sb.append('\ufeff');
            sb.append("时间,操作人,操作,对象/详情").append("\r\n");
            int n = 0;
            // Unlike build(), export has no 300-row cap and writes every matching row.
            while (c.moveToNext()) {
                long t = c.isNull(1) ? 0 : c.getLong(1);
                String who = c.isNull(2) ? "" : c.getString(2);
                String act = c.isNull(3) ? "" : c.getString(3);
                String det = c.isNull(4) ? "" : c.getString(4);
                sb.append(csvLine(new String[]{Ui.fmtDate(t), who, act, det})).append("\r\n");
                n++;
            }
            c.close();
            String fileName = "操作日志_" + ts() + ".csv";
            byte[] data = sb.toString().getBytes("UTF-8");
            // A null result from saveToDownloads is the failure signal; the same bytes are then
            // written to the app-specific Downloads directory.
            if (Ui.saveToDownloads(this, fileName, "text/csv", data) == null) {
                File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File file = new File(dir, fileName);
                // try-with-resources closes the stream even if the write throws.
                try (FileOutputStream fos = new FileOutputStream(file)) { fos.write(data); }
                toast("已存私有目录：" + file.getAbsolutePath());
            } else toast("已导出 " + n + " 条操作日志");
        } catch (Exception e) { toast("导出失败：" + e.getMessage()); }
    }

    /**
     * Joins cells with commas. A cell containing a comma, quote, CR or LF is wrapped in quotes and
     * its quotes are doubled, so a,"b" becomes "a,""b""". Null cells become empty.
     */
    private String csvLine(String[] cells) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) line.append(',');
            String v = cells[i] == null ? "" : cells[i];
            if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
                v = '"' + v.replace("\"", "\"\"") + '"';
            }
            line.append(v);
        }
        return line.toString();
    }

    private String ts() {
        // The name stamp is digits in date-then-time order, joined by an underscore, so exported
        // files sort by creation time.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
