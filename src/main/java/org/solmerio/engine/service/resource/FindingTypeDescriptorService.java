/*
 * Looks up the description of the finding type whose ID is the request target in the project's
 * findings schema index, and serializes it according to the query. An unknown ID yields a
 * description built from an empty string instead of an error.
 */
package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service providing descriptor information for finding type IDs. */
@ASolmeRioService(id = "finding-type-descriptor", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the descriptor for a given finding type ID. Returns an empty description on unknown IDs.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingTypeDescription", description = "Returns the descriptor for type ID provided after the slash.")
public class FindingTypeDescriptorService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// The query's history parameters are not consulted; the index is opened with a null
		// history option.
		FindingsSchemaIndex index = openProjectIndex(FindingsSchemaIndex.class, null);
		// The raw target is used as the key, with no path cleaning or trailing-slash stripping.
		FindingTypeDescription info = index.getValue(query.getTarget());
		if (info == null) {
			// The empty description stands in for unknown IDs, so the response always carries an
			// object.
			info = new FindingTypeDescription("");
		}
		// serializeObjectToHttp receives the query as well, so the settings in the request shape
		// the serialized response.
		return serializeObjectToHttp(info, query);
	}
}
