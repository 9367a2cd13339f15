/*
 * Runs the findings tracker on three commits of one Java file and checks that finding ids survive
 * an inserted method, a removal, a file move and a finding's return. Each commit() call builds
 * fresh content and findings indexes for its commit, records a history entry and the parent
 * commit, and passes everything as named parameters. The tracked, by-id, identification, churn,
 * commit and history indexes are fields shared by all runs, so each run sees what the previous one
 * wrote. The previous commit and content carry over to the next call, so commits have to be run in
 * timestamp order.
 */
package com.melnevo.index.tracking;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.LoadedBundles;
import com.melnevo.index.ProcessorRun;
import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The findings tracker, run by the processor driver with the parameters its trigger of the core configuration gets,
 * on three commits of one Java file.
 */
class FindingsTrackerTest {

	/** The partition of the findings. */
	private static final String PARTITION = "checks";

	/** Directory for the temporary files of the runs. */
	@TempDir
	Path temp;

	/** The indexes shared by the runs, as the branch's indexes of one project. */
	private final TrackedFindingsIndex tracked = new TrackedFindingsIndex(new InMemoryStore());
	/**
	 * Holds each finding by its id. The test reads the death commit here: it becomes commit 2000
	 * when "Call of bar" is removed and goes back to null when that finding returns.
	 */
	private final TrackedFindingsByIdIndex trackedById = new TrackedFindingsByIdIndex(new InMemoryStore());
	private final FindingIdentificationIndex identification = new FindingIdentificationIndex(new InMemoryStore());
	/**
	 * Churn is read per commit: the entries of 2000 and 3000 are queried and then aggregated.
	 */
	private final FindingChurnListIndex churn = new FindingChurnListIndex(new InMemoryStore());
	/**
	 * commit() adds every commit here along with its parent before running the tracker.
	 */
	private final CommitDescriptorIndex commits = new CommitDescriptorIndex(new InMemoryStore());
	private final ElementHistoryIndex history = new ElementHistoryIndex(new InMemoryStore());

	/** The previous commit and its content. */
	private CommitDescriptor previousCommit;
	/**
	 * Both fields stay null until the first run finishes. A null content index selects an ADD
	 * history entry and passes no parent content indexes.
	 */
	private TokenElementIndex previousContent;

