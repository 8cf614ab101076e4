/*
 * Runs a chat thread for one operation item, whose id comes from the "opitem_id" intent extra. It
 * loads messages from getMsgs, posts new ones to addMsg, marks the thread seen and polls every 20
 * seconds. All requests are ServerRequestTask calls tagged with callFn: "getmsgs" and "getmsgst"
 * rebuild the list, while "getmoremsgs" and "getmoremsgst" append to it and play a sound.
 * lastMsgId is shared state: it takes the id of the last record in each batch and of each sent
 * message, and every fetch sends it as "lastidmsg". A sent message shows in the list at once and
 * is updated with the server's id and date when the reply comes.
 */
package galnotia.yemoney;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.MessageAdapter;
import galnotia.yemoney.network.ScrollEndListener;
import galnotia.yemoney.network.AppUtils;
import galnotia.yemoney.network.ServerRequestTask;
import galnotia.yemoney.network.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity implements ResponseListener {

    public ListView messageList;
    public EditText messageInput;
    /**
     * Loader, error and send views are static, so they are shared by every instance of this
     * activity.
     */
    public static TextView loaderChat;
    public static TextView loaderMoreChat;
    public static TextView errorText;
    public static ImageView sendImage;
    public MessageAdapter adapter;
    public String opitemId = "";
    public static int selectedIndex = -1;
    public static int lastIndex = -1;
    public String lastSuccess = "";
    public String lastError = "";
    public String lastMsgId = "";
    /**
     * The same map that was sent as request parameters for the latest message, so it also carries
     * msg_text and the other fields shown by the adapter.
     */
    public HashMap<String, String> pendingMessage;
    public String messageText = "";
    /**
     * Backing list of the adapter. It must stay the same object the adapter holds, or
     * notifyDataSetChanged will not show changes.
     */
    ArrayList<HashMap<String, String>> messages;

    /**
     * Runs on the thread-pool executor so it can overlap other tasks, which the default serial
     * AsyncTask executor would queue.
     */
    public void fetchMessages(String callFn) {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
        requestParams.put("key", AppUtils.secretKey);
        requestParams.put("opitem_id", opitemId);
        requestParams.put("lastidmsg", lastMsgId);

        String[] urlPair = AppUtils.makePair("android/getMsgs", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestParams, null, null, callFn);
        task.listener = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlPair);
        else task.execute(urlPair);
    }

    @Override
    public void onResponse(String response, String callFn, String... args) {
        try {
            JSONObject json = new JSONObject(response);
            String success = json.getString("success");
            String error = json.getString("error");
            lastSuccess = success;
            lastError = error;
            if (lastSuccess.equals("") || !lastError.equals(""))
                ;
            else {
                if (callFn.equals("getmsgs") || callFn.equals("getmoremsgs") || callFn.equals("getmsgst") || callFn.equals("getmoremsgst")) {
                    JSONArray records = json.getJSONArray("data");
                    ArrayList<HashMap<String, String>> msgs = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < records.length(); i++) {
                        HashMap<String, String> row = new HashMap<String, String>();
                        JSONObject jsonObj = records.getJSONObject(i);
                        Iterator<String> iter = jsonObj.keys();
                        String msgId = jsonObj.getString("msg_id").toString();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                String value = jsonObj.get(key).toString();
                                row.put(key, value);
                            } catch (JSONException e) {
                            }
                        }
                        msgs.add(row);
                        // lastMsgId comes from the last record only, and an empty batch leaves it
                        // unchanged.
                        if (i == (records.length() - 1))
                            lastMsgId = msgId;
                    }
                    if (callFn.equals("getmsgs") || callFn.equals("getmsgst")) {
                        bindAdapter(msgs);
                        scrollToBottom();
                    } else {
                        appendMessages(msgs);
                        scrollToBottom();
                        playSound();
                    }
                    // The seen request returns under the "setmsgseen" tag, which no branch here
                    // acts on.
                    if (AppUtils.isNetworkAvailable(this))
                        markSeen();
                }
                if (callFn.equals("sendmsg")) {
                    messageInput.setText("");
                    JSONObject dataDic = json.getJSONObject("data");
                    String msg_id = dataDic.getString("msg_id");
                    String msg_date_posted = dataDic.getString("msg_date_posted");
                    lastMsgId = msg_id;
                    pendingMessage.put("msg_id", msg_id);
                    pendingMessage.put("msg_date_posted", msg_date_posted);
                    // ArrayList.remove drops the first element equal by content to the pending
                    // map, and add puts it back at the end. The pending message therefore stays
                    // last after the server fills in its id and date.
                    messages.remove(pendingMessage);
                    messages.add(pendingMessage);
                    adapter.notifyDataSetChanged();
                    scrollToBottom();
                }
            }
        } catch (Exception ex) {
            lastError = "خطأ اثناء قراءة البيانات";
        }
        if (!lastError.equals("")) {
            if (callFn.equals("getmsgs") || callFn.equals("getmoremsgs")) {
                errorText.setText(lastError);
                errorText.setVisibility(View.VISIBLE);
            }
            if (callFn.equals("sendmsg")) {
                Toast.makeText(this, "" + lastError, Toast.LENGTH_SHORT).show();
            }
        }
        if (callFn.equals("sendmsg")) {
            sendImage.setClickable(true);
            sendImage.setEnabled(true);
        }
        if (callFn.equals("getmsgs") || callFn.equals("getmoremsgs")) {
            loaderMoreChat.setVisibility(View.GONE);
            loaderChat.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the list and adapter with a fresh batch. It also sets a scroll listener whose
     * onLoadMore asks for older messages under "getmoremsgs".
     */
    public void bindAdapter(ArrayList<HashMap<String, String>> msgs) {
        adapter = new MessageAdapter(this, R.layout.item_chat, msgs);
        messages = msgs;
        messageList.setAdapter(adapter);
        messageList.setOnScrollListener(new ScrollEndListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                fetchMessages("getmoremsgs");
            }
        });
    }

    /**
     * Same request as fetchMessages; the timer in onCreate calls it with a polling tag.
     */
    public void pollMessages(String callFn) {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
        requestParams.put("key", AppUtils.secretKey);
        requestParams.put("opitem_id", opitemId);
        requestParams.put("lastidmsg", lastMsgId);
        String[] urlPair = AppUtils.makePair("android/getMsgs", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestParams, null, null, callFn);
        task.listener = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlPair);
        else task.execute(urlPair);
    }

    /**
     * Expects messages and adapter to be set already by bindAdapter or sendMessage, since it
     * appends to the existing list.
     */
    public void appendMessages(ArrayList<HashMap<String, String>> msgs) {
        messages.addAll(msgs);
        adapter.notifyDataSetChanged();
        messageList.setOnScrollListener(new ScrollEndListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                fetchMessages("getmoremsgs");
            }
        });
    }

    /**
     * Unlike the fetches, no lastidmsg is sent, so the whole thread for opitem_id is marked.
     */
    public void markSeen() {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
        requestParams.put("key", AppUtils.secretKey);
        requestParams.put("opitem_id", opitemId);
        String[] urlPair = AppUtils.makePair("android/setMsgSeen", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestParams, null, null, "setmsgseen");
        task.listener = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.execute(urlPair);
        else task.execute(urlPair);
    }

    /**
     * The request map also serves as the list row, with msg_date_posted empty until the server
     * replies. The row is added before the network check, so when offline it stays in the list
     * while the toast says no request was sent.
     */
    public void sendMessage() {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("client_id", AppUtils.getClientInfo(this).get("client_id"));
        requestParams.put("key", AppUtils.secretKey);
        requestParams.put("opitem_id", opitemId);
        messageText = messageInput.getText().toString();
        requestParams.put("msg_text", messageText);
        requestParams.put("isseen", "0");
        requestParams.put("type", "c_" + AppUtils.getClientInfo(this).get("client_id"));
        requestParams.put("msg_date_posted", "");
        requestParams.put("msg_post_id", "0");
        requestParams.put("msg_to", "28");
        requestParams.put("msg_from", AppUtils.getClientInfo(this).get("client_id"));

        // A null or empty list gets a new list and adapter, since there is nothing to append to.
        if (messages != null && messages.size() > 0) {
            messages.add(requestParams);
        } else {
            messages = new ArrayList<HashMap<String, String>>();
            messages.add(requestParams);
            adapter = new MessageAdapter(this, R.layout.item_chat, messages);
            messageList.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
        pendingMessage = requestParams;
        scrollToBottom();
        String[] urlPair = AppUtils.makePair("android/addMsg", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestParams, null, null, "sendmsg");
        task.listener = this;
        if (AppUtils.isNetworkAvailable(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlPair);
            else
                task.execute(urlPair);
        } else Toast.makeText(this, "يجب الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
    }

    /**
     * Selecting the last index scrolls there; the size guard avoids selecting -1, but messages
     * must already be non-null.
     */
    public void scrollToBottom() {
        if (messages.size() > 0)
            messageList.setSelection(messages.size() - 1);
    }

    /**
     * A new player is created per call and released in its completion callback so players do not
     * pile up.
     */
    public void playSound() {
        MediaPlayer mp = MediaPlayer.create(this, R.raw.sound);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        if (!AppUtils.isLoggedIn(this)) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(intent);
            return;
        }

        messageList = (ListView) findViewById(R.id.listchat);
        loaderChat = (TextView) findViewById(R.id.loadergifchat);
        loaderMoreChat = (TextView) findViewById(R.id.loadergifchatmore);
        errorText = (TextView) findViewById(R.id.txterrorchat);
        sendImage = (ImageView) findViewById(R.id.imgsendchat);
        messageInput = findViewById(R.id.messagechatinput);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("opitem_id"))
                opitemId = (String) extras.get("opitem_id");
            if (extras.containsKey("operation_name"))
                setTitle((String) extras.get("operation_name"));
        }

        if (AppUtils.isLoggedIn(this) && !opitemId.equals("")) {
            fetchMessages("getmsgs");
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing() || isDestroyed()) return;   // the chat was left: no more polling
                    if (AppUtils.isNetworkAvailable(ChatActivity.this)) {
                        // Before any message id is known, polling rebuilds the list with
                        // "getmsgst"; after that, "getmoremsgst" appends new records.
                        String callFn = "getmsgst";
                        if (!lastMsgId.equals(""))
                            callFn = "getmoremsgst";
                        pollMessages(callFn);
                    }
                    // Re-posting itself keeps the 20000 ms polling loop going until the check
                    // above stops it.
                    handler.postDelayed(this, 20000);
                }
            }, 20000);
        } else finish();

        sendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        if (!opitemId.equals("")) {
            int opitemId = Integer.parseInt(this.opitemId);
        }
    }

}
