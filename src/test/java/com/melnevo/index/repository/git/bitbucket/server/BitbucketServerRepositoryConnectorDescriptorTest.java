/*
 * Builds a local git repository with two commits and an in-process HTTP server that answers the
 * Bitbucket Server REST paths, then drives the connector descriptor, a hand-configured connector
 * and the pull request synchronizer against them. The server's handler records each request as
 * method, path, Authorization header and body, so the test can check the exact order of calls the
 * descriptor makes: repository lookup, version check, webhook listing and webhook creation. The
 * handler reads the mutable version field on every request, so changing that field makes later
 * loads see an older server. Credentials and server options live in in-memory global indices that
 * all three phases share.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.SimpleLogger;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.ProcessorRun;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.sun.net.httpserver.HttpServer;

/**
 * The Bitbucket Server connector, as the bundle context registers it (right after the licence check) and project
 * creation loads and validates it, asks a stand-in Bitbucket Server on 127.0.0.1 for the repository and its version,
 * registers its web hook; its connector reads branches, changes and content of the repository the server names, and
 * its pull request synchronizer, run with its trigger's parameters, keeps the open pull requests of the project.
 */
class BitbucketServerRepositoryConnectorDescriptorTest {

	/** Directory for the repositories. */
	@TempDir
	Path temp;

	/** Version the stand-in server reports. */
	private String version = "5.16.0";

