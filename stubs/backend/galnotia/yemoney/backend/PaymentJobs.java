package galnotia.yemoney.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The stand-in's top-up and bill payment endpoints. */
final class PaymentJobs {

    /** The advance (solfa) that Yemen Mobile lends a line and takes back from its next payment. */
    static final BigDecimal SOLFA = new BigDecimal(120);

    private PaymentJobs() {
    }

    static void register(BackendStub b) {
        b.handlers.put("android/queryBalance", r -> {
            JSONObject line = line(b, r.p("mobile"));
            return BackendStub.ok(status(line), BackendStub.filter(b.table0("mobile_offers"), "paidtype", line.getString("typepaid")))
                    .put("typepaid", line.getString("typepaid")).put("offers", subscriptions(b, line))
                    .put("userbalance", r.account.getString("balance"));
        });
        b.handlers.put("android/queryBagat", r -> {
            JSONObject line = line(b, r.p("mobile"));
            return BackendStub.ok(status(line), subscriptions(b, line)).put("typepaid", line.getString("typepaid"));
        });
        b.handlers.put("android/getDataBagat", r -> bagat(b, r));
        b.list("android/getMobileOffers", "mobile_offers");
        b.handlers.put("android/checkSolfa", r -> {
            JSONObject line = BackendStub.find(b.table0("mobile_lines"), "mobile", r.p("mobile"));
            if (line == null) return BackendStub.answer("", notYem(r.p("mobile")), new JSONArray()).put("solfa", "1");
            return BackendStub.ok(line.getString("solfa").equals("2") ? "على الرقم سلفة بمبلغ " + SOLFA + " ريال"
                    : "لا توجد سلفة على الرقم", "").put("solfa", line.getString("solfa"));
        });
        b.handlers.put("android/billBalance", r -> billBalance(b, r));
        b.handlers.put("android/paidOffer", r -> paidOffer(b, r));
        b.handlers.put("android/actionBaga", r -> actionBaga(b, r));
        b.handlers.put("android/post", r -> post(b, r));
        b.handlers.put("android/saba", r -> saba(b, r));
    }

    // ---------------------------------------------------------------- Yemen Mobile

    private static String notYem(String mobile) {
        return "الرقم " + mobile + " غير مشترك في يمن موبايل";
    }

    /** The Yemen Mobile line of the number (seed mobile_lines), or Fail. */
    private static JSONObject line(BackendStub b, String mobile) {
        JSONObject line = BackendStub.find(b.table0("mobile_lines"), "mobile", mobile);
        if (line == null) throw new BackendStub.Fail(notYem(mobile));
        return line;
    }

    /** The line's status; its last ':' part is the payment type (BagatActivity reads it from there). */
    private static String status(JSONObject line) throws JSONException {
        return "الرقم " + line.getString("mobile") + " - " + (line.getString("typepaid").equals("0") ? "دفع مسبق" : "فوترة")
                + " " + line.getString("typeline") + (line.getString("solfa").equals("2") ? " - عليه سلفة" : "")
                + " - نوع الدفع:" + line.getString("typepaid");
    }

    private static JSONObject offer(BackendStub b, String key) {
        JSONObject offer = BackendStub.find(b.table0("mobile_offers"), "baga_key", key);
        if (offer == null) throw new BackendStub.Fail("من فضلك اختر الباقة المطلوبة");
        return offer;
    }

