/*
 * Holds fixed values and the two billing enums used across the app; nothing here keeps state.
 */
package com.zalrerel.hcm.askadoctor.common;

/**	comment  : Constants class - values shared by the screens, tasks and billing classes
 *  Constants class 
 */
public class Constants {

	/** Version check (request 3): installation id, installed version code */
	public static final String VERSION_CHECK_URL = "http://www.medportal.example/mobileapp?action=VersionCheck&installationID=%s&versionCode=%d";

	/** Lowest question category id in res/raw/category; a lastCategory below it means none */
	public static final int CATEGORY_MIN_VALUE = 1;

	/** State of an in-app purchase as the market reports it */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	/** Answer of the market to a billing request */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}
}
