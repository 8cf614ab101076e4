/*
 * Runs one request for an Android screen on a background thread and routes the reply back to that
 * screen. doInBackground calls fetchData, which may answer from the local cache in LocalDatabase
 * and set fromCache; otherwise it sends a signed multipart form through sendRequest. onPostExecute
 * calls handleResponse, which decodes the reply when needed. It then either dispatches it by
 * action inside a long filter on the calling activity's simple class name, or passes it to
 * listener. The fields params, action, response, errorMessage and fromCache are shared across
 * these steps, and params is modified while sending. listener is called without a null check, so
 * callers that reach those calls must set it before execute.
 */
package galnotia.yemoney.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import galnotia.yemoney.AlarmReceiver;
import galnotia.yemoney.ChatActivity;
import galnotia.yemoney.DetailActivity;
import galnotia.yemoney.EditProfile;
import galnotia.yemoney.LoginActivity;
import galnotia.yemoney.Main2Activity;
import galnotia.yemoney.MainActivity;
import galnotia.yemoney.OperationActivity;
import galnotia.yemoney.OpsActivity;
import galnotia.yemoney.registerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw AsyncTask whose execute arguments are read as strings; the first one is the server method
 * name, sent as "method=<name>" inside the form text.
 */
public class ServerRequestTask extends AsyncTask {

    /**
     * Caller screen; its simple class name selects most UI branches, and for login and some delete
     * paths it is cast to an Activity or LoginActivity.
     */
    private Context context;
    /**
     * Caller's form fields, also read as control flags (isserver, section, id, isopsdata, baseUrl,
     * ispercent, dorefresh, stepspeed, position_del); sendRequest puts auth and device fields into
     * this same map.
     */
    private HashMap < String, String > params;
    /**
     * Created in onPreExecute unless baseUrl or ispercent is present, and removed at the start of
     * handleResponse.
     */
    private Dialog loaderDialog;
    private String message = "";
    /**
     * Last raw reply from the server or the cache; sendRequest returns this field when it sends
     * nothing.
     */
    private String response = "";
    /**
     * Empty means no error so far; set by failures in the background methods and by the parsed
     * reply, and checked in handleResponse to choose between success and error routing.
     */
    private String errorMessage = "";
    private String successMessage = "";
    /**
     * Each file is attached to the form under the part name uploaded_file[].
     */
    private File[] uploadFiles = null;
    /**
     * Disabled and relabelled by showLoading, then restored by hideLoading for form-submitting
     * actions.
     */
    private Button actionButton = null;
    /**
     * Hidden when the reply is handled, if it has been set.
     */
    private ProgressBar progressBar;
    /**
     * Server action that chooses the cache table and the reply routing; fetchData may rewrite it
     * temporarily while looking up the cache.
     */
    private String action = "";

    public ResponseListener listener = null;
    public LocalDatabase localCache;
    public ResponseDecoder responseDecoder;
    /**
     * Copied from params position_del when a deleteitem is sent from MainActivity or OpsActivity,
     * and later passed to OpsActivity.removeAdapterItem.
     */
    public String deletePosition = "";
    /**
     * Set by callers; the value "nointernet" adds a one-argument-style listener call for failed
     * message loads.
     */
    public String networkStatus = "";
    /**
     * True when fetchData answered from the cache; handleResponse then skips decoding, reports "1"
     * in dataSettings and does not write the data back to the cache.
     */
    private boolean fromCache = false;

    /**
     * dophp becomes the action; a fresh decoder and a LocalDatabase bound to the caller's context
     * are made for each task.
     */
    public ServerRequestTask(Context context, HashMap < String, String > params, File[] uploadFile, Button action, String dophp) {
        this.context = context;
        this.params = params;
        this.uploadFiles = uploadFile;
        this.actionButton = action;
        this.action = dophp;

        this.responseDecoder = new ResponseDecoder();
        this.localCache = new LocalDatabase(this.context);
    }

    /**
     * Returns a pair {busy label, idle label} for the action button. Later checks override earlier
     * ones, so addeditop or updatepass wins over the screen name. When nothing matches, both
     * labels are empty and the button text is cleared.
     */
    private String[] getLoadingMessages() {
        String loadingText = "";
        String buttonText = "";

        if (context.getClass().getSimpleName().equals("registerActivity")) {
            // The same register screen is used for editing once logged in, so the labels switch
            // between update and register wording.
            boolean loggedIn = AppUtils.isLoggedIn(context);

            if (loggedIn) {
                loadingText = "جاري التحديث... ";
                buttonText = "تحديث";
            } else {
                loadingText = "جاري التسجيل... ";
                buttonText = "تسجيل";
            }
        }

        if (context.getClass().getSimpleName().equals("LoginActivity")) {
            loadingText = "جاري الدخول...";
            buttonText = "دخول";
        }

        if (action.equals("addeditop")) {
            loadingText = "جاري التقديم";
            buttonText = "تقديم";
        }

        if (action.equals("updatepass")) {
            loadingText = "جاري التحديث";
            buttonText = "تحديث";
        }

        return new String[] {
                loadingText,
                buttonText
        };
    }

