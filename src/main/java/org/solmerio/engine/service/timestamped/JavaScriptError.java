/*
 * Holds an error report with message, page URL, project and user agent, which Jackson builds from
 * JSON through the annotated constructor. The getters for message, URL and project turn a missing
 * value into an empty string, while getUserAgent may return null.
 */
package org.solmerio.engine.service.timestamped;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Class for reporting JavaScript Errors from the frontend.
 */
@ExportToJavaScript
public class JavaScriptError implements Serializable {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/* Properties for json jackson (de)serialization */
	private static final String ERROR_MESSAGE_PROPERTY = "errorMessage";
	private static final String URL_PROPERTY = "url";
	private static final String USER_AGENT_PROPERTY = "userAgent";
	private static final String PROJECT_PROPERTY = "project";

	@JsonProperty(value = ERROR_MESSAGE_PROPERTY)
	private String errorMessage;
	@JsonProperty(value = URL_PROPERTY)
	private String url;
	@JsonProperty(value = PROJECT_PROPERTY)
	private String project;
	@JsonProperty(value = USER_AGENT_PROPERTY)
	private String userAgent;

	/**
	 * Each parameter is bound by the same property name as its field, so by default a JSON object
	 * missing any of the four keys leaves that field null.
	 */
	@JsonCreator
	public JavaScriptError(@JsonProperty(value = ERROR_MESSAGE_PROPERTY) String errorMessage,
			@JsonProperty(value = URL_PROPERTY) String url, @JsonProperty(value = PROJECT_PROPERTY) String project,
			@JsonProperty(value = USER_AGENT_PROPERTY) String userAgent) {
		this.errorMessage = errorMessage;
		this.url = url;
		this.project = project;
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getErrorMessage() {
		if (errorMessage == null) {
			return "";
		}
		return errorMessage;
	}

	public String getUrl() {
		if (url == null) {
			return "";
		}
		return url;
	}

	public String getProject() {
		if (project == null) {
			return "";
		}
		return project;
	}
}
