/*
 * Creates a one-commit git repository and an in-process HTTP server that knows a single GitLab
 * project path, then loads two connector configurations through the GitLab descriptor. The server
 * records each request's raw path and Private-Token header, answers the known path with a clone
 * URL pointing at the local repository, and answers every other path with 404 and a message.
 * Credentials, the base URL option and the descriptor registration are set up before loading.
 */
package com.melnevo.index.repository.git.gitlab;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

import com.melnevo.core.options.BaseUrlOption;
import com.sun.net.httpserver.HttpServer;

/**
 * The GitLab connector, as the bundle context registers it (right after the licence check) and project creation loads
 * and validates it, asks a stand-in GitLab on 127.0.0.1 for the project and validates the repository it names.
 */
class GitLabRepositoryConnectorDescriptorTest {

	/** Directory for the git repository. */
	@TempDir
	Path temp;

	/**
	 * The connector reads the project with the account's token and validates the clone URL GitLab returns; an unknown
	 * project is refused with GitLab's answer.
	 */
	@Test
	void loadsAndValidatesProjectFromGitLab() throws Exception {
		Path repository = temp.resolve("repo");
		try (Git git = Git.init().setDirectory(repository.toFile()).call()) {
			// An empty commit gives the repository a HEAD, which lets the clone URL be validated.
			git.commit().setMessage("initial").setAllowEmpty(true).call();
		}
		List<String> requests = new ArrayList<>();
		HttpServer gitLab = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gitLab.createContext("/", exchange -> {
			// Each entry is the raw path followed by the token header, so the assertion checks how
			// the path is encoded and which token is sent.
			requests.add(exchange.getRequestURI().getRawPath() + " " + exchange.getRequestHeaders().getFirst("Private-Token"));
			// The namespaced path must arrive as a single URL-encoded segment (%2F), the form the
			// GitLab API takes; any other form falls through to 404.
			boolean known = exchange.getRequestURI().getRawPath().equals("/api/v4/projects/group%2Fproject");
			// The clone URL is the local repository's file URI, so validation opens the repository
			// from disk.
			byte[] body = (known ? "{\"id\":7,\"http_url_to_repo\":\"" + repository.toUri() + "\"}"
					: "{\"message\":\"404 Project Not Found\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(known ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		gitLab.start();
		try {
			EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test key"));
			GlobalSchemaRegistry.getInstance()
					.registerGlobalIndices(List.of(ExternalCredentialsIndex.class, ServerOptionIndex.class));
			SchemaAwareStorageSystem global = IndexUtils.getGlobalStorageSystemFromProvider(new InMemoryStorageSystemProvider());
			ExternalCredentialsIndex credentials = global.openGlobalIndex(ExternalCredentialsIndex.class, null);
			// The account has an empty user name and a token; the request log shows the token is
			// sent in Private-Token.
			credentials.setExternalCredentials(new ExternalCredentials("gitlab",
					"http://127.0.0.1:" + gitLab.getAddress().getPort() + "/", "", "token-1"));
			// The option descriptor is registered before putOption stores the base URL in the
			// global option index.
			ServerOptionRegistry.getInstance().registerOptionDescriptor(BaseUrlOption.OPTION_NAME,
					BaseUrlOption.OPTION_DESCRIPTION, BaseUrlOption.class, false, false);
			BaseUrlOption baseUrl = new BaseUrlOption();
			baseUrl.baseUrl = "http://127.0.0.1:8080/";
			ServerOptionRegistry.getInstance().putOption("server", BaseUrlOption.OPTION_NAME, null, baseUrl,
					global.openGlobalIndex(ServerOptionIndex.class, null));
			// Registration lets loadAndValidateConnector resolve the type name "GitLab" to this
			// descriptor.
			ConfigRegistry.getInstance().addConnectorDescriptor(GitLabRepositoryConnectorDescriptor.class);
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(Optional.of("admin"),
					global, credentials, EInitializationReason.PROJECT_CREATION);

			// A successful load makes exactly one request, the project lookup.
			ConnectorUtils.loadAndValidateConnector(connector("group/project"), context, null);
			assertThat(requests).containsExactly("/api/v4/projects/group%2Fproject token-1");

			// An unknown project gets the 404 branch, and GitLab's message must appear in the
			// exception.
			assertThatThrownBy(() -> ConnectorUtils.loadAndValidateConnector(connector("group/none"), context, null))
					.isInstanceOf(ProjectConfigurationException.class).hasMessageContaining("404 Project Not Found");
		} finally {
			// The server stops in finally, so the port is released even when an assertion fails.
			gitLab.stop(0);
		}
	}

	/** Returns the configuration of a GitLab connector for the given repository through the account. */
	private static ConnectorConfiguration connector(String repositoryName) {
		ConnectorConfiguration connector = new ConnectorConfiguration("GitLab");
		connector.setOptionValue("Account", "gitlab");
		connector.setOptionValue("Repository name", repositoryName);
		connector.setOptionValue("Included file names", "**.java");
		return connector;
	}
}
