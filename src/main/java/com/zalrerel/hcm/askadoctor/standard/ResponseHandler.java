/*
 * Routes billing answers from the billing service to the app. A single static observer slot is set
 * by register and cleared by unregister. Each incoming answer reads the slot once and, if an
 * observer is there, posts the answer to it. A purchase state change goes further: on the main
 * thread, a purchased item starts PurchaseQTask, which tells the server and then shows a
 * notification, while any other state shows the notification at once.
 */
package com.zalrerel.hcm.askadoctor.standard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.activity.PaymentChoiceActivity;
import com.zalrerel.hcm.askadoctor.common.BillingErrorReportTask;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.common.Constants;
import com.zalrerel.hcm.askadoctor.reader.ReaderManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The app's side of the billing answers. The billing service calls the static methods here; each
 * answer goes to the registered {@link PurchaseObserver}, if any, and a purchase state change is
 * also told to the server and shown as a notification.
 */
public class ResponseHandler
	{
	/**
	 * The observer of the screen that is visible, or null. One at a time.
	 */
	private static PurchaseObserver	sPurchaseObserver;

	/**
	 * Registers the observer that gets the answers, in place of any earlier one.
	 * 
	 * @param pObserver - The {@link PurchaseObserver} to register
	 */
	public static synchronized void register(PurchaseObserver pObserver)
		{
		// Replaces the slot without telling the earlier observer, which then gets no more answers.
		sPurchaseObserver = pObserver;
		}

	/**
	 * Unregisters the observer. Nothing happens when another observer has been registered since.
	 * 
	 * @param pObserver - The {@link PurchaseObserver} to unregister
	 */
	public static synchronized void unregister(PurchaseObserver pObserver)
		{
		// Compares by identity, so a screen that unregisters late cannot clear the observer of a
		// screen registered after it.
		if (sPurchaseObserver == pObserver)
			{
			sPurchaseObserver = null;
			}
		}

	/**
	 * Synchronized like register and unregister, so a read on the billing thread sees the latest
	 * registration.
	 */
	private static synchronized PurchaseObserver getObserver()
		{
		return sPurchaseObserver;
		}

	/**
	 * Called with the answer to a billing supported check.
	 * 
	 * @param pSupported - True when in-app billing can be used
	 */
	public static void checkBillingSupportedResponse(boolean pSupported)
		{
		// The slot is read once into a local, so an unregister between the check and the post
		// cannot turn it into null.
		PurchaseObserver lObserver = getObserver();
		if (lObserver != null)
			{
			lObserver.postBillingSupported(pSupported);
			}
		}

	/**
	 * Called with the response code to a purchase request.
	 * 
	 * @param pContext		- The context of the billing service
	 * @param pRequest		- The {@link BillingService.RequestPurchase} answered
	 * @param pResponseCode	- The {@link Constants.ResponseCode} of the answer
	 */
	public static void responseCodeReceived(Context pContext, BillingService.RequestPurchase pRequest, Constants.ResponseCode pResponseCode)
		{
		PurchaseObserver lObserver = getObserver();
		if (lObserver != null)
			{
			lObserver.postRequestPurchaseResponse(pRequest, pResponseCode);
			}
		}

	/**
	 * Called when the purchase state of an item changes. The observer gets the change; a purchase
	 * is sent to the server (request 7) off the UI thread, and one the server does not confirm is
	 * reported (request 17). Then the outcome is shown as a notification, on the UI thread.
	 * 
	 * @param pContext			- The context of the billing service
	 * @param pPurchaseState	- The new {@link Constants.PurchaseState}
	 * @param pProductId		- The product id of the item
	 * @param pOrderId			- The market's order id
	 * @param pPurchaseTime		- The time of the purchase, in milliseconds since the epoch
	 * @param pDeveloperPayload	- The payload sent with the purchase request: the message reference
	 */
	public static void purchaseResponse(final Context pContext, final Constants.PurchaseState pPurchaseState, String pProductId, final String pOrderId, long pPurchaseTime, final String pDeveloperPayload)
		{
		PurchaseObserver lObserver = getObserver();
		if (lObserver != null)
			{
			// The quantity passed on is always 1.
			lObserver.postPurchaseStateChange(pPurchaseState, pProductId, 1, pPurchaseTime, pDeveloperPayload);
			}

		// The task and the notification both belong on the UI thread.
		Runnable lRunnable = new Runnable()
			{
				public void run()
					{
					// Only PURCHASED goes through the server; CANCELED and REFUNDED go straight to
					// the notification with their own state.
					if (pPurchaseState == Constants.PurchaseState.PURCHASED)
						{
						// Created and started on the main thread, so its onPostExecute, which
						// shows the notification, runs there too.
						new PurchaseQTask(pContext, pOrderId, pDeveloperPayload).execute();
						}
					else
						{
						PaymentChoiceActivity.showPaymentNotification(pContext, pPurchaseState);
						}
					}
			};
		// When already on the main thread the work runs at once; from another thread it is posted
		// to the main looper and runs later.
		if (Looper.myLooper() == Looper.getMainLooper())
			{
			lRunnable.run();
			}
		else
			{
			new Handler(Looper.getMainLooper()).post(lRunnable);
			}
		}

	/**
	 * Tells the server of a purchase (request 7). When the server does not confirm it, a billing
	 * error report is sent (request 17). Then the outcome is shown as a notification: approved
	 * only when the server confirmed it, otherwise the question was not sent.
	 */
	private static class PurchaseQTask extends AsyncTask<Object, Object, String>
		{
		private final Context	mContext;
		private final String	mOrderId;
		private final String	mMessageReference;

		PurchaseQTask(Context pContext, String pOrderId, String pMessageReference)
			{
			mContext = pContext;
			mOrderId = pOrderId;
			mMessageReference = pMessageReference;
			}

		/**
		 * @return The server's status, "no answer" for none, or the exception that stopped the
		 *         request
		 */
		@Override
		protected String doInBackground(Object... pParams)
			{
			// The parameters are in this order: installation id, session id, message reference,
			// market place (order) id.
			ArrayList<Object> paramArray = new ArrayList<Object>();
			try
				{
				paramArray.add(ConfigManager.getInstance().getInstallationID());
				paramArray.add(ConfigManager.getInstance().getSessionID());
				paramArray.add(mMessageReference);
				paramArray.add(mOrderId);
				// The result may be null, which the next lines map to "no answer".
				JSONObject result = new ReaderManager().getResponseFromHTTP(7, paramArray, false);
				if (result == null)
					{
					return "no answer";
					}
				// A missing status key makes getString throw, so the catch returns the exception's
				// text. That text is not "OK" and leads to an error report.
				return result.getString("status");
				}
			catch (Exception ex)
				{
				ex.printStackTrace();
				return ex.toString();
				}
			}

		@Override
		@SuppressWarnings("unchecked")
		protected void onPostExecute(String pStatus)
			{
			// Any status other than exactly "OK", such as "no answer" or an exception text, counts
			// as not confirmed.
			if (!"OK".equals(pStatus))
				{
				// Request 17 encodes the content into its URL.
				String lReport = mContext.getString(R.string.billing_error_report_format, mOrderId, mMessageReference, pStatus);
				ArrayList<Object> reportParams = new ArrayList<Object>();
				reportParams.add(lReport);
				new BillingErrorReportTask().execute(reportParams);
				}
			// The same test picks the notification: "OK" shows PURCHASED and any other status
			// shows CANCELED, also after a report was sent.
			PaymentChoiceActivity.showPaymentNotification(mContext, "OK".equals(pStatus)
					? Constants.PurchaseState.PURCHASED : Constants.PurchaseState.CANCELED);
			}
		}
	}
