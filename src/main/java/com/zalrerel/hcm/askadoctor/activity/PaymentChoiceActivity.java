package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.common.AskADoctor;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.common.Constants;
import com.zalrerel.hcm.askadoctor.common.RetrieveDoctorCountTask;
import com.zalrerel.hcm.askadoctor.common.UpdateUserInboxTask;
import com.zalrerel.hcm.askadoctor.data.ChangeListObject;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;
import com.zalrerel.hcm.askadoctor.standard.BillingService;
import com.zalrerel.hcm.askadoctor.standard.PurchaseObserver;
import com.zalrerel.hcm.askadoctor.standard.ResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentChoiceActivity extends Activity
	{
	public boolean mIsBillingSucces = false;
	private TextView						titleText;
	private TextView						queryText;
	private TextView						tapText;
	/**
	 * These are static, so they are shared by every instance and read by the background tasks.
	 */
	public static String					strQeuryTitle;
	public static String					strQueryBody;
	public static int						categoryId;
	private boolean							isShowSubActivity;
	private ImageView						help_ask_button;
	private LinearLayout					ask_doctor_layout;
	private TextView						doctor_online_text;
	private TextView						about_app_text;
	private TextView						doctor_name_info;
	private TextView						doctor_name1_info;
	private TextView						doctor_detail1_info;
	private TextView						doctor_detail2_info;
	public int								followUpQuestions	= -1;
	private ProgressDialog					waitingDialog;
	private LinearLayout					doctor_card_layout;
	private ImageView						doctor_photo_imageview;
	private LinearLayout					header_button_layout;
	private int								messageReference	= -1;

	/*
	 * Billing sections are started here
	 */
	/**
	 * The  class extends the class {@link com.zalrerel.hcm.askadoctor.standard.PurchaseObserver}
	 * to report status information
	 * One instance of this class will be instantiated
	 */
	private ZalrerelPurchaseObserver			mPurchaseObserver;
	private Handler							mHandler;
	private static final int				DIALOG_CANNOT_CONNECT_ID	= 1;
	private static final int				DIALOG_BILLING_NOT_SUPPORTED_ID	= 2;
	/**
	 * Used for billing logs.
	 */
	private static final String				TAG							= "vendor-billing";
	private static final String				DB_INITIALIZED				= "db_initialized";
	/**
	 * Developer payload sent with the purchase request.
	 */
	private String							mPayloadContents			= null;
	/**
	 * Item id of the last purchased or refunded product.
	 */
	private String							mMarketPlaceId				= null;
	/**
	 * It will determine whether billing support is available.
	 */
	private BillingService					mBillingService;
	private int								mDoctorCount;							//current online count

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);


		setContentView(R.layout.payment_choice);

		// When the intent has no bundle, the static title, body and category keep whatever an
		// earlier instance or the edit screen left in them, and the rest of onCreate uses those
		// values.
		Bundle lBundle = getIntent().getBundleExtra("bundle_key_payment_choice");
		if (lBundle != null)
			{
			strQeuryTitle = lBundle.getString("Title");
			strQueryBody = lBundle.getString("Question");
			categoryId = lBundle.getInt("Category");
			}

		// The views must be looked up before setDataToUI and the click handlers use them.
		initUI();
		setDataToUI();
		registerClickEvent();
		// This runs after the bundle is read so the task gets the current category, title and
		// body.
		callRetrieveDoctorCount();

		initBilling();
		
		this.loadDoctorInfo();
		}

	public void initBilling()
		{
		this.mHandler = new Handler();
		this.mPurchaseObserver = new ZalrerelPurchaseObserver(mHandler);
		this.mBillingService = new BillingService();
		this.mBillingService.setContext(this);
		/**
		 * Check billing supported on application start-up
		 */
		ResponseHandler.register(this.mPurchaseObserver);
		// The observer is registered just above, before this check, so the asynchronous answer can
		// reach onBillingSupported. A false return here means the service could not be contacted
		// at all.
		if (!mBillingService.checkBillingSupported())
			{
			this.showDialog(DIALOG_CANNOT_CONNECT_ID);
			}
		}

	/**
	 * The billing dialogs: the market cannot be contacted, or billing is not supported. OK closes
	 * the dialog; "Learn more" opens the help page in the browser.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
		{
		int lTitleId;
		int lMessageId;
		switch (id)
			{
			case DIALOG_CANNOT_CONNECT_ID:
				lTitleId = R.string.cannot_connect_title;
				lMessageId = R.string.cannot_connect_message;
				break;
			case DIALOG_BILLING_NOT_SUPPORTED_ID:
				lTitleId = R.string.billing_not_supported_title;
				lMessageId = R.string.billing_not_supported_message;
				break;
			default:
				return super.onCreateDialog(id);
			}
		return new AlertDialog.Builder(this)
			.setTitle(lTitleId)
			.setMessage(lMessageId)
			.setPositiveButton(R.string.ok_button, null)
			.setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
						{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url))));
						}
				})
			.create();
		}

	public void setDataToUI()
		{
		titleText.setText(strQeuryTitle);
		queryText.setText(strQueryBody);
		}

	public void initUI()
		{
		titleText = (TextView) findViewById(R.id.title_textView);
		queryText = (TextView) findViewById(R.id.query_body_textview);
		tapText = (TextView) findViewById(R.id.tap_to_edit_textview);
		help_ask_button = (ImageView) findViewById(R.id.help_ask_button);
		ask_doctor_layout = (LinearLayout) findViewById(R.id.ask_doctor_layout);
		doctor_name_info = (TextView) findViewById(R.id.doctor_name_info);
		doctor_name1_info = (TextView) findViewById(R.id.doctor_name1_info);
		doctor_detail1_info = (TextView) findViewById(R.id.doctor_detail1_info);
		doctor_detail2_info = (TextView) findViewById(R.id.doctor_detail2_info);
		doctor_photo_imageview = (ImageView) findViewById(R.id.doctor_photo_imageview);
		doctor_card_layout = (LinearLayout) findViewById(R.id.doctor_card_layout);
		header_button_layout = (LinearLayout) findViewById(R.id.header_button_layout);

		//footer
		doctor_online_text = (TextView) findViewById(R.id.doctor_online_text);
		about_app_text = (TextView) findViewById(R.id.about_app_text);
		}

	
	private void showWaitingDialog()
		{
		// The four-argument show makes the dialog indeterminate and not cancelable, so it stays up
		// until PrePurchaseQTask.onPostExecute dismisses it.
		this.waitingDialog = ProgressDialog.show(this, "", getString(R.string.please_wait_market_msg), true);
		}
	
	public void registerClickEvent()
		{
		ask_doctor_layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View arg0)
					{
					if (isNetworkEnabled() == false)
						{
						AlertDialog.Builder updateDialog = new AlertDialog.Builder(PaymentChoiceActivity.this);
						updateDialog.setTitle(getString(R.string.confirm));
						updateDialog.setMessage(getString(R.string.please_check_internet_connection));
						updateDialog.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
									{
									dialog.dismiss();
									}
							});
						updateDialog.show();
						}
					else
						{
						// The dialog must exist before the task starts, because onPostExecute
						// dismisses it without a null check.
						showWaitingDialog();
						new PrePurchaseQTask().execute();
						}
					}
			});

		tapText.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
					{
					// This guard stops repeated taps from opening several edit screens before the
					// first one returns.
					if (!isShowSubActivity)
						{
						isShowSubActivity = true;
						Intent lIntent = new Intent(getApplicationContext(), EditQueryActivity.class);
						Bundle lBundle = new Bundle();
						lBundle.putString("Title", titleText.getText().toString());
						lBundle.putString("Question", queryText.getText().toString());
						lBundle.putInt("Category", categoryId);
						lIntent.putExtra("bundle_key_payment_choice", lBundle);
						startActivityForResult(lIntent, 1000);
						}
					}
			});

		help_ask_button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
					{
					Intent lIntent = new Intent(getApplicationContext(), HelpActivity.class);
					Bundle lBundle = new Bundle();
					lBundle.putInt("PreviousScreen", 3); //onPayment screen
					lIntent.putExtra("bundle_key_show_help", lBundle);
					startActivity(lIntent);
					}
			});
		doctor_card_layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
					{
					Intent lIntent = new Intent(getApplicationContext(), MeetDoctorsActivity.class);
					Bundle lBundle = new Bundle();
					// A category of 0 is sent to the doctors screen as -1 under CATEGORY_ID_KEY.
					// The raw value still goes under "Category".
					if (categoryId == 0)
						lBundle.putInt("CATEGORY_ID_KEY", -1);
					else
						lBundle.putInt("CATEGORY_ID_KEY", categoryId);
					lBundle.putInt("CALLER_SCREEN_KEY", 3);
					lBundle.putString("Title", titleText.getText().toString());
					lBundle.putString("Question", queryText.getText().toString());
					lBundle.putInt("Category", categoryId);
					lIntent.putExtra("bundle_key_meet_doctor", lBundle);
					startActivityForResult(lIntent, 1012);
					}
			});
		header_button_layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
					{
					AlertDialog.Builder confirmDialog = new AlertDialog.Builder(PaymentChoiceActivity.this);
					confirmDialog.setTitle(getString(R.string.confirm));
					confirmDialog.setMessage(getString(R.string.goto_home_confirm_msg));
					confirmDialog.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
								{
								dialog.dismiss();
								// onActivityResult's 1005 case passes the inbox's result on and closes this screen.
								startActivityForResult(new Intent(PaymentChoiceActivity.this, QuestionOverviewActivity.class), 1005);
								}
						});
					confirmDialog.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
								{
								dialog.dismiss();
								}
						});
					confirmDialog.show();
					}
			});
		about_app_text.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
					{
					Intent lIntent = new Intent(getApplicationContext(), HelpActivity.class);
					Bundle lBundle = new Bundle();
					lBundle.putInt("PreviousScreen", 0); //About screen
					lIntent.putExtra("bundle_key_show_help", lBundle);
					startActivity(lIntent);
					}
			});
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		switch (requestCode)
			{
			case 1000:
				// The returned intent is never read. setDataToUI shows the static title and body
				// again, so edited text only appears if it has reached those fields.
				if (resultCode == RESULT_OK)
					{
					setDataToUI();
					}

				// Cleared for every result, including cancel, so the edit screen can be opened
				// again.
				isShowSubActivity = false;
				break;
			case 1004:
				if (resultCode == RESULT_OK)
					{
					Intent resultIntent = new Intent(this, HealthTipsActivity.class);
					startActivity(resultIntent);
					}
				break;
			// The overview result is passed up as 1001 only when it is 1001. Every other code,
			// including cancel, becomes 1006, and this screen always closes.
			case 1005:
				if (resultCode == 1001)
					{
					setResult(1001, new Intent());
					}
				else
					{
					setResult(1006, new Intent());
					}

				finish();
				break;
			// Only 1006 from the doctors screen closes this one. Any other result leaves it open.
			case 1012:
				if (resultCode == 1006)
					{
					setResult(1006, new Intent());
					finish();
					}
				break;
			// Whatever PaymentCompleteActivity returns, the caller gets 1001 and this screen
			// closes.
			case 1014:
				setResult(1001);
				finish();
				break;
			default:
				break;
			}
		}

	public void showAlertDialog(String pTitle, String pMessage, boolean isLogout)
		{
		AlertDialog.Builder updateDialog = new AlertDialog.Builder(this);
		updateDialog.setTitle(pTitle);
		updateDialog.setMessage(pMessage);
		updateDialog.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
					{
					dialog.dismiss();
					}
			});
		updateDialog.show();
		}

	public void onBackPressed()
		{
		// Back always reports 1001 to the caller, the same code as a finished payment.
		setResult(1001, new Intent());
		super.onBackPressed();
		}

	public void callRetrieveDoctorCount()
		{
		// The list is positional: context, screen code 3, category, title, body.
		ArrayList<Object> l_ParamArray = new ArrayList<Object>();
		l_ParamArray.add(this);
		l_ParamArray.add(3);
		l_ParamArray.add(categoryId);
		l_ParamArray.add(strQeuryTitle);
		l_ParamArray.add(strQueryBody);
		new RetrieveDoctorCountTask().execute(l_ParamArray);
		}

	public boolean isNetworkEnabled()
		{
		boolean lMobileConnected = false;
		boolean lWIFIConnected = false;
		ConnectivityManager lConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// a device without a mobile radio has no mobile network info
		NetworkInfo lMobileInfo = lConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		lMobileConnected = lMobileInfo != null && lMobileInfo.isConnectedOrConnecting();
		lWIFIConnected = lConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		return (lMobileConnected || lWIFIConnected);
		}

	/**
	 * Shows the number of online doctors in the footer,
	 * or the offline state when there is no network
	 * @param pDocCount - The number of online doctors
	 */
	public void setOnlineDoctorCount(int pDocCount)
		{
		mDoctorCount = pDocCount;
		// The footer uses the state held by ConfigManager, not a live check like isNetworkEnabled.
		if (ConfigManager.getInstance().getNetworkState())
			{
			// For example, a count of 5 is put into the doctor_online_format string.
			String tmpDCount = String.format(getString(R.string.doctor_online_format), mDoctorCount);
			doctor_online_text.setText(tmpDCount);
			doctor_online_text.setBackgroundResource(R.drawable.footer_online_background);
			}
		else
			{
			doctor_online_text.setText(getString(R.string.offline_string));
			doctor_online_text.setBackgroundResource(R.drawable.footer_offline_background);
			}
		}

	public void loadDoctorInfo()
		{
		DataBaseHelper l_DataBaseHelper = null;
		/* first create or open a DB connection */
		l_DataBaseHelper = DatabaseManager.createConnection(l_DataBaseHelper);
		ChangeListObject l_ChangeListObject = DatabaseManager.getDoctorInfo(l_DataBaseHelper);
		if (l_ChangeListObject != null)
			{
			l_ChangeListObject.entryPhoto = DatabaseManager.getDoctorPhotoFromDB(l_DataBaseHelper, l_ChangeListObject.entryID);
			doctor_name_info.setText(l_ChangeListObject.entryName);
			doctor_name1_info.setText(l_ChangeListObject.entryQualification);
			doctor_name1_info.setSelected(true);
			doctor_detail1_info.setText(l_ChangeListObject.entryTitle);
			doctor_detail2_info.setText(l_ChangeListObject.entryBlurb);

			if (l_ChangeListObject.entryPhoto != null)
				doctor_photo_imageview.setImageBitmap(l_ChangeListObject.entryPhoto);
			else
				doctor_photo_imageview.setImageResource(R.drawable.doctor_medium);
			}

		DatabaseManager.disconnectDB(l_DataBaseHelper);
		}

	/**
	 * Posts the billing outcome as a custom-layout notification. It always uses id 1, so each new
	 * outcome replaces the previous one.
	 */
	public static void showPaymentNotification(final Context pContext, final Constants.PurchaseState pPurchaseState)
		{
		final NotificationManager notifyMgr = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
		String lNotifyMsgStr = null;
		Bundle bundle = null;
		Notification notification = null;
		boolean notifyFlag = false;

		// Defaults are for a purchase: green, 500 ms on and 500 ms off. A refund changes this to
		// blue, 500 on and 250 off. A failure changes it to red, 150 on and 100 off. Colors are
		// ARGB with full alpha.
		int LIGHTS_ON = 500;
		int LIGHTS_OFF = 500;
		int LIGHTS_COLOR = 0xFF00FF00;
		final RemoteViews contentView = new RemoteViews(pContext.getPackageName(), R.layout.notification);
		int smallIconId = R.drawable.ic_notification;
		contentView.setImageViewResource(R.id.imgView_notification_logo, smallIconId); // set logo image
		contentView.setTextViewText(R.id.textView_notification_title, pContext.getString(R.string.app_name));

		if (pPurchaseState == Constants.PurchaseState.PURCHASED)
			{
			lNotifyMsgStr = pContext.getString(R.string.billing_card_approved);
			// The inbox refresh runs only for a completed purchase, not for a refund or a failure.
			new UpdateUserInboxTask(pContext).execute();
			}
		else if (pPurchaseState == Constants.PurchaseState.REFUNDED)
			{
			lNotifyMsgStr = pContext.getString(R.string.billing_card_refund);
			LIGHTS_COLOR = 0xFF0000FF;
			LIGHTS_OFF = 250;
			LIGHTS_ON = 500;
			smallIconId = R.drawable.ic_payment_error;
			contentView.setImageViewResource(R.id.imgView_notification_logo, smallIconId);
			}
		else
			{
			lNotifyMsgStr = pContext.getString(R.string.billing_card_failed);
			LIGHTS_COLOR = 0xFFFF0000;
			LIGHTS_OFF = 100;
			LIGHTS_ON = 150;
			smallIconId = R.drawable.ic_payment_error;
			contentView.setImageViewResource(R.id.imgView_notification_logo, smallIconId);
			}

		// notifyFlag is never set to true, so a notification is always built here. The field
		// writes below depend on it being non-null.
		if (notifyFlag == false)
			notification = new Notification(smallIconId, lNotifyMsgStr, System.currentTimeMillis());

		contentView.setTextViewText(R.id.textView_notification_msg, lNotifyMsgStr);
		notification.tickerText = lNotifyMsgStr;
		notification.iconLevel = 3;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.ledARGB = LIGHTS_COLOR;
		notification.ledOffMS = LIGHTS_OFF;
		notification.ledOnMS = LIGHTS_ON;

		// Set the information in the Notification
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.vibrate = new long[] { 100, 500, 100, 500, 300 };
		notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		notification.contentView = contentView;

		Intent notificationIntent = new Intent(pContext, AskADoctor.class);
		// NEW_TASK is required because pContext need not be an Activity. CLEAR_TOP with SINGLE_TOP
		// brings an existing AskADoctor to the front instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		bundle = new Bundle();
		// A value of 1 tells AskADoctor that it was opened from this notification.
		bundle.putInt("Calling_Activity", 1);
		notificationIntent.putExtras(bundle);

		final PendingIntent appIntent = PendingIntent.getActivity(pContext, 0, notificationIntent, 0);
		notification.contentIntent = appIntent;

		// Send the Notification to the Notification Manager
		notifyMgr.notify(1, notification);
		}

	public void showBillingResultDialog(boolean pIsBillingSuccess)
		{
		// The flag is reset right after PaymentCompleteActivity starts, so it is true only for the
		// length of this call.
		this.mIsBillingSucces = pIsBillingSuccess;
		if (this.mIsBillingSucces)
			{
			Intent serverIntent = new Intent(this, PaymentCompleteActivity.class);
			startActivityForResult(serverIntent, 1014);
			this.mIsBillingSucces = false;
			}
		else
			{
			AlertDialog.Builder updateDialog = new AlertDialog.Builder(this);
			String msg = this.getString(R.string.threre_was_an_error);
			updateDialog.setMessage(msg);
			updateDialog.setPositiveButton(this.getString(R.string.ok_button), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
						{
						dialog.dismiss();
						mIsBillingSucces = false;
						}
				});

			updateDialog.show();
			}
		}

	/**
	 * Build a log entry with the specified text.
	 * @param pRequestSource - The specified product id
	 * @param pResult		 - The specified log result
	 */
	private void logProductActivity(String pRequestSource, String pResult)
		{
		SpannableStringBuilder contents = new SpannableStringBuilder();
		contents.append(Html.fromHtml("<b>" + pRequestSource + "</b>: "));
		contents.append(pResult);
		prependLogEntry(contents);

		}

	/**
	 * Build a log line from the specified text.
	 * 
	 * @param pContentText - The specified content
	 */
	private void prependLogEntry(CharSequence pContentText)
		{

		SpannableStringBuilder contents = new SpannableStringBuilder(pContentText);
		contents.append('\n');
		}

	/**
	 * A {@link PurchaseObserver} is used to get callbacks from Android and handle the conditions
	 * which were reported.
	 */
	private class ZalrerelPurchaseObserver extends PurchaseObserver
		{
		public ZalrerelPurchaseObserver(Handler handler)
			{
			super(PaymentChoiceActivity.this, handler);
			}

		/**
		 * The method called when you are connected to the market
		 * 
		 * @param pIsSupported - Supported boolean property
		 */
		@Override
		public void onBillingSupported(boolean pIsSupported)
			{
			if (!pIsSupported)
				{
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
				}
			}

		/**
		 * Called when the purchase state of an item changes
		 * 
		 * @param pItemId		- The specified item to purchase
		 * @param pPurchaseState- The specified {@link Constants.PurchaseState} 
		 * @param pDeveloperPayload- The specified developer payload
		 */
		@Override
		public void onPurchaseStateChange(Constants.PurchaseState pPurchaseState, String pItemId, int pQuantity, long pPurchaseTime, String pDeveloperPayload)
			{
			if (pDeveloperPayload == null)
				{
				logProductActivity(pItemId, pPurchaseState.toString());
				}
			else
				{
				logProductActivity(pItemId, pPurchaseState + "\n\t" + pDeveloperPayload);
				}
			// Only PURCHASED and REFUNDED record the item id. Other states leave the last value in
			// place.
			if (pPurchaseState == Constants.PurchaseState.PURCHASED)
				{
				mMarketPlaceId = pItemId;
				}
			if (pPurchaseState == Constants.PurchaseState.REFUNDED)
				{
				mMarketPlaceId = pItemId;
				}
			}

		/**
		 * Called with the response to a purchase request
		 * @param pRequest		- The specified {@link BillingService.RequestPurchase} 
		 * @param pResponseCode	- The specified {@link Constants.ResponseCode}
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase pRequest, Constants.ResponseCode pResponseCode)
			{
			// RESULT_OK opens PaymentCompleteActivity through showBillingResultDialog(true). A user
			// cancel shows nothing, and every other code shows the error dialog.
			if (pResponseCode == Constants.ResponseCode.RESULT_OK)
				{
				showBillingResultDialog(true);
				logProductActivity(pRequest.mProductId, "sending purchase request");
				}
			else if (pResponseCode == Constants.ResponseCode.RESULT_USER_CANCELED)
				{
				logProductActivity(pRequest.mProductId, "dismissed purchase dialog");
				}
			else
				{
				showBillingResultDialog(false);
				logProductActivity(pRequest.mProductId, "request purchase returned " + pResponseCode);
				}
			}

		/**
		 * Called with the response to a restore transactions request;
		 * on success the database is marked as initialized.
		 * 
		 * @param pRequest		- The specified {@link BillingService.RestoreTransactions}
		 * @param pResponseCode	- The specified {@link Constants.ResponseCode}
		 */
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions pRequest, Constants.ResponseCode pResponseCode)
			{
			// getPreferences is scoped to this activity class, so the flag is not visible from
			// other activities' default preferences.
			if (pResponseCode == Constants.ResponseCode.RESULT_OK)
				{
				SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
				}
			}
		}

	/**
	 * Sends the question to the server and returns its message reference, which becomes the
	 * purchase payload.
	 */
	private class PrePurchaseQTask extends AsyncTask<Object, Object, Integer>
		{

		/*
			 * This override construct a parameter array to call the OfflinePurchaseQuestion
			 */
		@Override
		protected Integer doInBackground(Object... pParam)
			{

			ReaderManager httpReader = new ReaderManager();
			ArrayList<Object> paramArray = new ArrayList<Object>();
			// The request type is 6. The parameters are in this order: installation id, title,
			// body, category.
			paramArray.add(ConfigManager.getInstance().getInstallationID());
			paramArray.add(strQeuryTitle);
			paramArray.add(strQueryBody);
			paramArray.add(categoryId);
			try
				{
				JSONObject result = httpReader.getResponseFromHTTP(6, paramArray, false);
				if ((result != null) && result.getString("status").equals("OK"))
					{
					// The reference is also kept in messageReference, which stays -1 until a
					// successful reply.
					messageReference = result.getInt("messageReference");
					return messageReference;
					}
				}
			catch (IOException ex)
				{
				ex.printStackTrace();
				}
			catch (JSONException ex)
				{
				ex.printStackTrace();
				}
			// Zero means no purchase should start, and the error dialog is shown. It is returned on
			// network or JSON errors, on a null result or on a status other than "OK". A server
			// reference of 0 would be handled the same way.
			return 0;
			}

		@Override
		protected void onPostExecute(Integer pMsgReference)
			{
			// The dialog was opened in the click handler before this task ran, so it is non-null
			// here. It is dismissed whatever the outcome.
			if (waitingDialog.isShowing())
				waitingDialog.dismiss();
			// Only a non-zero reference starts billing. The reference becomes the developer
			// payload as text, for example 42 becomes "42".
			if (pMsgReference != 0)
				{
				startBilling(pMsgReference);
				}
			else
				{
				showBillingResultDialog(false);
				}
			}
		}
	
	/*
	 * Billing sections are started here
	 */
	
	/**
	 * Buying is starting from the specified message reference
	 *@param pProductPayload- The specified payload for the billing system
	 */
	public void startBilling(int pProductPayload)
		{
		//payload is the message reference from the PrePurchaseQTask query task
		//set a temporary field hold this
		this.mPayloadContents = Integer.toString(pProductPayload);
		// Send the request purchase to the Billing Service through BillingService.java
		if (!mBillingService.requestPurchase("com.zalrerel.hcm.askadoctor.question.standard", mPayloadContents))
			{
			// Notify the user and return; there is something wrong with the
			// payment system.
			showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}

		}


	/*
	 * Set a specified doctor profile
	 */
	public void setDoctorProfile(int docId)
		{
		DataBaseHelper l_DataBaseHelper = null;
		/* first create or open a DB connection */
		l_DataBaseHelper = DatabaseManager.createConnection(l_DataBaseHelper);
		// Shows the doctor with the given id, while loadDoctorInfo shows the one chosen by
		// DatabaseManager.getDoctorInfo without an id. The card is left unchanged if no row is
		// found.
		ChangeListObject l_ChangeListObject = DatabaseManager.getDoctorInfo(l_DataBaseHelper, docId);
		if (l_ChangeListObject != null)
			{
			l_ChangeListObject.entryPhoto = DatabaseManager.getDoctorPhotoFromDB(l_DataBaseHelper, l_ChangeListObject.entryID);
			doctor_name_info.setText(l_ChangeListObject.entryName);
			doctor_name1_info.setText(l_ChangeListObject.entryQualification);
			doctor_name1_info.setSelected(true);
			doctor_detail1_info.setText(l_ChangeListObject.entryTitle);
			doctor_detail2_info.setText(l_ChangeListObject.entryBlurb);

			if (l_ChangeListObject.entryPhoto != null)
				doctor_photo_imageview.setImageBitmap(l_ChangeListObject.entryPhoto);
			else
				doctor_photo_imageview.setImageResource(R.drawable.doctor_medium);
			}

		DatabaseManager.disconnectDB(l_DataBaseHelper);
		}

	private enum Managed
		{
			MANAGED, UNMANAGED
		}


	/**
	 * Called when this activity becomes visible.
	 */
	@Override
	protected void onStart()
		{
		super.onStart();
		// Billing callbacks reach this screen only between onStart and onStop.
		ResponseHandler.register(mPurchaseObserver);
		}

	/**
	 * Called when this activity is no longer visible.
	 */
	@Override
	protected void onStop()
		{
		super.onStop();
		ResponseHandler.unregister(mPurchaseObserver);
		}

	/**
	 * Called when the activity is about to be destroyed.
	 */
	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		// The billing service is released only when the activity is destroyed, not when it stops.
		mBillingService.unbind();
		}

	@Override
	protected void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);

		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}

	/**
	 * Replace %lang% and %region% in the specified string
	 * @param pStringContent - The specified string to replace
	 * @return - The substituted string
	 */
	private String replaceLanguageAndRegion(String pStringContent)
		{
		// Substitute language and or region if present in string
		if (pStringContent.contains("%lang%") || pStringContent.contains("%region%"))
			{
			// For example, with locale en_US, "a/%lang%/%region%" becomes "a/en/us". The language
			// and country are lower-cased before they replace the placeholders.
			Locale l_Locale = Locale.getDefault();
			String l_StrLang = l_Locale.getLanguage().toLowerCase();
			pStringContent = pStringContent.replace("%lang%", l_StrLang);
			l_StrLang = l_Locale.getCountry().toLowerCase();
			pStringContent = pStringContent.replace("%region%", l_StrLang);
			}
		return pStringContent;
		}



	}
