/*
 * Shows payment records one per row, with number, date, sum and status text. Each row's four text
 * views are looked up once at inflation and kept in a ViewHolder on the row's tag. Every bind then
 * only sets the text from the record at that position.
 */
package com.galsanor.auctioneer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.tools.EnumerationData;

import java.util.ArrayList;

public class EnumerationListAdapter extends ArrayAdapter<EnumerationData> {

    Context mContext;
    ArrayList<EnumerationData> values;

    public EnumerationListAdapter(Context mContext, ArrayList<EnumerationData> values) {
        // The layout given to super is used only by ArrayAdapter's own view code, such as
        // getDropDownView; getView below inflates enumeration_list_item instead.
        super(mContext, R.layout.auction_list_row, values);
        this.mContext = mContext;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = ((LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.enumeration_list_item, parent, false);

            holder.tvEnumerationId = (TextView) convertView.findViewById(R.id.tvEnumerationId);
            holder.tvPaymentDate = (TextView) convertView.findViewById(R.id.tvPaymentDate);
            holder.tvRefundAmount = (TextView) convertView.findViewById(R.id.tvRefundAmount);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);

            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder, so no lookups repeat.
            holder = (ViewHolder) convertView.getTag();
        }

        EnumerationData mEnumerationData = values.get(position);

        // Prefixing "" turns any value into text: a payment number 42 shows as "42", and a null
        // value as "null".
        holder.tvEnumerationId.setText("" + mEnumerationData.getPaymentNumber());
        holder.tvPaymentDate.setText("" + mEnumerationData.getPaymentDate());
        holder.tvRefundAmount.setText("" + mEnumerationData.getPaymentSum());
        holder.tvStatus.setText("" + mEnumerationData.getStatusText());

        return convertView;
    }

    private class ViewHolder {
        TextView tvEnumerationId;
        TextView tvPaymentDate;
        TextView tvRefundAmount;
        TextView tvStatus;
    }
}
