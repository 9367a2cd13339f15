package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.exceptions.BusyConnectionException;
import com.datastax.driver.core.exceptions.DriverException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.exceptions.OperationTimedOutException;
import com.datastax.driver.core.exceptions.OverloadedException;
import com.datastax.driver.core.exceptions.ReadTimeoutException;
import com.datastax.driver.core.exceptions.UnavailableException;
import com.datastax.driver.core.exceptions.WriteTimeoutException;
import com.datastax.driver.core.utils.Bytes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.TimeoutException;
import org.solmerio.engine.persistence.store.base.AutoRetryStoreBase;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Implementation of {@link IStore} for Cassandra.
 */
public class CassandraStore extends AutoRetryStoreBase {

	/** Number of big asynchronous operations (i.e. BATCH GETs) in flight */
	private static final int MAX_BIG_ASYNC_OPERATIONS_IN_FLIGHT = 20;

	/** Number of smaller asynchronous operations (i.e. PUTs/REMOVEs) in flight */
	private static final int MAX_SMALL_ASYNC_OPERATIONS_IN_FLIGHT = 200;

	/** The maximum number of keys to fetch in a single GET request. */
	private static final int MAX_GET_SIZE = 1000;

	/** The maximum number of elements to remove in a single batch request. */
	private static final int MAX_DELETE_SIZE = 5000;

	/** The session. */
	final Session session;

	/** The name of the spare table in which this resides. */
	final String spareTableName;

	/** The store we implement. */
	final String storeName;

	/** The statements (based on the queries) by key */
	private Map<String, PreparedStatement> preparedStatementsByOperationMap;

	/** Lock provider for obtaining locks. */
	private final ILockProvider lockProvider;

	/** The Cassandra read consistency setting to use. */
	final ConsistencyLevel readConsistency;

	/** The Cassandra write consistency setting to use. */
	final ConsistencyLevel writeConsistency;

	/** Constructor. */
	public CassandraStore(String spareTableName, String storeName, Session session,
			Map<String, PreparedStatement> preparedStatementsByOperationMap, ILockProvider lockProvider,
			ConsistencyLevel readConsistency, ConsistencyLevel writeConsistency) {
		// The prepared-statement map is the same instance for every store opened by one
		// CassandraTableStorageSystem, so queries prepared by one store are reused by all of them.
		this.spareTableName = spareTableName;
		this.storeName = storeName;
		this.session = session;
		this.preparedStatementsByOperationMap = preparedStatementsByOperationMap;
		this.lockProvider = lockProvider;
		this.readConsistency = readConsistency;
		this.writeConsistency = writeConsistency;
	}

	/**
	 * Get prepared statement for the query. Will create a prepared statement
	 * and cache it internally if none exists for it yet.
	 */
	PreparedStatement getPreparedStatement(String queryString) throws StorageException {
		// Double-checked lookup: already prepared queries skip the lock, and the shared map itself
		// is the monitor, so all stores using it serialize preparation.
		if (preparedStatementsByOperationMap.containsKey(queryString)) {
			// Fast-path: No synchronization if statement is already prepared
			return preparedStatementsByOperationMap.get(queryString);
		} else {
			// Slow-path: Verify and insert statement synchronized
			synchronized (preparedStatementsByOperationMap) {
				// Re-check under the lock, because another thread may have prepared the same query
				// between the first check and acquiring the monitor; this keeps each query
				// prepared once.
				if (preparedStatementsByOperationMap.containsKey(queryString)) {
					return preparedStatementsByOperationMap.get(queryString);
				} else {
					// Preparation happens before the read/write check, so a query that
					// isReadOperation rejects is still sent to the server once but is never
					// cached.
					PreparedStatement preparedStatement = session.prepare(queryString);

					// Set default consistency - may be overwritten
					if (isReadOperation(queryString)) {
						preparedStatement.setConsistencyLevel(readConsistency);
					} else {
						preparedStatement.setConsistencyLevel(writeConsistency);
					}
					preparedStatementsByOperationMap.put(queryString, preparedStatement);
					return preparedStatement;
				}
			}
		}
	}

