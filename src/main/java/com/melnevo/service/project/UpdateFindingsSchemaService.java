/*
 * For each project ID in the request, brings the project's findings schema in line with its
 * analysis profile. It first updates the profile via AnalysisProfileUtils, then builds a dummy
 * project from that profile. Finally it copies the dummy's finding type descriptions and findings
 * schema into the real project. process only reads the parameter and loops, while the public
 * static updateProject does the per-project work from an AnalysisProfileIndex and the service info
 * alone. Projects are handled in request order, and an exception on one ends the request while
 * earlier projects stay updated.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ProjectValidationUtils;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the findings schema in projects to match the version in the newest
 * version of the used analysis profile.
 */
@ASolmeRioService(id = "update-findings-schema", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Updates the findings schema in projects to match the version in the newest version of the used analysis profile.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "success", description = "Updates the given projects with the findings schema of the newest version of their analysis profiles.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = UpdateFindingsSchemaService.PROJECTS_PARAMETER_NAME, description = "Comma separated list of project ids that should be updated.", required = true)
public class UpdateFindingsSchemaService extends SolmeRioServiceBase {

	/** Parameter holding the ids of the projects that should be updated. */
	protected static final String PROJECTS_PARAMETER_NAME = "projects";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before the global index is opened or any project is touched.
		query.requireParameter(PROJECTS_PARAMETER_NAME);
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// Per the parameter documentation, the value is a comma separated list of project IDs.
		List<String> projects = query.getStringListParameter(PROJECTS_PARAMETER_NAME);
		// There is no rollback. If the third of five projects fails, the first two keep their new
		// schema and the last two are not processed.
		for (String project : projects) {
			updateProject(project, analysisProfileIndex, getServiceInfo());
		}
		return createSuccessResult();
	}

	/**
	 * Updates the findings schema of a given project to the newest version of the
	 * used analysis profile.
	 */
	public static void updateProject(String project, AnalysisProfileIndex analysisProfileIndex,
			ISolmeRioServiceInfo serviceInfo) throws StorageException, ServiceException {
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				serviceInfo.getRootStorageSystemProvider().openStorageSystem(project));
		// The profile name comes from the project's ProjectConfiguration stored in its MetaIndex.
		String analysisProfileName = projectStorageSystem.openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class).getAnalysisProfileName();
		// EDIT on the profile is required and checked before anything is written, so a caller
		// without it changes nothing in this project.
		serviceInfo.getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
				EBasicPermission.EDIT);
		// The profile returned here, not the one named in the stored configuration, is the one the
		// dummy project is built from.
		AnalysisProfile profile = AnalysisProfileUtils.updateAnalysisProfile(analysisProfileIndex,
				projectStorageSystem);
		try {
			// The dummy project is created from the profile with Optional.empty() and the global
			// storage system. Its partition then holds the finding type descriptions and schema
			// that this profile produces.
			IStorageSystemProvider dummyStorageSystem = ProjectValidationUtils.createDummyProject(
					serviceInfo.getSpecificationLoader(), profile, Optional.empty(),
					serviceInfo.getGlobalStorageSystem());
			SchemaAwareStorageSystem dummyProjectPartition = ProjectValidationUtils
					.getDummyProjectPartition(dummyStorageSystem);

			copyFindingDescriptionsAndSchema(projectStorageSystem, dummyProjectPartition);
		} catch (TriggerCompilationException | ProjectConfigurationException | IOException e) {
			throw new InternalServiceException("Could not create a dummy project to update findings schema.", e);
		}
	}

	/** Copy finding descriptions from dummy project to the real project. */
	@SuppressWarnings("unchecked")
	private static void copyFindingDescriptionsAndSchema(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem dummyProjectPartition) throws StorageException {
		// Both the entries and the schema are read from the dummy's FindingsSchemaIndex, so the
		// copied descriptions and schema come from the same profile build.
		FindingsSchemaIndex dummyfindingSchemaIndex = dummyProjectPartition
				.openProjectIndex(FindingsSchemaIndex.class, null);
		PairList<String, FindingTypeDescription> newFindingDescriptions = dummyfindingSchemaIndex.getAllEntries();
		FindingsSchemaIndex findingSchemaIndex = projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null);
		// The descriptions are written first and the schema second, both into the real project's
		// FindingsSchemaIndex.
		findingSchemaIndex.setValues(newFindingDescriptions);
		findingSchemaIndex.setFindingsSchema(dummyfindingSchemaIndex.getFindingsSchema());
	}

}
