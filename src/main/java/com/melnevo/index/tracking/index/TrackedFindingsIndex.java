/*
 * Stores, for each uniform path key, the list of TrackedFindings in a compressed, branched index.
 * The base class handles keys and storage. The two overrides turn a whole list into bytes and back
 * through FindingSerializationUtils, so the findings of one path are read and written together as
 * a single value.
 */
package com.melnevo.index.tracking.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maintains a list of {@link TrackedFinding}s for every path.
 */
@Index(name = TrackedFindingsIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TrackedFindingsIndex extends ValueIndexBase<ArrayList<TrackedFinding>>
		implements IProjectIndex, IUniformPathKeyIndex<ArrayList<TrackedFinding>> {

	/** The index name. */
	public static final String INDEX_NAME = "tracked-findings";

	/** Constructor */
	public TrackedFindingsIndex(IStore store) {
		// Storage access is done by the base class through this store.
		super(store);
	}

	/** Convert ArrayList<TrackedFinding> to byte[] */
	@Override
	protected byte[] valueToByteArray(ArrayList<TrackedFinding> value) throws StorageException {
		try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			 DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream)) {
			// The whole list is written into one byte array, and the data stream is flushed before
			// the bytes are taken.
			FindingSerializationUtils.serializeFindingsList(value, dataOutputStream);
			dataOutputStream.flush();
			return byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			// I/O failures are wrapped as StorageException, the only checked type the base class
			// expects.
			throw new StorageException(e);
		}
	}

	/** Convert byte[] to ArrayList<TrackedFinding> */
	@Override
	protected ArrayList<TrackedFinding> byteArrayToValue(byte[] data) throws StorageException {
		try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data))) {
			// Must read the same list layout that serializeFindingsList wrote, or the findings
			// come back wrong.
			return FindingSerializationUtils.deserializeFindingsList(stream);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}
