/*
 * Settings screen that loads stored flags into toggles, saves toggle changes, puts the passcode
 * toggle and passcode change behind confirmation dialogs, and sends logout and device-registration
 * requests to the server. Views are bound in initViews, which onCreate calls right after
 * setContentView. Each network call builds a parameter map, makes this activity the
 * ServerRequestTask listener, runs the task, and gets a tag ("logout" or "setmedevice") that
 * onResponse later uses to pick its branch. A barcode scan result that comes back through
 * onActivityResult is passed to registerDevice. Both passcode dialogs write into the shared
 * txtResult field, and openDialog relies on passcodeToggleValue being set before it runs.
 */
package galnotia.yemoney.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import galnotia.yemoney.LoginActivity;
import galnotia.yemoney.NumberDevice;
import galnotia.yemoney.R;
import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.network.ServerRequestTask;

import java.util.HashMap;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements ResponseListener {

    private TextView txtFingerprint;
    private TextView txtChangePasscode;
    private TextView txtPasscode;
    private Typeface iconFont;
    private ToggleButton togglePasscode;
    private ToggleButton toggleFinger;
    private Dialog passcodeDialog;
    private Dialog changePasscodeDialog;
    private TextView txtAutoLogout;
    private TextView txtLogout;
    private TextView txtLogoutAll;
    private TextView txtDevices;
    private TextView txtBarcode;
    private TextView txtConfirmDevices;
    private ToggleButton toggleAutoLogout;
    /**
     * Points at the message label of whichever passcode dialog was opened last, because both
     * dialogs assign it.
     */
    private TextView txtResult;
    /**
     * Holds the state the user asked for, "1" for on and "0" for off, set on each passcode toggle
     * click. It is empty until the first click, and openDialog treats any value other than "1" as
     * a request to turn the passcode off.
     */
    private String passcodeToggleValue="";

        /**
         * Sends the scanned text as the "dv" parameter to android/setMeDevice. The "setmedevice"
         * tag sends the reply to the alert branch of onResponse rather than the logout branch.
         */
        public void registerDevice(String dv) {

        HashMap<String, String> mapParams = new HashMap<>();

        mapParams.put("dv",dv);

        String[] requestProperties = AppUtils.makePair("android/setMeDevice", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, mapParams, null, null, "setmedevice");

        serverRequestTask.listener = SettingsActivity.this;

        serverRequestTask.execute(requestProperties);

    }


    /**
     * Expects JSON with both "success" and "error" keys, because getString throws if either is
     * missing. For the "logout" tag, a non-empty success clears stored data and opens the login
     * screen, and an empty success shows the error in a toast. Every other tag ends in an alert.
     */
    @Override
    public void onResponse(String result,String reponsefor,String... args) {

        String Response = "", error = "";

        try {

            JSONObject jsonObject = new JSONObject(result);
            Response = jsonObject.getString("success");
            error = jsonObject.getString("error");

            if (!Response.equals("")) {
                if(reponsefor.equals("logout")){

                    Toast.makeText(this, Response + " ", Toast.LENGTH_LONG).show();
                    // Reassigns the shared AppUtils.prefs to the "name_shared" file and then
                    // clears every entry in it.
                    AppUtils.prefs = this.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = AppUtils.prefs.edit();
                    editor.clear();
                    editor.apply();

                    Intent i = new Intent();
                    i.setClass(this,LoginActivity.class);
                    // REORDER_TO_FRONT moves an existing LoginActivity in the task to the top
                    // instead of stacking a new one.
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);

                }
            } else {
                if(reponsefor.equals("logout"))
                Toast.makeText(this, error + " ", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            // Response keeps any value that was already parsed. For example, {"success":"ok"} with
            // no "error" key sets Response to "ok", throws on the error lookup, and the alert
            // below then shows this fixed message. A parse failure on a logout reply shows
            // nothing, because the alert is skipped for logout.
            error = "خطأ اثناء محاولة الحصول على البيانات!";

        }
        // Only non-logout tags reach this point, which in this code means device registration: it
        // shows the error if one is set, otherwise the success text followed by a fixed suffix.
        if(!reponsefor.equals("logout")) {

            if (!error.equals(""))
                AppUtils.showAlert(this, "", error);
            else
                AppUtils.showAlert(this, "", Response+" يمكنك الان الدخول لحسابك عبر رابط الويب المؤكد");
        }
    }

    public void gotocnfrmdvs(View view) {

        Intent i = new Intent();
        i.setClass(this, NumberDevice.class);
        startActivity(i);

    }
    public void gotodevices(View view) {

        Intent i = new Intent();
        i.setClass(this,MyDevicesActvity.class);
        startActivity(i);

    }

    /**
     * Must run after setContentView, since every findViewById here looks up the inflated layout.
     * Each icon label gets the asset font, and its glyph is looked up by key name through
     * AppUtils.getStringResource.
     */
    public void initViews() {
        // getSupportActionBar can return null when the theme has no action bar, and the empty
        // catch absorbs the resulting exception.
        try {
            // hide the action bar
            getSupportActionBar().hide();

        }
        catch(Exception e){}



        iconFont = Typeface.createFromAsset(getAssets(),"fontawesome-webfont.ttf");
        txtFingerprint = (TextView) findViewById(R.id.fingprint);
        txtFingerprint.setTypeface(iconFont);
        txtFingerprint.setText(AppUtils.getStringResource(this, "fa_check_circle"));

        txtChangePasscode = (TextView) findViewById(R.id.chngpasscode);
        txtChangePasscode.setTypeface(iconFont);
        txtChangePasscode.setText(AppUtils.getStringResource(this, "fa_unlock"));

        txtPasscode = (TextView) findViewById(R.id.tpasscode);
        txtPasscode.setTypeface(iconFont);
        txtPasscode.setText(AppUtils.getStringResource(this, "fa_lock"));

        togglePasscode = (ToggleButton) findViewById(R.id.passcode);

        txtAutoLogout =(TextView) findViewById(R.id.tautologout);

        txtAutoLogout.setTypeface(iconFont);
        txtAutoLogout.setText(AppUtils.getStringResource(this, "fa_share_square_o"));
        toggleAutoLogout = (ToggleButton) findViewById(R.id.autologoutb);


        txtLogout =(TextView) findViewById(R.id.tlogout);
        txtLogout.setTypeface(iconFont);
        txtLogout.setText(AppUtils.getStringResource(this, "fa_mail_reply"));

        txtLogoutAll =(TextView) findViewById(R.id.tlogoutall);
        txtLogoutAll.setTypeface(iconFont);
        txtLogoutAll.setText(AppUtils.getStringResource(this, "fa_reply_all"));

        txtDevices =(TextView) findViewById(R.id.tdevices);
        txtDevices.setTypeface(iconFont);
        txtDevices.setText(AppUtils.getStringResource(this, "fa_mobile"));

        txtBarcode =(TextView) findViewById(R.id.treadbarcde);
        txtBarcode.setTypeface(iconFont);
        txtBarcode.setText(AppUtils.getStringResource(this, "fa_barcode"));

        txtConfirmDevices =(TextView) findViewById(R.id.tcnfrmdvs);
        txtConfirmDevices.setTypeface(iconFont);
        txtConfirmDevices.setText(AppUtils.getStringResource(this, "fa_tablet"));


        toggleFinger = (ToggleButton) findViewById(R.id.finger);


        // Only a stored value of exactly "1" checks a toggle, and any other value leaves it
        // unchecked.
        if(AppUtils.getValue(this,"isfinger").equals("1"))
            toggleFinger.setChecked(true);
        else
            toggleFinger.setChecked(false);

        // A passcode turned off is saved as "" rather than "0", and both read as off here.
        if(AppUtils.getValue(this,"ispass_code").equals("1"))
            togglePasscode.setChecked(true);
        else
            togglePasscode.setChecked(false);

        if(AppUtils.getValue(this,"isauto_logout").equals("1"))
            toggleAutoLogout.setChecked(true);
        else
            toggleAutoLogout.setChecked(false);

    }


    /**
     * Sends an empty parameter map. logoutall uses the same endpoint and the same "logout" tag, so
     * both share one response path.
     */
    public void logout(View view){
        HashMap<String, String> mapParams = new HashMap<>();

        String[] requestProperties = AppUtils.makePair("android/logout", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, mapParams, null, null, "logout");

        serverRequestTask.listener = SettingsActivity.this;

        serverRequestTask.execute(requestProperties);

    }




    public void logoutall(View view){

        HashMap<String, String> mapParams = new HashMap<>();

        // "all"="1" is the only difference from the single logout request.
        mapParams.put("all","1");


        String[] requestProperties = AppUtils.makePair("android/logout", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, mapParams, null, null, "logout");

        serverRequestTask.listener = SettingsActivity.this;

        serverRequestTask.execute(requestProperties);
    }


    /**
     * Only RESULT_OK results are checked. parseActivityResult returns null when the request code
     * does not belong to the ZXing scanner, so other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Get the results:
        if (resultCode == RESULT_OK) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (scanResult != null) {
                registerDevice(scanResult.getContents());
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initViews();


        // An extra "chngpasscode" whose string form is "1" opens the change-passcode dialog at
        // once. If the extras are missing or hold any other value, nothing happens. openDialogt
        // does not use its View, so null is accepted.
        Bundle b = this.getIntent().getExtras();
        if(b!=null)
            if(b.get("chngpasscode") !=null)
                if(b.get("chngpasscode").toString().equals("1")){
                    openDialogt(null);



            }
    }

    /**
     * A ToggleButton has already flipped by the time its click handler runs, so isChecked gives
     * the new state, which is saved at once.
     */
    public void onToggleFingerClicked(View view) {
        // Is the toggle on?
        boolean on_finger = ((ToggleButton) view).isChecked();
        if (on_finger) {
            AppUtils.saveValue(this,"isfinger","1");
        } else {
            AppUtils.saveValue(this,"isfinger","0");
        }

    }


    /**
     * Records the requested state but saves nothing. The flag is only stored after the passcode is
     * confirmed in the OK handler.
     */
    public void onToggleOnOffPasscodeClicked(View view) {
        // Is the toggle on?
        boolean on_pass = ((ToggleButton) view).isChecked();
        passcodeToggleValue = on_pass?"1":"0";
        openDialog();
    }

    /**
     * Turns the toggle back because the click already flipped it. For example, turning it on sets
     * passcodeToggleValue to "1" and the toggle back to unchecked, and only a correct passcode
     * checks it again and saves "1". Cancelling leaves the earlier state in place.
     */
    public void openDialog() {
        // keep the previous state until the passcode is confirmed
        if(passcodeToggleValue.equals("1")){
            togglePasscode.setChecked(false);
        }
        else {
            togglePasscode.setChecked(true);
        }



        // A new dialog is built on each call, and txtResult is rebound to its label.
        passcodeDialog = new Dialog(this);
        passcodeDialog.setContentView(R.layout.dialog_layout_passcode);
        passcodeDialog.setTitle("تأكيد الرمز السري");
        Button ok = (Button) passcodeDialog.findViewById(R.id.dialog_ok);

        txtResult = (TextView) passcodeDialog.findViewById(R.id.txtlblres);


        // if decline button is clicked, close the custom dialog
        Button cancel = (Button) passcodeDialog.findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close dialog
                passcodeDialog.cancel();
            }
        });

        // if button is clicked, close the custom dialog
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String v_pass_code = AppUtils.getValue(SettingsActivity.this, "pass_code");
                EditText txtPass = (EditText) passcodeDialog.findViewById(R.id.passcode);
                String pass = txtPass.getText().toString();

                // Only the length is checked here. An entry of five or seven characters shows an
                // alert and leaves the dialog open.
                if(pass.equals("")||pass.length()!=6)
                    AppUtils.showAlert(SettingsActivity.this, "", "الرمز السري يجب ان يكون ستة ارقام!");
                else {
                    // no passcode saved yet: the entered one becomes the passcode
                    v_pass_code = v_pass_code.equals("") ? pass : v_pass_code;
                    // On first use, with no stored passcode, any six-character entry such as
                    // "123456" matches itself and is saved as the passcode.
                    if (pass.equals(v_pass_code)) {
                        AppUtils.saveValue(SettingsActivity.this, "pass_code", pass);

                        if (passcodeToggleValue.equals("1")) {
                            togglePasscode.setChecked(true);
                            AppUtils.saveValue(SettingsActivity.this, "ispass_code", "1");
                        }
                        else {
                            togglePasscode.setChecked(false);
                            // Turning the passcode off keeps the stored passcode. Only the flag is
                            // cleared, to "".
                            AppUtils.saveValue(SettingsActivity.this, "ispass_code", "");
                        }

                        passcodeDialog.cancel();

                    }
                    else {
                        txtResult.setText("الرمز السري غير صحيح! اذا نسيت الرمز السري قم بمسح التطبيق وتثبيته من جديد! أو مسح بيانات التطبيق");
                    }
                }
            }
        });
        passcodeDialog.show();
    }

    /**
     * When no passcode is stored yet, this falls back to the confirmation dialog so that one gets
     * set first, and skips the change form.
     */
    public void openDialogt(View view){

        if(AppUtils.getValue(this, "pass_code").equals("")){
            openDialog();
            return;
        }

        changePasscodeDialog = new Dialog(this);
        changePasscodeDialog.setContentView(R.layout.layou_change_passcode);
        Button ok = (Button) changePasscodeDialog.findViewById(R.id.dialog_ok);


        txtResult = (TextView) changePasscodeDialog.findViewById(R.id.txtlblres);

        final EditText txtPass = (EditText) changePasscodeDialog.findViewById(R.id.passcode);
        final EditText txtPassn = (EditText) changePasscodeDialog.findViewById(R.id.npasscode);
        final EditText txtPassnc = (EditText) changePasscodeDialog.findViewById(R.id.cnpasscode);


        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pass = txtPass.getText().toString();
                String passn = txtPassn.getText().toString();
                String passnc = txtPassnc.getText().toString();

                // Checks run in order: all fields filled, each exactly six characters, new equal
                // to confirmation, then current equal to stored. The first failure writes its
                // message and stops. For example, "123456", "654321" and "654320" stop at the
                // confirmation check and save nothing.
                if(pass.equals("")||passn.equals("")||passnc.equals(""))
                    txtResult.setText("جميع الحقول مطلوبة!");
                else {
                    if(pass.length()!=6||passn.length()!=6||passnc.length()!=6)
                        txtResult.setText("الرمز السري يجب ان يكون ستة ارقام!");
                    else

                    if(!passn.equals(passnc))
                        txtResult.setText("تأكيد الرمز السري غير مطابق!");
                    else {
                        if (pass.equals(AppUtils.getValue(SettingsActivity.this, "pass_code"))) {

                            // Only the passcode value changes, and ispass_code is left as it was.
                            // The dialog stays open and shows the success text.
                            AppUtils.saveValue(SettingsActivity.this, "pass_code", passn);

                            txtResult.setText("تم تغيير الرمز السري بنجاح!");
                        }
                        else {
                            txtResult.setText("الرمز السري الحالي غير صحيح! اذا نسيت الرمز السري قم بمسح التطبيق واعادة تثبيته من جديد! أو مسح بيانات التطبيق");

                        }
                    }
                }
            }
        });
        changePasscodeDialog.show();
    }



    /**
     * Returns without scanning when AppUtils.checkCameraPermission reports false. The scan result
     * comes back later through onActivityResult.
     */
    public void scanBarCode(View view) {
        if(!AppUtils.checkCameraPermission(this))
            return;

        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }


    public void setAutoLogout(View view) {
        // Is the toggle on?
        boolean on_auto_logout = ((ToggleButton) view).isChecked();
        // The toggle has already flipped, so its new state is saved at once as "1" or "0", in the
        // same way as the fingerprint flag.
        if (on_auto_logout) {
            AppUtils.saveValue(this,"isauto_logout","1");
        } else {
            AppUtils.saveValue(this,"isauto_logout","0");
        }
    }
}
