/*
 * Groups one conversation thread: its reference, read status, category, title, follow-up
 * allowance, report state and its list of messages. The argument constructor stores the given list
 * itself, not a copy, so later changes to that list show through messageArray.
 */
package com.zalrerel.hcm.askadoctor.data;

import java.util.ArrayList;

/**	comment  : ThreadObject store data from DB
 *  ThreadObject class 
 */
public class ThreadObject {

	public int threadRef;
	public int readStatus;
	public int category;
	public String title;
	public ArrayList<MessageObject> messageArray;
	public int followUpAllowance;
	public int reportState;
	
	public ThreadObject(){}
	
	public ThreadObject(int pThreadRef, int pReadStatus, int pCategory, String pTitle, int pFollowUpAllowance,
						ArrayList<MessageObject> pMessageArray, int pRState)
	{
		threadRef = pThreadRef;
		readStatus = pReadStatus;
		category = pCategory;
		title = pTitle;
		followUpAllowance = pFollowUpAllowance;
		messageArray = pMessageArray;
		reportState = pRState;
	}
}
