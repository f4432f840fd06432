/*
 * Background service that polls the server for new answers every ten minutes and copies them into
 * the local database. A Timer task checks connectivity and calls checkReadMessage. That method
 * first uploads pending read reports, then fetches threads and messages since the last polling
 * time and stores the new ones. When new answers arrive, it posts a notification and asks an open
 * question overview to reload through a main-thread Handler. The static isRunning and mContext are
 * set by startCheckNewMessageService and _instance by onCreate; ConfigManager must already be
 * built, because polling reads its profile.
 */
package com.zalrerel.hcm.askadoctor.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.activity.QuestionOverviewActivity;
import com.zalrerel.hcm.askadoctor.data.MessageObject;
import com.zalrerel.hcm.askadoctor.data.ThreadObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckNewMessageService extends Service {
	/**
	 * Set in onCreate; showDownloadNotification returns early while it is null.
	 */
	private static CheckNewMessageService _instance;
	private Timer checkNewMsgTimer = null;
	private NotificationManager askDoctorNotificationManager = null;
	private Notification askDoctorNotification = null;
	private RemoteViews askDoctorNotificationView = null;
	public static Context mContext;
	/**
	 * Stops a second start through startCheckNewMessageService; only stopCheckNewMessageService
	 * clears it, so it stays true if the system stops the service any other way.
	 */
	public static boolean isRunning = false;
	/**
	 * Marks a round in progress; a timer tick that finds it true skips its round instead of
	 * running a second poll at the same time.
	 */
	private boolean isTimerProcessing = false;

	/**
	 * 1000 * 60 * 10 = 600000 ms, which is ten minutes between rounds.
	 */
	private static final int getNewMessageRoundTime = 1000 * 60 * 10;
	private ReaderManager httpReader = new ReaderManager();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;
	}
	
	public static CheckNewMessageService getInstance() {
		return _instance;
	}
	
	public static void startCheckNewMessageService(Context context) {
		mContext = context;
		if (!isRunning) {
			isRunning = true;
			Intent serviceLauncher = new Intent(context, CheckNewMessageService.class);
			context.startService(serviceLauncher);
		}
	}
	
	public static void stopCheckNewMessageService(Context context) {
		isRunning = false;
		Intent serviceLauncher = new Intent(context, CheckNewMessageService.class);
		context.stopService(serviceLauncher);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// onStart runs on every startService call, but the timer is created only when none exists,
		// so repeated starts do not add timers.
		startCheckMessageTimer();
	}
	
	@Override
	public void onDestroy() {
		// Cancelling the Timer stops future rounds; a round already running on the timer thread
		// still finishes.
		isTimerProcessing = false;
		if (checkNewMsgTimer != null) {
			checkNewMsgTimer.cancel();
		}
		checkNewMsgTimer = null;
		super.onDestroy();
	}
	
	public void startCheckMessageTimer(){
		if (checkNewMsgTimer == null) {
			checkNewMsgTimer = new Timer();
			// The first round runs after 1 ms, then every getNewMessageRoundTime at a fixed rate.
			checkNewMsgTimer.scheduleAtFixedRate(new getNewMessageTimerTask(), 1, getNewMessageRoundTime);
		}
	}
	
	public class getNewMessageTimerTask extends TimerTask {
		@Override
		public void run() {
			if (!isTimerProcessing) {
				isTimerProcessing = true;
				if (isNetworkEnabled()){
					checkReadMessage();
				}
				
				Runtime.getRuntime().gc();
				isTimerProcessing = false;
			}
		}
	}
	
	
	public boolean isNetworkEnabled() {
		// The service's own context: mContext is unset when the system restarts the service.
		final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// a device without a mobile radio has no mobile network info
		NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean mobileNetwork = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
		boolean wifiNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		return mobileNetwork || wifiNetwork;
	}

	public void checkReadMessage() {
		DataBaseHelper dbConnection = null;
		dbConnection = DatabaseManager.createConnection(dbConnection);
		// Pending read reports are sent first, on the same connection the poll below uses; both
		// the early return and the normal end close it.
		ArrayList<Integer> reportMsgArray = DatabaseManager.getReportMsgArray(dbConnection);
		if (reportMsgArray != null && reportMsgArray.size() > 0) {
			ReportMessageRead(dbConnection, reportMsgArray);
		}
		// checkMessageForPoll is false only when no threads are stored locally, and then no poll
		// request is made this round.
		boolean normalPoll = checkMessageForPoll(dbConnection);
		if (normalPoll) {
			/*
			 * getNewMessages
				@parameters: |username|sessionID|lastPollingTime|
				@result: JSON object
			 */
			
			String pUsername = "";
			// The mail address is used if it is longer than one character; otherwise
			// getInstallationID is used, and it returns the mail address itself when that is
			// non-empty. Example: a mail address "x" fails the first test but is still returned by
			// getInstallationID. With neither value, the round ends without a request.
			if (ConfigManager.getInstance().getMailAddress() != null && ConfigManager.getInstance().getMailAddress().length() > 1) {
				pUsername = ConfigManager.getInstance().getMailAddress();
			} else if (ConfigManager.getInstance().getInstallationID() != null && ConfigManager.getInstance().getInstallationID().length() >= 1){
				pUsername = ConfigManager.getInstance().getInstallationID();
			} else {
				DatabaseManager.disconnectDB(dbConnection);
				return;
			}
			ArrayList<Object> paramArray = new ArrayList<Object>();
			paramArray.add(pUsername);
			paramArray.add(ConfigManager.getInstance().getSessionID());
			// The parameter order for request 12 is username, session ID, then last polling time.
			paramArray.add(ConfigManager.getInstance().getLastPollingTime());
			JSONObject resultObject;
			try {
				resultObject = httpReader.getResponseFromHTTP(12, paramArray, false);
				if (resultObject != null) {
					String resultState = resultObject.getString("responseMessage");
					if (resultState.equals("OK")) {
						String tmpLastPollingTime = resultObject.getString("lastPollingTime");
						// The new polling time is kept in memory only after the database update
						// succeeds, so the two copies stay equal.
						if (tmpLastPollingTime != null && tmpLastPollingTime.length() > 1) {
							if (DatabaseManager.updateLastPollingTime(dbConnection, tmpLastPollingTime)) {
								ConfigManager.userInfo.lastPollingTime = tmpLastPollingTime;
							}
						}
						JSONArray jThreadArray = resultObject.getJSONArray("threadList");
						int jThreadArrayCount = jThreadArray.length();
						int newMessageCount = 0;
						for (int i = 0; i < jThreadArrayCount; i++) {
							boolean updateReadFlag = false;
							ThreadObject tmpThreadObj = new ThreadObject();
							JSONObject tmpJObj = jThreadArray.getJSONObject(i);
							tmpThreadObj.threadRef = tmpJObj.getInt("threadRef");
							tmpThreadObj.readStatus = tmpJObj.getInt("readStatus");
							tmpThreadObj.category = tmpJObj.getInt("category");
							tmpThreadObj.title = tmpJObj.getString("title");
							tmpThreadObj.followUpAllowance = tmpJObj.getInt("followUpAllowance");
							
							JSONArray tmpArray = tmpJObj.getJSONArray("messageList");
							// A thread row is inserted once; a thread already stored keeps its
							// stored fields, and the incoming readStatus is used only for the
							// read-state update below.
							if (!DatabaseManager.existThread(dbConnection, tmpThreadObj.threadRef)) {
								DatabaseManager.insertThread(dbConnection, tmpThreadObj);
							}
							for (int j = 0; j < tmpArray.length(); j++) {
								JSONObject jMsgObj = tmpArray.getJSONObject(j);
								MessageObject tmpMsgObj = new MessageObject();
								tmpMsgObj.threadRef = jMsgObj.getInt("threadRef");
								tmpMsgObj.messageRef = jMsgObj.getInt("messageRef");
								tmpMsgObj.readStatus = jMsgObj.getInt("readStatus");
								tmpMsgObj.messageTimeStamp = jMsgObj.getString("messageTimestamp");
								tmpMsgObj.senderName = jMsgObj.getString("senderName");
								tmpMsgObj.doctorID = jMsgObj.getInt("doctorID");
								if (jMsgObj.has("avatarURL")) {
									tmpMsgObj.avatarURL = jMsgObj.getString("avatarURL");
								}
								tmpMsgObj.messageBody = jMsgObj.getString("messageBody");
								
								// Only messages not yet stored are counted; messages whose
								// senderName is "You" are stored but are not counted and do not
								// mark the thread. Example: 3 unseen messages, one of them from
								// "You", give newMessageCount 2.
								if (!DatabaseManager.existMessage(dbConnection, tmpMsgObj)) {
									if (!tmpMsgObj.senderName.equals("You")){
										newMessageCount += 1;
										updateReadFlag = true;
									}
									DatabaseManager.insertMessage(dbConnection, tmpMsgObj);
								}
							}
							//Update read status.
							if (updateReadFlag && tmpThreadObj.readStatus == 1) {
								// Runs only when this round stored a message from someone else and
								// the server reports readStatus 1 for the thread.
								DatabaseManager.updateThreadReadState(dbConnection, tmpThreadObj.threadRef, 1);
							}
						}
						// newMessageCount adds up over all threads in the response, so one
						// notification covers the whole round.
						if (newMessageCount > 0) {
							showDownloadNotification(newMessageCount);
							// This runs on the timer thread, so the activity reload is posted to
							// hRefresh instead of being called directly.
							hRefresh.sendEmptyMessage(0);
						}
					}
				} 
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		DatabaseManager.disconnectDB(dbConnection);
	}
	
	/**
	 * Returns false only when the stored thread list is null or empty; in every other case it
	 * returns true.
	 */
	private boolean checkMessageForPoll(DataBaseHelper dbConnection) {
		ArrayList<ThreadObject> resultArray = DatabaseManager.getThreadList(dbConnection);
		boolean normalPoll = true;
		if (resultArray != null && resultArray.size() >= 1) {
			for (int i = 0; i < resultArray.size(); i++) {
				ThreadObject tmpTObj = resultArray.get(i);
				//Check thread which are able to communicate.
				if (tmpTObj.followUpAllowance > 0) {
					MessageObject mObj = DatabaseManager.getLastMessage(dbConnection, tmpTObj.threadRef, true);
					if (mObj == null) {
						break;
					}
				}
			}
		} else {
			normalPoll = false;
		}
		
		return normalPoll;
	}
	
	/**
	 * Returns true only when the server answers status "OK" and the local report data is cleared.
	 * No network, an empty list, a non-OK status or an exception all return false. dbConnection is
	 * not closed here; the caller owns it.
	 */
	public boolean ReportMessageRead(DataBaseHelper dbConnection, ArrayList<Integer> reportMsgArray) {
		ReaderManager httpReader = new ReaderManager();
		if (isNetworkEnabled()) {
			if (reportMsgArray != null && reportMsgArray.size() > 0) {
				String refeArrayString = "";
				int count = reportMsgArray.size();
				for(int k=0; k<count;k++) {
					// Builds a comma list: [3, 7, 9] becomes "3,7,9,", and the trailing comma is
					// cut below to give "3,7,9".
					refeArrayString += reportMsgArray.get(k) + ",";
				}
				
				if (refeArrayString.length() > 1) {
					refeArrayString = refeArrayString.substring(0, refeArrayString.length() -1);
					ArrayList<Object> paramList = new ArrayList<Object>();
					paramList.add(ConfigManager.getInstance().getInstallationID());
					paramList.add(ConfigManager.getInstance().getSessionID());
					paramList.add(refeArrayString);
					JSONObject tmpResult;
					try {
						tmpResult = httpReader.getResponseFromHTTP(15, paramList, false);
						if (tmpResult != null) {
							String statusString = tmpResult.getString("status");
							if (statusString.equals("OK")) {
								// The report state and the pending report rows are cleared only
								// after "OK", so a failed upload leaves them for the next round's
								// getReportMsgArray.
								DatabaseManager.updateThreadReportState(dbConnection, 0, 2);
								DatabaseManager.deleteAllReportMsgData(dbConnection);
								return true;
							} else {
								return false;
							}
						} 
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Created with the no-argument constructor while the service object is built, so it binds to
	 * that thread's Looper (the main thread) and loadMessageData runs there. Code 0 is the only
	 * one handled.
	 */
	Handler hRefresh = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					if (QuestionOverviewActivity.getInstance() != null) {
						QuestionOverviewActivity.getInstance().loadMessageData();
					}
					break;
			}
		}
	};

	public void showDownloadNotification(int newMessageCount) {
		if (_instance == null) {
			return;
		}
		
		if (newMessageCount < 1) {
			return;
		}
		
		// The manager, the RemoteViews layout and the Notification are created once and reused;
		// each call only updates their content.
		if (askDoctorNotificationManager == null) {
			askDoctorNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		}
		if (askDoctorNotificationView == null) {
			askDoctorNotificationView = new RemoteViews(getPackageName(), R.layout.notification);
		}
		
		int iconRes = R.drawable.ic_notification;
		askDoctorNotificationView.setImageViewResource(R.id.imgView_notification_logo, iconRes);
		askDoctorNotificationView.setTextViewText(R.id.textView_notification_title, getString(R.string.app_name));
		// received_new_answer is a format string that takes the count, so 2 new answers show the
		// number 2.
		String strNotifyMsg = getString(R.string.received_new_answer,newMessageCount);
		askDoctorNotificationView.setTextViewText(R.id.textView_notification_msg, strNotifyMsg);
		if (askDoctorNotification == null) {
			askDoctorNotification = new Notification(iconRes, strNotifyMsg, 3000);
		}
		// the notification is kept between rounds: each new answer shows its own time
		askDoctorNotification.when = System.currentTimeMillis();
		askDoctorNotification.tickerText = strNotifyMsg;
		askDoctorNotification.iconLevel = 3;
		// AUTO_CANCEL removes the notification when it is tapped; FLAG_SHOW_LIGHTS is added below,
		// with a blue LED blinking 500 ms on and 500 ms off.
		askDoctorNotification.flags = Notification.FLAG_AUTO_CANCEL;
		askDoctorNotification.vibrate = new long[] { 50, 300, 100, 300, 100, 500 };
		askDoctorNotification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		askDoctorNotification.number = newMessageCount;
		askDoctorNotification.ledARGB = 0xff0000ff;
		askDoctorNotification.ledOffMS = 500;
		askDoctorNotification.ledOnMS = 500;
		askDoctorNotification.tickerText = strNotifyMsg;
		askDoctorNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		askDoctorNotification.contentView = askDoctorNotificationView;

		Intent nIntent = new Intent(getApplicationContext(), AskADoctor.class);
		nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		final Bundle bundle = new Bundle();
		// AskADoctor reads this value and opens the question overview instead of the home screen.
		bundle.putInt("Calling_Activity", 1);
		nIntent.putExtras(bundle);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, nIntent, 0);
		askDoctorNotification.contentIntent = contentIntent;
		
		// The id is fixed at 1, so a later round replaces the earlier notification instead of
		// adding another.
		askDoctorNotificationManager.notify(1, askDoctorNotification);
	}
}
