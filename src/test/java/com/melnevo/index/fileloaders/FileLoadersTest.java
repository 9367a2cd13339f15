package com.melnevo.index.fileloaders;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.LoadedBundles;
import com.melnevo.index.configuration.EAnalysisProfileVersion;

import eu.galriro.check.framework.scanner.ELanguage;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;

/**
 * Loads configuration files through the loaders that the bundle registers with the {@link FileLoaderRegistry} for
 * their extensions (as the start's {@code -l} does).
 */
class FileLoadersTest {

	/** An analysis profile file lands in the profile index under its name. */
	@Test
	void loadsConfigurationFiles(@TempDir Path directory) throws Exception {
		IStorageSystemProvider storage = LoadedBundles.createStorage();
		load(directory.resolve("java.tsanalysisprofile"), MelnevoVersionContainer.toXml(
				new AnalysisProfile("Java only", Set.of(ELanguage.JAVA), Set.of()), EAnalysisProfileVersion.CURRENT_VERSION),
				storage);
		AnalysisProfile profile = IndexUtils.openGlobalIndex(storage, AnalysisProfileIndex.class).getValue("Java only");
		assertThat(profile.getLanguages()).containsExactly(ELanguage.JAVA);
	}

	/** Writes the file and loads it with the loader registered for its extension. */
	private static void load(Path path, String content, IStorageSystemProvider storage) throws Exception {
		File file = Files.writeString(path, content).toFile();
		assertThat(FileLoaderRegistry.getInstance().getFileLoader(file, LogManager.getLogger()).loadFile(file, storage,
				LoadedBundles.MESSAGE_BROKER, new SpecificationLoader())).isEqualTo("Successfully loaded: " + file);
	}
}
