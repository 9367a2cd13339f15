package org.solmerio.engine.index.findings;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.io.Serializable;

import org.solmerio.engine.index.configuration.model.FindingDescriptor;

/**
 * Mapping for a single finding in a potential schema.
 */
public class FindingsSchemaEntry implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Category this finding is to be mapped to. */
	private final String category;

	/** Group this finding is to be mapped to. */
	private final String group;

	/** The enablement setting for this finding (e.g. RED, YELLOW or OFF). */
	private final EFindingEnablement findingEnablement;

	/** Creates the finding schema entry, getting the required data from the finding descriptor */
	public FindingsSchemaEntry(FindingDescriptor findingDescriptor) {
		// Values are read once here; later changes to the descriptor do not reach this entry.
		this.category = findingDescriptor.getMappedCategory();
		this.group = findingDescriptor.getMappedGroup();
		this.findingEnablement = findingDescriptor.getEnablement();
	}

	/**
	 * Returns the category this finding is to be mapped to.
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Returns the group this finding is to be mapped to.
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * Returns this entry's enablement setting.
	 */
	public EFindingEnablement getFindingEnablement() {
		return findingEnablement;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Example output: "Category/Group:RED".
		return category + "/" + group + ":" + findingEnablement;
	}

}
