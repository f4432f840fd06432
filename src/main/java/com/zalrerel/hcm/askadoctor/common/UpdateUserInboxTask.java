/*
 * Synchronises the local inbox with the server off the UI thread and then notifies the calling
 * screen. onPreExecute records connectivity in isOffline and marks QuestionOverviewActivity as
 * refreshing. doInBackground returns false at once if the device is offline or if no mail address
 * or installation ID is stored. Otherwise it requests the thread list, inserts unknown threads or
 * updates the follow-up count of known ones, and inserts each message not yet stored.
 * onPostExecute clears the refresh state and passes the Boolean to the activity's
 * updateUserInboxCallback.
 */
package com.zalrerel.hcm.askadoctor.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.zalrerel.hcm.askadoctor.activity.HomeScreenActivity;
import com.zalrerel.hcm.askadoctor.activity.QuestionOverviewActivity;
import com.zalrerel.hcm.askadoctor.activity.ReadMessageActivity;
import com.zalrerel.hcm.askadoctor.data.MessageObject;
import com.zalrerel.hcm.askadoctor.data.ThreadObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for checking inbox, and updating the local inbox and its associated records
 * */
public class UpdateUserInboxTask extends AsyncTask<Object, Object, Boolean> {

	private Context mContext = null;
	/**
	 * Set on the UI thread in onPreExecute and read in doInBackground, so connectivity is sampled
	 * once, before the work starts.
	 */
	private boolean isOffline = false;
	private JSONObject resultObject = null;
	private ReaderManager httpReader = new ReaderManager();


	/**
	 * Constructor
	 * */
	public UpdateUserInboxTask(Context pContext) {
		// The context decides which activity receives the refresh state and the callback.
		this.mContext = pContext;
	}

	/**
	 * checking internet connection
	 * */
	public boolean isOnline() {
		// Only mobile and Wi-Fi are considered.
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// a device without a mobile radio has no mobile network info
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean mobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
		boolean wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnectedOrConnecting();

		if (mobile || wifi)
			return true;

		return false;
	}

	@Override
	protected void onPreExecute() {

		if (!isOnline()) {
			isOffline = true;
		}

		if (mContext instanceof QuestionOverviewActivity) {
			((QuestionOverviewActivity)mContext).setRefreshState(true);
		}
	}

