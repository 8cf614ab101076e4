/*
 * Sends text messages to the service in two ways. sendSms opens the phone's messaging app with a
 * pre-filled message, addressed to the number that getSenderNumber picks from the comma-separated
 * AppUtils.smsReceiver list using the client's phone prefix. send transmits a text straight
 * through SmsManager. It registers one-shot broadcast receivers for the sent and delivered
 * reports, shows a toast for each outcome and sets the public sent and delivered flags on success.
 */
package galnotia.yemoney.network;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.Toast;

/**
 * برنامج يمكنك من ارسال الرسائل النصية القصيرة
 */
public class SmsSender {
    /**
     * Set to true by the sent-report receiver in send when the result is RESULT_OK, and the same
     * applies to delivered; nothing in send sets either back to false.
     */
    public Boolean sent = false;
    public Boolean delivered = false;

    /**
     * يقوم بارجاع رقم الهاتف الذي يتم الارسال اليه بحسب شركة هاتف العميل
     */
    public String getSenderNumber(Context context){
        // The receiver numbers come from AppUtils.smsReceiver as a comma-separated list. With a
        // single entry it is returned at once, without reading any client data.
        String[] numbers = AppUtils.smsReceiver.split(",");
        if(numbers.length ==1){
            return numbers[0];
        }else {
            // With several entries, the choice depends on the client's stored phone number. That
            // number must be non-empty, contain a 7 and be exactly 9 characters long; otherwise
            // the first entry is used.
            String clien_tel = AppUtils.getClientInfo(context).get("client_tel").trim();
            if (!clien_tel.equals("") && clien_tel.contains("7")
                    && clien_tel.length() ==9 ){
                // The first two digits pick the entry. For example, a client number starting 73
                // returns the first list entry whose own first two characters are 73. Only the
                // prefixes 77, 71, 73 and 70 are matched, and a prefix with no matching entry ends
                // at the default below.
                String key = clien_tel.substring(0,2);
                if(key.equals("77")){
                    for (String number : numbers) {
                        String n = number.substring(0,2);
                        if (n.equals("77")){
                            return  number;
                        }
                    }
                }
                if(key.equals("71")){
                    for (String number : numbers) {
                        String n = number.substring(0,2);
                        if (n.equals("71")){
                            return  number;
                        }
                    }
                }
                if(key.equals("73")){
                    for (String number : numbers) {
                        String n = number.substring(0,2);
                        if (n.equals("73")){
                            return  number;
                        }
                    }
                }
                if(key.equals("70")){
                    for (String number : numbers) {
                        String n = number.substring(0,2);
                        if (n.equals("70")){
                            return  number;
                        }
                    }
                }
            }
        }
        // Fallback when the client number failed the checks or no entry shares its prefix.
        return numbers[0];
    }


    /**
     * يقوم بفتح تطبيق الرسائل القصيرة في الهاتف
     * @param context : كونتكسيت الشاشة الحالية
     * @param msg :  نص الرسالة القصيرة
     */
    public void sendSms(Context context,String msg){
        try {

            // ACTION_SENDTO with an smsto URI opens a messaging app addressed to the URI-encoded
            // number, with the text pre-filled through the sms_body extra; the user still sends it
            // from that app.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + Uri.encode(getSenderNumber(context))));
            intent.putExtra("sms_body",msg);
            context.startActivity(intent);

        } catch (Exception e) {
            // Any exception ends here and only shows a toast, including when no activity handles
            // the intent or when getSenderNumber fails.
            Toast.makeText(context,"لا يوجد تطبيق افتراضي للرسايل في جهازك!",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * يقوم بارسال رسالة نصية الى رقم ما مباشرة من هاتفك
     * @param appContext : الكونتكست الحالي
     * @param destination :  الرقم المرسل اليه
     * @param message : text message
     */
    public void send(final  Context appContext,String destination,String message)
    {
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // Both PendingIntents use request code 0 but carry different actions, so the sent and
        // delivered reports stay separate broadcasts.
        PendingIntent sentPI = PendingIntent.getBroadcast(appContext, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(appContext, 0,
                new Intent(DELIVERED), 0);

        //---when the SMS has been sent---
        appContext.getApplicationContext().registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1){
                String msg = "";
                // RESULT_OK shows a success toast and sets sent. The listed error codes only fill
                // msg, and any other code leaves msg empty, so no second toast appears.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(appContext, "تم ارسال الرسالة",
                                Toast.LENGTH_SHORT).show();
                        sent = true;
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        msg = "خطأ غير معروف";
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        msg = "لا توجد خدمة";
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        msg = "Null PDU";
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        msg ="Radio off";
                        break;
                }
                if(!msg.equals("")){
                    Toast.makeText(appContext,msg,Toast.LENGTH_SHORT).show();
                }
                // Each receiver unregisters itself after its first broadcast, so every call to
                // send registers a fresh pair on the application context.
                appContext.getApplicationContext().unregisterReceiver(this);
            }
        }, new IntentFilter(SENT));

        //---when the SMS has been delivered---
        appContext.getApplicationContext().registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1){
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(appContext, "تم تسليم الرسالة",
                                Toast.LENGTH_SHORT).show();
                        delivered = true;
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(appContext, "لم يتم تسليم الرسالة",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
                appContext.getApplicationContext().unregisterReceiver(this);
            }
        }, new IntentFilter(DELIVERED));

        // The receivers are registered before this call so that the result broadcasts are not sent
        // before anyone is listening.
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(destination, null, message, sentPI, deliveredPI);
    }
}
