package org.solmerio.engine.index.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests reading commits and file contents through {@link GitUtils} from a small git repository made in the test.
 */
class GitUtilsTest {

	/** Directory holding the repository. */
	@TempDir
	Path temp;

	/**
	 * A repository opened from a folder below its root (as for a tests folder) gives the commits of branches and
	 * hashes, the file contents at each commit, and the committer time of a revision.
	 */
	@Test
	void readsCommitsAndFileContents() throws Exception {
		Path workTree = temp.resolve("repo");
		RevCommit first;
		RevCommit second;
		try (Git git = Git.init().setDirectory(workTree.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(workTree.resolve("src"));
			Files.writeString(workTree.resolve("src/A.java"), "class A {}");
			git.add().addFilepattern(".").call();
			first = git.commit().setMessage("first").setAuthor("T", "t@localhost").call();
			Files.writeString(workTree.resolve("src/A.java"), "class A { int x; }");
			git.add().addFilepattern(".").call();
			second = git.commit().setMessage("second").setAuthor("T", "t@localhost").call();
		}

		try (Repository repository = GitUtils.getExistingRepository(workTree.resolve("src").toUri())) {
			assertEquals(second, GitUtils.getCommit(repository, GitUtils.MASTER_BRANCH));
			assertEquals(first, GitUtils.getCommit(repository, first.getName()));
			assertEquals("class A {}", read(repository, first, "src/A.java"));
			assertEquals("class A { int x; }", read(repository, second, "src/A.java"));
			assertFalse(GitUtils.getId(repository, second, "src/B.java").isPresent());
			assertEquals(Optional.of(second.getCommitterIdent().getWhen().getTime()),
					GitUtils.getTimestampFromRevision(repository, "master~0"));
			assertEquals(Optional.empty(), GitUtils.getTimestampFromRevision(repository, "no-such-branch"));
			assertThrows(RepositoryException.class, () -> GitUtils.getCommit(repository, "no-such-branch"));
		}
	}

	/** Reads the content of the file at the given path in the given commit. */
	private static String read(Repository repository, RevCommit commit, String path) throws Exception {
		ObjectId blob = GitUtils.getId(repository, commit, path).orElseThrow();
		return new String(repository.open(blob).getBytes(), StandardCharsets.UTF_8);
	}
}
