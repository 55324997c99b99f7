/*
 * Hosts the app's main screen, which first sends users without a session to the login page and may
 * raise the lock screen. For signed-in users it also checks the cached token in the background,
 * fills the toolbar with version and account controls, and wires five bottom tabs. Each tab tap
 * goes through switchTab, which checks a permission code, creates the tab's fragment on first use,
 * and swaps it into the container. It then sets the toolbar title and the label colours. The index
 * in currentTab is saved on state save and read back in onCreate, so recreation reopens the same
 * tab.
 */
package com.gartedor.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class MainActivity extends AppCompatActivity {

    // 模式常量
    public static final String MODE_INVENTORY        = "inventory";
    public static final String MODE_WARN             = "warn";
    public static final String MODE_RECIPIENT        = "recipient";
    public static final String MODE_RECIPIENT_STATS  = "recipient_stats";
    public static final String MODE_LEDGER           = "ledger";
    public static final String MODE_UNIT             = "unit";
    public static final String MODE_MATERIAL         = "material";

    // Intent 扩展 key
    public static final String EXTRA_MATERIAL_ID     = "material_id";
    public static final String EXTRA_MODE            = "mode";

    private TextView tvToolbarTitle;
    private TextView tvVersion;

    /**
     * Index of the last tab actually shown. It only changes after the permission check passes, so
     * a refused tap never changes what gets saved.
     */
    private int currentTab = 0;
    private LinearLayout tabHome, tabBiz, tabTake, tabLedger, tabMaterial;

    /**
     * These fragments are created on first visit and reused afterwards. The fields start null
     * again after recreation, so switchTab then builds fresh instances.
     */
    private Fragment homeFragment;
    private Fragment bizFragment;
    private Fragment takeFragment;
    private Fragment ledgerFragment;
    private Fragment materialFragment;

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Every result is forwarded with its request code, result code and data, whatever request
        // produced it.
        Ui.handleScanResult(req, res, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the login guard, so it also runs when the activity is about to finish.
        CloudAuth.attach(this);

        // ── 未登录守卫：没有会话直接拉回登录页
        if (AuthKit.currentUser(this) == null) {
            // The return skips all layout and view setup, so nothing below runs without a
            // signed-in user.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // ── 本机有缓存 token 时，后台请求 /api/me 校验会话
        String cachedToken = CloudAuth.cachedToken(this);
        if (cachedToken != null && !cachedToken.isEmpty()) {
            // The network call runs off the main thread and its return value is dropped here, so
            // any effect of the check happens inside CloudAuth.
            new Thread(new Runnable() { public void run() {
                CloudAuth.call("/api/me", null, cachedToken);
            }}).start();
        }

        // ── 需要锁屏且锁屏页未显示时，弹出锁屏页
        if (LockPrefs.needLock(this) && !LockActivity.isShowing()) {
            Intent lk = new Intent(this, LockActivity.class);
            // SINGLE_TOP keeps a lock page already on top from being stacked twice. The main
            // layout still loads underneath it.
            lk.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(lk);
        }

        // 加载 XML 布局
        try {
            // A failure is rethrown with a message naming the step, so the crash shows where
            // startup broke.
            setContentView(R.layout.activity_main);
        } catch (Exception e) {
            String msg = "MainActivity setContentView 失败: " + e.getMessage();
            throw new RuntimeException(msg, e);
        }

        try {
            // 获取 Toolbar 标题和版本号视图
            tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
            tvVersion     = findViewById(R.id.tvVersion);

            // 显示 App 版本号（从 PackageManager 读取）
            try {
                String pkg = getPackageName();
                // If the lookup throws or versionName is empty, the layout's default text stays. A
                // version name of 1.2 shows as v1.2.
                android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(pkg, 0);
                String vn = pi.versionName;
                if (vn != null && !vn.isEmpty()) tvVersion.setText("v" + vn);
            } catch (Exception ignored) {}

            // 组装 Tab
            tabHome     = findViewById(R.id.tabHome);
            tabBiz      = findViewById(R.id.tabBiz);
            tabTake     = findViewById(R.id.tabTake);
            tabLedger   = findViewById(R.id.tabLedger);
            tabMaterial = findViewById(R.id.tabMaterial);

            // Toolbar 右侧：显示当前登录账号 + 管理员标识；点击进入用户管理
            DatabaseHelper.UserRow me = AuthKit.currentUser(this);
            TextView tvUser = findViewById(R.id.tvUser);
            TextView tvExit = findViewById(R.id.tvExit);
            // Both views are optional. When one is missing from the layout, its label and click
            // action are simply not set up.
            if (tvUser != null) {
                tvUser.setVisibility(View.VISIBLE);
                String uname = me == null ? "" : me.username;
                tvUser.setText(uname + (AuthKit.isAdmin(me) ? "（管理员）" : ""));
                tvUser.setOnClickListener(v -> {
                    startActivity(new Intent(this, UserAdminActivity.class));
                });
            }
            if (tvExit != null) {
                tvExit.setVisibility(View.VISIBLE);
                tvExit.setText("退出");
                tvExit.setOnClickListener(v -> {
                    // The audit entry is written before the session is cleared, while the username
                    // can still be read.
                    DatabaseHelper.get(this).logAudit(AuthKit.username(this), "退出登录", AuthKit.username(this));
                    AuthKit.clearSession(this);
                    Intent to = new Intent(this, LoginActivity.class);
                    startActivity(to);
                    finish();
                });
            }
            // 版本号点击查看更新日志
            tvVersion.setOnClickListener(v -> {
                Intent intent = new Intent(this, ChangelogActivity.class);
                startActivity(intent);
            });
            tvVersion.setClickable(true);
            // Returning true consumes the long press, so the click that opens the changelog does
            // not also fire.
            tvVersion.setOnLongClickListener(v -> {
                UpdateManager.checkNow(this);
                return true;
            });

            tabHome.setOnClickListener(v -> switchTab(0));
            tabBiz.setOnClickListener(v -> switchTab(1));
            tabTake.setOnClickListener(v -> switchTab(2));
            tabLedger.setOnClickListener(v -> switchTab(3));
            tabMaterial.setOnClickListener(v -> switchTab(4));

            // A fresh start picks the home tab. On recreation the tab that was showing is switched
            // to again, so its title and highlight come back with it.
            if (savedInstanceState == null) {
                switchTab(0);
            } else {
                switchTab(savedInstanceState.getInt("tab", 0));
            }
        } catch (Exception e) {
            String msg = "MainActivity 初始化失败: " + e.getMessage();
            throw new RuntimeException(msg, e);
        }

        // 检查更新
        try {
            // Runs only after the screen is built. Any exception is swallowed so that startup
            // continues.
            UpdateManager.check(this);
        } catch (Exception ignored) {
            // 版本检查失败不影响主流程
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate.
        outState.putInt("tab", currentTab);
    }

    /**
     * Tab 0 and out-of-range indexes map to no permission code, so they are always allowed. For
     * example, tab 3 needs "ledger"; without it a toast appears and the title, fragment, highlight
     * and currentTab all stay unchanged.
     */
    public void switchTab(int tab) {
        // RBAC：点 Tab 前按权限码校验，无权则 Toast 拦截
        String perm = tab == 1 ? "biz"
                : tab == 2 ? "take"
                : tab == 3 ? "ledger"
                : tab == 4 ? "material"
                : null;
        if (perm != null && !AuthKit.has(this, perm)) {
            Toast.makeText(this, "无权限使用该模块，请联系管理员", Toast.LENGTH_SHORT).show();
            return;
        }
        currentTab = tab;
        Fragment fragment;
        String title;
        // An unknown index such as 7 shows the home fragment but is still stored in currentTab. It
        // is therefore saved and restored as 7, and updateTabStyle highlights no tab.
        switch (tab) {
            case 0:
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                }
                fragment = homeFragment;
                title = getString(R.string.app_name);
                break;
            case 1:
                if (bizFragment == null) {
                    bizFragment = new BizFragment();
                }
                fragment = bizFragment;
                title = "业务办理";
                break;
            case 2:
                if (takeFragment == null) {
                    takeFragment = new TakeFragment();
                }
                fragment = takeFragment;
                title = "库存盘点";
                break;
            case 3:
                if (ledgerFragment == null) {
                    ledgerFragment = new LedgerFragment();
                }
                fragment = ledgerFragment;
                title = "台账查询";
                break;
            case 4:
                if (materialFragment == null) {
                    materialFragment = new MaterialFragment();
                }
                fragment = materialFragment;
                title = "物资主数据";
                break;
            default:
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                }
                fragment = homeFragment;
                title = getString(R.string.app_name);
                break;
        }

        // 更新 Toolbar 标题
        tvToolbarTitle.setText(title);

        // replace removes whatever fragment the container holds. commit schedules the transaction
        // rather than running it right away.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit();

        // 更新 Tab 样式
        updateTabStyle(tab);
    }

    /**
     * Only the tab whose index equals activeTab gets the primary colour, and all the others get
     * the normal colour.
     */
    private void updateTabStyle(int activeTab) {
        setTabStyle(tabHome, activeTab == 0);
        setTabStyle(tabBiz, activeTab == 1);
        setTabStyle(tabTake, activeTab == 2);
        setTabStyle(tabLedger, activeTab == 3);
        setTabStyle(tabMaterial, activeTab == 4);
    }

    private void setTabStyle(LinearLayout tab, boolean active) {
        // Each tab layout must have a TextView as its second child (index 1). Otherwise the cast
        // or the call on the label fails.
        TextView label = (TextView) tab.getChildAt(1);
        label.setTextColor(active ? getResources().getColor(R.color.primary) : getResources().getColor(R.color.tab_normal));
    }
}
