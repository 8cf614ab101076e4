package galnotia.yemoney.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/** The stand-in's wifi card endpoints. */
final class WifiJobs {

    private WifiJobs() {
    }

    static void register(BackendStub b) {
        b.handlers.put("android/getDataMyWifiNets", r -> {
            JSONArray res = new JSONArray();
            JSONArray nets = BackendStub.filter(b.table0("wifi_networks"), "client_id", r.account.getString("client_id"));
            for (int i = 0; i < nets.length(); i++) {
                res.put(new JSONObject().put("id", nets.getJSONObject(i).getString("id")).put("name", nets.getJSONObject(i).getString("name")));
            }
            return BackendStub.ok("تم جلب البيانات", res);
        });
        b.handlers.put("android/getDataWifiUnits", r -> {
            JSONArray res = new JSONArray();
            JSONArray units = BackendStub.filter(b.table0("wifi_units"), "network_id", ownNetwork(b, r).getString("id"));
            for (int i = 0; i < units.length(); i++) {
                JSONObject u = units.getJSONObject(i);
                res.put(new JSONObject().put("id", u.getString("id")).put("name", u.getString("name")).put("price", u.getString("price")));
            }
            return BackendStub.ok("تم جلب البيانات", res);
        });
        b.handlers.put("android/getDataWifiGallary", r -> gallery(b, r));
        b.handlers.put("android/getDataWifi", r -> cards(b, r));
        b.handlers.put("android/actionWifi", r -> action(b, r));
    }

    /** The signed-in agent's network that networkid names, or Fail. */
    private static JSONObject ownNetwork(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject net = BackendStub.find(b.table0("wifi_networks"), "id", r.p("networkid"));
        if (net == null || !net.optString("client_id").equals(r.account.getString("client_id"))) {
            throw new BackendStub.Fail("الشبكة غير موجودة في شبكاتك");
        }
        return net;
    }

    /** A unit of the network, or Fail. */
    private static JSONObject unit(BackendStub b, String networkId, String unitId) {
        JSONObject unit = BackendStub.find(b.table0("wifi_units"), "id", unitId);
        if (unit == null || !unit.optString("network_id").equals(networkId)) throw new BackendStub.Fail("الفئة غير موجودة في هذه الشبكة");
        return unit;
    }

    private static JSONObject gallery(BackendStub b, BackendStub.Req r) throws JSONException {
        String netId = ownNetwork(b, r).getString("id");
        JSONArray units = BackendStub.filter(b.table0("wifi_units"), "network_id", netId);
        JSONArray cards = b.table0("wifi_cards"), res = new JSONArray();
        for (int i = 0; i < units.length(); i++) {
            JSONObject u = units.getJSONObject(i);
            int avail = 0, paid = 0;
            for (int j = 0; j < cards.length(); j++) {
                JSONObject c = cards.getJSONObject(j);
                if (!c.getString("unit_id").equals(u.getString("id"))) continue;
                if (c.getString("status").equals("1")) paid++;
                else avail++;
            }
            res.put(new JSONObject().put("unit_id", u.getString("id")).put("network_id", netId).put("unit_name", u.getString("name"))
                    .put("avail_qty", String.valueOf(avail)).put("paid_qty", String.valueOf(paid)).put("status", avail > 0 ? "1" : "0"));
        }
        return BackendStub.ok("تم جلب البيانات", res);
    }

    /** The network's cards, newest first, 100 a page after lastid, of one unit and state when given. */
    private static JSONObject cards(BackendStub b, BackendStub.Req r) throws JSONException {
        String netId = ownNetwork(b, r).getString("id");
        int last = r.p("lastid").matches("\\d+") && !r.p("lastid").equals("0") ? Integer.parseInt(r.p("lastid")) : Integer.MAX_VALUE;
        JSONArray cards = b.table0("wifi_cards"), res = new JSONArray();
        for (int i = cards.length() - 1; i >= 0 && res.length() < 100; i--) {
            JSONObject c = cards.getJSONObject(i);
            if (!c.getString("network_id").equals(netId) || Integer.parseInt(c.getString("id")) >= last
                    || !r.p("unitid").isEmpty() && !c.getString("unit_id").equals(r.p("unitid"))
                    || !r.p("status").isEmpty() && !c.getString("status").equals(r.p("status"))) {
                continue;
            }
            JSONObject u = BackendStub.find(b.table0("wifi_units"), "id", c.getString("unit_id"));
            res.put(new JSONObject().put("id", c.getString("id")).put("username", c.getString("username"))
                    .put("password", c.getString("password")).put("unitname", u == null ? "" : u.getString("name"))
                    .put("status", c.getString("status")));
        }
        return BackendStub.ok("تم جلب البيانات", res);
    }

