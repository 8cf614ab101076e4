/*
 * Lets a logged-in user edit profile details and change the password. onCreate clears clientId,
 * binds the static result label, password label and save button, and requests the stored profile.
 * fillForm and showRegisterResult are static helpers that write to the form and result views.
 * saveProfile and updatePass check input locally and post it only when every check passes.
 */
package galnotia.yemoney;

import android.app.Activity;
import android.content.Context;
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

public class EditProfile extends AppCompatActivity {
    /**
     * Static and reset to empty on each create; saveProfile does not send while it is still empty.
     */
    public static String clientId = "";
    public static TextView updatePassLabel, resultText;
    public static Button saveButton;

    /**
     * Turns the save button back on after saveProfile disabled it before posting.
     */
    public static void showRegisterResult(String result) {
        resultText.setText(result);
        saveButton.setEnabled(true);
    }

    /**
     * The context must be an Activity whose layout holds these fields, since it is cast and
     * searched by id.
     */
    public static void fillForm(Context context, HashMap<String, String> data) {
        Activity a = (Activity) context;
        ((EditText) a.findViewById(R.id.txtname)).setText(data.get("name"));
        ((EditText) a.findViewById(R.id.txtnamef)).setText(data.get("name_f"));
        ((EditText) a.findViewById(R.id.txttel)).setText(data.get("tel"));
        ((EditText) a.findViewById(R.id.txtemail)).setText(data.get("email"));
        ((EditText) a.findViewById(R.id.txtnotes)).setText(data.get("notes"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setTitle("الملف الشخصي");
        if (!AppUtils.isLoggedIn(this)) {
            Intent i = new Intent();
            i.setClass(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            finish();
            return;
        }
        clientId = "";
        resultText = (TextView) findViewById(R.id.txtregisterresult);
        updatePassLabel = (TextView) findViewById(R.id.txtupdatepass);
        saveButton = (Button) findViewById(R.id.btnsaveprofile);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("isserver", "1");
        new ServerRequestTask(this, map, null, null, "getdataclient").execute(AppUtils.makePair("android/getDataClient", "POST"));
    }

    /**
     * Values are trimmed, so input of only spaces counts as empty.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    public void saveProfile(View view) {
        String name = text(R.id.txtname), nameF = text(R.id.txtnamef), tel = text(R.id.txttel), email = text(R.id.txtemail);
        // Checks run in order: profile loaded, then name, family name and email filled, then a
        // phone of exactly nine digits; notes are optional.
        if (clientId.equals("")) {
            resultText.setText("لم يتم تحميل بياناتك بعد");
            return;
        } else if (name.equals("") || nameF.equals("") || email.equals("")) {
            resultText.setText("من فضلك اكمل البيانات المطلوبة");
            return;
        } else if (tel.length() != 9 || !AppUtils.isDigits(tel)) {
            resultText.setText("رقم الموبايل يجب ان يكون تسعة ارقام");
            return;
        }
        // Disabled before the request so the button cannot send the form again while saving;
        // showRegisterResult turns it back on.
        saveButton.setEnabled(false);
        resultText.setText("جاري الحفظ...");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("isserver", "1");
        map.put("name", name);
        map.put("name_f", nameF);
        map.put("tel", tel);
        map.put("email", email);
        map.put("notes", text(R.id.txtnotes));
        // null button: for this class and action ServerRequestTask would blank its label
        new ServerRequestTask(this, map, null, null, "updateregister").execute(AppUtils.makePair("android/updateRegister", "POST"));
    }

    public void updatePass(View view) {
        // Passwords are read untrimmed, unlike the profile fields.
        String oldPass = ((EditText) findViewById(R.id.txtoldpass)).getText().toString();
        String newPass = ((EditText) findViewById(R.id.txtnewpass)).getText().toString();
        String newPass2 = ((EditText) findViewById(R.id.txtnewpass2)).getText().toString();
        if (oldPass.equals("") || newPass.equals("")) {
            updatePassLabel.setText("من فضلك اكتب كلمة السر الحالية والجديدة");
            return;
        } else if (!newPass.equals(newPass2)) {
            updatePassLabel.setText("كلمة السر الجديدة وتأكيدها غير متطابقتين");
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("isserver", "1");
        map.put("oldpass", oldPass);
        map.put("newpass", newPass);
        // The tapped button is handed to the task, unlike saveProfile, which passes none.
        new ServerRequestTask(this, map, null, (Button) view, "updatepass").execute(AppUtils.makePair("android/updatePass", "POST"));
    }
}
