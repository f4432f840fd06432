/*
 * Drives the ask-a-doctor flow through Robolectric, from the home screen to a sent question.
 * askScreen opens the ask screen once the doctors are loaded, fill enters the question, and
 * paymentScreen reaches PaymentChoiceActivity once the server's Cardiology specialist is shown.
 * Each test then takes one branch from there: a refused empty form, an unpaid or paid purchase, an
 * edit, going offline, the billing dialogs, or a confirmation the server refuses. Results are read
 * from the server's threads and error reports, the posted notifications and the threads stored in
 * the local database. PaymentChoiceActivity and BillingService keep static state, which
 * resetPaymentStatics clears after every test.
 */
package com.zalrerel.hcm.askadoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.activity.AskDoctorActivity;
import com.zalrerel.hcm.askadoctor.activity.EditQueryActivity;
import com.zalrerel.hcm.askadoctor.activity.HomeScreenActivity;
import com.zalrerel.hcm.askadoctor.activity.MeetDoctorsActivity;
import com.zalrerel.hcm.askadoctor.activity.PaymentChoiceActivity;
import com.zalrerel.hcm.askadoctor.activity.PaymentCompleteActivity;
import com.zalrerel.hcm.askadoctor.activity.QuestionOverviewActivity;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;
import com.zalrerel.hcm.askadoctor.standard.BillingService;

import java.time.Duration;
import java.util.List;

import medportal.MedportalServer.InboxThread;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A question is written, shown with a doctor of its speciality, paid for and sent. */
public class AskAndPayTest extends AppTestBase {

	/**
	 * Used both as input and as the expected text on the payment screen, the server thread and the
	 * inbox row, so a change here moves every assertion that compares against it.
	 */
	private static final String TITLE = "Racing heart";
	private static final String QUESTION = "My heart races after coffee. Should I worry?";
	/** The first active doctor of Cardiology in the stand-in's seed, the one it picks first. */
	private static final String CARDIOLOGIST = "Dr. Amelia Chen";

	/**
	 * Set by askScreen and kept so a test can go back to the same home screen after paymentScreen
	 * has moved on.
	 */
	private HomeScreenActivity home;

	/**
	 * Runs after every test, failing ones included, so a paid answer or question left by one test
	 * never makes the next test's purchase succeed.
	 */
	@After
	public void resetPaymentStatics() {
		PaymentChoiceActivity.strQeuryTitle = null;
		PaymentChoiceActivity.strQueryBody = null;
		PaymentChoiceActivity.categoryId = 0;
		BillingService.setAnswerPaid(false);
	}

	/**
	 * A view id missing from the activity makes findViewById return null and the click throw, so a
	 * wrong id fails loudly.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** The ask screen, opened from the home screen once the doctors are loaded. */
	private AskDoctorActivity askScreen() throws Exception {
		home = startApp();
		// The click waits until the doctor card is visible, which happens only after the doctor
		// list download, so the ask screen is not opened in the middle of that download.
		waitFor("the doctors", () -> home.findViewById(R.id.meet_doctor_layout).getVisibility() == View.VISIBLE);
		click(home, R.id.ask_doctor_layout);
		return openStarted(home, AskDoctorActivity.class);
	}

	/**
	 * Picks the category by comparing each spinner item with the given text. If nothing matches,
	 * the selection stays as it was and no error is raised. If several items match, the last one
	 * is selected.
	 */
	private static void fill(AskDoctorActivity ask, String title, String question, String category) {
		((TextView) ask.findViewById(R.id.title_editText)).setText(title);
		((TextView) ask.findViewById(R.id.body_editText)).setText(question);
		Spinner spinner = ask.findViewById(R.id.category_spinner);
		for (int i = 0; i < spinner.getCount(); i++)
			if (category.equals(spinner.getItemAtPosition(i)))
				spinner.setSelection(i);
	}

	/** Asks the Cardiology question and opens the payment screen, showing the server's specialist. */
	private PaymentChoiceActivity paymentScreen() throws Exception {
		AskDoctorActivity ask = askScreen();
		fill(ask, TITLE, QUESTION, "Cardiology");
		// On the ask screen the same ask_doctor_layout id is the submit button;
		// emptyTitleOrQuestionIsRefused shows that it validates the form.
		click(ask, R.id.ask_doctor_layout);
		PaymentChoiceActivity pay = openStarted(ask, PaymentChoiceActivity.class);
		// Waiting for this doctor's name shows that the payment screen fetched a doctor of the
		// chosen category, not only that it opened.
		waitFor("the specialist", () -> text(pay, R.id.doctor_name_info).equals(CARDIOLOGIST));
		return pay;
	}

	/**
	 * Returns every notification the app has posted so far to the shadowed NotificationManager.
	 */
	private static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	/**
	 * Threads the server holds for this installation, keyed by the installation id that
	 * ConfigManager keeps from registration.
	 */
	private List<InboxThread> serverThreads() {
		return server.threads(ConfigManager.getInstance().getInstallationID());
	}

