package com.zalrerel.hcm.askadoctor.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.data.ArticleObject;
import com.zalrerel.hcm.askadoctor.standard.util.Utils;

import java.util.ArrayList;

/**
 * Row adapter for articles. Each row shows an ArticleObject's publish date, title and description.
 */
public class ArticleBrowseAdapter extends ArrayAdapter<ArticleObject>{

	/**
	 * This is the same list object passed to the ArrayAdapter superclass, so items added or
	 * removed through the adapter are seen here too.
	 */
	private ArrayList<ArticleObject> items;
	private Context mContext;

	public ArticleBrowseAdapter(Context context, int textViewResourceId, ArrayList<ArticleObject> objects) {
		super(context, textViewResourceId, objects);
		items = objects;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View articleBrowseItemView   = convertView;
		ArticleBrowseItemWrapper tmpArticleBrowseItemWrapper = null;

		/*
		 * The convertView argument is a recycled row ("ScrapView").
		 * It will have a non-null value when ListView is asking you recycle the row layout. 
		 * So, when convertView is not null, you should simply update its contents instead of inflating a new row layout.
		 */
		if (articleBrowseItemView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			articleBrowseItemView = vi.inflate(R.layout.article_browse_item, null);
			tmpArticleBrowseItemWrapper = new ArticleBrowseItemWrapper(articleBrowseItemView);
			// The wrapper is kept as the row's tag, so a recycled row reaches its cached child
			// views without new lookups.
			articleBrowseItemView.setTag(tmpArticleBrowseItemWrapper);
		}else {
			tmpArticleBrowseItemWrapper = (ArticleBrowseItemWrapper) articleBrowseItemView.getTag();
		}

		ArticleObject tmpArticleBrowseObj = items.get(position);
		// A null entry is skipped, so a reused row keeps the text of the item it last showed.
		if (tmpArticleBrowseObj != null) {
			tmpArticleBrowseItemWrapper.getArticleWeekText().setText(Utils.getEnStringDate(tmpArticleBrowseObj.publishDate));
			tmpArticleBrowseItemWrapper.getArticleTitleText().setText(tmpArticleBrowseObj.articleTitle);
			// A TextView set to marquee ellipsize only scrolls while selected, so it is selected
			// here rather than waiting for focus.
			tmpArticleBrowseItemWrapper.getArticleTitleText().setSelected(true);

			tmpArticleBrowseItemWrapper.getArticleBodyText().setText(tmpArticleBrowseObj.articleDesc);
			tmpArticleBrowseItemWrapper.getArticleBodyText().setSelected(true);
		}
		return articleBrowseItemView;
	}

	/**
	 * Row holder that looks up each child view on first use and then keeps it for later binds.
	 */
	public class ArticleBrowseItemWrapper 
	{  
		// base view that holds all the widgets in the row layout file  
		private View articleBrowseItemView;  
		// each widget instance is stored here  
		private TextView week_textview; 
		private TextView article_title_textview;
		private TextView article_body_textview;

		/* create instance of wrapper with base view that holds all sub-view   
		 * (each UI component in row layout file)  
		 */   
		public ArticleBrowseItemWrapper(View base) 
		{  
			articleBrowseItemView = base;  
		}  

		// get article publish date text
		public TextView getArticleWeekText()
		{  
			// If the layout has no such id, the field stays null and the lookup runs again on
			// every call.
			if (week_textview == null)
			{     
				week_textview = (TextView) articleBrowseItemView.findViewById(R.id.week_textview);     
			}     
			return week_textview;
		}
		
		// get article title
		public TextView getArticleTitleText()
		{  
			if (article_title_textview == null)
			{     
				article_title_textview = (TextView) articleBrowseItemView.findViewById(R.id.article_title_textview);     
			}     
			return article_title_textview;
		}
		
		// get article body
		public TextView getArticleBodyText()
		{  
			if (article_body_textview == null)
			{     
				article_body_textview = (TextView) articleBrowseItemView.findViewById(R.id.article_body_textview);     
			}     
			return article_body_textview;
		}

	}
}
