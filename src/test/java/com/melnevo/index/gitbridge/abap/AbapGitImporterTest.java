package com.melnevo.index.gitbridge.abap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.logging.NoOpLogger;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;

/**
 * Tests the SAP/git bridge: {@link AbapGitImporter} commits ABAP exports (ZIP files made in the test) to a git
 * repository, as the ABAP repository updater runs it.
 */
class AbapGitImporterTest {

	/** Path of the report in the export and in the repository. */
	private static final String REPORT = "ZPACK/PROG/ZREPORT.abap";

	/** Directory for the exports and the repository. */
	@TempDir
	Path temp;

	/**
	 * A first full export becomes the initial commit; a later incremental export is committed as the changes of its
	 * developers, with the transport request as message.
	 */
	@Test
	void commitsInitialAndIncrementalExport() throws Exception {
		// The first export has no export_meta_data.xml; it is expected to become the initial
		// commit with the start message checked below.
		Path initial = zip("export_AB1_20240102-030405.zip", Map.of("export_log.txt",
				"INFO : Export started\nINFO : Export finished: 01/02/2024 03:04:05", "object_meta_data.xml",
				objectMetaData("2024-01-01", "10:00:00"), "sources/" + REPORT, "REPORT zreport.\nWRITE 'one'.\n"));
		// This export's meta data leaves IS_FULL_EXPORT empty, and its object meta data names the
		// developer and transport request checked on the second commit.
		Path incremental = zip("export_AB1_20240103-030405.zip", Map.of("export_log.txt",
				"INFO : Export finished: 01/03/2024 03:04:05", "export_meta_data.xml",
				"<asx:abap xmlns:asx=\"http://www.sap.com/abapxml\"><asx:values><DATA><item><SYSID>AB1</SYSID>"
						+ "<IS_FULL_EXPORT></IS_FULL_EXPORT><TIMEZONE>UTC</TIMEZONE><TO_DATE>2024-01-03</TO_DATE>"
						+ "<TO_TIME>03:00:00</TO_TIME><FINISHED_DATE>2024-01-03</FINISHED_DATE>"
						+ "<FINISHED_TIME>03:04:05</FINISHED_TIME></item></DATA></asx:values></asx:abap>",
				"object_meta_data.xml", objectMetaData("2024-01-02", "12:00:00"), "sources/" + REPORT,
				"REPORT zreport.\nWRITE 'two'.\n"));
		CanonicalFile repository = new CanonicalFile(temp.resolve("repo").toFile());

		// The importer is closed before the repository is read back through git.
		try (AbapGitImporter importer = new AbapGitImporter(repository, "nomail.com", 180, false, new NoOpLogger())) {
			assertTrue(importer.updateRepository(new CanonicalFile(initial.toFile())).isAnyCommitPerformed());
			assertTrue(importer.updateRepository(new CanonicalFile(incremental.toFile())).isAnyCommitPerformed());
		}

		try (Git git = Git.open(repository)) {
			List<RevCommit> commits = new ArrayList<>();
			// The log runs newest first, so index 1 is the initial commit and index 0 the
			// incremental one.
			git.log().call().forEach(commits::add);
			assertEquals(2, commits.size());
			RevCommit first = commits.get(1);
			// The start message names the system ID and the export file name.
			assertEquals("Start of incremental analysis of ABAP code\n(import from AB1 by export_AB1_20240102-030405.zip).",
					first.getFullMessage().strip());
			assertEquals("REPORT zreport.\nWRITE 'one'.\n", read(git, first, REPORT));
			RevCommit second = commits.get(0);
			// The author comes from UNAM, and the message from TR_TEXT followed by TR_ID in
			// parentheses.
			assertEquals("DEVELOPER", second.getAuthorIdent().getName());
			assertTrue(second.getFullMessage().contains("Report change (AB1K900001)"), second.getFullMessage());
			assertEquals("REPORT zreport.\nWRITE 'two'.\n", read(git, second, REPORT));
		}
	}

