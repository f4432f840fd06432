/*
 * Brings the local doctor database up to date with server changes and picks one doctor to show.
 * doInBackground sends the installation ID and the installed doctor-database version. Each
 * returned change is parsed, its photo downloaded, and the change applied to the database by
 * changeType. Entries matching the last chosen category become candidates, and one is picked at
 * random. getDoctorInfoFromDB supplies a stored doctor instead when offline, on IO or JSON errors,
 * or when no candidate matched. The connection held in dbConnection lives from the start of
 * doInBackground to its single return, and onPostExecute passes the result to HomeScreenActivity
 * or MeetDoctorsActivity.
 */
package com.zalrerel.hcm.askadoctor.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.zalrerel.hcm.askadoctor.activity.HomeScreenActivity;
import com.zalrerel.hcm.askadoctor.activity.MeetDoctorsActivity;
import com.zalrerel.hcm.askadoctor.data.ChangeListObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;
import com.zalrerel.hcm.askadoctor.standard.util.NoRepeatRandom;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDoctorListTask extends
		AsyncTask<Object, Object, ChangeListObject> {

	public Context mContext = null;

	private ReaderManager httpReader = new ReaderManager();
	/**
	 * Holds the last server response; read again after the change loop to get latestVersion.
	 */
	private JSONObject result = null;
	private DataBaseHelper dbConnection = null;
	private String latestVersion = null;

	public GetDoctorListTask(Context pContext) {
		this.mContext = pContext;
	}

	@Override
	protected void onPreExecute() {

	}

	/**
	 * Applies the doctor database changes from the server and picks a doctor
	 * to show, falling back to the local database when offline.
	 * 
	 * @return ChangeListObject
	 */
	@Override
	protected ChangeListObject doInBackground(Object... pParam) {

		ArrayList<Object> paramArray = new ArrayList<Object>();
		paramArray.add(ConfigManager.getInstance().getInstallationID());
		paramArray
				.add(ConfigManager.getInstance().getDoctorDBVersionInstalled());

		ChangeListObject resultDoctorInfo = null;
		// Zero means no category filter; any other value limits candidates to doctors listing that
		// category.
		int lastCategory = ConfigManager.getInstance().getLastCategory();
		
		// Opened before the network check so that the sync and every fallback share one
		// connection, closed once before the return.
		dbConnection = DatabaseManager.createConnection(dbConnection);

		if (isNetworkEnabled()) {
			try {
				result = httpReader.getResponseFromHTTP(4, paramArray, false);
				if (result != null) {
					String resultState = result.getString("status");
					// A non-"OK" status takes no fallback: resultDoctorInfo stays null and the
					// callback receives null.
					if (resultState.equals("OK")) {

						// getJSONArray throws JSONException when the key is missing, which leads
						// to the database fallback in the catch.
						JSONArray jArrayList = result
								.getJSONArray("databaseChanges");
						if (jArrayList != null) {
							if (jArrayList != null && jArrayList.length() > 0) {
								int arrayCount = jArrayList.length();
								ChangeListObject tmpCListObj;
								JSONObject tmpJObject;
								JSONArray jCategoryList;
								int categoryCount;							
								boolean addFag = false;
								
								ArrayList<ChangeListObject> changeListArray = new ArrayList<ChangeListObject>();

								// The whole batch is processed in server order; a JSONException
								// midway leaves earlier changes applied but the version unchanged.
								for (int index = 0; index < arrayCount; index++) {
									tmpJObject = jArrayList
											.getJSONObject(index);
									tmpCListObj = new ChangeListObject();

									tmpCListObj.changeType = tmpJObject
											.getInt("changeType");
									tmpCListObj.entryID = tmpJObject
											.getInt("entryId");
									jCategoryList = tmpJObject
											.getJSONArray("entryCategory");
									categoryCount = jCategoryList.length();
									String categoryStr = null;
									// Reset per entry; an entry with an empty category array is
									// never flagged, even when lastCategory is 0.
									addFag = false;
									for (int j = 0; j < categoryCount; j++) {
										
										if(lastCategory != 0) {
											if(jCategoryList.getInt(j) == lastCategory){
												addFag = true;
											}
										} else {addFag = true; }											
										
										// Joins the category ids with commas and trims the
										// trailing one, e.g. [3, 7] builds "3,7," and stores
										// "3,7"; an empty array leaves null.
										if (categoryStr == null) {
											categoryStr = String.format("%d,",
													jCategoryList.getInt(j));
										} else {
											categoryStr += String.format(
													"%d,",
													jCategoryList.getInt(j));
										}
									
									}
									if (categoryStr != null) {
										categoryStr = categoryStr.substring(0,
												categoryStr.length() - 1);
									}
									tmpCListObj.entryCategory = categoryStr;
									tmpCListObj.entryName = tmpJObject
											.getString("entryName");
									tmpCListObj.entryTitle = tmpJObject
											.getString("entryTitle");
									tmpCListObj.entryPhotoURL = tmpJObject
											.getString("entryPhotoURL");
									tmpCListObj.entryBlurb = tmpJObject
											.getString("entryBlurb");
									tmpCListObj.entryQualification = tmpJObject
											.getString("entryQualification");
									tmpCListObj.entryAffiliations = tmpJObject
											.getString("entryAffiliations");
									tmpCListObj.entryAcademic = tmpJObject
											.getString("entryAcademic");
									tmpCListObj.entryExpertise = tmpJObject
											.getString("entryExpertise");
									tmpCListObj.entryClinic = tmpJObject
											.getString("entryClinic");

									// The photo is fetched before the database write so that cases
									// 0 and 2 can store it alongside the row.
									if (tmpCListObj.entryPhotoURL != null) {
										tmpCListObj.entryPhoto = httpReader
												.downloadImage(
														tmpCListObj.entryPhotoURL,
														true);
									}

									// Entries of type 1 and of unknown types never become
									// candidates; types 0 and 2 do only when addFag is set.
									switch (tmpCListObj.changeType) {
									case 0:
										// replace the stored entry
										DatabaseManager.deleteDoctor(
												dbConnection, tmpCListObj);

										DatabaseManager.insertDoctor(
												dbConnection, tmpCListObj);
										DatabaseManager.setDoctorImageToDB(
												dbConnection,
												tmpCListObj.entryPhoto,
												tmpCListObj.entryID);
										
										// Deleting first lets an existing row be replaced instead
										// of colliding with the insert.
										if(addFag) changeListArray.add(tmpCListObj);										
										break;
									case 1:
										// remove the stored entry
										DatabaseManager.deleteDoctor(
												dbConnection, tmpCListObj);
										break;
									case 2:
										// insert only if not stored yet
										if (!DatabaseManager.existDoctor(
												dbConnection,
												tmpCListObj.entryID)) {
											DatabaseManager.insertDoctor(
													dbConnection, tmpCListObj);
											DatabaseManager
													.setDoctorImageToDB(
															dbConnection,
															tmpCListObj.entryPhoto,
															tmpCListObj.entryID);
										}
										// Added even when the doctor already existed, so a known
										// doctor can still be chosen from this batch.
										if(addFag) changeListArray.add(tmpCListObj);										
										break;
									default:
										break;
									}
								}
								// The bounds passed are the list's first and last index, e.g. 3
								// candidates give 0 and 2.
								int doctorCount = changeListArray.size();
								if (doctorCount != 0) {
									resultDoctorInfo = changeListArray
											.get(new NoRepeatRandom(0,
													doctorCount - 1).GetRandom());
								} else {
									// When no change matched the category, a stored doctor is
									// shown instead.
									resultDoctorInfo = getDoctorInfoFromDB(
											dbConnection, lastCategory);
								}
							} else {
								// An empty change list also falls back to the stored doctors.
								resultDoctorInfo = getDoctorInfoFromDB(
										dbConnection, lastCategory);
							}
						}

						// Stored only once every change is applied: an entry that fails to parse
						// leaves the old version, so the changes are fetched again next time.
						latestVersion = result
								.getString("latestVersion");
						// An empty version is ignored, and the in-memory version changes only when
						// the database update reports success.
						if (latestVersion != null) {
							if (latestVersion.length() > 0) {
								if (DatabaseManager.updateDoctorDBVersion(
										dbConnection, latestVersion)) {
									ConfigManager.userInfo.doctorVersion = latestVersion;
								}
							}
						}
					}
				}
			} catch (IOException e) {
				// Network and parse failures both fall back to the local database, as offline
				// does.
				resultDoctorInfo = getDoctorInfoFromDB(dbConnection, lastCategory);
				e.printStackTrace();
			} catch (JSONException e) {
				resultDoctorInfo = getDoctorInfoFromDB(dbConnection, lastCategory);
				e.printStackTrace();
			}
		} else {
			resultDoctorInfo = getDoctorInfoFromDB(dbConnection, lastCategory);
		}
		DatabaseManager.disconnectDB(dbConnection);
		return resultDoctorInfo;
	}

	/**
	 * Queries by category when lastCategory is at least CATEGORY_MIN_VALUE, otherwise takes any
	 * stored doctor, then attaches the photo; returns null when the database yields none.
	 */
	public ChangeListObject getDoctorInfoFromDB(DataBaseHelper dbConnection,
			int lastCategory) {
		ChangeListObject resultDoctorInfo;
		if (lastCategory >= Constants.CATEGORY_MIN_VALUE) {
			resultDoctorInfo = DatabaseManager.getDoctorInfoWithCategory(
					dbConnection, lastCategory);
		} else {
			resultDoctorInfo = DatabaseManager.getDoctorInfo(dbConnection);
		}

		if (resultDoctorInfo == null) {
			resultDoctorInfo = null;
		}

		else {
			// Photos are stored apart from the doctor row by entry ID, so they are loaded in a
			// second query.
			resultDoctorInfo.entryPhoto = DatabaseManager
					.getDoctorPhotoFromDB(dbConnection,
							resultDoctorInfo.entryID);
		}
		return resultDoctorInfo;
	}

	/**
	 * Passes the result to the callback of the activity that started the
	 * task.
	 */
	@Override
	protected void onPostExecute(ChangeListObject result) {
		// Any other context drops the result.
		if (mContext instanceof HomeScreenActivity) {
			((HomeScreenActivity) mContext).DoctorListTaskCallback(result);
		} else if (mContext instanceof MeetDoctorsActivity) {
			((MeetDoctorsActivity) mContext).DoctorListTaskCallback(result);
		}

	}

	/**
	 * Reports true when either the mobile or the Wi-Fi network is connected or connecting.
	 */
	public boolean isNetworkEnabled() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// a device without a mobile radio has no mobile network info
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
		boolean isWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnectedOrConnecting();
		return isMobile || isWifi;
	}

}
