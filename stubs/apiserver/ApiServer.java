// Stands in for the app's API server (the *.example hosts on port 9903): users, tasks, media files, action logs and the app config, kept in memory.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    static final File DIR = new File("stubs/apiserver");
    static final char[] PASS = "changeit".toCharArray();
    public static final Object LOCK = new Object();

    static final String[] USER_FIELDS = ("u_has_vTok u_shared u_state u_pay_addr_PPal u_pay_addr_BTC u_pay_addr_LTC u_pay_addr_ETH u_nick"
            + " u_debtor_requ_id u_debtor_worker_id u_debtor_pay_amount u_debtor_pay_units u_debtor_pay_addr").split(" ");
    static final String[] TASK_FIELDS = ("prod_dire prod_proxim prod_orient prod_date prod_file prod_worker_id prod_worker_pay_addr"
            + " prod_phset_file_1 prod_phset_file_2 prod_phset_file_3 prod_phset_file_4 prod_phset_file_5 prod_phset_file_6"
            + " prod_phset_file_7 prod_phset_file_8 prod_phset_file_9").split(" ");
    static final String AMOUNTS = " amount_bought amount_spent amount_refund amount_earned bonus_earned ";
    static final Map<String, String> SHOW = Map.of("vTok", "showVP", "pUSD", "showPusd", "pEUR", "showPeur",
            "BTC", "showBTC", "LTC", "showLTC", "ETH", "showETH");

    static HttpsServer server;
    static boolean verbose;
    static JSONObject config;
    static Map<String, JSONObject> users = new LinkedHashMap<>();
    static Map<String, JSONObject> tasks = new LinkedHashMap<>();
    static List<JSONObject> logs = new ArrayList<>();
    static File media;
    static int lastId;
    static String[] groups;

    public static synchronized void start(int port) throws Exception {
        stop();
        synchronized (LOCK) {
            config = new JSONObject(new String(Files.readAllBytes(new File(DIR, "appConfig.json").toPath()), StandardCharsets.UTF_8));
            users = new LinkedHashMap<>();
            tasks = new LinkedHashMap<>();
            logs = new ArrayList<>();
            lastId = 0;
            media = new File("target/apiserver-media");
            deleteTree(media);
            media.mkdirs();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "apiserver.p12"))) {
            keyStore.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASS);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", ApiServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static File mediaDir() { return media; }
    public static JSONObject config() { return config; }
    public static Map<String, JSONObject> users() { return users; }
    public static Map<String, JSONObject> tasks() { synchronized (LOCK) { return new LinkedHashMap<>(tasks); } }
    public static List<JSONObject> logs() { synchronized (LOCK) { return new ArrayList<>(logs); } }

    public static void main(String[] args) throws Exception {
        verbose = true;
        start(args.length > 0 ? Integer.parseInt(args[0]) : 9903);
        System.out.println("ApiServer: https://127.0.0.1:" + server.getAddress().getPort() + "/ media in " + media.getAbsolutePath());
    }

    static void handle(HttpExchange ex) {
        int code = 200;
        Object out;
        String type = "application/json; charset=utf-8";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().replaceAll("/+$", "");
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if (!ct.startsWith("multipart/")) q.putAll(params(new String(body, StandardCharsets.ISO_8859_1)));
            synchronized (LOCK) {
                expireLocks();
                out = route(route, q, ct, body);
            }
            if (out instanceof Integer) {
                code = (Integer) out;
                out = new JSONObject().put("error", code);
            } else if (out instanceof byte[]) {
                type = "application/octet-stream";
            }
        } catch (Exception e) {
            code = 500;
            out = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        }
        ex.close();
    }

    static Object route(String r, Map<String, String> q, String ct, byte[] body) throws Exception {
        if (r.equals("GET /v01/appConfi")) return config;
        if (r.equals("GET /v01/requList")) return requList(q);
        if (r.equals("POST /v03/requ")) return newTask(q);
        if (r.equals("GET /v03/user")) {
            JSONObject u = findUser(q);
            return u != null ? u : new JSONObject();
        }
        if (r.equals("POST /v04/user")) return newUser(q);
        if (r.equals("POST /v04/logAction")) return logAction(q);
        if (is("GET /v01/logAction/([^/]+)", r)) {
            JSONArray arr = new JSONArray();
            for (JSONObject l : logs) if (groups[1].equals(l.optString("u_id"))) arr.put(l);
            return arr;
        }
        if (is("GET /v01/user/([^/]+)/RequList", r)) {
            JSONArray arr = new JSONArray();
            for (JSONObject t : tasks.values()) {
                if (groups[1].equals(t.optString("u_id")) || groups[1].equals(t.optString("prod_worker_id"))) arr.put(t);
            }
            return arr;
        }
        if (is("GET /v02/user/([^/]+)/RequCount", r)) {
            String who = "2".equals(q.get("flag_r1_w2")) ? "prod_worker_id" : "u_id";
            int count = 0;
            for (JSONObject t : tasks.values()) {
                if (groups[1].equals(t.optString(who)) && t.optString("requ_state").equals(q.get("requ_state"))) count++;
            }
            return new JSONObject().put("cou", count);
        }
        if (is("GET /v01/user/([^/]+)", r)) return users.containsKey(groups[1]) ? users.get(groups[1]) : new JSONObject();
        if (is("PUT /v01/user/([^/]+)", r)) return putUser(users.get(groups[1]), q);
        if (is("PUT /v04/requ/([^/]+)/s", r)) return putState(tasks.get(groups[1]), q);
        if (is("PUT /v02/requ/([^/]+)/d/([^/]+)", r)) {
            JSONObject t = tasks.get(groups[1]);
            if (t == null) return 404;
            for (Map.Entry<String, String> e : q.entrySet()) {
                if (e.getKey().startsWith("prod_")) t.put(e.getKey(), e.getValue());
            }
            return new JSONObject().put("ok", 1);
        }
        if (is("PUT /v02/requ/([^/]+)/p/([^/]+)/f/([0-9]+)/t/([0-9]+)", r)) return upload(tasks.get(groups[1]), groups[2], groups[3], ct, body);
        if (is("GET /v01/requ/([^/]+)/f", r)) {
            File f = new File(new File(media, groups[1]), new File(String.valueOf(q.get("f_name"))).getName());
            return f.isFile() ? Files.readAllBytes(f.toPath()) : (Object) 404;
        }
        return 404;
    }

    static JSONArray requList(Map<String, String> q) {
        // the app sends one corner as lo1/lo2 (lat/lon) and the opposite one as la1/la2 (lat/lon)
        double lat1 = Double.parseDouble(q.get("lo1")), lat2 = Double.parseDouble(q.get("la1"));
        double lon1 = Double.parseDouble(q.get("lo2")), lon2 = Double.parseDouble(q.get("la2"));
        double lonMin = Math.min(lon1, lon2), lonMax = Math.max(lon1, lon2);
        // a box wider than 180 degrees is taken as one that crosses +-180
        boolean wraps = lonMax - lonMin > 180;
        JSONArray arr = new JSONArray();
        for (JSONObject t : tasks.values()) {
            double lat = t.optDouble("task_lat"), lon = t.optDouble("task_lon");
            boolean inLat = lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2);
            boolean inLon = wraps ? (lon >= lonMax || lon <= lonMin) : (lon >= lonMin && lon <= lonMax);
            String show = SHOW.get(t.optString("task_offer_units"));
            if (inLat && inLon && show != null && "true".equals(q.get(show)) && !t.optString("requ_state").equals("archived")) {
                arr.put(t);
            }
        }
        return arr;
    }

    public static JSONObject newTask(Map<String, String> q) throws Exception {
        JSONObject t = new JSONObject();
        for (String k : TASK_FIELDS) t.put(k, "");
        copy(q, t);
        t.put("_id", newId());
        t.put("requ_state", "pending");
        t.put("requ_state_by", t.optString("u_id"));
        t.put("requ_state_date", now());
        t.put("task_bonus", t.optString("task_offer_units").equals("vTok") ? config.optString("SERVER__TASK_BONUS_vTok", "0") : "0");
        tasks.put(t.getString("_id"), t);
        return t;
    }

    static Object putState(JSONObject t, Map<String, String> q) throws Exception {
        if (t == null) return 404;
        String state = q.get("requ_state"), by = q.get("requ_state_by"), was = t.optString("requ_state");
        if ("locked".equals(state) && !(was.equals("pending") || (was.equals("locked") && t.optString("requ_state_by").equals(by)))) {
            return new JSONObject().put("ok", 0);
        }
        if ("rewarded".equals(state) && !was.equals("rewarded") && t.optString("task_offer_units").equals("vTok")) {
            JSONObject worker = users.get(t.optString("prod_worker_id"));
            if (worker != null) {
                int earned = new BigDecimal(t.getString("task_offer")).intValue() + new BigDecimal(t.optString("task_bonus", "0")).intValue();
                worker.put("u_has_vTok", String.valueOf(Integer.parseInt(worker.getString("u_has_vTok")) + earned));
            }
        }
        t.put("requ_state", state);
        t.put("requ_state_by", by);
        t.put("requ_state_date", now());
        return new JSONObject().put("ok", 1);
    }

    static void expireLocks() throws Exception {
        long minutes = Long.parseLong(config.getString("REQU__STATE_EXP__R_EXP_LOCK_PEND"));
        for (JSONObject t : tasks.values()) {
            if (t.optString("requ_state").equals("locked")
                    && utc().parse(t.getString("requ_state_date")).getTime() + minutes * 60000 < new Date().getTime()) {
                t.put("requ_state", "pending");
                t.put("requ_state_date", now());
            }
        }
    }

    static Object upload(JSONObject t, String uid, String fileNo, String ct, byte[] body) throws Exception {
        if (t == null) return 404;
        if (!(t.optString("requ_state").equals("locked") && t.optString("requ_state_by").equals(uid))) return 409;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + ct.replaceAll(".*boundary=", "");
        int head = text.indexOf(boundary), start = head < 0 ? -1 : text.indexOf("\r\n\r\n", head), end = text.lastIndexOf("\r\n" + boundary);
        Matcher m = Pattern.compile("filename=\"?([^\";\r\n]+)").matcher(start < 0 ? "" : text.substring(head, start));
        if (end < start + 4 || !m.find()) return 400;
        start += 4;
        String name = new File(m.group(1).trim()).getName();
        File dir = new File(media, t.getString("_id"));
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), java.util.Arrays.copyOfRange(body, start, end));
        t.put("prod_file", name);
        if (t.optString("prod_type").equals("PhotoSet")) t.put("prod_phset_file_" + fileNo, name);
        t.put("prod_worker_id", uid);
        t.put("prod_date", now());
        return new JSONObject().put("ok", 1);
    }

    static JSONObject findUser(Map<String, String> q) {
        for (JSONObject u : users.values()) {
            if (u.optString("u_login_type").equals(q.get("u_login_type")) && u.optString("u_login_id").equals(q.get("u_login_id"))) return u;
        }
        return null;
    }

    static JSONObject newUser(Map<String, String> q) throws Exception {
        JSONObject u = findUser(q);
        if (u != null) return u;
        u = new JSONObject();
        for (String k : USER_FIELDS) u.put(k, "");
        copy(q, u);
        u.put("_id", newId());
        u.put("u_has_vTok", config.optString("PROMO__PROMO_IS_ACTIVE").equals("true") ? config.optString("SERVER__PROMO_NEW_USER_vTok", "0") : "0");
        u.put("u_shared", "0");
        u.put("u_state", "active");
        users.put(u.getString("_id"), u);
        return u;
    }

    static Object putUser(JSONObject u, Map<String, String> q) throws Exception {
        if (u == null) return 404;
        boolean onlyState = "true".equals(q.get("only_state")), debtor = "true".equals(q.get("debtor_det"));
        for (Map.Entry<String, String> e : q.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("u_debtor_") ? debtor : (k.equals("u_state") || (!onlyState && k.startsWith("u_")))) u.put(k, e.getValue());
        }
        return new JSONObject().put("ok", 1);
    }

    public static JSONObject logAction(Map<String, String> q) throws Exception {
        JSONObject l = new JSONObject();
        l.put("_id", newId());
        l.put("log_date", now());
        for (Map.Entry<String, String> e : q.entrySet()) {
            String v = e.getValue();
            if (AMOUNTS.contains(" " + e.getKey() + " ")) {
                try {
                    v = new BigDecimal(v).stripTrailingZeros().toPlainString();
                } catch (NumberFormatException ignored) {
                }
            }
            if (!e.getKey().equals("signa")) l.put(e.getKey(), v);
        }
        logs.add(l);
        return new JSONObject().put("ok", 1).put("_id", l.getString("_id"));
    }

    static void copy(Map<String, String> q, JSONObject o) throws Exception {
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (!e.getKey().equals("signa") && !e.getKey().startsWith("x_")) o.put(e.getKey(), e.getValue());
        }
    }

    static Map<String, String> params(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return map;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static boolean is(String regex, String route) {
        Matcher m = Pattern.compile(regex).matcher(route);
        if (!m.matches()) return false;
        groups = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) groups[i] = m.group(i);
        return true;
    }

    static String newId() {
        return String.format("%08x%016x", new Date().getTime() / 1000, ++lastId);
    }

    static SimpleDateFormat utc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String now() { return utc().format(new Date()); }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
