package com.melnevo.service.metrics.table;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Base class for an entry in a table, which has a relative path, a resource
 * type and a list of metric values.
 */
@ExportToJavaScript
public abstract class TableEntryBase<T> {

	/** Names for serialized properties */
	protected static final String RELATIVE_PATH_PROPERTY = "relativePath";
	protected static final String METRICS_PROPERTY = "metrics";
	protected static final String RESOURCE_TYPE_PROPERTY = "resourceType";
	
	/** The relative path for this file */
	@JsonProperty(RELATIVE_PATH_PROPERTY)
	public final String relativePath;

	@JsonProperty(METRICS_PROPERTY)
	@ExportAsType("!Array<!ts.data.TgaValueEntry|!ts.data.MetricAssessment>")
	public final List<T> metrics;
	
	/** Flag indicating whether the content of this resource has been excluded in Melnevo */
	@JsonProperty("isContentExcluded")
	boolean isContentExcluded;
	
	/** The type of the entry shown during Export to JSON externally */
	@JsonProperty(RESOURCE_TYPE_PROPERTY)
	private final EResourceType resourceType;

	/**
	 * Creates a new table entry for the given path with the given metrics
	 */
	public TableEntryBase(String relativePath, List<T> values, EResourceType resourceType) {
		this.relativePath = relativePath;
		this.metrics = values;
		this.resourceType = resourceType;
	}

	public void setIsContentExcluded(boolean wasExcluded) {
		isContentExcluded = wasExcluded;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return relativePath + " (" + resourceType.toString() + ") " + metrics.size() + " values";
	}

}
