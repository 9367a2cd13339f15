/*
 * Builds a global list that says, for each visible project, whether that project's parse log index
 * holds any entries. process checks the view-system-status permission and opens the global project
 * index only to resolve aliases. It then opens each project's storage partition and the parse log
 * index inside it, and adds one ParseLogOverviewEntry per project that opened without error. A
 * StorageException for one project is logged and that project is left out, so the request still
 * answers with the remaining projects.
 */
package com.melnevo.service.system.parse_log;

import com.melnevo.index.parse_log.ParseLogIndex;

import java.util.ArrayList;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service that provides the information for every project if there have been
 * any scanner or parser problems.
 */
@ASolmeRioService(id = ParseLogOverviewService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that provides the information for every project if there have been any scanner or parser problems.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Returns a list with ParseLogOverviewEntry objects.", description = "List of every projects with a boolean, that signals if there have been problems.")
public class ParseLogOverviewService extends SolmeRioServiceBase {

	/** Name of this service. */
	public static final String SERVICE_NAME = "parse-log-overview";

	@SuppressWarnings({ "unchecked" })
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkViewSystemStatus();
		// Opened once before the loop and reused for every alias lookup.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		ArrayList<ParseLogOverviewEntry> overview = new ArrayList<>();
		// Names from this call may be aliases; resolveAlias turns each into the name used to open
		// storage, while the entry keeps the name as returned here.
		for (String projectOrAlias : getVisibleProjectsWithAliasResolution()) {
			try {
				SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(
						getServiceInfo().getRootStorageSystemProvider()
								.openStorageSystem(projectIndex.resolveAlias(projectOrAlias)));
				ParseLogIndex parseLogIndex = projectPartition.openProjectIndex(ParseLogIndex.class, null);
				// hasParsingProblems is simply whether the index has entries, so a project with an
				// empty parse log reports false.
				ParseLogOverviewEntry entry = new ParseLogOverviewEntry(projectOrAlias, parseLogIndex.hasEntries());
				overview.add(entry);
			} catch (StorageException e) {
				// Only StorageException is caught, so the project is skipped from the list; other
				// exceptions propagate and fail the whole request.
				getLogger().error("Error obtaining information for project " + projectOrAlias + ": " + e.getMessage(),
						e);
			}
		}
		// The list is serialized even if every project failed, giving an empty result rather than
		// an error.
		return serializeObjectToHttp(overview, query);
	}

}
