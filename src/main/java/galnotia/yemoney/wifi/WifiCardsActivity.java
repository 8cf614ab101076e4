/*
 * Shows the cards of one network, optionally narrowed by unit and status, in pages, and lets the
 * user delete a card. loadCards posts networkid, unitid, the lastid cursor and status to
 * android/getDataWifi. onResponse routes the "getdatawifi" reply to showCards, which appends rows
 * and moves the cursor to the last card id. Reaching the bottom of the scroll view requests the
 * next page while hasmore is true. A delete asks for confirmation, posts action "delcard" to
 * android/actionWifi, and removes the row held in pendingRemoval only once an "actionwifi" reply
 * reports no error.
 */
package galnotia.yemoney.wifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

public class WifiCardsActivity extends AppCompatActivity implements ResponseListener {


    private LocalDatabase localDb;
    private LinearLayout container;
    private String lastId = "0";
    private String networkId = "";
    private String unitName = "";
    private String unitId = "";
    private ScrollView scrollView;
    /**
     * Paging cursor sent as "lastid". "" or "0" means the first page; showCards sets it to the id
     * of the last row added.
     */
    private String lastCardId = "";
    private String networkName = "";
    /**
     * True only after a page of 100 or more rows. loadCards clears it when it sends a request.
     */
    private boolean hasmore = false;
    /**
     * Filter taken from the "status" extra and sent unchanged; "" when the extra is absent.
     */
    private String status = "";

    @Override
    public void onResponse(String result, String tagName, String... args) {
        String msg = "";
        String err = "";
        extraArgs = args;
        try {
            JSONObject jsonObject = new JSONObject(result);
            ArrayList<HashMap<String, String>> dataArray = null;
            msg = jsonObject.getString("success");
            err = jsonObject.getString("error");
            if (err.equals("")) {
                if (tagName.equals("getdatawifi")) {
                    dataArray = AppUtils.parseDataArray(jsonObject);
                    showCards(dataArray);
                }


                // The row leaves the screen only after the server accepts the delete; on an error
                // reply it stays. Any exception from removeView is ignored, so the alert still
                // stands.
                if (tagName.equals("actionwifi")) {
                    AppUtils.showAlert(this, "", msg);
                    if (pendingRemoval != null) {
                        try {
                            container.removeView(pendingRemoval);
                        } catch (Exception e) {

                        }

                    }
                }

            } else {


                if (tagName.equals("actionwifi")) {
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

    /**
     * Holds the row of the most recently confirmed delete; it is set before the request is sent so
     * that onResponse knows which row to remove.
     */
    private View pendingRemoval;
    private String[] extraArgs;


    public void showCards(ArrayList<HashMap<String, String>> dataArray) {
        // An empty page shows a toast and keeps the current rows. hasmore stays false, as
        // loadCards cleared it, so scrolling stops asking for more.
        if (dataArray == null || dataArray.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات ", Toast.LENGTH_LONG).show();
            return;
        }
        // only a first page replaces the list; later pages are appended
        if (lastCardId.equals("") || lastCardId.equals("0")) {
            container.removeAllViews();
        }

        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < dataArray.size(); i++) {
            HashMap<String, String> map = dataArray.get(i);
            // Final so the dialog callback inside the delete listener can send this row's id.
            final String id = map.get("id");
            final View convertedView = inflater.inflate(R.layout.layout_wifi_card_item, null);
            TextView deletebtn = (TextView) convertedView.findViewById(R.id.btndelete);
            TextView statuView = (TextView) convertedView.findViewById(R.id.tvstatus);
            TextView unit = (TextView) convertedView.findViewById(R.id.tvunit);
            TextView numcard = (TextView) convertedView.findViewById(R.id.tvnumcard);
            String username = map.get("username");
            String password = map.get("password");
            // When username is empty but password is not, the password is shown as the card
            // number. For example username "" with password "7781" shows 7781.
            if (username.equals("") && !password.equals("")) {
                username = password;
            }

            numcard.setText("الرقم:" + username);
            unit.setText("فئة: " + map.get("unitname"));
            // Only the value "1" selects the second label; any other value, "0" included, keeps
            // the first.
            String status = "لم يبتاع";
            if (map.get("status").equals("1")) {
                status = "ابتاع";
            }
            statuView.setText(status);


            deletebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the positive button sends a request; the negative button does nothing,
                    // and the row stays on screen either way until the server replies.
                    new android.app.AlertDialog.Builder(WifiCardsActivity.this).setTitle("حذف").setMessage("هل انت متأكد انك ترغب في حذف الكرت؟").setIcon(R.drawable.ic_warning).setIcon(R.drawable.ic_warning).setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            pendingRemoval = convertedView;
                            String tag = "actionwifi";
                            HashMap<String, String> postDataParams = new HashMap<>();
                            postDataParams.put("isserver", "1");
                            postDataParams.put("networkid", networkId);
                            postDataParams.put("action", "delcard");
                            postDataParams.put("unitid", unitId);
                            postDataParams.put("cardid", id);
                            String[] params = AppUtils.makePair("android/actionWifi", "POST");
                            ServerRequestTask serverRequestTask = new ServerRequestTask(WifiCardsActivity.this, postDataParams, null, null, tag);
                            serverRequestTask.listener = WifiCardsActivity.this;
                            serverRequestTask.execute(params);

                        }
                    }).setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            });

