package com.gartedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** 领用人单位对照与备忘录（工作 68、69） */
@RunWith(RobolectricTestRunner.class)
public class BorrowerMemoTest {

    @After public void tearDown() { DatabaseHelper.resetInstance(); }

    private static void click(View v) { v.performClick(); ShadowLooper.idleMainLooper(); }

    private static List<String> names() {
        List<String> n = new ArrayList<>();
        for (String[] p : DatabaseHelper.get(RuntimeEnvironment.getApplication()).getBorrowers()) n.add(p[0] + "→" + p[1]);
        return n;
    }

    /** 对照列表里某姓名那一行的「编辑」/「删除」 */
    private static View rowAction(Activity a, String name, String action) {
        ViewGroup row = (ViewGroup) TestKit.findByText(a, name).getParent().getParent();
        return TestKit.findByText(row, action);
    }

    @Test public void borrowerUnitAddEditDeleteRestoreAndOutboundFill() {
        MainActivity main = HomeTest.home().get();
        BorrowerActivity b = HomeTest.open(main, R.id.btnBorrowerUnit, BorrowerActivity.class);
        TestKit.<EditText>findByHint(b, "领用人姓名（如：张三）").setText(" 王五 ");
        TestKit.<EditText>findByHint(b, "对应单位（如：木工）").setText("电工");
        click(TestKit.findByText(b, "保存（同姓名则覆盖）"));
        assertEquals(10, names().size());                      // 内置 9 人 + 新录入
        click(rowAction(b, "王五", "编辑"));
        View box = TestKit.dialog().getWindow().getDecorView();
        ((EditText) TestKit.find(box, v -> v instanceof EditText && "对应单位".contentEquals(((EditText) v).getHint()))).setText("焊工");
        click(TestKit.dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("王五→焊工", names().get(9));
        assertEquals(10, names().size());

        InOutActivity out = HomeTest.open(main, R.id.btnOut, InOutActivity.class);
        TestKit.<EditText>findByHint(out, "领用人").setText("王五");
        assertEquals("焊工", TestKit.<EditText>findByHint(out, "领用单位").getText().toString());

        click(rowAction(b, "张三", "删除"));
        TestKit.typePassword("520");
        assertTrue(!names().contains("张三→木工") && names().contains("王五→焊工"));
        click(TestKit.findByText(b, "↩ 恢复内置默认名单"));
        TestKit.typePassword("520");
        assertEquals(DatabaseHelper.builtinBorrowers().size(), names().size());
        assertTrue(names().contains("张三→木工"));
        assertNull(TestKit.findByText(b, "王五"));
    }

    private static void js(Object bridge, String method, Object... args) throws Exception {
        Method m = null;
        for (Method x : bridge.getClass().getDeclaredMethods()) if (x.getName().equals(method)) m = x;
        m.setAccessible(true);
        m.invoke(bridge, args);
        ShadowLooper.idleMainLooper();
    }

    private static File png(File f, int w) throws Exception {
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(w, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    @Test public void memoWriteEditImageAndDelete() throws Exception {
        // FileProvider 按 authority 静态缓存目录；Robolectric 每个测试换临时目录，先清掉
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        MemoActivity m = HomeTest.open(HomeTest.home().get(), R.id.btnMemo, MemoActivity.class);
        WebView web = TestKit.first(m.getWindow().getDecorView(), WebView.class);
        Object bridge = shadowOf(web).getJavascriptInterface("MemoBridge");
        click(TestKit.findByText(m, "➕ 新增备忘"));
        js(bridge, "save", "<p>&nbsp;</p>");                    // 空内容不保存
        assertTrue(DatabaseHelper.get(m).getAllMemos().isEmpty());
        js(bridge, "save", "<p>买<b>螺丝</b></p><div>20 个</div>");
        assertEquals(View.VISIBLE, TestKit.findByText(m, "买螺丝 20 个").getVisibility());

        click((View) TestKit.findByText(m, "买螺丝 20 个").getParent());     // 打开卡片编辑
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("MemoBridge.save(__getContent())"));
        js(bridge, "pickImage");
        Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File img = png(new File(m.getCacheDir(), "g.png"), 40);
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("__insertImg('data:image/jpeg;base64,"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        js(bridge, "pickCamera");
        Intent cam = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.gartedor.app.fileprovider/photo/memo_cam.jpg", out.toString());
        png(new File(m.getCacheDir(), "photo/memo_cam.jpg"), 90);
        String gallery = shadowOf(web).getLastEvaluatedJavascript();
        shadowOf(m).receiveResult(cam, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        String photo = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(photo.startsWith("__insertImg('data:image/jpeg;base64,") && !photo.equals(gallery));

        js(bridge, "save", "<p>买螺丝 30 个</p><img src=\"data:image/jpeg;base64,AAAA\">");
        List<DatabaseHelper.MemoRow> all = DatabaseHelper.get(m).getAllMemos();
        assertEquals(1, all.size());
        TextView card = TestKit.findByText(m, "买螺丝 30 个 📷");
        assertNotNull(card);
        assertTrue(((TextView) ((ViewGroup) card.getParent()).getChildAt(1)).getText().toString().startsWith("📷 更新于 "));

        ((View) card.getParent()).performLongClick();
        TestKit.typePassword("520");
        assertTrue(DatabaseHelper.get(m).getAllMemos().isEmpty());
        assertNotNull(TestKit.findByText(m, "还没有备忘，点上方「新增备忘」记一条。"));
    }
}
