/*
 * Feeds a ListView of leads from ItemModel rows, in one of two modes chosen at construction by
 * is_from_received. Received leads show the sender and item taken from the description, a lead
 * date and, if one is set, a reformatted follow-up date. Given leads show only the item and a
 * date. The model's fields carry lead data: cost holds the date and referral holds the status
 * text, which sits on a badge tinted with the row's colour.
 */
package com.tortelix.referearn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortelix.referearn.R;
import com.tortelix.referearn.model.ItemModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LeadStatusAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<ItemModel> itemModelArrayList;

    private LayoutInflater layoutInflater;
    /**
     * Fixed at construction and applied to every row.
     */
    private boolean is_from_received;

    public LeadStatusAdapter(Context context, ArrayList<ItemModel> mList, boolean is_from_received) {
        layoutInflater = LayoutInflater.from(context);
        mContext = context;
        itemModelArrayList = mList;
        this.is_from_received = is_from_received;
    }

    @Override
    public int getCount() {
        return itemModelArrayList.size();
    }

    @Override
    public ItemModel getItem(int position) {
        return itemModelArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.lead_status_list_view, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.txtItemName = convertView.findViewById(R.id.txtItemName);
            viewHolder.txtDesc = convertView.findViewById(R.id.txtDesc);
            viewHolder.txtDesc1 = convertView.findViewById(R.id.txtDesc1);
            viewHolder.txtDate = convertView.findViewById(R.id.txtDate);
            viewHolder.txtStaus = convertView.findViewById(R.id.txtStaus);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.txtItemName.setText(itemModelArrayList.get(position).getName());

        // In received mode the description must contain the sender and item joined by #n#; for
        // example, "Shop#n#Laptop" gives "From: Shop" and "For: Laptop".
        if (is_from_received) {
            viewHolder.txtDesc1.setVisibility(View.VISIBLE);
            String[] senderAndItem = itemModelArrayList.get(position).getDesc().split("#n#");
            viewHolder.txtDesc.setText("From: " + senderAndItem[0]);
            viewHolder.txtDesc1.setText("For: " + senderAndItem[1]);
        } else {
            // Given mode has a single description line, so the second line is removed from the
            // layout.
            viewHolder.txtDesc1.setVisibility(View.GONE);
            viewHolder.txtDesc.setText("For: " + itemModelArrayList.get(position).getDesc());
        }

        String finalDate;
        if (is_from_received) {
            finalDate = "Lead Date: " + itemModelArrayList.get(position).getCost();
            String mFollow = itemModelArrayList.get(position).getFollow_date();
            // An empty follow-up string adds nothing. Otherwise the converted date is appended on
            // a new line under the lead date.
            if (mFollow.length() != 0) {
                finalDate = finalDate +
                        "\nNext follow up date : " + convertDate(mFollow);
            }
        } else {
            finalDate = "Date: " + itemModelArrayList.get(position).getCost();
        }
        viewHolder.txtDate.setText(finalDate);
        viewHolder.txtStaus.setText(itemModelArrayList.get(position).getReferrel());
        // getColor must be a string that Color.parseColor accepts, such as "#FF0000". The badge is
        // tinted through changeDrawableColor.
        viewHolder.txtStaus.setBackgroundDrawable(changeDrawableColor(mContext, R.drawable.custom_badge_blue, Color.parseColor(itemModelArrayList.get(position).getColor())));

        return convertView;
    }

    /**
     * Reparses a yyyy-MM-dd string and prints it as dd-MMM-yyyy in the US locale, so the day moves
     * to the front and a month of 03 prints as Mar.
     */
    public String convertDate(String mString) {
        SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date newDate = null;
        try {
            newDate = spf.parse(mString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        spf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        return spf.format(newDate);
    }

    /**
     * mutate gives this drawable its own state, so the filter applied here does not recolour other
     * users of the same resource. SRC_IN replaces the colour of every opaque pixel with newColor
     * and keeps the alpha.
     */
    public static Drawable changeDrawableColor(Context context, int icon, int newColor) {
        final Drawable mDrawable = ContextCompat.getDrawable(context, icon).mutate();
        mDrawable.setColorFilter(new PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN));
        return mDrawable;
    }

    static class ViewHolder {
        TextView txtItemName, txtDesc, txtDesc1, txtDate, txtStaus;
    }
}
