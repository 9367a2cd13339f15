package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class storing the data about a container inside a traversable element tree
 */
public class ContainerInfo implements Serializable {

	/** Prefix for the hash that is defined for containers. */
	public static final String CONTAINER_HASH_PREFIX = "container:";

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Uniform path of this container */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/**
	 * Indicator for the deepest relative path where this container is either this
	 * container itself or a child with more than one entry
	 */
	@JsonProperty("deepestRelativePathWithMoreThanOneChild")
	private String deepestRelativePathWithMoreThanOneChild;

	/**
	 * Map from children (that are either file-like elements or containers) to their
	 * respective hash functions or container paths
	 */
	@JsonProperty("children")
	private final Map<String, String> children = new HashMap<>();

	/**
	 * Constructor for storing all container data
	 * 
	 * @param uniformPath
	 *            of the container
	 */
	public ContainerInfo(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/**
	 * Returns all children of this container, consisting of either files or
	 * containers
	 * 
	 */
	public Set<String> getChildren() {
		// This is the live key set of the map, so removing from it removes children.
		return children.keySet();
	}

	/**
	 * Returns all children of this container that are not containers
	 */
	public Set<String> getNonContainerChildren() {
		// A new set is built on each call, so changes to it do not reach this container.
		return children.keySet().stream().filter(child -> !childIsAContainer(child))
				.collect(Collectors.toSet());
	}

	/** Provides the hash value of a specific child in the container info */
	public String getHash(String uniformPath) {
		// This returns null for an unknown child. For a container child the value is the prefixed
		// path, not a content hash.
		return children.get(uniformPath);
	}

	/**
	 * Provides whether a specific child of this container is itself a container or
	 * a filelike element
	 * 
	 * @param childName
	 *            of the element, uniform path relative to this container
	 */
	public boolean childIsAContainer(String childName) {
		// A child counts as a container exactly when its stored value starts with
		// CONTAINER_HASH_PREFIX. An unknown child name throws a NullPointerException because get
		// returns null.
		return children.get(childName).startsWith(CONTAINER_HASH_PREFIX);
	}

	/** Returns the uniform path of this container */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Inserts or updates a hash value for a filelike element that is a child of
	 * this container
	 * 
	 * @param uniformPath
	 *            relative to this one (as all paths in a ContainerInfo) of the
	 *            filelike child element
	 * @param hash
	 *            value of the element's content
	 */
	public void insertOrUpdateChildElementWithHash(String uniformPath, String hash) {
		// This overwrites any earlier value, so a child that was a container becomes a file-like
		// element.
		children.put(uniformPath, hash);
	}

	/**
	 * Inserts or sets a relative uniform path to a child in this container. This is
	 * done so the container can fetch the hash value of the deepest container child
	 * with more than one child as former path.
	 * 
	 * @param uniformPath
	 *            of the container, relative to this container's uniform path
	 * @param deepestRelativePathWithMoreThanOneChild
	 *            uniform path of the deepest relative path of the child container
	 *            with more than one child - either the child container or the
	 *            child of it, etc. Relative to this container
	 */
	public void insertOrUpdateChildContainer(String uniformPath,
			String deepestRelativePathWithMoreThanOneChild) {
		// For example, ("sub", "sub/a") stores "container:sub/a".
		children.put(uniformPath, CONTAINER_HASH_PREFIX + deepestRelativePathWithMoreThanOneChild);
	}

	/**
	 * Deletes a child, is used when a container does not have a corresponding
	 * directory anymore
	 * 
	 * @param uniformPath
	 *            of the child that should be deleted
	 */
	public void deleteChild(String uniformPath) {
		// Removing an unknown child does nothing.
		children.remove(uniformPath);
	}

	/** Returns the deepest relative path with more than one child in this container */
	public String getDeepestRelativePathWithMoreThanOneChild() {
		// This is null until it has been set.
		return deepestRelativePathWithMoreThanOneChild;
	}

	/** Sets the deepest relative path with more than one child in this container */
	public void setDeepestRelativePathWithMoreThanOneChild(
			String deepestRelativePathWithMoreThanOneChild) {
		this.deepestRelativePathWithMoreThanOneChild = deepestRelativePathWithMoreThanOneChild;
	}

	/** Method to calculate the MD5 hash of File content */
	public static String calculateContentDigest(String content) {
		// Line breaks are normalized first, so "a\r\nb" and "a\nb" get the same digest.
		String replacedContent = StringUtils.replaceLineBreaks(content, "\n");
		return Digester.createMD5Digest(StringUtils.stringToBytes(replacedContent));
	}

	/** Returns whether the container is empty */
	public boolean isEmpty() {
		return children.isEmpty();
	}

	/** Returns how many children the container has */
	public int size() {
		return children.size();
	}
}
