/*
 * Plain holder for a named category with an id string and a list of child entries; each setter
 * stores its value exactly as given.
 */
package com.vallafen.model;

import java.util.List;

public class CategoryListItem {

	private String name;
	private List<catalogChild> childs;
	private String uniqueId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<catalogChild> getChilds() {
		return childs;
	}

	public void setChilds(List<catalogChild> childs) {
		this.childs = childs;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	/**
	 * Adds no members of its own, so each child carries exactly what CategoryItem defines.
	 */
	public static class catalogChild extends CategoryItem {}
}
