package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Passes changes from the local/single change indexes to the global/project
 * change index.
 */
@ASolmeRioProcessor(description = "Passes changes from the local/single change indexes to the "
		+ "global/project change index.")
public class ProjectRepositoryChangeIndexSynchronizer extends RepositoryChangesProcessorBase<Object> {

	/** The project global change index to write to. */
	@ASolmeRioFieldParameter(parameter = ProjectRepositoryChangeIndex.INDEX_NAME, attribute = "rw-index", description = "The project global change index to write to.")
	public ProjectRepositoryChangeIndex projectChangeIndex;

	/**
	 * The paths must be changed from the paths provided by the repository
	 * connection to the uniform paths expected by the project index.
	 */
	@Override
	protected Object processChangedEntries(List<RepositoryChangeEntry> entries) throws SolmeRioException {
		// A fresh list is built so the caller's entries are left unchanged; each copy keeps
		// revision, change type and both timestamps and replaces only the two paths.
		List<RepositoryChangeEntry> newEntries = new ArrayList<RepositoryChangeEntry>();
		for (RepositoryChangeEntry entry : entries) {
			// Both the path and the origin path are mapped, because buildEntry later reads the
			// origin path back as it was stored here.
			newEntries.add(new RepositoryChangeEntry(getUniformPath(entry), getUniformOriginPath(entry), entry));
		}
		// All mapped entries go to the store in one put, after the loop.
		projectChangeIndex.addChangedFiles(newEntries);

		// we don't need a return value
		return null;
	}
}
