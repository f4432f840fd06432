package com.zalrerel.hcm.askadoctor.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.zalrerel.hcm.askadoctor.activity.ArticleSelectorActivity;
import com.zalrerel.hcm.askadoctor.data.ArticleListObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches article categories with request type 9, syncs each one into the local database, and
 * hands the result to ArticleSelectorActivity.
 */
public class ArticleSelectionListTask extends AsyncTask<Object, Object, ArrayList<Object>>{

	private Context mContext;
	private ReaderManager httpReader = new ReaderManager();

	public ArticleSelectionListTask(Context pContext){
		mContext = pContext;
	}


	@Override
	protected ArrayList<Object> doInBackground(Object... params) {

		// Callers read [0] as a Boolean flag and [1] as an ArrayList of ArticleListObject or null.
		// A null response from the reader leaves this list empty.
		ArrayList<Object> taskResultArray = new ArrayList<Object>();

		// Check Network State
		if(!isOnline()){
			// Offline Status 
			taskResultArray.add(false); // Return false to Net
			taskResultArray.add(null);	// No resultArray
		}else{
			ArrayList<Object> paramList = new ArrayList<Object>();
			// The installation id is the only request parameter.
			paramList.add(ConfigManager.getInstance().getInstallationID());

			JSONObject tmpResult;
			DataBaseHelper dbConnection = null;
			try {
				tmpResult = httpReader.getResponseFromHTTP(9, paramList, false);

				// Extract JSON Array Data and 
				if(tmpResult != null){
					// Check Status Code
					String state = tmpResult.getString("status");
					if(state.equals("OK")){
						/* Process JsonObject Data */

						// Load JSOn Array 
						JSONArray tmpJsonArray = tmpResult.getJSONArray("articleSelections");			
						if(tmpJsonArray != null || tmpJsonArray.length() > 0){

							// Get Array size
							int arrayCount = tmpJsonArray.length();
							JSONObject tmpJsonObj = null;
							ArticleListObject tmpArticleListObj = null;
							ArrayList<ArticleListObject> tmpArticleArray = new ArrayList<ArticleListObject>();
							int existResult = -1;

							// Connect To DB;
							dbConnection = DatabaseManager.createConnection(dbConnection);

							// Extract Json Objects 
							for(int index=0; index<arrayCount; index++){
								// Get JSonObject
								tmpJsonObj = tmpJsonArray.getJSONObject(index);
								// Create New ArticleListObject
								tmpArticleListObj = new ArticleListObject();
								// Populate data to ArticleListObject
								tmpArticleListObj.articleCategoryRef = tmpJsonObj.getInt("articleCategoryRef");
								tmpArticleListObj.articleCategoryIconURL = tmpJsonObj.getString("articleCategoryIcon");
								tmpArticleListObj.articleCategoryText = tmpJsonObj.getString("articleCategoryText");
								// Download Image from Remote URL
								if(tmpArticleListObj.articleCategoryIconURL !=null){
									// The icon is downloaded before the database write so its blob
									// can be stored right after the row.
									tmpArticleListObj.articleCategoryIcon = httpReader.downloadImage(tmpArticleListObj.articleCategoryIconURL, true);
								}

								// Compare and Insert, Update or Do nothing on the returned json data
								existResult = DatabaseManager.existArticleSelectionObj(dbConnection, tmpArticleListObj);
								// A result of 0 inserts and 1 replaces by deleting and
								// re-inserting. Any other value leaves the database untouched, but
								// the object is still added to the returned list.
								switch (existResult) {
								case 0:
									// Do Insert Process Here 
									DatabaseManager.insertArticleSectionObj(dbConnection, tmpArticleListObj);
									// Insert Blob Image Too
									if(tmpArticleListObj.articleCategoryIcon != null){
										DatabaseManager.setArticleListImageToDB(dbConnection, tmpArticleListObj.articleCategoryIcon, tmpArticleListObj.articleCategoryRef);
									}
									break;
								case 1:
									// DELETE old Row and INSERT a value
									DatabaseManager.deleteArticleListObject(dbConnection, tmpArticleListObj.articleCategoryRef);
									// INSERT New Value
									DatabaseManager.insertArticleSectionObj(dbConnection, tmpArticleListObj);
									// Insert Blob Image Too
									if(tmpArticleListObj.articleCategoryIcon != null){
										DatabaseManager.setArticleListImageToDB(dbConnection, tmpArticleListObj.articleCategoryIcon, tmpArticleListObj.articleCategoryRef);
									}	                				
									break;
								}

								// Add to ArrayList
								tmpArticleArray.add(tmpArticleListObj);
							}										

							taskResultArray.add(true);		// Operation with 'DB INSERT' Success
							taskResultArray.add(tmpArticleArray);

							// Disconnect DB
							DatabaseManager.disconnectDB(dbConnection);
						}

					}else{
						// Failure Status
						taskResultArray.add(true);	// Return true to Net
						taskResultArray.add(null);	// No resultArray
					}
				}
			} catch (IOException e) {
				// No Data Fetched

				taskResultArray.add(false); // Return false to Net
				taskResultArray.add(null);	// No resultArray
			} catch (JSONException e) {
				DatabaseManager.disconnectDB(dbConnection);
				taskResultArray.add(false); // Return false to Net
				taskResultArray.add(null);	// No resultArray
			}
		}

		return taskResultArray;
	}  


	/**
	 * isOnline()
	 * @return - boolean value 
	 * @return - true for Network connected 
	 * @return - false for Network disconnected
	 * 
	 * This method returns Network Connectivity status.
	 */
	public boolean isOnline() {
		// Only mobile and Wi-Fi are checked, so any other transport counts as offline.
		ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// a device without a mobile radio has no mobile network info
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileNetConnected = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
		boolean isWifiConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		if (isMobileNetConnected || isWifiConnected) {
			return true;
		}else{
			return false;
		}
	}


	@Override
	protected void onPostExecute(ArrayList<Object> result) {
		if(mContext instanceof ArticleSelectorActivity){
			((ArticleSelectorActivity)mContext).ArticleSelectionListCallback(result);
		}
	}
}
