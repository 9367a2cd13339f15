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
import java.util.Set;

import org.solmerio.engine.architecture.assessment.shared.CodeMapping;
import org.solmerio.engine.architecture.assessment.shared.Dependency;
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
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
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
 * This service computes the {@link ArchitectureAssessmentInfo} and the {@link ArchitectureOverviewInfo}.
 */
public abstract class ArchitectureAssessmentServiceBase extends SolmeRioServiceBase {

	/**
	 * A default ArchitectureAssessmentInfo used if we can't find an actual one.
	 */
	protected static final ArchitectureAssessmentInfo EMPTY_ASSESSMENT = new ArchitectureAssessmentInfo(
			new ArchitectureComponentInfo("", new Point(0, 0),
					new Dimension(0, 0), new HashMap<>(),
					EStereotype.NONE, new ArrayList<>()),
			new ArrayList<>(), true, EFindingCreationType.VIOLATIONS_ORPHANS, Collections.emptySet());
	/** Type id of architecture violation findings. */
	private static final String ARCHITECTURE_VIOLATION_FINDING_TYPEID = "Architecture Conformance/Architecture violation";

	/**
	 * Returns the architecture summaries for this project. Logs errors to the {@link ILogger} associated with this
	 * service.
	 */
	List<ArchitectureOverviewInfo> getArchitectureInfos(ArchitectureAssessmentIndex architectureAssessmentIndex,
	                                                    HistoryAccessOption historyOption) throws StorageException {
		// The key set is copied into a fresh HashSet so the union and set differences computed
		// downstream never touch the index's own collection.
		return computeArchitectureInfos(architectureAssessmentIndex, new HashSet<>(architectureAssessmentIndex.getAllKeys()), historyOption, getLogger());
	}

	/** Computes the architecture summaries. */
	private List<ArchitectureOverviewInfo> computeArchitectureInfos(ArchitectureAssessmentIndex architectureAssessmentIndex, Set<String> existingArchitectures, HistoryAccessOption historyOption,
																	ILogger logger) throws StorageException {
		// Uploads are read from the whole index of the branch, not the history window, so
		// architectures that were only uploaded and never committed still appear in the overview.
		Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> uploadsInProgress = getUploadsInProgress(getProjectStorageSystem(),
				historyOption);
		Map<String, EArchitecturePendingChangeType> pendingChangeTypes = getPendingArchitectureChangeTypes(existingArchitectures, uploadsInProgress);

		BasicTokenElementIndex basicTokenElementIndex = openProjectIndex(
				BasicTokenElementIndex.class, historyOption);

		List<ArchitectureOverviewInfo> architectureInfos = new ArrayList<>();

		// The order of this list defines the positional pairing with architectureElements below;
		// getValues is expected to return one entry per requested path, null where no element
		// exists.
		List<String> architecturePaths = new ArrayList<>(
				CollectionUtils.unionSet(existingArchitectures, uploadsInProgress.keySet()));
		List<BasicTokenElementInfo> architectureElements = basicTokenElementIndex.getValues(architecturePaths);

		// Paths come from the union of existing and uploaded architectures, so a path may have no
		// stored assessment; getAssessmentInfo then yields EMPTY_ASSESSMENT rather than null.
		for (int i = 0; i < architecturePaths.size(); ++i) {
			EArchitecturePendingChangeType changeType = pendingChangeTypes.get(architecturePaths.get(i));
			// Passing detailedInfo=false means the lookup map and findings may be null here, since
			// they are only read when extra information is added.
			ArchitectureAssessmentInfo assessment = getAssessmentInfo(historyOption, architecturePaths.get(i),
					architectureAssessmentIndex, null, null, false,
					logger);
			architectureInfos.add(createArchitectureInfo(architecturePaths.get(i),
					architectureElements.get(i), changeType, assessment));
		}
		return architectureInfos;
	}

