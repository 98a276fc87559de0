package com.mirito.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the backend: the auth centre (/auth/) and the business API (/api/) the app talks to.
 * Loopback only; users, codes, tokens and WeChat identities live in memory, seeded from seed.json.
 */
public class BackendServer {
    static final String RISK = "LOGIN_SECURITY_RISK", EXPIRED = "登录已失效", BAD_CODE = "验证码不正确或已失效",
            NOT_REGISTERED = "该手机号尚未注册";

    static class User {
        String userId, mobileNo, password, userName, companyName, cityId, jiupiCity, province, city, county, street,
                detailAddress, userClassId;
        List<String> trustedDevices = new ArrayList<>();
    }

    /** A WeChat identity: the OAuth code that yields it and the mobile of the user it is bound to (or null). */
    static class WeChat {
        String code, openId, mobileNo;
    }

    static class Seed {
        List<User> users;
        List<WeChat> weChat;
        String customServiceMobileNo;
        JsonArray userClasses, purchaseColumns;
        JsonObject touristsTag, appVersion;
        Map<String, String> noTokenSettings, settings;
    }

    static class Code {
        String mobile, code, id;
        long expires;
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final int requestedPort;
    private final Seed seed;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, WeChat> weChat = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>(), lastCodes = new HashMap<>();
    // token / refresh token → owner: a User or a WeChat identity
    private final Map<String, Object> tokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final Map<String, JsonObject> tourists = new HashMap<>();
    private HttpServer server;

