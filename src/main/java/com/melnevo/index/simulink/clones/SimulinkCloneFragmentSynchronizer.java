package com.melnevo.index.simulink.clones;

import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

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
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Extracts the clone fragments and the number of non-trivial blocks of the Simulink models added or
 * changed in the binary content (see {@link SimulinkCloneFragmentExtractor}) and stores them in the
 * {@link SimulinkCloneFragmentIndex} and the {@link SimulinkCoverableBlockCountIndex}. Deleted and
 * unreadable models are removed from both.
 */
@ASolmeRioProcessor(description = "Extracts the clone fragments of added or changed Simulink models.")
public class SimulinkCloneFragmentSynchronizer extends SolmeRioProcessorBase {

	/** The fragment index. */
	@ASolmeRioFieldParameter(parameter = "simulink-clone-fragments", attribute = "rw-index", description = "The index of the clone fragments of the models.")
	public SimulinkCloneFragmentIndex fragmentIndex;

	/** The index of the numbers of non-trivial blocks. */
	@ASolmeRioFieldParameter(parameter = "simulink-coverable-block-count", attribute = "rw-index", description = "The index of the numbers of non-trivial blocks of the models.")
	public SimulinkCoverableBlockCountIndex blockCountIndex;

	/** The binary content index. */
	private BinaryElementIndex binaryContentIndex;

	/** The delta of the binary content. */
	private KeyDelta binaryContentDelta;

	/** Sets the binary content index and its delta. */
	@ASolmeRioParameter(name = "binary-content", minOccurrences = 1, maxOccurrences = 1, description = "The binary content holding the models.")
	public void setBinaryContent(@ASolmeRioAttribute(name = "r-index") BinaryElementIndex binaryContentIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta binaryContentDelta) {
		this.binaryContentIndex = binaryContentIndex;
		this.binaryContentDelta = binaryContentDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<String> deletedModels = CollectionUtils.filter(binaryContentDelta.getDeletedKeysAsStrings(),
				SimulinkFileSynchronizer::isSimulinkPath);
		fragmentIndex.removeModels(deletedModels);
		blockCountIndex.removeValues(deletedModels);

		List<String> changedModels = CollectionUtils.filter(binaryContentDelta.getAddedOrChangedKeysAsStrings(),
				SimulinkFileSynchronizer::isSimulinkPath);
		LazyModelLoader modelLoader = new LazyModelLoader(binaryContentIndex, getLogger());
		modelLoader.preloadModels(changedModels);
		for (String uniformPath : changedModels) {
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(uniformPath);
			if (!model.isPresent()) {
				// the loader logged the failure
				fragmentIndex.removeModels(List.of(uniformPath));
				blockCountIndex.removeValue(uniformPath);
				continue;
			}
			fragmentIndex.setFragmentsOfModel(uniformPath,
					SimulinkCloneFragmentExtractor.extractFragments(uniformPath, model.get()));
			blockCountIndex.setValue(uniformPath, SimulinkCloneFragmentExtractor.countNonTrivialBlocks(model.get()));
		}
		return null;
	}
}
