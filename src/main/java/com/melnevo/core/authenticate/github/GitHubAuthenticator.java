package com.melnevo.core.authenticate.github;

import org.solmerio.engine.service.authentication.AuthenticatorBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.User;

/**
 * Authenticator for users logging in via GitHub OAuth. Password based
 * authentication always fails; the OAuth login itself is handled elsewhere.
 */
public class GitHubAuthenticator extends AuthenticatorBase {

	/**
	 * Returned as the identifier and used by the user synchronization to link users to this
	 * authenticator.
	 */
	public static final String AUTHENTICATOR_NAME = "GitHubOAuth";

	/**
	 * Always false: a password can never log a user in through this authenticator.
	 */
	public boolean authenticate(User user, String password, String servletContext, ServerOptionIndex options) {
		return false;
	}

	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_NAME;
	}

	/** {@inheritDoc} GitHub users may be switched to another authenticator. */
	@Override
	public boolean allowsSwitching() {
		return true;
	}

}
