/*
 * Builds a repository where a feature branch is merged into master without fast-forward and then
 * deleted, so only the merge message still names it, and runs the labeler on it. Output to
 * System.out is captured and checked for one commit-id@branch label per commit plus the timing
 * line.
 */
package com.melnevo.index.repository.git.labeling;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand.FastForwardMode;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests that the {@link GitBranchLabelerRunnable} labels each commit of a local repository with its branch, taking
 * the branch of a deleted feature branch from the merge commit's message.
 */
class GitBranchLabelerRunnableTest {

	@Test
	void labelsCommitsWithTheirBranches(@TempDir Path directory) throws Exception {
		RevCommit first;
		RevCommit feature;
		RevCommit master;
		try (Git git = Git.init().setInitialBranch("master").setDirectory(directory.toFile()).call()) {
			first = commit(git, directory, "a.txt", "first");
			// The feature branch starts at the first commit.
			git.checkout().setCreateBranch(true).setName("feature").call();
			feature = commit(git, directory, "b.txt", "feature work");
			git.checkout().setName("master").call();
			master = commit(git, directory, "c.txt", "master work");
			// NO_FF always creates a merge commit, and its message is the only remaining record of
			// the feature branch's name.
			git.merge().include(git.getRepository().resolve("feature")).setFastForward(FastForwardMode.NO_FF)
					.setMessage("Merge branch 'feature'").call();
			// After deletion, no ref points to the feature commit, so its label must come from the
			// merge message.
			git.branchDelete().setBranchNames("feature").setForce(true).call();
		}

		GitBranchLabelerRunnable runnable = new GitBranchLabelerRunnable();
		runnable.setRepositoryPath(directory.toUri().toString());
		runnable.setDefaultBranchName("master");
		// Standard output is restored in finally, so later tests get the console back even if
		// doRun throws.
		PrintStream originalOut = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Autoflush and UTF-8 match the UTF-8 decoding in the assertion.
		System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
		try {
			runnable.doRun();
		} finally {
			System.setOut(originalOut);
		}

		// contains checks substrings in any order.
		assertThat(output.toString(StandardCharsets.UTF_8)).contains(first.getName() + "@master",
				feature.getName() + "@feature", master.getName() + "@master", "Processing took");
	}

	/** Writes the file and commits it with the given message. */
	private static RevCommit commit(Git git, Path directory, String file, String message) throws Exception {
		// Each commit writes its own file, so every commit has a change.
		Files.writeString(directory.resolve(file), message);
		git.add().addFilepattern(file).call();
		return git.commit().setMessage(message).setAuthor("A", "a@example.com").setCommitter("A", "a@example.com")
				.call();
	}
}
