package org.solmerio.lib.commons.html;

/** Attributes of HTML elements. */
public enum EHTMLAttribute {

	/** The "as" attribute. */
	AS("as"),

	/** The "border" attribute. */
	BORDER("border"),

	/** The "class" attribute. */
	CLASS("class"),

	/** The "color" attribute. */
	COLOR("color"),

	/** The "content" attribute. */
	CONTENT("content"),

	/** The "crossorigin" attribute. */
	CROSSORIGIN("crossorigin"),

	/** The "href" attribute. */
	HREF("href"),

	/** The "http-equiv" attribute. */
	HTTP_EQUIV("http-equiv"),

	/** The "name" attribute. */
	NAME("name"),

	/** The "rel" attribute. */
	REL("rel"),

	/** The "type" attribute. */
	TYPE("type");

	/** The attribute name as written in HTML. */
	private final String name;

	/** Constructor. */
	EHTMLAttribute(String name) {
		this.name = name;
	}

	/** Returns the attribute name as written in HTML, e.g. "http-equiv". */
	public String getName() {
		return name;
	}

	/** Returns the attribute name. */
	@Override
	public String toString() {
		return name;
	}
}
