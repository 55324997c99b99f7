/*
 * Client for a remote account service. It sends JSON requests, tries each base address in turn,
 * and wraps every reply in a Resp. A session token is two base64url parts: a JSON payload and a
 * raw r|s ECDSA signature over the payload text. verifyToken checks that signature and the expiry
 * before building a Profile. The token and a client password hash are kept in private
 * SharedPreferences, which currentProfile and offlineLogin read back. A "kicked" reply clears the
 * session and, once attach has stored a context, opens the login screen on the main thread.
 */
package com.gartedor.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云端账号客户端：通过 HTTPS 调用账号服务器的登录/会话接口。
 * <p>本机持久存储 token，并用内置公钥做 ECDSA 验签，据此显示账号角色/权限。
 */
public final class CloudAuth {
    public static final String AUTH_BASE = "https://login.example";

    // 依次尝试的账号服务器地址
    private static final String[] AUTH_BASES = new String[]{AUTH_BASE, "https://login-backup.example"};

    // 本机运行/测试时由系统属性指向账号服务器替身（见 README），未设置时用内置地址与公钥
    private static String[] authBases() {
        // A non-empty gartedor.auth.base property replaces the whole list with one address.
        // Otherwise both built-in bases are tried, in array order.
        String b = System.getProperty("gartedor.auth.base", "");
        return b.isEmpty() ? AUTH_BASES : new String[]{b};
    }
    /**
     * The gartedor.auth.pub property overrides the embedded key. It must hold base64url X.509 key
     * bytes.
     */
    private static String pubKey() { return System.getProperty("gartedor.auth.pub", PUB_B64U); }

    /**
     * Stays null until attach runs, and while it is null kick handling does nothing.
     */
    private static Context appCtx;
    /** 保存应用上下文：用于被踢下线时强制跳转登录页。 */
    public static void attach(Context ctx) { if (ctx != null) appCtx = ctx.getApplicationContext(); }
    /** 服务器签名公钥。 */
    private static final String PUB_B64U =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAECd2rGsOeFP8Qa7c5a236GtuvnyAkaEWgRNhN"
                    + "3NHlO4akzqSeppCSQQwLTAPn05Ya1KN7v-d40Px6NjSlJ0Cdqg";
    /**
     * Preference file name, then the keys for the token, the device id and the stored password
     * hash.
     */
    private static final String PREF = "cloud_auth";
    private static final String K_TOKEN = "token";
    private static final String K_DEV = "dev";
    private static final String K_PH = "ph";

    private CloudAuth() {}

    // ---------------- base64url ----------------
    private static byte[] b64uBytes(String s) {
        // Maps the base64url alphabet to standard base64. A null argument becomes the text "null"
        // instead of throwing.
        String t = String.valueOf(s).replace('-', '+').replace('_', '/');
        // Restores the stripped padding: length 10 gives pad 2, and length 12 gives 0.
        int pad = (4 - t.length() % 4) % 4;
        StringBuilder sb = new StringBuilder(t);
        for (int i = 0; i < pad; i++) sb.append('=');
        // Malformed input yields an empty array instead of an exception.
        try { return Base64.decode(sb.toString(), Base64.DEFAULT); } catch (Exception e) { return new byte[0]; }
    }

