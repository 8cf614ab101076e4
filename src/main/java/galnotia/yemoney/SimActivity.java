/*
 * Runs an Android screen for SIM numbers with three tabs: an add form, a per-package summary
 * (bagat) and a checkable number list (argam). Each action builds a parameter map and sends a POST
 * through ServerRequestTask, tagged with an origin string, with this activity as listener.
 * onResponse then routes the reply by that tag: it stores the parsed rows and rebuilds the
 * matching view. selectedClientId and statusFilter are shared state read by loadBagat, loadArgam
 * and delSims, and the client popup and the status check boxes change them. initViews must run
 * before any handler, because it binds every view field the handlers use.
 */
package galnotia.yemoney;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.network.ServerRequestTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request in this class sets task.listener to this instance, so all server replies come back
 * through onResponse, told apart only by their origin string.
 */
public class SimActivity extends AppCompatActivity implements ResponseListener {

    private LocalDatabase helper;
    /**
     * Rows from the last getsimbagat reply; null until then. changetab reloads only while this is
     * null or empty.
     */
    private ArrayList<HashMap<String, String>> bagatData;
    /**
     * Rows from the last getsimargam reply, replaced on each reload. changetab checks it the same
     * way as bagatData.
     */
    private ArrayList<HashMap<String, String>> argamData;
    private String[] taskParams;
    /**
     * A new popup view and its list container are created on each showPopup call. showClnts puts
     * the search field into clientsList, and showClients appends result rows after it.
     */
    private View popupView;
    private LinearLayout clientsList;
    private PopupWindow popupWindow;
    private EditText clientSearch;

    /**
     * Status filter boxes. checkAllChksn and checkAllChksy keep at most one of them checked.
     */
    private CheckBox checkNo;
    private CheckBox checkYes;

