package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A node of an exception hierarchy graph: an exception class (by simple name)
 * with the name of its parent class and its sub classes. Root nodes carry the
 * parent id "null".
 */
public class ExceptionsGraph {

	/** The simple name of the exception class. */
	@JsonProperty("name")
	private String name;

	/** The simple name of the parent class, or "null" for a root. */
	@JsonProperty("parentId")
	private String parentId;

	/** The nodes of the sub classes. */
	@JsonProperty("children")
	private final List<ExceptionsGraph> children = new ArrayList<>();

	/** Returns the simple name of the exception class. */
	public String getName() {
		return name;
	}

	/** Sets the simple name of the exception class. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the simple name of the parent class ("null" for a root). */
	public String getParentId() {
		return parentId;
	}

	/** Sets the simple name of the parent class. */
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/** Returns the nodes of the sub classes. */
	public List<ExceptionsGraph> getChildren() {
		return children;
	}

	/** Adds the node of a sub class. */
	public void addChildrenItem(ExceptionsGraph child) {
		children.add(child);
	}
}
