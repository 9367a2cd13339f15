package org.solmerio.engine.service.architecture;

import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;

/** Base class for dependency related services. */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided."),
		@ASolmeRioServiceParameterDoc(name = DependencyServiceBase.TYPES_PARAMETER_NAME, description = "If this is set to true, the types are used instead of the the uniform paths to build the dependencies.") })
public abstract class DependencyServiceBase extends SolmeRioServiceBase {

	/** Parameter name used to determine if dependencies on types should be shown */
	public static final String TYPES_PARAMETER_NAME = "types";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// Both indices must exist before any is opened; if either is missing no subclass code runs
		// and the answer is a serialized null.
		if (projectIndexExists("type-dependencies")
				&& projectIndexExists("dependencies")) {

			// The same history option is used for both indices so they describe the same point in
			// time.
			HistoryAccessOption historyAccessOption = determineHistoryOption(query);
			TypeDependencyIndex typeDependencyIndex = openIndexInProject(
					"type-dependencies",
					TypeDependencyIndex.class, historyAccessOption);
			DependencyListIndex pathDependencyIndex = openIndexInProject(
					"dependencies",
					DependencyListIndex.class, historyAccessOption);

			// An absent types parameter is passed on as the boolean value returned for it, not
			// checked here.
			return processQuery(query, pathDependencyIndex,
					typeDependencyIndex, historyAccessOption,
					query.getBooleanParameter(TYPES_PARAMETER_NAME));
		}
		// Subclasses never see a request when an index is missing, so they need not handle that
		// case.
		return serializeObjectToHttp(null, query);
	}

	/**
	 * Processes a request after all needed indices have been loaded.
	 * 
	 * @param query
	 *            request query
	 * @param pathDependencyIndex
	 *            path dependency index
	 * @param typeDependencyIndex
	 *            type dependency index
	 * 
	 * @throws StorageException
	 *             if the indices could not be opened
	 */
	protected abstract HttpResult processQuery(HttpQuery query,
			DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex,
			HistoryAccessOption historyAccessOption, boolean types)
			throws ServiceException, StorageException;
}
