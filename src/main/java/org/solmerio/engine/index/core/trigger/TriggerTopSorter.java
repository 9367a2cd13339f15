package org.solmerio.engine.index.core.trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Takes a list of compiled, but unsorted {@link BlockTrigger}s and top-sorts
 * them, so they can be executed one after another.
 */
class TriggerTopSorter {

	private final List<BlockTrigger> compiledTriggers = new ArrayList<>();
	private final IndexSchema projectSchema;

	// For each trigger, contains the names of all triggers that have to be
	// executed before the respective trigger.
	private final SetMap<String, String> dependeesByTrigger = new SetMap<>();

	/**
	 * Construct a new instance.
	 */
	public TriggerTopSorter(List<BlockTrigger> compiledTriggers, IndexSchema projectSchema) {
		// The list is copied, so later changes to the caller's list do not affect sorting.
		this.compiledTriggers.addAll(compiledTriggers);
		this.projectSchema = projectSchema;
	}

	/** Top-sort the given compiled triggers, to yield an execution order. */
	public void calculateExecutionOrder() throws TriggerCompilationException {
		fillDependeesByTrigger();
		List<BlockTrigger> sortedTriggers = performTopSort();
		calculateExpectedOverallCostsAndFillTransitiveStores(sortedTriggers);
	}

	/**
	 * Records for each {@link BlockTrigger} the names of the triggers that write
	 * to one of its inputs for the current revision.
	 */
	private void fillDependeesByTrigger() {
		// For each store, contains all triggers that have that as a write
		// store.
		SetMap<String, String> writingTriggersByStore = new SetMap<>();
		for (BlockTrigger compiledTrigger : compiledTriggers) {
			for (String writeStore : compiledTrigger.getWriteStores()) {
				writingTriggersByStore.add(writeStore, compiledTrigger.getName());
			}
		}

		for (BlockTrigger compiledTrigger : compiledTriggers) {
			for (String inputStore : compiledTrigger.getAllInputStoresForCurrentRevision()) {
				Set<String> writers = writingTriggersByStore.getCollection(inputStore);
				if (writers != null) {
					// Writers of a store that is read only for earlier revisions create no
					// ordering constraint here.
					dependeesByTrigger.addAll(compiledTrigger.getName(), writers);
				}
			}
		}
	}

	/**
	 * Actually top-sorts the compiledTriggers and throws an exception, if
	 * needed.
	 */
	private List<BlockTrigger> performTopSort() throws TriggerCompilationException {
		// Identity semantics keep two distinct trigger objects apart even if they compare equal,
		// and removeAll below removes exactly the objects returned by findReadyTriggers.
		Set<BlockTrigger> triggersLeft = new IdentityHashSet<>(compiledTriggers);
		List<BlockTrigger> orderedTriggers = new ArrayList<>();

		while (!triggersLeft.isEmpty()) {
			List<BlockTrigger> executableTriggers = findReadyTriggers(triggersLeft);

			// If we have triggers left, but none is executable, we have a cycle
			// in there somewhere:
			if (executableTriggers.isEmpty()) {
				// reportCycle always throws, so the loop cannot spin forever on a non-empty set
				// that makes no progress.
				reportCycle(triggersLeft);
			}

			triggersLeft.removeAll(executableTriggers);
			for (BlockTrigger executableTrigger : executableTriggers) {
				orderedTriggers.add(executableTrigger);
				// A finished trigger is struck from every dependee set, so a later trigger becomes
				// ready once all its writers are placed. A trigger that reads a store it writes
				// itself lists its own name and is never ready, so it is reported as a cycle.
				for (String dependeeName : dependeesByTrigger.getKeys()) {
					dependeesByTrigger.getCollection(dependeeName).remove(executableTrigger.getName());
				}
			}
		}

		return orderedTriggers;
	}

	/**
	 * Given a set of triggers that still may have yet to be top-sorted, finds
	 * the ones that are 'ready', i.e. whose dependencies are already removed
	 * from {@link #dependeesByTrigger}.
	 */
	private List<BlockTrigger> findReadyTriggers(Set<BlockTrigger> triggersLeft) {
		List<BlockTrigger> readyTriggers = new ArrayList<>();

		for (BlockTrigger trigger : triggersLeft) {
			Set<String> dependees = dependeesByTrigger.getCollection(trigger.getName());
			if (CollectionUtils.isNullOrEmpty(dependees)) {
				readyTriggers.add(trigger);
			}
		}

		return readyTriggers;
	}

