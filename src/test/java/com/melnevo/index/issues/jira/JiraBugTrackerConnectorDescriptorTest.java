/*
 * Checks that the Jira connector descriptor, loaded and validated for project creation, reads the
 * project list and the field list over HTTP, keeps only the custom fields and refuses a project
 * key the server does not list. A local HttpServer on a free port answers both REST paths and
 * records each requested path. The server's base URL is stored as external credentials under the
 * account name that the connector configuration's Account option refers to, which is how the
 * connector reaches the server. The primary key, the global index schema, the credentials and the
 * descriptor registration are all set up before the context is built and the connector is loaded.
 */
package com.melnevo.index.issues.jira;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.sun.net.httpserver.HttpServer;

/**
 * The Jira issue tracker connector, as the bundle context registers it (right after the licence check) and project
 * creation and the custom-field service load it, against a stand-in Jira on 127.0.0.1.
 */
class JiraBugTrackerConnectorDescriptorTest {

	/**
	 * The connector validates the configured projects against Jira's project list and reads the custom fields; a
	 * project Jira does not list is refused.
	 */
	@Test
	void validatesProjectsAndReadsCustomFields() throws Exception {
		// Holds the path of every request the server handles, so the test can check which REST
		// endpoints the connector called.
		List<String> requests = new ArrayList<>();
		// Port 0 lets the system pick a free port, which is read back through getAddress() when
		// the credentials URL is built; a backlog of 0 uses the system default.
		HttpServer jira = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		jira.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			// Any other path gets an empty JSON array, so unexpected calls still parse as empty
			// lists.
			String json = "[]";
			if (path.equals("/rest/api/2/project")) {
				json = "[{\"id\":\"10000\",\"key\":\"TS\",\"name\":\"Test\"}]";
			} else if (path.equals("/rest/api/2/field")) {
				// Only the second field has custom set to true, so the non-custom summary field
				// shows whether fetchCustomFields filters.
				json = "[{\"id\":\"summary\",\"name\":\"Summary\",\"custom\":false},"
						+ "{\"id\":\"customfield_10010\",\"name\":\"Story Points\",\"custom\":true}]";
			}
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			// The length passed is the byte count of the UTF-8 body, which the response uses as
			// its fixed content length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		jira.start();
		try {
			// Sets the static primary key of EncryptedStorageHandler before any storage is opened
			// below.
			EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test key"));
			// Registers the credentials index as a global index so the storage system built next
			// can open it.
			GlobalSchemaRegistry.getInstance().registerGlobalIndices(List.of(ExternalCredentialsIndex.class));
			SchemaAwareStorageSystem global = IndexUtils.getGlobalStorageSystemFromProvider(new InMemoryStorageSystemProvider());
			ExternalCredentialsIndex credentials = global.openGlobalIndex(ExternalCredentialsIndex.class, null);
			// The URL uses the bound port and ends in a slash; "jira" is the account name that
			// connector(...) sets as the Account option.
			credentials.setExternalCredentials(new ExternalCredentials("jira",
					"http://127.0.0.1:" + jira.getAddress().getPort() + "/", "user", "secret"));
			// Registers the descriptor class so that loadAndValidateConnector can find the
			// connector for the "Jira" configuration.
			ConfigRegistry.getInstance().addConnectorDescriptor(JiraBugTrackerConnectorDescriptor.class);
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(Optional.of("admin"),
					global, credentials, EInitializationReason.PROJECT_CREATION);

			// TS is the one key in the server's project list, so this load passes validation.
			BugTrackerConnectorDescriptorBase connector = (BugTrackerConnectorDescriptorBase) ConnectorUtils
					.loadAndValidateConnector(connector("TS"), context, null);
			// Only customfield_10010 remains, because summary has custom set to false.
			assertThat(connector.fetchCustomFields()).extracting("id", "name")
					.containsExactly(tuple("customfield_10010", "Story Points"));
			// Uses contains rather than containsExactly, because the connector may make other
			// calls, which the handler answers with an empty array.
			assertThat(requests).contains("/rest/api/2/project", "/rest/api/2/field");

			// XY is missing from the returned project list, so validation throws a
			// ProjectConfigurationException that names the project.
			assertThatThrownBy(() -> ConnectorUtils.loadAndValidateConnector(connector("XY"), context, null))
					.isInstanceOf(ProjectConfigurationException.class).hasMessageContaining("Project XY not found.");
		} finally {
			// A delay of 0 stops the server at once, even when an assertion above has failed.
			jira.stop(0);
		}
	}

	/** Returns the configuration of a Jira connector for the given project through the account. */
	private static ConnectorConfiguration connector(String project) {
		// The configuration name "Jira" is what the registered descriptor is matched against when
		// the connector is loaded.
		ConnectorConfiguration connector = new ConnectorConfiguration("Jira");
		connector.setOptionValue("Account", "jira");
		// A single project key, which the connector checks against the server's project list.
		connector.setOptionValue("Projects", project);
		return connector;
	}
}
