/*
 * Drives the home screen: it checks permissions and login, loads the service groups into a grid,
 * and sends taps on the grid and drawer to other screens. Each load method builds a POST parameter
 * map and starts a ServerRequestTask with a tag. When the task names this activity as its
 * listener, it calls back into onResponse, which parses the JSON data array into rows of string
 * maps and passes them by tag to a set method. The set methods write rows into LocalDatabase only
 * when the first parameter handed back is "0", and setGroups also feeds the grid. The isServer
 * field is a one-shot flag that callers set just before a load and that the load resets. Public
 * static fields hold the list view, the paging and filter values and the gallery data, which the
 * static helpers use.
 */
package galnotia.yemoney;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import galnotia.yemoney.images.ImageLoader;
import galnotia.yemoney.network.NoteAdapter;
import galnotia.yemoney.network.OperationAdapter;
import galnotia.yemoney.network.ScrollListener;
import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.settings.SettingsActivity;
import galnotia.yemoney.wifi.KabinaWifi;
import galnotia.yemoney.wifi.MyWifiNetsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the drawer's item listener and the ResponseListener that the tasks started here
 * call with the raw output, the tag they were built with and their extra parameters.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ResponseListener {

    public TextView clientNameView;
    public ImageView clientImage;
    public HashMap<String, String> clientInfo;
    public ImageLoader imageLoader;
    public String lastMessage = "";
    public String lastTarget = "";
    /**
     * Set to this activity in onCreate, after the views are bound, so it refers to the most
     * recently created MainActivity.
     */
    public static Context appContext;
    /**
     * Sent as the isserver parameter. Every load method that sends it resets it to "0" straight
     * after reading it, so a "1" covers one request only. That is why refreshAll and refreshMyData
     * set it again before each call.
     */
    private String isServer = "0";
    /**
     * Rows from the latest getgroups response, kept so findValue can look up a tapped group's
     * group_network.
     */
    private ArrayList<HashMap<String, String>> groupList;
    /**
     * Part of a set of parallel arrays that setGroups rebuilds from the group rows in list order,
     * so index i in each array describes grid position i.
     */
    String[] groupNames;
    public GridView groupGrid;
    String[] groupIdValues;
    String[] groupIds;
    String[] groupColors;
    String[] groupIcons;
    String[] backColors;
    /**
     * True between onStart and onStop, and readable from anywhere because it is static.
     */
    public static boolean isForeground;
    /**
     * Extra values passed to the latest onResponse. Each set method checks element 0 against "0"
     * before writing to the cache.
     */
    private String[] lastParams;
    /**
     * showGallery stops this layout's refresh spinner, so it must already be assigned when a
     * gallery is shown.
     */
    public static SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton refreshButton;
    private LocalDatabase dataStore;
    /**
     * Date filters that loadData sends as datefrom and dateto. They are empty by default, and
     * being static they keep their values between calls.
     */
    public static String dateFrom = "";
    public static String dateTo = "";
    public static TextView adsWidget;
    /**
     * Shared list that showGallery gives a new adapter. It must be assigned before showGallery or
     * appendGallery runs.
     */
    public static ListView listView;
    /**
     * Set together with galleryAdapter by showGallery. appendGallery adds to this same list and
     * notifies that same adapter, so showGallery has to run first.
     */
    public static ArrayList<HashMap<String, String>> galleryItems;
    public static OperationAdapter galleryAdapter;
    /**
     * Sent as lastid with every loadData request, including the loadmore requests made while
     * scrolling.
     */
    public static String lastId = "";
    public static TextView mainErrorView;
    public static TextView runBackView;
    public TextView errorNotesView;
    public static TextView loadMoreView;
    /**
     * Static filters sent with every loadData call. A value set once stays in force for all later
     * calls until it is changed.
     */
    public static String operationId = "";
    public static String activeFilter = "";
    public static String seenFilter = "";
    public static String typeOperation = "";
    /**
     * The installed versionCode as text, filled in by onCreate and sent by loadData as
     * numberversion. It stays "0" if the package lookup fails.
     */
    public static String versionNumber = "0";

    /**
     * Requests the tariff types with tag gettypetarif. onResponse adds a prompt row in front of
     * them and caches the server rows without it.
     */
    private void loadTariffTypes() {
        HashMap<String, String> params0 = new HashMap<>();
        params0.put("isserver", isServer);
        // Reset right after reading, so a "1" set by the caller applies to this request only.
        isServer = "0";
        params0.put("dorefresh", "yes");
        params0.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
        params0.put("key", AppUtils.secretKey);

        String[] urls = AppUtils.makePair("android/getTypesTarif", "POST");
        ServerRequestTask t = new ServerRequestTask(this, params0, null, null, "gettypetarif");
        t.listener = this;
        // executeOnExecutor on the thread pool lets this request run alongside others, instead of
        // queuing behind tasks started with plain execute.
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Binds the views and their listeners and creates the LocalDatabase. onCreate calls it before
     * loadPlaces because the places response uses dataStore and errorNotesView.
     */
    private void initViews() {
        refreshButton = (FloatingActionButton) findViewById(R.id.refreshd);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                refreshMyData(null);
            }
        });
        dataStore = new LocalDatabase(this);
        errorNotesView = (TextView) findViewById(R.id.txt_error_notes);
        // Tapping the status text retries the group load, which puts the loading text back first.
        errorNotesView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loadOpsGroups();
            }
        });
        // setting grid view item

        groupGrid = (GridView) findViewById(R.id.gridview);
        // Routes a tapped cell by its group's group_network value. The group's ids and name travel
        // as extras whichever screen is picked.
        groupGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                Intent opsIntent = new Intent();
                opsIntent.putExtra("ids", groupIds[position]);
                opsIntent.putExtra("name", groupNames[position]);
                // The lookup uses the row's id from the parallel array, not the position itself.
                // When no row matches, findValue returns "0", which falls through to
                // ServiceActivity. For example, a group whose group_network is "150" opens
                // SadadActivity.
                String g = findValue(groupList, groupIdValues[position], "group_network");
                if (g != null && g.equals("yem")) {
                    opsIntent.setClass(MainActivity.this, PaidActivity.class);
                } else if (g != null && g.equals("adslwline")) {
                    opsIntent.setClass(MainActivity.this, AdslActivity.class);
                } else if (g != null && g.equals("transferin")) {
                    opsIntent.setClass(MainActivity.this, TransferActivity.class);
                } else if (g != null && g.equals("150")) {
                    opsIntent.setClass(MainActivity.this, SadadActivity.class);
                } else if (g != null && g.equals("171")) {
                    opsIntent.setClass(MainActivity.this, SabaActivity.class);
                } else if (g != null && g.equals("kabinawifi")) {
                    opsIntent.setClass(MainActivity.this, KabinaWifi.class);
                } else if (g != null && g.equals("mywifinets")) {
                    opsIntent.setClass(MainActivity.this, MyWifiNetsActivity.class);
                } else if (g != null && g.equals("khazna")) {
                    opsIntent.setClass(MainActivity.this, KhaznaActivity.class);
                } else if (g != null && !g.equals("") && g.equals(AppUtils.getValue(MainActivity.this, "op_send_money"))) {
                    opsIntent.setClass(MainActivity.this, MsendActivity.class);
                } else if (g != null && g.equals("bankargam")) {
                    opsIntent.setClass(MainActivity.this, BankArgamActivity.class);
                } else {
                    // Any other value, including null or the "0" that findValue returns for no
                    // match, opens the generic service screen.
                    opsIntent.setClass(MainActivity.this, ServiceActivity.class);
                }

                startActivity(opsIntent);
            }
        });

        mainErrorView = (TextView) findViewById(R.id.txt_main_error);
        runBackView = (TextView) findViewById(R.id.txtrunback);
        loadMoreView = (TextView) findViewById(R.id.txtloadmore);
        // The loader created here is what onCreateOptionsMenu uses to show the client's picture in
        // the drawer header.
        imageLoader = new ImageLoader(this);
    }

    /**
     * Collects each of the five permissions that is not granted yet and requests them all together
     * with request code 1. It returns false whenever a request was made and true only when all
     * five are already granted.
     */
    private boolean checkPermissions() {
        int writeStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int internet = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int wiFiInfo = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE);
        int networkInfo = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (writeStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (internet != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }
        if (readState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (wiFiInfo != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (networkInfo != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        // The result of the request is not awaited. On false, onCreate shows an alert and
        // finishes, so the user reopens the app after granting.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        }
        return true;
    }

    /**
     * Static, so a caller with any context can open the update screen without holding this
     * activity.
     */
    public static void openUpdate(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, UpdateActivity.class);
        context.startActivity(intent);
    }

    /**
     * Sends the current static filters, paging id and version to android/getData under the
     * caller's tag s, for example "loadmore" from the scroll listeners. Unlike the instance load
     * methods, it attaches no listener here.
     */
    public static void loadData(Context context, String s) {
        HashMap<String, String> params0 = new HashMap<>();
        params0.put("client_id", AppUtils.getClientInfo(context).get("client_id"));
        params0.put("lastid", lastId);
        params0.put("isactive", activeFilter);
        params0.put("isseen", seenFilter);
        params0.put("operation_id", operationId);
        params0.put("typeoperation", typeOperation);
        params0.put("key", AppUtils.secretKey);
        params0.put("numberversion", versionNumber);
        params0.put("datefrom", dateFrom);
        params0.put("dateto", dateTo);

        String[] urls = AppUtils.makePair("android/getData", "POST");

        // Both branches call execute, so the request starts the same way on every API level.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            new ServerRequestTask(context, params0, null, null, s).execute(urls);
        } else {
            new ServerRequestTask(context, params0, null, null, s).execute(urls);
        }
    }

    /**
     * Shows a note in a cancelable popup. The close button dismisses it and stores "seen" under
     * "adid" followed by the note id, so note id 12 gives the key adid12.
     */
    public static void showNoteDialog(Context context, String note, String noteId) {
        final Context ct = context;
        // The cast means the context must be an Activity. The later cast further requires a
        // MainActivity when the note text mentions refresh or update.
        final Activity ractivity = (Activity) context;
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context);
        LayoutInflater inflater = ractivity.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.custom_popup_note,
                null);

        final TextView settingText = (TextView) dialoglayout.findViewById(R.id.txtnotepopup);
        settingText.setText(note);

        builder.setCancelable(true);

        builder.setView(dialoglayout);
        builder.create();

        // The close listener needs the dialog that show returns, so it is attached only after the
        // dialog is on screen.
        final AlertDialog alertDialog = builder.show();

        Button closeButton = (Button) dialoglayout.findViewById(R.id.btnclose);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                AppUtils.saveValue(ct, "adid" + noteId, "seen");
            }
        });

        // A note containing "refresh" or "update" starts a reload of every cached list as soon as
        // the popup appears, not when it is closed.
        if (note.contains("refresh") || note.contains("update")) {
            ((MainActivity) ractivity).refreshAll();
        }
    }

    /**
     * Replaces the shared list's adapter with a new one over the given items. It stores both
     * statically so appendGallery can extend them, stops the pull-to-refresh spinner and sets up
     * loading of further pages.
     */
    public static void showGallery(final Context context, ArrayList<HashMap<String, String>> galleryItems) {
        OperationAdapter galleryAdapter = new OperationAdapter(context,
                R.layout.item_data_gallery, galleryItems);
        MainActivity.galleryItems = galleryItems;
        MainActivity.galleryAdapter = galleryAdapter;
        listView.setAdapter(MainActivity.galleryAdapter);
        swipeRefresh.setRefreshing(false);
        // Each time ScrollListener asks for more, another loadData with tag "loadmore" goes out
        // using whatever static filters and lastId are set at that moment.
        listView.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadData(context, "loadmore");
            }
        });
    }

    /**
     * Adds a further page to the list that showGallery installed and redraws it through the same
     * adapter. showGallery must have run before this, or the shared list and adapter are not
     * there.
     */
    public static void appendGallery(final Context context, ArrayList<HashMap<String, String>> galleryItems) {
        MainActivity.galleryItems.addAll(galleryItems);
        MainActivity.galleryAdapter.notifyDataSetChanged();
        // After each page a fresh ScrollListener replaces the previous one, built the same way as
        // in showGallery.
        listView.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadData(context, "loadmore");
            }
        });
    }

    /**
     * Requests the places list with tag getplaces. onResponse saves the client settings from it
     * and may cache the rows under placesAction.
     */
    public void loadPlaces() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("key",AppUtils.secretKey);
        params.put("isserver", isServer);
        isServer = "0";

        String[] urls = AppUtils.makePair("android/getPlaces", "POST");
        ServerRequestTask t = new ServerRequestTask(this, params, null, null, "getplaces");
        t.listener = this;
        // Plain execute queues this request behind other tasks started with execute, unlike the
        // loads that use the thread pool.
        t.execute(urls);
    }

    /**
     * Shows the loading text in the status view, then requests the service groups with tag
     * getgroups. The response goes through setGroups into the grid, and onResponse finally clears
     * the status text or replaces it with an error.
     */
    public void loadOpsGroups() {
        setErrorText("جاري التحميل...");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", isServer);
        isServer = "0";

        String[] urls = AppUtils.makePair("android/getOpsGroup", "POST");
        ServerRequestTask t = new ServerRequestTask(this, params, null, null, "getgroups");
        t.listener = this;
        t.execute(urls);
    }

    /**
     * Linear search for the first row whose id equals key, returning that row's colName value. It
     * returns "0" when groups is null or empty or no id matches, and null when the matching row
     * lacks colName. For example, key "7" with a row {id=7, group_network=yem} gives "yem".
     */
    public String findValue(ArrayList<HashMap<String, String>> groups, String key, String colName) {
        String res = "0";
        if (groups != null && groups.size() > 0) {
            for (int j = 0; j < groups.size(); j++) {
                if (groups.get(j).get("id").equals(key)) {
                    res = groups.get(j).get(colName);
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Empty text hides the status view completely and any other text shows it. Because onResponse
     * calls this after every response, a successful response clears an earlier error.
     */
    public void setErrorText(String text) {
        errorNotesView.setText(text);
        if (text.isEmpty()) {
            errorNotesView.setVisibility(View.GONE);
        } else {
            errorNotesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Central callback for every task that names this activity as listener. The response must be a
     * JSON object whose success value is non-empty and whose error value is empty; only then is
     * its data array parsed and handed on according to the tag.
     */
    @Override
    public void onResponse(String output, String tag, String... paramsArr) {
        // Stored before any parsing because the set methods called below read lastParams[0] to
        // decide whether to cache.
        this.lastParams = paramsArr;
        String errorMsg = "";
        try {
            JSONObject jobj = new JSONObject(output);


            // getString throws if success or error is missing, and the catch at the end then
            // reports the generic read error.
            String status = jobj.getString("success");
            errorMsg = jobj.getString("error");

            // A response like {"success":"1","error":"","data":[...]} passes this check. A
            // non-empty error skips all parsing and is shown to the user as sent.
            if (!status.equals("") && errorMsg.equals("")) {

                if (tag.equals("getadslwliner")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        // Every key of the row is copied with its value turned into a string, so
                        // numbers become text and a JSON null becomes the text "null".
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                    }
                    setAdslLiner(result);
                }
                // getOpsGroups is the tag loadOps uses, and its rows are only cached. The groups
                // shown in the grid arrive under getgroups instead.
                if (tag.equals("getOpsGroups")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                    }
                    setOpsGroups(result);
                }
                // Tariff rows keep only tarif_name and tarif_id. A prompt row whose tarif_id is
                // "no" goes first.
                if (tag.equals("gettypetarif")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    mapRows = new HashMap<String, String>();
                    mapRows.put("tarif_name", "اختر نوع الباقة");
                    mapRows.put("tarif_id", "no");
                    result.add(mapRows);
                    for (int i = 0; i < list.length(); i++) {
                        mapRows = new HashMap<String, String>();
                        JSONObject row = list.getJSONObject(i);
                        // getString makes both fields required, so a tariff without either one
                        // ends the whole parse in the read error.
                        String tarif = row.getString("tarif_name");
                        String tarifid = row.getString("tarif_id");

                        mapRows.put("tarif_name", tarif);
                        mapRows.put("tarif_id", tarifid);
                        result.add(mapRows);
                    }
                    // The prompt row means result always has at least one row. subList(1, ...)
                    // drops the prompt before caching, so 3 server rows give 4 rows in result and
                    // 3 cached rows.
                    if (result.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
                        dataStore.replaceRows(dataStore.tariffTypeAction, new ArrayList<HashMap<String, String>>(result.subList(1, result.size())));
                        dataStore.close();
                    }
                }
                // Tag used by loadMobileUnits; the rows go to setMobileUnits.
                if (tag.equals("getmobile")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                    }
                    setMobileUnits(result);
                }
                // Tag used by loadSabaUnits.
                if (tag.equals("getsaba")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                    }
                    setSabaUnits(result);
                }
                // Tag used by loadWhyUnits.
                if (tag.equals("getwhy")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                    }
                    setWhyUnits(result);
                }
                // Tag used by loadMtnOffers.
                if (tag.equals("getmtnoffers")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                    }
                    setMtnOffers(result);
                }
                // Tag used by loadMtnUnits.
                if (tag.equals("getmtn")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                    }
                    setMtnUnits(result);
                }
                // Tag used by loadCity. The same rows go to setCities and then setCityDetails.
                if (tag.equals("getcity")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                    }
                    setCities(result);
                    setCityDetails(result);
                }
                // Tag used by loadTransfers.
                if (tag.equals("gettransfers")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                    }
                    setTransfers(result);
                }
                // Tag used by loadTransport.
                if (tag.equals("gettransport")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                    }
                    setTransport(result);
                }
                // Tag used by loadCurrency.
                if (tag.equals("getcurrency")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                    }
                    setCurrency(result);
                }
                // Tag used by loadWifiUnits.
                if (tag.equals("getwifiunits")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                    }
                    setWifiUnits(result);
                }
                // Tag used by loadSabaOffers.
                if (tag.equals("getsabaoffers")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                    }
                    setSabaOffers(result);
                }
                // Tag used by loadWifiNetworks.
                if (tag.equals("getnetworks")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                    }
                    setNetworks(result);
                }
                // groups
                if (tag.equals("getgroups")) {
                    // Unlike the other tags, these rows reach the screen: setGroups rebuilds the
                    // grid from them and keeps them for findValue.
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                    }
                    setGroups(result);
                }
                if (tag.equals("getplaces")) {
                    JSONArray list = jobj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> mapRows;
                    JSONObject obj;
                    for (int j = 0; j < list.length(); j++) {
                        obj = list.getJSONObject(j);
                        mapRows = new HashMap<String, String>();
                        Iterator it = obj.keys();
                        while (it.hasNext()) {
                            String n = (String) it.next();
                            try {
                                mapRows.put(n, obj.get(n).toString());
                            } catch (JSONException e) {
                            }
                        }
                        result.add(mapRows);
                        // The customer fields are read with getString, so a place missing any of
                        // them throws. The whole response then ends in the read error, after the
                        // places before it have already been saved.
                        String id = obj.getString("customer_id");
                        String name = obj.getString("customer_name");
                        String ename = obj.getString("customer_ename");
                        String address = obj.getString("customer_address");
                        String tel = obj.getString("customer_tel");
                        String notes = obj.getString("customer_note");
                        String info = obj.getString("customer_info");
                        String terms = obj.getString("customer_terms");
                        String bank = obj.getString("customer_bank");
                        // The full name joins name, address, English name and phone with single
                        // spaces. For example, name A, address B, ename C and tel D give "A B C
                        // D".
                        String clientFullName = name;
                        clientFullName += " " + address;
                        clientFullName += " " + ename;
                        clientFullName += " " + tel;

                        if (!AppUtils.loadCustomer(this) || AppUtils.getValue(this, "customer_id").equals(id)) // keep the place chosen in PlaceActivity
                            AppUtils.saveAllClientSettings(this, id, clientFullName, name, tel, address, notes, ename, info, terms, bank);
                    }
                    // Places are cached only after every row has been read, so a failure partway
                    // leaves the cached table unchanged.
                    if (result.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
                        dataStore.replaceRows(dataStore.placesAction, result);
                        dataStore.close();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, from malformed JSON to a missing field, ends up as this one message.
            // Parsing stops at that point, so work done earlier in the same response stays done.
            errorMsg = "خطأ اثناء قراءة البيانات";
        }
        // An empty message hides the status view, so a clean response removes an earlier error.
        if (!errorMsg.equals("")) {
            setErrorText(errorMsg);
        } else {
            setErrorText("");
        }
    }

    /**
     * Caches the rows only when the list is non-empty and the first returned parameter is "0". An
     * empty list or any other first parameter leaves the cached table as it was. The other set
     * methods below follow the same rule for their own tables.
     */
    public void setOpsGroups(ArrayList<HashMap<String, String>> opsGroups) {
        if (opsGroups.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
            dataStore.replaceRows(dataStore.opsAction, opsGroups);
            dataStore.close();
        }
    }

    /**
     * Each drawer item opens its screen, except exit, which logs out, and share, which sends a
     * text link. Every path closes the drawer and returns true, including ids that match no item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_ops) {
            Intent spIntent = new Intent();
            spIntent.setClass(this, OpsActivity.class);
            startActivity(spIntent);
        } else if (id == R.id.nav_profile) {
            Intent pIntent = new Intent();
            pIntent.setClass(this, EditProfile.class);
            startActivity(pIntent);
        } else if (id == R.id.nav_exit) {
            AppUtils.logout(this);
        } else if (id == R.id.nav_report) {
            Intent spIntent = new Intent();
            spIntent.setClass(this, ReportActivity.class);
            startActivity(spIntent);
        } else if (id == R.id.nav_about) {
            Intent abIntent = new Intent();
            abIntent.setClass(this, AbountActivity.class);
            startActivity(abIntent);
        } else if (id == R.id.nav_notes) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, NotesActivity.class);
            startActivity(nIntent);
        } else if (id == R.id.nav_update) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, UpdateActivity.class);
            startActivity(nIntent);
        } else if (id == R.id.nav_place) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, PlaceActivity.class);
            startActivity(nIntent);
        } else if (id == R.id.nav_manage) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, InfoBank.class);
            startActivity(nIntent);
        } else if (id == R.id.nav_info) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, InfoActivity.class);
            startActivity(nIntent);
        } else if (id == R.id.nav_verify) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, NumberDevice.class);
            startActivity(nIntent);
        } else if (id == R.id.nav_device) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, ProductsActivity.class);
            startActivity(nIntent);
        } else if (id == R.id.nav_web) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, WebAccessActivity.class);
            startActivity(nIntent);
        } else if (id == R.id.nav_daily) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, DailyActivity.class);
            startActivity(nIntent);
        } else if (id == R.id.nav_web1) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, WebActivity.class);
            startActivity(nIntent);
        } else if (id == R.id.nav_map) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, MapsActivity.class);
            startActivity(nIntent);
        } else if (id == R.id.nav_clients) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, ClientsActivity.class);
            startActivity(nIntent);
        } else if (id == R.id.nav_my_prcnt) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, MyPrcntsActivity.class);
            startActivity(nIntent);
        } else if (id == R.id.nav_paids) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, PaidsActivity.class);
            startActivity(nIntent);
        } else if (id == R.id.nav_settings) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, SettingsActivity.class);
            startActivity(nIntent);
        } else if (id == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The share text carries the app name and a store link built from this package name.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "حمل تطبيق " + getResources().getString(R.string.app_name) + ": https://play.google.com/store/apps/details?id=" + getPackageName());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.nav_wifi) {
            Intent nIntent = new Intent();
            nIntent.setClass(this, MyWifiNetsActivity.class);
            startActivity(nIntent);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Always sends isserver "1", whatever the flag holds, yet still resets the flag. It sends the
     * stored session with the client id and attaches no listener here.
     */
    public void loadAds(Context context) {
        HashMap<String, String> params0 = new HashMap<>();
        params0.put("client_id", AppUtils.getClientInfo(context).get("client_id"));
        params0.put("session", AppUtils.getClientInfo(context).get("session"));
        params0.put("isserver", "1");
        isServer = "0";

        String[] urls = AppUtils.makePair("android/getAds", "POST");

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            new ServerRequestTask(context, params0, null, null, "getads").execute(urls);
        } else {
            new ServerRequestTask(context, params0, null, null, "getads").execute(urls);
        }
    }

    /**
     * Writes to the table named by the literal "getsabaoffers", where the other set methods use a
     * LocalDatabase field.
     */
    public void setSabaOffers(ArrayList<HashMap<String, String>> sabaOffers) {
        if (sabaOffers.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
            dataStore.replaceRows("getsabaoffers", sabaOffers);
            dataStore.close();
        }
    }

    public void setCurrency(ArrayList<HashMap<String, String>> currencies) {
        if (currencies.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
            dataStore.replaceRows(dataStore.currencyAction, currencies);
            dataStore.close();
        }
    }

    public void setTransport(ArrayList<HashMap<String, String>> transports) {
        if (transports.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
            dataStore.replaceRows(dataStore.transportAction, transports);
            dataStore.close();
        }
    }

    public void setTransfers(ArrayList<HashMap<String, String>> transfers) {
        if (transfers.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
            dataStore.replaceRows(dataStore.transfersAction, transfers);
            dataStore.close();
        }
    }

    public void setCities(ArrayList<HashMap<String, String>> cities) {
        if (cities.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
            dataStore.replaceRows(dataStore.cityAction, cities);
            dataStore.close();
        }
    }

    /**
     * Writes the same rows to cityAction, the same table setCities has just written.
     */
    public void setCityDetails(ArrayList<HashMap<String, String>> cities) {
        if (cities.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
            dataStore.replaceRows(dataStore.cityAction, cities);
            dataStore.close();
        }
    }

    public void setNetworks(ArrayList<HashMap<String, String>> networks) {
        if (networks.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
            dataStore.replaceRows(dataStore.networksAction, networks);
            dataStore.close();
        }
    }

    public void setWifiUnits(ArrayList<HashMap<String, String>> wifiUnits) {
        if (wifiUnits.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
            dataStore.replaceRows(dataStore.wifiUnitsAction, wifiUnits);
            dataStore.close();
        }
    }

    public void setWhyUnits(ArrayList<HashMap<String, String>> whyUnits) {
        if (whyUnits.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
            dataStore.replaceRows(dataStore.whyAction, whyUnits);
            dataStore.close();
        }
    }

    public void setMtnUnits(ArrayList<HashMap<String, String>> mtnUnits) {
        if (mtnUnits.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
            dataStore.replaceRows(dataStore.mtnAction, mtnUnits);
            dataStore.close();
        }
    }

    /**
     * Requests every cached list one after another, setting isServer to "1" before each call
     * because each load resets it. The requests overlap, so their responses can arrive in any
     * order, and each one overwrites lastParams when it is handled.
     */
    public void refreshAll() {
        Toast.makeText(this, "جاري تحديث البيانات، الرجاء الانتظار قليلاً", Toast.LENGTH_SHORT).show();
        isServer = "1";
        loadOpsGroups();
        isServer = "1";
        loadPlaces();
        isServer = "1";
        loadOps();
        isServer = "1";
        loadMtnOffers();
        isServer = "1";
        loadMtnUnits();
        isServer = "1";
        loadWhyUnits();
        isServer = "1";
        loadMobileUnits();
        isServer = "1";
        loadSabaUnits();
        isServer = "1";
        loadTariffTypes();
        isServer = "1";
        loadWifiNetworks();
        isServer = "1";
        loadWifiUnits();
        isServer = "1";
        loadCurrency();
        isServer = "1";
        // loadTransfers neither sends nor resets isServer, so the assignment before loadSabaOffers
        // is the one that counts next.
        loadTransfers();
        isServer = "1";
        loadSabaOffers();
        isServer = "1";
        loadCity();
        isServer = "1";
        loadTransport();
        isServer = "1";
        loadAdslLiner();
    }


    public void setMtnOffers(ArrayList<HashMap<String, String>> mtnOffers) {
        if (mtnOffers.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
            dataStore.replaceRows(dataStore.mtnOffersAction, mtnOffers);
            dataStore.close();
        }
    }

    /**
     * Requests the ADSL line list with tag getadslwliner; onResponse caches it through
     * setAdslLiner.
     */
    public void loadAdslLiner() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", isServer);
        isServer = "0";
        params.put("dorefresh", "yes");

        String[] urls = AppUtils.makePair("android/getAdslwLiner", "POST");
        ServerRequestTask t = new ServerRequestTask(this, params, null, null, "getadslwliner");
        t.listener = this;
        t.execute(urls);
    }

    public void setSabaUnits(ArrayList<HashMap<String, String>> sabaUnits) {
        if (sabaUnits.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
            dataStore.replaceRows(dataStore.sabaAction, sabaUnits);
            dataStore.close();
        }

    }

    /**
     * Requests all services, with empty ids and isservices "1", under tag getOpsGroups. onResponse
     * passes them to setOpsGroups for caching only, and the grid is not touched.
     */
    public void loadOps() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ids", "");
        params.put("isservices", "1");
        params.put("isserver", isServer);
        isServer = "0";
        params.put("dorefresh", "yes");

        String[] urls = AppUtils.makePair("android/getOps", "POST");
        ServerRequestTask t = new ServerRequestTask(this, params, null, null, "getOpsGroups");
        t.listener = this;
        t.execute(urls);
    }

    public void setMobileUnits(ArrayList<HashMap<String, String>> mobileUnits) {
        if (mobileUnits.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
            dataStore.replaceRows(dataStore.mobileAction, mobileUnits);
            dataStore.close();
        }
    }

    /**
     * Requests the offers for the signed-in client on the thread pool under tag getsabaoffers.
     */
    public void loadSabaOffers() {
        HashMap<String, String> params1 = new HashMap<>();
        params1.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
        params1.put("isserver", isServer);
        isServer = "0";
        params1.put("dorefresh", "yes");

        String[] urls = AppUtils.makePair("android/getSabaOffers", "POST");

        ServerRequestTask t = new ServerRequestTask(this, params1, null, null, "getsabaoffers");
        t.listener = this;
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    public void setAdslLiner(ArrayList<HashMap<String, String>> adslLiners) {
        if (adslLiners.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
            dataStore.replaceRows(dataStore.adslWlinerAction, adslLiners);
            dataStore.close();
        }
    }

    /**
     * An open drawer is closed and the activity stays. Otherwise the default back handling runs
     * and finish is called as well.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        } else {
            super.onBackPressed();
        }
        finish();
    }

    /**
     * Takes a View so a layout onClick can call it. When a client id is stored, the greeting also
     * gives the account id and name. Any exception while building or starting the WhatsApp compose
     * intent to AppUtils.phoneNumber shows the not-installed toast.
     */
    public void onClickWhatsApp(View view) {
        PackageManager pm = getPackageManager();
        try {
            String accID = AppUtils.getClientInfo(this).get("client_id");
            String accName = AppUtils.getClientInfo(this).get("client_name");
            String toNumber = AppUtils.phoneNumber;

            String message = "مرحباً " + getResources().getString(R.string.app_name);
            if (!accID.equals("")) {
                message += "أنا عميل لديكم، بياناتي كالتالي:" + '\n';
                message += "رقم حسابي: " + accID;
                message += '\n' + "الاسم: " + accName;
            }

            // The smsto scheme with the package set to WhatsApp opens a chat with that number, and
            // EXTRA_TEXT pre-fills the message.
            Uri uri = Uri.parse("smsto:" + toNumber);
            Intent waIntent = new Intent(Intent.ACTION_SENDTO, uri);
            waIntent.setPackage("com.whatsapp");
            waIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(waIntent, "مراسلة الإدارة في " + getResources().getString(R.string.app_name)));

        } catch (Exception e) {
            Toast.makeText(this, "تطبيق واتس اب ليس مثبت في جهازك!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // If any permission is still missing, the alert is shown and the activity finishes at
        // once, before any view or request is set up.
        if (this.checkPermissions() == false) {
            AppUtils.showAlert(this, "يجب اتاحة الصلاحيات للتطبيق!", "من فضلك قم باتاحة الصلاحيات المطلوبة للتطبيق، من ثم قم باعادة فتح التطبيق مجدداً بعد اتاحة الصلاحيات!");
            finish();
            return;
        }

        // Everything after the permission check sits in one try with an empty catch, so an
        // exception at any step skips the rest of the setup without a message.
        try {

            // initViews must come first: it creates dataStore and the status view that the places
            // response writes to.
            initViews();
            loadPlaces();

            adsWidget = (TextView) findViewById(R.id.adswidget);
            adsWidget.setSelected(true);

            appContext = this;
            // Get the isclose status from intent.
            Bundle bundle = getIntent().getExtras();
            Boolean ret = false;
            if (bundle != null) {
                // There is a value
                if (bundle.containsKey("isclose")) {
                    String isclose = (String) bundle.get("isclose");
                    // An isclose extra equal to "okis" ends the activity before login checks or
                    // any other setup.
                    if (isclose.equals("okis")) {
                        finish();
                        ret = true;
                    }
                }
            }
            if (ret) {
                return;
            }

            // A logged-out user is sent to LoginActivity and the rest of setup is skipped. When
            // the app was opened from the launcher, StartActivity is started as well.
            if (!AppUtils.isLoggedIn(this)) {
                Intent loginIntent = new Intent();

                loginIntent.setClass(this, LoginActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                startActivity(loginIntent);
                if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) startActivity(new Intent(this, StartActivity.class));
                return;
            }

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // versionCode feeds the numberversion parameter that loadData sends.
                versionNumber = String.valueOf(pInfo.versionCode);
            } catch (Exception e) {
            }
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            // syncState makes the toolbar's drawer icon match the drawer's current state.
            toggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            View headerView = navigationView.getHeaderView(0);

            clientImage = (ImageView) headerView.findViewById(R.id.imgclient);
            clientNameView = (TextView) headerView.findViewById(R.id.lbltoDisplayNameClient);
            navigationView.setNavigationItemSelectedListener(this);
            String is_mgnr = AppUtils.getClientInfo(this).get("ismngr");
            // Only the value "1" reveals the clients item; any other value leaves the menu's
            // default visibility.
            if (is_mgnr.equals("1")) {
                navigationView.getMenu().findItem(R.id.nav_clients).setVisible(true);
            }

            // The title shows the account number from the stored client info.
            this.setTitle("الخدمات رقم الحساب: " + AppUtils.getClientInfo(this).get("client_id"));
            // These loads run with isServer at "0", so isserver goes out as "0", except for
            // loadAds, which always sends "1".
            loadOpsGroups();
            this.loadAds(this);
            // the periodic check for ready operations, messages and notes (AlarmReceiver), every minute
            ((android.app.AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    60000, android.app.PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0));
            // The service is started on every full setup.
            startService(new Intent(this, galnotia.yemoney.settings.OnClearFromRecentService.class));
            // an ended session (logged out on every device) sends the user to log in again
            HashMap<String, String> sessionParams = new HashMap<String, String>();
            sessionParams.put("isserver", "1");
            new ServerRequestTask(this, sessionParams, null, null, "getsession").execute(AppUtils.makePair("android/getSession", "POST"));
            // Only launcher starts open the start screen, and they ask for the passcode when
            // ispass_code is "1".
            if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
                startActivity(new Intent(this, StartActivity.class));
                if (AppUtils.getValue(this, "ispass_code").equals("1")) askPasscode();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Offer fingerprint login when the intent carries the stored credentials
                final Bundle fingerBundle = getIntent().getExtras();
                if (fingerBundle != null && fingerBundle.containsKey("un") && fingerBundle.containsKey("up")) {
                    // Only when the isfinger option has not been set yet
                    String isFinger = AppUtils.getValue(MainActivity.this, "isfinger");
                    if (isFinger.equals("")) {
                        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

                        //FINGER SENSOR ENABLES AND ADDED AND AUTHORIZED
                        if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                                && fingerprintManager.hasEnrolledFingerprints() && keyguardManager.isKeyguardSecure()) {

                            // Each change to the toggle is saved at once, with no confirm step.
                            final Dialog dialog = new Dialog(this);
                            dialog.setContentView(R.layout.conf_finger_layout);

                            ToggleButton useFinger = (ToggleButton) dialog.findViewById(R.id.btnswitchfinger);
                            useFinger.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String isFingerOption;
                                    // Switching on stores isfinger "1", the user name from the
                                    // intent and the password after encryptWithFingerKey.
                                    if (((ToggleButton) v).isChecked()) {
                                        isFingerOption = "1";
                                        AppUtils.saveValue(MainActivity.this, "isfinger", isFingerOption);

                                        //GET USER AND PASSWORD
                                        String unFinger = fingerBundle.getString("un");
                                        String upFinger = fingerBundle.getString("up");

                                        AppUtils.saveValue(MainActivity.this, "un", unFinger);
                                        AppUtils.saveValue(MainActivity.this, "up", AppUtils.encryptWithFingerKey(upFinger, MainActivity.this));
                                    } else {
                                        // Switching off stores "0" and blanks both saved
                                        // credentials. Either choice makes isfinger non-empty, so
                                        // this dialog is not offered again.
                                        isFingerOption = "0";

                                        AppUtils.saveValue(MainActivity.this, "isfinger", isFingerOption);

                                        AppUtils.saveValue(MainActivity.this, "un", "");
                                        AppUtils.saveValue(MainActivity.this, "up", "");
                                    }
                                }
                            });
                            dialog.show();
                        }

                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // The app passcode that Settings turns on, asked when the app is opened from the launcher
    private void askPasscode() {
        final Dialog passcodeDialog = new Dialog(this);
        passcodeDialog.setContentView(R.layout.dialog_layout_passcode);
        passcodeDialog.setTitle("الرمز السري");
        // The dialog cannot be closed with back or an outside tap, so the only ways out are a
        // correct code or cancel.
        passcodeDialog.setCancelable(false);
        final TextView txtResult = (TextView) passcodeDialog.findViewById(R.id.txtlblres);

        passcodeDialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passcodeDialog.cancel();
                // finishAffinity closes this activity and those below it in the task, leaving the
                // app.
                finishAffinity();
            }
        });
        passcodeDialog.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pass = ((EditText) passcodeDialog.findViewById(R.id.passcode)).getText().toString();
                // Exactly six characters are required before any comparison. For example, "12345"
                // gets the length alert, while "123456" is compared with the stored pass_code and
                // closes the dialog only on a match.
                if (pass.length() != 6)
                    AppUtils.showAlert(MainActivity.this, "", "الرمز السري يجب ان يكون ستة ارقام!");
                else if (pass.equals(AppUtils.getValue(MainActivity.this, "pass_code")))
                    passcodeDialog.cancel();
                else
                    txtResult.setText("الرمز السري غير صحيح! اذا نسيت الرمز السري قم بمسح التطبيق وتثبيته من جديد! أو مسح بيانات التطبيق");
            }
        });
        passcodeDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Besides inflating the menu, this fills the drawer header with the client's name, id and
        // picture. Any exception is swallowed and the menu is still shown.
        try {

            String clientName = "";
            String clientID = "";

            clientInfo = AppUtils.getClientInfo(this);
            // A missing or empty name or id leaves that part blank in the header greeting.
            if (clientInfo.containsKey("client_name") && clientInfo.get("client_name") != null && !clientInfo.get("client_name").equals("") && clientInfo.get("client_name") != null)
                clientName = clientInfo.get("client_name").toString();
            if (clientInfo.containsKey("client_id") && clientInfo.get("client_id") != null && !clientInfo.get("client_id").equals("") && clientInfo.get("client_id") != null)
                clientID = clientInfo.get("client_id").toString();
            if (clientNameView != null)
                clientNameView.setText("مرحباً " + clientName + " الرقم:" + clientID);

            String imageFile = "";
            if (clientInfo.containsKey("path_img") && clientInfo.get("path_img") != null && !clientInfo.get("path_img").equals("")) {
                String path_img = clientInfo.get("path_img");
                String[] pathArrays = path_img.split("@");
                for (String p : pathArrays) {
                    if (!p.equals("") && imageFile.equals("")) {
                        imageFile = p;
                        break;
                    }
                }
                // When every part is empty, no image is loaded here and the logo is not set
                // either.
                if (!imageFile.equals("")) {
                    String fullPath = AppUtils.serverUrl + imageFile;
                    if (clientImage != null)
                        imageLoader.displayImage(fullPath, clientImage);
                }
            } else {
                // With no path_img at all, the header shows the app logo.
                if (clientImage != null)
                    clientImage.setImageResource(R.drawable.logo);
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set here and cleared in onStop, so the flag follows visibility rather than creation.
        isForeground = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isForeground = false;
    }

    /**
     * Requests these units for the signed-in client with tag getwhy on the thread pool; onResponse
     * caches them through setWhyUnits.
     */
    public void loadWhyUnits() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", isServer);
        isServer = "0";
        params.put("dorefresh", "yes");
        params.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
        params.put("key", AppUtils.secretKey);

        String[] urls = AppUtils.makePair("android/getWhyUnits", "POST");
        ServerRequestTask t = new ServerRequestTask(this, params, null, null, "getwhy");
        t.listener = this;
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Keeps the rows for findValue even when the list is empty, but rebuilds the arrays and the
     * grid adapter only for a non-empty list. After an empty response the old grid stays on screen
     * while findValue sees no rows, so a tap there gets "0" and opens ServiceActivity.
     */
    public void setGroups(ArrayList<HashMap<String, String>> groups) {
        this.groupList = groups;
        if (groups.size() > 0) {
            if (groups.size() > 0 && this.lastParams != null && this.lastParams[0].equals("0")) {
                dataStore.replaceRows(dataStore.groupsAction, groups);
                dataStore.close();
            }
            int i = 0;
            groupNames = new String[groups.size()];
            groupIdValues = new String[groups.size()];
            groupIds = new String[groups.size()];
            groupColors = new String[groups.size()];
            groupIcons = new String[groups.size()];
            backColors = new String[groups.size()];

            // The arrays are filled in list order, so the click handler can index them with the
            // grid position.
            for (HashMap<String, String> row : groups) {
                groupNames[i] = (row.get("group_name"));
                groupIdValues[i] = (row.get("id"));
                groupIds[i] = (row.get("group_ids"));
                groupColors[i] = (row.get("group_color"));
                groupIcons[i] = (row.get("group_icon"));
                backColors[i] = (row.get("back_color"));

                i++;
            }

            // The adapter gets both the parallel arrays and the full rows, so cells can show more
            // fields than the arrays carry.
            NoteAdapter adapter = new NoteAdapter(this,
                    R.layout.item_group_new, groupNames,
                    groupColors, groupIcons, backColors, groups);
            groupGrid.setAdapter(adapter);
        }
    }

    /**
     * Requests the Wi-Fi network list with tag getnetworks; onResponse caches it through
     * setNetworks.
     */
    public void loadWifiNetworks() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", isServer);
        isServer = "0";
        params.put("dorefresh", "yes");

        String[] urls = AppUtils.makePair("android/getWifiNetworks", "POST");
        ServerRequestTask t = new ServerRequestTask(this, params, null, null, "getnetworks");
        t.listener = this;
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    public void loadWifiUnits() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", isServer);
        isServer = "0";
        params.put("dorefresh", "yes");
        // An empty wifinetwork asks for the units without naming one network.
        params.put("wifinetwork", "");

        String[] urls = AppUtils.makePair("android/getWifiUnits", "POST");
        ServerRequestTask t = new ServerRequestTask(this, params, null, null, "getwifiunits");
        t.listener = this;
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    //refresh current data
    public void refreshMyData(View view) {
        // Reloads only the groups, places and ads, setting the flag before each. The View
        // parameter lets a layout onClick call this, and the refresh button passes null.
        isServer = "1";
        loadOpsGroups();
        isServer = "1";
        loadPlaces();
        isServer = "1";
        this.loadAds(this);
    }

    /**
     * Requests the currency list with tag getcurrency; onResponse caches it through setCurrency.
     */
    public void loadCurrency() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", isServer);
        isServer = "0";
        params.put("dorefresh", "yes");

        String[] urls = AppUtils.makePair("android/getCurrency", "POST");
        ServerRequestTask t = new ServerRequestTask(this, params, null, null, "getcurrency");
        t.listener = this;
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Requests the transport list with tag gettransport; onResponse caches it through
     * setTransport.
     */
    public void loadTransport() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", isServer);
        isServer = "0";
        params.put("dorefresh", "yes");

        String[] urls = AppUtils.makePair("android/getTransport", "POST");
        ServerRequestTask t = new ServerRequestTask(this, params, null, null, "gettransport");
        t.listener = this;
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Sends no isserver and leaves the flag as it was. dorefresh is put into the same map object
     * after the task is built, just before it starts.
     */
    public void loadTransfers() {
        HashMap<String, String> params = new HashMap<String, String>();

        String[] urls = AppUtils.makePair("android/getTransfers", "POST");
        ServerRequestTask t = new ServerRequestTask(this, params, null, null, "gettransfers");
        t.listener = this;
        params.put("dorefresh", "yes");
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    //getCity
    public void loadCity() {
        // onResponse hands the rows from this request to both setCities and setCityDetails.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", isServer);
        isServer = "0";
        params.put("dorefresh", "yes");

        String[] urls = AppUtils.makePair("android/getCity", "POST");
        ServerRequestTask t = new ServerRequestTask(this, params, null, null, "getcity");
        t.listener = this;
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Requests the MTN units for the signed-in client with tag getmtn. dorefresh is added to the
     * map after the task is built, just before it starts.
     */
    public void loadMtnUnits() {
        HashMap<String, String> params0 = new HashMap<String, String>();
        params0.put("isserver", isServer);
        isServer = "0";
        params0.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
        params0.put("key", AppUtils.secretKey);

        String[] urls = AppUtils.makePair("android/getMtnUnits", "POST");
        ServerRequestTask t = new ServerRequestTask(this, params0, null, null, "getmtn");
        t.listener = this;
        params0.put("dorefresh", "yes");
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Requests the MTN offers for the signed-in client with tag getmtnoffers; onResponse caches
     * them through setMtnOffers.
     */
    public void loadMtnOffers() {
        HashMap<String, String> params0 = new HashMap<String, String>();
        params0.put("isserver", isServer);
        isServer = "0";
        params0.put("dorefresh", "yes");
        params0.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
        params0.put("key", AppUtils.secretKey);

        String[] urls = AppUtils.makePair("android/getMtnOffers", "POST");
        ServerRequestTask t = new ServerRequestTask(this, params0, null, null, "getmtnoffers");
        t.listener = this;
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Requests these units for the signed-in client with tag getsaba on the thread pool;
     * onResponse caches them through setSabaUnits.
     */
    public void loadSabaUnits() {
        HashMap<String, String> params1 = new HashMap<>();
        params1.put("isserver", isServer);
        isServer = "0";
        params1.put("dorefresh", "yes");
        params1.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
        params1.put("key", AppUtils.secretKey);

        String[] urls = AppUtils.makePair("android/getSabaUnits", "POST");

        ServerRequestTask t = new ServerRequestTask(this, params1, null, null, "getsaba");
        t.listener = this;
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Requests the mobile units for the signed-in client with tag getmobile on the thread pool;
     * onResponse caches them through setMobileUnits.
     */
    public void loadMobileUnits() {
        HashMap<String, String> params0 = new HashMap<String, String>();
        params0.put("isserver", isServer);
        isServer = "0";
        params0.put("dorefresh", "yes");
        params0.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
        params0.put("key", AppUtils.secretKey);

        String[] urls = AppUtils.makePair("android/getMobileUnits", "POST");
        ServerRequestTask t = new ServerRequestTask(this, params0, null, null, "getmobile");
        t.listener = this;
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }
}
