/*
 * Builds one global metric directory schema for each requested path by combining the schemas of
 * all analysis profiles. process reads the path parameters and loads every profile from the global
 * profile index. getMergedMetricDirectorySchemas then strips costly tools from each profile with
 * getReducedAnalysisProfile and builds a dummy project for it in global storage. It reads that
 * project's schema for each path and feeds the result into one ComposedMetricDirectorySchema per
 * path. The merged schemas are returned in the same order as the paths.
 */
package com.melnevo.service.metrics.schema;

import com.melnevo.index.configuration.ProjectValidationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns an array of global {@link MetricDirectorySchema}s which comprises the metric schemes of all analysis
 * profiles. The array is in the same order as the provided paths. If no path is provided, an array with one metric
 * directory schema for the root path will be returned.
 */
@ASolmeRioService(id = GlobalMetricSchemaService.SERVICE_NAME, scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns an array of global metric schemas which comprises all metric schemas. "
		+ "The array is in the same order as the provided paths.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDirectorySchema", description = "Returns the global metric schema")
@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = GlobalMetricSchemaService.PATH_PARAMETER_NAME, description = "Adds one path for which the global schema should be returned.")
public class GlobalMetricSchemaService extends SolmeRioServiceBase {

	/** Tool combinations which are very expensive to be evaluated. */
	private static final EnumSet<EAnalysisTool> TOOLS_WITH_EXPENSIVE_CONFIGURATIONS = EnumSet
			.of(EAnalysisTool.ESLINT, EAnalysisTool.TSLINT, EAnalysisTool.PC_LINT);

	/** The name of this service. */
	public static final String SERVICE_NAME = "metric-schema";

	/** The path parameter name. */
	protected static final String PATH_PARAMETER_NAME = "path";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET is accepted; the parameters are read after this check.
		query.checkMethod(EHttpMethod.GET);
		String[] uniformPaths = query.getParameters().get(PATH_PARAMETER_NAME);
		// With no path parameter, a single empty path is used instead, so the response then always
		// holds exactly one schema.
		if (uniformPaths == null || uniformPaths.length == 0) {
			uniformPaths = new String[] { "" };
		}
		// All profiles are loaded once up front, and the loop below processes them one after
		// another.
		List<AnalysisProfile> allAnalysisProfiles = getAllAnalysisProfiles(
				openGlobalIndex(AnalysisProfileIndex.class, null));
		List<MetricDirectorySchema> resultSchemas = getMergedMetricDirectorySchemas(allAnalysisProfiles, uniformPaths);
		return serializeObjectToHttp(resultSchemas, query);
	}

	private List<MetricDirectorySchema> getMergedMetricDirectorySchemas(List<AnalysisProfile> allAnalysisProfiles,
			String[] uniformPaths) {
		// Keeps one composer per path so that index i always pairs with uniformPaths[i]. For
		// example, the paths ["a", "b"] give two composers and a result list of size two in that
		// order.
		List<ComposedMetricDirectorySchema> composedMetricDirectorySchemas = CollectionUtils
				.repeat(i -> new ComposedMetricDirectorySchema(), uniformPaths.length);
		// get the global storage to create the dummy partition in.
		SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
		// Profile order matters because each composer keeps only the first entry it sees for a
		// metric name. Schemas from earlier profiles therefore win over later ones when names
		// repeat.
		for (AnalysisProfile analysisProfile : allAnalysisProfiles) {
			try {
				AnalysisProfile reducedProfile = getReducedAnalysisProfile(analysisProfile);
				// One dummy project per profile is reused for every requested path, so the cost of
				// building a project does not grow with the number of paths.
				SchemaAwareStorageSystem dummyProject = createDummyProject(reducedProfile,
						getServiceInfo().getSpecificationLoader(), globalStorageSystem);
				// Every composer gets exactly one schema from each profile that builds
				// successfully.
				for (int i = 0; i < uniformPaths.length; i++) {
					composedMetricDirectorySchemas.get(i)
							.add(ResourceServiceBase.getMetricDirectorySchema(uniformPaths[i], dummyProject));
				}
			} catch (StorageException | TriggerCompilationException | ProjectConfigurationException | IOException e) {
				// A failing profile is logged and skipped, and the loop goes on with the rest. The
				// result then lacks only that profile's metrics; if every profile fails, each
				// composer returns an empty merged schema.
				getLogger().error("Error when creating dummy project for profile " + analysisProfile.getName(), e);
			}
		}
		// Mapping keeps the list order, so the output still lines up with the request paths.
		return CollectionUtils.map(composedMetricDirectorySchemas, ComposedMetricDirectorySchema::getMergedResult);
	}

	/**
	 * Removes all {@link AnalysisGroup}s, which are very expensive to be evaluated and therefore not suitable for the
	 * global metric directory schema
	 */
	private AnalysisProfile getReducedAnalysisProfile(AnalysisProfile analysisProfile)
			throws ProjectConfigurationException, StorageException {
		// Works on a copy so that removeAll does not touch the profile's own tool set. For
		// example, {ESLINT, X} becomes {X}.
		Set<EAnalysisTool> reducedToolSet = new HashSet<>(analysisProfile.getTools());
		reducedToolSet.removeAll(TOOLS_WITH_EXPENSIVE_CONFIGURATIONS);
		// This template, built from the reduced tools only, serves as the lookup that decides
		// which analysis groups survive.
		ConfigurationTemplate reducedTemplate = ConfigRegistry.getInstance().createConfigurationTemplate(
				analysisProfile.getLanguages(), reducedToolSet,
				IndexUtils.getGlobalStorageSystemFromProvider(getServiceInfo().getRootStorageSystemProvider()));

		// The reduced profile keeps the original name and languages but gets the reduced tool set.
		AnalysisProfile reducedProfile = new AnalysisProfile(analysisProfile.getName(), analysisProfile.getLanguages(),
				reducedToolSet);
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			reducedProfile.addQualityIndicator(qualityIndicator);
			// Groups to drop are gathered first, so nothing is removed from getGroups() while it
			// is still being iterated.
			List<AnalysisGroup> analysisGroupsToRemove = new ArrayList<>();
			for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
				// A group counts as expensive when the reduced template has no group with its
				// name.
				if (reducedTemplate.getAnalysisGroup(analysisGroup.getName()) == null) {
					analysisGroupsToRemove.add(analysisGroup);
				}
			}
			for (AnalysisGroup analysisGroup : analysisGroupsToRemove) {
				qualityIndicator.removeGroup(analysisGroup);
			}
		}
		return reducedProfile;
	}

	/** Creates a dummy project which is used to compute the metric schema */
	public static SchemaAwareStorageSystem createDummyProject(AnalysisProfile analysisProfile,
			SpecificationLoader specificationLoader, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException, IOException {
		// The dummy project is created in the given global storage system; the provider it returns
		// is then narrowed to the single project partition.
		IStorageSystemProvider dummyPartitionedStorageSystem = ProjectValidationUtils.createDummyProject(
				specificationLoader, analysisProfile, Optional.empty(), globalStorageSystem);
		return ProjectValidationUtils.getDummyProjectPartition(dummyPartitionedStorageSystem);
	}

	/** @return a list of all available analysis profiles */
	public static List<AnalysisProfile> getAllAnalysisProfiles(AnalysisProfileIndex analysisProfileIndex)
			throws StorageException {
		// Drops the keys of the index entries and returns only the profiles.
		return analysisProfileIndex.getAllEntries().extractSecondList();
	}
}
