/*
 * Provides the generic merge request synchronization step with Bitbucket Cloud data. One client
 * helper, created with the empty constructor and marked as a step parameter object, backs both the
 * provider and the repository name.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;

import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;

/**
 * Updates any new merge request information from Bitbucket Cloud.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class BitbucketCloudMergeRequestSynchronizer extends MergeRequestSynchronizerBase<BitbucketCloudMergeRequestProvider> {

    /**
     * Helper that communicates with Bitbucket Cloud.
     */
    @StepParameterObject
    private final BitbucketCloudClientHelper clientHelper = new BitbucketCloudClientHelper();

    @Override
    protected BitbucketCloudMergeRequestProvider createMergeRequestProvider() {
        // Each call makes a new provider, but all of them share the same helper instance.
        return new BitbucketCloudMergeRequestProvider(clientHelper);
    }

    @Override
    protected String getRepositoryName() {
        // Delegates to the helper, so the name matches the one the provider uses for merge request
        // identifiers.
        return clientHelper.getRepositoryName();
    }
}
