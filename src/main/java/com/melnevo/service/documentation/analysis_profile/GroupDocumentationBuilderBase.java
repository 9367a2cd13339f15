package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.documentation.DocumentationBuilderException;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOptionWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Builds documentation for Melnevo groups of findings.
 */
public abstract class GroupDocumentationBuilderBase {

	/** The configuration used for documentation generation. */
	private final AnalysisProfileDocumentationBuilderConfiguration configuration;

	/** Constructor. */
	public GroupDocumentationBuilderBase(AnalysisProfileDocumentationBuilderConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Builds documentation for the given {@link AnalysisGroup}.
	 * 
	 * @param group
	 *            the analysis group for which the documentation should be built
	 * @return the documentation tree for the given analysis group, or <code>null</code> if it contains no documented
	 *         findings.
	 */
	public GroupDocumentation buildAnalysisGroupDocumentation(AnalysisGroup group)
			throws DocumentationBuilderException {
		List<FindingDocumentation> findingDocumentations = buildFindingDocs(group);

		// Null is returned rather than an empty node so callers can drop groups that have no
		// documented findings.
		if (CollectionUtils.isNullOrEmpty(findingDocumentations)) {
			return null;
		}

		return createGroupDocumentation(group, findingDocumentations);
	}

	/**
	 * Creates the documentation for a {@link AnalysisGroup}.
	 */
	protected abstract GroupDocumentation createGroupDocumentation(AnalysisGroup group,
			List<FindingDocumentation> findingDocumentations);

	/**
	 * Creates the documentation for a finding.
	 */
	protected abstract FindingDocumentation createFindingDoc(String name, String description, EAnalysisTool tool,
			EFindingEnablement enablement, List<OptionDocumentation> optionDocumentations);

	/**
	 * Builds documentation for the {@link FindingDescriptor}s of the given analysis group.
	 * 
	 * @param group
	 *            the analysis group of which the finding descriptors should be documented
	 * @return a list of documentation tree of all finding of the group.
	 */
	private List<FindingDocumentation> buildFindingDocs(AnalysisGroup group) throws DocumentationBuilderException {
		List<FindingDocumentation> findingDocumentations = new ArrayList<>();
		// Every descriptor of the group in the template is listed, so the single-check test below
		// counts disabled and filtered findings too.
		List<FindingDescriptor> findingDescriptors = AnalysisProfileUtils.getFindingsDescriptors(group,
				configuration.getTemplate());

		for (FindingDescriptor findingDescriptor : findingDescriptors) {
			String findingName = findingDescriptor.getName();
			// The group stores each finding's enablement under the finding's own name; a finding
			// with no such entry is skipped.
			String enablementOption = group.getOptionValue(findingName);

			if (enablementOption == null) {
				continue;
			}

			// The stored text is upper-cased to match the enum constant names; text that names no
			// constant makes valueOf throw IllegalArgumentException, which is not caught here.
			EFindingEnablement enablement = EFindingEnablement.valueOf(enablementOption.toUpperCase());
			if (enablement != EFindingEnablement.OFF && isFindingIncluded(findingDescriptor)) {
				List<OptionDocumentation> optionDocumentations;
				// This counts descriptors, not enabled findings, so a group with two findings
				// where one is OFF still takes the per-check path.
				if (findingDescriptors.size() == 1) {
					// if a group only contains a single check, all enabled options of the group are part of this check
					optionDocumentations = buildOptionDocs(group);
				} else {
					// otherwise the options are looked up via the check's own option names
					optionDocumentations = buildOptionDocs(findingName, group);
				}
				findingDocumentations.add(createFindingDoc(findingDescriptor.getName(),
						findingDescriptor.getDescription(), findingDescriptor.getTool(), enablement, optionDocumentations));
			}
		}
		return findingDocumentations;
	}

	/**
	 * Builds the documentations for all enabled and set group options.
	 * 
	 * @param group
	 *            the analysis group of which the documentation should be created
	 * @return a list of all documentation trees of the options which are set for the group.
	 */
	private List<OptionDocumentation> buildOptionDocs(AnalysisGroup group) throws DocumentationBuilderException {
		List<OptionDocumentation> optionDocumentations = new ArrayList<>();
		AnalysisGroupDescriptor groupDescriptor = configuration.getTemplate().getAnalysisGroup(group.getName());
		// Only configuration items that are options are kept; other item kinds in the group
		// descriptor are dropped by the filter.
		List<ConfigOptionDescriptorBase> options = CollectionUtils.filterAndMap(
				groupDescriptor.getConfigurationItems(), ConfigOptionDescriptorBase.class::isInstance,
				ConfigOptionDescriptorBase.class::cast);

		for (ConfigOptionDescriptorBase option : options) {
			// Only options with DEFAULT visibility are documented; every other visibility is left
			// out.
			if (option.getVisibility() != EConfigVisibility.DEFAULT) {
				continue;
			}

			String optionName = option.getName();
			String optionValue = group.getOptionValue(optionName);
			// Options that are unset or set to an empty string are omitted rather than listed with
			// a blank value.
			if (StringUtils.isEmpty(optionValue)) {
				continue;
			}

			try {
				// The stored string is parsed through the descriptor so typed values such as
				// thresholds can be read back; a parse failure ends the whole build instead of
				// skipping the option.
				option.setValueAndDefaultValue(optionValue);
			} catch (ProjectConfigurationException e) {
				throw new DocumentationBuilderException("Could not parse option for " + optionName, e);
			}

			Object retrievedValue = option.retrieveValue();

			if (retrievedValue instanceof NumericThresholds) {
				NumericThresholds numericThresholds = (NumericThresholds) retrievedValue;
				// Threshold values are rewritten as readable text here, for example yellow 10 and
				// red 20 becomes "Yellow Threshold: 10, Red Threshold: 20".
				optionValue = "Yellow Threshold: " + numericThresholds.getYellowThreshold() + ", Red Threshold: "
						+ numericThresholds.getRedThreshold();
			}

			// No check name is passed, so the option name is shown unchanged.
			OptionDocumentation optionDocumentation = new OptionDocumentation(optionName, option.getDescription(), null,
					optionValue);
			optionDocumentations.add(optionDocumentation);
		}

		return optionDocumentations;
	}

	/**
	 * Builds the documentations for all enabled options of a check in the given group.
	 * 
	 * @param checkName
	 *            the name of the check to search for enabled options
	 * @param group
	 *            the analysis group containing the check
	 * @return a list of documentations for all enabled and set options of the given check
	 */
	private List<OptionDocumentation> buildOptionDocs(String checkName, AnalysisGroup group) {
		List<OptionDocumentation> optionDocumentations = new ArrayList<>();
		// A check missing from the check info map yields an empty list rather than an error.
		CheckInfo checkInfo = configuration.getCheckInfoMap().get(checkName);

		if (checkInfo != null) {
			Map<String, CheckOptionWrapper<?>> options = checkInfo.getOptions();
			for (String optionName : options.keySet()) {
				String optionValue = group.getOptionValue(optionName);

				if (StringUtils.isEmpty(optionValue)) {
					continue;
				}

				// The check name is passed so the node can strip it from the front of option names
				// that carry it.
				OptionDocumentation optionDocumentation = new OptionDocumentation(optionName,
						options.get(optionName).getDescription(), checkName, optionValue);
				optionDocumentations.add(optionDocumentation);
			}
		}
		return optionDocumentations;
	}

	/**
	 * Returns if a given finding descriptor is applicable for the configured language and matches the configured
	 * include pattern of its tool, if any.
	 * 
	 * @param findingDescriptor
	 *            the finding to check
	 */
	private boolean isFindingIncluded(FindingDescriptor findingDescriptor) {
		// When a language is configured, findings that do not list it are excluded, before any
		// tool pattern is consulted.
		if (configuration.hasLanguage() && !findingDescriptor.getLanguages().contains(configuration.getLanguage())) {
			return false;
		}

		EAnalysisTool tool = findingDescriptor.getTool();
		if (tool == null) {
			return true;
		}

		Pattern includePattern = configuration.getToolsIncludes().get(tool);
		if (includePattern == null) {
			return true;
		}

		// The whole name must match the pattern, not just a part of it.
		return includePattern.matcher(findingDescriptor.getName()).matches();
	}

}
