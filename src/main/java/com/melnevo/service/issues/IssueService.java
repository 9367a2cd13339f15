/*
 * Answers read requests for the current project's bug tracker issues. It checks read permission,
 * opens the project's issue index and branches on the request target. A non-empty target returns
 * that single issue with its assignee and author resolved to users. An empty target returns one of
 * three things: the number of issue keys, the full issue objects sorted and paged by the inherited
 * getIssuesByIdAndSorted, or the plain key list.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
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
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Web service to access the bug tracker issues for the current "project".
 */
@ASolmeRioService(id = "issues", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Provides access to Bug tracker issues.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "UserResolvedMelnevoIssue|List<String>", description = "Returns the issue with the ID provided after the slash. If no issue ID is provided, returns the list of all available issue IDs.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = IssueService.COUNT_PARAMETER, description = "If no ID is provided and this parameter is set to true, the overall number of issues in the project is returned instead of the list of issues"),
		@ASolmeRioServiceParameterDoc(name = IssueService.DETAIL_PARAMETER, description = "If no ID is provided and this parameter is set to true, the overall number of issues in the project is returned instead of the list of issues") })
public class IssueService extends IssueServiceBase {

	/** The count parameter. */
	public static final String COUNT_PARAMETER = "count";

	/** The detail parameter. */
	public static final String DETAIL_PARAMETER = "detailed";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {

		// The permission check runs before any index is opened or read.
		getPermissions().checkReadCurrentProject();

		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);

		String issueId = query.getTarget();
		if (!StringUtils.isEmpty(issueId)) {
			MelnevoIssue issue = issueIndex.getValue(issueId);
			// An unknown id gives null, which is serialized as-is rather than wrapped or reported
			// as an error.
			if (issue != null) {
				// A new alias lookup is built from the global storage system for each single-issue
				// request.
				issue = new UserResolvedMelnevoIssue(issue, UserAliasLookup.createInstance(getGlobalStorageSystem()));
			}
			return serializeObjectToHttp(issue, query);
		}

		List<String> allKeys = issueIndex.getAllKeys();
		// The count flag is tested first, so a request with both count=true and detailed=true gets
		// only the number.
		if (query.getBooleanParameter(COUNT_PARAMETER)) {
			return serializeObjectToHttp(allKeys.size(), query);
		}

		if (query.getBooleanParameter(DETAIL_PARAMETER)) {
			// On GET this pages with start and max (max defaults to 100); for example, 250 keys
			// with start=200 return issues 200 to 249. Unlike the single-issue branch, these
			// issues are not wrapped with resolved users.
			return serializeObjectToHttp(getIssuesByIdAndSorted(query, allKeys), query);
		}

		return serializeObjectToHttp(allKeys, query);
	}

}
