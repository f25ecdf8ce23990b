/*
 * Menu screen with rows leading to three sub-screens: law base, contacts and help. Each row's
 * click listener starts its activity and plays the same slide-in animation pair. Back plays the
 * reverse pair, which the three sub-screens also use when they close.
 */
package com.galsanor.auctioneer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.galsanor.auctioneer.R;

public class ActivityInformation extends BaseSlidingActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionbarTittle("Информация");
        setContentView(R.layout.activity_information);

        LinearLayout llContacts = (LinearLayout) findViewById(R.id.llContacts);
        LinearLayout llLawBase = (LinearLayout) findViewById(R.id.llLawBase);
        LinearLayout llHelp = (LinearLayout) findViewById(R.id.llHelp);

        // overridePendingTransition is called right after startActivity so it replaces the default
        // animation for this transition.
        llLawBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityInformation.this,ActivityLawBase.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_to_left, R.anim.slide_to_right);
            }
        });

        llContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityInformation.this,ActivityContacts.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_to_left, R.anim.slide_to_right);
            }
        });

        llHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityInformation.this,ActivityHelp.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_to_left, R.anim.slide_to_right);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first, then the exit animation is set for that
        // closing.
        super.onBackPressed();
        overridePendingTransition(R.anim.grow_activity,
                R.anim.slide_left_to_right);
    }
}
