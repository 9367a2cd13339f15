/*
 * Answers a request naming a source type and a target type with the signal names carried by the
 * dependency between those two types. The base class's process opens the type dependency index and
 * then calls processQuery; the path index, the history option and the types flag are not used
 * here. The type index is turned into a map from source type to a list map of target type to
 * locations. Only QualifiedNameLocation entries contribute signal names.
 */
package com.melnevo.service.architecture.dependency;

import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Service that returns names of signals that are the dependency between two Simulink blocks.
 */
@ASolmeRioService(id = "simulink-dependency-signals", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the list of signals for a Simulink dependency.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET,
		returnValue = "List<String>",
		description = "Returns the list of signals."
)
@ASolmeRioServiceParameterDocs({
		// Both parameters are marked required, and processQuery enforces this with
		// requireParameter before reading each value.
		@ASolmeRioServiceParameterDoc(
				name = SimulinkDependencySignalsService.SOURCE_PARAMETER,
				description = "The dependency's source type",
				required = true
		),
		@ASolmeRioServiceParameterDoc(
				name = SimulinkDependencySignalsService.TARGET_PARAMETER,
				description = "The dependency's target type",
				required = true
		)
})
public class SimulinkDependencySignalsService extends DependencyServiceBase {

	/** Parameter for the dependency's source type */
	/*package*/ static final String SOURCE_PARAMETER = "source";

	/** Parameter for the dependency's target type */
	/*package*/ static final String TARGET_PARAMETER = "target";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processQuery(
			HttpQuery httpQuery,
			DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex,
			HistoryAccessOption historyAccessOption,
			boolean useTypes) throws ServiceException {
		try {
			getPermissions().checkReadCurrentProject();
			// The map is keyed by source type, and each value maps a target type to the locations
			// of that dependency; the lookups below rely on this nesting.
			Map<String, ListMap<String, ElementLocation>> scope = IndexBasedArchitectureAnalysis
					.buildTypeBasedScope(typeDependencyIndex);
			httpQuery.requireParameter(SOURCE_PARAMETER);
			String source = httpQuery.getStringParameter(SOURCE_PARAMETER);
			httpQuery.requireParameter(TARGET_PARAMETER);
			String target = httpQuery.getStringParameter(TARGET_PARAMETER);
			ListMap<String, ElementLocation> dependenciesOfSource = scope.get(source);
			// This stays null when the source type has no entry, so both an unknown source and a
			// null target lookup lead to the empty-list response.
			List<ElementLocation> locations = null;
			if (dependenciesOfSource != null) {
				locations = dependenciesOfSource.getCollection(target);
			}
			List<String> signals = new ArrayList<>();
			if (locations == null) {
				// An unmatched pair is answered with an empty JSON list rather than with null or
				// an error.
				return serializeObjectToHttp(signals, httpQuery);
			}

			// Other location kinds are skipped. Names are appended in location order without
			// deduplication, so a signal that appears at two locations is listed twice.
			locations.forEach(location -> {
				if (location instanceof QualifiedNameLocation) {
					QualifiedNameLocation dependencyLocation = (QualifiedNameLocation) location;
					signals.addAll(dependencyLocation.getSignalNames());
				}
			});
			return serializeObjectToHttp(signals, httpQuery);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}
}
