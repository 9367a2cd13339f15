/*
 * Maps a batch of commits to their issues in one request, with the commit strings taken from the
 * query by a shared helper and parsed into descriptors. The mapping index returns one issue ID
 * list per commit, which may be null. All distinct IDs are fetched from the IssueIndex in a single
 * call, their user references resolved through a UserAliasLookup, and put into an ID-to-issue map.
 * createResult then rebuilds one issue list per commit, in the same order as the input commits.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.service.commits.CommitAssociationIndexQueryServiceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;

/** A service fetching all issues of multiple commits at once */
@ASolmeRioService(id = "issue-by-repository-commit/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the issues associated with the given commits.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<List<UserResolvedMelnevoIssue>>", description = "The issues associated with the commits in string format separated by comma after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "List<List<UserResolvedMelnevoIssue>>", description = "The issues associated with the commits from the request body. The body must contain a json list of commits as strings.") })
public class IssueByRepositoryCommitService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Only GET, PUT and POST pass this check.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.PUT, EHttpMethod.POST);
		RepositoryCommitIssueMappingIndex commitIssueMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);

		List<CommitDescriptor> commits = parseCommits(CommitAssociationIndexQueryServiceBase.getCommitStringsFromQuery(query));
		// The outer list has one entry per commit, in commit order; a null entry is kept through
		// to the result.
		List<List<String>> issueIds = commitIssueMappingIndex.getIssuesForCommits(commits);
		// Joining into a set removes duplicates, so an issue linked to several commits is fetched
		// once.
		Set<String> allIssueIds = extractAllIssueIds(issueIds);

		Map<String, MelnevoIssue> issueLookup = new HashMap<String, MelnevoIssue>();
		// The set is copied into a list so that position i of the request can be paired with
		// position i of the returned issues.
		List<String> allIssuesIdsList = new ArrayList<>(allIssueIds);

		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		List<MelnevoIssue> issueList = UserResolvedMelnevoIssue
				.resolveUsers(issueIndex.getValues(allIssuesIdsList), userAliasLookup);

		// The pairing is positional and bounded by issueList.size(), so it relies on the returned
		// list following the ID list one for one.
		for (int i = 0; i < issueList.size(); i++) {
			issueLookup.put(allIssuesIdsList.get(i), issueList.get(i));
		}

		return serializeObjectToHttp(createResult(issueIds, issueLookup), query);
	}

	// Keeps the outer order and null entries, and drops IDs with no issue in the lookup. Example:
	// issueIds [[A, B], null] with only A found gives [[A], null].
	private static List<List<MelnevoIssue>> createResult(List<List<String>> issueIds,
			Map<String, MelnevoIssue> issueLookup) {
		List<List<MelnevoIssue>> result = new ArrayList<>();
		for (List<String> issueIdList : issueIds) {
			if (issueIdList != null) {
				List<MelnevoIssue> issues = issueIdList.stream().map(issueLookup::get).filter(Objects::nonNull)
						.collect(Collectors.toList());
				result.add(issues);
			} else {
				result.add(null);
			}
		}

		return result;
	}

	// Null lists are skipped; an empty input gives an empty set.
	private static Set<String> extractAllIssueIds(List<List<String>> issueIds) {
		Set<String> allIssueIds = new HashSet<>();
		for (List<String> issueIdList : issueIds) {
			if (issueIdList != null) {
				allIssueIds.addAll(issueIdList);
			}
		}
		return allIssueIds;
	}

}
