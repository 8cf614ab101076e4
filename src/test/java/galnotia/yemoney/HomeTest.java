/*
 * Robolectric tests of the home screen (MainActivity) and the screens its tiles and drawer open,
 * run against the `backend` server that AppTestBase provides. home() logs in, waits until both the
 * group grid and the ads ticker are filled, then empties the queue of started intents, so each
 * later next() returns only an intent that the test's own click started. Several tests stop
 * `backend`, edit a copy of seed() and start it again before logging in, so the app reads the
 * changed data. routes() maps a group's network or an operation's servtype to the screen class
 * expected for it, and the routing tests check every row of the backend's groups and operations
 * tables against that map.
 */
package galnotia.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.wifi.KabinaWifi;
import galnotia.yemoney.wifi.MyWifiNetsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

    /**
     * The whole text the home screen's error line must show once a refresh fails because `backend`
     * is stopped; it is compared by equality.
     */
    private static final String NET_ERROR = "خطأ! اثناء محاولة الحصول على البيانات";

    /** The home screen once its groups and ads (and the settings they carry) have come in. */
    private MainActivity home(String login, String password) {
        MainActivity home = loginAs(login, password);
        GridView grid = home.findViewById(R.id.gridview);
        // Both conditions are needed: the adapter is set when the groups arrive and the ticker
        // gets text when the ads arrive, so waiting for only one could let a test read the other
        // before it loads; adsWidget is a static field of MainActivity.
        waitFor(() -> grid.getAdapter() != null && MainActivity.adsWidget.getText().length() > 0);
        // Drains every intent started while the home screen loaded; without this, the first next()
        // in a test could return one of those instead of the intent its own click started.
        while (next(home) != null) {
        }
        return home;
    }

    private Intent next(Activity from) {
        // Returns and removes the oldest intent this activity started that has not been read yet,
        // or null when none is left.
        return shadowOf(from).getNextStartedActivity();
    }

    private void drawer(MainActivity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    private String tile(GridView grid, int position) {
        // Builds a fresh tile view (no convertView) and reads its textnote label, so the result
        // comes from the adapter's current data rather than from a view already on screen.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.textnote)).getText().toString();
    }

    /** The showing dialog that holds this text, or null. */
    private Dialog dialogWith(String text) {
        // getShownDialogs also lists dialogs that were later dismissed, so only dialogs still
        // showing are searched; a dismissed dialog with the text counts as absent.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText collects views whose text contains the given text, ignoring case,
            // so a dialog matches when any of its views holds the ad text.
            if (d.isShowing()) d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return d;
        }
        return null;
    }

    /**
     * Linear search that returns the first row whose value under key equals value; on no match it
     * returns null, and the caller's next getString then throws, failing the test.
     */
    private static JSONObject row(JSONArray rows, String key, String value) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString(key).equals(value)) return rows.getJSONObject(i);
        }
        return null;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails the test here instead of returning an error page.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The screens that a tile's network (a group) or servtype (a service) opens; any other opens the default. */
    private Map<String, Class<?>> routes() throws Exception {
        // Keys are matched against a group's group_network or an operation's servtype; any value
        // that is not a key sends the tile to the default screen.
        Map<String, Class<?>> routes = new HashMap<>();
        routes.put("yem", PaidActivity.class);
        routes.put("adslwline", AdslActivity.class);
        routes.put("transferin", TransferActivity.class);
        routes.put("kabinawifi", KabinaWifi.class);
        routes.put("mywifinets", MyWifiNetsActivity.class);
        routes.put("khazna", KhaznaActivity.class);
        // This key is read from backend settings, so it follows whatever op_send_money the seed
        // holds.
        routes.put(backend.settings().getString("op_send_money"), MsendActivity.class);
        routes.put("bankargam", BankArgamActivity.class);
        return routes;
    }

    @Test
    public void eachGroupTileOpensTheScreenItsNetworkRoutesTo() throws Exception {
        // seed() gives a fresh copy that is edited and then served: `backend` must be stopped
        // before start(seed) can serve it.
        JSONObject seed = seed();   // the first group shows a picture in place of its icon
        seed.getJSONArray("groups").getJSONObject(0).put("typedisplay", "img").put("path_img", "uploads/yem.jpg");
        backend.stop();
        start(seed);
        MainActivity home = home("agent", "agent123");
        GridView grid = home.findViewById(R.id.gridview);
        // Asks for tile 0 while passing tile 1's view as convertView, so the checks below prove
        // that a recycled view is switched to show the picture (img visible, txticon gone) instead
        // of keeping tile 1's layout.
        View reused = grid.getAdapter().getView(0, grid.getAdapter().getView(1, null, grid), grid);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.img).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.txticon).getVisibility());
        Map<String, Class<?>> routes = routes();
        // These two numeric network codes are routed only for group tiles in this test.
        routes.put("150", SadadActivity.class);
        routes.put("171", SabaActivity.class);

        JSONArray groups = backend.table("groups");
        Set<String> opened = new HashSet<>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            // Tiles follow table order: position i must show the group_name of groups row i.
            assertEquals(g.getString("group_name"), tile(grid, i));
            grid.performItemClick(null, i, i);
            Intent intent = next(home);
            // A group whose network is not in routes, including an empty network, must open
            // ServiceActivity.
            String expected = routes.getOrDefault(g.getString("group_network"), ServiceActivity.class).getName();
            assertEquals(expected, intent.getComponent().getClassName());
            assertEquals(g.getString("group_ids"), intent.getStringExtra("ids"));
            assertEquals(g.getString("group_name"), intent.getStringExtra("name"));
            opened.add(expected);
        }
        // Distinct screen classes opened must number every route plus the default; for example,
        // with 10 keys, 11 distinct classes must appear, so a seed without a group for some
        // network fails here.
        assertEquals(routes.size() + 1, opened.size());
    }

    @Test
    public void aGroupsServiceTilesOpenTheScreenTheirServtypeRoutesTo() throws Exception {
        MainActivity home = home("agent", "agent123");
        GridView grid = home.findViewById(R.id.gridview);
        Map<String, Class<?>> routes = routes();

        JSONArray groups = backend.table("groups"), operations = backend.table("operations");
        Set<String> opened = new HashSet<>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            // Only groups with an empty network open the service list; tiles with a network were
            // covered by the test above.
            if (!g.getString("group_network").isEmpty()) continue;
            grid.performItemClick(null, i, i);
            ServiceActivity service = follow(home, ServiceActivity.class);
            // group_ids is a comma-separated list of operation ids, for example "1,2,3" giving
            // three service tiles, which is why the wait compares the adapter count to the number
            // of ids.
            List<String> ids = Arrays.asList(g.getString("group_ids").split(","));
            waitFor(() -> service.gridView.getAdapter() != null && service.gridView.getAdapter().getCount() == ids.size());
            assertEquals(g.getString("group_name"), service.name);
            Set<String> tiles = new HashSet<>();
            for (int t = 0; t < ids.size(); t++) {
                service.gridView.performItemClick(null, t, t);
                Intent intent = next(service);
                // Tile order is not assumed: each clicked tile's op_id is looked up in operations,
                // and the set comparison after the loop checks that the tiles cover exactly the
                // group's ids.
                JSONObject op = row(operations, "operation_id", intent.getStringExtra("op_id"));
                assertEquals(op.getString("operation_name"), intent.getStringExtra("op_name"));
                assertEquals(op.getString("operation_fields"), intent.getStringExtra("op_fields"));
                // Here the default for a servtype that is not in routes is OperationActivity
                // rather than ServiceActivity.
                String expected = routes.getOrDefault(op.getString("servtype"), OperationActivity.class).getName();
                assertEquals(expected, intent.getComponent().getClassName());
                tiles.add(op.getString("operation_id"));
                opened.add(expected);
            }
            assertEquals(new HashSet<>(ids), tiles);
        }
        // Counted over every service group together: every route and OperationActivity must each
        // be opened by at least one service tile.
        assertEquals(routes.size() + 1, opened.size());
    }

    @Test
    public void adsTickerAndTheAnnouncementShowOnceThenTheRobotGivesTheEarlierAds() throws Exception {
        MainActivity home = home("agent", "agent123");
        JSONArray ads = backend.table("ads");
        String ticker = "";
        // The expected ticker is each ad_text followed by "@ ", in table order, including after
        // the last ad.
        for (int i = 0; i < ads.length(); i++) ticker += ads.getJSONObject(i).getString("ad_text") + "@ ";
        assertEquals(ticker, MainActivity.adsWidget.getText().toString());
        // The settings delivered with the home data must also be stored in the app's own values.
        assertEquals(backend.settings().getString("op_send_money"), AppUtils.getValue(app, "op_send_money"));

        // The last row counts as the newest ad, which pops up at start; the first row is the
        // earlier ad that the refreshes below bring up.
        JSONObject newest = ads.getJSONObject(ads.length() - 1), first = ads.getJSONObject(0);
        String newestText = newest.getString("ad_text"), firstText = first.getString("ad_text");
        // If no showing dialog holds the newest ad, popup is null and the click below throws.
        Dialog popup = dialogWith(newestText);
        popup.findViewById(R.id.btnclose).performClick();
        assertFalse(popup.isShowing());
        // Closing the popup stores "seen" under "adid" plus the ad id, and the steps below show
        // that this keeps it from showing again.
        assertEquals("seen", AppUtils.getValue(app, "adid" + newest.getString("ad_id")));
        // No android/getRad request may be made before the first refresh; the count is checked
        // again after the second refresh.
        assertEquals(0, requests("android/getRad"));

        // seen: the announcement stays closed, the robot shows the earlier ad instead
        home.findViewById(R.id.refreshd).performClick();
        waitFor(() -> dialogWith(firstText) != null);
        assertNull(dialogWith(newestText));
        Dialog robot = dialogWith(firstText);
        ((androidx.appcompat.app.AlertDialog) robot).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String firstKey = "adid" + first.getString("ad_id");
        // Storing the value and closing the dialog are waited for together, because the test does
        // not know which of the two happens first.
        waitFor(() -> AppUtils.getValue(app, firstKey).equals("seen") && !robot.isShowing());

        // nothing left for the robot: no dialog at all
        home.findViewById(R.id.refreshd).performClick();
        // The second refresh is the second getRad request; the latest dialog must be closed, and
        // the asserts below check that neither ad shows.
        waitFor(() -> requests("android/getRad") == 2 && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(dialogWith(firstText));
        assertNull(dialogWith(newestText));
    }

    @Test
    public void contactTheOfficeOnWhatsAppAndShareTheApp() throws Exception {
        MainActivity home = home("agent", "agent123");
        click(home, "مراسلة الإدارة عبر واتساب");
        // The app's intent is wrapped in a chooser, and the chooser carries it in EXTRA_INTENT.
        Intent chooser = next(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent whatsApp = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, whatsApp.getAction());
        assertEquals("com.whatsapp", whatsApp.getPackage());
        // The smsto: URI addresses the office phone_number taken from backend settings.
        assertEquals("smsto:" + backend.settings().getString("phone_number"), whatsApp.getDataString());
        String text = whatsApp.getStringExtra(Intent.EXTRA_TEXT);
        // The message must carry the agent's account number 104 and the name stored for the
        // agent's account.
        assertTrue(text.contains("رقم حسابي: 104"));
        assertTrue(text.contains("الاسم: " + backend.account("agent").getString("name")));

        drawer(home, R.id.nav_share);
        Intent share = next(home);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text ends with the store link for this package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=galnotia.yemoney"));
    }

    @Test
    public void webPortalAndProductStoreLoadTheStandInsPages() throws Exception {
        MainActivity home = home("agent", "agent123");
        drawer(home, R.id.nav_web1);
        WebActivity web = follow(home, WebActivity.class);
        // The shadow WebView only records the URL passed to loadUrl and fetches nothing, so get()
        // fetches the page from `backend` to check what it serves.
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(backend.url() + "login", url);
        String page = get(url);
        assertTrue(page.contains("مرحباً بكم في بوابة الوكلاء"));
        // The page must include the name of the places row whose customer_id is 44.
        assertTrue(page.contains(row(backend.table("places"), "customer_id", "44").getString("customer_name")));

        drawer(home, R.id.nav_device);
        ProductsActivity products = follow(home, ProductsActivity.class);
        url = shadowOf(products.webView).getLastLoadedUrl();
        assertEquals(backend.url() + "products", url);
        page = get(url);
        assertTrue(page.contains(backend.table("groups").getJSONObject(0).getString("group_name")));
        assertTrue(page.contains(backend.table("operations").getJSONObject(0).getString("operation_name")));
    }

    @Test
    public void drawerScreensShowThePlaceAndAppDataAndHideTheClientsItemFromAgents() throws Exception {
        MainActivity home = home("agent", "agent123");
        // customer_id is stored after home() returns, so the test waits for it before looking up
        // the places row that matches it.
        waitFor(() -> !AppUtils.getValue(app, "customer_id").isEmpty());
        JSONObject place = row(backend.table("places"), "customer_id", AppUtils.getValue(app, "customer_id"));

        drawer(home, R.id.nav_about);
        AbountActivity about = follow(home, AbountActivity.class);
        // The about text joins the place's name, address line, phone line and note with newlines,
        // in that order.
        assertEquals(place.getString("customer_name") + "\nالعنوان: " + place.getString("customer_address")
                + "\nالهاتف: " + place.getString("customer_tel") + "\n" + place.getString("customer_note"),
                ((TextView) about.findViewById(R.id.txtplace)).getText().toString());

        drawer(home, R.id.nav_info);
        InfoActivity info = follow(home, InfoActivity.class);
        assertEquals(place.getString("customer_info"), ((TextView) info.findViewById(R.id.txtinfo)).getText().toString());
        assertEquals("الشروط والاحكام:\n" + place.getString("customer_terms"),
                ((TextView) info.findViewById(R.id.txtterms)).getText().toString());

        drawer(home, R.id.nav_manage);
        InfoBank bank = follow(home, InfoBank.class);
        assertEquals(place.getString("customer_bank"), ((TextView) bank.findViewById(R.id.txtbank)).getText().toString());

        drawer(home, R.id.nav_update);
        UpdateActivity update = follow(home, UpdateActivity.class);
        assertEquals("الإصدار المثبت: " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) update.findViewById(R.id.txtversion)).getText().toString());

        // The agent account must not see the clients item; the next test checks that the manager
        // account does.
        assertFalse(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_clients).isVisible());
    }

    @Test
    public void managerSeesTheClientsItemThatOpensTheClientsScreen() {
        // loginAs alone: this test needs neither the groups nor the ads to have loaded.
        MainActivity home = loginAs("manager", "mngr123");
        assertTrue(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_clients).isVisible());
        drawer(home, R.id.nav_clients);
        assertEquals(ClientsActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void refreshReloadsFromTheStandInAndTheErrorLineRetriesWhileItIsDown() throws Exception {
        MainActivity home = home("agent", "agent123");
        GridView grid = home.findViewById(R.id.gridview);
        TextView error = home.findViewById(R.id.txt_error_notes);
        String oldName = tile(grid, 0);

        // the stand-in goes down, keeping its data and sessions for when it comes back
        JSONObject seed = seed();
        seed.put("sessions", backend.table("sessions"));
        backend.stop();

        home.findViewById(R.id.refreshd).performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE && error.getText().toString().equals(NET_ERROR));
        // A failed refresh leaves the grid's earlier data in place.
        assertEquals(oldName, tile(grid, 0));

        // the error line retries the groups: the app's cache answers while the stand-in is down
        error.performClick();
        // The retry hides the error line, and the tile name stays the same.
        waitFor(() -> error.getVisibility() == View.GONE);
        assertEquals(oldName, tile(grid, 0));

        // back up with a renamed group: the refresh button asks the stand-in again
        seed.getJSONArray("groups").getJSONObject(0).put("group_name", oldName + " وباقاتها");
        start(seed);

        home.findViewById(R.id.refreshd).performClick();
        waitFor(() -> tile(grid, 0).equals(oldName + " وباقاتها"));
        assertEquals(View.GONE, error.getVisibility());
        // `backend` logs each request in its requests table with its method and params; the
        // methods sent with isserver "1" are collected, and the three lists must all be among
        // them.
        JSONArray log = backend.table("requests");
        Set<String> refreshed = new HashSet<>();
        for (int i = 0; i < log.length(); i++) {
            JSONObject r = log.getJSONObject(i);
            if (r.getJSONObject("params").optString("isserver").equals("1")) refreshed.add(r.getString("method"));
        }
        assertTrue(refreshed.containsAll(Arrays.asList("android/getOpsGroup", "android/getPlaces", "android/getAds")));
    }

    @Test
    public void anAdAskingForTheUpdateStoresEveryListTariffsIncluded() throws Exception {
        JSONObject seed = seed();
        // A third ad is added with an empty path_img; after it arrives, each list below must end
        // up as a non-empty table in the app's local database.
        seed.getJSONArray("ads").put(new JSONObject().put("ad_id", "3").put("ad_text", "تم تحديث الباقات update").put("path_img", ""));
        backend.stop();
        start(seed);
        home("agent", "agent123");
        LocalDatabase store = new LocalDatabase(app);
        String[] lists = {"getplaces", "getops", "getmtnoffers", "getmtn", "getwhy", "getmobile", "getsaba", "gettypetarif", "getnetworks",
                "getwifiunits", "getcurrency", "gettransfers", "getsabaoffers", "getcity", "gettransport", "getadslwliner"};
        // All 16 tables must exist and hold at least one row; the wait fails if even one of them
        // never fills.
        waitFor(() -> Arrays.stream(lists).allMatch(list -> store.tableExists(list) && store.countRows(list) > 0));
        // queryJson with a null second argument returns JSON whose "data" array holds the stored
        // tariff rows; its count must match the seed's tariffs and its first row must have this
        // tarif_name.
        JSONArray tariffs = new JSONObject(store.queryJson("gettypetarif", null)).getJSONArray("data");
        assertEquals(seed.getJSONArray("tariffs").length(), tariffs.length());
        assertEquals("دفع مسبق", tariffs.getJSONObject(0).getString("tarif_name"));
    }
}
