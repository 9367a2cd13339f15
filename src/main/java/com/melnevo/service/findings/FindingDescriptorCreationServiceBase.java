/*
 * Handles a POST that uploads external tool reports and turns the rules found in them into finding
 * descriptors of a named analysis profile. process checks the method, the profile parameter and
 * edit permission. doProcess then runs a fixed sequence: it parses rules through the subclass's
 * parseReport, merges their descriptions into the tool's descriptions JSON file, and extends the
 * mapping of the single external group in the tool's groups file with the newly seen rule IDs.
 * Finally it fills in missing finding options on the profile's analysis group, stores the profile
 * and updates the projects that use it. Subclasses supply the parser, the tool and the group name.
 */
package com.melnevo.service.findings;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;
import com.melnevo.index.upload.IExternalToolRule;
import com.melnevo.service.project.UpdateFindingsSchemaService;
import com.melnevo.service.project.analysis_profile.AnalysisProfileInfoService;
import com.melnevo.service.upload.ExternalReportUploadServiceBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Derives {@link FindingDescriptor}s from an external report.
 */
@ASolmeRioServiceParameterDoc(name = FindingDescriptorCreationServiceBase.ANALYSIS_PROFILE_PARAMETER, description = "The name of the analysis profile to be updated.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' if uploading worked.", description = "Uploads a report to Melnevo.")
public abstract class FindingDescriptorCreationServiceBase<R extends IExternalToolRule> extends SolmeRioServiceBase {

	/** The name of the service call parameter. */
	protected static final String ANALYSIS_PROFILE_PARAMETER = "analysis-profile";

	/**
	 * IO, configuration and SolmeRio failures become internal service errors, while bad input is
	 * reported as a bad request.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		try {
			query.checkMethod(EHttpMethod.POST);

			// The parameter is required up front because the permission check below is scoped to
			// this exact profile name.
			query.requireParameter(ANALYSIS_PROFILE_PARAMETER);

			String analysisProfileName = query.getStringParameter(ANALYSIS_PROFILE_PARAMETER, null);
			// Edit permission is checked on the profile name before the profile is looked up, so
			// an unknown name is reported only to callers who pass this check.
			getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
					EBasicPermission.EDIT);

			doProcess(query, analysisProfileName);
		} catch (IOException | ProjectConfigurationException | SolmeRioException e) {
			throw new InternalServiceException(e);
		}
		// Success is returned only when every step of doProcess completed without throwing.
		return createSuccessResult();
	}

	private void doProcess(HttpQuery query, String analysisProfileName)
			throws IOException, ServiceException, ProjectConfigurationException, SolmeRioException {
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(analysisProfileName);
		// An unknown profile is the caller's error, and nothing has been written yet at this
		// point.
		if (analysisProfile == null) {
			throw new BadRequestException("No such analysis profile: " + analysisProfileName);
		}

		// The order matters: the descriptions file must be merged first, because that merge yields
		// the new rule IDs that extend the group mapping.
		List<R> rules = getRulesFromReports(query);
		Set<String> addedRuleIds = registerFindingDescriptions(rules);
		ExternalAnalysisGroup externalAnalysisGroup = createExternalAnalysisGroupIfNotExists(addedRuleIds);

		// The two JSON files have already been rewritten at this point, so a rejection from the
		// template check below leaves them changed.
		ConfigurationTemplate template = AnalysisProfileUtils.getTemplateForProfile(analysisProfile,
				getGlobalStorageSystem());
		String analysisGroupName = externalAnalysisGroup.getGroupName();
		AnalysisGroupDescriptor analysisGroupDescriptor = template.getAnalysisGroup(analysisGroupName);

		if (analysisGroupDescriptor == null) {
			throw new BadRequestException("Unknown analysis group " + analysisGroupName);
		}

		// The modified profile is stored back under the same name only after all option values are
		// set.
		addRulesToAnalysisGroup(analysisProfile, analysisGroupName, analysisGroupDescriptor);
		analysisProfileIndex.setValue(analysisProfileName, analysisProfile);

		// This runs after storing, and each project update is handed the same index that now holds
		// the saved profile.
		updateReferencingProjects(analysisProfileName, analysisProfileIndex);
	}

	/** Parses all rules from the received HTTP multi-part content. */
	private List<R> getRulesFromReports(HttpQuery query) throws InternalServiceException, BadRequestException {
		// Rules are keyed by rule ID, so a rule that appears in several reports, or several times
		// in one, ends up once; which copy wins is decided by parseReport.
		Map<String, R> rules = new HashMap<>();
		List<LazyMultiPartContent> reports = ExternalReportUploadServiceBase.extractReports(query);
		for (LazyMultiPartContent report : reports) {
			try {
				// Each report is read fully as a string, and the first report that fails to parse
				// aborts the whole upload as an internal error.
				parseReport(report.asString(), rules);
			} catch (SolmeRioException e) {
				throw new InternalServiceException(e);
			}
		}
		// Copying out of a HashMap means the rule order is not stable between calls.
		return new ArrayList<>(rules.values());
	}

