/*
 * Opens a GET connection for a URL and hands back its body stream. The connection is kept in a
 * field so the caller can disconnect it afterwards.
 */
package com.zalrerel.hcm.askadoctor.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**	comment  : HttpStreamReader class - Opens HTTP GET connections for ReaderManager
 *  The JVM's proxy settings decide where a connection goes.
 */
public class HttpStreamReader {

	/**
	 * Applies to connecting and to each read separately, so a slow answer can take longer than
	 * this in total.
	 */
	private static final int TIMEOUT_MS = 5000;

	/** Connection of the last getContentFromURL call, for the caller to disconnect */
	public HttpURLConnection httpConn;

	/**
	 * @param : query value, may be null
	 * @return: the value UTF-8 URL encoded, "" for null
	 */
	public static String urlEncoder(String pValue) {
		if (pValue == null)
			return "";
		try {
			return URLEncoder.encode(pValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			return pValue;
		}
	}

	/**
	 * @param : URL
	 * @return: InputStream of the answer body
	 */
	public InputStream getContentFromURL(String pUrl) throws IOException {
		// Overwritten on every call, so only the latest connection can still be disconnected
		// through this field.
		httpConn = (HttpURLConnection) new URL(pUrl).openConnection();
		httpConn.setRequestMethod("GET");
		httpConn.setConnectTimeout(TIMEOUT_MS);
		httpConn.setReadTimeout(TIMEOUT_MS);
		httpConn.setDoInput(true);
		// For an error status, getInputStream throws an IOException, which passes to the caller.
		return httpConn.getInputStream();
	}
}
