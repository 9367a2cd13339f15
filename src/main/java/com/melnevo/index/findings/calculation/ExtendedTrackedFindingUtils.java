/*
 * Turns tracked findings into view-model findings that carry the type name, the tasks that
 * reference them grouped by task status, and user-resolved blacklist info. fromFindingDelta does
 * this for all three lists of a delta in one go. It loads type descriptions only for the code
 * scopes and type ids those findings use, and it builds the blacklist info and the task map once
 * so all three lists share them. buildLookup instead preloads descriptions for every configured
 * code scope into an ExtendedFindingLookup that can enhance many lists. Every path ends in
 * enhanceFindings.
 */
package com.melnevo.index.findings.calculation;

import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import com.melnevo.index.blacklisting.EFindingBlacklistUpdateType;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.UserResolvedFindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import org.solmerio.engine.service.user.UserAliasLookup;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Helper for {@link ExtendedTrackedFinding}s
 */
public class ExtendedTrackedFindingUtils {

	/** Transforms a {@link FindingDelta} into a {@link ExtendedFindingDelta} */
	public static ExtendedFindingDelta fromFindingDelta(FindingDelta findingDelta,
														FindingsCalculationInfo calculationInfo,
														IFindingsRetriever findingsRetriever, CommitDescriptor... commits)
			throws StorageException {
		TaskIndex taskIndex = calculationInfo.projectStorageSystem().openProjectIndex(TaskIndex.class, null);
		FindingsSchemaIndex findingsSchemaIndex = calculationInfo.projectStorageSystem()
				.openProjectIndex(FindingsSchemaIndex.class, null);
		// Blacklist info is gathered from the latest commit on each given commit's branch, not
		// from the commits themselves; with no commits the map stays empty and every finding gets
		// null blacklist info.
		Map<String, @NonNull FindingBlacklistInfo> blacklistInfo = getBlacklistInfosForBranches(findingsRetriever, findingDelta.getAllFindings(), commits);
		CodeScopeAware<Set<String>> findingTypeIds = getCodeScopeAwareTypeIds(findingDelta.getAllFindings());
		// The descriptions cover exactly the scope and type pairs of the delta's findings, which
		// is what enhanceFindings needs to resolve every type name.
		CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription = findingsSchemaIndex
				.getFindingTypeDescriptions(findingTypeIds);

		// The task map is built from every task in the project once and reused for the added,
		// changed-code and removed lists.
		SetMap<String, Task> taskReferencesByFinding = getTaskReferencesByFinding(taskIndex);

		// The alias lookup resolves the users recorded in blacklist entries when they are turned
		// into user-resolved info.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(calculationInfo.indexLayer().openGlobalStorageSystem());

		List<ExtendedTrackedFinding> addedFindings = enhanceFindings(
				findingDelta.getAddedFindings(),
				typeIdToTypeDescription,
				taskReferencesByFinding,
				blacklistInfo,
				userAliasLookup);
		List<ExtendedTrackedFinding> findingsInChangedCode = enhanceFindings(
				findingDelta.getFindingsInChangedCode(),
				typeIdToTypeDescription,
				taskReferencesByFinding,
				blacklistInfo,
				userAliasLookup);
		List<ExtendedTrackedFinding> removedFindings = enhanceFindings(
				findingDelta.getRemovedFindings(),
				typeIdToTypeDescription,
				taskReferencesByFinding,
				blacklistInfo,
				userAliasLookup);
		return new ExtendedFindingDelta(addedFindings, findingsInChangedCode, removedFindings);
	}

	/**
	 * Groups type ids by code scope, e.g. findings (A,t1), (A,t2), (B,t1) give {A: {t1, t2}, B:
	 * {t1}}, so each scope is queried only for its own types.
	 */
	private static CodeScopeAware<Set<String>> getCodeScopeAwareTypeIds(Collection<TrackedFinding> findings) {
		return CodeScopeAware.fromMap(findings.stream()
				.collect(Collectors.groupingBy(TrackedFinding::getCodeScopeName,
						Collectors.mapping(IndexFinding::getTypeId, Collectors.toSet()))));
	}

