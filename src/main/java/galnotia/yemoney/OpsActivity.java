/*
 * Shows a paged list of operation records fetched from a server, with a filter dialog, a client
 * picker popup shown to managers, and per-row status checks. Requests built here go through
 * ServerRequestTask with this activity as listener, and onResponse branches on the action string
 * ("load", "loadmore", "getopsmain", "getmeclients", "deleteitem", "checkstatus"). Paging is
 * driven by the static lastId: when it is empty a response replaces the list through showItems,
 * otherwise rows are added through appendItems, and afterwards it holds the last row's opitem_id.
 * Filters live in static strings that readFilters fills from the dialog, loadData sends and
 * restoreFilterSelection writes back into a new dialog.
 */
package galnotia.yemoney;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import galnotia.yemoney.images.ImageLoader;
import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.OperationAdapter;
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.network.ScrollListener;
import galnotia.yemoney.network.ServerRequestTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResponseListener so each ServerRequestTask started here reports back through
 * onResponse with the action it was created with.
 */
public class OpsActivity extends AppCompatActivity implements ResponseListener {
    /**
     * The view tapped in checkStatus, kept so a confirmed status can hide it when the reply
     * arrives.
     */
    public View clickedView;
    private EditText searchInput;
    private LinearLayout managerLayout;
    private EditText clientsField;
    /**
     * Static filter values survive across instances of the activity; an empty string means the
     * filter is not applied.
     */
    public static String operationId = "";
    public static  String activeFilter = "";
    public static String seenFilter = "";
    public static  String typeFilter = "";
    private LocalDatabase localDb;
    private PopupWindow popupWindow;
    private View popupView;
    private LinearLayout popupList;
    private EditText clientSearchInput;
    public static TextView labelDate;
    public static String numberVersion = "0";
    public static String dateFrom = "";
    public static String dateTo = "";
    /**
     * Adapter position, as a string, of the row awaiting deletion; removeAdapterItem parses it
     * when a "deleteitem" reply succeeds.
     */
    public static String pendingDeleteId = "";
    public static ListView listMain;
    public static SwipeRefreshLayout swipeRefresh;

    /**
     * Same list object handed to the adapter in showItems; appendItems adds later pages to it
     * before notifying the adapter.
     */
    public static ArrayList<HashMap<String, String>> itemsData;
    public ImageLoader imageLoader;
    /**
     * Paging cursor sent as "lastid": empty asks for the first page, otherwise the opitem_id of
     * the last row already shown.
     */
    public static String lastId = "";
    /**
     * Extra params of the latest response; when element 0 is "0", loaded rows and operations are
     * written to the local database.
     */
    private String[] responseHeaders;
    public String errorMessage = "";
    public String successFlag = "";
    /**
     * Value sent as "isserver" by loadData and loadOps.
     */
    private String isServer = "1";
    public static TextView errorText;
    public static TextView runBackText;
    public static TextView loadMoreText;
    /**
     * Client id chosen in the client popup, sent as "childid"; it is cleared when the clients
     * field is emptied.
     */
    private String childId = "";
    private String searchText = "";


    public Spinner opsSpinner;
    public Spinner activeSpinner;
    public Spinner seenSpinner;
    public Spinner typeSpinner;

    public static OperationAdapter adapter;
    /**
     * Parallel arrays for the operations spinner: index 0 is the placeholder whose id is "no", and
     * opIds[i] belongs to opsNames[i].
     */
    public String[] opsNames;
    public String[] opIds;
    public static TextView loaderSearchText;

    public String[] activeValues;
    public String[] activeLabels;
    public String[] seenValues;
    public String[] seenLabels;
    public String[] typeValues;
    public String[] typeLabels;
    public EditText dateFromInput;
    public EditText dateToInput;
    public Button searchButton;
    public Button cancelButton;
    public Dialog searchDialog;
    public EditText searchTextInput;

