package com.melnevo.index.gitbridge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Writes the content of ZIP files (e.g. exports of ABAP systems) into the work tree of a local Git repository and
 * commits it. All paths are relative to the work tree and use forward slashes. Changes are staged by
 * {@link #add(List)}, {@link #delete(List, boolean)}, {@link #move(String, String, boolean)} and {@link #update()}
 * and committed by {@link #commit(String, String, Instant, String, boolean)}; {@link #resetGit()} discards everything
 * since the reset revision.
 */
public class ZipToGitImporter implements AutoCloseable {

	/** Name of the Git directory, which is never touched by work tree operations. */
	private static final String GIT_DIRECTORY = Constants.DOT_GIT;

	/** The Git repository. */
	private final Git git;

	/** The work tree of the repository. */
	private final File workTree;

	/** Transformation applied to the paths of extracted ZIP entries (identity by default). */
	private Function<String, String> pathTransformation = Function.identity();

	/** The commit {@link #resetGit()} returns to; null for the empty repository if set, otherwise HEAD at reset time. */
	private ObjectId resetRevision = null;

	/** Whether {@link #useHeadAsResetRevision()} was called. */
	private boolean resetRevisionSet = false;

	/**
	 * Opens the Git repository at the given location, creating an empty repository (and the directory) if there is
	 * none yet.
	 */
	public ZipToGitImporter(CanonicalFile gitRepositoryLocation) throws GitBridgeException {
		try {
			FileSystemUtils.ensureDirectoryExists(gitRepositoryLocation);
			if (new File(gitRepositoryLocation, GIT_DIRECTORY).isDirectory()) {
				git = Git.open(gitRepositoryLocation);
			} else {
				git = Git.init().setDirectory(gitRepositoryLocation).call();
			}
			workTree = git.getRepository().getWorkTree();
		} catch (IOException | GitAPIException e) {
			throw new GitBridgeException("Cannot open or create Git repository at " + gitRepositoryLocation, e);
		}
	}

	/** Returns the work tree of the repository. */
	public File getWorkTree() {
		return workTree;
	}

	/** Sets the transformation applied to the paths of extracted ZIP entries. */
	public void setPathTransformation(Function<String, String> pathTransformation) {
		this.pathTransformation = pathTransformation;
	}

	/** Returns whether the repository has no commit yet. */
	public boolean isInitialRepository() throws GitBridgeException {
		return resolveHead() == null;
	}

	/** Makes the current HEAD the revision {@link #resetGit()} returns to. */
	public void useHeadAsResetRevision() throws GitBridgeException {
		resetRevision = resolveHead();
		resetRevisionSet = true;
	}

	/**
	 * Discards all changes since the reset revision (see {@link #useHeadAsResetRevision()}, HEAD if none was set):
	 * commits, staged and unstaged changes and untracked files.
	 */
	public void resetGit() throws GitBridgeException {
		try {
			ObjectId target = resetRevision;
			if (target == null && !resetRevisionSet) {
				target = resolveHead();
			}
			if (target == null) {
				// nothing committed at the reset revision: the empty repository is the clean state
				git.rm().setCached(true).addFilepattern(".").call();
				deleteWorkTreeContent(Collections.emptySet());
				makeHeadUnborn();
				return;
			}
			git.reset().setMode(ResetType.HARD).setRef(target.name()).call();
			git.clean().setCleanDirectories(true).setForce(true).call();
		} catch (GitAPIException | IOException e) {
			throw new GitBridgeException("Cannot reset Git repository " + workTree, e);
		}
	}

	/** Returns the commit time of HEAD, {@link Instant#EPOCH} if there is no commit yet. */
	public Instant getLastCommitTime() throws GitBridgeException {
		ObjectId head = resolveHead();
		if (head == null) {
			return Instant.EPOCH;
		}
		try (RevWalk walk = new RevWalk(git.getRepository())) {
			return walk.parseCommit(head).getCommitterIdent().getWhen().toInstant();
		} catch (IOException e) {
			throw new GitBridgeException("Cannot read HEAD commit of " + workTree, e);
		}
	}

	/** Returns the paths changed by the commits (reachable from HEAD) committed after the given time. */
	public Set<String> getChangedFilesSince(Instant time) throws GitBridgeException {
		Set<String> paths = new HashSet<>();
		ObjectId head = resolveHead();
		if (head == null) {
			return paths;
		}
		Repository repository = git.getRepository();
		try (RevWalk walk = new RevWalk(repository); ObjectReader reader = repository.newObjectReader()) {
			walk.markStart(walk.parseCommit(head));
			for (RevCommit commit : walk) {
				if (!commit.getCommitterIdent().getWhen().toInstant().isAfter(time)) {
					continue;
				}
				try (TreeWalk treeWalk = new TreeWalk(repository)) {
					treeWalk.setRecursive(true);
					if (commit.getParentCount() == 0) {
						treeWalk.addTree(new EmptyTreeIterator());
					} else {
						treeWalk.addTree(walk.parseCommit(commit.getParent(0)).getTree());
					}
					treeWalk.addTree(commit.getTree());
					for (DiffEntry entry : DiffEntry.scan(treeWalk)) {
						if (!DiffEntry.DEV_NULL.equals(entry.getOldPath())) {
							paths.add(entry.getOldPath());
						}
						if (!DiffEntry.DEV_NULL.equals(entry.getNewPath())) {
							paths.add(entry.getNewPath());
						}
					}
				}
			}
		} catch (IOException e) {
			throw new GitBridgeException("Cannot read history of " + workTree, e);
		}
		return paths;
	}

	/** Fails if the work tree or index have changes that are not committed. */
	public void checkCleanWorkTree(String importName) throws GitBridgeException {
		try {
			Status status = git.status().call();
			if (!status.isClean()) {
				Set<String> uncommitted = new HashSet<>(status.getUncommittedChanges());
				uncommitted.addAll(status.getUntracked());
				throw new GitBridgeException("Work tree " + workTree + " is not clean after importing " + importName
						+ ". Uncommitted changes: " + uncommitted);
			}
		} catch (GitAPIException e) {
			throw new GitBridgeException("Cannot determine status of " + workTree, e);
		}
	}

	/** Deletes everything in the work tree except the Git directory and the given top-level entries. */
	public void deleteWorkTreeContent(Set<String> topLevelNamesToKeep) throws GitBridgeException {
		File[] children = workTree.listFiles();
		if (children == null) {
			throw new GitBridgeException("Cannot list work tree " + workTree);
		}
		for (File child : children) {
			if (child.getName().equals(GIT_DIRECTORY) || topLevelNamesToKeep.contains(child.getName())) {
				continue;
			}
			FileSystemUtils.deleteRecursively(child);
		}
	}

	/**
	 * Restores the given files to their content in HEAD. Files that are not part of HEAD are deleted from the work
	 * tree.
	 */
	public void replaceWithHead(List<String> paths) throws GitBridgeException {
		if (paths.isEmpty()) {
			return;
		}
		ObjectId head = resolveHead();
		List<String> pathsInHead = new ArrayList<>();
		for (String path : paths) {
			if (head != null && existsInCommit(head, path)) {
				pathsInHead.add(path);
			} else {
				FileSystemUtils.deleteRecursively(resolve(path));
			}
		}
		if (pathsInHead.isEmpty()) {
			return;
		}
		try {
			git.checkout().setStartPoint(head.name()).addPaths(pathsInHead).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Cannot restore files from HEAD in " + workTree, e);
		}
	}

	/** Stages the modifications and deletions of all tracked files, so the index matches the work tree. */
	public void update() throws GitBridgeException {
		try {
			git.add().addFilepattern(".").setUpdate(true).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Cannot stage changes in " + workTree, e);
		}
	}

	/** Stages the given files (added or modified). */
	public void add(List<String> paths) throws GitBridgeException {
		if (paths.isEmpty()) {
			return;
		}
		try {
			AddCommand add = git.add();
			paths.forEach(add::addFilepattern);
			add.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Cannot stage files in " + workTree, e);
		}
	}

	/** Returns the content of the file in the work tree. */
	public String readContent(String path, Charset encoding) throws GitBridgeException {
		try {
			return Files.readString(resolve(path).toPath(), encoding);
		} catch (IOException e) {
			throw new GitBridgeException("Cannot read " + path + " in " + workTree, e);
		}
	}

	/** Replaces the content of the file in the work tree. */
	public void replaceContent(String path, String content, Charset encoding) throws GitBridgeException {
		try {
			Files.writeString(resolve(path).toPath(), content, encoding);
		} catch (IOException e) {
			throw new GitBridgeException("Cannot write " + path + " in " + workTree, e);
		}
	}

	/** Returns whether the path denotes a file in the work tree. */
	public boolean isFile(String path) {
		return resolve(path).isFile();
	}

	/**
	 * Returns the paths of the files in the work tree (outside the Git directory) that match the given ANT pattern
	 * (e.g. "**.abap"), sorted.
	 */
	public List<String> findPathsInWorkTree(String antPattern) throws GitBridgeException {
		Pattern pattern = AntPatternUtils.convertPattern(antPattern, true);
		Path root = workTree.toPath();
		List<String> result = new ArrayList<>();
		try (Stream<Path> files = Files.walk(root)) {
			files.filter(Files::isRegularFile).map(file -> root.relativize(file).toString().replace('\\', '/'))
					.filter(path -> !path.startsWith(GIT_DIRECTORY + "/") && pattern.matcher(path).matches())
					.sorted().forEach(result::add);
		} catch (IOException e) {
			throw new GitBridgeException("Cannot list files of " + workTree, e);
		}
		return result;
	}

	/**
	 * Writes all file entries of the ZIP whose name starts with the given prefix into the work tree (at their
	 * transformed path without the prefix, see {@link #setPathTransformation(Function)}, whose BW transformation is
	 * keyed by such paths) and returns the written paths.
	 */
	public List<String> extractZipToWorkTree(ZipFile zip, String prefix) throws GitBridgeException {
		List<String> paths = new ArrayList<>();
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.isDirectory() || !entry.getName().startsWith(prefix)) {
				continue;
			}
			String path = pathTransformation.apply(entry.getName().substring(prefix.length()));
			File target = resolve(path);
			if (!target.toPath().normalize().startsWith(workTree.toPath().normalize())) {
				throw new GitBridgeException(
						"Cannot extract " + entry.getName() + " of " + zip.getName() + ": it is outside " + workTree);
			}
			try (InputStream input = zip.getInputStream(entry)) {
				FileSystemUtils.ensureParentDirectoryExists(target);
				Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new GitBridgeException("Cannot extract " + entry.getName() + " of " + zip.getName(), e);
			}
			paths.add(path);
		}
		return paths;
	}

	/**
	 * Deletes the given paths from the work tree and stages the deletion. Directories are only deleted if
	 * {@code recursive}. Returns the paths that could not be deleted (e.g. because they do not exist).
	 */
	public List<String> delete(List<String> paths, boolean recursive) throws GitBridgeException {
		List<String> notDeleted = new ArrayList<>();
		List<String> deleted = new ArrayList<>();
		for (String path : paths) {
			File file = resolve(path);
			if (file.isFile() || (recursive && file.isDirectory())) {
				FileSystemUtils.deleteRecursively(file);
				deleted.add(path);
			} else {
				notDeleted.add(path);
			}
		}
		stageRemoval(deleted);
		return notDeleted;
	}

	/**
	 * Moves the file or directory from the source to the destination path and stages the move. A missing source is an
	 * error unless {@code ignoreMissingSource}.
	 */
	public void move(String sourcePath, String destinationPath, boolean ignoreMissingSource)
			throws GitBridgeException {
		File source = resolve(sourcePath);
		if (!source.exists()) {
			if (ignoreMissingSource) {
				return;
			}
			throw new GitBridgeException("Cannot move " + sourcePath + ": it does not exist in " + workTree);
		}
		File destination = resolve(destinationPath);
		try {
			FileSystemUtils.ensureParentDirectoryExists(destination);
			Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new GitBridgeException("Cannot move " + sourcePath + " to " + destinationPath, e);
		}
		stageRemoval(Collections.singletonList(sourcePath));
		add(Collections.singletonList(destinationPath));
	}

	/**
	 * Commits the staged changes with the given user as author and committer at the given time. Returns false without
	 * committing if nothing is staged, unless {@code allowEmpty}.
	 */
	public boolean commit(String userName, String email, Instant commitTime, String message, boolean allowEmpty)
			throws GitBridgeException {
		try {
			if (!allowEmpty && !hasStagedChanges()) {
				return false;
			}
			PersonIdent person = new PersonIdent(userName, email, Date.from(commitTime), TimeZone.getTimeZone("UTC"));
			git.commit().setAuthor(person).setCommitter(person).setMessage(message).setAllowEmpty(allowEmpty)
					.call();
			return true;
		} catch (GitAPIException e) {
			throw new GitBridgeException("Cannot commit to " + workTree, e);
		}
	}

	/** Returns whether the index differs from HEAD. */
	private boolean hasStagedChanges() throws GitAPIException {
		Status status = git.status().call();
		return !status.getAdded().isEmpty() || !status.getChanged().isEmpty() || !status.getRemoved().isEmpty();
	}

	/** Removes the given paths from the index (the files are already gone from the work tree). */
	private void stageRemoval(List<String> paths) throws GitBridgeException {
		if (paths.isEmpty()) {
			return;
		}
		try {
			RmCommand rm = git.rm().setCached(true);
			paths.forEach(rm::addFilepattern);
			rm.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Cannot stage deletions in " + workTree, e);
		}
	}

	/** Returns whether the path exists in the tree of the given commit. */
	private boolean existsInCommit(ObjectId commitId, String path) throws GitBridgeException {
		Repository repository = git.getRepository();
		try (RevWalk walk = new RevWalk(repository)) {
			RevCommit commit = walk.parseCommit(commitId);
			try (TreeWalk treeWalk = TreeWalk.forPath(repository, path, commit.getTree())) {
				return treeWalk != null;
			}
		} catch (IOException e) {
			throw new GitBridgeException("Cannot read commit " + commitId.name() + " of " + workTree, e);
		}
	}

	/** Deletes the current branch so that HEAD has no commit; does nothing if HEAD is detached or unborn. */
	private void makeHeadUnborn() throws IOException, GitBridgeException {
		Repository repository = git.getRepository();
		String branch = repository.getFullBranch();
		ObjectId head = resolveHead();
		if (head == null || branch == null || !branch.startsWith(Constants.R_HEADS)) {
			return;
		}
		RefUpdate detach = repository.updateRef(Constants.HEAD, true);
		detach.setNewObjectId(head);
		detach.forceUpdate();
		RefUpdate deletion = repository.updateRef(branch);
		deletion.setForceUpdate(true);
		deletion.delete();
		repository.updateRef(Constants.HEAD).link(branch);
	}

	/** Returns the id of the HEAD commit, null if there is none. */
	private ObjectId resolveHead() throws GitBridgeException {
		try {
			return git.getRepository().resolve(Constants.HEAD);
		} catch (IOException e) {
			throw new GitBridgeException("Cannot resolve HEAD of " + workTree, e);
		}
	}

	/** Returns the file for the work tree path. */
	private File resolve(String path) {
		return new File(workTree, path);
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		git.close();
	}
}
