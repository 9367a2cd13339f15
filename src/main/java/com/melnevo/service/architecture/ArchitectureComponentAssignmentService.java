package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/** A service that returns in which components of the known architectures a file is contained. */
@ASolmeRioService(id = "arch-components", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the list of architecture component assignments for an element in all"
		+ " the available architectures in the project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<ArchitectureComponentAssignment>", description = "Returns the list of architecture component assignments.")
public class ArchitectureComponentAssignmentService extends ArchitectureAssessmentServiceBase {

	private ITypeToFileLookup typeToFileLookup;
	private static final String EXCLUDED_FROM_ARCHITECTURE = "Excluded from architecture";
	private static final String NOT_MATCHED_IN_ARCHITECTURE = "No matched component";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		String fileUniformPath = retrieveFileUniformPath(query);
		HistoryAccessOption historyOption = determineHistoryOption(query);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyOption);
		ArchitectureAssessmentIndex architectureAssessmentIndex = openProjectIndex(
				ArchitectureAssessmentIndex.class, historyOption);
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils.getFindingsArchitectureAware(
				getProjectStorageSystem(), historyOption, "", getLogger());
		return serializeObjectToHttp(retrieveArchitectureComponentAssignments(fileUniformPath,
				architectureAssessmentIndex, typeIndex, historyOption, findingsByPath), query);
	}

	/**
	 * Gets the list of architecture components's assignment for a given element.
	 *
	 * @param fileUniformPath               The uniform path of the element.
	 * @param architectureAssessmentIndex   Access to the assessment index.
	 * @param typeIndex                     Access to the type index.
	 * @param historyOption                 Access to the history option.
	 * @param findingsByPath                Access to the findings by path.
	 * @return A list of architecture component assignments.
	 */
	private List<ArchitectureComponentAssignment> retrieveArchitectureComponentAssignments(String fileUniformPath,
																						   ArchitectureAssessmentIndex architectureAssessmentIndex,
																						   TypeIndex typeIndex,
																						   HistoryAccessOption historyOption,
																						   PairList<String, List<TrackedFinding>> findingsByPath)
			throws StorageException, InternalServiceException {
		Set<String> allArchitecturePaths = getAllArchitecturePaths(architectureAssessmentIndex, historyOption);
		List<ArchitectureComponentAssignment> componentAssignments = new ArrayList<>();
		ListMap<String, String> typeFileLookupMap = typeIndex.getTypeFileLookupMap();
		for (String architecturePath : allArchitecturePaths) {
			ArchitectureAssessmentInfo assessment = getAssessmentInfo(historyOption, architecturePath,
					architectureAssessmentIndex, typeFileLookupMap, findingsByPath, true, getLogger());
			if (assessment.fileBased) {
				getFileBasedAssignments(assessment, fileUniformPath, architecturePath, componentAssignments);
			} else {
				getTypeBasedAssignments(assessment, fileUniformPath, architecturePath, componentAssignments);
			}
		}
		return componentAssignments;
	}

	/**
	 * Calculates a list of file-based architecture components' assignment that can be assigned to the element.
	 *
	 * @param assessment                The assessment the element is analyzed against.
	 * @param fileUniformPath           The uniform path primary key of the element for which the assignment is requested.
	 * @param archPath                  The uniform path of the architecture to be analyzed in the assessment.
	 * @param componentAssignments      The list of assignments to be extended.
	 */
	private static void getFileBasedAssignments(ArchitectureAssessmentInfo assessment, String fileUniformPath,
												 String archPath, List<ArchitectureComponentAssignment> componentAssignments) {
		List<ArchitectureComponentInfo> allComponentsInfo = assessment.getRoot().getSubComponentsRecursively();
		if (Pattern.compile(assessment.getScopeExcludePattern()).matcher(fileUniformPath).matches()) {
			componentAssignments.add(new ArchitectureComponentAssignment(
					archPath, EXCLUDED_FROM_ARCHITECTURE, 2));
			return;
		}
		if (assessment.getOrphans().contains(fileUniformPath)) {
			componentAssignments
					.add(new ArchitectureComponentAssignment(archPath, NOT_MATCHED_IN_ARCHITECTURE, 1));
			return;
		}
		for (ArchitectureComponentInfo componentInfo : allComponentsInfo) {
			if (componentInfo.getMatchedTypes().containsKey(fileUniformPath)) {
				componentAssignments.add(new ArchitectureComponentAssignment(archPath, componentInfo.name, 0));
				return;
			}
		}
		componentAssignments.add(new ArchitectureComponentAssignment(archPath, EXCLUDED_FROM_ARCHITECTURE, 2));
	}

	/**
	 * Calculates a list of type-based architecture components' assignment that can be assigned to the element.
	 *
	 * @param assessment                The assessment the element is analyzed against.
	 * @param fileUniformPath           The uniform path primary key of the element for which the assignment is requested.
	 * @param archPath                  The uniform path of the architecture to be analyzed in the assessment.
	 * @param componentAssignments      The list of assignments to be extended.
	 */
	private void getTypeBasedAssignments(ArchitectureAssessmentInfo assessment, String fileUniformPath,
										 String archPath, List<ArchitectureComponentAssignment> componentAssignments) {
		List<ArchitectureComponentInfo> allComponentsInfo = assessment.getRoot().getSubComponentsRecursively();
		if (Pattern.compile(assessment.getScopeExcludePattern()).matcher(fileUniformPath).matches()) {
			componentAssignments.add(new ArchitectureComponentAssignment(
					archPath, EXCLUDED_FROM_ARCHITECTURE, 2));
			return;
		}
		List<String> orphans = assessment.getOrphans();
		boolean isOrphan = orphans.stream().anyMatch(orphanType -> typeToFileLookup.getFilesForType(orphanType)
				.contains(fileUniformPath));
		if (isOrphan) {
			componentAssignments
					.add(new ArchitectureComponentAssignment(archPath, NOT_MATCHED_IN_ARCHITECTURE, 1));
			return;
		}
		for (ArchitectureComponentInfo componentInfo : allComponentsInfo) {
			Collection<String> matchedFiles = componentInfo.getMatchedTypes().values();
			if (matchedFiles.contains(fileUniformPath)) {
				componentAssignments.add(new ArchitectureComponentAssignment(
						archPath, componentInfo.name, 0));
				return;
			}
		}
		componentAssignments.add(new ArchitectureComponentAssignment(archPath, EXCLUDED_FROM_ARCHITECTURE, 2));
	}

	/**
	 * Retrieves the argument from the HttpQuery.
	 *
	 * @param query     The HttpQuery from which we retrieve the file uniform path.
	 * @return The file uniform path.
	 */
	private static String retrieveFileUniformPath(HttpQuery query) {
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}
		return uniformPath;
	}

	/**
	 * Get all architecture paths in the repository, including those of uploads in progress.
	 *
	 * @param architectureAssessmentIndex   Access to the assessment index.
	 * @param historyOption                 Access to the history option.
	 * @return A set of all architecture paths.
	 */
	private Set<String> getAllArchitecturePaths(ArchitectureAssessmentIndex architectureAssessmentIndex,
												 HistoryAccessOption historyOption) throws StorageException {
		Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> uploadsInProgress = getUploadsInProgress(getProjectStorageSystem(), historyOption);
		Set<String> existingArchitectures = new HashSet<>(architectureAssessmentIndex.getAllKeys());
		return CollectionUtils.unionSet(existingArchitectures, uploadsInProgress.keySet());
	}

	@Override
	void addInformationToAssessment(
			ArchitectureAssessmentInfo architectureAssessment,
			ArchitectureDefinition architecture,
			ListMap<String, String> typeFileLookupMap,
			HistoryAccessOption historyOption,
			PairList<String, List<TrackedFinding>> findingsByPath,
			ILogger logger
	) {
		typeToFileLookup = ITypeToFileLookup.create(architecture, typeFileLookupMap);
		addInformationToAssessment(architectureAssessment, architecture, typeToFileLookup);
	}

	/** The structure with the information containing what is returned from the endpoint to the client. */
	@ExportToJavaScript
	public static class ArchitectureComponentAssignment {

		private final static String ARCHITECTURE_PATH_PROPERTY = "architecturePath";
		private final static String SORT_KEY_PROPERTY = "sortKey";
		private final static String COMPONENT_NAME_PROPERTY = "componentName";

		/** The uniform path of the architecture found in the project. */
		@JsonProperty(ARCHITECTURE_PATH_PROPERTY)
		private final String architecturePath;

		/** The component name of the architecture found in the project. */
		@JsonProperty(COMPONENT_NAME_PROPERTY)
		private final String componentName;

		/** The key to order the assignments with. */
		@JsonProperty(SORT_KEY_PROPERTY)
		private final int sortKey;

		/** Creates a new instance with a given component name, architecture path and a sort key for ordering. */
		@JsonCreator
		public ArchitectureComponentAssignment(
				@JsonProperty(ARCHITECTURE_PATH_PROPERTY) String architecturePath,
				@JsonProperty(COMPONENT_NAME_PROPERTY) String componentName,
				@JsonProperty(SORT_KEY_PROPERTY) int sortKey) {
			this.architecturePath = architecturePath;
			this.componentName = componentName;
			this.sortKey = sortKey;
		}

		public String getComponentName() {
			return componentName;
		}

	}
}
