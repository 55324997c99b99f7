/*
 * Builds the privacy-lock settings screen from code and rebuilds it from LockPrefs after every
 * change. The screen lets the user set a numeric PIN or a drawn pattern, pick which one is the
 * default, turn system biometric or screen-lock unlocking on or off, choose how long after leaving
 * the app it locks again, and turn the lock off. Setup runs through chained dialogs that pass
 * their input to callbacks. Turning the lock off first starts LockActivity in verify mode and runs
 * the stored action only when that activity returns RESULT_OK.
 */
package com.gartedor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;

/**
 * 隐私锁设置页：数字密码 / 手势密码两种解锁方式 + 生物识别开关
 *  + 重新锁定时长(离开后 0/1/5 分钟锁)。
 */
public class LockSetupActivity extends AppCompatActivity {

    /**
     * Request code that lets onActivityResult match the result of the verify launch made in
     * verifyThen.
     */
    private static final int REQ_VERIFY = 9001;
    /**
     * GRACE_LABEL and GRACE_VAL are parallel arrays: index i pairs a label with a re-lock delay in
     * seconds, so both must keep the same length and order.
     */
    private static final String[] GRACE_LABEL = {"离开 App 立即锁定", "离开 1 分钟后锁定", "离开 5 分钟后锁定"};
    private static final int[] GRACE_VAL = {0, 60, 300};

