/*
 * Shows one health tip at a time and lets the user page through the tips of a chosen category.
 * onCreate finds the views first, then wires the clicks, fills the category spinner from the
 * database and asks for the online doctor count. A spinner selection starts a fetch, and its
 * result replaces mTipArray and resets mTipIndex to 0 before showTip draws it. The previous and
 * next links only move mTipIndex and redraw, so mTipArray and mTipIndex together are the state
 * every display step reads.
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
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.common.FetchHealthTipTask;
import com.zalrerel.hcm.askadoctor.common.RetrieveDoctorCountTask;
import com.zalrerel.hcm.askadoctor.data.HealthCategoryObject;
import com.zalrerel.hcm.askadoctor.data.HealthTipObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;
import com.zalrerel.hcm.askadoctor.standard.util.Utils;

import java.util.ArrayList;

/**
 * Daily health tips. The spinner lists the tip categories from the local database; choosing one
 * runs FetchHealthTipTask, whose result comes back through fetchHealthTipCallback. The previous
 * and next links step through the tips of that result.
 */
public class HealthTipsActivity extends Activity {
	
	private LinearLayout header_button_layout;
	private ImageView mail_image;
	
	private Spinner health_tip_spinner;
	/**
	 * Same order as the spinner's labels, so a spinner position is also an index into this list;
	 * initCategorySpinner always leaves it non-null, empty at worst.
	 */
	private ArrayList<HealthCategoryObject> mCategoryArray;
	
	private TextView tip_date_textview;
	private TextView health_tip_title_textview;
	private TextView health_tip_textview;
	private TextView preview_tip_textview;
	private TextView next_tip_textview;
	
	/**
	 * Holds the references from the last fetch result, never the caller's list itself; it stays
	 * empty until the first result arrives, which makes showTip show the no-item text.
	 */
	private ArrayList<HealthTipObject> mTipArray = new ArrayList<HealthTipObject>();
	/**
	 * Index into mTipArray of the tip on screen: 0 whenever the list is empty, otherwise between 0
	 * and size minus 1.
	 */
	private int mTipIndex = 0;
	
	private LinearLayout ask_doctor_layout;
	private TextView doctor_online_text;
	private TextView about_app_text;
	
	/**
	 * initUI must run before registerClickEvent and initCategorySpinner, which use the views it
	 * finds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.health_tip);
		initUI();
		registerClickEvent();
		initCategorySpinner();
		// Runs last because setOnlineDoctorCount writes into doctor_online_text, which initUI must
		// already have found.
		callRetrieveDoctorCount();
	}
	
	
	/***********************************************
	 * Retrieve Doctor Count
	 ***********************************************/
	
	public void callRetrieveDoctorCount()
	{
		// Screen id 1 is the one no other screen sends (0 home, 2 ask, 3 payment, 4 inbox and
		// article categories, 5 message reader, 8 profile, 9 articles, 10 doctors).
		ArrayList<Object> pParam = new ArrayList<Object>();
		pParam.add(this);
		pParam.add(1);
		new RetrieveDoctorCountTask().execute(pParam);
		
	}
	
	/**
	 * The count is shown only while ConfigManager reports the network as up. Otherwise dCount is
	 * ignored and the offline text is shown.
	 */
	public void setOnlineDoctorCount(int dCount)
	{
		if(ConfigManager.getInstance().getNetworkState() == true)
		{
			// The count fills the placeholder of doctor_online_format.
			String tmpDCount = String.format(getString(R.string.doctor_online_format), dCount);
			doctor_online_text.setText(tmpDCount);
			doctor_online_text.setBackgroundResource(R.drawable.footer_online_background);
		}
		else
		{
			doctor_online_text.setText(getString(R.string.offline_string));
			doctor_online_text.setBackgroundResource(R.drawable.footer_offline_background);	
		}
	}
	
	private void initUI()
	{
		header_button_layout = (LinearLayout)findViewById(R.id.header_button_layout);
		mail_image = (ImageView)findViewById(R.id.mail_image);
		
		health_tip_spinner = (Spinner)findViewById(R.id.health_tip_spinner);
		tip_date_textview = (TextView)findViewById(R.id.tip_date_textview);
		health_tip_title_textview = (TextView)findViewById(R.id.health_tip_title_textview);
		health_tip_textview = (TextView)findViewById(R.id.health_tip_textview);
		preview_tip_textview = (TextView)findViewById(R.id.preview_tip_textview);
		next_tip_textview = (TextView)findViewById(R.id.next_tip_textview);
		
		ask_doctor_layout = (LinearLayout)findViewById(R.id.ask_doctor_layout);
		doctor_online_text = (TextView)findViewById(R.id.doctor_online_text);
		about_app_text = (TextView)findViewById(R.id.about_app_text);
	}
	