    /** The line's active packages, with the keys of PaidActivity/SadadActivity (offer*) and of BagatActivity (baga_*). */
    private static JSONArray subscriptions(BackendStub b, JSONObject line) throws JSONException {
        JSONArray res = new JSONArray(), packages = line.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            JSONObject p = packages.getJSONObject(i);
            String name = offer(b, p.getString("baga_key")).getString("baga_arname");
            res.put(new JSONObject().put("offerId", p.getString("baga_key")).put("offerName", name)
                    .put("offerStartDate", p.getString("start")).put("offerEndDate", p.getString("end"))
                    .put("baga_key", p.getString("baga_key")).put("baga_name", name));
        }
        return res;
    }

    /** android/getDataBagat: the packages of the payment type, under a header row per line type (keys under 3 letters). */
    private static JSONObject bagat(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject line = line(b, r.p("mobile"));
        String type = r.p("typepaid").isEmpty() ? line.getString("typepaid") : r.p("typepaid");
        JSONArray offers = BackendStub.filter(b.table0("mobile_offers"), "paidtype", type), data = new JSONArray();
        String section = "";
        for (int i = 0; i < offers.length(); i++) {
            JSONObject o = offers.getJSONObject(i);
            if (!o.getString("baga_typeline").equals(section)) {
                section = o.getString("baga_typeline");
                data.put(new JSONObject().put("baga_key", section).put("baga_arname", "باقات " + section)
                        .put("baga_paid", type).put("baga_typeline", section).put("baga_price", ""));
            }
            data.put(new JSONObject().put("baga_key", o.getString("baga_key")).put("baga_arname", o.getString("baga_arname"))
                    .put("baga_paid", type).put("baga_typeline", section).put("baga_price", o.getString("baga_price")));
        }
        return BackendStub.ok("تم جلب البيانات", data);
    }

    /** Takes the advance back from a payment of at least its size; true when it did. */
    private static boolean repay(JSONObject line, BigDecimal amount) throws JSONException {
        if (!line.getString("solfa").equals("2") || amount.compareTo(SOLFA) < 0) return false;
        line.put("solfa", "1");
        return true;
    }

    private static JSONObject billBalance(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject line = line(b, r.p("mobile"));
        BigDecimal amount = amount(r.p("amount"));
        JSONObject item = b.addItem(r, "101", amount, fields("tel", r.p("mobile"), "anothersum", amount.toPlainString(), "isyoug", r.p("isyoug")));
        String solfa = repay(line, amount) ? "، وتم خصم السلفة " + SOLFA + " ريال" : "";
        return paid(r, "تم تسديد رصيد بمبلغ " + amount.toPlainString() + " للرقم " + r.p("mobile") + solfa + "، رقم العملية " + item.getString("opitem_id"));
    }

    private static JSONObject paidOffer(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject line = line(b, r.p("mobile")), offer = offer(b, r.p("offer_key"));
        if (!offer.getString("paidtype").equals(line.getString("typepaid"))) throw new BackendStub.Fail("الباقة لا تناسب نوع الخط");
        BigDecimal amount = amount(r.p("amount")), price = new BigDecimal(offer.getString("baga_price"));
        BigDecimal due = line.getString("solfa").equals("2") ? price.add(SOLFA) : price;
        if (amount.compareTo(due) < 0) {
            throw new BackendStub.Fail("المبلغ " + amount.toPlainString() + " اقل من المطلوب " + due.toPlainString()
                    + (due.equals(price) ? "" : " (سعر الباقة مع السلفة)"));
        }
        JSONObject item = b.addItem(r, "101", amount, fields("tel", r.p("mobile"), "offer_key", r.p("offer_key"),
                "anothersum", amount.toPlainString(), "isyoug", r.p("isyoug")));
        repay(line, amount.subtract(price));
        subscribe(line, r.p("offer_key"));
        return paid(r, "تم تسديد " + offer.getString("baga_arname") + " للرقم " + r.p("mobile") + "، رقم العملية " + item.getString("opitem_id"));
    }

    /** Starts (or restarts) a package on the line for 30 days from now. */
    private static void subscribe(JSONObject line, String key) throws JSONException {
        JSONObject p = subscription(line, key);
        if (p == null) line.getJSONArray("packages").put(p = new JSONObject().put("baga_key", key));
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Calendar c = Calendar.getInstance();
        p.put("start", f.format(c.getTime()));
        c.add(Calendar.DAY_OF_MONTH, 30);
        p.put("end", f.format(c.getTime()));
    }

    private static JSONObject subscription(JSONObject line, String key) throws JSONException {
        return BackendStub.find(line.getJSONArray("packages"), "baga_key", key);
    }

    /** android/actionBaga: New and Renew charge the package's price, Remove ends it. */
    private static JSONObject actionBaga(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject line = line(b, r.p("mobile")), offer = offer(b, r.p("bagakey"));
        String name = offer.getString("baga_arname"), done;
        boolean active = subscription(line, r.p("bagakey")) != null;
        switch (r.p("action")) {
            case "New":
                if (active) throw new BackendStub.Fail(name + " مفعلة مسبقاً على الرقم " + r.p("mobile"));
                if (!offer.getString("paidtype").equals(line.getString("typepaid"))) throw new BackendStub.Fail("الباقة لا تناسب نوع الخط");
                done = "تم تفعيل ";
                break;
            case "Renew":
                if (!active) throw new BackendStub.Fail(name + " غير مفعلة على الرقم " + r.p("mobile"));
                done = "تم تجديد ";
                break;
            case "Remove":
                if (!active) throw new BackendStub.Fail(name + " غير مفعلة على الرقم " + r.p("mobile"));
                JSONArray packages = line.getJSONArray("packages");
                for (int i = packages.length() - 1; i >= 0; i--) {
                    if (packages.getJSONObject(i).getString("baga_key").equals(r.p("bagakey"))) packages.remove(i);
                }
                return BackendStub.ok("تم الغاء " + name + " من الرقم " + r.p("mobile"), "").put("userbalance", r.account.getString("balance"));
            default:
                throw new BackendStub.Fail("طلب غير صالح");
        }
        b.addItem(r, "101", new BigDecimal(offer.getString("baga_price")), fields("tel", r.p("mobile"), "offer_key", r.p("bagakey"),
                "isyoug", r.p("isyoug")));
        subscribe(line, r.p("bagakey"));
        return BackendStub.ok(done + name + " على الرقم " + r.p("mobile"), "").put("userbalance", r.account.getString("balance"));
    }

    // ---------------------------------------------------------------- landline, ADSL, SabaFon postpaid

    /** android/post: query answers the bill due of a landline (numtype 4) or ADSL (5) number, bill pays an amount of it. */
    private static JSONObject post(BackendStub b, BackendStub.Req r) throws JSONException {
        boolean adsl = r.p("numtype").equals("5");
        String kind = adsl ? "الانترنت الارضي ADSL" : "الهاتف الثابت";
        JSONObject line = BackendStub.find(b.table0("fixed_lines"), "number", r.p("mobile"));
        if (line == null || !line.getString("numtype").equals(r.p("numtype"))) {
            throw new BackendStub.Fail("الرقم " + r.p("mobile") + " غير مشترك في خدمة " + kind);
        }
        BigDecimal due = new BigDecimal(line.getString("due"));
        if (r.p("action").equals("query")) {
            return BackendStub.ok(kind + " رقم " + r.p("mobile") + " - " + line.getString("name") + " - المبلغ المستحق: "
                    + due.toPlainString() + " ريال", "").put("bagaprice", due.toPlainString());
        }
        if (!r.p("action").equals("bill")) throw new BackendStub.Fail("طلب غير صالح");
        BigDecimal amount = amount(r.p("amount"));
        JSONObject item = b.addItem(r, adsl ? "114" : "117", amount, fields("tel", r.p("mobile"), "anothersum", amount.toPlainString()));
        line.put("due", due.subtract(amount).max(BigDecimal.ZERO).toPlainString());
        return paid(r, "تم تسديد مبلغ " + amount.toPlainString() + " الى " + kind + " رقم " + r.p("mobile") + "، المتبقي: "
                + line.getString("due") + " ريال، رقم العملية " + item.getString("opitem_id"));
    }

    /** android/saba: query answers a SabaFon postpaid bill, bill pays the amount (0 = the whole bill). */
    private static JSONObject saba(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject line = BackendStub.find(b.table0("saba_lines"), "mobile", r.p("mobile"));
        if (line == null) throw new BackendStub.Fail("الرقم " + r.p("mobile") + " غير مشترك في سبأفون فوترة");
        BigDecimal due = new BigDecimal(line.getString("due"));
        if (r.p("action").equals("query")) {
            return BackendStub.ok("فاتورة سبأفون للرقم " + r.p("mobile") + " - " + line.getString("name") + " - المبلغ المستحق: "
                    + due.toPlainString() + " ريال", "");
        }
        if (!r.p("action").equals("bill")) throw new BackendStub.Fail("طلب غير صالح");
        if ((r.p("amount").isEmpty() || r.p("amount").equals("0")) && due.signum() == 0) {
            throw new BackendStub.Fail("لا توجد فاتورة مستحقة على الرقم " + r.p("mobile"));
        }
        BigDecimal amount = r.p("amount").isEmpty() || r.p("amount").equals("0") ? due : amount(r.p("amount"));
        JSONObject item = b.addItem(r, "279", amount, fields("tel", r.p("mobile"), "anothersum", amount.toPlainString()));
        line.put("due", due.subtract(amount).max(BigDecimal.ZERO).toPlainString());
        return paid(r, "تم تسديد مبلغ " + amount.toPlainString() + " لفاتورة سبأفون رقم " + r.p("mobile") + "، المتبقي: "
                + line.getString("due") + " ريال، رقم العملية " + item.getString("opitem_id"));
    }

    // ---------------------------------------------------------------- SadadActivity's addEditOp

    /**
     * android/addEditOp of SadadActivity: metag is the service (yem, mtn, saba, why), secmetag the kind; unit_id names a
     * bundle of the service's units list (fore) or an MTN/SabaFon offer (offer), otherwise anothersum is the amount
     * (credit or wholesale).
     */
    static JSONObject sadadOp(BackendStub b, BackendStub.Req r) throws JSONException {
        String service = r.p("metag"), kind = r.p("secmetag"), operation = "126", what;
        if (!Arrays.asList("yem", "mtn", "saba", "why").contains(service)) throw new BackendStub.Fail("الخدمة غير متوفرة");
        Map<String, String> fields = fields("tel", r.p("tel"), "metag", service, "secmetag", kind, "isyoug", r.p("isyoug"));
        BigDecimal price;
        if (!r.p("unit_id").isEmpty() && kind.equals("offer") && !service.equals("yem") && !service.equals("why")) {
            JSONObject offer = BackendStub.find(b.table0(service + "_offers"), "id", r.p("unit_id"));
            if (offer == null || offer.optString("parent_id").equals("0")) throw new BackendStub.Fail("من فضلك اختر الباقة");
            price = new BigDecimal(offer.getString("offer_price"));
            what = offer.getString("offer_name");
            operation = service.equals("mtn") ? "145" : "279";
            fields.put("unit_id", r.p("unit_id"));
        } else if (!r.p("unit_id").isEmpty()) {
            String t = service.equals("yem") ? "mobile" : service;
            JSONObject unit = BackendStub.find(b.table0(t + "_units"), t + "_id", r.p("unit_id"));
            if (unit == null) throw new BackendStub.Fail("من فضلك اختر الفئة");
            price = new BigDecimal(unit.getString(t + "_price"));
            what = unit.getString(t + "_unit") + " وحدة";
            fields.put("unit_id", r.p("unit_id"));
        } else {
            BigDecimal sum = amount(r.p("anothersum"));
            price = sum;
            what = (kind.equals("gomla") ? "جملة بكمية " : "رصيد بمبلغ ") + sum.toPlainString();
            fields.put("anothersum", sum.toPlainString());
        }
        JSONObject item = b.addItem(r, operation, price, fields);
        return BackendStub.ok("تم تسديد " + what + " للرقم " + r.p("tel") + " بمبلغ " + price.toPlainString() + " ريال، رقم العملية "
                + item.getString("opitem_id"), "").put("userbalance", r.account.getString("balance"));
    }

    // ---------------------------------------------------------------- helpers

    /** A positive amount (without trailing zeros: the screens send prices as "1600.0"), or Fail. */
    private static BigDecimal amount(String text) {
        try {
            BigDecimal a = new BigDecimal(text);
            if (a.signum() > 0) return new BigDecimal(a.stripTrailingZeros().toPlainString());
        } catch (NumberFormatException e) {
            // falls through to the error answer
        }
        throw new BackendStub.Fail("المبلغ غير صحيح");
    }

    private static Map<String, String> fields(String... keyValues) {
        Map<String, String> f = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            f.put(keyValues[i], keyValues[i + 1]);
        }
        return f;
    }

    /** The answer of a payment: its text, the agent's new balance, and isinsert (an operation was recorded). */
    private static JSONObject paid(BackendStub.Req r, String text) throws JSONException {
        return BackendStub.ok(text, "").put("userbalance", r.account.getString("balance")).put("isinsert", "1");
    }
}
