package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Base class for connectors using a numeric revision scheme, like Subversion.
 */
public abstract class NumericRevisionRepositoryConnectorBase extends
		AccountBasedRepositoryConnectorBase {

	/**
	 * The start revision to "update" from. This may be null to indicate reading
	 * the entire history.
	 */
	@ASolmeRioFieldParameter(parameter = "startRevision", attribute = "value", 
			optional = true, description = "The revision to start replay with. If not provided, the entire history is replayed.")
	public String startRevision = null;

	/** {@inheritDoc} */
	@Override
	protected final IRepositoryConnection createConnection()
			throws RepositoryException {

		// A null start revision is passed on as null, which means replaying the entire history.
		Long numericStartRevision = null;
		if (startRevision != null) {
			try {
				numericStartRevision = Long.parseLong(startRevision);
			} catch (NumberFormatException e) {
				// A non-numeric value becomes a RepositoryException; the NumberFormatException is
				// not chained.
				throw new RepositoryException("Invalid start revision: " + startRevision);
			}

			// Zero is accepted here; only negative revisions are rejected.
			if (numericStartRevision < 0) {
				throw new RepositoryException("Start revision may not be negative: " + startRevision);
			}
		}

		// This method is final, so subclasses always receive an already validated value.
		return createConnection(numericStartRevision);
	}

	/** Called by {@link #createConnection()} */
	protected abstract IRepositoryConnection createConnection(Long numericStartRevision)
			throws RepositoryException;
}
