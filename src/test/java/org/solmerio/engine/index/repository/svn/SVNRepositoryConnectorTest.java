package org.solmerio.engine.index.repository.svn;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.BundleContext;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.SimpleLogger;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

import com.melnevo.index.StartedServer;

/**
 * The SVN connector, as the bundle context registers it and project creation validates and configures it, and the
 * connection its change retriever and content updater create from the trigger's parameters, on a file:// repository
 * made in the test with SVNKit.
 */
class SVNRepositoryConnectorTest {

	/** Directory of the SVN repository. */
	@TempDir
	Path temp;

	/**
	 * Validation accepts an integer start revision and refuses another; the connection builds the commit tree of
	 * trunk and branch up to head, reads each revision's author, message and file content; through the path suffix
	 * and from a start revision it reads only trunk from that revision on.
	 */
	@Test
	void readsLocalRepository() throws Exception {
		// Revisions 1 to 5 by alice: trunk added, the feature branch copied from it, trunk edited,
		// the branch edited, then the branch deleted.
		SVNURL url = createRepository();
		// This is the directory or jar the compiled classes were loaded from. The bundle is
		// described with a subdirectory of it named after the bundle.
		File classes = new File(BundleContext.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// Constructing the bundle context registers the SVN connector, which the validation below
		// needs to find by its type "SVN".
		new BundleContext(new BundleInfo("org.solmerio.engine.index", new File(classes, "org.solmerio.engine.index"),
				classes));
		// Set before the global storage is opened and the credentials below are written.
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test key"));
		SchemaAwareStorageSystem global = IndexUtils.getGlobalStorageSystemFromProvider(new InMemoryStorageSystemProvider());
		ExternalCredentialsIndex credentials = global.openGlobalIndex(ExternalCredentialsIndex.class, null);
		// The name "svn" is what the "Account" option and the connection identifier refer to. The
		// empty password matches the empty one the repository is accessed with.
		credentials.setExternalCredentials(new ExternalCredentials("svn", url.toString(), "alice", ""));
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(Optional.of("admin"),
				global, credentials, EInitializationReason.PROJECT_CREATION);
		// "2" is a plain revision number and passes. "r2" is neither a date nor an integer, so
		// validation throws.
		ConnectorUtils.loadAndValidateConnector(connector("2"), context, null);
		assertThatThrownBy(() -> ConnectorUtils.loadAndValidateConnector(connector("r2"), context, null))
				.isInstanceOf(ProjectConfigurationException.class)
				.hasMessageContaining("Start revision is not a valid date or revision");

		// No path suffix, branches enabled and no start revision: the whole repository is read.
		IRepositoryConnection connection = connect(credentials, "", true, null);
		try {
			CommitTree tree = new CommitTreeIndex(new InMemoryStore()).loadTree();
			// Each call adds one chunk and returns true once head is reached. The bound of 5 keeps
			// a connection that never reaches head from looping forever.
			for (int i = 0; i < 5 && !connection.expandCommitTree(tree); i++) {
				// expands the tree in chunks up to head
			}
			// Once head is reached, a further call finds nothing new and still returns true.
			assertThat(connection.expandCommitTree(tree)).isTrue();
			// without a licence no file is included: the branch's copy gives it no node, its file edit does
			assertThat(tree.getAllNodes()).extracting(node -> node.getRevision().getBranchName())
					.containsExactlyInAnyOrder("trunk", "trunk", "feature");
			// The feature branch was deleted in revision 5, so only trunk is still live.
			assertThat(tree.getLiveBranchNames()).containsExactly("trunk");
			Map<String, String> heads = tree.getLatestContainedRevisionByBranch();
			CommitTreeRevision trunk = new CommitTreeRevision(heads.get("trunk"), "trunk");
			CommitTreeRevision feature = new CommitTreeRevision(heads.get("feature"), "feature");
			// The parent of trunk's head (revision 3) is trunk's node of revision 1.
			CommitTreeRevision first = tree.getNodeByRevision(trunk).getParentRevisions().getFirst();
			// In the pair, the first element is the author and the second the commit message.
			assertThat(connection.getAuthorAndCommitMessage(trunk, List.of()).getSecond()).isEqualTo("Edit A");
			assertThat(connection.getAuthorAndCommitMessage(first, List.of()).getFirst()).isEqualTo("alice");
			assertThat(connection.getChangeSet(feature, null).getMessage()).isEqualTo("Edit A on feature");
			// The same path asked for twice yields one content per entry, so containsOnly checks
			// both entries.
			assertThat(connection.getContent(List.of("src/A.java", "src/A.java"), first))
					.extracting(content -> new String(content, StandardCharsets.UTF_8)).containsOnly("class A {}");
			assertThat(connection.getContent(List.of("src/A.java"), trunk))
					.extracting(content -> new String(content, StandardCharsets.UTF_8)).containsExactly("class A { int x; }");
			assertThat(connection.getContent(List.of("src/A.java"), feature))
					.extracting(content -> new String(content, StandardCharsets.UTF_8)).containsExactly("class A { int y; }");
		} finally {
			connection.close();
		}

		// on trunk through the path suffix, without branches, from revision 3 on: only the edit of trunk
		connection = connect(credentials, "trunk", false, "3");
		try {
			CommitTree tree = new CommitTreeIndex(new InMemoryStore()).loadTree();
			assertThat(connection.expandCommitTree(tree)).isTrue();
			assertThat(tree.getAllNodes()).hasSize(1);
			CommitTreeRevision trunk = new CommitTreeRevision(tree.getLatestContainedRevisionByBranch().get("trunk"), "trunk");
			assertThat(connection.getAuthorAndCommitMessage(trunk, List.of()).getSecond()).isEqualTo("Edit A");
			assertThat(connection.getContent(List.of("src/A.java"), trunk))
					.extracting(content -> new String(content, StandardCharsets.UTF_8)).containsExactly("class A { int x; }");
		} finally {
			connection.close();
		}
	}

	/**
	 * Through the started server: a project with an SVN connector on an account for the repository is created, its
	 * change retriever and content updater triggers with the repository's log cache.
	 */
	@Test
	void createsProjectWithConnector() throws Exception {
		SVNURL url = createRepository();
		StartedServer server = StartedServer.get();
		// The credentials name "svn" is what the connector's "Account" option refers to.
		StartedServer.assertAnswer(server.send("PUT", "external-credentials/svn",
				"{\"credentialsName\":\"svn\",\"uri\":\"" + url + "\",\"username\":\"alice\",\"password\":\"\"}"),
				"success");
		StartedServer.assertAnswer(server.send("PUT", "create-project", "{\"name\":\"Svn\",\"id\":\"svn\",\"profile\":"
				+ "\"Melnevo Default\",\"connectors\":[{\"type\":\"SVN\",\"options\":{\"Account\":\"svn\","
				+ "\"Included file names\":\"**.java\",\"Enable branch analysis\":\"true\"}}]}"), "\"message\":\"success\"");
	}

	/**
	 * Returns the connection the connector creates with the parameters its trigger gives it: the account "svn", the
	 * path suffix, branching and the start revision.
	 */
	private static IRepositoryConnection connect(ExternalCredentialsIndex credentials, String pathSuffix,
			boolean branchingEnabled, String startRevision) throws Exception {
		// The fields are set as the connector's trigger sets them, so the connection is built
		// exactly as in a run.
		SVNRepositoryConnector connector = new SVNRepositoryConnector();
		connector.connectionIdentifier = "svn";
		connector.defaultBranchName = SVNRepositoryConnectorDescriptor.DEFAULT_BRANCH_NAME;
		connector.pathSuffix = pathSuffix;
		connector.branchingEnabled = branchingEnabled;
		connector.startDateOrRevision = startRevision;
		// Branch patterns are regular expressions, so ".*" accepts every branch. The code include
		// pattern uses the "**" wildcard form.
		connector.addBranchIncludePattern(".*");
		connector.addCodeIncludePattern("**.java");
		connector.setAuthenticationInformation("svn");
		connector.externalCredentialsIndex = credentials;
		// A fresh log cache for each connection, so the second connection reads the log anew.
		connector.logCacheIndex = new SvnLogCacheIndex(new InMemoryStore());
		return connector.createConnection(new SimpleLogger());
	}

	/**
	 * Creates the repository: trunk with src/A.java, a branch copied from it, an edit on trunk, an edit on the branch
	 * and the branch's deletion (revisions 1 to 5, by alice).
	 */
	private SVNURL createRepository() throws Exception {
		FSRepositoryFactory.setup();
		SVNURL url = SVNRepositoryFactory.createLocalRepository(temp.toFile(), true, false);
		SVNRepository repository = SVNRepositoryFactory.create(url);
		// Every commit is made as alice, which is the author the first test reads back.
		repository.setAuthenticationManager(BasicAuthenticationManager.newInstance("alice", new char[0]));
		ISVNEditor editor = repository.getCommitEditor("Add A", null);
		// A base revision of -1 means the editor works against the latest revision.
		editor.openRoot(-1);
		editor.addDir("trunk", null, -1);
		editor.addDir("trunk/src", null, -1);
		editor.addFile("trunk/src/A.java", null, -1);
		sendContent(editor, "trunk/src/A.java", "class A {}");
		// Every opened or added directory, the root included, needs its own closeDir before
		// closeEdit commits. Here src, trunk, branches and the root are closed in that order.
		editor.closeDir();
		editor.closeDir();
		editor.addDir("branches", null, -1);
		editor.closeDir();
		editor.closeDir();
		editor.closeEdit();
		editor = openBranches(repository, "Branch");
		// The copy source is an absolute repository path taken at revision 1; this commit becomes
		// revision 2.
		editor.addDir("branches/feature", "/trunk", 1);
		editor.closeDir();
		closeBranches(editor);
		// Revision 3, on trunk.
		editFile(repository, "trunk", "Edit A", "class A { int x; }");
		// Revision 4, on the branch.
		editFile(repository, "branches/feature", "Edit A on feature", "class A { int y; }");
		editor = openBranches(repository, "Drop feature");
		// Revision 5 deletes the branch.
		editor.deleteEntry("branches/feature", -1);
		closeBranches(editor);
		repository.closeSession();
		return url;

	}

	/** Commits the content of src/A.java below the given directory. */
	private static void editFile(SVNRepository repository, String directory, String message, String content)
			throws Exception {
		// Makes each commit's time at least 5 ms later than the previous commit's.
		Thread.sleep(5);
		ISVNEditor editor = repository.getCommitEditor(message, null);
		editor.openRoot(-1);
		editor.openDir(directory, -1);
		editor.openDir(directory + "/src", -1);
		editor.openFile(directory + "/src/A.java", -1);
		sendContent(editor, directory + "/src/A.java", content);
		// The three closeDir calls match the two opened directories and the root.
		editor.closeDir();
		editor.closeDir();
		editor.closeDir();
		editor.closeEdit();
	}

	/** Opens a commit editor on the branches directory. */
	private static ISVNEditor openBranches(SVNRepository repository, String message) throws Exception {
		// Makes each commit's time at least 5 ms later than the previous commit's.
		Thread.sleep(5);
		ISVNEditor editor = repository.getCommitEditor(message, null);
		editor.openRoot(-1);
		editor.openDir("branches", -1);
		return editor;
	}

	/** Closes the branches directory and commits. */
	private static void closeBranches(ISVNEditor editor) throws Exception {
		editor.closeDir();
		editor.closeDir();
		editor.closeEdit();
	}

	/** Sends the content of the opened file and closes it. */
	private static void sendContent(ISVNEditor editor, String path, String content) throws Exception {
		// A null base checksum and a delta from empty content send the full text, both for a new
		// file and for an edit.
		editor.applyTextDelta(path, null);
		// With checksum computation on, sendDelta returns the content's MD5. closeFile hands it on
		// with the file.
		String checksum = new SVNDeltaGenerator().sendDelta(path,
				new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), editor, true);
		editor.closeFile(path, checksum);
	}

	/** Returns the configuration of an SVN connector through the account with the given start revision. */
	private static ConnectorConfiguration connector(String startRevision) {
		// The type "SVN" selects the connector; the "Account" value must name the stored
		// credentials "svn".
		ConnectorConfiguration connector = new ConnectorConfiguration("SVN");
		connector.setOptionValue("Account", "svn");
		connector.setOptionValue("Included file names", "**.java");
		connector.setOptionValue("Start revision", startRevision);
		return connector;
	}
}
