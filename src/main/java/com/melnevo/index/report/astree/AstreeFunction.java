/*
 * Represents a function entry of the report, read from its id, name, location_id and is_stub
 * attributes; the handler collects one for each function element.
 */
package com.melnevo.index.report.astree;

import org.xml.sax.Attributes;

public class AstreeFunction extends AstreeElementBase {

	private final String name;
	private final String locationId;
	private final boolean isStub;

	public AstreeFunction(Attributes attributes) {
		super(attributes);
		name = attributes.getValue("name");
		locationId = attributes.getValue("location_id");
		// A function is a stub only when is_stub is exactly "1"; a missing attribute yields false.
		isStub = "1".equals(attributes.getValue("is_stub"));
	}

	public String getName() {
		return name;
	}

	public String getLocationId() {
		return locationId;
	}

	public boolean isStub() {
		return isStub;
	}

	@Override
	public String toString() {
		return "AstreeFunction [id=" + getId() + ", name=" + name + ", locationId=" + locationId + ", isStub=" + isStub
				+ "]";
	}

}
