/*
 * Account registration screen. onCreate stores the result TextView in a static field, so
 * showResult can write messages from a static call and does nothing while that field is null.
 * register reads the form, stops at the first failed check with a message, then puts the fields in
 * a map and hands it to ServerRequestTask with the path "android/register", the method "POST" and
 * the clicked button.
 */
package galnotia.yemoney;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ServerRequestTask;

import java.util.HashMap;

public class registerActivity extends AppCompatActivity {
    public static TextView resultText;

    public static void showResult(String result) {
        if (resultText != null) resultText.setText(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTitle("تسجيل حساب جديد");
        resultText = (TextView) findViewById(R.id.txtregisterresult);
    }

    private String text(int id) {
        // Trims surrounding spaces, so a field of only spaces counts as empty.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    public void register(View view) {
        String name = text(R.id.txtname), nameF = text(R.id.txtnamef), tel = text(R.id.txttel), email = text(R.id.txtemail);
        // Passwords are not trimmed, so leading or trailing spaces count and must match.
        String pass = ((EditText) findViewById(R.id.txtpassword)).getText().toString();
        String pass2 = ((EditText) findViewById(R.id.txtpassword2)).getText().toString();
        // Phone number and notes are not required here; the phone is checked by the next branch.
        if (name.equals("") || nameF.equals("") || email.equals("") || pass.equals("")) {
            showResult("من فضلك اكمل البيانات المطلوبة");
            return;
        } else if (tel.length() != 9 || !AppUtils.isDigits(tel)) {
            showResult("رقم الموبايل يجب ان يكون تسعة ارقام");
            return;
        } else if (!pass.equals(pass2)) {
            showResult("كلمة السر وتأكيدها غير متطابقتين");
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("isserver", "1");
        map.put("name", name);
        map.put("name_f", nameF);
        map.put("tel", tel);
        map.put("email", email);
        // Notes are optional and sent even when empty.
        map.put("notes", text(R.id.txtnotes));
        map.put("password", pass);
        // The cast requires register to be triggered by a Button.
        new ServerRequestTask(this, map, null, (Button) view, "register").execute(AppUtils.makePair("android/register", "POST"));
    }
}
