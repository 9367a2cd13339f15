/*
 * Connects the variable-write dependency strategy interface to StructuredTextDependencyExtractor's
 * static register and unregister methods, which do the actual index updates. Unregistering first
 * loads the stored elements for the given paths from the content index. Only IEC 61131 elements
 * are then handed on.
 */
package org.solmerio.engine.index.dependencies.iec;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.IVariableWriteDependencyStrategy;
import org.solmerio.engine.index.dependencies.VariableWriteDependencyIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Notifies the index of variable writes.
 */
public class StructuredTextVariableWriteDependencyStrategy implements IVariableWriteDependencyStrategy {
	
	/** {@inheritDoc} */
	@Override
	public void registerVariableWrite(TokenElementInfo element,
			VariableWriteDependencyIndex variableWriteIndex, ISolmeRioLogger logger)
			throws StorageException {
		// Registration does no filtering of its own, so every element passed in reaches the
		// extractor, which returns early without declaration metadata.
		StructuredTextDependencyExtractor.registerVariableWrites(element, logger,
				variableWriteIndex);
	}
	
	/** {@inheritDoc} */
	@Override
	public void unregisterVariableWrites(Collection<String> uniformPaths,
			TokenElementIndex contentIndex, VariableWriteDependencyIndex variableWriteIndex)
			throws StorageException {
		// Paths with no stored element come back as null and are skipped, as are elements in other
		// languages.
		for (TokenElementInfo element : contentIndex.getValues(new ArrayList<>(uniformPaths))) {
			if (element != null && element.getLanguage() == ELanguage.IEC61131) {
				StructuredTextDependencyExtractor.unregisterVariableWrites(element,
						variableWriteIndex);
			}
		}
	}
}
