/*
 * Pairs a category's integer id with its display name.
 */
package com.zalrerel.hcm.askadoctor.data;

/**	comment  : CategoryObject store data from DB
 *  CategoryObject class 
 */
public class CategoryObject {
	
	public int categoryId;
	public String categoryName;
	
}
