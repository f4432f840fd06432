/*
 * Bare activity whose onCreate only calls the superclass and sets no layout.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.os.Bundle;

public class EditProfileActivity extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	

}
