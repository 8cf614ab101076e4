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
import java.util.TreeMap;

// The PrcntAdapter class
public class PrcntAdapter extends ArrayAdapter <HashMap<String, String>> {
	
	Context context;
	int layoutRes;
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
			
			convertView.setTag(holder);
		}
		else {
			holder = (PrcntHolder)convertView.getTag();
		}

		String id = "";
		if (item.get("id") != null)
           id = item.get("id");

		// only "id" is known of the row: the other fields are shown as they come, in a fixed order
		String details = "";
		TreeMap<String, String> fields = new TreeMap<String, String>(item);
		for (String key : fields.keySet()) {
			if (!key.equals("id"))
				details += key + ": " + fields.get(key) + "\n";
		}

		holder.titleView.setText("رقم: " + id);
		holder.endView.setText(details.trim());

		int color = Color.WHITE;
	  	  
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

	public static class PrcntHolder{
		public TextView titleView;
		public TextView endView;
	}

}
