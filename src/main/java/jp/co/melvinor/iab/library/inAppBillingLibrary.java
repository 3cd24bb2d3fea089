/*
 * Wraps an IabHelper for one Activity: setup creates the helper and starts its asynchronous setup,
 * and on success queries the inventory. Purchases, inventory checks and consumption then go
 * through the helper, and their results reach a single ObserverListener. Each purchase the class
 * learns of is appended to mTransaction, and its index is handed to the listener as a string
 * transaction id. That purchase can come from the setup query, from requestCheckProduct or from a
 * finished purchase flow. finishBuy takes the id back to consume the purchase. The Activity must
 * forward its results to onActivityResult so the helper can finish a purchase flow.
 */
package jp.co.melvinor.iab.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvinor.iab.library.util.IabHelper;
import jp.co.melvinor.iab.library.util.IabResult;
import jp.co.melvinor.iab.library.util.Inventory;
import jp.co.melvinor.iab.library.util.Purchase;
import jp.co.melvinor.iab.library.util.SkuDetails;

public class inAppBillingLibrary
{
	private static final String TAG = "inAppBillingLibrary";
	/**
	 * The same code comes back through onActivityResult, where the helper receives it together
	 * with the purchase result.
	 */
	final static int RC_REQUEST = 10001;	// request code
	protected static final String INAPP_TYPE_UNCONSUMABLE = "unconsumable";

	private Activity mParent = null;
	private Handler mHandler = null;
	private IabHelper mHelper = null;
	/**
	 * In this class mTemp1 is the value given to the IabHelper constructor, and mTemp0 is only
	 * stored.
	 */
	private String mTemp0 = "";
	private String mTemp1 = "";
	/**
	 * Cleared at the start of every setup call and set true only when the asynchronous setup
	 * succeeds.
	 */
	private boolean mSetupIsEnd = false;
	private boolean mCanBilling = false;
	/**
	 * Purchases indexed by transaction id; nothing is ever removed, so an id stays valid for this
	 * object's lifetime.
	 */
	private List<Purchase> mTransaction = new ArrayList<Purchase>();
	private Inventory mInventory = null;
	private List<String> ProductList = null;
	private List<Integer> ProductPrice = null;
	
	public interface ObserverListener
	{
		void purchased(String productIdentifer, int quantity, long purchaseTime, String developerPayload, Purchase purchase, String transactionId);
		void refunded(String productIdentifer, int quantity, long purchaseTime, String developerPayload);
		void cancelled(IabResult result);
		void failed(IabResult data);
		void productCheckResult(String info);
		void productCheckFailed(String info);
	}
	
	private inAppBillingLibrary.ObserverListener mListener = null;
	

