/*
 * Shows a single help text, chosen once in onCreate from the extras of the intent that started the
 * screen.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;

/**
 * Help text screen. The caller names itself with "PreviousScreen" inside the extra bundle
 * "bundle_key_show_help": 2 is the ask screen, 3 the payment screen, and 0 (or anything else, or
 * no bundle at all) the about text. Back closes it.
 */
public class HelpActivity extends Activity {

	private TextView 				help_body_text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		initUI();
	}
	
	public void initUI()
	{
		help_body_text = (TextView)findViewById(R.id.help_body_text);
		
		// setText gets a string resource id here, not text, so getHelpTextId must return an
		// R.string id.
		help_body_text.setText(getHelpTextId());
	}
	
	/**
	 * Picks the text for the calling screen. Only the values the callers send are told apart.
	 */
	private int getHelpTextId()
	{
		int previousScreen = 0;
		
		Bundle extras = getIntent().getBundleExtra("bundle_key_show_help");
		if (extras != null)
			previousScreen = extras.getInt("PreviousScreen", 0);
		
		switch (previousScreen)
		{
			case 2:
				return R.string.ask_help_string;
			case 3:
				return R.string.payment_choice_help;
			// Every value other than 2 and 3 lands here, including the 0 that HealthTipsActivity
			// sends.
			default:
				return R.string.about_app_help;
		}
	}
}
