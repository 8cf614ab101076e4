/*
 * Screen for moving balance to another client's account: it loads the user's balance on start,
 * looks up the recipient's name by id, asks for confirmation and then posts the transfer. Each
 * request goes through a ServerRequestTask built with a tag (getbalance, getclient or daily) and
 * with this activity as listener, so each reply comes back to onResponse, which picks its branch
 * by that tag. The fields clientNameOf, clientName and transferAfterLookup carry state between a
 * lookup and a transfer that waits for it. serverFlag marks a single balance request.
 */
package galnotia.yemoney;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.HashMap;

import org.json.JSONObject;

public class TransferActivity extends AppCompatActivity implements ResponseListener{
	
	public TextView clientNameView;
	public EditText clientIdInput;
	public EditText amountInput;
	public EditText balanceInput;
	public TextView resultView;
	public TextView balanceView;
	public Button transferButton;
	public String clientName = "";
	/**
	 * Id that the last lookup was sent for. It is set when the request goes out, not when the
	 * reply arrives, and transfer compares it with the field to decide whether a fresh lookup is
	 * needed.
	 */
	public String clientNameOf = "";
	/**
	 * Set by transfer when it has to wait for a lookup. A successful getclient reply clears it and
	 * calls transfer again; a failed one only clears it.
	 */
	private boolean transferAfterLookup = false;
	private String[] lastArgs;
	/**
	 * Sent as isserver with the next balance request and reset to "0" right after, so a "1" from
	 * refreshMyData covers one request only.
	 */
	private String serverFlag = "0";
	/**
	 * Static handle to the most recently created instance, assigned in onCreate.
	 */
	public static Context appContext;
	private EditText payanInput;
	public void setupActionBar(){
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null){
			actionBar.setElevation(0);
			TextView textView= new TextView(getApplicationContext());
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    textView.setLayoutParams(params);
		
		    textView.setTextColor(Color.parseColor("#ffffff"));
		    textView.setGravity(Gravity.CENTER);
		    textView.setText("الحوالات");
		    textView.setTypeface(Typeface.DEFAULT_BOLD,Typeface.BOLD);
		    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,24);

		    // Showing only the custom view hides the default title, so the centered label fills
		    // the bar.
		    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		    actionBar.setCustomView(textView);
		
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		   setContentView(R.layout.activity_transfer);
		   setTitle("الحوالات");
		   AppUtils.setupSyncActionBar(this, "تحويل الى حساب", "transfer");
		   clientNameView = (TextView) findViewById(R.id.txtname);
		   resultView = (TextView) findViewById(R.id.txtresult);
		   transferButton = (Button) findViewById(R.id.btntransfer);
		   clientIdInput = (EditText) findViewById(R.id.toclient_id);
		   amountInput = (EditText) findViewById(R.id.amount);
		   balanceInput = (EditText) findViewById(R.id.balance);
		   balanceView = (TextView) findViewById(R.id.txtbalance);
		   payanInput = (EditText) findViewById(R.id.payan);
		   setupActionBar();
		   // The balance request starts before the listeners below are attached; its reply fills
		   // balanceInput and balanceView and re-enables the button.
		   refreshBalance();
		   
