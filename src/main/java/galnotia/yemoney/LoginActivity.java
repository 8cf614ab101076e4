/*
 * Login screen that sends the typed name and password to the server. When fingerprint login is
 * switched on and a name and encrypted password are stored, it lets a recognised finger fill both
 * in and log in at once. onCreate binds the inputs and the static result label, then calls
 * askFingerprint. A successful scan decrypts the stored password with the key-store private key,
 * fills the fields and calls login, which hands the request to ServerRequestTask.
 */
package galnotia.yemoney;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ServerRequestTask;

import java.security.KeyStore;
import java.util.HashMap;

import javax.crypto.Cipher;

public class LoginActivity extends AppCompatActivity {
    /**
     * Static so showResult can reach the label without a reference to the activity; each onCreate
     * points it at the newest screen's label.
     */
    public static TextView resultText;
    public EditText loginInput, passInput;
    private CancellationSignal fingerprintSignal;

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
        askFingerprint();
    }

    // Fingerprint login with the name and password stored at the last login, while Settings keeps it on
    private void askFingerprint() {
        // Any missing piece ends the offer quietly: below API 23, isfinger not "1", or no stored
        // name "un" or encrypted password "up". The user then types both by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !AppUtils.getValue(this, "isfinger").equals("1")
                || AppUtils.getValue(this, "un").equals("") || AppUtils.getValue(this, "up").equals("")) {
            return;
        }
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected() || ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED
                || !fingerprintManager.hasEnrolledFingerprints()) {
            return;
        }
        // the stored password opens only with the private key that the recognised finger unlocks
        Cipher cipher;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            cipher = Cipher.getInstance(AppUtils.fingerCipher);
            // If encryptWithFingerKey never created the pair under fingerKey, getKey yields no
            // key, init throws, and the offer is skipped.
            cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(AppUtils.fingerKey, null));
        } catch (Exception e) {
            return;
        }
        showResult("ضع اصبعك على حساس البصمة للدخول");
        fingerprintSignal = new CancellationSignal();
        // Flags 0 and a null handler: callbacks arrive on the main looper, so the fields are set
        // directly in them.
        fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), fingerprintSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                try {
                    // The cipher unlocked by the scan decrypts the Base64 text saved under "up";
                    // any failure returns before the fields or login are touched.
                    byte[] password = result.getCryptoObject().getCipher().doFinal(Base64.decode(AppUtils.getValue(LoginActivity.this, "up"), Base64.NO_WRAP));
                    passInput.setText(new String(password, "UTF-8"));
                } catch (Exception e) {
                    return;
                }
                loginInput.setText(AppUtils.getValue(LoginActivity.this, "un"));
                login(null);
            }

            @Override
            public void onAuthenticationFailed() {
                showResult("لم يتم التعرف على البصمة! حاول مرة اخرى");
            }
        }, null);
    }

    public void login(View view) {
        String user = loginInput.getText().toString().trim();
        String pass = passInput.getText().toString();
        // The name is trimmed but the password is not, so spaces in a password are sent as typed.
        if (user.equals("") || pass.equals("")) {
            showResult("من فضلك اكتب اسم الدخول وكلمة السر");
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("isserver", "1");
        map.put("username", user);
        map.put("password", pass);
        // The view is cast to Button, so login must be wired only to a Button or called with null,
        // as the fingerprint path does.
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
    protected void onDestroy() {
        // the screen is gone (a login finishes it): the fingerprint reader stops listening for it
        if (fingerprintSignal != null) fingerprintSignal.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the whole task instead of returning to any screen below the login.
        finishAffinity();
    }
}
