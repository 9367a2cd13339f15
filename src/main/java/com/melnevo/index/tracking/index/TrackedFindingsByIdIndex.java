/*
 * Stores each TrackedFinding under its own ID in a compressed, branched key-value index, so single
 * findings can be fetched by ID. Writes gather findings into key/value pairs and hand them to the
 * base class in one call. The base class then uses valueToByteArray and byteArrayToValue to turn
 * findings into bytes and back through FindingSerializationUtils. updateDeathCommits reads the
 * stored copies and puts their death commits onto findings held in memory.
 */
package com.melnevo.index.tracking.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index to hold a mapping from the tracking-algorithm ID of a tracked finding to the {@link TrackedFinding}.
 */
@Index(name = TrackedFindingsByIdIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TrackedFindingsByIdIndex extends ValueIndexBase<TrackedFinding> implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "tracked-findings-by-id";

	/** Constructor */
	public TrackedFindingsByIdIndex(IStore store) {
		// All reads and writes go through the base class using this store.
		super(store);
	}

	/**
	 * Inserts or updates all the given {@link TrackedFinding}s to this index.
	 */
	public void insertOrUpdateFindings(Collection<TrackedFinding> findings) throws StorageException {
		// The key is the finding's ID, so two findings with the same ID are both added under one
		// key.
		PairList<String, TrackedFinding> keysValues = new PairList<>();
		for (TrackedFinding finding : findings) {
			keysValues.add(finding.getId(), finding);
		}
		// All pairs are written in a single setValues call rather than one call per finding.
		setValues(keysValues);
	}

	/** Convert TrackedFinding to byte[] */
	@Override
	protected byte[] valueToByteArray(TrackedFinding value) throws StorageException {
		// Both streams are closed by try-with-resources once the bytes have been taken.
		try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			 DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream)) {
			FindingSerializationUtils.serializeTrackedFinding(value, dataOutputStream);
			// Flushing first makes sure every byte written through the data stream is in the byte
			// array before toByteArray reads it.
			dataOutputStream.flush();
			return byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			// I/O failures are wrapped, so callers only have to handle StorageException.
			throw new StorageException(e);
		}
	}

	/** Convert byte[] to TrackedFinding */
	@Override
	protected TrackedFinding byteArrayToValue(byte[] data) throws StorageException {
		try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data))) {
			// Reading must follow exactly the layout that serializeTrackedFinding wrote.
			return FindingSerializationUtils.deserializeTrackedFinding(stream);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Retrieves and reapplies death commit info for all {@link TrackedFinding}s from the index */
	public void updateDeathCommits(Collection<TrackedFinding> trackedFindings) throws StorageException {
		// A null or empty collection returns at once without touching the store.
		if (CollectionUtils.isNullOrEmpty(trackedFindings)) {
			return;
		}

		// Takes the IDs of the non-null findings, with duplicates removed, so each ID is looked up
		// only once.
		List<String> findingIds = trackedFindings.stream()
				.filter(Objects::nonNull)
				.map(TrackedFinding::getId)
				.distinct()
				.collect(Collectors.toList());

		Map<String, CommitDescriptor> deathCommitsByFindingId = new HashMap<>();
		// Null entries from getValues are skipped, and so are stored findings that have no death
		// commit.
		for (TrackedFinding finding : getValues(findingIds)) {
			if (finding == null) {
				continue;
			}

			CommitDescriptor deathCommit = finding.getDeathCommit();
			if (deathCommit == null) {
				continue;
			}

			deathCommitsByFindingId.put(finding.getId(), deathCommit);

		}

		// Every non-null finding is overwritten. For example, if A's stored copy has death commit
		// C and B has none stored, A gets C and B gets null, which clears any death commit B had
		// in memory.
		trackedFindings.stream()
				.filter(Objects::nonNull)
				.forEach(finding -> {
					finding.setDeathCommit(deathCommitsByFindingId.get(finding.getId()));
				});
	}

}
