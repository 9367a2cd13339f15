package com.melnevo.index.issues;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.ProcessorRun;
import com.melnevo.index.issues.github.GitHubIssueSynchronizer;
import com.melnevo.index.issues.melnevo.CommitMessageIssueSynchronizer;
import com.melnevo.index.issues.rtc.RtcIssueSynchronizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The issue synchronizers of the RTC, GitHub and commit message connectors, each run by the processor driver with the
 * parameters its connector's trigger gives it, store the issues they read in the issue indexes.
 */
public class IssueSynchronizersTest {

	/** Directory for the temporary files of the runs. */
	@TempDir
	Path temp;

	/** The index of the current issues, filled by the synchronizer under test. */
	private final IssueIndex issueIndex = new IssueIndex(new InMemoryStore());

	/**
	 * The RTC synchronizer logs in to a stand-in Jazz server by its form login and reads the work items of the
	 * project area through the Reportable REST API; a work item in the state group "closed" is stored as closed.
	 */
	@Test
	void importsWorkItemsFromRtc() throws Exception {
		HttpServer rtc = startServer("/ccm/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// A missing Cookie header becomes the text "null" here instead of a null pointer, so
			// it counts as not logged in.
			boolean loggedIn = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).contains("JSESSIONID=in");
			// An empty body gives a 200 without content, which is how both login outcomes are
			// answered.
			String body = "";
			if (path.endsWith("/j_security_check")) {
				// The form body must match exactly the user and password stored by
				// accountParameters.
				if (new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
						.equals("j_username=user&j_password=secret")) {
					exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=in; Path=/");
				} else {
					// Failure is signalled only by this header; the status stays 200.
					exchange.getResponseHeaders().add("X-com-ibm-team-repository-web-auth-msg", "authfailed");
				}
			} else if (!loggedIn) {
				exchange.getResponseHeaders().add("X-com-ibm-team-repository-web-auth-msg", "authrequired");
			} else if (path.endsWith("/rpt/repository/workitem")) {
				// The raw query is decoded so the filter can be compared as plain text.
				String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
				// Only a query combining the project area name with the configured field filter
				// gets the work item; any other query gets 404.
				body = !query.contains("[(projectArea/name='Shop') and (type/id='defect')]") ? null
						: "<workitem><workItem><id>7</id><summary>Crash on start</summary><description>NPE</description>"
						+ "<creationDate>2024-01-02T10:00:00.000+0000</creationDate>"
						+ "<modified>2024-01-03T10:00:00.000Z</modified><owner><name>Bob</name></owner>"
						+ "<creator><name>Ann</name></creator><state><name>Done</name><group>closed</group></state>"
						+ "</workItem></workitem>";
			}
			return body;
		});
		ListMap<String, Object> parameters = accountParameters(rtc, "/ccm/");
		parameters.add("project.name", "Shop");
		parameters.add("field-filter.expression", "type/id='defect'");
		assertThat(ProcessorRun.run(RtcIssueSynchronizer.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
		rtc.stop(0);

		// The work item is stored under its id.
		MelnevoIssue issue = issueIndex.getValue("7");
		assertThat(issue.getSubject()).isEqualTo("Crash on start");
		assertThat(issue.getAssignee()).isEqualTo("Bob");
		assertThat(issue.getStatus()).isEqualTo("Done");
		assertThat(issue.isClosed()).isTrue();
		// This is the <modified> value in epoch milliseconds, not the creation date.
		assertThat(issue.getUpdated()).isEqualTo(1704276000000L);
	}

	/**
	 * The GitHub synchronizer reads the issues of the repository named by the account's URL from that URL's server (a
	 * stand-in GitHub Enterprise API on 127.0.0.1), skipping the pull requests GitHub lists among them.
	 */
	@Test
	void importsIssuesFromGitHubServerOfUrl() throws Exception {
		// The account URL path is /acme/shop, while requests arrive under
		// /api/v3/repos/acme/shop/issues on the same host and port. Issue 2 carries pull_request
		// and has no user.
		HttpServer gitHub = startServer("/api/v3/repos/acme/shop/issues", exchange -> "["
				+ "{\"number\":1,\"title\":\"Crash on start\",\"state\":\"closed\",\"user\":{\"login\":\"ann\"},"
				+ "\"html_url\":\"https://git.example/acme/shop/issues/1\",\"created_at\":\"2024-01-02T10:00:00Z\","
				+ "\"updated_at\":\"2024-01-03T10:00:00Z\"},"
				+ "{\"number\":2,\"title\":\"Fix crash\",\"state\":\"open\",\"created_at\":\"2024-01-02T11:00:00Z\","
				+ "\"updated_at\":\"2024-01-03T11:00:00Z\",\"pull_request\":{\"html_url\":\"https://git.example/pull/2\"}}]");
		assertThat(ProcessorRun.run(GitHubIssueSynchronizer.class, accountParameters(gitHub, "/acme/shop"),
				temp.toFile())).isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
		gitHub.stop(0);

		MelnevoIssue issue = issueIndex.getValue("1");
		assertThat(issue.getSubject()).isEqualTo("Crash on start");
		assertThat(issue.getAuthor()).isEqualTo("ann");
		assertThat(issue.isClosed()).isTrue();
		// The entry with pull_request must not be stored.
		assertThat(issueIndex.getValue("2")).isNull();
	}

	/**
	 * The commit message connector's triggers: the mapping synchronizer finds the issue ID in a new commit's message,
	 * then the commit message synchronizer creates the issue from that commit (author, first line as subject).
	 */
	@Test
	void createsIssuesFromCommitMessages() throws Exception {
		// The recording store tracks writes, and its delta lets the synchronizer treat the log
		// entry as new.
		RecordingStore logStore = new RecordingStore(new InMemoryStore());
		RepositoryLogIndex logIndex = new RepositoryLogIndex(logStore);
		// The commit at timestamp 1000 becomes the issue's creation time, and the first message
		// line becomes its subject.
		logIndex.setEntry(new RepositoryLogEntry("r1", new CommitDescriptor("main", 1000), "TS-7: fix login\ndetails",
				"ann", 0, 1, 0, "repo", ECommitType.CODE_COMMIT));
		RecordingStore mappingStore = new RecordingStore(new InMemoryStore());
		RepositoryCommitIssueMappingIndex mappingIndex = new RepositoryCommitIssueMappingIndex(mappingStore);

		ListMap<String, Object> mapping = new ListMap<>();
		// The capturing group yields "TS-7" from the message.
		mapping.add("issue-pattern.regex", "(TS-\\d+)");
		mapping.add(RepositoryLogIndex.INDEX_NAME + ".r-index", logIndex);
		mapping.add(RepositoryLogIndex.INDEX_NAME + ".delta", logStore.obtainDelta());
		mapping.add(CommitDescriptorIndex.NAME + ".r-index", new CommitDescriptorIndex(new InMemoryStore()));
		mapping.add(RepositoryCommitIssueMappingIndex.INDEX_NAME + ".rw-index", mappingIndex);
		assertThat(ProcessorRun.run(RepositoryCommitIssueMappingSynchronizer.class, mapping, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);

		ListMap<String, Object> parameters = issueIndexParameters();
		parameters.add(RepositoryLogIndex.INDEX_NAME + ".r-index", logIndex);
		parameters.add(RepositoryCommitIssueMappingIndex.INDEX_NAME + ".r-index", mappingIndex);
		// The delta is taken after the mapping run, so it contains the mapping that run wrote.
		parameters.add(RepositoryCommitIssueMappingIndex.INDEX_NAME + ".delta", mappingStore.obtainDelta());
		assertThat(ProcessorRun.run(CommitMessageIssueSynchronizer.class, parameters, temp.toFile()))
				.isEqualTo(EInstanceState.RUN_SUCCESSFULLY);

		MelnevoIssue issue = issueIndex.getValue("TS-7");
		assertThat(issue.getSubject()).isEqualTo("TS-7: fix login");
		assertThat(issue.getAuthor()).isEqualTo("ann");
		assertThat(issue.getCreated()).isEqualTo(1000);
	}

	/** Returns the parameters of the issue indexes, as the trigger gives them. */
	private ListMap<String, Object> issueIndexParameters() {
		ListMap<String, Object> parameters = new ListMap<>();
		// JUnit creates a new test instance per test, so each test starts with an empty issue
		// index.
		parameters.add(IssueIndex.INDEX_NAME + ".rw-index", issueIndex);
		parameters.add(IssueHistoryIndex.INDEX_NAME + ".rw-index", new IssueHistoryIndex(new InMemoryStore()));
		return parameters;
	}

	/**
	 * Returns the parameters of an issue tracker synchronizer, with its account "tracker" (user "user", password
	 * "secret") on the URL of the given path on the stand-in server.
	 */
	private ListMap<String, Object> accountParameters(HttpServer server, String path) throws Exception {
		ExternalCredentialsIndex credentials = new ExternalCredentialsIndex(new InMemoryStore());
		// The URL holds the server's port, so the server must be started before the credentials
		// are stored.
		credentials.setExternalCredentials(new ExternalCredentials("tracker",
				"http://127.0.0.1:" + server.getAddress().getPort() + path, "user", "secret"));
		ListMap<String, Object> parameters = issueIndexParameters();
		parameters.add("auth.account-credentials", "tracker");
		parameters.add(ExternalCredentialsIndex.INDEX_NAME + ".r-global", credentials);
		return parameters;
	}

	/** Answers a request with a body (404 if null). */
	private interface Answer {

		/** Returns the body of the answer to the exchange, or null for 404. */
		String answer(HttpExchange exchange) throws IOException;
	}

	/** Starts a stand-in server on 127.0.0.1 that answers the requests below the path. */
	private static HttpServer startServer(String path, Answer answer) throws IOException {
		// Port 0 lets the system pick a free port; backlog 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			String body = answer.answer(exchange);
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 means no body; 0 would announce a chunked body of any length.
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}
}
