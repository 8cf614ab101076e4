/*
 * Renders operation items, each a map of string fields, as list rows: a title, a summary line
 * built from the non-empty fields, a status icon and action icons. The icons open detail, chat,
 * edit and print screens, or ask for confirmation and post a delete. Delete and edit share one
 * listener that reads the action and ids back from an underscore-joined tag string; the other
 * views get per-row anonymous listeners. Binding also writes the formatted post date into
 * OpsActivity's static labelDate, and the constructor casts the context to OpsActivity, so the
 * adapter only works inside that activity.
 */
package galnotia.yemoney.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import galnotia.yemoney.ChatActivity;
import galnotia.yemoney.DetailActivity;
import galnotia.yemoney.OperationActivity;
import galnotia.yemoney.OpsActivity;
import galnotia.yemoney.R;
import galnotia.yemoney.WebActivity1;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class OperationAdapter extends ArrayAdapter<HashMap<String, String>> {

    private Context context;
    private int layoutId;
    /**
     * This is the same list passed to super, read by position on each bind.
     */
    ArrayList<HashMap<String, String>> items = null;

    public OperationAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, String>> data) {
        super(context, layoutResourceId, data);

        this.context = context;
        this.layoutId = layoutResourceId;
        this.items = data;

        // Throws ClassCastException for any context that isn't an OpsActivity.
        activity = (OpsActivity) context;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final HashMap<String, String> item = items.get(position);
        View row = convertView;
        OperationViewHolder holder = null;

        if (row == null) {

            if (row == null) {
                row = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);

            }
            holder = new OperationViewHolder();

            holder.titleView = (TextView) row.findViewById(R.id.item_title);
            holder.spansView = (TextView) row.findViewById(R.id.item_spans);
            holder.actionsLayout = (LinearLayout) row.findViewById(R.id.linactions);
            holder.deleteIcon = (ImageView) row.findViewById(R.id.imgdeleteItem);
            holder.editIcon = (ImageView) row.findViewById(R.id.imgeditItem);
            holder.messageIcon = (ImageView) row.findViewById(R.id.imgmsgItem);
            holder.printIcon = (ImageView) row.findViewById(R.id.imgprintItem);
            holder.eventView = (TextView) row.findViewById(R.id.txteventimgm);
            holder.checkButton = (Button) row.findViewById(R.id.btncheckstatus);
            row.setTag(holder);


        }
        else
        {
            holder = (OperationViewHolder)row.getTag();
        }

        // The title comes from operation_name when that key is present and non-empty.
        // opitem_name_op is used only when operation_name is absent or null, so an empty
        // operation_name leaves the title blank rather than falling back.
        String operation_name = "";
        if (item.containsKey("operation_name")&&item.get("operation_name")!=null) {
            if(item.get("operation_name").toString().equals("")||item.get("operation_name").toString()==null){}
                else
                operation_name = item.get("operation_name").toString();
        }
        else if (item.containsKey("opitem_name_op")&&item.get("opitem_name_op")!=null) {
            operation_name = item.get("opitem_name_op").toString();
        }

        holder.titleView.setText(operation_name);



        String opitem_typeoperation = "";
        if (item.get("opitem_typeoperation")!=null) {
            opitem_typeoperation = item.get("opitem_typeoperation").toString();
        }

        String id = "";
        if (item.get("opitem_id")!=null) {
            id = item.get("opitem_id").toString();
        }

        // The parsed id becomes the row's view id and the check button's tag.
        int itemId = Integer.parseInt(id);

        String typeOperation = "";
        // Type codes "1" and "2" map to fixed labels; any other code leaves the type out of the
        // summary.
        if(opitem_typeoperation.equals("1")){
            typeOperation = "شريحة";
        } else if(opitem_typeoperation.equals("2")){
            typeOperation = "برمجة";
        }

        String opitem_name = "";
        if (item.get("opitem_name")!=null) {
            opitem_name = item.get("opitem_name").toString();
        }

        String number_sim = "";
        if (item.get("opitem_number_sim")!=null) {
            number_sim = item.get("opitem_number_sim").toString();
        }

        String number_reg = "";
        if (item.get("opitem_number_reg")!=null) {
            number_reg = item.get("opitem_number_reg").toString();
        }

        String date_issue = "";
        if (item.get("opitem_date_issue")!=null) {
            date_issue = item.get("opitem_date_issue").toString();
        }

        String phone_number = "";
        if (item.get("opitem_tel")!=null) {
            phone_number = item.get("opitem_tel").toString();
        }

        // A value of "1" gives the ready label and any other present value gives the not-ready
        // label. A missing key adds nothing to the summary.
        String isDone = "";
        if (item.get("opitem_isDone")!=null) {
            String value = item.get("opitem_isDone").toString();

            if(value.equals("1")){
                isDone = "جاهز";
            } else {
                isDone = "غير جاهز";
            }
        }

        String isSeen = "";
        if (item.get("opitem_isSeen")!=null) {

                String value = item.get("opitem_isSeen").toString();

                if(value.equals("1")){
                    isSeen = "ملغي";
                } else {
                    isSeen = "مقيد";
                }

        }

        String price = "";
        if (item.get("opitem_price")!=null) {
            price = item.get("opitem_price").toString();
        }

        String anothersum = "";
        if (item.get("opitem_anothersum")!=null) {
            anothersum = item.get("opitem_anothersum").toString();
        }

        String runningbyuser = "";
        if (item.get("opitem_runningbyuser")!=null) {
            runningbyuser = item.get("opitem_runningbyuser").toString();
        }

        String status = "";

        String backColor = "#ffffff";
        // Odd positions get a tinted background and even ones white, giving striped rows; for
        // example, position 3 is tinted. The colour is set on every bind because recycled rows
        // keep their old colour.
        if(position%2==1){
            backColor = "#dbe6d4";
        }
        row.setBackgroundColor(Color.parseColor(backColor));

        // Each non-empty field adds a labelled piece to the summary. anothersum is skipped when it
        // is "0", and date_issue when it is "0000-00-00". For example, an item with only a price
        // and a readiness flag shows just those two parts.
        if(!price.equals("")&&price!=null){
            status += " السعر: " + price + " ";
        }
        if(!anothersum.equals("")&&anothersum!=null&&!anothersum.equals("0"))
        {
            status += " سلفة: "+anothersum +" ";
        }
       if(!typeOperation.equals("")) {
           status += "النوع: " + typeOperation + " ";
       }
        if(!opitem_name.equals("")&&opitem_name!=null){
                status += " الزبون: " + opitem_name + " ";
            }

        if(!phone_number.equals("")&&phone_number!=null){
            status += "  التلفون: "+phone_number +" ";
        }
        if(!number_reg.equals("")&&number_reg!=null){
            status += " رقم البطاقة: "+number_reg +" ";
        }
        if(!number_sim.equals("")&&number_sim!=null){
            status += " رقم الشريحة: "+number_sim +" ";
        }
        if(!date_issue.equals("")&&date_issue!=null && !date_issue.equals("0000-00-00")){
            status += " تأريخ الاصدار: "+date_issue +" ";
        }
        if(!isDone.equals("")){
            status += " الجاهزية: "+isDone +" ";
        }
        if(!isSeen.equals("")){
        }


        holder.spansView.setText(status);
        holder.deleteIcon.setId(position); // position sent with the delete request
        // The tags encode the action and ids for clickListener, which splits them on "_". For
        // example, "edit_15_3" yields action edit, item 15 and operation 3. The edit tag reads
        // opitem_operation_id with toString, so every item needs that key.
        holder.deleteIcon.setTag("del_" + id);
        holder.editIcon.setTag("edit_" + id + "_" + item.get("opitem_operation_id").toString());
        holder.messageIcon.setTag("msg_" + id);
        holder.printIcon.setTag("print_" +  id);


        holder.deleteIcon.setOnClickListener(clickListener);
        holder.editIcon.setOnClickListener(clickListener);
        holder.checkButton.setTag(itemId);
        holder.eventView.setTag("txteventimgm_" + id);

        String formattedDate = "";
        // The post date goes through AppUtils.parseDate and is formatted as weekday, short month
        // and day. It is written to the activity's shared label on every bind, so the label ends
        // up showing the date of whichever row was bound last.
        String check_date = item.get("opitem_date_posted");
        Date strDate = AppUtils.parseDate(check_date);
        SimpleDateFormat sdf = new SimpleDateFormat("E\u066c MMM dd");
        formattedDate = sdf.format(strDate);

        OpsActivity.labelDate.setText(formattedDate);


        // The check button is hidden first, so a recycled row shows it only when this item's
        // opitem_isSeen is "1".
        holder.checkButton.setVisibility(LinearLayout.GONE);
        // Status icon precedence runs in this order. Done wins first. Next comes opitem_isSeen
        // "1", which also shows the check button. Then a runningbyuser other than "0" on an
        // unfinished item shows the running icon. Anything else shows the queued icon. These lines
        // call equals on opitem_isDone and opitem_isSeen directly, so both keys must be present.
        if(item.get("opitem_isDone").equals("1")){
            holder.eventView.setBackgroundResource(R.drawable.ic_true_done);
        }else if(item.get("opitem_isSeen").equals("1")){
            holder.eventView.setBackgroundResource(R.drawable.ic_true_ban);
            holder.checkButton.setVisibility(LinearLayout.VISIBLE);
        }else if(!runningbyuser.equals("0") && item.get("opitem_isDone").equals("0")  && !item.get("opitem_isSeen").equals("1")){
            holder.eventView.setBackgroundResource(R.drawable.ic_true_running);
        } else{
            holder.eventView.setBackgroundResource(R.drawable.ic_true_que);
        }

        final HashMap<String, String> listData = item;

        // A view keeps only one click listener, so this one is replaced by the print listener set
        // further down before any tap can reach it.
        holder.printIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v1) {
                Intent i = new Intent();
                i.putExtra("listData", listData);
                i.putExtra("opitem_id", item.get("opitem_id").toString());
                i.setClass(context, DetailActivity.class);
                context.startActivity(i);
            }

        });

        final String operation_name1 = operation_name;

        // The chat screen receives the item id and the title resolved above.
        holder.messageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("opitem_id", item.get("opitem_id").toString());
                i.putExtra("operation_name",operation_name1);

                i.setClass(context, ChatActivity.class);
                context.startActivity(i);

            }

        });

        // Tapping the summary opens the detail screen with the whole item map, while tapping the
        // title below passes only the id.
        holder.spansView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v1) {

                Intent i = new Intent();
                i.putExtra("listData", listData);
                i.putExtra("opitem_id", item.get("opitem_id").toString());
                i.setClass(context, DetailActivity.class);
                context.startActivity(i);

            }

        });

        holder.titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v1) {
                Intent i = new Intent();
                i.putExtra("opitem_id", item.get("opitem_id").toString());
                i.setClass(context, DetailActivity.class);
                context.startActivity(i);

            }

        });

        // Print opens WebActivity1 on the server's printsends page. The token parameter is the MD5
        // of a fresh eight-character random string, the client token and the item id concatenated
        // in that order. The random string itself goes in the key parameter, next to the client id
        // and the item id.
        holder.printIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v1) {
                String client_id = AppUtils.getClientInfo(context).get("client_id");
                String token = (String) AppUtils.getClientInfo(context).get("token");
                String randomstring = AppUtils.randomString(8);
                String cpass = AppUtils.md5(randomstring + token + (String) item.get("opitem_id"));

                String url;

                url = AppUtils.serverUrl + "App/printsends?cid=" + client_id + "&token=" + cpass + "&key=" + randomstring + "&id=" +  (String) item.get("opitem_id");

                Intent i = new Intent();
                i.setClass(context, WebActivity1.class);
                i.putExtra("url", url);
                context.startActivity(i);

            }

        });

        // Set ID on row
        row.setId(itemId);


        return row;
    }

    private OpsActivity activity;

    /**
     * One listener is shared by every row's delete and edit icons. It recovers the action and ids
     * by splitting the view tag on "_", so tmp[1] is the item id and, for edit, tmp[2] is the
     * operation id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final String[] tmp = String.valueOf(v.getTag()).split("_");
            final String action = tmp[0];
            final String opitem_id = tmp[1];


            if (action.equals("del")) {
                // The delete icon's id holds the row position that getView set.
                final int position = v.getId();
                AlertDialog.Builder dialogDelete = new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("حذف العملية")
                        .setMessage("هل أنت متأكد أنك ترغب في حذف العملية؟")
                        .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming posts to android/delete with the client id, key, item
                                // id and position under the request name "deleteitem". This
                                // listener does not remove the row from items.
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("client_id", AppUtils.getClientInfo(context).get("client_id"));
                                params.put("key", AppUtils.secretKey);
                                params.put("opitem_id", opitem_id);

                                params.put("position_del", String.valueOf(position));
                                String[] pair = AppUtils.makePair("android/delete", "POST");

                                new ServerRequestTask(context, params, null, null, "deleteitem").execute(pair);
                            }
                        })
                        .setNegativeButton("الغاء", null);

                dialogDelete.show();

            }

            // Opens OperationActivity with the item id and with the operation id taken from the
            // third tag part.
            if (action.equals("edit")) { // to open new activity
                Intent i = new Intent();
                i.setClass(context, OperationActivity.class);
                i.putExtra("opitem_id", opitem_id);
                i.putExtra("op_id", tmp[2]);
                context.startActivity(i);
            }

        }

    };

    /**
     * Caches one row's views so that findViewById runs only once per inflated row.
     */
    private static class OperationViewHolder {

        public TextView titleView;
        public TextView spansView;
        public LinearLayout actionsLayout;
        public ImageView deleteIcon;
        public ImageView editIcon;
        public ImageView messageIcon;
        public ImageView printIcon;
        public TextView eventView;
        public Button checkButton;

    }

}