	/**
	 * Given a set of triggers that are known to contain a cycle, finds said
	 * cycle and throws an exception, that will list the triggers therein.
	 */
	private void reportCycle(Set<BlockTrigger> triggersLeft) throws TriggerCompilationException {
		/*
		 * As we are known to have cycles, repeatedly walking to any
		 * still-mentioned dependee trigger for a trigger will eventually find a
		 * cycle.
		 */
		List<String> triggerNames = new ArrayList<>();
		// When this runs, no remaining trigger is ready, so each has a non-empty dependee set.
		// Those sets hold only names still left, because placed names were removed. Walking any
		// dependee therefore stays inside the remaining triggers and must eventually revisit a
		// name.
		String currentName = CollectionUtils.getAny(triggersLeft).getName();
		while (!triggerNames.contains(currentName)) {
			triggerNames.add(currentName);
			currentName = CollectionUtils.getAny(dependeesByTrigger.getCollection(currentName));
		}
		// Remove everything that's not in the cycle:
		while (!triggerNames.get(0).equals(currentName)) {
			triggerNames.remove(0);
		}

		List<BlockTrigger> triggersInCycle = new ArrayList<>();
		for (String name : triggerNames) {
			// Names are matched rather than objects, so several triggers sharing a name all appear
			// in the message.
			compiledTriggers.stream().filter(trigger -> trigger.getName().equals(name)).forEach(triggersInCycle::add);
		}

		Set<String> inputs = new HashSet<>();
		Set<String> outputs = new HashSet<>();
		for (BlockTrigger blockTrigger : triggersInCycle) {
			inputs.addAll(blockTrigger.getAllInputStoresForCurrentRevision());
			outputs.addAll(blockTrigger.getWriteStores());
		}

		throw new TriggerCompilationException("Found a cycle in the trigger graph involving the following triggers: "
				+ StringUtils.concat(triggersInCycle, ", ") + " Probably the following in/outputs are the problem: "
				+ CollectionUtils.intersectionSet(inputs, outputs));
	}

	/**
	 * Estimates how costly executing each trigger will be and sums up the
	 * costs. Also accumulates the transitive writes per trigger and the
	 * transitive reads that block write access (see
	 * {@link BlockTrigger#getTransitiveWriteBlockingReadStores()}).
	 */
	private void calculateExpectedOverallCostsAndFillTransitiveStores(List<BlockTrigger> sortedTriggers) {
		// For each Delta, records all its expected triggers:
		ListMap<String, BlockTrigger> triggersForDelta = new ListMap<>();

		// Walking backwards means every trigger activated by this one, which sorts later, already
		// has its overall cost and transitive stores set. Example: A costs 2 and writes delta d,
		// and B costs 3 and expects d. B ends at 3 and A at 2 + 3 = 5.
		for (BlockTrigger trigger : CollectionUtils.reverse(sortedTriggers)) {
			int cost = trigger.getExpectedCost().getCost();

			for (String writeStore : trigger.getWriteStores()) {
				// No later trigger expects this store as a delta, so writing it activates nothing.
				if (!triggersForDelta.containsCollection(writeStore)) {
					continue;
				}

				for (BlockTrigger activatedTrigger : triggersForDelta.getCollection(writeStore)) {
					// The cost of the activated trigger gets inflated by this
					// trigger:
					cost += activatedTrigger.getExpectedOverallCost();

					trigger.addTransitiveWriteStores(activatedTrigger.getTransitiveWriteStores());
					trigger.addTransitiveWriteBlockingReadStores(activatedTrigger.getTransitiveWriteBlockingReadStores());
				}
			}

			trigger.setExpectedOverallCost(cost);
			fillWriteBlockingStores(trigger);

			// Registered only after this trigger's own cost is computed, so it is never counted as
			// activating itself.
			for (String deltaName : trigger.getExpectedDeltaStoreNames()) {
				triggersForDelta.add(deltaName, trigger);
			}
		}
	}

	/**
	 * Fills the given trigger's transitive write stores and transitive read
	 * blocking stores on the current update revision, accounting for this
	 * trigger by itself.
	 */
	private void fillWriteBlockingStores(BlockTrigger trigger) {
		trigger.addTransitiveWriteStores(trigger.getWriteStores());

		// Raw inputs on the current update revision can never be written to:
		trigger.addTransitiveWriteBlockingReadStores(trigger.getReadRawStores());

		// Read-only-stores do not block write themselves -- just their readers
		// do block them, which means that the triggers that transitively read
		// the stores need to track the reads.
		for (String store : trigger.getReadOnlyStores()) {
			// Commit-isolated read-only stores are left out of the blocking reads.
			if (!isCommitIsolated(store)) {
				trigger.addTransitiveWriteBlockingReadStores(Collections.singleton(store));
			}
		}

		// Solely writing to a Delta (i.e. store in general) will not block the
		// trigger's transitive readers from updating themselves (or vice versa:
		// solely reading data will not cause a full recalculation to wait on
		// other incremental updates), however as Deltas transitively read the
		// update revision, they have to update when all triggers with writes on
		// that revision have completed.
		// If we know the store can never really change on the project branch in
		// the future (regardless whether its revision is the update revision or
		// another one), we don't need to do this. Note that in this case we
		// still have the more conservative ordering constraints (stemming from
		// the above step), as we do not statically know which commit will
		// perform our update.
		for (String store : trigger.getWriteStores()) {
			// Only stores that can change across commits force readers to wait for every writer on
			// the revision.
			if (!isCommitIsolated(store)) {
				trigger.addCrossCommitWriteBlockingStore(store);
			}
		}
	}

	private boolean isCommitIsolated(String store) throws AssertionError {
		SchemaEntry entry = projectSchema.getEntry(store);
		CCSMAssert.isNotNull(entry,
				"Entry should not be null here, as this was checked in earlier stages of the compiler!");

		// Branched and commit-isolated stores are both treated as unable to change across commits.
		return entry.usesOption(EStorageOption.BRANCHED) || entry.usesOption(EStorageOption.COMMIT_ISOLATED);
	}
}
