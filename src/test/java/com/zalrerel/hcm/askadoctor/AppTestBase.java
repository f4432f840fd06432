/*
 * Base for the app's Robolectric tests. Before each test it clears the app's static state, and
 * after each it waits for background tasks and stops MedportalServer. startApp chains the other
 * helpers: it starts the server and routes the JVM's HTTP proxy to it, turns Wi-Fi on, runs the
 * launcher until it finishes, opens the home screen it started and waits for registration. waitFor
 * drives the main looper between checks, which is how the results of background tasks reach the
 * screens during a test.
 */
package com.zalrerel.hcm.askadoctor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.activity.HomeScreenActivity;
import com.zalrerel.hcm.askadoctor.activity.QuestionOverviewActivity;
import com.zalrerel.hcm.askadoctor.common.AskADoctor;
import com.zalrerel.hcm.askadoctor.common.CheckNewMessageService;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import medportal.MedportalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** What every test of the app shares: a fresh start, the network switch, and waiting for tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The medportal stand-in, when the test started it. */
	protected MedportalServer server;

	/**
	 * Runs before each test, so no test sees the singleton, user data, database path or network
	 * flag of the test before it.
	 */
	@Before
	public void resetStatics() {
		// The sandbox keeps static fields between tests; the app keeps its state there.
		ConfigManager._instance = null;
		ConfigManager.userInfo = null;
		ConfigManager.askaDoctorDBPath = null;
		ConfigManager.isNetworkOnline = false;
		CheckNewMessageService.isRunning = false;
		CheckNewMessageService.mContext = null;
		// A reflection helper sets this field, since the test cannot assign it directly.
		ReflectionHelpers.setStaticField(QuestionOverviewActivity.class, "_instance", null);
	}

	@After
	public void stopServer() {
		// Tasks still running would reach the next test's database through the app's statics.
		waitForTasks();
		if (server != null)
			server.stop();
		// Clearing the proxy lets a later test run without the server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Starts the medportal stand-in and points the JVM's HTTP proxy at it, as the start does. */
	protected MedportalServer startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back through server.port().
		server = MedportalServer.start(0);
		// HTTP connections honour these proxy settings, so the app's requests reach
		// MedportalServer whatever host their URLs name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	/** The first start with Wi-Fi and the stand-in: the launcher, then the home screen, registered. */
	protected HomeScreenActivity startApp() throws IOException {
		if (server == null)
			startServer();
		setWifi(true);
		// setup takes the launcher through create, start and resume.
		AskADoctor launcher = Robolectric.buildActivity(AskADoctor.class).setup().get();
		waitFor("the first start", launcher::isFinishing);
		HomeScreenActivity home = openStarted(launcher, HomeScreenActivity.class);
		// Registration counts as done once the installation id is set and is at least 40
		// characters long.
		waitFor("the registration", () -> ConfigManager.userInfo.installedID != null
				&& ConfigManager.userInfo.installedID.length() >= 40);
		return home;
	}

	protected static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Wi-Fi up or down on a Wi-Fi-only device, such as a tablet without a mobile radio. */
	protected static void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		// Wi-Fi shows up as available in both states; only its connected state changes.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
						ConnectivityManager.TYPE_WIFI, 0, true, state));
		// Without a mobile radio there is no network info of the mobile type.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}

	/** The text of a TextView inside a screen or a list row. */
	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Runs the main looper while background tasks work, until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Runs whatever is queued on the main looper, such as onPostExecute of tasks that have
			// finished.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				// The short sleep gives background threads time to work between checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Checks once more after the deadline, so a condition that turned true during the last
		// sleep still passes.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** Waits until the app's background tasks have ended. */
	protected static void waitForTasks() {
		// The cast holds for the executor AsyncTask uses by default.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Both must hold: an active count of 0 alone would miss a task still waiting in the queue.
		waitFor("the app's tasks", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
	}

	/** The databases that the step opened and left open (the app opens one for each use). */
	protected static List<SQLiteDatabase> leftOpen(Runnable step) {
		// The list of open databases is read through reflection, before and after the step.
		List<SQLiteDatabase> before = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
		step.run();
		List<SQLiteDatabase> open = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
		// Removing the earlier ones leaves only the databases that appeared during the step.
		open.removeAll(before);
		// Databases the step opened and closed again are dropped, so only the ones left open
		// remain.
		open.removeIf(db -> !db.isOpen());
		return open;
	}

	/** Does the host's part of opening the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T openStarted(Activity from, Class<T> expected) {
		// getNextStartedActivity consumes the intent it returns.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started by " + from, next != null);
		assertTrue("started " + next.getComponent(), next.getComponent().getClassName().equals(expected.getName()));
		// Building with the started intent passes its extras on to the new activity.
		return Robolectric.buildActivity(expected, next).setup().get();
	}
}
