/*
 * An authenticator whose check succeeds for every user and credential it is given.
 */
package org.solmerio.engine.service.authentication;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.User;

/**
 * An authenticator that accepts everything.
 */
public class AcceptAllAuthenticator extends AuthenticatorBase {

	/** Key for authenticator */
	public static final String AUTHENTICATOR_IDENTIFIER = "AcceptAll";

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		// AuthenticationManager keys its map by this value and matches it against the part of a
		// user's authenticator string before the first ':', such as "AcceptAll" or
		// "AcceptAll:anything".
		return AUTHENTICATOR_IDENTIFIER;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean allowsSwitching() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean authenticate(User user, String password, String authentication,
			ServerOptionIndex optionIndex) {
		// Password and authentication details are ignored, so any existing user passes.
		return true;
	}
}
