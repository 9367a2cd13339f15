package org.solmerio.engine.index.resource.metrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores a value in a dynamic index for each uniform path and a key string.
 * 
 */
@Index(name = "(dynamic)", options = EStorageOption.COMMIT_ISOLATED)
public class MetricTrendIndex extends TrendIndexBase<Object[]> implements
		IProjectIndexWithDynamicName {

	/** Name of the index. */
	public static final String INDEX_NAME = "metric-trend";

	/** Name of the index instance */
	private String indexInstanceName;

	/** Constructor, sets the store. */
	public MetricTrendIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the index instance. */
	public String getName() {
		return indexInstanceName;
	}

	/** Sets the name of the index instance. */
	public void setName(String indexInstanceName) {
		this.indexInstanceName = indexInstanceName;
	}

	/** {@inheritDoc} */
	@Override
	protected Object[] bytesToValue(byte[] value) throws StorageException {
		try (DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(value))) {
			// Must read exactly the format written by valueToBytes.
			return MetricsSerializationUtils.readObjectArray(dis);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToBytes(Object[] value) throws StorageException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			try (DataOutputStream dos = new DataOutputStream(bos)) {
				MetricsSerializationUtils.writeObjectArray(value, dos);
				// Flushed before toByteArray so that no buffered bytes are lost from the result.
				dos.flush();
				return bos.toByteArray();
			}

		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

}