	/**
	 * A finding keeps its id when a method is inserted before it and when the file is moved; a new finding gets a new
	 * id and a removed one is gone from the file and dead by id. A removed finding that comes back in the same code
	 * (in the moved file) is recognized by its message, content and surrounding code and gets its former id again.
	 */
	@Test
	void tracksFindingsAcrossCommits() throws Exception {
		// The snippets are whole indented lines. finding() locates them with indexOf, so each one
		// must occur only once in a content string.
		String magic = "    int x = 42;\n";
		String bar = "    bar();\n";
		// First content: method a contains the magic number and method b calls bar.
		String first = "class A {\n  void a() {\n" + magic + "    foo(x);\n  }\n  void b() {\n" + bar
				+ "    done();\n  }\n}\n";
		commit(1000, null, "src/A.java", first, finding("src/A.java", first, magic, "Magic number 42"),
				finding("src/A.java", first, bar, "Call of bar"));
		// These ids come from the first run, and the later commits are compared against them.
		TrackedFinding magicFinding = tracked.getValue("src/A.java").stream()
				.filter(f -> f.getMessage().startsWith("Magic")).findFirst().orElseThrow();
		TrackedFinding barFinding = tracked.getValue("src/A.java").stream()
				.filter(f -> f.getMessage().startsWith("Call")).findFirst().orElseThrow();

		String baz = "    baz();\n";
		// Second content inserts method z with baz before a and drops the bar call. The magic line
		// moves to new offsets but must keep its id.
		String second = "class A {\n  void z() {\n" + baz + "  }\n  void a() {\n" + magic + "    foo(x);\n  }\n"
				+ "  void b() {\n    done();\n  }\n}\n";
		commit(2000, null, "src/A.java", second, finding("src/A.java", second, magic, "Magic number 42"),
				finding("src/A.java", second, baz, "Call of baz"));
		List<TrackedFinding> secondFindings = tracked.getValue("src/A.java");
		assertThat(secondFindings).extracting(TrackedFinding::getMessage)
				.containsExactlyInAnyOrder("Magic number 42", "Call of baz");
		assertThat(secondFindings).filteredOn(f -> f.getMessage().startsWith("Magic")).extracting(TrackedFinding::getId)
				.containsExactly(magicFinding.getId());
		String bazId = secondFindings.stream().filter(f -> f.getMessage().endsWith("baz")).findFirst().orElseThrow()
				.getId();
		assertThat(bazId).isNotIn(magicFinding.getId(), barFinding.getId());
		// Commit 2000's churn lists "Call of bar" as removed, and the by-id index marks it dead at
		// that commit.
		assertThat(churn.getEntry(new CommitDescriptor(2000)).getRemovedFindings()).extracting(TrackedFinding::getId)
				.containsExactly(barFinding.getId());
		assertThat(trackedById.getValue(barFinding.getId()).getDeathCommit()).isEqualTo(new CommitDescriptor(2000));

		// Third content is the second one with the bar call put back into b.
		String third = "class A {\n  void z() {\n" + baz + "  }\n  void a() {\n" + magic + "    foo(x);\n  }\n"
				+ "  void b() {\n" + bar + "    done();\n  }\n}\n";
		// This commit also moves src/A.java to src/B.java, so all findings are reported under the
		// new path.
		commit(3000, "src/A.java", "src/B.java", third, finding("src/B.java", third, magic, "Magic number 42"),
				finding("src/B.java", third, baz, "Call of baz"), finding("src/B.java", third, bar, "Call of bar"));
		// After the move, the former path holds no tracked findings.
		assertThat(tracked.getValue("src/A.java")).isNullOrEmpty();
		assertThat(tracked.getValue("src/B.java")).extracting(TrackedFinding::getMessage, TrackedFinding::getId)
				.containsExactlyInAnyOrder(tuple("Magic number 42", magicFinding.getId()),
						tuple("Call of baz", bazId),
						tuple("Call of bar", barFinding.getId()));
		// Bar came back with its former id, so its death commit is cleared again.
		assertThat(trackedById.getValue(barFinding.getId()).getDeathCommit()).isNull();
		// removed, then added again: changed over both commits
		FindingChurnList sum = churn.getEntry(new CommitDescriptor(2000)).aggregate(churn.getEntry(new CommitDescriptor(3000)));
		// Over both commits bar was removed and then restored, so the aggregate counts it as a
		// finding in changed code rather than an added one.
		assertThat(sum.getAddedFindings()).extracting(TrackedFinding::getId).doesNotContain(barFinding.getId());
		assertThat(sum.getFindingsInChangedCode()).extracting(TrackedFinding::getId).contains(barFinding.getId());
	}

	/** Returns a finding on the first occurrence of the snippet in the content. */
	private static IndexFinding finding(String path, String content, String snippet, String message) {
		// Start skips the four leading spaces of the snippet. End is the snippet offset plus its
		// length minus 2, which is the character before the newline. For the magic line, start is
		// offset 4 ("int") and end is offset 14 (";") within the snippet.
		int start = content.indexOf(snippet) + 4;
		int end = content.indexOf(snippet) + snippet.length() - 2;
		int line = content.substring(0, start).split("\n").length;
		return new IndexFinding("Checks", "Style", message, new TextRegionLocation(path, path, start, end, line, line));
	}

