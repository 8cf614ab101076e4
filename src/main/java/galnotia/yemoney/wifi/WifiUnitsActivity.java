/*
 * Manages the units of one network, each with a name and a price: it lists them from the server,
 * adds one from the top input fields, saves edits to a row and deletes a row after confirmation.
 * All three changes post to the same endpoint under the action tag "actionwifi". pendingAction and
 * pendingView record which change was started last, so onResponse can tell whether to clear the
 * inputs and refetch (add), remove the row locally (delete) or only show the server message
 * (save). The unit list itself comes from fetchData and is rebuilt by showItems.
 */
package galnotia.yemoney.wifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.network.ServerRequestTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class WifiUnitsActivity extends AppCompatActivity implements ResponseListener {
	private LinearLayout parentLayout;
	private LocalDatabase localDb;
	private String[] responseArgs;
	private String requestFlag = "0";
	private String networkId = "";
	private String networkName = "";
	private EditText unitEdit;
	private EditText priceEdit;
	private Button saveButton;
	private View pendingView;
	private String pendingAction = "";
	@Override
	public void onResponse(String result, String action, String... parameters) {
		responseArgs = parameters;
		String error;
		try {
			JSONObject response = new JSONObject(result);
			// On success, the "success" value is what the user sees as the alert body.
			String ok = response.getString("success");
			error = response.getString("error");

			// For an "actionwifi" error the user gets both this alert and the toast at the end of
			// the method; other actions only get the toast.
			if (!error.equals("")) {
				if (action.equals("actionwifi")) {
					AppUtils.showAlert(this, "", error);
				}
			} else {
				if (action.equals("getdatawifiunits")) {
					final ArrayList<HashMap<String, String>> items = AppUtils.parseDataArray(response);
					showItems(items);
				}
				if (action.equals("actionwifi")) {
					AppUtils.showAlert(this, "", ok);
					// After an add, the inputs are cleared and the list is refetched so the new
					// unit appears as a row.
					if (pendingAction.equals("add")) {
						unitEdit.setText("");
						priceEdit.setText("");
						fetchData();
					}
					// A delete removes the row from the screen without refetching; pendingView is
					// the row captured when the delete was confirmed.
					if (pendingAction.equals("delete") && pendingView != null) {
						try {
							parentLayout.removeView(pendingView);
						} catch (Exception e) {
						}
						
					}
				}
			}

		} catch (Exception e) {
			// Any exception, including malformed JSON or a missing "success" or "error" key, sets
			// this fixed message so the toast below shows it.
			error = "خطأ اثناء قراءة البيانات";
		}
		if (!error.equals("")) {
			Toast.makeText(WifiUnitsActivity.this, error, Toast.LENGTH_SHORT).show();
		}
	}

	public void showItems(ArrayList<HashMap<String, String>> list) {
		// An empty or null list leaves the old rows in place, because the method returns before
		// removeAllViews.
		if (list == null || list.size() <= 0) {
			Toast.makeText(WifiUnitsActivity.this, "لم يتم العثور على بيانات ", Toast.LENGTH_LONG).show();
			return;
		}
		parentLayout.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> data = list.get(i);
			// Unit rows are keyed by "id" in this response.
			final String unitId = data.get("id");
			final View itemView = inflater.inflate(R.layout.layout_wifi_unit, null);
			Button saveItemButton = (Button) itemView.findViewById(R.id.btnsave);
			Button deleteItemButton = (Button) itemView.findViewById(R.id.btndelete);
			// Final so the save handler reads whatever text these views hold at click time rather
			// than the values they were built with.
			final TextView unitView = (TextView) itemView.findViewById(R.id.unit);
			final TextView priceView = (TextView) itemView.findViewById(R.id.price);
			unitView.setText(data.get("name"));
			priceView.setText(data.get("price"));
			saveItemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// No branch in onResponse matches "save", so a successful save only shows the
					// server message and the row stays as typed.
					pendingAction = "save";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("isserver", "1");
					params.put("networkid", networkId);
					params.put("action", "save");
					params.put("unitid", unitId);
					params.put("name",unitView.getText().toString());
					params.put("price", priceView.getText().toString());
					String urlPair[] = AppUtils.makePair("android/actionWifi", "POST");
					ServerRequestTask task = new ServerRequestTask(WifiUnitsActivity.this, params, null, null, "actionwifi");
					task.listener = WifiUnitsActivity.this;
					task.execute(urlPair);
				}
			});
			deleteItemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// setIcon is called three times on the builder; the last call,
					// ic_dialog_alert, is the icon that takes effect.
					new AlertDialog.Builder(WifiUnitsActivity.this).setTitle("حذف").
					setMessage("هل انت متأكد انك ترغب في حذف الفئة؟").setIcon(R.drawable.ic_warning).setIcon(R.drawable.ic_warning).setPositiveButton("موافق", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Set only on confirm, so cancelling leaves pendingView and
							// pendingAction from the previous request unchanged.
							pendingView = itemView;
							pendingAction = "delete";
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("isserver", "1");
							params.put("networkid", networkId);
							params.put("action", "delete");
							params.put("unitid", unitId);
							String urlPair[] = AppUtils.makePair("android/actionWifi", "POST");
							ServerRequestTask task = new ServerRequestTask(WifiUnitsActivity.this, params, null, null, "actionwifi");
							task.listener = WifiUnitsActivity.this;
							task.execute(urlPair);
						}
					}).setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
						// Cancel sends nothing and just closes the dialog.
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			});
			parentLayout.addView(itemView);
		}
	}
	public void initViews() {
		AppUtils.setupSyncActionBar(WifiUnitsActivity.this, "فئات "+networkName + " | " + networkId, "wifiunits");
		localDb = new LocalDatabase(WifiUnitsActivity.this);
		parentLayout = ( LinearLayout) findViewById(R.id.linparent);
		priceEdit = ( EditText) findViewById(R.id.price);
		unitEdit = ( EditText) findViewById(R.id.unit);
		saveButton = (Button) findViewById(R.id.btnsave);
		// The top save button is the only entry to addUnit.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addUnit();
			}
		});
	}
	public void addUnit() {
		String unitName = unitEdit.getText().toString();
		String price = priceEdit.getText().toString();
		// Only an exactly empty string is rejected, so a name of "  " passes and is sent as is.
		if (unitName.equals("")) {
			AppUtils.showAlert(this, "", "من فضلك اكتب الفئة");
			return;
		}
		if (price.equals("")) {
			AppUtils.showAlert(this, "", "من فضلك اكتب سعر الفئة");
			return;
		}

		// Set before sending so that the reply clears the inputs and refetches the list.
		pendingAction = "add";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("isserver", "1");
			params.put("networkid", networkId);
			params.put("action", "add");
			params.put("name", unitName);
			params.put("price", price);
			String urlPair[] = AppUtils.makePair("android/actionWifi", "POST");
			ServerRequestTask task = new ServerRequestTask(this, params, null, null, "actionwifi");
			task.listener = this;
			task.execute(urlPair);
	}

	public void fetchData() {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("isserver", "1");
			params.put("networkid", networkId);
			// Only the "getdatawifiunits" tag decides how the reply is handled.
			requestFlag = "0";
			String urlPair[] = AppUtils.makePair("android/getDataWifiUnits", "POST");
			ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getdatawifiunits");
			task.listener = WifiUnitsActivity.this;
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
		setContentView(R.layout.activity_wifi_units);
		Intent intentVal = getIntent();
		Bundle bundle = intentVal.getExtras();
		if (bundle != null) {
			if (bundle.get("netid") != null) {
				networkId = bundle.getString("netid");
			}
			if (bundle.get("netname") != null) {
				networkName = bundle.getString("netname");
			}
		}
		// initViews binds parentLayout and the input fields before fetchData can start a reply
		// that writes into them.
		initViews();
		fetchData();
	}

	/**
	 * Re-runs fetchData, and the reply replaces all rows through showItems.
	 */
	public void refreshMyData() {
		fetchData();
	}
}
