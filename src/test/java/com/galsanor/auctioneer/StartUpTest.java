/*
 * Starts the app without signing in and checks that the main screen lists the first page of
 * auctions for the default query, with the total count the server reports for that query.
 */
package com.galsanor.auctioneer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;

import org.junit.Test;

import java.util.List;

public class StartUpTest extends AppTestBase {

	@Test
	public void startUpReachesTheMainScreenWithTheAuctionList() {
		ActivityMain main = startApp();
		final ListView list = (ListView) main.findViewById(R.id.list_view);
		// The wait needs a non-empty list whose first entry is an auction item, so it passes only
		// once auction data has reached the list.
		waitFor("auction rows", () -> items(list).size() > 0 && items(list).get(0) instanceof AuctionListItemInfo);

		assertEquals("Электронные торги в Казахстане", main.getSupportActionBar().getTitle());
		List<Object> rows = items(list);
		assertEquals(10, rows.size());
		// the first page is the stand-in's own answer to the default query
		List<String> ids = server.query("AcceptingApplications");
		assertEquals(ids.get(0), ((AuctionListItemInfo) rows.get(0)).get_auctionId());
		assertEquals("" + ids.size(), ((TextView) main.findViewById(R.id.tvNumberOfAuctions)).getText().toString());
		// Ten rows against more than ten ids shows that the list holds one page while the counter
		// shows the full total.
		assertTrue(ids.size() > 10);
	}
}
