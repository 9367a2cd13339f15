/*
 * Builds, for the web UI, a list that says for each project the caller may see whether its parse
 * log index holds any entries. After a system-status permission check, it resolves each visible
 * project through the global project index and opens that project's own storage. It then asks the
 * project's ParseLogIndex whether it has entries and serializes the collected entries against the
 * query.
 */
package com.melnevo.service.system.parse_log;

import com.melnevo.index.parse_log.ParseLogIndex;

import java.util.ArrayList;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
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

/** Returns a list with {@link ParseLogOverviewEntry} objects. */
@ASolmeRioService(id = ParseLogOverviewService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that provides the information for every project if there have been "
		+ "any scanner or parser problems.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Returns a list with ParseLogOverviewEntry objects.", description = "List of every projects with a boolean, that signals if there have been problems.")
public class ParseLogOverviewService extends SolmeRioServiceBase {

	/** Name of the service. */
	public static final String SERVICE_NAME = "parse-log-overview";

	/**
	 * If a project's storage throws StorageException, the project is logged and left out, so one
	 * broken project does not fail the whole response; with no visible projects an empty list is
	 * serialized.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// authorization check
		getPermissions().checkViewSystemStatus();
		// Opened once before the loop and reused to map each visible project id or alias to its
		// ProjectInfo.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		ArrayList<ParseLogOverviewEntry> overview = new ArrayList<>();
		for (String projectOrAlias : getVisibleProjectsWithAliasResolution()) {
			ProjectInfo projectInfo = projectIndex.resolveProject(projectOrAlias);
			try {
				// Each project has its own storage partition, opened by project id from the root
				// provider, and the ParseLogIndex is read from there rather than from the global
				// index.
				SchemaAwareStorageSystem projectPartition = IndexUtils.openProjectStorageSystem(
						getServiceInfo().getRootStorageSystemProvider(), projectInfo.getId());
				ParseLogIndex parseLogIndex = projectPartition.openProjectIndex(ParseLogIndex.class, null);
				// hasEntries() becomes hasParsingProblems, so a single entry in the project's
				// parse log index is enough to flag the project.
				ParseLogOverviewEntry entry = new ParseLogOverviewEntry(projectInfo.getName(), projectInfo.getId(),
						projectInfo.getAlias(), parseLogIndex.hasEntries());
				overview.add(entry);
			} catch (StorageException e) {
				// if there are no data of this project do not construct an entry for this project
				getLogger().error(
						"Error obtaining information for project " + projectOrAlias + ": " + e.getMessage(), e);
			}
		}
		return serializeObjectToHttp(overview, query);
	}
}
