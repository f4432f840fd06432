/*
 * Shows one article page in an embedded WebView, with previous and next controls, a load progress
 * bar and a footer count of online doctors. onCreate reads the URL and category name from the
 * intent bundle. It then looks up the views, wires the listeners and sets up the WebView before
 * loading the URL, so each step finds what the earlier ones set. ArticleWebViewClient keeps link
 * taps inside the view and skips them when offline. After each page it hides the progress bar and
 * refreshes the previous and next buttons. The back key walks the page history before the activity
 * closes.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.common.RetrieveDoctorCountTask;
import com.zalrerel.hcm.askadoctor.standard.util.Utils;

import java.util.ArrayList;

public class ArticleBrowseWebViewActivity extends Activity{
	
	private WebView webview;
	private LinearLayout header_button_layout,list_footer_layout;
	private ImageView mail_image;
	private TextView webViewPrevButton;
	private TextView webViewNextButton;
	private ProgressBar webViewProgressHorizontal;
	private String mArticleBrowseURL,mArticleCategoryName;
	private TextView back_textview,doctor_online_text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.article_browse_webview);
		// Without the bundle both fields stay null; startWebView then loads nothing and initUI
		// leaves the back label as the layout has it.
		Bundle bundle = getIntent().getBundleExtra("bundle_key_article_browse_url");
		if(bundle != null)
		{
			mArticleBrowseURL = bundle.getString("ARTICLE_BROWSE_URL_KEY");
			mArticleCategoryName = bundle.getString("ARTICLE_CATEGORY_TEXT_KEY");
		}
	    // initUI must run first: every later step uses the views it looks up, and it reads
	    // mArticleCategoryName, which is set just above.
	    initUI();
	    registerClickEvent();
	    initWebView();
	    startWebView();
	    callRetrieveDoctorCount();
	}
	
	public void startWebView()
	{
		// A null, empty or one-character URL is skipped, leaving the view blank.
		if(mArticleBrowseURL != null && mArticleBrowseURL.length() > 1)
		{
			try
			{
				// clearView wipes what was drawn before the new page loads; an exception from
				// either call is printed, not rethrown.
				webview.clearView();
				webview.loadUrl(mArticleBrowseURL);
			}catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
	}
	
	public void callRetrieveDoctorCount()
	{
		ArrayList<Object> pParam = new ArrayList<Object>();
		pParam.add(this);
		pParam.add(9);
		new RetrieveDoctorCountTask().execute(pParam);
	}
	
	public void registerClickEvent()
	{
		
		header_button_layout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				 startActivityForResult(new Intent(ArticleBrowseWebViewActivity.this, QuestionOverviewActivity.class), 1005);
				 ArticleBrowseWebViewActivity.this.finish();
			}
		});
		
		mail_image.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
			}
		});
		
		list_footer_layout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Result 1001 with an empty intent goes to the activity that started this one for
				// a result; ArticleBrowserActivity starts it with request code 1011.
				ArticleBrowseWebViewActivity.this.setResult(1001, new Intent());
				ArticleBrowseWebViewActivity.this.finish();
			}
		});
	}
	
	public void setOnlineDoctorCount(int dCount)
	{
		// The footer follows ConfigManager's network flag, not dCount: offline it shows the
		// offline text whatever count arrives, while online a count of 5 is put into the
		// doctor_online_format string.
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
	
	private void initUI()
	{
		header_button_layout = (LinearLayout)findViewById(R.id.header_button_layout);
		mail_image = (ImageView)findViewById(R.id.mail_image);
		webViewProgressHorizontal = (ProgressBar)findViewById(R.id.progress_horizontal);
		webview = (WebView)findViewById(R.id.article_webview);
		webViewPrevButton = (TextView)findViewById(R.id.webViewPrevButton);
		webViewNextButton = (TextView)findViewById(R.id.webViewNextButton); 
		back_textview = (TextView)findViewById(R.id.back_textview);
		list_footer_layout = (LinearLayout)findViewById(R.id.list_footer_layout);
		doctor_online_text = (TextView)findViewById(R.id.doctor_online_text);
		
		if(mArticleCategoryName != null)
		{
			// For a category named Heart this yields the back_to string, a space, then Heart.
			String strBack = this.getString(R.string.back_to) + " " + mArticleCategoryName ;
			back_textview.setText(strBack); 
		}
	}
	
	private void initWebView()
	{	 
		this.webViewPrevButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed so the view's own handling still
				// runs; with no history the touch changes nothing.
				if (ArticleBrowseWebViewActivity.this.webview.canGoBack()) {
					ArticleBrowseWebViewActivity.this.webview.goBack();
				}
				return false;
			}
		});
		
		this.webViewNextButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (ArticleBrowseWebViewActivity.this.webview.canGoForward()) {
					ArticleBrowseWebViewActivity.this.webview.goForward();
				}
				return false;
			}
		}); 
	
		// LOAD_NO_CACHE sends every load to the network instead of stored copies.
		this.webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {  
				// progress runs from 0 to 100; onPageStarted shows the bar and onPageFinished
				// hides it.
				ArticleBrowseWebViewActivity.this.webViewProgressHorizontal.setProgress(progress);
			}
		});
		webview.setWebViewClient(new ArticleWebViewClient());
		
		// A 1 percent initial scale with a wide viewport and FAR zoom starts the page zoomed out;
		// the built-in zoom controls let the user zoom in.
		webview.setInitialScale(1);
		this.webview.getSettings().setBuiltInZoomControls(true);
		this.webview.setVerticalScrollbarOverlay(true);
		this.webview.getSettings().setUseWideViewPort(true);
		this.webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		
		// No page has loaded yet, so both buttons start disabled until onPageFinished refreshes
		// them.
		setEnableWebViewPrevNextButtons();
	}
	
	private class ArticleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean isEnabled = isNetworkEnabled();
			// Offline the link is not followed (this runs on the UI thread, which must not wait for
			// a network); the user taps it again once a connection is back.
			if(!isEnabled)
			{
				return true;
			}
			// Online, the link loads in this same view; returning true keeps the system from
			// handing the URL elsewhere.
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			boolean isEnabled = isNetworkEnabled();
			// count starts at 0, so when offline the first pass returns at once: the sleep, the
			// superclass call and the progress bar are all skipped.
			int count=0;
			while(!isEnabled)
			{
				if(count<=3)
				{
					return;
				}
				try {
					Thread.sleep(500);
					count++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} 
			super.onPageStarted(view, url, favicon);
			ArticleBrowseWebViewActivity.this.webViewProgressHorizontal.setVisibility(View.VISIBLE);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// After a load error the view's cache, form data and history are dropped, so canGoBack
			// is false until new pages load.
			view.clearCache(true);
			Utils.clearCache(getApplicationContext(), 0);
			view.clearFormData();
			view.clearHistory();
			view.destroyDrawingCache();
			System.gc();
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			setEnableWebViewPrevNextButtons();
			ArticleBrowseWebViewActivity.this.webViewProgressHorizontal.setVisibility(View.GONE);
		}
	}
	
	public boolean isNetworkEnabled()
	{
		// Only TYPE_MOBILE and TYPE_WIFI are checked; any other network type counts as offline.
		ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		// a device without a mobile radio has no mobile network info
		NetworkInfo mobileInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
		boolean isWifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		if(isMobile || isWifi) {
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the page history has entries, Back steps through them; only with none left does
		// default handling close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true; 
		}
		return super.onKeyDown(keyCode, event);
	}
	 
	public void setEnableWebViewPrevNextButtons() {
		if (webview != null) {
			if (webview.canGoBack()) {
				webViewPrevButton.setEnabled(true);
			} else {
				webViewPrevButton.setEnabled(false);
			}
			if (webview.canGoForward()) {
				webViewNextButton.setEnabled(true);
			} else {
				webViewNextButton.setEnabled(false);
			}
		}
	}
	
}
