package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Session;

import java.util.Map;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageSystemIdManager;

/**
 * Implementation of {@link IStorageSystem} based on Cassandra.
 * 
 * All stores of this storage system share one spare table, which has the
 * columns:
 * 
 * <pre>
 * | store | key | value |
 * </pre>
 */
public class CassandraTableStorageSystem implements IStorageSystem {

	/** The name of the spare table used by the stores. */
	private final String spareTableName;

	/** The Cassandra session. */
	private final Session session;

	/** Provider for prepared statements based on the actual query string. */
	private final Map<String, PreparedStatement> preparedStatementsByOperationMap;

	/** Provides locks for shared access to storage systems. */
	private final ILockProvider lockProvider;

	/** The Cassandra read consistency setting to use. */
	private final ConsistencyLevel readConsistency;

	/** The Cassandra write consistency setting to use. */
	private final ConsistencyLevel writeConsistency;
	
	/** Constructor. */
	public CassandraTableStorageSystem(String spareTableName, Session session,
			Map<String, PreparedStatement> preparedStatements, ILockProvider lockProvider, ConsistencyLevel readConsistency, ConsistencyLevel writeConsistency) {
		// The same prepared-statement map is passed to every store opened here, so it is shared
		// among them.
		this.spareTableName = spareTableName;
		this.session = session;
		this.preparedStatementsByOperationMap = preparedStatements;
		this.lockProvider = lockProvider;
		this.readConsistency = readConsistency;
		this.writeConsistency = writeConsistency;
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) {
		// Each call creates a new store object. Stores opened with the same name see the same
		// rows, because the name is the value of the store column.
		return new CassandraStore(spareTableName, name, session, preparedStatementsByOperationMap, lockProvider, readConsistency, writeConsistency);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String name) throws StorageException {
		// We need to remove all data one sub record at a time!
		openStore(name).removeByPrefix(new byte[0]);
	}

	/** Closes the storage system. */
	@Override
	public void close() {
		// Nothing to be done
	}

	/** {@inheritDoc} */
	@Override
	public int getStorageSystemId() {
		return StorageSystemIdManager.getInstance().getOrCreateId(spareTableName);
	}

}
