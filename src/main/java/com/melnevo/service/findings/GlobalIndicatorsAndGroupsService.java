/*
 * Collects, across all projects, the names of quality indicators and analysis groups that can
 * yield findings. process gathers the distinct analysis profile names used by the projects, loads
 * those profiles from the global AnalysisProfileIndex, and for each one has addIndicatorsAndGroups
 * build a configuration template and add names into two shared sets. A group counts only if
 * hasEnabledFinding finds a finding in it that is not OFF, and an indicator counts only if one of
 * its groups counts. The two sets are returned wrapped in IndicatorsAndGroups.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Service that returns all quality indicator and analysis group names from all
 * projects.
 */
@ASolmeRioService(id = "global-indicators-and-groups", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the available quality indicator and analysis group names from all configured projects.")
public class GlobalIndicatorsAndGroupsService extends SolmeRioServiceBase {

	/** Returns the quality indicators and analysis groups of all analysis profiles used by projects. */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// Both sets are shared across all profiles, so a name used by several profiles appears
		// once in the result.
		Set<String> existingQualityIndicators = new HashSet<String>();
		Set<String> configuredAnalysisGroups = new HashSet<String>();

		ProjectIndex projectIndex = IndexUtils.openProjectIndex(getServiceInfo().getRootStorageSystemProvider());

		// Profile names go into a set so that a profile used by several projects is loaded and
		// evaluated only once.
		Set<String> usedProfiles = new HashSet<String>();
		for (String projectId : projectIndex.getAllKeys()) {
			usedProfiles.add(ProjectConfigurationUtils.getAnalysisProfileNameForProject(projectId,
					getServiceInfo().getRootStorageSystemProvider()));
		}

		// The profile index is global rather than per project and is opened with a null history
		// option.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);

		List<AnalysisProfile> analysisProfiles = analysisProfileIndex.getValues(new ArrayList<String>(usedProfiles),
				true);

		for (AnalysisProfile analysisProfile : analysisProfiles) {
			try {
				// A ProjectConfigurationException for any profile ends the whole request as an
				// InternalServiceException, and names collected from earlier profiles are not
				// returned.
				addIndicatorsAndGroups(existingQualityIndicators, configuredAnalysisGroups, analysisProfile,
						getGlobalStorageSystem());
			} catch (ProjectConfigurationException e) {
				throw new InternalServiceException(e);
			}
		}

		return serializeObjectToHttp(new IndicatorsAndGroups(existingQualityIndicators, configuredAnalysisGroups),
				query);
	}

	/** Add all relevant quality indicator and analysis group names */
	private static void addIndicatorsAndGroups(Set<String> existingQualityIndicators,
			Set<String> configuredAnalysisGroups, AnalysisProfile analysisProfile,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {

		// The template is built from the profile's languages and tools; the next call applies the
		// profile's own settings to this template, so it has to exist first.
		ConfigurationTemplate configurationTemplate = ConfigRegistry.getInstance().createConfigurationTemplate(
				analysisProfile.getLanguages(), analysisProfile.getTools(), globalStorageSystem);
		AnalysisProfileUtils.initDefaultsFromProfile(configurationTemplate, analysisProfile, globalStorageSystem);

		for (QualityIndicatorTemplate qualityIndicator : configurationTemplate.getQualityIndicators()) {
			boolean hasGroupWithFinding = false;
			// The loop does not stop at the first matching group, so every group of the indicator
			// with an enabled finding is recorded. Example: an indicator with group A, whose only
			// finding is OFF, and group B, with one enabled finding, adds B and the indicator name
			// but not A.
			for (String analysisGroupName : qualityIndicator.getGroupNames()) {
				if (hasEnabledFinding(configurationTemplate.getAnalysisGroup(analysisGroupName))) {
					configuredAnalysisGroups.add(analysisGroupName);
					hasGroupWithFinding = true;
				}
			}
			// An indicator with no groups, or whose groups all lack enabled findings, is left out.
			if (hasGroupWithFinding) {
				existingQualityIndicators.add(qualityIndicator.getName());
			}
		}
	}

	/** Returns whether any finding in the given group is not disabled */
	private static boolean hasEnabledFinding(AnalysisGroupDescriptor analysisGroup) {
		// Items that are not a FindingDescriptor are ignored; the scan returns at the first
		// finding whose enablement is anything other than OFF.
		for (ConfigurationItemBase config : analysisGroup.getConfigurationItems()) {
			if (config instanceof FindingDescriptor
					&& ((FindingDescriptor) config).getEnablement() != EFindingEnablement.OFF) {
				return true;
			}
		}
		// An empty group, or one whose findings are all OFF, yields false.
		return false;
	}

	/** Represents the quality indicators and analysis groups */
	public static class IndicatorsAndGroups {

		/** Property name for the quality indicators */
		private static final String QUALITY_INDICATORS_PROPERTY = "qualityIndicators";

		/** Property name for the analysis groups */
		private static final String ANALYSIS_GROUPS_PROPERTY = "analysisGroups";

		/** The quality indicators */
		@JsonProperty(QUALITY_INDICATORS_PROPERTY)
		private final Set<String> qualityIndicators;

		/** The analysis groups */
		@JsonProperty(ANALYSIS_GROUPS_PROPERTY)
		private final Set<String> analysisGroups;

		/** Creates this object with the given quality indicator and analysis group names. */
		@JsonCreator
		public IndicatorsAndGroups(@JsonProperty(QUALITY_INDICATORS_PROPERTY) Set<String> qualityIndicators,
				@JsonProperty(ANALYSIS_GROUPS_PROPERTY) Set<String> analysisGroups) {
			super();
			// The given sets are stored as references, so later changes to them show in this
			// object and its JSON output.
			this.qualityIndicators = qualityIndicators;
			this.analysisGroups = analysisGroups;
		}

		/** Returns the quality indicators */
		public Set<String> getQualityIndicators() {
			return qualityIndicators;
		}

		/** Returns the analysis groups */
		public Set<String> getAnalysisGroups() {
			return analysisGroups;
		}
	}

}