    /**
     * Depends on the runtime class name, so renaming an activity silently changes which branches
     * in this class apply to it.
     */
    private String getActivityName() {
        return context.getClass().getSimpleName();
    }

    /**
     * Decides between cache and network and always returns a string shaped like a server reply.
     * Offline and failure replies are built as encoded JSON with empty success, an error text and
     * empty data, so handleResponse treats them like server errors.
     */
    protected String fetchData(String... args) {
        try {
            // isserver equal to "1" bypasses the cache entirely: the request goes to the network,
            // or an encoded offline error is returned.
            if (params.containsKey("isserver") && params.get("isserver") != null && params.get("isserver").equals("1")) {
                if (AppUtils.isNetworkAvailable(context)) {
                    response = sendRequest(args);

                    return response;
                } else {
                    response = "لا يوجد اتصال بالانترنت!";
                    return responseDecoder.encode("{\"success\":\"\", \"error\":\"لا يوجد اتصال بالانترنت!\", \"data\":\"[]\"}");
                }
            } else {
                // Kept so action can be put back before a cache answer is returned, after the
                // rewrite below changed it for the table lookup.
                String originalAction = action;

                // The network lists share one cache table; the action is restored when answered locally
                if (action.equals("getnetworksfav") || action.equals("getnetworkssearch") || action.equals("getnetworksnear")) {
                    action = "getnetworks";
                }

                // The table name is the action plus any non-empty section value; for example,
                // action getitems with section 3 reads table getitems3.
                String tableName = action;

                if (params.containsKey("section") && !params.get("section").equals("")) {
                    tableName = tableName + params.get("section");
                }

                // getbalance always goes to the network, even offline, and never uses the cache.
                if (action.equals("getbalance")) {
                    response = sendRequest(args);
                    action = originalAction;

                    return response;
                }

                // The isopsdata key redirects the lookup to the ops table, the same table that
                // load and loadmore replies are written into.
                if (params.containsKey("isopsdata")) {
                    tableName = localCache.tableDataOpsAction;
                }

                // Online, the cache is used only when it holds usable data; otherwise control
                // falls through to the network request at the end.
                if (AppUtils.isNetworkAvailable(context)) {
                    if (localCache.tableExists(tableName)) {
                        // With no positive numeric id this is a list query, so the table must have
                        // rows and the queried data array must be non-empty. Ids "", "0" or "abc"
                        // count as list queries, while "15" is looked up as a single row.
                        if (!(params.containsKey("id") && !params.get("id").equals("") && !params.get("id").equals("0") && AppUtils.isDigits(params.get("id")))) {
                            long count = localCache.countRows(tableName);

                            if (count > 0) {
                                response = localCache.queryJson(tableName, params);

                                try {
                                    JSONObject jsonResponse = new JSONObject(response);
                                    JSONArray dataArray = jsonResponse.getJSONArray("data");
                                    int dataSize = dataArray.length();

                                    if (dataSize > 0) {
                                        fromCache = true;
                                        action = originalAction;

                                        return response;
                                    }
                                } catch (Exception e) {
                                    // An unparsable cached reply is ignored and the request falls
                                    // through to the network.
                                    errorMessage = "";
                                }
                            }
                        } else {
                            String id = params.get("id");
                            // Single-item query: the cache answers only if a row with this id
                            // exists in the table.
                            boolean isExists = localCache.rowExists(id, tableName);

                            if (isExists) {
                                response = localCache.queryJson(tableName, params);
                                fromCache = true;
                                action = originalAction;

                                return response;
                            }
                        }
                    }
                } else {
                    // Offline, any existing table answers, even if it is empty; with no table, an
                    // encoded offline error is returned.
                    if (localCache.tableExists(tableName)) {
                        response = localCache.queryJson(tableName, params);
                        fromCache = true;
                        action = originalAction;

                        return response;
                    } else {
                        response = "لا يوجد اتصال بالانترنت!";
                        action = originalAction;

                        return responseDecoder.encode("{\"success\":\"\", \"error\":\"لا يوجد اتصال بالانترنت!\", \"data\":\"[]\"}");
                    }
                }
            }
        } catch (Exception e) {
            errorMessage = "خطأ! اثناء محاولة الحصول على البيانات";
            response = "لا يوجد اتصال بالانترنت!";

            return responseDecoder.encode("{\"success\":\"\", \"error\":\"لا يوجد اتصال بالانترنت!\", \"data\":\"[]\"}");
        }

        // Reached online when the cache had nothing usable; action still holds any networks-list
        // rewrite made above, so the reply is routed as getnetworks.
        response = sendRequest(args);

        return response;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return fetchData((String[]) args);
    }

