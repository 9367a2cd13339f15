package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * The {@link MethodInfo}s of the methods of one file, by their regions (ordered by region). This is the value stored
 * per uniform path in the {@link MethodInfoIndex}.
 */
public class MethodInfoContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The method infos by region. */
	private final TreeMap<OffsetBasedRegion, MethodInfo> methodInfos = new TreeMap<>(new RegionComparator());

	/** Constructor. */
	public MethodInfoContainer(Map<OffsetBasedRegion, MethodInfo> methodInfos) {
		this.methodInfos.putAll(methodInfos);
	}

	/** Returns the method info of the method with the given region, or {@code null}. */
	public MethodInfo getMethodInfo(OffsetBasedRegion region) {
		return methodInfos.get(region);
	}

	/** Removes the method info of the method with the given region, if present. */
	public void removeMethodInfo(OffsetBasedRegion region) {
		methodInfos.remove(region);
	}

	/** Returns whether the container holds no method info. */
	public boolean isEmpty() {
		return methodInfos.isEmpty();
	}

	/** Returns the entries (region and method info), ordered by region. */
	public Set<Map.Entry<OffsetBasedRegion, MethodInfo>> entrySet() {
		return methodInfos.entrySet();
	}

	/** Returns the regions of the methods, ordered. */
	public Set<OffsetBasedRegion> keySet() {
		return methodInfos.keySet();
	}

	/** Returns all method infos associated with the given uniform path of the file. */
	public List<AssociatedMethodInfo> getAllMethodInfos(String uniformPath) {
		List<AssociatedMethodInfo> result = new ArrayList<>(methodInfos.size());
		for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : methodInfos.entrySet()) {
			result.add(new AssociatedMethodInfo(uniformPath, entry.getKey(), entry.getValue()));
		}
		return result;
	}

	/**
	 * Merges two containers of the same file: the result holds the method infos of both, where those of the second
	 * container replace those of the first one for the same region.
	 */
	public static MethodInfoContainer merge(MethodInfoContainer first, MethodInfoContainer second) {
		MethodInfoContainer result = new MethodInfoContainer(first.methodInfos);
		result.methodInfos.putAll(second.methodInfos);
		return result;
	}

	/** Serializes the given container. */
	public static byte[] serialize(MethodInfoContainer container) throws StorageException {
		return StorageUtils.serialize(container);
	}

	/** Deserializes a container serialized with {@link #serialize(MethodInfoContainer)}. */
	public static MethodInfoContainer deserialize(byte[] bytes) throws StorageException {
		return StorageUtils.deserialize(bytes);
	}

	@Override
	public String toString() {
		return methodInfos.toString();
	}

	/** Orders regions by start, then end (serializable, as it is stored with the map). */
	private static class RegionComparator implements Comparator<OffsetBasedRegion>, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public int compare(OffsetBasedRegion first, OffsetBasedRegion second) {
			return first.compareTo(second);
		}
	}
}