	/**
	 * Opens a connection only to count, then closes it, so that polling this from waitFor leaves
	 * no connection open between tries.
	 */
	private static int storedThreads() {
		DataBaseHelper db = DatabaseManager.createConnection(null);
		int count = DatabaseManager.getThreadList(db).size();
		DatabaseManager.disconnectDB(db);
		return count;
	}

	@Test
	public void emptyTitleOrQuestionIsRefused() throws Exception {
		AskDoctorActivity ask = askScreen();
		// Each form leaves exactly one of the two fields empty, and both must be refused with the
		// same message.
		String[][] forms = { { "", QUESTION }, { TITLE, "" } };
		for (String[] form : forms) {
			fill(ask, form[0], form[1], "Cardiology");
			click(ask, R.id.ask_doctor_layout);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(ask.getString(R.string.please_enter_title_and_question), shadowOf(dialog).getMessage().toString());
			// Nothing was started, so the question never left the ask screen.
			assertNull(shadowOf(ask).getNextStartedActivity());
			// Closed before the next form is tried.
			dialog.dismiss();
		}
	}

	@Test
	public void unpaidQuestionBuysNothing() throws Exception {
		PaymentChoiceActivity pay = paymentScreen();
		assertEquals(TITLE, text(pay, R.id.title_textView));
		assertEquals(QUESTION, text(pay, R.id.query_body_textview));

		// The paid flag is false here because resetPaymentStatics clears it, so the purchase this
		// click starts does not go through.
		click(pay, R.id.ask_doctor_layout);
		// The latest dialog right after the click is the waiting dialog. Once it closes the send
		// has ended, and idling the main looper runs whatever the send posted before the checks.
		Dialog waiting = ShadowDialog.getLatestDialog();
		waitFor("the question sent", () -> !waiting.isShowing());
		shadowOf(Looper.getMainLooper()).idle();

		// An unpaid question starts no screen, creates no server thread and posts no notification.
		assertNull(shadowOf(pay).getNextStartedActivity());
		assertTrue(serverThreads().isEmpty());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void paidQuestionBecomesAThreadAwaitingReply() throws Exception {
		// Set before the flow starts, so the purchase started by the click is answered as paid.
		BillingService.setAnswerPaid(true);
		PaymentChoiceActivity pay = paymentScreen();

		click(pay, R.id.ask_doctor_layout);
		// The started activity is only peeked at here, which leaves it queued for openStarted to
		// take.
		waitFor("the market's answer", () -> shadowOf(pay).peekNextStartedActivity() != null);
		openStarted(pay, PaymentCompleteActivity.class);
		waitFor("the notification", () -> !notifications().isEmpty());
		// The first notification must carry the approved-card ticker text.
		assertEquals(pay.getString(R.string.billing_card_approved), notifications().get(0).tickerText.toString());

		List<InboxThread> threads = serverThreads();
		assertEquals(1, threads.size());
		assertEquals(TITLE, threads.get(0).title);
		assertEquals(QUESTION, threads.get(0).messages.get(0).body);
		// The thread keeps the order id from the billing answer as its marketplace id.
		assertTrue(threads.get(0).marketPlaceId.startsWith("stub-order-"));
		assertTrue(server.errorReports().isEmpty());

		// The notification's inbox refresh stores the thread; the inbox then lists it.
		waitFor("the inbox refresh", () -> storedThreads() == 1);
		// A freshly built inbox reads the stored thread. An unanswered paid question shows the
		// awaiting-reply text where a doctor's name would be.
		QuestionOverviewActivity inbox = Robolectric.buildActivity(QuestionOverviewActivity.class).setup().get();
		ListView list = inbox.findViewById(R.id.question_listview);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(TITLE, ((TextView) row.findViewById(R.id.subject_textview)).getText().toString());
		assertEquals(inbox.getString(R.string.awaiting_reply), ((TextView) row.findViewById(R.id.doctor_name_textview)).getText().toString());
	}

	@Test
	public void theHomeScreensDoctorCardOpensOnTheSpecialityLastAsked() throws Exception {
		// Only the question is entered. The test checks the side effect that the category asked
		// about is recorded.
		paymentScreen();
		click(home, R.id.meet_doctor_layout);
		MeetDoctorsActivity doctors = openStarted(home, MeetDoctorsActivity.class);
		assertEquals("Cardiology", ((Spinner) doctors.findViewById(R.id.category_spinner)).getSelectedItem());
		DataBaseHelper db = DatabaseManager.createConnection(null);
		// Cardiology is stored as category 3, the same id the edit-screen test passes for it.
		assertEquals("kept on the phone", 3, DatabaseManager.getUserProfileFromDB(db).lastCategory);
		DatabaseManager.disconnectDB(db);
	}

	@Test
	public void editedQuestionComesBackToThePaymentScreen() throws Exception {
		PaymentChoiceActivity pay = paymentScreen();
		// Tapping the edit text opens EditQueryActivity with the current question filled in.
		click(pay, R.id.tap_to_edit_textview);
		EditQueryActivity edit = openStarted(pay, EditQueryActivity.class);
		assertEquals(TITLE, text(edit, R.id.title_editText));

		((TextView) edit.findViewById(R.id.title_editText)).setText("Racing heart at night");
		((TextView) edit.findViewById(R.id.body_editText)).setText("It races when I lie down.");
		click(edit, R.id.ok_button);
		// One second of looper time lets the closing slide finish, and only then does the edit
		// screen finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue("the edit screen closes after its slide", edit.isFinishing());

		// Robolectric does not hand results between activities on its own, so the edit screen's
		// result code and intent are delivered to the payment screen by hand.
		shadowOf(pay).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("Racing heart at night", text(pay, R.id.title_textView));
		assertEquals("It races when I lie down.", text(pay, R.id.query_body_textview));
	}

	@Test
	public void theEditScreenWithoutItsCategoryListSendsTheQuestionBackInItsCategory() throws Exception {
		// As when the app starts again on this screen: no database path yet, so no category list.
		Bundle question = new Bundle();
		// The bundle carries the title, question and category under the keys the edit screen
		// reads, wrapped under bundle_key_payment_choice.
		question.putString("Title", TITLE);
		question.putString("Question", QUESTION);
		question.putInt("Category", 3);
		// The static category is set as well, so the later check that it is still 3 shows the edit
		// did not change it.
		PaymentChoiceActivity.categoryId = 3;
		Intent intent = new Intent(context(), EditQueryActivity.class).putExtra("bundle_key_payment_choice", question);
		// Built directly from the intent rather than opened from the payment screen, so nothing
		// from that flow has run.
		EditQueryActivity edit = Robolectric.buildActivity(EditQueryActivity.class, intent).setup().get();
		assertEquals(TITLE, text(edit, R.id.title_editText));

		((TextView) edit.findViewById(R.id.title_editText)).setText("Racing heart at night");
		click(edit, R.id.ok_button);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(edit.isFinishing());
		// The edit is returned with RESULT_OK and written to PaymentChoiceActivity's statics, with
		// the category kept.
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("Racing heart at night", PaymentChoiceActivity.strQeuryTitle);
		assertEquals(3, PaymentChoiceActivity.categoryId);
	}

	@Test
	public void askingOfflineShowsTheConnectionDialog() throws Exception {
		PaymentChoiceActivity pay = paymentScreen();
		// Wifi goes off only after the payment screen has loaded its specialist, so only the send
		// sees the lost connection.
		setWifi(false);
		click(pay, R.id.ask_doctor_layout);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The connection dialog is shown instead of sending the question.
		assertEquals(pay.getString(R.string.please_check_internet_connection), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void theBillingDialogsSayWhyAndLearnMoreOpensTheHelpPage() throws Exception {
		PaymentChoiceActivity pay = paymentScreen();
		// Each row pairs a dialog id with the title and message that dialog must show.
		int[][] dialogs = { { 1, R.string.cannot_connect_title, R.string.cannot_connect_message },
				{ 2, R.string.billing_not_supported_title, R.string.billing_not_supported_message } };
		for (int[] shown : dialogs) {
			pay.showDialog(shown[0]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(pay.getString(shown[1]), shadowOf(dialog).getTitle().toString());
			assertEquals(pay.getString(shown[2]), shadowOf(dialog).getMessage().toString());
			// The negative button is the learn-more action. After idling it must have started a
			// VIEW intent for the help page.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent view = shadowOf(pay).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(pay.getString(R.string.help_url), view.getDataString());
		}
	}

	@Test
	public void purchaseTheServerRefusesIsReported() throws Exception {
		BillingService.setAnswerPaid(true);
		PaymentChoiceActivity pay = paymentScreen();
		// The server has since given this installation another session: the stored one is stale.
		ConfigManager.getInstance().setSessionID("0000000000stale");

		click(pay, R.id.ask_doctor_layout);
		waitFor("the error report", () -> !server.errorReports().isEmpty());
		String report = server.errorReports().get(0);
		// The report must name the order and end with the server's BAD_SESSION status.
		assertTrue(report, report.startsWith("Purchase not confirmed: order stub-order-") && report.endsWith(" BAD_SESSION"));
		// A refused purchase leaves no thread on the server and posts the failed-card
		// notification.
		assertTrue(serverThreads().isEmpty());
		waitFor("the notification", () -> !notifications().isEmpty());
		assertEquals(pay.getString(R.string.billing_card_failed), notifications().get(0).tickerText.toString());
	}
}
