/*
 * Binds daily ledger entries, each a map of string fields, to list rows that each carry a print
 * button. getView reuses or inflates a row, caches its views in a DailyHolder tag, and derives the
 * amount, date and note text from the daily_* keys. It then wires the print button to open
 * WebActivity1 on a server print URL built for that entry. The context is cast to Activity for
 * inflation, so an Activity must be supplied.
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

// The DailyListAdapter class
public class DailyListAdapter extends ArrayAdapter <HashMap<String, String>> {
	
	Context context;
	int layoutRes;
	ArrayList<HashMap<String, String>> items = null;
	
	public DailyListAdapter(Context context, int resource,
			ArrayList<HashMap<String, String>> items) {
		super(context, resource, items);
		
		this.context=context;
		this.layoutRes= resource;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DailyHolder holder = null;
		
		 // Fetched once so the text binding and the click listener below both read the same entry.
		 HashMap<String, String> item = items.get(position);

		if (convertView == null) {
			
			if(convertView == null){
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			convertView = inflater.inflate(layoutRes, parent, false);
			}
			
			holder = new DailyHolder();

			holder.dateView = (TextView)convertView.findViewById(R.id.datetime);
			holder.titleView = (TextView)convertView.findViewById(R.id.title);
			holder.printButton = (Button) convertView.findViewById(R.id.print);
			holder.endView = (TextView) convertView.findViewById(R.id.payan);
			holder.amountView = (TextView) convertView.findViewById(R.id.amount);
			
			convertView.setTag(holder);
		}
		else {
			holder = (DailyHolder)convertView.getTag();
		}

		String id = "";
		if (item.get("daily_id") != null)
           id = item.get("daily_id");

		String title = "";
		String amount = "";
		String note = "";
		String datetime = "";

		//Credit
		if (item.get("daily_toyou") != null
				&& !item.get("daily_toyou").isEmpty()
				&& !item.get("daily_toyou").equals("0")) {
			// A credit needs a non-empty value other than "0"; only this branch sets the voucher
			// label shown in titleView, so a debit-only entry shows an empty title.
			title += "لكم:"+item.get("daily_toyou") + ". ";
			note = "سند قيد دائن رقم "+id;
			amount = item.get("daily_toyou");
		}

		//Debit
		if (item.get("daily_mustyou") != null
				&& !item.get("daily_mustyou").isEmpty()
				&& !item.get("daily_mustyou").equals("0")) {
			title += "عليكم:"+item.get("daily_mustyou") + ". ";
			// Runs after the credit branch, so when both sides are non-zero the debit wins: toyou
			// 500 with mustyou 200 shows 200.
			amount = item.get("daily_mustyou");
		}

		//Notes
		if (item.get("daily_note") != null
				&& !item.get("daily_note").isEmpty()) {
			title += "البيان:" + item.get("daily_note") + ". ";
		}

		//Dates
		if (item.get("daily_date") != null
				&& !item.get("daily_date").isEmpty()) {
			datetime = item.get("daily_date");
		}

		holder.dateView.setText(datetime);
		holder.titleView.setText(note);
		// amount stays empty when neither side qualifies, leaving only the fixed prefix and
		// currency text.
		holder.amountView.setText("المبلغ: "+amount+" ريال يمني ");
		
		if(item.get("daily_note") != null && !item.get("daily_note").equals(""))
		   holder.endView.setText("البيان: "+item.get("daily_note"));
		else
		   holder.endView.setText("");
		
		// A new listener is attached on every bind, replacing the one a recycled row had, so a
		// click always refers to the current item.
		holder.printButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String clientID = "";

                clientID =AppUtils.getClientInfo(context).get("client_id");
                String token = AppUtils.getClientInfo(context).get("token");
                // A fresh 8-character key is made per click; the URL carries that key and the
                // AppUtils.md5 result of key, token and entry id concatenated, not the token
                // itself.
                String key = AppUtils.randomString(8);
                String access_key_md5 = AppUtils.md5(key+token+item.get("daily_id"));

                String url =AppUtils.serverUrl+"App/printsends?cid="+clientID+"&token="+access_key_md5+"&key="+key+"&id="+item.get("daily_id")+"&type=daily";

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
	 * Static, so the cached views hold no reference to the adapter.
	 */
	public static class DailyHolder{
		public TextView titleView;
		public TextView dateView;
		public Button printButton;
		public TextView endView;
		public TextView amountView;
	}

}
