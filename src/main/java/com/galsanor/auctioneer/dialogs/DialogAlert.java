/*
 * Shows a fixed alert from the dialog_no_connection layout, with no title, no dim behind it and a
 * transparent window background. Its OK and No buttons are public fields, so whoever creates the
 * dialog attaches their own click listeners. Without those listeners nothing closes it, because it
 * cannot be cancelled.
 */
package com.galsanor.auctioneer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;

import com.galsanor.auctioneer.R;

public class DialogAlert extends Dialog {
	public Button positive, negative;
	Context mContext;
	Animation growAnim;
	
	public DialogAlert(Context context) {
		super(context);
		
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Clears the dim flag so the screen behind stays at full brightness; the transparent
		// background lets the layout's own shape show.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    
        // Back presses and touches outside do not close the dialog; only code calling dismiss,
        // such as the button listeners, can.
        setCancelable(false);
        
        setContentView(R.layout.dialog_no_connection);
        
        positive = (Button) findViewById(R.id.btnOk);
		negative = (Button) findViewById(R.id.btnNo);
        
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void show() {
		super.show();
	}
}
