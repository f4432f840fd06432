/*
 * Creates and queries the app's local SQLite database, converting rows to and from profile,
 * doctor, category, article list, thread, message and report objects. createNuwsliDB must run
 * first. It stores the database path in ConfigManager.askaDoctorDBPath, and createConnection
 * refuses to open anything while that path is null. Data methods take the DataBaseHelper that
 * createConnection returns. Most of them build SQL text with String.format and escapeStirng, run
 * it with execute, then read the result through first, next and positional getters. Row readers
 * depend on the column order in the CREATE TABLE strings, so the two must change together.
 */
package com.zalrerel.hcm.askadoctor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.common.UserProfile;
import com.zalrerel.hcm.askadoctor.data.ArticleListObject;
import com.zalrerel.hcm.askadoctor.data.CategoryObject;
import com.zalrerel.hcm.askadoctor.data.ChangeListObject;
import com.zalrerel.hcm.askadoctor.data.HealthCategoryObject;
import com.zalrerel.hcm.askadoctor.data.MessageObject;
import com.zalrerel.hcm.askadoctor.data.ThreadObject;
import com.zalrerel.hcm.askadoctor.standard.util.NoRepeatRandom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * Every member is static, so callers use the class directly and never hold an instance of it.
 */
public class DatabaseManager {
	/**
	 * The CREATE TABLE strings and every query use these names. Because the tables are created
	 * with IF NOT EXISTS, a renamed constant points the code at a new, empty table, and the old
	 * one stays in the database file.
	 */
	public final static String USER_PROFILE_TABLE_NAME 	= "tbl_UserProfile";
	public final static String DOCTORS_TABLE_NAME 			= "tbl_Doctors";
	public final static String CATEGORY_TABLE_NAME 		= "tbl_Category";
	public final static String AFFILIATION_TABLE_NAME 		= "tbl_Affiliation";
	public final static String ACADEMIC_TABLE_NAME 		= "tbl_Academic";
	public final static String ATICLE_TABLE_NAME 			= "tbl_Article";
	public final static String HEALTH_TIP_TABLE_NAME 		= "tbl_HealthTip";
	public final static String ARTICLE_LIST_TABLE_NAME     = "tbl_ArticleList";
    public final static String THREAD_LIST_TABLE_NAME      = "tbl_ThreadList";
    public final static String MESSAGE_LIST_TABLE_NAME     = "tbl_Message";
    public final static String HEALTH_TIP_CATEGORY_TABLE_NAME  = "tbl_HealthTipCategory";
    public final static String REPORT_MESSAGE_TABLE_NAME = "tbl_reportMessage";
	
	//fields of tbl_UserProfile
	public final static String UP_FIELD_UP_INDEX 		= "upindex";
	/**
	 * Column names of tbl_UserProfile. The index that getUserProfileFromDB reads comes from the
	 * column's position in CREATE_TABLE_USER_PROFILE, not from the order of these declarations.
	 */
	public final static String UP_FIELD_INSTALL_ID 		= "installationID";
	public final static String UP_FIELD_SESSION_ID 		= "sessionID";
	public final static String UP_FIELD_PERSON_NAME 	= "personName";
	public final static String UP_FIELD_USER_EMAIL 		= "userEmail";
	public final static String UP_FIELD_USER_PASS 		= "userPass";
	public final static String UP_FIELD_CONTACTNO 		= "contactNo";
	/**
	 * Despite the DT_ prefix, this column lives in tbl_UserProfile. It holds the doctor list
	 * version, which getUserProfileFromDB reads back as doctorVersion and replaces with 1970-01-01
	 * 00:00:00 when it is null.
	 */
	public final static String DT_LATESTVERSION		= "latestVersion";
    public final static String UP_PRIVACY_STATE         = "privacyState";
    public final static String UP_APPICON_STATE         = "appIconState";
    public final static String UP_BIRHDAY         		= "birthday";
    public final static String UP_HEIGHT         		= "height";
    public final static String UP_WEIGHT         		= "weight";
    /**
     * lastCategory is read at position 8. updateLastCategory writes it; neither the full profile
     * update nor the profile insert touches it.
     */
    public final static String UP_LAST_CATEGORY			= "lastCategory";
    public final static String UP_LAST_POLLING_TIME = "lastPollingTime";
    /**
     * gender is the last column, position 15. updateUserProfileFromDB writes it through
     * ContentValues, not through its formatted SQL.
     */
    public final static String UP_GENDER         		= "gender";
	
	//fields of tbl_Doctors
	public final static String DT_FIELD_INDEX 				= "entryIndex";
	/**
	 * entryId is the doctor's id used in every doctor WHERE clause. entryIndex is only the local
	 * autoincrement key, which row readers skip by starting at column 1.
	 */
	public final static String DT_FIELD_ID 					= "entryId";
	/**
	 * entryCategory holds a comma-separated list of category ids such as 3,5,8. The four LIKE
	 * patterns in the category lookups depend on that shape.
	 */
	public final static String DT_ENTRY_CATEGORY			= "entryCategory";
	public final static String DT_ENTRY_NAME 				= "entryName";
	public final static String DT_ENTRY_TITLE 				= "entryTitle";
	public final static String DT_ENTRY_PHOTO_URL 			= "entryPhotoUrl";
	public final static String DT_ENTRY_BLURB 				= "entryBlurb";
	public final static String DT_ENTRY_GRADYEAR 			= "entryGradYear";
	public final static String DT_ENTRY_AFFILIATIONS 		= "entryAffiliations";
	public final static String DT_ENTRY_ACADEMIC 			= "entryAcademic";
	public final static String DT_ENTRY_EXPERTISE 			= "entryExpertise";
	public final static String DT_ENTRY_CLINIC 				= "entryClinic";
	public final static String DT_ENTRY_QUALIFICATION		= "entryQualification";
	/**
	 * The photo blob is column 13. Doctor row readers stop at column 12, so only
	 * getDoctorPhotoFromDB and setDoctorImageToDB touch it.
	 */
	public final static String DT_ENTRY_PHOTO 				= "entryPhoto";
	
	//fields of tbl_Category
	public final static String CG_INDEX 			= "categoryIndex";
	public final static String CG_CATEGORY_VALUE 	= "categoryValue";
	public final static String CG_CATEGORY_ID 	= "categoryId";
		
	//fields of tbl_Affiliation
	public final static String AFF_INDEX 			= "affIndex";
	public final static String AFF_ENTRY_ID 		= "entryid";
	/**
	 * This column has the same name, categoryValue, as CG_CATEGORY_VALUE, but it lives in another
	 * table, so the two do not collide.
	 */
	public final static String AFF_AFFIL_VALUE		= "categoryValue";
	
	//fields of tbl_Academic
	public final static String AC_INDEX 			= "acIndex";
	public final static String AC_ENTRY_ID 			= "entryid";
	public final static String AC_CATEGORY_VALUE 	= "acaValue";
	
	//fields of tbl_Article
	public final static String AT_INDEX			= "articleID";
	public final static String AT_TITLE 			= "articleTitle";
	public final static String AT_PUBLISH_DATE 	= "publishDate";
	public final static String AT_SECTION_HEADER	= "sectionHeader";
	public final static String AT_SECTION_CONTENT = "sectionContent";
	public final static String AT_SECTION_IMAGE_URL = "sectionImageURL";
	public final static String AT_SECTION_IMAGE = "sectionImage";
	
	//fields of tbl_HealthTip
	public final static String SO_FIELD_INDEX 		 = "soindex";
	public final static String SO_FIELD_SERVICE_NAME = "social_service_name";
	public final static String SO_FIELD_USERID 	 = "userid";
	public final static String SO_FIELD_PASSWORD 	 = "password";
	public final static String SO_FIELD_ENABLE_FLAG  = "enabled";

	//fields of tbl_ArticleList
	public final static String AL_ARTICLE_CATEGORY_List_ID 		= "articleListID";
	/**
	 * articleCategoryRef is the key used to find, update, delete and attach an icon to an article
	 * list row. articleListID is only the local autoincrement key.
	 */
	public final static String AL_ARTICLE_CATEGORY_REF		= "articleCategoryRef";
	public final static String AL_ARTICLE_CATEGORY_ICON_URL	= "articleCategoryIconURL";
	public final static String AL_ARTICLE_CATEGORY_COLOUR	= "articleCategoryColour";
	public final static String AL_ARTICLE_CATEGORY_ICON 	= "articleCategoryIcon";
	/**
	 * Stored as column 4, after the colour, because CREATE_TABLE_ARTICLE_LIST lists it there. The
	 * readers use that position, not this declaration order.
	 */
	public final static String AL_ARTICLECATEGORYTEXT 	= "articleCategoryText";
	
	//fields of tbl_ThreadList
	public 	final static String TL_THREAD_ID 			= "threadIndex";
    /**
     * threadRef is the thread id that every thread lookup filters on. threadIndex is the local
     * autoincrement key at column 0, which readers skip.
     */
    public 	final static String TL_THREAD_REF 			= "threadRef";
    public 	final static String TL_READ_STATUS 		= "readStatus";
	public	final static String TL_CATEGORY 			= "category";
	public	final static String TL_TITLE 				= "title";
    public	final static String TL_FOLLOW_UP_ALLOWANCE 	= "followUpAllowance";
	/**
	 * reportFlag defaults to 0 in the table definition, so rows inserted without it start at 0.
	 */
	public  final static String TL_REPORT_FLAG = "reportFlag";
	
	//fields of tbl_Message
	public	final static String ML_MESSAGE_ID 			= "messageIndex";
    /**
     * Uses the same column name as TL_THREAD_REF. It links each message row to its thread, and
     * getMessageList and getLastMessage filter on it.
     */
    public  final static String ML_THREAD_REF 			= "threadRef";
	public  final static String ML_MESSAGE_REF			= "messageRef";
    public  final static String ML_READ_STATUS 			= "readStatus";
	public  final static String ML_MESSAGE_TIME_STAMP 	= "messageTimestamp";
	public  final static String ML_SENDER_NAME 			= "senderName";
	public  final static String ML_SENDER_TITLE 		= "senderTitle";
	public  final static String ML_DOCTOR_ID 			= "doctorID";
	public  final static String ML_AVATAR_URL 			= "avatarURL";
	public  final static String ML_MESSAGE_BODY 		= "messageBody";

