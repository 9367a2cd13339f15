/*
 * Declares the cache contract for finding lists keyed by a resource together with a branch name,
 * with operations to store, read, remove single findings and invalidate entries, plus registration
 * of IFindingsListener instances that receive updates and invalidations.
 */
package com.melnevo.ide.commons.findings.services;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;

import java.util.List;

/**
 * Service responsible for caching findings for a given set of resources.
 */
public interface IFindingsCacheService extends IPluginService {

	/**
	 * Replaces whatever was stored for this resource and branch with the given list.
	 */
	void updateFindings(String baseBranch, ResourceReference resource, List<Finding> findings);

	ImmutableList<Finding> getFindings(String baseBranch, ResourceReference resource);

	void removeFinding(String branch, ResourceReference resource, Finding finding);

	void invalidateAll();

	void invalidate(ResourceReference viewResource, String branchName);

	void addFindingsListener(IFindingsListener listener);

	void removeFindingsListener(IFindingsListener listener);
}
