/*
 * Plain bean for picker entries whose natural order compares sortKey with String.compareTo, so
 * sorting a list orders items by pinyin; id, name and rank travel with the item but take no part
 * in the ordering.
 */
package com.vallafen.model;

/**
 * A province, city or region in the pickers. Sorted by sortKey (the pinyin of the name), so
 * every item in a sorted list needs one.
 */
public class SortableItem implements Comparable<SortableItem> {
	private String id;
	private String name;
	private String sortKey;
	private int rank;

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

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	@Override
	public int compareTo(SortableItem another) {
		return sortKey.compareTo(another.sortKey);
	}
}
