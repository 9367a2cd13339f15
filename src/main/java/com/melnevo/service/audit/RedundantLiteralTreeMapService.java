/*
 * Renders a treemap whose nodes reflect redundant literals, reusing the treemap base service for
 * every other parameter. loadTreemapParameters must run first: it loads the base parameters and
 * then fetches the literal list from RedundantLiteralService.getRedundantLiterals using the same
 * query, storing it in a field. computeTreemapNode later hands that list to a new
 * RedundantLiteralTreeMapBuilder. If the list was never loaded, the builder receives the initial
 * empty list, and every node reports no redundant literals.
 */
package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Builds a treemap based on the redundant literals which were retrieved by the
 * {@link com.melnevo.service.audit.RedundantLiteralService}.
 *
 * This service is extending the treemap service and is therefore reading all params which are possible for the
 * treemap service
 */
@ASolmeRioService(id = RedundantLiteralTreeMapService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.PROJECT}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDocs({
		// These document the parameters that getRedundantLiterals reads from the query passed to
		// loadTreemapParameters, so they take the same defaults as in that service.
		@ASolmeRioServiceParameterDoc(name = RedundantLiteralService.MIN_LITERAL_SIZE, methods = EHttpMethod.GET, description = "The minimum literal size in characters.", required = false),
		@ASolmeRioServiceParameterDoc(name = RedundantLiteralService.MIN_OCCURRENCES, methods = EHttpMethod.GET, description = "The minimum occurrences of a literal.", required = false),
		@ASolmeRioServiceParameterDoc(name = RedundantLiteralService.LOCAL_SCOPE_METRIC, methods = EHttpMethod.GET, description = "Constraint the redundant literals to a given path or architecture.", required = false),
		@ASolmeRioServiceParameterDoc(name = RedundantLiteralService.INCLUDE_REGEX_PARAMETER_NAME, methods = EHttpMethod.GET, description = "Regular expression for included literals", required = false),
		@ASolmeRioServiceParameterDoc(name = RedundantLiteralService.EXCLUDE_REGEX_PARAMETER_NAME, methods = EHttpMethod.GET, description = "Regular expression to exclude literals", required = false)})
public class RedundantLiteralTreeMapService extends TreeMapServiceBase<TreeMapNode> {

	/** This service's name. */
	public static final String SERVICE_NAME = "redundant-literal-treemap";

	/** The list of all redundant literals. This is retrieved from the parameters given to this service. */
	List<RedundantLiteralService.RedundantLiteralInfo> redundantLiterals = new ArrayList<>();

	@Override
	protected void loadTreemapParameters(HttpQuery query) throws StorageException, BadRequestException, InternalServiceException {
		// The base parameters, including areaMetricIndex, are loaded before the literal lookup.
		super.loadTreemapParameters(query);

		try {
			// Returns null when the project has no redundantliterals index; in that case an error
			// has already been logged.
			List<RedundantLiteralService.RedundantLiteralInfo> redundantLiterals = RedundantLiteralService.getRedundantLiterals(query, determineHistoryOption(query), getProjectStorageSystem(), getServiceInfo());

			// On null, the field keeps its previous value, which starts as an empty list, so the
			// treemap still renders.
			if (redundantLiterals != null) {
				this.redundantLiterals = redundantLiterals;
			}
		} catch (ServiceException e) {
			// Any ServiceException from the lookup, including a BadRequestException for an
			// uncompilable regex, is rethrown wrapped in an InternalServiceException.
			throw new InternalServiceException(e);
		}
	}

	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption) throws StorageException, TreeMapBuilderException {
		// Each call builds a new builder from the metric directory index and schema for the path,
		// the area metric index and the literals loaded earlier.
		RedundantLiteralTreeMapBuilder redundantLiteralTreeMapBuilder = new RedundantLiteralTreeMapBuilder(
				openMetricDirectoryIndex(uniformPath, historyAccessOption),
				getMetricDirectorySchema(uniformPath), areaMetricIndex, redundantLiterals);
		return redundantLiteralTreeMapBuilder.buildTreeMap(uniformPath);
	}


}
