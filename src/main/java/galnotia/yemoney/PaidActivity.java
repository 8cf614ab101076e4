/*
 * Screen for topping up a 9-digit mobile number and managing its packages. The user types or picks
 * a number, queries its balance and packages, chooses an offer in a spinner, then pays, activates,
 * renews, cancels or bills an amount, either through the server or by SMS. Each server call is a
 * ServerRequestTask tagged with a type string, and every reply comes back to onResponse, which
 * branches on that tag. Shared fields carry state between steps: the parallel offer arrays exist
 * only after a querybalance reply has been handled, and totalAmount holds the amount currently
 * proposed for payment.
 */
package galnotia.yemoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.SmsSender;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaidActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Request code passed to startActivityForResult in selectContactNumber and matched again in
     * onActivityResult to recognise the contact-pick result.
     */
    public static int contactRequestCode = 409;
    public Spinner offersSpinner;
    public EditText numberInput;
    public TextView balanceView;
    public TextView responseView;
    public TextView statusView;
    public TextView priceNoteView;
    public Button queryButton;
    public Button activeButton;
    public Button confirmButton;
    public Button billBalanceButton;
    public Button checkSolfaButton;
    public EditText amountInput;
    public CheckBox solfaCheckBox;
    public LinearLayout bagatListLayout;
    public TextView nameTelView;
    public LinearLayout selectedOfferLayout;
    /**
     * Filled from the "typepaid" field of querybalance and querybagat replies.
     */
    public String typePaid = "";
    /**
     * Proposed payment amount: the selected offer's price, plus 120 when the solfa box is checked.
     * For example, a price of 500 with the box checked gives 620.0, which is written into
     * priceNoteView and amountInput.
     */
    public double totalAmount = 0;
    /**
     * Offer id and row layout of the last cancel or renew button pressed in the package list built
     * by showOffers.
     */
    public String pendingOfferKey = "";
    /**
     * Last known name for the current number, from the contact picker or from a name lookup reply.
     * It is the fallback whenever AppUtils.getContactName returns an empty string.
     */
    String lastContactName = "";
    /**
     * Parallel arrays indexed by spinner position, built by fillOffersSpinner. Index 0 is a
     * placeholder whose key and price are "0".
     */
    public String[] bagaNames;
    public String[] bagaKeys;
    public String[] bagaPrices;
    /**
     * Sent as "isserver" by loadBalance. It is "1" only for the single call made from
     * refreshMyData, because loadBalance resets it to "0" right after reading it.
     */
    private String isServer = "0";
    /**
     * Extras of the most recent response. The getbalance branch reads its first element to decide
     * whether to cache the reply.
     */
    private String[] lastExtras;

    /**
     * Hides the soft keyboard when a touch-up or move lands outside the focused EditText, and
     * always passes the event on afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        View v = getCurrentFocus();
        if (v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw screen coordinate into the view's parent coordinates so it can be
            // compared with getLeft/getRight. Example: the view sits at left 20 in its parent and
            // at 50 on screen, and a raw x of 40 gives 40+20-50=10. That is below 20, so the touch
            // counts as outside.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                AppUtils.hideKeyboard(this);
        }

        // The event is always dispatched normally, so hiding the keyboard never swallows the
        // touch.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Looks up every view used by the handlers and attaches the number watcher. It must run before
     * any other method touches the view fields.
     */
    public void bindViews() {

        balanceView = (TextView) findViewById(R.id.txtbalance);
        numberInput = (EditText) findViewById(R.id.numbertel);
        queryButton = (Button) findViewById(R.id.btnQuery);
        responseView = findViewById(R.id.txtResponsebaga);
        offersSpinner = findViewById(R.id.listOffers);
        priceNoteView = findViewById(R.id.txtnoteprice);
        amountInput = findViewById(R.id.amount);
        solfaCheckBox = findViewById(R.id.checksolfa);
        confirmButton = findViewById(R.id.btnConfirmpaid);
        statusView = findViewById(R.id.txtStatusMobile);
        activeButton = findViewById(R.id.btnActive);
        bagatListLayout = findViewById(R.id.listQueryBagat);
        billBalanceButton = findViewById(R.id.btnBillBalance);
        checkSolfaButton = findViewById(R.id.btnCheckSolfa);
        nameTelView = findViewById(R.id.txtnametel);

        this.numberInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the trimmed text is exactly 9 characters, a GET "getnametel" request is
                // sent with the number under "baseUrl". Its reply is handled by the first branch
                // of onResponse.
                String mobilno = numberInput.getText().toString().trim();
                if (mobilno.length() == 9) {
                    HashMap<String, String> srparams = new HashMap<String, String>();

                    srparams.put("baseUrl", mobilno + "");

                    //define request
                    final String[] ajaxrequest = AppUtils.makePair("android/test", "GET");

                    ServerRequestTask asto = new ServerRequestTask(PaidActivity.this, srparams, null, null, "getnametel");
                    asto.listener = PaidActivity.this;
                    asto.execute(ajaxrequest);
                }

                final EditText ctl = (EditText) findViewById(R.id.numbertel);

                // Caps the number field at 9 characters. The inner watcher hides the soft keyboard
                // as soon as the ninth character is entered.
                InputFilter[] filters = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter(9);
                numberInput.setFilters(filters);

                ctl.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.length() == 9) {
                            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.hideSoftInputFromWindow(PaidActivity.this.numberInput.getWindowToken(), 0);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                    }

                });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });


    }

    /**
     * Shows the same set of payment controls that a spinner selection reveals.
     */
    public void showPaymentViews() {
        priceNoteView.setVisibility(View.VISIBLE);
        solfaCheckBox.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        amountInput.setVisibility(View.VISIBLE);
        activeButton.setVisibility(View.VISIBLE);
        billBalanceButton.setVisibility(View.VISIBLE);
        checkSolfaButton.setVisibility(View.VISIBLE);
    }

    public void loadBalance() {
        HashMap<String, String> srparams = new HashMap<String, String>();

        // The flag is read and then reset at once, so only the request right after refreshMyData
        // carries "1".
        srparams.put("isserver", isServer);
        isServer = "0";

        //define request
        final String[] ajaxrequest = AppUtils.makePair("android/getBalance", "POST");

        ServerRequestTask asto = new ServerRequestTask(this, srparams, null, null, "getbalance");
        asto.listener = this;
        // From Honeycomb on, the thread-pool executor is used so the balance request can run
        // alongside other AsyncTasks instead of queuing behind them on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asto.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ajaxrequest);
        else asto.execute(ajaxrequest);

    }
