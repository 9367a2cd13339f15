package org.solmerio.engine.service.authentication;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.User;

/**
 * An authenticator which denies any authentication attempt.
 *
 */
public class DenyAllAuthenticator extends AuthenticatorBase implements
        IUserAuthenticator {

    /** Identifier of this authenticator */
    public static final String AUTHENTICATOR_IDENTIFIER = "DenyAll";

    /** {@inheritDoc} */
    @Override
    public String getAuthenticatorIdentifier() {
        return AUTHENTICATOR_IDENTIFIER;
    }

    /** {@inheritDoc} */
    @Override
    public boolean authenticate(User user, String password,
            String authentication, ServerOptionIndex optionIndex) {
        // Rejects every user and password. The base class also keeps password changes disabled.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean allowsSwitching() {
        // A user without login may be switched to an authenticator that allows logging in.
        return true;
    }

}
