package com.zalrerel.hcm.askadoctor.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.data.MessageObject;
import com.zalrerel.hcm.askadoctor.data.ThreadObject;
import com.zalrerel.hcm.askadoctor.standard.util.Utils;

import java.util.ArrayList;

/**
 * Inbox adapter with one row per thread. Each row shows the sender or waiting state, the read
 * state, the date and the subject.
 */
public class ThreadAdapter extends ArrayAdapter<ThreadObject>{

	/**
	 * This is the same list object the ArrayAdapter superclass holds, so adapter changes appear
	 * here.
	 */
	private ArrayList<ThreadObject> items;
	private Context mContext;

	public ThreadAdapter(Context context, int textViewResourceId, ArrayList<ThreadObject> objects) {
		super(context, textViewResourceId, objects);
		items = objects;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View threadItemView   = convertView;
		ThreadItemWrapper tmpThreadItemWrapper = null;

		/*
		 * The convertView argument is a recycled row ("ScrapView").
		 * It will have a non-null value when ListView is asking you recycle the row layout. 
		 * So, when convertView is not null, you should simply update its contents instead of inflating a new row layout.
		 */
		if (threadItemView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			threadItemView = vi.inflate(R.layout.inbox_item, null);
			tmpThreadItemWrapper = new ThreadItemWrapper(threadItemView);
			// The wrapper is tagged onto the row so later binds of the recycled view reuse its
			// cached children.
			threadItemView.setTag(tmpThreadItemWrapper);
		}else {
			tmpThreadItemWrapper = (ThreadItemWrapper) threadItemView.getTag();
		}

		ThreadObject tmpThreadObj = items.get(position);
		if (tmpThreadObj != null) {
			// messageArray must hold at least one message. get(0) throws on an empty thread.
			MessageObject tmpMsgObj = tmpThreadObj.messageArray.get(0);//for display with doctor name and date
			// If the first message is the user's own, no doctor has answered, so a waiting label
			// replaces the name.
			if (tmpMsgObj.senderName.equals("You")) {
				tmpThreadItemWrapper.getDoctor_name_textview().setText(R.string.awaiting_reply);
			}else{
				tmpThreadItemWrapper.getDoctor_name_textview().setText(tmpMsgObj.senderName);
			}

			// read status: 0 processing, 1 unread, 2 read, 3 failed
			switch (tmpThreadObj.readStatus) {
			// Codes outside 0 to 3 match no case, so a recycled row keeps the previous thread's
			// state text and icon.
			case 0:
				tmpThreadItemWrapper.getAnsweredTextview().setText(R.string.thread_state_processing);
				// The state icon is set as the ImageView background, not as its image.
				tmpThreadItemWrapper.getInboxStateImage().setBackgroundResource(R.drawable.icon_payment_progress);
				break;
			case 1:
				tmpThreadItemWrapper.getAnsweredTextview().setText(R.string.thread_state_unread);
				tmpThreadItemWrapper.getInboxStateImage().setBackgroundResource(R.drawable.unread_message);
				break;
			case 2:
				tmpThreadItemWrapper.getAnsweredTextview().setText(R.string.thread_state_read);
				tmpThreadItemWrapper.getInboxStateImage().setBackgroundResource(R.drawable.read_message);
				break;
			case 3:
				tmpThreadItemWrapper.getAnsweredTextview().setText(R.string.thread_state_failed);
				tmpThreadItemWrapper.getInboxStateImage().setBackgroundResource(R.drawable.icon_payment_failed);	
				break;		
			}

			// The date shown is that of the same first message used for the name.
			tmpThreadItemWrapper.getDateTextview().setText(Utils.getEnStringDateTime(tmpMsgObj.messageTimeStamp));
			tmpThreadItemWrapper.getDateTextview().setSelected(true);

			tmpThreadItemWrapper.getSubjectTextview().setText(tmpThreadObj.title);

		}
		return threadItemView;
	}

	/**
	 * Holder for one inbox row. Each child view is found on first use and cached.
	 */
	public class ThreadItemWrapper 
	{  
		// base view that holds all the widgets in the row layout file  
		private View threadItemView;  
		// each widget instance is stored here  
		private ImageView inbox_state_image;
		private TextView doctor_name_textview;
		private TextView answeredTextview;
		private TextView subjectTextview;
		private TextView date_textview;

		/* create instance of wrapper with base view that holds all sub-view   
		 * (each UI component in row layout file)  
		 */   
		public ThreadItemWrapper(View base) 
		{  
			threadItemView = base;  
		}  

		// get inbox state image
		public ImageView getInboxStateImage()
		{  
			if (inbox_state_image == null)
			{     
				inbox_state_image = (ImageView) threadItemView.findViewById(R.id.inbox_state_image);     
			}     
			return inbox_state_image;
		}

		// get doctor name
		public TextView getDoctor_name_textview()
		{  
			if (doctor_name_textview == null)
			{     
				doctor_name_textview = (TextView) threadItemView.findViewById(R.id.doctor_name_textview);     
			}     
			return doctor_name_textview;
		}

		// get answered
		public TextView getAnsweredTextview()
		{  
			if (answeredTextview == null)
			{     
				// The field name differs from the layout id answered_textview.
				answeredTextview = (TextView) threadItemView.findViewById(R.id.answered_textview);     
			}     
			return answeredTextview;
		}

		// get subject info
		public TextView getSubjectTextview()
		{  
			if (subjectTextview == null)
			{     
				subjectTextview = (TextView) threadItemView.findViewById(R.id.subject_textview);     
			}     
			return subjectTextview;
		}
		// get date
		public TextView getDateTextview()
		{  
			if (date_textview == null)
			{     
				date_textview = (TextView) threadItemView.findViewById(R.id.date_textview);     
			}     
			return date_textview;
		}
	}
}
