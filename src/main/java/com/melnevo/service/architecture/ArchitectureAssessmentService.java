/*
 * Serves the architecture assessment of the current project, either for the architecture path
 * named in the request target or, in list mode, as a list of all architecture infos. When the
 * project has no "architecture-assessment" index, an empty result of the matching shape is
 * returned. Otherwise a history access option is derived from the query and used to open the
 * assessment index and the type index. For a single assessment, architecture-aware findings
 * grouped by path and the type-to-file lookup map are passed to the inherited getAssessmentInfo.
 * The overridden addInformationToAssessment adds type-resolved structure first and finding
 * information second.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;

import java.util.List;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates an assessment for an architecture of a project, revision and
 * architecture path.
 */
@ASolmeRioServiceDoc(description = "Returns the architecture assessment.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ArchitectureAssessmentInfo", description = "Returns the architecture assessment"
		+ " with the identifier provided after the slash. Use the list parameter to show available assessments. "
		+ "Returns an empty assessment if an unknown identifier is given.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = ArchitectureAssessmentService.LIST_PARAMETER, description = "If set to true, "
				+ "all architectures in analyzed and in pending commits are returned including tags on the state of "
				+ "their analysis (added, modified, deleted). Result is JSON encoded"),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used "
				+ "to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be "
				+ "provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
@ASolmeRioService(id = "arch-assessment", scopes = ESolmeRioServiceScope.PROJECT)
public class ArchitectureAssessmentService extends ArchitectureAssessmentServiceBase {

	/** Parameter controlling the list mode. */
	protected static final String LIST_PARAMETER = "list";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read access is checked before any index is tested or opened.
		getPermissions().checkReadCurrentProject();

		// Testing for the index first keeps later openProjectIndex calls from running against a
		// project that has never produced assessments.
		if (!projectIndexExists("architecture-assessment")) {
			return createEmptyAssessment(query);
		}

		// The option comes from the query, for example from a "t" timestamp that may carry a
		// branch prefix. Both project indexes below are opened with it, so they read the same
		// point in history.
		HistoryAccessOption historyOption = determineHistoryOption(query);

		ArchitectureAssessmentIndex architectureAssessmentIndex = openProjectIndex(ArchitectureAssessmentIndex.class,
				historyOption);

		// List mode returns before findings are collected and the type index is opened, which
		// keeps that path lighter.
		if (query.getBooleanParameter(LIST_PARAMETER)) {
			return serializeObjectToHttp(getArchitectureInfos(architectureAssessmentIndex, historyOption), query);
		}

		// Findings are gathered before the target path is resolved and are passed as a PairList
		// keyed by path.
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(getProjectStorageSystem(), historyOption, "", getLogger());

		// After cleaning, any trailing "/" is removed, so "arch/main.architecture/" and
		// "arch/main.architecture" name the same assessment.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyOption);
		// The history option is derived from the query again instead of reusing the local
		// variable; it is built from the same query as the indexes opened above.
		ArchitectureAssessmentInfo info = getAssessmentInfo(determineHistoryOption(query), uniformPath,
				architectureAssessmentIndex, typeIndex.getTypeFileLookupMap(), findingsByPath, true, getLogger());

		return serializeObjectToHttp(info, query);
	}

	// Keeps the response shape of each mode: list mode gets an empty array, and single mode gets
	// the inherited EMPTY_ASSESSMENT object.
	private HttpResult createEmptyAssessment(HttpQuery query) {
		if (query.getBooleanParameter(LIST_PARAMETER)) {
			return serializeObjectToHttp(new ArchitectureAssessmentInfo[0], query);
		}
		return serializeObjectToHttp(EMPTY_ASSESSMENT, query);
	}

	// This override fills one assessment in two steps: structural information resolved through a
	// type-to-file lookup comes first, and finding information comes second.
	@Override
	void addInformationToAssessment(ArchitectureAssessmentInfo assessment,
											  ArchitectureDefinition architectureDefinition, ListMap<String, String> typeToFileLookupMap,
											  HistoryAccessOption historyOption,
			PairList<String, List<TrackedFinding>> findingsByPath, ILogger logger) {
		// A lookup is created for each architecture definition from the project-wide type-to-file
		// map and handed to the three-argument overload.
		addInformationToAssessment(assessment, architectureDefinition,
				ITypeToFileLookup.create(architectureDefinition, typeToFileLookupMap));
		// Findings are attached after the structural information, using the same definition and
		// the findings grouped by path.
		addFindingInformationToAssessment(assessment, architectureDefinition, logger, findingsByPath);
	}

}
