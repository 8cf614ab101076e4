/*
 * Shows a paged list of paid records fetched from the server and loads more pages as the user
 * scrolls. onCreate sends a user who is not logged in to the login screen; otherwise it binds the
 * views and calls loadData("load"), which posts the current lastId on a background task.
 * onResponse turns each returned row into a string map. The first page goes to showItems, which
 * builds a new adapter, and later pages go to appendItems, which adds to the same list. lastId is
 * the paging cursor, and refreshMyData resets it to start over.
 */
package galnotia.yemoney;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.PaymentListAdapter;
import galnotia.yemoney.network.ScrollListener;
import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaidsActivity extends AppCompatActivity implements ResponseListener {

    public ListView listView;
    public TextView errorText;
    public ArrayList<HashMap<String, String>> items;
    public PaymentListAdapter adapter;
    public String success = "";
    public String error = "";
    public static String pageIndex = "0";
    public TextView loadMoreText, loadingText;
    private String[] lastArgs;
    /**
     * Paging cursor holding the paids_id of the last row received; while it is empty, the next
     * response replaces the list instead of appending to it.
     */
    public   String lastId = "";
    /**
     * Sent as "isserver" with every request; onCreate and refreshMyData only ever set it to "1".
     */
    private String isServer = "1";
    private LocalDatabase localStore;

    /**
     * A state of "load" shows the full loading label and any other value shows the load-more
     * label; onResponse hides both. From Honeycomb on, the task runs on the thread pool rather
     * than the serial default executor.
     */
    public void loadData(String state) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("load", "1");
        // An empty lastid asks for the first page; otherwise the server continues after this id.
        map.put("lastid", lastId);
        map.put("isserver", isServer);
        map.put("isdailydata", "1");
        String[] pair = AppUtils.makePair("android/getDataPaids", "POST");
        ServerRequestTask task = new ServerRequestTask(this, map, null, null, "getdatadaily");
        if(state.equals("load")) loadingText.setVisibility(View.VISIBLE);
        else loadMoreText.setVisibility(View.VISIBLE);
        task.listener = this;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pair);
        } else task.execute(pair);

    }

    @Override
    public void onResponse(String data, String tag, String... args) {
        // Kept so that showItems and appendItems can read the task's first extra argument.
        lastArgs = args;
        try {
            JSONObject json = new JSONObject(data);
            // getString throws when a key is absent; the outer catch then replaces the error with
            // a fixed message.
            String successValue = json.getString("success");
            String errorValue = json.getString("error");
            success = successValue;
            error = errorValue;
            if (error.equals("") && tag.equals("getdatadaily")) {
                JSONArray djson = json.getJSONArray("data");
                ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                // Starts at the current cursor so that an empty page leaves it unchanged. For
                // example, rows with paids_id 41, 42 and 43 move the cursor to 43.
                String newLastId = lastId;
                for (int i = 0; i < djson.length(); i++) {
                    JSONObject obj = djson.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    String _id = obj.getString("paids_id");
                    Iterator<String> iterator = obj.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        try {
                            // Every value is stored as a string; a nested object or array becomes
                            // its JSON text.
                            item.put(key, obj.get(key).toString());
                        } catch (JSONException e) {

                        }
                    }
                    rows.add(item);
                    if (i == djson.length() - 1) newLastId = _id;
                }

                // The cursor is tested before it is updated, so the first response replaces the
                // list. If that first page is empty, lastId stays empty and the next response also
                // goes through showItems.
                if (lastId.equals("")) showItems(rows);
                else appendItems(rows);
                lastId = newLastId;
            }
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }

        // On an error, the message is shown both as a toast and in errorText. On success,
        // errorText is hidden.
        if (!error.equals("")) {
            Toast.makeText(this, error + " ", Toast.LENGTH_LONG).show();
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
        } else errorText.setVisibility(View.GONE);
        loadMoreText.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
    }

    /**
     * The adapter and items share the same list, so appendItems can add to items and just notify
     * the adapter. The scroll listener requests the next page.
     */
    public void showItems(ArrayList<HashMap<String, String>> data) {
        if (data.size() > 0 && lastArgs != null) {
            if (lastArgs[0].equals("0")) {
            }
        }
        adapter = new PaymentListAdapter(PaidsActivity.this, R.layout.item_adapter_daily_paid, data);
        items = data;

        listView.setAdapter(adapter);
        listView.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int arg1, int arg2) {
                loadData("loadmore");
            }
        });
    }

    /**
     * Needs showItems to have run first, because items and adapter are only set there. The scroll
     * listener is installed again for each page.
     */
    public void appendItems(ArrayList<HashMap<String, String>> data) {
        if (data.size() > 0 && lastArgs != null) {
            if (lastArgs[0].equals("0")) {
            }
        }
        items.addAll(data);
        adapter.notifyDataSetChanged();
        listView.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int arg1, int arg2) {
                loadData("loadmore");
            }
        });
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily);
        lastId = "";
        AppUtils.setupSyncActionBar(this, "تأميناتي", "paids");
        // Returns before the views are found, so no data is requested for a user who is not logged
        // in.
        if (!AppUtils.isLoggedIn(this)) {
            Intent i = new Intent();
            i.setClass(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.startActivity(i);
            return;
        }
        localStore = new LocalDatabase(this);
        pageIndex = "0";
        listView = (ListView) findViewById(R.id.listnotes);
        errorText = (TextView) findViewById(R.id.txt_error_notes);
        loadMoreText = (TextView) findViewById(R.id.txtloadmorenotes);
        loadingText = (TextView) findViewById(R.id.txtloadnotes);
        // The stored flag is read once and then cleared, so it only affects this launch.
        if (AppUtils.getValue(this, "dailyisserver").equals("1")) {
            isServer = "1";
            AppUtils.saveValue(this, "dailyisserver", "");
        }

        loadData("load");


    }


    /**
     * Clearing the cursor sends the next response through showItems, which replaces the whole
     * list.
     */
    public  void refreshMyData() {
        isServer = "1";
        lastId = "";
        loadData("load");
    }
}
