/*
 * Holds a province's display name and id as plain strings, with getters and setters.
 */
package com.vallafen.activity.address.model;

public class Province {

	private String name, id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
