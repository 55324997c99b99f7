/*
 * Shows a list of stored memos and, in the same activity, a WebView rich-text editor, switching
 * between them by toggling the visibility of two containers inside one FrameLayout. showEditor
 * records the memo being edited in currentEditId and reloads the editor page. onPageFinished then
 * reads that memo through DatabaseHelper and pushes its HTML into the page. The page calls back
 * through the MemoBridge object: save hands the editor's HTML to saveHtml, which inserts or
 * updates by currentEditId and returns to the list. The image buttons start gallery or camera
 * activities, whose results are downscaled, JPEG-encoded as a data URI and injected with
 * __insertImg.
 */
package com.gartedor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * 备忘录：WebView 富文本编辑器。
 * 支持加粗/斜体/下划线/字号/字体颜色、插入相册/拍照图片；
 * 列表展示纯文本预览 + 图片标记；删除需密码校验。
 */
public class MemoActivity extends Activity {

    private DatabaseHelper db;
    private FrameLayout root;
    private LinearLayout listContainer;
    private LinearLayout editorContainer;
    private LinearLayout listRoot;
    private WebView webView;
    /**
     * -1 means the editor is creating a new memo; an id of 0 or above makes saveHtml update that
     * row and makes onPageFinished load its content.
     */
    private long currentEditId = -1;

    private static final int REQ_GALLERY = 101;
    private static final int REQ_CAMERA = 102;
    /**
     * Set by launchCamera and read back in onActivityResult for REQ_CAMERA, because the capture
     * intent writes the photo to this URI instead of returning it in data.
     */
    private Uri cameraUri;

    // JS ↔ Java 桥
    private class MemoJsBridge {
        /**
         * JavaScript calls these methods off the UI thread, so the ones that change views post
         * through runOnUiThread; save calls saveHtml directly, and saveHtml posts its own view and
         * toast work.
         */
        @JavascriptInterface public void save(String html) { saveHtml(html); }
        @JavascriptInterface public void cancel() { runOnUiThread(() -> showList()); }
        @JavascriptInterface public void pickImage() { runOnUiThread(() -> MemoActivity.this.pickImage()); }
        @JavascriptInterface public void pickCamera() { runOnUiThread(() -> MemoActivity.this.pickCamera()); }
    }

    /**
     * Builds the whole view tree in code: the list (add button above a scrolling listRoot) and the
     * editor (one WebView), both added to root with the editor hidden. It then calls showList so
     * load() fills the list.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = DatabaseHelper.get(this);
        root = new FrameLayout(this);

        // 列表区
        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setPadding(16, 16, 16, 16);
        Button addBtn = new Button(this); addBtn.setText("➕ 新增备忘");
        addBtn.setOnClickListener(x -> showEditor(-1));
        listContainer.addView(addBtn);
        ScrollView scroll = new ScrollView(this);
        listRoot = new LinearLayout(this); listRoot.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(listRoot); listContainer.addView(scroll);

        // 编辑区（WebView）
        editorContainer = new LinearLayout(this); editorContainer.setOrientation(LinearLayout.VERTICAL);
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        // The name "MemoBridge" must match the object the page script calls, as in
        // MemoBridge.save(__getContent()).
        webView.addJavascriptInterface(new MemoJsBridge(), "MemoBridge");
        webView.setWebViewClient(new WebViewClient() {
            // Runs after every loadDataWithBaseURL from showEditor; __setContent is defined by
            // then because the inline script at the end of EDITOR_HTML has already run.
            @Override public void onPageFinished(WebView v, String url) {
                if (currentEditId >= 0) {
                    DatabaseHelper.MemoRow m = db.getMemo(currentEditId);
                    // JSONObject.quote turns the stored HTML into a quoted, escaped JavaScript
                    // string literal, so quotes or newlines in a memo do not break the call; a
                    // missing row or null content gives an empty editor.
                    v.evaluateJavascript("__setContent(" + JSONObject.quote(m!=null&&m.content!=null?m.content:"")+")", null);
                } else v.evaluateJavascript("__setContent(\"\")", null);
            }
        });
        editorContainer.addView(webView);
        editorContainer.setVisibility(View.GONE);

        root.addView(listContainer); root.addView(editorContainer);
        setContentView(root);
        Ui.wrapWithToolbar(this, "📝 备忘录");
        showList();
    }

    /**
     * The cards are rebuilt from the database each time the list becomes visible, so saves and
     * deletes appear without separate refresh logic.
     */
    private void showList() {
        editorContainer.setVisibility(View.GONE); listContainer.setVisibility(View.VISIBLE); load();
    }

