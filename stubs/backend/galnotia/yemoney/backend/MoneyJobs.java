package galnotia.yemoney.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/** The stand-in's money endpoints. */
final class MoneyJobs {

    private MoneyJobs() {
    }

    static void register(BackendStub b) {
        b.handlers.put("android/getPercentSendMoney", r -> {
            BigDecimal amount = amount(r.p("amount"));
            BigDecimal fee = sendFee(b, amount);
            return BackendStub.ok("عمولة ارسال مبلغ " + amount.toPlainString() + " هي " + fee.toPlainString()
                    + "، الاجمالي: " + amount.add(fee).toPlainString(), fee.toPlainString());
        });
        b.handlers.put("android/getClient", r -> BackendStub.ok(receiver(b, r).optString("name"), ""));
        b.handlers.put("android/daily", r -> daily(b, r));
        b.handlers.put("android/bankMngr", r -> bank(b, r));
    }

    /** A positive amount, or Fail. */
    static BigDecimal amount(String text) {
        try {
            BigDecimal a = new BigDecimal(text);
            if (a.signum() > 0) return a;
        } catch (NumberFormatException e) {
            // falls through to the error answer
        }
        throw new BackendStub.Fail("المبلغ غير صحيح");
    }

    /** The fee of a money transfer: the first tier of send_fees whose max_amount covers the amount. */
    static BigDecimal sendFee(BackendStub b, BigDecimal amount) throws JSONException {
        JSONArray fees = b.table0("send_fees");
        String max = "0";
        for (int i = 0; i < fees.length(); i++) {
            JSONObject tier = fees.getJSONObject(i);
            max = tier.getString("max_amount");
            if (amount.compareTo(new BigDecimal(max)) <= 0) return new BigDecimal(tier.getString("fee"));
        }
        throw new BackendStub.Fail("المبلغ يتجاوز الحد الاعلى للحوالة الواحدة: " + max);
    }

    /**
     * android/addEditOp for a money transfer (operation_id = settings op_send_money): charges the amount plus the fee
     * in the chosen currency's rate, records the operation and answers its transfer number for the receipt.
     */
    static JSONObject sendMoney(BackendStub b, BackendStub.Req r) throws JSONException {
        for (String k : new String[] {"sender", "receiver", "tel"}) {
            if (r.p(k).isEmpty()) throw new BackendStub.Fail("من فضلك اكتب اسم المرسل والمستلم وموبايل المستلم");
        }
        JSONObject currency = BackendStub.find(b.table0("currencies"), "id", r.p("currency"));
        JSONObject company = BackendStub.find(b.table0("transfers"), "id", r.p("transfercms"));
        if (currency == null || company == null) throw new BackendStub.Fail("من فضلك اختر العملة وشركة الحوالات");
        BigDecimal amount = amount(r.p("anothersum"));
        BigDecimal fee = sendFee(b, amount);
        BigDecimal price = amount.add(fee).multiply(new BigDecimal(currency.getString("price")));
        Map<String, String> fields = new LinkedHashMap<>();
        for (String k : new String[] {"tel", "sender", "receiver", "currency", "transfercms", "anothersum"}) {
            fields.put(k, r.p(k));
        }
        fields.put("transname", company.getString("transf_name"));
        JSONObject item = b.addItem(r, r.p("operation_id"), price, fields);
        String transno = "7" + item.getString("opitem_id");
        item.put("opitem_transno", transno);
        JSONObject data = new JSONObject();
        for (String k : new String[] {"opitem_id", "opitem_date_posted", "opitem_price"}) {
            data.put(k, item.getString(k));
        }
        return BackendStub.ok("تم ارسال حوالة عبر " + company.getString("transf_name") + " رقم " + transno
                        + "\nالمرسل: " + r.p("sender") + "\nالمستلم: " + r.p("receiver") + " - " + r.p("tel")
                        + "\nالمبلغ: " + amount.toPlainString() + " " + currency.getString("curr_name")
                        + "\nالعمولة: " + fee.toPlainString(), data)
                .put("transno", transno).put("inserted_id", item.getString("opitem_id"))
                .put("userbalance", r.account.getString("balance"));
    }

