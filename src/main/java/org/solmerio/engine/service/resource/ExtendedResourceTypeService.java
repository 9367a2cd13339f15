/*
 * Returns extended resource types from the extended resource type index. A recursive query returns
 * the types of all entries whose paths start with the given path. Any other query returns the type
 * of the single element the path resolves to, or null if it resolves to none.
 */
package org.solmerio.engine.service.resource;

import java.util.Optional;

import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service providing the type of a resource. */
@ASolmeRioService(id = "ext-resource-type/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the extended type for a resource.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "The type string.")
public class ExtendedResourceTypeService extends ResourceServiceBase {

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException {
		ExtendedResourceTypeIndex extendedTypeIndex = openProjectIndex(
				ExtendedResourceTypeIndex.class, historyAccessOption);
		// The recursive branch uses the path as given, without architecture resolution, and
		// returns only the values, so the caller gets types without the paths they belong to.
		if (recursive) {
			return extendedTypeIndex.getEntriesStartingWith(uniformPath)
					.extractSecondList();
		}
		// The non-recursive branch first resolves the path to one unique element path; an empty
		// result ends the request with null.
		Optional<String> resolvedPath = resolveUniqueArchitectureElementPath(
				uniformPath, historyAccessOption);
		if (!resolvedPath.isPresent()) {
			return null;
		}
		// The index value stored for the resolved path is returned as it is.
		return extendedTypeIndex.getValue(resolvedPath.get());
	}
}
