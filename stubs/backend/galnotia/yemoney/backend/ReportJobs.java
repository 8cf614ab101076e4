package galnotia.yemoney.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's report and list endpoints. Every figure comes from the ledger that the paying endpoints
 * fill (BackendStub.addItem/move): "items" (operations) and "moves" (credits and debits with the running balance).
 */
final class ReportJobs {

    static final int PAGE = 10;   // rows per page of the paged lists
    static final String NO_DATES = "من فضلك اختر التأريخ من والتأريخ الى";

    private ReportJobs() {
    }

    static void register(BackendStub b) {
        b.handlers.put("android/getReport", r -> summary(b, r));
        b.handlers.put("android/getReportDetail", r -> detail(b, r));
        b.handlers.put("android/getReportTransfers", r -> transfers(b, r));
        b.handlers.put("android/getReportMore", r -> services(b, r));
        b.handlers.put("android/getReportChart", r -> chart(b, r));
        b.handlers.put("android/getMyPrcnts", r -> commissions(b, r));
        b.handlers.put("android/getDataDaily", r -> daily(b, r));
        b.handlers.put("android/getDataPaids", r -> paids(b, r));
        b.handlers.put("android/getMeClients", r -> clients(b, r));
        b.handlers.put("android/mngrClient", r -> manage(b, r));
        b.handlers.put("android/addSim", r -> addSims(b, r));
        b.handlers.put("android/getSimArgam", r -> sims(b, r));
        b.handlers.put("android/getSimBagat", r -> simStock(b, r));
        b.handlers.put("android/getLocations", r -> locations(b, r));
        // the print links of the journal (type=daily) and the deposits (type=paids); OperationJobs (registered
        // before) serves the operations' receipts, those without a type
        BackendStub.Page receipt = b.pages.get("App/printsends");
        b.pages.put("App/printsends", q -> q.getOrDefault("type", "").isEmpty() ? receipt.render(q) : voucherPage(b, q));
    }

    // ---------------------------------------------------------------- reports (ReportActivity)

    /** The account a report is about: the signed-in agent, or the branch `childid` of a manager. */
    private static JSONObject subject(BackendStub b, BackendStub.Req r) throws JSONException {
        if (r.p("childid").isEmpty()) return r.account;
        return child(b, r, r.p("childid"));
    }

    /** A sub-client (branch or point) of the signed-in manager, or Fail. */
    private static JSONObject child(BackendStub b, BackendStub.Req r, String id) throws JSONException {
        JSONObject c = BackendStub.find(b.table0("accounts"), "client_id", id);
        if (c == null || !c.optString("parent_id").equals(r.account.getString("client_id"))) {
            throw new BackendStub.Fail("الحساب " + id + " ليس من نقاطك او فروعك");
        }
        return c;
    }

    private static String day(String dateTime) {
        return dateTime.length() >= 10 ? dateTime.substring(0, 10) : dateTime;
    }

    /** The checked period {from, to} given by two request params. */
    private static String[] period(BackendStub.Req r, String fromKey, String toKey) {
        String from = r.p(fromKey), to = r.p(toKey);
        if (!from.matches("\\d{4}-\\d{2}-\\d{2}") || !to.matches("\\d{4}-\\d{2}-\\d{2}")) throw new BackendStub.Fail(NO_DATES);
        if (from.compareTo(to) > 0) throw new BackendStub.Fail("التأريخ من يجب ان يكون قبل التأريخ الى");
        return new String[] {from, to};
    }

    private static boolean within(String dateTime, String[] period) {
        String d = day(dateTime);
        return d.compareTo(period[0]) >= 0 && d.compareTo(period[1]) <= 0;
    }

    private static BigDecimal num(JSONObject row, String key) {
        String v = row.optString(key);
        return v.isEmpty() ? BigDecimal.ZERO : new BigDecimal(v);
    }