    // ---------------- raw(r|s)→DER，供 SHA256withECDSA 验签 ----------------
    private static byte[] rawToDer(byte[] raw) {
        // The signature is r followed by s in equal halves, for example 64 bytes split into two
        // 32-byte integers.
        int n = raw.length / 2;
        byte[] r = trimInt(raw, 0, n), s = trimInt(raw, n, n);
        // Single-byte DER lengths need total < 128. With 32-byte halves, each integer is at most
        // 33 bytes after sign padding, so total is at most 70.
        int total = 4 + r.length + s.length; // 长度 < 128
        byte[] der = new byte[total + 2];
        int i = 0;
        // 0x30 is the DER SEQUENCE tag and 0x02 the INTEGER tag.
        der[i++] = 0x30; der[i++] = (byte) total;
        der[i++] = 0x02; der[i++] = (byte) r.length;
        System.arraycopy(r, 0, der, i, r.length); i += r.length;
        der[i++] = 0x02; der[i++] = (byte) s.length;
        System.arraycopy(s, 0, der, i, s.length);
        return der;
    }
    private static byte[] trimInt(byte[] b, int off, int len) {
        int st = off, en = off + len;
        while (st < en - 1 && b[st] == 0) st++;
        // DER integers are signed, so a set high bit needs a leading 0x00: 0x80 0x01 becomes 0x00
        // 0x80 0x01.
        boolean pad = (b[st] & 0x80) != 0;
        byte[] out = new byte[(pad ? 1 : 0) + (en - st)];
        System.arraycopy(b, st, out, pad ? 1 : 0, en - st);
        return out;
    }

