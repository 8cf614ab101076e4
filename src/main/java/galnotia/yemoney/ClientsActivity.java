/*
 * Manager screen that lists client points and branches and acts on them. onCreate sends users who
 * are not logged in to LoginActivity and closes for non-managers, then loadClients posts the
 * search text and onResponse turns the returned rows into maps for ClientListAdapter. Row buttons
 * carry '@'-joined tags. The click handlers split these tags to show info, to open the transfer or
 * report screens, or to post an action through manageClient after a confirm dialog; a successful
 * action reloads the list. Both requests share onResponse, which tells them apart by the action
 * name given to ServerRequestTask.
 */
package galnotia.yemoney;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ClientListAdapter;
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.network.ServerRequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientsActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Keys that each row map is given after parsing, with empty strings filled in where the server
     * omits them.
     */
    private static final String[] KEYS = {"client_id", "name", "name_f", "tel", "email", "notes", "device_number", "path_img", "active"};
    private ListView listView;
    private EditText searchInput;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clients);
        AppUtils.setupSyncActionBar(this, "النقاط والفروع", "clients");
        // The activity is finished before the login screen starts, so it is not left in the back
        // stack.
        if (!AppUtils.isLoggedIn(this)) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(intent);
            return;
        }
        // Written as "1".equals so that a missing ismngr entry counts as not a manager instead of
        // throwing.
        if (!"1".equals(AppUtils.getClientInfo(this).get("ismngr"))) {
            Toast.makeText(this, "هذه الخدمة متاحة للمدراء فقط", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        listView = (ListView) findViewById(R.id.listclients);
        searchInput = (EditText) findViewById(R.id.txtsearch);
        errorText = (TextView) findViewById(R.id.txterrorclients);
        loadClients();
    }

    public void loadClients() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("txtsearch", searchInput.getText().toString());
        params.put("isserver", "1");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getmeclients");
        task.listener = this;
        task.execute(AppUtils.makePair("android/getMeClients", "POST"));
    }

    public void searchClients(View view) {
        loadClients();
    }

    public void refreshMyData() {
        loadClients();
    }

    /**
     * act comes from the button tag or is fixed as rstpass or setdevice; the reply reaches
     * onResponse under "mngrclient".
     */
    private void manageClient(String act, String childId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("act", act);
        params.put("childid", childId);
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "mngrclient");
        task.listener = this;
        task.execute(AppUtils.makePair("android/mngrClient", "POST"));
    }

    private void confirm(String message, final String act, final String childId) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        manageClient(act, childId);
                    }
                })
                .setNegativeButton("الغاء", null)
                .show();
    }

    /**
     * success and error are both read with getString, so a reply missing either key falls into the
     * catch and is reported as a read error.
     */
    @Override
    public void onResponse(String response, String action, String... args) {
        String error;
        try {
            JSONObject json = new JSONObject(response);
            String success = json.getString("success");
            error = json.getString("error");
            if (error.equals("") && action.equals("getmeclients")) {
                JSONArray data = json.getJSONArray("data");
                ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
                    for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // JSON nulls become empty strings and other values take their toString
                        // form, so numbers and booleans arrive as text.
                        row.put(key, obj.isNull(key) ? "" : obj.get(key).toString());
                    }
                    for (String key : KEYS)
                        if (!row.containsKey(key)) row.put(key, "");
                    // Example: a row without active gets "0". A row with name_f empty and name
                    // "Ali" gets name_f "Ali", and with both empty it gets "-".
                    if (row.get("active").equals("")) row.put("active", "0");
                    if (row.get("name_f").equals(""))
                        row.put("name_f", row.get("name").equals("") ? "-" : row.get("name"));
                    rows.add(row);
                }
                listView.setAdapter(new ClientListAdapter(this, R.layout.item_client, rows, ""));
                // An empty result installs an empty adapter and then shows the no-data message
                // through the error path below.
                if (rows.size() == 0) error = "لم يتم العثور على بيانات";
            } else if (error.equals("") && action.equals("mngrclient")) {
                // The server's success text is shown, then the list is fetched again so the
                // changed account state appears.
                AppUtils.showAlert(this, "", success);
                loadClients();
            }
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
        }
        // List errors go to the inline error text, client-action errors go to a toast, and with no
        // error the inline text is hidden.
        if (!error.equals("") && action.equals("getmeclients")) {
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
        } else if (!error.equals("")) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        } else errorText.setVisibility(View.GONE);
    }

    public void infobtn(View view) {
        // The tag's '@' separators become line breaks, so each field shows on its own line.
        new AlertDialog.Builder(this)
                .setTitle("بيانات العميل")
                .setMessage(TextUtils.join("\n", view.getTag().toString().split("@")))
                .setPositiveButton("موافق", null)
                .show();
    }

    public void btntransf(View view) {
        Intent intent = new Intent();
        intent.setClass(this, TransferActivity.class);
        intent.putExtra("tocid", view.getTag().toString());
        startActivity(intent);
    }

    public void sims(View view) {
        startActivity(new Intent(this, SimActivity.class));
    }

    public void btnreport(View view) {
        // Limit 2 splits only at the first '@': "7@Ali@x" gives id "7" and name "Ali@x".
        String[] tag = view.getTag().toString().split("@", 2);
        Intent intent = new Intent();
        intent.setClass(this, ReportActivity.class);
        intent.putExtra("childid", tag[0]);
        intent.putExtra("childname", tag[1]);
        startActivity(intent);
    }

    public void activatebtn(View view) {
        // Tag fields used here: [0] is the child id and [2] is the action sent to the server.
        String[] tag = view.getTag().toString().split("@");
        confirm("هل تريد تفعيل حساب العميل؟", tag[2], tag[0]);
    }

    public void unactivatebtn(View view) {
        String[] tag = view.getTag().toString().split("@");
        confirm("هل تريد إيقاف حساب العميل؟", tag[2], tag[0]);
    }

    public void rstpassbtn(View view) {
        confirm("هل تريد إعادة تعيين كلمة مرور العميل؟", "rstpass", view.getTag().toString());
    }

    public void setdevicebtn(View view) {
        // Limit -1 keeps trailing empty fields: "Ali@5@" gives ["Ali","5",""], so tag[2] exists
        // even when no devices are listed; [1] is the id sent with setdevice.
        String[] tag = view.getTag().toString().split("@", -1);
        confirm(tag[0] + "\nارقام الاجهزة المصرحة: " + tag[2] + "\nهل تريد تعيين جهاز العميل؟", "setdevice", tag[1]);
    }
}
