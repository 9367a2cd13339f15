package org.solmerio.engine.index.resource;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;

/**
 * This processor calculates the changes to {@link PathLookupIndex}.
 */
@ASolmeRioProcessor(description = "Stores for each file the mapping from the its suffixes to the fullpath.")
public class PathLookupUpdater extends ContentIndexInputProcessorBase {

	/** The path lookup index. */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "rw-index", description = "The file path lookup index.")
	public PathLookupIndex lookupIndex;

	/** Report content of the content index. */
	@ASolmeRioParameter(name = "report-content", minOccurrences = 1, maxOccurrences = 1)
	public void setReportContent(
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// the parameter is only declared; the delta is not used
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Deletions run before additions, so a key that appears in both lists ends up present in
		// the lookup.
		lookupIndex.removePaths(contentDelta.getDeletedKeysAsStrings());
		lookupIndex.addPaths(contentDelta.getAddedOrChangedKeysAsStrings());
		return null;
	}

}
