package com.melnevo.index.report.astree;

import org.xml.sax.Attributes;

/** Element of an Astrée report that holds a category of alarm types; its name is the element's text. */
public class AstreeAlarmCategory extends AstreeElementBase {

	/** The name (text of the element). */
	private String name;

	/** Constructor. */
	public AstreeAlarmCategory(Attributes attributes) {
		super(attributes);
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}
}
