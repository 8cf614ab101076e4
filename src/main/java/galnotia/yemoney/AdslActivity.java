/*
 * Drives a screen that pays or queries landline phone and ADSL internet bills against the user's
 * balance. onCreate binds the views and wires a phone-field watcher that looks up a subscriber
 * name once eight characters are typed. It then starts two background requests, one for the ADSL
 * package list and one for the balance. The button handlers validate the amount, phone number and
 * chosen type, then either post a "bill" or "query" request through ServerRequestTask or compose a
 * payment SMS for SmsSender. Every server reply comes back to onResponse, which dispatches on the
 * task's action tag. serverFlag is shared by both loaders, and each one resets it to "0" right
 * after reading it.
 */
package galnotia.yemoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.SmsSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdslActivity extends AppCompatActivity implements ResponseListener{
    public TextView resultView;
    public EditText phoneInput;
    public EditText amountInput;
    public Button queryButton;
    public Button billButton;
    public RadioButton adslRadio;
    public RadioButton localRadio;
    public TextView balanceView;
    public TextView nameView;
    /**
     * Request code passed to startActivityForResult in selectContactNumber and matched again in
     * onActivityResult.
     */
    public static int contactRequestCode = 409;
    /**
     * Holds the varargs of the latest onResponse call; populateSpinner and the getbalance branch
     * cache data locally only when the first element is "0".
     */
    private String[] extraArgs;
    private Spinner linerSpinner;
    private LocalDatabase dbHelper;
    /**
     * Sent as the "isserver" parameter by the next loadBalance or loadAdslLiner call and reset to
     * "0" immediately, so only one request carries the "1" set by refreshMyData.
     */
    private String serverFlag = "0";

    private boolean isAllowed() {
        return true;
    }

    /**
     * Sends the raw text of the amount and phone fields with numType ("5" for ADSL, "4" for
     * landline, per the callers); the amount is not checked here, so a query may send an empty
     * amount. The task is tagged "post", so both bill and query replies reach the post branch of
     * onResponse.
     */
    public void sendRequest(String action, String numType) {
        String amount = amountInput.getText().toString();
        String mobile = phoneInput.getText().toString();

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", action);
        data.put("mobile", mobile);
        data.put("amount", amount);
        data.put("numtype", numType);

        String[] url = AppUtils.makePair("android/post", "POST");
        ServerRequestTask request = new ServerRequestTask(AdslActivity.this, data, null, null, "post");
        request.listener = this;
        // From Honeycomb on, execute() runs tasks one at a time, so the thread-pool executor is
        // chosen to let this request run alongside the other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        else
            request.execute(url);
    }

    /**
     * Last known subscriber name, set from a server lookup or the contact picker and passed back
     * into AppUtils.getContactName.
     */
    String contactName = "";

    /**
     * Receives every reply started by this screen, with action being the tag given to the task.
     * The getnametel branch returns early, so it never changes the result text or the buttons.
     * Other replies must be JSON holding both "success" and "error". A missing key throws, and the
     * catch swaps in a read-error message.
     */
    @Override
    public void onResponse(String response, String action, String... args) {
        String error = "";
        extraArgs = args;
        if (action.equals("getnametel")) {
            String name;
            try {
                JSONObject jsonresult = new JSONObject(response);
                name = jsonresult.getString("Name");
                // A name containing "!" is treated as no match, so the label falls back to
                // AppUtils.getContactName for the typed number; an empty fallback clears both the
                // label and contactName.
                if (!name.contains("!")) {
                    nameView.setText(name);
                    contactName = name;
                } else {
                    name = AppUtils.getContactName(phoneInput.getText().toString().trim(), contactName , AdslActivity.this);
                    if (!name.isEmpty()) {
                        nameView.setText(name);
                        contactName = name;
                    } else {
                        nameView.setText("");
                        contactName = "";
                    }
                }
            } catch (Exception e) {
                // Same fallback when the reply is not JSON or has no "Name" key.
                name = AppUtils.getContactName(phoneInput.getText().toString().trim(), contactName, AdslActivity.this);
                if (!name.isEmpty()) {
                    nameView.setText(name);
                    contactName = name;
                } else {
                    nameView.setText("");
                    contactName = "";
                }
            }
            return;
        } else {
            try {
                JSONObject json = new JSONObject(response);
                String message = json.getString("success");
                error = json.getString("error");
                // The data branches run only when the server's error text is empty, while the
                // isinsert check below runs either way.
                if (error.isEmpty()) {
                    if (action.equals("getadslwliner")) {
                        JSONArray dataarray = json.getJSONArray("data");
                        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

                        // Flattens each array element into a string map, so numbers become text:
                        // {"id":3,"unit_price":5000} becomes {"id":"3","unit_price":"5000"}.
                        for (int i = 0; i < dataarray.length(); i++) {
                            JSONObject jsondata = dataarray.getJSONObject(i);
                            HashMap<String, String> data = new HashMap<String, String>();
                            Iterator<String> keys = jsondata.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                try {
                                    data.put(key, jsondata.get(key).toString());
                                } catch (JSONException e) {
                                    // Something went wrong!
                                }
                            }
                            list.add(data);
                        }
                        populateSpinner(list);
                    }
                    if (action.equals("post")) {
                        resultView.setText(message);
                        if (json.has("userbalance")) {
                            String balance = json.getString("userbalance");
                            if (!balance.equals(""))
                                AppUtils.showBalance(this, balance, balanceView);
                        }
                        if (json.has("bagaprice")) {
                            // A bagaprice of "0" leaves the amount field alone; any other value
                            // overwrites what the user typed.
                            if (json.get("bagaprice") != null && !json.get("bagaprice").toString().equals("0")) {
                                amountInput.setText(json.get("bagaprice").toString());
                            }
                        }
                    }
                    if (action.equals("getbalance")) {
                        balanceView.setText(message);
                        if (extraArgs != null && extraArgs[0].equals("0")) {
                            AppUtils.saveValue(this, action, response);
                        }
                    }
                }
                // Checked even when error is non-empty; an isinsert of "1" stores "1" under the
                // key "dataisserver".
                if (json.has("isinsert")) {
                    if (json.getString("isinsert").equals("1")) {
                        AppUtils.saveValue(this, "dataisserver", "1");
                    }
                }
            } catch (Exception e) {
                // This read-error message replaces any server error and is shown in resultView
                // below.
                error = "خطأ اثناء قراءة البيانات";
            }
        }
        if (!error.isEmpty())
            resultView.setText(error);

        // Both buttons are re-enabled after every reply except name lookups, including balance and
        // package-list loads.
        billButton.setEnabled(true);
        queryButton.setEnabled(true);
    }

    /**
     * Runs synchronously inside onResponse, so extraArgs still belongs to the reply being handled.
     * A non-empty list is cached under adslWlinerAction only when that reply's first argument is
     * "0". An empty list still rebuilds the spinner, leaving just the placeholder at position 0.
     */
    public void populateSpinner(ArrayList<HashMap<String, String>> list) {
        if (list.size() > 0 && extraArgs != null && extraArgs[0].equals("0")) {
            dbHelper.replaceRows(dbHelper.adslWlinerAction, list);
            dbHelper.close();
        }

        ArrayList<String> spinnerList = new ArrayList<String>();
        spinnerList.add("اختر الفئة");
        for (HashMap<String, String> map : list) {
            String id = map.get("id");
            String unit_name = map.get("unit_name");
            // Example: unit_name "Basic" and unit_price "3000" give the entry "Basic-3000YER"; a
            // missing price yields "nullYER".
            String unit_price = map.get("unit_price") + "YER";
            spinnerList.add(unit_name + "-" + unit_price);
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, AppUtils.toStringArray(spinnerList));
        // attaching data adapter to spinner
        linerSpinner.setAdapter(dataAdapter);

        // Replaces any listener from an earlier call, so only one listener fills the amount field.
        linerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                String linerValue = linerSpinner.getSelectedItem().toString();
                // The placeholder has no "-", so selecting it leaves the amount unchanged. For
                // "Basic-3000YER", the text after the last "-" is "3000YER", which becomes "3000".
                // Splitting on the last "-" keeps hyphenated unit names parseable.
                if (linerValue.contains("-")) {
                    try {
                        String amount = linerValue.substring(linerValue.lastIndexOf("-") + 1).replace("YER", "");
                        amountInput.setText(amount);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Checks in order that an amount is present, that it is numeric, that a type is chosen and
     * that a phone number is present, and the first failure is shown as an alert. On success it
     * asks for confirmation, and only the positive button disables billButton and sends the bill;
     * onResponse re-enables the button.
     */
    public void bill(View v) {
        String amount = amountInput.getText().toString();
        String mobile = phoneInput.getText().toString();
        String msg = "";
        if (amount.isEmpty()) {
            msg = "من فضلك اكتب المبلغ !";
        } else if (!AppUtils.isNumber(amount)) {
            msg = "المبلغ غير صحيح!";
        } else if (!adslRadio.isChecked() && !localRadio.isChecked()) {
            msg = "اختر من فضلك النوع!";
        } else if (!mobile.isEmpty()) {

            String numtype = "";
            String title = "";
            if (adslRadio.isChecked()) {
                title = "تسديد الانترنت الارضي ADSL";
                // ADSL maps to numtype "5" and landline to "4", the same codes query uses.
                numtype = "5";
            } else {
                title = "تسديد الهاتف الثابت";
                numtype = "4";
            }
            // Copied into a final local so the anonymous click listener can read it.
            final String finalNumtype = numtype;
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage("سيتم تسديد مبلغ: " + amount + " ريال من رصيدك! هل توافق؟")
                    .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            billButton.setEnabled(false);
                            resultView.setText("جاري التنفيذ...");
                            sendRequest("bill", finalNumtype);
                        }
                    })
                    .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            // Returning here skips the error alert, because msg is still empty on this path.
            return;
        } else {
            msg = "اكتب رقم الهاتف من فضلك!";
        }

        AppUtils.showAlert(this, "خطأ", msg);
    }

    /**
     * Runs the same validation as bill but sends the payment as an SMS. No server request is made
     * and no button is disabled, so onResponse is not involved.
     */
    public void billWithSms(View v) {
        if (!isAllowed()) {
            AppUtils.showAlert(this, "الاذونات", "يجب اتاحة الاذونات المطلوبة للتطبيق");
            return;
        }
        String amount = amountInput.getText().toString();
        String mobile = phoneInput.getText().toString();
        String msg = "";
        if (amount.isEmpty()) {
            msg = "من فضلك اكتب المبلغ !";
        } else if (!AppUtils.isNumber(amount)) {
            msg = "المبلغ غير صحيح!";
        } else if (!adslRadio.isChecked() && !localRadio.isChecked()) {
            msg = "اختر من فضلك النوع!";
        } else if (!mobile.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage("سيتم تسديد مبلغ: " + amount + "  ريال من رصيدك! للرقم " + mobile + " هل توافق؟ ")
                    .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            long currenttime = System.currentTimeMillis();
                            // Whole seconds since the epoch, truncated; for example, 5,250 ms
                            // becomes "5".
                            String timeStamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(currenttime));
                            // The MD5 of timestamp, stored client token and phone number ties the
                            // message to this client, this moment and this number.
                            String passEncoded = AppUtils.md5(timeStamp + AppUtils.getClientInfo(AdslActivity.this).get("token") + mobile);
                            // #L@hash@timestamp@number@amount@0@type
                            String numtype = "";
                            if (adslRadio.isChecked()) {
                                numtype = "A";
                            } else if (localRadio.isChecked()) {
                                numtype = "L";
                            }
                            // Fields follow the format comment above: prefix, hash, timestamp,
                            // number, amount, a literal 0, and the type letter A or L.
                            String smsmsg = "#L@" + passEncoded + "@" + timeStamp + "@" + mobile + "@" + amount + "@0@" + numtype;
                            SmsSender sender = new SmsSender();
                            Toast.makeText(AdslActivity.this, "جاري التنفيذ", Toast.LENGTH_SHORT).show();
                            sender.sendSms(AdslActivity.this, smsmsg);
                        }
                    })
                    .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            return;
        } else {
            msg = "اكتب رقم الهاتف من فضلك!";
        }

        AppUtils.showAlert(this, "خطأ", msg);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();

        // Acts only on touch-up or move events while an EditText has focus; views from the
        // android.webkit package are excluded.
        if (view != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE)
                && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Maps the raw screen point into the focused view's parent coordinates. Example: left
            // 20, on-screen x 50, rawX 10 gives x = 10 + 20 - 50 = -20, which is left of 20, so
            // the touch counts as outside and the keyboard hides.
            float x = event.getRawX() + view.getLeft() - scrcoords[0];
            float y = event.getRawY() + view.getTop() - scrcoords[1];

            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {
                AppUtils.hideKeyboard(this);
            }
        }

        // The event is always passed on, so the tap still reaches its target after the keyboard
        // hides.
        return super.dispatchTouchEvent(event);
    }

    /**
     * The reply is tagged getbalance; onResponse shows the "success" text in balanceView and
     * caches the raw reply when the first argument is "0".
     */
    public void loadBalance() {

        HashMap<String,String> data = new HashMap<>();
        data.put("isserver", serverFlag);
        serverFlag = "0";
        String[] url = AppUtils.makePair("android/getBalance", "POST");
        ServerRequestTask request = new ServerRequestTask(AdslActivity.this, data, null, null, "getbalance");
        request.listener = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        else
            request.execute(url);
    }

    /**
     * Uses plain execute(), so from Honeycomb on this task queues serially behind other execute()
     * tasks, unlike loadBalance.
     */
    public void loadAdslLiner() {

        HashMap<String,String> data = new HashMap<>();
        data.put("isserver", serverFlag);
        serverFlag = "0";
        String[] url = AppUtils.makePair("android/getAdslwLiner", "POST");
        ServerRequestTask request = new ServerRequestTask(this, data, null, null, "getadslwliner");
        request.listener = this;
        request.execute(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only a successful return from the contact picker started with
        // contactRequestCode.
        if (resultCode == Activity.RESULT_OK
                && requestCode == contactRequestCode) {
            Uri contactData = data.getData();
            Cursor c = managedQuery(contactData, null, null, null, null);

            c.moveToFirst();
            String number = c
                    .getString(c
                            .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Strips dashes, parentheses, spaces and the "+967" or "00967" prefixes. Example:
            // "+967 (1) 234-567" becomes "1234567". Setting the text fires the phone watcher,
            // which looks up a name if eight characters remain.
            number = number.replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967", "").replace(" ", "");
            phoneInput.setText(number);
            String name = c
                    .getString(c
                            .getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
            // The picked display name is shown at once, and a later getnametel reply may overwrite
            // it.
            nameView.setText(name);
            contactName = name;
        }
    }

    /**
     * Binds the views, attaches the phone watcher and the radio listener, and then starts the
     * package-list load before the balance load. Both loads send serverFlag's initial "0", so both
     * replies are eligible for local caching.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adsl);
        setTitle("الهاتف الثابت والنت الارضي");
        AppUtils.setupSyncActionBar(this, "الهاتف الثابت والنت الارضي","adsl");
        resultView = ((TextView) findViewById(R.id.txtresult));
        phoneInput = ((EditText) findViewById(R.id.numbertel));
        amountInput = ((EditText) findViewById(R.id.amount));
        queryButton = (Button) findViewById(R.id.btnquery);
        billButton = ((Button) findViewById(R.id.btnbill));
        adslRadio = ((RadioButton) findViewById(R.id.radioadsl));
        localRadio = ((RadioButton) findViewById(R.id.radiolocal));
        balanceView = (TextView) findViewById(R.id.txtbalance);
        nameView = (TextView) findViewById(R.id.txtnametel);

        phoneInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = phoneInput.getText().toString().trim();
                // Fires exactly when the trimmed text is eight characters long, sending the number
                // as baseUrl in a getnametel GET request. Typing the eighth digit triggers it, and
                // later edits at other lengths do not.
                if (text.length() == 8) {
                    String[] url;
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("baseUrl", "" + text);
                    url = AppUtils.makePair("android/test", "GET");
                    ServerRequestTask request = new ServerRequestTask(AdslActivity.this, data, null, null, "getnametel");
                    request.listener = AdslActivity.this;
                    request.execute(url);
                }

                // Each text change attaches another watcher to the same field, and that watcher
                // hides the soft keyboard whenever the text reaches eight characters.
                final EditText phoneField = (EditText) findViewById(R.id.numbertel);
                InputFilter[] filters = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter(8);
                phoneField.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        if (s.length() == 8) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                });
            }
        });

        linerSpinner = (Spinner) findViewById(R.id.spinadsliner);
        // populateSpinner uses this helper to cache the package list.
        dbHelper = new LocalDatabase(this);
        loadAdslLiner();

        // The package spinner is hidden while landline is chosen and shown otherwise.
        localRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                linerSpinner.setVisibility(localRadio.isChecked() ? View.GONE : View.VISIBLE);
            }
        });

        loadBalance();
    }

    /**
     * Needs only a type and a phone number; the amount is sent as typed. queryButton stays
     * disabled until onResponse handles the reply.
     */
    public void query(View v) {
        String mobile = phoneInput.getText().toString();
        String msg = "";
        if (!adslRadio.isChecked() && !localRadio.isChecked()) {
            msg = "اختر من فضلك النوع!";
        } else if (!mobile.isEmpty()) {
            String numtype = "";
            if (adslRadio.isChecked()) {
                numtype = "5";
            } else {
                numtype = "4";
            }
            queryButton.setEnabled(false);
            resultView.setText("جاري التنفيذ...");
            sendRequest("query", numtype);
            return;
        } else {
            msg = "اكتب رقم الهاتف من فضلك!";
        }

        AppUtils.showAlert(this, "خطأ", msg);
    }

    /**
     * Only loadBalance sees the "1", because it resets the flag right after sending it.
     */
    public void refreshMyData() {
        serverFlag = "1";
        loadBalance();
    }

    /**
     * Returns silently when AppUtils.checkContactsPermission fails. Picking from the phone-number
     * content URI makes the result carry the NUMBER column that onActivityResult reads.
     */
    public void selectContactNumber(View view) {
        if (!AppUtils.checkContactsPermission(this)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, contactRequestCode);
    }
}
