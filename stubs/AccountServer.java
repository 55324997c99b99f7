// 账号服务器的本地替身（stand-in）：仅供本机运行/测试，不是真正的账号服务。
// 用法：java stubs/AccountServer.java <端口> <管理员密钥>   （只监听 127.0.0.1）
// 账号只保存在内存；令牌用本进程新生成的 P-256 密钥签名，格式与 CloudAuth.verifyToken 一致。
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountServer {
    private static final long TTL = 7L * 24 * 3600 * 1000;   // 令牌有效期 7 天
    private static final String ADMIN = "admin";             // 管理员账号名固定
    // 签名直接输出 r‖s 原始格式（各 32 字节左补零），即 DER 转 raw
    private static final String ALG = "SHA256withECDSAinP1363Format";
    private static final Base64.Encoder B64U = Base64.getUrlEncoder().withoutPadding();

    private final int wantPort;
    private final String adminKey;
    private final KeyPair keys;
    private final Map<String, Acc> accounts = new LinkedHashMap<>();
    private HttpServer server;
    private ExecutorService pool;

    /** 一个账号：hash 为客户端发来的口令哈希，原样保存比较 */
    private static final class Acc {
        String u, hash, r = "user";
        boolean pending, active = true;
        List<Object> m = new ArrayList<>();
        int t;
        Acc(String u, String hash, String r) { this.u = u; this.hash = hash; this.r = r; }
    }

    /** 业务失败：返回 {"ok":false,"code":…,"msg":…} */
    private static final class Fail extends Exception {
        final String code;
        Fail(String code, String msg) { super(msg); this.code = code; }
    }

    /** port 为 0 时使用任意空闲端口 */
    public AccountServer(int port, String adminKey) {
        this.wantPort = port;
        this.adminKey = adminKey;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            this.keys = g.generateKeyPair();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", wantPort), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public int port() { return server.getAddress().getPort(); }

    /** 公钥（X.509 SubjectPublicKeyInfo）的 base64url，无填充：即 CloudAuth 需要信任的公钥 */
    public String publicKeyB64u() { return B64U.encodeToString(keys.getPublic().getEncoded()); }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) { System.err.println("用法：java stubs/AccountServer.java <端口> <管理员密钥>"); System.exit(2); }
        AccountServer s = new AccountServer(Integer.parseInt(args[0]), args[1]);
        s.start();
        System.out.println("PUB=" + s.publicKeyB64u());
        System.out.println("BASE=http://127.0.0.1:" + s.port());
        System.out.flush();
    }

    // ---------------- HTTP ----------------
    private void handle(HttpExchange ex) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            String method = ex.getRequestMethod();
            Map<String, Object> body = new LinkedHashMap<>();
            if ("POST".equals(method)) body = parseBody(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object data;
            synchronized (accounts) {
                data = route(method + " " + ex.getRequestURI().getPath(), body, ex.getRequestHeaders().getFirst("x-token"));
            }
            out.put("ok", true);
            out.put("data", data);
        } catch (Fail f) {
            out.put("ok", false); out.put("code", f.code); out.put("msg", f.getMessage());
        } catch (RuntimeException e) {
            out.put("ok", false); out.put("code", "error"); out.put("msg", "服务器内部错误");
        }
        byte[] bytes = toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("content-type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private Object route(String key, Map<String, Object> b, String token) throws Fail {
        switch (key) {
            case "GET /api/health":
                return map("hasAdmin", hasAdmin(), "userCount", accounts.size());
            case "POST /api/register": {
                Acc a = newUser(b);
                a.pending = true;   // 待管理员授权
                return map("user", view(a));
            }
            case "POST /api/login": {
                Acc a = accounts.get(str(b, "u"));
                if (a == null || !a.hash.equals(str(b, "p"))) throw new Fail("bad_login", "用户名或密码错误");
                if (!a.active) throw new Fail("banned", "账号已被封禁");
                if (a.pending) throw new Fail("pending", "账号待管理员授权");
                return session(a);
            }
            case "POST /api/admin/init":
                checkKey(b);
                if (hasAdmin()) throw new Fail("admin_exists", "管理员已存在，请用密钥重置密码");
                return session(putAdmin(need(b, "p")));
            case "POST /api/admin/reset":
                checkKey(b);
                return session(putAdmin(need(b, "p")));
            case "GET /api/me":
                return session(me(token));
            case "POST /api/password": {
                Acc a = me(token);
                if (!a.hash.equals(str(b, "oldP"))) throw new Fail("bad_password", "原密码错误");
                a.hash = need(b, "newP");
                return session(a);
            }
            case "GET /api/admin/users": {
                admin(token);
                List<Object> list = new ArrayList<>();
                for (Acc a : accounts.values()) list.add(view(a));
                return map("users", list);
            }
            case "POST /api/admin/users/add": {
                admin(token);
                Acc a = newUser(b);
                apply(a, b);
                return map("user", view(a));
            }
            case "POST /api/admin/users/update": {
                admin(token);
                Acc a = accounts.get(str(b, "u"));
                if (a == null) throw new Fail("not_found", "账号不存在");
                if (ADMIN.equals(a.r) || ADMIN.equals(a.u)) throw new Fail("forbidden_admin", "管理员账号不能修改");
                apply(a, b);
                return map("user", view(a));
            }
            default:
                throw new Fail("no_api", "接口不存在");
        }
    }

    // ---------------- 账号 ----------------
    private boolean hasAdmin() {
        for (Acc a : accounts.values()) if (ADMIN.equals(a.r)) return true;
        return false;
    }

    private Acc newUser(Map<String, Object> b) throws Fail {
        String u = need(b, "u"), p = need(b, "p");
        if (accounts.containsKey(u)) throw new Fail("exists", "用户名已存在");
        Acc a = new Acc(u, p, "user");
        accounts.put(u, a);
        return a;
    }

    /** 建立或接管管理员账号 admin */
    private Acc putAdmin(String hash) {
        Acc a = new Acc(ADMIN, hash, ADMIN);
        accounts.put(ADMIN, a);
        return a;
    }

    private void checkKey(Map<String, Object> b) throws Fail {
        if (!adminKey.equals(str(b, "key"))) throw new Fail("bad_key", "管理员密钥错误");
    }

    /** 只改请求里给出的字段 */
    private static void apply(Acc a, Map<String, Object> b) {
        if (b.containsKey("pending")) a.pending = flag(b.get("pending"));
        if (b.containsKey("active")) a.active = flag(b.get("active"));
        if (b.containsKey("t")) a.t = flag(b.get("t")) ? 1 : 0;
        if (b.containsKey("m")) a.m = perms(b.get("m"));
    }

    /** 令牌对应的当前账号 */
    private Acc me(String token) throws Fail {
        String u = verify(token);
        Acc a = u == null ? null : accounts.get(u);
        if (a == null) throw new Fail("bad_token", "登录已失效，请重新登录");
        if (!a.active) throw new Fail("kicked", "账号已被管理员封禁，请联系管理员");
        if (a.pending) throw new Fail("pending", "账号待管理员授权");
        return a;
    }

    private void admin(String token) throws Fail {
        if (!ADMIN.equals(me(token).r)) throw new Fail("forbidden", "需要管理员权限");
    }

    private static Map<String, Object> view(Acc a) {
        return map("u", a.u, "r", a.r, "pending", a.pending, "active", a.active, "m", a.m, "t", a.t);
    }

    private Map<String, Object> session(Acc a) { return map("token", sign(a), "user", view(a)); }

    // ---------------- 令牌 ----------------
    private String sign(Acc a) {
        Map<String, Object> p = map("u", a.u, "e", System.currentTimeMillis() + TTL, "r", a.r, "m", a.m, "t", a.t);
        String body = B64U.encodeToString(toJson(p).getBytes(StandardCharsets.UTF_8));
        try {
            Signature s = Signature.getInstance(ALG);
            s.initSign(keys.getPrivate());
            s.update(body.getBytes(StandardCharsets.US_ASCII));
            return body + "." + B64U.encodeToString(s.sign());
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** 验签并检查有效期，通过返回用户名，否则 null */
    private String verify(String token) {
        try {
            String[] parts = String.valueOf(token).split("\\.");
            if (parts.length != 2) return null;
            Signature v = Signature.getInstance(ALG);
            v.initVerify(keys.getPublic());
            v.update(parts[0].getBytes(StandardCharsets.US_ASCII));
            if (!v.verify(Base64.getUrlDecoder().decode(parts[1]))) return null;
            Map<String, Object> p = parseBody(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            if (!(p.get("e") instanceof Number) || ((Number) p.get("e")).longValue() < System.currentTimeMillis()) return null;
            return p.get("u") instanceof String ? (String) p.get("u") : null;
        } catch (Exception e) { return null; }
    }

    // ---------------- 取值 ----------------
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(Map<String, Object> b, String k) {
        Object v = b.get(k);
        return v instanceof String ? (String) v : "";
    }

    private static String need(Map<String, Object> b, String k) throws Fail {
        String v = str(b, k);
        if (v.isEmpty()) throw new Fail("bad_request", "参数不完整");
        return v;
    }

    /** 开关：true/false、1/0 都认 */
    private static boolean flag(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return "1".equals(v) || "true".equals(v);
    }

    /** 权限：JSON 数组，或 AuthKit.permsToJson 那样的数组字符串 */
    private static List<Object> perms(Object v) {
        if (v instanceof String) {
            try { v = new Parser((String) v).all(); } catch (RuntimeException e) { v = null; }
        }
        List<Object> out = new ArrayList<>();
        if (v instanceof List) for (Object o : (List<?>) v) if (o instanceof String && !((String) o).isEmpty()) out.add(o);
        return out;
    }

    // ---------------- 极简 JSON ----------------
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseBody(String s) throws Fail {
        Object v;
        try { v = s.trim().isEmpty() ? new LinkedHashMap<String, Object>() : new Parser(s).all(); }
        catch (RuntimeException e) { v = null; }
        if (!(v instanceof Map)) throw new Fail("bad_request", "请求格式错误");
        return (Map<String, Object>) v;
    }

    private static final class Parser {
        private final String s;
        private int i;
        Parser(String s) { this.s = s; }

        Object all() {
            Object v = value();
            ws();
            if (i != s.length()) throw new IllegalArgumentException("多余内容");
            return v;
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> o = new LinkedHashMap<>();
                if (eat('}')) return o;
                do { ws(); String k = string(); ws(); expect(':'); o.put(k, value()); } while (eat(','));
                expect('}');
                return o;
            }
            if (c == '[') {
                i++;
                List<Object> a = new ArrayList<>();
                if (eat(']')) return a;
                do { a.add(value()); } while (eat(','));
                expect(']');
                return a;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"}) {
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
            }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("非法字符");
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);   // \" \\ \/
                }
            }
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!eat(c)) throw new IllegalArgumentException("缺少 " + c); }
    }

    private static String toJson(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep); sep = ",";
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) { sb.append(sep); sep = ","; write(sb, o); }
            sb.append(']');
        } else if (v instanceof String) {
            quote(sb, (String) v);
        } else {
            sb.append(v);   // 数字 / 布尔 / null
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }
}
