package galnotia.yemoney;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ServerRequestTask;

import java.util.HashMap;

public class LoginActivity extends AppCompatActivity {
    public static TextView resultText;
    public EditText loginInput, passInput;

    public static void showResult(String result) {
        if (resultText != null) resultText.setText(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("تسجيل الدخول");
        loginInput = (EditText) findViewById(R.id.txtusername);
        passInput = (EditText) findViewById(R.id.txtpassword);
        resultText = (TextView) findViewById(R.id.txtloginresult);
    }

    public void login(View view) {
        String user = loginInput.getText().toString().trim();
        String pass = passInput.getText().toString();
        if (user.equals("") || pass.equals("")) {
            showResult("من فضلك اكتب اسم الدخول وكلمة السر");
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("isserver", "1");
        map.put("username", user);
        map.put("password", pass);
        new ServerRequestTask(this, map, null, (Button) view, "login").execute(AppUtils.makePair("android/login", "POST"));
    }

    public void openRegister(View view) {
        Intent i = new Intent();
        i.setClass(this, registerActivity.class);
        startActivity(i);
    }

    public void openResetPass(View view) {
        Intent i = new Intent();
        i.setClass(this, ResetPassActivity.class);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
