/*
 * Answers a GET request whose target is an SAP system ID with the sorted list of visible projects
 * whose project option "sap.system" carries that ID. process walks over every project the caller
 * may see and resolves each alias through the global project index. It then asks getSapSystemId,
 * which opens that project's own storage and option index, so the work grows with the number of
 * visible projects. A project without the option yields an empty Optional and is left out.
 */
package com.melnevo.service.project;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.sap.SAPSystemOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the IDs or aliases of the projects that have a certain SAP system. An
 * SAP system is identified by its system ID.
 */
@ASolmeRioService(id = "sap-sysid-projects", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Looks up Melnevo projects by SAP System ID.")
public class SapSystemIdLookupService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);

		// The target is the SAP system ID. It is matched with String.equals, so case matters.
		String sysid = query.getTarget();
		List<String> projects = new ArrayList<>();

		IStorageSystemProvider rootStorageSystem = getServiceInfo().getRootStorageSystemProvider();
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystem);

		// The result keeps the name exactly as the permissions return it, alias or ID. The alias
		// is resolved only to find the project's storage.
		for (String idOrAlias : getPermissions().getVisibleProjectsIdsOrAliases()) {
			if (getSapSystemId(projectIndex.resolveAlias(idOrAlias), rootStorageSystem).filter(sysid::equals)
					.isPresent()) {
				projects.add(idOrAlias);
			}
		}
		// Natural String order makes the output independent of the permission order, e.g. ["b",
		// "A"] becomes ["A", "b"].
		Collections.sort(projects);

		return serializeObjectToHttp(projects, query);
	}

	/** Looks up the SAP system ID for the given project. */
	@SuppressWarnings("unchecked")
	private static Optional<String> getSapSystemId(String projectId, IStorageSystemProvider rootStorageSystem)
			throws StorageException {
		// The schema-aware wrapper around the project's own storage is what allows the typed
		// ProjectOptionIndex to be opened below.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystem.openStorageSystem(projectId));
		ProjectOptionIndex optionIndex = projectStorageSystem.openProjectIndex(ProjectOptionIndex.class, null);
		// yields an empty result if the project has no SAP system option
		SAPSystemOption option = ProjectOptionRegistry.getInstance().getOption("<p>", "sap.system", null,
				SAPSystemOption.class, optionIndex);
		// Both a missing option and an option whose sapSystemId is null give an empty Optional.
		return Optional.ofNullable(option).map(o -> o.sapSystemId);
	}
}