    /**
     * Removes the row at the given position from the static adapter and redraws; a non-numeric
     * index makes parseInt throw NumberFormatException.
     */
    public static void removeAdapterItem(Context context, String index) {
        int position = Integer.parseInt(index);
        adapter.remove(adapter.getItem(position));
        adapter.notifyDataSetChanged();
    }

    public static boolean reloadOnReturn = false;

    /**
     * Runtime simple class name, so a subclass reports its own name; onResponse uses it to choose
     * what a successful delete does.
     */
    private String getScreenName() {
        return getClass().getSimpleName();
    }


    /**
     * Adds a further page to the current list, caches it under the same header rule as showItems,
     * and installs a fresh scroll listener whose onScroll asks for the next page.
     */
    public void appendItems(Context context, ArrayList<HashMap<String, String>> items) {
        if (items.size() > 0) {
            // cache the rows in the local database
            if (responseHeaders != null && responseHeaders[0].equals("0")) {
                localDb.replaceRows(localDb.tableDataOpsAction, items);
                localDb.close();
            }

            errorText.setVisibility(View.GONE);
        }
        itemsData.addAll(items);
        adapter.notifyDataSetChanged();

        // The listener captures context so every later page request is made with the same context.
        listMain.setOnScrollListener(new ScrollListener() {

            @Override
            public void onScroll(int firstVisible, int visibleCount) {
                loadData(context, "loadmore");
            }

        });
    }

    /**
     * Runs a client search for the popup; earlier suggestion rows are removed first and the reply
     * is rendered by showClientSuggestions.
     */
    public void searchClients(String text) {
        // remove old views
        int count = popupList.getChildCount();
        // Walks children from last to first so removing one does not shift the indices still to
        // visit, and keeps the first three children.
        for (int i = count - 1; i >= 0; i--) {
            View v = popupList.getChildAt(i);
            if (i > 2) {
                popupList.removeView(v);
            }
        }

        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("txtsearch", text);
        String action = "getmeclients";

        String[] keys = AppUtils.makePair("android/getMeClients", "POST");
        ServerRequestTask task = new ServerRequestTask(OpsActivity.this, postData, null, null,
                action);
        task.listener = this;
        task.execute(keys);
    }

