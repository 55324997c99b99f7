/*
 * Robolectric tests that drive the privacy-lock screens by their visible labels. A PIN or pattern
 * is set up on LockSetupActivity, LockPrefs is read back, and LockActivity is built from the
 * intents the app starts. Dialogs, toasts and started activities all appear on the main looper, so
 * each helper clicks or draws and then idles the looper before a test asserts. Tests that lock
 * MainActivity first log in through TestKit and move the Robolectric clock past the grace period.
 */
package com.gartedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** 隐私锁：数字密码、手势、默认方式与时长、回到 App 解锁、验证后关闭（工作 17–21） */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears the cached DatabaseHelper so the next test opens a fresh instance instead of one
     * bound to this test's application.
     */
    @After public void tearDown() { DatabaseHelper.resetInstance(); }

    @Test public void pinSetTwiceTurnsLockOn() {
        LockSetupActivity a = setup();
        click(a, "设置数字密码");
        TestKit.typePassword("123");
        // The setup dialog refuses three digits before it asks for a confirmation, and the toast
        // names the 4-digit minimum.
        assertEquals("密码至少 4 位", ShadowToast.getTextOfLatestToast());
        click(a, "设置数字密码");
        TestKit.typePassword("1234");
        TestKit.typePassword("1243");
        // The second entry, 1243, differs from 1234, so the pair is rejected and the lock stays
        // off, as the next line checks.
        assertEquals("两次输入不一致，请重设", ShadowToast.getTextOfLatestToast());
        assertFalse(LockPrefs.isEnabled(a));
        pin(a, "1234");
        assertTrue(LockPrefs.isEnabled(a));
        assertNotNull(TestKit.findByText(a, "● 隐私锁已开启"));
        assertNotNull(TestKit.findByText(a, "修改数字密码"));
    }

    @Test public void patternSetTwiceThenOnlyItUnlocks() {
        LockSetupActivity a = setup();
        click(a, "设置手势密码");
        // Only three dots are connected here, one short of the four-dot minimum, so the pattern is
        // refused.
        draw(dialogPattern(), 0, 1, 2);
        assertEquals("手势至少连接 4 个点", ShadowToast.getTextOfLatestToast());
        pattern(a);
        assertTrue(LockPrefs.isEnabled(a));
        assertEquals("pattern", LockPrefs.getType(a));
        // 锁屏显示九宫格：画错不解锁，0.6 秒后清空，画对解锁
        ActivityController<LockActivity> lc = Robolectric.buildActivity(LockActivity.class).setup();
        PatternLockView pv = TestKit.first(lc.get().getWindow().getDecorView(), PatternLockView.class);
        // Dot 4 is drawn where the stored pattern has dot 5, so the lock screen must stay open.
        draw(pv, 0, 1, 2, 4);
        assertFalse(lc.get().isFinishing());
        // Advances the main looper 600 ms so the delayed clear after the wrong pattern runs before
        // the next attempt.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        draw(pv, 0, 1, 2, 5);
        assertTrue(lc.get().isFinishing());
        lc.destroy();
    }

    @Test public void defaultMethodDelayAndBiometric() {
        LockSetupActivity a = setup();
        pin(a, "1234");
        pattern(a);
        // Both methods exist at this point, so clicking the PIN option switches the stored type
        // from pattern to pin.
        click(a, "默认使用数字密码解锁");
        assertEquals("pin", LockPrefs.getType(a));
        click(a, "当前：离开 1 分钟后锁定（点击修改）");
        ListView lv = TestKit.dialog().getListView();
        // Item index 2 in the delay list maps to 300 seconds, which is shown afterwards as a
        // 5-minute delay.
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(300, LockPrefs.getGraceSec(a));
        assertNotNull(TestKit.findByText(a, "当前：离开 5 分钟后锁定（点击修改）"));
        // Robolectric 默认报告人脸 / 指纹与锁屏密码都可用：可以勾选，诊断逐项列出
        assertNotNull(TestKit.findByText(a, "系统检测结果：人脸 / 指纹 + 系统锁屏密码 可用，可直接开启。"));
        assertNotNull(TestKit.findByText(a, LockActivity.diagnose(a)));
        TestKit.<CheckBox>findByText(a, "允许使用本机人脸 / 指纹解锁").performClick();
        assertTrue(LockPrefs.isBioEnabled(a));
        // 都不可用时检测为 -1
        Shadow.<ShadowBiometricManager>extract(a.getSystemService(BiometricManager.class)).setCanAuthenticate(false);
        assertEquals(-1, LockActivity.detectAuthenticator(a));
        assertTrue(LockActivity.diagnose(a).contains("\n弱生物识别：12 无此硬件"));
    }

    @Test public void returningAfterDelayShowsLockAndOnlyRightPinUnlocks() {
        TestKit.loginAdmin(app);
        pin(setup(), "1234");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        // 61 seconds is just past the one-minute delay shown on the setup page, so coming back
        // should require the lock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // Empties the queue of already-started activities, so the next intent read after resuming
        // is the one the return triggers.
        drainStarted();
        main.restart().start().resume();
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), it.getComponent().getClassName());
        ActivityController<LockActivity> lc = Robolectric.buildActivity(LockActivity.class, it).setup();
        LockActivity l = lc.get();
        // Back on the lock screen sends the task to the background instead of finishing, so the
        // lock can't be dismissed without a PIN.
        l.onBackPressed();
        assertTrue(shadowOf(l).isTaskMovedToBack());
        assertFalse(l.isFinishing());
        unlock(l, "0000");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(l.isFinishing());
        unlock(l, "1234");
        assertTrue(l.isFinishing());
        // A correct unlock clears the pending-lock state, so needLock is false straight
        // afterwards.
        assertFalse(LockPrefs.needLock(l));
        lc.destroy();
    }

    @Test public void movingBetweenScreensDoesNotLock() {
        TestKit.loginAdmin(app);
        pin(setup(), "1234");
        // With zero grace, a real departure would lock at once, which makes this a strict check
        // that switching screens does not count as leaving.
        LockPrefs.setGraceSec(app, 0);   // 离开 App 立即锁定
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Discards the activities started during setup, so the only queued intent is the one from
        // the button click.
        drainStarted();
        main.get().findViewById(R.id.btnIn).performClick();
        Intent it = shadowOf(app).getNextStartedActivity();
        main.pause();
        // Pausing main and starting InOutActivity 300 ms later mimics an in-app transition, and no
        // LockActivity intent may be queued after it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        Robolectric.buildActivity(InOutActivity.class, it).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void turningOffNeedsVerification() {
        LockSetupActivity a = setup();
        pin(a, "1234");
        // 返回键取消验证：仍开启
        ShadowActivity.IntentForResult r = offRequest(a);
        ActivityController<LockActivity> lc = Robolectric.buildActivity(LockActivity.class, r.intent).setup();
        lc.get().onBackPressed();
        assertTrue(lc.get().isFinishing());
        // The result code LockActivity produced on cancel is fed back unchanged, so the setup
        // screen sees exactly what a cancel returns.
        shadowOf(a).receiveResult(r.intent, shadowOf(lc.get()).getResultCode(), null);
        lc.destroy();
        assertTrue(LockPrefs.isEnabled(a));
        // 输对密码后关闭
        r = offRequest(a);
        lc = Robolectric.buildActivity(LockActivity.class, r.intent).setup();
        unlock(lc.get(), "1234");
        // Only a correct PIN returns RESULT_OK, which the setup screen needs before it disables
        // the lock.
        assertEquals(Activity.RESULT_OK, shadowOf(lc.get()).getResultCode());
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        lc.destroy();
        assertFalse(LockPrefs.isEnabled(a));
        assertNotNull(TestKit.findByText(a, "○ 隐私锁未开启"));
    }

    // ===== 工具 =====

    /** 如首页「隐私锁」按钮那样打开设置页 */
    private LockSetupActivity setup() {
        return Robolectric.buildActivity(LockSetupActivity.class, new Intent(app, LockSetupActivity.class)).setup().get();
    }

    private static void click(Activity a, String text) {
        TestKit.findByText(a, text).performClick();
        // Idling lets the click's dialogs and toasts post before the caller inspects them.
        ShadowLooper.idleMainLooper();
    }

    private static void pin(LockSetupActivity a, String pin) {
        // The button label changes once a PIN exists, so the label is chosen from hasPin. The PIN
        // is then typed twice, once to enter it and once to confirm it.
        click(a, LockPrefs.hasPin(a) ? "修改数字密码" : "设置数字密码");
        TestKit.typePassword(pin);
        TestKit.typePassword(pin);
    }

    /** 设置手势 0,1,2,5（画两次） */
    private static void pattern(LockSetupActivity a) {
        click(a, LockPrefs.hasPattern(a) ? "修改手势密码" : "设置手势密码");
        // The same four-dot pattern is drawn twice for the set-and-confirm flow, and each draw
        // looks up the dialog's view again.
        draw(dialogPattern(), 0, 1, 2, 5);
        draw(dialogPattern(), 0, 1, 2, 5);
    }

    private static PatternLockView dialogPattern() {
        return TestKit.first(TestKit.dialog().getWindow().getDecorView(), PatternLockView.class);
    }

    /** 在九宫格上依次划过这些点后抬起 */
    private static void draw(PatternLockView v, int... dots) {
        // Dots sit on a 3×3 grid inset by 13% of the shorter side. For a 300 px view, pad is 39
        // and gap is 111, so dot 5 (column 2, row 1) is touched at x 261, y 150.
        float w = Math.min(v.getWidth(), v.getHeight()), pad = w * 0.13f, gap = (w - 2 * pad) / 2;
        for (int i = 0; i < dots.length; i++) {
            // The first dot is a DOWN and each later one is a MOVE, so the view sees one
            // continuous stroke through the dots in order.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    pad + dots[i] % 3 * gap, pad + dots[i] / 3 * gap, 0));
        }
        // The UP at 0,0 ends the stroke, and idling then runs anything the gesture posted to the
        // main looper.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void unlock(LockActivity l, String pin) {
        View root = l.getWindow().getDecorView();
        // The first EditText on the lock screen is the PIN field, and its text is set directly
        // rather than typed key by key.
        TestKit.<EditText>first(root, EditText.class).setText(pin);
        TestKit.findByText(root, "解锁").performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ShadowActivity.IntentForResult offRequest(LockSetupActivity a) {
        click(a, "关闭隐私锁（需先验证）");
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The verification screen must be started with request code 9001, and any other code fails
        // here.
        assertEquals(9001, r.requestCode);
        return r;
    }

    /**
     * Pops started intents until the shadow queue is empty. The loop has no body because
     * getNextStartedActivity removes each entry itself.
     */
    private void drainStarted() { while (shadowOf(app).getNextStartedActivity() != null) { } }
}
