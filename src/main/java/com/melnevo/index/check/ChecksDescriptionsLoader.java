/*
 * Reads a JSON array of specifications, each naming projects and checks, and rewrites the
 * description text of matching finding types in every code scope of each listed project.
 * loadCheckDescriptions finds the file (installation config first, then the given folder), parses
 * it and passes each specification to processLoadingSpecification. That method builds two parallel
 * lists, type ids and descriptions, for each project. saveUpdatedDescriptionsIntoSchema merges
 * them with the existing schema entries, keeping name, tool and property descriptions. With no
 * file nothing happens, and JSON, IO and storage errors are logged rather than thrown.
 */
package com.melnevo.index.check;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.melnevo.commons.MelnevoInstallationUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Loads check descriptions for the checks and projects listed in a JSON
 * specification file and stores them in the findings schema.
 */
public class ChecksDescriptionsLoader {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * File containing JSON specifications about which checks and which projects the
     * check descriptions should be updated for.
     */
    public static final String PROJECTS_AND_CHECKS_FILE = "projects-and-checks.json";

    /**
     * Expected shape: [{"projects": ["projectId", ...], "checks": [{"analysis-group": "...", "id":
     * "..."}, ...]}, ...].
     */
    private static final String PROJECTS_KEY = "projects";

    private static final String CHECKS_KEY = "checks";

    private static final String CHECK_ANALYSIS_GROUP_KEY = "analysis-group";

    private static final String CHECK_ID_KEY = "id";

    /**
     * Loads check descriptions.
     *
     * @param readCheckDescription      should contain description of check by
     *                                  reading the resources
     * @param indexLayer                is used to store check descriptions in the
     *                                  index
     * @param folderForCheckJsonSpecification in case the projects-and-checks.json file can't be located as a config file, the specification for the checks will be searched for in the provided folder.
     *
     */
    public static void loadCheckDescriptions(Function<String, Optional<String>> readCheckDescription, IndexLayer indexLayer, File folderForCheckJsonSpecification) {
        // The installation config file takes precedence; the given folder is tried only when none
        // is found, and if it lacks the file too the method returns without logging.
        File projectsAndChecksFile = MelnevoInstallationUtils.locateConfigFile(PROJECTS_AND_CHECKS_FILE).orElse(null);
        if (projectsAndChecksFile == null) {
            projectsAndChecksFile = new File(folderForCheckJsonSpecification, PROJECTS_AND_CHECKS_FILE);
            if (!projectsAndChecksFile.exists()) {
                return;
            }
        }

        LOGGER.info("Found projects and checks JSON file: " + projectsAndChecksFile.getAbsolutePath());

        try {
            String fileJsonContents = FileSystemUtils.readFileUTF8(projectsAndChecksFile);
            // The top-level JSON value must be an array of specification objects.
            ArrayNode loadingSpecifications = (ArrayNode) CCSMAssert
                    .checkedCast(JsonUtils.deserializeFromJson(fileJsonContents), ArrayNode.class);
            Iterator<JsonNode> loadingSpecificationsIt = loadingSpecifications.elements();
            while (loadingSpecificationsIt.hasNext()) {
                processLoadingSpecification(readCheckDescription, indexLayer, loadingSpecificationsIt.next());
            }
        } catch (JsonSerializationException | IOException | StorageException e) {
            // An error stops the remaining specifications but is only logged; projects already
            // written earlier keep their updated descriptions.
            LOGGER.error("Could not process json override specs: " + e);
        }
    }

