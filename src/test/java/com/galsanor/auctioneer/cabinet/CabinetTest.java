/*
 * Drives the signed-in user's cabinet lists from the main screen's drawer under Robolectric:
 * refund applications, protocols, enumerations and refunds. Each test opens a list with open,
 * which taps the drawer entry and waits for the first page. It then checks paging by scrolling,
 * the details screen started for a clicked row, and signing through the certificate chooser
 * dialog. sign stores a keystore in the default shared preferences before the button is tapped.
 * back hands the details screen's result intent to the main activity so the list can reload. Data
 * URLs and the server clock are shared, so each test that changes them restores them in a finally
 * block.
 */
package com.galsanor.auctioneer.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsanor.auctioneer.AppTestBase;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityAuctionDetails;
import com.galsanor.auctioneer.activities.ActivityEnumeration;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.activities.ActivityPaymentsRefunds;
import com.galsanor.auctioneer.activities.ActivityProtocols;
import com.galsanor.auctioneer.activities.ActivityRefundApplication;
import com.galsanor.auctioneer.activities.ActivityViewApplication;
import com.galsanor.auctioneer.classes.ApplicationFullData;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.classes.MenuItems;
import com.galsanor.auctioneer.classes.ProtocolData;
import com.galsanor.auctioneer.classes.RefundApplicationData;
import com.galsanor.auctioneer.dialogs.DialogNotification;
import com.galsanor.auctioneer.fragments.MenuFragment;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.SpArrayHelper;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class CabinetTest extends AppTestBase {
	/**
	 * Main activity from signIn, rebuilt before every test; every drawer tap, list lookup and
	 * started-intent check goes through it.
	 */
	private ActivityMain main;

	@Before
	public void signedIn() throws Exception {
		// Reset runs before signIn, so the sign-in and everything after it see the server in its
		// reset state.
		server.reset();
		main = signIn();
	}

	/** Taps the drawer entry. */
	private void choose(int menuId) {
		ListView menu = (ListView) main.findViewById(R.id.lvMenuList);
		// Every row whose menu id matches is clicked. With no match nothing is clicked, and the
		// caller's wait is what fails.
		for (int i = 0; i < menu.getCount(); i++)
			if (((MenuItems) menu.getItemAtPosition(i)).getMenuId() == menuId)
				shadowOf(menu).performItemClick(i);
	}

	/** Opens the drawer entry and waits for the first page of its list. */
	private ListView open(int menuId) {
		choose(menuId);
		// The list view is looked up only once it exists, because the screen chosen by the click
		// may not have attached it when the click returns.
		waitFor("the list", () -> main.findViewById(R.id.lvList) != null);
		final ListView list = (ListView) main.findViewById(R.id.lvList);
		// Any non-empty adapter counts as loaded, so an error-message row also ends this wait;
		// theInfoRowsOfListsNotLoadedOpenNothing relies on that.
		waitFor("the first page", () -> items(list).size() > 0);
		return list;
	}

	/** Scrolls to the list's end, waits for the next page and checks that no row came twice. */
	private void scrollToEnd(final ListView list, final int rows) {
		// Selecting the second-to-last position brings the end into view and cues the next page;
		// with 10 rows shown that is position 8.
		list.setSelection(list.getCount() - 2);
		// The wait is for an exact count, e.g. 20 after the first scroll and 23 after the second,
		// so a page that is lost or loaded twice keeps it waiting.
		waitFor(rows + " rows", () -> items(list).size() == rows);
		// Putting the rows into a HashSet, by the rows' own equals and hashCode, gives fewer than
		// rows entries if a page repeated an item.
		assertEquals(rows, new HashSet<Object>(items(list)).size());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Clicks the row and starts the details screen the list asked for. */
	private <T extends Activity> T details(ListView list, int position, Class<T> type, Intent[] request) {
		// The click only records the start request; nextStarted takes it from main, and it is
		// checked against type before the same intent builds the details activity through setup.
		shadowOf(list).performItemClick(position);
		// request[0] keeps the intent so back can later answer exactly this request.
		request[0] = nextStarted(main);
		assertEquals(type.getName(), request[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, request[0]).setup().get();
	}

	/** Signs on the details screen with the certificate of dname and returns the result dialog. */
	private Dialog sign(Activity details, int button, String keystore, String dname) throws Exception {
		// The keystore for dname is saved as a one-element list under the RSA certificates key, so
		// the chooser has only that certificate to offer.
		new SpArrayHelper(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()))
				.saveArray(Data.SHARED_PREF_CERTIFICATES_RSA, new ArrayList<String>(Arrays.asList(keystore(keystore, dname))));
		details.findViewById(button).performClick();
		// The newest dialog after the tap is taken as the certificate chooser; PASSWORD is typed
		// into it and confirmed.
		final Dialog chooser = ShadowDialog.getLatestDialog();
		((EditText) chooser.findViewById(R.id.etPassword)).setText(PASSWORD);
		chooser.findViewById(R.id.btnOk).performClick();
		// Polls until the newest dialog is a showing DialogNotification, the answer to the signing
		// request.
		waitFor("the result dialog", () -> ShadowDialog.getLatestDialog() instanceof DialogNotification
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Goes back from the details screen, handing its result to the main screen. */
	private void back(Activity details, Intent request) {
		// onBackPressed lets the details screen set its result and finish.
		details.onBackPressed();
		// Robolectric does not pass results between separately built activities, so receiveResult
		// delivers it to main under the original request with RESULT_OK.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(details).getResultIntent());
	}

	private int firstWithStatus(ListView list, String status) {
		List<Object> rows = items(list);
		for (int i = 0; i < rows.size(); i++) {
			Object row = rows.get(i);
			// Rows are expected to be ProtocolData or RefundApplicationData; any other row, such
			// as an error string, fails the cast.
			if (status.equals(row instanceof ProtocolData ? ((ProtocolData) row).getStatus() : ((RefundApplicationData) row).getStatus()))
				return i;
		}
		// Failing here rather than returning -1 makes a list without such a row fail at the lookup
		// instead of at a later click.
		throw new AssertionError("no " + status + " row");
	}

	@Test
	public void refundApplicationsPageRefreshAndACreatedOneIsSigned() throws Exception {
		final ListView list = open(MenuFragment.REFUND_APPLICATIONS);
		// 23 applications: the first page holds 10, two scrolls reach 20 and then 23, the last
		// page carrying only 3.
		assertEquals("Найдено заявлений на возврат гарантийных взносов: 23", ShadowToast.getTextOfLatestToast());
		assertEquals(10, items(list).size());
		scrollToEnd(list, 20);
		scrollToEnd(list, 23);
		// a pull ends in the layout's refresh listener, which reloads the first page
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.activity_main_swipe_refresh_layout);
		// The listener sits in a private field with no getter, so reflection reads it; calling
		// onRefresh directly skips the gesture and its animation.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		// Falling back to 10 rows shows the reload replaced the 23 rows instead of adding to them.
		waitFor("the first page again", () -> items(list).size() == 10);

		// The same position is checked again after the reload, so this relies on the reloaded
		// first page keeping its order.
		final int row = firstWithStatus(list, "Created");
		Intent[] request = new Intent[1];
		final ActivityRefundApplication details = details(list, row, ActivityRefundApplication.class, request);
		assertEquals("Сформировано, ожидает подписания", text(details, R.id.tvStatus));
		assertEquals(View.VISIBLE, details.findViewById(R.id.btnFormateRefundApplication).getVisibility());
		Dialog result = sign(details, R.id.btnFormateRefundApplication, "sign.p12", USER_DN);
		assertEquals("Направлено на возврат", ((TextView) result.findViewById(R.id.tvTittle)).getText().toString());
		result.findViewById(R.id.btnOk).performClick();
		waitFor("the signed application", () -> text(details, R.id.tvStatus).equals("Направлено на возврат"));
		// The sign text doubles as the failure message, so a failing run shows what the signature
		// line held.
		assertTrue(text(details, R.id.tvSign), text(details, R.id.tvSign).contains("Владелец: TESTOV TEST"));
		assertTrue(text(details, R.id.tvNote).startsWith("Возврат на счёт KZ"));
		assertEquals(View.GONE, details.findViewById(R.id.btnFormateRefundApplication).getVisibility());

		back(details, request[0]);
		// Both conditions are needed: 10 rows marks the reload, and status Sent at the same
		// position shows the list holds the new state.
		waitFor("the list reloaded", () -> items(list).size() == 10
				&& "Sent".equals(((RefundApplicationData) items(list).get(row)).getStatus()));
		// getChildAt counts only laid-out children, so the row position is shifted by the first
		// visible position to reach the row's view.
		assertEquals("Направлено на возврат", text(list.getChildAt(row - list.getFirstVisiblePosition()), R.id.tvStatus));
	}

	@Test
	public void refundApplicationIdsOpenTheAuctionAndTheApplication() {
		ListView list = open(MenuFragment.REFUND_APPLICATIONS);
		Intent[] request = new Intent[1];
		ActivityRefundApplication details = details(list, 0, ActivityRefundApplication.class, request);
		RefundApplicationData shown = (RefundApplicationData) items(list).get(0);
		// The shown auction id must equal the row's numeric id written as a string.
		assertEquals("" + shown.getAuctionId(), text(details, R.id.tvAuctionId));

		details.findViewById(R.id.tvAuctionId).performClick();
		Intent auction = nextStarted(details);
		assertEquals(ActivityAuctionDetails.class.getName(), auction.getComponent().getClassName());
		// Only the auction id is read back from the chosenItem JSON, which is parsed with Gson
		// into the auction type.
		assertEquals(text(details, R.id.tvAuctionId),
				new Gson().fromJson(auction.getStringExtra("chosenItem"), AuctionListItemInfo.class).get_auctionId());
		details.findViewById(R.id.tvApplicationId).performClick();
		Intent application = nextStarted(details);
		assertEquals(ActivityViewApplication.class.getName(), application.getComponent().getClassName());
		// The application id travels the same way, as ApplicationFullData JSON under chosenItem.
		assertEquals(text(details, R.id.tvApplicationId),
				new Gson().fromJson(application.getStringExtra("chosenItem"), ApplicationFullData.class).getApplicationId());
	}

	@Test
	public void theInfoRowsOfListsNotLoadedOpenNothing() {
		// Data URL fields are static and shared by all tests, so both are saved here and put back
		// in finally.
		String refunds = Data.GET_USER_REFUND_APPLICATION_IDS, enumerations = Data.GET_ENUMERATION_IDS;
		// Both id lists are sent to a path the server has no list for, so each list shows a single
		// message row instead of items.
		Data.GET_USER_REFUND_APPLICATION_IDS = server.url() + "/p/ru/no-such-ids";
		Data.GET_ENUMERATION_IDS = server.url() + "/p/ru/no-such-ids";
		try {
			ListView list = open(MenuFragment.REFUND_APPLICATIONS);
			// The one row is the error message string, and clicking it must start nothing, hence
			// the null next-started activity.
			assertEquals(Arrays.asList("Произошла ошибка при загрузке"), items(list));
			shadowOf(list).performItemClick(0);
			assertNull(shadowOf(main).getNextStartedActivity());
			list = open(MenuFragment.ENUMERATIONS);
			// Only the row's type is checked here, not which message the enumeration list shows.
			assertTrue(items(list).get(0) instanceof String);
			shadowOf(list).performItemClick(0);
			assertNull(shadowOf(main).getNextStartedActivity());
		} finally {
			Data.GET_USER_REFUND_APPLICATION_IDS = refunds;
			Data.GET_ENUMERATION_IDS = enumerations;
		}
	}

	@Test
	public void aPageOfRefundApplicationsThatFailsOnceTheListIsLeftChangesNothing() {
		ListView list = open(MenuFragment.REFUND_APPLICATIONS);
		String page = Data.GET_USER_REFUND_APPLICATION_BY_IDS;
		// The scroll runs inside hold, so the page load it triggers is kept back instead of
		// finishing.
		List<Runnable> held = hold(() -> {
			list.setSelection(list.getCount() - 2);
			shadowOf(Looper.getMainLooper()).idle();
		});
		assertEquals(1, held.size()); // the next page
		// Switching to protocols is held as well, so the refund list has been left before its page
		// request runs.
		held.addAll(hold(() -> {
			choose(MenuFragment.PROTOCOLS);
			shadowOf(Looper.getMainLooper()).idle();
		}));
		// The page URL is swapped only now, so the released page request fails; finally restores
		// it even if release throws.
		Data.GET_USER_REFUND_APPLICATION_BY_IDS = server.url() + "/p/ru/no-such-page/";
		try {
			release(held);
		} finally {
			Data.GET_USER_REFUND_APPLICATION_BY_IDS = page;
		}
		// The protocol count toast is still the latest, so the failed page of the left list added
		// no toast of its own.
		assertEquals("Протоколов найдено: 12", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void protocolsPageAndACreatedOneIsSigned() throws Exception {
		final ListView list = open(MenuFragment.PROTOCOLS);
		// 12 protocols: 10 on the first page, and a single scroll brings the last 2.
		assertEquals("Протоколов найдено: 12", ShadowToast.getTextOfLatestToast());
		assertEquals(10, items(list).size());
		scrollToEnd(list, 12);
		// performItemClick passes the child at the given index, which matches the row position
		// only while the list starts at row 0.
		list.setSelection(0);
		final int row = firstWithStatus(list, "Created");
		Intent[] request = new Intent[1];
		final ActivityProtocols details = details(list, row, ActivityProtocols.class, request);
		assertEquals("Ожидает подписания победителем", text(details, R.id.tvStatus));
		assertEquals("Подпись отсутствует", text(details, R.id.tvUserSign));
		assertTrue(text(details, R.id.tvSellerSign).contains("Руководитель организации-продавца"));
		// Both sides format the expiry with dd.MM.yyyy HH:mm in the default time zone, so they
		// agree whatever that zone is.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(((ProtocolData) items(list).get(row)).getExpireDate()),
				text(details, R.id.tvExpireDate));

		Dialog result = sign(details, R.id.btnSign, "sign.p12", USER_DN);
		assertEquals("Подписан", ((TextView) result.findViewById(R.id.tvTittle)).getText().toString());
		result.findViewById(R.id.btnOk).performClick();
		waitFor("the signed protocol", () -> text(details, R.id.tvStatus).equals("Подписан"));
		assertTrue(text(details, R.id.tvUserSign).contains("Владелец: TESTOV TEST"));
		assertEquals(View.GONE, details.findViewById(R.id.btnSign).getVisibility());

		back(details, request[0]);
		// As in the refund test, 10 rows mark the reload and status Signed must appear at the same
		// position.
		waitFor("the list reloaded", () -> items(list).size() == 10
				&& "Signed".equals(((ProtocolData) items(list).get(row)).getStatus()));
	}

	@Test
	public void protocolRowAuctionIdOpensTheAuction() {
		ListView list = open(MenuFragment.PROTOCOLS);
		// Child 1 is read straight after open, so it is the second row of the first page.
		View row = list.getChildAt(1);
		row.findViewById(R.id.tvAuctionId).performClick();
		Intent auction = nextStarted(main);
		assertEquals(ActivityAuctionDetails.class.getName(), auction.getComponent().getClassName());
		// The row's own auction id text must come back from the started intent's chosenItem JSON.
		assertEquals(text(row, R.id.tvAuctionId),
				new Gson().fromJson(auction.getStringExtra("chosenItem"), AuctionListItemInfo.class).get_auctionId());
	}

	@Test
	public void enumerationsPageOpenWithBankRequisitionsAndReloadWhenEdited() {
		final ListView list = open(MenuFragment.ENUMERATIONS);
		// 54 enumerations, but only one scroll is made, to 20, which the later no-reload check
		// counts on.
		assertEquals("Найдено перечислений: 54", ShadowToast.getTextOfLatestToast());
		assertEquals(10, items(list).size());
		scrollToEnd(list, 20);
		list.setSelection(0);
		// Idling after the jump to the top lays out the rows, so child 0 is the first row when it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(0);
		Intent[] request = new Intent[1];
		final ActivityEnumeration details = details(list, 0, ActivityEnumeration.class, request);
		assertEquals(text(row, R.id.tvEnumerationId), text(details, R.id.tvEnumerationId));
		assertEquals(text(row, R.id.tvPaymentDate), text(details, R.id.tvDate));
		assertEquals(text(row, R.id.tvStatus), text(details, R.id.tvStatus));
		assertEquals("123456789012", text(details, R.id.tvSenderXIN));
		final Spinner banks = (Spinner) details.findViewById(R.id.spBankDetails);
		// The bank requisitions arrive after the screen opens; the wait ends when the spinner has
		// an adapter with 4 entries.
		waitFor("the bank requisitions", () -> banks.getAdapter() != null && banks.getAdapter().getCount() == 4);

		// the details screen reports no edit: no reload starts
		back(details, request[0]);
		// Idling runs whatever the delivered result queued, so the refresh and row checks see its
		// full effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.activity_main_swipe_refresh_layout)).isRefreshing());
		// Still 20 rows means the pages loaded before opening the details were kept.
		assertEquals(20, items(list).size());
		// a result reporting an edit reloads the list from its first page
		shadowOf(main).receiveResult(request[0], Activity.RESULT_OK, new Intent().putExtra("isEdited", true));
		// The drop from 20 rows to 10 shows the first page replaced the list.
		waitFor("the list reloaded", () -> items(list).size() == 10);
	}

	@Test
	public void paymentRefundsPageAndOpenWithAllFields() {
		final ListView list = open(MenuFragment.REFUNDS);
		// 16 refunds: one scroll brings the remaining 6.
		assertEquals("Найдено возвратов: 16", ShadowToast.getTextOfLatestToast());
		assertEquals(10, items(list).size());
		scrollToEnd(list, 16);
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(0);
		// The request intent is not kept because this test never goes back to the list.
		ActivityPaymentsRefunds details = details(list, 0, ActivityPaymentsRefunds.class, new Intent[1]);
		assertEquals(text(row, R.id.tvGarPayId), text(details, R.id.tvGarPayId));
		assertEquals(text(row, R.id.tvDate), text(details, R.id.tvDateSent));
		assertEquals(text(row, R.id.tvSum), text(details, R.id.tvSum));
		assertEquals("Исполнено", text(details, R.id.tvStatus));
		assertEquals("TESTOV TEST", text(details, R.id.tvRecipientName));
		assertEquals("123456789012", text(details, R.id.tvRecipientXin));
		// These fields are only required to be non-empty; their values come from the server's
		// data.
		for (int id : new int[] {R.id.tvSource, R.id.tvDateSent, R.id.tvSenderName, R.id.tvSenderXin, R.id.tvPurpose,
				R.id.tvExpense, R.id.tvKnp, R.id.tvOrderN})
			assertTrue(text(details, id).length() > 0);
	}

	@Test
	public void signingRefusedShowsTheReasonAndKeepsTheDocumentUnsigned() throws Exception {
		ListView list = open(MenuFragment.REFUND_APPLICATIONS);
		final ActivityRefundApplication refund = details(list, firstWithStatus(list, "Created"), ActivityRefundApplication.class,
				new Intent[1]);
		// the stand-in takes a signature only from the signed-in user
		Dialog result = sign(refund, R.id.btnFormateRefundApplication, "other.p12", "CN=DRUGOY CHELOVEK, SERIALNUMBER=IIN987654321098, C=KZ");
		// The title and text give the refusal; the text is compared exactly, trailing space
		// included.
		assertEquals("Ошибка!", ((TextView) result.findViewById(R.id.tvTittle)).getText().toString());
		assertEquals("Документ подписан сертификатом другого лица. ", ((TextView) result.findViewById(R.id.tvText)).getText().toString());
		result.findViewById(R.id.btnOk).performClick();
		// Waiting for the newest dialog to close lets the details screen reload before its status
		// is read.
		waitFor("the reload", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Сформировано, ожидает подписания", text(refund, R.id.tvStatus));
		// The sign button stays visible, so the user can try again with another certificate.
		assertEquals(View.VISIBLE, refund.findViewById(R.id.btnFormateRefundApplication).getVisibility());

		// a protocol whose term is over is refused before anything is signed
		list = open(MenuFragment.PROTOCOLS);
		final ActivityProtocols protocol = details(list, firstWithStatus(list, "Created"), ActivityProtocols.class, new Intent[1]);
		// The clock moves 16 days ahead, 16 × 24 × 60 × 60 × 1000 = 1,382,400,000 ms, after the
		// protocol screen is open, so the change falls between showing it and signing.
		server.advance(16L * 24 * 60 * 60 * 1000);
		try {
			result = sign(protocol, R.id.btnSign, "sign.p12", USER_DN);
			assertEquals("Ошибка!", ((TextView) result.findViewById(R.id.tvTittle)).getText().toString());
			assertTrue(((TextView) result.findViewById(R.id.tvText)).getText().toString().contains("Срок подписания протокола истёк"));
			result.findViewById(R.id.btnOk).performClick();
			waitFor("the reload", () -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals("Ожидает подписания победителем", text(protocol, R.id.tvStatus));
		} finally {
			// Resetting here as well as in @Before keeps the advanced clock from outlasting this
			// test.
			server.reset();
		}
	}
}
