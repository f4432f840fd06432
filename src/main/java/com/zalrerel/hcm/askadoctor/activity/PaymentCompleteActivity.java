/*
 * Shows the payment steps dialog layout with an indeterminate-progress window feature, and closes
 * itself when its OK button is tapped.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zalrerel.hcm.askadoctor.R;

public class PaymentCompleteActivity extends Activity {

	private View.OnClickListener closeWindow = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			PaymentCompleteActivity.this.finish();
		}
	};
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, because Android rejects feature
		// requests once content is added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.payment_steps_dialog);
		
		Button btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(closeWindow);
	}
}
