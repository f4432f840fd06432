/*
 * Sends a follow-up question for a message thread to the server and records the follow-up count it
 * returns. The caller passes one list holding the thread reference and the question text. The
 * request adds the installation ID and the session ID before those two values. The result is
 * always a two-element list of a Boolean done flag and an Integer count, and it is delivered to
 * ReadMessageActivity.
 */
package com.zalrerel.hcm.askadoctor.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.zalrerel.hcm.askadoctor.activity.ReadMessageActivity;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseFollowUPTask extends
		AsyncTask<ArrayList<Object>, Void, ArrayList<Object>> {

	private ReaderManager httpReader = new ReaderManager();
	private Context mContext;

	public PurchaseFollowUPTask(Context context) {
		this.mContext = context;
	}

	@Override
	protected ArrayList<Object> doInBackground(ArrayList<Object>... params) {
		int mBaseThreadRef;
		String queryText;
		// The defaults false and 0 are what the callback sees when offline or on an error.
		int resultFollowNumber = 0;
		boolean doneFlag = false;

		ArrayList<Object> taskResultArray = new ArrayList<Object>();

		if (!isOnline()) {
			taskResultArray.add(doneFlag);
			taskResultArray.add(resultFollowNumber);
		} else {

			ArrayList<Object> pParam = params[0];
			// params[0] must hold an Integer at index 0 and a String at index 1, or the casts
			// throw ClassCastException.
			mBaseThreadRef = (Integer) pParam.get(0);
			queryText = (String) pParam.get(1);

			ArrayList<Object> paramList = new ArrayList<Object>();

			paramList.add(ConfigManager.getInstance().getInstallationID());
			paramList.add(ConfigManager.getInstance().getSessionID());

			paramList.add(mBaseThreadRef);
			paramList.add(queryText);

			JSONObject tmpResult;
			DataBaseHelper dbConncetion = null;

			try {
				tmpResult = httpReader.getResponseFromHTTP(8, paramList, false);
				if (tmpResult != null) {
					// Check status
					String resultState = tmpResult
							.getString("status");
					// Only an "OK" reply stores the server's count for the thread in the database.
					if (resultState.equals("OK")) {
						// Set returning value for follow number
						resultFollowNumber = tmpResult
								.getInt("followUpQuestions");

						// update database
						dbConncetion = DatabaseManager
								.createConnection(dbConncetion);
						DatabaseManager.updateThreadFollowNumber(dbConncetion,
								mBaseThreadRef, resultFollowNumber);
						DatabaseManager.disconnectDB(dbConncetion);
					}

				}
				// Set whenever no exception occurred, so a null response or a non-"OK" status
				// still reports true, with count 0.
				doneFlag = true;
				taskResultArray.add(doneFlag);
				taskResultArray.add(resultFollowNumber);
			} catch (IOException e1) {
				// On an IO or JSON error the count is still 0, because both catches can only be
				// reached before the server count is read.
				taskResultArray.add(false);
				taskResultArray.add(resultFollowNumber);
			} catch (JSONException e1) {
				taskResultArray.add(false);
				taskResultArray.add(resultFollowNumber);
			}
		}
		return taskResultArray;
	}

	/**
	 * Reports true when either the mobile or the Wi-Fi network is connected or connecting.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// a device without a mobile radio has no mobile network info
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
		boolean isWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnectedOrConnecting();
		return isMobile || isWifi;
	}

	@Override
	protected void onPostExecute(ArrayList<Object> result) {
		// Only a ReadMessageActivity context receives the result; for any other context it is
		// dropped.
		if (mContext instanceof ReadMessageActivity) {
			((ReadMessageActivity) mContext).puchaseFollowUpCallback(result);
		}
	}

}
