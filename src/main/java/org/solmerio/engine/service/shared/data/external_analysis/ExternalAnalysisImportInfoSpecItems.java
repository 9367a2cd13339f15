/*
 * Carries spec items imported from an external analysis, with a uniform path and a connector ID,
 * in the same pattern as the issue import. Jackson reads it through the annotated constructor, and
 * createAnalysisResult builds an ExternalAnalysisResultSpecItems from the list and connector ID.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.SpecItem;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * External analysis import info for {@link SpecItem}s.
 */
public class ExternalAnalysisImportInfoSpecItems extends ExternalAnalysisImportInfoIssuesBase<SpecItem> {

	private static final long serialVersionUID = 1L;
	/**
	 * The JSON key is hyphenated, unlike the camel-case keys uniformPath and connectorId.
	 */
	private static final String SPEC_ITEMS_PROPERTY = "spec-items";

	@JsonProperty(SPEC_ITEMS_PROPERTY)
	private final List<SpecItem> specItems;

	/** Constructor */
	@JsonCreator
	public ExternalAnalysisImportInfoSpecItems(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(SPEC_ITEMS_PROPERTY) List<SpecItem> specItems,
			@JsonProperty(CONNECTOR_ID_PROPERTY) String connectorId) {
		super(uniformPath, connectorId);
		this.specItems = specItems;
	}

	@Override
	public List<SpecItem> getData() {
		return CollectionUtils.asUnmodifiable(specItems);
	}

	@Override
	public ExternalAnalysisResultSpecItems createAnalysisResult() {
		return new ExternalAnalysisResultSpecItems(specItems, connectorId);
	}
}
