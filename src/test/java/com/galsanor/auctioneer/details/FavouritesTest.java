package com.galsanor.auctioneer.details;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galsanor.auctioneer.AppTestBase;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityAuctionDetails;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.classes.FavouritesIds;
import com.galsanor.auctioneer.classes.MenuItems;
import com.galsanor.auctioneer.fragments.FavouritesFragment;
import com.galsanor.auctioneer.fragments.MenuFragment;
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The favourites list: what the details screen keeps, shown from the drawer, paged by ten,
 * refreshed, and reloaded on return from the details screen.
 */
public class FavouritesTest extends AppTestBase {

	/**
	 * The ids are written in the given order and in the same Gson form the details screen stores.
	 * No ids stores an empty list.
	 */
	static void store(String... ids) {
		FavouritesIds favourites = new FavouritesIds();
		favourites.getIds().addAll(Arrays.asList(ids));
		RuntimeEnvironment.getApplication().getSharedPreferences(FavouritesFragment.SP_FAVOURITES, Context.MODE_PRIVATE)
				.edit().putString(FavouritesFragment.SP_FAVOURITES, new Gson().toJson(favourites)).commit();
	}

	/** Opens the favourites from the drawer's row and waits for the list to be filled. */
	static ListView openFavourites(ActivityMain main) {
		ListView menu = (ListView) main.findViewById(R.id.lvMenuList);
		for (int i = 0; i < menu.getCount(); i++)
			if (((MenuItems) menu.getItemAtPosition(i)).getMenuId() == MenuFragment.FAVAOURITES_LIST)
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
		// The list view exists only once the fragment is shown. A non-empty adapter is waited for
		// next; the empty text row also counts.
		waitFor("the favourites list", () -> main.findViewById(R.id.lvList) != null);
		ListView list = (ListView) main.findViewById(R.id.lvList);
		waitFor("favourites", () -> list.getAdapter() != null && !items(list).isEmpty());
		return list;
	}

	/** The auction ids the list shows, or its single text row. */
	static List<String> shown(ListView list) {
		List<String> shown = new ArrayList<String>();
		for (Object row : items(list))
			shown.add(row instanceof AuctionListItemInfo ? ((AuctionListItemInfo) row).get_auctionId() : row.toString());
		return shown;
	}

	static void waitForShown(final ListView list, final String... expected) {
		waitFor(Arrays.toString(expected), () -> shown(list).equals(Arrays.asList(expected)));
	}

