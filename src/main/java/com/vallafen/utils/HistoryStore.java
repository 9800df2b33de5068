package com.vallafen.utils;

import android.content.Context;

import com.vallafen.model.Commodity;
import com.vallafen.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Browsing history, stored by SQLLiteUtils. In UserProfile: nickname = name, phone = price,
 * productId (channelId) = uniqueID, address = partNumber.
 */
public class HistoryStore {

	public static void saveHistory(Context context, String logonId, UserProfile product) {
		Commodity commodity = new Commodity();
		commodity.setName(product.getNickname());
		commodity.setXofferprice(product.getPhone());
		commodity.setUniqueId(product.getProductId());
		commodity.setPartNumber(product.getAddress());
		SQLLiteUtils.saveCommodityRecord(context, logonId, commodity);
	}

	/** Newest first. */
	public static List<UserProfile> loadHistory(Context context, String logonId) {
		List<UserProfile> records = new ArrayList<UserProfile>();
		for (Commodity commodity : SQLLiteUtils.getCommdityRecords(context, logonId)) {
			UserProfile product = new UserProfile();
			product.setNickname(commodity.getName());
			product.setPhone(commodity.getXofferprice());
			product.setChannelId(commodity.getUniqueId());
			product.setAddress(commodity.getPartNumber());
			records.add(product);
		}
		return records;
	}
}
