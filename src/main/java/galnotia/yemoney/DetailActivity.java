/*
 * Shows one operation's details and the actions on it. onCreate reads the operation id and an
 * optional map of list data from the intent extras. It renders that map at once through
 * showDetails, reveals the action buttons, and then always posts a loaddetail request for the same
 * id. The buttons delete the operation after confirmation, or open the edit, chat or print screens
 * with the id, reading other fields from the map last passed to showDetails.
 */
package galnotia.yemoney;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ServerRequestTask;

import java.util.HashMap;

public class DetailActivity extends AppCompatActivity {

    /**
     * Static so the views can be reached without a reference to the activity; each onCreate binds
     * them to the newest instance.
     */
    public static TextView runBackText;
    public static TextView errorText;
    public static View actionsLayout;
    private String opitemId = "";
    /**
     * Set only by showDetails; editItem and chatItem read it, so showDetails must have run before
     * they are used.
     */
    private HashMap<String, String> item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        setTitle("تفاصيل العملية");
        if (!AppUtils.isLoggedIn(this)) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(intent);
            return;
        }
        runBackText = (TextView) findViewById(R.id.txtloaddetail);
        errorText = (TextView) findViewById(R.id.txterrordetail);
        actionsLayout = findViewById(R.id.linactions);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("opitem_id"))
                opitemId = (String) extras.get("opitem_id");
            if (extras.containsKey("listData")) {
                showDetails(this, (HashMap<String, String>) extras.getSerializable("listData"));
                actionsLayout.setVisibility(View.VISIBLE);
            }
        }

        // opitem_id is sent empty when the intent did not supply one.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
        params.put("lastid", "");
        params.put("opitem_id", opitemId);
        params.put("key", AppUtils.secretKey);
        params.put("isserver", "1");
        new ServerRequestTask(this, params, null, null, "loaddetail").execute(AppUtils.makePair("android/getData", "POST"));
    }

    /**
     * The context must be a DetailActivity because it is cast to one; earlier rows are cleared, so
     * a repeated call replaces the list.
     */
    public static void showDetails(Context context, HashMap<String, String> data) {
        DetailActivity activity = (DetailActivity) context;
        activity.item = data;
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.lindetails);
        list.removeAllViews();

        // Done takes priority over seen: isDone "1" gives ready, otherwise isSeen "1" gives
        // cancelled, and anything else, missing values included, gives not ready.
        String status = "1".equals(data.get("opitem_isDone")) ? "جاهز"
                : "1".equals(data.get("opitem_isSeen")) ? "ملغي" : "غير جاهز";
        String[][] rows = {
                {"العملية", activity.operationName()},
                {"رقم العملية", data.get("opitem_id")},
                {"الزبون", data.get("opitem_name")},
                {"التلفون", data.get("opitem_tel")},
                {"رقم البطاقة", data.get("opitem_number_reg")},
                {"رقم الشريحة", data.get("opitem_number_sim")},
                {"السعر", data.get("opitem_price")},
                {"تاريخ التقديم", data.get("opitem_date_posted")},
                {"الحالة", status}};
        for (String[] row : rows) {
            // Fields that are missing or empty are left out instead of being shown with a blank
            // value.
            if (row[1] == null || row[1].equals("")) continue;
            TextView text = new TextView(context);
            text.setPadding(8, 8, 8, 8);
            text.setText(row[0] + ": " + row[1]);
            list.addView(text);
        }
    }

    /**
     * A non-empty operation_name wins; otherwise opitem_name_op is used even if empty, and "" is
     * returned only when both are absent.
     */
    private String operationName() {
        if (item.get("operation_name") != null && !item.get("operation_name").equals(""))
            return item.get("operation_name");
        if (item.get("opitem_name_op") != null)
            return item.get("opitem_name_op");
        return "";
    }

    public void deleteItem(View view) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("حذف العملية")
                .setMessage("هل أنت متأكد أنك ترغب في حذف العملية؟")
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("client_id", AppUtils.getClientInfo(DetailActivity.this).get("client_id"));
                        params.put("key", AppUtils.secretKey);
                        // Uses the id read from the extras, not the one in the shown map.
                        params.put("opitem_id", opitemId);
                        new ServerRequestTask(DetailActivity.this, params, null, null, "deleteitem").execute(AppUtils.makePair("android/delete", "POST"));
                    }
                })
                .setNegativeButton("الغاء", null)
                .show();
    }

    public void editItem(View view) {
        Intent i = new Intent();
        i.setClass(this, OperationActivity.class);
        i.putExtra("opitem_id", opitemId);
        i.putExtra("op_id", item.get("opitem_operation_id"));
        startActivity(i);
    }

    public void chatItem(View view) {
        Intent i = new Intent();
        i.putExtra("opitem_id", opitemId);
        i.putExtra("operation_name", operationName());
        i.setClass(this, ChatActivity.class);
        startActivity(i);
    }

    public void printItem(View view) {
        String client_id = AppUtils.getClientInfo(this).get("client_id");
        String token = AppUtils.getClientInfo(this).get("token");
        // The session token is not put in the URL. It sends a fresh random 8-character key and an
        // MD5 of that key, the token and the id, e.g. md5(key + token + "42") for operation 42.
        String randomstring = AppUtils.randomString(8);
        String cpass = AppUtils.md5(randomstring + token + opitemId);
        String url = AppUtils.serverUrl + "App/printsends?cid=" + client_id + "&token=" + cpass + "&key=" + randomstring + "&id=" + opitemId;

        Intent i = new Intent();
        i.setClass(this, WebActivity1.class);
        i.putExtra("url", url);
        startActivity(i);
    }
}