    /**
     * Sends only when params has no baseUrl; otherwise nothing is sent and the current value of
     * the response field is returned.
     */
    private String sendRequest(String... args) {
        String url = args[0];

        try {
            if (!params.containsKey("baseUrl")) {
                // Every method is posted to the same endpoint; the method name travels inside the
                // text field built below.
                MultipartRequest multipartRequest = new MultipartRequest(AppUtils.serverUrl + "App/action", "UTF-8");
                // These auth and device fields overwrite any caller values under the same keys.
                // They stay in params after the send, including stepspeed, which handleResponse
                // checks.
                params.put("customer_id", "44");
                params.put("devicenumber", AppUtils.md5(AppUtils.getDeviceId(context)));
                params.put("session", AppUtils.getClientInfo(context).get("session"));
                params.put("client_id", AppUtils.getClientInfo(context).get("client_id"));
                params.put("yemenmobile", "2");
                params.put("key", AppUtils.secretKey);
                params.put("dta", AppUtils.getDta(context));
                params.put("app", "android");
                params.put("device_number", AppUtils.getDeviceId(context));
                params.put("version_code", AppUtils.getAppVersionCode(context));
                params.put("stepspeed", "1");

                // The token is made from this exact time string, and the same string is sent
                // beside it.
                String timeNow = String.valueOf(System.currentTimeMillis());
                String token = signRequest(timeNow);

                params.put("token", token);
                params.put("time", timeNow);

                if (params.size() > 0) {
                    // Builds one text value of the form method=<name>&&&key=value&&&key=value; key
                    // order follows HashMap iteration. For example, method load with a=1 gives
                    // "method=load&&&a=1…".
                    String val = "method=" + url;

                    for (String key: params.keySet()) {
                        val += "&&&" + key + "=" + params.get(key);
                    }

                    multipartRequest.addFormField("text", val);

                    // Remembers which list row a delete came from, so OpsActivity can remove that
                    // row once the reply arrives.
                    if (action.equals("deleteitem")) {
                        if (getActivityName().equals("MainActivity") || getActivityName().equals("OpsActivity")) {
                            if (params.containsKey("position_del")) {
                                deletePosition = params.get("position_del");
                            }
                        }
                    }
                }

                if (uploadFiles != null) {
                    if (uploadFiles.length > 0) {
                        for (int i = 0;
                             i < uploadFiles.length; i++) {
                            multipartRequest.addFilePart("uploaded_file[]", uploadFiles[i]);
                        }
                    }
                }

                String response = "";
                // The reply lines from finish are joined without separators into one string.
                List < String > result = multipartRequest.finish();

                for (String tmp: result) {
                    response += tmp;
                }

                // Stored in the field, because the return at the end of the method reads the
                // field.
                this.response = response;
            }
        } catch (Exception e) {
            errorMessage = "خطأ! اثناء محاولة الحصول على البيانات";
            response = "لخطأ! اثناء محاولة الحصول على البيانات";

            return responseDecoder.encode("{\"success\":\"\", \"error\":\"خطأ! اثناء محاولة الحصول على البيانات\", \"data\":\"[]\"}");
        }

        return response;
    }

    // Request token: md5 of the scrambled time, the stored token, the plain time and the session
    private String signRequest(String time) {
        String token, session;

        token = (String) AppUtils.getClientInfo(context).get("token");
        session = (String) AppUtils.getClientInfo(context).get("session");

        String tvimi = time;

        tvimi = tvimi.replace("1", "AA");
        tvimi = tvimi.replace("6", "SS");
        tvimi = tvimi.replace("4", "LV");

        time = tvimi + token + time + session;

        return AppUtils.md5(time);
    }

    @Override
    protected void onPostExecute(Object responseString) {
        handleResponse((String) responseString);
    }