	/**
	 * Decides based on the query whether this is a read or write operation.
	 * 
	 * This is needed because PreparedStatements may have their own default
	 * consistency setting, and we wan't to be sure to set the default according
	 * to the user configuration.
	 * 
	 * The decision is rather crude by checking only for the first SQL keyword,
	 * so it might need adjustments, if we change the queries constructed.
	 */
	private static boolean isReadOperation(String queryString) throws StorageException {
		// Matching is case-sensitive and needs the trailing space, so "select ..." or a query with
		// leading blanks ends in the exception below.
		if (queryString.startsWith("SELECT ")) {
			// Reading
			return true;
		} else if (queryString.startsWith("INSERT ") || queryString.startsWith("DELETE ")) {
			// Writing
			return false;
		}
		throw new StorageException(
				"Unknown query '" + queryString + "'. Can not decide whether this is read or write!");
	}

	@Override
	protected byte[] doGet(byte[] key) throws StorageException {
		try {
			// The query string is also the cache key, so it must be built identically on every
			// call to hit the prepared statement.
			BoundStatement statement = getPreparedStatement("SELECT " + CassandraTableLayout.VALUE_COLUMN + " FROM "
					+ CassandraTableLayout.makeValueTableName(spareTableName) + " WHERE "
					+ CassandraTableLayout.STORE_COLUMN + "=? AND " + CassandraTableLayout.KEY_COLUMN + "=?;")
							.bind(storeName, ByteBuffer.wrap(key));
			// Store and key form the whole primary key of the value table, so at most one row
			// comes back; one() yields null when the key is absent.
			Row result = session.execute(statement).one();
			if (result == null) {
				return null;
			}
			return toArray(result.getBytes(CassandraTableLayout.VALUE_COLUMN));
		} catch (DriverException e) {
			// handleDriverException always throws; the return below only satisfies the compiler.
			handleDriverException(e);
			return null;
		}
	}

	/** Converts the raw data returned to java byte array. */
	static byte[] toArray(ByteBuffer bytes) {
		return Bytes.getArray(bytes);
	}

	@Override
	protected List<byte[]> doBatchGet(List<byte[]> keys) throws StorageException {
		List<byte[]> results = new ArrayList<>();
		// Only values are kept and the key is dropped, so the list follows the order in which the
		// reporter is called, which batchFetchValues does not tie to the order of keys.
		batchFetchValues(keys, (key, value) -> {
			results.add(value);
			return;
		});
		return results;
	}

	/**
	 * Fetches the values of the given keys in parallel. Results may be returned
	 * in arbitrary order.
	 * 
	 * @param reporter
	 *            reports the retrieved key/value pairs.
	 */
	private void batchFetchValues(List<byte[]> keys, BiConsumer<ByteBuffer, byte[]> reporter) throws StorageException {

		/*
		 * We batch on our own as doing it via Cassandra may be interpreted as a
		 * prepared batch statement which leads to a warning: WARN :
		 * o.a.c.t.BatchStatement - Batch of prepared statements for
		 * [ts_00234.ts_00234] is of size 5188[...], exceeding specified
		 * threshold of 5120 by 68. X=5188,Y=5120
		 */

		// Get the elements as Cassandra internal ByteBuffer
		List<ByteBuffer> convertedKeys = CollectionUtils.map(keys, ByteBuffer::wrap);

		// Convert to native Cassandra statements
		Deque<CassandraRetryableStatementBase> statements = new LinkedList<>();
		// Chunks of at most MAX_GET_SIZE keys: 2500 keys give statements for 0-999, 1000-1999 and
		// 2000-2499. An empty key list creates no statement and sends no query.
		for (int i = 0; i < convertedKeys.size(); i += MAX_GET_SIZE) {
			List<ByteBuffer> sublist = convertedKeys.subList(i, Math.min(i + MAX_GET_SIZE, convertedKeys.size()));
			statements.add(new CassandraBatchGetStatement(this, sublist, reporter));
		}

		// Each statement covers up to 1000 keys, so the limit of 20 in flight bounds a batch to
		// about 20000 outstanding keys.
		executeRetryableStatements(statements, MAX_BIG_ASYNC_OPERATIONS_IN_FLIGHT);
	}

