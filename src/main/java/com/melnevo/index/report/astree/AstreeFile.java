/*
 * Represents a report file entry built from its id, name and preprocessed attributes; the parser
 * resolves its name to a project path.
 */
package com.melnevo.index.report.astree;

import org.xml.sax.Attributes;

public class AstreeFile extends AstreeElementBase {

	private final boolean preprocessed;
	private final String name;

	public AstreeFile(Attributes attributes) {
		super(attributes);
		// Only the exact value "1" counts as preprocessed; an absent or any other value gives
		// false.
		preprocessed = "1".equals(attributes.getValue("preprocessed"));
		name = attributes.getValue("name");
	}

	public boolean isPreprocessed() {
		return preprocessed;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "AstreeFile [preprocessed=" + preprocessed + ", name=" + name + ", id=" + getId() + "]";
	}

}
