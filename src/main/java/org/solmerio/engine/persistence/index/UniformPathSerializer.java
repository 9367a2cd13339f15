package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.engine.persistence.store.util.StorageAbbreviationList;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Serializer for serializing keys (that is {@link UniformPath} instances) to byte arrays. It is used as the key
 * serializer of {@link UniformPathToValueIndex} by passing it to
 * {@link UniformPathToValueIndex#of(org.solmerio.engine.persistence.store.IStore, UniformPathSerializer, ISerializer)}.
 * <p>
 * The interface allows to query the supported types of queries. Note that not all queries are supported for all
 * serializers. Thus it is important to check the query support level before using it. Consequently, instances of
 * {@link UniformPathSerializer} usually need to be selected to match a given index.
 *
 * @see UniformPathToValueIndex#getKeySerializer()
 */
public abstract sealed class UniformPathSerializer implements ISerializer<UniformPath, byte[]> {

	/**
	 * Selects the serializer to match the given arguments. If range queries are not required and the store offers
	 * abbreviation, an abbreviating serializer is returned (segment-wise if prefix queries are required, otherwise for
	 * the whole path). In all other cases the default serializer is returned.
	 */
	public static UniformPathSerializer select(IStore store, boolean supportPrefixQueries,
			boolean supportRangeQueries) {
		// The capability is an Optional-like holder; an empty one means the store offers no
		// abbreviation and the default serializer is used.
		var abbreviationCapability = store.getCapability(IAbbreviationStoreCapability.class);
		// Abbreviated bytes do not keep segment order, so any need for range queries forces the
		// default serializer even when abbreviation is available.
		if (!supportRangeQueries && !abbreviationCapability.isEmpty()) {
			var abbreviator = abbreviationCapability.get().abbreviator();
			return supportPrefixQueries ? segmentAbbreviatingSerializer(abbreviator) :
					fullAbbreviatingSerializer(abbreviator);
		}

		// Paths are always terminated here, so a prefix query for "a/b" matches "a/b/c" but never
		// "a/bc".
		return defaultSerializer(false);
	}

	/**
	 * The default serializer writes the path type as first byte, followed by the path segments, each preceded by a
	 * zero separator byte. Unless incomplete paths are supported, a trailing separator is appended. The encoding keeps
	 * the order of the path segments and allows prefix and range queries. It does not use abbreviations.
	 */
	public static UniformPathSerializer defaultSerializer(boolean supportIncompletePaths) {
		return new DefaultUniformPathSerializer(supportIncompletePaths);
	}

	/**
	 * This serializer employs the {@link IStorageAbbreviator} from the {@link IAbbreviationStoreCapability} for each
	 * path segment independently. Its designated use is when only prefix queries are required. If range queries are
	 * needed consider using the {@link #defaultSerializer(boolean)} instead.
	 */
	public static UniformPathSerializer segmentAbbreviatingSerializer(IStorageAbbreviator abbreviator) {
		return new SegmentAbbreviatingUniformPathSerializer(abbreviator);
	}

	/**
	 * This serializer employs the {@link IStorageAbbreviator} from the {@link IAbbreviationStoreCapability}, but fully
	 * abbreviates the whole path at once. It only allows for plain key queries, but no further queries like prefix or
	 * range queries. If prefix queries are needed, consider using
	 * {@link #segmentAbbreviatingSerializer(IStorageAbbreviator)} instead.
	 */
	public static UniformPathSerializer fullAbbreviatingSerializer(IStorageAbbreviator abbreviator) {
		return new FullAbbreviatingUniformPathSerializer(abbreviator);
	}

	/**
	 * This serializer serializes the string representation of the {@link UniformPath}. It does not distinguish code
	 * paths from regular paths (thus it returns false in {@link #distinguishesCodePaths()}). It delegates to
	 * {@link ISerializer#forString()}, e.g. regarding sorting of the elements. The use of this serializer should be
	 * limited to cases where there is no better possible solution.
	 */
	public static UniformPathSerializer stringLikeSerializer() {
		return new StringLikeUniformPathSerializer();
	}

	/**
	 * Returns whether the serializer supports range queries, i.e. whether the byte order of the serialized paths
	 * matches the order of the path segments.
	 *
	 * @see #supportsPrefixQueries()
	 */
	public abstract boolean supportsRangeQueries();

	/** Returns whether prefix queries can be used, see also {@link #supportsRangeQueries()}. */
	public abstract boolean supportsPrefixQueries();

	/**
	 * Returns whether the serialization keeps the type of the {@link UniformPath}, so that code paths are distinguished
	 * from other paths.
	 */
	public boolean distinguishesCodePaths() {
		return true;
	}

	/**
	 * Returns whether serialized paths are not terminated, so that a prefix query for a path also matches paths whose
	 * last segment merely starts with the last segment of the queried path.
	 */
	public abstract boolean matchesIncompletePaths();

	@Override
	public abstract String toString();

	private static byte[] serializeType(UniformPath.EType type) {
		// The type is stored as a single byte holding its ordinal, so reordering the enum
		// constants changes the meaning of every key already in a store.
		return new byte[] { (byte) type.ordinal() };
	}

	private static UniformPath.EType deserializeType(byte[] bytes) {
		// Only the first byte is read; the rest of the array belongs to the path encoding of the
		// concrete serializer.
		return UniformPath.EType.valueOf(bytes[0]);
	}

	/** Serializer separating the path segments by zero bytes, see {@link #defaultSerializer(boolean)}. */
	private static final class DefaultUniformPathSerializer extends UniformPathSerializer {

		/** Separator used for separating path segments in serialized paths. */
		private static final byte[] SEPARATOR = { 0 };

		private final boolean supportIncompletePaths;

		public DefaultUniformPathSerializer(boolean supportIncompletePaths) {
			this.supportIncompletePaths = supportIncompletePaths;
		}

		@Override
		public byte @NonNull [] serialize(@NonNull UniformPath value) {

			// Example: a path of type ordinal 1 with segments "a" and "bc" and no incomplete-path
			// support gives 1, 0, 'a', 0, 'b', 'c', 0.
			var parts = new ArrayList<byte[]>();
			parts.add(serializeType(value.getType()));
			for (String segment : value.getPathSegments()) {
				parts.add(SEPARATOR);
				parts.add(StringUtils.stringToBytes(segment));
			}
			// The trailing separator ends the last segment, so the key of "a/b" is a byte prefix
			// only of paths below "a/b", not of "a/bc".
			if (!supportIncompletePaths) {
				parts.add(SEPARATOR);
			}
			return ByteArrayUtils.concat(parts);
		}

		@Override
		public @NonNull UniformPath deserialize(byte @NonNull [] value) {

			var type = deserializeType(value);

			var segments = new ArrayList<String>();

			// skip the type byte and the first separator
			int offset = 2;
			// The loop assumes segments contain no zero byte, because a zero inside a segment
			// would be taken as a separator and split it.
			while (offset < value.length) {
				int endIndex = ByteArrayUtils.indexOf(SEPARATOR, value, offset);
				// A missing separator is only legal for the last segment of an unterminated path;
				// terminated keys always end with a separator.
				if (endIndex < 0) {
					CCSMAssert.isTrue(supportIncompletePaths, "Did not find separator");
					endIndex = value.length;
				}
				segments.add(StringUtils.bytesToString(value, offset, endIndex - offset));
				// Skips past the separator. With the trailing separator, offset then equals the
				// length and the loop ends without adding an empty segment.
				offset = endIndex + 1;
			}
			return UniformPath.ofSegments(type, segments);
		}

		@Override
		public boolean supportsRangeQueries() {
			return true;
		}

		@Override
		public boolean supportsPrefixQueries() {
			return true;
		}

		@Override
		public boolean matchesIncompletePaths() {
			return supportIncompletePaths;
		}

		@Override
		public String toString() {
			return "DefaultUniformPathSerializer(" + supportIncompletePaths + ")";
		}
	}

	/**
	 * Index serializer employing the {@link IStorageAbbreviator} from the {@link IAbbreviationStoreCapability} for each
	 * single segment. Due to the abbreviation this serializer does not support range queries, however supports prefix
	 * queries. For range queries consider using the {@link #defaultSerializer(boolean)} instead.
	 */
	private static final class SegmentAbbreviatingUniformPathSerializer extends UniformPathSerializer {

		private final IStorageAbbreviator abbreviator;

		/** Constructor for {@link UniformPath} serialization with {@link IStorageAbbreviator} usage */
		private SegmentAbbreviatingUniformPathSerializer(IStorageAbbreviator abbreviator) {
			this.abbreviator = Objects.requireNonNull(abbreviator, "abbreviator");
		}

		@Override
		public byte @NonNull [] serialize(@NonNull UniformPath uniformPath) throws StorageException {
			var parts = new ArrayList<byte[]>(2);
			parts.add(serializeType(uniformPath.getType()));
			// Each segment is abbreviated on its own, so a parent path's bytes are a prefix of its
			// children's bytes, which keeps prefix queries working.
			parts.add(abbreviator.abbreviateAll(uniformPath.getPathSegments()).toByteArray());

			return ByteArrayUtils.concat(parts);
		}

		@Override
		public @NonNull UniformPath deserialize(byte @NonNull [] value) throws StorageException {
			var type = deserializeType(value);
			// Offset 1 skips the type byte written by serializeType.
			var segments = StorageAbbreviationList.readFrom(value, 1);
			return UniformPath.ofSegments(type, abbreviator.unabbreviateAll(segments));
		}

		@Override
		public boolean supportsRangeQueries() {
			return false;
		}

		@Override
		public boolean supportsPrefixQueries() {
			return true;
		}

		@Override
		public boolean matchesIncompletePaths() {
			return false;
		}

		@Override
		public String toString() {
			return "SegmentAbbreviatingUniformPathSerializer";
		}
	}

	/**
	 * Index serializer employing the {@link IStorageAbbreviator} from the {@link IAbbreviationStoreCapability} for whole
	 * paths. Neither range nor prefix queries are supported.
	 */
	private static final class FullAbbreviatingUniformPathSerializer extends UniformPathSerializer {

		private final IStorageAbbreviator abbreviator;

		/** Constructor for {@link UniformPath} serialization with {@link IStorageAbbreviator} usage */
		public FullAbbreviatingUniformPathSerializer(IStorageAbbreviator abbreviator) {
			this.abbreviator = Objects.requireNonNull(abbreviator, "abbreviator");
		}

		@Override
		public byte @NonNull [] serialize(@NonNull UniformPath value) throws StorageException {
			// The whole segment string is abbreviated as one unit, so keys of parent and child
			// paths share no byte prefix.
			return ByteArrayUtils.concat(new byte[][] {
					serializeType(value.getType()),
					abbreviator.abbreviate(value.getPathSegmentsString()).toByteArray()
			});
		}

		@Override
		public @NonNull List<byte[]> serializeAll(Collection<? extends @NonNull UniformPath> values) throws StorageException {
			// Abbreviates all paths in one call instead of one call per path; the result is read
			// by position, matching the iteration order of values.
			var pathSegmentsAbbreviated =
					abbreviator.abbreviateAll(CollectionUtils.map(values, UniformPath::getPathSegmentsString));

			int index = 0;
			var result = new ArrayList<byte[]>(values.size());
			for (UniformPath value : values) {
				// Relies on abbreviateAll returning exactly one abbreviation per input, in input
				// order.
				StorageAbbreviation pathAbbreviated = pathSegmentsAbbreviated.get(index);
				result.add(ByteArrayUtils.concat(new byte[][] {
						serializeType(value.getType()),
						pathAbbreviated.toByteArray()
				}));
				index++;
			}
			return result;
		}

		@Override
		public @NonNull UniformPath deserialize(byte @NonNull [] value) throws StorageException {
			var type = deserializeType(value);
			String pathString = abbreviator.unabbreviate(StorageAbbreviation.readFrom(value, 1));
			return UniformPath.parse(type, pathString);
		}

		@Override
		public @NonNull List<@NonNull UniformPath> deserializeAll(Collection<? extends byte @NonNull []> values)
				throws StorageException {
			// Types and abbreviations are read in two passes so that all paths can be
			// unabbreviated in a single batch call; both lists keep input order for the zip below.
			var types = CollectionUtils.map(values, UniformPathSerializer::deserializeType);
			var abbreviatedPathStrings =
					CollectionUtils.map(values, value -> StorageAbbreviation.readFrom(value, 1));
			var unnabbreviatedPathStrings = abbreviator.unabbreviateAll(abbreviatedPathStrings);

			var result = new ArrayList<@NonNull UniformPath>();
			for (Pair<UniformPath.EType, String> entry : CollectionUtils.zip(types, unnabbreviatedPathStrings)) {
				result.add(UniformPath.parse(entry.getFirst(), entry.getSecond()));
			}
			return result;
		}

		@Override
		public boolean supportsRangeQueries() {
			return false;
		}

		@Override
		public boolean supportsPrefixQueries() {
			return false;
		}

		@Override
		public boolean matchesIncompletePaths() {
			return false;
		}

		@Override
		public String toString() {
			return "FullAbbreviatingUniformPathSerializer";
		}
	}

	/** Implementation of a {@link UniformPathSerializer} which delegates to {@link ISerializer#forString()}. */
	private static final class StringLikeUniformPathSerializer extends UniformPathSerializer {

		private static final ISerializer<String, byte[]> DELEGATE = ISerializer.forString();

		@Override
		public byte @NonNull [] serialize(@NonNull UniformPath value) throws StorageException {
			// The type is not written, so a code path and a regular path with the same string form
			// map to the same key.
			return DELEGATE.serialize(value.toString());
		}

		@Override
		public @NonNull UniformPath deserialize(byte @NonNull [] value) throws StorageException {
			return UniformPath.parse(DELEGATE.deserialize(value));
		}

		@Override
		public boolean supportsRangeQueries() {
			return true;
		}

		@Override
		public boolean supportsPrefixQueries() {
			return true;
		}

		@Override
		public boolean matchesIncompletePaths() {
			// The string form has no terminator, so a prefix query also matches paths whose last
			// segment only starts with the queried one.
			return true;
		}

		@Override
		public boolean distinguishesCodePaths() {
			return false;
		}

		@Override
		public String toString() {
			return "StringLikeUniformPathSerializer";
		}
	}
}
