/*
 * Drives one form for submitting or editing an operation. The fields shown, the lists loaded and
 * the checks run all depend on the comma-separated operationFields string and on operationId. Both
 * are static and come from the launching intent, the operation spinner or a server reply. Each
 * lookup or submission starts a ServerRequestTask tagged with an action name, and its reply
 * returns to onResponse, which parses the JSON and hands the rows to a filler that rebuilds a
 * spinner or the unitsGroup radio list, often caching them in a LocalDatabase. The submit button
 * confirms and posts the form through validateAndSubmit, while billSms confirms and sends the same
 * choice as a formatted SMS. Images from a custom gallery, the camera or the media picker are
 * compressed into selectedImages and uploaded with the form.
 */
package galnotia.yemoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import galnotia.yemoney.images.ImageLoader;
import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.SmsSender;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many fields here are static, so their values outlive a single instance of the activity. onCreate
 * resets opItemId and operationId, but operationFields keeps its previous value unless the intent
 * carries op_fields. Nearly every request names this activity as its listener, so all replies
 * funnel into onResponse.
 */
public class OperationActivity extends AppCompatActivity implements ResponseListener {

	public static String[] tarifNames;
	public static TextView loadingView;
	/**
	 * Holds the parameter map of the latest addEditOp submission. The addeditop reply later adds
	 * the server's opitem_id, date, price and image path to this same map.
	 */
	public static HashMap<String, String> submittedData;
	/**
	 * Request code for the contact picker; onActivityResult matches it to read the chosen phone
	 * number and display name.
	 */
	public static int contactPickCode = 409;
	public static LinearLayout wifiLayout;
	public static Spinner typeTarifSpinner;
	public static Spinner operationSpinner;
	/**
	 * Stays empty for a new operation and is set to an existing item's id when editing. While it
	 * is set, the image requirement is skipped, resetForm keeps the typed values, and the id is
	 * sent as idget.
	 */
	public static String opItemId = "";
	/**
	 * operationNames and operationIds are parallel arrays filled together by fillOperationSpinner.
	 * AppUtils.mapValue uses them to turn a spinner label into its id.
	 */
	public static String[] operationNames;
	public static String[] operationIds;
	public static Button submitButton;
	public static String operationId = "";
	/**
	 * A comma-separated list of view id names for the current operation. Most checks use substring
	 * tests (contains or indexOf), while qty, price and sumamount are matched as exact entries
	 * after splitting on commas.
	 */
	public static String operationFields = "";
	public static ImageView addContactView;
	public static Button scanSimButton;
	public static TextView submitStatusView;
	public static HashMap<String, String> opItemData;
	/**
	 * Parallel to tarifNames, including the "no" prompt row at index 0. Spinner positions can
	 * therefore index it directly without subtracting one.
	 */
	public static String[] tarifIds;
	public ImageLoader imageLoader;
	public Button cameraButton;
	public Dialog simDialog;
	public LinearLayout simNumbersLayout;
	public TextView simLoadingView;
	public EditText simSearchInput;
	public RadioButton simRadio;
	public CheckBox solfaCheckBox;
	public Button galleryButton;
	/**
	 * The MediaStore entry created just before launching the camera. The camera writes the photo
	 * to it, and onActivityResult reads it back under request code 1888.
	 */
	public Uri cameraImageUri;
	public RadioGroup unitsGroup;
	public RadioGroup payTypeGroup;
	public Button bagatButton;
	public TextView nameTelView;
	public TextView balanceView;
	public EditText senderInput, receiverInput, addressInput, transNoInput;
	private Spinner birthDaySpinner, birthMonthSpinner, birthYearSpinner;
	private Spinner issueDaySpinner, issueMonthSpinner, issueYearSpinner;
	/**
	 * Paths of compressed images picked for upload. toFileArray turns them into the files attached
	 * by validateAndSubmit, and the image grids display them.
	 */
	private ArrayList<String> selectedImages;
	private GridView imagesGrid;
	private LinearLayout typeOperationLayout;
	private EditText nameInput, cardNumberInput, phoneInput, amountInput, simNumberInput;
	private LinearLayout issueDateLayout, birthDateLayout;
	private EditText notesInput;
	private LinearLayout photoRegLayout2;
	/**
	 * Seeds the date picker with today's date each time selectDate opens it.
	 */
	private int pickedYear, pickedMonth, pickedDay;
	public EditText transNameInput;
	public Spinner wifiNetworkSpinner, wifiUnitSpinner;
	/**
	 * These lists back spinners whose first entry is a prompt. A spinner position p therefore
	 * refers to list index p - 1, and position 0 means nothing is chosen.
	 */
	ArrayList<HashMap<String, String>> wifiNetworks, wifiUnits, currencies;
	public Spinner currencySpinner, cityFromSpinner, cityToSpinner;
	ArrayList<HashMap<String, String>> citiesFrom, citiesTo;
	public Spinner transportSpinner;
	ArrayList<HashMap<String, String>> transports;
	public EditText ticketDateInput, ticketTimeInput;
	public LinearLayout ageTypeLayout;
	public RadioGroup ageRadioGroup;
	ArrayList<HashMap<String, String>> transfers;
	public Spinner transfersSpinner;
	View allWifiView, availableWifiView;
	LinearLayout addNumLayout;
	LinearLayout numsLayout;
	Dialog numsDialog;
	EditText selectedMobileInput;
	private LocalDatabase cacheDb;
	/**
	 * Extra arguments delivered with the latest reply. When the first one is "0", the filler
	 * methods also write the received rows into cacheDb.
	 */
	private String[] lastResponseArgs;
	private Button billSmsButton;
	private TextInputLayout numInputLayout;
	private EditText qtyInput, priceInput, sumInput;
	public Button selectImagesButton;
	public LinearLayout photoRegLayout;
	public TextView percentView;
	/**
	 * Request codes for the custom gallery and the media picker. The camera uses the literal 1888,
	 * and barcode scans are recognised by IntentIntegrator instead of by a code.
	 */
	private final int galleryRequestCode = 1520,
			pickRequestCode = 2630;
	public String pendingId = null;
	String opName = "";
	String lastContactName = "";
	/**
	 * A one-shot flag sent as "isserver". Each loader sends the current value and then resets it
	 * to "0", so refreshMyData sets it to "1" again before every call it makes.
	 */
	private String isServerFlag = "0";
	public String servType = "";
	public String extraInfo = "";
	/**
	 * Price from the "opprice" extra. onCreate assigns it before initViews, which copies it into
	 * the price field.
	 */
	private String priceText = "0";

