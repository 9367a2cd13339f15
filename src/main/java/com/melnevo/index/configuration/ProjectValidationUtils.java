package com.melnevo.index.configuration;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Utility for validating analysis profiles and metric threshold configurations by creating an empty in-memory (dummy) project. */
public class ProjectValidationUtils {

	/** The ID/name used for the created dummy project. */
	public static final String DUMMY_PROJECT_ID = "test";
	
	/**
	 * Profile used when only metric thresholds are validated; it enables every language and an
	 * empty tool set, so metric references from any language can resolve.
	 */
	private static final AnalysisProfile DUMMY_ANALYSIS_PROFILE = 
			new AnalysisProfile("test-profile", EnumSet.allOf(ELanguage.class), 
					CollectionUtils.emptySet());

	/**
	 * Validates that an analysis profile is verifiable for a project by creating a dummy project with it.
	 * @throws StorageException in case there is a problem with storage
	 * @throws InternalServiceException if the {@link AnalysisProfile} is not valid
	 * @throws IOException in case an index cannot be read
	 */
	public static void validateAnalysisProfile(SpecificationLoader loader,
			AnalysisProfile analysisProfile, SchemaAwareStorageSystem globalStorageSystem)
					throws StorageException, InternalServiceException, IOException {
		try {
			// No metric threshold configuration is passed, so only the given profile decides
			// whether project creation succeeds.
			createDummyProject(loader, analysisProfile, Optional.empty(),
					globalStorageSystem);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// Configuration and trigger problems are turned into a service error that names the
			// profile; storage and I/O failures still pass through unchanged.
			throw new InternalServiceException("Analysis profile '" + analysisProfile.getName() + "' is not consistent: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Validates that a metric threshold configuration is verifiable for a project by creating a dummy project
	 * with it.
	 *
	 * @throws StorageException in case there is a problem with storage
	 * @throws InternalServiceException if the {@link MetricThresholdConfiguration} is not valid
	 * @throws IOException in case an index cannot be read
	 */
	public static void validateMetricThresholdConfiguration(SpecificationLoader loader,
			MetricThresholdConfiguration metricThresholdConfiguration,
			SchemaAwareStorageSystem globalStorageSystem)
					throws StorageException, InternalServiceException, IOException {
		try {
			// Thresholds cannot be checked without some profile, so the all-languages dummy
			// profile stands in for one.
			createDummyProject(loader, DUMMY_ANALYSIS_PROFILE,
					Optional.of(metricThresholdConfiguration), globalStorageSystem);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// The message names the threshold configuration, not the dummy profile, because the
			// thresholds are what is under test.
			throw new InternalServiceException(
					"Metric thresholds '" + metricThresholdConfiguration.getName() + "' is not consistent: "
							+ e.getMessage(),
					e);
		}

	}

	/** Creates an in-memory (dummy) project to test the given analysis profile and metric thresholds. */
	public static IStorageSystemProvider createDummyProject(SpecificationLoader loader,
			AnalysisProfile analysisProfile, Optional<MetricThresholdConfiguration> metricThresholdConfiguration,
			SchemaAwareStorageSystem globalStorageSystem)
					throws StorageException, TriggerCompilationException, ProjectConfigurationException, IOException {
		// A fresh in-memory storage for each call, so validation never writes into the real global
		// storage.
		IStorageSystemProvider dummyStorageSystem = new InMemoryStorageSystemProvider();

		// Must run before the project is created, because the triggers built during creation may
		// refer to external findings and metrics that exist only in the global storage.
		copyExternalFindingsAndMetricsToIndex(dummyStorageSystem, globalStorageSystem);

		createDummyProject(dummyStorageSystem, loader, analysisProfile, metricThresholdConfiguration);

		// The provider is returned so callers can inspect the created project, e.g. through
		// getDummyProjectPartition.
		return dummyStorageSystem;
	}

	/**
	 * Adds all external findings and metrics from the source storage system to the target storage system so they are
	 * available for the trigger creation.
	 */
	private static void copyExternalFindingsAndMetricsToIndex(IStorageSystemProvider provider,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, IOException {
		SchemaAwareStorageSystem dummySchemaAwareStorageSystem = IndexUtils
				.getGlobalStorageSystemFromProvider(provider);

		ExternalFindingsGroupDescriptionIndex targetFindingsIndex = dummySchemaAwareStorageSystem
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		ExternalFindingsGroupDescriptionIndex sourceFindingsIndex = globalStorageSystem
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		// Groups are stored before descriptions, matching the order in which they are read from
		// the source index.
		targetFindingsIndex.storeGroups(sourceFindingsIndex.getGroups());
		targetFindingsIndex.storeDescriptions(sourceFindingsIndex.getDescriptions());

		ExternalMetricsDescriptionIndex targetMetricxIndex = dummySchemaAwareStorageSystem
				.openGlobalIndex(ExternalMetricsDescriptionIndex.class, null);
		ExternalMetricsDescriptionIndex sourceMetricsIndex = globalStorageSystem
				.openGlobalIndex(ExternalMetricsDescriptionIndex.class, null);
		// Only metric descriptions are copied, not metric values; the dummy project needs the
		// definitions alone.
		targetMetricxIndex.putMetrics(sourceMetricsIndex.getAllMetrics());
	}

	/** Creates a {@link ProjectConfiguration} to check that the given configuration is functional. */
	private static void createDummyProject(IStorageSystemProvider dummyStorageSystem, SpecificationLoader loader,
			AnalysisProfile analysisProfile, Optional<MetricThresholdConfiguration> metricThresholdConfiguration)
					throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// Name and ID are the same value, which is the partition that getDummyProjectPartition
		// later opens.
		createDummyProjectUsingNameAndID(DUMMY_PROJECT_ID, DUMMY_PROJECT_ID, dummyStorageSystem, loader,
				analysisProfile, metricThresholdConfiguration);
	}

	/**
	 * Creates a dummy project with a given name, ID and configuration.
	 * 
	 * @throws StorageException in case there is a problem with storage
	 * @throws ProjectConfigurationException in case the project configuration leads to a conflict
	 * @throws TriggerCompilationException in case there is a problem with the analysis logic
	 */
	public static void createDummyProjectUsingNameAndID(String name, String id,
			IStorageSystemProvider dummyStorageSystem, SpecificationLoader loader,
			AnalysisProfile analysisProfile, Optional<MetricThresholdConfiguration> metricThresholdConfiguration)
					throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// The global schema is saved into the "__global__" partition first, so the project creator
		// finds the global indexes it expects in the empty storage.
		GlobalSchemaRegistry.getInstance().getSchema()
				.save(dummyStorageSystem.openStorageSystem("__global__"));
		ProjectConfiguration configuration = new ProjectConfiguration(name, id, null);
		configuration.setEmbeddedProfile(analysisProfile);
		// With no thresholds given, the configuration keeps whatever default it has.
		metricThresholdConfiguration.ifPresent(configuration::setMetricThresholdConfiguration);

		// A local broker keeps creation messages inside this process, apart from the rest of the
		// system.
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		ProjectCreator projectCreator = new ProjectCreator(dummyStorageSystem, messageBroker, loader, Optional.empty(),
				ConfigurationInitializationContext.EInitializationReason.OTHER);
		// Throws ProjectConfigurationException or TriggerCompilationException when the profile or
		// thresholds conflict; this is the actual validation.
		projectCreator.createProject(configuration);
	}

	/** Returns the single partition of the given provider to which we wrote the dummy project. */
	public static SchemaAwareStorageSystem
			getDummyProjectPartition(IStorageSystemProvider dummyPartitionedStorageSystem)
					throws StorageException {
		// Only valid for projects created with DUMMY_PROJECT_ID as ID; other IDs name a different
		// partition.
		return new SchemaAwareStorageSystem(dummyPartitionedStorageSystem.openStorageSystem(DUMMY_PROJECT_ID));
	}

	/** Validates all {@link ConnectorConfiguration connectors} contained in a project. */
	public static void validateConnectorsInProject(String projectName,
			IStorageSystemProvider rootStorageSystemProvider,
			ConfigurationInitializationContext initializationContext)
					throws StorageException, ProjectConfigurationException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
				.getProjectConfiguration(projectName, rootStorageSystemProvider);
		// Collects identifiers seen so far, to reject the second connector that uses the same
		// identifier.
		Set<String> identifiers = new HashSet<>();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			String identifier = connector.getIdentifier();
			// Connectors without an identifier are exempt from the duplicate check but are still
			// loaded and validated below.
			if (identifier != null) {
				boolean wasAdded = identifiers.add(identifier);
				if (!wasAdded) {
					// Fails at the first duplicate, so connectors after it are not validated.
					throw new ProjectConfigurationException("Duplicate identifier in connectors: " + identifier);
				}
			}
			// Each connector is loaded with the caller's initialization context, and loading
			// failures propagate before validation.
			ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(connector, initializationContext,
					projectName);
			ConnectorUtils.validateConnector(connectorDescriptor);
		}
	}
}
