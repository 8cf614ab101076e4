/*
 * Lists places from the server as tappable text rows, and a tap saves that place's details as the
 * client settings and opens MainActivity. onCreate binds the views, turns the error text into a
 * retry button and calls loadPlaces. loadPlaces clears the layout and posts the request, and
 * onResponse adds one styled TextView per record. Network availability is checked only when the
 * response arrives.
 */
package galnotia.yemoney;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceActivity extends AppCompatActivity implements ResponseListener {

    public LinearLayout placesLayout;
    public TextView errorText, loadingText;

    @Override
    public void onResponse(String data, String tag, String... args) {
        String error = "";
        // When offline, the response data is ignored and a fixed message is shown instead.
        if (AppUtils.isNetworkAvailable(this)) {
            try {
                JSONObject json = new JSONObject(data);
                String success = json.getString("success");
                error = json.getString("error");
                // Rows are built only when success is non-empty, error is empty and the tag
                // matches this request.
                if (!success.equals("") && error.equals("") && tag.equals("getplaces")) {
                    JSONArray djson = json.getJSONArray("data");
                    for (int i = 0; i < djson.length(); i++) {
                        JSONObject obj = djson.getJSONObject(i);
                        // Every field is read with getString, so a record missing any of them
                        // throws. Rows already added stay in the layout, and the later records are
                        // skipped.
                        String id = obj.getString("customer_id");
                        String name = obj.getString("customer_name");
                        String ename = obj.getString("customer_ename");
                        String address = obj.getString("customer_address");
                        String tel = obj.getString("customer_tel");
                        String note = obj.getString("customer_note");
                        String info = obj.getString("customer_info");
                        String terms = obj.getString("customer_terms");
                        String bank = obj.getString("customer_bank");

                        TextView txtView = new TextView(this);
                        txtView.setText(name + " / " + address);
                        txtView.setPadding(6, 16, 6, 16);
                        txtView.setTextColor(Color.parseColor("#FF3594DC"));
                        txtView.setBackgroundResource(R.drawable.bordershape);
                        txtView.setTextSize(18f);
                        // The customer_id is stored on the view and read back in the click
                        // handler, rather than taken from the loop variable.
                        txtView.setTag(id);
                        // Each row captures its own combined text, which is used both as the saved
                        // display value and in the confirmation toast.
                        final String ns = name + " " + address + " " + ename + " " + tel;
                        txtView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View viewObject) {
                                PlaceActivity.this.finish();
                                String id = viewObject.getTag().toString();

                                // Saves all the fields of the tapped record, using the loop locals
                                // this row's listener captured.
                                AppUtils.saveAllClientSettings(PlaceActivity.this, id, ns, name, tel, address,
                                        note, ename,
                                        info, terms, bank);

                                Toast.makeText(PlaceActivity.this, "تم تحديث الاتصال:" + ns, Toast.LENGTH_SHORT).show();
                                Intent nintent = new Intent();
                                nintent.setClass(PlaceActivity.this, MainActivity.class);
                                PlaceActivity.this.startActivity(nintent);
                                PlaceActivity.this.finish();

                            }
                        });
                        placesLayout.addView(txtView);
                    }
                }
            } catch (Exception e) {
                error = "خطأ اثناء قراءة البيانات";
            }
        } else error = "خطأ: يجب الاتصال بالانترنت";

        // The error text is only shown here, never hidden; loadPlaces hides it again when the user
        // retries.
        if (!error.equals("")) {
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
        }
        loadingText.setVisibility(View.GONE);
    }

    public void loadPlaces() {
        placesLayout.removeAllViews();   // a retry lists the places anew
        errorText.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
        HashMap<String, String> map = new HashMap<String, String>();
        // The request carries AppUtils.secretKey as its "key" field.
        map.put("key", AppUtils.secretKey);
        String[] pair = AppUtils.makePair("android/getPlaces", "POST");
        ServerRequestTask task = new ServerRequestTask(this, map, null, null, "getplaces");
        task.listener = this;
        // Runs on the default AsyncTask executor, unlike the thread-pool call used in other
        // screens.
        task.execute(pair);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Going back reopens MainActivity with FLAG_ACTIVITY_CLEAR_TOP and the "isclose" extra,
        // then finishes this screen.
        Intent i = new Intent();
        i.setClass(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("isclose", "okis");
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);
        setTitle(getString(R.string.app_name));
        // Any exception during setup or the first load is shown in an alert that includes the
        // exception text.
        try {
            placesLayout = (LinearLayout) findViewById(R.id.linplaces);
            errorText = (TextView) findViewById(R.id.txterrorplace);
            loadingText = (TextView) findViewById(R.id.lblloadplaces);
            errorText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loadPlaces();
                }
            });

            loadPlaces();
        } catch (Exception e) {
            AppUtils.showAlert(this, "خطأ تقني!", "الرجاء عرض الرسالة التالية للمدير الفني والتقني. "+"الخطأ:"+e);
        }
    }
}
