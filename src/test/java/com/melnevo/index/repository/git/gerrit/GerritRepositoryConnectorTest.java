/*
 * Builds a git repository with JGit holding a base commit, a patch set 1 commit and a submitted
 * commit that share one Change-Id, plus change refs for both patch sets of change 7. It then
 * serves that repository over HTTP from a local server that also answers the changes and projects
 * REST queries with JSON behind Gerrit's ")]}'" guard line. The connector, configured field by
 * field, is driven through three connections: a plain synchronization, one with a minimum creation
 * date, and one whose read timeout is shorter than a delayed answer. The same server then backs
 * the branch retriever and descriptor validation. The handler and the test share the query and
 * cookie lists and the slow flag; user.dir is redirected into the temp directory and, like the
 * server, restored in finally.
 */
package com.melnevo.index.repository.git.gerrit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.PacketLineOut;
import org.eclipse.jgit.transport.RefAdvertiser;
import org.eclipse.jgit.transport.UploadPack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.SimpleLogger;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.BranchesRetrieverFactory;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The Gerrit connector against a stand-in Gerrit on 127.0.0.1: its REST API lists the project's changes, its git
 * (smart HTTP, served from a repository made in the test) holds the change refs. (Crawling lists files only with a
 * licence.)
 */
class GerritRepositoryConnectorTest {

	/** The Change-Id of the change. */
	private static final String CHANGE_ID = "I0123456789abcdef0123456789abcdef01234567";