    private static List<JSONObject> rows(BackendStub b, String table, String key, String clientId) throws JSONException {
        JSONArray all = b.table0(table);
        List<JSONObject> res = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString(key).equals(clientId)) res.add(all.getJSONObject(i));
        }
        return res;
    }

    private static List<JSONObject> moves(BackendStub b, JSONObject account) throws JSONException {
        return rows(b, "moves", "client_id", account.getString("client_id"));
    }

    private static List<JSONObject> items(BackendStub b, JSONObject account) throws JSONException {
        return rows(b, "items", "opitem_client_id", account.getString("client_id"));
    }

    /** A statement row {date, payan, balance (the amount), toto ("1" credit, else debit)}. */
    private static JSONObject line(String date, String payan, BigDecimal amount, boolean credit) throws JSONException {
        return new JSONObject().put("date", date).put("payan", payan).put("balance", amount.abs().toPlainString())
                .put("toto", credit ? "1" : "0");
    }

    /** android/getReport: the totals of the account's debits and credits, and its balance (HTML). */
    private static JSONObject summary(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject a = subject(b, r);
        BigDecimal must = BigDecimal.ZERO, paid = BigDecimal.ZERO;
        for (JSONObject m : moves(b, a)) {
            must = must.add(num(m, "daily_mustyou"));
            paid = paid.add(num(m, "daily_toyou"));
        }
        JSONObject d = new JSONObject();
        d.put("summust", "اجمالي المبالغ عليكم: <b>" + must.toPlainString() + "</b> ريال");
        d.put("sumpaids", "اجمالي المبالغ لكم: <b>" + paid.toPlainString() + "</b> ريال<br/>الرصيد الحالي: <b>"
                + a.optString("balance", "0") + "</b> ريال");
        return BackendStub.ok("الحساب الختامي: " + a.optString("name"), d);
    }

    /** android/getReportDetail: the balance brought forward to datefrom, then every move of the period. */
    private static JSONObject detail(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject a = subject(b, r);
        String[] period = period(r, "datefrom", "dateto");
        List<JSONObject> moves = moves(b, a);
        BigDecimal opening = new BigDecimal(a.optString("balance", "0"));
        for (JSONObject m : moves) {
            if (day(m.getString("daily_date")).compareTo(period[0]) >= 0) {
                opening = opening.subtract(num(m, "daily_toyou")).add(num(m, "daily_mustyou"));
            }
        }
        JSONArray data = new JSONArray();
        data.put(line("حتى " + period[0], "رصيد سابق", opening, opening.signum() >= 0));
        for (JSONObject m : moves) {
            if (!within(m.getString("daily_date"), period)) continue;
            boolean credit = num(m, "daily_toyou").signum() > 0;
            data.put(line(day(m.getString("daily_date")), m.optString("daily_note"),
                    num(m, credit ? "daily_toyou" : "daily_mustyou"), credit));
        }
        return BackendStub.ok("كشف حساب " + a.optString("name"), data);
    }

    /** A voucher row {date, sanad, amount, payan, toto} of the transfers and services statements. */
    private static JSONObject voucher(String date, String sanad, BigDecimal amount, String payan, boolean credit)
            throws JSONException {
        return new JSONObject().put("date", day(date)).put("sanad", sanad).put("amount", amount.toPlainString())
                .put("payan", payan).put("toto", credit ? "1" : "0");
    }

    /**
     * Whether a move is an operation's: its price ("<operation> رقم <id>", BackendStub.addItem) or its refund when
     * deleted ("استرجاع مبلغ <operation> رقم <id>").
     */
    private static boolean ofOperation(BackendStub b, String note) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:استرجاع مبلغ )?(.+) رقم \\d+").matcher(note);
        return m.matches() && (m.group(1).matches("\\d+") || BackendStub.find(b.table0("operations"), "operation_name", m.group(1)) != null);
    }

    /** android/getReportTransfers: the period's money moved to and from other accounts (the moves of no operation). */
    private static JSONObject transfers(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject a = subject(b, r);
        String[] period = period(r, "datefrom", "dateto");
        JSONArray data = new JSONArray();
        for (JSONObject m : moves(b, a)) {
            if (!within(m.getString("daily_date"), period) || ofOperation(b, m.optString("daily_note"))) continue;
            boolean credit = num(m, "daily_toyou").signum() > 0;
            data.put(voucher(m.getString("daily_date"), m.getString("daily_id"),
                    num(m, credit ? "daily_toyou" : "daily_mustyou"), m.optString("daily_note"), credit));
        }
        return BackendStub.ok("كشف التحويلات", data);
    }

    /** android/getReportMore: the period's operations of the chosen services (opids; all when none is chosen). */
    private static JSONObject services(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject a = subject(b, r);
        String[] period = period(r, "datefrom", "dateto");
        List<String> opids = Arrays.asList(r.p("opids").split(","));
        JSONArray data = new JSONArray();
        for (JSONObject item : items(b, a)) {
            if (!within(item.getString("opitem_date_posted"), period)) continue;
            if (!r.p("opids").isEmpty() && !opids.contains(item.optString("opitem_operation_id"))) continue;
            String number = tel(item);
            data.put(voucher(item.getString("opitem_date_posted"), item.getString("opitem_id"), num(item, "opitem_price"),
                    item.optString("operation_name") + (number.isEmpty() ? "" : " - " + number), false));
        }
        return BackendStub.ok("كشف الخدمات", data);
    }

    private static String tel(JSONObject item) {
        return item.optString("opitem_tel", item.optString("opitem_mobile"));
    }

    static final String[] NETWORKS = {"mobile", "saba", "mtn", "why", "line", "adsl"};

    /**
     * The network column a payment counts in, null for operations of no network. SadadActivity sends the service as
     * metag (yem, mtn, saba, why, line, adsl) and the kind as secmetag ("gomla" = wholesale, the "j" columns); the
     * generic form's operations map as OperationActivity.billSms codes them (101 Yemen Mobile, 145 MTN, 279 SabaFon,
     * 114 ADSL, 117 landline, 126 by the number's prefix) and 180 is Y's packages.
     */
    private static String network(JSONObject item) {
        String metag = item.optString("opitem_metag");
        if (!metag.isEmpty()) {
            String n = metag.equals("yem") ? "mobile" : metag;
            if (!Arrays.asList(NETWORKS).contains(n)) return null;
            boolean wholesale = item.optString("opitem_secmetag").equals("gomla") && Arrays.asList("mobile", "mtn", "saba").contains(n);
            return wholesale ? n + "j" : n;
        }
        switch (item.optString("opitem_operation_id")) {
            case "101": return "mobile";
            case "145": return "mtn";
            case "279": return "saba";
            case "180": return "why";
            case "114": return "adsl";
            case "117": return "line";
            case "126":
                String t = tel(item);
                return t.startsWith("77") ? "mobile" : t.startsWith("71") ? "saba" : t.startsWith("73") ? "mtn" : t.startsWith("70") ? "why" : null;
            default: return null;
        }
    }

    /** Sums of an account's payments of the period per network column. */
    private static Map<String, BigDecimal> sums(BackendStub b, JSONObject a, String[] period) throws JSONException {
        Map<String, BigDecimal> s = new LinkedHashMap<>();
        for (String n : new String[] {"mobile", "saba", "mtn", "why", "line", "adsl", "mobilej", "sabaj", "mtnj"}) {
            s.put(n, BigDecimal.ZERO);
        }
        for (JSONObject item : items(b, a)) {
            String n = network(item);
            if (n != null && within(item.getString("opitem_date_posted"), period)) s.put(n, s.get(n).add(num(item, "opitem_price")));
        }
        return s;
    }

    /** android/getReportChart: action=chart the agent's payments per network, chart1 those of the agent and each branch. */
    private static JSONObject chart(BackendStub b, BackendStub.Req r) throws JSONException {
        String[] period = period(r, "df", "dt");
        JSONArray data = new JSONArray();
        if (r.p("action").equals("chart")) {
            Map<String, BigDecimal> s = sums(b, r.account, period);
            BigDecimal all = BigDecimal.ZERO;
            JSONObject row = new JSONObject();
            for (String n : NETWORKS) {
                BigDecimal v = n.equals("line") || n.equals("adsl") || n.equals("why") ? s.get(n) : s.get(n).add(s.get(n + "j"));
                row.put(n.equals("line") || n.equals("adsl") ? n : "all" + n, v.toPlainString());
                all = all.add(v);
            }
            if (all.signum() > 0) data.put(row);
            return BackendStub.ok("التسديدات حسب الشبكة", data);
        }
        if (!r.p("action").equals("chart1")) throw new BackendStub.Fail("طلب غير صالح");
        List<JSONObject> accounts = new ArrayList<>();
        accounts.add(r.account);
        accounts.addAll(rows(b, "accounts", "parent_id", r.account.getString("client_id")));
        for (JSONObject a : accounts) {
            Map<String, BigDecimal> s = sums(b, a, period);
            BigDecimal all = BigDecimal.ZERO;
            JSONObject row = new JSONObject().put("name", a.optString("name_f"));
            for (Map.Entry<String, BigDecimal> e : s.entrySet()) {
                row.put(e.getKey(), e.getValue().toPlainString());
                all = all.add(e.getValue());
            }
            data.put(row.put("allsum", all.toPlainString()));
        }
        return BackendStub.ok("تسديدات الفروع والنقاط", data);
    }

    /** The printable voucher of a move of the signed-in agent cid: type=daily any move, type=paids a credit. */
    private static String voucherPage(BackendStub b, Map<String, String> q) throws JSONException {
        String cid = q.getOrDefault("cid", ""), id = q.getOrDefault("id", "");
        boolean signed = false;
        for (JSONObject s : rows(b, "sessions", "client_id", cid)) {
            signed |= BackendStub.md5(q.getOrDefault("key", "") + s.getString("token") + id).equals(q.getOrDefault("token", ""));
        }
        if (!signed) return BackendStub.html("غير مصرح", "<p>رابط السند غير صالح، يتوجب عليك الدخول مرة اخرى</p>");
        JSONObject m = BackendStub.find(b.table0("moves"), "daily_id", id);
        boolean credit = m != null && num(m, "daily_toyou").signum() > 0;
        if (m == null || !m.getString("client_id").equals(cid) || q.get("type").equals("paids") && !credit
                || !q.get("type").equals("paids") && !q.get("type").equals("daily")) {
            return BackendStub.html("غير موجود", "<p>السند غير موجود</p>");
        }
        JSONObject a = BackendStub.find(b.table0("accounts"), "client_id", cid);
        String title = (credit ? "سند قيد دائن رقم " : "سند قيد مدين رقم ") + id;
        String[][] lines = {{"التاريخ", m.getString("daily_date")}, {"الحساب", cid + " " + a.optString("name")},
                {credit ? "لكم" : "عليكم", m.getString(credit ? "daily_toyou" : "daily_mustyou") + " ريال"},
                {"البيان", m.optString("daily_note")}, {"الرصيد بعد القيد", m.optString("balance") + " ريال"}};
        StringBuilder html = new StringBuilder("<h3>").append(title).append("</h3><table>");
        for (String[] l : lines) html.append("<tr><th>").append(l[0]).append("</th><td>").append(BackendStub.esc(l[1])).append("</td></tr>");
        return BackendStub.html(title, html.append("</table>").toString());
    }

    // ---------------------------------------------------------------- paged lists

    /** The page of rows (newest first) whose id is below lastid, mapped to the keys a screen reads. */
    private interface RowMap {
        JSONObject map(JSONObject row) throws JSONException;
    }

    private static JSONObject page(BackendStub.Req r, List<JSONObject> rows, String idKey, RowMap map) throws JSONException {
        String last = r.p("lastid");
        JSONArray data = new JSONArray();
        for (int i = rows.size() - 1; i >= 0 && data.length() < PAGE; i--) {
            if (last.isEmpty() || Long.parseLong(rows.get(i).getString(idKey)) < Long.parseLong(last)) {
                data.put(map.map(rows.get(i)));
            }
        }
        return BackendStub.ok("تم جلب البيانات", data);
    }

    /** android/getDataDaily: the agent's journal, each credit or debit (DailyListAdapter's keys). */
    private static JSONObject daily(BackendStub b, BackendStub.Req r) throws JSONException {
        return page(r, moves(b, r.account), "daily_id", m -> {
            JSONObject row = new JSONObject();
            for (String k : new String[] {"daily_id", "daily_toyou", "daily_mustyou", "daily_note", "daily_date"}) {
                row.put(k, m.optString(k));
            }
            return row;
        });
    }

    /** android/getDataPaids: the amounts paid into the agent's account (the journal's credits). */
    private static JSONObject paids(BackendStub b, BackendStub.Req r) throws JSONException {
        List<JSONObject> credits = new ArrayList<>();
        for (JSONObject m : moves(b, r.account)) {
            if (num(m, "daily_toyou").signum() > 0) credits.add(m);
        }
        return page(r, credits, "daily_id", m -> new JSONObject().put("paids_id", m.getString("daily_id"))
                .put("paids_amount", m.getString("daily_toyou")).put("paids_note", m.optString("daily_note"))
                .put("paids_date", m.getString("daily_date")));
    }

    /** android/getMyPrcnts: the commission earned on each operation whose service pays one (seed "commissions"). */
    private static JSONObject commissions(BackendStub b, BackendStub.Req r) throws JSONException {
        List<JSONObject> paying = new ArrayList<>();
        for (JSONObject item : items(b, r.account)) {
            if (BackendStub.find(b.table0("commissions"), "operation_id", item.optString("opitem_operation_id")) != null) {
                paying.add(item);
            }
        }
        return page(r, paying, "opitem_id", item -> {
            String rate = BackendStub.find(b.table0("commissions"), "operation_id", item.getString("opitem_operation_id"))
                    .getString("prcnt");
            BigDecimal value = num(item, "opitem_price").multiply(new BigDecimal(rate)).divide(new BigDecimal(100));
            return new JSONObject().put("id", item.getString("opitem_id")).put("operation_name", item.optString("operation_name"))
                    .put("opitem_price", item.optString("opitem_price")).put("prcnt", rate)
                    .put("prcnt_amount", value.stripTrailingZeros().toPlainString())
                    .put("opitem_date_posted", item.optString("opitem_date_posted"));
        });
    }

    // ---------------------------------------------------------------- a manager's clients (ClientsActivity)

    private static void requireManager(BackendStub.Req r) {
        if (!r.account.optString("ismngr").equals("1")) throw new BackendStub.Fail("هذه الخدمة متاحة للمدراء فقط");
    }

    /** android/getMeClients: the manager's branches and points matching txtsearch (id, name, trade name, mobile). */
    private static JSONObject clients(BackendStub b, BackendStub.Req r) throws JSONException {
        String q = r.p("txtsearch");
        JSONArray data = new JSONArray();
        for (JSONObject c : rows(b, "accounts", "parent_id", r.account.getString("client_id"))) {
            if (!q.isEmpty() && !(c.getString("client_id") + " " + c.optString("name") + " " + c.optString("name_f") + " "
                    + c.optString("tel")).contains(q)) continue;
            JSONObject row = new JSONObject();
            for (String k : new String[] {"client_id", "name", "name_f", "tel", "email", "notes", "path_img", "active"}) {
                row.put(k, c.optString(k));
            }
            data.put(row.put("device_number", String.join(",", devices(b, c))));
        }
        return BackendStub.ok("تم جلب البيانات", data);
    }

    /** The device numbers allowed for an account (AccountJobs' "devices"). */
    private static List<String> devices(BackendStub b, JSONObject account) throws JSONException {
        List<String> nums = new ArrayList<>();
        for (JSONObject d : rows(b, "devices", "client_id", account.getString("client_id"))) nums.add(d.getString("num"));
        return nums;
    }

    /** android/mngrClient: act / unact / rstpass / setdevice on a branch (childid), delsimnums on the SIM stock. */
    private static JSONObject manage(BackendStub b, BackendStub.Req r) throws JSONException {
        requireManager(r);
        if (r.p("act").equals("delsimnums")) return deleteSims(b, r);
        JSONObject c = child(b, r, r.p("childid"));
        String name = c.optString("name");
        switch (r.p("act")) {
            case "act":
                c.put("active", "1");
                return BackendStub.ok("تم تفعيل حساب " + name, "");
            case "unact":
                c.put("active", "0");
                JSONArray sessions = b.table0("sessions");
                for (int i = sessions.length() - 1; i >= 0; i--) {
                    if (sessions.getJSONObject(i).getString("client_id").equals(c.getString("client_id"))) sessions.remove(i);
                }
                return BackendStub.ok("تم ايقاف حساب " + name, "");
            case "rstpass":
                String pass = String.valueOf(100000 + new java.security.SecureRandom().nextInt(900000));
                c.put("password", pass);
                b.table0("sms").put(new JSONObject().put("to", c.getString("tel"))
                        .put("text", "كلمة المرور الجديدة لحسابك في يمن موني: " + pass).put("date", BackendStub.now()));
                return BackendStub.ok("تم اعادة تعيين كلمة مرور " + name + " وارسالها الى موبايله " + c.getString("tel"), "");
            case "setdevice":   // allows the device the branch last signed in from
                JSONObject last = null;
                for (JSONObject s : rows(b, "sessions", "client_id", c.getString("client_id"))) last = s;
                if (last == null || last.optString("device_number").isEmpty()) {
                    throw new BackendStub.Fail("لم يسجل " + name + " الدخول من اي جهاز بعد");
                }
                String dv = last.getString("device_number");
                if (devices(b, c).contains(dv)) throw new BackendStub.Fail("الجهاز " + dv + " مصرح لحساب " + name + " من قبل");
                b.table0("devices").put(new JSONObject().put("client_id", c.getString("client_id")).put("num", dv)
                        .put("date", BackendStub.now()));
                return BackendStub.ok("تم تعيين الجهاز " + dv + " لحساب " + name, "");
            default:
                throw new BackendStub.Fail("طلب غير صالح");
        }
    }

    // ---------------------------------------------------------------- SIM stock (SimActivity)

    /** The accounts whose SIM stock the manager sees: itself and its branches, or the one branch childid. */
    private static List<String> stockOwners(BackendStub b, BackendStub.Req r) throws JSONException {
        if (!r.p("childid").isEmpty()) return Arrays.asList(child(b, r, r.p("childid")).getString("client_id"));
        List<String> ids = new ArrayList<>();
        ids.add(r.account.getString("client_id"));
        for (JSONObject c : rows(b, "accounts", "parent_id", r.account.getString("client_id"))) ids.add(c.getString("client_id"));
        return ids;
    }

    private static String ownerName(BackendStub b, String clientId) {
        JSONObject a = BackendStub.find(b.table0("accounts"), "client_id", clientId);
        return a == null ? clientId : a.optString("name_f");
    }

    /** android/addSim: numbers frmsim..tosim and those listed in txtsim go to the stock of childid (or the manager). */
    private static JSONObject addSims(BackendStub b, BackendStub.Req r) throws JSONException {
        requireManager(r);
        String owner = r.p("childid").isEmpty() ? r.account.getString("client_id") : child(b, r, r.p("childid")).getString("client_id");
        List<String> numbers = new ArrayList<>();
        if (!r.p("frmsim").isEmpty() || !r.p("tosim").isEmpty()) {
            if (!r.p("frmsim").matches("\\d{1,15}") || !r.p("tosim").matches("\\d{1,15}")) throw new BackendStub.Fail("البيانات المطلوبة غير صحيحة");
            long from = Long.parseLong(r.p("frmsim")), to = Long.parseLong(r.p("tosim"));
            if (to < from || to - from >= 1000) throw new BackendStub.Fail("المدى من رقم الى رقم غير صحيح (الحد 1000 شريحة)");
            for (long n = from; n <= to; n++) numbers.add(String.valueOf(n));
        }
        for (String n : r.p("txtsim").split("[\\s,]+")) {
            if (n.isEmpty()) continue;
            if (!n.matches("\\d+")) throw new BackendStub.Fail("رقم الشريحة غير صحيح: " + n);
            numbers.add(n);
        }
        BigDecimal price;
        try {
            price = new BigDecimal(r.p("simprice"));
        } catch (NumberFormatException e) {
            throw new BackendStub.Fail("سعر الشريحة مطلوب");
        }
        JSONArray sims = b.table0("sims");
        int added = 0;
        for (String n : numbers) {
            if (BackendStub.find(sims, "simlist_number", n) != null) continue;
            sims.put(new JSONObject().put("simlist_id", String.valueOf(BackendStub.nextId(sims, "simlist_id", 1)))
                    .put("simlist_client_id", owner).put("simlist_number", n).put("simlist_price", price.toPlainString())
                    .put("simlist_active", "0").put("simlist_date", BackendStub.now()));
            added++;
        }
        if (added == 0) throw new BackendStub.Fail("الارقام موجودة مسبقاً في المخزون");
        return BackendStub.ok("تمت اضافة " + added + " شريحة الى مخزون " + ownerName(b, owner), "");
    }

    /** android/getSimArgam: the SIM numbers of the stock, all or by status ("0" not sold, "1" sold). */
    private static JSONObject sims(BackendStub b, BackendStub.Req r) throws JSONException {
        requireManager(r);
        List<String> owners = stockOwners(b, r);
        JSONArray sims = b.table0("sims"), data = new JSONArray();
        for (int i = 0; i < sims.length(); i++) {
            JSONObject s = sims.getJSONObject(i);
            if (!owners.contains(s.getString("simlist_client_id"))) continue;
            if (!r.p("status").isEmpty() && !s.getString("simlist_active").equals(r.p("status"))) continue;
            data.put(new JSONObject().put("simlist_id", s.getString("simlist_id")).put("name", ownerName(b, s.getString("simlist_client_id")))
                    .put("simlist_number", s.getString("simlist_number")).put("simlist_active", s.getString("simlist_active")));
        }
        return BackendStub.ok("تم جلب البيانات", data);
    }

    /** android/getSimBagat: per account, the count and the total price of its unsold SIMs. */
    private static JSONObject simStock(BackendStub b, BackendStub.Req r) throws JSONException {
        requireManager(r);
        JSONArray sims = b.table0("sims"), data = new JSONArray();
        for (String owner : stockOwners(b, r)) {
            int qty = 0;
            BigDecimal sum = BigDecimal.ZERO;
            for (int i = 0; i < sims.length(); i++) {
                JSONObject s = sims.getJSONObject(i);
                if (s.getString("simlist_client_id").equals(owner) && s.getString("simlist_active").equals("0")) {
                    qty++;
                    sum = sum.add(num(s, "simlist_price"));
                }
            }
            if (qty > 0) {
                data.put(new JSONObject().put("name", ownerName(b, owner)).put("simtbl_qty", String.valueOf(qty))
                        .put("simtbl_sumprice", sum.toPlainString()));
            }
        }
        return BackendStub.ok("تم جلب البيانات", data);
    }

    private static JSONObject deleteSims(BackendStub b, BackendStub.Req r) throws JSONException {
        List<String> owners = stockOwners(b, r), ids = Arrays.asList(r.p("nums").split(","));
        JSONArray sims = b.table0("sims");
        int deleted = 0;
        for (int i = sims.length() - 1; i >= 0; i--) {
            JSONObject s = sims.getJSONObject(i);
            if (ids.contains(s.getString("simlist_id")) && owners.contains(s.getString("simlist_client_id"))) {
                sims.remove(i);
                deleted++;
            }
        }
        if (deleted == 0) throw new BackendStub.Fail("قم بتحديد الارقام التي تريد حذفها");
        return BackendStub.ok("تم حذف " + deleted + " رقم من المخزون", "");
    }

    // ---------------------------------------------------------------- the map (MapsActivity)

    /** android/getLocations: the active agents whose place is known (seed "locations"). */
    private static JSONObject locations(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONArray places = b.table0("locations"), data = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            JSONObject a = BackendStub.find(b.table0("accounts"), "client_id", p.getString("client_id"));
            if (a == null || !a.optString("active").equals("1")) continue;
            data.put(new JSONObject().put("id", a.getString("client_id")).put("latitude", p.getString("latitude"))
                    .put("longitude", p.getString("longitude")).put("name_f", a.optString("name_f")));
        }
        return BackendStub.ok("تم جلب البيانات", data);
    }
}
