package galnotia.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import galnotia.yemoney.network.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OperationTest extends AppTestBase {

    @Test
    public void serviceTileFormChecksItsFieldsPaysTheChosenUnitAndOpensTheList() throws Exception {
        OperationActivity form = form("شحن وحدات فوري");
        assertEquals(View.VISIBLE, shown(form, R.id.tel));
        assertEquals(View.GONE, shown(form, R.id.anothersum));
        assertEquals(View.GONE, shown(form, R.id.name_c));

        assertEquals("من فضلك اكتب رقم الهاتف", alertAfter(form, "تقديم"));
        text(form, R.id.tel, "771234567");   // a Yemen Mobile number: its units
        RadioGroup units = form.findViewById(R.id.radiounits);
        waitFor(() -> units.getChildCount() == 3);
        assertEquals("500-520YER", ((TextView) units.getChildAt(1)).getText().toString());

        TextView status = form.findViewById(R.id.lbldisplayrsubmitop);
        click(form, "تقديم");   // no unit chosen: the office refuses
        waitFor(() -> status.getText().toString().equals("من فضلك اختر الفئة"));

        units.check(2);
        click(form, "سلفة");
        click(form, "تقديم");
        assertTrue(message().startsWith("سيتم تسديد الرقم:771234567. بمبلغ:500-520YER"));
        confirm();
        waitFor(() -> status.getText().toString().startsWith("تم تقديم العملية"));
        JSONObject item = backend.table("items").getJSONObject(0);
        assertEquals("تم تقديم العملية رقم " + item.getString("opitem_id") + ": شحن وحدات فوري، المبلغ 640 ريال", status.getText().toString());
        assertEquals("640", item.getString("opitem_price"));
        assertEquals("120", item.getString("opitem_anothersum"));
        assertEquals("14360", backend.account("agent").getString("balance"));

        Intent opened = shadowOf(form).getNextStartedActivity();
        assertEquals(OpsActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(shadowOf(form).getNextStartedActivity());   // the list opens once
        Robolectric.buildActivity(OpsActivity.class, opened).setup();
        waitFor(() -> OpsActivity.adapter != null && OpsActivity.adapter.getCount() == 1);
        View row = OpsActivity.adapter.getView(0, null, OpsActivity.listMain);
        assertEquals("شحن وحدات فوري", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.item_spans)).getText().toString().startsWith(" السعر: 640  سلفة: 120"));
    }

    @Test
    public void aPickedContactOrATypedNumberLoadsItsNetworksChoices() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        OperationActivity form = form("شحن وحدات فوري");
        form.findViewById(R.id.btnAddContact).performClick();
        Uri contact = Uri.parse("content://com.android.contacts/data/phones/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList("data1", "display_name"));
        cursor.setResults(new Object[][] {{"+967 73-123 4567", "سعيد الحداد"}});
        shadowOf(form.getContentResolver()).setCursor(contact, cursor);
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(contact));

        assertEquals("731234567", ((EditText) form.findViewById(R.id.tel)).getText().toString());
        RadioGroup units = form.findViewById(R.id.radiounits);
        waitFor(() -> units.getChildCount() == 2);   // an MTN number: the MTN units and the pay types
        assertEquals("1000-1030YER", ((TextView) units.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.radiotypepay).getVisibility());
        assertEquals("سعيد الحداد", ((TextView) form.findViewById(R.id.txtnametel)).getText().toString());

        tile(services, "باقات واي");
        OperationActivity why = follow(services, OperationActivity.class);
        text(why, R.id.tel, "701234567");
        RadioGroup offers = why.findViewById(R.id.radiounits);
        waitFor(() -> offers.getChildCount() == 2);
        assertEquals("واي ماكس 15 جيجا/ 6000YER", ((TextView) offers.getChildAt(1)).getText().toString());
    }

    @Test
    public void theCommissionOfTheAmountIsShownAndCharged() throws Exception {
        OperationActivity form = form("رصيد سبأفون بالعمولة");
        text(form, R.id.anothersum, "1000");
        assertEquals("يجب كتابة رقم التلفون اولاً", message());
        text(form, R.id.tel, "711234567");
        text(form, R.id.anothersum, "2000");
        TextView percent = form.findViewById(R.id.txtprocent);
        waitFor(() -> percent.getText().toString().startsWith("عمولة"));
        assertEquals("عمولة الخدمة 3%: 60 ريال، سيتم خصم 2060 ريال من رصيدك", percent.getText().toString());

        click(form, "تقديم");
        assertTrue(message().startsWith("سيتم تسديد الرقم:711234567. بمبلغ:2000"));
        confirm();
        waitFor(() -> backend.table("items").length() == 1);
        assertEquals("12940", backend.account("agent").getString("balance"));
    }

    @Test
    public void simFormTakesTheTariffThePhotoAScannedOrAStockNumber() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        OperationActivity form = form("شريحة جديدة");
        Spinner tariff = form.findViewById(R.id.typetarif);
        waitFor(() -> tariff.getCount() == 3);
        assertEquals("من فضلك اختر نوع الباقة", alertAfter(form, "تقديم"));
        tariff.setSelection(2);
        click(form, "شريحة");
        text(form, R.id.name_c, "علي احمد");
        text(form, R.id.number_reg, "01010123456");
        text(form, R.id.tel, "733445566");
        ((Spinner) form.findViewById(R.id.dis)).setSelection(15);
        ((Spinner) form.findViewById(R.id.mis)).setSelection(1);
        ((Spinner) form.findViewById(R.id.yis)).setSelection(2020 - 1990 + 1);
        ((Spinner) form.findViewById(R.id.dbd)).setSelection(20);
        ((Spinner) form.findViewById(R.id.mbd)).setSelection(3);
        ((Spinner) form.findViewById(R.id.ybd)).setSelection(1990 - 1920 + 1);
        assertEquals("من فضلك اكتب رقم الشريحة/ البرمجة", alertAfter(form, "تقديم"));

        click(form, "مسح");   // the scanner reads the SIM's code
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "89967011999999"));
        EditText sim = form.findViewById(R.id.number_sim);
        assertEquals("89967011999999", sim.getText().toString());
        sim.performClick();   // a SIM: search the stock, starting from the number in the field
        waitFor(() -> "لا توجد شرائح مطابقة في مخزونك".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        form.simSearchInput.setText("0000");
        waitFor(() -> form.simNumbersLayout.getChildCount() == 2);
        form.simNumbersLayout.getChildAt(1).performClick();
        assertEquals("89967011000002", sim.getText().toString());

        assertEquals("من فضلك قم باختيار صورة الجواز او البطاقة", alertAfter(form, "تقديم"));
        click(form, "اختيار صور");
        File photo = File.createTempFile("card", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;   // the phone's pictures, this one without a thumbnail
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "card.jpg");
        picture.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        custom_gallery gallery = Robolectric.buildActivity(custom_gallery.class, pick).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // its thumbnail is looked up at once
        try {
            gallery.adapter.getView(0, null, gallery.gridView);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gallery.adapter.getCount());
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("data", photo.getPath() + "|"));
        click(form, "تقديم");
        waitFor(() -> backend.table("items").length() == 1);

        JSONObject item = backend.table("items").getJSONObject(0);
        assertEquals("علي احمد", item.getString("opitem_name"));
        assertEquals("2", item.getString("opitem_tarif_id"));
        assertEquals("1", item.getString("opitem_typeoperation"));
        assertEquals("2020-01-15", item.getString("opitem_date_issue"));
        assertEquals("1990-03-20", item.getString("opitem_date_bd"));
        assertEquals("89967011000002", item.getString("opitem_number_sim"));
        JSONObject file = backend.table("files").getJSONObject(0);
        assertEquals("android/addEditOp", file.getString("method"));
        assertEquals("uploads/operations/" + file.getString("file"), item.getString("opitem_path_img"));
        assertEquals("1", backend.table("sims").getJSONObject(1).getString("simlist_active"));
    }

    @Test
    public void travelTicketShowsThePriceAndTheTripsAndBooksOne() throws Exception {
        OperationActivity form = form("تذاكر السفر");
        Spinner from = form.findViewById(R.id.cityfrom), to = form.findViewById(R.id.cityto), company = form.findViewById(R.id.transportcms);
        waitFor(() -> from.getCount() == 4 && to.getCount() == 4 && company.getCount() == 3);
        from.setSelection(1);
        to.setSelection(2);
        company.setSelection(1);
        waitFor(() -> message().startsWith("سعر التذكرة"));
        assertEquals("سعر التذكرة من صنعاء الى عدن عبر البراق للنقل الجماعي: كبير 9000 ريال، صغير 6000 ريال", message());
        click(form, "صغير");
        waitFor(() -> message().endsWith(": صغير 6000 ريال"));

        form.findViewById(R.id.tickett).performClick();   // the trips of a day: the day first
        waitFor(() -> "من فضلك اختر تاريخ السفر".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        form.findViewById(R.id.ticketd).performClick();
        ((DatePickerDialog) top()).updateDate(2025, 5, 1);
        confirm();
        assertEquals("2025-06-01", ((EditText) form.findViewById(R.id.ticketd)).getText().toString());
        form.findViewById(R.id.tickett).performClick();
        waitFor(() -> top() != null && view(top(), "14:00") != null);
        view(top(), "14:00").performClick();
        assertEquals("14:00", ((EditText) form.findViewById(R.id.tickett)).getText().toString());

        text(form, R.id.name_c, "ناصر سالم");
        text(form, R.id.tel, "777111222");
        click(form, "تقديم");
        waitFor(() -> backend.table("items").length() == 1);
        JSONObject item = backend.table("items").getJSONObject(0);
        assertEquals("6000", item.getString("opitem_price"));
        assertEquals("2025-06-01 14:00:00", item.getString("opitem_ticketdate"));
        assertEquals("1", item.getString("opitem_agetype"));
        assertEquals("9000", backend.account("agent").getString("balance"));
    }

    @Test
    public void wifiCardThroughTheFormSellsACardOfTheChosenUnit() throws Exception {
        OperationActivity form = form("كرت واي فاي");
        Spinner network = form.findViewById(R.id.wifinetwork), unit = form.findViewById(R.id.wifiunit);
        waitFor(() -> network.getCount() == 3);
        network.setSelection(1);
        waitFor(() -> unit.getCount() == 3);
        long settled = System.currentTimeMillis() + 1000;   // the units come twice (cache, then the stand-in)
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals("يوم-300YER", unit.getItemAtPosition(2));
        unit.setSelection(2);
        text(form, R.id.tel, "771234567");
        TextView status = form.findViewById(R.id.lbldisplayrsubmitop);
        click(form, "تقديم");
        assertTrue(message().contains("فئة الكرت يوم"));
        confirm();
        waitFor(() -> status.getText().toString().equals("نفدت كروت فئة يوم في شبكة النور"));

        unit.setSelection(1);
        click(form, "تقديم");
        confirm();
        waitFor(() -> status.getText().toString().startsWith("كرت شبكة النور فئة ساعة"));
        assertEquals("1", backend.table("wifi_cards").getJSONObject(0).getString("status"));
        assertEquals("14900", backend.account("agent").getString("balance"));
    }

    @Test
    public void editingATransferFromTheListShowsItsReceiptToShareAndPrint() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        waitFor(() -> AppUtils.getValue(app, "op_send_money").equals("151"));
        tile(home, "ارسال حوالة");
        MsendActivity send = follow(home, MsendActivity.class);
        Spinner sendCurrency = send.findViewById(R.id.currency), sendCompany = send.findViewById(R.id.transfid);
        waitFor(() -> sendCurrency.getCount() == 4 && sendCompany.getCount() == 3);
        text(send, R.id.amount, "10000");
        text(send, R.id.sendername, "صالح احمد");
        text(send, R.id.rcvrname, "فهد علي");
        text(send, R.id.rcvrmobile, "777888999");
        sendCurrency.setSelection(1);
        sendCompany.setSelection(2);
        click(send, "إرسال");
        confirm();
        waitFor(() -> backend.table("items").length() == 1);
        String id = backend.table("items").getJSONObject(0).getString("opitem_id");

        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_ops));
        OpsActivity list = follow(home, OpsActivity.class);
        waitFor(() -> OpsActivity.adapter != null && OpsActivity.adapter.getCount() == 1);
        OpsActivity.adapter.getView(0, null, OpsActivity.listMain).findViewById(R.id.imgeditItem).performClick();
        OperationActivity form = follow(list, OperationActivity.class);
        EditText receiver = form.findViewById(R.id.receiver), amount = form.findViewById(R.id.anothersum);
        Spinner currency = form.findViewById(R.id.currency), company = form.findViewById(R.id.transfercms);
        waitFor(() -> receiver.getText().toString().equals("فهد علي") && currency.getCount() == 4 && company.getCount() == 3);
        assertEquals(View.VISIBLE, shown(form, R.id.sender));
        assertEquals("10500", amount.getText().toString());
        amount.requestFocus();
        receiver.requestFocus();   // leaving the amount shows the transfer's fee
        waitFor(() -> message().startsWith("عمولة ارسال مبلغ 10500 هي 500"));

        receiver.setText("فهد علي الصبري");
        currency.setSelection(1);
        company.setSelection(2);
        click(form, "تقديم");
        waitFor(() -> note().startsWith(form.getString(R.string.app_name) + ", تم تعديل العملية رقم " + id));
        JSONObject item = backend.table("items").getJSONObject(0);
        assertEquals("فهد علي الصبري", item.getString("opitem_receiver"));
        assertEquals("10500", item.getString("opitem_price"));
        assertEquals("4500", backend.account("agent").getString("balance"));

        Dialog receipt = top();
        assertFalse(form.isFinishing());   // the receipt stays, with its form under it
        receipt.findViewById(R.id.btnsend).performClick();
        Intent share = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(note(), share.getStringExtra(Intent.EXTRA_TEXT));
        receipt.findViewById(R.id.btnprint).performClick();
        WebActivity1 page = follow(form, WebActivity1.class);
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url.startsWith(backend.url() + "App/printsends?cid=104&token="));
        String html = get(url);
        assertTrue(html.contains("<th>المستلم</th><td>فهد علي الصبري</td>"));
        assertTrue(html.contains("<th>رقم الحوالة</th><td>7" + id + "</td>"));
        assertTrue(get(url.replace("&key=", "&key=x")).contains("رابط السند غير صالح"));
    }

    // ---------------------------------------------------------------- helpers

    private ServiceActivity services;

    /** Logs in as the agent and opens the form of a service of the home tile "خدمات متنوعة". */
    private OperationActivity form(String service) {
        MainActivity home = loginAs("agent", "agent123");
        waitFor(() -> AppUtils.getValue(app, "op_send_money").equals("151"));   // the ads (and their popup) came
        tile(home, "خدمات متنوعة");
        services = follow(home, ServiceActivity.class);
        tile(services, service);
        OperationActivity form = follow(services, OperationActivity.class);
        TextView balance = form.findViewById(R.id.txtbalance);
        waitFor(() -> balance.getText().length() > 0);
        return form;
    }

    /** The visibility of a form field: of its TextInputLayout for a text field. */
    private static int shown(Activity screen, int id) {
        View field = screen.findViewById(id);
        return field instanceof EditText ? ((View) field.getParent().getParent()).getVisibility() : field.getVisibility();
    }

    private static void text(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    private String alertAfter(Activity screen, String button) {
        click(screen, button);
        shadowOf(Looper.getMainLooper()).idle();
        return message();
    }

    /** The dialog on top: the last one shown that still shows. */
    static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The view under root (a screen's or a dialog's window) that shows exactly this text. */
    static View view(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (((TextView) v).getText().toString().equals(text)) return v;
        }
        return null;
    }

    static View view(Dialog dialog, String text) {
        return view(dialog.getWindow().getDecorView(), text);
    }

    /** The note of the receipt popup on top. */
    static String note() {
        TextView view = top() == null ? null : top().findViewById(R.id.txtnotepopup);
        return view == null ? "" : view.getText().toString();
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String message() {
        TextView view = top() == null ? null : top().findViewById(android.R.id.message);
        return view == null ? "" : view.getText().toString();
    }

    /** Presses a button of the dialog on top. */
    static void press(int which) {
        Dialog d = top();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }
}
