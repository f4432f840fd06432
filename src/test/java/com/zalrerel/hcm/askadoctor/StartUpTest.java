/*
 * Starts the launcher activity with no network on a fresh install and checks what the first start
 * leaves behind. That is the database file with its six speciality categories, one home-screen
 * shortcut broadcast whose intent resolves to an activity, and the home screen with its offline
 * footer and first-connection dialog. A second start finds the database and sends no further
 * shortcut.
 */
package com.zalrerel.hcm.askadoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.activity.HomeScreenActivity;
import com.zalrerel.hcm.askadoctor.common.AskADoctor;
import com.zalrerel.hcm.askadoctor.data.CategoryObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartUpTest extends AppTestBase {

	/**
	 * Collects every broadcast sent so far whose action is the launcher's install-shortcut action.
	 */
	private static List<Intent> shortcutBroadcasts() {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent sent : shadowOf(context()).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction()))
				found.add(sent);
		return found;
	}

	@Test
	public void firstStartOfflineMakesTheDatabaseAndOpensTheHomeScreen() {
		setWifi(false);
		AskADoctor launcher = Robolectric.buildActivity(AskADoctor.class).setup().get();
		// The launcher finishes once its first-start work is done, so the database is checked only
		// after that.
		waitFor("the first start", launcher::isFinishing);

		assertTrue(context().getDatabasePath("askadoctor.db").exists());
		DataBaseHelper db = DatabaseManager.createConnection(null);
		ArrayList<CategoryObject> categories = DatabaseManager.getCategory(db);
		DatabaseManager.disconnectDB(db);
		assertEquals(6, categories.size());

		List<Intent> shortcuts = shortcutBroadcasts();
		assertEquals(1, shortcuts.size());
		Intent opens = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// resolveActivity returns non-null only when some installed activity matches the
		// shortcut's intent.
		assertNotNull("the shortcut opens the launcher", context().getPackageManager().resolveActivity(opens, 0));

		HomeScreenActivity home = openStarted(launcher, HomeScreenActivity.class);
		TextView footer = home.findViewById(R.id.doctor_online_text);
		waitFor("the offline footer", () -> footer.getText().toString().equals(home.getString(R.string.offline_string)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.first_connect_request_msg), shadowOf(dialog).getMessage().toString());

		// A second start finds the database: no second shortcut.
		AskADoctor again = Robolectric.buildActivity(AskADoctor.class).setup().get();
		// No waitFor is needed here: with the database present, the launcher is already finishing
		// when setup returns.
		assertTrue(again.isFinishing());
		assertEquals(1, shortcutBroadcasts().size());
	}
}
