/*
 * Loads one network's unit rows from the server and shows each as a row with four tappable parts.
 * onCreate reads the network id and name from the launching intent, initViews binds the action bar
 * and row container, and fetchData posts the request. The reply comes back through onResponse,
 * which parses the data array and passes it to showItems. The row button opens
 * PutCardsWifiActivity, while the unit, paid and balance labels open WifiCardsActivity, the last
 * two adding a status extra of "1" or "0".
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
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.network.ServerRequestTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class WifiGallaryActivity extends AppCompatActivity implements ResponseListener {
	private LinearLayout parentLayout;
	private LocalDatabase localDb;
	private String[] responseArgs;
	private String requestFlag = "0";
	private String networkId = "";
	private String networkName = "";
	@Override
	public void onResponse(String result, String action, String... parameters) {
		responseArgs = parameters;
		String error;
		try {
			JSONObject response = new JSONObject(result);
			// The value is not kept, but getString throws if "success" is absent, which lands in
			// the catch and shows the parse-error toast.
			response.getString("success");
			error = response.getString("error");

			// Only the gallery fetch is handled here; a reply for any other action with an empty
			// error does nothing.
			if (error.equals("") && action.equals("getdatawifigallaray")) {
				final ArrayList<HashMap<String, String>> items = AppUtils.parseDataArray(response);
				showItems(items);
			}

		} catch (Exception e) {
			// Any exception replaces error with this fixed message, including malformed JSON, a
			// missing key or a failure inside showItems, so the toast below always fires on
			// failure.
			error = "خطأ اثناء قراءة البيانات";
		}
		// An empty error string means success; anything else is shown as a short toast.
		if (!error.equals("")) {
			Toast.makeText(WifiGallaryActivity.this, error, Toast.LENGTH_SHORT).show();
		}
	}

	public void showItems(ArrayList<HashMap<String, String>> list) {
		// Returning before removeAllViews leaves any rows from an earlier fetch on screen when the
		// new list is empty.
		if (list == null || list.size() <= 0) {
			Toast.makeText(WifiGallaryActivity.this, "لم يتم العثور على بيانات ", Toast.LENGTH_LONG).show();
			return;
		}
		// Clearing first keeps a repeat fetch through refreshMyData from stacking duplicate rows.
		parentLayout.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> data = list.get(i);
			// Copied into finals so the anonymous click handlers can use them; a missing key
			// yields null, which string concatenation in the labels shows as "null".
			final String unitId = data.get("unit_id");
			final String localNetId = data.get("network_id");
			View line = inflater.inflate(R.layout.layout_wifi_galarry_item, null);
			Button btnAdd = (Button) line.findViewById(R.id.btnadd);
			TextView balance = (TextView) line.findViewById(R.id.txtrem);
			TextView unit = (TextView) line.findViewById(R.id.txtunit);
			TextView paid = (TextView) line.findViewById(R.id.txtpaid);
			balance.setText(data.get("avail_qty") +" "+"الباقي في");
			unit.setText("فئة "+data.get("unit_name"));
			paid.setText("تم بيع "+data.get("paid_qty"));
			String status = data.get("status");
			final String unitname = data.get("unit_name");
			btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.putExtra("netid", localNetId);
					intent.putExtra("unitid", unitId);
					// networkName is read from the field when the click happens, not when the row
					// is built.
					intent.putExtra("netname", networkName);
					intent.putExtra("unitname", unitname);
					intent.setClass(WifiGallaryActivity.this, PutCardsWifiActivity.class);
					startActivity(intent);
				}
			});
			unit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("netid", localNetId);
					intent.putExtra("unitid", unitId);
					intent.putExtra("netname", networkName);
					intent.putExtra("unitname", unitname);
					intent.setClass(WifiGallaryActivity.this, WifiCardsActivity.class);
					startActivity(intent);
				}
			});
			paid.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("netid", localNetId);
					intent.putExtra("unitid", unitId);
					intent.putExtra("netname", networkName);
					intent.putExtra("unitname", unitname);
					// "1" here and "0" on the balance label let WifiCardsActivity tell which group
					// of cards was tapped.
					intent.putExtra("status", "1");
					intent.setClass(WifiGallaryActivity.this, WifiCardsActivity.class);
					startActivity(intent);
				}
			});
			balance.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("netid", localNetId);
					intent.putExtra("unitid", unitId);
					intent.putExtra("netname", networkName);
					intent.putExtra("unitname", unitname);
					intent.putExtra("status", "0");
					intent.setClass(WifiGallaryActivity.this, WifiCardsActivity.class);
					startActivity(intent);
				}
			});
			parentLayout.addView(line);
		}
	}
	public void initViews() {
		// The title joins name and id, so name "Home" with id "12" shows "Home | 12".
		AppUtils.setupSyncActionBar(WifiGallaryActivity.this, networkName + " | " + networkId, "wifigallarary");
		localDb = new LocalDatabase(WifiGallaryActivity.this);
		parentLayout = ( LinearLayout) findViewById(R.id.linparent);
	}
	public void fetchData() {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("isserver", "1");
			params.put("networkid", networkId);
			requestFlag = "0";
			String urlPair[] = AppUtils.makePair("android/getDataWifiGallary", "POST");
			ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getdatawifigallaray");
			task.listener = WifiGallaryActivity.this;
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
		setContentView(R.layout.activity_wifi_gallary);
		Intent intentVal = getIntent();
		Bundle bundle = intentVal.getExtras();
		// With no extras, networkId and networkName keep their "" defaults and the fetch is sent
		// with an empty networkid.
		if (bundle != null) {
			if (bundle.get("netid") != null) {
				networkId = bundle.getString("netid");
			}
			if (bundle.get("netname") != null) {
				networkName = bundle.getString("netname");
			}
		}
		// initViews must run before fetchData because showItems, reached from the reply, writes
		// into parentLayout.
		initViews();
		fetchData();
	}


	/**
	 * Sends the same request again; the reply rebuilds the whole list through showItems.
	 */
	public void refreshMyData() {
		fetchData();
	}
}
