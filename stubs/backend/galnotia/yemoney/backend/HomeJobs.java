package galnotia.yemoney.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/** The stand-in's home and navigation endpoints. */
final class HomeJobs {

    private HomeJobs() {
    }

    static void register(BackendStub b) {
        b.handlers.put("android/getRad", r -> robotAd(b, r));
    }

    /**
     * The robot's ad (asked when the newest ad was already seen or there is none): each earlier ad once per agent,
     * oldest first; the newest ad is the announcement that the app shows itself.
     */
    private static JSONObject robotAd(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONArray ads = b.table0("ads");
        String shown = r.account.optString("rad_shown");
        List<String> ids = Arrays.asList(shown.split(","));
        for (int i = 0; i < ads.length() - 1; i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (!ids.contains(ad.getString("ad_id"))) {
                r.account.put("rad_shown", shown + "," + ad.getString("ad_id"));
                return BackendStub.ok("تم جلب البيانات", new JSONArray().put(BackendStub.copy(ad)));
            }
        }
        throw new BackendStub.Fail("لا توجد اعلانات جديدة");
    }
}
