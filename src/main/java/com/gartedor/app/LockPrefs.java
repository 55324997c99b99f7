package com.gartedor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * 隐私锁设置：开关、数字密码 / 手势密码（仅存加盐摘要）、生物识别选项、重新锁定时长，
 * 以及回到 App 时是否需要解锁。
 */
public final class LockPrefs {

    private static final String SP = "privacy_lock";
    // 页面之间切换（上一页暂停到下一页恢复）的短暂停顿不算离开
    private static final long SWITCH_MS = 1500;

    private static boolean sUnlocked = false;   // 本进程是否已解锁，新进程需先解锁
    private static long sBgAt = 0;              // 最近一次页面暂停的时刻（elapsedRealtime）

    private LockPrefs() {}

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context c) { return sp(c).getBoolean("on", false); }

    /** 开启时视为本次已解锁，离开设置页不会立刻上锁 */
    public static void setEnabled(Context c, boolean on) {
        sp(c).edit().putBoolean("on", on).apply();
        if (on) markUnlocked();
    }

    /** 关闭隐私锁：清除密码、手势和生物识别选项 */
    public static void disable(Context c) {
        sp(c).edit().remove("on").remove("pin").remove("pattern").remove("type")
                .remove("bio").remove("bio_force").apply();
    }

    public static boolean hasPin(Context c) { return sp(c).contains("pin"); }
    public static boolean hasPattern(Context c) { return sp(c).contains("pattern"); }

    public static void setPin(Context c, String pin) { sp(c).edit().putString("pin", digest(c, "pin", pin)).apply(); }
    /** 手势为 PatternLockView 给出的下标序列，如 "0,1,2,5" */
    public static void setPattern(Context c, String p) { sp(c).edit().putString("pattern", digest(c, "pattern", p)).apply(); }

    public static boolean checkPin(Context c, String pin) { return same(sp(c).getString("pin", null), digest(c, "pin", pin)); }
    public static boolean checkPattern(Context c, String p) { return same(sp(c).getString("pattern", null), digest(c, "pattern", p)); }

    /** 默认解锁方式："pin" 或 "pattern" */
    public static String getType(Context c) { return sp(c).getString("type", "pin"); }
    public static void setType(Context c, String t) { sp(c).edit().putString("type", t).apply(); }

    public static boolean isBioEnabled(Context c) { return sp(c).getBoolean("bio", false); }
    public static void setBio(Context c, boolean on) { sp(c).edit().putBoolean("bio", on).apply(); }
    public static boolean isBioForced(Context c) { return sp(c).getBoolean("bio_force", false); }
    public static void setBioForce(Context c, boolean on) { sp(c).edit().putBoolean("bio_force", on).apply(); }

    /** 离开多少秒后重新锁定，默认 1 分钟 */
    public static int getGraceSec(Context c) { return sp(c).getInt("grace", 60); }
    public static void setGraceSec(Context c, int sec) { sp(c).edit().putInt("grace", sec).apply(); }

    /** 每个页面暂停时记下时刻 */
    public static void onEnterBackground(Context c) { sBgAt = SystemClock.elapsedRealtime(); }

    /** 是否需要弹出锁屏：新进程，或离开 App 已达重新锁定时长 */
    public static boolean needLock(Context c) {
        if (!isEnabled(c)) return false;
        if (!sUnlocked) return true;
        if (sBgAt == 0) return false;
        long away = SystemClock.elapsedRealtime() - sBgAt;
        if (away < SWITCH_MS || away < getGraceSec(c) * 1000L) return false;
        sUnlocked = false;   // 直到解锁成功前一直需要解锁
        return true;
    }

    /** 解锁成功 */
    public static void markUnlocked() { sUnlocked = true; sBgAt = 0; }

    // 摘要：sha256(本机随机盐|种类|明文)
    private static String digest(Context c, String kind, String s) {
        SharedPreferences p = sp(c);
        String salt = p.getString("salt", null);
        if (salt == null) {
            salt = UUID.randomUUID().toString();
            p.edit().putString("salt", salt).apply();
        }
        return DatabaseHelper.sha256Hex(salt + "|" + kind + "|" + s);
    }

    private static boolean same(String stored, String d) {
        return stored != null && MessageDigest.isEqual(stored.getBytes(), d.getBytes());
    }
}
