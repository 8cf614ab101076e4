/*
 * Shows the operations of one service group in a grid and opens a screen chosen by each
 * operation's servtype when it is tapped. onCreate reads the group name and a comma-separated id
 * list from the intent, then calls loadOperations. onResponse parses the rows into string maps for
 * showOperations, which fills parallel arrays indexed by grid position. serverFlag is sent once as
 * "isserver" and then reset, and refreshMyData sets it to "1" before reloading.
 */
package galnotia.yemoney;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.NoteAdapter;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.wifi.KabinaWifi;
import galnotia.yemoney.wifi.MyWifiNetsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActivity extends AppCompatActivity  implements ResponseListener {
    public TextView errorText;
    String name = "";
    public GridView gridView;
    ArrayList<HashMap<String, String>> operations;
    /**
     * Parallel arrays whose index matches both the operations list and the grid position.
     */
    String[] names, fields, ids, colors, icons, backColors;

    /**
     * Comma-separated operation ids from the intent; stays empty when the intent has no extras.
     */
    String idsList = "";
    private String serverFlag = "0";
    private LocalDatabase localStore;
    private String[] lastArgs;


    /**
     * Only shows the error text and never hides it.
     */
    public void showError(String msg) {
        errorText.setText(msg);
        errorText.setVisibility(View.VISIBLE);
    }


    @Override
    public void onResponse(String data, String tag, String... args) {
        String error = "";
        lastArgs = args;
        try {
            JSONObject json = new JSONObject(data);
            String success = json.getString("success");
            error = json.getString("error");
            // Rows are parsed only when success is non-empty and error is empty.
            if (!success.equals("") && error.equals("")) {
                if (tag.equals("getops")) {
                    JSONArray djson = json.getJSONArray("data");
                    ArrayList<HashMap<String, String>> opsData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < djson.length(); i++) {
                        JSONObject obj = djson.getJSONObject(i);
                        HashMap<String, String> item = new HashMap<String, String>();
                        Iterator<String> iterator = obj.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                // Each value is stored as a string, so fields such as servtype can
                                // be read later with a plain get.
                                item.put(key, obj.get(key).toString());
                            } catch (JSONException e) {

                            }
                        }
                        opsData.add(item);

                    }
                    showOperations(opsData);
                }
            }
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
        }
        if (!error.equals("")) {
            showError(error);
        }
    }

    public void showOperations(ArrayList<HashMap<String, String>> opsData) {
        operations = opsData;
        if (opsData.size() > 0) {
            // When the task's first extra argument is "0", the rows replace the stored opsAction
            // rows and the database is closed.
            if (lastArgs != null && lastArgs[0].equals("0")) {
                localStore.replaceRows(localStore.opsAction, opsData);
                localStore.close();
            } else {
                // reload from the server when the cached list does not match the requested ids
                String[] serverIds = idsList.split(",");
                // For example, idsList "3,7,9" gives three ids. If only two rows came back,
                // serverFlag becomes "1" and the list is requested again. An empty idsList still
                // splits into one empty element.
                if (opsData.size() != serverIds.length) {
                    serverFlag = "1";
                    // The grid below is still filled with the current rows while the reload is in
                    // flight.
                    loadOperations(idsList);
                }
            }

            String bgColor = getResources().getString(R.color.colorBasemain2);
            String backColor = getResources().getString(R.color.backs);
            names = new String[opsData.size()];
            fields = new String[opsData.size()];
            ids = new String[opsData.size()];
            colors = new String[opsData.size()];
            icons = new String[opsData.size()];
            backColors = new String[opsData.size()];
            int q = 0;
            // q follows the order of opsData, so each array index matches the adapter position
            // used in the click handler.
            for (HashMap<String, String> entry : opsData) {
                names[q] = entry.get("operation_name");
                fields[q] = entry.get("operation_fields");
                ids[q] = entry.get("operation_id");
                colors[q] = entry.get("operation_color");
                icons[q] = entry.get("operation_icon");
                backColors[q] = entry.get("back_color");
                q = q + 1;
            }
          NoteAdapter adapter = new NoteAdapter(this, R.layout.item_group_new, names, colors, icons, backColors, opsData);
            gridView.setAdapter(adapter);

        }
    }


    public void loadOperations(String ids) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ids", ids);
        map.put("isservices", "1");
        map.put("isserver", serverFlag);
        // Reset right after it is copied into the request, so only this one request carries a "1".
        serverFlag = "0";
        String[] pair = AppUtils.makePair("android/getOps", "POST");
        ServerRequestTask task = new ServerRequestTask(this, map, null, null, "getops");
        task.listener = this;
        task.execute(pair);
    }

    //onCreate

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        //Get intent extras
        Bundle xtras = getIntent().getExtras();
        // Without extras, the title is not set and an empty id list is requested.
        if (xtras != null) {
            name = (String) xtras.get("name");
            idsList = (String) xtras.get("ids");
            setTitle(name);
        }

        localStore = new LocalDatabase(this);
        errorText = (TextView) findViewById(R.id.txt_error_notes);

        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent1 = new Intent();
                intent1.putExtra("op_id", ids[position]);
                intent1.putExtra("op_name", names[position]);
                intent1.putExtra("op_fields", fields[position]);

                // The branches are tested in order. If the stored op_send_money value equals
                // "bankargam", MsendActivity opens, because that check comes first. A null or
                // unmatched servtype opens OperationActivity.
                String servtype = operations.get(position).get("servtype");
                if (servtype != null && servtype.equals("yem")) {
                    intent1.setClass(ServiceActivity.this, PaidActivity.class);
                } else if (servtype != null && servtype.equals("adslwline")) {
                    intent1.setClass(ServiceActivity.this, AdslActivity.class);
                } else if (servtype != null && servtype.equals("transferin")) {
                    intent1.setClass(ServiceActivity.this, TransferActivity.class);
                } else if (servtype != null && servtype.equals("kabinawifi")) {
                    intent1.setClass(ServiceActivity.this, KabinaWifi.class);
                } else if (servtype != null && servtype.equals("mywifinets")) {
                    intent1.setClass(ServiceActivity.this, MyWifiNetsActivity.class);
                } else if (servtype != null && servtype.equals("khazna")) {
                    intent1.setClass(ServiceActivity.this, KhaznaActivity.class);
                } else if (servtype != null && !servtype.equals("") && servtype.equals(AppUtils.getValue(ServiceActivity.this, "op_send_money"))) {
                    intent1.setClass(ServiceActivity.this, MsendActivity.class);
                } else if (servtype != null && servtype.equals("bankargam")) {
                    intent1.setClass(ServiceActivity.this, BankArgamActivity.class);
                } else {
                    intent1.setClass(ServiceActivity.this, OperationActivity.class);
                }
                ServiceActivity.this.startActivity(intent1);
            }
        });

        AppUtils.setupSyncActionBar(this, name, "ops");

        loadOperations(idsList);

    }




    /**
     * Forces the next request to carry isserver "1" for the same id list.
     */
    public  void refreshMyData() {
        serverFlag = "1";
        loadOperations(idsList);
    }

}
