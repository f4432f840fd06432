/*
 * Runs the whole path of a doctor's answer. The home screen starts CheckNewMessageService, and a
 * question is created and paid for through ReaderManager requests; the server then answers it. The
 * service, built from the intent the home screen sent, posts a notification, stores the answer and
 * refreshes the open inbox. One round of its timer task after the user opens the thread sends the
 * read mark. The second test builds the service with no start command and checks that a round
 * still completes.
 */
package com.zalrerel.hcm.askadoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.activity.HomeScreenActivity;
import com.zalrerel.hcm.askadoctor.activity.QuestionOverviewActivity;
import com.zalrerel.hcm.askadoctor.common.CheckNewMessageService;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.data.MessageObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The new-message check service, started by the home screen, against a doctor's answer on the server. */
public class MessageServiceTest extends AppTestBase {

	private ServiceController<CheckNewMessageService> service;

	@After
	public void stopService() {
		if (service != null)
			service.destroy(); // cancels its timer
	}

	private static JSONObject request(int action, Object... params) throws Exception {
		return new ReaderManager().getResponseFromHTTP(action, new ArrayList<Object>(Arrays.asList(params)), false);
	}

	/**
	 * Inflates row 0 afresh on every call, so a repeated waitFor on it sees the adapter's current
	 * data rather than a stale row.
	 */
	private static String rowText(ListView list, int id) {
		View row = list.getAdapter().getView(0, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aDoctorsAnswerIsStoredNotifiedShownInTheOpenInboxAndReportedRead() throws Exception {
		HomeScreenActivity home = startApp();
		// The home screen's intent is kept and reused when the service is built, so the service
		// starts with the same extras.
		Intent started = shadowOf(context()).getNextStartedService();
		assertNotNull("the home screen starts the service", started);

		// A paid question, as the payment screen and the billing answer send it.
		String user = ConfigManager.getInstance().getInstallationID();
		// The arguments are the installation id, title, question and speciality 4, in that order.
		// The reply's messageReference is the number the purchase request names, sent with the
		// session id and an order id.
		JSONObject prePurchase = request(6, user, "Itchy rash", "A red itchy rash on my arm for a week.", 4);
		String reference = String.valueOf(prePurchase.getInt("messageReference"));
		assertEquals("OK", request(7, user, ConfigManager.getInstance().getSessionID(), reference, "order-1")
				.getString("status"));

		home.findViewById(R.id.check_inbox_layout).performClick();
		QuestionOverviewActivity inbox = openStarted(home, QuestionOverviewActivity.class);
		ListView threads = inbox.findViewById(R.id.question_listview);
		waitFor("the question in the inbox", () -> threads.getAdapter().getCount() == 1);
		// Before any answer, the row's doctor-name field shows the awaiting-reply text.
		assertEquals(inbox.getString(R.string.awaiting_reply), rowText(threads, R.id.doctor_name_textview));

		int threadRef = server.threads(user).get(0).threadRef;
		server.answer(threadRef, "Use an unscented moisturiser twice a day.");
		// Calls create, then startCommand with flags 0 and start id 1, as the system would run it.
		service = Robolectric.buildService(CheckNewMessageService.class, started).create().startCommand(0, 1);

		NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("You have 1 new answer(s) from a doctor", posted.tickerText.toString());
		waitFor("the inbox refreshed", () -> rowText(threads, R.id.doctor_name_textview).equals("Dr. Ingrid Solberg"));
		assertEquals(inbox.getString(R.string.thread_state_unread), rowText(threads, R.id.answered_textview));
		DataBaseHelper db = DatabaseManager.createConnection(null);
		List<MessageObject> stored = DatabaseManager.getMessageList(db, threadRef);
		DatabaseManager.disconnectDB(db);
		// Two messages are stored: the user's question first and the doctor's answer second.
		assertEquals(2, stored.size());
		assertEquals("Use an unscented moisturiser twice a day.", stored.get(1).messageBody);

		// The user opens the answer; the timer's next round tells the server it was read.
		threads.performItemClick(threads.getAdapter().getView(0, null, threads), 0, 0);
		// Runs one round directly instead of waiting for the timer; the task is an inner class, so
		// it needs the service instance. Read status 2 is the server's read mark.
		service.get().new getNewMessageTimerTask().run();
		assertEquals("read on the server", 2, server.threads(user).get(0).readStatus);
	}

	@Test
	public void aRoundOfTheServiceTheSystemRestartedChecksTheNetworkThroughItself() {
		// Restarted after its process died: nothing called startCheckNewMessageService, so mContext is unset.
		setWifi(true);
		service = Robolectric.buildService(CheckNewMessageService.class).create();
		service.get().new getNewMessageTimerTask().run();
		NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// No answer is waiting, so the round must finish without throwing and post nothing.
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}
}
