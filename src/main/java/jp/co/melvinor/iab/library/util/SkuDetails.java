package jp.co.melvinor.iab.library.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing as Play reports it; the price is formatted as the store sends it.
 */
public class SkuDetails {
	private final String mJson;
	private final String mSku;
	private final String mType;
	private final String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject json = new JSONObject(jsonSkuDetails);
		mJson = jsonSkuDetails;
		// productId is required. A missing type or price gives "".
		mSku = json.getString("productId");
		mType = json.optString("type");
		mPrice = json.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
