/*
 * Robolectric tests that drive the report screen the way a user would: log in, make a payment or a
 * balance transfer on its own screen, open the report from the drawer, then check the list rows,
 * the HTML loaded into the WebView, toasts, dialogs and the exported file. The static helpers take
 * the AppTestBase instance so they can use its follow, tile, click, waitFor and fake backend.
 * Every helper either idles the main looper or polls with waitFor, so asynchronous work has
 * finished before the next step reads the screen. Expected dates are built relative to today
 * through AppUtils, so the assertions hold on any run date.
 */
package galnotia.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import galnotia.yemoney.network.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportTest extends AppTestBase {

    // ---------------------------------------------------------------- helpers shared with ListsTest and NoteTest

    /** Opens an item of the home screen's drawer and returns the screen it starts. */
    static <T extends Activity> T open(AppTestBase t, MainActivity home, int item, Class<T> screen) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // performIdentifierAction runs the same handler as tapping the drawer item. follow then
        // returns the activity of the requested class that home started.
        return t.follow(home, screen);
    }

    /** Agrees to the dialog on top. */
    static void confirm() {
        // The latest dialog can be a framework AlertDialog or an AppCompat one. They share no type
        // that offers getButton, so the cast is chosen by class.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        // Idling runs whatever the click posted to the main thread, so its effects are visible to
        // the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog on top. */
    static String alert() {
        // Idle first, so that a dialog opened by a task that was just posted is already the latest
        // one when its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A payment made on its own screen: the balance of a Yemen Mobile line. */
    static void pay(AppTestBase t, MainActivity home, String mobile, String amount) {
        t.tile(home, "يمن موبايل");
        PaidActivity paid = t.follow(home, PaidActivity.class);
        paid.numberInput.setText(mobile);
        paid.amountInput.setText(amount);
        // The items row count is taken before paying, so the wait below ends only after this
        // payment has added a row.
        int before = t.backend.table("items").length();
        paid.findViewById(R.id.btnBillBalance).performClick();
        // The balance button asks for confirmation before it sends anything, so the dialog must be
        // accepted.
        confirm();
        t.waitFor(() -> t.backend.table("items").length() > before);
    }

    /** Balance moved to another account on its screen. */
    static void transfer(AppTestBase t, MainActivity home, String to, String amount) {
        t.tile(home, "تحويل رصيد لوكيل");
        TransferActivity screen = t.follow(home, TransferActivity.class);
        screen.clientIdInput.setText(to);
        screen.amountInput.setText(amount);
        t.click(screen, "تحويل");   // the number is looked up, then the confirmation names it
        // The confirmation appears only after the lookup answers, so the test polls for an
        // AlertDialog before accepting it.
        t.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        confirm();
        // The result text beginning with the success phrase is the only sign here that the
        // transfer completed.
        t.waitFor(() -> screen.resultView.getText().toString().startsWith("تم تحويل"));
    }

    /**
     * Today moved by the given number of days and formatted as yyyy-MM-dd. For example, day(-3) is
     * three days ago, day(0) is today and day(1) is tomorrow.
     */
    static String day(int days) {
        return AppUtils.getDateAfterDays("yyyy-MM-dd", days);
    }

    /** What the report's list shows: date headers, and rows as "payan amount". */
    static List<String> lines(ViewGroup list) {
        List<String> res = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Plain TextView children are date headers. Every other child is a row layout whose
            // right text and left text are joined with one space, for example "رصيد سابق +15000".
            res.add(v instanceof TextView ? ((TextView) v).getText().toString()
                    : ((TextView) v.findViewById(R.id.txtrightreport)).getText() + " " + ((TextView) v.findViewById(R.id.txtleftreport)).getText());
        }
        return res;
    }

    /** The HTML that the report's WebView shows, or "" while none. */
    static String html(ReportActivity report) {
        ViewGroup list = report.findViewById(R.id.linrptdetail);
        // Returns an empty string while the list is empty or its first child is not a WebView, so
        // callers can poll until HTML appears.
        if (list.getChildCount() == 0 || !(list.getChildAt(0) instanceof WebView)) return "";
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call. Its data field
        // holds the HTML string, and it is null if no such call was made.
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) list.getChildAt(0)).getLastLoadDataWithBaseURL();
        return page == null ? "" : page.data;
    }

    /**
     * Polls until the most recent toast has exactly this text.
     */
    private void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---------------------------------------------------------------- the tests

    @Test
    public void statementShowsAPaymentOfThePeriodAfterTheBalanceBroughtForwardAndPrintsItWithTheBalanceInWords() {
        // The agent starts with 15000, which the statement shows as the balance brought forward.
        MainActivity home = loginAs("agent", "agent123");
        pay(this, home, "777111222", "700");
        ReportActivity report = open(this, home, R.id.nav_report, ReportActivity.class);
        ViewGroup list = report.findViewById(R.id.linrptdetail);

        click(report, "عرض");
        // Four children are expected: the header three days back, the brought-forward balance,
        // today's header and the payment row.
        waitFor(() -> list.getChildCount() == 4);
        // The payment is listed under today's header as a negative amount, after the +15000
        // brought forward.
        assertEquals(List.of("حتى " + day(-3), "رصيد سابق +15000", day(0), "سداد يمن موبايل رقم 1000 -700"), lines(list));

        click(report, "جدول");
        waitFor(() -> !html(report).isEmpty());
        String html = html(report);
        assertTrue(html.contains("كشف حساب : محمد صالح العمري"));
        assertTrue(html.contains("<td>" + day(-3) + "</td>\n                <td>رصيد سابق</td>"));
        assertTrue(html.contains("<td>سداد يمن موبايل رقم 1000</td>\n                <td>700</td>"));
        // 15000 minus 700 gives 14300. It is printed with a thousands separator and then in words.
        assertTrue(html.contains("14,300  اربعة عشر ألف  و  ثلاثة مائة</td>"));

        ((TextView) report.findViewById(R.id.datefrom)).setText(day(1));
        // A from-date of tomorrow comes after the to-date, which raises the ordering toast.
        click(report, "عرض");
        waitForToast("التأريخ من يجب ان يكون قبل التأريخ الى");
        ((TextView) report.findViewById(R.id.datefrom)).setText("");
        // An empty from-date is reported in a dialog rather than a toast, so alert() reads it.
        click(report, "عرض");
        assertEquals("من فضلك اختر التأريخ من والتأريخ الى", alert());
    }

    @Test
    public void excelWritesTheShownStatementToTheDownloadFolder() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        pay(this, home, "777111222", "700");
        ReportActivity report = open(this, home, R.id.nav_report, ReportActivity.class);
        // Nothing has been shown yet, so Excel only toasts that no data was found.
        click(report, "Excel");
        assertEquals("لم يتم العثور على بيانات", ShadowToast.getTextOfLatestToast());

        ViewGroup list = report.findViewById(R.id.linrptdetail);
        for (int shown = 0; shown < 2; shown++) {   // shown twice: the file holds it once
            // Clearing the list before each display makes the wait for four children meaningful on
            // the second pass as well.
            list.removeAllViews();
            click(report, "عرض");
            waitFor(() -> list.getChildCount() == 4);
        }
        click(report, "Excel");
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast names the saved path under the public Downloads directory. The text after the
        // prefix is read back below as the file path.
        assertTrue(toast.startsWith("تم حفظ الملف: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
        // The expected file is a UTF-8 byte-order mark, a header row, then one line per statement
        // row with CRLF endings: date, quoted description and signed amount. It holds one copy
        // even though the statement was displayed twice.
        assertEquals("\uFEFFالتاريخ,البيان,المبلغ\r\nحتى " + day(-3) + ",\"رصيد سابق\",+15000\r\n" + day(0) + ",\"سداد يمن موبايل رقم 1000\",-700\r\n",
                new String(Files.readAllBytes(Paths.get(toast.substring("تم حفظ الملف: ".length()))), StandardCharsets.UTF_8));
    }

    @Test
    public void summaryTotalsWhatTheAgentPaidAndReceived() {
        MainActivity home = loginAs("agent", "agent123");
        pay(this, home, "777111222", "700");
        // The 700 payment plus the 2000 transfer make the 2700 owed. 15000 minus 2700 leaves the
        // current balance of 12300 asserted below.
        transfer(this, home, "102", "2000");
        ReportActivity report = open(this, home, R.id.nav_report, ReportActivity.class);

        click(report, "ختامي");
        click(report, "عرض الحساب الختامي");
        // The summary is filled asynchronously, so the test waits for text to appear in the
        // owed-sum view.
        waitFor(() -> report.mustSumView.getText().length() > 0);
        assertEquals("اجمالي المبالغ عليكم: 2700 ريال", report.mustSumView.getText().toString());
        assertEquals("اجمالي المبالغ لكم: 0 ريال\nالرصيد الحالي: 12300 ريال", report.sumForClientView.getText().toString());
    }

    @Test
    public void transfersStatementShowsTheBalanceSentAndNotThePayments() {
        MainActivity home = loginAs("agent", "agent123");
        pay(this, home, "777111222", "700");
        transfer(this, home, "102", "2000");
        ReportActivity report = open(this, home, R.id.nav_report, ReportActivity.class);

        click(report, "التحويلات");
        click(report, "جدول");
        waitFor(() -> !html(report).isEmpty());
        String html = html(report);
        assertTrue(html.contains("كشف حساب إرسال واستلام الحوالات : محمد صالح العمري"));
        // The transfer's voucher number is taken from the daily_id of the second row in the
        // backend's moves table.
        String sanad = backend.table("moves").optJSONObject(1).optString("daily_id");
        // The transfer row shows the voucher number, 2000 in the first amount column, an empty
        // second amount column and the destination account.
        assertTrue(html.contains("<td>" + sanad + "</td>\n                <td>2000</td>\n                <td></td>\n                <td>تحويل رصيد الى حساب 102"));
        // Payments are kept out of this statement.
        assertFalse(html.contains("سداد يمن موبايل"));
    }

    @Test
    public void servicesStatementListsTheOperationsOfTheChosenServices() {
        MainActivity home = loginAs("agent", "agent123");
        pay(this, home, "777111222", "700");
        ReportActivity report = open(this, home, R.id.nav_report, ReportActivity.class);

        click(report, "الخدمات");
        Dialog[] shown = new Dialog[1];
        waitFor(() -> {   // the services come in after the screen opens
            // Each attempt opens the chooser, keeps a reference to it and dismisses it. It tries
            // again until the chooser's list holds options, and the kept dialog is shown again
            // after the loop.
            click(report, "حدد الخدمات");
            shown[0] = ShadowDialog.getLatestDialog();
            shown[0].dismiss();
            return ((ViewGroup) shown[0].findViewById(R.id.linops)).getChildCount() > 0;
        });
        Dialog choice = shown[0];
        choice.show();
        ViewGroup ops = choice.findViewById(R.id.linops);
        CheckBox yem = null;
        // If no checkbox carries the wanted text, yem stays null and the click below throws.
        for (int i = 0; i < ops.getChildCount(); i++) {
            CheckBox box = ops.getChildAt(i).findViewById(R.id.chkbox);
            if (box.getText().toString().equals("سداد يمن موبايل")) yem = box;
        }
        yem.performClick();
        // The bottom button applies the chosen services and loads the statement HTML.
        choice.findViewById(R.id.btnbottom).performClick();
        waitFor(() -> !html(report).isEmpty());
        assertTrue(html(report).contains("كشف حساب الخدمات : محمد صالح العمري"));
        // The expected row is 1000, then 700, then an empty column, then the service name with the
        // paid mobile number.
        assertTrue(html(report).contains("<td>1000</td>\n                <td>700</td>\n                <td></td>\n                <td>سداد يمن موبايل - 777111222</td>"));
    }

    @Test
    public void chartsSplitThePaymentsByNetworkAndByBranch() {
        MainActivity home = loginAs("agent", "agent123");
        ReportActivity report = open(this, home, R.id.nav_report, ReportActivity.class);
        // Before any payment, the network chart has no data and only raises a toast.
        click(report, "التسديدات حسب الشبكة");
        waitForToast("لم يتم العثور على بيانات");
        // The screen is finished so that a new report screen, opened after the payment, starts
        // from fresh state.
        report.finish();

        pay(this, home, "777111222", "700");
        ReportActivity again = open(this, home, R.id.nav_report, ReportActivity.class);
        click(again, "التسديدات حسب الشبكة");
        waitFor(() -> !html(again).isEmpty());
        // The 700 payment fills the first slot of the chart's data array, and every other slot
        // stays 0.
        assertTrue(html(again).contains("data: [700, 0, 0,0,0,0]"));
        click(again, "تسديدات الفروع والنقاط");
        waitFor(() -> html(again).contains("تسديدات الوكيل مع الفروع والنقاط"));
        assertTrue(html(again).contains("<td data-title=\"الفرع\">بقالة العمري</td>\n                <td data-title=\"سبافون\">0</td>\n"
                + "                <td data-title=\"MTN\">0</td>\n                <td data-title=\"موبايل\">700</td>"));
        // The branch row and its total both count only the 700 paid.
        assertTrue(html(again).contains("<td data-title=\"الاجمالي\">700</td>"));
    }
}
