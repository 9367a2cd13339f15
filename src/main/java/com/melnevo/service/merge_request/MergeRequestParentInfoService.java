/*
 * Resolves the merge base of a proposed merge by walking the commit descriptor index. Unlike the
 * other merge-request services, it computes this itself rather than using getMergeBaseInfo. A
 * found result is stored in the merge-base cache index, and the returned storage key goes back to
 * the client. The reply is always a transport object in one of three shapes. With the
 * onlyMergeBase flag, it carries just the merge base and key. Without the flag, it also carries
 * the full parent info and key. Otherwise it carries an error message.
 */
package com.melnevo.service.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeBaseResolver;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Returns the merge-base for a potential merge. */
@ASolmeRioService(id = MergeRequestParentInfoService.SERVICE_NAME, type = ESolmeRioServiceType.WEB_UI, scopes = {
		ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "A service which returns information on the parent commits for a merge request (merge-base, source-only ancestors).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MergeRequestParentInfoTransport", description = "Returns a MergeRequestParentInfoTransport object containing the merge information or error messages.")
@ASolmeRioServiceParameterDoc(name = MergeRequestParentInfoService.ONLY_MERGE_BASE, description = "Whether only the merge-base field in the MergeRequestParentInfoTransport should be filled.", methods = {
		EHttpMethod.GET })
public class MergeRequestParentInfoService extends DirectedCommitDeltaServiceBase {

	/** The name of this service. */
	static final String SERVICE_NAME = "merge-request-parent-info";
	/** Parameter for only retrieving the merge base info without full lineage */
	static final String ONLY_MERGE_BASE = "onlyMergeBase";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit, CommitDescriptor targetCommit) throws StorageException {
		// The guard covers resolution, caching and serialization. Only BadRequestException is
		// converted into an error payload; StorageException propagates.
		try {
			// An empty Optional means no common ancestor was found in the indexed history.
			Optional<MergeBaseInfo> mergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit, openCommitDescriptorIndex());

			// Each branch below assigns this, so the null start value never reaches serialization.
			MergeRequestParentInfoTransport transportObject = null;

			// With the flag set and a result found, fullMergeParentInfo stays null in the reply.
			// The cache entry written just below still holds the complete info.
			if (query.getBooleanParameter(ONLY_MERGE_BASE) && mergeParentInfo.isPresent()) {
				// The cache write happens in both success branches. The client therefore receives
				// a key whether or not it asked for the full lineage.
				String storageKey = openProjectIndex(MergeBaseCacheIndex.class, null).insertMergeParentInfoFor(mergeParentInfo.get(), sourceCommit, targetCommit);
				transportObject = new MergeRequestParentInfoTransport(mergeParentInfo.get().mergeBase, null, null, storageKey);
			} else if (mergeParentInfo.isPresent()) {
				String storageKey = openProjectIndex(MergeBaseCacheIndex.class, null).insertMergeParentInfoFor(mergeParentInfo.get(), sourceCommit, targetCommit);
				transportObject = new MergeRequestParentInfoTransport(mergeParentInfo.get().mergeBase, mergeParentInfo.get(), null, storageKey);
			} else {
				// No common ancestor: only errorMessage is set. No cache entry is written, so the
				// storage key is null.
				transportObject = new MergeRequestParentInfoTransport(null, null, "Could not find a common ancestor commit for " + sourceCommit + " and " + targetCommit
						+ ". Maybe the analyzed history is too short?", null);
			}

			return serializeObjectToHttp(transportObject, query);
		} catch (BadRequestException e) {
			// The exception message becomes the error text and the other fields stay null. The
			// client gets the same object shape as in the no-ancestor case.
			return serializeObjectToHttp(new MergeRequestParentInfoTransport(null, null, e.getMessage(), null), query);
		}
	}

	/**
	 * Wrapper class transferred to the client, it serializes the merge base, the
	 * full merge parents info on success and an error message otherwise.
	 */
	public static class MergeRequestParentInfoTransport {

		/** The merge base commit. */
		@JsonProperty("mergeBase")
		public CommitDescriptor mergeBase;
		/** The parent info between mergeBase and source. */
		@JsonProperty("fullMergeParentInfo")
		public MergeBaseInfo fullMergeParentInfo;
		/** The cache storage key. */
		@JsonProperty("cacheStorageKey")
		public String cacheStorageKey;
		/** Error message, i.e. if the merge-base computation failed. */
		@JsonProperty("errorMessage")
		public String errorMessage;

		/** Constructor. */
		public MergeRequestParentInfoTransport(CommitDescriptor mergeBase, MergeBaseInfo fullMergeParentInfo, String errorMessage, String cacheStorageKey) {
			// The argument order differs from the field order: the error message comes third and
			// the cache key fourth. Callers pass null for any part that does not apply.
			this.mergeBase = mergeBase;
			this.fullMergeParentInfo = fullMergeParentInfo;
			this.errorMessage = errorMessage;
			this.cacheStorageKey = cacheStorageKey;
		}
	}
}
