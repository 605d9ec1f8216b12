// Stand-in for the platform's account/pay API server (resource xlogin_url) and its event-log server
// (resource xllog_url): a local HTTP server on 127.0.0.1:18480 that keeps accounts and orders in memory.
package platformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlatformServer {
    private static final int PORT = 18480;
    private static final String OK = "1";
    private static final String ERR_REQUEST = "-10001";  // unknown method, account or order
    private static final String ERR_TAKEN = "-11021";    // name or social id already belongs to an account
    private static final String ERR_LOGIN = "-11031";    // wrong id/name or password
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static PlatformServer running;

    private static final class Account {
        String id, name = "", password, token, ageList = "0", quota = "{}", defaultServer = "", pushToken = "";
    }

    private static final class Order {
        String key, aid, cid, sid, productId, payment, xlpayOrderId = "", payload = "", receipt = "";
        boolean checked, finished;
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> socialLinks = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Set<String> googleTokens = new HashSet<>();
    private final JSONObject fold = new JSONObject();
    private final Map<String, String> session = new LinkedHashMap<>();
    private int nextId = 100001;

    private PlatformServer() throws IOException {
        // On Linux the JDK's server socket already sets SO_REUSEADDR, so a restart binds despite TIME_WAIT.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/api/xl_api.php", this::api);
        http.createContext("/log", this::log);
        http.start();
        System.out.println("PlatformServer listening on 127.0.0.1:" + PORT);
    }

    public static synchronized PlatformServer start() {
        if (running == null) {
            try {
                running = new PlatformServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    public void stop() {
        http.stop(0);
        synchronized (PlatformServer.class) {
            if (running == this) running = null;
        }
        System.out.println("PlatformServer stopped");
    }

    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    // Last world (sid), character (cid) and submittal seen in any API request.
    public synchronized Map<String, String> lastSession() {
        return new LinkedHashMap<>(session);
    }

    public synchronized void addFoldPage(String group, int idx, String url, int close, int skip,
                                         int navPos, int navStyle, int reopen) {
        JSONArray pages = fold.optJSONArray(group);
        if (pages == null) {
            pages = new JSONArray();
            put(fold, group, pages);
        }
        pages.put(obj("idx", "" + idx, "url", url, "close", "" + close, "skip", "" + skip,
                "nav_pos", "" + navPos, "nav_style", "" + navStyle, "reopen", "" + reopen));
    }

    // What the platform's age rules say of an account: "1" makes its next login ask for the age picker.
    public synchronized void setAgeList(String id, String ageList) {
        accounts.get(id).ageList = ageList;
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            // The SDK writes the body with DataOutputStream.writeBytes: one byte per char.
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), p);
        }
        String body;
        try {
            body = answer(p);
        } catch (RuntimeException e) {
            e.printStackTrace();
            body = status(ERR_REQUEST).toString();
        }
        System.out.println("PlatformServer " + ex.getRequestMethod() + " " + p + " -> " + body);
        send(ex, body);
    }

    private void log(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("PlatformServer log " + text);
        try {
            JSONObject event = new JSONObject(text);
            synchronized (this) {
                events.add(event);
            }
        } catch (JSONException e) {
            System.out.println("PlatformServer log body is not JSON: " + e.getMessage());
        }
        send(ex, status(OK).toString());
    }

    private synchronized String answer(Map<String, String> p) {
        requests.add(Collections.unmodifiableMap(p));
        note(p);
        String method = p.getOrDefault("method", "");
        if (method.startsWith("mobile.")) method = method.substring("mobile.".length());
        switch (method) {
            case "create_account_quickly":
                return login(newAccount(""), null);
            case "create_account": {
                if (empty(p.get("mid")) || empty(p.get("pwd"))) return status(ERR_REQUEST).toString();
                if (byName(p.get("mid")) != null) return status(ERR_TAKEN).toString();
                Account a = newAccount(p.get("mid"));
                a.password = p.get("pwd");
                return login(a, null);
            }
            case "account_login": {
                Account a = empty(p.get("mid")) ? accounts.get(p.get("id")) : byName(p.get("mid"));
                if (a == null || !a.password.equals(p.get("pwd"))) return status(ERR_LOGIN).toString();
                return login(a, null);
            }
            case "social_login": {
                String link = p.get("provider") + ":" + p.get("fbid");
                Account a = accounts.get(socialLinks.get(link));
                boolean first = a == null;
                if (first) {
                    a = newAccount(p.get("provider") + "_" + p.get("fbid"));
                    socialLinks.put(link, a.id);
                }
                return login(a, first ? "1" : "0");
            }
            case "social_mapping": {
                Account a = guest(p);
                if (a == null) return status(ERR_LOGIN).toString();
                String link = p.get("provider") + ":" + p.get("socialid");
                String owner = socialLinks.get(link);
                if (owner != null && !owner.equals(a.id)) return status(ERR_TAKEN).toString();
                socialLinks.put(link, a.id);
                if (a.name.isEmpty()) a.name = p.get("provider") + "_" + p.get("socialid");
                return login(a, owner == null ? "1" : "0");
            }
            case "create_account_mapping": {
                Account a = guest(p);
                if (a == null) return status(ERR_LOGIN).toString();
                if (empty(p.get("mid")) || empty(p.get("new_pwd"))) return status(ERR_REQUEST).toString();
                Account other = byName(p.get("mid"));
                if (other != null && other != a) return status(ERR_TAKEN).toString();
                a.name = p.get("mid");
                a.password = p.get("new_pwd");
                return login(a, null);
            }
            case "push_token": {
                Account a = accounts.get(p.get("aid"));
                if (a == null) return status(ERR_REQUEST).toString();
                a.pushToken = p.getOrDefault("token", "");
                return status(OK).toString();
            }
            case "fold":
                return fold.toString();
            case "pay_prepare": {
                Account a = accounts.get(p.get("id"));
                if (a == null) return status(ERR_REQUEST).toString();
                Order o = new Order();
                o.key = randomText(20);
                o.aid = a.id;
                o.cid = p.getOrDefault("cid", "");
                o.sid = p.getOrDefault("sid", "");
                o.productId = p.getOrDefault("productId", "");
                o.payment = p.getOrDefault("payment", "");
                orders.put(o.key, o);
                return obj("status", OK, "order_key", o.key, "quota", a.quota, "age_list", a.ageList).toString();
            }
            case "pay_success": {
                Order o = order(p.get("orderkey"), p.get("id"));
                if (o == null) return status(ERR_REQUEST).toString();
                o.finished = true;
                return status(OK).toString();
            }
            case "pay_check":
                return payCheck(p);
            case "pay_unfinish": {
                List<Order> list = new ArrayList<>(orders.values());
                for (int i = list.size() - 1; i >= 0; i--) {
                    Order o = list.get(i);
                    if (o.aid.equals(p.get("aid")) && o.checked && !o.finished
                            && (empty(p.get("sid")) || o.sid.equals(p.get("sid")))) {
                        return obj("productid", o.productId, "xlpay_orderid", o.xlpayOrderId,
                                "order_key", o.key, "payload", o.payload, "receipt", o.receipt).toString();
                    }
                }
                return "{}";
            }
            default:
                return status(ERR_REQUEST).toString();
        }
    }

    private String payCheck(Map<String, String> p) {
        String productId = p.getOrDefault("productId", "");
        String payload = p.getOrDefault("payload", "");
        if ("google".equals(p.get("payment"))) {
            if (accounts.get(p.get("id")) == null) return status(ERR_REQUEST).toString();
            // "-2": this purchase was checked before; the SDK consumes it either way.
            String first = googleTokens.add(p.getOrDefault("purchaseToken", "")) ? OK : "-2";
            return obj("status", first, "product_id", productId, "payload", payload).toString();
        }
        Order o = order(p.get("order_key"), p.get("id"));
        if (o == null) return status(ERR_REQUEST).toString();
        o.xlpayOrderId = p.getOrDefault("orderId", "");
        o.payload = payload;
        o.receipt = p.getOrDefault("receipt-data", "");
        o.checked = true;
        return obj("status", OK, "order_key", o.key).toString();
    }

    private void note(Map<String, String> p) {
        for (String key : new String[] {"sid", "cid", "submittal"}) {
            if (p.containsKey(key)) session.put(key, p.get(key));
        }
        Account a = accounts.get(p.containsKey("aid") ? p.get("aid") : p.get("id"));
        if (a != null && !empty(p.get("sid"))) a.defaultServer = p.get("sid");
    }

    private Account newAccount(String name) {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.name = name;
        a.password = randomText(8);
        accounts.put(a.id, a);
        return a;
    }

    private Account byName(String name) {
        for (Account a : accounts.values()) {
            if (a.name.equals(name)) return a;
        }
        return null;
    }

    private Account guest(Map<String, String> p) {
        Account a = accounts.get(p.get("id"));
        return a != null && a.password.equals(p.get("pwd")) ? a : null;
    }

    private Order order(String key, String aid) {
        Order o = key == null ? null : orders.get(key);
        return o != null && o.aid.equals(aid) ? o : null;
    }

    private String login(Account a, String isFirst) {
        a.token = randomText(32);
        JSONObject data = obj("id", a.id, "account_name", a.name, "password", a.password, "token", a.token,
                "age_list", a.ageList, "default_server", a.defaultServer);
        if (isFirst != null) put(data, "isfirst", isFirst);
        return obj("status", OK, "data", data).toString();
    }

    private String randomText(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return sb.toString();
    }

    // Form decoding, as a web server reads a query or a form body: '&' / '=' split, each value URL-decoded.
    private static void parse(String text, Map<String, String> into) {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // keep the raw text
            }
            into.put(key, value);
        }
    }

    private static void send(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject status(String code) {
        return obj("status", code);
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
