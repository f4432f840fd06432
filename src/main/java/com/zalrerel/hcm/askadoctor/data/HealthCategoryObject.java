/*
 * Pairs a health-tip category id with its display name.
 */
package com.zalrerel.hcm.askadoctor.data;

/**	comment  : HealthCategoryObject store data from DB
 *  HealthCategoryObject class 
 */
public class HealthCategoryObject {

	public int tipCategoryId;
	public String tipCategoryName;
}
