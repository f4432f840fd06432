/*
 * Process-wide holder of the user profile loaded from the local database, with accessors that
 * choose which credentials are sent to the server. Constructing it registers the instance that
 * getInstance returns and loads the static userInfo. It also fills the category and health-tip
 * category tables from raw resources when they are empty. Before construction, getInstance returns
 * null and userInfo is unset. The version setter writes to the database first and updates userInfo
 * only on success.
 */
package com.zalrerel.hcm.askadoctor.common;

import android.content.Context;
import android.util.Log;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ConfigManager {
	public static String askaDoctorDBPath;
	private Context mContext;
	
	public static ConfigManager _instance = null;
	/**
	 * Only stored and returned here; being static, it is shared by every instance through
	 * setNetworkState and getNetworkState.
	 */
	public static boolean isNetworkOnline = false;
	/**
	 * Static and shared: CheckNewMessageService and AskADoctor read and write its fields directly,
	 * so every caller sees the same profile.
	 */
	public static UserProfile userInfo;

	public static ConfigManager getInstance()
	{
		return _instance;
	}
	
	public ConfigManager(Context pContext) {
		mContext = pContext;
		// Registered before the profile is read, so getInstance already returns this object while
		// the constructor runs.
		_instance = this;
		readUserInfo();
		
		//read category data from file.
		initCategoryDataFromFile();
		//read health tip category data from file.
		initHealthTipCategoryDataFromFile();
	}
	
	public void readUserInfo() {
		DataBaseHelper dbConnection = null;
		dbConnection = DatabaseManager.createConnection(dbConnection);
		userInfo = DatabaseManager.getUserProfileFromDB(dbConnection);
		// A missing or empty doctor version becomes a fixed start timestamp, so
		// getDoctorDBVersionInstalled never returns an empty value after loading.
		if (userInfo.doctorVersion == null || userInfo.doctorVersion.length() < 1 ) {
			userInfo.doctorVersion = "1970-01-01 00:00:00";
		}
		DatabaseManager.disconnectDB(dbConnection);
	}
	
	public boolean setInstallationID(String pInstallId) {
		boolean resultflag = false;
		// The value is stored even when it is rejected; the return value only reports whether it
		// has at least 40 characters.
		userInfo.installedID = pInstallId;
		if (pInstallId != null && pInstallId.length() >= 40) {
			Log.i ("AskADoctor-Audit", "Device installation ID generated: " + pInstallId);
			resultflag = true;
		}
		return resultflag;
	}
	
	public boolean setSessionID(String pSessionId) {
		boolean resultflag = false;
		userInfo.sessionID = pSessionId;
		// Accepted lengths are 10 to 40 inclusive; both 9 and 41 characters return false, yet the
		// value is stored either way.
		if (pSessionId != null && (pSessionId.length() >= 10 && pSessionId.length() <= 40)) {
			resultflag = true;
		}
		return resultflag;
	}
	
	public String getInstallationID(){
		// A non-empty mail address is returned in place of the installation ID.
		if (userInfo.userEmail != null && userInfo.userEmail.length() > 0){
			return userInfo.userEmail;
		}else {
			return userInfo.installedID;
		}
	}
	
	public String getSessionID() {
		// A non-empty userPass is returned in place of the session ID.
		if (userInfo.userPass != null && userInfo.userPass.length() > 0){
			return userInfo.userPass;
		} else {
			return userInfo.sessionID;
		}
	}
	
	public String getUsername(){
		return userInfo.personName;
	}
	
	public String getMailAddress(){
		return userInfo.userEmail;
	}
	
	public void setNetworkState(boolean isOnline){
		isNetworkOnline = isOnline;
	}
	
	public boolean getNetworkState() {
		return isNetworkOnline;
	}
	
	/**
	 * True only when every listed field is non-empty and height and weight are at least 1; the
	 * first missing field ends the check.
	 */
	public boolean checkHealthProfileComplete(){
		if (userInfo.installedID == null || userInfo.installedID.length() < 1
						||userInfo.sessionID == null || userInfo.sessionID.length() < 1){
			return false;
		} else if (userInfo.personName == null || userInfo.personName.length() < 1){
			return false;
		} else if (userInfo.userEmail == null || userInfo.userEmail.length() < 1){
			return false;
		} else if (userInfo.userPass == null || userInfo.userPass.length() < 1){
			return false;
		} else if (userInfo.contactNo == null || userInfo.contactNo.length() < 1){
			return false;
		} else if (userInfo.birthday == null || userInfo.birthday.length() < 1){
			return false;
		} else if (userInfo.height < 1){
			return false;
		} else if (userInfo.weight < 1){
			return false;
		} else return true;
	}
	
	public String getDoctorDBVersionInstalled() {
		return userInfo.doctorVersion;
	}
	
	public String getLastPollingTime () {
		return userInfo.lastPollingTime;
	}
	
	public boolean setDoctorDBVersionInstalled(String doctorDBVersion) {
		DataBaseHelper dbConnection = null;
		dbConnection = DatabaseManager.createConnection(dbConnection);
		
		boolean resultflag = DatabaseManager.setDoctorListLastVersion(dbConnection, doctorDBVersion);
		if (!resultflag){
			DatabaseManager.disconnectDB(dbConnection);
			return false;
		} else {
			// the copy in memory follows the database only once it is written
			userInfo.doctorVersion = doctorDBVersion;
			DatabaseManager.disconnectDB(dbConnection);
			return true;
		}
	}
	
	
	/**
	 * Runs only while the category table is empty, so the resource is loaded once. Each line must
	 * hold an index and a name separated by a tab; for example "3", a tab, then "Name" inserts
	 * index 3 with name "Name". Read errors are only printed, and the method returns true either
	 * way.
	 */
	public boolean initCategoryDataFromFile() {
		DataBaseHelper dbConnection = null;
		dbConnection = DatabaseManager.createConnection(dbConnection);
		
		int categoryCount = DatabaseManager.getCategoryCount(dbConnection);
		if (categoryCount < 1) {
			try {
				InputStream myFile = mContext.getResources().openRawResource(R.raw.category);
				DataInputStream dataIO = new DataInputStream(myFile);
				String strLine = null;
				while((strLine = dataIO.readLine()) != null )
				{
				    String tokenArray[] = strLine.split("\t");
				    int categoryIndex = Integer.parseInt(tokenArray[0]);
				    String categoryName = tokenArray[1];
				    DatabaseManager.insertCategoryData(dbConnection, categoryIndex, categoryName);
				}

				dataIO.close();
				myFile.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		
		DatabaseManager.disconnectDB(dbConnection);
		return true;
	}
	
	/**
	 * Same line format and load-once rule as initCategoryDataFromFile, applied to the health-tip
	 * category table.
	 */
	public boolean initHealthTipCategoryDataFromFile() {
		DataBaseHelper dbConnection = null;
		dbConnection = DatabaseManager.createConnection(dbConnection);
		
		int categoryCount = DatabaseManager.getHealthTipCategoryCount(dbConnection);
		if (categoryCount < 1) {
			try {
				InputStream myFile = mContext.getResources().openRawResource(R.raw.health_category);
				DataInputStream dataIO = new DataInputStream(myFile);
				String strLine = null;
				while((strLine = dataIO.readLine()) != null )
				{
				    String tokenArray[] = strLine.split("\t");
				    int categoryIndex = Integer.parseInt(tokenArray[0]);
				    String categoryName = tokenArray[1];
				    DatabaseManager.insertHealthTipCategoryData(dbConnection, categoryIndex, categoryName);
				}

				dataIO.close();
				myFile.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		
		DatabaseManager.disconnectDB(dbConnection);
		return true;
	}

	public int getLastCategory() {
		// Returns 0 when no profile has been loaded yet.
		return userInfo!=null?userInfo.lastCategory:0;
	}
}
