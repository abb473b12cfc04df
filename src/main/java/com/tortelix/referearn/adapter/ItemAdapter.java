/*
 * Feeds a ListView with ItemModel rows and shows each one as name, description, cost and referral
 * in the lead_list_view layout. The adapter holds the caller's list itself rather than a copy, so
 * changes to that list appear when the view redraws.
 */
package com.tortelix.referearn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortelix.referearn.R;
import com.tortelix.referearn.model.ItemModel;

import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<ItemModel> itemModelArrayList;

    private LayoutInflater layoutInflater;


    public ItemAdapter(Context context, ArrayList<ItemModel> mList) {
        layoutInflater = LayoutInflater.from(context);
        mContext = context;
        itemModelArrayList = mList;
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
        // Ids are plain positions, so a row's id changes when items are inserted or removed before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Rows are recycled. A view is inflated and its four TextViews are cached in a ViewHolder
        // tag only when no old view is passed. Otherwise the cached tag is reused, so every field
        // below must be set on every call.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.lead_list_view, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.txtItemName = convertView.findViewById(R.id.txtItemName);
            viewHolder.txtItemDesc = convertView.findViewById(R.id.txtItemDesc);
            viewHolder.txtItemCost = convertView.findViewById(R.id.txtItemCost);
            viewHolder.txtItemRef = convertView.findViewById(R.id.txtItemRef);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.txtItemName.setText(itemModelArrayList.get(position).getName());
        viewHolder.txtItemDesc.setText(itemModelArrayList.get(position).getDesc());
        // Cost and referral get text labels; for example, a cost of 500 shows as "Approx cost:
        // 500".
        viewHolder.txtItemCost.setText("Approx cost: " + itemModelArrayList.get(position).getCost());
        viewHolder.txtItemRef.setText("Referral: " + itemModelArrayList.get(position).getReferrel());

        return convertView;
    }

    static class ViewHolder {
        TextView txtItemName, txtItemDesc, txtItemCost, txtItemRef;
    }
}