    //fields of tbl_HealthTipCategory
    public final static String HT_INDEX = "ht_index";
    public final static String HT_CATEGORY_ID = "ht_category_id";
    public final static String HT_CATEGORY_NAME = "ht_category_name";

    //fields of tbl_reportMessage
    public final static String RM_INDEX = "rmIndex";
    /**
     * The column name messageRef matches ML_MESSAGE_REF. In this table it holds the message refs
     * recorded by insertReadMessageId.
     */
    public final static String RM_MESSAGE_ID = "messageRef";
	
	/**
	 * Column order matters. getUserProfileFromDB reads positions 0 to 15 in this order, so new
	 * columns belong at the end.
	 */
	private final static String CREATE_TABLE_USER_PROFILE  = 
			"CREATE TABLE IF NOT EXISTS " + USER_PROFILE_TABLE_NAME + 
			"( " +
			     UP_FIELD_UP_INDEX + " integer primary key autoincrement, " +
			     UP_FIELD_INSTALL_ID + " varchar, " + 
			     UP_FIELD_SESSION_ID + " varchar, "  +
			     UP_FIELD_PERSON_NAME + " varchar, "  +
			     UP_FIELD_USER_EMAIL + " varchar, "  +
			     UP_FIELD_USER_PASS + " varchar, "  +
			     UP_FIELD_CONTACTNO + " varchar, "  +
			     DT_LATESTVERSION + " varchar, "  +	
			     UP_LAST_CATEGORY + " int default 0, " +
			     UP_PRIVACY_STATE + " int default 0, " +
			     UP_APPICON_STATE + " int default 0, " +
			     UP_BIRHDAY + " varchar, " +
			     UP_HEIGHT + " int default 0, " +
			     UP_WEIGHT + " int default 0, " +
			     UP_LAST_POLLING_TIME + " varchar, " + 
			     UP_GENDER + " int default 0" + 
	   		" );";

	/**
	 * Column positions 1 to 12, entryId through entryQualification, are the positions every doctor
	 * reader uses, and the photo blob is last at 13.
	 */
	private final static String CREATE_TABLE_DOCTORS =  
			"CREATE TABLE IF NOT EXISTS " + DOCTORS_TABLE_NAME + 
			"( " +
				DT_FIELD_INDEX 			+ " integer primary key autoincrement, " + 
				DT_FIELD_ID 			+ " int, " + 
				DT_ENTRY_CATEGORY 		+ " varchar, " +
				DT_ENTRY_NAME  			+ " varchar , " + 
				DT_ENTRY_TITLE 			+ " varchar, " +
				DT_ENTRY_PHOTO_URL 		+ " varchar, " +
				DT_ENTRY_BLURB 			+ " varchar, " + 
				DT_ENTRY_GRADYEAR  		+ " int, " + 
				DT_ENTRY_AFFILIATIONS  	+ " varchar, " + 
				DT_ENTRY_ACADEMIC  		+ " varchar, " + 
				DT_ENTRY_EXPERTISE 		+ " varchar, " + 
				DT_ENTRY_CLINIC   		+ " varchar, " + 
				DT_ENTRY_QUALIFICATION 	+ " varchar, " + 
				DT_ENTRY_PHOTO +	" blob" +
			");";
	
	/**
	 * getCategory reads categoryId at position 1 and the name at position 2, so both must stay
	 * right after the autoincrement key.
	 */
	private final static String CREATE_TABLE_CATEGORY =  
			"CREATE TABLE IF NOT EXISTS " + CATEGORY_TABLE_NAME + 
			"( " +
				CG_INDEX		 + " integer primary key autoincrement, " + 
				CG_CATEGORY_ID   + " int, " + 
				CG_CATEGORY_VALUE + " varchar " +
			");";
	
	private final static String CREATE_TABLE_AFFLIATION =  
			"CREATE TABLE IF NOT EXISTS " + AFFILIATION_TABLE_NAME + 
			"( " +
				AFF_INDEX		 + " integer primary key autoincrement, " + 
				AFF_ENTRY_ID   + " int, " + 
				AFF_AFFIL_VALUE + " varchar " +
			");";
	
	private final static String CREATE_TABLE_ACADEMIC =  
			"CREATE TABLE IF NOT EXISTS " + ACADEMIC_TABLE_NAME + 
			"( " +
				AC_INDEX		 + " integer primary key autoincrement, " + 
				AC_ENTRY_ID   + " int, " + 
				AC_CATEGORY_VALUE + " varchar " +
			");";
	
	private final static String CREATE_TABLE_ARTICLE =  
			"CREATE TABLE IF NOT EXISTS " + ATICLE_TABLE_NAME + 
			"( " +
				AT_INDEX		+ " integer primary key autoincrement, " + 
				AT_TITLE 		+ " varchar, " +
				AT_PUBLISH_DATE + " int, " + 
				AT_SECTION_HEADER + " varchar, " +
				AT_SECTION_CONTENT + " varchar, " + 
				AT_SECTION_IMAGE_URL + " varchar, " +
				AT_SECTION_IMAGE +  " blob" +
			");";
	
	private final static String CREATE_TABLE_HEALTH_TIP =  
			"CREATE TABLE IF NOT EXISTS " + HEALTH_TIP_TABLE_NAME + 
			"( " +
				SO_FIELD_INDEX		  + " integer primary key autoincrement, " + 
				SO_FIELD_SERVICE_NAME + " text, " +
				SO_FIELD_USERID 	  + " text, " + 
				SO_FIELD_PASSWORD 	  + " text, " +
				SO_FIELD_ENABLE_FLAG  + " int" +
			");";

    /**
     * The icon blob is placed last, so loadArticleCategoryList can read positions 1 to 4 without
     * loading the image bytes.
     */
    private final static String CREATE_TABLE_ARTICLE_LIST = 
			"CREATE TABLE IF NOT EXISTS " + ARTICLE_LIST_TABLE_NAME + 
			"( " +
				AL_ARTICLE_CATEGORY_List_ID	+ " integer primary key autoincrement, " + 
                AL_ARTICLE_CATEGORY_REF + " int, " + 
				AL_ARTICLE_CATEGORY_ICON_URL + " varchar, " + 
				AL_ARTICLE_CATEGORY_COLOUR + " varchar, " +
				AL_ARTICLECATEGORYTEXT + " varchar, " +
				AL_ARTICLE_CATEGORY_ICON +	" blob" +
			");";
	
	/**
	 * getThreadList and getThreadListWithState read positions 1 to 6 in this order, ending with
	 * reportFlag.
	 */
	private final static String CREATE_TABLE_THREAD_LIST = 
			"CREATE TABLE IF NOT EXISTS " + THREAD_LIST_TABLE_NAME + 
			"( " +
				TL_THREAD_ID 	+ " integer primary key autoincrement, " + 
                TL_THREAD_REF 	+ " int, " +
				TL_READ_STATUS 	+ " int, " + 
				TL_CATEGORY		+ " int, " +
				TL_TITLE 		+ " varchar, " +
                TL_FOLLOW_UP_ALLOWANCE + " int, " +
                TL_REPORT_FLAG + " int default 0 " +
			");";
	
	/**
	 * getMessageList and getLastMessage read positions 1 to 9 in this order. The timestamp is
	 * stored as text, which decides how ORDER BY sorts it.
	 */
	private final static String CREATE_TABLE_MESSAGE_LIST = 
			"CREATE TABLE IF NOT EXISTS " + MESSAGE_LIST_TABLE_NAME + 
			"( " +
				ML_MESSAGE_ID 	+ " integer primary key autoincrement, " + 
                ML_THREAD_REF 	+ " varchar, " +
				ML_MESSAGE_REF 	+ " varchar, " +
				ML_READ_STATUS 	+ " int, " + 
				ML_MESSAGE_TIME_STAMP	+ " varchar, " +
				ML_SENDER_NAME 			+ " varchar, " +
                ML_SENDER_TITLE	+ " varchar, " +
                ML_DOCTOR_ID 			+ " int, " +
                ML_AVATAR_URL 			+ " varchar, " +
                ML_MESSAGE_BODY 		+ " varchar " +
			");";

    /**
     * getHealthTipCategory reads the category id at position 1 and the name at position 2.
     */
    private final static String CREATE_TABLE_HEALTH_TIP_CATEGORY =
            "CREATE TABLE IF NOT EXISTS " + HEALTH_TIP_CATEGORY_TABLE_NAME +
                    "( " +
                    HT_INDEX + " integer primary key autoincrement, " +
                    HT_CATEGORY_ID + " int, " +
                    HT_CATEGORY_NAME + " varchar " +
                    ");";

	/**
	 * One column besides the key, so getReportMsgArray selects it by name and reads position 0.
	 */
	private final static String CREATE_TABLE_REPORT_MESSAGE =
			"CREATE TABLE IF NOT EXISTS " + REPORT_MESSAGE_TABLE_NAME +
					"( " +
					RM_INDEX + " integer primary key autoincrement, " +
					RM_MESSAGE_ID + " int " +
					");";

