/*
 * Builds storage in this JVM, adds a default user and a user with an alias, creates default
 * analysis profiles and a project, then imports one issue into that project's issue and history
 * indexes. Project creation must come before the project storage is opened, and the import must
 * succeed before the services are asked. Permissions and service info are then built for admin and
 * handed to two services. Each service is initialized and answers a GET, and the answer's JSON is
 * checked for the resolved users.
 */
package com.melnevo.service.issues;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.handler.SolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.LoadedBundles;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.jira.JiraSynchronizerTest;

/**
 * A project's issue, imported from a stand-in Jira on 127.0.0.1 by the Jira synchronizer, is answered by the issue
 * services (run in this JVM on storage as the start and the project creation prepare it, logged in as admin) with its
 * assignee and author resolved to the user they name by alias and by full name.
 */
class IssueServicesTest {

	/** Directory for the temporary files of the synchronizer's run. */
	@TempDir
	Path temp;

	/** The issue service and the issue query answer the issue with its users resolved. */
	@Test
	void answersIssuesWithResolvedUsers() throws Exception {
		// Fresh storage for this test; every index below is opened through this provider.
		IStorageSystemProvider storage = LoadedBundles.createStorage();
		SchemaAwareStorageSystem global = IndexUtils.getGlobalPartition(storage);
		UserUtils.createDefaultUser(global, LoadedBundles.MESSAGE_BROKER);
		// The alias ann is what the issue query below filters on; the username anna is what each
		// resolved field must show.
		User anna = new User("anna", "Ann", "Smith", "anna@shop.example", "");
		anna.setAliases(List.of("ann"));
		UserIndex users = global.openGlobalIndex(UserIndex.class, null);
		users.setUser(anna, LoadedBundles.MESSAGE_BROKER);
		// The project configuration names the Melnevo Default profile, so the default profiles
		// must exist before the project is created.
		AnalysisProfileUtils.createDefaultAnalysisProfiles(global, LogManager.getLogger());
		SpecificationLoader specLoader = new SpecificationLoader();
		// Creates the project with id shop, passing admin as the creating user.
		new ProjectCreator(storage, LoadedBundles.MESSAGE_BROKER, specLoader, Optional.of("admin"),
				EInitializationReason.PROJECT_CREATION).createProject(new ProjectConfiguration("Shop", "shop", "Melnevo Default"));
		// Opened only after creation, so the project's storage schema exists.
		SchemaAwareStorageSystem project = IndexUtils.openProjectStorageSystem(storage, "shop");
		// The import reads credentials from the global index and fills both project indexes; any
		// state but RUN_SUCCESSFULLY stops the test here.
		assertThat(JiraSynchronizerTest.importIssue(global.openGlobalIndex(ExternalCredentialsIndex.class, null),
				project.openProjectIndex(IssueIndex.class, null), project.openProjectIndex(IssueHistoryIndex.class, null),
				temp.toFile())).isEqualTo(EInstanceState.RUN_SUCCESSFULLY);

		User admin = users.getValue("admin");
		// Admin's rights on shop, derived from the global group, project and permission indexes.
		ServicePermissions permissions = new ServicePermissions(admin, "shop",
				global.openGlobalIndex(UserGroupIndex.class, null), global.openGlobalIndex(ProjectIndex.class, null),
				global.openGlobalIndex(PermissionIndex.class, null));
		// Only permissions, storage, project id, user, specification loader and message broker are
		// given; the other arguments are null or false.
		SolmeRioServiceInfo info = new SolmeRioServiceInfo(permissions, storage, "shop", admin, specLoader, null, null,
				null, LoadedBundles.MESSAGE_BROKER, false, false, null);

		// The target TS-1 names the issue; no query parameters are sent.
		JsonNode issue = answer(new IssueService(), info, "TS-1", Map.of());
		assertThat(issue.at("/subject").asText()).isEqualTo("Login fails");
		assertThat(issue.at("/resolvedAssignee/username").asText()).isEqualTo("anna");
		assertThat(issue.at("/resolvedAuthor/username").asText()).isEqualTo("anna");

		// The target is empty and the query travels as a one-element array under the service's own
		// parameter name.
		JsonNode result = answer(new IssueQueryService(), info, "",
				Map.of(IssueQueryService.QUERY_PARAMETER, new String[] { "assignee = ann" }));
		// Exactly one hit: the single imported issue whose assignee matches the alias.
		assertThat(result.at("/resultSize").asInt()).isEqualTo(1);
		assertThat(result.at("/issues/0/id").asText()).isEqualTo("TS-1");
		assertThat(result.at("/issues/0/resolvedAssignee/username").asText()).isEqualTo("anna");
	}

	/** Returns the JSON answer of the service to a GET of the target with the parameters. */
	private static JsonNode answer(ISolmeRioService service, SolmeRioServiceInfo info, String target,
			Map<String, String[]> parameters) throws Exception {
		// Initialization precedes processing, so each call prepares a fresh service instance with
		// the shared info.
		service.init(info);
		// The request asks for JSON only; its text content is parsed into a tree for the path
		// lookups above.
		return new ObjectMapper().readTree(service.process(new HttpQuery(EHttpMethod.GET, target, "", null,
				parameters, null, List.of(EMimeType.JSON))).getTextContent());
	}
}
