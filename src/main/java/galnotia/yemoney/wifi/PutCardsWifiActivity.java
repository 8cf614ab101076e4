/*
 * Lets the user paste a block of card codes for one network and unit, shows a running card count,
 * and posts the text to android/actionWifi with action "putcards". onCreate copies the netid,
 * unitid, netname and unitname extras into fields before calling initViews, because initViews
 * builds the title from them. The add button calls submitCards. The reply returns to onResponse
 * under the tag "putcatds", which shows the server's message in an alert and clears the input on
 * success.
 */
package galnotia.yemoney.wifi;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.R;
import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.HashMap;

import org.json.JSONObject;

public class PutCardsWifiActivity extends AppCompatActivity implements ResponseListener {


    private LocalDatabase localDb;
    private LinearLayout container;
    private TextView tvinfo;
    private TextView tvtitle;
    private EditText cardsinput;
    private Button btnadd;
    private String lastId = "0";
    private String networkId = "";
    private String networkName = "";
    private String unitName = "";
    private String unitId = "";

    @Override
    public void onResponse(String result, String tagName, String... args) {
        // On success the server's "success" value is the text shown to the user, so it is kept in
        // msg.
        String msg = "";
        String err = "";
        extraArgs = args;
        try {
            JSONObject jsonObject = new JSONObject(result);
            msg = jsonObject.getString("success");
            err = jsonObject.getString("error");
            // Clearing the input also fires the text watcher, so the count label drops back to 0.
            if (err.equals("")) {
                if (tagName.equals("putcatds")) {
                    AppUtils.showAlert(this, "", msg);
                    cardsinput.setText("");
                }

            } else {

                if (tagName.equals("putcatds")) {
                    // The error appears twice: in this alert, and in the toast below, because err
                    // is non-empty.
                    AppUtils.showAlert(this, "", err);
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
            err = "خطأ اثناء قراءة البيانات";
        }
        if (!err.equals("")) {
            Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
        }

    }


    public void submitCards() {
        String cardstext = cardsinput.getText().toString();
        // Input under 4 characters is rejected locally with no request. For example "abc" is
        // blocked and "abcd" is sent. The card count is not checked.
        if (cardstext.length() < 4) {
            AppUtils.showAlert(this, "", "من فضلك الصق الكروت في الحقل المخصص لذالك");
            return;
        }
        String tag = "putcatds";
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", "1");
        // Both ids stay "" when the starting intent lacked those extras, and are sent that way.
        postDataParams.put("networkid", networkId);
        postDataParams.put("unitid", unitId);
        postDataParams.put("action", "putcards");
        postDataParams.put("textcards", cardstext);
        String[] params = AppUtils.makePair("android/actionWifi", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, postDataParams, null, null, tag);
        serverRequestTask.listener = this;
        serverRequestTask.execute(params);

    }


    public void initViews() {

        AppUtils.setupSyncActionBar(this, "اضافة كروت الواي فاي", "putwificards");
        localDb = new LocalDatabase(this);
        tvinfo = (TextView) findViewById(R.id.tvinfo);
        container = (LinearLayout) findViewById(R.id.linparent);
        cardsinput = (EditText) findViewById(R.id.desc);
        btnadd = (Button) findViewById(R.id.btnadd);
        tvtitle = (TextView) findViewById(R.id.tvtitle);
        // Reads fields set in onCreate, so it shows the passed values only because onCreate fills
        // them before calling initViews.
        tvtitle.setText(networkName + " | " + networkId + " | فئة " + unitName);
        btnadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCards();
            }
        });


        // Only onTextChanged does work. The count is recomputed on every edit, including paste and
        // the programmatic clear after a successful submit.
        cardsinput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCardCount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    /**
     * Counts the non-empty tokens between separators. For example "a1,b2\n\nc3" splits into "a1",
     * "b2", "", "c3". The empty token is skipped, giving 3. An empty field skips the split and
     * shows 0.
     */
    public void updateCardCount() {
        String cardstext = cardsinput.getText().toString();
        int len = cardstext.length();
        int count = 0;
        if (len > 0) {
            // cards may be separated by commas, spaces, semicolons or new lines
            String pattern = ",| |;|\\n";
            String arr[] = cardstext.split(pattern);
            for (String cardinfo : arr) {
                if (cardinfo.isEmpty()) continue;   // two separators side by side
                String carr[] = cardinfo.split(";");
                String cardpass = carr[0];
                count++;
            }

        }
        // Rewritten on every edit, so the label always reflects the current field content.
        tvinfo.setText("عدد الكروت: " + count);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void refreshMyData() {

    }

    private String[] extraArgs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_put_cards_wifi);
        // Each key is copied only when present, so any missing extra keeps its "" default instead
        // of becoming null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.get("netid") != null) {
                networkId = extras.getString("netid");
            }

            if (extras.get("unitid") != null) {
                unitId = extras.getString("unitid");
            }

            if (extras.get("netname") != null) {
                networkName = extras.getString("netname");
            }
            if (extras.get("unitname") != null) {
                unitName = extras.getString("unitname");
            }

        }
        initViews();
    }
}
