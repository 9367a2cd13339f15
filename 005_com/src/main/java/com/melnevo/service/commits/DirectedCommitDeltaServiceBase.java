package com.melnevo.service.commits;

import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeBaseResolver;

import java.util.Optional;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service Base for commit services that compute deltas between two commits.
 * Supply sourceCommit and targetCommit as http parameters.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = DirectedCommitDeltaServiceBase.PARAMETER_SOURCE, description = "The source commit descriptor (can be <branch>:HEAD)", methods = {
				EHttpMethod.GET }),
		@ASolmeRioServiceParameterDoc(name = DirectedCommitDeltaServiceBase.PARAMETER_TARGET, description = "The target commit descriptor (can be <branch>:HEAD)", methods = {
				EHttpMethod.GET }),
		@ASolmeRioServiceParameterDoc(name = DirectedCommitDeltaServiceBase.PARAMETER_CACHED_MERGE_BASE_INFO_KEY, description = "Optional key of a precomputed merge-base info object. "
				+ "Such keys are returned by the \"merge-request-parent-info\" service. "
				+ "If the key is not specified or no value is stored for the given key, a new merge-base info will be computed.", methods = {
						EHttpMethod.GET }, required = false) })
public abstract class DirectedCommitDeltaServiceBase extends SolmeRioServiceBase {

	/** Parameter name for the sourceCommit */
	public static final String PARAMETER_SOURCE = "source";
	/** Parameter name for the targetCommit */
	public static final String PARAMETER_TARGET = "target";
	/**
	 * Parameter name for the key of an entry in the {@link MergeBaseCacheIndex}.
	 */
	public static final String PARAMETER_CACHED_MERGE_BASE_INFO_KEY = "merge-base-cache-key";

	/** The source commit */
	protected CommitDescriptor sourceCommit = null;

	/** The target commit */
	protected CommitDescriptor targetCommit = null;

	/**
	 * Key to optionally retrieve a {@link MergeBaseInfo} from
	 * {@link MergeBaseCacheIndex}.
	 */
	private Optional<String> cacheKey;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// These fields are instance state, so one instance must not serve concurrent requests.
		sourceCommit = parseCommit(query.getStringParameter(PARAMETER_SOURCE));
		targetCommit = parseCommit(query.getStringParameter(PARAMETER_TARGET));
		// A missing key parameter yields an empty Optional, which makes getMergeBaseInfo compute a
		// fresh result.
		cacheKey = Optional.ofNullable(query.getStringParameter(PARAMETER_CACHED_MERGE_BASE_INFO_KEY));
		return processCommitDelta(query, sourceCommit, targetCommit);
	}

	/**
	 * @param query        The HttpQuery received in the process(query) method.
	 * @param source       The source commit in the delta.
	 * @param targetCommit The target commit in the delta.
	 */
	protected abstract HttpResult processCommitDelta(HttpQuery query, CommitDescriptor source,
			CommitDescriptor targetCommit) throws StorageException, ServiceException;

	/**
	 * Convenience method to get the merge base info with the given {@link #cacheKey}
	 * or the current source and target commits.
	 */
	protected MergeBaseInfo getMergeBaseInfo() throws StorageException, BadRequestException {
		// A key given but not found in the cache falls through to computing a new info rather than
		// failing.
		if (cacheKey.isPresent()) {
			Optional<MergeBaseInfo> mergeBaseInfo = openProjectIndex(MergeBaseCacheIndex.class, null)
					.getValue(cacheKey.get());
			if (mergeBaseInfo.isPresent()) {
				return mergeBaseInfo.get();
			}
		}
		// Requires process to have run first, since it relies on sourceCommit, targetCommit and
		// cacheKey being set.
		return computeNewMergeBaseInfo();
	}
    
	/**
	 * Computes a new merge base info for {@link #sourceCommit} and
	 * {@link #targetCommit}.
	 */
	private MergeBaseInfo computeNewMergeBaseInfo() throws StorageException, BadRequestException {
		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		Optional<MergeBaseInfo> resolvedMergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit,
				targetCommit, commitIndex);
		// No common ancestor is reported as a bad request, not an internal error.
		if (!resolvedMergeParentInfo.isPresent()) {
			throw new BadRequestException("Could not find a common ancestor commit for " + sourceCommit + " and "
					+ targetCommit + ". Maybe the analyzed history is too short?");
		}
		return resolvedMergeParentInfo.get();
	}

}
