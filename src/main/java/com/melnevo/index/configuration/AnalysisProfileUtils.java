package com.melnevo.index.configuration;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.BundleContext;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for {@link AnalysisProfile}s: importing profiles from their XML form (migrating older versions),
 * creating the default profiles, and relating profiles to the {@link ConfigurationTemplate} of their languages and
 * tools.
 */
public final class AnalysisProfileUtils {

	/** Name of the bundle resource directory holding the default analysis profiles. */
	private static final String DEFAULT_PROFILES_RESOURCE = "analysis-profiles";

	/** Readable name of analysis profiles used in error messages. */
	private static final String ANALYSIS_PROFILE_NAME = "analysis profile";

	private AnalysisProfileUtils() {
		// utility class
	}

	/**
	 * Creates the default analysis profiles, which are bundled as files ({@code *.tsanalysisprofile}) in the bundle
	 * resource {@value #DEFAULT_PROFILES_RESOURCE}. Profiles are only created if no analysis profile exists yet and
	 * the creation is not disabled by {@link EFeatureToggle#DISABLE_DEFAULT_ANALYSIS_PROFILES_CREATION}. A profile
	 * that cannot be read is logged and skipped.
	 */
	public static void createDefaultAnalysisProfiles(SchemaAwareStorageSystem globalStorageSystem, Logger logger)
			throws StorageException {
		if (EFeatureToggle.DISABLE_DEFAULT_ANALYSIS_PROFILES_CREATION.isEnabled()) {
			return;
		}
		AnalysisProfileIndex index = globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class, null);
		if (!index.getAllKeys().isEmpty()) {
			return;
		}

