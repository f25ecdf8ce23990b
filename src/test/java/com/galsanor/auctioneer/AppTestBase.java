package com.galsanor.auctioneer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.galsanor.auctioneer.activities.ActivityLogin;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.SpArrayHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AuctionServer;

/**
 * Runs the app under Robolectric against the stand-in server, which is started before the app's
 * links are first read so that they point at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static AuctionServer server;
	/** The test user's certificate subject; the stand-in knows the user by its SERIALNUMBER. */
	public static final String USER_DN = "CN=TESTOV TEST, SERIALNUMBER=IIN123456789012, EMAILADDRESS=test@example.kz, C=KZ";
	public static final String PASSWORD = "secret1";
	/** The key the stand-in knows the test user by, the SERIALNUMBER of USER_DN. */
	public static final String USER_KEY = "IIN123456789012";

	@BeforeClass
	public static void startServer() {
		server = AuctionServer.start();
		// Set before any app code runs, since the app's links are read from this property.
		System.setProperty("auction.server", server.url());
	}

	/**
	 * Orders the security providers as a phone does, BC right after Conscrypt: BC then serves the
	 * PKCS12 keystore, whose certificates name SERIALNUMBER and E in their subject, where the JDK's
	 * name them by OID.
	 */
	@Before
	public void putBouncyCastleAfterConscrypt() {
		Provider bc = Security.getProvider("BC");
		// insertProviderAt does nothing for a provider already installed, so BC is removed first.
		Security.removeProvider("BC");
		// Positions are 1-based. With Conscrypt at index 0, position 1 is Conscrypt's and position
		// 2 comes right after it. Without Conscrypt, indexOf gives -1 and BC goes first.
		Security.insertProviderAt(bc, Arrays.asList(Security.getProviders()).indexOf(Security.getProvider("Conscrypt")) + 2);
	}

	/**
	 * Lets the main looper run, with the background threads, until the condition holds.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		// 750 rounds of about 20 ms each allow roughly 15 s plus the looper work.
		for (int i = 0; i < 750; i++) {
			// Runs the queued main-thread work, such as onPostExecute; the AsyncTask bodies run on
			// real threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Runs the steps with the AsyncTasks they start held back from the executor, and returns those
	 * tasks.
	 */
	public static List<Runnable> hold(Runnable steps) {
		List<Runnable> held = new ArrayList<Runnable>();
		// The executor is swapped only for these steps; finally restores the default even if they
		// throw.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			steps.run();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		return held;
	}

	/**
	 * Hands the AsyncTasks held back from the executor to it, and waits until they have delivered
	 * their results.
	 */
	public static void release(List<Runnable> held) {
		for (Runnable task : held)
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		held.clear();
		final AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		// The marker reaches FINISHED only after its own onPostExecute. The held tasks posted
		// theirs earlier on the same looper.
		waitFor("the held tasks", () -> marker.getStatus() == AsyncTask.Status.FINISHED);
	}

	/**
	 * Waits until the activity starts another one and returns its intent.
	 */
	public static Intent nextStarted(final Activity activity) {
		final Intent[] started = new Intent[1];
		waitFor("an activity started by " + activity.getClass().getSimpleName(), () -> {
			// Reading the intent also removes it, so each started activity is returned once.
			started[0] = shadowOf(activity).getNextStartedActivity();
			return started[0] != null;
		});
		return started[0];
	}

	/**
	 * Starts the app as Android does, from the package's launch intent, and follows it into the
	 * main screen.
	 */
	public static ActivityMain startApp() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		try {
			// The start screen comes from the manifest's launcher entry, so the test follows the
			// app's real start path.
			Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class), launch).setup().get();
			return showMain(nextStarted(launcher));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Shows the main screen as a phone does, its window attached and drawn before any answer from
	 * the network: the tasks it starts wait until then. (Robolectric takes longer to its first frame
	 * than the stand-in takes to answer, and a spinner posted for that frame would then be switched
	 * on after the answer that switches it off, leaving the list refreshing.)
	 */
	private static ActivityMain showMain(Intent intent) {
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, intent);
		// The tasks are handed to the executor only after setup has attached and drawn the window.
		for (Runnable task : hold(main::setup))
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		return main.get();
	}

	/**
	 * The items the list's adapter holds, headers and footers left out.
	 */
	public static List<Object> items(ListView listView) {
		List<Object> items = new ArrayList<Object>();
		// E.g. 1 header, 10 items and 1 footer give a count of 12, and positions 1 to 10 are read.
		for (int i = listView.getHeaderViewsCount(); i < listView.getCount() - listView.getFooterViewsCount(); i++)
			items.add(listView.getItemAtPosition(i));
		return items;
	}

	/**
	 * A PKCS12 keystore with a DSA key, made once with keytool and copied into the phone's storage;
	 * returns its path there. The certificate is valid for ten years from now unless keytool's
	 * validity options are given.
	 */
	public static String keystore(String name, String dname, String... validity) throws Exception {
		File made = new File("target/test-keystores", name);
		// An existing file is reused whatever dname or validity is passed. Delete
		// target/test-keystores to change them.
		if (!made.exists()) {
			made.getParentFile().mkdirs();
			List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
					"-genkeypair", "-keyalg", "DSA", "-storetype", "PKCS12", "-alias", "key", "-keystore", made.getPath(),
					"-storepass", PASSWORD, "-keypass", PASSWORD, "-dname", dname));
			// keytool's -validity is in days; 3650 is about ten years.
			command.addAll(Arrays.asList(validity.length == 0 ? new String[] { "-validity", "3650" } : validity));
			Process keytool = new ProcessBuilder(command).inheritIO().start();
			if (keytool.waitFor() != 0)
				fail("keytool failed");
		}
		File copy = new File(Environment.getExternalStorageDirectory(), name);
		copy.getParentFile().mkdirs();
		// Copied and overwritten on every call, so each test finds the file in the phone's
		// storage.
		Files.copy(made.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return copy.getAbsolutePath();
	}

	/**
	 * Signs the test user in from the login screen with a saved authentication certificate and
	 * returns the main screen the app restarts into.
	 */
	public static ActivityMain signIn() throws Exception {
		String path = keystore("auth.p12", USER_DN);
		new SpArrayHelper(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()))
				.saveArray(Data.SHARED_PREF_CERTIFICATES_AUTH, new ArrayList<String>(Arrays.asList(path)));
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		login.findViewById(R.id.btnChooseCert).performClick();
		// The latest dialog is the chooser just opened by the click above.
		Dialog chooser = ShadowDialog.getLatestDialog();
		((EditText) chooser.findViewById(R.id.etPassword)).setText(PASSWORD);
		chooser.findViewById(R.id.btnOk).performClick();
		login.findViewById(R.id.btnLogin).performClick();
		return showMain(nextStarted(login));
	}
}
