package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Loads output format from external (either custom or third party) tools.
 */
public class ExternalAnalysisFindingsConfiguration extends ToolConfigurationBase {

	/**
	 * Logs description type IDs that match no loaded group, so their findings are skipped instead
	 * of registered.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Path suffix to external analysis group files. */
	public static final String GROUPS_FILE_PATH_SUFFIX = "-finding-groups.json";

	/** Path suffix to external findings files. */
	public static final String FINDINGS_FILE_PATH_SUFFIX = "-finding-descriptions.json";

	/** The path to the custom external findings folder. */
	public static final String CUSTOM_FINDINGS_FOLDER = "custom-external-findings";

	/**
	 * Groups in file or index order; the first group containing a finding ID wins when several
	 * match.
	 */
	private final List<ExternalAnalysisGroup> groups = new ArrayList<>();

	/** The analysis tool for which the findings were registered. */
	private final EAnalysisTool externalAnalysisTool;

	/**
	 * The index containing all the registered external findings and their
	 * corresponding groups or null if it is a non-custom analysis tool.
	 */
	private ExternalFindingsGroupDescriptionIndex index;

	/** Configures the external findings for the given analysis tool. */
	public ExternalAnalysisFindingsConfiguration(EAnalysisTool externalAnalysisTool,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// The third argument is null, so groups get no suffix here, unlike ModelAdvisor or the
		// linters.
		super(externalAnalysisTool, externalAnalysisTool.getName(), null);
		this.externalAnalysisTool = externalAnalysisTool;
		try {
			if (externalAnalysisTool == EAnalysisTool.CUSTOM) {
				// Must be opened before readGroups, because both readers pick the index over files
				// whenever it is non-null.
				index = globalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
			}
			// Groups must be loaded before descriptions are registered, since each description is
			// matched against these groups.
			readGroups();
			List<ExternalFindingsDescription> descriptions = readExternalFindingsDescriptions();
			registersGroupsAndDescriptions(descriptions);
			// The message manager gets every description, including those skipped for lacking a
			// matching group.
			ExternalAnalysisToolMessageManager.initializeMessageManagerFor(externalAnalysisTool, descriptions);
		} catch (IOException | SolmeRioException e) {
			// Wraps both storage and parsing failures so a bad file or index aborts the whole
			// configuration.
			throw new ProjectConfigurationException(e);
		}
	}

	/** Returns the workspace path to the files containing external finding descriptions. */
	public static String getExternalFindingDescriptionsWorkspacePath(EAnalysisTool externalTool) {
		return getExternalFilePath(externalTool, FINDINGS_FILE_PATH_SUFFIX);
	}

	/** Returns the workspace path to the files containing external finding groups. */
	public static String getExternalFindingGroupsWorkspacePath(EAnalysisTool externalTool) {
		return getExternalFilePath(externalTool, GROUPS_FILE_PATH_SUFFIX);
	}

	private static String getExternalFilePath(EAnalysisTool externalTool, String suffix) {
		return CUSTOM_FINDINGS_FOLDER + "/" + getToolPrefix(externalTool) + suffix;
	}

	private static String getToolPrefix(EAnalysisTool externalTool) {
		// Example: a tool constant MY_TOOL gives prefix "my-tool", so groups live in
		// "custom-external-findings/my-tool-finding-groups.json".
		return externalTool.name().toLowerCase().replaceAll("_", "-");
	}

	/** Returns a reference to the file containing the external findings descriptions. */
	public static File getExternalFindingDescriptionsFile(EAnalysisTool externalAnalysisTool) {
		return getConfigurationFile(getExternalFindingDescriptionsWorkspacePath(externalAnalysisTool));
	}

	/** Returns a reference to the file containing the external groups. */
	public static File getExternalGroupsFile(EAnalysisTool externalAnalysisTool) {
		return getConfigurationFile(getExternalFindingGroupsWorkspacePath(externalAnalysisTool));
	}

	private static File getConfigurationFile(String workspacePath) {
		// Resolved against the workspace directory on every call, so changes to the workspace take
		// effect on the next lookup.
		return new File(FileSystemUtils.getWorkspaceDir(), workspacePath);
	}

