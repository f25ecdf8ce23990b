package com.galsanor.auctioneer.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galsanor.auctioneer.AppTestBase;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityAuctionRoom;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.tools.AuctionApplication;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.AuctionServer;

/**
 * The live room (ActivityAuctionRoom) against the stand-in's running auctions; every test starts
 * from a freshly seeded stand-in (its clock at t0) and a signed-in user.
 */
public class AuctionRoomTest extends AppTestBase {
	private ActivityController<ActivityAuctionRoom> room;

	@After
	public void leaveTheRoom() {
		// This is null when a test opened no room. The loop over statuses nulls it after
		// destroying each room, so the last room is never destroyed twice.
		if (room != null)
			room.pause().stop().destroy();
		// The next test must not see this test's confirmations or clock advances.
		server.reset();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * Throws ClassCastException if the background is anything other than a plain ColorDrawable.
	 */
	static int colour(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** Lets every AsyncTask queued so far (they run one at a time) finish and deliver its result. */
	static void drain() {
		release(new ArrayList<Runnable>());
	}

	/** Opens the room as the lobby does, with the auction id in the "id" extra. */
	private ActivityAuctionRoom open(Intent intent) {
		room = Robolectric.buildActivity(ActivityAuctionRoom.class, intent).setup();
		final ActivityAuctionRoom r = room.get();
		// The header shows " №" followed by the id, for example " №1020", only once the first load
		// has been applied, so waiting for it means the room has its data.
		waitFor("the room of " + intent.getStringExtra("id"), () -> text(r, R.id.tvId).equals(" №" + intent.getStringExtra("id")));
		return r;
	}

	private ActivityAuctionRoom open(String id) {
		return open(new Intent().putExtra("id", id));
	}

	private static void awaitButton(final ActivityAuctionRoom r, final String text, boolean enabled, int colour) {
		final Button button = (Button) r.findViewById(R.id.btnAction);
		waitFor("the button " + text, () -> button.getText().toString().equals(text));
		assertEquals(enabled, button.isEnabled());
		// The expected colour is resolved from resources, so this compares the actual ARGB values.
		assertEquals(r.getResources().getColor(colour), colour(button));
	}

	/** Which timer rows show: the one till the start and the one till the step's end. */
	private static String timers(ActivityAuctionRoom r) {
		// A hidden row reads as "-". Before the start this gives something like "00:12:31 -", and
		// after the end it gives "- -".
		return (r.findViewById(R.id.llTimeToBegin).isShown() ? text(r, R.id.tvTimeToBegin) : "-") + " "
				+ (r.findViewById(R.id.llTimeLeft).isShown() ? text(r, R.id.tvTimeLeft) : "-");
	}

	/** Taps the action button and answers the confirmation dialog; returns the dialog. */
	static Dialog act(Activity r) {
		r.findViewById(R.id.btnAction).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// This assumes the tap opened a dialog that has btnOk. While the room is still loading,
		// the latest dialog is the progress dialog instead.
		dialog.findViewById(R.id.btnOk).performClick();
		return dialog;
	}

	@Test
	public void entersWithAStartOfferThatOpensTheBidding() throws Exception {
		server.reset();
		signIn();
		// a tap on the button before the first load has nothing to act on
		hold(() -> {
			room = Robolectric.buildActivity(ActivityAuctionRoom.class, new Intent().putExtra("id", "1020")).setup();
			room.get().findViewById(R.id.btnAction).performClick();
			// Before the first load arrives the latest dialog is still the loading one, so the tap
			// opened no confirmation.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		});
		// Destroyed here because open() below builds a new room and overwrites the field.
		room.pause().stop().destroy();

		ActivityAuctionRoom r = open("1020");
		assertEquals("Здание магазина, 350 кв. м", text(r, R.id.tvName));
		assertEquals("Регистрация участников", text(r, R.id.tvStatus));
		awaitButton(r, "Подтвердить участие", true, R.color.blue);
		// Between 10 and 14 minutes are left until the start. Advancing 15 × 60000 = 900000 ms
		// below therefore always passes it.
		assertTrue(timers(r), timers(r).matches("00:1[0-4]:\\d\\d -"));

		// an offer that is not a number above 0 keeps the dialog open
		Dialog dialog = act(r);
		EditText offer = (EditText) dialog.findViewById(R.id.etStartOffer);
		assertTrue(offer.isShown());
		// Both the empty text and "0" are rejected. Each tap adds exactly one toast and leaves the
		// dialog open.
		for (String wrong : new String[] {"", "0"}) {
			offer.setText(wrong);
			int toasts = ShadowToast.shownToastCount();
			dialog.findViewById(R.id.btnOk).performClick();
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals("Произошла ошибка при вводе начальной суммы", ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}

		offer.setText("30000000");
		dialog.findViewById(R.id.btnOk).performClick();
		assertFalse(dialog.isShowing());
		awaitButton(r, "Вход выполнен", false, R.color.blue);

		// at the start the user's offer, the highest, is step 1 and the bidding goes on from it
		server.advance(15 * 60000);
		awaitButton(r, "Ваша цена наивысшая", false, R.color.green);
		assertEquals("Идут торги", text(r, R.id.tvStatus));
		// The prices are Java's double text, so 30000000 reads as 3.0E7. This field has no space
		// before "тг.", while the current price does.
		assertEquals("3.0E7тг.", text(r, R.id.tvYourLastConfirmedPrice));
		assertEquals("3.137E7 тг.", text(r, R.id.tvCurrentPrice));
		assertTrue(timers(r), timers(r).matches("- 0[0-4]:\\d\\d"));
	}

	@Test
	public void confirmsThePriceWhileShownUntilTheUserWins() throws Exception {
		server.reset();
		signIn();
		ActivityAuctionRoom r = open("1023");
		// Each confirmation raises the price by 4.4E6: 5.06E7 → 5.5E7 → 5.94E7, i.e. 50,600,000 →
		// 55,000,000 → 59,400,000.
		awaitButton(r, "Подтвердить 5.06E7 тг.", true, R.color.blue);
		assertTrue(timers(r), timers(r).matches("- 0[0-4]:\\d\\d"));

		act(r);
		awaitButton(r, "Ваша цена наивысшая", false, R.color.green);
		assertEquals("5.06E7тг.", text(r, R.id.tvYourLastConfirmedPrice));
		server.confirmByOther(1023);
		// Red marks that another participant has outbid the user.
		awaitButton(r, "Подтвердить 5.5E7 тг.", true, R.color.red);

		// not refreshed while the screen is left, refreshed again when it is back
		act(r);
		awaitButton(r, "Ваша цена наивысшая", false, R.color.green);
		room.pause();
		drain();
		server.confirmByOther(1023);
		drain(); // a live loop would have started its next refresh only now
		drain();
		// The button still shows the state from before the pause, so no refresh ran while the room
		// was paused.
		assertEquals("Ваша цена наивысшая", text(r, R.id.btnAction));
		room.resume();
		awaitButton(r, "Подтвердить 5.94E7 тг.", true, R.color.red);

		act(r);
		awaitButton(r, "Ваша цена наивысшая", false, R.color.green);
		// One step passing with the user's price highest ends the auction in the user's favour.
		server.advance(AuctionServer.STEP_MILLIS);
		awaitButton(r, "Вы победитель торгов", false, R.color.green);
		assertEquals("Торги состоялись", text(r, R.id.tvStatus));
		assertEquals("5.94E7 тг.", text(r, R.id.tvCurrentPrice));
		assertEquals("- -", timers(r));
	}

	@Test
	public void showsTheOtherStatusesOfAnAuction() throws Exception {
		server.reset();
		signIn();
		// Waiting 1006 is 100 or more hours from its start, hence three hour digits. Waiting 1015
		// is 40 to 49 minutes away.
		String[][] cases = {
				// id, status text, button, timer rows
				{"1027", "Торги состоялись", "Завершен", "- -"}, // another participant won
				{"1034", "Торги не состоялись", "Завершен", "- -"},
				{"1006", "Ожидается", "Ожидается", "\\d{3}:\\d\\d:\\d\\d -"},
				{"1015", "Ожидается", "Ожидается", "00:4\\d:\\d\\d -"}};
		for (String[] c : cases) {
			ActivityAuctionRoom r = open(c[0]);
			assertEquals(c[0], c[1], text(r, R.id.tvStatus));
			awaitButton(r, c[2], false, R.color.grey_light);
			assertTrue(c[0] + " " + timers(r), timers(r).matches(c[3]));
			room.pause().stop().destroy();
			room = null;
		}
	}

	@Test
	public void leavesForTheMainScreenWhenTheSessionEnds() throws Exception {
		server.reset();
		signIn();
		ActivityAuctionRoom r = open("1023");
		server.endSessions();
		Intent main = nextStarted(r);
		assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
		// CLEAR_TASK keeps the room off the back stack once the user is signed out.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertEquals("Время сессии было завершено", ShadowToast.getTextOfLatestToast());
		assertFalse(AuctionApplication._authorized);
	}
}
