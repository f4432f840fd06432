/*
 * Holds one message of a thread: its thread and message references, read status, timestamp text,
 * sender name and title, doctor id, avatar address and body. The argument constructor copies its
 * nine arguments straight into these fields. The empty constructor leaves them 0 or null.
 */
package com.zalrerel.hcm.askadoctor.data;

/**	comment  : MessageObject store data from DB
 *  MessageObject class 
 */
public class MessageObject {
	
	public int threadRef;
	public int messageRef;
	public int readStatus;
	public String messageTimeStamp;
	public String senderName;
	public String senderTitle;
	public int doctorID;
	public String avatarURL;
	public String messageBody;
	
	public MessageObject(){}
	
	public MessageObject(int pThreadRef, int pMessageRef, int pReadStatus, String pMsgTimeStamp,
						 String pSenderName, String pSenderTitle, int pDoctorID, String pAvatarUrl, 
						 String pMessagebody)
	{
		threadRef = pThreadRef;
		messageRef = pMessageRef;
		readStatus = pReadStatus;
		messageTimeStamp = pMsgTimeStamp;
		senderName = pSenderName;
		senderTitle = pSenderTitle;
		doctorID = pDoctorID;
		avatarURL = pAvatarUrl;
		messageBody = pMessagebody;
	}
}
