package com.gartedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.AccountServer;

/** 账号与外壳：启动、登录、注册、管理员初始化/重置、改密、退出、踢下线、用户管理、权限、五个 Tab（工作 1–11） */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AccountServer fresh;
    private String oldBase, oldPub;

    @After public void tearDown() {
        DatabaseHelper.resetInstance();
        if (fresh != null) {
            fresh.stop();
            System.setProperty("gartedor.auth.base", oldBase);
            System.setProperty("gartedor.auth.pub", oldPub);
        }
    }

    /** 换一台还没有管理员的替身（tearDown 里换回） */
    private void freshServer() throws Exception {
        TestKit.server();
        oldBase = System.getProperty("gartedor.auth.base");
        oldPub = System.getProperty("gartedor.auth.pub");
        fresh = new AccountServer(0, "fresh-key");
        fresh.start();
        System.setProperty("gartedor.auth.base", "http://127.0.0.1:" + fresh.port());
        System.setProperty("gartedor.auth.pub", fresh.publicKeyB64u());
    }

    private static void fill(View root, String hint, String text) {
        ((TextView) TestKit.find(root, v -> v instanceof TextView && hint.equals(String.valueOf(((TextView) v).getHint())))).setText(text);
    }

    private static View dlgView() { return TestKit.dialog().getWindow().getDecorView(); }

    private static void ok() { TestKit.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); }

    private static void waitToast(String s) { TestKit.waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast())); }

    private static Intent waitStarted() {
        Intent[] got = new Intent[1];
        TestKit.waitFor(() -> (got[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return got[0];
    }

    private static String started(Intent it) { return it.getComponent().getClassName(); }

    private LoginActivity login() { return Robolectric.buildActivity(LoginActivity.class).setup().get(); }

    /** 点版本号 5 下显出管理员入口，再点其中的按钮 */
    private static void adminEntry(Activity a, String button) {
        View ver = TestKit.find(a.getWindow().getDecorView(), v -> v instanceof TextView && String.valueOf(((TextView) v).getText()).startsWith("版本 "));
        for (int i = 0; i < 5; i++) ver.performClick();
        TestKit.findByText(a, button).performClick();
    }

    private MainActivity main() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    @Test public void launcherWithoutSessionOpensLogin() {
        Intent it = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(MainActivity.class.getName(), started(it));
        MainActivity m = Robolectric.buildActivity(MainActivity.class, it).setup().get();
        assertTrue(m.isFinishing());
        assertEquals(LoginActivity.class.getName(), started(shadowOf(m).getNextStartedActivity()));
    }

    @Test public void loginRefusesEmptyAndWrongThenEnters() {
        TestKit.loginAdmin(ctx);
        AuthKit.clearSession(ctx);
        LoginActivity a = login();
        Button go = TestKit.findByText(a, "登  录");
        go.performClick();
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        fill(a.getWindow().getDecorView(), "用户名", "admin");
        fill(a.getWindow().getDecorView(), "密码", "wrong-pw");
        go.performClick();
        waitToast("用户名或密码错误");
        assertNull(AuthKit.currentUser(ctx));
        fill(a.getWindow().getDecorView(), "密码", TestKit.ADMIN_PW);
        go.performClick();
        assertEquals(MainActivity.class.getName(), started(waitStarted()));
        assertEquals("admin", AuthKit.username(ctx));
    }

    @Test public void registeredAccountWaitsForApproval() throws Exception {
        TestKit.server();
        LoginActivity a = login();
        TestKit.findByText(a, "📝 注册新账号").performClick();
        fill(dlgView(), "用户名（至少 2 位）", "reg3");
        fill(dlgView(), "设置密码（至少 4 位）", "pw3333");
        fill(dlgView(), "确认密码", "pw3333");
        ok();
        waitToast("注册成功，请等待管理员授权后登录");
        fill(a.getWindow().getDecorView(), "用户名", "reg3");
        fill(a.getWindow().getDecorView(), "密码", "pw3333");
        TestKit.findByText(a, "登  录").performClick();
        waitToast("账号待管理员授权");
        TestKit.loginAdmin(ctx);
        CloudAuth.call("/api/admin/users/update", new JSONObject().put("u", "reg3").put("pending", false), CloudAuth.cachedToken(ctx));
        assertTrue(CloudAuth.login(ctx, "reg3", "pw3333").ok);
    }

    @Test public void adminCreatedOnlyWithKey() throws Exception {
        freshServer();
        LoginActivity a = login();
        adminEntry(a, "🛡 管理员初始化（需密钥）");
        fill(dlgView(), "管理员密钥", "bad-key");
        fill(dlgView(), "设置管理员密码（至少 4 位）", "adm1234");
        fill(dlgView(), "确认密码", "adm1234");
        ok();
        waitToast("管理员密钥错误");
        fill(dlgView(), "管理员密钥", "fresh-key");
        ok();
        waitToast("管理员创建成功");
        assertEquals(MainActivity.class.getName(), started(waitStarted()));
        assertTrue(AuthKit.isAdmin(AuthKit.currentUser(ctx)));
    }

    @Test public void adminPasswordResetWithKey() throws Exception {
        freshServer();
        assertTrue(CloudAuth.adminInitOrReset(ctx, "fresh-key", "old1234", false).ok);
        LoginActivity a = login();
        adminEntry(a, "🛠 忘记管理员密码？用密钥重置");
        fill(dlgView(), "管理员密钥", "fresh-key");
        fill(dlgView(), "新的管理员密码（至少 4 位）", "new1234");
        fill(dlgView(), "确认密码", "new1234");
        ok();
        waitToast("管理员密码已重置");
        assertEquals(MainActivity.class.getName(), started(waitStarted()));
        assertFalse(CloudAuth.login(ctx, "admin", "old1234").ok);
        assertTrue(CloudAuth.login(ctx, "admin", "new1234").ok);
    }

    @Test public void changeMyPassword() throws Exception {
        TestKit.loginUser(ctx, "pw6");
        DataActivity d = Robolectric.buildActivity(DataActivity.class).setup().get();
        TestKit.findByText(d, "\ud83d\udddd 修改我的密码（云端账号）").performClick();
        fill(dlgView(), "原密码", "pw1234");
        fill(dlgView(), "新密码（至少 4 位）", "pw6666");
        fill(dlgView(), "确认新密码", "pw6666");
        ok();
        waitToast("密码已修改");
        assertFalse(CloudAuth.login(ctx, "pw6", "pw1234").ok);
        assertTrue(CloudAuth.login(ctx, "pw6", "pw6666").ok);
    }

    @Test public void logoutWritesAuditAndReturnsToLogin() throws Exception {
        TestKit.loginUser(ctx, "out7");
        MainActivity m = main();
        m.findViewById(R.id.tvExit).performClick();
        assertEquals(LoginActivity.class.getName(), started(shadowOf(m).getNextStartedActivity()));
        assertNull(AuthKit.currentUser(ctx));
        try (Cursor c = DatabaseHelper.get(ctx).getAuditCursor("")) {
            assertTrue(c.moveToFirst());
            assertEquals("out7", c.getString(2));
            assertEquals("退出登录", c.getString(3));
        }
    }

    @Test public void bannedUserIsKickedToLogin() throws Exception {
        TestKit.loginUser(ctx, "ban8");
        JSONObject cred = new JSONObject().put("u", "admin").put("p", CloudAuth.clientHash("admin", TestKit.ADMIN_PW));
        String adminToken = CloudAuth.call("/api/login", cred, null).token;
        CloudAuth.call("/api/admin/users/update", new JSONObject().put("u", "ban8").put("active", false), adminToken);
        main();
        Intent it = waitStarted();
        assertEquals(LoginActivity.class.getName(), started(it));
        assertNull(AuthKit.currentUser(ctx));
        Robolectric.buildActivity(LoginActivity.class, it).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("账号已被管理员封禁，请联系管理员", ShadowToast.getTextOfLatestToast());
    }

    /** 某账号那一行（名字所在卡片）里第 i 行文字 */
    private static String line(Activity a, String name, int i) {
        return String.valueOf(((TextView) ((ViewGroup) TestKit.findByText(a, name).getParent()).getChildAt(i)).getText());
    }

    private static void press(Activity a, String name, String button) {
        TestKit.findByText((View) TestKit.findByText(a, name).getParent(), button).performClick();
    }

    @Test public void userManagementAddApproveBanPerms() throws Exception {
        TestKit.loginAdmin(ctx);
        CloudAuth.call("/api/register", new JSONObject().put("u", "um9").put("p", CloudAuth.clientHash("um9", "pw99")), null);
        UserAdminActivity a = Robolectric.buildActivity(UserAdminActivity.class).setup().get();
        TestKit.waitFor(() -> TestKit.findByText(a, "um9") != null);
        assertEquals("员工 · 待授权", line(a, "um9", 1));
        assertNull(TestKit.first((View) TestKit.findByText(a, "admin").getParent(), Button.class));
        press(a, "um9", "授权");
        TestKit.waitFor(() -> "员工 · 正常".equals(line(a, "um9", 1)));
        press(a, "um9", "封禁");
        TestKit.waitFor(() -> "员工 · 已封禁".equals(line(a, "um9", 1)));
        assertEquals("账号已被封禁", CloudAuth.login(ctx, "um9", "pw99").msg);
        press(a, "um9", "权限");
        AlertDialog d = TestKit.dialog();
        d.getListView().performItemClick(null, 3, 3);
        TestKit.<Switch>first(dlgView(), Switch.class).setChecked(true);
        ok();
        TestKit.waitFor(() -> "权限：台账查询 · 可修改台账时间".equals(line(a, "um9", 2)));
        TestKit.findByText(a, "➕ 新增账号").performClick();
        fill(dlgView(), "用户名（至少 2 位）", "um9new");
        fill(dlgView(), "密码（至少 4 位）", "pw9999");
        fill(dlgView(), "确认密码", "pw9999");
        ok();
        TestKit.waitFor(() -> TestKit.findByText(a, "um9new") != null);
        assertEquals("员工 · 正常", line(a, "um9new", 1));
        try (Cursor c = DatabaseHelper.get(ctx).getAuditCursor("")) {
            assertEquals(4, c.getCount());
        }
    }

    @Test public void userManagementRefusesNonAdmin() throws Exception {
        TestKit.loginUser(ctx, "na9", "data");
        UserAdminActivity a = Robolectric.buildActivity(UserAdminActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("仅管理员可管理用户", ShadowToast.getTextOfLatestToast());
        assertEquals("forbidden", CloudAuth.call("/api/admin/users", null, CloudAuth.cachedToken(ctx)).code);
    }

    @Test public void deniedTabToastsAndHomeHidesButtons() throws Exception {
        TestKit.loginUser(ctx, "perm10", "biz");
        MainActivity m = main();
        assertEquals(View.GONE, m.findViewById(R.id.btnLedger).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.btnIn).getVisibility());
        m.findViewById(R.id.tabLedger).performClick();
        assertEquals("无权限使用该模块，请联系管理员", ShadowToast.getTextOfLatestToast());
        assertEquals(m.getString(R.string.app_name), ((TextView) m.findViewById(R.id.tvToolbarTitle)).getText().toString());
    }

    @Test public void fiveTabsSwitchModules() {
        TestKit.loginAdmin(ctx);
        MainActivity m = main();
        int[] tabs = {R.id.tabBiz, R.id.tabTake, R.id.tabLedger, R.id.tabMaterial, R.id.tabHome};
        String[] titles = {"业务办理", "库存盘点", "台账查询", "物资主数据", m.getString(R.string.app_name)};
        for (int i = 0; i < tabs.length; i++) {
            m.findViewById(tabs[i]).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(titles[i], ((TextView) m.findViewById(R.id.tvToolbarTitle)).getText().toString());
            assertEquals(1, ((ViewGroup) m.findViewById(R.id.fragmentContainer)).getChildCount());
        }
    }

    @Test public void toolbarOpensChangelogUpdatesAndUserAdmin() {
        TestKit.loginAdmin(ctx);
        MainActivity m = main();
        m.findViewById(R.id.tvVersion).performClick();
        assertEquals(ChangelogActivity.class.getName(), started(shadowOf(m).getNextStartedActivity()));
        m.findViewById(R.id.tvUser).performClick();
        assertEquals(UserAdminActivity.class.getName(), started(shadowOf(m).getNextStartedActivity()));
        assertEquals("admin（管理员）", ((TextView) m.findViewById(R.id.tvUser)).getText().toString());
        m.findViewById(R.id.tvVersion).performLongClick();
        TestKit.waitFor(() -> ShadowToast.getLatestToast() != null);
    }
}
