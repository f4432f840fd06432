/*
 * Lets the user edit a question's title, body and category in a panel that slides in from the top.
 * onCreate reads the current values from the launching intent's bundle, binds the views, starts
 * the slide-in and wires the buttons. It then fills the category spinner from the local database
 * and preloads the fields. OK, Cancel, the close image and Back all go through procClose, which
 * slides the panel out. When the animation ends it either copies the edits into
 * PaymentChoiceActivity's static fields with RESULT_OK or returns RESULT_CANCELED, then finishes.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.data.CategoryObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;

import java.util.ArrayList;

public class EditQueryActivity extends Activity{
	/**
	 * Filled from the bundle; without a bundle categoryId stays 0 and both strings stay null.
	 */
	private int			categoryId;
	private String		strQeuryTitle;
	private String		strQueryBody;
	
	/**
	 * Spinner labels, one per categoryArray entry at the same index.
	 */
	private ArrayList<String>			spinnerValueArray	= new ArrayList<String>();
	private ArrayList<CategoryObject>	categoryArray;

	
	private ImageView			close_button; 
	private	Spinner				CategorySpinner;
	private TextView			titleText;
	private TextView			bodyText;
	private Button				btnCancel;
	private Button				btnOk;
	
	private	ArrayAdapter<String>	spinnerArrayAdapter;
	private LinearLayout			main_layout;
	
	/**
	 * Set by the button that closes the dialog, with OK giving true and Cancel or the close image
	 * giving false; procClose reads it when the slide-out ends.
	 */
	private	boolean	isUpdate	= false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_qeustion);
		
		Bundle bundle = this.getIntent().getBundleExtra("bundle_key_payment_choice");
		
		if (bundle != null) {
			 strQeuryTitle = bundle.getString("Title");
			 strQueryBody  = bundle.getString("Question");
			 categoryId    = bundle.getInt("Category");
		}
		
		initUI();
		setAnimation();
		registerClickEvent();
		// Must run before setData, which reads categoryArray (null when the category query fails).
		initCategorySpinner();
		setData();
		
	}
	
	
	//////////////////////////////////////////////////
	// FUNCTION:
	//		initUI
	// DES:
	//		initUI (find id of ui components)
	//////////////////////////////////////////////////	
	public void initUI(){
		// Title and body are cast to EditText, so the layout must hold EditText widgets at these
		// ids.
		titleText        	= (EditText)    findViewById( R.id.title_editText );
		CategorySpinner  	= (Spinner)		findViewById( R.id.category_spinner );    
		bodyText         	= (EditText)	findViewById( R.id.body_editText );
		 
		close_button		= (ImageView) 	findViewById(R.id.Close_Button);
		main_layout			= (LinearLayout)findViewById( R.id.main_layout );
		btnOk				= (Button) 		findViewById(R.id.ok_button);
		btnCancel			= (Button) 		findViewById(R.id.cancel_button);
		
	}
	
	
	//////////////////////////////////////////////////
	// FUNCTION:
	//		setData
	// DES:
	//		fill in the query and select its category
	//////////////////////////////////////////////////
	public void setData(){
		// The loop does not break, so the last category with a matching id is selected. With no
		// match, the spinner keeps its default item; with no categories, it has no item.
		titleText.setText( strQeuryTitle );
		bodyText.setText( strQueryBody );

		int	size		  = categoryArray == null ? 0 : categoryArray.size();
		
		for(int i = 0; i < size; i ++ ) {
			CategoryObject tmpCategory = categoryArray.get( i );
			if( categoryId == tmpCategory.categoryId ){
				CategorySpinner.setSelection(i);
			}
		}
	}
	
	//////////////////////////////////////////////////
	// FUNCTION:
	//		registerClickEvent
	// DES:
	//		Register callback of Click event
	//////////////////////////////////////////////////
	public void registerClickEvent(){
		
		btnOk.setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The flag is set before procClose so onAnimationEnd knows which button closed the
				// dialog.
				isUpdate = true;
				procClose();	
			}
		});
		
		
		btnCancel.setOnClickListener( new OnClickListener( ) {
			@Override
			public void onClick(View v) {
				isUpdate = false;
				procClose();
			}
		});
		
		
		close_button.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v ) {
				isUpdate = false;
				procClose();
			}
		});
	}
	
	@Override
    public void onBackPressed() {
    	// Back leaves isUpdate unchanged, so unless OK set it the result is RESULT_CANCELED;
    	// super.onBackPressed then finishes at once.
    	procClose();
    	super.onBackPressed();
    }
	
	//////////////////////////////////////////////////
	// FUNCTION:
	//		procClose
	// DES:
	//		make dlg to close
	//////////////////////////////////////////////////
    public void procClose() {
    	main_layout.setVisibility(LinearLayout.GONE);
    	// Slides up by one full panel height (Y from 0 to -1.0 relative to self) over 500 ms, the
    	// reverse of setAnimation.
    	TranslateAnimation animation = new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f );
						  animation.setDuration(500);
	
    	 main_layout.setAnimation( animation );
    	 animation.setAnimationListener( new TranslateAnimation.AnimationListener() {
	 		@Override
	 		public void onAnimationStart(Animation anim) {}
	 		@Override
	 		public void onAnimationRepeat(Animation anim) {}
	 		@Override
	 		public void onAnimationEnd(Animation anim) {
	 			
	 			// When cliked 'ok' button
	 			if(isUpdate){
		 			// Spinner positions match categoryArray indexes, because the adapter was built
		 			// from that list in the same order. With no categories nothing is selected, and
		 			// the question keeps its category.
		 			int	categoryIdx =	CategorySpinner.getSelectedItemPosition();
		 			CategoryObject tmpCaObj = categoryIdx < 0 ? null : categoryArray.get(categoryIdx);
		 			
		 			// pass the information that user entered back to PaymentChoiceActivity
		 			PaymentChoiceActivity.strQeuryTitle 	= titleText.getText().toString();
		 			PaymentChoiceActivity.strQueryBody    	= bodyText.getText().toString();
		 			if (tmpCaObj != null)
		 				PaymentChoiceActivity.categoryId      	= tmpCaObj.categoryId;
		 			
		 			EditQueryActivity.this.setResult(RESULT_OK, new Intent() );
	 			}else
	 				EditQueryActivity.this.setResult( RESULT_CANCELED, null );

	 			// Both branches set the result before finishing, and finishing waits for the
	 			// slide-out to end.
	 			EditQueryActivity.this.finish();
	 		}});
    	
    }
    
   
	////////////////////////////////////////////
	// FUNCTION:                			     
	// 		initCategorySpinner            
	// DES:                   				     
	//		initialize the category string-array
	////////////////////////////////////////////
	public void initCategorySpinner() {
		DataBaseHelper	dbConnection 	= null;
		
		// The connection is closed at the end whether or not any categories were read.
		dbConnection 					= DatabaseManager.createConnection( dbConnection );
		// When the query returns null, the spinner gets no adapter.
		categoryArray					= DatabaseManager.getCategory( dbConnection );
		
		if( categoryArray != null ) {
			int	size		  	= categoryArray.size();
			
			// Called once from onCreate, so the list starts empty; the clear runs only when it
			// already holds more than one name.
			if( spinnerValueArray.size() > 1 )	spinnerValueArray.clear();
			
			for(int i = 0; i < size; i ++ ) {
				CategoryObject tmpObject = categoryArray.get( i );
				spinnerValueArray.add( tmpObject.categoryName );
			}
			
			// Built on spinnerValueArray itself, so the spinner shows exactly the names added
			// above, one per category.
			spinnerArrayAdapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, spinnerValueArray );
			spinnerArrayAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
			CategorySpinner.setAdapter(spinnerArrayAdapter);
		}
		DatabaseManager.disconnectDB( dbConnection );
	}
	
	
	//////////////////////////////////////////////////
	// FUNCTION:
	//		setAnimation
	// DES:
	//		set animation
	//////////////////////////////////////////////////
    public void setAnimation() {
		// The background is applied before the slide-in is attached, so the panel enters with its
		// frame.
		Bitmap bkBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.privacy_dlg_background);
		setNinePatchBackground(main_layout, bkBitmap);
			
		// Starts one panel height above its place and slides down over 500 ms; called from
		// onCreate, it plays when the activity first draws.
		TranslateAnimation animation = new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f );
						  animation.setDuration(500);
		
    	main_layout.setAnimation( animation );
    }

	
    //////////////////////////////////////////////////
	// FUNCTION:
	//		setNinePatchBackground
	// DES:
	//		set background {9 Patch Png Image} to dlg
	//////////////////////////////////////////////////
	public void setNinePatchBackground( View aView, Bitmap aBmp ) {
		// A valid nine-patch chunk on the decoded bitmap is used to build the drawable; otherwise
		// the view loads the resource as a plain background.
		byte[] chunkComment = aBmp.getNinePatchChunk();
		boolean result = NinePatch.isNinePatchChunk(chunkComment);

		if(result) {
			// The zero Rect makes the drawable report no padding.
			NinePatchDrawable bkDrawable = new NinePatchDrawable( aBmp, aBmp.getNinePatchChunk(), new Rect( 0, 0, 0, 0 ), null );
			aView.setBackgroundDrawable(bkDrawable);
		}else{
			aView.setBackgroundResource( R.drawable.privacy_dlg_background );
		}
	}

    
    
}
