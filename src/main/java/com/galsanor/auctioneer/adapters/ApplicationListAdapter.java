/*
 * Presents a list of ApplicationFullData records as rows of R.layout.application_list_item, each
 * showing the auction number, the creation date and the status text. The constructor fixes the
 * backing list, getCount and getItem read it by position, and getView inflates a row once and
 * keeps its three text views in a ViewHolder stored as the row's tag, so recycled rows skip the
 * view lookups.
 */
package com.galsanor.auctioneer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.classes.ApplicationFullData;

import java.util.ArrayList;

public class ApplicationListAdapter extends BaseAdapter{

	Context mContext;
	ArrayList<ApplicationFullData> mApplicationFullData;
	
	/**
	 * The list is kept by reference, not copied; a null argument becomes an empty list so getCount
	 * returns 0 instead of throwing.
	 */
	public ApplicationListAdapter(ArrayList<ApplicationFullData> applicationsFullData, Context context) {
		mApplicationFullData = applicationsFullData;
		mContext = context;
		if(applicationsFullData == null)
			mApplicationFullData = new ArrayList<ApplicationFullData>();
	}
	
	@Override
	public int getCount() {
		return mApplicationFullData.size();
	}

	@Override
	public Object getItem(int position) {
		return mApplicationFullData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an item's id changes when rows before it are inserted
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.application_list_item, parent, false);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvTittle = (TextView) convertView.findViewById(R.id.tvTittle);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder that was set as its tag when it was first
            // inflated.
            holder = (ViewHolder) convertView.getTag();
        }
		
		holder.tvTittle.setText("Заявка на торги №" + mApplicationFullData.get(position).getAuctionId());
		holder.tvDate.setText("Дата создания: " + mApplicationFullData.get(position).getApplicationCreateDate());
		holder.tvStatus.setText(mApplicationFullData.get(position).getApplicationStatusText());
		
		return convertView;
	}

	 class ViewHolder {
	        TextView tvTittle;
	        TextView tvDate;
	        TextView tvStatus;
	    }
	
}
