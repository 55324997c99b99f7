/*
 * Material master-data tests that log in as admin, seed one warehouse and two materials through
 * DatabaseHelper, and then work through MainActivity's material and warehouse tabs. Each screen
 * opened from a tab is followed by reading the next started intent and building that activity.
 * Form dialogs are filled by finding each input as the sibling after its label. Changes are
 * checked both in the visible rows and directly in the database through cursors. Photos are
 * supplied by writing small PNG files and returning activity results, as a camera or gallery
 * would.
 */
package com.gartedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** 物资主数据：物资与仓库、扫码速查、物资增改与照片、删除、仓库增改删、设置、重置示例（工作 45–52） */
@RunWith(RobolectricTestRunner.class)
public class MaterialTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;
    private MainActivity main;
    /**
     * Row ids returned by the inserts in setUp, used to check stock and photos directly in the
     * database.
     */
    private long wh, wrench, hammer;

    @Before public void setUp() {
        TestKit.loginAdmin(app);
        db = DatabaseHelper.get(app);
        wh = db.insertWarehouse("一号库", "A区", "东门");
        wrench = db.insertMaterial("M01", "扳手", "12mm", "把", "工具", 5, wh, "", "A-1", 5);
        hammer = db.insertMaterial("M02", "锤子", "", "把", "工具", 8, wh, "", "A-2", 1);
        // The wrench gets 3 units and the hammer 10, so only the wrench row shows the low-stock
        // warning (at or below 5) asserted later.
        db.inbound(wrench, wh, 3, "admin", "采购", "");
        db.inbound(hammer, wh, 10, "admin", "采购", "");
    }

    @After public void tearDown() { DatabaseHelper.resetInstance(); }

    /** 登录后进入「物资主数据」，返回物资列表 */
    private LinearLayout openMaterial() {
        // Rebuilt on each call, so every test starts from a fresh MainActivity after setUp has
        // seeded the data.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.tabMaterial);
        return main.findViewById(R.id.listMaterial);
    }

    /**
     * Idles the main looper after the click, so tab switches and any posted UI work finish before
     * the test reads views.
     */
    private void click(int id) { main.findViewById(id).performClick(); ShadowLooper.idleMainLooper(); }

    private String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(cls, it).setup().get();
    }

    /** 表单里标签之后的输入框 */
    private static EditText field(AlertDialog d, String label) {
        View l = TestKit.findByText(d.getWindow().getDecorView(), label);
        ViewGroup p = (ViewGroup) l.getParent();
        // Relies on each form label being followed directly by its EditText in the same parent.
        // Any other layout makes this cast fail or return the wrong field.
        return (EditText) p.getChildAt(p.indexOfChild(l) + 1);
    }

    private static void press(AlertDialog d, int which) { d.getButton(which).performClick(); ShadowLooper.idleMainLooper(); }

    private static void writeImage(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) {
            // A blank 64×48 bitmap is compressed to PNG at quality 100. Parent directories are
            // created first, so a subfolder such as photo under the cache can be written.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /**
     * Column 0 of getMaterialExt holds the stored photo value, and the cursor is closed before the
     * value is returned.
     */
    private String photoOf(long id) {
        Cursor c = db.getMaterialExt(id);
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    @Test public void browseMaterialsWithWarningsAndWarehouses() {
        LinearLayout list = openMaterial();
        assertEquals("物资档案（2）", text(main.getWindow().getDecorView(), R.id.tvMaterialArchiveTitle));
        View wrenchRow = list.getChildAt(0), hammerRow = list.getChildAt(1);
        assertEquals("扳手", text(wrenchRow, R.id.tvName));
        // The wrench has 3 in stock against a limit of 5, so its warning line is visible, while
        // the hammer with 10 gets none.
        assertEquals("⚠ 库存预警（≤5把）", text(wrenchRow, R.id.tvWarn));
        assertEquals(View.VISIBLE, wrenchRow.findViewById(R.id.tvWarn).getVisibility());
        assertEquals(View.GONE, hammerRow.findViewById(R.id.tvWarn).getVisibility());
        // The total shown is the hammer's stock across warehouses, here the 10 units inbound in
        // setUp.
        assertEquals("默认仓：一号库 · 总库存：10把", text(hammerRow, R.id.tvDefaultWh));
        click(R.id.btnTabWarehouse);
        // Switching to the warehouse tab hides the material section.
        assertFalse(main.findViewById(R.id.sectionMaterial).isShown());
        assertEquals("仓库档案（1）", text(main.getWindow().getDecorView(), R.id.tvWarehouseArchiveTitle));
        View whRow = ((ViewGroup) main.findViewById(R.id.listWarehouse)).getChildAt(0);
        assertEquals("一号库", text(whRow, R.id.tvName));
        assertEquals("A区", text(whRow, R.id.tvLocation));
    }

    @Test public void scanCodeFindsMaterial() {
        openMaterial();
        View btn = TestKit.findByText(main, "📷 扫码 / 编码速查（定位物资）");
        btn.performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // A code that matches no material only shows a toast and opens no result list.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "X9"));
        assertEquals("没有匹配「X9」的物资", ShadowToast.getTextOfLatestToast());
        btn.performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", " M02 "));
        AlertDialog d = TestKit.dialog();
        assertEquals("扫码结果（1 项）", shadowOf(d).getTitle().toString());
        // Choosing the single result opens MaterialActivity with the hammer's edit form already
        // showing.
        shadowOf(d).clickOnItem(0);
        MaterialActivity a = follow(main, MaterialActivity.class);
        assertEquals("锤子", field(TestKit.dialog(), "名称*").getText().toString());
    }

    @Test public void addMaterialWithGalleryPhoto() throws Exception {
        openMaterial();
        click(R.id.btnAddMaterial);
        MaterialActivity a = follow(main, MaterialActivity.class);
        View add = TestKit.findByText(a, "+ 新增物资");
        add.performClick();
        // The negative button on the new-material form only dismisses the form, and the activity
        // stays open.
        press(TestKit.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());   // 新增表单取消只关表单
        add.performClick();
        AlertDialog form = TestKit.dialog();
        press(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        // Saving with an empty name shows the toast and keeps the form open so the user can
        // correct it.
        assertTrue(form.isShowing());   // 表单留着改
        field(form, "名称*").setText("钳子");
        TestKit.findByText(form.getWindow().getDecorView(), "📷 拍照 / 选图").performClick();
        // Item 1 of the photo menu is the gallery choice, which starts a chooser. The result sent
        // back carries a file Uri to the PNG written below.
        shadowOf(TestKit.dialog()).clickOnItem(1);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        File img = new File(a.getCacheDir(), "gallery.png");
        writeImage(img);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        // A drawable on an ImageView in the form shows that the picked image was loaded as a
        // preview.
        assertNotNull(TestKit.find(form.getWindow().getDecorView(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
        press(form, DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.isFinishing());
        Cursor c = db.getAllMaterials("钳子");
        assertTrue(c.moveToFirst());
        // A PNG was supplied, but the stored value is a JPEG data URI, so the app re-encodes the
        // image before saving.
        assertTrue(photoOf(c.getLong(0)).startsWith("data:image/jpeg;base64,"));
        c.close();
    }

    @Test public void editMaterialByEditIdWithCameraPhoto() throws Exception {
        openMaterial().getChildAt(1).findViewById(R.id.btnEdit).performClick();
        MaterialActivity a = follow(main, MaterialActivity.class);
        AlertDialog form = TestKit.dialog();
        assertEquals("锤子", field(form, "名称*").getText().toString());
        TestKit.findByText(form.getWindow().getDecorView(), "📷 拍照 / 选图").performClick();
        // Item 0 is the camera choice, which starts ACTION_IMAGE_CAPTURE with an output Uri in
        // EXTRA_OUTPUT.
        shadowOf(TestKit.dialog()).clickOnItem(0);
        Intent cam = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera result carries no data, so the app must read the image from the output
        // location. The test writes it at cacheDir/photo/ plus the last path segment of that Uri.
        writeImage(new File(new File(a.getCacheDir(), "photo"), out.getLastPathSegment()));   // 相机写入
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        field(form, "单价").setText("9.5");
        press(form, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());   // 由 editId 进入：保存后关闭
        assertTrue(photoOf(hammer).startsWith("data:image/jpeg;base64,"));
        Cursor c = db.getMaterial(hammer);
        c.moveToFirst();
        // Column 6 of getMaterial holds the unit price, updated from the form's 9.5.
        assertEquals(9.5, c.getDouble(6), 1e-9);
        c.close();
    }

    @Test public void deleteMaterialToTrash() {
        LinearLayout list = openMaterial();
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        // Delete first asks for a password, and the row disappears only after it is typed.
        TestKit.typePassword("520");
        assertEquals(1, list.getChildCount());
        assertEquals(1, db.getMaterialCount());
        Cursor t = db.getTrashCursor();
        assertTrue(t.moveToFirst());
        // The deleted row lands in the trash with its kind in column 1 and its name in column 3.
        assertEquals("material", t.getString(1));
        assertEquals("扳手", t.getString(3));
        t.close();
    }

    @Test public void addAndEditWarehouse() {
        openMaterial();
        click(R.id.btnTabWarehouse);
        click(R.id.btnAddWarehouse);
        WarehouseActivity a = follow(main, WarehouseActivity.class);
        TestKit.findByText(a, "+ 新增仓库").performClick();
        AlertDialog form = TestKit.dialog();
        field(form, "仓库名称*").setText("二号库");
        field(form, "位置").setText("B区");
        press(form, DialogInterface.BUTTON_POSITIVE);
        // The new warehouse joins the seeded one, giving 2. Without an editId the activity stays
        // open afterwards.
        assertEquals(2, db.countWarehouse());
        assertFalse(a.isFinishing());

        // 列表行的 ✎：带 editId 打开，表单带出原值，保存不丢位置与备注
        ((ViewGroup) main.findViewById(R.id.listWarehouse)).getChildAt(0).findViewById(R.id.btnEdit).performClick();
        WarehouseActivity e = follow(main, WarehouseActivity.class);
        form = TestKit.dialog();
        // The remark 东门 from setUp is loaded into the edit form, so only the name changes on save.
        assertEquals("东门", field(form, "备注").getText().toString());
        field(form, "仓库名称*").setText("总库");
        press(form, DialogInterface.BUTTON_POSITIVE);
        assertTrue(e.isFinishing());
        Cursor c = db.getAllWarehouses();
        // Only the seeded warehouse's row is checked, and its location and remark must survive the
        // rename.
        while (c.moveToNext()) if (c.getLong(0) == wh) {
            assertEquals("总库", c.getString(1));
            assertEquals("A区", c.getString(2));
            assertEquals("东门", c.getString(3));
        }
        c.close();
    }

    @Test public void deleteWarehouse() {
        openMaterial();
        click(R.id.btnTabWarehouse);
        ViewGroup list = main.findViewById(R.id.listWarehouse);
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        TestKit.typePassword("520");
        assertEquals(0, list.getChildCount());
        assertEquals(0, db.countWarehouse());
        // Deleting the warehouse leaves the hammer with no stock there, checked as 0.
        assertEquals(0, db.getStockAt(hammer, wh), 1e-9);
    }

    @Test public void settingsShownOnHomeAndForms() {
        openMaterial();
        ((EditText) main.findViewById(R.id.etCompanyName)).setText(" 华东公司 ");
        ((EditText) main.findViewById(R.id.etDefaultOperator)).setText("李工");
        // The company name was typed with surrounding spaces, and the home header later starts
        // with the trimmed name.
        click(R.id.btnSaveSettings);
        assertEquals("设置已保存", ShadowToast.getTextOfLatestToast());
        click(R.id.tabHome);
        assertTrue(text(main.getWindow().getDecorView(), R.id.tvHomeUser).startsWith("华东公司 · "));
        click(R.id.tabBiz);
        click(R.id.rowIn);
        // The saved default operator pre-fills the inbound form opened from the business tab.
        assertNotNull(TestKit.findByText(follow(main, InOutActivity.class), "李工"));
    }

    @Test public void resetToSampleData() {
        LinearLayout list = openMaterial();
        click(R.id.btnResetSample);
        // The reset is confirmed through the password prompt before the sample data replaces
        // everything.
        TestKit.typePassword("520");
        assertEquals("已重置为示例数据", ShadowToast.getTextOfLatestToast());
        assertEquals(5, list.getChildCount());
        assertEquals(3, db.countWarehouse());
        // The sample data places 100 of material id 1 in warehouse id 1, and the company name is
        // reset as well.
        assertEquals(100, db.getStockAt(1, 1), 1e-9);
        assertEquals("示例公司", ((EditText) main.findViewById(R.id.etCompanyName)).getText().toString());
    }
}
