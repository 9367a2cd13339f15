/*
 * Builds small Git repositories with JGit in temporary directories and opens the connector's
 * connection on them by file URI, with a work directory beside the origin. One test checks branch
 * listing, the commit message and file content at the head commit. The other adds a second
 * repository as a submodule, moves it forward one commit, and compares reads and change sets with
 * submodules included and excluded. The commit helper writes and stages the same path, src/A.java,
 * on each call, so each repository's history is a series of versions of that one file.
 */
package com.melnevo.index.repository.git;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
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
			// Keeps the id of the second commit, which the connection must report as the head of
			// master.
			head = commit(git, origin, "class A { int x; }", "Add field").getName();
		}

		// Connects to the origin by its file URI with submodules off.
		GitRepositoryConnection connection = new GitRepositoryConnection("git-origin", "master",
				new IncludeExcludeAntPatternSupport(), null, null, true, new IncludeExcludeRegexSupport(),
				origin.toUri(), null, null, directory.resolve("work").toString(), "shop",
				new GitRepositoryInfoIndex(new InMemoryStore()), false, 5, Optional.empty(), new SimpleLogger());
		try {
			PairList<String, String> branches = connection.extractBranchesWithHeadCommit();
			assertThat(branches.getFirstList()).containsExactly("master");
			assertThat(branches.getSecondList()).containsExactly(head);

			// A revision is addressed by commit id and branch; the message is the second element
			// of the returned pair, and the content is the second version written to src/A.java.
			CommitTreeRevision revision = new CommitTreeRevision(head, "master");
			assertThat(connection.getAuthorAndCommitMessage(revision, List.of()).getSecond()).isEqualTo("Add field");
			assertThat(new String(connection.getContent("src/A.java", revision), StandardCharsets.UTF_8))
					.isEqualTo("class A { int x; }");
		} finally {
			connection.close();
		}
	}

	/**
	 * With submodules included, the connection reads a submodule's files under the submodule's path and reports the
	 * files a submodule update changed; without, it finds none of them. (Crawling lists files only with a licence.)
	 */
	@Test
	void readsSubModuleFiles(@TempDir Path directory) throws Exception {
		Path library = directory.resolve("library");
		Path origin = directory.resolve("origin");
		String added;
		String updated;
		try (Git libraryGit = Git.init().setDirectory(library.toFile()).setInitialBranch("master").call();
				Git git = Git.init().setDirectory(origin.toFile()).setInitialBranch("master").call()) {
			commit(libraryGit, library, "class A {}", "Add A");
			// The helper writes src/A.java here too, so in the origin that path holds class M {},
			// which tells origin files apart from submodule files later.
			commit(git, origin, "class M {}", "Add M");
			// Clones the library into lib and stages the submodule; the following commit records
			// the library's first commit as the submodule's state.
			Repository subModule = git.submoduleAdd().setPath("lib").setURI(library.toUri().toString()).call();
			PersonIdent alice = new PersonIdent("Alice", "alice@example.org");
			added = git.commit().setMessage("Add lib").setAuthor(alice).setCommitter(alice).call().getName();
			// Moves the library forward and pulls that into the submodule clone, then stages lib
			// so the next commit records only the new submodule commit.
			commit(libraryGit, library, "class A { int y; }", "Add y");
			try (Git subModuleGit = new Git(subModule)) {
				subModuleGit.pull().call();
			}
			git.add().addFilepattern("lib").call();
			updated = git.commit().setMessage("Update lib").setAuthor(alice).setCommitter(alice).call().getName();
		}

		// Runs the same reads once with submodules included and once excluded, each with a fresh
		// connection that is closed before the next.
		for (boolean includeSubModules : new boolean[] { true, false }) {
			GitRepositoryConnection connection = new GitRepositoryConnection("git-origin", "master",
					new IncludeExcludeAntPatternSupport(), null, null, true, new IncludeExcludeRegexSupport(),
					origin.toUri(), null, null, directory.resolve("work").toString(), "shop",
					new GitRepositoryInfoIndex(new InMemoryStore()), includeSubModules, 5, Optional.empty(),
					new SimpleLogger());
			try {
				CommitTreeRevision revision = new CommitTreeRevision(updated, "master");
				// The change set spans from the commit that added the submodule to the one that
				// updated it, during which only the submodule's src/A.java changed.
				RepositoryChangeSet changes = connection.getChangeSet(revision,
						new CommitTreeRevision(added, "master"));
				// Excluded, the submodule path is unreadable and the update shows no changed
				// files; continue skips the other checks while finally still closes the
				// connection.
				if (!includeSubModules) {
					assertThatThrownBy(() -> connection.getContent("lib/src/A.java", revision))
							.isInstanceOf(RepositoryException.class);
					assertThat(changes.isEmpty()).isTrue();
					continue;
				}
				assertThat(new String(connection.getContent("lib/src/A.java", revision), StandardCharsets.UTF_8))
						.isEqualTo("class A { int y; }");
				assertThat(new String(connection.getContent("src/A.java", revision), StandardCharsets.UTF_8))
						.isEqualTo("class M {}");
				// The changed file is reported under the submodule's path as an edit, since it
				// exists in both commits.
				assertThat(changes.getChangePaths()).containsExactly("lib/src/A.java");
				assertThat(changes.getChangeInfo("lib/src/A.java").getChangeType())
						.isEqualTo(ERepositoryChangeType.EDIT);
			} finally {
				connection.close();
			}
		}
	}

	/** Writes src/A.java with the given content and commits it. */
	private static org.eclipse.jgit.revwalk.RevCommit commit(Git git, Path root, String content, String message)
			throws Exception {
		// createDirectories does nothing when src already exists, so the helper can be called
		// again on the same repository.
		Files.createDirectories(root.resolve("src"));
		Files.writeString(root.resolve("src/A.java"), content);
		git.add().addFilepattern("src/A.java").call();
		// One fixed identity serves as author and committer; the returned commit's name is the hex
		// id the tests keep.
		PersonIdent alice = new PersonIdent("Alice", "alice@example.org");
		return git.commit().setMessage(message).setAuthor(alice).setCommitter(alice).call();
	}
}