    private LinearLayout root;
    /**
     * Holds the first drawn pattern while the confirmation draw is pending; it is cleared on
     * success or mismatch.
     */
    private String pendingPattern = null;
    private Runnable pendingAction = null;   // 验证通过后要执行的动作

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#F3F4F6"));
        // dp() rounds to the nearest pixel, e.g. 16 at density 2.75 gives 44.5, which becomes 44
        // px.
        int p = dp(16);
        root.setPadding(p, p, p, p);
        setContentView(root);
        Ui.wrapWithToolbar(this, "隐私锁");
        // Called last because rebuild() fills root, which must already be created and set as the
        // content view.
        rebuild();
    }

    private void rebuild() {
        // Clears every view so the whole screen can be rebuilt from the current prefs, with no
        // partial updates.
        root.removeAllViews();
        boolean on = LockPrefs.isEnabled(this);

        TextView st = new TextView(this);
        st.setTextSize(15);
        st.setTextColor(Color.parseColor(on ? "#16A34A" : "#6B7280"));
        st.setText(on ? "● 隐私锁已开启" : "○ 隐私锁未开启");
        st.setPadding(0, 0, 0, dp(4));
        root.addView(st);

        TextView desc = new TextView(this);
        desc.setTextSize(12);
        desc.setTextColor(Color.parseColor("#6B7280"));
        desc.setPadding(0, 0, 0, dp(12));
        desc.setText(on
                ? "开启后，打开 App 需要输入隐私密码（或用已开启的人脸 / 指纹）才能进入。"
                : "开启后，打开 App 需先解锁才能进入，防止他人查看库存与台账数据。");
        root.addView(desc);

        // ===== 解锁方式（两套独立密码） =====
        root.addView(sectionTitle("解锁方式"));
        // The button text reads "change" when a secret already exists and "set" when it does not;
        // both cases open the same flow.
        root.addView(btn(LockPrefs.hasPin(this) ? "修改数字密码" : "设置数字密码", v -> pinFlow()));
        root.addView(btn(LockPrefs.hasPattern(this) ? "修改手势密码" : "设置手势密码", v -> patternFlow(null)));
        // The default-method switch only makes sense when both secrets are stored.
        if (LockPrefs.hasPin(this) && LockPrefs.hasPattern(this)) {
            // The label names the method that is not the current default, and a click flips to it;
            // a type that is not "pattern" counts as PIN.
            boolean asDefaultPattern = "pattern".equals(LockPrefs.getType(this));
            root.addView(btn("默认使用" + (asDefaultPattern ? "数字密码" : "手势密码") + "解锁", v -> {
                LockPrefs.setType(this, asDefaultPattern ? "pin" : "pattern");
                Toast.makeText(this, "已切换", Toast.LENGTH_SHORT).show();
                rebuild();
            }));
        }

        // ===== 生物识别(独立开关 + 诊断) =====
        root.addView(sectionTitle("本机生物识别"));
        // -1 表示检测不到任何可用的验证方式
        int available = LockActivity.detectAuthenticator(this);
        // available is a bitmask of Authenticators flags, or -1 when nothing usable is found; each
        // flag is tested with a bitwise AND.
        boolean hasBiometric = available != -1
                && (available & BiometricManager.Authenticators.BIOMETRIC_WEAK) != 0;
        boolean hasCredential = available != -1
                && (available & BiometricManager.Authenticators.DEVICE_CREDENTIAL) != 0;

        final CheckBox bioCb = new CheckBox(this);
        // The label says system screen lock only when a device credential is available and no
        // biometric is.
        bioCb.setText(hasCredential && !hasBiometric ? "允许使用系统锁屏密码解锁" : "允许使用本机人脸 / 指纹解锁");
        bioCb.setTextSize(14);
        bioCb.setChecked(LockPrefs.isBioEnabled(this));
        bioCb.setPadding(dp(4), dp(6), 0, dp(6));
        root.addView(bioCb);

        TextView diag = new TextView(this);
        diag.setTextSize(12);
        diag.setTextColor(Color.parseColor("#6B7280"));
        diag.setPadding(dp(6), 0, 0, dp(8));
        if (available != -1) {
            String msg = "系统检测结果：";
            if (hasBiometric) msg += "人脸 / 指纹";
            if (hasBiometric && hasCredential) msg += " + ";
            if (hasCredential) msg += "系统锁屏密码";
            msg += " 可用，可直接开启。";
            // Adds the hint about enrolling a fingerprint only when just the device credential is
            // available.
            if (!hasBiometric && hasCredential) {
                msg += "\n本机人脸 / 指纹未录入（或不开放给第三方应用），目前可用系统锁屏密码解锁；"
                        + "建议在系统「设置 → 生物识别和密码」里录一枚指纹，录完即可指纹解锁（兼容性最好）。";
            }
            diag.setText(msg);
        } else {
            diag.setText("系统检测不到可用的人脸 / 指纹 / 锁屏密码。\n"
                    + "部分机型（华为 / 鸿蒙等）的人脸不开放给第三方应用，建议在系统里再录一枚指纹；"
                    + "也可勾选下面的「仍要开启」强行尝试调用。");
        }
        root.addView(diag);

        bioCb.setOnCheckedChangeListener((b, checked) -> {
            // The setChecked(false) calls below come back here with the stored state unchanged;
            // they are ignored so the refusal is not followed by a "turned off" write and toast.
            if (checked == LockPrefs.isBioEnabled(this)) return;
            // Biometric unlock needs a PIN or pattern to fall back on, so it is refused while the
            // lock is disabled.
            if (!LockPrefs.isEnabled(this)) {
                b.setChecked(false);
                Toast.makeText(this, "请先设置数字密码或手势密码", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only turning it on is blocked when nothing is detected; turning it off is always
            // allowed.
            if (checked && available == -1) {
                b.setChecked(false);
                Toast.makeText(this, "本机检测不到可用的人脸 / 指纹 / 锁屏密码，可先勾选「仍要开启」再试",
                        Toast.LENGTH_LONG).show();
                return;
            }
            LockPrefs.setBio(this, checked);
            Toast.makeText(this, checked ? "已开启人脸 / 指纹解锁" : "已关闭人脸 / 指纹解锁", Toast.LENGTH_SHORT).show();
        });

        // The force option is offered only when detection failed, and it is saved on its own
        // without going through the checks above.
        if (available == -1) {
            CheckBox forceCb = new CheckBox(this);
            forceCb.setText("仍要开启（每次解锁都尝试调起系统验证，失败再用密码 / 手势）");
            forceCb.setTextSize(13);
            forceCb.setChecked(LockPrefs.isBioForced(this));
            forceCb.setPadding(dp(4), dp(2), 0, dp(6));
            forceCb.setOnCheckedChangeListener((b, checked) -> LockPrefs.setBioForce(this, checked));
            root.addView(forceCb);
        }

        TextView diagAll = new TextView(this);
        diagAll.setTextSize(11);
        diagAll.setTextColor(Color.parseColor("#9CA3AF"));
        diagAll.setPadding(dp(6), 0, 0, dp(8));
        diagAll.setText(LockActivity.diagnose(this));
        root.addView(diagAll);

        // ===== 重新锁定时长 =====
        root.addView(sectionTitle("自动重新锁定"));
        root.addView(btn("当前：" + graceLabel(LockPrefs.getGraceSec(this)) + "（点击修改）", v -> {
            // Starts at index 1 (one minute) when the stored value matches no entry, which agrees
            // with graceLabel's fallback.
            int sel = 1;
            int cur = LockPrefs.getGraceSec(this);
            for (int i = 0; i < GRACE_VAL.length; i++) if (GRACE_VAL[i] == cur) { sel = i; break; }
            new AlertDialog.Builder(this)
                    .setTitle("离开 App 多久后重新锁定")
                    .setSingleChoiceItems(GRACE_LABEL, sel, (d, which) -> {
                        LockPrefs.setGraceSec(this, GRACE_VAL[which]);
                        d.dismiss();
                        rebuild();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }));

        // ===== 关闭 =====
        if (on) {
            root.addView(sectionTitle("关闭"));
            // Disabling runs only after verification succeeds; see verifyThen and
            // onActivityResult.
            root.addView(btn("关闭隐私锁（需先验证）", v -> verifyThen(() -> {
                LockPrefs.disable(this);
                Toast.makeText(this, "隐私锁已关闭", Toast.LENGTH_SHORT).show();
                rebuild();
            })));
        }

        TextView note = new TextView(this);
        note.setTextSize(12);
        note.setTextColor(Color.parseColor("#9CA3AF"));
        note.setPadding(0, dp(16), 0, 0);
        note.setText("说明：密码与手势仅保存在本机（加密摘要形式），不上传服务器。若忘记密码，可卸载 App 重装后通过「数据管理 → 还原数据库」恢复数据（备份文件存在 内部存储/Download/大明智仓管家/）。");
        root.addView(note);
    }

    // ============ 设置流程 ============

    private void pinFlow() {
        // Length is checked on the first entry, so a 3-digit PIN is rejected before the
        // confirmation dialog opens.
        askPin("设置数字密码", "请输入 4~8 位数字", pin -> {
            if (pin.length() < 4) { toast("密码至少 4 位"); return; }
            if (pin.length() > 8) { toast("密码最多 8 位"); return; }
            askPin("确认数字密码", "请再次输入", pin2 -> {
                // On a mismatch nothing is saved, and the user has to start again from the first
                // dialog.
                if (!pin.equals(pin2)) { toast("两次输入不一致，请重设"); return; }
                LockPrefs.setPin(this, pin);
                LockPrefs.setType(this, "pin");
                // Saving a PIN also makes it the default type and turns the lock on, so setting a
                // secret is what enables the lock.
                LockPrefs.setEnabled(this, true);
                toast("数字密码已设置，隐私锁已开启");
                rebuild();
            });
        });
    }

    private void askPin(String title, String hint, java.util.function.Consumer<String> then) {
        final EditText et = new EditText(this);
        // The numeric password input type shows a number keyboard and masks what is typed.
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        et.setHint(hint);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setPadding(dp(20), dp(10), dp(20), 0);
        wrap.addView(et, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog dg = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(wrap)
                .setPositiveButton("确定", (d, w) -> then.accept(et.getText().toString().trim()))
                .setNegativeButton("取消", null)
                .create();
        // Called before show() so the dialog adjusts when the soft keyboard appears.
        Ui.resizeOnKeyboard(dg);
        dg.show();
    }

    private void patternFlow(String firstPattern) {
        // patternFlow calls itself: with null it asks for a new pattern, and with a pattern it
        // asks for the confirming draw.
        askPattern(firstPattern == null ? "绘制新手势密码" : "再次绘制以确认", p -> {
            // The pattern is a comma-separated list of points, e.g. "0,1,2,3" splits into 4 and
            // passes, while "0,1,2" gives 3 and is rejected.
            if (p.split(",").length < 4) { toast("手势至少连接 4 个点"); return; }
            if (firstPattern == null) {
                pendingPattern = p;
                patternFlow(p);
            } else if (firstPattern.equals(p)) {
                LockPrefs.setPattern(this, p);
                LockPrefs.setType(this, "pattern");
                LockPrefs.setEnabled(this, true);
                pendingPattern = null;
                toast("手势密码已设置，隐私锁已开启");
                rebuild();
            } else {
                pendingPattern = null;
                toast("两次绘制不一致，请重设");
            }
        });
    }

    private void askPattern(String title, java.util.function.Consumer<String> then) {
        android.widget.LinearLayout wrap = new android.widget.LinearLayout(this);
        wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
        wrap.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        wrap.setPadding(dp(16), dp(12), dp(16), 0);
        TextView tip = new TextView(this);
        tip.setText("连接至少 4 个点");
        tip.setTextSize(13);
        tip.setTextColor(Color.parseColor("#6B7280"));
        tip.setGravity(android.view.Gravity.CENTER);
        wrap.addView(tip);
        PatternLockView pv = new PatternLockView(this);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(280));
        lp.topMargin = dp(8);
        wrap.addView(pv, lp);

        // show() is called first so that dg exists when the listener lambda below captures it.
        AlertDialog dg = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(wrap)
                .setNegativeButton("取消", null)
                .show();
        // Closes the dialog before handing over the pattern, so the callback can open the next
        // dialog without two being on screen.
        pv.setOnPatternListener(p -> { dg.dismiss(); then.accept(p); });
    }

    // ============ 二次验证（关闭锁前） ============

    /** 调起 LockActivity 的验证模式，通过后执行 onPass */
    private void verifyThen(Runnable onPass) {
        Intent i = new Intent(this, LockActivity.class);
        i.putExtra("verify", true);
        // Only one pending action is kept; a second call replaces the first before its result
        // arrives.
        pendingAction = onPass;
        startActivityForResult(i, REQ_VERIFY);
    }

    @Override
    protected void onActivityResult(int req, int res, android.content.Intent data) {
        super.onActivityResult(req, res, data);
        // The action runs only for this request code with RESULT_OK, and it is read and cleared
        // first so it can run at most once.
        if (req == REQ_VERIFY && res == android.app.Activity.RESULT_OK) {
            Runnable cb = pendingAction;
            pendingAction = null;
            if (cb != null) cb.run();
        } else {
            pendingAction = null;
        }
    }

    // ============ 工具 ============

    private int bioAvailable() {
        try {
            return BiometricManager.from(this).canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK);
        } catch (Throwable ignored) { return BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE; }
    }

    /**
     * Maps stored seconds to a label; values outside the table, such as 120, show the one-minute
     * label.
     */
    private String graceLabel(int sec) {
        for (int i = 0; i < GRACE_VAL.length; i++) if (GRACE_VAL[i] == sec) return GRACE_LABEL[i];
        return GRACE_LABEL[1];
    }

    private TextView sectionTitle(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(14);
        t.setTextColor(Color.parseColor("#111827"));
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        t.setPadding(0, dp(14), 0, dp(6));
        return t;
    }

    private Button btn(String text, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(14);
        b.setAllCaps(false);
        b.setPadding(0, dp(8), 0, dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        b.setLayoutParams(lp);
        b.setOnClickListener(l);
        return b;
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Converts dp to pixels with the display density and adds 0.5 so the int cast rounds instead
     * of truncating.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
}
