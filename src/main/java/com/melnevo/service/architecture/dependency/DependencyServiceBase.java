package com.melnevo.service.architecture.dependency;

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

/**
 * Base class for all dependency services. Checks that a dependency index exists
 * and obtains the index.
 */
@ASolmeRioServiceParameterDocs({

		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the "
				+ "time (in milliseconds since 1970) for which the data should be provided. This can "
				+ "optionally be prefixed by the name of the branch, followed by a colon."),

		@ASolmeRioServiceParameterDoc(name = DependencyServiceBase.TYPES_PARAMETER_NAME, description = "If this is set to "
				+ "true, the types are used instead of the the uniform paths to build the dependencies.") })
public abstract class DependencyServiceBase extends SolmeRioServiceBase {

	/** Name of parameter for using types instead of uniform paths */
	public static final String TYPES_PARAMETER_NAME = "types";

	/**
	 * Opens the dependency indexes and delegates to the abstract processQuery
	 * method. Returns null if no dependency information is available.
	 */
	public HttpResult process(HttpQuery httpQuery)
			throws ServiceException, StorageException {
		// Both indexes are opened below, so if either is absent the service answers with a
		// serialized null instead of failing while opening it.
		if (!projectIndexExists("type-dependencies")
				|| !projectIndexExists("dependencies")) {
			return serializeObjectToHttp(null, httpQuery);
		}

		// The same history option is handed to every index opened for this request, so all of them
		// read the same branch and timestamp given by the "t" parameter.
		HistoryAccessOption historyAccessOption = determineHistoryOption(httpQuery);

		TypeDependencyIndex typeDependencyIndex = openProjectIndex(
				TypeDependencyIndex.class, historyAccessOption);
		DependencyListIndex pathDependencyIndex = openProjectIndex(
				DependencyListIndex.class, "dependencies",
				historyAccessOption);

		// The types flag is read here once and passed down, so subclasses never parse it
		// themselves.
		return processQuery(httpQuery, pathDependencyIndex,
				typeDependencyIndex, historyAccessOption,
				httpQuery.getBooleanParameter(TYPES_PARAMETER_NAME));
	}

	/** Evaluates the given query and returns a result. */
	protected abstract HttpResult processQuery(HttpQuery httpQuery,
			DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex,
			HistoryAccessOption historyAccessOption, boolean useTypes)
			throws ServiceException, StorageException;
}
