/*
 * Accepts a POST whose body is a JSON array of source-to-target dependencies, groups them by
 * source path and stores them as one import session for the project. The request goes through
 * parsing, opening the session index, creating a session under the shared lock, inserting the
 * grouped infos and committing. Order matters: createSession records the session commit that the
 * base class needs to store a status, so a failure before it leaves no status entry.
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

/** Service for uploading externally computed dependencies. */
@ASolmeRioService(id = "dependency-upload", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows uploading externally computed architecture dependencies")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' if uploading worked.", description = ""
		+ "Uploads architecture dependencies for a project. The payload is an array of type "
		+ "com.melnevo.service.external.input.DependencyUploadService.Dependency")
public class DependencyUploadService extends SessionBasedExternalAnalysisServiceBase {

	@Override
	protected HttpResult processWithStatusLogging(HttpQuery query) throws ServiceException, StorageException {

		// Checked first, before any parsing or index access.
		query.checkMethod(EHttpMethod.POST);

		// Parsing runs before a session exists, so malformed JSON fails without creating a
		// session, and the base class only logs an error instead of storing a status.
		Dependency[] dependencies = parseDependencies(query);

		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);

		// Besides creating the session, this sets the base class session commit that later status
		// logging relies on.
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);

		ExternalAnalysisImportInfos infos = createExternalAnalysisImportInfos(dependencies);
		insertImportInfos(sessionIndex, session, infos);
		// Committing comes last because it may schedule the integration job, which should only see
		// a session whose infos are already inserted.
		commitSession(sessionIndex, session);

		return createSuccessResult();
	}

	/**
	 * Groups dependencies by source path: each distinct source gets one info whose dependency list
	 * grows with every entry. For example, [A->B, A->C, D->B] yields two infos, A with two
	 * dependencies and D with one. The result follows HashMap iteration order, not input order.
	 */
	private static ExternalAnalysisImportInfos createExternalAnalysisImportInfos(Dependency[] dependencies) {
		Map<String, ExternalAnalysisImportInfoDependencyInfo> importInfos = new HashMap<>();
		for (Dependency dependency : dependencies) {
			String source = dependency.source;

			List<TextRegionLocation> locations = new ArrayList<>();
			// Locations are optional in the payload; a missing array gives an empty location list
			// rather than a failure.
			if (dependency.locations != null) {
				for (DependencyLocation location : dependency.locations) {
					// Only the start and end lines come from the payload; the source path is used
					// for both path arguments.
					locations.add(new TextRegionLocation(source, source, -1, -1, location.startLine, location.endLine));
				}
			}

			// The info is created once per source; identical source-target pairs are not merged,
			// so two equal entries give two dependencies.
			ExternalAnalysisImportInfoDependencyInfo externalAnalysisImportInfo = importInfos.computeIfAbsent(source,
					k -> new ExternalAnalysisImportInfoDependencyInfo(source,
							new ExternalDependencyInfo(new ArrayList<>())));
			externalAnalysisImportInfo.getData().getDependencies()
					.add(new ExternalDependencyInfo.Dependency(dependency.target, locations));
		}
		return new ExternalAnalysisImportInfos(new ArrayList<>(importInfos.values()));
	}

	private static Dependency[] parseDependencies(HttpQuery query) throws ServiceException {
		try {
			return JsonUtils.deserializeFromJson(query.getContent(), Dependency[].class);
		} catch (SolmeRioException e) {
			// Any deserialization problem is rethrown with the original message kept in the text
			// and as the cause.
			throw new InternalServiceException("Error uploading dependencies: " + e.getMessage(), e);
		}
	}

	/** JSON format for dependencies. */
	public static class Dependency {

		/**
		 * Shared by the field annotations and the creator parameters so the JSON names stay
		 * consistent.
		 */
		private static final String SOURCE_PROPERTY = "source";
		private static final String TARGET_PROPERTY = "target";
		private static final String LOCATIONS_PROPERTY = "locations";

		@JsonProperty(SOURCE_PROPERTY)
		private String source;

		@JsonProperty(TARGET_PROPERTY)
		private String target;

		@JsonProperty(LOCATIONS_PROPERTY)
		private DependencyLocation[] locations;

		@JsonCreator
		public Dependency(@JsonProperty(SOURCE_PROPERTY) String source, @JsonProperty(TARGET_PROPERTY) String target,
				@JsonProperty(LOCATIONS_PROPERTY) DependencyLocation[] locations) {
			this.source = source;
			this.target = target;
			this.locations = locations;
		}

		@Override
		public String toString() {
			// Renders as "source -> target", for example "A -> B".
			return source + " -> " + target;
		}
	}

	/** A location which the dependency stems from. */
	public static class DependencyLocation {

		/**
		 * If a line is absent from the JSON, the int field stays at its default of 0.
		 */
		@JsonProperty
		private int startLine;

		@JsonProperty
		private int endLine;
	}
}
