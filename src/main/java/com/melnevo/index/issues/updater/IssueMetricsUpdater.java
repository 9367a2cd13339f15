/*
 * Keeps one size metric per spec item in the "work-item-metrics" index. The base class supplies
 * the added or changed items and the deleted ids from the spec item index delta. Sizes of updated
 * items are written first, then every metric of deleted items is removed.
 */
package com.melnevo.index.issues.updater;

import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssue.MelnevoIssueId;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Stores work item artifacts metrics in the work item metrics index. */
public class IssueMetricsUpdater extends IssueUpdaterBase {

	/** The metric name for the work item size. */
	public static final String WORK_ITEM_SIZE_METRIC_NAME = "-spec-item-size-";

	/**
	 * This lists every metric the step writes, so removing deleted items clears all of them.
	 */
	private static final String[] ALL_METRICS = new String[] { WORK_ITEM_SIZE_METRIC_NAME };

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "work-item-metrics")
	private MetricsIndex metricsIndex;

	@Override
	protected void performUpdate(List<SpecItem> updatedItems, List<MelnevoIssueId> deletedItemIds) throws Exception {
		updateWorkItemSize(updatedItems);
		removeDeletedEntries(deletedItemIds);
	}

	private void removeDeletedEntries(Collection<MelnevoIssueId> deletedItemIds) throws StorageException {
		// One id can yield several candidate uniform paths. All of them are flattened into one
		// list, so whichever path was used gets cleared.
		List<UniformPath> deletedUniformPaths = deletedItemIds.stream()
				.map(MelnevoIssueId::toPossibleUniformPaths)
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
		metricsIndex.removeEntriesForUniformPaths(deletedUniformPaths, ALL_METRICS);
	}

	private void updateWorkItemSize(Collection<? extends MelnevoIssue> updatedItems) throws StorageException {
		// The size is the character length of the item's toString, keyed by its uniform path
		// string; an item whose toString is 120 characters long gets the value 120.
		PairList<String, Integer> pairs = updatedItems.stream().map(item -> new Pair<>(item.getUniformPath().toString(),
				item.toString().length())).collect(PairList.toPairList());
		metricsIndex.setValues(pairs, WORK_ITEM_SIZE_METRIC_NAME);
	}
}
