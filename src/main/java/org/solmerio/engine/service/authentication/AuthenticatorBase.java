package org.solmerio.engine.service.authentication;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Default implementation for some methods of an authenticator
 *
 */
public abstract class AuthenticatorBase implements IUserAuthenticator {

    /** {@inheritDoc} */
    @Override
    public boolean allowsPasswordChanges() {
        // Off by default. An authenticator that allows changes must override both this and
        // generateNewAuthenticator.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean allowsLogin() {
        // Users may log in by default; authenticators for technical users override this.
        return true;
    }

    /**
     * {@inheritDoc}
     * <p>
     * By default the parameters hold no secrets and are returned unchanged.
     */
    @Override
    public String sanitizeAuthenticator(String authenticationParameters) {
        return authenticationParameters;
    }

    /** {@inheritDoc} */
    @Override
    public String generateNewAuthenticator(String newPassword) {
        // Returns null. AuthenticationService only calls this after allowsPasswordChanges returned
        // true.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getAllNames(ServerOptionIndex optionIndex)
            throws StorageException {
        List<String> names = new ArrayList<>();
        // Single-element list: one implementation class, one identifier.
        names.add(getAuthenticatorIdentifier());
        return names;
    }

    /** {@inheritDoc} */
    @Override
    public String getDisplayName(String authentication) {
        // The authentication string is ignored, and the identifier doubles as the display name.
        return getAuthenticatorIdentifier();
    }

}
