/*
 * Builds request addresses for the server's numbered actions, fetches them over HTTP and turns the
 * replies into JSON, text or bitmaps. getResponseFromHTTP gets an address from makeRequestURL,
 * downloads it with downloadText through HttpStreamReader, and parses the text into a JSONObject.
 * downloadImage uses the same reader for pictures, and resizeBitmap scales a bitmap to a fixed
 * size. The static pair getInputStreamFromUrl and getStringFromUrl fetch through the Apache
 * HttpClient with 5 second timeouts and use no instance state. webApiIndex records the last action
 * index passed to makeRequestURL.
 */
package com.zalrerel.hcm.askadoctor.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.zalrerel.hcm.askadoctor.common.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**	comment  : ReaderManager class - Handle HTTP API Requests
 *  ReaderManager class 
 */
public class ReaderManager {

	public String mStatus;
	/**
	 * Set by each makeRequestURL call to the action index it was asked to build.
	 */
	public int webApiIndex = 0;

	public ReaderManager() {
	}

	public ReaderManager(Context pContext) {

	}

	/**
	 * @param : Web API Index
	 * @param : Web API Parameters
	 * @param : Usage of Local Cache
	 * @return: JSONObject to parse from JSON string
	 */
	public JSONObject getResponseFromHTTP(int pWebApiIndex, ArrayList<Object> pParamArray, boolean isUsedCache) throws IOException  {
		
		String httpURL = null;
		String jsonString = ""; 
		JSONObject jObject = null;
		
		// With isUsedCache true nothing is fetched and null is returned; only the uncached path
		// does network work.
		if (!isUsedCache) 
		{
			// An index with no matching case, or a guarded case given an empty list, yields a null
			// address.
			httpURL = makeRequestURL(pWebApiIndex, pParamArray);
			try {
				jsonString = downloadText(httpURL);
			} catch (IOException e) {
				e.printStackTrace();
				// Rethrown as a new IOException that carries only the message, so a network
				// failure reaches the caller as an exception rather than a null result.
				throw new IOException(e.getMessage());
			}
			if (jsonString != "")
			{
				try {
					// Text that is not valid JSON is printed and ignored, leaving jObject null,
					// the same result as the cached case.
					jObject = new JSONObject(jsonString);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return jObject;
	}
	
	/**
	 * Make Web API URL
	 * @param : Web API Index
	 * @param : Web API Parameters
	 * @return: URL string for HTTP Connection
	 */
	private String makeRequestURL(int pWebApiIndex, ArrayList<Object> pRequestParams) {
		
		String resultURL = null;

		// Recorded before the switch, so it changes even when no address is built.
		webApiIndex = pWebApiIndex;
		
		// Each case reads its parameters by position with casts; a wrong type at a position throws
		// ClassCastException, and a short list throws IndexOutOfBoundsException. String values
		// pass through HttpStreamReader.urlEncoder, while Integer values are written straight in
		// with %d.
		switch (pWebApiIndex) {
		case 0: //Doctor Count
			// Expects username, sessionId and an Integer screen id, and has no size guard, so all
			// three must be present.
			resultURL = String.format(
					"http://www.medportal.example/mobileapp?action=DoctorCount&username=%s&sessionId=%s&screenId=%d",
					HttpStreamReader.urlEncoder((String) pRequestParams.get(0)),
					HttpStreamReader.urlEncoder((String) pRequestParams.get(1)),
					(Integer) pRequestParams.get(2));				
			break;  
			//registering installation 
		case 1: // Installation Key
			// Takes no parameters; the list is not read.
			resultURL = "http://www.medportal.example/mobileapp?action=NewInstall";
			break;
		case 2: // Message box download
			// This guard only rejects an empty list; the entries after the first are still read
			// without further checks.
			if (pRequestParams.size() > 0) {
				resultURL = String
						.format("http://www.medportal.example/mobileapp?action=MessageBoxDownload&username=%s&sessionId=%s",
								HttpStreamReader.urlEncoder((String) pRequestParams
										.get(0)), HttpStreamReader.urlEncoder((String) pRequestParams
										.get(1)));			
			}
			break; 
		case 3: // Version check
			if (pRequestParams.size() > 0) {
				// The pattern comes from Constants.VERSION_CHECK_URL and must take one string and
				// then one integer, in that order.
				resultURL = String
						.format(Constants.VERSION_CHECK_URL,
								HttpStreamReader.urlEncoder((String) pRequestParams.get(0)),
								(Integer) pRequestParams.get(1));
			}
			break;
		case 4: // entire the Doctor DB 
			if (pRequestParams.size() > 0) {
				// The pattern ends with an empty doctorDbVersionInstalled value, so the encoded
				// second parameter is appended after formatting.
				resultURL = String
						.format("http://www.medportal.example/mobileapp?action=DoctorDB&installationID=%s&doctorDbVersionInstalled=",
								HttpStreamReader.urlEncoder((String) pRequestParams
										.get(0)));
				resultURL += HttpStreamReader.urlEncoder((String) pRequestParams
				.get(1));
			}
			break; 
		case 5: // Download B4 Pay Question
			// Positions differ from the query order: index 1 is the Integer category, placed last,
			// and indexes 2 and 3 are title and question. For example, [id, 4, "T", "Q"] gives
			// Title=T, Question=Q and Category=4.
			if (pRequestParams.size() > 0)
				resultURL = String.format("http://www.medportal.example/mobileapp?action=QBeforePayment&installationID=%s&Title=%s&Question=%s&Category=%d",
							HttpStreamReader.urlEncoder((String) pRequestParams.get(0)),
							HttpStreamReader.urlEncoder((String) pRequestParams.get(2)),
							HttpStreamReader.urlEncoder((String) pRequestParams.get(3)),
							(Integer) pRequestParams.get(1));
			break;

		case 6: // Pre-Purchase check	
			// Unlike case 5, positions follow the query order: title at 1, question at 2 and the
			// Integer category at 3.
			if (pRequestParams.size() > 0)
				resultURL = String
						.format("http://www.medportal.example/mobileapp?action=PrePurchaseQ&installationID=%s&Title=%s&Question=%s&Category=%d",
								HttpStreamReader.urlEncoder((String) pRequestParams.get(0)),
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(1)),
								HttpStreamReader
								.urlEncoder((String) pRequestParams
										.get(2)),
								(Integer) pRequestParams.get(3));
			break;

		case 7: // Purchase Question

			// All four parameters are strings, including the message reference and the marketplace
			// id, and each is encoded.
			if (pRequestParams.size() > 0)
				resultURL = String
						.format("http://www.medportal.example/mobileapp?action=PurchaseQ&installationID=%s&sessionId=%s&messageReference=%s&marketPlaceID=%s",
								HttpStreamReader.urlEncoder((String) pRequestParams
										.get(0)),
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(1)),
								HttpStreamReader
								.urlEncoder((String) pRequestParams
										.get(2)),
								HttpStreamReader
								.urlEncoder((String) pRequestParams
										.get(3)));
			break;
		case 8: // Add conversation to a thread
			// threadRef at index 2 must be an Integer, and the question text at index 3 is
			// encoded.
			if (pRequestParams.size() > 0) {
				resultURL = String
						.format("http://www.medportal.example/mobileapp?action=addConversation&installationID=%s&sessionId=%s&threadRef=%d&questionText=%s",
								HttpStreamReader.urlEncoder((String) pRequestParams
										.get(0)),
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(1)),
								(Integer) pRequestParams.get(2),
								HttpStreamReader
								.urlEncoder((String) pRequestParams
										.get(3)));
			}
			break;
		case 9: // ArticleList Download
			if (pRequestParams.size() > 0) {
				resultURL = String
						.format("http://www.medportal.example/mobileapp?action=ArticleSelectList&installationID=%s",
								HttpStreamReader.urlEncoder((String) pRequestParams.get(0)));				
			}
			break;

		case 10: // user profile update
			// Takes five strings in query order (installation, session, name, email and password),
			// each encoded separately.
			if (pRequestParams.size() > 0) {
				resultURL = String
						.format("http://www.medportal.example/mobileapp?action=ProfileUpdate&installationID=%s&sessionId=%s&personName=%s&userEmail=%s&userPass=%s",
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(0)),
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(1)),
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(2)),
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(3)),
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(4)));
			}
			break;

		case 11: //Article List Download
			if (pRequestParams.size() > 0) {
				// Both the category reference at index 1 and the start point at index 2 must be
				// Integers.
				resultURL = String
						.format("http://www.medportal.example/mobileapp?action=ArticleTitleDownload&installationID=%s&articleCategoryRef=%d&startPoint=%d",
								HttpStreamReader.urlEncoder((String) pRequestParams.get(0)),
								(Integer) pRequestParams.get(1),
								(Integer) pRequestParams.get(2));
			}
			break;
			
		case 12: // Threads Download for installation
			if (pRequestParams.size() > 0) {
				// lastPollingTime is passed as a string and encoded, not formatted as a number.
				resultURL = String
						.format("http://www.medportal.example/mobileapp?action=QueryResponsePoll&installationID=%s&sessionId=%s&lastPollingTime=%s",
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(0)),
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(1)),
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(2)));
			}
			break;

		case 13: // user Detail
			if (pRequestParams.size() > 0) {
				resultURL = String
						.format("http://www.medportal.example/mobileapp?action=UserProfileDownload&username=%s&sessionId=%s",
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(0)),
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(1)));
			}
			break;
		case 14: // Health tip download
			if (pRequestParams.size() > 0) {
				// The date at index 2 is a string; the tip category at index 3 must be an Integer.
				resultURL = String
						.format("http://www.medportal.example/mobileapp?action=HealthTipDownload&username=%s&sessionId=%s&Date=%s&tipCategory=%d",
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(0)),
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(1)),
								HttpStreamReader
										.urlEncoder((String) pRequestParams
												.get(2)),
								(Integer) pRequestParams.get(3));
			}
			break;
		case 15: // Update ReadState
			if (pRequestParams.size() > 0) {
				// messageRefArr is one string at index 2, encoded as a single value, so several
				// references must arrive already combined in it.
				resultURL = String
						.format("http://www.medportal.example/mobileapp?action=MessageBoxMarkOpen&username=%s&sessionID=%s&messageRefArr=%s",
								HttpStreamReader
										.urlEncoder((String) pRequestParams.get(0)),
								HttpStreamReader
										.urlEncoder((String) pRequestParams.get(1)),
								HttpStreamReader
										.urlEncoder((String) pRequestParams.get(2)));
			}
			break;
		case 16: // get doctor information
			// No size guard: username, session and an Integer doctor id must all be present.
			resultURL = String.format("http://www.medportal.example/mobileapp?action=MessageBoxDoctorDownload&username=%s&sessionId=%s&doctorId=%d", 
												     HttpStreamReader.urlEncoder((String) pRequestParams.get(0)), HttpStreamReader.urlEncoder((String) pRequestParams.get(1)), (Integer) pRequestParams.get(2));
			break;		
		case 17: // report sent
			// The encoded report text is the only query value, and there is no size guard.
			resultURL = String.format("http://www.medportal.example/mobileapp?action=errorReport&content=%s", HttpStreamReader.urlEncoder((String) pRequestParams.get(0)));
			break;
		// An unknown index leaves resultURL null.
		default:
			break;
		}
		return resultURL;
	}

	/**
	 * Resize Image for Article
	 * @param : Bitmap image
	 * @return: Resized Image
	 */
	public Bitmap resizeBitmap(Bitmap pBitmap) {

		int width = pBitmap.getWidth();
		int height = pBitmap.getHeight();
		
		// The target size is fixed, and each axis is scaled as target over source, so the aspect
		// ratio is not kept. For example, 190x188 gives factors 0.5 and 0.5, while 95x47 gives 1.0
		// and 2.0.
		int newWidth = 95;
		int newHeight = 94;

		// calculate the scale
		float scaleWidth = ((float) newWidth) / width;
		// The float cast keeps fractional factors; integer division would turn 94/188 into 0.
		float scaleHeight = ((float) newHeight) / height;

		// createa matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);

		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(pBitmap, 0, 0, width,
				height, matrix, true);

		return resizedBitmap;
	}

	/**
	 * Download text from URL
	 * @param : URL
	 * @return: Text by String type
	 */  
	public String downloadText(String strURL) throws IOException {
		
		// Stays empty when the reader returns no stream, so an empty result means nothing was read
		// rather than an error.
		String outString = "";
		String line = null;
        InputStream in = null;
        
		HttpStreamReader mHttpDownLoad = new HttpStreamReader();
        try {
                in = mHttpDownLoad.getContentFromURL(strURL);
                if (in != null) {
                        // Decodes as UTF-8 and joins the lines without their line breaks, so the
                        // JSON is read as one line.
                        BufferedReader rd = new BufferedReader(
                                        new InputStreamReader(in, "UTF-8"));
                        line = rd.readLine();
                        while (line != null)
                        {
                                outString += line;
                                line = rd.readLine();
                        }
                        in.close();
                }
        } catch (IOException e) {
        	e.printStackTrace();
        	// The caught exception is replaced by a new one that has the same message.
        	throw new IOException(e.getMessage());
        } finally {
                // also on a read error: disconnecting closes the connection's stream
                if(null != mHttpDownLoad.httpConn)
                        mHttpDownLoad.httpConn.disconnect();
        }

        return outString;                
    }

	/**
	 * @param : URL / or Image name (Logo)
	 * @return: Image with Bitmap type
	 */
	public Bitmap downloadImage(String entryPhotoUrl, boolean isMakeUrl) {
		// The loop body runs once and always ends in break, so there is no retry.
		int intLength = 1;
		HttpStreamReader mHttpDownLoad;
		Bitmap bm = null;
		InputStream iStream = null;
		String URL = null;

		// With isMakeUrl true the argument is a path appended to the server's base address;
		// otherwise it must already be a full URL.
		if (isMakeUrl)
			URL = "http://www.medportal.example/" + entryPhotoUrl;
		else
			URL = entryPhotoUrl;
		mHttpDownLoad = new HttpStreamReader();

		while (intLength != 0) {
			try {
				iStream = mHttpDownLoad.getContentFromURL(URL);
				if (iStream != null) {
					// decodeStream returns null for data that is not an image, so a null result
					// covers both a failed download and bad image data.
					bm = BitmapFactory.decodeStream(iStream);
					iStream.close();
				}
			} catch (IOException e) {
				// An IOException is printed and leaves bm null instead of being thrown to the
				// caller.
				e.printStackTrace();
			}
			break;
		}

		// Runs after the single attempt whether or not it worked, when HttpStreamReader has opened
		// a connection.
		if (null != mHttpDownLoad.httpConn)
			mHttpDownLoad.httpConn.disconnect();

		return bm;
	}

	/**
	 * @param : URL
	 * @return: Contain InputStream type
	 * */
	public static InputStream getInputStreamFromUrl(String url) {
		InputStream content = null;
		try {
			// Creates a new client on each call; the 5000 ms values limit both connecting and each
			// socket read.
			HttpClient httpclient = new DefaultHttpClient();

			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);

			HttpResponse response = httpclient.execute(new HttpGet(url));
			// The caller must close the returned stream; any failure, including a timeout, returns
			// null instead.
			content = response.getEntity().getContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * @param : URL
	 * @return: Contain String type
	 * */
	public static String getStringFromUrl(String url) throws UnsupportedEncodingException{
		InputStream content = getInputStreamFromUrl(url);
		// null when the request failed: there is no text
		if (content == null)
			return "";
		// Decodes with the platform default charset, unlike downloadText, which uses UTF-8.
		BufferedReader br = new BufferedReader(new InputStreamReader(content));
		 
		StringBuffer sb = new StringBuffer();
		String line;
		try {
			// Lines are joined without their line breaks, as in downloadText.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
		} catch (IOException e) {
		    // After a read error, the method returns whatever text was read before it.
		    e.printStackTrace();
		}
		return sb.toString();
	}
}
