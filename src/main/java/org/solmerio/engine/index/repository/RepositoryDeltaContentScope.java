/*
 * Turns a list of repository change entries into in-memory content accessors for elements that
 * were added or changed. Each entry is filtered by the connection's own inclusion rule and by
 * change type, then its bytes and token element details are fetched from the connection at the
 * entry's revision. The nested accessor class carries those details alongside the content under
 * the entry's uniform path. The resulting array keeps the input order of the surviving entries.
 */
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.element_details.ITokenElementDetail;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Provides the content of new or changed repository elements as element accessors. */
@ASolmeRioProcessor(description = "Provides the content of new or changed repository elements as element accessors.")
public class RepositoryDeltaContentScope extends RepositoryChangesProcessorBase<IContentAccessor[]> {

	/** the connection to obtain the contents from */
	@ASolmeRioFieldParameter(parameter = "repository", attribute = "connection", description = "The repository connection")
	public IRepositoryConnection repositoryConnection;

	/** {@inheritDoc} */
	@Override
	protected IContentAccessor[] processChangedEntries(List<RepositoryChangeEntry> entries)
			throws SolmeRioException {
		// Checked before the loop, so a missing connection fails even when the entry list is
		// empty.
		CCSMAssert.isNotNull(repositoryConnection, "Repository connection may not be null!");
		List<IContentAccessor> accessors = new ArrayList<>();
		for (RepositoryChangeEntry changeEntry : entries) {
			CCSMAssert.isNotNull(changeEntry, "Change entry may not be null!");
			// Inclusion is decided by the repository connection, not by any pattern set on this
			// processor.
			if (!repositoryConnection.isIncluded(changeEntry.getPath())) {
				continue;
			}
			// Deletions produce no accessor; every other change type is fetched.
			if (changeEntry.getChangeType() == ERepositoryChangeType.DELETE) {
				continue;
			}
			try {
				// Content and details are both read at the entry's own revision, so they match
				// that change rather than the latest state.
				byte[] content = repositoryConnection.getContent(changeEntry.getPath(),
						changeEntry.getRevision());
				Collection<ITokenElementDetail> details = repositoryConnection
						.getContentDetails(changeEntry.getPath(), changeEntry.getRevision());
				accessors
						.add(new DetailAwareInMemoryContentAccessor(getUniformPath(changeEntry), content,
								details));
			} catch (RepositoryException e) {
				// The first failing fetch aborts the whole call; accessors already built for
				// earlier entries are discarded.
				throw new SolmeRioException(e);
			}
		}
		return CollectionUtils.toArray(accessors, IContentAccessor.class);
	}

	/** An content accessor with element details. */
	public static class DetailAwareInMemoryContentAccessor extends InMemoryContentAccessor {

		/** The element details, or the empty list if no details exist. */
		private final List<ITokenElementDetail> details = new ArrayList<>();

		/** Constructor. */
		public DetailAwareInMemoryContentAccessor(String uniformPath, byte[] content,
				Collection<ITokenElementDetail> details) {
			super(uniformPath, content);
			if (details != null) {
				// The details are copied into this accessor's own list, so a null argument yields
				// an empty list and later changes to the caller's collection do not show up here.
				this.details.addAll(details);
			}
		}

		/** Returns the element details. */
		public UnmodifiableList<ITokenElementDetail> getDetails() {
			return CollectionUtils.asUnmodifiable(this.details);
		}
	}
}
