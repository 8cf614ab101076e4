/*
 * Shows the user's daily account statement as an endless list fetched page by page. loadData posts
 * the current lastId cursor and shows a loading or load-more indicator. onResponse turns the rows
 * into maps, builds a new adapter for a first page or appends to the existing list, and moves
 * lastId to the last row's daily_id. Reaching the end of the list fetches the next page through
 * the scroll listener, and refreshMyData resets the cursor to start over.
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

import galnotia.yemoney.network.DailyListAdapter;
import galnotia.yemoney.network.ScrollListener;
import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyActivity extends AppCompatActivity implements ResponseListener {

    public ListView listView;
    public TextView errorText;
    public ArrayList<HashMap<String, String>> items;
    public DailyListAdapter adapter;
    public TextView loadMoreText, loadingText;
    /**
     * Paging cursor: while it is empty, the next reply counts as a first page and replaces the
     * list instead of appending to it.
     */
    public String lastId = "";
    private String isServer = "1";

    public void loadData(String state) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("load", "1");
        map.put("lastid", lastId);
        map.put("isserver", isServer);
        map.put("isdailydata", "1");
        String[] pair = AppUtils.makePair("android/getDataDaily", "POST");
        ServerRequestTask task = new ServerRequestTask(this, map, null, null, "getdatadaily");
        // Only "load" shows the full loading text; any other state shows the load-more text, and
        // onResponse hides both.
        if (state.equals("load")) loadingText.setVisibility(View.VISIBLE);
        else loadMoreText.setVisibility(View.VISIBLE);
        task.listener = this;
        // On API 11 and later the task runs on the shared thread pool, so it is not queued behind
        // other AsyncTasks on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pair);
        } else task.execute(pair);
    }

    @Override
    public void onResponse(String data, String tag, String... args) {
        String error = "";
        try {
            JSONObject json = new JSONObject(data);
            error = json.getString("error");
            if (error.equals("") && tag.equals("getdatadaily")) {
                JSONArray djson = json.getJSONArray("data");
                ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                // Starts at the current cursor, so a page with no rows leaves lastId unchanged.
                String newLastId = lastId;
                for (int i = 0; i < djson.length(); i++) {
                    JSONObject obj = djson.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    Iterator<String> iterator = obj.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        try {
                            item.put(key, obj.get(key).toString());
                        } catch (JSONException e) {
                        }
                    }
                    rows.add(item);
                    // A row without daily_id throws here, and the whole page is dropped as a read
                    // error because display only happens after the loop.
                    newLastId = obj.getString("daily_id");
                }

                // Must run before lastId is updated, since the empty check is what tells a first
                // page from a later one.
                if (lastId.equals("")) showItems(rows);
                else appendItems(rows);
                lastId = newLastId;
            }
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }

        if (!error.equals("")) {
            Toast.makeText(this, error + " ", Toast.LENGTH_LONG).show();
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
        } else errorText.setVisibility(View.GONE);
        loadMoreText.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
    }

    public void showItems(ArrayList<HashMap<String, String>> data) {
        items = data;
        adapter = new DailyListAdapter(this, R.layout.item_adapter_daily_paid, items);
        listView.setAdapter(adapter);
        // Installed with each new adapter; onLoadMore fetches the next page using the current
        // lastId.
        listView.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadData("loadmore");
            }
        });
    }

    public void appendItems(ArrayList<HashMap<String, String>> data) {
        // Relies on items and adapter from showItems, which has always run by the time lastId is
        // non-empty.
        items.addAll(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily);
        AppUtils.setupSyncActionBar(this, "كشف حسابي", "daily");
        if (!AppUtils.isLoggedIn(this)) {
            Intent i = new Intent();
            i.setClass(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            // Returning here skips view binding and the first load.
            return;
        }
        listView = (ListView) findViewById(R.id.listnotes);
        errorText = (TextView) findViewById(R.id.txt_error_notes);
        loadMoreText = (TextView) findViewById(R.id.txtloadmorenotes);
        loadingText = (TextView) findViewById(R.id.txtloadnotes);
        // The stored flag is cleared once read, so only the first open after it is set sees it.
        if (AppUtils.getValue(this, "dailyisserver").equals("1")) {
            isServer = "1";
            AppUtils.saveValue(this, "dailyisserver", "");
        }

        loadData("load");
    }

    public void refreshMyData() {
        isServer = "1";
        lastId = "";
        loadData("load");
    }
}
