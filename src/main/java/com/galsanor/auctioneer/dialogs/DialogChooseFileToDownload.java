/*
 * Shows a list of auction documents through ChooseFileToDownloadAdapter and reports which row the
 * user tapped. Subclasses supply onFileSelected. A tap calls it with the row position and then
 * closes the dialog, and the cancel button closes the dialog without calling it.
 */
package com.galsanor.auctioneer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.adapters.ChooseFileToDownloadAdapter;
import com.galsanor.auctioneer.tools.Auction_document;

import java.util.ArrayList;

public abstract class DialogChooseFileToDownload extends Dialog {

	/**
	 * Receives the adapter position of the tapped row; its meaning depends on the order the
	 * adapter gives the documents.
	 */
	public abstract void onFileSelected(int docIndex);

	/**
	 * 
	 * @param documents
	 *            - List used to display the items
	 */
	public DialogChooseFileToDownload(ArrayList<Auction_document> documents, Context context) {
		super(context);
		// The no-title feature has to be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.listview_download_documents);
		mContext = context;
		this.documents = documents;
		gson = new Gson();
		listView = (ListView) findViewById(R.id.listView);
		mChooseFileToDownloadAdapter = new ChooseFileToDownloadAdapter(documents, mContext);
		listView.setAdapter(mChooseFileToDownloadAdapter);

		// set item on click listener. When item is clicked, call fileselected event
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The callback runs while the dialog is still showing; dismiss follows right
				// after.
				onFileSelected(position);
				dismiss();
			}
		});
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	ListView listView;

	Context mContext;
	Button btnCancel;
	ArrayList<Auction_document> documents;
	ChooseFileToDownloadAdapter mChooseFileToDownloadAdapter;
	Gson gson;
}