	private static @NonNull Map<String, @NonNull FindingBlacklistInfo> getBlacklistInfosForBranches(IFindingsRetriever findingsRetriever, Set<TrackedFinding> findings,
																								   CommitDescriptor... commits)
			throws StorageException {
		Map<String, @NonNull FindingBlacklistInfo> blacklistInfo = new HashMap<>();
		for (CommitDescriptor commit : commits) {
			// putAll lets a later branch overwrite an earlier one's entry for the same finding id,
			// so with commits on two branches the last branch wins.
			blacklistInfo.putAll(findingsRetriever.getFlaggedFindings(findings, CommitDescriptor.latestOnBranch(commit.getBranchName())));
		}
		return blacklistInfo;
	}

	/**
	 * Transform from {@link TrackedFinding}s to a final view model
	 * representation, {@link ExtendedTrackedFinding}s with type names and
	 * tasks.
	 */
	public static @NonNull List<ExtendedTrackedFinding> fromTrackedFindings(List<TrackedFinding> allFindings,
			FindingsCalculationInfo calculationInfo, Map<String, FindingBlacklistInfo> findingBlacklistInfoMap) throws StorageException {
		FindingsSchemaIndex findingsSchemaIndex = calculationInfo.projectStorageSystem()
				.openProjectIndex(FindingsSchemaIndex.class, null);
		CodeScopeAware<Set<String>> findingTypeIds = getCodeScopeAwareTypeIds(allFindings);
		CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription = findingsSchemaIndex
				.getFindingTypeDescriptions(findingTypeIds);
		// Each call builds a fresh lookup, reloading all tasks and the alias lookup; callers
		// enhancing several lists can use buildLookup(FCI) once instead.
		return buildLookup(calculationInfo, typeIdToTypeDescription).enhance(allFindings, findingBlacklistInfoMap);
	}

	/**
	 * Returns a reusable lookup for extended finding enhancement. This lookup
	 * must only be called with TrackedFindings retrieved on the same code scope
	 * set (more percisely: with the same code scopes as given in
	 * buildLookup(FCI) else the FindingsSchemaIndex query in this method will
	 * fail.
	 */
	public static ExtendedFindingLookup buildLookup(FindingsCalculationInfo calculationInfo)
			throws StorageException {
		ProjectStorageSystem projectStorageSystem = calculationInfo.projectStorageSystem();
		// The configured code scopes bound which findings the resulting lookup can enhance.
		SequencedSet<CodeScopeName> codeScopes = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem)
				.getCodeScopeNames();


