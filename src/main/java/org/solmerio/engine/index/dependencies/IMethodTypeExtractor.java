package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Interface for extractors that extract from a given {@link TokenElementInfo}
 * a map from types to their corresponding methods.
 * 
 */
public interface IMethodTypeExtractor {

    /** Extracts the type to methods map from the given element. */
    SetMap<String, String> extractTypeToMethodsMap(TokenElementInfo element) throws SolmeRioException;
}
