/*
 * Binds a list of client records, each a map of string fields, to the rows of a list view. getView
 * inflates a row only when no recycled view is offered, caches its child views in a ClientHolder
 * stored as the row's tag, and then fills the text. It also chooses between a remote picture and a
 * one-letter initial, and packs client fields into the action buttons' tags. Each call rewrites
 * every shown property, because a recycled row still carries the previous client's state. The
 * context passed in must be an Activity, since inflation casts it to one.
 */
package galnotia.yemoney.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import galnotia.yemoney.R;
import galnotia.yemoney.images.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;

// The ClientListAdapter class
public class ClientListAdapter extends ArrayAdapter <LinkedHashMap<String, String>> {
	
	/**
	 * Kept because getView casts it to Activity to reach the layout inflater.
	 */
	private Context context;
	private int layoutRes;
	/**
	 * The same list handed to the ArrayAdapter superclass; getView indexes it directly by
	 * position.
	 */
	private ArrayList<LinkedHashMap<String, String>> items = null;
	private String filter = "-1";
	ImageLoader imageLoader;
	
	public ClientListAdapter(Context context, int resource,
			ArrayList<LinkedHashMap<String, String>> items,String filter) {
		super(context, resource, items);
		
		this.context=context;
		this.layoutRes= resource;
		this.items = items;
		this.filter = filter;
        imageLoader = new ImageLoader(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;

		
		ClientHolder holder = null;

        // Only a freshly inflated row needs its child views looked up; a recycled row already
        // holds its ClientHolder in its tag.
        if (row == null) {
			
			if(row == null){
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutRes, parent, false);
			}

            holder = new ClientHolder();

			holder.tradeNameView = (TextView)row.findViewById(R.id.tradename);
			holder.descView = (TextView)row.findViewById(R.id.desc);
			holder.imageView = (ImageView)row.findViewById(R.id.roundedImageView);
			holder.iconView = (TextView) row.findViewById(R.id.icon);
			holder.setDeviceButton = (Button) row.findViewById(R.id.setdevicebtn);
            holder.activateButton = (Button) row.findViewById(R.id.activatebtn);
            holder.resetPasswordButton = (Button) row.findViewById(R.id.rstpassbtn);
            holder.infoButton = (Button) row.findViewById(R.id.infobtn);
            holder.deactivateButton = (Button) row.findViewById(R.id.unactivatebtn);
            holder.transferButton = (Button) row.findViewById(R.id.btntransf);
            holder.reportButton = (Button) row.findViewById(R.id.btnreport);

            row.setTag(holder);
			
		}else{
			holder = (ClientHolder)row.getTag();
        }

			holder.tradeNameView.setText(items.get(position).get("name_f"));
			holder.descView.setText(items.get(position).get("name") + " الموبايل: "+items.get(position).get("tel"));

            String path_img = items.get(position).get("path_img");
            String name = items.get(position).get("name");
            String name_f = items.get(position).get("name_f");
            // Takes the first character as the fallback initial, so name_f must be a non-empty
            // string; active and path_img must also be non-null, since equals is called on them
            // below.
            String name_ex = name_f.substring(0, 1);
            String client_id = items.get(position).get("client_id");
            String tel = items.get(position).get("tel");
            String email = items.get(position).get("email");
            String notes = items.get(position).get("notes");
            String active = items.get(position).get("active");
            String deviceNumber = items.get(position).get("device_number");

            String myactive = active.equals("1")?"فعال":"غير فعال";
            // Joins labelled fields with '@' so the tag can be split back into separate lines; a
            // field that itself contains '@' adds an extra piece to that split.
            holder.infoButton.setTag("رقم الحساب: "+  client_id + "@" + "الاسم الرباعي: "+name + "@" + "الاسم التجاري: "+ name_f + "@" + " الموبايل: " + tel + "@" + "اسم الدخول: " + email + "@" + "العنوان: " + notes + "@" + "الحالة: " + myactive
            + "@" + "ارقام الاجهزة المصرحة:" + deviceNumber);
            holder.iconView.setText(name_ex);
            holder.setDeviceButton.setTag(name+"@"+client_id+"@"+deviceNumber);
            // Both toggle buttons carry the same id and current state, differing only in the
            // trailing act or unact marker.
            holder.activateButton.setTag(client_id+"@"+active+"@"+"act");
            holder.deactivateButton.setTag(client_id+"@"+active+"@"+"unact");
            holder.resetPasswordButton.setTag(client_id);
            holder.transferButton.setTag(client_id);
            holder.reportButton.setTag(client_id+"@"+name+ '/' +" "+name_f);

            // Exactly one toggle button is shown: "0" shows activate, and any other value shows
            // deactivate; both branches set both buttons because a recycled row may keep the
            // opposite state.
            if (active.equals("0")) {
                holder.activateButton.setVisibility(View.VISIBLE);
                holder.deactivateButton.setVisibility(View.GONE);
            } else {
                holder.activateButton.setVisibility(View.GONE);
                holder.deactivateButton.setVisibility(View.VISIBLE);
            }

            // An empty path, or one without "jpg", falls back to the initial letter instead of
            // loading a picture.
            if(!path_img.equals("")) {
                if (path_img.contains("jpg")) {

                    // Strips every '@' and '..' before prefixing the server URL, so
                    // "../uploads/a.jpg" becomes "/uploads/a.jpg".
                    String imagePath = path_img.replace("@", "").replace("..", "");

                    imageLoader.displayImage(AppUtils.serverUrl + imagePath, holder.imageView);
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.iconView.setVisibility(View.GONE);

                } else {
                    holder.imageView.setVisibility(View.GONE);
                    holder.iconView.setVisibility(View.VISIBLE);

                }
            }else{
                holder.imageView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.VISIBLE);
            }

		int color = Color.WHITE;
	  	  
	    // Odd positions get a faint grey tint, so position 3 is tinted and position 4 stays white.
	    if(position%2 == 1)
	    {
	      color=Color.parseColor("#f9f9f9");
	    }
	    else
	    {
	      color=Color.parseColor("#ffffff");
	    }
	    
	    row.setBackgroundColor(color);
		
		return row;
	}

	/**
	 * Caches a row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	private class ClientHolder{
		private TextView tradeNameView;
		private TextView descView;
		private ImageView imageView;
		private TextView iconView;
		private Button setDeviceButton;
        private Button activateButton;
        private Button resetPasswordButton;
        private Button infoButton;
        private Button deactivateButton;
        private Button transferButton;
        private Button reportButton;
	}

}
