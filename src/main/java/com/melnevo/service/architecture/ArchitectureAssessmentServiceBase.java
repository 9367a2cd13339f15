/*
 * Shared logic for services that report on architectures. One path builds the overview list:
 * stored assessment keys are joined with uploads still in analysis, each path is classified as
 * added, modified, deleted or unchanged, and one overview entry is made per path. The other path,
 * getAssessmentInfo, returns the stored assessment, or EMPTY_ASSESSMENT when none exists. Only
 * when detailed info is requested does it parse the architecture definition from the content index
 * and hand both to the subclass's abstract addInformationToAssessment. The static helpers let that
 * implementation add scope patterns, constraints, component code mappings and descriptions,
 * tolerated dependencies and violation finding ids.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.service.architecture.ArchitectureOverviewInfo.EArchitecturePendingChangeType;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.solmerio.engine.architecture.assessment.shared.ICodeMapping;
import org.solmerio.engine.architecture.assessment.shared.IPolicy;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionParser;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureConstraintInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.DependencyPolicyInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.TypeDependencyInfo;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for services giving access to architecture information.
 */
public abstract class ArchitectureAssessmentServiceBase extends SolmeRioServiceBase {

	/**
	 * Assessment returned form
	 * {@link #getAssessmentInfo(HistoryAccessOption, String, ArchitectureAssessmentIndex, ListMap, PairList, boolean, ILogger)}
	 * in case no assessment information is available.
	 */
	protected static final ArchitectureAssessmentInfo EMPTY_ASSESSMENT = new ArchitectureAssessmentInfo(
			new ArchitectureComponentInfo("", new Point(0, 0), new Dimension(0, 0), new HashMap<>(), EStereotype.NONE,
					new ArrayList<>()),
			new ArrayList<>(), true, EFindingCreationType.VIOLATIONS_ORPHANS, Collections.emptySet());

	/**
	 * ID of the finding type for architecture violations.
	 */
	private static final String ARCHITECTURE_VIOLATION_FINDING_TYPEID = "Architecture Conformance/Architecture violation";

	/**
	 * Retrieves the list of architecture overview infos for the given
	 * {@link ArchitectureAssessmentIndex}.
	 *
	 */
	List<ArchitectureOverviewInfo> getArchitectureInfos(
			ArchitectureAssessmentIndex architectureAssessmentIndex, HistoryAccessOption historyOption)
			throws StorageException {

		// The keys are copied into a set so they can be unioned with and intersected against the
		// paths of pending uploads.
		Set<String> existingArchitectures = new HashSet<>(architectureAssessmentIndex.getAllKeys());
		return computeArchitectureInfos(architectureAssessmentIndex, existingArchitectures, historyOption, getLogger());
	}

	/**
	 * Computes the {@link ArchitectureOverviewInfo}s.
	 */
	private List<ArchitectureOverviewInfo> computeArchitectureInfos(
			ArchitectureAssessmentIndex architectureAssessmentIndex, Set<String> existingArchitectures,
			HistoryAccessOption historyOption, ILogger logger) throws StorageException {

		// Upload states are filtered to the branch of the given history option.
		Map<String, EArchitectureUploadType> uploadsInProgress = getUploadsInProgress(getProjectStorageSystem(),
				historyOption);
		Map<String, EArchitecturePendingChangeType> pendingChangeTypes = getPendingArchitectureChangeTypes(
				existingArchitectures, uploadsInProgress);

		BasicTokenElementIndex basicTokenElementIndex = openProjectIndex(BasicTokenElementIndex.class, historyOption);

		List<ArchitectureOverviewInfo> architectureInfos = new ArrayList<>();

		// Paths are kept in a list because the loop matches each path with the element at the same
		// position in the getValues result; a null element marks a path with no file in the token
		// element index.
		List<String> architecturePaths = new ArrayList<>(CollectionUtils.unionSet(existingArchitectures,
				uploadsInProgress.keySet()));
		List<BasicTokenElementInfo> architectureElements = basicTokenElementIndex.getValues(architecturePaths);

		for (int i = 0; i < architecturePaths.size(); ++i) {
			EArchitecturePendingChangeType changeType = pendingChangeTypes.get(architecturePaths.get(i));
			// detailedInfo is false, so no definition is parsed and the null lookup map and
			// findings are passed along unused. A path that only has a pending upload and no
			// stored assessment gets EMPTY_ASSESSMENT.
			ArchitectureAssessmentInfo assessment = getAssessmentInfo(historyOption, architecturePaths.get(i),
					architectureAssessmentIndex, null, null, false, logger);

			architectureInfos.add(createArchitectureInfo(architecturePaths.get(i), architectureElements.get(i),
					changeType, assessment));
		}

		return architectureInfos;
	}

