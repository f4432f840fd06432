/*
 * Holds one health tip: its reference, its category id and name, title, body text and posted date
 * string.
 */
package com.zalrerel.hcm.askadoctor.data;

/**	comment  : HealthTipObject store data from DB
 *  HealthTipObject class 
 */
public class HealthTipObject {
	
	public int tipRef;
	public int tipCategoryId;
	public String tipCategoryName;
	public String tipTitle;
	public String tipText;
	public String tipPostedDate;
}