	//database creation
	public static boolean createNuwsliDB(Context mContext)
	{
		//create askadoctor.db in the app's database directory
		File nuwsliDBFile = mContext.getDatabasePath("askadoctor.db");
		// The isDirectory check stops a directory that carries the database name from being taken
		// for the file. The parent directory is prepared only when nothing exists at that path.
		if (!nuwsliDBFile.isDirectory() && !nuwsliDBFile.exists())
		{
			String tmpPath = nuwsliDBFile.getAbsolutePath();
			// Cuts the absolute path just before the file name to get the parent directory. For
			// example, /data/data/pkg/databases/askadoctor.db gives /data/data/pkg/databases/.
			int firstPoint = tmpPath.indexOf("askadoctor.db");
			String tmpDirPath = tmpPath.substring(0, firstPoint);
			File directoryPath = new File(tmpDirPath);
			// mkdirs also creates any missing parent directories. Its result is not checked; if
			// the directory cannot be made, the later connect attempt reports the failure.
			if(!directoryPath.exists())
				directoryPath.mkdirs();
		}
		// The path must be stored in shared static state before connecting, because
		// createConnection returns null while ConfigManager.askaDoctorDBPath is unset.
		ConfigManager.askaDoctorDBPath = nuwsliDBFile.getAbsolutePath();
		
		DataBaseHelper dbConnection = null;
		// Passing null makes createConnection open a new connection rather than reuse an existing
		// one.
		dbConnection = createConnection(dbConnection);   
		
		if(dbConnection == null)
			return false;
                    
		// Tables are created in a fixed order, and the method returns false at the first statement
		// that fails. IF NOT EXISTS lets this sequence run on every start without touching
		// existing tables or their rows.
		if(!dbConnection.execute(CREATE_TABLE_USER_PROFILE)) 
			return false;
		if(!dbConnection.execute(CREATE_TABLE_DOCTORS))        
			return false;
		if(!dbConnection.execute(CREATE_TABLE_CATEGORY))    
			return false;  
		if(!dbConnection.execute(CREATE_TABLE_AFFLIATION))
			return false;
		if(!dbConnection.execute(CREATE_TABLE_ACADEMIC))
			return false;
		if(!dbConnection.execute(CREATE_TABLE_ARTICLE))
			return false;
		if(!dbConnection.execute(CREATE_TABLE_HEALTH_TIP))
			return false;
		if(!dbConnection.execute(CREATE_TABLE_ARTICLE_LIST)) 
			return false;
		if(!dbConnection.execute(CREATE_TABLE_THREAD_LIST))
			return false;
		if(!dbConnection.execute(CREATE_TABLE_MESSAGE_LIST))
			return false;
        if(!dbConnection.execute(CREATE_TABLE_HEALTH_TIP_CATEGORY))
            return false;
		if(!dbConnection.execute(CREATE_TABLE_REPORT_MESSAGE))
			return false;
        // The setup connection is closed only after all twelve statements succeed. Data methods
        // later open their own connection through createConnection.
        disconnectDB(dbConnection);
        return true;
	}
	
	//--connect db
	public static DataBaseHelper createConnection(DataBaseHelper nuwsliDBLite) 
	{   
		// The path is null until createNuwsliDB has run. Connecting before setup therefore returns
		// null, and every data method treats a null connection as failure.
		if(ConfigManager.askaDoctorDBPath == null)
			return null;
		
		File tmpAjakeDBFile = new File(ConfigManager.askaDoctorDBPath);
		// The path must name an existing regular file. When it does not, a given helper is not
		// reused and a new connection is attempted.
		boolean dbFileExists = tmpAjakeDBFile.isFile() && tmpAjakeDBFile.exists();
		
		if(!dbFileExists)
			disconnectAll();

		DataBaseHelper dbConnection = null;
		// an existing connection is reused only while the database file exists
		if(nuwsliDBLite != null && dbFileExists)
		{
			dbConnection = nuwsliDBLite;
		}
		else
		{
			dbConnection = new DataBaseHelper();
			// connect receives the stored path and two credential strings. If it returns false,
			// this method returns null instead of a half-opened helper.
			if(!dbConnection.connect(ConfigManager.askaDoctorDBPath, "YOUR_DB_USER", "YOUR_DB_PASSWORD"))
				return null;
		}
		return dbConnection;
	}
	
	public static void disconnectAll() {
	}
 
	//--disconnect db
	public static void disconnectDB(DataBaseHelper dbConnection)  {
		// The null guard lets callers pass a failed createConnection result straight in without
		// checking it themselves.
		if(dbConnection != null)
		{
	 		dbConnection.disconnect();
		}
	}

	// doubles single quotes for use inside SQL string literals
	public static String escapeStirng(String str) {
		// The limit -1 keeps trailing empty pieces, so a quote at the end is doubled too. For
		// example, it's becomes it''s and a' becomes a''. str must be non-null because split is
		// called on it directly.
		String[] splitstr		= str.split("'", -1);
        String castedString     = splitstr[0];
		int isplitcount			= splitstr.length;
		
		if(isplitcount > 1){
			for(int i=1; i<isplitcount; i++){
				// Rejoins the pieces with two quotes where each single quote was, which SQL reads
				// as one literal quote inside a quoted value.
				castedString = castedString + "''" + splitstr[i];
			}
		}
		
		return castedString;
	}
	
	// 0: no external storage, 1: less than 10 MB free, 2: enough free space
	public static int checkStorage()      
	{
		// Returns 0 whenever external storage is not mounted, including read-only or removed
		// states, because only MEDIA_MOUNTED reaches the size check.
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			StatFs stat = new StatFs((Environment.getExternalStorageDirectory().getPath()));
			long Avalible= stat.getFreeBlocks();
			
			// Free bytes divided by 0x100000 (1,048,576) gives whole mebibytes, truncated. For
			// example, 2,000 blocks of 4,096 bytes is 8,192,000 bytes, which becomes 7, below 10,
			// so the method returns 1. Because Avalible is a long, the multiplication is done in
			// long.
			long freespace = (Avalible * stat.getBlockSize()) / 0x100000L;
			if (freespace < 10)
				return 1;
			else
				return 2;
		}
		else 
			return 0;
	}
	
	/**
	 * Updates rather than inserts, so the doctor row with this entryId must already exist, for
	 * example from insertDoctor. If no row matched, the method returns false.
	 */
	public static synchronized boolean setDoctorImageToDB(DataBaseHelper dbConnection, Bitmap pImage, int entryId) {
		if (dbConnection == null || pImage == null) return false;
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is a lossless format, so the quality argument of 50 does not change the stored
		// bytes.
		pImage.compress(Bitmap.CompressFormat.PNG, 50, stream);

		ContentValues cv = new ContentValues();
		cv.put(DT_ENTRY_PHOTO, stream.toByteArray());

		// update returns the number of rows changed, so a result above 0 means at least one row
		// had this entryId.
		return dbConnection.mDatabase.update(DOCTORS_TABLE_NAME, cv, DT_FIELD_ID + "=" + entryId, null) > 0;
	}
	
	/**
	 * Same pattern as setDoctorImageToDB, keyed on articleCategoryRef. The row must already exist,
	 * usually from insertArticleSectionObj, or the method returns false.
	 */
	public static synchronized boolean setArticleListImageToDB(DataBaseHelper dbConnection, Bitmap pImage, int pArticleListRef) {
		if (dbConnection == null || pImage == null) return false;
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		pImage.compress(Bitmap.CompressFormat.PNG, 50, stream);

		ContentValues cv = new ContentValues();
		cv.put(AL_ARTICLE_CATEGORY_ICON, stream.toByteArray());
		return dbConnection.mDatabase.update(ARTICLE_LIST_TABLE_NAME, cv, AL_ARTICLE_CATEGORY_REF + "=" + pArticleListRef, null) > 0;
	}


