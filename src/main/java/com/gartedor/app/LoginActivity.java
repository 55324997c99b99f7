/*
 * Builds the sign-in screen in code and sends the user on to MainActivity once a session exists.
 * onCreate attaches CloudAuth, queues any kick-out message from the launching intent, purges local
 * accounts through AuthKit, and skips the screen if AuthKit already reports a current user. Login
 * calls CloudAuth.login on a worker thread and tries CloudAuth.offlineLogin only when the server
 * cannot be reached. Registration and the admin create/reset dialogs send client-side password
 * hashes through CloudAuth.async. The admin buttons stay hidden until the version label is tapped
 * five times in quick succession, and checkCloud's health reply records whether the server already
 * has an admin.
 */
package com.gartedor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 账号登录 / 注册 / 管理员初始化，统一走云端账号。
 */
public class LoginActivity extends Activity {

    /**
     * These views are kept as fields because doLogin, checkCloud, onVersionClick and the dialog
     * handlers read or update them after onCreate has returned.
     */
    private EditText etUser, etPw;
    private TextView tvCloud;
    private LinearLayout adminBox;
    /**
     * Starts true, so the unlock toast stays neutral until checkCloud gets a successful health
     * reply whose hasAdmin is false.
     */
    private boolean cloudHasAdmin = true;

    /**
     * Tap counter and the time of the previous tap on the version label; together they implement
     * the five-quick-taps unlock.
     */
    private int verClicks = 0;
    private long verLast = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attached first, because every later step in onCreate and the click handlers goes through
        // CloudAuth.
        CloudAuth.attach(this);