	/**
	 * Creates an architecture info object for the given values.
	 */
	private static ArchitectureOverviewInfo createArchitectureInfo(String uniformPath,
			BasicTokenElementInfo architectureElement, EArchitecturePendingChangeType changeType,
			ArchitectureAssessmentInfo assessment) {

		int violations = 0;
		int orphans = 0;
		EFindingCreationType findingCreation = EFindingCreationType.NONE;
		if (assessment != null) {
			orphans = assessment.orphanCount();
			violations = assessment.violationCount();
			findingCreation = assessment.getFindingCreation();
		}

		// A non-null element means the architecture file exists in the repository content for this
		// history option.
		boolean repositoryArchitecture = architectureElement != null;

		// The repository flag is true only when the file exists and is not pending deletion. For
		// example, a stored file with a DELETE upload in progress is reported as false.
		ArchitectureOverviewInfo architectureInfo = new ArchitectureOverviewInfo(uniformPath, changeType,
				changeType != EArchitecturePendingChangeType.DELETE && repositoryArchitecture, violations, orphans,
				findingCreation);
		return architectureInfo;
	}

	/**
	 * Queries all architecture uploads still in progress.
	 */
	public static Map<String, EArchitectureUploadType> getUploadsInProgress(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyOption) throws StorageException {
		// The index is opened with a null history option; the restriction to one branch comes from
		// getAllEntriesForBranch instead.
		ArchitectureUploadAnalysisStateIndex analysisStateIndex = projectStorageSystem
				.openProjectIndex(ArchitectureUploadAnalysisStateIndex.class, null);
		PairList<String, EArchitectureUploadType> analysisStateEntries = analysisStateIndex
				.getAllEntriesForBranch(historyOption.getBranchName());

		// get newest upload for each path (there may be multiple uploads for a
		// single path)
		Map<String, CommitDescriptor> newestKeys = new HashMap<>();
		Map<String, EArchitectureUploadType> returnMap = new HashMap<>();
		for (Pair<String, EArchitectureUploadType> entry : analysisStateEntries) {
			// Each index key combines an architecture path with the commit of the upload, and
			// splitKey separates the two again.
			Pair<String, CommitDescriptor> key = ArchitectureUploadAnalysisStateIndex.splitKey(entry.getFirst());
			// An entry replaces the stored one only when it is strictly newer, so for equal
			// timestamps the first entry seen wins. Entries (a.architecture, t=5, ADD) and
			// (a.architecture, t=9, DELETE) yield DELETE.
			if (newestKeys.containsKey(key.getFirst())
					&& newestKeys.get(key.getFirst()).getTimestamp() >= key.getSecond().getTimestamp()) {
				continue;
			}
			newestKeys.put(key.getFirst(), key.getSecond());
			returnMap.put(key.getFirst(), entry.getSecond());
		}

		return returnMap;
	}

