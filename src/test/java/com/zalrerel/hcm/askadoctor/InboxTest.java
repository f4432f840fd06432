/*
 * Exercises the inbox, a single thread, its follow-ups and the answering doctor's profile against
 * the server. askOnServer places paid questions directly over HTTP with ReaderManager requests 6
 * and 7, and server.answer replies to them. The inbox, the thread screen and the profile are then
 * driven from the home screen. start registers the app and builds the online-count text that
 * openInbox waits for to know the first download has ended. The server holds read status,
 * follow-up allowance and messages, so the checks call thread(index) again after each action
 * rather than keeping a copy. Several tests switch wifi off to cover the offline paths.
 */
package com.zalrerel.hcm.askadoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.activity.DoctorMessageDetailDlg;
import com.zalrerel.hcm.askadoctor.activity.HomeScreenActivity;
import com.zalrerel.hcm.askadoctor.activity.QuestionOverviewActivity;
import com.zalrerel.hcm.askadoctor.activity.ReadMessageActivity;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;
import com.zalrerel.hcm.askadoctor.standard.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import medportal.MedportalServer.InboxMessage;
import medportal.MedportalServer.InboxThread;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The inbox, a thread, its follow-ups and the answering doctor's profile, against the stand-in. */
public class InboxTest extends AppTestBase {

	private HomeScreenActivity home;
	/**
	 * The home screen's online-count text, built once per test in start from the number of active
	 * doctors in the seed.
	 */
	private String onlineText;

	@Before
	public void start() throws Exception {
		home = startApp();
		onlineText = String.format(home.getString(R.string.doctor_online_format), HomeScreenTest.servedDoctors().size());
	}

	private static String user() {
		return ConfigManager.getInstance().getInstallationID();
	}

	/**
	 * Reads the server's thread again on each call, so every check sees the state after the latest
	 * action. Index 0 is the first question asked.
	 */
	private InboxThread thread(int index) {
		return server.threads(user()).get(index);
	}

	/** A paid question, sent as the payment screen and the billing answer send it (requests 6, 7); its thread ref. */
	private int askOnServer(String title, String question, int category) throws Exception {
		ReaderManager http = new ReaderManager();
		// Request 6 takes the installation id, title, question and category, and returns the
		// messageReference that the payment step needs.
		JSONObject pre = http.getResponseFromHTTP(6, new ArrayList<Object>(Arrays.asList(user(), title, question, category)), false);
		assertEquals("OK", pre.getString("status"));
		// Request 7 confirms payment for that reference, with the session id and an order id made
		// from the title.
		JSONObject paid = http.getResponseFromHTTP(7, new ArrayList<Object>(Arrays.asList(user(),
				ConfigManager.getInstance().getSessionID(), String.valueOf(pre.getInt("messageReference")), "order-" + title)), false);
		assertEquals("OK", paid.getString("status"));
		List<InboxThread> threads = server.threads(user());
		// The newest thread is last in the server's list, and its threadRef is what server.answer
		// takes.
		return threads.get(threads.size() - 1).threadRef;
	}

	/** One answered question on the server. */
	private void answeredQuestion() throws Exception {
		// Category 4, answered at once, so the inbox has exactly one thread with an unread answer.
		server.answer(askOnServer("Itchy rash", "A red rash on my arm itches at night.", 4), "Try a mild steroid cream for a week.");
	}

	/** The inbox as the home screen opens it, once its first download has ended. */
	private QuestionOverviewActivity openInbox() {
		home.findViewById(R.id.check_inbox_layout).performClick();
		QuestionOverviewActivity inbox = openStarted(home, QuestionOverviewActivity.class);
		TextView online = inbox.findViewById(R.id.doctor_online_text);
		// The first download is over only when the online count is shown and the refresh spinner
		// is hidden, so both are waited for.
		waitFor("the inbox download", () -> online.getText().toString().equals(onlineText)
				&& inbox.findViewById(R.id.refresh_progress).getVisibility() == View.GONE);
		return inbox;
	}

