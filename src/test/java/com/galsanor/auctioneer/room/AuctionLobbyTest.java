/*
 * Drives the lobby list of the signed-in user's auctions under Robolectric, opened by clicking the
 * drawer row whose menu id is MenuFragment.AUCTION_ROOM. The main activity controller is kept in a
 * field so the @After method can pause, stop and destroy it, then reset the server for the next
 * test. Row views come from measuring and laying out the list on a very tall area, so each row is
 * a child, keyed by the auction id it shows. Prices are read from the adapter's items instead of
 * the views. Time-dependent states rely on server.advance and on idling the main looper.
 */
package com.galsanor.auctioneer.room;

import static com.galsanor.auctioneer.room.AuctionRoomTest.colour;
import static com.galsanor.auctioneer.room.AuctionRoomTest.drain;
import static com.galsanor.auctioneer.room.AuctionRoomTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.galsanor.auctioneer.AppTestBase;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityAuctionRoom;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.classes.MenuItems;
import com.galsanor.auctioneer.classes.SalesRoomReadyToUseVariables;
import com.galsanor.auctioneer.fragments.MenuFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The lobby of the user's auctions (AuctionLobbyFragment), opened from the drawer of the main
 * screen the app shows after sign-in, against a freshly seeded stand-in.
 */
public class AuctionLobbyTest extends AppTestBase {
	/**
	 * Null until openLobby runs, which is why leave checks it.
	 */
	private ActivityController<ActivityMain> main;

	@After
	public void leave() {
		if (main != null)
			main.pause().stop().destroy();
		// Resets the server after each test so the next one starts from the same data.
		server.reset();
	}

	private ListView openLobby() {
		main = Robolectric.buildActivity(ActivityMain.class).setup();
		ListView menu = (ListView) main.get().findViewById(R.id.lvMenuList);
		for (int i = 0; i < menu.getCount(); i++)
			if (((MenuItems) menu.getItemAtPosition(i)).getMenuId() == MenuFragment.AUCTION_ROOM)
				menu.performItemClick(null, i, i);
		// The fragment appears after the click is handled, so the test waits for its list view.
		waitFor("the lobby", () -> main.get().findViewById(R.id.listView) != null);
		return (ListView) main.get().findViewById(R.id.listView);
	}

	/** The rows the list lays out on a tall screen, by auction id, after their countdowns ticked once. */
	private static Map<String, View> rows(ListView list) {
		// A 30000-pixel height makes the ListView create a child for every row, not just the
		// visible ones; all 16 rows become children.
		list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(30000, MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 30000);
		Map<String, View> rows = new LinkedHashMap<String, View>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.put(text(list.getChildAt(i), R.id.tvAuctionId), list.getChildAt(i));
		// Idling the main looper runs the posted countdown ticks, so the time texts are filled
		// when read.
		shadowOf(Looper.getMainLooper()).idle();
		return rows;
	}

	/** The current price the list holds for an auction. */
	private static double price(ListView list, int id) {
		for (Object item : items(list))
			if (((SalesRoomReadyToUseVariables) item).AuctionId == id)
				return ((SalesRoomReadyToUseVariables) item).CurrentAuctionPrice;
		return 0;
	}

