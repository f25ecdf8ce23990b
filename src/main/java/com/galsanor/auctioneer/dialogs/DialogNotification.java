/*
 * Shows a title and a message, with an OK button that closes the dialog. Callers can reveal a
 * cancel button or a start-offer input, change the title and text, set colors, and give OK an
 * animation. This class wires only the OK button to its own click handler.
 */
package com.galsanor.auctioneer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsanor.auctioneer.R;

public class DialogNotification extends Dialog implements android.view.View.OnClickListener {
		
	Context mContext;
	Animation growAnim;
	TextView tvTittle, tvText;
	LinearLayout llContainerDialog;
	public LinearLayout llContainerStartOffer;
	public EditText etStartOffer;
	Boolean isWon;
	
	public Button btnCancel, btnOk;
	
	/**
	 * The title and text are set once here and can be replaced later through setContent.
	 */
	public DialogNotification(Context context, String tittle, String text) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_notification);
		mContext = context;
		tvTittle = (TextView) findViewById(R.id.tvTittle);
		tvText = (TextView) findViewById(R.id.tvText);
		llContainerDialog = (LinearLayout) findViewById(R.id.llContainerDialog);
		llContainerStartOffer = (LinearLayout) findViewById(R.id.llContainerStartOffer);
		etStartOffer = (EditText) findViewById(R.id.etStartOffer);
		
		tvTittle.setText(tittle);
		tvText.setText(text);
		
		//---Listeners---
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
	}
	
	/**
	 * Only makes the button visible; whoever calls this attaches its click handler through the
	 * public field.
	 */
	public void setCancelButton(){
		btnCancel.setVisibility(View.VISIBLE);
	}
	
	public void setLLContainerStartOffer(){
		llContainerStartOffer.setVisibility(View.VISIBLE);	
	}
	
	/**
	 * Must be called before show for OK to animate; otherwise growAnim is still null and show
	 * attaches no animation.
	 */
	public void setJumpingAnimation(){
		growAnim = AnimationUtils.loadAnimation(mContext, R.anim.grow_spin);
	}
	
	public void setContent(String tittle, String text){
		tvTittle.setText(tittle);
		tvText.setText(text);
	}
	
	/**
	 * Both values go to setBackgroundColor and setTextColor, so they are color values, not
	 * resource ids.
	 */
	public void setColors(int backgroundResource, int textBackgroundResource){
		if(llContainerDialog != null){
			llContainerDialog.setBackgroundColor(backgroundResource);
		}	
		
		if(btnOk != null){
			btnOk.setTextColor(textBackgroundResource);
		}
	}
	
	@Override
    public void show(){
		btnOk.setAnimation(growAnim);
        super.show();
    }

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
