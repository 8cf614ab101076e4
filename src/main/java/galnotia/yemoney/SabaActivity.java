/*
 * Runs a screen that pays or queries a bill for a mobile number through a server and shows the
 * user's balance. The bill and query buttons read the amount and number fields, and sendRequest
 * posts them through ServerRequestTask. Every server reply comes back to onResponse, which
 * branches on the type tag to update the result text, the balance, the contact name label or the
 * radio group of units. onResponse stores lastArgs, which showUnits then reads. serverFlag is set
 * by refreshMyData and used up by the next fetchBalance. onCreate binds every view before any
 * request is sent.
 */
package galnotia.yemoney;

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
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.network.ServerRequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SabaActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Extra arguments of the most recent response. When the first one is "0", balance results are
     * saved and unit lists are written to the local database.
     */
    private String[] lastArgs;
    /**
     * Sent as "isserver" with the next balance fetch and then reset to "0", so a "1" from
     * refreshMyData affects exactly one request.
     */
    private String serverFlag = "0";
    private LocalDatabase db;

    private RadioGroup rgUnits;
    public TextView txResult;
    public EditText txTelNumber;
    public EditText txBill;
    public Button btnQuery;
    public TextView txtBalance;
    public Button btnBill;

    public TextView txtNameTel;

    /**
     * Request code for the contact picker. onActivityResult reads the returned data only when this
     * code matches.
     */
    public static int REQUEST_PICK_CONTACT = 409;
    /**
     * Last resolved contact name. It is passed back into AppUtils.getContactName with the typed
     * number on each name lookup.
     */
    String lastName = "";
    /**
     * Both "bill" and "query" send the same four form fields taken from the current field text,
     * and both are tagged "saba". Their replies are therefore handled by the same branch of
     * onResponse.
     */
    public void sendRequest(String task, String unit) {
        String bill = txBill.getText().toString();
        String numberTel = txTelNumber.getText().toString();
        HashMap<String, String> data = new HashMap<>();
        data.put("action", task);
        data.put("mobile", numberTel);
        data.put("amount", bill);
        data.put("num", unit);
        String[] url = AppUtils.makePair("android/saba", "POST");
        ServerRequestTask req = new ServerRequestTask(this, data, null, null, "saba");
        req.listener = this;
        // On Honeycomb and later the task goes to the thread pool, so it can run alongside other
        // tasks such as the balance fetch instead of waiting behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
    }
    @Override
    public void onResponse(String result, String type,  String... lastArgs) {
        // Stored before any branching, so showUnits, which is called further down, sees the
        // arguments of this same response.
        this.lastArgs=lastArgs;
        // Name lookups return early and never touch the buttons or the result text.
        if (type.equals("getnametel")) {
            String contactName = "";
            try {
                JSONObject json = (new JSONObject(result));
                String mname = json.getString("Name");
                // A server name containing "!" counts as no name, and the locally resolved contact
                // name is used instead. An empty local result clears the label.
                if (!mname.contains("!")) { contactName=mname; txtNameTel.setText(mname); } else { contactName = AppUtils.getContactName(txTelNumber.getText().toString().trim(),lastName,SabaActivity.this) ;
                    if (!contactName.isEmpty()) { txtNameTel.setText(contactName); } else{txtNameTel.setText("");contactName=""; }
                }
                lastName=contactName;
            } catch (Exception ex) { contactName = AppUtils.getContactName(txTelNumber.getText().toString().trim(),lastName,SabaActivity.this) ;
                if (!contactName.isEmpty()) { txtNameTel.setText(contactName); } else{txtNameTel.setText("");contactName=""; }
                lastName=contactName;}
return; }

        String error = "";
        try {
            JSONObject json = new JSONObject(result);
            // Both "success" and "error" must be present. If either is missing, getString throws
            // and the catch replaces the message with a generic read error.
            String success = json.getString("success");
            error = json.getString("error");

            // Only an empty error string counts as success. Any other text is shown in txResult
            // after the branches.
            if (error.isEmpty()) {

                if (type.equals("saba")) {
                    txResult.setText(success);
                    // The balance view is updated only when "userbalance" is present and
                    // non-empty.
                    if (json.has("userbalance")){
                        String userbalance = json.getString("userbalance");
                        if (!userbalance.equals("")) {
                            AppUtils.showBalance(this,userbalance,txtBalance);
                        }
                    }
                }
                if (type.equals("getsaba")) {
                    // Each object in "data" is flattened into a string map, with every value
                    // converted through toString, so numbers arrive as text.
                    JSONArray jarray = json.getJSONArray("data");

                    ArrayList<HashMap<String, String>> objList = new ArrayList<HashMap<String, String>>();
                    for (int index = 0; index < jarray.length(); index++) {
                        JSONObject obj = jarray.getJSONObject(index);
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iter = obj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            // A key whose value cannot be read is skipped, and the rest of that
                            // object's keys are still copied.
                            try {
                                Object value = obj.get(key);
                                map.put(key, value.toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        objList.add(map);
                    }
                    showUnits(objList);
                }
                if (type.equals("getbalance")) {
                    txtBalance.setText(success);
                    // The raw reply is cached only when the first extra argument is "0". With no
                    // arguments nothing is saved.
                    if (lastArgs != null) {
                        if  (lastArgs[0].equals("0"))  AppUtils.saveValue(this,type,result);
                    }
                }
            }
        } catch (Exception ex) {
            error = "خطأ اثناء قراءة البيانات";
        }


        if (!error.isEmpty()) {
            txResult.setText(error);
        }
        // Re-enabled after every non-name response, including parse failures, so a failed request
        // does not leave the buttons disabled.
        btnBill.setEnabled(true);
        btnQuery.setEnabled(true);
    }

    /**
     * When the list is non-empty and the first extra argument is "0", the rows replace the stored
     * unit rows. The radio group is then rebuilt from the list. Each item needs a "saba_id" that
     * parses as an int, because it becomes the button's view id. For example, {saba_id:"7",
     * saba_unit:"100", saba_price:"150"} gives a button with id 7, text "100-150YER" and tag
     * "150YER".
     */
    public void showUnits(ArrayList<HashMap<String, String>> objList) {
        if (objList.size() > 0) {
            if (lastArgs != null) {

                if (lastArgs[0].equals("0")) {
                    db.replaceRows(db.sabaAction, objList);
                    db.close();
                }
            }
        }
        // Cleared first so that a repeated response replaces the buttons instead of appending to
        // them.
        rgUnits.removeAllViews();
        for (HashMap<String, String> map : objList) {
            String id = map.get("saba_id");
            String key = map.get("saba_unit");
            String value = map.get("saba_price") + "YER";
            RadioButton rbnew = new RadioButton(this);
            rbnew.setText(key + "-" + value);
            rbnew.setTag(value);
            rbnew.setId(Integer.parseInt(id));
            rgUnits.addView(rbnew);
        }
    }
    /**
     * Checks the amount, then the number, and stops with an alert at the first empty one. Only the
     * confirm button of the dialog sends the request, and it disables the bill button until
     * onResponse re-enables it.
     */
    public void bill(View view) {

        String bill = txBill.getText().toString();
        String  numberTel=txTelNumber.getText().toString();
        if (bill.equals("")) {
            AppUtils.showAlert(this, "خطأ", "من فضلك اكتب المبلغ  !");
            return;
        }
        if (numberTel.isEmpty()) {
            AppUtils.showAlert(this,"خطأ","اكتب رقم الهاتف من فضلك!");
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("تسديد سبأفون")
                .setMessage("سيتم تسديد مبلغ: " + bill + " ريال من رصيدك! هل توافق؟")
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        btnBill.setEnabled(false);
                        txResult.setText("جاري التنفيذ...");
                        sendRequest("bill", "");
                    }
                }).setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Hides the keyboard when a touch release or move lands outside the focused text field; web
     * views are excluded. The event is always passed on to super, so the touch still reaches its
     * target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();

        if (v instanceof EditText) {
            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) &&
                    (!v.getClass().getName().startsWith("android.webkit.")) ) {
                int scrcoords[] = new int[2];
                v.getLocationOnScreen(scrcoords);
                // Converts the raw screen point into the field's parent coordinates. For example,
                // a field with left 20 drawn at screen x 50, touched at raw x 40, gives x = 40 +
                // 20 - 50 = 10. Since 10 is less than 20, the touch is outside and the keyboard is
                // hidden.
                float x = event.getRawX() + v.getLeft() - scrcoords[0];
                float y = event.getRawY() + v.getTop() - scrcoords[1];

                if (x < v.getLeft() || x > v.getRight() || y < v.getTop()
                        || y > v.getBottom())
                    AppUtils.hideKeyboard(this);
            }
        }

        boolean ret = super.dispatchTouchEvent(event);

        return ret;
    }

    /**
     * Posts the current serverFlag and its reply is handled under "getbalance". The flag is reset
     * before sending, so a later call sends "0" unless refreshMyData sets it again.
     */
    public void fetchBalance() {
        HashMap<String, String> data = new HashMap<>();
        data.put("isserver", serverFlag);
        serverFlag = "0";
        String[] url = AppUtils.makePair("android/getBalance", "POST");
        ServerRequestTask req = new ServerRequestTask(this, data, null, null, "getbalance");
        req.listener = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (resultCode == RESULT_OK && reqCode == REQUEST_PICK_CONTACT) {
            Uri contactData = data.getData();
            Cursor c = managedQuery(contactData, null, null, null, null);
            c.moveToFirst();

            int phoneIndex =
                    c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
            // Removes dashes, parentheses, spaces and the "+967" and "00967" strings wherever they
            // occur in the number. For example, "+967 (77) 1-23" becomes "77123".
            String num = c.getString(phoneIndex).replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967",
                    "").replace(" ", "");
            txTelNumber.setText(num);
            String name =c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            txtNameTel.setText(name);
            // Keeps the picked display name as the fallback for later name lookups.
            lastName=name;
        }
    }
    /**
     * Sets the flag first because fetchBalance reads it and then resets it.
     */
    public void refreshMyData() {
        serverFlag = "1";
        fetchBalance();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saba);

        // Database handle that showUnits uses to store unit lists.
        db = new LocalDatabase(this);

        setTitle("سبأفون");
        AppUtils.setupSyncActionBar(this,"سبأفون","saba");

        txResult = (TextView) findViewById(R.id.txtresult);
        txTelNumber = (EditText) findViewById(R.id.numbertel);
        txBill = (EditText) findViewById(R.id.amount);
        btnQuery = (Button) findViewById(R.id.btnquery);
        btnBill = (Button) findViewById(R.id.btnbill);
        txtBalance = (TextView) findViewById(R.id.txtbalance);
        rgUnits = (RadioGroup) findViewById(R.id.radiounits);
        txtNameTel = (TextView) findViewById(R.id.txtnametel);


        txTelNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                int len =  txTelNumber.getText().toString().trim().length();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The balance is requested once when the screen is created.
        fetchBalance();

    }
    /**
     * Picks from the phone-number table, so the returned row has the NUMBER and DISPLAY_NAME
     * columns that onActivityResult reads.
     */
    public void selectContactNumber(View v) {
        Intent contactPicker = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPicker, REQUEST_PICK_CONTACT);
    }
    /**
     * Only the number is required here. The amount field is still sent as whatever text it holds,
     * possibly empty.
     */
    public void query(View view) {

        if (txTelNumber.getText().toString().isEmpty()) {
            AppUtils.showAlert(this,"خطأ","اكتب رقم الهاتف من فضلك!");
            return;
        }

        btnQuery.setEnabled(false);
        txResult.setText("جاري التنفيذ...");
        sendRequest("query", "");
    }

}