	/**
	 * The connection fetches the refs of the changes Gerrit lists (on a first import from a minimum creation date,
	 * only the open changes created after it), shows them as virtual branches, reads a patch set's content and
	 * change set and puts it in the commit tree on its change's branch, the submitted patch set as a merge of the one
	 * before. The branch retriever lists the virtual branches beside the git branches; a connector without project,
	 * with an unknown project or with a batch count not dividing 100 is refused.
	 */
	@Test
	void readsChangesFromGerrit(@TempDir Path directory) throws Exception {
		// The repository the server exposes over git; work files go to the separate "work"
		// directory set as user.dir below.
		Path origin = directory.resolve("origin");
		RevCommit base;
		RevCommit change;
		RevCommit submitted;
		// The initial branch is named master so that the connector's default branch "master"
		// exists.
		try (Git git = Git.init().setDirectory(origin.toFile()).setInitialBranch("master").call()) {
			base = commit(git, origin, "class A {}", "Add A");
			// Patch set 1 is committed on a side branch, so its parent is base but it is not on
			// master.
			git.checkout().setCreateBranch(true).setName("review").call();
			change = commit(git, origin, "class A { int x; }", "Add field\n\nChange-Id: " + CHANGE_ID + "\n");
			git.checkout().setName("master").call();
			// The submitted commit goes on master after base with the same Change-Id; its content
			// differs, so its commit id differs from patch set 1.
			submitted = commit(git, origin, "class A { int y; }", "Add field\n\nChange-Id: " + CHANGE_ID + "\n");
			// Force is needed because the side branch is unmerged; afterwards patch set 1 is
			// reachable only through its change ref.
			git.branchDelete().setBranchNames("review").setForce(true).call();
			for (RevCommit patchSet : List.of(change, submitted)) {
				// Change refs use the layout refs/changes/<last two digits>/<change number>/<patch
				// set>: 07/7/1 for patch set 1, 07/7/2 for the submitted commit.
				RefUpdate update = git.getRepository()
						.updateRef("refs/changes/07/7/" + (patchSet == change ? 1 : 2));
				update.setNewObjectId(patchSet);
				update.update();
			}
		}

		List<String> queries = new ArrayList<>();
		List<String> cookies = new ArrayList<>();
		// Set from the test thread and read on the server's handler thread to delay the changes
		// answer.
		AtomicBoolean slow = new AtomicBoolean();
		HttpServer gerrit = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gerrit.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// "/a/" is the prefix of authenticated REST requests.
			if (path.equals("/a/changes/")) {
				queries.add(exchange.getRequestURI().getQuery());
				cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
				// 3000 ms exceeds the one-second read timeout configured for the last connection.
				if (slow.get()) {
					sleep(3000);
				}
				// Only the submitted commit is listed, as revision number 2; patch set 1 is
				// reached through its change ref. The created time lies before the minimum
				// creation date set later.
				send(exchange, 200, ")]}'\n[{\"_number\":7,\"change_id\":\"" + CHANGE_ID
						+ "\",\"created\":\"2026-01-01 10:00:00.000000000\",\"revisions\":{\"" + submitted.getName()
						+ "\":{\"_number\":2}}}]");
			} else if (path.equals("/a/projects/")) {
				// The project list holds only "proj", which is why validating "other" fails.
				send(exchange, 200, ")]}'\n{\"proj\":{\"id\":\"proj\",\"name\":\"proj\"}}");
			} else {
				// Anything else is a git smart HTTP request; stripping the optional "/a" and the
				// "/proj/" prefix leaves "info/refs" or the upload-pack path for serveGit.
				serveGit(exchange, origin, path.replaceFirst("^(/a)?/proj/", ""));
			}
		});
		gerrit.start();
		// The previous value is kept and restored in finally; meanwhile files created relative to
		// user.dir land in the temp directory.
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", directory.resolve("work").toString());
		try {
			EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test key"));
			// All four index classes are registered before the global storage system is created
			// from the in-memory provider.
			GlobalSchemaRegistry.getInstance().registerGlobalIndices(List.of(ExternalCredentialsIndex.class,
					ServerOptionIndex.class, AccessTokenIndex.class, GitHubInstallationIndex.class));
			SchemaAwareStorageSystem global = IndexUtils
					.getGlobalStorageSystemFromProvider(new InMemoryStorageSystemProvider());
			ExternalCredentialsIndex credentialsIndex = global.openGlobalIndex(ExternalCredentialsIndex.class, null);
			ExternalCredentials credentials = new ExternalCredentials("gerrit",
					"http://127.0.0.1:" + gerrit.getAddress().getPort() + "/", "alice", "secret");
			credentialsIndex.setExternalCredentials(credentials);

			// Fields are assigned directly; projectName stays unset so the first createConnection
			// is refused.
			GerritRepositoryConnector connector = new GerritRepositoryConnector();
			connector.externalCredentialsIndex = credentialsIndex;
			// Resolves the account "gerrit" through externalCredentialsIndex, so that field must
			// be assigned first.
			connector.setAuthenticationInformation("gerrit");
			connector.connectionIdentifier = "gerrit-proj";
			connector.defaultBranchName = "master";
			connector.branchingEnabled = true;
			connector.projectId = "shop";
			connector.gitInfoIndex = new GitRepositoryInfoIndex(new InMemoryStore());
			assertThatThrownBy(() -> connector.createConnection(new SimpleLogger()))
					.isInstanceOf(RepositoryException.class).hasMessageContaining("No project given");

			connector.projectName = "proj";
			// The cookie is expected on the REST query, as the cookies list checks after
			// synchronizing.
			connector.addCookie("session=s1");
			GerritRepositoryConnection connection = (GerritRepositoryConnection) connector
					.createConnection(new SimpleLogger());
			try {
				connection.doSynchronize();
				// Without a minimum creation date there is exactly one query, restricted to the
				// project and to changes after a time.
				assertThat(queries).singleElement().asString().startsWith("q=project:proj after:\"");
				assertThat(cookies).singleElement().asString().contains("session=s1");
				// Change 7 shows up as the virtual branch "gerrit-change-7".
				assertThat(connection.getVirtualBranches()).containsOnly("gerrit-change-7");
				CommitTreeRevision revision = new CommitTreeRevision(change.getName(), "gerrit-change-7");
				// The content comes from the patch set 1 commit, not from master's later version.
				assertThat(new String(connection.getContent("src/A.java", revision), StandardCharsets.UTF_8))
						.isEqualTo("class A { int x; }");
				// From base on master to patch set 1 only the edited file changed.
				RepositoryChangeSet changes = connection.getChangeSet(revision,
						new CommitTreeRevision(base.getName(), "master"));
				assertThat(changes.getChangePaths()).containsExactly("src/A.java");
				CommitTree tree = new CommitTreeIndex(new InMemoryStore()).loadTree();
				connection.expandCommitTreeNodes(tree);
				CommitTreeRevision master = new CommitTreeRevision(base.getName(), "master");
				// Three nodes: base, patch set 1 and the submitted commit.
				assertThat(tree.getAllNodes()).hasSize(3);
				assertThat(tree.getNodeByRevision(revision).getParentRevisions()).containsExactly(master);
				// The submitted commit has base as first parent and patch set 1 as second.
				assertThat(tree.getNodeByRevision(new CommitTreeRevision(submitted.getName(), "master"))
						.getParentRevisions()).containsExactly(master, revision);
			} finally {
				connection.close();
			}

			// A new projectId with a minimum creation date: the query below has no after: clause
			// and asks only for open changes.
			connector.projectId = "later";
			connector.minimumCreationDateOrRevision = "2026-06-01";
			GerritRepositoryConnection later = (GerritRepositoryConnection) connector
					.createConnection(new SimpleLogger());
			try {
				later.doSynchronize();
				assertThat(queries).last().isEqualTo("q=status:open project:proj&o=CURRENT_REVISION&S=0");
				// Change 7 was created before the minimum date, so no virtual branch remains.
				assertThat(later.getVirtualBranches()).isEmpty();
			} finally {
				later.close();
			}

			// a configured read timeout shorter than Gerrit's answer ends the synchronization
			connector.projectId = "slow";
			connector.readTimeoutSeconds = 1;
			// Set only now, so the earlier synchronizations got immediate answers.
			slow.set(true);
			GerritRepositoryConnection slowConnection = (GerritRepositoryConnection) connector
					.createConnection(new SimpleLogger());
			try {
				// The read timeout surfaces as a RepositoryException from doSynchronize.
				assertThatThrownBy(slowConnection::doSynchronize).isInstanceOf(RepositoryException.class);
			} finally {
				// Reset in finally so the branch retriever and validation below get immediate
				// answers.
				slow.set(false);
				slowConnection.close();
			}

			ConnectorConfiguration configuration = connector("proj");
			// The virtual branch is listed before the git branch master.
			assertThat(new BranchesRetrieverFactory()
					.getBranchRetriever(configuration, ERepositoryConnector.GERRIT, null, global, new SimpleLogger())
					.fetchBranches(credentials, configuration)).containsExactly("gerrit-change-7", "master");

			ConfigRegistry.getInstance().addConnectorDescriptor(GerritRepositoryConnectorDescriptor.class);
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(Optional.of("admin"),
					global, credentialsIndex, EInitializationReason.PROJECT_CREATION);
			ConnectorUtils.loadAndValidateConnector(configuration, context, null);
			assertThatThrownBy(() -> ConnectorUtils.loadAndValidateConnector(connector("other"), context, null))
					.isInstanceOf(ProjectConfigurationException.class)
					.hasMessageContaining("'other' is not a valid Gerrit project");
			// 100 divided by 3 leaves a remainder, so the batch count is refused.
			configuration.setOptionValue("Number of Ref Batches For Updates", "3");
			assertThatThrownBy(() -> ConnectorUtils.loadAndValidateConnector(configuration, context, null))
					.isInstanceOf(ProjectConfigurationException.class).hasMessageContaining("100 must be divisible");
		} finally {
			// Restores the saved user.dir and stops the server even when an assertion failed.
			System.setProperty("user.dir", userDir);
			gerrit.stop(0);
		}
	}

	/** Returns the configuration of a Gerrit connector for the given project through the account. */
	private static ConnectorConfiguration connector(String project) {
		ConnectorConfiguration connector = new ConnectorConfiguration("Gerrit");
		connector.setOptionValue("Account", "gerrit");
		// The project name is set under the descriptor's own option key rather than a literal.
		connector.setOptionValue(GerritRepositoryConnectorDescriptor.GERRIT_PROJECT_NAME, project);
		connector.setOptionValue("Default branch name", "master");
		connector.setOptionValue("Included file names", "**.java");
		return connector;
	}

	/** Answers a git client's fetch request (smart HTTP, stateless) from the given repository. */
	private static void serveGit(HttpExchange exchange, Path repository, String request) throws IOException {
		// The repository is opened per request and closed before the exchange, since each HTTP
		// request is handled on its own.
		try (Git git = Git.open(repository.toFile())) {
			UploadPack uploadPack = new UploadPack(git.getRepository());
			// Without a bidirectional pipe UploadPack works in the stateless request/response mode
			// of smart HTTP.
			uploadPack.setBiDirectionalPipe(false);
			// "info/refs" asks for the ref advertisement; every other path is treated as an
			// upload-pack request.
			if (request.equals("info/refs")) {
				exchange.getResponseHeaders().set("Content-Type", "application/x-git-upload-pack-advertisement");
				// Length 0 makes the server send a chunked response, as the size is not known in
				// advance.
				exchange.sendResponseHeaders(200, 0);
				PacketLineOut out = new PacketLineOut(exchange.getResponseBody());
				// A smart HTTP advertisement starts with a service packet line and a flush packet
				// before the refs themselves.
				out.writeString("# service=git-upload-pack\n");
				out.end();
				uploadPack.sendAdvertisedRefs(new RefAdvertiser.PacketLineOutRefAdvertiser(out));
			} else {
				exchange.getResponseHeaders().set("Content-Type", "application/x-git-upload-pack-result");
				exchange.sendResponseHeaders(200, 0);
				// The request body is read through GZIPInputStream, so it must arrive
				// gzip-compressed; a plain body would fail to decode.
				uploadPack.upload(new GZIPInputStream(exchange.getRequestBody()), exchange.getResponseBody(), null);
			}
		}
		exchange.close();
	}

	/** Waits the given milliseconds. */
	private static void sleep(long millis) {
		try {
			// If interrupted, the interrupt flag is set again so the handler thread stays marked
			// as interrupted.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Sends the given text with the given status. */
	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		// -1 tells the server there is no body; otherwise the exact length is announced.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	/** Writes src/A.java with the given content and commits it. */
	private static RevCommit commit(Git git, Path root, String content, String message) throws Exception {
		// Creating existing directories is allowed, so each commit can call this again.
		Files.createDirectories(root.resolve("src"));
		Files.writeString(root.resolve("src/A.java"), content);
		git.add().addFilepattern("src/A.java").call();
		PersonIdent alice = new PersonIdent("Alice", "alice@example.org");
		// Author and committer are set explicitly, so commits do not depend on any git user
		// configuration.
		return git.commit().setMessage(message).setAuthor(alice).setCommitter(alice).call();
	}
}
