package org.solmerio.engine.index.issue;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A user-defined issue metric: a name and the issue query whose matching issues are counted.
 */
@ExportToJavaScript
public class IssueMetricDescriptor implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** JSON property of {@link #name}. */
	private static final String NAME_PROPERTY = "name";

	/** JSON property of {@link #query}. */
	private static final String QUERY_PROPERTY = "query";

	/** The name of the metric, which is also its path below the issue metrics. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The issue query whose matching issues are counted. */
	@JsonProperty(QUERY_PROPERTY)
	private final String query;

	/** Constructor. */
	@JsonCreator
	public IssueMetricDescriptor(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(QUERY_PROPERTY) String query) {
		this.name = name;
		this.query = query;
	}

	/** Returns the {@link #name}. */
	public String getName() {
		return name;
	}

	/** Returns the {@link #query}. */
	public String getQuery() {
		return query;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IssueMetricDescriptor)) {
			return false;
		}
		IssueMetricDescriptor other = (IssueMetricDescriptor) obj;
		return Objects.equals(name, other.name) && Objects.equals(query, other.query);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(name, query);
	}
}
