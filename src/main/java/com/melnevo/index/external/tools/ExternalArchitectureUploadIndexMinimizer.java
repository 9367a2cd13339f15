/*
 * Rewrites every commit of the architecture upload store into an output store so that each commit
 * keeps only included architectures whose content differs from what its first parent's branch
 * holds, plus deletions of paths that branch still holds. minimizeStore visits branches parents
 * first, reads each commit at its own timestamp and hands it to rewriteCommit, which writes the
 * reduced commit at the same branch and timestamp. A map from branch and path to architecture,
 * shared by all commits of one run, records what each branch has set so later commits can be
 * compared against it. includedArchitectures restricts which paths survive; when it is empty,
 * every path passes.
 */
package com.melnevo.index.external.tools;

import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.options.AOption;

/**
 * Removes older architecture versions from the backup.
 */
public class ExternalArchitectureUploadIndexMinimizer extends ExternalUploadMinimizerBase {

	private static final SchemaEntry EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA = new SchemaEntry(
			ExternalArchitectureUploadIndex.class);
	private final Set<String> includedArchitectures = new HashSet<>();

	@Override
	protected String getChangedStoreName() {
		return "external-architecture-uploads";
	}

	@Override
	protected void minimizeStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {

		TwoDimHashMap<String, String, String> architectureByBranchAndPath = new TwoDimHashMap<>();

		// Parent branches come first so the map already holds a parent branch's architectures when
		// commits of a child branch are compared against them.
		for (String branch : orderParentsFirst(commitsByBranch)) {
			List<ParentedCommitDescriptor> commits = commitsByBranch.get(branch);
			int count = 0;
			for (ParentedCommitDescriptor commitDescriptor : commits) {
				// The counter restarts for each branch, so progress is reported per branch.
				System.out.println("  Commit " + ++count + " of " + commits.size());
				ExternalArchitectureUploadIndex index = new ExternalArchitectureUploadIndex(
						HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp())
								.createStore(inputStore, EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA));
				ArchitectureUploadInfo commit = index.getCommitInfo();
				printlnCommit("in:  ", commit);
				// rewriteCommit both writes the reduced commit to the output store and updates the
				// shared map, so later commits compare against this commit's result.
				printlnCommit("out: ", rewriteCommit(commit, commitDescriptor, outputStore, architectureByBranchAndPath));
			}

		}
	}

	private ArchitectureUploadInfo rewriteCommit(ArchitectureUploadInfo uploadInfo,
			ParentedCommitDescriptor commit, CompressingStore outputStore,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath) throws StorageException {
		String branchName = commit.getBranchName();
		String parentBranchName = getParentBranchName(commit);
		// Deletions are computed before additions; a path both deleted and re-uploaded in one
		// commit is first removed from the branch's map and then stored again if it differs from
		// the parent branch's value.
		List<String> deletedArchitectures = calculateDeletedArchitectures(uploadInfo, architectureByBranchAndPath,
				branchName, parentBranchName);

		// Next, we build a minimized architecture commit, where we remove all architectures that are unchanged compared
		// to the parent branch or that are not part of the given includedArchitectures (if the latter is given).
		ArchitectureUploadInfo newCommit = createMinimizedArchitectureUploadCommit(uploadInfo,
				architectureByBranchAndPath, branchName, parentBranchName, deletedArchitectures);

		// Finally, after creating the new commit, we store it on the same branch and with the same timestamp.
		ExternalArchitectureUploadIndex outputIndex = new ExternalArchitectureUploadIndex(
				HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp()).
						createStore(outputStore, EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA));
		outputIndex.setCommitInfo(newCommit);
		return newCommit;
	}

	private static List<String> orderParentsFirst(Map<String, List<ParentedCommitDescriptor>> commitsByBranch) {
		List<String> ordered = new ArrayList<>();
		Set<String> visited = new HashSet<>();
		for (String branch : commitsByBranch.keySet()) {
			addParentsFirst(branch, commitsByBranch, visited, ordered);
		}
		return ordered;
	}

	private static void addParentsFirst(String branch, Map<String, List<ParentedCommitDescriptor>> commitsByBranch,
			Set<String> visited, List<String> ordered) {
		// The visited check stops repeated or cyclic visits; since consecutive commits on a branch
		// have that same branch as parent, the recursion returns right away for them, and a null
		// or unknown parent branch ends the descent.
		if (branch == null || !commitsByBranch.containsKey(branch) || !visited.add(branch)) {
			return;
		}
		for (ParentedCommitDescriptor commit : commitsByBranch.get(branch)) {
			addParentsFirst(getParentBranchName(commit), commitsByBranch, visited, ordered);
		}
		ordered.add(branch);
	}

	private static String getParentBranchName(ParentedCommitDescriptor commit) {
		// Commits without parents yield null, which marks a root commit for the comparisons below.
		CommitDescriptor firstParentCommit = commit.getFirstParentCommit();
		if (firstParentCommit != null) {
			return firstParentCommit.getBranchName();
		}
		return null;
	}

	private ArchitectureUploadInfo createMinimizedArchitectureUploadCommit(ArchitectureUploadInfo commit,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath,
			String branchName, String parentBranchName, List<String> deletedArchitectures) {
		List<String> architectures = new ArrayList<>();
		List<String> uniformPaths = new ArrayList<>();
		List<String> uniformPathsInCommit = commit.getUniformPaths();
		for (int i = 0; i < uniformPathsInCommit.size(); i++) {
			String path = uniformPathsInCommit.get(i);
			String architecture = commit.getArchitectures().get(i);
			if (!isArchitectureIncluded(path)) {
				continue;
			}

			// A root commit keeps every included path. Example: the parent branch maps "a.arch" to
			// X; an upload of X for "a.arch" is dropped, while an upload of Y is kept and recorded
			// as Y for the current branch.
			if (parentBranchName == null
					|| architectureHasChanged(architecture, path, parentBranchName, architectureByBranchAndPath)) {
				uniformPaths.add(path);
				architectures.add(architecture);
				// Only kept architectures are recorded, so a branch's map holds just what was
				// written on that branch.
				architectureByBranchAndPath.putValue(branchName, path, architecture);
			}
		}

		ArchitectureUploadInfo newCommit = new ArchitectureUploadInfo(commit.getUsername(),
				commit.getMessage(), uniformPaths, architectures, deletedArchitectures);
		return newCommit;
	}

	private static boolean architectureHasChanged(String architecture, String path, String parentBranchName,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath) {
		// Any stored value that is not equal to the uploaded string counts as a change.
		return !architecture.equals(architectureByBranchAndPath
				.getValue(parentBranchName, path));
	}

	private List<String> calculateDeletedArchitectures(ArchitectureUploadInfo commit,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath, String branchName,
			String parentBranchName) {
		List<String> deletedArchitectures = new ArrayList<>();
		for (String deletedArchitecturePath : commit.getDeletedArchitectures()) {
			if (!isArchitectureIncluded(deletedArchitecturePath)) {
				continue;
			}

			// A deletion is kept only if the parent branch has a value for the path; otherwise
			// there is nothing to delete and it is dropped. The entry is removed from the current
			// branch's map, not from the parent's.
			if (parentBranchName != null && architectureByBranchAndPath
					.getValue(parentBranchName, deletedArchitecturePath) != null) {
				architectureByBranchAndPath.remove(branchName, deletedArchitecturePath);
				deletedArchitectures.add(deletedArchitecturePath);
			}
		}
		return deletedArchitectures;
	}

	private boolean isArchitectureIncluded(String architecturePath) {
		// An empty set means no restriction, so all paths are included.
		return includedArchitectures.isEmpty() || includedArchitectures.contains(architecturePath);
	}

	@AOption(shortName = 'a', longName = "architecture", description = "Adds an architecture uniform path that should be kept.")
	public void addIncludedArchitecture(String architecturePath) {
		includedArchitectures.add(architecturePath);
	}

	private static void printlnCommit(String prefix, ArchitectureUploadInfo commit) {
		System.out.println("    " + prefix + commit.getUniformPaths() + " - " + commit.getDeletedArchitectures());
	}

}
