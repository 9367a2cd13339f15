/*
 * Maps a stack frame to a uniform path in the indexed code by turning its package and file name
 * into a relative path and asking the path lookup index for the best match. Frames without
 * location, lookups with no match and storage failures all yield an empty Optional.
 */
package org.solmerio.engine.index.stacktrace.resolver;

import java.util.Optional;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.stacktrace.component.StackFrame;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.SimpleLogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class UniformPathResolver {

	private final PathLookupIndex pathLookupIndex;

	public UniformPathResolver(PathLookupIndex pathLookupIndex) {
		this.pathLookupIndex = pathLookupIndex;
	}

	public Optional<UniformPath> resolveFileName(StackFrame stackFrame) {
		if (stackFrame.getLocation() == null) {
			return Optional.empty();
		}

		StringBuilder stringBuilder = new StringBuilder();
		// Builds e.g. "org/solmerio/test/Test.java" from class "org.solmerio.test.Test" and file
		// "Test.java". The simple class name is dropped because the file name replaces it, which
		// also covers inner classes declared in that file.
		String classNameAsPath = stackFrame.getClassName().replace('.', '/');
		stringBuilder.append(StringUtils.removeLastPart(classNameAsPath, '/'));
		stringBuilder.append('/');
		stringBuilder.append(stackFrame.getLocation().getFileName());

		Optional<String> foundPath;
		try {
			foundPath = pathLookupIndex.lookupBestMatchForPath(stringBuilder.toString());
		} catch (StorageException e) {
			// A storage failure is logged and treated like no match, so callers cannot tell the
			// two apart.
			new SimpleLogger().error("Storage exception while looking up uniform path.", e);
			return Optional.empty();
		}

		if (foundPath.isPresent()) {
			// The index returns the match as a string, which is parsed into a UniformPath for the
			// caller.
			return Optional.of(UniformPath.parse(foundPath.get()));
		}

		return Optional.empty();
	}
}