	/**
	 * Opens custom_gallery for a result. Its reply carries the chosen paths in a "data" extra,
	 * separated by "|".
	 */
	private View.OnClickListener galleryClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(OperationActivity.this,
					custom_gallery.class);
			startActivityForResult(intent, galleryRequestCode);
		}
	};

	private View.OnClickListener cameraClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Returns without launching anything when the camera permission check fails. The user
			// has to tap the button again after granting permission.
			if (!AppUtils.checkCameraPermission(OperationActivity.this))
				return;
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "New Picture");
			values.put(MediaStore.Images.Media.DESCRIPTION,
					"From your Camera");
			// Inserts an empty image row first so the camera app has a target URI for the
			// full-size photo through EXTRA_OUTPUT.
			cameraImageUri = getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			startActivityForResult(cameraIntent, 1888);
		}
	};

	/**
	 * Shared click handler for the number rows that showSimNumbers builds. Each row's tag holds
	 * its number, which is copied into the SIM field before the dialog closes.
	 */
	public View.OnClickListener simNumberClick = new View.OnClickListener() {
		public void onClick(View v) {
			String nsim = v.getTag().toString();
			simDialog.dismiss();
			simNumberInput.clearFocus();
			simNumberInput.setText(nsim);
			simNumberInput.clearFocus();
			simDialog.dismiss();
		}
	};

	/**
	 * Binds the views and listeners this activity uses. It must run after setContentView and
	 * before any loader, because the loaders and the reply fillers use these fields. It also reads
	 * opitem_id from the intent and fills the two sets of date spinners.
	 */
	private void initViews() {
		qtyInput = (EditText) findViewById(R.id.qty);
		priceInput = (EditText) findViewById(R.id.price);
		priceInput.setText(priceText);
		sumInput = (EditText) findViewById(R.id.sumamount);
		qtyInput.addTextChangedListener(new TextWatcher() {

			// Recomputes the total whenever the quantity changes, as price times quantity. For
			// example, price "250" and quantity "3" give "750.0". A parse error leaves the total
			// untouched, and editing only the price does not recompute it.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String qty = qtyInput.getText().toString();
				if (!qty.equals("")) {
					try {
						double price = Double.parseDouble(priceInput.getText()
								.toString());
						double q = Double.parseDouble(qty);
						double result = price * q;
						sumInput.setText(String.valueOf(result));
					} catch (Exception e) {

					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		
		billSmsButton = (Button) findViewById(R.id.btnbillsms);
		selectedMobileInput = (EditText) findViewById(R.id.selectedmobilenum);
		addNumLayout = (LinearLayout) findViewById(R.id.linaddnum);
		cacheDb = new LocalDatabase(OperationActivity.this);
		wifiLayout = (LinearLayout) findViewById(R.id.linwifi);
		ageRadioGroup = (RadioGroup) findViewById(R.id.radioagetype);
		transportSpinner = (Spinner) findViewById(R.id.transportcms);
		transfersSpinner = (Spinner) findViewById(R.id.transfercms);
		currencySpinner = (Spinner) findViewById(R.id.currency);
		cityFromSpinner = (Spinner) findViewById(R.id.cityfrom);
		cityToSpinner = (Spinner) findViewById(R.id.cityto);
		citiesFrom = new ArrayList<HashMap<String, String>>();
		citiesTo = new ArrayList<HashMap<String, String>>();
		currencies = new ArrayList<HashMap<String, String>>();
		wifiNetworks = new ArrayList<HashMap<String, String>>();
		wifiUnits = new ArrayList<HashMap<String, String>>();
		wifiNetworkSpinner = (Spinner) findViewById(R.id.wifinetwork);
		wifiUnitSpinner = (Spinner) findViewById(R.id.wifiunit);
		senderInput = (EditText) findViewById(R.id.sender);
		receiverInput = (EditText) findViewById(R.id.receiver);
		addressInput = (EditText) findViewById(R.id.address);
		transNoInput = (EditText) findViewById(R.id.transno);
		ticketDateInput = (EditText) findViewById(R.id.ticketd);
		ticketTimeInput = (EditText) findViewById(R.id.tickett);
		transNameInput = (EditText) findViewById(R.id.transname);
		balanceView = (TextView) findViewById(R.id.txtbalance);
		nameTelView = (TextView) findViewById(R.id.txtnametel);
		bagatButton = (Button) findViewById(R.id.btnBagat);
		
		cameraButton = (Button) findViewById(R.id.btncamera);
		cameraButton.setOnClickListener(cameraClick);
		typeTarifSpinner = (Spinner) findViewById(R.id.typetarif);
		birthDaySpinner = (Spinner) findViewById(R.id.dbd);
		birthMonthSpinner = (Spinner) findViewById(R.id.mbd);
		birthYearSpinner = (Spinner) findViewById(R.id.ybd);
		issueDaySpinner = (Spinner) findViewById(R.id.dis);
		issueMonthSpinner = (Spinner) findViewById(R.id.mis);
		issueYearSpinner = (Spinner) findViewById(R.id.yis);
		operationSpinner = (Spinner) findViewById(R.id.operation);
		selectImagesButton = (Button) findViewById(R.id.btnselectimagesop);
		photoRegLayout = (LinearLayout) findViewById(R.id.photo_reg);
		imagesGrid = (GridView) findViewById(R.id.grddisplayimgsop);
		selectImagesButton.setOnClickListener(galleryClick);

		submitButton = (Button) findViewById(R.id.btnaddop);
		solfaCheckBox = (CheckBox) findViewById(R.id.solfa);
		payTypeGroup = (RadioGroup) findViewById(R.id.radiotypepay);
		scanSimButton = (Button) findViewById(R.id.btnScanNumberSim);
		
		galleryButton = (Button) findViewById(R.id.btnopengallery);
		galleryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, pickRequestCode);
			}
		});

		percentView = (TextView) findViewById(R.id.txtprocent);

		typeOperationLayout = (LinearLayout) findViewById(R.id.typeoperation);
		ageTypeLayout = (LinearLayout) findViewById(R.id.agetype);
		nameInput = (EditText) findViewById(R.id.name_c);
		cardNumberInput = (EditText) findViewById(R.id.number_reg);
		phoneInput = (EditText) findViewById(R.id.tel);
		addContactView = (ImageView) findViewById(R.id.btnAddContact);
		
		// Each of the three trip spinners asks refreshTransportPrice for a quote. That method
		// sends a request only once all three selections are made.
		transportSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
		                int position, long id) {
		        	refreshTransportPrice();
		        }
	
		        @Override
		        public void onNothingSelected(AdapterView<?> parentView) {
		        }
		        
		        });
		cityFromSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
		                int position, long id) {
		        	refreshTransportPrice();
		        }
	
		        @Override
		        public void onNothingSelected(AdapterView<?> parentView) {
		        }
		        
		        });
		cityToSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
		                int position, long id) {
		        	refreshTransportPrice();
		        }
	
		        @Override
		        public void onNothingSelected(AdapterView<?> parentView) {
		        }
		        
		        });
		// Runs on every edit of the phone number. The first two digits select which unit or offer
		// list to load, and a full nine-digit number triggers a name lookup.
		phoneInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Registers a watcher that hides the soft keyboard once the number reaches nine
				// characters.
				final EditText telInput = (EditText) findViewById(R.id.tel);
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(9);
				telInput.addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					public void afterTextChanged(Editable s) {

						if (s.length() == 9) {
							InputMethodManager imm = (InputMethodManager) getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(telInput.getWindowToken(), 0);
						}
					}
				});
				// For operation 145, only the prefix 73 loads offers, and any other two-digit
				// prefix clears the list. The getChildCount guard loads the list only while it is
				// empty, so typing more digits does not reload it.
				String num = phoneInput.getText().toString();
				if(operationId.equals("145")) {
					if(num.length()>=2) {
						String checkPhone = num.substring(0,2);
						
						if(checkPhone.equals("73")) {
							if(unitsGroup.getChildCount()<=0) loadMtnOffers();
												
						}else {
							unitsGroup
							.removeAllViews();
						}
					}else {
						if(num.length()<2) unitsGroup
						.removeAllViews();
					}
				}
				// Operation 279 reloads its offers on every edit once two digits exist, and
				// operation 180 reloads on every edit regardless of length.
				if(operationId.equals("279") && num.length()>=2) loadSabaOffers();
				if(operationId.equals("180")) loadWhyMax();
				// For operation 126 the prefix picks the provider list: 73 loads loadMtnUnits, 71
				// loadSabaUnits, 77 loadMobileUnits and 70 loadWhyUnits. Any other prefix clears
				// the radio list.
				if(operationId.equals("126")) {
				if(num.length()>=2) {
					String operator = num.substring(0,2);
					if(operator.equals("73")) {
						if(unitsGroup.getChildCount()<=0) loadMtnUnits();
					}else if(operator.equals("71")) {
						if(unitsGroup.getChildCount()<=0) loadSabaUnits();
					}
					else if(operator.equals("77")) {
						if(unitsGroup.getChildCount()<=0) loadMobileUnits();
					}
					else if(operator.equals("70")) {
						if(unitsGroup.getChildCount()<=0) loadWhyUnits();
					}else {
						unitsGroup
						.removeAllViews();
					}
				}else {
					if(num.length()<2) unitsGroup
					.removeAllViews();
				}}
				String numval = phoneInput.getText()
						.toString().trim();
				// At exactly nine trimmed characters, a name from the device contacts is shown at
				// once. A "getnametel" request then asks the server, whose answer may replace that
				// name in onResponse.
				if (numval.length() == 9) {
					String nameTel = AppUtils.getContactName(phoneInput.getText()
							.toString().trim(),lastContactName,OperationActivity.this);
					if (!nameTel.isEmpty()) {
						nameTelView.setText(nameTel);
						lastContactName = nameTel;
					} else {
						nameTelView.setText("");
						lastContactName="";
					}
					HashMap<String, String> params = new HashMap<String, String>();
					
					params.put("baseUrl", ""+numval);
					String urlPath = "android/test";
					String urlType = "GET";
					String[] urls = AppUtils.makePair(urlPath, urlType);
					ServerRequestTask requester = new ServerRequestTask(
							OperationActivity.this, params, null, null, "getnametel");
					requester.listener = OperationActivity.this;
					requester.execute(urls);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {

			}
		});
		
		amountInput = (EditText) findViewById(R.id.anothersum);
		amountInput = (EditText) findViewById(R.id.anothersum);
		// When the amount field loses focus during operation 151, the send-money percentage is
		// requested. The reply is shown in an alert under the getprcntsm action.
		amountInput.setOnFocusChangeListener(new OnFocusChangeListener() {
	        public void onFocusChange(View v, boolean hasFocus){
	            if(!hasFocus && OperationActivity.operationId.equals("151")){
	            	loadPercentSendMoney();
	            }
	        }

			
	    });
		simNumberInput = (EditText) findViewById(R.id.number_sim);
		issueDateLayout = (LinearLayout) findViewById(R.id.date_e);
		birthDateLayout = (LinearLayout) findViewById(R.id.date_p);
		notesInput = (EditText) findViewById(R.id.txt_notes);
		photoRegLayout2 = (LinearLayout) findViewById(R.id.photo_reg);

		simRadio = (RadioButton) findViewById(R.id.radioSim);
		unitsGroup = (RadioGroup) findViewById(R.id.radiounits);

		// Tapping the SIM field opens the number-search dialog only while the SIM radio option is
		// checked; otherwise the field is edited normally.
		simNumberInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (simRadio.isChecked())
					showDialog();
			}
		});
		// Shows the fee that applies to the amount being typed. Operations 114 and 117 compute it
		// locally, while operations 156 and 252 ask the server.
		amountInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String qty = amountInput.getText()
						.toString();
				// Adds a 1% commission on the device. An amount of "1000" gives a commission of
				// 10.0, so the text reports that 1010.0 will be deducted.
				if(OperationActivity.operationId!=null && !OperationActivity.operationId.equals("") && (OperationActivity.operationId.equals("114") || OperationActivity.operationId.equals("117")) ) {
					if(!qty.equals("")) {
						Double price = Double.parseDouble(qty);
						Double percent = calculateCommission(qty);
						String text = " سيتم خصم مبلغ "+(price+percent.doubleValue())+"ريــال من رصيدك.";
						percentView.setText(text);
					}
				}
				// Needs a nine-digit phone number before asking the server for the percentage;
				// otherwise an alert asks for the phone first. Operation 252 also sends the prefix
				// "711".
				if(OperationActivity.operationId!=null && !OperationActivity.operationId.equals("") && (OperationActivity.operationId.equals("156") || OperationActivity.operationId.equals("252")) ) {
					String phone = phoneInput.getText().toString();
					if(!phone.equals("") && phone.length()==9) {
					
					percentView.setText("انتظر قليلاً جاري حساب نسبة العمولة...");
					String prefix = null;
					if(OperationActivity.operationId.equals("252")) prefix = "711";
					requestPercent(qty, phone,prefix);
					}else {
						AppUtils.showAlert(
								OperationActivity.this,
								"",
								"يجب كتابة رقم التلفون اولاً");
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		submitStatusView = (TextView) findViewById(R.id.lbldisplayrsubmitop);
		// Builds a confirmation for the chosen amount before submitting. When no confirmation
		// applies, it calls validateAndSubmit directly.
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String amount = amountInput.getText().toString();
				String phone = phoneInput.getText().toString();
				int unitYerId = unitsGroup.getCheckedRadioButtonId();
				String operation = operationId;
				// With no typed amount, operations 126, 145 and 279 use the checked unit's radio
				// label as the amount. This local value only feeds the confirmation text, because
				// validateAndSubmit reads the amount field again.
				if (amount.isEmpty()) {
					if (!operation.equals("no"))
						if (operation.equals("126")
								|| operation.equals("145")
								|| operation.equals("279")) {
							View radioButton = unitsGroup
									.findViewById(unitYerId);
							if (radioButton != null) {
								int unitIndex = unitsGroup
										.indexOfChild(radioButton);
								RadioButton btn = (RadioButton) unitsGroup
										.getChildAt(unitIndex);
								String selection = (String) btn.getText();
								amount = selection;
							} else {
								amount = "";
							}
						} else {
							amount = "";
						}
				}
				// The confirmation appears only when an amount was resolved and the
				// transfer-number field is empty. A filled name field replaces the message with a
				// shorter one, and filled sender and receiver fields replace it with transfer
				// wording.
				if (!amount.equals("") && transNoInput.getText().toString().isEmpty()) {
					String title = opName;
					String nameTel = AppUtils.getContactName(phone, lastContactName, OperationActivity.this);
					String alertMsg = "سيتم تسديد الرقم:" + phone
							+ ". بمبلغ:" + amount;
					alertMsg = alertMsg
							+ "\n"
							+ (nameTel.isEmpty() && !lastContactName.isEmpty() ? lastContactName
									: nameTel) + "\nهل توافق؟";
					if (!nameInput.getText().toString().equals("")) { 
						alertMsg = "  رقم الموبايل:" + phone
								+ ". المبلغ:" + amount + "\n\nهل توافق؟";
					}
					if(!senderInput.getText().toString().isEmpty() && !receiverInput.getText().toString().isEmpty() && transNoInput.getText().toString().isEmpty()) {
						alertMsg = "سيتم تحويل مبلغ وقدرة:"+amount+"ريال \n للمستفيد:"+receiverInput.getText().toString()+"\n هل توافق؟";
					}
					new AlertDialog.Builder(OperationActivity.this)
							.setTitle(title)
							.setMessage(alertMsg)									
							.setIcon(R.drawable.ic_warning)
							.setPositiveButton(
									"موافق",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											validateAndSubmit();
										}
									})
							.setNegativeButton("الغاء",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

										}
									})
							.setIcon(android.R.drawable.ic_dialog_alert).show();

				} else {
					// Without an amount, a chosen Wi-Fi network and unit lead to a card
					// confirmation that shows the unit price. Both spinners hold a prompt row, so
					// position 2 reads wifiUnits.get(1).
					if(wifiUnitSpinner!=null && wifiUnits != null && wifiNetworks != null && wifiUnits.size()>0 && wifiUnitSpinner.getSelectedItemPosition()>0 && wifiNetworkSpinner.getSelectedItemPosition()>0) {
						int wifiIndex = wifiUnitSpinner.getSelectedItemPosition()-1;
						int networkIndex = wifiNetworkSpinner.getSelectedItemPosition()-1;
						String unitPrice = wifiUnits.get(wifiIndex)
								.get("price");
						String unitName = wifiUnits.get(wifiIndex)
								.get("name");
						String networkName = wifiNetworks.get(networkIndex)
								.get("name");
					String alertMsg = "لقد طلبت كرت واي فاي   \n فئة الكرت "+unitName+"\n سيتم خصم مبلغ "+unitPrice+"  ريال من رصيد\u066c هل توافق؟";
					new AlertDialog.Builder(OperationActivity.this)
					.setTitle(networkName)
					.setMessage(alertMsg)									
					.setIcon(R.drawable.ic_warning)
					.setPositiveButton(
							"موافق",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									validateAndSubmit();
								}
							})
					.setNegativeButton("الغاء",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {

								}
							})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
					}else{
					// With nothing to confirm, validation and submission run immediately.
					validateAndSubmit();
					}
				}
			}
		});
		// Picking an operation first calls resetForm to hide the previous operation's fields. It
		// then stores the new id, or clears operationId when the "no" prompt row is selected.
		operationSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						String operation = AppUtils.mapValue(operationSpinner.getSelectedItem().toString(), operationNames, operationIds);
						resetForm();
						if (!operation.equals("no")) {
							notesInput.setVisibility(View.VISIBLE);
							OperationActivity.operationId = operation;
						} else {
							OperationActivity.operationId = "";
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		
		// Selecting a real network (position above 0) requests its card units. The prompt row
		// requests nothing.
		wifiNetworkSpinner
		.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if(position>0) loadWifiUnits();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// An opitem_id in the intent marks an existing item being edited. onCreate reads the same
		// key again.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("opitem_id")) {
				opItemId = (String) extras.get("opitem_id");
			}
		}
		// The birth-date spinners offer fixed years, while the issue-date spinners run up to the
		// current year.
		setupDateSpinners(birthDaySpinner, birthMonthSpinner, birthYearSpinner,true);
		setupDateSpinners(issueDaySpinner, issueMonthSpinner, issueYearSpinner,false);
	}

	/**
	 * Sends the one-shot server flag and clears it. The reply arrives as gettypetarif and fills
	 * typeTarifSpinner.
	 */
	private void loadTarifTypes() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		params.put(
				"client_id",
				AppUtils.getClientInfo(OperationActivity.this).get("client_id"));
		params.put("key", AppUtils.secretKey);
		String urlPath = "android/getTypesTarif";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null,"gettypetarif");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}

	/**
	 * Asks the server which fields the current operationId uses. The getfieldsop reply stores
	 * them, shows those views and loads the lists they need.
	 */
	private void loadOperationFields() {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		params.put(
				"client_id",
				AppUtils.getClientInfo(OperationActivity.this).get("client_id"));
		params.put("operation_id", operationId);
		params.put("key", AppUtils.secretKey);
		String urlPath = "android/getFields";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null,"getfieldsop");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}

	/**
	 * Returns true unconditionally, so billSms never stops at its permission branch.
	 */
	private boolean hasPermissions() {
		return true;
	}

	/**
	 * Resolves each name in operationFields to a view id with getIdentifier and makes that view
	 * visible, along with its companions: the scan button, the contact icon or the Wi-Fi block.
	 * ctx must be an Activity. An unknown name or a failed cast throws inside the try, is ignored,
	 * and the loop moves on to the next name.
	 */
	public static void showVisibleFields(Context ctx) {
		if (!operationFields.equals("")) {
			String[] fields = operationFields.split(",");
			for (int i = 0; i < fields.length; i++) {
				String field = fields[i];
				// Skips the empty segments produced by doubled or trailing commas.
				if (!field.equals("")) {
					try {
						int viewId = ctx.getResources().getIdentifier(field, "id",
								ctx.getPackageName());
						View fieldHolder = ((Activity) ctx).findViewById(viewId);
						if (fieldHolder instanceof LinearLayout) {
							fieldHolder.setVisibility(View.VISIBLE);
						} else {
							fieldHolder.setVisibility(View.VISIBLE);
						}
						if (viewId == R.id.number_sim) scanSimButton.setVisibility(View.VISIBLE);
						if (viewId == R.id.tel) addContactView
								.setVisibility(View.VISIBLE);
						if (viewId == R.id.wifinetwork) wifiLayout
								.setVisibility(View.VISIBLE);
						// Text inputs sit two levels inside a TextInputLayout, so the grandparent
						// is revealed as well. If it is another type, the cast fails and is
						// caught.
						if (fieldHolder instanceof EditText) {
							TextInputLayout fieldLayout = (TextInputLayout) ((EditText) fieldHolder)
									.getParent().getParent();
							fieldLayout.setVisibility(View.VISIBLE);
						}
					} catch (Exception ex) {
					}
				}
			}
		}

	}

	/**
	 * Splits the operation rows into labels and ids. Each map must hold both op_name and op_id, so
	 * that the two counters stay aligned and spinner position i matches ids[i].
	 */
	public static void fillOperationSpinner(Context ctx, ArrayList<HashMap<String, String>> data) {
		String[] items = new String[data.size()];
		String[] ids = new String[data.size()];
		int operationsCounter = 0, idsCounter = 0;
		for (int i = 0; i < data.size(); i++) {
			for (Map.Entry<String, String> entry : data.get(i).entrySet()) {
				String value = entry.getValue();
				String key = entry.getKey();
				if(key.equals("op_name")) {
					items[operationsCounter]=value;
					operationsCounter++;
				}
				if(key.equals("op_id")) {
					ids[idsCounter]=value;
					idsCounter++;
				}				
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
				R.layout.support_simple_spinner_dropdown_item, items);
		operationSpinner.setAdapter(adapter);
		// Publishing both arrays lets the spinner listener and validateAndSubmit translate a
		// selection back into its id.
		operationNames = items;
		operationIds = ids;
	}
	
	/**
	 * Each spinner starts with a prompt label at position 0, which validateAndSubmit compares
	 * against. Days always run from 1 to 31 whatever the month. Birth years run from 1920 to 2010,
	 * since the loop stops before 2011, and issue years run from 1990 to the current year.
	 */
	private void setupDateSpinners(Spinner day,Spinner month,Spinner year,Boolean isBirthDate) {
		List<String> dayList = new ArrayList<String>();
		dayList.add("اليوم");
		for (int i = 1; i < 32; i++) {
			dayList.add(String.valueOf(i));
		}
		String[] daysArr = dayList.toArray(new String[dayList.size()]);
		ArrayAdapter<String> dAdapter = new ArrayAdapter<String>(this,
				R.layout.support_simple_spinner_dropdown_item, daysArr);
		day.setAdapter(dAdapter);
		// set months
		List<String> monthList = new ArrayList<String>();
		monthList.add("الشهر");
		for (int i = 1; i < 13; i++) {
			monthList.add(String.valueOf(i));
		}
		String[] monthsArr = monthList.toArray(new String[monthList.size()]);
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this,
				R.layout.support_simple_spinner_dropdown_item, monthsArr);
		month.setAdapter(mAdapter);
		// set years
		List<String> yearsList = new ArrayList<String>();
		yearsList.add("السنة");
		if(isBirthDate) {
			for (int i = 1920; i < 2011; i++) {
				yearsList.add(String.valueOf(i));
			}
		} else {
			Calendar calendar = Calendar.getInstance();
			int currentYear = calendar.get(Calendar.YEAR);
			for (int i = 1990; i <= currentYear; i++) {
				yearsList.add(String.valueOf(i));
			}
		}
		String[] yearsArr = yearsList.toArray(new String[yearsList.size()]);
		ArrayAdapter<String> yAdapter = new ArrayAdapter<String>(this,
				R.layout.support_simple_spinner_dropdown_item, yearsArr);
		year.setAdapter(yAdapter);
	}

	/**
	 * Same split as for operations, but the rows include the "no" prompt. That lets
	 * validateAndSubmit and billSms use the spinner position directly as an index into tarifIds.
	 */
	public static void fillTarifSpinner(Context ctx, ArrayList<HashMap<String, String>> data) {
		String[] items = new String[data.size()];
		String[] ids = new String[data.size()];
		int nameCounter = 0, idsCounter = 0;
		for (int i = 0; i < data.size(); i++) {
			for (Map.Entry<String, String> entry : data.get(i).entrySet()) {
				String value = entry.getValue();
				String key = entry.getKey();
				if(key.equals("tarif_name")) {
					items[nameCounter]=value;
					nameCounter++;
				}
				if(key.equals("tarif_id")) {
					ids[idsCounter]=value;
					idsCounter++;
				}				
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
				R.layout.support_simple_spinner_dropdown_item, items);
		typeTarifSpinner.setAdapter(adapter);
		tarifIds = ids;
		tarifNames = items;
	}

	/**
	 * Requests the transport companies; the gettransport reply fills transportSpinner.
	 */
	public void loadTransport() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		String urlPath = "android/getTransport";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null,"gettransport");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}
	
	/**
	 * Requests the transfer companies; the gettransfers reply fills transfersSpinner.
	 */
	public void loadTransfers() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		String urlPath = "android/getTransfers";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null,"gettransfers");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}
	
	/**
	 * A single city list serves both the origin and destination spinners, filled from the getcity
	 * reply.
	 */
	public void loadCities() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		String urlPath = "android/getCity";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null,"getcity");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}

	/**
	 * Requests each lookup list only when its field name appears in operationFields. It runs from
	 * onCreate and again after a getfieldsop reply. cityfrom and cityto share one request.
	 */
	public void loadRequiredLists() {
		if (operationFields.contains("typetarif")) {
			loadTarifTypes();
		}
		if(operationFields.contains("wifinetwork")) {
			loadWifiNetworks("");
		}
		if(operationFields.contains("currency")) {
			loadCurrency();
		}
		if(operationFields.contains("cityfrom") || operationFields.contains("cityto")) {
			loadCities();
		}
		if(operationFields.contains("transportcms")) {
			loadTransport();
		}
		if(operationFields.contains("transfercms")) {
			loadTransfers();
		}
	}

	/**
	 * Checks the visible fields in a fixed order and stops at the first failure with an alert,
	 * returning false. Once all pass, it builds the full parameter map, attaches the images and
	 * posts to addEditOp. A true result only means the request was started; the outcome arrives in
	 * onResponse as addeditop.
	 */
	public Boolean validateAndSubmit() {
		String operationIdVal = OperationActivity.operationId;
		if (OperationActivity.operationId.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر نوع العملية");
			return false;
		}
		String tarifIdVal = "";
		// The prompt row is part of tarifIds, so the raw position is used. Position 0 yields "no"
		// and triggers the alert.
		if (operationFields.indexOf("typetarif") != -1 && tarifIds != null && tarifIds.length > 0) {
			tarifIdVal = tarifIds[typeTarifSpinner
					.getSelectedItemPosition()];
			if (tarifIdVal.equals("no")) {
				if (operationFields.indexOf("typetarif") != -1) {
					AppUtils.showAlert(OperationActivity.this, "",
							"من فضلك اختر نوع الباقة");
					return false;
				}
			}
		}
		// A checked radio maps to "1" for the SIM option and "2" for any other. Nothing checked is
		// an error only when typeoperation is listed.
		int selectedTypeId = ((RadioGroup) findViewById(R.id.rdiotypeoperation))
				.getCheckedRadioButtonId();
		String rdoStatusTxt = "";
		if (selectedTypeId == -1) {
			if (operationFields.indexOf("typeoperation") != -1) {
				AppUtils.showAlert(OperationActivity.this, "",
						"من فضلك اختر نوع الشريحة");
				return false;
			}
		} else {
			rdoStatusTxt = selectedTypeId == R.id.radioSim ? "1" : "2";
		}
		String fullName = nameInput.getText().toString();
		if (operationFields.indexOf("name_c") != -1 && fullName.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اكتب اسم الزبون");
			return false;
		}
		String proofNumber = cardNumberInput.getText().toString();
		if (operationFields.indexOf("number_reg") != -1
				&& proofNumber.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اكتب رقم البطاقة");
			return false;
		}
		String telNumber = phoneInput.getText().toString();
		if (operationFields.indexOf("tel") != -1
				&& telNumber.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اكتب رقم الهاتف");
			return false;
		}
		String amount = amountInput.getText().toString();
		if (operationFields.indexOf("anothersum") != -1
				&& amount.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اكتب المبلغ ");
			return false;
		}
		String simNumberVal = simNumberInput.getText().toString();
		if (operationFields.indexOf("number_sim") != -1 && simNumberVal.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اكتب رقم الشريحة/ البرمجة");
			return false;
		}
		// The date checks compare the selected label with the prompt text from setupDateSpinners,
		// so the prompt strings must stay identical in both places.
		String dayIssueVal = issueDaySpinner.getSelectedItem().toString();
		if (operationFields.indexOf("date_e") != -1
				&& dayIssueVal.equals("اليوم")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر اليوم من تأريخ الاصدار");
			return false;
		}
		String monthIssueVal = issueMonthSpinner.getSelectedItem()
				.toString();
		if (operationFields.indexOf("date_e") != -1
				&& monthIssueVal.equals("الشهر")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر الشهر من تأريخ الاصدار");
			return false;
		}
		String yearIssueVal = issueYearSpinner.getSelectedItem().toString();
		if (operationFields.indexOf("date_e") != -1
				&& yearIssueVal.equals("السنة")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر السنة من تأريخ الاصدار");
			return false;
		}
		String dayBdVal = birthDaySpinner.getSelectedItem().toString();
		if (operationFields.indexOf("date_p") != -1
				&& dayBdVal.equals("اليوم")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضك اختر اليوم من تأريخ الميلاد");
			return false;
		}
		String monthBdVal = birthMonthSpinner.getSelectedItem().toString();
		if (operationFields.indexOf("date_p") != -1
				&& monthBdVal.equals("الشهر")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضك اختر الشهر من تأريخ الميلاد");
			return false;
		}
		String yearBdVal = birthYearSpinner.getSelectedItem().toString();
		if (operationFields.indexOf("date_p") != -1
				&& yearBdVal.equals("السنة")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضك اختر السنة من تأريخ الميلاد");
			return false;
		}
		// Attachments are required only for a new item. An edited item already has images on the
		// server.
		if (OperationActivity.opItemId.equals("") && operationFields.indexOf("photo_reg") != -1
				&& selectedImages.size() <= 0) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك قم باختيار صورة الجواز او البطاقة");
			return false;
		}
		
		String senderVal = senderInput.getText().toString();
		if (operationFields.contains("sender")
				&& senderVal.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اكتب اسم المرسل الرباعي");
			return false;
		}
		
		String receiverVal = receiverInput.getText().toString();
		if (operationFields.contains("receiver")
				&& receiverVal.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اكتب اسم المستلم الرباعي");
			return false;
		}
		
		String addressVal = addressInput.getText().toString();
		if (operationFields.contains("address")
				&& addressVal.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اكتب العنوان");
			return false;
		}
		
		String transnoVal = transNoInput.getText().toString();
		if (operationFields.contains("transno")
				&& transnoVal.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اكتب رقم الحوالة");
			return false;
		}
		
		String tickDateVal = ticketDateInput.getText().toString();
		if (operationFields.contains("ticketdate")
				&& tickDateVal.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر تاريخ السفر");
			return false;
		}
		
		String tickTimeVal = ticketTimeInput.getText().toString();
		if (operationFields.contains("ticketdate")
				&& tickTimeVal.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر وقت السفر");
			return false;
		}
		
		String transNameVal = transNameInput.getText().toString();
		if (operationFields.contains("transname")
				&& transNameVal.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اكتب اسم شركة الحوالة");
			return false;
		}
		
		// A list field fails when its prompt row is still selected or when its data never arrived
		// (the list is empty).
		int currencyPosition = currencySpinner.getSelectedItemPosition();
		if (operationFields.contains("currency")
				&& (currencyPosition == 0 || this.currencies.size()==0)) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر العملة!");
			return false;
		}
		
		int wifiNetworkPosition = wifiNetworkSpinner.getSelectedItemPosition();
		if (operationFields.contains("wifinetwork")
				&& (wifiNetworkPosition == 0 || this.wifiNetworks.size()==0)) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر الشبكة!");
			return false;
		}
		
		int wifiUnitPosition = wifiUnitSpinner.getSelectedItemPosition();
		if (operationFields.contains("wifiunit")
				&& (wifiUnitPosition == 0 || this.wifiNetworks.size()==0)) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر الفئة!");
			return false;
		}
		
		int cityFromPosition = cityFromSpinner.getSelectedItemPosition();
		if (operationFields.contains("cityfrom")
				&& (cityFromPosition == 0 || this.citiesFrom.size()==0)) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر من مدينة!");
			return false;
		}
		
		int cityToPosition = cityToSpinner.getSelectedItemPosition();
		if (operationFields.contains("cityto")
				&& (cityToPosition == 0 || this.citiesTo.size()==0)) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر الى مدينة!");
			return false;
		}
		
		int transportPosition = transportSpinner.getSelectedItemPosition();
		if (operationFields.contains("transportcms")
				&& (transportPosition == 0 || this.transports.size()==0)) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر شركة النقل!");
			return false;
		}
		
		int transfersPosition = transfersSpinner.getSelectedItemPosition();
		if (operationFields.contains("transfercms")
				&& (transfersPosition == 0 || this.transfers.size()==0)) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر شركة الحوالات!");
			return false;
		}
		
		int ageTypePosition = ageRadioGroup.getCheckedRadioButtonId();
		if (ageTypePosition == -1 && operationFields.contains("agetype")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر السن!");
			return false;
		}
		
		String qtyVal = qtyInput.getText().toString();
		// These three fields are matched as exact entries after splitting on commas, unlike the
		// substring tests above.
		if (Arrays.asList(operationFields.split(",")).contains("qty") && qtyVal.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اكتب الكمية");
			return false;
		}
		
		String priceVal = priceInput.getText().toString();
		if (Arrays.asList(operationFields.split(",")).contains("price") && priceVal.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اكتب السعر");
			return false;
		}
		
		String sumVal = sumInput.getText().toString();
		if (Arrays.asList(operationFields.split(",")).contains("sumamount") && sumVal.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اكتب الاجمالي");
			return false;
		}
		
		String notes = notesInput.getText().toString();

		submitStatusView.setText("");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(
				"client_id",
				AppUtils.getClientInfo(OperationActivity.this).get("client_id"));
		params.put("key", AppUtils.secretKey);
		params.put("operation_id", operationIdVal);
		params.put("typeoperation", rdoStatusTxt);
		params.put("typetarif", tarifIdVal);
		params.put("name_c", fullName);
		params.put("number_reg", proofNumber);
		params.put("number_sim", simNumberVal);
		params.put("tel", telNumber);
		params.put("anothersum", amount);
		params.put("txt_notes", notes);
		params.put("dis", dayIssueVal);
		params.put("mis", monthIssueVal);
		params.put("yis", yearIssueVal);
		params.put("dbd", dayBdVal);
		params.put("mbd", monthBdVal);
		params.put("ybd", yearBdVal);
		params.put("dir", "../uploads/operations/");
		params.put("idget", OperationActivity.opItemId);
		params.put("opitem_name_op", OperationActivity.operationId);
		params.put("qty", qtyVal);
		params.put("price", priceVal);
		params.put("sumamount", sumVal);
		String btnCurrency = "0";
		// Spinner positions are shifted by the prompt row, so position 3 sends currencies.get(2)'s
		// id. "0" is sent when the field is not used.
		if(currencies !=null && currencies.size()>0 && operationFields.contains("currency")) btnCurrency = currencies.get(currencyPosition-1).get("id");
		params.put("currency", btnCurrency);
		String btnNetwork = "0";
		if(wifiNetworks !=null && wifiNetworks.size()>0 && operationFields.contains("wifinetwork")) btnNetwork = wifiNetworks.get(wifiNetworkPosition-1).get("id");
		params.put("wifinetwork", btnNetwork);
		String btnUnit = "0";
		if(wifiUnits !=null && wifiUnits.size()>0 && operationFields.contains("wifiunit")) btnUnit = wifiUnits.get(wifiUnitPosition-1).get("id");
		params.put("wifiunit", btnUnit);
		String solf = solfaCheckBox.isChecked()?"solfa":"";
		params.put("solfa", solf);
		params.put("sender", senderVal);
		params.put("receiver", receiverVal);
		params.put("address", addressVal);
		params.put("transno", transnoVal);
		// Joins date and time and adds seconds, so a time of "14:30" ends in "14:30:00". With both
		// fields empty, the value is " :00".
		params.put("ticketdate", tickDateVal+" "+tickTimeVal+":00");
		params.put("transname", transNameVal);
		params.put("mobilefeu", selectedMobileInput.getText().toString());
		// Any state other than the "small" radio, including nothing checked, sends "2".
		String ageVal = ageTypePosition == R.id.agesmall?"1":"2";
		params.put("agetype", ageVal);
		// Sends the checked radio's view id, which the unit fillers set from the server's unit id.
		// With no selection it sends -1.
		params.put("unit_id", ""+unitsGroup.getCheckedRadioButtonId());
		int paytypeId = payTypeGroup.getCheckedRadioButtonId();
		String ptype = "1";
		// Without a checked pay-type radio the default "1" is sent.
		if(paytypeId == R.id.radioautopay3) {
			ptype = "3";
		}else if(paytypeId == R.id.radioautopay2) {
			ptype = "2";
		}else if(paytypeId == R.id.radioautopay1) {
			ptype = "1";
		}
		params.put("paytype", ptype);
		String btnCityFrom = "0";
		if(citiesFrom !=null && citiesFrom.size()>0 && operationFields.contains("cityfrom")) btnCityFrom = citiesFrom.get(cityFromPosition-1).get("id");
		params.put("cityfrom", btnCityFrom);
		String btnCityTo = "0";
		if(citiesFrom !=null && citiesFrom.size()>0 && operationFields.contains("cityto")) btnCityTo = citiesTo.get(cityToPosition-1).get("id");
		params.put("cityto", btnCityTo);
		String btnTransport = "0";
		if(transports !=null && transports.size()>0 && operationFields.contains("transportcms")) btnTransport = transports.get(transportPosition-1).get("id");
		params.put("transportcms", btnTransport);
		String btnTransfer = "0";
		if(transfers !=null && transfers.size()>0 && operationFields.contains("transfercms")) btnTransfer = transfers.get(transfersPosition-1).get("id");
		params.put("transfercms", btnTransfer);
		String urlPath = "android/addEditOp";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		// submittedData keeps the map so the addeditop reply can merge server values into it.
		// submitButton is also handed to the task.
		File[] files = toFileArray(selectedImages);
		OperationActivity.submittedData = params;
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, files, submitButton, "addeditop");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
		return true;
	}

	/**
	 * Loads the units for the 73 prefix and also reveals the pay-type choice. The getmtn reply
	 * fills unitsGroup.
	 */
	public void loadMtnUnits() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		params.put(
				"client_id",
				AppUtils.getClientInfo(OperationActivity.this).get("client_id"));
		params.put("key", AppUtils.secretKey);
		String urlPath = "android/getMtnUnits";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null,"getmtn");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
		payTypeGroup.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads the offers for operation 145; getmtnoffers fills unitsGroup with headers and options.
	 */
	public void loadMtnOffers() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		params.put(
				"client_id",
				AppUtils.getClientInfo(OperationActivity.this).get("client_id"));
		params.put("key", AppUtils.secretKey);
		String urlPath = "android/getMtnOffers";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(
				OperationActivity.this, params, null, null, "getmtnoffers");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}
	
	/**
	 * Loads the units for the 71 prefix, reveals the pay-type choice, and has its getsaba reply
	 * fill unitsGroup.
	 */
	public void loadSabaUnits() {
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		params.put(
				"client_id",
				AppUtils.getClientInfo(OperationActivity.this).get("client_id"));
		params.put("key", AppUtils.secretKey);
		String urlPath = "android/getSabaUnits";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null,"getsaba");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
		payTypeGroup.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads the units for the 77 prefix, reveals the pay-type choice, and has its getmobile reply
	 * fill unitsGroup.
	 */
	public void loadMobileUnits() {
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		params.put(
				"client_id",
				AppUtils.getClientInfo(OperationActivity.this).get("client_id"));
		params.put("key", AppUtils.secretKey);
		String urlPath = "android/getMobileUnits";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null,"getmobile");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
		payTypeGroup.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns 1% of the amount: "1000" gives 10.0 and "250" gives 2.5. A non-numeric amount throws
	 * NumberFormatException from parseDouble.
	 */
	public Double calculateCommission(String amount){
		Double am = Double.parseDouble(amount);
		Double percent = Double.valueOf(0);
		percent = am*0.01;		
		return percent;
	}

	/**
	 * Returns the path to a file on the device media store given a URI.
	 * 
	 * @param contentUri
	 *            - URI of file stored on the device
	 */
	public String getPathFromUri(Uri contentUri) {
		// Reads the DATA column of the first row. A null cursor or a missing column throws, and
		// the camera branch of onActivityResult catches that as a Throwable.
		Cursor cursor = getContentResolver().query(contentUri, null, null,
				null, null);
		cursor.moveToFirst();
		int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		String path = cursor.getString(idx);
		cursor.close();
		return path;
	}

	/**
	 * Needs showDialog to have created the dialog views first. It clears the old results and shows
	 * the spinner text; the getsimnumbers reply fills the list and hides the loader again.
	 */
	public void loadSimNumbers(CharSequence text) {
		simLoadingView.setVisibility(View.VISIBLE);
		simNumbersLayout.removeAllViews();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("client_id",
				AppUtils.getClientInfo(OperationActivity.this).get("client_id"));
		params.put("key", AppUtils.secretKey);
		params.put("numbersim", text.toString());
		String urlPath = "android/getSimNumbers";
		String urlType = "POST";

		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null, "getsimnumbers");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}

	/**
	 * Shows the receipt text with four actions: close, copy to the clipboard, share as plain text,
	 * and print. Printing opens WebActivity1 on a printsends URL.
	 */
	public void showTransferNote(final String note, String transNo, final String insertedId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(OperationActivity.this);
		View noteView = getLayoutInflater().inflate(R.layout.custom_pop_note_sendm, null);
		((TextView) noteView.findViewById(R.id.txtnotepopup)).setText(note);
		builder.setCancelable(true);
		builder.setView(noteView);
		builder.create();
		final AlertDialog noteDialog = builder.show();
		((Button) noteView.findViewById(R.id.btnclose)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				noteDialog.dismiss();
			}
		});
		((Button) noteView.findViewById(R.id.btncopy)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText(note, note));
					Toast.makeText(OperationActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}
			}
		});
		((Button) noteView.findViewById(R.id.btnsend)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, note);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
		});
		((Button) noteView.findViewById(R.id.btnprint)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String clientId = AppUtils.getClientInfo(OperationActivity.this).get("client_id");
				String token = (String) AppUtils.getClientInfo(OperationActivity.this).get("token");
				String key = AppUtils.randomString(8);
				// A fresh random 8-character key is hashed with the client token and the inserted
				// id through AppUtils.md5. The key and the hash travel together in the query
				// string, so every print link differs.
				String hash = AppUtils.md5(key + token + insertedId);
				String url = AppUtils.serverUrl + "App/printsends?cid=" + clientId + "&token=" + hash
						+ "&key=" + key + "&id=" + insertedId;
				Intent intent = new Intent();
				intent.setClass(OperationActivity.this, WebActivity1.class);
				intent.putExtra("url", url);
				startActivity(intent);
			}
		});
	}

	/**
	 * Central dispatcher for every request started here. getnametel is handled first and returns
	 * early. Every other reply must be JSON with "success" and "error" strings, and its action
	 * branches run only when success is non-empty and error is empty. The common tail then reports
	 * errors, closes after a plain submission, hides the loaders and re-enables the Wi-Fi buttons.
	 */
	@Override
	public void onResponse(String response, String action, String... args) {
		this.lastResponseArgs = args;
		if (action.equals("getnametel")) {
			try {
				String name = new JSONObject(response).getString("Name");
				// A name containing "!" counts as no match, so the device contacts are used
				// instead, or the label is cleared when they give nothing.
				if (!name.contains("!")) {
					nameTelView.setText(name);
				} else {
					name = AppUtils.getContactName(phoneInput.getText().toString().trim(), lastContactName, OperationActivity.this);
					if (!name.isEmpty()) {
						nameTelView.setText(name);
					} else {
						nameTelView.setText("");
						name = "";
					}
				}
				lastContactName = name;
			} catch (Exception e) {
				// An unparsable reply falls back to the device contacts in the same way.
				String name = AppUtils.getContactName(phoneInput.getText().toString().trim(), lastContactName, OperationActivity.this);
				if (!name.isEmpty()) {
					nameTelView.setText(name);
				} else {
					nameTelView.setText("");
					name = "";
				}
				lastContactName = name;
			}
			return;
		}
		String errorMsg;
		try {
			JSONObject respObject = new JSONObject(response);
			String successMsg = respObject.getString("success");
			errorMsg = respObject.getString("error");
			// The action checks below are independent if statements rather than an else-if chain.
			// The "userbalance" check therefore runs for any action.
			if (!successMsg.equals("") && errorMsg.equals("")) {
				if (action.equals("getbalance")) {
					balanceView.setText(successMsg);
					// Saves the raw balance reply only when the first extra argument is "0". A
					// missing argument array skips the save.
					if (this.lastResponseArgs != null && this.lastResponseArgs[0].equals("0")) {
						AppUtils.saveValue(OperationActivity.this, action, response);
					}
				}
				// Only the first record is used. getString("opitem_id") throws when that key is
				// missing, which turns into the generic read error.
				if (action.equals("getDataItem")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					if (dataArray.length() > 0) {
						JSONObject item = dataArray.getJSONObject(0);
						HashMap<String, String> map = new HashMap<String, String>();
						item.getString("opitem_id");
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					if (items.size() > 0) {
						opItemData = items.get(0);
						fillOperationData(items.get(0));
					} else {
						// Setting errorMsg here makes the tail show "no matching data" even though
						// the reply reported success.
						errorMsg = "لا توجد بيانات متطابقة";
					}
				}
				// The list branches share one conversion: each JSON object becomes a map of string
				// values, and a key whose value cannot be read is skipped. The resulting list then
				// goes to the matching filler.
				if (action.equals("getsabaoffers")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					showSabaOffers(items);
				}
				if (action.equals("getwhymax")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					showMaxOffers(items);
				}
				if (action.equals("getadsl")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					showAdslUnits(items);
				}
				if (action.equals("getnetworks")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					showWifiNetworks(items);
				}
				if (action.equals("getmobilenums")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					showMobileNumbers(items);
				}
				if (action.equals("getwifiunits")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					showWifiUnits(items);
				}
				if (action.equals("getavailtime")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					showAvailableTimes(items);
				}
				if (action.equals("getcurrency")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					fillCurrencySpinner(items);
				}
				if (action.equals("gettransport")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					fillTransportSpinner(items);
				}
				if (action.equals("gettransfers")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					fillTransfersSpinner(items);
				}
				if (action.equals("getcity")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					// The same city rows fill both spinners, and each filler keeps its own
					// reference to the list.
					fillCityFromSpinner(items);
					fillCityToSpinner(items);
				}
				// A prompt row with id "no" is placed first. That is why position 0 maps to "no"
				// in fillOperationSpinner and in the spinner listener.
				if (action.equals("getoperations")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					HashMap<String, String> item0 = new HashMap<String, String>();
					item0.put("op_name", "اختر نوع العملية");
					item0.put("op_id", "no");
					items.add(item0);
					for (int i = 0; i < dataArray.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						JSONObject item = dataArray.getJSONObject(i);
						String opNameVal = item.getString("operation_name");
						String opIdVal = item.getString("operation_id");
						map.put("op_name", opNameVal);
						map.put("op_id", opIdVal);
						items.add(map);
					}
					fillOperationSpinner(OperationActivity.this, items);
				}
				if (action.equals("getmtn")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					showMtnUnits(items);
				}
				if (action.equals("getmtnoffers")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					showMtnOffers(items);
				}
				if (action.equals("getwhy")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					showWhyOffers(items);
				}
				// The server's percentage text replaces the waiting message shown by the amount
				// watcher.
				if (action.equals("getpercent")) {
					String percentText = respObject.getString("data");
					percentView.setText(percentText);
				}
				if (action.equals("gettransportprice")) {
					AppUtils.showAlert(OperationActivity.this, "تذاكر السفر",
							"" + respObject.getString("data"));
				}
				if (action.equals("getsaba")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					showSabaUnits(items);
				}
				if (action.equals("getmobile")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = dataArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							try {
								map.put(key, item.get(key).toString());
							} catch (JSONException e) {
							}
						}
						items.add(map);
					}
					showMobileUnits(items);
				}
				// The prompt row guarantees at least one entry, so caching depends only on the
				// argument check. subList(1, size) drops the prompt before the rows are stored.
				if (action.equals("gettypetarif")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
					HashMap<String, String> item0 = new HashMap<String, String>();
					item0.put("tarif_name", "اختر نوع الباقة");
					item0.put("tarif_id", "no");
					items.add(item0);
					for (int i = 0; i < dataArray.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						JSONObject item = dataArray.getJSONObject(i);
						String tarifName = item.getString("tarif_name");
						String tarifId = item.getString("tarif_id");
						map.put("tarif_name", tarifName);
						map.put("tarif_id", tarifId);
						items.add(map);
					}
					fillTarifSpinner(OperationActivity.this, items);
					if (items.size() > 0 && this.lastResponseArgs != null && this.lastResponseArgs[0].equals("0")) {
						cacheDb.replaceRows(cacheDb.tariffTypeAction, new ArrayList<HashMap<String, String>>(items.subList(1, items.size())));
						cacheDb.close();
					}
				}
				// The fields are stored before showVisibleFields and loadRequiredLists run,
				// because both read operationFields.
				if (action.equals("getfieldsop")) {
					operationFields = respObject.getJSONObject("data").getString("operation_fields");
					showVisibleFields(OperationActivity.this);
					loadRequiredLists();
				}
				// Merges the server's item values into submittedData. A new item then resets the
				// form. A reply with "transno" opens the receipt dialog; otherwise a toast appears
				// and OpsActivity opens with isserver "1". Any exception in this block is
				// swallowed.
				if (action.equals("addeditop")) {
					try {
						submitStatusView.setText(successMsg);
						JSONObject dataObj = respObject.getJSONObject("data");
						if (dataObj.has("opitem_id")) {
							submittedData.put("opitem_id", dataObj.getString("opitem_id"));
						}
						if (dataObj.has("opitem_date_posted")) {
							submittedData.put("opitem_date_posted", dataObj.getString("opitem_date_posted"));
						}
						if (dataObj.has("opitem_price")) {
							submittedData.put("opitem_price", dataObj.getString("opitem_price"));
						}
						if (dataObj.has("opitem_path_img")) {
							submittedData.put("opitem_path_img", dataObj.getString("opitem_path_img"));
						}
						if (OperationActivity.opItemId.equals("")) {
							resetForm();
						}
						String note = getResources().getString(R.string.app_name) + ", " + successMsg + "\n";
						if (respObject.has("transno")) {
							showTransferNote(note, respObject.getString("transno"), respObject.getString("inserted_id"));
						} else {
							Toast.makeText(OperationActivity.this, "" + successMsg, Toast.LENGTH_SHORT).show();
							// Clearing the static id keeps the next instance from treating its
							// form as an edit.
							OperationActivity.opItemId = "";
							Intent intent = new Intent();
							intent.putExtra("isserver", "1");
							intent.setClass(OperationActivity.this, OpsActivity.class);
							finish();
							startActivity(intent);
						}
					} catch (Exception e) {
					}
				}
				// Any action whose reply includes a non-empty userbalance updates the balance
				// view.
				if (respObject.has("userbalance")) {
					String balance = respObject.getString("userbalance");
					if (!balance.equals("")) {
						AppUtils.showBalance(OperationActivity.this, balance, balanceView);
					}
				}
				// Collects only the simlist_number of each row, since the dialog lists bare
				// numbers.
				if (action.equals("getsimnumbers")) {
					JSONArray dataArray = respObject.getJSONArray("data");
					ArrayList<String> items = new ArrayList<String>();
					for (int i = 0; i < dataArray.length(); i++) {
						items.add(dataArray.getJSONObject(i).getString("simlist_number"));
					}
					showSimNumbers(items);
				}
				if (action.equals("getprcntsm")) {
					AppUtils.showAlert(OperationActivity.this, "ارسال حوالة",
							successMsg + " " + errorMsg);
				}
			}
		} catch (Exception e) {
			// A missing "success" or "error" key, a bad data array or any exception thrown by a
			// filler ends up here with the generic read-error message.
			errorMsg = "خطأ اثناء قراءة البيانات";
		}
		// Submission errors go to the status label below the form; every other error appears as a
		// toast. The Wi-Fi unit spinner is emptied, the times dialog shows its "no trips" text,
		// and the extra unit list is cleared.
		if (!errorMsg.equals("")) {
			if (action.equals("addeditop")) {
				submitStatusView.setText(errorMsg);
			} else {
				Toast.makeText(OperationActivity.this, "" + errorMsg, Toast.LENGTH_SHORT).show();
			}
			if (action.equals("getwifiunits")) {
				wifiUnits.clear();
				showWifiUnits(wifiUnits);
			}
			if (action.equals("getavailtime")) {
				showAvailableTimes(null);
			}
			if (action.equals("getadsl")) {
				unitsGroup.removeAllViews();
			}
		} else if (action.equals("addeditop") && !response.contains("\"transno\"")) {   // a transfer's note stays open to copy, send or print
			finish();
		}
		// Runs for every reply other than getnametel. loadingView is static and belongs to the
		// current layout.
		loadingView.setVisibility(View.GONE);
		// The submit button is revealed only after the item data, the operation list or the field
		// list arrives.
		if (action.equals("getDataItem") || action.equals("getoperations") || action.equals("getfieldsop")) {
			submitButton.setVisibility(View.VISIBLE);
		}
		if (action.equals("getsimnumbers")) {
			simLoadingView.setVisibility(View.GONE);
		}
		// Re-enables the Wi-Fi buttons that showAllWifiNetwork and showAvailableWifiNetwork
		// disabled, whatever the action.
		if (allWifiView != null) {
			allWifiView.setEnabled(true);
		}
		if (availableWifiView != null) {
			availableWifiView.setEnabled(true);
		}
	}

	/**
	 * Rebuilds the radio list from the offer rows, using each numeric "id" as the radio's view id.
	 * A non-numeric id throws from parseInt, and onResponse catches that. Offer "X" at price "500"
	 * is labelled "X/ 500YER".
	 */
	public void showMaxOffers(ArrayList<HashMap<String, String>> data) {
		if (data.size() > 0 && lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
			cacheDb.replaceRows("getwhymax", data);
			cacheDb.close();
		}
		unitsGroup.removeAllViews();
		for (HashMap<String, String> saba : data) {
			String saba_id = saba.get("id");
			String saba_unit = saba.get("offer_name");
			String saba_price = saba.get("offer_price") + "YER";
			RadioButton rb = new RadioButton(OperationActivity.this);
			rb.setText(saba_unit + "/ " + saba_price);
			rb.setId(Integer.parseInt(saba_id));
			unitsGroup.addView(rb);
		}
	}

	/**
	 * Copies an existing item's stored values into the form and points operationId at its
	 * operation. The keys opitem_typeoperation, opitem_date_issue, opitem_date_bd and
	 * opitem_path_img must be present, because their values are dereferenced directly.
	 */
	public void fillOperationData(HashMap<String, String> data) {
		OperationActivity.opItemData = data;
		OperationActivity.operationId = OperationActivity.opItemData.get("opitem_operation_id");
		String tarifId = OperationActivity.opItemData.get("opitem_tarif_id");
		// indexOf returns -1 when the tariff list is not loaded or the id is absent.
		int tarifIndex = tarifIds == null ? -1 : (Arrays.asList(tarifIds)).indexOf(tarifId);
		typeTarifSpinner.setSelection(tarifIndex);
		String name = OperationActivity.opItemData.get("opitem_name");
		nameInput.setText(name);
		String solfa = OperationActivity.opItemData.get("opitem_anothersum");
		// The solfa box is checked only when opitem_anothersum is a positive integer.
		if(solfa != null && !solfa.equals("") && AppUtils.isNumber(solfa) && Integer.parseInt(solfa)>0) {
			solfaCheckBox.setChecked(true);
		}
		
		senderInput.setText(OperationActivity.opItemData.get("opitem_sender"));
		receiverInput.setText(OperationActivity.opItemData.get("opitem_receiver"));
		addressInput.setText(OperationActivity.opItemData.get("opitem_address"));
		transNoInput.setText(OperationActivity.opItemData.get("opitem_transno"));
		transNameInput.setText(OperationActivity.opItemData.get("opitem_transname"));
		
		String proofNumber = OperationActivity.opItemData.get("opitem_number_reg");
		cardNumberInput.setText(proofNumber);
		String telNumber = OperationActivity.opItemData.get("opitem_tel");
		phoneInput.setText(telNumber);
		String amount = OperationActivity.opItemData.get("opitem_price");
		amountInput.setText(amount);
		String simNumberVal = OperationActivity.opItemData.get("opitem_number_sim");
		simNumberInput.setText(simNumberVal);
		String opType = OperationActivity.opItemData.get("opitem_typeoperation");
		if (opType.equals("1")) {
			((RadioButton) findViewById(R.id.radioSim))
					.setChecked(true);
		}
		if (opType.equals("2")) {
			((RadioButton) findViewById(R.id.radioPro))
					.setChecked(true);
		}
		String issueDate = OperationActivity.opItemData.get("opitem_date_issue");
		// "0000-00-00" means the date was never set and leaves the spinners on their prompts.
		if (!issueDate.equals("0000-00-00")) {
			String dateArr[] = issueDate.split("-");
			String year = dateArr[0];
			String month = dateArr[1];
			String day = dateArr[2];

			// The regex strips leading zeros but keeps one zero: "04" becomes "4" and "00" becomes
			// "0". The values then match the unpadded spinner labels.
			month = month.replaceFirst("^0+(?!$)", "");
			day = day.replaceFirst("^0+(?!$)", "");
			issueDaySpinner.setSelection(AppUtils.findSpinnerPosition(
					issueDaySpinner, day));
			issueMonthSpinner.setSelection(AppUtils.findSpinnerPosition(
					issueMonthSpinner, month));
			issueYearSpinner.setSelection(AppUtils.findSpinnerPosition(
					issueYearSpinner, year));
		}
		String birthDate = OperationActivity.opItemData.get("opitem_date_bd");
		if (!birthDate.equals("0000-00-00")) {
			String dateArr[] = birthDate.split("-");
			String year = dateArr[0];
			String month = dateArr[1];
			String day = dateArr[2];

			month = month.replaceFirst("^0+(?!$)", "");
			day = day.replaceFirst("^0+(?!$)", "");
			birthDaySpinner.setSelection(AppUtils.findSpinnerPosition(
					birthDaySpinner, day));
			birthMonthSpinner.setSelection(AppUtils.findSpinnerPosition(
					birthMonthSpinner, month));
			birthYearSpinner.setSelection(AppUtils.findSpinnerPosition(
					birthYearSpinner, year));
		}
		String notes = OperationActivity.opItemData.get("opitem_notes");
		notesInput.setText(notes);

		String attachments = OperationActivity.opItemData.get("opitem_path_img");
		if (!attachments.equals("") && attachments != null) {
			// Stored attachment paths are separated by "@". Each non-empty one is prefixed with
			// AppUtils.serverUrl and shown in a separate grid.
			String paths[] = attachments.split("@");
			List<String> urls = new ArrayList<String>();
			for (String path : paths) {
				if (!path.equals("")
						&& path != null) {
					String api = AppUtils.serverUrl + path;
					urls.add(api);
				}
			}
			String[] urlsArr = urls.toArray(new String[urls.size()]);

			if (urlsArr.length > 0) {
				UrlImageAdapter imgAdapter = new UrlImageAdapter(
						OperationActivity.this, urlsArr);
				GridView attachmentsGrid = (GridView) findViewById(R.id.grddisplayimgsopd);
				attachmentsGrid.setAdapter(imgAdapter);
				AppUtils.setGridViewHeight(attachmentsGrid, 3);
				LinearLayout attachmentsRow = (LinearLayout) findViewById(R.id.photo_regd);
				attachmentsRow.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * An empty string requests all networks. Otherwise it carries scanned SSIDs, each preceded by
	 * "@@@@". The getnetworks reply fills wifiNetworkSpinner.
	 */
	public void loadWifiNetworks(String networks) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("networks", networks);
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		String urlPath = "android/getWifiNetworks";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(
				OperationActivity.this, params, null, null,"getnetworks");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}

	/**
	 * prfx is sent only when a prefix is given. The getpercent reply writes its text into
	 * percentView.
	 */
	public void requestPercent(String amount,String tel,String prefix) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("client_id",
				AppUtils.getClientInfo(OperationActivity.this).get("client_id"));
		params.put("key", AppUtils.secretKey);
		params.put("price", amount);
		params.put("tel", tel);
		if(prefix != null) {
			params.put("prfx", prefix);
		}
		String urlPath = "android/getPercent";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null,null,"getpercent");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}

	/**
	 * Fills unitsGroup from offer rows with the same layout as showMaxOffers, caching them under
	 * "getsabaoffers" when the first reply argument is "0".
	 */
	public void showSabaOffers(
			ArrayList<HashMap<String, String>> data) {
		if (data.size() > 0 && lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
			cacheDb.replaceRows("getsabaoffers", data);
			cacheDb.close();
		}
		unitsGroup.removeAllViews();
		for (HashMap<String, String> saba : data) {
			String saba_id = saba.get("id");
			String saba_unit = saba.get("offer_name");
			String saba_price = saba.get("offer_price") + "YER";
			RadioButton rb = new RadioButton(OperationActivity.this);
			rb.setText(saba_unit + "/ " + saba_price);
			rb.setId(Integer.parseInt(saba_id));
			unitsGroup.addView(rb);
		}
	}

	/**
	 * Performs the same selection as validateAndSubmit but sends it by SMS after a confirmation.
	 * It checks phone, amount, tariff and Wi-Fi choices and then builds one "@"-separated message.
	 * The return value is always false; the SMS is sent only from the dialog's confirm button.
	 */
	public boolean billSms(View v) {
		if (!hasPermissions()) {
			AppUtils.showAlert(OperationActivity.this, "الاذونات",
					"يجب اتاحة الاذونات المطلوبة للتطبيق");
			return false;
		}
		String phone = phoneInput.getText().toString();
		if (operationFields.indexOf("tel") != -1
				&& phone.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اكتب رقم الهاتف");
			return false;
		}
		String amount = amountInput.getText().toString();
		if (operationFields.indexOf("anothersum") != -1
				&& amount.equals("")) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اكتب المبلغ ");
			return false;
		}
		String tarifId = "";
		if (operationFields.indexOf("typetarif") != -1 && tarifIds != null && tarifIds.length > 0) {
			tarifId = tarifIds[typeTarifSpinner
					.getSelectedItemPosition()];
			if (tarifId.equals("no")) {
				if (operationFields.indexOf("typetarif") != -1) {
					AppUtils.showAlert(OperationActivity.this, "",
							"من فضلك اختر نوع الباقة");
					return false;
				}
			}
		}
		
		// An empty phone number falls back to AppUtils.smsReceiver. The number used must be 8 or 9
		// characters long.
		String recipientNum = phone.equals("") ? AppUtils.smsReceiver : phone;
		if((recipientNum.length()!=9) && (recipientNum.length()!=8)){
			AppUtils.showAlert(OperationActivity.this, "", "قم التلفون غير صحيح ");
			return false;
		}
		
		int wifiNetworkPosition = wifiNetworkSpinner.getSelectedItemPosition();
		if (operationFields.contains("wifinetwork")
				&& (wifiNetworkPosition == 0 || this.wifiNetworks.size()==0)) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر الشبكة!");
			return false;
		}
		
		int wifiUnitPosition = wifiUnitSpinner.getSelectedItemPosition();
		if (operationFields.contains("wifiunit")
				&& (wifiUnitPosition == 0 || this.wifiNetworks.size()==0)) {
			AppUtils.showAlert(OperationActivity.this, "",
					"من فضلك اختر الفئة!");
			return false;
		}
		
		// Turns spinner positions into list indexes. Position 0 also stays at index 0, but the
		// checks above already reject 0 when the fields are listed.
		if(wifiNetworkPosition>0) wifiNetworkPosition--;
		if(wifiUnitPosition>0) wifiUnitPosition--;
		
		String networkId = "0";
		if(wifiNetworks.size()>0 && operationFields.contains("wifinetwork")) networkId = wifiNetworks.get(wifiNetworkPosition).get("id");
		
		String unitId = "0";
		if(wifiUnits.size()>0 && operationFields.contains("wifiunit")) unitId = wifiUnits.get(wifiUnitPosition).get("id");
		
		int checkedId = unitsGroup.getCheckedRadioButtonId();
		// The timestamp is sent in whole seconds and is part of the hashed key.
		long currentTime = System.currentTimeMillis();
		long seconds = TimeUnit.MILLISECONDS.toSeconds(currentTime);
		String time = String.valueOf(seconds);
		// The key is AppUtils.md5 over the seconds, the client token and the recipient number,
		// concatenated in that order.
		String authKey = AppUtils.md5(time+
                (String) AppUtils
                        .getClientInfo(OperationActivity.this)
                        .get("token") +
                recipientNum);
		// The length check above guarantees at least two characters for this prefix.
		String subNo = recipientNum.substring(0,2);
		String typeno = "";
		if(amount.equals("")) amount = "0";
		String solf = solfaCheckBox.isChecked()?"Y":"N";
		String unitValue = ""+checkedId;
		// The first matching rule picks the type letter. Prefix 71 with operation 126 gives "S".
		// Prefix 77 with a tariff field gives "B" and sends the tariff id instead of the radio id,
		// but operation 126 with 77 is caught earlier as "Y".
		if(subNo.equals("77") && OperationActivity.operationId.equals("126")) {
			typeno = "Y";
		}else if(subNo.equals("71") && OperationActivity.operationId.equals("126")) {
			typeno = "S";
		}else if(subNo.equals("70") && OperationActivity.operationId.equals("126")) {
			typeno = "W";
		}else if(subNo.equals("73") && OperationActivity.operationId.equals("126")) {	
			typeno = "M";
		}else if(subNo.equals("73") && OperationActivity.operationId.equals("145")) {	
			typeno = "T";
		}else if(subNo.equals("71") && OperationActivity.operationId.equals("279")) {	
			typeno = "C";
		}else if(subNo.equals("77") && operationFields.contains("typetarif")) {			
			typeno = "B";
			unitValue = tarifId;
		}else if(subNo.equals("77") && OperationActivity.operationId.equals("101")) {			
			typeno = "Y";
		}else if(OperationActivity.operationId.equals("114")) {			
			typeno = "A";
		}else if(OperationActivity.operationId.equals("117")) {			
			typeno = "L";
		}else if(OperationActivity.operationId.equals("154")) {			
			typeno = "F";
		}
		// When both Wi-Fi fields are used, the value becomes network id and unit id joined by "-",
		// such as "4-12". Otherwise it is the checked radio id or the tariff id.
		String result = operationFields.contains("wifinetwork") && operationFields.contains("wifiunit")
				? networkId+"-"+unitId : unitValue;

		String displayAmount;
		View radioButton;
		// An amount of "0" (an empty field) shows the checked radio's label in the confirmation
		// when one is checked.
		if(amount.equals("0") && (radioButton = unitsGroup.findViewById(checkedId)) != null) {
			int unitIndex = unitsGroup.indexOfChild(radioButton);
			RadioButton btn = (RadioButton) unitsGroup.getChildAt(unitIndex);
			displayAmount = (String) btn.getText();
		} else {
			displayAmount = amount;
		}
		// Tariff operations display the tariff label. With solfa checked, the text adds a fixed
		// 120 advance.
		if(operationFields.contains("typetarif")) {
			displayAmount = typeTarifSpinner.getSelectedItem().toString();
			if(solf.equals("Y")) displayAmount = displayAmount+" + 120 مبلغ سلفة . ";
		}
			
		String message = "سيتم تسديد مبلغ: "+displayAmount+"  ريال من رصيدك! للرقم "+recipientNum+" هل توافق؟ ";
		String alertTitle = getResources().getString(R.string.app_name);
		// For Wi-Fi cards the confirmation shows the card name and price. wifiUnitPosition was
		// already reduced by one above, while the network index is recomputed from the spinner.
		if(wifiUnitSpinner!=null && wifiUnits != null && wifiNetworks != null && wifiUnits.size()>0 && wifiUnitSpinner.getSelectedItemPosition()>0 && wifiNetworkSpinner.getSelectedItemPosition()>0) {
			int networkIndex = wifiNetworkSpinner.getSelectedItemPosition()-1;
			String unitPrice = wifiUnits.get(wifiUnitPosition)
					.get("price");
			String unitName = wifiUnits.get(wifiUnitPosition)
					.get("name");
			alertTitle = wifiNetworks.get(networkIndex)
					.get("name");
			message = "لقد طلبت كرت واي فاي   \n فئة الكرت "+unitName+"\n سيتم خصم مبلغ "+unitPrice+"  ريال من رصيد\u066c هل توافق؟";
		}
		final String amountm = amount;
		final String authKeym = authKey;
		final String timem = time;
		final String recipientNumm = recipientNum;
		final String resultm = result;
		final String typenom = typeno;
		final String solfv = solf;
		new AlertDialog.Builder(OperationActivity.this)
				.setTitle(alertTitle)
				.setMessage(message)
				.setPositiveButton("موافق", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// The message starts with "#L" and joins the hash, the seconds, the
						// number, the amount, the unit value, the type letter and the Y/N solfa
						// flag with "@". For example: "#L@<hash>@<seconds>@<number>@0@12@S@N".
						final String msg = "#L@"+authKeym+"@"+timem+"@"+recipientNumm+"@"+amountm+"@"+resultm+"@"+typenom+"@"+solfv;
						SmsSender smsSender = new SmsSender();
						Toast.makeText(OperationActivity.this, "جاري التنفيذ", Toast.LENGTH_SHORT).show();
						smsSender.sendSms(OperationActivity.this,msg);
					}
				}).setNegativeButton("الغاء", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
		return false;
	}

	/**
	 * Caches the rows when the first reply argument is "0", keeps them for index lookups, and puts
	 * a prompt before the currency names. Position 1 then refers to data index 0.
	 */
	public void fillCurrencySpinner(ArrayList<HashMap<String, String>> data) {
		if (data.size() > 0 && lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
			cacheDb.replaceRows(cacheDb.currencyAction, data);
			cacheDb.close();
		}
		this.currencies = data;
		String[] items = new String[data.size()+1];	
		items[0] = "اختر العملة";
		int counter = 1;
			for (HashMap<String, String> curr : data) {
				String curr_name = curr.get("curr_name");
				String curr_price = curr.get("price");
				items[counter] = curr_name;
				counter++;
				}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(OperationActivity.this,
				R.layout.support_simple_spinner_dropdown_item, items);
		currencySpinner.setAdapter(adapter);
	}

	/**
	 * Same pattern as the currency filler, labelling each entry with comp_name.
	 */
	public void fillTransportSpinner(ArrayList<HashMap<String, String>> data) {
		if (data.size() > 0 && lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
			cacheDb.replaceRows(cacheDb.transportAction, data);
			cacheDb.close();
		}
		this.transports = data;
		String[] items = new String[data.size()+1];	
		items[0] = "اختر شركة النقل";
		int counter = 1;
			for (HashMap<String, String> curr : data) {
				String curr_name = curr.get("comp_name");
				items[counter] = curr_name;
				counter++;
				}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(OperationActivity.this,
				R.layout.support_simple_spinner_dropdown_item, items);
		transportSpinner.setAdapter(adapter);
	}

	/**
	 * Hides the keyboard when a touch lands outside the focused text field. On up or move events
	 * it uses a coordinate test; on a down event it uses the field's visible rectangle and also
	 * clears the focus. Web views are left alone.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		View focused = getCurrentFocus();
		if (focused != null
				&& (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE)
				&& focused instanceof EditText
				&& !focused.getClass().getName().startsWith("android.webkit.")) {
			int[] location = new int[2];
			focused.getLocationOnScreen(location);
			// Converts raw screen coordinates into the field's parent coordinates. A field with
			// left 20 drawn at screen x 120, touched at raw x 100, gives x = 100 + 20 - 120 = 0.
			// That is below the left edge, so the keyboard is hidden.
			float x = event.getRawX() + focused.getLeft() - location[0];
			float y = event.getRawY() + focused.getTop() - location[1];
			if (x < focused.getLeft() || x > focused.getRight() || y < focused.getTop()
					|| y > focused.getBottom()) {
				AppUtils.hideKeyboard(OperationActivity.this);
			}
		}
		// A down event outside the field's visible rectangle removes the focus before the keyboard
		// is dismissed, so the next tap does not reopen it.
		if (event.getAction() == MotionEvent.ACTION_DOWN && focused instanceof EditText) {
			Rect outRect = new Rect();
			focused.getGlobalVisibleRect(outRect);
			if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
				focused.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
			}
		}
		// The event always continues to the normal dispatch, so taps still reach their targets.
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Same pattern as the currency filler, labelling each entry with transf_name.
	 */
	public void fillTransfersSpinner(ArrayList<HashMap<String, String>> data) {
		if (data.size() > 0 && lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
			cacheDb.replaceRows(cacheDb.transfersAction, data);
			cacheDb.close();
		}
		this.transfers = data;
		String[] items = new String[data.size()+1];	
		items[0] = "اختر شركة الحوالات";
		int counter = 1;
			for (HashMap<String, String> curr : data) {
				String curr_name = curr.get("transf_name");
				items[counter] = curr_name;
				counter++;
				}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(OperationActivity.this,
				R.layout.support_simple_spinner_dropdown_item, items);
		transfersSpinner.setAdapter(adapter);
	}
	
	/**
	 * Both city fillers write to the same cache key, so a getcity reply stores its rows twice.
	 */
	public void fillCityFromSpinner(ArrayList<HashMap<String, String>> data) {
		if (data.size() > 0 && lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
			cacheDb.replaceRows(cacheDb.cityAction, data);
			cacheDb.close();
		}
		this.citiesFrom = data;
		String[] items = new String[data.size()+1];	
		items[0] = "اختر (من مدينة)";
		int counter = 1;
			for (HashMap<String, String> city : data) {
				String curr_name = city.get("city_name");
				items[counter] = curr_name;
				counter++;
				}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(OperationActivity.this,
				R.layout.support_simple_spinner_dropdown_item, items);
		cityFromSpinner.setAdapter(adapter);
	}
	
	/**
	 * Mirror of the origin filler for the destination spinner, with its own prompt text.
	 */
	public void fillCityToSpinner(ArrayList<HashMap<String, String>> data) {
		if (data.size() > 0 && lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
			cacheDb.replaceRows(cacheDb.cityAction, data);
			cacheDb.close();
		}
		this.citiesTo = data;
		String[] items = new String[data.size()+1];	
		items[0] = "اختر (الى مدينة)";
		int counter = 1;
			for (HashMap<String, String> city : data) {
				String curr_name = city.get("city_name");
				items[counter] = curr_name;
				counter++;
				}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(OperationActivity.this,
				R.layout.support_simple_spinner_dropdown_item, items);
		cityToSpinner.setAdapter(adapter);
	}

	/**
	 * A saved "isbagat" value of "1" opens BagatActivity; any other value opens PaidActivity.
	 */
	public void gotoBagat(View v) {
		Intent intent = new Intent();
		intent.setClass(OperationActivity.this, AppUtils.getValue(this, "isbagat").equals("1") ? BagatActivity.class : PaidActivity.class);
		startActivity(intent);
	}

	/**
	 * Keeps the networks and labels them by "name" after a prompt row. Re-setting the adapter
	 * returns the spinner to the prompt row.
	 */
	public void showWifiNetworks(ArrayList<HashMap<String, String>> data) {
		if (data.size() > 0 && lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
			cacheDb.replaceRows(cacheDb.networksAction, data);
			cacheDb.close();
		}
		this.wifiNetworks = data;
		String[] items = new String[data.size()+1];	
		items[0] = "اختر الشبكة";
		int counter = 1;
			for (HashMap<String, String> network : data) {
				String name = network.get("name");
				items[counter] = name;
				counter++;
			}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(OperationActivity.this,
				R.layout.support_simple_spinner_dropdown_item, items);
		wifiNetworkSpinner.setAdapter(adapter);
	}
	
	/**
	 * Unit labels combine name and price, so a unit "A" at "300" reads "A-300YER". The error path
	 * calls this with an empty list to leave only the prompt.
	 */
	public void showWifiUnits(ArrayList<HashMap<String, String>> data) {
		if (data.size() > 0 && lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
			cacheDb.replaceRows(cacheDb.wifiUnitsAction, data);
			cacheDb.close();
		}
		this.wifiUnits = data;
		String[] items = new String[data.size()+1];	
		items[0] = "اختر الفئة";
		int counter = 1;
			for (HashMap<String, String> unit : data) {
				String name = unit.get("name");
				String price = unit.get("price");
				items[counter] = name+"-"+price+"YER";
				counter++;
			}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(OperationActivity.this,
				R.layout.support_simple_spinner_dropdown_item, items);
		wifiUnitSpinner.setAdapter(adapter);
	}

	/**
	 * Fills unitsGroup from the why_id, why_unit and why_price keys, using the numeric why_id as
	 * each radio's view id.
	 */
	public void showWhyOffers(ArrayList<HashMap<String, String>> data) {
		if (data.size() > 0 && lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
			cacheDb.replaceRows(cacheDb.whyAction, data);
			cacheDb.close();
		}
		unitsGroup.removeAllViews();
		for (HashMap<String, String> saba : data) {
			String saba_id = saba.get("why_id");
			String saba_unit = saba.get("why_unit");
			String saba_price = saba.get("why_price") + "YER";
			RadioButton rb = new RadioButton(OperationActivity.this);
			rb.setText(saba_unit + "-" + saba_price);
			rb.setId(Integer.parseInt(saba_id));
			unitsGroup.addView(rb);
		}
	}

	/**
	 * Shows the available trip times as radio buttons in a dialog. Tapping one copies it into the
	 * time field. A null or empty list shows a "no trips available" message instead, and the OK
	 * button only closes the dialog.
	 */
	public void showAvailableTimes(ArrayList<HashMap<String, String>> data) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				OperationActivity.this);
		LinearLayout mainLayout = new LinearLayout(OperationActivity.this);
		LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(lpView);
		mainLayout.setGravity(Gravity.CLIP_VERTICAL);
		mainLayout.setPadding(2, 2, 2, 2);
		final TextView textView = new TextView(OperationActivity.this);
		textView.setText("اختر الموعد");
		textView.setPadding(40, 40, 40, 40);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(20);
		mainLayout.addView(textView);
		RadioGroup rbs = new RadioGroup(OperationActivity.this);
		
		if(data != null && data.size()>0) {
			for (int i = 0; i < data.size(); i++) {
				final String name = data.get(i)
						.get("time");
				RadioButton rb = new RadioButton(OperationActivity.this);
				rb.setText(name);
				rb.setPadding(3, 5, 3, 5);
				rb.setTextSize(18);
				rbs.addView(rb);
				rb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ticketTimeInput.setText(name);
					}
				});
			}
			mainLayout.addView(rbs);
			
		}else {
			textView.setText("لا يوجد مواعيد رحلات متوفرة للبيانات التي اخترتها!");
		}
		builder.setView(mainLayout);
		builder.setTitle("مواعيد الرحلات المتوفرة");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
					}
				});
		builder.create().show();	
	}

	/**
	 * Requests the offers for operation 180, which the phone watcher and onContactPicked trigger.
	 * The reply arrives as getwhymax.
	 */
	public void loadWhyMax() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("client_id",
				AppUtils.getClientInfo(OperationActivity.this).get("client_id"));
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		String urlPath = "android/getwhymax";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null, "getwhymax");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}

	/**
	 * Requires numsLayout from showNumbersDialog. Each row's tag holds its number, and a tap
	 * closes the dialog and writes the number to the field that validateAndSubmit sends as
	 * mobilefeu.
	 */
	public void showMobileNumbers(ArrayList<HashMap<String, String>> data) {
		numsLayout.removeAllViews();
		
			for (int i = 0; i < data.size(); i++) {
				final String price = data.get(i).get("price");
				final String type = data.get(i).get("mobile_type");
				final String num = data.get(i).get("mobile");
				RadioButton rb = new RadioButton(OperationActivity.this);
				rb.setText(num+", "+price+" YER, "+type);
				rb.setTag(data.get(i)
						.get("mobile"));
				rb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						numsDialog.dismiss();
						selectedMobileInput.setText(v.getTag().toString());
					}
				});
				numsLayout.addView(rb);
			}			
		
	}

	/**
	 * Requests the offers for operation 279; the getsabaoffers reply fills unitsGroup.
	 */
	public void loadSabaOffers() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("client_id",
				AppUtils.getClientInfo(OperationActivity.this).get("client_id"));
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		String urlPath = "android/getSabaOffers";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(
				OperationActivity.this, params, null, null, "getsabaoffers");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}

	/**
	 * Fills unitsGroup from the id, unit_name and unit_price keys, with the numeric id as each
	 * radio's view id.
	 */
	public void showAdslUnits(ArrayList<HashMap<String, String>> data) {
		if (data.size() > 0 && lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
			cacheDb.replaceRows(cacheDb.adslAction, data);
			cacheDb.close();
		}
		unitsGroup.removeAllViews();
		for (HashMap<String, String> unit : data) {
			String unit_id = unit.get("id");
			String unit_name = unit.get("unit_name");
			String unit_price = unit.get("unit_price") + "YER";
			RadioButton rb = new RadioButton(OperationActivity.this);
			rb.setText(unit_name + "-" + unit_price);
			rb.setId(Integer.parseInt(unit_id));
			unitsGroup.addView(rb);
		}
	}

	/**
	 * From Honeycomb on, AsyncTask.execute runs tasks one at a time. Using the thread pool lets
	 * the balance request run alongside the other loaders.
	 */
	public void loadBalance() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		String urlPath = "android/getBalance";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null,"getbalance");		
		requester.listener = OperationActivity.this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			requester.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
		} else {
			requester.execute(urls);
		}
	}

	/**
	 * Fills unitsGroup from the mtn_id, mtn_unit and mtn_price keys, with the numeric mtn_id as
	 * each radio's view id.
	 */
	public void showMtnUnits(ArrayList<HashMap<String, String>> data) {
		if (data.size() > 0 && lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
			cacheDb.replaceRows(cacheDb.mtnAction, data);
			cacheDb.close();
		}
		unitsGroup.removeAllViews();
		for (HashMap<String, String> saba : data) {
			String saba_id = saba.get("mtn_id");
			String saba_unit = saba.get("mtn_unit");
			String saba_price = saba.get("mtn_price") + "YER";
			RadioButton rb = new RadioButton(OperationActivity.this);
			rb.setText(saba_unit + "-" + saba_price);
			rb.setId(Integer.parseInt(saba_id));
			unitsGroup.addView(rb);
		}
	}

	/**
	 * Sends the chosen origin, destination, transport and travel date. Any unchosen list sends
	 * "0", and an empty date sends "". The getavailtime reply opens the times dialog.
	 */
	public void loadAvailableTimes() {
		HashMap<String, String> params = new HashMap<String, String>();
		String urlPath = "android/getAvailTime";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null,"getavailtime");
		String from = "0";
		if(citiesFrom !=null && citiesFrom.size()>0) {
			int cityFromPosition = cityFromSpinner.getSelectedItemPosition();
		if(citiesFrom.size()>0 && operationFields.contains("cityfrom") && cityFromPosition>0) from = citiesFrom.get(cityFromPosition-1).get("id");
		}
		String to = "0";
		if(citiesTo !=null && citiesTo.size()>0) {
			int cityToPosition = cityToSpinner.getSelectedItemPosition();
		if(citiesTo.size()>0 && operationFields.contains("cityto") && cityToPosition>0) to = citiesTo.get(cityToPosition-1).get("id");
		}
		String tarns = "0";
		if(transports !=null && transports.size()>0) {
			int transPosition = transportSpinner.getSelectedItemPosition();
		if(transports.size()>0 && operationFields.contains("transportcms") && transPosition>0) tarns = transports.get(transPosition-1).get("id");
		}
		String ticketdt = "";
		String ticketDate = ticketDateInput.getText().toString();
		if(!ticketDate.equals("")) ticketdt = ticketDate;
		params.put("cityto", to);
		params.put("cityfrom", from);
		params.put("ticketdate", ticketdt);
		params.put("transp", tarns);
		
		requester.listener = OperationActivity.this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			requester.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
		} else {
			requester.execute(urls);
		}
	}

	/**
	 * Rows with parent_id "0" become non-selectable header text, and all other rows become radio
	 * buttons below them. A missing parent_id throws and ends in the generic read error.
	 */
	public void showMtnOffers(ArrayList<HashMap<String, String>> data) {
		if (data.size() > 0 && lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
			cacheDb.replaceRows(cacheDb.mtnOffersAction, data);
			cacheDb.close();
		}
		unitsGroup.removeAllViews();
		for (HashMap<String, String> saba : data) {
			String saba_id = saba.get("id");
			String saba_unit = saba.get("offer_name");
			String parent_id = saba.get("parent_id");
			String saba_price = saba.get("offer_price") + "YER";
			RadioButton rb = new RadioButton(OperationActivity.this);
			rb.setText(saba_unit + "-" + saba_price);
			rb.setId(Integer.parseInt(saba_id));
			rb.setTextSize(16);
			rb.setPadding(5,10,5,10);
			rb.setBackgroundResource(R.color.black_overlay1);
			rb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if(parent_id.equals("0")) {
				TextView rbs = new TextView(OperationActivity.this);
				rbs.setText(saba_unit);
				rbs.setBackgroundResource(R.color.backs4);
				rbs.setTextColor(OperationActivity.this.getResources().getColor(R.color.black));
				rbs.setPadding(5,10,5,10);
				rbs.setTextSize(18);
				rbs.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));	
				unitsGroup.addView(rbs);				
			}else{
				unitsGroup.addView(rb);	
			}
		}
	}

	/**
	 * Handles every result only when it is RESULT_OK. Gallery, camera and picker images are
	 * compressed and added to selectedImages, and the grid is rebuilt each time. Contact picks
	 * fill the phone field, and barcode scans fill the SIM field.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == galleryRequestCode) {
				String imageUrl = data.getStringExtra("data");
				// "|" is a regex metacharacter and must be escaped to split the gallery's path
				// list.
				String[] images = imageUrl.split("\\|");
				for (int i = 0; i < images.length; i++) {
					String compressedPath = AppUtils
							.compressImage(images[i]);
					selectedImages.add(compressedPath);
				}

				FileImageAdapter imgAdapter = new FileImageAdapter(OperationActivity.this,
						selectedImages);
				imagesGrid.setAdapter(imgAdapter);
				AppUtils.setGridViewHeight(imagesGrid, 3);
			}

			if (requestCode == 1888) {
				String uri = "";
				try {
					// The bitmap is loaded only to check that the photo is readable. Any failure
					// leaves uri empty, which stops the branch below.
					MediaStore.Images.Media.getBitmap(
							getContentResolver(), cameraImageUri);
					uri = getPathFromUri(cameraImageUri);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				if (uri.equals("")) return;   // the photo could not be read: nothing to upload
				String compressedPath = AppUtils.compressImage(uri);
				selectedImages.add(compressedPath);
				FileImageAdapter imgAdapter = new FileImageAdapter(OperationActivity.this,
						selectedImages);
				imagesGrid.setAdapter(imgAdapter);
				AppUtils.setGridViewHeight(imagesGrid, 3);
			}
			if (requestCode == pickRequestCode) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// A null cursor or a cursor without rows means the image cannot be located, so the
				// method returns after closing it.
				if (cursor != null && cursor.getCount() >= 1) {
				} else {
					if (cursor != null) cursor.close();
					return;
				}
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				if (columnIndex < 0) {
					cursor.close();
					return;
				}
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				String compressedPath = AppUtils.compressImage(picturePath);
				selectedImages.add(compressedPath);
				FileImageAdapter imgAdapter = new FileImageAdapter(OperationActivity.this,
						selectedImages);
				imagesGrid.setAdapter(imgAdapter);
				AppUtils.setGridViewHeight(imagesGrid, 3);
			}
			if (requestCode == contactPickCode) {
				Cursor cursor = managedQuery(data.getData(), null, null, null,
						null);
				cursor.moveToFirst();

				// Strips dashes, parentheses, spaces and the +967 and 00967 prefixes, so "+967 (7)
				// 1-2" becomes "712".
				String number = cursor.getString(cursor.getColumnIndexOrThrow(
						ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("-", "")
						.replace(")", "").replace("(", "").replace("+967", "")
						.replace("00967", "").replace(" ", "");
				phoneInput.setText(number);
				String contactName = cursor.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
				nameTelView.setText(contactName);
				lastContactName = contactName;
				// Runs the same prefix logic as the phone watcher, because the number may be
				// filled before the operator lists exist.
				onContactPicked();
			}
			// Returns null for results that are not barcode scans. A scan's contents become the
			// SIM number.
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode,
					resultCode, data);
			if (result != null) {
				String contents = result.getContents();
				simNumberInput.setText(contents);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forces portrait on every configuration change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Returns to LoginActivity when the user is not logged in. Otherwise the intent extras are
	 * required, since they are read without a null check. The order matters: the layout is set,
	 * the static ids are reset, initViews runs, op_id and op_fields are read, an edited item's
	 * fields and data are requested, and then the balance and lists load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operation);
		if (AppUtils.isLoggedIn(OperationActivity.this)) {
		} else {
			Intent intent = new Intent();
			intent.setClass(OperationActivity.this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			OperationActivity.this.finish();
			startActivity(intent);
			return;
		}
		Bundle extras = getIntent().getExtras();
		opName = (String) extras.get("op_name");
		servType = (String) extras.get("servtype");
		priceText = extras.getString("opprice");
		AppUtils.setupSyncActionBar(OperationActivity.this, opName, "submit");
		// Static values from a previous instance would otherwise carry over into this form.
		opItemId = "";
		operationId = "";
		loadingView = (TextView) findViewById(R.id.loadergif);
		imageLoader = new ImageLoader(OperationActivity.this);
		selectedImages = new ArrayList<String>();
		initViews();
		setTitle("تقديم عملية");
		if (extras.containsKey("op_id")) {
			operationId = (String) extras.get("op_id");
		}
		if (extras.containsKey("op_fields")) {
			operationFields = (String) extras.get("op_fields");
			showVisibleFields(OperationActivity.this);
		}
		if (extras.containsKey("opitem_id")) {
			OperationActivity.opItemId = (String) extras.get("opitem_id");
			loadOperationFields();
			loadDataItem();
		}
		loadBalance();
		loadRequiredLists();
		// Operations with a SIM number field also show the add-number section.
		if(operationFields.contains("number_sim")) {
			numInputLayout = (TextInputLayout)findViewById(R.id.laylinaddnum);
			addNumLayout.setVisibility(View.VISIBLE);
			numInputLayout.setVisibility(View.VISIBLE);
		}
		
		// The SMS billing button appears only for these operation ids.
		if(operationId.equals("126") || operationId.equals("145") || operationId.equals("279") || operationId.equals("101") || operationId.equals("114") || operationId.equals("117") || operationId.equals("65") || operationId.equals("154")) {
			billSmsButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The dialog and its layout must exist before loadMobileNums runs, because both the clear step
	 * and the reply write into numsLayout.
	 */
	public void showNumbersDialog() {
		numsDialog = new Dialog(OperationActivity.this);
		numsDialog.setContentView(R.layout.item_new_num);
		
		numsLayout = (LinearLayout)numsDialog.findViewById(R.id.linnums);
		numsDialog.show();
		loadMobileNums();
	}

	/**
	 * Fills unitsGroup from the saba_id, saba_unit and saba_price keys, with the numeric saba_id
	 * as each radio's view id.
	 */
	public void showSabaUnits(ArrayList<HashMap<String, String>> data) {
		if (data.size() > 0 && lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
			cacheDb.replaceRows(cacheDb.sabaAction, data);
			cacheDb.close();
		}
		unitsGroup.removeAllViews();
		for (HashMap<String, String> saba : data) {
			String saba_id = saba.get("saba_id");
			String saba_unit = saba.get("saba_unit");
			String saba_price = saba.get("saba_price") + "YER";
			RadioButton rb = new RadioButton(OperationActivity.this);
			rb.setText(saba_unit + "-" + saba_price);
			rb.setId(Integer.parseInt(saba_id));
			unitsGroup.addView(rb);
		}
	}

	/**
	 * Clears the dialog list and requests the numbers; the getmobilenums reply refills it.
	 */
	public void loadMobileNums() {
		numsLayout.removeAllViews();
		HashMap<String, String> params = new HashMap<String, String>();
		String urlPath = "android/getMobileNums";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(
				OperationActivity.this, params, null, null, "getmobilenums");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}

	/**
	 * Fills unitsGroup from the mobile_id, mobile_unit and mobile_price keys, with the numeric
	 * mobile_id as each radio's view id.
	 */
	public void showMobileUnits(ArrayList<HashMap<String, String>> data) {
		if (data.size() > 0 && lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
			cacheDb.replaceRows(cacheDb.mobileAction, data);
			cacheDb.close();
		}
		unitsGroup.removeAllViews();
		for (HashMap<String, String> saba : data) {
			String saba_id = saba.get("mobile_id");
			String saba_unit = saba.get("mobile_unit");
			String saba_price = saba.get("mobile_price") + "YER";
			RadioButton rb = new RadioButton(OperationActivity.this);
			rb.setText(saba_unit + "-" + saba_price);
			rb.setId(Integer.parseInt(saba_id));
			unitsGroup.addView(rb);
		}
	}

	/**
	 * Requests a quote only when origin, destination and transport are all chosen. Age sends "1"
	 * or "2", or "0" when unchosen. The date and time are sent only when both are filled. The
	 * reply appears as an alert.
	 */
	public void refreshTransportPrice() {
		String from = "0";
		if(citiesFrom !=null && citiesFrom.size()>0) {
			int cityFromPosition = cityFromSpinner.getSelectedItemPosition();
		if(citiesFrom.size()>0 && operationFields.contains("cityfrom") && cityFromPosition>0) from = citiesFrom.get(cityFromPosition-1).get("id");
		}
		String to = "0";
		if(citiesTo !=null && citiesTo.size()>0) {
			int cityToPosition = cityToSpinner.getSelectedItemPosition();
		if(citiesTo.size()>0 && operationFields.contains("cityto") && cityToPosition>0) to = citiesTo.get(cityToPosition-1).get("id");
		}
		String tarns = "0";
		if(transports !=null && transports.size()>0) {
			int transPosition = transportSpinner.getSelectedItemPosition();
		if(transports.size()>0 && operationFields.contains("transportcms") && transPosition>0) tarns = transports.get(transPosition-1).get("id");
		}
		String age = "0";
		if (ageRadioGroup.getCheckedRadioButtonId() == R.id.agesmall)
		{
			age = "1";
		}else if (ageRadioGroup.getCheckedRadioButtonId() == R.id.agebig)
		{
			age = "2";
		}
		String ticketdt = "";
		String ticketDate = ticketDateInput.getText().toString(); String ticketTime = ticketTimeInput.getText().toString();
		if(!ticketDate.equals("") && !ticketTime.equals("")) ticketdt = ticketDate+" "+ticketTime+":00";
		if((!from.equals("0") && !to.equals("0")) && !tarns.equals("0")) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("cityto", to);
			params.put("cityfrom", from);
			params.put("ticketdate", ticketdt);
			params.put("transp", tarns);
			params.put("agetype", age);
			String urlPath = "android/getTransportPrice";
			String urlType = "POST";
			String[] urls = AppUtils.makePair(urlPath, urlType);
			ServerRequestTask requester = new ServerRequestTask(
					OperationActivity.this, params, null, submitButton, "gettransportprice");
			requester.listener = OperationActivity.this;
			requester.execute(urls);
		}		
	}

	/**
	 * Lists each number as a tappable row whose tag carries the number for simNumberClick. An
	 * empty list leaves the dialog blank.
	 */
	public void showSimNumbers(ArrayList<String> data) {
		simNumbersLayout.removeAllViews();
		if (data.size() > 0) {
			for (int i = 0; i < data.size(); i++) {
				final String simNum = data.get(i);
				TextView tv = new TextView(OperationActivity.this);
				tv.setText(simNum);
				tv.setTextColor(Color.parseColor("#365899"));
				tv.setGravity(Gravity.RIGHT);
				tv.setTag(simNum);
				tv.setOnClickListener(simNumberClick);
				tv.setTextSize(16);
				tv.setPadding(10, 10, 10, 10);
				simNumbersLayout.addView(tv);
			}
		}
	}

	/**
	 * Forces fresh server lists for the current operation. Each loader clears isServerFlag after
	 * sending it, so the flag is set to "1" again before every call. The balance is always
	 * refreshed last.
	 */
	public void refreshMyData() {
		if (OperationActivity.operationId.equals("279")) {
			isServerFlag = "1";
			loadSabaOffers();
		}
		if (OperationActivity.operationId.equals("145") && phoneInput.getText().toString().length() >= 2) {
			String operator = phoneInput.getText().toString().substring(0, 2);
			if (operator.equals("73")) {
				isServerFlag = "1";
				loadMtnOffers();
				isServerFlag = "1";
				loadMtnUnits();
			} else if (operator.equals("70")) {
				isServerFlag = "1";
				loadWhyUnits();
			} else if (operator.equals("77")) {
				isServerFlag = "1";
				loadMobileUnits();
			} else if (operator.equals("71")) {
				isServerFlag = "1";
				loadSabaUnits();
			}
		}
		if (operationFields.contains("typetarif")) {
			isServerFlag = "1";
			loadTarifTypes();
		}
		if (operationFields.contains("wifinetwork")) {
			isServerFlag = "1";
			loadWifiNetworks("");
			isServerFlag = "1";
			loadWifiUnits();
		}
		if (operationFields.contains("currency")) {
			isServerFlag = "1";
			loadCurrency();
		}
		if (operationFields.contains("transfercms")) {
			isServerFlag = "1";
			loadTransfers();
		}
		isServerFlag = "1";
		loadBalance();
	}

	/**
	 * Fetches the stored item being edited. The getDataItem reply calls fillOperationData and then
	 * reveals the submit button.
	 */
	public void loadDataItem() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("client_id",
				AppUtils.getClientInfo(OperationActivity.this).get("client_id"));
		params.put("lastid", "");
		params.put("opitem_id", OperationActivity.opItemId);
		params.put("key", AppUtils.secretKey);
		String urlPath = "android/getData";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, submitButton, "getDataItem");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}

	/**
	 * Maps each stored path to a File, keeping the same order. An empty list gives an empty array.
	 */
	public File[] toFileArray(ArrayList<String> paths) {
		File[] files = new File[paths.size()];
		for (int i = 0; i < paths.size(); i++) {
			files[i] = new File(paths.get(i));
		}
		return files;
	}

	/**
	 * Starts a barcode scan after the camera permission check. The result returns through
	 * onActivityResult.
	 */
	public void scanNumberSim(View v) {
		if (!AppUtils.checkCameraPermission(OperationActivity.this))
			return;
		new IntentIntegrator(OperationActivity.this).initiateScan();
	}

	/**
	 * Changing the age choice changes the quote, so the price is requested again.
	 */
	public void selectAgeType(View v) {
		refreshTransportPrice();
	}

	/**
	 * Opens the phone contact picker after the contacts permission check, using contactPickCode.
	 */
	public void selectContactNumber(View v) {
		if (!AppUtils.checkContactsPermission(OperationActivity.this))
			return;
		startActivityForResult(new Intent(Intent.ACTION_PICK,
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
				contactPickCode);
	}

	/**
	 * The picker starts on today. Its month is zero-based, so one is added, and both parts are
	 * zero-padded: monthOfYear 2 and day 5 give "03" and "05".
	 */
	public void selectDate(View v) {
		Calendar calendar = Calendar.getInstance();
		pickedYear = calendar.get(Calendar.YEAR);
		pickedMonth = calendar.get(Calendar.MONTH);
		pickedDay = calendar.get(Calendar.DAY_OF_MONTH);
		new DatePickerDialog(OperationActivity.this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				int month = monthOfYear + 1;
				String monthStr = month < 10 ? "0" + month : "" + month;
				String dayStr = dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth;
				ticketDateInput.setText(year + "-" + monthStr + "-" + dayStr);
			}
		}, pickedYear, pickedMonth, pickedDay).show();
	}

	/**
	 * Asks the server for the available trip times instead of opening a time picker.
	 */
	public void selectTime(View v) {
		loadAvailableTimes();
	}

	/**
	 * Disables the tapped button until a reply arrives; the tail of onResponse enables it again.
	 */
	public void showAllWifiNetwork(View v) {
		loadWifiNetworks("");
		allWifiView = v;
		allWifiView.setEnabled(false);
	}
	
	public void showAvailableWifiNetwork(View v) {
		List<ScanResult> networks = AppUtils.getWifiScanResults(OperationActivity.this);
		String wifis = "";
		for(ScanResult network : networks) {
			wifis = wifis+"@@@@"+network.SSID;
		}
		isServerFlag = "1";
		loadWifiNetworks(wifis);
		availableWifiView = v;
		availableWifiView.setEnabled(false);
	}

	/**
	 * Builds the number-search dialog and loads matches for the current SIM text. Every later edit
	 * of the search text reloads the list.
	 */
	public void showDialog() {
		simDialog = new Dialog(OperationActivity.this);
		simDialog.setContentView(R.layout.item_search_sim);
		simNumbersLayout = (LinearLayout) simDialog
				.findViewById(R.id.linallsimnumbers);
		simLoadingView = (TextView) simDialog
				.findViewById(R.id.loadersimnumbers);
		simSearchInput = (EditText) simDialog.findViewById(R.id.findsiminput);
		simSearchInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					simDialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		CharSequence preText = "";
		// Prefills the search with the number already typed, so the first load uses it.
		if(simNumberInput.getText()!=null && !simNumberInput.getText().toString().equals("")){
			simSearchInput.setText(simNumberInput.getText().toString());
		}
		simSearchInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!s.equals(""))
					loadSimNumbers(s);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {

			}
		});
		simDialog.show();
		if (simSearchInput.getText() != null && !simSearchInput.getText().toString().equals(""))
			preText = simSearchInput.getText().toString();
		loadSimNumbers(preText);
	}

	public void showNums(View v) {
		showNumbersDialog();
	}

	/**
	 * Hides the operation-specific inputs and clears the units, fee and pay-type state. Typed
	 * values are cleared only for a new item, so an edit keeps its loaded data.
	 */
	public void resetForm() {
		wifiLayout.setVisibility(View.GONE);
		currencySpinner.setVisibility(View.GONE);
		cityFromSpinner.setVisibility(View.GONE);
		cityToSpinner.setVisibility(View.GONE);
		wifiUnitSpinner.setVisibility(View.GONE);
		wifiNetworkSpinner.setVisibility(View.GONE);
		typeOperationLayout.setVisibility(View.GONE);
		ageTypeLayout.setVisibility(View.GONE);
		nameInput.setVisibility(View.GONE);
		cardNumberInput.setVisibility(View.GONE);
		phoneInput.setVisibility(View.GONE);
		addContactView.setVisibility(View.GONE);
		amountInput.setVisibility(View.GONE);
		simNumberInput.setVisibility(View.GONE);
		scanSimButton.setVisibility(View.GONE);
		issueDateLayout.setVisibility(View.GONE);
		birthDateLayout.setVisibility(View.GONE);
		notesInput.setVisibility(View.GONE);
		photoRegLayout2.setVisibility(View.GONE);
		typeTarifSpinner.setVisibility(View.GONE);
		solfaCheckBox.setVisibility(View.GONE);
		if (opItemId.equals("")) {
			clearForm();
		}
		percentView.setText("");
		unitsGroup.removeAllViews();
		payTypeGroup.clearCheck();
		payTypeGroup.setVisibility(View.GONE);
		senderInput.setVisibility(View.GONE);
		receiverInput.setVisibility(View.GONE);
		addressInput.setVisibility(View.GONE);
		transNoInput.setVisibility(View.GONE);
		transNameInput.setVisibility(View.GONE);
		ticketDateInput.setVisibility(View.GONE);
		ticketTimeInput.setVisibility(View.GONE);
	}

	/**
	 * Empties the text fields and returns every spinner to its prompt row at position 0.
	 */
	public void clearForm() {
		nameInput.setText("");
		simNumberInput.setText("");
		cardNumberInput.setText("");
		phoneInput.setText("");
		amountInput.setText("");
		notesInput.setText("");
		typeTarifSpinner.setSelection(0);
		birthYearSpinner.setSelection(0);
		birthMonthSpinner.setSelection(0);
		birthDaySpinner.setSelection(0);
		issueDaySpinner.setSelection(0);
		issueMonthSpinner.setSelection(0);
		issueYearSpinner.setSelection(0);
		solfaCheckBox.setChecked(false);
		unitsGroup.removeAllViews();
		payTypeGroup.clearCheck();
		payTypeGroup.setVisibility(View.GONE);
		senderInput.setText("");
		receiverInput.setText("");
		addressInput.setText("");
		transNoInput.setText("");
		transNameInput.setText("");
		wifiUnitSpinner.setSelection(0);
		wifiNetworkSpinner.setSelection(0);
		currencySpinner.setSelection(0);
		cityFromSpinner.setSelection(0);
		cityToSpinner.setSelection(0);
		ticketDateInput.setText("");
		ticketTimeInput.setText("");
	}

	/**
	 * Applies the phone watcher's prefix rules after a contact pick, without the name lookup.
	 * Operation 145 loads offers only for 73, and operation 126 maps 73, 71, 77 and 70 to their
	 * unit loaders.
	 */
	public void onContactPicked() {
		String num = phoneInput.getText().toString();
		// numbers shorter than two digits have no operator prefix
		String operator = num.length() >= 2 ? num.substring(0, 2) : num;
		if(OperationActivity.operationId.equals("145")) {
			if(operator.length()>=2) {
				if(operator.equals("73")) {
					if(unitsGroup.getChildCount()<=0) loadMtnOffers();
										
				}else {
					unitsGroup
					.removeAllViews();
				}
			}else {
				if(num.length()<2) unitsGroup
				.removeAllViews();
			}
		}
		if(OperationActivity.operationId.equals("279") && num.length()>=2) loadSabaOffers();
		if(OperationActivity.operationId.equals("180")) loadWhyMax();
		if(OperationActivity.operationId.equals("126")) {
		if(operator.length()>=2) {
			if(operator.equals("73")) {
				if(unitsGroup.getChildCount()<=0) loadMtnUnits();
			}else if(operator.equals("71")) {
				if(unitsGroup.getChildCount()<=0) loadSabaUnits();
			}
			else if(operator.equals("77")) {
				if(unitsGroup.getChildCount()<=0) loadMobileUnits();
			}
			else if(operator.equals("70")) {
				if(unitsGroup.getChildCount()<=0) loadWhyUnits();
			}else {
				unitsGroup
				.removeAllViews();
			}
		}else {
			if(num.length()<2) unitsGroup
			.removeAllViews();
		}}
	}

	/**
	 * Loads the units for the 70 prefix. Unlike the other unit loaders it does not reveal the
	 * pay-type group. The reply arrives as getwhy.
	 */
	public void loadWhyUnits() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		params.put(
				"client_id",
				AppUtils.getClientInfo(OperationActivity.this).get("client_id"));
		params.put("key", AppUtils.secretKey);
		String urlPath = "android/getWhyUnits";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null,"getwhy");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}

	/**
	 * Sends the typed amount and uses the thread pool without a version check. The getprcntsm
	 * reply appears as an alert.
	 */
	public void loadPercentSendMoney() {
		HashMap<String, String> params = new HashMap<String, String>();
		String amount = amountInput.getText().toString();
		params.put("isserver", isServerFlag);
		params.put("amount", amount);
		isServerFlag = "0";
		String urlPath = "android/getPercentSendMoney";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null, "getprcntsm");
		requester.listener = OperationActivity.this;
		requester.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
	}

	/**
	 * Sends the id of the selected network. Position 0 also maps to index 0, so the first
	 * network's id is used then. Nothing is sent for the wifinetwork field when the list is empty
	 * or the field is not listed.
	 */
	public void loadWifiUnits() {
		HashMap<String, String> params = new HashMap<String, String>();
		int wifiNetworkPosition = wifiNetworkSpinner.getSelectedItemPosition();
		int wifiNetworkIndex = wifiNetworkPosition;
		if(wifiNetworkIndex>0) wifiNetworkIndex-=1;
		String btnNetwork = "0";
		if(wifiNetworks !=null && wifiNetworks.size()>0 && operationFields.contains("wifinetwork")) btnNetwork = wifiNetworks.get(wifiNetworkIndex).get("id");
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		params.put("wifinetwork", btnNetwork);
		String urlPath = "android/getWifiUnits";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null,"getwifiunits");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}
	
	/**
	 * Requests the currency list; the getcurrency reply fills currencySpinner.
	 */
	public void loadCurrency() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("isserver", isServerFlag);
		isServerFlag = "0";
		String urlPath = "android/getCurrency";
		String urlType = "POST";
		String[] urls = AppUtils.makePair(urlPath, urlType);
		ServerRequestTask requester = new ServerRequestTask(OperationActivity.this,
				params, null, null,"getcurrency");
		requester.listener = OperationActivity.this;
		requester.execute(urls);
	}

	/**
	 * Grid adapter for an edited item's stored images. Each cell asks imageLoader to display its
	 * URL, and recycled rows reuse their ViewHolder.
	 */
	public class UrlImageAdapter extends BaseAdapter {
		private Context context;
		private String[] urls;
		private LayoutInflater inflater;

		public UrlImageAdapter(Context context, String[] urls) {
			this.context = context;
			this.urls = urls;
			inflater = (LayoutInflater) OperationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public Object getItem(int position) {
			return urls[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View row;
			if (convertView == null) {
				holder = new ViewHolder();
				row = inflater.inflate(R.layout.img_item_gallery, null);
				holder.imageView = (ImageView) row.findViewById(R.id.imgItem);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				row = convertView;
			}
			// The image view's id is set to the position on each bind.
			holder.imageView.setId(position);
			imageLoader.displayImage(urls[position], holder.imageView);
			holder.position = position;
			return row;
		}

		class ViewHolder {
			ImageView imageView;
			int position;
		}
	}

	/**
	 * Grid adapter for locally picked images. It reads selectedImages by reference, so later
	 * additions are shown once the adapter is set again.
	 */
	public class FileImageAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<String> paths;
		private LayoutInflater inflater;

		public FileImageAdapter(Context context, ArrayList<String> paths) {
			this.context = context;
			this.paths = paths;
			inflater = (LayoutInflater) OperationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View row;
			if (convertView == null) {
				holder = new ViewHolder();
				row = inflater.inflate(R.layout.img_item_gallery, null);
				holder.imageView = (ImageView) row.findViewById(R.id.imgItem);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				row = convertView;
			}
			holder.imageView.setId(position);
			try {
				// Decodes the file and scales it to 300 by 300 for the grid. A missing file gives
				// a null bitmap, and the exception is swallowed, so a recycled cell keeps its
				// previous image.
				Bitmap bitmap = BitmapFactory.decodeFile(paths.get(position));
				bitmap.getHeight();
				bitmap.getWidth();
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
				holder.imageView.setImageBitmap(scaled);
				holder.imageView.setAdjustViewBounds(true);
			} catch (Throwable e) {
			}
			holder.position = position;
			return row;
		}

		class ViewHolder {
			ImageView imageView;
			int position;
		}
	}
}
