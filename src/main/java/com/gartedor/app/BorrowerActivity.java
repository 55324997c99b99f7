/*
 * Lets the user maintain a list of name → unit pairs stored through DatabaseHelper. The screen is
 * built entirely in code: input fields, a save button, the list and a reset button in a scrolling
 * column. Every change reads the whole list with getBorrowers, builds a new list and writes it
 * back with setBorrowers, then refreshList redraws the rows. Edits from a row's dialog go through
 * the same addOrUpdate path as the top fields, and deleting or resetting first passes
 * Ui.confirmDeleteWithPassword.
 */
package com.gartedor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 领用人 / 单位对照录入页。
 */
public class BorrowerActivity extends Activity {

    private DatabaseHelper db;
    /**
     * Top input fields; editRow also uses them to hand dialog values to addOrUpdate.
     */
    private EditText etName;
    private EditText etUnit;
    /**
     * Container whose children refreshList removes and rebuilds on each change.
     */
    private LinearLayout listBox;

    /**
     * Converts dp to pixels for the current screen density; the int cast truncates, so 7 dp at
     * density 2.625 is 18.375 and becomes 18.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = DatabaseHelper.get(this);

        ScrollView sv = new ScrollView(this);
        sv.setScrollbarFadingEnabled(false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);
        sv.addView(root);

        TextView tip = new TextView(this);
        tip.setText("录入「姓名 → 单位」对照后，出库的领用人、工具借还的借用人输入该姓名时会自动带出对应单位。\n仅在该单位输入框为空时回填，回填后仍可手动修改。");
        tip.setTextSize(13);
        tip.setTextColor(0xFF666666);
        tip.setPadding(0, 0, 0, dp(10));
        root.addView(tip);

        TextView add = new TextView(this);
        add.setText("＋ 新增 / 修改对照");
        add.setTextSize(15);
        add.setTypeface(null, Typeface.BOLD);
        add.setPadding(0, 0, 0, dp(6));
        root.addView(add);

        etName = new EditText(this);
        etName.setHint("领用人姓名（如：张三）");
        etName.setSingleLine(true);
        etName.setInputType(InputType.TYPE_CLASS_TEXT);
        root.addView(etName);

        etUnit = new EditText(this);
        etUnit.setHint("对应单位（如：木工）");
        etUnit.setSingleLine(true);
        etUnit.setInputType(InputType.TYPE_CLASS_TEXT);
        root.addView(etUnit);

        Button save = new Button(this);
        save.setText("保存（同姓名则覆盖）");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        save.setLayoutParams(lp);
        // A null origin name means the save is keyed only on the typed name.
        save.setOnClickListener(v -> addOrUpdate(null));
        root.addView(save);

        TextView listTitle = new TextView(this);
        listTitle.setText("已录入对照");
        listTitle.setTextSize(15);
        listTitle.setTypeface(null, Typeface.BOLD);
        listTitle.setPadding(0, dp(18), 0, dp(6));
        root.addView(listTitle);

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(listBox);

        Button reset = new Button(this);
        reset.setText("↩ 恢复内置默认名单");
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(16);
        reset.setLayoutParams(rp);
        reset.setOnClickListener(v -> confirmReset());
        root.addView(reset);

        TextView resetHint = new TextView(this);
        resetHint.setText("恢复为出厂内置的 9 人对照（赵甲/钱乙/孙丙/李丁/周戊 → 87km，张三 → 木工，刘己 → 细木工，郑庚/冯辛 → 水电工），会覆盖当前录入内容。");
        resetHint.setTextSize(12);
        resetHint.setTextColor(0xFF888888);
        resetHint.setPadding(0, dp(6), 0, 0);
        root.addView(resetHint);

        setContentView(sv);
        Ui.wrapWithToolbar(this, "领用人 / 单位对照");
        // Fills the list once at start; later changes call refreshList themselves.
        refreshList();
    }

    /**
     * Validates the top fields, merges the pair into a fresh copy of the stored list and writes
     * the whole list back. originName is the old name when a row is being edited, and null for a
     * plain save.
     */
    private void addOrUpdate(String originName) {
        String name = etName.getText().toString().trim();
        String unit = etUnit.getText().toString().trim();
        if (name.isEmpty()) { toast("请填写领用人姓名"); return; }
        if (unit.isEmpty()) { toast("请填写对应单位"); return; }

        List<String[]> all = db.getBorrowers();
        List<String[]> out = new ArrayList<>();
        // When editing, the row's old name is matched so a rename replaces that row.
        String keyName = originName != null ? originName : name;
        boolean replaced = false;
        for (String[] s : all) {
            // Matching either name makes a rename onto an existing name merge. For example, with
            // [A→x, B→y], editing A to B with unit z gives [B→z]. The new pair takes the place of
            // the first match, and later matches are dropped.
            if (s[0].equals(keyName) || s[0].equals(name)) {
                if (!replaced) { out.add(new String[]{name, unit}); replaced = true; }
            } else {
                out.add(new String[]{s[0], s[1]});
            }
        }
        // A name not yet in the list is appended at the end.
        if (!replaced) out.add(new String[]{name, unit});
        db.setBorrowers(out);

        // Fields are cleared only after a successful save; a failed validation returns early and
        // leaves them filled.
        etName.setText("");
        etUnit.setText("");
        refreshList();
        toast("已保存：" + name + " → " + unit);
    }

