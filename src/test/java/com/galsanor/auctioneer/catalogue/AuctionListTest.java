/*
 * Exercises the main screen's auction list against the test server: paging by ten on scroll,
 * pull-to-refresh, the row layout switch, the sort popup, error and empty rows, and the filter
 * dialog. The static helpers act as a user would, tapping fields, choosing from dialogs and
 * dispatching touch events, then idle the main looper. reload waits until the list holds a new
 * adapter, which is how a finished load is recognised. Expected rows come from server.query given
 * the parameters the app should send, so checks compare the shown ids with the server's own
 * answer. Tests that point a Data URL at a closed port or an unknown path restore it in finally,
 * since those fields are static.
 */
package com.galsanor.auctioneer.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galsanor.auctioneer.AppTestBase;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.classes.ApplicationFullData;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.classes.RefItem;
import com.galsanor.auctioneer.fragments.AuctionsListFragment;
import com.galsanor.auctioneer.fragments.FavouritesFragment;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The auction list of the main screen, its sorts, row layouts and filter, against the stand-in. */
public class AuctionListTest extends AppTestBase {

	/** Scrolling, like a finger, puts the window in touch mode. */
	@Before
	public void touchMode() {
		// Setting touch mode before each test and clearing it after keeps the instrumentation
		// setting from leaking into the next test.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void noTouchMode() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
	}

	static ActivityMain mainWithList() {
		ActivityMain main = startApp();
		// Returns only once the first rows are in the adapter, so callers can read and compare
		// rows at once.
		waitFor("auction rows", () -> items(list(main)).size() > 0);
		return main;
	}

	static ListView list(ActivityMain main) {
		return (ListView) main.findViewById(R.id.list_view);
	}

	static List<String> shown(ActivityMain main) {
		// Each row is cast to AuctionListItemInfo, so this works only on real rows and throws on a
		// message row.
		List<String> ids = new ArrayList<String>();
		for (Object row : items(list(main)))
			ids.add(((AuctionListItemInfo) row).get_auctionId());
		return ids;
	}

	static String count(ActivityMain main) {
		return ((TextView) main.findViewById(R.id.tvNumberOfAuctions)).getText().toString();
	}

	/** Runs the action and waits until the list has been loaded anew. */
	static void reload(ActivityMain main, Runnable action) {
		// The adapter instance is taken before the action; only a new instance ends the wait, so
		// an action that refills the same adapter would never finish it.
		ListAdapter before = list(main).getAdapter();
		action.run();
		waitFor("the list loaded anew", () -> list(main).getAdapter() != before);
	}