	/** Reads the external analysis groups and registers them. */
	private void readGroups() throws SolmeRioException, IOException {
		readExternalAnalysisGroups().forEach(group -> {
			groups.add(group);
			// Called for its effect of creating or registering the group descriptor, so groups
			// with no findings still appear.
			getGroup(group.getGroupName());
		});
	}

	private List<ExternalAnalysisGroup> readExternalAnalysisGroups() throws SolmeRioException, IOException {
		if (index != null) {
			return index.getGroups();
		}
		File customExternalFindingDescriptionsFile = getExternalGroupsFile(externalAnalysisTool);
		// A missing file yields an empty list, so a tool with no group file still configures, just
		// with no findings.
		if (!customExternalFindingDescriptionsFile.exists()) {
			// external finding analysis group file does not have to exist
			return Arrays.asList();
		}
		// Unlike the descriptions reader, this uses the deserializer without the null check.
		ExternalAnalysisGroup[] result = JsonUtils.deserializeFromJson(
				FileSystemUtils.readFileUTF8(customExternalFindingDescriptionsFile),
				ExternalAnalysisGroup[].class);
		return Arrays.asList(result);
	}

	/**
	 * Reads finding descriptions either from the index or from the finding descriptions file if descriptions
	 * have not been uploaded for the given external analysis tool.
	 */
	private List<ExternalFindingsDescription> readExternalFindingsDescriptions() throws SolmeRioException, IOException {
		if (index != null) {
			return index.getDescriptions();
		}
		return readNonCustomExternalFindingsDescriptions(externalAnalysisTool);
	}

	/**
	 * Reads the finding descriptions of the given tool from its descriptions file.
	 */
	public static List<ExternalFindingsDescription> readNonCustomExternalFindingsDescriptions(
			EAnalysisTool tool) throws SolmeRioException, IOException {
		File customExternalFindingDescriptionsFile = getExternalFindingDescriptionsFile(tool);
		if (!customExternalFindingDescriptionsFile.exists()) {
			// external finding descriptions file does not have to exist
			return Arrays.asList();
		}
		ExternalFindingsDescription[] result = JsonUtils.deserializeFromJsonWithNullCheck(
				FileSystemUtils.readFileUTF8(customExternalFindingDescriptionsFile),
				ExternalFindingsDescription[].class);
		// The list is backed by the array and cannot grow or shrink.
		return Arrays.asList(result);
	}

	/**
	 * Registers each {@link ExternalFindingsDescription} with its enablement and description
	 * as a finding for all languages. The finding is registered with the matching
	 * {@link ExternalAnalysisGroup}.
	 */
	private void registersGroupsAndDescriptions(List<ExternalFindingsDescription> descriptions) {
		for (ExternalFindingsDescription description : descriptions) {
			// External findings apply to every language because the tool output does not say which
			// language a rule covers.
			FindingDescriptor findingDescriptor = new FindingDescriptor(
					description.getName(), externalAnalysisTool, EnumSet.allOf(ELanguage.class),
					description.getEnablement(), description.getDescription());
			Optional<ExternalAnalysisGroup> externalGroup = findMatchingGroup(description.getTypeId());
			if (externalGroup.isPresent()) {
				AnalysisGroupDescriptor groupDescriptor = getGroup(externalGroup.get().getGroupName());
				// The type ID, not the display name, is the key under which the finding is
				// registered.
				registerFinding(findingDescriptor, groupDescriptor, description.getTypeId());
			} else {
				LOGGER.warn("No matching ExternalAnalysisGroup found for the ExternalFindingDescription type id "
						+ description.getTypeId());
			}

		}
	}

	/**
	 * Tries to find an {@link ExternalAnalysisGroup} containing the given finding id.
	 */
	private Optional<ExternalAnalysisGroup> findMatchingGroup(String findingId) {
		return findMatchingGroup(groups, findingId);
	}

	/**
	 * Tries to find an {@link ExternalAnalysisGroup} in the given groups containing the given finding id.
	 */
	public static Optional<ExternalAnalysisGroup> findMatchingGroup(List<ExternalAnalysisGroup> groups,
			String findingId) {
		// Matches on type ID only; group names play no part in the lookup.
		return groups.stream().filter(group -> group.contains(findingId)).findFirst();
	}
}
