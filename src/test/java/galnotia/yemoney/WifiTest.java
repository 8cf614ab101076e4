/*
 * Robolectric tests of the wifi card features. A buyer's cabin screen lists networks and their
 * units, and a network's owner manages units and cards from the my-networks screens. Each test
 * logs in through AppTestBase, moves between screens with tile, click and follow, and checks both
 * what the screens show and the fake backend's tables and stored preferences. Dialog texts and
 * confirmations come from MoneyTest's helpers. The private helpers at the end open the owner's
 * stock report, read rows and option texts, open the favourites menu and return the alert a button
 * raises. Data arrives after screens open, so checks poll with waitFor.
 */
package galnotia.yemoney;

import static galnotia.yemoney.MoneyTest.confirm;
import static galnotia.yemoney.MoneyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.wifi.KabinaWifi;
import galnotia.yemoney.wifi.MyWifiNetsActivity;
import galnotia.yemoney.wifi.PutCardsWifiActivity;
import galnotia.yemoney.wifi.WifiCardsActivity;
import galnotia.yemoney.wifi.WifiGallaryActivity;
import galnotia.yemoney.wifi.WifiUnitsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WifiTest extends AppTestBase {

    @Test
    public void cardUploadedByTheOwnerIsSoldInTheCabinAndCountedInTheReport() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        tile(home, "كروت الواي فاي");
        KabinaWifi cabin = follow(home, KabinaWifi.class);
        LinearLayout nets = cabin.findViewById(R.id.linnets), units = cabin.findViewById(R.id.linunits);
        // Networks are listed with their number as a prefix, network 2 first.
        waitFor(() -> texts(nets).equals(List.of("2-شبكة السعيد", "1-شبكة النور")));
        // Buying with no network chosen raises an alert. After a network is chosen, buying with no
        // unit raises a different one.
        assertEquals("من فضلك اختر شبكة الواي فاي", alertAfter(cabin, "شراء"));
        click(cabin, "1-شبكة النور");
        waitFor(() -> texts(units).equals(List.of("يوم", "ساعة")));
        assertEquals("من فضلك اختر الفئة ", alertAfter(cabin, "شراء"));
        click(cabin, "يوم");
        ((EditText) cabin.findViewById(R.id.mobile)).setText("733555111");
        click(cabin, "شراء");
        // The confirmation names the network and the unit, and shows the unit's price of 300.
        assertEquals("الشبكة: 1-شبكة النور\nالفئة: يوم\nالمبلغ: 300\nهل توافق؟", text(ShadowDialog.getLatestDialog()));
        confirm();
        // The unit has no unsold card yet, so the purchase is refused with a sold-out message.
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals("نفدت كروت فئة يوم في شبكة النور"));

        tile(home, "شبكاتي");   // the owner of the network uploads cards of that unit
        WifiGallaryActivity report = openReport(follow(home, MyWifiNetsActivity.class));
        LinearLayout day = row(report, 1);
        assertEquals("فئة يوم", textOf(day, R.id.txtunit));
        // The remaining count for the day unit is 0 before the owner uploads.
        assertEquals("0 الباقي في", textOf(day, R.id.txtrem));
        day.findViewById(R.id.btnadd).performClick();
        PutCardsWifiActivity put = follow(report, PutCardsWifiActivity.class);
        EditText cards = put.findViewById(R.id.desc);
        // The text ny5 alone is refused with the paste-cards alert. The two lines set next are
        // accepted.
        cards.setText("ny5");
        assertEquals("من فضلك الصق الكروت في الحقل المخصص لذالك", alertAfter(put, "اضافة الكروت"));
        cards.setText("ny5501\nny5502");
        // The card count updates from the field's text alone, before anything is sent.
        assertEquals("عدد الكروت: 2", textOf(put.getWindow().getDecorView(), R.id.tvinfo));
        click(put, "اضافة الكروت");
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals("تم اضافة 2 كرت الى فئة يوم"));
        assertEquals("", cards.getText().toString());
        // After the two uploaded cards the table holds six, and they sit at indexes 4 and 5.
        assertEquals(6, backend.table("wifi_cards").length());

        // The cabin still has network 1 and the day unit chosen, so buying again now finds a card.
        click(cabin, "شراء");
        confirm();
        waitFor(() -> text(ShadowDialog.getLatestDialog()).startsWith("كرت شبكة النور"));
        assertEquals("كرت شبكة النور فئة يوم\nاسم المستخدم: ny5501\nكلمة المرور: ny5501", text(ShadowDialog.getLatestDialog()));
        // The first uploaded card, at index 4, is marked sold with status 1. The second stays
        // unsold with status 0.
        JSONObject sold = backend.table("wifi_cards").getJSONObject(4);
        assertEquals("ny5501", sold.getString("username"));
        assertEquals("1", sold.getString("status"));
        assertEquals("0", backend.table("wifi_cards").getJSONObject(5).getString("status"));
        // The sale is recorded as an item carrying the buyer's mobile, and the sold card points to
        // it through opitem_id.
        JSONObject item = backend.table("items").getJSONObject(0);
        assertEquals("154", item.getString("opitem_operation_id"));
        assertEquals("733555111", item.getString("opitem_tel"));
        assertEquals(item.getString("opitem_id"), sold.getString("opitem_id"));
        // The balance is 15000 minus the 300 price.
        assertEquals("14700", backend.account("agent").getString("balance"));
        assertEquals("", ((EditText) cabin.findViewById(R.id.mobile)).getText().toString());
        // The purchase also stores the network's id in the fav_net_ids preference.
        assertEquals("1", AppUtils.getValue(app, "fav_net_ids"));

        tile(home, "شبكاتي");
        LinearLayout counted = row(openReport(follow(home, MyWifiNetsActivity.class)), 1);
        assertEquals("تم بيع 1", textOf(counted, R.id.txtpaid));
        // After the sale the report counts one card sold and one remaining.
        assertEquals("1 الباقي في", textOf(counted, R.id.txtrem));
    }

    @Test
    public void networksAreFilteredBySearchNearbyAndFavouritesKeptOnThePhone() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        tile(home, "كروت الواي فاي");
        KabinaWifi cabin = follow(home, KabinaWifi.class);
        LinearLayout nets = cabin.findViewById(R.id.linnets);
        waitFor(() -> nets.getChildCount() == 2);
        EditText search = cabin.findViewById(R.id.fieldsearch);
        // Text is matched against names, while digits are matched against the network's number.
        search.setText("السعيد");
        waitFor(() -> texts(nets).equals(List.of("2-شبكة السعيد")));
        search.setText("1");   // digits: the network's number
        waitFor(() -> texts(nets).equals(List.of("1-شبكة النور")));
        search.setText("");
        waitFor(() -> nets.getChildCount() == 2);

        // The only scanned SSID contains the name النور, and the nearby filter then keeps network
        // 1 alone.
        ScanResult scan = new ScanResult();
        scan.SSID = "النور-5G";
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(scan));
        click(cabin, "القريبة");
        waitFor(() -> texts(nets).equals(List.of("1-شبكة النور")));

        click(cabin, "المفضلة");
        // No favourite has been stored yet, so the favourites filter shows nothing.
        waitFor(() -> nets.getChildCount() == 0);
        click(cabin, "الكل");
        waitFor(() -> nets.getChildCount() == 2);
        AlertDialog menu = favouriteMenu(cabin, "2-شبكة السعيد");
        // The long-press menu offers two items, and the first one adds the network to favourites.
        assertEquals(2, shadowOf(menu).getItems().length);
        shadowOf(menu).clickOnItem(0);
        assertEquals("تم اضافة الشبكة إلى قائمة الشبكات المفضلة لديك", text(ShadowDialog.getLatestDialog()));
        // The preference now holds just the id 2.
        assertEquals("2", AppUtils.getValue(app, "fav_net_ids"));
        click(cabin, "المفضلة");
        waitFor(() -> texts(nets).equals(List.of("2-شبكة السعيد")));

        menu = favouriteMenu(cabin, "2-شبكة السعيد");
        // Once the network is a favourite, the first menu item becomes remove.
        assertEquals("حذف من المفضلة", shadowOf(menu).getItems()[0].toString());
        shadowOf(menu).clickOnItem(0);
        assertEquals("تم حذف الشبكة من قائمة الشبكات المفضلة لديك", text(ShadowDialog.getLatestDialog()));
        // Removing the only favourite leaves the preference as an empty string.
        assertEquals("", AppUtils.getValue(app, "fav_net_ids"));
    }

    @Test
    public void offlineTheCardIsAskedForBySms() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        // The SMS numbers are fetched after login, so the test waits until the preference is
        // filled before going offline.
        waitFor(() -> !AppUtils.getValue(app, "sms_numbers").isEmpty());
        tile(home, "كروت الواي فاي");
        KabinaWifi cabin = follow(home, KabinaWifi.class);
        LinearLayout units = cabin.findViewById(R.id.linunits);
        waitFor(() -> ((LinearLayout) cabin.findViewById(R.id.linnets)).getChildCount() == 2);
        click(cabin, "1-شبكة النور");
        waitFor(() -> units.getChildCount() == 2);

        // A null active network info makes the app see no connection when the purchase is
        // confirmed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(cabin, "ساعة");
        ((EditText) cabin.findViewById(R.id.mobile)).setText("733555111");
        click(cabin, "شراء");
        confirm();
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals("لا يوجد اتصال بالانترنت!"));

        click(cabin, "شراء عبر SMS");
        confirm();
        Intent sms = shadowOf(cabin).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:711000222", sms.getDataString());   // the office number of the agent's operator (71)
        // The body holds a 32-character hash, a number, the mobile, and fixed fields for the
        // network and unit.
        Matcher m = Pattern.compile("#L@(\\w{32})@(\\d+)@733555111@0@1-1@F@N").matcher(sms.getStringExtra("sms_body"));
        assertTrue(sms.getStringExtra("sms_body"), m.matches());
        // The hash must equal the md5 of the number, then the client token, then the mobile.
        assertEquals(AppUtils.md5(m.group(2) + AppUtils.getClientInfo(app).get("token") + "733555111"), m.group(1));
        // The number is a Unix time in seconds and must lie within a minute of now.
        assertTrue(Math.abs(Long.parseLong(m.group(2)) - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())) < 60);
        // No operation request reached the backend, so the purchase went only by SMS.
        assertFalse(backend.table("requests").toString().contains("android/addEditOp"));
    }

    @Test
    public void askToAddOnesOwnNetworkGoesThroughTheOperationForm() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        tile(home, "كروت الواي فاي");
        KabinaWifi cabin = follow(home, KabinaWifi.class);
        click(cabin, "اضف شبكتك مجاناَ");
        OperationActivity form = follow(cabin, OperationActivity.class);
        ((EditText) form.findViewById(R.id.name_c)).setText("شبكة الامل نت");
        ((EditText) form.findViewById(R.id.tel)).setText("733444555");
        ((EditText) form.findViewById(R.id.address)).setText("تعز - الحوبان");
        ((EditText) form.findViewById(R.id.txt_notes)).setText("عشرة اجهزة بث");
        // Submitting with every field filled but no picture is refused.
        assertEquals("من فضلك قم باختيار صورة الجواز او البطاقة", alertAfter(form, "تقديم"));

        click(form, "اختيار صور");   // the app's gallery picker hands back the chosen paths
        // A real 20×20 PNG is written, so the form can read the chosen picture from disk.
        File photo = File.createTempFile("idcard", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's result is fed back with the photo's path followed by a | in the data extra.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", photo.getPath() + "|"));
        click(form, "تقديم");
        TextView status = form.findViewById(R.id.lbldisplayrsubmitop);
        waitFor(() -> status.getText().toString().startsWith("تم تقديم العملية"));
        JSONObject item = backend.table("items").getJSONObject(0);
        // The request is stored as an item carrying the network's name and address and a non-empty
        // image path.
        assertEquals("150", item.getString("opitem_operation_id"));
        assertEquals("شبكة الامل نت", item.getString("opitem_name"));
        assertEquals("تعز - الحوبان", item.getString("opitem_address"));
        assertFalse(item.getString("opitem_path_img").isEmpty());
        // The balance is unchanged at 15000, so the request cost the agent nothing.
        assertEquals("15000", backend.account("agent").getString("balance"));
    }

    @Test
    public void myNetworksOpenTheirCardsReportAndUnits() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // The drawer handler is called directly with the menu item, rather than by tapping it.
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_wifi));
        MyWifiNetsActivity mine = follow(home, MyWifiNetsActivity.class);
        LinearLayout list = mine.findViewById(R.id.linparent);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("شبكة النور", textOf(list, R.id.title));
        assertEquals("رقم الشبكة: 1", textOf(list, R.id.idnet));
        // Each of the three buttons must open its screen with the network's id and name as extras.
        for (Object[] button : new Object[][] {{"الكروت", WifiCardsActivity.class}, {"المعرض", WifiGallaryActivity.class},
                {"الفئات", WifiUnitsActivity.class}}) {
            click(mine, (String) button[0]);
            // Unchecked cast of the class stored in the Object array.
            Activity opened = follow(mine, (Class<? extends Activity>) button[1]);
            assertEquals("1", opened.getIntent().getStringExtra("netid"));
            assertEquals("شبكة النور", opened.getIntent().getStringExtra("netname"));
        }
        click(mine, "كبينة الواي فاي");
        follow(mine, KabinaWifi.class);

        // Exiting through the drawer logs out, so the next login is a different user.
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_exit));
        MainActivity other = loginAs("branch1", "br1pass");   // an agent who owns no network
        other.onNavigationItemSelected(((NavigationView) other.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_wifi));
        MyWifiNetsActivity none = follow(other, MyWifiNetsActivity.class);
        // A user with no networks gets a dialog and an empty list.
        waitFor(() -> text(ShadowDialog.getLatestDialog()).startsWith("في معرضك لا يوجد بعد شبكات واي فاي!"));
        assertEquals(0, ((LinearLayout) none.findViewById(R.id.linparent)).getChildCount());
    }

    @Test
    public void unitsAndPricesOfMyNetworkAreEditedAddedAndDeleted() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        tile(home, "شبكاتي");
        MyWifiNetsActivity mine = follow(home, MyWifiNetsActivity.class);
        waitFor(() -> ((LinearLayout) mine.findViewById(R.id.linparent)).getChildCount() == 1);
        click(mine, "الفئات");
        WifiUnitsActivity screen = follow(mine, WifiUnitsActivity.class);
        LinearLayout list = screen.findViewById(R.id.linparent);
        // The network has two units, and hour comes first.
        waitFor(() -> list.getChildCount() == 2);
        View hour = list.getChildAt(0);
        assertEquals("ساعة", textOf(hour, R.id.unit));
        ((EditText) hour.findViewById(R.id.price)).setText("150");
        hour.findViewById(R.id.btnsave).performClick();
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals("تم حفظ الفئة"));
        // The saved price reaches the backend's first unit row.
        assertEquals("150", backend.table("wifi_units").getJSONObject(0).getString("price"));

        // Adding with an empty name raises an alert. Adding with a name but no price raises
        // another.
        assertEquals("من فضلك اكتب الفئة", alertAfter(screen, "اضافة"));
        EditText name = screen.findViewById(R.id.unit), price = screen.findViewById(R.id.price);
        name.setText("شهر");
        assertEquals("من فضلك اكتب سعر الفئة", alertAfter(screen, "اضافة"));
        price.setText("5000");
        click(screen, "اضافة");
        waitFor(() -> list.getChildCount() == 3);   // the list is loaded again, with the new unit
        // Later dialogs can cover the success message, so all shown dialogs are searched for it.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> text(d).equals("تم اضافة الفئة")));
        assertEquals("", name.getText().toString());
        // The new unit is the fourth row in the table and belongs to network 1.
        JSONObject added = backend.table("wifi_units").getJSONObject(3);
        assertEquals("شهر", added.getString("name"));
        assertEquals("1", added.getString("network_id"));

        screen.refreshMyData();   // the title bar's refresh icon
        waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(0).findViewById(R.id.btndelete).performClick();
        confirm();
        // The hour unit has cards, so deleting it is refused and the list keeps three rows.
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals("لا يمكن حذف فئة لها كروت"));
        assertEquals(3, list.getChildCount());
        assertEquals("شهر", textOf(list.getChildAt(2), R.id.unit));
        // The new month unit has no cards, so it can be deleted, which leaves two rows on screen
        // and three in the table.
        list.getChildAt(2).findViewById(R.id.btndelete).performClick();
        confirm();
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals("تم حذف الفئة"));
        assertEquals(2, list.getChildCount());
        assertEquals(3, backend.table("wifi_units").length());
    }

    @Test
    public void cardsOfAUnitAreBrowsedByStateAndDeleted() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        tile(home, "شبكاتي");
        WifiGallaryActivity report = openReport(follow(home, MyWifiNetsActivity.class));
        View shownUnit = row(report, 0);
        report.refreshMyData();   // the refresh button: the report anew, not added below the one shown
        // The wait ends when the first row has been replaced or the row count has changed. Exactly
        // two rows afterwards shows that the refresh replaced the list rather than appending to
        // it.
        waitFor(() -> row(report, 0) != shownUnit || ((LinearLayout) report.findViewById(R.id.linparent)).getChildCount() != 2);
        assertEquals(2, ((LinearLayout) report.findViewById(R.id.linparent)).getChildCount());
        LinearLayout hour = row(report, 0);
        assertEquals("تم بيع 1", textOf(hour, R.id.txtpaid));
        // Tapping the sold count opens the unit's sold cards.
        hour.findViewById(R.id.txtpaid).performClick();
        WifiCardsActivity soldCards = follow(report, WifiCardsActivity.class);
        LinearLayout sold = soldCards.findViewById(R.id.linparent);
        waitFor(() -> sold.getChildCount() == 1);
        assertEquals("الرقم:nr48215", textOf(sold, R.id.tvnumcard));
        assertEquals("فئة: ساعة", textOf(sold, R.id.tvunit));
        assertEquals("ابتاع", textOf(sold, R.id.tvstatus));
        sold.getChildAt(0).findViewById(R.id.btndelete).performClick();
        confirm();
        // A card that has been sold cannot be deleted.
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals("لا يمكن حذف كرت تم بيعه"));

        // Tapping the remaining count opens the unit's unsold cards.
        hour.findViewById(R.id.txtrem).performClick();
        WifiCardsActivity left = follow(report, WifiCardsActivity.class);
        LinearLayout unsold = left.findViewById(R.id.linparent);
        waitFor(() -> unsold.getChildCount() == 2);
        assertEquals("الرقم:nr48214", textOf(unsold.getChildAt(0), R.id.tvnumcard));
        assertEquals("لم يبتاع", textOf(unsold.getChildAt(0), R.id.tvstatus));
        unsold.getChildAt(0).findViewById(R.id.btndelete).performClick();
        confirm();
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals("تم حذف الكرت"));
        assertEquals(1, unsold.getChildCount());
        assertEquals("الرقم:nr48213", textOf(unsold.getChildAt(0), R.id.tvnumcard));
        // The deleted card is gone from the backend too.
        assertFalse(backend.table("wifi_cards").toString().contains("nr48214"));
        View shownCard = unsold.getChildAt(0);
        left.refreshMyData();   // the refresh button: the unit's cards anew, from the first
        // The remaining card's view is replaced once the list is rebuilt, and the count stays one.
        waitFor(() -> unsold.getChildAt(0) != shownCard);
        assertEquals(1, unsold.getChildCount());
    }

    /** From my networks, the report (stock per unit) of the first network, once its rows are shown. */
    private WifiGallaryActivity openReport(MyWifiNetsActivity mine) {
        // The owner's network list must show its one row before the report button works on it.
        waitFor(() -> ((LinearLayout) mine.findViewById(R.id.linparent)).getChildCount() == 1);
        click(mine, "المعرض");
        WifiGallaryActivity report = follow(mine, WifiGallaryActivity.class);
        // The report is ready once its two unit rows are shown.
        waitFor(() -> ((LinearLayout) report.findViewById(R.id.linparent)).getChildCount() == 2);
        return report;
    }

    /**
     * The child at the index in the screen's linparent list, cast to LinearLayout.
     */
    private static LinearLayout row(Activity screen, int index) {
        return (LinearLayout) ((LinearLayout) screen.findViewById(R.id.linparent)).getChildAt(index);
    }

    /**
     * The text of the first view with this id found under the parent.
     */
    private static String textOf(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts of the options in a row of the cabin. */
    private static List<String> texts(LinearLayout options) {
        List<String> res = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            // Each option in the cabin rows is a TextView.
            res.add(((TextView) options.getChildAt(i)).getText().toString());
        }
        return res;
    }

    /** Selects the network and long-presses it: the favourites menu. */
    private AlertDialog favouriteMenu(KabinaWifi cabin, String network) {
        click(cabin, network);
        LinearLayout nets = cabin.findViewById(R.id.linnets);
        for (int i = 0; i < nets.getChildCount(); i++) {
            // The long press goes to the option whose text matches the network exactly.
            if (((TextView) nets.getChildAt(i)).getText().toString().equals(network)) nets.getChildAt(i).performLongClick();
        }
        // Idling lets the menu dialog open before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the button, idles the main looper, then returns the text of the latest dialog.
     */
    private String alertAfter(Activity screen, String button) {
        click(screen, button);
        shadowOf(Looper.getMainLooper()).idle();
        return text(ShadowDialog.getLatestDialog());
    }
}
