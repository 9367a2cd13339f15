/*
 * For a commit range and uniform path supplied by the base class, builds the repository churn. It
 * selects the relevant commits, loads their log entries and resolves authors to users. It then
 * filters the entries by the query and privacy settings, sorts them, attaches parent-commit data
 * and pairs them with the finding churn counts of the same commits. The static worker reads no
 * instance state and gets storage, permissions and user as parameters; processQuery passes in the
 * current service context. The result is a RepositoryChurn, whose fields carry explicit JSON
 * property names.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.service.commits.RepositoryLogFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.AIncludeSolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for obtaining the repository churn for a time range.
 */
@ASolmeRioService(id = "repository-churn", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Service for obtaining the repository churn for a time range.")
@ASolmeRioServiceMethodDoc(returnValue = "RepositoryChurn", method = EHttpMethod.GET, description = "Returns a {@link RepositoryChurn} object for the given time range and uniform path. ")
@AIncludeSolmeRioServiceParameterDocs(classWithParameters = RepositoryLogFilter.class)
public class RepositoryChurnService extends DeltaAnalysisServiceBase {

	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor startCommit,
								  CommitDescriptor endCommit, HistoryAccessOption historyAccessOption)
			throws StorageException, BadRequestException {
		// Commit selection for the range and path is left to the base class; the history option is
		// not passed further.
		List<CommitDescriptor> relevantCommits = getRelevantCommits(startCommit, endCommit, uniformPath);
		return getRepositoryLogEntriesForCommits(query, relevantCommits, getPermissions(), getUser(),
				getProjectStorageSystem(), getGlobalStorageSystem());
	}

	/**
	 * Calculates the repository churn for the given commits
	 */
	public static RepositoryChurn getRepositoryLogEntriesForCommits(HttpQuery query, List<CommitDescriptor> relevantCommits, ServicePermissions permissions, User user,
																	SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, BadRequestException {
		// All indices in this method are opened with a null history option.
		RepositoryLogIndex repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		CommitAlertIndex commitAlertIndex = projectStorageSystem.openProjectIndex(CommitAlertIndex.class, null);
		FindingChurnCountIndex findingChurnCountIndex =
				projectStorageSystem.openProjectIndex(FindingChurnCountIndex.class, null);

		// One alias lookup serves both user resolution and the filter, so both map aliases to
		// users the same way.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);

		List<RepositoryLogEntry> logEntries = repositoryLogIndex.getEntries(relevantCommits);
		List<UserResolvedRepositoryLogEntry> userResolvedLogEntries = UserResolveUtils.resolveRepositoryLogEntryUsers(logEntries,
				userAliasLookup);

		// The filter..
		RepositoryLogFilter filter = new RepositoryLogFilter(findingChurnCountIndex, commitAlertIndex,
				userAliasLookup);

		// .. extracts parameters from the query...
		filter.setFilteringOptions(query);

		// .. and the privacy related filtering info.
		filter.setPrivacyRelatedFilteringInfo(true, globalStorageSystem, permissions, user);

		// Then, filter our list of commits
		List<UserResolvedRepositoryLogEntry> result = filter.filter(userResolvedLogEntries);

		// Sort result.
		Collections.sort(result);

		// Taken after sorting, so this list lines up entry by entry with result;
		// addParentCommitInformation relies on that order when it pairs the two.
		List<CommitDescriptor> commits =
				CollectionUtils.map(result, CommitAssociatedObjectBase::getCommit);

		// Updates the entries in result in place with parented descriptors. The commits list
		// itself keeps the plain descriptors used for the churn lookup below.
		addParentCommitInformation(projectStorageSystem, result, commits);

		// Churn counts are fetched only for commits that passed the filter, so filtered-out
		// commits add nothing to the result.
		List<FindingChurnCount> findingChurnCounts = findingChurnCountIndex.getEntries(commits);
		return new RepositoryChurn(result, findingChurnCounts);
	}

	/**
	 * Adds information about the parent commit of every commit.
	 */
	private static void addParentCommitInformation(SchemaAwareStorageSystem storageSystem, List<UserResolvedRepositoryLogEntry> commits,
												   List<CommitDescriptor> commitDescriptors) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = storageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		// The parented descriptors are requested in the same order as the entries' commits.
		List<ParentedCommitDescriptor> parentedCommitDescriptors = commitDescriptorIndex.getCommits(commitDescriptors);

		// Pairs the two lists element by element, setting each log entry's commit to the parented
		// descriptor at the same position.
		CollectionUtils.forEach(commits, parentedCommitDescriptors, CommitAssociatedObjectBase::setCommit);
	}

	/**
	 * Wrapper around a list of log entries and the finding churn counts of
	 * the corresponding commits.
	 */
	public static class RepositoryChurn {

		/**
		 * Logs of the corresponding commits.
		 */
		@JsonProperty("logEntries")
		public final ArrayList<UserResolvedRepositoryLogEntry> logEntries;

		/**
		 * Finding churn counts of the corresponding commits.
		 */
		@JsonProperty("findingChurns")
		public final ArrayList<FindingChurnCount> findingChurns;

		/**
		 * Constructor.
		 */
		public RepositoryChurn(Collection<UserResolvedRepositoryLogEntry> logEntries, List<FindingChurnCount> findingChurns) {
			// Both inputs are copied into new ArrayLists, so later changes to the caller's
			// collections do not reach the serialized object, and the fields keep their declared
			// ArrayList type.
			this.logEntries = new ArrayList<>(logEntries);
			this.findingChurns = new ArrayList<>(findingChurns);
		}
	}
}