	/** Parses rules from the input report string. */
	protected abstract void parseReport(String reportContent, Map<String, R> rules) throws SolmeRioException;

	/**
	 * Register finding descriptions that might be used during uploads of the
	 * report.
	 * 
	 * @return The IDs of the rules that were added.
	 */
	private Set<String> registerFindingDescriptions(List<R> rules) throws IOException, SolmeRioException {
		// Existing descriptions are keyed by type ID, so uploaded rules overwrite entries with the
		// same ID while unrelated entries are kept.
		Map<String, ExternalFindingsDescription> descriptions = new HashMap<>();
		File externalFindingsFile = ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsFile(getTool());
		// If the file can't be read, for example because it doesn't exist yet, the merge starts
		// from an empty map and the file is written fresh below.
		if (externalFindingsFile.canRead()) {
			for (ExternalFindingsDescription externalFindingsDescription : JsonUtils.deserializeFromJson(
					FileSystemUtils.readFileUTF8(externalFindingsFile), ExternalFindingsDescription[].class)) {
				descriptions.put(externalFindingsDescription.getTypeId(), externalFindingsDescription);
			}
		}

		Set<String> addedRuleIds = new HashSet<>();
		for (R rule : rules) {
			String ruleId = rule.getId();

			// A rule counts as added only if its ID had no description before this upload, so
			// re-uploading the same rules yields an empty set.
			if (!descriptions.containsKey(ruleId)) {
				addedRuleIds.add(ruleId);
			}
			// The name appends the ID to the short description: rule R1 described as "Unused
			// import" becomes "Unused import (R1)". A null full description becomes empty.
			ExternalFindingsDescription description = new ExternalFindingsDescription(ruleId,
					rule.getShortDescription() + " (" + ruleId + ")",
					StringUtils.emptyIfNull(rule.getFullDescription()), rule.getFindingEnablement());
			descriptions.put(ruleId, description);
		}
		// The whole merged map replaces the file's previous content.
		FileSystemUtils.writeFile(ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsFile(getTool()),
				JsonUtils.serializeToJSON(descriptions.values().toArray()));
		return addedRuleIds;
	}

