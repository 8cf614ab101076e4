/*
 * Lists transaction rows, one HashMap per row, in an ArrayAdapter. getView inflates layoutRes once
 * per recycled view, caches its two TextViews in a PrcntHolder stored as the view's tag, then
 * fills a title from the operation name and id and a body from the amount, commission, percentage
 * and date. Rows alternate background colours by position. The context must be an Activity,
 * because the inflater comes from it.
 */
package galnotia.yemoney.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import galnotia.yemoney.R;

import java.util.ArrayList;
import java.util.HashMap;

// The PrcntAdapter class
public class PrcntAdapter extends ArrayAdapter <HashMap<String, String>> {
	
	Context context;
	int layoutRes;
	/**
	 * The same list given to super, so get(position) here matches the adapter's own rows.
	 */
	ArrayList<HashMap<String, String>> items = null;
	
	public PrcntAdapter(Context context, int resource,
			ArrayList<HashMap<String, String>> items) {
		super(context, resource, items);
		
		this.context=context;
		this.layoutRes= resource;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		PrcntHolder holder = null;
		
		HashMap<String, String> item = items.get(position);

		if (convertView == null) {
			
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			convertView = inflater.inflate(layoutRes, parent, false);
			
			holder = new PrcntHolder();

			holder.titleView = (TextView)convertView.findViewById(R.id.title);
			holder.endView = (TextView) convertView.findViewById(R.id.payan);
			
			// Later calls with this recycled view read the holder back instead of searching the
			// layout again.
			convertView.setTag(holder);
		}
		else {
			holder = (PrcntHolder)convertView.getTag();
		}

		holder.titleView.setText(value(item, "operation_name") + " رقم: " + value(item, "id"));
		holder.endView.setText("المبلغ: " + value(item, "opitem_price") + "\nالعمولة: " + value(item, "prcnt_amount")
				+ " (" + value(item, "prcnt") + "%)\nالتاريخ: " + value(item, "opitem_date_posted"));

		int color = Color.WHITE;
	  	  
	    // Set on every call because a recycled view keeps its old colour; for example position 3
	    // gets #FFE5EDED and position 4 white.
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

	private static String value(HashMap<String, String> item, String key) {
		// A missing key shows as empty text instead of "null" in the joined string.
		return item.get(key) == null ? "" : item.get(key);
	}

	public static class PrcntHolder{
		public TextView titleView;
		public TextView endView;
	}

}
