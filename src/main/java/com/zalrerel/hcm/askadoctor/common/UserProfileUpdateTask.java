/*
 * Sends three profile strings from the caller, together with the stored installation and session
 * IDs, to the server while a modal wait dialog is shown. doInBackground returns true only when the
 * reply's status is OK; being offline, a null reply, or an I/O or JSON error all give false.
 * onPostExecute dismisses the dialog and passes the result to MyHealthProfileActivity's callback.
 */
package com.zalrerel.hcm.askadoctor.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.activity.MyHealthProfileActivity;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class for sending user profile updates to the server
 */

public class UserProfileUpdateTask extends AsyncTask<ArrayList<Object>, Object, Boolean> {

	/**
	 * Used both to show the dialog and to choose which activity receives the callback.
	 */
	private Context mContext = null;

	private ReaderManager httpReader = new ReaderManager();

	/**
	 * Shown in onPreExecute and dismissed in onPostExecute. doInBackground returns a value on the
	 * offline, null-reply, error and success paths, so the dismiss runs after every attempt.
	 */
	private ProgressDialog waitingDialog;


	/**
	 * Constructor
	 */
	public UserProfileUpdateTask(Context pContext) {
		this.mContext = pContext;
	}


	@Override
	protected void onPreExecute() {
		// show please wait screen
		waitingDialog = ProgressDialog.show(mContext, "",
				mContext.getString(R.string.please_wait_dlg_msg), true);
	}


	@Override
	protected Boolean doInBackground(ArrayList<Object>... params) {


		// Checked before params is read, so the offline path never touches the caller's list.
		if (!isOnline()) { // check network connectivity
			return false;
		}

		ArrayList<Object> paramArray = params[0];
		ArrayList<Object> paramList = new ArrayList<Object>();
		paramList.add(ConfigManager.getInstance().getInstallationID());
		paramList.add(ConfigManager.getInstance().getSessionID());
		// params[0] must hold three Strings at indexes 0 to 2; any other type fails the cast,
		// which is outside the try.
		paramList.add((String)paramArray.get(0));
		paramList.add((String)paramArray.get(1));
		paramList.add((String)paramArray.get(2));

		boolean operationOK = false;

		try {

			JSONObject tmpResult = httpReader.getResponseFromHTTP(10, paramList, false); // CONST: UserProfileUpdate Service

			if (tmpResult != null) { // null result

				String tmpStatus = tmpResult.getString("status");

				if (tmpStatus.equals("OK")) {
					operationOK = true;
				} else {
					operationOK = false;
				}

			} else {
				operationOK = false;
			}

		} catch (IOException e) {
			// Errors are not logged here; the caller only sees false.
			operationOK = false;

		} catch (JSONException e) {
			operationOK = false;
		}

		return operationOK;
	}


	@Override
	protected void onPostExecute(Boolean result) {

		// Checked first so that a dialog that is no longer showing is not dismissed again.
		if (waitingDialog.isShowing()) {
			waitingDialog.dismiss();
		}

		if (mContext instanceof MyHealthProfileActivity) {
			((MyHealthProfileActivity) mContext).UserProfileUpdateTaskCallback(result);
		}
	}

	/**
	 * checking internet connection
	 * */
	public boolean isOnline() {
		// Unlike the other tasks, this accepts the active network of any type rather than only
		// mobile and Wi-Fi.
		ConnectivityManager cm =
				(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

}
