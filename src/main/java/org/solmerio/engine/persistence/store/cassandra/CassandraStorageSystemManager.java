package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.exceptions.DriverException;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.exceptions.ServerError;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.core.schemabuilder.KeyspaceOptions;
import com.datastax.driver.core.schemabuilder.SchemaBuilder;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.TimeoutException;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.capability.RemovalCostCapability;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class manages a single Cassandra repository and provides factory methods
 * for CassandraStorageSystem objects. Each TCA store corresponds to a Cassandra
 * table. Using Cassandra's eventual consistency algorithm, this class tries to
 * ensure that accesses to the Cassandra repository are consistent but not
 * slower than necessary. As many concurrency problems as possible are handled
 * by this class. Functions and classes in the scope of this class, mostly from
 * classes representing a Melnevo store, can assume that the state of the
 * Cassandra repository (well, the part of the repository they access via this
 * class) does not change from under them and failures to execute statements
 * indicate a server-side problem or concurrent access to TCA datastores
 * (through multiple TCA-servers, might be user-mediated) that need the user's
 * attention.
 */
public class CassandraStorageSystemManager implements AutoCloseable, IStorageSystemProvider, IStorageInfoCapability {

	/** Logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of default host for Cassandra connections. */
	public static final String DEFAULT_HOST = "localhost";

	/** Default name of Cassandra key space to use in TCA. */
	public static final String DEFAULT_KEYSPACE_NAME = "melnevo";

	/** Name of lock to use when creating Melnevo tables */
	private static final String KNOWN_STORAGE_SYSTEMS_TABLE_CREATION_LOCK_NAME = "known_storage_systems_lock";

	/** Delay (in milliseconds) between two checks while waiting for a condition. */
	private static final int AFTER_SYSTEM_TABLE_UPDATE_DELAY = 50;

	/** Name of lock to use when creating Cassandra tables */
	private static final String TABLE_CREATION_LOCK_NAME = "cassandra-table-creation-lock";

	/**
	 * Maximum time (in seconds) to wait for schema agreement before attempting a
	 * schema change.
	 */
	private static final int MAX_SCHEMA_AGREEMENT_WAIT_SECONDS = 300;

	/** How often a reattempt is made for an operation failing on a timeout. */
	private static final int MAX_SCHEMA_SETTLE_REPEATS = 6000;

	/** Number of spare tables to create if not configured otherwise. */
	private static final int SPARE_TABLES_TO_CREATE_DEFAULT = 2000;

	/**
	 * Name of the environment variable configuring the number of spare tables to
	 * create.
	 */
	private static final String SPARE_TABLES_TO_CREATE_CONFIGURATION_NAME = "SPARE_TABLES";

	/** Maximum time to wait for connect timeout */
	private final int connectionTimeout = (int) Duration.ofMinutes(2).toMillis();

	/**
	 * Mapping from spare tables contained in Cassandra to their logical table names
	 * in Melnevo. Key is the name of the Melnevo table, value is the name of
	 * the corresponding spare table.
	 */
	private final Map<String, String> melnevoTables = new ConcurrentHashMap<>();

	/** The Cassandra cluster. */
	private Cluster cluster;

	/** The Cassandra session. */
	private Session session;

	/** The Cassandra key space. */
	private final String keyspace;

	/**
	 * Mapping from table keys to prepared statements that are specific to that
	 * table. Table key is the name of the spare table
	 */
	private final Map<String, Map<String, PreparedStatement>> preparedStatements = new HashMap<>();

	/** The lock provider used for locking a key-range/table. */
	private final ILockProvider lockProvider;

	/**
	 * Timestamp generator being used, either simple Cassandra-internal or externally
	 * coordinated one.
	 */
	private final ECassandraTimestampGenerator timestampGenerator;

	/** Read consistency level to use for all queries. */
	private final ConsistencyLevel readConsistency;

	/** Write consistency level to use for all queries. */
	private final ConsistencyLevel writeConsistency;

	/** Number of spare tables to provide */
	private final int spareTablesToCreate;

