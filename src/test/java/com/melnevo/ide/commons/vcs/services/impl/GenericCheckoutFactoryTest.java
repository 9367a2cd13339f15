package com.melnevo.ide.commons.vcs.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.ChangeSet;
import com.melnevo.ide.commons.vcs.ICheckout;

/**
 * Tests the git access of the IDE plug-ins: {@link GenericCheckoutFactory} opens the checkout of a project folder
 * (a small git repository made in the test) and lists its revisions and changed files.
 */
class GenericCheckoutFactoryTest {

	/** Root of the project: the work tree of the repository. */
	@TempDir
	Path workTree;

	/**
	 * The checkout found from a sub folder lists the newest revisions first (first-parent chain) and the changes since
	 * an old revision: committed ones together with staged ones.
	 */
	@Test
	void listsRevisionsAndChangesSinceRevision() throws Exception {
		RevCommit first;
		RevCommit second;
		try (Git git = Git.init().setDirectory(workTree.toFile()).call()) {
			write("a.txt", "one");
			write("b.txt", "bee");
			git.add().addFilepattern(".").call();
			first = commit(git, "first");
			write("a.txt", "two");
			Files.delete(workTree.resolve("b.txt"));
			write("sub/c.txt", "sea");
			git.add().addFilepattern(".").call();
			// The file is already gone from disk, but adding "." in JGit does not stage removals,
			// so only this rm drops b.txt from the index and from the second commit.
			git.rm().addFilepattern("b.txt").call();
			second = commit(git, "second");
			// d.txt is staged but never committed: it counts as created only if staged changes are
			// merged into the changes since first.
			write("d.txt", "dee");
			git.add().addFilepattern("d.txt").call();
		}

		Optional<ICheckout> checkout = new GenericCheckoutFactory().openCheckout(projectAt(workTree.resolve("sub")));
		assertTrue(checkout.isPresent());
		try (ICheckout gitCheckout = checkout.get()) {
			// Asking for 5 revisions gives just the 2 that exist, newest first.
			assertEquals(List.of(ObjectId.toString(second), ObjectId.toString(first)),
					gitCheckout.getMostRecentRevisions(5));
			assertEquals(List.of(ObjectId.toString(second)), gitCheckout.getMostRecentRevisions(1));

			ChangeSet changes = gitCheckout.getChanges(first.getName());
			assertEquals(Set.of("sub/c.txt", "d.txt"), names(changes.getCreatedFiles()));
			assertEquals(Set.of("a.txt"), names(changes.getModifiedFiles()));
			assertEquals(Set.of("b.txt"), names(changes.getRemovedFiles()));
		}
	}

	/** A folder outside any repository has no checkout. */
	@Test
	void findsNoCheckoutOutsideRepository() throws Exception {
		// This test's temporary folder gets no repository, unlike the one above.
		assertTrue(new GenericCheckoutFactory().openCheckout(projectAt(workTree)).isEmpty());
	}

	/** Writes a file of the work tree. */
	private void write(String path, String content) throws Exception {
		Path file = workTree.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

	/** Commits the index with a fixed author. */
	private static RevCommit commit(Git git, String message) throws Exception {
		return git.commit().setMessage(message).setAuthor("Tester", "tester@localhost")
				.setCommitter("Tester", "tester@localhost").call();
	}

	/** Returns the work-tree relative paths of the given files. */
	private Set<String> names(Set<ResourceReference> files) {
		Set<String> names = new TreeSet<>();
		for (ResourceReference file : files) {
			// Both paths are made absolute and normalized so relativize works, and backslashes
			// become slashes so the names match on Windows.
			names.add(workTree.toAbsolutePath().normalize().relativize(file.toPath().normalize()).toString().replace('\\', '/'));
		}
		return names;
	}

	/** Returns an IDE project whose root folder is the given directory. */
	private static IIDEProject projectAt(Path root) throws Exception {
		Files.createDirectories(root);
		ResourceReference reference = ResourceReference.forFolder(root.toUri());
		IPhysicalResource rootDirectory = new IPhysicalResource() {
			@Override
			public String getPath() {
				return root.toString();
			}

			@Override
			public String getName() {
				return root.getFileName().toString();
			}

			@Override
			public Optional<IIDEProject> getIDEProject() {
				return Optional.empty();
			}

			@Override
			public boolean isFolder() {
				return true;
			}

			@Override
			public ResourceReference toReference() {
				return reference;
			}
		};
		return new IIDEProject() {
			@Override
			public IPhysicalResource getRootDirectory() {
				return rootDirectory;
			}

			@Override
			public Object getProject() {
				return root;
			}
		};
	}
}