    /**
     * Inflates a fresh layout on each call and overwrites the popup fields, so later calls to
     * showClients and popupWindow.dismiss act on the newest popup. The window fills the screen, is
     * focusable, and is centred over the content root.
     */
    public void showPopup(String title) {
        popupView = getLayoutInflater().inflate(R.layout.layout_pop_window, null);
        clientsList = popupView.findViewById(R.id.linlist);

        TextView titleField = popupView.findViewById(R.id.lintitle);
        titleField.setText(title);

        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

        Button closeButton = popupView.findViewById(R.id.btnclose);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * The reply must be a JSON object with both "success" and "error" string keys. If either key
     * is missing, or the text is not JSON, the catch below replaces the message with a generic
     * read error. The origin checks are independent ifs, and exactly one tag is expected per
     * reply.
     */
    @Override
    public void onResponse(String response, String origin, String... taskParams) {
        this.taskParams = taskParams;
        String errorMsg = "";

        try {
            JSONObject jsonObj = new JSONObject(response);
            String msgSuccess = jsonObj.getString("success");
            errorMsg = jsonObj.getString("error");

            // Rows are handled only when success is non-empty and error is empty. A non-empty
            // server error skips all handling and ends up in the toast at the bottom.
            if (!msgSuccess.equals("") && errorMsg.equals("")) {
                if (origin.equals("getsimbagat")) {
                    bagatData = AppUtils.parseDataArray(jsonObj);
                    showBagat();
                }

                if (origin.equals("getsimargam")) {
                    argamData = AppUtils.parseDataArray(jsonObj);
                    showArgam();
                }

                // After a deletion the number list is reloaded with the current client and status
                // filter, so the removed rows disappear.
                if (origin.equals("delsimnums")) {
                    AppUtils.showAlert(this, "", msgSuccess);
                    loadArgam();
                }

                // Adding SIMs only shows the server message. The cached lists are not reloaded
                // here.
                if (origin.equals("addsim")) {
                    AppUtils.showAlert(this, "", msgSuccess);
                }

                // Client rows are built by hand into LinkedHashMaps so the key order of each JSON
                // object is kept. Every value goes through toString, so numbers become text. A
                // failure on one key is skipped, and the rest of that row is kept.
                if (origin.equals("getmeclients")) {
                    JSONArray jsonArr = jsonObj.getJSONArray("data");
                    ArrayList<LinkedHashMap<String, String>> clientsData = new ArrayList<>();

                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonData = jsonArr.getJSONObject(i);
                        LinkedHashMap<String, String> clientData = new LinkedHashMap<>();

                        for (Iterator<String> keys = jsonData.keys(); keys.hasNext(); ) {
                            String key = keys.next();

                            try {
                                clientData.put(key, jsonData.get(key).toString());
                            } catch (JSONException ex) {

                            }
                        }

                        clientsData.add(clientData);
                    }

                    showClients(clientsData);
                }
            }

        } catch (Exception e) {
            // Parse and key failures end here with a fixed message instead of the server's text.
            errorMsg = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }

        // One toast covers both a server error message and a local parse failure.
        if (!errorMsg.equals("")) {
            Toast.makeText(this, "" + errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    public void showClients(ArrayList<LinkedHashMap<String, String>> data) {
        int childCount = clientsList.getChildCount();

        // keep the first three children, drop the previous results (cleared as the answer comes, not as the search goes)
        for (int i = childCount - 1; i > 2; i--) {
            // The loop walks downward from the last index, so each removal never shifts a child
            // still to be visited. For example, with 8 children it removes indices 7, 6, 5, 4 and
            // 3, and keeps 0 to 2.
            View v = clientsList.getChildAt(i);
            clientsList.removeView(v);
        }

        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                final TextView tv = new TextView(this);
                // The label is client_id/name_f/name. A key missing from the row appears as "null"
                // in the concatenated text.
                final String tvText = data.get(i).get("client_id") + "/" + data.get(i).get("name_f") + "/" + data.get(i).get("name");
                tv.setText(tvText);
                tv.setBackgroundResource(R.drawable.border_bootom_blue);
                tv.setPadding(10, 25, 10, 25);

                // Copied into a final local so each row's listener captures its own id, not the
                // loop variable.
                final String clientId = data.get(i).get("client_id");
                tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The id is set before setText. clientField's watcher clears the id only
                        // when the text is empty, so the non-empty label keeps it. Then the popup
                        // closes and the numbers reload for this client.
                        selectedClientId = clientId;
                        clientField.setText(tvText);
                        popupWindow.dismiss();
                        loadArgam();
                    }
                });

                clientsList.addView(tv);
            }

        } else {
            // On an empty or null result the old rows have already been removed, so the list shows
            // no results.
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Validation rejects only the case where the SIM text, the from number and the to number are
     * all empty. Any one of them lets the request through, and a price is always required. Fields
     * left empty are sent as empty strings. The reply arrives with origin "addsim".
     */
    public void addSim(View view) {
        String frmNumStr = fromNumInput.getText().toString();
        String toNumStr = toNumInput.getText().toString();
        final String priceStr = priceInput.getText().toString();
        String txtSimStr = simTextInput.getText().toString();
        String childIdStr = childIdInput.getText().toString();

        if (txtSimStr.equals("") && frmNumStr.equals("") && toNumStr.equals("")) {
            AppUtils.showAlert(this, "", "البيانات المطلوبة غير صحيحة");
            return;
        }

        if (priceStr.equals("")) {
            AppUtils.showAlert(this, "", "سعر الشريحة مطلوب");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("frmsim", frmNumStr);
        params.put("tosim", toNumStr);
        params.put("txtsim", txtSimStr);
        params.put("childid", childIdStr);
        params.put("simprice", priceStr);

        String[] urlData = AppUtils.makePair("android/addSim", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "addsim");

        task.listener = this;
        task.execute(urlData);
    }

    /**
     * Each call sends its own request. Every reply that arrives calls showClients, which replaces
     * the rows shown before.
     */
    public void searchClients(String searchStr) {
        HashMap<String, String> params = new HashMap<>();
        params.put("txtsearch", searchStr);

        String[] urlData = AppUtils.makePair("android/getMeClients", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getmeclients");

        task.listener = this;
        task.execute(urlData);
    }

    /**
     * First every tab is reset to the base colour and every section is hidden. Then only the
     * clicked button, found by its tag ("add", "argam" or "bagat"), is highlighted and shown. Any
     * other tag leaves all three sections hidden.
     */
    public void changetab(View view) {
        addTab.setBackgroundColor(ContextCompat.getColor(SimActivity.this, R.color.colorBackMain));
        argamTab.setBackgroundColor(ContextCompat.getColor(SimActivity.this, R.color.colorBackMain));
        bagatTab.setBackgroundColor(ContextCompat.getColor(SimActivity.this, R.color.colorBackMain));
        addLayout.setVisibility(View.GONE);
        bagatLayout.setVisibility(View.GONE);
        argamLayout.setVisibility(View.GONE);

        Button tabSel = ((Button) view);
        currentTab = tabSel.getTag().toString();
        tabSel.setBackgroundColor(Color.parseColor("#a2bfca"));

        if (currentTab.equals("add")) {
            addLayout.setVisibility(View.VISIBLE);

        } else if (currentTab.equals("argam")) {
            argamLayout.setVisibility(View.VISIBLE);

            // A list is fetched only if nothing is cached, so switching back to a tab reuses the
            // rows it already has.
            if (argamData == null || argamData.size() <= 0) {
                loadArgam();
            }

        } else if (currentTab.equals("bagat")) {
            bagatLayout.setVisibility(View.VISIBLE);

            if (bagatData == null || bagatData.size() <= 0) {
                loadBagat();
            }

        }
    }

    /**
     * Sets every CheckBox found under argamList by AppUtils.getAllViews to the state of the
     * clicked box. These boxes are the per-row boxes that showArgam creates.
     */
    public void checkAllChks(View view) {
        CheckBox childs = (CheckBox) view;
        ArrayList<View> views = AppUtils.getAllViews(argamList);

        if (childs.isChecked()) {
            for (View v : views) {
                if (v instanceof CheckBox) {
                    CheckBox ch = (CheckBox) v;
                    ch.setChecked(true);
                }
            }

        } else {
            for (View v : views) {
                if (v instanceof CheckBox) {
                    CheckBox ch = (CheckBox) v;
                    ch.setChecked(false);
                }
            }
        }
    }

    /**
     * With this box checked the filter becomes "0", the other box is unchecked, and the list
     * reloads. With it unchecked the filter is cleared only if the other box is also off. Example:
     * check this box gives "0", then check the yes box gives "1", then uncheck the yes box gives
     * "" with one reload each time.
     */
    public void checkAllChksn(View view) {
        CheckBox childs = (CheckBox) view;

        if (childs.isChecked()) {
            statusFilter = "0";

            checkYes.setChecked(false);

            loadArgam();

        } else {
            if (!checkYes.isChecked()) {
                statusFilter = "";
                loadArgam();
            }
        }
    }

    /**
     * Mirror of checkAllChksn for status "1", which clears checkNo instead.
     */
    public void checkAllChksy(View view) {
        CheckBox childs = (CheckBox) view;

        if (childs.isChecked()) {
            statusFilter = "1";

            checkNo.setChecked(false);

            loadArgam();

        } else {
            if (!checkNo.isChecked()) {
                statusFilter = "";
                loadArgam();
            }

        }
    }

    /**
     * Collects the tags of the checked row boxes, which are the simlist_id values set in
     * showArgam. For example, ids 12 and 15 are sent as nums "12,15", with action delsimnums for
     * the selected client.
     */
    public void delSims(View view) {
        ArrayList<View> views = AppUtils.getAllViews(argamList);
        ArrayList<String> simIds = new ArrayList<>();

        for (View v : views) {
            if (v instanceof CheckBox) {
                CheckBox ch = (CheckBox) v;
                if (ch.isChecked()) {
                    simIds.add(ch.getTag().toString());
                }
            }
        }

        if (simIds.size() > 0) {
            HashMap<String, String> params = new HashMap<>();
            params.put("nums", TextUtils.join(",", simIds));
            params.put("act", "delsimnums");
            params.put("childid", selectedClientId);

            String[] urlData = AppUtils.makePair("android/mngrClient", "POST");
            ServerRequestTask task = new ServerRequestTask(this, params, null, null, "delsimnums");

            task.listener = this;
            task.execute(urlData);

        } else {
            // Nothing is sent when no row is checked. Only an alert is shown.
            AppUtils.showAlert(this, "", "قم بتحديد الارقام التي تريد حذفها");
        }
    }

    /**
     * The activity's content must already be set, because each findViewById here looks in the
     * inflated activity_sim layout. The watchers keep resultText in step with the add form.
     */
    public void initViews() {
        helper = new LocalDatabase(this);

        bagatTab = this.findViewById(R.id.btnbagat);
        argamTab = this.findViewById(R.id.btnargam);
        addTab = this.findViewById(R.id.btnadd);

        addLayout = this.findViewById(R.id.linadd);
        bagatLayout = this.findViewById(R.id.linbagat);
        argamLayout = this.findViewById(R.id.linargam);

        childIdInput = this.findViewById(R.id.childid);
        fromNumInput = this.findViewById(R.id.frmnum);
        toNumInput = this.findViewById(R.id.tonum);
        simTextInput = this.findViewById(R.id.txtsim);
        resultText = this.findViewById(R.id.txtres);
        priceInput = this.findViewById(R.id.simprice);

        argamList = this.findViewById(R.id.linargamlist);

        checkNo = this.findViewById(R.id.checkn);
        checkYes = this.findViewById(R.id.checky);

        fromNumInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The from and to fields share one range calculation, so editing either one
                // updates the count.
                updateRangeCount();
            }
        });

        toNumInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateRangeCount();
            }
        });

        simTextInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Splits by newline and then by comma, and counts every piece. For example,
                // "a,b\nc" gives 3 and "a,,b" gives 3. Trailing empty pieces are dropped by
                // String.split, so "a,b," gives 2. Empty text leaves the previous count on screen.
                String simStrings = simTextInput.getText().toString();

                if (!simStrings.equals("")) {
                    String[] simsLines = simStrings.split("\n");
                    int simsCount = 0;

                    for (String line : simsLines) {
                        String[] subLines = line.split(",");

                        for (String sub : subLines) {
                            simsCount += 1;
                        }
                    }

                    resultText.setText("العدد: " + simsCount);
                }
            }
        });

        clientField = this.findViewById(R.id.fieldclnts);
        clientField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String clientFieldText = clientField.getText().toString();

                // Clearing the client field drops the selection, so later loads and deletes send
                // an empty childid.
                if (clientFieldText.equals("")) {
                    selectedClientId = "";
                }
            }
        });
    }

    /**
     * Gives the inclusive size of the range, to minus from plus one, and needs both fields to
     * parse as decimal numbers. BigDecimal keeps long SIM numbers exact. For example, from
     * 777100000 to 777100009 gives 10. When to is below from the result is zero or less, for
     * example from 10 to 5 gives -4.
     */
    public void updateRangeCount() {
        String frmNumStr = fromNumInput.getText().toString();
        String toNumStr = toNumInput.getText().toString();

        if (!frmNumStr.equals("") && !toNumStr.equals("")) {
            BigDecimal rngFrom = new BigDecimal(frmNumStr);
            BigDecimal rngTo = new BigDecimal(toNumStr);
            BigDecimal rangeRes = rngTo.subtract(rngFrom);
            rangeRes = rangeRes.add(new BigDecimal("1"));

            resultText.setText("العدد: " + rangeRes);

        } else {
            resultText.setText("");
        }
    }

    /**
     * Sends only the selected client. The reply arrives with origin "getsimbagat" and is shown by
     * showBagat.
     */
    public void loadBagat() {
        HashMap<String, String> params = new HashMap<>();
        params.put("childid", selectedClientId);

        String[] urlData = AppUtils.makePair("android/getSimBagat", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getsimbagat");

        task.listener = this;
        task.execute(urlData);
    }

    /**
     * Sends the selected client and the status filter. The task is queued on
     * AsyncTask.SERIAL_EXECUTOR, so quick repeated loads, such as filter toggles, run one at a
     * time in the order they were queued.
     */
    public void loadArgam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("childid", selectedClientId);
        params.put("status", statusFilter);

        String[] urlData = AppUtils.makePair("android/getSimArgam", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getsimargam");

        task.listener = this;
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, urlData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim);

        // The activity relies on its own tab buttons in place of the action bar.
        this.getSupportActionBar().hide();

        initViews();
        // The click goes through changetab, so the bagat tab opens first and its rows load with no
        // client selected.
        bagatTab.performClick();
    }

    /**
     * Rebuilds the whole bagat section as a right-to-left table, one row per item: name, quantity,
     * and summed price with a YER suffix. The shared row params give each cell weight 1.0, so
     * spare width is shared evenly across the three columns.
     */
    public void showBagat() {
        bagatLayout.removeAllViews();

        if (bagatData.size() > 0) {
            TableLayout table = new TableLayout(this);
            table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
            table.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

            for (int i = 0; i < bagatData.size(); i++) {
                HashMap<String, String> item = bagatData.get(i);
                TableRow row = new TableRow(this);
                row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));

                TextView nameField = new TextView(this);
                nameField.setText(item.get("name"));

                TextView numsField = new TextView(this);
                numsField.setText("العدد: " + item.get("simtbl_qty"));

                TextView priceField = new TextView(this);
                priceField.setText(item.get("simtbl_sumprice") + "YER");

                priceField.setLayoutParams(params);
                numsField.setLayoutParams(params);
                nameField.setLayoutParams(params);
                row.addView(nameField);
                row.addView(numsField);
                row.addView(priceField);
                table.addView(row);
            }

            bagatLayout.addView(table);

        } else {
            // With no rows the section stays empty after removeAllViews, and only the toast
            // signals it.
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only argamList is cleared, not the rest of argamLayout. Each row starts with an untitled
     * CheckBox tagged with simlist_id, which delSims and checkAllChks read back. The checkbox
     * keeps default params, while the three text cells share the weighted params.
     */
    public void showArgam() {
        argamList.removeAllViews();

        if (argamData.size() > 0) {
            TableLayout table = new TableLayout(this);
            table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
            table.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

            for (int i = 0; i < argamData.size(); i++) {
                HashMap<String, String> item = argamData.get(i);
                TableRow row = new TableRow(this);
                row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));

                CheckBox nameField = new CheckBox(this);
                nameField.setTag(item.get("simlist_id"));

                row.addView(nameField);

                TextView numsField = new TextView(this);
                numsField.setText(item.get("name"));

                TextView priceField = new TextView(this);
                priceField.setText(item.get("simlist_number"));

                TextView dateField = new TextView(this);
                String isSold = item.get("simlist_active");
                String soldText = "لم يبتاع";

                // Only the value "1" counts as sold. Any other value shows the not-sold label.
                if (isSold.equals("1")) {
                    soldText = "تم البيع";
                }

                dateField.setText(soldText);

                dateField.setLayoutParams(params);
                priceField.setLayoutParams(params);
                numsField.setLayoutParams(params);
                row.addView(numsField);
                row.addView(priceField);
                row.addView(dateField);
                table.addView(row);
            }

            argamList.addView(table);

        } else {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * showPopup must run first because it creates the clientsList this search field is added to.
     * Every text change sends a new search, and the call at the end loads the unfiltered list
     * right away.
     */
    public void showClnts(View view) {
        showPopup("النقاط والفروع");

        clientSearch = new EditText(this);
        clientSearch.setPadding(50, 50, 50, 50);
        clientSearch.setHint("بحث في الاسم/ الاسم التجاري/ الموبايل");
        clientsList.addView(clientSearch);

        clientSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchTxt = clientSearch.getText().toString();
                searchClients(searchTxt);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchClients("");
    }


    /**
     * Set from the clicked button's tag in changetab.
     */
    private String currentTab = "";
    private String defaultState = "0";
    /**
     * An empty string means no client is chosen. The value is set from the popup and sent as
     * childid by loadBagat, loadArgam and delSims.
     */
    private String selectedClientId = "";
    /**
     * Holds "", "0" or "1" and is sent as status by loadArgam. Only the two status check boxes
     * change it.
     */
    private String statusFilter = "";
    private Button bagatTab;
    private Button argamTab;
    private Button addTab;
    private LinearLayout addLayout;
    private LinearLayout bagatLayout;
    private LinearLayout argamLayout;
    private EditText childIdInput;
    private EditText fromNumInput;
    private EditText toNumInput;
    private EditText simTextInput;
    private TextView resultText;
    private EditText priceInput;
    /**
     * Holds the table that showArgam rebuilds. checkAllChks and delSims walk its descendants to
     * find the row check boxes.
     */
    private LinearLayout argamList;
    /**
     * Shows the chosen client's label. Its watcher clears selectedClientId when the text becomes
     * empty.
     */
    private EditText clientField;
}
