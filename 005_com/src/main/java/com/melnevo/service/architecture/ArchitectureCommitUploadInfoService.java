/*
 * Answers a GET query whose target names a commit. It returns the architecture upload info of the
 * newest commit in the upload store on that branch at or before the target's timestamp, together
 * with a descriptor of that actual commit. process parses the target, opens the
 * "external-architecture-uploads" store of the project and passes both to
 * extractArchitectureUploadInfo. Its result, which may be null, is then serialized. The nested
 * holder class fixes the JSON property names used both when writing the response and when Jackson
 * rebuilds the object.
 */
package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A {@link SolmeRioServiceBase} implementation that returns the
 * {@link ArchitectureUploadInfo} of the commit with the given timestamp or
 * <code>null</code> if no architecture commit exists.
 *
 */
@ASolmeRioService(id = "architecture-commit-upload-info", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Service for returning the architecture upload info for with corresponding commit.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the architecture upload info for the commit "
		+ "in the query target.", returnValue = "An object of Java type ArchitectureCommitUploadInfo or null if "
				+ "no architecture commits exist yet.")
public class ArchitectureCommitUploadInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The requested commit is only an upper bound for the lookup; the commit reported back may
		// be older than this one.
		CommitDescriptor commit = parseCommit(query.getTarget());

		// The store is opened as raw branched storage rather than as an index, so the commit
		// lookup below can look at its commit history directly.
		IStore uploadStore = openStoreInProject("external-architecture-uploads",
				ExternalArchitectureUploadIndex.class);

		return serializeObjectToHttp(extractArchitectureUploadInfo(uploadStore, commit), query);
	}

	/** Returns the {@link ArchitectureUploadInfo} of the given commit. */
	private static ArchitectureCommitUploadInfo extractArchitectureUploadInfo(IStore uploadStore,
			CommitDescriptor artificialCommit) throws StorageException {
		// Finds the newest commit on the requested branch whose timestamp is at most the requested
		// one. For example, with uploads at timestamps 100 and 200 and a request for 150, the
		// commit at 100 is chosen.
		BranchCommitInfo branchCommitInfo = BranchedStoreUtils.getNewestCommitBeforeOrAt(
				artificialCommit.getBranchName(), artificialCommit.getTimestamp(), uploadStore);
		// No upload exists on this branch at or before the timestamp, so null is serialized, as
		// the service documentation states.
		if (branchCommitInfo == null) {
			return null;
		}

		byte[] commitName = branchCommitInfo.getCommitName();
		Pair<String, Long> branchAndTimestamp = BranchedStoreUtils.parseCommitName(commitName);
		// Wraps the store so that reads see its content as of the chosen commit, which makes the
		// index below return the upload info stored with that commit and not the latest one.
		IStore branchedView = new BranchCommitReadingStore(uploadStore, commitName);
		ArchitectureUploadInfo commitInfo = new ExternalArchitectureUploadIndex(branchedView).getCommitInfo();
		// The descriptor is rebuilt from the parsed commit name, so the client learns the real
		// commit of the upload rather than the timestamp it asked for.
		CommitDescriptor commit = new CommitDescriptor(branchAndTimestamp.getFirst(), branchAndTimestamp.getSecond());

		return new ArchitectureCommitUploadInfo(commitInfo, commit);
	}

	/**
	 * Simple object combining the ArchitectureUploadInfo with the commit
	 * descriptor.
	 *
	 */
	@ExportToJavaScript
	public static class ArchitectureCommitUploadInfo {

		/**
		 * JSON fields.
		 */
		private static final String ARCHITECTURE_UPLOAD_INFO_PROPERTY = "architectureUploadInfo";
		private static final String COMMIT_PROPERTY = "commit";

		/**
		 * Field and constructor parameter share these constants, so the serialized name and the
		 * name Jackson expects when reading stay the same.
		 */
		@JsonProperty(value = ARCHITECTURE_UPLOAD_INFO_PROPERTY)
		public final ArchitectureUploadInfo architectureUploadInfo;

		@JsonProperty(value = COMMIT_PROPERTY)
		public final CommitDescriptor commit;

		/**
		 * @param architectureUploadInfo
		 *            the {@link ArchitectureUploadInfo} of the corresponding
		 *            commit.
		 * @param commit
		 *            the {@link CommitDescriptor} for the upload.
		 */
		@JsonCreator
		public ArchitectureCommitUploadInfo(
				@JsonProperty(value = ARCHITECTURE_UPLOAD_INFO_PROPERTY) ArchitectureUploadInfo architectureUploadInfo,
				@JsonProperty(value = COMMIT_PROPERTY) CommitDescriptor commit) {
			this.architectureUploadInfo = architectureUploadInfo;
			this.commit = commit;
		}
	}
}