	/** An export whose object meta data cannot be read is rejected and leaves the repository at its last commit. */
	@Test
	void rejectsExportWithUnreadableMetaData() throws Exception {
		Path initial = zip("export_AB1_20240102-030405.zip", Map.of("export_log.txt",
				"INFO : Export finished: 01/02/2024 03:04:05", "object_meta_data.xml",
				objectMetaData("2024-01-01", "10:00:00"), "sources/" + REPORT, "REPORT zreport.\n"));
		// The object meta data here is cut off with unclosed elements, so it cannot be parsed.
		Path broken = zip("export_AB1_20240103-030405.zip", Map.of("export_log.txt",
				"INFO : Export finished: 01/03/2024 03:04:05", "object_meta_data.xml", "<asx:abap><DATA><item>",
				"sources/" + REPORT, "REPORT zreport.\nWRITE 'two'.\n"));
		CanonicalFile repository = new CanonicalFile(temp.resolve("repo").toFile());

		try (AbapGitImporter importer = new AbapGitImporter(repository, "nomail.com", 180, false, new NoOpLogger())) {
			// This commit is the one the failed import is expected to return to.
			importer.updateRepository(new CanonicalFile(initial.toFile()));
			GitBridgeException exception = assertThrows(GitBridgeException.class,
					() -> importer.updateRepository(new CanonicalFile(broken.toFile())));
			assertTrue(exception.getMessage().contains("Repository reset"), exception.getMessage());
		}

		try (Git git = Git.open(repository)) {
			RevCommit head = git.log().setMaxCount(1).call().iterator().next();
			assertTrue(head.getFullMessage().startsWith("Start of incremental analysis of ABAP code"));
			// The work tree file is read, so the reset must restore the files as well as the
			// branch.
			assertEquals("REPORT zreport.\n", Files.readString(temp.resolve("repo").resolve(REPORT)));
		}
	}

	/** A reset after commits to an empty repository returns to the empty repository. */
	@Test
	void resetReturnsToEmptyRepository() throws Exception {
		// The repository starts out without any commit, so the reset point taken from HEAD is the
		// empty state.
		try (ZipToGitImporter importer = new ZipToGitImporter(new CanonicalFile(temp.resolve("repo").toFile()))) {
			importer.useHeadAsResetRevision();
			Files.writeString(temp.resolve("repo").resolve("a.abap"), "REPORT a.\n");
			importer.add(List.of("a.abap"));
			importer.commit("DEVELOPER", "developer@nomail.com", Instant.EPOCH, "First", false);
			importer.resetGit();
			// After the reset, the repository has no commits and no files in the work tree.
			assertTrue(importer.isInitialRepository());
			assertEquals(List.of(), importer.findPathsInWorkTree("**"));
		}
	}

	/** Returns the object meta data of the report, changed at the given date and time. */
	private static String objectMetaData(String date, String time) {
		// PATH equals REPORT, and the source entry sits under "sources/" + REPORT, so it lands at
		// REPORT in the repository.
		return "<asx:abap xmlns:asx=\"http://www.sap.com/abapxml\"><asx:values><DATA><item><UDAT>" + date
				+ "</UDAT><UTIME>" + time + "</UTIME><UNAM>DEVELOPER</UNAM><DEVCLASS>ZPACK</DEVCLASS>"
				+ "<OBJNAME>ZREPORT</OBJNAME><OBJTYPE>PROG</OBJTYPE><PATH>" + REPORT + "</PATH>"
				+ "<TR_ID>AB1K900001</TR_ID><TR_TEXT>Report change</TR_TEXT></item></DATA></asx:values></asx:abap>";
	}

	/** Writes a ZIP file with the given entries. */
	private Path zip(String name, Map<String, String> entries) throws Exception {
		Path zip = temp.resolve(name);
		// Map.of iterates in no fixed order, so the entry order in the ZIP can vary between runs.
		// Closing the ZipOutputStream writes the archive's directory and also closes the file
		// stream.
		try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				zipOut.putNextEntry(new ZipEntry(entry.getKey()));
				zipOut.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
				zipOut.closeEntry();
			}
		}
		return zip;
	}

	/** Reads the file at the given path in the given commit. */
	private static String read(Git git, RevCommit commit, String path) throws Exception {
		try (TreeWalk walk = TreeWalk.forPath(git.getRepository(), path, commit.getTree())) {
			// Index 0 is the only tree in the walk, the commit's tree.
			return new String(git.getRepository().open(walk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
		}
	}
}
