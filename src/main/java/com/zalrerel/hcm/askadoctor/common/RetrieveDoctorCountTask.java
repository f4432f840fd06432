/*
 * Fetches, off the UI thread, the number of online doctors for one screen and hands it to the
 * calling activity, with extra server calls for a few screens. doInBackground first makes sure an
 * installation and session ID exist, requesting and storing them when both are empty, then sends
 * the identity and the screen ID to the doctor count request. Depending on the activity passed in,
 * it then queries payment status, reports stored messages or refreshes user info, and each of
 * these appends to one shared result list. onPostExecute reads index 0 as the network flag and
 * index 1 as the count, plus index 3 on the payment screen.
 */
package com.zalrerel.hcm.askadoctor.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.zalrerel.hcm.askadoctor.activity.ArticleBrowseWebViewActivity;
import com.zalrerel.hcm.askadoctor.activity.ArticleBrowserActivity;
import com.zalrerel.hcm.askadoctor.activity.ArticleSelectorActivity;
import com.zalrerel.hcm.askadoctor.activity.AskDoctorActivity;
import com.zalrerel.hcm.askadoctor.activity.HealthTipsActivity;
import com.zalrerel.hcm.askadoctor.activity.HomeScreenActivity;
import com.zalrerel.hcm.askadoctor.activity.MeetDoctorsActivity;
import com.zalrerel.hcm.askadoctor.activity.MyHealthProfileActivity;
import com.zalrerel.hcm.askadoctor.activity.PaymentChoiceActivity;
import com.zalrerel.hcm.askadoctor.activity.QuestionOverviewActivity;
import com.zalrerel.hcm.askadoctor.activity.ReadMessageActivity;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;
import com.zalrerel.hcm.askadoctor.standard.util.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * class for retrieving online doctor count from server
 */

