package org.solmerio.engine.index.dependencies.simulink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.simulink.builder.ModelBuildingParameters;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * This class provides functionality to load SimulinkModels from a resource index on demand. Use this class only when
 * building of all models at once is not required.
 */
public class LazyModelLoader {
	/**
	 * Loads models from the index on first request and keeps them, including failed ones, for the
	 * lifetime of this loader; not synchronized.
	 */
	private final BinaryElementIndex binaryElementIndex;
	private final ILogger logger;
	// Cache for parsed models, so repeated lookups return the identical SimulinkModel instance.
	private final Map<String, SimulinkModel> loadedModels = new HashMap<>();
	// Cache of all element paths in the index.
	private List<String> allKnownElementPaths;

	public LazyModelLoader(BinaryElementIndex binaryElementIndex, ILogger logger) {
		this.binaryElementIndex = binaryElementIndex;
		this.logger = logger;
	}

	/**
	 * Pre-loads models into the cache. It allows performing only one index lookup when loading an initial set of
	 * models, so it should be used when the required models are known ahead of loading time.
	 */
	public void preloadModels(List<String> uniformPaths) throws StorageException {
		// Relies on getValues returning contents in the same order and size as uniformPaths.
		List<byte[]> content = binaryElementIndex.getValues(uniformPaths);

		for (int i = 0; i < uniformPaths.size(); i++) {
			try (ByteArrayInputStream inputStream = new ByteArrayInputStream(content.get(i));
					SimulinkModelBuilder modelBuilder = new SimulinkModelBuilder(inputStream, this::getModelBySimpleName,
							logger, uniformPaths.get(i), null)) {
				loadedModels.put(uniformPaths.get(i), modelBuilder.buildModel(new ModelBuildingParameters()
						.setGuessMdlEncoding(true).setPreserveUnconnectedLines(true)));
			} catch (IOException | SimulinkModelBuildingException exception) {
				logger.error("Could not parse model " + uniformPaths.get(i) + ": " + exception.getMessage(), exception);
				// A null entry records a failed parse so later lookups return empty without
				// parsing again.
				loadedModels.put(uniformPaths.get(i), null);
			}
		}
	}

	/**
	 * Loads a simulink model from the resource index, or returns it from the cache. If the cache is not populated and
	 * models should be loaded in bulk use the {@link #preloadModels} function instead.
	 */
	public Optional<SimulinkModel> getModelByUniformPath(String uniformPath) throws StorageException {
		// containsKey rather than a null check, so cached failures are not retried.
		if (!loadedModels.containsKey(uniformPath)) {
			preloadModels(Collections.singletonList(uniformPath));
		}
		return Optional.ofNullable(loadedModels.get(uniformPath));
	}

	/**
	 * Obtains a model by first looking up its uniform path based on the simple names (model name), and then loading it.
	 */
	public SimulinkModel getModelBySimpleName(String name) {
		// All index keys are fetched once and reused; elements added to the index afterwards are
		// not seen.
		if (allKnownElementPaths == null) {
			try {
				allKnownElementPaths = binaryElementIndex.getAllKeys();
			} catch (StorageException e) {
				logger.error("Failed to load all element names: " + e.getMessage(), e);
				// Returns null when keys cannot be read, and retries the key lookup on the next
				// call.
				return null;
			}
		}
		// Matches "name.mdl" or "name.slx" ignoring case; the first path that loads wins, and null
		// is returned when none load.
		Set<String> elementNames = new CaseInsensitiveStringSet(
				CollectionUtils.asHashSet(name + ".mdl", name + ".slx"));
		// Linear search through all known element paths.
		for (String uniformPath : CollectionUtils.filter(allKnownElementPaths,
				path -> elementNames.contains(UniformPathUtils.getElementName(path)))) {
			try {
				Optional<SimulinkModel> model = getModelByUniformPath(uniformPath);
				if (!model.isPresent()) {
					continue;
				}
				return model.get();
			} catch (StorageException e) {
				logger.error("Had storage error while loading model for path " + uniformPath + ": " + e.getMessage(),
						e);
			}
		}
		return null;
	}

}
