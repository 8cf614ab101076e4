/*
 * Runs the bill-payment screen, where the user picks a carrier or line service, then a sub type
 * (balance "rasid", units "fore", offers "offer" or bulk "gomla"), then pays through a confirm
 * dialog. The serviceType and subType fields drive every branch. Load methods post to the server
 * through ServerRequestTask, tagging each request with a string. onResponse uses that tag to fill
 * the units grid, offer spinner or MTN offer dialog, and caches the lists in LocalDatabase when
 * the first extra is "0". Selection handlers record selectedKey and selectedLabel, which
 * billBalance, sendRequest, billSms and paidOffer read later, so a service and a unit or offer
 * must be chosen before paying.
 */
package galnotia.yemoney;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import galnotia.yemoney.network.OfferListAdapter;
import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.SmsSender;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * شاشة التسديدات:
 *  تحوي جميع انواع التسديدات (يمن موبايل / ام تي ان / سبافون / واي / الهاتف الثابت / الانترنت الارضي)
 */
public class SadadActivity extends AppCompatActivity implements ResponseListener {
    private LinearLayout paidLayout;
    private TextView serviceNameView;
    private EditText amountInput;
    private CheckBox solfaCheck;
    private TextView priceNote;
    /**
     * Offer rows from the last showOffersSpinner or showSabaOffers call. Index 0 is the empty
     * placeholder those methods insert, so a spinner position indexes this list directly.
     * findOfferField searches it by "id".
     */
    private ArrayList<HashMap<String, String>> offers;
    private TextView responseView;
    private LinearLayout yemLayout;
    private Button billButton;
    private LinearLayout queryContainer;
    private LinearLayout offerRow;
    private TextView mobileStatus;
    private TextView balanceView;
    private Button queryButton, yemPayButton, gomlaButton, actionButton, paidButton, solfaButton;
    private LinearLayout balanceLayout;
    private RelativeLayout mainLayout;
    private LinearLayout mobileLayout, mobileButtonsLayout;
    private Spinner offersSpinner;
    private LinearLayout offersLayout;
    private Button billSmsButton;
    private TextView percentInfo;
    private RadioGroup typeGroup;
    /**
     * MTN offer rows kept from the last showTypeOffers call, so filterPaidType can rebuild the
     * same list with a prepaid or billing filter without another request.
     */
    private ArrayList<HashMap<String, String>> typeList;
    private CheckBox yougCheck;
    /**
     * Button that started the running request. disableActionButton greys it when a request begins,
     * and enableActionButton restores it at the top of onResponse.
     */
    private Button currentButton;
    private LinearLayout dialogOffersLayout;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog offerDialog;
    private LinearLayout mtnOffersLayout;
    private RadioGroup sabaTypeGroup;
    private EditText phoneInput;
    private TextView contactNameView;
    private LinearLayout filterButtonsLayout;
    private HorizontalScrollView filterScroll;
    private LinearLayout secondLayout;
    /**
     * Extra values passed with the last response. When the first one is "0", the populate and show
     * methods write the received list into LocalDatabase.
     */
    private String[] extraArgs;
    private LocalDatabase database;
    /**
     * Grid that holds the unit buttons built by createUnitButton. Each populate method clears it
     * before refilling it.
     */
    private GridLayout btnslin;
    private HorizontalScrollView unitsScroll;
    /**
     * Tag of the selected service filter button, such as "yem" or "mtn". It is empty when no
     * service is selected, and it is always tested with contains, so a tag carrying a suffix still
     * matches.
     */
    private String serviceType = "";
    /**
     * Set to true after the user picks a service by hand, which stops the phone-number watcher
     * from choosing a service by prefix. Set back to false when that service is deselected.
     */
    boolean autoFillDisabled = false;
    /**
     * Fallback reference shown in confirm dialogs when AppUtils.getContactName returns an empty
     * name. It is used only when it is not empty.
     */
    private String defaultRef = "";
    /**
     * Tag prefix of the selected sub-type button: "rasid", "fore", "offer" or "gomla". Cleared by
     * styleUnselected only when the layout id passed in is "lintype".
     */
    private String subType = "";
    /**
     * Flag sent as "isserver" with each list request. "1" asks for server data. Every load method
     * copies it and then resets it to "0", so refreshMyData affects exactly one request.
     */
    private String isServer = "0";
    /**
     * Value of the "servtype" intent extra. When it is "77", "70" or "73", the matching populate
     * method shows the alternate price column ("..._price1").
     */
    private String serviceKind = "";
    /**
     * Id of the selected unit or offer. Unit tags contribute their part before "_", and offer
     * spinners and the MTN dialog store the row id.
     */
    private String selectedKey = "";
    /**
     * Amount computed for a Yemen Mobile offer: the offer's baga_price, plus 120 when the solfa
     * box is checked.
     */
    private double totalAmount = 0;
    private String pendingOfferId = "";
    private String paidType = "";
    /**
     * Display name of the contact picked in onActivityResult. It is passed to
     * AppUtils.getContactName and shown in confirm dialogs.
     */
    public String contactName = "";
    /**
     * Full label of the current selection. For units it is the button tag, such as
     * "12_1000\n500YER". For saba offers it is "name/price", and for MTN dialog offers it is the
     * radio text. Bill methods split it to get the price shown.
     */
    private String selectedLabel = "";
    /**
     * Theme color as a hex string. onCreate overwrites it from a color resource and
     * applyColorTheme overwrites it per service. Every selected-state drawable reads it.
     */
    private String themeColor = "#01939f";

    /**
     * Requests the Yemen Mobile offer list. The response tag "getmobileoffers" routes it to
     * showOffersSpinner in onResponse.
     */
    private void loadMobileOffers() {
        HashMap<String, String> responses = new HashMap<String, String>();

        responses.put("isserver", isServer);
        // The flag is copied into the request first, so only this one request carries a pending
        // "1".
        isServer = "0"; // reset
        responseView
                .setText("جاري التنفيذ");
        String[] url = AppUtils.makePair("android/getMobileOffers", "POST");

        ServerRequestTask myTask = new ServerRequestTask(this, responses,
                null, null, "getmobileoffers");
        myTask.listener = this;
        myTask.execute(url);
    }

