package org.solmerio.engine.index.repository.filesystem;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/**
 * The cache of a file system connection, written as imports write it.
 */
class FileSystemRepositoryConnectionTest {

	/** The imported directory. */
	@TempDir
	Path temp;

	/**
	 * After a first import (revision 10) added A.java and B.java and a second (revision 20) edited A.java and deleted
	 * B.java, the contents at the older revision are those of that revision, not of the head.
	 */
	@Test
	void readsContentOfOlderRevision() throws Exception {
		IStore rawStore = new InMemoryStore();
		String base = temp.toFile().getAbsolutePath();
		FileSystemCacheIndex first = openForWriting(rawStore, 10);
		first.setFileSystemCacheEntry(base, "A.java", new FileSystemCacheEntry("A.java", bytes("class A {}"), 1));
		first.setFileSystemCacheEntry(base, "B.java", new FileSystemCacheEntry("B.java", bytes("class B {}"), 1));
		FileSystemCacheIndex second = openForWriting(rawStore, 20);
		second.setFileSystemCacheEntry(base, "A.java", new FileSystemCacheEntry("A.java", bytes("class A { }"), 2));
		second.removeFileSystemCacheEntry(base, "B.java");

		FileSystemRepositoryConnection connection = new FileSystemRepositoryConnection("fs", "master",
				temp.toFile(), new IncludeExcludeAntPatternSupport(), null, null, false, null, 30, rawStore, false);
		CommitTreeRevision revision = new CommitTreeRevision("10", "master");
		assertThat(connection.getContent("A.java", revision)).isEqualTo(bytes("class A {}"));
		assertThat(connection.getContent("B.java", revision)).isEqualTo(bytes("class B {}"));
	}

	/** A file cached by an import and since deleted from the directory gives a revision whose change set deletes it. */
	@Test
	void storesChangeSetOfDeletedFile() throws Exception {
		IStore rawStore = new InMemoryStore();
		openForWriting(rawStore, 10).setFileSystemCacheEntry(temp.toFile().getAbsolutePath(), "A.java",
				new FileSystemCacheEntry("A.java", bytes("class A {}"), 1));

		FileSystemRepositoryConnection connection = new FileSystemRepositoryConnection("fs", "master",
				temp.toFile(), new IncludeExcludeAntPatternSupport(), null, null, false, null, 20, rawStore, false);
		CommitTree tree = new CommitTreeIndex(new InMemoryStore()).loadTree();
		assertThat(connection.expandCommitTree(tree)).isTrue();
		CommitTreeRevision revision = new CommitTreeRevision("20", "master");
		assertThat(tree.getNodeByRevision(revision)).isNotNull();
		assertThat(connection.getChangeSet(revision, null).getChangeInfo("A.java").getChangeType())
				.isEqualTo(ERepositoryChangeType.DELETE);
	}

	/** Opens the cache to write the revision of the given timestamp, as an import does. */
	private static FileSystemCacheIndex openForWriting(IStore rawStore, long timestamp) throws Exception {
		return new FileSystemCacheIndex(HistoryAccessOption.readHeadWriteTimestamp("master", timestamp)
				.createStore(rawStore, new SchemaEntry(FileSystemCacheIndex.class)));
	}

	/** Returns the UTF-8 bytes of the text. */
	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
