package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The legacy information about the service API of a server (see the "service-api-info" service): the API version
 * the server offers, the oldest client API version it still supports and whom to contact about updates.
 */
public class ServiceApiInfo {

	/** JSON/XML property of {@link #apiVersion}. */
	private static final String API_VERSION_PROPERTY = "apiVersion";

	/** JSON/XML property of {@link #minSupportedApiVersion}. */
	private static final String MIN_SUPPORTED_API_VERSION_PROPERTY = "minSupportedApiVersion";

	/** JSON/XML property of {@link #adminContextUrl}. */
	private static final String ADMIN_CONTEXT_URL_PROPERTY = "adminContextUrl";

	/** The API version the server offers. */
	@JsonProperty(API_VERSION_PROPERTY)
	private final int apiVersion;

	/** The oldest API version of clients that the server still supports. */
	@JsonProperty(MIN_SUPPORTED_API_VERSION_PROPERTY)
	private final int minSupportedApiVersion;

	/** The URL (or address) of the server's administrator. */
	@JsonProperty(ADMIN_CONTEXT_URL_PROPERTY)
	private final String adminContextUrl;

	/** Constructor. */
	@JsonCreator
	public ServiceApiInfo(@JsonProperty(API_VERSION_PROPERTY) int apiVersion,
			@JsonProperty(MIN_SUPPORTED_API_VERSION_PROPERTY) int minSupportedApiVersion,
			@JsonProperty(ADMIN_CONTEXT_URL_PROPERTY) String adminContextUrl) {
		this.apiVersion = apiVersion;
		this.minSupportedApiVersion = minSupportedApiVersion;
		this.adminContextUrl = adminContextUrl;
	}

	/** Returns the API version the server offers. */
	public int getApiVersion() {
		return apiVersion;
	}

	/** Returns the oldest API version of clients that the server still supports. */
	public int getMinSupportedApiVersion() {
		return minSupportedApiVersion;
	}

	/** Returns the URL (or address) of the server's administrator. */
	public String getAdminContextUrl() {
		return adminContextUrl;
	}

	@Override
	public String toString() {
		return "API version " + apiVersion + " (supports " + minSupportedApiVersion + " and later)";
	}
}