	/**
	 * Creates the architecture info for the given architecture based on its element and assessment.
	 */
	private static ArchitectureOverviewInfo createArchitectureInfo(String uniformPath, BasicTokenElementInfo architectureElement,
																   EArchitecturePendingChangeType changeType, ArchitectureAssessmentInfo assessment) {
		int violations = 0;
		int orphans = 0;
		EFindingCreationType findingCreation = EFindingCreationType.NONE;
		long creationTimestamp = 0;
		long modificationTimestamp = 0;
		if (assessment != null)  {
			orphans = assessment.orphanCount();
			violations = assessment.violationCount();
			findingCreation = assessment.getFindingCreation();
			ArchitectureCreationModificationInfo creationModificationInfo = assessment.getCreationModificationInfo();
			if (creationModificationInfo != null) {
				creationTimestamp = creationModificationInfo.getCreationDate();
				modificationTimestamp = creationModificationInfo.getModificationDate();
			}
		}

		// A null element means the architecture exists only as an upload, not as a file in the
		// repository.
		boolean repositoryArchitecture = architectureElement != null;
		// An architecture counts as present in the repository only if its file exists and no
		// pending deletion is recorded, so a file about to be deleted is already reported as
		// absent.
		ArchitectureOverviewInfo architectureInfo = new ArchitectureOverviewInfo(
				uniformPath, changeType,
				changeType != EArchitecturePendingChangeType.DELETE && repositoryArchitecture, violations, orphans, findingCreation,
				creationTimestamp, modificationTimestamp);
		return architectureInfo;
	}

	/** @return the newest upload type per upload path for the branch of the given history option. */
	public static Map<String, EArchitectureUploadType> getUploadsInProgress(SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyOption) throws StorageException {
		ArchitectureUploadAnalysisStateIndex analysisStateIndex = projectStorageSystem.openProjectIndex(
				ArchitectureUploadAnalysisStateIndex.class, null);

		// Usually we would use the HistoryAccessOption to get the right view. But in this case we want to use
		// the whole index, because we want to know if any upload is in progress and not only if there was an
		// upload between the start and end settings of the filter.
		PairList<String, EArchitectureUploadType> analysisStateEntries = analysisStateIndex.getAllEntriesForBranch(historyOption.getBranchName());
		Map<String, CommitDescriptor> newestKeys = new HashMap<>();
		Map<String, EArchitectureUploadType> returnMap = new HashMap<>();
		for (Pair<String, EArchitectureUploadType> entry : analysisStateEntries) {
			// the keys in the index combine the upload path and the commit
			Pair<String, CommitDescriptor> key = ArchitectureUploadAnalysisStateIndex.splitKey(entry.getFirst());
			// we want to return only the newest commit for each upload path
			if (newestKeys.containsKey(key.getFirst()) && newestKeys.get(key.getFirst()).getTimestamp()
					>= key.getSecond().getTimestamp()) {
				continue;
			}
			newestKeys.put(key.getFirst(), key.getSecond());
			returnMap.put(key.getFirst(), entry.getSecond());
		}

		return returnMap;
	}

