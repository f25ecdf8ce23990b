/*
 * Drives the drawer's privatization wave and information rows and the screens they lead to, then
 * the contacts screen's expandable list and call centre bar. Each tap is followed by open, which
 * takes the next intent the tapping activity started, checks its target class and builds that
 * activity from it. Drawer taps go through tapInDrawer, which calls settle after opening and after
 * the tap, so the drawer's slide finishes before its state is asserted. The contacts tests switch
 * to touch mode before building the screen, and leaveTouchMode switches it off after every test.
 * row and tap address the list by flat position, header included.
 */
package com.galsanor.auctioneer.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galsanor.auctioneer.AppTestBase;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityContacts;
import com.galsanor.auctioneer.activities.ActivityHelp;
import com.galsanor.auctioneer.activities.ActivityInformation;
import com.galsanor.auctioneer.activities.ActivityLawBase;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.activities.ActivityPrivatizationWave;
import com.galsanor.auctioneer.activities.BaseSlidingActivity;
import com.galsanor.auctioneer.tools.MapHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The drawer's information and privatization wave rows, and the information screens.
 */
public class InformationScreensTest extends AppTestBase {

	/** Starts the activity of the intent the given one started, checking its class. */
	private static <T extends Activity> T open(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so each open answers the next start recorded
		// since the previous one.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	private static String title(BaseSlidingActivity activity) {
		return activity.getSupportActionBar().getTitle().toString();
	}

	/** Lets a second pass and draws the window as a frame would, so the drawer's slide comes to its end. */
	private static void settle(Activity activity) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor's measured size, so the window must already be laid out;
		// Bitmap.createBitmap rejects a width or height of zero.
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the drawer from the action bar's home button and taps the row, which closes it. */
	private static void tapInDrawer(ActivityMain main, int row) {
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// Robolectric's clickMenuItem with android.R.id.home acts as the action bar's home button,
		// which opens the drawer.
		shadowOf(main).clickMenuItem(android.R.id.home);
		settle(main);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		main.findViewById(row).performClick();
		settle(main);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void drawerRowsOpenTheInformationScreens() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		tapInDrawer(main, R.id.llPrivatizationWave);
		assertEquals("Волна приватизации", title(open(main, ActivityPrivatizationWave.class)));

		tapInDrawer(main, R.id.llInformation);
		ActivityInformation information = open(main, ActivityInformation.class);
		assertEquals("Информация", title(information));
		information.findViewById(R.id.llContacts).performClick();
		assertEquals("Контакты", title(open(information, ActivityContacts.class)));
		information.findViewById(R.id.llHelp).performClick();
		assertEquals("Справка", title(open(information, ActivityHelp.class)));
		information.findViewById(R.id.llLawBase).performClick();
		ActivityLawBase lawBase = open(information, ActivityLawBase.class);
		assertEquals("Правовая база", title(lawBase));
		// Both law base texts must be tappable links: each has a LinkMovementMethod and exactly
		// one https URLSpan.
		for (int id : new int[] {R.id.tvLinkLawBase, R.id.tvLinkReglament}) {
			TextView text = (TextView) lawBase.findViewById(id);
			assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
			URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
			assertEquals(1, links.length);
			assertTrue(links[0].getURL(), links[0].getURL().startsWith("https://"));
		}
	}

	/** The contacts screen, as a finger meets it: in touch mode, where a list keeps no selection. */
	private static ActivityContacts contacts() {
		// Touch mode is set before the activity is built so its list starts without a selection;
		// the setting outlives the activity, hence the reset after each test.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		return Robolectric.buildActivity(ActivityContacts.class).setup().get();
	}

	@After
	public void leaveTouchMode() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
	}

	/** Scrolls the list's row at the flat position to the top and returns it. */
	private static View row(ExpandableListView list, int flatPosition) {
		list.setSelection(flatPosition);
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts only attached children, so the flat position is made relative to the
		// first visible one; setSelection above brings the row on screen first.
		return list.getChildAt(flatPosition - list.getFirstVisiblePosition());
	}

	/** Taps the list's row at the flat position, as a finger does. */
	private static void tap(ExpandableListView list, int flatPosition) {
		// performItemClick with the row's view, position and id reaches the list's click handling
		// as a real tap would; idling lets posted expand or collapse work run.
		list.performItemClick(row(list, flatPosition), flatPosition, list.getItemIdAtPosition(flatPosition));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void contactsExpandOneDepartmentAndActOnItsRows() {
		ActivityContacts contacts = contacts();
		ExpandableListView list = (ExpandableListView) contacts.findViewById(R.id.evContacts);
		String[] names = contacts.getResources().getStringArray(R.array.department_name);
		assertEquals(20, list.getExpandableListAdapter().getGroupCount());

		// below the header: the departments; tapping one opens it and closes the one open before
		tap(list, 1);
		assertTrue(list.isGroupExpanded(0));
		// Tapping flat 1 opened department 0, whose four rows then take flats 2 to 5, so the
		// second department sits at flat 6.
		tap(list, 6);
		// With department 0 closed again, department 1 moves up to flat 2 and its rows to flats 3
		// to 6, which the taps below use.
		assertEquals(names[1], ((TextView) row(list, 2).findViewById(R.id.tvGroupName)).getText().toString());
		assertFalse(list.isGroupExpanded(0));
		assertTrue(list.isGroupExpanded(1));

		// its rows: phone, fax, address, e-mail
		tap(list, 3);
		Intent call = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+77272724115", call.getDataString());
		tap(list, 4);
		// The fax row starts no activity.
		assertNull(shadowOf(contacts).getNextStartedActivity());
		tap(list, 5);
		Intent map = shadowOf(contacts).getNextStartedActivity();
		String point = new MapHelper().getMap(1);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The address row opens a geo URI whose point comes from MapHelper.getMap for the same
		// department index and whose label is the department name.
		assertEquals("geo:" + point + "?q=" + point + "(" + names[1] + ")", map.getData().toString());
		for (int office = 0; office < names.length; office++) { // every office's point is in Kazakhstan
			// getMap returns the point as latitude and longitude joined by a comma.
			String[] latLng = new MapHelper().getMap(office).split(",");
			assertTrue(names[office], Double.parseDouble(latLng[0]) > 40 && Double.parseDouble(latLng[1]) > 46);
		}
		tap(list, 6);
		Intent chooser = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The e-mail row wraps an ACTION_SEND intent of type message/rfc822 in a chooser, with the
		// department's address as the first recipient.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("almaty@trading-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void callCentreBarCallsTheFirstNumberAndHidesWhileScrollingDown() {
		ActivityContacts contacts = contacts();
		ExpandableListView list = (ExpandableListView) contacts.findViewById(R.id.evContacts);
		View bar = contacts.findViewById(R.id.llCallCenter);
		bar.performClick();
		Intent call = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + contacts.getResources().getStringArray(R.array.phone_number)[0], call.getDataString());
		// on a phone that cannot call, a tap starts nothing and the screen stays
		shadowOf(contacts.getApplication()).checkActivities(true);
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
		// nothing resolves, so the checks below show that the tap survives that failure.
		bar.performClick();
		assertNull(shadowOf(contacts).getNextStartedActivity());
		assertFalse(contacts.isFinishing());

		shadowOf(Looper.getMainLooper()).idle();
		// Scrolling the list 400 pixels down hides the bar and scrolling back shows it again;
		// idling between steps lets the list's scroll callbacks run.
		list.scrollListBy(400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, bar.getVisibility());
		list.scrollListBy(-400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
	}
}
