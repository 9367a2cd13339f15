/*
 * Finds, for a merge request, the architecture components whose spec item mapping resolves to spec
 * items and whose matched types were changed by the merge request, and builds one
 * ArchitectureComponentSpecItemDelta per such component. The constructor opens every index it
 * reads, most of them at the source head through the given history access option. The public
 * computeArchitectureComponentSpecItemDelta first collects the changed code files of the merge
 * request once. It then loads the architecture definitions at the source head and annotates each
 * one before its components are checked against that shared churn list. Components without a
 * mapping, without resolved spec items or without any changed matched type yield no delta.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.assessment.ArchitectureAnnotator;
import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.incremental.ArchitectureAnalysisUtils;
import com.melnevo.index.architecture.incremental.ArchitectureComponentDependencyIndex;
import com.melnevo.index.architecture.incremental.ArchitectureMappingIndex;
import com.melnevo.index.architecture.incremental.ArchitectureTypeDependenciesIndex;
import com.melnevo.index.architecture.incremental.DependencyValueClass;
import com.melnevo.index.architecture.incremental.TypeComponentMapping;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.findings.calculation.AffectedFilesUtils;
import org.solmerio.engine.service.shared.data.TokenElementChurnWithOriginInfo;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.merge_request.MergeBaseInfo;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class is responsible for calculating the current {@link ArchitectureComponentSpecItemDelta} for every component in
 * every available {@link ArchitectureDefinition}
 */
public class ArchitectureComponentSpecItemMapper {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Opened without a history access option; it is only used to find the commits of the merge
	 * request relative to the merge base.
	 */
	private final RepositoryLogIndex repositoryLogIndex;
	private final ProjectStorageSystem projectStorageSystem;
	/**
	 * Read at the source head together with the assessment index so that the architecture
	 * definitions reflect the merge request's source state.
	 */
	private final TokenElementIndex tokenElementIndexAtSourceHead;
	private final ArchitectureAssessmentIndex architectureAssessmentIndexAtSourceHead;
	private final SpecItemIndex specItemIndex;

	/**
	 * Turns a component's spec item mapping string into spec item ids, using the spec item history
	 * index and the given connector branch name.
	 */
	private final SpecItemMappingToIdsEvaluator specItemMappingToIdsEvaluator;
	private final MergeBaseInfo mergeBaseInfo;
	private final ArchitectureTypeDependenciesIndex architectureTypeDependenciesIndex;
	private final ArchitectureComponentDependencyIndex architectureComponentDependencyIndex;
	private final ArchitectureMappingIndex architectureMappingIndex;

