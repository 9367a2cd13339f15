package com.melnevo.index.check;

import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Base index for the Check API to support checks which require the
 * {@link IGlobalExtractionPhase} to work. We use binary serialization/
 * deserialization of properties supplied by the phase data type.
 */
public abstract class CheckResultIndexBase extends IndexBase {
	/** The separator between the phase and value parts in a key. */
	private static final String KEY_SEPARATOR = "#";

	/** Caches of classes and values used to avoid repeated work */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, IGlobalExtractionPhase<?, ?>> phasesCache = new HashMap<Class<? extends IGlobalExtractionPhase<?, ?>>, IGlobalExtractionPhase<?, ?>>();
	private final TwoDimHashMap<Class<? extends IGlobalExtractionPhase<?, ?>>, String, List<RawExtractedValue<?>>> cachedValues = new TwoDimHashMap<Class<? extends IGlobalExtractionPhase<?, ?>>, String, List<RawExtractedValue<?>>>();

	protected CheckResultIndexBase(IStore store) {
		super(store);
	}

	/** Create the key for the index. Contains the check phase name and the file location. */
	protected static String makeKey(String phaseName, String uniformPathOrValue) {
		// Example: phase "MyPhase" and path "src/a.c" give "MyPhase#src/a.c".
		return phaseName + KEY_SEPARATOR + uniformPathOrValue;
	}

	/** Split the input keys into the check phase name and the file location. */
	public static ListMap<String, String> splitKeys(List<String> keys) {
		ListMap<String, String> phaseToUniformPaths = new ListMap<>();
		for (String key : keys) {
			// The limit of 2 splits only at the first separator, so "MyPhase#src/a#b.c" gives
			// "MyPhase" and "src/a#b.c". Every key must contain the separator, because the second
			// part is always read.
			String[] phaseAndPath = key.split(KEY_SEPARATOR, 2);
			phaseToUniformPaths.add(phaseAndPath[0], phaseAndPath[1]);
		}
		return phaseToUniformPaths;
	}

	/** Convert the given list of extracted values into a byte array to be saved in the index. */
	protected static <T> byte[] serializeValueList(List<T> values, Function<T, String> firstPartAccessor,
			Function<T, Serializable> secondPartAccessor) throws StorageException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			try (DataOutputStream dos = new DataOutputStream(baos)) {
				// The layout is the value count, then for each value the modified UTF-8 string,
				// the length of the serialized additional information, and those bytes. One value
				// "ab" with 10 bytes of information takes 4 + 2 + 2 + 4 + 10 = 22 bytes. An empty
				// list takes 4.
				dos.writeInt(values.size());
				for (T value : values) {
					dos.writeUTF(firstPartAccessor.apply(value));

					byte[] additionalInformation = StorageUtils.serialize(secondPartAccessor.apply(value));
					dos.writeInt(additionalInformation.length);
					dos.write(additionalInformation);
				}
				// Flush before copying the buffer so every written byte is included.
				dos.flush();
				return baos.toByteArray();
			}
		} catch (IOException e) {
			throw new AssertionError("Can not happen as we work in memory!", e);
		}
	}

	/** Convert the byte array from the index into a list of extracted values. */
	protected List<RawExtractedValue<?>> deserializeValueList(byte[] data, String pathOrValue)
			throws StorageException {
		List<RawExtractedValue<?>> result = new ArrayList<RawExtractedValue<?>>();
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(data))) {

			// Fields are read in the same order serializeValueList wrote them, so a change to one
			// layout must be mirrored in the other.
			int count = din.readInt();

			for (int i = 0; i < count; ++i) {
				String value = din.readUTF();

				int additionalInformationLength = din.readInt();
				byte[] additionalInformation = new byte[additionalInformationLength];
				int actualInformationLength = din.read(additionalInformation);
				// If the stored length does not match the bytes read, the assertion fails instead
				// of deserializing truncated data.
				CCSMAssert.isTrue(actualInformationLength == additionalInformationLength,
						"Unable to deserialize the additional data in " + pathOrValue + ", because the length differs ("
								+ additionalInformationLength + " vs. " + actualInformationLength + ").");

				// Every value of an entry gets the path or value the entry was stored under.
				result.add(createRawExtractedValue(pathOrValue, value,
						StorageUtils.deserialize(additionalInformation)));
			}
		} catch (IOException e) {
			throw new AssertionError("Can not happen as we work in memory!", e);
		}
		return result;
	}

	/** Create an instance of the {@link RawExtractedValue} helper class. */
	protected abstract <D extends Serializable> RawExtractedValue<D> createRawExtractedValue(String pathOrValue,
			String firstString, D additionalInformation);

	/**
	 * Returns a cached instance of the given phase class, creating it on first
	 * use.
	 */
	private IGlobalExtractionPhase<?, ?> getPhaseFromClass(
			Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass) throws StorageException {
		// The phase class needs an accessible no-argument constructor. One instance per class is
		// reused for all later conversions.
		if (!phasesCache.containsKey(phaseClass)) {
			try {
				phasesCache.put(phaseClass, phaseClass.newInstance());
			} catch (InstantiationException | IllegalAccessException e) {
				throw new StorageException("Error when creating phase class " + phaseClass + ": " + e.getMessage(),
						e);
			}
		}
		return phasesCache.get(phaseClass);
	}

	/** Get the extracted value from the index, using a cache to avoid repeated queries. */
	@SuppressWarnings("unchecked")
	protected <T extends IExtractedValue<D>, D extends Serializable> List<IExtractedValue<D>> getValuesCachedInternal(
			Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass,
			String pathOrValue) throws StorageException {
		// Missing keys are cached as an empty list too, so each phase and path is read from the
		// store at most once per index object.
		if (!cachedValues.containsKey(phaseClass, pathOrValue)) {
			byte[] data = store
					.getWithString(makeKey(phaseClass.getSimpleName(), pathOrValue));

			List<RawExtractedValue<?>> valueList = Collections.emptyList();
			if (data != null) {
				valueList = deserializeValueList(data, pathOrValue);
			}
			cachedValues.putValue(phaseClass, pathOrValue, valueList);
		}
		// Phase instances are cached as well
		IGlobalExtractionPhase<T, D> phase = (IGlobalExtractionPhase<T, D>) getPhaseFromClass(phaseClass);
		// Raw values are converted by the phase on every call, and only the raw form is cached.
		return CollectionUtils.map(cachedValues.getValue(phaseClass, pathOrValue),
				rawValue -> phase.createValue(rawValue.getUniformPath(), rawValue.getValue(),
						(D) rawValue.getAdditionalInformation()));
	}

	/**
	 * Extracted value as read from the index, before it is converted by its
	 * phase.
	 */
	static class RawExtractedValue<D extends Serializable> {

		/** The uniform path or value the entry was stored for. */
		private final String uniformPath;

		/** The extracted value. */
		private final String value;

		/** Additional information for the value. */
		private final D additionalInformation;

		/** Constructor. */
		public RawExtractedValue(String uniformPath, String value, D additionalInformation) {
			this.uniformPath = uniformPath;
			this.value = value;
			this.additionalInformation = additionalInformation;
		}

		/**
		 * The uniform path or value the entry was stored for.
		 */
		public String getUniformPath() {
			return uniformPath;
		}

		/**
		 * The extracted value.
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Additional information for the value.
		 */
		public D getAdditionalInformation() {
			return additionalInformation;
		}

	}
}
