package com.melnevo.index.repository;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.repository.RepositoryRevisionIndex.RevisionAndRepository;

/** The revision index of a project whose repositories share a revision. */
class RepositoryRevisionIndexTest {

	/** A revision no longer active in one repository is pruned there and keeps its mapping where it is still active. */
	@Test
	void prunesInactiveRevisionOnlyInItsRepository() throws Exception {
		RepositoryRevisionIndex index = new RepositoryRevisionIndex();
		PairList<RevisionAndRepository, CommitDescriptor> known = new PairList<>();
		known.add(new RevisionAndRepository("abc", "first"), new CommitDescriptor("master", 1000));
		known.add(new RevisionAndRepository("abc", "second"), new CommitDescriptor("master", 1000));
		index.setKnownRepositoryCommits(known);
		index.setActiveRevisions("first", new HashSet<>(Set.of("abc")));
		index.setActiveRevisions("second", new HashSet<>(Set.of("abc")));

		index.setActiveRevisions("first", new HashSet<>());
		assertThat(index.getKnownRepositoryCommits("abc").getSecondList())
				.containsExactly(new RevisionAndRepository("abc", "second"));
	}
}
