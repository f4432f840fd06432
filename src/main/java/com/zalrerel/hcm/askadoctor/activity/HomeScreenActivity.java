/*
 * Runs the app's home screen, which shows a featured-doctor card, an online-doctor counter, a
 * privacy banner and tiles that open the other screens. onCreate builds the views, wires the
 * clicks, starts RetrieveDoctorCountTask with this activity as its first parameter, and fills the
 * doctor card from the local database. Until a doctor is known, a loading panel stands in place of
 * the card. setOnlineDoctorCount shows the online or offline state and then starts the version
 * check, the inbox refresh and the doctor-list fetch. The DoctorListTaskCallback and
 * updateUserInboxCallback methods update the card and the mail icon. The privacy banner's
 * dismissed state lives both in the database and in ConfigManager.userInfo.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.common.CheckNewMessageService;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.common.GetDoctorListTask;
import com.zalrerel.hcm.askadoctor.common.RetrieveDoctorCountTask;
import com.zalrerel.hcm.askadoctor.common.UpdateUserInboxTask;
import com.zalrerel.hcm.askadoctor.data.ChangeListObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreenActivity extends Activity {

	private LinearLayout header_button_layout;
	private ImageView mailButton;
	private LinearLayout ask_doctor_layout;
	private LinearLayout daily_health_tip_layout;
	private LinearLayout knowledge_layout;
	private LinearLayout meet_doctor_layout;
	private LinearLayout loading_doctor_layout;
	private LinearLayout my_profile_layout;
	private LinearLayout send_feedback_layout;
	private ImageView help_ask_button;
	private ImageView profile_icon_imageView;
	private LinearLayout check_inbox_layout;
	private TextView doctor_name_info;
	private TextView doctor_name1_info;
	private TextView doctor_detail1_info;
	private TextView doctor_detail2_info;
	private ImageView doctor_photo_imageview;
	private TextView doctor_online_text;
	private TextView about_app_text;
	private RelativeLayout privacyLayout;
	private ImageView privacyHide;

	/**
	 * Written only by setOnlineDoctorCount, and used there just to format the online-count text.
	 */
	private int mDoctorCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.home_screen_activity);
		// initUI must run before registerClickEvent and loadDoctorInfo, because both dereference
		// the view fields it assigns and would throw a NullPointerException on unset fields.
		initUI();
		registerClickEvent();
		callRetrieveDoctorCount();
		loadDoctorInfo();
		CheckNewMessageService.startCheckNewMessageService(this);
	}

	public void getDoctorList() {
		GetDoctorListTask task = new GetDoctorListTask(this);
		task.execute();
	}

	public void callRetrieveDoctorCount() {
		// The task receives this activity and the integer 0, in that order, in a single list; what
		// each element means is decided inside RetrieveDoctorCountTask.
		ArrayList<Object> pParam = new ArrayList<Object>();
		pParam.add(this);
		pParam.add(0);
		RetrieveDoctorCountTask dcoutTask = new RetrieveDoctorCountTask();
		dcoutTask.execute(pParam);
	}

	/**
	 * Fills the doctor card from the local database over one connection, which is closed at the
	 * end on both branches. When no doctor record exists, the loading panel stays up and the card
	 * stays hidden, and DoctorListTaskCallback can fill it later.
	 */
	public void loadDoctorInfo() {
		DataBaseHelper dbConnection = null;
		dbConnection = DatabaseManager.createConnection(dbConnection);
		ChangeListObject resultDoctorInfo = DatabaseManager.getDoctorInfo(dbConnection);
		if (resultDoctorInfo != null) {
			// The photo is not part of the info query, so it is fetched separately by the record's
			// entryID while the connection is still open; a null photo falls back to the
			// doctor_big drawable below.
			resultDoctorInfo.entryPhoto = DatabaseManager.getDoctorPhotoFromDB(dbConnection, resultDoctorInfo.entryID);
			doctor_name_info.setText(resultDoctorInfo.entryName);
			doctor_name1_info.setText(resultDoctorInfo.entryQualification);
			// Selecting the view is what lets a TextView with marquee ellipsizing scroll, so long
			// qualifications can move across the card.
			doctor_name1_info.setSelected(true);
			doctor_detail1_info.setText(resultDoctorInfo.entryTitle);
			doctor_detail2_info.setText(resultDoctorInfo.entryBlurb);
			if (resultDoctorInfo.entryPhoto != null) {
				doctor_photo_imageview.setImageBitmap(resultDoctorInfo.entryPhoto);
			} else {
				doctor_photo_imageview.setImageResource(R.drawable.doctor_big);
			}
			loading_doctor_layout.setVisibility(View.GONE);
			meet_doctor_layout.setVisibility(View.VISIBLE);
		} else {
			loading_doctor_layout.setVisibility(View.VISIBLE);
			meet_doctor_layout.setVisibility(View.GONE);
		}

		DatabaseManager.disconnectDB(dbConnection);
	}

	public void initUI() {
		header_button_layout = (LinearLayout)findViewById(R.id.header_button_layout);
		mailButton = (ImageView) findViewById(R.id.mail_image);
		ask_doctor_layout = (LinearLayout)findViewById(R.id.ask_doctor_layout);
		daily_health_tip_layout = (LinearLayout)findViewById(R.id.daily_health_tip_layout);
		knowledge_layout = (LinearLayout)findViewById(R.id.knowledge_layout);
		meet_doctor_layout = (LinearLayout)findViewById(R.id.meet_doctor_layout);
		loading_doctor_layout = (LinearLayout)findViewById(R.id.loading_doctor_layout);
		my_profile_layout = (LinearLayout)findViewById(R.id.my_profile_layout);
		send_feedback_layout = (LinearLayout)findViewById(R.id.send_feedback_layout);
		check_inbox_layout = (LinearLayout)findViewById(R.id.check_inbox_layout);
		help_ask_button = (ImageView)findViewById(R.id.help_ask_button);
		profile_icon_imageView = (ImageView)findViewById(R.id.profile_icon_imageView);
		doctor_name_info = (TextView)findViewById(R.id.doctor_name_info);
		doctor_name1_info = (TextView)findViewById(R.id.doctor_name1_info);
		doctor_detail1_info = (TextView)findViewById(R.id.doctor_detail1_info);
		doctor_detail2_info = (TextView)findViewById(R.id.doctor_detail2_info);
		doctor_photo_imageview = (ImageView)findViewById(R.id.doctor_photo_imageview);
		doctor_online_text = (TextView)findViewById(R.id.doctor_online_text);
		about_app_text = (TextView)findViewById(R.id.about_app_text);
		
		// The screen starts in the loading state; loadDoctorInfo or DoctorListTaskCallback
		// switches it to the card once a doctor is available.
		loading_doctor_layout.setVisibility(View.VISIBLE);
		meet_doctor_layout.setVisibility(View.GONE);
		
		privacyLayout = (RelativeLayout) findViewById(R.id.privacy_layout);
		privacyHide = (ImageView) findViewById(R.id.privacy_close_imageview);
		// A privacyState of 1 is the value setPrivacyDisable stores when the banner is dismissed.
		// If userInfo is not loaded, or holds any other value, the banner stays visible.
		if(ConfigManager.userInfo != null){
			if(ConfigManager.userInfo.privacyState == 1)
				privacyLayout.setVisibility(View.GONE);
		}
	}

	public void registerClickEvent() {
		ask_doctor_layout.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeScreenActivity.this, AskDoctorActivity.class));
			}
		});
		daily_health_tip_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeScreenActivity.this, HealthTipsActivity.class));
			}
		});
		my_profile_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeScreenActivity.this, MyHealthProfileActivity.class));
			}
		});
		knowledge_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ArticleSelectorActivity.class);
				// Request code 1013 is matched in onActivityResult, where a result of 1006 leads
				// on to AskDoctorActivity.
				startActivityForResult(i, 1013);
			}
		});
		meet_doctor_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callMeetDoctorActivity();
			}
		});
		help_ask_button.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
			}
		});
		about_app_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				Bundle b = new Bundle();
				b.putInt("PreviousScreen", 0);
				i.putExtra("bundle_key_show_help", b);
				startActivity(i);
			}
		});
		header_button_layout.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Both the header and the inbox tile use request code 1005, which onActivityResult
				// has no case for, so whatever QuestionOverviewActivity returns is dropped.
				startActivityForResult(new Intent(HomeScreenActivity.this, QuestionOverviewActivity.class), 1005);
			}
		});
		check_inbox_layout.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeScreenActivity.this, QuestionOverviewActivity.class);
				startActivityForResult(i, 1005);
			}
		});
		send_feedback_layout.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.feedback_email_address_to)});
				emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[] { getString(R.string.feedback_email_address_cc) });
				// The installation ID is appended to the default subject; if getInstallationID
				// throws, the subject is sent without it.
				try {
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback_default_subject) + ConfigManager.getInstance().getInstallationID());
				} catch (Exception e) {
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback_default_subject));
				}
				// The body is the feedback_default_body format filled with the version code, the
				// installation ID and the installed doctor database version. If any of these
				// throws, no body is set, but the chooser below still opens.
				try {
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(getString(R.string.feedback_default_body), getCurrentVersionCode(), ConfigManager.getInstance().getInstallationID(), ConfigManager.getInstance().getDoctorDBVersionInstalled()));
				} catch (Exception e) {
					
				}
				startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback_dialog_prompt)));

			}
		});
		privacyLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeScreenActivity.this, PrivacyActivity.class));				
			}
		});
		privacyHide.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The banner is hidden only if it is on screen, but the dismissal is persisted in
				// every case.
				if(privacyLayout.isShown())
					privacyLayout.setVisibility(View.GONE);
				setPrivacyDisable();
			}
		});
	}

	/**
	 * Opens the doctor list filtered by the user's last category, or by -1 when there is none. For
	 * example, lastCategory 3 passes 3, while lastCategory 0 or a missing userInfo passes -1. The
	 * fixed extras give a caller of 0, an empty title and question, and Category 1, and the result
	 * comes back under request code 1012.
	 */
	public void callMeetDoctorActivity() {
		Intent i = new Intent(getApplicationContext(), MeetDoctorsActivity.class);
		Bundle b = new Bundle();
		if (ConfigManager.userInfo != null) {
			if (ConfigManager.userInfo.lastCategory == 0) {
				b.putInt("CATEGORY_ID_KEY", -1);
			} else {
				b.putInt("CATEGORY_ID_KEY", ConfigManager.userInfo.lastCategory);
			}
		} else {
			b.putInt("CATEGORY_ID_KEY", -1);
		}
		b.putInt("CALLER_SCREEN_KEY", 0);
		b.putString("Title", "");
		b.putString("Question", "");
		b.putInt("Category", 1);
		i.putExtra("bundle_key_meet_doctor", b);
		startActivityForResult(i, 1012);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cases 1012 and 1013 share one branch, so a result of 1006 from either the doctor list or
		// the article selector opens AskDoctorActivity. Every other request code, 1005 among them,
		// is ignored.
		switch (requestCode) {
		case 1012:
		case 1013:
			if(resultCode == 1006){
				startActivity(new Intent(HomeScreenActivity.this, AskDoctorActivity.class));
			}
			break;
		}
	}
	public void setPrivacyDisable(){
		DataBaseHelper dbConnection = null;
		dbConnection = DatabaseManager.createConnection(dbConnection);
		DatabaseManager.setPrivacyState(dbConnection, 1);
		DatabaseManager.disconnectDB(dbConnection);
		// The database is written first and then the in-memory copy, if loaded, so the check in
		// initUI agrees on the next create.
		if (ConfigManager.userInfo != null)
			ConfigManager.userInfo.privacyState = 1;
	}

	/**
	 * Receives a doctor whose photo is already set, unlike loadDoctorInfo, which reads the photo
	 * itself. A null doctor changes nothing, so the loading panel stays up if no card was ever
	 * filled. This method opens no database connection.
	 */
	public void DoctorListTaskCallback(ChangeListObject pDoctor) {
		if(pDoctor != null){
			loading_doctor_layout.setVisibility(View.GONE);
			meet_doctor_layout.setVisibility(View.VISIBLE);
			doctor_name_info.setText(pDoctor.entryName);
			doctor_name1_info.setText(pDoctor.entryQualification);
			doctor_name1_info.setSelected(true);
			doctor_detail1_info.setText(pDoctor.entryTitle);
			doctor_detail2_info.setText(pDoctor.entryBlurb);
			if (pDoctor.entryPhoto != null) {
				doctor_photo_imageview.setImageBitmap(pDoctor.entryPhoto);
			} else {
				doctor_photo_imageview.setImageResource(R.drawable.doctor_big);
			}
		}
	}

	/**
	 * Reports true when either the mobile or the wifi network is connected or connecting. For
	 * example, wifi connecting with mobile absent gives true. UpdateApplication calls this from
	 * its background thread.
	 */
	public boolean isNetworkEnabled() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Devices without a mobile or wifi radio return no info for that type
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean netMobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
		boolean netwifi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
		if (netMobile || netwifi)
			return true;
		else
			return false;
	}

	/**
	 * Decides online or offline from ConfigManager's stored network state, not from
	 * isNetworkEnabled. When offline and the user has no usable installedID or sessionID (null or
	 * empty), or no userInfo at all, the first-connect dialog appears. Either way, the update
	 * check, the inbox or profile-icon step and the doctor-list fetch then start, so each call
	 * launches a fresh UpdateApplication task.
	 */
	public void setOnlineDoctorCount(int dCount) {
		mDoctorCount = dCount;
		if (ConfigManager.getInstance().getNetworkState()) {
			String tmpDCount = String.format(getString(R.string.doctor_online_format), mDoctorCount);
			doctor_online_text.setText(tmpDCount);
			doctor_online_text.setBackgroundResource(R.drawable.footer_online_background);
		} else {
			doctor_online_text.setText(getString(R.string.offline_string));
			doctor_online_text.setBackgroundResource(R.drawable.footer_offline_background);
			if (ConfigManager.userInfo != null) {
				if ((ConfigManager.userInfo.installedID == null) || 
						(ConfigManager.userInfo.installedID.length() < 1) || 
						(ConfigManager.userInfo.sessionID == null) || 
						(ConfigManager.userInfo.sessionID.length() < 1)) {
					firstConnectMessageBox();
				}
			} else {
				firstConnectMessageBox();
			}
		}
		(new UpdateApplication()).execute();
		// The inbox is refreshed only for a complete health profile; otherwise the profile icon
		// switches to its refresh image.
		if (ConfigManager.getInstance().checkHealthProfileComplete()) {
			(new UpdateUserInboxTask(this)).execute();
		} else {
			profile_icon_imageView.setImageResource(R.drawable.profile_icon_refresh);
		}
		getDoctorList();
	}

	/**
	 * Only the OK button finishes the home screen, after the dialog is dismissed.
	 */
	public void firstConnectMessageBox() {
		AlertDialog.Builder updateDialog = new AlertDialog.Builder(HomeScreenActivity.this);
		updateDialog.setTitle(getString(R.string.sorry_title));
		updateDialog.setMessage(getString(R.string.first_connect_request_msg));
		updateDialog.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				HomeScreenActivity.this.finish();
			}
		});
		updateDialog.show();
	}

	/**
	 * Asks the server for the latest version code and returns the number onPostExecute compares
	 * with the installed one. Offline, it returns the current code, so no dialog appears. A null
	 * reply, a status other than OK, or an IOException or JSONException leaves newVersionCode at
	 * -1, which is below any installed code, so again no dialog appears.
	 */
	public class UpdateApplication extends AsyncTask<Object,Object,Integer> {
		/**
		 * currentVersionCode is set in doInBackground and read in onPostExecute, so it must be
		 * filled before the comparison runs.
		 */
		private int currentVersionCode = 0; 
		/**
		 * -1 means no newer version is known; it stays -1 unless latestVersion is read
		 * successfully.
		 */
		private int newVersionCode = -1;
		
		@Override
		protected Integer doInBackground(Object... params) {
			ReaderManager httpReader = new ReaderManager();
			ArrayList<Object> paramArray = new ArrayList<Object>();
			currentVersionCode = getCurrentVersionCode();
			paramArray.add(ConfigManager.getInstance().getInstallationID());
			paramArray.add(currentVersionCode);
			if (!isNetworkEnabled()) {
				return currentVersionCode;
			}
			JSONObject tmpResult;
			try {
				// The request number 3 and the false flag are passed through to ReaderManager as
				// they stand, and the request parameters are the installation ID and the current
				// version code.
				tmpResult = httpReader.getResponseFromHTTP(3, paramArray, false);
				if (tmpResult != null) {
					if (tmpResult.getString("status").equals("OK")) {
						newVersionCode = tmpResult.getInt("latestVersion");
						if (newVersionCode == -1) {
							return currentVersionCode;
						} 
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return newVersionCode;
		}
		
		@Override
		protected void onPostExecute(Integer pNewVersionCode) {
			// The comparison is strict. For example, with installed version 5, a server value of 7
			// shows the dialog, while 5 or -1 shows nothing.
			if (currentVersionCode < pNewVersionCode) {//New version is available
				AlertDialog.Builder updateDialog = new AlertDialog.Builder(HomeScreenActivity.this);
				updateDialog.setTitle(getString(R.string.update_dlg_title));
				updateDialog.setMessage(getString(R.string.update_dlg_msg));
				updateDialog.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss(); 
						Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pname:com.zalrerel.hcm.askadoctor"));
						HomeScreenActivity.this.startActivity(marketIntent);
					}  
				}); 
				updateDialog.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss(); 
					}
				});
				updateDialog.show();  
			}
		}
	}

	/**
	 * A false flag hides the mail icon and a true flag shows it.
	 */
	public void updateUserInboxCallback(boolean pReadFlag) {
		if (pReadFlag == false) {
			mailButton.setVisibility(View.GONE);
		} else {
			mailButton.setVisibility(View.VISIBLE);
		}
	}

	public int getCurrentVersionCode() {
		PackageManager manager = this.getPackageManager();
		String packageName = this.getPackageName();
		// If the package lookup throws NameNotFoundException, 1 is returned.
		int versionCode = 1;
		try {
		    PackageInfo info = manager.getPackageInfo(packageName, 0);
		    versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException nnfe) {
		    //do nothing
		}
		return versionCode;
	}
	
	@Override
	public void onBackPressed() {
		// Back finishes the home screen directly instead of using the default handling.
		finish();
	}


}