        // 被管理员踢下线 → 显示提示
        String kickedMsg = getIntent() == null ? "" : getIntent().getStringExtra("kicked_msg");
        // getStringExtra returns null when the extra is absent, hence the null check; the toast is
        // posted 400 ms later on the main looper rather than shown at once.
        if (kickedMsg != null && !kickedMsg.isEmpty()) {
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> toast(kickedMsg), 400);
        }
        AuthKit.purgeLocalUsers(this); // 清理本地账号
        // An existing session skips the whole layout; the return stops views being built and
        // checkCloud running for an activity that is already finishing.
        if (AuthKit.currentUser(this) != null) { goMain(); return; }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // dp converts density-independent units to pixels, e.g. 28 at a density of 2.0 gives 56
        // px.
        int pad = dp(28);
        root.setPadding(pad, dp(40), pad, dp(28));
        root.setBackgroundColor(Color.WHITE);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setScrollbarFadingEnabled(true);

        // Logo
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dp(72), dp(72));
        llp.gravity = Gravity.CENTER_HORIZONTAL; logo.setLayoutParams(llp);
        root.addView(logo);

        root.addView(title("大明智仓管家", 20, Typeface.BOLD, Color.parseColor("#1f2937"), dp(10)));
        root.addView(title("账号登录（全系统统一账号）", 15, Typeface.NORMAL, Color.parseColor("#374151"), dp(6)));

        etUser = field("用户名", false); root.addView(etUser);
        etPw = field("密码", true); root.addView(etPw);

        Button btnLogin = new Button(this);
        btnLogin.setText("登  录");
        btnLogin.setTextColor(Color.WHITE);
        btnLogin.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2563eb")));
        btnLogin.setOnClickListener(v -> doLogin());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        lp.topMargin = dp(16); btnLogin.setLayoutParams(lp);
        root.addView(btnLogin);

        Button btnReg = new Button(this);
        btnReg.setText("📝 注册新账号");
        btnReg.setTextColor(Color.parseColor("#1d4ed8"));
        btnReg.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        btnReg.setOnClickListener(v -> showRegisterDialog());
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        rp.topMargin = dp(8); btnReg.setLayoutParams(rp);
        root.addView(btnReg);

        // 管理员入口：默认隐藏，点版本号 5 下（彩蛋）才出现
        adminBox = new LinearLayout(this);
        // One container holds both admin buttons, so a single visibility change reveals them
        // together.
        adminBox.setOrientation(LinearLayout.VERTICAL);
        adminBox.setVisibility(View.GONE);
        adminBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button btnAdminInit = new Button(this);
        btnAdminInit.setText("🛡 管理员初始化（需密钥）");
        btnAdminInit.setTextColor(Color.parseColor("#1d4ed8"));
        btnAdminInit.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        // false opens the create-admin form; the reset button below passes true for the key-based
        // password reset.
        btnAdminInit.setOnClickListener(v -> showAdminDialog(false));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        ap.topMargin = dp(8); btnAdminInit.setLayoutParams(ap);
        adminBox.addView(btnAdminInit);

        Button btnAdminReset = new Button(this);
        btnAdminReset.setText("🛠 忘记管理员密码？用密钥重置");
        btnAdminReset.setTextSize(13);
        btnAdminReset.setTextColor(Color.parseColor("#6b7280"));
        btnAdminReset.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        btnAdminReset.setOnClickListener(v -> showAdminDialog(true));
        btnAdminReset.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));
        adminBox.addView(btnAdminReset);

        root.addView(adminBox);

        // 云端状态（底部小字，用于诊断连通性）
        tvCloud = title("正在连接账号服务器…", 12, Typeface.NORMAL, Color.parseColor("#6b7280"), dp(12));
        // tvCloud shows a connecting message until checkCloud's callback replaces it with the
        // outcome.
        root.addView(tvCloud);

        // 账号统一管理说明 + 联系方式（醒目）
        LinearLayout contactBox = new LinearLayout(this);
        contactBox.setOrientation(LinearLayout.VERTICAL);
        contactBox.setGravity(Gravity.CENTER_HORIZONTAL);
        contactBox.setBackgroundColor(Color.parseColor("#f5f7fa"));
        LinearLayout.LayoutParams cbp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cbp.topMargin = dp(16); cbp.bottomMargin = dp(12);
        contactBox.setPadding(dp(16), dp(14), dp(16), dp(14));
        contactBox.setLayoutParams(cbp);
        contactBox.addView(title("账号统一管理：新注册的账号需授权后才能登录；没有账号请联系下方联系人", 12, Typeface.NORMAL, Color.parseColor("#6b7280"), 0));
        TextView tvPhone = new TextView(this);
        tvPhone.setText("📞 13800000000　微信：example_wx");
        tvPhone.setTextSize(15); tvPhone.setTypeface(Typeface.DEFAULT_BOLD);
        tvPhone.setTextColor(Color.parseColor("#1f2937")); tvPhone.setGravity(Gravity.CENTER);
        contactBox.addView(tvPhone);
        root.addView(contactBox);

        // 版本号：正常显示；连续点 5 次解锁管理员入口（不显示"彩蛋"字样）
        TextView tvV = title("版本 " + appVersionName(), 12, Typeface.NORMAL, Color.parseColor("#9ca3af"), dp(14));
        tvV.setPadding(dp(18), dp(10), dp(18), dp(10));
        tvV.setOnClickListener(v -> onVersionClick());
        root.addView(tvV);

        // The whole form is wrapped in a ScrollView so every control stays reachable on short
        // screens or behind the keyboard.
        ScrollView scroll = new ScrollView(this);
        scroll.setScrollbarFadingEnabled(false);
        scroll.addView(root);
        setContentView(scroll);

        // Runs last, after tvCloud exists, because its callback writes into that view.
        checkCloud();
    }

    /**
     * Returns an empty string if package info cannot be read, so the label then reads "版本 " with
     * nothing after it.
     */
    private String appVersionName() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    private void onVersionClick() {
        // Example: taps at 0, 500, 900, 1300 and 1700 ms are each under 1200 ms apart, so the
        // fifth tap reaches 5. A gap over 1200 ms resets the count to 0 before the current tap is
        // counted, so that tap becomes 1.
        long now = System.currentTimeMillis();
        if (now - verLast > 1200) verClicks = 0;   // 间隔太久重新计数
        verClicks++; verLast = now;
        if (verClicks >= 5) {
            // The counter is reset after five taps, so another full series is needed. Once
            // visible, the box is never hidden again here.
            verClicks = 0;
            if (adminBox != null && adminBox.getVisibility() != View.VISIBLE) {
                adminBox.setVisibility(View.VISIBLE);
                toast(cloudHasAdmin ? "已显示管理员入口" : "已显示管理员入口（云端还没有管理员，请用密钥创建）");
            }
        }
    }

    private void checkCloud() {
        // Three outcomes: offline shows a warning, ok records hasAdmin and shows connected, and
        // any other reply shows the server's message.
        CloudAuth.async("/api/health", null, null, resp -> {
            if (resp.offline) {
                tvCloud.setText("⚠️ 暂时联系不上账号服务器：新账号无法登录，本机登录过的账号可离线登录");
            } else if (resp.ok) {
                cloudHasAdmin = resp.hasAdmin;
                tvCloud.setText("✅ 账号服务已连接");
            } else {
                tvCloud.setText("⚠️ " + resp.msg);
            }
        });
    }

    private void doLogin() {
        // The username is trimmed but the password is taken as typed, so spaces in a password
        // count.
        String u = etUser.getText().toString().trim();
        String p = etPw.getText().toString();
        if (u.isEmpty() || p.isEmpty()) { toast("请输入用户名和密码"); return; }
        toast("正在登录…");
        // The network login runs on a new thread. Its result is applied through runOnUiThread
        // because toasts and goMain act on the activity.
        new Thread(() -> {
            CloudAuth.Resp r = CloudAuth.login(LoginActivity.this, u, p);
            runOnUiThread(() -> {
                if (r.ok && r.profile != null) {
                    toast("欢迎，" + r.profile.username); goMain(); return;
                }
                // The offline fallback is tried only when the server could not be reached. A
                // reachable server that rejects the credentials shows its message, and offline
                // credentials are never tried in that case.
                if (r.offline) {
                    CloudAuth.Profile off = CloudAuth.offlineLogin(LoginActivity.this, u, p);
                    if (off != null) { toast("已离线登录（" + off.username + "）"); goMain(); return; }
                    toast("无法连接账号服务器，且本机没有可用离线凭证"); return;
                }
                toast(r.msg);
            });
        }).start();
    }

    /** 注册新账号：填用户名 + 两次密码，提交到云端等待授权 */
    private void showRegisterDialog() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(10), dp(20), dp(4));
        final EditText etU = field("用户名（至少 2 位）", false);
        final EditText etP1 = field("设置密码（至少 4 位）", true);
        final EditText etP2 = field("确认密码", true);
        form.addView(etU); form.addView(etP1); form.addView(etP2);
        TextView tip = new TextView(this);
        tip.setText("账号保存在云端（全系统统一）。注册后处于「待授权」状态，需管理员在「用户管理」点「授权」后，才能在任意设备登录。");
        tip.setTextSize(12); tip.setTextColor(Color.parseColor("#6b7280"));
        tip.setPadding(0, dp(8), 0, 0);
        form.addView(tip);
        ScrollView sv = new ScrollView(this);
        sv.setScrollbarFadingEnabled(false);
        sv.addView(form, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The positive button gets a null listener here and its real listener after show(), so a
        // failed check leaves the dialog open; getButton returns the button only once the dialog
        // is shown.
        final AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle("注册新账号").setView(sv)
            .setPositiveButton("提交注册", null)
            .setNegativeButton("取消", null).create();
        Ui.resizeOnKeyboard(dlg);
        dlg.show();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String u = etU.getText().toString().trim();
            String p1 = etP1.getText().toString(), p2 = etP2.getText().toString();
            // The checks run in order: trimmed name at least 2 characters, password at least 4,
            // both entries equal. The first failing check shows a toast and keeps the dialog open.
            if (u.length() < 2) { toast("用户名至少 2 位"); return; }
            if (p1.length() < 4) { toast("密码至少 4 位"); return; }
            if (!p1.equals(p2)) { toast("两次输入的密码不一致"); return; }
            try {
                JSONObject b = new JSONObject();
                // Field p carries CloudAuth.clientHash(u, p1) rather than the typed password.
                b.put("u", u); b.put("p", CloudAuth.clientHash(u, p1));
                CloudAuth.async("/api/register", b, null, resp -> {
                    if (!resp.ok) {
                        toast(resp.offline ? "无法连接账号服务器，请稍后重试" : resp.msg);
                        return;
                    }
                    // The dialog closes only on success. The new account still awaits
                    // authorization, so no session is saved and no navigation happens.
                    dlg.dismiss();
                    toast("注册成功，请等待管理员授权后登录");
                });
            } catch (Exception e) { toast("操作失败：" + e.getMessage()); }
        });
    }

    /** 管理员初始化（创建）/ 密钥重置 —— 都必须输入管理员密钥，全网唯一管理员 */
    private void showAdminDialog(final boolean reset) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(10), dp(20), dp(4));
        final EditText etKey = field("管理员密钥", true);
        final EditText etP1 = field(reset ? "新的管理员密码（至少 4 位）" : "设置管理员密码（至少 4 位）", true);
        final EditText etP2 = field("确认密码", true);
        form.addView(etKey); form.addView(etP1); form.addView(etP2);
        TextView tip = new TextView(this);
        tip.setText("管理员账号固定为 admin，全网只能有一个；创建 / 接管都必须输入管理员密钥（只有账号所有者知道）。");
        tip.setTextSize(12); tip.setTextColor(Color.parseColor("#6b7280"));
        tip.setPadding(0, dp(8), 0, 0);
        form.addView(tip);
        ScrollView sv = new ScrollView(this);
        sv.setScrollbarFadingEnabled(false);
        sv.addView(form, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle(reset ? "用密钥重置管理员密码" : "创建管理员（全网唯一）").setView(sv)
            .setPositiveButton(reset ? "重置并登录" : "创建并进入", null)
            .setNegativeButton("取消", null).create();
        Ui.resizeOnKeyboard(dlg);
        dlg.show();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The key is trimmed, but the two password entries are compared exactly as typed.
            String key = etKey.getText().toString().trim();
            String p1 = etP1.getText().toString(), p2 = etP2.getText().toString();
            if (key.isEmpty()) { toast("请输入管理员密钥"); return; }
            if (p1.length() < 4) { toast("密码至少 4 位"); return; }
            if (!p1.equals(p2)) { toast("两次输入的密码不一致"); return; }
            // Hashed with the fixed username "admin". It is kept in finalHash so saveSession can
            // store it after the reply arrives.
            final String finalHash = CloudAuth.clientHash("admin", p1);
            toast("正在提交…");
            try {
                JSONObject b = new JSONObject();
                b.put("key", key);
                b.put("p", finalHash);
                // The device id from CloudAuth goes in field d alongside the key and the password
                // hash.
                b.put("d", CloudAuth.deviceId(this));
                CloudAuth.async(reset ? "/api/admin/reset" : "/api/admin/init", b, null, resp -> {
                    if (!resp.ok) {
                        if (resp.offline) {
                            toast("无法连接账号服务器，请稍后重试");
                        } else {
                            toast(resp.msg);
                        }
                        return;
                    }
                    // An ok reply without a profile is treated as failure; nothing is saved and
                    // the dialog stays open.
                    if (resp.profile == null) { toast("登录凭证校验失败，请重试"); return; }
                    // The token and hash are stored before the dialog is dismissed and
                    // MainActivity is started.
                    CloudAuth.saveSession(this, resp.token, finalHash);
                    dlg.dismiss();
                    toast(reset ? "管理员密码已重置" : "管理员创建成功");
                    goMain();
                });
            } catch (Exception e) { toast("操作失败：" + e.getMessage()); }
        });
    }

    private void goMain() {
        // finish removes the login screen, so Back from MainActivity does not return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * topPad sets only the top padding; the text is always centred.
     */
    private TextView title(String s, int sp, int style, int color, int topPad) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp);
        t.setTypeface(Typeface.DEFAULT, style); t.setTextColor(color); t.setGravity(Gravity.CENTER);
        t.setPadding(0, topPad, 0, 0);
        return t;
    }

    private EditText field(String hint, boolean password) {
        EditText et = new EditText(this);
        et.setHint(hint); et.setTextSize(15);
        // Only password fields get the masked input type; the others keep the default text input.
        if (password) et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setSingleLine(true);
        return et;
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
