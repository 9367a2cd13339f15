/*
 * Describes one JavaScript error, always counted as one error and zero warnings. The constructor
 * keeps the first line of the incoming text as errorMessage and the whole text as stacktrace.
 * Every field joins the filter criteria. The formatted entry is a labelled multi-line block
 * without the base error-statistics suffix.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.stream.Stream;

/**
 * Short version of a Javascript log.
 */
public class ShortJavaScriptErrorLog extends ShortLogEntryBase {

	/** Property name */
	private static final String ERROR_MESSAGE_PROPERTY_NAME = "errorMessage";

	/** Property name */
	private static final String URL_PROPERTY_NAME = "url";

	/** Property name */
	private static final String USER_PROPERTY_NAME = "user";

	/** Property name */
	private static final String STACKTRACE_PROPERTY_NAME = "stacktrace";

	/** Property name */
	private static final String BROWSER_PROPERTY_NAME = "browser";

	@JsonProperty(ERROR_MESSAGE_PROPERTY_NAME)
	private String errorMessage;

	@JsonProperty(URL_PROPERTY_NAME)
	private String url;

	@JsonProperty(USER_PROPERTY_NAME)
	private String user;

	@JsonProperty(STACKTRACE_PROPERTY_NAME)
	private String stacktrace;

	@JsonProperty(BROWSER_PROPERTY_NAME)
	private String browser;

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ShortJavaScriptErrorLog(@JsonProperty("timestamp") long timestamp,
			@JsonProperty(PROJECT_NAME_PROPERTY_NAME) String projectName,
			@JsonProperty(ERROR_MESSAGE_PROPERTY_NAME) String errorMessage,
			@JsonProperty(URL_PROPERTY_NAME) String url,
			@JsonProperty(USER_PROPERTY_NAME) String user,
			@JsonProperty(BROWSER_PROPERTY_NAME) String browser) {
		// Fixed counts of 1 error and 0 warnings: each instance stands for a single error.
		super(timestamp, 1, 0, projectName);
		// Only the part before the first "\n" is kept, e.g. "TypeError: x\n at f (a.js:3)" gives
		// "TypeError: x"; a null errorMessage throws NullPointerException here.
		this.errorMessage = errorMessage.split("\n")[0];
		this.stacktrace = errorMessage;
		this.url = url;
		this.user = user;
		this.browser = browser;
	}

	/**
	 * Keeps the timestamp and all text fields but assigns the entry to newProject.
	 */
	public ShortJavaScriptErrorLog(ShortJavaScriptErrorLog log, String newProject) {
		// The copy is rebuilt from the stored full text, so message and stacktrace match the original.
		this(log.getTimestamp(), newProject, log.stacktrace, log.url, log.user, log.browser);
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getBrowser() {
		return browser;
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		// The stacktrace begins with the errorMessage text, so a pattern on the first line matches
		// through either field.
		return Stream.concat(super.getFilterCriteria(), Stream.of(errorMessage, url, user, stacktrace, browser));
	}

	/**
	 * Overridden as empty, so getFormattedLogEntry ends with the user agent instead of the base "1
	 * errors 0 warnings " text.
	 */
	@Override
	protected void appendErrorStatistics(StringBuilder stringBuilder) {
	}

	@Override
	protected void appendFields(StringBuilder stringBuilder) {
		super.appendFields(stringBuilder);
		// The project name also appears in the base fields; this repeats it on its own labelled
		// line, and each labelled line ends with "\n " to indent the next one.
		stringBuilder.append("Project Name: ").append(getProjectName()).append("\n ");
		stringBuilder.append("User: ").append(user).append("\n ");
		stringBuilder.append("URL: ").append(url).append("\n ");
		stringBuilder.append("Stacktrace: \n").append(stacktrace).append("\n");
		stringBuilder.append("User Agent: \n").append(browser);
	}
}