	@Override
	protected Boolean doInBackground(Object... params) {


		if (isOffline) {
			return false;
		}


		String pUsername = null;

		// The mail address is used when it is longer than one character; otherwise a non-empty
		// installation ID is used, and with neither the task returns false.
		if (ConfigManager.getInstance().getMailAddress() != null &&
									ConfigManager.getInstance().getMailAddress().length() > 1) {
			pUsername = ConfigManager.getInstance().getMailAddress();
		}
		else if (ConfigManager.getInstance().getInstallationID() != null &&
									ConfigManager.getInstance().getInstallationID().length() >= 1) {
			pUsername = ConfigManager.getInstance().getInstallationID();
		}
		else {
			return false;
		}


		// Stays true on every path below, so request, status and parse failures still report true;
		// only the offline and no-identifier cases return false.
		boolean taskResult = true;

		ArrayList<Object> paramArray = new ArrayList<Object>();
		paramArray.add(pUsername);
		paramArray.add(ConfigManager.getInstance().getSessionID());

		JSONObject tmpJObj = null;
		JSONArray tmpArray = null;
		ArrayList<MessageObject> resultMsgArray = null;

		String resultState = "";
		DataBaseHelper dbConnection = null;

		try {
			resultObject = httpReader.getResponseFromHTTP(2, paramArray, false);
			if (resultObject != null) {
				resultState = resultObject.getString("status");

				if (resultState.equals("OK")) {
					JSONArray jThreadArray = resultObject.getJSONArray("threadList");
					int jThreadArrayCount = jThreadArray.length();
					// The connection is opened only after an OK status, and it is closed after the
					// loop or in the JSON error branch.
					dbConnection = DatabaseManager.createConnection(dbConnection);

					for (int index = 0; index < jThreadArrayCount; index++) {

						ThreadObject tmpThreadObj = new ThreadObject();
						tmpJObj = jThreadArray.getJSONObject(index);
						tmpThreadObj.threadRef = tmpJObj.getInt("threadRef");
						tmpThreadObj.readStatus = tmpJObj.getInt("readStatus");
						tmpThreadObj.title = tmpJObj.getString("title");
						tmpThreadObj.followUpAllowance = tmpJObj.getInt("followUpAllowance");
						tmpArray = tmpJObj.getJSONArray("messageList");
						resultMsgArray = new ArrayList<MessageObject>();
						boolean updateReadFlag = false;

						// update thread if exists, else add new thread
						if (!DatabaseManager.existThread(dbConnection, tmpThreadObj.threadRef)) {
							// Known threads keep their stored fields except the follow-up
							// allowance, which is refreshed from the server.
							DatabaseManager.insertThread(dbConnection, tmpThreadObj);
						} else {
							DatabaseManager.updateThreadFollowNumber(dbConnection, tmpThreadObj.threadRef, tmpThreadObj.followUpAllowance);
						}

						for (int jindex = 0; jindex < tmpArray.length(); jindex++) {
							JSONObject jMsgObj = tmpArray.getJSONObject(jindex);
							MessageObject tmpMsgObj = new MessageObject();
							tmpMsgObj.threadRef  = jMsgObj.getInt("threadRef");
							tmpMsgObj.messageRef = jMsgObj.getInt("messageRef");
							tmpMsgObj.readStatus = jMsgObj.getInt("readStatus");
							tmpMsgObj.messageTimeStamp = jMsgObj.getString("messageTimestamp");
							tmpMsgObj.senderName = jMsgObj.getString("senderName");
							tmpMsgObj.doctorID = jMsgObj.getInt("doctorID");
							tmpMsgObj.messageBody = jMsgObj.getString("messageBody");

							// Existing messages are not updated; only new ones are inserted, and
							// only new messages whose sender is not "You" count toward the read
							// flag.
							if (!DatabaseManager.existMessage(dbConnection, tmpMsgObj)) {
								if (!tmpMsgObj.senderName.equals("You"))
									updateReadFlag = true;
								DatabaseManager.insertMessage(dbConnection, tmpMsgObj);
							}

							resultMsgArray.add(tmpMsgObj);
						}
						// A doctor's new message takes the server's "new answer" state.
						if (updateReadFlag && tmpThreadObj.readStatus == 1) {
							// For example, a thread with server readStatus 1 and one new doctor
							// message gets read state 1, while a new message only from "You"
							// leaves the stored state unchanged.
							DatabaseManager.updateThreadReadState(dbConnection, tmpThreadObj.threadRef, 1);
						}

						tmpThreadObj.messageArray = resultMsgArray;
					}

					DatabaseManager.disconnectDB(dbConnection);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
			DatabaseManager.disconnectDB(dbConnection);
		}

		return taskResult;
	}


	@Override
	protected void onPostExecute(Boolean pResult) {

		if (isOffline) {
			isOffline = false;
		}

		// QuestionOverviewActivity leaves the refreshing state before its callback runs, undoing
		// the change made in onPreExecute.
		if (mContext instanceof HomeScreenActivity) {
			((HomeScreenActivity)mContext).updateUserInboxCallback(pResult);
		} else if (mContext instanceof QuestionOverviewActivity) {
			((QuestionOverviewActivity)mContext).setRefreshState(false);
			((QuestionOverviewActivity) mContext).updateUserInboxCallback(pResult);
		} else if (mContext instanceof ReadMessageActivity) {
			((ReadMessageActivity)mContext).updateUserInboxCallback(pResult);
		}
	}

}
