/*
 * Checks that the help and privacy links on the home and ask screens each open a screen whose body
 * is the matching string resource. It also checks that closing the privacy banner hides it and
 * stores the closed state in the user profile even when ConfigManager holds no user info.
 */
package com.zalrerel.hcm.askadoctor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.activity.AskDoctorActivity;
import com.zalrerel.hcm.askadoctor.activity.HelpActivity;
import com.zalrerel.hcm.askadoctor.activity.HomeScreenActivity;
import com.zalrerel.hcm.askadoctor.activity.PrivacyActivity;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;

import org.junit.Test;

/** The help and privacy screens the links open. */
public class HelpAndPrivacyTest extends AppTestBase {

	/**
	 * Clicks the link, takes the screen it started and returns the text of that screen's
	 * help_body_text view, so both HelpActivity and PrivacyActivity must show their text in that
	 * view.
	 */
	private static <T extends Activity> String opens(Activity from, int link, Class<T> screen) {
		from.findViewById(link).performClick();
		T opened = openStarted(from, screen);
		return ((TextView) opened.findViewById(R.id.help_body_text)).getText().toString();
	}

	@Test
	public void homeLinksOpenTheirHelpAndPrivacyTexts() throws Exception {
		HomeScreenActivity home = startApp();
		assertEquals(home.getString(R.string.about_app_help), opens(home, R.id.about_app_text, HelpActivity.class));
		assertEquals(home.getString(R.string.askdoctor_privacy_policy), opens(home, R.id.privacy_layout, PrivacyActivity.class));
		home.findViewById(R.id.ask_doctor_layout).performClick();
		AskDoctorActivity ask = openStarted(home, AskDoctorActivity.class);
		assertEquals(home.getString(R.string.ask_help_string), opens(ask, R.id.help_ask_button, HelpActivity.class));
	}

	@Test
	public void thePrivacyBannerClosesAndStaysClosedWithNoUserInfoLoaded() throws Exception {
		HomeScreenActivity home = startApp();
		// Startup tasks are finished first, so none of them can set the user info again after it
		// is cleared below.
		waitForTasks();
		// With no user info in memory, closing the banner must still hide it and write the state
		// to the database.
		ConfigManager.userInfo = null;
		home.findViewById(R.id.privacy_close_imageview).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.privacy_layout).getVisibility());
		DataBaseHelper db = DatabaseManager.createConnection(null);
		// The stored privacy state after closing is 1.
		assertEquals(1, DatabaseManager.getUserProfileFromDB(db).privacyState);
		DatabaseManager.disconnectDB(db);
	}
}
