/*
 * Command-line tool that connects to a git repository given by the -r option and expands an
 * in-memory commit tree from its history. It then prints every revision, sorted by revision,
 * followed by the elapsed time. The option setters must run before doRun, which stops with usage
 * output when no repository was set. Everything is kept in new in-memory stores, so each run
 * starts without stored labels.
 */
package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.Optional;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.NoOpLogger;
import org.solmerio.lib.commons.options.AOption;

/** Runnable to test the branch labeler on real data for a manual comparison between the algorithms */
public class GitBranchLabelerRunnable extends SolmeRioRunnableBase {

	private String defaultBranchName = "master";

	private URI repositoryPath;

	@AOption(shortName = 'd', longName = "default", description = "sets the default branch name")
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	@AOption(shortName = 'r', longName = "repository", description = "sets the repository path")
	public void setRepositoryPath(String path) {
		try {
			// A malformed path ends the process with status 1 instead of leaving the path null.
			this.repositoryPath = new URI(path);
		} catch (URISyntaxException e) {
			System.err.println("Invalid repository path: " + e.getMessage());
			System.exit(1);
		}
	}

	@Override
	protected void doRun() {
		if (this.repositoryPath == null) {
			System.err.println("Repository path missing!");
			printUsageAndExit();
		}

		try {
			// The default branch from the -d option is handed to the connection, and the info
			// index lives in a new in-memory store.
			GitRepositoryConnection connection = new GitRepositoryConnection("test", defaultBranchName,
					new IncludeExcludeAntPatternSupport(), "", "", true, new IncludeExcludeRegexSupport(), repositoryPath,
					"", "", null, "project", new GitRepositoryInfoIndex(new InMemoryStore()), false, 10,
					Optional.empty(), new NoOpLogger());
			long start = System.currentTimeMillis();
			CommitTree commitTree = new CommitTreeIndex(new InMemoryStore()).loadTree();
			connection.expandCommitTree(commitTree);
			// Sorting by revision gives a stable order, so the output of two runs can be compared
			// line by line.
			commitTree.getAllNodes().stream().map(CommitTreeNode::getRevision)
					.sorted(Comparator.comparing(CommitTreeRevision::getRevision))
					.forEach(rev -> System.out.println(rev));
			// Milliseconds divided by 1000.0 give fractional seconds, so 2500 ms prints 2.5 sec.
			// The time covers both expansion and printing.
			System.out.println("Processing took " + (System.currentTimeMillis() - start) / 1000.0 + " sec");
		} catch (StorageException | RepositoryException e) {
			// Storage and repository failures are only printed, and the method then returns
			// normally.
			e.printStackTrace();
		}
	}

}
