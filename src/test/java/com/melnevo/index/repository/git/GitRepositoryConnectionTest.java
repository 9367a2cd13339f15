package com.melnevo.index.repository.git;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.SimpleLogger;

/** Tests the Git connector's connection on a local repository made with JGit. */
class GitRepositoryConnectionTest {

	/** The connection finds the branch with its head commit and reads that commit's author, message and files. */
	@Test
	void readsLocalRepository(@TempDir Path directory) throws Exception {
		Path origin = directory.resolve("origin");
		String head;
		try (Git git = Git.init().setDirectory(origin.toFile()).setInitialBranch("master").call()) {
			commit(git, origin, "class A {}", "Add A");
			head = commit(git, origin, "class A { int x; }", "Add field").getName();
		}

		GitRepositoryConnection connection = new GitRepositoryConnection("git-origin", "master",
				new IncludeExcludeAntPatternSupport(), null, null, true, new IncludeExcludeRegexSupport(),
				origin.toUri(), null, null, directory.resolve("work").toString(), "shop",
				new GitRepositoryInfoIndex(new InMemoryStore()), false, 5, Optional.empty(), new SimpleLogger());
		try {
			PairList<String, String> branches = connection.extractBranchesWithHeadCommit();
			assertThat(branches.getFirstList()).containsExactly("master");
			assertThat(branches.getSecondList()).containsExactly(head);

			CommitTreeRevision revision = new CommitTreeRevision(head, "master");
			assertThat(connection.getAuthorAndCommitMessage(revision, List.of()).getSecond()).isEqualTo("Add field");
			assertThat(new String(connection.getContent("src/A.java", revision), StandardCharsets.UTF_8))
					.isEqualTo("class A { int x; }");
		} finally {
			connection.close();
		}
	}

	/** Writes src/A.java with the given content and commits it. */
	private static org.eclipse.jgit.revwalk.RevCommit commit(Git git, Path root, String content, String message)
			throws Exception {
		Files.createDirectories(root.resolve("src"));
		Files.writeString(root.resolve("src/A.java"), content);
		git.add().addFilepattern("src/A.java").call();
		PersonIdent alice = new PersonIdent("Alice", "alice@example.org");
		return git.commit().setMessage(message).setAuthor(alice).setCommitter(alice).call();
	}
}
