/*
 * Converts between the UserProfile products the screens use and the Commodity rows SQLLiteUtils
 * stores per logonId. Only name, offer price, product id and part number make the round trip;
 * every other UserProfile field comes back unset.
 */
package com.vallafen.utils;

import android.content.Context;

import com.vallafen.model.Commodity;
import com.vallafen.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Browsing history, stored by SQLLiteUtils.
 */
public class HistoryStore {

	public static void saveHistory(Context context, String logonId, UserProfile product) {
		// productId is saved as the Commodity's uniqueId and loadHistory reads it back into
		// productId, so the two mappings must stay mirrored.
		Commodity commodity = new Commodity();
		commodity.setName(product.getName());
		commodity.setXofferprice(product.getOfferPrice());
		commodity.setUniqueId(product.getProductId());
		commodity.setPartNumber(product.getPartNumber());
		SQLLiteUtils.saveCommodityRecord(context, logonId, commodity);
	}

	/** Newest first. */
	public static List<UserProfile> loadHistory(Context context, String logonId) {
		List<UserProfile> records = new ArrayList<UserProfile>();
		for (Commodity commodity : SQLLiteUtils.getCommodityRecords(context, logonId)) {
			UserProfile product = new UserProfile();
			product.setName(commodity.getName());
			product.setOfferPrice(commodity.getXofferprice());
			product.setProductId(commodity.getUniqueId());
			product.setPartNumber(commodity.getPartNumber());
			records.add(product);
		}
		return records;
	}
}
