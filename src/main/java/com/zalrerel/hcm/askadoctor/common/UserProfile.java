/*
 * Plain holder for one user profile row; every string defaults to empty except the two time
 * fields, which start at the Unix epoch.
 */
package com.zalrerel.hcm.askadoctor.common;

/*
 * data class for user profile information from Local SQLite DB
 */

public class UserProfile {

	public int userid;
	public String installedID;
	public String sessionID;
	public String personName;
	public String userEmail;
	public String userPass;
	public String contactNo;
	public String doctorVersion;
	public int lastCategory;
	public int appIconExist;
	public String birthday;
	public int weight;
	public int height;
	/**
	 * gender and privacyState are not assigned in the constructor and stay at Java's default of 0.
	 */
	public int gender;
	public String lastPollingTime;
	public int privacyState;

	/**
	 * Default Constructor
	 */
	public UserProfile() {

		userid = 0;
		installedID = "";
		sessionID = "";
		personName = "";
		userEmail = "";
		userPass = "";
		contactNo = "";
		doctorVersion = "1970-01-01 00:00:00";
		lastCategory = 0;
		appIconExist = 0;
		birthday = "";
		weight = 0;
		height = 0;
		lastPollingTime = "1970-01-01 00:00:00";
	}

}
