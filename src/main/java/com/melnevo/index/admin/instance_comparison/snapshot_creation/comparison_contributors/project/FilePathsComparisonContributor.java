/*
 * Builds a per-project map from file path to a hash of that file's text, labelled File Contents,
 * so two instances can be compared file by file. The storage path reads every entry of the
 * project's content index. The legacy path first lists the project's files on a server, then
 * fetches each file's content separately. Both paths hash through hashContent, so equal text
 * yields equal values on either side.
 */
package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link ProjectComparisonContributorBase} implementation that compares paths
 * of files in the project repository.
 */
public class FilePathsComparisonContributor extends ProjectComparisonContributorBase {

	/** Constructor. */
	public FilePathsComparisonContributor(IStorageSystemProvider rootStorageSystemProvider, String projectId,
			String projectAlias, long endTimestamp) {
		super(rootStorageSystemProvider, endTimestamp, projectId, projectAlias);
	}

	@Override
	public FilePathsComparisonContribution createComparisonInput() throws StorageException {
		// The history option pins the read to the default branch at endTimestamp, so later commits
		// do not appear in the snapshot.
		TokenElementIndex contentIndex = getProjectStorageSystem().openProjectIndex(TokenElementIndex.class, "content",
				getHistoryAccessOption());
		PairList<String, TokenElementInfo> contentEntries = contentIndex.getAllEntries();

		return new FilePathsComparisonContribution("File Contents", projectAlias, hashEntries(contentEntries));
	}

	@Override
	public FilePathsComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		// One request fetches the file list, then one more request is made per file, so the number
		// of service calls grows with the number of files.
		List<String> allFilePaths = ServiceClientUtils.simpleGetCall("project-files", List.class, getProjectId(),
				serverDetails);
		Map<String, String> contentHashes = new HashMap<>();
		for (String uniformPath : allFilePaths) {
			BasicTokenElementInfo content = ServiceClientUtils.uniformPathGetCall("content",
					BasicTokenElementInfo.class, uniformPath, getProjectId(), serverDetails);
			contentHashes.put(uniformPath, hashContent(content));
		}
		return new FilePathsComparisonContribution("File Contents", projectAlias, contentHashes);
	}

	private static Map<String, String> hashEntries(PairList<String, TokenElementInfo> contentEntries) {
		// Each path is kept and its token info is replaced by the hash before the map is built.
		return contentEntries.mapSecond(FilePathsComparisonContributor::hashContent).toMap();
	}

	private static String hashContent(BasicTokenElementInfo tokenInfo) {
		// Only the text enters the hash, encoded as UTF-8 into a 128-bit murmur3 value rendered as
		// hex. Files with identical text therefore match even if other token info fields differ.
		return Hashing.murmur3_128().newHasher().putString(tokenInfo.getText(), Charsets.UTF_8).hash().toString();
	}
}
