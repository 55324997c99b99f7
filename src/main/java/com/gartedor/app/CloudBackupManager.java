/*
 * Stores cloud-backup settings and run state in one private SharedPreferences file, and schedules
 * the background job that performs the backups. Every setter writes with apply(), so the new value
 * is visible to getters at once and reaches disk later. The due checks compare today's date
 * strings with the markers saved by the matching markDailyDone, markWeeklyDone or markMonthlyDone,
 * so a caller checks, runs the backup, then marks. markSuccess and markFailure record the outcome
 * as timestamped status text. The static schedule method enqueues one unique periodic WorkManager
 * request for BackupWorker, and isNetworkConnected inspects the active network's transports.
 */
package com.gartedor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * 网盘云备份 —— 配置存取 + 调度（WorkManager：每 30 分钟，仅联网且电量不低时）。
 */
public class CloudBackupManager {

    /** 备份间隔：24 小时。*/
    public static final long BACKUP_INTERVAL_MS = 24L * 60 * 60 * 1000;

    /**
     * Every key below lives in this single file, so all instances of the manager read and write
     * the same values.
     */
    private static final String PREFS = "cloud_backup_prefs";
    private static final String K_LAST = "last_backup_time";
    private static final String K_STATUS = "last_status";
    private static final String K_ERROR = "last_error";

    /**
     * Backed by the application context, so the manager does not keep the Context passed to the
     * constructor.
     */
    private final SharedPreferences sp;
    private final Context appCtx;

    public CloudBackupManager(Context c) {
        appCtx = c.getApplicationContext();
        sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ------------------ 时间 / 状态 ------------------

    public long getLastBackupTime() { return sp.getLong(K_LAST, 0); }
    /**
     * apply() updates the in-memory copy at once, so getLastBackupTime called right after returns
     * the new value.
     */
    public void setLastBackupTime(long t) { sp.edit().putLong(K_LAST, t).apply(); }

    public String getStatus() { return sp.getString(K_STATUS, "尚未备份"); }
    /**
     * A null status is stored as "", so getStatus then returns "" rather than "尚未备份", which is
     * returned only while the key is absent.
     */
    public void setStatus(String s) { sp.edit().putString(K_STATUS, s == null ? "" : s).apply(); }

    public String getError() { return sp.getString(K_ERROR, ""); }
    public void setError(String e) { sp.edit().putString(K_ERROR, e == null ? "" : e).apply(); }

    /** 上次任务执行日志。 */
    public String getLog() { return sp.getString("last_log", ""); }
    public void setLog(String s) { sp.edit().putString("last_log", s == null ? "" : s).apply(); }

    // ------------------ 设备标识 ------------------

    public String getDeviceId() {
        String id = sp.getString("device_id", "");
        // The id is created on first use and saved, so later calls return the same UUID. A stored
        // empty string also triggers a new one.
        if (id.isEmpty()) { id = UUID.randomUUID().toString(); sp.edit().putString("device_id", id).apply(); }
        return id;
    }

    // ------------------ 密钥 ------------------

    public String getPrivateKeyHex() { return sp.getString("priv_key", ""); }
    public void setPrivateKeyHex(String h) { sp.edit().putString("priv_key", h).apply(); }

    public String getPublicKeyHex() { return sp.getString("pub_key", ""); }
    public void setPublicKeyHex(String h) { sp.edit().putString("pub_key", h).apply(); }

    // ------------------ 邮件配置 ------------------

    public boolean isMailEnabled() { return sp.getBoolean("mail_enabled", false); }
    public void setMailEnabled(boolean v) { sp.edit().putBoolean("mail_enabled", v).apply(); }

    public String getMailUser() { return sp.getString("mail_user", ""); }
    /**
     * Values are trimmed before saving, so whitespace around what the user typed is not kept in
     * the credentials.
     */
    public void setMailUser(String v) { sp.edit().putString("mail_user", v == null ? "" : v.trim()).apply(); }

    public String getMailPassword() { return sp.getString("mail_password", ""); }
    public void setMailPassword(String v) { sp.edit().putString("mail_password", v == null ? "" : v.trim()).apply(); }

    public String getMailSmtp() { return sp.getString("mail_smtp", ""); }
    public void setMailSmtp(String v) { sp.edit().putString("mail_smtp", v == null ? "" : v.trim()).apply(); }

    /**
     * The port is saved as text. An empty or unparsable value falls back to 465, for example " 587
     * " gives 587 after trimming and "abc" gives 465.
     */
    public int getMailPort() {
        String s = sp.getString("mail_port", "");
        if (s.isEmpty()) return 465;
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 465; }
    }
    public void setMailPort(int v) { sp.edit().putString("mail_port", String.valueOf(v)).apply(); }

    public boolean isMailSsl() { return sp.getBoolean("mail_ssl", true); }
    public void setMailSsl(boolean v) { sp.edit().putBoolean("mail_ssl", v).apply(); }

