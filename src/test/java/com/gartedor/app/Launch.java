/*
 * Runs the app once as it would start from a launcher, reporting what appears rather than checking
 * features. It starts a local AccountServer stub and passes the stub's address and public key to
 * the app through system properties. It then builds the manifest's launch activity and follows
 * each activity that a page starts until none is started. When the connecting text is gone, it
 * prints the visible texts of the final page, saves a PNG of it and stops the stub. It fails only
 * if the connected text is absent.
 */
package com.gartedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.AccountServer;

/**
 * 启动命令（scripts/start.sh，不属测试集）：启动账号服务器替身，像桌面启动器一样打开应用，
 * 打印落到的登录页文字并截图到 target/launch.png。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class Launch {

    @Test public void launch() throws Exception {
        // The port comes from the "port" property, defaulting to 0, so the code below reads the
        // real port back with s.port() instead of reusing the requested value.
        AccountServer s = new AccountServer(Integer.getInteger("port", 0), System.getProperty("adminKey", "admin-key"));
        s.start();
        // Set before any activity is built here, so the pages that start afterwards are built with
        // these properties already in place.
        System.setProperty("gartedor.auth.base", "http://127.0.0.1:" + s.port());
        System.setProperty("gartedor.auth.pub", s.publicKeyB64u());
        System.out.println("账号服务器替身：http://127.0.0.1:" + s.port());
        System.out.println("Application：" + RuntimeEnvironment.getApplication().getClass().getName());

        // 启动器：清单里的 MAIN/LAUNCHER 页
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent it = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo ri = pm.resolveActivity(it, 0);
        // The launch Intent resolves to an activity class name, which is loaded by reflection and
        // built with that same Intent.
        Activity a = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), it).setup().get();
        // 依次跟随页面跳转，直到停在某一页
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; ) {
            // Each page is built with the Intent that started it, so extras pass along the chain;
            // the loop ends on the first page that starts nothing.
            a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("当前页面：" + a.getClass().getSimpleName());
        final View decor = a.getWindow().getDecorView();
        // Blocks until the connecting placeholder disappears, so the printout and screenshot show
        // the result of the server check.
        TestKit.waitFor(() -> TestKit.findByText(decor, "正在连接账号服务器…") == null);
        print(decor);

        // The decor view's size comes from the w360dp-h760dp qualifier, and NATIVE graphics mode
        // lets draw() produce real pixels for the PNG.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File f = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("截图：" + f.getAbsolutePath());
        s.stop();
        // Checked only after the screenshot is written, so a picture exists even when the
        // connection failed.
        if (TestKit.findByText(decor, "✅ 账号服务已连接") == null) throw new AssertionError("账号服务未连接");
    }

    /**
     * Walks the view tree depth first and skips a hidden view together with all its children.
     * EditText is tested before TextView because it is a subclass, and it prints its hint in
     * brackets instead of its text.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) System.out.println("  [" + ((EditText) v).getHint() + "]");
        else if (v instanceof TextView) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
