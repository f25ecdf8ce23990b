/*
 * Asks the user how to share: as a post or as a message. Subclasses implement both hooks. Each of
 * those buttons calls its hook and then dismisses the dialog, and cancel only dismisses.
 */
package com.galsanor.auctioneer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;

import com.galsanor.auctioneer.R;

/**
 * Dialog used to display what kind of share you want to do.
 * 
 */
public abstract class DialogShareWith extends Dialog {
	
	public abstract void onPostBtnClicked();
	public abstract void onMessageBtnClicked();
	
	/**
	 * The buttons are public so callers can adjust them after construction; their click handlers
	 * are set here.
	 */
	public DialogShareWith(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_with_dialog);
		// define views

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnMessage = (Button) findViewById(R.id.btnMessage);
		btnPost = (Button) findViewById(R.id.btnPost);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btnMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The hook runs before dismiss, while the dialog is still showing.
				onMessageBtnClicked();
				dismiss();
			}
		});
		
		btnPost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPostBtnClicked();
				dismiss();
			}
		});
	}

	public Button btnCancel, btnMessage, btnPost;
	
	Context mContext;
	Animation growAnim;

	
}
