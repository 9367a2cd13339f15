package com.melnevo.index.dashboard;

import tools.jackson.databind.JsonNode;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.EDashboardTemplateDescriptorVersion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides static utility functions related to dashboards.
 */
public class DashboardUtils {

	/**
	 * Name of the artifact used to format exception messages whenever dashboard
	 * descriptor is created.
	 */
	public static final String DASHBOARD_DESCRIPTOR = "dashboard descriptor";

	/**
	 * Saves a new dashboard template in the {@link DashboardTemplateIndex}
	 * 
	 * @param templateXML
	 *            The dashboard template XML descriptor as byte array.
	 * @param schemaAwareStorageSystem
	 *            The system to open the dashboard template index.
	 * @throws StorageException
	 *             if storing the template in the index failed.
	 * @throws InternalServiceException
	 *             if the XML descriptor is invalid
	 */
	public static void saveDashboardTemplate(byte[] templateXML, SchemaAwareStorageSystem schemaAwareStorageSystem)
			throws StorageException, InternalServiceException {
		// The XML is parsed against the current template descriptor version. Invalid XML raises
		// InternalServiceException before anything is stored.
		DashboardTemplateDescriptor templateDescriptor = MelnevoVersionContainer.fromXml(templateXML,
				DashboardTemplateDescriptor.class, EDashboardTemplateDescriptorVersion.CURRENT_VERSION,
				DASHBOARD_DESCRIPTOR);

		String qualifiedName = templateDescriptor.getQualifiedName();

		DashboardTemplateIndex dashboardTemplateIndex = schemaAwareStorageSystem
				.openGlobalIndex(DashboardTemplateIndex.class, null);
		// An existing template with the same qualified name is replaced.
		dashboardTemplateIndex.setValue(qualifiedName, templateDescriptor);
	}

	/**
	 * Extracts the set of project names referenced in a dashboard JSON
	 * configuration. Will extract the project names from the settings of all
	 * widgets using common parameter types denoting single or multiple project,
	 * that are named path, additional path, or project. Duplicates are removed and
	 * empty project names are ignored.
	 */
	public static Set<String> extractProjectNamesFromDashboard(String dashboardDescriptorJson, ILogger logger) {
		JsonNode descriptor;
		try {
			descriptor = JsonUtils.deserializeFromJson(dashboardDescriptorJson);
		} catch (SolmeRioException e) {
			logger.error("Could not extract projects from dashboard, error during JSON deserialization of dashboard",
					e);
			// Malformed JSON is only logged. The caller then sees no referenced projects, so no
			// mappings are added for this dashboard.
			return Collections.emptySet();
		}
		Set<String> projectNames = new HashSet<>();
		// Expects a "widgets" array. If it is missing, get returns null and the loop fails.
		for (JsonNode widget : descriptor.get("widgets")) {
			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "path")
					.ifPresent(pathParameterValue -> projectNames.add(JsonUtils
							.getWithCapitalizedOrLowercaseKey(pathParameterValue, "project").get().asText()));
			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "Additional paths")
					.ifPresent(pathListParameterValue -> pathListParameterValue
							.forEach(additionalPath -> projectNames.add(JsonUtils
									.getWithCapitalizedOrLowercaseKey(additionalPath, "project").get().asText())));
			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "Project").ifPresent(projectParameterValue -> {
				// A JSON null is skipped. Otherwise asText would add the text "null" as a project
				// name.
				if (!projectParameterValue.isNull()) {
					projectNames.add(projectParameterValue.asText());
				}
			});
		}
		// Unset project fields produce empty strings. Removing them here keeps blank project names
		// out of the mapping index.
		projectNames.removeIf(StringUtils::isEmpty);
		return projectNames;
	}

	/**
	 * Stores a dashboard in the {@link DashboardIndex} and adjusts the
	 * {@link ProjectDashboardsMappingIndex} according to the currently stored
	 * dashboard to avoid inconsistencies.
	 */
	public static void storeDashboardInIndexes(String qualifiedName, DashboardDescriptor descriptor,
			DashboardIndex dashboardIndex, ProjectDashboardsMappingIndex projectDashboardsMappingIndex,
			Optional<DashboardDescriptor> oldDashboard, ILogger logger) throws StorageException {
		// The dashboard is written first. If a later mapping update fails, the index and the
		// mappings disagree.
		dashboardIndex.storeDashboard(qualifiedName, descriptor);
		if (oldDashboard.isPresent()) {
			Set<String> projectsReferencedInOldDashboard = extractProjectNamesFromDashboard(
					oldDashboard.get().descriptorJSON, logger);
			// Old mappings are removed before the new ones are added, so projects referenced in
			// both versions end up mapped.
			projectDashboardsMappingIndex.removeMappings(qualifiedName, projectsReferencedInOldDashboard);
		}
		Set<String> projectsReferencedInNewDashboard = extractProjectNamesFromDashboard(descriptor.descriptorJSON,
				logger);
		projectDashboardsMappingIndex.addProjectDashboardMappings(qualifiedName, projectsReferencedInNewDashboard);
	}

	/**
	 * Remove a dashboard from all indexes containing dashboard-related data.
	 */
	public static void removeDashboardFromIndexes(String qualifiedDashboardName, DashboardIndex dashboardIndex,
			ProjectDashboardsMappingIndex projectDashboardMappingIndex) throws StorageException {
		// The descriptor is removed before its project mappings.
		dashboardIndex.removeDashboard(qualifiedDashboardName);
		projectDashboardMappingIndex.removeMappingsForDashboard(qualifiedDashboardName);
	}
}
