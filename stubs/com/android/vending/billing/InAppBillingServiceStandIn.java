// Stand-in for Google Play's in-app billing service, bound in place of the Play Store's. It answers
// from a product catalogue that its caller fills, as the game's store listing would hold. It
// answers unpaid: it records no purchase by itself; only a test's own recordPurchase call does,
// signed with a key that the test makes. Play is not rebuilt.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final Map<String, String> mPrices = new LinkedHashMap<String, String>();
	/** Purchase token to {purchase JSON, signature}. */
	private final Map<String, String[]> mPurchases = new LinkedHashMap<String, String[]>();

	public InAppBillingServiceStandIn(Context context) {
		mContext = context;
	}

	/** Lists a product with its formatted price, such as "\uffe5120". */
	public void addProduct(String sku, String price) {
		mPrices.put(sku, price);
	}

	/**
	 * Records a paid purchase of a listed product, signed with the caller's key, and returns the
	 * result that the purchase screen hands back to the app.
	 */
	public Intent recordPurchase(String sku, String developerPayload, PrivateKey key) throws JSONException, GeneralSecurityException {
		String token = "token." + sku + "." + mPurchases.size();
		String json = new JSONObject().put("orderId", "order." + mPurchases.size())
				.put("packageName", mContext.getPackageName()).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(json.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		mPurchases.put(token, new String[] { json, signature });
		return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
				.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return (apiVersion >= 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		// A listed product's details hold only id, type and price; Play also gives title,
		// description and price fields.
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mPrices.containsKey(sku)) {
				try {
					details.add(new JSONObject().put("productId", sku).put("type", type)
							.put("price", mPrices.get(sku)).toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		if (!mPrices.containsKey(sku)) {
			result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return result;
		}
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
				.setPackage("com.android.vending").putExtra("sku", sku);
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		// Returns every recorded purchase in one page, whatever the type, and sets no continuation
		// token; Play pages its list and filters by type.
		for (String[] purchase : mPurchases.values()) {
			try {
				skus.add(new JSONObject(purchase[0]).getString("productId"));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return (mPurchases.remove(purchaseToken) != null) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
