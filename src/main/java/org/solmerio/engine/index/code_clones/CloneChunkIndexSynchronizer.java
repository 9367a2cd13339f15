package org.solmerio.engine.index.code_clones;

import java.util.List;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.commons.util.SolmeRioDirectoryScanner;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This processor maintains the clone chunk index that is indexed by path. It retrieves the delta between the previous
 * and current content index and inserts updated or new clone chunks or removes outdated ones.
 */
@ASolmeRioProcessor(description = "Synchronizes a clone index by updating the content based on changes in the content index.")
public class CloneChunkIndexSynchronizer extends ContentIndexInputProcessorBase {

	/** See {@link #addPattern}. */
	private final PatternList ignoredUniformPathPatterns = new PatternList();

	/** This index is indexed by path. */
	@ASolmeRioFieldParameter(parameter = "clone-chunks-by-path", attribute = "rw-index", description = "The chunk index.")
	public CloneChunkByPathIndex cloneChunkIndex;

	/** The chunk length used. */
	@ASolmeRioFieldParameter(parameter = "chunk", attribute = "length", optional = true, description = "The chunk length used.")
	public int chunkLength = 5;

	/** Definition of a pattern. */
	@ASolmeRioParameter(name = "ant-pattern", description = "Definition of a pattern.")
	public void addPattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by http://ant.apache.org/manual/dirtasks.html#patterns") String antPattern,
			@ASolmeRioAttribute(name = "case-sensitive", description = "true makes the pattern case sensitive [default is true]", defaultValue = "true") boolean caseSensitive)
			throws SolmeRioException {
		ignoredUniformPathPatterns.add(SolmeRioDirectoryScanner.convertPattern(antPattern, caseSensitive));
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Set before any insert so stored chunks and the index agree on the chunk length, which
		// defaults to 5 tokens.
		cloneChunkIndex.setChunkLength(chunkLength);

		// remove all deleted elements
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			cloneChunkIndex.removePaths(contentDelta.getDeletedKeysAsStrings());
		}

		// add chunks for added or changed elements
		if (!contentDelta.getAddedOrChangedKeys().isEmpty()) {
			// Ignored paths are filtered only on insert, so a path that becomes ignored keeps its
			// previously stored chunks until it is deleted.
			List<TokenElementInfo> tokenElementInfos = contentIndex
					.getValues(contentDelta.getAddedOrChangedKeysAsStrings(), true);
			// Elements matching any ant pattern are skipped and get no chunks.
			cloneChunkIndex.insertFiles(CollectionUtils.filter(tokenElementInfos, this::isNonIgnoredElement),
					chunkLength);
		}

		return null;
	}

	/** Returns whether the given element is not ignored by the patterns */
	private boolean isNonIgnoredElement(TokenElementInfo element) {
		// True when no ignore pattern matches the uniform path.
		return !ignoredUniformPathPatterns.findsAnyIn(element.getUniformPath());
	}

}
