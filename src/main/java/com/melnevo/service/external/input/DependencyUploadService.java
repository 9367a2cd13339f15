/*
 * Accepts a POSTed JSON array of Dependency objects and stores them as externally computed
 * dependencies through an import session. processSafe parses the body, opens the session index,
 * creates a session, groups the dependencies by source into one import info per source, inserts
 * them and commits. Dependency and DependencyLocation are the Jackson-bound shapes of that
 * payload.
 */
package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoDependencyInfo;

@ASolmeRioService(id = "dependency-upload", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Allows uploading externally computed architecture dependencies")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' if uploading worked.", description = "Uploads architecture dependencies for a project. The payload is an array of type com.melnevo.service.external.input.DependencyUploadService.Dependency")
public class DependencyUploadService extends SessionBasedExternalAnalysisServiceBase {

	@Override
	protected HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);

		// Parsing runs before the session is created, so a malformed body fails without opening a
		// session.
		Dependency[] dependencies = parseDependencies(query);

		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);
		ExternalAnalysisImportInfos infos = createExternalAnalysisImportInfos(dependencies);
		insertImportInfos(sessionIndex, session, infos);
		commitSession(sessionIndex, session);
		return createSuccessResult();
	}

	private static ExternalAnalysisImportInfos createExternalAnalysisImportInfos(Dependency[] dependencies) {
		// Keyed by source so that entries with the same source merge into one info; HashMap leaves
		// the order of the resulting infos unspecified.
		Map<String, ExternalAnalysisImportInfoDependencyInfo> importInfos = new HashMap<>();
		for (Dependency dependency : dependencies) {
			String source = dependency.source;
			List<TextRegionLocation> locations = new ArrayList<>();
			// Locations are optional; when they are missing, the dependency is stored with an
			// empty location list.
			if (dependency.locations != null) {
				for (DependencyLocation location : dependency.locations) {
					// The payload carries only start and end lines; the two numeric arguments
					// before them are fixed at -1 for every location, and the source string fills
					// both leading arguments.
					locations.add(new TextRegionLocation(source, source, -1, -1, location.startLine, location.endLine));
				}
			}
			// Example: A -> B and A -> C give one info for A holding two dependencies, while B ->
			// A creates a second info for B.
			ExternalAnalysisImportInfoDependencyInfo externalAnalysisImportInfo = importInfos.computeIfAbsent(source,
					k -> new ExternalAnalysisImportInfoDependencyInfo(source,
							new ExternalDependencyInfo(new ArrayList<>())));
			externalAnalysisImportInfo.getData().getDependencies().add(
					new ExternalDependencyInfo.Dependency(dependency.target, locations));
		}
		return new ExternalAnalysisImportInfos(new ArrayList<>(importInfos.values()));
	}

	private static Dependency[] parseDependencies(HttpQuery query) throws ServiceException {
		try {
			// The body must be a JSON array. Parse failures are reported as an
			// InternalServiceException that includes the parser's message.
			return JsonUtils.deserializeFromJson(query.getContent(), Dependency[].class);
		} catch (SolmeRioException e) {
			throw new InternalServiceException("Error uploading dependencies: " + e.getMessage(), e);
		}
	}

	/**
	 * Represents one dependency entry
	 */
	@SuppressWarnings("unused")
	public static class Dependency {

		/**
		 * The property names are shared by the field and constructor annotations so that both stay
		 * bound to the same JSON keys.
		 */
		private static final String SOURCE_PROPERTY = "source";

		private static final String TARGET_PROPERTY = "target";

		private static final String LOCATIONS_PROPERTY = "locations";

		/**
		 * The origin of the dependency
		 * e.g. the class doing the import
		 */
		@JsonProperty(SOURCE_PROPERTY)
		private String source;

		/**
		 * The target of the dependency
		 * e.g. the class to be imported
		 */
		@JsonProperty(TARGET_PROPERTY)
		private String target;

		/**
		 * Optional source code locations of the dependency.
		 */
		@JsonProperty(LOCATIONS_PROPERTY)
		private DependencyLocation[] locations;

		/**
		 * Jackson builds instances through this constructor; a missing property arrives as null.
		 */
		@JsonCreator
		public Dependency(@JsonProperty(SOURCE_PROPERTY) String source,
				@JsonProperty(TARGET_PROPERTY) String target,
				@JsonProperty(LOCATIONS_PROPERTY) DependencyLocation[] locations) {
			this.source = source;
			this.target = target;
			this.locations = locations;
		}

		@Override
		public String toString() {
			return source + " -> " + target;
		}
	}

	// Jackson fills these fields through their annotations; a missing line number stays 0.
	public static class DependencyLocation {

		@JsonProperty("startLine")
		private int startLine;
		@JsonProperty("endLine")
		private int endLine;
	}

}
