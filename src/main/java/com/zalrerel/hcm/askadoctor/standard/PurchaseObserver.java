/*
 * Base for a screen that wants billing answers. The subclass implements the callbacks, and
 * ResponseHandler calls the package-visible post methods from whatever thread the answer arrives
 * on. Each post wraps the call in a Runnable for the stored handler. The callbacks therefore run
 * later on the handler's thread, in the order they were posted, and never inside the post call
 * itself.
 */
package com.zalrerel.hcm.askadoctor.standard;

import android.app.Activity;
import android.os.Handler;

import com.zalrerel.hcm.askadoctor.common.Constants;

/**
 * Receives the answers of the billing service for one screen. {@link ResponseHandler} hands each
 * answer to the registered observer through the package-visible post methods, which run the
 * matching callback through the observer's handler, so every callback runs on the UI thread.
 */
public abstract class PurchaseObserver
	{
	/**
	 * The handler of the screen's UI thread. The callbacks run through it.
	 */
	private final Handler	mHandler;

	/**
	 * @param pActivity	- The activity the answers are for
	 * @param pHandler	- A handler of that activity's UI thread
	 */
	public PurchaseObserver(Activity pActivity, Handler pHandler)
		{
		// The activity argument is not kept; only the handler is needed to move the callbacks onto
		// the UI thread.
		mHandler = pHandler;
		}

	/**
	 * Called with the answer to a billing supported check.
	 * 
	 * @param pSupported - True when in-app billing can be used
	 */
	public abstract void onBillingSupported(boolean pSupported);

	/**
	 * Called when the purchase state of an item changes.
	 * 
	 * @param pPurchaseState	- The new {@link Constants.PurchaseState}
	 * @param pItemId			- The product id of the item
	 * @param pQuantity			- The number of items
	 * @param pPurchaseTime		- The time of the purchase, in milliseconds since the epoch
	 * @param pDeveloperPayload	- The payload sent with the purchase request, or null
	 */
	public abstract void onPurchaseStateChange(Constants.PurchaseState pPurchaseState, String pItemId, int pQuantity, long pPurchaseTime, String pDeveloperPayload);

	/**
	 * Called with the response code to a purchase request.
	 * 
	 * @param pRequest		- The {@link BillingService.RequestPurchase} answered
	 * @param pResponseCode	- The {@link Constants.ResponseCode} of the answer
	 */
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase pRequest, Constants.ResponseCode pResponseCode);

	/**
	 * Called with the response code to a restore transactions request.
	 * 
	 * @param pRequest		- The {@link BillingService.RestoreTransactions} answered
	 * @param pResponseCode	- The {@link Constants.ResponseCode} of the answer
	 */
	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions pRequest, Constants.ResponseCode pResponseCode);

	/**
	 * Runs {@link #onBillingSupported(boolean)} on the UI thread.
	 */
	void postBillingSupported(final boolean pSupported)
		{
		// The parameter is final so the Runnable can capture it. The call happens after post
		// returns, and nothing runs if the handler's looper has already quit.
		mHandler.post(new Runnable()
			{
				public void run()
					{
					onBillingSupported(pSupported);
					}
			});
		}

	/**
	 * Runs {@link #onPurchaseStateChange} on the UI thread.
	 */
	void postPurchaseStateChange(final Constants.PurchaseState pPurchaseState, final String pItemId, final int pQuantity, final long pPurchaseTime, final String pDeveloperPayload)
		{
		// The five values are captured as they were when posted; the quantity is passed through
		// unchanged.
		mHandler.post(new Runnable()
			{
				public void run()
					{
					onPurchaseStateChange(pPurchaseState, pItemId, pQuantity, pPurchaseTime, pDeveloperPayload);
					}
			});
		}

	/**
	 * Runs {@link #onRequestPurchaseResponse} on the UI thread.
	 */
	void postRequestPurchaseResponse(final BillingService.RequestPurchase pRequest, final Constants.ResponseCode pResponseCode)
		{
		// Same pattern as the other posts: the request and the code are captured and delivered on
		// the handler's thread.
		mHandler.post(new Runnable()
			{
				public void run()
					{
					onRequestPurchaseResponse(pRequest, pResponseCode);
					}
			});
		}
	}