/**
 * Fills the number and name fields from a contact chosen in selectContactNumber.
 */
@Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Only a successful result for the contact-pick request is handled. Cancelled picks and
        // other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && reqCode == contactRequestCode) {
            Uri contactData = data.getData();
            Cursor c = managedQuery(contactData, null, null, null, null);
            // The picked URI points at one phone row, so the first row is the chosen contact.
            c.moveToFirst();

            String number = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Strips formatting and the +967 or 00967 prefix. Trace: "+967 77-123-4567" loses its
            // dashes to become "+967 771234567", then loses "+967" to become " 771234567", then
            // loses its spaces to become "771234567".
            number = number.replace("-", "");
            number = number.replace(")", "");
            number = number.replace("(", "");
            number = number.replace("+967", "");
            number = number.replace("00967", "");
            number = number.replace(" ", "");

            // Setting the text fires the number watcher, which starts the name lookup once the
            // number is 9 characters long.
            this.numberInput.setText(number);

            String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
            nameTelView.setText(name);
            // Kept so that later confirmations and failed lookups can fall back to the picked
            // contact's name.
            lastContactName = name;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //run parent method
        super.onCreate(savedInstanceState);
        //set content
        setContentView(R.layout.activity_paid);

        // Views are bound before the login check. The balance load below runs only for a logged-in
        // user.
        this.bindViews();

        //check if logged in
        if (!AppUtils.isLoggedIn(this)) {
            //redirect to login
            Intent loginIntent = new Intent();
            // Without a login, the screen finishes and opens LoginActivity. The return skips the
            // action bar setup and the balance request.
            loginIntent.setClass(this, LoginActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(loginIntent);
            return;
        }

        AppUtils.setupSyncActionBar(this, "رصيد وباقات يمن موبايل", "paid");

        //load data
        loadBalance();

    }

    /**
     * Validates the number, then disables queryButton and sends a "querybalance" request.
     * onResponse re-enables the button when the reply arrives.
     */
    public void queryBalance(View view) {

        String mobile = this.numberInput.getText().toString();

        // The rule shared by every action here: the number must be non-empty, pass
        // AppUtils.isNumber, and be exactly 9 characters long.
        if (mobile.equals("") || !AppUtils.isNumber(mobile) || mobile.length() != 9) {
            this.responseView.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }

        this.queryButton.setEnabled(false);
        this.responseView.setText("جاري التحميل...");

        HashMap<String, String> srparams = new HashMap<String, String>();

        srparams.put("mobile", mobile);

        //define request
        final String[] ajaxrequest = AppUtils.makePair("android/queryBalance", "POST");

        ServerRequestTask asto = new ServerRequestTask(this, srparams, null, null, "querybalance");
        asto.listener = this;
        asto.execute(ajaxrequest);

    }

    /**
     * Same validation as queryBalance, but sends "querybagat" and leaves queryButton enabled.
     */
    public void queryBagat(View view) {

        String mobile = this.numberInput.getText().toString();

        if (mobile.equals("") || !AppUtils.isNumber(mobile) || mobile.length() != 9) {
            this.responseView.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }

        this.responseView.setText("جاري التحميل...");

        HashMap<String, String> srparams = new HashMap<String, String>();

        srparams.put("mobile", mobile);

        //define request
        final String[] ajaxrequest = AppUtils.makePair("android/queryBagat", "POST");

        ServerRequestTask asto = new ServerRequestTask(this, srparams, null, null, "querybagat");

        asto.listener = this;
        asto.execute(ajaxrequest);

    }

    /**
     * Single callback for every request on this screen. It branches on the type tag, updates the
     * views, and ends by re-enabling all action buttons. The getnametel and successful getbalance
     * paths return early and skip that final step.
     */
    @Override
    public void onResponse(String result, String type, String... extra) {
        //store last extra
        this.lastExtras = extra;
        String errorMessage;

        //handle name tel
        if (type.equals("getnametel")) {
            try {
                JSONObject json = new JSONObject(result);
                String name = json.getString("Name");

                // A name containing "!" is treated as no result. The code then tries
                // AppUtils.getContactName with the number and the last known name.
                if (!name.contains("!")) {
                    this.nameTelView.setText(name);
                } else {
                    name = AppUtils.getContactName(this.numberInput.getText().toString().trim(), this.lastContactName, this);
                    if (!name.isEmpty()) this.nameTelView.setText(name);
                    else {
                        this.nameTelView.setText("");
                        name = "";
                    }
                }

                //set last contact name
                this.lastContactName = name;

            } catch (Exception e) {
                // A reply that is not JSON or has no "Name" field takes the same fallback as a "!"
                // name.
                String name = AppUtils.getContactName(this.numberInput.getText().toString().trim(), this.lastContactName, this);
                if (!name.isEmpty()) this.nameTelView.setText(name);
                else {
                    this.nameTelView.setText("");
                    name = "";
                }

                //set last contact name
                this.lastContactName = name;
            }

            return;
        }

        // Every other reply is expected to carry "success" and "error" fields. It counts as
        // successful only when "success" is non-empty and "error" is empty.
        String status = "";


        try {

            JSONObject json = new JSONObject(result);


            status = json.getString("success");
            errorMessage = json.getString("error");


            if (!status.equals("") && errorMessage.equals("")) {
                if (type.equals("querybalance")) {

                    // The offer catalogue in "data" is flattened into string maps, one per offer,
                    // and passed to fillOffersSpinner to rebuild the spinner.
                    JSONArray jarr = json.getJSONArray("data");
                    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < jarr.length(); i++) {
                        JSONObject obj = jarr.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();

                        // Each JSON value is stored as its string form, so numeric prices reach
                        // fillOffersSpinner as text.
                        Iterator<String> iter = obj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                Object value = obj.get(key);
                                map.put(key, (value == null ? "" : value.toString()));
                            } catch (JSONException e) {
                            }
                        }
                        mylist.add(map);
                    }

                    fillOffersSpinner(mylist);

                    this.typePaid = json.getString("typepaid");

                    this.statusView.setText(status);
                    this.responseView.setText("");

                    showPaymentViews();

                    // Show offers
                    JSONArray jarr2 = json.getJSONArray("offers");
                    ArrayList<HashMap<String, String>> mylist2 = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < jarr2.length(); i++) {
                        JSONObject obj = jarr2.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();

                        Iterator<String> iter = obj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                Object value = obj.get(key);
                                map.put(key, (value == null ? "" : value.toString()));
                            } catch (JSONException e) {
                            }
                        }
                        mylist2.add(map);
                    }

                    if (mylist2.size() > 0) {
                        showOffers(mylist2);
                    }

                    //check for user balance
                    if (json.has("userbalance")) {
                        String userbalance = json.getString("userbalance");
                        if (!userbalance.equals("")) {
                            AppUtils.showBalance(this, userbalance, this.balanceView);
                        }
                    }


                }

                if (type.equals("paidoffer")) {
                    // For paidoffer the error text comes first and the status second. actionbaga
                    // and billbalance use the reverse order.
                    this.responseView.setText(errorMessage + ". " + status);

                    //check for user balance
                    if (json.has("userbalance")) {
                        String userbalance = json.getString("userbalance");
                        if (!userbalance.equals("")) {
                            AppUtils.showBalance(this, userbalance, this.balanceView);
                        }
                    }
                }

                if (type.equals("actionbaga")) {
                    this.responseView.setText(status + ". " + errorMessage);

                    //check for user balance
                    if (json.has("userbalance")) {
                        String userbalance = json.getString("userbalance");
                        if (!userbalance.equals("")) {
                            AppUtils.showBalance(this, userbalance, this.balanceView);
                        }
                    }
                }

                if (type.equals("billbalance")) {
                    this.responseView.setText(status + ". " + errorMessage);

                    //check for user balance
                    if (json.has("userbalance")) {
                        String userbalance = json.getString("userbalance");
                        if (!userbalance.equals("")) {
                            AppUtils.showBalance(this, userbalance, this.balanceView);
                        }
                    }
                }

                // Shows the number's packages without touching the spinner. An empty list leaves
                // the rows already shown in place.
                if (type.equals("querybagat")) {

                    JSONArray jarr = json.getJSONArray("data");
                    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < jarr.length(); i++) {
                        JSONObject obj = jarr.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();

                        Iterator<String> iter = obj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                Object value = obj.get(key);
                                map.put(key, (value == null ? "" : value.toString()));
                            } catch (JSONException e) {
                            }
                        }
                        mylist.add(map);
                    }

                    if (mylist.size() > 0) {
                        showOffers(mylist);
                    }


                    this.typePaid = json.getString("typepaid");
                    this.statusView.setText(status);
                    this.responseView.setText("");

                }

                // Here the "success" field carries the balance text itself.
                if (type.equals("getbalance")) {
                    this.balanceView.setText(status);

                    //check if has isserver
                    if (this.lastExtras != null && this.lastExtras[0].equals("0"))
                        AppUtils.saveValue(this, type, result);

                    // Returns before the button re-enabling and before the isinsert check below.
                    return;
                }

            } else {
                //check for error

                if (type.equals("paidoffer")) {
                    this.responseView.setText(errorMessage + ". " + status);
                }
                if (type.equals("actionbaga")) {
                    this.responseView.setText(status + ". " + errorMessage);
                }
                if (type.equals("billbalance")) {
                    this.responseView.setText(status + ". " + errorMessage);
                }
            }

            // Runs whatever the success flag says. When the reply's "solfa" is "2" and the box is
            // unchecked, the box is ticked and 120 is added to the total, for example 500.0
            // becomes 620.0. An already checked box is left alone, so the 120 is never added
            // twice.
            if (type.equals("checksolfa") && (json.getString("solfa").equals("2") && this.solfaCheckBox.isChecked() == false)) {
                this.solfaCheckBox.setChecked(true);
                this.totalAmount = this.totalAmount + 120;
                this.priceNoteView.setText("سيتم تسديد الرقم بملغ:" + this.totalAmount + ". يمكنك تعديل المبلغ!");
                this.amountInput.setText(String.valueOf(this.totalAmount));
            }

            //check for user balance
            if (json.has("userbalance")) {
                String userbalance = json.getString("userbalance");
                if (!userbalance.equals("")) {
                    AppUtils.showBalance(this, userbalance, this.balanceView);
                }
            }

            //check if has isinsert
            if (json.has("isinsert") && json.getString("isinsert").equals("1"))
                AppUtils.saveValue(this, "dataisserver", "1");


        } catch (Exception e) {
            // Any parse or missing-field failure becomes a fixed error prefix followed by the raw
            // reply, which is then shown below.
            errorMessage = "خطأ اثناء قراءة البيانات" + result;
        }

        //check for error
        if (!errorMessage.equals("")) {
            this.responseView.setText(errorMessage);
        }

        // Every request type ends here, so each method that disables a button relies on this to
        // enable it again.
        this.queryButton.setEnabled(true);
        this.confirmButton.setEnabled(true);
        this.activeButton.setEnabled(true);
        this.billBalanceButton.setEnabled(true);
        this.checkSolfaButton.setEnabled(true);
    }

    /**
     * Rebuilds the spinner and the three parallel arrays from the offer catalogue. For n offers
     * the arrays have n+1 slots, slot 0 being the placeholder. Each label is "name / price", for
     * example two offers give three entries with keys "0", key1 and key2.
     */
    public void fillOffersSpinner(ArrayList<HashMap<String, String>> mylist) {

        bagaKeys = new String[mylist.size() + 1];
        bagaNames = new String[mylist.size() + 1];
        bagaPrices = new String[mylist.size() + 1];

        bagaKeys[0] = "0";
        bagaNames[0] = "اختر الباقة";
        bagaPrices[0] = "0";

        if (mylist.size() > 0) {

            int index = 1;
            for (int i = 0; i < mylist.size(); i++) {
                HashMap<String, String> hashMap = mylist.get(i);

                String bagaKey = hashMap.get("baga_key");
                String bagaName = hashMap.get("baga_arname");
                String bagaPrice = hashMap.get("baga_price");

                bagaName = bagaName + " / " + bagaPrice;

                bagaNames[index] = bagaName;
                bagaKeys[index] = bagaKey;
                bagaPrices[index] = hashMap.get("baga_price");

                index++;
            }
        }

        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, bagaNames);

        this.offersSpinner.setAdapter(adapter);
        offersSpinner.setVisibility(View.VISIBLE);
        // Choosing a real offer recomputes totalAmount from its price string, adds 120 if the
        // solfa box is checked, writes the amount into the note and the amount field, and reveals
        // the payment controls. Choosing the placeholder at index 0 changes nothing.
        this.offersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int index,
                                       long arg3) {
                if (index == 0) return;
                // The stored price must parse as a double. String.valueOf then writes it with a
                // decimal part, for example "500.0".
                totalAmount = Double.parseDouble(bagaPrices[index]);
                //check for solfa
                if (solfaCheckBox.isChecked()) {
                    totalAmount = totalAmount + 120;
                }
                priceNoteView.setText("سيتم تسديد الرقم بملغ:" + totalAmount + ". يمكنك تعديل المبلغ!");
                amountInput.setText(String.valueOf(totalAmount));

                priceNoteView.setVisibility(View.VISIBLE);
                solfaCheckBox.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                amountInput.setVisibility(View.VISIBLE);
                activeButton.setVisibility(View.VISIBLE);
                billBalanceButton.setVisibility(View.VISIBLE);
                checkSolfaButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Recomputes the total from the currently selected offer whenever the solfa box is clicked. At
     * index 0 the placeholder price "0" gives 0.0, or 120.0 when checked.
     */
    public void clickSolfa(View view) {
        int index = this.offersSpinner.getSelectedItemPosition();
        totalAmount = Double.parseDouble(bagaPrices[index]);
        //check for solfa
        if (this.solfaCheckBox.isChecked()) {
            totalAmount = totalAmount + 120;
        }
        this.priceNoteView.setText("سيتم تسديد الرقم بملغ:" + totalAmount + ". يمكنك تعديل المبلغ!");
        this.amountInput.setText(String.valueOf(totalAmount));
    }

    /**
     * Pays for the selected offer after a confirmation dialog. The number and the offer choice are
     * validated, but the amount is sent exactly as typed in amountInput.
     */
    public void paidOffer(View view) {
        String mobno = this.numberInput.getText().toString();
        String amount = this.amountInput.getText().toString();
        String offerKey = "";

        //get selected offer
        int index = this.offersSpinner.getSelectedItemPosition();
        // The spinner position indexes the parallel arrays, so the key, name and price always
        // refer to the same offer.
        offerKey = this.bagaKeys[index];

        if (mobno.equals("") || !AppUtils.isNumber(mobno) || mobno.length() != 9) {
            this.responseView.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }

        //check for select offer
        if (offerKey.equals("0") || offerKey.equals("")) {
            this.responseView.setText("من فضلك اختر الباقة المطلوبة");
            return;
        }

        String offerName = "" + this.bagaNames[index];

        String texMsg = "سيتم تسديد الرقم:" + mobno + ". بمبلغ: " + amount + "\n";
        String nameTel = AppUtils.getContactName(mobno, this.lastContactName, this);
        // Uses the looked-up contact name, or falls back to lastContactName when the lookup is
        // empty and a previous name exists.
        texMsg += (nameTel.isEmpty() && !this.lastContactName.isEmpty()) ? this.lastContactName : nameTel;
        texMsg += "\nهل توافق؟";

        //confirm before call api

        final String finalAmount = amount;
        final String finalMobno = mobno;
        final String finalOfferKey = offerKey;
        new AlertDialog.Builder(this).setTitle(offerName).setMessage(texMsg).setIcon(R.drawable.ic_warning)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //start
                        confirmButton.setEnabled(false);

                        responseView.setText("جاري التنفيذ...");
                        HashMap<String, String> srparams = new HashMap<String, String>();

                        srparams.put("mobile", finalMobno);
                        srparams.put("amount", finalAmount);
                        srparams.put("offer_key", finalOfferKey);

                        //define request
                        final String[] ajaxrequest = AppUtils.makePair("android/paidOffer", "POST");

                        ServerRequestTask asto = new ServerRequestTask(PaidActivity.this, srparams, null, null, "paidoffer");
                        asto.listener = PaidActivity.this;
                        asto.execute(ajaxrequest);

                    }
                }).setNegativeButton("الغاء", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Sends a "New" package action for the offer selected in the spinner, after checking that it
     * is not the placeholder.
     */
    public void activeOffer(View view) {
        int index = this.offersSpinner.getSelectedItemPosition();
        String offerKey = this.bagaKeys[index];
        if (offerKey.equals("0") || offerKey.equals("")) {
            this.responseView.setText("من فضلك اختر الباقة المطلوبة");
            return;
        }
        this.sendActionBaga("New", offerKey);
    }

    /**
     * Rebuilds the list of the number's current packages. Each row holds a label with name, start
     * and end, plus a row of cancel and renew buttons. Both buttons have width 0 and weight 50, so
     * they split the row in equal halves.
     */
    public void showOffers(ArrayList<HashMap<String, String>> mylist) {

        bagatListLayout.removeAllViews();

        LinearLayout.LayoutParams btparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams btparams2 = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        btparams2.weight = 50;

        for (HashMap<String, String> hashMap : mylist) {
            String offerId = hashMap.get("offerId");
            String name = hashMap.get("offerName");
            String start = hashMap.get("offerStartDate");
            String end = hashMap.get("offerEndDate");

            // The dates are passed through formatTimestamp before display.
            start = formatTimestamp(start);
            end = formatTimestamp(end);

            //make layout of offer
            LinearLayout offerList = new LinearLayout(this);
            offerList.setOrientation(LinearLayout.VERTICAL);

            TextView nameOffer = new TextView(this);
            Button btnCancel = new Button(this);
            Button btnRenew = new Button(this);
            LinearLayout boxButtons = new LinearLayout(this);
            boxButtons.setOrientation(LinearLayout.HORIZONTAL);
            boxButtons.setLayoutParams(btparams);

            btnCancel.setLayoutParams(btparams2);
            btnRenew.setLayoutParams(btparams2);

            btnCancel.setTextColor(Color.parseColor("#e20b4a"));
            btnRenew.setTextColor(Color.parseColor("#1b5e72"));

            nameOffer.setText(name + "/ start date:" + start + "/ end date: " + end);

            btnCancel.setTag(offerId);

            btnCancel.setText("الغاء");
            btnRenew.setText("تجديد");

            boxButtons.addView(btnCancel);
            boxButtons.addView(btnRenew);

            offerList.addView(nameOffer);
            offerList.addView(boxButtons);


            offerList.setBackgroundResource(R.drawable.bordershape);

            // The final copy lets the button listeners record which row they belong to.
            final LinearLayout finalOfferList = offerList;

// Cancel
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String tag = offerId;

                    if (tag != null) {
                        String actionType = "Remove";
                        sendActionBaga(actionType, tag);

                        pendingOfferKey = tag;
                        selectedOfferLayout = finalOfferList;
                    } else {
                        responseView.setText("خطاء");
                    }

                }
            });

            //Renew
            btnRenew.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String tag = offerId;

                    if (tag != null) {
                        String actionType = "Renew";
                        sendActionBaga(actionType, tag);

                        pendingOfferKey = tag;
                        selectedOfferLayout = finalOfferList;
                    } else {
                        responseView.setText("خطاء");
                    }

                }
            });

            bagatListLayout.addView(offerList);
        }

        // Clears any loading text once the rows are built.
        this.responseView.setText("");

    }

    /**
     * Inserts separators into a compact digit string: "-" after indices 3 and 5, a space after 7,
     * and ":" after 9 and 11. Trace: "12345678901234" becomes "1234-56-78 90:12:34". An empty
     * input gives an empty result.
     */
    public String formatTimestamp(String timestamp) {
        String formatedTimestamp = "";
        if (!timestamp.equals("")) {
            char[] charsTimeStamp = timestamp.toCharArray();
            for (int ch = 0; ch < charsTimeStamp.length; ch++) {
                String s = String.valueOf(charsTimeStamp[ch]);
                if (ch == 3 || ch == 5) s += "-";
                if (ch == 7) s += " ";
                if (ch == 9 || ch == 11) s += ":";
                formatedTimestamp += s;
            }
        }

        return formatedTimestamp;
    }

    /**
     * Shared sender for New, Remove and Renew package actions. It validates the number, disables
     * activeButton until the reply, and posts action, bagakey and mobile as an "actionbaga"
     * request.
     */
    public void sendActionBaga(String actionType, String offerKey) {
        String mobno = this.numberInput.getText().toString();

        if (mobno.equals("") || !AppUtils.isNumber(mobno) || mobno.length() != 9) {
            this.responseView.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }

        this.responseView.setText("جاري تنفيذ العملية...");
        this.activeButton.setEnabled(false);

        HashMap<String, String> srparams = new HashMap<String, String>();

        srparams.put("action", actionType);
        srparams.put("bagakey", offerKey);
        srparams.put("mobile", mobno);

        //define request
        final String[] ajaxrequest = AppUtils.makePair("android/actionBaga", "POST");

        ServerRequestTask asto = new ServerRequestTask(this, srparams, null, null, "actionbaga");
        asto.listener = this;
        asto.execute(ajaxrequest);

    }

    /**
     * Bills a typed amount to the number through the server after confirmation. The amount must
     * pass AppUtils.isNumber and must not be the exact text "0".
     */
    public void billBalance(View view) {
        String mobno = this.numberInput.getText().toString();
        String amount = this.amountInput.getText().toString();

        if (mobno.equals("") || !AppUtils.isNumber(mobno) || mobno.length() != 9) {
            this.responseView.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }

        //check for amount
        if (!AppUtils.isNumber(amount) || amount.equals("0")) {
            this.responseView.setText("المبلغ غير صحيح");
            return;
        }

        String nameTel = AppUtils.getContactName(mobno, this.lastContactName, this);
        // The same name fallback as in paidOffer, shown in the confirmation text.
        nameTel = (nameTel.isEmpty() && !this.lastContactName.isEmpty()) ? this.lastContactName : nameTel;

        String message = "سيتم تسديد الرقم:" + mobno + ". بمبلغ: " + amount + "\n" + nameTel + "\nهل توافق؟";

        //confirm before call api
        final String finalAmount = amount;
        final String finalMobno = mobno;
        new AlertDialog.Builder(this).setTitle("تسديد رصيد يمن موبايل").setMessage(message).setIcon(R.drawable.ic_warning).setIcon(R.drawable.ic_warning)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //start
                        responseView.setText("جاري التحميل...");
                        // Disabled until onResponse handles the billbalance reply.
                        billBalanceButton.setEnabled(false);

                        HashMap<String, String> srparams = new HashMap<String, String>();

                        srparams.put("mobile", finalMobno);
                        srparams.put("amount", finalAmount);

                        //define request
                        final String[] ajaxrequest = AppUtils.makePair("android/billBalance", "POST");

                        ServerRequestTask asto = new ServerRequestTask(PaidActivity.this, srparams, null, null, "billbalance");
                        asto.listener = PaidActivity.this;
                        asto.execute(ajaxrequest);

                    }
                }).setNegativeButton("الغاء", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Same validation and confirmation as billBalance, but sends the order by SMS through
     * SmsSender. No reply reaches onResponse, so no button is disabled.
     */
    public void billBalanceSms(View view) {
        String mobno = this.numberInput.getText().toString();
        String amount = this.amountInput.getText().toString();

        if (mobno.equals("") || !AppUtils.isNumber(mobno) || mobno.length() != 9) {
            this.responseView.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }

        if (!AppUtils.isNumber(amount) || amount.equals("0")) {
            this.responseView.setText("المبلغ غير صحيح");
            return;
        }

        final String finalAmount = amount;
        final String finalMobno = mobno;

        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.app_name))
                .setMessage("سيتم تسديد مبلغ: " + amount + "  ريال من رصيدك! للرقم " + mobno + " هل توافق؟ ")
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        long now = System.currentTimeMillis();
                        // Current Unix time in whole seconds, used both in the hash and in the
                        // message.
                        final String uiTimestamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(now));

                        Map<?, ?> user = AppUtils.getClientInfo(PaidActivity.this);

                        // MD5 of the timestamp, the stored client token and the mobile number,
                        // concatenated in that order.
                        String tokenMD5 = AppUtils.md5(uiTimestamp + (String) user.get("token") + finalMobno);
                        // The SMS body starts with "#L" and joins these fields with "@": hash,
                        // timestamp, mobile, amount, then the fixed values "0" and "Y".
                        final String uiSender = "#L@" + tokenMD5 + "@" + uiTimestamp + "@" + finalMobno + "@" + finalAmount + "@0@Y";

                        SmsSender smsSender = new SmsSender();

                        Toast.makeText(PaidActivity.this, "جاري التنفيذ", Toast.LENGTH_SHORT).show();

                        smsSender.sendSms(PaidActivity.this, uiSender);
                    }
                }).setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    /**
     * Validates the number, disables checkSolfaButton, and sends "checksolfa". The reply may tick
     * the solfa box and raise the total in onResponse.
     */
    public void checkSolfa(View view) {
        String mobno = this.numberInput.getText().toString();

        if (mobno.equals("") || !AppUtils.isNumber(mobno) || mobno.length() != 9) {
            this.responseView.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }

        this.responseView.setText("جاري التحميل...");
        this.checkSolfaButton.setEnabled(false);

        HashMap<String, String> srparams = new HashMap<String, String>();

        srparams.put("mobile", mobno);

        //define request
        final String[] ajaxrequest = AppUtils.makePair("android/checkSolfa", "POST");

        ServerRequestTask asto = new ServerRequestTask(this, srparams, null, null, "checksolfa");
        asto.listener = this;
        asto.execute(ajaxrequest);
    }

    /**
     * Opens the phone-number picker only if AppUtils.checkContactsPermission passes. Picking from
     * the Phone content URI is what gives the result row the NUMBER column read in
     * onActivityResult.
     */
    public void selectContactNumber(View view) {

        //check contacts permission
        if (!AppUtils.checkContactsPermission(this)) return;

        //pick contact from phone
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(i, contactRequestCode);
    }

    /**
     * Reloads the balance with the isserver flag set to "1" for this one request.
     */
    public void refreshMyData() {
        this.isServer = "1";
        this.loadBalance();
    }
}
