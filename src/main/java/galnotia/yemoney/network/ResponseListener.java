package galnotia.yemoney.network;

/**
 * هذه الواجهة بمثابة المستلم للاستجابة من الخادمة ثم يعيد فصل الاستجابة
 * الى حالتين خطأ وصواب
 * * في حالة نجاح تنفيذ العملية  action يعيد نص الرسالة بناءا على نوع العملية
 * * في حاة وجود خطأ يعيد رسالة لاظهارها الى المستخدم
 */
public  interface ResponseListener {
    void onResponse(String response,String action, String...params);
}