    private void editRow(String name, String unit) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        box.setPadding(pad, dp(8), pad, 0);

        EditText eName = new EditText(this);
        eName.setHint("领用人姓名");
        eName.setText(name);
        eName.setSingleLine(true);
        box.addView(eName);

        EditText eUnit = new EditText(this);
        eUnit.setHint("对应单位");
        eUnit.setText(unit);
        eUnit.setSingleLine(true);
        box.addView(eUnit);

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("编辑对照")
                .setView(box)
                .setPositiveButton("保存", (d, w) -> {
                    // Dialog values are copied into the top fields so that addOrUpdate validates
                    // and saves them. If validation fails, the dialog has already closed and the
                    // values stay in the top fields.
                    etName.setText(eName.getText().toString().trim());
                    etUnit.setText(eUnit.getText().toString().trim());
                    // Passing the old name lets a rename replace the original row instead of
                    // adding a second one.
                    addOrUpdate(name);
                })
                .setNegativeButton("取消", null)
                .create();
        Ui.resizeOnKeyboard(dlg);
        dlg.show();
    }

    private void deleteRow(String name, String unit) {
        Ui.confirmDeleteWithPassword(this, "删除对照",
                "删除「" + name + " → " + unit + "」？\n删除后该姓名将不再自动带出对应单位。请输入删除密码确认。",
                () -> {
            List<String[]> all = db.getBorrowers();
            List<String[]> out = new ArrayList<>();
            // Removes every entry with this name; the unit is only used in the confirmation
            // message.
            for (String[] s : all) if (!s[0].equals(name)) out.add(new String[]{s[0], s[1]});
            db.setBorrowers(out);
            refreshList();
            toast("已删除");
        });
    }

    private void confirmReset() {
        Ui.confirmDeleteWithPassword(this, "恢复内置默认名单",
                "将覆盖当前录入的全部对照，恢复为出厂内置的 9 人名单。确定继续？请输入删除密码确认。",
                () -> {
            // The whole list is replaced with builtinBorrowers, and nothing of the current entries
            // is kept.
            db.setBorrowers(DatabaseHelper.builtinBorrowers());
            refreshList();
            toast("已恢复内置默认名单");
        });
    }

    private void refreshList() {
        // Rows are rebuilt from scratch on every call, so the view always shows the list as
        // stored.
        listBox.removeAllViews();
        List<String[]> list = db.getBorrowers();
        if (list.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("还没有录入。可在上方添加「姓名 → 单位」，例如 张三 → 木工。");
            empty.setTextSize(13);
            empty.setTextColor(0xFF888888);
            listBox.addView(empty);
            return;
        }
        for (String[] s : list) {
            // Final copies are captured by the row lambdas, so each row's edit and delete act on
            // its own pair.
            final String name = s[0];
            final String unit = s[1];
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(7), 0, dp(7));

            LinearLayout left = new LinearLayout(this);
            left.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 lets the text column take the remaining width, pushing edit
            // and delete to the right edge.
            left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView tn = new TextView(this);
            tn.setText(name);
            tn.setTextSize(15);
            tn.setTypeface(null, Typeface.BOLD);
            left.addView(tn);
            TextView tu = new TextView(this);
            // "-" stands in for an empty unit, which stored data can hold even though addOrUpdate
            // rejects empty units.
            tu.setText("单位：" + (unit.isEmpty() ? "-" : unit));
            tu.setTextSize(13);
            tu.setTextColor(0xFF666666);
            left.addView(tu);
            row.addView(left);

            TextView edit = new TextView(this);
            edit.setText("编辑");
            edit.setTextSize(14);
            edit.setTextColor(0xFF3B82F6);
            edit.setPadding(dp(8), dp(6), dp(8), dp(6));
            edit.setOnClickListener(v -> editRow(name, unit));
            row.addView(edit);

            TextView del = new TextView(this);
            del.setText("删除");
            del.setTextSize(14);
            del.setTextColor(0xFFDC2626);
            del.setPadding(dp(8), dp(6), 0, dp(6));
            del.setOnClickListener(v -> deleteRow(name, unit));
            row.addView(del);

            listBox.addView(row);
        }
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
