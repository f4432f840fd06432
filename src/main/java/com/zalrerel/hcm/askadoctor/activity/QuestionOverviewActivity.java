/*
 * Lists the user's question threads from the local database and lets the user open them, refresh
 * the inbox, ask a new question or read help. onCreate finds the views and wires the clicks. It
 * then builds the adapter over threadItemArray, fills it from the database and requests the online
 * doctor count. loadMessageData needs the adapter and list that initListView creates, so that
 * order matters. setOnlineDoctorCount and updateUserInboxCallback are public entry points that
 * redraw the footer and reload the list. Opening a thread marks it read and launches
 * ReadMessageActivity with request code 1008. Result codes 1001 and 1008 from that screen are
 * passed on to this screen's own caller.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.Adapter.ThreadAdapter;
import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.common.RetrieveDoctorCountTask;
import com.zalrerel.hcm.askadoctor.common.UpdateUserInboxTask;
import com.zalrerel.hcm.askadoctor.data.MessageObject;
import com.zalrerel.hcm.askadoctor.data.ThreadObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;

import java.util.ArrayList;

public class QuestionOverviewActivity extends Activity {
		
	/**
	 * Static handle to the live activity. It is set in onCreate and cleared in onDestroy, so
	 * getInstance returns null before creation and after destruction.
	 */
	private static QuestionOverviewActivity _instance = null;
	
    private LinearLayout header_button_layout;
    private ImageView mail_image;
    private TextView no_data_textview;
    private ListView question_listview;
    
    private LinearLayout list_footer_layout;
    private LinearLayout ask_doctor_layout;
    private ImageView refresh_icon;
    private ProgressBar refresh_progress;
    private TextView doctor_online_text;
    private TextView about_app_text;
    
    private ThreadAdapter mThreadAdapter;
    private ThreadObject selectedThreadObj;
    /**
     * This is the list passed to the adapter's constructor. loadMessageData refills it in place
     * rather than replacing it.
     */
    private ArrayList<ThreadObject> threadItemArray;
    
    /**
     * Holds the last count passed to setOnlineDoctorCount and starts at 0.
     */
    private int mDoctorCount = 0;
    
    
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.question_overview);        
        
        initUI();
        
        _instance = this;

        registerClickEvent();
        initListView();
        loadMessageData();
        
        callRetrieveDoctorCount();
	}

	public static QuestionOverviewActivity getInstance() 
	{
        return _instance;
    }
		
	private void initUI()
	{		
		header_button_layout = (LinearLayout)findViewById(R.id.header_button_layout);
		mail_image = (ImageView)findViewById(R.id.mail_image);
		no_data_textview = (TextView)findViewById(R.id.no_data_textview);
		
		refresh_icon = (ImageView)findViewById(R.id.refresh_icon);
		refresh_progress = (ProgressBar)findViewById(R.id.refresh_progress);
		list_footer_layout = (LinearLayout)findViewById(R.id.list_footer_layout);
		ask_doctor_layout = (LinearLayout)findViewById(R.id.ask_doctor_layout);
		doctor_online_text = (TextView)findViewById(R.id.doctor_online_text);
		about_app_text = (TextView)findViewById(R.id.about_app_text);
	}
			
	private void initListView() {
				
		threadItemArray = new ArrayList<ThreadObject>();
		mThreadAdapter = new ThreadAdapter(this, R.layout.inbox_item, threadItemArray);
		mThreadAdapter.clear();
		
		question_listview = (ListView) findViewById(R.id.question_listview);
		question_listview.setAdapter(mThreadAdapter);
		// In normal transcript mode the list scrolls to new rows only when its last row is already
		// visible.
		question_listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		
		question_listview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {

				// Only a non-null thread is marked read and opened. notifyDataSetChanged then
				// redraws the row using the readStatus that setThreadReadState changed in memory.
				selectedThreadObj = mThreadAdapter.getItem(pos);

				if (selectedThreadObj != null) {
					setThreadReadState(selectedThreadObj);
					
					showMessageActivity(selectedThreadObj);
					mThreadAdapter.notifyDataSetChanged();
				}
			}
		});

		mThreadAdapter.notifyDataSetChanged();
	}		
	
	// 메시지 읽는 화면에 들어가서 전체 읽음 값과 개별 읽음값 설정
	public void setThreadReadState(ThreadObject  selectedThreadObj) {
		
		// One connection serves every step below and is closed on both return paths.
		DataBaseHelper mDbConnection = null;
		mDbConnection = DatabaseManager.createConnection(mDbConnection);
		
		// Only a thread whose readStatus is 1 is switched. Its messages are set to state 2 in the
		// database, with report flag 1 when neither mobile nor Wi-Fi is up and 0 otherwise. The
		// in-memory object is also set to 2, so the row matches without a reload.
		if(selectedThreadObj.readStatus == 1){// 신규일 때만 읽음값 설정					
			
			boolean reportState =  false;
			if(!isNetworkEnabled())
				reportState = true;
							
			DatabaseManager.setThreadStateToMessages(mDbConnection, selectedThreadObj.threadRef, 
														2, reportState? 1 :0);	 
			selectedThreadObj.readStatus = 2;	
		}
		
		// 새메세지들 검사하면서 새메세지들중 읽음값 설정(신규 -> 읽음)
		ArrayList<Integer> msgRefArray = DatabaseManager.getNewMessageArray(mDbConnection,selectedThreadObj.threadRef, 1);
		// A null or empty result means no message is in state 1, so the remaining updates are
		// skipped, but the connection is still closed.
		if(msgRefArray == null || msgRefArray.size() <=0 ){
			DatabaseManager.disconnectDB(mDbConnection);
			return;
		}
		
		// 새메세지들중 읽은 메세지들로 설정
		DatabaseManager.setMessageStateWithReportState(mDbConnection, selectedThreadObj.threadRef, 2, 1);	 
		// insertReadMessageId runs once per ref. For refs [5, 9] it runs twice.
		for (int index = 0; index < msgRefArray.size(); index++) {			
			DatabaseManager.insertReadMessageId(mDbConnection, msgRefArray.get(index));
		}
		DatabaseManager.disconnectDB(mDbConnection);
	}
	
	public boolean isNetworkEnabled(){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
	       // if no network is available networkInfo will be null , otherwise check if we are connected
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo   = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null NetworkInfo counts as down. Example: a null mobile entry and a connecting Wi-Fi
		// entry give false | true, which is true, and two null entries give false.
		boolean bMobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting(); 
		boolean bWifi   = wifiInfo != null && wifiInfo.isConnectedOrConnecting();

		return bMobile |bWifi;
	}
	
	public void showMessageActivity(ThreadObject pThreadObj)
	{
		// The extras travel inside a nested Bundle under bundle_key_thread_id. The doctor id comes
		// from messageArray element 0, which loadMessageData sets to the thread's last message.
		// Request code 1008 ties the reply to onActivityResult.
		Intent intent = new Intent(getApplicationContext(), ReadMessageActivity.class);

		Bundle mBundle = new Bundle();
		mBundle.putInt("ThreadIdKey", pThreadObj.threadRef);
		mBundle.putString("THREAD_TITLE_KEY", pThreadObj.title);
		mBundle.putInt("DOCTOR_ID_KEY", pThreadObj.messageArray.get(0).doctorID);
		mBundle.putInt("FOLLOW_UP_ALLOWANCE_KEY", pThreadObj.followUpAllowance);
		intent.putExtra("bundle_key_thread_id", mBundle);
						
		startActivityForResult(intent, 1008);
	}
		
	public void registerClickEvent(){
		
		header_button_layout.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

			}
		});
		
		mail_image.setOnClickListener( new View.OnClickListener() {					
			@Override
			public void onClick(View arg0) {

			}
		});
		
		// Returns 1001 to this screen's caller and closes, the same code that onActivityResult
		// forwards from the message screen.
		list_footer_layout.setOnClickListener( new View.OnClickListener() {					
			@Override
			public void onClick(View arg0) {
				
				setResult(1001, new Intent());
				finish();
			}
		});
		
		refresh_icon.setOnClickListener( new View.OnClickListener() {					
			@Override
			public void onClick(View arg0) {
				// Starts a new inbox update task bound to this activity on each tap.
				new UpdateUserInboxTask(QuestionOverviewActivity.this).execute();
			}
		});
		
		ask_doctor_layout.setOnClickListener( new View.OnClickListener() { 					
			@Override 
			public void onClick(View arg0) {
				// Opens the ask screen and finishes this one, removing it from the back stack.
				startActivity(new Intent(QuestionOverviewActivity.this, AskDoctorActivity.class));
				finish();
			}
		});
		
		about_app_text.setOnClickListener( new View.OnClickListener() { 					
			@Override 
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
				Bundle mBundle = new Bundle();
				// PreviousScreen 0 is sent inside a nested Bundle under bundle_key_show_help.
				mBundle.putInt("PreviousScreen", 0);
				intent.putExtra("bundle_key_show_help", mBundle);
				startActivity(intent);
			}
		});
	}
	
	/* -----------------Get & Show Doctor on Duty------------------*/
	public void callRetrieveDoctorCount() {
		
		// The task gets a list whose element 0 is this activity and whose element 1 is the integer
		// 4.
		ArrayList<Object> pParam = new ArrayList<Object>();
		pParam.add(this);
		pParam.add(4);	
		new RetrieveDoctorCountTask().execute(pParam);
	}
	
	public void setOnlineDoctorCount(int dCount) {
		
		// The count is stored first and shown only when ConfigManager reports the network as up.
		// For example, a count of 3 is filled into doctor_online_format. Otherwise the offline
		// text and background are shown. Either way an inbox update task is started afterwards.
		this.mDoctorCount = dCount;		
		
		if(ConfigManager.getInstance().getNetworkState())
		{	
			String tmpDCount = String.format(getString(R.string.doctor_online_format),mDoctorCount);
			doctor_online_text.setText(tmpDCount);
			doctor_online_text.setBackgroundResource(R.drawable.footer_online_background);
		} else {					
			doctor_online_text.setText(getString(R.string.offline_string));
			doctor_online_text.setBackgroundResource(R.drawable.footer_offline_background);
		}

		new UpdateUserInboxTask(this).execute();
	}
	
	/* -----------------Get & Show Doctor on Duty End------------------*/

	/* -----------------Get Inbox ------------------*/
	
	public void setRefreshState(boolean isResfresh){
		
		// true swaps the refresh icon for the progress bar and false swaps it back, so exactly one
		// of the two is visible.
		if(isResfresh){
			refresh_icon.setVisibility(View.GONE);
			refresh_progress.setVisibility(View.VISIBLE);			
		}else {			
			refresh_icon.setVisibility(View.VISIBLE);
			refresh_progress.setVisibility(View.GONE);	
		}		
	}
	
	public void updateUserInboxCallback(boolean pReadFlag) 
	{
		if(!pReadFlag) // 검색에 새메세지가 없을때(IsReadNewIncomeMsg): 메일아이콘 숨기기(Message)
			mail_image.setVisibility(View.GONE);		
		else
			mail_image.setVisibility(View.VISIBLE);		
		loadMessageData(); // DB에서 다시 읽어 listview 에 올리기
	}
	
	
	// DB에서 스레드 목록과 각 스레드의 마지막 메세지를 읽어 listview 에 올리기
	public void loadMessageData()
	{
		// Each call rebuilds the rows from the database. The adapter and threadItemArray are both
		// emptied before refilling, so repeated calls do not duplicate threads.
		mThreadAdapter.clear();

		DataBaseHelper mDbConnection = null;
		mDbConnection = DatabaseManager.createConnection(mDbConnection);
		
		ArrayList<ThreadObject> tmpAdapterArray = DatabaseManager.getThreadList(mDbConnection);
		threadItemArray.clear();
		threadItemArray.addAll(tmpAdapterArray);
				
		int threadCount = threadItemArray.size();
		
		for (int index = 0; index < threadCount; index++) {
			ThreadObject tmpThreadObj = threadItemArray.get(index);
			ArrayList<MessageObject> tmpArray = new ArrayList<MessageObject>();
			int threadRef = tmpThreadObj.threadRef;
			Log.i("ThreadRef-Test",Integer.toString(threadRef));
			// The last message is looked up with flag true first and, if that gives null, again
			// with false. The result becomes the thread's one-element messageArray.
			MessageObject tmpMessage = DatabaseManager.getLastMessage(mDbConnection, threadRef, true);
			if (tmpMessage == null) {
				tmpMessage = DatabaseManager.getLastMessage(mDbConnection, threadRef, false);
			}
			
			tmpArray.add(tmpMessage);
			tmpThreadObj.messageArray = tmpArray;
		}
		
		DatabaseManager.disconnectDB(mDbConnection);

		// Zero threads hides the list and shows no_data_textview, while one or more shows the
		// list.
		if(threadCount <1)
			showListView(false);
		else 
			showListView(true);

		mThreadAdapter.notifyDataSetChanged();
	}
	

	/* -----------------ListView Func------------------*/
	public void showListView(boolean isVisible)
	{
		if(isVisible){
			question_listview.setVisibility(View.VISIBLE);
			no_data_textview.setVisibility(View.GONE);
		}else {							
			question_listview.setVisibility(View.GONE);
			no_data_textview.setVisibility(View.VISIBLE);
		}		
	}
	
	/*onBackPressed()는 뒤로 버튼을 누를때에 작동*/		
	@Override
	public void onBackPressed() 
	{
		// Back opens HomeScreenActivity and finishes this screen.
		startActivity(new Intent(this, HomeScreenActivity.class));
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only request 1008 is handled. Result 1001 or 1008 is re-sent to this screen's caller and
		// the screen closes, while any other result keeps it open.
		switch (requestCode) {
		case 1008:
			if(resultCode == 1001){
				setResult(1001, new Intent());
				finish();
			}else if(resultCode == 1008){				
				setResult(1008, new Intent());
				finish();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		
		if(_instance != null) {
			_instance = null;
		}
		super.onDestroy();
	}
}