    public BackendServer(int port) {
        requestedPort = port;
        seed = gson.fromJson(new InputStreamReader(
                BackendServer.class.getResourceAsStream("/com/mirito/stub/server/seed.json"), UTF_8), Seed.class);
        for (User u : seed.users) users.put(u.mobileNo, u);
        for (WeChat w : seed.weChat) weChat.put(w.code, w);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String lastCode(String mobile) {
        Code c = lastCodes.get(mobile);
        return c == null ? null : c.code;
    }

    public synchronized String lastCodeId(String mobile) {
        Code c = lastCodes.get(mobile);
        return c == null ? null : c.id;
    }

    public synchronized void setVersionName(String versionName) {
        seed.appVersion.addProperty("versionName", versionName);
    }

    private String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        if (path.equals("/auth/Page/PrivacyPolicy") || path.equals("/api/Page/RegisterAgreement")) {
            String title = path.startsWith("/auth") ? "隐私政策" : "注册协议";
            System.out.println(method + " " + path + " -> success");
            send(ex, 200, "text/html", "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                    + title + "</h1><p>示例商城" + title + "正文。</p></body></html>");
            return;
        }
        JsonElement body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        JsonObject rq = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        JsonObject r = answer(path, ex.getRequestHeaders().getFirst("token"), rq);
        if (r == null) {
            System.out.println(method + " " + path + " -> refused: 404");
            send(ex, 404, "text/plain", "Not Found");
            return;
        }
        System.out.println(method + " " + path + " -> "
                + (r.get("success").getAsBoolean() ? "success" : "refused: " + r.get("message").getAsString()));
        send(ex, 200, "application/json", gson.toJson(r));
    }

    private void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private JsonObject answer(String path, String token, JsonObject rq) {
        JsonObject d = rq.has("data") && rq.get("data").isJsonObject() ? rq.getAsJsonObject("data") : new JsonObject();
        String device = str(rq, "deviceId"), m = str(d, "mobileNo");
        User u = userOf(tokens.get(token));
        switch (path) {
            case "/auth/Authen/GetApiUrl":
                return ok(base() + "api/");
            case "/auth/Authen/Login": {
                u = users.get(str(rq, "mobileNo"));
                if (u == null || !u.password.equals(str(rq, "password"))) return fail("登录失败，账号或密码错误");
                if (u.trustedDevices.isEmpty()) u.trustedDevices.add(device);
                else if (!u.trustedDevices.contains(device)) return fail(RISK, "当前设备登录存在风险，请验证手机号");
                return ok(login(u, u));
            }
            case "/auth/Authen/CodeLogin":
            case "/auth/Authen/LoginVerify": {
                m = str(rq, "mobileNo");
                Code c = code(m, str(rq, "code"), str(rq, "identifyingCodeId"));
                if (c == null) return fail(BAD_CODE);
                u = users.get(m);
                if (u == null) return fail(NOT_REGISTERED);
                codes.remove(c.id);
                if (!u.trustedDevices.contains(device)) u.trustedDevices.add(device);
                return ok(login(u, u));
            }
            case "/auth/Authen/RefreshToken": {
                Object owner = refreshTokens.get(str(rq, "refreshToken"));
                return owner == null ? fail(EXPIRED) : ok(login(owner, userOf(owner)));
            }
            case "/auth/Authen/OAuthLogin": {
                WeChat w = weChat.get(str(rq, "code"));
                if (w == null) return fail("微信授权失败，请重试");
                JsonObject l = login(w, userOf(w));
                l.addProperty("alreadyBound", w.mobileNo != null);
                return ok(l);
            }
            case "/api/User/SendValidateCode": {
                Code c = new Code();
                c.mobile = m;
                c.code = String.format("%06d", random.nextInt(1000000));
                c.id = UUID.randomUUID().toString();
                c.expires = System.currentTimeMillis() + 5 * 60 * 1000;
                codes.put(c.id, c);
                lastCodes.put(m, c);
                System.out.println(("1".equals(str(d, "codeType")) ? "[VOICE] " : "[SMS] ") + m + " " + c.code);
                return ok(c.id);
            }
            case "/api/User/CheckValidateCode":
                return code(m, str(d, "validateCode"), str(d, "validateCodeId")) == null ? fail(BAD_CODE) : ok(null);
            case "/api/User/IsMobileExist":
                return ok(users.containsKey(m));
            case "/api/User/Register": {
                if (users.containsKey(m)) return fail("手机号已注册");
                u = gson.fromJson(d, User.class);
                u.userId = "u" + UUID.randomUUID().toString().substring(0, 8);
                u.userClassId = str(d, "userDisplayClass");
                u.jiupiCity = u.city;
                users.put(m, u);
                final String mobile = m;
                codes.values().removeIf(c -> c.mobile.equals(mobile));
                return ok(null);
            }
            case "/api/User/ForgetPassword": {
                Code c = code(m, str(d, "validateCode"), str(d, "validateCodeId"));
                if (c == null) return fail(BAD_CODE);
                if (!users.containsKey(m)) return fail(NOT_REGISTERED);
                users.get(m).password = str(d, "password");
                codes.remove(c.id);
                return ok(null);
            }
            case "/api/User/ChangePassword":
                if (u == null) return fail(EXPIRED);
                if (!u.password.equals(str(d, "oldPassword"))) return fail("原密码错误");
                u.password = str(d, "newPassword");
                return ok(null);
            case "/api/User/WeChatBind": {
                if (!(tokens.get(str(d, "businessId")) instanceof WeChat w)) return fail(EXPIRED);
                Code c = code(m, str(d, "validateCode"), str(d, "validateCodeId"));
                if (c == null) return fail(BAD_CODE);
                if (!users.containsKey(m)) return fail(NOT_REGISTERED);
                w.mobileNo = m;
                codes.remove(c.id);
                return ok(null);
            }
            case "/api/UserAuthen/ValidateLogin":
                return u == null ? fail(EXPIRED) : ok(null);
            case "/api/User/GetUserDetail": {
                if (u == null) return fail(EXPIRED);
                JsonObject j = gson.toJsonTree(u).getAsJsonObject();
                j.remove("password");
                j.remove("trustedDevices");
                return ok(j);
            }
            case "/api/UserInfo/ListUserPriceClass":
                return ok(seed.userClasses);
            case "/api/AppSetting/GetRegisterSetting": {
                JsonObject s = new JsonObject();
                s.addProperty("customServiceMobileNo", seed.customServiceMobileNo);
                s.addProperty("registerAgreement", base() + "api/Page/RegisterAgreement");
                return ok(s);
            }
            case "/api/AppSetting/ListNoTokenSetting":
                return ok(seed.noTokenSettings);
            case "/api/AppSetting/BatchGetSetting":
                return ok(Map.of("settings", seed.settings));
            case "/api/AppSetting/CheckUpdate": {
                JsonObject v = seed.appVersion.deepCopy();
                v.addProperty("needUpdate", newer(str(v, "versionName"), str(rq, "appVersion")));
                return ok(v);
            }
            case "/api/Home/ListPurchaseColumn":
                return ok(seed.purchaseColumns);
            case "/api/Tourists/ListGuideTags":
                return ok(seed.touristsTag);
            case "/api/Tourists/SaveTouristsInfo": {
                tourists.put(device, d);
                JsonObject t = new JsonObject();
                t.addProperty("city", str(d, "cityName"));
                t.addProperty("cityName", str(d, "cityName"));
                return ok(t);
            }
            default:
                return null;
        }
    }

    /** The user a token owner stands for: the user itself, or the user a WeChat identity is bound to. */
    private User userOf(Object owner) {
        if (owner instanceof WeChat w) return w.mobileNo == null ? null : users.get(w.mobileNo);
        return (User) owner;
    }

    /** A new token pair for the owner, answered as Login. */
    private JsonObject login(Object owner, User u) {
        String token = UUID.randomUUID().toString().replace("-", ""), refresh = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, owner);
        refreshTokens.put(refresh, owner);
        JsonObject l = new JsonObject();
        l.addProperty("token", token);
        l.addProperty("refreshToken", refresh);
        if (u != null) {
            l.addProperty("userId", u.userId);
            l.addProperty("mobileNo", u.mobileNo);
        }
        return l;
    }

    /** The unexpired code with this id, mobile and digits, or null. */
    private Code code(String mobile, String code, String id) {
        Code c = codes.get(id);
        return c != null && c.mobile.equals(mobile) && c.code.equals(code) && System.currentTimeMillis() < c.expires ? c : null;
    }

    /** Whether dotted version a is newer than b, part by part as numbers. */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = num(x, i), q = num(y, i);
            if (p != q) return p > q;
        }
        return false;
    }

    private static int num(String[] parts, int i) {
        String s = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private JsonObject ok(Object data) {
        JsonObject r = fail("成功");
        r.addProperty("success", true);
        r.add("data", gson.toJsonTree(data));
        return r;
    }

    private JsonObject fail(String message) {
        return fail(message, message);
    }

    private JsonObject fail(String message, String desc) {
        JsonObject r = new JsonObject();
        r.addProperty("success", false);
        r.addProperty("message", message);
        r.addProperty("desc", desc);
        return r;
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8890);
        s.start();
        System.out.println("auth centre: " + s.base() + "auth/");
        System.out.println("business API: " + s.base() + "api/");
    }
}
