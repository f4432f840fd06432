/*
 * Exercises the health profile screen through its own widgets. fillIn types every field and sets
 * the birthday through the date dialog, backAndSave answers the prompt that Back raises, and click
 * opens the BMI or calorie dialog and returns its text. Each test calls startApp first, then
 * openProfile, which returns only once the footer has left its counting text. Saved data is
 * checked in the database through DatabaseManager and, after a rename sent as request 10, by
 * reopening the screen. The offline tests check that the figures need no server.
 */
package com.zalrerel.hcm.askadoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.activity.HomeScreenActivity;
import com.zalrerel.hcm.askadoctor.activity.MyHealthProfileActivity;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.common.UserProfile;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The health profile: saved to the server and the phone, downloaded again, its BMI and calories. */
public class ProfileTest extends AppTestBase {

	/** A plus address and a password with an ampersand: both must reach the server as typed. */
	private static final String EMAIL = "ann.lee+health@example.com";
	private static final String PASSWORD = "secret&1";
	/**
	 * Taken from the current year, so the tests can expect an age of 30 whatever year they run in.
	 */
	private static final int BIRTH_YEAR = Calendar.getInstance().get(Calendar.YEAR) - 30;

	/**
	 * The footer changes from the counting text once the doctor count or the offline text is
	 * shown; every later check reads the screen after that.
	 */
	private static MyHealthProfileActivity openProfile(HomeScreenActivity home) {
		home.findViewById(R.id.my_profile_layout).performClick();
		MyHealthProfileActivity profile = openStarted(home, MyHealthProfileActivity.class);
		TextView footer = profile.findViewById(R.id.doctor_online_text);
		String counting = profile.getString(R.string.default_doctor_count_string);
		waitFor("the doctor count", () -> !footer.getText().toString().equals(counting));
		return profile;
	}

	private static void type(MyHealthProfileActivity profile, int id, String text) {
		((EditText) profile.findViewById(id)).setText(text);
	}

