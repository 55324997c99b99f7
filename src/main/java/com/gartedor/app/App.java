/*
 * Application subclass that wires process-wide behaviour: it supplies a default WorkManager
 * configuration, schedules cloud backup at startup, and in attachBaseContext registers activity
 * lifecycle callbacks and a default uncaught-exception handler. On every resume the callbacks
 * write database row counts to a diagnostic file and start LockActivity when LockPrefs says a lock
 * is needed. On each pause they notify LockPrefs while the lock is enabled. The crash handler
 * appends a report to crash/crash.txt under the external files directory, shows the path in a
 * toast from a helper thread, waits, then exits.
 */
package com.gartedor.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 自定义 Application：注册应用锁监听，并注册全局崩溃捕获。
 * 任何页面出现未捕获异常时，把堆栈写到应用外部私有目录下的 files/crash/crash.txt，
 * 同时弹 Toast 显示路径。
 */
public class App extends Application implements androidx.work.Configuration.Provider {

    // WorkManager 按需初始化（没有 androidx.startup 的 provider）
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 云备份调度
        try { CloudBackupManager.schedule(this); } catch (Exception ignore) {}
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // 应用锁：监听所有 Activity，回到前台需锁则唤出锁屏
        try {
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity a, Bundle b) {}
                public void onActivityStarted(Activity a) {}
                public void onActivityResumed(Activity a) {
                    // 诊断：记录 onResume 时刻的数据库行数
                    try {
                        // FileWriter here is not in append mode, so dbstatus.txt holds only the
                        // counts from the latest resume; failures are swallowed so the lock check
                        // below still runs.
                        String s = DatabaseHelper.get(a).dumpCounts();
                        File d = new File(App.this.getExternalFilesDir(null), "crash");
                        d.mkdirs();
                        try (java.io.FileWriter fw = new java.io.FileWriter(new File(d, "dbstatus.txt"))) { fw.write(s); }
                    } catch (Exception ignore) {}
                    try {
                        // Skipping the lock screens themselves, and any activity resumed while the
                        // lock screen is up, stops LockActivity from launching itself over and
                        // over.
                        if (a instanceof LockActivity || a instanceof LockSetupActivity) return;
                        if (LockActivity.isShowing()) return;
                        if (LockPrefs.needLock(a)) {
                            Intent i = new Intent(a, LockActivity.class);
                            // SINGLE_TOP reuses LockActivity if it is already at the top instead
                            // of stacking another instance.
                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            a.startActivity(i);
                        }
                    } catch (Exception ignore) {}
                }
                public void onActivityPaused(Activity a) {
                    // Every pause is reported while the lock is enabled, including moves between
                    // this app's own screens.
                    try { if (LockPrefs.isEnabled(a)) LockPrefs.onEnterBackground(a); } catch (Exception ignore) {}
                }
                public void onActivityStopped(Activity a) {}
                public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                public void onActivityDestroyed(Activity a) {}
            });
        } catch (Exception ignore) {}
        // This handler applies to all threads, never passes the exception to a previous handler,
        // and always ends in System.exit(1).
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            // 完整堆栈（含 cause 链），写入 logcat + 文件
            String full = Log.getStackTraceString(ex);
            Log.e("CrashHandler", full);
            StringBuilder sb = new StringBuilder();
            sb.append("时间: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()))
              .append("\n线程: ").append(thread.getName())
              .append("\n异常: ").append(ex.getClass().getName())
              .append("\n消息: ").append(ex.getMessage() == null ? "(null)" : ex.getMessage())
              .append("\n堆栈:\n").append(full).append("\n");
            // Beyond the full trace, each cause's class and message are listed again on separate
            // lines for a quick read.
            Throwable cause = ex.getCause();
            while (cause != null) {
                sb.append("Caused by: ").append(cause.getClass().getName()).append("\n")
                  .append(cause.getMessage() == null ? "(null)" : cause.getMessage()).append("\n");
                cause = cause.getCause();
            }

            File dir = new File(getExternalFilesDir(null), "crash");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File f = new File(dir, "crash.txt");
            String where;
            // Append mode keeps earlier reports, each ending with a dashed separator; on a write
            // failure, where carries the error text for the toast instead of a path.
            try (FileWriter fw = new FileWriter(f, true); PrintWriter pw = new PrintWriter(fw)) {
                pw.println(sb.toString());
                pw.println("----------");
                pw.flush();
                where = f.getAbsolutePath();
            } catch (IOException io) {
                Log.e("CrashHandler", "写入崩溃日志失败", io);
                where = "写入失败: " + io.getMessage();
            }

            try {
                final String path = where;
                // A toast needs a thread with a Looper, and the crashing thread may be the main
                // thread, which is stuck in this handler, so a new thread prepares its own Looper;
                // loop() does not return, and the process ends through System.exit.
                new Thread(() -> {
                    Looper.prepare();
                    String detail = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
                    // The detail is cut to 300 characters and the whole message to 900 to keep the
                    // toast readable.
                    if (detail.length() > 300) detail = detail.substring(0, 300);
                    String msg = "检测到异常，请截图并将以下文件发给我：\n" + path + "\n\n" + detail;
                    if (msg.length() > 900) msg = msg.substring(0, 900);
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    Looper.loop();
                }).start();
                // The crashing thread waits four seconds before exiting so the toast has time to
                // show; if the sleep is interrupted, it exits at once.
                Thread.sleep(4000); // 给 Toast 留显示时间
            } catch (Exception ignore) {}
            System.exit(1);
        });
    }
}
