/*
 * Robolectric tests of the list screens opened from the drawer (commissions, deposits, daily
 * journal), the manager's SIM stock and branch screens, and the map, run against `backend`. The
 * static helpers here are also meant for other tests, while payment, opening and confirming steps
 * come from ReportTest. Paging works through each list's own scroll listener: scrollToEnd calls it
 * with the last row visible, the screen then asks for rows after its last id, and
 * scrollPastTheLastRowTwice checks that an empty page leaves the shown adapter in place. The map
 * test replaces the Maps services with dynamic proxies that record every marker added.
 */
package galnotia.yemoney;

import static galnotia.yemoney.ReportTest.confirm;
import static galnotia.yemoney.ReportTest.open;
import static galnotia.yemoney.ReportTest.pay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import galnotia.yemoney.network.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppTestBase {

    /** A row of a list as its adapter draws it. */
    static View row(ListView list, int position) {
        // convertView is null, so the row is built fresh; the reuse test passes a view itself when
        // it needs recycling.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The page at url, as the print screen's WebView would load it. */
    static String page(String url) throws Exception {
        // Unlike get() in HomeTest, no status is checked, but openStream throws an IOException on
        // an HTTP error status, which also fails the test.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The user scrolls to the end of the list. */
    static void scrollToEnd(ListView list) {
        // The shadow returns the listener the screen installed; calling it directly imitates a
        // scroll without any layout pass.
        AbsListView.OnScrollListener l = shadowOf(list).getOnScrollListener();
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // firstVisible 0 with visible equal to total means the last row is on screen; for 10 rows
        // this calls onScroll(list, 0, 10, 10).
        l.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
    }

    /** The user scrolls to the end of a list that has no more rows, twice: both times it asks for the rows below the last one,
     * and the rows shown stay (the first page does not replace them). */
    static void scrollPastTheLastRowTwice(AppTestBase test, ListView list, String method, String lastId) throws Exception {
        ListAdapter shown = list.getAdapter();
        for (int i = 0; i < 2; i++) {
            // The screen installs a new listener once the next page's response is handled, so a
            // changed listener shows that the response came.
            AbsListView.OnScrollListener before = shadowOf(list).getOnScrollListener();
            scrollToEnd(list);
            test.waitFor(() -> shadowOf(list).getOnScrollListener() != before);   // the empty page came
            // lastRequest returns the params of the latest request with this method; both times
            // lastid must be the last shown row's id, so an empty page does not move the cursor.
            assertEquals(lastId, test.lastRequest(method).getString("lastid"));
        }
        // The same adapter instance proves the rows were neither replaced nor reset by the empty
        // pages.
        assertSame(shown, list.getAdapter());
    }

    /** Waits for an alert with this message (a loader of the next request may be on top of it). */
    private void waitForAlert(String text) {
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // android.R.id.message is the message view of an alert; loader dialogs without one
                // are skipped, so a loader on top does not hide the alert.
                TextView message = d.findViewById(android.R.id.message);
                if (d.isShowing() && message != null && text.equals(message.getText().toString())) return true;
            }
            return false;
        });
    }

    private void waitForToast(String text) {
        // Only the latest toast is compared, so a matching toast no longer counts once a newer one
        // has replaced it.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void commissionsListTheShareOfEachPaidOperation() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        // One payment of 700: its commission at 1.5% is 700 × 0.015 = 10.5, which the row must
        // show together with the rate.
        pay(this, home, "777111222", "700");
        MyPrcntsActivity screen = open(this, home, R.id.nav_my_prcnt, MyPrcntsActivity.class);
        waitFor(() -> screen.listView.getAdapter() != null);

        View first = row(screen.listView, 0);
        assertEquals("سداد يمن موبايل رقم: 1000", text(first, R.id.title));
        // The row's date is the posting date of the first items row.
        String date = backend.table("items").getJSONObject(0).getString("opitem_date_posted");
        assertEquals("المبلغ: 700\nالعمولة: 10.5 (1.5%)\nالتاريخ: " + date,
                text(first, R.id.payan));
        // lastid "1000" is the id of the only row, which also appears in its title.
        scrollPastTheLastRowTwice(this, screen.listView, "android/getMyPrcnts", "1000");
        assertEquals(1, screen.listView.getAdapter().getCount());
    }

    @Test
    public void depositsListTheAmountsPaidInWithTheirPrintLink() throws Exception {
        MainActivity manager = loginAs("manager", "mngr123");
        // The manager transfers 3000 to account 104 and logs out, so the agent's login that
        // follows receives the deposit.
        ReportTest.transfer(this, manager, "104", "3000");
        AppUtils.logout(app);
        MainActivity home = loginAs("agent", "agent123");
        PaidsActivity screen = open(this, home, R.id.nav_paids, PaidsActivity.class);
        waitFor(() -> screen.listView.getAdapter() != null);

        View first = row(screen.listView, 0);
        assertEquals(1, screen.listView.getAdapter().getCount());
        assertEquals("المبلغ: 3000 ريال يمني ", text(first, R.id.amount));
        assertEquals("البيان: تحويل رصيد من حساب 101 أحمد علي الحكيمي", text(first, R.id.payan));
        // The deposit is moves row 1, the transfer's move, whose id 2 also shows in the print link
        // below.
        assertEquals(backend.table("moves").getJSONObject(1).getString("daily_date"), text(first, R.id.datetime));
        scrollPastTheLastRowTwice(this, screen.listView, "android/getDataPaids", "2");
        first.findViewById(R.id.print).performClick();
        String url = follow(screen, WebActivity1.class).getIntent().getStringExtra("url");
        // Only the ends of the URL are checked: account 104 and a token at the start, deposit id 2
        // and type paids at the end; the token's value is not checked.
        assertTrue(url, url.startsWith(backend.url() + "App/printsends?cid=104&token=") && url.endsWith("&id=2&type=paids"));
        String voucher = page(url);
        // The voucher page must show the heading of credit voucher 2 and an amount cell of 3000.
        assertTrue(voucher, voucher.contains("<h3>سند قيد دائن رقم 2</h3>") && voucher.contains("<th>لكم</th><td>3000 ريال</td>"));
    }

    @Test
    public void dailyJournalPagesThroughTheMovesOfTheAccount() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        // Eleven payments of 100 to 1100 make moves 1 to 11; the journal lists the newest first,
        // so the top row is 1100 with number 1010.
        for (int i = 1; i <= 11; i++) pay(this, home, "777111222", String.valueOf(100 * i));
        DailyActivity screen = open(this, home, R.id.nav_daily, DailyActivity.class);
        waitFor(() -> screen.listView.getAdapter() != null);

        // The first page holds 10 rows: moves 11 down to 2.
        assertEquals(10, screen.listView.getAdapter().getCount());
        View newest = row(screen.listView, 0);
        assertEquals("المبلغ: 1100 ريال يمني ", text(newest, R.id.amount));
        assertEquals("البيان: سداد يمن موبايل رقم 1010", text(newest, R.id.payan));
        scrollToEnd(screen.listView);
        waitFor(() -> screen.listView.getAdapter().getCount() == 11);
        // The next page is asked for below id 2, the last row of the first page, and brings move 1
        // with number 1000 as row 10.
        assertEquals("2", lastRequest("android/getDataDaily").getString("lastid"));
        assertEquals("البيان: سداد يمن موبايل رقم 1000", text(row(screen.listView, 10), R.id.payan));

        row(screen.listView, 10).findViewById(R.id.print).performClick();
        String url = follow(screen, WebActivity1.class).getIntent().getStringExtra("url");
        // The print link of the oldest row carries id 1 and type daily.
        assertTrue(url.endsWith("&id=1&type=daily"));
        assertTrue(page(url).contains("<h3>سند قيد مدين رقم 1</h3>"));
    }

    @Test
    public void aRowReusedForAMoveWithoutANoteShowsNoStatementInTheDepositsOrTheJournal() throws Exception {
        backend.stop();
        JSONObject seed = seed();   // two deposits of the office, the newer one without a note
        // The seed's moves are replaced with two deposits to 104; id 2, the newer one, has an
        // empty note.
        seed.put("moves", new JSONArray()
                .put(new JSONObject().put("daily_id", "1").put("client_id", "104").put("daily_toyou", "2000").put("daily_mustyou", "0")
                        .put("daily_note", "ايداع نقدي").put("daily_date", "2026-12-01 10:00:00").put("balance", "13000"))
                .put(new JSONObject().put("daily_id", "2").put("client_id", "104").put("daily_toyou", "2000").put("daily_mustyou", "0")
                        .put("daily_note", "").put("daily_date", "2026-12-02 10:00:00").put("balance", "15000")));
        start(seed);
        MainActivity home = loginAs("agent", "agent123");

        PaidsActivity paids = open(this, home, R.id.nav_paids, PaidsActivity.class);
        // Newest first: position 0 is the move without a note and position 1 the one with a note.
        waitFor(() -> paids.listView.getAdapter() != null && paids.listView.getAdapter().getCount() == 2);
        View noted = row(paids.listView, 1);
        assertEquals("البيان: ايداع نقدي", text(noted, R.id.payan));
        // Position 0 is drawn into the noted row's view as convertView: payan must be cleared to
        // "" instead of keeping the earlier statement.
        assertEquals("", text(paids.listView.getAdapter().getView(0, noted, paids.listView), R.id.payan));

        DailyActivity daily = open(this, home, R.id.nav_daily, DailyActivity.class);
        waitFor(() -> daily.listView.getAdapter() != null && daily.listView.getAdapter().getCount() == 2);
        noted = row(daily.listView, 1);
        assertEquals("البيان: ايداع نقدي", text(noted, R.id.payan));
        // The same reuse check for the journal, which must also clear payan on a recycled row.
        assertEquals("", text(daily.listView.getAdapter().getView(0, noted, daily.listView), R.id.payan));
    }

    @Test
    public void managerAddsListsAndDeletesTheSimStockOfABranch() throws Exception {
        MainActivity home = loginAs("manager", "mngr123");
        ClientsActivity clients = open(this, home, R.id.nav_clients, ClientsActivity.class);
        click(clients, "مخزون الشرائح");
        SimActivity sim = follow(clients, SimActivity.class);
        // The first toast on opening the screen shows that the branch has no stock yet.
        waitForToast("لم يتم العثور على بيانات");   // no stock yet

        click(sim, "إضافة");
        ViewGroup add = sim.findViewById(R.id.linadd);
        // The save button is the last child of the add panel.
        View save = add.getChildAt(add.getChildCount() - 1);
        save.performClick();
        // An empty form is refused with an alert.
        assertEquals("البيانات المطلوبة غير صحيحة", ReportTest.alert());
        ((EditText) sim.findViewById(R.id.childid)).setText("102");
        ((EditText) sim.findViewById(R.id.frmnum)).setText("777000001");
        ((EditText) sim.findViewById(R.id.tonum)).setText("777000005");
        // The count comes from the typed range: 777000005 − 777000001 + 1 = 5.
        assertEquals("العدد: 5", ((TextView) sim.findViewById(R.id.txtres)).getText().toString());
        save.performClick();
        // With branch and range filled, save is refused once more until the price is given.
        assertEquals("سعر الشريحة مطلوب", ReportTest.alert());
        ((EditText) sim.findViewById(R.id.simprice)).setText("500");
        save.performClick();
        waitFor(() -> backend.table("sims").length() == 7);   // two more SIMs of the seed belong to the agent
        // Row 2 is the first of the five SIMs just added, and it belongs to branch 102.
        assertEquals("102", backend.table("sims").getJSONObject(2).getString("simlist_client_id"));

        click(sim, "الباقات");
        ViewGroup bagat = sim.findViewById(R.id.linbagat);
        waitFor(() -> bagat.getChildCount() > 0);
        TableRow stock = (TableRow) ((ViewGroup) bagat.getChildAt(0)).getChildAt(0);
        // The stock row shows the branch, the count and the total, 5 × 500 = 2500 YER.
        assertEquals("فرع شارع تعز العدد: 5 2500YER", text(stock.getChildAt(0)) + " " + text(stock.getChildAt(1)) + " " + text(stock.getChildAt(2)));

        click(sim, "الارقام");
        ViewGroup numbers = sim.findViewById(R.id.linargamlist);
        waitFor(() -> numbers.getChildCount() > 0);
        click(sim, "حذف المحدد");
        // Deleting with nothing checked only gives an alert.
        assertEquals("قم بتحديد الارقام التي تريد حذفها", ReportTest.alert());
        sim.findViewById(R.id.checky).performClick();   // only the sold ones: none ("لم يتم العثور على بيانات")
        waitFor(() -> numbers.getChildCount() == 0);
        sim.findViewById(R.id.checkn).performClick();   // those not sold
        waitFor(() -> numbers.getChildCount() > 0);
        // One table with a row for each of the five unsold numbers added.
        ViewGroup table = (ViewGroup) numbers.getChildAt(0);
        assertEquals(5, table.getChildCount());
        TableRow first = (TableRow) table.getChildAt(0);
        // Child 0 of each row is its checkbox; children 1 to 3 are the branch, the number and the
        // sale status.
        assertEquals("فرع شارع تعز 777000001 لم يبتاع", text(first.getChildAt(1)) + " " + text(first.getChildAt(2)) + " " + text(first.getChildAt(3)));
        ((CheckBox) first.getChildAt(0)).setChecked(true);
        ((CheckBox) ((TableRow) table.getChildAt(1)).getChildAt(0)).setChecked(true);
        click(sim, "حذف المحدد");
        waitForAlert("تم حذف 2 رقم من المخزون");
        // Two of the seven rows are deleted, leaving 5 in `backend`.
        assertEquals(5, backend.table("sims").length());

        sim.findViewById(R.id.fieldclnts).performClick();   // the branches' popup: two searches typed one after the other
        ViewGroup found = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.linlist);
        waitFor(() -> found.getChildCount() == 5);   // its title, close button and search field, then both branches
        // Child 2 is the search field, after the title and the close button.
        EditText search = (EditText) found.getChildAt(2);
        search.setText("الحصبة");
        search.setText("تعز");
        // Both searches are typed before any answer comes: the wait needs at least three
        // getMeClients requests (the popup's list and each search) and a last child from branch
        // 102.
        waitFor(() -> requests("android/getMeClients") >= 3 && text(found.getChildAt(found.getChildCount() - 1)).startsWith("102/"));
        // Three fixed children plus one match: no result of the first search may remain.
        assertEquals(4, found.getChildCount());
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void managerSearchesItsBranchesAndManagesTheirAccounts() throws Exception {
        // A device id is set before branch1's first login, so `backend` records that id for
        // branch1 and the set-device step below can assign it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "b1d3v1ce");
        loginAs("branch1", "br1pass");   // the branch signs in once from its device
        AppUtils.logout(app);
        MainActivity home = loginAs("manager", "mngr123");
        ClientsActivity clients = open(this, home, R.id.nav_clients, ClientsActivity.class);
        ListView list = clients.findViewById(R.id.listclients);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("فرع شارع تعز", text(row(list, 0), R.id.tradename));
        assertEquals("خالد محمد السقاف الموبايل: 771234567", text(row(list, 0), R.id.desc));

        EditText search = clients.findViewById(R.id.txtsearch);
        search.setText("الحصبة");
        click(clients, "بحث");
        // The search narrows the two branches to the one that matches.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("فرع الحصبة", text(row(list, 0), R.id.tradename));
        search.setText("عدن");
        click(clients, "بحث");
        TextView error = clients.findViewById(R.id.txterrorclients);
        // A search with no match shows the error line instead of rows.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("لم يتم العثور على بيانات", error.getText().toString());
        // An empty search brings both branches back.
        search.setText("");
        click(clients, "بحث");
        waitFor(() -> list.getAdapter().getCount() == 2);

        row(list, 1).findViewById(R.id.setdevicebtn).performClick();
        confirm();
        // The branch at row 1 has never logged in, so it gets a toast and no device.
        waitForToast("لم يسجل سامي ناصر الشرعبي الدخول من اي جهاز بعد");
        row(list, 0).findViewById(R.id.setdevicebtn).performClick();
        confirm();
        waitForAlert("تم تعيين الجهاز b1d3v1ce لحساب خالد محمد السقاف");
        // The info button is clicked inside the wait, so each retry fetches fresh info until it
        // shows the active status and the device id.
        waitFor(() -> {
            row(list, 0).findViewById(R.id.infobtn).performClick();
            return ReportTest.alert().endsWith("الحالة: فعال\nارقام الاجهزة المصرحة:b1d3v1ce");
        });
        assertTrue(ReportTest.alert().startsWith("رقم الحساب: 102\nالاسم الرباعي: خالد محمد السقاف\nالاسم التجاري: فرع شارع تعز"));


        row(list, 0).findViewById(R.id.unactivatebtn).performClick();   // also signs the branch out
        confirm();
        waitForAlert("تم ايقاف حساب خالد محمد السقاف");
        assertEquals("0", backend.account("branch1").getString("active"));
        // No session row for client 102 may remain after the account is stopped.
        assertTrue(!backend.table("sessions").toString().contains("\"client_id\":\"102\""));
        // The row's buttons change only after the list reloads, so the test waits for the activate
        // button before clicking it.
        waitFor(() -> row(list, 0).findViewById(R.id.activatebtn).getVisibility() == View.VISIBLE);
        row(list, 0).findViewById(R.id.activatebtn).performClick();
        confirm();
        waitForAlert("تم تفعيل حساب خالد محمد السقاف");
        assertEquals("1", backend.account("branch1").getString("active"));

        row(list, 0).findViewById(R.id.rstpassbtn).performClick();
        confirm();
        waitForAlert("تم اعادة تعيين كلمة مرور خالد محمد السقاف وارسالها الى موبايله 771234567");
        JSONArray sms = backend.table("sms");
        // The new password reaches the branch by SMS: the last sms row must hold the password that
        // `backend` now stores for branch1.
        assertEquals("كلمة المرور الجديدة لحسابك في يمن موني: " + backend.account("branch1").getString("password"),
                sms.getJSONObject(sms.length() - 1).getString("text"));

        row(list, 0).findViewById(R.id.btntransf).performClick();
        TransferActivity transfer = follow(clients, TransferActivity.class);
        assertEquals("102", transfer.clientIdInput.getText().toString());
        // The transfer screen is opened with 102 filled in, and the branch's name is looked up
        // afterwards, hence the wait.
        waitFor(() -> transfer.clientNameView.getText().toString().equals("خالد محمد السقاف"));

        row(list, 0).findViewById(R.id.btnreport).performClick();
        ReportActivity report = follow(clients, ReportActivity.class);
        ViewGroup lines = report.findViewById(R.id.linrptdetail);
        waitFor(() -> lines.getChildCount() == 2);
        // The report opens with two lines: the period up to three days back and the earlier
        // balance of 50000.
        assertEquals(List.of("حتى " + ReportTest.day(-3), "رصيد سابق +50000"), ReportTest.lines(lines));
    }

    /** Plays Google's map service: every call is answered, the markers added are kept. */
    @SuppressWarnings("unchecked")
    private static <T> T mapsService(Class<T> type, List<MarkerOptions> markers) {
        // Each call on the proxy is answered without any Play Services; addMarker keeps its
        // options and returns another proxy built the same way over the same list, so the caller
        // gets a non-null result.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("addMarker")) {
                markers.add((MarkerOptions) args[0]);
                return mapsService(com.google.android.gms.internal.maps.zzt.class, markers);
            }
            // Calls returning IObjectWrapper get a wrapper around the method's name, which keeps
            // those results non-null.
            if (method.getReturnType() == com.google.android.gms.dynamic.IObjectWrapper.class) return ObjectWrapper.wrap(method.getName());
            // Any other call returns false for boolean, 0 for other primitive types and null for
            // object types.
            return method.getReturnType() == boolean.class ? false : method.getReturnType().isPrimitive() ? 0 : null;
        });
    }

    @Test
    public void mapShowsTheOwnPlaceAndTheOtherAgentsFromTheStandIn() {
        MainActivity home = loginAs("agent", "agent123");
        MapsActivity refused = open(this, home, R.id.nav_map, MapsActivity.class);
        // Without location permission the map screen finishes as soon as it opens.
        assertTrue(refused.isFinishing());   // no location permission

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<MarkerOptions> markers = new ArrayList<>();
        // The two factory classes are given proxies over the same markers list before the map
        // screen opens.
        BitmapDescriptorFactory.zza(mapsService(com.google.android.gms.internal.maps.zze.class, markers));
        CameraUpdateFactory.zza(mapsService(ICameraUpdateFactoryDelegate.class, markers));
        MapsActivity unplaced = open(this, home, R.id.nav_map, MapsActivity.class);   // no GPS fix yet: the others all the same
        // The test calls onMapReady itself with a GoogleMap that wraps a delegate proxy, so every
        // marker the screen adds lands in markers.
        unplaced.onMapReady(new GoogleMap(mapsService(IGoogleMapDelegate.class, markers)));
        // Without a location only the three other agents are marked; the list is cleared before
        // the next run.
        waitFor(() -> markers.size() == 3);
        markers.clear();

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.78);
        here.setLongitude(45.03);
        // The last known GPS location is set on the shadow LocationManager before a new map screen
        // opens, so that screen can mark its own place.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MapsActivity maps = open(this, home, R.id.nav_map, MapsActivity.class);
        maps.onMapReady(new GoogleMap(mapsService(IGoogleMapDelegate.class, markers)));
        // More than one marker means the others followed the own-place marker.
        waitFor(() -> markers.size() > 1);

        assertEquals("بقالة العمري", markers.get(0).getTitle());
        assertEquals(12.78, markers.get(0).getPosition().latitude, 1e-9);
        List<String> others = new ArrayList<>();
        for (MarkerOptions m : markers.subList(1, markers.size())) others.add(m.getTitle());
        // The own place comes first, at the latitude that was set; the other agents follow in the
        // order `backend` returns them, the first at latitude 15.3547.
        assertEquals(List.of("مؤسسة الحكيمي للصرافة", "فرع شارع تعز", "فرع الحصبة"), others);
        assertEquals(15.3547, markers.get(1).getPosition().latitude, 1e-9);
    }
}