		// Loads every type description of every configured scope, so the lookup works for any
		// finding from those scopes without knowing the findings in advance.
		CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription = projectStorageSystem
				.openProjectIndex(FindingsSchemaIndex.class, null).getAllFindingTypeDescriptions(codeScopes);
		return buildLookup(calculationInfo, typeIdToTypeDescription);
	}

	private static ExtendedFindingLookup buildLookup(FindingsCalculationInfo calculationInfo,
			CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription)
			throws StorageException {

		// Shared by both lookup-building paths, so task references and alias resolution are
		// fetched the same way whichever way the descriptions were obtained.
		TaskIndex taskIndex = calculationInfo.projectStorageSystem().openProjectIndex(TaskIndex.class, null);

		SetMap<String, Task> taskReferencesByFinding = getTaskReferencesByFinding(taskIndex);
		return new ExtendedFindingLookup(typeIdToTypeDescription, taskReferencesByFinding, UserAliasLookup.createInstance(calculationInfo.indexLayer().openGlobalStorageSystem()));
	}

	/** Reusable lookup data for enhancing exqtended tracked findings */
	public static final class ExtendedFindingLookup {

		/**
		 * Per code scope, maps type id to its description; enhance looks up each finding's scope
		 * first, then its type id.
		 */
		private final CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription;
		/**
		 * Maps a finding id to every task that lists it.
		 */
		private final SetMap<String, Task> taskReferencesByFinding;

		private final UserAliasLookup userAliasLookup;

		private ExtendedFindingLookup(
				CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription,
				SetMap<String, Task> taskReferencesByFinding, UserAliasLookup userAliasLookup) {
			this.typeIdToTypeDescription = typeIdToTypeDescription;
			this.taskReferencesByFinding = taskReferencesByFinding;
			this.userAliasLookup = userAliasLookup;
		}

		/**
		 * Enhances the given list of findings with information from this
		 * lookup.
		 */
		public List<ExtendedTrackedFinding> enhance(List<TrackedFinding> findings,
												   Map<String, FindingBlacklistInfo> flaggingInfo) {
			// Only the flagging info varies per call; descriptions, tasks and aliases stay fixed
			// from construction.
			return enhanceFindings(findings, typeIdToTypeDescription, taskReferencesByFinding, flaggingInfo,
					userAliasLookup);
		}

		public CodeScopeAware<Map<String, FindingTypeDescription>> getTypeIdToTypeDescription() {
			return typeIdToTypeDescription;
		}

	}

	/**
	 * Enhances the given list of {@link TrackedFinding}s to contain the
	 * referenced {@link Task}s and the type name of the {@link FindingTypeDescription}
	 */
	private static @NonNull List<ExtendedTrackedFinding> enhanceFindings(List<TrackedFinding> allFindings,
			CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription,
			SetMap<String, Task> taskReferencesByFinding, Map<String, FindingBlacklistInfo> findingBlacklistInfoMap, UserAliasLookup userAliasLookup) {

		// Every blacklist entry is converted up front, tagged as an ADD update and resolved
		// against the alias lookup, including entries whose finding is not in this list.
		Map<String, UserResolvedFindingBlacklistInfo> userResolvedFindingBlacklistInfoMap = findingBlacklistInfoMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
				entry -> new UserResolvedFindingBlacklistInfo(entry.getValue(), EFindingBlacklistUpdateType.ADD, userAliasLookup)));


		return CollectionUtils.map(allFindings, finding -> {
			// The descriptions must hold every finding's type id under its code scope, otherwise
			// no type name can be read for it.
			FindingTypeDescription findingTypeDescription = typeIdToTypeDescription.getValue(finding.getCodeScopeName())
					.get(finding.getTypeId());
			String typeName = findingTypeDescription.getName();

			// A finding that no task references gets an empty set and so an empty status grouping.
			Set<Task> tasks = taskReferencesByFinding.getCollectionOrElse(finding.getId(), Set.of());
			ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> tasksByStatus = groupByStatus(tasks);

			// Null when the finding has no entry in the blacklist map.
			UserResolvedFindingBlacklistInfo blacklistInfo = userResolvedFindingBlacklistInfoMap.get(finding.getId());

			return new ExtendedTrackedFinding(finding, typeName, tasksByStatus, blacklistInfo);
		});
	}

	/**
	 * A task that references several findings is added under each of their ids, so one task may
	 * appear in many sets.
	 */
	private static @NonNull SetMap<String, Task> getTaskReferencesByFinding(TaskIndex taskIndex) throws StorageException {
		List<Task> allTasks = taskIndex.getAllTasks();
		SetMap<String, Task> taskReferencesByFinding = new SetMap<>();
		for (Task task : allTasks) {
			for (String findingId : task.getFindingIds()) {
				taskReferencesByFinding.add(findingId, task);
			}
		}
		return taskReferencesByFinding;
	}

	private static ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> groupByStatus(Set<Task> tasks) {
		ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> resultingTasks = new ListMap<>();
		// Each task becomes a SimpleTask holding only id and subject, filed under its status;
		// tasks sharing a status are listed in the set's iteration order.
		CollectionUtils.map(tasks, task -> resultingTasks.add(task.getStatus(),
				new ExtendedTrackedFinding.SimpleTask(task.getId(), task.getSubject())));
		return resultingTasks;
	}

}