public class RetrieveDoctorCountTask extends
		AsyncTask<ArrayList<Object>, Void, ArrayList<Object>> {


	/**
	 * Assigned from the parameter list in doInBackground, so isOnline and the instanceof checks
	 * work only after that assignment; onPostExecute uses it to pick the callback.
	 */
	public Context mContext = null; // reference to the context
	/**
	 * Screen identifier from the caller, sent as the last parameter of the doctor count request.
	 */
	public int mScreenId = -1;

	/**
	 * One reader per task instance, reused for every request this task makes.
	 */
	private ReaderManager httpReader = new ReaderManager(); // http response reader


	/**
	 * checking internet connection
	 * */
	public boolean isOnline() {
		// Only the mobile and Wi-Fi networks count as online; other network types are not checked.
		// It needs mContext, so it can be called only after doInBackground has set it.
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
	protected ArrayList<Object> doInBackground(ArrayList<Object>... params) {

		ArrayList<Object> resultArray = new ArrayList<Object>();
		// Expected layout: index 0 the Context, index 1 an Integer screen ID, and for
		// PaymentChoiceActivity indexes 2 to 4 holding an Integer and two Strings.
		ArrayList<Object> paramArray = params[0];

		mContext = (Context) paramArray.get(0);
		mScreenId = (Integer) paramArray.get(1);

		// The offline result is [false, 0], which onPostExecute turns into a network state of
		// false and a count of zero.
		if (!isOnline()) { // check network connectivity
			resultArray.add(false);
			resultArray.add(0);

		} else {

			JSONObject tmpResult = null; // temporary Json Result
			String tmpStatus = ""; // temporary status

			if (ConfigManager.getInstance() != null) {

				// Registration runs only when both IDs are empty; if either one is already stored,
				// the existing values are used as they are.
				if (ConfigManager.getInstance().getInstallationID().length() < 1
						&& ConfigManager.getInstance().getSessionID().length() < 1) {

					try {

						tmpResult = httpReader.getResponseFromHTTP(1, null,
								false); // CONST: Authentication Service

						// A null reply ends the task at once with [false, 0], skipping the count
						// request and every per-screen call.
						if (tmpResult == null) { // null result

							resultArray.add(false);
							resultArray.add(0);
							return resultArray;
						}

						String tmpSessionId = tmpResult.getString("sessionId");
						String tmpInstallationId = tmpResult
								.getString("installationId");
						String status = tmpResult.getString("status");

						// On any status other than OK nothing is stored, and the count request
						// below still runs with the empty IDs.
						if (status.equals("OK")) { // Success

							if (ConfigManager.getInstance() != null) {
								ConfigManager.getInstance().setInstallationID(
										tmpInstallationId);
								ConfigManager.getInstance().setSessionID(
										tmpSessionId);

								// The new profile carries only the two IDs; every other field
								// keeps its UserProfile default when inserted.
								UserProfile newProfile = new UserProfile();
								newProfile.installedID = tmpInstallationId;
								newProfile.sessionID = tmpSessionId;
								Log.i("AskADoctor-Audit",
										"Device installation ID generated: "
												+ tmpInstallationId);

								// add update the user profile
								DataBaseHelper dbConnection = null;
								dbConnection = DatabaseManager
										.createConnection(dbConnection);
								DatabaseManager.insertUserProfileFromDB(
										dbConnection, newProfile);
								DatabaseManager.disconnectDB(dbConnection);
							}

						}

					} catch (IOException e) {
						// A failed registration is only logged, and the code falls through to the
						// count request.
						e.printStackTrace();

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				ArrayList<Object> tmpParamArray = new ArrayList<Object>();

				// When either the username or the mail address is set, the mail address is sent as
				// the identity; otherwise the installation ID is sent.
				if (ConfigManager.getInstance().getUsername().length() < 1 && ConfigManager.getInstance().getMailAddress().length() < 1) {
					// identify by installation
					tmpParamArray.add(ConfigManager.getInstance()
							.getInstallationID());
					tmpParamArray.add(ConfigManager.getInstance()
							.getSessionID());
				} else {
					// identify by mail address
					tmpParamArray.add(ConfigManager.getInstance()
							.getMailAddress());
					tmpParamArray.add(ConfigManager.getInstance()
							.getSessionID());
				}

				// param for GetOnlineDoctorCount Service
				tmpParamArray.add(mScreenId);

				try {

					int tmpDoctorCount = 0;
					tmpResult = httpReader.getResponseFromHTTP(0,
							tmpParamArray, false); // CONST: Doctor Count
													// Service

					if (tmpResult == null) { // null result

						resultArray.add(false);
						resultArray.add(0);
						return resultArray;
					}

					tmpStatus = tmpResult.getString("status");

					// A non-OK status still counts as a completed call, so the result becomes
					// [true, 0].
					if (!tmpStatus.equals("OK")) { // Failure
						// return doctor count = 0

					} else { // Success
						tmpDoctorCount = tmpResult.getInt("doctorCount");
					}

					// When this block completes, these two entries sit at indexes 0 and 1, so the
					// per-screen calls append from index 2.
					resultArray.add(true);
					resultArray.add(tmpDoctorCount);

				} catch (IOException e) {
					e.printStackTrace();

					// Unlike a null reply, an I/O or JSON error does not return early, so the
					// per-screen calls below still run after [false, 0].
					resultArray.add(false);
					resultArray.add(0);

				} catch (JSONException e) {
					e.printStackTrace();

					resultArray.add(false);
					resultArray.add(0);

				}

				if (mContext instanceof PaymentChoiceActivity) {

					// send call to get SpecialistId
					ArrayList<Object> paramList = new ArrayList<Object>();

					paramList.add(ConfigManager.getInstance()
							.getInstallationID());
					// These casts throw if the caller did not supply the three extra values with
					// the expected types.
					paramList.add((Integer) paramArray.get(2));
					paramList.add((String) paramArray.get(3));
					paramList.add((String) paramArray.get(4));

					try {

						tmpResult = httpReader.getResponseFromHTTP(5,
								paramList, false); // CONST: Payment
													// Status Service

						if (tmpResult != null) {

							tmpStatus = tmpResult.getString("status");

							// Appends the status flag at index 2 and the specialist ID at index 3;
							// for example, a count of 4 and specialist "17" give [true, 4, true,
							// "17"], and onPostExecute reads index 3.
							if (tmpStatus.equals("OK")) {
								resultArray.add(true);
							} else {
								resultArray.add(false);
							}

							String docID = tmpResult
									.getString("specialistId");
							Log.i("RetrieveDoctorCount",
									"Trying to add docId " + docID
											+ " to the array list of size "
											+ resultArray.size());
							resultArray.add(docID);

						}

					} catch (IOException e) {
						e.printStackTrace();
						// On an error only a flag is appended, so index 3 is either absent or a
						// Boolean, and onPostExecute's lookup falls into its catch.
						resultArray.add(false);

					} catch (JSONException e) {
						e.printStackTrace();
						resultArray.add(false);
					}
				}

				if (mContext instanceof ReadMessageActivity) { // Message
																// Report
																// Call

					DataBaseHelper dbConnection = null;
					dbConnection = DatabaseManager
							.createConnection(dbConnection);

					// report call
					if (isOnline()) {

						ArrayList<Integer> reportMsgArray = DatabaseManager
								.getReportMsgArray(dbConnection);

						if (reportMsgArray != null
								&& reportMsgArray.size() > 0) {

							String refeArrayString = "";

							// Joins the stored IDs with commas and then trims the trailing one, so
							// [3, 8, 12] gives "3,8,12," and then "3,8,12".
							for (int index = 0, count = reportMsgArray
									.size(); index < count; index++) {
								refeArrayString += reportMsgArray.get(index)
										+ ",";
							}

							if (refeArrayString.length() > 1) {
								refeArrayString = refeArrayString.substring(0,
										refeArrayString.length() - 1);
							}

							// send call to report message
							ArrayList<Object> paramList = new ArrayList<Object>();
							paramList.add(ConfigManager.getInstance()
									.getInstallationID());
							paramList.add(ConfigManager.getInstance()
									.getSessionID());
							paramList.add(refeArrayString);

							try {

								tmpResult = httpReader.getResponseFromHTTP(
										15, paramList, false); // CONST:
																// Report
																// Message
																// Service

								if (tmpResult != null) { // null result

									tmpStatus = tmpResult.getString("status");

									// Local report records are deleted only after the server
									// answers OK; on any other outcome they stay stored and are
									// read again on the next run.
									if (tmpStatus.equals("OK")) {
										DatabaseManager
												.updateThreadReportState(
														dbConnection, 0, 2);
										DatabaseManager
												.deleteAllReportMsgData(dbConnection);
										resultArray.add(true);

									} else {
										resultArray.add(false);
									}

								}

							} catch (IOException e) {
								e.printStackTrace();
								resultArray.add(false);

							} catch (JSONException e) {
								e.printStackTrace();
								resultArray.add(false);

							}

						}

					}

					DatabaseManager.disconnectDB(dbConnection);
				}

				if (mContext instanceof MyHealthProfileActivity) {

					DataBaseHelper dbConnection = null;
					dbConnection = DatabaseManager
							.createConnection(dbConnection);

					if (isOnline()) {

						ArrayList<Object> paramList = new ArrayList<Object>();

						paramList.add(ConfigManager.getInstance()
								.getMailAddress());
						paramList.add(ConfigManager.getInstance()
								.getSessionID());

						try {

							tmpResult = httpReader.getResponseFromHTTP(13,
									paramList, false); // CONST: User Info Service

							if (tmpResult != null) { // null result

								tmpStatus = tmpResult.getString("status");

								if (tmpStatus.equals("OK")) {

									String userName = tmpResult.getString("userName");
									String contactNo = tmpResult.getString("contactNo");
									String email = tmpResult.getString("email");

									// The profile row is written only when at least one of name,
									// contact number or email differs from the cached userInfo.
									if (!ConfigManager.userInfo.personName.equals(userName)
											|| !ConfigManager.userInfo.contactNo.equals(contactNo) ||
											!ConfigManager.userInfo.userEmail.equals(email)) {

										ConfigManager.userInfo.personName = userName;
										ConfigManager.userInfo.contactNo = contactNo;
										ConfigManager.userInfo.userEmail = email;

										// update data in DB
										DatabaseManager.updateUserProfileFromDB(dbConnection, ConfigManager.userInfo);
									}

									resultArray.add(true);

								} else {
									resultArray.add(false);
								}

							}

						} catch (IOException e) {
							e.printStackTrace();
							resultArray.add(false);

						} catch (JSONException e) {
							e.printStackTrace();
							resultArray.add(false);
						}
					}

					DatabaseManager.disconnectDB(dbConnection);
				}

			}

		}

		return resultArray;

	}

	@Override
	protected void onPostExecute(ArrayList<Object> result) {

		// The list is empty when ConfigManager has no instance, because doInBackground then adds
		// nothing; returning here avoids reading index 0.
		if (result == null || result.size() == 0) {
			return;
		}

		// Index 0 holds the connectivity or request success flag from doInBackground.
		ConfigManager.getInstance().setNetworkState((Boolean) result.get(0));

		// Only one activity is notified, chosen by the context's concrete type;
		// MyHealthProfileActivity receives the whole list, where the user info call appends its
		// flag at index 2 when it runs.
		if (mContext instanceof HomeScreenActivity) {
			((HomeScreenActivity) mContext)
					.setOnlineDoctorCount((Integer) result.get(1));

		} else if (mContext instanceof AskDoctorActivity) {
			((AskDoctorActivity) mContext)
					.setOnlineDoctorCount((Integer) result.get(1));

		} else if (mContext instanceof PaymentChoiceActivity) {
			((PaymentChoiceActivity) mContext)
					.setOnlineDoctorCount((Integer) result.get(1));

			// Index 3 is missing or not a String when the payment status call failed or returned
			// null; the catch logs that case instead of crashing.
			try {
				int doctorId = Utils.stringToInt((String) result.get(3));
				((PaymentChoiceActivity) mContext)
						.setDoctorProfile(doctorId);

			} catch (Exception e) {
				Log.i("RetrieveDoctorCount", "Specialist doctor could not be reflect - error: " + e.getMessage());
			}

		} else if (mContext instanceof QuestionOverviewActivity) {
			((QuestionOverviewActivity) mContext)
					.setOnlineDoctorCount((Integer) result.get(1));

		} else if (mContext instanceof ReadMessageActivity) {
			((ReadMessageActivity) mContext)
					.setOnlineDoctorCount((Integer) result.get(1));

		} else if (mContext instanceof ArticleSelectorActivity) {
			((ArticleSelectorActivity) mContext)
					.setOnlineDoctorCount((Integer) result.get(1));

		} else if (mContext instanceof ArticleBrowseWebViewActivity) {
			((ArticleBrowseWebViewActivity) mContext)
					.setOnlineDoctorCount((Integer) result.get(1));

		} else if (mContext instanceof ArticleBrowserActivity) {
			((ArticleBrowserActivity) mContext)
					.setOnlineDoctorCount((Integer) result.get(1));

		} else if (mContext instanceof MeetDoctorsActivity) {
			((MeetDoctorsActivity) mContext)
					.setOnlineDoctorCount((Integer) result.get(1));

		} else if (mContext instanceof HealthTipsActivity) {
			((HealthTipsActivity) mContext)
					.setOnlineDoctorCount((Integer) result.get(1));

		} else if (mContext instanceof MyHealthProfileActivity) {
			((MyHealthProfileActivity) mContext)
					.setOnlineDoctorCount(result);
		}

	}

}
