/*
 * Favorite bean whose getters are mostly alias names over the stored fields. Setters and getters
 * pair up across names; for example, setShopName feeds getCollectionId.
 */
package com.vallafen.model;

/**
 * A favorite (FavoriteActivity, FavoriteActivity2; FavoriteAdapter, FavoriteEditAdapter):
 * shopName = collectionId, shopAddress = the page it came from, name = product name,
 * parentPartNumber = image part number, shopLogo = time, shopLevel = row state (1 normal,
 * 2 editing; the swipe listener stores its state there too). getCollectionId, getNowPage,
 * getDescription, getImageUrl and setSlideState are aliases.
 */
public class ShopProfile {
	private String shopName;
	private String shopAddress;
	private String shopLogo;
	private String productId;
	private String parentPartNumber;
	private String catentryId;
	private String name;
	private String price;
	/**
	 * Starts at 1, the normal row state, so a new favorite shows unedited.
	 */
	private int shopLevel = 1;

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getCollectionId() { return shopName; }

	public void setShopAddress(String shopAddress) {
		this.shopAddress = shopAddress;
	}

	public String getNowPage() { return shopAddress; }

	public void setShopLogo(String shopLogo) {
		this.shopLogo = shopLogo;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setParentPartNumber(String parentPartNumber) {
		this.parentPartNumber = parentPartNumber;
	}

	/**
	 * Returns the stored parentPartNumber unchanged.
	 */
	public String getImageUrl() { return parentPartNumber; }

	public void setCatentryId(String catentryId) {
		this.catentryId = catentryId;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * getDescription returns the product name set through setName.
	 */
	public String getDescription() { return name; }

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getShopLevel() {
		return shopLevel;
	}

	public void setShopLevel(int shopLevel) {
		this.shopLevel = shopLevel;
	}

	/**
	 * Writes the same int as setShopLevel, so a swipe state replaces the edit state and the
	 * reverse. Example: setShopLevel(2) then setSlideState(1) leaves getShopLevel() at 1.
	 */
	public void setSlideState(int slideState) { shopLevel = slideState; }
}
