/*
 * Displays the account balance. The title comes from a name or op_name extra and falls back to a
 * default. loadBalance posts a getbalance request, and onResponse writes the reply into the
 * balance view as either the server's success text or an error.
 */
package galnotia.yemoney;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.HashMap;

import org.json.JSONObject;

public class KhaznaActivity extends AppCompatActivity implements ResponseListener {

    private TextView balanceView;
    /**
     * Sent as isserver and set back to "0" right after, so only the request that follows
     * refreshMyData carries "1".
     */
    private String isServer = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_khazna);
        String title = "الخزنة";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("name") != null) title = extras.getString("name");
            else if (extras.getString("op_name") != null) title = extras.getString("op_name");
        }
        AppUtils.setupSyncActionBar(this, title, "khazna");
        balanceView = (TextView) findViewById(R.id.txtbalance);
        loadBalance();
    }

    public void loadBalance() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("isserver", isServer);
        isServer = "0";
        String[] pair = AppUtils.makePair("android/getBalance", "POST");

        ServerRequestTask task = new ServerRequestTask(this, map, null, null, "getbalance");
        task.listener = this;
        task.execute(pair);
    }

    @Override
    public void onResponse(String response, String action, String... args) {
        String error;
        try {
            JSONObject json = new JSONObject(response);
            String success = json.getString("success");
            error = json.getString("error");
            if (error.isEmpty() && action.equals("getbalance")) {
                balanceView.setText(success);
                // The raw reply is saved under the action name when the task reports "0" as its
                // first extra argument.
                if (args != null && args.length > 0 && args[0].equals("0"))
                    AppUtils.saveValue(this, action, response);
                return;
            }
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
        }
        // Reached on a server error or a parse failure, so the balance view shows the message in
        // place of a balance.
        balanceView.setText(error);
    }

    public void refreshMyData() {
        isServer = "1";
        loadBalance();
    }
}
