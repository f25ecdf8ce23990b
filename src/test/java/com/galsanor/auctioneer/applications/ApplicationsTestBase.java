package com.galsanor.auctioneer.applications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.galsanor.auctioneer.AppTestBase;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityAuctionDetails;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.classes.ApplicationFullData;
import com.galsanor.auctioneer.classes.MenuItems;
import com.galsanor.auctioneer.fragments.MenuFragment;
import com.galsanor.auctioneer.tools.AuctionDetailsViewer;
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;
import com.galsanor.auctioneer.tools.WarrantyPayment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Helpers of the applications' tests. */
public abstract class ApplicationsTestBase extends AppTestBase {
	/** The details screen of an auction, opened by id from the main screen as the app opens links. */
	static ActivityAuctionDetails details(ActivityMain main, int id) {
		// The details screen is started as the main screen starts it. Robolectric only records the
		// start, so the intent is then built into a real activity.
		new AuctionDetailsViewer().viewAuctionDetails(id, main, main);
		return Robolectric.buildActivity(ActivityAuctionDetails.class, nextStarted(main)).setup().get();
	}

	/** The newest shown dialog of that class. */
	@SuppressWarnings("unchecked")
	static <T extends Dialog> T dialog(final Class<T> type) {
		// A one-element holder, because the lambda can only write through captured, effectively
		// final locals.
		final Object[] found = new Object[1];
		waitFor("a " + type.getSimpleName(), () -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			// Scans from newest to oldest and stops at the first match. Dismissed dialogs stay in
			// the shown list, which is why isShowing is checked too.
			for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--)
				if (type.isInstance(shown.get(i)) && shown.get(i).isShowing())
					found[0] = shown.get(i);
			return found[0] != null;
		});
		return (T) found[0];
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The row of the payments' list that shows this amount, scrolled into view. */
	static android.view.View row(final ListView list, String amount) {
		// Matches on the payment's amount, then checks that the visible view shows the same text.
		// It throws when no payment has that amount, so callers never get null.
		for (int i = 0; i < list.getCount(); i++)
			if (((WarrantyPayment) list.getItemAtPosition(i)).getflPaymentAmount().toString().equals(amount)) {
				final int position = i;
				list.setSelection(position);
				// setSelection takes effect on a later layout, so this waits until the position is
				// on screen before reading its child.
				waitFor("row " + amount, () -> position >= list.getFirstVisiblePosition()
						&& position <= list.getLastVisiblePosition() && list.getChildCount() > 0);
				// Child views are counted from the first visible row, not from the start of the
				// adapter.
				android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
				if (!((TextView) row.findViewById(R.id.tvAmount)).getText().toString().equals(amount))
					throw new AssertionError("row " + position + " does not show " + amount);
				return row;
			}
		throw new AssertionError("no payment of " + amount);
	}

	/** Opens the MY_APPLICATIONS entry of the drawer and waits for the list's first page. */
	static ListView myApplications(final ActivityMain main) {
		ListView menu = (ListView) main.findViewById(R.id.lvMenuList);
		// There is no break, so every entry with that id is clicked.
		for (int i = 0; i < menu.getCount(); i++)
			if (((MenuItems) menu.getItemAtPosition(i)).getMenuId() == MenuFragment.MY_APPLICATIONS)
				shadowOf(menu).performItemClick(i);
		waitFor("the list", () -> main.findViewById(R.id.lvList) != null);
		final ListView list = (ListView) main.findViewById(R.id.lvList);
		// Waits for application rows specifically, not just a non-empty list.
		waitFor("the first page", () -> items(list).size() > 0 && items(list).get(0) instanceof ApplicationFullData);
		return list;
	}

	/** What the row at that position shows as its status. */
	static String status(final ListView list, final int position) {
		// a reload sets a new adapter, which scrolls back to the top: select the row again until it shows
		waitFor("row " + position, () -> {
			// Selects only when the row is not already at the top, so a settled list is not
			// scrolled again on every poll.
			if (list.getFirstVisiblePosition() != position)
				list.setSelection(position);
			return list.getFirstVisiblePosition() == position && list.getChildCount() > 0;
		});
		// The wanted row is the first visible one, so it is child 0.
		return ((TextView) list.getChildAt(0).findViewById(R.id.tvStatus)).getText().toString();
	}

	/** The user's application as the stand-in holds it now. */
	static ApplicationFullData stored(String id) {
		// Reads the server's current JSON for the user, not the app's list, so it shows what was
		// really saved.
		for (ApplicationFullData app : HttpRequestsHelpers.parseApplicationFullDataJSON(server.applicationsJson(USER_KEY)))
			if (app.getApplicationId().equals(id))
				return app;
		throw new AssertionError("no application " + id);
	}
}
