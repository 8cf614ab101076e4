/*
 * Robolectric tests that drive the payment screens end to end against the test backend kept by
 * AppTestBase. Each test reaches a screen through login and a home tile, types into fields,
 * presses buttons by their labels and then checks two things: the text the screen shows, and the
 * backend's state (agent balances, the items table, the line records). Checks made right after a
 * click cover validation done on the device. Checks wrapped in waitFor cover answers that come
 * back from the backend. The helpers at the end run the main looper before they read a dialog,
 * because dialogs and their click handlers are posted rather than run at once.
 */
package galnotia.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import galnotia.yemoney.network.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The payment screens: Yemen Mobile and its packages, the payments screen, landline/ADSL, SabaFon, pay by SMS. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends AppTestBase {

    @Test
    public void queryShowsTheLineAndItsPackagesThenAPackageIsBoughtWithTheAdvance() throws Exception {
        // The backend is stopped so it can be started again on the edited seed below, giving this
        // test one extra line.
        backend.stop();
        JSONObject seed = seed();   // and a line of a payment type that has no packages
        JSONArray lines = seed.getJSONArray("mobile_lines");
        // The first seeded line is copied through a toString round trip, so the new entry is a
        // separate object; only its number and typepaid change.
        lines.put(new JSONObject(lines.getJSONObject(0).toString()).put("mobile", "777000111").put("typepaid", "2"));
        start(seed);
        PaidActivity screen = open("agent", "agent123", "يمن موبايل", PaidActivity.class);
        screen.numberInput.setText("12345");
        click(screen, "استعلام");
        // Asserted with no wait: a five-digit number is refused on the device, before any request
        // is made.
        assertEquals("قم بكتابة رقم التلفون بشكل صحيح", text(screen, R.id.txtResponsebaga));
        screen.numberInput.setText("779999999");
        click(screen, "استعلام");
        // An unknown number does reach the backend, so its answer is awaited.
        waitFor(() -> text(screen, R.id.txtResponsebaga).equals("الرقم 779999999 غير مشترك في يمن موبايل"));
        screen.numberInput.setText("777000111");
        click(screen, "استعلام");
        waitFor(() -> text(screen, R.id.txtStatusMobile).startsWith("الرقم 777000111"));
        // With no packages for this line the spinner holds only its placeholder, so pressing pay
        // is refused locally by the next check.
        assertEquals(1, screen.offersSpinner.getCount());   // "اختر الباقة" alone
        click(screen, "تسديد الباقة");
        assertEquals("من فضلك اختر الباقة المطلوبة", text(screen, R.id.txtResponsebaga));

        screen.numberInput.setText("777111222");
        click(screen, "استعلام");
        waitFor(() -> text(screen, R.id.txtStatusMobile).startsWith("الرقم 777111222"));
        assertEquals("الرقم 777111222 - دفع مسبق 4G - عليه سلفة - نوع الدفع:0", text(screen, R.id.txtStatusMobile));
        assertEquals(4, screen.offersSpinner.getCount());   // "اختر الباقة" and the three prepaid packages
        assertEquals("باقة مزايا 500 دقيقة دفع مسبق/ start date:2025-06-01 08:00:00/ end date: 2025-07-01 08:00:00",
                ((TextView) ((LinearLayout) screen.bagatListLayout.getChildAt(0)).getChildAt(0)).getText().toString());

        screen.offersSpinner.setSelection(1);
        // Running the looper lets the spinner's selection callback fill the amount field with the
        // package price, written as a double ("1600.0").
        idle();
        assertEquals("1600.0", screen.amountInput.getText().toString());
        click(screen, "تسديد الباقة");
        confirm();   // the line owes its advance: the price alone is refused
        // The price alone fails because the line owes an advance: 1720 required minus the 1600
        // price leaves 120, the advance that is also deducted in the payments-screen test.
        waitFor(() -> text(screen, R.id.txtResponsebaga).equals("المبلغ 1600 اقل من المطلوب 1720 (سعر الباقة مع السلفة)"));

        click(screen, "فحص السلفة");
        // The advance check ticks the checkbox and raises the amount to price plus advance, 1600 +
        // 120 = 1720.
        waitFor(() -> screen.solfaCheckBox.isChecked());
        assertEquals("1720.0", screen.amountInput.getText().toString());
        click(screen, "تسديد الباقة");
        confirm();
        waitFor(() -> text(screen, R.id.txtResponsebaga).startsWith(". تم تسديد باقة فورجي 1 جيجا شهرية دفع مسبق للرقم 777111222"));
        // The starting balance is 15000 (as the refusal message in the next test shows), and 15000
        // - 1720 = 13280; the label and the backend account must agree.
        assertEquals("13280", text(screen, R.id.txtbalance));
        assertEquals("13280", backend.account("agent").getString("balance"));
        JSONObject line = line("777111222");
        assertEquals("1", line.getString("solfa"));
        // The bought package is stored after the one the line already had, so it sits at index 1.
        assertEquals("M4G1024", line.getJSONArray("packages").getJSONObject(1).getString("baga_key"));
        JSONObject item = backend.table("items").getJSONObject(0);
        // Each charge writes an items row; this one records operation 101 and the full 1720,
        // advance included.
        assertEquals("101", item.getString("opitem_operation_id"));
        assertEquals("1720", item.getString("opitem_price"));
    }

    @Test
    public void creditTopUpLowersTheBalanceAndWhatTheBalanceCannotPayIsRefused() throws Exception {
        PaidActivity screen = open("agent", "agent123", "يمن موبايل", PaidActivity.class);
        screen.numberInput.setText("775555444");
        click(screen, "استعلام");
        waitFor(() -> text(screen, R.id.txtStatusMobile).contains("فوترة 3G"));

        // Zero is refused on the device, with nothing sent.
        screen.amountInput.setText("0");
        click(screen, "تسديد رصيد");
        assertEquals("المبلغ غير صحيح", text(screen, R.id.txtResponsebaga));
        screen.amountInput.setText("20000");
        click(screen, "تسديد رصيد");
        confirm();
        // 20000 is more than the 15000 balance, so the backend refuses the payment and, as the
        // next check shows, writes no item.
        waitFor(() -> text(screen, R.id.txtResponsebaga).equals("رصيدك غير كافي لتنفيذ العملية، رصيدك الحالي: 15000"));
        assertEquals(0, backend.table("items").length());

        screen.amountInput.setText("1000");
        click(screen, "تسديد رصيد");
        confirm();
        waitFor(() -> text(screen, R.id.txtResponsebaga).startsWith("تم تسديد رصيد بمبلغ 1000 للرقم 775555444، رقم العملية "));
        // 15000 - 1000 = 14000, shown on screen and stored in the backend alike.
        assertEquals("14000", text(screen, R.id.txtbalance));
        assertEquals("14000", backend.account("agent").getString("balance"));
        JSONObject item = backend.table("items").getJSONObject(0);
        assertEquals("775555444", item.getString("opitem_tel"));
        assertEquals("1000", item.getString("opitem_price"));
    }

    @Test
    public void packagesAreRenewedCancelledAndActivated() throws Exception {
        PaidActivity screen = open("agent", "agent123", "يمن موبايل", PaidActivity.class);
        screen.numberInput.setText("777111222");
        click(screen, "استعلام");
        // Waits for the single current package row, which carries the renew and cancel links used
        // next.
        waitFor(() -> screen.bagatListLayout.getChildCount() == 1);

        click(screen, "تجديد");
        waitFor(() -> text(screen, R.id.txtResponsebaga).equals("تم تجديد باقة مزايا 500 دقيقة دفع مسبق على الرقم 777111222. "));
        // Renewing charges the package price: 15000 - 12500 = 2500.
        assertEquals("12500", text(screen, R.id.txtbalance));
        // The renewal must have moved the package's stored end away from its seeded value.
        assertFalse(line("777111222").getJSONArray("packages").getJSONObject(0).getString("end").equals("20250701080000"));

        click(screen, "الغاء");
        waitFor(() -> text(screen, R.id.txtResponsebaga).startsWith("تم الغاء باقة مزايا 500"));
        assertEquals(0, line("777111222").getJSONArray("packages").length());
        // Cancelling removes the package from the line but leaves the balance at 12500.
        assertEquals("12500", backend.account("agent").getString("balance"));

        click(screen, "تفعيل الباقة");   // no package chosen
        waitFor(() -> text(screen, R.id.txtResponsebaga).equals("من فضلك اختر الباقة المطلوبة"));
        // Index 3 is the last of the three prepaid packages after the placeholder, the same
        // package that was just cancelled.
        screen.offersSpinner.setSelection(3);
        idle();
        click(screen, "تفعيل الباقة");
        waitFor(() -> text(screen, R.id.txtResponsebaga).startsWith("تم تفعيل باقة مزايا 500"));
        // Activation charges 2500 again: 12500 - 10000.
        assertEquals("10000", backend.account("agent").getString("balance"));
        click(screen, "تفعيل الباقة");
        // A second activation of a package that is already on the line is answered with a notice;
        // the final item count shows it made no charge.
        waitFor(() -> text(screen, R.id.txtResponsebaga).equals("باقة مزايا 500 دقيقة دفع مسبق مفعلة مسبقاً على الرقم 777111222"));

        click(screen, "استعلام الباقات");
        // Querying packages clears the response text and rebuilds the package list with the one
        // active package.
        waitFor(() -> text(screen, R.id.txtResponsebaga).isEmpty());
        assertEquals(1, screen.bagatListLayout.getChildCount());
        assertEquals(2, backend.table("items").length());   // renewing and activating charge, cancelling does not
    }

    @Test
    public void packagesScreenOpensFromTheOperationFormForAgentsWithPackages() throws Exception {
        MainActivity home = loginAs("manager", "mngr123");   // isbagat = 1
        // The packages screen is reached through the services tile and the instant top-up form;
        // its button is expected only for an agent whose isbagat flag is set.
        tile(home, "خدمات متنوعة");
        ServiceActivity services = follow(home, ServiceActivity.class);
        tile(services, "شحن وحدات فوري");
        OperationActivity form = follow(services, OperationActivity.class);
        click(form, "باقات يمن موبايل");
        BagatActivity screen = follow(form, BagatActivity.class);

        screen.mobileInput.setText("77711122");
        click(screen, "استعلام");
        // Eight digits are refused locally, without a wait.
        assertEquals("قم بكتابة رقم التلفون بشكل صحيح", text(screen, R.id.txtResponsebaga));
        screen.mobileInput.setText("777111222");
        click(screen, "استعلام");
        waitFor(() -> screen.optionsGroup.getChildCount() == 5);   // the 4G and 3G headers and three prepaid packages
        assertEquals("الرقم 777111222 - دفع مسبق 4G - عليه سلفة - نوع الدفع:0", text(screen, R.id.txtStatusMobile));
        assertEquals("باقة مزايا 500 دقيقة دفع مسبق", ((TextView) ((LinearLayout) screen.queryResultsList.getChildAt(0)).getChildAt(0)).getText().toString());

        // Clicking a header row in the options group opens an alert and buys nothing.
        screen.optionsGroup.getChildAt(0).performClick();   // a header
        idle();
        assertEquals("لا يمكن الاختيار! هـذا عنوان اختر باقة اخرى", alert());
        // Each package option reads as name, then " / ", then price; index 2 is the first package
        // under the 4G header.
        assertEquals("باقة فورجي 3 جيجا شهرية دفع مسبق / 4000", ((TextView) screen.optionsGroup.getChildAt(2)).getText().toString());
        screen.optionsGroup.getChildAt(2).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);   // جديد
        waitFor(() -> text(screen, R.id.txtResponsebaga).equals("تم تفعيل باقة فورجي 3 جيجا شهرية دفع مسبق على الرقم 777111222"));
        // The manager is charged the 4000 shown on the option.
        assertEquals("246000", backend.account("manager").getString("balance"));

        click(screen, "الغاء");   // the current package's cancel link
        waitFor(() -> text(screen, R.id.txtResponsebaga).startsWith("تم الغاء باقة مزايا 500"));
        // The cancelled row is hidden with GONE rather than removed from the list.
        assertEquals(View.GONE, screen.queryResultsList.getChildAt(0).getVisibility());
        JSONArray packages = line("777111222").getJSONArray("packages");
        assertEquals(1, packages.length());
        // After the cancel only the newly activated package is left on the line.
        assertEquals("M4G3072", packages.getJSONObject(0).getString("baga_key"));
    }

    @Test
    public void paymentsScreenPaysYemenMobileCreditPackageAndBundle() throws Exception {
        SadadActivity screen = open("agent", "agent123", "التسديدات", SadadActivity.class);
        // The balance label is awaited because the balance is loaded after the screen opens.
        waitFor(() -> text(screen, R.id.txtbalance).equals("رصيدك: 15000 ريال"));
        ((EditText) screen.findViewById(R.id.numbertel)).setText("777111222");   // the prefix picks the operator
        assertEquals("يمن موبايل", text(screen, R.id.txtsrvcname));
        EditText amount = screen.findViewById(R.id.amount);

        click(screen, "رصيد");
        amount.setText("500");
        click(screen, "تسديد");
        confirm();
        // The 500 top-up also clears the line's 120 advance. The agent pays only the 500 (15000 -
        // 500 = 14500), so the advance comes out of the amount sent, not out of the balance.
        waitFor(() -> text(screen, R.id.txtResponsebaga).startsWith("تم تسديد رصيد بمبلغ 500 للرقم 777111222، وتم خصم السلفة 120 ريال"));
        assertEquals("14500", text(screen, R.id.txtbalance));
        // The amount field is emptied after a successful payment.
        assertEquals("", amount.getText().toString());

        click(screen, "فوري");
        // The instant tab loads its units from the backend and shows one tile per unit; three are
        // expected.
        waitFor(() -> ((android.widget.GridLayout) screen.findViewById(R.id.linunits)).getChildCount() == 3);
        click(screen, "تسديد عبر SMS");   // no unit chosen: refused by SMS as online
        assertEquals("من فضلك اختر الفئة", alert());
        click(screen, "تسديد");
        assertEquals("من فضلك اختر الفئة", alert());
        // Unit tiles are labelled with the units, a line break, then the price; picking this one
        // charges 520, and 14500 - 520 = 13980.
        click(screen, "500\n520YER");
        click(screen, "تسديد");
        confirm();
        waitFor(() -> text(screen, R.id.txtResponsebaga).startsWith("تم تسديد 500 وحدة للرقم 777111222 بمبلغ 520 ريال"));
        assertEquals("13980", text(screen, R.id.txtbalance));

        click(screen, "باقات");
        android.widget.Spinner offers = screen.findViewById(R.id.listOffers);
        // The packages tab fills its spinner: the placeholder and four more entries.
        waitFor(() -> offers.getCount() == 5);
        offers.setSelection(2);
        idle();
        // Selecting index 2 copies that package's price, 4000, into the amount field; 13980 - 4000
        // = 9980.
        assertEquals("4000.0", amount.getText().toString());
        click(screen, "تسديد الباقة");
        confirm();
        waitFor(() -> text(screen, R.id.txtResponsebaga).startsWith(". تم تسديد باقة فورجي 3 جيجا شهرية دفع مسبق للرقم 777111222"));
        assertEquals("9980", text(screen, R.id.txtbalance));

        // Item 1 is the unit purchase, the second charge of the test, tagged with operator, kind
        // and unit id.
        JSONObject bundle = backend.table("items").getJSONObject(1);
        assertEquals("yem", bundle.getString("opitem_metag"));
        assertEquals("fore", bundle.getString("opitem_secmetag"));
        assertEquals("2", bundle.getString("opitem_unit_id"));
        assertEquals("9980", backend.account("agent").getString("balance"));
    }

    @Test
    public void paymentsScreenPaysAdslSabaFonBillAndMtnWholesale() throws Exception {
        SadadActivity screen = open("agent", "agent123", "التسديدات", SadadActivity.class);
        EditText number = screen.findViewById(R.id.numbertel), amount = screen.findViewById(R.id.amount);
        // A number starting with 01 is treated as a landline/ADSL number, so the credit tab loads
        // the ADSL units.
        number.setText("01987654");
        click(screen, "رصيد");
        waitFor(() -> ((android.widget.GridLayout) screen.findViewById(R.id.linunits)).getChildCount() == 2);   // the ADSL units answered
        click(screen, "استعلام");
        // Querying fills the amount field with the bill due, which is paid in full next: 15000 -
        // 4600 = 10400.
        waitFor(() -> amount.getText().toString().equals("4600"));   // the bill due
        assertEquals("الانترنت الارضي ADSL رقم 01987654 - مكتبة الامل - المبلغ المستحق: 4600 ريال", text(screen, R.id.txtResponsebaga));
        click(screen, "تسديد");
        confirm();
        waitFor(() -> text(screen, R.id.txtResponsebaga).startsWith("تم تسديد مبلغ 4600 الى الانترنت الارضي ADSL رقم 01987654، المتبقي: 0 ريال"));
        assertEquals("10400", text(screen, R.id.txtbalance));

        number.setText("712345678");
        click(screen, "رصيد");
        // A SabaFon number with the billing tab pays part of a bill: 500 of 5200 leaves 4700 due,
        // and 10400 - 500 = 9900.
        click(screen, "فوترة");
        amount.setText("500");
        click(screen, "تسديد");
        confirm();   // part of the 5200 bill
        waitFor(() -> text(screen, R.id.txtResponsebaga).startsWith("تم تسديد مبلغ 500 لفاتورة سبأفون رقم 712345678، المتبقي: 4700 ريال"));
        assertEquals("9900", text(screen, R.id.txtbalance));
        assertEquals("4700", backend.table("saba_lines").getJSONObject(0).getString("due"));

        number.setText("733123456");
        // The wholesale tab for this number sends a quantity; 9900 - 1000 = 8900.
        click(screen, "جملة");
        amount.setText("1000");
        click(screen, "تسديد");
        confirm();
        waitFor(() -> text(screen, R.id.txtResponsebaga).startsWith("تم تسديد جملة بكمية 1000 للرقم 733123456"));
        assertEquals("8900", text(screen, R.id.txtbalance));
        amount.setText("9000");
        click(screen, "تسديد");
        confirm();
        // 9000 is more than the 8900 left, so it is refused and, as the next checks show, leaves
        // no item behind.
        waitFor(() -> text(screen, R.id.txtResponsebaga).equals("رصيدك غير كافي لتنفيذ العملية، رصيدك الحالي: 8900"));

        JSONArray items = backend.table("items");
        assertEquals(3, items.length());
        // The three items keep the order of the payments: ADSL as operation 114, the SabaFon bill
        // as 279, then the wholesale item tagged gomla.
        assertEquals("114", items.getJSONObject(0).getString("opitem_operation_id"));
        assertEquals("279", items.getJSONObject(1).getString("opitem_operation_id"));
        assertEquals("gomla", items.getJSONObject(2).getString("opitem_secmetag"));
        assertEquals("8900", backend.account("agent").getString("balance"));
    }

    @Test
    public void billBySmsOpensTheSmsAppAddressedToTheOfficeNumberOfTheAgentsOperator() throws Exception {
        // smsReceiver is static and survives between tests, so it is cleared first; the wait below
        // then proves this screen loaded it again.
        AppUtils.smsReceiver = "";
        PaidActivity screen = open("agent", "agent123", "يمن موبايل", PaidActivity.class);
        waitFor(() -> !AppUtils.smsReceiver.isEmpty());   // the office numbers come with the ads' settings
        assertEquals("777000222,711000222,733000222,700000222", AppUtils.getValue(app, "sms_numbers"));
        screen.numberInput.setText("777111222");
        screen.amountInput.setText("0");
        click(screen, "تسديد رصيد عبر SMS");
        // A zero amount is refused before any SMS is composed.
        assertEquals("المبلغ غير صحيح", text(screen, R.id.txtResponsebaga));

        screen.amountInput.setText("1000");
        click(screen, "تسديد رصيد عبر SMS");
        // The request count is taken before confirming, so the last check can show that the SMS
        // path sent nothing online.
        int requests = backend.table("requests").length();
        confirm();
        Intent sms = null;
        // Every started activity is drained, and only the last SENDTO intent is kept, since other
        // activities may have been started as well.
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null; next = shadowOf(screen).getNextStartedActivity()) {
            if (Intent.ACTION_SENDTO.equals(next.getAction())) sms = next;
        }
        assertTrue(sms != null);
        // The agent's own number starts with 71, so the office number beginning 71 is chosen from
        // the configured list.
        assertEquals("smsto:711000222", sms.getDataString());   // the agent's own number is a 71 one
        // The SMS body is split on "@": a "#L" marker, a hash, a field that goes into the hash,
        // then number, amount, two flags.
        String[] body = sms.getStringExtra("sms_body").split("@");
        assertEquals("#L", body[0]);
        // The hash is the md5 of the third field, the client token and the mobile number joined in
        // that order.
        assertEquals(AppUtils.md5(body[2] + AppUtils.getClientInfo(app).get("token") + "777111222"), body[1]);
        // Fields 3 to 6 carry the number, the amount 1000, "0" and "Y".
        assertEquals("777111222@1000@0@Y", String.join("@", java.util.Arrays.copyOfRange(body, 3, 7)));
        assertEquals(requests, backend.table("requests").length());   // nothing went to the office online
    }

    @Test
    public void landlineAndAdslBillsAreQueriedAndPaid() throws Exception {
        AdslActivity screen = open("agent", "agent123", "الهاتف الثابت و ADSL", AdslActivity.class);
        // The spinner's three entries are loaded asynchronously, so it is awaited before the
        // screen is used.
        waitFor(() -> ((android.widget.Spinner) screen.findViewById(R.id.spinadsliner)).getCount() == 3);
        screen.phoneInput.setText("01456789");
        click(screen, "استعلام");
        // Querying with neither radio chosen raises an alert instead of a request.
        assertEquals("اختر من فضلك النوع!", alert());

        screen.adslRadio.setChecked(true);
        click(screen, "استعلام");
        // The same number is unknown as ADSL but known as a landline, so the service type decides
        // which record is looked up.
        waitFor(() -> text(screen, R.id.txtresult).equals("الرقم 01456789 غير مشترك في خدمة الانترنت الارضي ADSL"));
        screen.localRadio.setChecked(true);
        click(screen, "استعلام");
        waitFor(() -> screen.amountInput.getText().toString().equals("3500"));
        assertEquals("الهاتف الثابت رقم 01456789 - عبدالله الشامي - المبلغ المستحق: 3500 ريال", text(screen, R.id.txtresult));

        screen.amountInput.setText("2000");
        click(screen, "تسديد");
        confirm();
        // A part payment: 3500 - 2000 leaves 1500 due, and the balance drops from 15000 to 13000.
        waitFor(() -> text(screen, R.id.txtresult).startsWith("تم تسديد مبلغ 2000 الى الهاتف الثابت رقم 01456789، المتبقي: 1500 ريال"));
        assertEquals("13000", text(screen, R.id.txtbalance));
        assertEquals("1500", backend.table("fixed_lines").getJSONObject(0).getString("due"));
        // Landline payments are recorded as operation 117.
        assertEquals("117", backend.table("items").getJSONObject(0).getString("opitem_operation_id"));
    }

    @Test
    public void sabaFonScreenShowsTheBillAndPaysIt() throws Exception {
        SabaActivity screen = open("agent", "agent123", "سبأفون فوترة", SabaActivity.class);
        // The balance is awaited because it arrives after the screen opens.
        waitFor(() -> text(screen, R.id.txtbalance).equals("رصيدك: 15000 ريال"));
        screen.txTelNumber.setText("712000000");
        click(screen, "استعلام");
        waitFor(() -> text(screen, R.id.txtresult).equals("الرقم 712000000 غير مشترك في سبأفون فوترة"));

        screen.txTelNumber.setText("712345678");
        click(screen, "استعلام");
        waitFor(() -> text(screen, R.id.txtresult).equals("فاتورة سبأفون للرقم 712345678 - فندق السلام - المبلغ المستحق: 5200 ريال"));
        click(screen, "تسديد");
        // An empty bill amount raises an alert before anything is sent.
        assertEquals("من فضلك اكتب المبلغ  !", alert());
        screen.txBill.setText("2000");
        click(screen, "تسديد");
        confirm();
        waitFor(() -> text(screen, R.id.txtresult).startsWith("تم تسديد مبلغ 2000 لفاتورة سبأفون رقم 712345678، المتبقي: 3200 ريال"));
        assertEquals("13000", text(screen, R.id.txtbalance));
        // The pay button is enabled again once the payment has finished, so a further payment can
        // follow.
        assertTrue(screen.btnBill.isEnabled());
        assertEquals("3200", backend.table("saba_lines").getJSONObject(0).getString("due"));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in and opens the screen of a home tile. */
    private <T extends Activity> T open(String login, String password, String tileName, Class<T> screen) {
        // The login lands on the home screen; the tile click starts the activity that follow then
        // returns as the requested type.
        MainActivity home = loginAs(login, password);
        tile(home, tileName);
        return follow(home, screen);
    }

    /** Presses the positive button of the confirm dialog shown last. */
    private void confirm() {
        // The looper is run first because the confirm dialog is posted, not shown at once.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Screens use either the framework or the AppCompat AlertDialog, so both are handled; any
        // other dialog type fails the cast.
        Button ok = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        // Running the looper again lets the positive button's handler, and the request it starts,
        // proceed before the caller waits.
        idle();
    }

    private static void idle() {
        // Runs every task already queued on the main looper; views and dialogs change only after
        // this, so each helper that reads them calls it first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog shown last. */
    private static String alert() {
        idle();
        // Reads the standard message view of the latest dialog; this fails if no dialog has been
        // shown.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    private static String text(Activity screen, int id) {
        // The view with the given id must be a TextView (or a subclass such as EditText);
        // otherwise the cast fails.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private JSONObject line(String mobile) throws Exception {
        // Reads the live mobile_lines table, so the returned line shows every change the tests
        // have made to it.
        JSONArray lines = backend.table("mobile_lines");
        for (int i = 0; i < lines.length(); i++) {
            if (lines.getJSONObject(i).getString("mobile").equals(mobile)) return lines.getJSONObject(i);
        }
        // Returns null for an unknown number; callers then fail when they read a field from it.
        return null;
    }
}
