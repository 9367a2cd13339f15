/*
 * Turns an index's last-change timestamp into an ETag fragment. Subclasses choose which index to
 * open in openIndex and can build the history view it needs with determineHistoryOption. That
 * helper reads the "t" query parameter when it is given and otherwise falls back to the head of
 * the default branch. The fragment is the timestamp as decimal text, so any recorded change to the
 * index yields a new ETag.
 */
package org.solmerio.engine.service.api.cache.etag.contributor;

import javax.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/**
 * An {@link IETagContributor}, which uses {@link LastChangeTrackingValueIndexBase#getLastChangeTimestamp()} to determine
 * whether the resource has changed.
 */
public abstract class IndexLastChangeContributor implements IETagContributor {

	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, ISolmeRioServiceInfo serviceInfo)
			throws Exception {
		// The subclass decides which index, and which history view of it, this fragment reflects.
		LastChangeTrackingValueIndexBase<?> changeTrackingValueIndexBase = openIndex(serviceInfo, requestContext);
		// An index with no recorded change yields the fragment "-1". A timestamp of 1700 yields
		// "1700".
		return String.valueOf(changeTrackingValueIndexBase.getLastChangeTimestamp().orElse(-1L));
	}

	/**
	 * Opens the index to use for determining the last change.
	 */
	protected abstract LastChangeTrackingValueIndexBase<?> openIndex(ISolmeRioServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws Exception;

	/**
	 * Determines the history access option from the "t" query parameter, or the head of the default branch if it is
	 * absent.
	 */
	protected static HistoryAccessOption determineHistoryOption(ISolmeRioServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws StorageException {
		// Only the first value of "t" is used; further "t" parameters are ignored.
		String timestamp = requestContext.getUriInfo().getQueryParameters().getFirst("t");
		if (timestamp != null) {
			// A given commit string is parsed and resolved to a commit, and the index is then read
			// at that commit.
			return IndexUtils.createReadHistoryAccessOption(parseCommit(serviceInfo, timestamp));
		}
		return readDefaultBranchHead(serviceInfo);
	}

	private static CommitDescriptor parseCommit(ISolmeRioServiceInfo serviceInfo, String commitString)
			throws StorageException {
		// Instead of an opened index, a lambda that opens the project's CommitDescriptorIndex is
		// handed to the parser.
		return UnresolvedCommitDescriptorUtils
				.parseAndResolveCommit(commitString,
						() -> serviceInfo.getProjectStorageSystem()
								.openProjectIndex(CommitDescriptorIndex.class, null));
	}

	private static HistoryAccessOption readDefaultBranchHead(ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		// The default branch name comes from the project storage system.
		String defaultBranchName = ApiBase.getDefaultBranchName(serviceInfo.getProjectStorageSystem());
		// A project without a default branch name is read at its unbranched head.
		if (defaultBranchName != null) {
			return HistoryAccessOption.readHead(defaultBranchName);
		}
		return HistoryAccessOption.readHeadUnbranched();
	}
}
