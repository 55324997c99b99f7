/*
 * Shows a searchable materials list and a dialog form for adding or editing a material, including
 * an optional photo. Each search keystroke and each resume rebuilds the list rows from a stock
 * query, marking rows whose stock is at or below their alert level. Tapping a row offers edit or
 * delete, and delete first calls the recycle-bin method. The form keeps the chosen photo as a data
 * URL in an in-memory holder that camera or gallery results update, and only the Save button
 * writes it to the database together with the other fields.
 */
package com.gartedor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 物资管理：物资列表（搜索、库存预警）。新增/编辑弹窗：名称、编码、规格、单位、类别、单价、库存预警值、默认仓库、位置、备注
 * + 物资照片（拍照/相册，压缩后以 dataURL 保存）。
 */
public class MaterialActivity extends Activity {
    private DatabaseHelper db;
    /**
     * Backing list for the adapter; list positions match rows indexes, so item clicks map to a
     * material id through this list.
     */
    private final List<Ui.Row> rows = new ArrayList<>();
    private Ui.RowAdapter adapter;
    private ListView lv;
    private String curQuery = "";
    /**
     * Read from the launching intent in onCreate; when it is 0 or more, the form opens at once and
     * cancelling or saving that form finishes the activity.
     */
    private long editId = -1; // 传 editId 则进入后直接编辑

    // 物资照片：当前弹窗里的照片 dataURL（取消不入库；保存生效）
    private String[] photoHolder = {""};
    private ImageView photoPreview;
    /**
     * Camera output target, kept between launching the camera and onActivityResult, where it
     * becomes the photo source.
     */
    private Uri photoTmpUri;

