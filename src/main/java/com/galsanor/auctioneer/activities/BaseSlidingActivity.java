package com.galsanor.auctioneer.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: an appcompat activity whose title is set in the action bar.
 */
public class BaseSlidingActivity extends AppCompatActivity {

	/**
	 * getSupportActionBar() is null when the theme gives no action bar.
	 */
	public void setActionbarTittle(String tittle) {
		getSupportActionBar().setTitle(tittle);
	}
}
