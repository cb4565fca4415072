// Stand-in for the EasyOrders server (staff API, the customers' QR web menu path, the update download), in memory, seeded from stubs/resources/stubs/seed.json.
package stubs;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import org.json.*;

public final class EasyOrdersServer {
  private static final ZoneId ZONE = ZoneId.of("Europe/Athens");
  private static final String[] KINDS = {"variations", "extras", "without", "counters"};
  private static final String CANCELLED = "Ακυρωμένη";
  private static final Pattern ACTION = Pattern.compile(
      "/api/guest/requests/([A-Za-z0-9-]+)/(accept|decline|acknowledge|complete|ticket|print)");
  private static final Pattern TABLE_QR = Pattern.compile("/api/guest/tables/(\\d+)/qr");
  private static final Pattern CUSTOMER = Pattern.compile("/api/public/tables/([A-Za-z0-9]+)/requests");
  private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9._:-]{8,128}");
  private static final Pattern SAFE_NAME = Pattern.compile("[a-z][a-z0-9_.-]{1,79}");
  private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
  private static final Map<String, String> EVENT_TYPES = Map.of("new", "Νέα παραγγελία", "add", "Προσθήκη",
      "remove", "Αφαίρεση", "cancel", "Ακύρωση");

  private final HttpServer http;
  private final SecureRandom random = new SecureRandom();
  private final JSONObject seed;
  private final Map<String, JSONObject> sessions = new HashMap<>();
  private final Map<Long, JSONObject> products = new LinkedHashMap<>(), categories = new LinkedHashMap<>();
  private final List<JSONObject> periods = new ArrayList<>();
  private final List<Order> orders = new ArrayList<>();
  private final List<GuestRequest> requests = new ArrayList<>();
  private final Map<String, JSONObject> diagnostics = new LinkedHashMap<>();
  private String acceptedTerms = "", qrStatus = "off", qrEndsAt = "", qrGraceEndsAt = "";
  private Integer qrRemaining;
  private int menuRevision, historyRevision = 1, requestsRevision = 1, nextRequest = 1, nextOrder = 1, nextEvent = 1;
  private volatile byte[] apk;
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
    final List<Line> lines = new ArrayList<>();
    final JSONArray events = new JSONArray();
  }

  private static final class GuestRequest {
    JSONObject json;
    final List<Line> lines = new ArrayList<>();
    int version;
    String leaseToken = "";
    long leaseUntil;
  }

  private static final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;
    final String code;

    Fail(int status, String code, String message) {
      super(message);
      this.status = status;
      this.code = code;
    }
  }

  private static Fail invalid() { return new Fail(400, "invalid_request", "Μη έγκυρο αίτημα."); }

  private static Fail forbidden() { return new Fail(403, "forbidden", "Δεν έχετε δικαίωμα για αυτή την ενέργεια."); }

  private EasyOrdersServer(int port) throws Exception {
    try (InputStream in = EasyOrdersServer.class.getResourceAsStream("/stubs/seed.json")) {
      seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    load();
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::handle);
    http.setExecutor(Executors.newFixedThreadPool(8));
    http.start();
  }

  public static EasyOrdersServer start(int port) throws Exception { return new EasyOrdersServer(port); }

  public int port() { return http.getAddress().getPort(); }

  public String baseUrl() { return "http://127.0.0.1:" + port(); }

  public void stop() {
    http.stop(0);
    ((ExecutorService) http.getExecutor()).shutdownNow();
  }

  public synchronized void setPrinterAddress(long printerId, String host, int port) throws Exception {
    JSONObject printer = find(list(seed.getJSONArray("printers")), printerId);
    if (printer == null) throw new IllegalArgumentException("no printer " + printerId);
    printer.put("host", host).put("port", port);
  }

  /** Test-only: the paid QR add-on ("off", "on" or "grace"); nothing else turns it on. */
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

  public synchronized void setUpdateSha256(String sha256) { apkSha256 = sha256; }

  // ---- seed: the menu, periods and orders; seed days move so that the seed's "today" is today ----

  private void load() throws Exception {
    long shift = ChronoUnit.DAYS.between(LocalDate.parse(seed.getString("today")), LocalDate.now(ZONE));
    String last = seed.getString("current_period_started_at");
    for (JSONObject raw : list(seed.getJSONArray("orders"))) {
      for (JSONObject event : list(raw.getJSONArray("events"))) {
        if (event.getString("at").compareTo(last) > 0) last = event.getString("at");
      }
    }
    if (time(last, shift) > System.currentTimeMillis()) shift -= 1;
    menuRevision = seed.getInt("menu_revision");
    for (JSONObject c : list(seed.getJSONArray("categories"))) categories.put(c.getLong("id"), c);
    for (JSONObject p : list(seed.getJSONArray("products"))) products.put(p.getLong("id"), p);
    for (JSONObject p : list(seed.getJSONArray("periods"))) {
      periods.add(obj("id", p.getLong("id"), "period_number", p.getInt("period_number"),
          "started_at", time(p.getString("started_at"), shift), "ended_at", time(p.getString("ended_at"), shift)));
    }
    Map<Long, Integer> numbers = new HashMap<>();
    for (JSONObject raw : list(seed.getJSONArray("orders"))) {
      Order order = new Order();
      order.id = nextOrder++;
      order.period = raw.isNull("period") ? null : raw.getLong("period");
      order.table = raw.getString("table");
      order.status = order.period == null && raw.optBoolean("open") ? "Ανοιχτή" : "Κλειστή";
      for (JSONObject event : list(raw.getJSONArray("events"))) {
        long at = time(event.getString("at"), shift);
        if (order.waiter == null) {
          order.waiter = event.getString("waiter");
          order.createdAt = at;
        }
        List<Line> lines = new ArrayList<>();
        for (JSONObject l : list(event.optJSONArray("lines"))) {
          lines.add(line(l.getLong("product"), l.getInt("qty"), l.optString("variation"), l.optString("comment"),
              l.optJSONArray("extras"), l.optJSONArray("without"), l.optJSONObject("counters")));
        }
        if ("cancel".equals(event.getString("type"))) order.status = CANCELLED;
        addEvent(order, event.getString("type"), event.getString("waiter"), at, event.optString("note"), lines);
      }
      orders.add(order);
    }
    orders.sort(Comparator.comparingLong(o -> o.createdAt));
    for (Order order : orders) order.number = numbers.merge(order.period == null ? 0 : order.period, 1, Integer::sum);
  }

  private static long time(String local, long shiftDays) {
    return LocalDateTime.parse(local).plusDays(shiftDays).atZone(ZONE).toInstant().toEpochMilli();
  }

  private static Line line(long product, int qty, String variation, String comment, JSONArray extras,
      JSONArray without, JSONObject counters) {
    Line line = new Line();
    line.product = product;
    line.qty = qty;
    line.variation = variation;
    line.comment = comment.trim();
    line.extras = strings(extras);
    line.without = strings(without);
    for (String key : keys(counters)) if (counters.optInt(key) > 0) line.counters.put(key, counters.optInt(key));
    return line;
  }

  /** Applies one event (new, add, remove, cancel) to the order's lines and records it for the history. */
  private void addEvent(Order order, String type, String waiter, long at, String note, List<Line> lines)
      throws Exception {
    JSONArray shown = new JSONArray();
    int sign = "remove".equals(type) ? -1 : 1;
    for (Line line : lines) {
      shown.put(obj("name", products.get(line.product).getString("name"), "quantity", sign * line.qty));
      Line same = null;
      for (Line have : order.lines) if (key(have).equals(key(line))) same = have;
      if (same == null && sign > 0) order.lines.add(line);
      else if (same != null && (same.qty += sign * line.qty) <= 0) order.lines.remove(same);
    }
    order.events.put(obj("id", nextEvent++, "type", EVENT_TYPES.get(type), "waiter", waiter, "created_at", at,
        "note", note, "lines", shown));
  }

  private static String key(Line l) { return l.product + "|" + l.variation + "|" + l.extras + "|" + l.without + "|" + l.counters + "|" + l.comment; }

  // ---- HTTP ----

  private void handle(HttpExchange exchange) {
    int status = 200;
    JSONObject out;
    try {
      String path = exchange.getRequestURI().getRawPath(), method = exchange.getRequestMethod();
      byte[] bytes = apk;
      if ("/downloads/update.apk".equals(path)) {
        if (bytes == null) throw new Fail(404, "not_found", "Δεν βρέθηκε.");
        send(exchange, 200, "application/vnd.android.package-archive", bytes);
        return;
      }
      JSONObject body = new JSONObject();
      String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      try {
        if ("POST".equals(method) && !text.isBlank()) body = new JSONObject(text);
      } catch (Exception e) {
        throw invalid();
      }
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      synchronized (this) {
        out = route(method, path, query(exchange.getRequestURI().getRawQuery()), body,
            auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "");
      }
    } catch (Fail fail) {
      status = fail.status;
      out = obj("error", fail.code, "message", fail.getMessage());
    } catch (Exception e) {
      status = 500;
      out = obj("error", "server_error", "message", "Σφάλμα του server. Δοκιμάστε ξανά.");
    }
    send(exchange, status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] bytes) {
    try (OutputStream out = exchange.getResponseBody()) {
      exchange.getResponseHeaders().set("Content-Type", type);
      String id = exchange.getRequestHeaders().getFirst("X-Request-Id");
      if (id != null) exchange.getResponseHeaders().set("X-Request-Id", id);
      exchange.sendResponseHeaders(status, bytes.length);
      out.write(bytes);
    } catch (Exception ignored) {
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

  private JSONObject route(String method, String path, Map<String, String> q, JSONObject body, String token)
      throws Exception {
    String call = method + " " + path;
    if ("POST /api/session/login".equals(call)) return login(body);
    Matcher m = CUSTOMER.matcher(path);
    if ("POST".equals(method) && m.matches()) return customerRequest(m.group(1), body);
    JSONObject user = sessions.get(token);
    if (user == null) throw new Fail(401, "unauthorized", "Η συνεδρία έληξε. Συνδεθείτε ξανά.");
    boolean owner = "owner".equals(user.getString("role"));
    if (path.startsWith("/api/reports/") && !owner) {
      throw new Fail(403, "forbidden", "Το αποθηκευμένο ιστορικό είναι διαθέσιμο μόνο στον διαχειριστή.");
    }
    if (path.startsWith("/api/guest/") && "off".equals(qrStatus)) throw qrOff();
    switch (call) {
      case "POST /api/session/logout": sessions.remove(token); return obj("ok", true);
      case "GET /api/sync/meta": return obj("server_time", System.currentTimeMillis(), "qr", obj("status", qrStatus,
          "ends_at", qrEndsAt, "grace_ends_at", qrGraceEndsAt, "remaining_requests", qrRemaining,
          "requests_revision", "r" + requestsRevision));
      case "GET /api/account/terms": return terms();
      case "POST /api/account/terms/accept": return acceptTerms(body);
      case "GET /api/app/update": return update(q);
      case "POST /api/diagnostics/events": return diagnostics(body);
      case "GET /api/reports/history": return history(q);
      case "GET /api/reports/periods": return periodList(q);
      case "POST /api/reports/periods/clear": return clearPeriods(body);
      case "GET /api/guest/requests":
        JSONArray rows = new JSONArray();
        for (int i = requests.size() - 1; i >= 0; i--) rows.put(requests.get(i).json);
        return obj("requests", rows, "server_time", System.currentTimeMillis(), "revision", "r" + requestsRevision);
      default:
    }
    m = ACTION.matcher(path);
    if ("POST".equals(method) && m.matches()) return requestAction(m.group(1), m.group(2), body, user, token);
    if (path.startsWith("/api/guest/") && !owner && !user.getBoolean("can_manage_products")) throw forbidden();
    m = TABLE_QR.matcher(path);
    if ("GET".equals(method) && m.matches()) return tableQr(Long.parseLong(m.group(1)));
    switch (call) {
      case "GET /api/guest/tables": return tables();
      case "POST /api/guest/settings": return settings(body);
      case "GET /api/guest/menu/english": return englishMenu();
      case "POST /api/guest/menu/english": return saveEnglish(body);
      default: throw new Fail(404, "not_found", "Δεν βρέθηκε.");
    }
  }

  private static Fail qrOff() { return new Fail(403, "qr_addon_inactive", "Η υπηρεσία QR δεν είναι ενεργή για αυτό το κατάστημα."); }

  // ---- session, terms, update, diagnostics ----

  private JSONObject login(JSONObject body) throws Exception {
    for (JSONObject user : list(seed.getJSONArray("users"))) {
      if (user.getString("username").equals(body.optString("username").trim())
          && user.getString("password").equals(body.optString("password"))) {
        String token = hex(24);
        sessions.put(token, user);
        JSONObject shown = new JSONObject();
        for (String key : List.of("id", "username", "name", "role", "can_manage_products", "can_approve")) {
          shown.put(key, user.get(key));
        }
        return obj("token", token, "diagnostic_session_id", "ds-" + hex(12),
            "account", seed.getJSONObject("account"), "user", shown, "printers", printers());
      }
    }
    throw new Fail(401, "invalid_credentials", "Λάθος όνομα χρήστη ή κωδικός πρόσβασης.");
  }

  private JSONObject terms() throws Exception {
    JSONObject terms = seed.getJSONObject("terms");
    String version = terms.getString("version"), sha = sha256(terms.getString("text").getBytes(StandardCharsets.UTF_8));
    return obj("accepted", acceptedTerms.equals(version + ":" + sha), "version", version, "sha256", sha);
  }

  private JSONObject acceptTerms(JSONObject body) throws Exception {
    JSONObject now = terms();
    String version = now.getString("version"), key = version + ":" + now.getString("sha256");
    if (!body.optBoolean("accepted")) throw invalid();
    if (!key.equals(body.optString("version") + ":" + body.optString("sha256"))) return obj("accepted", false, "terms_changed", true);
    acceptedTerms = key;
    return obj("accepted", true, "version", version);
  }

  private JSONObject update(Map<String, String> q) throws Exception {
    if (apk == null || apkVersionCode <= number(q, "version_code", 0)) return obj("published", false);
    return obj("published", true, "latest_version_code", apkVersionCode, "minimum_version_code", 1,
        "required", false, "latest_version_name", apkVersionName,
        "release_notes", "Έκδοση " + apkVersionName + ": διορθώσεις και βελτιώσεις.",
        "download_url", baseUrl() + "/downloads/update.apk", "size_bytes", apk.length, "sha256", apkSha256);
  }

  private JSONObject diagnostics(JSONObject body) throws Exception {
    JSONArray events = body.optJSONArray("events");
    if (events == null || events.length() > 500) throw invalid();
    int accepted = 0;
    for (JSONObject e : list(events)) {
      if (SAFE_ID.matcher(e.optString("event_id")).matches() && SAFE_NAME.matcher(e.optString("event_name")).matches()
          && e.optString("severity").matches("INFO|WARNING|ERROR|CRITICAL")
          && e.optString("category").matches("USER_ACTION|NETWORK|AUTH|BACKEND|DATABASE|UI|SYSTEM")
          && e.optString("outcome").matches("started|succeeded|failed|queued|cancelled|completed|blocked"
              + "|deduplicated|retrying|offline|online|opened|closed|changed|unknown") && e.optLong("occurred_at") > 0) {
        diagnostics.putIfAbsent(e.getString("event_id"), e);
        accepted++;
      }
    }
    return obj("accepted", accepted, "rejected", events.length() - accepted);
  }

  // ---- QR: tables, codes, settings ----

  private JSONObject tables() throws Exception {
    JSONArray tables = new JSONArray();
    for (JSONObject t : list(seed.getJSONArray("tables"))) {
      JSONObject page = t.isNull("page_id") ? null : find(list(seed.getJSONArray("pages")), t.getLong("page_id"));
      tables.put(obj("id", t.getLong("id"), "label", t.getString("label"),
          "page", page == null ? "" : page.getString("name"), "page_id", page == null ? null : page.get("id"),
          "url", seed.getString("menu_base_url") + t.getString("token")));
    }
    return settingsView().put("restaurant", seed.getString("restaurant")).put("tables", tables);
  }

  private JSONObject tableQr(long id) throws Exception {
    JSONObject table = find(list(seed.getJSONArray("tables")), id);
    if (table == null) throw new Fail(404, "table_not_found", "Το τραπέζι δεν βρέθηκε.");
    String url = seed.getString("menu_base_url") + table.getString("token");
    ByteMatrix matrix = Encoder.encode(url, ErrorCorrectionLevel.M).getMatrix();
    JSONArray rows = new JSONArray();
    for (int y = 0; y < matrix.getHeight(); y++) {
      JSONArray row = new JSONArray();
      for (int x = 0; x < matrix.getWidth(); x++) row.put(matrix.get(x, y) == 1);
      rows.put(row);
    }
    return obj("label", table.getString("label"), "restaurant", seed.getString("restaurant"), "matrix", rows);
  }

  private JSONObject settings(JSONObject body) throws Exception {
    JSONObject settings = seed.getJSONObject("settings");
    int changed = 0;
    for (String key : keys(settings)) {
      if (!body.has(key)) continue;
      if (!(body.get(key) instanceof Boolean)) throw invalid();
      settings.put(key, body.getBoolean(key));
      changed++;
    }
    if (changed == 0) throw invalid();
    return settingsView();
  }

  private JSONObject settingsView() throws Exception { return new JSONObject(seed.getJSONObject("settings").toString()); }

  // ---- QR: requests ----

  private JSONObject customerRequest(String tableToken, JSONObject body) throws Exception {
    JSONObject table = null;
    for (JSONObject t : list(seed.getJSONArray("tables"))) if (t.getString("token").equals(tableToken)) table = t;
    if (table == null) throw new Fail(404, "table_not_found", "Το τραπέζι δεν βρέθηκε.");
    if ("off".equals(qrStatus)) throw qrOff();
    if (qrRemaining != null && qrRemaining <= 0) {
      throw new Fail(403, "qr_limit_reached", "Συμπληρώθηκε το όριο αιτημάτων QR.");
    }
    JSONObject settings = seed.getJSONObject("settings");
    String kind = body.optString("kind"), note = body.optString("note").trim();
    boolean order = "order".equals(kind);
    if (!List.of("order", "waiter", "bill").contains(kind) || note.length() > 200) throw invalid();
    if (!order && settings.getBoolean("calls_paused")) {
      throw new Fail(409, "calls_paused", "Οι κλήσεις σερβιτόρου και τα αιτήματα λογαριασμού είναι σε παύση.");
    }
    if (order && settings.getBoolean("ordering_paused")) {
      throw new Fail(409, "ordering_paused", "Οι παραγγελίες QR είναι σε παύση.");
    }
    GuestRequest request = new GuestRequest();
    JSONArray lines = new JSONArray(), raw = body.optJSONArray("lines");
    double total = 0;
    if (order && (raw == null || raw.length() == 0 || raw.length() > 50)) throw invalid();
    if (order) for (int i = 0; i < raw.length(); i++) {
      Line line = customerLine(raw.optJSONObject(i));
      JSONObject product = products.get(line.product);
      double unit = unitPrice(line);
      total += unit * line.qty;
      request.lines.add(line);
      lines.put(obj("product_id", line.product, "name", product.getString("name"), "quantity", line.qty,
          "unit_price", money(unit), "variation", line.variation,
          "extras", new JSONArray(line.extras), "without", new JSONArray(line.without),
          "counters", new JSONObject(line.counters), "note", line.comment));
    }
    long now = System.currentTimeMillis();
    request.json = obj("id", "qr-" + nextRequest++, "kind", kind, "status", "sent",
        "table_label", table.getString("label"), "note", note, "accepted_by", "",
        "actions", new JSONArray(), "print", obj("state", "none", "accepted_at", 0, "claim_until", 0,
            "deliveries", new JSONArray()));
    if ("bill".equals(kind)) request.json.put("payment", "card".equals(body.optString("payment")) ? "card" : "cash");
    if (order) request.json.put("lines", lines).put("total", money(total));
    requests.add(request);
    if (qrRemaining != null) qrRemaining--;
    if (order && !settings.getBoolean("confirmation_required")) accept(request, "system", "QR", now + 60_000L);
    changed(request);
    return obj("id", request.json.getString("id"), "status", request.json.getString("status"));
  }

  private Line customerLine(JSONObject raw) throws Exception {
    Fail bad = new Fail(400, "invalid_order", "Η παραγγελία δεν είναι έγκυρη.");
    JSONObject product = raw == null ? null : products.get(raw.optLong("product_id"));
    if (product == null) throw bad;
    JSONObject counters = raw.optJSONObject("counters");
    Line line = line(product.getLong("id"), raw.optInt("quantity"), raw.optString("variation"),
        raw.optString("note"), raw.optJSONArray("extras"), raw.optJSONArray("without"), counters);
    List<String> variations = optionNames(product, "variations");
    if (line.variation.isEmpty() && !variations.isEmpty()) line.variation = variations.get(0);
    boolean ok = line.qty >= 1 && line.qty <= 50 && line.comment.length() <= 200
        && (line.variation.isEmpty() || variations.contains(line.variation))
        && optionNames(product, "extras").containsAll(line.extras)
        && optionNames(product, "without").containsAll(line.without);
    for (String key : keys(counters)) {
      int n = counters.optInt(key, -1);
      ok &= optionNames(product, "counters").contains(key) && n >= 0 && n <= 20;
    }
    if (!ok) throw bad;
    return line;
  }

  /** Accepts an order: due for printing, and a new open order of the current period in the history. */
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
    for (Order o : orders) if (o.period == null) order.number = Math.max(order.number, o.number);
    request.json.put("number", ++order.number);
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

  private JSONObject requestAction(String id, String action, JSONObject body, JSONObject user, String token)
      throws Exception {
    GuestRequest request = null;
    for (GuestRequest r : requests) if (r.json.getString("id").equals(id)) request = r;
    if (request == null) throw new Fail(404, "request_not_found", "Το αίτημα δεν βρέθηκε.");
    JSONObject json = request.json, print = json.getJSONObject("print");
    String status = json.getString("status"), username = user.getString("username");
    boolean order = "order".equals(json.getString("kind"));
    Fail wrongState = new Fail(409, "invalid_status", "Το αίτημα δεν επιτρέπει πλέον αυτή την ενέργεια.");
    long now = System.currentTimeMillis();
    if ("ticket".equals(action)) {
      if (!order || !"accepted".equals(status) || !"due".equals(print.getString("state"))) {
        throw new Fail(409, "not_claimable", "Το δελτίο δεν χρειάζεται εκτύπωση.");
      }
      if (print.getLong("claim_until") <= now) return obj("claimed", false, "claim_expires_at", 0);
      if (request.leaseUntil > now && !request.leaseToken.equals(token)) {
        return obj("claimed", false, "claim_expires_at", request.leaseUntil);
      }
      request.leaseToken = token;
      request.leaseUntil = now + 30_000L;
      return obj("claimed", true, "request", json, "printers", printers());
    }
    if ("print".equals(action)) {
      if (!order || !"accepted".equals(status)) throw wrongState;
      JSONArray raw = body.optJSONArray("deliveries"), deliveries = new JSONArray();
      if (body.optBoolean("confirmed")) {
        print.put("state", "printed");
      } else if (raw == null || raw.length() == 0) {
        throw invalid();
      } else {
        List<String> outcomes = new ArrayList<>();
        for (JSONObject d : list(raw)) {
          String outcome = d.optString("outcome");
          if (!List.of("printed", "failed", "unknown").contains(outcome)) throw invalid();
          outcomes.add(outcome);
          deliveries.put(obj("printer", d.optString("printer"), "error", "printed".equals(outcome) ? "" : d.optString("error")));
        }
        if (outcomes.size() != raw.length()) throw invalid();
        print.put("deliveries", deliveries).put("state", outcomes.contains("unknown") ? "unknown"
            : !outcomes.contains("failed") ? "printed" : outcomes.contains("printed") ? "partial" : "failed");
      }
      request.leaseUntil = 0;
      changed(request);
      return obj("request", json);
    }
    boolean accepting = "accept".equals(action), declining = "decline".equals(action);
    if (order != (accepting || declining)) throw wrongState;
    if (order && !"owner".equals(user.getString("role")) && !user.getBoolean("can_approve")) throw forbidden();
    if (accepting && "accepted".equals(status) && username.equals(json.getString("accepted_by"))) {
      return obj("request", json, "printers", printers(), "deduplicated", true);
    }
    boolean allowed = "sent".equals(status) || declining && "needs_confirmation".equals(status)
        || "complete".equals(action) && "acknowledged".equals(status);
    if (!allowed) throw wrongState;
    if (!json.getString("snapshot_hash").equals(body.optString("snapshot_hash"))) {
      throw new Fail(409, "request_changed", "Το αίτημα άλλαξε στο μεταξύ. Ανανεώστε τη λίστα.");
    }
    if (body.optString("reason").trim().length() > 200) throw invalid();
    String next = accepting ? "accepted" : declining ? "declined" : "acknowledge".equals(action) ? "acknowledged" : "done";
    if (accepting) accept(request, username, user.getString("name"), 0);
    json.put("status", next);
    json.getJSONArray("actions").put(obj("action", next, "username", username));
    changed(request);
    return accepting ? obj("request", json, "printers", printers(), "deduplicated", false) : obj("request", json);
  }

  // ---- English menu ----

  private JSONObject englishMenu() throws Exception {
    JSONArray cats = new JSONArray(), prods = new JSONArray();
    for (JSONObject c : categories.values()) {
      cats.put(obj("id", c.get("id"), "name", c.get("name"), "name_en", c.optString("name_en"),
          "name_needs_review", c.optBoolean("name_needs_review")));
    }
    for (JSONObject p : products.values()) {
      JSONObject options = new JSONObject(), english = new JSONObject(), have = p.optJSONObject("options_en");
      for (String kind : KINDS) {
        JSONObject values = new JSONObject(), known = have == null ? null : have.optJSONObject(kind);
        for (String name : optionNames(p, kind)) values.put(name, known == null ? "" : known.optString(name));
        options.put(kind, new JSONArray(optionNames(p, kind)));
        english.put(kind, values);
      }
      prods.put(obj("id", p.get("id"), "category_id", p.get("category_id"), "name", p.get("name"),
          "name_en", p.optString("name_en"), "name_needs_review", p.optBoolean("name_needs_review"),
          "options", options, "options_en", english));
    }
    return obj("revision", "m" + menuRevision, "categories", cats, "products", prods);
  }

  private JSONObject saveEnglish(JSONObject body) throws Exception {
    if (!("m" + menuRevision).equals(body.optString("base_revision"))) {
      throw new Fail(409, "menu_changed", "Το μενού άλλαξε σε άλλη συσκευή. Ελέγξτε το κείμενο και αποθηκεύστε ξανά.");
    }
    String kind = body.optString("kind");
    JSONObject entity = ("category".equals(kind) ? categories : "product".equals(kind) ? products : Map.<Long, JSONObject>of())
        .get(body.optLong("id"));
    if (entity == null) throw new Fail(404, "not_found", "Δεν βρέθηκε.");
    Fail tooLong = new Fail(400, "too_long", "Το αγγλικό κείμενο είναι πολύ μεγάλο (έως 160 χαρακτήρες).");
    String name = clean(body.optString("name_en"));
    if (name.length() > 160) throw tooLong;
    JSONObject given = body.optJSONObject("options_en"), english = entity.optJSONObject("options_en");
    if (english == null) english = new JSONObject();
    if (given != null && "product".equals(kind)) for (String optionKind : KINDS) {
      JSONObject values = given.optJSONObject(optionKind), target = english.optJSONObject(optionKind);
      if (target == null) english.put(optionKind, target = new JSONObject());
      for (String option : keys(values)) {
        String value = clean(values.optString(option));
        if (!optionNames(entity, optionKind).contains(option)) throw invalid();
        if (value.length() > 160) throw tooLong;
        if (value.isEmpty()) target.remove(option);
        else target.put(option, value);
      }
    }
    entity.put("name_en", name).put("name_needs_review", false).put("options_en", english);
    menuRevision++;
    return englishMenu();
  }

  private static String clean(String value) { return value.replaceAll("[\\r\\n\\t]+", " ").replaceAll(" {2,}", " ").trim(); }

  // ---- history and saved periods ----

  private static Fail historyChanged() { return new Fail(409, "history_changed", "Το ιστορικό άλλαξε στο μεταξύ. Ανανεώστε την επιλογή."); }

  private static int number(Map<String, String> q, String key, int fallback) {
    try {
      return Integer.parseInt(q.getOrDefault(key, String.valueOf(fallback)));
    } catch (NumberFormatException e) {
      throw invalid();
    }
  }

  private JSONObject history(Map<String, String> q) throws Exception {
    String scope = q.getOrDefault("scope", "all"), date = q.getOrDefault("date", "");
    String revision = q.getOrDefault("revision", "");
    int offset = number(q, "offset", 0), limit = number(q, "limit", 25);
    if (offset < 0 || limit < 1 || limit > 50) throw invalid();
    if (!revision.isEmpty() && !revision.equals("h" + historyRevision)) throw historyChanged();
    boolean day = "day".equals(scope), all = "all".equals(scope);
    if ((day || "service_day".equals(scope)) && !DATE.matcher(date).matches()) throw invalid();
    List<JSONObject> chosen = new ArrayList<>();
    if (all || day || "saved".equals(scope)) {
      chosen.addAll(periods);
    } else if ("service_day".equals(scope)) {
      for (JSONObject p : periods) if (day(p.getLong("started_at")).equals(date)) chosen.add(p);
    } else if ("period".equals(scope) || "periods".equals(scope)) {
      String ids = q.getOrDefault("period".equals(scope) ? "period_id" : "period_ids", "");
      if (!ids.matches("\\d+(,\\d+)*")) throw invalid();
      for (String id : ids.split(",")) {
        JSONObject p = find(periods, Long.parseLong(id));
        if (p == null) throw new Fail(404, "history_period_not_found", "Η περίοδος δεν βρέθηκε.");
        if (!chosen.contains(p)) chosen.add(p);
      }
    } else {
      throw invalid();
    }
    List<Order> selected = new ArrayList<>();
    for (Order o : orders) {
      boolean in = o.period == null ? all || day : chosen.stream().anyMatch(p -> p.optLong("id") == o.period);
      if (in && (!day || day(o.createdAt).equals(date))) selected.add(o);
    }
    long start = Long.MAX_VALUE, end = 0;
    for (Order o : selected) {
      start = Math.min(start, o.createdAt);
      end = Math.max(end, o.createdAt);
    }
    for (JSONObject p : day ? List.<JSONObject>of() : chosen) {
      start = Math.min(start, p.getLong("started_at"));
      end = Math.max(end, p.getLong("ended_at"));
    }
    if (day) {
      start = LocalDate.parse(date).atStartOfDay(ZONE).toInstant().toEpochMilli();
      end = LocalDate.parse(date).plusDays(1).atStartOfDay(ZONE).toInstant().toEpochMilli() - 1;
    }
    JSONObject report = report(selected).put("scope", scope).put("timezone", ZONE.getId())
        .put("generated_at", System.currentTimeMillis()).put("range_start", start == Long.MAX_VALUE ? 0 : start)
        .put("range_end", end).put("started_at", start == Long.MAX_VALUE ? 0 : start)
        .put("includes_current", all || selected.stream().anyMatch(o -> o.period == null)
            || day && date.equals(day(System.currentTimeMillis())))
        .put("archived_period_count", day ? selected.stream().filter(o -> o.period != null)
            .map(o -> o.period).distinct().count() : chosen.size());
    if (!day && !"service_day".equals(scope)) date = "";
    if (!date.isEmpty()) report.put("calendar_date", date);
    if ("period".equals(scope)) report.put("period_number", chosen.get(0).getInt("period_number"));
    selected.sort(Comparator.comparingLong((Order o) -> o.createdAt).thenComparingLong(o -> o.id).reversed());
    JSONArray page = new JSONArray();
    for (int i = offset; i < Math.min(selected.size(), offset + limit); i++) page.put(orderView(selected.get(i)));
    boolean more = offset + limit < selected.size();
    return obj("revision", "h" + historyRevision, "timezone", ZONE.getId(), "report", report, "orders", page,
        "total_orders", selected.size(), "has_more", more, "next_offset", more ? offset + limit : null);
  }

  /** Sales totals of the orders that were not cancelled: products by category, extras, withouts. */
  private JSONObject report(List<Order> selected) throws Exception {
    Map<Long, Map<Long, double[]>> byCategory = new LinkedHashMap<>();
    for (Long c : categories.keySet()) byCategory.put(c, new LinkedHashMap<>());
    Map<String, double[]> extras = new LinkedHashMap<>();
    Map<List<String>, int[]> withouts = new LinkedHashMap<>();
    int count = 0, items = 0;
    double total = 0;
    long first = 0;
    for (Order o : selected) {
      if (CANCELLED.equals(o.status)) continue;
      count++;
      if (first == 0 || o.createdAt < first) first = o.createdAt;
      for (Line l : o.lines) {
        JSONObject p = products.get(l.product);
        items += l.qty;
        total += unitPrice(l) * l.qty;
        double[] row = byCategory.get(p.getLong("category_id")).computeIfAbsent(l.product, k -> new double[2]);
        row[0] += l.qty;
        row[1] += basePrice(l) * l.qty;
        for (String e : l.extras) {
          double[] extra = extras.computeIfAbsent(e, k -> new double[2]);
          extra[0] += l.qty;
          extra[1] += optionPrice(p, "extras", e) * l.qty;
        }
        for (String w : l.without) withouts.computeIfAbsent(List.of(p.getString("name"), w), k -> new int[1])[0] += l.qty;
      }
    }
    JSONArray cats = new JSONArray(), extraRows = new JSONArray(), withoutRows = new JSONArray();
    for (Map.Entry<Long, Map<Long, double[]>> c : byCategory.entrySet()) {
      if (c.getValue().isEmpty()) continue;
      JSONArray prods = new JSONArray();
      double quantity = 0, sum = 0;
      for (Map.Entry<Long, double[]> p : c.getValue().entrySet()) {
        quantity += p.getValue()[0];
        sum += p.getValue()[1];
        prods.put(obj("product_id", p.getKey(), "name", products.get(p.getKey()).getString("name"),
            "quantity", (int) p.getValue()[0], "total", money(p.getValue()[1])));
      }
      cats.put(obj("category_id", c.getKey(), "name", categories.get(c.getKey()).getString("name"),
          "quantity", (int) quantity, "total", money(sum), "products", prods));
    }
    extras.forEach((name, v) -> extraRows.put(obj("name", name, "quantity", (int) v[0], "total", money(v[1]))));
    withouts.forEach((k, v) -> withoutRows.put(obj("product_name", k.get(0), "name", k.get(1), "quantity", v[0])));
    return obj("order_count", count, "item_quantity", items, "total", money(total), "first_order_at", first,
        "empty", count == 0, "categories", cats, "extras", extraRows, "withouts", withoutRows);
  }

  private JSONObject orderView(Order o) throws Exception {
    JSONArray lines = new JSONArray();
    int items = 0;
    double total = 0;
    for (Line l : CANCELLED.equals(o.status) ? List.<Line>of() : o.lines) {
      List<String> counters = new ArrayList<>();
      l.counters.forEach((name, n) -> counters.add(name + ": " + n));
      items += l.qty;
      total += unitPrice(l) * l.qty;
      lines.put(obj("name", products.get(l.product).getString("name")
              + (l.variation.isEmpty() ? "" : " (" + l.variation + ")"),
          "quantity", l.qty, "line_total", money(unitPrice(l) * l.qty), "extras", String.join(", ", l.extras),
          "without_options", String.join(", ", l.without), "counters", String.join(", ", counters),
          "comment", l.comment));
    }
    JSONObject period = o.period == null ? null : find(periods, o.period);
    return obj("key", "o" + o.id, "source", period == null ? "current" : "archive",
        "period_number", period == null ? 0 : period.get("period_number"),
        "order", obj("table_label", o.table, "order_number", o.number, "status", o.status,
            "created_at", o.createdAt, "waiter", o.waiter),
        "events", o.events, "lines", lines, "item_quantity", items, "total", money(total));
  }

  private JSONObject periodList(Map<String, String> q) throws Exception {
    String revision = q.getOrDefault("revision", ""), date = q.getOrDefault("date", "");
    int limit = number(q, "limit", 50), before = number(q, "before_id", 0);
    if (!revision.isEmpty() && !revision.equals("h" + historyRevision)) throw historyChanged();
    if (!date.isEmpty() && !DATE.matcher(date).matches() || limit < 1 || limit > 100) throw invalid();
    List<JSONObject> sorted = new ArrayList<>(periods);
    sorted.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("id")).reversed());
    JSONArray page = new JSONArray();
    long lastId = 0;
    boolean more = false;
    for (JSONObject p : sorted) {
      String service = day(p.getLong("started_at"));
      if (before > 0 && p.getLong("id") >= before || !date.isEmpty() && !date.equals(service)) continue;
      if (page.length() == limit) {
        more = true;
        continue;
      }
      List<Order> in = new ArrayList<>();
      for (Order o : orders) if (o.period != null && o.period == p.getLong("id")) in.add(o);
      JSONObject totals = report(in);
      page.put(obj("id", p.get("id"), "period_number", p.get("period_number"), "service_date", service,
          "started_at", p.get("started_at"), "first_order_at", totals.get("first_order_at"),
          "ended_at", p.get("ended_at"), "order_count", totals.get("order_count"),
          "item_quantity", totals.get("item_quantity"), "total", totals.get("total")));
      lastId = p.getLong("id");
    }
    return obj("periods", page, "has_more", more, "next_before_id", more ? lastId : null,
        "revision", "h" + historyRevision, "today", day(System.currentTimeMillis()), "timezone", ZONE.getId(),
        "summary", obj("count", periods.size(), "first_date", sorted.isEmpty() ? "" : day(sorted.get(sorted.size() - 1)
            .getLong("started_at")), "last_date", sorted.isEmpty() ? "" : day(sorted.get(0).getLong("started_at"))));
  }

  private JSONObject clearPeriods(JSONObject body) throws Exception {
    if (!("h" + historyRevision).equals(body.optString("expected_revision"))) throw historyChanged();
    List<JSONObject> remove = new ArrayList<>();
    JSONArray ids = body.optJSONArray("period_ids");
    if ("all".equals(body.optString("scope"))) {
      remove.addAll(periods);
    } else if ("selected".equals(body.optString("scope")) && ids != null && ids.length() > 0) {
      for (int i = 0; i < ids.length(); i++) {
        JSONObject p = find(periods, ids.optLong(i));
        if (p == null) throw new Fail(404, "history_period_not_found", "Η περίοδος δεν βρέθηκε.");
        remove.add(p);
      }
    } else {
      throw invalid();
    }
    for (JSONObject p : remove) orders.removeIf(o -> o.period != null && o.period == p.optLong("id"));
    periods.removeAll(remove);
    historyRevision++;
    return obj("removed", remove.size(), "revision", "h" + historyRevision);
  }

  private static String day(long millis) { return Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate().toString(); }

  // ---- prices and helpers ----

  private double basePrice(Line l) {
    JSONObject p = products.get(l.product);
    return p.optDouble("price") + (l.variation.isEmpty() ? 0 : optionPrice(p, "variations", l.variation));
  }

  private double unitPrice(Line l) {
    double price = basePrice(l);
    for (String e : l.extras) price += optionPrice(products.get(l.product), "extras", e);
    return price;
  }

  private static double optionPrice(JSONObject product, String kind, String name) {
    JSONObject options = product.optJSONObject("options");
    JSONObject prices = options == null ? null : options.optJSONObject(kind);
    return prices == null ? 0 : prices.optDouble(name, 0);
  }

  /** Option names of a product: priced options (variations, extras) are objects name → price, the others arrays. */
  private static List<String> optionNames(JSONObject product, String kind) {
    JSONObject options = product.optJSONObject("options");
    if (options == null) return new ArrayList<>();
    JSONObject priced = options.optJSONObject(kind);
    return priced != null ? keys(priced) : strings(options.optJSONArray(kind));
  }

  private JSONArray printers() throws Exception {
    JSONArray out = new JSONArray();
    for (JSONObject p : list(seed.getJSONArray("printers"))) {
      out.put(obj("id", p.get("id"), "name", p.get("name"), "host", p.get("host"), "port", p.get("port")));
    }
    return out;
  }

  private static JSONObject obj(Object... pairs) {
    try {
      JSONObject out = new JSONObject();
      for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
      return out;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static double money(double value) { return Math.round(value * 100) / 100.0; }

  private static JSONObject find(List<JSONObject> items, long id) {
    for (JSONObject item : items) if (item.optLong("id") == id) return item;
    return null;
  }

  private static List<JSONObject> list(JSONArray array) {
    List<JSONObject> out = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i));
    return out;
  }

  private static List<String> strings(JSONArray array) {
    List<String> out = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) if (!array.optString(i).isEmpty()) out.add(array.optString(i));
    return out;
  }

  private static List<String> keys(JSONObject object) {
    List<String> out = new ArrayList<>();
    if (object != null) for (Iterator<String> it = object.keys(); it.hasNext(); ) out.add(it.next());
    return out;
  }

  private String hex(int bytes) {
    byte[] raw = new byte[bytes];
    random.nextBytes(raw);
    return HexFormat.of().formatHex(raw);
  }

  private static String sha256(byte[] bytes) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }
}
