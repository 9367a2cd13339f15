package com.melnevo.index.repository.artifactory;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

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

import com.sun.net.httpserver.HttpServer;

/**
 * The Artifactory connector, as the bundle context registers it (right after the licence check) and project creation
 * validates it, against a stand-in Artifactory on 127.0.0.1.
 */
class ArtifactoryRepositoryConnectorDescriptorTest {

	/** The connector finds the configured repository in Artifactory's list and refuses one that is not listed. */
	@Test
	void validatesRepositoryAgainstArtifactory() throws Exception {
		// Paths of the requests the server receives, in arrival order, so the test can check which
		// endpoint validation called.
		List<String> requests = new ArrayList<>();
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// account URL is built; backlog 0 uses the system default.
		HttpServer artifactory = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The single context "/" matches every path, so whatever URL the connector calls gets the
		// same JSON list, holding one local repository keyed "builds".
		artifactory.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			byte[] body = "[{\"key\":\"builds\",\"type\":\"LOCAL\"}]".getBytes(StandardCharsets.UTF_8);
			// The exact byte count is announced before the body is written, so the client knows
			// where the response ends.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			// Closing the exchange completes the response; without it the client would keep
			// waiting for it.
			exchange.close();
		});
		artifactory.start();
		try {
			// The storage encryption key is set before any index is opened from the global storage
			// system.
			EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test key"));
			// The credentials index class is registered before the storage system is created and
			// the index is opened from it.
			GlobalSchemaRegistry.getInstance().registerGlobalIndices(List.of(ExternalCredentialsIndex.class));
			SchemaAwareStorageSystem global = IndexUtils.getGlobalStorageSystemFromProvider(new InMemoryStorageSystemProvider());
			ExternalCredentialsIndex credentials = global.openGlobalIndex(ExternalCredentialsIndex.class, null);
			// The URL carries the chosen port and ends in "/artifactory/", which is why the
			// expected request path is "/artifactory/api/repositories".
			credentials.setExternalCredentials(new ExternalCredentials("artifactory",
					"http://127.0.0.1:" + artifactory.getAddress().getPort() + "/artifactory/", "user", "secret"));
			// Registering the descriptor lets ConnectorUtils resolve a configuration of type
			// "Artifactory" to this connector.
			ConfigRegistry.getInstance().addConnectorDescriptor(ArtifactoryRepositoryConnectorDescriptor.class);
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(Optional.of("admin"),
					global, credentials, EInitializationReason.PROJECT_CREATION);

			// "builds" is in the server's list, so validation returns without throwing.
			ConnectorUtils.loadAndValidateConnector(connector("builds"), context, null);
			// contains rather than containsExactly, so any further requests made during validation
			// do not fail the check.
			assertThat(requests).contains("/artifactory/api/repositories");

			// "releases" is absent from the list; the message names the repository and the
			// account's user name.
			assertThatThrownBy(() -> ConnectorUtils.loadAndValidateConnector(connector("releases"), context, null))
					.isInstanceOf(ProjectConfigurationException.class)
					.hasMessageContaining("Repository 'releases' does not exist or is not readable for user 'user'!");
		} finally {
			// Zero delay: the server stops without waiting for open exchanges.
			artifactory.stop(0);
		}
	}

	/** Returns the configuration of an Artifactory connector for the given repository through the account. */
	private static ConnectorConfiguration connector(String repository) {
		ConnectorConfiguration connector = new ConnectorConfiguration("Artifactory");
		// The account is referenced by its credentials id, which must match the id stored in the
		// credentials index above.
		connector.setOptionValue("Account", "artifactory");
		connector.setOptionValue("Repository", repository);
		connector.setOptionValue("Included file names", "**.java");
		return connector;
	}
}
