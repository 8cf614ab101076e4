/*
 * Runs the card-purchase screen: it loads the user's balance, the list of card services and the
 * units of the chosen service from the server, shows them in two spinners and submits a purchase
 * after a confirmation dialog. Every request is a ServerRequestTask with this activity as
 * listener, and onResponse picks the handling by the callFn tag given at creation. isServer is a
 * one-shot flag: each loader sends its current value as "isserver" and then resets it to "0".
 * Service and unit lists are written to LocalDatabase when the response's first extra argument is
 * "0". Picking a service reloads its units and switches between the main form and the player-id
 * form.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import org.json.JSONObject;

public class BankArgamActivity extends AppCompatActivity implements ResponseListener {

    private TextView clientNameText;
    private Button sendButton;
    private Spinner serviceSpinner;
    private Spinner unitSpinner;
    private EditText phoneInput;
    private EditText qtyInput;
    /**
     * Server rows in spinner order: spinner position p maps to index p - 1, because position 0
     * holds the prompt entry.
     */
    private ArrayList<HashMap<String, String>> services;
    private ArrayList<HashMap<String, String>> units;
    /**
     * Extra arguments of the last response; showServices and showUnits read element 0 to decide
     * whether to cache.
     */
    private String[] responseArgs;
    /**
     * Sent as "isserver" by the next request only, since every request resets it to "0" right
     * after reading it.
     */
    private String isServer = "0";
    private LocalDatabase localDb;
    /**
     * Holds "pubg" when the selected service needs a player id. send checks this value, and it is
     * reset to "" when the prompt entry is selected.
     */
    private String servType = "";
    private LinearLayout mainLayout;
    private LinearLayout pubgLayout;
    private EditText playerIdInput;
    private EditText playerNameInput;

    /**
     * An empty serviceId is sent at startup and on refresh. The reply arrives under the
     * "getbankunits" tag and ends in showUnits.
     */
    public void loadUnits(String serviceId) {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("action", "getbankunits");
        requestParams.put("service_id", serviceId);
        requestParams.put("isserver", this.isServer);
        // Reset straight after reading, so only this request carries a "1" set by refreshMyData.
        this.isServer = "0";
        String[] urlPair = AppUtils.makePair("android/bankMngr", "POST");

        ServerRequestTask task = new ServerRequestTask(this, requestParams, null, null, "getbankunits");
        task.listener = this;
        task.execute(urlPair);
    }

    @Override
    public void onResponse(String response, String callFn, String... args) {
        responseArgs = args;
        String successMsg="";
        String errorMsg="";
        try {
            JSONObject json = new JSONObject(response);
            successMsg = json.getString("success");
            errorMsg = json.getString("error");
            if (errorMsg.isEmpty()) {
                if (callFn.equals("getbalance")) {
                    clientNameText.setText(successMsg);
                    if(responseArgs!=null&&responseArgs[0].equals("0"))
                        AppUtils.saveValue(this, callFn, response);
                    return;
                }
                if (json.has("userbalance")) {
                    String balanceText = json.getString("userbalance");
                    if (!balanceText.equals(""))
                        AppUtils.showBalance(this, balanceText, clientNameText);
                }
                if (callFn.equals("getbanksrvs")) {
                    ArrayList<HashMap<String, String>> serviceList = AppUtils.parseDataArray(json);
                    showServices(serviceList);
                }
                if (callFn.equals("getbankunits")) {
                    ArrayList<HashMap<String, String>> unitList = AppUtils.parseDataArray(json);
                    showUnits(unitList);
                }
                if (callFn.equals("dobankcard")) {
                    // After a purchase the server message goes to the note popup, and the form
                    // returns to the prompt entries with empty inputs.
                    showNotePopup(successMsg);
                    serviceSpinner.setSelection(0);
                    unitSpinner.setSelection(0);
                    phoneInput.setText("");
                    qtyInput.setText("");
                }
            } else {
                AppUtils.showAlert(this, "", errorMsg);
            }
        } catch(Exception ex){
            errorMsg = "خطأ اثناء قراءة البيانات";
        }
        // Only the "transferdtlmn" tag re-enables the button; the null check is needed because
        // sendButton is set only once send has run.
        if(callFn.equals("transferdtlmn") && sendButton != null)
            sendButton.setEnabled(true);
        if(!errorMsg.isEmpty())
            Toast.makeText(this, ""+errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Caches a non-empty list when the first extra argument is "0", then builds labels with the
     * prompt at index 0. A row with unit_name "A" and unit_price "500" becomes "A-500YER".
     * Replacing the adapter resets the unit selection.
     */
    public void showUnits(ArrayList<HashMap<String, String>> unitList) {
        if (unitList.size() > 0 && responseArgs != null && responseArgs[0].equals("0")) {
            localDb.replaceRows(localDb.bankUnitsAction, unitList);
            // The database is closed after each replace; later cache writes go through the same
            // localDb object.
            localDb.close();
        }
        this.units = unitList;

        String[] unitStrings = new String[unitList.size() + 1];
        unitStrings[0] = "اختر الفئة";
        int i = 1;
        for (HashMap<String, String> map : unitList)
            unitStrings[i++] = map.get("unit_name") + "-" + map.get("unit_price") + "YER";

        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, unitStrings);
        unitSpinner.setAdapter(adapter);
    }

    /**
     * Shows the note in a custom dialog with three buttons. Close dismisses it, copy puts the note
     * on the clipboard (the note is used as both label and text), and send opens the system share
     * chooser with the note as plain text. The dialog returned by show() is kept in a final
     * variable so the close listener can dismiss it.
     */
    public void showNotePopup(final String note) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View row = getLayoutInflater().inflate(R.layout.custom_popup_note_two, null);
        ((TextView) row.findViewById(R.id.txtnotepopup)).setText(note);
        builder.setCancelable(true);
        builder.setView(row);
        builder.create();
        final AlertDialog alert = builder.show();
        ((Button) row.findViewById(R.id.btnclose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        ((Button) row.findViewById(R.id.btncopy)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(note, note);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(BankArgamActivity.this, "تم النسخ", Toast.LENGTH_SHORT)
                            .show();
                } catch (Exception ex) {
                }
            }
        });
        ((Button) row.findViewById(R.id.btnsend)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, note);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
    }

    /**
     * Same flow as showUnits, but for services: it caches when the first extra argument is "0" and
     * labels each row by service_name after a prompt entry.
     */
    public void showServices(ArrayList<HashMap<String, String>> serviceList) {
        if (serviceList.size() > 0 && responseArgs != null && responseArgs[0].equals("0")) {
            localDb.replaceRows(localDb.bankServicesAction, serviceList);
            localDb.close();
        }
        this.services = serviceList;

        String[] serviceStrings = new String[serviceList.size() + 1];
        serviceStrings[0] = "اختر الخدمة";
        int i = 1;
        for (HashMap<String, String> map : serviceList)
            serviceStrings[i++] = map.get("service_name");

        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, serviceStrings);
        serviceSpinner.setAdapter(adapter);
    }

    /**
     * The reply comes back under the "getbalance" tag, and onResponse writes it into
     * clientNameText.
     */
    public void loadBalance() {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("isserver", this.isServer);
        this.isServer = "0";
        String[] urlPair = AppUtils.makePair("android/getBalance", "POST");

        ServerRequestTask task = new ServerRequestTask(this, requestParams, null, null, "getbalance");
        task.listener = this;
        task.execute(urlPair);
    }

    /**
     * The reply comes back under the "getbanksrvs" tag and is passed to showServices.
     */
    public void loadServices() {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("action", "getbanksrvs");
        requestParams.put("isserver", this.isServer);
        this.isServer = "0";
        String[] urlPair = AppUtils.makePair("android/bankMngr", "POST");

        ServerRequestTask task = new ServerRequestTask(this, requestParams, null, null, "getbanksrvs");
        task.listener = this;
        task.execute(urlPair);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_argam);
        AppUtils.setupSyncActionBar(this, "بنك الكروت الإلكترونية", "bankargam");
        clientNameText = (TextView) findViewById(R.id.txtclntname);
        localDb = new LocalDatabase(this);
        serviceSpinner = (Spinner) findViewById(R.id.srvid);
        unitSpinner = (Spinner) findViewById(R.id.unitid);
        phoneInput = (EditText) findViewById(R.id.tel);
        qtyInput = (EditText) findViewById(R.id.qty);
        mainLayout = (LinearLayout) findViewById(R.id.linmain);
        pubgLayout = (LinearLayout) findViewById(R.id.linpupgi);
        playerIdInput = (EditText) findViewById(R.id.playerid);
        playerNameInput = (EditText) findViewById(R.id.playername);

        loadBalance();
        loadServices();
        loadUnits("");

        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if(position>0) {
                    // A row without "servtype" is treated as "" so the equals checks below cannot
                    // hit null.
                    servType = services.get(position - 1).get("servtype");
                    if(servType==null)
                        servType = "";
                    if(servType.equals("pubg")) {
                        mainLayout.setVisibility(View.GONE);
                        pubgLayout.setVisibility(View.VISIBLE);
                    } else {
                        mainLayout.setVisibility(View.VISIBLE);
                        pubgLayout.setVisibility(View.GONE);
                    }
                    String srvId = services.get(position - 1).get("id");
                    // The unit spinner is replaced once the reply for this service arrives, so a
                    // unit picked earlier is dropped.
                    loadUnits(srvId);
                } else {
                    // The prompt entry restores the main form and clears the service type.
                    servType = "";
                    mainLayout.setVisibility(View.VISIBLE);
                    pubgLayout.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * isServer must be set before each call because loadServices resets it to "0". Without the
     * second assignment, the unit request would go out with "0".
     */
    public void refreshMyData() {
        this.isServer = "1";
        loadServices();
        this.isServer = "1";
        loadUnits("");
    }

    /**
     * Checks service, unit, a digit-only quantity and, for "pubg" services, a player id, stopping
     * at the first failure with an alert. It then maps spinner positions to list rows and shows
     * the total cost for confirmation. Nothing is sent unless the positive button is pressed.
     */
    public void send(View v) {
        sendButton = (Button) v;
        final String mobile = phoneInput.getText().toString();
        final String qty = qtyInput.getText().toString();
        int srvPos = serviceSpinner.getSelectedItemPosition();
        int unitPos = unitSpinner.getSelectedItemPosition();
        final String playerId = playerIdInput.getText().toString();
        playerNameInput.getText().toString();
        if (srvPos <= 0) {
            AppUtils.showAlert(this, "", "اختر الخدمة من فضلك");
            return;
        }
        if (unitPos <= 0) {
            AppUtils.showAlert(this, "", "اختر الفئة من فضلك");
            return;
        }
        if (qty.equals("") || !AppUtils.isDigits(qty)) {
            AppUtils.showAlert(this, "", "حدد الكمية");
            return;
        }
        if(servType.equals("pubg") && playerId.equals("")) {
            AppUtils.showAlert(this, "", "من فضلك اكتب رقم الاعب الايدي!.");
            return;
        }
        // The -- steps drop the prompt entry, so spinner position 1 becomes list index 0.
        srvPos--;
        final String serviceId = services.get(srvPos).get("id");
        unitPos--;
        final String unitId = units.get(unitPos).get("id");
        // qty has passed the isDigits check above before it is parsed here.
        double qtyValue = Integer.parseInt(qty);

        double unitPrice = Double.parseDouble(units.get(unitPos).get("unit_price"));

        String unitName = units.get(unitPos).get("unit_name");
        // Quantity "3" at unit_price "250" gives 750.0, shown as "750.0YER" because a double is
        // concatenated.
        final double totalPrice = qtyValue * unitPrice;
        String msgText = "سيتم خصم من رصيدك";
        msgText += "\n";
        msgText += "مبلغ: " + totalPrice + "YER";
        msgText += "\n";
        msgText += "لشراء: " + serviceSpinner.getSelectedItem();
        msgText += "\n";
        msgText += "الفئة: " + unitName;
        msgText += "\n";
        msgText += "الكمية: " + qty;
        msgText += "\n";
        msgText += "هل توافق؟";
        // The last setIcon call before show decides the icon that is displayed.
        new AlertDialog.Builder(this)
                .setTitle("أرسال حوالة مباشر")
                .setMessage(msgText)
                .setIcon(R.drawable.ic_warning)
                .setIcon(R.drawable.ic_warning)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    // isServer is read when the button is clicked, not when the dialog was built.
                    // pubgid is sent even when it is empty for services that are not "pubg".
                    public void onClick(DialogInterface dialog, int whichButton) {
                        HashMap<String, String> requestParams = new HashMap<String, String>();
                        requestParams.put("action", "dobankcard");
                        requestParams.put("srvid", serviceId);
                        requestParams.put("unitid", unitId);
                        requestParams.put("mobile", mobile);
                        requestParams.put("qty", qty);
                        requestParams.put("isserver", isServer);
                        requestParams.put("pubgid", playerId);

                        String[] urlPair = AppUtils.makePair("android/bankMngr", "POST");
                        // The reply arrives under the "dobankcard" tag; onResponse shows it in the
                        // note popup and clears the form.
                        ServerRequestTask task = new ServerRequestTask(BankArgamActivity.this, requestParams, null, null, "dobankcard");
                        task.listener = BankArgamActivity.this;
                        task.execute(urlPair);
                    }
                })
                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

}
