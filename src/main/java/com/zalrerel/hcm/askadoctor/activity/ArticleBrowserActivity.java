/*
 * Lists article titles for one category and pages in more as the user scrolls to the bottom.
 * onCreate reads the category id and name from the intent bundle and shows the category image from
 * the local database. It then builds an empty list and requests the first page from
 * ArticleTitleDownload. Each page is appended through articleTitleDownloadCallback and
 * loadArticleData, which switch between the list and a no-data message. The isWorking flag allows
 * one scroll-triggered request at a time, and none is made once 100 or more items are held.
 * Tapping a title opens ArticleBrowseWebViewActivity for that article.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.Adapter.ArticleBrowseAdapter;
import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.common.ArticleTitleDownload;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.common.RetrieveDoctorCountTask;
import com.zalrerel.hcm.askadoctor.data.ArticleObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;

import java.util.ArrayList;

public class ArticleBrowserActivity extends Activity
{
	private LinearLayout header_button_layout,loading_layout,list_footer_layout,ask_doctor_layout;
	private TextView about_app_text,article_category_textview,no_data_textview,doctor_online_text;
	private ImageView article_category_imageview,mail_image;
	private int mArticleCategoryRef;
	private String mArticleCategoryText;
	
	private ListView article_listview;
	private ArrayList<ArticleObject> mArticleBrowseArray; 
	private ArticleBrowseAdapter mArticleBrowseAdapter;
	private ArticleObject selectedArticleBrowseObj;
	private boolean isWorking = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_browse);
		// A missing bundle leaves the id at 0, which skips the database lookup, and the name null.
		Bundle bundle = getIntent().getBundleExtra("bundle_key_article_browse_id");
		if(bundle != null)
		{
			mArticleCategoryRef = bundle.getInt("ARTICLE_CATEGORY_REF_KEY");
			mArticleCategoryText = bundle.getString("ARTICLE_CATEGORY_TEXT_KEY");
		}
		initUI();
		registerClickEvent();
		setAricleCategoryData();
		// initListView must come before callArticleBrowseApi, which reads the size of the list
		// created there; the first request starts at offset 0.
		initListView();
		callArticleBrowseApi();
		callRetrieveDoctorCount();
	}
	
	private void initListView()
	{
		mArticleBrowseArray = new ArrayList<ArticleObject>();
		mArticleBrowseAdapter = new ArticleBrowseAdapter(ArticleBrowserActivity.this, R.layout.article_browse_item, mArticleBrowseArray);
		mArticleBrowseAdapter.clear();
		article_listview = (ListView)findViewById(R.id.article_listview);
		article_listview.setAdapter(mArticleBrowseAdapter);
		// TRANSCRIPT_MODE_NORMAL scrolls to appended items only when the last row is already
		// visible.
		article_listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		article_listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// A null item at the tapped position is ignored.
				selectedArticleBrowseObj = mArticleBrowseAdapter.getItem(position);
				if(selectedArticleBrowseObj != null)
				{
					showArticlePage(selectedArticleBrowseObj);
				}
			}
		});
		article_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// With 20 items, first visible position 14 and 6 child rows, 14 + 6 >= 20
					// means the last row is on screen, so a request is made.
					int firstVisiblePosition = article_listview.getFirstVisiblePosition();
					int childCount = article_listview.getChildCount();
					int totalArticleArray = mArticleBrowseArray.size();
					// load the next page once the end of the list is reached
					if(firstVisiblePosition + childCount >= totalArticleArray && totalArticleArray < 100 && !isWorking)
					{
						// Set before the call so further idle events are ignored until
						// articleTitleDownloadCallback clears it.
						isWorking = true;
						callArticleBrowseApi();
					}
					break;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
	}

	public void showArticlePage(ArticleObject pArticleObj)
	{
		Intent intent = new Intent(getApplicationContext(), ArticleBrowseWebViewActivity.class);
		Bundle bundle = new Bundle();
		// The link is appended to a fixed host; the keys and bundle name match what
		// ArticleBrowseWebViewActivity reads, and the category name becomes its back label.
		bundle.putString("ARTICLE_BROWSE_URL_KEY", "http://articles.host.example/" + pArticleObj.articleLink);
		bundle.putString("ARTICLE_CATEGORY_TEXT_KEY", mArticleCategoryText);
		intent.putExtra("bundle_key_article_browse_url", bundle);
		startActivityForResult(intent, 1011);
	}
	
	public void callArticleBrowseApi()
	{
		// The current item count is the offset for the next page: with 20 loaded, the request
		// starts at 20.
		int startPoint = mArticleBrowseArray.size();
		ArrayList<Object> pParamArray = new ArrayList<Object>();
		pParamArray.add(mArticleCategoryRef);
		pParamArray.add(startPoint);
		new ArticleTitleDownload(this).execute(pParamArray);
	}
	
	public void loadArticleData(boolean isClear, ArrayList<ArticleObject> pArticleBrowseArray)
	{
		// With isClear set, the incoming list itself is emptied, so nothing is added and the shown
		// items stay; callers in this class pass false.
		if(isClear && pArticleBrowseArray.size()>0)
		{
			pArticleBrowseArray.clear();
		}
		mArticleBrowseArray.addAll(pArticleBrowseArray);
		// Both outcomes hide the loading layout; an empty first page shows the no-data text in
		// place of the list.
		if (mArticleBrowseArray.size() < 1)
		{
			showListView(false);
		}else
		{
			showListView(true);
		}
		mArticleBrowseAdapter.notifyDataSetChanged();
	}
	
	private void setAricleCategoryData()
	{
		// No lookup is made for id 0; the connection is closed after reading, and a null image
		// leaves the image view unchanged.
		if(mArticleCategoryRef > 0)
		{
			DataBaseHelper dbConnection = null;
			dbConnection = DatabaseManager.createConnection(dbConnection);
			Bitmap tmpCategoryImage = DatabaseManager.getArticleListPhotoFromDB(dbConnection, mArticleCategoryRef);
			if(tmpCategoryImage != null)
			{
				article_category_imageview.setImageBitmap(tmpCategoryImage);
			}
			DatabaseManager.disconnectDB(dbConnection);
		}
		article_category_textview.setText(mArticleCategoryText);
	}
	
	private void initUI()
	{
		header_button_layout = (LinearLayout)findViewById(R.id.header_button_layout);
		about_app_text = (TextView)findViewById(R.id.about_app_text);
		mail_image = (ImageView)findViewById(R.id.mail_image);
		article_category_imageview = (ImageView)findViewById(R.id.article_category_imageview);
		article_category_textview = (TextView)findViewById(R.id.article_category_textview);
		no_data_textview = (TextView)findViewById(R.id.no_data_textview);
		loading_layout = (LinearLayout)findViewById(R.id.loading_layout);
		list_footer_layout = (LinearLayout)findViewById(R.id.list_footer_layout);
		ask_doctor_layout = (LinearLayout)findViewById(R.id.ask_doctor_layout);
		doctor_online_text = (TextView)findViewById(R.id.doctor_online_text);
	}
	
	public void callRetrieveDoctorCount()
	{
		ArrayList<Object> pParam = new ArrayList<Object>();
		pParam.add(this);
		pParam.add(9);
		new RetrieveDoctorCountTask().execute(pParam);
	}
	
	/**
	 * Offline per ConfigManager it shows the offline text whatever dCount is; otherwise dCount is
	 * formatted into doctor_online_format.
	 */
	public void setOnlineDoctorCount(int dCount)
	{
		if (ConfigManager.getInstance().getNetworkState())
		{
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
	
	public void showListView(boolean isVisible)
	{
		if(isVisible)
		{
			loading_layout.setVisibility(View.GONE);
			article_listview.setVisibility(View.VISIBLE);
			no_data_textview.setVisibility(View.GONE);
		}else
		{
			loading_layout.setVisibility(View.GONE);
			article_listview.setVisibility(View.GONE);
			no_data_textview.setVisibility(View.VISIBLE);
		}
	}
	
	public void registerClickEvent()
	{
		header_button_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				 startActivityForResult(new Intent(ArticleBrowserActivity.this, QuestionOverviewActivity.class), 1005);
				 ArticleBrowserActivity.this.finish();
			}
		});
		
		mail_image.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
			}
		});
		
		list_footer_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Result 1001 reports the footer tap to the caller and closes this screen;
				// ask_doctor_layout below reports 1006 the same way.
				ArticleBrowserActivity.this.setResult(1001, new Intent());
				ArticleBrowserActivity.this.finish();
			}
		});
		
		ask_doctor_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ArticleBrowserActivity.this.setResult(1006, new Intent());
				ArticleBrowserActivity.this.finish();
			}
		});
		
		about_app_text.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
				Bundle bundle = new Bundle();
				// HelpActivity is started without a result, given PreviousScreen 0 in the
				// bundle_key_show_help bundle.
				bundle.putInt("PreviousScreen", 0);
				intent.putExtra("bundle_key_show_help", bundle);
				startActivity(intent);
			}
		});
	}
	
	public void articleTitleDownloadCallback(ArrayList<ArticleObject> pResultArray)
	{
		// Cleared first, even for a null result, so a later scroll can trigger the next request.
		isWorking =false;
		if(pResultArray != null)
		{
			// Both branches append the page the same way.
			if (mArticleBrowseArray.size() < 1)
			{
				loadArticleData(false, pResultArray);
			}
			else
			{
				loadArticleData(false,pResultArray);
			}
		}
	}
}
