/*
 * Shows one doctor's profile in a dialog-style activity that slides in from the top. onCreate
 * reads the doctor id from the launching intent's bundle and starts GetDoctorInfoTask. That task
 * shows a progress dialog and fetches the profile and photo off the UI thread. On success it fills
 * the views through loadDoctorInfo and reveals the panel with setAnimation; on failure it shows an
 * alert that finishes the activity. The panel stays hidden from initUI until that result arrives,
 * and procClose slides it out and finishes the activity when the animation ends.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.data.ChangeListObject;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

///////////////////////////////////////////////////////////////////////////////////////
// CLASS:
// 		DoctorMessageDetailDlg
//
// DESCRIPTION: 
//		Doctor Message Detail View Activity
//
///////////////////////////////////////////////////////////////////////////////////////
public class DoctorMessageDetailDlg extends Activity {
	/**
	 * View references, all bound in initUI; every method that touches them relies on initUI having
	 * run first.
	 */
	private TextView	doctor_name_info;
	private TextView	doctor_name1_info;
	private TextView	doctor_detail1_info;
	private TextView	doctor_detail2_info;
	private ImageView	doctor_photo_imageview;
	private ImageView 	close_button;
	private Button 		btnOk;
	
	private LinearLayout main_layout;
	
	/**
	 * Set in onPreExecute and dismissed in onPostExecute of GetDoctorInfoTask, so it spans exactly
	 * the request.
	 */
	public ProgressDialog 	waitingDialog;
	/**
	 * Stays -1 when the intent carries no bundle, and the task then requests id -1.
	 */
	private	int 			mDoctorEntryId = -1;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.doctor_detail_view);
        
        Bundle bundle = this.getIntent().getBundleExtra( "bundle_key_show_detail_doctor" );
        
        // When the bundle lacks the key, Bundle.getInt returns 0, so the task asks for id 0.
        if( bundle != null ) mDoctorEntryId = bundle.getInt( "DOCTOR_ENTRY_ID_KEY" );
        
        initUI();
        
        // The id travels as element 0 of a one-item list, the shape doInBackground reads through
        // params[0].get(0).
        ArrayList<Object>	param = new ArrayList<Object>();  
        param.add(mDoctorEntryId);
        // Create Get Doctor Info task and execute
        new GetDoctorInfoTask().execute(param);
    }
    
    
    //////////////////////////////////////////////////////////////////////////
    // FUNCTION:
    // 		initUI
    // DES:
    //		initailize ui
    /////////////////////////////////////////////////////////////////////////
    public void initUI() {
    	main_layout = (LinearLayout)	findViewById( R.id.main_layout );
    	close_button = (ImageView)  	findViewById( R.id.close_button_image );
    	btnOk        = (Button) 		findViewById( R.id.ok_button );

    	doctor_name_info				= (TextView)		findViewById( R.id.doctor_name_info );  
    	doctor_name1_info				= (TextView)		findViewById( R.id.doctor_name1_info );  
    	doctor_detail1_info				= (TextView)		findViewById( R.id.doctor_detail1_info );  
    	doctor_detail2_info				= (TextView)		findViewById( R.id.doctor_detail2_info );
    	doctor_photo_imageview			= (ImageView)		findViewById( R.id.doctor_photo_imageview );

    	// Hidden until the profile loads; setAnimation makes it visible again, and procClose hides
    	// it on exit.
    	main_layout.setVisibility( LinearLayout.GONE );
    	
    	// initailize 'Close' button
    	btnOk.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v ) {
				procClose();
			}
		});

    	// initailize  close button[X]
		close_button.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				procClose();
			}
		});
	}
    
    
    //////////////////////////////////////////////////////////////////
    // FUNCTION:
    // 		onBackPressed
    // DES:
    // 		Callback when user click 'Back' button
    //////////////////////////////////////////////////////////////////	
    @Override
    public void onBackPressed() {
    	// procClose starts the exit animation, then super.onBackPressed finishes the activity
    	// right away.
    	procClose();
    	super.onBackPressed();
    }
    
    
    //////////////////////////////////////////////////////////////////
    // FUNCTION:
    // 		procClose
    // DES:
    // 		close dialog
    //////////////////////////////////////////////////////////////////
	public void procClose() {
		main_layout.setVisibility( LinearLayout.GONE );
		
		// Moves from its own position to one full height above it (Y offset 0 to -1.0 relative to
		// self) over 500 ms, the reverse of setAnimation's slide-in.
		TranslateAnimation animation = new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f );
						  animation.setDuration(500);
	
		main_layout.setAnimation( animation );
		// Finishing in onAnimationEnd rather than at once lets the 500 ms slide-out run before the
		// activity closes.
		animation.setAnimationListener( new TranslateAnimation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {}
				@Override
				public void onAnimationRepeat(Animation anim) {}
				@Override
				public void onAnimationEnd(Animation anim) {
					DoctorMessageDetailDlg.this.finish();
				}
			}
		);
	}
	
	
	//////////////////////////////////////////////////////////////////
    // FUNCTION:
    // 		setAnimation
    // DES:
    // 		set animation to main layout and display  it
    //////////////////////////////////////////////////////////////////
	public void setAnimation() {
		// Called from onPostExecute only on success, so the panel becomes visible only once the
		// views hold loaded data.
		main_layout.setVisibility(LinearLayout.VISIBLE);
		
		// The background resource is decoded to a bitmap so setNinePatchBackground can check it
		// for a nine-patch chunk.
		Bitmap bkBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.privacy_dlg_background );
		setNinePatchBackground( main_layout, bkBitmap );

		// Starts one full panel height above its place (Y from -1.0 to 0 relative to self) and
		// slides down into it over 500 ms.
		TranslateAnimation animation = new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f );
		                  animation.setDuration(500);
		
		main_layout.setAnimation( animation );
	}
	
	
	//////////////////////////////////////////////////////////////////
    // FUNCTION:
    // 		setNinePatchBackground
    // DES:
    //		set Nine patch image to background
    //////////////////////////////////////////////////////////////////
	public void setNinePatchBackground( View aView, Bitmap aBmp ) {
		// The chunk decides the path: with a valid nine-patch chunk a NinePatchDrawable is built
		// from the bitmap, otherwise the view is given the resource directly.
		byte[] chunkComment = aBmp.getNinePatchChunk();
		boolean result		= NinePatch.isNinePatchChunk(chunkComment);

		if(result) {
			// The zero Rect makes the drawable report no padding of its own.
			NinePatchDrawable bkDrawable = new NinePatchDrawable( aBmp, aBmp.getNinePatchChunk(), new Rect( 0, 0, 0, 0 ), null );
			
			aView.setBackgroundDrawable( bkDrawable );
		}else{
			// Fallback when the bitmap carries no valid chunk: the view loads the same resource as
			// its background.
			aView.setBackgroundResource( R.drawable.privacy_dlg_background );
		}
	}
    
	
    //////////////////////////////////////////////////////////////////////////
    // FUNCTION:
    // 		loadDoctorInfo
    // DES:
    //		add doctor info into doctor info ui
    /////////////////////////////////////////////////////////////////////////
	public void loadDoctorInfo( ChangeListObject pDoctorInfo ) { 		
		// Each text field is copied as given; only the photo has a fallback.
		doctor_name_info.setText( pDoctorInfo.entryName );
		doctor_name1_info.setText( pDoctorInfo.entryQualification );
		// A TextView with marquee ellipsizing scrolls its text only while selected.
		doctor_name1_info.setSelected(true); //marquee effect
		
		doctor_detail1_info.setText( pDoctorInfo.entryTitle );
		doctor_detail2_info.setText( pDoctorInfo.entryBlurb   );
		
		// When entryPhoto is null, the bundled doctor_big image is shown instead.
		if ( pDoctorInfo.entryPhoto != null )
			doctor_photo_imageview.setImageBitmap( pDoctorInfo.entryPhoto );
		else
			doctor_photo_imageview.setImageResource( R.drawable.doctor_big );
	}
	
	
    //////////////////////////////////////////////////////////////////////////
    // FUNCTION:
    // 		isNetworkEnabled
    // DES:
    //		check network is enabled
    /////////////////////////////////////////////////////////////////////////
	public boolean isNetworkEnabled() {
		// Returns true when either the mobile or the Wi-Fi network is connected or connecting;
		// doInBackground skips the request when it returns false.
		ConnectivityManager 	connectivityManager = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
		// a device without a mobile radio has no mobile network info
		NetworkInfo 			mobileInfo 			= connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean 				is3g 				= mobileInfo != null && mobileInfo.isConnectedOrConnecting();
    	boolean 				isWifi 				= connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
    	
    	return is3g || isWifi;
	}
    
	
    //////////////////////////////////////////////////////////////////////////
    // CLASS:
    // 		GetDoctorInfoTask
    // DES:
    //		get doctor info from server to display
    /////////////////////////////////////////////////////////////////////////
    private class GetDoctorInfoTask extends AsyncTask< ArrayList<Object>, Object, Boolean > {
        // Filled in doInBackground; its views are set in onPostExecute, on the UI thread.
        private ChangeListObject tmpCListObj 	= new ChangeListObject();

        /**
         * Runs on the UI thread before doInBackground, so the indeterminate progress dialog is up
         * for the whole request.
         */
        @Override
        protected void onPreExecute() {
            // display a progress dialog for good user experiance
            DoctorMessageDetailDlg.this.waitingDialog = ProgressDialog.show( DoctorMessageDetailDlg.this, "", DoctorMessageDetailDlg.this.getString( R.string.downloading_doctor_profile ), true );
        }

        
        @Override
        protected Boolean doInBackground( ArrayList<Object>... params ) {
            ReaderManager 	httpReader 	= new ReaderManager();
            ArrayList<Object>	paramArray 	= new ArrayList<Object>();  
            ArrayList<Object> pArray = params[ 0 ];
            // The cast relies on onCreate having put an Integer at index 0 of the list passed to
            // execute.
            Integer doctorId	= (Integer)pArray.get( 0 );
            
            Boolean isSucess 	= false;
            // Request parameters go in a fixed order: installation id, session id, doctor id.
            paramArray.add(ConfigManager.getInstance().getInstallationID());
            paramArray.add(ConfigManager.getInstance().getSessionID());
            paramArray.add(doctorId);

            // Without a connection the request is skipped and the task reports failure.
            if( isNetworkEnabled() ) {
		         try{
		             // query type 16: doctor profile
		             JSONObject queryResult = httpReader.getResponseFromHTTP(16, paramArray, false);
		             
		             // Get the response from the response object
		             if (queryResult == null) throw new Exception("null query");
		             
		             // A status other than OK is thrown, like a null result, and caught below, so
		             // the task returns false.
		             String strStatus = queryResult.getString("status");
		             if (!strStatus.equals("OK")) throw new Exception("bad response");
		 			
		             String 	categoryStr	= null;
		             // Builds a comma-joined id list, for example [3, 7] becomes "3,7," and then
		             // "3,7" after the last comma is removed. An empty array leaves categoryStr
		             // null.
		             JSONArray 	jCategoryList	= queryResult.getJSONArray("entryCategory");
		             int		categoryCount = jCategoryList.length();
		             for(int j = 0; j < categoryCount; j ++ ) {
		            	 if( categoryStr == null ) categoryStr = String.format("%d,", jCategoryList.getInt(j));
		            	 else			           categoryStr = categoryStr + String.format("%d,", jCategoryList.getInt(j));
		             }
		             if( categoryStr != null ) categoryStr = categoryStr.substring( 0, categoryStr.length() - 1 );
		             		
					 tmpCListObj.entryCategory 				= categoryStr;

		             // Each getString or getInt throws when its key is missing or of the wrong
		             // type, which also ends in failure; tmpCListObj may then be partly filled,
		             // but onPostExecute does not load it.
		             tmpCListObj.entryID  					= queryResult.getInt("entryId");
			         tmpCListObj.entryName  				= queryResult.getString("entryName");
			         tmpCListObj.entryQualification 		= queryResult.getString("entryQualification");
			         tmpCListObj.entryTitle 				= queryResult.getString("entryTitle");
			         tmpCListObj.entryPhotoURL 				= queryResult.getString("entryPhotoURL");
			         tmpCListObj.entryBlurb 				= queryResult.getString("entryBlurb");
			         tmpCListObj.entryGradYear 				= queryResult.getInt("entryGradYear");
			         tmpCListObj.entryAffiliations 			= queryResult.getString("entryAffiliations");
			         tmpCListObj.professionalPublications 	= queryResult.getString("professionalPublications");

			         // The photo is downloaded here, still off the UI thread, so loadDoctorInfo
			         // only has to set the bitmap.
			         if( tmpCListObj.entryPhotoURL != null )
			    		 tmpCListObj.entryPhoto = httpReader.downloadImage( tmpCListObj.entryPhotoURL, false );
			         
			         // Reached only after every field parsed and the photo step returned without
			         // throwing.
			         isSucess = true;
		 			
	            } catch( Exception e ) {
	            	// Every exception, from the network, JSON parsing or the explicit throws
	            	// above, maps to false.
	            	isSucess = false;
	            }
            }
            
            return isSucess;
        }

        @Override
        protected void onPostExecute( Boolean result ) {
        	// dismiss the progress dialog
            if( DoctorMessageDetailDlg.this.waitingDialog.isShowing() )
            	DoctorMessageDetailDlg.this.waitingDialog.dismiss();

            // Success fills the views and slides the panel in; failure shows an alert instead and
            // leaves the panel hidden.
            if( result == true )	{ loadDoctorInfo( tmpCListObj ); setAnimation(); }
            else {
            	AlertDialog.Builder updateDialog = new AlertDialog.Builder( DoctorMessageDetailDlg.this );
        		updateDialog.setTitle( DoctorMessageDetailDlg.this.getString( R.string.doctor_profile_error ) );
        		updateDialog.setMessage( DoctorMessageDetailDlg.this.getString( R.string.doctor_profile_error_detail ) );
        		
        		// Pressing OK closes the alert and finishes this activity, so a failed load never
        		// reveals the empty panel.
        		updateDialog.setPositiveButton( DoctorMessageDetailDlg.this.getString( R.string.ok_button ), new DialogInterface.OnClickListener() {
        			public void onClick( DialogInterface dialog, int whichButton ) {
        				dialog.dismiss();
        				DoctorMessageDetailDlg.this.finish();
        			}
        		});
        		
        		updateDialog.show();
            }
        }
        
    }

}
