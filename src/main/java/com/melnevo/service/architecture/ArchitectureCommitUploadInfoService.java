package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;

import java.util.ArrayList;
import java.util.List;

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
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Service, which returns architecture upload info for a commit or for all commits of a project.
 */
@ASolmeRioService(id = "architecture-commit-upload-info", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for returning the architecture upload info for with corresponding commit or project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the architecture upload info for a project"
		+ " or the commit in the query target.", returnValue = "A list of Java type ArchitectureCommitUploadInfo for a project or an object of "
		+ "Java type ArchitectureCommitUploadInfo for the commit or null if no architecture commits exist yet.")
public class ArchitectureCommitUploadInfoService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		IStore uploadStore = openStoreInProject("external-architecture-uploads", ExternalArchitectureUploadIndex.class);

		// An empty target means the whole project is requested, so a list is returned; otherwise a
		// single object, or null, for the given commit.
		if (!query.getTarget().isEmpty()) {
			// The target commit is artificial: it need not match an upload commit exactly and only
			// supplies the branch and timestamp to look up.
			CommitDescriptor commit = parseCommit(query.getTarget());
			return serializeObjectToHttp(extractArchitectureUploadInfo(uploadStore, commit), query);
		} else {
			return serializeObjectToHttp(extractArchitectureUploadInfoList(uploadStore), query);
		}
	}

	/**
	 * Extracts architecture upload info with CommitDescriptor information for an artificial commit. The returned upload
	 * reflects the latest upload before or at the artificial commit timestamp on the artificial commit's branch. Returns
	 * null if there is no latest upload.
	 */
	private static ArchitectureCommitUploadInfo extractArchitectureUploadInfo(IStore uploadStore,
																			  CommitDescriptor artificialCommit) throws StorageException {
		// Finds the latest upload commit on the branch whose timestamp is at or before the
		// requested one, e.g. uploads at 100 and 200 with a query at 150 select 100.
		BranchCommitInfo branchCommitInfo = BranchedStoreUtils.getNewestCommitBeforeOrAt(artificialCommit.getBranchName(),
				artificialCommit.getTimestamp(), uploadStore);
		// No upload on or before that point yields null, which is serialized as the response.
		if (branchCommitInfo == null) {
			return null;
		}
		return extractArchitectureCommitUploadInfo(uploadStore, branchCommitInfo.getCommitName());
	}

	/** Returns the architecture upload infos of all commits in the upload store. */
	private static List<ArchitectureCommitUploadInfo> extractArchitectureUploadInfoList(IStore uploadStore)
			throws StorageException {

		List<ArchitectureCommitUploadInfo> architectureUploadInfoList = new ArrayList<>();

		List<byte[]> commitKeyList = BranchedStoreUtils.getCommitKeys(uploadStore);
		// One entry is produced per commit key in the store, across all branches, in the order
		// getCommitKeys returns them.
		for (byte[] commitKey : commitKeyList) {
			architectureUploadInfoList.add(extractArchitectureCommitUploadInfo(uploadStore, BranchedStoreUtils.extractCommitNameFromCommitKey(commitKey)));
		}

		return architectureUploadInfoList;
	}

	/**
	 * @return The architecture upload info together with the commit descriptor for a commit in byte representation.
	 */
	private static ArchitectureCommitUploadInfo extractArchitectureCommitUploadInfo(IStore uploadStore,
																					byte[] commitName) throws StorageException {
		// The branch and timestamp are recovered from the stored commit name rather than the
		// query, so the descriptor returned always identifies the actual upload commit.
		Pair<String, Long> branchAndTimestamp = BranchedStoreUtils.parseCommitName(commitName);
		// Reading through a commit view exposes the upload index state as of that commit rather
		// than the latest state.
		IStore branchedView = new BranchCommitReadingStore(uploadStore,
				commitName);
		ArchitectureUploadInfo commitInfo = new ExternalArchitectureUploadIndex(branchedView).getCommitInfo();
		CommitDescriptor commit = new CommitDescriptor(branchAndTimestamp.getFirst(), branchAndTimestamp.getSecond());
		return new ArchitectureCommitUploadInfo(commitInfo, commit);
	}

	/**
	 * The upload info of a commit.
	 */
	@ExportToJavaScript
	public static class ArchitectureCommitUploadInfo {
		/** JSON property for the architecture upload info. */
		private static final String ARCHITECTURE_UPLOAD_INFO_PROPERTY = "architectureUploadInfo";
		/** JSON property for the commit descriptor. */
		private static final String COMMIT_PROPERTY = "commit";

		/** The architecture upload info. */
		@JsonProperty(ARCHITECTURE_UPLOAD_INFO_PROPERTY)
		public final ArchitectureUploadInfo architectureUploadInfo;

		/** The commit descriptor. */
		@JsonProperty(COMMIT_PROPERTY)
		public final CommitDescriptor commit;

		/**
		 * Collects an architecture upload info with corresponding commit descriptor.
		 */
		@JsonCreator
		public ArchitectureCommitUploadInfo(@JsonProperty(ARCHITECTURE_UPLOAD_INFO_PROPERTY) ArchitectureUploadInfo architectureUploadInfo,
											@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit) {
			// Both fields are stored as given, with no null check, so either may be null in the
			// JSON output.
			this.architectureUploadInfo = architectureUploadInfo;
			this.commit = commit;
		}
	}
}
