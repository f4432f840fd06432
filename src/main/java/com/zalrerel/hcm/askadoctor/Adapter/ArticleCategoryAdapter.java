package com.zalrerel.hcm.askadoctor.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.data.ArticleListObject;

import java.util.ArrayList;

/**
 * Row adapter for article categories. Each row shows an ArticleListObject's optional icon and its
 * category name.
 */
public class ArticleCategoryAdapter extends ArrayAdapter<ArticleListObject>{

	/**
	 * This is the same list object given to the ArrayAdapter superclass, so changes made through
	 * the adapter show here.
	 */
	private ArrayList<ArticleListObject> items;
	private Context mContext;

	public ArticleCategoryAdapter(Context context, int textViewResourceId, ArrayList<ArticleListObject> objects) {
		super(context, textViewResourceId, objects);
		items = objects;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View articleCategoryItemView   = convertView;
		ArticleCategoryItemWrapper tmpArticleCategoryItemWrapper = null;

		/*
		 * The convertView argument is a recycled row ("ScrapView").
		 * It will have a non-null value when ListView is asking you recycle the row layout. 
		 * So, when convertView is not null, you should simply update its contents instead of inflating a new row layout.
		 */
		if (articleCategoryItemView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			articleCategoryItemView = vi.inflate(R.layout.article_category_item, null);
			tmpArticleCategoryItemWrapper = new ArticleCategoryItemWrapper(articleCategoryItemView);
			// Storing the wrapper as the tag lets a recycled row skip the child view lookups.
			articleCategoryItemView.setTag(tmpArticleCategoryItemWrapper);
		}else {
			tmpArticleCategoryItemWrapper = (ArticleCategoryItemWrapper) articleCategoryItemView.getTag();
		}

		ArticleListObject tmpArticleCategoryObj = items.get(position);
		if (tmpArticleCategoryObj != null) {
			// An entry with no icon shows the layout's default icon, not a recycled row's last one.
			if (tmpArticleCategoryObj.articleCategoryIcon != null) {
				tmpArticleCategoryItemWrapper.getArticleImage().setImageBitmap(tmpArticleCategoryObj.articleCategoryIcon);
			} else {
				tmpArticleCategoryItemWrapper.getArticleImage().setImageResource(R.drawable.tip);
			}
			tmpArticleCategoryItemWrapper.getArticleCategoryText().setText(tmpArticleCategoryObj.articleCategoryText);
			// Selected so that marquee ellipsize, if the layout uses it, scrolls the name without
			// focus.
			tmpArticleCategoryItemWrapper.getArticleCategoryText().setSelected(true);
		}
		return articleCategoryItemView;
	}

	/**
	 * Holder for one category row. Each child view is found once, on first request, and then
	 * cached.
	 */
	public class ArticleCategoryItemWrapper 
	{  
		// base view that holds all the widgets in the row layout file  
		private View articleCategoryItemView;  
		// each widget instance is stored here  
		private ImageView article_category_image;
		private RelativeLayout article_category_layout;
		private TextView article_category_text;

		/* create instance of wrapper with base view that holds all sub-view   
		 * (each UI component in row layout file)  
		 */   
		public ArticleCategoryItemWrapper(View base) 
		{  
			articleCategoryItemView = base;  
		}  

		// get article image
		public ImageView getArticleImage()
		{  
			// The field stays null, and the lookup repeats, if the layout has no view with this
			// id.
			if (article_category_image == null)
			{     
				article_category_image = (ImageView) articleCategoryItemView.findViewById(R.id.article_category_image);     
			}     
			return article_category_image;
		}

		// get article category layout
		public RelativeLayout getArticleCategoryLayout()
		{  
			if (article_category_layout == null)
			{     
				article_category_layout = (RelativeLayout) articleCategoryItemView.findViewById(R.id.article_category_layout);     
			}     
			return article_category_layout;
		}

		// get article category text
		public TextView getArticleCategoryText()
		{  
			if (article_category_text == null)
			{     
				article_category_text = (TextView) articleCategoryItemView.findViewById(R.id.article_category_text);     
			}     
			return article_category_text;
		}


	}
}
