/*
 * Carries one changed doctor entry: a change type, the entry id, its text details, a photo address
 * and an optional decoded photo. The full constructor copies each argument into the matching
 * field, so callers must pass all fourteen in the declared order. professionalPublications is
 * never set by it and stays null. The empty constructor leaves ints at 0 and the reference fields
 * null.
 */
package com.zalrerel.hcm.askadoctor.data;

import android.graphics.Bitmap;

/**	comment  : ChangeListObject store data from Web
 *  ChangeListObject class 
 */
public class ChangeListObject {
	public int changeType;
	public int entryID;
	public String entryCategory;
	public String entryName;
	public String entryTitle;
	public String entryPhotoURL;
	public String entryBlurb;
	public int entryGradYear;
	public String entryAffiliations;
	public String entryAcademic;
	public String entryExpertise;
	public String entryClinic;
	public String professionalPublications;
	/**
	 * Null unless a bitmap is given to the full constructor or assigned afterwards.
	 */
	public Bitmap entryPhoto = null;
	public String entryQualification;
	
	public ChangeListObject (){};
	public ChangeListObject (int pchangeType, int pEntryID, String pEntryCategory, String pEntryName,
			          String pEntryTitle, String pEntryPhotoURL, String pEntryBlurb, int pEntryGradYear,
			          String pEntryAffiliations, String pEntryAcademic, String pEntryExpertise,
			          String pEntryClinic, Bitmap pEntryPhoto, String pQualification)
	{
		changeType = pchangeType;
	    entryID = pEntryID; 
	    entryCategory = pEntryCategory;       
	    entryName = pEntryName;               
	    entryTitle = pEntryTitle;              
	    entryPhotoURL = pEntryPhotoURL;         
	    entryBlurb = pEntryBlurb;               
	    entryGradYear = pEntryGradYear;               
	    entryAffiliations = pEntryAffiliations;      
	    entryAcademic = pEntryAcademic;           
	    entryExpertise = pEntryExpertise;            
	    entryClinic = pEntryClinic;                
	    entryPhoto  = pEntryPhoto;
	    entryQualification = pQualification;
	}
}
