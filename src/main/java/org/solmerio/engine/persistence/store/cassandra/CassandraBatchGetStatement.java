/*
 * Fetches a chunk of values for a list of keys from the value table of the store's spare table in
 * one query, and hands each requested key with its value, or null, to a callback. The base class
 * runs the statement asynchronously and, on a timeout, rebuilds it and queues it again.
 */
package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.solmerio.engine.persistence.store.StorageException;

/** A parameter object to capture the resources associated with a chunk read. */
class CassandraBatchGetStatement extends CassandraRetryableStatementBase {

	private final List<ByteBuffer> keyList;

	private final BiConsumer<ByteBuffer, byte[]> keyValueReporter;

	public CassandraBatchGetStatement(CassandraStore store, List<ByteBuffer> keyList,
			BiConsumer<ByteBuffer, byte[]> keyValueReporter) {
		// Passing true puts a timed-out retry at the front of the active queue (addFirst), so this
		// chunk is reported before chunks queued after it.
		super(store, true);
		this.keyList = keyList;
		this.keyValueReporter = keyValueReporter;
	}

	@Override
	protected Statement createStatement() throws StorageException {
		String statementString = "SELECT key, value FROM "
				+ CassandraTableLayout.makeValueTableName(cassandraStore.spareTableName) + " WHERE "
				+ "store" + "=? AND " + "key" + " IN ?";

		PreparedStatement preparedStatement = cassandraStore.getPreparedStatement(statementString);
		// The whole key list binds to the single IN placeholder, so one round trip serves the
		// entire chunk.
		return preparedStatement.bind(cassandraStore.storeName, keyList);
	}

	@Override
	protected void processResultSet(ResultSet result) {
		// Rows can come back in any order and only for keys that exist, so they are first indexed
		// by key; ByteBuffer equality compares remaining content, so lookups match by bytes.
		Map<ByteBuffer, byte[]> mapping = new HashMap<>();
		for (Row row : result) {
			mapping.put(row.getBytes("key"),
					CassandraStore.toArray(row.getBytes("value")));
		}

		// Reporting follows keyList order: a key with no row yields null, and a key listed twice
		// is reported twice.
		for (ByteBuffer key : keyList) {
			keyValueReporter.accept(key, mapping.getOrDefault(key, null));
		}
	}

	@Override
	protected String getAdditionalInfo() {
		return "Batch get chunk with " + keyList.size() + " keys";
	}
}
