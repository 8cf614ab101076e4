/*
 * Polls the server on each alarm broadcast for finished operations, message counts and notes, then
 * posts one notification per finished operation, one per message thread and a single one for
 * notes. onReceive calls fetchOperations, fetchMessages and fetchNotes in turn. Each fetch sends a
 * POST through ServerRequestTask, blocks for the reply and passes it to its parse method, which
 * writes the static success, error and list fields. onReceive reads those fields right after each
 * fetch, so a fetch must complete before its block is checked; showNotification builds the
 * notification and the activity it opens.
 */
package galnotia.yemoney;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ResponseListener;
import galnotia.yemoney.network.ServerRequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver implements ResponseListener {

	/**
	 * Static state is written by the parse methods and read by onReceive; it stays in place
	 * between broadcasts for as long as the process lives.
	 */
	public static String msgSuccess = "", msgError = "", msgResponse = "";

	/**
	 * Each map holds the keys "operation_name", "id" and "nummsgs". The list is replaced only when
	 * a reply has a non-empty success and an empty error.
	 */
	public static ArrayList<HashMap<String, String>> msgList;

	public static String opsSuccess = "", opsError = "";
	/**
	 * Holds the raw reply from whichever of parseNotes or parseOperations ran last; in onReceive's
	 * order that is the notes reply.
	 */
	public static String lastResponse;

	/**
	 * Each map holds "operation_name" and "id", with the id copied from the reply's "opitem_id".
	 */
	public static ArrayList<HashMap<String, String>> opsList;

	public static String notesError = "", notesSuccess = "";
	/**
	 * Each map holds every key of one reply object with its value as text; onReceive reads only
	 * "notes_id" and "notes_text".
	 */
	public static ArrayList<HashMap<String, String>> notesList;

	@Override
	public void onReceive(Context context, Intent arg1) {

		// Without a loaded customer nothing is fetched and no notification is posted.
		if (!AppUtils.loadCustomer(context))
			return;

		if (AppUtils.isNetworkAvailable(context)) {
			if (AppUtils.isLoggedIn(context)) {
				// Check For Operations

				fetchOperations(context);
				// Notifications are posted only when error is empty and success is not. A failed
				// fetch sets error to a fixed text, so the list from an earlier broadcast is not
				// posted again.
				if (opsError.equals("")) {
					if (!opsSuccess.equals("")) {
						if (opsList.size() > 0) {
							for (int i = 0; i < opsList.size(); i++) {

								HashMap<String, String> ops = opsList.get(i);

								String opItemId = ops.get("id");
								String opname = ops.get("operation_name");

								// nums is empty, so the notification ID is the operation id
								// itself.
								showNotification(context, opItemId, opname,
										"تم تجهيز العملية! انقر لمشاهدة التفاصيل",
										"", "op");
							}
						}
					}
				}

				// Check For Messages

				fetchMessages(context);
				if (msgError.equals("")) {
					if (!msgSuccess.equals("")) {
						if (msgList.size() > 0) {
							for (int i = 0; i < msgList.size(); i++) {

								HashMap<String, String> msg1 = msgList.get(i);

								String opname = msg1.get("operation_name");
								String msgPostId = msg1.get("id");
								String numMsgs = msg1.get("nummsgs");

								// The count is passed as nums, so the ID is post id plus count:
								// post "40" with "3" messages gives 43. A changed count gives a
								// different ID and a separate notification.
								showNotification(context, msgPostId, opname,
										"لديك رسائل " + numMsgs + " ",
										numMsgs, "msg");

							}

						}
					}
				}

				// Notification Notes
				
				
				fetchNotes(context);
						    	
				
				if(notesError.equals(""))
				{
					if(!notesSuccess.equals(""))
					{
						if(notesList.size()>0)
						{
						   // Only the first note is shown, with the total count in the title
						   int i=0;
							while(i<(1))
							{
								HashMap<String,String> notes = notesList.get(i);
								
								String notesId = notes.get("notes_id");
								String notesText = notes.get("notes_text");
								
								// The title carries the total note count and the text shows the
								// first note; with empty nums the ID is notes_id.
								showNotification(context, notesId, "لديك  "+notesList.size()
										+ " اشعار جديد ", notesText, "", "notes");
								
								i++;
							}
							
							
							
						}
					}
				}

			}
		}
	}

	// Fetch Notification Notes
	public void fetchNotes(Context context) {
		// The request body holds the client id and the shared key; the same pair is sent by all
		// three fetch methods.
		HashMap<String, String> map = new HashMap<String, String>();
		HashMap<String, String> clientInfo = AppUtils.getClientInfo(context);
		
		map.put("client_id", clientInfo.get("client_id"));
		map.put("key", AppUtils.secretKey);

		ServerRequestTask request;

		String[] urlPairs = AppUtils.makePair("android/notifyNotes", "POST");

		// On Honeycomb and later the task goes to the thread pool executor, so it runs alongside
		// other AsyncTasks instead of waiting in the serial queue. Older versions use execute.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		    request = new ServerRequestTask(context, map, null, null, "checknotify");
	        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlPairs);
		} else {
			request = new ServerRequestTask(context, map, null, null, "checknotify");
			request.execute(urlPairs);
		}
		// the receiver decides on this alarm's answer: it is read here, before onReceive goes on
		try {
			// get() blocks the calling thread until the task finishes. Any exception from get,
			// from the cast or from parsing leaves a non-empty notesError, which makes onReceive
			// skip the notes block.
			parseNotes((String) request.get(), "checknotify");
		} catch (Exception e) {
			notesError = "خطأ اثناء قراءة البيانات";
		}
		
	}

	// Fetch Notification Messages
	public void fetchMessages(Context context) {
		HashMap<String, String> map = new HashMap<String, String>();
		HashMap<String, String> clientInfo = AppUtils.getClientInfo(context);

		map.put("client_id", clientInfo.get("client_id"));
		map.put("key", AppUtils.secretKey);

		ServerRequestTask request;

		String[] urlPairs = AppUtils.makePair("android/notemsg", "POST");

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			request = new ServerRequestTask(context, map, null, null, "notemsg");
			request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlPairs);
		} else {
			request = new ServerRequestTask(context, map, null, null, "notemsg");
			request.execute(urlPairs);
		}
		// the receiver decides on this alarm's answer: it is read here, before onReceive goes on
		try {
			// A failure here sets msgError, which stops onReceive from posting message
			// notifications for this broadcast.
			parseMessages((String) request.get(), "notemsg");
		} catch (Exception e) {
			msgError = "خطأ اثناء قراءة البيانات";
		}
	}

	// Fetch Done Operations
	public void fetchOperations(Context context) {

		HashMap<String, String> map = new HashMap<String, String>();
		HashMap<String, String> clientInfo = AppUtils.getClientInfo(context);

		map.put("client_id", clientInfo.get("client_id"));
		map.put("key", AppUtils.secretKey);

		ServerRequestTask request;

		String[] urlPairs = AppUtils.makePair("android/checkNotifications",
				"POST");

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			request = new ServerRequestTask(context, map, null, null, "notisops");
			request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlPairs);
		} else {
			request = new ServerRequestTask(context, map, null, null, "notisops");
			request.execute(urlPairs);
		}
		// the receiver decides on this alarm's answer: it is read here, before onReceive goes on
		try {
			parseOperations((String) request.get(), "notisops");
		} catch (Exception e) {
			opsError = "خطأ اثناء قراءة البيانات";
		}
	
	}

	/**
	 * Parses a notes reply: it copies success and error into the static fields and, for the
	 * "checknotify" action, rebuilds notesList from the "data" array. Any JSON failure replaces
	 * notesError with a fixed text.
	 */
	public static void parseNotes(String response, String action) {
		lastResponse = response;
		try {

			final JSONObject jsonResponse = new JSONObject(response);

			String errMessage = "", successMessage = "";

			// getString throws when a key is missing, and the outer catch handles it, so a reply
			// must carry both keys even when their values are empty.
			successMessage = jsonResponse.getString("success");
			errMessage = jsonResponse.getString("error");

			notesSuccess = successMessage;
			notesError = errMessage;

			// Unlike parseMessages, the list is replaced whenever the action matches, even if the
			// reply reports an error.
			if (action.equals("checknotify")) {
				JSONArray dataArray = jsonResponse.getJSONArray("data");

				ArrayList<HashMap<String, String>> dataObjects = new ArrayList<HashMap<String, String>>();

				for (int i = 0; i < dataArray.length(); i++) {

					JSONObject dataObject = dataArray.getJSONObject(i);

					HashMap<String, String> map = new HashMap<String, String>();

					Iterator<?> keys = dataObject.keys();

					while (keys.hasNext()) {
						String key = (String) keys.next();
						String value = null;
						try {
							// Values are stringified with toString, so numbers and nested objects
							// are stored as text.
							value = dataObject.get(key).toString();

							map.put(key, value);
						} catch (JSONException e) {

						}
					}

					dataObjects.add(map);
				}

				notesList = dataObjects;
			}

		} catch (Exception e) {
			notesError = "خطأ اثناء قراءة البيانات";
		}

	}

	/**
	 * type picks the target activity: "msg", "op" or "notes". Any other value leaves a bare Intent
	 * with no component. opItemId and opName go in as extras.
	 */
	public static void showNotification(Context context, String opItemId,
			String opName, String msg, String nums, String type) {

		Intent intent = new Intent();

		if (type.equals("msg"))
			intent = new Intent(context, ChatActivity.class);

		if (type.equals("op"))
			intent = new Intent(context, DetailActivity.class);

		if (type.equals("notes"))
			intent = new Intent(context, NotesActivity.class);

		intent.putExtra("opitem_id", opItemId);
		intent.putExtra("operation_name", opName);

		// The request code is the current time cast to int, so each call gets its own
		// PendingIntent. With flags 0, a matching existing one would be reused along with its old
		// extras.
		PendingIntent pi = PendingIntent.getActivity(context, (int) System
				.currentTimeMillis(), intent, 0);
		// Build notification
		Uri alarmSound = Uri.parse("android.resource://"
				+ context.getPackageName() + "/" + R.raw.sound);

		Notification noti = new NotificationCompat.Builder(context)
				.setContentInfo("")
				.setSmallIcon(R.drawable.logo)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								R.drawable.logo))
				.setContentTitle(opName).setContentText(msg).setContentIntent(
						pi).setAutoCancel(true).setSound(alarmSound)

				.setTicker(msg).build();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int NOTIFICATION_ID = 0;

		// Example: opItemId "12" with nums "3" gives ID 15, and with empty nums it gives 12. Both
		// values must be numeric, or parseInt throws a NumberFormatException that is not caught
		// here.
		if (!nums.equals(""))
			NOTIFICATION_ID = Integer.parseInt(opItemId)
					+ Integer.parseInt(nums);
		else
			NOTIFICATION_ID = Integer.parseInt(opItemId);

		notificationManager.notify(NOTIFICATION_ID, noti);

	}

	/**
	 * Parses a message reply into msgSuccess, msgError and msgList, and keeps the raw text in
	 * msgResponse. The list is rebuilt only for a successful, error-free "notemsg" reply.
	 */
	public static void parseMessages(String response, String action) {
		msgResponse = response;
		try {

			final JSONObject jsonResponse = new JSONObject(response);

			String errMessage = "", successMessage = "";

			successMessage = jsonResponse.getString("success");
			errMessage = jsonResponse.getString("error");

			msgSuccess = successMessage;
			msgError = errMessage;

			if (!msgSuccess.equals("")) {
				if (msgError.equals("")) {
					if (action.equals("notemsg")) {
						JSONArray dataArray = jsonResponse.getJSONArray("data");

						ArrayList<HashMap<String, String>> dataObjects = new ArrayList<HashMap<String, String>>();

						for (int i = 0; i < dataArray.length(); i++) {

							JSONObject dataObject = dataArray.getJSONObject(i);

							HashMap<String, String> map = new HashMap<String, String>();

							// A missing key in any element sends control to the outer catch,
							// leaving msgList as it was and msgError set.
							String operation_name = dataObject.getString(
									"operation_name").toString();
							String msg_post_id = dataObject.getString(
									"msg_post_id").toString();
							String nummsgs = dataObject.getString("nummsgs")
									.toString();

							map.put("operation_name", operation_name);
							map.put("id", msg_post_id);
							map.put("nummsgs", nummsgs);

							dataObjects.add(map);
						}

						msgList = dataObjects;
					}
				}
			}

		} catch (Exception e) {
			msgError = "خطأ اثناء قراءة البيانات";
		}

	}

	/**
	 * Parses an operations reply into opsSuccess, opsError and opsList, and keeps the raw text in
	 * lastResponse. For "notisops" the list is rebuilt from "data" whatever the reply's error
	 * says.
	 */
	public static void parseOperations(String response, String action) {
		lastResponse = response;
		try {

			final JSONObject jsonResponse = new JSONObject(response);

			String errMessage = "", successMessage = "";

			successMessage = jsonResponse.getString("success");
			errMessage = jsonResponse.getString("error");

			opsSuccess = successMessage;
			opsError = errMessage;

			if (action.equals("notisops")) {
				JSONArray dataArray = jsonResponse.getJSONArray("data");

				ArrayList<HashMap<String, String>> dataObjects = new ArrayList<HashMap<String, String>>();

				for (int i = 0; i < dataArray.length(); i++) {

					JSONObject dataObject = dataArray.getJSONObject(i);

					HashMap<String, String> map = new HashMap<String, String>();

					String operation_name = dataObject.getString(
							"operation_name").toString();

					String opitem_id = dataObject.getString("opitem_id")
							.toString();
					map.put("operation_name", operation_name);
					map.put("id", opitem_id);

					dataObjects.add(map);
				}

				AlarmReceiver.opsList = dataObjects;
			}

		} catch (Exception e) {
			opsError = "خطأ اثناء قراءة البيانات";
		}

	}

	/**
	 * Does nothing; the fetch methods take their results through request.get() instead.
	 */
	@Override
	public void onResponse(String response, String action, String... extras) {

	}
}
