package com.melnevo.index.report.astree;

import org.xml.sax.Attributes;

/** Element of an Astrée report that holds the description of a rule of a coding standard; its description is the element's text. */
public class AstreeRuleDescription extends AstreeElementBase {

	/** The description (text of the element). */
	private String description;

	/** Constructor. */
	public AstreeRuleDescription(Attributes attributes) {
		super(attributes);
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(String description) {
		this.description = description;
	}
}