	/** Constructor. */
	public CassandraStorageSystemManager(String host, String keyspace, String username, String password,
			ILockProvider lockProvider, ECassandraTimestampGenerator timestampGenerator, int replicationFactor,
			ConsistencyLevel readConsistency, ConsistencyLevel writeConsistency)
			throws StorageException {
		// Takes the spare table count from the SPARE_TABLES environment variable, or 2000 if it is
		// unset.
		this(host, keyspace, username, password, lockProvider, timestampGenerator, replicationFactor, readConsistency,
				writeConsistency, getNumberOfSpareTablesToCreate());
	}

	/** Constructor. */
	public CassandraStorageSystemManager(String host, String keyspace, String username, String password,
			ILockProvider lockProvider, ECassandraTimestampGenerator timestampGenerator, int replicationFactor,
			ConsistencyLevel readConsistency, ConsistencyLevel writeConsistency, int spareTablesToCreate)
			throws StorageException {
		this.keyspace = keyspace;
		this.lockProvider = lockProvider;
		this.timestampGenerator = timestampGenerator;
		this.readConsistency = readConsistency;
		this.writeConsistency = writeConsistency;
		this.spareTablesToCreate = spareTablesToCreate;
		// The order matters: the session needs the cluster, and initializeSession creates the
		// keyspace and switches to it before the meta table is read.
		cluster = createCluster(host, username, password);
		session = initializeSession(replicationFactor);
		synchronizeExistingTables();
	}

	/**
	 * Reads and parses the corresponding environment variable if available,
	 * otherwise returns the default value.
	 */
	private static int getNumberOfSpareTablesToCreate() {
		String configuredNumberOfSpareTables = System.getenv(SPARE_TABLES_TO_CREATE_CONFIGURATION_NAME);
		// A value that is not a number makes Integer.valueOf throw NumberFormatException, so
		// construction fails.
		return Optional.ofNullable(configuredNumberOfSpareTables).map(Integer::valueOf)
				.orElse(SPARE_TABLES_TO_CREATE_DEFAULT);
	}

	/**
	 * Ensures that all spare tables exist and are available.
	 * <p>
	 * Cassandra has a bug where the creation of tables in parallel is queued and
	 * blocks waiting for the previous ones to "settle" and we cannot reliable
	 * recognize when a previous table is settled. To work around this, we create
	 * all tables at once and don't wait for multiple rounds of table creation.
	 */
	private void createSpareTablesIfNecessary() throws StorageException {
		int firstNonExistentTableIndex = 0;

		// If the last spare index exists, all tables are assumed present. Otherwise the scan stops
		// at the first missing index from 0, which assumes the tables were created contiguously
		// from index 0.
		if (!existsSpareTable(spareTablesToCreate - 1)) {
			for (; existsSpareTable(firstNonExistentTableIndex); firstNonExistentTableIndex++) {
				// find last spare table
			}

			// Creation statements are sent asynchronously and are not awaited one by one.
			for (int i = firstNonExistentTableIndex; i < spareTablesToCreate; i++) {
				createSpareTables(CassandraTableLayout.makeSpareTableName(i));
			}
		}
		// Waits up to 300 s for the first three spare tables to answer queries. The other tables
		// are not awaited.
		if (!waitForConditionWithTimeout(() -> existsSpareTable(0) &&
				existsSpareTable(1) && existsSpareTable(2))) {
			throw new StorageException("Spare tables could not be created");
		}
	}

	/**
	 * Polls the given condition until it holds or the timeout has passed. Returns
	 * whether the condition was met.
	 */
	private static boolean waitForConditionWithTimeout(Supplier<Boolean> condition) {
		// The deadline is 300 s from now, and the condition is polled every 50 ms, so it is
		// checked at most about 6000 times.
		LocalDateTime timeOut = LocalDateTime.now().plus(
				Duration.ofSeconds(MAX_SCHEMA_AGREEMENT_WAIT_SECONDS));
		while (LocalDateTime.now().isBefore(timeOut)) {
			if (condition.get()) {
				return true;
			}
			ThreadUtils.sleep(AFTER_SYSTEM_TABLE_UPDATE_DELAY);
		}
		return false;
	}

