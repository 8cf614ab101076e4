/*
 * Drives an account-report screen that sends requests through ServerRequestTask and handles every
 * reply in onResponse, which picks a renderer by the flag given when the task was built. Detail
 * rows are drawn in one of two ways: as native list rows grouped by date, or, in table mode, as an
 * HTML statement with a running balance. Transfers, selected services and two chart pages are
 * rendered as HTML in a WebView placed in reportContainer. The date fields, childId, reportMode,
 * currentTab and selectedOpIds are shared state read when each request is built, so tab buttons,
 * the client popup and the date pickers must set them before a fetch. List-mode rows are cached in
 * LocalDatabase when the reply's first argument is "0". That cache is what the CSV export reads,
 * and the current WebView can be sent to the print service.
 */
package galnotia.yemoney;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ArabicNumberWords;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.network.ServerRequestTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity implements ResponseListener {
    /**
     * Summary views filled from the getreport reply; mustSumView and sumForClientView receive HTML
     * fragments rendered through Html.fromHtml.
     */
    public TextView mustSumView;
    public TextView sumForClientView;
    public TextView absSumView;
    /**
     * The loader is shown by fetchReportData and hidden after every reply in onResponse, while
     * errorView shows the latest reply's error text.
     */
    public TextView loaderView;
    public TextView errorView;
    private PopupWindow popupWindow;
    private Button detailButton, endButton;
    private LinearLayout detailPanel, endLayout, morePdfLayout;
    /**
     * Both are overwritten from the reply's "error" and "success" keys on each response; a
     * non-empty errorMessage after parsing triggers the error view and a toast.
     */
    public String errorMessage = "";
    public String successFlag = "";
    private LinearLayout reportContainer, chartsLayout;
    private EditText clientField, popupSearchField;
    private Button pdfButton, transfersButton, moreButton;
    private TextView dateFromView, dateToView;
    private Typeface iconTypeface;
    private LocalDatabase localDb;
    private LinearLayout managerLayout;
    private Dialog opsDialog;
    private LinearLayout opsLayout;
    /**
     * A non-empty childId narrows requests to one sub-client, picked in the popup or passed in the
     * intent; childName replaces the logged-in client's name in statement headings.
     */
    private String childName = "", childId = "";
    private LinearLayout popupList;
    private Button selectOpsButton;
    /**
     * Server lists kept between calls: operations feeds the service-selection dialog, chartData
     * the pie and bar page, and barChartData the per-branch table and bar chart.
     */
    private ArrayList<HashMap<String, String>> operations, chartData, barChartData;
    /**
     * Operation ids ticked in the dialog; the list outlives each dialog, so ticks are restored on
     * reopening and joined into the opids parameter.
     */
    private ArrayList<String> selectedOpIds = new ArrayList<>();
    /**
     * Extra arguments of the latest reply; showDetailList caches rows only when the first one is
     * "0".
     */
    private String[] requestArgs;
    /**
     * Only the value "transfers" changes behaviour: report and table then fetch transfers instead
     * of details.
     */
    private String currentTab = "";
    /**
     * Target of the HTML renderers and of printing; showStatement draws into the instance table()
     * created, while the other renderers replace it with a new one.
     */
    private WebView webView;
    /**
     * Sent as the mtable parameter; "table" makes reportdetail replies render as an HTML
     * statement, and any other value renders them as list rows.
     */
    private String reportMode = "";
    private View popupView;
    /**
     * Set to "1" by refreshMyData and back to "0" by loadOperations.
     */
    private String refreshFlag = "0";

    /**
     * Hands the WebView's print adapter to the system print service under a job named after the
     * app. Any exception, a null WebView included, is caught and only logged, and nothing is
     * printed when the print service is unavailable.
     */
    private void printWebView(final WebView webView) {
        try {
            PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
            String jobName = getString(R.string.app_name) + " تصدير";
            if (printManager != null)
                printManager.print(jobName, printAdapter, null);

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Inflates one list row and appends it to reportContainer. Rows with arrowIcon "fa_chevron_up"
     * get a "+" prefix; others get a "-" prefix unless the text already holds a minus, so "500"
     * becomes "-500" while "-500" stays as is. The arrow glyph uses the icon font loaded in
     * onCreate, and the arrow and amount share one colour per direction.
     */
    private void addDetailRow(String payan, String balance, String arrowIcon) {
        View view = getLayoutInflater().inflate(R.layout.item_report_detail, null);
        TextView payanView = view.findViewById(R.id.txtrightreport);
        TextView balanceView = view.findViewById(R.id.txtleftreport);
        TextView arrowView = view.findViewById(R.id.txtsing);
        payanView.setText(payan);
        if (arrowIcon.equals("fa_chevron_up"))
            balance = "+" + balance;
        else if (!balance.contains("-"))
            balance = "-" + balance;
        balanceView.setText(balance);
        arrowView.setText(AppUtils.getStringResource(this, arrowIcon));
        String color;
        if (arrowIcon.equals("fa_chevron_up")) {
            color = "#4f69f5";
            arrowView.setTextColor(Color.parseColor(color));
        } else {
            color = "#f9430b";
            arrowView.setTextColor(Color.parseColor(color));
        }
        balanceView.setTextColor(Color.parseColor(color));
        arrowView.setTextSize(12);
        arrowView.setTypeface(iconTypeface);
        reportContainer.addView(view);
    }

    /**
     * Adds a padded, bordered date heading to the list; showDetailList calls it once for each run
     * of equal dates.
     */
    private void addDateHeader(String date) {
        TextView dateTextView = new TextView(this);
        dateTextView.setText(date);
        dateTextView.setBackgroundResource(R.drawable.txtlines);
        dateTextView.setPadding(10, 25, 10, 25);
        reportContainer.addView(dateTextView);
    }

    /**
     * Renders list-mode details. A null or empty list leaves the current views in place and only
     * shows a toast. A header is emitted whenever the trimmed date differs from the previous
     * row's, so grouping assumes rows arrive ordered by date: dates A, A, B, A yield headers A, B,
     * A.
     */
    private void showDetailList(ArrayList<HashMap<String, String>> list) {
        if (list != null && list.size() > 0) {
            reportContainer.removeAllViews();
            // Before rendering, the rows replace the previously cached set, but only when the
            // reply's first argument is "0"; onExcelExport later reads this cache, and the
            // database is closed right after the write.
            if (requestArgs != null && requestArgs[0].equals("0")) {
                localDb.replaceRows(localDb.reportDetailAction, list);
                localDb.close();
            }
            String currentDate = "";
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, String> row = list.get(i);
                // A row missing date, payan, balance or toto throws here; the exception is caught
                // in onResponse and shown as the generic read error.
                String date = row.get("date").trim();
                if (!date.equals(currentDate)) {
                    addDateHeader(date);
                    currentDate = date;
                }
                String payan = row.get("payan");
                String balance = row.get("balance");
                String toto = row.get("toto");
                // A toto of "1" marks a credit row drawn with the up arrow; any other value, empty
                // included, is drawn as a debit.
                addDetailRow(payan, balance, toto.equals("1") ? "fa_chevron_up" : "fa_chevron_down");
            }
        } else
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
    }

    protected String buildResourceUrl(int resourceId, String extension) {
        String resourceName = getResources().getResourceName(resourceId);
        String packageName = resourceName.substring(0, resourceName.indexOf("/"));
        packageName = packageName.substring(packageName.indexOf(":") + 1);
        return new StringBuilder(128).append("file:///").append("android_res/").append(packageName).append("/").append(getResources().getResourceEntryName(resourceId)).append(".").append(extension).toString();
    }

    /**
     * Requests the operation list under the "getopsmain" flag, passing isServer through as
     * isserver. The reply only fills operations, which openDialog reads, so a dialog opened before
     * it arrives shows no checkboxes. The call also resets refreshFlag to "0".
     */
    public void loadOperations(String isServer) {
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", isServer);
        refreshFlag = "0";
        ServerRequestTask requestTask = new ServerRequestTask(this, params, null, null, "getopsmain");
        requestTask.listener = this;
        requestTask.execute(AppUtils.makePair("android/getOps", "POST"));
    }

    /**
     * Single callback for every request on this screen. A reply is acted on only when "success" is
     * non-empty and "error" is empty. A body that is not JSON or lacks either key throws, and the
     * catch replaces errorMessage with a generic read error. Exceptions thrown by the renderers
     * inside the branches land in the same catch. Afterwards the loader is always hidden, and any
     * error text is shown both in errorView and as a toast.
     */
    @Override
    public void onResponse(String response, String requestFlag, String... args) {
        // Stored before parsing so showDetailList, called below, can decide whether to cache the
        // rows.
        requestArgs = args;
        try {
            JSONObject jsonObject = new JSONObject(response);
            String success = jsonObject.getString("success");
            String error = jsonObject.getString("error");
            successFlag = success;
            errorMessage = error;
            // The flag checks are separate ifs rather than else-if, but each flag string is
            // distinct, so at most one branch runs per reply.
            if (!successFlag.equals("") && errorMessage.equals("")) {
                if (requestFlag.equals("getreport")) {
                    JSONObject obj = jsonObject.getJSONObject("data");
                    String summust = obj.getString("summust");
                    String sumpaids = obj.getString("sumpaids");
                    mustSumView.setText(Html.fromHtml(summust));
                    sumForClientView.setText(Html.fromHtml(sumpaids));
                }
                if (requestFlag.equals("reportdetail")) {
                    // The mode is read when the reply arrives, so pressing report or table before
                    // an earlier reply lands changes how that reply is drawn.
                    if (reportMode.equals("table"))
                        showStatement(AppUtils.parseDataArray(jsonObject));
                    else
                        showDetailList(AppUtils.parseDataArray(jsonObject));
                }
                if (requestFlag.equals("getopsmain"))
                    operations = AppUtils.parseDataArray(jsonObject);
                if (requestFlag.equals("getreporttransfers"))
                    showTransfersStatement(AppUtils.parseDataArray(jsonObject));
                if (requestFlag.equals("getreportmore"))
                    showServicesStatement(AppUtils.parseDataArray(jsonObject));
                // Client search results are copied into LinkedHashMaps so each client's keys keep
                // the JSON object's iteration order. Values are stringified with toString, and a
                // key whose lookup throws is skipped rather than failing the whole list.
                if (requestFlag.equals("getmeclients")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    ArrayList<LinkedHashMap<String, String>> clientList = new ArrayList<>();
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject jsonClient = jsonArray.getJSONObject(index);
                        LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
                        Iterator<String> it = jsonClient.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            try {
                                String value = jsonClient.get(key).toString();
                                hashMap.put(key, value);
                            } catch (JSONException e) {
                            }
                        }
                        clientList.add(hashMap);
                    }
                    showClientList(clientList);
                }
                // Both chart replies come from the same endpoint; the flag chosen in getChartData
                // or getChartData1 decides whether the pie page or the branch table is drawn.
                if (requestFlag.equals("getreportchart")) {
                    chartData = AppUtils.parseDataArray(jsonObject);
                    showPieChart();
                }
                if (requestFlag.equals("getreportchart1")) {
                    barChartData = AppUtils.parseDataArray(jsonObject);
                    showBarChart();
                }
            }
        } catch (Exception e) {
            errorMessage = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();

        }
        // Runs for successful and failed replies alike. errorView is only made visible here, and
        // fetchReportData is where it is hidden again.
        loaderView.setVisibility(View.GONE);
        if (!errorMessage.equals("")) {
            errorView.setText(errorMessage);
            errorView.setVisibility(View.VISIBLE);

        }
        if (!errorMessage.equals(""))
            Toast.makeText(this, "" + errorMessage, Toast.LENGTH_SHORT).show();

    }

    /**
     * Builds the table-mode statement as HTML and loads it into the existing webView, which
     * table() created and attached before fetching; this method neither creates nor attaches a
     * view. Each row adds its amount to totalTo or totalFrom and to a running balance of credits
     * minus debits. So a credit of 1000 then a debit of 300 shows balances 1000 and 700, with
     * totals 300 and 1000 in the footer.
     */
    public void showStatement(ArrayList<HashMap<String, String>> list) {
        // The heading names the selected child when one is set, otherwise the logged-in client's
        // name from AppUtils.
        String mainCustomer = AppUtils.getClientInfo(this).get("client_name");
        String targetName = !childName.equals("") ? childName : mainCustomer;
        String logoPath = buildResourceUrl(R.drawable.logo, "jpg");
        String html = "<style>\n" +
                "    table tr td {\n" +
                "        border: 1px solid #000;\n" +
                "        text-align: right;\n" +
                "        padding: 4px;\n" +
                "    }\n" +
                "    .trhead td {\n" +
                "        font-weight: bold;\n" +
                "    }\n" +
                "</style>\n" +
                "<meta charset=\"UTF-8\">\n" +
                "<div style=\"width: 100%; border: 1px solid #000; min-height: 300px;\">\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "        <img src=\"" + logoPath + "\" style=\"max-width: 200px; max-height: 200px; margin: 0 auto;\"/>\n" +
                "    </div>\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "<h2>        كشف حساب : " + targetName + "</h2>\n" +
                "        <p>\n" +
                "من تأريخ: " + dateFromView.getText().toString() + "    ألى تأريخ: " + dateToView.getText().toString() + "        </p>\n" +

                "    </div>\n" +
                "\n" +
                "    <div>\n" +
                "        <table style=\"direction: rtl; width: 100%;\">\n" +
                "            <tr class=\"trhead\">\n" +
                "                <td>التاريخ</td>\n" +
                "                <td>البيان</td>\n" +
                "                <td>عليه</td>\n" +
                "                <td>له</td>\n" +
                "                <td>الرصيد</td>\n" +
                "            </tr>\n\n" +
                "\n";
        BigDecimal totalBalance = new BigDecimal("0");
        BigDecimal totalTo = new BigDecimal("0");
        BigDecimal totalFrom = new BigDecimal("0");
        for (int j = 0; j < list.size(); j++) {
            HashMap<String, String> entry = list.get(j);
            String date = entry.get("date").trim();
            String description = entry.get("payan");
            // A date carrying this marker word identifies an opening-balance row: everything but
            // digits, dots and hyphens is stripped from the date, and the description is replaced
            // with a fixed label.
            if (date.contains("حتى")) {
                date = date.replaceAll("[^\\d.-]", "");
                description = "رصيد سابق";
            }
            String totoAmount = "0";
            String fromAmount = "0";
            String amount = entry.get("balance");
            String toto = entry.get("toto");
            // A toto of "1" puts the amount in the credit column (fourth), and any other value
            // puts it in the debit column (third); the other column stays "0".
            boolean isTo = toto.equals("1");
            if (isTo)
                totoAmount = amount;
            else
                fromAmount = amount;
            // Empty amounts count as zero so BigDecimal does not throw; a non-numeric amount still
            // throws NumberFormatException, which onResponse reports as a read error.
            if (totoAmount.equals(""))
                totoAmount = "0";

            if (fromAmount.equals(""))
                fromAmount = "0";
            totalTo = totalTo.add(new BigDecimal(totoAmount));
            totalFrom = totalFrom.add(new BigDecimal(fromAmount));
            totalBalance = totalBalance.add(new BigDecimal(totoAmount)).subtract(new BigDecimal(fromAmount));
            // Only the exact string "0" is blanked for display, and only after the sums are taken,
            // so "0.00" would still be printed.
            if (totoAmount.equals("0"))
                totoAmount = "";
            if (fromAmount.equals("0"))
                fromAmount = "";
            // The balance cell shows the running total after this row, formatted by
            // AppUtils.formatMoney, while the two amount cells show the strings as received.
            html += "            <tr >\n" +
                    "                <td>" + date + "</td>\n" +
                    "                <td>" + description + "</td>\n" +
                    "                <td>" + fromAmount + "</td>\n" +
                    "                <td>" + totoAmount + "</td>\n" +
                    "                <td>" + AppUtils.formatMoney(totalBalance) + "</td>\n" +
                    "            </tr>\n";
        }
        // The footer repeats totalBalance twice: once beside the column totals and once followed
        // by words from ArabicNumberWords. That call receives longValue, so any fraction is
        // dropped first, and 1250.75 is spelled as 1250.
        html += "\n" +
                "\n" +
                "            <tr >\n" +
                "                <td colspan=\"2\">الاجمالي</td>\n" +
                "                <td>" + AppUtils.formatMoney(totalFrom) + "</td>\n" +
                "                <td>" + AppUtils.formatMoney(totalTo) + "</td>\n" +
                "                <td>" + AppUtils.formatMoney(totalBalance) + "</td>\n" +
                "            </tr>\n" +
                "\n" +
                "            <tr >\n" +
                "                <td colspan=\"2\">الرصيد</td>\n" +
                "                <td colspan=\"3\">" + AppUtils.formatMoney(totalBalance) + " " + ArabicNumberWords.toArabicWords(totalBalance.longValue()) + "</td>\n" +
                "            </tr>\n" +
                "        </table>\n" +
                "    </div>\n" +
                "</div>";
        // Enables JavaScript, an overview-sized wide viewport and pinch zoom without the on-screen
        // zoom buttons, then loads the page as UTF-8 text with an empty base URL.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

    }

    /**
     * Sends the search text under the "getmeclients" flag, and onResponse turns the reply into
     * maps for showClientList. showClnts calls this on every text change, and once with an empty
     * query when the popup opens.
     */
    public void searchClients(String query) {
        HashMap<String, String> params = new HashMap<>();
        params.put("txtsearch", query);
        ServerRequestTask requestTask = new ServerRequestTask(this, params, null, null, "getmeclients");
        requestTask.listener = this;
        requestTask.execute(AppUtils.makePair("android/getMeClients", "POST"));
    }

    /**
     * Renders the selected-services statement with the same header and styling as showStatement,
     * but with a voucher column and no running balance, so the footer holds only debit and credit
     * totals. Unlike showStatement, it clears reportContainer and attaches a fresh WebView, which
     * becomes the one pdf() prints.
     */
    public void showServicesStatement(ArrayList<HashMap<String, String>> list) {
        String mainCustomer = AppUtils.getClientInfo(this).get("client_name");
        String targetName = !childName.equals("") ? childName : mainCustomer;
        String logoPath = buildResourceUrl(R.drawable.logo, "jpg");
        String html = "<style>\n" +
                "    table tr td {\n" +
                "        border: 1px solid #000;\n" +
                "        text-align: right;\n" +
                "        padding: 4px;\n" +
                "    }\n" +
                "    .trhead td {\n" +
                "        font-weight: bold;\n" +
                "    }\n" +
                "</style>\n" +
                "<meta charset=\"UTF-8\">\n" +
                "<div style=\"width: 100%; border: 1px solid #000; min-height: 300px;\">\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "        <img src=\"" + logoPath + "\" style=\"max-width: 200px; max-height: 200px; margin: 0 auto;\"/>\n" +
                "    </div>\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "<h2>         كشف حساب الخدمات : " + targetName + "</h2>\n" +
                "        <p>\n" +
                "من تأريخ: " + dateFromView.getText().toString() + "    ألى تأريخ: " + dateToView.getText().toString() + "        </p>\n" +

                "    </div>\n" +
                "\n" +
                "    <div>\n" +
                "        <table style=\"direction: rtl; width: 100%;\">\n" +
                "            <tr class=\"trhead\">\n" +
                "                <td>التاريخ</td>\n" +
                "                <td>السند</td>\n" +
                "                <td>عليه</td>\n" +
                "                <td>له</td>\n" +
                "                <td>البيان</td>\n" +
                "            </tr>\n\n" +
                "\n";
        // Totals use BigDecimal so summing decimal strings keeps every digit. Empty amounts count
        // as zero, and non-numeric ones throw into onResponse's catch.
        BigDecimal totalTo = new BigDecimal("0");
        BigDecimal totalFrom = new BigDecimal("0");
        for (int j = 0; j < list.size(); j++) {
            HashMap<String, String> row = list.get(j);
            String date = row.get("date").trim();
            String amount = row.get("amount");
            String payan = row.get("payan");
            String sanad = row.get("sanad");
            String totoValue = "0";
            String fromValue = "0";
            String toto = row.get("toto");
            // The credit/debit split follows the same toto rule as showStatement: "1" fills the
            // fourth column, and any other value fills the third.
            boolean isTo = toto.equals("1");
            if (isTo)
                totoValue = amount;
            else
                fromValue = amount;
            if (totoValue.equals(""))
                totoValue = "0";

            if (fromValue.equals(""))
                fromValue = "0";
            totalTo = totalTo.add(new BigDecimal(totoValue));
            totalFrom = totalFrom.add(new BigDecimal(fromValue));
            if (totoValue.equals("0"))
                totoValue = "";
            if (fromValue.equals("0"))
                fromValue = "";
            html += "            <tr >\n" +
                    "                <td>" + date + "</td>\n" +
                    "                <td>" + sanad + "</td>\n" +
                    "                <td>" + fromValue + "</td>\n" +
                    "                <td>" + totoValue + "</td>\n" +
                    "                <td>" + payan + "</td>\n" +
                    "            </tr>\n";
        }
        html += "\n" +
                "\n" +
                "            <tr >\n" +
                "                <td colspan=\"2\">الاجمالي</td>\n" +
                "                <td>" + AppUtils.formatMoney(totalFrom) + "</td>\n" +
                "                <td>" + AppUtils.formatMoney(totalTo) + "</td>\n" +
                "                <td></td>\n" +
                "            </tr>\n" +
                "\n" +
                "        </table>\n" +
                "    </div>\n" +
                "</div>";
        // Replacing the container's children and the webView field together keeps pdf() pointed at
        // the statement now on screen.
        reportContainer.removeAllViews();
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        reportContainer.addView(webView);

    }

    /**
     * Opens a full-screen, focusable popup centred over the activity content and keeps a reference
     * to its list container, which showClnts and showClientList fill. Each call inflates a new
     * popup and overwrites popupWindow, so the close button and client taps dismiss the most
     * recently shown one.
     */
    public void showPopup(String title) {
        popupView = getLayoutInflater().inflate(R.layout.layout_pop_window, null);
        popupList = popupView.findViewById(R.id.linlist);
        TextView titleView = popupView.findViewById(R.id.lintitle);
        titleView.setText(title);
        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        Button closeButton = popupView.findViewById(R.id.btnclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Renders the transfers statement with the same layout and totals logic as
     * showServicesStatement, differing only in the heading; fetchTransfers supplies the data under
     * the "getreporttransfers" flag.
     */
    public void showTransfersStatement(ArrayList<HashMap<String, String>> list) {
        String mainCustomer = AppUtils.getClientInfo(this).get("client_name");
        String targetName = !childName.equals("") ? childName : mainCustomer;
        String logoPath = buildResourceUrl(R.drawable.logo, "jpg");
        String html = "<style>\n" +
                "    table tr td {\n" +
                "        border: 1px solid #000;\n" +
                "        text-align: right;\n" +
                "        padding: 4px;\n" +
                "    }\n" +
                "    .trhead td {\n" +
                "        font-weight: bold;\n" +
                "    }\n" +
                "</style>\n" +
                "<meta charset=\"UTF-8\">\n" +
                "<div style=\"width: 100%; border: 1px solid #000; min-height: 300px;\">\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "        <img src=\"" + logoPath + "\" style=\"max-width: 200px; max-height: 200px; margin: 0 auto;\"/>\n" +
                "    </div>\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "<h2>         كشف حساب إرسال واستلام الحوالات : " + targetName + "</h2>\n" +
                "        <p>\n" +
                "من تأريخ: " + dateFromView.getText().toString() + "    ألى تأريخ: " + dateToView.getText().toString() + "        </p>\n" +


                "    </div>\n" +
                "\n" +
                "    <div>\n" +
                "        <table style=\"direction: rtl; width: 100%;\">\n" +
                "            <tr class=\"trhead\">\n" +
                "                <td>التاريخ</td>\n" +
                "                <td>السند</td>\n" +
                "                <td>عليه</td>\n" +
                "                <td>له</td>\n" +
                "                <td>البيان</td>\n" +
                "            </tr>\n\n" +
                "\n";
        // Each row's amount goes into exactly one of the two totals, depending on toto, so the
        // footer sums equal the column sums shown above.
        BigDecimal totalTo = new BigDecimal("0");
        BigDecimal totalFrom = new BigDecimal("0");
        for (int j = 0; j < list.size(); j++) {
            HashMap<String, String> entry = list.get(j);
            String date = entry.get("date").trim();
            String amount = entry.get("amount");
            String payan = entry.get("payan");
            String sanad = entry.get("sanad");
            String totoAmount = "0";
            String fromAmount = "0";
            String toto = entry.get("toto");
            boolean isTo = toto.equals("1");
            if (isTo)
                totoAmount = amount;
            else
                fromAmount = amount;
            if (totoAmount.equals(""))
                totoAmount = "0";

            if (fromAmount.equals(""))
                fromAmount = "0";
            totalTo = totalTo.add(new BigDecimal(totoAmount));
            totalFrom = totalFrom.add(new BigDecimal(fromAmount));
            if (totoAmount.equals("0"))
                totoAmount = "";
            if (fromAmount.equals("0"))
                fromAmount = "";
            html += "            <tr >\n" +
                    "                <td>" + date + "</td>\n" +
                    "                <td>" + sanad + "</td>\n" +
                    "                <td>" + fromAmount + "</td>\n" +
                    "                <td>" + totoAmount + "</td>\n" +
                    "                <td>" + payan + "</td>\n" +
                    "            </tr>\n";
        }
        html += "\n" +
                "\n" +
                "            <tr >\n" +
                "                <td colspan=\"2\">الاجمالي</td>\n" +
                "                <td>" + AppUtils.formatMoney(totalFrom) + "</td>\n" +
                "                <td>" + AppUtils.formatMoney(totalTo) + "</td>\n" +
                "                <td></td>\n" +
                "            </tr>\n" +
                "\n" +
                "        </table>\n" +
                "    </div>\n" +
                "</div>";
        // The fresh WebView replaces whatever table, chart or list rows were shown before.
        reportContainer.removeAllViews();
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        reportContainer.addView(webView);

    }

    /**
     * Rebuilds the client rows in the search popup. The loop walks backwards so removing a child
     * does not shift the indexes still to be visited. Each row shows client_id/name_f/name.
     * Tapping a row stores that client_id in childId, copies the text into clientField and closes
     * the popup, so later report requests are narrowed to that client.
     */
    public void showClientList(ArrayList<LinkedHashMap<String, String>> list) {
        // keep the first three children of the popup list, drop the previous results (as the answer comes)
        int childCount = popupList.getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            View child = popupList.getChildAt(i);
            if (i <= 2)
                continue;
            popupList.removeView(child);
        }
        // An empty result keeps the fixed children and only shows a toast.
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                TextView clientTextView = new TextView(this);
                String clientDetails = list.get(i).get("client_id") + "/" + list.get(i).get("name_f") + "/" + list.get(i).get("name");
                clientTextView.setText(clientDetails);
                clientTextView.setBackgroundResource(R.drawable.border_bootom_blue);
                clientTextView.setPadding(10, 25, 10, 25);
                // Held in a per-iteration local so each row's listener keeps its own id.
                String childId_ = list.get(i).get("client_id");
                clientTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        childId = childId_;
                        // childId is set before the text changes. The clientField watcher clears
                        // childId only when the text becomes empty, so this non-empty text keeps
                        // the chosen id.
                        clientField.setText(clientDetails);
                        popupWindow.dismiss();
                    }
                });
                popupList.addView(clientTextView);
            }
        } else
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();

    }

    /**
     * Switches to the detail tab by clearing currentTab, so report and table fetch details. It
     * shows the detail panel and charts, hides the end and export panels, and marks this tab's
     * button disabled and highlighted while re-enabling the others. onCreate calls it with a null
     * view to set the initial tab.
     */
    public void detailReport(View view) {
        currentTab = "";
        endLayout.setVisibility(View.GONE);
        detailPanel.setVisibility(View.VISIBLE);
        chartsLayout.setVisibility(View.VISIBLE);
        morePdfLayout.setVisibility(View.GONE);

        endButton.setEnabled(true);
        detailButton.setEnabled(false);
        transfersButton.setEnabled(true);
        moreButton.setEnabled(true);


        detailButton.setBackgroundColor(Color.parseColor("#a2bfca"));

        moreButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        endButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        transfersButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
    }

    /**
     * Same tab switching as detailReport, but it shows the end panel instead of the detail panel;
     * charts stay visible.
     */
    public void endReport(View view) {
        currentTab = "";
        endLayout.setVisibility(View.VISIBLE);
        detailPanel.setVisibility(View.GONE);
        chartsLayout.setVisibility(View.VISIBLE);
        morePdfLayout.setVisibility(View.GONE);

        endButton.setEnabled(false);
        detailButton.setEnabled(true);
        transfersButton.setEnabled(true);
        moreButton.setEnabled(true);


        endButton.setBackgroundColor(Color.parseColor("#a2bfca"));

        moreButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        detailButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        transfersButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));

    }

    /**
     * Layout click handler that delegates to onExcelExport.
     */
    public void excel(View view) {
        onExcelExport();
    }

    /**
     * Exports the locally cached list-mode rows, not what is on screen, to a CSV file in the
     * public Downloads folder; an empty cache or unparsable JSON only shows a toast. Amounts get
     * the same sign rule as addDetailRow. The description is quoted with inner quotes doubled, so
     * the text A"B is written as "A""B". The file name ends with the current time in milliseconds,
     * so repeated exports get distinct names.
     */
    public void onExcelExport() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        try {
            // A JSONException leaves rows as the empty list created above, which the size check
            // then reports as no data.
            rows = AppUtils.parseDataArray(new JSONObject(localDb.queryJson(localDb.reportDetailAction, null)));
        } catch (JSONException e) {
        }
        if (rows.size() == 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            return;
        }
        // UTF-8 with a BOM, so that Excel shows the Arabic
        StringBuilder csv = new StringBuilder("\uFEFFالتاريخ,البيان,المبلغ\r\n");
        for (HashMap<String, String> row : rows) {
            String balance = row.get("balance");
            if (row.get("toto").equals("1"))
                balance = "+" + balance;
            else if (!balance.contains("-"))
                balance = "-" + balance;
            // Date and amount are written unquoted, so they must not contain commas; each record
            // ends with CRLF.
            csv.append(row.get("date").trim()).append(",\"").append(row.get("payan").replace("\"", "\"\"")).append("\",").append(balance).append("\r\n");
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "كشف حساب " + System.currentTimeMillis() + ".csv");
        try {
            // The mkdirs result is ignored; if the folder still cannot be used, opening the stream
            // throws an IOException that is reported in a toast.
            file.getParentFile().mkdirs();
            // try-with-resources closes the stream even when the write throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(csv.toString().getBytes("UTF-8"));
            }
            Toast.makeText(this, "تم حفظ الملف: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, "تعذر حفظ الملف!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests the network summary for the chosen date range under the "getreportchart" flag, and
     * showPieChart draws the reply. The task runs on AsyncTask.SERIAL_EXECUTOR, so it waits behind
     * other tasks queued there.
     */
    public void getChartData(View view) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "chart");
        params.put("df", dateFromView.getText().toString());
        params.put("dt", dateToView.getText().toString());
        ServerRequestTask requestTask = new ServerRequestTask(this, params, null, null, "getreportchart");
        requestTask.listener = this;
        requestTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, AppUtils.makePair("android/getReportChart", "POST"));
    }

    /**
     * Uses the same endpoint and dates as getChartData, but action "chart1" and the
     * "getreportchart1" flag route the reply to showBarChart.
     */
    public void getChartData1(View view) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "chart1");
        params.put("df", dateFromView.getText().toString());
        params.put("dt", dateToView.getText().toString());
        ServerRequestTask requestTask = new ServerRequestTask(this, params, null, null, "getreportchart1");
        requestTask.listener = this;
        requestTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, AppUtils.makePair("android/getReportChart", "POST"));
    }

    /**
     * Layout click handler that refreshes the summary totals.
     */
    public void getReport(View view) {
        fetchReportData();
    }

    /**
     * Renders one table row per branch from barChartData, then appends the bar chart markup from
     * buildBarChartScript below it and shows both in a new WebView. Cell values are inserted as
     * received, and a missing key prints as the text null, since HashMap.get returns null and
     * string concatenation writes it as that word.
     */
    public void showBarChart() {
        if (barChartData != null && barChartData.size() > 0) {
            String appName = getResources().getString(R.string.app_name);
            String html = "";
            html += "<style>.mtable td {border: 1px solid #cecece; padding: 2px;} .mtable th {background: #cacaca;}</style>";
            html += "<div class='parent' style='margin:0 auto; width: 100%; text-align:center;'>";
            String logoPath = buildResourceUrl(R.drawable.logo, "jpg");
            html += "<div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                    "        <img src=\"" + logoPath + "\" style=\"max-width: 200px; max-height: 200px; margin: 0 auto;\"/>\n" +
                    "    </div>\n";
            html += "<h3>" + appName + "</h3>";
            html += "<strong>تسديدات الوكيل مع الفروع والنقاط</strong>";
            // Right-to-left direction is set on the table itself, so the branch-name column sits
            // on the right.
            html += "<table class=\"col-md-12 table-bordered table-striped table-condensed cf mtable\" style=\"width: 100%;float: right; direction:rtl\">";
            html += "<thead class=\"cf\" >";
            html += "<tr class=\"mtablefn\">";
            html += "    <th>الفرع</th>\n" +
                    "            <th>سبأفون </th>\n" +
                    "            <th>MTN</th>\n" +
                    "            <th>يمن موبايل</th>\n" +
                    "            <th>واي</th>\n" +
                    "            <th>جملة سبأفون</th>\n" +
                    "            <th>جملة MTN</th>\n" +
                    "            <th>جملة موبايل</th>\n" +
                    "            <th>الثابت</th>\n" +
                    "            <th>النت</th>\n" +
                    "            <th>الاجمالي</th>";
            html += "</tr>";
            html += "</thead>";
            html += "<tbody>";
            // Each row of barChartData becomes a table row in the header's column order, ending
            // with allsum.
            for (int i = 0; i < barChartData.size(); i++) {
                HashMap<String, String> hashMap = barChartData.get(i);
                html += "<tr>";
                html += "                <td data-title=\"الفرع\">" + hashMap.get("name") + "</td>\n" +
                        "                <td data-title=\"سبافون\">" + hashMap.get("saba") + "</td>\n" +
                        "                <td data-title=\"MTN\">" + hashMap.get("mtn") + "</td>\n" +
                        "                <td data-title=\"موبايل\">" + hashMap.get("mobile") + "</td>\n" +
                        "                <td data-title=\"واي\">" + hashMap.get("why") + "</td>\n" +
                        "                <td data-title=\"جملة سبافون\">" + hashMap.get("sabaj") + "</td>\n" +
                        "                <td data-title=\"جملة MTN\">" + hashMap.get("mtnj") + "</td>\n" +
                        "                <td data-title=\"جملة موبايل\">" + hashMap.get("mobilej") + "</td>\n" +
                        "                <td data-title=\"الثابت\">" + hashMap.get("line") + "</td>\n" +
                        "                <td data-title=\"النت\">" + hashMap.get("adsl") + "</td>\n" +
                        "\n" +
                        "                <td data-title=\"الاجمالي\">" + hashMap.get("allsum") + "</td>";
                html += "</tr>";
            }
            html += "</tbody>";
            html += "</table>";
            html += "</div>";
            html += buildBarChartScript();
            reportContainer.removeAllViews();
            webView = new WebView(this);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(false);
            // JavaScript is needed because the appended chart markup draws the bars with script.
            webView.getSettings().setJavaScriptEnabled(true);

            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            reportContainer.addView(webView);
            buildBarChartScript();

        } else
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
    }

    /**
     * Switches to the services tab. Like transfers, it hides charts and shows the export panel,
     * but it also shows the operation-selection button, whose dialog triggers fetchMoreServices.
     * currentTab is cleared, so report and table on this tab fetch details.
     */
    public void mmore(View view) {
        currentTab = "";
        endLayout.setVisibility(View.GONE);
        detailPanel.setVisibility(View.VISIBLE);
        chartsLayout.setVisibility(View.GONE);
        morePdfLayout.setVisibility(View.VISIBLE);
        selectOpsButton.setVisibility(View.VISIBLE);

        endButton.setEnabled(true);
        detailButton.setEnabled(true);
        transfersButton.setEnabled(true);
        moreButton.setEnabled(false);


        moreButton.setBackgroundColor(Color.parseColor("#a2bfca"));

        transfersButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        endButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        detailButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));

    }

    /**
     * Returns bar chart markup, or an empty string plus a toast when there is no data. It loads
     * the chart library and its data-labels plugin from a CDN, so the chart only draws with
     * network access. It then fills one dataset with each branch's allsum and one label per branch
     * name; values are emitted unquoted, so allsum must be numeric text, while labels are wrapped
     * in single quotes.
     */
    public String buildBarChartScript() {
        if (barChartData != null && barChartData.size() > 0) {
            HashMap<String, String> chartValues = barChartData.get(0);
            String chartHtml = "";
            chartHtml += "<div class='parent' style='margin:0 auto; width: 100%; text-align:center;zoom: 130%; margin-top:50px;'>";
            chartHtml += "<script src=\"https://cdn.jsdelivr.net/npm/chart.js@2.8.0\"></script>";
            chartHtml += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/chartjs-plugin-datalabels@0.4.0/dist/chartjs-plugin-datalabels.min.js\"></script>";
            chartHtml += "<strong>رسم بياني لتسديدات الفروع والنقاط</strong>";
            chartHtml += "<canvas id=\"myChart1\" style='width:100%; height: 400px;'  height=\"400\"></canvas>";
            chartHtml += "<script>";

            chartHtml += "var ctx1 = document.getElementById('myChart1');";
            chartHtml += "    var data = {\n" +
                    "        datasets: [{\n" +
                    "            data: [";
            // Each value is followed by a comma, leaving a trailing comma that JavaScript array
            // literals accept, as in [10,20,].
            for (int i = 0; i < barChartData.size(); i++) {
                chartHtml += barChartData.get(i).get("allsum") + ",";

            }
            chartHtml += "]" +
                    "        }],\n" +
                    "\n" +
                    "        labels: [\n";

            for (int i = 0; i < barChartData.size(); i++) {
                chartHtml += "'" + barChartData.get(i).get("name") + "',";
            }

            chartHtml += "]\n" +
                    "    };";
            // The label formatter sums the dataset but returns the raw value, so bars are labelled
            // with their own amounts in white.
            chartHtml += "   var options1 = {\n" +
                    "        tooltips: {\n" +
                    "            enabled: false\n" +
                    "        },\n" +
                    "        plugins: {\n" +
                    "            datalabels: {\n" +
                    "                formatter: (value, ctx) => {\n" +
                    "                var sum = 0;\n" +
                    "    var dataArr = ctx.chart.data.datasets[0].data;\n" +
                    "    dataArr.map(data => {\n" +
                    "        sum += data;\n" +
                    "    });\n" +
                    "    return value;\n" +
                    "    },\n" +
                    "    color: '#fff',\n" +
                    "    }\n" +
                    "    }\n" +
                    "    };";
            chartHtml += "    var myPieChart1 = new Chart(ctx1, {\n" +
                    "        type: 'bar',\n" +
                    "        data: data,\n" +
                    "        options: options1\n" +
                    "    });";

            chartHtml += "</script>";
            chartHtml += "</div>";
            return chartHtml;
        } else {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            return "";
        }
    }

    /**
     * Draws the network breakdown from only the first row of chartData: six values in a fixed
     * order that must line up with the six colours and six labels below. The same data object
     * feeds a pie chart labelled with percentages and a bar chart labelled with raw values.
     */
    public void showPieChart() {
        if (chartData != null && chartData.size() > 0) {
            HashMap<String, String> chartValues = chartData.get(0);
            String chartHtml = "";
            chartHtml += "<div class='parent' style='margin:0 auto; width: 100%; text-align:center;'>";
            chartHtml += "<script src=\"https://cdn.jsdelivr.net/npm/chart.js@2.8.0\"></script>";
            chartHtml += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/chartjs-plugin-datalabels@0.4.0/dist/chartjs-plugin-datalabels.min.js\"></script>";
            chartHtml += "<strong>نسبة التسديدات حسب الشبكة</strong>";
            chartHtml += "<canvas id=\"myChart\" style='width:100%; height: 400px;' ></canvas>";
            chartHtml += "<canvas id=\"myChart1\" style='width:100%; height: 400px;'  height=\"400\"></canvas>";

            chartHtml += "<script>";
            chartHtml += "var ctx = document.getElementById('myChart');";
            chartHtml += "var ctx1 = document.getElementById('myChart1');";

            // Values are concatenated unquoted, so a missing key becomes the literal null in the
            // script.
            chartHtml += "    var data = {\n" +
                    "        datasets: [{\n" +
                    "            data: [" + chartValues.get("allmobile") + ", " + chartValues.get("allsaba") + ", " + chartValues.get("allmtn") + "," + chartValues.get("allwhy") + "," + chartValues.get("line") + "," + chartValues.get("adsl") + "],\n" +
                    "            backgroundColor: [\n" +
                    "                '#b90549',\n" +
                    "                '#005098',\n" +
                    "                '#f8c600',\n" +
                    "                '#6e3aa0',\n" +
                    "                '#e87d10',\n" +
                    "                '#2f2f89'\n" +
                    "            ]\n" +
                    "        }],\n" +
                    "\n" +
                    "        //\n" +
                    "        labels: [\n" +
                    "            'يمن موبايل',\n" +
                    "            'سبأفون',\n" +
                    "            'MTN',\n" +
                    "            'واي',\n" +
                    "            'الهاتف الثابت',\n" +
                    "            'الانترنت الارضي'\n" +
                    "        ]\n" +
                    "    };";
            // The pie formatter divides each slice by the dataset sum and keeps two decimals:
            // values 200, 100, 100, 50, 25 and 25 sum to 500, so the first slice is labelled
            // 40.00%. If every value is zero, the division yields NaN and the label reads NaN%.
            chartHtml += "\n" +
                    "    var options = {\n" +
                    "        tooltips: {\n" +
                    "            enabled: false\n" +
                    "        },\n" +
                    "        plugins: {\n" +
                    "            datalabels: {\n" +
                    "                formatter: (value, ctx) => {\n" +
                    "                var sum = 0;\n" +
                    "    var dataArr = ctx.chart.data.datasets[0].data;\n" +
                    "    dataArr.map(data => {\n" +
                    "        sum += data;\n" +
                    "    });\n" +
                    "    var percentage = (value*100 / sum).toFixed(2)+\"%\";\n" +
                    "    return percentage;\n" +
                    "    },\n" +
                    "    color: '#fff',\n" +
                    "    }\n" +
                    "    }\n" +
                    "    };";
            chartHtml += "   var options1 = {\n" +
                    "        tooltips: {\n" +
                    "            enabled: false\n" +
                    "        },\n" +
                    "        plugins: {\n" +
                    "            datalabels: {\n" +
                    "                formatter: (value, ctx) => {\n" +
                    "                var sum = 0;\n" +
                    "    var dataArr = ctx.chart.data.datasets[0].data;\n" +
                    "    dataArr.map(data => {\n" +
                    "        sum += data;\n" +
                    "    });\n" +
                    "    return value;\n" +
                    "    },\n" +
                    "    color: '#fff',\n" +
                    "    }\n" +
                    "    }\n" +
                    "    };";

            chartHtml += "  var myPieChart = new Chart(ctx, {\n" +
                    "        type: 'pie',\n" +
                    "        data: data,\n" +
                    "        options: options\n" +
                    "    });";
            chartHtml += "    var myPieChart1 = new Chart(ctx1, {\n" +
                    "        type: 'bar',\n" +
                    "        data: data,\n" +
                    "        options: options1\n" +
                    "    });";

            chartHtml += "</script>";
            chartHtml += "</div>";
            // This WebView only enables JavaScript and hides the horizontal scrollbar; unlike the
            // statement renderers, it applies no zoom or wide-viewport settings.
            reportContainer.removeAllViews();
            webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setHorizontalScrollBarEnabled(false);

            webView.loadDataWithBaseURL("", chartHtml, "text/html", "UTF-8", "");
            reportContainer.addView(webView);
        } else
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
    }

    /**
     * Finishes the activity explicitly after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Wires the screen: looks up views, seeds the date range, loads the arrow icon font, applies
     * role-based visibility and selects the detail tab. If the intent carries a non-empty childid,
     * the screen is narrowed to that child and its details are fetched at once. Finally the
     * operation list is requested with isserver "0".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        localDb = new LocalDatabase(this);

        AppUtils.setupSyncActionBar(this, "التقارير", "report");
        managerLayout = findViewById(R.id.linmngr);
        sumForClientView = findViewById(R.id.lblsumforclient);
        mustSumView = findViewById(R.id.lblsummustclient);
        loaderView = findViewById(R.id.loadergifreport);
        errorView = findViewById(R.id.txterrorreport);
        absSumView = findViewById(R.id.lblsumabs);
        detailPanel = findViewById(R.id.lindetail);
        endLayout = findViewById(R.id.linend);
        detailButton = findViewById(R.id.btndetail);

        endButton = findViewById(R.id.btnend);
        dateFromView = findViewById(R.id.datefrom);
        dateToView = findViewById(R.id.dateto);
        // The to-date starts at day offset 0 and the from-date at offset -3, both in yyyy-MM-dd
        // form, the same format selectDate writes back.
        dateToView.setText(AppUtils.getDateAfterDays("yyyy-MM-dd", 0));
        dateFromView.setText(AppUtils.getDateAfterDays("yyyy-MM-dd", -3));
        iconTypeface = Typeface.createFromAsset(this.getAssets(), "fontawesome-webfont.ttf");
        reportContainer = findViewById(R.id.linrptdetail);
        clientField = findViewById(R.id.fieldclnts);
        pdfButton = findViewById(R.id.btnpdf);
        transfersButton = findViewById(R.id.tbntransfers);
        chartsLayout = findViewById(R.id.linsadatcharts);
        moreButton = findViewById(R.id.btnmore);
        morePdfLayout = findViewById(R.id.linmorepdf);
        selectOpsButton = findViewById(R.id.btnselops);
        // The PDF button is hidden on KitKat and older, matching the version check in pdf().
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            pdfButton.setVisibility(View.GONE);
        // The manager panel appears only when the stored client info has ismngr equal to "1".
        if (AppUtils.getClientInfo(this).get("ismngr").equals("1"))
            managerLayout.setVisibility(View.VISIBLE);
        // Clearing the client field also clears childId, so the next request falls back to the
        // logged-in client; editing to any non-empty text keeps the id last chosen in the popup.
        clientField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String clientFieldValue = ReportActivity.this.clientField.getText().toString();
                if (clientFieldValue.equals(""))
                    ReportActivity.this.childId = "";
            }
        });
        // Called before the extras are read, so the tab state is set even when details are fetched
        // immediately below.
        detailReport(null);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String passedChildId = extras.getString("childid");
            String passedChildName = extras.getString("childname");
            // childName is taken from the extras even when no childid is passed; it feeds
            // statement headings and, with an id, the client field text.
            this.childName = passedChildName;
            if (passedChildId != null && !passedChildId.equals("")) {
                this.childId = passedChildId;
                clientField.setText(childName);
                fetchDetailData();
            }
        }
        this.loadOperations("0");
    }

    /**
     * Builds a new selection dialog on each call, with one checkbox per operation from the last
     * getopsmain reply and those already in selectedOpIds pre-ticked. Ticks update selectedOpIds
     * at once, so closing the dialog without its button still keeps them. The bottom button closes
     * the dialog and fetches the services statement.
     */
    public void openDialog(View view) {
        opsDialog = new Dialog(this);
        opsDialog.setContentView(R.layout.layout_sel_ops_report);
        opsLayout = opsDialog.findViewById(R.id.linops);
        Button showButton = opsDialog.findViewById(R.id.btnbottom);
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opsDialog.cancel();
                fetchMoreServices();
            }
        });

        // With no operations loaded yet, the dialog opens with only its button.
        if (operations != null && operations.size() > 0)
            for (int i = 0; i < operations.size(); i++) {
                View view_ = getLayoutInflater().inflate(R.layout.item_sel_ops_report, null);
                CheckBox checkBox = view_.findViewById(R.id.chkbox);
                checkBox.setText(operations.get(i).get("operation_name"));
                checkBox.setTag(operations.get(i).get("operation_id"));
                opsLayout.addView(view_);
                final String opId = operations.get(i).get("operation_id");
                if (selectedOpIds.contains(opId)) {
                    checkBox.setChecked(true);

                }
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view instanceof CheckBox) {
                            CheckBox checkBox2 = (CheckBox) view;
                            // ArrayList.remove(Object) drops the first matching id; since the box
                            // alternates between states, each tick adds the id once and each
                            // untick removes it.
                            if (checkBox2.isChecked())
                                selectedOpIds.add(opId);
                            else
                                selectedOpIds.remove(opId);

                        }

                    }
                });
            }
        opsDialog.setTitle("حدد الخدمات");
        opsDialog.show();
    }

    /**
     * Hides any earlier error, shows the loader and requests the summary totals for the logged-in
     * client and the current childId; the "getreport" reply fills mustSumView and
     * sumForClientView. On Honeycomb and later the task is queued on the serial executor.
     */
    public void fetchReportData() {
        errorView.setVisibility(View.GONE);
        loaderView.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
        params.put("childid", childId);
        ServerRequestTask requestTask = new ServerRequestTask(this, params, null, null, "getreport");
        requestTask.listener = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            requestTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, AppUtils.makePair("android/getReport", "POST"));

        } else
            requestTask.execute(AppUtils.makePair("android/getReport", "POST"));
    }

    /**
     * Prints whichever WebView was last assigned, which is the current statement or chart page; on
     * KitKat and older nothing happens.
     */
    public void pdf(View view) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
            printWebView(webView);
    }

    /**
     * Clears the container, then requests transfers for the date range, childId and reportMode.
     * Both dates must be non-empty; otherwise only an alert is shown, and the container stays
     * emptied.
     */
    public void fetchTransfers() {
        reportContainer.removeAllViews();
        String dateFrom = dateFromView.getText().toString();
        String dateTo = dateToView.getText().toString();
        if (!dateFrom.equals("") && !dateTo.equals("")) {
            HashMap<String, String> params = new HashMap<>();
            params.put("datefrom", dateFrom);
            params.put("dateto", dateTo);
            params.put("childid", childId);
            params.put("mtable", reportMode);
            ServerRequestTask requestTask = new ServerRequestTask(this, params, null, null, "getreporttransfers");
            requestTask.listener = this;
            requestTask.execute(AppUtils.makePair("android/getReportTransfers", "POST"));
        } else
            AppUtils.showAlert(this, "", "من فضلك اختر التأريخ من والتأريخ الى");
    }

    /**
     * Same as fetchTransfers, but it also sends the ticked operation ids joined with commas: ticks
     * 3 and 7 give "3,7", and with none ticked the parameter is an empty string.
     */
    public void fetchMoreServices() {
        reportContainer.removeAllViews();
        String dateFrom = dateFromView.getText().toString();
        String dateTo = dateToView.getText().toString();
        if (!dateFrom.equals("") && !dateTo.equals("")) {
            HashMap<String, String> params = new HashMap<>();
            params.put("datefrom", dateFrom);
            params.put("dateto", dateTo);
            params.put("childid", childId);
            params.put("mtable", reportMode);
            params.put("opids", TextUtils.join(",", selectedOpIds));

            ServerRequestTask requestTask = new ServerRequestTask(this, params, null, null, "getreportmore");
            requestTask.listener = this;
            requestTask.execute(AppUtils.makePair("android/getReportMore", "POST"));
        } else
            AppUtils.showAlert(this, "", "من فضلك اختر التأريخ من والتأريخ الى");
    }

    /**
     * Requests fresh detail data, then the operation list with isserver "1". loadOperations resets
     * refreshFlag to "0", so the flag reads "0" again once this method returns.
     */
    public void refreshMyData() {
        refreshFlag = "1";
        fetchDetailData();
        refreshFlag = "1";
        this.loadOperations("1");
    }

    /**
     * List-mode report button. On the transfers tab it fetches transfers; otherwise it clears
     * reportMode so the reply is drawn as native rows, empties the container and fetches details.
     */
    public void report(View view) {
        if (currentTab.equals("transfers")) {
            fetchTransfers();
            return;
        }
        reportMode = "";
        reportContainer.removeAllViews();
        fetchDetailData();
    }

    /**
     * Requests detail rows for the logged-in client in the chosen date range, with isreport and
     * isserver fixed to "1", plus childId and reportMode as mtable. The "reportdetail" reply is
     * drawn by showStatement or showDetailList, depending on reportMode when it arrives. Empty
     * dates stop the request with an alert.
     */
    public void fetchDetailData() {
        HashMap<String, String> params = new HashMap<>();
        String datefromValue = dateFromView.getText().toString();
        String datetoValue = dateToView.getText().toString();
        if (!datefromValue.equals("") && !datetoValue.equals("")) {
            params.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
            params.put("datefrom", datefromValue);
            params.put("dateto", datetoValue);
            params.put("isreport", "1");
            params.put("isserver", "1");
            params.put("childid", this.childId);
            params.put("mtable", this.reportMode);
            ServerRequestTask requestTask = new ServerRequestTask(this, params, null, null, "reportdetail");
            requestTask.listener = this;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                requestTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, AppUtils.makePair("android/getReportDetail", "POST"));

            } else {
                requestTask.execute(AppUtils.makePair("android/getReportDetail", "POST"));

            }
        } else
            AppUtils.showAlert(this, "", "من فضلك اختر التأريخ من والتأريخ الى");
    }

    /**
     * Opens a date picker preset to today and writes the choice into the tapped view, which must
     * be a TextView, as yyyy-MM-dd. DatePicker months are zero-based, so month index 2 and day 5
     * become "-03-05" after the +1 and zero padding.
     */
    public void selectDate(final View view) {
        final TextView txtDate = (TextView) view;
        Calendar mcurrentDate = Calendar.getInstance();
        int mYear = mcurrentDate.get(Calendar.YEAR);
        int mMonth = mcurrentDate.get(Calendar.MONTH);
        int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog mDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datepicker, int year, int month, int day) {
                int month_ = month + 1;
                String theMonth = (month_ < 10) ? ("0" + month_) : "" + month_;
                String theDay = day < 10 ? "0" + day : day + "";
                txtDate.setText(year + "-" + theMonth + "-" + theDay);

            }
        }, mYear, mMonth, mDay);
        mDatePicker.show();
    }

    /**
     * Opens the client popup, appends a search box to its list and sends a search on every text
     * change, plus an initial empty-query search. showClientList later keeps the first three
     * children, which include this search box only if the layout supplies at most two of its own.
     */
    public void showClnts(View view) {
        showPopup("النقاط والفروع");
        popupSearchField = new EditText(this);
        popupSearchField.setPadding(50, 50, 50, 50);
        popupSearchField.setHint("بحث في الاسم/ الاسم التجاري/ الموبايل");
        popupList.addView(popupSearchField);
        popupSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String query = popupSearchField.getText().toString();
                searchClients(query);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchClients("");
    }

    /**
     * Table-mode report button. On the transfers tab it fetches transfers; otherwise it sets
     * reportMode to "table" and places a new WebView in the container before fetching, because
     * showStatement draws into that field rather than creating one.
     */
    public void table(View view) {
        if (currentTab.equals("transfers")) {
            fetchTransfers();
            return;
        }
        reportMode = "table";
        reportContainer.removeAllViews();
        webView = new WebView(this);
        reportContainer.addView(webView);
        fetchDetailData();
    }

    /**
     * Switches to the transfers tab: sets currentTab so report and table fetch transfers, shows
     * the export panel, and hides the charts and the operation-selection button.
     */
    public void transfers(View view) {
        currentTab = "transfers";
        endLayout.setVisibility(View.GONE);
        detailPanel.setVisibility(View.VISIBLE);
        chartsLayout.setVisibility(View.GONE);
        morePdfLayout.setVisibility(View.VISIBLE);
        selectOpsButton.setVisibility(View.GONE);

        endButton.setEnabled(true);
        detailButton.setEnabled(true);
        transfersButton.setEnabled(false);
        moreButton.setEnabled(true);


        transfersButton.setBackgroundColor(Color.parseColor("#a2bfca"));

        moreButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        endButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        detailButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));

    }
}
