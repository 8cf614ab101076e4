/*
 * Lists the client's notifications from the server page by page, caches them locally, and removes
 * a row after a delete response. loadData posts the client id, key, paging cursor and a server
 * flag to android/getDataNotes. onResponse parses the rows and dispatches on the action tag.
 * getdatanotes pages either replace the list through showItems or extend it through appendItems,
 * keyed on whether lastId is empty. A deletenote response drops the row at the static
 * selectedPosition. refreshMyData restarts from the first page with the server flag raised for
 * that one request.
 */
package galnotia.yemoney;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.NotesListAdapter;
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.network.ScrollListener;
import galnotia.yemoney.network.ServerRequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotesActivity extends AppCompatActivity implements  ResponseListener {


    public ListView listView;
    public TextView loadMoreText,loadText,errorText;

      public String success="",error="",lastId="";;

    public NotesListAdapter adapter;
    public ArrayList<HashMap<String, String>>  items;

    /**
     * Index of the row a deletenote response removes, held as a decimal string. It is static, so
     * it is shared by all instances, and onCreate resets it to "0".
     */
    public  static String selectedPosition="0";

    public   void loadData(String action){

        HashMap<String, String> hashMap = new HashMap<String, String>();

        hashMap.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
        hashMap.put("key", AppUtils.secretKey);
        hashMap.put("load","1");
        hashMap.put("lastid", lastId);
        // Sends the current flag and then lowers it, so "1" goes out only on the first request
        // after refreshMyData.
        hashMap.put("isserver", serverFlag);
        hashMap.put("isnotedata", "1");

        serverFlag = "0";
        String[] pair = AppUtils.makePair("android/getDataNotes", "POST");

          ServerRequestTask serverRequestTask = new ServerRequestTask(this, hashMap,
                null, null,"getdatanotes");

        TextView textView = action.equals("load") ? loadText : loadMoreText;
        textView.setVisibility(View.VISIBLE);

        serverRequestTask.listener = this;

        // executeOnExecutor runs the task on the shared thread pool. Below Honeycomb, execute is
        // used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
 serverRequestTask.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, pair);
            else
                serverRequestTask.execute(pair);

    }


    private String[] extra;
    private LocalDatabase dbHelper;


    /**
     * "1" only between a refreshMyData call and the loadData it triggers.
     */
    private String serverFlag="0";

    /**
     * Clearing lastId makes the next response go through showItems, which replaces the list with a
     * new adapter instead of appending.
     */
    public void refreshMyData(){

        serverFlag="1";

        lastId="";

        loadData("load");
    }

    @Override
    public void onResponse(String res, String action, String... strings) {
        extra=strings;
        try{
            JSONObject responseObj = new JSONObject(res);

          String   success = responseObj.getString("success");
            String   error = responseObj.getString("error");
            this.success=success;
            this.error=error;

            if(error.equals("")) {




                if(action.equals("getdatanotes")){

                    JSONArray jsonArray = responseObj.getJSONArray("data");


                    ArrayList<HashMap<String, String>> newItems=new ArrayList<>();

                    String lastid=this.lastId;
                    HashMap<String, String> map;
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObj=jsonArray.getJSONObject(i);

                        // creating a new map for holding one row
                        map = new HashMap<String, String>();

                        // notes_id is the paging cursor here. After the loop, lastid holds the
                        // notes_id of the last row, or the previous cursor when data is empty.
                        lastid=jsonObj.getString("notes_id");

                        //Get all json keys
                        Iterator<String> keys = jsonObj.keys();

                        //Loop the keys
                        while (keys.hasNext())
                        {
                            String key = keys.next();
                            try{
                                map.put(key, jsonObj.get(key).toString());
                            }
                            catch (JSONException e){


                            }
                        }
                        // adding content to each row


                        newItems.add(map);

                    }




                    // lastId only turns non-empty after a page has passed through showItems, so
                    // adapter and items exist by the time appendItems is called.
                    if (this.lastId.equals("")){

                        showItems(newItems);

                    }else{
                        appendItems(newItems);
                    }


                    this.lastId=lastid;




                }



                                              // Checked independently of the getdatanotes branch.
                                              // The success message is shown, then the row at
                                              // selectedPosition is removed. A non-numeric
                                              // selectedPosition makes parseInt throw, which ends
                                              // in the read-error message.
                                              if(action.equals("deletenote")){

                    Toast.makeText(this, this.success+" ", Toast.LENGTH_LONG).show();

                    int pos=Integer.parseInt(selectedPosition);

                    this.adapter.remove(this.adapter.getItem(pos));
                    this.adapter.notifyDataSetChanged();




                }


            }


        }catch (Exception ew){
            // Any parse failure, including one from the deletenote branch, is reported with this
            // fixed message.
            this.error="خطأ اثناء قراءة البيانات";
        }

    if(!this.error.equals("")){
        Toast.makeText(this, this.error+" ", Toast.LENGTH_LONG).show();

        errorText.setText(this.error);
        errorText.setVisibility(View.VISIBLE);

    }else{

        errorText.setVisibility(View.GONE);
    }





    loadMoreText.setVisibility(View.GONE);
    loadText.setVisibility(View.GONE);


    }

    /**
     * Rows are written to LocalDatabase through replaceRows under notesDataAction only when there
     * are rows and the first extra string is "0". The database is closed after each write. The
     * list is then replaced by a new NotesListAdapter, and a load-more ScrollListener is attached.
     */
    public void showItems(ArrayList<HashMap<String, String>> newItems){


            if(newItems.size()>0) {
                if (extra != null) {
                    if (extra[0].equals("0")) {
                                               dbHelper.replaceRows(dbHelper.notesDataAction, newItems);
                        dbHelper.close();


                    }
                }
            }

        NotesListAdapter notesAdapter = new NotesListAdapter(this,
                R.layout.item_adapter_note, newItems,this);

        this.items=newItems;

        this.adapter=notesAdapter;

        this.listView.setAdapter(this.adapter);


        // attaching the loadmore listener

        this.listView.setOnScrollListener(new ScrollListener() {

            @Override
            public void onLoadMore(int currentPage, int itemCount) {

                loadData("loadmore");

            }
        });


    }


    /**
     * Applies the same caching rule to each later page before adding its rows to items, the list
     * backing the adapter.
     */
    public void appendItems(ArrayList<HashMap<String, String>> newItems){

        if(newItems.size()>0) {
            if (extra != null) {
                if (extra[0].equals("0")) {
                                       dbHelper.replaceRows(dbHelper.notesDataAction, newItems);
                    dbHelper.close();


                }
            }
        }
        this.items.addAll(newItems);
        this.adapter.notifyDataSetChanged();

        this.listView.setOnScrollListener(new ScrollListener() {

            @Override
            public void onLoadMore(int currentPage, int itemCount) {

                loadData("loadmore");

            }
        });

    }







    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);

        lastId="";

        setTitle("الاشعارات");
              // When not logged in, LoginActivity is brought to the front and onCreate returns
              // before the action bar, database and views are set up, so loadData never runs.
              if(!AppUtils.isLoggedIn(this)) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return;
        }
AppUtils.setupSyncActionBar(this,"الاشعارات","notes");
              dbHelper =new LocalDatabase(this);

        selectedPosition="0";

        listView = (ListView) findViewById(R.id.listnotes);

        errorText= (TextView) findViewById(R.id.txt_error_notes);

        loadMoreText=(TextView)findViewById(R.id.txtloadmorenotes);

        loadText=(TextView)findViewById(R.id.txtloadnotes);



        loadData("load");



    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }
}
