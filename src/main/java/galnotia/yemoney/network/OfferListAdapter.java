/*
 * Builds rows for a list of offers, used both as a spinner's dropdown and as its closed view,
 * since both calls go through buildRow. offerType picks which map keys are read: "sabaoffer" uses
 * offer_name and offer_price, and "mobileoffer" uses the baga_ fields. Position 0 is drawn as a
 * centred prompt header, with its price and type views hidden. In sabaoffer mode, hideMode "1"
 * collapses prepaid rows and "0" collapses billing rows, so a single list can show only one kind.
 */
package galnotia.yemoney.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galnotia.yemoney.R;

import java.util.ArrayList;
import java.util.HashMap;

// The OfferListAdapter class
public class OfferListAdapter extends ArrayAdapter <HashMap<String, String>> {
	
    private Context context;
    private int layoutRes;
    private ArrayList<HashMap<String, String>> items;
    /**
     * Any value other than the two handled modes leaves each row as inflated, with no text set.
     */
    private String offerType = "";
    /**
     * The empty default hides nothing; it is checked only in sabaoffer mode.
     */
    private String hideMode = "";

	/**
	 * The four-argument form leaves hideMode empty, so no rows are collapsed.
	 */
	public OfferListAdapter(Context context, int resource,
                            ArrayList<HashMap<String, String>> items, String offertype) {
		super(context, resource, items);
		
		this.context=context;
		this.layoutRes= resource;
		this.items = items;
		 this.offerType = offertype;

	}

    public OfferListAdapter(Context context, int resource,
                            ArrayList<HashMap<String, String>> items, String offertype, String hideMode) {
        super(context, resource, items);

        this.context=context;
        this.layoutRes= resource;
        this.items = items;
        this.offerType = offertype;
        this.hideMode = hideMode;

    }

	/**
	 * A new row is inflated on every call and convertView is not reused, so the GONE states,
	 * colours and zero heights set for one position never carry over to another.
	 */
	public View buildRow(int position, View convertView, ViewGroup parent) {
		
		 HashMap<String, String> item = items.get(position);

			LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
			convertView = inflater.inflate(this.layoutRes, parent, false);
			
			OfferHolder holder = new OfferHolder();

			holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.priceView = (TextView) convertView.findViewById(R.id.price);
            holder.typeView = (TextView) convertView.findViewById(R.id.type);
            holder.extraView = (TextView) convertView.findViewById(R.id.another);
            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.rel);

			convertView.setTag(holder);

        // At position 0 only the header text is shown; the item at index 0 is not read.
        if(offerType.equals("sabaoffer")) {
            if (position == 0) {
                holder.titleView.setText("أختر الباقة");
                holder.titleView.setTextColor(Color.parseColor("#1975d7"));
                holder.titleView.setGravity(Gravity.CENTER);
                holder.priceView.setVisibility(View.GONE);
                holder.typeView.setVisibility(View.GONE);

            }else {

                String name = item.get("offer_name");
                // The type markers are removed from the shown title because the type appears
                // separately in typeView.
                holder.titleView.setText(name.replace("دفع مسبق", "").replace("فوتره", "").replace("فوترة", ""));
                holder.priceView.setText(item.get("offer_price") + " YER ");

                if (name.contains("دفع مسبق")) {
                    holder.typeView.setText("دفع مسبق");
                    // Zero height on both the row and its inner layout, along with GONE, keeps a
                    // hidden row from taking up space.
                    if(hideMode.equals("1")) {
                        RelativeLayout.LayoutParams layoutParams =
                                new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        0);
                        convertView.setLayoutParams(layoutParams);


                        holder.rowLayout.setLayoutParams(layoutParams);

                        convertView.setVisibility(View.GONE);
                    }

                } else if (name.contains("فوترة") || name.contains("فوتره")) {
                    holder.typeView.setText("فوترة");

                    if(hideMode.equals("0")) {
                        RelativeLayout.LayoutParams layoutParams =
                                new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        0);
                        convertView.setLayoutParams(layoutParams);
                        convertView.setVisibility(View.GONE);
                        holder.rowLayout.setLayoutParams(layoutParams);
                    }
                } else {
                    // Names with neither marker get no type label.
                    holder.typeView.setVisibility(View.GONE);
                }

            }
        }

        // The extra line is shown for every mobile row except the header.
        if(offerType.equals("mobileoffer")) {
            holder.extraView.setVisibility(View.VISIBLE);
        if (position == 0) {
            holder.titleView.setText("أختر الباقة");
            holder.titleView.setTextColor(Color.parseColor("#1975d7"));
            holder.titleView.setGravity(Gravity.CENTER);
            holder.priceView.setVisibility(View.GONE);
            holder.typeView.setVisibility(View.GONE);
            holder.extraView.setVisibility(View.GONE);

        }else {

            String name = item.get("baga_arname");
            holder.titleView.setText(name.replace("دفع مسبق", "").replace("فوتره", "").replace("فوترة", ""));
            holder.priceView.setText(item.get("baga_price") + " YER ");

            // Any paidtype containing a "0" counts as prepaid; for example both "0" and "10"
            // match, while "1" gets the billing label.
            if (item.get("paidtype").contains("0")) {
                holder.typeView.setText("دفع مسبق");
            } else {
                holder.typeView.setText("فوترة");

            }

            // The extra text is baga_typeline plus a network tag. 1X is checked first, so a name
            // with both 1X and 3G gets only " | 1X"; for example typeline "A" with name "Net 3G"
            // gives "A | 3G".
            String addition = item.get("baga_typeline");
            if (name.contains("1X")) {
                addition += " | 1X";
            } else if (name.contains("3G")) {
                addition += " | 3G";
            }

            holder.extraView.setText(addition);
        }
    }

	    return convertView;
	}

    /**
     * The dropdown and the closed spinner use the same builder, so the selected entry looks like
     * its row in the list, header included.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildRow(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildRow(position, convertView, parent);
    }

    /**
     * Holds the views that buildRow looks up for one row.
     */
    private static class OfferHolder {
		private TextView titleView;
        private TextView priceView;
        private TextView typeView;
        private TextView extraView;
        LinearLayout rowLayout;

	}

}