	/**
	 * Check if given spare table exists (key and value table) by querying a single
	 * row from that table.
	 */
	private boolean existsSpareTable(int tableIndex) {
		// A spare table counts as existing only if both its key and value tables answer a LIMIT 1
		// select. Any listed exception, including no reachable host, is read as "missing".
		try {
			session.execute(
					QueryBuilder.select().from(
							CassandraTableLayout.makeKeyTableName(CassandraTableLayout.makeSpareTableName(tableIndex)))
							.limit(1).setConsistencyLevel(readConsistency));
			session.execute(
					QueryBuilder.select()
							.from(CassandraTableLayout.makeValueTableName(CassandraTableLayout.makeSpareTableName(tableIndex)))
							.limit(1).setConsistencyLevel(readConsistency));
			return true;
		} catch (InvalidQueryException | IllegalArgumentException | ServerError | NoHostAvailableException e) {
			return false;
		}
	}

	/**
	 * Links the given Melnevo table to one of the spare tables and updates the
	 * metadata table.
	 */
	private void linkToSpareTable(String tableName) throws StorageException {
		// This lock is shared across servers. The caller checked the link without it, so another
		// server may have linked the table in the meantime.
		Lock lock = lockProvider.obtainLock(TABLE_CREATION_LOCK_NAME);
		lock.lock();

		try {
			// check again to avoid race condition
			if (isLinkedToSpareTable(tableName)) {
				return;
			}

			String spareTable = CassandraTableLayout.makeSpareTableName(getFirstAvailableSpareTableIndex());

			Statement insertStatement = QueryBuilder.insertInto("sys__melnevo_meta")
					.value("original", tableName)
					.value("name", spareTable)
					.setConsistencyLevel(writeConsistency);

			executeStatementWithRetry(insertStatement, () -> "Link Melnevo table " + tableName + " to spare table "
					+ spareTable);

			// The local maps change only after the meta row insert succeeded.
			melnevoTables.put(tableName, spareTable);
			preparedStatements.put(spareTable, new HashMap<>());
		} finally {
			lock.unlock();
		}

	}

	/** Returns the index of the first available spare table. */
	private int getFirstAvailableSpareTableIndex() throws StorageException {
		ResultSet resultSet = session.execute(
				QueryBuilder.select("name").from("sys__melnevo_meta").setConsistencyLevel(readConsistency));
		// An empty meta table means no spare table is linked yet, so index 0 is used.
		if (resultSet.isExhausted()) {
			return 0;
		}

		int highestExistingIndex = -1;

		for (Row resultRow : resultSet) {
			// Assumes spare table names are "ts_" followed by digits, e.g. "ts_17" gives 17. Any
			// other name makes Integer.valueOf throw NumberFormatException.
			Integer tableIndex = Integer
					.valueOf(StringUtils.removeAll(resultRow.getString("name"), "ts_"));
			CCSMAssert.isNotNull(tableIndex, "Could not extract table index");
			highestExistingIndex = Math.max(highestExistingIndex, tableIndex);
		}

		// This is the highest index plus one, not the first gap, e.g. linked ts_0, ts_1 and ts_4
		// give 5.
		int firstAvailableIndex = highestExistingIndex + 1;

		// With the default of 2000, linking fails once ts_1999 is in use.
		if (firstAvailableIndex >= spareTablesToCreate) {
			throw new StorageException("No spare tables available");
		}

		return firstAvailableIndex;

	}

	/**
	 * Checks if Melnevo table with given name is already linked to a spare table.
	 * In this case the spare table is already available.
	 */
	private boolean isLinkedToSpareTable(String tableName) throws StorageException {
		Statement statement = QueryBuilder
				.select("original")
				.from("sys__melnevo_meta")
				.where(QueryBuilder.eq("original", tableName))
				.limit(1)
				.setConsistencyLevel(readConsistency);
		ResultSet resultSet = executeStatementWithRetry(statement, () -> "Fetch linked table name for " + tableName);

		return !resultSet.isExhausted();
	}

