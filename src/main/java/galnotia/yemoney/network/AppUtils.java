/*
 * Static helpers shared by the screens: settings and session values, request descriptors for
 * ServerRequestTask, dialogs, loaders, notifications and device queries. Every stored value is a
 * string in the private SharedPreferences file "name_shared", reached through getValue and
 * saveValue, which reopen the static prefs on each call. saveSession, getClientInfo, logout and
 * saveSettingsFromJson build on that pair; saveSettingsFromJson also refreshes phoneNumber and
 * smsReceiver from what it stored. The fingerprint login pairs encryptWithFingerKey here with the
 * decryption in LoginActivity through the shared fingerKey alias and fingerCipher transformation.
 */
package galnotia.yemoney.network;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import galnotia.yemoney.ChatActivity;
import galnotia.yemoney.DetailActivity;
import galnotia.yemoney.LoginActivity;
import galnotia.yemoney.NotesActivity;
import galnotia.yemoney.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * أدوات مشتركة: الجلسة والإعدادات المحفوظة، وصف الطلبات، الرسائل والتنبيهات، وأدوات الجهاز
 */
public class AppUtils {

    /**
     * Uses the system property yemoney.server when set, otherwise the local address.
     */
    public static String serverUrl = System.getProperty("yemoney.server", "http://127.0.0.1:8080/");
    public static String secretKey = "yemoney-android-key";
    public static String folderName = "yemoney";
    // أرقام الإدارة وأرقام الرسائل تأتي من إعدادات الخادم (saveSettingsFromJson)
    public static String phoneNumber = "";
    public static String smsReceiver = "";
    /**
     * Preference key that saveSettingsFromJson reads back to fill smsReceiver.
     */
    public static String telSharedKey = "sms_numbers";
    /**
     * Key-store alias of the fingerprint key pair, used to create it here and to fetch its private
     * key in LoginActivity.
     */
    public static String fingerKey = "finger_login";
    /**
     * Its PKCS1 padding must match the padding allowed on the generated key, or cipher init fails
     * on either side.
     */
    public static String fingerCipher = "RSA/ECB/PKCS1Padding";
    /**
     * Reassigned by every accessor before use, so it needs no setup.
     */
    public static SharedPreferences prefs;

    // ---------- الطلبات ----------

    public static String[] makePair(String path, String method) {
        // Descriptor for ServerRequestTask.execute: index 0 is the server path and index 1 the
        // HTTP method, e.g. {"android/login", "POST"}.
        return new String[]{path, method};
    }

    public static void fetchRobotAds(Context context) {
        HashMap<String, String> params = new HashMap<>();
        // Session values come from the stored client info; before any login both are empty
        // strings, not null.
        params.put("client_id", getClientInfo(context).get("client_id"));
        params.put("session", getClientInfo(context).get("session"));
        params.put("isserver", "1");
        new ServerRequestTask(context, params, null, null, "getrad").execute(makePair("android/getRad", "POST"));
    }

    // ---------- الجلسة والقيم المحفوظة ----------

    public static void saveValue(Context context, String key, String value) {
        // Every value is stored as a String, so flags such as isfinger are compared as text like
        // "1".
        prefs = context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        prefs.edit().putString(key, value).apply();
    }

    public static String getValue(Context context, String key) {
        prefs = context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        // A missing key reads as "", never null, which is why callers test equals("") for absence.
        return prefs.getString(key, "");
    }

