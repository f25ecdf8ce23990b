/*
 * Shows the static help layout under its title, and plays the shared reverse slide animation when
 * Back closes it.
 */
package com.galsanor.auctioneer.activities;

import android.os.Bundle;

import com.galsanor.auctioneer.R;

public class ActivityHelp extends BaseSlidingActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setActionbarTittle("Справка");

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.grow_activity,
                R.anim.slide_left_to_right);
    }
}
