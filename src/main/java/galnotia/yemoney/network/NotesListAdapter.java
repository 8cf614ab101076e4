/*
 * Shows a list of notes, each held as a map of string fields, and lets the user open or delete a
 * note. getView reuses recycled rows through a NoteHolder kept in the view's tag, then fills in
 * the date and text and gives alternate rows a tinted background. It sets two click listeners.
 * Tapping the text of a type "4" note with a numeric notes_ids opens DetailActivity. Tapping the
 * delete icon asks for confirmation, then sends a delete request through ServerRequestTask, whose
 * result goes to the NotesActivity given to the constructor.
 */
package galnotia.yemoney.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import galnotia.yemoney.DetailActivity;
import galnotia.yemoney.NotesActivity;
import galnotia.yemoney.R;

import java.util.ArrayList;
import java.util.HashMap;

// The NotesListAdapter class
public class NotesListAdapter extends ArrayAdapter<HashMap<String, String>> {
	
	/**
	 * Cast to Activity for inflating, so the adapter must be built with an Activity context; it is
	 * also used to start DetailActivity and to build the dialog.
	 */
	Context context;
	int layoutRes;
	ArrayList<HashMap<String, String>> items = null;
	/**
	 * Set as the delete task's listener, so this activity receives the server result.
	 */
	public NotesActivity activity;
	
	public NotesListAdapter(Context context, int resource,
			ArrayList<HashMap<String, String>> items,NotesActivity activity) {
		super(context, resource, items);
		
		this.context=context;
		this.layoutRes= resource;
		this.items = items;
        this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated and its views are looked up once, then kept in the tag. A recycled
        // row gets its holder back from the tag, so findViewById is not repeated.
        NoteHolder holder = null;
		 HashMap<String, String> item = items.get(position);

		if (convertView == null) {
			
			if(convertView == null){
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			convertView = inflater.inflate(layoutRes, parent, false);
			}
			

            holder = new NoteHolder();

			holder.dateView = (TextView)convertView.findViewById(R.id.datenote);
			holder.noteView = (TextView)convertView.findViewById(R.id.textnote);

            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.imgdeletenote);

            convertView.setTag(holder);
		}
		else {
			holder = (NoteHolder)convertView.getTag();
		}

        // Each field defaults to an empty string when its key is missing, so the later setText and
        // equals calls never get null.
        String opitem_id = "";
        if (item.get("notes_id") != null)
           opitem_id = item.get("notes_id").toString();

        String nc_id = "";
        if (item.get("nc_id") != null)
            nc_id = item.get("nc_id").toString();

        String notes_text = "";
        if (item.get("notes_text") != null)
            notes_text = item.get("notes_text").toString();

        String notes_date_posted = "";
        if (item.get("notes_date_posted") != null)
            notes_date_posted = item.get("notes_date_posted").toString();

        String notes_type = "";
        if (item.get("notes_type") != null)
            notes_type = item.get("notes_type").toString();

        String notes_ids = "";
        if (item.get("notes_ids") != null)
            notes_ids = item.get("notes_ids").toString();

        String isreadbyclient = "";
        if (item.get("nc_isreadbyclient") != null)
            isreadbyclient = item.get("nc_isreadbyclient").toString();

		holder.dateView.setText(notes_date_posted);

        holder.noteView.setText(notes_text);

        int color = Color.WHITE;
	  	  
	    // Odd positions get the tinted colour and even positions stay white; for example position
	    // 3 gives 3 % 2 == 1, so that row is tinted.
	    if(position%2 == 1)
	    {
	      color=Color.parseColor("#FFE5EDED");
	    }
	    else
	    {
	      color=Color.parseColor("#ffffff");
	    }
	    
	    convertView.setBackgroundColor(color);
        // Rows are recycled, so the position is stored on the icon at each bind and read back when
        // it is clicked, not captured once.
        holder.deleteIcon.setTag(position);

        // Copied into final locals so the anonymous listener below can capture this row's values.
        final String type = notes_type;
        final String ids = notes_ids;
        holder.noteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only type "4" notes whose ids are non-empty and numeric open the detail screen,
                // with ids passed as opitem_id; for example type "4" with ids "57" opens it, while
                // ids "" or type "2" does nothing.
                if(type.equals("4")){
                    if(!ids.equals("") && AppUtils.isNumber(ids)) {
                       Intent intent = new Intent();
                       intent.setClass(context, DetailActivity.class);
                       intent.putExtra("opitem_id", ids);
                       context.startActivity(intent);
                    }

                }

            }
        });

        final String noteID = nc_id;

        holder.deleteIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Read from the tag, so this is the position the view was last bound to.
                int position = Integer.parseInt(v.getTag().toString());
                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("حذف الاشعار")
                        .setMessage("هل أنت متأكد أنك ترغب في حذف الاشعار؟")
                        .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Request body: the client's id from stored client info, the key
                                // from AppUtils, the note's nc_id and the deleted row's position.
                                HashMap<String, String> postValues = new HashMap<String, String>();
                                postValues.put("client_id", AppUtils.getClientInfo(context).get("client_id"));
                                postValues.put("key", AppUtils.secretKey);
                                postValues.put("nc_id", noteID);
                                postValues.put("position_del", String.valueOf(position));
                                // Stored in a static field of NotesActivity before the task
                                // starts, so it is already set when any result reaches the
                                // listener.
                                NotesActivity.selectedPosition = String.valueOf(position);

                                // The endpoint path and HTTP method are passed to the task as its
                                // execute arguments.
                                String[] url = AppUtils.makePair("android/deleteNote", "POST");

                                ServerRequestTask task = new ServerRequestTask(context,postValues, null, null, "deletenote");
                                task.listener = activity;

                                // From Honeycomb on, execute() runs tasks one at a time on a
                                // single thread; the thread pool executor lets this request run
                                // alongside other tasks.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                                } else {
                                    task.execute(url);
                                }
                            }
                        })
                        .setNegativeButton("الغاء", null)
                        .show();
            }
        });
		
		return convertView;
	}

	/**
	 * Caches one row's views so rebinding does not have to search the layout again.
	 */
	public static class NoteHolder {
        public TextView dateView;
        public TextView noteView;
        public ImageView deleteIcon;
    }

}
