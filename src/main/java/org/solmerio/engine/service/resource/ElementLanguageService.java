/*
 * Reports the language of a single element. It returns null when the path does not resolve to
 * exactly one element or when no token element is stored for it. The recursive flag is never read,
 * so a recursive request gets the same single-element answer.
 */
package org.solmerio.engine.service.resource;

import java.util.Optional;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service providing the {@link ELanguage} of an element. Only works for
 * non-recursive requests
 */
@ASolmeRioService(id = "element-language/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the language of an element.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns the language of the element for the uniform path given after the slash as ELanguage. Returns null for non-existing elements.")
public class ElementLanguageService extends ResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException {
		// The given path, which may be an architecture path, is resolved to one concrete element
		// path. An empty result means there is no unique element to answer for.
		Optional<String> resolvedPath = resolveUniqueArchitectureElementPath(
				uniformPath, historyAccessOption);
		if (!resolvedPath.isPresent()) {
			return null;
		}
		// The resolved path chooses which content index is opened and also serves as the lookup
		// key in that index.
		TokenElementInfo element = openContentIndex(resolvedPath.get(),
				historyAccessOption).getValue(resolvedPath.get());
		if (element == null) {
			return null;
		}
		// Only the stored language value of the element is returned.
		return element.getLanguage();
	}
}
