package org.solmerio.engine.index.dependencies;

import java.util.Collection;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides strategy for handling the variable write index, with respect to different languages.
 */
public interface IVariableWriteDependencyStrategy {
	
	/** No-op strategy. */
	public final IVariableWriteDependencyStrategy NOP = new IVariableWriteDependencyStrategy() {

		// Used for languages without variable writes; both operations leave the index untouched.
		@Override
		public void unregisterVariableWrites(Collection<String> uniformPaths, TokenElementIndex contentIndex,
				VariableWriteDependencyIndex variableWriteIndex) {
			// do nothing
		}

		@Override
		public void registerVariableWrite(TokenElementInfo element, VariableWriteDependencyIndex variableWriteIndex,
				ISolmeRioLogger logger) {
			// do nothing
		}
	};
	
	/**
	 * For the given element, register all variable writes in the variable write index.
	 * 
	 * @param element
	 *            A single element for which we want to register the variable writes.
	 * @param variableWriteIndex
	 *            The variable write index.
	 * @param logger
	 *            a logger.
	 */
	public void registerVariableWrite(TokenElementInfo element, VariableWriteDependencyIndex variableWriteIndex, ISolmeRioLogger logger)
			throws StorageException;
	
	/**
	 * Removes the variable write information of the given files from the variable write index.
	 * 
	 * @param uniformPaths the paths for which to unregister the variable writes. As language is not known here, make sure that uniform paths of different languages
	 * are not mixed.
	 * @param contentIndex The content index.
	 * @param variableWriteIndex the variable write index.
	 * @throws StorageException thrown in case index does not work
	 */
	void unregisterVariableWrites(Collection<String> uniformPaths, TokenElementIndex contentIndex,
			VariableWriteDependencyIndex variableWriteIndex) throws StorageException;

}
