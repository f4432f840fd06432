/*
 * Checks the home screen against the server's seed data. On a first start with wifi the app
 * registers and stores the installation and session ids. It then shows the count of online doctors
 * and one doctor whose photo is stored. A server reporting a newer version brings up the update
 * dialog. servedDoctors reads the same seed resource the server loads, so the expected values
 * follow the seed, and InboxTest reuses it.
 */
package com.zalrerel.hcm.askadoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.activity.HomeScreenActivity;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.common.UserProfile;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import medportal.MedportalServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeScreenTest extends AppTestBase {

	/** The stand-in's active doctors from its seed: id to {name, title}. */
	static Map<Integer, String[]> servedDoctors() throws IOException {
		// A LinkedHashMap keeps the doctors in the seed file's order.
		Map<Integer, String[]> doctors = new LinkedHashMap<Integer, String[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				MedportalServer.class.getResourceAsStream(MedportalServer.SEED_RESOURCE), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			// The -1 limit keeps trailing empty fields, so column 16, the status, is present even
			// when the last columns are blank. Column 1 holds the id, and columns 3 and 4 hold the
			// name and title.
			String[] f = line.split("\t", -1);
			if (f[0].equals("doctor") && f[16].equals("active"))
				doctors.put(Integer.parseInt(f[1]), new String[] { f[3], f[4] });
		}
		in.close();
		return doctors;
	}

	/** Waits until the home screen's doctor card shows a doctor downloaded by GetDoctorListTask. */
	private static String shownDoctor(HomeScreenActivity home) {
		TextView name = home.findViewById(R.id.doctor_name_info);
		// Visibility alone is not enough, because the card can be shown before its name is filled
		// in.
		waitFor("the doctor card", () -> home.findViewById(R.id.meet_doctor_layout).getVisibility() == View.VISIBLE
				&& name.getText().length() > 0);
		return name.getText().toString();
	}

	@Test
	public void firstStartWithWifiRegistersAndShowsTheOnlineCountAndADoctor() throws IOException {
		HomeScreenActivity home = startApp();

		DataBaseHelper db = DatabaseManager.createConnection(null);
		UserProfile stored = DatabaseManager.getUserProfileFromDB(db);
		DatabaseManager.disconnectDB(db);
		// The profile in the database must match the one held in memory. A session id of at least
		// ten characters shows that registration returned one.
		assertEquals(ConfigManager.userInfo.installedID, stored.installedID);
		assertEquals(ConfigManager.userInfo.sessionID, stored.sessionID);
		assertTrue(stored.sessionID.length() >= 10);

		Map<Integer, String[]> served = servedDoctors();
		TextView online = home.findViewById(R.id.doctor_online_text);
		// The expected count is the number of active doctors in the seed, put into the app's own
		// format string.
		String expected = String.format(home.getString(R.string.doctor_online_format), served.size());
		waitFor("the online count", () -> online.getText().toString().equals(expected));

		String name = shownDoctor(home);
		// Finds the shown doctor's id by name. If two doctors share a name, the last one in the
		// seed wins.
		Integer id = null;
		for (Map.Entry<Integer, String[]> doctor : served.entrySet())
			if (doctor.getValue()[0].equals(name))
				id = doctor.getKey();
		assertNotNull("a doctor the stand-in serves: " + name, id);
		db = DatabaseManager.createConnection(null);
		// The photo is stored under the doctor's id from the seed.
		assertNotNull("the doctor's photo is stored", DatabaseManager.getDoctorPhotoFromDB(db, id));
		DatabaseManager.disconnectDB(db);
	}

	@Test
	public void aNewerVersionOnTheServerBringsTheUpdateDialog() throws IOException {
		HomeScreenActivity home = startApp();
		// The update check runs before the doctor list on the same serial executor.
		shownDoctor(home);
		// By now the update check has answered with the same version, so no dialog may exist.
		assertNull("no update dialog for the same version", ShadowAlertDialog.getLatestAlertDialog());

		// Raising the server's version and starting a new home screen runs the check again, which
		// must now show the dialog.
		server.setLatestVersion(2);
		HomeScreenActivity again = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(again.getString(R.string.update_dlg_title), shadowOf(dialog).getTitle().toString());
		assertEquals(again.getString(R.string.update_dlg_msg), shadowOf(dialog).getMessage().toString());
	}
}
