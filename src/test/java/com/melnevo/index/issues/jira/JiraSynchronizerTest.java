package com.melnevo.index.issues.jira;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.declaration.ProcessorDeclaration;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.driver.instance.ExecutionContext;
import org.solmerio.engine.core.driver.instance.ProcessorInstance;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.driver.SolmeRioInstrumentation;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.issues.IssueIndex;
import com.sun.net.httpserver.HttpServer;

/**
 * The Jira issue synchronizer, run by the processor driver with the parameters the Jira connector's trigger gives it,
 * imports the issues of a project from a stand-in Jira on 127.0.0.1 into the issue indexes.
 */
class JiraSynchronizerTest {

	/** Directory for the temporary files of the run. */
	@TempDir
	Path temp;

	/** The issue Jira reports is stored with its fields as the current state and in the history. */
	@Test
	void importsIssuesFromJira() throws Exception {
		HttpServer jira = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		jira.createContext("/rest/api/2/search", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String issues = "";
			if (!query.contains("maxResults=0")) {
				issues = "{\"key\":\"TS-1\",\"fields\":{\"summary\":\"Login fails\",\"description\":\"Error 500\","
						+ "\"reporter\":{\"name\":\"ann\"},\"created\":\"2024-01-02T10:00:00.000+0000\","
						+ "\"updated\":\"2024-01-03T10:00:00.000+0000\",\"status\":{\"name\":\"Open\"}}}";
			}
			byte[] body = ("{\"total\":1,\"issues\":[" + issues + "]}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(query.contains("project = 'TS'") ? 200 : 400, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		jira.start();
		try {
			ExternalCredentialsIndex credentials = new ExternalCredentialsIndex(new InMemoryStore());
			credentials.setExternalCredentials(new ExternalCredentials("jira",
					"http://127.0.0.1:" + jira.getAddress().getPort() + "/", "user", "secret"));
			IssueIndex issueIndex = new IssueIndex(new InMemoryStore());
			IssueHistoryIndex historyIndex = new IssueHistoryIndex(new InMemoryStore());
			ListMap<String, Object> parameters = new ListMap<>();
			parameters.add("auth.account-credentials", "jira");
			parameters.add("project.name", "TS");
			parameters.add(IssueIndex.INDEX_NAME + ".rw-index", issueIndex);
			parameters.add(IssueHistoryIndex.INDEX_NAME + ".rw-index", historyIndex);
			parameters.add(ExternalCredentialsIndex.INDEX_NAME + ".r-global", credentials);

			ProcessorInstance run = new ProcessorDeclaration(
					new SpecificationLoader().getProcessorSpecification(JiraSynchronizer.class.getName()),
					parameters).instantiate();
			run.execute(new ExecutionContext(temp.toFile()), new SolmeRioInstrumentation() {
				@Override
				public IProfilingMonitor getProfilingMonitor() {
					return null;
				}
			});

			assertThat(run.getState()).isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
			MelnevoIssue issue = issueIndex.getValue("TS-1");
			assertThat(issue.getSubject()).isEqualTo("Login fails");
			assertThat(issue.getStatus()).isEqualTo("Open");
			assertThat(issue.getUrl()).endsWith("/browse/TS-1");
		} finally {
			jira.stop(0);
		}
	}
}
