/*
 * Deletes a chunk of keys for the current store from a table the caller names, as one asynchronous
 * statement that the base class retries on timeout.
 */
package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.driver.core.Statement;

import java.nio.ByteBuffer;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * A parameter object to capture the resources associated with a chunk delete
 * operation.
 */
class CassandraBatchRemoveStatement extends CassandraRetryableStatementBase {

	private final String fullTableName;
	private final List<ByteBuffer> keysToDelete;

	public CassandraBatchRemoveStatement(CassandraStore store, String fullTableName, List<ByteBuffer> keysToDelete) {
		// False appends a timed-out retry to the end of the queue, since delete order does not
		// matter here.
		super(store, false);
		this.fullTableName = fullTableName;
		this.keysToDelete = keysToDelete;
	}

	@Override
	protected Statement createStatement() throws StorageException {
		// The caller supplies the table name, so the same class can delete from either the key or
		// the value table.
		String statementString = "DELETE FROM " + fullTableName + " WHERE " + "store"
				+ "=? AND " + "key" + " IN ?;";
		return cassandraStore.getPreparedStatement(statementString).bind(cassandraStore.storeName, keysToDelete);
	}

	@Override
	protected String getAdditionalInfo() {
		return "Batch delete chunk of " + keysToDelete.size() + " keys";
	}
}
