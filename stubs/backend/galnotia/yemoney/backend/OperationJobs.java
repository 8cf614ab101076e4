package galnotia.yemoney.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in's operation endpoints. An operation is a row of "items" (BackendStub.addItem), its chat
 * the rows of "msgs" whose msg_post_id is its opitem_id. The office's rule is in the seed settings: an operation that is
 * not done yet is done once it is office_done_seconds old (see office()); the office's own actions are the pages
 * office/cancel?id= and office/reply?id=&text=.
 */
final class OperationJobs {

    /** The details a form sends: {form field, request param, row key}; an edit changes these and nothing else. */
    private static final String[][] DETAILS = {
            {"tel", "tel", "opitem_tel"}, {"name_c", "name_c", "opitem_name"}, {"number_reg", "number_reg", "opitem_number_reg"},
            {"number_sim", "number_sim", "opitem_number_sim"}, {"txt_notes", "txt_notes", "opitem_notes"},
            {"sender", "sender", "opitem_sender"}, {"receiver", "receiver", "opitem_receiver"}, {"address", "address", "opitem_address"},
            {"transname", "transname", "opitem_transname"}, {"typeoperation", "typeoperation", "opitem_typeoperation"},
            {"typetarif", "typetarif", "opitem_tarif_id"}};

    /** Row keys the app's screens require, with the value they have when an operation has none. */
    private static final String[][] DEFAULTS = {
            {"opitem_name", ""}, {"opitem_tel", ""}, {"opitem_number_reg", ""}, {"opitem_number_sim", ""}, {"opitem_notes", ""},
            {"opitem_sender", ""}, {"opitem_receiver", ""}, {"opitem_address", ""}, {"opitem_transno", ""}, {"opitem_transname", ""},
            {"opitem_typeoperation", ""}, {"opitem_tarif_id", ""}, {"opitem_anothersum", "0"}, {"opitem_path_img", ""},
            {"opitem_date_issue", "0000-00-00"}, {"opitem_date_bd", "0000-00-00"}, {"opitem_date_done", ""}};

    private OperationJobs() {
    }

