/*
 * Fetches health tips from the server in the background and hands them to HealthTipsActivity on
 * the UI thread. doInBackground first checks connectivity. It then sends the installation ID, the
 * session ID, the current UTC time and the caller's integer through ReaderManager, and turns the
 * "healthTipList" array into HealthTipObject entries. Being offline, getting no response, a
 * non-"OK" status, an empty list and IO or JSON errors all yield null. onPostExecute forwards that
 * list or null to the activity.
 */
package com.zalrerel.hcm.askadoctor.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.zalrerel.hcm.askadoctor.activity.HealthTipsActivity;
import com.zalrerel.hcm.askadoctor.data.HealthTipObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;
import com.zalrerel.hcm.askadoctor.standard.util.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchHealthTipTask extends
		AsyncTask<Integer, Object, ArrayList<HealthTipObject>> {

	private ReaderManager httpReader = new ReaderManager();
	private Context mContext;

	public FetchHealthTipTask(Context pContext) {
		this.mContext = pContext;
	}

	@Override
	protected ArrayList<HealthTipObject> doInBackground(Integer... pParam) {
		// Offline returns null before any request, so the callback cannot tell "no network" apart
		// from a server failure.
		if (!isOnline()) {
			return null;
		}

		ArrayList<Object> paramList = new ArrayList<Object>();

		// The request list holds installation ID, session ID, UTC time and pParam[0] in that
		// order; execute must get at least one Integer or pParam[0] throws.
		paramList.add(ConfigManager.getInstance().getInstallationID());
		paramList.add(ConfigManager.getInstance().getSessionID());

		paramList.add(Utils.getDefaultUTCTime());
		paramList.add(pParam[0]);

		JSONObject tmpResult;
		DataBaseHelper dbConnection = null;
		try {
			tmpResult = httpReader.getResponseFromHTTP(14, paramList, false);

			if (tmpResult != null) {
				// Check status
				String resultState = tmpResult.getString("status");
				// Any status other than "OK" yields null rather than an empty list.
				if (resultState.equals("OK")) {
					// Get health tip list
					JSONArray tmpJsonArray = tmpResult
							.getJSONArray("healthTipList");
					if (tmpJsonArray != null) {
						// An empty array also returns null, so an empty tip list reaches the
						// callback the same way a failure does.
						if (tmpJsonArray != null && tmpJsonArray.length() > 0) {
							int arrayCount = tmpJsonArray.length();
							JSONObject tmpJsonObj;
							HealthTipObject tmpHealthTipObj;
							ArrayList<HealthTipObject> tmpHealthTipArray = new ArrayList<HealthTipObject>();

							// The connection is opened only after a non-empty list is confirmed,
							// and it is closed before the successful return.
							dbConnection = DatabaseManager
									.createConnection(dbConnection);

							// Each element must carry all six keys; one missing key throws
							// JSONException and discards the whole batch.
							for (int index = 0; index < arrayCount; index++) {
								tmpJsonObj = tmpJsonArray.getJSONObject(index);
								tmpHealthTipObj = new HealthTipObject();
								tmpHealthTipObj.tipRef = tmpJsonObj
										.getInt("tipRef");
								tmpHealthTipObj.tipTitle = tmpJsonObj
										.getString("tipTitle");
								tmpHealthTipObj.tipText = tmpJsonObj
										.getString("tipText");
								tmpHealthTipObj.tipPostedDate = tmpJsonObj
										.getString("tipPostedDate");
								tmpHealthTipObj.tipCategoryId = tmpJsonObj
										.getInt("tipCategoryId");
								tmpHealthTipObj.tipCategoryName = tmpJsonObj
										.getString("tipCategoryName");
								tmpHealthTipArray.add(tmpHealthTipObj);
							}

							DatabaseManager.disconnectDB(dbConnection);
							return tmpHealthTipArray;
						} else {
							return null;
						}
					} else {
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (IOException e1) {
			return null;
		} catch (JSONException e1) {
			// dbConnection may still be null here if parsing failed before the connection was
			// opened.
			DatabaseManager.disconnectDB(dbConnection);
			return null;
		}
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
	protected void onPostExecute(ArrayList<HealthTipObject> result) {

		// Only a HealthTipsActivity context receives the result; for any other context it is
		// dropped.
		if (mContext instanceof HealthTipsActivity) {
			((HealthTipsActivity) mContext).fetchHealthTipCallback(result);

		}
	}

}
