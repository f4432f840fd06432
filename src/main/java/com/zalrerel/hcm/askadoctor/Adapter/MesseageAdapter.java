/*
 * Turns a conversation into list rows. Each message picks one of two layouts: a question layout
 * for the user's own messages, and an answer layout for all other messages. getView inflates a new
 * row on each call and fills its text from the MessageObject at that position. It then gives the
 * row's container a chat-bubble background through setNinePatchBackground. On answer rows, tapping
 * the sender label opens a doctor detail screen for that message's doctorID. The two wrapper
 * classes look up row widgets by id and keep them once found.
 */
package com.zalrerel.hcm.askadoctor.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.activity.DoctorMessageDetailDlg;
import com.zalrerel.hcm.askadoctor.data.MessageObject;
import com.zalrerel.hcm.askadoctor.standard.util.Utils;

import java.util.ArrayList;

public class MesseageAdapter extends ArrayAdapter<MessageObject>{

	/**
	 * The caller's list of messages; getView reads one entry from it for each position.
	 */
	private ArrayList<MessageObject> items;
	/**
	 * Used to inflate rows, load strings and bitmaps, and start the detail activity.
	 */
	private Context mContext;

	public MesseageAdapter(Context context, int textViewResourceId, ArrayList<MessageObject> objects) {
		super(context, textViewResourceId, objects);
		items = objects;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Starts as the recycled row, so a null message at this position returns convertView
		// unchanged. Any non-null message replaces it with a newly inflated row, because question
		// and answer rows use different layouts.
		View msgItemView   = convertView;

		// messages sent by the user use the question layout, all others the answer layout
		MessageObject tmpMessageObj = items.get(position);
		if (tmpMessageObj != null) {
			// Precondition: senderName must not be null. The match is exact and case-sensitive, so
			// "you" or "You " falls into the answer branch.
			if (tmpMessageObj.senderName.equals("You")) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				msgItemView = vi.inflate(R.layout.question_item, null);

				LinearLayout titleLayout = (LinearLayout) msgItemView.findViewById(R.id.query_item_layout);
				TextView queryInfo = (TextView) msgItemView.findViewById(R.id.qeury_info_textview);
				TextView queryDate = (TextView) msgItemView.findViewById(R.id.qeury_date_textview);
				TextView queryData = (TextView) msgItemView.findViewById(R.id.query_data_textview);

				// The question header shows a fixed string resource, not the sender name.
				queryInfo.setText(mContext.getString(R.string.query_item_info));
				queryInfo.setSelected(true);
				queryDate.setText(Utils.getEnStringDateTime(tmpMessageObj.messageTimeStamp));
				queryData.setText(tmpMessageObj.messageBody);

				// The decoded bitmap is passed on so its nine-patch chunk, if present, can be
				// used. Passing true picks the white resource as the fallback.
				Bitmap bkBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.msg_background_white);
				setNinePatchBackground(titleLayout, bkBitmap, true);

			}else{
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				msgItemView = vi.inflate(R.layout.answer_item, null);

				TextView answerInfoTextView = (TextView) msgItemView.findViewById(R.id.answer_info_textview);
				TextView answer_date_textview = (TextView) msgItemView.findViewById(R.id.answer_date_textview);
				TextView answerDataTextView = (TextView) msgItemView.findViewById(R.id.answer_data_textview);
				LinearLayout answer_item_layout = (LinearLayout) msgItemView.findViewById(R.id.answer_item_layout);

				// On answer rows the info line shows the sender's name and is also the tap target
				// set up below.
				answerInfoTextView.setText(tmpMessageObj.senderName);
				answerInfoTextView.setSelected(true);

				answer_date_textview.setText(Utils.getEnStringDateTime(tmpMessageObj.messageTimeStamp));
				answer_date_textview.setSelected(true);

				answerDataTextView.setText(tmpMessageObj.messageBody);

				Bitmap bkBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.msg_background_green);
				setNinePatchBackground(answer_item_layout, bkBitmap, false);