    static void register(BackendStub b) {
        b.handlers.put("android/addEditOp", r -> addEdit(b, r));
        b.handlers.put("android/getData", r -> data(b, r));
        b.handlers.put("android/getFields", r -> {
            JSONObject op = BackendStub.find(b.table0("operations"), "operation_id", r.p("operation_id"));
            if (op == null) throw new BackendStub.Fail("العملية غير موجودة");
            return BackendStub.ok("تم جلب البيانات", new JSONObject().put("operation_id", op.getString("operation_id"))
                    .put("operation_name", op.getString("operation_name")).put("operation_fields", op.getString("operation_fields")));
        });
        b.handlers.put("android/checkStatus", r -> check(b, r));
        b.handlers.put("android/delete", r -> delete(b, r));
        b.handlers.put("android/getPercent", r -> {
            JSONObject row = BackendStub.find(b.table0("percents"), "prfx", r.p("prfx"));
            if (row == null) throw new BackendStub.Fail("لا توجد عمولة على هذه الخدمة");
            BigDecimal amount = amount(r.p("price")), fee = fee(amount, row);
            return BackendStub.ok("تم حساب العمولة", "عمولة الخدمة " + row.getString("percent") + "%: " + plain(fee)
                    + " ريال، سيتم خصم " + plain(amount.add(fee)) + " ريال من رصيدك");
        });
        b.handlers.put("android/getSimNumbers", r -> {
            JSONArray data = new JSONArray();
            for (JSONObject s : simStock(b, r)) {
                if (s.getString("simlist_number").contains(r.p("numbersim"))) {
                    data.put(new JSONObject().put("simlist_id", s.getString("simlist_id")).put("simlist_number", s.getString("simlist_number")));
                }
            }
            if (data.length() == 0) throw new BackendStub.Fail("لا توجد شرائح مطابقة في مخزونك");
            return BackendStub.ok("تم جلب البيانات", data);
        });
        b.list("android/getwhymax", "why_offers");
        b.handlers.put("android/getTransportPrice", r -> {
            List<JSONObject> trips = trips(b, r.p("cityfrom"), r.p("cityto"), r.p("transp"), time(r.p("ticketdate")));
            JSONObject t = trips.get(0);
            String route = "سعر التذكرة " + route(b, t) + ": ";
            switch (r.p("agetype")) {
                case "1":
                    return BackendStub.ok("تم جلب البيانات", route + "صغير " + t.getString("price_small") + " ريال");
                case "2":
                    return BackendStub.ok("تم جلب البيانات", route + "كبير " + t.getString("price") + " ريال");
                default:
                    return BackendStub.ok("تم جلب البيانات", route + "كبير " + t.getString("price") + " ريال، صغير "
                            + t.getString("price_small") + " ريال");
            }
        });
        b.handlers.put("android/getAvailTime", r -> {
            if (r.p("ticketdate").isEmpty()) throw new BackendStub.Fail("من فضلك اختر تاريخ السفر");
            JSONArray data = new JSONArray();
            for (JSONObject t : trips(b, r.p("cityfrom"), r.p("cityto"), r.p("transp"), "")) {
                data.put(new JSONObject().put("time", t.getString("time")));
            }
            return BackendStub.ok("تم جلب البيانات", data);
        });
        b.handlers.put("android/getMsgs", r -> messages(b, r));
        b.handlers.put("android/addMsg", r -> {
            JSONObject item = item(b, r, r.p("opitem_id"));
            if (r.p("msg_text").isEmpty()) throw new BackendStub.Fail("من فضلك اكتب الرسالة");
            String me = r.account.getString("client_id");
            JSONObject m = message(b, item, r.p("msg_text"), "c_" + me, me, "28");
            return BackendStub.ok("تم ارسال الرسالة", new JSONObject().put("msg_id", m.getString("msg_id"))
                    .put("msg_date_posted", m.getString("msg_date_posted")));
        });
        b.handlers.put("android/setMsgSeen", r -> {
            JSONObject item = item(b, r, r.p("opitem_id"));
            JSONArray msgs = b.table0("msgs");
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.getJSONObject(i);
                if (m.getString("msg_post_id").equals(item.getString("opitem_id")) && !m.getString("type").startsWith("c_")) {
                    m.put("isseen", "1");
                }
            }
            return BackendStub.ok("تم", "");
        });
        b.handlers.put("android/delMsg", r -> {
            JSONArray msgs = b.table0("msgs");
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.getJSONObject(i);
                if (!m.getString("msg_id").equals(r.p("msg_id"))) continue;
                if (!m.getString("type").equals("c_" + r.account.getString("client_id"))) {
                    throw new BackendStub.Fail("لا يمكنك حذف رسائل الادارة");
                }
                msgs.remove(i);
                return BackendStub.ok("تم حذف الرسالة", "");
            }
            throw new BackendStub.Fail("الرسالة غير موجودة");
        });
        b.pages.put("App/printsends", q -> receipt(b, q));
        b.pages.put("office/cancel", q -> {
            JSONObject item = BackendStub.find(b.table0("items"), "opitem_id", q.getOrDefault("id", ""));
            if (item == null) return BackendStub.html("غير موجود", "<p>العملية غير موجودة</p>");
            item.put("opitem_isSeen", "1");
            return BackendStub.html("تم", "<p>تم الغاء العملية رقم " + BackendStub.esc(item.getString("opitem_id")) + "</p>");
        });
        b.pages.put("office/reply", q -> {
            JSONObject item = BackendStub.find(b.table0("items"), "opitem_id", q.getOrDefault("id", ""));
            if (item == null) return BackendStub.html("غير موجود", "<p>العملية غير موجودة</p>");
            JSONArray msgs = b.table0("msgs");   // the office read the agent's messages of it before replying
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.getJSONObject(i);
                if (m.getString("msg_post_id").equals(item.getString("opitem_id")) && m.getString("type").startsWith("c_")) m.put("isseen", "1");
            }
            message(b, item, q.getOrDefault("text", ""), "a_28", "28", item.getString("opitem_client_id"));
            return BackendStub.html("تم", "<p>تم ارسال الرد</p>");
        });
    }

    // ---------------------------------------------------------------- the office's rule

    /**
     * The office's rule (seed settings office_done_seconds): every operation not done yet, cancelled ones too, is done
     * once it is that many seconds old. Applied whenever operations are read or changed, so that all see the same state.
     */
    static void office(BackendStub b) throws JSONException {
        String limit = b.settings().optString("office_done_seconds");
        if (limit.isEmpty()) return;
        JSONArray items = b.table0("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.optString("opitem_isDone").equals("1") && age(item) >= Long.parseLong(limit)) {
                item.put("opitem_isDone", "1").put("opitem_isSeen", "0").put("opitem_runningbyuser", "0")
                        .put("opitem_date_done", BackendStub.now());
            }
        }
    }

    private static long age(JSONObject item) {
        try {
            long posted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(item.optString("opitem_date_posted")).getTime();
            return (System.currentTimeMillis() - posted) / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    private static boolean done(JSONObject item) {
        return item.optString("opitem_isDone").equals("1");
    }

    private static boolean running(JSONObject item) {
        return !done(item) && !item.optString("opitem_runningbyuser", "0").equals("0");
    }

    private static String state(JSONObject item) {
        if (done(item)) return "جاهزة، تم التنفيذ في " + item.optString("opitem_date_done");
        if (item.optString("opitem_isSeen").equals("1")) return "ملغية من قبل الادارة";
        if (running(item)) return "قيد التنفيذ لدى الادارة";
        return "غير جاهزة بعد، في انتظار الادارة";
    }

    // ---------------------------------------------------------------- reading operations

    /** The account whose operations are asked for: the signed-in agent, or the branch childid of a manager. */
    private static JSONObject subject(BackendStub b, BackendStub.Req r) throws JSONException {
        if (r.p("childid").isEmpty()) return r.account;
        JSONObject c = BackendStub.find(b.table0("accounts"), "client_id", r.p("childid"));
        if (c == null || !c.optString("parent_id").equals(r.account.getString("client_id"))) {
            throw new BackendStub.Fail("الحساب " + r.p("childid") + " ليس من نقاطك او فروعك");
        }
        return c;
    }

    /** An operation the signed-in account may see (its own or a branch's), after the office's rule. */
    private static JSONObject item(BackendStub b, BackendStub.Req r, String id) throws JSONException {
        office(b);
        JSONObject item = BackendStub.find(b.table0("items"), "opitem_id", id);
        if (item != null) {
            JSONObject owner = BackendStub.find(b.table0("accounts"), "client_id", item.getString("opitem_client_id"));
            String me = r.account.getString("client_id");
            if (item.getString("opitem_client_id").equals(me) || owner != null && owner.optString("parent_id").equals(me)) return item;
        }
        throw new BackendStub.Fail("العملية غير موجودة");
    }

    /** An operation of the signed-in account itself, which it may still change: not done, and not being carried out. */
    private static JSONObject changeable(BackendStub b, BackendStub.Req r, String id, String what) throws JSONException {
        JSONObject item = item(b, r, id);
        if (!item.getString("opitem_client_id").equals(r.account.getString("client_id"))) throw new BackendStub.Fail("العملية غير موجودة");
        if (done(item)) throw new BackendStub.Fail("لا يمكن " + what + " عملية تم تنفيذها");
        if (running(item)) throw new BackendStub.Fail("لا يمكن " + what + " العملية، الادارة تعمل على تنفيذها الان");
        return item;
    }

    /** An operation as the app reads it. */
    private static JSONObject row(JSONObject item) throws JSONException {
        JSONObject row = BackendStub.copy(item);
        for (String[] d : DEFAULTS) {
            if (!row.has(d[0])) row.put(d[0], d[1]);
        }
        return row;
    }

    /**
     * android/getData: one operation (opitem_id), or a page of the account's operations newest first (opitem_id below
     * lastid, ops_page_size a page) with OpsActivity's filters.
     */
    private static JSONObject data(BackendStub b, BackendStub.Req r) throws JSONException {
        if (!r.p("opitem_id").isEmpty()) {
            return BackendStub.ok("تم جلب البيانات", new JSONArray().put(row(item(b, r, r.p("opitem_id")))));
        }
        office(b);
        String who = subject(b, r).getString("client_id");
        String last = r.p("lastid"), op = r.p("operation_id").equals("no") ? "" : r.p("operation_id");
        int page = Integer.parseInt(b.settings().optString("ops_page_size", "20"));
        JSONArray items = b.table0("items"), data = new JSONArray();
        for (int i = items.length() - 1; i >= 0 && data.length() < page; i--) {
            JSONObject row = row(items.getJSONObject(i));
            String day = row.getString("opitem_date_posted").substring(0, 10);
            String text = String.join(" ", row.getString("opitem_id"), row.optString("operation_name"), row.getString("opitem_name"),
                    row.getString("opitem_tel"), row.getString("opitem_number_sim"), row.getString("opitem_number_reg"),
                    row.getString("opitem_sender"), row.getString("opitem_receiver"), row.getString("opitem_transno"));
            if (!row.getString("opitem_client_id").equals(who)
                    || !last.isEmpty() && Long.parseLong(row.getString("opitem_id")) >= Long.parseLong(last)
                    || !r.p("isactive").isEmpty() && !row.optString("opitem_isDone").equals(r.p("isactive"))
                    || !r.p("isseen").isEmpty() && !row.optString("opitem_isSeen").equals(r.p("isseen"))
                    || !op.isEmpty() && !row.optString("opitem_operation_id").equals(op)
                    || !r.p("typeoperation").isEmpty() && !row.getString("opitem_typeoperation").equals(r.p("typeoperation"))
                    || !r.p("datefrom").isEmpty() && day.compareTo(r.p("datefrom")) < 0
                    || !r.p("dateto").isEmpty() && day.compareTo(r.p("dateto")) > 0
                    || !row.getString("opitem_tel").contains(r.p("txtmobile"))
                    || !text.contains(r.p("txtsearch"))) {
                continue;
            }
            data.put(row);
        }
        if (data.length() == 0) throw new BackendStub.Fail(last.isEmpty() ? "لا توجد عمليات" : "لا توجد عمليات اخرى");
        return BackendStub.ok("تم جلب البيانات", data);
    }

    /** android/checkStatus: the office's answer about an operation; status "1" when it is done. */
    private static JSONObject check(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject item = item(b, r, r.p("idtocheck"));
        return BackendStub.ok("العملية رقم " + item.getString("opitem_id") + " (" + item.optString("operation_name") + "): " + state(item), "")
                .put("status", done(item) ? "1" : "0").put("opid", item.getString("opitem_id"));
    }

    /** android/delete: removes an operation that the office has not carried out and gives its price back. */
    private static JSONObject delete(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject item = changeable(b, r, r.p("opitem_id"), "حذف");
        JSONArray items = b.table0("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i) == item) items.remove(i);
        }
        BigDecimal price = new BigDecimal(item.optString("opitem_price", "0"));
        String text = "تم حذف العملية رقم " + item.getString("opitem_id");
        if (price.signum() > 0) {
            b.move(r.account, price, "استرجاع مبلغ " + item.optString("operation_name") + " رقم " + item.getString("opitem_id"));
            text += " واعادة مبلغ " + price.toPlainString() + " ريال الى رصيدك";
        }
        return BackendStub.ok(text, "").put("userbalance", r.account.getString("balance"));
    }

    // ---------------------------------------------------------------- making and changing operations

    /**
     * android/addEditOp: an edit (idget), SadadActivity's payments (metag), a money transfer (settings op_send_money),
     * a wifi card (wifinetwork and wifiunit), or else an operation of the generic form, priced by its unit or offer
     * (unit_id), its trip (cityfrom), or its amount (anothersum) with the operation's percent, plus 120 with solfa.
     */
    private static JSONObject addEdit(BackendStub b, BackendStub.Req r) throws JSONException {
        if (!r.p("idget").isEmpty()) return edit(b, r);
        if (!r.p("metag").isEmpty()) return PaymentJobs.sadadOp(b, r);
        if (r.p("operation_id").equals(b.settings().optString("op_send_money"))) return MoneyJobs.sendMoney(b, r);
        if (chosen(r.p("wifinetwork")) && chosen(r.p("wifiunit"))) return WifiJobs.sellCard(b, r);

        JSONObject op = BackendStub.find(b.table0("operations"), "operation_id", r.p("operation_id"));
        if (op == null) throw new BackendStub.Fail("من فضلك اختر نوع العملية");
        List<String> fields = Arrays.asList(op.getString("operation_fields").split(","));
        if (fields.contains("tel") && !r.p("tel").matches("\\d{8,9}")) throw new BackendStub.Fail("رقم الهاتف غير صحيح");
        if (fields.contains("photo_reg") && r.files.isEmpty()) throw new BackendStub.Fail("من فضلك ارفق صورة البطاقة او الجواز");

        BigDecimal price = price(b, r, op, fields);
        Map<String, String> values = new LinkedHashMap<>();
        details(r, fields, values);
        for (String k : new String[] {"currency", "transfercms", "cityfrom", "cityto", "transportcms", "agetype", "ticketdate"}) {
            if (fields.contains(k)) values.put(k, r.p(k));
        }
        if (chosen(r.p("unit_id"))) values.put("unit_id", r.p("unit_id"));
        values.put("anothersum", r.p("solfa").equals("solfa") ? PaymentJobs.SOLFA.toPlainString() : "0");
        values.put("opitem_path_img", images(r, ""));
        JSONObject item = b.addItem(r, op.getString("operation_id"), price, values);
        for (JSONObject s : simStock(b, r)) {
            if (s.getString("simlist_number").equals(r.p("number_sim"))) s.put("simlist_active", "1");
        }
        return answer(r, item, "تم تقديم العملية رقم " + item.getString("opitem_id") + ": " + op.getString("operation_name")
                + (price.signum() > 0 ? "، المبلغ " + plain(price) + " ريال" : ""));
    }

    /** An edit: the details of the form change; the price, paid when the operation was made, stays. */
    private static JSONObject edit(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject item = changeable(b, r, r.p("idget"), "تعديل");
        JSONObject op = BackendStub.find(b.table0("operations"), "operation_id", item.getString("opitem_operation_id"));
        List<String> fields = op == null ? new ArrayList<>() : Arrays.asList(op.getString("operation_fields").split(","));
        if (fields.contains("tel") && !r.p("tel").matches("\\d{8,9}")) throw new BackendStub.Fail("رقم الهاتف غير صحيح");
        Map<String, String> values = new LinkedHashMap<>();
        details(r, fields, values);
        for (Map.Entry<String, String> v : values.entrySet()) item.put(v.getKey(), v.getValue());
        item.put("opitem_path_img", images(r, item.optString("opitem_path_img")));
        JSONObject res = answer(r, item, "تم تعديل العملية رقم " + item.getString("opitem_id") + ": " + item.optString("operation_name"));
        if (!item.optString("opitem_transno").isEmpty()) {
            res.put("transno", item.getString("opitem_transno")).put("inserted_id", item.getString("opitem_id"));
        }
        return res;
    }

    private static JSONObject answer(BackendStub.Req r, JSONObject item, String text) throws JSONException {
        JSONObject data = new JSONObject();
        for (String k : new String[] {"opitem_id", "opitem_date_posted", "opitem_price", "opitem_path_img"}) {
            data.put(k, item.optString(k));
        }
        return BackendStub.ok(text, data).put("userbalance", r.account.getString("balance"));
    }

    /** The details of the form's fields, under their row keys. */
    private static void details(BackendStub.Req r, List<String> fields, Map<String, String> values) {
        for (String[] d : DETAILS) {
            if (fields.contains(d[0])) values.put(d[2], r.p(d[1]));
        }
        if (fields.contains("date_e")) values.put("opitem_date_issue", date(r, "yis", "mis", "dis"));
        if (fields.contains("date_p")) values.put("opitem_date_bd", date(r, "ybd", "mbd", "dbd"));
    }

    /** A date from the form's year, month and day spinners, or 0000-00-00 while one still shows its placeholder. */
    private static String date(BackendStub.Req r, String year, String month, String day) {
        if (!(r.p(year) + r.p(month) + r.p(day)).matches("\\d+")) return "0000-00-00";
        return String.format(Locale.US, "%04d-%02d-%02d", Integer.parseInt(r.p(year)), Integer.parseInt(r.p(month)), Integer.parseInt(r.p(day)));
    }

    /** The uploaded photos (kept in the stand-in's files) after the ones the operation has, @-separated. */
    private static String images(BackendStub.Req r, String before) {
        StringBuilder s = new StringBuilder(before);
        for (String f : r.files) {
            s.append(s.length() == 0 ? "" : "@").append("uploads/operations/").append(Paths.get(f).getFileName());
        }
        return s.toString();
    }

    /** Whether a list's choice was made: an id, not the "0" or "-1" the form sends for none. */
    private static boolean chosen(String id) {
        return id.matches("[1-9]\\d*");
    }

    private static BigDecimal price(BackendStub b, BackendStub.Req r, JSONObject op, List<String> fields) throws JSONException {
        String id = op.getString("operation_id");
        BigDecimal price;
        if (chosen(r.p("unit_id"))) {
            price = unit(b, id, r.p("tel"), r.p("unit_id"));
        } else if (fields.contains("cityfrom")) {
            if (time(r.p("ticketdate")).isEmpty()) throw new BackendStub.Fail("من فضلك اختر وقت السفر");
            List<JSONObject> trips = trips(b, r.p("cityfrom"), r.p("cityto"), r.p("transportcms"), time(r.p("ticketdate")));
            price = new BigDecimal(trips.get(0).getString(r.p("agetype").equals("1") ? "price_small" : "price"));
        } else if (fields.contains("anothersum")) {
            BigDecimal amount = amount(r.p("anothersum"));
            JSONObject percent = BackendStub.find(b.table0("percents"), "operation_id", id);
            price = percent == null ? amount : amount.add(fee(amount, percent));
        } else if (Arrays.asList("126", "145", "279", "180").contains(id)) {
            throw new BackendStub.Fail("من فضلك اختر الفئة");
        } else {
            price = BigDecimal.ZERO;
        }
        return r.p("solfa").equals("solfa") ? price.add(PaymentJobs.SOLFA) : price;
    }

    /** The price of the unit or offer unit_id: an offer of operation 145, 279 or 180, else a unit of the number's network. */
    private static BigDecimal unit(BackendStub b, String op, String tel, String unitId) throws JSONException {
        String table, key = "id", priceKey = "offer_price";
        switch (op) {
            case "145":
                table = "mtn_offers";
                break;
            case "279":
                table = "saba_offers";
                break;
            case "180":
                table = "why_offers";
                break;
            default:
                String network = tel.startsWith("77") ? "mobile" : tel.startsWith("73") ? "mtn" : tel.startsWith("71") ? "saba"
                        : tel.startsWith("70") ? "why" : "";
                if (network.isEmpty()) throw new BackendStub.Fail("رقم الهاتف غير صحيح");
                table = network + "_units";
                key = network + "_id";
                priceKey = network + "_price";
        }
        JSONObject unit = BackendStub.find(b.table0(table), key, unitId);
        if (unit == null || unit.optString("parent_id").equals("0")) throw new BackendStub.Fail("من فضلك اختر الفئة");
        return new BigDecimal(unit.getString(priceKey));
    }

    /** The trips of a route and transport company (at a time, when given), or Fail. */
    private static List<JSONObject> trips(BackendStub b, String from, String to, String transport, String time) throws JSONException {
        JSONArray all = b.table0("trips");
        List<JSONObject> res = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (t.getString("cityfrom").equals(from) && t.getString("cityto").equals(to) && t.getString("transport_id").equals(transport)
                    && (time.isEmpty() || t.getString("time").equals(time))) {
                res.add(t);
            }
        }
        if (res.isEmpty()) throw new BackendStub.Fail(time.isEmpty() ? "لا توجد رحلات لهذا الخط عبر شركة النقل المختارة" : "لا توجد رحلة في الموعد المختار");
        return res;
    }

    private static String route(BackendStub b, JSONObject trip) throws JSONException {
        JSONObject from = BackendStub.find(b.table0("cities"), "id", trip.getString("cityfrom"));
        JSONObject to = BackendStub.find(b.table0("cities"), "id", trip.getString("cityto"));
        JSONObject company = BackendStub.find(b.table0("transport"), "id", trip.getString("transport_id"));
        return "من " + from.getString("city_name") + " الى " + to.getString("city_name") + " عبر " + company.getString("comp_name");
    }

    /** HH:MM of the form's "YYYY-MM-DD HH:MM:00", or "". */
    private static String time(String ticketDate) {
        String[] parts = ticketDate.trim().split(" ");
        return parts.length == 2 && parts[1].matches("\\d{2}:\\d{2}:00") ? parts[1].substring(0, 5) : "";
    }

    private static BigDecimal amount(String text) {
        try {
            BigDecimal a = new BigDecimal(text);
            if (a.signum() > 0) return a;
        } catch (NumberFormatException e) {
            // falls through to the error answer
        }
        throw new BackendStub.Fail("المبلغ غير صحيح");
    }

    private static BigDecimal fee(BigDecimal amount, JSONObject percent) throws JSONException {
        return amount.multiply(new BigDecimal(percent.getString("percent"))).divide(new BigDecimal(100));
    }

    private static String plain(BigDecimal v) {
        return v.stripTrailingZeros().toPlainString();
    }

    /** The signed-in agent's SIMs not sold yet (ReportJobs' "sims"). */
    private static List<JSONObject> simStock(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONArray sims = b.table0("sims");
        List<JSONObject> res = new ArrayList<>();
        for (int i = 0; i < sims.length(); i++) {
            JSONObject s = sims.getJSONObject(i);
            if (s.getString("simlist_client_id").equals(r.account.getString("client_id")) && s.getString("simlist_active").equals("0")) res.add(s);
        }
        return res;
    }

    // ---------------------------------------------------------------- the chat of an operation

    private static JSONObject message(BackendStub b, JSONObject item, String text, String type, String from, String to) throws JSONException {
        JSONArray msgs = b.table0("msgs");
        JSONObject m = new JSONObject().put("msg_id", String.valueOf(BackendStub.nextId(msgs, "msg_id", 1)))
                .put("msg_post_id", item.getString("opitem_id")).put("msg_text", text).put("msg_date_posted", BackendStub.now())
                .put("type", type).put("msg_from", from).put("msg_to", to).put("isseen", "0");
        msgs.put(m);
        return m;
    }

    /** android/getMsgs: the chat of an operation, oldest first; with lastidmsg only the newer messages, or an error. */
    private static JSONObject messages(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject item = item(b, r, r.p("opitem_id"));
        String last = r.p("lastidmsg");
        JSONArray msgs = b.table0("msgs"), data = new JSONArray();
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            if (m.getString("msg_post_id").equals(item.getString("opitem_id"))
                    && (last.isEmpty() || Long.parseLong(m.getString("msg_id")) > Long.parseLong(last))) {
                data.put(BackendStub.copy(m));
            }
        }
        if (!last.isEmpty() && data.length() == 0) throw new BackendStub.Fail("لا توجد رسائل جديدة");
        return BackendStub.ok("تم جلب الرسائل", data);
    }

    // ---------------------------------------------------------------- the receipt page

    /** App/printsends?cid&token=md5(key+token+id)&key&id: the receipt of an operation of cid (or of its branch). */
    private static String receipt(BackendStub b, Map<String, String> q) throws JSONException {
        String cid = q.getOrDefault("cid", ""), id = q.getOrDefault("id", "");
        boolean signed = false;
        JSONArray sessions = b.table0("sessions");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject s = sessions.getJSONObject(i);
            signed |= s.getString("client_id").equals(cid)
                    && BackendStub.md5(q.getOrDefault("key", "") + s.getString("token") + id).equals(q.getOrDefault("token", ""));
        }
        if (!signed) return BackendStub.html("غير مصرح", "<p>رابط السند غير صالح، يتوجب عليك الدخول مرة اخرى</p>");
        office(b);
        JSONObject item = BackendStub.find(b.table0("items"), "opitem_id", id);
        JSONObject owner = item == null ? null : BackendStub.find(b.table0("accounts"), "client_id", item.getString("opitem_client_id"));
        if (!q.getOrDefault("type", "").isEmpty() || owner == null
                || !owner.getString("client_id").equals(cid) && !owner.optString("parent_id").equals(cid)) {
            return BackendStub.html("غير موجود", "<p>السند غير موجود</p>");
        }
        JSONObject row = row(item);
        JSONObject place = BackendStub.find(b.table0("places"), "customer_id", "44");
        String[][] lines = {
                {"العملية", row.optString("operation_name")}, {"رقم العملية", row.getString("opitem_id")},
                {"التاريخ", row.getString("opitem_date_posted")}, {"الوكيل", owner.optString("name_f")},
                {"الزبون", row.getString("opitem_name")}, {"التلفون", row.getString("opitem_tel")},
                {"المرسل", row.getString("opitem_sender")}, {"المستلم", row.getString("opitem_receiver")},
                {"رقم الحوالة", row.getString("opitem_transno")}, {"شركة الحوالة", row.getString("opitem_transname")},
                {"المبلغ", row.optString("opitem_price") + " ريال"}, {"الحالة", state(row)}};
        StringBuilder html = new StringBuilder("<h2>").append(BackendStub.esc(place == null ? "يمن موني" : place.optString("customer_name")))
                .append("</h2><h3>سند عملية رقم ").append(BackendStub.esc(id)).append("</h3><table>");
        for (String[] l : lines) {
            if (!l[1].isEmpty()) html.append("<tr><th>").append(l[0]).append("</th><td>").append(BackendStub.esc(l[1])).append("</td></tr>");
        }
        return BackendStub.html("سند عملية رقم " + id, html.append("</table>").toString());
    }
}