	/**
	 * mSetupIsEnd is cleared on every call, but the helper is built only while mParent is null,
	 * that is on the first call or after destroy.
	 */
	public void setup( Activity parent, String temp0, String temp1 )
	{
		mSetupIsEnd = false;
		if( mParent == null ){
			mParent = parent;
			// Prepares a looper for a calling thread that has none; mHandler itself is bound to
			// the main looper, so posted work runs on the UI thread.
			if( Looper.myLooper() == null ){
				Looper.prepare();
			}
			mHandler = new Handler( Looper.getMainLooper() );
			mTemp0 = temp0;
			mTemp1 = temp1;
			ProductList = new ArrayList<String>();
			ProductPrice = new ArrayList<Integer>();
			// Create the helper, passing it our context and the public key to verify signatures with
			Log.d(TAG, "Creating IAB helper.");
			mHelper = new IabHelper(mParent, mTemp1);

			mHelper.enableDebugLogging(true);
			Log.d(TAG, "Starting setup.");
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			    @Override
			    public void onIabSetupFinished(IabResult result) {
			        Log.d(TAG, "Setup finished.");

			        // On failure nothing is queried and no listener is told, and mCanBilling stays
			        // false.
			        if (!result.isSuccess()) {
			            return;
			        }else{
			        	mSetupIsEnd = true;
			        	mCanBilling =true;
			        	Log.d(TAG, "Setup successful. Querying inventory.");
			        	// The result arrives in mGotInventoryListener, which reports owned
			        	// purchases before any requestCheckProduct call.
			        	mHelper.queryInventoryAsync(mGotInventoryListener);
			        }
			    }
			});
			Log.d(TAG, "Finish setup.");
		}
	}
	
	/**
	 * Logs at once, then posts the dialog to the main looper; needs setup to have created
	 * mHandler.
	 */
	public void complain( String title, String message ) {
		Log.e( TAG, title + "\uff1a" + message );
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{			
		        alert( title, message );
			}
		});
	}	
	
	/**
	 * Builds the dialog on mParent and skips the title when it is empty; a direct call must
	 * already be on the UI thread, which is why complain posts it.
	 */
	public void alert( String title, String message ) {
		final AlertDialog.Builder bld = new AlertDialog.Builder( mParent );
		if( !"".equals( title ) ){
			bld.setTitle( title );
		}
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
	
	
	/**
	 * Clearing mParent lets a later setup call build a fresh helper.
	 */
	public void destroy()
	{
      if (mHelper != null){
    	  mHelper.dispose();
      }
	  mHelper = null;
	  mParent = null;
	}



	/**
	 * The returned flag tells the Activity whether the helper handled the result, so it knows
	 * whether to fall back to its own handling.
	 */
	public boolean onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
			
		// Pass on the activity result to the helper for handling
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	
	public void setObserverListener( inAppBillingLibrary.ObserverListener listener )
	{
		if( listener == null ){
			Log.d( TAG, "setObserverListener as NULL" );
		}else{
			Log.d( TAG, "setObserverListener" );
		}
		mListener = listener;
	}

	
	public void requestPurchaseOnUI( String identifier, String userID )
	{
	    mHelper.launchPurchaseFlow(mParent, identifier, RC_REQUEST,
	            mPurchaseFinishedListener, userID);
	}	
	
	
	/**
	 * Always returns true, because the outcome arrives later in mPurchaseFinishedListener; userID
	 * is the last argument to launchPurchaseFlow.
	 */
	public boolean requestPurchase( String identifier, String userID )
	{
       	Log.d( TAG, "Launching purchase flow for " + identifier );
		mHelper.launchPurchaseFlow(mParent, identifier, RC_REQUEST, mPurchaseFinishedListener, userID);
	    return true;
	}

	
	/**
	 * Appends without checking for duplicates; isProductEnable and getProductPrice search this
	 * list in order.
	 */
	public void addProduct( String product ){
		if( ProductList == null ){
			ProductList = new ArrayList<String>();
		}
        ProductList.add( product );
	}
	
	public boolean canBilling(){
		return mCanBilling;
	}
	
	/**
	 * Runs a blocking inventory query for the added products, rebuilds the price list, reports
	 * every owned "inapp" purchase and finally signals productCheckResult. Each call appends owned
	 * purchases to mTransaction again, so a purchase already reported gets a new id.
	 */
	public void requestCheckProduct()
	{
			Log.d( TAG, "requestCheckProduct" );
			try {
				// The synchronous query waits until the inventory is fetched; if it throws, the
				// previous mInventory is used.
				mInventory = mHelper.queryInventory( true, ProductList );
			}catch( Exception e ){}
			ProductPrice = new ArrayList<Integer>();
			for( int i=0; i<ProductList.size(); i++ ){
				if( mInventory.hasDetails( ProductList.get(i) ) ){
					SkuDetails detail = mInventory.getSkuDetails( ProductList.get(i) );
					Log.d( TAG, "INVENTORY Details : " + detail );
					// For example "$1.99" becomes 199 and "1,200" becomes 1200.
					String price = detail.getPrice();
					// keep only the digits of the formatted price
					ProductPrice.add( Integer.parseInt( price.replaceAll( "[^0-9]", "" ) ) );
				}
			}
			List<String> temp = mInventory.getAllOwnedSkus();
			for( int i=0; i<temp.size(); i++ ){
				if( mInventory.hasDetails( temp.get(i) ) ){
					SkuDetails detail = mInventory.getSkuDetails( temp.get(i) );
					String type = detail.getType();
					// Only "inapp" items are reported as purchases; other types are skipped.
					if( type.equals("inapp") ){
						Purchase purchase = mInventory.getPurchase(temp.get(i));
						int tid = mTransaction.size();
						mTransaction.add( purchase );
						mListener.purchased( purchase.getSku(), 1, purchase.getPurchaseTime(), purchase.getDeveloperPayload(), purchase, String.valueOf( tid ) );
					}
				}
			}
			mListener.productCheckResult( "" );
	}

	/**
	 * Ids not below the list size are ignored; a non-numeric string makes parseInt throw
	 * NumberFormatException.
	 */
	public void finishBuy( String transactionId )
	{
		Log.d( TAG, "finishBuy" );

		int tid = Integer.parseInt( transactionId );
		if( tid < mTransaction.size() ){
		    // The entry stays in mTransaction after consumption; mConsumeFinishedListener only
		    // logs the result.
		    mHelper.consumeAsync( mTransaction.get( tid ), mConsumeFinishedListener);
		}
	}
	

	/**
	 * True only if the identifier was passed to addProduct, whatever the store query returned.
	 */
	public boolean isProductEnable(String identifer)
	{
		Log.d( TAG, "isProductEnable : " + identifer );
		for( int i=0; i<ProductList.size(); i++ ){
			if( ProductList.get(i).equals( identifer ) ){
				Log.d( TAG, "isProductEnable : ENABLE" );
				return true;
			}
		}
		Log.d( TAG, "isProductEnable : DISABLE" );
		return false;
	}


	/**
	 * Returns the price at the product's index in ProductList, or 0 if absent. For example, with
	 * products [a, b] and prices [100, 250], "b" gives 250.
	 */
	public int getProductPrice(String identifer)
	{
		Log.d( TAG, "getProductPrice : " + identifer );
		for( int i=0; i<ProductList.size(); i++ ){
			if( ProductList.get(i).equals( identifer ) ){
				Log.d( TAG, "getProductPrice : " + String.valueOf( ProductPrice.get(i) ) );
				return ProductPrice.get(i);
			}
		}
		Log.d( TAG, "getProductPrice : NONE" );
		return 0;
	}

	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    @Override
	    public void onQueryInventoryFinished( IabResult result, Inventory inventory ) {
	        Log.d(TAG, "Query inventory finished.");

	        // Is it a failure?
	        if (result.isFailure()) {
	        	if( mListener != null ) mListener.productCheckFailed( "" );
	            return;
	        }
			mInventory = inventory;
			if( mListener != null ) mListener.productCheckResult( "" );
			List<String> temp = inventory.getAllOwnedSkus();
			for( int i=0; i<temp.size(); i++ ){
				if( inventory.hasDetails( temp.get(i) ) ){
					SkuDetails detail = inventory.getSkuDetails( temp.get(i) );
					String type = detail.getType();
					if( type.equals("inapp") ){
						Purchase purchase = inventory.getPurchase(temp.get(i));
						int tid = mTransaction.size();
						mTransaction.add( purchase );
						if( mListener != null ) mListener.purchased( purchase.getSku(), 1, purchase.getPurchaseTime(), purchase.getDeveloperPayload(), purchase, String.valueOf( tid ) );
					}
				}
			}
	    }
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    @Override
	    public void onIabPurchaseFinished( IabResult result, Purchase purchase ) {
	        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

	        if( result.isFailure() ){
	        	// 1 and -1005 are the user-cancelled responses
	        	if( (result.getResponse() == 1) || (result.getResponse() == -1005) ){
					if( mListener != null ) mListener.cancelled( result );
	        	}else{
	        		if( mListener != null ) mListener.failed( result );
	        	}
	            return;
	        }

	        Log.d(TAG, "purchase successful.");
	        
	        // The id is the list size before the add, so successive purchases get "0", "1", "2"
	        // and so on.
	        int tid = mTransaction.size();
	        mTransaction.add( purchase );

	        mListener.purchased( purchase.getSku(), 1, purchase.getPurchaseTime(), purchase.getDeveloperPayload(), purchase, String.valueOf( tid ) );        
	    }
	};

	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    @Override
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
	        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

	        if( result.isSuccess() ){
				Log.d(TAG, "End consumption flow.");
			}
		}
	};	
}