	private static ReadMessageActivity openThread(QuestionOverviewActivity inbox, int position) {
		ListView list = inbox.findViewById(R.id.question_listview);
		// The row's position is passed as its id too, and the thread screen it starts is returned.
		list.performItemClick(row(inbox, position), position, position);
		return openStarted(inbox, ReadMessageActivity.class);
	}

	private static int rows(Activity screen) {
		return ((ListView) screen.findViewById(R.id.question_listview)).getAdapter().getCount();
	}

	/**
	 * Builds a fresh row view from the adapter rather than reading the list's children, so this
	 * works whether or not the row has been laid out.
	 */
	private static View row(Activity screen, int position) {
		ListView list = screen.findViewById(R.id.question_listview);
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Returns the drawable resource id that the state icon's background was created from, so it
	 * can be compared with R.drawable ids.
	 */
	private static int stateIcon(View row) {
		return shadowOf(row.findViewById(R.id.inbox_state_image).getBackground()).getCreatedFromResId();
	}

	private static void followUp(ReadMessageActivity read, String question) {
		((EditText) read.findViewById(R.id.query_edit_text)).setText(question);
		read.findViewById(R.id.ask_button_textview).performClick();
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void theInboxListsTheServersThreadsOrSaysThereAreNone() throws Exception {
		QuestionOverviewActivity inbox = openInbox();
		// With no threads, only the no-data text is shown and the list is empty.
		assertTrue(shown(inbox, R.id.no_data_textview));
		assertEquals(0, rows(inbox));

		// One question is answered and one is left open, so the two rows show both states.
		server.answer(askOnServer("Itchy rash", "A red rash on my arm itches at night.", 4), "Try a mild steroid cream.");
		askOnServer("Palpitations", "My heart races when I climb stairs.", 3);
		inbox.findViewById(R.id.refresh_icon).performClick();
		waitFor("two threads", () -> rows(inbox) == 2);
		assertTrue(shown(inbox, R.id.question_listview));
		assertFalse(shown(inbox, R.id.no_data_textview));

		InboxThread answered = thread(0);
		// Message 0 of a thread is the question and message 1 is the answer.
		InboxMessage answer = answered.messages.get(1);
		View first = row(inbox, 0);
		// The row shows the name of the doctor the server assigned, looked up by id in the seed.
		assertEquals(HomeScreenTest.servedDoctors().get(answered.doctorId)[0], text(first, R.id.doctor_name_textview));
		assertEquals(inbox.getString(R.string.thread_state_unread), text(first, R.id.answered_textview));
		assertEquals(R.drawable.unread_message, stateIcon(first));
		// An answered row is dated by its answer.
		assertEquals(Utils.getEnStringDateTime(answer.timestamp), text(first, R.id.date_textview));
		assertEquals("Itchy rash", text(first, R.id.subject_textview));

		View second = row(inbox, 1);
		// An unanswered row shows awaiting-reply, the processing state and icon, and its
		// question's time.
		assertEquals(inbox.getString(R.string.awaiting_reply), text(second, R.id.doctor_name_textview));
		assertEquals(inbox.getString(R.string.thread_state_processing), text(second, R.id.answered_textview));
		assertEquals(R.drawable.icon_payment_progress, stateIcon(second));
		assertEquals(Utils.getEnStringDateTime(thread(1).messages.get(0).timestamp), text(second, R.id.date_textview));
		assertEquals("Palpitations", text(second, R.id.subject_textview));

		// Answered after its first download: the next refresh shows the new answer.
		server.answer(thread(1).threadRef, "Cut down on coffee and see your doctor.");
		inbox.findViewById(R.id.refresh_icon).performClick();
		waitFor("the refresh", () -> !shown(inbox, R.id.refresh_progress));
		assertEquals(inbox.getString(R.string.thread_state_unread), text(row(inbox, 1), R.id.answered_textview));
	}

	@Test
	public void readingANewAnswerShowsTheThreadAndReportsItRead() throws Exception {
		answeredQuestion();
		QuestionOverviewActivity inbox = openInbox();
		assertEquals(inbox.getString(R.string.thread_state_unread), text(row(inbox, 0), R.id.answered_textview));

		ReadMessageActivity read = openThread(inbox, 0);
		assertEquals("Itchy rash", text(read, R.id.health_qeury_inbox_textview));
		// The thread screen lists two rows, the question and then the answer.
		assertEquals(2, rows(read));
		View question = row(read, 0);
		assertEquals(read.getString(R.string.query_item_info), text(question, R.id.qeury_info_textview));
		assertEquals("A red rash on my arm itches at night.", text(question, R.id.query_data_textview));
		View answer = row(read, 1);
		assertEquals(thread(0).messages.get(1).senderName, text(answer, R.id.answer_info_textview));
		assertEquals("Try a mild steroid cream for a week.", text(answer, R.id.answer_data_textview));

		// The server holds 2 for read status once the read report arrives, and the thread and
		// every message must reach it.
		waitFor("the read report", () -> thread(0).readStatus == 2);
		for (InboxMessage message : thread(0).messages)
			assertEquals(2, message.readStatus);
		// The doctor's photo and the messages are read through connections that are closed again.
		waitForTasks();
		// leftOpen, inherited from the base class, collects connections the block opened and did
		// not close, so it must come back empty.
		assertEquals(Collections.emptyList(), leftOpen(() -> {
			read.setDoctorImage();
			read.loadMessageData();
		}));
		// The inbox keeps the thread read when it reloads it from the database.
		inbox.findViewById(R.id.refresh_icon).performClick();
		waitFor("the refresh", () -> !shown(inbox, R.id.refresh_progress));
		assertEquals(inbox.getString(R.string.thread_state_read), text(row(inbox, 0), R.id.answered_textview));
		assertEquals(R.drawable.read_message, stateIcon(row(inbox, 0)));
	}

	@Test
	public void followUpsUseTheAllowanceUntilOnlyANewQuestionIsLeft() throws Exception {
		answeredQuestion();
		ReadMessageActivity read = openThread(openInbox(), 0);
		TextView left = read.findViewById(R.id.left_question_count_textview);
		// A newly answered thread starts with two follow-ups left.
		assertTrue(left.getText().toString(), left.getText().toString().contains("2 more follow-up"));

		// An empty follow-up shows no progress and sends nothing, and the server still holds two
		// messages.
		followUp(read, "");
		assertFalse("an empty follow-up is not sent", shown(read, R.id.working_progress));
		assertEquals(2, thread(0).messages.size());

		followUp(read, "Can I use it on my face?");
		// Each send is over when the new row appears and the progress indicator is hidden, and the
		// server's allowance drops by one.
		waitFor("the first follow-up", () -> rows(read) == 3 && !shown(read, R.id.working_progress));
		assertEquals("Can I use it on my face?", text(row(read, 2), R.id.query_data_textview));
		assertTrue(left.getText().toString(), left.getText().toString().contains("1 more follow-up"));
		assertEquals(1, thread(0).followUpAllowance);
		assertEquals("Can I use it on my face?", thread(0).messages.get(2).body);

		followUp(read, "And on my child?");
		waitFor("the last follow-up", () -> rows(read) == 4 && !shown(read, R.id.working_progress));
		assertEquals("And on my child?", text(row(read, 3), R.id.query_data_textview));
		// After the last allowed follow-up the input footer is hidden and only the new-question
		// button remains.
		assertTrue(shown(read, R.id.ask_doctor_layout_button));
		assertFalse(shown(read, R.id.query_footer_layout));
		assertEquals(0, thread(0).followUpAllowance);
	}

	@Test
	public void aThreadReadOfflineStaysReadAndIsReportedOnceOnline() throws Exception {
		answeredQuestion();
		QuestionOverviewActivity inbox = openInbox();
		setWifi(false);
		// The thread is opened offline, so it is marked read only on the phone.
		openThread(inbox, 0);
		inbox.findViewById(R.id.refresh_icon).performClick();
		waitFor("the reload", () -> !shown(inbox, R.id.refresh_progress));
		// The inbox reloads the thread as read from the database, while the server still holds 1
		// because no report was sent.
		assertEquals(inbox.getString(R.string.thread_state_read), text(row(inbox, 0), R.id.answered_textview));
		assertEquals(1, thread(0).readStatus);

		setWifi(true);
		// Opening the thread again with wifi on sends the read report that was held back.
		openThread(inbox, 0);
		waitFor("the deferred read report", () -> thread(0).readStatus == 2);
	}

	@Test
	public void theAnsweringDoctorsNameOpensTheProfileFromTheServer() throws Exception {
		answeredQuestion();
		ReadMessageActivity read = openThread(openInbox(), 0);
		// The profile's download is held until the name view is watched: its text must be set on the main thread.
		List<Runnable> held = new ArrayList<Runnable>();
		// Tasks submitted to AsyncTask executors are collected instead of run, so the profile
		// download cannot finish before the watcher is attached below.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		row(read, 1).findViewById(R.id.answer_info_textview).performClick();
		DoctorMessageDetailDlg profile = openStarted(read, DoctorMessageDetailDlg.class);
		// Restores normal execution for every task submitted after this point.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Synchronized because the watcher may be called from any thread.
		List<Thread> setBy = Collections.synchronizedList(new ArrayList<Thread>());
		((TextView) profile.findViewById(R.id.doctor_name_info)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				setBy.add(Thread.currentThread());
			}
		});
		// The held tasks run on the real thread pool, off the main thread, as they would in the
		// app.
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		waitFor("the profile", () -> shown(profile, R.id.main_layout));
		// The name must have been set exactly once, and on the main looper's thread.
		assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), setBy);

		String[] doctor = HomeScreenTest.servedDoctors().get(thread(0).doctorId);
		assertEquals(doctor[0], text(profile, R.id.doctor_name_info));
		assertEquals(doctor[1], text(profile, R.id.doctor_detail1_info));
	}

	@Test
	public void aFollowUpTheServerRefusesSendsNothingAndLeavesOnlyANewQuestion() throws Exception {
		answeredQuestion();
		ReadMessageActivity read = openThread(openInbox(), 0);
		assertTrue(shown(read, R.id.query_footer_layout));
		// The allowance is used up elsewhere (another device) after the thread was downloaded.
		for (String question : new String[] { "First elsewhere", "Second elsewhere" }) {
			// Request 8 sends a follow-up directly with the session id and thread ref. Two of them
			// use up the allowance the screen still believes is available.
			JSONObject sent = new ReaderManager().getResponseFromHTTP(8, new ArrayList<Object>(Arrays.asList(user(),
					ConfigManager.getInstance().getSessionID(), thread(0).threadRef, question)), false);
			assertEquals("OK", sent.getString("status"));
		}

		followUp(read, "One more?");
		// The refusal switches the screen to the new-question button without showing an error
		// dialog.
		waitFor("the refusal", () -> shown(read, R.id.ask_doctor_layout_button) && !shown(read, R.id.working_progress));
		assertFalse(shown(read, R.id.query_footer_layout));
		// The server still holds four messages: the question, the answer and the two sent
		// elsewhere.
		assertEquals(4, thread(0).messages.size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offlineTheThreadScreenShowsErrorsAndKeepsTheQuestion() throws Exception {
		answeredQuestion();
		ReadMessageActivity read = openThread(openInbox(), 0);
		setWifi(false);

		followUp(read, "Still there?");
		// Offline, the send fails with the commit error. The typed question stays in the field,
		// the ask button stays, and the server gets nothing.
		waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(read.getString(R.string.query_commit_error_msg), shadowOf(error).getMessage().toString());
		assertEquals("Still there?", ((EditText) read.findViewById(R.id.query_edit_text)).getText().toString());
		assertTrue(shown(read, R.id.ask_button_textview));
		assertEquals(2, thread(0).messages.size());

		row(read, 1).findViewById(R.id.answer_info_textview).performClick();
		DoctorMessageDetailDlg profile = openStarted(read, DoctorMessageDetailDlg.class);
		String noProfileTitle = profile.getString(R.string.doctor_profile_error);
		// The latest dialog is at first still the follow-up error, so the wait is for one with the
		// profile-error title. String.valueOf lets a null title compare as unequal instead of
		// throwing.
		waitFor("the profile error", () -> noProfileTitle.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog noProfile = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the error closes the profile screen.
		noProfile.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the profile to close", profile::isFinishing);
	}
}
