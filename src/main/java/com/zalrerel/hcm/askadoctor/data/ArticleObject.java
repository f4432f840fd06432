/*
 * Holds one article: title, description, link, publish date text and integer reference.
 */
package com.zalrerel.hcm.askadoctor.data;

/**	comment  : ArticleObject store data from DB
 *  ArticleObject class 
 */
public class ArticleObject {

	public String articleTitle;
	public String articleDesc;
	public String articleLink; 
	public String publishDate;
	public int articleRef;
	
}
