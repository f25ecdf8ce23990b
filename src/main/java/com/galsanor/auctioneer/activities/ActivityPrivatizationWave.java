package com.galsanor.auctioneer.activities;

import android.os.Bundle;

import com.galsanor.auctioneer.R;

/**
 * A static screen about the privatization wave.
 */
public class ActivityPrivatizationWave extends BaseSlidingActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privatization_wave);
		setActionbarTittle("Волна приватизации");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.grow_activity, R.anim.slide_left_to_right);
	}
}