		File profileDirectory = BundleContext.getInstance().getResourceAsFile(DEFAULT_PROFILES_RESOURCE);
		List<File> profileFiles = FileSystemUtils.listFilesRecursively(profileDirectory,
				new FileExtensionFilter("tsanalysisprofile"));
		for (File profileFile : profileFiles) {
			try {
				AnalysisProfile profile = createAnalysisProfile(FileSystemUtils.readFileBinary(profileFile), index,
						null, globalStorageSystem);
				if (profile != null) {
					logger.info("Created default analysis profile " + profile.getName());
				}
			} catch (IOException | ServiceException e) {
				logger.error("Could not create default analysis profile from " + profileFile + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Like {@link #createAnalysisProfile(byte[], AnalysisProfileIndex, SpecificationLoader, SchemaAwareStorageSystem)},
	 * but first checks that the user may edit the existing profile of the same name or, for a new profile, may create
	 * analysis profiles.
	 */
	public static AnalysisProfile createAnalysisProfileWithPermissionCheck(byte[] profileXml, AnalysisProfileIndex index,
			SpecificationLoader specificationLoader, ServicePermissions permissions,
			SchemaAwareStorageSystem globalStorageSystem) throws ServiceException, StorageException {
		AnalysisProfile profile = readAnalysisProfile(profileXml);
		if (profile == null) {
			return null;
		}
		if (index.getValue(profile.getName()) != null) {
			permissions.checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, profile.getName(),
					EBasicPermission.EDIT);
		} else {
			permissions.checkCreateOrEditAnalysisProfiles();
		}
		storeAnalysisProfile(profile, index, globalStorageSystem);
		return profile;
	}

	/**
	 * Reads an analysis profile from its XML form (an older version is migrated), completes its analysis groups
	 * with the defaults of the current configuration template and stores it under its name, replacing a profile of
	 * the same name. Returns the stored profile, or <code>null</code> if the profile cannot be migrated to the
	 * current version (such profiles are dropped).
	 *
	 * @param specificationLoader
	 *            not needed for reading profiles (may be null); kept for the callers that import configurations
	 *            together with projects.
	 */
	public static AnalysisProfile createAnalysisProfile(byte[] profileXml, AnalysisProfileIndex index,
			SpecificationLoader specificationLoader, SchemaAwareStorageSystem globalStorageSystem)
			throws ServiceException {
		AnalysisProfile profile = readAnalysisProfile(profileXml);
		if (profile == null) {
			return null;
		}
		storeAnalysisProfile(profile, index, globalStorageSystem);
		return profile;
	}

	/**
	 * Reads an analysis profile from its XML form (an older version is migrated). Returns <code>null</code> if the
	 * profile cannot be migrated to the current version.
	 */
	private static AnalysisProfile readAnalysisProfile(byte[] profileXml) throws ServiceException {
		AnalysisProfile profile = MelnevoVersionContainer.fromXml(profileXml, AnalysisProfile.class,
				EAnalysisProfileVersion.CURRENT_VERSION, ANALYSIS_PROFILE_NAME);
		if (profile != null && StringUtils.isEmpty(profile.getName())) {
			throw new InternalServiceException("The analysis profile has no name.");
		}
		return profile;
	}

	/**
	 * Completes the analysis groups of the profile with the defaults of the current configuration template and
	 * stores it under its name, replacing a profile of the same name.
	 */
	private static void storeAnalysisProfile(AnalysisProfile profile, AnalysisProfileIndex index,
			SchemaAwareStorageSystem globalStorageSystem) throws ServiceException {
		try {
			synchronizeAnalysisGroups(getTemplateForProfile(profile, globalStorageSystem), profile,
					globalStorageSystem);
			index.setValue(profile.getName(), profile);
		} catch (ProjectConfigurationException | StorageException e) {
			throw new InternalServiceException(
					"Could not create analysis profile " + profile.getName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Switches the project to the newest version of its analysis profile: the profile stored under the project's
	 * profile name (e.g. with newly described external findings or metrics) is embedded into the project's
	 * configuration. Returns the profile.
	 */
	public static AnalysisProfile updateAnalysisProfile(AnalysisProfileIndex index,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException, ServiceException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		if (projectConfiguration == null) {
			throw new InternalServiceException("The project has no configuration.");
		}
		String profileName = projectConfiguration.getAnalysisProfileName();
		AnalysisProfile profile = index.getValue(profileName);
		if (profile == null) {
			throw new InternalServiceException("The analysis profile " + profileName + " of the project does not exist.");
		}
		projectConfiguration.setEmbeddedProfile(profile);
		metaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
		return profile;
	}

	/**
	 * Sets the values (and default values) of the options, findings and metrics of the template to those configured
	 * in the profile, so that the template shows the profile's settings.
	 */
	public static void initDefaultsFromProfile(ConfigurationTemplate template, AnalysisProfile profile,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		for (String optionName : profile.getOptionNames()) {
			ConfigOptionDescriptorBase option = template.getGlobalOption(optionName);
			if (option != null) {
				option.setValueAndDefaultValue(profile.getOptionValue(optionName));
			}
		}
		for (QualityIndicator qualityIndicator : profile.getQualityIndicators()) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				AnalysisGroupDescriptor descriptor = template.getAnalysisGroup(group.getName());
				if (descriptor == null) {
					continue;
				}
				for (String optionName : group.getOptionNames()) {
					ConfigurationItemBase item = descriptor.getConfigurationItem(optionName);
					String value = group.getOptionValue(optionName);
					if (item instanceof ConfigOptionDescriptorBase option) {
						option.setValueAndDefaultValue(value);
					} else if (item != null) {
						item.setValue(value);
					}
				}
			}
		}
	}

	/** Returns whether the metric is enabled in the analysis group of the profile. */
	public static boolean isMetricEnabledInProfile(AnalysisProfile profile, String groupName, String metricName) {
		AnalysisGroup group = getAnalysisGroup(profile, groupName);
		return group != null && Boolean.parseBoolean(group.getOptionValue(metricName));
	}

	/** Returns the finding descriptors of the template's analysis group of the given group (empty if unknown). */
	public static List<FindingDescriptor> getFindingsDescriptors(AnalysisGroup group, ConfigurationTemplate template) {
		List<FindingDescriptor> findings = new ArrayList<>();
		AnalysisGroupDescriptor descriptor = template.getAnalysisGroup(group.getName());
		if (descriptor == null) {
			return findings;
		}
		for (ConfigurationItemBase item : descriptor.getConfigurationItems()) {
			if (item instanceof FindingDescriptor finding) {
				findings.add(finding);
			}
		}
		return findings;
	}

	/**
	 * Returns the analysis tool whose findings the analysis group holds; {@link EAnalysisTool#MELNEVO} for groups
	 * without findings of a tool (Melnevo's own analyses).
	 */
	public static EAnalysisTool getAnalysisTool(AnalysisGroup group, ConfigurationTemplate template) {
		for (FindingDescriptor finding : getFindingsDescriptors(group, template)) {
			if (finding.getTool() != null) {
				return finding.getTool();
			}
		}
		return EAnalysisTool.MELNEVO;
	}

	/** Returns the configuration template for the languages and tools of the profile. */
	public static ConfigurationTemplate getTemplateForProfile(AnalysisProfile profile,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		return ConfigRegistry.getInstance().createConfigurationTemplate(profile.getLanguages(), profile.getTools(),
				globalStorageSystem);
	}

	/**
	 * Completes the analysis groups of the profile with the findings of the corresponding groups of the template:
	 * a finding the group has no setting for gets its default enablement and is recorded as unconfigured check in
	 * the template's group ({@link AnalysisGroupDescriptor#getUnconfiguredChecks()}).
	 */
	public static void synchronizeAnalysisGroups(ConfigurationTemplate template, AnalysisProfile profile,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		for (QualityIndicator qualityIndicator : profile.getQualityIndicators()) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				AnalysisGroupDescriptor descriptor = template.getAnalysisGroup(group.getName());
				if (descriptor == null) {
					continue;
				}
				for (ConfigurationItemBase item : descriptor.getConfigurationItems()) {
					if (item instanceof FindingDescriptor && group.getOptionValue(item.getName()) == null) {
						group.setOptionValue(item.getName(), ((FindingDescriptor) item).getEnablement().name());
						descriptor.addUnconfiguredCheck(item.getName());
					}
				}
			}
		}
	}

	/** Returns the analysis group with the given name of the profile, or <code>null</code> if it has none. */
	public static AnalysisGroup getAnalysisGroup(AnalysisProfile profile, String groupName) {
		for (QualityIndicator qualityIndicator : profile.getQualityIndicators()) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				if (group.getName().equals(groupName)) {
					return group;
				}
			}
		}
		return null;
	}

	/** Returns whether the profile contains the analysis group with the given name. */
	public static boolean isAnalysisGroupEnabled(AnalysisProfile profile, String groupName) {
		return getAnalysisGroup(profile, groupName) != null;
	}

	/** Returns the languages supported by at least one analysis tool. */
	public static Set<ELanguage> getSupportedLanguages() {
		Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);
		for (ELanguage language : ELanguage.values()) {
			if (Arrays.stream(EAnalysisTool.values()).anyMatch(tool -> tool.supportsOneOf(EnumSet.of(language)))) {
				languages.add(language);
			}
		}
		return languages;
	}

	/** Returns the supported languages the license allows to analyze. */
	public static Set<ELanguage> getLicensedLanguages() {
		Set<ELanguage> languages = getSupportedLanguages();
		languages.removeIf(language -> !LicenseManager.getInstance().isLicensed(language));
		return languages;
	}
}
