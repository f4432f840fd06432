/*
 * Sends an error report in the background: the first list passed to execute becomes the parameters
 * of request 17 through ReaderManager, and the task always yields null whatever the response
 * holds.
 */
package com.zalrerel.hcm.askadoctor.common;

import android.os.AsyncTask;

import com.zalrerel.hcm.askadoctor.reader.ReaderManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingErrorReportTask extends AsyncTask<ArrayList<Object>, Object, Object> {
	private ReaderManager httpReader = new ReaderManager();
	@Override
	protected Object doInBackground(ArrayList<Object>... paramAraryArray) {
		// Only the first argument of execute is used; calling execute with none throws
		// ArrayIndexOutOfBoundsException.
		ArrayList<Object> paramArray = paramAraryArray[0];
		JSONObject tmpResult;
		try {
			tmpResult = httpReader.getResponseFromHTTP(17, paramArray, false);
			if (tmpResult != null) {
				String statusString = tmpResult.getString("status");
				if (statusString.equals("OK")) {
					
				}
			} 
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		
		return null;
	}

}
