/*
 * Wraps Play's in-app billing binder for this package. startSetup binds the service and sets
 * mService, and every other call uses mService after that. A purchase takes two calls:
 * launchPurchaseFlow stores the request code and listener, and the host activity must pass its
 * onActivityResult arguments to handleActivityResult, which verifies the signature and builds a
 * Purchase. queryInventory blocks while it builds an Inventory from verified owned purchases and,
 * optionally, product details. The async variants run their work on a new thread and post the
 * outcome to the main looper through mHandler, and dispose unbinds and clears the shared state.
 */
package jp.co.melvinor.iab.library.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3, "inapp" products): binds it,
 * queries owned purchases and product details, runs the purchase flow and consumes purchases.
 * Every purchase is checked against the app's public key before it is reported. Listeners are
 * called on the main thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Key of the int response code, both in the Bundles the service returns and in the purchase
	 * result Intent.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * Play's success code; it is public because IabResult.isSuccess compares against it.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own codes are negative so they cannot collide with Play's response codes, which
	 * are non-negative.
	 */
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Bound to the main looper; the async methods and the failed-bind path post their listener
	 * calls through it so those listeners run on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Set in onServiceConnected and cleared on disconnect or dispose; the purchase, query and
	 * consume calls use it directly, so they must follow a completed setup.
	 */
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	/**
	 * Stays -1 until launchPurchaseFlow stores the caller's code; handleActivityResult only
	 * accepts results carrying this code.
	 */
	private int mRequestCode = -1;
	/**
	 * Listener of the pending purchase; while it is null, handleActivityResult declines every
	 * result.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * base64PublicKey is the app's public key from the store, Base64 of its X.509 encoding.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so the helper holds no reference to the activity that
		// created it.
		mContext = ctx.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service and reports whether it supports in-app billing.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The connection object is kept so dispose can unbind with the same instance it was bound
		// with.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				// The setup listener is only called from here once the service connects, after the
				// support check; nothing is reported while the bind is pending.
				listener.onIabSetupFinished(checkBillingSupported());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// A disconnect only drops the interface and no listener is told, so later calls
				// see a null service.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the Play Store's billing service.
		intent.setPackage("com.android.vending");
		// bindService returns false when nothing could be bound; the failure is posted rather than
		// called inline, so the listener runs after startSetup returns, as it does on success.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not try to unbind a connection that was never bound.
			mServiceConn = null;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
				}
			});
		}
	}

	/**
	 * Passes Play's code through unchanged: 0 gives "Setup successful.", any other code, for
	 * example 3, gives the not-supported message with that code.
	 */
	private IabResult checkBillingSupported() {
		if (mService == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		try {
			int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
			logDebug("isBillingSupported: " + response);
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK) ? "Setup successful." : "In-app billing v3 not supported.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
		}
	}

	/** Unbinds the billing service. */
	public void dispose() {
		if (mServiceConn != null) {
			// Only unbinds when a bind succeeded; the fields below are reset in every case, so
			// setup can run again afterwards.
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Asks the service for a buy intent and starts its purchase screen; the outcome arrives
	 * through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// Uses mService directly, so it needs a completed setup.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// getInt yields 0 when the key is absent, so a bundle without RESPONSE_CODE counts as
			// success.
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// Failures are reported synchronously, on the caller's thread, and the pending
				// purchase state is left untouched.
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored only after a usable buy intent, so a refused request leaves any earlier
			// pending purchase in place.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
			// Zero flags and an empty fill-in intent; Play's answer arrives in act's
			// onActivityResult with the same requestCode, which the host must forward to
			// handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Handles the purchase screen's result; false when the result is not for the purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for other request codes, or when no purchase is pending, so the host can
		// treat those results itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		IabResult result;
		Purchase purchase = null;
		// Without data the code becomes -1002; when the extra is absent it defaults to 0, as with
		// getInt.
		int response = (data == null) ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// Cancellation is checked first, so RESULT_CANCELED with null data reports -1005, not
		// -1002.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else {
			// data is non-null here: with null data the response is -1002, and an earlier branch
			// has already been taken.
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (purchaseData == null || dataSignature == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
			} else if (!verifyPurchase(purchaseData, dataSignature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase result: " + result);
		// Called on the thread that delivered the activity result, without a post through
		// mHandler.
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Blocking: the owned purchases whose signatures verify, and, when asked, the details of the
	 * owned and the listed products. A call the service refuses throws.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws RemoteException, JSONException {
		Inventory inv = new Inventory();
		// checked throws IllegalStateException on any non-zero code, which is unchecked and not
		// declared. The null continuation token asks for the first page of purchases.
		Bundle owned = checked("getPurchases", mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null));
		ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are parallel: signatures.get(i) is the signature of purchaseData.get(i).
		for (int i = 0; i < purchaseData.size(); i++) {
			// A purchase that fails verification is only logged, so the Inventory holds verified
			// purchases only.
			if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
				inv.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
			} else {
				Log.w(TAG, "Purchase signature verification failed: " + purchaseData.get(i));
			}
		}
		if (querySkuDetails) {
			// Owned SKUs come first, then each extra SKU not already listed; owned [a] with
			// moreSkus [a, b] gives [a, b].
			ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus());
			if (moreSkus != null) {
				for (String sku : moreSkus) {
					if (!skus.contains(sku)) {
						skus.add(sku);
					}
				}
			}
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", skus);
			// All SKUs go in one request, and each returned entry is stored under its productId.
			Bundle details = checked("getSkuDetails", mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query));
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inv.addSkuDetails(new SkuDetails(json));
			}
		}
		return inv;
	}

	/** queryInventory with product details, off the UI thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts as success; any exception, including checked's IllegalStateException,
				// turns into -1002 with a null Inventory.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					// moreSkus is null, so details are fetched only for owned SKUs.
					inv = queryInventory(true, null);
				} catch (Exception e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
				}
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}

	/** Consumes the purchase by its token, off the UI thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// Play's response code is passed through as the result, so isSuccess holds
					// only when it is 0.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consume of " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Returns the bundle only when its response code is 0 (or absent, since getInt defaults to 0)
	 * and throws otherwise.
	 */
	private Bundle checked(String call, Bundle bundle) {
		int response = bundle.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IllegalStateException(call + " failed with response " + response);
		}
		return bundle;
	}

	/** SHA1withRSA over the purchase JSON, with the app's public key. */
	private boolean verifyPurchase(String purchaseData, String signature) {
		try {
			// A new verifier and key are built on every call from the stored Base64 X.509 key.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
