/*
 * Command-line runnable that opens the git repository given by the -r option and builds a commit
 * tree for it in memory. It then prints the revision of every tree node in sorted order, followed
 * by the elapsed time. The option setters run before doRun, so they set the branch name and the
 * URI that doRun uses. The default branch stays "master" unless -d is given. Storage and
 * repository errors are printed as stack traces instead of being rethrown.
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
import org.solmerio.lib.commons.options.Option;

/**
 * Standalone application that expands the commit tree of a git repository and prints its revisions sorted by
 * revision.
 */
public class GitBranchLabelerRunnable extends SolmeRioRunnableBase {

	/** the default branch name */
	private String defaultBranchName = "master";

	/** the repository */
	private URI repositoryPath;

	@Option(shortName = 'd', longName = "default", description = "sets the default branch name")
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	@Option(shortName = 'r', longName = "repository", description = "sets the repository path")
	public void setRepositoryPath(String path) {
		try {
			// An unparseable path ends the process with exit status 1, so doRun never sees a
			// partially set path.
			this.repositoryPath = new URI(path);
		} catch (URISyntaxException e) {
			System.err.println("Invalid repository path: " + e.getMessage());
			System.exit(1);
		}
	}

	@Override
	protected void doRun() {
		// The path is still null here when the -r option was not supplied.
		if (repositoryPath == null) {
			System.err.println("Repository path missing!");
			printUsageAndExit();
		}

		try {
			// The info index uses an in-memory store and logging goes to a no-op logger, so
			// nothing from this run is kept.
			GitRepositoryConnection connection = new GitRepositoryConnection("test", defaultBranchName,
					new IncludeExcludeAntPatternSupport(), "", "", true, new IncludeExcludeRegexSupport(),
					repositoryPath, "", "", null, "project", new GitRepositoryInfoIndex(new InMemoryStore()), false, 10,
					Optional.empty(), new NoOpLogger());

			long start = System.currentTimeMillis();
			// The tree is loaded from an empty in-memory store, so expandCommitTree fills it from
			// scratch.
			CommitTree commitTree = new CommitTreeIndex(new InMemoryStore()).loadTree();
			connection.expandCommitTree(commitTree);
			commitTree.getAllNodes().stream().map(CommitTreeNode::getRevision)
					.sorted(Comparator.comparing(CommitTreeRevision::getRevision)).forEach(System.out::println);
			// Dividing the milliseconds by 1000.0 gives fractional seconds: 2500 ms prints as 2.5
			// sec.
			System.out.println("Processing took " + (System.currentTimeMillis() - start) / 1000.0 + " sec");
		} catch (StorageException | RepositoryException e) {
			e.printStackTrace();
		}
	}

}