	static void scrollToEnd(ListView list) {
		// Selecting the last row and idling lets the list's scroll handling ask for the next page.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pulls the list down from its top and lets go; the spinner's animation ends as drawing would end it. */
	static void swipeDown(ActivityMain main) {
		// The pull must start from the top, since the layout takes the gesture only when the list
		// cannot scroll further up.
		list(main).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup layout = (ViewGroup) main.findViewById(R.id.activity_main_swipe_refresh_layout);
		long t = SystemClock.uptimeMillis();
		// Twelve events 10 ms apart at x 100: DOWN at y 10, nine MOVEs stepping 60 to y 610, and
		// UP at y 610, since min caps the step at 10; a 600-pixel pull.
		for (int i = 0; i <= 11; i++)
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, 10 + Math.min(i, 10) * 60, 0));
		shadowOf(Looper.getMainLooper()).idle();
		try {
			// onAnimationEnd is protected in View, hence reflection; it is called on every
			// ImageView child of the layout.
			Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
			animationEnd.setAccessible(true);
			for (int i = 0; i < layout.getChildCount(); i++)
				if (layout.getChildAt(i) instanceof ImageView)
					animationEnd.invoke(layout.getChildAt(i));
		} catch (ReflectiveOperationException e) {
			// Any reflection failure becomes an AssertionError, so a renamed method fails the test
			// at once.
			throw new AssertionError(e);
		}
	}

	/** The list of the popup window shown last, as its first descendants. */
	static ListView popupList() {
		// The last registered root view is taken as the popup shown last.
		String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
		View view = WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]);
		// The walk follows first children only, so it throws ClassCastException if it reaches a
		// view that is neither a ViewGroup nor a ListView.
		while (!(view instanceof ListView))
			view = ((ViewGroup) view).getChildAt(0);
		return (ListView) view;
	}

	static Map<String, String> query(String... pairs) {
		Map<String, String> query = new HashMap<String, String>();
		// Arguments alternate key and value: query("a", "1", "b", "2") gives {a=1, b=2}; an odd
		// count throws on the missing last value.
		for (int i = 0; i < pairs.length; i += 2)
			query.put(pairs[i], pairs[i + 1]);
		return query;
	}

	static RefItem[] reference(String name) throws Exception {
		// Parses the reference JSON held in the static Data.REFERENCES and returns the named
		// reference's items.
		return HttpRequestsHelpers.parseReferenceStoreJSON(Data.REFERENCES).getReference(name).getRefItems();
	}

	static String texts(AdapterView<?> view) {
		// Builds the same text Arrays.toString gives for the reference items, so both sides
		// compare as plain strings.
		Object[] texts = new Object[view.getCount()];
		for (int i = 0; i < texts.length; i++)
			texts[i] = view.getItemAtPosition(i);
		return Arrays.toString(texts);
	}

	static Dialog openFilter(ActivityMain main) {
		shadowOf(main).clickMenuItem(R.id.action_filter);
		return ShadowDialog.getLatestDialog();
	}

	/** Taps a several-choice field, checks that it offers the reference's texts, ticks these values (all for none) and confirms. */
	static void tick(Dialog filter, int field, String ref, String... values) throws Exception {
		filter.findViewById(field).performClick();
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = choice.getListView();
		RefItem[] items = reference(ref);
		// The dialog must list the reference in the same order, which is what lets row i stand for
		// items[i] below.
		assertEquals(Arrays.toString(items), texts(rows));
		// Rows are clicked through getChildAt(i), so every row of the reference has to be laid out
		// in the dialog.
		for (int i = 0; i < rows.getCount(); i++)
			if (values.length == 0 || Arrays.asList(values).contains(items[i].get_value()))
				rows.performItemClick(rows.getChildAt(i), i, i);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void select(Dialog filter, int spinnerId, String value) {
		Spinner spinner = (Spinner) filter.findViewById(spinnerId);
		// With no matching value the selection stays as it was; with several matches the last one
		// wins.
		for (int i = 0; i < spinner.getCount(); i++)
			if (((RefItem) spinner.getItemAtPosition(i)).get_value().equals(value))
				spinner.setSelection(i);
	}

	static void type(Dialog filter, int id, String text) {
		((EditText) filter.findViewById(id)).setText(text);
	}

	static void date(Dialog filter, int id, LocalDate day) {
		filter.findViewById(id).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// LocalDate months run 1–12 and the picker's run 0–11, so 15 March becomes (year, 2, 15).
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void apply(ActivityMain main, Dialog filter) {
		reload(main, () -> filter.findViewById(R.id.btnApply).performClick());
	}

	/** Chooses every status in the filter, so that the list holds the whole catalogue; returns that query. */
	static Map<String, String> applyAllStatuses(ActivityMain main) throws Exception {
		Dialog filter = openFilter(main);
		// Ticking with no values selects every status.
		tick(filter, R.id.tvAuctionStatus, "AuctionStatus");
		apply(main, filter);
		// The joined status value is fixed here and must list the AuctionStatus reference in
		// order, joined by underscores.
		return query("flAuctionStatus", "AcceptingApplications_AcceptApplicationsEnd_WaitingUserEnter_Running_Success_Failed");
	}

	@Test
	public void scrollingToTheEndLoadsTheNextTenAndAPullLoadsTheFirstAgain() throws Exception {
		startApp(); // start-up loads the filter's references
		ActivityMain main = signIn();
		waitFor("auction rows", () -> items(list(main)).size() > 0);
		// all is the server's full list of ids for every status, in the server's order.
		List<String> all = server.query(applyAllStatuses(main));
		assertEquals("" + all.size(), count(main));
		// Each pass checks the shown prefix, then scrolls; with 23 ids the waits would be for 20
		// and then 23, the last page carrying what is left.
		for (int rows = 10; rows < all.size(); rows += 10) {
			assertEquals(all.subList(0, rows), shown(main));
			int next = Math.min(rows + 10, all.size());
			scrollToEnd(list(main));
			waitFor(next + " rows", () -> items(list(main)).size() == next);
		}
		assertEquals(all, shown(main));
		// every page carries the signed-in user's application ids, which the details screen reads
		Map<String, String> applications = new HashMap<String, String>();
		for (ApplicationFullData application : HttpRequestsHelpers.parseApplicationFullDataJSON(
				server.applicationsJson(USER_KEY)))
			applications.put(application.getAuctionId(), application.getApplicationId());
		for (Object row : items(list(main))) {
			String id = ((AuctionListItemInfo) row).get_auctionId();
			// Auctions without an application for USER_KEY must carry an empty application id, not
			// null.
			assertEquals(id, applications.containsKey(id) ? applications.get(id) : "",
					((AuctionListItemInfo) row).get_applicationId());
		}

		// After the pull only the first 10 are shown, yet the count still shows the whole total.
		reload(main, () -> swipeDown(main));
		assertEquals(all.subList(0, 10), shown(main));
		assertEquals("" + all.size(), count(main));
	}

	@Test
	public void theLayoutSwitchChangesTheRowsAndTheIcon() {
		ActivityMain main = mainWithList();
		// The rows start horizontal; the first tap gives vertical rows and the normal icon, the
		// second horizontal rows and the wide icon.
		int[] icons = {R.drawable.ic_list_normal, R.drawable.ic_list_wide};
		int[] rows = {LinearLayout.VERTICAL, LinearLayout.HORIZONTAL};
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) list(main).getChildAt(1)).getOrientation());
		for (int i = 0; i < 2; i++) {
			main.findViewById(R.id.flChangeLayout).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ImageView icon = (ImageView) main.findViewById(R.id.ivChangeLayout);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			assertEquals(rows[i], ((LinearLayout) list(main).getChildAt(1)).getOrientation());
		}
	}

	@Test
	public void theListBeforeItsRowsTakesTheLayoutSwitchAndMayBeLeft() throws Exception {
		// the switch tapped before the first rows sets the layout they come in
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class);
		// setup and the tap run inside hold, so the tap lands before the first rows load; release
		// then brings them in the chosen layout.
		release(hold(() -> controller.setup().get().findViewById(R.id.flChangeLayout).performClick()));
		ActivityMain main = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) list(main).getChildAt(1)).getOrientation());

		// a load that fails once the list is left for another screen changes nothing
		String listLink = Data.AUCTION_LIST_LINK;
		// Binding port 0 and closing the socket leaves a local port with nothing listening, so
		// requests to it fail to connect.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		ListView menu = (ListView) main.findViewById(R.id.lvMenuList);
		// Both menu taps are held, so the list's load is still queued when menu row 1 changes the
		// screen.
		List<Runnable> held = hold(() -> {
			menu.performItemClick(menu.getChildAt(0), 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
			menu.performItemClick(menu.getChildAt(1), 1, 1);
			shadowOf(Looper.getMainLooper()).idle();
		});
		Data.AUCTION_LIST_LINK = "http://127.0.0.1:" + socket.getLocalPort() + "/p/ru/get-auction-list-json-v2";
		try {
			release(held);
		} finally {
			Data.AUCTION_LIST_LINK = listLink;
		}
		// Row 1 is favourites, and the failed load left that screen in place.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FavouritesFragment);
	}

	@Test
	public void eachSortShowsTheServersOrderOfTheFilteredList() throws Exception {
		ActivityMain main = mainWithList();
		Map<String, String> all = applyAllStatuses(main);
		// orders follows the popup's rows, so tapping popup row i must give the server's order
		// orders[i].
		String[] orders = {"datedesc", "dateasc", "auctioniddesc", "auctionidasc", "startpricedesc", "startpriceasc"};
		for (int i = 0; i < orders.length; i++) {
			main.findViewById(R.id.flSortBy).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ListView menu = popupList();
			// The loop index is copied to an effectively final local for the lambda.
			int item = i;
			reload(main, () -> menu.performItemClick(menu.getChildAt(item), item, item));
			all.put("orderBy", orders[i]);
			// Only the first page is compared, and the order name is the failure message.
			assertEquals(orders[i], server.query(all).subList(0, 10), shown(main));
		}
	}

	@Test
	public void errorsAndAnEmptyResultShowTheirRows() throws Exception {
		ActivityMain main = mainWithList();
		String listLink = Data.AUCTION_LIST_LINK, pageLink = Data.GET_AUCTION_ARRAY_BY_IDS;
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String closed = "http://127.0.0.1:" + socket.getLocalPort();
		socket.close();
		try {
			// a page that cannot be had leaves the rows shown and says why
			Data.GET_AUCTION_ARRAY_BY_IDS = closed + "/p/ru/get-auction-list-info-json/";
			scrollToEnd(list(main));
			// A failed page keeps the 10 rows already shown and only raises the connection toast.
			waitFor("a toast", () -> "Не удалось подключиться к серверу".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(10, items(list(main)).size());
			// Restored straight away so the later reloads use a working page URL.
			Data.GET_AUCTION_ARRAY_BY_IDS = pageLink;

			Data.AUCTION_LIST_LINK = closed + "/p/ru/get-auction-list-json-v2";
			reload(main, () -> swipeDown(main));
			// An unreachable port gives the connection-failure row, while an unknown path on the
			// running server gives the load-error row.
			assertEquals(Arrays.asList("Не удалось подключиться к серверу"), items(list(main)));
			Data.AUCTION_LIST_LINK = server.url() + "/p/ru/no-such-list";
			reload(main, () -> swipeDown(main));
			assertEquals(Arrays.asList("Произошла ошибка при загрузке"), items(list(main)));
		} finally {
			Data.AUCTION_LIST_LINK = listLink;
			Data.GET_AUCTION_ARRAY_BY_IDS = pageLink;
		}
		Dialog filter = openFilter(main);
		type(filter, R.id.etName, "Нет таких торгов");
		apply(main, filter);
		// A name with no match gives the empty-result row, and the count reads 0.
		assertEquals(Arrays.asList("По вашему поиску торгов не найдено..."), items(list(main)));
		assertEquals("0", count(main));
	}

	@Test
	public void aFilterOfEveryFieldShowsWhatTheServerFinds() throws Exception {
		ActivityMain main = mainWithList();
		Dialog filter = openFilter(main);
		tick(filter, R.id.tvObjType, "ObjectType", "1", "3");
		tick(filter, R.id.tvAuctionType, "AuctionType", "England", "TenderCommercial");
		tick(filter, R.id.tvAuctionStatus, "AuctionStatus", "AcceptingApplications", "Success");
		// The region spinner lists an "all" entry before the reference: [a, b] becomes [Все, a,
		// b].
		String regions = Arrays.toString(reference("Region")).replace("[", "[Все, ");
		assertEquals(regions, texts((Spinner) filter.findViewById(R.id.spObjAdrObl)));
		assertEquals(Arrays.toString(reference("OrderBy")), texts((Spinner) filter.findViewById(R.id.spOrderBy)));
		// Parameters the app should send, as key and value in turn; the two date values stay empty
		// until the chosen dates are filled in below.
		String[] sent = {"flNameRu", "Пакет акций", "flSellerName", "коммунального", "flStartPriceFrom", "40000000",
				"flStartPriceTo", "500000000", "flGuaranteePaymentCostFrom", "5000000", "flGuaranteePaymentCostTo",
				"100000000", "orderBy", "dateasc", "flObjectType", "1_3", "flAuctionType", "England_TenderCommercial",
				"flAuctionStatus", "AcceptingApplications_Success", "flObjAdrObl", "AST", "flSellerAdrObl", "AST",
				"flStartDateFrom", "", "flStartDateTo", ""};
		int[] edits = {R.id.etName, R.id.etSellerName, R.id.etStartPriceFrom, R.id.etStartPriceTo,
				R.id.etGuaranteePriceFrom, R.id.etGuaranteePriceTo};
		for (int i = 0; i < edits.length; i++)
			type(filter, edits[i], sent[2 * i + 1]);
		// The date range runs from 40 days ago to 20 days ahead of today, so the expected rows
		// follow the current date.
		LocalDate from = LocalDate.now().minusDays(40), to = LocalDate.now().plusDays(20);
		date(filter, R.id.tvDateFrom, from);
		date(filter, R.id.tvDateTo, to);
		select(filter, R.id.spObjAdrObl, "AST");
		select(filter, R.id.spSellerAdrObl, "AST");
		select(filter, R.id.spOrderBy, "dateasc");
		apply(main, filter);

		DateTimeFormatter day = DateTimeFormatter.ofPattern("dd.MM.yyyy");
		// The third-to-last and last entries are the from and to values, written as dd.MM.yyyy.
		sent[sent.length - 3] = from.format(day);
		sent[sent.length - 1] = to.format(day);
		assertEquals(server.query(query(sent)), shown(main));
		// in the seeded catalogue: shares in Astana, one sold a month ago, one accepting applications
		assertEquals(Arrays.asList("1033", "1008"), shown(main));
		assertEquals("2", count(main));
	}

	@Test
	public void aFilterAppliedOnAnotherScreenBringsBackTheList() throws Exception {
		ActivityMain main = mainWithList();
		String references = Data.REFERENCES;
		// With REFERENCES set to an empty JSON array the filter does not open and a toast says so;
		// the field is restored straight after the click.
		Data.REFERENCES = "[]";
		try {
			shadowOf(main).clickMenuItem(R.id.action_filter);
		} finally {
			Data.REFERENCES = references;
		}
		assertEquals("Справочники для поиска не загружены", ShadowToast.getTextOfLatestToast());

		ListView menu = (ListView) main.findViewById(R.id.lvMenuList);
		// Menu row 1 leads to favourites, as the next assertion checks.
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FavouritesFragment);
		Dialog filter = openFilter(main);
		type(filter, R.id.etName, "Пакет акций");
		filter.findViewById(R.id.btnApply).performClick();
		// The wait needs both the list fragment back in the content frame and rows in its adapter.
		waitFor("the filtered list", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
				instanceof AuctionsListFragment && items(list(main)).size() > 0);
		// Only the name was typed, yet the expected query also carries the AcceptingApplications
		// status.
		assertEquals(server.query(query("flNameRu", "Пакет акций", "flAuctionStatus", "AcceptingApplications")), shown(main));
		assertEquals(Arrays.asList("1013", "1008"), shown(main));
		// Coming back to the list also restores the main screen's title.
		assertEquals("Электронные торги в Казахстане", main.getSupportActionBar().getTitle());
	}
}
