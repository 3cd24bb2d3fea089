/*
 * Static bridge between Unity and inAppBillingLibrary. Setup creates a single instance that builds
 * the library and opens the app's SharedPreferences. When given a game object name, it also
 * registers itself as the library's observer. Unity's static calls pass through instance methods
 * to the library and return false or 0 when no instance exists. Library callbacks become
 * UnitySendMessage calls to the named game object. A preference key records the product of a
 * purchase in progress and is cleared on failure, cancellation or refund.
 */
package jp.co.melvinor.iab.library.proxy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.melvinor.iab.library.inAppBillingLibrary;
import jp.co.melvinor.iab.library.util.IabResult;
import jp.co.melvinor.iab.library.util.Purchase;

public class UnityProxyMelvinorIAB implements inAppBillingLibrary.ObserverListener
{
	private static final String TAG = "UnityProxyMelvinorIAB";
	private static final String USER_TRANSACTION_KEY = "UserTransactionKey";
	private static UnityProxyMelvinorIAB mInstance = null;
	private inAppBillingLibrary mIab = null;
	private String mGameObject = "";
	private SharedPreferences mPrefs = null;
	private static String mDialogGameObject = "";

	
	/**
	 * An empty game object name registers no listener, so no library results reach Unity.
	 */
	private void setup( String temp0, String temp1, Activity activity, String gameObject ) {
		if( !gameObject.equals("") ){
			mGameObject = new String( gameObject );
			setup( temp0, temp1, activity, this );
		}else{
			setup( temp0, temp1, activity, (inAppBillingLibrary.ObserverListener) null );
		}
	}
	
	
	private void setup( String temp0, String temp1, Activity activity, inAppBillingLibrary.ObserverListener listener ) {
	    // The preference file is named after the package and opened with mode 0, private to the
	    // app.
	    mPrefs = activity.getSharedPreferences( activity.getPackageName(), 0 );

		mIab = new inAppBillingLibrary();
		mIab.setObserverListener( listener );
		mIab.setup( activity, temp0, temp1 );
	}

	
	/**
	 * The product is stored in preferences before the flow starts, so it is kept while the
	 * purchase screen is shown; it is removed if launching reports false.
	 */
	private boolean requestPurchase( String identifier, String userID )
	{
			setUserTransactionKey( identifier );
			if( !mIab.requestPurchase( identifier, userID ) ){
				clearUserTransactionKey();
				return false;
			}
	    return true;
	}

	private boolean handleActivityResult( int requestCode, int resultCode, Intent data )
	{
		if( mIab == null ) return false;
		return mIab.onActivityResult( requestCode, resultCode, data );
	}
	
	private void destroy()
	{
		if( mIab != null ){
			mIab.destroy();
			mIab = null;
			mGameObject = "";
		}
	}
	
	private void restoreTransactions()
	{
		requestCheckProduct();
	}
	
	/**
	 * The message takes the form "android,sku,id,signature,json", for example "android,coin,0,…";
	 * the JSON may contain commas, so everything after the fourth comma belongs to it. The
	 * transaction key is not cleared here.
	 */
	@Override
	public void purchased( String productIdentifer, int quantity, long purchaseTime, String developerPayload, Purchase purchase, String transactionId )
	{
		if( mInstance != null )
		{
			Log.d(TAG, "BUY Sku : " + purchase.getSku());
			Log.d(TAG, "BUY Json : " + purchase.getOriginalJson());
			Log.d(TAG, "BUY Signature : " + purchase.getSignature());
			Log.d(TAG, "BUY WebSafeSignature : " + purchase.getWebSafeSignature());
			Log.d(TAG, "BUY transactionId : " + transactionId);

			// Fields are read through mInstance, so messages stop once Destroy has cleared it.
			UnityPlayer.UnitySendMessage( mInstance.mGameObject, "DidFinishedInAppPurchase",   "android," + productIdentifer +"," + transactionId + "," + purchase.getWebSafeSignature() + "," + purchase.getOriginalJson());
		}
	}
	
	@Override
	public void refunded( String productIdentifer, int quantity, long purchaseTime, String developerPayload )
	{
		if( mInstance != null )
		{
			clearUserTransactionKey();
		}
	}
	
	/**
	 * The key is cleared even after Destroy; Unity is told only while an instance is set.
	 */
	@Override
	public void failed( IabResult data )
	{
		clearUserTransactionKey();

		if( mInstance != null ){
			UnityPlayer.UnitySendMessage( mInstance.mGameObject, "DidFailedInAppPurchase", "SKErrorDefault" );
		}
		Log.i( TAG, "ObserverListener.failed: " );
	}

	@Override
	public void cancelled( IabResult data )
	{
		// Unlike failed, the key is cleared only while an instance is set.
		if( mInstance != null )
		{
			clearUserTransactionKey();
			UnityPlayer.UnitySendMessage( mInstance.mGameObject, "DidFailedInAppPurchase", "SKErrorPaymentCancelled" );
		}
	}	
	
