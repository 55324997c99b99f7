/*
 * Central entry point for login and permission checks. Each call builds a fresh UserRow from
 * CloudAuth.currentProfile, so nothing is cached here. A null profile means logged out, and then
 * every check returns false or an empty string. The admin role bypasses per-key checks; other
 * accounts carry a JSON array of keys drawn from PERM_KEYS. It also clears the cloud session, the
 * legacy preference entry and leftover local user rows.
 */
package com.gartedor.app;

import android.content.Context;

import org.json.JSONArray;

/**
 * 登录鉴权助手。当前账号来自 {@link CloudAuth} 的云端会话缓存，
 * 此类作为权限判定的统一入口。
 *
 * 角色：admin（拥有所有权限）/ 其他账号（按分配的权限）。
 */
public final class AuthKit {

    private AuthKit() {}

    // 管理员对应的所有者名
    public static final String ADMIN_OWNER = "张三";

    // 可分配给员工的功能权限（与 PERM_LABELS 一一对应）
    public static final String[] PERM_KEYS = {
            "biz", "take", "tool", "ledger", "material", "data"
    };
    /**
     * Parallel to PERM_KEYS by index; a new key needs its label at the same position.
     */
    public static final String[] PERM_LABELS = {
            "业务办理", "库存盘点", "工具借还", "台账查询", "物资主数据", "数据管理"
    };

    /** 当前登录账号（由云端会话构造）；未登录返回 null */
    public static DatabaseHelper.UserRow currentUser(Context c) {
        CloudAuth.Profile p = CloudAuth.currentProfile(c);
        if (p == null) return null;
        DatabaseHelper.UserRow u = new DatabaseHelper.UserRow();
        u.username = p.username;
        u.role = p.role;
        u.perms = p.permsJson;
        // active and pending are fixed, since a user is built only while a cloud profile exists.
        u.active = true;
        u.pending = false;
        u.canEditTime = p.canEditTime;
        return u;
    }

    /** 清除云端会话缓存与旧版本地会话 */
    public static void clearSession(Context c) {
        // The cloud session is cleared first, so a failure on the legacy preferences below cannot
        // keep the user logged in.
        CloudAuth.clearSession(c);
        try {
            android.content.SharedPreferences sp =
                    c.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE);
            sp.edit().remove(LEGACY_KEY_USER).apply();
        } catch (Throwable ignore) {}
    }

    /** 清空本地 users 表中残留的账号数据 */
    public static void purgeLocalUsers(Context c) {
        try {
            DatabaseHelper db = DatabaseHelper.get(c);
            // Errors from the database are swallowed, so a purge never interrupts its caller.
            if (db.countUsers() > 0) db.deleteAllUsers();
        } catch (Throwable ignore) {}
    }

    private static final String LEGACY_PREFS = "auth_session";
    private static final String LEGACY_KEY_USER = "session_user";

    /** 当前登录用户名，未登录返回空串 */
    public static String username(Context c) {
        DatabaseHelper.UserRow u = currentUser(c);
        return u == null || u.username == null ? "" : u.username;
    }

    /** 是否管理员 */
    public static boolean isAdmin(DatabaseHelper.UserRow u) {
        // A case-sensitive match on "admin"; a null user or role yields false.
        return u != null && "admin".equals(u.role);
    }

    /** 是否允许在台账中编辑日期（管理员始终允许；员工仅当被授予） */
    public static boolean canEditLedgerTime(Context c) {
        DatabaseHelper.UserRow u = currentUser(c);
        if (u == null) return false;
        if (isAdmin(u)) return true;        // 管理员始终允许
        return u.canEditTime;   // 员工按开关
    }

    /** 业务办理中台账记录的"所有者"：管理员为 ADMIN_OWNER，员工为自身用户名 */
    public static String ownerName(Context c) {
        DatabaseHelper.UserRow u = currentUser(c);
        if (u == null) return "";
        // Admins record ownership under the shared ADMIN_OWNER name rather than their login name.
        if (isAdmin(u)) return ADMIN_OWNER;
        return u.username == null ? "" : u.username;
    }

    /** 默认操作人姓名：非管理员的登录用户名优先，其次设置中的默认操作人，否则 ADMIN_OWNER */
    public static String defaultOperator(Context c) {
        // 非管理员账号按登录账号
        DatabaseHelper.UserRow u = currentUser(c);
        // Order: a non-admin's non-empty username, then the trimmed default_operator setting, then
        // ADMIN_OWNER. An admin with the setting "  op1 " gets "op1"; a blank setting gives
        // ADMIN_OWNER.
        if (u != null && !isAdmin(u)) {
            String name = u.username == null ? "" : u.username;
            if (!name.isEmpty()) return name;
        }
        DatabaseHelper db = DatabaseHelper.get(c);
        String operator = db.getSetting("default_operator", "");
        if (operator == null || operator.trim().isEmpty()) return ADMIN_OWNER;
        return operator.trim();
    }

    /** 该用户是否拥有指定权限（管理员恒为 true） */
    public static boolean has(Context c, String permKey) {
        DatabaseHelper.UserRow u = currentUser(c);
        if (u == null) return false;
        if (isAdmin(u)) return true;
        try {
            // Null perms count as an empty array, and malformed JSON is swallowed into false. With
            // perms ["biz","tool"], has(c,"tool") is true and has(c,"data") is false.
            JSONArray arr = new JSONArray(u.perms == null ? "[]" : u.perms);
            for (int i = 0; i < arr.length(); i++) {
                if (permKey.equals(arr.optString(i))) return true;
            }
        } catch (Exception ignore) {}
        return false;
    }

    /** 由勾选结果构造权限 JSON */
    public static String permsToJson(String[] checked) {
        JSONArray arr = new JSONArray();
        if (checked != null) {
            for (String k : checked) {
                // Null and empty keys are skipped; order and duplicates are kept. {"biz", "",
                // null, "take"} becomes ["biz","take"].
                if (k != null && k.length() > 0) arr.put(k);
            }
        }
        return arr.toString();
    }
}