    /**
     * Steps in order: remove the loader, choose the decoded or raw text, build the cache flag,
     * make the dorefresh listener call, and run fixed per-action side effects. Then screens that
     * pass the activity filter get JSON parsing and action routing ending in a return. All other
     * screens get the final listener call, unless dorefresh already served them.
     */
    protected void handleResponse(String responseString) {
        super.onPostExecute(responseString);
        String results = "";

        // Done first so the dialog closes on every path, including the early returns further down.
        AppUtils.removeLoader(context, loaderDialog);

        // baseUrl replies and empty strings are used raw.
        if (!params.containsKey("baseUrl") && !responseString.isEmpty()) {
            if (!fromCache) {
                // stepspeed is present once sendRequest has reached its field setup, so network
                // replies are used as-is. When it is absent, as for the offline replies built in
                // fetchData, the text goes through the decoder.
                if (!params.containsKey("stepspeed")) {
                    results = responseDecoder.decode(responseString);
                } else {
                    results = responseString;
                }
            } else {
                results = responseString;
            }
        } else {
            results = responseString;
        }

        // The single element is "1" for a cached answer and "0" for a network one; it goes to the
        // listener and guards the cache rewrites below.
        String[] dataSettings = new String[] {
                "0"
        };

        if (fromCache) {
            dataSettings[0] = "1";
        } else {
            dataSettings[0] = "0";
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // Callers that pass dorefresh get the listener call here, and the final listener call is
        // skipped for them.
        if (params.containsKey("dorefresh")) {
            listener.onResponse(results, action, dataSettings);
        }

        // The detail spinner is hidden whatever the outcome.
        if (action.equals("loaddetail")) {
            DetailActivity.runBackText.setVisibility(View.GONE);
        }

        // Notification-related actions are parsed by AlarmReceiver whichever screen started them.
        if (action.equals("notemsg")) {
            AlarmReceiver.parseMessages(results, action);
        }

        if (action.equals("notisops")) {
            AlarmReceiver.parseOperations(results, action);
        }

        // ReportActivity skips all routing below and reaches only the final listener call.
        if (!getActivityName().equals("ReportActivity")) {
            if (action.equals("checknotify")) {
                AlarmReceiver.parseNotes(results, action);
            }

            // These screens pass the filter below, whose block ends in a return, so these calls
            // hand them the reply before that return.
            if (getActivityName().equals("NumberDevice")) {
                listener.onResponse(results, action, dataSettings);
            }

            if (getActivityName().equals("MsendActivity")) {
                listener.onResponse(results, action, dataSettings);
            }

            if (getActivityName().equals("NotesActivity")) {
                listener.onResponse(results, action, dataSettings);
            }

            if (getActivityName().equals("BankArgamActivity")) {
                listener.onResponse(results, action, dataSettings);
            }

            if (getActivityName().equals("KhaznaActivity")) {
                listener.onResponse(results, action, dataSettings);
            }

            if (getActivityName().equals("PlaceActivity")) {
                // Logout from this screen is left to the logout handling in the filtered block.
                if (!action.equals("logout")) {
                    listener.onResponse(results, action, dataSettings);
                }
            }

            // These three screens skip the filtered block and receive the reply through the final
            // listener call.
            if (!getActivityName().equals("PaidsActivity") && !getActivityName().equals("SimActivity") && !getActivityName().equals("SadadActivity")) {
                // BagatActivity also passes the filter below, so it gets its listener call here.
                if (getActivityName().equals("BagatActivity")) {
                    listener.onResponse(results, action, dataSettings);
                }

                // Screens listed here handle the raw response themselves through the listener below
                if (!getActivityName().equals("WifiUnitsActivity") && !getActivityName().equals("WifiCardsActivity")
                        && !getActivityName().equals("MyWifiNetsActivity") && !getActivityName().equals("WifiGallaryActivity")
                        && !getActivityName().equals("WifiGallaryActivity") && !getActivityName().equals("PutCardsWifiActivity")
                        && !getActivityName().equals("KabinaWifi") && !getActivityName().equals("MyPrcntsActivity")
                        && !getActivityName().equals("PaidActivity") && !getActivityName().equals("MapsActivity")
                        && !getActivityName().equals("WebAccessActivity") && !getActivityName().equals("GroupsActivity")
                        && !getActivityName().equals("SettingsActivity") && !getActivityName().equals("MyDevicesActvity")
                        && (!getActivityName().equals("Main2Activity") || action.equals("logout") || action.equals("getrad"))
                        && !getActivityName().equals("ClientsActivity") && !getActivityName().equals("ResetPassActivity")
                        && !getActivityName().equals("ServiceActivity") && !getActivityName().equals("AdslActivity")
                        && !getActivityName().equals("TransferActivity") && !getActivityName().equals("DailyActivity")
                        && (!getActivityName().equals("OpsActivity") || action.equals("deleteitem"))
                        && (!getActivityName().equals("MainActivity") || !action.equals("getgroups") && !action.equals("getplaces"))
                        && !getActivityName().equals("ContactsActivity") && !getActivityName().equals("SabaActivity")) {

                    // Reached only by screens and actions that pass the exclusion test above:
                    // Main2Activity only for logout and getrad, OpsActivity only for deleteitem,
                    // and MainActivity for everything except getgroups and getplaces.
                    // OperationActivity and NotesActivity are not parsed here and get the raw
                    // reply through listener calls elsewhere.
                    if (errorMessage.equals("") && !getActivityName().equals("OperationActivity") && !getActivityName().equals("NotesActivity")) {
                        try {
                            JSONObject jsonObject = new JSONObject(results);

                            // getString throws when success or error is missing; that exception
                            // becomes the read error in the catch below.
                            successMessage = jsonObject.getString("success");
                            errorMessage = jsonObject.getString("error");

                            // Success requires a non-empty success text and an empty error text;
                            // anything else goes to the failure branch.
                            if (!successMessage.equals("") && errorMessage.equals("")) {
                                if (action.equals("delmsg")) {
                                    Toast.makeText(context, successMessage + " ", Toast.LENGTH_LONG).show();
                                }

                                if (action.equals("getopsmain")) {
                                    listener.onResponse(results, action, dataSettings);
                                }

                                if (action.equals("sendmsg")) {
                                    listener.onResponse(results, action, dataSettings);
                                }

                                if (action.equals("getmsgs") || action.equals("getmoremsgs") || action.equals("getmsgst") || action.equals("getmoremsgst")) {
                                    listener.onResponse(results, action, dataSettings);
                                }

                                if (action.equals("addeditop")) {
                                    if (OperationActivity.submitStatusView != null) OperationActivity.submitStatusView.setText(successMessage);
                                }

                                if (action.equals("register")) {
                                    registerActivity.showResult(successMessage);
                                }

                                if (action.equals("updateregister")) {
                                    EditProfile.showRegisterResult(successMessage);
                                }

                                if (action.equals("updatepass")) {
                                    EditProfile.updatePassLabel.setText(successMessage);
                                }

                                if (action.equals("logout")) {
                                    Toast.makeText(context, successMessage + " ", Toast.LENGTH_LONG).show();
                                    // Logout clears every value in the name_shared preferences
                                    // before bringing the login screen to the front.
                                    AppUtils.prefs = context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = AppUtils.prefs.edit();

                                    editor.clear();
                                    editor.apply();

                                    Intent intent = new Intent();

                                    intent.setClass(context, LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    context.startActivity(intent);
                                }

                                // Requires the context to be a LoginActivity and data.client_id to
                                // be an integer. isbagat, session and token are optional and
                                // default to "0", "" and "". The username and password are passed
                                // to Main2Activity as extras un and up, and the stored up value
                                // goes through encryptWithFingerKey.
                                if (action.equals("login")) {
                                    LoginActivity.showResult(successMessage);

                                    JSONObject dataObject = jsonObject.getJSONObject("data");
                                    String clientId = String.valueOf(dataObject.getInt("client_id"));
                                    String clientName = dataObject.getString("name");

                                    String clientIcon = dataObject.getString("path_img");
                                    String clientIsmngr = dataObject.getString("ismngr");
                                    String clientSection = dataObject.getString("name_f");
                                    String clientMobile = dataObject.get("tel").toString();
                                    String clientIsbagat = "0";

                                    if (dataObject.has("isbagat")) {
                                        clientIsbagat = dataObject.getString("isbagat");
                                    }

                                    String sessionKey = "";

                                    if (dataObject.has("session")) {
                                        sessionKey = dataObject.getString("session");
                                    }

                                    String tokenKey = "";

                                    if (dataObject.has("token")) {
                                        tokenKey = dataObject.getString("token");
                                    }

                                    AppUtils.saveSession(context, clientId, clientName, clientIcon, sessionKey, clientIsbagat, tokenKey, clientIsmngr, clientSection, clientMobile);
                                    AppUtils.saveValue(context, "isfinger", "1");

                                    Intent intent = new Intent();

                                    intent.setClass(context, Main2Activity.class);

                                    LoginActivity loginActivity = (LoginActivity) context;

                                    intent.putExtra("un", loginActivity.loginInput.getText().toString());
                                    AppUtils.saveValue(context, "un", loginActivity.loginInput.getText().toString());
                                    intent.putExtra("up", loginActivity.passInput.getText().toString());
                                    AppUtils.saveValue(context, "up", AppUtils.encryptWithFingerKey(loginActivity.passInput.getText().toString(), context));
                                    context.startActivity(intent);
                                    ((Activity) context).finish();
                                }

                                // A data value of "no" or "" logs the client out and returns,
                                // skipping the rest of the routing, including hideLoading.
                                if (action.equals("getsession")) {
                                    String responseMsg = jsonObject.getString("data");

                                    if (responseMsg.equals("no") || responseMsg.equals("")) {
                                        Toast.makeText(context, " يتوجب عليك الدخول مرة اخرى!  ", Toast.LENGTH_LONG).show();
                                        AppUtils.logout(context);
                                        return;
                                    }
                                }

                                // All ad texts are joined with "@ "; for example, ads A and B give
                                // "A@ B@ ". Only the last ad decides the popup: if no value is
                                // stored under "adid" plus its id, it is shown; otherwise robot
                                // ads are fetched.
                                if (action.equals("getads")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    int len = jsonArray.length();
                                    String notesText = "";

                                    for (int i = 0; i < len; i++) {
                                        JSONObject jsonObj = jsonArray.getJSONObject(i);

                                        String note = jsonObj.getString("ad_text");

                                        notesText += note + "@ ";

                                        if (i == len - 1) {
                                            String noteId = jsonObj.get("ad_id").toString();
                                            String pathImage = jsonObj.get("path_img").toString();
                                            String nId = AppUtils.getValue(context, "adid" + noteId);

                                            if (nId.equals("")) {
                                                if (getActivityName().equals("MainActivity")) {
                                                    MainActivity.showNoteDialog(context, note, noteId);
                                                } else {
                                                    Main2Activity.showNotePopup(context, note, noteId, pathImage);
                                                }
                                            } else {
                                                AppUtils.fetchRobotAds(context);
                                            }
                                        }
                                    }

                                    if (getActivityName().equals("MainActivity")) {
                                        MainActivity.adsWidget.setText(notesText);
                                        MainActivity.adsWidget.setSelected(true);
                                    }

                                    // Only network replies rewrite the ads table, so cached data
                                    // is never written back over itself.
                                    if (dataSettings[0].equals("0")) {
                                        localCache.replaceRows(localCache.adsAction, AppUtils.parseDataArray(jsonObject));

                                        localCache.close();
                                    }

                                    // An empty ad list also falls back to fetching robot ads.
                                    if (jsonArray.length() <= 0) {
                                        AppUtils.fetchRobotAds(context);
                                    }

                                    AppUtils.saveSettingsFromJson(jsonObject, context);
                                }

                                if (action.equals("getrad")) {
                                    AppUtils.showAdDialog(context, jsonObject);
                                }

                                // Reached from screens other than MainActivity, because the filter
                                // excludes getplaces there.
                                if (action.equals("getplaces")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    int len = jsonArray.length();

                                    for (int i = 0; i < len; i++) {
                                        JSONObject jsonObj = jsonArray.getJSONObject(i);

                                        String serviceId = jsonObj.getString("customer_id");
                                        String serviceName = jsonObj.getString("customer_name");
                                        String section = jsonObj.getString("customer_ename");
                                        String serviceAddress = jsonObj.getString("customer_address");
                                        String serviceTel = jsonObj.getString("customer_tel");
                                        String serviceTitle = jsonObj.getString("customer_note");
                                        String serviceInfo = jsonObj.getString("customer_info");
                                        String serviceTerms = jsonObj.getString("customer_terms");
                                        String serviceBank = jsonObj.getString("customer_bank");
                                        String name = serviceName + " " + serviceAddress + " " + section + " " + serviceTel;

                                        if (!AppUtils.loadCustomer(context) || AppUtils.getValue(context, "customer_id").equals(serviceId)) // keep the chosen place
                                            AppUtils.saveAllClientSettings(context, serviceId, name, serviceName, serviceTel, serviceAddress, serviceTitle, section, serviceInfo, serviceTerms, serviceBank);
                                    }
                                }

                                // Each item is flattened into a string map of all its keys; a
                                // missing opitem_id throws and the whole reply becomes a read
                                // error.
                                if (action.equals("load") || action.equals("loadmore")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    int len = jsonArray.length();

                                    ArrayList < HashMap < String, String >> arr = new ArrayList < HashMap < String, String >> ();
                                    String lastId = "";

                                    for (int i = 0; i < len; i++) {
                                        JSONObject jsonObj = jsonArray.getJSONObject(i);

                                        HashMap < String, String > nodeValue = new HashMap < String, String > ();

                                        String opItemId = jsonObj.getString("opitem_id");

                                        Iterator < String > iterator = jsonObj.keys();

                                        while (iterator.hasNext()) {
                                            String key = iterator.next();

                                            try {
                                                nodeValue.put(key, jsonObj.get(key).toString());
                                            } catch (JSONException e) {}
                                        }

                                        arr.add(nodeValue);

                                        if (i == len - 1) {
                                            lastId = opItemId;
                                        }

                                        if (arr.size() > 0) {
                                            if (dataSettings[0].equals("0")) {
                                                localCache.replaceRows(localCache.tableDataOpsAction, arr);
                                                localCache.close();
                                            }
                                        }
                                    }

                                    // An empty MainActivity.lastId marks the first page, which
                                    // replaces the gallery; later pages are appended. The last
                                    // opitem_id of this page is then stored for the next loadmore,
                                    // and an empty page stores "", so the next load starts fresh.
                                    if (MainActivity.lastId.equals("")) {
                                        MainActivity.showGallery(context, arr);
                                    } else {
                                        MainActivity.appendGallery(context, arr);
                                    }

                                    MainActivity.lastId = lastId;
                                }

                                // Only the first data element is used, and it must contain
                                // opitem_id or the reply becomes a read error.
                                if (action.equals("loaddetail") || action.equals("getDataItem")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    int len = jsonArray.length();
                                    ArrayList < HashMap < String, String >> arr = new ArrayList < HashMap < String, String >> ();

                                    if (len > 0) {
                                        JSONObject jsonObj = jsonArray.getJSONObject(0);

                                        HashMap < String, String > nodeValue = new HashMap < String, String > ();
                                        jsonObj.getString("opitem_id").toString();
                                        Iterator < String > iterator = jsonObj.keys();

                                        while (iterator.hasNext()) {
                                            String key = iterator.next();

                                            try {
                                                nodeValue.put(key, jsonObj.get(key).toString());
                                            } catch (JSONException e) {}
                                        }

                                        arr.add(nodeValue);
                                    }

                                    if (arr.size() > 0) {
                                        if (action.equals("loaddetail")) {
                                            DetailActivity.showDetails(context, arr.get(0));
                                            DetailActivity.actionsLayout.setVisibility(View.VISIBLE);
                                        }

                                        if (action.equals("getDataItem")) {
                                            OperationActivity.opItemData = arr.get(0);

                                            OperationActivity operationActivity = new OperationActivity();

                                            operationActivity.fillOperationData(arr.get(0));
                                        }
                                    } else {
                                        // No matching item turns into an error, which the error
                                        // block below shows on screen.
                                        errorMessage = "لا توجد بيانات مطابقة";
                                    }
                                }

                                // From DetailActivity the screen closes, and the list either
                                // reloads on return (by clearing OpsActivity.lastId) or is opened
                                // again. From OpsActivity, the row whose position was captured in
                                // sendRequest is removed.
                                if (action.equals("deleteitem")) {
                                    Toast.makeText(context, successMessage + " ", Toast.LENGTH_LONG).show();

                                    if (getActivityName().equals("DetailActivity")) {
                                        ((Activity) context).finish();

                                        if (OpsActivity.reloadOnReturn) {
                                            OpsActivity.lastId = "";
                                        } else {
                                            Intent intent = new Intent();

                                            intent.setClass(context, OpsActivity.class);
                                            context.startActivity(intent);
                                        }
                                    }

                                    if (getActivityName().equals("OpsActivity")) {
                                        OpsActivity.removeAdapterItem(context, deletePosition);
                                    }

                                    if (params.containsKey("opitem_id") && !params.get("opitem_id").equals("") && params.get("opitem_id") != null) {
                                        params.get("opitem_id").toString();
                                    }
                                }

                                // The data object is flattened to strings and must contain
                                // client_id before the profile form is filled.
                                if (action.equals("getdataclient")) {
                                    JSONObject jsonObj = jsonObject.getJSONObject("data");

                                    HashMap < String, String > nodeValue = new HashMap < String, String > ();
                                    Iterator < String > iterator = jsonObj.keys();

                                    while (iterator.hasNext()) {
                                        String key = iterator.next();

                                        try {
                                            nodeValue.put(key, jsonObj.get(key).toString());
                                        } catch (JSONException e) {}
                                    }

                                    if (nodeValue.size() > 0) {
                                        EditProfile.clientId = nodeValue.get("client_id").toString();
                                        EditProfile.fillForm(context, nodeValue);
                                    } else {
                                        errorMessage = "لا توجد بيانات مطابقة";
                                    }
                                }
                            } else {
                                // The same expired-session check is applied when the server
                                // reports failure.
                                if (action.equals("getsession")) {
                                    String responseMsg = jsonObject.getString("data");

                                    if (responseMsg.equals("no") || responseMsg.equals("")) {
                                        Toast.makeText(context, " يتوجب عليك الدخول مرة اخرى!  ", Toast.LENGTH_LONG).show();
                                        AppUtils.logout(context);
                                        return;
                                    }
                                }

                                if (action.equals("updatepass")) {
                                    EditProfile.updatePassLabel.setText(errorMessage);
                                }
                            }
                        } catch (Exception e) {
                            errorMessage = "خطأ! اثناء قراءة البيانات";
                        }
                    }

                    // Shows errorMessage on the screen that matches the action; it holds server
                    // errors, read errors and errors set in the background.
                    if (!errorMessage.equals("")) {
                        if (action.equals("register")) {
                            registerActivity.showResult(errorMessage);
                        }

                        if (action.equals("updateregister")) {
                            EditProfile.showRegisterResult(errorMessage);
                        }

                        if (action.equals("login")) {
                            LoginActivity.showResult(errorMessage);
                        }

                        if (getActivityName().equals("MainActivity")) {
                            if (action.equals("load") || action.equals("loadmore")) {
                                Toast.makeText(context, "" + errorMessage, Toast.LENGTH_SHORT).show();
                                MainActivity.mainErrorView.setVisibility(View.VISIBLE);
                                MainActivity.mainErrorView.setText(errorMessage);

                                if (action.equals("load")) {
                                    MainActivity.listView.setAdapter(null);
                                    MainActivity.swipeRefresh.setRefreshing(false);
                                }
                            }
                        }

                        if (action.equals("loaddetail")) {
                            DetailActivity.errorText.setText(errorMessage);
                            DetailActivity.errorText.setVisibility(View.VISIBLE);
                        }

                        if (action.equals("getfieldsop")) {
                            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        if (action.equals("addeditop")) {
                            if (OperationActivity.submitStatusView != null) OperationActivity.submitStatusView.setText(errorMessage);
                        }

                        if (action.equals("deleteitem")) {
                            Toast.makeText(context, errorMessage + " ", Toast.LENGTH_LONG).show();
                        }

                        if (action.equals("getdataclient")) {
                            Toast.makeText(context, errorMessage + " ", Toast.LENGTH_LONG).show();
                        }

                        if (action.equals("getopsmain")) {
                            listener.onResponse(results, action, dataSettings);
                        }

                        if (action.equals("getmsgs") || action.equals("getmoremsgs") || action.equals("getmsgst") || action.equals("getmoremsgst")) {
                            listener.onResponse(results, action, dataSettings);
                        }

                        if (action.equals("sendmsg")) {
                            listener.onResponse(results, action, dataSettings);
                        }

                        if (action.equals("delmsg")) {
                            Toast.makeText(context, errorMessage + " ", Toast.LENGTH_LONG).show();
                        }

                        // This adds a two-argument listener call after the regular error call, for
                        // failed message loads when the caller marked itself offline.
                        if (networkStatus.equals("nointernet") && (action.equals("getmsgs") || action.equals("getmoremsgs"))) {
                            listener.onResponse("nointernet", action);
                        }

                        // The server error text "expiredversion" opens the update screen.
                        if (errorMessage.equals("expiredversion")) {
                            MainActivity.openUpdate(context);
                        }

                        if (action.equals("updatepass")) {
                            EditProfile.updatePassLabel.setText(errorMessage);
                        }

                        if (action.equals("logout")) {
                            Toast.makeText(context, errorMessage + " ", Toast.LENGTH_LONG).show();

                            AppUtils.prefs = context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = AppUtils.prefs.edit();

                            editor.clear();
                            editor.apply();

                            Intent intent = new Intent();

                            intent.setClass(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(intent);
                        }
                    }

                    // Button labels are restored after both success and failure for the same
                    // actions that showLoading changed.
                    if (action.equals("register") || action.equals("login") || action.equals("addeditop") || action.equals("updatepass") || action.equals("updateregister")) {
                        hideLoading();
                    }

                    if (action.equals("addeditop") || action.equals("getDataItem") || action.equals("getoperations") || action.equals("getfieldsop")) {
                        if (OperationActivity.loadingView != null) OperationActivity.loadingView.setVisibility(View.GONE);
                    }

                    // OperationActivity was not parsed above, so it receives the decoded text
                    // here.
                    if (getActivityName().equals("OperationActivity")) {
                        listener.onResponse(results, action, dataSettings);
                    }

                    // Screens handled in this block do not reach the final listener call below.
                    return;
                }
            }
        }

        // Default route: the screen's listener gets the text, the action and the cache flag.
        if (!params.containsKey("dorefresh")) {
            listener.onResponse(results, action, dataSettings);
        }
    }

    /**
     * The busy label comes from the same table as the idle label in hideLoading, so each pair
     * matches the context and action.
     */
    private void showLoading() {
        if (actionButton != null) {
            actionButton.setEnabled(false);
            actionButton.setText(getLoadingMessages()[0]);
        }

        if (action.equals("loadmore")) {}
    }

    /**
     * Re-enables the button and shows its idle label; for screens and actions with no label, the
     * text becomes empty.
     */
    private void hideLoading() {
        if (actionButton != null) {
            actionButton.setEnabled(true);
            actionButton.setText(getLoadingMessages()[1]);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // baseUrl and ispercent requests run without the blocking loader dialog.
        if (!params.containsKey("baseUrl") && !params.containsKey("ispercent")) {
            loaderDialog = AppUtils.showLoader(context);
        }

        if (action.equals("addeditop") || action.equals("getDataItem") || action.equals("getoperations") || action.equals("getfieldsop")) {
            if (getActivityName().equals("OperationActivity")) {
                OperationActivity.loadingView.setVisibility(View.VISIBLE);
            }
        }

        // The submit button stays hidden while form data is loading; addeditop leaves it as it is.
        if (action.equals("getDataItem") || action.equals("getoperations") || action.equals("getfieldsop")) {
            OperationActivity.submitButton.setVisibility(View.GONE);
        }

        if (action.equals("register") || action.equals("login") || action.equals("addeditop") || action.equals("updatepass") || action.equals("updateregister")) {
            showLoading();
        }

        // Clears any earlier error so a new load does not show a stale message.
        if (getActivityName().equals("MainActivity")) {
            if (action.equals("load") || action.equals("loadmore")) {
                MainActivity.mainErrorView.setVisibility(View.GONE);
                MainActivity.mainErrorView.setText("");
            }
        }

        if (getActivityName().equals("MainActivity")) {
            if (action.equals("load")) {
                MainActivity.runBackView.setVisibility(View.VISIBLE);
            }
        }

        if (getActivityName().equals("MainActivity")) {
            if (action.equals("loadmore")) {
                MainActivity.loadMoreView.setVisibility(View.VISIBLE);
            }
        }

        if (action.equals("loaddetail")) {
            DetailActivity.runBackText.setVisibility(View.VISIBLE);
        }

        if (action.equals("getopsmain")) {}

        // The chat loaders show for the first page and for older pages separately, and any
        // previous chat error is hidden.
        if (action.equals("getmsgs")) {
            ChatActivity.loaderChat.setVisibility(View.VISIBLE);
            ChatActivity.errorText.setVisibility(View.GONE);
        }

        if (action.equals("getmoremsgs")) {
            ChatActivity.loaderMoreChat.setVisibility(View.VISIBLE);
            ChatActivity.errorText.setVisibility(View.GONE);
        }

        // Blocks repeat sends while a message is being sent.
        if (action.equals("sendmsg")) {
            ChatActivity.sendImage.setClickable(false);
            ChatActivity.sendImage.setEnabled(false);
        }
    }
}