    /**
     * The checks list is read again for each project, so readCheckDescription is called once per
     * check for every listed project.
     */
    private static void processLoadingSpecification(Function<String, Optional<String>> readCheckDescription,
                                                    IndexLayer indexLayer, JsonNode loadSpecificationNode) throws StorageException {
        Iterator<JsonNode> projectsNodeIt = loadSpecificationNode.get(PROJECTS_KEY).elements();
        while (projectsNodeIt.hasNext()) {
            String projectId = projectsNodeIt.next().asText();
            CommitResolvingStorageSystem projectStorageSystem = indexLayer
                    .openProjectStorageSystem(new PublicProjectId(projectId));

            Iterator<JsonNode> checksNodeIt = loadSpecificationNode.get(CHECKS_KEY).elements();
            List<String> checkTypeIds = new ArrayList<>();
            List<String> newDescriptions = new ArrayList<>();
            while (checksNodeIt.hasNext()) {
                JsonNode checkNode = checksNodeIt.next();
                String analysisGroup = checkNode.get(CHECK_ANALYSIS_GROUP_KEY).asText();
                // The sanitized id is used both for the description lookup and for the type id, so
                // the two always refer to the same name.
                String checkName = FileSystemUtils.toValidFileName(checkNode.get(CHECK_ID_KEY).asText());
                String typeId = IndexFinding.makeFindingTypeId(analysisGroup, checkName);

                // Type ids and descriptions are zipped later, so only keep checks that have a description
                Optional<String> description = readCheckDescription.apply(checkName);
                if (description.isPresent()) {
                    checkTypeIds.add(typeId);
                    newDescriptions.add(description.get());
                }
            }
            saveUpdatedDescriptionsIntoSchema(projectStorageSystem, checkTypeIds, newDescriptions);
        }
    }

    /**
     * Opens the project's findings schema and applies the same id and description lists to each
     * code scope in the project configuration.
     */
    private static void saveUpdatedDescriptionsIntoSchema(
            CommitResolvingStorageSystem projectStorageSystem, List<String> checkTypeIds, List<String> newDescriptions)
            throws StorageException {
        FindingsSchemaIndex findingsSchemaIndex = projectStorageSystem
                .openProjectIndex(FindingsSchemaIndex.class, null);
        for (CodeScopeName codeScope : ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem)
                .getCodeScopeNames()) {
            saveUpdatedDescriptionsIntoSchema(checkTypeIds, newDescriptions, findingsSchemaIndex, codeScope);
        }
    }

    private static void saveUpdatedDescriptionsIntoSchema(List<String> checkTypeIds, List<String> newDescriptions,
                                                          FindingsSchemaIndex findingsSchemaIndex, CodeScopeName codeScope) throws StorageException {
        // Existing entries are fetched in one call for all ids of this scope; ids missing from the
        // result are left out of the update.
        Map<String, FindingTypeDescription> oldFindingTypeDescriptions = findingsSchemaIndex
                .getFindingTypeDescriptions(checkTypeIds, codeScope);

        PairList<String, FindingTypeDescription> newFindingTypeDescriptions = new PairList<>();
        // zip pairs the i-th type id with the i-th description; both lists grow together above, so
        // they always have equal length.
        for (Pair<String, String> entry : CollectionUtils.zip(checkTypeIds, newDescriptions)) {
            String typeId = entry.getFirst();
            String newDescription = entry.getSecond();
            // Type ids without a schema entry in this code scope are skipped.
            FindingTypeDescription oldFindingTypeDescription = oldFindingTypeDescriptions.get(typeId);
            if (oldFindingTypeDescription == null) {
                continue;
            }

            // Only the description text changes; name and tool are carried over, and every
            // property description is copied on the next line.
            FindingTypeDescription newFindingTypeDescription = new FindingTypeDescription(
                    oldFindingTypeDescription.getName(), newDescription, oldFindingTypeDescription.getTool());
            oldFindingTypeDescription.getPropertyDescriptions().forEach(newFindingTypeDescription::setPropertyDescription);
            newFindingTypeDescriptions.add(typeId, newFindingTypeDescription);
        }

        // Writes the rebuilt descriptions for this scope; when no id had an existing entry, an
        // empty list is passed.
        findingsSchemaIndex.setFindingTypeDescriptions(codeScope, newFindingTypeDescriptions);
    }
}
