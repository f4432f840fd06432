/*
 * A stand-in for the market's in-app billing service, which can't be had here. It has only the
 * members the app calls. Nothing is bought and nobody pays: it answers like the market would,
 * asynchronously on the main Looper through ResponseHandler, and by default the answer to a purchase
 * request is RESULT_USER_CANCELED (the user dismissed the market's dialog; no state change).
 * Only a test's own call to setAnswerPaid(true) makes it answer paid: RESULT_OK, then a PURCHASED
 * state change with a new order id. Nothing in the app, no setting, property, date or intent
 * switches that on.
 */
package com.zalrerel.hcm.askadoctor.standard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalrerel.hcm.askadoctor.common.Constants;

/**
 * Stand-in for the market's in-app billing service. See the header comment.
 */
public class BillingService
	{
	/**
	 * Whether purchase requests are answered paid. Only a test sets it.
	 */
	private static volatile boolean	sAnswerPaid		= false;
	/**
	 * The number of the last order id given.
	 */
	private static int				sOrderCount		= 0;

	private final Handler			mHandler		= new Handler(Looper.getMainLooper());
	private Context					mContext;

	public BillingService()
		{
		}

	/**
	 * For tests only: makes purchase requests answered paid (true) or unpaid (false, the default).
	 * 
	 * @param pPaid - True to answer paid
	 */
	public static void setAnswerPaid(boolean pPaid)
		{
		sAnswerPaid = pPaid;
		}

	/**
	 * @param pContext - The context handed with every answer
	 */
	public void setContext(Context pContext)
		{
		mContext = pContext;
		}

	/**
	 * Asks whether in-app billing is supported. The answer, always "supported", comes through
	 * {@link ResponseHandler#checkBillingSupportedResponse(boolean)}.
	 * 
	 * @return True: the request was sent
	 */
	public boolean checkBillingSupported()
		{
		// Unlike the market's service, which asks the market over a bound connection and can
		// answer unsupported, this stub never asks and always posts "supported".
		mHandler.post(new Runnable()
			{
				public void run()
					{
					ResponseHandler.checkBillingSupportedResponse(true);
					}
			});
		return true;
		}

	/**
	 * Asks to buy one item. The answer comes through {@link ResponseHandler}: unpaid by default,
	 * paid only after {@link #setAnswerPaid(boolean)}.
	 * 
	 * @param pProductId		- The product id of the item
	 * @param pDeveloperPayload	- The payload given back with the purchase
	 * @return True: the request was sent
	 */
	public boolean requestPurchase(String pProductId, String pDeveloperPayload)
		{
		final RequestPurchase lRequest = new RequestPurchase(pProductId, pDeveloperPayload);
		final Context lContext = mContext;
		// The real service hands the market's buy page intent to
		// ResponseHandler.buyPageIntentResponse so the market's dialog opens; this stub opens no
		// dialog and posts its answer at once.
		if (!sAnswerPaid)
			{
			mHandler.post(new Runnable()
				{
					public void run()
						{
						ResponseHandler.responseCodeReceived(lContext, lRequest, Constants.ResponseCode.RESULT_USER_CANCELED);
						}
				});
			return true;
			}

		final String lOrderId;
		synchronized (BillingService.class)
			{
			lOrderId = "stub-order-" + (++sOrderCount);
			}
		mHandler.post(new Runnable()
			{
				public void run()
					{
					ResponseHandler.responseCodeReceived(lContext, lRequest, Constants.ResponseCode.RESULT_OK);
					}
			});
		mHandler.post(new Runnable()
			{
				public void run()
					{
					ResponseHandler.purchaseResponse(lContext, Constants.PurchaseState.PURCHASED, lRequest.mProductId, lOrderId, System.currentTimeMillis(), lRequest.mDeveloperPayload);
					}
			});
		return true;
		}

	/**
	 * Nothing is bound. Answers already sent are still delivered, as the market's would be.
	 */
	public void unbind()
		{
		}

	/**
	 * A purchase request.
	 */
	public static class RequestPurchase
		{
		public final String	mProductId;
		public final String	mDeveloperPayload;

		public RequestPurchase(String pProductId, String pDeveloperPayload)
			{
			mProductId = pProductId;
			mDeveloperPayload = pDeveloperPayload;
			}
		}

	/**
	 * A restore transactions request. The app never sends one.
	 */
	public static class RestoreTransactions
		{
		}
	}
