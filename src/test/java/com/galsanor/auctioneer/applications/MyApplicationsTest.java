/*
 * Opens the user's applications from the drawer. It checks paging, pull-to-refresh and opening a
 * row against the 42 applications the server holds for that user, in the server's order.
 */
package com.galsanor.auctioneer.applications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.activities.ActivityViewApplication;
import com.galsanor.auctioneer.classes.ApplicationFullData;
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;
import com.google.gson.Gson;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.AuctionServer;

public class MyApplicationsTest extends ApplicationsTestBase {

	static List<String> ids(List<?> items) {
		List<String> ids = new ArrayList<String>();
		for (Object item : items)
			ids.add(((ApplicationFullData) item).getApplicationId());
		return ids;
	}

	/** What the swipe gesture calls at its end. */
	static void pull(SwipeRefreshLayout layout) throws Exception {
		// The swipe itself is not simulated. The layout's private mListener field is read by
		// reflection and its onRefresh is called directly, so a renamed field in the support
		// library breaks this helper.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	@Test
	public void myApplicationsArePagedRefreshedAndOpened() throws Exception {
		server.reset();
		ActivityMain main = signIn();
		final ListView list = myApplications(main);
		assertEquals(main.getString(R.string.title_my_applications), main.getSupportActionBar().getTitle());

		List<String> all = ids(HttpRequestsHelpers.parseApplicationFullDataJSON(server.applicationsJson(USER_KEY)));
		assertEquals(42, all.size());
		// The first page shows the first 10 of the 42 server entries, in the same order.
		assertEquals(all.subList(0, 10), ids(items(list)));
		assertEquals("20004", all.get(3));
		assertEquals("На рассмотрении", status(list, 3));
		// scrolling to the end of the list loads the next pages, up to the last
		waitFor("all pages", () -> {
			// Selecting the last row each round reaches the end of the list, which loads another
			// page, until all 42 entries are in.
			list.setSelection(list.getCount() - 1);
			return items(list).size() == all.size();
		});
		assertEquals(all, ids(items(list)));

		// once reviewed, a refresh shows the new status from the first page again
		server.advance(AuctionServer.REVIEW_MILLIS);
		pull((SwipeRefreshLayout) main.findViewById(R.id.activity_main_swipe_refresh_layout));
		waitFor("the refreshed list", () -> items(list).size() == 10);
		assertEquals("Принята", status(list, 3));

		shadowOf(list).performItemClick(3);
		Intent view = nextStarted(main);
		assertEquals(ActivityViewApplication.class.getName(), view.getComponent().getClassName());
		// The clicked row is passed as JSON in the chosenItem extra, carrying the raw status
		// Accepted rather than its shown text.
		ApplicationFullData chosen = new Gson().fromJson(view.getStringExtra("chosenItem"), ApplicationFullData.class);
		assertEquals("20004", chosen.getApplicationId());
		assertEquals("Accepted", chosen.getApplicationStatus());
	}
}
