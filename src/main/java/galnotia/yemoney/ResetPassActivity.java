/*
 * Asks the server to reset the password for a nine-digit mobile number. The layout's button calls
 * rstPass, which keeps a reference to the button and calls submit. submit validates the number,
 * disables the button and posts the request. onResponse shows the server's success or error
 * message in an alert and re-enables the button.
 */
package galnotia.yemoney;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.HashMap;

import org.json.JSONObject;

public class ResetPassActivity  extends AppCompatActivity implements ResponseListener {
    private EditText mobileField;
    /**
     * Set only in rstPass, so onResponse relies on the request having been started from there.
     */
    private Button resetButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pass);
        mobileField = (EditText) findViewById(R.id.mobilefield);
    }

    @Override
    public void onResponse(String data, String tag, String... args) {
        String error = "";
        try {
            JSONObject json = new JSONObject(data);
            String success = json.getString("success");
            error = json.getString("error");
            // The success text is shown only when error is empty and the tag matches.
            if (error.isEmpty() && tag.equals("rstpass")) {
                AppUtils.showAlert(this, "استعادة كلمة السر", ""+success);
            }
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
        }
        if (!error.equals("")) AppUtils.showAlert(this, "استعادة كلمة السر", ""+error);
        // The button is restored in every case, including when the response cannot be parsed.
        resetButton.setEnabled(true);
        resetButton.setText("استعادة");
    }

    public void submit() {
        String m = mobileField.getText().toString();
        // The checks run in this order: empty, length not nine, then non-digits. For example,
        // "77123456a" passes the length check and fails the digit check.
        if (m.equals("")) {
            AppUtils.showAlert(this, "استعادة كلمة السر", "من فضلك اكتب رقم الموبايل");
            return;
        } else if (m.length() != 9) {
            AppUtils.showAlert(this, "استعادة كلمة السر", "رقم الموبايل يجب ان يكون تسعة ارقام");
            return;
        } else if (!AppUtils.isDigits(m)) {
            AppUtils.showAlert(this, "استعادة كلمة السر", "رقم الموبايل يجب ان يكون فقط ارقام");
            return;
        }

        resetButton.setEnabled(false);
        resetButton.setText("جاري التنفيذ...");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("mobile", m);
        String[] pair = AppUtils.makePair("android/rstPass", "POST");
        ServerRequestTask task = new ServerRequestTask(this, map, null, null, "rstpass");
        task.listener = this;
        // Uses the thread pool with no API-level check, unlike PaidsActivity.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pair);
    }

    public void rstPass(View view) {
        resetButton = (Button) view;
        submit();
    }
}
