/*
 * Shows one question thread's messages from the local database and lets the user send follow-up
 * questions while an allowance remains. onCreate reads the thread ref, title, doctor id and
 * allowance from the launching intent's nested bundle and builds the views. initQueryFooter then
 * replaces the allowance with the value stored for the thread and picks which footer to show.
 * Sending a follow-up runs PurchaseFollowUPTask, whose result comes back through
 * puchaseFollowUpCallback; on success UpdateUserInboxTask runs, and updateUserInboxCallback
 * reloads the list. RetrieveDoctorCountTask reports back through setOnlineDoctorCount.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.Adapter.MesseageAdapter;
import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.common.PurchaseFollowUPTask;
import com.zalrerel.hcm.askadoctor.common.RetrieveDoctorCountTask;
import com.zalrerel.hcm.askadoctor.common.UpdateUserInboxTask;
import com.zalrerel.hcm.askadoctor.data.MessageObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;

import java.util.ArrayList;

public class ReadMessageActivity extends Activity{

	/**
	 * Passed as the execution type to RetrieveDoctorCountTask in callRetrieveDoctorCount.
	 */
	private static final int QUESTION_COUNT_REFRESH = 5;

	// UI
	private LinearLayout header_button_layout;        
	private ImageView mail_image;
	private ImageView avatar_imageview;
	private ListView question_listview;
	private TextView no_data_textview;
	private TextView back_home_textview;
	private TextView health_qeury_inbox_textview;
	private EditText query_edit_text;
	private TextView doctor_online_text;
	private TextView ask_button_textview;
	private LinearLayout list_footer_layout;
	private LinearLayout query_footer_layout;
	private ProgressBar working_progress;
	private TextView left_question_count_textview;
	private TextView about_app_text;
	private LinearLayout ask_doctor_layout_button;

	// Adapter
	private MesseageAdapter mMessageAdapter;

	// Parameter
	private int mDoctorCount = 0;
	/**
	 * -1 means no thread ref was supplied, and loadMessageData then shows the no-data text instead
	 * of querying.
	 */
	private int mBaseThreadRef = -1;
	private ArrayList<MessageObject> mAdapterMsgArray = null;
	private String mThreadTitle = null;
	/**
	 * -1 means no doctor, and setDoctorImage shows the default drawable for it; onCreate folds a
	 * bundled 0 into -1.
	 */
	private int mDoctorId = -1;
	/**
	 * Remaining follow-up questions for this thread. 0 hides the query box and shows the
	 * ask-a-doctor button instead.
	 */
	private int mFollowUpAllowance = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.read_message);

		// All four values come from one nested bundle. Without that bundle the fields keep their
		// defaults: -1, null, -1 and 0.
		Bundle tmpBudle = getIntent().getBundleExtra("bundle_key_thread_id");
		if(tmpBudle != null){
			mBaseThreadRef = tmpBudle.getInt("ThreadIdKey");
			mThreadTitle = tmpBudle.getString("THREAD_TITLE_KEY");
			mDoctorId = tmpBudle.getInt("DOCTOR_ID_KEY");
			mFollowUpAllowance = tmpBudle.getInt("FOLLOW_UP_ALLOWANCE_KEY");
			// Bundle.getInt returns 0 for a missing key, so 0 is treated the same as the -1 "no
			// doctor" marker.
			if(mDoctorId == 0) mDoctorId = -1;
		}

		// Order matters here. initUI must bind the views before the footer, the listeners and the
		// list touch them. initListView must create mAdapterMsgArray before loadMessageData calls
		// clear and addAll on it.
		initUI();
		initQueryFooter();
		registerClickEvent();
		initListView();
		loadMessageData();
		// Refresh Doctor Count
		callRetrieveDoctorCount();
	}


	/**
	 * Change Footer layout according to "followUpAllowance" value
	 */
	public void initQueryFooter(){
		DataBaseHelper dbConnection = null;
		dbConnection = DatabaseManager.createConnection(dbConnection);
		// The stored per-thread value overrides the allowance read from the intent bundle, so the
		// bundled value only lasts until this point.
		mFollowUpAllowance = DatabaseManager.getThreadFollowNumber(dbConnection , mBaseThreadRef);
		DatabaseManager.disconnectDB(dbConnection);

		// Any nonzero allowance shows the query box. For example, 2 yields "You can ask up to "2
		// more follow-up question" to clarify this answer".
		showFooterAnswerLayout(mFollowUpAllowance == 0 ? false : true);
	}


	/**
	 * Init UI component
	 */
	private void initUI(){
		header_button_layout = (LinearLayout)findViewById(R.id.header_button_layout);
		mail_image = (ImageView)findViewById(R.id.mail_image);
		avatar_imageview = (ImageView)findViewById(R.id.avatar_imageview);
		health_qeury_inbox_textview = (TextView)findViewById(R.id.health_qeury_inbox_textview);
		question_listview = (ListView)findViewById(R.id.question_listview);
		no_data_textview = (TextView)findViewById(R.id.no_data_textview);
		back_home_textview = (TextView)findViewById(R.id.back_home_textview);
		list_footer_layout = (LinearLayout)findViewById(R.id.list_footer_layout);
		left_question_count_textview = (TextView)findViewById(R.id.left_question_count_textview);
		query_edit_text = (EditText)findViewById(R.id.query_edit_text);
		ask_button_textview = (TextView)findViewById(R.id.ask_button_textview);
		doctor_online_text = (TextView)findViewById(R.id.doctor_online_text);
		working_progress = (ProgressBar)findViewById(R.id.working_progress);
		query_footer_layout = (LinearLayout)findViewById(R.id.query_footer_layout);

		health_qeury_inbox_textview.setText(mThreadTitle);
		health_qeury_inbox_textview.setSelected(true);

		about_app_text = (TextView)findViewById(R.id.about_app_text);
		ask_doctor_layout_button = (LinearLayout)findViewById(R.id.ask_doctor_layout_button);
		
		// Set Doctor Image
		setDoctorImage();
	}



	/**
	 * Set Doctor Image according to 'mDoctorId' parameter
	 */
	public void setDoctorImage(){
		if(mDoctorId == -1){
			avatar_imageview.setBackgroundResource(R.drawable.doctor_small);
		}else{
			DataBaseHelper dbConnection = null;
			dbConnection = DatabaseManager.createConnection(dbConnection);
			// If no photo is stored, the avatar keeps whatever the layout gave it. The connection
			// is closed in either case.
			Bitmap doctorPhoto = DatabaseManager.getDoctorPhotoFromDB(dbConnection, mDoctorId);
			if(doctorPhoto != null){
				avatar_imageview.setImageBitmap(doctorPhoto);
			}
			DatabaseManager.disconnectDB(dbConnection);
		}
	}



	/**
	 * Load Message List from database
	 */
	public void loadMessageData(){
		// With no thread there is nothing to query, so the list is hidden and the no-data text is
		// shown.
		if(mBaseThreadRef == -1){
			showListView(false);
		}else{
			DataBaseHelper dbConnection = null;
			// Connect To DB
			dbConnection = DatabaseManager.createConnection(dbConnection);
			if(dbConnection == null){
				showListView(true);
			}else{
				// Query message
				ArrayList<MessageObject> tmpMsgArray = DatabaseManager.getMessageList(dbConnection, mBaseThreadRef);
				// On an empty or failed query, the list keeps whatever it held before and no
				// notify is sent.
				if(tmpMsgArray == null || tmpMsgArray.size() < 1){
					showListView(true);
				}else{
					// Complete Query success
					if(mAdapterMsgArray.size() > 0) mAdapterMsgArray.clear();
					mAdapterMsgArray.addAll(tmpMsgArray);
					// Notify Adapter
					mMessageAdapter.notifyDataSetChanged();
				}
				// Disconnect runs only on the branch where a connection was actually opened.
				DatabaseManager.disconnectDB(dbConnection);
			}
		}
	}



	/**
	 * Set Answer Box Layout 'visible' state according to 'isShowing' parameter
	 * @param isShowing
	 */
	public void showFooterAnswerLayout(boolean isShowing){
		if(isShowing==false){
			query_footer_layout.setVisibility(View.GONE);
			ask_doctor_layout_button.setVisibility(View.VISIBLE);
		}else{
			// The %d placeholder takes mFollowUpAllowance, so callers must set that field before
			// calling. Html.fromHtml renders the colour and bold tags.
			String followUpMsgFormat = "<font color='#1577AD'>You can ask up to </font><font color='#DB771D'>\"%d more follow-up <b>question</b>\"</font><font color='#1577AD'> to clarify this answer</font>";
			String followUpMsg = String.format(followUpMsgFormat, mFollowUpAllowance);

			left_question_count_textview.setText(Html.fromHtml(followUpMsg));
			left_question_count_textview.setSelected(true);

			// After either branch, exactly one of the query box and the ask-a-doctor button is
			// visible.
			ask_doctor_layout_button.setVisibility(View.GONE);
			query_footer_layout.setVisibility(View.VISIBLE);
		}
	}



	/**
	 * Change 'list_layout' visible 'state' according to parameter
	 * @param isVisible
	 */
	public void showListView(boolean isVisible){
		if(isVisible){
			question_listview.setVisibility(View.VISIBLE);
			no_data_textview.setVisibility(View.GONE);
		}else{
			question_listview.setVisibility(View.GONE);
			no_data_textview.setVisibility(View.VISIBLE);
		}
	}



	/**
	 * Register Click events for UI components
	 */
	public void registerClickEvent(){
		// Tapping the header layout, the mail icon or the back-home text simply closes the screen
		// without setting a result.
		header_button_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mail_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});

		list_footer_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result code 1001 with an empty intent tells the launching screen that the list
				// footer was tapped.
				setResult(1001, new Intent());
				finish();
			}
		});

		doctor_online_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		ask_button_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Call method to submit Purchase follow up
				callPurchaseFollowUp();
			}
		});

		back_home_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		about_app_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// PreviousScreen 0 travels in a nested bundle under "bundle_key_show_help". This
				// is the same nested-bundle pattern that onCreate reads.
				Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
				Bundle tmpBundle = new Bundle();
				tmpBundle.putInt("PreviousScreen", 0);
				helpIntent.putExtra("bundle_key_show_help", tmpBundle);
				startActivity(helpIntent);
			}
		});
		
		
		ask_doctor_layout_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing right after the launch replaces this screen with AskDoctorActivity
				// instead of keeping it on the back stack.
				startActivity(new Intent(ReadMessageActivity.this, AskDoctorActivity.class));
				finish();
			}
		});
	}


	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}


	/**
	 * Call AsyncTask to set purchase follow up
	 */
	private void callPurchaseFollowUp(){
		String queryText = query_edit_text.getText().toString();
		// Empty input sends nothing, and the ask button stays visible.
		if(queryText == null || queryText.length() < 1) return;

		ArrayList<Object> paramArray = new ArrayList<Object>();
		// The task receives the thread id at index 0 and the question text at index 1.
		paramArray.add(mBaseThreadRef);		// [0] base thread id
		paramArray.add(queryText);			// [1] additional thread text

		// The spinner replaces the ask button, which prevents a second submit. It stays that way
		// until a callback calls setQueryWorkingState(false).
		setQueryWorkingState(true);

		new PurchaseFollowUPTask(this).execute(paramArray);
	}



	/**
	 * Set 'QUERY'Layout as working State or default State
	 * @param isWorking
	 */
	private void setQueryWorkingState(boolean isWorking){
		if(isWorking){
			working_progress.setVisibility(View.VISIBLE);
			ask_button_textview.setVisibility(View.GONE);
		}else{
			working_progress.setVisibility(View.GONE);
			ask_button_textview.setVisibility(View.VISIBLE);
		}
	}




	/**
	 * Initialize ListView, ListView Adapter 
	 */
	private void initListView(){
		// The adapter is built over this list, and loadMessageData later fills it in place.
		mAdapterMsgArray = new ArrayList<MessageObject>();
		mMessageAdapter = new MesseageAdapter(this, R.layout.inbox_item, mAdapterMsgArray);
		mMessageAdapter.clear();
		question_listview = (ListView)findViewById(R.id.question_listview);
		question_listview.setAdapter(mMessageAdapter);
		// TRANSCRIPT_MODE_NORMAL scrolls to the newest rows when data changes while the last row
		// is visible, so replies added by a reload come into view.
		question_listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mMessageAdapter.notifyDataSetChanged();
	}



	/**
	 * Call AsyncTask to retrieve number of online doctors
	 */
	public void callRetrieveDoctorCount(){
		ArrayList<Object> pParam = new ArrayList<Object>();
		// The task receives this activity at index 0 and the execution type at index 1.
		pParam.add(ReadMessageActivity.this);			// [0] Instance of running activity
		pParam.add(QUESTION_COUNT_REFRESH); 	// [1] type of execution
		new RetrieveDoctorCountTask().execute(pParam);
	}


	/**
	 * Callback method for retrieve doctor count AsyncTask
	 * @param dCount
	 */
	public void setOnlineDoctorCount(int dCount){
		// Set Doctor Count
		mDoctorCount  = dCount;

		// The shown text follows ConfigManager's network flag, not dCount. When offline, the
		// offline string appears whatever count arrived, although mDoctorCount is still stored.
		if(ConfigManager.getInstance().getNetworkState()){
			String tmpDCount = String.format(getString(R.string.doctor_online_format), mDoctorCount);
			doctor_online_text.setText(tmpDCount);
			doctor_online_text.setBackgroundResource(R.drawable.footer_online_background);
		}else{
			doctor_online_text.setText(getString(R.string.offline_string));
			doctor_online_text.setBackgroundResource(R.drawable.footer_offline_background);
		}
	}




	/**
	 * Callback method to handle result 
	 * @param tResult - ArrayList containing AsyncTask execution results
	 */
	public void puchaseFollowUpCallback(ArrayList<Object> tResult){
		// Index 0 is the success flag and index 1 the new allowance. The allowance is stored
		// before the branch, so it is updated even on failure.
		boolean resultState = (Boolean) tResult.get(0);
		mFollowUpAllowance = (Integer) tResult.get(1); // New FollowUP Allowance value

		if(resultState){
			// If the allowance reaches 0, the query box is swapped for the ask-a-doctor button.
			// The spinner stays on until updateUserInboxCallback resets it.
			showFooterAnswerLayout(mFollowUpAllowance == 0 ? false : true);

			// Call Load UserInbox 
			new UpdateUserInboxTask(this).execute();

		}else{
			// Show error
			setQueryWorkingState(false);
			showErrorDialog();
		}
	}


	/**
	 * Callback method for UpdateUserInboxTask
	 * @param result
	 */
	public void updateUserInboxCallback(boolean result){
		// The list is reloaded and the input cleared only after the inbox update succeeds, so a
		// failed update keeps the typed text. The query layout is reset in both cases.
		if(result){

			// Reload Message Listing
			loadMessageData();
			// Set EditText value
			query_edit_text.setText("");
		}else{
			// Show Error
			showErrorDialog();
		}

		// Reset Query layout
		setQueryWorkingState(false);
	}
	


	/**
	 * Method to output error dialog
	 */
	public void showErrorDialog(){
		// The single OK button only dismisses the dialog; nothing is retried.
		AlertDialog.Builder updateDialog = new AlertDialog.Builder(ReadMessageActivity.this);
		updateDialog.setTitle(getString(R.string.error_msg_title));
		updateDialog.setMessage(getString(R.string.query_commit_error_msg));
		updateDialog.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		updateDialog.show();
	}
}
