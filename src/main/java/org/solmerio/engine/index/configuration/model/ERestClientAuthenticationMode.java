package org.solmerio.engine.index.configuration.model;

import java.util.Optional;

import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Possible authentication modes for the Rest Client.
 */
public enum ERestClientAuthenticationMode {

	/** Basic authentication. */
	BASIC,

	/** DIGEST authentication. */
	DIGEST,

	/** "Basic + NTLM" authentication. */
	BASIC_NTLM;

	 /**
	   * Returns the {@link ERestClientAuthenticationMode} corresponding to the given identifier.
	   *
	   * @throws IllegalArgumentException
	   *             if the given string is an invalid method id.
	   */
	public static ERestClientAuthenticationMode fromId(String authenticationModeId) {
		// Matching ignores case, so "basic_ntlm" and "BASIC_NTLM" both resolve to BASIC_NTLM.
		ERestClientAuthenticationMode authenticationMode = EnumUtils.valueOfIgnoreCase(
				ERestClientAuthenticationMode.class, authenticationModeId);
		// A lookup result of null becomes an IllegalArgumentException, so callers never receive
		// null from this method.
		return Optional.ofNullable(authenticationMode).orElseThrow(
				() -> new IllegalArgumentException("Invalid ID for authentication mode: " + authenticationModeId));
	}

}