    // The password kept for the fingerprint login, encrypted with the public key of a pair in Android's key store
    // whose private key only a recognised finger unlocks (LoginActivity); none before API 23, which has no fingerprint
    public static String encryptWithFingerKey(String value, Context context) {
        // On failure the result is ""; stored under "up", that makes LoginActivity skip the
        // fingerprint offer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "";
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The pair is made only once; later calls just encrypt with its public key, which
            // needs no finger.
            if (!keyStore.containsAlias(fingerKey)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                generator.initialize(new KeyGenParameterSpec.Builder(fingerKey, KeyProperties.PURPOSE_DECRYPT)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).setUserAuthenticationRequired(true).build());
                generator.generateKeyPair();
            }
            Cipher cipher = Cipher.getInstance(fingerCipher);
            cipher.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate(fingerKey).getPublicKey());
            // UTF-8 bytes, RSA-encrypted, then Base64 without line breaks: the exact reverse of
            // the decode in LoginActivity.
            return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Overwrites all nine session keys with one apply each; an empty argument blanks that field.
     */
    public static void saveSession(Context context, String clientId, String name, String pathImg, String session,
                                   String isbagat, String token, String ismngr, String nameF, String tel) {
        saveValue(context, "client_id", clientId);
        saveValue(context, "name", name);
        saveValue(context, "path_img", pathImg);
        saveValue(context, "session", session);
        saveValue(context, "isbagat", isbagat);
        saveValue(context, "token", token);
        saveValue(context, "ismngr", ismngr);
        saveValue(context, "name_f", nameF);
        saveValue(context, "tel", tel);
    }

    public static HashMap<String, String> getClientInfo(Context context) {
        HashMap<String, String> info = new HashMap<>();
        for (String key : new String[]{"client_id", "name", "path_img", "session", "isbagat", "token", "ismngr", "name_f", "tel"}) {
            info.put(key, getValue(context, key));
        }
        // الأسماء التي تقرأ بها الشاشات
        info.put("client_name", info.get("name"));
        info.put("client_tel", info.get("tel"));
        info.put("trade_name", info.get("name_f"));
        return info;
    }

    public static boolean isLoggedIn(Context context) {
        // Logged in means a non-empty client_id; the other session keys are not checked.
        return !getValue(context, "client_id").equals("");
    }

    public static void logout(Context context) {
        prefs = context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        // The editor applies clear() before its puts, and getValue still reads the old values
        // until apply, so the five listed keys survive while everything else is wiped.
        SharedPreferences.Editor editor = prefs.edit().clear();
        // the fingerprint login and the passcode outlive the session
        for (String key : new String[]{"isfinger", "un", "up", "pass_code", "ispass_code"}) {
            editor.putString(key, getValue(context, key));
        }
        editor.apply();
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the screen; CLEAR_TASK drops every screen of
        // the old session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void saveAllClientSettings(Context context, String id, String fullName, String name, String tel,
                                             String address, String note, String ename, String info, String terms, String bank) {
        // Stored under customer_ keys, separate from the session keys; loadCustomer tests only
        // customer_id, and logout clears them all.
        saveValue(context, "customer_id", id);
        saveValue(context, "customer_full_name", fullName);
        saveValue(context, "customer_name", name);
        saveValue(context, "customer_tel", tel);
        saveValue(context, "customer_address", address);
        saveValue(context, "customer_note", note);
        saveValue(context, "customer_ename", ename);
        saveValue(context, "customer_info", info);
        saveValue(context, "customer_terms", terms);
        saveValue(context, "customer_bank", bank);
    }

    public static boolean loadCustomer(Context context) {
        return !getValue(context, "customer_id").equals("");
    }

    // يحفظ القيم العامة في استجابة الاعلانات (مثل op_send_money و isyoug وأرقام الرسائل)
    public static void saveSettingsFromJson(JSONObject json, Context context) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // Skips success, error, data and any nested object or array; every other value is
            // stored as text, e.g. {"isyoug":1} saves "1" under isyoug, and a JSON null saves
            // "null".
            if (!key.equals("success") && !key.equals("error") && !key.equals("data")
                    && !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                saveValue(context, key, String.valueOf(value));
            }
        }
        // The statics change only when a non-empty value is stored; otherwise they keep what they
        // held.
        if (!getValue(context, telSharedKey).equals("")) {
            smsReceiver = getValue(context, telSharedKey);
        }
        if (!getValue(context, "phone_number").equals("")) {
            phoneNumber = getValue(context, "phone_number");
        }
    }

    // ---------- أدوات النصوص والبيانات ----------

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // %032x pads with leading zeros, so a digest starting with a zero byte still gives 32
            // hex digits, which BigInteger's own text would shorten.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNumber(String text) {
        // Accepts plain digits with an optional fraction: "12.5" passes, while "-3", ".5" and
        // "1,000" fail.
        return text != null && text.matches("\\d+(\\.\\d+)?");
    }

    public static boolean isDigits(String text) {
        return text != null && text.matches("\\d+");
    }

    public static String formatMoney(BigDecimal value) {
        // US symbols keep comma grouping and a dot whatever the device locale: 1234567.891 gives
        // "1,234,567.89" and 5.00 gives "5".
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        // Each character is drawn from the 62 letters and digits; length 0 gives "".
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static String randomDigits(int length) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        // The first digit is 1 to 9, so the result never starts with zero; a length of 0 or 1
        // still yields this one digit.
        sb.append(1 + random.nextInt(9));
        for (int i = 1; i < length; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    public static String mapValue(String label, String[] labels, String[] values) {
        if (labels != null && values != null) {
            // Stops at the shorter array and the first matching label wins; no match or a null
            // array gives "".
            for (int i = 0; i < labels.length && i < values.length; i++) {
                if (labels[i].equals(label)) {
                    return values[i];
                }
            }
        }
        return "";
    }

    public static String[] toStringArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    public static Date parseDate(String text) {
        // The full pattern is tried first; null or unparseable text falls back to the current time
        // rather than null.
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (Exception e) {
            }
        }
        return new Date();
    }

    public static String getDateAfterDays(String pattern, int days) {
        Calendar calendar = Calendar.getInstance();
        // A negative days goes back; Calendar carries over month and year ends.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    // يقرأ مصفوفة data في الاستجابة الى قائمة من الصفوف
    public static ArrayList<HashMap<String, String>> parseDataArray(JSONObject json) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        JSONArray data = json.optJSONArray("data");
        // data may arrive as a JSON string holding an array; a missing or other value makes new
        // JSONArray throw and gives an empty list.
        if (data == null) {
            try {
                data = new JSONArray(json.optString("data"));
            } catch (JSONException e) {
                return rows;
            }
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            // Non-object entries are skipped; values are stringified, so nested objects become
            // their JSON text and null becomes "null".
            if (item == null) {
                continue;
            }
            HashMap<String, String> row = new HashMap<>();
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                row.put(key, String.valueOf(item.opt(key)));
            }
            rows.add(row);
        }
        return rows;
    }

    public static String getStringResource(Context context, String name) {
        // Looks the string up by name at run time; a null or unknown name gives "" instead of
        // throwing.
        int id = name == null ? 0 : context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    // ---------- الواجهات ----------

    public static void showAlert(Context context, String title, String message) {
        // Without a live Activity no dialog can be shown, so title and message are joined into a
        // long toast.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            Toast.makeText(context, (title + " " + message).trim(), Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && !title.equals("")) {
            builder.setTitle(title);
        }
        if (message != null && !message.equals("")) {
            builder.setMessage(message);
        }
        builder.setPositiveButton("موافق", null);
        builder.show();
    }

    public static void showConfirmBillDialog(Context context, String serviceCode, String title, String detail,
                                             String amount, String target, final Callable<Void> onConfirm) {
        // The callback runs on the confirm click; anything it throws is swallowed, so it must
        // report its own errors.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(detail + "\n" + amount + "\n" + target + "\nهل توافق؟")
                .setPositiveButton("تأكيد", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            onConfirm.call();
                        } catch (Exception e) {
                        }
                    }
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    public static void showBalance(Context context, String balance, TextView target) {
        target.setText(balance);
    }

    public static void showAdDialog(final Context context, JSONObject json) {
        JSONArray list = json.optJSONArray("data");
        // Accepts data as an array, taking its first ad, or as a single object.
        final JSONObject ad = list != null ? list.optJSONObject(0) : json.optJSONObject("data");
        if (ad == null || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(ad.optString("ad_text"))
                .setPositiveButton("اغلاق", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the close button records the ad, e.g. ad_id 7 saves "seen" under
                        // adid7; dismissing another way records nothing.
                        saveValue(context, "adid" + ad.optString("ad_id"), "seen");
                    }
                })
                .show();
    }

    public static Dialog showLoader(Context context) {
        // Gives null when no dialog can be shown; removeLoader accepts that null.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return null;
        }
        Dialog loader = new Dialog(context);
        loader.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loader.setContentView(new ProgressBar(context));
        loader.show();
        return loader;
    }

    public static void removeLoader(Context context, Dialog loader) {
        if (loader != null && loader.isShowing()) {
            // dismiss can throw once the window is gone; that is swallowed.
            try {
                loader.dismiss();
            } catch (Exception e) {
            }
        }
    }

    // شريط العنوان مع زر التحديث الذي يستدعي refreshMyData في الشاشة
    public static void setupSyncActionBar(final AppCompatActivity activity, String title, String screenKey) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(20);
        titleView.setGravity(Gravity.CENTER);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        try {
            // Reflection finds a public no-argument refreshMyData on the activity; without one the
            // bar shows only the title.
            final Method refresh = activity.getClass().getMethod("refreshMyData");
            ImageButton refreshButton = new ImageButton(activity);
            refreshButton.setImageResource(android.R.drawable.ic_popup_sync);
            refreshButton.setBackgroundColor(Color.TRANSPARENT);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        refresh.invoke(activity);
                    } catch (Exception e) {
                    }
                }
            });
            bar.addView(refreshButton);
        } catch (NoSuchMethodException e) {
        }
        actionBar.setElevation(0);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(bar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view supplies the window token.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void setGridViewHeight(GridView grid, int columns) {
        ListAdapter adapter = grid.getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        View item = adapter.getView(0, null, grid);
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Rows round up: 7 items in 3 columns give (7+2)/3 = 3 rows, so height is 3 item heights
        // plus 2 spacings; every item is taken as tall as the first, and columns must be above
        // zero.
        int rows = (adapter.getCount() + columns - 1) / columns;
        ViewGroup.LayoutParams params = grid.getLayoutParams();
        params.height = rows * item.getMeasuredHeight() + (rows - 1) * grid.getVerticalSpacing();
        grid.setLayoutParams(params);
    }

    public static ArrayList<View> getAllViews(View root) {
        ArrayList<View> views = new ArrayList<>();
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                views.add(group.getChildAt(i));
                // Depth-first: each child is followed by all its descendants; the root itself is
                // left out.
                views.addAll(getAllViews(group.getChildAt(i)));
            }
        }
        return views;
    }

    public static int findSpinnerPosition(Spinner spinner, String value) {
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i)).equals(value)) {
                return i;
            }
        }
        // No match gives 0, the first item, so a miss looks like a match on the first entry.
        return 0;
    }

    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static void showNotification(Context context, String id, String title, String msg, String mediaUrl, String type) {
        Intent intent = new Intent();
        // type picks the target screen; any other type leaves an Intent with no component.
        if (type.equals("msg"))
            intent = new Intent(context, ChatActivity.class);
        if (type.equals("op"))
            intent = new Intent(context, DetailActivity.class);
        if (type.equals("notes"))
            intent = new Intent(context, NotesActivity.class);
        intent.putExtra("opitem_id", id);
        intent.putExtra("operation_name", title);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // The current time as request code keeps PendingIntents apart, so one notification's
        // extras do not replace another's.
        PendingIntent pi = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, flags);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every call from API 26; creating an existing channel again does not
            // duplicate it.
            manager.createNotificationChannel(new NotificationChannel("yemoney", context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "yemoney")
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo))
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sound));
        // id must be a decimal integer, or parseInt throws; a new notification with the same id
        // replaces the old one.
        manager.notify(Integer.parseInt(id), builder.build());
    }

    // ---------- الجهاز ----------

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No service or no active network counts as offline.
        return info != null && info.isConnected();
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getDta(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + " SDK " + Build.VERSION.SDK_INT;
    }

    public static String getAppVersionCode(Context context) {
        try {
            // The version code as text, or "" if the package lookup fails.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            return "";
        }
    }

    public static List<ScanResult> getWifiScanResults(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Never returns null; errors such as a missing permission give an empty list.
            List<ScanResult> results = wifi.getScanResults();
            if (results != null) {
                return results;
            }
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    public static boolean checkCameraPermission(Activity activity) {
        return checkPermission(activity, Manifest.permission.CAMERA);
    }

    public static boolean checkContactsPermission(Activity activity) {
        return checkPermission(activity, Manifest.permission.READ_CONTACTS);
    }

    private static boolean checkPermission(Activity activity, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Asks with request code 1 and returns false at once; the answer reaches the activity's
        // onRequestPermissionsResult later.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
        return false;
    }

    // اسم صاحب الرقم من جهات الاتصال، والا الاسم البديل
    public static String getContactName(String phone, String fallbackName, Context context) {
        try {
            if (phone != null && !phone.equals("")) {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
                Cursor cursor = context.getContentResolver().query(uri,
                        new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            // Only the first matching contact's name is used.
                            return cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
        }
        return fallbackName == null ? "" : fallbackName;
    }

    // يصغر الصورة ويحفظها JPEG في مجلد مؤقت للتطبيق، ويعيد المسار الأصلي عند الفشل
    public static String compressImage(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = 1;
            // Doubles the sample size until the longer side fits 1280: a 4000×3000 photo goes
            // 4000, 2000, then 1000 at size 4. An unreadable file skips the loop and returns its
            // path below.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1280) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                return path;
            }
            // Output goes to folderName/Images under the JVM temp directory, each under a new
            // unique name; nothing here deletes them.
            File dir = new File(System.getProperty("java.io.tmpdir"), folderName + "/Images");
            dir.mkdirs();
            File out = File.createTempFile("img", ".jpg", dir);
            FileOutputStream stream = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            stream.close();
            return out.getAbsolutePath();
        } catch (Exception e) {
            return path;
        }
    }

    public static void updateLocationSafely(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // GPS is tried before network; the first known fix is saved and the loop ends. With no
            // fix the old values stay, and a missing permission is caught.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    saveValue(context, "latitude", String.valueOf(location.getLatitude()));
                    saveValue(context, "longitude", String.valueOf(location.getLongitude()));
                    return;
                }
            }
        } catch (Exception e) {
        }
    }
}