	private static String field(MyHealthProfileActivity profile, int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	/** Name, birthday through the date picker, 5 ft 10 in, the weight, e-mail and password. */
	private static void fillIn(MyHealthProfileActivity profile, int gender, String weight, String email) {
		type(profile, R.id.name_editText, "Ann Lee");
		profile.findViewById(R.id.EditText_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// DatePicker months count from 0, so month 2 is March; the birthday is stored and shown as
		// "3 /7 /" followed by the year.
		picker.updateDate(BIRTH_YEAR, 2, 7);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		((Spinner) profile.findViewById(R.id.Spinner_gender)).setSelection(gender);
		// 5 ft 10 in is stored as 70 inches (5 × 12 + 10).
		type(profile, R.id.EditText_height_feet, "5");
		type(profile, R.id.EditText_height_inches, "10");
		type(profile, R.id.EditText_weight, weight);
		type(profile, R.id.EditText_email, email);
		type(profile, R.id.EditText_pwd, PASSWORD);
	}

	/** A dialog button, as a tap: the dialog hands the click on through the main looper. */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling the main looper runs the posted click before the caller reads the next dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Back, then Save in the prompt; returns the dialog shown after it. */
	private static AlertDialog backAndSave(MyHealthProfileActivity profile) {
		profile.onBackPressed();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String click(MyHealthProfileActivity profile, int button) {
		profile.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView calories = dialog.findViewById(R.id.calorie_text);
		// The calorie dialog has its own layout holding calorie_text. The BMI and
		// incomplete-profile dialogs carry a plain message, which the shadow returns.
		return calories != null ? calories.getText().toString() : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void profileIsSavedToTheServerAndThePhoneAndShowsItsFigures() throws Exception {
		HomeScreenActivity home = startApp();
		MyHealthProfileActivity profile = openProfile(home);

		// "ann.lee@example" has no dot after the @, so the e-mail check refuses it, the field gets
		// an error and the refusal dialog appears.
		fillIn(profile, 1, "154", "ann.lee@example");
		AlertDialog refused = backAndSave(profile);
		assertEquals(profile.getString(R.string.profile_wrong_msg), shadowOf(refused).getMessage().toString());
		assertEquals(profile.getString(R.string.opsignup_email_invalid_msg),
				((EditText) profile.findViewById(R.id.EditText_email)).getError().toString());
		// The shared profile still has an empty e-mail, so the refused save wrote nothing.
		assertEquals("nothing saved", "", ConfigManager.userInfo.userEmail);

		type(profile, R.id.EditText_email, EMAIL);
		backAndSave(profile);
		// A successful save finishes the screen; the test waits for that before reading the
		// database.
		waitFor("the saved profile", profile::isFinishing);
		DataBaseHelper db = DatabaseManager.createConnection(null);
		UserProfile stored = DatabaseManager.getUserProfileFromDB(db);
		DatabaseManager.disconnectDB(db);
		assertEquals(Arrays.asList("Ann Lee", EMAIL, PASSWORD, "3 /7 /" + BIRTH_YEAR, 70, 154),
				Arrays.asList(stored.personName, stored.userEmail, stored.userPass, stored.birthday, stored.height, stored.weight));

		// The server knows the user by that e-mail and password now: a rename from elsewhere
		// reaches this phone when the profile screen opens again.
		ArrayList<Object> rename = new ArrayList<Object>(Arrays.asList(EMAIL, PASSWORD, "Ann Lee-Smith", EMAIL, PASSWORD));
		// The account's e-mail and password come first as credentials, followed by the new name,
		// e-mail and password.
		JSONObject renamed = new ReaderManager().getResponseFromHTTP(10, rename, false);
		assertEquals("OK", renamed.getString("status"));
		MyHealthProfileActivity again = openProfile(home);
		waitFor("the server's name", () -> field(again, R.id.name_editText).equals("Ann Lee-Smith"));
		assertEquals("the count asked for as the e-mail user",
				String.format(again.getString(R.string.doctor_online_format), HomeScreenTest.servedDoctors().size()),
				field(again, R.id.doctor_online_text));
		assertEquals(EMAIL, field(again, R.id.EditText_email));
		// The inches field shows a decimal, so 10 reads back as "10.0".
		assertEquals("10.0", field(again, R.id.EditText_height_inches));
		assertEquals("3 /7 /" + BIRTH_YEAR, field(again, R.id.EditText_birthday));
		again.findViewById(R.id.EditText_birthday).performClick();
		DatePicker picker = ((DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).getDatePicker();
		assertEquals(Arrays.asList(BIRTH_YEAR, 2, 7), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
		assertEquals(1, ((Spinner) again.findViewById(R.id.Spinner_gender)).getSelectedItemPosition());

		// The expected value matches the imperial BMI: 703 × 154 / 70² ≈ 22.09, shown to one
		// decimal.
		assertEquals("Your BMI is 22.1, which is in the normal weight range.", click(again, R.id.TextView_my_bmi));
		// Each activity line is the resting figure times about 1.3, 1.5, 1.75 and 2 (1488 × 1.75 =
		// 2604).
		assertEquals("Age: 30 years\nGender: Female\nHeight: 70 in\nWeight: 154 lbs\n\nCalories you need each day:\n"
				+ "At rest: 1488\nSedentary: 1935\nLightly active: 2232\nModerately active: 2604\nVery active: 2977",
				click(again, R.id.TextView_calorie));
	}

	@Test
	public void aStoredHeightOfWholeFeetShowsZeroInchesAndGivesTheFigures() throws Exception {
		HomeScreenActivity home = startApp();
		// Wi-Fi goes off after startApp, so openProfile returns on the offline footer and the
		// screen shows the record written below.
		setWifi(false);
		UserProfile user = ConfigManager.userInfo;
		user.personName = "Ann Lee";
		user.birthday = "3 /7 /" + BIRTH_YEAR;
		user.height = 72;
		user.weight = 154;
		user.userEmail = EMAIL;
		user.userPass = PASSWORD;
		DataBaseHelper db = DatabaseManager.createConnection(null);
		DatabaseManager.updateUserProfileFromDB(db, user);
		DatabaseManager.disconnectDB(db);

		MyHealthProfileActivity profile = openProfile(home);
		// 72 inches splits into 6 ft and 0 in, and the BMI is 703 × 154 / 72² ≈ 20.9.
		assertEquals("6", field(profile, R.id.EditText_height_feet));
		assertEquals("0.0", field(profile, R.id.EditText_height_inches));
		assertEquals("Your BMI is 20.9, which is in the normal weight range.", click(profile, R.id.TextView_my_bmi));
	}

	@Test
	public void figuresWorkOfflineForEveryBmiBandAndBothFormulas() throws Exception {
		HomeScreenActivity home = startApp();
		setWifi(false);
		MyHealthProfileActivity profile = openProfile(home);
		assertEquals(profile.getString(R.string.offline_string), field(profile, R.id.doctor_online_text));

		// Gender 0 is Male and the weight is left empty, so the BMI dialog asks for a complete
		// profile.
		fillIn(profile, 0, "", EMAIL);
		assertEquals(profile.getString(R.string.profile_complete_msg), click(profile, R.id.TextView_my_bmi));
		// At 70 in, 120 lb gives 17.2, 154 gives 22.1, 190 gives 27.3 and 220 gives 31.6, one
		// weight in each band.
		String[][] bands = { { "120", "17.2", "underweight" }, { "154", "22.1", "normal weight" },
				{ "190", "27.3", "overweight" }, { "220", "31.6", "obese" } };
		for (String[] band : bands) {
			type(profile, R.id.EditText_weight, band[0]);
			assertEquals("Your BMI is " + band[1] + ", which is in the " + band[2] + " range.",
					click(profile, R.id.TextView_my_bmi));
		}
		type(profile, R.id.EditText_weight, "154");
		// Each click opens a fresh dialog, and click reads the latest one, so the two checks read
		// two separate dialogs. The male lines keep the same activity factors as the female ones
		// (1710 × 2 = 3420).
		assertTrue(click(profile, R.id.TextView_calorie).startsWith("Age: 30 years\nGender: Male\n"));
		assertTrue(click(profile, R.id.TextView_calorie).endsWith("At rest: 1710\nSedentary: 2223\n"
				+ "Lightly active: 2565\nModerately active: 2993\nVery active: 3420"));
	}
}
