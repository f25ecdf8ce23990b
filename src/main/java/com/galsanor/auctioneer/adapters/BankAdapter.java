/*
 * Shows each BankDetails in the list as one text row holding its getText value; getItem and
 * getItemId read the same list by position.
 */
package com.galsanor.auctioneer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.classes.BankDetails;

import java.util.ArrayList;

public class BankAdapter extends BaseAdapter {
    ArrayList<BankDetails> bankDetails;
    Context context;


    public BankAdapter(ArrayList<BankDetails> bankDetails, Context context) {
        this.context=context;
        this.bankDetails=bankDetails;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so no state carries over
        // between rows.
        View rowView = inflater.inflate(R.layout.single_info_list_row_2, parent, false);

        // The row layout must contain a TextView with the platform id text1.
        TextView textView = (TextView) rowView.findViewById(android.R.id.text1);

        setBankDetailsText(bankDetails, position, textView, context);

        return rowView;
    }

    @Override
    public int getCount() {
        return bankDetails.size();
    }

    @Override
    public Object getItem(int position) {
        return bankDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as id, so ids shift when the list changes.
        return position;
    }



    private void setBankDetailsText(ArrayList<BankDetails> bankDetails, int position, TextView v, Context context) {
        v.setText(bankDetails.get(position).getText());

    }
}
