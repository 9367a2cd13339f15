/*
 * Holds the URL of a melnevo instance together with an optional username and API token. Jackson
 * reads and writes the three fields under the keys defined below, and Java serialization can store
 * the object as well. getWithoutToken gives a copy whose token is replaced by a fixed mask.
 * toServerDetails hands the real token on to a ServerDetails.
 */
package com.melnevo.index.admin.instance_import;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.engine.service.shared.client.ServerDetails;

/** Stores a melnevo instance URL and credentials that can be used to connect to it. */
public class InstanceCredentials implements Serializable {

	/**
	 * These key names are shared by the field annotations and the creator parameters, so
	 * serialization and deserialization use the same JSON keys.
	 */
	private static final String MELNEVO_URL_PROPERTY = "melnevoUrl";
	private static final String USERNAME_PROPERTY = "username";
	private static final String API_TOKEN_PROPERTY = "apiToken";

	/** Special URL used to indicate the local instance. */
	public static final String LOCAL_INSTANCE_URL = "local";

	private static final long serialVersionUID = 1L;

	/** The private, stored properties */
	@JsonProperty(MELNEVO_URL_PROPERTY)
	private final String melnevoUrl;
	@JsonProperty(USERNAME_PROPERTY)
	@Nullable
	private final String username;
	@JsonProperty(API_TOKEN_PROPERTY)
	@Nullable
	private final String apiToken;

	/**
	 * Jackson builds instances through this constructor. The username and token may be null.
	 */
	@JsonCreator
	public InstanceCredentials(@JsonProperty(MELNEVO_URL_PROPERTY) String melnevoUrl,
											@JsonProperty(USERNAME_PROPERTY) String username,
											@JsonProperty(API_TOKEN_PROPERTY) String apiToken) {
		this.melnevoUrl = melnevoUrl;
		this.username = username;
		this.apiToken = apiToken;
	}

	public String getMelnevoUrl() {
		return melnevoUrl;
	}

	public String getUsername() {
		return username;
	}

	public String getApiToken() {
		return apiToken;
	}

	/**
	 * Copies the URL and username but always sets the token to "****". The argument must not be
	 * null, because its fields are read directly.
	 */
	public static InstanceCredentials getWithoutToken(InstanceCredentials other) {
		return new InstanceCredentials(other.melnevoUrl, other.username, "****");
	}

	/** Includes the true token! */
	public ServerDetails toServerDetails() {
		return new ServerDetails(melnevoUrl, username, apiToken);
	}
}
