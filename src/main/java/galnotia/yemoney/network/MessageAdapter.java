/*
 * Binds chat messages, each a map of string fields, into list rows. Each row shows the text and
 * date, a send-state icon, a seen marker, and a bubble aligned right or left by sender. Rows are
 * recycled through a view holder kept in the view tag. Tapping a bubble opens a dialog whose
 * delete button posts a delete request for that message. It then at once drops the message from
 * the backing list, which the adapter shares with ArrayAdapter through the constructor, so the
 * list view refreshes.
 */
package galnotia.yemoney.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import galnotia.yemoney.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageAdapter extends ArrayAdapter<HashMap<String, String>> {

    Context context;
    int layoutId;
    /**
     * This is the same list handed to super, so removing an entry here changes the count the
     * adapter reports.
     */
    ArrayList<HashMap<String, String>> items = null;
    /**
     * Holds the most recently opened action dialog. Each bubble tap replaces it, and the cancel
     * and delete handlers dismiss whatever it holds at that moment.
     */
    public Dialog dialog;
    public MessageAdapter(Context context, int layoutId, ArrayList<HashMap<String, String>> items) {
        super(context, layoutId, items);
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final HashMap<String, String> item = items.get(position);
        MessageViewHolder holder = null;

        if (convertView == null) {

            if (convertView == null) {
                // The context is cast to Activity to reach its inflater, so the adapter must be
                // built with an Activity.
                LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
                convertView = layoutInflater.inflate(layoutId, parent, false);
            }

            holder = new MessageViewHolder();

            holder.messageText = (TextView) convertView.findViewById(R.id.singlmsgchat);
            holder.dateText = (TextView) convertView.findViewById(R.id.singldmsgchat);
            holder.statusText = (TextView) convertView.findViewById(R.id.singlerrormsg);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.contentWithBackground);
            holder.errorText = (TextView) convertView.findViewById(R.id.singlerrormsgd);

            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        holder.messageText.setText(item.get("msg_text").toString());
        holder.dateText.setText(item.get("msg_date_posted").toString());

        String type = item.get("type").toString();
        String from  = item.get("msg_from").toString();
        // A missing or empty msg_id counts as "0", which marks a message the server hasn't given
        // an id yet. For example, a row with no msg_id gets the pending icon below and parses to
        // id 0.
        String msgId = "0";
        if(item.get("msg_id") != null && !item.get("msg_id").equals("")) {
             msgId = item.get("msg_id").toString();
        }

        String isseen = item.get("isseen").toString();
        final int id = Integer.parseInt(msgId);


        if (msgId.equals("0")) {
            holder.statusText.setBackgroundResource(R.drawable.ic_send_pinding);
        } else {
            holder.statusText.setBackgroundResource(R.drawable.ic_true);
        }

        // The seen marker shows only when the message type is "c_" plus this client's id and
        // isseen is "1". The else branch clears it with resource 0 so a recycled row doesn't keep
        // an old marker.
        String client_id = AppUtils.getClientInfo(context).get("client_id");
        if (type.equals("c_" + client_id.toString())&&isseen.equals("1")) {
            holder.errorText.setBackgroundResource(R.drawable.ic_true);
        } else {
            holder.errorText.setBackgroundResource(0);
        }

        LinearLayout.LayoutParams messageDirection;

        // A type equal to "c_" plus the sender id picks the incoming background aligned right;
        // every other message gets the outgoing background on the left. New layout params are set
        // on each bind because a recycled row may carry the other side's gravity.
        if (type.equals("c_" + from)) {
            holder.contentLayout.setBackgroundResource(R.drawable.in_message_bg);
            holder.contentLayout.setGravity(Gravity.RIGHT);
            messageDirection = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            messageDirection.gravity= Gravity.RIGHT;
        } else {
            holder.contentLayout.setBackgroundResource(R.drawable.out_message_bg);
            holder.contentLayout.setGravity(Gravity.LEFT);
            messageDirection = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            messageDirection.gravity=Gravity.LEFT;
        }

        holder.contentLayout.setLayoutParams(messageDirection);

        final String  msgIdText = msgId;

        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog = new Dialog(context);
                dialog.setContentView(R.layout.item_dialog_chat);

                TextView del =(TextView) dialog.findViewById(R.id.delmsgchat);
                TextView cancel =(TextView) dialog.findViewById(R.id.cancelmsgchat);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The delete view's id is set to the numeric message id, while the request itself
                // sends msgIdText.
                del.setId(id);

                del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Builds the POST to android/delMsg with the client id, key and message
                        // id; "delmsg" is the request name handed to ServerRequestTask.
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("client_id", AppUtils.getClientInfo(context).get("client_id"));
                        params.put("key", AppUtils.secretKey);
                        params.put("msg_id", msgIdText);

                        String[] pair = AppUtils.makePair("android/delMsg", "POST");

                        ServerRequestTask task;

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){

                            task = new ServerRequestTask(context, params, null, null, "delmsg");

                        } else {

                            task = new ServerRequestTask(context, params, null, null, "delmsg");

                        }
                        task.execute(pair);

                        // The row is removed as soon as the request starts, without waiting for
                        // the server's reply. position is the value captured when this row was
                        // bound, so it indexes the list as it was at that time.
                        items.remove(position);
                        notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }

        });

        return convertView;
    }

    private static class MessageViewHolder {

        public TextView messageText;
        public TextView dateText;
        public TextView statusText;
        public LinearLayout contentLayout;
        public TextView errorText;

    }

}