    @Override
    public void onResponse(String result,
                           String action, String... params) {

        // Stored before parsing so showItems, appendItems and fillOpsSpinner see the headers of
        // this very response.
        responseHeaders = params;
        try {
            JSONObject jsonResponse = new JSONObject(result);
            // getString throws when "success" or "error" is missing; the catch below then sets a
            // generic error message.
            String isSuccess = jsonResponse.getString("success");
            String errorResponse = jsonResponse.getString("error");
            successFlag = isSuccess + "";
            errorMessage = errorResponse + "";

            // A reply is processed only when success is non-empty and error is empty; otherwise
            // control falls through to the error block.
            if (successFlag.equals("") || !errorMessage.equals("")) {
            } else {

                if (action.equals("getmeclients")) {
                    JSONArray jsonArray = jsonResponse.getJSONArray("data");
                    ArrayList<LinkedHashMap<String, String>> clients = new ArrayList<LinkedHashMap<String, String>>();

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonTemp = jsonArray.getJSONObject(i);
                        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

                        // Copies every key of the client object as a string, in the order keys()
                        // returns them.
                        Iterator<String> keyIterator = jsonTemp.keys();
                        String key;
                        while (keyIterator.hasNext()) {
                            key = keyIterator.next();
                            try {
                                Object value = jsonTemp.get(key);
                                map.put(key, value.toString());
                            } catch (JSONException ex) {
                            }

                        }
                        clients.add(map);
                    }

                    showClientSuggestions(clients);

                }


                if (action.equals("getopsmain")) {
                    JSONArray jsonArray = jsonResponse.getJSONArray("data");
                    ArrayList<HashMap<String, String>> ops = new ArrayList<HashMap<String, String>>();

                    // Placeholder entry at index 0 with id "no", so spinner position 0 means no
                    // operation chosen; fillOpsSpinner leaves it out of the cache.
                    HashMap<String, String> tempOneOp = new HashMap<String, String>();
                    tempOneOp.put("op_name", "اختر نوع العملية");
                    tempOneOp.put("op_id", "no");
                    ops.add(tempOneOp);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        HashMap<String, String> operationData = new HashMap<String, String>();
                        JSONObject jsonTemp = null;
                        jsonTemp = jsonArray.getJSONObject(i);
                        String name = jsonTemp.getString("operation_name");
                        String id = jsonTemp.getString("operation_id");

                        operationData.put("op_name", name);
                        operationData.put("op_id", id);
                        operationData.put("operation_name", name);
                        operationData.put("operation_id", id);
                        ops.add(operationData);
                    }


                    fillOpsSpinner(this, ops);


                }


                if (action.equals("load") || action.equals("loadmore")) {
                    JSONArray jsonArray = jsonResponse.getJSONArray("data");
                    ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
                    // Starts at the current cursor so an empty page leaves lastId unchanged; for
                    // rows with opitem_id 41, 42, 43 the cursor ends as "43".
                    String temLastId = lastId;
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonTemp = jsonArray.getJSONObject(i);
                        HashMap<String, String> operationData = new HashMap<String, String>();
                        // A row without "opitem_id" throws here, so the whole page is dropped and
                        // the error path runs instead.
                        String itemId = jsonTemp.getString("opitem_id");

                        Iterator<String> keyIterator = jsonTemp.keys();
                        String key;
                        while (keyIterator.hasNext()) {
                            key = keyIterator.next();
                            try {
                                Object value = jsonTemp.get(key);
                                operationData.put(key, value.toString());
                            } catch (JSONException ex) {
                            }

                        }
                        data.add(operationData);

                        if (i == jsonArray.length() - 1) {
                            temLastId = itemId;
                        }
                    }

                    // The cursor is checked before it is moved, so an empty cursor means this
                    // reply is the first page and replaces the list.
                    if (lastId.equals("")) {
                        showItems(this, data);
                    } else {
                        appendItems(this, data);
                    }
                    // Updated only after the rows are shown, so the next scroll request sends the
                    // last id of this page.
                    lastId = temLastId;
                }

                if (action.equals("deleteitem")) {
                    Toast.makeText(this, successFlag + " ", Toast.LENGTH_LONG).show();

                    // check current screen
                    if (getScreenName().equals("DetailActivity")) {
                        // Only a DetailActivity instance closes itself, then either reloads the
                        // first page or opens a new OpsActivity.
                        finish();

                        if (reloadOnReturn) {
                            lastId = "";
                            loadData(this, "load");
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(OpsActivity.this, OpsActivity.class);
                            startActivity(intent);
                        }

                    }

                    if (getScreenName().equals("OpsActivity")) {
                      // On this screen the deleted row is removed locally at pendingDeleteId
                      // without asking the server for the list again.
                      removeAdapterItem(this, pendingDeleteId);
                    }

                }