    // ---------------- 令牌验签 ----------------
    /** 验证并解析会话令牌；无效/过期返回 null。 */
    public static Profile verifyToken(String token) {
        try {
            // Only the form payload.signature is accepted. Any other part count returns null.
            String[] parts = String.valueOf(token).split("\\.");
            if (parts.length != 2) return null;
            byte[] sig = b64uBytes(parts[1]);
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(b64uBytes(pubKey())));
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(key);
            // The signed content is the base64url payload text, not its decoded bytes.
            v.update(parts[0].getBytes("UTF-8"));
            if (!v.verify(rawToDer(sig))) return null;
            // The payload is parsed only after the signature verifies. Both u and e must be
            // present.
            JSONObject payload = new JSONObject(new String(b64uBytes(parts[0]), "UTF-8"));
            if (!payload.has("u") || !payload.has("e")) return null;
            // e is an epoch-millisecond expiry; a token past it returns null.
            if (System.currentTimeMillis() > payload.optLong("e")) return null;
            Profile p = new Profile();
            p.username = payload.getString("u");
            // A missing r defaults to "user", and a missing m to an empty array.
            p.role = payload.optString("r", "user");
            JSONArray m = payload.optJSONArray("m");
            p.permsJson = (m == null) ? "[]" : m.toString();
            // Admins can always edit time; other roles need t == 1 in the payload.
            p.canEditTime = p.isAdmin() || payload.optInt("t", 0) == 1;
            p.exp = payload.optLong("e");
            return p;
        } catch (Throwable t) { return null; }
    }

    // ---------------- 本机持久 ----------------
    private static SharedPreferences prefs(Context ctx) { return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE); }
    public static String deviceId(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        // The id is generated once and then reused: "dv" followed by 32 hex characters from 16
        // random bytes.
        String d = sp.getString(K_DEV, "");
        if (d == null || d.isEmpty()) {
            StringBuilder sb = new StringBuilder("dv");
            Random r = new Random();
            for (int i = 0; i < 16; i++) sb.append(String.format("%02x", r.nextInt(256)));
            d = sb.toString();
            sp.edit().putString(K_DEV, d).apply();
        }
        return d;
    }
    public static void saveSession(Context ctx, String token, String phash) {
        // apply() writes in the background, so the values may not yet be on disk when this
        // returns.
        prefs(ctx).edit().putString(K_TOKEN, token).putString(K_PH, phash).apply();
    }
    public static void clearSession(Context ctx) { prefs(ctx).edit().remove(K_TOKEN).remove(K_PH).apply(); }
    public static String cachedToken(Context ctx) { return prefs(ctx).getString(K_TOKEN, ""); }

    /**
     * The cached token is re-verified on every call. An invalid or expired token clears the stored
     * session, hash included, so offlineLogin fails after that.
     */
    public static Profile currentProfile(Context ctx) {
        String t = cachedToken(ctx);
        if (t == null || t.isEmpty()) return null;
        Profile p = verifyToken(t);
        if (p == null) clearSession(ctx);
        return p;
    }

    // ---------------- HTTP ----------------
    private static String http(String path, String body, String token) throws Exception {
        Exception last = null;
        // The first base that returns without an exception wins. httpOnce reads error statuses
        // instead of throwing, so only connection and I/O failures move on to the next base.
        for (String base : authBases()) {
            try { return httpOnce(base, path, body, token); } catch (Exception e) { last = e; }
        }
        // last stays null only when the base list is empty.
        throw last == null ? new IOException("无法连接账号服务器") : last;
    }
    private static String httpOnce(String base, String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(12000);
        c.setRequestProperty("content-type", "application/json; charset=utf-8");
        c.setRequestProperty("accept", "application/json");
        if (token != null && !token.isEmpty()) c.setRequestProperty("x-token", token);
        // A null body sends a GET. Any non-null body, even an empty one, is POSTed.
        if (body == null) {
            c.setRequestMethod("GET");
        } else {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            OutputStream os = c.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.flush();
            os.close();
        }
        int code = c.getResponseCode();
        // 2xx and 3xx responses are read from the input stream and all others from the error
        // stream. The status itself is dropped, so callers rely on the JSON "ok" field.
        InputStream is = (code >= 200 && code < 400) ? c.getInputStream() : c.getErrorStream();
        StringBuilder sb = new StringBuilder();
        if (is != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String ln;
            while ((ln = br.readLine()) != null) sb.append(ln);
            br.close();
        }
        c.disconnect();
        return sb.toString();
    }

    /** 通用同步调用（后台线程）。返回 Resp，包含 ok/code/msg/data。 */
    public static Resp call(String path, JSONObject body, String token) {
        Resp r = new Resp();
        try {
            // A reply that is not a JSON object, such as an empty body, throws here and is
            // reported as offline.
            String raw = http(path, body == null ? null : body.toString(), token);
            JSONObject j = new JSONObject(raw);
            if (j.optBoolean("ok")) {
                JSONObject d = j.optJSONObject("data");
                r.ok = true;
                if (d == null) d = new JSONObject();
                r.token = d.optString("token", "");
                // profile is set only if the returned token verifies, so ok can be true while
                // profile is null.
                if (!r.token.isEmpty()) r.profile = verifyToken(r.token);
                // When the server omits hasAdmin, it is assumed to be true.
                r.hasAdmin = d.optBoolean("hasAdmin", true);
                r.userCount = d.optInt("userCount", 0);
                r.users = d.optJSONArray("users");
                // A single "user" object is wrapped in a one-element array, so callers read users
                // the same way either way.
                if (r.users == null && d.has("user")) {
                    JSONArray one = new JSONArray();
                    one.put(d.optJSONObject("user"));
                    r.users = one;
                }
            } else {
                r.code = j.optString("code", "error");
                r.msg = j.optString("msg", "操作失败");
                // onKicked runs on the calling thread before this Resp is returned.
                if ("kicked".equals(r.code)) onKicked(r.msg);
            }
        } catch (Throwable t) {
            // Any failure, including network errors and JSON parsing errors, is reported as
            // offline.
            r.offline = true;
            r.ok = false;
            r.code = "offline";
            r.msg = "无法连接账号服务器";
        }
        return r;
    }

    /** 被踢下线：清本机会话，强制回登录页。 */
    private static void onKicked(final String msg) {
        final Context ctx = appCtx;
        if (ctx == null) return;
        try {
            clearSession(ctx);
            // Posting to the main looper runs the navigation on the UI thread, even though call
            // usually runs on a worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    try {
                        Intent it = new Intent(ctx, LoginActivity.class);
                        // NEW_TASK is required when starting from a non-Activity context, and
                        // CLEAR_TASK removes the existing back stack.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        it.putExtra("kicked_msg", msg == null ? "" : msg);
                        ctx.startActivity(it);
                    } catch (Throwable ignore) {}
                }
            });
        } catch (Throwable ignore) {}
    }

    /** 异步调用：结果回主线程。 */
    public static void async(final String path, final JSONObject body, final String token, final Cb cb) {
        // Each call starts a new thread. cb must be non-null, because it is invoked on the main
        // thread.
        new Thread(new Runnable() {
            @Override public void run() {
                final Resp r = call(path, body, token);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() { cb.onResult(r); }
                });
            }
        }).start();
    }
    public interface Cb { void onResult(Resp r); }

    // ---------------- 业务 ----------------
    /** 客户端口令哈希（与本机 hashPassword 同算法，云账号用此哈希做登录凭据）。 */
    public static String clientHash(String username, String password) {
        // The server receives this hash in place of the plain password, both at login and for
        // admin setup.
        return DatabaseHelper.hashPassword(username, password);
    }

    /** 云端登录。成功自动缓存会话。 */
    public static Resp login(Context ctx, String username, String password) {
        Resp r;
        try {
            JSONObject b = new JSONObject();
            b.put("u", username);
            b.put("p", clientHash(username, password));
            // The persisted device id is sent with every login.
            b.put("d", deviceId(ctx));
            r = call("/api/login", b, null);
        } catch (Exception e) {
            // Reached only if building the JSON body throws, because call itself reports failures
            // through Resp.
            r = new Resp();
            r.offline = true;
            r.msg = "无法连接账号服务器";
        }
        // The session is stored only when the token verifies. The hash is stored with it so that
        // offlineLogin can compare against it later.
        if (r.ok && r.profile != null) saveSession(ctx, r.token, clientHash(username, password));
        return r;
    }

    /** 离线登录：仅当已有"用同一账号+口令哈希成功登录过"的本机会话才放行。 */
    public static Profile offlineLogin(Context ctx, String username, String password) {
        // Returns null if no cached token exists, or if the token fails its signature or expiry
        // check.
        Profile p = currentProfile(ctx); // 未过期且验签通过
        if (p == null) return null;
        SharedPreferences sp = prefs(ctx);
        String tok = sp.getString(K_TOKEN, "");
        if (tok == null || tok.isEmpty()) return null;
        String ph = sp.getString(K_PH, "");
        // The username is compared case-insensitively after trimming, but the hash is computed
        // from the trimmed name exactly as typed.
        if (p.username.equalsIgnoreCase(String.valueOf(username).trim())
                && ph != null && ph.equals(clientHash(String.valueOf(username).trim(), password))) {
            return p;
        }
        return null;
    }

    /** 首次初始化或重置管理员口令。 */
    public static Resp adminInitOrReset(Context ctx, String key, String adminPassword, boolean reset) {
        Resp r = new Resp();
        try {
            JSONObject b = new JSONObject();
            b.put("key", key);
            // The admin hash always uses the fixed username "admin".
            b.put("p", clientHash("admin", adminPassword));
            b.put("d", deviceId(ctx));
            // reset picks the reset endpoint and false picks the first-time init endpoint.
            r = call(reset ? "/api/admin/reset" : "/api/admin/init", b, null);
        } catch (Exception e) {
            r.offline = true;
            r.msg = "无法连接账号服务器";
        }
        return r;
    }

    /** 列表化用户数组。 */
    public static List<JSONObject> asList(JSONArray arr) {
        // A null array gives an empty list. Entries that are not objects are skipped.
        List<JSONObject> out = new ArrayList<JSONObject>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    // ---------------- 数据结构 ----------------
    public static class Resp {
        public boolean ok, offline;
        /**
         * These start as empty strings, and call fills them only through optString fallbacks.
         */
        public String code = "", msg = "", token = "";
        public Profile profile;  // 返回令牌验签通过时的账号信息
        public boolean hasAdmin;
        public int userCount;
        public JSONArray users;
    }

    public static class Profile {
        public String username = "";
        public String role = "user";
        public String permsJson = "[]";  // 权限码 JSON 数组
        public boolean canEditTime;      // 是否允许修改时间(管理员或令牌 t=1)
        public long exp;
        /**
         * The role comparison is exact and case-sensitive.
         */
        public boolean isAdmin() { return "admin".equals(role); }
    }
}
