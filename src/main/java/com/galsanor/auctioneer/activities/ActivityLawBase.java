/*
 * Shows the law-base screen, makes its two link text views respond to taps, and plays the shared
 * exit animation on Back.
 */
package com.galsanor.auctioneer.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.galsanor.auctioneer.R;

public class ActivityLawBase extends BaseSlidingActivity {
    TextView tvLinkLawBase,tvLinkReglament;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_law_base);
        tvLinkLawBase= (TextView) findViewById(R.id.tvLinkLawBase);
        // LinkMovementMethod makes links inside the text open when tapped; without it they would
        // be shown but would not respond.
        tvLinkLawBase.setMovementMethod(LinkMovementMethod.getInstance());

        tvLinkReglament=(TextView) findViewById(R.id.tvLinkReglament);
        tvLinkReglament.setMovementMethod(LinkMovementMethod.getInstance());

        setActionbarTittle("Правовая база");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.grow_activity,
                R.anim.slide_left_to_right);
    }

}