	/**
	 * Executes the given async statements in parallel, while waiting for the
	 * return of earlier statements before executing new statements, if too much
	 * are in flight.
	 * 
	 * This provides a good upper bound on the von traffic for larger batches
	 *
	 * @throws StorageException
	 *             If there is a problem communicating with the underlying
	 *             store.
	 */
	private static void executeRetryableStatements(Deque<CassandraRetryableStatementBase> statements,
			int maxOperationsInFlight) throws StorageException {

		// Statements start in list order. Once maxOperationsInFlight are pending, the oldest is
		// completed before the next starts, so at most that many run at once.
		Deque<CassandraRetryableStatementBase> pendingStatements = new LinkedList<>();
		while (!statements.isEmpty()) {
			// Completion is first-in first-out, not whichever finishes first: with a limit of 20
			// and 50 statements, statements 21 to 50 each wait for the oldest pending one.
			while (pendingStatements.size() >= maxOperationsInFlight) {
				pendingStatements.remove().completeStatement(pendingStatements);
			}
			pendingStatements.add(statements.remove().executeAsync());
		}

		// Complete all remaining operations
		while (!pendingStatements.isEmpty()) {
			// If completeStatement throws, the loop ends and the remaining pending statements are
			// not awaited here.
			pendingStatements.remove().completeStatement(pendingStatements);
		}
	}

	@Override
	public void doPut(final byte[] key, final byte[] value) throws StorageException {
		// One put yields two statements, one for the value table and one for the key table, and
		// both run in parallel without ordering between them.
		Deque<CassandraRetryableStatementBase> statements = new LinkedList<>();
		appendInsertStatements(key, value, getPreparedKeyInsertStatement(), getPreparedValueInsertStatement(),
				statements);
		executeRetryableStatements(statements, MAX_SMALL_ASYNC_OPERATIONS_IN_FLIGHT);
	}

	@Override
	protected void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException {

		// Looked up once before the loop instead of once per pair.
		PreparedStatement keyInsertStatement = getPreparedKeyInsertStatement();
		PreparedStatement valueInsertStatement = getPreparedValueInsertStatement();

		Deque<CassandraRetryableStatementBase> statements = new LinkedList<>();
		for (int i = 0; i < keysValues.size(); ++i) {
			appendInsertStatements(keysValues.getFirst(i), keysValues.getSecond(i), keyInsertStatement,
					valueInsertStatement, statements);
		}

		// Each pair adds two statements, so 100 pairs make 200 statements, exactly the small
		// in-flight limit.
		executeRetryableStatements(statements, MAX_SMALL_ASYNC_OPERATIONS_IN_FLIGHT);
	}

	/** Appends the actual insert statements for the given key/value pair. */
	private void appendInsertStatements(final byte[] key, final byte[] value, PreparedStatement preparedKeyInsertStatement,
			PreparedStatement preparedValueInsertStatement, Deque<CassandraRetryableStatementBase> statements) {
		// The value row is queued before the key row; this fixes only the start order, not which
		// write completes first.
		statements.add(new CassandraRetryableStatementBase(this, false) {

			@Override
			protected String getAdditionalInfo() {
				return "Insertion into value table for table " + spareTableName + " and store " + storeName;
			}

			@Override
			protected Statement createStatement() {
				// ByteBuffer.wrap does not copy, so the key and value arrays must stay unchanged
				// until the statement has completed.
				return preparedValueInsertStatement.bind(storeName, ByteBuffer.wrap(key), ByteBuffer.wrap(value));
			}
		});

		statements.add(new CassandraRetryableStatementBase(this, false) {

			@Override
			protected String getAdditionalInfo() {
				return "Insertion into key table for table " + spareTableName + " and store " + storeName;
			}

			@Override
			protected Statement createStatement() {
				return preparedKeyInsertStatement.bind(storeName, ByteBuffer.wrap(key));
			}
		});
	}

	/** Returns a prepared value insert statement. */
	private PreparedStatement getPreparedValueInsertStatement() throws StorageException {
		// The column order must match the bind order store, key, value used in
		// appendInsertStatements.
		String query = "INSERT INTO " + CassandraTableLayout.makeValueTableName(spareTableName) + " ("
				+ CassandraTableLayout.STORE_COLUMN + ", " + CassandraTableLayout.KEY_COLUMN + ", "
				+ CassandraTableLayout.VALUE_COLUMN + ") VALUES (?, ?, ?);";
		return getPreparedStatement(query);
	}

