/*
 * Keeps the method index in step with the content delta. Files deleted from the content index lose
 * both their file-to-method and method-to-file entries. Each added or changed file in a language
 * the data flow heuristic supports has its executables extracted from its shallow entities and
 * written as that file's method list. The removal runs before the write, and the write replaces
 * whatever the index held for each listed path.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.controlflowgraph.heuristics.IDataFlowHeuristic;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;

@ASolmeRioProcessor(description = "Processor for synchronizing the method index.")
public class MethodIndexSynchronizer extends ContentIndexInputProcessorBase {

	/** The method index to write to. */
	@ASolmeRioFieldParameter(parameter = "methods", attribute = "rw-index", description = "The method index to write to.")
	public MethodIndex methodIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {

		methodIndex.removeFiles(contentDelta.getDeletedKeysAsStrings());

		List<String> addedOrChangedFiles = contentDelta.getAddedOrChangedKeysAsStrings();

		@SuppressWarnings("unchecked")
		PairList<String, Collection<String>> uniformPathToMethod = new PairList();
		List<TokenElementInfo> tokenElements = contentIndex.getValues(addedOrChangedFiles);
		for (TokenElementInfo tokenElement : tokenElements) {

			// Files in other languages are left out of the batch, so setValues neither writes nor
			// clears their entries.
			if (!DataFlowHeuristicFactory.SUPPORTED_LANGUAGES.contains(tokenElement.getLanguage())) {
				continue;
			}

			IDataFlowHeuristic dataFlowHeuristic = DataFlowHeuristicFactory
					.createDataFlowHeuristic(tokenElement.getLanguage(), getLogger());

			List<ShallowEntity> entities = tokenElement.getShallowEntitiesWithPreprocessorTokens();

			PairList<String, List<ShallowEntity>> executables = dataFlowHeuristic
					.extractExecutables(tokenElement.getUniformPath(), entities);

			// Only the executable names are kept; setValues joins each with the uniform path into
			// a method identifier.
			uniformPathToMethod.add(tokenElement.getUniformPath(), executables.extractFirstList());
		}
		methodIndex.setValues(uniformPathToMethod);

		return null;
	}

}
