package com.gartedor.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

/**
 * 隐私锁解锁页：数字密码 / 手势密码，可选本机人脸 / 指纹。
 * 由 App / MainActivity 唤出时为锁屏（返回键只退到后台）；带 "verify" 时为验证模式，
 * 验证通过才返回 RESULT_OK（关闭隐私锁前用）。
 */
public class LockActivity extends AppCompatActivity {

    private static volatile boolean sShowing = false;   // onCreate 到 onDestroy 之间为 true

    private boolean verify;
    private boolean usePattern;
    private LinearLayout box;      // 数字密码 / 手势输入区
    private Button swBtn;          // 两种都设置过时切换
    private BiometricPrompt prompt;

    public static boolean isShowing() { return sShowing; }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        sShowing = true;
        verify = getIntent().getBooleanExtra("verify", false);
        usePattern = "pattern".equals(LockPrefs.getType(this));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.parseColor("#F3F4F6"));
        root.setPadding(dp(24), dp(48), dp(24), dp(24));
        TextView title = text("隐私锁", 22, "#111827");
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(title);
        TextView tip = text(verify ? "请先验证隐私密码" : "请解锁后继续使用", 14, "#6B7280");
        tip.setPadding(0, dp(6), 0, dp(16));
        root.addView(tip);

        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (LockPrefs.hasPin(this) && LockPrefs.hasPattern(this)) {
            swBtn = btn("", v -> { usePattern = !usePattern; showInput(); });
            root.addView(swBtn);
        }
        // 仍要开启时即使检测不到也尝试调起
        if (LockPrefs.isBioForced(this) || (LockPrefs.isBioEnabled(this) && detectAuthenticator(this) != -1)) {
            prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult r) { pass(); }
                    });
            root.addView(btn("使用人脸 / 指纹解锁", v -> bio()));
            if (s == null) root.post(this::bio);   // 打开时自动调起一次
        }
        setContentView(root);
        showInput();
    }

    /** 按当前方式显示数字密码框或手势九宫格 */
    private void showInput() {
        box.removeAllViews();
        if (swBtn != null) swBtn.setText(usePattern ? "改用数字密码" : "改用手势密码");
        if (usePattern) {
            PatternLockView pv = new PatternLockView(this);
            pv.setOnPatternListener(p -> {
                if (LockPrefs.checkPattern(this, p)) { pass(); return; }
                // 错误：变红并暂停输入，0.6 秒后清空
                pv.setErrorState(true);
                pv.setInteractive(false);
                pv.postDelayed(() -> { pv.clear(); pv.setInteractive(true); }, 600);
            });
            box.addView(pv, new LinearLayout.LayoutParams(dp(280), dp(280)));
        } else {
            EditText et = new EditText(this);
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            et.setHint("输入数字密码");
            et.setGravity(Gravity.CENTER);
            box.addView(et, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            box.addView(btn("解锁", v -> {
                if (LockPrefs.checkPin(this, et.getText().toString().trim())) { pass(); return; }
                Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
                et.setText("");
            }));
        }
    }

    /** 调起系统验证；出错或取消时留在密码 / 手势界面 */
    private void bio() {
        if (isFinishing()) return;
        try {
            int mask = detectAuthenticator(this);
            BiometricPrompt.PromptInfo.Builder b = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("隐私锁").setSubtitle(verify ? "验证身份" : "解锁 App");
            // 含锁屏密码时由系统提供退出，不能再设取消按钮
            if (mask != -1 && (mask & DEVICE_CREDENTIAL) != 0) {
                b.setAllowedAuthenticators(BIOMETRIC_WEAK | DEVICE_CREDENTIAL);
            } else {
                b.setAllowedAuthenticators(BIOMETRIC_WEAK).setNegativeButtonText("使用密码");
            }
            prompt.authenticate(b.build());
        } catch (Throwable ignore) {}
    }

    private void pass() {
        LockPrefs.markUnlocked();
        if (verify) setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (verify) { setResult(RESULT_CANCELED); finish(); }
        else moveTaskToBack(true);   // 锁屏时返回键只把 App 退到后台
    }

    @Override
    protected void onDestroy() {
        sShowing = false;
        super.onDestroy();
    }

    /** 可用的验证方式（Authenticators 位），都不可用时为 -1 */
    public static int detectAuthenticator(Context c) {
        try {
            BiometricManager bm = BiometricManager.from(c);
            int mask = 0;
            for (int a : new int[]{BIOMETRIC_STRONG, BIOMETRIC_WEAK}) {
                if (bm.canAuthenticate(a) == BiometricManager.BIOMETRIC_SUCCESS) mask |= a;
            }
            // Android 11 以下用 KeyguardManager 判断是否设了锁屏密码
            boolean cred = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? bm.canAuthenticate(DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
                    : ((KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
            if (cred) mask |= DEVICE_CREDENTIAL;
            return mask == 0 ? -1 : mask;
        } catch (Throwable t) { return -1; }
    }

    /** 诊断信息：系统版本、机型、各验证方式的检测结果与硬件 */
    public static String diagnose(Context c) {
        StringBuilder sb = new StringBuilder("诊断：Android ").append(Build.VERSION.RELEASE)
                .append("（API ").append(Build.VERSION.SDK_INT).append("）\n机型：")
                .append(Build.MANUFACTURER).append(' ').append(Build.MODEL);
        try {
            BiometricManager bm = BiometricManager.from(c);
            sb.append("\n强生物识别：").append(codeName(bm.canAuthenticate(BIOMETRIC_STRONG)))
                    .append("\n弱生物识别：").append(codeName(bm.canAuthenticate(BIOMETRIC_WEAK)))
                    .append("\n锁屏密码：").append(codeName(bm.canAuthenticate(DEVICE_CREDENTIAL)));
        } catch (Throwable t) { sb.append("\n检测出错：").append(t); }
        try {
            KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
            PackageManager pm = c.getPackageManager();
            sb.append("\n已设锁屏密码：").append(km != null && km.isDeviceSecure() ? "是" : "否")
                    .append("\n硬件：指纹 ").append(pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) ? "有" : "无")
                    .append("，人脸 ").append(pm.hasSystemFeature(PackageManager.FEATURE_FACE) ? "有" : "无")
                    .append("，虹膜 ").append(pm.hasSystemFeature(PackageManager.FEATURE_IRIS) ? "有" : "无");
        } catch (Throwable t) { sb.append("\n检测出错：").append(t); }
        return sb.toString();
    }

    private static String codeName(int r) {
        switch (r) {
            case BiometricManager.BIOMETRIC_SUCCESS: return "0 可用";
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE: return "1 硬件暂不可用";
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: return "11 未录入";
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE: return "12 无此硬件";
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED: return "15 需安全更新";
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED: return "-2 系统不支持";
            case BiometricManager.BIOMETRIC_STATUS_UNKNOWN: return "-1 状态未知";
            default: return String.valueOf(r);
        }
    }

    private TextView text(String s, int size, String color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(Color.parseColor(color));
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private Button btn(String text, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        b.setLayoutParams(lp);
        b.setOnClickListener(l);
        return b;
    }

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
}
