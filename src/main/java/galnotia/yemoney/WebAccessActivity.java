/*
 * Scans a barcode with the ZXing IntentIntegrator, sends its contents to the server as a web-app
 * registration code, and shows the server's reply in a text view. A scan started by scanBarCode
 * comes back through onActivityResult, which passes the contents to registerWebApp. That method
 * starts a ServerRequestTask with this activity as listener, and onResponse then writes either the
 * error or the success text into resultView.
 */
package galnotia.yemoney;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.HashMap;

import org.json.JSONObject;

public class WebAccessActivity extends AppCompatActivity implements ResponseListener {

	public TextView resultView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		   setContentView(R.layout.activity_web_access);
		   resultView = (TextView) findViewById(R.id.txtresult);
		   
	}

	public void registerWebApp(String code){
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("code", code);
		
				// AppUtils.makePair supplies the request arguments from the endpoint path and HTTP
				// method; they are handed to execute below.
				String[] args = AppUtils.makePair("android/registerWebApp", "POST");
		
				ServerRequestTask task = new ServerRequestTask(this, map, null, null, "allowdescktop");
				task.listener = this;
				task.execute(args);
		
	}
	@Override
	public void onResponse(String data, String task, String... args) {
		JSONObject json;
        String error="";
        String success = "";
try {
            
            json = new JSONObject(data);
          
            success  = json.getString("success");
          
            error  =json.getString("error");
          
        }
        catch (Exception ex){
            error = "خطأ اثنا محاولة الحصول على البيانات!";
           
        }
        // A non-empty error wins over success, so {"success":"ok","error":""} shows "ok". If
        // either key is missing, getString throws and the fixed error message from the catch block
        // is shown instead.
        if (!error.equals("")){
        	resultView.setText(error);
        }else{
        	resultView.setText(success);
        }
	}
	public void scanBarCode(View v){
		new IntentIntegrator(this).initiateScan();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan returns a result code other than RESULT_OK and is ignored.
		if (resultCode == Activity.RESULT_OK){
				IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
				
				// parseActivityResult returns null when the result does not belong to the ZXing
				// scan, so other results never reach registerWebApp.
				if (result != null){
					String contents = result.getContents();
					registerWebApp(contents);
				}
		}
	}
}
