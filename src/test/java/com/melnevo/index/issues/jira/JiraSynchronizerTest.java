package com.melnevo.index.issues.jira;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.ProcessorRun;
import com.melnevo.index.issues.IssueIndex;
import com.sun.net.httpserver.HttpServer;

/**
 * The Jira issue synchronizer, run by the processor driver with the parameters the Jira connector's trigger gives it,
 * imports the issues of a project from a stand-in Jira on 127.0.0.1 into the issue indexes.
 */
public class JiraSynchronizerTest {

	/** Directory for the temporary files of the run. */
	@TempDir
	Path temp;

	/** The issue Jira reports is stored with its fields as the current state and in the history. */
	@Test
	void importsIssuesFromJira() throws Exception {
		IssueIndex issueIndex = new IssueIndex(new InMemoryStore());
		assertThat(importIssue(new ExternalCredentialsIndex(new InMemoryStore()), issueIndex,
				new IssueHistoryIndex(new InMemoryStore()), temp.toFile())).isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
		MelnevoIssue issue = issueIndex.getValue("TS-1");
		assertThat(issue.getSubject()).isEqualTo("Login fails");
		assertThat(issue.getStatus()).isEqualTo("Open");
		assertThat(issue.getUrl()).endsWith("/browse/TS-1");
	}

	/**
	 * Runs the Jira synchronizer for project TS on the issue indexes against a stand-in Jira on 127.0.0.1 (its
	 * credentials stored as "jira"), which reports the issue TS-1 assigned to "ann" and reported by "Ann Smith" and
	 * refuses queries for other projects. Returns the state the run ended in.
	 */
	public static EInstanceState importIssue(ExternalCredentialsIndex credentials, IssueIndex issueIndex,
			IssueHistoryIndex historyIndex, File directory) throws Exception {
		HttpServer jira = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		jira.createContext("/rest/api/2/search", exchange -> {
			// getQuery returns the decoded query, so the spaces and quotes in the project clause
			// match literally.
			String query = exchange.getRequestURI().getQuery();
			String issues = "";
			// A query with maxResults=0 gets only the total of 1; every other query also gets the
			// issue.
			if (!query.contains("maxResults=0")) {
				issues = "{\"key\":\"TS-1\",\"fields\":{\"summary\":\"Login fails\",\"description\":\"Error 500\","
						+ "\"assignee\":{\"name\":\"ann\"},\"reporter\":{\"name\":\"Ann Smith\"},"
						+ "\"created\":\"2024-01-02T10:00:00.000+0000\","
						+ "\"updated\":\"2024-01-03T10:00:00.000+0000\",\"status\":{\"name\":\"Open\"}}}";
			}
			byte[] body = ("{\"total\":1,\"issues\":[" + issues + "]}").getBytes(StandardCharsets.UTF_8);
			// Queries without project TS get status 400, though the body is still sent.
			exchange.sendResponseHeaders(query.contains("project = 'TS'") ? 200 : 400, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		jira.start();
		try {
			// The credentials go into the caller's index after the server starts, since the URL
			// needs its port.
			credentials.setExternalCredentials(new ExternalCredentials("jira",
					"http://127.0.0.1:" + jira.getAddress().getPort() + "/", "user", "secret"));
			ListMap<String, Object> parameters = new ListMap<>();
			parameters.add("auth.account-credentials", "jira");
			parameters.add("project.name", "TS");
			parameters.add(IssueIndex.INDEX_NAME + ".rw-index", issueIndex);
			parameters.add(IssueHistoryIndex.INDEX_NAME + ".rw-index", historyIndex);
			parameters.add(ExternalCredentialsIndex.INDEX_NAME + ".r-global", credentials);
			return ProcessorRun.run(JiraSynchronizer.class, parameters, directory);
		} finally {
			// The server is stopped even if the run throws.
			jira.stop(0);
		}
	}
}