	public ArchitectureComponentSpecItemMapper(HistoryAccessOption historyAccessOptionAtSourceHead,
											   ProjectStorageSystem projectStorageSystem,
											   GlobalStorageSystem globalStorageSystem,
											   MergeBaseInfo mergeBaseInfo, String requirementsManagementConnectorBranchName)
			throws StorageException {
		this.repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		this.projectStorageSystem = projectStorageSystem;
		this.specItemIndex = projectStorageSystem.openProjectIndex(SpecItemIndex.class, historyAccessOptionAtSourceHead);
		// The token element index is opened under the name "content" at the source head and is
		// passed on when the architecture definitions are loaded.
		this.tokenElementIndexAtSourceHead = projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content"
				, historyAccessOptionAtSourceHead);
		this.architectureAssessmentIndexAtSourceHead = projectStorageSystem.openProjectIndex(ArchitectureAssessmentIndex.class, historyAccessOptionAtSourceHead);
		this.specItemMappingToIdsEvaluator =
				new SpecItemMappingToIdsEvaluator(projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class, null), globalStorageSystem, projectStorageSystem, null, requirementsManagementConnectorBranchName);
		this.architectureTypeDependenciesIndex = projectStorageSystem.openProjectIndex(ArchitectureTypeDependenciesIndex.class, historyAccessOptionAtSourceHead);
		this.architectureComponentDependencyIndex =
				projectStorageSystem.openProjectIndex(ArchitectureComponentDependencyIndex.class, historyAccessOptionAtSourceHead);
		this.architectureMappingIndex = projectStorageSystem.openProjectIndex(ArchitectureMappingIndex.class, historyAccessOptionAtSourceHead);
		this.mergeBaseInfo = mergeBaseInfo;
	}

	/**
	 * Returns a list of {@link ArchitectureComponentSpecItemDelta} corresponding to every single one of individual {@link ComponentNode}s
	 * affected by the provided merge request.
	 */
	public List<ArchitectureComponentSpecItemDelta> computeArchitectureComponentSpecItemDelta() throws StorageException {
		List<ArchitectureComponentSpecItemDelta> architectureComponentSpecItemDeltas = new ArrayList<>();
		// The churn is computed once and shared by every component of every architecture, so the
		// repository log is only walked a single time per call.
		List<TokenElementChurnWithOriginInfo> churnInfos = determineChurnInfos();

		for (ArchitectureDefinition architectureDefinition : getArchitectureDefinitions()) {
			// Annotation runs before the components of this definition are read; if it fails or no
			// mapping is stored, the components are still processed.
			annotateArchitecture(architectureDefinition);
			for (ComponentNode componentNode : architectureDefinition.getAllComponents()) {
				Optional<ArchitectureComponentSpecItemDelta> optionalArchitectureComponentSpecItemDelta =
						computeArchitectureComponentSpecItemDelta(architectureDefinition, componentNode, churnInfos);
				// Components for which the private overload returns empty are left out, so the
				// result only holds affected components and may be empty.
				optionalArchitectureComponentSpecItemDelta.ifPresent(architectureComponentSpecItemDeltas::add);
			}
		}

		return architectureComponentSpecItemDeltas;
	}

	/**
	 * Gives empty in four cases: a null or empty mapping string, no matched types, a mapping that
	 * resolves to no ids, or no churn path equal to a matched type. Only if all checks pass are
	 * the spec items loaded, so the index is not queried for unaffected components.
	 */
	private Optional<ArchitectureComponentSpecItemDelta> computeArchitectureComponentSpecItemDelta(ArchitectureDefinition architectureDefinition,
																								   ComponentNode componentNode,
																								   List<TokenElementChurnWithOriginInfo> churnInfos) throws StorageException {
		String specItemMapping = componentNode.getSpecItemMapping();
		Set<String> componentMatchedTypes = componentNode.getMatchedTypes();
		if (StringUtils.isEmpty(specItemMapping) || componentMatchedTypes.isEmpty()) {
			return Optional.empty();
		} else {
			List<MelnevoIssueId> componentMatchedSpecItemIds =
					specItemMappingToIdsEvaluator.evaluateMapping(componentNode.getName(), componentNode.getSpecItemMapping());
			if (componentMatchedSpecItemIds.isEmpty()) {
				return Optional.empty();
			} else {
				List<String> uniformPaths = new ArrayList<>();
				Set<EElementHistoryChangeType> repositoryChangeTypes = new HashSet<>();
				// Fills the two collections passed in: the changed paths of this component and the
				// distinct kinds of change seen on them.
				matchComponentToMergeRequestChurn(componentMatchedTypes, churnInfos, uniformPaths,
						repositoryChangeTypes);
				// An empty path list means the merge request did not touch any type of this
				// component, so no delta is reported even though spec items are mapped.
				if (uniformPaths.isEmpty()) {
					return Optional.empty();
				}

				List<SpecItem> componentMatchedSpecItems = specItemIndex.getIssues(componentMatchedSpecItemIds);
				// The delta holds both the number of loaded spec items and the requested ids as a
				// set, in which duplicate ids from the mapping collapse into one.
				return Optional.of(new ArchitectureComponentSpecItemDelta(architectureDefinition.getName(),
						componentNode.getName(), uniformPaths,
						repositoryChangeTypes, specItemMapping, determineTypeInfos(componentMatchedSpecItems),
						componentMatchedSpecItems.size(), new HashSet<>(componentMatchedSpecItemIds)));
			}
		}
	}

	private static Set<MelnevoIssueTypeInfo> determineTypeInfos(List<SpecItem> componentMatchedSpecItems) {
		// Collects into a set, so spec items sharing a type info contribute it once.
		return componentMatchedSpecItems.stream().map(SpecItem::getTypeInfo).collect(Collectors.toSet());
	}

	/**
	 * Compares each churn entry's uniform path with the matched types by exact string equality.
	 * For matched types {a/B.java} and churn entries for a/B.java and c/D.java, only a/B.java is
	 * added and only its change type is recorded. Paths are appended in churn order and kept once
	 * per matching entry, while change types collapse in the set.
	 */
	private static void matchComponentToMergeRequestChurn(Set<String> componentMatchedTypes,
														  List<TokenElementChurnWithOriginInfo> churnInfos,
														  List<String> uniformPaths,
														  Set<EElementHistoryChangeType> repositoryChangeTypes) {
		for (TokenElementChurnWithOriginInfo churnInfo : churnInfos) {
			if (componentMatchedTypes.contains(churnInfo.getUniformPath())) {
				uniformPaths.add(churnInfo.getUniformPath());
				repositoryChangeTypes.add(churnInfo.getChangeType());
			}
		}
	}

	private void annotateArchitecture(ArchitectureDefinition architecture) throws StorageException {
		SetMap<String, String> dependencies = new SetMap<>();
		if (!architecture.isFileBased()) {
			Map<String, ListMap<String, ElementLocation>> dependencies1 =
					architectureTypeDependenciesIndex.getDependencyLocations();
			for (var entry : dependencies1.entrySet()) {
				dependencies.addAll(entry.getKey(), entry.getValue().getKeys());
			}
		}

		// Component dependencies and the type mapping are both looked up by the architecture's
		// name.
		List<DependencyValueClass> dtos =
				architectureComponentDependencyIndex.getDependencies(architecture.getName());

		TypeComponentMapping mapping = architectureMappingIndex.getMapping(architecture.getName());

		// Without a stored type mapping the architecture cannot be assessed, so it is returned
		// unannotated.
		if (mapping == null) {
			return;
		}

		// The stored dependency objects are converted against this architecture before the
		// annotator gets them.
		List<Dependency> deps = ArchitectureAnalysisUtils.convertDependencyObjects(architecture, dtos);
		ArchitectureAnnotator architectureAnnotator = new ArchitectureAnnotator(architecture, mapping, deps);
		// assess runs before annotateArchitectureWithResult, so the annotation is written from the
		// assessment result.
		architectureAnnotator.assess();
		try {
			architectureAnnotator.annotateArchitectureWithResult();
		} catch (SolmeRioException ex) {
			// The failure is logged and not rethrown, so the delta computation continues with this
			// architecture as it is.
			LOGGER.error("Annotating architecture {} failed.", architecture.getName(), ex);
		}
	}

	private List<TokenElementChurnWithOriginInfo> determineChurnInfos() throws StorageException {
		// Determines the commits of the merge request from the repository log and the merge base
		// information, then the code files those commits changed.
		List<CommitDescriptor> relevantCommits =
				MergeRequestUtils.determineRelevantCommitsInMergeRequest(repositoryLogIndex,
						mergeBaseInfo);

		return AffectedFilesUtils.getAffectedCodeFiles(projectStorageSystem, relevantCommits);
	}

	private List<ArchitectureDefinition> getArchitectureDefinitions() throws StorageException {
		PairList<String, ArchitectureAssessmentInfo> allArchitecturePathsAtSourceHead =
				architectureAssessmentIndexAtSourceHead.getAllAssessments();
		return ArchitectureAssessmentInfoUtils.getArchitectureDefinitions(allArchitecturePathsAtSourceHead.getFirstList(), tokenElementIndexAtSourceHead);
	}
}
