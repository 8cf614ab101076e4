/*
 * Runs the account confirmation screen, which ties this device's id to the user's mobile number.
 * onCreate shows the device id and the instructions. The screen then offers several routes. The id
 * can be copied to the clipboard or shared by SMS. A device number can be posted straight to
 * android/setMeDevice. There is also a two-step mobile check against android/reqMobileConfirmSV:
 * requestFrmMobile sends act reqd, a reply carrying a token reveals the confirm layout, and
 * confirmReqd sends that token back with the passcode as act confirmreqd. Every request reports
 * back to onResponse, which branches on the action tag.
 */
package galnotia.yemoney;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.network.ServerRequestTask;

import java.util.HashMap;

import org.json.JSONObject;

public class NumberDevice extends AppCompatActivity implements ResponseListener {
    private EditText mobileInput;
    private EditText passcodeInput;
 private EditText devideNumt;
    public TextView deviceNumberText,instructionsView;
    private LinearLayout confirmLayout;
    private ScrollView scrollView;
    private LinearLayout directLayout;
    private EditText deviceNumberInput;
    private LinearLayout tptLayout;
    /**
     * Filled from a successful reqsd reply and sent as mtkn by confirmReqd. It stays empty until
     * such a reply arrives.
     */
    private String token = "";

    /**
     * Below Honeycomb it uses the older android.text ClipboardManager with setText. From Honeycomb
     * on it uses a ClipData with a label and setPrimaryClip.
     */
    public void copyToClipboard(Context context, String text) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("تم النسخ", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    @Override
    public void onResponse(String res, String action, String... strings) {
        String error;
        try {
            JSONObject responseObj = new JSONObject(res);
            String success = responseObj.getString("success");
            error = responseObj.getString("error");
            // The success branches are independent checks on the action tag, one each for
            // setmedevice, reqsd and reqsdcnfrm.
            if(error.isEmpty()) {
                if(action.equals("setmedevice")) {
                    deviceNumberInput.setText("");
                                       AppUtils.showAlert(this,"",success);
                }
                if(action.equals("reqsd")) {

                    // has guards the lookup, since JSONObject.get throws for a missing key. Only
                    // with a token does the view switch to the confirm layout and focus the
                    // passcode field. Without one, a fixed data-error alert is shown instead.
                    if(responseObj.has("token") && responseObj.get("token") != null) {
                        confirmLayout.setVisibility(View.VISIBLE);
                        directLayout.setVisibility(View.GONE);
                        tptLayout.setVisibility(View.GONE);
                        this.token = responseObj.getString("token");
                        scrollView.fullScroll(View.FOCUS_DOWN);
                        passcodeInput.requestFocus();
                                               AppUtils.showAlert(this,"",success);
                    } else {
                                               AppUtils.showAlert(this,"","خطا في البيانات المطلوبة");
                    }
                }
                // A confirmed request shows the server message and clears the mobile,
                // device-number and passcode fields.
                if(action.equals("reqsdcnfrm")) {
                                       AppUtils.showAlert(this,"",success);
                    mobileInput.setText("");
                    devideNumt.setText("");
                    passcodeInput.setText("");
                }
            }else{
                // Server errors for setmedevice and reqsd also get an alert. For reqsdcnfrm only
                // the toast below reports the error.
                if(action.equals("setmedevice") || action.equals("reqsd")) {
                                       AppUtils.showAlert(this,"",error);
                }
            }
        }catch(Exception e) {
            error = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        // error is set on every path, from the response or from the catch. The toast fires
        // whenever it is non-empty, even after an alert above.
        if(!error.isEmpty()) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in order and stop at the first failure, each showing its own alert. The mobile
     * must be non-empty and exactly 9 characters. The passcode must be non-empty and pass
     * AppUtils.isDigits. The device id must be non-empty. Only then is the confirmreqd request
     * sent with the stored token.
     */
    public void confirmReqd(View v) {
        String mobileStr = mobileInput.getText().toString();
        String passcodeStr = passcodeInput.getText().toString();
        if(mobileStr.equals("")) {
                        AppUtils.showAlert(this,"من فضلك اكتب رقم الموبايل","");
            return;
        }

        // Only the length is checked, not the characters. For example, "77123456" has 8 characters
        // and stops here with nothing sent.
        if(mobileStr.length() != 9) {
            AppUtils.showAlert(this,"رقم الموبايل يجب ان يكون تسعة ارقام","");
            return;
        }
        if(passcodeStr.equals("") || !AppUtils.isDigits(passcodeStr)) {
            AppUtils.showAlert(this,"الرمز السري غير صحيح! يجب ان يكون ارقام","");
            return;
        }
        String deviceIdStr = this.devideNumt.getText().toString();
        if(deviceIdStr.equals("")) {
            AppUtils.showAlert(this,"من فضلك اكتب رقم الجهاز","");
            return;
        }

        HashMap<String, String> values = new HashMap<>();
        values.put("mobile",mobileStr);
        values.put("act","confirmreqd");
        values.put("mtkn",token);
        values.put("passcode",passcodeStr);
        values.put("dv", deviceIdStr);

        String[] pair = AppUtils.makePair("android/reqMobileConfirmSV","POST");
        ServerRequestTask task = new ServerRequestTask(this,values,null,null,"reqsdcnfrm");
        task.listener = this;
        task.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, pair);
    }

    /**
     * Any exception while reading the device id or writing the clipboard shows the error toast
     * instead of the copied toast.
     */
    public void copyNumberDevice(View view){
        try {
this.copyToClipboard(this, AppUtils.getDeviceId(this));
                       Toast.makeText(this, "تم النسخ", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "خطأ!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_device);
        setTitle("تأكيد الحساب");

        instructionsView = (TextView) this.findViewById(R.id.txttosend);

        StringBuffer instructString = new StringBuffer();

        // The instruction text ends with the value stored under AppUtils.telSharedKey, followed by
        // a second line.
        instructString.append("لتأكيد الحساب قم بنسخ رقم الجهاز بواسطة النقر على الزر التالي من ثم قم بارسال رقم الجهاز عن طريق الرسائل النصية من رقم التلفون المسجل لديك في بياناتك الشخصية الى رقم من الارقام التالية: " + AppUtils.getValue(this, AppUtils.telSharedKey));
        instructString.append("\n");
        instructString.append("أو استخدم احدى الطرق التالية");

        instructionsView.setText(instructString.toString());

        scrollView = (ScrollView)findViewById(R.id.scroll);

        mobileInput = (EditText)findViewById(R.id.mobile);
        deviceNumberText = (TextView)findViewById(R.id.txtdevicenumber);
        confirmLayout = (LinearLayout)findViewById(R.id.lineconfirm);
        directLayout = (LinearLayout)findViewById(R.id.dirct);
        passcodeInput = (EditText)findViewById(R.id.passcode);
        devideNumt=(EditText) findViewById(R.id.devicenumt);

         // Shows the same id that copyNumberDevice copies and share sends.
         this.deviceNumberText.setText(AppUtils.getDeviceId(this));
        deviceNumberInput = (EditText)findViewById(R.id.devicenum);
        tptLayout = (LinearLayout)findViewById(R.id.linttp);

    }

    /**
     * Checks the device id first, then that the mobile is non-empty and exactly 9 characters. It
     * then sends act reqd. The reqsd reply decides whether the confirm step appears.
     */
    public void requestFrmMobile(View v) {
        String mobile = mobileInput.getText().toString();
        String deviceId = devideNumt.getText().toString() ;
        if(deviceId.equals("")) {
                        AppUtils.showAlert(this,"من فضلك اكتب رقم الجهاز","");
            return;
        }
        if(mobile.equals("")) {
                        AppUtils.showAlert(this,"من فضلك اكتب رقم الموبايل","");
            return;
        }

        if(mobile.length() != 9) {
                      AppUtils.showAlert(this,"رقم الموبايل يجب ان يكون تسعة ارقام","");
            return;
        }


        HashMap<String, String> values = new HashMap<>();
        values.put("mobile",mobile);
        values.put("act","reqd");
        values.put("dv", deviceId);

        String[] pair = AppUtils.makePair("android/reqMobileConfirmSV","POST");
        ServerRequestTask task = new ServerRequestTask(this,values,null,null,"reqsd");
        task.listener = this;
        task.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, pair);
    }

    /**
     * Only checks that the field is non-empty. On success, onResponse clears the field and shows
     * the server message.
     */
    public void saveDevice(View view) {
        String deviceNum = deviceNumberInput.getText().toString();
        if(deviceNum.equals("")) {
                        AppUtils.showAlert(this,"من فضلك اكتب رقم الجهاز","");
            return;
        }

        HashMap<String, String> values = new HashMap<>();
        values.put("dv",deviceNum);

        String[] pair = AppUtils.makePair("android/setMeDevice","POST");
        ServerRequestTask task = new ServerRequestTask(this,values,null,null,"setmedevice");
        task.listener = this;
        task.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, pair);
    }

    /**
     * Builds a message from the device id and the client's account id and name. It opens a chooser
     * for sending it to AppUtils.phoneNumber, with the text carried under both EXTRA_TEXT and
     * sms_body.
     */
    public void share(View view) {
        String deviceId = AppUtils.getDeviceId(this);

        String clientId = AppUtils.getClientInfo(this).get("client_id");
        String clientName = AppUtils.getClientInfo(this).get("client_name");

        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append("رقم حسابي: ");
        msgBuilder.append(clientId).append("\n");
        msgBuilder.append("الاسم: ").append(clientName);

        Uri uri = Uri.parse("smsto:"+AppUtils.phoneNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        StringBuilder sb = new StringBuilder();
        sb.append("مرحباً ").append(this.getResources().getString(R.string.app_name)).append(", ");
        sb.append("رقم جهازي: ").append(deviceId).append("\n").append(msgBuilder.toString());
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        intent.putExtra("sms_body", sb.toString());   // what messaging apps read, as SmsSender sends it
        startActivity(Intent.createChooser(intent, "مراسلة الإدارة في "+this.getResources().getString(R.string.app_name)));
    }
}
