/*
 * Shows the list of article categories and routes the user to an article browser, the question
 * overview, the help screen, or back to its caller with a result code. On creation the list is
 * first filled from the local database, with each category's icon looked up by its reference, and
 * an ArticleSelectionListTask is started whose list, once handed to ArticleSelectionListCallback,
 * replaces those rows. Both paths write into the same mArticleArray that backs the adapter and
 * then notify it. The footer shows either a formatted online-doctor count or an offline label,
 * depending on ConfigManager's network state.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.Adapter.ArticleCategoryAdapter;
import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.common.ArticleSelectionListTask;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.common.RetrieveDoctorCountTask;
import com.zalrerel.hcm.askadoctor.data.ArticleListObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;

import java.util.ArrayList;

public class ArticleSelectorActivity extends Activity {
	
	private LinearLayout header_button_layout;
	private ImageView mail_image;
	
	private TextView no_data_textview;
	private LinearLayout loading_layout;
	
	private ListView article_listview;
	private ArrayList<ArticleListObject> mArticleArray;
	private ArticleCategoryAdapter   mArticleCategoryAdapter;
	
	private ArticleListObject selectedArticleCategoryObj;
	
	private LinearLayout list_footer_layout;
	private LinearLayout ask_doctor_layout;
	private TextView doctor_online_text;
	private TextView about_app_text;
	/**
	 * Set from the first element passed to ArticleSelectionListCallback.
	 */
	private boolean mNetworkState = false;
	
	/**
	 * Order matters here. initUI must run before registerClickEvent, which attaches listeners to
	 * the views it finds. initListView must run before loadArticleCategoryData and the async task, because
	 * both fill mArticleArray and notify its adapter.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_selector);
		initUI();
		registerClickEvent();
		initListView();
		loadArticleCategoryData();
		loadArticleCategory();
		callRetrieveDoctorCount();
		
		
	}
	
	public void loadArticleCategory()
	{
		 // Runs in parallel with the database load done just before it in onCreate.
		 new ArticleSelectionListTask(this).execute();
	}
	
	
	/***********************************************
	 * Retrieve Doctor Count
	 ***********************************************/
	
	public void callRetrieveDoctorCount()
	{
		// The task gets one list holding this activity and the integer 4; AskDoctorActivity passes
		// 2 in the same slot.
		ArrayList<Object> pParam = new ArrayList<Object>();
		pParam.add(this);
		pParam.add(4);
		new RetrieveDoctorCountTask().execute(pParam);
		
	}
	
	public void setOnlineDoctorCount(int dCount)
	{
		
		
		// The network state is read from the ConfigManager singleton when this runs, so offline
		// shows the offline label whatever dCount is.
		if(ConfigManager.getInstance().getNetworkState() == true)
		{
			// For example, dCount 3 is substituted into the doctor_online_format string.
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
		no_data_textview = (TextView)findViewById(R.id.no_data_textview);
        loading_layout = (LinearLayout)findViewById(R.id.loading_layout);
        
        list_footer_layout = (LinearLayout)findViewById(R.id.list_footer_layout);
        ask_doctor_layout = (LinearLayout)findViewById(R.id.ask_doctor_layout);
        doctor_online_text = (TextView)findViewById(R.id.doctor_online_text);
        about_app_text = (TextView)findViewById(R.id.about_app_text);
	}
	
	private void initListView()
	{
		
		mArticleArray = new ArrayList<ArticleListObject>();
		// The adapter is given mArticleArray itself, so later additions to that list appear after
		// notifyDataSetChanged.
		mArticleCategoryAdapter = new ArticleCategoryAdapter(this, R.layout.article_category_item, mArticleArray);
		mArticleCategoryAdapter.clear();
		
		article_listview = (ListView)findViewById(R.id.article_listview);
		article_listview.setAdapter(mArticleCategoryAdapter);
		// With normal transcript mode the list scrolls to new rows only if it is already showing
		// the bottom.
		article_listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		article_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
			    // The clicked row is also kept in selectedArticleCategoryObj.
			    selectedArticleCategoryObj = mArticleCategoryAdapter.getItem(position);
			    
			    if(selectedArticleCategoryObj != null)
			     showArticleBrowser(selectedArticleCategoryObj);
			}
			
		});
		mArticleCategoryAdapter.notifyDataSetChanged();
	}
	
	public void showArticleBrowser(ArticleListObject pArticleCategoryObj)
	{
		
		Intent intent = new Intent(getApplicationContext(), ArticleBrowserActivity.class);
        Bundle bundle = new Bundle();
        
        // The reference and text travel in a nested bundle under bundle_key_article_browse_id.
        bundle.putInt("ARTICLE_CATEGORY_REF_KEY", pArticleCategoryObj.articleCategoryRef);
        bundle.putString("ARTICLE_CATEGORY_TEXT_KEY", pArticleCategoryObj.articleCategoryText);
        intent.putExtra("bundle_key_article_browse_id", bundle);
        // Request code 1010 is the one handled in onActivityResult.
        startActivityForResult(intent, 1010);
        
	}
	
	/**
	 * Expects element 0 to be a Boolean and element 1 to be an ArrayList of ArticleListObject or
	 * null; a null list shows the no-data text instead of the list.
	 */
	public void ArticleSelectionListCallback(ArrayList<Object> pParamArray)
	{
		
		if(pParamArray != null)
		{
			mNetworkState = (Boolean)pParamArray.get(0);
			
			if(pParamArray.get(1) != null) 
			{
			
			  ArrayList<ArticleListObject>tmpArrayList = (ArrayList<ArticleListObject>)pParamArray.get(1);
			  // Clearing first means the database rows loaded in onCreate are replaced, not
			  // duplicated.
			  if(mArticleArray.size() > 0)
			    mArticleArray.clear();
			  mArticleArray.addAll(tmpArrayList);
			  
			  mArticleCategoryAdapter.notifyDataSetChanged();
			  
			  // A non-null but empty list still takes this branch, showing an empty list rather
			  // than the no-data text.
			  showListView(true);
			}
			else
			{
				showListView(false);
			}
			
		}
	}
	
	
	public void showListView(boolean isVisible)
	{
		// The loading view is hidden in both branches; exactly one of the list and the no-data
		// text is visible.
		if(isVisible == true)
		{
			loading_layout.setVisibility(View.GONE);
			article_listview.setVisibility(View.VISIBLE);
			no_data_textview.setVisibility(View.GONE);
		}
		else
		{
			loading_layout.setVisibility(View.GONE);
			article_listview.setVisibility(View.GONE);
			no_data_textview.setVisibility(View.VISIBLE);
		}
	}
	
	
	public void registerClickEvent()
	{
		header_button_layout.setOnClickListener(new View.OnClickListener(){
	    	
			public void onClick(View v)
			{
				startActivityForResult((new Intent(ArticleSelectorActivity.this ,QuestionOverviewActivity.class)), 1005);
				// This screen finishes straight after starting QuestionOverviewActivity, and
				// onActivityResult here has no case for 1005.
				finish();
			}
			
		});
		
        mail_image.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v)
			{
				
			}
			
		});
        
        list_footer_layout.setOnClickListener(new View.OnClickListener(){
	    	
			public void onClick(View v)
			{
				// Result 1001 is handed back to whichever activity started this one.
				setResult(1001, new Intent());
				finish();
			}
			
		});
        
        ask_doctor_layout.setOnClickListener(new View.OnClickListener(){
	    	
			public void onClick(View v)
			{
				// Result 1006 is the same code onActivityResult forwards when the article browser
				// returns it.
				setResult(1006, new Intent());
				finish();
			}
			
		});
        
        about_app_text.setOnClickListener(new View.OnClickListener(){
	    	
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
		        
		        Bundle bundle = new Bundle();
		        // PreviousScreen 0 is sent here; AskDoctorActivity's help button sends 2.
		        bundle.putInt("PreviousScreen", 0);
		        intent.putExtra("bundle_key_show_help", bundle);
			    startActivity(intent);
			
				
			}
			
		});
			
        
        
	}
	 
	public void loadArticleCategoryData()
	{
		
		
		  DataBaseHelper dbConnection = null;
	      dbConnection = DatabaseManager.createConnection(dbConnection);
	      
		  // Expects a non-null list; its size drives both the icon loop and whether the list is
		  // shown.
		  ArrayList<ArticleListObject> tmpAdapterArray = DatabaseManager.loadArticleCategoryList(dbConnection);
		  
		  int categoryCount = tmpAdapterArray.size();
		  
		  for (int index = 0; index < categoryCount; index++)
		  {
			  ArticleListObject tmpACategoryObj = tmpAdapterArray.get(index);
			  // Icons are fetched one per category, keyed by articleCategoryRef, on the same open
			  // connection.
			  tmpACategoryObj.articleCategoryIcon = DatabaseManager.getArticleListPhotoFromDB(dbConnection, tmpACategoryObj.articleCategoryRef);
		  }
		  // The connection is closed before the UI list is touched.
		  DatabaseManager.disconnectDB(dbConnection);
		  
		  
		  
		  if(mArticleArray.size() > 0 )
	        mArticleArray.clear();
		  mArticleArray.addAll(tmpAdapterArray);
		  // With zero categories showListView is not called, so the loading view stays until the
		  // async callback decides.
		  if(categoryCount > 0)
	        showListView(true);
		  mArticleCategoryAdapter.notifyDataSetChanged();
		   
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode)
	    {
	        case 1010: {
	            // A 1006 from the article browser is passed up unchanged and this screen closes,
	            // so the request unwinds to this activity's caller.
	            if(resultCode == 1006)
	            { 
	            	setResult(1006, new Intent());
					finish();
	            }
	            break;
	        }
	        
	    }
	}
	
		
	
	

}