	/**
	 * Builds a mapping between the architecture path and an
	 * {@link EArchitecturePendingChangeType}.
	 */
	private static Map<String, EArchitecturePendingChangeType> getPendingArchitectureChangeTypes(
			Set<String> existingArchitectures, Map<String, EArchitectureUploadType> uploads) {

		Map<String, EArchitecturePendingChangeType> pendingChangeTypes = new HashMap<>();
		// Only the newest upload type per path is considered here, as returned by
		// getUploadsInProgress.
		Set<String> addedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				e -> e.getValue() == EArchitectureUploadType.ADD, Entry::getKey));
		Set<String> deletedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				e -> e.getValue() == EArchitectureUploadType.DELETE, Entry::getKey));

		// Deletions are recorded as they are; a deleted path is not checked against the existing
		// architectures.
		for (String deletedPath : deletedPaths) {
			pendingChangeTypes.put(deletedPath, EArchitecturePendingChangeType.DELETE);
		}

		// An ADD for a path that already has a stored assessment counts as a modification. With
		// existing {x, y} and uploads {x: ADD, z: ADD, y: DELETE}, x becomes MODIFY, z ADD and y
		// DELETE.
		Set<String> modifiedPaths = CollectionUtils.intersectionSet(addedPaths, existingArchitectures);
		addedPaths.removeAll(modifiedPaths);

		for (String addedPath : addedPaths) {
			pendingChangeTypes.put(addedPath, EArchitecturePendingChangeType.ADD);
		}

		for (String modifiedPath : modifiedPaths) {
			pendingChangeTypes.put(modifiedPath, EArchitecturePendingChangeType.MODIFY);
		}

		// Every stored path not touched by any pending upload is marked NONE, so each existing
		// architecture gets a change type.
		Set<String> unchangedArchitectures = new HashSet<>(existingArchitectures);
		unchangedArchitectures.removeAll(addedPaths);
		unchangedArchitectures.removeAll(modifiedPaths);
		unchangedArchitectures.removeAll(deletedPaths);

		for (String unchangedArchitecture : unchangedArchitectures) {
			pendingChangeTypes.put(unchangedArchitecture, EArchitecturePendingChangeType.NONE);
		}

		return pendingChangeTypes;
	}

	/**
	 * Returns the {@link ArchitectureAssessmentInfo} for the architecture
	 * identified by the uniform path.
	 */
	ArchitectureAssessmentInfo getAssessmentInfo(HistoryAccessOption historyOption, String uniformPath,
			ArchitectureAssessmentIndex architectureAssessmentIndex,
			ListMap<String, String> typeFileLookupMap, PairList<String, List<TrackedFinding>> findingsByPath,
			boolean detailedInfo, ILogger logger) throws StorageException {

		// A missing assessment yields the shared EMPTY_ASSESSMENT constant, so callers never
		// receive null from this method.
		ArchitectureAssessmentInfo architectureAssessment = architectureAssessmentIndex.getValue(uniformPath);
		if (architectureAssessment == null) {
			return EMPTY_ASSESSMENT;
		}
		// Enrichment changes the returned assessment object in place and runs only when detailed
		// info is requested.
		if (detailedInfo) {
			ArchitectureDefinition architecture = getArchitectureDefinition(uniformPath, historyOption);
			if (architecture != null) {
				// If the definition file is missing or cannot be parsed, the stored assessment is
				// returned without enrichment.
				addInformationToAssessment(architectureAssessment, architecture, typeFileLookupMap, historyOption,
						findingsByPath, logger);
			}
		}
		return architectureAssessment;
	}

	/**
	 * Add information stored in index or used in constructing the
	 * {@link ArchitectureAssessmentIndex} to
	 * {@link ArchitectureAssessmentInfo}.
	 */
	abstract void addInformationToAssessment(ArchitectureAssessmentInfo architectureAssessment,
											 ArchitectureDefinition architecture,
											 ListMap<String, String> typeFileLookupMap,
											 HistoryAccessOption historyOption,
											 PairList<String, List<TrackedFinding>> findingsByPath,
											 ILogger logger);

	/**
	 * Retrieves the architecture definition described by the given uniform
	 * path.
	 */
	private ArchitectureDefinition getArchitectureDefinition(String uniformPath, HistoryAccessOption historyOption)
			throws StorageException {
		// The definition text is read from the "content" index at the requested history point.
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", historyOption);
		TokenElementInfo element = contentIndex.getValue(uniformPath);
		if (element == null) {
			return null;
		}

		try {
			ArchitectureDefinitionParser parser = new ArchitectureDefinitionParser(element.getUniformPath(),
					element.getText(), getLogger());
			ArchitectureDefinition architecture = parser.parse();
			return architecture;
		} catch (SolmeRioException e) {
			// Parse errors are logged rather than thrown, and the caller then gets null.
			getLogger().error("Error reading architecture from " + uniformPath + ": " + e.toString(), e);
		}

		return null;
	}

	/** Add additional information contained in {@link ArchitectureDefinition}. */
	static void addInformationToAssessment(ArchitectureAssessmentInfo architectureAssessment,
										   ArchitectureDefinition architecture,
			ITypeToFileLookup typeToFileLookup) {

		// Scope patterns are copied first; the constraints and per-component data follow.
		architectureAssessment.setIncludeScopePattern(architecture.getScopeIncludePattern());
		architectureAssessment.setExcludeScopePattern(architecture.getScopeExcludePattern());

		addConstraintsToArchitecture(architectureAssessment, architecture);

		// Only the root's subcomponents are enriched, and addInformationToComponent recurses into
		// their children; the root itself gets no code mappings or comment.
		for (ArchitectureComponentInfo componentInfo : architectureAssessment.getRoot().getSubComponents()) {
			addInformationToComponent(architecture, componentInfo);
		}

		for (DependencyPolicyInfo policyInfo : architectureAssessment.getPolicies()) {
			addInformationToPolicy(architecture, policyInfo, typeToFileLookup);
		}
	}

	/**
	 * Filter relevant architecture conformance findings and add these to the assessment.
	 */
	static void addFindingInformationToAssessment(ArchitectureAssessmentInfo architectureAssessment,
			ArchitectureDefinition architecture, ILogger logger,
			PairList<String, List<TrackedFinding>> findingsByPath) {

		// Maps each (source, target) type pair to the ids of the violation findings for it.
		ListMap<Pair<String, String>, String> findingIdsByDependency = getViolationFindingsForArchitecture(architecture,
				findingsByPath);

		for (DependencyPolicyInfo policyInfo : architectureAssessment.getPolicies()) {
			for (TypeDependencyInfo dependency : policyInfo.getDependencies()) {
				// Findings are keyed as (source, target), matching the dependency's (from, to).
				List<String> ids = findingIdsByDependency.getCollection(new Pair<>(dependency.getFrom(), dependency.getTo()));
				// Dependencies without a matching violation finding get no finding id.
				if (ids == null) {
					continue;
				}

				// More than one finding per dependency is only logged; the first id is still
				// attached.
				if (ids.size() != 1) {
					logger.warn("Found " + ids.size() + " findings for violation of dependency " + dependency
							+ " in architecture " + architecture.getName() + ". Expected exactly one.");
				}

				policyInfo.addFindingIdToDependency(dependency, ids.get(0));

			}
		}
	}

	/**
	 * Extract all Findings of type {@value #ARCHITECTURE_VIOLATION_FINDING_TYPEID} which are
	 * related to the given architecture ordered by dependency. Note the order of the
	 * returned ids is undefined, if there is more than one finding for a single dependency.
	 */
	private static ListMap<Pair<String, String>, String> getViolationFindingsForArchitecture(
			ArchitectureDefinition architecture, PairList<String, List<TrackedFinding>> findingsByPath) {

		// Findings from all paths are pooled, because they are filtered by type and partition
		// below and not by path.
		List<TrackedFinding> findings = new ArrayList<>();
		for (Pair<String, List<TrackedFinding>> pair : findingsByPath) {
			findings.addAll(pair.getSecond());
		}

		String architectureUniformPath = architecture.getName();
		// Keeps only architecture violation findings whose index partition equals the
		// architecture's name, which is used here as its uniform path.
		findings = CollectionUtils.filter(findings, finding ->
				finding.getTypeId().equals(ARCHITECTURE_VIOLATION_FINDING_TYPEID)
						&& finding.getFindingIndexPartition().equals(architectureUniformPath));

		ListMap<Pair<String, String>, String> architectureFindingsMap = new ListMap<>();

		for (TrackedFinding finding : findings) {
			// Property values are turned into strings with String.valueOf so they compare equal to
			// the string pairs used in the lookup.
			Object target = finding.getProperties().get("architecture-dependency-violation-target");
			Object source = finding.getProperties().get("architecture-dependency-violation-source");
			// A finding missing either end of the dependency cannot be matched and is skipped.
			if (target == null || source == null) {
				continue;
			}
			architectureFindingsMap.add(new Pair<>(String.valueOf(source), String.valueOf(target)), finding.getId());
		}
		return architectureFindingsMap;
	}

	/** Add all architecture constraints to the given architecture. */
	static void addConstraintsToArchitecture(ArchitectureAssessmentInfo architectureAssessment,
			ArchitectureDefinition architecture) {
		// Each constraint of the definition becomes one constraint entry holding its source and
		// target patterns.
		for (Constraint constraint : architecture.getConstraints()) {
			architectureAssessment.addConstraint(new ArchitectureConstraintInfo(constraint.getSourcePattern(),
					constraint.getTargetPattern()));
		}
	}

	/**
	 * Adds information stored in the {@link ArchitectureDefinition} to the
	 * {@link DependencyPolicyInfo}.
	 */
	private static void addInformationToPolicy(ArchitectureDefinition architecture, DependencyPolicyInfo policyInfo,
			ITypeToFileLookup typeToFileLookup) {

		// Every policy whose source and target names match the policy info's from and to adds its
		// tolerated dependencies, so several matching policies all contribute.
		for (IPolicy policy : architecture.getAllPolicies()) {
			if (policy.getTarget().getName().equals(policyInfo.getTo())
					&& policy.getSource().getName().equals(policyInfo.getFrom())) {
				for (TypeDependency typeDependency : policy.getToleratedDependencies()) {
					policyInfo.addToleratedDependency(
							ArchitectureAssessmentInfoUtils.createTypeDependencyInfo(typeDependency, typeToFileLookup));
				}
			}
		}
	}

	/**
	 * Adds information stored in the {@link ArchitectureDefinition} to the
	 * {@link ArchitectureComponentInfo}.
	 */
	static void addInformationToComponent(ArchitectureDefinition architecture, ArchitectureComponentInfo componentInfo) {
		// Components of the assessment are matched to definition components by name.
		ComponentNode component = architecture.getComponentByName(componentInfo.name);

		componentInfo.setCodeMappings(convertCodeMappings(component.getCodeMappings()));
		componentInfo.setComment(component.getDescription());

		// Recurses depth-first so that every nested component is enriched.
		for (ArchitectureComponentInfo subInfo : componentInfo.getSubComponents()) {
			addInformationToComponent(architecture, subInfo);
		}
	}

	/** Convert code mapping pairs to be serialized */
	private static List<String[]> convertCodeMappings(List<ICodeMapping> codeMappings) {
		List<String[]> stringCodeMappings = new ArrayList<>();
		for (ICodeMapping mapping : codeMappings) {
			// Each mapping becomes a two-element array of its type name and its regex, a form that
			// can be serialized.
			String[] mappingString = new String[] { mapping.getType().toString(), mapping.getRegex() };
			stringCodeMappings.add(mappingString);
		}
		return stringCodeMappings;
	}

}
