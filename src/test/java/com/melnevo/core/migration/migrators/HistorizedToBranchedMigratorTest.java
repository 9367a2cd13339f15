package com.melnevo.core.migration.migrators;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistorizingStoreBase;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Tests the storage migration of historized external analysis results to the branched layout: each timestamp
 * becomes a commit on one generated branch.
 */
class HistorizedToBranchedMigratorTest {

	/** The generated branch. */
	private static final String BRANCH = "##ext-main-branch##";

	/**
	 * The versions of each timestamp land in one commit, chained oldest first; each commit shows the values written
	 * up to its timestamp. Head entries are not copied.
	 */
	@Test
	void migratesTimestampsToCommitsOnOneBranch() throws Exception {
		HistorizedToBranchedMigrator migrator = new HistorizedToBranchedMigrator();
		IStore input = new InMemoryStore();
		// Entries are written through the migrator's own compressing store, so the input holds
		// them in the form the migrator reads.
		IStore compressedInput = migrator.createCompressingStore(input);
		// The versions are written out of order, and the commits must still be chained by
		// timestamp, 100 before 200.
		put(compressedInput, "uploads/a", 200, "a2");
		put(compressedInput, "uploads/a", 100, "a1");
		put(compressedInput, "uploads/b", 100, "b1");
		// The head entry yields no commit of its own and is not copied.
		put(compressedInput, "uploads/a", HistorizingStoreBase.HEAD_TIMESTAMP, "a2");
		IStore output = new InMemoryStore();

		migrator.migrate(input, output, InMemoryStore::new);

		IStore migrated = migrator.createCompressingStore(output);
		List<BranchCommitInfo> commits = BranchedStoreUtils.getCommitInfosForBranch(migrated, BRANCH);
		// The two distinct timestamps, 100 and 200, give exactly two commits.
		assertEquals(2, commits.size());
		byte[] first = BranchedStoreUtils.createCommitName(BRANCH, 100);
		byte[] second = BranchedStoreUtils.createCommitName(BRANCH, 200);
		assertArrayEquals(first, commits.get(0).getCommitName());
		assertArrayEquals(second, commits.get(1).getCommitName());
		// The commit of 200 has the commit of 100 as its parent.
		assertArrayEquals(first, commits.get(1).getParentCommitName());

		assertEquals("a1", get(new BranchCommitReadingStore(migrated, first), "uploads/a"));
		assertEquals("a2", get(new BranchCommitReadingStore(migrated, second), "uploads/a"));
		// b was written only at 100 yet is read as b1 in the commit of 200, because each commit
		// holds all values up to its timestamp.
		assertEquals("b1", get(new BranchCommitReadingStore(migrated, second), "uploads/b"));
	}

	/** Reads the serialized string stored under the given key. */
	private static String get(IStore store, String key) throws Exception {
		return StorageUtils.deserialize(store.get(key.getBytes(StandardCharsets.UTF_8)));
	}

	/** Writes a version of the entry with the given key in the historized layout, as a serialized string. */
	private static void put(IStore store, String key, long timestamp, String value) throws Exception {
		// In the historized layout the key's UTF-8 bytes are followed by the timestamp as the
		// bytes of a long.
		store.put(ByteArrayUtils.concat(key.getBytes(StandardCharsets.UTF_8), ByteArrayUtils.longToByteArray(timestamp)),
				StorageUtils.serialize(value));
	}
}
