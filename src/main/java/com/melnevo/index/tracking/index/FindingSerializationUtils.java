package com.melnevo.index.tracking.index;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Writes {@link TrackedFinding}s to data streams and reads them back, for the indexes of the finding tracking. Each
 * finding is stored as its length followed by its serialized form.
 */
public final class FindingSerializationUtils {

	/** Not instantiable. */
	private FindingSerializationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Writes the list of findings (its size, then each finding) to the stream. */
	public static void serializeFindingsList(List<TrackedFinding> findings, DataOutputStream out) throws IOException {
		out.writeInt(findings.size());
		for (TrackedFinding finding : findings) {
			serializeTrackedFinding(finding, out);
		}
	}

	/** Reads a list of findings written by {@link #serializeFindingsList(List, DataOutputStream)}. */
	public static ArrayList<TrackedFinding> deserializeFindingsList(DataInputStream in) throws IOException {
		int size = in.readInt();
		ArrayList<TrackedFinding> findings = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			findings.add(deserializeTrackedFinding(in));
		}
		return findings;
	}

	/** Writes a single finding to the stream. */
	public static void serializeTrackedFinding(TrackedFinding finding, DataOutputStream out) throws IOException {
		byte[] data = SerializationUtils.serializeToByteArray(finding);
		out.writeInt(data.length);
		out.write(data);
	}

	/** Reads a single finding written by {@link #serializeTrackedFinding(TrackedFinding, DataOutputStream)}. */
	public static TrackedFinding deserializeTrackedFinding(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		try {
			return (TrackedFinding) SerializationUtils.deserializeFromByteArray(data);
		} catch (ClassNotFoundException e) {
			throw new IOException("Stored finding of unknown class", e);
		}
	}
}