    /**
     * id is -1 for a new memo or the row id of an existing one.
     */
    private void showEditor(long id) {
        currentEditId = id;
        listContainer.setVisibility(View.GONE); editorContainer.setVisibility(View.VISIBLE);
        // 每次都重载编辑器页面，内容在 onPageFinished 中填入
        webView.loadDataWithBaseURL("file:///android_asset/", EDITOR_HTML, "text/html", "UTF-8", null);
    }

    /**
     * Clears listRoot and adds one card per row in the order getAllMemos returns; with no rows it
     * shows a single hint text and stops.
     */
    private void load() {
        listRoot.removeAllViews();
        List<DatabaseHelper.MemoRow> memos = db.getAllMemos();
        if (memos.isEmpty()) {
            TextView empty = new TextView(this); empty.setText("还没有备忘，点上方「新增备忘」记一条。");
            empty.setPadding(0, 12, 0, 12); listRoot.addView(empty); return;
        }
        for (DatabaseHelper.MemoRow m : memos) {
            // Held in finals for the click lambdas; content may be null, which both stripPreview
            // and the hasImg check allow.
            final long id = m.id; final String content = m.content;
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL); card.setPadding(12, 12, 12, 12);
            card.setBackgroundResource(R.drawable.bg_card);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 10); card.setLayoutParams(lp);

            TextView tv = new TextView(this); tv.setText(stripPreview(content)); tv.setTextSize(15); tv.setPadding(0,0,0,4); card.addView(tv);
            TextView tp = new TextView(this);
            // Any literal "<img" in the stored HTML counts, so memos holding an inserted picture
            // get the camera mark in front of the time.
            boolean hasImg = content != null && content.contains("<img");
            tp.setText((hasImg? "📷 " : "") + "更新于 " + fmtTime(m.updatedAt));
            tp.setTextSize(12); tp.setTextColor(0xFF888888); card.addView(tp);

