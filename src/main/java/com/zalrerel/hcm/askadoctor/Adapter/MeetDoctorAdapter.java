package com.zalrerel.hcm.askadoctor.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.data.ChangeListObject;

import java.util.ArrayList;

/**
 * Row adapter for the doctor list. Each ChangeListObject supplies a photo, name, qualification,
 * title and blurb.
 */
public class MeetDoctorAdapter extends ArrayAdapter<ChangeListObject>{

	/**
	 * This is the same list instance held by the ArrayAdapter superclass, so adapter changes show
	 * up here.
	 */
	private ArrayList<ChangeListObject> items;
	private Context mContext;

	public MeetDoctorAdapter(Context context, int textViewResourceId, ArrayList<ChangeListObject> objects) {
		super(context, textViewResourceId, objects);
		items = objects;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View doctorItemView   = convertView;
		DoctorItemWrapper tmpDoctorItemWrapper = null;

		/*
		 * The convertView argument is a recycled row ("ScrapView").
		 * It will have a non-null value when ListView is asking you recycle the row layout. 
		 * So, when convertView is not null, you should simply update its contents instead of inflating a new row layout.
		 */
		if (doctorItemView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			doctorItemView = vi.inflate(R.layout.doctor_item, null);
			tmpDoctorItemWrapper = new DoctorItemWrapper(doctorItemView);
			// The tag carries the wrapper so that recycled rows can be rebound without calling
			// findViewById again.
			doctorItemView.setTag(tmpDoctorItemWrapper);
		}else {
			tmpDoctorItemWrapper = (DoctorItemWrapper) doctorItemView.getTag();
		}

		ChangeListObject tmpDoctorObj = items.get(position);
		if (tmpDoctorObj != null) {
			// With no photo, the row shows the layout's default picture, not a recycled row's last one.
			if (tmpDoctorObj.entryPhoto != null) {
				tmpDoctorItemWrapper.getDoctorImageView().setImageBitmap(tmpDoctorObj.entryPhoto);
			} else {
				tmpDoctorItemWrapper.getDoctorImageView().setImageResource(R.drawable.doctor_medium);
			}
			tmpDoctorItemWrapper.getDoctorNameTextView().setText(tmpDoctorObj.entryName);
			// The qualification goes into the "name1" view under the name.
			tmpDoctorItemWrapper.getDoctorName1InfoTextView().setText(tmpDoctorObj.entryQualification);
			// Both name views are selected so that marquee ellipsize can scroll long text without
			// focus.
			tmpDoctorItemWrapper.getDoctorNameTextView().setSelected(true);
			tmpDoctorItemWrapper.getDoctorName1InfoTextView().setSelected(true);

			// The title and blurb fill the two detail views in that order.
			tmpDoctorItemWrapper.getDoctorDetail1InfoTextView().setText(tmpDoctorObj.entryTitle);

			tmpDoctorItemWrapper.getDoctorDetail2InfoTextView().setText(tmpDoctorObj.entryBlurb);

		}
		return doctorItemView;
	}

	/**
	 * Holder for one doctor row. Each child view is looked up on first use and cached in its
	 * field.
	 */
	public class DoctorItemWrapper 
	{  
		// base view that holds all the widgets in the row layout file  
		private View doctorItemView;  
		// each widget instance is stored here  
		private ImageView doctor_photo_imageview;
		private TextView view_profile_textview;
		private TextView doctor_name_info;
		private TextView doctor_name1_info;
		private TextView doctor_detail1_info;
		private TextView doctor_detail2_info;

		/* create instance of wrapper with base view that holds all sub-view   
		 * (each UI component in row layout file)  
		 */   
		public DoctorItemWrapper(View base) 
		{  
			doctorItemView = base;  
		}  

		// get doctor image
		public ImageView getDoctorImageView()
		{  
			// A missing id leaves the field null, so the lookup is repeated on each call.
			if (doctor_photo_imageview == null)
			{     
				doctor_photo_imageview = (ImageView) doctorItemView.findViewById(R.id.doctor_photo_imageview);     
			}     
			return doctor_photo_imageview;
		}

		// get view profile text
		public TextView getProfileTextview()
		{  
			if (view_profile_textview == null)
			{     
				view_profile_textview = (TextView) doctorItemView.findViewById(R.id.view_profile_textview);     
			}     
			return view_profile_textview;
		}

		// get doctor name
		public TextView getDoctorNameTextView()
		{  
			if (doctor_name_info == null)
			{     
				doctor_name_info = (TextView) doctorItemView.findViewById(R.id.doctor_name_info);     
			}     
			return doctor_name_info;
		}

		// get doctor qualification
		public TextView getDoctorName1InfoTextView()
		{  
			if (doctor_name1_info == null)
			{     
				doctor_name1_info = (TextView) doctorItemView.findViewById(R.id.doctor_name1_info);     
			}     
			return doctor_name1_info;
		}

		// get doctor title
		public TextView getDoctorDetail1InfoTextView()
		{  
			if (doctor_detail1_info == null)
			{     
				doctor_detail1_info = (TextView) doctorItemView.findViewById(R.id.doctor_detail1_info);     
			}     
			return doctor_detail1_info;
		}

		// get doctor detail info
		public TextView getDoctorDetail2InfoTextView()
		{  
			if (doctor_detail2_info == null)
			{     
				doctor_detail2_info = (TextView) doctorItemView.findViewById(R.id.doctor_detail2_info);     
			}     
			return doctor_detail2_info;
		}


	}
}
