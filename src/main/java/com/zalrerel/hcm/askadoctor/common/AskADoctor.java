/*
 * Launch screen that makes sure the local database and the shared ConfigManager exist, then opens
 * either the home screen or the question overview and finishes itself. If the database file is
 * missing, it shows a splash and runs the setup in InitApplicationTask off the UI thread; that
 * path also installs a launcher shortcut once. If the file exists, the setup runs directly on the
 * UI thread. The "Calling_Activity" extra, which the new-message notification in
 * CheckNewMessageService sets to 1, makes the question overview the target.
 */
package com.zalrerel.hcm.askadoctor.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.activity.HomeScreenActivity;
import com.zalrerel.hcm.askadoctor.activity.QuestionOverviewActivity;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;

import java.io.File;

public class AskADoctor extends Activity {
	/**
	 * Set from the launch intent before initUI runs, so both setup paths read it when they choose
	 * the next screen.
	 */
	public boolean isNewMessage = false;
	public ConfigManager confManager;
	TextView splash_loading_textview;
	LinearLayout background_layout;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Open New Message Menu when notification is clicked.
        final Bundle bundle = getIntent().getExtras();
		// A missing key reads as 0 through getInt, so only the value 1 changes the route; anything
		// else keeps the home screen.
		if (bundle != null) {
			final int action = bundle.getInt("Calling_Activity");
			if (action == 1) {
				isNewMessage = true;
			}
		}

        setContentView(R.layout.main);
        initUI();
        
    }
	
	private void initUI() {
		background_layout = (LinearLayout)findViewById(R.id.background_layout);
		splash_loading_textview = (TextView)findViewById(R.id.splash_loading_textview);
		// checkFirstRun is true when the database file already exists, so the splash and
		// background task are used only when it does not.
		if (!checkFirstRun()) {
			background_layout.setBackgroundResource(R.drawable.splash);
			new InitApplicationTask().execute();
		} else {
			// With the file present, the setup runs here on the UI thread and the shortcut step is
			// skipped.
			DatabaseManager.createNuwsliDB(AskADoctor.this);
			confManager = new ConfigManager(AskADoctor.this);
			if (!isNewMessage) {
				callHomeScreenActivity();
			} else {
				callQuestionOverviewActivity();
			}
		}
	}
	
	public class InitApplicationTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			// Runs on a worker thread; onPostExecute runs on the UI thread after this returns, so
			// ConfigManager.userInfo is loaded before registerAppIcon reads it.
			DatabaseManager.createNuwsliDB(AskADoctor.this);
			confManager = new ConfigManager(AskADoctor.this);
			return null;
		}
		
		/**
         * after all task completed, this method invoke.
         * It requests activity UI thread to update screen. 
         */
        protected void onPostExecute(Object result) {
			registerAppIcon();
			if (!isNewMessage) {
				callHomeScreenActivity();
			} else {
				callQuestionOverviewActivity();
			}
        }
	}
	
	public void registerAppIcon() {
		// Needs ConfigManager.userInfo loaded; 0 means no shortcut has been recorded yet.
		if (ConfigManager.userInfo.appIconExist == 0) {
			Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
	        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name) );
	        shortcutintent.putExtra("duplicate", false);
	        Intent launchIntent = new Intent();
	        // The shortcut launches this activity by its full class name, built from the package
	        // name plus ".common.AskADoctor".
	        launchIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".common.AskADoctor"));
	        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
	        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.app_icon);
	        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
	        sendBroadcast(shortcutintent);
	        enableAppIconState();
		}
	}
	
	public void enableAppIconState() {
		DataBaseHelper dbConnection = null;
		dbConnection = DatabaseManager.createConnection(dbConnection);
		// The in-memory flag becomes 1 only when the database write succeeds, so memory never runs
		// ahead of the stored state.
		if(DatabaseManager.updateAppIconState(dbConnection, 1)) {
			ConfigManager.userInfo.appIconExist = 1;
		}
		DatabaseManager.disconnectDB(dbConnection );
	}

    public void callHomeScreenActivity() {
		Intent intent = new Intent(AskADoctor.this, HomeScreenActivity.class);
		// CLEAR_TOP plus finish() keep this launch screen out of the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		AskADoctor.this.finish();
	}
	
	public void callQuestionOverviewActivity() {
		Intent startIntent = new Intent(AskADoctor.this,
				QuestionOverviewActivity.class);
		// Finishing right after the start leaves the overview as the visible screen of this flow.
		startActivityForResult(startIntent, 1005);
		AskADoctor.this.finish();
	}
	
	public boolean checkFirstRun() {
		// getDatabasePath only resolves the path, so this checks for the file without opening the
		// database.
		File dbFile = this.getDatabasePath("askadoctor.db");
	    return dbFile.exists();
	}
}
