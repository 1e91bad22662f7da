package com.meldenor.a.v5.pojo;

import org.codehaus.jackson.JsonNode;

/**
 * Tag of a row in the categories list: a category with children, or a topic.
 */
public class CategoryRowTag {
	String id;
	JsonNode json;
	boolean children;

	public CategoryRowTag(String id, JsonNode json, boolean children) {
		this.id = id;
		this.json = json;
		this.children = children;
	}
	public String getId() {
		return id;
	}
	public JsonNode getJson() {
		return json;
	}
	public boolean hasChildren() {
		return children;
	}
}
