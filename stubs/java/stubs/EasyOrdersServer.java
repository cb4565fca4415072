// Stand-in for the EasyOrders server (staff API, the customers' QR web menu path, the update download), in memory, seeded from stubs/seed.json.
package stubs;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EasyOrdersServer {
    private static final ZoneId ZONE = ZoneId.of("Europe/Athens");
    private static final String[] KINDS = {"variations", "extras", "without", "counters"};
    private static final Pattern REQUEST_ACTION = Pattern.compile(
            "/api/guest/requests/([A-Za-z0-9-]+)/(accept|decline|acknowledge|complete|ticket|print)");
    private static final Pattern TABLE_QR = Pattern.compile("/api/guest/tables/(\\d+)/qr");
    private static final Pattern CUSTOMER = Pattern.compile("/api/public/tables/([A-Za-z0-9]+)/requests");
    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9._:-]{8,128}");
    private static final Pattern SAFE_NAME = Pattern.compile("[a-z][a-z0-9_.-]{1,79}");
    private static final List<String> SEVERITIES = List.of("INFO", "WARNING", "ERROR", "CRITICAL");
    private static final List<String> CATEGORIES = List.of("USER_ACTION", "NETWORK", "AUTH", "BACKEND",
            "DATABASE", "UI", "SYSTEM");
    private static final List<String> OUTCOMES = List.of("started", "succeeded", "failed", "queued",
            "cancelled", "completed", "blocked", "deduplicated", "retrying", "offline", "online",
            "opened", "closed", "changed", "unknown");
    private static final Map<String, String> EVENT_TYPES = Map.of("new", "Νέα παραγγελία",
            "add", "Προσθήκη", "remove", "Αφαίρεση", "cancel", "Ακύρωση");

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final JSONObject seed;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<Long, JSONObject> products = new LinkedHashMap<>();
    private final Map<Long, JSONObject> categories = new LinkedHashMap<>();
    private final List<JSONObject> periods = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<GuestRequest> requests = new ArrayList<>();
    private final Map<String, JSONObject> diagnostics = new LinkedHashMap<>();
    private String acceptedTerms = "";
    private int menuRevision, historyRevision = 1, requestsRevision = 1, nextRequest = 1, nextOrder = 1, nextEvent = 1;
    private long currentStartedAt;
    private String qrStatus = "off", qrEndsAt = "", qrGraceEndsAt = "";
    private Integer qrRemaining;
    private byte[] apk;
    private int apkVersionCode;
    private String apkVersionName = "", apkSha256 = "";

    private static final class Line {
        long product;
        int qty;
        String variation = "", comment = "";
        List<String> extras = new ArrayList<>(), without = new ArrayList<>();
        Map<String, Integer> counters = new LinkedHashMap<>();
    }

    private static final class Order {
        long id, createdAt;
        Long period;
        int number;
        String table, waiter, status;
        List<Line> lines = new ArrayList<>();
        JSONArray events = new JSONArray();
    }

    private static final class GuestRequest {
        JSONObject json;
        List<Line> lines = new ArrayList<>();
        int version;
        String leaseToken = "";
        long leaseUntil;
    }

    private static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private EasyOrdersServer(int port) throws Exception {
        try (InputStream in = EasyOrdersServer.class.getResourceAsStream("/stubs/seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        load();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        http.start();
    }

    public static EasyOrdersServer start(int port) throws Exception {
        return new EasyOrdersServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public synchronized void setPrinterAddress(long printerId, String host, int port) throws Exception {
        JSONObject printer = find(seed.getJSONArray("printers"), printerId);
        if (printer == null) throw new IllegalArgumentException("no printer " + printerId);
        printer.put("host", host).put("port", port);
    }

    /** Test-only: the paid QR add-on's state ("off", "on", "grace"); nothing else turns it on. */
    public synchronized void setQrAddon(String status, String endsAt, String graceEndsAt, Integer remainingRequests) {
        qrStatus = "on".equals(status) || "grace".equals(status) ? status : "off";
        qrEndsAt = endsAt == null ? "" : endsAt;
        qrGraceEndsAt = graceEndsAt == null ? "" : graceEndsAt;
        qrRemaining = remainingRequests;
    }

    public synchronized void setUpdateApk(Path file, int versionCode, String versionName) throws Exception {
        apk = Files.readAllBytes(file);
        apkVersionCode = versionCode;
        apkVersionName = versionName;
        apkSha256 = sha256(apk);
    }

    public synchronized void setUpdateSha256(String sha256) {
        apkSha256 = sha256;
    }

    // ---- seed ----

    private void load() throws Exception {
        LocalDate anchor = LocalDate.parse(seed.getString("today"));
        long shift = ChronoUnit.DAYS.between(anchor, LocalDate.now(ZONE));
        JSONArray rawOrders = seed.getJSONArray("orders");
        String last = seed.getString("current_period_started_at");
        for (int i = 0; i < rawOrders.length(); i++) {
            JSONArray events = rawOrders.getJSONObject(i).getJSONArray("events");
            String at = events.getJSONObject(events.length() - 1).getString("at");
            if (at.compareTo(last) > 0) last = at;
        }
        if (time(last, shift) > System.currentTimeMillis()) shift -= 1;
        menuRevision = seed.getInt("menu_revision");
        for (JSONObject c : list(seed.getJSONArray("categories"))) categories.put(c.getLong("id"), c);
        for (JSONObject p : list(seed.getJSONArray("products"))) products.put(p.getLong("id"), p);
        for (JSONObject p : list(seed.getJSONArray("periods"))) {
            periods.add(new JSONObject().put("id", p.getLong("id")).put("period_number", p.getInt("period_number"))
                    .put("started_at", time(p.getString("started_at"), shift))
                    .put("ended_at", time(p.getString("ended_at"), shift)));
        }
        currentStartedAt = time(seed.getString("current_period_started_at"), shift);
        for (JSONObject raw : list(rawOrders)) {
            Order order = new Order();
            order.id = nextOrder++;
            order.period = raw.isNull("period") ? null : raw.getLong("period");
            order.table = raw.getString("table");
            String status = order.period == null && raw.optBoolean("open") ? "Ανοιχτή" : "Κλειστή";
            for (JSONObject event : list(raw.getJSONArray("events"))) {
                String type = event.getString("type");
                long at = time(event.getString("at"), shift);
                if (order.waiter == null) {
                    order.waiter = event.getString("waiter");
                    order.createdAt = at;
                }
                List<Line> lines = new ArrayList<>();
                JSONArray rawLines = event.optJSONArray("lines");
                if (rawLines != null) for (JSONObject l : list(rawLines)) lines.add(line(l));
                if ("cancel".equals(type)) status = "Ακυρωμένη";
                addEvent(order, type, event.getString("waiter"), at, event.optString("note"), lines);
            }
            order.status = status;
            orders.add(order);
        }
        orders.sort(Comparator.comparingLong(o -> o.createdAt));
        Map<Long, Integer> numbers = new HashMap<>();
        for (Order order : orders) {
            long key = order.period == null ? 0 : order.period;
            numbers.merge(key, 1, Integer::sum);
            order.number = numbers.get(key);
        }
    }

    private static long time(String local, long shiftDays) {
        return LocalDateTime.parse(local).plusDays(shiftDays).atZone(ZONE).toInstant().toEpochMilli();
    }

    private Line line(JSONObject raw) throws Exception {
        Line line = new Line();
        line.product = raw.getLong("product");
        line.qty = raw.getInt("qty");
        line.variation = raw.optString("variation");
        line.comment = raw.optString("comment");
        line.extras = strings(raw.optJSONArray("extras"));
        line.without = strings(raw.optJSONArray("without"));
        JSONObject counters = raw.optJSONObject("counters");
        if (counters != null) for (String key : keys(counters)) line.counters.put(key, counters.getInt(key));
        return line;
    }

    /** Applies one history event to the order's lines and records it. */
    private void addEvent(Order order, String type, String waiter, long at, String note, List<Line> lines)
            throws Exception {
        JSONArray shown = new JSONArray();
        for (Line line : lines) {
            int sign = "remove".equals(type) ? -1 : 1;
            shown.put(new JSONObject().put("name", product(line.product).getString("name")).put("quantity", sign * line.qty));
            Line same = null;
            for (Line have : order.lines) if (lineKey(have).equals(lineKey(line))) same = have;
            if (same == null && sign > 0) {
                order.lines.add(line);
            } else if (same != null) {
                same.qty += sign * line.qty;
                if (same.qty <= 0) order.lines.remove(same);
            }
        }
        order.events.put(new JSONObject().put("id", nextEvent++).put("type", EVENT_TYPES.get(type))
                .put("waiter", waiter).put("created_at", at).put("note", note == null ? "" : note).put("lines", shown));
    }

    private static String lineKey(Line l) {
        return l.product + "|" + l.variation + "|" + l.extras + "|" + l.without + "|" + l.counters + "|" + l.comment;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) {
        int status = 200;
        JSONObject out;
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            if ("GET".equals(method) && "/downloads/update.apk".equals(path)) {
                serveApk(exchange);
                return;
            }
            JSONObject body = new JSONObject();
            if ("POST".equals(method)) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                try {
                    if (!text.isBlank()) body = new JSONObject(text);
                } catch (Exception e) {
                    throw new Fail(400, "invalid_request", "Μη έγκυρο αίτημα.");
                }
            }
            synchronized (this) {
                out = route(method, path, query(exchange.getRequestURI().getRawQuery()), body,
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Fail fail) {
            status = fail.status;
            out = error(fail.code, fail.getMessage());
        } catch (Exception e) {
            status = 500;
            out = error("server_error", "Σφάλμα του server. Δοκιμάστε ξανά.");
        }
        send(exchange, status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("error", code).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) {
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            out.write(bytes);
        } catch (Exception ignored) {
        }
    }

    private void serveApk(HttpExchange exchange) {
        byte[] bytes;
        synchronized (this) {
            bytes = apk;
        }
        if (bytes == null) {
            send(exchange, 404, "application/json; charset=utf-8",
                    error("not_found", "Δεν βρέθηκε.").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/vnd.android.package-archive", bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private JSONObject route(String method, String path, Map<String, String> q, JSONObject body, String auth)
            throws Exception {
        boolean get = "GET".equals(method), post = "POST".equals(method);
        if (post && "/api/session/login".equals(path)) return login(body);
        Matcher m = CUSTOMER.matcher(path);
        if (post && m.matches()) return customerRequest(m.group(1), body);
        JSONObject user = auth == null || !auth.startsWith("Bearer ") ? null : sessions.get(auth.substring(7).trim());
        if (user == null) throw new Fail(401, "unauthorized", "Η συνεδρία έληξε. Συνδεθείτε ξανά.");
        String token = auth.substring(7).trim();
        if (post && "/api/session/logout".equals(path)) {
            sessions.remove(token);
            return new JSONObject().put("ok", true);
        }
        if (get && "/api/sync/meta".equals(path)) return meta();
        if (get && "/api/account/terms".equals(path)) return terms();
        if (post && "/api/account/terms/accept".equals(path)) return acceptTerms(body);
        if (get && "/api/app/update".equals(path)) return update(q);
        if (post && "/api/diagnostics/events".equals(path)) return diagnostics(body);
        if (path.startsWith("/api/reports/")) {
            if (!"owner".equals(user.getString("role"))) {
                throw new Fail(403, "forbidden", "Το αποθηκευμένο ιστορικό είναι διαθέσιμο μόνο στον διαχειριστή.");
            }
            if (get && "/api/reports/history".equals(path)) return history(q);
            if (get && "/api/reports/periods".equals(path)) return periodList(q);
            if (post && "/api/reports/periods/clear".equals(path)) return clearPeriods(body);
        }
        if (path.startsWith("/api/guest/")) {
            if ("off".equals(qrStatus)) {
                throw new Fail(403, "qr_addon_inactive", "Η υπηρεσία QR δεν είναι ενεργή για αυτό το κατάστημα.");
            }
            if (get && "/api/guest/requests".equals(path)) return requestList();
            m = REQUEST_ACTION.matcher(path);
            if (post && m.matches()) return requestAction(m.group(1), m.group(2), body, user, token);
            boolean manager = "owner".equals(user.getString("role")) || user.getBoolean("can_manage_products");
            if (!manager && (path.startsWith("/api/guest/tables") || path.startsWith("/api/guest/settings")
                    || path.startsWith("/api/guest/menu"))) {
                throw new Fail(403, "forbidden", "Δεν έχετε δικαίωμα για αυτή την ενέργεια.");
            }
            if (get && "/api/guest/tables".equals(path)) return tables();
            m = TABLE_QR.matcher(path);
            if (get && m.matches()) return tableQr(Long.parseLong(m.group(1)));
            if (post && "/api/guest/settings".equals(path)) return settings(body);
            if (get && "/api/guest/menu/english".equals(path)) return englishMenu();
            if (post && "/api/guest/menu/english".equals(path)) return saveEnglish(body);
        }
        throw new Fail(404, "not_found", "Δεν βρέθηκε.");
    }

    // ---- session, meta, terms, update, diagnostics ----

    private JSONObject login(JSONObject body) throws Exception {
        for (JSONObject user : list(seed.getJSONArray("users"))) {
            if (user.getString("username").equals(body.optString("username").trim())
                    && user.getString("password").equals(body.optString("password"))) {
                String token = hex(24);
                sessions.put(token, user);
                JSONObject shown = new JSONObject();
                for (String key : new String[] {"id", "username", "name", "role", "can_manage_products", "can_approve"}) {
                    shown.put(key, user.get(key));
                }
                return new JSONObject().put("token", token).put("diagnostic_session_id", "ds-" + hex(12))
                        .put("account", seed.getJSONObject("account")).put("user", shown).put("printers", printers());
            }
        }
        throw new Fail(401, "invalid_credentials", "Λάθος όνομα χρήστη ή κωδικός πρόσβασης.");
    }

    private JSONObject meta() throws Exception {
        return new JSONObject().put("server_time", System.currentTimeMillis()).put("qr", new JSONObject()
                .put("status", qrStatus).put("ends_at", qrEndsAt).put("grace_ends_at", qrGraceEndsAt)
                .put("remaining_requests", qrRemaining == null ? JSONObject.NULL : qrRemaining)
                .put("requests_revision", "r" + requestsRevision));
    }

    private JSONObject terms() throws Exception {
        JSONObject terms = seed.getJSONObject("terms");
        String sha = sha256(terms.getString("text").getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("accepted", acceptedTerms.equals(terms.getString("version") + ":" + sha))
                .put("version", terms.getString("version")).put("sha256", sha);
    }

    private JSONObject acceptTerms(JSONObject body) throws Exception {
        JSONObject current = terms();
        if (!body.optBoolean("accepted")) throw new Fail(400, "invalid_request", "Μη έγκυρο αίτημα.");
        if (!current.getString("version").equals(body.optString("version"))
                || !current.getString("sha256").equals(body.optString("sha256"))) {
            return new JSONObject().put("accepted", false).put("terms_changed", true);
        }
        acceptedTerms = current.getString("version") + ":" + current.getString("sha256");
        return new JSONObject().put("accepted", true).put("version", current.getString("version"));
    }

    private JSONObject update(Map<String, String> q) throws Exception {
        int current;
        try {
            current = Integer.parseInt(q.getOrDefault("version_code", "0"));
        } catch (NumberFormatException e) {
            throw new Fail(400, "invalid_request", "Μη έγκυρο αίτημα.");
        }
        if (apk == null || apkVersionCode <= current) return new JSONObject().put("published", false);
        return new JSONObject().put("published", true).put("latest_version_code", apkVersionCode)
                .put("minimum_version_code", 1).put("required", false)
                .put("latest_version_name", apkVersionName)
                .put("release_notes", "Έκδοση " + apkVersionName + ": διορθώσεις και βελτιώσεις.")
                .put("download_url", baseUrl() + "/downloads/update.apk")
                .put("size_bytes", apk.length).put("sha256", apkSha256);
    }

    private JSONObject diagnostics(JSONObject body) throws Exception {
        JSONArray events = body.optJSONArray("events");
        if (events == null || events.length() > 500) throw new Fail(400, "invalid_request", "Μη έγκυρο αίτημα.");
        int accepted = 0, rejected = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            boolean valid = e != null && SAFE_ID.matcher(e.optString("event_id")).matches()
                    && SAFE_NAME.matcher(e.optString("event_name")).matches()
                    && SEVERITIES.contains(e.optString("severity")) && CATEGORIES.contains(e.optString("category"))
                    && OUTCOMES.contains(e.optString("outcome")) && e.optLong("occurred_at") > 0;
            if (valid) {
                diagnostics.putIfAbsent(e.getString("event_id"), e);
                accepted++;
            } else {
                rejected++;
            }
        }
        return new JSONObject().put("accepted", accepted).put("rejected", rejected);
    }

    // ---- QR: tables, codes, settings ----

    private JSONObject tables() throws Exception {
        JSONObject settings = seed.getJSONObject("settings");
        JSONArray tables = new JSONArray();
        for (JSONObject t : list(seed.getJSONArray("tables"))) {
            JSONObject page = t.isNull("page_id") ? null : find(seed.getJSONArray("pages"), t.getLong("page_id"));
            tables.put(new JSONObject().put("id", t.getLong("id")).put("label", t.getString("label"))
                    .put("page", page == null ? "" : page.getString("name"))
                    .put("page_id", page == null ? JSONObject.NULL : page.getLong("id"))
                    .put("url", seed.getString("menu_base_url") + t.getString("token")));
        }
        return new JSONObject().put("restaurant", seed.getString("restaurant")).put("tables", tables)
                .put("confirmation_required", settings.getBoolean("confirmation_required"))
                .put("ordering_paused", settings.getBoolean("ordering_paused"))
                .put("calls_paused", settings.getBoolean("calls_paused"));
    }

    private JSONObject tableQr(long id) throws Exception {
        JSONObject table = find(seed.getJSONArray("tables"), id);
        if (table == null) throw new Fail(404, "table_not_found", "Το τραπέζι δεν βρέθηκε.");
        String url = seed.getString("menu_base_url") + table.getString("token");
        ByteMatrix matrix = Encoder.encode(url, ErrorCorrectionLevel.M).getMatrix();
        JSONArray rows = new JSONArray();
        for (int y = 0; y < matrix.getHeight(); y++) {
            JSONArray row = new JSONArray();
            for (int x = 0; x < matrix.getWidth(); x++) row.put(matrix.get(x, y) == 1);
            rows.put(row);
        }
        return new JSONObject().put("id", id).put("label", table.getString("label"))
                .put("restaurant", seed.getString("restaurant")).put("url", url).put("matrix", rows);
    }

    private JSONObject settings(JSONObject body) throws Exception {
        JSONObject settings = seed.getJSONObject("settings");
        int changed = 0;
        for (String key : new String[] {"confirmation_required", "ordering_paused", "calls_paused"}) {
            if (!body.has(key)) continue;
            if (!(body.get(key) instanceof Boolean)) throw new Fail(400, "invalid_request", "Μη έγκυρο αίτημα.");
            settings.put(key, body.getBoolean(key));
            changed++;
        }
        if (changed == 0) throw new Fail(400, "invalid_request", "Μη έγκυρο αίτημα.");
        return new JSONObject().put("confirmation_required", settings.getBoolean("confirmation_required"))
                .put("ordering_paused", settings.getBoolean("ordering_paused"))
                .put("calls_paused", settings.getBoolean("calls_paused"));
    }

    // ---- QR: requests ----

    private JSONObject customerRequest(String tableToken, JSONObject body) throws Exception {
        JSONObject table = null;
        for (JSONObject t : list(seed.getJSONArray("tables"))) if (t.getString("token").equals(tableToken)) table = t;
        if (table == null) throw new Fail(404, "table_not_found", "Το τραπέζι δεν βρέθηκε.");
        if ("off".equals(qrStatus)) {
            throw new Fail(403, "qr_addon_inactive", "Η υπηρεσία QR δεν είναι ενεργή για αυτό το κατάστημα.");
        }
        if (qrRemaining != null && qrRemaining <= 0) {
            throw new Fail(403, "qr_limit_reached", "Συμπληρώθηκε το όριο αιτημάτων QR.");
        }
        JSONObject settings = seed.getJSONObject("settings");
        String kind = body.optString("kind");
        String note = body.optString("note").trim();
        if (!List.of("order", "waiter", "bill").contains(kind) || note.length() > 200) {
            throw new Fail(400, "invalid_request", "Μη έγκυρο αίτημα.");
        }
        boolean order = "order".equals(kind);
        if (!order && settings.getBoolean("calls_paused")) {
            throw new Fail(409, "calls_paused", "Οι κλήσεις σερβιτόρου και τα αιτήματα λογαριασμού είναι σε παύση.");
        }
        if (order && settings.getBoolean("ordering_paused")) {
            throw new Fail(409, "ordering_paused", "Οι παραγγελίες QR είναι σε παύση.");
        }
        GuestRequest request = new GuestRequest();
        long now = System.currentTimeMillis();
        JSONObject json = new JSONObject().put("id", "qr-" + nextRequest++).put("kind", kind).put("status", "sent")
                .put("table_id", table.getLong("id")).put("table_label", table.getString("label"))
                .put("created_at", now).put("note", note).put("accepted_by", "").put("actions", new JSONArray())
                .put("print", new JSONObject().put("state", "none").put("accepted_at", 0).put("claim_until", 0)
                        .put("deliveries", new JSONArray()));
        if ("bill".equals(kind)) json.put("payment", "card".equals(body.optString("payment")) ? "card" : "cash");
        if (order) {
            JSONArray raw = body.optJSONArray("lines");
            if (raw == null || raw.length() == 0 || raw.length() > 50) {
                throw new Fail(400, "invalid_request", "Μη έγκυρο αίτημα.");
            }
            JSONArray lines = new JSONArray();
            double total = 0;
            for (int i = 0; i < raw.length(); i++) {
                Line line = customerLine(raw.optJSONObject(i));
                request.lines.add(line);
                JSONObject product = product(line.product);
                double unit = unitPrice(line);
                total += unit * line.qty;
                lines.put(new JSONObject().put("product_id", line.product).put("name", product.getString("name"))
                        .put("category", categories.get(product.getLong("category_id")).getString("name"))
                        .put("category_sort", product.getLong("category_id"))
                        .put("quantity", line.qty).put("unit_price", money(unit)).put("line_total", money(unit * line.qty))
                        .put("variation", line.variation).put("extras", new JSONArray(line.extras))
                        .put("without", new JSONArray(line.without)).put("counters", new JSONObject(line.counters))
                        .put("note", line.comment));
            }
            json.put("lines", lines).put("total", money(total));
        }
        request.json = json;
        requests.add(request);
        if (qrRemaining != null) qrRemaining--;
        if (order && !settings.getBoolean("confirmation_required")) {
            accept(request, "system", "QR", now + 60_000L);
        }
        changed(request);
        return new JSONObject().put("id", json.getString("id")).put("status", json.getString("status"));
    }

    private Line customerLine(JSONObject raw) throws Exception {
        Fail invalid = new Fail(400, "invalid_order", "Η παραγγελία δεν είναι έγκυρη.");
        if (raw == null || !products.containsKey(raw.optLong("product_id"))) throw invalid;
        JSONObject product = products.get(raw.optLong("product_id"));
        Line line = new Line();
        line.product = product.getLong("id");
        line.qty = raw.optInt("quantity");
        line.variation = raw.optString("variation");
        line.comment = raw.optString("note").trim();
        line.extras = strings(raw.optJSONArray("extras"));
        line.without = strings(raw.optJSONArray("without"));
        List<String> variations = optionNames(product, "variations");
        if (line.variation.isEmpty() && !variations.isEmpty()) line.variation = variations.get(0);
        boolean ok = line.qty >= 1 && line.qty <= 50 && line.comment.length() <= 200
                && (line.variation.isEmpty() || variations.contains(line.variation))
                && optionNames(product, "extras").containsAll(line.extras)
                && optionNames(product, "without").containsAll(line.without);
        JSONObject counters = raw.optJSONObject("counters");
        if (counters != null) for (String key : keys(counters)) {
            int n = counters.optInt(key, -1);
            if (!optionNames(product, "counters").contains(key) || n < 0 || n > 20) ok = false;
            else if (n > 0) line.counters.put(key, n);
        }
        if (!ok) throw invalid;
        return line;
    }

    private void accept(GuestRequest request, String by, String waiter, long claimUntil) throws Exception {
        long now = System.currentTimeMillis();
        request.json.put("status", "accepted").put("accepted_by", by);
        request.json.getJSONObject("print").put("state", "due").put("accepted_at", now).put("claim_until", claimUntil);
        Order order = new Order();
        order.id = nextOrder++;
        order.table = request.json.getString("table_label");
        order.waiter = waiter;
        order.createdAt = now;
        order.status = "Ανοιχτή";
        int number = 0;
        for (Order o : orders) if (o.period == null) number = Math.max(number, o.number);
        order.number = number + 1;
        addEvent(order, "new", waiter, now, request.json.optString("note"), request.lines);
        orders.add(order);
        historyRevision++;
    }

    private void changed(GuestRequest request) throws Exception {
        request.version++;
        request.json.put("snapshot_hash", sha256((request.json.getString("id") + "|" + request.version)
                .getBytes(StandardCharsets.UTF_8)));
        requestsRevision++;
    }

    private JSONObject requestList() throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = requests.size() - 1; i >= 0; i--) rows.put(requests.get(i).json);
        return new JSONObject().put("requests", rows).put("server_time", System.currentTimeMillis())
                .put("revision", "r" + requestsRevision);
    }

    private JSONObject requestAction(String id, String action, JSONObject body, JSONObject user, String token)
            throws Exception {
        GuestRequest request = null;
        for (GuestRequest r : requests) if (r.json.getString("id").equals(id)) request = r;
        if (request == null) throw new Fail(404, "request_not_found", "Το αίτημα δεν βρέθηκε.");
        JSONObject json = request.json;
        String kind = json.getString("kind"), status = json.getString("status");
        JSONObject print = json.getJSONObject("print");
        Fail wrongState = new Fail(409, "invalid_status", "Το αίτημα δεν επιτρέπει πλέον αυτή την ενέργεια.");
        boolean order = "order".equals(kind);
        long now = System.currentTimeMillis();
        if ("ticket".equals(action)) {
            if (!order || !"accepted".equals(status) || !"due".equals(print.getString("state"))) {
                throw new Fail(409, "not_claimable", "Το δελτίο δεν χρειάζεται εκτύπωση.");
            }
            if (print.getLong("claim_until") <= now) return new JSONObject().put("claimed", false).put("claim_expires_at", 0);
            if (request.leaseUntil > now && !request.leaseToken.equals(token)) {
                return new JSONObject().put("claimed", false).put("claim_expires_at", request.leaseUntil);
            }
            request.leaseToken = token;
            request.leaseUntil = now + 30_000L;
            return new JSONObject().put("claimed", true).put("request", json).put("printers", printers());
        }
        if ("print".equals(action)) {
            if (!order || !"accepted".equals(status)) throw wrongState;
            if (body.optBoolean("confirmed")) {
                print.put("state", "printed");
            } else {
                JSONArray raw = body.optJSONArray("deliveries");
                if (raw == null || raw.length() == 0) throw new Fail(400, "invalid_request", "Μη έγκυρο αίτημα.");
                JSONArray deliveries = new JSONArray();
                int printed = 0, failed = 0, unknown = 0;
                for (int i = 0; i < raw.length(); i++) {
                    JSONObject d = raw.optJSONObject(i);
                    String outcome = d == null ? "" : d.optString("outcome");
                    if ("printed".equals(outcome)) printed++;
                    else if ("failed".equals(outcome)) failed++;
                    else if ("unknown".equals(outcome)) unknown++;
                    else throw new Fail(400, "invalid_request", "Μη έγκυρο αίτημα.");
                    deliveries.put(new JSONObject().put("printer_id", d.optLong("printer_id"))
                            .put("printer", d.optString("printer")).put("outcome", outcome)
                            .put("error", "printed".equals(outcome) ? "" : d.optString("error")));
                }
                print.put("deliveries", deliveries).put("state", unknown > 0 ? "unknown"
                        : failed == 0 ? "printed" : printed == 0 ? "failed" : "partial");
            }
            request.leaseUntil = 0;
            changed(request);
            return new JSONObject().put("request", json);
        }
        boolean approver = "owner".equals(user.getString("role")) || user.getBoolean("can_approve");
        if (order != ("accept".equals(action) || "decline".equals(action))) throw wrongState;
        if (order && !approver) throw new Fail(403, "forbidden", "Δεν έχετε δικαίωμα για αυτή την ενέργεια.");
        String username = user.getString("username");
        if ("accept".equals(action) && "accepted".equals(status) && username.equals(json.getString("accepted_by"))) {
            return new JSONObject().put("request", json).put("printers", printers()).put("deduplicated", true);
        }
        boolean allowed = "accept".equals(action) ? "sent".equals(status)
                : "decline".equals(action) ? "sent".equals(status) || "needs_confirmation".equals(status)
                : "acknowledge".equals(action) ? "sent".equals(status)
                : "sent".equals(status) || "acknowledged".equals(status);
        if (!allowed) throw wrongState;
        if (!json.getString("snapshot_hash").equals(body.optString("snapshot_hash"))) {
            throw new Fail(409, "request_changed", "Το αίτημα άλλαξε στο μεταξύ. Ανανεώστε τη λίστα.");
        }
        String reason = body.optString("reason").trim();
        if (reason.length() > 200) throw new Fail(400, "invalid_request", "Μη έγκυρο αίτημα.");
        String next = "accept".equals(action) ? "accepted" : "decline".equals(action) ? "declined"
                : "acknowledge".equals(action) ? "acknowledged" : "done";
        if ("accept".equals(action)) accept(request, username, user.getString("name"), 0);
        else json.put("status", next);
        if ("decline".equals(action)) json.put("decline_reason", reason);
        json.getJSONArray("actions").put(new JSONObject().put("action", next).put("username", username).put("at", now));
        changed(request);
        JSONObject out = new JSONObject().put("request", json);
        return "accept".equals(action) ? out.put("printers", printers()).put("deduplicated", false) : out;
    }

    // ---- English menu ----

    private JSONObject englishMenu() throws Exception {
        JSONArray cats = new JSONArray(), prods = new JSONArray();
        for (JSONObject c : categories.values()) {
            cats.put(new JSONObject().put("id", c.getLong("id")).put("name", c.getString("name"))
                    .put("name_en", c.optString("name_en")).put("name_needs_review", c.optBoolean("name_needs_review")));
        }
        for (JSONObject p : products.values()) {
            JSONObject options = new JSONObject(), english = new JSONObject();
            JSONObject rawEnglish = p.optJSONObject("options_en");
            for (String kind : KINDS) {
                JSONObject values = new JSONObject();
                JSONObject have = rawEnglish == null ? null : rawEnglish.optJSONObject(kind);
                for (String name : optionNames(p, kind)) values.put(name, have == null ? "" : have.optString(name));
                options.put(kind, new JSONArray(optionNames(p, kind)));
                english.put(kind, values);
            }
            prods.put(new JSONObject().put("id", p.getLong("id")).put("category_id", p.getLong("category_id"))
                    .put("name", p.getString("name")).put("name_en", p.optString("name_en"))
                    .put("name_needs_review", p.optBoolean("name_needs_review"))
                    .put("options", options).put("options_en", english));
        }
        return new JSONObject().put("revision", "m" + menuRevision).put("categories", cats).put("products", prods);
    }

    private JSONObject saveEnglish(JSONObject body) throws Exception {
        if (!("m" + menuRevision).equals(body.optString("base_revision"))) {
            throw new Fail(409, "menu_changed", "Το μενού άλλαξε σε άλλη συσκευή. Ελέγξτε το κείμενο και αποθηκεύστε ξανά.");
        }
        String kind = body.optString("kind");
        JSONObject entity = "category".equals(kind) ? categories.get(body.optLong("id"))
                : "product".equals(kind) ? products.get(body.optLong("id")) : null;
        if (entity == null) throw new Fail(404, "not_found", "Δεν βρέθηκε.");
        Fail tooLong = new Fail(400, "too_long", "Το αγγλικό κείμενο είναι πολύ μεγάλο (έως 160 χαρακτήρες).");
        String name = clean(body.optString("name_en"));
        if (name.length() > 160) throw tooLong;
        JSONObject options = body.optJSONObject("options_en");
        JSONObject english = entity.optJSONObject("options_en");
        if (english == null) english = new JSONObject();
        if (options != null && "product".equals(kind)) for (String optionKind : KINDS) {
            JSONObject values = options.optJSONObject(optionKind);
            if (values == null) continue;
            JSONObject target = english.optJSONObject(optionKind);
            if (target == null) english.put(optionKind, target = new JSONObject());
            for (String option : keys(values)) {
                String value = clean(values.optString(option));
                if (!optionNames(entity, optionKind).contains(option)) {
                    throw new Fail(400, "invalid_request", "Μη έγκυρο αίτημα.");
                }
                if (value.length() > 160) throw tooLong;
                if (value.isEmpty()) target.remove(option);
                else target.put(option, value);
            }
        }
        entity.put("name_en", name).put("name_needs_review", false).put("options_en", english);
        menuRevision++;
        return englishMenu();
    }

    private static String clean(String value) {
        return value.replaceAll("[\\r\\n\\t]+", " ").replaceAll(" {2,}", " ").trim();
    }

    // ---- history and periods ----

    private JSONObject history(Map<String, String> q) throws Exception {
        Fail invalid = new Fail(400, "invalid_request", "Η επιλογή δεν είναι έγκυρη.");
        String scope = q.getOrDefault("scope", "all"), date = q.getOrDefault("date", "");
        int offset, limit;
        try {
            offset = Integer.parseInt(q.getOrDefault("offset", "0"));
            limit = Integer.parseInt(q.getOrDefault("limit", "25"));
        } catch (NumberFormatException e) {
            throw invalid;
        }
        if (offset < 0 || limit < 1 || limit > 50) throw invalid;
        String revision = q.getOrDefault("revision", "");
        if (!revision.isEmpty() && !revision.equals("h" + historyRevision)) {
            throw new Fail(409, "history_changed", "Το ιστορικό άλλαξε στο μεταξύ. Ανανεώστε την επιλογή.");
        }
        boolean dated = "day".equals(scope) || "service_day".equals(scope);
        if (dated && !date.matches("\\d{4}-\\d{2}-\\d{2}")) throw invalid;
        List<JSONObject> chosen = new ArrayList<>();
        if ("all".equals(scope) || "saved".equals(scope) || "day".equals(scope)) {
            chosen.addAll(periods);
        } else if ("service_day".equals(scope)) {
            for (JSONObject p : periods) if (serviceDate(p).equals(date)) chosen.add(p);
        } else if ("period".equals(scope) || "periods".equals(scope)) {
            String ids = "period".equals(scope) ? q.getOrDefault("period_id", "") : q.getOrDefault("period_ids", "");
            if (!ids.matches("\\d+(,\\d+)*")) throw invalid;
            for (String id : ids.split(",")) {
                JSONObject p = find(new JSONArray(periods), Long.parseLong(id));
                if (p == null) throw new Fail(404, "history_period_not_found", "Η περίοδος δεν βρέθηκε.");
                if (!chosen.contains(p)) chosen.add(p);
            }
        } else {
            throw invalid;
        }
        List<Order> selected = new ArrayList<>();
        for (Order o : orders) {
            boolean inPeriods = false;
            for (JSONObject p : chosen) if (o.period != null && o.period == p.getLong("id")) inPeriods = true;
            boolean current = o.period == null && ("all".equals(scope) || "day".equals(scope));
            if ((inPeriods || current) && (!"day".equals(scope) || day(o.createdAt).equals(date))) selected.add(o);
        }
        boolean includesCurrent = "all".equals(scope) || "day".equals(scope) && date.equals(day(System.currentTimeMillis()));
        for (Order o : selected) if (o.period == null) includesCurrent = true;
        JSONObject report = report(selected);
        long start = Long.MAX_VALUE, end = 0;
        for (Order o : selected) {
            start = Math.min(start, o.createdAt);
            end = Math.max(end, o.createdAt);
        }
        if (!"day".equals(scope)) for (JSONObject p : chosen) {
            start = Math.min(start, p.getLong("started_at"));
            end = Math.max(end, p.getLong("ended_at"));
        }
        if ("day".equals(scope)) {
            start = LocalDate.parse(date).atStartOfDay(ZONE).toInstant().toEpochMilli();
            end = LocalDate.parse(date).plusDays(1).atStartOfDay(ZONE).toInstant().toEpochMilli() - 1;
        }
        int archived = chosen.size();
        if ("day".equals(scope)) archived = (int) selected.stream().filter(o -> o.period != null).map(o -> o.period).distinct().count();
        report.put("scope", scope).put("timezone", ZONE.getId()).put("generated_at", System.currentTimeMillis())
                .put("range_start", start == Long.MAX_VALUE ? 0 : start).put("range_end", end)
                .put("includes_current", includesCurrent).put("archived_period_count", archived);
        if (dated) report.put("calendar_date", date);
        if ("period".equals(scope)) {
            report.put("period_number", chosen.get(0).getInt("period_number"))
                    .put("started_at", chosen.get(0).getLong("started_at"));
        } else {
            report.put("started_at", start == Long.MAX_VALUE ? 0 : start);
        }
        selected.sort(Comparator.comparingLong((Order o) -> o.createdAt).thenComparingLong(o -> o.id).reversed());
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(selected.size(), offset + limit); i++) page.put(orderView(selected.get(i)));
        boolean more = offset + limit < selected.size();
        return new JSONObject().put("scope", scope).put("revision", "h" + historyRevision).put("timezone", ZONE.getId())
                .put("today", day(System.currentTimeMillis())).put("report", report).put("orders", page)
                .put("total_orders", selected.size()).put("has_more", more)
                .put("next_offset", more ? (Object) (offset + limit) : JSONObject.NULL);
    }

    private JSONObject report(List<Order> selected) throws Exception {
        Map<Long, Map<Long, double[]>> byCategory = new LinkedHashMap<>();
        for (Long c : categories.keySet()) byCategory.put(c, new LinkedHashMap<>());
        Map<String, double[]> extras = new LinkedHashMap<>();
        Map<String, int[]> withouts = new LinkedHashMap<>();
        int count = 0, items = 0;
        double total = 0;
        long first = 0;
        for (Order o : selected) {
            if ("Ακυρωμένη".equals(o.status)) continue;
            count++;
            if (first == 0 || o.createdAt < first) first = o.createdAt;
            for (Line l : o.lines) {
                JSONObject p = product(l.product);
                double base = basePrice(l) * l.qty;
                items += l.qty;
                total += unitPrice(l) * l.qty;
                double[] row = byCategory.get(p.getLong("category_id")).computeIfAbsent(l.product, k -> new double[2]);
                row[0] += l.qty;
                row[1] += base;
                for (String e : l.extras) {
                    double[] extra = extras.computeIfAbsent(e, k -> new double[2]);
                    extra[0] += l.qty;
                    extra[1] += optionPrice(p, "extras", e) * l.qty;
                }
                for (String w : l.without) withouts.computeIfAbsent(p.getString("name") + "\n" + w, k -> new int[1])[0] += l.qty;
            }
        }
        JSONArray cats = new JSONArray();
        for (Map.Entry<Long, Map<Long, double[]>> c : byCategory.entrySet()) {
            if (c.getValue().isEmpty()) continue;
            JSONArray prods = new JSONArray();
            int quantity = 0;
            double sum = 0;
            for (Map.Entry<Long, double[]> p : c.getValue().entrySet()) {
                quantity += (int) p.getValue()[0];
                sum += p.getValue()[1];
                prods.put(new JSONObject().put("product_id", p.getKey()).put("name", product(p.getKey()).getString("name"))
                        .put("quantity", (int) p.getValue()[0]).put("total", money(p.getValue()[1])));
            }
            cats.put(new JSONObject().put("category_id", c.getKey()).put("name", categories.get(c.getKey()).getString("name"))
                    .put("quantity", quantity).put("total", money(sum)).put("products", prods));
        }
        JSONArray extraRows = new JSONArray(), withoutRows = new JSONArray();
        for (Map.Entry<String, double[]> e : extras.entrySet()) {
            extraRows.put(new JSONObject().put("name", e.getKey()).put("quantity", (int) e.getValue()[0])
                    .put("total", money(e.getValue()[1])));
        }
        for (Map.Entry<String, int[]> w : withouts.entrySet()) {
            String[] parts = w.getKey().split("\n");
            withoutRows.put(new JSONObject().put("product_name", parts[0]).put("name", parts[1]).put("quantity", w.getValue()[0]));
        }
        return new JSONObject().put("order_count", count).put("item_quantity", items).put("total", money(total))
                .put("first_order_at", first).put("empty", count == 0).put("categories", cats)
                .put("extras", extraRows).put("withouts", withoutRows);
    }

    private JSONObject orderView(Order o) throws Exception {
        JSONObject period = o.period == null ? null : find(new JSONArray(periods), o.period);
        JSONArray lines = new JSONArray();
        int items = 0;
        double total = 0;
        boolean cancelled = "Ακυρωμένη".equals(o.status);
        if (!cancelled) for (Line l : o.lines) {
            StringBuilder counters = new StringBuilder();
            for (Map.Entry<String, Integer> c : l.counters.entrySet()) {
                counters.append(counters.length() > 0 ? ", " : "").append(c.getKey()).append(": ").append(c.getValue());
            }
            String name = product(l.product).getString("name") + (l.variation.isEmpty() ? "" : " (" + l.variation + ")");
            items += l.qty;
            total += unitPrice(l) * l.qty;
            lines.put(new JSONObject().put("name", name).put("quantity", l.qty).put("line_total", money(unitPrice(l) * l.qty))
                    .put("extras", String.join(", ", l.extras)).put("without_options", String.join(", ", l.without))
                    .put("counters", counters.toString()).put("comment", l.comment));
        }
        JSONObject view = new JSONObject().put("key", "o" + o.id).put("source", o.period == null ? "current" : "archive")
                .put("order", new JSONObject().put("id", o.id).put("table_label", o.table).put("order_number", o.number)
                        .put("status", o.status).put("created_at", o.createdAt).put("waiter", o.waiter))
                .put("events", o.events).put("lines", lines).put("item_quantity", items).put("total", money(total));
        if (period != null) view.put("period_id", o.period).put("period_number", period.getInt("period_number"));
        return view;
    }

    private JSONObject periodView(JSONObject p) throws Exception {
        List<Order> in = new ArrayList<>();
        for (Order o : orders) if (o.period != null && o.period == p.getLong("id")) in.add(o);
        JSONObject totals = report(in);
        return new JSONObject().put("id", p.getLong("id")).put("period_number", p.getInt("period_number"))
                .put("service_date", serviceDate(p)).put("started_at", p.getLong("started_at"))
                .put("first_order_at", totals.getLong("first_order_at")).put("ended_at", p.getLong("ended_at"))
                .put("order_count", totals.getInt("order_count")).put("item_quantity", totals.getInt("item_quantity"))
                .put("total", totals.getDouble("total"));
    }

    private JSONObject periodList(Map<String, String> q) throws Exception {
        Fail invalid = new Fail(400, "invalid_request", "Η επιλογή δεν είναι έγκυρη.");
        String revision = q.getOrDefault("revision", ""), date = q.getOrDefault("date", "");
        if (!revision.isEmpty() && !revision.equals("h" + historyRevision)) {
            throw new Fail(409, "history_changed", "Το ιστορικό άλλαξε στο μεταξύ. Ανανεώστε την επιλογή.");
        }
        if (!date.isEmpty() && !date.matches("\\d{4}-\\d{2}-\\d{2}")) throw invalid;
        int limit;
        long before;
        try {
            limit = Integer.parseInt(q.getOrDefault("limit", "50"));
            before = Long.parseLong(q.getOrDefault("before_id", "0"));
        } catch (NumberFormatException e) {
            throw invalid;
        }
        if (limit < 1 || limit > 100) throw invalid;
        List<JSONObject> sorted = new ArrayList<>(periods);
        sorted.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("id")).reversed());
        JSONArray page = new JSONArray();
        long lastId = 0;
        boolean more = false;
        String first = "", last = "";
        for (JSONObject p : sorted) {
            String service = serviceDate(p);
            if (first.isEmpty() || service.compareTo(first) < 0) first = service;
            if (last.isEmpty() || service.compareTo(last) > 0) last = service;
            if (before > 0 && p.getLong("id") >= before || !date.isEmpty() && !date.equals(service)) continue;
            if (page.length() == limit) {
                more = true;
                continue;
            }
            page.put(periodView(p));
            lastId = p.getLong("id");
        }
        return new JSONObject().put("periods", page).put("has_more", more)
                .put("next_before_id", more ? (Object) lastId : JSONObject.NULL).put("revision", "h" + historyRevision)
                .put("today", day(System.currentTimeMillis())).put("timezone", ZONE.getId())
                .put("summary", new JSONObject().put("count", periods.size()).put("first_date", first).put("last_date", last));
    }

    private JSONObject clearPeriods(JSONObject body) throws Exception {
        if (!("h" + historyRevision).equals(body.optString("expected_revision"))) {
            throw new Fail(409, "history_changed", "Το ιστορικό άλλαξε στο μεταξύ. Ανανεώστε την επιλογή.");
        }
        List<JSONObject> remove = new ArrayList<>();
        if ("all".equals(body.optString("scope"))) {
            remove.addAll(periods);
        } else if ("selected".equals(body.optString("scope")) && body.optJSONArray("period_ids") != null
                && body.optJSONArray("period_ids").length() > 0) {
            JSONArray ids = body.getJSONArray("period_ids");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject p = find(new JSONArray(periods), ids.optLong(i));
                if (p == null) throw new Fail(404, "history_period_not_found", "Η περίοδος δεν βρέθηκε.");
                remove.add(p);
            }
        } else {
            throw new Fail(400, "invalid_request", "Μη έγκυρο αίτημα.");
        }
        for (JSONObject p : remove) orders.removeIf(o -> o.period != null && o.period == p.optLong("id"));
        periods.removeAll(remove);
        historyRevision++;
        return new JSONObject().put("removed", remove.size()).put("revision", "h" + historyRevision);
    }

    private String serviceDate(JSONObject period) {
        return day(period.optLong("started_at"));
    }

    private static String day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate().toString();
    }

    // ---- menu prices and helpers ----

    private JSONObject product(long id) {
        return products.get(id);
    }

    private double basePrice(Line l) throws Exception {
        JSONObject p = product(l.product);
        return p.getDouble("price") + (l.variation.isEmpty() ? 0 : optionPrice(p, "variations", l.variation));
    }

    private double unitPrice(Line l) throws Exception {
        double price = basePrice(l);
        for (String e : l.extras) price += optionPrice(product(l.product), "extras", e);
        return price;
    }

    private static double optionPrice(JSONObject product, String kind, String name) {
        JSONObject options = product.optJSONObject("options");
        JSONObject prices = options == null ? null : options.optJSONObject(kind);
        return prices == null ? 0 : prices.optDouble(name, 0);
    }

    /** Option names of a product: priced options are objects (name → price), the others arrays. */
    private static List<String> optionNames(JSONObject product, String kind) {
        JSONObject options = product.optJSONObject("options");
        if (options == null) return new ArrayList<>();
        JSONObject priced = options.optJSONObject(kind);
        return priced != null ? keys(priced) : strings(options.optJSONArray(kind));
    }

    private JSONArray printers() throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject p : list(seed.getJSONArray("printers"))) {
            out.put(new JSONObject().put("id", p.getLong("id")).put("name", p.getString("name"))
                    .put("host", p.getString("host")).put("port", p.getInt("port")));
        }
        return out;
    }

    private static double money(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static JSONObject find(JSONArray items, long id) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optLong("id") == id) return item;
        }
        return null;
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i));
        return out;
    }

    private static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) if (!array.optString(i).isEmpty()) out.add(array.optString(i));
        return out;
    }

    private static List<String> keys(JSONObject object) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    private String hex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b));
        return out.toString();
    }
}