    /** android/actionWifi: a network owner's cards (putcards, delcard) and units (add, save, delete). */
    private static JSONObject action(BackendStub b, BackendStub.Req r) throws JSONException {
        String netId = ownNetwork(b, r).getString("id");
        JSONArray cards = b.table0("wifi_cards"), units = b.table0("wifi_units");
        switch (r.p("action")) {
            case "putcards": {
                JSONObject unit = unit(b, netId, r.p("unitid"));
                int added = 0, repeated = 0;
                for (String card : r.p("textcards").split(",| |;|\\n")) {
                    if (card.trim().isEmpty()) continue;
                    JSONObject same = null;
                    for (int i = 0; i < cards.length() && same == null; i++) {
                        JSONObject c = cards.getJSONObject(i);
                        if (c.getString("network_id").equals(netId) && c.getString("username").equals(card.trim())) same = c;
                    }
                    if (same != null) {
                        repeated++;
                        continue;
                    }
                    cards.put(new JSONObject().put("id", String.valueOf(BackendStub.nextId(cards, "id", 1))).put("network_id", netId)
                            .put("unit_id", unit.getString("id")).put("username", card.trim()).put("password", card.trim())
                            .put("status", "0").put("date_added", BackendStub.now()).put("sold_date", "").put("opitem_id", ""));
                    added++;
                }
                if (added == 0) throw new BackendStub.Fail("لم يتم اضافة اي كرت، الكروت موجودة مسبقاً");
                return BackendStub.ok("تم اضافة " + added + " كرت الى فئة " + unit.getString("name")
                        + (repeated > 0 ? "، وتم تجاهل " + repeated + " كرت موجود مسبقاً" : ""), "");
            }
            case "delcard":
                for (int i = 0; i < cards.length(); i++) {
                    JSONObject c = cards.getJSONObject(i);
                    if (c.getString("id").equals(r.p("cardid")) && c.getString("network_id").equals(netId)) {
                        if (c.getString("status").equals("1")) throw new BackendStub.Fail("لا يمكن حذف كرت تم بيعه");
                        cards.remove(i);
                        return BackendStub.ok("تم حذف الكرت", "");
                    }
                }
                throw new BackendStub.Fail("الكرت غير موجود");
            case "add":
            case "save": {
                if (r.p("name").isEmpty()) throw new BackendStub.Fail("من فضلك اكتب الفئة");
                String price = MoneyJobs.amount(r.p("price")).toPlainString();
                if (r.p("action").equals("save")) {
                    unit(b, netId, r.p("unitid")).put("name", r.p("name")).put("price", price);
                    return BackendStub.ok("تم حفظ الفئة", "");
                }
                units.put(new JSONObject().put("id", String.valueOf(BackendStub.nextId(units, "id", 1))).put("name", r.p("name"))
                        .put("price", price).put("network_id", netId));
                return BackendStub.ok("تم اضافة الفئة", "");
            }
            case "delete": {
                JSONObject unit = unit(b, netId, r.p("unitid"));
                if (BackendStub.find(cards, "unit_id", unit.getString("id")) != null) {
                    throw new BackendStub.Fail("لا يمكن حذف فئة لها كروت");
                }
                for (int i = 0; i < units.length(); i++) {
                    if (units.getJSONObject(i) == unit) units.remove(i);
                }
                return BackendStub.ok("تم حذف الفئة", "");
            }
            default:
                throw new BackendStub.Fail("طلب غير صالح");
        }
    }

    /**
     * android/addEditOp for a wifi card (wifinetwork and wifiunit set): sells the oldest unsold card of the unit at the
     * unit's price and answers its user name and password.
     */
    static JSONObject sellCard(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONObject net = BackendStub.find(b.table0("wifi_networks"), "id", r.p("wifinetwork"));
        if (net == null) throw new BackendStub.Fail("من فضلك اختر شبكة الواي فاي");
        JSONObject unit = unit(b, net.getString("id"), r.p("wifiunit"));
        JSONArray cards = b.table0("wifi_cards");
        JSONObject card = null;
        for (int i = 0; i < cards.length() && card == null; i++) {
            JSONObject c = cards.getJSONObject(i);
            if (c.getString("unit_id").equals(unit.getString("id")) && c.getString("status").equals("0")) card = c;
        }
        if (card == null) throw new BackendStub.Fail("نفدت كروت فئة " + unit.getString("name") + " في " + net.getString("name"));
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("tel", r.p("tel"));
        fields.put("wifinetwork", net.getString("id"));
        fields.put("wifiunit", unit.getString("id"));
        fields.put("name_c", net.getString("name") + " - " + unit.getString("name"));
        JSONObject item = b.addItem(r, "154", new BigDecimal(unit.getString("price")), fields);
        card.put("status", "1").put("sold_date", item.getString("opitem_date_posted")).put("opitem_id", item.getString("opitem_id"));
        return BackendStub.ok("كرت " + net.getString("name") + " فئة " + unit.getString("name")
                        + "\nاسم المستخدم: " + card.getString("username") + "\nكلمة المرور: " + card.getString("password"),
                new JSONObject().put("opitem_id", item.getString("opitem_id")).put("opitem_price", item.getString("opitem_price")))
                .put("userbalance", r.account.getString("balance"));
    }
}