	/**
	 * Get all architectures pending changes.
	 *
	 * @param existingArchitectures All architectures that already exist in the Melnevo repository.
	 * @param uploads               Architectures pending changes.
	 */
	private static Map<String, EArchitecturePendingChangeType> getPendingArchitectureChangeTypes(
			Set<String> existingArchitectures, Map<String, EArchitectureUploadType> uploads) {
		Map<String, EArchitecturePendingChangeType> pendingChangeTypes = new HashMap<>();

		// Uploads may only be ADD or DELETE here; any other type is left out of both sets and so
		// gets no pending change of its own.
		Set<String> addedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				entry -> entry.getValue() == EArchitectureUploadType.ADD, Map.Entry::getKey));
		Set<String> deletedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				entry -> entry.getValue() == EArchitectureUploadType.DELETE, Map.Entry::getKey));

		// Deletions are written first; a path is never both added and deleted because the uploads
		// map holds one type per path.
		for (String deletedPath : deletedPaths) {
			pendingChangeTypes.put(deletedPath, EArchitecturePendingChangeType.DELETE);
		}

		// Added paths that already exist are treated as modifications of existing architectures.
		Set<String> modifiedPaths = CollectionUtils.intersectionSet(addedPaths, existingArchitectures);
		// After this, addedPaths holds only genuinely new architectures, which the unchanged
		// computation below relies on.
		addedPaths.removeAll(modifiedPaths);
		for (String addedPath : addedPaths) {
			pendingChangeTypes.put(addedPath, EArchitecturePendingChangeType.ADD);
		}
		for (String modifiedPath : modifiedPaths) {
			pendingChangeTypes.put(modifiedPath, EArchitecturePendingChangeType.MODIFY);
		}

		// Add all remaining architectures as unchanged.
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
	 * Gets the assessment info for a given architecture file if there is one. Computes additional information and adds
	 * them to the assessment info if needed. Logs errors to the {@link ILogger} associated with this service.
	 */
	ArchitectureAssessmentInfo getAssessmentInfo(HistoryAccessOption historyOption, String uniformPath,
												 ArchitectureAssessmentIndex architectureAssessmentIndex,
												 ListMap<String, String> typeFileLookupMap,
												 PairList<String, List<TrackedFinding>> findingsByPath,
												 boolean detailedInfo,
												 ILogger logger) throws StorageException {
		ArchitectureAssessmentInfo architectureAssessment = architectureAssessmentIndex.getValue(uniformPath);
		// Returns the shared static EMPTY_ASSESSMENT instance; callers must not mutate it, as that
		// would leak into every later missing assessment.
		if (architectureAssessment == null) {
			return EMPTY_ASSESSMENT;
		}

		// Parsing the definition and enriching the assessment mutates the object returned by the
		// index, so this only happens when detailed information is requested.
		if (detailedInfo) {
			ArchitectureDefinition architecture = getArchitectureDefinition(uniformPath, historyOption);
			if (architecture != null) {
				addInformationToAssessment(architectureAssessment, architecture, typeFileLookupMap, historyOption,
						findingsByPath, logger);
			}
		}
		return architectureAssessment;
	}

	/**
	 * Adds more information to the assessment from the architecture file. Logs errors to the {@link ILogger}
	 * associated with this service.
	 */
	abstract void addInformationToAssessment(ArchitectureAssessmentInfo architectureAssessment,
											 ArchitectureDefinition architecture,
											 ListMap<String, String> typeFileLookupMap,
											 HistoryAccessOption historyOption,
											 PairList<String, List<TrackedFinding>> findingsByPath,
											 ILogger logger);

	/**
	 * @return The architecture definition belonging to a given architecture file or null if the file cannot be read.
	 */
	private ArchitectureDefinition getArchitectureDefinition(String uniformPath, HistoryAccessOption historyOption)
			throws StorageException {
		TokenElementIndex contentIndex = openProjectIndex(
				TokenElementIndex.class, "content",
				historyOption);

		TokenElementInfo element = contentIndex.getValue(uniformPath);
		// A missing content element is treated like an unreadable file: null, with no error
		// logged.
		if (element == null) {
			return null;
		}

		try {
			ArchitectureDefinitionParser parser = new ArchitectureDefinitionParser(element.getUniformPath(),
					element.getText(), getLogger());
			ArchitectureDefinition architecture = parser.parse();
			return architecture;
		} catch (SolmeRioException e) {
			getLogger().error("Error reading architecture from " + uniformPath + ": " + e.toString(), e);
			return null;
		}
	}

	/**
	 * Takes the given assessment and the corresponding architecture definition and adds all the computed additional
	 * information to the assessment (taken from architecture).
	 */
	static void addInformationToAssessment(ArchitectureAssessmentInfo architectureAssessment, ArchitectureDefinition architecture,
								 ITypeToFileLookup typeToFileLookup) {
		architectureAssessment.setIncludeScopePattern(architecture.getScopeIncludePattern());
		architectureAssessment.setExcludeScopePattern(architecture.getScopeExcludePattern());

		addCreationModificationInformation(architectureAssessment, architecture);
		addConstraintsToArchitecture(architectureAssessment, architecture);

		// The root itself is not enriched, only its subcomponents and, recursively, their
		// children.
		for (ArchitectureComponentInfo componentInfo : architectureAssessment.getRoot().getSubComponents()) {
			addInformationToComponent(architecture, componentInfo);
		}

		for (DependencyPolicyInfo policyInfo : architectureAssessment.getPolicies()) {
			addInformationToPolicy(architecture, policyInfo, typeToFileLookup);
		}
	}

	/**
	 * Copies the creation and modification information from the architecture definition to the assessment.
	 */
	static void addCreationModificationInformation(ArchitectureAssessmentInfo architectureAssessment, ArchitectureDefinition architecture) {
		// Creation and modification parts are copied independently; when the assessment has no
		// info yet, the first non-null part creates it and the second then updates that same
		// object.
		if (architecture.getCreationAndModificationInfo().getCreatedBy() != null) {
			if (architectureAssessment.getCreationModificationInfo() == null) {
				architectureAssessment.setCreationModificationInfo(ArchitectureCreationModificationInfo.createCreationInfo(architecture.getCreationAndModificationInfo().getCreatedBy(),
						architecture.getCreationAndModificationInfo().getCreationDate()));
			} else {
				architectureAssessment.getCreationModificationInfo().setCreatedBy(architecture.getCreationAndModificationInfo().getCreatedBy());
				architectureAssessment.getCreationModificationInfo().setCreationDate(architecture.getCreationAndModificationInfo().getCreationDate());
			}
		}
		if (architecture.getCreationAndModificationInfo().getLastModifiedBy() != null) {
			if (architectureAssessment.getCreationModificationInfo() == null) {
				architectureAssessment.setCreationModificationInfo(ArchitectureCreationModificationInfo.createModificationInfo(architecture.getCreationAndModificationInfo().getLastModifiedBy(),
						architecture.getCreationAndModificationInfo().getModificationDate()));
			} else {
				architectureAssessment.getCreationModificationInfo().setLastModifiedBy(architecture.getCreationAndModificationInfo().getLastModifiedBy());
				architectureAssessment.getCreationModificationInfo().setModificationDate(architecture.getCreationAndModificationInfo().getModificationDate());
			}
		}
	}

	/**
	 * Adds the ids of the architecture violation findings to the corresponding dependencies of the assessment's
	 * policies.
	 */
	static void addFindingInformationToAssessment(ArchitectureAssessmentInfo architectureAssessment,
										ArchitectureDefinition architecture, ILogger logger,
										PairList<String, List<TrackedFinding>> findingsByPath) {
		ListMap<Pair<String, String>, String> findingIdsByDependency = getViolationFindingsForArchitecture(architecture, findingsByPath);

		for (DependencyPolicyInfo policyInfo : architectureAssessment.getPolicies()) {
			for (TypeDependencyInfo dependency : policyInfo.getDependencies()) {
				List<String> ids = findingIdsByDependency.getCollection(
						new Pair<>(dependency.getFrom(), dependency.getTo()));

				// Dependencies without a matching violation finding are skipped and keep no
				// finding id.
				if (ids == null) {
					continue;
				}
				// More than one finding per dependency is only warned about; the first id is still
				// attached, so the result depends on the order of findingsByPath.
				if (ids.size() != 1) {
					logger.warn("Found " + ids.size() + " findings for violation of dependency " + dependency +
							" in architecture " + architecture.getName() + ". Expected exactly one.");
				}
				policyInfo.addFindingIdToDependency(dependency, ids.get(0));
			}
		}
	}

	/**
	 * Collects the architecture violation findings of the given architecture and maps the violated dependencies
	 * (source, target) to the finding ids.
	 */
	private static ListMap<Pair<String, String>,String> getViolationFindingsForArchitecture(
			ArchitectureDefinition architecture,
			PairList<String, List<TrackedFinding>> findingsByPath) {
		List<TrackedFinding> findings = new ArrayList<>();
		for (Pair<String, List<TrackedFinding>> pair : findingsByPath) {
			findings.addAll(pair.getSecond());
		}
		String architectureUniformPath = architecture.getName();

		// Filter only for architecture violation findings in current architecture.
		findings = CollectionUtils.filter(findings, finding -> finding.getTypeId().equals(ARCHITECTURE_VIOLATION_FINDING_TYPEID) &&
				finding.getFindingIndexPartition().equals(architectureUniformPath));

		// Now create a map of Pair<source, target> -> findingId
		ListMap<Pair<String, String>,String> architectureFindingsMap = new ListMap<>();
		for (TrackedFinding finding : findings) {
			Object target = finding.getProperties().get("architecture-dependency-violation-target");
			Object source = finding.getProperties().get("architecture-dependency-violation-source");
			// Findings lacking either endpoint property cannot be keyed to a dependency and are
			// dropped silently.
			if (target != null && source != null) {
				architectureFindingsMap.add(
						new Pair<>(String.valueOf(source),
								String.valueOf(target)), finding.getId());
			}
		}

		return architectureFindingsMap;
	}

	/**
	 * Takes the given assessment and the corresponding architecture definition and adds all the constraints to the
	 * assessment (taken from architecture).
	 */
	static void addConstraintsToArchitecture(ArchitectureAssessmentInfo architectureAssessment, ArchitectureDefinition architecture) {
		for (Constraint constraint : architecture.getConstraints()) {
			architectureAssessment.addConstraint(new ArchitectureConstraintInfo(constraint.getSourcePattern(),
					constraint.getTargetPattern()));
		}
	}

	/** Adds the tolerated dependencies from the given architecture definition to the given policy information. */
	private static void addInformationToPolicy(ArchitectureDefinition architecture, DependencyPolicyInfo policyInfo,
											   ITypeToFileLookup typeToFileLookup) {
		for (Dependency policy : architecture.getAllPolicies()) {
			// A policy matches on both source and target names; tolerated dependencies of every
			// matching policy are appended, so duplicate policies add duplicate entries.
			if (policy.getTarget().getName().equals(policyInfo.getTo())
					&& policy.getSource().getName().equals(policyInfo.getFrom())) {
				for (TypeDependency typeDependency : policy.getToleratedDependencies()) {
					policyInfo.addToleratedDependency(ArchitectureAssessmentInfoUtils.createTypeDependencyInfo(typeDependency, typeToFileLookup));
				}
			}
		}
	}

	/** Takes the given component information and adds more information to it from the given architecture definition. */
	static void addInformationToComponent(ArchitectureDefinition architecture, ArchitectureComponentInfo componentInfo) {
		// Assumes every component in the assessment also exists in the definition; a name missing
		// from the definition would leave component null here.
		ComponentNode component = architecture.getComponentByName(componentInfo.name);
		componentInfo.setCodeMappings(convertCodeMappings(component.getCodeMappings()));
		componentInfo.setComment(component.getDescription());

		for (ArchitectureComponentInfo subInfo : componentInfo.getSubComponents()) {
			addInformationToComponent(architecture, subInfo);
		}
	}

	/**
	 * Converts code mappings from the architecture into a string form, so that they can be exported with the REST
	 * service.
	 */
	private static List<String[]> convertCodeMappings(List<CodeMapping> codeMappings) {
		List<String[]> stringCodeMappings = new ArrayList<>();
		for (CodeMapping mapping : codeMappings) {
			// Each mapping becomes a two-element array: the mapping type's string form at index 0
			// and its regex at index 1.
			String[] mappingString = {mapping.getType().toString(), mapping.getRegex()};
			stringCodeMappings.add(mappingString);
		}

		return stringCodeMappings;
	}
}
