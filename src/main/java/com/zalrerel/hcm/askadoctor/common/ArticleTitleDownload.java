/*
 * Fetches one page of article titles for a category in the background and hands them to
 * ArticleBrowserActivity. The caller passes a list holding the category ref and a start offset.
 * doInBackground adds the installation id, sends request type 11 through ReaderManager, and maps
 * each element of "articleArray" to an ArticleObject. The static isLoading flag is true from
 * onPreExecute until onPostExecute. The callback receives a list, possibly empty, or null when the
 * request is skipped or fails.
 */
package com.zalrerel.hcm.askadoctor.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.zalrerel.hcm.askadoctor.activity.ArticleBrowserActivity;
import com.zalrerel.hcm.askadoctor.data.ArticleObject;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleTitleDownload extends AsyncTask<ArrayList<Object>,Object, ArrayList<ArticleObject>> {

	private Context mContext;
	private ReaderManager httpReader = new ReaderManager();
	private JSONObject result = null;	
	/**
	 * The field is static, so every instance shares it, and the first task to finish sets it back
	 * to false.
	 */
	public static boolean isLoading = false;


	public ArticleTitleDownload(Context pContext){
		mContext = pContext;
	}


	@Override
	protected void onPreExecute() {
		isLoading = true;
	}


	@Override
	protected ArrayList<ArticleObject> doInBackground(ArrayList<Object>... params) {

		ArrayList<Object> pArrayList = params[0];
		int articleCategoryRef = (Integer) pArrayList.get(0);
		// Start offset of the page. It is forwarded unchanged as index 2 of the request
		// parameters.
		int statPoint = (Integer)pArrayList.get(1);

		ArrayList<Object> paramArray = new ArrayList<Object>();
		paramArray.add(ConfigManager.getInstance().getInstallationID());	// [0] Installation ID
		paramArray.add(articleCategoryRef);									// [1] ArticleCategoryRef
		paramArray.add(statPoint);											// [2] Start Point

		// When no network is connected or connecting, the request is skipped and null is returned.
		if(isNetworkEnabled()){
			try {
				result = httpReader.getResponseFromHTTP(11, paramArray, false);
				if(result != null){
					// Obtain Status Code
					String stateCode = result.getString("status");
					// Any status other than OK falls through to return null, as do IO and JSON
					// errors.
					if(stateCode.equals("OK")){
						// Process ArrayList Data
						JSONArray jArrayList = result.getJSONArray("articleArray");
						ArrayList<ArticleObject> resultArticleArray = new ArrayList<ArticleObject>();

						// An OK response whose array is empty still yields an empty list rather
						// than null, so an empty page is kept apart from a failure.
						if(jArrayList !=null && jArrayList.length() > 0){
							// Process Json Object List
							int articleCount  = jArrayList.length();
							JSONObject tmpJsonObj = null;
							ArticleObject newArticleObj = null;

							for(int  index=0; index<articleCount;index++){
								newArticleObj = new ArticleObject();
								tmpJsonObj = jArrayList.getJSONObject(index);
								// Every field is read with a required getter. A missing key throws
								// JSONException, and the whole page comes back as null.
								newArticleObj.articleRef = tmpJsonObj.getInt("articleRef");
								newArticleObj.articleTitle = tmpJsonObj.getString("articleTitle");
								newArticleObj.articleDesc = tmpJsonObj.getString("articleDescription");
								newArticleObj.publishDate = tmpJsonObj.getString("publishDate");
								newArticleObj.articleLink = tmpJsonObj.getString("articleLink");

								// Add New ArticleObject TO ArrayList
								resultArticleArray.add(newArticleObj);
							}
							return resultArticleArray;
						}else{
							return resultArticleArray;
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {

			}
		}

		return null;
	}


	@Override
	protected void onPostExecute(ArrayList<ArticleObject> result) {
		// The flag is cleared before the callback, so the activity can start the next page from
		// inside it.
		isLoading = false;
		// Only ArticleBrowserActivity receives the result; for any other context it is dropped.
		if(mContext instanceof ArticleBrowserActivity){
			((ArticleBrowserActivity) mContext).articleTitleDownloadCallback(result);
		}
	}


	/**
	 * isNetworkEnabled()
	 * @return - boolean value 
	 * @return - true for Network connected 
	 * @return - false for Network disconnected
	 * 
	 * This method returns Network Connectivity status.
	 */
	public boolean isNetworkEnabled() {
		ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// a device without a mobile radio has no mobile network info
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileNetConnected = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
		// Either network type counts, and a network that is still connecting already passes as
		// online.
		boolean isWifiConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		if (isMobileNetConnected || isWifiConnected) {
			return true;
		}else{
			return false;
		}
	}
}
