/*
 * Holds one article category entry as public fields: its colour, icon address, decoded icon
 * bitmap, label text and integer reference.
 */
package com.zalrerel.hcm.askadoctor.data;

import android.graphics.Bitmap;

/**	comment  : ArticleListObject store data from DB
 *  ArticleListObject class 
 */
public class ArticleListObject {
	public String articleCategoryColour;
	public String articleCategoryIconURL;
	public Bitmap articleCategoryIcon;
	public String articleCategoryText;
	public int articleCategoryRef;
}