	@Override
	public void productCheckResult( String info )
	{
		// The library always passes an empty info string.
		if( mInstance != null ){
			UnityPlayer.UnitySendMessage( mInstance.mGameObject, "DidFinishedCheckProduct", info );
		}
	}

	@Override
	public void productCheckFailed( String info )
	{
		if( mInstance != null ){
			UnityPlayer.UnitySendMessage( mInstance.mGameObject, "DidFailedCheckProduct", info );
		}
	}
	
	
	private void incrementProductCounter( String keyName )
	{
	}
  
	/**
	 * commit writes synchronously; mPrefs exists only after setup.
	 */
	private void clearUserTransactionKey() {
		mPrefs.edit().remove( USER_TRANSACTION_KEY ).commit();
	}

	private boolean isUserTransactionKey() {
		return mPrefs.contains( USER_TRANSACTION_KEY );
	}

	private void setUserTransactionKey(String mKeyBuy)
	{
		mPrefs.edit().putString( USER_TRANSACTION_KEY, mKeyBuy ).commit();
	}
	
	
	public void addProduct( String product ){
		if( mIab != null ){
			mIab.addProduct( product );
		}
	}
	
	public boolean isUseInAppBilling()
	{
		return (mIab == null) ? false : mIab.canBilling();
	}
	
	public void requestCheckProduct()
	{
		if( mIab != null ){
			mIab.requestCheckProduct();
		}
	}

	public void finishBuy( String transactionId )
	{
		if( mIab != null ){
			mIab.finishBuy( transactionId );
		}
	}

	public boolean isProductEnable( String identifer )
	{
		return (mIab == null) ? false : mIab.isProductEnable( identifer );
	}


	public int getProductPrice( String identifer )
	{
		return (mIab == null) ? 0 : mIab.getProductPrice( identifer );
	}

	/**
	 * Uses the current activity's package name as temp0 and reports to the named game object.
	 */
	public static void Setup( String temp1, String gameObject )
	{
		if( mInstance == null ){
			mInstance = new UnityProxyMelvinorIAB();
			mInstance.setup( UnityPlayer.currentActivity.getPackageName(), temp1, UnityPlayer.currentActivity, gameObject );
		}
	}

	/**
	 * Lets a Java caller supply its own activity and listener; mGameObject stays empty here.
	 */
	public static void Setup( String temp0, String temp1, Activity activity, inAppBillingLibrary.ObserverListener listener )
	{
		if( mInstance == null ){
			mInstance = new UnityProxyMelvinorIAB();
			mInstance.setup( temp0, temp1, activity, listener );
		}
	}
	
	public static boolean IsUseInAppBilling()
	{
		return (mInstance == null) ? false : mInstance.isUseInAppBilling();
	}
	
	public static void AddProduct( String product )
	{
		if( mInstance != null ){
			mInstance.addProduct( product );
		}
	}
	
	public static boolean Buy( String identifier )
	{
		return UnityProxyMelvinorIAB.Buy( identifier, "" );
	}	
	
	public static void RequestCheckProduct()
	{
		if( mInstance != null ){
			mInstance.requestCheckProduct();
		}
	}
	
	public static void FinishBuy( String transactionId )
	{
		if( mInstance != null ){
			mInstance.finishBuy( transactionId );
		}
	}
	
	public static boolean IsProductEnable( String identifer )
	{
		return (mInstance == null) ? false : mInstance.isProductEnable( identifer );
	}


	public static int GetProductPrice( String identifer )
	{
		return (mInstance == null) ? 0 : mInstance.getProductPrice( identifer );
	}
	
	/**
	 * True means the purchase flow was launched; the outcome arrives later through the listener
	 * callbacks.
	 */
	public static boolean Buy( String identifier, String userID )
	{
		return (mInstance == null) ? false : mInstance.requestPurchase( identifier, userID );
	}
	

	public static void Destroy()
	{
		Log.d( TAG, "Destroy" );
		if( mInstance != null ){
			mInstance.destroy();
			mInstance = null;
		}
	}

	
	/**
	 * Returning false lets UnityPlayerActivityIAB fall back to the default result handling.
	 */
	public static boolean HandleActivityResult( int requestCode, int resultCode, Intent data )
	{
		Log.d( TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data );
		return (mInstance != null) ? mInstance.handleActivityResult( requestCode, resultCode, data ) : false;
	}
	
	/**
	 * Reruns the product check, which reports every owned purchase again under new transaction
	 * ids.
	 */
	public static void RestoreTransactions()
	{
		if( mInstance != null ){
			mInstance.restoreTransactions();
		}
	}
	
	/**
	 * True while a product key from Buy is still stored, such as after a purchase that was never
	 * cleared.
	 */
	public static boolean UserTransactionKey()
	{
		return (mInstance == null) ? false : mInstance.isUserTransactionKey();
	}
	
	public static void ClearUserTransactionKey()
	{
		if( mInstance != null ){
			mInstance.clearUserTransactionKey();
		}
	}
}
