// Stand-in for the SDK's game server (not rebuilt): a small in-process HTTP server on localhost that
// answers the SDK's calls (init, login, role, event, push_token, pay, receipt, fb_list, fb_done,
// fb_award), its web pages and the update download from their parameters, with all state in memory.
package sdkserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SdkServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final int APK_SIZE = 200 * 1024;

    private final int port;
    private final String latestVersion;
    private final KeyPair keys;
    private HttpServer server;
    private ExecutorService executor;

    private boolean receiptsPass;
    private int loginFailures;
    private int payType = 2;
    private String billingMode = "1";
    private boolean log = true;

    private final Map<String, Map<String, Object>> usersByDevice = new HashMap<>();
    private final Map<String, Map<String, Object>> usersByUid = new HashMap<>();
    private final Map<String, Map<String, String>> roles = new HashMap<>();
    private final List<Map<String, String>> events = new ArrayList<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, Map<String, String>> orders = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> activities = new HashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();

    /** latestVersion null: no update is ever offered. */
    public SdkServer(int port, String latestVersion) {
        this.port = port;
        this.latestVersion = latestVersion;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8719;
        new SdkServer(port, args.length > 1 ? args[1] : null).start();
        System.out.println("SdkServer on http://localhost:" + port + "/");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sdkserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized void setReceiptsPass(boolean pass) {
        receiptsPass = pass;
    }

    public synchronized void setLoginFailures(int n) {
        loginFailures = n;
    }

    public synchronized void setPayType(int type) {
        payType = type;
    }

    public synchronized void setBillingMode(String mode) {
        billingMode = mode;
    }

    public synchronized void setLog(boolean isLog) {
        log = isLog;
    }

    /** For tests: the parameters of every request to path so far. */
    public synchronized List<Map<String, String>> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    /** Signs data for the key given by `pay` (SHA1withRSA, Base64). */
    public String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.equals("download/game.apk")) {
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                ex.sendResponseHeaders(200, APK_SIZE);
                byte[] chunk = new byte[8192];
                try (OutputStream out = ex.getResponseBody()) {
                    for (int sent = 0; sent < APK_SIZE; sent += chunk.length) {
                        out.write(chunk, 0, Math.min(chunk.length, APK_SIZE - sent));
                    }
                }
                return;
            }
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            synchronized (this) {
                received.computeIfAbsent(path, k -> new ArrayList<>()).add(p);
            }
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            String page = page(path, p);
            if (page != null) {
                send(ex, "text/html; charset=utf-8", page);
            } else {
                send(ex, "application/json; charset=utf-8", answer(path, p, base));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** The web pages: user, points_mall, points_mall_port (for ?uid=) and third_party (for ?sdk_order_id=). */
    private synchronized String page(String path, Map<String, String> p) {
        String line;
        if (path.equals("third_party")) {
            Map<String, String> o = orders.get(p.get("sdk_order_id"));
            line = o == null ? "Unknown order" : "Order " + p.get("sdk_order_id") + ": " + o.get("goods_name") + ", " + o.get("amount");
        } else if (path.matches("user|points_mall|points_mall_port")) {
            Map<String, Object> u = usersByUid.get(p.get("uid"));
            line = u == null ? "Not logged in" : "User " + u.get("user_id") + " (" + u.get("user_code") + ")";
        } else {
            return null;
        }
        return "<html><body><h1>" + path + "</h1><p>" + line.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
    }

    /** The JSON answer to a call; made under the lock, so state is never read while it changes. */
    private synchronized String answer(String path, Map<String, String> p, String base) {
        if (!has(p, "app_id")) return result(1001, null);
        if (path.equals("init")) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("pay_type", payType);
            d.put("is_log", log ? 1 : 0);
            boolean update = latestVersion != null && compare(latestVersion, p.getOrDefault("version", "")) > 0;
            d.put("download_link", update ? base + "download/game.apk" : "");
            return result(200, d);
        }
        if (path.equals("login")) {
            if (!has(p, "device_id")) return result(1001, null);
            if (loginFailures > 0) {
                loginFailures--;
                return result(1002, null);
            }
            Map<String, Object> user = usersByDevice.computeIfAbsent(p.get("device_id"), k -> {
                int n = 10001 + usersByDevice.size();
                Map<String, Object> u = new LinkedHashMap<>();
                u.put("uid", String.valueOf(n));
                u.put("uuid", UUID.randomUUID().toString());
                u.put("user_id", String.valueOf(1000000 + n));
                u.put("user_name", "guest" + n);
                u.put("user_code", Integer.toString(n * 7919, 36).toUpperCase());
                usersByUid.put(String.valueOf(n), u);
                return u;
            });
            user.put("access_token", UUID.randomUUID().toString().replace("-", ""));
            user.put("billing_mode", billingMode);
            return result(200, user);
        }
        Map<String, Object> user = usersByUid.get(p.get("uid"));
        if (user == null || !user.get("access_token").equals(p.get("access_token"))) return result(1002, null);
        String uid = p.get("uid");
        switch (path) {
            case "role":
                if (!has(p, "server_id", "role_id")) return result(1001, null);
                roles.put(uid + "/" + p.get("server_id") + "/" + p.get("role_id"), p);
                return result(200, null);
            case "event":
                if (!has(p, "event_name")) return result(1001, null);
                try {
                    JsonParser.parseString(p.getOrDefault("event_value", "{}")).getAsJsonObject();
                } catch (RuntimeException e) {
                    return result(1001, null);
                }
                events.add(p);
                return result(200, null);
            case "push_token":
                if (!has(p, "push_token")) return result(1001, null);
                pushTokens.put(uid, p.get("push_token"));
                return result(200, null);
            case "pay": {
                if (!has(p, "goods_id", "amount")) return result(1001, null);
                String id = "SO" + System.currentTimeMillis() + (orders.size() + 1);
                Map<String, String> order = new HashMap<>(p);
                order.put("uid", uid);
                orders.put(id, order);
                Map<String, Object> goods = new LinkedHashMap<>();
                goods.put(p.get("goods_id"), Map.of("subscribe", "0"));
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("sdk_order_id", id);
                d.put("key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
                d.put("third_party_link", "3".equals(p.get("state")) ? base + "third_party?sdk_order_id=" + id : "");
                d.put("goods_list", goods);
                return result(200, d);
            }
            case "receipt": {
                // Only a confirmed receipt's answer names its flow order id.
                Map<String, Object> d = new LinkedHashMap<>();
                Map<String, String> order = orders.get(p.get("sdk_order_id"));
                if (!has(p, "flow_order_id", "token", "product_id") || order == null
                        || !uid.equals(order.get("uid")) || !p.get("product_id").equals(order.get("goods_id"))) {
                    return result(1001, d);
                }
                if (!receiptsPass) return result(1003, d);
                order.put("paid", p.get("flow_order_id"));
                d.put("flow_order_id", p.get("flow_order_id"));
                return result(200, d);
            }
            case "fb_list":
            case "fb_done":
            case "fb_award": {
                if (!has(p, "server_id", "role_id")) return result(1001, null);
                // A role's activities: only a role reported (role) on that server has them; server "0" is any server.
                String server = p.get("server_id"), role = p.get("role_id");
                boolean reported = roles.keySet().stream().anyMatch(k -> k.startsWith(uid + "/") && k.endsWith("/" + role)
                        && (server.equals("0") || k.equals(uid + "/" + server + "/" + role)));
                List<Map<String, Object>> list = reported ? activities.computeIfAbsent(role, k -> seed(base)) : List.of();
                if (path.equals("fb_list")) return result(200, list);
                Map<String, Object> a = null;
                for (Map<String, Object> each : list) {
                    if (String.valueOf(each.get("id")).equals(p.get("id"))) a = each;
                }
                if (a == null) return result(1001, null);
                int status = (Integer) a.get("status");
                if (path.equals("fb_done")) {
                    if (status == 0) a.put("status", 1);
                    return result(200, null);
                }
                if (status != 1) return result(1004, null);
                a.put("status", 2);
                return result(200, null);
            }
            default:
                return result(1001, null);
        }
    }

    /** A role's activities: 1 share, 2 like, 3 invite (id = type); links stay on this server. */
    private static List<Map<String, Object>> seed(String base) {
        List<Map<String, Object>> list = new ArrayList<>();
        String[] titles = {"Share", "Like", "Invite"};
        for (int i = 0; i < 3; i++) {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("id", i + 1);
            a.put("activity_title", titles[i]);
            a.put("activity_content", titles[i] + " on Facebook");
            a.put("type", i + 1);
            a.put("img_url", "");
            a.put("share_url", base + "user");
            a.put("invitedStr", i == 2 ? "0/5" : "");
            a.put("status", 0);
            a.put("fb_link", base + "user");
            list.add(a);
        }
        return list;
    }

    private static boolean has(Map<String, String> p, String... names) {
        for (String name : names) {
            if (p.get(name) == null || p.get(name).isEmpty()) return false;
        }
        return true;
    }

    /** Compares dotted version numbers ("1.10" > "1.9"); missing or non-numeric parts count as 0. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(x, i), number(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static String result(int code, Object data) {
        String[] msgs = {"ok", "bad parameters", "not logged in", "receipt not verified", "award not available"};
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("msg", msgs[code == 200 ? 0 : code - 1000]);
        r.put("data", data);
        return GSON.toJson(r);
    }
}
