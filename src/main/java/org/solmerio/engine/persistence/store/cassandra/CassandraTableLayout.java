package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.schemabuilder.Create;
import com.datastax.driver.core.schemabuilder.SchemaBuilder;

/**
 * Data about how information is stored in Cassandra.
 * 
 * Each spare table consists of a value table with the columns
 * 
 * <pre>
 * | store | key | value |
 * </pre>
 *
 * and a key table with the columns store and key, ordered by key.
 */
class CassandraTableLayout {

	/** The name of the meta data table. */
	public static final String META_DATA_TABLE_NAME = "sys__melnevo_meta";

	/** The prefix of spare tables. */
	public static final String SPARE_TABLE_NAME_PREFIX = "ts_";

	// Meta data table details

	/** The name of the column in the meta table which contains the spare name. */
	public static final String META_DATA_SPARE_NAME_COLUMN = "name";

	/**
	 * The name of the column in the meta table which contains the original
	 * name.
	 */
	public static final String META_DATA_ORIGINAL_NAME_COLUMN = "original";

	// Spare Tables

	/** The name of the column containing the store name. */
	public static final String STORE_COLUMN = "store";

	/** The name of the column containing the key. */
	public static final String KEY_COLUMN = "key";

	/** The name of the column containing the value. */
	public static final String VALUE_COLUMN = "value";
	
	/** Prefix for value table creation. */
	private static final String VALUE_TABLE_PREFIX = "v";
	
	/** Prefix for key table creation. */
	private static final String KEY_TABLE_PREFIX = "k";

	/**
	 * Creates the {@link #META_DATA_TABLE_NAME} if not existing. It has the
	 * following format:
	 * 
	 * <pre>
	 * | original | name |
	 * </pre>
	 * 
	 * @param writeConsistency
	 *            the consistency to use.
	 */
	public static void createMetaDataTableIfNotExists(Session session, ConsistencyLevel writeConsistency,
			String keyspace) {
		// Original name is the sole partition key, so each original name maps to at most one spare
		// name. ifNotExists lets repeated calls succeed without altering an existing table.
		Statement createTableStatement = SchemaBuilder.createTable(keyspace, META_DATA_TABLE_NAME).ifNotExists()
				.addPartitionKey(META_DATA_ORIGINAL_NAME_COLUMN, DataType.ascii())
				.addColumn(META_DATA_SPARE_NAME_COLUMN, DataType.ascii())
				.setConsistencyLevel(writeConsistency);
		session.execute(protectFromRetries(createTableStatement));
	}

	/**
	 * Makes the value table name.
	 */
	public static String makeValueTableName(String spareTableName) {
		// For spare table ts_00007 this yields vts_00007, and makeKeyTableName yields kts_00007.
		return VALUE_TABLE_PREFIX + spareTableName;
	}

	/**
	 * Makes the key table name.
	 */
	public static String makeKeyTableName(String spareTableName) {
		return KEY_TABLE_PREFIX + spareTableName;
	}

	/**
	 * Make table name for given table number.
	 */
	public static String makeSpareTableName(int tableNumber) {
		// Zero-padded to five digits: 42 becomes ts_00042. Numbers above 99999 widen the name
		// rather than fail.
		return String.format(SPARE_TABLE_NAME_PREFIX + "%05d", tableNumber);
	}

	/** Returns the statement needed to create a spare value table. */
	public static Statement createValueTableCreationStatement(String keyspace, String spareTableName,
			ConsistencyLevel consistency) {
		Statement createTableStatement = SchemaBuilder.createTable(keyspace, makeValueTableName(spareTableName))
				.ifNotExists()
				.addPartitionKey(STORE_COLUMN, DataType.ascii())
				.addPartitionKey(KEY_COLUMN, DataType.blob())
				.addColumn(VALUE_COLUMN, DataType.blob()).setConsistencyLevel(consistency);
		return protectFromRetries(createTableStatement);
	}

	/** Returns the statement needed to create a spare key table. */
	public static Statement createKeyTableCreationStatement(String keyspace, String spareTableName,
			ConsistencyLevel consistency) {
		// Store is the only partition key and key the ascending clustering column, so all keys of
		// one store share a partition sorted by byte order, which ordered scans rely on.
		Statement createTableStatement = SchemaBuilder.createTable(keyspace, makeKeyTableName(spareTableName)).ifNotExists()
				.addPartitionKey(STORE_COLUMN, DataType.ascii()).addClusteringColumn(KEY_COLUMN, DataType.blob()).withOptions()
				.clusteringOrder(KEY_COLUMN, SchemaBuilder.Direction.ASC).setConsistencyLevel(consistency);
		return protectFromRetries(createTableStatement);
	}

	/**
	 * Marks the given statement as non-idempotent so that the driver does not
	 * retry it.
	 */
	static Statement protectFromRetries(Statement createTableStatement) {
		createTableStatement.setIdempotent(false);
		return createTableStatement;
	}
}
