package org.solmerio.engine.service.api.util;

import java.util.Optional;

/**
 * Abstraction for getting parameters from either urlencoded or multipart
 * encoded forms.
 */
@FunctionalInterface
public interface IMultiPartFormDataProvider {
    /**
     * Returns the first value of the named parameter, or empty when the request carries no such
     * parameter or no form entity.
     */
    Optional<String> getParameter(String parameterName);
}
