/*
 * Processor that updates the stored timestamp of architectures already listed in the reference
 * index after a change in type dependencies. For each listed path it loads the current text from
 * the content index and skips paths that have none. It then parses the architecture. A file-based
 * architecture is updated only if some added, changed or deleted dependency key passes its scope
 * patterns. Any other parsed architecture gets the commit timestamp every time.
 */
package com.melnevo.index.architecture;

import java.util.List;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes an {@link ArchitectureReferenceIndex} based on the type dependencies changes in the revision
 * currently processed.
 *
 * @see ArchitectureReferenceContentSynchronizer
 */
@ASolmeRioProcessor(description = "Synchronizes the ArchitectureReferenceIndex based on dependency changes.")
public class ArchitectureReferenceDependenciesSynchronizer extends SolmeRioProcessorBase {

	/** The content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** The index to synchronize to. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "rw-index", description = "The index to synchronize to.")
	public ArchitectureReferenceIndex architectureReferenceIndex;

	/** The delta. */
	@ASolmeRioFieldParameter(parameter = "type-dependencies", attribute = "delta", description = "The delta.")
	public KeyDelta typeDependencyDelta;

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision "
			+ "currently processed.")
	public CommitDescriptor commit;

	@Override
	public Void process() throws SolmeRioException {
		// Only architectures already in the reference index are considered. This processor never
		// adds new keys.
		List<String> architecturePaths = architectureReferenceIndex.getAllKeys();
		// The loop expects the values to line up with the keys by position, with null where a path
		// has no content.
		List<TokenElementInfo> existingArchitectures = contentIndex.getValues(architecturePaths);
		PairList<String, Long> values = new PairList<>();
		for (int i = 0; i < architecturePaths.size(); i++) {
			String architecturePath = architecturePaths.get(i);
			// A path with no content entry in this revision gets no new timestamp.
			if (existingArchitectures.get(i) == null) {
				continue;
			}
			// A new reader is created for each architecture and parses it from its uniform path
			// and text.
			ArchitectureDefinitionReader architectureDefinitionReader = new ArchitectureDefinitionReader(getLogger());
			ArchitectureDefinition architecture = architectureDefinitionReader.read(
					existingArchitectures.get(i).getUniformPath(), existingArchitectures.get(i).getText());
			// Only file-based architectures are filtered by scope.
			if (architecture.isFileBased()) {
				IncludeExcludeRegexSupport scopeIncludeSupport =
						getArchitectureScopeIncludeExcludeSupport(architecture);
				if (!isDependencyDeltaInArchitectureScope(scopeIncludeSupport)) {
					continue;
				}
			}
			values.add(architecturePath, commit.getTimestamp());
		}
		if (!values.isEmpty()) {
			architectureReferenceIndex.setValues(values);
		}
		return null;
	}

	private boolean isDependencyDeltaInArchitectureScope(IncludeExcludeRegexSupport scopeIncludeSupport) {
		// If there are no include patterns, the check passes, even for an empty delta. Otherwise
		// it passes if any added, changed or deleted key is accepted by isIncluded.
		return scopeIncludeSupport.getIncludePatterns().isEmpty()
				|| CollectionUtils.anyMatch(typeDependencyDelta.getAddedOrChangedKeysAsStrings(),
				scopeIncludeSupport::isIncluded)
				|| CollectionUtils.anyMatch(typeDependencyDelta.getDeletedKeysAsStrings(),
				scopeIncludeSupport::isIncluded);
	}

	private static IncludeExcludeRegexSupport getArchitectureScopeIncludeExcludeSupport(
			ArchitectureDefinition architecture) {
		IncludeExcludeRegexSupport includeSupport;
		includeSupport = new IncludeExcludeRegexSupport();
		// The exclude pattern is added only together with a non-empty include pattern. With no
		// include pattern, both are ignored and the support is left without patterns.
		if (!StringUtils.isEmpty(architecture.getScopeIncludePattern())) {
			includeSupport.addIncludePattern(architecture.getScopeIncludePattern());
			includeSupport.addExcludePattern(architecture.getScopeExcludePattern());
		}
		return includeSupport;
	}
}
