/*
 * Wraps a check entry of a rule and keeps only its name attribute, which is null when the
 * attribute is absent.
 */
package com.melnevo.index.report.astree;

import org.xml.sax.Attributes;

public class AstreeCheck {

	public static final String NAME_ATTRIBUTE = "name";
	private final String name;

	public AstreeCheck(Attributes attributes) {
		name = attributes.getValue(NAME_ATTRIBUTE);
	}

	public String getName() {
		return name;
	}

}
