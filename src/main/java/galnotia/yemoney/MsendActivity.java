/*
 * Form for sending a direct money transfer: amount, sender, receiver and receiver mobile are
 * typed, and a currency and a transfer company are picked from spinners filled from the server.
 * onCreate wires the views, then starts the currency, transfer-company and balance requests, whose
 * replies all arrive in onResponse and are dispatched by action tag. Leaving the amount field asks
 * the server for the send commission. send validates the form, confirms with a dialog and posts an
 * "addeditop" request. On success onResponse adds the returned item fields to the static sendData
 * map and either shows a note popup or opens OpsActivity.
 */
package galnotia.yemoney;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsendActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Opened in initViews; showCurrencies and showTransferCompanies close it after replacing
     * cached rows.
     */
    private LocalDatabase db;
    private Spinner currencySpinner, transferSpinner;
    private EditText amountField, receiverNameField, senderNameField, receiverMobileField;
    private TextView balanceText;
    /**
     * Static, so it outlives this activity instance; holds the last confirmed send's fields plus
     * the item values returned by the server.
     */
    public static HashMap<String, String> sendData;
    /**
     * Back the two spinners; spinner position p maps to list index p - 1 because entry 0 is a
     * placeholder.
     */
    private ArrayList<HashMap<String, String>> currencies, transferCompanies;
    /**
     * Sent as "isserver"; every load method reads it and resets it to "0", so a "1" affects only
     * the next request made.
     */
    private String serverFlag = "0";
    /**
     * Extra values from the last onResponse call; when the first one is "0", fetched lists and the
     * balance reply are cached locally.
     */
    private String[] taskArgs;


    /**
     * Shows the note popup and wires its buttons: close dismisses it, copy puts the note on the
     * clipboard, send hands it as plain text to ACTION_SEND, and print opens WebActivity1 on a
     * signed print URL for the record id.
     */
    public void showNoteDialog(final String note, final String transno, final String id) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MsendActivity.this);
        View view = getLayoutInflater().inflate(R.layout.custom_pop_note_sendm, null);
        TextView txtnotepopup = (TextView) view.findViewById(R.id.txtnotepopup);
        builder.setCancelable(true);
        builder.setView(view);
        builder.create();
        txtnotepopup.setText(note);

        // Kept final so the close button's listener can dismiss this dialog.
        final AlertDialog dialog = builder.show();

        Button btnclose = (Button) view.findViewById(R.id.btnclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btncopy = (Button) view.findViewById(R.id.btncopy);
        btncopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) MsendActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The note serves as both the clip label and the clip text.
                    clipboard.setPrimaryClip(ClipData.newPlainText(note, note));
                    Toast.makeText(MsendActivity.this, "\u062a\u0645 \u0627\u0644\u0646\u0633\u062e", Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {
                }
            }
        });

        Button btnsend = (Button) view.findViewById(R.id.btnsend);
        btnsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent whatsappIntent = new Intent();
                whatsappIntent.setAction(Intent.ACTION_SEND);
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, note);
                whatsappIntent.setType("text/plain");
                MsendActivity.this.startActivity(whatsappIntent);
            }
        });

        Button btnprint = (Button) view.findViewById(R.id.btnprint);
        btnprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                String cid = AppUtils.getClientInfo(MsendActivity.this).get("client_id");
                String ctoken = AppUtils.getClientInfo(MsendActivity.this).get("token");
                String anonymousToken = AppUtils.randomString(8);
                // The token is MD5 of the randomString(8) value, the client token and the record
                // id concatenated; e.g. "a1b2c3d4" + "T" + "42" hashes "a1b2c3d4T42". The random
                // part travels as key and the hash as token, so the client token itself is never
                // put in the URL.
                String token = anonymousToken + ctoken + id;
                String key = AppUtils.md5(token);
                String url = AppUtils.serverUrl + "App/printsends?cid=" + cid + "&token=" + key + "&key=" + anonymousToken + "&id=" + id;


                Intent intent = new Intent();
                intent.setClass(MsendActivity.this, WebActivity1.class);
                intent.putExtra("url", url);
                startActivity(intent);

            }
        });
    }

    @Override
    public void onResponse(String response, final String action, final String... params) {
        taskArgs = params;
        // Starts empty so the final toast is skipped when nothing failed.
        String error = "";

        try {
            JSONObject jsonObject = new JSONObject(response);
            final String success = jsonObject.getString("success");
            error = jsonObject.getString("error");

            if (!success.equals("") && error.equals("")) {

                if (action.equals("addeditop")) {
                    try {
                        if (OperationActivity.submitStatusView != null) OperationActivity.submitStatusView.setText(success);

                        // A missing data object throws into the empty inner catch, so clearForm
                        // and the popup are skipped for that reply.
                        JSONObject dataObj = jsonObject.getJSONObject("data");

                        if (dataObj.has("opitem_id"))
                            sendData.put("opitem_id", dataObj.getString("opitem_id").toString());
                        if (dataObj.has("opitem_date_posted"))
                            sendData.put("opitem_date_posted", dataObj.getString("opitem_date_posted").toString());
                        if (dataObj.has("opitem_price"))
                            sendData.put("opitem_price", dataObj.getString("opitem_price").toString());
                        if (dataObj.has("opitem_path_img"))
                            sendData.put("opitem_path_img", dataObj.getString("opitem_path_img").toString());

                        clearForm();

                        String note = getResources().getString(R.string.app_name) + ", " + success + "\n";

                        // With a transno the popup is shown and this screen stays open. Without
                        // one, a toast is shown, MainActivity.lastId is cleared, and OpsActivity
                        // is opened with isserver "1" while this activity finishes.
                        if (jsonObject.has("transno")) {
                            showNoteDialog(note, jsonObject.getString("transno"), jsonObject.getString("inserted_id"));
                        } else {

                            Toast.makeText(MsendActivity.this, "" + success, Toast.LENGTH_SHORT).show();
                            MainActivity.lastId = "";
                            Intent intent = new Intent();
                            intent.putExtra("isserver", "1");
                            intent.setClass(MsendActivity.this, OpsActivity.class);
                            finish();
                            startActivity(intent);

                        }

                        // Checked after either branch, so the balance text is refreshed even when
                        // the activity is finishing.
                        if (jsonObject.has("userbalance")) {
                            String userbalance = jsonObject.getString("userbalance");

                            if (!userbalance.equals("")) {
                                AppUtils.showBalance(MsendActivity.this, userbalance, balanceText);
                            }
                        }


                    } catch (Exception ignored) {
                    }

                }

                if (action.equals("getbalance")) {
                    balanceText.setText(success);

                    // The raw reply is cached under the "getbalance" key only when the first extra
                    // value is "0"; the return skips the remaining action checks.
                    if (taskArgs != null && taskArgs[0].equals("0"))
                        AppUtils.saveValue(MsendActivity.this, action, response);

                    return;
                }

                if (action.equals("getcurrency")) {

                    // Each array element becomes a map from its keys to string values; a value
                    // that fails to read is dropped instead of failing the whole list.
                    JSONArray dataArr = jsonObject.getJSONArray("data");

                    // looping through All Data
                    ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
                    for (int i = 0; i < dataArr.length(); i++) {
                        JSONObject obj = dataArr.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        // adding each child node to HashMap key => value
                        Iterator<String> keysItr = obj.keys();
                        while (keysItr.hasNext()) {
                            String key = keysItr.next();
                            try {
                                String value = obj.get(key).toString();
                                map.put(key, value);

                            } catch (JSONException ignored) {
                            }
                        }
                        dataList.add(map);
                    }

                    showCurrencies(dataList);

                }

                if (action.equals("gettransfers")) {

                    // Built the same way as the currency list above, but handed to
                    // showTransferCompanies.
                    JSONArray dataArr = jsonObject.getJSONArray("data");

                    // looping through All Data
                    ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
                    for (int i = 0; i < dataArr.length(); i++) {
                        JSONObject obj = dataArr.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        // adding each child node to HashMap key => value
                        Iterator<String> keysItr = obj.keys();
                        while (keysItr.hasNext()) {
                            String key = keysItr.next();
                            try {
                                String value = obj.get(key).toString();
                                map.put(key, value);

                            } catch (JSONException ignored) {
                            }
                        }
                        dataList.add(map);
                    }

                    showTransferCompanies(dataList);

                }


            }

            if (action.equals("getprcntsm")) {
                // Shows success and error joined by a space, so whichever one is empty just leaves
                // a blank.
                AppUtils.showAlert(MsendActivity.this, "\u0627\u0631\u0633\u0627\u0644 \u062d\u0648\u0627\u0644\u0629", success + " " + error);
            }


        } catch (Exception e) {
            // Replaces any server error so the toast below reports the parse failure instead.
            error = "\u062e\u0637\u0623 \u0627\u062b\u0646\u0627\u0621 \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a";
            e.printStackTrace();
        }

        if (!error.equals(""))
            Toast.makeText(MsendActivity.this, "" + error, Toast.LENGTH_SHORT).show();

    }

    /**
     * Caches a non-empty list when the first extra value is "0", stores it and builds spinner
     * entries with a placeholder at 0 followed by each curr_name. E.g. two currencies give a
     * three-entry array, and spinner position 2 refers to list index 1. An empty list still yields
     * a spinner holding only the placeholder.
     */
    public void showCurrencies(ArrayList<HashMap<String, String>> dataList) {
        if (dataList.size() > 0) {
            if (taskArgs != null && taskArgs[0].equals("0")) {
                db.replaceRows(db.currencyAction, dataList);
                db.close();
            }
        }

        currencies = dataList;

        String[] spinnerArray = new String[dataList.size() + 1];
        spinnerArray[0] = "\u0627\u062e\u062a\u0631 \u0627\u0644\u0639\u0645\u0644\u0629";
        int i = 1;
        for (HashMap<String, String> map : dataList) {
            String currencyName = map.get("curr_name");
            String price = map.get("price");

            spinnerArray[i] = currencyName;

            i++;
        }

        // Selection of the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(MsendActivity.this, R.layout.support_simple_spinner_dropdown_item, spinnerArray);

        // Apply the adapter to the spinner
        currencySpinner.setAdapter(adapter);
    }


    /**
     * Same scheme as showCurrencies, using transf_name for the labels and the transfers cache
     * action.
     */
    public void showTransferCompanies(ArrayList<HashMap<String, String>> transferCompanies) {
        if (transferCompanies.size() > 0) {
            if (taskArgs != null && taskArgs[0].equals("0")) {
                db.replaceRows(db.transfersAction, transferCompanies);
                db.close();
            }
        }

        this.transferCompanies = transferCompanies;

        String[] spinnerArray = new String[transferCompanies.size() + 1];
        spinnerArray[0] = "\u0627\u062e\u062a\u0631 \u0634\u0631\u0643\u0629 \u0627\u0644\u062d\u0648\u0627\u0644\u0627\u062a";
        int i = 1;
        for (HashMap<String, String> map : transferCompanies) {
            String transf = map.get("transf_name");

            spinnerArray[i] = transf;

            i++;
        }

        // Selection of the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(MsendActivity.this, R.layout.support_simple_spinner_dropdown_item, spinnerArray);

        // Apply the adapter to the spinner
        transferSpinner.setAdapter(adapter);
    }

    /**
     * Must run before any load call, since the replies use db and the spinners it assigns here.
     */
    public void initViews() {

        db = new LocalDatabase(MsendActivity.this);

        balanceText = findViewById(R.id.txtbalance);
        amountField = findViewById(R.id.amount);
        receiverNameField = findViewById(R.id.rcvrname);
        receiverMobileField = findViewById(R.id.rcvrmobile);
        senderNameField = findViewById(R.id.sendername);
        currencySpinner = findViewById(R.id.currency);
        transferSpinner = findViewById(R.id.transfid);

        // once the amount field loses focus, the send commission is requested for the entered amount
        amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // An empty amount triggers no commission request.
                    if (!amountField.getText().toString().equals(""))
                        loadSendPercent();

                }
            }
        });

    }

    /**
     * execute uses AsyncTask's serial executor, so the requests onCreate starts run one after
     * another in call order.
     */
    public void loadBalance() {

        HashMap<String, String> hashMap = new HashMap<>();


        hashMap.put("isserver", serverFlag);

        serverFlag = "0";

        String[] urlCall = AppUtils.makePair("android/getBalance", "POST");

        ServerRequestTask requestTask = new ServerRequestTask(MsendActivity.this, hashMap, null, null, "getbalance");

        requestTask.listener = MsendActivity.this;

        requestTask.execute(urlCall);
    }

    /**
     * Sends the amount text exactly as typed; the reply is shown as an alert by onResponse.
     */
    public void loadSendPercent() {

        HashMap<String, String> hashMap = new HashMap<>();

        String tsum = amountField.getText().toString();

        hashMap.put("isserver", serverFlag);
        hashMap.put("amount", tsum);
        serverFlag = "0";

        String[] urlCall = AppUtils.makePair("android/getPercentSendMoney", "POST");

        ServerRequestTask requestTask = new ServerRequestTask(MsendActivity.this, hashMap, null, null, "getprcntsm");

        requestTask.listener = MsendActivity.this;

        requestTask.execute(urlCall);
    }

    public void loadCurrencies() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("isserver", serverFlag);
        serverFlag = "0";

        String[] urlCall = AppUtils.makePair("android/getCurrency", "POST");

        ServerRequestTask requestTask = new ServerRequestTask(MsendActivity.this, hashMap, null, null, "getcurrency");
        requestTask.listener = MsendActivity.this;
        requestTask.execute(urlCall);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msend);

        AppUtils.setupSyncActionBar(this, "\u0625\u0631\u0633\u0627\u0644 \u062d\u0648\u0627\u0644\u0629 \u0645\u0628\u0627\u0634\u0631", "sendmoney");
        initViews();

        // All three calls send isserver "0", because serverFlag starts there and each call resets
        // it.
        loadCurrencies();
        loadTransfers();
        loadBalance();


    }

    public void loadTransfers() {

        HashMap<String, String> hashMap = new HashMap<>();

        hashMap.put("isserver", serverFlag);

        serverFlag = "0";

        String[] urlCall = AppUtils.makePair("android/getTransfers", "POST");

        ServerRequestTask requestTask = new ServerRequestTask(MsendActivity.this, hashMap, null, null, "gettransfers");

        requestTask.listener = MsendActivity.this;

        requestTask.execute(urlCall);
    }

    /**
     * Selection 0 puts each spinner back on its placeholder, which send rejects.
     */
    public void clearForm() {
        amountField.setText("");
        senderNameField.setText("");
        receiverMobileField.setText("");
        receiverNameField.setText("");
        currencySpinner.setSelection(0);
        transferSpinner.setSelection(0);
    }

    /**
     * The flag is set again before loadTransfers because loadCurrencies has reset it to "0"; the
     * balance is not reloaded here.
     */
    public void refreshMyData() {

        serverFlag = "1";

        loadCurrencies();

        serverFlag = "1";

        loadTransfers();

    }

    /**
     * Checks run in order: amount, sender, receiver, mobile, currency, company. The first failure
     * shows an alert, focuses that field and returns. A spinner still on its placeholder, or a
     * list not yet loaded, blocks the send.
     */
    public void send(View view) {

        final String am = amountField.getText().toString();
        final String sname = senderNameField.getText().toString();
        final String rcvrname = receiverNameField.getText().toString();
        final String tel = receiverMobileField.getText().toString();

        if (am.equals("")) {
            AppUtils.showAlert(MsendActivity.this, "", "\u064a\u062c\u0628 \u0643\u062a\u0627\u0628\u0629 \u0627\u0644\u0645\u0628\u0644\u063a");
            amountField.requestFocus();
            return;
        }

        if (sname.equals("")) {
            AppUtils.showAlert(MsendActivity.this, "", "\u064a\u062c\u0628 \u0643\u062a\u0627\u0628\u0629 \u0627\u0633\u0645 \u0627\u0644\u0645\u0631\u0633\u0644");
            senderNameField.requestFocus();
            return;
        }

        if (rcvrname.equals("")) {
            AppUtils.showAlert(MsendActivity.this, "", "\u064a\u062c\u0628 \u0643\u062a\u0627\u0628\u0629 \u0627\u0633\u0645 \u0627\u0644\u0645\u0633\u062a\u0644\u0645");
            receiverNameField.requestFocus();
            return;
        }

        if (tel.equals("")) {
            AppUtils.showAlert(MsendActivity.this, "", "\u064a\u062c\u0628 \u0643\u062a\u0627\u0628\u0629 \u0645\u0648\u0628\u0627\u064a\u0644 \u0627\u0644\u0645\u0633\u062a\u0644\u0645");
            receiverMobileField.requestFocus();
            return;
        }

        int currPos = currencySpinner.getSelectedItemPosition();
        if (currPos == 0 || currencies == null || currencies.size() == 0) {
            AppUtils.showAlert(MsendActivity.this, "", "\u0645\u0646 \u0641\u0636\u0644\u0643 \u0627\u062e\u062a\u0631 \u0627\u0644\u0639\u0645\u0644\u0629!");
            currencySpinner.requestFocus();
            return;
        }

        int transfPos = transferSpinner.getSelectedItemPosition();
        if (transfPos == 0 || transferCompanies == null || transferCompanies.size() == 0) {
            AppUtils.showAlert(MsendActivity.this, "", "\u0645\u0646 \u0641\u0636\u0644\u0643 \u0627\u062e\u062a\u0631 \u0634\u0631\u0643\u0629 \u0627\u0644\u062d\u0648\u0627\u0644\u0627\u062a!");
            transferSpinner.requestFocus();
            return;
        }

        // spinner position 0 is the placeholder entry, so the list index is one less
        final String currencyid = currencies.get(currPos - 1).get("id");
        final String transfId = transferCompanies.get(transfPos - 1).get("id");


        // The confirmation text repeats the amount, the selected currency label and the receiver
        // name.
        String msg = "\u0633\u064a\u062a\u0645 \u062a\u062d\u0648\u064a\u0644 \u0645\u0628\u0644\u063a: " + am + "  " + currencySpinner.getSelectedItem();
        msg = msg + "\n";
        msg = msg + "\u0644\u0644\u0645\u0633\u062a\u0644\u0645: " + rcvrname;
        msg = msg + "\n";
        msg = msg + "\u0647\u0644 \u062a\u0648\u0627\u0641\u0642\u061f";

        // The request is posted only from the positive button; the negative button only closes the
        // dialog.
        new AlertDialog.Builder(MsendActivity.this).setTitle("\u0623\u0631\u0633\u0627\u0644 \u062d\u0648\u0627\u0644\u0629 \u0645\u0628\u0627\u0634\u0631").setMessage(msg).setIcon(R.drawable.ic_warning).setIcon(R.drawable.ic_warning).setPositiveButton("\u0645\u0648\u0627\u0641\u0642", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("tel", tel);
                hashMap.put("sender", sname);
                hashMap.put("receiver", rcvrname);
                hashMap.put("currency", currencyid);
                hashMap.put("transfercms", transfId);
                hashMap.put("anothersum", am);

                // sendData refers to this same map, so operation_id added next also lands in it,
                // and onResponse later adds the returned item fields.
                sendData = hashMap;
                hashMap.put("operation_id", AppUtils.getValue(MsendActivity.this, "op_send_money"));

                String[] urlCall = AppUtils.makePair("android/addEditOp", "POST");

                // Tagged "addeditop", which onResponse uses to clear the form and show the result.
                ServerRequestTask requestTask = new ServerRequestTask(MsendActivity.this, hashMap, null, null, "addeditop");
                requestTask.listener = MsendActivity.this;
                requestTask.execute(urlCall);

            }
        }).setNegativeButton("\u0627\u0644\u063a\u0627\u0621", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();

    }

}