	/** Returns a prepared key insert statement. */
	private PreparedStatement getPreparedKeyInsertStatement() throws StorageException {
		String query = "INSERT INTO " + CassandraTableLayout.makeKeyTableName(spareTableName) + " ("
				+ CassandraTableLayout.STORE_COLUMN + ", " + CassandraTableLayout.KEY_COLUMN + ") VALUES (?, ?);";
		return getPreparedStatement(query);
	}

	@Override
	public void doRemove(byte[] key) throws StorageException {
		// Both remove statements share this single-element key list.
		List<ByteBuffer> wrappedKey = Collections.singletonList(ByteBuffer.wrap(key));
		CassandraBatchRemoveStatement valueTableStatement = new CassandraBatchRemoveStatement(this,
				CassandraTableLayout.makeValueTableName(spareTableName), wrappedKey);
		CassandraBatchRemoveStatement keyTableStatement = new CassandraBatchRemoveStatement(this,
				CassandraTableLayout.makeKeyTableName(spareTableName), wrappedKey);
		// A mutable LinkedList is required because executeRetryableStatements removes from the
		// deque. The value row and the key row are removed in parallel.
		executeRetryableStatements(
				new LinkedList<>(Arrays.asList(valueTableStatement, keyTableStatement)),
				MAX_SMALL_ASYNC_OPERATIONS_IN_FLIGHT);
	}

	@Override
	protected void doBatchRemove(List<byte[]> keys) throws StorageException {
		Deque<CassandraRetryableStatementBase> statements = new LinkedList<>();

		// Get the elements as Cassandra internal ByteBuffer
		List<ByteBuffer> convertedKeys = CollectionUtils.map(keys, ByteBuffer::wrap);

		// Each chunk of up to MAX_DELETE_SIZE keys is removed from both tables: 12000 keys give
		// chunks of 5000, 5000 and 2000, so six statements.
		for (int i = 0; i < convertedKeys.size(); i += MAX_DELETE_SIZE) {
			List<ByteBuffer> keysChunk = convertedKeys.subList(i, Math.min(i + MAX_DELETE_SIZE, convertedKeys.size()));

			statements.add(new CassandraBatchRemoveStatement(this,
					CassandraTableLayout.makeValueTableName(spareTableName), keysChunk));
			statements.add(new CassandraBatchRemoveStatement(this,
					CassandraTableLayout.makeKeyTableName(spareTableName), keysChunk));
		}

		executeRetryableStatements(statements, MAX_BIG_ASYNC_OPERATIONS_IN_FLIGHT);
	}

	/**
	 * Converts DriverException into StorageException and throws it.
	 */
	static void handleDriverException(DriverException e) throws StorageException {
		rethrowWrappedDriverException(e, null);
	}

	/**
	 * Converts given Cassandra driver's {@link DriverException} to a
	 * {@link StorageException} and throws the latter instead.
	 */
	static void rethrowWrappedDriverException(DriverException e, Supplier<String> additionalInfoSupplier)
			throws StorageException {

		// We distinguish the exception types mostly to allow retrying in case
		// of TimeoutException where the underlying Cassandra driver has retry
		// policies.

		// CHECKSTYLE:OFF
		if (e instanceof WriteTimeoutException || e instanceof OperationTimedOutException
				|| e instanceof BusyConnectionException || e instanceof ReadTimeoutException
				|| e instanceof OverloadedException || e instanceof UnavailableException) {
			// These overload, unavailability and timeout conditions surface as TimeoutException,
			// the type that handleTimeout receives.
			throw new TimeoutException(e);
		} else if (e instanceof NoHostAvailableException
				&& !isFatalNoHostAvailableException((NoHostAvailableException) e)) {
			// NoHostAvailableException needs special consideration as fatal errors
			// need to be converted to StorageException
			// e.g. when the store tries to access a non existing column/column family
			throw new TimeoutException(e);
		}

		// CHECKSTYLE:ON

		// A fatal exception:
		String message = e.getMessage();
		// The supplier is evaluated only on this fatal path and may be null, as it is when called
		// from handleDriverException.
		if (additionalInfoSupplier != null) {
			message += " (Context: " + additionalInfoSupplier.get() + ")";
		}
		// Every path ends in a throw, so callers can treat this method as never returning
		// normally.
		throw new StorageException(message, e);
	}

	@Override
	protected void handleTimeout(TimeoutException e) throws StorageException {
		super.handleTimeout(e);

	}

