/*
 * City entry for TextBaseAdapter; getAreaName only returns the inherited name.
 */
package com.vallafen.model;

/**
 * A city for TextBaseAdapter, which is shaped like CityIndexAdapter; the area name is the name.
 */
public class Area extends SortableItem {

	public String getAreaName() { return getName(); }
}
