/*
 * Adds a sub-category list to CategoryListItem. The title and code accessors delegate to the
 * inherited name and uniqueId, so both naming pairs read and write the same state.
 */
package com.vallafen.model;

import java.util.List;

/**
 * A top category: title = name, code = uniqueId (CategoryListItem's fields), items = its
 * sub-categories. setChildren is an alias of setItems.
 */
public class CategoryGroup extends CategoryListItem {
	private List<CategoryItem> items;

	public String getTitle() { return getName(); }
	public void setTitle(String title) { setName(title); }
	public String getCode() { return getUniqueId(); }
	public void setCode(String code) { setUniqueId(code); }

	public List<CategoryItem> getItems() {
		return items;
	}

	public void setItems(List<CategoryItem> items) {
		this.items = items;
	}

	/**
	 * Stores the same reference that setItems would, so the later call wins.
	 */
	public void setChildren(List<CategoryItem> children) { items = children; }
}
