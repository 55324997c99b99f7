/*
 * Tests ChangelogActivity and UpdateManager's update check against a local HttpServer that serves
 * files from a temporary directory. serve writes version.json there, and setUp stores the server
 * as last_ok_base, so each check reads that file. Checks run in the background, so the tests wait
 * with TestKit.waitFor before looking at dialogs and toasts. The cases cover a newer version, the
 * up-to-date, failure and offline toasts, the download-and-install flow with the release page, and
 * one prompt across two MainActivity starts.
 */
package com.gartedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;

/** 更新日志与检查更新（工作 13–16） */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Path dir;
    private String base;

    /** 在 127.0.0.1 的随机端口上提供临时目录（与 stubs/update 一样的静态文件），并让 last_ok_base 指向它 */
    @Before public void setUp() throws Exception {
        dir = Files.createTempDirectory("update");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request path without its leading slash is resolved in the temp directory. A
            // missing file gets 404, and length -1 sends the reply with no body.
            File f = dir.resolve(ex.getRequestURI().getPath().substring(1)).toFile();
            byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app.getSharedPreferences("app_update", 0).edit().putString("last_ok_base", base).commit();
    }

    @After public void tearDown() {
        server.stop(0);
        DatabaseHelper.resetInstance();
    }

    /**
     * The tests show that versionCode 1 counts as current and 2 as newer. The relative APK and
     * page URLs end up resolved against base.
     */
    private void serve(int versionCode) throws Exception {
        String json = "{\"versionCode\":" + versionCode + ",\"versionName\":\"1.0.1\",\"apkUrl\":\"apk/new.apk\","
                + "\"pageUrl\":\"/release\",\"changelog\":\"修复盘点差异\"}";
        Files.write(dir.resolve("version.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Waits until more dialogs have been shown than shownBefore, then returns the newest one.
     */
    private AlertDialog waitDialog(int shownBefore) {
        TestKit.waitFor(() -> ShadowDialog.getShownDialogs().size() > shownBefore);
        return TestKit.dialog();
    }

    private void waitToast(String text) { TestKit.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    @Test public void changelogShowsRawTextUnderVersion() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // directory.
        String text = new String(Files.readAllBytes(Paths.get("src/main/res/raw/changelog.txt")), StandardCharsets.UTF_8);
        Activity a = Robolectric.buildActivity(ChangelogActivity.class, new Intent(app, ChangelogActivity.class)).setup().get();
        assertNotNull(TestKit.findByText(a, "当前版本 v1.0.0"));
        assertNotNull(TestKit.find(a.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())));
    }

    @Test public void checkNowShowsNewerVersion() throws Exception {
        serve(2);
        UpdateManager.checkNow(Robolectric.buildActivity(Activity.class).setup().get());
        AlertDialog d = waitDialog(0);
        assertEquals("发现新版本", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("修复盘点差异"));
    }

    /**
     * Version 1 reports up to date, a stopped server reports failure, and a disconnected active
     * network reports no network; none of them opens a dialog.
     */
    @Test public void checkNowToastsLatestFailureAndNoNetwork() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        serve(1);
        UpdateManager.checkNow(a);
        waitToast("已是最新版本");
        server.stop(0);
        UpdateManager.checkNow(a);
        waitToast("检查更新失败，请稍后再试");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        UpdateManager.checkNow(a);
        waitToast("当前无网络，无法检查更新");
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    /**
     * The update button enqueues exactly one download of base plus the APK path. Marking it
     * successful, allowing installs and sending the completion broadcast yields the install view
     * intent. The second check's dialog is found with waitDialog(1), skipping the first, and its
     * neutral button opens base plus the page path.
     */
    @Test public void updateDownloadsThenInstallsAndBrowserOpensPage() throws Exception {
        serve(2);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateManager.checkNow(a);
        waitDialog(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        Cursor c = dm.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        long id = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        assertEquals(base + "/apk/new.apk", c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
        assertEquals(1, shadowOf(dm).getRequestCount());
        // 下载完成：系统 DownloadManager 把状态置为成功，再发完成广播
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        UpdateManager.checkNow(a);
        waitDialog(1).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(base + "/release", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Starting MainActivity runs an update check by itself; a second start must not add another
     * dialog.
     */
    @Test public void startCheckPromptsOncePerDay() throws Exception {
        serve(2);
        TestKit.loginAdmin(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("发现新版本", shadowOf(waitDialog(0)).getTitle().toString());
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        // 等 UpdateManager 的后台线程做完已排队的检查，再看有没有新弹窗
        Field exec = UpdateManager.class.getDeclaredField("EXEC");
        exec.setAccessible(true);
        ((ExecutorService) exec.get(null)).submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
