/*
 * Android screen where a logged-in user enters a 9-digit mobile number, lists the bagat entries
 * already on that line, and asks the server to add, renew or remove one. queryBagat posts to
 * android/queryBagat. Its response fills the cancel list, stores the line type in selectedType,
 * and chains fetchBagatData, whose response fills the radio group. Every request is a
 * ServerRequestTask with this activity as listener, and onResponse picks its handling branch by
 * the action tag passed to that task. selectedKey and selectedRow are shared between a cancel tap
 * and showResult, so that a successful removal hides the tapped row.
 */
package galnotia.yemoney;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.network.ServerRequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BagatActivity extends AppCompatActivity implements ResponseListener {

	public RadioGroup optionsGroup;
	public EditText mobileInput;
	public TextView responseText, mobileStatus;
	public Button queryButton;
	public LinearLayout queryResultsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bagat);

		// Finishing before starting LoginActivity keeps this screen out of the back stack. The
		// return skips bindViews, so every view field stays null on this path.
		if (!AppUtils.isLoggedIn(BagatActivity.this)) {

			Intent i = new Intent();
			i.setClass(BagatActivity.this, LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			this.finish();
			startActivity(i);

			return;
		}

		bindViews();
	}

	/**
	 * Must run before any handler below, since all of them read these fields.
	 */
	public void bindViews() {
		optionsGroup = (RadioGroup) findViewById(R.id.radibagats);
		mobileInput = (EditText) findViewById(R.id.numbertel);
		queryButton = (Button) findViewById(R.id.btnQuery);
		queryResultsList = (LinearLayout) findViewById(R.id.listQueryBagat);

		responseText = (TextView) findViewById(R.id.txtResponsebaga);
		mobileStatus = (TextView) findViewById(R.id.txtStatusMobile);

	}

	public void queryBagat(View v) {
		String mobile = mobileInput.getText().toString();

		// Rejects empty input, input AppUtils.isNumber refuses, and any length other than 9. For
		// example "77123456" has 8 characters and stops here with the error text.
		if (mobile.equals("") || !AppUtils.isNumber(mobile)
				|| !(mobile.length() == 9)) {
			responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
			return;
		}

		responseText.setText("جاري التحميل...");
		// Invoke Web Service

		HashMap<String, String> map = new HashMap<String, String>();

		map.put("mobile", mobile);
		ServerRequestTask request;

		String[] urlPairs = AppUtils.makePair("android/queryBagat", "POST");
		// The "querybagat" tag is what onResponse compares to route this reply.
		request = new ServerRequestTask(this, map, null, null, "querybagat");
		request.listener = this;
		request.execute(urlPairs);
	}

	public void fetchBagatData() {
		String mobile = mobileInput.getText().toString();

		if (mobile.equals("") || !AppUtils.isNumber(mobile)
				|| !(mobile.length() == 9)) {
			responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
			return;
		}

		responseText.setText("جاري التحميل...");
		// Invoke Web Service

		HashMap<String, String> map = new HashMap<String, String>();

		map.put("mobile", mobile);
		// selectedType is whatever the last querybagat reply left there, and it is "" if none has
		// arrived yet.
		map.put("typepaid", selectedType);
		ServerRequestTask request;

		String[] urlPairs = AppUtils.makePair("android/getDataBagat", "POST");
		request = new ServerRequestTask(this, map, null, null, "getDataBagat");
		request.listener = this;
		request.execute(urlPairs);
	}

	@Override
	public void onResponse(String response, String action, String... extras) {
		String successMsg = "", errMsg = "";
		try {

			JSONObject jsonObj = new JSONObject(response);

			// getString throws when a key is absent, which lands in the catch and replaces errMsg
			// with the read-error text.
			successMsg = jsonObj.getString("success");
			errMsg = jsonObj.getString("error");

			// A reply counts as success only when "success" is non-empty and "error" is empty.
			if (!successMsg.equals("") && errMsg.equals("")) {
				if (action.equals("getDataBagat")) {
					final JSONArray dataArray = jsonObj.getJSONArray("data");

					ArrayList<HashMap<String, String>> dataObjects = new ArrayList<HashMap<String, String>>();

					for (int i = 0; i < dataArray.length(); i++) {
						HashMap<String, String> hashMap;

						JSONObject dataObject = dataArray.getJSONObject(i);

						hashMap = new HashMap<String, String>();

						Iterator<?> keys = dataObject.keys();

						while (keys.hasNext()) {
							String key = (String) keys.next();
							String value = null;
							try {
								// JSONObject.get throws rather than returning null, and a JSON
								// null arrives as JSONObject.NULL, so this stores the text "null".
								if ((dataObject.get(key)) != null) {
									value = dataObject.get(key).toString();
								}

								hashMap.put(key, value);
							} catch (JSONException e) {
							}
						}

						dataObjects.add(hashMap);
					}

					// An empty data array leaves the loading text in place and the old radio
					// buttons untouched.
					if (dataObjects.size() > 0) {
						responseText.setText("");
						showOptions(dataObjects);
					}
				}

				if (action.equals("querybagat")) {
					final JSONArray dataArray = jsonObj.getJSONArray("data");

					ArrayList<HashMap<String, String>> dataObjects = new ArrayList<HashMap<String, String>>();

					for (int i = 0; i < dataArray.length(); i++) {
						HashMap<String, String> hashMap;

						JSONObject dataObject = dataArray.getJSONObject(i);

						hashMap = new HashMap<String, String>();

						Iterator<?> keys = dataObject.keys();

						while (keys.hasNext()) {
							String key = (String) keys.next();
							// Unlike the getDataBagat branch, a key that fails here is still
							// skipped, but the default is "" instead of null.
							String value = "";
							try {
								if ((dataObject.get(key)) != null) {
									value = dataObject.get(key).toString();
								}

								hashMap.put(key, value);
							} catch (JSONException e) {
							}
						}

						dataObjects.add(hashMap);
					}

					if (dataObjects.size() > 0) {
						showQueryResults(dataObjects);
					}

					// The line type is taken from the text after the last colon. For example
					// "type:prepaid" splits into ["type","prepaid"] and gives "prepaid", while a
					// message with no colon is used whole.
					String[] parts = successMsg.split(":");

					// Guards input made only of colons, for which split returns an empty array.
					if (parts.length > 0) {
						selectedType = parts[parts.length - 1];
					}

					// Call Bagat Data
					fetchBagatData();
					mobileStatus.setText(successMsg);
				}

				if (action.equals("actionbaga")) {
					showResult(successMsg, true);
				}

			} else {

				if (action.equals("actionbaga")) {
					showResult(errMsg, false);
				}
				if (action.equals("querybagat"))
					responseText.setText(errMsg);

			}
		} catch (Exception ex) {
			errMsg = "خطأ اثناء قراءة البيانات";

		}

		// Runs for every action, so a failed getDataBagat reply or a parse error is also shown
		// here.
		if (!errMsg.equals("")) {
			responseText.setText(errMsg);
		}
	}

	/**
	 * selectedKey and selectedRow are written only by the cancel-list handler and read by
	 * showResult.
	 */
	public String selectedKey = "", selectedType = "";
	public LinearLayout selectedRow;

	/**
	 * action is one of "New", "Renew" or "Remove", sent with the entry key and the validated
	 * mobile.
	 */
	public void requestAction(String action, String bagaKey) {
		String mobile = mobileInput.getText().toString();

		if (mobile.equals("") || !AppUtils.isNumber(mobile)
				|| !(mobile.length() == 9)) {
			responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
			return;
		}

		responseText.setText("جاري تنفيذ العملية...");
		// Invoke Web Service

		HashMap<String, String> map = new HashMap<String, String>();

		map.put("action", action);
		map.put("bagakey", bagaKey);

		map.put("mobile", mobile);
		ServerRequestTask request;

		String[] urlPairs = AppUtils.makePair("android/actionBaga", "POST");
		request = new ServerRequestTask(this, map, null, null, "actionbaga");
		request.listener = this;
		request.execute(urlPairs);
	}

	public void showResult(String str, boolean isSuccess) {
		responseText.setText(str);

		// Only a successful reply with a recorded key hides the row, and a failure leaves the list
		// unchanged.
		if (isSuccess) {
			if (!selectedKey.equals("")) {
				selectedRow.setVisibility(View.GONE);
			}
		}

	}

	public void showDialog(final String key) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		final String[] items = { "جديد", "تجديد", "الغاء" };

		// The item index maps in order to New, Renew and Remove for the given key.
		dialog.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				switch (which) {
				case 0:
					requestAction("New", key);
					break;
				case 1:
					requestAction("Renew", key);
					break;
				case 2:
					requestAction("Remove", key);
					break;

				}

			}
		});

		dialog.show();

	}

	public void showOptions(ArrayList<HashMap<String, String>> dataObjects) {

		// Clearing first keeps repeated replies from stacking duplicate buttons.
		optionsGroup.removeAllViews();
		for (HashMap<String, String> map : dataObjects) {

			// Create RadioButton

			final String optionId = map.get("baga_key");
			final String optionArabicName = map.get("baga_arname");
			String optionIsPaid = map.get("baga_paid");
			String optionType = map.get("baga_typeline");
			String optionPrice = map.get("baga_price");

			RadioButton option = new RadioButton(this);
			option.setText(optionArabicName + " / " + optionPrice);
			// The key travels in the tag so the click handler can read it without the map.
			option.setTag(optionId);

			optionsGroup.addView(option);

			option.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String tag = v.getTag().toString();

					// A key shorter than 3 characters, such as "" or "12", marks a heading row, so
					// an alert is shown instead of the dialog.
					if ((tag.equals("")) || tag.length() < 3) {
						AppUtils.showAlert(BagatActivity.this, "",
								"لا يمكن الاختيار! هـذا عنوان اختر باقة اخرى");
						return;
					}

					// Let the user pick the operation type
					showDialog(tag);

				}
			});
		}

	}

	public void showQueryResults(ArrayList<HashMap<String, String>> dataObjects) {

		// Rebuilt from scratch on every querybagat reply.
		queryResultsList.removeAllViews();
		for (HashMap<String, String> map : dataObjects) {

			final LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.VERTICAL);

			TextView name = new TextView(this);
			TextView cancel = new TextView(this);
			// The cancel label is a tinted TextView acting as the button.
			cancel.setTextColor(Color.parseColor("#e20b4a"));
			final String key = map.get("baga_key");
			String bagatName = map.get("baga_name");

			name.setText(bagatName);
			cancel.setTag(key);
			cancel.setText("الغاء");
			row.addView(name);
			row.addView(cancel);
			row.setBackgroundResource(R.drawable.bordershape);

			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String bagaKey = null;
					if (key != null)
						bagaKey = key;

					// A missing baga_key shows the error text instead of sending a request.
					if (bagaKey != null) {

						// Cancel Bagat
						requestAction("Remove", bagaKey);
						// Recorded so a successful actionbaga reply can hide this row through
						// showResult.
						selectedKey = bagaKey;
						selectedRow = row;

					} else {
						responseText.setText("خطاء");
					}

				}
			});

			queryResultsList.addView(row);
		}

		// Clears the loading text, but the fetchBagatData call that follows in onResponse sets it
		// again.
		responseText.setText("");
	}
}
