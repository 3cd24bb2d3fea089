/*
 * Holds the SKU-keyed results of one IabHelper.queryInventory call, filled through the
 * package-private adders. Getters return null for a SKU that is absent. LinkedHashMap keeps
 * insertion order, and a second add for the same SKU replaces the first.
 */
package jp.co.melvinor.iab.library.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details of one inventory query, by SKU.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<String> getAllOwnedSkus() {
		// Returns a copy of the keys, so callers cannot change the map through it.
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
