/*
 * Lets the user write a question with a title, a body and a category chosen from a spinner filled
 * from the database, optionally pre-filled from a bundle under bundle_key_query_info. When both
 * text fields are non-empty, tapping the ask area records the chosen category as the user's last
 * category in ConfigManager.userInfo and in the database, then opens PaymentChoiceActivity with
 * request code 1002. A 1001 result from that flow is passed up and closes this screen, while 1006
 * clears the form. The footer shows the online-doctor count reported through setOnlineDoctorCount
 * or an offline label.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.common.RetrieveDoctorCountTask;
import com.zalrerel.hcm.askadoctor.data.CategoryObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;

import java.util.ArrayList;

public class AskDoctorActivity extends Activity {
	private EditText titleText;
	private Spinner CategorySpinner;
	private EditText bodyText;
	private LinearLayout askDoctorLayout;
	private ArrayAdapter<String> spinnerArrayAdapter;
	private ArrayList<String> spinnerValueArray = new ArrayList<String>();
	private ArrayList<CategoryObject> categoryArray;
	private TextView doctor_online_text;
	private LinearLayout header_button_layout;
	private TextView about_app_text;
	private ImageView help_ask_button;
	private int mDoctorCount;
	
	/**
	 * Both text defaults are empty so the fields start blank when no bundle is supplied.
	 */
	private String  strQeuryTitle ="";
	private String  strQueryBody ="";
	/**
	 * Defaults to 1 without a bundle; with a bundle lacking the Category key, Bundle.getInt yields
	 * 0 instead.
	 */
	private int categoryId = 1; 
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    
	    Bundle bundle = getIntent().getBundleExtra("bundle_key_query_info");
	    if (bundle != null)
	    {
	    	strQeuryTitle = bundle.getString("Title");
	    	strQueryBody = bundle.getString("Question");
	    	categoryId = bundle.getInt("Category");
	        
	    }
		
		
		setContentView(R.layout.ask_doctor);
		initControl();
		callRetrieveDoctorCount();
		initCategorySpinner();
		
		// Must run after initControl and initCategorySpinner, since it uses the views and
		// categoryArray those set up.
		setData();
	}
	
	public void setData()
	{
		titleText.setText(strQeuryTitle);
		bodyText.setText(strQueryBody);
		
		// Relies on categoryArray having been set by initCategorySpinner.
		int count = categoryArray.size();
		for(int index = 0 ; index < count ; index ++)
		{
			CategoryObject tmpCategory = categoryArray.get(index);
			// Matches by category id, not position: with ids [1, 3, 7] and categoryId 3, index 1
			// is selected; with no match the spinner keeps its default first item.
			if(categoryId == tmpCategory.categoryId)
				CategorySpinner.setSelection(index);
		}
		
	}
	
	public void initControl()
	{
		 header_button_layout = (LinearLayout)findViewById(R.id.header_button_layout);
		 titleText = (EditText)findViewById(R.id.title_editText);
		 CategorySpinner = (Spinner)findViewById(R.id.category_spinner);
		 bodyText = (EditText)findViewById(R.id.body_editText);
		 askDoctorLayout = (LinearLayout)findViewById(R.id.ask_doctor_layout);
		 doctor_online_text = (TextView)findViewById(R.id.doctor_online_text);
		 help_ask_button = (ImageView)findViewById(R.id.help_ask_button);
		 about_app_text = (TextView)findViewById(R.id.about_app_text);
		
		 
		askDoctorLayout.setOnClickListener(new View.OnClickListener(){
		    	
				public void onClick(View v)
				{
					// Each field needs at least one character; whitespace alone counts.
					if(titleText.getText().toString().length() >=1 && bodyText.getText().toString().length() >=1)
					{
						
						Intent intent = new Intent(getApplicationContext(), PaymentChoiceActivity.class);
				        
				        Bundle bundle = new Bundle();
				        bundle.putString("Title", titleText.getText().toString());
				        bundle.putString("Question", bodyText.getText().toString());
				        
				        //get spinner position. and find item in category array
				        
				        int selectedIndex = CategorySpinner.getSelectedItemPosition();
				        
				        // Spinner positions map directly to categoryArray indexes because
				        // initCategorySpinner adds the labels in the same order.
				        bundle.putInt("Category", categoryArray.get(selectedIndex).categoryId);
				        // The home screen's doctor card opens on the speciality last asked.
				        ConfigManager.userInfo.lastCategory = categoryArray.get(selectedIndex).categoryId;
				        DataBaseHelper dbConnection = null;
				        // A fresh connection is opened and closed on every successful submit just
				        // to persist the last category.
				        dbConnection = DatabaseManager.createConnection(dbConnection);
				        DatabaseManager.updateLastCategory(dbConnection, ConfigManager.userInfo.lastCategory);
				        DatabaseManager.disconnectDB(dbConnection);
				        intent.putExtra("bundle_key_payment_choice", bundle);
				        // Request code 1002 is matched in onActivityResult for the payment flow's
				        // outcome.
				        startActivityForResult(intent, 1002);
					}
					else
					{
						showEnteryConfirmDialog();
					}
				}
				
			});
		
		 help_ask_button.setOnClickListener(new View.OnClickListener(){
		    	
				public void onClick(View v)
				{
					Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
			        
			        Bundle bundle = new Bundle();
			        // PreviousScreen 2 identifies this screen to HelpActivity; the about text
			        // below sends 0.
			        bundle.putInt("PreviousScreen", 2);
			        intent.putExtra("bundle_key_show_help", bundle);
				    startActivity(intent);
				}
				
			});
		 
		 
		 header_button_layout.setOnClickListener(new View.OnClickListener(){
		    	
				public void onClick(View v)
				{
					startActivityForResult((new Intent(AskDoctorActivity.this ,QuestionOverviewActivity.class)), 1005);
					finish();
				}
				
			});
		 
		  about_app_text.setOnClickListener(new View.OnClickListener(){
		    	
				public void onClick(View v)
				{
					Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
			        
			        Bundle bundle = new Bundle();
			        bundle.putInt("PreviousScreen", 0);
			        intent.putExtra("bundle_key_show_help", bundle);
				    startActivity(intent);
				
					
				}
				
			});
		 
	}
	
	 public void showEnteryConfirmDialog()
	    {
		 
		  // The OK button only dismisses the dialog, leaving whatever was typed in place.
		  AlertDialog.Builder updateDialog = new AlertDialog.Builder(this);
		  updateDialog.setTitle(getString(R.string.confirm));
		  updateDialog.setMessage(getString(R.string.please_enter_title_and_question));
		  
		  updateDialog.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
		  
			    	dialog.dismiss();
			    	
			    }});
		  updateDialog.show();
		   
		  
	    }	
	
	/************************************************
	 * 
	 * initialize Category Spinner
	 ************************************************/
	public void initCategorySpinner()
	{
		DataBaseHelper dbConnection = null;
	    dbConnection = DatabaseManager.createConnection(dbConnection);
	    // The same categoryArray later drives both setData and the submit handler's id lookup.
	    categoryArray = DatabaseManager.getCategory(dbConnection);
	    
	    if(categoryArray != null)
	    {
	    	int categoryCount = categoryArray.size();
	    	
	    	if(spinnerValueArray.size()>1)
	    		spinnerValueArray.clear();
	    	
	    	for(int index = 0 ; index <  categoryCount ; index ++)
	    	{
	    		CategoryObject tmpObject = categoryArray.get(index);
	    		// Labels are appended in categoryArray order, which keeps position and index
	    		// aligned.
	    		spinnerValueArray.add(tmpObject.categoryName);
	    	}
	    	spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerValueArray);
	    	spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	CategorySpinner.setAdapter(spinnerArrayAdapter);
	        DatabaseManager.disconnectDB(dbConnection);
	    }
	        
		
	    
		
		
	}
	
	public void callRetrieveDoctorCount()
	{
		
		ArrayList<Object> pParam = new ArrayList<Object>();
		pParam.add(this);
		// The task gets this activity and the integer 2; ArticleSelectorActivity passes 4 in the
		// same slot.
		pParam.add(2);
		new RetrieveDoctorCountTask().execute(pParam);
		
	}
	
	public void setOnlineDoctorCount(int dCount)
	{
		// The count is kept in mDoctorCount, but the text still depends on ConfigManager's network
		// state read at this moment.
		mDoctorCount = dCount;
		
		if(ConfigManager.getInstance().getNetworkState() == true)
		{
			String tmpDCount = String.format(getString(R.string.doctor_online_format), mDoctorCount);
			doctor_online_text.setText(tmpDCount);
		    doctor_online_text.setBackgroundResource(R.drawable.footer_online_background);
		}
		else
		{
			doctor_online_text.setText(getString(R.string.offline_string));
			doctor_online_text.setBackgroundResource(R.drawable.footer_offline_background);	
		}
		
		
	  } 
	
	@Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data)
	   {
		
	       
	      switch (requestCode)
	      {
	        case 1002: 
	        {
	               // A 1001 from the payment flow is forwarded to this screen's caller and the
	               // screen closes.
	               if (resultCode == 1001)
	               {
	                 setResult(1001, new Intent());
	                 finish();
	               }
	               
	               else if (resultCode == 1006)
	               {
	            	   // A 1006 resets the form to blank fields and the first category, so the
	            	   // next question starts fresh.
	            	   titleText.setText("");
       				   bodyText.setText("");
       				   CategorySpinner.setSelection(0);
	               }
	               
	               break;
	        }
	        
	        case 1005: 
	        {
	               // The same 1006 reset applies when returning from the question overview.
	               if (resultCode == 1006)
	               {
	            	   titleText.setText("");
       				   bodyText.setText("");
       				   CategorySpinner.setSelection(0);
	               }
	               
	               break;
	        }
	        
	      }
	 
	 	}
		
	
	
	


}
