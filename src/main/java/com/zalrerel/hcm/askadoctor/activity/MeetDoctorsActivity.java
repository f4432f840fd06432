/*
 * Shows a list of doctors read from the local database, filtered by a category spinner, and routes
 * the user to other screens from its header, footer and ask-doctor controls. A background task is
 * started on creation, and DoctorListTaskCallback reloads the list from the database. A spinner
 * selection also reloads the list, after setting mCategoryRef. loadDoctorInfo refills mDoctorArray
 * in place, and that same list backs the adapter. The caller's screen id, read from the launch
 * bundle, decides the back label and what the ask-doctor control does. A second task is started
 * with this activity and a number, and setOnlineDoctorCount writes the online or offline footer
 * text.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.Adapter.MeetDoctorAdapter;
import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.common.GetDoctorListTask;
import com.zalrerel.hcm.askadoctor.common.RetrieveDoctorCountTask;
import com.zalrerel.hcm.askadoctor.data.CategoryObject;
import com.zalrerel.hcm.askadoctor.data.ChangeListObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;

import java.util.ArrayList;

public class MeetDoctorsActivity extends Activity{

	private TextView back_button_textview;
	private Spinner category_spinner;
	private LinearLayout header_button_layout, list_footer_layout, loading_layout, ask_doctor_layout;
	private ImageView mail_image;
	private ListView doctor_listview;
	private TextView no_data_textview, doctor_online_text, about_app_text;
	private MeetDoctorAdapter mDoctorAdapter;
	private ArrayList<ChangeListObject> mDoctorArray;
	/**
	 * -1 means no category filter. It is also the id given to the "All" spinner entry, so choosing
	 * "All" and having no filter behave the same.
	 */
	public int mCategoryRef = -1;
	/**
	 * Only the values 3 and 0 change behaviour: the back-button label in switchBackButtonTitle and
	 * the ask-doctor action in registerClickEvent.
	 */
	public int mCallerScreenID = -1;
	private ChangeListObject mSelectedDoctor;
	/**
	 * Holds the database categories with an "All" entry at index 0, so a spinner position indexes
	 * this list directly.
	 */
	private ArrayList<CategoryObject> categoryArray;
	private ArrayAdapter<String> spinnerArrayAdapter;
	private ArrayList<String> spinnerValueArray = new ArrayList<String>();
	/**
	 * The query title, body and category are taken from the launch bundle and passed unchanged
	 * into the bundles built by the click handlers. categoryId stays 1 when no bundle arrives.
	 */
	private String strQeuryTitle = "", strQueryBody = "";
	private int categoryId = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meet_doctor);

		// When the bundle exists but a key is missing, Bundle.getInt returns 0 and getString
		// returns null. A bundle without CATEGORY_ID_KEY therefore sets mCategoryRef to 0, not -1.
		Bundle extras = getIntent().getBundleExtra("bundle_key_meet_doctor");
		if (extras != null)
		{
			mCategoryRef = extras.getInt("CATEGORY_ID_KEY");
			mCallerScreenID = extras.getInt("CALLER_SCREEN_KEY");
			strQeuryTitle = extras.getString("Title");
			strQueryBody = extras.getString("Question");
			categoryId = extras.getInt("Category");
		}

		// initUI must run first because the next two calls use the views it looks up.
		initUI();
		switchBackButtonTitle();
		registerClickEvent();
		initCategorySpinner();
		// initListView creates mDoctorArray and mDoctorAdapter. loadDoctorInfo needs both, whether
		// it is called from the spinner listener or from the task callback.
		initListView();
		getDoctorList();
		callRetrieveDoctorCount();
	}

	public void getDoctorList(){
		new GetDoctorListTask(this).execute();
	}

	/**
	 * Reloads the whole list from the database under the current category filter rather than
	 * inserting the given object.
	 */
	public void DoctorListTaskCallback(ChangeListObject pDoctor){
		loadDoctorInfo();
	}

	public void initCategorySpinner(){

		category_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {

				// Position 0 is the inserted "All" entry. For example, position 2 reads
				// categoryArray.get(2), which is the second database category, and stores its
				// categoryId as the filter.
				if(position == 0)
					mCategoryRef = -1;
				else{
					CategoryObject tmpCaObj = categoryArray.get(position);
					mCategoryRef = tmpCaObj.categoryId;
				}
				loadDoctorInfo();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// The connection opened here stays open while the categories are read and the initial
		// selection is made, and it is closed at the end of the method.
		DataBaseHelper dbConnection = null;
		dbConnection = DatabaseManager.createConnection(dbConnection);

		categoryArray = DatabaseManager.getCategory(dbConnection);
		CategoryObject firstAllCategoryObj = new CategoryObject();
		firstAllCategoryObj.categoryId = -1;
		firstAllCategoryObj.categoryName = "All";
		// Inserting at index 0 shifts every database category up by one, so spinner positions line
		// up with categoryArray indexes.
		categoryArray.add(0, firstAllCategoryObj);
		int categoryCount = categoryArray.size();
		if(spinnerValueArray.size() > 1)
			spinnerValueArray.clear();
		for(int index = 0; index < categoryCount; index++){
			CategoryObject tmpObject = categoryArray.get(index);
			spinnerValueArray.add(tmpObject.categoryName);
		}
		spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerValueArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		category_spinner.setAdapter(spinnerArrayAdapter);
		// Selects the index whose id matches the incoming category. If id 7 sits at index 3, the
		// spinner moves to position 3 and its listener sets mCategoryRef to 7 again.
		if(mCategoryRef != -1)
		{
			for(int index = 0; index < categoryArray.size(); index++){

				CategoryObject tmpCategoryObj = categoryArray.get(index);
				if(mCategoryRef == tmpCategoryObj.categoryId)
					category_spinner.setSelection(index);
			}
		}
		DatabaseManager.disconnectDB(dbConnection);
	}

	public void loadDoctorInfo(){

		DataBaseHelper dbConnection = null;
		dbConnection = DatabaseManager.createConnection(dbConnection);

		//get entryArray with category id
		// A null result shows the no-data text. An empty but non-null list still shows the list
		// view, with no rows.
		ArrayList<ChangeListObject> resultDoctorArray = DatabaseManager.getDoctorArrayWithCategory(dbConnection, mCategoryRef);
		if(resultDoctorArray != null){

			int doctorCount = resultDoctorArray.size();
			for(int index = 0; index < doctorCount; index++){

				ChangeListObject tmpDoctor = resultDoctorArray.get(index);
				// Each doctor's photo is loaded separately over the same open connection before
				// the rows are copied into the displayed list.
				tmpDoctor.entryPhoto = DatabaseManager.getDoctorPhotoFromDB(dbConnection, tmpDoctor.entryID);
			}

			// The list is cleared and refilled instead of replaced, because the adapter holds this
			// exact ArrayList object.
			if(mDoctorArray.size() > 0)
				mDoctorArray.clear();
			mDoctorArray.addAll(resultDoctorArray);
			showListView(true);
		}
		else
			showListView(false);

		DatabaseManager.disconnectDB(dbConnection);
		// Runs after both branches, so the adapter redraws even when the no-data text is shown.
		mDoctorAdapter.notifyDataSetChanged();
	}
	private void initUI(){

		header_button_layout = (LinearLayout) findViewById(R.id.header_button_layout);
		mail_image = (ImageView) findViewById(R.id.mail_image);
		category_spinner = (Spinner) findViewById(R.id.category_spinner);
		no_data_textview = (TextView) findViewById(R.id.no_data_textview);
		loading_layout = (LinearLayout) findViewById(R.id.loading_layout);
		list_footer_layout = (LinearLayout) findViewById(R.id.list_footer_layout);
		back_button_textview = (TextView) findViewById(R.id.back_button_textview);
		ask_doctor_layout = (LinearLayout) findViewById(R.id.ask_doctor_layout);
		doctor_online_text = (TextView) findViewById(R.id.doctor_online_text);
		about_app_text = (TextView) findViewById(R.id.about_app_text);
	}

	private void switchBackButtonTitle(){

		// Any other caller id leaves the label set by the layout.
		if(mCallerScreenID == 3)
			back_button_textview.setText(R.string.back_to_your_health_query);
		else if(mCallerScreenID == 0)
			back_button_textview.setText(R.string.back_to_home_string);
	}

	public void registerClickEvent(){

		// press header button
		header_button_layout.setOnClickListener(new View.OnClickListener() {

			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getApplicationContext(), EditQueryActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("Title", strQeuryTitle);
				bundle.putString("Question", strQueryBody);
				bundle.putInt("Category", categoryId);
				intent.putExtra("bundle_key_payment_choice", bundle);

				startActivityForResult(new Intent(MeetDoctorsActivity.this, QuestionOverviewActivity.class), 1005);

				finish();
			}
		});

		mail_image.setOnClickListener(new View.OnClickListener() {

			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
			}
		});

		list_footer_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// setResult must come before finish for the caller to receive result code 1001.
				MeetDoctorsActivity.this.setResult(1001, new Intent());
				MeetDoctorsActivity.this.finish();
			}
		});

		ask_doctor_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// A caller id of 3 opens the ask screen with the carried query data. A caller id
				// of 0 returns result code 1006 to the caller instead. Any other id does nothing.
				if(mCallerScreenID == 3){
					
					Intent intent = new Intent(getApplicationContext(), AskDoctorActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("Title", strQeuryTitle);
					bundle.putString("Question", strQueryBody);
					bundle.putInt("Category", categoryId);
					intent.putExtra("bundle_key_query_info", bundle);
					
					startActivityForResult(intent, 1005);
					
					finish();
				}
				else if(mCallerScreenID == 0)
				{
					MeetDoctorsActivity.this.setResult(1006, new Intent());
					MeetDoctorsActivity.this.finish();
				}
			}
		});
		
		about_app_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
				Bundle bundle = new Bundle();
				// The help screen is told the previous screen is 0 inside its own bundle key.
				bundle.putInt("PreviousScreen", 0);
				intent.putExtra("bundle_key_show_help", bundle);
				startActivity(intent);
			}
		});
	}

	private void initListView(){

		// This is the list that loadDoctorInfo clears and refills; the adapter keeps a reference
		// to it.
		mDoctorArray = new ArrayList<ChangeListObject>();
		mDoctorAdapter = new MeetDoctorAdapter(this, R.layout.doctor_item, mDoctorArray);
		mDoctorAdapter.clear();

		doctor_listview = (ListView) findViewById(R.id.doctor_listview);
		doctor_listview.setAdapter(mDoctorAdapter);
		// In normal transcript mode the list scrolls to the bottom on new data only when the last
		// row is already visible.
		doctor_listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		doctor_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				//show message activity
				mSelectedDoctor = mDoctorAdapter.getItem(position);
				// Opens the detail screen only when the adapter returns a doctor for the tapped
				// position.
				if(mSelectedDoctor != null)
					showDoctorDetail(mSelectedDoctor);
			}
		});
	}

	public void callRetrieveDoctorCount(){

		// The task receives its arguments as an untyped list in a fixed order: this activity
		// first, then the number 10.
		ArrayList<Object> pParam = new ArrayList<Object>();
		pParam.add(this);
		pParam.add(10);

		new RetrieveDoctorCountTask().execute(pParam);
	}

	public void setOnlineDoctorCount(int dCount){

		// The stored network state decides between the formatted count with the online background
		// and the offline text with the offline background.
		if(ConfigManager.getInstance().getNetworkState()){

			// With a count of 5, the number 5 fills the placeholder in the doctor_online_format
			// string.
			String tmpDCount = String.format(getString(R.string.doctor_online_format), dCount);
			doctor_online_text.setText(tmpDCount);
			doctor_online_text.setBackgroundResource(R.drawable.footer_online_background);
		}
		else{

			doctor_online_text.setText(getString(R.string.offline_string));
			doctor_online_text.setBackgroundResource(R.drawable.footer_offline_background);
		}
	}

	public void showListView(boolean isVisible){

		// The loading layout is hidden in both cases. Only the list or the no-data text is shown.
		if(isVisible){

			loading_layout.setVisibility(View.GONE);
			doctor_listview.setVisibility(View.VISIBLE);
			no_data_textview.setVisibility(View.GONE);
		}
		else{

			loading_layout.setVisibility(View.GONE);
			doctor_listview.setVisibility(View.GONE);
			no_data_textview.setVisibility(View.VISIBLE);
		}
	}
	
	public void showDoctorDetail(ChangeListObject pDoctorObj){

		Intent intent = new Intent(getApplicationContext(), MeetDoctorDetailActivity.class);

		Bundle bundle = new Bundle();
		// Only the doctor's entry id is sent, and the screen is started with request code 1011.
		bundle.putInt("DOCTOR_ENTRY_ID_KEY", pDoctorObj.entryID);

		intent.putExtra("bundle_key_show_detail_doctor", bundle);
		startActivityForResult(intent, 1011);
	}
}
