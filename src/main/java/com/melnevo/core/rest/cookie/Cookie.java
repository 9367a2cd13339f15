package com.melnevo.core.rest.cookie;

/** A cookie given by the user, sent with requests to the domain (and its sub-domains if it starts with a dot). */
public class Cookie {

	/** The name. */
	private final String name;

	/** The value. */
	private final String value;

	/** The domain the cookie is sent to. */
	private final String domain;

	/** Constructor. */
	public Cookie(String name, String value, String domain) {
		this.name = name;
		this.value = value;
		this.domain = domain;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the value. */
	public String getValue() {
		return value;
	}

	/** Returns the domain. */
	public String getDomain() {
		return domain;
	}

	/** Returns the path the cookie is sent for: all paths of the domain. */
	public String getPath() {
		return "/";
	}
}
