/*
 * Lists Auction_document entries by name in single-title rows. The first bind of a row inflates it
 * and caches its title view in a Holder on the row's tag. Later binds of that recycled row reuse
 * the cached view instead of looking it up again.
 */
package com.galsanor.auctioneer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.tools.Auction_document;

import java.util.ArrayList;

public class ChooseFileToDownloadAdapter extends BaseAdapter {

    ArrayList<Auction_document> documents;
    Context mContext;

    public ChooseFileToDownloadAdapter(ArrayList<Auction_document> documents, Context mContext) {
        this.documents = documents;
        this.mContext = mContext;
    }


    @Override
    public int getCount() {
        return documents.size();
    }

    @Override
    public Auction_document getItem(int i) {
        // Narrows the return type to Auction_document, so callers need no cast.
        return documents.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder mHolder;
        TextView tvDocumentName;


        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.my_list_item_single_title, parent, false);

            tvDocumentName = (TextView) convertView.findViewById(R.id.tvTitle);

            mHolder = new Holder(tvDocumentName);

            convertView.setTag(mHolder);
        } else {
            // A recycled row already carries the Holder set when it was inflated.
            mHolder = (Holder) convertView.getTag();
            tvDocumentName = mHolder.tvDocumentName;
        }

        // Set on every bind, since a recycled row still shows the previous document's name.
        tvDocumentName.setText(documents.get(position).get_document_name());

        return convertView;
    }

    private class Holder {

        TextView tvDocumentName;

        Holder(TextView tvDocumentName) {
            this.tvDocumentName = tvDocumentName;
        }
    }
}
