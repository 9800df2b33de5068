/*
 * Holds three independent Strings. The alias setters write the same fields as setName and setIcon,
 * so a later call replaces an earlier one.
 */
package com.vallafen.model;

/**
 * A sub-category, named as CategoryActivity and SubCategoryActivity fill it: id = display name,
 * name = uniqueID, icon = parentCatalogGroupID. setUniqueId and setParentCatalogGroupId are
 * aliases of name and icon.
 */
public class CategoryItem {
	private String id;
	private String name;
	private String icon;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUniqueId(String uniqueId) { name = uniqueId; }

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Example: setIcon("x") then setParentCatalogGroupId("y") leaves getIcon() returning y.
	 */
	public void setParentCatalogGroupId(String parentCatalogGroupId) { icon = parentCatalogGroupId; }
}
