/*
 * Walks the sign-in and sign-out paths against the server the tests talk to: the login screen
 * reached from the signed-out drawer, the certificate chooser dialog and its stored list of
 * keystore paths, the restart into a signed-in or signed-out main screen, and what screens do once
 * the server has ended the session. openLogin and chooseCertificate set up the login screen and
 * pick a certificate for most tests. The drawer's row count tells signed-out (2) from signed-in
 * (8). Session state is read both from AuctionApplication._authorized and, through status, from
 * what the server answers for a raw cookie.
 */
package com.galsanor.auctioneer.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsanor.auctioneer.AppTestBase;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityLogin;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.activities.InitializationActivity;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.classes.MenuItems;
import com.galsanor.auctioneer.fragments.MenuFragment;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.SpArrayHelper;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class SignInTest extends AppTestBase {

	/**
	 * Reads and writes the same default shared preferences the app keeps its certificate paths in,
	 * so a test can seed the list before the login screen opens and check it afterwards.
	 */
	static SpArrayHelper certList() {
		return new SpArrayHelper(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
	}

	/** The test user's keystore with a certificate that expired a year ago. */
	static String expiredKeystore() throws Exception {
		return keystore("signin-expired.p12", USER_DN, "-startdate", "-2y", "-validity", "30");
	}

	/** The main screen signed out, its drawer's login row tapped: the login screen it opens. */
	static ActivityLogin openLogin(String... certificates) {
		((AuctionApplication) RuntimeEnvironment.getApplication()).setAuthorized(false);
		// The seeded paths decide what the chooser lists; with no arguments the list starts empty.
		certList().saveArray(Data.SHARED_PREF_CERTIFICATES_AUTH, new ArrayList<String>(Arrays.asList(certificates)));
		ActivityMain main = startApp();
		assertEquals(2, ((ListView) main.findViewById(R.id.lvMenuList)).getCount());
		main.findViewById(R.id.llLogin).performClick();
		Intent started = nextStarted(main);
		assertEquals(ActivityLogin.class.getName(), started.getComponent().getClassName());
		// The login screen is built from the very intent the drawer row started, so it opens as it
		// would in the app.
		return Robolectric.buildActivity(ActivityLogin.class, started).setup().get();
	}

	/**
	 * The dialog is returned whether OK closed it or not, so callers can check which: it closes
	 * only when the keystore opens with the password.
	 */
	static Dialog chooseCertificate(ActivityLogin login, String password) {
		login.findViewById(R.id.btnChooseCert).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		((EditText) chooser.findViewById(R.id.etPassword)).setText(password);
		chooser.findViewById(R.id.btnOk).performClick();
		return chooser;
	}

	static String text(Window window, int id) {
		return ((TextView) window.findViewById(id)).getText().toString();
	}

	@Test
	public void signInFromTheDrawerShowsTheCertificateAndRestartsSignedIn() throws Exception {
		ActivityLogin login = openLogin(keystore("auth.p12", USER_DN));
		login.findViewById(R.id.btnLogin).performClick();
		// Logging in before a certificate is chosen is refused with this error text.
		assertEquals("Пожалуйста, выберите сертификат ЭЦП", text(login.getWindow(), R.id.tvError));

		assertFalse(chooseCertificate(login, PASSWORD).isShowing());
		String info = text(login.getWindow(), R.id.tvCertInfo);
		assertTrue(info, info.startsWith("Кому выдан: TESTOV TEST\n"));
		assertTrue(info, info.contains("Алгоритм ключа: SHA256WITHDSA"));
		assertTrue(info, info.contains("ИИН: 123456789012\n"));
		assertTrue(info, info.endsWith("Эл. почта: test@example.kz"));

		login.findViewById(R.id.btnLogin).performClick();
		// A successful login restarts the main screen with FLAG_ACTIVITY_NEW_TASK and marks the
		// application authorized; building that intent shows the signed-in drawer.
		Intent restart = nextStarted(login);
		assertEquals(ActivityMain.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(AuctionApplication._authorized);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, restart).setup().get();
		assertEquals(8, ((ListView) main.findViewById(R.id.lvMenuList)).getCount());
		assertTrue(text(main.getWindow(), R.id.tvLogin).startsWith("Выйти"));
	}

	@Test
	public void aRefusedSignInShowsTheServersText() throws Exception {
		ActivityLogin login = openLogin(expiredKeystore());
		chooseCertificate(login, PASSWORD);
		login.findViewById(R.id.btnLogin).performClick();
		// The refusal arrives asynchronously, so the test waits for any error text before checking
		// the server's wording; no activity is started and the app stays signed out.
		waitFor("the refusal", () -> text(login.getWindow(), R.id.tvError).length() > 0);
		assertEquals("Срок действия сертификата истёк или ещё не наступил", text(login.getWindow(), R.id.tvError));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(AuctionApplication._authorized);
	}

	@Test
	public void theCertificateListAddsFromStorageRemovesAndKeepsTheLastUsedFirst() throws Exception {
		// Both keystores sit in a certs folder, which the file rows below reach by entering certs/
		// from the storage root.
		String first = keystore("certs/first.p12", USER_DN), second = keystore("certs/second.p12", USER_DN);
		ActivityLogin login = openLogin();
		Dialog chooser = chooseCertificate(login, PASSWORD);
		// With no stored paths, OK in the chooser only reports that a certificate and a password
		// are needed.
		assertEquals("Пожалуйста, выберите сертификат ЭЦП и введите пароль", text(chooser.getWindow(), R.id.tvError));
		// the storage choice comes first only when the storage is removable
		boolean removable = false;
		// The first pass adds with non-removable storage, where the file browser opens directly;
		// the second makes storage removable, where a list of places comes first and its second
		// item leads to the storage root the path check expects.
		for (String name : new String[] {"first.p12", "second.p12"}) {
			ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), removable);
			chooser.findViewById(R.id.btnAdd).performClick();
			if (removable)
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			removable = true;
			Dialog files = ShadowDialog.getLatestDialog();
			assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), text(files.getWindow(), R.id.tvPath));
			// Rows are matched by their adapter item text: the folder row is entered, then the
			// file row is picked from the refreshed list, which closes the browser.
			clickRow((ListView) files.findViewById(R.id.lvFiles), "certs/");
			clickRow((ListView) files.findViewById(R.id.lvFiles), name);
			assertFalse(files.isShowing());
		}
		Spinner spinner = (Spinner) chooser.findViewById(R.id.spCertificates);
		// The newly added path is selected, while the stored list keeps the order of adding:
		// first, then second.
		assertEquals(second, spinner.getSelectedItem());
		assertEquals(Arrays.asList(first, second), certList().getArray(Data.SHARED_PREF_CERTIFICATES_AUTH));

		((EditText) chooser.findViewById(R.id.etPassword)).setText("");
		// An empty password is refused with the same text as a missing certificate.
		chooser.findViewById(R.id.btnOk).performClick();
		assertEquals("Пожалуйста, выберите сертификат ЭЦП и введите пароль", text(chooser.getWindow(), R.id.tvError));
		((EditText) chooser.findViewById(R.id.etPassword)).setText("wrong");
		chooser.findViewById(R.id.btnOk).performClick();
		assertEquals("Неудалось открыть сертификат. Возможно был выбран неподходящий файл или введен неверный пароль",
				text(chooser.getWindow(), R.id.tvError));
		// the keyboard's Go with the wrong password keeps the dialog and its error in view
		((TextView) chooser.findViewById(R.id.tvError)).setText("");
		((EditText) chooser.findViewById(R.id.etPassword)).onEditorAction(EditorInfo.IME_ACTION_GO);
		// The error was cleared just before Go, so finding the text again shows that Go ran the
		// same open attempt as OK rather than leaving the old message.
		assertTrue(chooser.isShowing());
		assertEquals("Неудалось открыть сертификат. Возможно был выбран неподходящий файл или введен неверный пароль",
				text(chooser.getWindow(), R.id.tvError));
		((EditText) chooser.findViewById(R.id.etPassword)).setText(PASSWORD);
		chooser.findViewById(R.id.btnOk).performClick();
		assertFalse(chooser.isShowing());
		// A successful open moves the used path to the front: the list was [first, second] and
		// becomes [second, first].
		assertEquals(Arrays.asList(second, first), certList().getArray(Data.SHARED_PREF_CERTIFICATES_AUTH));

		login.findViewById(R.id.btnChooseCert).performClick();
		chooser = ShadowDialog.getLatestDialog();
		assertEquals(second, ((Spinner) chooser.findViewById(R.id.spCertificates)).getSelectedItem());
		chooser.findViewById(R.id.btnRemove).performClick();
		assertEquals("Путь к сертификату был удален", ShadowToast.getTextOfLatestToast());
		// Removing deletes the selected path from the stored list, and the spinner falls back to
		// the one left.
		assertEquals(Arrays.asList(first), certList().getArray(Data.SHARED_PREF_CERTIFICATES_AUTH));
		assertEquals(first, ((Spinner) chooser.findViewById(R.id.spCertificates)).getSelectedItem());
	}

	/**
	 * Scans the adapter for an item equal to the row text and clicks the first match; with no
	 * match the test fails, listing the list's items.
	 */
	static void clickRow(ListView list, String row) {
		for (int i = 0; i < list.getCount(); i++)
			if (row.equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
				return;
			}
		fail(row + " not in " + items(list));
	}

	/** What a signed-in request with this session cookie answers. */
	static int status(String cookie) throws Exception {
		// Sends a plain HttpURLConnection request carrying only the given cookie, outside the
		// app's own client, so the answer shows whether the server itself still accepts that
		// session.
		HttpURLConnection request = (HttpURLConnection) new URL(Data.GET_APPLICATION_IDS).openConnection();
		request.setRequestProperty("Cookie", cookie);
		return request.getResponseCode();
	}

	@Test
	public void logoutFromTheDrawerEndsTheSessionAndRestartsSignedOut() throws Exception {
		ActivityMain main = signIn();
		// The session cookie is taken as the first one in the app's shared client's cookie store
		// and copied out as a name=value header before logging out.
		Cookie session = ((DefaultHttpClient) AuctionApplication.getHttpClient()).getCookieStore().getCookies().get(0);
		String cookie = session.getName() + "=" + session.getValue();
		// 200 here and 401 after the logout show that the server ended the session, not only the
		// local authorized flag.
		assertEquals(200, status(cookie));
		assertTrue(text(main.getWindow(), R.id.tvLogin).startsWith("Выйти"));
		main.findViewById(R.id.llLogin).performClick();
		Intent restart = nextStarted(main);
		// Logging out restarts from InitializationActivity as a launcher intent rather than from
		// the main screen.
		assertEquals(InitializationActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertFalse(AuctionApplication._authorized);
		assertEquals(401, status(cookie));
	}

	/**
	 * Clicks every drawer row whose menu id matches the entry; nothing is clicked when the entry
	 * is absent from the current menu.
	 */
	static void openEntry(ActivityMain main, int entry) {
		ListView menu = (ListView) main.findViewById(R.id.lvMenuList);
		for (int i = 0; i < menu.getCount(); i++)
			if (((MenuItems) menu.getItemAtPosition(i)).getMenuId() == entry)
				shadowOf(menu).performItemClick(i);
	}

	@Test
	public void anEndedSessionTakesTheUserToTheMainScreenSignedOut() throws Exception {
		// Each entry gets its own freshly signed-in main screen; the flags must equal NEW_TASK and
		// CLEAR_TASK exactly, and the rebuilt main screen shows the two-row signed-out drawer.
		for (int entry : new int[] {MenuFragment.ENUMERATIONS, MenuFragment.MY_APPLICATIONS, MenuFragment.AUCTION_ROOM}) {
			ActivityMain main = signIn();
			server.endSessions();
			openEntry(main, entry);
			Intent restart = nextStarted(main);
			assertEquals(ActivityMain.class.getName(), restart.getComponent().getClassName());
			assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
			assertEquals("Время сессии было завершено", ShadowToast.getTextOfLatestToast());
			assertFalse(AuctionApplication._authorized);
			main = Robolectric.buildActivity(ActivityMain.class, restart).setup().get();
			assertEquals(2, ((ListView) main.findViewById(R.id.lvMenuList)).getCount());
		}
	}

	@Test
	public void aScreenThatOnlyReportsTheEndedSessionLeavesTheOthersWorking() throws Exception {
		ActivityMain main = signIn();
		server.endSessions();
		openEntry(main, MenuFragment.PROTOCOLS);
		// The protocols screen reports the ended session only as a single error row; its list view
		// may not exist yet, hence the null check inside the wait.
		waitFor("the protocols' error", () -> {
			ListView protocols = (ListView) main.findViewById(R.id.lvList);
			return protocols != null && items(protocols).equals(Arrays.asList("Произошла ошибка при загрузке"));
		});
		// Opening the auction list afterwards still fills it with AuctionListItemInfo rows, so
		// that screen keeps working after the protocols error.
		openEntry(main, MenuFragment.AUCTION_LIST);
		waitFor("auction rows", () -> {
			ListView list = (ListView) main.findViewById(R.id.list_view);
			return list != null && items(list).size() > 0 && items(list).get(0) instanceof AuctionListItemInfo;
		});
	}
}
