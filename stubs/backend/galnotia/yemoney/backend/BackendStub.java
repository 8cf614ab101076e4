// Stand-in for the YeMoney backend server, which can't be had here: a small working replacement that speaks the
// app's protocol (POST <base>App/action, multipart field `text` = "method=<path>&&&key=value...", files in
// `uploaded_file[]`, answer {"success","error","data"}), keeps its state in memory, loaded from stubs/backend/seed.json
// (or the file named by the system property yemoney.seed), and computes every answer from that state.
// Each endpoint is one handler in the map `handlers` (method path -> handler); GET pages are in `pages`.
package galnotia.yemoney.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {

    /** One endpoint: answers a request of the app, or throws Fail for an error answer. */
    interface Handler {
        JSONObject handle(Req r) throws Exception;
    }

    /** One GET page: answers HTML. */
    interface Page {
        String render(Map<String, String> query) throws Exception;
    }

    /** A request of the app: its method path, its params, the saved uploaded files and (if signed in) the account. */
    static final class Req {
        final String method;
        final Map<String, String> params;
        final List<String> files;
        JSONObject account;

        Req(String method, Map<String, String> params, List<String> files) {
            this.method = method;
            this.params = params;
            this.files = files;
        }

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }
    }

    /** An error answer: {"success":"","error":message,"data":data}. */
    static final class Fail extends RuntimeException {
        final Object data;

        Fail(String message) {
            this(message, new JSONArray());
        }

        Fail(String message, Object data) {
            super(message);
            this.data = data;
        }
    }

    static final String RELOGIN = "يتوجب عليك الدخول مرة اخرى";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final JSONObject state;
    private final Path uploads;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger fileSeq = new AtomicInteger();
    final Map<String, Handler> handlers = new HashMap<>();
    final Set<String> open = new HashSet<>();   // method paths that need no signed-in agent
    final Map<String, Page> pages = new HashMap<>();

    private BackendStub(int port, JSONObject seed) throws IOException {
        state = seed;
        for (String t : new String[] {"sessions", "sms", "files", "requests", "items", "moves"}) {
            if (!state.has(t)) put(state, t, new JSONArray());
        }
        uploads = Files.createTempDirectory("yemoney-uploads");
        register();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(executor);
        server.start();
    }

    // ---------------------------------------------------------------- API for tests and the start command

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port) with a fresh state from the seed. */
    public static BackendStub start(int port) {
        try {
            Path seed = Paths.get(System.getProperty("yemoney.seed", "stubs/backend/seed.json"));
            return new BackendStub(port, new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend stand-in cannot start: " + e, e);
        }
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    /** Base URL, ending with "/" like AppUtils.serverUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** A copy of the account whose login name (email) is given, or null. */
    public synchronized JSONObject account(String email) {
        JSONObject a = find(table("accounts"), "email", email);
        return a == null ? null : copy(a);
    }

    /** A copy of a table of the state: accounts, sessions, sms, files, requests, or any list of the seed. */
    public synchronized JSONArray table(String name) {
        return copy(table0(name));
    }

    /** The live settings object of the seed (tests may change e.g. min_version_code). */
    public synchronized JSONObject settings() {
        return state.optJSONObject("settings");
    }

    // ---------------------------------------------------------------- endpoints

    private void register() {
        open.addAll(Arrays.asList("android/login", "android/register", "android/rstPass", "android/getPlaces"));

        handlers.put("android/login", this::login);
        handlers.put("android/register", this::registerAccount);
        handlers.put("android/rstPass", this::resetPassword);
        handlers.put("android/getDataClient", r -> ok("تم جلب البيانات", clientData(r.account)));
        handlers.put("android/updateRegister", this::updateRegister);
        handlers.put("android/updatePass", this::updatePass);
        handlers.put("android/logout", this::logout);
        handlers.put("android/getBalance", this::balance);
        handlers.put("android/getOps", this::operations);
        handlers.put("android/getAds", this::ads);

        list("android/getPlaces", "places");
        list("android/getOpsGroup", "groups");
        list("android/getTypesTarif", "tariffs");
        list("android/getCurrency", "currencies");
        list("android/getCity", "cities");
        list("android/getTransport", "transport");
        list("android/getTransfers", "transfers");
        list("android/getMobileUnits", "mobile_units");
        list("android/getMtnUnits", "mtn_units");
        list("android/getSabaUnits", "saba_units");
        list("android/getWhyUnits", "why_units");
        list("android/getMtnOffers", "mtn_offers");
        list("android/getSabaOffers", "saba_offers");
        list("android/getWifiNetworks", "wifi_networks");
        list("android/getAdslwLiner", "adsl_liner");
        handlers.put("android/getWifiUnits", r -> ok("تم جلب البيانات",
                filter(table0("wifi_units"), "network_id", r.p("wifinetwork"))));

        AccountJobs.register(this);
        HomeJobs.register(this);
        PaymentJobs.register(this);
        OperationJobs.register(this);
        MoneyJobs.register(this);
        WifiJobs.register(this);
        ReportJobs.register(this);
        NoteJobs.register(this);

        pages.put("", q -> startPage());
        pages.put("login", q -> startPage());
        pages.put("products", q -> productsPage());
    }

    void list(String method, String table) {
        handlers.put(method, r -> ok("تم جلب البيانات", copy(table0(table))));
    }

    private JSONObject login(Req r) throws JSONException {
        JSONObject a = find(table0("accounts"), "email", r.p("username"));
        if (a == null || !a.optString("password").equals(r.p("password"))) {
            throw new Fail("اسم المستخدم او كلمة المرور غير صحيحة");
        }
        if (!a.optString("active").equals("1")) {
            throw new Fail("حسابك غير مفعل، يرجى التواصل مع الادارة");
        }
        JSONObject s = new JSONObject();
        s.put("session", randomHex(16));
        s.put("token", randomHex(16));
        s.put("client_id", a.getString("client_id"));
        s.put("device_number", r.p("device_number"));
        s.put("date", now());
        table0("sessions").put(s);

        JSONObject d = new JSONObject();
        d.put("client_id", Integer.parseInt(a.getString("client_id")));
        for (String k : new String[] {"name", "path_img", "ismngr", "name_f", "tel", "isbagat"}) {
            d.put(k, a.optString(k));
        }
        d.put("session", s.getString("session"));
        d.put("token", s.getString("token"));
        return ok("تم الدخول بنجاح", d);
    }

    private JSONObject registerAccount(Req r) throws JSONException {
        checkProfile(r, null);
        if (r.p("password").isEmpty()) throw new Fail("من فضلك اكتب كلمة المرور");
        JSONArray accounts = table0("accounts");
        int id = 0;
        for (int i = 0; i < accounts.length(); i++) {
            id = Math.max(id, Integer.parseInt(accounts.getJSONObject(i).getString("client_id")));
        }
        JSONObject a = new JSONObject();
        a.put("client_id", String.valueOf(id + 1));
        for (String k : new String[] {"email", "password", "name", "name_f", "tel", "notes"}) {
            a.put(k, r.p(k));
        }
        a.put("path_img", "");
        a.put("ismngr", "0");
        a.put("isbagat", "0");
        a.put("active", "1");   // new accounts are active at once, so they can log in
        a.put("parent_id", "0");
        a.put("balance", "0");
        accounts.put(a);
        return ok("تم التسجيل بنجاح، يمكنك الدخول الان برقم الحساب " + (id + 1), new JSONObject().put("client_id", String.valueOf(id + 1)));
    }

    private JSONObject resetPassword(Req r) throws JSONException {
        JSONObject a = find(table0("accounts"), "tel", r.p("mobile"));
        if (r.p("mobile").isEmpty() || a == null) throw new Fail("رقم الموبايل غير مسجل لدينا");
        String pass = String.valueOf(100000 + random.nextInt(900000));
        a.put("password", pass);
        JSONObject sms = new JSONObject();
        sms.put("to", a.getString("tel"));
        sms.put("text", "كلمة المرور الجديدة لحسابك في يمن موني: " + pass);
        sms.put("date", now());
        table0("sms").put(sms);
        return ok("تم ارسال كلمة المرور الجديدة الى رقم موبايلك برسالة نصية SMS", "");
    }

    private JSONObject updateRegister(Req r) throws JSONException {
        checkProfile(r, r.account);
        for (String k : new String[] {"name", "name_f", "tel", "email", "notes"}) {
            r.account.put(k, r.p(k));
        }
        return ok("تم تحديث البيانات بنجاح", clientData(r.account));
    }

    /** The checks of register and updateRegister; self = the account being edited (null when registering). */
    private void checkProfile(Req r, JSONObject self) {
        if (r.p("name").isEmpty() || r.p("email").isEmpty()) throw new Fail("من فضلك اكتب الاسم واسم الدخول");
        if (!r.p("tel").matches("\\d{9}")) throw new Fail("رقم الموبايل يجب ان يكون تسعة ارقام");
        JSONObject other = find(table0("accounts"), "email", r.p("email"));
        if (other != null && other != self) throw new Fail("اسم الدخول مستخدم من قبل");
        other = find(table0("accounts"), "tel", r.p("tel"));
        if (other != null && other != self) throw new Fail("رقم الموبايل مسجل لحساب اخر");
    }

    private JSONObject updatePass(Req r) throws JSONException {
        if (!r.account.optString("password").equals(r.p("oldpass"))) throw new Fail("كلمة المرور الحالية غير صحيحة");
        if (r.p("newpass").isEmpty()) throw new Fail("من فضلك اكتب كلمة المرور الجديدة");
        r.account.put("password", r.p("newpass"));
        return ok("تم تغيير كلمة المرور بنجاح", "");
    }

    private JSONObject logout(Req r) throws JSONException {
        JSONArray sessions = table0("sessions");
        for (int i = sessions.length() - 1; i >= 0; i--) {
            if (sessions.getJSONObject(i).getString("client_id").equals(r.account.getString("client_id"))
                    && (r.p("all").equals("1") || sessions.getJSONObject(i).getString("session").equals(r.p("session")))) {
                sessions.remove(i);
            }
        }
        return ok(r.p("all").equals("1") ? "تم تسجيل الخروج من جميع الاجهزة" : "تم تسجيل الخروج", "");
    }

    private JSONObject balance(Req r) throws JSONException {
        String b = r.account.optString("balance", "0");
        return ok("رصيدك: " + b + " ريال", b).put("userbalance", b);
    }

    private JSONObject operations(Req r) throws JSONException {
        List<String> ids = Arrays.asList(r.p("ids").split(","));
        JSONArray all = table0("operations"), res = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (r.p("ids").isEmpty() || ids.contains(all.getJSONObject(i).getString("operation_id"))) {
                res.put(copy(all.getJSONObject(i)));
            }
        }
        return ok("تم جلب البيانات", res);
    }

    /** The ads, and the app's settings as top-level entries (everything but the server's own key and min_version_code). */
    private JSONObject ads(Req r) throws JSONException {
        JSONObject res = ok("تم جلب البيانات", copy(table0("ads")));
        JSONObject settings = settings();
        for (java.util.Iterator<String> it = settings.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("key") && !k.equals("min_version_code")) res.put(k, settings.get(k));
        }
        return res;
    }

    private JSONObject clientData(JSONObject a) throws JSONException {
        JSONObject d = new JSONObject();
        for (String k : new String[] {"client_id", "name", "name_f", "tel", "email", "notes", "path_img"}) {
            d.put(k, a.optString(k));
        }
        return d;
    }

    // ---------------------------------------------------------------- the ledger: operations and money moves

    /**
     * Records an operation of the signed-in agent as the office receives it: checks and lowers the balance by the
     * price, adds a row to "items" (the opitem_* keys the app reads) and a debit to "moves". Throws Fail when the
     * balance is short. Returns the new row (live).
     */
    synchronized JSONObject addItem(Req r, String operationId, java.math.BigDecimal price, Map<String, String> fields)
            throws JSONException {
        JSONObject a = r.account;
        java.math.BigDecimal balance = new java.math.BigDecimal(a.optString("balance", "0"));
        if (price.compareTo(balance) > 0) {
            throw new Fail("رصيدك غير كافي لتنفيذ العملية، رصيدك الحالي: " + balance.toPlainString());
        }
        JSONObject op = find(table0("operations"), "operation_id", operationId);
        JSONArray items = table0("items");
        JSONObject item = new JSONObject();
        item.put("opitem_id", String.valueOf(nextId(items, "opitem_id", 1000)));
        item.put("opitem_client_id", a.getString("client_id"));
        item.put("opitem_operation_id", operationId);
        item.put("operation_name", op == null ? operationId : op.optString("operation_name"));
        item.put("opitem_name_op", item.getString("operation_name"));
        item.put("opitem_price", price.toPlainString());
        item.put("opitem_date_posted", now());
        item.put("opitem_isDone", "0");
        item.put("opitem_isSeen", "0");
        item.put("opitem_runningbyuser", "0");
        for (Map.Entry<String, String> f : fields.entrySet()) {
            item.put(f.getKey().startsWith("opitem_") ? f.getKey() : "opitem_" + f.getKey(), f.getValue());
        }
        items.put(item);
        move(a, price.negate(), item.getString("operation_name") + " رقم " + item.getString("opitem_id"));
        return item;
    }

    /** Adds an amount (negative: a debit) to an account's balance and records it in "moves". */
    synchronized void move(JSONObject account, java.math.BigDecimal amount, String note) throws JSONException {
        java.math.BigDecimal balance = new java.math.BigDecimal(account.optString("balance", "0")).add(amount);
        account.put("balance", balance.toPlainString());
        JSONArray moves = table0("moves");
        JSONObject m = new JSONObject();
        m.put("daily_id", String.valueOf(nextId(moves, "daily_id", 1)));
        m.put("client_id", account.getString("client_id"));
        m.put("daily_toyou", amount.signum() > 0 ? amount.toPlainString() : "0");
        m.put("daily_mustyou", amount.signum() < 0 ? amount.negate().toPlainString() : "0");
        m.put("daily_note", note);
        m.put("daily_date", now());
        m.put("balance", balance.toPlainString());
        moves.put(m);
    }

    static int nextId(JSONArray rows, String key, int first) throws JSONException {
        int max = first - 1;
        for (int i = 0; i < rows.length(); i++) {
            max = Math.max(max, Integer.parseInt(rows.getJSONObject(i).optString(key, "0")));
        }
        return max + 1;
    }

    // ---------------------------------------------------------------- pages

    private String place() {
        JSONArray places = table0("places");
        JSONObject p = find(places, "customer_id", "44");
        return p == null ? "يمن موني" : p.optString("customer_name") + " - " + p.optString("customer_address");
    }

    private String startPage() {
        return html("يمن موني", "<h1>" + esc(place()) + "</h1><p>مرحباً بكم في بوابة الوكلاء</p>"
                + "<p><a href=\"/products\">الخدمات والمنتجات</a></p>");
    }

    private String productsPage() throws JSONException {
        StringBuilder b = new StringBuilder("<h1>الخدمات والمنتجات</h1>");
        JSONArray groups = table0("groups"), ops = table0("operations");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            b.append("<h3>").append(esc(g.optString("group_name"))).append("</h3><ul>");
            for (String id : g.optString("group_ids").split(",")) {
                JSONObject op = find(ops, "operation_id", id);
                if (op != null) b.append("<li>").append(esc(op.optString("operation_name"))).append("</li>");
            }
            b.append("</ul>");
        }
        return html("الخدمات والمنتجات", b.toString());
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html dir=\"rtl\" lang=\"ar\"><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- transport

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            byte[] out;
            String type;
            int status = 200;
            if (ex.getRequestMethod().equals("POST") && path.equals("App/action")) {
                out = action(ex).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else {
                Page page = pages.get(path);
                String html;
                if (page == null) {
                    status = 404;
                    html = html("غير موجود", "<p>الصفحة غير موجودة</p>");
                } else {
                    synchronized (this) {
                        html = page.render(query(ex.getRequestURI().getRawQuery()));
                    }
                }
                out = html.getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** Reads the multipart body: the `text` field into params, the `uploaded_file[]` parts into the uploads folder. */
    private JSONObject action(HttpExchange ex) throws Exception {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ctype);
        if (!ctype.startsWith("multipart/form-data") || !bm.find()) return answer("", "طلب غير صالح", new JSONArray());

        String text = "";
        List<String[]> uploaded = new ArrayList<>();   // {original name, saved name}
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(end, headEnd + 4));
            String name = header(head, "(?:^|[;\\s])name=\"([^\"]*)\"");
            String filename = header(head, "filename=\"([^\"]*)\"");
            if (filename != null) {
                String saved = fileSeq.incrementAndGet() + "_" + filename.replaceAll("[^A-Za-z0-9._-]", "_");
                Files.write(uploads.resolve(saved), data);
                uploaded.add(new String[] {filename, saved});
            } else if ("text".equals(name)) {
                text = new String(data, StandardCharsets.UTF_8);
            }
            pos = next;
        }

        Map<String, String> params = new LinkedHashMap<>();
        for (String item : text.split("&&&")) {
            int eq = item.indexOf('=');
            if (eq > 0) params.put(item.substring(0, eq), item.substring(eq + 1));
        }
        String method = params.containsKey("method") ? params.remove("method") : "";
        return dispatch(method, params, uploaded);
    }

    private synchronized JSONObject dispatch(String method, Map<String, String> params, List<String[]> uploaded) throws JSONException {
        Req r = new Req(method, params, new ArrayList<>());
        JSONObject log = new JSONObject().put("method", method).put("params", new JSONObject(params)).put("date", now());
        JSONArray logFiles = new JSONArray();
        for (String[] f : uploaded) {
            r.files.add(uploads.resolve(f[1]).toString());
            logFiles.put(f[1]);
            table0("files").put(new JSONObject().put("name", f[0]).put("file", f[1])
                    .put("path", uploads.resolve(f[1]).toString()).put("method", method).put("client_id", r.p("client_id")));
        }
        table0("requests").put(log.put("files", logFiles));

        JSONObject settings = settings();
        if (!settings.optString("key").equals(r.p("key"))) return answer("", "مفتاح التطبيق غير صحيح", new JSONArray());
        int version;
        try {
            version = Integer.parseInt(r.p("version_code"));
        } catch (NumberFormatException e) {
            version = 0;
        }
        if (version < settings.optInt("min_version_code", 0)) return answer("", "expiredversion", new JSONArray());
        Handler h = handlers.get(method);
        if (h == null) return answer("", "الخدمة غير متوفرة: " + method, new JSONArray());
        if (!open.contains(method)) {
            JSONObject s = session(r);
            r.account = s == null ? null : find(table0("accounts"), "client_id", s.getString("client_id"));
            if (r.account == null) return answer("", RELOGIN, "no");
        }
        try {
            return h.handle(r);
        } catch (Fail f) {
            return answer("", f.getMessage(), f.data);
        } catch (Exception e) {
            e.printStackTrace();
            return answer("", "خطأ في الخادم: " + e, new JSONArray());
        }
    }

    /** The session row that the request's session and token belong to, or null. */
    private JSONObject session(Req r) throws JSONException {
        String time = r.p("time"), session = r.p("session");
        JSONArray sessions = table0("sessions");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject s = sessions.getJSONObject(i);
            if (!session.isEmpty() && s.getString("session").equals(session)) {
                String scrambled = time.replace("1", "AA").replace("6", "SS").replace("4", "LV");
                return md5(scrambled + s.getString("token") + time + session).equals(r.p("token")) ? s : null;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject ok(String success, Object data) throws JSONException {
        return answer(success, "", data);
    }

    static JSONObject answer(String success, String error, Object data) {
        JSONObject o = new JSONObject();
        put(o, "success", success);
        put(o, "error", error);
        put(o, "data", data);
        return o;
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONArray table0(String name) {
        JSONArray t = state.optJSONArray(name);
        if (t == null) throw new IllegalArgumentException("no table " + name);
        return t;
    }

    /** The first row whose key equals value (login names compared without case), or null. */
    static JSONObject find(JSONArray rows, String key, String value) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && value != null && (key.equals("email") ? row.optString(key).equalsIgnoreCase(value) : row.optString(key).equals(value))) {
                return row;
            }
        }
        return null;
    }

    /** Copies of the rows whose key equals value; all rows when value is "". */
    static JSONArray filter(JSONArray rows, String key, String value) throws JSONException {
        JSONArray res = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (value.isEmpty() || rows.getJSONObject(i).optString(key).equals(value)) res.put(copy(rows.getJSONObject(i)));
        }
        return res;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONArray copy(JSONArray a) {
        try {
            return new JSONArray(a.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String header(String head, String regex) {
        Matcher m = Pattern.compile(regex).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String item : raw.split("&")) {
                int eq = item.indexOf('=');
                if (eq > 0) q.put(item.substring(0, eq), java.net.URLDecoder.decode(item.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