/**
	 * Get Doctor Photo Image from Database
	 */
	public static synchronized Bitmap getDoctorPhotoFromDB(DataBaseHelper dbConnection, int entryId) {
		Bitmap bitmap = null;
		// dbConnection must be non-null because it is used without a check. The distinct query
		// selects only the photo column, so the first matching row's blob decides the result.
		Cursor cur = dbConnection.mDatabase.query(true, DOCTORS_TABLE_NAME,	new String[] { DT_ENTRY_PHOTO }, DT_FIELD_ID + " = " + entryId, null, null, null, null, null);

		// Returns null when no row matches or the blob is null. Each branch closes the cursor
		// before the method returns.
		if (cur.moveToFirst()) {
			byte[] image = cur.getBlob(0);
			if (image == null) {		
				cur.close();
				bitmap = null;
			} else {
				// decodeByteArray returns null when the bytes cannot be decoded as an image, so a
				// non-null blob can still produce a null result.
				bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				cur.close();
			}
		} else {
			cur.close();
			bitmap = null;
		}

		return bitmap;
	}

	public static synchronized Bitmap getArticleListPhotoFromDB(DataBaseHelper dbConnection, int pArticleListRef) {
		Bitmap bitmap = null;
		// Mirrors getDoctorPhotoFromDB for the article list icon, keyed on articleCategoryRef.
		// dbConnection must likewise be non-null.
		Cursor cur = dbConnection.mDatabase.query(true, ARTICLE_LIST_TABLE_NAME,	new String[] { AL_ARTICLE_CATEGORY_ICON }, AL_ARTICLE_CATEGORY_REF + " = " + pArticleListRef, null, null, null, null, null);

		if (cur.moveToFirst()) {
			byte[] image = cur.getBlob(0);
			if (image == null) {		
				cur.close();
				bitmap = null;
			} else {
				bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				cur.close();
			}
		} else {
			cur.close();
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Get user profile information from local database
	 * @return - user information
	 */
	public static synchronized UserProfile getUserProfileFromDB(DataBaseHelper dbConnection)
	{
		UserProfile returnUserInfo;
		if(dbConnection == null) 
			return null;

		String queryString = "SELECT * from " +  USER_PROFILE_TABLE_NAME;
		// Null means a missing connection or a failed query, never an empty table.
		if(!dbConnection.execute(queryString)) 
			return null;

		// The profile object is created before any row is read, so an empty table returns a
		// default UserProfile rather than null.
		returnUserInfo = new UserProfile();

		if (dbConnection.first()) {
			// Each row overwrites the same object, so when the table holds several rows the last
			// one read wins.
			do {
				returnUserInfo.userid = dbConnection.getInt(0);
				returnUserInfo.installedID = dbConnection.getString(1);
				returnUserInfo.sessionID   = dbConnection.getString(2);
				returnUserInfo.personName	= dbConnection.getString(3);
				returnUserInfo.userEmail= dbConnection.getString(4);
				returnUserInfo.userPass	= dbConnection.getString(5);
				returnUserInfo.contactNo   = dbConnection.getString(6);
				// A null version is replaced with 1970-01-01 00:00:00, so callers always get a
				// non-null version string.
				if(dbConnection.getString(7) == null) 
					returnUserInfo.doctorVersion = "1970-01-01 00:00:00";
				else
					returnUserInfo.doctorVersion	= dbConnection.getString(7);

				returnUserInfo.lastCategory	= dbConnection.getInt(8);
				returnUserInfo.privacyState	= dbConnection.getInt(9);
				returnUserInfo.appIconExist	= dbConnection.getInt(10);
				returnUserInfo.birthday = dbConnection.getString(11);
				returnUserInfo.height	= dbConnection.getInt(12);
				returnUserInfo.weight	= dbConnection.getInt(13);
				returnUserInfo.lastPollingTime = dbConnection.getString(14);
				returnUserInfo.gender = dbConnection.getInt(15);
			}while (dbConnection.next());
		}

		return returnUserInfo;
	}

	public static synchronized boolean updateLastCategory(DataBaseHelper dbConnection, int pLastCategory)
	{
		if(dbConnection == null) 
			return false;

		String updateString = "UPDATE %s SET %s = %d";
		// There is no WHERE clause, so every profile row gets the new value. The %d format writes
		// the int without quotes.
		updateString = String.format(updateString, USER_PROFILE_TABLE_NAME, UP_LAST_CATEGORY, pLastCategory);
		return dbConnection.execute(updateString);
	}

	public static synchronized boolean updateLastPollingTime(DataBaseHelper dbConnection, String pLastPoolingTime)
	{
		if(dbConnection == null) 
			return false;

		String updateString = "UPDATE %s SET %s = '%s'";
		// There is no WHERE clause, so every profile row is updated. The time is escaped and
		// placed inside quotes as a text value.
		updateString = String.format(updateString, USER_PROFILE_TABLE_NAME, UP_LAST_POLLING_TIME, pLastPoolingTime == null ? null : escapeStirng(pLastPoolingTime));
		return dbConnection.execute(updateString);
	}

	public static synchronized boolean updateDoctorDBVersion(DataBaseHelper dbConnection, String pLatestVersion)
	{
		if(dbConnection == null) 
			return false;

		String updateString = "UPDATE %s SET %s = '%s'";
		// Writes the same column as setDoctorListLastVersion. This method goes on when the version
		// is null, whereas that one returns false first.
		updateString = String.format(updateString, USER_PROFILE_TABLE_NAME, DT_LATESTVERSION, pLatestVersion == null ? null : escapeStirng(pLatestVersion));
		return dbConnection.execute(updateString);
	}

	public static synchronized boolean updateAppIconState(DataBaseHelper dbConnection, int isExist)
	{
		if(dbConnection == null) 
			return false;

		String updateString = "UPDATE %s SET %s = %d";
		// Writes the int straight into appIconState, position 10, for every profile row.
		// getUserProfileFromDB reads it back as appIconExist.
		updateString = String.format(updateString, USER_PROFILE_TABLE_NAME, UP_APPICON_STATE, isExist);
		return dbConnection.execute(updateString);
	}
	/**
	 * Update user information user database
	 * @param pUserInfo - input user profile information
	 * @return - boolean value
	 */
	public static synchronized boolean updateUserProfileFromDB(DataBaseHelper dbConnection, UserProfile pUserInfo)
	{
		if(dbConnection == null) 
			return false;

		// Thirteen assignments: seven quoted text values, the ints as plain %d, and birthday and
		// polling time as bare %s. The bare %s lets those two take either the SQL NULL literal or
		// a value already wrapped in quotes. lastCategory and gender are not set here.
		String updateString = "UPDATE %s SET %s = '%s', %s = '%s', %s = '%s', %s = '%s', " +
		"%s = '%s', %s = '%s', %s = '%s', %s = %d, %s = %d, %s = %s, %s = %d, %s = %d, %s = %s";
		updateString = String.format(updateString, 
									USER_PROFILE_TABLE_NAME, 
									UP_FIELD_INSTALL_ID, escapeStirng(pUserInfo.installedID), 
									UP_FIELD_SESSION_ID, escapeStirng(pUserInfo.sessionID), 
                                    UP_FIELD_PERSON_NAME, escapeStirng(pUserInfo.personName), 
                                    UP_FIELD_USER_EMAIL, escapeStirng(pUserInfo.userEmail), 
                                    UP_FIELD_USER_PASS, escapeStirng(pUserInfo.userPass),
                                    UP_FIELD_CONTACTNO, escapeStirng(pUserInfo.contactNo), 
                                    DT_LATESTVERSION, escapeStirng(pUserInfo.doctorVersion), 
                                    UP_PRIVACY_STATE, pUserInfo.privacyState,
                                    UP_APPICON_STATE, pUserInfo.appIconExist,
                                    UP_BIRHDAY, pUserInfo.birthday == null ? "NULL" : "'" + escapeStirng(pUserInfo.birthday) + "'",
									UP_HEIGHT, pUserInfo.height,
                                    UP_WEIGHT, pUserInfo.weight,
									UP_LAST_POLLING_TIME, pUserInfo.lastPollingTime == null ? "NULL" : "'" + escapeStirng(pUserInfo.lastPollingTime) + "'");

		boolean execute	= dbConnection.execute(updateString);

		// The gender is bound by ContentValues, not formatted into the SQL text.
		ContentValues cv = new ContentValues();
		cv.put(UP_GENDER, pUserInfo.gender);
		// The update has a null where clause, so it covers every row. Its row count is ignored, so
		// the method's result reflects only the first UPDATE.
		dbConnection.mDatabase.update(USER_PROFILE_TABLE_NAME, cv, null, null);

		return execute;
	}

    public static synchronized boolean updateDoctor(DataBaseHelper dbConnection, ChangeListObject pDoctorObj){
        if(dbConnection == null)
            return false;

        // Rewrites twelve columns of the rows whose entryId matches, including entryId itself, set
        // to the same value. The photo blob is left alone, so a stored image survives the update.
        String updateQuery	= "UPDATE %s SET %s = %d, %s = '%s', %s = '%s', %s = '%s', %s = '%s', " +
                                                "%s = '%s', %s = %d, %s = '%s', %s = '%s', %s = '%s', %s = '%s', %s = '%s' WHERE %s = %d";
        updateQuery 		= String.format(updateQuery,
            								DOCTORS_TABLE_NAME,
            								DT_FIELD_ID,				pDoctorObj.entryID,
                                            DT_ENTRY_CATEGORY, escapeStirng(pDoctorObj.entryCategory),
                                            DT_ENTRY_NAME, escapeStirng(pDoctorObj.entryName),
                                            DT_ENTRY_TITLE, escapeStirng(pDoctorObj.entryTitle),
                                            DT_ENTRY_PHOTO_URL, escapeStirng(pDoctorObj.entryPhotoURL),
                                            DT_ENTRY_BLURB, escapeStirng(pDoctorObj.entryBlurb),
                                            DT_ENTRY_GRADYEAR,			pDoctorObj.entryGradYear,
                                            DT_ENTRY_AFFILIATIONS, escapeStirng(pDoctorObj.entryAffiliations),
                                            DT_ENTRY_ACADEMIC, escapeStirng(pDoctorObj.entryAcademic),
                                            DT_ENTRY_EXPERTISE, escapeStirng(pDoctorObj.entryExpertise),
                                            DT_ENTRY_CLINIC, escapeStirng(pDoctorObj.entryClinic),
                                            DT_ENTRY_QUALIFICATION, escapeStirng(pDoctorObj.entryQualification),
                                            DT_FIELD_ID,				pDoctorObj.entryID);
        // Every string field of pDoctorObj is passed to escapeStirng without a null check, so all
        // of them must be non-null.
        return dbConnection.execute(updateQuery);
    }

    public static synchronized boolean setPrivacyState(DataBaseHelper dbConnection, int isVisible){
        if(dbConnection == null)
            return false;
        // Updates privacyState in every profile row. getUserProfileFromDB reads it back at
        // position 9.
        String updateQuery	= String.format("UPDATE %s SET %s = %d", USER_PROFILE_TABLE_NAME, UP_PRIVACY_STATE, isVisible);
        return dbConnection.execute(updateQuery);
    }

    /**
     * Sets the read status and the report flag (1: read offline, not reported yet) of the thread rows with this ref.
     */
    public static boolean setThreadStateToMessages(DataBaseHelper dbConnection, int threadRef, int threadState, int reportState){
        if(dbConnection == null)
            return false;
        // Writes to tbl_ThreadList, not tbl_Message, and sets both readStatus and reportFlag in
        // one statement. Unlike most methods here it is not synchronized.
        String updateQuery	= String.format("UPDATE %s SET %s = %d, %s = %d where %s = %d", THREAD_LIST_TABLE_NAME, TL_READ_STATUS, threadState, TL_REPORT_FLAG, reportState, TL_THREAD_REF, threadRef);
        return dbConnection.execute(updateQuery);
    }

    public static boolean setMessageStateWithReportState(DataBaseHelper dbConnection, int threadRef, int readState, int unreadSate){
        if(dbConnection == null)
            return false;

        // Moves the thread's messages from one read state to another. For example, threadRef 7,
        // readState 1 and unreadSate 0 set readStatus to 1 only on thread 7 messages whose status
        // is currently 0.
        String updateQuery	= String.format("UPDATE %s SET %s = %d where %s = %d and %s = %d ", MESSAGE_LIST_TABLE_NAME, ML_READ_STATUS, readState, ML_THREAD_REF, threadRef, ML_READ_STATUS, unreadSate);
        return dbConnection.execute(updateQuery);
    }

    public static synchronized boolean insertDoctor(DataBaseHelper dbConnection, ChangeListObject pDoctorObj){
        if(dbConnection == null)
            return false;

        // Inserts twelve columns and leaves the photo blob null until setDoctorImageToDB fills it.
        // It does not check for an existing entryId; existDoctor answers that.
        String insertQuery	= "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) values (%d, '%s', '%s', '%s', '%s', '%s', %d, '%s', '%s', '%s', '%s', '%s')";
        insertQuery 		= String.format(insertQuery,
            								DOCTORS_TABLE_NAME,
            									DT_FIELD_ID,
                                                DT_ENTRY_CATEGORY,
                                                DT_ENTRY_NAME,
                                                DT_ENTRY_TITLE,
                                                DT_ENTRY_PHOTO_URL,
                                                DT_ENTRY_BLURB,
                                                DT_ENTRY_GRADYEAR,
                                                DT_ENTRY_AFFILIATIONS,
                                                DT_ENTRY_ACADEMIC,
                                                DT_ENTRY_EXPERTISE,
                                                DT_ENTRY_CLINIC,
                                                DT_ENTRY_QUALIFICATION,
		
                									pDoctorObj.entryID,
                                                    escapeStirng(pDoctorObj.entryCategory),
                    								escapeStirng(pDoctorObj.entryName),
                                                    escapeStirng(pDoctorObj.entryTitle),
                                                    escapeStirng(pDoctorObj.entryPhotoURL),
                                                    escapeStirng(pDoctorObj.entryBlurb),
                                                    pDoctorObj.entryGradYear,
                    								escapeStirng(pDoctorObj.entryAffiliations),
                                                    escapeStirng(pDoctorObj.entryAcademic),
                                                    escapeStirng(pDoctorObj.entryExpertise),
                                                    escapeStirng(pDoctorObj.entryClinic),
                                                    escapeStirng(pDoctorObj.entryQualification));

        return dbConnection.execute(insertQuery);
    }

    public static synchronized ArrayList<CategoryObject> getCategory(DataBaseHelper dbConnection) {
        if(dbConnection == null)
            return null;
        // The sort is on the text column categoryValue, so names come back in text order. Readers
        // take the id at position 1 and the name at position 2.
        String qeuryString = "SELECT * from " + CATEGORY_TABLE_NAME + " order by categoryValue asc";
        if(!dbConnection.execute(qeuryString))
            return null;

        ArrayList<CategoryObject> resultCategoryList = new ArrayList<CategoryObject>();
        if (dbConnection.first()) {
            do{
                CategoryObject categoryObj = new CategoryObject();

                categoryObj.categoryId = dbConnection.getInt(1);
                categoryObj.categoryName = dbConnection.getString(2);
                resultCategoryList.add(categoryObj);
            }while (dbConnection.next());
        }
        return resultCategoryList;
    }

    public static synchronized ArrayList<HealthCategoryObject> getHealthTipCategory(DataBaseHelper dbConnection) {
        if(dbConnection == null)
            return null;
        // There is no ORDER BY, so rows come back in whatever order the database returns them.
        String qeuryString = "SELECT * from " + HEALTH_TIP_CATEGORY_TABLE_NAME;
        if(!dbConnection.execute(qeuryString))
            return null;

        ArrayList<HealthCategoryObject> resultHealthTipCategoryList = new ArrayList<HealthCategoryObject>();
        if (dbConnection.first()) {
            do{
                HealthCategoryObject healthTipCategoryObj = new HealthCategoryObject();

                healthTipCategoryObj.tipCategoryId = dbConnection.getInt(1);
                healthTipCategoryObj.tipCategoryName = dbConnection.getString(2);
                resultHealthTipCategoryList.add(healthTipCategoryObj);
            }while (dbConnection.next());
        }
        return resultHealthTipCategoryList;
    }

    public static ArrayList<Integer> getThreadStateList(DataBaseHelper dbConnection, int status){
        if(dbConnection == null)
            return null;

        String query_format = "SELECT %s FROM %s WHERE %s = %d";
        // Returns the threadRef of every thread in the given read state. An empty list means no
        // match; null means a missing connection or a failed query.
        String qeuryString = String.format(query_format,  TL_THREAD_REF, THREAD_LIST_TABLE_NAME, TL_READ_STATUS, status);

        if(!dbConnection.execute(qeuryString))
            return null;

        ArrayList<Integer> resultArray = new ArrayList<Integer>();

        if (dbConnection.first()) {
            do{
                int threadRef = dbConnection.getInt(0);
                resultArray.add(threadRef);
            }while (dbConnection.next());
        }

        return resultArray;
    }

    public static ArrayList<Integer> getThreadStateListWithReportState(DataBaseHelper dbConnection, int status, int reportState){
        if(dbConnection == null)
            return null;

        String query_format;
        String qeuryString;

        // A reportState below 2 also filters on reportFlag. A value of 2 or more ignores the flag.
        // For example, status 1 with reportState 0 returns read threads not yet reported, while
        // reportState 2 returns all read threads.
        if(reportState < 2){
            query_format 	= "SELECT %s FROM %s WHERE %s = %d and %s = %d";
            qeuryString 		= String.format(query_format,  TL_THREAD_REF, THREAD_LIST_TABLE_NAME, TL_READ_STATUS, status, TL_REPORT_FLAG, reportState);
        }
        else{
            query_format 	= "SELECT %s FROM %s WHERE %s = %d";
            qeuryString 		= String.format(query_format,  TL_THREAD_REF, THREAD_LIST_TABLE_NAME, TL_READ_STATUS, status);
        }

        if(!dbConnection.execute(qeuryString))
            return null;

        ArrayList<Integer> resultArray = new ArrayList<Integer>();
        if (dbConnection.first()) {
            do{
                int threadRef = dbConnection.getInt(0);
                resultArray.add(threadRef);
            }while (dbConnection.next());
        }
        return resultArray;
    }

    public static synchronized int getReportThreadCount(DataBaseHelper dbConnection, int status, int reportState){
        if(dbConnection == null)
            return 0;

        String query_format 	= "SELECT count(*) FROM %s WHERE %s = %d and %s = %d";
        // Returns 0 for a missing connection, a failed query or no matching rows alike, so callers
        // cannot tell these apart.
        String qeuryString 		= String.format(query_format, THREAD_LIST_TABLE_NAME, TL_READ_STATUS, status, TL_REPORT_FLAG, reportState);

        if(!dbConnection.execute(qeuryString))
            return 0;

        int resultThreadCount = 0;

        if (dbConnection.first()) {
            resultThreadCount = dbConnection.getInt(0);
        }
        return resultThreadCount;
    }

	public static synchronized ChangeListObject getDoctorInfo(DataBaseHelper dbConnection)
	{
		if(dbConnection == null)
			return null;
		// There is no WHERE clause, so this returns the first row the database yields. An empty
		// table gives null.
		String qeuryString = "SELECT * from " + DOCTORS_TABLE_NAME;
		
		if(!dbConnection.execute(qeuryString))
			return null;
		
		ChangeListObject resultDoctor = new ChangeListObject();
		if (dbConnection.first()) {
            resultDoctor.entryID 					= dbConnection.getInt(1);
            resultDoctor.entryCategory				= dbConnection.getString(2);
            resultDoctor.entryName 					= dbConnection.getString(3);
            resultDoctor.entryTitle 				= dbConnection.getString(4);
            resultDoctor.entryPhotoURL  			= dbConnection.getString(5);
            resultDoctor.entryBlurb			 		= dbConnection.getString(6);
			resultDoctor.entryGradYear  			= dbConnection.getInt(7);
            resultDoctor.entryAffiliations 			= dbConnection.getString(8);
            resultDoctor.entryAcademic 				= dbConnection.getString(9);
            resultDoctor.entryExpertise  			= dbConnection.getString(10);
            resultDoctor.entryClinic 				= dbConnection.getString(11);
            resultDoctor.entryQualification 		= dbConnection.getString(12);
		}
		else
			resultDoctor = null;

		return resultDoctor;
	}

	public static synchronized ChangeListObject getDoctorInfo(DataBaseHelper dbConnection, int entryId)
	{
		if(dbConnection == null)
			return null;
        String entryFormat = "SELECT * FROM %s WHERE %s = %d";
        // Unlike the overload without an id, an unmatched id returns an empty ChangeListObject
        // rather than null.
        String qeuryString = String.format(entryFormat, DOCTORS_TABLE_NAME, DT_FIELD_ID, entryId);

        if(!dbConnection.execute(qeuryString))
			return null;

		ChangeListObject resultDoctor = new ChangeListObject();
		if (dbConnection.first()) {
            resultDoctor.entryID 					= dbConnection.getInt(1);
            resultDoctor.entryCategory				= dbConnection.getString(2);
            resultDoctor.entryName 					= dbConnection.getString(3);
            resultDoctor.entryTitle 				= dbConnection.getString(4);
            resultDoctor.entryPhotoURL  			= dbConnection.getString(5);
            resultDoctor.entryBlurb			 		= dbConnection.getString(6);
			resultDoctor.entryGradYear  			= dbConnection.getInt(7);
            resultDoctor.entryAffiliations 			= dbConnection.getString(8);
            resultDoctor.entryAcademic 				= dbConnection.getString(9);
            resultDoctor.entryExpertise  			= dbConnection.getString(10);
            resultDoctor.entryClinic 				= dbConnection.getString(11);
            resultDoctor.entryQualification 		= dbConnection.getString(12);
		}

		return resultDoctor;
	}

    public static synchronized ChangeListObject getDoctorInfoWithCategory(DataBaseHelper dbConnection, int category) {
        if(dbConnection == null)
            return null;

        String fieldName = "entryCategory";
        // Four LIKE patterns match a category id inside the comma list. %% in the format becomes
        // the SQL wildcard %. For category 5 they match 5, 3,5, 3,5,8 and 5,8, but not 15 or 15,3.
        String queryFormat 	= "SELECT count(*) FROM %s WHERE %s LIKE '%d' OR %s LIKE '%%,%d' OR %s LIKE '%%,%d,%%' OR %s LIKE '%d,%%'";
        String queryString     = String.format(queryFormat,DOCTORS_TABLE_NAME, fieldName, category, fieldName, category, fieldName, category, fieldName, category);
        if(!dbConnection.execute(queryString))
            return null;

        int resultCount = 0;

        if (dbConnection.first()){
            resultCount	= dbConnection.getInt(0);
        }

        // The code uses the GetRandom result as a zero-based row position among the resultCount
        // matching doctors. The count and the rows come from two separate queries.
        NoRepeatRandom randomObject = new NoRepeatRandom(0, resultCount - 1);
        int randomIndex = randomObject.GetRandom();

        queryFormat		= "SELECT * FROM %s WHERE %s LIKE '%d' OR %s LIKE '%%,%d' OR %s LIKE '%%,%d,%%' OR %s LIKE '%d,%%'";
        queryString 		= String.format(queryFormat, DOCTORS_TABLE_NAME, fieldName, category, fieldName, category, fieldName, category, fieldName, category);
        if(!dbConnection.execute(queryString))
            return null;

        ChangeListObject resultDoctor = new ChangeListObject();

        int index = 0;
        if (dbConnection.first()) {
            do {
                // Walks rows until the counter reaches the chosen position, copies that row and
                // stops. If no row reaches that position, the returned object stays empty.
                if (index == randomIndex) {
                    resultDoctor.entryID = dbConnection.getInt(1);
                    resultDoctor.entryCategory = dbConnection.getString(2);
                    resultDoctor.entryName = dbConnection.getString(3);
                    resultDoctor.entryTitle = dbConnection.getString(4);
                    resultDoctor.entryPhotoURL = dbConnection.getString(5);
                    resultDoctor.entryBlurb = dbConnection.getString(6);
                    resultDoctor.entryGradYear = dbConnection.getInt(7);
                    resultDoctor.entryAffiliations = dbConnection.getString(8);
                    resultDoctor.entryAcademic = dbConnection.getString(9);
                    resultDoctor.entryExpertise = dbConnection.getString(10);
                    resultDoctor.entryClinic = dbConnection.getString(11);
                    resultDoctor.entryQualification = dbConnection.getString(12);
                    break;
                }
                index++;
            }while (dbConnection.next() && index <= randomIndex);
        }
        return resultDoctor;
    }

    public static synchronized ArrayList<ChangeListObject> getDoctorArrayWithCategory(DataBaseHelper dbConnection, int category) {
        if(dbConnection == null)
            return null;

        String fieldName = "entryCategory";
        String queryFormat;
        String queryString; 
        
        // -1 means no category filter, so every doctor is counted and returned.
        if(category == -1){
        	queryFormat 	= "SELECT count(*) FROM %s";
        	queryString 	= String.format(queryFormat, DOCTORS_TABLE_NAME);
        }
        else{
        	queryFormat 	= "SELECT count(*) FROM %s WHERE %s LIKE '%d' OR %s LIKE '%%,%d' OR %s LIKE '%%,%d,%%' OR %s LIKE '%d,%%'";
        	queryString     = String.format(queryFormat,DOCTORS_TABLE_NAME, fieldName, category, fieldName, category, fieldName, category, fieldName, category);
        }
        
        if(!dbConnection.execute(queryString))
            return null;

        int resultCount = 0;

        if (dbConnection.first()){
            resultCount	= dbConnection.getInt(0);
        }
        
        // No matching doctors returns null rather than an empty list, and callers must check for
        // that.
        if(resultCount == 0)
        	return null;

        if(category == -1){
        	queryFormat		= "SELECT * FROM %s";
        	queryString 	= String.format(queryFormat, DOCTORS_TABLE_NAME);
        }
        else{
        	queryFormat		= "SELECT * FROM %s WHERE %s LIKE '%d' OR %s LIKE '%%,%d' OR %s LIKE '%%,%d,%%' OR %s LIKE '%d,%%'";
        	queryString 	= String.format(queryFormat, DOCTORS_TABLE_NAME, fieldName, category, fieldName, category, fieldName, category, fieldName, category);
        }

        if(!dbConnection.execute(queryString))
            return null;

        ArrayList<ChangeListObject> tmpResultDoctorArray = new ArrayList<ChangeListObject>();

        if (dbConnection.first()) {
        	do {
        		ChangeListObject newDoctor = new ChangeListObject();

        		newDoctor.entryID = dbConnection.getInt(1);
        		newDoctor.entryCategory = dbConnection.getString(2);
        		newDoctor.entryName = dbConnection.getString(3);
        		newDoctor.entryTitle = dbConnection.getString(4);
        		newDoctor.entryPhotoURL = dbConnection.getString(5);
        		newDoctor.entryBlurb = dbConnection.getString(6);
        		newDoctor.entryGradYear = dbConnection.getInt(7);
        		newDoctor.entryAffiliations = dbConnection.getString(8);
        		newDoctor.entryAcademic = dbConnection.getString(9);
        		newDoctor.entryExpertise = dbConnection.getString(10);
        		newDoctor.entryClinic = dbConnection.getString(11);
        		newDoctor.entryQualification = dbConnection.getString(12);

        		tmpResultDoctorArray.add(newDoctor);
        	} while (dbConnection.next());
        }
        else
        	return null;

        return tmpResultDoctorArray;
    }

    public static synchronized boolean insertThread(DataBaseHelper dbConnection, ThreadObject tmpThreadObj) {
        if (dbConnection == null) return false;

        // Inserts six columns, and the autoincrement threadIndex is assigned by the database. The
        // title must be non-null because it goes through escapeStirng unchecked.
        String insertQuery 	= "INSERT INTO %s (%s, %s, %s, %s, %s, %s) values (%d, %d, %d, '%s', %d, %d)";
        insertQuery			= String.format(insertQuery,
            									THREAD_LIST_TABLE_NAME,
            									TL_THREAD_REF,		TL_READ_STATUS,			TL_CATEGORY,
            									TL_TITLE,			TL_FOLLOW_UP_ALLOWANCE, TL_REPORT_FLAG,
            									
            									tmpThreadObj.threadRef, tmpThreadObj.readStatus, tmpThreadObj.category,
            									escapeStirng(tmpThreadObj.title),
                                                tmpThreadObj.followUpAllowance,
                                                tmpThreadObj.reportState);
        return dbConnection.execute(insertQuery);
    }

    public static synchronized boolean insertArticleSectionObj(DataBaseHelper dbConnection, ArticleListObject pArticleListObj) {
        if (dbConnection == null || pArticleListObj == null)
            return false;

        // Leaves the icon blob empty, for setArticleListImageToDB to fill later by the same
        // articleCategoryRef. The text must be non-null because it goes through escapeStirng
        // unchecked.
        String insertQuery 	= "INSERT INTO %s (%s, %s, %s, %s) values (%d, '%s', '%s', '%s')";
        insertQuery			= String.format(insertQuery,
            									ARTICLE_LIST_TABLE_NAME,
                                                AL_ARTICLE_CATEGORY_REF,
                                                AL_ARTICLE_CATEGORY_ICON_URL,
                                                AL_ARTICLE_CATEGORY_COLOUR,
                                                AL_ARTICLECATEGORYTEXT,

                                                pArticleListObj.articleCategoryRef,
                                                pArticleListObj.articleCategoryIconURL == null ? null : escapeStirng(pArticleListObj.articleCategoryIconURL),
                                                pArticleListObj.articleCategoryColour == null ? null : escapeStirng(pArticleListObj.articleCategoryColour),
                                                escapeStirng(pArticleListObj.articleCategoryText));

        return dbConnection.execute(insertQuery);
    }

    public static synchronized ArrayList<ArticleListObject> loadArticleCategoryList(DataBaseHelper dbConnection){
        if(dbConnection == null)
            return null;

        // Readers take positions 1 to 4, ref, icon URL, colour and text, and never load the icon
        // blob.
        String queryString	= "SELECT * FROM %s";
        queryString 		= String.format(queryString, ARTICLE_LIST_TABLE_NAME);

        if(!dbConnection.execute(queryString))
            return null;

        ArrayList<ArticleListObject> resultArray = new ArrayList<ArticleListObject>();
        if (dbConnection.first()) {
            do {
                ArticleListObject tmpArticleCategoryObj = new ArticleListObject();
                tmpArticleCategoryObj.articleCategoryRef 		= dbConnection.getInt(1);
                tmpArticleCategoryObj.articleCategoryIconURL 	= dbConnection.getString(2);
                tmpArticleCategoryObj.articleCategoryColour 	= dbConnection.getString(3);
                tmpArticleCategoryObj.articleCategoryText 		= dbConnection.getString(4);
                resultArray.add(tmpArticleCategoryObj);
            } while (dbConnection.next());
        }
        return resultArray;
    }

    public static synchronized boolean existThread(DataBaseHelper dbConnection, int pThreadRef){
        if(dbConnection == null) 
            return false;

        String selectQuery	= String.format("select count(*) from %s where %s = %d", THREAD_LIST_TABLE_NAME, TL_THREAD_REF, pThreadRef);

        if(!dbConnection.execute(selectQuery))
            return false;

        // count(*) always yields one row, so this returns false only when the count is zero or the
        // query failed.
        if (dbConnection.first() && dbConnection.getInt(0) < 1)
            return false;
        return true;
    }

    public static synchronized boolean existDoctor(DataBaseHelper dbConnection, int pDoctorId){
        if(dbConnection == null) 
            return false;

        String selectQuery	= String.format("select count(*) from %s where %s = %d", DOCTORS_TABLE_NAME, DT_FIELD_ID, pDoctorId);

        if(!dbConnection.execute(selectQuery))
            return false;

        if (dbConnection.first() && dbConnection.getInt(0) < 1)
            return false;
        return true;
    }

    public static synchronized boolean existMessage(DataBaseHelper dbConnection, MessageObject tmpMsgObj){
        if (dbConnection == null || tmpMsgObj == null)
            return false;

        // A message counts as present only when both its threadRef and its messageRef match an
        // existing row.
        String selectQuery	= String.format("select count(*) from %s where %s = %d and %s = %d", MESSAGE_LIST_TABLE_NAME, ML_THREAD_REF, tmpMsgObj.threadRef,  ML_MESSAGE_REF, tmpMsgObj.messageRef);
        if(!dbConnection.execute(selectQuery))
            return false;

        if (dbConnection.first() && dbConnection.getInt(0) < 1)
            return false;
        return true;

    }

    public static synchronized int existArticleSelectionObj(DataBaseHelper dbConnection, ArticleListObject tmpArticleListObj) {
        if (dbConnection == null || tmpArticleListObj == null)
            return 0;

        String selectQuery = String.format("select * from %s where %s = %d", ARTICLE_LIST_TABLE_NAME,
                AL_ARTICLE_CATEGORY_REF, tmpArticleListObj.articleCategoryRef);

        if (!dbConnection.execute(selectQuery))
            return 0;

        // Returns 0 when no row has this ref or the query failed.
        if (!dbConnection.first())
                return 0;
        else{
            String iconUrl = dbConnection.getString(2);
            String caText = dbConnection.getString(4);

            // Returns 1 when the stored row exists but its icon URL or text is empty or differs
            // from the given object, and 2 only on an exact match of both. For example, a stored
            // URL equal to the new one but with changed text gives 1.
            if(iconUrl == null || iconUrl.length() < 1 ||
                    caText == null || caText.length() < 1)
                return 1;
            else{
                if(iconUrl.equals(tmpArticleListObj.articleCategoryIconURL)
                        && caText.equals(tmpArticleListObj.articleCategoryText))
                    return 2;
                else
                    return 1;
            }
        }
    }

    /**
     * Unlike existThread, a missing connection or a failed query reports true here, so a failure
     * reads as the thread already existing.
     */
    public static synchronized boolean isExistThread(DataBaseHelper dbConnection, int threadRef){
        if(dbConnection == null)
            return true;

        String query = String.format("SELECT count(*) FROM %s WHERE %s=%d", THREAD_LIST_TABLE_NAME, TL_THREAD_REF, threadRef);
        if(!dbConnection.execute(query))
            return true;

        if (dbConnection.first()) {
            int count	= dbConnection.getInt(0);
            if(count < 1)
                return false;
        }
        return true;
    }

    public static synchronized boolean insertMessage(DataBaseHelper dbConnection, MessageObject tmpMsgObj){
        if(dbConnection == null) 
            return false;

        // Inserts nine columns. The timestamp, sender title, avatar URL and body fall back to an
        // empty string when null.
        String insertQuery 	= "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s) values (%d, %d, %d, '%s', '%s', '%s', %d, '%s', '%s')";
        insertQuery			= String.format(insertQuery,
            										MESSAGE_LIST_TABLE_NAME,
        										ML_THREAD_REF,
                                                ML_MESSAGE_REF,
                                                ML_READ_STATUS,
                                                ML_MESSAGE_TIME_STAMP,
                                                ML_SENDER_NAME,
                                                ML_SENDER_TITLE,
                                                ML_DOCTOR_ID,
                                                ML_AVATAR_URL,
                                                ML_MESSAGE_BODY,

                                                tmpMsgObj.threadRef,
                                                tmpMsgObj.messageRef,
												tmpMsgObj.readStatus,
                                                tmpMsgObj.messageTimeStamp == null ? "" : escapeStirng(tmpMsgObj.messageTimeStamp),
                                                tmpMsgObj.senderName == null ? null : escapeStirng(tmpMsgObj.senderName),
                                                tmpMsgObj.senderTitle == null ? "" : escapeStirng(tmpMsgObj.senderTitle),
												tmpMsgObj.doctorID,
                                                tmpMsgObj.avatarURL == null ? "" : escapeStirng(tmpMsgObj.avatarURL),
                                                tmpMsgObj.messageBody == null ? "" : escapeStirng(tmpMsgObj.messageBody));

        return dbConnection.execute(insertQuery);
    }

    public static synchronized boolean insertReadMessageId(DataBaseHelper dbConnection, int pMsgRef){
        if(dbConnection == null)
            return false;

		boolean insertFlag = false;

		// Counts rows first and inserts only when the ref is absent, so each message ref is stored
		// at most once. If the ref is already present, the method still returns true.
		String queryFormat = "select count(*) from %s where %s = %d";
		String insertQuery	= String.format(queryFormat, REPORT_MESSAGE_TABLE_NAME, RM_MESSAGE_ID, pMsgRef);
		if(!dbConnection.execute(insertQuery))
			return false;
		if (dbConnection.first() && dbConnection.getInt(0) < 1)
			insertFlag = true;

		if(insertFlag){
			queryFormat 	= "INSERT INTO %s (%s) values (%d)";
			insertQuery		= String.format(queryFormat, REPORT_MESSAGE_TABLE_NAME, RM_MESSAGE_ID, pMsgRef);

			boolean result = dbConnection.execute(insertQuery);
			if(!result)
				return false;
		}
        return true;
    }

    public static synchronized ArrayList<Integer> getReportMsgArray(DataBaseHelper dbConnection){
        if(dbConnection == null)
            return null;

        // Returns every recorded ref, possibly an empty list. deleteAllReportMsgData clears them
        // afterwards.
        String query = String.format("SELECT %s from %s", RM_MESSAGE_ID, REPORT_MESSAGE_TABLE_NAME);

        if(!dbConnection.execute(query))
            return null;

        ArrayList<Integer> resultArray = new ArrayList<Integer>();

        if (dbConnection.first()) {
            do{
                resultArray.add(dbConnection.getInt(0));
            }while (dbConnection.next());
        }
        return resultArray;
    }

    public static synchronized boolean deleteAllReportMsgData(DataBaseHelper dbConnection){
        if(dbConnection == null)
            return false;

        // Deletes every row, with no filter, from the report message table only.
        String queryFormat = "DELETE FROM %s";
        String query = String.format(queryFormat, REPORT_MESSAGE_TABLE_NAME);

        return dbConnection.execute(query);
    }

    public static synchronized boolean deleteDoctor(DataBaseHelper dbConnection, ChangeListObject pDoctorObj){
        if(dbConnection == null)
            return false;

        String queryFormat = "DELETE FROM  %s WHERE %s=%d";
        // Only entryID is read from pDoctorObj, which must be non-null. All rows with that entryId
        // are removed.
        String query = String.format(queryFormat, DOCTORS_TABLE_NAME, DT_FIELD_ID, pDoctorObj.entryID);

        return dbConnection.execute(query);
    }

    public static synchronized boolean deleteReadThread(DataBaseHelper dbConnection, int threadState){
        if(dbConnection == null)
            return false;

        String queryFormat = "DELETE FROM  %s WHERE %s=%d";
        // Deletes every thread row in the given read state. Messages in tbl_Message are not
        // touched.
        String query = String.format(queryFormat, THREAD_LIST_TABLE_NAME, TL_READ_STATUS, threadState);

        return dbConnection.execute(query);
    }

    public static synchronized boolean updateThreadReportState(DataBaseHelper dbConnection, int reportState, int mesateState){
        if(dbConnection == null)
            return false;

        String queryFormat = "UPDATE %s SET %s = %d WHERE %s = %d";
        // Sets reportFlag on every thread whose readStatus equals mesateState, not on one thread.
        String query = String.format(queryFormat, THREAD_LIST_TABLE_NAME, TL_REPORT_FLAG, reportState, TL_READ_STATUS, mesateState);

        return dbConnection.execute(query);
    }

    public static synchronized boolean updateThreadReadState(DataBaseHelper dbConnection, int pThreadRef, int pReadState){
        if(dbConnection == null)
            return false;

        String queryFormat = "UPDATE %s SET %s = %d WHERE %s = %d";
        // Updates only the threads whose threadRef matches. When none match, the method still
        // reports success because execute succeeded.
        String query = String.format(queryFormat, THREAD_LIST_TABLE_NAME, TL_READ_STATUS, pReadState, TL_THREAD_REF, pThreadRef);

        return dbConnection.execute(query);
    }
    
    public static synchronized boolean updateThreadFollowNumber(DataBaseHelper dbConnection, int pThreadRef, int pFollowNumber){
        if(dbConnection == null)
            return false;

        String queryFormat = "UPDATE %s SET %s = %d WHERE %s = %d";
        // Stores the follow-up allowance that getThreadFollowNumber reads back for the same
        // threadRef.
        String query = String.format(queryFormat, THREAD_LIST_TABLE_NAME, TL_FOLLOW_UP_ALLOWANCE, pFollowNumber, TL_THREAD_REF, pThreadRef);

        return dbConnection.execute(query);
    }

    public static synchronized int getThreadFollowNumber(DataBaseHelper dbConnection, int mThreadRef){
        String selectQuery 	= String.format("SELECT %s FROM %s WHERE %s = %d", TL_FOLLOW_UP_ALLOWANCE, THREAD_LIST_TABLE_NAME, TL_THREAD_REF, mThreadRef);

        if(dbConnection == null)
            return 0;

        if(!dbConnection.execute(selectQuery))
            return 0;

        int resultCount = 0;

        // Returns 0 for a missing connection, a failed query or an unknown thread alike.
        if (dbConnection.first()) {
            resultCount	= dbConnection.getInt(0);
        }
        return resultCount;
    }
    
    public static synchronized boolean deleteArticleListObject(DataBaseHelper dbConnection, int pArticleListRef){
        if(dbConnection == null)
            return false;

        String queryFormat = "DELETE FROM  %s WHERE %s=%d";
        // Removes every article list row with this ref, including its icon blob.
        String query = String.format(queryFormat, ARTICLE_LIST_TABLE_NAME, AL_ARTICLE_CATEGORY_REF, pArticleListRef);

        return dbConnection.execute(query);
    }
    
    public static synchronized boolean insertUserProfileFromDB(DataBaseHelper dbConnection, UserProfile pUserInfo)
	{
		if(dbConnection == null) 
			return false;

		// Inserts thirteen columns. lastCategory and gender are omitted, so they take their
		// default of 0. Birthday and polling time use bare %s so they can hold the NULL literal or
		// a quoted value.
		String insertQuery	= "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) values ('%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, %d, %s, %d, %d, %s)";
        insertQuery 		= String.format(insertQuery,
            								USER_PROFILE_TABLE_NAME,
            									UP_FIELD_INSTALL_ID,
                                                UP_FIELD_SESSION_ID,
                                                UP_FIELD_PERSON_NAME,
                                                UP_FIELD_USER_EMAIL,
                                                UP_FIELD_USER_PASS,
                                                UP_FIELD_CONTACTNO,
                                                DT_LATESTVERSION,
                                                UP_PRIVACY_STATE,
                                                UP_APPICON_STATE,
                                                UP_BIRHDAY,
                                                UP_HEIGHT,
                                                UP_WEIGHT,
                                                UP_LAST_POLLING_TIME,
		
                									escapeStirng(pUserInfo.installedID),
                                                    escapeStirng(pUserInfo.sessionID),
                                                    escapeStirng(pUserInfo.personName),
                                                    escapeStirng(pUserInfo.userEmail),
                                                    escapeStirng(pUserInfo.userPass),
                                                    escapeStirng(pUserInfo.contactNo),
                                                    pUserInfo.doctorVersion == null ? "1970-01-01 00:00:00" : escapeStirng(pUserInfo.doctorVersion),
                                                    pUserInfo.privacyState,
                                                    pUserInfo.appIconExist,
                                                    pUserInfo.birthday == null ? "NULL" : "'" + escapeStirng(pUserInfo.birthday) + "'",
                    								pUserInfo.height,
                                                    pUserInfo.weight,
                    								pUserInfo.lastPollingTime == null ? "NULL" : "'" + escapeStirng(pUserInfo.lastPollingTime) + "'");


		return dbConnection.execute(insertQuery);
	}

	public static synchronized boolean insertCategoryData(DataBaseHelper dbConnection, int pCIndex, String pCName) {
		if (dbConnection == null)
			return false;

		String insertQuery = "INSERT INTO %s (%s, %s) values (%d, '%s')";
		// The name is escaped and quoted. The id is formatted with %d, so it is stored as an
		// integer.
		insertQuery = String.format(insertQuery, CATEGORY_TABLE_NAME,
				CG_CATEGORY_ID, CG_CATEGORY_VALUE, 
				
				pCIndex, pCName == null ? null : escapeStirng(pCName));

		return dbConnection.execute(insertQuery);
	}

    public static synchronized boolean insertHealthTipCategoryData(DataBaseHelper dbConnection, int pCIndex, String pCName) {
        if (dbConnection == null)
            return false;

        String insertQuery = "INSERT INTO %s (%s, %s) values (%d, '%s')";
        // Same shape as insertCategoryData, but writes to the health tip category table.
        insertQuery = String.format(insertQuery, HEALTH_TIP_CATEGORY_TABLE_NAME,
                HT_CATEGORY_ID, HT_CATEGORY_NAME,

                pCIndex, pCName == null ? null : escapeStirng(pCName));

        return dbConnection.execute(insertQuery);
    }

    public static synchronized int getCategoryCount(DataBaseHelper dbConnection) {
        if(dbConnection == null)
            return 0;


        // Returns 0 for a missing connection, a failed query or an empty table alike.
        String selectQuery 	= String.format("select count(*) from %s",
                CATEGORY_TABLE_NAME);

        if(!dbConnection.execute(selectQuery))
            return 0;

        int resultCount = 0;

        if (dbConnection.first()) {
                resultCount	= dbConnection.getInt(0);
        }
        return resultCount;
    }

    public static synchronized int getHealthTipCategoryCount(DataBaseHelper dbConnection) {
        if(dbConnection == null)
            return 0;


        // As with getCategoryCount, 0 does not tell an empty table from a failure.
        String selectQuery 	= String.format("select count(*) from %s",
                HEALTH_TIP_CATEGORY_TABLE_NAME);

        if(!dbConnection.execute(selectQuery))
            return 0;

        int resultCount = 0;

        if (dbConnection.first()) {
            resultCount	= dbConnection.getInt(0);
        }
        return resultCount;
    }

    public static synchronized String getDoctorListLastVersion(DataBaseHelper dbConnection) {
        if(dbConnection == null)
            return null;


        // Reads only the first profile row. Unlike getUserProfileFromDB, it applies no default, so
        // a null column or an empty table gives null.
        String selectQuery 	= String.format("select %s from %s",
                DT_LATESTVERSION,
                USER_PROFILE_TABLE_NAME);

        if(!dbConnection.execute(selectQuery))
            return null;

        String resultVersion = null;

        if (dbConnection.first()) {
                resultVersion	= dbConnection.getString(0);
        }
        return resultVersion;
    }

    public static synchronized ArrayList<MessageObject> getMessageList(DataBaseHelper dbConnection, int pThreadRef){
        if(dbConnection == null)
            return null;

        // Rows come in database order, with no ORDER BY. Readers take positions 1 to 9 and skip
        // the key at 0.
        String qeuryFormat	= "SELECT * FROM %s WHERE %s = %d";
        String query 		= String.format(qeuryFormat, MESSAGE_LIST_TABLE_NAME, ML_THREAD_REF, pThreadRef);

        if(!dbConnection.execute(query))
            return null;
        ArrayList<MessageObject> resultArray	= new ArrayList<MessageObject>();

        if (dbConnection.first()) {
            do{
                MessageObject tmpMsgObj = new MessageObject();
                tmpMsgObj.threadRef		    	= dbConnection.getInt(1);
                tmpMsgObj.messageRef	    	= dbConnection.getInt(2);
                tmpMsgObj.readStatus 		= dbConnection.getInt(3);
                tmpMsgObj.messageTimeStamp	= dbConnection.getString(4);
                tmpMsgObj.senderName		= dbConnection.getString(5);
                tmpMsgObj.senderTitle	= dbConnection.getString(6);
                tmpMsgObj.doctorID			= dbConnection.getInt(7);
                tmpMsgObj.avatarURL   		= dbConnection.getString(8);
                tmpMsgObj.messageBody		= dbConnection.getString(9);

                resultArray.add(tmpMsgObj);
            }while (dbConnection.next());
        }

        return resultArray;
    }
    
    public static synchronized MessageObject getLastMessage(DataBaseHelper dbConnection, int threadRef, boolean checkDoctor) {
        if(dbConnection == null)
            return null;

        String qeuryString;
        // checkDoctor true keeps messages whose sender name is not You, and false keeps only those
        // sent as You. ORDER BY sorts the text timestamp, so the latest comes first only when the
        // stored strings sort in time order as text.
        if(checkDoctor)
            qeuryString = "SELECT * from %s WHERE %s <> '%s' AND %s = %d ORDER BY %s DESC";
        else
            qeuryString = "SELECT * from %s WHERE %s = '%s' AND %s = %d ORDER BY %s DESC";

        qeuryString = String.format(qeuryString, MESSAGE_LIST_TABLE_NAME, ML_SENDER_NAME, "You", 
        		ML_THREAD_REF, threadRef, ML_MESSAGE_TIME_STAMP);
        if(!dbConnection.execute(qeuryString))
            return null;

        // Null means a missing connection, a failed query or no matching message.
        MessageObject resultMsgObj = null;
        if (dbConnection.first()) {
            resultMsgObj = new MessageObject();
            resultMsgObj.threadRef = dbConnection.getInt(1);
            resultMsgObj.messageRef = dbConnection.getInt(2);
            resultMsgObj.readStatus = dbConnection.getInt(3);
            resultMsgObj.messageTimeStamp = dbConnection.getString(4);
            resultMsgObj.senderName = dbConnection.getString(5);
            resultMsgObj.senderTitle = dbConnection.getString(6);
            resultMsgObj.doctorID = dbConnection.getInt(7);
            resultMsgObj.avatarURL = dbConnection.getString(8);
            resultMsgObj.messageBody = dbConnection.getString(9);
        } else
        	resultMsgObj = null;

        return resultMsgObj;
    }
    
    public static synchronized ArrayList<ThreadObject> getThreadList(DataBaseHelper dbConnection) {
        if(dbConnection == null)
            return null;

        // Returns every thread with positions 1 to 6, and an empty list when the table has no
        // rows.
        String qeuryString = "SELECT * from " +  THREAD_LIST_TABLE_NAME;
        if(!dbConnection.execute(qeuryString))
            return null;
        ArrayList<ThreadObject> resultArray	= new ArrayList<ThreadObject>();

        if (dbConnection.first()) {
            do{
                ThreadObject tmpThreadObj = new ThreadObject();
                tmpThreadObj.threadRef = dbConnection.getInt(1);
                tmpThreadObj.readStatus     = dbConnection.getInt(2);
                tmpThreadObj.category   = dbConnection.getInt(3);
                tmpThreadObj.title  = dbConnection.getString(4);
                tmpThreadObj.followUpAllowance  = dbConnection.getInt(5);
                tmpThreadObj.reportState = dbConnection.getInt(6);
                resultArray.add(tmpThreadObj);
            }while (dbConnection.next());
        }
        return resultArray;
    }

    public static synchronized ArrayList<Integer> getNewMessageArray(DataBaseHelper dbConnection, int pThreadRef, int pReadState) {

        if(dbConnection == null)
            return null;

        // Returns the message refs in one thread that have the given read status, for example the
        // unread ones.
        String query = String.format("SELECT %s from %s WHERE %s = %d AND %s = %d", ML_MESSAGE_REF, MESSAGE_LIST_TABLE_NAME, ML_THREAD_REF, pThreadRef, ML_READ_STATUS, pReadState);

        if(!dbConnection.execute(query))
            return null;

        ArrayList<Integer> resultArray = new ArrayList<Integer>();

        if (dbConnection.first()) {
            do{
            	int msgRef = dbConnection.getInt(0);
            	resultArray.add(msgRef);
            }while (dbConnection.next());
        }
        return resultArray;
    }
    
    public static synchronized ArrayList<ThreadObject> getThreadListWithState(DataBaseHelper dbConnection, int pState, int reportState) {
        if(dbConnection == null)
            return null;

        String queryFormat     	= "SELECT * FROM %s WHERE %s = %d AND %s = %d";
        // Both read status and report flag must match. Unlike getThreadStateListWithReportState,
        // no value skips the report filter.
        String query          	= String.format(queryFormat, THREAD_LIST_TABLE_NAME, TL_READ_STATUS, pState, TL_REPORT_FLAG, reportState);
        
        if(!dbConnection.execute(query))
            return null;

        ArrayList<ThreadObject> resultArray	= new ArrayList<ThreadObject>();

        if (dbConnection.first()) {
            do{
                ThreadObject tmpThreadObj = new ThreadObject();
                tmpThreadObj.threadRef = dbConnection.getInt(1);
                tmpThreadObj.readStatus     = dbConnection.getInt(2);
                tmpThreadObj.category   = dbConnection.getInt(3);
                tmpThreadObj.title  = dbConnection.getString(4);
                tmpThreadObj.followUpAllowance  = dbConnection.getInt(5);
                tmpThreadObj.reportState = dbConnection.getInt(6);
                
                resultArray.add(tmpThreadObj);
            }while (dbConnection.next());
        }
        return resultArray;
    }

    public static synchronized boolean setDoctorListLastVersion(DataBaseHelper dbConnection, String doctorDBVersion) {
        // Rejects a null version, unlike updateDoctorDBVersion. The update has no WHERE clause, so
        // it applies to every profile row.
        if (dbConnection == null || doctorDBVersion == null)
            return false;

        String updateQuery	= "UPDATE %s SET %s = '%s'";
        updateQuery			= String.format(updateQuery,
            									USER_PROFILE_TABLE_NAME, DT_LATESTVERSION, escapeStirng(doctorDBVersion) );

        return dbConnection.execute(updateQuery);
    }

}
