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

/** Base class for diff services that allow specifying a source and target commit in an ordered fashion. */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = DirectedCommitDeltaServiceBase.PARAMETER_SOURCE, description = "The source commit descriptor (can be <branch>:HEAD)", methods = {
				EHttpMethod.GET }),
		@ASolmeRioServiceParameterDoc(name = DirectedCommitDeltaServiceBase.PARAMETER_TARGET, description = "The target commit descriptor (can be <branch>:HEAD)", methods = {
				EHttpMethod.GET }),
		@ASolmeRioServiceParameterDoc(name = DirectedCommitDeltaServiceBase.PARAMETER_CACHED_MERGE_BASE_INFO_KEY, description = "Optional key of a precomputed merge-base info object. "
				+ "Such keys are returned by the \"merge-request-parent-info\" service. If the key is not specified or no"
				+ " value is stored for the given key, a new merge-base info will be computed.", methods = {
						EHttpMethod.GET }, required = false) })
public abstract class DirectedCommitDeltaServiceBase extends SolmeRioServiceBase {

	/** Source parameter identifier */
	public static final String PARAMETER_SOURCE = "source";

	/** Target parameter identifier */
	public static final String PARAMETER_TARGET = "target";

	/** Optional key for a cached value of a {@link MergeBaseInfo} */
	public static final String PARAMETER_CACHED_MERGE_BASE_INFO_KEY = "merge-base-cache-key";

	/** The source commit */
	protected CommitDescriptor sourceCommit = null;

	/** The target commit */
	protected CommitDescriptor targetCommit = null;

	/** A key of an optionally cached value of the merge base */
	private Optional<String> cacheKey;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.requireParameter(PARAMETER_SOURCE);
		query.requireParameter(PARAMETER_TARGET);

		sourceCommit = parseCommit(query.getStringParameter(PARAMETER_SOURCE));
		targetCommit = parseCommit(query.getStringParameter(PARAMETER_TARGET));
		// The key is optional. An absent parameter becomes Optional.empty, and a merge base is
		// then always computed.
		cacheKey = Optional.ofNullable(query.getStringParameter(PARAMETER_CACHED_MERGE_BASE_INFO_KEY));

		// Fields are set above before delegating, so getMergeBaseInfo works only inside
		// processCommitDelta. The fields are per-request state on the instance, so one instance
		// serving concurrent queries would mix them.
		return processCommitDelta(query, sourceCommit, targetCommit);
	}

	/** Main processing method to be implemented by subclasses */
	protected abstract HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException, ServiceException;

	/**
	 * Returns the cached merge base info if the {@link #PARAMETER_CACHED_MERGE_BASE_INFO_KEY} was set as an input
	 * parameter and a corresponding entry still exists. Otherwise, computes a new merge base info.
	 */
	protected MergeBaseInfo getMergeBaseInfo() throws StorageException, BadRequestException {
		// Before process runs, cacheKey is null, so calling this earlier throws
		// NullPointerException.
		if (cacheKey.isPresent()) {
			Optional<MergeBaseInfo> mergeBaseInfo = openProjectIndex(MergeBaseCacheIndex.class, null).getValue(cacheKey.get());
			// A key that is unknown or no longer stored falls through to a fresh computation, not
			// an error.
			if (mergeBaseInfo.isPresent()) {
				return mergeBaseInfo.get();
			}
		}

		return computeNewMergeBaseInfo();
	}

	/** Computes the merge base info for the source and target commit. */
	private MergeBaseInfo computeNewMergeBaseInfo() throws StorageException, BadRequestException {
		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		Optional<MergeBaseInfo> resolvedMergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit,
				commitIndex);
		// No common ancestor is reported as a client error (bad request), not an internal failure.
		if (!resolvedMergeParentInfo.isPresent()) {
			throw new BadRequestException("Could not find a common ancestor commit for " + sourceCommit
					+ " and " + targetCommit + ". Maybe the analyzed history is too short?");
		}

		return resolvedMergeParentInfo.get();
	}
}
