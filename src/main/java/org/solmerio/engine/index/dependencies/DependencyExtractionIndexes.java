package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;

/**
 * Contains the indices required by dependency extractors.
 */
public class DependencyExtractionIndexes {

	/** Index mapping uniform path to {@link TokenElementInfo} */
	public final TokenElementIndex contentIndex;

	/** BinaryElementIndex */
	public final BinaryElementIndex binaryElementIndex;

	/** Index mapping uniform path to {@link SimulinkModelInfo} */
	public final SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** Index mapping uniform path to {@link SimulinkDataDictionaryInfo} */
	public final SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/** Index mapping uniform path to {@link VariableWriteDependencyInfo} */
	public final VariableWriteDependencyIndex variableWriteIndex;

	/** Constructor. */
	public DependencyExtractionIndexes(TokenElementIndex contentIndex, BinaryElementIndex binaryElementIndex,
			SimulinkModelInfoIndex simulinkModelInfoIndex, SimulinkDataDictionaryIndex simulinkDataDictionaryIndex,
			VariableWriteDependencyIndex variableWriteIndex) {
		// All five indexes are stored as given with no null checks; extractors copy them into
		// their own fields on each extraction.
		this.contentIndex = contentIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.simulinkModelInfoIndex = simulinkModelInfoIndex;
		this.simulinkDataDictionaryIndex = simulinkDataDictionaryIndex;
		this.variableWriteIndex = variableWriteIndex;
	}
}
