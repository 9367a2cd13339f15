package com.melnevo.index.configuration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all configurations of external finding tools (FindBugs, PMD,
 * Castor,...).
 */
public abstract class ToolConfigurationBase extends AnalysisConfigurationBase {

	/** The analysis tool. */
	protected final EAnalysisTool tool;

	/** The category name. */
	private final String categoryName;

	/**
	 * The suffix for all analysis groups. Might be empty but never null.
	 */
	private final String analysisGroupSuffix;

	/** Descriptors for all analysis groups. */
	private final Map<String, AnalysisGroupDescriptor> groupDescriptors = new HashMap<>();

	/** Map from finding group name to descriptor. */
	protected final Map<String, FindingDescriptor> findingDescriptors = new HashMap<>();

	/** Constructor. */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String analysisGroupSuffix) {
		this.tool = tool;
		this.categoryName = categoryName;
		// A null suffix becomes an empty string, so later concatenation and stripping never see
		// null; a value "X" becomes " (X)", so "Bugs" turns into "Bugs (X)".
		if (analysisGroupSuffix == null) {
			this.analysisGroupSuffix = "";
		} else {
			this.analysisGroupSuffix = " (" + analysisGroupSuffix + ")";
		}
	}

	/**
	 * Registers the given finding in the given group under the given
	 * <code>findingsGroupName</code>.
	 */
	protected void registerFinding(FindingDescriptor finding, AnalysisGroupDescriptor group, String findingsGroupName) {
		// The finding is recorded in three places: the base class descriptor list, the group, and
		// the schema map used by configureProject. A duplicate findingsGroupName replaces the
		// earlier map entry.
		addFindingDescriptor(finding);
		group.add(finding);
		findingDescriptors.put(findingsGroupName, finding);
	}

	/**
	 * Returns the group with the given name and the correct analysis group
	 * suffix, creating it if it does not exist yet.
	 */
	protected AnalysisGroupDescriptor getGroup(String groupName) {
		// The suffix is appended before lookup, so callers always pass the bare name and repeated
		// calls for the same name return the same descriptor.
		groupName = groupName + analysisGroupSuffix;
		AnalysisGroupDescriptor group = groupDescriptors.get(groupName);
		if (group == null) {
			group = new AnalysisGroupDescriptor(groupName);
			groupDescriptors.put(groupName, group);
		}
		return group;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Each registered finding becomes a findings schema entry under this tool's category,
		// keyed by its findings group name.
		for (Map.Entry<String, FindingDescriptor> entry : findingDescriptors.entrySet()) {
			proxy.addFindingsSchemaEntry(categoryName, entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// Nothing is registered unless this tool is among the selected tools.
		if (!tools.contains(tool)) {
			return;
		}

		for (AnalysisGroupDescriptor group : groupDescriptors.values()) {
			template.registerAnalysisGroup(group);
			// The suffix is stripped again, so subclasses choose the indicator by the bare group
			// name, e.g. "Bugs (X)" is looked up as "Bugs".
			QualityIndicatorTemplate indicator = determineQualityIndicator(template,
					StringUtils.stripSuffix(group.getName(), analysisGroupSuffix));
			// A null indicator means the group is registered but belongs to no quality indicator.
			if (indicator != null) {
				indicator.addGroup(group);
			}
		}
	}

	/**
	 * Checks availability of the file with the given name, throwing an exception
	 * if it can't be found and adding it as a file parameter otherwise.
	 */
	protected static void addFileParameter(TriggerBuilder triggerBuilder, String parameterName, String fileName)
			throws ProjectConfigurationException {
		// An empty or null file name is skipped silently; a non-empty name must exist on disk, or
		// configuration fails.
		if (!StringUtils.isEmpty(fileName)) {
			if (!new File(fileName).exists()) {
				throw new ProjectConfigurationException("Specified file could not be found: " + fileName);
			}
			triggerBuilder.addBlockParameter(parameterName, fileName);
		}
	}

	/**
	 * Determines the quality indicator the given group should be added to. If a
	 * specific quality indicator is associated with the group, it is returned.
	 * If no quality indicator is known, <code>null</code> is returned. If no specific
	 * quality indicator is associated, <code>CodeAnomalies</code> is assumed. In all
	 * cases, the {@link ConfigurationTemplate} that created this is responsible
	 * for deleting unneeded quality indicators again.
	 */
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template, String groupName) {
		// by default we just add all groups to the CodeAnomalies
		// quality indicator
		return AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template);
	}
}