    public String getMailTo() {
        String s = sp.getString("mail_to", "");
        // An empty stored recipient is replaced by a built-in default, so this never returns an
        // empty string.
        return s.isEmpty() ? "backup@mail.example" : s.trim();
    }
    public void setMailTo(String v) { sp.edit().putString("mail_to", v == null ? "" : v.trim()).apply(); }

    /**
     * Because getMailTo never returns empty, the effective requirement is user, password and SMTP
     * host. Port and SSL are not checked since both have defaults.
     */
    public boolean hasMailConfig() {
        return !getMailUser().isEmpty() && !getMailPassword().isEmpty()
                && !getMailSmtp().isEmpty() && !getMailTo().isEmpty();
    }

    // ------------------ 定时任务调度 ------------------

    /** 当天尚未执行每日备份则为 true。 */
    public boolean isDailyDue() {
        // Due whenever the saved yyyy-MM-dd marker differs from today's, so the first check after
        // midnight returns true again.
        String today = todayStr();
        return !today.equals(sp.getString("last_daily_date", ""));
    }
    /** 周一 && 本周尚未执行每周备份。 */
    public boolean isWeeklyDue() {
        Calendar cal = Calendar.getInstance();
        // Only Mondays can be due. A week whose Monday passes without a check gets no weekly run.
        if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) return false;
        String mon = mondayStr();
        // The marker is this week's Monday date, so a second check on the same Monday after
        // markWeeklyDone returns false.
        return !mon.equals(sp.getString("last_weekly_key", ""));
    }
    /** 每月 1 号 && 本月尚未执行每月备份。 */
    public boolean isMonthlyDue() {
        Calendar cal = Calendar.getInstance();
        // Only the 1st of the month can be due. The yyyy-MM marker then stops repeat runs that
        // day.
        if (cal.get(Calendar.DAY_OF_MONTH) != 1) return false;
        String month = monthStr();
        return !month.equals(sp.getString("last_monthly_key", ""));
    }
    public void markDailyDone() { sp.edit().putString("last_daily_date", todayStr()).apply(); }
    public void markWeeklyDone() { sp.edit().putString("last_weekly_key", mondayStr()).apply(); }
    public void markMonthlyDone() { sp.edit().putString("last_monthly_key", monthStr()).apply(); }

    /** 24h 内已备份则 false。 */
    public boolean isBackupDue() {
        long last = getLastBackupTime();
        // A stored 0 means never backed up, so the backup is due.
        if (last <= 0) return true;
        // The comparison is strictly greater, so a backup exactly 24 hours old, with a difference
        // of 86,400,000 ms, is not yet due.
        return System.currentTimeMillis() - last > BACKUP_INTERVAL_MS;
    }

    private static String todayStr() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }
    private static String mondayStr() {
        Calendar cal = Calendar.getInstance();
        // Setting Monday as the first day keeps the jump inside the Monday to Sunday week, so on a
        // Sunday this moves back six days instead of forward one.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(cal.getTime());
    }
    private static String monthStr() {
        return new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(new Date());
    }

    public void markSuccess() {
        // Only success updates the last backup time. A failure leaves it unchanged, so it does not
        // postpone isBackupDue.
        setLastBackupTime(System.currentTimeMillis());
        setStatus("成功 · " + fmtNow());
        setError("");
    }

    public void markFailure(String msg) {
        setStatus("失败 · " + fmtNow());
        // A null message is saved as "未知错误".
        setError(msg == null ? "未知错误" : msg);
    }

    /** 当前是否有可用网络连接（WiFi / 蜂窝 / 以太网）。 */
    @SuppressWarnings("MissingPermission")
    public static boolean isNetworkConnected(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service or no active network counts as offline.
            if (cm == null) return false;
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            // Only Wi-Fi, cellular or Ethernet count. A network with none of these returns false.
            return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        } catch (Exception e) {
            // Any exception, such as a missing permission, is reported as offline.
            return false;
        }
    }

    /**
     * 调度周期性备份任务（幂等：UPDATE 策略）。
     * @param c 任意 Context，内部转换为 ApplicationContext。
     */
    public static void schedule(Context c) {
        try {
            // The job repeats every 30 minutes, and WorkManager holds each run until a network is
            // connected and the battery is not low.
            PeriodicWorkRequest req = new PeriodicWorkRequest
                    .Builder(BackupWorker.class, 30, TimeUnit.MINUTES)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .setRequiresBatteryNotLow(true)
                            .build())
                    .build();
            // The unique name "cloud_backup" with UPDATE means repeated calls replace the existing
            // request instead of adding a second job.
            WorkManager.getInstance(c.getApplicationContext()).enqueueUniquePeriodicWork(
                    "cloud_backup",
                    ExistingPeriodicWorkPolicy.UPDATE,
                    req);
        } catch (Exception e) {
            // Scheduling errors are only logged, and the caller gets no signal.
            Log.e("CloudBackup", "调度失败", e);
        }
    }

    /**
     * Minute-precision timestamp used in the status text.
     */
    private static String fmtNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }
}
