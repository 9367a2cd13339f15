/*
 * Base for report elements that carry an id attribute; the parser keys files and locations by this
 * id.
 */
package com.melnevo.index.report.astree;

import org.xml.sax.Attributes;

public abstract class AstreeElementBase {

	private final String id;

	public AstreeElementBase(Attributes attributes) {
		this.id = attributes.getValue("id");
	}

	public String getId() {
		return id;
	}

}
