package com.melnevo.service.metrics.table;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the information for a single path that will appear as an entry in a
 * factor-table.
 */
public class SinglePathDescriptor {

	private String rootPath;
	private String relativePath;
	private EResourceType resourceType;
	private boolean isContentExcluded;

	/** Simple constructor */
	public SinglePathDescriptor(String rootPath, String relativePath, EResourceType resourceType) {
		this.rootPath = rootPath;
		this.relativePath = relativePath;
		this.resourceType = resourceType;
	}

	/** @return The path that is relative to the root path */
	public String getRelativePath() {
		return relativePath;
	}

	/** @return The root path of the table, as chosen by the user. */
	public String getRootPath() {
		return rootPath;
	}

	/** @return The resource type of the path */
	public EResourceType getResourceType() {
		return resourceType;
	}

	public boolean isContentExcluded() {
		return isContentExcluded;
	}

	public void setIsContentExcluded(boolean isContentExcluded) {
		this.isContentExcluded = isContentExcluded;
	}

	/** @return The full uniform path, based on the root path and relative path */
	public String getUniformPath() {
		if (StringUtils.isEmpty(relativePath)) {
			return rootPath;
		}
		if (StringUtils.isEmpty(rootPath)) {
			return relativePath;
		}
		return rootPath + UniformPathUtils.SEPARATOR + relativePath;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		String prefix = "";
		if (isContentExcluded) {
			prefix = "[Excluded] ";
		}
		String root = rootPath;
		if (StringUtils.isEmpty(root)) {
			root = ".";
		}
		return prefix + root + " + " + relativePath + " (" + resourceType + ")";
	}

}