    /**
     * Checks that the number is exactly 9 digits, then asks the server for the line's balance and
     * subscriptions. The "querybalance" response fills the offer spinner, status text and
     * subscription cards for Yemen Mobile.
     */
    private void queryYemBalance(View v) {
        String mobile = phoneInput.getText().toString();

        if (mobile.equals("") || !AppUtils.isNumber(mobile)
                || mobile.length() != 9) {
            AppUtils.showAlert(this, "",
                    "قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        HashMap<String, String> responses = new HashMap<String, String>();
        // Always sent as "1", so this query never uses a cached list, whatever the isServer field
        // holds.
        responses.put("isserver", "1");
        responses.put("mobile", mobile);
        isServer = "0"; // reset
        responseView
                .setText("جاري التنفيذ");
        // Stored so disableActionButton greys this button until onResponse re-enables it.
        currentButton = (Button) v;
        disableActionButton();
        String[] url = AppUtils.makePair("android/queryBalance", "POST");
        ServerRequestTask myTask = new ServerRequestTask(this, responses, null,
                null, "querybalance");
        myTask.listener = this;
        myTask.execute(url);
    }

    /**
     * Scrolls a horizontal strip so the given view sits centered. The work is posted to a Handler
     * so it runs after layout, when getLeft, getRight and getWidth hold measured values.
     */
    private final void scrollToView(final HorizontalScrollView scrollView, final View view) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Compute the position of the view to center it on the screen
                int left = view.getLeft();
                int right = view.getRight();
                int screenWidth = scrollView.getWidth();

                // Smooth scroll to the calculated position
                scrollView.smoothScrollTo((left + right - screenWidth) / 2, 0);
            }
        });
    }

    /**
     * Requests ADSL units. The "getadslwliner" response goes to populateUnitsByName. No status
     * text is set here.
     */
    public void loadAdslUnits() {
        HashMap<String, String> responses = new HashMap<String, String>();

        responses.put("isserver", isServer);
        isServer = "0"; // reset
        String[] url = AppUtils.makePair("android/getAdslwLiner", "POST");

        ServerRequestTask myTask = new ServerRequestTask(this, responses,
                null, null, "getadslwliner");
        myTask.listener = this;
        myTask.execute(url);
    }

    /**
     * Requests "why" units along with the client id and a key taken from AppUtils. The "getwhy"
     * response goes to populateWhyUnits.
     */
    public void loadWhyUnits() {
        HashMap responses = new HashMap();

        responses.put("isserver", isServer);
        isServer = "0"; // reset
        responseView
                .setText("جاري التحميل...");
        responses.put("client_id", AppUtils.getClientInfo(this)
                .get("client_id"));
        responses.put("key", AppUtils.secretKey);
        String[] url = AppUtils.makePair("android/getWhyUnits", "POST");

        ServerRequestTask myTask = new ServerRequestTask(this, responses,
                null, null, "getwhy");
        myTask.listener = this;
        myTask.execute(url);
    }

    /**
     * Requests saba offers with the client id. The "getsabaoffers" response goes to
     * showSabaOffers, which fills the spinner.
     */
    public void loadSabaOffers() {
        HashMap responses = new HashMap();
        responses.put("client_id", AppUtils.getClientInfo(this)
                .get("client_id"));
        responses.put("isserver", isServer);
        isServer = "0"; // reset
        responseView
                .setText("جاري التحميل...");
        String[] url = AppUtils.makePair("android/getSabaOffers", "POST");

        ServerRequestTask myTask = new ServerRequestTask(this, responses,
                null, null, "getsabaoffers");
        myTask.listener = this;
        myTask.execute(url);
    }

    /**
     * offerDialog exists only after showTypeOffers has called buildOfferDialog, so the dialog
     * button does nothing until MTN offers have loaded.
     */
    public void showOfferDialog() {
        if (offerDialog == null) {
            return;
        }
        offerDialog.show();
    }

    /**
     * Each call inflates a fresh layout and creates a new dialog, so dialogOffersLayout always
     * points into the newest dialog and older radio lists are dropped.
     */
    public void buildOfferDialog() {
        View view = getLayoutInflater().inflate(R.layout.layout_mtn, null);
        dialogBuilder = new AlertDialog.Builder(this);
        dialogOffersLayout = (LinearLayout) view.findViewById(R.id.linoffers);
        dialogBuilder.setView(view);
        offerDialog = dialogBuilder.create();
    }

    /**
     * Builds one selectable unit tile for the grid. The text "unit-price" is shown as two lines.
     * The tag is id + "_" + text, so later code can recover the id before "_" and the label after
     * it. Example: s "1000-500YER" with id "12" displays "1000\n500YER" with tag
     * "12_1000\n500YER".
     */
    public TextView createUnitButton(String s, String tag) {
        TextView button = new TextView(this);
        // Only the first two dash-separated parts are kept, so a unit name that contains a dash
        // loses its trailing parts.
        String[] itms = s.split("-");
        if (itms.length >= 2) {
            s = itms[0] + "\n" + itms[1];
        }
        button.setText(s);
        int padding = 20;
        button.setPadding(padding, padding, padding, padding);
        button.setTextSize(18);
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        button.setTextColor(ContextCompat.getColor(this, R.color.black));
        button.setTag(tag + "_" + s);
        button.setGravity(4);
        button.setGravity(Gravity.CENTER);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(ContextCompat.getColor(this, R.color.white));
        gd.setCornerRadius(15);
        gd.setStroke(2, Color.parseColor("#ffc107")); // لون إطار الزر
        button.setBackgroundDrawable(gd);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(4, 4, 4, 4);
        button.setLayoutParams(layoutParams);
        // The column count is recalculated for every tile added. Width 1080 gives colWidth 540,
        // minWidth stays 310, and 1080 >= 930 gives 3 columns. Width 600 gives colWidth 300,
        // minWidth drops to 270, and 600 < 810 gives 2 columns.
        int[] dps = AppUtils.getScreenSize(this);
        int ww = dps[0];
        float colWidth = ww / 2;
        float minWidth = 310;
        if (colWidth < minWidth) {
            minWidth = colWidth - 30;
        }
        button.setMinWidth((int) minWidth);
        if (ww >= (3 * minWidth)) { // التحديد حسب عدد الأعمدة
            btnslin.setColumnCount(3);
        } else {
            btnslin.setColumnCount(2);
        }
        String orginString = s;
        // A tap toggles the tile: a tag already carrying "selected" clears the selection, and
        // otherwise the tile becomes the single selected one.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (button.getTag().toString().contains("selected")) {
                    clearSelection(button);
                } else {
                    selectUnitButton(button);
                    // For ADSL the price on the second line fills the amount field with "YER"
                    // removed. For example "3000YER" becomes "3000".
                    if (serviceType.contains("adsl")) {
                        String[] pairs = orginString.split("\n");
                        if (pairs.length >= 1) {
                            String price = pairs[1].replace("YER", "");
                            amountInput.setText(price);
                            return;
                        }
                    }
                    // For Yemen Mobile offers the price comes from the offers list by this tile's
                    // id, and 120 is added when the solfa box is checked. For example, price 500
                    // with the box checked puts "620.0" in the amount field.
                    if (serviceType.contains("yem") && subType.contains("offer")) {
                        solfaCheck.setVisibility(View.VISIBLE);
                        String moblePrice = findOfferField(offers, tag, "baga_price");
                        totalAmount = Double.parseDouble(moblePrice);

                        // check sulfa
                        if (solfaCheck.isChecked()) {
                            totalAmount = totalAmount + 120;
                        }
                        amountInput.setText(String.valueOf(totalAmount));
                    }
                }
            }
        });
        return button;
    }

    /**
     * Scans the list for the row whose "id" equals the key and returns the named field. It returns
     * "0" when the list is null or empty or no row matches, so callers such as paidOffer treat "0"
     * as "nothing chosen". A matching row without that field yields null.
     */
    public String findOfferField(ArrayList<HashMap<String, String>> offers, String selectedKey, String fieldName) {
        if (offers != null && offers.size() > 0) {
            for (int i = 0; i < offers.size(); i++) {
                if (offers.get(i).get("id") != null && offers.get(i).get("id").equals(selectedKey)) {
                    return offers.get(i).get(fieldName);
                }
            }
        }
        return "0";
    }

    /**
     * Resets every tile in the grid to the unselected look. The id passed on is the layout's
     * numeric id as text, so it never equals "lintype" and subType is left as it is.
     */
    public void restyleUnitButtons(GridLayout layout) {
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = layout.getChildAt(i);
            if (view instanceof TextView) {
                TextView button = (TextView) view;
                styleUnselected(button, layout.getId() + "");
            }
        }
    }

    /**
     * Applies themeColor to the direct children of one layout only: every Button, plus views
     * tagged "mobiletxt" or "txtamttg" (background) or "mobileimg" (image tint). Nested views are
     * not visited.
     */
    public void applyThemeToLayout(LinearLayout layout) {
        int count = layout.getChildCount();
        for (int j = 0; j < count; j++) {
            View selectview = layout.getChildAt(j);
            if (selectview instanceof Button) {
                selectview.setBackgroundColor(Color.parseColor(themeColor));
            } else {
                if (selectview.getTag() != null) {
                    String tagName = selectview.getTag().toString();
                    if (tagName.equals("mobiletxt")) {
                        selectview.setBackgroundColor(Color.parseColor(themeColor));
                    }
                    if (tagName.equals("txtamttg")) {
                        selectview.setBackgroundColor(Color.parseColor(themeColor));
                    }
                    if (tagName.equals("mobileimg")) {
                        if (selectview instanceof ImageView) {
                            ((ImageView) selectview).setColorFilter(Color.parseColor(themeColor));
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows only the sub-type buttons whose tag prefix before "_" is in the allowed list. A
     * selected button tagged "fore_selected" is still matched as "fore".
     */
    public void filterVisibleTypes(LinearLayout linLayout, String[] vStrings) {
        for (int i = 0; i < linLayout.getChildCount(); i++) {
            View child = linLayout.getChildAt(i);
            if (child instanceof TextView) {
                TextView option = (TextView) child;
                // Extract the service type from the tag
                String[] extPos = option.getTag().toString().split("_");

                // Check if the service type is in the list of vStrings
                if (Arrays.asList(vStrings).contains(extPos[0])) {
                    option.setVisibility(View.VISIBLE);
                } else {
                    option.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Keeps the grid to a single selection: all tiles are restyled first, then this one is
     * highlighted. selectedKey and selectedLabel are taken from the tag before "_selected" is
     * appended.
     */
    public void selectUnitButton(TextView button) {
        // deselect all
        restyleUnitButtons(btnslin);
        // Select the current unit
        button.setTextColor(ContextCompat.getColor(this, R.color.white));
        button.setBackgroundColor(Color.parseColor(themeColor));
        String tag = button.getTag().toString();
        button.setTag(tag + "_selected");
        selectedKey = tag.split("_")[0];
        selectedLabel = tag;
    }

    /**
     * Restores the white, yellow-bordered look and drops the "_selected" marker from the tag. Only
     * the literal "lintype" passed by btnfclick1 also clears subType.
     */
    public void styleUnselected(TextView button, String layoutId) {
        button.setTextColor(ContextCompat.getColor(this, R.color.black));
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(ContextCompat.getColor(this, R.color.white));
        gd.setCornerRadius(15);
        gd.setStroke(2, Color.parseColor("#ffc107"));
        button.setBackgroundDrawable(gd);

        button.setTag(button.getTag().toString().replace("_selected", ""));
        if (layoutId.equals("lintype")) {
            this.subType = "";
        }
    }

    /**
     * Sets the service name, action bar title and theme color from a tag. The branches are tested
     * in order with contains and the first match wins. Text that matches none clears the name and
     * returns before changing colors.
     */
    public void setServiceLabel(String text) {
        String color;
        if (text.contains("yem")) {
            serviceNameView.setText("يمن موبايل");
            AppUtils.setupSyncActionBar(this, "يمن موبايل", "sadad");
            color = "#ba0549";
        } else if (text.contains("mtn")) {
            serviceNameView.setText("ام تي ان");
            AppUtils.setupSyncActionBar(this, "ام تي ان", "sadad");
            color = "#ffca08";
        } else if (text.contains("saba")) {
            serviceNameView.setText("سبافون");
            AppUtils.setupSyncActionBar(this, "سبافون", "sadad");
            color = "#005098";
        } else if (text.contains("why")) {
            serviceNameView.setText("واي");
            AppUtils.setupSyncActionBar(this, "واي", "sadad");
            color = "#703aab";
        } else if (text.contains("line")) {
            serviceNameView.setText("الهاتف الثابت");
            AppUtils.setupSyncActionBar(this, "الهاتف الثابت", "sadad");
            color = "#e87d10";
        } else if (text.contains("adsl")) {
            serviceNameView.setText("الانترنت الارضي");
            AppUtils.setupSyncActionBar(this, "الانترنت الارضي", "sadad");
            color = "#333491";
        } else {
            serviceNameView.setText("");
            return;
        }
        applyColorTheme(color);
    }

    /**
     * Sends an offer action ("New", "Remove" or "Renew") for the given offer reference. The number
     * must be exactly 9 digits. The subscription cards pass a null view, so only button-started
     * calls disable actionButton. The reply is handled under "actionbaga".
     */
    public void submitAction(String action, String offerRef, View v) {
        currentButton = (Button) v;
        String mobile = phoneInput.getText().toString();
        if (!mobile.equals("") && AppUtils.isNumber(mobile)
                && mobile.length() == 9) {
        } else {
            AppUtils.showAlert(this, "",
                    "قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        responseView
                .setText("جاري تنفيذ العملية...");
        if (v != null) {
            actionButton = (Button) v;
            actionButton.setEnabled(false);
        }
        HashMap<String, String> responses = new HashMap<>();
        responses.put("action", action);
        responses.put("bagakey", offerRef);
        responses.put("mobile", mobile);
        responses.put("isyoug", yougCheck.isChecked() ? "1" : ""); // يوج
        disableActionButton();
        String[] url = AppUtils.makePair("android/actionBaga", "POST");
        ServerRequestTask myTask = new ServerRequestTask(this, responses,
                null, null, "actionbaga");
        myTask.listener = this;
        myTask.execute(url);
    }

    // --- Networking & Responses ---

    @Override
    public void onResponse(String response, String param, String... extra) {
        String dataerror = "";
        extraArgs = extra;
        // The starting button is re-enabled before parsing, so a reply that fails to parse still
        // gives the user a usable button.
        enableActionButton();
        try {
            JSONObject jObject = new JSONObject(response);
            String success = jObject.getString("success");
            dataerror = jObject.getString("error");
            if (!success.equals("") && dataerror.equals("")) {
                if (param.equals("getadslwliner")) {
                    populateUnitsByName(AppUtils.parseDataArray(jObject));
                    responseView.setText("");
                }
                if (param.equals("getmtn")) {
                    populateMtnUnits(AppUtils.parseDataArray(jObject));
                    responseView.setText("");
                }
                if (param.equals("getwhy")) {
                    populateWhyUnits(AppUtils.parseDataArray(jObject));
                    responseView.setText("");
                }
                if (param.equals("getsaba")) {
                    populateSabaUnits(AppUtils.parseDataArray(jObject));
                    responseView.setText("");
                }
                if (param.equals("getmobile")) {
                    populateUnits(AppUtils.parseDataArray(jObject));
                    responseView.setText("");
                }

                if (param.equals("getsabaoffers")) {
                    showSabaOffers(AppUtils.parseDataArray(jObject));
                    responseView.setText("");
                }
                if (param.equals("gettypetarif")) {
                    showOffersSpinner(AppUtils.parseDataArray(jObject));
                    responseView.setText("");
                }
                if (param.equals("getmtnoffers")) {
                    showTypeOffers(AppUtils.parseDataArray(jObject), "");
                    responseView.setText("");
                }
                if (param.equals("getmobileoffers")) {
                    showOffersSpinner(AppUtils.parseDataArray(jObject));
                    responseView.setText("");
                }

                // Balance replies write only the balance text, optionally cache the raw JSON, and
                // return early, which skips the error toast and the button re-enabling at the end.
                if (param.equals("getbalance")) {
                    balanceView.setText(success);
                    if (extraArgs != null && extraArgs[0].equals("0")) {
                        AppUtils.saveValue(this, param, response);
                    }
                    return;
                }
                if (param.equals("actionbaga")) {
                    responseView.setText(success + ". " + dataerror);
                    if (jObject.has("userbalance")) {
                        String userbalance = jObject.getString("userbalance");
                        if (!userbalance.equals("")) {
                            AppUtils.showBalance(this, userbalance, balanceView);
                        }
                    }
                }
                if (param.equals("paidoffer")) {
                    responseView.setText(dataerror + ". " + success);
                    if (jObject.has("isinsert") && jObject.getString("isinsert").equals("1")) {
                        amountInput.setText("");
                    }
                    if (jObject.has("userbalance")) {
                        String userbalance = jObject.getString("userbalance");
                        if (!userbalance.equals("")) {
                            AppUtils.showBalance(this, userbalance, balanceView);
                        }
                    }
                }
                if (param.equals("post")) {
                    responseView.setText(Html.fromHtml(success));
                    if (jObject.has("isinsert") && jObject.getString("isinsert").equals("1")) {
                        amountInput.setText("");
                    }
                    if (jObject.has("userbalance")) {
                        String userbalance = jObject.getString("userbalance");
                        if (!userbalance.equals("")) {
                            AppUtils.showBalance(this, userbalance, balanceView);
                        }
                    }
                    if (jObject.has("bagaprice") && jObject.get("bagaprice") != null && !jObject.get("bagaprice").toString().equals("0")) {
                        amountInput.setText(jObject.get("bagaprice").toString());
                    }
                }
                // "saba" replies, from both billSaba and querySaba, share this handling with Yemen
                // Mobile balance bills.
                if (param.equals("billbalance") || param.equals("saba")) {
                    responseView.setText(success + ". " + dataerror);
                    if (jObject.has("isinsert") && jObject.getString("isinsert").equals("1")) {
                        amountInput.setText("");
                    }
                    if (jObject.has("userbalance")) {
                        String userbalance = jObject.getString("userbalance");
                        if (!userbalance.equals("")) {
                            AppUtils.showBalance(this, userbalance, balanceView);
                        }
                    }
                }
                // Fills the spinner from the reply's data, shows the line status, then copies each
                // object in "offers" into a string map (a null value becomes "") so
                // showSubscriptions can build a card per active subscription.
                if (param.equals("querybalance")) {
                    if (serviceType.contains("yem")) {
                        showOffersSpinner(AppUtils.parseDataArray(jObject));
                        paidType = jObject.getString("typepaid");
                        mobileStatus.setText(Html.fromHtml(success));
                        responseView.setText("");
                        solfaCheck.setVisibility(View.VISIBLE);
                        JSONArray arr = jObject.getJSONArray("offers");
                        ArrayList<HashMap<String, String>> myData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            HashMap<String, String> data1 = new HashMap<String, String>();
                            Iterator<String> iter = obj.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    Object value = obj.get(key);
                                    String v = "";
                                    if (value != null) {
                                        v = value.toString();
                                    }
                                    data1.put(key, v);
                                } catch (JSONException e) {
                                }
                            }
                            myData.add(data1);
                        }
                        if (myData.size() > 0) {
                            showSubscriptions(myData);
                        }
                        // فحص الرصيد
                        if (jObject.has("userbalance")) {
                            String userbalance = jObject.getString("userbalance");
                            if (!userbalance.equals("")) {
                                AppUtils.showBalance(this, userbalance, balanceView);
                            }
                        }

                    }
                }
                if (param.equals("addeditop")) {
                    responseView.setText(success);
                    amountInput.setText("");
                }
                // After any successful reply that carries a non-empty "userbalance", the balance
                // view is refreshed, including replies handled in the branches above.
                if (jObject.has("userbalance")) {
                    String userbalance = jObject.getString("userbalance");
                    if (!userbalance.equals("")) {
                        AppUtils.showBalance(this, userbalance, balanceView);
                    }
                }
            }
            // If the server reports solfa "2" and the box is unchecked, the box is checked and 120
            // is added. For example, a total of 500 becomes 620.0 in the amount field.
            if (param.equals("checksolfa")) {
                // check sulfa
                if (jObject.getString("solfa").equals("2") && !solfaCheck.isChecked()) {
                    solfaCheck.setChecked(true);
                    totalAmount = totalAmount + 120;
                    amountInput.setText(String.valueOf(totalAmount));
                }
            }
        } catch (Exception e) {
            dataerror = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        // Any error, from the server or from parsing, is shown both as a toast and in the response
        // line.
        if (!dataerror.equals("")) {
            Toast.makeText(this, "error:" + dataerror, Toast.LENGTH_SHORT)
                    .show();
            responseView.setText(dataerror);
        }

        // Every request button that may have been disabled is switched back on, whatever request
        // this reply belongs to.
        if (queryButton != null) {
            queryButton.setEnabled(true);
        }
        if (yemPayButton != null) {
            yemPayButton.setEnabled(true);
        }
        if (gomlaButton != null) {
            gomlaButton.setEnabled(true);
        }
        if (actionButton != null) {
            actionButton.setEnabled(true);
        }
        if (paidButton != null) {
            paidButton.setEnabled(true);
        }
        if (solfaButton != null) {
            solfaButton.setEnabled(true);
        }
    }

    /**
     * نحفظ الرد في التخزين المؤقت عند الحاجة
     * ونعرض اللائحة بناء على النتيجة
     *
     * @param arr
     */
    public void populateUnits(ArrayList<HashMap<String, String>> arr) {
        if (arr.size() > 0 && extraArgs != null && extraArgs[0].equals("0")) {
            database.replaceRows(database.mobileAction, arr);
            database.close();
        }
        btnslin.removeAllViews();
        for (HashMap<String, String> m : arr) {
            String id = m.get("mobile_id");
            String mobileUnit = m.get("mobile_unit");
            String mobilePrice = m.get("mobile_price") + "YER";
            if (serviceKind.equals("77")) { // يمن موبايل
                mobilePrice = m.get("mobile_price1") + "YER";
            }
            String s = mobileUnit + "-" + mobilePrice;
            btnslin.addView(createUnitButton(s, id));
        }
    }

    /**
     * Builds the MTN offer picker inside a new dialog. f "1" hides prepaid rows, f "0" hides
     * billing rows, and "" shows both. Rows with parent_id "0" become plain header text. Other
     * rows add a hidden radio (its id is the numeric offer id) plus a visible row that the user
     * taps.
     */
    public void showTypeOffers(ArrayList<HashMap<String, String>> arr, String f) {
        typeGroup.setVisibility(View.VISIBLE);
        typeList = arr;
        if (arr.size() > 0 && extraArgs != null && extraArgs[0].equals("0")) {
            database.replaceRows(database.mtnOffersAction, arr);
            database.close();
        }
        offersLayout.removeAllViews();
        btnslin.removeAllViews();
        buildOfferDialog();
        if (dialogOffersLayout != null) {
            dialogOffersLayout.removeAllViews();
        }
        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setPadding(10, 10, 10, 10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 10);
        radioGroup.setLayoutParams(params);
        // Each offer needs a numeric "id", because it becomes the radio's view id through
        // Integer.parseInt.
        for (HashMap<String, String> m : arr) {
            String offerId = m.get("id");
            String arname = m.get("offer_name");
            String parentid = m.get("parent_id");
            String offerPrice = m.get("offer_price") + " YER ";
            RadioButton radio = new RadioButton(this);
            String data = arname + "-" + offerPrice;
            radio.setTag(offerId);
            radio.setText(data);
            radio.setId(Integer.parseInt(offerId));
            radio.setTextSize(16);
            radio.setPadding(5, 10, 5, 10);
            radio.setBackgroundResource(R.color.black_overlay1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            radio.setLayoutParams(layoutParams);
            radio.setVisibility(View.GONE);
            // create display row
            View convertView = getLayoutInflater().inflate(R.layout.item_spin_offer, null);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView txtsg = (TextView) convertView.findViewById(R.id.price);
            TextView offertype = (TextView) convertView.findViewById(R.id.type);
            title.setText(arname.replace("دفع مسبق", "").replace("فوتره", "").replace("فوترة", ""));
            txtsg.setText(offerPrice);
            if (arname.contains("دفع مسبق")) {
                offertype.setText("دفع مسبق");
                // دفع مسبق
                if (f.equals("1")) {
                    convertView.setVisibility(View.GONE);
                }
            } else if (arname.contains("فوترة") || arname.contains("فوتره")) {
                // فوترة
                offertype.setText("فوترة");
                if (f.equals("0")) {
                    convertView.setVisibility(View.GONE);
                }
            } else {
                offertype.setVisibility(View.GONE);
            }

            // The "cmvs" tag marks the display rows, so a click can reset the highlight of all of
            // them.
            convertView.setTag("cmvs");
            if (parentid.equals("0")) {
                TextView t = new TextView(this);
                t.setText(arname);
                t.setBackgroundResource(R.color.backs4);
                t.setTextColor(getResources().getColor(R.color.black));
                t.setPadding(5, 10, 5, 10);
                t.setTextSize(18);
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                t.setLayoutParams(layoutParams1);
                radioGroup.addView(t);
            } else {
                radioGroup.addView(radio);
                radioGroup.addView(convertView);
            }

            // Tapping a row checks its hidden radio, which fires the group listener below. The row
            // is then highlighted and moved out of the dialog into mtnOffersLayout, after the
            // non-text views that layout already held are removed, so the chosen offer stays
            // visible on the main screen.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    radio.setChecked(true);
                    for (View view : AppUtils.getAllViews(radioGroup)
                            ) {
                        Object tag = view.getTag();
                        if (tag != null && tag.equals("cmvs")) {
                            view.setBackgroundColor(Color.parseColor("#ffffff"));
                        }
                    }
                    v.setBackgroundColor(Color.parseColor("#c5f9f5"));
                    if (convertView.getParent() != null) {
                        // remove old view
                        ((ViewGroup) convertView.getParent()).removeView(convertView);
                    }
                    for (View view : AppUtils.getAllViews(mtnOffersLayout)
                            ) {
                        if (view instanceof TextView) {
                            continue;
                        }
                        // clear rows
                        mtnOffersLayout.removeView(view);
                    }
                    mtnOffersLayout.addView(convertView);
                }
            });
        }
        dialogOffersLayout.addView(radioGroup);

        // Runs when a radio becomes checked. It records the offer id and the radio text
        // ("name-price YER ") as the selection and closes the dialog.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radio = (RadioButton) dialogOffersLayout.findViewById(checkedId);
                String tag = radio.getTag().toString();
                selectedKey = tag;
                selectedLabel = radio.getText().toString();
                offerDialog.cancel();
            }
        });
    }

    /**
     * Activates the selected Yemen Mobile offer using its baga_key. When nothing is selected,
     * findOfferField supplies "0".
     */
    public void activeOffer(View v) {
        currentButton = (Button) v;
        submitAction("New", findOfferField(offers, selectedKey, "baga_key"), v);
    }

    /**
     * Resets every sub-type button in a layout to the unselected look, passing the layout's
     * numeric id as text.
     */
    public void deselectLayoutButtons(LinearLayout ll) {
        for (int i = 0; i < ll.getChildCount(); i++) {
            View child = ll.getChildAt(i);
            if (child instanceof TextView) {
                TextView button = (TextView) child;
                styleUnselected(button, ll.getId() + "");
            }
        }
    }

    /**
     * Turns a unit tile off and clears selectedKey and selectedLabel, so the bill methods then
     * report that no category is chosen.
     */
    public void clearSelection(TextView button) {
        button.setTextColor(ContextCompat.getColor(this, R.color.black));
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        button.setTag(button.getTag().toString().replace("_selected", ""));
        selectedKey = "";
        selectedLabel = "";
    }

    /**
     * Stores the color first, because applyThemeToLayout and later selection styling read
     * themeColor. It then paints the status bar, balance strip, title, action bar, both bill
     * buttons and every direct LinearLayout child of the main layout.
     */
    public void applyColorTheme(String color) {
        themeColor = color;
        setStatusBarColor(color);
        balanceLayout.setBackgroundColor(Color.parseColor(color));
        serviceNameView.setBackgroundColor(Color.parseColor(color));

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        applyThemeToLayout(paidLayout);
        applyThemeToLayout(mobileLayout);
        applyThemeToLayout(mobileButtonsLayout);
        billButton.setBackgroundColor(Color.parseColor(color));
        billSmsButton.setBackgroundColor(Color.parseColor(color));
        int count = mainLayout.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = mainLayout.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) child;
                applyThemeToLayout(ll);
            }
        }
    }

    /**
     * Posts a line or ADSL request: action "query" or "bill", with numtype "4" for line and "5"
     * for ADSL. It runs on the thread-pool executor so it does not wait behind other AsyncTasks.
     * The reply is handled under "post".
     */
    public void sendPost(String action, String numType) {
        String amount = amountInput.getText().toString();
        String mobile = phoneInput.getText().toString();

        // action: query / bill
        HashMap<String, String> responses = new HashMap<String, String>();
        responses.put("action", action);
        responses.put("mobile", mobile);
        responses.put("amount", amount);
        responses.put("numtype", numType);
        disableActionButton();
        String[] url = AppUtils.makePair("android/post", "POST");

        ServerRequestTask myTask = new ServerRequestTask(this, responses, null,
                null, "post");
        myTask.listener = this;
        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Caches and lists ADSL units. Tiles show "unit_name-unit_priceYER" and are keyed by "id".
     */
    public void populateUnitsByName(ArrayList<HashMap<String, String>> arr) {
        if (arr.size() > 0 && extraArgs != null && extraArgs[0].equals("0")) {
            database.replaceRows(database.adslWlinerAction, arr);
            database.close();
        }
        btnslin.removeAllViews();
        for (HashMap<String, String> m : arr) {
            String id = m.get("id");
            String offerName = m.get("unit_name");
            String offerPrice = m.get("unit_price") + "YER";
            String s = offerName + "-" + offerPrice;
            btnslin.addView(createUnitButton(s, id));
        }

    }

    /**
     * ADSL payment goes through the typed-amount flow in billBalance. Every other service pays for
     * the selected unit through sendRequest.
     */
    public void bill(View v) {
        if (serviceType.contains("adsl")) {
            billBalance(v);
            return;
        }
        sendRequest(v);
    }

    /**
     * Dispatches a payment by serviceType and subType. Saba balance with the billing type goes to
     * billSaba. Then, in order, come bulk transfers, Yemen Mobile balance, line or ADSL, saba
     * units and MTN quantity. Each path validates its input, then posts only after the user
     * accepts the confirm dialog. A failed check in the last three paths ends in one alert.
     */
    public void billBalance(View v) {
        currentButton = (Button) v;
        hidekeyboard(v);
        if (serviceType.contains("saba") && subType.contains("rasid")) {
            RadioButton selectedTypeB = (RadioButton) findViewById(sabaTypeGroup.getCheckedRadioButtonId());
            if (selectedTypeB == null) {
                AppUtils.showAlert(this, "", "من فضلك اختر النوع");
                return;
            }
            if (selectedTypeB.getTag().toString().equals("1")) {
                billSaba(v);
                return;
            }
        }
        // Bulk transfers accept 8- or 9-digit numbers. The confirm dialog type and title depend on
        // the carrier, and the request goes to addEditOp carrying the amount, number and both type
        // tags.
        if (subType.contains("gomla")) { // جملة
            String mobile = phoneInput.getText().toString();
            String amount = amountInput.getText().toString();
            String title = "";
            String tp = "";
            if (serviceType.contains("yem")) {
                title = "جملة يمن موبايل";
                tp = "yemgomla";
            } else if (serviceType.contains("saba")) {
                title = "جملة سبأفون";
                tp = "sabagomla";
            } else if (serviceType.contains("mtn")) {
                title = "جملة MTN";
                tp = "mtngomla";
            }
            if (amount.isEmpty()) {
                AppUtils.showAlert(this, "خطأ", "من فضلك اكتب الكمية !");
            } else if (mobile.length() != 9 && mobile.length() != 8) {
                AppUtils.showAlert(this, title, "رقم التلفون غير صحيح");
            } else {
                String n = "سيتم تحويل للرقم:" + mobile + ". كمية: " + amount + "\n" + contactNameView.getText().toString() + "\nهل توافق؟";
                AppUtils.showConfirmBillDialog(this, tp, title, amount + " كمية ", "" + amount, mobile + " | " + contactNameView.getText().toString(), new Callable<Void>() {
                    @Override
                    public Void call() {
                        responseView.setText("جاري التنفيذ...");
                        gomlaButton = (Button) v;
                        gomlaButton.setEnabled(false);
                        HashMap<String, String> responses = new HashMap<String, String>();
                        responses.put("anothersum", amount);
                        responses.put("tel", mobile);
                        responses.put("metag", serviceType);
                        responses.put("secmetag", subType);
                        disableActionButton();
                        String[] urls = AppUtils.makePair("android/addEditOp", "POST");
                        ServerRequestTask myTask = new ServerRequestTask(SadadActivity.this, responses, null, null, "addeditop");
                        myTask.listener = SadadActivity.this;
                        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
                        return null;
                    }
                });
            }
            return;
        }
        // Yemen Mobile balance needs exactly 9 digits and a numeric amount other than "0". The
        // reference shown is the contact name or, if that is empty, defaultRef.
        if (serviceType.contains("yem")) { // رصيد يمن موبايل
            String mobile = phoneInput.getText().toString();
            String amount = amountInput.getText().toString();
            if (!mobile.equals("") && AppUtils.isNumber(mobile)
                    && mobile.length() == 9) {
            } else {
                responseView.setText(
                        "قم بكتابة رقم التلفون بشكل صحيح");
                return;
            }
            if (!AppUtils.isNumber(amount) || amount.equals("0")) {
                responseView
                        .setText("المبلغ غير صحيح");
                return;
            }
            String numbertel = AppUtils.getContactName(mobile, contactName, this);
            if (numbertel.isEmpty() && !defaultRef.isEmpty()) {
                numbertel = defaultRef;
            }
            String n = "سيتم تسديد الرقم:" + mobile + ". بمبلغ: " + amount + "\n" + numbertel + "\nهل توافق؟";
            AppUtils.showConfirmBillDialog(this, "yem", "رصيد يمن موبايل", "تسديد رصيد يمن موبايل", amount, mobile + " | " + numbertel, new Callable<Void>() {
                @Override
                public Void call() {
                    responseView
                            .setText("جاري التحميل...");
                    yemPayButton = (Button) v;
                    yemPayButton.setEnabled(false);
                    HashMap<String, String> responses = new HashMap<String, String>();
                    responses.put("mobile", mobile);
                    responses.put("amount", amount);
                    responses.put("isyoug", yougCheck.isChecked() ? "1" : "");
                    disableActionButton();
                    String[] url = AppUtils.makePair("android/billBalance", "POST");

                    ServerRequestTask myTask = new ServerRequestTask(SadadActivity.this, responses,
                            null, null, "billbalance");
                    myTask.listener = SadadActivity.this;
                    myTask.execute(url);
                    return null;
                }
            });
            return;
        }
        String error;
        // Line and ADSL need a numeric amount and any non-empty number. ADSL is checked before
        // line when choosing the numtype sent by sendPost.
        if (serviceType.contains("line") || serviceType.contains("adsl")) {
            String amount = amountInput.getText().toString();
            String mobile = phoneInput.getText().toString();
            if (amount.isEmpty()) {
                error = "من فضلك اكتب المبلغ !";
            } else if (!AppUtils.isNumber(amount)) {
                error = "المبلغ غير صحيح!";
            } else if (mobile.isEmpty()) {
                error = "اكتب رقم الهاتف من فضلك!";
            } else {
                // adsl5 , line4
                String title = "";
                String numType = "";
                if (serviceType.contains("adsl")) {
                    title = "تسديد الانترنت الارضي ADSL";
                    numType = "5";
                } else if (serviceType.contains("line")) {
                    title = "تسديد الهاتف الثابت";
                    numType = "4";
                }
                String finalNumType = numType;
                AppUtils.showConfirmBillDialog(this, serviceType, title, title, amount, mobile + " | " + contactName, new Callable<Void>() {
                    @Override
                    public Void call() {
                        responseView.setText("جاري التنفيذ...");
                        disableActionButton();
                        sendPost("bill", finalNumType);
                        return null;
                    }
                });
                return;
            }
        } else if (serviceType.contains("saba")) {
            String mobile = phoneInput.getText().toString();
            String amount = amountInput.getText().toString();
            String title = serviceNameView.getText().toString();
            if (!amount.isEmpty()) {
                if (mobile.length() != 9 && mobile.length() != 8) {
                    AppUtils.showAlert(this, title, "رقم التلفون غير صحيح");
                    return;
                }
                String n = "سيتم تحويل للرقم:" + mobile + ". وحدات: " + amount + "\n" + contactNameView.getText().toString() + "\nهل توافق؟";
                AppUtils.showConfirmBillDialog(this, "sabagomla", title, amount + " وحدة ", "" + amount, mobile + " | " + contactNameView.getText().toString(), new Callable<Void>() {
                    @Override
                    public Void call() {
                        responseView.setText("جاري التنفيذ...");
                        gomlaButton = (Button) v;
                        gomlaButton.setEnabled(false);
                        HashMap<String, String> responses = new HashMap<String, String>();
                        responses.put("anothersum", amount);
                        responses.put("tel", mobile);
                        responses.put("metag", serviceType);
                        responses.put("secmetag", subType);
                        disableActionButton();
                        String[] urls = AppUtils.makePair("android/addEditOp", "POST");
                        ServerRequestTask myTask = new ServerRequestTask(SadadActivity.this, responses, null, null, "addeditop");
                        myTask.listener = SadadActivity.this;
                        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
                        return null;
                    }
                });
                return;
            }
            error = "من فضلك اكتب عدد الوحدات !";
        } else if (serviceType.contains("mtn")) {
            String mobile = phoneInput.getText().toString();
            String amount = amountInput.getText().toString();
            if (!amount.isEmpty()) {
                if (mobile.length() != 9 && mobile.length() != 8) {
                    AppUtils.showAlert(this, "رصيد MTN", "رقم التلفون غير صحيح");
                    return;
                }
                AppUtils.showConfirmBillDialog(this, "mtngomla", "رصيد MTN", amount + " كمية ", "" + amount, mobile + " | " + contactNameView.getText().toString(), new Callable<Void>() {
                    @Override
                    public Void call() {
                        responseView.setText("جاري التنفيذ...");
                        gomlaButton = (Button) v;
                        gomlaButton.setEnabled(false);
                        HashMap<String, String> responses = new HashMap<String, String>();
                        responses.put("anothersum", amount);
                        responses.put("tel", mobile);
                        responses.put("metag", serviceType);
                        responses.put("secmetag", subType);
                        disableActionButton();
                        String[] urls = AppUtils.makePair("android/addEditOp", "POST");
                        ServerRequestTask myTask = new ServerRequestTask(SadadActivity.this, responses, null, null, "addeditop");
                        myTask.listener = SadadActivity.this;
                        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
                        return null;
                    }
                });
                return;
            }
            error = "من فضلك اكتب الكمية !";
        } else {
            return;
        }
        AppUtils.showAlert(this, "خطأ", error);
    }

    /**
     * Pays a saba bill: both fields must be non-empty, and after confirmation a "bill" action is
     * posted to the saba endpoint with num "0". The reply is handled under "saba".
     */
    public void billSaba(View v) {
        String mobile = phoneInput.getText().toString();
        String amount = amountInput.getText().toString();
        String error;
        if (mobile.isEmpty()) {
            error = "اكتب رقم الهاتف من فضلك!";
        } else if (amount.isEmpty()) {
            error = "اكتب الكمية من فضلك!";
        } else {
            AppUtils.showConfirmBillDialog(this, "sabapost", "سبإفون فوترة", "كمية " + amount, amount, mobile + " | " + contactName, new Callable<Void>() {
                @Override
                public Void call() {
                    responseView.setText("جاري التنفيذ...");
                    gomlaButton = (Button) v;
                    gomlaButton.setEnabled(false);
                    queryButton.setEnabled(false);
                    responseView.setText("جاري التنفيذ...");
                    HashMap<String, String> responses = new HashMap<String, String>();
                    responses.put("action", "bill");
                    responses.put("mobile", mobile);
                    responses.put("amount", amount);
                    responses.put("num", "0");
                    String[] urls = AppUtils.makePair("android/saba", "POST");
                    ServerRequestTask myTask = new ServerRequestTask(SadadActivity.this, responses, null,
                            null, "saba");
                    myTask.listener = SadadActivity.this;
                    myTask.execute(urls);
                    return null;
                }
            });
            return;
        }
        AppUtils.showAlert(this, "خطأ", error);
    }

    public boolean billSms(View v) {
        String mobile = phoneInput.getText().toString();
        if (mobile.equals("")) {
            AppUtils.showAlert(this, "", "من فضلك اكتب رقم الهاتف");
            return false;
        }
        String amount = amountInput.getText().toString();
        if (subType.contains("rasid") && (amount.equals("") || amount.equals("0") || !AppUtils.isNumber(amount))) {
            AppUtils.showAlert(this, "",
                    serviceType.contains("saba") ? "من فضلك اكتب عدد الوحدات " : "من فضلك اكتب المبلغ ");
            return false;
        }
        String unitId = selectedKey.split("_")[0];
        if (mobile.length() != 9 && mobile.length() != 8) {
            AppUtils.showAlert(this, "", "قم التلفون غير صحيح ");
            return false;
        }
        // Epoch seconds are used both in the hash and as a plain field, so the same timestamp
        // travels with the hash built from it.
        long currentTimeMillis = System.currentTimeMillis();
        String seconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis));
        String hash = AppUtils.md5(seconds + (String) AppUtils.getClientInfo(this).get("token") + mobile);
        String prefix = mobile.substring(0, 2);
        String code = "";
        // An empty amount is sent as "0". Below, "0" also switches the shown amount to the price
        // taken from the selected label.
        if (amount.equals("")) {
            amount = "0";
        }
        String solfa = solfaCheck.isChecked() ? "Y" : "N";
        String offerId = selectedKey.split("_")[0];
        String firstDigit = mobile.substring(0, 1);
        // رمز نوع العملية في الرسالة
        if (prefix.equals("77") && subType.contains("fore")) {
            code = "Y";
        } else if (prefix.equals("71") && subType.contains("fore")) {
            code = "S";
        } else if (prefix.equals("70") && subType.contains("fore")) {
            code = "W";
        } else if (prefix.equals("73") && subType.contains("fore")) {
            code = "M";
        } else if (prefix.equals("73") && subType.contains("offer")) {
            code = "T";
        } else if (prefix.equals("71") && subType.contains("offer")) {
            code = "C";
        } else if (prefix.equals("77") && subType.contains("offer")) {
            code = "O";
            offerId = unitId;
        } else if (prefix.equals("77") && subType.contains("rasid")) {
            code = "Y";
        } else if (subType.contains("rasid") && firstDigit.equals("0") && serviceType.contains("adsl")) {
            code = "A";
        } else if (subType.contains("rasid") && firstDigit.equals("0") && serviceType.contains("line")) {
            code = "L";
        } else if (subType.contains("rasid") && serviceType.contains("saba")) {
            code = "H";
        } else if (subType.contains("gomla")) {
            code = "G";
        }
        // For saba balance, the type radio must be chosen, and type "1" replaces the code with
        // "R".
        if (subType.contains("rasid") && serviceType.contains("saba")) {
            RadioButton selectedTypeB = (RadioButton) findViewById(sabaTypeGroup.getCheckedRadioButtonId());
            if (selectedTypeB == null) {
                AppUtils.showAlert(this, "", "اختر النوع من فضلك");
                return false;
            }
            if (selectedTypeB.getTag().toString().equals("1")) {
                code = "R";
            }
        }
        String shownAmount;
        // With no typed amount, the price is the last part of the label. For example,
        // "12_1000\n500YER" split on "\n" gives "500YER".
        if (amount.equals("0")) {
            String sep = subType.contains("fore") ? "\n" : "/";
            String[] labelParts = selectedLabel.split(sep);
            shownAmount = labelParts[labelParts.length - 1];
        } else {
            shownAmount = amount;
        }
        // Yemen Mobile offers show the offer's baga_price, plus a note when solfa is checked.
        if (prefix.equals("77") && subType.contains("offer")) {
            shownAmount = findOfferField(offers, selectedKey, "baga_price");
            if (solfa.equals("Y")) {
                shownAmount = shownAmount + " + 120 مبلغ سلفة . ";
            }
        }
        String n = "سيتم تسديد مبلغ: " + shownAmount + "  ريال من رصيدك! للرقم " + mobile + " هل توافق؟ ";
        if (code.equals("H")) {
            String unitsMessage = "سيتم تحويل وحدات: " + shownAmount + "   للرقم " + mobile + " هل توافق؟ ";
        }
        String splitSt = "\n";
        String selLabel = "";
        if (subType.contains("fore")) {
            // A units payment needs a tile chosen, since every tile tag contains "_". The label
            // part after "_" becomes the dialog detail.
            if (!selectedLabel.contains("_")) {   // no unit chosen, as the pay button says
                AppUtils.showAlert(this, "", "من فضلك اختر الفئة");
                return false;
            }
            selLabel = selectedLabel;
            if (subType.contains("fore")) {
                splitSt = "\n";
                selLabel = selectedLabel.split("_")[1];
            } else if (serviceType.contains("saba")) {
                splitSt = "/";
            }
        } else if (subType.contains("rasid")) {
            selLabel = "رصيد";
        } else if (subType.contains("offer")) {
            selLabel = serviceType.contains("yem") ? findOfferField(offers, selectedKey, "baga_arname") : selectedLabel;
        }
        // MTN offer labels are "name-price", so they split on "-". Other labels split on the line
        // break, and the last part becomes the item name unless the balance, Yemen Mobile offer or
        // bulk rules below replace it.
        String splitBy = subType.contains("offer") && serviceType.contains("mtn") ? "-" : splitSt;
        String[] itms = selectedLabel.split(splitBy);
        String itemname = itms[itms.length - 1];
        String title = serviceNameView.getText().toString();
        if (subType.contains("rasid")) {
            itemname = shownAmount;
        }
        if (subType.contains("offer") && serviceType.contains("yem")) {
            itemname = shownAmount;
        }
        String gomlaType = "";
        if (subType.contains("gomla")) {
            if (serviceType.contains("yem")) {
                title = "جملة يمن موبايل";
                gomlaType = "yemgomla";
            } else if (serviceType.contains("saba")) {
                title = "جملة سبأفون";
                gomlaType = "sabagomla";
            } else if (serviceType.contains("mtn")) {
                title = "جملة MTN";
                gomlaType = "mtngomla";
            }
            itemname = amountInput.getText().toString();
        }
        // The dialog detail is picked by code: "H" shows units, "R" shows the bill amount, "G"
        // shows the quantity, and anything else shows the label chosen above.
        String unitsLabel = code.equals("H") ? shownAmount + "وحدة" : selLabel;
        String billLabel = code.equals("R") ? shownAmount + " مبلغ الفاتورة " : unitsLabel;
        String detail = code.equals("G") ? shownAmount + " كمية " : billLabel;
        String itmRef = AppUtils.getContactName(mobile, contactName, this);
        String nref = itmRef.isEmpty() && !defaultRef.isEmpty() ? defaultRef : itmRef;
        String tp = detectServiceCode(serviceType);
        String dialogType = gomlaType.equals("") ? tp : gomlaType;
        String finalAmount = amount;
        String finalOfferId = offerId;
        String finalCode = code;
        AppUtils.showConfirmBillDialog(this, dialogType, title, detail, itemname, mobile + " | " + nref, new Callable<Void>() {
            @Override
            public Void call() {
                // The message is assembled only when the user confirms, using the values captured
                // above.
                String message = "##@" + hash + "@" + seconds + "@" + mobile + "@" + finalAmount + "@" + finalOfferId + "@" + finalCode + "@" + solfa;
                SmsSender sender = new SmsSender();
                Toast.makeText(SadadActivity.this, "جاري التنفيذ", Toast.LENGTH_SHORT).show();
                sender.sendSms(SadadActivity.this, message);
                return null;
            }
        });
        return false;
    }

    /**
     * Toggles a service filter button. Selecting a service clears a typed number whose prefix
     * belongs to another service. For example, "73..." is cleared when "yem" is chosen, and a
     * leading "0" is kept only for ADSL or line. It also stops the number watcher from
     * auto-selecting.
     */
    public void btnfclick(View v) { // يمن موبايل - mtn - saba
        TextView button = (TextView) v;

        // If the clicked button is already selected, deselect it
        if (v.getTag().toString().contains("selected")) {
            deselectService(button);
            autoFillDisabled = false;
        } else {
            selectService(button);
            // clear the number if its prefix does not belong to the selected service
            String number = phoneInput.getText().toString();
            if (number.length() >= 2) {
                String szn = number.substring(0, 2);
                String szn2 = number.substring(0, 1);
                if (szn.equals("77") && !serviceType.contains("yem")) {
                    phoneInput.setText("");
                } else if (szn.equals("73") && !serviceType.contains("mtn")) {
                    phoneInput.setText("");
                } else if (szn.equals("71") && !serviceType.contains("saba")) {
                    phoneInput.setText("");
                } else if (szn.equals("70") && !serviceType.contains("why")) {
                    phoneInput.setText("");
                } else if (szn2.equals("0") && (!serviceType.contains("adsl") && !serviceType.contains("line"))) {
                    phoneInput.setText("");
                }
            }
            autoFillDisabled = true;
        }
        applyButtonStyles();
    }

    /**
     * Handles the sub-type buttons. All panels are hidden first, then the panels for the new sub
     * type are shown: the units grid for "fore", the amount panel for "rasid" and "gomla", and
     * offer lists for "offer". The SMS pay button is shown for every newly selected sub type.
     */
    public void btnfclick1(View v) { // رصيد - فورت - باقات - جملة
        hideAllPanels();
        String tag = v.getTag().toString();

        // The raw tag is stored here, then replaced by its prefix in selectSubType, or cleared by
        // styleUnselected when the button was already selected.
        subType = tag;

        TextView button = (TextView) v;
        typeGroup.clearCheck();
        if (tag.contains("selected")) {
            styleUnselected(button, "lintype");
        } else {
            amountInput.setText("");
            selectSubType(button);
            if (tag.contains("fore")) {
                loadUnitsForService();
                billButton.setVisibility(View.VISIBLE);

                // The "youg" box is shown only for Yemen Mobile when the stored "isyoug" value is
                // "1".
                if (serviceType.contains("yem") && AppUtils.getValue(this, "isyoug").equals("1")) {
                    yougCheck.setVisibility(View.VISIBLE);
                } else {
                    yougCheck.setVisibility(View.GONE);
                }
            } else if (tag.contains("rasid")) {    // رصيد
                amountInput.setHint("المبلغ");

                if (serviceType.contains("adsl")) {
                    loadUnitsForService();
                    billButton.setVisibility(View.VISIBLE);

                    queryButton.setVisibility(View.VISIBLE);
                }
                if (serviceType.contains("yem") && AppUtils.getValue(this, "isyoug").equals("1")) {
                    yougCheck.setVisibility(View.VISIBLE);
                } else {
                    yougCheck.setVisibility(View.GONE);
                }
                if (serviceType.contains("saba")) {
                    amountInput.setHint("عدد الوحدات");
                }
                showAmountPanel();
                if (serviceType.contains("saba")) {
                    queryButton.setVisibility(View.VISIBLE);
                    sabaTypeGroup.setVisibility(View.VISIBLE);
                }
            } else if (tag.contains("offer")) {
                amountInput.setHint("المبلغ");
                loadOffersForType();
                if (!serviceType.contains("yem")) {
                    billButton.setVisibility(View.VISIBLE);
                }
                if (serviceType.contains("yem")) {
                    queryButton.setVisibility(View.VISIBLE);
                    if (AppUtils.getValue(this, "isyoug").equals("1")) {
                        yougCheck.setVisibility(View.VISIBLE);
                    } else {
                        yougCheck.setVisibility(View.GONE);
                    }
                } else {
                    yougCheck.setVisibility(View.GONE);
                }

                if (serviceType.contains("mtn")) {
                    mtnOffersLayout.setVisibility(View.VISIBLE);
                }
            } else if (tag.contains("gomla")) { // جملة
                showAmountPanel();
                amountInput.setHint("الكمية");
                yougCheck.setVisibility(View.GONE);
                queryButton.setVisibility(View.GONE);
            }
            billSmsButton.setVisibility(View.VISIBLE);
        }
        hidekeyboard(v);
    }

    /**
     * Keeps one sub type selected: all buttons in the row are reset, then this one is painted in
     * the theme color (with black text for MTN) and marked "_selected".
     */
    public void selectSubType(TextView button) {
        // Deselect previous button in the same layout
        deselectLayoutButtons(secondLayout);

        button.setTextColor(ContextCompat.getColor(this, R.color.white));
        if (serviceType.contains("mtn")) {
            button.setTextColor(Color.parseColor("#000000"));
        }
        button.setBackgroundColor(Color.parseColor(themeColor));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor(themeColor));
        gd.setCornerRadius(15);
        gd.setStroke(2, Color.parseColor("#ffc107"));
        button.setBackgroundDrawable(gd);

        // Update the tag to include "_selected" to indicate the selected state
        String tag = button.getTag().toString();
        button.setTag(tag + "_selected");
        subType = tag.split("_")[0];
    }

    /**
     * Status bar coloring needs API 21 or later, and the draw-system-bar flag must be set for the
     * color to show.
     */
    public void setStatusBarColor(String color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(color));
        }
    }

    /**
     * Caches and lists "why" units keyed by "why_id". With serviceKind "70" the "why_price1"
     * column is used.
     */
    public void populateWhyUnits(ArrayList<HashMap<String, String>> arr) {
        if (arr.size() > 0 && extraArgs != null && extraArgs[0].equals("0")) {
            database.replaceRows(database.whyAction, arr);
            database.close();
        }
        btnslin.removeAllViews();
        for (HashMap<String, String> m : arr) {
            String id = m.get("why_id");
            String whyUnit = m.get("why_unit");
            String whyPrice = m.get("why_price") + "YER";
            if (serviceKind.equals("70")) {
                whyPrice = m.get("why_price1") + "YER";
            }
            String s = whyUnit + "-" + whyPrice;
            btnslin.addView(createUnitButton(s, id));
        }
    }

    /**
     * Asks the server whether the 9-digit number qualifies for solfa. The "checksolfa" reply may
     * tick the box and add 120 to totalAmount.
     */
    public void checkSolfa(View v) {
        currentButton = (Button) v;
        String mobile = phoneInput.getText().toString();

        if (!mobile.equals("") && AppUtils.isNumber(mobile)
                && mobile.length() == 9) {
        } else {
            responseView
                    .setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        responseView
                .setText("جاري التحميل...");

        solfaButton = (Button) v;
        solfaButton.setEnabled(false);
        HashMap<String, String> responses = new HashMap<String, String>();
        responses.put("mobile", mobile);
        disableActionButton();
        String[] url = AppUtils.makePair("android/checkSolfa", "POST");
        ServerRequestTask myTask = new ServerRequestTask(this, responses,
                null, null, "checksolfa");
        myTask.listener = this;
        myTask.execute(url);
    }

    /**
     * Recomputes the total from the selected offer's price when the solfa box is toggled. For
     * example, price 500 gives 500.0 unchecked and 620.0 checked. With no offer selected the base
     * is 0.
     */
    public void clickSolfa(View v) {
        totalAmount = Double.parseDouble(findOfferField(offers, selectedKey, "baga_price"));
        if (solfaCheck.isChecked()) {
            totalAmount = totalAmount + 120;
        }
        priceNote.setText("سيتم تسديد الرقم بملغ:" + totalAmount + ". يمكنك تعديل المبلغ!");
        amountInput.setText(String.valueOf(totalAmount));
    }

    /**
     * Deselects every service first, which also clears serviceType and the units grid. It then
     * applies the label and theme from this button's tag, records that tag as serviceType, marks
     * the button selected and shows the sub types allowed for the service.
     */
    public void selectService(TextView button) {
        resetFilterButtons();
        hideAllPanels();
        amountInput.setText("");
        String text = button.getTag().toString();
        setServiceLabel(text);
        button.setTextColor(ContextCompat.getColor(this, R.color.white));
        if (serviceType.contains("mtn")) {
            button.setTextColor(Color.parseColor("#000000"));
        }
        button.setBackgroundColor(Color.parseColor(themeColor));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor(themeColor));
        gd.setCornerRadius(15);
        gd.setStroke(2, Color.parseColor("#ffc107"));
        button.setBackgroundDrawable(gd);

        // Update the overall service type
        serviceType = button.getTag().toString();
        button.setTag(text + "_selected");

        secondLayout.setVisibility(View.VISIBLE);
        applyFilterForService();

    }

    /**
     * Selects the service whose tag prefix equals key and scrolls it into view. Used by the number
     * watcher. Line and ADSL then get their display name set here.
     */
    public void selectServiceByKey(String key) {
        hideAllPanels();
        int childCount = filterButtonsLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = filterButtonsLayout.getChildAt(i);
            if (view instanceof TextView && view.getTag().toString().split("_")[0].equals(key)) {
                TextView button = (TextView) view;
                scrollToView(filterScroll, view);
                selectService(button);
            }
        }
        if (key.equals("line")) {
            serviceNameView.setText("الهاتف الثابت");
        } else if (key.equals("adsl")) {
            serviceNameView.setText("والانترنت الارضي");
        }
    }

    /**
     * Caches and lists saba units keyed by "saba_id".
     */
    public void populateSabaUnits(ArrayList<HashMap<String, String>> arr) {
        if (arr.size() > 0 && extraArgs != null && extraArgs[0].equals("0")) {
            database.replaceRows(database.sabaAction, arr);
            database.close();
        }
        btnslin.removeAllViews();
        for (HashMap<String, String> m : arr) {
            String id = m.get("saba_id");
            String sabaUnit = m.get("saba_unit");
            String sabaPrice = m.get("saba_price") + "YER";
            if (serviceKind.equals("71")) {
                sabaPrice = m.get("saba_price") + "YER";
            }
            String s = sabaUnit + "-" + sabaPrice;
            btnslin.addView(createUnitButton(s, id));
        }
    }

    /**
     * Returns a service button to the unselected look, clears serviceType, hides and resets the
     * sub-type row, and empties the units grid.
     */
    public void deselectService(final TextView button) {
        button.setTextColor(ContextCompat.getColor(this, R.color.black));
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(ContextCompat.getColor(this, R.color.white));
        gd.setCornerRadius(15);
        gd.setStroke(2, Color.parseColor("#ffc107"));
        button.setBackgroundDrawable(gd);

        button.setTag(button.getTag().toString().replace("_selected", ""));
        serviceType = "";
        secondLayout.setVisibility(View.GONE);
        deselectLayoutButtons(secondLayout);

        unitsScroll.setVisibility(View.GONE);
        btnslin.removeAllViews();
    }

    /**
     * Shows the contact name that AppUtils finds for the number.
     */
    public void updateContactName(String szn) {
        contactNameView.setText(AppUtils.getContactName(szn, contactName, this));
    }

    /**
     * Caches and lists MTN units keyed by "mtn_id". With serviceKind "73" the "mtn_price1" column
     * is used.
     */
    public void populateMtnUnits(ArrayList<HashMap<String, String>> arr) {
        if (arr.size() > 0 && extraArgs != null && extraArgs[0].equals("0")) {
            database.replaceRows(database.mtnAction, arr);
            database.close();
        }
        btnslin.removeAllViews();
        for (HashMap<String, String> m : arr) {
            String id = m.get("mtn_id");
            String mtnUnit = m.get("mtn_unit");
            String mtnPrice = m.get("mtn_price") + "YER";
            if (serviceKind.equals("73")) {
                mtnPrice = m.get("mtn_price1") + "YER";
            }
            String s = mtnUnit + "-" + mtnPrice;
            btnslin.addView(createUnitButton(s, id));
        }
    }

    /**
     * Inserts separators into a run of digits: "-" after positions 3 and 5, a space after 7, and
     * ":" after 9 and 11. For example, "12345678901234" becomes "1234-56-78 90:12:34". Empty input
     * returns "".
     */
    public String formatDate(String offerEndDate) {
        String formatted = "";
        if (!offerEndDate.equals("")) {
            char[] x = offerEndDate.toCharArray();
            for (int i = 0; i < x.length; i++) {
                char c = x[i];
                String e = String.valueOf(c);
                if (i == 3 || i == 5) {
                    e += "-";
                }
                if (i == 7) {
                    e += " ";
                }

                if (i == 9 || i == 11) {
                    e += ":";
                }
                formatted += e;
            }

        }
        return formatted;
    }

    /**
     * Shows offers in the spinner. The list is cached before an empty row is inserted at index 0.
     * Because offers refers to the same list, spinner position i matches offers.get(i), and
     * position 0 means no choice.
     */
    public void showOffersSpinner(ArrayList<HashMap<String, String>> arr) {
        offers = arr;
        if (arr.size() > 0 && extraArgs != null && extraArgs[0].equals("0")) {
            database.replaceRows(database.mobileOffersAction, arr);
            database.close();
        }
        btnslin.removeAllViews();
        arr.add(0, new HashMap<String, String>());
        OfferListAdapter spinnerArrayAdapter = new OfferListAdapter(
                this, R.layout.item_spin_offer, arr, "mobileoffer");
        offersSpinner.setAdapter(spinnerArrayAdapter);

        offersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i > 0) {
                    selectedKey = offers.get(i).get("id");
                    String moblePrice = offers.get(i).get("baga_price");
                    totalAmount = Double.parseDouble(moblePrice);

                    // check sulfa
                    if (solfaCheck.isChecked()) {
                        totalAmount = totalAmount + 120;
                    }
                    amountInput.setText(String.valueOf(totalAmount));
                    priceNote.setText("سيتم تسديد الرقم بملغ:" + totalAmount + ". يمكنك تعديل المبلغ!");

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Filters offers by the tapped button's tag: "0" or "1" is passed to the saba adapter, or used
     * to rebuild the MTN list through showTypeOffers. Saba balance mode ignores the filter.
     */
    public void filterPaidType(View v) {
        if (serviceType.contains("saba") && subType.contains("rasid")) {
            return;
        }
        String type = v.getTag().toString();
        if (type.equals("0")) {
            if (serviceType.contains("saba")) {
                OfferListAdapter spinnerArrayAdapter = new OfferListAdapter(
                        this, R.layout.item_spin_offer, offers, "sabaoffer", "0");
                offersSpinner.setAdapter(spinnerArrayAdapter);
            } else if (serviceType.contains("mtn")) {
                showTypeOffers(typeList, "0");
            }
        } else if (type.equals("1")) {
            if (serviceType.contains("saba")) {
                OfferListAdapter spinnerArrayAdapter = new OfferListAdapter(
                        this, R.layout.item_spin_offer, offers, "sabaoffer", "1");
                offersSpinner.setAdapter(spinnerArrayAdapter);
            } else if (serviceType.contains("mtn")) {
                showTypeOffers(typeList, "1");
            }
        }
    }

    /**
     * Maps a service tag to the short type code used by the confirm dialog. It returns "" when no
     * known name is contained.
     */
    public String detectServiceCode(String type) {
        if (type.contains("yem")) {
            return "yem";
        }
        if (type.contains("mtn")) {
            return "mtn";
        }
        if (type.contains("saba")) {
            return "saba";
        }
        if (type.contains("why")) {
            return "why";
        }
        if (type.contains("line")) {
            return "line";
        }
        if (type.contains("adsl")) {
            return "adsl";
        }
        return "";
    }

    /**
     * Like showOffersSpinner for saba, but the cache key is the literal "getsabaoffers". The
     * selection label is "name/price", so the bill methods that split on "/" get the price.
     */
    public void showSabaOffers(ArrayList<HashMap<String, String>> arr) {
        offers = arr;
        if (arr.size() > 0 && extraArgs != null && extraArgs[0].equals("0")) {
            database.replaceRows("getsabaoffers", arr);
            database.close();
        }
        typeGroup.setVisibility(View.VISIBLE);
        btnslin.removeAllViews();
        arr.add(0, new HashMap<String, String>());
        OfferListAdapter spinnerArrayAdapter = new OfferListAdapter(
                this, R.layout.item_spin_offer, arr, "sabaoffer");
        offersSpinner.setAdapter(spinnerArrayAdapter);

        offersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i > 0) {
                    selectedKey = offers.get(i).get("id");
                    selectedLabel = offers.get(i).get("offer_name") + "/" + offers.get(i).get("offer_price");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        offersSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds one card per active subscription, showing the name, formatted start and end values,
     * and cancel and renew buttons that share the row width equally (weight 50 each).
     */
    public void showSubscriptions(ArrayList<HashMap<String, String>> arr) {
        queryContainer.removeAllViews();
        LinearLayout.LayoutParams Lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.weight = 50;

        for (HashMap<String, String> m : arr) {
            String offerId = m.get("offerId");
            String offerName1 = m.get("offerName");
            String offerStartDate = formatDate(m.get("offerStartDate"));
            String offerEndDate = formatDate(m.get("offerEndDate"));
            LinearLayout layout1 = new LinearLayout(this);
            layout1.setOrientation(LinearLayout.VERTICAL);
            TextView t2 = new TextView(this);
            TextView t1 = new TextView(this);
            TextView terminateButton = new TextView(this);
            TextView activeButton = new TextView(this);
            terminateButton.setPadding(10, 10, 10, 10);
            activeButton.setPadding(10, 10, 10, 10);
            terminateButton.setGravity(Gravity.CENTER);
            activeButton.setGravity(Gravity.CENTER);
            LinearLayout btnRow = new LinearLayout(this);
            btnRow.setOrientation(LinearLayout.HORIZONTAL);
            btnRow.setLayoutParams(Lp);
            terminateButton.setLayoutParams(lp2);
            activeButton.setLayoutParams(lp2);
            terminateButton.setTextColor(Color.parseColor("#ffffff"));
            terminateButton.setBackgroundColor(Color.parseColor("#ff5722"));
            activeButton.setTextColor(Color.parseColor("#ffffff"));
            activeButton.setBackgroundColor(Color.parseColor("#2196f3"));
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.parseColor("#ff5722"));
            gd.setCornerRadius(15);
            gd.setStroke(2, Color.parseColor("#ffc107"));
            terminateButton.setBackgroundDrawable(gd);
            GradientDrawable gd2 = new GradientDrawable();
            gd2.setColor(Color.parseColor("#2196f3"));
            gd2.setCornerRadius(15);
            gd2.setStroke(2, Color.parseColor("#ffc107"));
            activeButton.setBackgroundDrawable(gd2);
            t1.setText(offerName1);
            t1.setTextColor(Color.parseColor("#0d66ad"));
            t1.setTextSize(18);
            t1.setTypeface(Typeface.DEFAULT_BOLD);
            String stx = "تاريخ الاشتراك:" + offerStartDate + "\n تاريخ الانتهاء: " + offerEndDate;
            t2.setText(stx);
            t2.setTextColor(Color.parseColor("#000000"));
            t2.setTextSize(16);
            terminateButton.setTag(offerId);
            terminateButton.setText("الغاء");
            activeButton.setText("تجديد");
            btnRow.addView(terminateButton);
            btnRow.addView(activeButton);
            layout1.addView(t1);
            layout1.addView(t2);
            layout1.addView(btnRow);
            layout1.setBackgroundResource(R.drawable.bordershape);

            // Each button calls submitAction with a null view, so no button is disabled. It also
            // remembers the offer id and its card in pendingOfferId and offerRow.
            final String finalOfferId = offerId;
            terminateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // إلغاء الاشتراك
                    String key = null;
                    if (finalOfferId != null) {
                        key = finalOfferId;
                    }
                    if (key != null) {
                        submitAction("Remove", key, null);
                        pendingOfferId = key;
                        offerRow = layout1;
                    } else {
                        responseView.setText("خطاء");
                    }
                }
            });

            activeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // تجديد الاشتراك
                    String key = null;
                    if (finalOfferId != null) {
                        key = finalOfferId;
                    }
                    if (key != null) {
                        submitAction("Renew", key, null);
                        pendingOfferId = key;
                        offerRow = layout1;
                    } else {
                        responseView.setText("خطاء");
                    }
                }
            });
            queryContainer.addView(layout1);
        }
        responseView.setText("");

    }

    /**
     * Hides the soft keyboard attached to the given view's window.
     */
    public void hidekeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Always requests a fresh balance. It runs on the thread-pool executor so it does not wait
     * behind list requests. The reply is handled under "getbalance".
     */
    public void loadBalance() {
        HashMap<String, String> responses = new HashMap<String, String>();

        responses.put("isserver", "1");
        isServer = "0"; // reset
        String[] url = AppUtils.makePair("android/getBalance", "POST");

        ServerRequestTask myTask = new ServerRequestTask(this, responses, null,
                null, "getbalance");
        myTask.listener = this;
        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Gives every Button under the main layout a theme-colored, white-bordered background.
     * CheckBox is a Button subclass, so the youg box is styled too, which is why its background is
     * reset to white afterwards.
     */
    public void applyButtonStyles() {
        for (View v : AppUtils.getAllViews(mainLayout)
        ) {

            if (v.getClass().getSimpleName().contains("Button") && !v.getClass().getSimpleName().contains("Radio")) {
                Button btn = (Button) v;
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.parseColor(themeColor)); // لون الخلفية
                gd.setCornerRadius(15);
                gd.setStroke(2, Color.parseColor("#ffffff")); // لون إطار الزر
                btn.setBackgroundDrawable(gd);
            }
            if (v instanceof Button) {
                Button btn = (Button) v;
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.parseColor(themeColor)); // لون الخلفية
                gd.setCornerRadius(15);
                gd.setStroke(2, Color.parseColor("#ffffff")); // لون إطار الزر
                btn.setBackgroundDrawable(gd);
            }
        }
        yougCheck.setBackgroundColor(Color.parseColor("#ffffff"));
    }

    /**
     * Binds all views and installs the input watchers. It must run after setContentView, and
     * onCreate calls it before loadBalance because the reply writes into balanceView.
     */
    private void bindViews() {
        sabaTypeGroup = (RadioGroup) findViewById(R.id.seltypesaba);
        mtnOffersLayout = (LinearLayout) findViewById(R.id.linmtnoffer);
        yougCheck = (CheckBox) findViewById(R.id.chkbxyoug);
        typeGroup = (RadioGroup) findViewById(R.id.seltype);
        percentInfo = (TextView) findViewById(R.id.infoprcnt);
        queryButton = (Button) findViewById(R.id.mbtnquery);
        billSmsButton = (Button) findViewById(R.id.btnbillsms);
        offersLayout = (LinearLayout) findViewById(R.id.linoffers);
        offersSpinner = (Spinner) findViewById(R.id.listOffers);
        mobileButtonsLayout = (LinearLayout) findViewById(R.id.linbtnsmobile);
        mobileLayout = (LinearLayout) findViewById(R.id.linmobile);
        mainLayout = (RelativeLayout) findViewById(R.id.relmain);
        balanceLayout = (LinearLayout) findViewById(R.id.linbalance);
        balanceView = (TextView) findViewById(R.id.txtbalance);
        mobileStatus = (TextView) findViewById(R.id.txtStatusMobile);
        queryContainer = (LinearLayout) findViewById(R.id.listQueryBagat);
        billButton = (Button) findViewById(R.id.btnbillf);
        yemLayout = (LinearLayout) findViewById(R.id.linyem);
        responseView = (TextView) findViewById(R.id.txtResponsebaga);
        priceNote = (TextView) findViewById(R.id.txtnoteprice);
        solfaCheck = (CheckBox) findViewById(R.id.checksolfa);
        amountInput = (EditText) findViewById(R.id.amount);
        serviceNameView = (TextView) findViewById(R.id.txtsrvcname);
        paidLayout = (LinearLayout) findViewById(R.id.linpaid);
        Bundle extras = getIntent().getExtras();
        // Takes the optional "servtype" extra that later chooses alternate price columns.
        if (extras != null && extras.containsKey("servtype")) {
            serviceKind = (String) extras.get("servtype");
        }
        btnslin = (GridLayout) findViewById(R.id.linunits);
        unitsScroll = (HorizontalScrollView) findViewById(R.id.scrollunits);
        database = new LocalDatabase(this);
        secondLayout = (LinearLayout) findViewById(R.id.linsecond);
        phoneInput = (EditText) findViewById(R.id.numbertel);
        contactNameView = (TextView) findViewById(R.id.lblcontactname);
        filterButtonsLayout = (LinearLayout) findViewById(R.id.linfbtns);
        filterScroll = (HorizontalScrollView) findViewById(R.id.scrollfbtns);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change adds another watcher to the same field. That watcher hides the
                // keyboard once the number reaches 9 digits.
                EditText numberInput = (EditText) findViewById(R.id.numbertel);
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(9);
                numberInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // اخفاء لوحة المفاتيح عند اكتمال الرقم
                        if (s.length() == 9) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
                        }
                    }
                });

                // select the service from the number prefix
                String szn = phoneInput.getText().toString();
                // Unless the user picked a service by hand, the number's prefix selects the
                // service: "77" Yemen Mobile, "73" MTN, "71" saba, "70" why, and a leading "0"
                // runs the line and ADSL selections in turn, ending with ADSL selected. The filter
                // row is hidden after auto-selection.
                if (szn.length() >= 2) {
                    if (!autoFillDisabled) {
                        String szn2 = szn.substring(0, 2);
                        String adslSzn = szn.substring(0, 1);
                        if (szn2.equals("77")) {
                            setServiceLabel("yem");
                            selectServiceByKey("yem");
                        } else if (szn2.equals("73")) {
                            setServiceLabel("mtn");
                            selectServiceByKey("mtn");
                        } else if (szn2.equals("71")) {
                            setServiceLabel("saba");
                            selectServiceByKey("saba");
                        } else if (szn2.equals("70")) {
                            setServiceLabel("why");
                            selectServiceByKey("why");
                        } else if (adslSzn.equals("0")) {
                            setServiceLabel("adsl");
                            selectServiceByKey("line");
                            setServiceLabel("line");
                            selectServiceByKey("adsl");
                        }
                        filterButtonsLayout.setVisibility(View.GONE);
                    } else {
                        filterButtonsLayout.setVisibility(View.VISIBLE);
                    }
                    applyButtonStyles();
                } else {
                    if (!autoFillDisabled) {
                        resetFilterButtons();
                    }
                    filterButtonsLayout.setVisibility(View.VISIBLE);
                }
                // At 9 digits the contact name for the number is looked up and shown.
                if (szn.length() == 9) {
                    updateContactName(szn);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only Yemen Mobile non-bulk amounts show the after-tax figure: the amount
                // multiplied by 0.8511, with two decimals. For example, 1000 shows 851.10.
                if (!serviceType.contains("yem")) {
                    return;
                }
                // لا يحسب للجملة
                if (subType.contains("gomla")) {
                    return;
                }
                String editTextInput = amountInput.getText().toString();
                if (editTextInput.equals("")) {
                    percentInfo.setText("");
                } else {
                    Double moblePrice = Double.parseDouble(editTextInput);
                    Double mobileUnitPrice = Double.valueOf(0.8511) * moblePrice;
                    percentInfo.setText("المبلغ بعد خصم الضريبة الحكومية: " + String.format("%.2f", mobileUnitPrice) + " ريال");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Gives every service filter button the initial white, yellow-bordered look.
        for (View v : AppUtils.getAllViews(filterButtonsLayout)
        ) {
            if (v instanceof TextView) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.parseColor("#ffffff")); // لون الخلفية
                gd.setCornerRadius(15);
                gd.setStroke(2, Color.parseColor("#ffc107")); // لون إطار الزر
                v.setBackgroundDrawable(gd);
            }
        }
    }

    /**
     * Hides every sub-type panel and clears the percent note, so each selection starts from a
     * blank state before showing its own panels.
     */
    private void hideAllPanels() {
        sabaTypeGroup.setVisibility(View.GONE);
        mtnOffersLayout.setVisibility(View.GONE);
        yemLayout.setVisibility(View.GONE);
        billButton.setVisibility(View.GONE);

        yemLayout.setVisibility(View.GONE);
        paidLayout.setVisibility(View.GONE);
        percentInfo.setVisibility(View.GONE);
        percentInfo.setText("");

        offersSpinner.setVisibility(View.GONE);
        offersLayout.setVisibility(View.GONE);
        billSmsButton.setVisibility(View.GONE);
        typeGroup.setVisibility(View.GONE);
        yougCheck.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Request code 100 matches selectContactNumber. The picked row supplies the number and the
        // display name.
        if (resultCode == RESULT_OK && reqCode == 100) {
            Cursor cursor = managedQuery(data.getData(), null, null, null, null);
            cursor.moveToFirst();
            String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String name = cursor.getString(cursor
                    .getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
            // The number is reduced to local digits: brackets, dashes and spaces are dropped, the
            // "+967" or "00967" prefix is removed, and any remaining non-digit is stripped.
            number = number.replace("-", "").replace(")", "").replace("(", "")
                    .replace("+967", "").replace("00967", "")
                    .replace(" ", "").replaceAll("[^0-9]", "");
            // store value
            contactName = name;
            // Setting the number fires the watcher, which may auto-select the service and show a
            // looked-up name. The picked name is set after that, so it is what stays on screen.
            phoneInput.setText(number);
            contactNameView.setText(name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sadad);
        // فحص مما اذا تم تسجيل الدخول
        if (!AppUtils.isLoggedIn(this)) {
            Intent loginintent = new Intent();
            loginintent.setClass(this, LoginActivity.class);
            loginintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(loginintent);
            this.finish();
            return;
        }

        AppUtils.setupSyncActionBar(this, "التسديدات", "sadad");
        bindViews();
        loadBalance();
        int colorId = ContextCompat.getColor(this, R.color.colorBackMain);
        // The resource color is turned into "#" plus its hex digits, alpha included, for example
        // "#ff01939f", which Color.parseColor accepts.
        themeColor = "#" + Integer.toHexString(colorId);
    }

    /**
     * Clears the panels and the grid, then loads the offer list for the selected service and shows
     * its container: the spinner and amount panel for Yemen Mobile, the dialog row for MTN, and
     * the spinner for saba once its reply arrives.
     */
    public void loadOffersForType() {
        hideAllPanels();

        btnslin.removeAllViews();

        if (serviceType.contains("yem")) {
            loadMobileOffers();
            yemLayout.setVisibility(View.VISIBLE);
            paidLayout.setVisibility(View.VISIBLE);
            offersSpinner.setVisibility(View.VISIBLE);
            percentInfo.setVisibility(View.VISIBLE);
        } else if (serviceType.contains("mtn")) {
            loadMtnOffers();
            offersLayout.setVisibility(View.VISIBLE);
        } else if (serviceType.contains("saba")) {
            loadSabaOffers();
        }
        unitsScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Pays for the selected Yemen Mobile offer. It needs a 9-digit number and an offer whose
     * baga_key is neither "0" nor empty. After confirmation it posts the typed amount and the
     * offer key, and the reply is handled under "paidoffer".
     */
    public void paidOffer(View v) {
        currentButton = (Button) v;
        final String mobile = phoneInput.getText().toString();
        final String amount = amountInput.getText().toString();
        final String offerKey = findOfferField(offers, selectedKey, "baga_key");
        if (!mobile.equals("") && AppUtils.isNumber(mobile)
                && mobile.length() == 9) {
        } else {
            responseView
                    .setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        if (offerKey.equals("0") || offerKey.equals("")) {
            responseView
                    .setText("من فضلك اختر الباقة المطلوبة");
            return;
        }
        String itemname = findOfferField(offers, selectedKey, "baga_arname");
        String numbertel = AppUtils.getContactName(mobile, contactName, this);
        if (numbertel.isEmpty() && !defaultRef.isEmpty()) {
            numbertel = defaultRef;
        }
        String n = "سيتم تسديد الرقم:" + mobile + ". بمبلغ: " + amount + "\n" + numbertel + "\nهل توافق؟";
        AppUtils.showConfirmBillDialog(this, "yem", "باقات يمن موبايل", itemname, amount, mobile + " | " + numbertel, new Callable<Void>() {
            @Override
            public Void call() {
                paidButton = (Button) v;
                paidButton.setEnabled(false);
                responseView
                        .setText("جاري التنفيذ...");
                HashMap<String, String> responses = new HashMap<String, String>();
                responses.put("mobile", mobile);
                responses.put("amount", amount);
                responses.put("offer_key", offerKey);
                responses.put("isyoug", yougCheck.isChecked() ? "1" : ""); // يوج
                disableActionButton();
                String[] url = AppUtils.makePair("android/paidOffer", "POST");
                ServerRequestTask myTask = new ServerRequestTask(SadadActivity.this, responses, null,
                        null, "paidoffer");
                myTask.listener = SadadActivity.this;
                myTask.execute(url);
                return null;
            }
        });


    }

    /**
     * Starts loading units for the selected service and shows the grid in place of the amount
     * panel. Line has no branch here, so for line only the visibility changes.
     */
    public void loadUnitsForService() {
        if (serviceType.contains("yem")) {
            loadMobileUnits();
        } else if (serviceType.contains("mtn")) {
            loadMtnUnits();
        } else if (serviceType.contains("why")) {
            loadWhyUnits();
        } else if (serviceType.contains("saba")) {
            loadSabaUnits();
        } else if (serviceType.contains("adsl")) {
            loadAdslUnits();
        }
        unitsScroll.setVisibility(View.VISIBLE);
        paidLayout.setVisibility(View.GONE);
        percentInfo.setVisibility(View.GONE);
    }

    /**
     * Runs the balance query for the selected service: the Yemen Mobile query with its offer
     * panels, a "query" post for line or ADSL, or the saba bill query when saba type "1" is
     * chosen. Other cases get an alert.
     */
    public void query(View v) {
        currentButton = (Button) v;
        hidekeyboard(v);
        if (serviceType.contains("yem")) {
            queryYemBalance(v);
            yemLayout.setVisibility(View.VISIBLE);
            paidLayout.setVisibility(View.VISIBLE);
            offersSpinner.setVisibility(View.VISIBLE);
        } else if (serviceType.contains("line") || serviceType.contains("adsl")) {
            String mobile = phoneInput.getText().toString();
            if (mobile.isEmpty()) {
                AppUtils.showAlert(this, "خطأ", "اكتب رقم الهاتف من فضلك!");
            } else {
                // adsl5 , line4
                String numType = "";
                if (serviceType.contains("adsl")) {
                    numType = "5";
                } else if (serviceType.contains("line")) {
                    numType = "4";
                }
                queryButton = (Button) v;
                queryButton.setEnabled(false);
                responseView
                        .setText("جاري التنفيذ...");
                sendPost("query", numType);
            }
            hidekeyboard(v);
        } else {
            if (serviceType.contains("saba")) {
                RadioButton selectedTypeB = (RadioButton) findViewById(sabaTypeGroup.getCheckedRadioButtonId());
                if (selectedTypeB == null) {
                    AppUtils.showAlert(this, "", "من فضلك اختر النوع.");
                    return;
                }
                if (selectedTypeB.getTag().toString().equals("1")) {
                    querySaba(null);
                    return;
                }
            }
            AppUtils.showAlert(this, "", "لا يتوفر الاستعلام في هذه الخدمة!");
        }
    }

    /**
     * Posts a saba "query" action with amount "0". The reply shares the "saba" handling in
     * onResponse.
     */
    public void querySaba(View v) {
        String mobile = phoneInput.getText().toString();
        if (mobile.isEmpty()) {
            AppUtils.showAlert(this, "خطأ", "اكتب رقم الهاتف من فضلك!");
            return;
        }
        queryButton.setEnabled(false);
        responseView
                .setText("جاري التنفيذ...");
        HashMap<String, String> responses = new HashMap<String, String>();
        responses.put("action", "query");
        responses.put("mobile", mobile);
        responses.put("amount", "0");
        responses.put("num", "");
        String[] urls = AppUtils.makePair("android/saba", "POST");
        ServerRequestTask myTask
                = new ServerRequestTask(this, responses, null,
                null, "saba");
        myTask.listener = this;
        myTask.execute(urls);
    }

    /**
     * Switches from the units grid to the typed-amount panel.
     */
    public void showAmountPanel() {
        btnslin.removeAllViews();
        unitsScroll.setVisibility(View.GONE);
        paidLayout.setVisibility(View.VISIBLE);
        percentInfo.setVisibility(View.VISIBLE);
    }

    // Reload the current list from the server
    public void refreshMyData() {
        // The first load method called below sends this "1" and resets it, so the reload asks the
        // server for fresh data.
        isServer = "1";
        if (serviceType.contains("yem") && subType.contains("fore")) {
            loadMobileUnits();
        } else if (serviceType.contains("saba") && subType.contains("fore")) {
            loadSabaUnits();
        }
        if (serviceType.contains("mtn") && subType.contains("fore")) {
            loadMtnUnits();
        }

        if (serviceType.contains("why") && subType.contains("fore")) {
            loadWhyUnits();
        }

        // get offer list
        if (serviceType.contains("saba") && subType.contains("offer")) {
            loadSabaOffers();
        }
        //mtn offer list
        if (serviceType.contains("mtn") && subType.contains("offer")) {
            loadMtnOffers();
        }
        // yem
        if (serviceType.contains("yem") && subType.contains("offer")) {
            loadMobileOffers();
        }
        // adsl
        if (serviceType.contains("adsl") && subType.contains("rasid")) {
            loadAdslUnits();
        }
    }

    // Utility method to deselect all service buttons

    private void resetFilterButtons() {
        for (int i = 0; i < filterButtonsLayout.getChildCount(); i++) {
            View child = filterButtonsLayout.getChildAt(i);
            if (child instanceof TextView) {
                TextView button = (TextView) child;
                deselectService(button);
            }
        }
        serviceType = "";
    }

    /**
     * Sets the amount hint for the chosen saba type: tag "1" asks for a bill amount, and any other
     * tag asks for a unit count.
     */
    public void selTypeSabaClick(View v) {
        RadioButton selectedTypeB = (RadioButton) findViewById(sabaTypeGroup.getCheckedRadioButtonId());

        if (selectedTypeB.getTag().toString().equals("1")) {
            // فاتورة
            amountInput.setHint("مبلغ الفاتورة");
        } else {
            amountInput.setHint("عدد الوحدات");
        }
    }

    /**
     * Opens the phone contact picker. The result comes back in onActivityResult under request code
     * 100.
     */
    public void selectContactNumber(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, 100);
    }

    /**
     * Pays for the selected unit or offer through addEditOp. It needs an 8- or 9-digit number and
     * a selection whose key and id are digits only. The dialog shows the label and, as the item
     * name, the last part of the label split for its kind.
     */
    public void sendRequest(View view) {
        currentButton = (Button) view;
        String mobile = phoneInput.getText().toString();
        String unit_id = selectedKey.split("_")[0];
        String title = serviceNameView.getText().toString();
        String error;
        if (mobile.length() != 9 && mobile.length() != 8) {
            error = "رقم التلفون غير صحيح";
        } else if (!selectedKey.equals("") && !unit_id.equals("")) {
            if (AppUtils.isDigits(selectedKey) && AppUtils.isDigits(unit_id)) {
                String splitSt = "\n";
                String selLabel = selectedLabel;
                // For units, the label after "_" is shown, and the price is the last line. For
                // example, "12_1000\n500YER" gives "1000\n500YER" and "500YER".
                if (subType.contains("fore")) {
                    splitSt = "\n";
                    selLabel = selectedLabel.split("_")[1];
                } else if (subType.contains("offer") && serviceType.contains("mtn")) {
                    splitSt = "-";
                } else if (serviceType.contains("saba")) {
                    splitSt = "/";
                }
                String itmRef = AppUtils.getContactName(mobile, contactName, this);
                String nref = itmRef.isEmpty() && !defaultRef.isEmpty() ? defaultRef : itmRef;
                String[] itms = selectedLabel.split(splitSt);
                String itemname = itms[itms.length - 1];
                String n = "سيتم تسديد الرقم:" + mobile + ". بمبلغ: " + itemname + "\n" + contactNameView.getText().toString() + "\nهل توافق؟";
                AppUtils.showConfirmBillDialog(this, detectServiceCode(serviceType), title, selLabel, itemname, mobile + " | " + nref, new Callable<Void>() {
                    @Override
                    public Void call() {
                        responseView.setText("جاري التنفيذ...");
                        gomlaButton = (Button) view;
                        gomlaButton.setEnabled(false);
                        HashMap<String, String> responses = new HashMap<String, String>();
                        responses.put("unit_id", unit_id);
                        responses.put("tel", mobile);
                        responses.put("metag", serviceType);
                        responses.put("secmetag", subType);
                        responses.put("isyoug", yougCheck.isChecked() ? "1" : "");
                        disableActionButton();
                        String[] urls = AppUtils.makePair("android/addEditOp", "POST");
                        ServerRequestTask myTask = new ServerRequestTask(SadadActivity.this, responses, null, null, "addeditop");
                        myTask.listener = SadadActivity.this;
                        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
                        return null;
                    }
                });
                return;
            }
            error = "رقم الفئة غير صحيح!";
        } else {
            error = "من فضلك اختر الفئة";
        }
        AppUtils.showAlert(this, title, error);
    }

    /**
     * Opens the MTN offer dialog built by showTypeOffers.
     */
    public void showMtnoffer(View v) {
        // افتح نافذة لاختيار العروض
        showOfferDialog();
    }

    /**
     * Shows only the sub types each service supports, for example just "fore" for why and just
     * "rasid" for line and ADSL, and sets the query button and amount hint to match.
     */
    public void applyFilterForService() {
        amountInput.setHint("المبلغ");

        if (serviceType.contains("yem")) {
            filterVisibleTypes(secondLayout, new String[]{"rasid", "fore", "offer", "gomla"});
            queryButton.setVisibility(View.VISIBLE);
        } else if (serviceType.contains("mtn")) {
            filterVisibleTypes(secondLayout, new String[]{"fore", "offer", "gomla"});
        } else if (serviceType.contains("saba")) {
            filterVisibleTypes(secondLayout, new String[]{"rasid", "fore", "offer", "gomla"});
            queryButton.setVisibility(View.GONE);
            amountInput.setHint("عدد الوحدات");
        } else if (serviceType.contains("why")) {
            filterVisibleTypes(secondLayout, new String[]{"fore"});
        } else if (serviceType.contains("line")) {
            filterVisibleTypes(secondLayout, new String[]{"rasid"});
            queryButton.setVisibility(View.VISIBLE);
        } else if (serviceType.contains("adsl")) {
            filterVisibleTypes(secondLayout, new String[]{"rasid"});
            queryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Greys out the button that started the request so it cannot be tapped again until the reply
     * arrives.
     */
    public void disableActionButton() {
        if (currentButton != null) {
            currentButton.setEnabled(false);
            // تصميم الزر المعطل
            GradientDrawable gd1 = new GradientDrawable();
            gd1.setColor(Color.parseColor("#cecece")); // لون الخلفية
            gd1.setCornerRadius(15);
            gd1.setStroke(2, Color.parseColor("#ffffff")); // لون إطار الزر
            currentButton.setBackgroundDrawable(gd1);
        }
    }

    /**
     * Restores the starting button with the current theme color.
     */
    public void enableActionButton() {
        if (currentButton != null) {
            currentButton.setEnabled(true);
            GradientDrawable gd1 = new GradientDrawable();
            gd1.setColor(Color.parseColor(themeColor)); // لون الخلفية
            gd1.setCornerRadius(15);
            gd1.setStroke(2, Color.parseColor("#ffffff")); // لون إطار الزر
            currentButton.setBackgroundDrawable(gd1);
        }
    }

    /**
     * Requests Yemen Mobile units with the client id and a key from AppUtils. The "getmobile"
     * reply goes to populateUnits.
     */
    public void loadMobileUnits() {
        HashMap responses = new HashMap();

        responses.put("isserver", isServer);
        isServer = "0"; // reset
        responseView
                .setText("جاري التحميل...");
        responses.put("client_id", AppUtils.getClientInfo(this)
                .get("client_id"));
        responses.put("key", AppUtils.secretKey);
        String[] url = AppUtils.makePair("android/getMobileUnits", "POST");

        ServerRequestTask myTask = new ServerRequestTask(this, responses,
                null, null, "getmobile");
        myTask.listener = this;
        myTask.execute(url);
    }

    /**
     * Requests saba units. The "getsaba" reply goes to populateSabaUnits.
     */
    public void loadSabaUnits() {
        HashMap<String, String> responses = new HashMap<String, String>();

        responses.put("isserver", isServer);
        isServer = "0"; // reset
        String[] url = AppUtils.makePair("android/getSabaUnits", "POST");

        ServerRequestTask myTask = new ServerRequestTask(this, responses,
                null, null, "getsaba");
        myTask.listener = this;
        myTask.execute(url);
    }

    /**
     * Requests MTN offers. The "getmtnoffers" reply goes to showTypeOffers with no paid-type
     * filter.
     */
    public void loadMtnOffers() {
        HashMap<String, String> responses = new HashMap<String, String>();
        responses.put("isserver", isServer);
        isServer = "0"; // reset
        String[] url = AppUtils.makePair("android/getMtnOffers", "POST");

        ServerRequestTask myTask = new ServerRequestTask(this, responses,
                null, null, "getmtnoffers");
        myTask.listener = this;
        myTask.execute(url);
    }

    /**
     * Requests MTN units. The "getmtn" reply goes to populateMtnUnits.
     */
    public void loadMtnUnits() {
        HashMap<String, String> responses = new HashMap<String, String>();

        responses.put("isserver", isServer);
        isServer = "0"; // reset
        responseView
                .setText("جاري التحميل...");
        String[] url = AppUtils.makePair("android/getMtnUnits", "POST");

        ServerRequestTask myTask = new ServerRequestTask(this, responses,
                null, null, "getmtn");
        myTask.listener = this;
        myTask.execute(url);
    }
}