	/** Extends the existing analysis profile with the new findings. */
	private static void addRulesToAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName,
			AnalysisGroupDescriptor analysisGroupDescriptor) throws ServiceException {
		AnalysisGroup analysisGroup = getOrCreateAnalysisGroup(analysisProfile, analysisGroupName);
		for (ConfigurationItemBase configItem : analysisGroupDescriptor.getConfigurationItems()) {
			// Option values that already exist are never overwritten, so enablements set earlier
			// survive; only finding descriptors without a value get their default enablement as a
			// string.
			if (configItem instanceof FindingDescriptor && analysisGroup.getOptionValue(configItem.getName()) == null) {
				analysisGroup.setOptionValue(configItem.getName(),
						((FindingDescriptor) configItem).getEnablement().toString());
			}
		}
	}

	/**
	 * Looks if the given analysis group exists within the analysis profile. If
	 * not, it creates it.
	 */
	private static AnalysisGroup getOrCreateAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName)
			throws ServiceException {
		AnalysisGroup analysisGroup = AnalysisProfileUtils.getAnalysisGroup(analysisProfile, analysisGroupName);
		if (analysisGroup == null) {
			// A missing group is attached to the first quality indicator named exactly "Code
			// Anomalies".
			for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
				if (qualityIndicator.getName().equals("Code Anomalies")) {
					analysisGroup = new AnalysisGroup(analysisGroupName);
					qualityIndicator.addGroup(analysisGroup);
					return analysisGroup;
				}
			}
			// Without that indicator the request fails before the profile is stored.
			throw new BadRequestException("Quality indicator for Code Anomalies not found");
		} else {
			return analysisGroup;
		}
	}

	/**
	 * Update all projects that have the given analysis profile assigned.
	 */
	private void updateReferencingProjects(String analysisProfileName, AnalysisProfileIndex analysisProfileIndex)
			throws StorageException, ServiceException {
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = AnalysisProfileInfoService
				.getProjectsByProfile(projectIndex, getPermissions(), false, getServiceInfo().getRootStorageSystemProvider());
		// If the profile has no entry in the usage map, no project is updated.
		if (!projectsByProfile.containsKey(analysisProfileName)) {
			return;
		}
		for (ProjectInfo project : projectsByProfile.get(analysisProfileName).getReferencedProjects()) {
			// Projects are updated one after another, so an exception stops the loop and leaves
			// the earlier projects already updated.
			UpdateFindingsSchemaService.updateProject(project.getId(), analysisProfileIndex, getServiceInfo());
		}
	}

	/**
	 * Creates one analysis group for all new findings
	 */
	private ExternalAnalysisGroup createExternalAnalysisGroupIfNotExists(Set<String> addedRuleIds) throws IOException,
			SolmeRioException {
		File externalGroupsFile = ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(getTool());
		List<ExternalAnalysisGroup> allGroups = new ArrayList<>();
		// An unreadable file is treated like an empty group list.
		if (externalGroupsFile.canRead()) {
			String externalGroupsJson = FileSystemUtils.readFileUTF8(externalGroupsFile);
			allGroups = new ArrayList<>(Arrays.asList(JsonUtils.deserializeFromJson(externalGroupsJson,
					ExternalAnalysisGroup[].class)));
		}
		ExternalAnalysisGroup analysisGroup;
		if (allGroups.isEmpty()) {
			// With no prior groups, the mapping is just the added IDs joined by "|": the set {A,
			// B} gives "A|B", in set iteration order.
			analysisGroup = new ExternalAnalysisGroup(getAnalysisGroupName(), StringUtils
					.concat(addedRuleIds, "|"));
		} else {
			// Otherwise the first stored group's mapping is extended: a previous "A|B" plus the
			// new set {C} gives "A|B|C". With no new IDs, the mapping stays the same.
			String previousMapping = allGroups.get(0).getMapping();
			String newMapping = previousMapping;
			if (!addedRuleIds.isEmpty()) {
				newMapping += "|" + StringUtils.concat(addedRuleIds, "|");
			}
			analysisGroup = new ExternalAnalysisGroup(getAnalysisGroupName(), newMapping);
			// All stored groups are cleared, so any groups after the first are dropped when the
			// file is rewritten.
			allGroups.clear();
		}
		// The group is rebuilt with the current getAnalysisGroupName, so a changed name replaces
		// the stored one while the mapping is kept.
		allGroups.add(analysisGroup);
		FileSystemUtils.writeFile(ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(getTool()),
				JsonUtils.serializeToJSON(allGroups.toArray()));

		return analysisGroup;
	}

	/** Returns the {@link EAnalysisTool} associated with this service. */
	protected abstract EAnalysisTool getTool();

	/** Returns the name of the {@link AnalysisGroup}. */
	protected abstract String getAnalysisGroupName();

}
