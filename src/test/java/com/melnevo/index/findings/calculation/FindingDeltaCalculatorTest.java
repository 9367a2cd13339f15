package com.melnevo.index.findings.calculation;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.lib.commons.logging.NoOpLogger;

import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

/** Tests the findings delta between two commits of a project whose tracked findings are made in the test. */
class FindingDeltaCalculatorTest {

	/**
	 * Between two commits of the main branch, a finding only in the later state is added, one only in the earlier
	 * state is removed, and one in both is in changed code only if its code changed (here it did not); the summary
	 * lists their category and group.
	 */
	@Test
	void computesDeltaBetweenTwoStates() throws Exception {
		// Both indexes go into the schema before the project storage that uses it is created.
		IndexSchema schema = new IndexSchema();
		schema.updateProjectEntry(TrackedFindingsIndex.class);
		schema.updateProjectEntry(CodeChangeIndex.class);
		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(
				new InMemoryStorageSystemProvider().openStorageSystem("shop"), schema);
		CommitDescriptor start = new CommitDescriptor("main", 10);
		CommitDescriptor end = new CommitDescriptor("main", 20);
		// Each state gets the complete finding list of src/A.java at its commit, with the start
		// commit at timestamp 10 and the end commit at 20.
		writeFindings(project, start, finding("F1", start), finding("F2", start));
		// F2 keeps its birth at the start commit, so it is the same finding in both states and is
		// neither added nor removed.
		writeFindings(project, end, finding("F2", start), finding("F3", end));

		// Nothing is written to the code change index, so F2 is expected outside the changed-code
		// list.
		FindingDelta delta = FindingDeltaCalculator.computeUnfilteredDelta("", start, end, false,
				new FindingsCalculationInfo("shop", project, null, new NoOpLogger()));

		assertThat(delta.getAddedFindings()).extracting(TrackedFinding::getId).containsExactly("F3");
		assertThat(delta.getRemovedFindings()).extracting(TrackedFinding::getId).containsExactly("F1");
		assertThat(delta.getFindingsInChangedCode()).isEmpty();
		// All three findings share one category and one group, so the summary holds a single
		// category with a single group.
		assertThat(delta.getFindingSummary().getCategoryInfos()).singleElement().satisfies(category -> {
			assertThat(category.getCategoryName()).isEqualTo("Unused code");
			assertThat(category.getGroupInfos()).extracting(FindingsSummaryGroupInfo::getGroup)
					.containsExactly("Code Anomalies");
		});
	}

	/** Writes the findings of the file A.java at the given commit. */
	private static void writeFindings(SchemaAwareStorageSystem project, CommitDescriptor commit,
			TrackedFinding... findings) throws Exception {
		// The write goes to the commit's branch at the commit's timestamp, so the same path holds
		// different lists at 10 and 20.
		project.openProjectIndex(TrackedFindingsIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp()))
				.setValue("src/A.java", new ArrayList<>(List.of(findings)));
	}

	/** Creates a finding on A.java with the given id, born at the given commit. */
	private static TrackedFinding finding(String id, CommitDescriptor birth) {
		return new TrackedFinding("Code Anomalies", "Unused code", "Unused field " + id,
				new ElementLocation("src/A.java", "src/A.java"), id, birth, null);
	}
}
