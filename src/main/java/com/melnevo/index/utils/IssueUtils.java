package com.melnevo.index.utils;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.IssueQueryIndex;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssue.MelnevoIssueId;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.shared.data.User;

/**
 * Provides utility methods regarding MelneVo issues
 */
public class IssueUtils {
	/** Determines all child issues of the given issue recursively. */
	public static List<MelnevoIssueId> determineChildIssues(MelnevoIssueId issueId,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		return determineChildIssues(issueId, projectStorageSystem, globalStorageSystem, true);
	}

	/**
	 * Determines the child issues of the given issue by querying for issues with it as parent. If recursive, the
	 * children of the children are included as well.
	 */
	public static List<MelnevoIssueId> determineChildIssues(MelnevoIssueId issueId,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, boolean recursive)
			throws StorageException {

		List<MelnevoIssueId> childrenIssueIds;

		try {
			IssueHistoryIndex issueHistoryIndex = projectStorageSystem
					.openProjectIndex(IssueHistoryIndex.class, null);

			// A placeholder user with empty fields is used only for the query context.
			User user = new User("", "", "", "", "");
			// Finds direct children only: issues whose parent field equals this issue's external
			// id from the same connector.
			childrenIssueIds = QueryableEntityUtils.runIssueQueryNow((IKeyedObjectIndex) issueHistoryIndex,
					String.format("%s='%s' and connector='%s'", "parent", issueId.getExternalId(),
							issueId.getConnectorId()),
					MelnevoIssueId::fromInternalId,
					QueryableEntityUtils.QueryPreprocessorContext.of(projectStorageSystem, globalStorageSystem, user, IssueQueryIndex.class));
		} catch (QueryParsingException | QueryCompilationException e) {
			throw new InternalServerErrorException("Failed fetching issue hierarchy.", e);
		}

		if (!recursive) {
			return childrenIssueIds;
		}

		List<MelnevoIssueId> children = new ArrayList<>();
		for (MelnevoIssueId childIssueId : childrenIssueIds) {
			children.add(childIssueId);
			// Depth first: each child comes right before its own descendants. A cycle in parent
			// links would recurse until the stack overflows.
			children.addAll(determineChildIssues(childIssueId, projectStorageSystem, globalStorageSystem, recursive));
		}

		return children;
	}

	/**
	 * Returns a single issue for the given ID string.
	 * <p>
	 * The method can be used when only the IDs of the targeted issue are known, but the internal ID is not expected to
	 * be among them.
	 */
	public static <T> Optional<MelnevoIssue> getSingleIssueForId(IssueIndexBase<MelnevoIssue> index, String internalOrExternalId, boolean internalIdExpected)
			throws StorageException, WebApplicationException {
		// Zero matches gives an empty Optional; more than one throws a 409 Conflict.
		List<MelnevoIssue> issues = index.getIssuesForInternalOrExternalId(internalOrExternalId, internalIdExpected);
		return getSingleIssueOrThrowException(internalOrExternalId, issues);
	}

	/**
	 * Returns the issue from the history index for the given ID string.
	 * <p>
	 * The method can be used when only the IDs of the targeted issue are known, but the internal ID is not expected to
	 * be among them.
	 */
	public static <T extends MelnevoIssue> Optional<MelnevoIssue> getSingleIssueHistoryForId(
			KeyedObjectIndexBase<T> historyIndex, IssueIndexBase<T> issueIndex, String internalOrExternalId,
			boolean internalIdExpected) throws StorageException, WebApplicationException {
		List<MelnevoIssueId> possibleIds = issueIndex.getPossibleIds(internalOrExternalId, internalIdExpected);
		List<MelnevoIssue> issues = new ArrayList<>(possibleIds.size());
		for (MelnevoIssueId possibleId : possibleIds) {
			// Ids with no entry in the history index are skipped, so only ids that exist count
			// toward the conflict check.
			T issue = historyIndex.getById(possibleId.getInternalId());
			if (issue != null) {
				issues.add(issue);
			}
		}
		return getSingleIssueOrThrowException(internalOrExternalId, issues);
	}

	private static <T extends MelnevoIssue> Optional<MelnevoIssue> getSingleIssueOrThrowException(String internalOrExternalId,
			List<MelnevoIssue> issues) {
		if (issues.isEmpty()) {
			return Optional.empty();
		}
		// An id that matches issues from more than one connector is ambiguous, so it is reported
		// instead of picking one.
		if (issues.size() > 1) {
			throw multipleIssuesForExternalIdException(internalOrExternalId, issues);
		} else {
			return Optional.of(issues.get(0));
		}
	}

	private static WebApplicationException multipleIssuesForExternalIdException(String externalId,
			Iterable<? extends MelnevoIssue> foundIssues) {
		// The message lists the connector of each match so the caller can use a more exact id.
		return new WebApplicationException(String.format(
				"There exist multiple issues from different connectors (%s) with ID '%s'",
				StreamSupport.stream(foundIssues.spliterator(), false).map(MelnevoIssue::getId)
						.map(MelnevoIssueId::getConnectorId).collect(Collectors.joining(", ")),
				externalId), Response.Status.CONFLICT);
	}

	/** Determines the first and last commit associated with the given issue. Throws if the issue does not exist. */
	public static Optional<FirstLastCommit> determineFirstAndLastCommitForIssue(IMelnevoServiceInfo serviceInfo, MelnevoIssueId issueId) throws StorageException {
		IssueIndex issueIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(IssueIndex.class, null);
		MelnevoIssue issue = issueIndex.getIssue(issueId);
		// Checks that the issue exists first, so an unknown id gives 404 and not an empty
		// Optional.
		if (issue == null) {
			throw new NotFoundException("No such issue: " + issueId);
		}

		RepositoryCommitIssueMappingIndex commitMappingIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		return commitMappingIndex.getFirstAndLastCommitForIssue(issueId);
	}
}
