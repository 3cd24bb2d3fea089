/*
 * Parses the purchase JSON once at construction and keeps the raw string next to the signature, so
 * the exact signed text stays available. productId and purchaseToken are required, and getString
 * throws JSONException when either is missing. purchaseTime and developerPayload are optional and
 * default to 0 and an empty string.
 */
package jp.co.melvinor.iab.library.util;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Play reports it: its JSON and the signature over that JSON.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final long mPurchaseTime;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = json.getString("productId");
		mPurchaseTime = json.optLong("purchaseTime");
		mDeveloperPayload = json.optString("developerPayload");
		mToken = json.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	/** The same signature in URL-safe Base64. */
	public String getWebSafeSignature() {
		// Decodes the standard Base64 signature and re-encodes it with the URL-safe alphabet and
		// no line breaks; a malformed signature throws IllegalArgumentException.
		return Base64.encodeToString(Base64.decode(mSignature, Base64.DEFAULT), Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
