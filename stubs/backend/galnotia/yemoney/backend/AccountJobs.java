package galnotia.yemoney.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

/** The stand-in's account and security endpoints. */
final class AccountJobs {

    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountJobs() {
    }

    static void register(BackendStub b) {
        b.handlers.put("android/getSession", r -> BackendStub.ok("الجلسة فعالة", "yes"));
        b.handlers.put("android/getMyDevices", r -> BackendStub.ok("تم جلب البيانات", devices(b, r)));
        b.handlers.put("android/setMeDevice", r -> {
            addDevice(b, r, r.p("dv"));
            return BackendStub.ok("تم تأكيد الجهاز بنجاح", "");
        });
        b.handlers.put("android/delmydevice", r -> {
            JSONArray all = b.table0("devices");
            for (int i = 0; i < all.length(); i++) {
                JSONObject d = all.getJSONObject(i);
                if (d.getString("client_id").equals(r.account.getString("client_id")) && d.getString("num").equals(r.p("dv"))) {
                    all.remove(i);
                    return BackendStub.ok("تم حذف رقم الجهاز", "");
                }
            }
            throw new BackendStub.Fail("رقم الجهاز غير موجود في اجهزتك");
        });
        b.handlers.put("android/reqMobileConfirmSV", r -> r.p("act").equals("reqd") ? requestCode(b, r) : confirmCode(b, r));
        b.handlers.put("android/registerWebApp", r -> {
            JSONObject code = BackendStub.find(b.table0("web_codes"), "code", r.p("code"));
            if (code == null) throw new BackendStub.Fail("رمز الدخول غير صحيح");
            if (!code.optString("client_id").isEmpty()) throw new BackendStub.Fail("رمز الدخول مستخدم من قبل، حدث صفحة الويب");
            code.put("client_id", r.account.getString("client_id"));
            code.put("date", BackendStub.now());
            return BackendStub.ok("تم الدخول الى تطبيق الويب بحسابك " + r.account.getString("client_id"), "");
        });
    }

    /** The signed-in agent's allowed devices, as rows {num}. */
    private static JSONArray devices(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray mine = BackendStub.filter(b.table0("devices"), "client_id", r.account.getString("client_id"));
        for (int i = 0; i < mine.length(); i++) {
            rows.put(new JSONObject().put("num", mine.getJSONObject(i).getString("num")));
        }
        return rows;
    }

    private static void addDevice(BackendStub b, BackendStub.Req r, String dv) throws JSONException {
        if (dv.isEmpty()) throw new BackendStub.Fail("من فضلك اكتب رقم الجهاز");
        JSONArray mine = devices(b, r);
        for (int i = 0; i < mine.length(); i++) {
            if (mine.getJSONObject(i).getString("num").equals(dv)) throw new BackendStub.Fail("رقم الجهاز مؤكد من قبل");
        }
        b.table0("devices").put(new JSONObject().put("client_id", r.account.getString("client_id")).put("num", dv)
                .put("date", BackendStub.now()));
    }

    /** act=reqd: sends a passcode by SMS to the account's own mobile and answers the request's token. */
    private static JSONObject requestCode(BackendStub b, BackendStub.Req r) throws JSONException {
        if (!r.p("mobile").equals(r.account.optString("tel"))) {
            throw new BackendStub.Fail("رقم الموبايل غير مطابق لرقم الموبايل المسجل في حسابك");
        }
        if (r.p("dv").isEmpty()) throw new BackendStub.Fail("من فضلك اكتب رقم الجهاز");
        String token = b.randomHex(16), passcode = String.valueOf(100000 + RANDOM.nextInt(900000));
        b.table0("device_requests").put(new JSONObject().put("client_id", r.account.getString("client_id"))
                .put("mobile", r.p("mobile")).put("dv", r.p("dv")).put("token", token).put("passcode", passcode)
                .put("date", BackendStub.now()));
        b.table0("sms").put(new JSONObject().put("to", r.p("mobile"))
                .put("text", "رمز تأكيد الجهاز في يمن موني: " + passcode).put("date", BackendStub.now()));
        return BackendStub.ok("تم ارسال رمز التأكيد الى رقم موبايلك برسالة نصية SMS", "").put("token", token);
    }

    /** act=confirmreqd: checks the token and passcode of an earlier request, then allows its device. */
    private static JSONObject confirmCode(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONArray reqs = b.table0("device_requests");
        for (int i = 0; i < reqs.length(); i++) {
            JSONObject q = reqs.getJSONObject(i);
            if (q.getString("token").equals(r.p("mtkn")) && q.getString("client_id").equals(r.account.getString("client_id"))
                    && q.getString("mobile").equals(r.p("mobile")) && q.getString("dv").equals(r.p("dv"))) {
                if (!q.getString("passcode").equals(r.p("passcode"))) throw new BackendStub.Fail("رمز التأكيد غير صحيح");
                addDevice(b, r, q.getString("dv"));
                reqs.remove(i);
                return BackendStub.ok("تم تأكيد الجهاز بنجاح", "");
            }
        }
        throw new BackendStub.Fail("لا يوجد طلب تأكيد بهذه البيانات، اطلب رمزاً جديداً");
    }
}
