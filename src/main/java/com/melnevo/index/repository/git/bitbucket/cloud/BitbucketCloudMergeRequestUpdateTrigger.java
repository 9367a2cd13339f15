/*
 * Wires the generic merge request update flow to Bitbucket Cloud. It builds a client helper for
 * the given repository from the installation and token indexes in global storage, and it creates a
 * fresh annotation trigger for each request.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class BitbucketCloudMergeRequestUpdateTrigger extends MergeRequestUpdateTriggerBase<BitbucketCloudMergeRequestProvider, BitbucketCloudPullRequest> {

	@Override
	protected BitbucketCloudMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, String repositoryName) throws StorageException {
		// Unlike the synchronizer, the helper is built explicitly here; the project storage system
		// is not used.
		BitbucketCloudClientHelper clientHelper = new BitbucketCloudClientHelper(repositoryName,
				globalStorageSystem.openGlobalIndex(BitbucketCloudInstallationIndex.class),
				globalStorageSystem.openGlobalIndex(AccessTokenIndex.class));
		return new BitbucketCloudMergeRequestProvider(clientHelper);
	}

	@Override
	protected MergeRequestAnnotationTriggerBase<BitbucketCloudPullRequest> createMergeRequestAnnotationTrigger() {
		// Each call gets a new trigger, so the report and annotation fields that trigger keeps are
		// never shared between calls.
		return new BitbucketCloudMergeRequestAnnotationTrigger();
	}
}
