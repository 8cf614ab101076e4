/*
 * Lists the wifi networks returned by the server's android/getDataMyWifiNets endpoint, one
 * inflated row per network. Each row has cards, report and units buttons that open other screens
 * with the network's id and name. onCreate sets the layout, then initViews finds the row
 * container, then loadNetworks posts the request. The reply comes back through onResponse, which
 * checks the tag and hands the parsed list to showNetworks. That method clears and rebuilds the
 * container. A server error or an empty list shows a fixed alert instead.
 */
package galnotia.yemoney.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.R;
import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MyWifiNetsActivity extends AppCompatActivity implements ResponseListener {


    private LocalDatabase localDb;
    private LinearLayout container;
    private String lastId = "0";


    @Override
    public void onResponse(String result, String tagName, String... args) {
        // err does double duty as the toast text. It stays empty on success, takes the server's
        // error otherwise, and the catch sets a parse-error message, so bad JSON or a missing
        // "error" key also ends in a toast.
        String err = "";
        extraArgs = args;
        try {
            JSONObject jsonObject = new JSONObject(result);
            ArrayList<HashMap<String, String>> dataArray = null;
            // read only so that a response without this field is treated as invalid
            jsonObject.getString("success");
            // A non-empty "error" marks failure. For this tag the server's text is not put in the
            // alert; a fixed explanation is shown instead, and the server's text still reaches the
            // toast at the end.
            err = jsonObject.getString("error");
            if (err.equals("")) {
                if (tagName.equals("getmywifinets")) {
                    // Each map in the list needs "id" and "name", which showNetworks reads for
                    // every row.
                    dataArray = AppUtils.parseDataArray(jsonObject);
                    showNetworks(dataArray);
                }

            } else {

                if (tagName.equals("getmywifinets")) {
                    AppUtils.showAlert(this, "", "في معرضك لا يوجد بعد شبكات واي فاي! تواصل مع الادارة اذا كنت ترغب في اضافة شبكة الواي فاي الخاصة بك الى حسابك\n" +
                            "من خلال هذا القسم ستتمكن من التحكم وإدارة شبكات الواي فاي الخاصة بك بشكل كامل. مثل تحديد الفئات والاسعار لكل شبكة، اضافة كروت الشبكات، ومعرفة تقارير كل شبكة!");
                }


            }
        } catch (Exception e) {
            err = "خطأ اثناء قراءة البيانات";
        }
        if (!err.equals("")) {
            Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
        }

    }

    private String[] extraArgs;


    public void showNetworks(ArrayList<HashMap<String, String>> dataArray) {
        // A null or empty list shows a toast plus the same fixed alert as the error branch.
        // Because it returns before removeAllViews, rows from an earlier load stay on screen.
        if (dataArray == null || dataArray.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات ", Toast.LENGTH_LONG).show();
            AppUtils.showAlert(this, "", "في معرضك لا يوجد بعد شبكات واي فاي! تواصل مع الادارة اذا كنت ترغب في اضافة شبكة الواي فاي الخاصة بك الى حسابك\n" +
                    "من خلال هذا القسم ستتمكن من التحكم وإدارة شبكات الواي فاي الخاصة بك بشكل كامل. مثل تحديد الفئات والاسعار لكل شبكة، اضافة كروت الشبكات، ومعرفة تقارير كل شبكة!");

            return;
        }

        // Clearing first makes a reload replace the rows instead of appending duplicates.
        container.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < dataArray.size(); i++) {
            HashMap<String, String> map = dataArray.get(i);
            // Copied into final locals so that each row's click listeners keep that row's id and
            // name, not the values of a later iteration.
            final String netId = map.get("id");
            final String netName = map.get("name");
            // Inflated with no parent; the row is attached only by addView at the end of the loop.
            View convertedView = inflater.inflate(R.layout.layout_item_wifif_network, null);

            TextView tvtitle=(TextView)convertedView.findViewById(R.id.title);
            TextView tvsubtitle=(TextView)convertedView.findViewById(R.id.idnet);
            tvtitle.setText(map.get("name"));
            tvsubtitle.setText("رقم الشبكة: "+map.get("id"));
            Button btncards=(Button)convertedView.findViewById(R.id.btncards);
            Button btnreport=(Button)convertedView.findViewById(R.id.btnreport);
            Button btnunits=(Button)convertedView.findViewById(R.id.btnunits);


            // The three listeners differ only in the target activity. Each passes the "netid" and
            // "netname" extras, the same keys WifiCardsActivity reads in its onCreate.
            btncards.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("netid", netId);
                    intent.putExtra("netname", netName);
                    intent.setClass(MyWifiNetsActivity.this, WifiCardsActivity.class);
                    startActivity(intent);
                }
            });
            btnreport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("netid", netId);
                    intent.putExtra("netname", netName);
                    intent.setClass(MyWifiNetsActivity.this, WifiGallaryActivity.class);
                    startActivity(intent);
                }
            });
            btnunits.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("netid", netId);
                    intent.putExtra("netname", netName);
                    intent.setClass(MyWifiNetsActivity.this, WifiUnitsActivity.class);
                    startActivity(intent);
                }
            });


            container.addView(convertedView);
        }


    }


    /**
     * The public signature with a single View parameter is the form Android requires for a handler
     * named in a layout's android:onClick attribute.
     */
    public void gotokabina(View v) {
        Intent intent = new Intent();
        intent.setClass(this, KabinaWifi.class);
        startActivity(intent);
    }


    /**
     * Must run after setContentView, since findViewById searches the inflated layout. Otherwise
     * container is null and showNetworks fails.
     */
    public void initViews() {
        AppUtils.setupSyncActionBar(this, "معرض شبكاتي", "mywifinets");
        localDb = new LocalDatabase(this);
        container = (LinearLayout) findViewById(R.id.linparent);
    }

    /**
     * The tag "getmywifinets" is the value onResponse compares to route this reply to
     * showNetworks.
     */
    public void loadNetworks() {
        String tag = "getmywifinets";
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", "1");
        lastId = "0";
        String[] params = AppUtils.makePair("android/getDataMyWifiNets", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, postDataParams, null, null, tag);
        serverRequestTask.listener = this;
        serverRequestTask.execute(params);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Re-sends the same request. showNetworks clears the old rows when data arrives, but leaves
     * them if the list is empty.
     */
    public void refreshMyData() {
        loadNetworks();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wifi_nets);
        // initViews comes first so that container exists by the time the reply is handled.
        initViews();
        loadNetworks();
    }
}