	/**
	 * The descriptor takes the clone URL from the server and checks its version; an old server, an unknown repository
	 * and a name without project are refused. The connector then reads the repository at that URL.
	 */
	@Test
	void loadsRepositoryFromBitbucketServerAndReadsIt() throws Exception {
		// The repository's file URI is what the server returns as the http clone link, so the
		// connector clones straight from disk.
		Path origin = temp.resolve("origin");
		String first;
		String second;
		try (Git git = Git.init().setDirectory(origin.toFile()).setInitialBranch("master").call()) {
			// The first commit is the base of the change-set check and the head of the pull
			// request from the other project.
			first = commit(git, origin, "class A {}", "Add A");
			// The second commit is the head of master and of the pull request that is expected to
			// be kept.
			second = commit(git, origin, "class A { int x; }", "Add field");
		}
		// Entries join method, path, trimmed header and body with single spaces, so a request
		// without a body ends in a space.
		List<String> requests = new ArrayList<>();
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// credentials are stored.
		HttpServer bitbucket = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bitbucket.createContext("/", exchange -> {
			// The raw path keeps percent-encoding and excludes the query, and the switch matches
			// it exactly; the lowercase paths show that the descriptor lowercases the configured
			// "PROJ/Shop".
			String path = exchange.getRequestURI().getRawPath();
			requests.add(exchange.getRequestMethod() + " " + path + " "
					+ exchange.getRequestHeaders().getFirst("Authorization").trim() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Any path not listed yields null, which becomes a 404 with an error message that the
			// descriptor is expected to pass on in its exception.
			String body = switch (path) {
			// The answer lists an ssh and an http clone link; the assertion on getRepositoryUrl
			// expects the descriptor to take the http one.
			case "/rest/api/1.0/projects/proj/repos/shop" -> "{\"slug\":\"shop\",\"project\":{\"key\":\"PROJ\"},"
					+ "\"links\":{\"clone\":[{\"name\":\"ssh\",\"href\":\"ssh://git@127.0.0.1:7999/proj/shop.git\"},"
					+ "{\"name\":\"http\",\"href\":\"" + origin.toUri() + "\"}]}}";
			// The field is read on each request, so setting it to 5.9.3 later makes the same
			// configuration fail the version check.
			case "/rest/api/1.0/application-properties" -> "{\"version\":\"" + version + "\",\"buildNumber\":\"1\"}";
			case "/rest/api/1.0/projects/proj/repos/shop/webhooks" -> "{\"values\":[]}";
			// Pull request 3 comes from PROJ at the second commit and 4 from another project at
			// the first; only 3 is expected in the index.
			case "/rest/api/1.0/projects/proj/repos/shop/pull-requests" -> "{\"values\":[" + pullRequest(3, "PROJ", second)
					+ "," + pullRequest(4, "FORK", first) + "]}";
			default -> null;
			};
			byte[] bytes = (body == null ? "{\"errors\":[{\"message\":\"Repository does not exist.\"}]}" : body)
					.getBytes(StandardCharsets.UTF_8);
			// The status is 404 for unknown paths, 201 for the webhook POST and 200 otherwise; the
			// exact length is sent before the body is written.
			exchange.sendResponseHeaders(body == null ? 404 : exchange.getRequestMethod().equals("POST") ? 201 : 200,
					bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		bitbucket.start();
		try {
			// A primary key is set on the encrypted storage handler before any credentials are
			// stored.
			EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test key"));
			// The global indices are registered before the storage system is created, so
			// openGlobalIndex can open them.
			GlobalSchemaRegistry.getInstance()
					.registerGlobalIndices(List.of(ExternalCredentialsIndex.class, ServerOptionIndex.class));
			SchemaAwareStorageSystem global = IndexUtils
					.getGlobalStorageSystemFromProvider(new InMemoryStorageSystemProvider());
			ExternalCredentialsIndex credentials = global.openGlobalIndex(ExternalCredentialsIndex.class, null);
			// The name "bitbucket" is how the connector configuration's Account option,
			// setAuthenticationInformation and the synchronizer parameters refer to these
			// credentials.
			credentials.setExternalCredentials(new ExternalCredentials("bitbucket",
					"http://127.0.0.1:" + bitbucket.getAddress().getPort(), "user", "secret"));
			ServerOptionIndex options = global.openGlobalIndex(ServerOptionIndex.class, null);
			// The descriptor is registered before putOption stores a value; the base URL is the
			// prefix of the hook URL expected in the POST body.
			ServerOptionRegistry.getInstance().registerOptionDescriptor(BaseUrlOption.OPTION_NAME,
					BaseUrlOption.OPTION_DESCRIPTION, BaseUrlOption.class, false, false);
			BaseUrlOption baseUrl = new BaseUrlOption();
			baseUrl.baseUrl = "http://127.0.0.1:8080/";
			ServerOptionRegistry.getInstance().putOption("server", BaseUrlOption.OPTION_NAME, null, baseUrl, options);
			// The working directory option is registered and stored the same way, pointing under
			// the temporary directory.
			ServerOptionRegistry.getInstance().registerOptionDescriptor(MelnevoWorkingDirectoryOption.OPTION_NAME,
					MelnevoWorkingDirectoryOption.OPTION_DESCRIPTION, MelnevoWorkingDirectoryOption.class, false, false);
			MelnevoWorkingDirectoryOption workingDirectory = new MelnevoWorkingDirectoryOption();
			workingDirectory.workingDirectory = temp.resolve("work").toString();
			ServerOptionRegistry.getInstance().putOption("server", MelnevoWorkingDirectoryOption.OPTION_NAME, null,
					workingDirectory, options);
			// Registering the descriptor class lets loadAndValidateConnector resolve the
			// configuration's type name to it.
			ConfigRegistry.getInstance().addConnectorDescriptor(BitbucketServerRepositoryConnectorDescriptor.class);
			// Every load below runs as user admin for project creation, with the same storage and
			// credentials.
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(Optional.of("admin"),
					global, credentials, EInitializationReason.PROJECT_CREATION);

			// Loading issues the repository lookup and then the version check, the first two
			// recorded requests.
			BitbucketServerRepositoryConnectorDescriptor descriptor = (BitbucketServerRepositoryConnectorDescriptor) ConnectorUtils
					.loadAndValidateConnector(connector("PROJ/Shop"), context, null);
			assertThat(descriptor.getRepositoryUrl()).isEqualTo(origin.toUri().toString());
			// The webhook list is empty, so the descriptor goes on to POST a new hook with the six
			// events.
			descriptor.ensureHookIsConfigured();
			// The trailing space is there because the GET requests carry an empty body.
			String auth = "Basic dXNlcjpzZWNyZXQ= ";
			// containsExactly checks both the order and that no other request reached the server
			// up to this point.
			assertThat(requests).containsExactly("GET /rest/api/1.0/projects/proj/repos/shop " + auth,
					"GET /rest/api/1.0/application-properties " + auth,
					"GET /rest/api/1.0/projects/proj/repos/shop/webhooks " + auth,
					"POST /rest/api/1.0/projects/proj/repos/shop/webhooks " + auth + "{\"name\":\"Melnevo Web Hook\","
							+ "\"url\":\"http://127.0.0.1:8080/bitbucket-server-hook\",\"events\":[\"repo:refs_changed\","
							+ "\"pr:opened\",\"pr:modified\",\"pr:merged\",\"pr:declined\",\"pr:deleted\"],\"active\":true}");

			// The unknown slug hits the 404 branch, and its error message must appear in the
			// exception.
			assertThatThrownBy(() -> ConnectorUtils.loadAndValidateConnector(connector("PROJ/none"), context, null))
					.isInstanceOf(ProjectConfigurationException.class).hasMessageContaining("Repository does not exist.");
			// A name without a project key is refused.
			assertThatThrownBy(() -> ConnectorUtils.loadAndValidateConnector(connector("shop"), context, null))
					.isInstanceOf(ProjectConfigurationException.class).hasMessageContaining("Invalid repository name");
			// With an older reported version, the configuration that loaded before is now refused
			// with a message naming that version.
			version = "5.9.3";
			assertThatThrownBy(() -> ConnectorUtils.loadAndValidateConnector(connector("PROJ/Shop"), context, null))
					.isInstanceOf(ProjectConfigurationException.class).hasMessageContaining("from version 5.9.3");

			// The connector is configured field by field, reusing the clone URL the descriptor
			// resolved and the shared credentials and options.
			BitbucketServerRepositoryConnector repositoryConnector = new BitbucketServerRepositoryConnector();
			repositoryConnector.repositoryPath = descriptor.getRepositoryUrl();
			repositoryConnector.setAuthenticationInformation("bitbucket");
			repositoryConnector.externalCredentialsIndex = credentials;
			repositoryConnector.optionIndex = options;
			repositoryConnector.gitInfoIndex = new GitRepositoryInfoIndex(new InMemoryStore());
			repositoryConnector.connectionIdentifier = "bitbucket-server";
			repositoryConnector.defaultBranchName = "master";
			repositoryConnector.branchingEnabled = true;
			repositoryConnector.projectId = "shop";
			// The include pattern admits src/A.java, the only file the checks read.
			repositoryConnector.addCodeIncludePattern("**.java");
			// The cast relies on a git connection being returned; the connection is closed in the
			// finally block even when an assertion fails.
			GitRepositoryConnection connection = (GitRepositoryConnection) repositoryConnector
					.createConnection(new SimpleLogger());
			try {
				// Only master exists, so the only head commit is the second one.
				assertThat(connection.extractBranchesWithHeadCommit().getSecondList()).containsExactly(second);
				CommitTreeRevision revision = new CommitTreeRevision(second, "master");
				// The second element of the pair is the commit message.
				assertThat(connection.getAuthorAndCommitMessage(revision, List.of()).getSecond()).isEqualTo("Add field");
				assertThat(new String(connection.getContent("src/A.java", revision), StandardCharsets.UTF_8))
						.isEqualTo("class A { int x; }");
				// Comparing the second commit with the first leaves one edited file, since both
				// commits write the same path.
				RepositoryChangeSet changes = connection.getChangeSet(revision, new CommitTreeRevision(first, "master"));
				assertThat(changes.getChangePaths()).containsExactly("src/A.java");
				assertThat(changes.getChangeInfo("src/A.java").getChangeType()).isEqualTo(ERepositoryChangeType.EDIT);
			} finally {
				connection.close();
			}

			MergeRequestIndex mergeRequests = new MergeRequestIndex(new InMemoryStore());
			// Parameter names carry a suffix such as .value, .r-global or .rw-index, which
			// ProcessorRun matches to the synchronizer's inputs.
			ListMap<String, Object> parameters = new ListMap<>();
			// The repository is given as the path segment under projects, matching the
			// pull-requests path the server answers.
			parameters.add("repository-name.value", "proj/repos/shop");
			parameters.add("auth.account-credentials", "bitbucket");
			parameters.add("external-credentials.r-global", credentials);
			parameters.add("server-options.r-global", options);
			parameters.add("merge-requests.rw-index", mergeRequests);
			parameters.add("revisions.rw-index", new RepositoryRevisionIndex(new InMemoryStore()));
			assertThat(ProcessorRun.run(BitbucketServerPullRequestSynchronizer.class, parameters, temp.toFile()))
					.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
			// Pull request 3 is found by its head commit, with master as target branch.
			assertThat(mergeRequests.getMergeRequestInfo(second).get().getTargetBranch()).isEqualTo("master");
			// Pull request 4 comes from another project and has no head commit in the index.
			assertThat(mergeRequests.getHeadCommitForMergeRequest(4)).isEmpty();
		} finally {
			// The server stops without delay, in finally so its port is released even if an
			// assertion fails.
			bitbucket.stop(0);
		}
	}

	/** Returns the configuration of a Bitbucket Server connector for the given repository through the account. */
	private static ConnectorConfiguration connector(String repositoryName) {
		// The type name is how the registered descriptor is found; the options are set as a user
		// would enter them.
		ConnectorConfiguration connector = new ConnectorConfiguration("Bitbucket Server (On-Premise)");
		connector.setOptionValue("Account", "bitbucket");
		connector.setOptionValue("Repository name", repositoryName);
		connector.setOptionValue("Included file names", "**.java");
		return connector;
	}

	/** Returns a pull request into master of PROJ/shop from a branch of the given project at the given commit. */
	private static String pullRequest(long id, String sourceProject, String commit) {
		// Only the id, the source project key and the head commit vary; the state is always OPEN
		// and the target is always master of PROJ/shop.
		return "{\"id\":" + id + ",\"state\":\"OPEN\",\"toRef\":{\"displayId\":\"master\",\"repository\":{\"slug\":"
				+ "\"shop\",\"project\":{\"key\":\"PROJ\"}}},\"fromRef\":{\"displayId\":\"feature\",\"latestCommit\":\""
				+ commit + "\",\"repository\":{\"slug\":\"shop\",\"project\":{\"key\":\"" + sourceProject + "\"}}}}";
	}

	/** Writes src/A.java with the given content, commits it and returns the commit's name. */
	private static String commit(Git git, Path root, String content, String message) throws Exception {
		// createDirectories does nothing when src already exists, so the second commit can reuse
		// it.
		Files.createDirectories(root.resolve("src"));
		Files.writeString(root.resolve("src/A.java"), content);
		git.add().addFilepattern("src/A.java").call();
		PersonIdent alice = new PersonIdent("Alice", "alice@example.org");
		// getName returns the commit id as a hex string, which the assertions compare against.
		return git.commit().setMessage(message).setAuthor(alice).setCommitter(alice).call().getName();
	}
}
