package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Short version of a {@link JavaScriptErrorLog}. */
public class ShortJavaScriptErrorLog extends ShortLogEntryBase {

	/** Message of the exception. */
	@JsonProperty("errorMessage")
	private String errorMessage;

	/** The url. */
	@JsonProperty("url")
	private String url;

	/** The username if available. */
	@JsonProperty("user")
	private String user;

	/** The stacktrace as a string. */
	@JsonProperty("stacktrace")
	private String stacktrace;

	/** The used browser. */
	@JsonProperty("browser")
	private String browser;

	/** */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ShortJavaScriptErrorLog(long timestamp, String projectName,
			String stacktrace, String url, String user, String browser) {
		// Each JavaScript error counts as exactly one error and no warnings.
		super(timestamp, 1, 0, projectName);

		// stacktrace must not be null. The message is its first line, and a trace without a
		// newline becomes the whole message.
		this.errorMessage = stacktrace.split("\n")[0];
		this.stacktrace = stacktrace;
		this.url = url;
		this.user = user;
		this.browser = browser;
	}

	/** Returns an instance with a replaced project name. */
	public ShortJavaScriptErrorLog(ShortJavaScriptErrorLog source,
			String projectName) {
		// Keeps the timestamp, but errorMessage is derived again from the stacktrace instead of
		// being copied.
		this(source.getTimestamp(), projectName, source.getStacktrace(),
				source.getUrl(), source.getUser(), source.getBrowser());
	}

	/** Getter for stacktrace. */
	public String getStacktrace() {
		return stacktrace;
	}

	/** Getter for errorMessage. */
	public String getErrorMessage() {
		return errorMessage;
	}

	/** Getter for url. */
	public String getUrl() {
		return url;
	}

	/** Getter for user. */
	public String getUser() {
		return user;
	}

	/** Getter for browser. */
	public String getBrowser() {
		return browser;
	}
}
