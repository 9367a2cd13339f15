/*
 * Runs commit scenarios through the commit-layering branching layer over an in-memory store, once
 * for each data layout from layouts(). Writes open a store for a branch at a timestamp; reads open
 * the branch head or a timestamp. The assertions cover layered lookup, hidden removals, separation
 * of branches and refused writes. They also cover rollback and the removal of data entries no
 * commit refers to any more.
 */
package org.solmerio.engine.persistence.store.branched;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Commits on branches through the {@link CommitLayeringBranchingLayer} with both data layouts. */
class CommitLayeringBranchingLayerTest {

	/** A value long enough to be stored once as a shared data entry. */
	private static final byte[] LONG_VALUE = bytes("a value of more than twenty bytes");

	/** The data layouts. */
	static Stream<ICommitLayeringDataLayout> layouts() {
		// Each parameterized test runs with both layouts, so the plain and compact layouts must
		// behave the same.
		return Stream.of(new PlainCommitLayeringDataLayout(), new CompactCommitLayeringDataLayout());
	}

	/** Commits on two branches; each branch reads its own data, newest layer first, removals hidden. */
	@ParameterizedTest
	@MethodSource("layouts")
	void commitsOnTwoBranchesAreReadPerBranch(ICommitLayeringDataLayout layout) throws Exception {
		CommitLayeringBranchingLayer layer = new CommitLayeringBranchingLayer(new InMemoryStore(), layout);
		IStore main10 = write(layer, "main", 10);
		main10.put(bytes("a"), bytes("main-a"));
		main10.put(bytes("big"), LONG_VALUE);
		IStore feature20 = write(layer, "feature", 20);
		feature20.put(bytes("a"), bytes("feature-a"));
		feature20.put(bytes("big2"), LONG_VALUE);
		// Main now has commits 10 and 30, feature a single commit 20.
		IStore main30 = write(layer, "main", 30);
		main30.remove(bytes("a"));
		main30.put(bytes("b"), bytes("main-b"));

		IStore mainHead = layer.openStore(HistoryAccessOption.readHead("main"));
		// At main's head, the removal in commit 30 hides "a", which commit 10 still holds, while
		// "big" from commit 10 shows through.
		assertNull(mainHead.get(bytes("a")));
		assertArrayEquals(LONG_VALUE, mainHead.get(bytes("big")));
		// Keys come in order, without the removed "a" and without feature's "big2".
		assertEquals(List.of("b", "big"), scanKeys(mainHead));
		// Timestamp 15 lies between commits 10 and 30, so only commit 10 is seen.
		IStore mainAt15 = layer.openStore(HistoryAccessOption.readTimestamp("main", 15));
		assertArrayEquals(bytes("main-a"), mainAt15.get(bytes("a")));
		assertNull(mainAt15.get(bytes("b")));
		IStore featureHead = layer.openStore(HistoryAccessOption.readHead("feature"));
		assertEquals(List.of("a", "big2"), scanKeys(featureHead));
		assertArrayEquals(LONG_VALUE, featureHead.get(bytes("big2")));
		assertArrayEquals(bytes("feature-a"), featureHead.get(bytes("a")));
		// Only main's commits are listed; feature's 20 is not.
		assertEquals(List.of(10L, 30L), layer.getAllTimestampsForBranch("main"));

		// A store opened only to read the head refuses writes.
		assertThrows(StorageException.class, () -> mainHead.put(bytes("c"), bytes("c")));
		// With main at 30, writing a new commit at an older timestamp (20) or at an existing one
		// (10) is refused.
		assertThrows(StorageException.class, () -> write(layer, "main", 20));
		assertThrows(StorageException.class, () -> write(layer, "main", 10));
	}

	/** A rollback moves the head back; data entries no longer referenced by any commit are removed. */
	@ParameterizedTest
	@MethodSource("layouts")
	void rollbackAndOrphanRemoval(ICommitLayeringDataLayout layout) throws Exception {
		CommitLayeringBranchingLayer layer = new CommitLayeringBranchingLayer(new InMemoryStore(), layout);
		write(layer, "main", 10).put(bytes("a"), bytes("first"));
		IStore main20 = write(layer, "main", 20);
		main20.put(bytes("a"), bytes("second"));
		main20.put(bytes("big"), LONG_VALUE);

		// Rolling main back to 15 makes commit 10 its head again.
		layer.performRollback(Map.of("main", 15L));
		assertArrayEquals(bytes("first"), layer.openStore(HistoryAccessOption.readHead("main")).get(bytes("a")));
		// Nothing is removed yet. One entry becomes unreferenced only after commit 20 is deleted
		// below.
		assertEquals(0, layer.removeOrphanedDataEntries(ICancelable.neverCanceled()));

		// The commit info key is built by the layout from the commit name of branch and timestamp.
		layer.deleteCommit(layout.createCommitInfoKey(BranchCommitInfoBasedBranchingLayerBase.createCommitName("main", 20)));
		// The one removed entry matches LONG_VALUE, which commit 20 alone stored as a shared data
		// entry.
		assertEquals(1, layer.removeOrphanedDataEntries(ICancelable.neverCanceled()));
		assertEquals(List.of(10L), layer.getAllTimestampsForBranch("main"));
	}

	/** Opens the store writing the commit at the timestamp on the branch. */
	private static IStore write(IBranchingLayer layer, String branch, long timestamp) throws StorageException {
		// The store reads the branch head and writes a new commit at the timestamp.
		return layer.openStore(HistoryAccessOption.readHeadWriteTimestamp(branch, timestamp));
	}

	/** Returns the keys of the store in order. */
	private static List<String> scanKeys(IStore store) throws StorageException {
		List<String> keys = Collections.synchronizedList(new ArrayList<>());
		// Null bounds scan all keys. Only the key is used, decoded as UTF-8 to compare with the
		// plain names.
		store.scanKeys(null, null, (key, value) -> keys.add(new String(key, StandardCharsets.UTF_8)));
		return keys;
	}

	/** Returns the UTF-8 bytes of the text. */
	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
