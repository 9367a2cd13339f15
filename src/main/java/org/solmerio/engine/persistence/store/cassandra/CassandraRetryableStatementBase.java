package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.exceptions.DriverException;

import java.util.Deque;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.TimeoutException;

/**
 * <p>
 * Base class for statements that might time out. Contains support for
 * re-running the statement/query after getting a timeout.
 * </p>
 * 
 */
abstract class CassandraRetryableStatementBase {

	/** Whether the order of the statement will be important */
	private final boolean orderIsRelevant;
	/** Store this statement is run against */
	protected final CassandraStore cassandraStore;
	/** Future to the actual statement */
	private ResultSetFuture resultSetFuture;

	/** Constructor */
	protected CassandraRetryableStatementBase(CassandraStore store, boolean orderIsRelevant) {
		this.cassandraStore = store;
		this.orderIsRelevant = orderIsRelevant;
	}

	/** Creates the statement */
	protected abstract Statement createStatement() throws StorageException;

	/** Process statement result */
	protected void processResultSet(ResultSet result) {
		// default implementation does nothing
	}

	/**
	 * Waits for the underlying statement to complete, processes it. In case of a
	 * timeout, the statements are re-enqueued. Otherwise, no changes are made to
	 * the queue.
	 */
	public void completeStatement(Deque<CassandraRetryableStatementBase> activeStatements) throws StorageException {
		try {
			// Requires executeAsync to have run first, because resultSetFuture is only set there.
			ResultSet result = resultSetFuture.getUninterruptibly();
			processResultSet(result);
		} catch (DriverException e) {
			try {
				// Only a TimeoutException from the rethrow is handled here. Any other exception
				// leaves this method.
				CassandraStore.rethrowWrappedDriverException(e, this::getAdditionalInfo);
			} catch (TimeoutException timeoutException) {
				cassandraStore.handleTimeout(timeoutException);
				// re-enqueue
				if (orderIsRelevant) {
					// The retry sends a new request and replaces resultSetFuture on this same
					// object. Putting it at the front keeps an ordered statement ahead of
					// statements queued later.
					activeStatements.addFirst(this.executeAsync());
				} else {
					activeStatements.addLast(this.executeAsync());
				}
			}
		}
	}

	/** Sends the request to the database, returns itself */
	public CassandraRetryableStatementBase executeAsync() throws StorageException {
		Statement statementString = createStatement();
		// Overwrites any earlier future, so only the latest request is awaited by
		// completeStatement.
		this.resultSetFuture = cassandraStore.session.executeAsync(statementString);
		return this;
	}

	/** Returns additional debug information for this statement */
	protected abstract String getAdditionalInfo();
}