		   clientIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Looking the client up when the field loses focus means the name is usually known
				// before the button is pressed, so transfer can skip its own lookup.
				if (!hasFocus){
					String clientId = clientIdInput.getText().toString();
					if (!clientId.isEmpty()){
						fetchClient(clientId);	
					}
				}
				
				
			}
		});
		   appContext = this;
		   Bundle bundle = getIntent().getExtras();
		   if (bundle != null){
			   // A recipient id passed in the launching intent under tocid is looked up at once
			   // and placed in the field.
			   String client_id = bundle.getString("tocid");
			   if (client_id != null && !client_id.equals("")){
				   fetchClient(client_id);
				   clientIdInput.setText(client_id);
			   }
		   }
		   
	}
    public void refreshBalance(){
    	
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("isserver", serverFlag);
    	serverFlag = "0";
		String[] args = AppUtils.makePair("android/getBalance", "POST");

		ServerRequestTask task = new ServerRequestTask(this, map, null, null, "getbalance");
		task.listener = this;
		// From Honeycomb on, execute runs tasks one at a time, so the thread-pool executor lets
		// the balance request run beside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		} else {
			task.execute(args);
		}
    }
  
  

	// Hides the keyboard when a touch ends or moves outside the focused EditText
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    View v = getCurrentFocus();
	    if (v != null &&
	      (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent
	        .ACTION_MOVE) &&
	      v instanceof EditText &&
	      !v.getClass().getName().startsWith("android.webkit.")) {
	        int scrcoords[] = new int[2];
	        v.getLocationOnScreen(scrcoords);
	        // Shifts the raw screen point into the view's parent coordinates, since the view's
	        // screen position minus its left and top gives the parent's origin. For example, a
	        // view with left 20 drawn at screen x 50 turns a touch at raw x 40 into 10, which is
	        // left of 20 and counts as outside.
	        float x = ev.getRawX() + v.getLeft() - scrcoords[0];
	        float y = ev.getRawY() + v.getTop() - scrcoords[1];
	        if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y >
	          v.getBottom())
	            AppUtils.hideKeyboard(this);
	    }
	    return super.dispatchTouchEvent( ev );
	}
    public void refreshMyData(){
    	serverFlag = "1";
    	refreshBalance();
    }
	public void fetchClient(String toCId){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("tocid", toCId);
		// Recorded before the reply, so transfer treats this id as already looked up; it stays set
		// even if the lookup fails.
		clientNameOf = toCId;
		String[] args = AppUtils.makePair("android/getClient", "POST");
		
		ServerRequestTask task = new ServerRequestTask(this, map, null, null, "getclient");
		task.listener = this;
		task.execute(args);
	}
	public void startDailyTransfer(String tocId, String amount){
	
		resultView.setText("جاري التنفيذ...");
		// The button stays disabled until onResponse handles the daily reply, which re-enables it
		// on success and on error, so one tap sends one transfer.
		transferButton.setEnabled(false);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("tocid", tocId);
		map.put("amount", amount);
		// The payan text is read when the transfer is sent, not when the dialog opened.
		map.put("payan", payanInput.getText().toString());
		String[] args = AppUtils.makePair("android/daily", "POST");
		
		ServerRequestTask task = new ServerRequestTask(this, map, null, null, "daily");
		task.listener = this;
		task.execute(args);
	}
	public void transfer(View view){
		String ok = "موافق";
		String no = "الغاء";
        String warn = "خطأ";

		String clientId = clientIdInput.getText().toString();
		final String amount = amountInput.getText().toString();

		String error = null;
		if (clientId.isEmpty()){
			error = "من فضلك اكتب رقم العميل!";
		}else if (!clientId.equals(clientNameOf)){   // the name shown is not of this number yet: it is looked up, then asked
			transferAfterLookup = true;
			fetchClient(clientId);
			return;
		}else if (amount.isEmpty()){
			error = "من فضلك اكتب المبلغ المراد تحويله!";
		}else{
			// Only a numeric amount reaches the confirmation dialog; the transfer itself starts
			// from the dialog's positive button.
			if (AppUtils.isNumber(amount)){
				// A final copy is needed because the anonymous click listener captures it.
				final String _toClientId = clientId;
				new AlertDialog.Builder(this).setTitle("تحويل رصيد")
						.setMessage("سيتم تحويل من رصيدك مبلغ وقدره:" + amount + " الى حساب العميل: " + clientName + ".\n هل توافق؟")
						.setIcon(R.drawable.ic_warning)
						.setIcon(R.drawable.ic_warning)
						.setPositiveButton(ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startDailyTransfer(_toClientId, amount);
							}
						})
						.setNegativeButton(no, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
			}else{
				error = "المبلغ غير صحيح!";
			}
		}
		
		// The lookup branch has already returned and the dialog branch leaves error null, so only
		// validation failures show this alert.
		if (error != null ){
			AppUtils.showAlert(this, warn, error);
		}
		
	}

	@Override
	public void onResponse(String data, String task, String... args) {
		
		// Starts as the no-connection message, so when the network check fails the reply is not
		// parsed and this text ends up in resultView.
		String error = "لا يوجد اتصال بالانترنت";
		String success = "";
		lastArgs = args;
		if (AppUtils.isNetworkAvailable(this)){
			try {
				JSONObject json = new JSONObject(data);
				// getString throws if success or error is missing, which lands in the catch and
				// shows the data-reading message instead.
				success = json.getString("success");
				
				error = json.getString("error");
				if (error.isEmpty()){
					if (task.equals("daily")){
						resultView.setText(success);
						transferButton.setEnabled(true);
						// A non-empty userbalance in the daily reply updates the shown balance
						// without a separate balance request.
						if (json.has("userbalance")){
							String newBalance = json.getString("userbalance");
							if (!newBalance.equals("")){
								AppUtils.showBalance(this, newBalance,balanceView);
							}
						}
						
						return;
						
					}else if (task.equals("getclient")){
						clientNameView.setText(success);
						clientName = success;
						if (transferAfterLookup) {
							transferAfterLookup = false;
							// Runs the whole check again. Because fetchClient stored this id in
							// clientNameOf, the id test now passes unless the field was edited in
							// the meantime.
							transfer(null);
						}
						return;
						
					}
					else if (task.equals("getbalance")){
	                   
	                     balanceInput.setText(success);
                        transferButton.setEnabled(true);
                        
	                     balanceView.setText(success);
	                     
	                   
	                    // The raw reply is saved under the tag getbalance only when the first
	                    // argument handed back by the task is "0".
	                    if (lastArgs != null && lastArgs[0].equals("0"))
	                   	 AppUtils.saveValue(this, task, data);
	                     return;
					}
				}else{
					if (task.equals("getclient")){
						clientNameView.setText(error);
						clientName = "";
						transferAfterLookup = false;
						transferButton.setEnabled(true);
						return;
					}else if (task.equals("daily")){
						resultView.setText(error);
						transferButton.setEnabled(true);
						return;
					}else if (task.equals("getbalance")){
		                
	                     balanceInput.setText(error);
                         transferButton.setEnabled(true);
                      
	                     
	                     return;
					}
				}
				
				
				// Reached only when the tag matches none of the handled branches; an isinsert of
				// "1" then stores dailyisserver as "1".
				if (json.has("isinsert") && json.getString("isinsert").equals("1")){
					AppUtils.saveValue(this,"dailyisserver","1");
				}
				

			} catch (Exception e) {
				error = "خطأ اثناء قراءة البيانات";
			}
		
		}
		// Shows any error still set, which covers the no-network case, a parse failure and an
		// unmatched tag that carries an error.
		if (!error.isEmpty())
			resultView.setText(error);
		
		transferButton.setEnabled(true);
		
	}
	public void gotoContacts(View view){
	}
}
