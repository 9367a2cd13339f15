/*
 * Result side of imported spec items: it keeps the list from the import info with the connector ID
 * held by its base class, and hands the list out only through CollectionUtils.asUnmodifiable.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.melnevo.wia.SpecItem;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Result of an external analysis for {@link SpecItem}s */
public class ExternalAnalysisResultSpecItems extends ExternalAnalysisResultIssueLikeBase<SpecItem> {

	private static final long serialVersionUID = 1L;

	/** The spec items */
	private final List<SpecItem> specItems;

	/** Constructor */
	public ExternalAnalysisResultSpecItems(List<SpecItem> specItems, String connectorId) {
		super(connectorId);
		this.specItems = specItems;
	}

	@Override
	public List<SpecItem> getData() {
		return CollectionUtils.asUnmodifiable(specItems);
	}
}
