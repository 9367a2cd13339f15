package com.melnevo.index.testgap;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

import com.melnevo.index.ProcessorRun;

/**
 * The method issue synchronizer, run by the processor driver with the parameters its trigger of the test gap
 * configuration gets, on two commits of one file.
 */
class MethodIssueSynchronizerTest {

	/** The file of the methods. */
	private static final String FILE = "src/Shop.java";

	/** Directory for the temporary files of the runs. */
	@TempDir
	Path temp;

	/**
	 * A commit referring to an issue maps its new methods to the issue. A later commit without issue reference maps
	 * the method it changes to the no-issue entry; the issue keeps its methods under their new locations (a moved
	 * method too), without the deleted method and the old locations, so the test gap services find each location.
	 */
	@Test
	void mapsChangedMethodsToIssues() throws Exception {
		// The first commit alone is mapped to SHOP-1; the second commit has no entry, so its
		// changed methods fall under the no-issue entry.
		RepositoryCommitIssueMappingIndex commitIssues = new RepositoryCommitIssueMappingIndex(new InMemoryStore());
		MethodIssueIndex methodIssues = new MethodIssueIndex(new InMemoryStore());
		CommitDescriptor first = new CommitDescriptor(1000);
		SetMap<CommitDescriptor, String> issuesOfFirst = new SetMap<>();
		issuesOfFirst.add(first, "SHOP-1");
		commitIssues.addValues(issuesOfFirst);

		MethodInfoIndex firstMethods = new MethodInfoIndex(new InMemoryStore());
		OffsetBasedRegion pay = new OffsetBasedRegion(0, 20);
		OffsetBasedRegion ship = new OffsetBasedRegion(21, 40);
		OffsetBasedRegion cancel = new OffsetBasedRegion(41, 60);
		for (OffsetBasedRegion region : List.of(pay, ship, cancel)) {
			// All three methods share name, timestamps and hash and have no predecessors, so each
			// counts as new in the first commit.
			firstMethods.setMethodInfo(FILE, region, new MethodInfo("m", 1000, 1000, "h", first, new PairList<>(), Set.of()));
		}
		// No parent indexes: the first run has no earlier method infos to compare with.
		run(first, commitIssues, methodIssues, firstMethods, new MethodInfoIndex[0]);
		assertThat(methodIssues.getMappingForIssueId("SHOP-1")).containsOnlyKeys(location(pay), location(ship),
				location(cancel));

		CommitDescriptor second = new CommitDescriptor(2000);
		MethodInfoIndex secondMethods = new MethodInfoIndex(new InMemoryStore());
		OffsetBasedRegion changedPay = new OffsetBasedRegion(0, 25);
		OffsetBasedRegion movedShip = new OffsetBasedRegion(26, 45);
		// Pay is changed: its region grows from 0-20 to 0-25, with a later timestamp 2000 and a
		// new hash, and its predecessor is pay's key at the first commit.
		secondMethods.setMethodInfo(FILE, changedPay, new MethodInfo("pay", 1000, 2000, "h2", second,
				PairList.from(first, MethodInfoIndex.makeKeyFromPathAndRegion(FILE, pay)), Set.of()));
		// Ship keeps its timestamps and hash and only shifts by 5 offsets (21-40 to 26-45), so it
		// counts as moved, not changed, and stays out of the no-issue entry.
		secondMethods.setMethodInfo(FILE, movedShip, new MethodInfo("ship", 1000, 1000, "h", second,
				PairList.from(first, MethodInfoIndex.makeKeyFromPathAndRegion(FILE, ship)), Set.of()));
		// Cancel has no method info at the second commit, which makes it deleted; the first
		// commit's infos are given as parent so predecessor keys can be resolved.
		run(second, commitIssues, methodIssues, secondMethods, new MethodInfoIndex[] { firstMethods });

		// SHOP-1 keeps both methods with their value 1000, now under the new regions; the old
		// regions and cancel are gone.
		assertThat(methodIssues.getMappingForIssueId("SHOP-1"))
				.isEqualTo(Map.of(location(changedPay), 1000L, location(movedShip), 1000L));
		// Only the changed method is mapped to the no-issue entry, with the second commit's
		// timestamp 2000.
		assertThat(methodIssues.getMappingForIssueId(MethodIssueIndex.NO_ISSUE))
				.isEqualTo(Map.of(location(changedPay), 2000L));
	}

	/** Runs the synchronizer for the commit whose method infos of the file changed, which must succeed. */
	private void run(CommitDescriptor commit, RepositoryCommitIssueMappingIndex commitIssues,
			MethodIssueIndex methodIssues, MethodInfoIndex methods, MethodInfoIndex[] parentMethods) throws Exception {
		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("commit.value", commit);
		// Keys are "<index name>.<role>" as the trigger passes them: rw-index is written, r-index
		// read.
		parameters.add(MethodIssueIndex.INDEX_NAME + ".rw-index", methodIssues);
		parameters.add(RepositoryCommitIssueMappingIndex.INDEX_NAME + ".r-index", commitIssues);
		parameters.add(MethodInfoIndex.INDEX_NAME + ".r-index", methods);
		parameters.add(MethodInfoIndex.INDEX_NAME + ".r-all-parent-indexes", parentMethods);
		// The delta names the file as the only changed key and deletes nothing.
		parameters.add(MethodInfoIndex.INDEX_NAME + ".delta", KeyDelta.fromStrings(List.of(FILE), List.of()));
		assertThat(ProcessorRun.run(MethodIssueSynchronizer.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
	}

	/** Returns the location of the method of the file at the region. */
	private static MethodLocation location(OffsetBasedRegion region) {
		return new MethodLocation(FILE, region);
	}
}
