package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A quality indicator and list {@link AnalysisGroup}s that goes towards a quality indicator.
 */
@ExportToJavaScript
public class QualityIndicator extends ConfigurableObjectBase implements Serializable {

	/** Auto-generated default serialization ID */
	private static final long serialVersionUID = 1L;

	/**
	 * This constant is used by both the field annotation and the creator parameter, which keeps
	 * the JSON name of the two in step.
	 */
	private static final String NAME_PROPERTY = "name";

	/**
	 * The name of the quality indicator, e.g. 'Maintenance' or 'Readability'.
	 */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** List of all analysis groups. */
	@JsonProperty("groups")
	private final List<AnalysisGroup> groups = new ArrayList<>();

	/** Constructor for Jackson. */
	@JsonCreator
	public QualityIndicator(@JsonProperty(NAME_PROPERTY) String name) {
		this.name = name;
	}

	/** Returns the name of the quality indicator. */
	public String getName() {
		return name;
	}

	/**
	 * Gets {@link #groups}.
	 */
	public UnmodifiableList<AnalysisGroup> getGroups() {
		return CollectionUtils.asUnmodifiable(groups);
	}

	/**
	 * Adds an {@link AnalysisGroup} to {@link #groups}.
	 */
	public void addGroup(AnalysisGroup group) {
		// There is no duplicate check, so the same group can be added more than once.
		groups.add(group);
	}

	/**
	 * Removes an {@link AnalysisGroup} from {@link #groups}.
	 */
	public void removeGroup(AnalysisGroup group) {
		// Removes only the first element equal to the given group. If the group is not in the
		// list, nothing changes.
		groups.remove(group);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}
}
