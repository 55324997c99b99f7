/*
 * Shared test helpers: login through CloudAuth against a local AccountServer, a loop that runs the
 * main looper until background callbacks land, and depth-first searches of a view tree by text,
 * hint or class. The server is kept in a static field, so every test in the same JVM reuses it and
 * its address properties.
 */
package com.gartedor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubs.AccountServer;

/** 测试用：账号替身与登录、等待后台回调、在视图树里按文字、提示或类型找控件 */
final class TestKit {
    private TestKit() {}

    static final String ADMIN_KEY = "test-admin-key";
    static final String ADMIN_PW = "admin888";
    private static AccountServer server;

    /** 启动（一次）账号服务器替身，并让 CloudAuth 指向它 */
    static AccountServer server() {
        // Port 0 lets the system choose a free port. The system properties are set only on this
        // first start, and a startup failure is rethrown unchecked.
        if (server == null) {
            try {
                server = new AccountServer(0, ADMIN_KEY);
                server.start();
            } catch (Exception e) { throw new IllegalStateException(e); }
            System.setProperty("gartedor.auth.base", "http://127.0.0.1:" + server.port());
            System.setProperty("gartedor.auth.pub", server.publicKeyB64u());
        }
        return server;
    }

    /** 以管理员 admin 登录（替身里还没有管理员时先用密钥创建） */
    static void loginAdmin(Context c) {
        server();
        CloudAuth.Resp r = CloudAuth.login(c, "admin", ADMIN_PW);
        // When the admin login fails, the admin is created with ADMIN_KEY and the session is saved
        // by hand from the returned token.
        if (!r.ok) {
            r = CloudAuth.adminInitOrReset(c, ADMIN_KEY, ADMIN_PW, false);
            CloudAuth.saveSession(c, r.token, CloudAuth.clientHash("admin", ADMIN_PW));
        }
    }

    /** 由管理员新建一个已授权的员工账号（给定权限），并以该账号登录 */
    static void loginUser(Context c, String name, String... perms) throws Exception {
        loginAdmin(c);
        // The body sends the name as u, the client hash of the name and a fixed password as p, and
        // the permissions as m. A failed login of the new account throws with the server's
        // message.
        JSONObject b = new JSONObject().put("u", name).put("p", CloudAuth.clientHash(name, "pw1234"))
                .put("m", new JSONArray(AuthKit.permsToJson(perms)));
        CloudAuth.call("/api/admin/users/add", b, CloudAuth.cachedToken(c));
        CloudAuth.Resp r = CloudAuth.login(c, name, "pw1234");
        if (!r.ok) throw new IllegalStateException(r.msg);
    }

    /** 让主线程处理消息，直到条件成立（等后台线程的回调） */
    static void waitFor(BooleanSupplier cond) {
        // The condition is checked after each idle, so callbacks posted from other threads run
        // first. The loop polls every 20 ms and fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("等待超时");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** 当前弹出的对话框（android.app.AlertDialog） */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** 在删除确认框里输入密码并点确定 */
    static void typePassword(String pw) {
        AlertDialog d = dialog();
        ((EditText) first(d.getWindow().getDecorView(), EditText.class)).setText(pw);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    interface Match { boolean test(View v); }

    /**
     * Pre-order search: the root is tested first and the first match wins; returns null when
     * nothing matches.
     */
    static View find(View root, Match m) {
        if (m.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), m);
                if (f != null) return f;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T findByText(Activity a, String text) { return (T) findByText(a.getWindow().getDecorView(), text); }

    static View findByText(View root, String text) {
        // Matches the exact text, so buttons and edit fields, both TextViews, can be found too.
        return find(root, v -> v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T findByHint(Activity a, String hint) {
        return (T) find(a.getWindow().getDecorView(), v -> v instanceof TextView && hint.equals(String.valueOf(((TextView) v).getHint())));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T first(View root, Class<T> type) { return (T) find(root, type::isInstance); }
}
