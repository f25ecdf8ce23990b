package com.galsanor.auctioneer.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.galsanor.auctioneer.AppTestBase;
import com.galsanor.auctioneer.activities.ActivityAuctionDetails;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.activities.InitializationActivity;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opening an auction from a view link handed to the start-up screen.
 */
public class AuctionLinkTest extends AppTestBase {

	/** Hands the link to the app as Android does, and follows start-up into the main screen. */
	static ActivityMain openLink(String link) {
		// Robolectric resolves no intents, so the start-up activity is named explicitly alongside
		// ACTION_VIEW.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName("com.galsanor.auctioneer",
				InitializationActivity.class.getName());
		InitializationActivity splash = Robolectric.buildActivity(InitializationActivity.class, view).setup().get();
		// The start-up screen only starts main. Main is then built from the intent it recorded.
		return Robolectric.buildActivity(ActivityMain.class, nextStarted(splash)).setup().get();
	}

	@Test
	public void aViewLinkOpensTheMainScreenThenTheAuction() throws Exception {
		Intent details = nextStarted(openLink(Data.VIEW_AUCTION_GUEST + "1033"));
		assertEquals(ActivityAuctionDetails.class.getName(), details.getComponent().getClassName());
		for (AuctionListItemInfo auction : HttpRequestsHelpers.parseAuctionListJSONArray(server.catalogueJson()))
			if (auction.get_auctionId().equals("1033")) {
				// The extra is compared as Gson JSON, so every serialized field of the catalogue
				// entry must match.
				assertEquals(new Gson().toJson(auction), details.getStringExtra("chosenItem"));
				// the auction as the server gives it by id carries its photos as well
				assertFalse(auction.get_imageIds().isEmpty());
				assertEquals(auction.get_imageIds(), HttpRequestsHelpers.parseAuctionListJSON(
						HttpRequestsHelpers.getUrlResponse(Data.GET_AUCTION_BY_ID, "1033")).get_imageIds());
			}

		// a link without the auction's id opens the main screen alone
		assertFalse(openLink(Data.VIEW_AUCTION_GUEST).getIntent().hasExtra("auctionToOpen"));

		// an auction the server does not know is reported, and nothing opens
		ActivityMain main = openLink(Data.VIEW_AUCTION_GUEST + "999");
		waitFor("the error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Неудалось открыть торги",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// After the error, main starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
