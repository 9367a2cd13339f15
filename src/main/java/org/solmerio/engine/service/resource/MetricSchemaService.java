/*
 * Answers a project-scoped GET by fetching the metric directory schema for the request's cleaned
 * target path, then hands it back for serialization. The history option and recursive flag passed
 * in are not used. The lookup always reads the head of the unbranched history. When no schema is
 * found, an empty schema object is returned instead of null.
 */
package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Provides access to the {@link MetricDirectorySchema} object associated with a
 * project.
 */
@ASolmeRioService(id = "metric-schema", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the metric schema for a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDirectorySchema", description = "Returns the metric schema.")
public class MetricSchemaService extends ResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
								  HistoryAccessOption historyAccessOption, boolean recursive) throws StorageException {
		// The base class chooses the schema index from the path: issue, test-execution and
		// non-code paths each have their own schema, and other paths use the general one.
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);
		if (schema == null) {
			// return empty schema if none exists
			return new MetricDirectorySchema();
		}
		return schema;
	}
}
