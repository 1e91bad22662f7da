/*
 * A stored record with a name and an integer position, kept in its own table and saved through the
 * string id and dao that DBModel supplies.
 */
package com.meldenor.a.v5.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Ribbon extends DBModel {

	@DatabaseField
	private String name;
	@DatabaseField
	private int position;

	public Ribbon() {
	}

	public Ribbon(String newId) {
		setId(newId);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
