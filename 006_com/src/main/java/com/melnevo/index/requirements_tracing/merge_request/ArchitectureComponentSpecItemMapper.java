/*
 * Finds which architecture components a merge request touches and which spec items are mapped to
 * those components. The constructor opens the repository log indices and a set of indices read at
 * the source head. computeArchitectureComponentSpecItemDelta gathers the merge request's churn
 * entries once and loads every architecture definition. It annotates each architecture, then
 * checks each component's matched-type strings against the churned uniform paths. A delta is
 * produced only for components that have a non-empty mapping, at least one matched type, at least
 * one evaluated spec item id and at least one churned path.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.architecture.assessment.ArchitectureAnnotator;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.ProjectModuleIndex;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.dependencies.TypeLookupEnvironmentFactory;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

public class ArchitectureComponentSpecItemMapper {

	private static final Logger LOGGER = LogManager.getLogger();

	private final RepositoryLogIndex repositoryLogIndex;
	private final RepositoryLogFileIndex repositoryLogFileIndex;

	/**
	 * Token element index named "content", read at the source head; getArchitectureDefinitions
	 * reads the architecture definition files through it.
	 */
	private final TokenElementIndex tokenElementIndexAtSourceHead;
	private final ArchitectureAssessmentIndex architectureAssessmentIndexAtSourceHead;

	private final TypeIndex typeIndexAtSourceHead;
	private final ProjectModuleIndex projectModuleIndexAtSourceHead;
	private final TypeDependencyIndex typeDependencyIndexAtSourceHead;
	private final SpecItemIndex specItemIndex;

	/**
	 * Turns a component's spec item mapping string into issue ids; it is built over the spec item
	 * history index, which is opened without a history option.
	 */
	private final SpecItemMappingToIdsEvaluator specItemMappingToIdsEvaluator;

	/**
	 * Identifies the merge request range whose repository log entries are read in
	 * determineChurnInfos.
	 */
	private final MergeBaseInfo mergeBaseInfo;

	public ArchitectureComponentSpecItemMapper(
			HistoryAccessOption historyAccessOptionAtSourceHead,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
			MergeBaseInfo mergeBaseInfo) throws StorageException {

		// Both repository log indices get a null history option, while the type, module,
		// dependency, spec item, token element and assessment indices are read at the source head;
		// any failing open throws StorageException.
		this.repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		this.repositoryLogFileIndex = projectStorageSystem.openProjectIndex(RepositoryLogFileIndex.class, null);

		this.typeIndexAtSourceHead = projectStorageSystem.openProjectIndex(TypeIndex.class,
				historyAccessOptionAtSourceHead);
		this.projectModuleIndexAtSourceHead = projectStorageSystem.openProjectIndex(ProjectModuleIndex.class,
				historyAccessOptionAtSourceHead);
		this.typeDependencyIndexAtSourceHead = projectStorageSystem.openProjectIndex(TypeDependencyIndex.class,
				historyAccessOptionAtSourceHead);
		this.specItemIndex = projectStorageSystem.openProjectIndex(SpecItemIndex.class,
				historyAccessOptionAtSourceHead);

		this.tokenElementIndexAtSourceHead = projectStorageSystem
				.openProjectIndex(TokenElementIndex.class, "content", historyAccessOptionAtSourceHead);
		this.architectureAssessmentIndexAtSourceHead = projectStorageSystem.openProjectIndex(
				ArchitectureAssessmentIndex.class, historyAccessOptionAtSourceHead);

		this.specItemMappingToIdsEvaluator = new SpecItemMappingToIdsEvaluator(
				projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class, null),
				globalStorageSystem, projectStorageSystem, null);

		this.mergeBaseInfo = mergeBaseInfo;
	}

	/**
	 * Returns one delta per qualifying component across all architectures, or an empty list if
	 * none qualifies.
	 */
	public List<ArchitectureComponentSpecItemDelta> computeArchitectureComponentSpecItemDelta()
			throws StorageException {
		List<ArchitectureComponentSpecItemDelta> deltas = new ArrayList<>();

		// Churn and the type lookup are each computed once and shared by every architecture and
		// component.
		List<TokenElementChurnInfo> churnInfos = determineChurnInfos();

		ListMap<String, String> typeToFilesLookup = typeIndexAtSourceHead.getTypeFileLookupMap();
		List<ArchitectureDefinition> architectureDefinitions = getArchitectureDefinitions();
		for (ArchitectureDefinition architecture : architectureDefinitions) {
			// Annotation runs before the component loop reads matched types; if it fails it is
			// only logged, and the components are still checked with whatever matched types they
			// hold.
			annotateArchitecture(architecture, typeToFilesLookup);

			for (ComponentNode component : architecture.getAllComponents()) {
				Optional<ArchitectureComponentSpecItemDelta> componentDelta = computeArchitectureComponentSpecItemDelta(architecture, component, churnInfos);
				componentDelta.ifPresent(deltas::add);
			}
		}

		return deltas;
	}

	/**
	 * Checks run from cheapest to costliest: mapping and matched types first, then mapping
	 * evaluation, then churn matching, and the spec item lookup only when a delta will actually be
	 * built.
	 */
	private Optional<ArchitectureComponentSpecItemDelta> computeArchitectureComponentSpecItemDelta(
			ArchitectureDefinition architecture, ComponentNode component, List<TokenElementChurnInfo> churnInfos)
			throws StorageException {
		String specItemMapping = component.getSpecItemMapping();

		Set<String> componentMatchedTypes = component.getMatchedTypes();

		if (StringUtils.isEmpty(specItemMapping) || componentMatchedTypes.isEmpty()) {
			return Optional.empty();
		}

		// For example, a component with a mapping and three matched types, one of which appears in
		// churn, passes every check and yields a delta with one path.
		List<MelnevoIssueId> componentMatchedSpecItemIds = specItemMappingToIdsEvaluator.evaluateMapping(
				component.getName(), component.getSpecItemMapping());
		if (componentMatchedSpecItemIds.isEmpty()) {
			return Optional.empty();
		}

		// Both collections are filled as out-parameters by matchComponentToMergeRequestChurn.
		List<String> uniformPaths = new ArrayList<>();
		Set<ERepositoryChangeType> repositoryChangeTypes = new HashSet<>();
		matchComponentToMergeRequestChurn(componentMatchedTypes, churnInfos, uniformPaths, repositoryChangeTypes);
		if (uniformPaths.isEmpty()) {
			return Optional.empty();
		}
		// The count passed on is the number of items the index returned, while the ids are copied
		// into a HashSet, so duplicate ids collapse there.
		List<SpecItem> componentMatchedSpecItems = specItemIndex.getIssues(componentMatchedSpecItemIds);
		return Optional.of(new ArchitectureComponentSpecItemDelta(architecture.getName(), component.getName(),
				uniformPaths, repositoryChangeTypes, specItemMapping, determineTypeInfos(componentMatchedSpecItems),
				componentMatchedSpecItems.size(), new HashSet<>(componentMatchedSpecItemIds)));
	}

	/**
	 * Collecting into a set keeps each type info once, even when many items share it.
	 */
	private static Set<MelnevoIssueTypeInfo> determineTypeInfos(List<SpecItem> componentMatchedSpecItems) {
		return componentMatchedSpecItems.stream().map(SpecItem::getTypeInfo).collect(Collectors.toSet());
	}

	/**
	 * Adds a path for every matching churn entry, so two entries for the same path put it in the
	 * list twice but add each change type to the set only once.
	 */
	private static void matchComponentToMergeRequestChurn(Set<String> componentMatchedTypes,
			List<TokenElementChurnInfo> churnInfos, List<String> uniformPaths,
			Set<ERepositoryChangeType> repositoryChangeTypes) {
		for (TokenElementChurnInfo churnInfo : churnInfos) {
			if (componentMatchedTypes.contains(churnInfo.getUniformPath())) {
				uniformPaths.add(churnInfo.getUniformPath());
				repositoryChangeTypes.add(churnInfo.getChangeType());
			}
		}
	}

	/**
	 * Builds the scope from type dependencies and a type lookup environment, then annotates. A
	 * SolmeRioException is logged and swallowed so one broken architecture does not stop the
	 * others, but a StorageException propagates.
	 */
	private void annotateArchitecture(ArchitectureDefinition architecture, ListMap<String, String> typeToFilesLookup)
			throws StorageException {
		ArchitectureAnnotator architectureAnnotator = new ArchitectureAnnotator(architecture,
				ArchitectureAssessmentInfoUtils.getScope(
						architecture, typeToFilesLookup,
						typeDependencyIndexAtSourceHead,
						new TypeLookupEnvironmentFactory(typeIndexAtSourceHead,
								projectModuleIndexAtSourceHead)));

		try {
			architectureAnnotator.annotateArchitectureWithResult(typeToFilesLookup);
		} catch (SolmeRioException ex) {
			LOGGER.error("Annotating architecture " + architecture.getName() + " failed.", ex);
		}
	}

	/**
	 * Reads the log file entries inside the merge request range and drops external upload entries
	 * before returning them as churn.
	 */
	private List<TokenElementChurnInfo> determineChurnInfos() throws StorageException {
		List<RepositoryLogFileEntry> logFileEntries = MergeRequestUtils
				.determineRepositoryLogFileEntriesInMergeRequest(
						repositoryLogIndex, repositoryLogFileIndex,
						mergeBaseInfo);
		return MergeRequestUtils.filterExternalUploadLogFileEntries(logFileEntries);
	}

	/**
	 * Only the paths, the first list of the assessment entries, are used; the definitions
	 * themselves are read through the token element index.
	 */
	private List<ArchitectureDefinition> getArchitectureDefinitions() throws StorageException {
		PairList<String, ArchitectureAssessmentInfo> allArchitecturePathsAtSourceHead = architectureAssessmentIndexAtSourceHead
				.getAllEntries();
		return ArchitectureAssessmentInfoUtils
				.getArchitectureDefinitions(allArchitecturePathsAtSourceHead.getFirstList(),
						tokenElementIndexAtSourceHead);
	}

}
