/*
 * Keeps the latest finding list for each resource and branch in a size-bounded Guava cache and
 * notifies registered IFindingsListener instances of each update and invalidation. Every cache
 * operation runs under the cache monitor, and listener calls happen inside it while also holding
 * the listener-set monitor, so listeners run with both locks held. removeFinding calls getFindings
 * and updateFindings from inside its own synchronized block, which works because Java monitors are
 * reentrant.
 */
package com.melnevo.ide.commons.findings.services.impl;

import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class FindingsCacheService implements IFindingsCacheService {

	/**
	 * Caps the total number of findings across all entries, not the number of entries, because the
	 * weigher counts list sizes; lists of 600 and 500 findings weigh 1100 together and exceed it,
	 * so Guava evicts entries.
	 */
	private static final int MAX_CACHED_FINDINGS = 1000;

	private final Set<IFindingsListener> findingsListeners = new HashSet<>();

	/**
	 * A concurrency level of 1 gives a single segment, so the weight limit is applied to the whole
	 * cache instead of being split between segments.
	 */
	private final Cache<VcsResourceReference, ImmutableList<Finding>> cache = CacheBuilder.newBuilder()
			.concurrencyLevel(1).weigher((VcsResourceReference k, List<Finding> l) -> l.size())
			.maximumWeight(MAX_CACHED_FINDINGS).build();

	@Override
	public void updateFindings(String baseBranch, ResourceReference resource, List<Finding> findings) {
		synchronized (cache) {
			VcsResourceReference vcsResourceReference = new VcsResourceReference(resource, baseBranch);
			cache.put(vcsResourceReference, ImmutableList.copyOf(findings));
			// Listeners receive the list as passed in, while the cache stores an immutable copy of
			// it.
			updateFindingsInListeners(resource, findings);
		}
	}

	@Override
	public ImmutableList<Finding> getFindings(String baseBranch, ResourceReference resource) {
		synchronized (cache) {
			VcsResourceReference vcsResourceReference = new VcsResourceReference(resource, baseBranch);
			// Returns null when there is no entry for this resource and branch, including after
			// eviction or invalidation.
			return cache.getIfPresent(vcsResourceReference);
		}
	}

	@Override
	public void removeFinding(String branch, ResourceReference resource, Finding finding) {
		synchronized (cache) {
			ImmutableList<Finding> findings = getFindings(branch, resource);
			if (findings == null) {
				return;
			}
			// Drops every element equal to the given finding, so duplicates are removed together.
			ImmutableList<Finding> updatedFindings = findings.stream().filter(Predicates.not(finding::equals))
					.collect(ImmutableList.toImmutableList());
			// Nothing matched, so the cache is left as is and listeners are not notified.
			if (findings.size() == updatedFindings.size()) {
				return;
			}
			updateFindings(branch, resource, updatedFindings);
		}
	}

	@Override
	public void invalidateAll() {
		synchronized (cache) {
			// Keys are copied first, since the cache view is empty after invalidation
			Set<VcsResourceReference> invalidatedReferences = new HashSet<>(cache.asMap().keySet());
			cache.invalidateAll();
			for (VcsResourceReference resourceReference : invalidatedReferences) {
				// A key without a branch is reported to listeners with a null branch name.
				notifyListeners(l -> l.onInvalidateFindings(resourceReference.getResource(),
						resourceReference.getBranch().orElse(null)));
			}
		}

	}

	@Override
	public void invalidate(ResourceReference resource, String branchName) {
		synchronized (cache) {
			VcsResourceReference vcsResourceReference = new VcsResourceReference(resource, branchName);
			cache.invalidate(vcsResourceReference);
			// Listeners are notified even when no entry existed for this key.
			notifyListeners(l -> l.onInvalidateFindings(resource, branchName));
		}
	}

	@Override
	public void addFindingsListener(IFindingsListener listener) {
		synchronized (findingsListeners) {
			findingsListeners.add(listener);
		}
	}

	@Override
	public void removeFindingsListener(IFindingsListener listener) {
		synchronized (findingsListeners) {
			findingsListeners.remove(listener);
		}
	}

	/**
	 * The set is a HashSet, so listeners are called in no defined order, and registering an equal
	 * listener twice keeps one entry.
	 */
	private void notifyListeners(Consumer<IFindingsListener> consumer) {
		synchronized (findingsListeners) {
			findingsListeners.forEach(consumer);
		}
	}

	private void updateFindingsInListeners(ResourceReference resource, List<Finding> findings) {
		notifyListeners(l -> l.onUpdateFindings(resource, findings));
	}

}
