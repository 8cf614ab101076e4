/*
 * Lists, adds and removes the device numbers linked to the user's account through server requests.
 * onCreate inflates the layout, binds the views in initViews and calls loadDevices. Every request
 * is a ServerRequestTask that calls back onResponse with an action tag (getmydevices, setmedevice
 * or delmydevice), and onResponse dispatches on that tag. The rows in deviceContainer are rebuilt
 * after a fetch, grow at the top after an add, and lose the row held in pendingView after a
 * delete.
 */
package galnotia.yemoney.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.R;
import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.LocalDatabase;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * شاشة عرض واضافة وحذف ارقام اجهزة المستخدم
 */
public class MyDevicesActvity extends AppCompatActivity implements ResponseListener {
    private LocalDatabase localDb;
    private LinearLayout deviceContainer;
    private EditText numberInput;
    private String pendingId = "0";
    /**
     * Row whose delete was last confirmed; onResponse removes it from deviceContainer when the
     * delmydevice request succeeds.
     */
    private View pendingView;
    private String[] responseParams;


    /**
     * @param response : response message from server when coordination finish successfully or unsuccessfully
     * @param action : task type to perform the desired behavior and to track the results of input decoding
     * @param params : task type specific parameters
     */
    @Override
    public void onResponse(String response,String action, String... params) {
        responseParams = params;
        String error = "";
        try {
            // The reply must be a JSON object holding both a success and an error string. A
            // missing key or malformed JSON throws, and the catch turns that into a generic read
            // error shown as a toast.
            JSONObject jsonObject = new JSONObject(response);
            String success = jsonObject.getString("success");
            error = jsonObject.getString("error");
            // An empty error string means the server accepted the action, and success then carries
            // the message shown to the user.
            if(error.equals("")){
                if(action.equals("getmydevices")){
                    ArrayList<HashMap<String,String>> arrayList = AppUtils.parseDataArray(jsonObject);
                    showDevices(arrayList);
                }
                if(action.equals("delmydevice")){
                    AppUtils.showAlert(this,"",success);
                    if(pendingView != null){
                        try {
                            deviceContainer.removeView(pendingView);
                        } catch (Exception ex) {

                        }
                    }
                }
                // The new row is built from the text still in numberInput, not from the reply, so
                // the input has to be read before it is cleared a few lines below.
                if(action.equals("setmedevice")){
                    ArrayList<HashMap<String,String>> arrayList = new ArrayList<>();
                    HashMap<String,String> hashMap = new HashMap<>();
                    hashMap.put("num",numberInput.getText().toString());
                    arrayList.add(hashMap);
                    showDevicesAtTop(arrayList);
                    numberInput.setText("");
                    AppUtils.showAlert(this,"",success);
                }
            }else{
                // A failed add or delete shows the error in an alert and, through the check at the
                // end, also as a toast; a failed fetch gets only the toast.
                if(action.equals("delmydevice") || action.equals("setmedevice")){
                    AppUtils.showAlert(this,"",error);
                }
            }
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
        }
        // error is empty only when the reply parsed and reported success, so this toast appears
        // for server errors and read failures alike.
        if(!error.equals("")){
            Toast.makeText(this,error,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * يقوم هذا الاجراء بعرض قائمة باجهزة المستخدم بدلا من القائمة الحالية
     * @param devices : قائمة برقام الهواتف التي تخص المستخدم
     */
    public void showDevices(final ArrayList<HashMap<String,String>> devices){
        // A null or empty list leaves the current rows untouched and only shows a no-data toast.
        if(devices != null && devices.size() >0){
            LayoutInflater inflater  = getLayoutInflater();
            // Rows are cleared only once data is known to be present, so the fetched list replaces
            // the screen contents.
            deviceContainer.removeAllViews();
            for (int i = 0; i < devices.size() ; i++) {
                final String number = devices.get(i).get("num");
                final View itemView = inflater.inflate(R.layout.item_my_device,null);
                TextView btnDelete = itemView.findViewById(R.id.btndelete);
                TextView tvName = itemView.findViewById(R.id.tvnumcard);
                String type = "تطبيق";
                // A 32-character value is labelled as web and any other length as app; for
                // example, a 9-digit phone number gets the app label.
                if(number.length() == 32){
                    type = "ويب";
                }
                tvName.setText("الرقم: "+number+" النوع: "+type);
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //confirm dialog
                        new AlertDialog.Builder(MyDevicesActvity.this)
                                .setTitle("حذف")
                                .setMessage("هل انت متأكد انك ترغب في حذف رقم الجهاز؟")
                                .setIcon(R.drawable.ic_warning)
                                .setIcon(R.drawable.ic_warning)
                                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                                    //click positive button
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Recording the row here lets onResponse remove exactly
                                        // this view once the server confirms. The request sends
                                        // the number as dv, together with isserver=1, to
                                        // android/delmydevice.
                                        pendingView = itemView;
                                        HashMap<String,String> params = new HashMap<>();
                                        params.put("isserver","1");
                                        params.put("dv",number);
                                        String[] argv = AppUtils.makePair("android/delmydevice","POST");
                                        ServerRequestTask requestTask = new ServerRequestTask(MyDevicesActvity.this,params,null,null,"delmydevice");
                                        requestTask.listener = MyDevicesActvity.this;
                                        requestTask.execute(argv);
                                    }
                                })
                                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                                    //click negative button
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });
                // Appending keeps the server's order from top to bottom.
                deviceContainer.addView(itemView);
            }
        }else{
            Toast.makeText(MyDevicesActvity.this,"لم يتم العثور على بيانات ",Toast.LENGTH_LONG).show();

        }
    }

    /**
     * يقوم باصدار رقم جهاز جديد الى الحساب
     * @param view : view which the user interact with
     */
    public void addDevice(View view) {
        String num = numberInput.getText().toString();
        // Input shorter than five characters, including empty input, is rejected with an alert and
        // no request is made; for example, 1234 is refused while 12345 is sent.
        if(!num.equals("") && num.length() >= 5){
            HashMap<String,String> params = new HashMap<>();
            params.put("isserver","1");
            params.put("dv",num);
            pendingId = "0";
            // The add goes to android/setMeDevice tagged setmedevice, so onResponse adds the row
            // only after the server accepts it.
            String[] argv = AppUtils.makePair("android/setMeDevice","POST");
            ServerRequestTask requestTask = new ServerRequestTask(MyDevicesActvity.this,params,null,null,"setmedevice");
            requestTask.listener = MyDevicesActvity.this;
            requestTask.execute(argv);
        }else{
            AppUtils.showAlert(this,"","اكتب رقم الجهاز من فضلك");
        }
    }


    /**
     * يقوم هذا الاجراء باضافة اجهزة المستخدم في اعلى القائمة الحالية
     * @param devices : قائمة برقام الهواتف التي تخص المستخدم
     */
    public void showDevicesAtTop(final ArrayList<HashMap<String,String>> devices){
        if(devices != null && devices.size() >0){
            LayoutInflater inflater  = getLayoutInflater();
            // Each entry is inserted at index 0, so a list of a then b ends with b above a, both
            // above the older rows.
            for (int i = 0; i < devices.size() ; i++) {
                final String number = devices.get(i).get("num");
                final View itemView = inflater.inflate(R.layout.item_my_device,null);
                TextView btnDelete = itemView.findViewById(R.id.btndelete);
                TextView tvName = itemView.findViewById(R.id.tvnumcard);
                // Unlike showDevices, the label shows only the number, without the app or web
                // type.
                tvName.setText("الرقم: "+number);
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //confirm dialog
                        new AlertDialog.Builder(MyDevicesActvity.this)
                                .setTitle("حذف")
                                .setMessage("هل انت متأكد انك ترغب في حذف رقم الجهاز؟")
                                .setIcon(R.drawable.ic_warning)
                                .setIcon(R.drawable.ic_warning)
                                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                                    //click positive button
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Same delete flow as in showDevices: this row becomes
                                        // pendingView and is removed when delmydevice succeeds.
                                        pendingView = itemView;
                                        HashMap<String,String> params = new HashMap<>();
                                        params.put("isserver","1");
                                        params.put("dv",number);
                                        String[] argv = AppUtils.makePair("android/delmydevice","POST");
                                        ServerRequestTask requestTask = new ServerRequestTask(MyDevicesActvity.this,params,null,null,"delmydevice");
                                        requestTask.listener = MyDevicesActvity.this;
                                        requestTask.execute(argv);
                                    }
                                })
                                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                                    //click negative button
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();                            }
                });
                deviceContainer.addView(itemView,0);
            }
        }else{
            Toast.makeText(MyDevicesActvity.this,"لم يتم العثور على بيانات ",Toast.LENGTH_LONG).show();

        }
    }

    /**
     * يقوم بتحميل امكانيات وادوات الشاشة في بداية تشغيلها
     */
    public void initViews() {
        // Passes the screen title and the mydevicesallow key to AppUtils.setupSyncActionBar. The
        // findViewById calls below need setContentView to have run first, as onCreate ensures.
        AppUtils.setupSyncActionBar(this,"الاجهزة المؤكدة","mydevicesallow");
        localDb = new LocalDatabase(this);
        deviceContainer = findViewById(R.id.linparent);
        numberInput = findViewById(R.id.dvnum);
    }

    /**
     * يقوم هذا الاجراء بطلب قائمة اجهزة المستخدم من الخادم
     */
    public void loadDevices() {
        HashMap<String,String> params = new HashMap<>();
        params.put("isserver","1");
        pendingId = "0";
        // The fetch sends only isserver=1 and is tagged getmydevices, so its reply replaces the
        // whole list through showDevices.
        String[] argv = AppUtils.makePair("android/getMyDevices","POST");
        ServerRequestTask requestTask = new ServerRequestTask(MyDevicesActvity.this,params,null,null,"getmydevices");
        requestTask.listener = MyDevicesActvity.this;
        requestTask.execute(argv);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_devices_actvity);
        // initViews must run before loadDevices, because the reply handling writes into
        // deviceContainer and reads numberInput.
        initViews();
        loadDevices();
    }
}
