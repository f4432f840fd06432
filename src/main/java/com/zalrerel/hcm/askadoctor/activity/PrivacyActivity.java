/*
 * Shows the privacy policy text in a panel that slides down into place when the screen opens and
 * slides back up before the activity finishes. onCreate runs initUI first, because setAnimation
 * and registerClickEvent both use the views it finds. Tapping OK, tapping the close image or
 * pressing back all lead to procClose.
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

public class PrivacyActivity extends Activity {

	private LinearLayout 			main_layout;
	private TextView 				help_body_text;
	private ImageView 				close_button;
	private Button					btnOk;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.privacy_dialog);
         initUI();		 
         
 		 setAnimation();
 		 registerClickEvent();
    }
	
	@SuppressWarnings("deprecation")
	public void initUI()
	{
		main_layout = (LinearLayout)findViewById(R.id.main_layout);
		help_body_text = (TextView)findViewById(R.id.help_body_text);
		close_button = (ImageView) findViewById(R.id.close_button_image);
		btnOk = (Button)findViewById(R.id.ok_button);
		
		help_body_text.setText(R.string.askdoctor_privacy_policy);
		
	}
	
	public void registerClickEvent()
	{
		// The OK button and the close image both go through procClose, so closing behaves the same
		// from either one.
		btnOk.setOnClickListener ( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				procClose();
			}
		});
		
		close_button.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					procClose();
				}
		});
	}
	
	@Override
	public void onBackPressed() {
		procClose();
		super.onBackPressed();
	}

	public void procClose()
	{
		 main_layout.setVisibility(View.GONE);
		 
		 // This is the reverse of the opening slide: Y moves from 0.0 to -1.0 of the panel's own
		 // height over 500 ms. finish runs only from onAnimationEnd, so the activity closes after
		 // the slide has ended.
		 Animation anim = new TranslateAnimation(
				 Animation.RELATIVE_TO_SELF, 0.0f,
				 Animation.RELATIVE_TO_SELF, 0.0f,
				 Animation.RELATIVE_TO_SELF, 0.0f,
				 Animation.RELATIVE_TO_SELF, -1.0f);
		 
		 anim.setDuration(500);
		 main_layout.setAnimation(anim);		 
		 anim.setAnimationListener(new Animation.AnimationListener()
		 {
			@Override
			public void onAnimationEnd(Animation arg0) {
				PrivacyActivity.this.finish();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}			
		});
	}
	
	public void setAnimation(){
				
		Bitmap bkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_dlg_background);
		setNinePatchBackground(main_layout, bkBitmap);
		    
		// Y moves from -1.0 to 0.0 of the panel's own height. The panel starts one full height
		// above its place and slides down over 500 ms.
		Animation anim = new TranslateAnimation(
						 Animation.RELATIVE_TO_SELF, 0.0f,
						 Animation.RELATIVE_TO_SELF, 0.0f,
						 Animation.RELATIVE_TO_SELF, -1.0f,
						 Animation.RELATIVE_TO_SELF, 0.0f);
		  
	    anim.setDuration(500);  
	    main_layout.setAnimation(anim);
	}
	
	public void setNinePatchBackground(View aView, Bitmap aBmp)
	{
		NinePatchDrawable bkDrawable = null;
		
		// A bitmap decoded from a nine-patch resource keeps its chunk. A valid chunk is wrapped in
		// a NinePatchDrawable with zero padding, and otherwise the same resource is set as an
		// ordinary background.
		byte[] chunkComment = aBmp.getNinePatchChunk();
		boolean result = NinePatch.isNinePatchChunk(chunkComment);
		if (result)
		{	
			bkDrawable = new NinePatchDrawable(aBmp, aBmp.getNinePatchChunk(), new Rect(0, 0, 0, 0), null);
			aView.setBackgroundDrawable(bkDrawable);
		}
		else {
			aView.setBackgroundResource(R.drawable.privacy_dlg_background);
		}
	}
}
