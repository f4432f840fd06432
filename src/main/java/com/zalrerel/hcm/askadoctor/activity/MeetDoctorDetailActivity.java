/*
 * Shows the full profile of one doctor as a panel that slides in from the top. onCreate reads the
 * entry ID from the launching intent, builds the views, starts the slide-in and fills the fields
 * from the local database. The OK button, the close icon and back all go through procClose, which
 * starts the slide-out and calls finish when that animation ends.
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
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.data.ChangeListObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;

public class MeetDoctorDetailActivity extends Activity {

	private LinearLayout main_layout;
	private ImageView close_button;
	private Button btnOk;

	private TextView doctor_name_info;
	private TextView doctor_name1_info;
	private TextView doctor_detail1_info;
	private TextView doctor_detail2_info;
	private ImageView doctor_photo_imageview;
	private TextView affiliations_body_textview;
	private TextView academic_body_textview;
	private TextView expertise_body_textview;
	private TextView clinic_body_textview;

	/**
	 * Stays at -1 when the intent carries no bundle. When the bundle exists but lacks the key,
	 * Bundle.getInt gives 0. Whichever ID results goes to the database lookup unchecked.
	 */
	private int mDoctorEntryId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.meet_doctor_detail);

		Bundle b = getIntent().getBundleExtra("bundle_key_show_detail_doctor");
		if (b != null)
			mDoctorEntryId = b.getInt("DOCTOR_ENTRY_ID_KEY");

		// initUI must come first, because setAnimation uses main_layout.
		initUI();
		setAnimation();
		loadDoctorInfo(mDoctorEntryId);

	}

	public void initUI() {
		main_layout = (LinearLayout) findViewById(R.id.main_layout);
		close_button = (ImageView) findViewById(R.id.close_button_image);
		btnOk = (Button) findViewById(R.id.ok_button);
		doctor_name_info = (TextView) findViewById(R.id.doctor_name_info);
		doctor_name1_info = (TextView) findViewById(R.id.doctor_name1_info);
		doctor_detail1_info = (TextView) findViewById(R.id.doctor_detail1_info);
		doctor_detail2_info = (TextView) findViewById(R.id.doctor_detail2_info);
		doctor_photo_imageview = (ImageView) findViewById(R.id.doctor_photo_imageview);
		affiliations_body_textview = (TextView) findViewById(R.id.affiliations_body_textview);
		academic_body_textview = (TextView) findViewById(R.id.academic_body_textview);
		expertise_body_textview = (TextView) findViewById(R.id.expertise_body_textview);
		clinic_body_textview = (TextView) findViewById(R.id.clinic_body_textview);

		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				procClose();
			}
		});

		close_button.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				procClose();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity straight away, rather than waiting for the
		// finish in procClose's animation listener.
		procClose();
		super.onBackPressed();
	}

	/**
	 * Hides the panel and gives it a 500 ms translation from its own position up by one full
	 * height. finish is called from onAnimationEnd, so the OK and close buttons end the activity
	 * only after that animation ends.
	 */
	public void procClose() {
		main_layout.setVisibility(View.GONE);
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -1f);
		a.setDuration(500);
		main_layout.setAnimation(a);

		a.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
			}
		});
	}

	/**
	 * Applies the nine-patch background, then slides the panel down from one height above its
	 * place to its place over 500 ms; the two translations are mirror images of each other.
	 */
	public void setAnimation() {
		Bitmap bkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_dlg_background);
		setNinePatchBackground(main_layout, bkBitmap);
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f,
				Animation.RELATIVE_TO_SELF, 0f);
		a.setDuration(500);
		main_layout.setAnimation(a);
	}
	
	/**
	 * A valid nine-patch chunk from the decoded bitmap is wrapped in a NinePatchDrawable with zero
	 * padding so that it stretches correctly. Any other bitmap falls back to setting the drawable
	 * resource directly.
	 */
	public void setNinePatchBackground(View aView, Bitmap aBmp) {
		byte[] chunk = aBmp.getNinePatchChunk();
		boolean result = NinePatch.isNinePatchChunk(chunk);
		if (result) {
			NinePatchDrawable bkDrawable = new NinePatchDrawable(aBmp, aBmp.getNinePatchChunk(), new Rect( 0, 0, 0, 0), null);
			aView.setBackgroundDrawable(bkDrawable);
		} else {
			aView.setBackgroundResource(R.drawable.privacy_dlg_background);
		}
	}

	/**
	 * Looks up the doctor by entry ID and fills the same card fields as the home screen, plus the
	 * affiliations, academic, expertise and clinic sections. When no record matches, every field
	 * keeps its layout default. The connection is closed on both paths.
	 */
	public void loadDoctorInfo(int doctorNum) {
		DataBaseHelper dbConnection = null;
		dbConnection = DatabaseManager.createConnection(dbConnection);
		ChangeListObject resultDoctorInfo = DatabaseManager.getDoctorInfo(dbConnection, doctorNum);
		if (resultDoctorInfo != null) {
			resultDoctorInfo.entryPhoto = DatabaseManager.getDoctorPhotoFromDB(dbConnection, resultDoctorInfo.entryID);
			doctor_name_info.setText(resultDoctorInfo.entryName);
			doctor_name1_info.setText(resultDoctorInfo.entryQualification);
			doctor_name1_info.setSelected(true);
			doctor_detail1_info.setText(resultDoctorInfo.entryTitle);
			doctor_detail2_info.setText(resultDoctorInfo.entryBlurb);
			if (resultDoctorInfo.entryPhoto != null) {
				doctor_photo_imageview.setImageBitmap(resultDoctorInfo.entryPhoto);
			} else {
				doctor_photo_imageview.setImageResource(R.drawable.doctor_big);
			}
			affiliations_body_textview.setText(resultDoctorInfo.entryAffiliations);
			academic_body_textview.setText(resultDoctorInfo.entryAcademic);
			expertise_body_textview.setText(resultDoctorInfo.entryExpertise);
			clinic_body_textview.setText(resultDoctorInfo.entryClinic);
		}
		DatabaseManager.disconnectDB(dbConnection);
	}
}
