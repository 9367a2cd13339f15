package org.solmerio.engine.index.findings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * The schema of findings to be calculated in an analysis.
 */
public class FindingsSchema implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Maps between finding types and schema entr(y|ies). */
	private final Map<String, FindingsSchemaEntry> mappings = new HashMap<>();

	/**
	 * Returns the mapping for the given finding type. Returns null if there is no mapping for the given type.
	 */
	public FindingsSchemaEntry getMapping(String findingTypeId) {
		return mappings.get(findingTypeId);
	}

	/**
	 * Adds a mapping for the given finding type.
	 */
	public void addMapping(String findingTypeId, FindingDescriptor findingDescriptor) {
		// Replaces any earlier mapping for the same finding type.
		mappings.put(findingTypeId, new FindingsSchemaEntry(findingDescriptor));
	}

	/**
	 * Applies the schema to the given finding and returns a new finding with the adapted settings, based on the input
	 * finding. Returns null if the finding is not in the schema, i.e. should be ignored.
	 */
	public IndexFinding adaptFinding(IndexFinding finding) {

		// Finding types without a mapping are dropped by returning null.
		FindingsSchemaEntry mapping = getMapping(finding.getTypeId());

		if (mapping == null) {
			return null;
		}

		// AUTO keeps the finding's own assessment; RED and YELLOW override it.
		ETrafficLightColor color = finding.getAssessment();

		switch (mapping.getFindingEnablement()) {
		case RED:
			color = ETrafficLightColor.RED;
			break;
		case YELLOW:
			color = ETrafficLightColor.YELLOW;
			break;
		case AUTO:
			break;
		case OFF:
			// disabled findings are dropped
			return null;
		default:
			CCSMAssert.fail("Unknown finding enablement: " + mapping.getFindingEnablement());
			break;
		}

		// A new finding is built from the input, and only it gets the mapped category, group and
		// color.
		IndexFinding result = new IndexFinding(finding);
		result.setCategoryName(mapping.getCategory());
		result.setGroupName(mapping.getGroup());
		result.setAssessment(color);

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Entries follow HashMap iteration order, so the line order is unspecified.
		mappings.forEach((key, value) -> builder.append(key).append(" -> ").append(value).append("\n"));
		return builder.toString();
	}

}