    private static final int REQ_PHOTO_PICK = 2201;
    private static final int REQ_PHOTO_TAKE = 2202;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = DatabaseHelper.get(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16,16,16,16);
        TextView title = new TextView(this); title.setText("物资管理（新增物资）"); title.setTextSize(20); root.addView(title);
        final EditText search = new EditText(this); search.setHint("搜索名称/编码/规格/类别"); search.setPadding(0,8,0,8); root.addView(search);
        Button add = new Button(this); add.setText("+ 新增物资"); add.setOnClickListener(v -> showForm(-1)); root.addView(add);
        lv = new ListView(this); lv.setScrollbarFadingEnabled(false); root.addView(lv);
        setContentView(root);
        Ui.wrapWithToolbar(this, "物资管理");
        adapter = new Ui.RowAdapter(this, rows);
        lv.setAdapter(adapter);
        // Position i indexes rows directly, so rows must stay in the same order as the adapter
        // shows them.
        lv.setOnItemClickListener((p,v,i,id)-> showManage(rows.get(i).id));
        search.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a){}
            public void onTextChanged(CharSequence s, int st, int bfr, int c){} 
            // Every text change re-runs the database query with the full current text; an empty
            // query is passed as an empty string.
            public void afterTextChanged(android.text.Editable s){ curQuery = s.toString(); refresh(); }
        });
        refresh();
        // Refresh runs before this, so the list is already filled behind a form opened straight
        // from the intent.
        editId = getIntent().getLongExtra("editId", -1);
        if (editId >= 0) showForm(editId);
    }
    @Override protected void onResume() { super.onResume(); refresh(); }

    private void refresh() {
        rows.clear();
        Cursor c = db.getMaterialsWithStock(curQuery);
        while (c.moveToNext()) {
            long id = c.getLong(0);
            String code = c.isNull(1) ? "" : c.getString(1);
            String name = c.getString(2);
            String spec  = c.isNull(3) ? "" : c.getString(3);
            String unit  = c.isNull(4) ? "" : c.getString(4);
            double price = c.getDouble(6);
            double stock = c.getDouble(9);
            double alert = c.getDouble(10);
            // An alert value of 0 or less turns the warning off; e.g. stock 3 with alert 5 is low,
            // and stock 3 with alert 0 is not.
            boolean low = alert > 0 && stock <= alert;
            String locField = c.isNull(8) ? "" : c.getString(8);
            // Example: code A1, name Rope and low stock give the title "⚠ [A1] Rope".
            String title = (low?"⚠ ":"") + (code.isEmpty()?"":"[" + code + "] ") + name;
            StringBuilder sub = new StringBuilder();
            if (!spec.isEmpty())  sub.append("规格:").append(spec).append(" ");
            if (!unit.isEmpty())  sub.append(unit).append(" ");
            sub.append("单价:").append(Ui.money(price));
            sub.append("  总库存:").append(formatQty(stock)).append(unit.isEmpty()?"":unit);
            if (!locField.isEmpty()) sub.append("  位置:").append(locField);
            if (low) sub.append("  ⚠库存预警");
            rows.add(new Ui.Row(id, title, sub.toString()));
        }
        c.close();
        adapter.notifyDataSetChanged();
    }

    /**
     * Whole numbers drop decimals, so 3.0 prints as 3, while 2.5 prints as 2.50 using two
     * decimals.
     */
    private String formatQty(double n) { long v = (long) n; return n == v ? String.valueOf(v) : String.format(Locale.CHINA, "%.2f", n); }

    private void showManage(long id) {
        new AlertDialog.Builder(this).setTitle("操作")
                .setItems(new String[]{"编辑","删除"}, (d,w)->{
                    // Index 0 is Edit; any other index goes through the password confirmation, and
                    // inside it trashMaterial runs before deleteMaterial, so it sees the row
                    // before it is removed.
                    if (w==0) showForm(id);
                    else Ui.confirmDeleteWithPassword(this, "删除物资", "将同时删除该物资的库存记录与台账记录（不可恢复）。确定？", ()->{ db.trashMaterial(id, AuthKit.username(this)); db.logAudit(AuthKit.username(this), "删除物资", ""); db.deleteMaterial(id); refresh(); toast("已删除（可在「回收站」还原）"); });
                }).show();
    }

    /** id<0:新增；否则编辑该物资（id>0 时才加载照片） */
    private void showForm(long id) {
        // Any id below 0 is treated as new; only an id above 0 yields mode 1, which is the only
        // mode that loads the stored photo.
        int mode = id < 0 ? -1 : (id==0?0:1);   // -1:新增  0/1:编辑（1 时加载照片）
        // Defaults for a new material: price 0 and alert 1.
        String code="", name="", spec="", unit="", cat="", price="0", remark="", locVal="", alertVal="1";
        long defWh = 0;
        if (mode>=0) {
            Cursor c = db.getMaterial(id);
            if (c.moveToFirst()) {
                code = c.getString(1)==null?"":c.getString(1);
                name = c.getString(2);
                spec = c.getString(3)==null?"":c.getString(3);
                unit = c.getString(4)==null?"":c.getString(4);
                cat  = c.getString(5)==null?"":c.getString(5);
                price= String.valueOf(c.getDouble(6));
                defWh= c.isNull(7)?0:c.getLong(7);
                locVal = c.getString(8)==null?"":c.getString(8);
                remark = c.isNull(10)?"":c.getString(10);
                // The alert value is read from column 9 of this query, while refresh reads it from
                // column 10 of the stock query.
                alertVal = String.valueOf(c.getDouble(9));
            }
            c.close();
        }
        // 用 ScrollView 包整个表单，字段多时可滚动
        final ScrollView sv = new ScrollView(this);
        sv.setScrollbarFadingEnabled(false);
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL); wrap.setPadding(dp(16),dp(16),dp(16),dp(16));
        sv.addView(wrap);
        final EditText fCode=lineEdit(wrap,"编码",code), fName=lineEdit(wrap,"名称*",name), fSpec=lineEdit(wrap,"规格",spec),
                fUnit=lineEdit(wrap,"单位",unit), fCat=lineEdit(wrap,"类别",cat), fPrice=lineEdit(wrap,"单价",price), fAlert=lineEdit(wrap,"库存预警值(≤该值标红提醒,0=不预警)",alertVal);
        // 默认仓库 Spinner
        TextView whLabel = new TextView(this); whLabel.setText("默认仓库"); whLabel.setTextSize(13);
        whLabel.setTextColor(getResources().getColor(R.color.text_secondary));
        whLabel.setPadding(0,dp(8),0,dp(4)); wrap.addView(whLabel);
        Spinner fWh = new Spinner(this); List<Long> whIds = Pickers.fillWarehouses(this, fWh); wrap.addView(fWh);
        // Falls back to the first warehouse when the saved default is not in the list or is 0.
        int sel=0; for (int i=0;i<whIds.size();i++) if (whIds.get(i)==defWh){sel=i;break;} fWh.setSelection(sel);
        final EditText fLoc = lineEdit(wrap,"位置",locVal);
        final EditText fRemark = lineEdit(wrap,"备注",remark);

        // 加载当前照片（编辑态）
        String photoData = "";
        // Column 0 of the extension row is taken as the photo data URL; with no row the photo
        // stays empty.
        if (mode > 0) { Cursor ce=db.getMaterialExt(id); if (ce.moveToFirst()) photoData=ce.getString(0); ce.close(); }
        photoHolder = new String[]{photoData};
        TextView photoLabel = new TextView(this); photoLabel.setText("物资照片（可选）"); photoLabel.setTextSize(13);
        photoLabel.setTextColor(getResources().getColor(R.color.text_secondary));
        photoLabel.setPadding(0,dp(8),0,dp(4)); wrap.addView(photoLabel);
        photoPreview = new ImageView(this); photoPreview.setAdjustViewBounds(true); photoPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        wrap.addView(photoPreview);
        LinearLayout photoBtns = new LinearLayout(this); photoBtns.setOrientation(LinearLayout.HORIZONTAL);
        Button btnPick = new Button(this); btnPick.setText("📷 拍照 / 选图");
        btnPick.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("物资照片")
                .setItems(new String[]{"拍照","从相册选择","删除照片"}, (d,w)->{
                    if (w==0) takePhoto();
                    else if (w==1) pickPhoto();
                    else { photoHolder[0]=""; renderPhoto(); toast("照片已移除（保存后生效）"); }
                }).show());
        photoBtns.addView(btnPick);
        Button btnClear = new Button(this); btnClear.setText("🗑️ 清除");
        btnClear.setOnClickListener(v -> { photoHolder[0]=""; renderPhoto(); toast("照片已移除（保存后生效）"); });
        photoBtns.addView(btnClear);
        wrap.addView(photoBtns);
        renderPhoto();

        // The Cancel handler finishes only for the form opened through the intent's editId; other
        // forms just close.
        final AlertDialog form = new AlertDialog.Builder(this).setTitle(mode<0?"新增物资":"编辑物资").setView(sv)
                .setPositiveButton("保存", null)
                .setNegativeButton("取消", (d,w)->{ if (editId >= 0 && id==editId) finish(); }).show();
        // 「保存」的监听在 show() 之后换上，对话框不再自动关闭：名称为空时表单留着改
        form.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    // An empty name returns here before dismiss, so the dialog stays open.
                    String n = fName.getText().toString().trim(); if (n.isEmpty()){toast("名称不能为空");return;}
                    form.dismiss();
                    // A blank price becomes 0, and text that fails to parse also leaves pr at 0
                    // because the exception is ignored.
                    double pr=0; try{pr=Double.parseDouble(fPrice.getText().toString().trim().isEmpty()?"0":fPrice.getText().toString().trim());}catch(Exception e){}
                    // A blank or unparseable alert value falls back to 1, matching the new-form
                    // default.
                    double av=1; try{av=Double.parseDouble(fAlert.getText().toString().trim().isEmpty()?"1":fAlert.getText().toString().trim());}catch(Exception e){}
                    // With no warehouses the id is 0; otherwise the spinner position indexes
                    // whIds, which fillWarehouses returned in the same order.
                    long whId = whIds.isEmpty()?0:whIds.get(fWh.getSelectedItemPosition());
                    long mid;
                    if (mode<0) mid = db.insertMaterial(fCode.getText().toString().trim(),n,fSpec.getText().toString().trim(),fUnit.getText().toString().trim(),fCat.getText().toString().trim(),pr,whId,fRemark.getText().toString().trim(),fLoc.getText().toString().trim(),av);
                    else { db.updateMaterial(id,fCode.getText().toString().trim(),n,fSpec.getText().toString().trim(),fUnit.getText().toString().trim(),fCat.getText().toString().trim(),pr,whId,fRemark.getText().toString().trim(),fLoc.getText().toString().trim(),av); mid=id; }
                    // The photo is written for both insert and update, so clearing the photo and
                    // saving stores an empty string.
                    db.setMaterialExt(mid, photoHolder==null?"":photoHolder[0]);
                    db.logAudit(AuthKit.username(this), mode<0?"新增物资":"修改物资", n);
                    refresh();
                    // 通过 editId 直接进入编辑时，保存后关闭
                    if (editId >= 0 && id==editId) finish();
                });
    }

    // ---- 拍照 / 选图：拍/选 → 压缩 → dataURL（保存时入库） ----
    private void takePhoto() {
        try {
            // Shots go into a photo folder under the app cache, with the time in milliseconds
            // making each file name distinct.
            java.io.File dir = new java.io.File(getCacheDir(), "photo");
            if (!dir.exists() && !dir.mkdirs()) { toast("无法创建照片目录"); return; }
            java.io.File tmp = new java.io.File(dir, "shot_" + System.currentTimeMillis() + ".jpg");
            // The camera writes through this content URI; the authority is the package name plus
            // .fileprovider, and the read/write flags grant the camera app access to it.
            photoTmpUri = androidx.core.content.FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", tmp);
            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cam.putExtra(MediaStore.EXTRA_OUTPUT, photoTmpUri);
            cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cam, REQ_PHOTO_TAKE);
        } catch (Throwable e) { toast("无法调用相机：" + e.getMessage()); }
    }

    private void pickPhoto() {
        try {
            // Opens any openable image through a chooser; the result arrives with REQ_PHOTO_PICK.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT); pick.setType("image/*"); pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(pick, "选择物资照片"), REQ_PHOTO_PICK);
        } catch (Throwable e) { toast("无法打开相册：" + e.getMessage()); }
    }

    private void renderPhoto() {
        if (photoPreview == null) return;
        // A null or empty holder is treated as no photo, which clears the preview.
        String d = (photoHolder == null || photoHolder.length == 0) ? "" : photoHolder[0];
        if (d == null || d.isEmpty()) photoPreview.setImageDrawable(null);
        else photoPreview.setImageBitmap(Ui.dataUrlToBitmap(d));
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // On cancel or failure the pending camera URI is dropped and the holder keeps its previous
        // photo.
        if (res != RESULT_OK) { photoTmpUri = null; return; }
        Uri src = null;
        // Gallery picks carry the image URI in the result intent, while camera results use the URI
        // saved before launch.
        if (req == REQ_PHOTO_PICK) src = (data == null) ? null : data.getData();
        else if (req == REQ_PHOTO_TAKE) src = photoTmpUri;
        else return;
        if (src == null) { toast("没有取到照片"); return; }
        // A null result means the image could not be read or compressed, and the holder is left
        // unchanged.
        String du = Ui.compressToDataUrl(this, src, 480, 72);
        if (du == null) { toast("照片读取失败，请换一张试试"); return; }
        // Only the in-memory holder changes here; the database gets the photo when the form is
        // saved.
        photoHolder[0] = du; renderPhoto();
        db.logAudit(AuthKit.username(this), "更新物资照片", "");
    }

    /** 1 个标签 + 1 个输入框，统一 card 风格。 */
    private EditText lineEdit(LinearLayout p, String label, String value) {
        // Label styling matches the other labels built in showForm, with a secondary text colour
        // and padding above and below.
        TextView l = new TextView(this); l.setText(label); l.setTextSize(13);
        l.setTextColor(getResources().getColor(R.color.text_secondary));
        l.setPadding(0,dp(8),0,dp(4)); p.addView(l);
        EditText e = new EditText(this); e.setText(value);
        e.setBackgroundResource(R.drawable.bg_card); e.setPadding(dp(12),dp(10),dp(12),dp(10));
        e.setTextSize(14); p.addView(e); return e;
    }
    /**
     * Converts density-independent pixels to pixels, truncating; e.g. 16 at density 2.0 gives 32.
     */
    private int dp(int x){ return (int)android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, x, getResources().getDisplayMetrics()); }
    private void toast(String s){ Toast.makeText(this,s,Toast.LENGTH_SHORT).show(); }
}
