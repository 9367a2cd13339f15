package com.melnevo.index.simulink.content;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.dependencies.simulink.SimulinkParsingAndDependencyUtils;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Keeps the Simulink indexes in step with the Simulink files of the binary content: the
 * {@link SimulinkModelInfoIndex} (model name and element ids of each model, .mdl and .slx) and the
 * {@link SimulinkDataDictionaryIndex} (bus definitions of each data dictionary, .sldd).
 */
@ASolmeRioProcessor(description = "Updates the Simulink model info and data dictionary indexes from the binary content.")
public class SimulinkFileSynchronizer extends SolmeRioProcessorBase {

	/** Extension of Simulink data dictionaries. */
	private static final String DATA_DICTIONARY_EXTENSION = "sldd";

	/** The model info index. */
	@ASolmeRioFieldParameter(parameter = "simulink-model-info", attribute = "rw-index", description = "The index of Simulink model information.")
	public SimulinkModelInfoIndex modelInfoIndex;

	/** The data dictionary index. */
	@ASolmeRioFieldParameter(parameter = "simulink-data-dict", attribute = "rw-index", description = "The index of Simulink data dictionaries.")
	public SimulinkDataDictionaryIndex dataDictionaryIndex;

	/** The binary content index. */
	private BinaryElementIndex binaryContentIndex;

	/** The delta of the binary content. */
	private KeyDelta binaryContentDelta;

	/** Sets the binary content index and its delta. */
	@ASolmeRioParameter(name = "binary-content", minOccurrences = 1, maxOccurrences = 1, description = "The binary content holding the Simulink files.")
	public void setBinaryContent(@ASolmeRioAttribute(name = "r-index") BinaryElementIndex binaryContentIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta binaryContentDelta) {
		this.binaryContentIndex = binaryContentIndex;
		this.binaryContentDelta = binaryContentDelta;
	}

	/**
	 * Returns whether the given path is that of a Simulink model, i.e. has one of the file
	 * extensions of {@link ELanguage#SIMULINK} (case-insensitive).
	 */
	public static boolean isSimulinkPath(String uniformPath) {
		return hasExtension(uniformPath, ELanguage.SIMULINK.getFileExtensions());
	}

	/** Returns whether the given path is that of a Simulink data dictionary. */
	private static boolean isDataDictionaryPath(String uniformPath) {
		return hasExtension(uniformPath, DATA_DICTIONARY_EXTENSION);
	}

	/** Returns whether the path has one of the given extensions (case-insensitive). */
	private static boolean hasExtension(String uniformPath, String... extensions) {
		String extension = UniformPathUtils.getExtension(uniformPath);
		if (extension == null) {
			return false;
		}
		for (String candidate : extensions) {
			if (candidate.equalsIgnoreCase(extension)) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<String> deletedPaths = binaryContentDelta.getDeletedKeysAsStrings();
		List<String> changedPaths = binaryContentDelta.getAddedOrChangedKeysAsStrings();

		modelInfoIndex.removeByUniformPaths(CollectionUtils.filter(deletedPaths, SimulinkFileSynchronizer::isSimulinkPath));
		dataDictionaryIndex.deleteDataDictionaryFiles(CollectionUtils.filter(deletedPaths,
				SimulinkFileSynchronizer::isDataDictionaryPath));

		List<String> changedModels = CollectionUtils.filter(changedPaths, SimulinkFileSynchronizer::isSimulinkPath);
		LazyModelLoader modelLoader = new LazyModelLoader(binaryContentIndex, getLogger());
		modelLoader.preloadModels(changedModels);
		for (String uniformPath : changedModels) {
			// an unreadable model (logged by the loader) removes the old information
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(uniformPath);
			modelInfoIndex.addOrUpdateModel(uniformPath, model.orElse(null));
		}

		List<String> changedDictionaries = new ArrayList<>(
				CollectionUtils.filter(changedPaths, SimulinkFileSynchronizer::isDataDictionaryPath));
		List<byte[]> contents = binaryContentIndex.getValues(changedDictionaries);
		for (int i = 0; i < changedDictionaries.size(); i++) {
			String uniformPath = changedDictionaries.get(i);
			if (contents.get(i) == null) {
				continue;
			}
			try {
				dataDictionaryIndex.addOrUpdateDataDictionaryFile(uniformPath,
						SimulinkParsingAndDependencyUtils.parseDataDictionaryFromData(uniformPath, contents.get(i)));
			} catch (IOException | SimulinkModelBuildingException e) {
				getLogger().error("Could not parse data dictionary " + uniformPath + ": " + e.getMessage(), e);
				dataDictionaryIndex.deleteDataDictionaryFiles(List.of(uniformPath));
			}
		}
		return null;
	}
}