	/**
	 * Fills the spinner with the tip categories. The spinner reports its first selection after
	 * layout, so the first category's tips are fetched without a tap.
	 */
	private void initCategorySpinner()
	{
		DataBaseHelper dbConnection = null;
		// The connection is closed right after the one query, and the category list is read only
		// after that.
		dbConnection = DatabaseManager.createConnection(dbConnection);
		
		mCategoryArray = DatabaseManager.getHealthTipCategory(dbConnection);
		DatabaseManager.disconnectDB(dbConnection);
		
		// A failed query gives null: the spinner then stays empty.
		if(mCategoryArray == null)
			mCategoryArray = new ArrayList<HealthCategoryObject>();
		
		// The labels are added in list order, which keeps spinner position i matched to
		// mCategoryArray entry i.
		ArrayList<String> spinnerValueArray = new ArrayList<String>();
		for(int index = 0; index < mCategoryArray.size(); index++)
			spinnerValueArray.add(mCategoryArray.get(index).tipCategoryName);
		
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerValueArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		health_tip_spinner.setAdapter(spinnerArrayAdapter);
		
		health_tip_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				// Uses the position straight as a list index, which holds only while the labels
				// and the list keep the same order.
				int categoryId = mCategoryArray.get(position).tipCategoryId;
				new FetchHealthTipTask(HealthTipsActivity.this).execute(categoryId);
			}
			
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}
	
	/**
	 * pTipArray is null when offline, when the category has no tips and on any failure: each of
	 * these shows that there is no tip. Otherwise the first tip is shown.
	 */
	public void fetchHealthTipCallback(ArrayList<HealthTipObject> pTipArray)
	{
		mTipArray.clear();
		// A null result leaves the list empty after the clear.
		if(pTipArray != null)
			mTipArray.addAll(pTipArray);
		
		// The index must go back to 0. Left at, say, 4 from a six-tip result, a following result
		// of two tips would make showTip read past its end.
		mTipIndex = 0;
		showTip();
	}
	
	/**
	 * Shows the tip at mTipIndex, or the no-item text when the list is empty.
	 */
	private void showTip()
	{
		if(mTipArray.size() == 0)
		{
			tip_date_textview.setText("");
			health_tip_title_textview.setText(getString(R.string.no_item_string));
			health_tip_textview.setText("");
			return;
		}
		
		// mTipIndex is within range here, since every change to it is either checked against the
		// list size or a reset to 0.
		HealthTipObject tmpTipObj = mTipArray.get(mTipIndex);
		// The posted date goes through Utils.getEnStringDate, which hands the text back unchanged
		// when it does not parse, and the result fills the placeholder of health_tip_date.
		String tmpDate = String.format(getString(R.string.health_tip_date), Utils.getEnStringDate(tmpTipObj.tipPostedDate));
		tip_date_textview.setText(tmpDate);
		health_tip_title_textview.setText(tmpTipObj.tipTitle);
		health_tip_textview.setText(tmpTipObj.tipText);
	}
	
	public void registerClickEvent()
	{
		header_button_layout.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v)
			{
				startActivityForResult((new Intent(HealthTipsActivity.this ,QuestionOverviewActivity.class)), 1005);
				finish();
			}
			
		});
		
		mail_image.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v)
			{
			}
			
		});
		
		// The index stays within the list: previous stops at the first tip, next at the last.
		preview_tip_textview.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v)
			{
				// With three tips and the index at 0, nothing happens; at 2 it drops to 1 and the
				// tip redraws.
				if(mTipIndex > 0)
				{
					mTipIndex--;
					showTip();
				}
			}
			
		});
		
		next_tip_textview.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v)
			{
				// With three tips the index can reach 2 at most. With an empty list, size minus 1
				// is -1, so the test fails and nothing happens.
				if(mTipIndex < mTipArray.size() - 1)
				{
					mTipIndex++;
					showTip();
				}
			}
			
		});
		
		ask_doctor_layout.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v)
			{
				// This screen finishes, so Back from the ask screen does not return here.
				startActivity(new Intent(HealthTipsActivity.this, AskDoctorActivity.class));
				finish();
			}
			
		});
		
		about_app_text.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
				
				Bundle bundle = new Bundle();
				// HelpActivity shows its about text for 0.
				bundle.putInt("PreviousScreen", 0);
				intent.putExtra("bundle_key_show_help", bundle);
				startActivity(intent);
			}
			
		});
	}
}
