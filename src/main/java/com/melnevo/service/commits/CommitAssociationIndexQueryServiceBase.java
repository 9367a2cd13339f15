/*
 * Answers a request for the index entries attached to a list of commits. process first checks read
 * permission on the current project and that the method is GET or POST. It then turns the commit
 * strings into descriptors with parseCommits, gets their entries through getResults and serializes
 * that list as the response. Subclasses choose the index in getIndex and can override getResults
 * to change how entries are fetched. getCommitStringsFromQuery is public and static, so it reads
 * the same commit-list format without a service instance.
 */
package com.melnevo.service.commits;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.base.ICommitAssociationIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for services returning the index entries for a list of commits. */
@ASolmeRioServiceDoc(description = "This service allows to retrieve a given number of entries for a list of commits.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A list of entries sorted by commit timestamp (increasing)", description = "The commits to retrieve entries for are comma seperated in the query target following the slash after the service resource."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "A list of entries sorted by commit timestamp (increasing)", description = "The commits to retrieve entries for are comma seperated in the post request content.") })
public abstract class CommitAssociationIndexQueryServiceBase<T extends CommitAssociatedObjectBase>
		extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before the query is parsed, so a caller without read rights
		// gets no index data and no parsing errors.
		getPermissions().checkReadCurrentProject();
		query.checkMethod(EHttpMethod.POST, EHttpMethod.GET);

		List<CommitDescriptor> commits = parseCommits(getCommitStringsFromQuery(query));
		return serializeObjectToHttp(getResults(commits), query);
	}

	/**
	 * Returns a list of strings that contains a list of commits from the given
	 * query.
	 */
	public static List<String> getCommitStringsFromQuery(HttpQuery query) throws ServiceException {
		String[] commitStrings;
		if (query.getMethod() == EHttpMethod.GET) {
			// For GET, the commits are taken from the query target after a trailing slash is
			// stripped; for example, "c1,c2/" becomes "c1,c2" and is split into ["c1", "c2"].
			String queryTarget = StringUtils.stripSuffix(query.getTarget(), "/");
			// An empty target returns an empty list here, because splitting "" would give one
			// empty commit string.
			if (StringUtils.isEmpty(queryTarget)) {
				return Collections.emptyList();
			}
			commitStrings = queryTarget.split(",");
		} else {
			// Only POST reaches this branch after checkMethod, and its body is parsed as an array
			// of commit strings.
			commitStrings = parseObjectFromHttp(query, String[].class);
		}
		// Arrays.asList gives a fixed-size list that is backed by the array.
		return Arrays.asList(commitStrings);
	}

	/** Get the index to query. */
	protected abstract ICommitAssociationIndex<T> getIndex() throws StorageException;


	/** Queries the index if results exist. */
	protected List<T> getResults(List<CommitDescriptor> commits) throws StorageException {
		return getIndex().getEntries(commits);
	}

}