	/**
	 * Drags the list down from its top past the refresh distance. Robolectric does not draw, so
	 * the spinner's settling animation, whose end starts the refresh, is ended here.
	 */
	static void pullToRefresh(ViewGroup swipe) throws Exception {
		long t = SystemClock.uptimeMillis();
		float x = swipe.getWidth() / 2f;
		// The drag starts at y 10 and moves through 50, 150 … 450, about 440 pixels down, and then
		// lifts.
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 50; y <= 450; y += 100)
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 450, 0));
		// onAnimationEnd is a protected View hook, so it is called by reflection on every child
		// but the list, which is the spinner.
		Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
		animationEnd.setAccessible(true);
		for (int i = 0; i < swipe.getChildCount(); i++)
			if (!(swipe.getChildAt(i) instanceof ListView))
				animationEnd.invoke(swipe.getChildAt(i));
	}

	@Test
	public void theFavouritesMarkedOnTheDetailsScreenAreListedAndRefreshed() throws Exception {
		store();
		ActivityMain main = startApp();
		ListView list = openFavourites(main);
		assertEquals("Избранное", main.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Нет избранных торгов..."), shown(list));

		// Back presses here are not delivered to the main screen, so the new favourites show only
		// after the pull refresh.
		for (String id : new String[] {"1003", "1011"}) {
			ActivityAuctionDetails details = AuctionDetailsTest.open(id);
			details.findViewById(R.id.btnFavourite).performClick();
			details.onBackPressed();
		}
		pullToRefresh((ViewGroup) main.findViewById(R.id.activity_main_swipe_refresh_layout));
		waitForShown(list, "1003", "1011");
	}

	@Test
	public void moreThanTenFavouritesComeInPagesOfTenWithTheUsersApplications() throws Exception {
		ActivityMain main = signIn();
		// an auction the user has applied for comes last, on the second page
		String applied = HttpRequestsHelpers.parseApplicationFullDataJSON(server.applicationsJson(USER_KEY))
				.get(0).getAuctionId();
		List<String> ids = new ArrayList<String>(Arrays.asList("1012", "1001", "1002", "1003", "1004", "1005", "1006",
				"1007", "1008", "1009", "1010", "1011"));
		// remove then add moves the applied auction to twelfth place, on the second page. If it is
		// not among the ids, it is appended as a thirteenth.
		ids.remove(applied);
		ids.add(applied);
		store(ids.toArray(new String[0]));
		ListView list = openFavourites(main);
		waitForShown(list, ids.subList(0, 10).toArray(new String[0]));

		// Selecting the last row scrolls to the end, which loads the next page.
		list.setSelection(list.getCount() - 1);
		waitForShown(list, ids.toArray(new String[0]));
		// "Моя заявка" here shows that favourites rows carry the user's application.
		assertEquals("Моя заявка", AuctionDetailsTest.text(clickRow(main, list, ids.size() - 1), R.id.btnApply));
	}

	@Test
	public void theListIsReloadedOnReturnOnlyWhenAFavouriteWasRemoved() throws Exception {
		String[] ids = {"1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008", "1009", "1010", "1011", "1012"};
		store(ids);
		ActivityMain main = startApp();
		ListView list = openFavourites(main);
		list.setSelection(list.getCount() - 1);
		waitForShown(list, ids);

		// nothing changed: no reload, so the second page stays
		back(main, clickRow(main, list, 0));
		// A reload would have been queued before settle's task, so the unchanged second page shows
		// there was none.
		settle();
		assertEquals(Arrays.asList(ids), shown(list));

		// removed elsewhere while the details screen, which changed nothing, was open
		ActivityAuctionDetails details = clickRow(main, list, 0);
		// A second details screen removes 1003 while the first one stays open and unchanged.
		AuctionDetailsTest.open("1003").findViewById(R.id.btnFavourite).performClick();
		back(main, details);
		// A reload gives only the first page of ten again, now ending at 1011.
		waitForShown(list, "1001", "1002", "1004", "1005", "1006", "1007", "1008", "1009", "1010", "1011");

		// removed on the details screen, which tells so
		details = clickRow(main, list, 1);
		details.findViewById(R.id.btnFavourite).performClick();
		back(main, details);
		waitForShown(list, "1001", "1004", "1005", "1006", "1007", "1008", "1009", "1010", "1011", "1012");
	}

	/** Waits until the tasks queued so far, which run one at a time, have delivered their results. */
	static void settle() {
		// An array so the task can set the flag the lambda reads.
		final boolean[] done = new boolean[1];
		// AsyncTask.execute runs tasks one at a time in order, so this empty task finishes after
		// every task queued before it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... nothing) {
				return null;
			}

			@Override
			protected void onPostExecute(Void nothing) {
				done[0] = true;
			}
		}.execute();
		waitFor("the queued tasks", () -> done[0]);
	}

	static ActivityAuctionDetails clickRow(ActivityMain main, ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent started = nextStarted(main);
		return Robolectric.buildActivity(ActivityAuctionDetails.class, started).setup().get();
	}

	/** Presses back on the details screen and hands its result to the screen that started it. */
	static void back(ActivityMain main, ActivityAuctionDetails details) {
		details.onBackPressed();
		// The details' own intent is the one main started, which lets Robolectric find the pending
		// request and deliver the result.
		shadowOf(main).receiveResult(details.getIntent(), Activity.RESULT_OK, shadowOf(details).getResultIntent());
	}
}
