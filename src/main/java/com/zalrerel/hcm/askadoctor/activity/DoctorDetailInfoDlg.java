/*
 * Shows one doctor's profile in a panel: the doctor id comes from a bundle under
 * bundle_key_show_detail_doctor, and the name, qualification, title, blurb and photo are read from
 * the database. On open the panel gets a nine-patch background and a 500 ms slide down from one
 * panel height above its place. The OK button, the close image and the back key all call
 * procClose, which hides the panel, attaches a 500 ms upward slide and calls finish when that
 * animation ends.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.data.ChangeListObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;

public class DoctorDetailInfoDlg  extends Activity {
    
	private LinearLayout main_layout;
	private ImageView close_button;
	private Button btnOk;
	private TextView doctor_name_info;
	private TextView doctor_name1_info;
	private TextView doctor_detail1_info;
	private TextView doctor_detail2_info;
	private ImageView doctor_photo_imageview;
	/**
	 * Stays -1 when no bundle is passed; a bundle without the key gives 0 from Bundle.getInt.
	 */
	private int       mDoctorEntryId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.doctor_detail_view);
		
	    Bundle bundle = getIntent().getBundleExtra("bundle_key_show_detail_doctor");
	    if (bundle != null)
	    {
	        mDoctorEntryId = bundle.getInt("DOCTOR_ENTRY_ID_KEY");
	    }
		
		
		// initUI must come first, because setAnimation and loadDoctorInfo use the views it looks
		// up.
		initUI();
		setAnimation();
		loadDoctorInfo(mDoctorEntryId);
	}

	
	
	 public void initUI()
	{
		main_layout = (LinearLayout)findViewById(R.id.main_layout);
		close_button = (ImageView)findViewById(R.id.close_button_image);
		btnOk = (Button)findViewById(R.id.ok_button);
		doctor_name_info = (TextView)findViewById(R.id.doctor_name_info);
		doctor_name1_info = (TextView)findViewById(R.id.doctor_name1_info);
		doctor_detail1_info = (TextView)findViewById(R.id.doctor_detail1_info);
		doctor_detail2_info = (TextView)findViewById(R.id.doctor_detail2_info);
		doctor_photo_imageview = (ImageView)findViewById(R.id.doctor_photo_imageview);
		
		btnOk.setOnClickListener(new View.OnClickListener()
	      {
	      public void onClick(View v)
	         {
	           procClose();
	         }
	      });
		
		close_button.setOnClickListener(new View.OnClickListener()
	      {
	      public void onClick(View v)
	         {
	           procClose();
	         }
	      });
	}
	 
	 public void onBackPressed() {
		 procClose();
		 super.onBackPressed();
	    }
	
	 public void procClose()
	 {
		   main_layout.setVisibility(View.GONE);
		    
		   // Moves the panel from its position up by its full height.
		   Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
	               Animation.RELATIVE_TO_SELF, 0.0f,
	               Animation.RELATIVE_TO_SELF, 0.0f,
	               Animation.RELATIVE_TO_SELF, -1f);
	              animation.setDuration(500);
	              main_layout.setAnimation(animation);
	              animation.setAnimationListener(new Animation.AnimationListener(){

					public void onAnimationStart(Animation arg0) {
						
					}

					public void onAnimationRepeat(Animation arg0) {
						
					}

					public void onAnimationEnd(Animation arg0) {
						// Finishing here makes closing wait for the end of the slide-out.
						finish();	
					}
	              	  
	               });
	             
	 }
	 
	 public void setAnimation()
	 {
		 
		    // The background bitmap is decoded at run time so its nine-patch chunk can be
		    // inspected.
		    Bitmap bkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_dlg_background);
		    setNinePatchBackground(main_layout, bkBitmap);
		    // Slides the panel down from one full height above into place.
		    Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f,
	                Animation.RELATIVE_TO_SELF, -1f,
	                Animation.RELATIVE_TO_SELF, 0.0f);
	               animation.setDuration(500);
	               main_layout.setAnimation(animation);
	 }
	 
	 
	  public void setNinePatchBackground(View aView, Bitmap aBmp)
	  {
	     
	      byte[] chunkComment = aBmp.getNinePatchChunk();
	      // Only when the decoded bitmap carries a valid nine-patch chunk is it wrapped as a
	      // stretchable drawable.
	      boolean result = NinePatch.isNinePatchChunk(chunkComment);
	      if(result)
	      {
	        // The zero Rect gives the drawable no padding of its own.
	        NinePatchDrawable bkDrawable = new NinePatchDrawable(aBmp, aBmp.getNinePatchChunk(), new Rect(0,0,0,0), null);
	        aView.setBackgroundDrawable(bkDrawable);
	      } 
	      
	      else
	      {
	        // Otherwise the view falls back to the same drawable resource.
	        aView.setBackgroundResource(R.drawable.privacy_dlg_background);
	      }

	  }// end setNinePatchBackground
	  
	  
	  
	  public void loadDoctorInfo(int doctorNum)
	  {
		  DataBaseHelper dbConnection = null;
		  
		  
		  dbConnection = DatabaseManager.createConnection(dbConnection);
		  
		  // An unknown id yields null, and the views keep whatever the layout shows.
		  ChangeListObject resultDoctorInfo = DatabaseManager.getDoctorInfo(dbConnection, doctorNum);
		  
		  if(resultDoctorInfo != null)
		  {
			  // The photo is fetched separately by entryID on the same open connection.
			  resultDoctorInfo.entryPhoto = DatabaseManager.getDoctorPhotoFromDB(dbConnection, resultDoctorInfo.entryID);
		      doctor_name_info.setText(resultDoctorInfo.entryName);
		      doctor_name1_info.setText(resultDoctorInfo.entryQualification);
		      // Selecting the qualification view lets it scroll if its layout uses marquee
		      // ellipsizing.
		      doctor_name1_info.setSelected(true);
		      doctor_detail1_info.setText(resultDoctorInfo.entryTitle);
		      doctor_detail2_info.setText(resultDoctorInfo.entryBlurb);
		      
		      if (resultDoctorInfo.entryPhoto != null)
		      {
		    	doctor_photo_imageview.setImageBitmap(resultDoctorInfo.entryPhoto);
		      }
		      
		      else
		    	  doctor_photo_imageview.setImageResource(R.drawable.doctor_big);
		  }
		  
		  
		  DatabaseManager.disconnectDB(dbConnection);
		  
			  
	  }

}