    /** The account that tocid names, if balance may be moved to it. */
    private static JSONObject receiver(BackendStub b, BackendStub.Req r) {
        JSONObject to = BackendStub.find(b.table0("accounts"), "client_id", r.p("tocid"));
        if (to == null) throw new BackendStub.Fail("رقم العميل غير موجود");
        if (to == r.account) throw new BackendStub.Fail("لا يمكنك التحويل الى حسابك");
        if (!to.optString("active").equals("1")) throw new BackendStub.Fail("حساب العميل موقوف");
        return to;
    }

    private static JSONObject daily(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject to = receiver(b, r);
        BigDecimal amount = amount(r.p("amount"));
        BigDecimal balance = new BigDecimal(r.account.optString("balance", "0"));
        if (amount.compareTo(balance) > 0) {
            throw new BackendStub.Fail("رصيدك غير كافي لتنفيذ العملية، رصيدك الحالي: " + balance.toPlainString());
        }
        String note = r.p("payan").isEmpty() ? "" : " - " + r.p("payan");
        b.move(r.account, amount.negate(), "تحويل رصيد الى حساب " + to.getString("client_id") + " " + to.optString("name") + note);
        b.move(to, amount, "تحويل رصيد من حساب " + r.account.getString("client_id") + " " + r.account.optString("name") + note);
        return BackendStub.ok("تم تحويل مبلغ " + amount.toPlainString() + " الى حساب " + to.optString("name") + " بنجاح", "")
                .put("userbalance", r.account.getString("balance"));
    }

    /** android/bankMngr: the e-card services, their units, and buying cards from the stock (or a game top-up). */
    private static JSONObject bank(BackendStub b, BackendStub.Req r) throws JSONException {
        switch (r.p("action")) {
            case "getbanksrvs":
                return BackendStub.ok("تم جلب البيانات", BackendStub.copy(b.table0("bank_services")));
            case "getbankunits":
                return BackendStub.ok("تم جلب البيانات", BackendStub.filter(b.table0("bank_units"), "service_id", r.p("service_id")));
            case "dobankcard":
                break;
            default:
                throw new BackendStub.Fail("طلب غير صالح");
        }
        JSONObject service = BackendStub.find(b.table0("bank_services"), "id", r.p("srvid"));
        JSONObject unit = BackendStub.find(b.table0("bank_units"), "id", r.p("unitid"));
        if (service == null || unit == null || !unit.getString("service_id").equals(service.getString("id"))) {
            throw new BackendStub.Fail("اختر الخدمة والفئة من فضلك");
        }
        if (!r.p("qty").matches("[1-9]\\d{0,2}")) throw new BackendStub.Fail("حدد الكمية");
        int qty = Integer.parseInt(r.p("qty"));
        boolean pubg = service.optString("servtype").equals("pubg");
        if (pubg && r.p("pubgid").isEmpty()) throw new BackendStub.Fail("من فضلك اكتب رقم الاعب الايدي!.");
        JSONArray stock = new JSONArray();
        JSONArray cards = b.table0("bank_cards");
        for (int i = 0; i < cards.length() && !pubg && stock.length() < qty; i++) {
            JSONObject c = cards.getJSONObject(i);
            if (c.getString("unit_id").equals(unit.getString("id")) && c.getString("status").equals("0")) stock.put(c);
        }
        if (!pubg && stock.length() < qty) {
            throw new BackendStub.Fail("الكمية المتوفرة من " + unit.getString("unit_name") + " هي " + stock.length() + " فقط");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("tel", r.p("mobile"));
        fields.put("qty", r.p("qty"));
        fields.put("name_c", service.getString("service_name") + " - " + unit.getString("unit_name"));
        if (pubg) fields.put("pubgid", r.p("pubgid"));
        BigDecimal price = new BigDecimal(unit.getString("unit_price")).multiply(BigDecimal.valueOf(qty));
        JSONObject item = b.addItem(r, "190", price, fields);
        StringBuilder text = new StringBuilder(service.getString("service_name") + " - " + unit.getString("unit_name"));
        if (pubg) text.append("\nتم شحن ").append(qty).append(" × ").append(unit.getString("unit_name")).append(" للاعب رقم ").append(r.p("pubgid"));
        for (int i = 0; i < stock.length(); i++) {
            JSONObject c = stock.getJSONObject(i);
            c.put("status", "1").put("sold_date", item.getString("opitem_date_posted")).put("opitem_id", item.getString("opitem_id"));
            text.append("\nالكرت: ").append(c.getString("code"));
        }
        return BackendStub.ok(text.toString(), "").put("userbalance", r.account.getString("balance"));
    }
}
