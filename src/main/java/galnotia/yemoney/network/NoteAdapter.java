/*
 * Fills rows of notes from parallel arrays (titles, icon names, icon colours, icon backgrounds)
 * plus a list of maps holding per-note text colours and a display type. The titles array backs the
 * ArrayAdapter, so its length sets the row count, and every other array and the map list need an
 * entry at each of those positions. A note whose display type is "img" and that has a jpg path
 * shows a remote image through ImageLoader in place of the icon; other notes show a font icon.
 * Rows are recycled through a holder stored in the view tag.
 */
package galnotia.yemoney.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import galnotia.yemoney.R;
import galnotia.yemoney.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class NoteAdapter extends ArrayAdapter<String> {

    Context context;
    int layoutId;
    String[] titles = null;
    /**
     * One loader is built in the constructor and reused for every image row.
     */
    ImageLoader imageLoader;

    private String[] iconColors = null;
    private String[] icons = null;
    private String[] backgroundColors = null;
    ArrayList <HashMap <String, String>> data;
    public NoteAdapter(Context context, int layoutId, String[] title, String[] iconColor, String[] icon, String[] backgroundColor, ArrayList <HashMap <String, String>> dat) {
        super(context, layoutId, title);
        this.context = context;
        this.layoutId = layoutId;
        this.titles = title;
        this.iconColors = iconColor;
        this.icons = icon;
        this.backgroundColors = backgroundColor;
        this.data = dat;
        imageLoader=new ImageLoader(context);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        NoteViewHolder holder = null;

        if(convertView == null){

            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            }

            holder = new NoteViewHolder();

            holder.textNote = (TextView)convertView.findViewById(R.id.textnote);


            holder.iconText = (TextView)convertView.findViewById(R.id.txticon);
            holder.image=(ImageView) convertView.findViewById(R.id.img);



            convertView.setTag(holder);
        }
        else
        {
            holder = (NoteViewHolder)convertView.getTag();
        }

      // Any exception thrown while binding is caught and dropped, such as an index past an array's
      // end or a colour that parseColor rejects. The row is then returned with whatever had been
      // set before the failure.
      try{
          String title = titles[position];

          holder.textNote.setText(title);

          //ICON
          Typeface font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
          // An icon is applied only when its name contains "fa". The name is passed to
          // AppUtils.getStringResource, and the result is drawn in the font loaded just above.
          // Otherwise the text and typeface stay as the recycled view had them.
          if(icons[position] != null && !icons[position].isEmpty() && !icons[position].equals("") && icons[position].contains("fa")){
              holder.iconText.setText(AppUtils.getStringResource(context, icons[position]));
              holder.iconText.setTypeface(font);
          }
          // A colour is parsed only if it contains "#"; without one the icon falls back to the
          // colorBasemain2 resource.
          if(iconColors[position] != null && !iconColors[position].isEmpty() && !iconColors[position].equals("") && iconColors[position].contains("#")){
              holder.iconText.setTextColor(Color.parseColor(iconColors[position]));
          } else {
              holder.iconText.setTextColor(ContextCompat.getColor(context, R.color.colorBasemain2));
          }

          // The icon's background is cast to GradientDrawable, so the row layout must give txticon
          // a shape background for this tint to work.
          if(backgroundColors[position] != null && !backgroundColors[position].isEmpty() && backgroundColors[position].contains("#")){
              ((GradientDrawable)holder.iconText.getBackground()).setColor(Color.parseColor(backgroundColors[position]));
          }
          if (data.get(position).get("text_color")!=null && data.get(position).get("text_color").contains("#")) {
              holder.textNote.setTextColor(Color.parseColor(data.get(position).get("text_color")));
          }
          if (data.get(position).get("text_background")!=null && data.get(position).get("text_background").contains("#")) {
              holder.textNote.setBackgroundColor(Color.parseColor(data.get(position).get("text_background")));
          }

          String  type=data.get(position).get("typedisplay");

          if (type!=null&&type.equals("img")){
              holder.iconText.setVisibility(View.GONE);

              String image_path=data.get(position).get("path_img");

              // For example, a path_img of "@../uploads/a.jpg" loses "@" and then "..", giving
              // "/uploads/a.jpg", which is appended to AppUtils.serverUrl. The early return skips
              // the line that makes the icon visible again, so image rows keep it hidden.
              if (image_path!=null&&!image_path.equals("")&&image_path.contains("jpg")) {
                  image_path=image_path.replace("@","");
                  image_path=image_path.replace("..","");
                  String imageUrl=AppUtils.serverUrl+image_path;

                  holder.image.setVisibility(View.VISIBLE);
                  imageLoader.displayImage(imageUrl,holder.image);
                  return convertView;
              }
              else{
                  holder.image.setVisibility(View.GONE);
              }
          }else {

              holder.image.setVisibility(View.GONE);
          }
          // Reached only by rows without a shown image; it undoes the GONE that a recycled image
          // row may have left on the icon.
          holder.iconText.setVisibility(View.VISIBLE);

      }
      catch(Exception w){

      }


        return convertView;
    }

    public static class NoteViewHolder {
        public TextView textNote;
        public TextView iconText;
        ImageView image;
    }
}