                // The success text is shown as the status message; the row icon changes only when
                // the reply also carries "status".
                if (action.equals("checkstatus")) {
                    AppUtils.showAlert(this, "حالة العملية وجاهزيتها", successFlag);

                    if (jsonResponse.has("status")) {
                        // get returns the raw JSON value, so this is true only when the server
                        // sends the string "1", not a numeric 1.
                        if (jsonResponse.get("status").equals("1")) {

                            // get the id of current element
                            String idofCurrent = jsonResponse.get("opid").toString();
                            RelativeLayout item = (RelativeLayout) findViewById(R.id.mainrelitems);
                            // The row's icon is found by the tag "txteventimgm_" plus the returned
                            // opid; if the container is absent the exception lands in the catch
                            // below.
                            TextView tvimg = (TextView) item.findViewWithTag("txteventimgm_" + idofCurrent);
                            if (tvimg != null) {
                                tvimg.setBackgroundResource(R.drawable.ic_true_done);
                                clickedView.setVisibility(View.GONE);
                            }

                        }

                    }

                }

            }
        } catch (Exception e) {
            // Any exception in the branches above, including UI work, replaces the server error
            // with this generic message.
            errorMessage = "خطأ! اثناء قراءة البيانات";

        }

        // Errors are shown for page loads, deletes and operation loads; client searches and status
        // checks fail with no message.
        if (!errorMessage.equals("")) {
            if (action.equals("load") || action.equals("loadmore")) {
                Toast.makeText(this, "" + errorMessage, Toast.LENGTH_SHORT).show();
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(errorMessage);
                if (action.equals("load")) {
                    // Only a failed first page clears the list and stops the refresh indicator, so
                    // pages already shown stay when a later page fails.
                    listMain.setAdapter(null);
                    swipeRefresh.setRefreshing(false);
                }

            }

            if (action.equals("deleteitem")) {
                Toast.makeText(this, errorMessage + " ", Toast.LENGTH_LONG).show();
            }
            if (action.equals("getopsmain")) {
                Toast.makeText(this, errorMessage + " ", Toast.LENGTH_LONG).show();
            }
        }

        // The dialog's loading text is hidden after an operations reply whether it succeeded or
        // not.
        if (action.equals("getopsmain")) {
            if (loaderSearchText != null) {
                loaderSearchText.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Adds one clickable row per client to the popup, labelled "client_id/name_f/name"; an empty
     * or null list shows a toast.
     */
    public void showClientSuggestions(ArrayList<LinkedHashMap<String, String>> clients) {

        if (clients != null && clients.size() > 0) {
            for (int i = 0; i < clients.size(); i++) {

                TextView text = new TextView(OpsActivity.this);
                final String label = clients.get(i).get("client_id") +
                        "/" + clients.get(i).get("name_f") +
                        "/" + clients.get(i).get("name");

                text.setText(label);
                text.setBackgroundResource(R.drawable.border_bootom_blue);
                text.setPadding(10, 25, 10, 25);


                final String clientId = clients.get(i).get("client_id");
                // Picking a client stores its id, shows the label in the clients field, closes the
                // popup and reloads from the first page filtered by that client.
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        childId = clientId;
                        clientsField.setText(label);
                        popupWindow.dismiss();
                        lastId = "";
                        loadData(OpsActivity.this, "load");
                    }
                });
                popupList.addView(text);
            }


        } else {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds the POST body from the cursor, the static filters, the picked client and the mobile
     * search box, and sends it to "android/getData" with the given action.
     */
    public void loadData(Context context,String action) {

        HashMap<String, String> postData = new HashMap<String, String>();

        postData.put("client_id", AppUtils.getClientInfo(context).get("client_id"));
        // Sends the cursor so the server returns rows after lastId; "load" callers reset it to
        // empty first.
        postData.put("lastid", lastId);
        postData.put("isactive", activeFilter);
        postData.put("isseen", seenFilter);
        postData.put("operation_id", operationId);
        postData.put("typeoperation", typeFilter);
        postData.put("key", AppUtils.secretKey);
        postData.put("numberversion", numberVersion);
        postData.put("datefrom", dateFrom);
        postData.put("dateto", dateTo);
        postData.put("txtsearch", searchText);
        postData.put("isserver", isServer);

        postData.put("childid", childId);

        // Read from the on-screen box at request time, so it is sent with every page, including
        // "loadmore".
        postData.put("txtmobile", searchInput.getText().toString());

        // A picked client always sends "isserver" as "1".
        if (!childId.equals("")) {
            postData.put("isserver", "1");
        }
        isServer = "1";

        postData.put("isopsdata", "");


        String[] keys = AppUtils.makePair("android/getData", "POST");
        ServerRequestTask task = new ServerRequestTask(context, postData, null, null,
                action);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            task.execute(keys);
        else task.execute(keys);
        task.listener = this;
    }

    /**
     * Replaces the list with a new OperationAdapter over the first page, caches the rows when
     * header 0 is "0", and installs the scroll listener that requests further pages.
     */
    public void showItems(Context context, ArrayList<HashMap<String, String>> items) {
        if (items.size() > 0) {
            // cache the rows in the local database
            if (responseHeaders != null && responseHeaders[0].equals("0")) {
                localDb.replaceRows(localDb.tableDataOpsAction, items);
                localDb.close();
            }
            errorText.setVisibility(View.GONE);
        }
        OperationAdapter adapterMain = new OperationAdapter(context, R.layout.item_data_gallery, items);
        // Later pages are added to this list by appendItems.
        itemsData = items;
        adapter = adapterMain;

        listMain.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Ends the pull-to-refresh indicator started by the swipe listener.
        swipeRefresh.setRefreshing(false);

        listMain.setOnScrollListener(new ScrollListener() {

            @Override
            public void onScroll(int firstVisibleItem, int visibleItemCount) {
                loadData(context, "loadmore");
            }

        });


    }

    /**
     * Shows a full-screen focusable popup with the given title; popupList is the container that
     * showClnts and showClientSuggestions fill, and popupWindow is replaced on each call.
     */
    public void showPopup(String title) {
        // inflate the layout of the popup window
        LayoutInflater inflater = getLayoutInflater();
        popupView = inflater.inflate(R.layout.layout_pop_window, null);

        popupList = (LinearLayout) popupView.findViewById(R.id.linlist);
        TextView titleText = (TextView) popupView.findViewById(R.id.lintitle);
        titleText.setText(title);
        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true;
        // Focusable so the popup takes key input, which the search box added by showClnts needs.
        popupWindow = new PopupWindow(popupView, width, height, focusable);

        // show the popup window
        popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        // the close button dismisses the popup window
        Button closeBtn = popupView.findViewById(R.id.btnclose);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }


    /**
     * Looks up the screen's views and wires their listeners; it must run after setContentView
     * because every lookup reads the inflated layout.
     */
    private void bindViews() {
        searchInput = (EditText) findViewById(R.id.inputsearch);
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String term = searchInput.getText().toString();
                // Each keystroke in the mobile box restarts from the first page so results never
                // mix old and new search terms.
                isServer = "1";
                lastId = "";
                loadData(OpsActivity.this,"load");
            }

        });

        managerLayout = findViewById(R.id.linmngr);
        clientsField = findViewById(R.id.fieldclnts);
        clientsField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the clients field clears the client filter but does not reload; the
                // next load goes out without "childid".
                if (clientsField.getText().toString().equals("")) {
                    childId = "";

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });

        labelDate = findViewById(R.id.label_date);
        localDb = new LocalDatabase(this);

        errorText = (TextView) findViewById(R.id.txt_main_error);
        runBackText = (TextView) findViewById(R.id.txtrunback);
        loadMoreText = (TextView) findViewById(R.id.txtloadmore);

        imageLoader = new ImageLoader(this);

        // Tapping the error text retries: a first-page load if nothing is shown yet, otherwise the
        // next page.
        errorText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (lastId.equals("")) {
                    loadData(OpsActivity.this, "load");
                } else {
                    loadData(OpsActivity.this, "loadmore");
                }
            }

        });

        listMain = (ListView) findViewById(R.id.list_main);
        swipeRefresh = findViewById(R.id.swiperefresh);
        // Pull-to-refresh resets the cursor so the reply replaces the whole list.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                lastId = "";
                isServer = "1";
                loadData(OpsActivity.this, "load");
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }


    /**
     * Sets up the screen, shows the manager section when allowed, loads the first page, and wires
     * the button that opens the filter dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ops);

        setTitle("بيانات العمليات");

        bindViews();

        HashMap<String, String> clientData = AppUtils.getClientInfo(this);
        // getClientInfo must contain "ismngr"; a missing key makes equals throw on null.
        if (clientData.get("ismngr").equals("1")) {
            managerLayout.setVisibility(View.VISIBLE);
        }


        // lastId is static and may hold a cursor from an earlier instance, so it is reset before
        // the first load.
        lastId = "";

        Bundle bn = getIntent().getExtras();
        if (bn != null) {

            if (bn.containsKey("isserver")) {
                isServer = "1";
            }
        }


        // The "dataisserver" flag is read once and then cleared.
        if (AppUtils.getValue(OpsActivity.this, "dataisserver").equals("1")) {
            isServer = "1";
            AppUtils.saveValue(OpsActivity.this, "dataisserver", "");
        }
        isServer = "1";

        loadData(OpsActivity.this,"load");


        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchDialog();
            }
        });

        AppUtils.setupSyncActionBar(this, "بيانات العمليات", "opsdata");

    }

    /**
     * Builds a new filter dialog each time, fills the spinners, reuses loaded operations or
     * requests them, and restores the current filters.
     */
    public void showSearchDialog() {

        searchDialog = new Dialog(this);
        searchDialog.setContentView(R.layout.custom_dialog);
        searchButton = searchDialog.findViewById(R.id.btnsearchmain);
        cancelButton = searchDialog.findViewById(R.id.btncancelmain);
        loaderSearchText = searchDialog.findViewById(R.id.txtloadersearch);

        opsSpinner = searchDialog.findViewById(R.id.spinopssearch);
        activeSpinner = searchDialog.findViewById(R.id.spinactivesearch);
        seenSpinner = searchDialog.findViewById(R.id.spinseensearch);
        typeSpinner = searchDialog.findViewById(R.id.spintypeoperation);

        dateFromInput = searchDialog.findViewById(R.id.datefrom);
        dateToInput = searchDialog.findViewById(R.id.dateto);
        searchTextInput = searchDialog.findViewById(R.id.txtsearch);


        setupFilterSpinners();


        // reuse the loaded operations, otherwise request them from the server

        if (opsNames != null) {
            // With operations loaded the spinner is filled at once; otherwise loadOps fills it and
            // restores the selection when the reply arrives.
            ArrayAdapter<String> opsAdapter = new ArrayAdapter<String>(OpsActivity.this, R.layout.support_simple_spinner_dropdown_item, opsNames);
            opsSpinner.setAdapter(opsAdapter);
            restoreFilterSelection();
        } else {
            loadOps();
        }
        // Cancel resets only the dialog widgets; the static filters keep their values until the
        // next search.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetFilters();
                searchDialog.dismiss();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // read values from spinners and assign them to variables

                if (opsNames != null && opsNames.length > 0) {
                    // Search runs only after the operations list has loaded, so readFilters can
                    // map the chosen operation to its id.
                    lastId = "";
                    readFilters();
                    loadData(OpsActivity.this,"load");
                    searchDialog.dismiss();
                } else {
                    Toast.makeText(OpsActivity.this, "لم يتم تحميل البيانات المطلوبة! الرجاء التأكد من الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
                }

            }
        });

        searchDialog.show();

    }

    /**
     * Defines value and label arrays that share indices; index 0 has an empty value, meaning the
     * filter is off.
     */
    public void setupFilterSpinners() {
        activeValues = new String[]{"", "0", "1"};
        activeLabels = new String[]{"اختر الجاهزية", "غير جاهز", "جاهز"};

        seenValues = new String[]{"", "0", "1"};
        seenLabels = new String[]{"اختر الحالة", "مقيد", "ملغي"};


        typeValues = new String[]{"", "1", "2"};
        typeLabels = new String[]{"اختر نوع الشريحة", "شريحة", "برمجة"};


        ArrayAdapter<String> activeLabelAdapter = new ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item, activeLabels);
        activeSpinner.setAdapter(activeLabelAdapter);


        ArrayAdapter<String> seenLabelAdapter = new ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item, seenLabels);
        seenSpinner.setAdapter(seenLabelAdapter);


        ArrayAdapter<String> typeLabelAdapter = new ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item, typeLabels);
        typeSpinner.setAdapter(typeLabelAdapter);
    }

    /**
     * Requests the operation types from "android/getOps"; the reply arrives in onResponse as
     * "getopsmain" and goes to fillOpsSpinner.
     */
    public void loadOps() {
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
        postData.put("isserver", isServer);

        String[] keys = AppUtils.makePair("android/getOps", "POST");
        ServerRequestTask task = new ServerRequestTask(OpsActivity.this, postData, null, null, "getopsmain");
        task.listener = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            task.execute(keys);
        else task.execute(keys);

    }

    /**
     * Turns the operation maps into parallel name and id arrays for the spinner and caches the
     * real operations when header 0 is "0".
     */
    public void fillOpsSpinner(Context context, ArrayList<HashMap<String, String>> ops) {

        // cache the operations without the placeholder entry
        if (ops.size() > 0 && responseHeaders != null && responseHeaders[0].equals("0")) {
            // subList(1, size) skips the placeholder, so only server operations are cached.
            localDb.replaceRows(localDb.opsMainAction, new ArrayList<HashMap<String, String>>(ops.subList(1, ops.size())));
            localDb.close();
        }

        String[] namesArray = new String[ops.size()];
        String[] idsArray = new String[ops.size()];


        int nameIndex = 0;
        int idIndex = 0;
        // Each map holds exactly one "op_name" and one "op_id", so both counters advance together
        // and names[i] stays matched with ids[i].
        for (int i = 0; i < ops.size(); i++) {
            for (Map.Entry<String, String> entry : ops.get(i).entrySet()) {

                String value = entry.getValue();
                String key = entry.getKey();


                if (key.equals("op_name")) {
                    namesArray[nameIndex] = value;
                    nameIndex++;
                }
                if (key.equals("op_id")) {
                    idsArray[idIndex] = value;
                    idIndex++;
                }
            }
        }

        // The arrays are stored only while a dialog spinner exists, so a reply that arrives before
        // any dialog was opened leaves opsNames null.
        if (opsSpinner != null) {
            // Initializing an ArrayAdapter
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, namesArray);
            opsSpinner.setAdapter(adapter);

            opsNames = namesArray;
            opIds = idsArray;

            restoreFilterSelection();

        }

    }

    /**
     * Asks for confirmation, then sends the view's tag as "idtocheck" to "android/checkStatus";
     * the view is kept so onResponse can hide it.
     */
    public void checkStatus(View v) {
        clickedView = v;
        // The view must carry a tag; a null tag throws here.
        final String tag = v.getTag().toString();

        new AlertDialog.Builder(OpsActivity.this)
                .setTitle("فحص جاهزية العملية")
                .setMessage("هل ترغب في التاكد من حالة العملية وجاهزيتها؟")
                .setPositiveButton("موافق", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {


                        HashMap<String,String> teleData = new HashMap<>();
                        teleData.put("idtocheck",tag);

                        String action =  "checkstatus";
                        String[] keys =  AppUtils.makePair("android/checkStatus","POST");

                        ServerRequestTask task = new ServerRequestTask(OpsActivity.this,teleData,null,null,action);
                        task.listener = OpsActivity.this;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
                            task.execute(keys);
                        }else  task.execute(keys);

                    }})
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    /**
     * Moves each dialog widget back to the stored filters by finding the stored value in its value
     * array.
     */
    public void restoreFilterSelection() {
        if (!operationId.equals("")) {
            // Requires opIds to be loaded whenever an operation filter is set; for activeFilter
            // "1" the index found is 2.
            int opsIndex = Arrays.asList(opIds).indexOf(operationId);
            opsSpinner.setSelection(opsIndex);
        }
        if (!activeFilter.equals("")) {
            int activeIndex = Arrays.asList(activeValues).indexOf(activeFilter);
            activeSpinner.setSelection(activeIndex);
        }
        if (!seenFilter.equals("")) {
            int seenIndex = Arrays.asList(seenValues).indexOf(seenFilter);
            seenSpinner.setSelection(seenIndex);
        }
        if (!typeFilter.equals("")) {
            int typeIndex = Arrays.asList(typeValues).indexOf(typeFilter);
            typeSpinner.setSelection(typeIndex);
        }

        dateFromInput.setText(dateFrom);
        dateToInput.setText(dateTo);
        searchTextInput.setText(searchText);
    }

    /**
     * Reloads the first page and then the operation types.
     */
    public void refreshMyData() {
        isServer = "1";
        lastId = "";
        loadData(this, "load");
        isServer = "1";
        loadOps();
    }

    /**
     * Returns every dialog widget to its placeholder or empty state without touching the stored
     * filters.
     */
    public void resetFilters() {
        opsSpinner.setSelection(0);
        activeSpinner.setSelection(0);
        seenSpinner.setSelection(0);
        typeSpinner.setSelection(0);
        dateFromInput.setText("");
        dateToInput.setText("");
        searchTextInput.setText("");
    }

    /**
     * Copies the dialog's current choices into the static filters that loadData sends.
     */
    public void readFilters() {
        operationId = AppUtils.mapValue(opsSpinner.getSelectedItem().toString(), opsNames, opIds);
        activeFilter = AppUtils.mapValue(activeSpinner.getSelectedItem().toString(), activeLabels, activeValues);
        seenFilter = AppUtils.mapValue(seenSpinner.getSelectedItem().toString(), seenLabels, seenValues);
        typeFilter = AppUtils.mapValue(typeSpinner.getSelectedItem().toString(), typeLabels, typeValues);

        dateFrom = dateFromInput.getText().toString();
        dateTo = dateToInput.getText().toString();
        searchText = searchTextInput.getText().toString();
    }

    /**
     * Opens a date picker starting on today and writes the picked date into the tapped EditText as
     * year-month-day.
     */
    public void selectDate(View v) {

        final EditText editText = (EditText) v;
        Calendar cldr = Calendar.getInstance();

        int day = cldr.get(Calendar.DAY_OF_MONTH);
        int month = cldr.get(Calendar.MONTH);
        int year = cldr.get(Calendar.YEAR);

        // date picker dialog
        DatePickerDialog picker = new DatePickerDialog(OpsActivity.this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // DatePicker months start at 0, so 1 is added; month 2 becomes 3 and is padded to
                // "03", and day 7 to "07".
                monthOfYear = monthOfYear + 1;

                String month = monthOfYear + "";
                String day = dayOfMonth + "";
                if (monthOfYear < 10) {
                    month = "0" + monthOfYear;
                }
                if (dayOfMonth < 10) {
                    day = "0" + dayOfMonth;
                }

                editText.setText(year + "-" + month + "-" + day);

            }
        }, year, month, day);
        picker.show();

    }

    /**
     * Opens the client popup with a search box; each edit runs a new search, and an empty search
     * runs right away to fill the list.
     */
    public void showClnts(View v) {
        showPopup("النقاط والفروع");
        clientSearchInput = new EditText(OpsActivity.this);
        clientSearchInput.setPadding(50, 50, 50, 50);
        clientSearchInput.setHint("بحث في الاسم/ الاسم التجاري/ الموبايل");
        // Added after the popup layout's own children, so it is among the first three children
        // that searchClients keeps.
        popupList.addView(clientSearchInput);

        clientSearchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String term = clientSearchInput.getText().toString();
                searchClients(term);
            }

        });

        // The first search uses an empty term so the popup opens with results before anything is
        // typed.
        searchClients("");
    }
}