            card.setOnClickListener(x -> showEditor(id));
            // Long press starts deletion; returning true consumes the event so the card's click
            // listener does not also open the editor.
            card.setOnLongClickListener(x -> { confirmDelete(id, content); return true; });
            listRoot.addView(card);
        }
    }

    // 删除备忘：需密码校验
    private void confirmDelete(long id, String content) {
        // The row is removed only from the callback handed to Ui.confirmDeleteWithPassword;
        // deleteMemoNow then redraws the list.
        Ui.confirmDeleteWithPassword(this, "删除备忘", "删除后不可恢复，需验证删除密码。", () -> deleteMemoNow(id));
    }

    private void deleteMemoNow(long id) { db.deleteMemo(id); showList(); }

    // HTML 转纯文本预览（图片替换为 📷，块级间隔为空格）
    private String stripPreview(String html) {
        // Images and block ends are turned into markers or spaces before the generic tag strip
        // removes everything else; entities are decoded and whitespace collapsed after that.
        // Example: "<p>Hi&nbsp;<b>there</b></p><img src=x>" becomes "Hi there 📷".
        if (html == null) return "";
        return html.replaceAll("(?i)<img[^>]*>", "\ud83d\udcf7 ")
                .replaceAll("(?i)<br\\s*/?>", " ")
                .replaceAll("(?i)</(p|div|li|h[1-6])>", " ")
                .replaceAll("(?i)<[^>]+>", "")
                .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replaceAll("\\s+", " ").trim();
    }

    // ===== 图片选择 =====
    private void pickImage() {
        // The chosen item comes back as data.getData() in onActivityResult under REQ_GALLERY.
        Intent intent = new Intent(Intent.ACTION_PICK); intent.setType("image/*");
        startActivityForResult(intent, REQ_GALLERY);
    }

    /**
     * Tags the runtime permission request, kept apart from REQ_CAMERA, which tags the activity
     * result.
     */
    private static final int REQ_CAMERA_PERM = 201;
    private void pickCamera() {
        // Without the CAMERA permission it requests it and returns; onRequestPermissionsResult
        // launches the camera only if the permission is granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, REQ_CAMERA_PERM);
            return;
        }
        launchCamera();
    }
    private void launchCamera() {
        // Each capture writes to the same cache file, which only needs to hold the photo until
        // onActivityResult decodes it.
        File dir = new File(getCacheDir(), "photo"); dir.mkdirs();
        File photo = new File(dir, "memo_cam.jpg");
        // The authority must match a FileProvider declared for the app; the content URI plus
        // FLAG_GRANT_WRITE_URI_PERMISSION lets the camera app write into this private cache file.
        cameraUri = androidx.core.content.FileProvider.getUriForFile(this, "com.gartedor.app.fileprovider", photo);
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQ_CAMERA);
    }
    @Override public void onRequestPermissionsResult(int req, String[] p, int[] res) {
        // Only the first result is checked since one permission was requested; a denial or an
        // empty result array for this request ends in the toast.
        if (req == REQ_CAMERA_PERM && res.length > 0 && res[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) launchCamera();
        else if (req == REQ_CAMERA_PERM) toast("未授予相机权限，无法拍照");
    }

    /**
     * Both sources are decoded to roughly 1280 px on the longer side; a cancelled pick, missing
     * data or any exception leaves bmp null, and then nothing is inserted.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bmp = null;
        try {
            if (requestCode == REQ_GALLERY && resultCode == RESULT_OK && data != null && data.getData() != null) bmp = decodeSampled(data.getData(), 1280);
            else if (requestCode == REQ_CAMERA && resultCode == RESULT_OK) bmp = decodeSampled(cameraUri, 1280);
        } catch (Exception e) { bmp = null; }
        if (bmp != null) insertImage(bmp);
    }

    /**
     * Opens the stream twice: once to read only the bounds, then to decode the pixels with a
     * power-of-two inSampleSize. Example: for a 4000x3000 image, 4000/1 and 4000/2 are both over
     * 1280 but 4000/4 is 1000, so sample is 4 and the bitmap is about 1000x750.
     */
    private Bitmap decodeSampled(Uri uri, int maxSize) throws Exception {
        BitmapFactory.Options o1 = new BitmapFactory.Options(); o1.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, o1); }
        int sample = 1;
        while (o1.outWidth / sample > maxSize || o1.outHeight / sample > maxSize) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = sample;
        // decodeStream returns null for data it cannot decode, which onActivityResult treats as no
        // image.
        try (InputStream in = getContentResolver().openInputStream(uri)) { return BitmapFactory.decodeStream(in, null, o2); }
    }

    /**
     * The picture is embedded as a base64 JPEG data URI at quality 70, so it becomes part of the
     * memo HTML that saveHtml stores rather than a separate file.
     */
    private void insertImage(Bitmap bmp) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, bos);
            // NO_WRAP keeps the base64 on one line so it fits inside the single-quoted JavaScript
            // string passed to __insertImg.
            String b64 = "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            // 调用页面中的 __insertImg 插入图片
            webView.post(() -> webView.evaluateJavascript("__insertImg('" + b64 + "')", null));
        } catch (Exception e) { toast("图片插入失败"); }
    }

    /**
     * Runs on the JavaScript bridge thread; it reads currentEditId to choose insert or update,
     * then posts showList to the UI thread.
     */
    private void saveHtml(String html) {
        if (html == null) html = "";
        // Only tags and &nbsp; are removed for this emptiness check. A memo that holds only images
        // is still accepted because of hasImg.
        String plain = html.replaceAll("(?i)<[^>]+>", "").replace("&nbsp;", " ").trim();
        boolean hasImg = html.contains("<img");
        if (plain.isEmpty() && !hasImg) { toast("内容不能为空"); return; }
        if (currentEditId < 0) db.insertMemo(html); else db.updateMemo(currentEditId, html);
        runOnUiThread(() -> showList());
    }

    /**
     * While the editor is shown, Back returns to the list without saving instead of closing the
     * activity.
     */
    @Override public void onBackPressed() {
        if (editorContainer.getVisibility() == View.VISIBLE) { showList(); return; }
        super.onBackPressed();
    }

    /**
     * Formats a millisecond timestamp in the device time zone as year-month-day and 24-hour
     * hour:minute.
     */
    private String fmtTime(long ts) { return DateFormat.format("yyyy-MM-dd HH:mm", ts).toString(); }

    /**
     * Posted to the UI thread because saveHtml can call it from the JavaScript bridge thread.
     */
    private void toast(String msg) { runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()); }

    // 编辑器 HTML 模板（工具栏在内容上方）
    private static final String EDITOR_HTML =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1\"><style>"
        + "body{margin:0;font-family:-apple-system,system-ui,sans-serif;background:#fff;color:#222}"
        + ".tb{position:sticky;top:0;display:flex;flex-wrap:wrap;gap:6px;padding:8px;background:#f6f7f9;border-bottom:1px solid #e5e7eb;z-index:2}"
        + ".tb button,.tb select{font-size:14px;padding:6px 10px;border:1px solid #d1d5db;border-radius:8px;background:#fff;cursor:pointer}"
        + ".tb input[type=color]{width:34px;height:32px;padding:2px;border:1px solid #d1d5db;border-radius:8px}"
        + ".tb .pri{background:#2563eb;color:#fff;border-color:#2563eb}"
        + ".tb .out{background:#fff;color:#dc2626;border-color:#dc2626}"
        + "#ed{min-height:62vh;padding:12px;font-size:16px;line-height:1.6;outline:none}"
        + "#ed img{max-width:100%;border-radius:8px;display:block;margin:6px 0}"
        + "</style></head><body>"
        + "<div class=\"tb\">"
        + "<button onclick=\"f('bold')\"><b>B</b></button><button onclick=\"f('italic')\"><i>I</i></button><button onclick=\"f('underline')\"><u>U</u></button>"
        + "<select onchange=\"if(this.value){document.execCommand('fontSize',false,this.value)}this.selectedIndex=0\"><option value=\"\">字号</option><option value=\"2\">小</option><option value=\"4\">中</option><option value=\"6\">大</option><option value=\"7\">特大</option></select>"
        + "<input type=\"color\" onchange=\"if(this.value)document.execCommand('foreColor',false,this.value)\" value=\"#222222\" title=\"文字颜色\">"
        + "<button onclick=\"MemoBridge.pickImage()\">🖼 图片</button>"
        + "<button onclick=\"MemoBridge.pickCamera()\">📷 拍照</button>"
        + "<button class=\"pri\" onclick=\"MemoBridge.save(__getContent())\">保存</button>"
        + "<button class=\"out\" onclick=\"MemoBridge.cancel()\">取消</button>"
        + "</div>"
        + "<div id=\"ed\" contenteditable=\"true\"></div>"
        + "<script>"
        + "function f(cmd){document.execCommand(cmd,false,null);document.getElementById('ed').focus();}"
        + "window.__insertImg=function(src){var ed=document.getElementById('ed');ed.focus();var img='<img src=\"'+src+'\">';try{document.execCommand('insertHTML',false,img);}catch(e){ed.innerHTML+=img;}};"
        + "window.__setContent=function(h){document.getElementById('ed').innerHTML=h||'';};"
        + "window.__getContent=function(){return document.getElementById('ed').innerHTML;};"
        + "</script></body></html>";
}