            // Advances the cursor row by row, so after the loop it holds the last id of this page.
            // For example, a page ending in id 250 makes the next request send lastid "250".
            lastCardId = map.get("id");

            container.addView(convertedView);
        }
        // A page of at least 100 rows means more may exist. A shorter page leaves hasmore false,
        // which ends scroll loading.
        if (dataArray.size() >= 100) {
            hasmore = true;
        }


    }

    public void initViews() {

        // The unit name is appended only when one was passed, so a network-wide view has a
        // two-part title.
        String title2 = "كروت | " + networkName;
        if (!unitName.equals("")) {
            title2 += " | " + unitName;
        }
        AppUtils.setupSyncActionBar(this, title2, "cardsmynetwork");
        localDb = new LocalDatabase(this);
        container = (LinearLayout) findViewById(R.id.linparent);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {

                    @Override
                    public void onScrollChanged() {
                        // canScrollVertically(1) is false at the bottom. Since loadCards clears
                        // hasmore, repeated scroll events at the bottom send one request per page.
                        if (!scrollView.canScrollVertically(1)) {
                            if (hasmore) {
                                loadCards();
                            }
                        }
                        if (!scrollView.canScrollVertically(-1)) {
                            //scroll reach top
                        }
                    }
                });
    }

    public void loadCards() {

        String tag = "getdatawifi";
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", "1");
        postDataParams.put("networkid", networkId);
        postDataParams.put("unitid", unitId);
        postDataParams.put("lastid", lastCardId);
        postDataParams.put("status", status);

        // Cleared before sending, so scroll events during the wait cannot request the same page
        // again; showCards sets it back only for a full page.
        hasmore = false;
        String[] params = AppUtils.makePair("android/getDataWifi", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, postDataParams, null, null, tag);
        serverRequestTask.listener = this;
        serverRequestTask.execute(params);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void refreshMyData() {
        lastCardId = "";   // a refresh loads the first page anew
        loadCards();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_cards);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.get("netid") != null) {
                networkId = extras.getString("netid");
            }
            if (extras.get("netname") != null) {
                networkName = extras.getString("netname");
            }
            if (extras.get("unitid") != null) {
                unitId = extras.getString("unitid");
            }
            if (extras.get("unitname") != null) {
                unitName = extras.getString("unitname");
            }
            if (extras.get("status") != null) {
                status = extras.getString("status");
            }
        }
        // initViews must come before loadCards so the container and scroll listener exist when the
        // first page arrives. The empty lastCardId makes that first page clear the container.
        initViews();
        loadCards();
    }
}