	/**
	 * Runs the tracker for the commit with the file's content and findings; a moved file gives its former path, which
	 * then has neither content nor findings.
	 */
	private void commit(long timestamp, String movedFrom, String path, String content, IndexFinding... findings)
			throws Exception {
		CommitDescriptor commit = new CommitDescriptor(timestamp);
		// The first commit has no parent; every later one has only the commit run just before it.
		commits.insertCommit(new ParentedCommitDescriptor(commit,
				previousCommit == null ? List.of() : List.of(previousCommit)));
		commits.setDefaultBranchName(CommitDescriptor.MAIN_BRANCH_NAME);
		TokenElementIndex contentIndex = new TokenElementIndex(new InMemoryStore());
		// Only the current path has content. After a move, the former path has neither content nor
		// findings.
		contentIndex.setValue(path, TokenElementInfo.createWithLocalPreprocessing(path, ELanguage.JAVA, content));
		FindingsIndex findingsIndex = new FindingsIndex(new InMemoryStore());
		findingsIndex.setFindings(PARTITION, path, new ArrayList<>(List.of(findings)), null);
		List<String> deleted = new ArrayList<>();
		// Without a move, the entry is ADD for the first commit and EDIT for later ones.
		if (movedFrom == null) {
			history.setValue(path, new ElementHistoryEntry(
					previousContent == null ? ERepositoryChangeType.ADD : ERepositoryChangeType.EDIT, commit));
		} else {
			// A move is recorded as an entry pointing from the former path at the previous commit,
			// and the former path's findings key is marked as deleted.
			history.setValue(path, new ElementHistoryEntry(movedFrom, previousCommit, commit));
			deleted.add(PartitionIndexBase.makeKey(PARTITION, movedFrom));
		}

		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("commit.value", commit);
		parameters.add("elementhistory.r-index", history);
		parameters.add("finding-churn-list.rw-index", churn);
		parameters.add("finding-churn-count.rw-index", new FindingChurnCountIndex(new InMemoryStore()));
		parameters.add("code-change.r-index", new CodeChangeIndex(new InMemoryStore()));
		parameters.add("commit-descriptors.r-index", commits);
		parameters.add("metrics.rw-index", new MetricsIndex(new InMemoryStore()));
		parameters.add("finding-blacklist.rw-index", new FindingBlacklistIndex(new InMemoryStore()));
		parameters.add("findings.r-index", findingsIndex);
		// The path's key is always a changed key; the deleted list is non-empty only for a move.
		parameters.add("findings.delta",
				KeyDelta.fromStrings(List.of(PartitionIndexBase.makeKey(PARTITION, path)), deleted));
		parameters.add("derived-findings.r-index", new DerivedFindingsIndex(new InMemoryStore()));
		parameters.add("derived-findings.delta", KeyDelta.fromStrings(List.of(), List.of()));
		parameters.add("tracked-findings.rw-index", tracked);
		// The parent indexes are the very instances the run writes into, so the "parent" state is
		// whatever the previous run left behind.
		parameters.add("tracked-findings.r-all-parent-indexes", new TrackedFindingsIndex[] { tracked });
		parameters.add("tracked-findings-by-id.rw-index", trackedById);
		parameters.add("tracked-findings-by-id.r-all-parent-indexes", new TrackedFindingsByIdIndex[] { trackedById });
		parameters.add("content.r-index", contentIndex);
		// The parent content is the previous commit's content index, so the tracker can compare
		// the old text with the new.
		parameters.add("content.r-all-parent-indexes",
				previousContent == null ? new TokenElementIndex[0] : new TokenElementIndex[] { previousContent });
		parameters.add("finding-identification.rw-index", identification);
		parameters.add("x-finding-blacklist.r-index", new BranchAgnosticFindingBlacklistIndex(new InMemoryStore()));
		LoadedBundles.load();
		assertThat(ProcessorRun.run(FindingsTracker.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
		// This state only advances after a successful run, because the assertion above throws
		// otherwise.
		previousCommit = commit;
		previousContent = contentIndex;
	}
}
