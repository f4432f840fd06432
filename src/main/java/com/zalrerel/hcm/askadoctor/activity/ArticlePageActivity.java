/*
 * Activity that only runs the base onCreate, setting no layout or content.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.os.Bundle;

public class ArticlePageActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
}