				// The doctorID goes inside a Bundle stored under "bundle_key_show_detail_doctor",
				// with the id itself under "DOCTOR_ENTRY_ID_KEY". The receiving screen must unpack
				// the bundle before it can read the id. The listener captures tmpMessageObj, so
				// each row opens the doctor of the message it was built for.
				answerInfoTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i("answerTextView", "CLick received");
						Intent intent = new Intent(mContext.getApplicationContext(), DoctorMessageDetailDlg.class);
						Bundle bundle = new Bundle();
						bundle.putInt("DOCTOR_ENTRY_ID_KEY", tmpMessageObj.doctorID);
						intent.putExtra("bundle_key_show_detail_doctor", bundle);
						mContext.startActivity(intent);
					}
				});
			}
		}

		// Only a hint to the runtime, and it runs once for every row handed to the list.
		System.gc();
		return msgItemView;
	}

	// uses the bitmap as nine-patch if it carries a chunk, otherwise falls back to the plain resource
	public void setNinePatchBackground(View aView, Bitmap aBmp, boolean isQuestion){
		byte[] chunkComment = aBmp.getNinePatchChunk();
		boolean result = NinePatch.isNinePatchChunk(chunkComment);
		if (result) {
			// The zero Rect gives the drawable no padding, so spacing inside the bubble comes only
			// from the row layout. The null source name leaves the patch unnamed.
			NinePatchDrawable bkDrawable = new NinePatchDrawable(aBmp, aBmp.getNinePatchChunk(), new Rect(0, 0, 0, 0), null);
			aView.setBackgroundDrawable(bkDrawable);
		}else{
			// The flag keeps each row type's color in the fallback: white for questions and green
			// for answers, the same bitmaps getView decodes for each branch.
			if(isQuestion){
				aView.setBackgroundResource(R.drawable.msg_background_white);
			}else{
				aView.setBackgroundResource(R.drawable.msg_background_green);
			}

		}
	}

	/**
	 * Holds a question row's root view and its four widgets. Each widget is found by id on first
	 * access and served from its field after that.
	 */
	public class QuestionItemWrapper 
	{  
		// base view that holds all the widgets in the row layout file  
		private View questionItemView;  
		// each widget instance is stored here  
		private LinearLayout query_item_layout;
		private TextView qeury_info_textview;
		private TextView qeury_date_textview;
		private TextView query_data_textview;

		/* create instance of wrapper with base view that holds all sub-view   
		 * (each UI component in row layout file)  
		 */   
		public QuestionItemWrapper(View base) 
		{  
			questionItemView = base;  
		}  

		// get query item base linear layout
		public LinearLayout getQueryItemLayout()
		{  
			// A null lookup result is not stored, so the search runs again on the next call until
			// the view is found.
			if (query_item_layout == null)
			{     
				query_item_layout = (LinearLayout) questionItemView.findViewById(R.id.query_item_layout);     
			}     
			return query_item_layout;
		}  	
		// get qeury info
		public TextView getQeuryInfoTextview()
		{  
			if (qeury_info_textview == null)
			{     
				qeury_info_textview = (TextView) questionItemView.findViewById(R.id.qeury_info_textview);     
			}     
			return qeury_info_textview;
		}
		// get query date
		public TextView getQeuryDateTextview()
		{  
			if (qeury_date_textview == null)
			{     
				qeury_date_textview = (TextView) questionItemView.findViewById(R.id.qeury_date_textview);     
			}     
			return qeury_date_textview;
		}
		// get query data
		public TextView getQueryDataTextview()
		{  
			if (query_data_textview == null)
			{     
				query_data_textview = (TextView) questionItemView.findViewById(R.id.query_data_textview);     
			}     
			return query_data_textview;
		}
	}

	/**
	 * Does the same lazy lookup for answer rows. Each getter returns null when the inflated layout
	 * has no view with that id, and retries on the next call because null is never cached.
	 */
	public class AnswerItemWrapper 
	{  
		// base view that holds all the widgets in the row layout file  
		private View answerItemView;  
		// each widget instance is stored here  
		private LinearLayout answer_item_layout;
		private LinearLayout answer_title_layout;
		private ImageView plus_imageview;
		private TextView answer_info_textview;
		private TextView answer_date_textview;
		private TextView answer_data_textview;
		private LinearLayout answer_body_layout;

		/* create instance of wrapper with base view that holds all sub-view   
		 * (each UI component in row layout file)  
		 */   
		public AnswerItemWrapper(View base) 
		{  
			answerItemView = base;  
		}  

		// get answer item base linear layout
		public LinearLayout getAnswerItemLayout()
		{  
			if (answer_item_layout == null)
			{     
				answer_item_layout = (LinearLayout) answerItemView.findViewById(R.id.answer_item_layout);     
			}     
			return answer_item_layout;
		}
		// get answer title layout
		public LinearLayout getAnswerTitleLayout()
		{  
			if (answer_title_layout == null)
			{     
				answer_title_layout = (LinearLayout) answerItemView.findViewById(R.id.answer_title_layout);     
			}     
			return answer_title_layout;
		}
		// get + - imageView
		public ImageView getPlusImageview()
		{  
			// The image is found only when first asked for; the wrapper never changes its content.
			if (plus_imageview == null)
			{     
				plus_imageview = (ImageView) answerItemView.findViewById(R.id.plus_imageview);     
			}     
			return plus_imageview;
		}
		// get answer info
		public TextView getAnswerInfoTextview()
		{  
			if (answer_info_textview == null)
			{     
				answer_info_textview = (TextView) answerItemView.findViewById(R.id.answer_info_textview);     
			}     
			return answer_info_textview;
		}

		// get answer data
		public TextView getAnswerDataTextview()
		{  
			if (answer_data_textview == null)
			{     
				answer_data_textview = (TextView) answerItemView.findViewById(R.id.answer_data_textview);     
			}     
			return answer_data_textview;
		}
		// get answer item body layout
		public LinearLayout getAnswerBodyLayout()
		{  
			if (answer_body_layout == null)
			{     
				answer_body_layout = (LinearLayout) answerItemView.findViewById(R.id.answer_body_layout);     
			}     
			return answer_body_layout;
		}		
		// get answer date
		public TextView getAnswerDateTextview()
		{  
			if (answer_date_textview == null)
			{     
				answer_date_textview = (TextView) answerItemView.findViewById(R.id.answer_date_textview);     
			}     
			return answer_date_textview;
		}
	}
}
