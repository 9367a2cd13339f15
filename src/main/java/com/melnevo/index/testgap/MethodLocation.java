package com.melnevo.index.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.IntSupplier;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Has enough information to uniquely identify a method location. */
@ExportToJavaScript
public class MethodLocation implements Comparable<MethodLocation>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Uniquely identifies the method in conjunction with {@link #region}. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** Uniquely identifies the method in conjunction with {@link #uniformPath}. */
	@JsonProperty("region")
	private final OffsetBasedRegion region;

	/**
	 * Creates a method location with the given path and region.
	 *
	 * @see #getUniformPath()
	 */
	public MethodLocation(String uniformPath, OffsetBasedRegion region) {
		this.uniformPath = uniformPath;
		this.region = region;
	}

	/** Converts the parameters and calls {@link #MethodLocation(String, OffsetBasedRegion)}. */
	public MethodLocation(UniformPath uniformPath, OffsetBasedRegion region) {
		this(uniformPath.toString(), region);
	}

	/**
	 * Returns the region spanning the entire method in the file specified by
	 * {@link #getUniformPath()}. Uniquely Identifies this {@link MethodLocation}
	 * in conjunction with {@link #getUniformPath()}.
	 */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/**
	 * Returns the uniform path of the file containing this method. Uniquely identifies
	 * this {@link MethodLocation} in conjunction with {@link #getRegion()}.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Ordering is by path first, then region. A null argument sorts before this instance instead
	 * of throwing.
	 */
	@Override
	public int compareTo(MethodLocation o) {
		if (o == null) {
			return 1;
		}
		return ObjectUtils.compareInOrder(new IntSupplier[] { () -> uniformPath.compareTo(o.uniformPath),
				() -> region.compareTo(o.region) });
	}

	@Override
	public int hashCode() {
		// The fields match those used in equals, so equal locations share a hash code and can be
		// used as map keys, as the synchronizer does.
		return Objects.hash(region, uniformPath);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MethodLocation) {
			MethodLocation other = (MethodLocation) obj;
			return Objects.equals(region, other.region)
					&& Objects.equals(uniformPath, other.uniformPath);
		}
		return false;
	}

	@Override
	public String toString() {
		return "MethodLocation [" + uniformPath + ":" + region + "]";
	}

	/** Converts this {@link MethodLocation} into an index key. */
	public String toIndexKey() {
		// This uses the same key format that fromIndexKey parses, so the two calls round-trip.
		return MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region);
	}

	/** Parses a {@link MethodLocation} from an {@link MethodInfoIndex} key. */
	public static MethodLocation fromIndexKey(String key) {
		// Predecessor entries may carry placeholder null keys, so callers must filter them out
		// before calling this.
		CCSMAssert.isNotNull(key,
				"Tried to interpret null as a MethodLocation. This usually happens when you're " +
						"working with predecessors of MethodInfos, which may contain dummy values with null keys " +
						"that need to be handled explicitly");

		Pair<String, OffsetBasedRegion> parsedKey = MethodInfoIndex.getUniformPathAndRegion(key);
		return new MethodLocation(parsedKey.getFirst(), parsedKey.getSecond());
	}
}