	@Test
	public void listsTheUsersAuctionsAndOpensTheRoomOfARow() throws Exception {
		server.reset();
		signIn();
		ListView list = openLobby();
		waitFor("the user's auctions", () -> list.getCount() > 1);
		Map<String, View> rows = rows(list);
		assertEquals(16, rows.size());
		assertEquals(Arrays.asList("1025", "1023", "1024", "1019", "1020", "1021"),
				new ArrayList<String>(rows.keySet()).subList(0, 6));

		View running = rows.get("1023");
		assertEquals("Здание столовой, 520 кв. м", text(running, R.id.tvObjectName));
		// The price shows in Java's double notation: 50600000.0 prints as 5.06E7.
		assertEquals("5.06E7 тг", text(running, R.id.tvCurrPrice));
		assertTrue(text(running, R.id.tvStatus).matches("0[0-4]:\\d\\d")); // till the step's end
		assertEquals("", text(running, R.id.tvTimeRemaining));
		assertEquals(0, colour(running.findViewById(R.id.llOverlay)));
		View waiting = rows.get("1019");
		assertEquals("регистрация участников", text(waiting, R.id.tvStatus));
		assertTrue(text(waiting, R.id.tvTimeRemaining).matches("00:0\\d:\\d\\d")); // till the start
		// a row drawn again takes its countdown along, and the row it left stops ticking
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		// The redrawn row is a new view. Two seconds of looper time later the old view's text is
		// unchanged, so its countdown stopped.
		assertTrue(rows(list).get("1019") != waiting);
		String left = text(waiting, R.id.tvTimeRemaining);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(left, text(waiting, R.id.tvTimeRemaining));
		assertEquals("Ожидается", text(rows.get("1006"), R.id.tvStatus));
		assertTrue(text(rows.get("1006"), R.id.tvTimeRemaining).matches("\\d{3}:\\d\\d:\\d\\d"));
		View finished = rows.get("1027");
		assertEquals("Завершен: Торги состоялись", text(finished, R.id.tvStatus));
		assertEquals("", text(finished, R.id.tvTimeRemaining));
		// Finished auctions get the black_A10 overlay; the running row above has colour 0.
		assertEquals(main.get().getResources().getColor(R.color.black_A10), colour(finished.findViewById(R.id.llOverlay)));

		// Position 1 matches 1023 being the second row.
		list.performItemClick(running, 1, 1);
		Intent room = nextStarted(main.get());
		assertEquals(ActivityAuctionRoom.class.getName(), room.getComponent().getClassName());
		assertEquals("1023", room.getStringExtra("id"));
	}

	@Test
	public void overlayFollowsTheUsersConfirmationAndPollingStopsWhenLeft() throws Exception {
		server.reset();
		signIn();
		final ListView list = openLobby();
		waitFor("the user's auctions", () -> list.getCount() > 1);
		list.performItemClick(rows(list).get("1023"), 1, 1);
		Intent intent = nextStarted(main.get());
		// Main is paused while the room is in front; resuming it after the room is destroyed lets
		// the lobby refresh again.
		main.pause();
		ActivityController<ActivityAuctionRoom> room = Robolectric.buildActivity(ActivityAuctionRoom.class, intent).setup();
		waitFor("the room", () -> text(room.get(), R.id.btnAction).startsWith("Подтвердить 5.06E7"));
		AuctionRoomTest.act(room.get());
		waitFor("the confirmation", () -> text(room.get(), R.id.btnAction).equals("Ваша цена наивысшая"));
		room.pause().stop().destroy();
		main.resume();

		final int green = main.get().getResources().getColor(R.color.my_green_20A);
		final int red = main.get().getResources().getColor(R.color.my_red_20A);
		// The user's confirmation raises the price to 5.28E7 and tints the row green. Another
		// user's confirmation raises it to 5.5E7 and tints it red.
		waitFor("the user's confirmation", () -> price(list, 1023) == 5.28E7);
		assertEquals(green, colour(rows(list).get("1023").findViewById(R.id.llOverlay)));
		server.confirmByOther(1023);
		waitFor("another's confirmation", () -> price(list, 1023) == 5.5E7);
		View row = rows(list).get("1023");
		assertEquals(red, colour(row.findViewById(R.id.llOverlay)));
		assertEquals("5.5E7 тг", text(row, R.id.tvCurrPrice));

		// After the pause, a confirmation by another user is sent between drains. The price
		// staying at 5.5E7 shows no refresh ran after the pause.
		main.pause();
		drain();
		server.confirmByOther(1023);
		drain(); // a live loop would have started its next refresh only now
		drain();
		assertEquals(5.5E7, price(list, 1023), 0);
	}

	@Test
	public void showsTheEmptyRowAndLeavesWhenTheSessionEnds() throws Exception {
		server.reset();
		signIn();
		// every auction of the user has ended, more than the 5 days the lobby keeps them
		server.advance(40L * 24 * 3600 * 1000);
		final ListView list = openLobby();
		waitFor("the empty row", () -> list.getCount() == 1 && "Найдено торгов в зале: 0 ...".equals(list.getItemAtPosition(0)));

		// Ending the sessions restarts the main screen with FLAG_ACTIVITY_CLEAR_TASK, shows the
		// session toast and leaves the connection-error row in the list.
		server.endSessions();
		Intent restart = nextStarted(main.get());
		assertEquals(ActivityMain.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertEquals("Время сессии было завершено", ShadowToast.getTextOfLatestToast());
		assertEquals(main.get().getString(R.string.could_not_connect_to_server), list.getItemAtPosition(0));
	}
}
