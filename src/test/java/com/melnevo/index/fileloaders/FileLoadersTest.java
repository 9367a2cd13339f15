/*
 * Writes configuration objects as versioned XML into files whose extensions choose the loader from
 * FileLoaderRegistry, loads each into fresh storage and reads the stored value back from the
 * global or the project index. load asserts that the loader reports success, so every check after
 * it reads what that loader stored. The second test rewrites current XML to look like an older
 * format, so loading must migrate it.
 */
package com.melnevo.index.fileloaders;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.LoadedBundles;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import eu.galriro.check.framework.scanner.ELanguage;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;

/**
 * Loads configuration files through the loaders that the bundle registers with the {@link FileLoaderRegistry} for
 * their extensions (as the start's {@code -l} does).
 */
class FileLoadersTest {

	/**
	 * An analysis profile, a metric threshold configuration and a project file land in the profile index, the threshold
	 * index and a created project under their names.
	 */
	@Test
	void loadsConfigurationFiles(@TempDir Path directory) throws Exception {
		// Each test starts from new storage, so values stored by the other test are not seen.
		IStorageSystemProvider storage = LoadedBundles.createStorage();
		// The .tsanalysisprofile extension selects the loader; the profile is stored under its
		// name, "Java only".
		load(directory.resolve("java.tsanalysisprofile"), MelnevoVersionContainer.toXml(
				new AnalysisProfile("Java only", Set.of(ELanguage.JAVA), Set.of()), EAnalysisProfileVersion.CURRENT_VERSION),
				storage);
		AnalysisProfile profile = IndexUtils.openGlobalIndex(storage, AnalysisProfileIndex.class).getValue("Java only");
		assertThat(profile.getLanguages()).containsExactly(ELanguage.JAVA);

		// One group, "Size", holding one threshold, "Lines of Code", whose red limit is 100.
		MetricThresholdConfiguration thresholds = new MetricThresholdConfiguration("Strict");
		thresholds.addMetricThresholdGroup("Size").addMetricThreshold("Lines of Code").setThresholdRed(100.0);
		load(directory.resolve("strict.tsthresholds"), MelnevoVersionContainer.toXml(thresholds,
				EMetricThresholdConfigurationVersion.CURRENT_VERSION), storage);
		MetricThresholdConfiguration stored = IndexUtils
				.openGlobalIndex(storage, MetricThresholdConfigurationIndex.class).getValue("Strict");
		// The configuration has one group with one threshold, so the first of each is the one
		// built above.
		assertThat(stored.computeTransitiveMetricThresholdGroups().get(0).getMetricThresholdList().get(0)
				.getThresholdRed()).isEqualTo(100.0);

		// The project references the profile "Java only" loaded first, and loading it creates the
		// partition of id "shop".
		load(directory.resolve("shop.tsproject"), MelnevoVersionContainer.toXml(
				new ProjectConfiguration("Shop", "shop", "Java only"), EProjectConfigurationVersion.CURRENT_VERSION),
				storage);
		// The project's configuration lives in its MetaIndex, read here from the new partition.
		assertThat(IndexUtils.openProjectStorageSystem(storage, "shop").openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class).getAnalysisProfileName()).isEqualTo("Java only");
	}

	/**
	 * A threshold configuration file of version 3, whose threshold restricts to a sub path with a dollar sign, is
	 * migrated on loading and keeps its sub path.
	 */
	@Test
	void migratesThresholdWithDollarInSubPath(@TempDir Path directory) throws Exception {
		IStorageSystemProvider storage = LoadedBundles.createStorage();
		MetricThresholdConfiguration thresholds = new MetricThresholdConfiguration("Old");
		thresholds.addMetricThresholdGroup("Size").addMetricThreshold("Lines of Code").setSubPath("src/$gen");
		// Relabels the XML as version 3 and removes the assessmentSpecification element, so the
		// loader must migrate it to the current version.
		String xml = MelnevoVersionContainer.toXml(thresholds, EMetricThresholdConfigurationVersion.CURRENT_VERSION)
				.replace(EMetricThresholdConfigurationVersion.CURRENT_VERSION.name(), "THRESHOLD_CONFIGURATION_VERSION_3")
				.replace("<assessmentSpecification>DEFAULT</assessmentSpecification>", "");
		load(directory.resolve("old.tsthresholds"), xml, storage);
		MetricThresholdConfiguration stored = IndexUtils
				.openGlobalIndex(storage, MetricThresholdConfigurationIndex.class).getValue("Old");
		// The sub path "src/$gen" must come through the migration unchanged.
		assertThat(stored.computeTransitiveMetricThresholdGroups().get(0).getMetricThresholdList().get(0).getSubPath())
				.isEqualTo("src/$gen");
	}

	/** Writes the file and loads it with the loader registered for its extension. */
	private static void load(Path path, String content, IStorageSystemProvider storage) throws Exception {
		// Files.writeString returns the path it wrote, turned into the File the loader takes.
		File file = Files.writeString(path, content).toFile();
		// The loader is looked up by the file and must return exactly "Successfully loaded: "
		// followed by the file.
		assertThat(FileLoaderRegistry.getInstance().getFileLoader(file, LogManager.getLogger()).loadFile(file, storage,
				LoadedBundles.MESSAGE_BROKER, new SpecificationLoader())).isEqualTo("Successfully loaded: " + file);
	}
}
