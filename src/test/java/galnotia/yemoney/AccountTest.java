/*
 * Drives the app's account screens end to end under Robolectric against the backend that
 * AppTestBase starts for each test, then checks both what the screens show and what the backend
 * tables hold afterwards. The helpers either press views or read them back: drawer entries,
 * settings rows, alert dialogs, toasts and lookups in backend tables. Each test logs in or opens a
 * screen, acts, waits on the main looper for the answer, and then follows the activity the app
 * starts next. Several checks count rows in the backend's sessions, sms, devices and web_codes
 * tables, filtered by the client_id 104 that the agent account owns.
 */
package galnotia.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.settings.MyDevicesActvity;
import galnotia.yemoney.settings.OnClearFromRecentService;
import galnotia.yemoney.settings.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    // ---------------------------------------------------------------- helpers

    private void drawer(MainActivity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Presses a settings row: the row (the icon's parent) carries the onClick. */
    private void row(Activity screen, int icon) {
        ((View) screen.findViewById(icon).getParent()).performClick();
    }

    /**
     * Sets the text directly, without key events, so any text watcher on the field still fires but
     * no IME is involved.
     */
    private void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Walks the view tree depth first and appends each TextView's text followed by a newline, so
     * buttons appear too; a row with one label and a delete button gives "label\nحذف\n", which is
     * the form the device list assertions compare against.
     */
    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** Waits for the app's alert (AppUtils.showAlert), returns its texts and closes it. */
    private String alert() {
        // Waits specifically for an androidx AlertDialog, so framework dialogs such as the delete
        // confirmation do not satisfy it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        String t = texts(d.getWindow().getDecorView());
        // Dismissing matters: the next alert() call then waits until a new dialog is showing and
        // cannot return this one again.
        d.dismiss();
        return t;
    }

    private String toast() {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String t = ShadowToast.getTextOfLatestToast();
        // Resetting clears the latest toast, so the next toast() call blocks until a fresh toast
        // appears instead of returning this text again.
        ShadowToast.reset();
        return t;
    }

    /**
     * Returns the first row whose key equals the value, or null when none does; getString throws
     * if a row lacks the key.
     */
    private JSONObject row(JSONArray rows, String key, String value) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString(key).equals(value)) return rows.getJSONObject(i);
        }
        return null;
    }

    /**
     * Counts the sessions rows of client 104, the agent's id, so each login and logout can be
     * checked against the server's own record.
     */
    private int sessions() throws Exception {
        JSONArray all = backend.table("sessions");
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("client_id").equals("104")) n++;
        }
        return n;
    }

    /**
     * Logs in again on every call, which adds a session on the backend; the logout test relies on
     * this to go from 1 to 2 sessions.
     */
    private SettingsActivity settings() {
        MainActivity home = loginAs("agent", "agent123");
        drawer(home, R.id.nav_settings);
        return follow(home, SettingsActivity.class);
    }

    // ---------------------------------------------------------------- registering, profile, password, logout and sessions

    @Test
    public void registerFromTheLoginScreen() throws Exception {
        // The launcher start sends a logged-out user to the login screen, which is where the
        // register link lives.
        LoginActivity login = follow(launch(), LoginActivity.class);
        click(login, "تسجيل حساب جديد");
        registerActivity screen = follow(login, registerActivity.class);
        TextView result = screen.findViewById(R.id.txtregisterresult);
        type(screen, R.id.txtname, "ياسر عبدالله");
        type(screen, R.id.txtnamef, "بقالة ياسر");
        type(screen, R.id.txttel, "733999888");
        type(screen, R.id.txtemail, "agent");
        type(screen, R.id.txtpassword, "yasser1");
        type(screen, R.id.txtpassword2, "yasser2");
        click(screen, "تسجيل");
        // Asserted right after the click without waiting, so the mismatch is caught on the device
        // before any request is made.
        assertEquals("كلمة السر وتأكيدها غير متطابقتين", result.getText().toString());

        type(screen, R.id.txtpassword2, "yasser1");
        click(screen, "تسجيل");
        // The login "agent" already exists in the backend, so this answer comes from the server
        // and has to be waited for.
        waitFor(() -> result.getText().toString().contains("من قبل"));
        assertEquals("اسم الدخول مستخدم من قبل", result.getText().toString());

        type(screen, R.id.txtemail, "yasser");
        click(screen, "تسجيل");
        waitFor(() -> result.getText().toString().startsWith("تم التسجيل"));
        JSONObject a = backend.account("yasser");
        assertEquals("ياسر عبدالله", a.getString("name"));
        assertEquals("733999888", a.getString("tel"));
        assertEquals("yasser1", a.getString("password"));
        // The success text carries the new account's client_id, which is read back from the
        // backend row to compare.
        assertTrue(result.getText().toString().contains(a.getString("client_id")));
    }

    @Test
    public void profileIsShownEditedAndThePasswordChanged() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        drawer(home, R.id.nav_profile);
        EditProfile screen = follow(home, EditProfile.class);
        EditText name = screen.findViewById(R.id.txtname);
        // The fields fill only once the profile request has answered, so the test waits for a
        // non-empty name.
        waitFor(() -> name.getText().length() > 0);
        assertEquals("محمد صالح العمري", name.getText().toString());
        assertEquals("711222333", ((EditText) screen.findViewById(R.id.txttel)).getText().toString());

        TextView result = screen.findViewById(R.id.txtregisterresult);
        type(screen, R.id.txtname, "محمد صالح العمري الجديد");
        type(screen, R.id.txttel, "777123456");
        click(screen, "حفظ");
        // The result first shows an in-progress text starting with "جاري"; the wait ends once the
        // server's answer replaces it.
        waitFor(() -> !result.getText().toString().startsWith("جاري"));
        // The new mobile number belongs to another account, so the save is refused and the name is
        // left unchanged.
        assertEquals("رقم الموبايل مسجل لحساب اخر", result.getText().toString());
        type(screen, R.id.txttel, "711222333");
        click(screen, "حفظ");
        waitFor(() -> result.getText().toString().startsWith("تم"));
        assertEquals("محمد صالح العمري الجديد", backend.account("agent").getString("name"));

        TextView passResult = screen.findViewById(R.id.txtupdatepass);
        type(screen, R.id.txtoldpass, "wrong");
        type(screen, R.id.txtnewpass, "agent456");
        type(screen, R.id.txtnewpass2, "agent456");
        click(screen, "تحديث");
        waitFor(() -> passResult.getText().length() > 0);
        // A wrong current password is refused even though the new password and its confirmation
        // match.
        assertEquals("كلمة المرور الحالية غير صحيحة", passResult.getText().toString());
        type(screen, R.id.txtoldpass, "agent123");
        click(screen, "تحديث");
        waitFor(() -> passResult.getText().toString().startsWith("تم"));
        assertEquals("agent456", backend.account("agent").getString("password"));
    }

    @Test
    public void forgottenPasswordIsResetBySms() throws Exception {
        LoginActivity login = follow(launch(), LoginActivity.class);
        click(login, "نسيت كلمة السر؟");
        ResetPassActivity screen = follow(login, ResetPassActivity.class);
        type(screen, R.id.mobilefield, "71122233");
        click(screen, "استعادة");
        // An eight-digit number is rejected with the nine-digit message.
        assertTrue(alert().contains("رقم الموبايل يجب ان يكون تسعة ارقام"));

        type(screen, R.id.mobilefield, "700999999");
        click(screen, "استعادة");
        assertTrue(alert().contains("رقم الموبايل غير مسجل لدينا"));

        type(screen, R.id.mobilefield, "711222333");
        click(screen, "استعادة");
        // On success the backend adds an sms row; the last row must go to the account's mobile and
        // end with the password the backend now stores.
        assertTrue(alert().contains("تم ارسال كلمة المرور الجديدة"));
        JSONArray sms = backend.table("sms");
        JSONObject last = sms.getJSONObject(sms.length() - 1);
        assertEquals("711222333", last.getString("to"));
        assertTrue(last.getString("text").endsWith(backend.account("agent").getString("password")));
    }

    @Test
    public void logoutFromTheDrawerThisDeviceAndAllDevices() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        drawer(home, R.id.nav_exit);
        follow(home, LoginActivity.class);
        assertFalse(AppUtils.isLoggedIn(app));
        // The drawer's exit clears only the local login, so the server session stays and the count
        // is still 1.
        assertEquals(1, sessions());   // the drawer only forgets the session on this device

        SettingsActivity screen = settings();
        assertEquals(2, sessions());
        row(screen, R.id.tlogout);
        // The toast texts end in a space, and the comparison is exact.
        assertEquals("تم تسجيل الخروج ", toast());
        follow(screen, LoginActivity.class);
        assertFalse(AppUtils.isLoggedIn(app));
        // Logging out of this device removes only the session that settings() just made, which
        // brings the count from 2 back to 1.
        assertEquals(1, sessions());

        screen = settings();
        row(screen, R.id.tlogoutall);
        assertEquals("تم تسجيل الخروج من جميع الاجهزة ", toast());
        follow(screen, LoginActivity.class);
        // Logging out of all devices removes every session of client 104, so none remain.
        assertEquals(0, sessions());
    }

    @Test
    public void expiredVersionOpensUpdateAndAnEndedSessionAsksToLogInAgain() throws Exception {
        // With the minimum version set to 2, the login answer sends the app to the update screen
        // and leaves it logged out.
        backend.settings().put("min_version_code", "2");
        LoginActivity login = follow(launch(), LoginActivity.class);
        login.loginInput.setText("agent");
        login.passInput.setText("agent123");
        click(login, "دخول");
        TextView result = login.findViewById(R.id.txtloginresult);
        waitFor(() -> result.getText().length() > 0);
        follow(login, UpdateActivity.class);
        assertFalse(AppUtils.isLoggedIn(app));

        backend.settings().put("min_version_code", "1");
        SettingsActivity screen = settings();
        SharedPreferences prefs = app.getSharedPreferences("name_shared", 0);
        // Copies the device's stored login before logging out of all devices, so that the ended
        // session can be put back on this device afterwards.
        Map<String, ?> device = new HashMap<>(prefs.getAll());
        row(screen, R.id.tlogoutall);
        toast();
        follow(screen, LoginActivity.class);
        // Restores each entry as a String; the cast fails if any stored value of another type was
        // copied.
        for (Map.Entry<String, ?> e : device.entrySet()) prefs.edit().putString(e.getKey(), (String) e.getValue()).commit();

        // a device still holding the ended session: the app's start asks for it and is sent to log in again
        MainActivity main = launch();
        // The server no longer knows this session, so the app's start clears the local login and
        // then opens the login screen.
        waitFor(() -> !AppUtils.isLoggedIn(app));
        follow(main, LoginActivity.class);
    }

    // ---------------------------------------------------------------- fingerprint, passcode and auto logout

    @Test
    public void fingerprintLoginIsOnAfterLoginAndTurnedOffInSettings() {
        // The reader has to be set up before logging in, because login is what turns fingerprint
        // login on.
        fingerprintReader();
        SettingsActivity screen = settings();
        // No shown dialog may hold the fingerprint switch button, so login turns the feature on
        // without asking.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertNull(d.findViewById(R.id.btnswitchfinger));
        assertEquals("1", AppUtils.getValue(app, "isfinger"));
        assertEquals("agent", AppUtils.getValue(app, "un"));
        // The password is kept under "up" for fingerprint login, non-empty and never in plain
        // form.
        assertFalse(AppUtils.getValue(app, "up").isEmpty());   // kept encrypted for the fingerprint login
        assertFalse(AppUtils.getValue(app, "up").contains("agent123"));

        ToggleButton finger = screen.findViewById(R.id.finger);
        assertTrue(finger.isChecked());
        // Each press of the toggle writes the new state to "isfinger" at once, flipping it between
        // "0" and "1".
        finger.performClick();
        assertEquals("0", AppUtils.getValue(app, "isfinger"));
        finger.performClick();
        assertEquals("1", AppUtils.getValue(app, "isfinger"));
    }

    /** The phone's fingerprint reader, with one enrolled finger. */
    private ShadowFingerprintManager fingerprintReader() {
        // Fingerprint login needs the feature, the permission, detected hardware, one enrolled
        // finger and a secure keyguard, so all five are set here; the shadow is returned so that
        // tests can fire authenticationSucceeds.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        return reader;
    }

    @Test
    public void afterTheDrawersExitTheLoginScreenAsksForTheFingerprintThatLogsIn() {
        ShadowFingerprintManager reader = fingerprintReader();
        MainActivity home = loginAs("agent", "agent123");
        drawer(home, R.id.nav_exit);
        LoginActivity login = follow(home, LoginActivity.class);
        assertFalse(AppUtils.isLoggedIn(app));
        // After the exit the login screen offers the fingerprint at once and shows the fingerprint
        // prompt in its result text.
        assertEquals("ضع اصبعك على حساس البصمة للدخول", ((TextView) login.findViewById(R.id.txtloginresult)).getText().toString());

        reader.authenticationSucceeds();
        waitFor(() -> AppUtils.isLoggedIn(app));
        // A successful fingerprint login goes through Main2Activity to the home screen, the same
        // path as a password login.
        GridView grid = follow(follow(login, Main2Activity.class), MainActivity.class).findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
    }

    @Test
    public void passcodeSetInSettingsIsAskedWhenTheAppIsOpenedFromTheLauncher() {
        SettingsActivity screen = settings();
        screen.findViewById(R.id.passcode).performClick();
        // Pressing the passcode toggle opens the dialog in which the new six-digit code is typed.
        Dialog set = ShadowDialog.getLatestDialog();
        ((EditText) set.findViewById(R.id.passcode)).setText("123456");
        set.findViewById(R.id.dialog_ok).performClick();

        MainActivity home = launch();
        Dialog ask = null;
        // Takes the last showing dialog that has a passcode field, the one the launcher start
        // opened.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.passcode) != null) ask = d;
        ((EditText) ask.findViewById(R.id.passcode)).setText("654321");
        ask.findViewById(R.id.dialog_ok).performClick();
        assertTrue(((TextView) ask.findViewById(R.id.txtlblres)).getText().toString().startsWith("الرمز السري غير صحيح!"));
        // A wrong code keeps the dialog open and shows the error, so the app cannot be reached
        // past it.
        assertTrue(ask.isShowing());
        ((EditText) ask.findViewById(R.id.passcode)).setText("123456");
        ask.findViewById(R.id.dialog_ok).performClick();
        assertFalse(ask.isShowing());
        GridView grid = home.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
    }

    @Test
    public void passcodeIsSetChangedAndAskedToTurnItOff() {
        SettingsActivity screen = settings();
        ToggleButton toggle = screen.findViewById(R.id.passcode);
        toggle.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The toggle stays off until a valid code is confirmed in the dialog.
        assertFalse(toggle.isChecked());
        ((EditText) ask.findViewById(R.id.passcode)).setText("12345");
        ask.findViewById(R.id.dialog_ok).performClick();
        // Five digits are refused with an alert, and the dialog stays open for another try.
        assertTrue(alert().contains("الرمز السري يجب ان يكون ستة ارقام!"));
        ((EditText) ask.findViewById(R.id.passcode)).setText("123456");
        ask.findViewById(R.id.dialog_ok).performClick();
        assertTrue(toggle.isChecked());
        assertEquals("1", AppUtils.getValue(app, "ispass_code"));
        assertEquals("123456", AppUtils.getValue(app, "pass_code"));

        row(screen, R.id.chngpasscode);
        Dialog change = ShadowDialog.getLatestDialog();
        TextView result = change.findViewById(R.id.txtlblres);
        ((EditText) change.findViewById(R.id.passcode)).setText("111111");
        ((EditText) change.findViewById(R.id.npasscode)).setText("654321");
        ((EditText) change.findViewById(R.id.cnpasscode)).setText("654320");
        change.findViewById(R.id.dialog_ok).performClick();
        // The confirmation is checked before the current code: both are wrong here, but the
        // mismatch message is the one shown.
        assertEquals("تأكيد الرمز السري غير مطابق!", result.getText().toString());
        ((EditText) change.findViewById(R.id.cnpasscode)).setText("654321");
        change.findViewById(R.id.dialog_ok).performClick();
        // With the confirmation now matching, the wrong current code 111111 is reported.
        assertTrue(result.getText().toString().startsWith("الرمز السري الحالي غير صحيح!"));
        ((EditText) change.findViewById(R.id.passcode)).setText("123456");
        change.findViewById(R.id.dialog_ok).performClick();
        assertEquals("تم تغيير الرمز السري بنجاح!", result.getText().toString());
        assertEquals("654321", AppUtils.getValue(app, "pass_code"));

        toggle.performClick();
        ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.passcode)).setText("123456");
        ask.findViewById(R.id.dialog_ok).performClick();
        // Turning the passcode off asks for the current code; after the change 123456 is refused
        // and the toggle stays on.
        assertTrue(((TextView) ask.findViewById(R.id.txtlblres)).getText().toString().startsWith("الرمز السري غير صحيح!"));
        assertTrue(toggle.isChecked());
        ((EditText) ask.findViewById(R.id.passcode)).setText("654321");
        ask.findViewById(R.id.dialog_ok).performClick();
        assertFalse(toggle.isChecked());
        // Switching it off stores an empty string under "ispass_code" rather than "0".
        assertEquals("", AppUtils.getValue(app, "ispass_code"));
    }

    @Test
    public void swipingTheAppAwayLogsOutOnlyWhenAutoLogoutIsOn() {
        SettingsActivity screen = settings();
        // Opening settings starts OnClearFromRecentService, and its intent is reused to build the
        // services below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OnClearFromRecentService.class.getName(), started.getComponent().getClassName());

        // Removing the task with auto logout off leaves the login in place; each run builds a new
        // service instance with its own start id.
        Robolectric.buildService(OnClearFromRecentService.class, started).create().startCommand(0, 1).get()
                .onTaskRemoved(new Intent());
        assertTrue(AppUtils.isLoggedIn(app));

        screen.findViewById(R.id.autologoutb).performClick();
        assertEquals("1", AppUtils.getValue(app, "isauto_logout"));
        Robolectric.buildService(OnClearFromRecentService.class, started).create().startCommand(0, 2).get()
                .onTaskRemoved(new Intent());
        assertFalse(AppUtils.isLoggedIn(app));
        // With auto logout on, removing the task logs out, shows a toast and makes the settings
        // screen open the login screen.
        assertEquals("تم الخروج!", toast());
        follow(screen, LoginActivity.class);
    }

    // ---------------------------------------------------------------- devices, the web app and the place

    @Test
    public void deviceIsConfirmedByACodeSentToTheAccountMobile() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        drawer(home, R.id.nav_verify);
        NumberDevice screen = follow(home, NumberDevice.class);
        type(screen, R.id.devicenum, "a3f9c2d1e7b64508");
        click(screen, "حفظ الجهاز");
        // The agent's own device number is already confirmed, so saving it again is refused.
        assertTrue(alert().contains("رقم الجهاز مؤكد من قبل"));

        type(screen, R.id.devicenumt, "b7e21f9a0c3d");
        type(screen, R.id.mobile, "711222334");
        click(screen, "طلب رمز التأكيد");
        // The mobile must match the account's number before a code is sent; 711222334 differs from
        // it by one digit.
        assertTrue(alert().contains("رقم الموبايل غير مطابق"));

        type(screen, R.id.mobile, "711222333");
        click(screen, "طلب رمز التأكيد");
        assertTrue(alert().contains("تم ارسال رمز التأكيد"));
        LinearLayout confirm = screen.findViewById(R.id.lineconfirm);
        assertEquals(View.VISIBLE, confirm.getVisibility());

        // Clears toasts from earlier steps so toast() returns the answer to the wrong code.
        ShadowToast.reset();
        type(screen, R.id.passcode, "000000");
        click(screen, "تأكيد");
        assertEquals("رمز التأكيد غير صحيح", toast());
        JSONArray sms = backend.table("sms");
        String text = sms.getJSONObject(sms.length() - 1).getString("text");
        // The confirmation code is the last six characters of the latest sms text.
        type(screen, R.id.passcode, text.substring(text.length() - 6));
        click(screen, "تأكيد");
        assertTrue(alert().contains("تم تأكيد الجهاز بنجاح"));
        // A successful confirmation clears the device field and records the device under client
        // 104.
        assertEquals("", ((EditText) screen.findViewById(R.id.devicenumt)).getText().toString());
        assertEquals("104", row(backend.table("devices"), "num", "b7e21f9a0c3d").getString("client_id"));
    }

    @Test
    public void allowedDevicesAreListedAddedAndDeleted() throws Exception {
        SettingsActivity settings = settings();
        row(settings, R.id.tdevices);
        MyDevicesActvity screen = follow(settings, MyDevicesActvity.class);
        LinearLayout list = screen.findViewById(R.id.linparent);
        // The list fills only after the request answers; the agent starts with two devices, an app
        // one and a web one.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("الرقم: a3f9c2d1e7b64508 النوع: تطبيق\nحذف\n", texts(list.getChildAt(0)));
        assertEquals("الرقم: 5d41402abc4b2a76b9719d911017c592 النوع: ويب\nحذف\n", texts(list.getChildAt(1)));

        type(screen, R.id.dvnum, "f00d");
        click(screen, "اضافة");
        // A four-character number is refused with the same request to type the device number.
        assertTrue(alert().contains("اكتب رقم الجهاز من فضلك"));
        type(screen, R.id.dvnum, "a3f9c2d1e7b64508");
        click(screen, "اضافة");
        assertTrue(alert().contains("رقم الجهاز مؤكد من قبل"));
        type(screen, R.id.dvnum, "f00dbabe7788");
        click(screen, "اضافة");
        assertTrue(alert().contains("تم تأكيد الجهاز بنجاح"));
        assertEquals(3, list.getChildCount());
        // The added device is put at the top of the list, with no type label.
        assertEquals("الرقم: f00dbabe7788\nحذف\n", texts(list.getChildAt(0)));
        assertNotNull(row(backend.table("devices"), "num", "f00dbabe7788"));

        // After the insert, index 1 holds the device that was first before, a3f9c2d1e7b64508.
        list.getChildAt(1).findViewById(R.id.btndelete).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(alert().contains("تم حذف رقم الجهاز"));
        assertEquals(2, list.getChildCount());
        assertNull(row(backend.table("devices"), "num", "a3f9c2d1e7b64508"));
    }

    /** Presses the scan button and hands in what the zxing scanner would return. */
    private void scan(Activity screen, String contents) {
        // Takes the scanner request from the screen's started activities, so it is no longer there
        // when follow() is called later.
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), request.getComponent().getClassName());
        // SCAN_RESULT is the extra that zxing's IntentIntegrator reads the scanned contents from.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    @Test
    public void deviceIsAuthorisedByScanningItsQrCode() throws Exception {
        SettingsActivity screen = settings();
        // The camera permission is granted first so that pressing the row opens the scanner
        // without asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        row(screen, R.id.treadbarcde);
        scan(screen, "0cc175b9c0f1b6a831c399e269772661");
        assertTrue(alert().contains("تم تأكيد الجهاز بنجاح يمكنك الان الدخول لحسابك عبر رابط الويب المؤكد"));
        assertEquals("104", row(backend.table("devices"), "num", "0cc175b9c0f1b6a831c399e269772661").getString("client_id"));

        row(screen, R.id.treadbarcde);
        scan(screen, "0cc175b9c0f1b6a831c399e269772661");
        // Scanning the same code a second time is refused as already confirmed.
        assertTrue(alert().contains("رقم الجهاز مؤكد من قبل"));
    }

    @Test
    public void webAppIsLoggedInByScanningItsQrCode() throws Exception {
        MainActivity home = loginAs("agent", "agent123");
        drawer(home, R.id.nav_web);
        WebAccessActivity screen = follow(home, WebAccessActivity.class);
        TextView result = screen.findViewById(R.id.txtresult);
        click(screen, "مسح الرمز");
        scan(screen, "YMW-00000-00000");
        waitFor(() -> result.getText().length() > 0);
        // An unknown web code is refused and nothing is bound to the account.
        assertEquals("رمز الدخول غير صحيح", result.getText().toString());

        click(screen, "مسح الرمز");
        scan(screen, "YMW-58213-90417");
        waitFor(() -> result.getText().toString().startsWith("تم"));
        // A valid code is bound to client 104 in the web_codes table.
        assertEquals("104", row(backend.table("web_codes"), "code", "YMW-58213-90417").getString("client_id"));

        click(screen, "مسح الرمز");
        scan(screen, "YMW-58213-90417");
        waitFor(() -> result.getText().toString().startsWith("رمز"));
        // A code already bound cannot be used again, and the answer asks for the web page to be
        // refreshed.
        assertEquals("رمز الدخول مستخدم من قبل، حدث صفحة الويب", result.getText().toString());
    }

    @Test
    public void chosenPlaceIsShownByAboutInfoAndBank() {
        MainActivity home = loginAs("agent", "agent123");
        drawer(home, R.id.nav_place);
        PlaceActivity screen = follow(home, PlaceActivity.class);
        // The place list fills from the backend with two entries.
        waitFor(() -> screen.placesLayout.getChildCount() == 2);
        click(screen, "يمن موني - عدن / عدن - المعلا");
        assertTrue(toast().startsWith("تم تحديث الاتصال:يمن موني - عدن"));
        // Choosing a place stores its customer_id, 45, on the device.
        assertEquals("45", AppUtils.getValue(app, "customer_id"));

        MainActivity back = follow(screen, MainActivity.class);
        waitFor(() -> ((android.widget.GridView) back.findViewById(R.id.gridview)).getAdapter() != null);
        drawer(back, R.id.nav_place);
        PlaceActivity again = follow(back, PlaceActivity.class);
        waitFor(() -> again.placesLayout.getChildCount() == 2);
        // Opening the list again keeps the earlier choice rather than resetting it.
        assertEquals("45", AppUtils.getValue(app, "customer_id"));
        drawer(back, R.id.nav_about);
        // The about, info and bank screens each show data of the chosen place.
        assertTrue(((TextView) follow(back, AbountActivity.class).findViewById(R.id.txtplace)).getText().toString()
                .startsWith("يمن موني - عدن\nالعنوان: عدن - المعلا"));
        drawer(back, R.id.nav_info);
        assertEquals("خدمات الدفع والتحويل", ((TextView) follow(back, InfoActivity.class).findViewById(R.id.txtinfo)).getText().toString());
        drawer(back, R.id.nav_manage);
        assertEquals("بنك التضامن: 5566778", ((TextView) follow(back, InfoBank.class).findViewById(R.id.txtbank)).getText().toString());
    }
}