	/** Fetch all existing tables from meta data table. */
	private void synchronizeExistingTables() throws StorageException {
		// Uses the same monitor as openStorageSystem, which calls this method while already
		// holding it. Java monitors are reentrant, so that call does not block.
		synchronized (preparedStatements) {

			Lock lock = lockProvider.obtainLock(KNOWN_STORAGE_SYSTEMS_TABLE_CREATION_LOCK_NAME);
			lock.lock();

			try {
				// Because of the extreme infrequency of synchronizing, it should be safe to
				// create this table here without taking away concurrency.
				CassandraTableLayout.createMetaDataTableIfNotExists(session, writeConsistency, keyspace);

				ResultSet resultSet = session
						.execute(QueryBuilder
								.select("original", "name")
								.from("sys__melnevo_meta").setConsistencyLevel(readConsistency));

				// putIfAbsent keeps existing entries, so prepared statements already cached for a
				// known spare table survive a resync.
				for (Row row : resultSet.all()) {
					preparedStatements.putIfAbsent(row.getString("name"),
							new HashMap<>());

					melnevoTables.putIfAbsent(row.getString("original"),
							row.getString("name"));
				}

				// Runs on every synchronization, under the cross-server lock, after the meta table
				// is known to exist.
				createSpareTablesIfNecessary();
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Creates and connects a session to the configured key space, creating the key
	 * space if necessary.
	 */
	private Session initializeSession(int replicationFactor) {
		Session query = cluster.connect();

		createKeyspace(query, keyspace, replicationFactor);

		return query;
	}

	/** Creates a new key space and uses it. */
	private static void createKeyspace(Session session, String name, int replicationFactor) {
		// A replication factor below 1 fails here, before any statement is sent.
		CCSMAssert.isTrue(replicationFactor >= 1, "Replication factor must be at least 1!");

		Map<String, Object> map = new HashMap<>();
		map.put("class", "SimpleStrategy");
		map.put("replication_factor", replicationFactor);

		// IF NOT EXISTS means an existing keyspace keeps its original replication settings.
		KeyspaceOptions statement = SchemaBuilder.createKeyspace(name).ifNotExists().with().replication(map);
		session.execute(statement);
		// Binds the session to the keyspace, so unqualified names such as sys__melnevo_meta
		// resolve inside it.
		session.execute("USE " + name);
	}

	/** Creates the cluster connection for the given host and optional credentials. */
	private Cluster createCluster(String address, String username, String password) {
		SocketOptions socketOptions = new SocketOptions();
		// Two minutes, i.e. 120000 ms, is used for both the connect and the read timeout.
		socketOptions.setConnectTimeoutMillis(connectionTimeout);
		socketOptions.setReadTimeoutMillis(connectionTimeout);

		QueryOptions queryOptions = new QueryOptions();
		// Marks statements idempotent by default, which the driver checks before retrying a
		// statement after some failures.
		queryOptions.setDefaultIdempotence(true);
		queryOptions.setMetadataEnabled(true);

		Cluster.Builder clusterBuilder = Cluster.builder()
				.addContactPoint(address)
				.withSocketOptions(socketOptions)
				.withQueryOptions(queryOptions)
				.withMaxSchemaAgreementWaitSeconds(MAX_SCHEMA_AGREEMENT_WAIT_SECONDS)
				.withTimestampGenerator(timestampGenerator.get());
		// Credentials are used only when both username and password are non-empty. Otherwise the
		// driver connects without authentication.
		if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			clusterBuilder.withCredentials(username, password);
		}

		return clusterBuilder.build();
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// The session is closed before the cluster that owns it.
		session.close();
		cluster.close();
	}

	/** Drops all the data in the keyspace, including the Melnevo meta table. */
	void dropAllData() throws StorageException {
		executeStatementWithRetry(SchemaBuilder.dropKeyspace(keyspace).ifExists(), () -> "Drop all data");
	}

	/** {@inheritDoc} */
	@Override
	public IStorageSystem openStorageSystem(String tableName) throws StorageException {
		synchronized (preparedStatements) {
			// An unknown table is linked under the cross-server lock, then the maps are reloaded
			// from the meta table so links made by other servers are picked up too.
			if (!melnevoTables.containsKey(tableName)) {
				linkToSpareTable(tableName);
				synchronizeExistingTables();
			}

			String spareTableName = melnevoTables.get(tableName);
			CCSMAssert.isNotNull(spareTableName);

			// The returned storage system gets this per-spare-table map itself, so statements it
			// prepares are cached for later systems on the same table.
			Map<String, PreparedStatement> preparedStatementsMap = preparedStatements.get(spareTableName);

			return new CassandraTableStorageSystem(
					spareTableName,
					session,
					preparedStatementsMap,
					lockProvider,
					readConsistency,
					writeConsistency);
		}
	}

	/** Creates key and value tables for a specific spare table. */
	private void createSpareTables(String spareTableName) {
		session.executeAsync(
				CassandraTableLayout.createKeyTableCreationStatement(keyspace, spareTableName, writeConsistency));
		session
				.executeAsync(CassandraTableLayout.createValueTableCreationStatement(keyspace, spareTableName,
						writeConsistency));

	}

	/**
	 * Executes a statement after waiting for schema agreement. In case of a
	 * timeout, the statement is repeated. Because this cannot be done by the
	 * driver, you need to perform these statements without an external lock in
	 * order to avoid a deadlock, i.e., whenever it is possible for such a statement
	 * to timeout, it must run after everyone else.
	 */
	private ResultSet executeStatementWithRetry(Statement statement, Supplier<String> additionalInfo)
			throws StorageException {
		// Allows up to 6001 attempts, i from 0 to 6000 inclusive. Each attempt may first wait up
		// to 300 s for schema agreement.
		for (int i = 0; i <= MAX_SCHEMA_SETTLE_REPEATS; i++) {
			try {
				waitForSchemaAgreement();
				return session.execute(statement);
			} catch (DriverException e) {
				try {
					// Only a TimeoutException is logged and retried. Any other exception leaves
					// this method.
					CassandraStore.rethrowWrappedDriverException(e, additionalInfo);
				} catch (TimeoutException te) {
					LOGGER.error(
							"Had timeout during operation: " + additionalInfo.get() + "; retrying");
				}
			}
		}

		LOGGER.error("No progress made. See previous log messages for details.");
		throw new StorageException(
				"No progress made while waiting for statement to complete: " + additionalInfo.get());
	}

	/** Wait for a a known schema to be established */
	private void waitForSchemaAgreement() throws StorageException {
		if (!waitForConditionWithTimeout(() -> cluster.getMetadata().checkSchemaAgreement())) {
			throw new StorageException("The schema is not in agreement");
		}
	}

	/** Truncates key and value tables of given Melnevo table. */
	@Override
	public void removeStorageSystem(String tableName) throws StorageException {
		// Truncating empties the data but keeps the meta link, so the spare index stays taken and
		// the Melnevo name maps to the same table.
		String spareTableName = melnevoTables.get(tableName);
		List<String> tablesToTruncate = Arrays.asList(
				CassandraTableLayout.makeKeyTableName(spareTableName),
				CassandraTableLayout.makeValueTableName(spareTableName));
		for (String table : tablesToTruncate) {
			// Consistency ALL requires every replica to answer the truncate.
			executeStatementWithRetry(
					QueryBuilder.truncate(table).setConsistencyLevel(ConsistencyLevel.ALL),
					() -> "Truncate of table " + table);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		// Capabilities are matched by exact class identity, so any class not listed here yields an
		// empty Optional.
		if (capability == RemovalCostCapability.class) {
			// removing a single store is expensive, removing the whole storage system is cheap
			return Optional.of((T) new RemovalCostCapability(false, true));
		} else if (capability == IStorageInfoCapability.class) {
			return Optional.of((T) this);
		}
		return Optional.empty();
	}

	@Override
	public String getStorageInfo() {
		return "Cassandra";
	}
}