	/**
	 * Returns true if at least one of the errors of this
	 * {@link NoHostAvailableException} was not a timeout e.g. it is due to
	 * configuration errors like a missing column family.
	 */
	private static boolean isFatalNoHostAvailableException(NoHostAvailableException e) {
		// The map holds one error per host tried. A single "unconfigured table" error makes the
		// whole exception fatal; an empty map counts as not fatal.
		for (Throwable cause : e.getErrors().values()) {
			if (cause.getMessage().contains("unconfigured table")) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void doRemoveByPrefix(byte[] prefix) throws StorageException {
		// All matching keys are collected before any deletion, so memory grows with the number of
		// matches, and the deletions do not run during the scan.
		List<byte[]> keys = new ArrayList<byte[]>();
		doOrderedScanKeys(prefix, generateEndKey(prefix), new KeyCollectingCallback(keys));
		doBatchRemove(keys);
	}

	@Override
	protected void doOrderedScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		// Do NOT scan for values directly but collect keys and then perform a
		// batch get. This avoids timeouts on large result sets.
		List<byte[]> keys = new ArrayList<byte[]>();
		doOrderedScanKeys(beginKey, endKey, new KeyCollectingCallback(keys));
		// Values are reported in batch-fetch order, so callbacks here are not guaranteed to be
		// sorted by key even though the scan returned keys sorted.
		batchFetchValues(keys, (key, value) -> callback.callback(toArray(key), value));
	}

	@Override
	protected void doOrderedScanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback)
			throws StorageException {
		try {
			BoundStatement selectQuery = createOrderedSelectKeysStatement(beginKey, endKey);
			ResultSet result = session.execute(selectQuery);

			// The driver fetches further pages while iterating, so a large key range is not loaded
			// as one response. Only keys are read, so the value passed on is always null.
			for (Row row : result) {
				callback.callback(toArray(row.getBytes(CassandraTableLayout.KEY_COLUMN)), null);
			}
		} catch (DriverException e) {
			handleDriverException(e);
		}
	}

	/**
	 * Create ordered scan statement. This function relies on the fact that the
	 * key table is ordered by key.
	 */
	private BoundStatement createOrderedSelectKeysStatement(byte[] beginKey, byte[] endKey) throws StorageException {
		// Begin is inclusive and end exclusive in every bounded form. Each of the four shapes is a
		// distinct query string and therefore a separately cached prepared statement.
		StringBuilder selectStart = new StringBuilder().append("SELECT ")
				.append(CassandraTableLayout.KEY_COLUMN).append(" FROM ")
				.append(CassandraTableLayout.makeKeyTableName(spareTableName))
				.append(" WHERE ").append(CassandraTableLayout.STORE_COLUMN).append("=?");
		// Ordering is possible only because key is the clustering column of the key table; in the
		// value table the key is part of the partition key.
		String orderingSuffix = " ORDER BY key ASC;";

		BoundStatement selectQuery;
		if (beginKey == null && endKey != null) {
			// one-sided, ignoring lower boundary
			selectQuery = getPreparedStatement(selectStart.toString() + " AND " + CassandraTableLayout.KEY_COLUMN + " < ?" + orderingSuffix)
					.bind(storeName, ByteBuffer.wrap(endKey));
		} else if (endKey == null && beginKey != null) {
			// one-sided, ignoring upper boundary
			selectQuery = getPreparedStatement(selectStart + " AND " + CassandraTableLayout.KEY_COLUMN + " >= ?" + orderingSuffix)
					.bind(storeName, ByteBuffer.wrap(beginKey));
		} else if (beginKey != null && endKey != null) {
			// fully bounded
			selectQuery = getPreparedStatement(selectStart + "AND " + CassandraTableLayout.KEY_COLUMN + " >= ? AND " + CassandraTableLayout.KEY_COLUMN + " < ?" + orderingSuffix)
					.bind(storeName, ByteBuffer.wrap(beginKey), ByteBuffer.wrap(endKey));
		} else {
			// unbounded
			selectQuery = getPreparedStatement(selectStart + orderingSuffix).bind(storeName);
		}
		return selectQuery;
	}

	@Override
	public Lock obtainLock(String suffix) {
		// The lock name is scoped by spare table and store, for example ts_00001/s/suffix, so
		// equal suffixes in different stores do not collide.
		return lockProvider.obtainLock(spareTableName + "/" + storeName + "/" + suffix);
	}

}
