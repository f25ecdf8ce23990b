/*
 * Shows the end-of-auction result as a dialog. The constructor fills the layout for a win or a
 * loss, show() gives the OK button an entrance animation, and tapping that button closes the
 * dialog.
 */
package com.galsanor.auctioneer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsanor.auctioneer.R;

/**
 * Диалог окончания торгов: выигрыш или проигрыш
 */
public class WinLooseDialog extends Dialog implements
		View.OnClickListener {
	Button btnOk;
	TextView tvWinOrLoose, tvAuctionId, tvDetails;
	LinearLayout llContainerDialog;
	Context mContext;
	
	Animation growAnim;
	int auctionId;
	Boolean isWon;

	public WinLooseDialog(Context context, int theme, int auctionId, boolean isWon) {
		super(context, theme);
		this.auctionId = auctionId;
		setContentView(R.layout.auction_end_dialog);
		mContext = context;
		llContainerDialog = (LinearLayout) findViewById(R.id.llContainerDialog);
		tvWinOrLoose = (TextView) findViewById(R.id.tvWinOrLoose);
		tvAuctionId = (TextView) findViewById(R.id.tvAuctionId);
		tvDetails = (TextView) findViewById(R.id.tvDetails);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		// A win gets the win texts on a green background. A loss gets the loss texts on grey, and
		// its button text is also turned grey.
		if (isWon){
			tvWinOrLoose.setText(R.string.win_greetings);
			tvDetails.setText(R.string.win_details);	
			llContainerDialog.setBackgroundResource(R.color.green);
		}else{
			tvWinOrLoose.setText(R.string.loose_greetings);
			tvDetails.setText(R.string.loose_details);
			llContainerDialog.setBackgroundResource(R.color.grey);
			btnOk.setTextColor(mContext.getResources().getColor(R.color.grey));
			
		}
		tvAuctionId.setText("№ торгов "+auctionId);
	}

	@Override
	public void show() {
		// The animation is loaded again on every show() and set before super.show(), so it runs
		// each time the dialog appears.
		growAnim = AnimationUtils.loadAnimation(mContext, R.anim.grow_spin);
		btnOk.setAnimation(growAnim);
		super.show();
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}


}
