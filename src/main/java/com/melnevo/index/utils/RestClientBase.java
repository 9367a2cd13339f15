package com.melnevo.index.utils;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for clients of REST APIs: holds the base URL of the server (ending with a slash, as required for
 * resolving the API's relative paths) and the credentials.
 */
public abstract class RestClientBase {

	/** The base URL of the server, ending with a slash. */
	protected final String url;

	/** The name of the user. */
	protected final String userName;

	/** The password (or token) of the user. */
	protected final String password;

	/** Constructor. Fails if the URL is not a valid URI. */
	protected RestClientBase(String url, String userName, String password) throws URISyntaxException {
		this.url = StringUtils.ensureEndsWith(url.trim(), "/");
		new URI(this.url);
		this.userName = userName;
		this.password = password;
	}
}
