/*
 * Binds payment records, each a map of paids_* string fields, to list rows with a print button.
 * getView reuses or inflates a row, caches its views in a PaymentHolder tag, and shows the date,
 * amount and note. The print button opens WebActivity1 on a server print URL built for the
 * payment. The context must be an Activity, because inflation casts it.
 */
package galnotia.yemoney.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import galnotia.yemoney.R;
import galnotia.yemoney.WebActivity1;

import java.util.ArrayList;
import java.util.HashMap;

// The PaymentListAdapter class
public class PaymentListAdapter extends ArrayAdapter <HashMap<String, String>> {
	
	Context context;
	int layoutRes;
	ArrayList<HashMap<String, String>> items = null;
	
	public PaymentListAdapter(Context context, int resource,
			ArrayList<HashMap<String, String>> items) {
		super(context, resource, items);
		
		this.context=context;
		this.layoutRes= resource;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		PaymentHolder holder = null;
		
		 // Read once so the bound text and the click listener refer to the same payment.
		 HashMap<String, String> item = items.get(position);

		if (convertView == null) {
			
			if(convertView == null){
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			convertView = inflater.inflate(layoutRes, parent, false);
			}
			
			holder = new PaymentHolder();

			holder.dateView = (TextView)convertView.findViewById(R.id.datetime);
			holder.titleView = (TextView)convertView.findViewById(R.id.title);
			holder.printButton = (Button) convertView.findViewById(R.id.print);
			holder.endView = (TextView) convertView.findViewById(R.id.payan);
			holder.amountView = (TextView) convertView.findViewById(R.id.amount);
			
			convertView.setTag(holder);
		}
		else {
			holder = (PaymentHolder)convertView.getTag();
		}

		String id = "";
		if (item.get("paids_id") != null)
           id = item.get("paids_id");

		String title = "";
		String amount = "";
		String note = "";
		String datetime = "";

		// Taken as is, with no null check, so a missing paids_amount appears as the text null in
		// the amount line.
		amount = item.get("paids_amount");
	
		//Notes
		if (item.get("paids_note") != null
				&& !item.get("paids_note").isEmpty()) {
			note += "البيان:" + item.get("paids_note") + ". ";
		}

		//Dates
		if (item.get("paids_date") != null
				&& !item.get("paids_date").isEmpty()) {
			datetime = item.get("paids_date");
		}

		holder.dateView.setText(datetime);
		// The title is always cleared, which also wipes any text a recycled row kept.
		holder.titleView.setText("");
		holder.amountView.setText("المبلغ: "+amount+" ريال يمني ");
		
		// The note line is shown only for a non-null, non-empty paids_note; otherwise earlier text
		// is cleared.
		if(item.get("paids_note") != null && !item.get("paids_note").equals(""))
		   holder.endView.setText("البيان: "+item.get("paids_note"));
		else
		   holder.endView.setText("");

        // Reattached on every bind so a recycled row prints the payment it now shows, keyed by
        // paids_id and sent with type=paids.
        holder.printButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String clientID = "";

                clientID =AppUtils.getClientInfo(context).get("client_id");
                String token = AppUtils.getClientInfo(context).get("token");
                // A new 8-character key per click, combined with the token and paids_id through
                // AppUtils.md5; the key itself is also sent.
                String key = AppUtils.randomString(8);
                String access_key_md5 = AppUtils.md5(key+token+item.get("paids_id"));

                String url =AppUtils.serverUrl+"App/printsends?cid="+clientID+"&token="+access_key_md5+"&key="+key+"&id="+item.get("paids_id")+"&type=paids";

                Intent intent = new Intent();
                intent.setClass(context, WebActivity1.class);
                intent.putExtra("url", url);
                context.startActivity(intent);
            }
        });


		int color = Color.WHITE;
	  	  
	    // Odd positions get the tinted background and even positions white.
	    if(position%2 == 1)
	    {
	      color=Color.parseColor("#FFE5EDED");
	    }
	    else
	    {
	      color=Color.parseColor("#ffffff");
	    }
	    
	    convertView.setBackgroundColor(color);
		
		return convertView;
	}

	/**
	 * Static holder of the row's cached views, kept in the row tag.
	 */
	public static class PaymentHolder{
		public TextView titleView;
		public TextView dateView;
		public Button printButton;
		public TextView endView;
		public TextView amountView;
	}

}
